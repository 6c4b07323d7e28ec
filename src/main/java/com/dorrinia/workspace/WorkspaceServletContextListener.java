/*
 * Servlet context listener that builds the Guice injector on startup and hands it to
 * GuiceServletContextListener. It then starts every Service bound under an unannotated key,
 * starting the Database first and the rest in binding order, and keeps that order so that shutdown
 * can run in reverse. As an HTTP session listener it removes an ending session from ServerStatus.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.modules.ServicesModule;
import com.dorrinia.workspace.modules.ServletMapModule;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.servlet.GuiceServletContextListener;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Starts the server: builds the injector, then calls init() on every bound Service, the Database
 * first; calls shutdown() on them in reverse order when the server
 * stops. Also drops a web session from ServerStatus when its HTTP session ends.
 */
public class WorkspaceServletContextListener extends GuiceServletContextListener implements HttpSessionListener {

    private Injector injector;
    /**
     * This list holds the start order, filled in contextInitialized. contextDestroyed walks it
     * backwards and then clears it.
     */
    private final List<Service> services = new ArrayList<>();

    @Override
    protected Injector getInjector() {
        return injector;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The injector must be assigned before super.contextInitialized, which obtains it through
        // getInjector().
        injector = Guice.createInjector(new ServletMapModule(), new ServicesModule());
        super.contextInitialized(event);
        List<Service> later = new ArrayList<>();
        for (Binding<?> binding : injector.getBindings().values()) {
            Key<?> key = binding.getKey();
            // Bindings that carry a binding annotation are skipped, as is any key whose raw type
            // does not implement Service.
            if (key.getAnnotationType() == null && Service.class.isAssignableFrom(key.getTypeLiteral().getRawType())) {
                Service service = (Service) binding.getProvider().get();
                // One instance can be reachable under several keys, such as an interface and its
                // implementation bound to one singleton. This check ensures each instance is
                // started only once.
                if (services.contains(service) || later.contains(service)) {
                    continue;
                }
                // The Database is placed ahead of the later list so that other services can use it
                // in their init.
                if (service instanceof Database) {
                    services.add(service);
                } else {
                    later.add(service);
                }
            }
        }
        services.addAll(later);
        for (Service service : services) {
            LogService.mainLogger().info("Starting " + service.getClass().getSimpleName());
            // If an init throws, contextInitialized ends there and the services after it are not
            // started.
            service.init();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Services stop in reverse order, so the Database stops last. Catching RuntimeException
        // lets the remaining shutdowns run after one of them fails.
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).shutdown();
            } catch (RuntimeException ex) {
                LogService.mainLogger().error("Stopping " + services.get(i).getClass().getSimpleName() + " failed", ex);
            }
        }
        services.clear();
        super.contextDestroyed(event);
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        // The null check skips sessions that end before contextInitialized has built the injector.
        if (injector != null) {
            injector.getInstance(ServerStatus.class).removeWebSession(event.getSession().getId());
        }
    }
}
