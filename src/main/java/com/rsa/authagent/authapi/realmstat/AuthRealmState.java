/*
 * Holds the status of one peer: its current address, a ten-slot table of alternate addresses with
 * a flag byte per slot, two flag bytes, a state byte, retry and back-off timing, and round-trip
 * statistics. AuthRealmRoute writes routing data into it. updateFromSet and mergeFrom maintain the
 * address table, and their free-slot searches never pick slot 0. markFailed, isExpired and reset
 * implement retry back-off, while handleEvent and validate move bits between the two flag bytes.
 * sendTo sends an AuthMessage through UdpAuthTransport to the alternate and/or current address
 * depending on the state bits, then waits once for a response.
 */
package com.rsa.authagent.authapi.realmstat;

import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthMessage;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.UdpException;
import com.rsa.ace.techservice.udpserver.NodeEntry;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.authmsg.UdpAuthTransport;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.Serializable;
import java.net.InetAddress;

public class AuthRealmState implements Serializable {
    /**
     * Sizes both parallel arrays, addresses and addressFlags; index i of one describes index i of
     * the other.
     */
    public static final int MAX_ADDRESSES = 10;
    /**
     * Several names share a bit. FLAG_CLEAR equals FLAG_ACTIVE (0x40), FLAG_HOLD equals FLAG_ALIVE
     * (0x10), FLAG_EXTRA equals FLAG_ACK (0x02) and FLAG_LAST equals FLAG_NEW (0x01), so tests
     * under either name read the same bit. FLAG_ERROR is 0x80, the byte's sign bit.
     */
    public static final byte FLAG_ACTIVE = 0x40;
    public static final byte FLAG_WAIT = 0x20;
    public static final byte FLAG_ALIVE = 0x10;
    public static final byte FLAG_CHECK = 0x08;
    public static final byte FLAG_SENT = 0x04;
    public static final byte FLAG_ACK = 0x02;
    public static final byte FLAG_NEW = 0x01;
    public static final byte FLAG_ERROR = -128;
    public static final byte FLAG_CLEAR = 0x40;
    public static final byte FLAG_HOLD = 0x10;
    public static final byte FLAG_EXTRA = 0x02;
    public static final byte FLAG_LAST = 0x01;
    /**
     * Base unit of the back-off window computed in isExpired.
     */
    public static final long DEFAULT_TIMEOUT = 20000L;
    private static final long TIMEOUT_MS = DEFAULT_TIMEOUT;
    /**
     * sendTo tests STATE_INIT and STATE_RUN as separate bits; STATE_WAIT (0x03) is both of them
     * together.
     */
    public static final byte STATE_INIT = 0x01;
    public static final byte STATE_RUN = 0x02;
    public static final byte STATE_WAIT = 0x03;
    public static final byte STATE_DONE = 0x04;
    /**
     * Per-slot bits in addressFlags. Route lists set PRIMARY, updateFromSet sets ACTIVE, and a
     * demoted address in slot 0 carries PRIMARY plus SECONDARY.
     */
    public static byte ADDR_PRIMARY = 0x01;
    public static byte ADDR_SECONDARY = 0x02;
    public static byte ADDR_ACTIVE = 0x04;
    private InetAddress localAddress;
    private InetAddress[] addresses;
    private InetAddress peerAddress;
    private long lastUpdate;
    private byte state;
    private byte hopCount;
    private byte sourceType;
    private byte flags;
    private byte flags2;
    private byte[] addressFlags;
    private long avgRtt;
    private long maxRtt;
    /**
     * Being transient, this field is 0 after deserialization, and getAverageRtt then reports 0
     * until setSampleIndex gives it a positive value.
     */
    private transient int sampleIndex;
    private long totalRtt;
    private int sampleCount;
    private byte retryCount;
    private long timestamp;

    /**
     * address may be null, since AuthRealmRoute passes its local address even when parsing failed.
     * All flags, counters and times start at zero.
     */
    public AuthRealmState(InetAddress address) {
        addresses = new InetAddress[MAX_ADDRESSES];
        addressFlags = new byte[MAX_ADDRESSES];
        localAddress = address;
        totalRtt = 0L;
        sampleCount = 0;
        sampleIndex = 0;
        maxRtt = 0L;
    }

