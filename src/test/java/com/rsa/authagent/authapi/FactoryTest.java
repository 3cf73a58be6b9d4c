/*
 * Tests the session factory and the realm status it reads from the agent's data files. Each test
 * writes a status file through StandInServer and a configuration through StandInFixture into a
 * temporary directory. It then checks the status report, an extended record appended to the status
 * file, tolerance of an options file without entries and of a bad refresh interval, refusal of a
 * second factory over the same files until shutdown, refresh, and saving and restoring realm state
 * by file age.
 */
package com.rsa.authagent.authapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import authserver.StandInServer;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.config.AgentSessionCache;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.realmstat.AceRealmStatus;
import com.rsa.authagent.authapi.realmstat.RealmStatus;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

public class FactoryTest {
    private static Path folderWithStatus(InetAddress... servers) throws Exception {
        Path dir = Files.createTempDirectory("agent");
        // Every server in the file gets port 5599, which the status report must hand back.
        StandInServer.writeStatusFile(dir.resolve("status.dat").toString(), 5599, servers);
        StandInFixture.writeConfig(dir);
        return dir;
    }

    @Test
    public void statusReportComesFromTheStatusFile() throws Exception {
        InetAddress first = InetAddress.getByName("127.0.0.1");
        InetAddress second = InetAddress.getByName("127.0.0.2");
        Path dir = folderWithStatus(first, second);
        AuthSessionFactory factory = AuthSessionFactory.getInstance(dir.resolve("agent.properties").toString());
        ServerStatus status = factory.getAceServerStatus();
        assertEquals(StandInServer.CONFIG_VERSION, status.getConfigVersion());
        assertEquals(StandInServer.RETRIES, status.getMaxRetries());
        assertEquals(StandInServer.TIMEOUT_SECONDS, status.getBaseTimeout());
        assertEquals(5599, status.getAcePort());
        assertEquals(StandInServer.SERVICE, status.getAceService());
        assertEquals(StandInServer.PROTOCOL, status.getAceProtocol());
        assertEquals(0, status.getDefAliasOptions());
        ServerInfo[] servers = status.getServerInfo();
        assertEquals(2, servers.length);
        assertEquals(first, servers[0].getAddr());
        // Only the first listed address is expected to carry the primary flag.
        assertTrue("the fourth slot of the file is the primary", servers[0].isPrimary());
        assertEquals(second, servers[1].getAddr());
        assertTrue(!servers[1].isPrimary());
        factory.shutdown();
    }

    @Test
    public void extendedStatusRecordIsReadFieldByField() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        // The record is 668 bytes (1024 minus 356) and stays zero except for the fields written
        // from position 256. ByteBuffer writes them big-endian: a 4-byte count of 1, an 8-byte
        // expiry of 0, and one 4-byte address.
        ByteBuffer extended = ByteBuffer.allocate(1024 - 356);
        // after the description: the address count, the expiry and the addresses
        extended.position(256);
        extended.putInt(1).putLong(0).put(InetAddress.getByName("127.0.0.3").getAddress());
        BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_SECONDARY);
        // The record is sealed with the secondary file cipher, keyed by the text form of
        // STATUS_KEY, and appended after the existing status data.
        cipher.setKey(String.valueOf(StandInServer.STATUS_KEY).getBytes());
        Files.write(dir.resolve("status.dat"), cipher.encrypt(extended.array()), StandardOpenOption.APPEND);
        RealmStatus status = new RealmStatus(new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString())));
        assertEquals(1, status.getExtAddressCount());
        assertEquals(InetAddress.getByName("127.0.0.3"), status.getExtAddresses()[0]);
    }

    @Test
    public void optionsFileWithoutEntriesAndABadRefreshIntervalStillMakeAFactory() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        // The options file holds a single comment line and nothing else.
        Files.writeString(dir.resolve("options.txt"), "; no entries\n");
        // the refresh interval's key is the empty name
        Files.writeString(dir.resolve("agent.properties"), "=soon\n", StandardOpenOption.APPEND);
        StoreDescriptor files = new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString()));
        assertNotNull(new AceRealmStatus(files).getRealmConfig());
        // Neither the empty options file nor the non-numeric interval may stop the factory; the
        // one server from the status file must still be listed.
        AuthSessionFactory factory = AuthSessionFactory.getInstance(dir.resolve("agent.properties").toString());
        assertEquals(1, factory.getAceServerStatus().getServerInfo().length);
        factory.shutdown();
    }

    @Test
    public void clashingDataFilesAreRefusedUntilShutdown() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        String config = dir.resolve("agent.properties").toString();
        AuthSessionFactory factory = AuthSessionFactory.getInstance(config);
        assertNotNull(factory);
        // The copy has another name but the same data file paths, so the clash lies in the files
        // and not in the configuration name.
        Files.copy(dir.resolve("agent.properties"), dir.resolve("same-files.properties"));
        String clash = dir.resolve("same-files.properties").toString();
        try {
            AuthSessionFactory.getInstance(clash);
            fail("a second factory on the same data files");
        } catch (AuthAgentException expected) {
        }
        factory.shutdown();
        // After shutdown releases the files, the same configuration must yield a new factory.
        AuthSessionFactory again = AuthSessionFactory.getInstance(clash);
        assertNotSame(factory, again);
        again.shutdown();
    }

    @Test
    public void refreshReloadsTheOwnConfiguration() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        StoreDescriptor files = new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString()));
        AgentSessionCache cache = new AgentSessionCache(files);
        // After a forced refresh, the cache must still hold its own configuration, the one with
        // this directory's secret path.
        cache.refresh(true);
        assertEquals(files.getSecretPath(), cache.getProperties().getProperty("RSA_SECRET_FILE"));
    }

    @Test
    public void realmStateIsPersistedAndRestoredWhenNewer() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        StoreDescriptor files = new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString()));
        AceRealmStatus state = new AceRealmStatus(files);
        // A hop count of 7 on the first address is the value that must survive persist and a fresh
        // load.
        state.getAddressState(0).setHopCount((byte) 7);
        state.persist();
        // With the config file 10 seconds old, the state saved just now is newer, so it is
        // restored.
        new File(files.getConfigPath()).setLastModified(System.currentTimeMillis() - 10000);
        assertEquals(7, new AceRealmStatus(files).getAddressState(0).getHopCount());
        // Now the status file is 20 seconds old, older than the config file at 10 seconds, so the
        // new status starts from the default hop count of 0.
        new File(files.getStatusPath()).setLastModified(System.currentTimeMillis() - 20000);
        assertEquals("an older saved state is not restored", 0, new AceRealmStatus(files).getAddressState(0).getHopCount());
    }
}
