package swat;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Common Web Authentication -- a class for authenticating a web client
 * to an LDAP directory server using email address and password.
 *
 */

public class cwa
{
    /*==========================*
     * PUBLIC RETURN CODES      *
     *==========================*/

    public static final int RC_SUCCESS         = 0;
    public static final int RC_NO_SERVER       = 1;
    public static final int RC_NO_ATTRID       = 2;
    public static final int RC_NO_ATTRVAL      = 3;
    public static final int RC_NO_PASSWORD     = 4;
    public static final int RC_DN_FETCH_ERROR  = 5;
    public static final int RC_NO_MATCH        = 6;
    public static final int RC_MULTIPLE_ENTRY  = 7;
    public static final int RC_LDAP_ERROR      = 8;
    public static final int RC_AUTH_ERROR      = 9;
    
    /*==========================*
     * PUBLIC PROPERTY KEYS     *
     *==========================*/
    
    public static final String DEBUG                       = "swat.cwa.debug";
    public static final String SHOW_PASSWORD               = "swat.cwa.show.password";    
    public static final String FORCE_SSL_SEARCH            = "swat.cwa.force.ssl.search";
    public static final String INITIAL_CONTEXT_FACTORY     = "swat.cwa.initial.context.factory";
    public static final String DEREF_ALIASES               = "swat.cwa.ldap.deref.aliases";
    public static final String LDAP_VERSION                = "swat.cwa.ldap.version";
    public static final String CONNECTION_TIMEOUT          = "swat.cwa.connection.timeout";
    public static final String SECURITY_AUTH_METHOD        = "swat.cwa.security.auth.method";
    public static final String SECURITY_PROTOCOL           = "swat.cwa.security.protocol";
    public static final String SECURE_SOCKET_FACTORY       = "swat.cwa.secure.socket.factory";
    
                                                                 
    /*==========================*
     * DEFAULT PROPERTY VALUES  *
     *==========================*/

    private static final String DEFAULT_SEARCH_BASE              = "ou=directory,o=contoso.example";
    private static final String DEFAULT_SEARCH_ATTR              = "mail";
    private static final String DEFAULT_DIRECTORY_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String DEFAULT_SECURITY_PROTOCOL_FACTORY = "javax.net.ssl.SSLSocketFactory";
    private static final String DEFAULT_DEREF_ALIASES            = "never";
    private static final String DEFAULT_LDAP_VERSION             = "3"; 
    private static final String DEFAULT_AUTH_METHOD              = "simple"; 
    private static final String DEFAULT_SECURITY_PROTOCOL        = "ssl";

    /*=========================*
     * PRIVATE TEXT LABELS     *
     *=========================*/

    private static final String DEBUG_PFX  = "[debug] swat.cwa: ";

    /*=========================*
     * JNDI PROPERTY NAMES     *
     *=========================*/

    private static final String JNDI_LDAP_VERSION        = "java.naming.ldap.version";
    private static final String JNDI_DEREF_ALIASES       = "java.naming.ldap.derefAliases";
    private static final String JNDI_CONNECTION_TIMEOUT  = "com.sun.jndi.ldap.connect.timeout";
    private static final String JNDI_SECURE_SOCKET_FACTORY   = "java.naming.ldap.factory.socket";
                                                               
    /*=========================*
     * PRIVATE RETURN MESSAGES *
     *=========================*/

    private static final String MSG_SUCCESS        = "Authenticated";
    private static final String MSG_NO_SERVER      = "No directory server specified";
    private static final String MSG_NO_ATTRID      = "Missing search attribute ID";
    private static final String MSG_NO_ATTRVAL     = "Missing search attribute value";
    private static final String MSG_NO_PASSWORD    = "Missing password";
    private static final String MSG_DN_FETCH_ERROR = "Unable to fetch DN: ";
    private static final String MSG_NO_MATCH       = "Unable to find matching entry: ";
    private static final String MSG_MULTIPLE_ENTRY = "Multiple entries found";
    private static final String MSG_LDAP_ERROR     = "Unexpected LDAP error occurred";
    private static final String MSG_AUTH_ERROR     = "Unable to authenticate: invalid credentials";

