package net.torrevex.partner.ap.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This converts a stream to an 'eol' using the <B>correct</B> way (i.e. ensures '\r' followed by
 * '\n').
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
  private int lastChar;
  private boolean ignoreNextIfLF = false;

  public EOLConvertingOutputStream(OutputStream os) {
    super(os);
  }

  @Override
  public void write(int ch) throws IOException {
    if (!ignoreNextIfLF || ch != '\n') {
      if (ch == '\n') {
        // A lone LF gets a CR in front, while an LF right after a CR passes unchanged, so "\r\n"
        // stays two bytes.
        if (lastChar != '\r') {
          super.write('\r');
        }
      }

      super.write(ch);
      lastChar = ch;
    }

    ignoreNextIfLF = false;
  }

  @Override
  public void flush() throws IOException {
    // A trailing CR is completed with LF on flush, and an LF written next is then skipped,
    // which keeps it from being doubled.
    if (lastChar == '\r') {
      super.write('\n');
      lastChar = '\n';
      ignoreNextIfLF = true;
    }

    super.flush();
  }
}
