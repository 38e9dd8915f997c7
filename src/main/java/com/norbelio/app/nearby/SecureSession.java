/*
 * Runs one encrypted channel per connection over a packet sender supplied through Events. start()
 * sends this side's EC public key in a type-1 frame. receive() of the peer's key derives a shared
 * secret, one key for each direction, and a six-digit code passed to compare() for the users to
 * check by eye. approve() then sends an encrypted approval, and text and control payloads flow
 * only after both sides have approved and ready() has fired. Every later frame is type 2: an
 * 8-byte rising counter followed by AES-GCM ciphertext, where the counter also forms the nonce.
 * All public entry points are synchronized on the instance.
 */
package com.norbelio.app.nearby;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Mutual ECDH, transcript binding, direction-separated AES-GCM, and explicit verified approvals. */
public final class SecureSession {
    /**
     * Callbacks the session drives. send carries outgoing frames, and the others report decrypted
     * content, the comparison code and the moment both approvals are in.
     */
    public interface Events {
        void send(byte[] data) throws IOException;
        void message(String text);
        void control(byte[] data);
        void compare(String code);
        void ready();
    }
    private final Events events;
    private final KeyPair key;
    /**
     * Null until the peer's key arrives; a non-null txKey is what marks the handshake as done.
     */
    private byte[] txKey;
    private byte[] rxKey;
    /**
     * Last counter sent or accepted. Both start at 0, so the first valid frame each way carries 1.
     */
    private long txCounter;
    private long rxCounter;
    private boolean started;
    private boolean ready;
    /**
     * Set once by approve() and by a received approval frame; checkReady() needs both of them.
     */
    private boolean localApproval;
    private boolean peerApproval;
    private boolean closed;

    public SecureSession(Events events) throws GeneralSecurityException {
        this.events = events;
        // A fresh P-256 key pair for each session, so every connection derives new keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        key = generator.generateKeyPair();
    }

    public synchronized void start() throws IOException {
        if (closed || started) return;
        started = true;
        byte[] publicKey = key.getPublic().getEncoded();
        byte[] packet = new byte[publicKey.length + 1];
        // Frame type 1, followed by the X.509 encoding of the public key.
        packet[0] = 1;
        System.arraycopy(publicKey, 0, packet, 1, publicKey.length);
        events.send(packet);
    }

