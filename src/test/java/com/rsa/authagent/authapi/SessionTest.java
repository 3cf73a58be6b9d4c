/*
 * Runs AuthSessionFactory and the AuthSession objects it creates against a StandInServer on
 * loopback, which StandInFixture starts fresh for each test with the server clock an hour ahead.
 * Each test checks the result codes the session returns: 0 accepted, 1 denied, 2 next code wanted,
 * 5 new PIN wanted. The server keeps state between the calls of a test: node secrets per agent
 * address, pending follow-ups, locked users and changed PINs. The order of calls in each test
 * therefore matters, and later calls often rely on an earlier accepted check having stored a node
 * secret.
 */
package com.rsa.authagent.authapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The session's jobs through UserSession against the stand-in server on loopback. */
public class SessionTest {
    private StandInFixture standIn;
    private AuthSessionFactory factory;

    @Before
    public void start() throws Exception {
        // 3600 seconds puts the server clock 3600000 ms ahead of this machine's, which
        // sessionStartTakesTheServerClock measures.
        standIn = new StandInFixture(3600);
        factory = AuthSessionFactory.getInstance(standIn.config);
    }

    @After
    public void stop() throws Exception {
        factory.shutdown();
        // Closing the server's socket ends the receive loop of the thread that runs it.
        standIn.close();
    }

    @Test
    public void sessionStartTakesTheServerClock() throws Exception {
        AuthSession session = factory.createUserSession();
        // With the 3600 s offset the expected difference is 3600000 ms, and the 5000 ms slack
        // covers the time between the server reading its clock and this line.
        long offset = session.getAceTime() - System.currentTimeMillis();
        assertTrue("offset " + offset, Math.abs(offset - 3600000) < 5000);
    }

    @Test
    public void checkAcceptsTheRightPasscodeAndDeniesAWrongOne() throws Exception {
        AuthSession session = factory.createUserSession();
        // The passcode is PIN 1234 followed by alice's code 111111, and this first accepted check
        // is the first contact that gives the agent a node secret.
        assertEquals(0, session.check("alice", "1234111111"));
        assertEquals(0, session.getAuthStatus());
        assertEquals("/bin/sh", session.getShell());
        // With the last digit changed, the passcode no longer equals the PIN plus the first code.
        assertEquals(1, session.check("alice", "1234111112"));
        assertEquals(1, session.getAuthStatus());
        // An unknown user gets the same denial as a wrong passcode.
        assertEquals(1, session.check("nobody", "1234111111"));
        // the second accepted reply carries the node table, which flags the only server 0x40
        assertEquals(0, session.check("alice", "1234111111"));
        assertEquals(0, session.check("alice", "1234111111"));
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
    }

    @Test
    public void firstContactStoresTheNodeSecretForTheNextSession() throws Exception {
        // The folder is new, so no node secret exists until the first accepted check writes one.
        assertFalse(Files.exists(standIn.dir.resolve("secret.dat")));
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
        assertTrue(Files.exists(standIn.dir.resolve("secret.dat")));
        // The factory is shut down and fetched again from the same configuration, whose
        // RSA_SECRET_FILE names the secret.dat just written.
        factory.shutdown();
        factory = AuthSessionFactory.getInstance(standIn.config);
        AuthSession session = factory.createUserSession();
        assertEquals(0, session.check("alice", "1234111111"));
        // 9999 is not alice's PIN, so this passcode is denied.
        assertEquals(1, session.check("alice", "9999111111"));
    }

    @Test
    public void closedSessionFails() throws Exception {
        AuthSession session = factory.createUserSession();
        session.close();
        try {
            session.check("alice", "1234111111");
            fail("check on a closed session");
        } catch (AuthAgentException expected) {
        }
        try {
            session.close();
            fail("close twice");
        } catch (AuthAgentException expected) {
        }
    }

    @Test
    public void clientCheckAcceptsAndDenies() throws Exception {
        AuthSession session = factory.createUserSession();
        InetAddress client = InetAddress.getByName("10.1.2.3");
        assertEquals(0, session.clientCheck("alice", "1234111111", client));
        assertEquals(1, session.clientCheck("alice", "0000111111", client));
    }

