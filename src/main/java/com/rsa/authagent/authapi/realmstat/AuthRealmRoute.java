/*
 * Turns one name/value pair into a route description (a local IPv4 address plus either a hop
 * limit, up to three route addresses, a primary or secondary selection flag, or a bare mode bit)
 * and writes that description into AuthRealmState objects. The constructor chooses exactly one
 * mode bit from the name, or none for an unknown name, and mergeFrom folds further parsed routes
 * with non-overlapping mode bits into this one. applyTo or applyRoute then copy the local address,
 * hop count, acknowledgement flag, route addresses and state byte into a state. matchesAddress and
 * pickIndex locate the slot of a state array that belongs to this route.
 */
package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class AuthRealmRoute {
    /**
     * Mode bits are distinct powers of two, so mergeFrom can OR them together and detect overlap
     * with a single AND.
     */
    public static final int ROUTE_ADDRESSES = 0x01;
    public static final int USE_HOP_LIMIT = 0x02;
    public static final int MARK_FLAG = 0x04;
    public static final int MODE_DEFAULT = 0x08;
    public static final int MODE_FLAGGED = 0x10;
    /**
     * Nonzero flags override the caller's state byte in applyRoute; merging a primary and a
     * secondary route gives 0x03.
     */
    public static final byte FLAG_PRIMARY = 0x01;
    public static final byte FLAG_SECONDARY = 0x02;
    /**
     * Fixed capacity of routeAddresses; at most three route tokens are parsed, and every loop over
     * the array stops at this bound.
     */
    private static final int MAX_ROUTE_ADDRESSES = 3;
    private static final String DEFAULT_MODE_KEY = "";
    private static final String HOP_LIMIT_KEY = "";
    private static final String ROUTE_ADDRESSES_KEY = "";
    private static final String PRIMARY_KEY = "";
    private static final String SECONDARY_KEY = "";
    private static final String FLAGGED_KEY = "";
    private InetAddress localAddress;
    private InetAddress[] routeAddresses;
    private int hopLimit;
    private int mode;
    private byte flags;

    /**
     * The first token of value is always parsed as the local address, whatever the name. A
     * non-null value with no tokens makes nextToken throw NoSuchElementException out of the
     * constructor. Names are compared case-insensitively, so name must not be null.
     */
    public AuthRealmRoute(String name, String value) throws AuthAgentException {
        routeAddresses = new InetAddress[MAX_ROUTE_ADDRESSES];
        StringTokenizer tokenizer = null;
        String token = null;
        if (value != null) {
            tokenizer = new StringTokenizer(
                    value,
                    AuthSessionFactory.xorDecode(""),
                    false
            );
            token = tokenizer.nextToken();
        }

        if (token != null) {
            try {
                // An unparsable address is only traced or ignored, so localAddress can stay null
                // while the mode branches below still run.
                localAddress = parseAddress(token);
            } catch (UnknownHostException e) {
                AgentDebugger.traceNormal(
                        new StringBuffer()
                                .append(AuthSessionFactory.xorDecode(""))
                                .append(e)
                                .toString()
                );
            } catch (NoSuchElementException e) {
                // incomplete address: local address stays unset
            }
        }

        if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            mode = MODE_DEFAULT;
        } else if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            // Only the hop-limit branch insists on a value; the other branches accept a null
            // value.
            if (tokenizer == null) {
                throw new AuthAgentException(AuthSessionFactory.xorDecode(""));
            }

            // Passing delimiters to nextToken replaces the tokenizer's delimiter set before
            // reading the token that follows the address. A non-numeric token throws
            // NumberFormatException out of the constructor.
            hopLimit = Integer.parseInt(
                    tokenizer.nextToken(AuthSessionFactory.xorDecode(""))
            );

            // Inclusive range 0 to 10: 10 is accepted, 11 or -1 throws. The range also guarantees
            // the later byte cast in applyRoute keeps the value unchanged.
            if ((hopLimit < 0) || (hopLimit > 10)) {
                throw new AuthAgentException(AuthSessionFactory.xorDecode(""));
            }

            mode = USE_HOP_LIMIT;
        } else if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            // Route tokens fill slots from index 0 and the loop stops at the first bad or missing
            // token. The array therefore has no gaps, which fillRouteAddresses relies on because
            // it stops at the first null. For example, an address followed by two route addresses
            // fills slots 0 and 1 and leaves slot 2 null.
            for (int i = 0; i < MAX_ROUTE_ADDRESSES; i++) {
                try {
                    if (tokenizer == null) {
                        break;
                    } else {
                        routeAddresses[i] = parseAddress(tokenizer.nextToken());
                    }
                } catch (UnknownHostException e) {
                    AgentDebugger.traceNormal(
                            new StringBuffer()
                                    .append(AuthSessionFactory.xorDecode(""))
                                    .append(e)
                                    .toString()
                    );
                    break;
                } catch (NoSuchElementException e) {
                    break;
                }
            }

            // The mode is set even when no route address could be parsed.
            mode = ROUTE_ADDRESSES;
        } else if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            // flags is zero in a freshly built route, so this leaves exactly FLAG_PRIMARY.
            flags = (byte)(flags | FLAG_PRIMARY);
            mode = MODE_FLAGGED;
        } else if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            flags = (byte)(flags | FLAG_SECONDARY);
            mode = MODE_FLAGGED;
        } else if (name.compareToIgnoreCase(AuthSessionFactory.xorDecode("")) == 0) {
            mode = MARK_FLAG;
        }
    }

    /**
     * Requires exactly four parts; fewer throw NoSuchElementException, and parts beyond the fourth
     * are ignored. The byte cast keeps the low 8 bits, so 200 becomes (byte)-56, which
     * getByAddress still reads as octet 200, while 256 wraps to 0.
     */
    private InetAddress parseAddress(String s)
            throws UnknownHostException {
        StringTokenizer tokenizer = new StringTokenizer(
                s,
                AuthSessionFactory.xorDecode(""),
                false
        );
        byte[] bytes = new byte[4];

        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte)Integer.parseInt(tokenizer.nextToken());
        }

        return InetAddress.getByAddress(bytes);
    }

    /**
     * A merge is refused when the modes share any bit or when both sides carry selection flags, so
     * a second route-address entry is dropped whole. Null route slots are filled index by index
     * rather than appended: [a,null,null] merged with [x,y,null] gives [a,y,null]. Only a
     * hop-limit route has a nonzero hopLimit and such modes cannot overlap, so the sum equals the
     * single configured limit. The other route's local address is never taken.
     */
    public void mergeFrom(AuthRealmRoute other) {
        if ((mode & other.mode) != 0) {
            return;
        }

        if ((flags != 0) && (other.flags != 0)) {
            return;
        }

        for (int i = 0; i < MAX_ROUTE_ADDRESSES; i++) {
            if (routeAddresses[i] == null) {
                routeAddresses[i] = other.routeAddresses[i];
            }
        }

        flags = (byte)(flags | other.flags);
        mode = mode | other.mode;
        hopLimit += other.hopLimit;
    }

    /**
     * The state's address is set to this route's local address before applyRoute runs, so the
     * address-demotion branch there does not fire on this path. FLAG_ACTIVE and FLAG_NEW go into
     * the state's first flag byte, while applyRoute tests the second.
     */
    public AuthRealmState applyTo(AuthRealmState state, byte stateFlag) {
        if (state == null) {
            state = new AuthRealmState(localAddress);
        } else {
            state.setLocalAddress(localAddress);
        }

        state.addFlags(
                (byte)(AuthRealmState.FLAG_ACTIVE | AuthRealmState.FLAG_NEW)
        );
        return applyRoute(state, stateFlag);
    }

    /**
     * Moves an existing state to this route's address. When the state's current address differs
     * and its second flag byte has ALIVE but neither NEW nor ACTIVE, the old address is parked in
     * slot 0 with flag 0x03 before it is replaced. Setting FLAG_ACTIVE afterwards means a repeated
     * call will not demote again. localAddress must be non-null here.
     */
    public AuthRealmState applyRoute(AuthRealmState state, byte stateFlag) {
        if (!localAddress.equals(state.getAddress())
                && state.hasFlags2(AuthRealmState.FLAG_ALIVE)
                && !state.hasFlags2(AuthRealmState.FLAG_NEW)
                && !state.hasFlags2(AuthRealmState.FLAG_ACTIVE)) {
            state.setAddressAt(0, state.getAddress());
            state.setAddressFlag(
                    0,
                    (byte)(AuthRealmState.ADDR_SECONDARY | AuthRealmState.ADDR_PRIMARY)
            );
            state.setLocalAddress(localAddress);
        }

        state.addFlags2(AuthRealmState.FLAG_ACTIVE);

        if ((mode & USE_HOP_LIMIT) != 0) {
            state.setHopCount((byte)hopLimit);
        }

        if ((mode & MARK_FLAG) != 0) {
            state.addFlags(AuthRealmState.FLAG_ACK);
        }

        if ((mode & ROUTE_ADDRESSES) != 0) {
            state = fillRouteAddresses(state);
        }

        // A zero flags value means the route carries no selection, so the caller's stateFlag
        // decides the state byte.
        if (flags == 0) {
            state.setState(stateFlag);
        } else {
            state.setState(flags);
        }

        return state;
    }

    /**
     * Works on the state's own address array, which getAddresses returns by reference. Each route
     * address that differs from the current address is looked up. If found, its slot flag becomes
     * ADDR_PRIMARY, overwriting the slot's other bits. If not found, the address goes into the
     * first null slot other than 0, and it is silently dropped when no such slot exists. Example:
     * slots [d, p, null, ...] with routes p and r mark slot 1 PRIMARY and store r in slot 2.
     */
    public AuthRealmState fillRouteAddresses(AuthRealmState state) {
        InetAddress[] addresses = state.getAddresses();
        InetAddress current = state.getAddress();

        for (int i = 0; (i < MAX_ROUTE_ADDRESSES) && (routeAddresses[i] != null); i++) {
            if (!routeAddresses[i].equals(current)) {
                int j = 0;
                int freeIndex = -1;

                while (j < addresses.length) {
                    if (addresses[j] == null) {
                        // Slot 0 is never taken as a free slot because applyRoute parks a demoted
                        // address there.
                        if ((j != 0) && (freeIndex == -1)) {
                            freeIndex = j;
                        }
                    } else if (addresses[j].equals(routeAddresses[i])) {
                        state.setAddressFlag(j, AuthRealmState.ADDR_PRIMARY);
                        break;
                    }

                    j++;
                }

                if ((j >= addresses.length) && (freeIndex != -1)) {
                    state.setAddressFlag(freeIndex, AuthRealmState.ADDR_PRIMARY);
                    addresses[freeIndex] = routeAddresses[i];
                }
            }
        }

        state.setAddresses(addresses);
        return state;
    }

    /**
     * Comparison is by textual host address. A null address, or one whose text equals the fixed
     * decoded string, never matches. The local address is checked before the route slots; null
     * route slots are skipped rather than ending the scan.
     */
    public boolean matchesAddress(AuthRealmState state) {
        InetAddress address = state.getAddress();

        if ((address == null)
                || (address.getHostAddress().compareTo(
                AuthSessionFactory.xorDecode("")
        ) == 0)) {
            return false;
        }

        if (address.getHostAddress().compareTo(localAddress.getHostAddress()) == 0) {
            return true;
        }

        for (int i = 0; i < MAX_ROUTE_ADDRESSES; i++) {
            if ((routeAddresses[i] != null)
                    && (address.getHostAddress().compareTo(routeAddresses[i].getHostAddress()) == 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first index below count whose state matches this route. Failing that, it returns
     * the first index holding null or a state with no address, and otherwise count itself. For
     * states [A, null, B] with count 3, a matching B gives 2, a non-matching B gives 1, and if
     * slot 1 were also a non-matching state the result would be 3. An earlier free slot is passed
     * over in favour of a later match.
     */
    public int pickIndex(AuthRealmState[] states, int count) {
        int freeIndex = -1;

        for (int i = 0; i < count; i++) {
            if (states[i] == null) {
                if (freeIndex == -1) {
                    freeIndex = i;
                }
            } else if (states[i].getAddress() == null) {
                if (freeIndex == -1) {
                    freeIndex = i;
                }
            } else if (matchesAddress(states[i])) {
                return i;
            }
        }

        if (freeIndex != -1) {
            return freeIndex;
        }

        return count;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * The label is a fixed decoded string and does not depend on this route's fields.
     */
    public String getLabel() {
        return AuthSessionFactory.xorDecode("");
    }

    public int getMode() {
        return mode;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Prints the local address (when set), flags, hopLimit, mode and every non-null route address.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append(AuthSessionFactory.xorDecode(""));

        if (localAddress != null) {
            buffer.append(
                    new StringBuffer()
                            .append(AuthSessionFactory.xorDecode(""))
                            .append(localAddress)
                            .toString()
            );
        }

        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(flags)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(hopLimit)
                        .toString()
        );
        buffer.append(
                new StringBuffer()
                        .append(AuthSessionFactory.xorDecode(""))
                        .append(mode)
                        .toString()
        );

        if (routeAddresses != null) {
            buffer.append(AuthSessionFactory.xorDecode(""));

            for (int i = 0; i < MAX_ROUTE_ADDRESSES; i++) {
                if (routeAddresses[i] != null) {
                    buffer.append(
                            new StringBuffer()
                                    .append(routeAddresses[i])
                                    .append(AuthSessionFactory.xorDecode(""))
                                    .toString()
                    );
                }
            }
        }

        buffer.append(AuthSessionFactory.xorDecode(""));
        return buffer.toString();
    }
}
