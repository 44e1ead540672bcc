/*
 * Checks that BufferedInputStream returns a 2500-byte stream in order through array, single-byte
 * and offset reads, with a short count where fewer bytes remain than were asked for, then -1 at
 * the end.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class BufferedInputStreamTest {

  @Test
  public void readsAcrossItsBufferToTheEnd() throws IOException {
    byte[] data = new byte[2500];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
    assertEquals(1000, in.read(new byte[1000]));
    // read() returns the byte unsigned, so data[1000] comes back as 1000 & 0xff, which is 232.
    assertEquals(1000 & 0xff, in.read());
    byte[] rest = new byte[2000];
    // 2500 - 1001 = 1499 bytes remain, so a request for 2000 returns that shorter count.
    assertEquals(1499, in.read(rest, 0, 2000));
    assertEquals((byte) 1001, rest[0]);
    assertEquals((byte) 2499, rest[1498]);
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(rest));
  }
}
