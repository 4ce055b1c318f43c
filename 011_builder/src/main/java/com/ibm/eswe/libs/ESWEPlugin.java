package com.ibm.eswe.libs;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Plugin;

/**
 * The toolkit's plug-in: it holds the project skeleton platform.zip that the new-project wizard
 * unpacks. The workbench creates it from plugin.xml.
 */
public class ESWEPlugin extends Plugin {

	/**
	 * Set only by the constructor, so it stays null until the workbench creates the plug-in.
	 */
	private static ESWEPlugin plugin;

	public ESWEPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		plugin = this;
	}

	/** The plug-in's single instance. */
	public static ESWEPlugin getDefault() {
		return plugin;
	}
}
