/*
 * Starts a StandInServer thread on a loopback port for the given clock offset. It then writes into
 * a new temporary folder the user table, the encrypted server-status file that points the agent at
 * that port, and an agent properties file naming every data file. Tests pass config to the factory
 * and call close to stop the server.
 */
package com.rsa.authagent.authapi;

import authserver.StandInServer;
import authserver.UserTable;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/** A stand-in server on loopback and an agent configuration in a new folder that points at it. */
class StandInFixture implements AutoCloseable {
    /**
     * Each line gives a name, PIN, comma-separated token codes, flags (- for none) and shell; the
     * server expects the PIN followed by the first code, for example 1234111111 for alice.
     */
    static final String USERS = "alice 1234 111111 - /bin/sh\n"
            + "bob 1234 111111,222222 next /bin/bash\n"
            + "carol 1234 111111 newpin /bin/sh\n"
            + "dave 4321 333333 extended /bin/ksh\n"
            + "erin 4321 333333,444444 extended,next /bin/zsh\n";

    final Path dir;
    final StandInServer server;
    final String config;

    StandInFixture(int clockOffsetSeconds) throws IOException {
        dir = Files.createTempDirectory("agent");
        Path users = Files.writeString(dir.resolve("users.txt"), USERS);
        // Port 0 lets the system choose a free port, which getPort then reports to the status
        // file.
        server = new StandInServer(InetAddress.getByName("127.0.0.1"), 0, UserTable.read(users.toString()),
                clockOffsetSeconds);
        new Thread(server).start();
        StandInServer.writeStatusFile(dir.resolve("status.dat").toString(), server.getPort(),
                InetAddress.getByName("127.0.0.1"));
        config = writeConfig(dir);
    }

    /** Writes an agent configuration whose data files are in the folder. */
    static String writeConfig(Path dir) throws IOException {
        return Files.writeString(dir.resolve("agent.properties"),
                "RSA_CONFIG_FILE=" + dir.resolve("status.dat") + "\n"
                + "RSA_OPTIONS_FILE=" + dir.resolve("options.txt") + "\n"
                + "RSA_STATUS_FILE=" + dir.resolve("state.dat") + "\n"
                + "RSA_SECRET_FILE=" + dir.resolve("secret.dat") + "\n"
                + "RSA_LOG_TO_FILE=no\n").toString();
    }

    public void close() {
        server.close();
    }
}
