/*
 * Exercises cwa.authenticate against the in-memory LDAP directory that the class rule starts once
 * for the whole class, and checks the return code for each outcome: success, wrong password, no
 * match, several matches, missing inputs and directory errors. Some tests change shared state by
 * setting system properties that cwa reads or by shutting the plain listener down. The @After
 * method undoes both after every test, so each test starts from the default setup.
 */
package swat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.naming.CommunicationException;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

public class CwaTest
{
    @ClassRule
    public static final StandInDirectory DIRECTORY = new StandInDirectory();

    /**
     * Search base under which the entry with authenid asmith01 is expected to be found; the
     * five-argument authenticate takes it as its second argument.
     */
    private static final String PERSONS = "ou=persons,o=contoso.example";

    @After
    public void clearSettings() throws Exception
    {
        System.clearProperty(cwa.FORCE_SSL_SEARCH);
        System.clearProperty(cwa.INITIAL_CONTEXT_FACTORY);
        // Restarts the plain listener that the SSL and no-directory tests shut down; without this,
        // later tests could not reach the directory on port 389.
        DIRECTORY.server.startListening("ldap");
    }

    @Test
    public void authenticatesByEmail()
    {
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secret").getCode());
    }

    @Test
    public void wrongPasswordGivesAuthError()
    {
        assertEquals(cwa.RC_AUTH_ERROR, cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secrets").getCode());
    }

    @Test
    public void unknownMailGivesNoMatchWithItsFilter()
    {
        ReturnCode rc = cwa.authenticate("localhost", "nobody@contoso.example", "jane-secret");
        assertEquals(cwa.RC_NO_MATCH, rc.getCode());
        // The no-match message is expected to name the search filter built from the mail value, so
        // a maintainer can see what was searched.
        assertTrue(rc.getMessage(), rc.getMessage().contains("(mail=nobody@contoso.example)"));
    }

    @Test
    public void sharedMailGivesMultipleEntry()
    {
        // The directory data is expected to hold more than one entry with this mail, so the call
        // gives RC_MULTIPLE_ENTRY rather than success even with one entry's password.
        assertEquals(cwa.RC_MULTIPLE_ENTRY, cwa.authenticate("localhost", "help@contoso.example", "help-one-secret").getCode());
    }

    @Test
    public void authenticatesByAttributeUnderSearchBase()
    {
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("localhost", PERSONS, "authenid", "asmith01", "alex-secret").getCode());
    }

    @Test
    public void blankSearchBaseFallsBackToDirectory()
    {
        // A base of only whitespace is expected to count as absent; under that default the
        // authenid entry is not found, so the same credentials that succeed with PERSONS give
        // RC_NO_MATCH.
        assertEquals(cwa.RC_NO_MATCH, cwa.authenticate("localhost", " ", "authenid", "asmith01", "alex-secret").getCode());
    }

    @Test
    public void missingInputsGiveTheirCodesInOrder()
    {
        // Each call fills in one more input than the one before, so together the asserts fix the
        // order of checks: server, then attribute id, attribute value and password, with empty or
        // all-space text counting as missing.
        assertEquals(cwa.RC_NO_SERVER, cwa.authenticate(" ", PERSONS, null, null, null).getCode());
        assertEquals(cwa.RC_NO_ATTRID, cwa.authenticate("localhost", PERSONS, "", " ", null).getCode());
        assertEquals(cwa.RC_NO_ATTRVAL, cwa.authenticate("localhost", PERSONS, "authenid", " ", "").getCode());
        assertEquals(cwa.RC_NO_PASSWORD, cwa.authenticate("localhost", PERSONS, "authenid", "asmith01", "").getCode());
    }

    @Test
    public void serverMayCarrySchemeAndPort()
    {
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("ldap://localhost:389", "jane.doe@contoso.example", "jane-secret").getCode());
        // The ldaps URL reaches the SSL listener on 636, which only works because StandInDirectory
        // made its self-signed key store the JVM trust store.
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("ldaps://localhost:636", "jane.doe@contoso.example", "jane-secret").getCode());
    }

    @Test
    public void forcedSslSearchGoesOverTheSslPort()
    {
        // With port 389 closed, success shows that FORCE_SSL_SEARCH sends the search over port 636
        // instead.
        DIRECTORY.server.shutDown("ldap", true);
        System.setProperty(cwa.FORCE_SSL_SEARCH, "true");
        assertEquals(cwa.RC_SUCCESS, cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secret").getCode());
    }

    @Test
    public void noDirectoryAnsweringGivesLdapError()
    {
        DIRECTORY.server.shutDown("ldap", true);
        ReturnCode rc = cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secret");
        assertEquals(cwa.RC_LDAP_ERROR, rc.getCode());
        // The cause is kept on the return code; JNDI reports a refused connection as
        // CommunicationException.
        assertTrue(rc.getException() instanceof CommunicationException);
    }

    @Test
    public void contextFactoryIsTakenFromItsSetting()
    {
        // A factory class that does not exist must make the call fail with RC_LDAP_ERROR, which
        // shows the setting is read rather than a fixed factory being used.
        System.setProperty(cwa.INITIAL_CONTEXT_FACTORY, "swat.NoSuchFactory");
        assertEquals(cwa.RC_LDAP_ERROR, cwa.authenticate("localhost", "jane.doe@contoso.example", "jane-secret").getCode());
    }
}
