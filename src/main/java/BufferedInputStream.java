/*
 * Buffers a wrapped InputStream in a 1024-byte array: read() refills the array when pos reaches
 * bufSize, and the array-read, skip and available methods all build on that shared pos and bufSize
 * state.
 */
import java.io.IOException;
import java.io.InputStream;

class BufferedInputStream extends InputStream {
  private InputStream inputStream;

  BufferedInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public int read() throws IOException {
    // At end of stream the wrapped read returns -1, so bufSize becomes -1, the next test fails and
    // -1 is returned.
    if (pos >= bufSize) {
      pos = 0;
      bufSize = this.inputStream.read(buffer);
    }
    if (pos < bufSize) {
      int b = (buffer[pos] & 0xff);
      pos = pos + 1;
      return b;
    }
    return -1;
  }

  public int available() throws IOException {
    return Math.max(bufSize - pos, 0) + inputStream.available();
  }

  public void close() throws IOException {
    inputStream.close();
    inputStream = null;
  }

  public long skip(long skip) throws IOException {
    long skipped = 0;
    while (skipped < skip && read() != -1) {
      skipped++;
    }
    return skipped;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int cnt = 0;
    while (off < b.length && cnt < len) {
      int readValue = -1;
      try {
        readValue = read();
      } catch (IOException e) {
        // An error after some bytes were copied is dropped; readValue stays -1, so the loop
        // returns the count so far.
        if (cnt == 0) {
          throw e;
        }
      }
      if (readValue == -1) {
        return cnt > 0 ? cnt : -1;
      }
      b[off] = (byte)readValue;
      cnt++;
      off++;
    }
    return cnt;
  }

  byte[] buffer = new byte[1024];
  int pos = 0;
  
  int bufSize = 0;
}
