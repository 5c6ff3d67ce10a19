package net.torrevex.partner.ap.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.torrevex.partner.ap.util.Base64;

/**
 * Pushes every written chunk through a Base64 codec and forwards whatever output it has ready;
 * partial groups stay inside the codec between writes, so close() is what emits the final bytes.
 */
public class Base64OutputStream extends FilterOutputStream {
  // ~ Fields
  // --------------------------------------------------------------------------------------------

  private final boolean doEncode;

  private final byte[] singleByte = new byte[1];

  private final Base64 base64;

  // ~ Constructors
  // -----------------------------------------------------------------------------------------

  /**
   * Creates a Base64OutputStream such that all data written is Base64-encoded to the original
   * provided OutputStream.
   *
   * @param out OutputStream to wrap.
   * @param doEncode true if we should encode all data written to us, false if we should decode.
   */
  public Base64OutputStream(final OutputStream out, final boolean doEncode) {
    super(out);
    this.doEncode = doEncode;
    this.base64 = new Base64();
  }

  /**
   * Creates a Base64OutputStream such that all data written is either Base64-encoded or Base64-decoded
   * to the original provided OutputStream.
   *
   * @param out OutputStream to wrap.
   * @param doEncode true if we should encode all data written to us, false if we should decode.
   * @param lineWrap the chunking of the output
   * @param separator the end of line separator
   */
  public Base64OutputStream(final OutputStream out, final boolean doEncode,
      final int lineWrap, final byte[] separator) {
    super(out);
    this.doEncode = doEncode;
    this.base64 = new Base64(lineWrap, separator);
  }

  /**
   * Creates a Base64OutputStream such that all data written is Base64-encoded to the original
   * provided OutputStream.
   *
   * @param out OutputStream to wrap.
   */
  public Base64OutputStream(final OutputStream out) {
    this(out, true);
  }

  // ~ Public Methods
  // ----------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(int)
   */
  @Override
  public void write(final int i) throws IOException {
    singleByte[0] = (byte) i;
    this.write(singleByte, 0, 1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(byte[], int, int)
   */
  @Override
  public void write(final byte[] buffer, final int offset, final int pLength)
      throws IOException {

    if (buffer == null) {
      throw new NullPointerException();
    }

    // offset + pLength < 0 below catches int overflow when both values are large positives.
    if (offset < 0 || pLength < 0) {
      throw new IndexOutOfBoundsException();
    } else if (offset + pLength < 0) {
      throw new IndexOutOfBoundsException();
    } else if (offset > buffer.length || offset + pLength > buffer.length) {
      throw new IndexOutOfBoundsException();
    } else if (pLength > 0) {
      if (this.doEncode) {
        this.base64.encode(buffer, offset, pLength);
      } else {
        this.base64.decode(buffer, offset, pLength);
      }
      // Sends the codec's ready output on after every chunk but leaves the wrapped stream
      // unflushed.
      flush(false);
    }
  }
  
  /**
   * Internal utility method for flushing data.
   *
   * @param propagate Should the flush call be propagated to the wrapped stream.
   * @throws IOException If an I/O error occurs.
   */
  private void flush(final boolean propagate) throws IOException {
    final int avail = this.base64.avail();
    if (avail > 0) {
      final byte[] buf = new byte[avail];
      // Writes only the count actually returned, which may be less than avail.
      final int c = this.base64.readResults(buf, 0, avail);
      if (c > 0) {
        this.out.write(buf, 0, c);
      }
    }
    if (propagate) {
      this.out.flush();
    }
  }

  @Override
  public void flush() throws IOException {
    // Unlike the per-write drain, the public flush also flushes the wrapped stream.
    flush(true);
  }

  /**
   * @throws IOException If an I/O error occurs.
   */
  @Override
  public void close() throws IOException {
    // Notify encoder of EOF (-1).
    if (this.doEncode) {
      // This end-of-input call must come before flush() so the last group reaches the wrapped
      // stream, which this method then flushes and closes.
      this.base64.encode(this.singleByte, 0, -1);
    } else {
      this.base64.decode(this.singleByte, 0, -1);
    }
    flush();
    this.out.close();
  }
}