    /**
     * Events 1 and 3 first set NEW in flags2, so their guard is true exactly when flags lacks both
     * 0x40 and 0x01; otherwise both bits are cleared from flags. Event 2 stops when flags has 0x40
     * without 0x01 and flags2 has NEW; otherwise it sets 0x40 and clears 0x01. For example, flags
     * 0x41 with event 2 ends at 0x40, and a second event 2 then changes nothing. Event 4 sets both
     * bits and returns false only if flags lacked 0x01. Every other case returns true.
     */
    public boolean handleEvent(byte event) {
        boolean result = true;

        switch (event) {
            case 1:
            case 3:
                addFlags2(FLAG_NEW);

                if (!hasFlags(FLAG_CLEAR) && !hasFlags(FLAG_NEW) && hasFlags2(FLAG_NEW)) {
                    break;
                }

                result = true;
                addFlags2(FLAG_NEW);
                AgentDebugger.trace(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(toString())
                                .toString()
                );
                removeFlags(FLAG_NEW);
                removeFlags(FLAG_CLEAR);
                break;
            case 2:
                if (hasFlags(FLAG_CLEAR) && !hasFlags(FLAG_NEW) && hasFlags2(FLAG_NEW)) {
                    break;
                }

                result = true;
                addFlags2(FLAG_NEW);
                AgentDebugger.trace(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(toString())
                                .toString()
                );
                addFlags(FLAG_CLEAR);
                removeFlags(FLAG_NEW);
                break;
            case 4:
                if (!hasFlags(FLAG_NEW)) {
                    result = false;
                    addFlags(FLAG_CLEAR);
                    addFlags(FLAG_NEW);
                    AgentDebugger.trace(
                            new StringBuffer()
                                    .append(AuthSessionFactory.xorDecode(""))
                                    .append(toString())
                                    .toString()
                    );
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns true while the state is still inside its back-off window. With no retries it returns
     * false at once. The error bit fixes the window at 20000 ms; otherwise the window is
     * 2*(retryCount-1)*20000+1000 ms, giving 1000 ms for one retry, 41000 for two and 281000 for
     * eight, the cap set by markFailed. Once the window has passed, the call sets WAIT in flags2
     * as a side effect and returns false.
     */
    public boolean isExpired() {
        long waitMs;

        if (retryCount == 0) {
            return false;
        }

        if (hasFlags((byte)-128)) {
            waitMs = TIMEOUT_MS;
        } else {
            waitMs = 2L * (retryCount - 1) * TIMEOUT_MS + 1000L;
        }

        long elapsed = System.currentTimeMillis() - lastUpdate;

        if (elapsed > waitMs) {
            addFlags2(FLAG_WAIT);
            return false;
        }

        AgentDebugger.trace(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(retryCount)
                        .append(AuthSessionFactory.xorDecode(""))
                        .append((waitMs - elapsed) / 1000L)
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(toString())
                        .toString()
        );
        return true;
    }

    public void clearActive() {
        if (!hasFlags(FLAG_ACTIVE)) {
            return;
        }

        removeFlags(FLAG_ACTIVE);
    }

    /**
     * Zeroing retryCount makes isExpired return false at once, so the state is usable again
     * immediately.
     */
    public void reset() {
        if (hasFlags(FLAG_ALIVE)) {
            removeFlags(FLAG_ALIVE);
            AgentDebugger.trace(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(toString())
                            .toString()
            );
        }

        lastUpdate = 0L;
        retryCount = 0;
    }

    /**
     * A failure that arrives while the state is already ALIVE and still inside its window is
     * ignored, so failures in quick succession neither grow the back-off nor move lastUpdate
     * forward. The isExpired check may set WAIT in flags2. The timestamp is taken before that
     * check.
     */
    public void markFailed() {
        long now = System.currentTimeMillis();

        if (hasFlags(FLAG_ALIVE) && isExpired()) {
            return;
        }

        // Capping at 8 bounds the back-off window at 281 seconds.
        if (retryCount < 8) {
            ++retryCount;
        }

        if (!hasFlags(FLAG_ALIVE)) {
            addFlags(FLAG_ALIVE);
            AgentDebugger.trace(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(toString())
                            .toString()
            );
        }

        lastUpdate = now;
    }

    /**
     * Compares textual host addresses, checking the current address first and then every table
     * slot including slot 0. localAddress must be non-null whenever address is non-null.
     */
    public boolean containsAddress(InetAddress address) {
        if (address == null) {
            return false;
        }

        if (address.getHostAddress().compareTo(localAddress.getHostAddress()) == 0) {
            return true;
        }

        for (int i = 0; i < MAX_ADDRESSES; i++) {
            if ((addresses[i] != null)
                    && (address.getHostAddress().compareTo(addresses[i].getHostAddress()) == 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when every bit in the mask is set, so a zero mask always returns true; the same
     * holds for hasFlags and hasAddressFlag.
     */
    public boolean hasFlags2(byte flags) {
        return (flags2 & flags) == flags;
    }

    public boolean hasFlags(byte flags) {
        return (this.flags & flags) == flags;
    }

    public boolean hasAddressFlag(int index, byte flags) {
        return (addressFlags[index] & flags) == flags;
    }

    /**
     * The order of the checks decides the result. ACK in flags2 rejects outright. ALIVE in flags2
     * also rejects, after marking flags with NEW and CLEAR when flags2 holds NEW or CLEAR. SENT or
     * CLEAR in flags2 marks flags the same way but still accepts.
     */
    public boolean validate() {
        if (hasFlags2(FLAG_ACK)) {
            AgentDebugger.trace(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(toString())
                            .toString()
            );
            return false;
        }

        if (hasFlags2(FLAG_ALIVE)) {
            if (hasFlags2(FLAG_NEW) || hasFlags2(FLAG_CLEAR)) {
                AgentDebugger.trace(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(toString())
                                .toString()
                );
                addFlags(FLAG_NEW);
                addFlags(FLAG_CLEAR);
            }

            return false;
        }

        if (hasFlags2(FLAG_SENT)) {
            AgentDebugger.trace(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(toString())
                            .toString()
            );
            addFlags(FLAG_NEW);
            addFlags(FLAG_CLEAR);
        }

        if (hasFlags2(FLAG_CLEAR)) {
            AgentDebugger.trace(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(toString())
                            .toString()
            );
            addFlags(FLAG_NEW);
            addFlags(FLAG_CLEAR);
        }

        return true;
    }

    /**
     * The first pass covers slots 1 to 9: it drops the ACTIVE bit and frees any slot left with
     * neither PRIMARY nor SECONDARY, remembering whether the peer address was freed. The second
     * pass marks each incoming address ACTIVE where it already sits, or stores it in the first
     * free slot from 1 with ACTIVE only, dropping it when the table is full. Example: slot 1 a
     * (ACTIVE) and slot 2 b (PRIMARY|ACTIVE), with peer a and incoming {b, c}, ends with slot 1 c,
     * slot 2 b, peer cleared and WAIT set.
     */
    public void updateFromSet(NodeEntry nodeEntry) {
        int priCount = 0;
        int backupCount = 0;
        int matchCount = 0;
        int staleCount = 0;

        for (int i = 1; i < MAX_ADDRESSES; i++) {
            if (getAddressFlag(i) != 0) {
                clearAddressFlag(i, ADDR_ACTIVE);

                if (!hasAddressFlag(i, ADDR_SECONDARY) && !hasAddressFlag(i, ADDR_PRIMARY)) {
                    setAddressFlag(i, (byte)0);

                    if (java.util.Objects.equals(addresses[i], peerAddress)) {
                        matchCount = 1;
                    }

                    addresses[i] = null;
                }
            }
        }

        InetAddress[] remoteAddrs = nodeEntry.getSecondaryAddresses();

        for (int r = 0; r < remoteAddrs.length; r++) {
            if (remoteAddrs[r] != null) {
                int emptySlot = -1;
                int j;

                for (j = 0; j < MAX_ADDRESSES; j++) {
                    if (addresses[j] == null) {
                        if ((j != 0) && (emptySlot == -1)) {
                            emptySlot = j;
                        }
                    } else if (addresses[j].equals(remoteAddrs[r])) {
                        addAddressFlag(j, ADDR_ACTIVE);
                        break;
                    }
                }

                if ((j == MAX_ADDRESSES) && (emptySlot != -1)) {
                    setAddressFlag(emptySlot, ADDR_ACTIVE);
                    addresses[emptySlot] = remoteAddrs[r];

                    if (remoteAddrs[r].equals(peerAddress)) {
                        backupCount = 1;
                    }
                }
            }
        }

        // A peer address that was removed and not re-added is cleared, and WAIT in flags2 marks
        // the change.
        if ((matchCount != 0) && (backupCount == 0)) {
            peerAddress = null;
            addFlags2(FLAG_WAIT);
        }

        if ((priCount != 0) && (staleCount == 0)) {
            addFlags2(FLAG_WAIT);
        }
    }

    /**
     * Copies the other state's slots 1 to 9. An address already present at any index has the
     * other's slot flag ORed into its own. A new address takes the first null slot from 1 with the
     * other's flag, or is traced and dropped when the table is full. Resetting emptySlot after
     * each placement forces a fresh search, because the slot just filled is no longer free.
     */
    public void mergeFrom(AuthRealmState other) {
        int emptySlot = -1;

        for (int i = 1; i < MAX_ADDRESSES; i++) {
            InetAddress addr = other.getAddressAt(i);

            if (addr != null) {
                int j;

                for (j = 0; j < MAX_ADDRESSES; j++) {
                    if ((emptySlot == -1) && (addresses[j] == null) && (j != 0)) {
                        emptySlot = j;
                    }

                    if (addr.equals(addresses[j])) {
                        addAddressFlag(j, other.getAddressFlag(i));
                        break;
                    }
                }

                if (j >= MAX_ADDRESSES) {
                    if (emptySlot == -1) {
                        AgentDebugger.trace(
                                new StringBuffer()
                                        .append(AuthSessionFactory.xorDecode(""))
                                        .append(toString())
                                        .toString()
                        );
                    } else {
                        addresses[emptySlot] = other.getAddressAt(i);
                        setAddressFlag(emptySlot, other.getAddressFlag(i));
                        emptySlot = -1;
                    }
                }
            }
        }
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public InetAddress getPeerAddress() {
        return peerAddress;
    }

    public void setPeerAddress(InetAddress address) {
        peerAddress = address;
    }

    /**
     * Returns the same field as getLocalAddress; AuthRealmRoute and sendTo use it as the peer's
     * current address.
     */
    public InetAddress getAddress() {
        return localAddress;
    }

    public byte getFlags2() {
        return flags2;
    }

    public void setFlags2(byte value) {
        flags2 = value;
    }

    /**
     * Returns the live array, so writes through it change this state directly.
     */
    public byte[] getAddressFlags() {
        return addressFlags;
    }

    public byte getAddressFlag(int index) {
        return addressFlags[index];
    }

    /**
     * Loops index up to MAX_ADDRESSES, so a replacement array needs at least that length; the same
     * holds for setAddresses.
     */
    public void setAddressFlags(byte[] values) {
        addressFlags = values;
    }

    public void setAddressFlag(int index, byte value) {
        addressFlags[index] = value;
    }

    public void clearAddressFlag(int index, byte value) {
        addressFlags[index] = (byte)(addressFlags[index] & ~value);
    }

    public void addAddressFlag(int index, byte value) {
        addressFlags[index] = (byte)(addressFlags[index] | value);
    }

    public byte getState() {
        return state;
    }

    public void setState(byte value) {
        state = value;
    }

    /**
     * Returns the live array; AuthRealmRoute.fillRouteAddresses writes into it directly.
     */
    public InetAddress[] getAddresses() {
        return addresses;
    }

    public void setAddresses(InetAddress[] values) {
        addresses = values;
    }

    public InetAddress getAddressAt(int index) {
        return addresses[index];
    }

    public void setAddressAt(int index, InetAddress address) {
        addresses[index] = address;
    }

    public byte getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(byte value) {
        retryCount = value;
    }

    /**
     * Recomputes the cached avgRtt that toString prints, using integer division: a total of 450
     * over 4 samples gives 112. It reports 0 while there are no samples or while sampleIndex is 0.
     */
    public long getAverageRtt() {
        avgRtt = 0L;

        if ((sampleCount > 0) && (sampleIndex > 0)) {
            avgRtt = totalRtt / sampleCount;
        }

        return avgRtt;
    }

    /**
     * If the INIT bit is clear and no peer is chosen, a new message goes to each non-null table
     * slot, including slot 0. A failure at one address is skipped so the others are still tried,
     * and only successful sends count. If the RUN bit is clear, a message goes to the current
     * address, and a failure there propagates. State 0 sends to both, 0x01 only to the current
     * address, 0x02 with no peer only to the alternates, and 0x03 sends nothing and throws.
     */
    public synchronized void sendTo(UdpAuthTransport transport)
            throws AuthException, UdpException {
        boolean sentAny = false;

        if (((getState() & STATE_INIT) == 0) && (getPeerAddress() == null)) {
            InetAddress[] secAddrs = getAddresses();

            for (int k = 0; k < secAddrs.length; k++) {
                if (secAddrs[k] != null) {
                    try {
                        AuthRequest req = new AuthMessage(transport.getConfig().getSessionCache());

                        transport.sendTo(req, this, secAddrs[k]);
                        sentAny = true;
                    } catch (AuthException e) {
                        // try the next address
                    }
                }
            }
        }

        if ((getState() & STATE_RUN) == 0) {
            AuthRequest req = new AuthMessage(transport.getConfig().getSessionCache());

            transport.sendTo(req, this, getAddress());
            sentAny = true;
        }

        // A single receiveResponse follows all sends; when nothing was sent, the source type is
        // reset before the exception is thrown.
        if (sentAny) {
            transport.receiveResponse();
            return;
        }

        setSourceType((byte)0);
        throw new UdpException(AuthSessionFactory.xorDecode(""));
    }

    /**
     * Past 10000 samples, the count and total are both divided by 10, which keeps the average
     * roughly unchanged while giving later samples more weight. For example, 10001 samples
     * totalling 1000100 become 1000 samples totalling 100010, an average of 100. maxRtt is never
     * reduced, and sampleIndex is not touched here.
     */
    public void recordRtt(long rtt) {
        ++sampleCount;
        totalRtt += rtt;

        if (rtt > maxRtt) {
            maxRtt = rtt;
        }

        if (sampleCount > 10000) {
            sampleCount /= 10;
            totalRtt /= 10L;
        }
    }

    public byte getSourceType() {
        return sourceType;
    }

    public void setSourceType(byte value) {
        sourceType = value;
    }

    public byte getHopCount() {
        return hopCount;
    }

    public void setHopCount(byte value) {
        hopCount = value;
    }

    public byte getFlags() {
        return flags;
    }

    public void addFlags(byte value) {
        flags = (byte)(flags | value);
    }

    public void removeFlags(byte value) {
        flags = (byte)(flags & ~value);
    }

    public void setFlags(byte value) {
        flags = value;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLocalAddress(InetAddress address) {
        localAddress = address;
    }

    public void addFlags2(byte value) {
        flags2 = (byte)(flags2 | value);
    }

    public void removeFlags2(byte value) {
        flags2 = (byte)(flags2 & ~value);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    /**
     * Prints the cached avgRtt without recomputing it, plus each non-null address slot with its
     * index and flag byte.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append(AuthSessionFactory.xorDecode(""));

        if (localAddress != null) {
            buffer.append(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(localAddress.getHostAddress())
                            .toString()
            );
        }

        if (peerAddress != null) {
            buffer.append(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(peerAddress.getHostAddress())
                            .toString()
            );
        }

        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(flags2)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(flags)
                        .toString()
        );
        buffer.append(AuthSessionFactory.xorDecode(""));

        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] != null) {
                buffer.append(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(i)
                                .append(AuthSessionFactory.xorDecode(""))
                                .toString()
                );
                buffer.append(addresses[i].toString());
                buffer.append(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(addressFlags[i])
                                .toString()
                );
            }
        }

        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(state)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(retryCount)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(avgRtt)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(maxRtt)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(timestamp)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(sourceType)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(hopCount)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(lastUpdate)
                        .toString()
        );
        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }

    public int getSampleIndex() {
        return sampleIndex;
    }

    public void setSampleIndex(int value) {
        sampleIndex = value;
    }

    public long getMaxRtt() {
        return maxRtt;
    }
}
