/*
 * Resolves a host name by following its CNAME records for at most a given number of hops. It
 * returns the last name reached, without its trailing dot. The public overloads wrap the private
 * recursive one, which reuses a single context for every hop.
 */
package com.telsalix.hops.api.net;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CNAME lookups through the JNDI DNS provider. The environment is shared, and each public call
 * opens a new context and closes it.
 */
public class DNSService {
    
    private static final Logger LOGGER = LogManager.getLogger(DNSService.class);
    
    /**
     * Filled once in the static block and passed to every InitialDirContext. It names only the
     * context factory.
     */
    private static Properties env;
    
    private static final String CNAME_ATTRIB = "CNAME";
    private static final String[] CNAME_ATTRIBS = { CNAME_ATTRIB };
    
    static {
        env = new Properties();
        env.put( Context.INITIAL_CONTEXT_FACTORY,
                 "com.sun.jndi.dns.DnsContextFactory" );
    }
    
    /**
     * Return the cname for the given host, resolving up to 1 hop
     */
    public static String getCNAME(String host) throws NamingException {
        return getCNAME( host, 1 );
    }
    
    /**
     * With hops of zero or less no lookup happens, and the host comes back with any trailing dot
     * stripped.
     */
    public static String getCNAME(String host, int hops) throws NamingException {
        LOGGER.debug("Looking up [{}] with [{}] hops", host, hops);
        InitialDirContext idc = new InitialDirContext( env );
        try {
            return getCNAME( idc,host, hops );
        } finally {
            idc.close();
        }
    }
    
    /**
     * Each level looks up only the CNAME attribute of the current name, and the recursion stops
     * when there is none. Example: for a.example. -> b.example. -> c.example., hops 2 returns
     * c.example after two lookups, and hops 1 returns b.example.
     */
    private static String getCNAME(InitialDirContext idc, String host, int hops) throws NamingException {
        String cname = host;
        if( hops > 0  ) {
            Attributes attrs = idc.getAttributes( host, CNAME_ATTRIBS );
            Attribute attr = attrs.get( CNAME_ATTRIB );
            if ( attr != null ) {
                // we expect 1 and only 1 cname for a given host
                int count = attr.size();
                // Zero or several values count as an error. They are all logged and a
                // NamingException is thrown, and the caller's finally still closes the context.
                if ( count != 1 ) {
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i<count; i++) {
                        sb.append( "-> " + attr.get( i ) + "\n" );
                    }
                    String message = 
                                    String.format( "Unexpected count while looking for CNAME of [%s]. Expected 1. Got [%d] [%s]", 
                                                   host, count, sb.toString());
                    LOGGER.error( message );
                    throw new NamingException( message );
                }
                LOGGER.debug("cname is [{}], hop [{}]", attr.get( 0 ), hops);
                // Recurses on the target with one hop fewer. Each level strips its own trailing
                // dot, so the name returned here is already stripped.
                cname = getCNAME( idc, (String)attr.get(0), hops-1 );
            }
        }
        // must strip trailing dns '.'
        return cname.endsWith( "." ) ? cname.substring( 0, cname.length()-1) : cname;
        
    }
}