    /**
     * Authenticates a web client request to an LDAP directory server
     * using email address and password.
     *
     * @param  server    LDAP server host name.
     * @param  email     Email address.
     * @param  password  User password.
     *
     * @return  The result code: <tt>cwa.RC_SUCCESS</tt> if authenticated.
     */
    
    public static ReturnCode authenticate(String server, String email, String password)
    {
        // Uses the default search base and the "mail" attribute, so the email address is matched
        // against mail values.
        return authenticate(server, DEFAULT_SEARCH_BASE, DEFAULT_SEARCH_ATTR, email, password);
    }


    /**
     * Authenticates a web client request to an LDAP directory server
     * by searching for the entry whose search attribute matches the
     * given value and binding as that entry with the given password.
     *
     * @param  server           LDAP server host name.
     * @param  searchBase       Search base DN.
     * @param  searchAttrId     Search attribute ID.
     * @param  searchAttrValue  Search attribute value.
     * @param  password         User password.
     *
     * @return  The result code: <tt>cwa.RC_SUCCESS</tt> if authenticated.
     */
    
    public static ReturnCode authenticate(String server, String searchBase, String searchAttrId, String searchAttrValue, String password)
    {
        /**
         * Flag to print debugging output to standard error.
         */

        final boolean DEBUG = System.getProperty(cwa.DEBUG, "false").equalsIgnoreCase("true");

        /**
         * Flag to show password in debug output
         */

        final boolean SHOW_PASSWORD = System.getProperty(cwa.SHOW_PASSWORD, "false").equalsIgnoreCase("true");


        /*==========================*
         * CAPTURE PROP CONSTANTS   *
         *==========================*/

        // if true, connect only via SSL during anonymous search

        final boolean FORCE_SSL_SEARCH = System.getProperty(cwa.FORCE_SSL_SEARCH, "false").equalsIgnoreCase("true");

        /*==================================*
         * DISPLAY IMPORTANT INITIALIZATION *
         * VALUES IF DEBUGGING IS ENABLED   *
         *==================================*/

        if ( DEBUG )
        {
            System.err.println(DEBUG_PFX + "VERSION=" + Copyright.PACKAGE_VERSION);
            System.err.println(DEBUG_PFX + "FORCE_SSL_SEARCH=" + FORCE_SSL_SEARCH);
        }
        
        /*==========================*
         *   VALIDATE / PREPARE     *
         *==========================*/

        // 1. Validate directory server
        
        if ( server == null || server.trim().equals("") )
        {
            // The order of these checks decides which code is returned when several inputs are
            // missing: server, attribute ID, attribute value, then password.
            if ( DEBUG ) System.err.println(DEBUG_PFX + "No server specified");
            return new ReturnCode(RC_NO_SERVER, MSG_NO_SERVER);
        }

        // 2. Validate search attr ID
        
        if ( searchAttrId == null || searchAttrId.trim().equals("") )
        {
            if ( DEBUG ) System.err.println(DEBUG_PFX + "No search attribute ID specified");
            return new ReturnCode(RC_NO_ATTRID, MSG_NO_ATTRID);
        }

        // 3. Validate search attr value
        
        if ( searchAttrValue == null || searchAttrValue.trim().equals("") )
        {
            if ( DEBUG ) System.err.println(DEBUG_PFX + "No search attribute value specified");
            return new ReturnCode(RC_NO_ATTRVAL, MSG_NO_ATTRVAL);
        }

        // 4. Validate password
        
        if ( password == null || password.equals("") )
        {
            if ( DEBUG ) System.err.println(DEBUG_PFX + "No password specified");
            // The password is not trimmed, so a password made only of blanks passes this check and
            // goes to the bind.
            return new ReturnCode(RC_NO_PASSWORD, MSG_NO_PASSWORD);
        }

        // 5. Prepare search base
        
        if ( searchBase == null || searchBase.trim().equals("") ) searchBase = DEFAULT_SEARCH_BASE;

        // An empty or blank base falls back to the default search base.
        if ( DEBUG ) System.err.println(DEBUG_PFX + "SEARCH_BASE=" + searchBase);
        
        // 6. Prepare search attr ID
        
        if ( searchAttrId == null || searchAttrId.trim().equals("") ) searchAttrId = DEFAULT_SEARCH_ATTR;

        if ( DEBUG ) System.err.println(DEBUG_PFX + "SEARCH_ATTRID=" + searchAttrId);
        
        // 7. Take ldap off the string if starts with ldap or ldaps
        
        String sslServer = server;

        if ( server.startsWith("ldap://") )
            server = server.substring( 7 );
        else if ( server.startsWith("ldaps://") )
            server = server.substring( 8 );

        // 8. Take port off the string if already ends with :389 or :636
        
        if ( server.endsWith(":636") || server.endsWith(":389") ) 
        {
            // Only the two standard ports are removed, cutting at the first colon.
            server = server.substring( 0, server.indexOf(":") );  
        }
        
        // 9. Construct the plain (:389) and SSL (:636) server URLs
        
        server = "ldap://" + server;
        sslServer = server + ":636";
        server = server + ":389";
        
        /*==========================*
         * BUILD ANONYMOUS JNDI     *
         * PROPERTY CONTAINER       *
         *==========================*/

        Properties props = new Properties();  

        // Factory class for creating (directory) context objects

        props.put(Context.INITIAL_CONTEXT_FACTORY, 
                  System.getProperty(INITIAL_CONTEXT_FACTORY, DEFAULT_DIRECTORY_CONTEXT_FACTORY)); 

        // Use SSL for the anonymous search as well if forced
        
        if ( FORCE_SSL_SEARCH )
        {
            // Connect to SSL port

            props.put(Context.PROVIDER_URL, sslServer); 
            
            // Set "anonymous" context security protocol
            
            props.put(Context.SECURITY_PROTOCOL, 
                      System.getProperty(SECURITY_PROTOCOL, DEFAULT_SECURITY_PROTOCOL));     
            
            // Set (SSL) socket factory for "anonymous" authentication mechanism 
            
            props.setProperty(JNDI_SECURE_SOCKET_FACTORY, 
                              System.getProperty(SECURE_SOCKET_FACTORY, 
                              DEFAULT_SECURITY_PROTOCOL_FACTORY));
        }
        else
        {
            // Non SSL port
            props.put(Context.PROVIDER_URL, server);
        }
                
        // Dereference aliases 

        props.put(JNDI_DEREF_ALIASES, System.getProperty(DEREF_ALIASES, DEFAULT_DEREF_ALIASES)); 

        // Protocol version

        props.put(JNDI_LDAP_VERSION, System.getProperty(LDAP_VERSION, DEFAULT_LDAP_VERSION)); 

        // Connection timeout in milliseconds
        
        if ( System.getProperty(CONNECTION_TIMEOUT) != null )
            props.setProperty(JNDI_CONNECTION_TIMEOUT, System.getProperty(CONNECTION_TIMEOUT));
  
        // This dump holds no principal or credentials yet.
        if ( DEBUG ) System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_SEARCH=" + props);

        /*==========================*
         * DO SEARCH TO GET DN      *
         *==========================*/
        
        LdapContext       ctx = null; 
        NamingEnumeration results = null;
        String            DN = new String();
        long              t1 = -1L;
        long              t2 = -1L;
        
        try 
        {
            // Create a context of the 'anonymous' user
            
            if ( DEBUG ) System.err.println(DEBUG_PFX + "Creating JNDI context..");
            
            t1 = System.currentTimeMillis();
            
            // Connects anonymously, since no principal or credentials are set at this point.
            ctx = new InitialLdapContext(props, null);
            
            t1 = System.currentTimeMillis() - t1;
            
            // limit the attributes being returned 
            
            String searchAttrs[] = new String[] { "1.1" }; 
        
            // Construct the simple search filter using email (searchAttrId=foo@bar.com) 
                
            String filter = new StringBuffer("(")
                                .append(searchAttrId)
                                .append("=")
                                .append(searchAttrValue)
                                .append(")")
                                .toString(); 

            if ( DEBUG ) System.err.println(DEBUG_PFX + "LDAP_FILTER=" + filter);
        
            // Set the search constraints
            
            SearchControls cons = new SearchControls();  
        
            // Searches the whole subtree below the base.
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);   
            // "1.1" asks for no attributes; only the entry's name is needed.
            cons.setReturningAttributes(searchAttrs);
            // With a limit of 1, a second match raises SizeLimitExceededException once the results
            // are read past the first entry, reported as RC_MULTIPLE_ENTRY, so an ambiguous value
            // never reaches the bind.
            cons.setCountLimit(1);
        
            // Do the search from the base passed in 
        
            if ( DEBUG ) System.err.println(DEBUG_PFX + "Searching directory..");
            
            t2 = System.currentTimeMillis();
            
            // the attribute value is passed as a filter argument so that it gets escaped
            
            results = ctx.search(searchBase, "(" + searchAttrId + "={0})", new Object[] { searchAttrValue }, cons);

            t2 = System.currentTimeMillis() - t2;
            
            // fetch the matching entry 
            
            if ( results.hasMore() )
            {
                // The result's name in the namespace is its full DN, e.g. "uid=x," + base.
                SearchResult sr = (SearchResult) results.next();
                if ( sr != null ) 
                {
                    // get the user's DN
                    
                    DN = sr.getNameInNamespace();
                    
                    if ( DEBUG ) System.err.println(DEBUG_PFX + "DN=" + DN);

                    // read on once more, so that a second match raises SizeLimitExceededException

                    results.hasMore();
                }
                else
                {
                    // ERROR: unable to fetch DN
                    
                    if ( DEBUG ) System.err.println(DEBUG_PFX + "results.next() returned null!");
                    // The message carries the filter text, including the raw attribute value.
                    return new ReturnCode(RC_DN_FETCH_ERROR, MSG_DN_FETCH_ERROR + filter);
                }
            }
            else
            {
                // ERROR: unable to find matching entry
                
                if ( DEBUG ) System.err.println(DEBUG_PFX + "results.hasMore() returned false!");
                return new ReturnCode(RC_NO_MATCH, MSG_NO_MATCH + filter);
            }
        }
        catch ( SizeLimitExceededException slee ) 
        {   
            // ERROR: multiple entries found
            
            if ( DEBUG ) System.err.println(DEBUG_PFX + "Search returned more than one entry!");
            // This catch must stay before the NamingException one, since it is a subclass and
            // would otherwise never be reached.
            return new ReturnCode(RC_MULTIPLE_ENTRY, MSG_MULTIPLE_ENTRY, slee);
        } 
        catch ( NamingException ne ) 
        { 
            // ERROR: unexpected LDAP error

            if ( DEBUG )
            {
                System.err.println(DEBUG_PFX + "JNDI_ERROR=" + ne.getMessage());
                ne.printStackTrace(System.err);
            }
            
            return new ReturnCode(RC_LDAP_ERROR, MSG_LDAP_ERROR, ne);
        }
        finally
        {
            // The finally block also runs on the returns above, so the result set and anonymous
            // connection are closed before any bind.
            if ( results != null ) 
            { 
                if ( DEBUG ) System.err.println(DEBUG_PFX + "Closing result set..");
                
                try { results.close(); results = null; } catch ( NamingException ne ) { }
            }
        
            if ( ctx != null ) 
            { 
                if ( DEBUG ) System.err.println(DEBUG_PFX + "Disconnecting from directory..");
                
                try { ctx.close(); } catch ( NamingException ne ) { }
            }
            
            // A time stays -1 when its step was not reached.
            if ( DEBUG ) System.err.println(DEBUG_PFX + "ANONYMOUS BIND TIME=" + t1 + "ms");
            if ( DEBUG ) System.err.println(DEBUG_PFX + "ANONYMOUS SEARCH TIME=" + t2 + "ms");
        }
        
