package org.callera.converter.api;

/**
 * Constants shared by the templating services.
 */
public interface TemplatingConstants {

}
