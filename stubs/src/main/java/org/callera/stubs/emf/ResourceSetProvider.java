/*
 * Stand-in for the part of the EMF-on-OSGi library that turns each EPackageConfigurator service
 * into a ResourceSet service: the ResourceSet's package registry holds the configurator's
 * packages, and the service carries the configurator's emf.model.* properties.
 */
package org.callera.stubs.emf;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.callera.emf.osgi.EPackageConfigurator;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class ResourceSetProvider {

	private final BundleContext context;

	private final Map<EPackageConfigurator, ServiceRegistration<ResourceSet>> registrations = new ConcurrentHashMap<>();

	@Activate
	public ResourceSetProvider(BundleContext context) {
		this.context = context;
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void addConfigurator(EPackageConfigurator configurator, Map<String, Object> properties) {
		ResourceSet resourceSet = new ResourceSetImpl();
		configurator.configureEPackage(resourceSet.getPackageRegistry());
		Hashtable<String, Object> serviceProperties = new Hashtable<>();
		properties.forEach((key, value) -> {
			if (key.startsWith("emf.model.")) {
				serviceProperties.put(key, value);
			}
		});
		registrations.put(configurator, context.registerService(ResourceSet.class, resourceSet, serviceProperties));
	}

	public void removeConfigurator(EPackageConfigurator configurator) {
		ServiceRegistration<ResourceSet> registration = registrations.remove(configurator);
		if (registration != null) {
			registration.unregister();
		}
	}
}
