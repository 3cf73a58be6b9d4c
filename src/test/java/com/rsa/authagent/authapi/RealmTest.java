/*
 * Runs the factory and sessions against StandInServer instances on loopback addresses. It tests
 * how the server list grows from reply records, how that list is saved and read back at the next
 * start, and how checks move to another server when one does not answer. One test checks, without
 * a server, how AuthRealmState merges a node entry.
 */
package com.rsa.authagent.authapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import authserver.StandInServer;
import authserver.UserTable;
import com.rsa.ace.techservice.udpserver.NodeEntry;
import com.rsa.authagent.authapi.realmstat.AuthRealmState;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Server list updates from replies and failover, against stand-ins on loopback. */
public class RealmTest {
    private static final InetAddress FIRST = address("127.0.0.1");
    private static final InetAddress SECOND = address("127.0.0.2");

    /**
     * Wraps the checked exception so the helper can initialise the static fields.
     */
    private static InetAddress address(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StandInServer start(InetAddress address, int port, Path dir, InetAddress... others)
            throws Exception {
        Path users = Files.writeString(dir.resolve("users.txt"), StandInFixture.USERS);
        // A port of 0 lets the socket take a free port, which tests read back through getPort.
        StandInServer server = new StandInServer(address, port, UserTable.read(users.toString()), 0, others);
        new Thread(server).start();
        return server;
    }

    @Test
    public void recordsOfAcceptedRepliesUpdateTheServerListAndAreRestored() throws Exception {
        Path dir = Files.createTempDirectory("agent");
        try (StandInServer server = start(FIRST, 0, dir, SECOND)) {
            // The status file names only FIRST, so SECOND can only become known from the server's
            // replies.
            StandInServer.writeStatusFile(dir.resolve("status.dat").toString(), server.getPort(), FIRST);
            String config = StandInFixture.writeConfig(dir);
            AuthSessionFactory factory = AuthSessionFactory.getInstance(config);
            assertEquals(1, factory.getAceServerStatus().getServerInfo().length);
            AuthSession session = factory.createUserSession();
            // the first reply carries the key and security records, the second the node table
            assertEquals(0, session.check("alice", "1234111111"));
            assertEquals(0, session.check("alice", "1234111111"));
            // the third check tries the second server, which nothing answers at, once
            assertEquals(0, session.check("alice", "1234111111"));
            ServerStatus status = factory.getAceServerStatus();
            assertArrayEquals(StandInServer.RELEASE, status.getServerRelease());
            ServerInfo[] servers = status.getServerInfo();
            assertEquals(2, servers.length);
            assertEquals(FIRST, servers[0].getAddr());
            assertEquals(SECOND, servers[1].getAddr());
            factory.shutdown();
            // Ageing status.dat by 10 seconds makes the realm state saved at shutdown the newer
            // file, so the next factory lists both servers and not the single one in the file.
            new File(dir.resolve("status.dat").toString()).setLastModified(System.currentTimeMillis() - 10000);
            factory = AuthSessionFactory.getInstance(config);
            assertEquals(2, factory.getAceServerStatus().getServerInfo().length);
            // past its first short wait, the failed second server is tried again and the first still answers
            Thread.sleep(1100);
            assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
            factory.shutdown();
        }
    }

    @Test
    public void nodeEntryAddressAlreadyKnownIsMarkedActiveNotAddedAgain() throws Exception {
        AuthRealmState state = new AuthRealmState(FIRST);
        // A separate InetAddress equal to SECOND, so the match below goes by address value and not
        // by object identity.
        state.setAddressAt(1, address("127.0.0.2"));
        state.setAddressFlag(1, AuthRealmState.ADDR_PRIMARY);
        // The 20-byte entry holds FIRST, four zero bytes, SECOND and eight more zero bytes. SECOND
        // matches slot 1, so that slot gains ACTIVE while keeping PRIMARY, and slot 2 stays empty.
        ByteBuffer entry = ByteBuffer.allocate(20).put(FIRST.getAddress()).put(new byte[4]).put(SECOND.getAddress());
        state.updateFromSet(new NodeEntry(entry.rewind()));
        assertEquals(AuthRealmState.ADDR_PRIMARY | AuthRealmState.ADDR_ACTIVE, state.getAddressFlag(1));
        assertNull(state.getAddressAt(2));
    }

    @Test
    public void checkIsAnsweredByTheSecondServerWhenTheFirstIsDown() throws Exception {
        Path dir = Files.createTempDirectory("agent");
        try (StandInServer second = start(SECOND, 0, dir)) {
            // Both addresses are listed with SECOND's port, but only SECOND runs, so the check can
            // succeed only after FIRST fails to answer.
            StandInServer.writeStatusFile(dir.resolve("status.dat").toString(), second.getPort(), FIRST, SECOND);
            AuthSessionFactory factory = AuthSessionFactory.getInstance(StandInFixture.writeConfig(dir));
            assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
            factory.shutdown();
        }
    }

    @Test
    public void serverThatStopsAnsweringIsPassedOver() throws Exception {
        Path dir = Files.createTempDirectory("agent");
        try (StandInServer second = start(SECOND, 0, dir)) {
            StandInServer first = start(FIRST, second.getPort(), dir);
            StandInServer.writeStatusFile(dir.resolve("status.dat").toString(), second.getPort(), FIRST, SECOND);
            AuthSessionFactory factory = AuthSessionFactory.getInstance(StandInFixture.writeConfig(dir));
            AuthSession session = factory.createUserSession();
            assertEquals(0, session.check("alice", "1234111111"));
            first.close();
            assertEquals(0, session.check("alice", "1234111111"));
            factory.shutdown();
        }
    }
}
