/*
 * Manages templates kept as folders named by a random UUID under the data directory, and routes
 * substitution requests to the TemplatingSubstitutionService bound for each template. Uploading
 * copies a .tex file or unpacks a zip archive into a new folder and keeps a backup copy under
 * "backup". It then creates the factory configuration for the service and records the id through
 * ConfigurationHelper. Services that carry both template.file.name and config.name are bound
 * dynamically into templateMap under config.name, and executeSubstitution looks them up there.
 * Removing a template deletes its folder, backup, configuration and recorded entry, with canonical
 * path checks that keep deletions inside the data directory.
 */
package org.callera.converter.helpers.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.ecore.EObject;
import org.callera.converter.api.TemplatingContextImpl;
import org.callera.converter.api.TemplatingSubstitutionService;
import org.callera.converter.helpers.api.ConfigurationHelper;
import org.callera.converter.helpers.api.SubstitutionHelper;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true)
public class SubstitutionHelperImpl implements SubstitutionHelper {

	/**
	 * Keyed by template id (the service's config.name), so templates whose .tex files share a name
	 * keep their own services. The map is concurrent because dynamic bind and unbind can run
	 * alongside lookups.
	 */
	private Map<String, TemplatingSubstitutionService> templateMap = new ConcurrentHashMap<>();
	/**
	 * Every template path is built as dataUrl.getPath() + "/" + id, and backups are kept in its
	 * "backup" subfolder.
	 */
	@Reference(target = "(gecko.data.dir=true)")
	private URL dataUrl;
	@Reference
	private ConfigurationAdmin configAdmin;
	@Reference
	private ConfigurationHelper configHelper;
	private Logger logger = Logger.getLogger(SubstitutionHelperImpl.class.getName());

	@Activate
	public void activate() {
		logger.log(Level.FINE, "Hi SubstitutionHelper");

	}

	/**
	 * Services that lack either property are not stored; a later service with the same config.name
	 * replaces the earlier entry in the map.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeSubstitionService")
	public void addSubstitionService(TemplatingSubstitutionService service, Map<String, Object> serviceProps) {
		String fileName = (String) serviceProps.get("template.file.name");
		logger.log(Level.FINE, "Add SubstitutionService for template " + fileName);
		String uuid = (String) serviceProps.get("config.name");
		if (fileName != null && uuid != null) {
			logger.log(Level.FINE, "Activating TemplatingSubstitutionService for template " + fileName);
			templateMap.put(uuid, service);
		}
	}

	/**
	 * Removes the service stored under the template id of the service that goes.
	 */
	public void removeSubstitionService(Map<String, Object> serviceProps) {
		// The unbind callback receives only the service properties, so the entry is found again by
		// config.name.
		String uuid = (String) serviceProps.get("config.name");
		if (uuid != null) {
			logger.log(Level.FINE, "Removing TemplatingSubstitutionService for template " + uuid);
			templateMap.remove(uuid);
		}
	}

	public byte[] executeSubstitution(String uuid, EObject rootObject, String pdfName)
			throws IllegalArgumentException {
		// A null object name makes the context key come from the EObject's EClass name.
		return executeSubstitution(uuid, rootObject, null, pdfName);
	}

	public byte[] executeSubstitution(String uuid, Object rootObject, String objectName, String pdfName)
			throws IllegalArgumentException {
		// The template folder must hold a .tex file; the service is looked up by the template id.
		String template = getFileInFolder(dataUrl.getPath() + "/" + uuid, ".tex");
		if (template != null) {
			TemplatingSubstitutionService service = templateMap.get(uuid);
			if (service != null) {
				// createTemplatingContext throws IllegalArgumentException when no object name is
				// given and the root object is not an EObject.
				TemplatingContextImpl context = createTemplatingContext(rootObject, objectName);
				return service.substitute(context, uuid, pdfName);
			} else {
				throw new IllegalArgumentException(
						"No TemplatingSubstitutionService associated with template file " + template);
			}
		} else {
			throw new IllegalArgumentException("No templates found in directory " + dataUrl.getPath() + "/" + uuid);
		}
	}

