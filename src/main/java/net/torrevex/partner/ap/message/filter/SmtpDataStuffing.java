package net.torrevex.partner.ap.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This OutputStream, while just a variation of FilterOutputStream, filters the
 * content to conform to SMTP protocol.
 * 
 * From SMTP RFC - "Before sending a line of mail text, the sender-SMTP MUST check the
 * first character of the line If it is a period, one additional period MUST be inserted
 * at the beginning of the line."
 * 
 * i.e. <CR><LF> . word HAS TO become <CR><LF> .. word
 * 
 * The case in which the FIRST Char of the stream is a "." is not handled, only periods
 * following a <CR><LF> are doubled.
 */

public class SmtpDataStuffing extends FilterOutputStream {

  // Use a very simple "State Machine" to keep track of the buffer's state.
  private static final int STATE_NORMAL = 0;
  private static final int STATE_CR = 1;
  private static final int STATE_CRLF = 2;

  private int state = STATE_NORMAL; // Buffer state

  public SmtpDataStuffing(OutputStream stream) {
    super(stream);
  }


  /**
   * This writes out a character, but filters as per our RFC requirements.
   */
  @Override
  public void write(int b) throws IOException {

    // A CR always arms the check, even after another CR, so "\r\r\n." is still stuffed.
    if (b == '\r') {
      state = STATE_CR;
    } else if (state == STATE_CR && b == '\n') {
      state = STATE_CRLF;
    } else if (state == STATE_CRLF && b == '.') {
      // The extra period goes out before the original, so "\r\n." becomes "\r\n.."; only the first
      // character of a line is checked.
      super.write('.');
      state = STATE_NORMAL;
    } else {
      // A bare LF with no preceding CR does not arm stuffing.
      state = STATE_NORMAL; // PS: Maybe we had a "\n" as-is.
    }

    super.write(b);
  }


}
