/*
 * Parses one text command that names an operation and a bundle, finds the target bundle in the
 * framework, and runs install, setup, update, uninstall, start or stop on it through the OSGi
 * BundleContext. The constructor parses the line and, for every command except InstallBundle,
 * picks the installed bundle whose Bundle-Name header matches. For SetupBundle it first copies the
 * archive to a temporary jar and reads the name from that jar's manifest. doScript then dispatches
 * on the command word, and a trailing "delete" option removes a file: source after install or
 * setup.
 */
package com.ibm.osg.service.deviceagent;

import com.ibm.osg.smf.platform.BundleFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

//Exception: BundleException, IOException

public class AgentScript
{
	private static final String copyrightString = "(C) Copyright Example Software Corp. 2000";

	//
	//contents
	//
	String command;
	String bundleNameLocation = "";
	/**
	 * Tokens after the location; only the first is ever read, either as the update URL or as the
	 * delete flag.
	 */
	Vector options = new Vector (0, 1);
	
	Bundle bundle = null;
	long bundleID;
	String bundleLocation;
	BundleContext bc;
	BundleService bs;

	static final String REGISTRY_TempBundleDir = "PvCAgent/TempBundleName";
	/**
	 * This leading-slash path is both the key of the temp-jar counter in the DeviceAgent
	 * dictionary and, being an interned constant, the lock that serializes counter updates across
	 * all instances.
	 */
	static final String REGISTRY_TempBundleID = "/"+REGISTRY_TempBundleDir+"/NextBundleID";

	File tempBundleFile = null;

	/**
	 * Static, so every constructor call overwrites it with the Bundle-Name of the bundle that owns
	 * bc, and all instances compare against the latest value.
	 */
	static String thisAgentBundleName;

	AgentScript (BundleContext bc, BundleService bs, String str) throws MalformedURLException, IOException
	{
		this.bc = bc;
		this.bs = bs;
		parse (str);
		if (command.equals ("InstallBundle") == false) 
		{
			String find = bundleNameLocation;
			if (command.equals ("SetupBundle") == true) 
			{
				// The temporary jar serves only to read the manifest name and is deleted as soon
				// as setBundleName returns.
				readBundleFile();
				find = setBundleName();
				if (tempBundleFile != null)
				{
					tempBundleFile.delete();
					tempBundleFile = null;
				}
			}

			Bundle [] list = bc.getBundles();
			for (int i=0; i<list.length; i++)
			{
				Dictionary headers;
				String header;
				headers = null;
				header = null;
				// The first bundle whose Bundle-Name equals find is taken. If find is null because
				// the manifest had no name, header.equals(null) is false, nothing matches and
				// bundle stays null, so setupBundle installs instead of updating.
				if ((header=(String) list[i].getHeaders().get ("Bundle-Name")) != null )
				{
					if (header.equals (find) )
					{
						bundle = list[i];
						bundleID = list[i].getBundleId();
						bundleLocation = list[i].getLocation();
						break;
					}
				}
			}
		}
		thisAgentBundleName = (String) bc.getBundle().getHeaders().get ("Bundle-Name");
	}


	Bundle getBundle () throws BundleException
	{
		if (bundle == null) 
		{
			throw new BundleException ("Bundle ["+bundleNameLocation+"] is not installed");
		}
		return bundle;
	}

	//
	//parse commandLine
	//
	void parse (String commandLine)
	{
		StringTokenizer st;
		st = new StringTokenizer (commandLine.trim());
		
		command = st.nextToken();
		bundleNameLocation = st.nextToken();
		
		int quotChar = '"'; // the location may be quoted with " or '
		if (bundleNameLocation.charAt(0) == '\'')
			quotChar = '\'';
		
		if (bundleNameLocation.charAt (0) == quotChar && (bundleNameLocation.charAt (bundleNameLocation.length()-1) != quotChar || bundleNameLocation.length() == 1)) {
			bundleNameLocation += st.nextToken (String.valueOf((char) quotChar));
			st.nextToken (" ");
		}
		
		if (bundleNameLocation.charAt (0) == quotChar) {
			bundleNameLocation = bundleNameLocation.substring (1);
		}
		
		if (bundleNameLocation.charAt (bundleNameLocation.length()-1) == quotChar) {
			bundleNameLocation = bundleNameLocation.substring (0, bundleNameLocation.length()-1);
		}
		bundleNameLocation = bundleNameLocation.trim();
		
		// After a quoted location the tokenizer's delimiter is left as a single space, so options
		// are then split on spaces only; otherwise they are split on any whitespace.
		while (st.hasMoreTokens())
		{
			options.addElement (st.nextToken());
		}
	}

