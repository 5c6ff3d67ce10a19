/*
 * Breaks written text into lines no longer than a given width, ending each wrapped line with CRLF.
 * Bytes collect in a buffer two shorter than the width; when it is full, the line is cut after the
 * last space seen, or at the buffer end if there is none. A CR or LF from the caller passes
 * straight through and starts a new line.
 */
package net.torrevex.partner.ap.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LineWrapOutputStream extends FilterOutputStream {

  private byte[] buffer;
  private int bufferStart = 0;
  private int lineLength = 0;
  private int endOfLastWord = 0;

  private static final byte[] CRLF = { '\r', '\n' };

  public LineWrapOutputStream(OutputStream stream, int maxLineLength) {
    super(stream);
    // A width of 76 gives a 74-byte buffer, which leaves room for the CRLF.
    buffer = new byte[maxLineLength - 2];
  }

  @Override
  public void write(int b) throws IOException {
    
    if (lineLength == buffer.length) {

      // flush/wrap line
      if (endOfLastWord > 0) {
        out.write(buffer, bufferStart, endOfLastWord - bufferStart);
        out.write(CRLF);
        bufferStart = 0;

        // shift
        endOfLastWord++; // skip space if line is wiped
        // For a full 74-byte buffer with a space at index 60, bytes 0-59 are written and the 13
        // bytes after the space move to the front as the new line.
        lineLength = buffer.length - endOfLastWord;
        if (lineLength > 0) {
          System.arraycopy(buffer, (endOfLastWord + bufferStart), buffer, 0, lineLength);
        }
        endOfLastWord = 0;

      } else {
        out.write(buffer, bufferStart, buffer.length - bufferStart);
        out.write(CRLF);
        lineLength = 0;
        bufferStart = 0;
      }
    }
    
    if ((b == '\n') || (b == '\r')) {

      // 'newline' character
      if (lineLength - bufferStart > 0) {
        out.write(buffer, bufferStart, lineLength - bufferStart);
      }
      out.write(b);
      lineLength = 0;
      bufferStart = 0;
      endOfLastWord = 0;
      
    } else {

      // regular character
      if (b == ' ') {
        endOfLastWord = lineLength;
      }
      buffer[lineLength] = (byte) b;
      lineLength++;
    }
  }

  @Override
  public void flush() throws IOException {
    if (lineLength > bufferStart) {
      out.write(buffer, bufferStart, lineLength - bufferStart);
      bufferStart = lineLength;
      endOfLastWord = 0;
    }
    out.flush();
  }

}
