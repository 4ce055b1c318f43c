package com.ibm.eswe.builder;

import com.ibm.eswe.libs.ESWEPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * This class creates a new builder project.
 */
public class BuilderNewProjectWizard extends BasicNewProjectResourceWizard {
	// The plug-in id of the Toolkit.
	public static final String PLUGIN_ID = "com.ibm.eswe.plugin"; //$NON-NLS-1$
	
	// The plug-in id of the SyncML plug-in.
	private final String SYNCML_PLUGIN_ID = "com.ibm.syncml.plugin"; //$NON-NLS-1$
	
	// The plug-in id of the WS Toolkit.
	private final String WS_PLUGIN_ID = "com.ibm.wstkmd.lib"; //$NON-NLS-1$
	
	// The name of the WSDD directory, relative to the plug-in install location. 
	private final String RELATIVE_WSDD_PATH = "wsdd5.0"; //$NON-NLS-1$
	
	/** 
	 * Called to do anything to the workbench after a new project and folders are created.
	 */
	protected void updatePerspective() {
		
		// Get the new project.
		IProject project = getNewProject();
		
		// An Eclipse path to the platform.zip file.
		IPath platformZipPath = new Path(ESWEPlugin.getDefault().getDescriptor().find(new Path("platform.zip")).getPath()); //$NON-NLS-1$
		
		try {
			
			// Create the zip file object.
			ZipFile zipFile = new ZipFile(platformZipPath.toFile());
					
			// Get the entries in the zip file.
			Enumeration entries = zipFile.entries();
	
			// Loop over all the entries. 
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				
				// A directory was found in the zip file so create it in the Eclipse workspace.
				if (zipEntry.isDirectory()) {
					// If creating the folder fails, for example because it already exists, the
					// trace is printed and the remaining entries are still extracted.
					IFolder nestedFolder = project.getFolder(zipEntry.getName());
					try {
		    			// Create the folder.
		    			nestedFolder.create(true, true, null);
					} catch (CoreException ce) {
						ce.printStackTrace();
					}
				// A file was found in the zip file so write it into the Eclipse workspace.
				} else {
					IFile entryFile = project.getFile(zipEntry.getName());
					try {
						byte[] buffer = new byte[1024];
						InputStream zipStream = zipFile.getInputStream(zipFile.getEntry(zipEntry.getName()));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int nbytes;
				
						// read returns -1 only at the end of the stream, so a read of zero bytes
						// keeps the loop going.
						while((nbytes=zipStream.read(buffer))>=0){
							baos.write(buffer, 0, nbytes);
						}
						
						// The whole entry is buffered in memory before the workspace file is
						// created from it.
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						// A file that already exists in the project is never overwritten by its
						// zip entry.
						if (!entryFile.exists()) {
							entryFile.create(bais, true, null);
						} 
			
						bais.close();
						zipStream.close();
						baos.close();	
					} catch (Exception e) {
						e.printStackTrace();
					}  
				}
			} 
			zipFile.close();
		} catch (ZipException ze) {
			ze.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	
		try {
			
			// Parents are created before children, because IFolder.create needs the parent to
			// exist.
			IFolder folder = project.getFolder("custom"); //$NON-NLS-1$
			folder.create(true, true, null);
			
			folder = project.getFolder("custom/bundlefiles"); //$NON-NLS-1$
			folder.create(true, true, null);
			
			folder = project.getFolder("custom/files"); //$NON-NLS-1$
			folder.create(true, true, null);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		
		// Get the WSDD home directory and convert to an OS String, or null when it is not found.
		IPath wsddPath = locateWSDDhome();
		String wsddHome = (wsddPath != null) ? wsddPath.toOSString() : null;
		
		// Get the file handle for the build properties file.
		IFile propertiesFile  = project.getFile("properties/build.properties"); //$NON-NLS-1$
		String string = new String();
		
		// Build the string with the correct content and format for a properties file.
		if (wsddHome != null) {
			string += "wsdd.home="+wsddHome+"\n"; //$NON-NLS-1$ //$NON-NLS-2$
			// smf.dir refers to ${wsdd.home}, so wsdd.home must be written first. Every later
			// entry begins with "\n", so the file has no trailing newline.
			string += "smf.dir=${wsdd.home}/wsdd5.0/technologies/smf"; //$NON-NLS-1$
		}
		
		// An entry is written only for a plug-in that is installed and whose location resolves.
		// Otherwise that key is left out of the file.
		String tempString = getPluginPath(PLUGIN_ID);
		if (tempString != null) {
			string += "\nes.dir="+tempString; //$NON-NLS-1$
		}
		
		tempString = getPluginPath(WS_PLUGIN_ID);
		if (tempString != null) {
			string += "\nws.home="+tempString; //$NON-NLS-1$
		}
		
		tempString = getPluginPath(SYNCML_PLUGIN_ID);
		if (tempString != null) {
			string += "\nsyncml.home="+tempString; //$NON-NLS-1$
		}
		
		// Escape backslashes for the properties file format.
		string = convertString(string, "\\", "\\\\");  //$NON-NLS-1$//$NON-NLS-2$

		// Create the input stream from the string.
		ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes());
		// If the file already exists, the CoreException is printed and the wizard goes on to
		// update the perspective.
		try {
			// Create the properties file.
			propertiesFile.create(bais, true, null);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		
		// Let the base wizard update the perspective.
		super.updatePerspective();
		
		// Get the active workbench window.
		IWorkbenchWindow window = this.getWorkbench().getActiveWorkbenchWindow();
		try {
			// Show the resource perspective.
			getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective", window); //$NON-NLS-1$
		} catch (WorkbenchException we) {
			we.printStackTrace();
		}
		
		try {
			// When no page is active, the navigator view is not shown.
			IWorkbenchPage page = this.getWorkbench().getActiveWorkbenchWindow().getActivePage();		
		
			if (page != null){
				page.showView("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$
			}
		} catch (WorkbenchException we) {
			we.printStackTrace();
		} 
	}
	
	/**
	 * Gets a plugin's location.
	 * @param pluginID the plugin's id.
	 * @return the directory the plugin is installed in. null if not installed.
	 */
	private String getPluginPath(String pluginID) {
		// A null result makes the caller leave this plug-in's key out of build.properties.
		if (Platform.getPlugin(pluginID) == null) {
			return null;
		}
		
		try {
			String tempString = Platform.resolve(Platform.getPlugin(pluginID).getDescriptor().getInstallURL()).getPath();
			if (tempString == null){
				return null;
			} 
			
			// Trailing slashes are stripped so that a value such as "/opt/eclipse/plugins/x/" is
			// written as "/opt/eclipse/plugins/x".
			while (tempString.endsWith("/")) { //$NON-NLS-1$
				tempString =  tempString.substring(0, tempString.length()-1);
			} 
			return tempString;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}
		
	/**
	 * Converts the string.
	 * @param oldString the string to replace.
	 * @param oldValue the value to replace.
	 * @param newValue the new value.
	 * @return the replaced string.
	 */
	private String convertString(String oldString, String oldValue, String newValue) {
		// StringTokenizer treats oldValue as a set of delimiter characters, not as a substring. A
		// run of delimiters is one separator, and leading or trailing delimiters are dropped. For
		// example, "a\b" becomes "a\\b", and "a\\b" also becomes "a\\b".
		StringTokenizer st = new StringTokenizer(oldString, oldValue);
		String outString = new String();
		
		while (st.hasMoreTokens()) {
			outString += st.nextToken();
			if (st.hasMoreTokens()) {
				outString += newValue;
			}
		}
		
		return outString;
	}
	
	// Locate the WSDD home directory.
	private IPath locateWSDDhome() {
		
		// Get the new project
		getNewProject();
	
		// Get the parent of the plugin install location.
		IPath pathForSites = locatePluginInstallDir();
		
		if (pathForSites != null) {
			// First try wsdd5.0 two levels up from that folder.
			IPath pathToWsdd = pathForSites.append(".." + File.separatorChar + ".." + File.separatorChar +  RELATIVE_WSDD_PATH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
			File f = pathToWsdd.toFile();
			if (f.exists() && f.isDirectory()) {
				// This returns the parent of wsdd5.0, not wsdd5.0 itself, because smf.dir in
				// build.properties appends "/wsdd5.0" to wsdd.home again.
				return pathToWsdd.append("..");   //$NON-NLS-1$
			} else {
			
				// Then try wsdd5.0 one level up from that folder.
				IPath eclpsePathToWsdd = pathForSites.append(".." + File.separatorChar +  RELATIVE_WSDD_PATH); //$NON-NLS-1$
		
				f = eclpsePathToWsdd.toFile();
				if (f.exists() && f.isDirectory()) {
					return eclpsePathToWsdd.append("..");   //$NON-NLS-1$
				}	
			}
		} 	
	
		return null;
	}
	
	// Gets location in the file system for this Eclipse Plugin.
	private IPath locatePluginInstallDir() {
		// Get the new project
		getNewProject();

		try {	
			String dirPath = Platform.resolve(ESWEPlugin.getDefault().getDescriptor().getInstallURL()).getPath();
			IPath path    = new Path(dirPath);
			// This goes two levels above the plug-in install directory. If the URL cannot be
			// resolved, the trace is printed and null is returned.
			return path.append(".." + File.separatorChar +  ".."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} 
		return null;
	}
}