	//
	//doScript
	//
	void doScript (Agent agent) throws BundleException, MalformedURLException, IOException, PvCException
	{
		if (command.equals ("SetupBundle") == true)
		{
			setupBundle (agent); // Exception
		} else if (command.equals ("InstallBundle") == true)
		{
			installBundle (); // Exception
		} else if (command.equals ("UninstallBundle") == true)
		{
			uninstallBundle (); // Exception
		} else if (command.equals ("UpdateBundle") == true)
		{
			updateBundle (); // Exception
		} else if (command.equals ("StartBundle") == true)
		{
			startBundle (); // Exception
		} else if (command.equals ("StopBundle") == true)
		{
			stopBundle (); // Exception
		} else {
			System.out.println ("doScript error: Specified command ["+command+"] is not supported.");
			throw new BundleException ("Specified command ["+command+"] is not supported.");
		}
	}

	//
	//installBundle
	//
	void installBundle () throws BundleException
	{
		Bundle bundle;
		bundle = null;
		try {
			// The constructor does no lookup for InstallBundle, so getBundle throws here and the
			// empty catch leaves the local bundle null, which lets the install go ahead.
			bundle = getBundle();
		} catch (BundleException e) {
		}
		if (bundle == null) {
			bc.installBundle (bundleNameLocation);
			deleteFile();
		}
	}

	//
	//uninstallBundle
	//
	void uninstallBundle () throws BundleException
	{
		// Compares Bundle-Name headers rather than IDs, so any bundle sharing the agent's name is
		// refused; update, start and stop use the same guard.
		if (thisAgentBundleName.equals ((String) getBundle().getHeaders().get ("Bundle-Name")) == true)
		{
			throw new BundleException ("Cannot uninstall this agent by itself.");
		}

		getBundle().uninstall();
	}
	
	//
	//updateBundle
	//
	void updateBundle () throws BundleException, MalformedURLException, IOException
	{
		if (thisAgentBundleName.equals ((String) getBundle().getHeaders().get ("Bundle-Name")) == true)
		{
			throw new BundleException ("Cannot update this agent by itself.");
		}

		// With no option the framework re-reads the bundle from its own location. Otherwise the
		// first option is opened as a URL, and its stream is closed only after update returns.
		if (options.isEmpty()) {
			getBundle().update();
		} else {
			InputStream is = (new URL ((String) options.firstElement())).openStream();
			getBundle().update (is);
			is.close();
		}
	}
	
	//
	//startBundle
	//
	void startBundle () throws BundleException
	{
		if (thisAgentBundleName.equals ((String) getBundle().getHeaders().get ("Bundle-Name")) == true)
		{
			throw new BundleException ("Cannot start this agent by itself.");
		}
		getBundle().start();
	}
	
	//
	//stopBundle
	//
	void stopBundle () throws BundleException
	{
		if (thisAgentBundleName.equals ((String) getBundle().getHeaders().get ("Bundle-Name")) == true)
		{
			throw new BundleException ("Cannot stop this agent by itself.");
		}
		getBundle().stop();
	}
	
