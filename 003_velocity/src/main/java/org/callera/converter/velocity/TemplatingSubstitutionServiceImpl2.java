/*
 * Renders a Velocity template with values from a templating context into a .tex file under the
 * data directory, runs an external pdflatex script on it, and returns the PDF's bytes. Activation
 * and modification read the template name and folder from configuration and load the template
 * once, and every later substitute call reuses it. substitute checks that the target lies inside
 * the data directory, writes the tex through produceTexFile, runs producePdfFile, then waits for
 * the PDF on a single-thread executor and reads it. Its finally block deletes the tex, aux and log
 * files whether the call succeeds or fails.
 */
package org.callera.converter.velocity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.callera.converter.api.TemplatingConstants;
import org.callera.converter.api.TemplatingContextImpl;
import org.callera.converter.api.TemplatingSubstitutionService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.promise.Promise;
import org.osgi.util.promise.PromiseFactory;

/**
 * REQUIRE means the component activates only once a configuration exists under this pid.
 */
@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, configurationPid = "TemplatingSubstitutionServiceImpl")
public class TemplatingSubstitutionServiceImpl2 implements TemplatingSubstitutionService, TemplatingConstants {

	/**
	 * The path of this URL is the root for the default template folder and for every generated
	 * file.
	 */
	@Reference(target="(gecko.data.dir=true)")
	private URL dataUrl;
	
	/**
	 * The path of this URL locates bin/gecko-pdflatex.sh.
	 */
	@Reference(target="(gecko.base.dir=true)")
	private URL baseUrl;

	private static final Logger logger = Logger.getLogger(TemplatingSubstitutionServiceImpl2.class.getName());
	
	private String templatePath;
	
	private String templateFileName;
	
	private VelocityEngine engine;
	
	/**
	 * Shared by all substitute calls and replaced whenever the configuration changes.
	 */
	private Template template;
	
	@Activate
	public void activate(BundleContext context, Map<String, Object> properties) throws InvalidSyntaxException, InterruptedException, ConfigurationException {
		templateFileName = (String)properties.getOrDefault("template.file.name", "TemplatingSimpleTest.tex");
		// With a data path of /srv/data, the default folder is /srv/data/templates/.
		templatePath = (String)properties.getOrDefault("template.path",dataUrl.getPath() + "/templates/");
		// Create a velocity engine file loader
		engine = new VelocityEngine();
		engine.setProperty("file.resource.loader.path", templatePath);
		engine.init();
		template = engine.getTemplate(templateFileName, "utf-8");
	}
	
	/**
	 * Repeats the activation steps, so calls that follow use a fresh engine and the newly
	 * configured template.
	 */
	@Modified
	public void modified(BundleContext context, Map<String, Object> properties) throws InvalidSyntaxException, InterruptedException, ConfigurationException {
		logger.info("Modified config detected");
		templateFileName = (String)properties.getOrDefault("template.file.name", "TemplatingSimpleTest.tex");
		templatePath = (String)properties.getOrDefault("template.path",dataUrl.getPath() + "/templates/");
		// Create a velocity engine file loader
		engine = new VelocityEngine();
		engine.setProperty("file.resource.loader.path", templatePath);
		engine.init();
		template = engine.getTemplate(templateFileName, "utf-8");
	}
	
	@Deactivate
	public void deactivate() {
		logger.info("Deactivate SimpleVelocityEngine");
	}

