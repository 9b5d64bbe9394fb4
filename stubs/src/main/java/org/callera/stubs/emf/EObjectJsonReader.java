/*
 * Stand-in for the EMF REST library's JSON reader: a JAX-RS whiteboard extension that reads an
 * application/json body with emfjson-jackson into the EClass whose instance class is the
 * parameter's type, found in the package registries of the EMF models' ResourceSet services. The
 * parameter's EMFJSONConfig names the type field. An empty body reads as null.
 */
package org.callera.stubs.emf;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emfcloud.jackson.annotations.EcoreTypeInfo;
import org.eclipse.emfcloud.jackson.databind.EMFContext;
import org.eclipse.emfcloud.jackson.module.EMFModule;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import com.fasterxml.jackson.databind.ObjectMapper;

@Component(service = MessageBodyReader.class, property = "osgi.jaxrs.extension=true")
@Consumes(MediaType.APPLICATION_JSON)
public class EObjectJsonReader implements MessageBodyReader<EObject> {

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	private volatile List<ResourceSet> resourceSets;

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return resourceSets.stream().anyMatch(resourceSet -> eClass(resourceSet, type) != null);
	}

	@Override
	public EObject readFrom(Class<EObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		PushbackInputStream body = new PushbackInputStream(entityStream);
		int first = body.read();
		if (first == -1) {
			return null;
		}
		body.unread(first);
		EMFModule module = new EMFModule();
		for (Annotation annotation : annotations) {
			if (annotation instanceof EMFJSONConfig) {
				module.setTypeInfo(new EcoreTypeInfo(((EMFJSONConfig) annotation).typeFieldName()));
			}
		}
		ObjectMapper mapper = new ObjectMapper().registerModule(module);
		for (ResourceSet resourceSet : resourceSets) {
			EClass eClass = eClass(resourceSet, type);
			if (eClass != null) {
				return mapper.reader().withAttribute(EMFContext.Attributes.RESOURCE_SET, resourceSet)
						.withAttribute(EMFContext.Attributes.ROOT_ELEMENT, eClass).forType(EObject.class).readValue(body);
			}
		}
		throw new IOException("No EMF model knows the type " + type.getName());
	}

	private static EClass eClass(ResourceSet resourceSet, Class<?> type) {
		for (Object ePackage : resourceSet.getPackageRegistry().values()) {
			if (ePackage instanceof EPackage) {
				for (EClassifier eClassifier : ((EPackage) ePackage).getEClassifiers()) {
					if (eClassifier instanceof EClass && eClassifier.getInstanceClass() == type) {
						return (EClass) eClassifier;
					}
				}
			}
		}
		return null;
	}
}
