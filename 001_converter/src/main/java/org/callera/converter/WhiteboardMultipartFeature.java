/*
 * Registers Jersey's multipart support as a JAX-RS whiteboard extension, so the upload endpoint
 * can read its form-data file field.
 */
package org.callera.converter;

import javax.ws.rs.core.Feature;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsExtension;

@Component(service = Feature.class)
@JaxrsExtension
public class WhiteboardMultipartFeature extends MultiPartFeature {

}
