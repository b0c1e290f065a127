/*
 * Parses the command line into a directory choice, server, email and password, sets the system
 * properties that cwa.authenticate reads, then calls one of its two overloads and prints the
 * ReturnCode with the elapsed time. The -d, -w and -ssl flags must be applied before the
 * authenticate call, because cwa reads those properties on each call rather than taking them as
 * arguments.
 */
package swat;

/**
 * A simple test class MAIN method for the CWA package.
 *
 */

public class CwaSample
{
    /**
     * MAIN method for this sample program.
     *
     * <pre>
     * Usage: swat.CwaSample -s ED|UD -h LDAPSERVER -m EMAILADDR -p PASSWORD [-d] [-w] [-ssl]
     * </pre>
     *
     * @param  args  Command-line arguments.
     */

    public static void main(String[] args)
    {
        // Each of these stays null unless its flag is followed by another argument; any still null
        // after parsing leads to usage and exit status 2.
        String directory = null; // ED or UD
        String ldapHost = null; // ldap server host name
        String emailAddr = null; // email address
        String password = null; // password
        
        boolean debug = false; // DEBUG
        boolean showPassword = false; // SHOW_PASSWORD
        
        // Parse args..
        
        for ( int i = 0 ; i < args.length ; i++ )
        {
            // A "?" anywhere exits with status 1 as soon as the loop reaches it, so arguments
            // after it are never parsed.
            if ( args[i].equals("?") )
            {
                printUsage();
                System.exit(1);
            }

            if ( args[i].equals("-s") )
            {
                // The ++i consumes the value so it is not re-read as a flag; a trailing "-s" with
                // nothing after it is skipped, leaving directory null. "-s -h" would take "-h" as
                // the directory.
                if ( i+1 < args.length ) directory = args[++i];
            }
            else if ( args[i].equals("-h") )
            {
                if ( i+1 < args.length ) ldapHost = args[++i];
            }
            else if ( args[i].equals("-m") )
            {
                if ( i+1 < args.length ) emailAddr = args[++i];
            }
            else if ( args[i].equals("-p") )
            {
                if ( i+1 < args.length ) password = args[++i];
            }
            else if ( args[i].equals("-d") )
            {
                debug = true;
                // The local flag only controls the SSL printout below; cwa gets debug mode through
                // this property.
                System.setProperty(cwa.DEBUG, "true");
            }
            else if ( args[i].equals("-w") )
            {
                showPassword = true;
                System.setProperty(cwa.SHOW_PASSWORD, "true");
            }
            else if ( args[i].equals("-ssl") )
            {
                // No local flag is kept for -ssl, so its only effect is on cwa's anonymous search.
                System.setProperty(cwa.FORCE_SSL_SEARCH, "true");
            }
        }
        
        if ( directory==null || ldapHost==null || emailAddr==null || password==null )
        {
            printUsage();
            System.exit(2);
        }
        
        ReturnCode rc;
        long t1=0;
        
        // Display SSL properties; store passwords are masked unless -w is given

        if ( debug )
        {
            // A property that was never set prints as "null".
            System.out.println(EYECATCHER + "javax.net.ssl.trustStore="       + System.getProperty("javax.net.ssl.trustStore"));
            System.out.println(EYECATCHER + "javax.net.ssl.trustStorePassword="       + (showPassword ? System.getProperty("javax.net.ssl.trustStorePassword") : "********"));
            System.out.println(EYECATCHER + "javax.net.ssl.trustStoreType="       + System.getProperty("javax.net.ssl.trustStoreType"));
            System.out.println(EYECATCHER + "javax.net.ssl.keyStore="       + System.getProperty("javax.net.ssl.keyStore"));
            System.out.println(EYECATCHER + "javax.net.ssl.keyStorePassword="       + (showPassword ? System.getProperty("javax.net.ssl.keyStorePassword") : "********"));
            System.out.println(EYECATCHER + "javax.net.ssl.keyStoreType="       + System.getProperty("javax.net.ssl.keyStoreType"));
        }
            
        // Any value other than ED, in any case, takes the UD branch.
        if ( directory.equalsIgnoreCase("ED") )
        {
            System.out.println(EYECATCHER + "Calling authenticate(\"" + ldapHost + "\", \"" + emailAddr + "\", \"" +
                               (showPassword ? password : "********") + "\")..");

            t1 = System.currentTimeMillis();
                               
            // The three-argument overload fills in cwa's default search base and the "mail"
            // attribute.
            rc = swat.cwa.authenticate(ldapHost, emailAddr, password);
        }
        else
        {
            System.out.println(EYECATCHER + "Calling authenticate(\"" + ldapHost + "\", \"ou=persons,o=contoso.example\", \"authenid\", \"" + emailAddr + "\", \"" +
                               (showPassword ? password : "********") + "\")..");

            t1 = System.currentTimeMillis();
                               
            // UD searches the given base on the "authenid" attribute with the email as its value.
            rc = swat.cwa.authenticate(ldapHost, "ou=persons,o=contoso.example", "authenid", emailAddr, password);
        }
        
        // t1 now holds the milliseconds spent inside authenticate, including both LDAP
        // connections.
        t1 = System.currentTimeMillis() - t1;
        
        System.out.println(EYECATCHER + "  > return code: " + rc.getCode());
        System.out.println(EYECATCHER + "  > message: "     + rc.getMessage());
        System.out.println(EYECATCHER + "  > time: "        + t1 + "ms");
        
        // Success goes to standard output and failure to standard error; main returns normally in
        // both cases.
        if ( rc.getCode() == cwa.RC_SUCCESS )
            System.out.println(EYECATCHER + "We're in!");
        else
            System.err.println(EYECATCHER + "We're not in!");
    }
    
    /**
     * Prints usage information to standard output.
     */
    
    private static void printUsage()
    {
        System.out.println("Usage: swat.CwaSample -s ED|UD -h LDAPSERVER -m EMAILADDR -p PASSWORD [-d] [-w] [-ssl]\n");
        System.out.println("LDAPSERVER for ED test = ed-test.contoso.example");
        System.out.println("LDAPSERVER for ED production = ed.contoso.example");
        System.out.println("LDAPSERVER for UD test = ud-test.contoso.example");
        System.out.println("LDAPSERVER for UD production = ud.contoso.example");
    }

    /**
     * Text labels for output messages.
     */
    
    private static String EYECATCHER     = "cwat.CwaSample: ";
}