        /*==========================*
         * AUTHENTICATE USER (SSL)  *
         *==========================*/

        if ( DEBUG ) System.err.println(DEBUG_PFX + "Preparing context parameters for SSL connection..");
            
        // Switch to the SSL port unless the search already used it
        
        if ( !FORCE_SSL_SEARCH )
        {
            // The bind always goes to the SSL port; when the search was forced to SSL, these
            // properties are already set.
            props.put(Context.PROVIDER_URL, sslServer); 

            // Set (secure) context security protocol

            props.put(Context.SECURITY_PROTOCOL, 
                      System.getProperty(SECURITY_PROTOCOL, DEFAULT_SECURITY_PROTOCOL));

            // Set (SSL) socket factory for "authenticated" identity

            props.setProperty(JNDI_SECURE_SOCKET_FACTORY, 
                              System.getProperty(SECURE_SOCKET_FACTORY, 
                              DEFAULT_SECURITY_PROTOCOL_FACTORY));    
        }                                
                                
        // Set (secure) context authentication mechanism 
        
        props.put(Context.SECURITY_AUTHENTICATION, 
                  System.getProperty(SECURITY_AUTH_METHOD, DEFAULT_AUTH_METHOD));    
                  
        // Set the user for the SSL connection
        
        props.put(Context.SECURITY_PRINCIPAL, DN);