	/**
	 * An IOException is only printed, and the file is still returned, so the caller goes on to the
	 * pdflatex step.
	 */
	public File produceTexFile(TemplatingContextImpl templContext, File outputTexFile) {
		logger.info("Using template " + templateFileName + " from " + templatePath);
		// Create a new Velocity Context
		TemplatingVelocityContext velContext = new TemplatingVelocityContext(templContext);
		// Must run before merge, because the constructor alone puts no values into the context.
		velContext.initialize();
		
		// Create a writer that replaces the placeholders by values
		try (FileWriter writer = new FileWriter(outputTexFile)) {
			// Merge the Velocity Context into the template
			template.merge(velContext, writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputTexFile;
	}

	/**
	 * {@inheritDoc}
	 * @see org.callera.converter.api.TemplatingSubstitutionService#substitute(org.callera.converter.api.TemplatingContextImpl, java.lang.String, java.lang.String)
	 */
	public byte[] substitute(TemplatingContextImpl context, String uuid, String fileId) {
		// For uuid abc and fileId report this is <data>/abc/report.tex.
		String fileName = dataUrl.getPath() + "/" + uuid + "/" + fileId + ".tex";
		File dataDir = new File(dataUrl.getPath());
		try {
			// Canonical paths turn a uuid such as ../x into its real location, which is then
			// rejected. Rejection returns an empty array rather than throwing.
			if (!isWithin(dataDir, new File(dataUrl.getPath() + "/" + uuid)) || !isWithin(dataDir, new File(fileName))) {
				logger.severe("Rejected file location outside of the data directory: " + fileName);
				return new byte[0];
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error resolving the file location " + fileName, e);
			return new byte[0];
		}
		

		File outputTexFile = new File(fileName);
		String pdfFileName = replaceExtension(fileName, "pdf");
		File outputPdfFile = new File(pdfFileName);
		try {
			// Create necessary parent directories
			outputTexFile.getParentFile().mkdirs();
			// Has no effect when the file already exists, since produceTexFile overwrites it
			// anyway.
			outputTexFile.createNewFile();
			// Convert tex content into file
			outputTexFile = produceTexFile(context, outputTexFile);
			
			// Generate the pdf
			producePdfFile(outputTexFile, uuid);
			
			// Create the promise
			ExecutorService executor = Executors.newSingleThreadExecutor();
			PromiseFactory pf = new PromiseFactory(executor);
			// Checks every 100 ms until the PDF exists; producePdfFile has already waited for the
			// script to exit with status zero.
			Promise<File> pdfPromise = pf.submit(() -> {
				// Poll until the PDF file appears
				while(!outputPdfFile.exists()) {
					Thread.sleep(100);
				}
				return outputPdfFile;
			});
			
			// Convert file to byte[]
			byte[] byteArray = pdfPromise
				// Chain the file path from the promise to readAllBytes 
					.map(File::toPath)
					.map(Files::readAllBytes)
					.onFailure( failure -> logger.log(Level.SEVERE, "Error creating a byte array out of the PDF file", failure))
					.recover(promise -> {
						// A failure to read the PDF is logged by onFailure and turned into an
						// empty array here, so getValue, which blocks until resolution, returns it
						// instead of throwing.
						return new byte[0];
					}).getValue();
			executor.shutdown();
			return byteArray;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error substituting the context into a PDF file", e);
			// Script timeouts, non-zero exits and IO errors all end here as an unchecked
			// exception, and the finally block still removes the files.
			throw new IllegalStateException("Error substituting the context into a PDF file", e);
		} finally {
			// Remove all generated files
			removeFiles(fileName);
		}
	}
	
	// Checks that the given file resolves to the base directory or a location below it
	private static boolean isWithin(File baseDir, File file) throws IOException {
		// Canonical paths resolve .. and symbolic links, so the prefix test compares real
		// locations.
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops /data2 from counting as inside /data.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	// Replaces the trailing "tex" extension of the given file name
	private static String replaceExtension(String fileName, String extension) {
		// /d/abc/report.tex becomes /d/abc/report.pdf.
		if (fileName.endsWith("tex")) {
			return fileName.substring(0, fileName.length() - 3) + extension;
		}
		// Replaces every occurrence of tex in the name, not just an ending.
		return fileName.replace("tex", extension);
	}
	
	/**
	 * Deletes the tex file and its aux and log siblings when present; the PDF is not among them.
	 */
	private void removeFiles(String fileName) {
		File outputTexFile = new File(fileName);
		if(outputTexFile.exists()) {
			outputTexFile.delete();
		}
		String auxFileName = replaceExtension(fileName, "aux");
		File outputAuxFile = new File(auxFileName);
		if(outputAuxFile.exists()) {
			outputAuxFile.delete();
		}
		String logFileName = replaceExtension(fileName, "log");
		File outputLogFile = new File(logFileName);
		if(outputLogFile.exists()) {
			outputLogFile.delete();
		}
	}

	private void producePdfFile(File inputTexFile, String uuid) throws IOException {
		logger.log(Level.INFO, "Creating pdf from file " + inputTexFile);
		// The %s is filled with the base directory's path.
		String command = "%s/bin/gecko-pdflatex.sh";
		// Pass the arguments separately so that they cannot be split into further arguments. The
		// script's output is discarded, so a full pipe cannot stall it.
		Process exec = new ProcessBuilder(String.format(command,baseUrl.getPath()), dataUrl.getPath() + "/"+ uuid, String.valueOf(inputTexFile))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Waits at most 10 seconds; on timeout the process is killed and the thrown
			// IOException aborts substitute.
			if(!exec.waitFor(10, TimeUnit.SECONDS)) {
				logger.log(Level.SEVERE, "PDF generation timed out after 10 seconds");
				exec.destroyForcibly();
				throw new IOException("PDF generation timed out after 10 seconds");
			}
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "PDF generation failed, because execution was interrupted", e);
			// Turns the interrupt into an IOException so that callers handle a single exception
			// type.
			throw new IOException("Interruped", e);
		}
		// Propagate failure to user
		if(exec.exitValue() != 0) {
			logger.severe("PDF generation returned with exit value: " + exec.exitValue());
			throw new IOException("PDF generation returned with exit value: " + exec.exitValue());
		}
		logger.info("PDF generation was successful.");
	}
}
