package com.rsa.authagent.authapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import authserver.StandInServer;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.config.AgentSessionCache;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.realmstat.AceRealmStatus;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class FactoryTest {
    private static Path folderWithStatus(InetAddress... servers) throws Exception {
        Path dir = Files.createTempDirectory("agent");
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
        assertTrue("the fourth slot of the file is the primary", servers[0].isPrimary());
        assertEquals(second, servers[1].getAddr());
        assertTrue(!servers[1].isPrimary());
        factory.shutdown();
    }

    @Test
    public void clashingDataFilesAreRefusedUntilShutdown() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        String config = dir.resolve("agent.properties").toString();
        AuthSessionFactory factory = AuthSessionFactory.getInstance(config);
        assertNotNull(factory);
        Files.copy(dir.resolve("agent.properties"), dir.resolve("same-files.properties"));
        String clash = dir.resolve("same-files.properties").toString();
        try {
            AuthSessionFactory.getInstance(clash);
            fail("a second factory on the same data files");
        } catch (AuthAgentException expected) {
        }
        factory.shutdown();
        AuthSessionFactory again = AuthSessionFactory.getInstance(clash);
        assertNotSame(factory, again);
        again.shutdown();
    }

    @Test
    public void refreshReloadsTheOwnConfiguration() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        StoreDescriptor files = new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString()));
        AgentSessionCache cache = new AgentSessionCache(files);
        cache.refresh(true);
        assertEquals(files.getSecretPath(), cache.getProperties().getProperty("RSA_SECRET_FILE"));
    }

    @Test
    public void realmStateIsPersistedAndRestoredWhenNewer() throws Exception {
        Path dir = folderWithStatus(InetAddress.getByName("127.0.0.1"));
        StoreDescriptor files = new StoreDescriptor(new AgentProperties(dir.resolve("agent.properties").toString()));
        AceRealmStatus state = new AceRealmStatus(files);
        state.getAddressState(0).setHopCount((byte) 7);
        state.persist();
        new File(files.getConfigPath()).setLastModified(System.currentTimeMillis() - 10000);
        assertEquals(7, new AceRealmStatus(files).getAddressState(0).getHopCount());
        new File(files.getStatusPath()).setLastModified(System.currentTimeMillis() - 20000);
        assertEquals("an older saved state is not restored", 0, new AceRealmStatus(files).getAddressState(0).getHopCount());
    }
}