	//
	//setupBundle
	//
	void setupBundle (Agent agent) throws BundleException, MalformedURLException, IOException, PvCException
	{
		if (bundle == null) 
		{
			bc.installBundle (bundleNameLocation).start();
			deleteFile();
		} else {
			if (thisAgentBundleName.equals ((String) getBundle().getHeaders().get ("Bundle-Name")))
			{ // update itself through a job
				// The agent's own bundle is not updated in place; the new location is queued as a
				// job under agent.jobIDofStartJob instead.
				Job job = new Job (agent.jobIDofStartJob, 4, "NOW", bundleNameLocation);
				agent.putJob (job);
				job = null;
			} else {
				// If the location equals the one the bundle was installed from, the framework
				// refetches it; otherwise the new location is streamed as a URL.
				if (bundleLocation.equals (bundleNameLocation))
				{
					getBundle().update();
				} else {
					InputStream is = (new URL (bundleNameLocation)).openStream();
					getBundle().update (is);
					is.close();
				}

				if (getBundle().getState() != Bundle.ACTIVE) {
					getBundle().start();
				}
				deleteFile();
			}
		}
	}
	
	//
	//deleteFile
	//
	void deleteFile () // delete a file
	{
		if (options.isEmpty() == false 
		 && ((String) options.firstElement()).equals ("delete"))
		{
			if (bundleNameLocation.length() >= 8 
			 && bundleNameLocation.substring (0,8).equalsIgnoreCase ("file:///")) 
			{
				File file;
				file = new File (bundleNameLocation.substring (7));
				file.delete();
			} else if (bundleNameLocation.length() > 5
			 && bundleNameLocation.substring (0,5).equalsIgnoreCase ("file:"))
			{
				File file;
				file = new File (bundleNameLocation.substring (5));
				file.delete();
			}
		}
	}

	//
	// readBundleFile
	//
	void readBundleFile () throws IOException, MalformedURLException
	{
		long nextID;

		// Reads and advances the counter under the shared lock: a stored 5 means this copy uses 5
		// and writes back 6, and any failure while reading falls back to 1.
		synchronized (REGISTRY_TempBundleID) {
			Dictionary table = null;
			nextID = 0;
			try {
				table = DefaultData.getDictionary("DeviceAgent");
				nextID = ((Number)table.get(REGISTRY_TempBundleID)).longValue();
			} catch (Exception e) {
				nextID = 1;
			}

			try {
				table.put (REGISTRY_TempBundleID, new Long (nextID+1));
				DefaultData.setDictionary ("DeviceAgent", table);
			} catch (Exception e) {
				System.out.println ("TempBundleID set value error: "+e);
			}
		}

		(new File (REGISTRY_TempBundleDir)).mkdirs();
		tempBundleFile = new File (REGISTRY_TempBundleDir+"/PvCAgent_"+String.valueOf(nextID)+".jar");

		FileOutputStream out = null;
		InputStream in = null;
		try {
			in = (new URL (bundleNameLocation)).openStream();
			out = new FileOutputStream (tempBundleFile);
			byte [] buff = new byte [512];
			int readLen;
			// Copies in 512-byte chunks until read returns -1.
			while ((readLen = in.read (buff, 0, buff.length)) >= 0) 
			{
				out.write (buff, 0, readLen);
			}
			out.close();
			out = null;
			in.close();
			in = null;
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it must be caught first; it
			// is rethrown without the cleanup below.
			throw e;
		} catch (IOException e) {
			if (out != null) {
				try { out.close(); } catch (IOException e2) {}
			}
			if (in != null) {
				try { in.close(); } catch (IOException e2) {}
			}
			throw e;
		}
	}

	//
	// setBundleName
	//
	String setBundleName () throws IOException
	{
		String find = null;

		BundleFile bf = new BundleFile.File (tempBundleFile);
		// The name comes from the first manifest line that starts with Bundle-Name: (12
		// characters, case ignored); for "Bundle-Name: Tools" it is "Tools", and if no line
		// matches it is null.
		InputStream is = bf.getEntry ("META-INF/MANIFEST.MF").getInputStream();
		BufferedReader br = new BufferedReader (new InputStreamReader (is));
		String line = null;
		while ((line=br.readLine()) != null)
		{
			line = line.trim();
			if (line.length() >= 12 && line.substring (0, 12).equalsIgnoreCase ("Bundle-Name:") == true)
			{
				find = line.substring (12).trim();
				break;
			}
		}
		bf.close();
		is.close();
		br.close();
		return find;
	}
}