	public String uploadTemplate(File templateFile) throws IOException {
		// The random UUID serves as folder name, configuration name and the id returned to the
		// caller.
		String uuid = UUID.randomUUID().toString();
		// Only the last folder level is created, so the data directory must already exist.
		createDirectoryStructure(uuid);
		// Names ending in "zip" are unpacked and names ending in ".tex" are copied; for any other
		// name the folder stays empty, no .tex is found below, and the id is still returned.
		if (templateFile.getName().endsWith("zip")) {
			logger.log(Level.FINE, "Unzipping file " + templateFile);
			unzip(templateFile.getAbsolutePath(), uuid);
			// The backup folder is not created here, so it must already exist for Files.copy to
			// succeed.
			File newFileLoc = new File(dataUrl.getPath() + "/backup/" + uuid + ".zip");
			Files.copy(templateFile.toPath(), newFileLoc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (templateFile.getName().endsWith(".tex")) {
			File newFileLoc = new File(dataUrl.getPath() + "/" + uuid + "/" + templateFile.getName());
			Files.copy(templateFile.toPath(), newFileLoc.toPath(), StandardCopyOption.REPLACE_EXISTING);
			newFileLoc = new File(dataUrl.getPath() + "/backup/" + uuid + ".tex");
			Files.copy(templateFile.toPath(), newFileLoc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		logger.log(Level.FINE, "Template files uploaded at " + dataUrl.getPath() + "/" + uuid);
		// For an archive, a .tex file is found only if it lands at the top level of the template
		// folder after unpacking.
		String template = getFileInFolder(dataUrl.getPath() + "/" + uuid, ".tex");
		if (template != null) {
			// The configuration is created first and then recorded in the properties file, so that
			// loadConfigurations can bring it back at the next activation.
			createConfiguration(uuid, template);
			configHelper.addConfiguration(uuid, template);
		} else {
			logger.log(Level.SEVERE, "No template has been found for id " + uuid);
			logger.log(Level.SEVERE, "Configuration cannot be built for id " + uuid);
		}
		return uuid;
	}

	public void removeTemplate(String uuid) throws IOException {
		String templatePath = dataUrl.getPath() + "/" + uuid;
		File templateDir = new File(templatePath);
		File backupDir = new File(dataUrl.getPath() + "/backup/");
		// The .tex backup is preferred, and the .zip name is used only when no .tex backup exists.
		File backupFile = new File(dataUrl.getPath() + "/backup/" + uuid + ".tex");
		if (!backupFile.exists())
			backupFile = new File(dataUrl.getPath() + "/backup/" + uuid + ".zip");
		// Both checks use canonical paths, so an id such as "../etc" resolves to "/etc" for data
		// path "/data", fails the check and returns before anything is deleted.
		if (!isInDirectory(new File(dataUrl.getPath()), templateDir) || !isInDirectory(backupDir, backupFile)) {
			logger.log(Level.WARNING, "Template id " + uuid + " does not denote a template in the data directory");
			return;
		}
		// When the folder is missing, nothing is deleted, but the configuration and the recorded
		// entry are still removed below.
		if (templateDir.exists() && templateDir.isDirectory()) {
			logger.log(Level.FINE, "Removing templates with id " + uuid);
			remove(templateDir);
			remove(backupFile);
		} else {
			logger.log(Level.WARNING, "There is no folder associated with template " + uuid);
		}
		removeConfiguration(uuid);
		configHelper.removeConfiguration(uuid);
	}

	public void removePdf(String uuid, String pdfId) {
		// pdfId is given without an extension; for id "abc" and pdfId "p1" the file is
		// "/data/abc/p1.pdf".
		String pdfName = dataUrl.getPath() + "/" + uuid + "/" + pdfId + ".pdf";
		File pdfFile = new File(pdfName);
		File templateDir = new File(dataUrl.getPath() + "/" + uuid);
		boolean inTemplateDir;
		try {
			// The template folder must lie inside the data directory and the PDF inside the
			// template folder; errors while resolving the paths are printed and the method returns
			// without deleting anything.
			inTemplateDir = isInDirectory(new File(dataUrl.getPath()), templateDir)
					&& isInDirectory(templateDir, pdfFile);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!inTemplateDir) {
			logger.log(Level.WARNING, "File " + pdfName + " is not located in the template directory.");
			return;
		}
		if (pdfFile.exists() && pdfFile.isFile()) {
			logger.log(Level.FINE, "Removing pdf " + pdfName);
			try {
				remove(pdfFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			logger.log(Level.WARNING, "File " + pdfName + " does not exist.");
		}
	}

	private void createConfiguration(String uuid, String templateName) throws IOException {
		Configuration config = configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid, "?");
		// A configuration that already has properties is left untouched and only logged.
		if (config.getProperties() == null) {
			Dictionary<String, Object> properties = new Hashtable<>();
			properties.put("template.file.name", templateName);
			properties.put("template.path", dataUrl.getPath() + "/" + uuid);
			properties.put("config.name", uuid);
			// getFileInFolder matches by suffix and returns a bare file name, so a backup
			// "abc.zip" yields "/data/backup/abc.zip"; the zip is preferred, and the .tex backup
			// is tried only if no zip is found.
			String archive = getFileInFolder(dataUrl.getPath() + "/backup/", uuid + ".zip");
			if (archive != null) {
				properties.put("template.archive:binary", dataUrl.getPath() + "/backup/" + archive);
				logger.log(Level.FINE, "Archive property set to: " + archive);
			} else {
				archive = getFileInFolder(dataUrl.getPath() + "/backup/", uuid + ".tex");
				if (archive != null) {
					properties.put("template.archive:binary", dataUrl.getPath() + "/backup/" + archive);
					logger.log(Level.FINE, "Archive property set to: " + archive);
				}
			}
			config.update(properties);
			logger.log(Level.FINE, "Created new configuration for template with PID " + config.getPid());
		} else {
			logger.log(Level.SEVERE, "A configuration with this id already exists");
		}
	}

	private void removeConfiguration(String uuid) throws IOException {
		// This two-argument lookup is used only to reach the configuration, which is deleted only
		// if it has properties.
		Configuration config = configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		if (config.getProperties() != null) {
			logger.log(Level.FINE, "Removing configuration with PID TemplatingSubstitutionServiceImpl and name " + uuid);
			config.delete();
		}
	}

	public String generatePdfUUID() {
		return UUID.randomUUID().toString();
	}

	private void remove(File file) throws IOException {
		// Children are deleted before their folder so that the folder is empty when its own delete
		// runs; the first failed delete throws and leaves the rest in place.
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				remove(f);
			}
		}
		if (!file.delete()) {
			throw new IOException("File cannot be deleted: " + file);
		}
	}

	private void unzip(String zipFilePath, String uuid) throws IOException {
		byte[] buffer = new byte[1024];
		// This is the last path segment without ".zip", so "/tmp/up/report.zip" gives "report".
		String zipFileName = zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1).replace(".zip", "");
		try (FileInputStream fis = new FileInputStream(zipFilePath); ZipInputStream zis = new ZipInputStream(fis)) {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String fileName = ze.getName();
				// Entries under a top folder named like the archive land directly in the template
				// folder, so "report/main.tex" becomes "main.tex".
				String name = fileName.replace(zipFileName + "/", "");
				// Rejected entries are skipped but still closed below, so reading goes on with the
				// next entry.
				if (!isInTemplateDirectory(uuid, name)) {
					logger.log(Level.WARNING, "Skipping zip entry outside the template directory: " + fileName);
				} else if (name.endsWith("/")) {
					File newDir = new File(dataUrl.getPath() + "/" + uuid + "/" + name);
					newDir.mkdirs();
				} else {
					// An entry that is exactly the top folder becomes empty after stripping and is
					// skipped.
					if (!name.isEmpty()) {
						File newFile = new File(dataUrl.getPath() + "/" + uuid + "/" + name);
						// Parent folders are created here because a file entry may come before the
						// entry for its folder, or have none at all.
						new File(newFile.getParent()).mkdirs();
						try (FileOutputStream fos = new FileOutputStream(newFile)) {
							int len;
							// read returns data only up to the end of the current entry, so each
							// file gets exactly its own bytes.
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
		} catch (IOException e) {
			// Errors are logged and passed on, so the upload of a damaged archive fails.
			logger.severe("Error unzipping file: " + e);
			throw e;
		}
	}

	// Guards against archive entries that would be written outside the template directory
	private boolean isInTemplateDirectory(String uuid, String name) throws IOException {
		// Canonical paths resolve ".." and links, so for base "/data/abc" the name "../x.tex"
		// gives "/data/x.tex" and is rejected, while the base itself is accepted.
		File baseDir = new File(dataUrl.getPath() + "/" + uuid);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, name).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private boolean isInDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Unlike isInTemplateDirectory, the base itself does not count; the appended separator
		// keeps "/data2" from passing as inside "/data".
		return targetPath.startsWith(basePath + File.separator);
	}

	private void createDirectoryStructure(String uuid) throws IOException {
		File dir = new File(dataUrl.getPath() + "/" + uuid);
		dir.mkdir();
	}

	private TemplatingContextImpl createTemplatingContext(Object rootObject, String objectName) {
		TemplatingContextImpl context = new TemplatingContextImpl();
		Map<String, Object> objMap = new HashMap<>();
		if (objectName != null) {
			objMap.put(objectName, rootObject);
		} else {
			if (rootObject instanceof EObject) {
				// The key is the lower-cased EClass name, so an "Invoice" object is put under
				// "invoice".
				String eClassName = ((EObject) rootObject).eClass().getName().toLowerCase();
				objMap.put(eClassName, rootObject);
			} else {
				throw new IllegalArgumentException(
						"If you want to work without EObject, you should also provide the name you used in the template to identify it!");
			}
		}
		context.getProperties().putAll(objMap);
		return context;
	}

	/**
	 * Returns only the file name, not its path, or null after logging when the folder is missing
	 * or nothing ends with the suffix; with several matches, which one comes first follows the
	 * order of File.list, and that order is not fixed.
	 */
	private String getFileInFolder(String folder, String extension) {
		File dir = new File(folder);
		List<String> templates = new LinkedList<>();
		if (dir.exists() && dir.isDirectory()) {
			String[] files = dir.list();
			for (String file : files) {
				if (file.endsWith(extension))
					templates.add(file);
			}
			if (templates.isEmpty()) {
				logger.log(Level.WARNING, "No template file found in the directory " + folder + " !");
				return null;
			} else if (templates.size() > 1) {
				logger.log(Level.WARNING, "There is more than one template file in directory " + folder
						+ " ! Only the first one will be returned!");
			}
		} else {
			logger.log(Level.SEVERE, "There is no folder " + folder);
			return null;
		}
		return templates.get(0);
	}

}
