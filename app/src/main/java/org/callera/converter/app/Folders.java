package org.callera.converter.app;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the program's folders as java.net.URL services with the property &lt;name&gt;=true,
 * taken from the framework or system properties gecko.base.dir (default: the working directory),
 * gecko.data.dir (./data) and gecko.conf.dir (./conf), and creates them when missing.
 */
@Component(immediate = true)
public class Folders {

	@Activate
	public void activate(BundleContext context) throws IOException {
		register(context, "gecko.base.dir", ".");
		File data = register(context, "gecko.data.dir", "data");
		new File(data, "backup").mkdirs();
		register(context, "gecko.conf.dir", "conf");
	}

	private File register(BundleContext context, String name, String defaultPath) throws IOException {
		String path = context.getProperty(name);
		File folder = new File(path == null ? defaultPath : path).getCanonicalFile();
		folder.mkdirs();
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(name, true);
		context.registerService(URL.class, new URL("file", "", folder.getPath()), properties);
		return folder;
	}
}