        // The same property set is reused, so the search settings for aliases, version and timeout
        // carry over to the bind.
        if ( DEBUG ) System.err.println(DEBUG_PFX + "Creating JNDI (SSL) context..");
            
        // log the properties before the password is added to avoid logging it by default
        
        if ( DEBUG && !SHOW_PASSWORD ) System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_BIND=" + props);
            
        // Credentials are added after the masked dump, so they are printed only when both debug
        // and show-password are on.
        props.put(Context.SECURITY_CREDENTIALS, password);

        // log the property string including password if DEBUG && SHOW_PASSWORD

        if ( DEBUG && SHOW_PASSWORD) System.err.println(DEBUG_PFX + "JNDI_PROPERTIES_FOR_BIND=" + props);
           
        long t3 = -1L;
            
        try 
        {      
            // Create a context of the 'authenticated' user
            t3 = System.currentTimeMillis();
            // The bind happens while the context is created; if creation succeeds, the credentials
            // were accepted and nothing more is read.
            ctx = new InitialLdapContext(props, null);
            t3 = System.currentTimeMillis() - t3;
        }
        catch ( AuthenticationException ae )
        {
            // ERROR: invalid credentials specified
            t3 = System.currentTimeMillis() - t3;
            if ( DEBUG )
            {
                System.err.println(DEBUG_PFX + "JNDI_INVALID_CREDENTIAL_ERROR=" + ae.getMessage());
                ae.printStackTrace(System.err);
            }
            
            // AuthenticationException is caught before NamingException, as it is a subclass.
            return new ReturnCode(RC_AUTH_ERROR, MSG_AUTH_ERROR, ae);
        }
        catch ( NamingException ne ) 
        { 
            // ERROR: unexpected LDAP error

            if ( DEBUG )
            {
                System.err.println(DEBUG_PFX + "JNDI_ERROR=" + ne.getMessage());
                ne.printStackTrace(System.err);
            }
            
            return new ReturnCode(RC_LDAP_ERROR, MSG_LDAP_ERROR, ne);
        }
        finally
        {
            if ( ctx != null ) 
            { 
                if ( DEBUG ) System.err.println(DEBUG_PFX + "Disconnecting from directory..");
                
                try { ctx.close(); } catch ( NamingException ne ) { }
                ctx = null;
            }  
            
            if ( DEBUG ) System.err.println(DEBUG_PFX + "AUTHENTICATED BIND TIME=" + t3 + "ms");
        }
        
        if ( DEBUG ) System.err.println(DEBUG_PFX + "Done; successful authentication!");
        
        // Reached only after the authenticated context was created and closed.
        return new ReturnCode(RC_SUCCESS, MSG_SUCCESS);
    } 
}
