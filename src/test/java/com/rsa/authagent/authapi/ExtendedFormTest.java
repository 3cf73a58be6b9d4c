package com.rsa.authagent.authapi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Result 26: the session resends in the extended form, against the stand-in server. */
public class ExtendedFormTest {
    private StandInFixture standIn;
    private AuthSessionFactory factory;

    @Before
    public void start() throws Exception {
        standIn = new StandInFixture(0);
        factory = AuthSessionFactory.getInstance(standIn.config);
    }

    @After
    public void stop() throws Exception {
        factory.shutdown();
        standIn.close();
    }

    @Test
    public void extendedUserIsAcceptedWithTheRightPasscodeOnly() throws Exception {
        AuthSession session = factory.createUserSession();
        assertEquals(0, session.check("dave", "4321333333"));
        assertEquals("/bin/ksh", session.getShell());
        // with a node secret the extended form is encrypted
        assertEquals(0, factory.createUserSession().check("alice", "1234111111"));
        session = factory.createUserSession();
        assertEquals(0, session.check("dave", "4321333333"));
        assertEquals(1, session.check("dave", "4321333334"));
    }

    @Test
    public void nextCodeInTheExtendedForm() throws Exception {
        AuthSession session = factory.createUserSession();
        assertEquals(2, session.check("erin", "4321333333"));
        assertEquals(0, session.next("444444"));
        assertEquals("/bin/zsh", session.getShell());
        assertEquals(2, session.check("erin", "4321333333"));
        assertEquals(1, session.next("555555"));
    }
}
