/*
 * Adapts a Thymeleaf engine to Spark's TemplateEngine. create builds a classpath template resolver
 * rooted under templates/, with an optional component subfolder. render copies a Map model into a
 * Thymeleaf context and processes the named view. Each instance owns its own Thymeleaf engine,
 * paired with a HopsMessageResolver that uses the unsuffixed bundles.
 */
package com.telsalix.hops.api.thymeleaf;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.thymeleaf.context.Context;
import org.thymeleaf.resourceresolver.ClassLoaderResourceResolver;
import org.thymeleaf.templateresolver.TemplateResolver;

import spark.ModelAndView;
import spark.TemplateEngine;

public final class HopsTemplateEngine extends TemplateEngine {

    private static final String    PREFIX = "templates/";
    private static final String    SUFFIX = ".html";
    private static final String    MODE   = "XHTML";
    private static final long      TTL    = 3600000L; // 1 hour
    private org.thymeleaf.TemplateEngine templateEngine = new org.thymeleaf.TemplateEngine();


    /**
     * Called only from create, which passes a fully configured resolver. The message resolver here
     * is always built without a suffix.
     */
    private HopsTemplateEngine( TemplateResolver templateResolver ) {
        templateEngine.setTemplateResolver( templateResolver );
        templateEngine.setMessageResolver( new HopsMessageResolver());
    }

    public String render( ModelAndView modelAndView ) {
        Object model = modelAndView.getModel();
        // A Spark model can be any object, but only a Map can become Thymeleaf variables. Anything
        // else, including a null model, raises IllegalArgumentException.
        if( model instanceof Map ) {
            @SuppressWarnings("unchecked")
            Map<String,?> modelMap = (Map<String,?>)model;
            Context context = new Context();
            context.setVariables( modelMap );
            // The view name is resolved as the prefix plus the name plus .html. For example,
            // component admin and view index give templates/admin/index.html.
            return templateEngine.process( modelAndView.getViewName(), context );
        } else {
            throw new IllegalArgumentException("modelAndView.getModel() must return a java.util.Map");
        }
    }
    
    /**
     * Obtain a new instance of <code>TemplateEngine</code>.
     */
    public static TemplateEngine create( String component ) {
        TemplateResolver res = new TemplateResolver();
        // A null or empty component uses templates/ directly. A whitespace-only component is not
        // empty, so it trims to nothing and the prefix becomes templates//.
        if(StringUtils.isEmpty( component ) ) {
            res.setPrefix( PREFIX );
        } else {
            res.setPrefix( PREFIX + component.trim() + "/" );
        }
        res.setResourceResolver( new ClassLoaderResourceResolver() );
        res.setSuffix( SUFFIX );
        res.setTemplateMode( MODE );
        // Cached templates expire after TTL, so a changed template file is picked up at most that
        // long after it was cached.
        res.setCacheTTLMs( TTL );
        return new HopsTemplateEngine(res);
    }
}
