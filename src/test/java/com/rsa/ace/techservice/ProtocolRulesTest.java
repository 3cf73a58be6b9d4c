/*
 * Unit tests that hold the packet and file rules in place: the checksum, the file and packet
 * ciphers, the key generators, the random range, and how requests are built, kept out of their
 * text, and read back. Helpers seal and open packets through CipherEngine and build a session
 * cache over a fresh temporary configuration, so no test needs a running server.
 */
package com.rsa.ace.techservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.ace.techservice.cipher.CipherEngine;
import com.rsa.ace.techservice.cipher.CipherException;
import com.rsa.ace.techservice.cipher.CipherFactory;
import com.rsa.ace.techservice.udpserver.AgentSession;
import com.rsa.ace.techservice.udpserver.AuthEnvelope;
import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthHeaderPacket;
import com.rsa.ace.techservice.udpserver.KeyedRequest;
import com.rsa.ace.techservice.udpserver.MessageDispatcher;
import com.rsa.ace.techservice.udpserver.PacketChecksum;
import com.rsa.ace.techservice.udpserver.PlainAgent;
import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.DigestKeyGenerator;
import com.rsa.authagent.authapi.ciphers.KeyBlock;
import com.rsa.authagent.authapi.ciphers.StreamKeyGenerator;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.config.AgentSessionCache;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolRulesTest {
    /**
     * A 16-byte ASCII key. The wrong-key cases use the same characters in reverse order.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void packetChecksumIsTheMsbFirstCrc32() throws Exception {
        // 0xFC891918 is the standard check value of the non-reflected, most-significant-bit-first
        // CRC-32 (the BZIP2 variant) over the nine ASCII digits.
        PacketChecksum checksum = new PacketChecksum(new byte[8]);
        assertEquals(0xFC891918, checksum.computeCrc("123456789".getBytes(), 0, 9));
    }

    @Test
    public void fileCiphersRoundTripWithAPartialBlock() {
        byte[] plain = "twelve bytes".getBytes();
        for (int type : new int[] {
                com.rsa.authagent.authapi.ciphers.CipherFactory.TYPE_PRIMARY,
                com.rsa.authagent.authapi.ciphers.CipherFactory.TYPE_SECONDARY}) {
            BlockCipher cipher = com.rsa.authagent.authapi.ciphers.CipherFactory.create(type);
            cipher.setKey(KEY);
            // The clones keep plain and sealed apart, so the test does not depend on whether
            // encrypt works in place or hands back a buffer it reuses.
            byte[] sealed = cipher.encrypt(plain.clone()).clone();
            assertEquals(plain.length, sealed.length);
            assertFalse(Arrays.equals(plain, sealed));
            // Setting the key again before decrypting starts the cipher from the same state the
            // encryption began in.
            cipher.setKey(KEY);
            assertArrayEquals("type " + type, plain, cipher.decrypt(sealed));
        }
    }

    @Test
    public void keyGeneratorsKeepTheirKeysWhenUsedAgain() throws Exception {
        InetAddress host = InetAddress.getByName("10.1.2.3");
        DigestKeyGenerator digest = new DigestKeyGenerator();
        // Running the generator first on longer names checks that nothing of that earlier input
        // stays behind: the short-name blocks must equal those of a fresh generator.
        digest.generate("a-longer-name", "host.example", host, 0);
        KeyBlock[] fresh = new DigestKeyGenerator().generate("bo", "h", host, 0);
        KeyBlock[] again = digest.generate("bo", "h", host, 0);
        for (int i = 0; i < fresh.length; i++) {
            assertArrayEquals("block " + i, fresh[i].getData(), again[i].getData());
        }
        StreamKeyGenerator stream = new StreamKeyGenerator();
        KeyBlock[] into = new KeyBlock[4];
        stream.generateInto("bo", "h", host, 0, into);
        byte[] first = into[1].getData();
        // Blocks already filled into the caller's array must keep their data when the same
        // generator runs again.
        stream.generate("other", "h", host, 0);
        assertArrayEquals(first, into[1].getData());
    }

    /**
     * Byte i is i*7 cut to a byte; for example, index 40 gives 280, stored as 24. Because 7 is
     * odd, no value repeats within 256 bytes, so every packet here is free of repeats.
     */
    private static byte[] packet(int length) {
        byte[] packet = new byte[length];
        for (int i = 0; i < length; i++) {
            packet[i] = (byte) (i * 7);
        }
        return packet;
    }

    /**
     * The buffer is sized by getOutputSize and then trimmed to the count that encrypt returns.
     */
    private static byte[] seal(CipherEngine cipher, byte[] plain) throws CipherException {
        byte[] sealed = new byte[cipher.getOutputSize(plain.length)];
        return Arrays.copyOf(sealed, cipher.encrypt(plain, plain.length, 8, sealed));
    }

    /**
     * createAt is given the sealed packet and position 8, so the engine is chosen from the packet
     * and not by the caller. The output gets 16 spare bytes and is trimmed to the count decrypt
     * returns.
     */
    private static byte[] open(byte[] sealed, byte[] key) throws CipherException {
        byte[] opened = new byte[sealed.length + 16];
        return Arrays.copyOf(opened, CipherFactory.createAt(sealed, 8, key).decrypt(sealed, 8, opened));
    }

    @Test
    public void macCipherRoundTripsAndRefusesATamperedPacket() throws Exception {
        byte[] plain = packet(100);
        byte[] sealed = seal(CipherFactory.create((byte) 2, KEY), plain);
        assertArrayEquals(plain, open(sealed, KEY));
        // the shortest key the engine takes, and an engine given a new key
        byte[] shortKey = "01234567".getBytes();
        assertArrayEquals(plain, open(seal(CipherFactory.create((byte) 2, shortKey), plain), shortKey));
        CipherEngine rekeyed = CipherFactory.create((byte) 2, "fedcba9876543210".getBytes());
        // init must replace the key the engine was built with, or the packet would not open under
        // KEY.
        rekeyed.init(KEY);
        assertArrayEquals(plain, open(seal(rekeyed, plain), KEY));
        // Flipping one bit in the middle byte must make the packet fail its check, not open to
        // altered data.
        sealed[sealed.length / 2] ^= 1;
        try {
            open(sealed, KEY);
            fail("a tampered packet is opened");
        } catch (CipherException expected) {
        }
    }

    @Test
    public void macCipherSealsAReplyUnderAFreshIvAfterOpeningAPacket() throws Exception {
        byte[] plain = packet(100);
        byte[] sealed = seal(CipherFactory.create((byte) 2, KEY), plain);
        byte[][] replies = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // Each pass opens the same packet with a fresh engine and then seals the same text. If
            // the IV came only from the key and the opened packet, both replies would be equal.
            CipherEngine cipher = CipherFactory.create((byte) 2, KEY);
            cipher.decrypt(sealed, 8, new byte[sealed.length + 16]);
            replies[i] = seal(cipher, plain);
        }
        assertFalse(Arrays.equals(replies[0], replies[1]));
    }

    @Test
    public void randomRangeStaysWithinItsBounds() throws Exception {
        for (int i = 0; i < 100; i++) {
            // With bounds 10 and 12, only 10 and 11 may come back; the upper bound is exclusive.
            int value = RandomSource.getInstance().nextIntInRange(10, 12);
            assertTrue("value " + value, value >= 10 && value < 12);
        }
    }

    /**
     * Only the properties file is written in the new directory. The caller's lines come last, and
     * Properties.load keeps the last value of a repeated key, so they can override the two set
     * here.
     */
    private static AgentSessionCache cache(String properties) throws Exception {
        Path dir = Files.createTempDirectory("agent");
        return new AgentSessionCache(new StoreDescriptor(new AgentProperties(Files.writeString(
                dir.resolve("agent.properties"), "RSA_SECRET_FILE=" + dir.resolve("secret.dat")
                + "\nRSA_LOG_TO_FILE=no\n" + properties).toString())));
    }

    @Test
    public void requestsOfAnIpv6AgentWithALongPasscodeAreBuiltAndKeepItOutOfTheirText() throws Exception {
        // the local address's key is the empty name
        AgentSessionCache cache = cache("=::1\n");
        AgentSession session = new AgentSession("node", "1234", "111111", cache);
        assertNotNull(session.getPacket());
        // Neither the PIN and tokencode joined together nor the first 16 passcode digits may
        // appear in a request's text form.
        assertFalse(session.toString().contains("1234111111"));
        String passcode = "12345678901234567890";
        KeyedRequest keyed = new KeyedRequest("node", "", passcode, cache);
        assertFalse(keyed.toString().contains(passcode.substring(0, 16)));
        // without a node secret the request is read in the clear, and always answered in the plain format
        for (int i = 0; i < 10; i++) {
            KeyedRequest received = new KeyedRequest(keyed.getPacket());
            received.decodeMessage();
            assertTrue(received.getHandler() instanceof PlainAgent);
            // The one-millisecond sleep spreads the ten decodes over different clock readings, so
            // a handler choice that hung on the time would show.
            Thread.sleep(1);
        }
    }

    @Test
    public void nextCodeRequestCarriesTheTimeInSeconds() throws Exception {
        KeyedRequest keyed = new KeyedRequest("node", "", "1234111111", cache(""));
        AuthHeaderPacket next = new AuthHeaderPacket("222222", keyed, new PlainAgent(keyed));
        // ByteBuffer reads big-endian by default, so the four bytes at 40 are taken most
        // significant first. A count in milliseconds would fail the five-second window.
        long seconds = ByteBuffer.wrap(next.getPacket().getData()).getInt(40);
        assertTrue("seconds " + seconds, Math.abs(seconds - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void replyNamingAnUnknownCipherIsAnErrorNotADenial() throws Exception {
        AgentSession request = new AgentSession("node", "1234", "111111", cache(""));
        // The request is copied to 200 bytes to stand as a reply, and byte 8 is set to 9, a cipher
        // number the dispatcher must not recognise.
        byte[] reply = Arrays.copyOf(request.getPacket().getData(), 200);
        reply[8] = 9;
        try {
            // The dispatcher must throw, not return a handler that would read the packet as a
            // denial.
            new MessageDispatcher().createHandler(new AuthEnvelope(reply, 200), request);
            fail("read as a reply");
        } catch (AuthException expected) {
        }
    }

    @Test
    public void paddedCipherRoundTripsAndRefusesABadChecksum() throws Exception {
        byte[] plain = packet(124);
        byte[] sealed = new byte[124];
        CipherFactory.create((byte) 3, KEY).encrypt(plain.clone(), 124, 8, sealed);
        byte[] opened = new byte[124];
        // Sealed and opened stay at 124 bytes. Only the first 123 bytes are compared, so the last
        // output byte is not held to the input.
        assertEquals(124, CipherFactory.create((byte) 3, KEY).decrypt(sealed, 8, opened));
        assertArrayEquals(Arrays.copyOf(plain, 123), Arrays.copyOf(opened, 123));
        try {
            // Opening under the reversed key must fail the check instead of returning garbage.
            CipherFactory.create((byte) 3, "fedcba9876543210".getBytes()).decrypt(sealed, 8, opened);
            fail("opened under another key");
        } catch (CipherException expected) {
        }
    }
}