    @Test
    public void nextCodeIsAskedForAndChecked() throws Exception {
        AuthSession session = factory.createUserSession();
        // bob's passcode is right, but his next flag makes the server answer 2 and keep the
        // request pending.
        assertEquals(2, session.check("bob", "1234111111"));
        // 222222 is bob's second code, the one the server expects as the next code; on acceptance
        // the session reports his shell.
        assertEquals(0, session.next("222222"));
        assertEquals("/bin/bash", session.getShell());
        assertEquals(2, session.check("bob", "1234111111"));
        // The fresh check made a new pending request, and 333333 is not the second code, so it is
        // denied.
        assertEquals(1, session.next("333333"));
    }

    @Test
    public void newPinFollowsItsPolicy() throws Exception {
        AuthSession session = factory.createUserSession();
        try {
            // No new-PIN challenge has come yet, so there is no policy to read.
            session.getPinData();
            fail("PIN data without a new PIN challenge");
        } catch (AuthAgentException expected) {
        }
        assertEquals(5, session.check("carol", "1234111111"));
        PinData policy = session.getPinData();
        // 4 and 8 are the server's PIN_MIN and PIN_MAX.
        assertEquals(4, policy.getMinPinLength());
        assertEquals(8, policy.getMaxPinLength());
        assertFalse(policy.isAlphanumeric());
        assertEquals(1, policy.getUserSelectable());
        assertEquals("", policy.getSystemPin());
        // Two digits fall below the minimum of 4, so carol keeps the newpin flag and the next
        // check asks again.
        assertEquals(1, session.pin("12"));
        assertEquals(5, session.check("carol", "1234111111"));
        // 5678 meets the policy, so the server stores it as carol's PIN and drops the flag, and
        // PIN 5678 with her code is then accepted directly.
        assertEquals(0, session.pin("5678"));
        assertEquals(0, session.check("carol", "5678111111"));
    }

    @Test
    public void lockedUserIsDenied() throws Exception {
        AuthSession session = factory.createUserSession();
        assertEquals(0, session.check("alice", "1234111111"));
        // The server marks alice locked, so even her right passcode is denied afterwards.
        assertEquals(0, session.lock("alice"));
        assertEquals(1, session.check("alice", "1234111111"));
    }

    @Test
    public void failedLockOfANonStrictSessionIsOnlyTraced() throws Exception {
        // without a node secret the lock request cannot be built
        assertEquals(0, factory.createUserSession().lock("alice"));
        // alice was never locked, so her check still passes.
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
    }

    // result 26: the session resends in the extended form
    @Test
    public void extendedUserIsAcceptedWithTheRightPasscodeOnly() throws Exception {
        AuthSession session = factory.createUserSession();
        // The caller sees only the final 0 and dave's shell, not the 26 that led to the resend.
        assertEquals(0, session.check("dave", "4321333333"));
        assertEquals("/bin/ksh", session.getShell());
        // with a node secret the extended form is encrypted
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
        session = factory.createUserSession();
        assertEquals(0, session.check("dave", "4321333333"));
        // This passcode is one digit off, so its key block matches none the server derives and it
        // is denied.
        assertEquals(1, session.check("dave", "4321333334"));
    }

    @Test
    public void nextCodeInTheExtendedForm() throws Exception {
        AuthSession session = factory.createUserSession();
        // erin has both the extended and next flags, so the extended request is answered with 2
        // and the follow-up must carry her second code, 444444.
        assertEquals(2, session.check("erin", "4321333333"));
        assertEquals(0, session.next("444444"));
        assertEquals("/bin/zsh", session.getShell());
        assertEquals(2, session.check("erin", "4321333333"));
        assertEquals(1, session.next("555555"));
        // with a node secret the follow-up is encrypted too
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
        // The same session continues, now with the node secret stored by alice's check.
        assertEquals(2, session.check("erin", "4321333333"));
        assertEquals(0, session.next("444444"));
    }
}
