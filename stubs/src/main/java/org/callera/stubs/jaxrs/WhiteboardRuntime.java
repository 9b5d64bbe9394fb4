/*
 * Stand-in for a Jersey-based JAX-RS whiteboard runtime, which no registry we may use serves:
 * publishes every service registered with osgi.jaxrs.resource=true or osgi.jaxrs.extension=true
 * in one Jersey application at the root path of Jersey's JDK HTTP server, anew whenever such
 * services come or go. The port is the property org.osgi.service.http.port (default 8080).
 */
package org.callera.stubs.jaxrs;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.osgi.annotation.bundle.Capability;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.tracker.ServiceTracker;

import com.sun.net.httpserver.HttpServer;

@Capability(namespace = "osgi.implementation", name = "osgi.jaxrs", version = "1.0.0")
@Component(immediate = true)
public class WhiteboardRuntime {

	private static final String WHITEBOARD_FILTER = "(|(osgi.jaxrs.resource=true)(osgi.jaxrs.extension=true))";

	private final Map<ServiceReference<Object>, Object> services = new ConcurrentHashMap<>();

	private final Logger logger = Logger.getLogger(WhiteboardRuntime.class.getName());

	private ServiceTracker<Object, Object> tracker;

	private HttpServer server;

	private volatile JdkHttpHandlerContainer container;

	@Activate
	public void activate(BundleContext context) throws Exception {
		String port = context.getProperty("org.osgi.service.http.port");
		reload();
		server = HttpServer.create(new InetSocketAddress(port == null ? 8080 : Integer.parseInt(port)), 0);
		server.createContext("/", exchange -> container.handle(exchange));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		tracker = new ServiceTracker<>(context, context.createFilter(WHITEBOARD_FILTER), null) {
			@Override
			public Object addingService(ServiceReference<Object> reference) {
				Object service = super.addingService(reference);
				services.put(reference, service);
				reload();
				return service;
			}

			@Override
			public void removedService(ServiceReference<Object> reference, Object service) {
				services.remove(reference);
				reload();
				super.removedService(reference, service);
			}
		};
		tracker.open(true);
	}

	@Deactivate
	public void deactivate() {
		tracker.close();
		server.stop(0);
	}

	/**
	 * Each change gets a new container. An application that Jersey refuses, such as a resource
	 * whose extension has not come yet, is logged and the container before it keeps serving.
	 */
	private synchronized void reload() {
		try {
			container = ContainerFactory.createContainer(JdkHttpHandlerContainer.class, application());
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "The JAX-RS application was not reloaded", e);
		}
	}

	private ResourceConfig application() {
		ResourceConfig config = new ResourceConfig();
		services.values().forEach(config::register);
		return config;
	}
}
