/*
 * Stand-in for the authentication server, which cannot be had here. It is no
 * part of the library: it lets the agent's code run end to end on loopback.
 * It listens on one address and port, writes the agent's server-status file
 * pointing at itself, decodes each request with the decode side of the
 * udpserver package, decides the answer from a small user table (UserTable)
 * and answers with that package's reply classes; only what the package has
 * no build or decode side for (probe and lock replies, next-code and new-PIN
 * bodies, the sealed replies of the extended form, the reply status) is
 * written here.
 */
package authserver;

import com.rsa.ace.techservice.cipher.CipherException;
import com.rsa.ace.techservice.udpserver.AgentSession;
import com.rsa.ace.techservice.udpserver.AuthHeaderPacket;
import com.rsa.ace.techservice.udpserver.AuthEnvelope;
import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthMessage;
import com.rsa.ace.techservice.udpserver.AuthPacketBase;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.ByteFieldsPacket;
import com.rsa.ace.techservice.udpserver.ChallengePacket;
import com.rsa.ace.techservice.udpserver.ChallengeResponse;
import com.rsa.ace.techservice.udpserver.DataBlock;
import com.rsa.ace.techservice.udpserver.KeyedRequest;
import com.rsa.ace.techservice.udpserver.NumberedPacket;
import com.rsa.ace.techservice.udpserver.RawRecord;
import com.rsa.ace.techservice.udpserver.RecordType;
import com.rsa.ace.techservice.udpserver.SecureRequest;
import com.rsa.ace.techservice.udpserver.TokenInfoPacket;
import com.rsa.ace.techservice.udpserver.TokenRequest;
import com.rsa.ace.techservice.udpserver.TokenResponse;
import com.rsa.ace.techservice.udpserver.UdpMessage;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.ciphers.DigestKeyGenerator;
import com.rsa.authagent.authapi.ciphers.KeyBlock;
import com.rsa.authagent.authapi.ciphers.StreamKeyGenerator;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer implements Runnable, Closeable {
    /** Values of the server-status file this stand-in writes. */
    public static final int CONFIG_VERSION = 9;
    public static final int TIMEOUT_SECONDS = 2;
    public static final int RETRIES = 3;
    public static final String SERVICE = "standin";
    public static final String PROTOCOL = "udp";
    /** PIN policy of a new PIN. */
    public static final int PIN_MIN = 4;
    public static final int PIN_MAX = 8;
    /** Size of a reply sent in the clear: not 124, so the agent reads its header in the clear. */
    private static final int PLAIN_SIZE = 128;
    public static final int STATUS_KEY = 1619040146;
    /** Signature of the security records: the server release the agent reports. */
    public static final byte[] RELEASE = {7, 1, 0, 4};

    private final DatagramSocket socket;
    private final InetAddress[] servers;
    private final UserTable users;
    private final long clockOffsetMillis;
    /** Node secrets by agent address: the stand-ins of one process share them, as the servers of a realm do. */
    private static final Map<String, byte[]> secrets = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** What a follow-up request (next code, new PIN) continues. */
    private static class Pending {
        final UserTable.User user;
        final KeyBlock[] keys;
        final byte[] replyKey;
        final boolean keyed;

        Pending(UserTable.User user, KeyBlock[] keys, byte[] replyKey, boolean keyed) {
            this.user = user;
            this.keys = keys;
            this.replyKey = replyKey;
            this.keyed = keyed;
        }
    }

    /** Listens on address and port; the node table it sends names address and the others. */
    public StandInServer(InetAddress address, int port, UserTable users, int clockOffsetSeconds,
            InetAddress... others) throws IOException {
        this.socket = new DatagramSocket(new InetSocketAddress(address, port));
        this.servers = new InetAddress[others.length + 1];
        this.servers[0] = address;
        System.arraycopy(others, 0, this.servers, 1, others.length);
        this.users = users;
        this.clockOffsetMillis = clockOffsetSeconds * 1000L;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Writes the agent's server-status file, encrypted as the agent reads it:
     * the port and up to four server addresses; the fourth slot is the primary.
     */
    public static void writeStatusFile(String path, int port, InetAddress... servers) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(356);
        buf.putInt(CONFIG_VERSION).putInt(TIMEOUT_SECONDS).putInt(RETRIES).putInt(port);
        buf.position(44);
        buf.put(Arrays.copyOf(SERVICE.getBytes(), 32)).put(Arrays.copyOf(PROTOCOL.getBytes(), 4));
        InetAddress[] slots = {servers[0], servers[servers.length - 1], servers[0], servers[0]};
        for (InetAddress slot : slots) {
            buf.put(Arrays.copyOf(slot.getHostAddress().getBytes(), 64));
        }
        for (InetAddress slot : slots) {
            buf.put(slot.getAddress());
        }
        BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_SECONDARY);
        cipher.setKey(String.valueOf(STATUS_KEY).getBytes());
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(cipher.encrypt(buf.array()));
        }
    }

    public void run() {
        byte[] bytes = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            try {
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                AuthPayload reply = handle(new AuthEnvelope(data, data.length, packet.getAddress(), packet.getPort()));
                if (reply != null) {
                    socket.send(reply.getPacket());
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("stand-in server: " + e);
                }
            }
        }
    }

    public void close() {
        socket.close();
    }

    private long serverMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    AuthPayload handle(AuthEnvelope env) throws AuthException {
        byte[] data = env.getData();
        switch (data[0]) {
            case 103:
                return plain(env, 10, (int) (serverMillis() / 1000));
            case 91:
                return lock(env);
            case 92:
            case 93:
                return session(env, data);
            case 96:
            case 99:
                return extended(env, data);
            case 97:
                return newPin(env);
            case 98:
                return nextCode(env);
            default:
                return null;
        }
    }

    private String client(AuthEnvelope env) {
        return env.getAddress().getHostAddress();
    }

    private AuthPayload session(AuthEnvelope env, byte[] data) throws AuthException {
        AgentSession request = new AgentSession(env);
        KeyBlock[] keys = null;
        boolean firstContact = ByteBuffer.wrap(data).getInt(72) == 1;
        if (firstContact) {
            // the body after the name, state and first key block is encrypted with keys of the passcode
            keys = deriveKeys(data, env.getAddress());
            if (keys == null) {
                return plain(env, 1, 0);
            }
            request.setActiveKey(keys[4].getData());
            request.setOffset(92);
        } else if (!setSecret(request, env)) {
            return plain(env, 1, 0);
        }
        try {
            request.decodeMessage();
        } catch (AuthException e) {
            return plain(env, 1, 0);
        }
        ByteBuffer body = request.getBuffer();
        UserTable.User user = users.get(text(body, 8, 64));
        if (user == null || user.locked || !text(body, 108, 16).equals(user.pin + user.codes[0])) {
            return denied(request);
        }
        if (user.has("extended")) {
            return reply(request, 26, "", null);
        }
        // first contact: the reply carries a new node secret, which the agent keeps after a 92
        byte[] secret = null;
        if (firstContact) {
            secret = new byte[16];
            random.nextBytes(secret);
            if (data[0] == 92) {
                secrets.put(client(env), secret);
            }
        }
        if (user.has("next") || user.has("newpin")) {
            pending.put(client(env) + "/" + request.getHeader().getSequence(), new Pending(user, keys, null, true));
            return user.has("next") ? new NextCodeReply(request, secret) : new NewPinReply(request, secret);
        }
        DataBlock records = records(request.getPayloadBlock().getData());
        return reply(request, records.getAppendCount() > 0 ? 25 : 0, user.shell, secret, records);
    }

    /**
     * The records the agent asks for with the records of its payload, as many
     * as the reply's 320 bytes hold: a client-address record (type 2) asks for
     * the key record, a hello record (type 1) for the node table, a padded
     * record (type 4) for the security records.
     */
    private DataBlock records(byte[] asked) throws AuthException {
        DataBlock records = new DataBlock();
        int used = 0;
        for (int at = 0; at + 8 <= asked.length && asked[at] == 'A'; at += 8 + (asked[at + 4] & 0xFF)) {
            byte[] record = asked[at + 1] == 2 ? keyRecord() : asked[at + 1] == 1 ? nodeTable()
                    : asked[at + 1] == 4 ? securityRecords() : null;
            if (record != null && used + record.length <= 320) {
                records.append(record);
                used += record.length;
            }
        }
        return records;
    }

    private byte[] keyRecord() {
        RawRecord record = new RawRecord(RecordType.TYPE_2_LEN_88);
        record.getBuffer().put(servers[0].getAddress());
        return record.toBytes();
    }

    /** This server (flag 0x40: primary) and the others, all in mode 1. */
    private byte[] nodeTable() {
        RawRecord record = new RawRecord(RecordType.TYPE_1_LEN_232);
        ByteBuffer body = record.getBuffer();
        body.position(body.position() + 8);
        body.putInt(1);
        for (int i = 0; i < servers.length; i++) {
            body.put(servers[i].getAddress()).put((byte) (i == 0 ? 0x40 : 0)).put((byte) 1).put(new byte[2 + 12]);
        }
        return record.toBytes();
    }

    private byte[] securityRecords() {
        RawRecord record = new RawRecord(RecordType.TYPE_4_LEN_128);
        record.getBuffer().put((byte) 1).put(new byte[3]).put(RELEASE);
        return record.toBytes();
    }

    /** The extended form (after result 26): keys of the passcode prove it and seal the reply. */
    private AuthPayload extended(AuthEnvelope env, byte[] data) throws AuthException {
        KeyedRequest request = new KeyedRequest(env);
        // session id 0: the agent has a node secret and the body after the id is encrypted; else the
        // request is in the clear and read as it is (its decode side wants a key for its reply format)
        boolean keyed = ByteBuffer.wrap(data).getInt(72) == 0;
        if (keyed) {
            data[4] = 1; // the agent sends an encrypted request of this form with its type zeroed
            if (!setSecret(request, env)) {
                return plain(env, 1, 0);
            }
            request.setOffset(76);
            try {
                request.decodeMessage();
            } catch (AuthException e) {
                return plain(env, 1, 0);
            }
        }
        UserTable.User user = users.get(text(keyed ? request.getBuffer() : ByteBuffer.wrap(data), 8, 64));
        byte[] first = keyed ? request.getKeyBlock(0).getData() : Arrays.copyOfRange(data, 76, 92);
        byte[] replyKey = user == null || user.locked ? null : streamKey(user, first, env.getAddress());
        if (replyKey == null) {
            return plain(env, 1, 0);
        }
        if (user.has("next") || user.has("newpin")) {
            pending.put(client(env) + "/" + ByteBuffer.wrap(data).getShort(2), new Pending(user, null, replyKey, keyed));
            return user.has("next") ? sealed(request, env, 2, nextCodeBody(null), replyKey)
                    : sealed(request, env, 5, newPinBody(null), replyKey);
        }
        return sealed(request, env, 0, Arrays.copyOf(user.shell.getBytes(), 64 + 16), replyKey);
    }

    /** The second key block of the extended form, if the agent's first block is one of the passcode's. */
    private byte[] streamKey(UserTable.User user, byte[] first, InetAddress agent) {
        try {
            for (int minute = -2; minute <= 2; minute++) {
                KeyBlock[] keys = new StreamKeyGenerator().generate("", user.pin + user.codes[0], agent,
                        serverMillis() + minute * 60000L);
                if (Arrays.equals(keys[0].getData(), first)) {
                    return keys[1].getData();
                }
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + e);
        }
        return null;
    }

    /** A reply of the extended form: 124 bytes, all of them encrypted with the request's second key block. */
    private AuthPayload sealed(AuthRequest request, AuthEnvelope env, int status, byte[] body, byte[] key)
            throws AuthException {
        ByteBuffer reply = ByteBuffer.allocate(124).put(env.getData(), 0, 8).putInt(status).put(body);
        byte[] sealed = new byte[124];
        try {
            com.rsa.ace.techservice.cipher.CipherFactory.create((byte) 3, key).encrypt(reply.array(), 124, 0, sealed);
        } catch (CipherException e) {
            throw new AuthException(e.toString());
        }
        DatagramPacket packet = new DatagramPacket(sealed, sealed.length, env.getAddress(), env.getPort());
        return new UdpMessage(request) {
            public DatagramPacket getPacket() {
                return packet;
            }
        };
    }

    private AuthPayload nextCode(AuthEnvelope env) throws AuthException {
        AuthPacketBase request = env.getLength() == 124 ? new AuthHeaderPacket(env) : new ChallengePacket(env);
        Pending state = followUp(request, env);
        if (state == null || !state.user.has("next")) {
            return plain(env, 1, 0);
        }
        String code = text(request.getBuffer(), 8, 16);
        return answer((AuthRequest) request, env, state, state.user.codes.length > 1 && code.equals(state.user.codes[1]));
    }

    private AuthPayload newPin(AuthEnvelope env) throws AuthException {
        AuthPacketBase request = env.getLength() == 124 ? new TokenRequest(env) : new TokenResponse(env);
        Pending state = followUp(request, env);
        if (state == null || !state.user.has("newpin")) {
            return plain(env, 1, 0);
        }
        String pin = text(request.getBuffer(), 8, 16);
        boolean allowed = pin.length() >= PIN_MIN && pin.length() <= PIN_MAX && pin.chars().allMatch(Character::isDigit);
        if (allowed) {
            state.user.pin = pin;
            state.user.flags.remove("newpin");
        }
        return answer((AuthRequest) request, env, state, allowed);
    }

    /** Accepts or denies a follow-up in the form of the request it continues. */
    private AuthPayload answer(AuthRequest request, AuthEnvelope env, Pending state, boolean accepted)
            throws AuthException {
        if (state.replyKey != null) {
            return sealed(request, env, accepted ? 0 : 1, Arrays.copyOf(state.user.shell.getBytes(), 64 + 16),
                    state.replyKey);
        }
        return accepted ? reply(request, 0, state.user.shell, null) : denied(request);
    }

    private AuthPayload lock(AuthEnvelope env) throws AuthException {
        SecureRequest request = new SecureRequest(env);
        if (!setSecret(request, env)) {
            return plain(env, 1, 0);
        }
        request.decodeMessage();
        UserTable.User user = users.get(text(request.getBuffer(), 16, 64));
        if (user == null) {
            return plain(env, 1, 0);
        }
        user.locked = true;
        return plain(env, 27, (int) (serverMillis() / 1000));
    }

    /** Decodes a follow-up with the keys of the request it continues. */
    private Pending followUp(AuthPacketBase request, AuthEnvelope env) throws AuthException {
        Pending state = pending.remove(client(env) + "/" + ByteBuffer.wrap(env.getData()).getShort(2));
        if (state == null) {
            return null;
        }
        // encryption type 2: under the keys of the request it continues; 3: under the node secret;
        // 1 (extended form, sent with its type zeroed): under the node secret if the request it continues was
        if (state.replyKey != null && state.keyed) {
            env.getData()[4] = 1;
        }
        byte type = env.getData()[4];
        if (type == 2 && state.keys != null) {
            request.setActiveKey(state.keys[2].getData());
        } else if ((type != 1 || state.keyed) && !setSecret(request, env)) {
            return null;
        }
        request.decodeMessage();
        return state;
    }

    private boolean setSecret(AuthPacketBase request, AuthEnvelope env) {
        byte[] secret = secrets.get(client(env));
        if (secret != null) {
            request.setKey(secret);
        }
        return secret != null;
    }

    /** The keys of a first-contact request: those whose first block the agent sent. */
    private KeyBlock[] deriveKeys(byte[] data, InetAddress agent) {
        UserTable.User user = users.get(text(ByteBuffer.wrap(data), 8, 64));
        if (user == null) {
            return null;
        }
        byte[] first = Arrays.copyOfRange(data, 76, 92);
        try {
            for (int minute = -2; minute <= 2; minute++) {
                KeyBlock[] keys = new DigestKeyGenerator().generate("", user.pin + user.codes[0], agent,
                        serverMillis() + minute * 60000L);
                if (Arrays.equals(keys[0].getData(), first)) {
                    return keys;
                }
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + e);
        }
        return null;
    }

    private static String text(ByteBuffer buf, int offset, int length) {
        byte[] bytes = new byte[length];
        buf.position(offset);
        buf.get(bytes);
        return new String(bytes).trim();
    }

    private AuthPayload denied(AuthRequest request) throws AuthException {
        return new ByteFieldsPacket(request, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    private AuthPayload reply(AuthRequest request, int status, String message, byte[] secret)
            throws AuthException {
        return reply(request, status, message, secret, new DataBlock());
    }

    private AuthPayload reply(AuthRequest request, int status, String message, byte[] secret, DataBlock records)
            throws AuthException {
        return new ChallengeResponse(request, message, secret, records) {
            public int getStatus() {
                return status;
            }
        };
    }

    /** A reply in the clear: the status and one number (the server time of a probe or lock). */
    private AuthPayload plain(AuthEnvelope env, int status, int value) throws AuthException {
        AuthMessage view = new AuthMessage(env);
        view.decodeMessage();
        view.setType((byte) 0);
        return new UdpMessage(view) {
            public void writeTo(ByteBuffer out) throws AuthException {
                super.writeTo(out);
                out.putInt(value);
            }

            public int getStatus() {
                return status;
            }

            public int getBodySize() {
                return PLAIN_SIZE;
            }
        };
    }

    /** The body that asks for the next token code: a number and the nonce (a new secret or zeros). */
    private static byte[] nextCodeBody(byte[] secret) {
        return ByteBuffer.allocate(4 + 16).put(4, secret == null ? new byte[16] : secret).array();
    }

    /** The body that asks for a new PIN: no system PIN, the PIN policy and the nonce. */
    private static byte[] newPinBody(byte[] secret) {
        return ByteBuffer.allocate(16 + 4 + 16).put(16, (byte) PIN_MIN).put(17, (byte) PIN_MAX).put(18, (byte) 1)
                .put(20, secret == null ? new byte[16] : secret).array();
    }

    /** Asks for the next token code; the checksum follows the body. */
    private static class NextCodeReply extends NumberedPacket {
        private final byte[] body;

        NextCodeReply(AuthRequest request, byte[] secret) throws AuthException {
            super(request);
            this.body = nextCodeBody(secret);
        }

        public void writeTo(ByteBuffer out) throws AuthException {
            super.writeTo(out);
            out.put(body);
        }

        public int getStatus() {
            return 2;
        }

        public int getBodySize() {
            return 12 + body.length;
        }
    }

    /** Asks for a new PIN; the checksum follows the body. */
    private static class NewPinReply extends TokenInfoPacket {
        private final byte[] body;

        NewPinReply(AuthRequest request, byte[] secret) throws AuthException {
            super(request);
            this.body = newPinBody(secret);
        }

        public void writeTo(ByteBuffer out) throws AuthException {
            super.writeTo(out);
            out.put(body);
        }

        public int getStatus() {
            return 5;
        }

        public int getBodySize() {
            return 12 + body.length;
        }
    }

    /**
     * Starts the stand-in: --address A --port P --users FILE --status-file FILE
     * [--also A2] (a second server named in the node table it sends) [--clock-offset S].
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        InetAddress address = InetAddress.getByName(options.getOrDefault("--address", "127.0.0.1"));
        int port = Integer.parseInt(options.getOrDefault("--port", "5500"));
        InetAddress[] others = options.containsKey("--also")
                ? new InetAddress[] {InetAddress.getByName(options.get("--also"))} : new InetAddress[0];
        StandInServer server = new StandInServer(address, port, UserTable.read(options.get("--users")),
                Integer.parseInt(options.getOrDefault("--clock-offset", "0")), others);
        if (options.containsKey("--status-file")) {
            writeStatusFile(options.get("--status-file"), server.getPort(), address);
        }
        System.out.println("stand-in server listening on " + address.getHostAddress() + ":" + server.getPort());
        server.run();
    }
}
