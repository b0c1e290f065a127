/*
 * Provides the JUnit class rule behind the directory tests: before runs ahead of a class's first
 * test and after runs once the class is done. Between them, tests may shut down or restart a
 * single named listener through the server field.
 */
package swat;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.rules.ExternalResource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * Starts the stand-in directory of stubs/ for a test class, as stubs/directory.sh does:
 * stubs/directory.ldif served on localhost port 389 ("ldap") and, over SSL, on port 636 ("ldaps"),
 * with a self-signed key store for localhost that the JVM also takes as its trust store.
 */

class StandInDirectory extends ExternalResource
{
    private static final String KEY_STORE = "target/localhost.p12";
    private static final String KEY_STORE_PASSWORD = "changeit";

    /**
     * Package-visible so that tests can stop or restart one named listener, as CwaTest does with
     * "ldap".
     */
    InMemoryDirectoryServer server;

    @Override
    protected void before() throws Exception
    {
        // The key store is generated only when absent, so later test classes and runs reuse the
        // same certificate; deleting the file makes the next run create a new one.
        if ( !new File(KEY_STORE).exists() )
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE, "-storepass", KEY_STORE_PASSWORD).inheritIO().start();
            // A non-zero keytool exit fails the rule before any test runs.
            assertEquals(0, keytool.waitFor());
        }
        // These must be set before the JVM first builds its default SSL context, which reads them
        // once; trusting the server's own key store lets clients accept its self-signed
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);

        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(KEY_STORE, KEY_STORE_PASSWORD.toCharArray(), "PKCS12", null), null);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=contoso.example");
        // A null schema turns off schema checking, so the LDIF entries may use attributes such as
        // authenid that no standard schema defines.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 389),
                                  InMemoryListenerConfig.createLDAPSConfig("ldaps", 636, ssl.createSSLServerSocketFactory()));
        server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, "stubs/directory.ldif");
        server.startListening();
    }

    @Override
    protected void after()
    {
        // The true argument also closes client connections that are still open.
        server.shutDown(true);
    }
}
