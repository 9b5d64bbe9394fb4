package org.callera.converter;

import javax.ws.rs.core.Feature;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsExtension;

/**
 * Publishes Jersey's Jackson support to the whiteboard, so the plain-object endpoint can read its
 * JSON body.
 */
@Component(service = Feature.class)
@JaxrsExtension
public class WhiteboardJacksonFeature extends JacksonFeature {

}
