package com.rsa.ace.techservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.rsa.ace.techservice.cipher.CipherEngine;
import com.rsa.ace.techservice.cipher.CipherException;
import com.rsa.ace.techservice.cipher.CipherFactory;
import com.rsa.ace.techservice.udpserver.PacketChecksum;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.DigestKeyGenerator;
import com.rsa.authagent.authapi.ciphers.KeyBlock;
import com.rsa.authagent.authapi.ciphers.StreamKeyGenerator;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolRulesTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void packetChecksumIsTheMsbFirstCrc32() throws Exception {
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
            byte[] sealed = cipher.encrypt(plain.clone()).clone();
            assertEquals(plain.length, sealed.length);
            assertFalse(Arrays.equals(plain, sealed));
            cipher.setKey(KEY);
            assertArrayEquals("type " + type, plain, cipher.decrypt(sealed));
        }
    }

    @Test
    public void keyGeneratorsKeepTheirKeysWhenUsedAgain() throws Exception {
        InetAddress host = InetAddress.getByName("10.1.2.3");
        DigestKeyGenerator digest = new DigestKeyGenerator();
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
        stream.generate("other", "h", host, 0);
        assertArrayEquals(first, into[1].getData());
    }

    private static byte[] packet(int length) {
        byte[] packet = new byte[length];
        for (int i = 0; i < length; i++) {
            packet[i] = (byte) (i * 7);
        }
        return packet;
    }

    @Test
    public void macCipherRoundTripsAndRefusesATamperedPacket() throws Exception {
        byte[] plain = packet(100);
        CipherEngine cipher = CipherFactory.create((byte) 2, KEY);
        byte[] sealed = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.encrypt(plain, plain.length, 8, sealed);
        byte[] opened = new byte[sealed.length + 16];
        int openedLength = CipherFactory.createAt(sealed, 8, KEY).decrypt(sealed, 8, opened);
        assertArrayEquals(plain, Arrays.copyOf(opened, openedLength));
        sealed[length / 2] ^= 1;
        try {
            CipherFactory.create((byte) 2, KEY).decrypt(sealed, 8, opened);
            fail("a tampered packet is opened");
        } catch (CipherException expected) {
        }
    }

    @Test
    public void paddedCipherRoundTripsAndRefusesABadChecksum() throws Exception {
        byte[] plain = packet(124);
        byte[] sealed = new byte[124];
        CipherFactory.create((byte) 3, KEY).encrypt(plain.clone(), 124, 8, sealed);
        byte[] opened = new byte[124];
        assertEquals(124, CipherFactory.create((byte) 3, KEY).decrypt(sealed, 8, opened));
        assertArrayEquals(Arrays.copyOf(plain, 123), Arrays.copyOf(opened, 123));
        try {
            CipherFactory.create((byte) 3, "fedcba9876543210".getBytes()).decrypt(sealed, 8, opened);
            fail("opened under another key");
        } catch (CipherException expected) {
        }
    }
}
