/*
 * Builds the hops web app's routes. A static initializer loads HopsConfiguration once when the
 * class loads. addRoutes then creates the "hops" template engine, sets up the global filters and
 * constructs each controller, whose constructor registers its own Spark routes. The controllers
 * are kept in a static map keyed by simple class name.
 */
package com.telsalix.hops;

import com.telsalix.hops.activation.ActivationController;
import com.telsalix.hops.admin.AdminController;
import com.telsalix.hops.api.Routable;
import com.telsalix.hops.api.thymeleaf.HopsTemplateEngine;
import com.telsalix.hops.config.HopsConfiguration;
import com.telsalix.hops.core.Filters;
import com.telsalix.hops.error.ErrorController;
import com.telsalix.hops.expiration.ExpirationController;
import com.telsalix.hops.license.LicenseController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Spark;
import spark.TemplateEngine;

/**
 * Provides the web-app routes for Hops
 */
public class HopsRoutable implements Routable {

    private static final String TEMPLATE_CONTEXT = "hops";
    private static final Logger LOGGER = LogManager.getLogger(HopsRoutable.class);
    /**
     * Keyed by getSimpleName(), so two controllers with the same simple name in different packages
     * would overwrite each other's entry.
     */
    private static final Map<String, Controller> CONTROLLER_REGISTER = new HashMap<>();
    /**
     * Stays null if loading throws IOException, and getHopsConfiguration then returns null to the
     * controllers that read settings from it.
     */
    private static HopsConfiguration hopsConfiguration = null;

    static {
        try {
            hopsConfiguration = new HopsConfiguration();
        } catch (IOException ioe) {
            System.out.println(ioe);

            Spark.halt(500);
        }
    }

    public static HopsConfiguration getHopsConfiguration() {
        return hopsConfiguration;
    }

    @Override
    public void addRoutes() {
        LOGGER.info("Initializing hops controllers");
        TemplateEngine engine = HopsTemplateEngine.create(TEMPLATE_CONTEXT);

        // Add global before after filters
        Filters.configureGlobalFilters();

        // Each constructor registers its routes immediately; LicenseController is the only one
        // built without the template engine.
        CONTROLLER_REGISTER.put(HopsController.class.getSimpleName(), new HopsController(engine));
        CONTROLLER_REGISTER.put(ErrorController.class.getSimpleName(), new ErrorController(engine));
        CONTROLLER_REGISTER
                .put(ActivationController.class.getSimpleName(), new ActivationController(engine));
        CONTROLLER_REGISTER.put(AdminController.class.getSimpleName(), new AdminController(engine));
        CONTROLLER_REGISTER.put(ExpirationController.class.getSimpleName(),
                new ExpirationController(engine));
        CONTROLLER_REGISTER.put(LicenseController.class.getSimpleName(), new LicenseController());
    }
}
