/*
 * Gives Thymeleaf's standard message resolver default messages merged from the hops default and
 * glossary resource bundles. A suffix can pick a variant of both bundles. Both bundles are read at
 * construction into one Properties object, which becomes the resolver's default messages. Message
 * lookup itself is left to the standard resolver.
 */
package com.telsalix.hops.api.thymeleaf;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.thymeleaf.Arguments;
import org.thymeleaf.messageresolver.MessageResolution;
import org.thymeleaf.messageresolver.StandardMessageResolver;

class HopsMessageResolver extends StandardMessageResolver {

    private static final Logger LOGGER = LogManager.getLogger(HopsMessageResolver.class);
    
    private static final String RESOURCE_PATH = "templates/hops/";
    /**
     * The bundles are loaded in this order, so a key found in both bundles takes the glossary
     * value.
     */
    private static final String[] RESOURCE_NAMES = new String[] { RESOURCE_PATH + "default", RESOURCE_PATH + "glossary" };
    
    private Properties defaultProperties = new Properties();

    HopsMessageResolver() {
        super();
        init(null);
    }
    
    HopsMessageResolver(String suffix) {
        super();
        init(suffix);
    }
    
    private void init(String suffix) {
        Arrays.asList(RESOURCE_NAMES).forEach( resource -> {
            try {
                // With suffix x the names become templates/hops/default-x and
                // templates/hops/glossary-x. A null suffix uses the plain names.
                String resourceToLoad = suffix == null ? resource : resource + "-" + suffix;
                ResourceBundle rb = ResourceBundle.getBundle( resourceToLoad );
                LOGGER.debug( "Loading vocabulary from resource {}", resource);
                Enumeration<String> e = rb.getKeys();
                while ( e.hasMoreElements() ) {
                    String key = e.nextElement();
                    // ResourceBundle.getKeys also lists the keys of parent bundles, so keys
                    // inherited from a more general locale bundle are copied too.
                    defaultProperties.setProperty( key, rb.getString( key ) );
                }
            } catch (MissingResourceException e) {
                // No default bundle to load
                LOGGER.debug( "Did not load resource {}", resource );
            }
        } );
        // Called after both bundles are read, so the resolver gets the merged set. If neither
        // bundle exists, it gets an empty Properties and the missing bundles are only logged at
        // debug level.
        setDefaultMessages( defaultProperties );
    }

    @Override
    public MessageResolution resolveMessage(Arguments arguments, String key, Object[] messageParameters) {
        // Adds nothing to the parent's behaviour, and every lookup is resolved by the standard
        // resolver.
        return super.resolveMessage( arguments, key, messageParameters );
    }
}
