/*
 * Counts how many bytes would be written without storing or forwarding any of them: every write
 * overload only adds to a running total, which getCount returns.
 */
package net.torrevex.partner.ap.message.filter;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

  private long mCount;

  public CountingOutputStream() {
    super();
  }

  public long getCount() {
    return mCount;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int b) throws IOException {
    mCount++;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buffer, int offset, int len) throws IOException {
    // Adds len exactly as passed, so writing 10 bytes from any offset counts 10; the buffer's
    // contents are never read.
    mCount += len;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(byte[] buffer) throws IOException {
    mCount += buffer.length;
  }

}