    public synchronized void receive(byte[] packet) throws GeneralSecurityException, IOException {
        if (closed) return;
        // Uses the same 2 to 8192 byte bound that StreamLink enforces on the wire.
        if (packet == null || packet.length < 2 || packet.length > 8192) throw new IOException("Invalid frame");
        if (packet[0] == 1) {
            // A second key frame after keys exist is refused. The 160-byte cap fits an X.509 P-256
            // key, which is 91 bytes, for a 92-byte frame.
            if (txKey != null || packet.length > 160) throw new IOException("Unexpected handshake");
            byte[] remotePublic = Arrays.copyOfRange(packet, 1, packet.length);
            byte[] localPublic = key.getPublic().getEncoded();
            // The unsigned order of the two encoded keys sets the roles. Each peer gets the
            // opposite sign, and equal keys mean our own frame was echoed back.
            int order = compareBytes(localPublic, remotePublic);
            if (order == 0) throw new IOException("Reflected key");
            PublicKey remote = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(remotePublic));
            // The key is accepted when either its curve parameters equal ours or its group order
            // matches ours; otherwise the session ends with "Wrong curve".
            if ((!(remote instanceof ECPublicKey)
                    || !((ECPublicKey) remote).getParams().equals(
                            ((ECPublicKey) key.getPublic()).getParams()))
                    && (!(remote instanceof ECPublicKey)
                    || !((ECPublicKey) remote).getParams().getOrder()
                            .equals(((ECPublicKey) key.getPublic()).getParams().getOrder())))
                throw new IOException("Wrong curve");
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(key.getPrivate());
            agreement.doPhase(remote, true);
            byte[] secret = agreement.generateSecret();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("NorbeLio nearby v1".getBytes(StandardCharsets.UTF_8));
            // Hashing the lower key first gives both peers an identical transcript no matter which
            // side computes it.
            digest.update(order < 0 ? localPublic : remotePublic);
            digest.update(order < 0 ? remotePublic : localPublic);
            byte[] transcript = digest.digest();
            // The low side sends with "low-to-high" and receives with "high-to-low", and the high
            // side does the reverse. So one side's txKey equals the other side's rxKey.
            txKey = derive(secret, transcript, order < 0 ? "low-to-high" : "high-to-low");
            rxKey = derive(secret, transcript, order < 0 ? "high-to-low" : "low-to-high");
            byte[] comparison = derive(secret, transcript, "comparison");
            Arrays.fill(secret, (byte) 0);
            // Clearing the top bit keeps the int non-negative before the modulo. For example,
            // leading bytes 0x80003039 become 12345, which is shown as "012345".
            String code = String.format(Locale.US, "%06d",
                    (ByteBuffer.wrap(comparison).getInt() & 0x7fffffff) % 1000000);
            events.compare(code);
            return;
        }
        // Anything else must be a type-2 frame after the handshake. The minimum is 26 bytes: 1
        // type byte, an 8-byte counter, a 16-byte tag and 1 payload byte.
        if (packet[0] != 2 || rxKey == null || packet.length < 26) throw new IOException("Unexpected frame");
        long counter = ByteBuffer.wrap(packet, 1, 8).getLong();
        // Counters must strictly rise, so a repeated or older frame fails before any decryption.
        if (counter <= rxCounter || counter <= 0) throw new IOException("Replay");
        Cipher decipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Four zero bytes followed by the 8-byte counter make the 12-byte nonce, matching how
        // sendClear() builds it.
        byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
        decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rxKey, "AES"), new GCMParameterSpec(128, nonce));
        // Must be the same one-byte AAD that sendClear() uses, or doFinal fails authentication.
        decipher.updateAAD(new byte[] { 1 });
        byte[] plain = decipher.doFinal(Arrays.copyOfRange(packet, 9, packet.length));
        // Advanced only after doFinal succeeds, so a frame that fails authentication leaves the
        // counter where it was.
        rxCounter = counter;
        if (plain.length < 1) throw new IOException("Empty payload");
        if (plain[0] == 1) {
            // An approval is a lone 1 byte and is accepted only once.
            if (peerApproval || plain.length != 1) throw new IOException("Unexpected approval");
            peerApproval = true;
            checkReady();
        } else if (!ready) {
            throw new IOException("Unapproved payload");
        } else if (plain[0] == 2) {
            byte[] textBytes = Arrays.copyOfRange(plain, 1, plain.length);
            // These limits mirror sendMessage(): at most 4000 UTF-8 bytes and 2000 chars, and not
            // blank.
            if (textBytes.length > 4000) throw new IOException("Message too large");
            String text = new String(textBytes, StandardCharsets.UTF_8);
            if (text.trim().isEmpty() || text.length() > 2000) throw new IOException("Invalid message");
            events.message(text);
        } else if (plain[0] == 3) {
            events.control(Arrays.copyOfRange(plain, 1, plain.length));
        } else {
            throw new IOException("Unknown payload");
        }
    }

    public synchronized void approve() throws GeneralSecurityException, IOException {
        // Ignored before the handshake and when repeated, so at most one approval frame is ever
        // sent.
        if (closed || txKey == null || localApproval) return;
        localApproval = true;
        // The approval travels encrypted under txKey, so only a peer holding the matching rxKey
        // can read and accept it.
        sendClear(new byte[] { 1 });
        checkReady();
    }

    private void checkReady() {
        if (localApproval && peerApproval && !ready) {
            ready = true;
            events.ready();
        }
    }

    private void sendClear(byte[] plain) throws GeneralSecurityException, IOException {
        // Stopping at Long.MAX_VALUE keeps the counter from wrapping, which would reuse a nonce
        // under the same key.
        if (closed || txCounter == Long.MAX_VALUE) throw new IOException("Session closed");
        long counter = ++txCounter;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(txKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(new byte[] { 1 });
        byte[] encrypted = cipher.doFinal(plain);
        // Frame layout: type byte 2, the counter, then the ciphertext with its 16-byte tag
        // appended.
        events.send(ByteBuffer.allocate(9 + encrypted.length).put((byte) 2).putLong(counter)
                .put(encrypted).array());
    }

    public synchronized void sendMessage(String text) throws GeneralSecurityException, IOException {
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        if (!ready || closed) throw new IOException("Confirm connection first");
        // Checks both chars and bytes. For example, 2000 three-byte characters pass the char limit
        // but make 6000 bytes, which is over 4000.
        if (text.trim().isEmpty() || text.length() > 2000 || textBytes.length > 4000)
            throw new IOException("Message must fit 2000 characters / 4000 bytes");
        sendClear(ByteBuffer.allocate(1 + textBytes.length).put((byte) 2).put(textBytes).array());
    }

    public synchronized void sendControl(byte[] data) throws GeneralSecurityException, IOException {
        // Control data gets only a size check, with no text validation.
        if (!ready || closed || data.length > 4000) throw new IOException("Invalid control frame");
        sendClear(ByteBuffer.allocate(1 + data.length).put((byte) 3).put(data).array());
    }

    public synchronized boolean isReady() { return ready && !closed; }

    public synchronized void close() {
        closed = true;
        ready = false;
        // Keys are zeroed in place; after this, receive() returns at once and the send methods
        // throw.
        if (txKey != null) Arrays.fill(txKey, (byte) 0);
        if (rxKey != null) Arrays.fill(rxKey, (byte) 0);
    }

    /**
     * Compares as unsigned bytes, and a shorter common prefix sorts first. It returns 0 only for
     * arrays that are identical.
     */
    private static int compareBytes(byte[] left, byte[] right) {
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int delta = (left[i] & 0xff) - (right[i] & 0xff);
            if (delta != 0) return delta;
        }
        return left.length - right.length;
    }

    /**
     * HKDF-style derivation with HMAC-SHA256. The transcript is the salt for the extract step,
     * then a single expand block uses the label and byte 1, giving 32 bytes, which suits AES-256.
     */
    private static byte[] derive(byte[] secret, byte[] salt, String label) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = hmac.doFinal(secret);
        hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
        hmac.update(label.getBytes(StandardCharsets.UTF_8));
        hmac.update((byte) 1);
        byte[] okm = hmac.doFinal();
        Arrays.fill(prk, (byte) 0);
        return okm;
    }
}
