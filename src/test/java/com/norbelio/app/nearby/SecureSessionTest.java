/*
 * Tests SecureSession with two Phone objects whose Events callbacks record output. Sent frames
 * wait in each phone's out queue until pass() delivers them, so a test controls order, can drop a
 * frame or deliver one twice. pair() runs the handshake and approve() exchanges approvals. The
 * tests check matching codes, chat, refusals with exact IOException messages, tamper detection and
 * size limits.
 */
package com.norbelio.app.nearby;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.*;
import org.junit.Test;

public class SecureSessionTest {
  /** One phone: frames it sends wait in out until pass() hands them to the other phone. */
  static final class Phone implements SecureSession.Events {
    final SecureSession s; final ArrayDeque<byte[]> out = new ArrayDeque<>(); final List<String> in = new ArrayList<>();
    String code; boolean ready;
    /**
     * start() leaves the handshake frame in out; the reflection check below peeks at it.
     */
    Phone() throws Exception { s = new SecureSession(this); s.start(); }
    public void send(byte[] d) { out.add(d); }
    public void message(String t) { in.add(t); }
    public void control(byte[] d) { in.add("control " + Arrays.toString(d)); }
    public void compare(String c) { code = c; }
    public void ready() { ready = true; }
  }
  /**
   * Delivers in FIFO order; any frame b sends while receiving lands in b.out and needs a later
   * pass(b, a).
   */
  static void pass(Phone a, Phone b) throws Exception { while (!a.out.isEmpty()) b.s.receive(a.out.poll()); }
  /**
   * a's handshake goes to b first, then b's reply comes back, which is enough for both to compute
   * the compare code.
   */
  static Phone[] pair() throws Exception { Phone a = new Phone(), b = new Phone(); pass(a, b); pass(b, a); return new Phone[] {a, b}; }
  /**
   * Both the exception type and its exact message must match.
   */
  static void refused(String why, org.junit.function.ThrowingRunnable r) { assertEquals(why, assertThrows(IOException.class, r).getMessage()); }
  static void approve(Phone[] p) throws Exception { p[0].s.approve(); p[1].s.approve(); pass(p[0], p[1]); pass(p[1], p[0]); }

  @Test public void handshakeApprovalAndChat() throws Exception {
    Phone[] p = pair();
    assertTrue(p[0].code.matches("\\d{6}"));
    assertEquals(p[0].code, p[1].code);
    approve(p);
    assertTrue(p[0].ready && p[1].ready && p[0].s.isReady());
    p[0].s.sendMessage("Hello ✓");
    p[1].s.sendMessage("Hi");
    p[1].s.sendControl(new byte[] {0});
    pass(p[0], p[1]); pass(p[1], p[0]);
    assertEquals(List.of("Hello ✓"), p[1].in);
    assertEquals(List.of("Hi", "control [0]"), p[0].in);
    // A reflected key, or a second handshake, is refused.
    Phone c = new Phone();
    // A phone fed its own handshake frame sees its own key come back.
    refused("Reflected key", () -> c.s.receive(c.out.peek()));
    refused("Unexpected handshake", () -> p[0].s.receive(c.out.peek()));
  }

  @Test public void replayTamperAndUnapprovedPayloadAreRefused() throws Exception {
    Phone[] p = pair();
    p[1].s.approve(); pass(p[1], p[0]);
    // Clearing out drops p[0]'s approval, so p[1] has approved but never heard p[0] approve, and
    // stays not ready.
    p[0].s.approve(); p[0].out.clear();   // p[1] never sees the approval
    assertTrue(p[0].ready); assertFalse(p[1].ready);
    p[0].s.sendMessage("early");
    // p[1] throws while it is being fed the message, and nothing reaches its in list.
    refused("Unapproved payload", () -> pass(p[0], p[1]));
    assertTrue(p[1].in.isEmpty());
    Phone[] q = pair(); approve(q);
    q[0].s.sendMessage("once");
    byte[] frame = q[0].out.poll(), bad = frame.clone();
    // Flipping one bit of the last byte makes decryption fail. The untouched frame is still
    // accepted afterwards, and only its second delivery counts as a replay.
    bad[bad.length - 1] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> q[1].s.receive(bad));
    q[1].s.receive(frame);
    refused("Replay", () -> q[1].s.receive(frame));
    assertEquals(List.of("once"), q[1].in);
  }

  @Test public void messageLimits() throws Exception {
    Phone[] p = pair();
    assertThrows(IOException.class, () -> p[0].s.sendMessage("too early"));
    approve(p);
    // 2000 one-byte characters pass and 2001 fail. 1500 '€' (3 bytes each in UTF-8, 4500 bytes)
    // also fail, so character count alone is not what is checked.
    p[0].s.sendMessage("x".repeat(2000));
    assertThrows(IOException.class, () -> p[0].s.sendMessage("x".repeat(2001)));
    assertThrows(IOException.class, () -> p[0].s.sendMessage("€".repeat(1500)));
    assertThrows(IOException.class, () -> p[0].s.sendMessage("   "));
    assertThrows(IOException.class, () -> p[0].s.sendControl(new byte[4001]));
    // Incoming frames over 8192 bytes are refused.
    assertThrows(IOException.class, () -> p[1].s.receive(new byte[8193]));
    pass(p[0], p[1]);
    assertEquals(2000, p[1].in.get(0).length());
    p[0].s.close();
    assertThrows(IOException.class, () -> p[0].s.sendMessage("closed"));
  }
}
