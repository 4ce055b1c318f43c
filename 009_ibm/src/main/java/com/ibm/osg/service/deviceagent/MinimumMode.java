/*
 * Tracks a minimum-mode request with two markers: a Boolean at MM_KEY in the "DeviceAgent"
 * dictionary, read and written through DefaultData, and an empty flag file at MODE. setMinimum
 * advances the request on each upload call, first setting the property and then trading it for the
 * flag file. confirmMinimum acts on the property and either exits the process or calls clear.
 * checkMinimum reports whether either marker is present. Each method reloads the shared cprops
 * field before using it.
 */
package com.ibm.osg.service.deviceagent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

public class MinimumMode {
    static final String MM_KEY = "PvCAgent/MinimumMode";
    static final File MODE = new File(DefaultData.getMinimumTempPath() + "/agentminimummode");
    Dictionary cprops = null;
    boolean blocked = false;
    BundleService bundleService;  

	MinimumMode(BundleService bundleService){
		this.bundleService = bundleService;
	}



    /**
     * With upload true, the first call sets the property, and a second call that finds it set
     * removes it and creates the flag file. With upload false and the property set, status gets
     * level 2 and code 504. The same Hashtable is changed in place and returned.
     */
    Hashtable setMinimum(Hashtable status, boolean upload) {
        boolean mmStatus = false;

        try {
    	    cprops = DefaultData.getDictionary("DeviceAgent");
            // A missing key gives null and a non-Boolean value fails the cast; both end in the
            // catch and leave mmStatus false.
            mmStatus = ((Boolean) cprops.get(MM_KEY)).booleanValue();
        } catch (Exception e) { /* property does not exist */ }

        if (mmStatus) {
            if (upload) {
                // clear property
                try {
                    cprops = DefaultData.getDictionary("DeviceAgent");
                    cprops.remove(MM_KEY);
                    DefaultData.setDictionary("DeviceAgent", cprops);
                } catch (Exception e) { /* property does not exist */ }
                // create flag file
                try {
                    (new FileWriter(MODE)).close();
                } catch (IOException ioe) { /* flag file not created */ }
            } else {
                status.put("statusLevel", "2");
                status.put("statusCode", "504");
            }
        }

        // set minimum mode property to TRUE
        if (upload && (!mmStatus)) {
            // mmStatus was read before the block above, so a call that has just cleared the
            // property does not set it again here.
            try {
		cprops = DefaultData.getDictionary("DeviceAgent");
                cprops.put(MM_KEY, new Boolean(true));
                DefaultData.setDictionary("DeviceAgent", cprops);
            } catch (Exception e) { /* fail to set property */ }
        }
  
	return status;
    }


    /**
     * Acts only when the property is set; the flag file alone is ignored here. The confirm call
     * goes to the passed _bundleService, not to the field.
     */
    Hashtable confirmMinimum(Hashtable status, boolean restart, BundleService _bundleService) {


        boolean mmStatus = false;

        try {
    	    cprops = DefaultData.getDictionary("DeviceAgent");
            mmStatus = ((Boolean) cprops.get(MM_KEY)).booleanValue();
        } catch (Exception e) { /* property does not exist */ }

        if (mmStatus) {
            if (restart) {
                status.put("statusLevel", "1");
                status.put("statusCode", "505");

                // create flag files and exit
                if (_bundleService.minimumMode("confirm")) {
                    try {
                        (new FileWriter("/etc/maintMode")).close();
                        (new FileWriter(DefaultData.getTempPath() +
                                      "/rebootnow")).close();
                    } catch (Exception e) { }
                    // Reached only after the confirm call returned true; the flag files are
                    // best-effort, so the JVM exits even if writing them failed.
                    System.exit(0);
                } else {
		  // clean up
		  clear();
                }
            } else {
               status.put("statusLevel", "2");
               status.put("statusCode", "504");
            }
         }

	return status;
    }

    void clear() {
        MODE.delete();

        try {
    	    cprops = DefaultData.getDictionary("DeviceAgent");
            cprops.remove(MM_KEY);
            DefaultData.setDictionary("DeviceAgent", cprops);
        } catch (Exception e) { /* property does not exist */ }
    }

    boolean checkMinimum() {
        boolean mmStatus = false;
    	try {
    	    cprops = DefaultData.getDictionary("DeviceAgent");
    	    mmStatus = ((Boolean) cprops.get(MM_KEY)).booleanValue();
    	} catch (Exception e) { /* property does not exist */ }
    	boolean mmFlag = MODE.exists();

        // True when either marker exists, so a flag file left after the property was cleared still
        // counts.
        return (mmStatus || mmFlag);
    }

}
