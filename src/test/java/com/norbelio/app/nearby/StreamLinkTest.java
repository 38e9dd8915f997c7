/*
 * Checks Transport.StreamLink framing. Each frame is a 4-byte length followed by that many bytes.
 * Sending refuses payloads under 2 or over 8192 bytes. Receiving delivers the 2- and 8192-byte
 * frames but not the 8193-byte one, then reports ended(), runs the close action and refuses
 * further sends.
 */
package com.norbelio.app.nearby;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;

public class StreamLinkTest {
  @Test public void framesOutsideTwoTo8192BytesAreRefused() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(wire);
    // writeInt writes 4 big-endian bytes, so the input holds frames of 2, 8192 and 8193 bytes.
    d.writeInt(2); d.write(new byte[2]); d.writeInt(8192); d.write(new byte[8192]); d.writeInt(8193); d.write(new byte[8193]);
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    boolean[] shut = {false};
    Transport.StreamLink link = new Transport.StreamLink(new ByteArrayInputStream(wire.toByteArray()), sent, () -> shut[0] = true);
    assertThrows(IOException.class, () -> link.send(new byte[1]));
    assertThrows(IOException.class, () -> link.send(new byte[8193]));
    link.send(new byte[2]);
    link.send(new byte[8192]);
    // 8202 bytes is two 4-byte prefixes plus 2 and 8192 bytes of payload; refused sends write
    // nothing.
    assertEquals(4 + 2 + 4 + 8192, sent.size());
    List<Integer> got = new CopyOnWriteArrayList<>();
    CountDownLatch ended = new CountDownLatch(1);
    link.receive(new Transport.Receiver() {
      public void packet(byte[] p) { got.add(p.length); }
      public void ended() { ended.countDown(); }
    });
    // Delivery is asynchronous, so the test waits up to five seconds for ended().
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertEquals(List.of(2, 8192), got);
    assertTrue(shut[0]);
    assertThrows(IOException.class, () -> link.send(new byte[2]));
  }
}
