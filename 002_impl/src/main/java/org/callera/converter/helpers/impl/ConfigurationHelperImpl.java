/*
 * Keeps a properties file in the configuration directory that maps template ids to .tex file
 * names, and turns each entry into a factory configuration for TemplatingSubstitutionServiceImpl
 * in Configuration Admin. On activation the file path is fixed, and each listed id whose folder
 * exists under the data directory gets a configuration created, or has its template file name
 * brought in line with the file. addConfiguration appends an entry, removeConfiguration rewrites
 * the file without one, and refreshConfiguration syncs a single id. Each id is stored as two keys:
 * "<id>.id" holds the id itself and "<id>.file" holds the template file name.
 */
package org.callera.converter.helpers.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.callera.converter.helpers.api.ConfigurationHelper;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The osgi.command properties offer refreshConfiguration as a shell command in the "config" scope.
 */
@Component(immediate = true, property = { 
		"osgi.command.scope=config",
		"osgi.command.function=refreshConfiguration" 
})
public class ConfigurationHelperImpl implements ConfigurationHelper {

	@Reference(target = "(gecko.conf.dir=true)")
	private URL confUrl;
	@Reference(target = "(gecko.data.dir=true)")
	private URL dataUrl;
	@Reference
	private ConfigurationAdmin configAdmin;
	private Logger logger = Logger.getLogger(ConfigurationHelperImpl.class.getName());
	private String propFile;

	@Activate
	public void activate() {
		logger.log(Level.FINE, "Hi ConfigurationHelper");
		// Every other method reads propFile, so it must be set before loadConfigurations runs; for
		// a conf path "/opt/conf" it becomes "/opt/conf/config.properties".
		propFile = confUrl.getPath() + "/config.properties";
		loadConfigurations();
	}

	@Override
	public void addConfiguration(String uuid, String fileName) {
		try {
			// Append so that entries of other templates are kept
			OutputStream output = new FileOutputStream(propFile, true);
			// Each call writes a new block of its own to the file; when the file is loaded later,
			// a key that appears twice takes its last value.
			Properties prop = new Properties();
			// For uuid "abc" and file "t.tex" this writes abc.id=abc and abc.file=t.tex.
			prop.setProperty(uuid + ".id", uuid);
			prop.setProperty(uuid + ".file", fileName);
			prop.store(output, null);
			output.close();
			logger.log(Level.FINE, "Added Configuration with id " + uuid + " to properties file");
		} catch (IOException io) {
			logger.log(Level.SEVERE, "Error saving configuration in the properties file " + uuid + " " + io);
		}
	}

	@Override
	public void removeConfiguration(String uuid) {
		try {
			InputStream input = new FileInputStream(propFile);
			Properties prop = new Properties();
			prop.load(input);
			// An entry is removed only if its ".id" key exists; a lone ".file" key is left in
			// place.
			if (prop.containsKey(uuid + ".id")) {
				logger.log(Level.FINE, "Removing configuration with id " + uuid + " from properties file");
				prop.remove(uuid + ".id");
				if (prop.containsKey(uuid + ".file"))
					prop.remove(uuid + ".file");
			} else {
				logger.log(Level.WARNING, "There is no configuration with id " + uuid + " in the properties file");
			}
			// The input is closed before the same file is reopened for writing, which truncates
			// it; the whole file is then rewritten from the loaded entries, even when the id was
			// not found.
			input.close();
			OutputStream output = new FileOutputStream(propFile);
			prop.store(output, null);
			output.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error removing configuration from properties file " + uuid + " " + e);
		}
	}

	public void refreshConfiguration(String uuid) {
		try {
			InputStream input = new FileInputStream(propFile);
			Properties prop = new Properties();
			prop.load(input);
			if (prop.containsKey(uuid + ".id")) {
				try {
					// The configuration is looked up by factory PID and name, where the name is
					// the stored id, so the same id always leads to the same configuration.
					Configuration conf = configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl",
							(String) prop.get(uuid + ".id"), "?");
					// A configuration without properties has never been updated, so it gets the
					// full set from createConfig; an existing one only has template.file.name
					// replaced, and its other properties are kept.
					if (conf.getProperties() == null) {
						logger.log(Level.FINE, "Creating new config for uuid " + prop.get(uuid + ".id"));
						Dictionary<String, Object> properties = createConfig((String) prop.get(uuid + ".id"),
								(String) prop.get(prop.get(uuid + ".id") + ".file"));
						conf.update(properties);
					} else {
						String templateName = (String) conf.getProperties().get("template.file.name");
						String newTemplateName = (String) prop.get(prop.get(uuid + ".id") + ".file");
						if (!templateName.equals(newTemplateName)) {
							logger.log(Level.FINE, "Updating config for uuid " + prop.get(uuid + ".id"));
							Dictionary<String, Object> properties = conf.getProperties();
							properties.put("template.file.name", newTemplateName);
							conf.update(properties);
						}
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE,
							"Error refreshing configuration woth id " + uuid + " from properties file " + e);
				}
			} else {
				logger.log(Level.WARNING, "There is no configuration with id " + uuid + " to be refreshed.");
			}
			input.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error reading configurations from properties file " + e);
		}
	}

	public void loadConfigurations() {
		try {
			InputStream input = new FileInputStream(propFile);
			Properties prop = new Properties();
			prop.load(input);
			// Only keys ending in ".id" are visited, and their value is the id, which then also
			// finds the matching "<id>.file" key.
			prop.keySet().stream().filter(k -> ((String) k).endsWith(".id")).forEach(k -> {
				// For data path "/data" and id "abc" the folder checked is "/data/abc"; ids
				// without a folder are logged and skipped.
				File dir = new File(dataUrl.getPath() + "/" + prop.get(k));
				if (dir.exists() && dir.isDirectory()) {
					try {
						Configuration conf = configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl",
								(String) prop.get(k), "?");
						if (conf.getProperties() == null) {
							logger.log(Level.FINE, "Creating new config for uuid " + prop.get(k));
							Dictionary<String, Object> properties = createConfig((String) prop.get(k),
									(String) prop.get(prop.get(k) + ".file"));
							conf.update(properties);
						} else {
							String templateName = (String) conf.getProperties().get("template.file.name");
							String newTemplateName = (String) prop.get(prop.get(k) + ".file");
							if (!templateName.equals(newTemplateName)) {
								logger.log(Level.FINE,
										"Substituting file " + templateName + " with " + newTemplateName + " for id " + k);
								Dictionary<String, Object> properties = conf.getProperties();
								properties.put("template.file.name", newTemplateName);
								conf.update(properties);
							}
						}
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Error refreshing configurations from properties file " + e);
					}
				} else {
					logger.log(Level.SEVERE, "There is no folder associated with template " + prop.get(k));
				}
			});
			input.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error reading configurations from properties file " + e);
		}
	}

	// template.path points at the id's folder under the data directory, and config.name is the id
	// by which SubstitutionHelperImpl stores the bound service.
	private Dictionary<String, Object> createConfig(String uuid, String templateName) {
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", templateName);
		properties.put("template.path", dataUrl.getPath() + "/" + uuid);
		properties.put("config.name", uuid);
		return properties;
	}

}
