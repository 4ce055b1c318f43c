package com.ibm.osg.service.deviceagent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;

/**
 * Access to the device agent settings kept in the configuration admin service.<p>
 * 
 * This class is instantiated with a bundle context and the <br> 
 * BundleService object for this bundle.<p>
 * 
 */
public class DefaultData {

  // Copyright
  private static final String copyrightString = Copyright.COPYRIGHT;

  /* ------------------------------------------------------ 
     Data elements
     ------------------------------------------------------ */

  static final String PVCAGENT_KEY = "PvCAgent";
  /**
   * Persistent identity of the configuration; every setting is stored in it under
   * "PvCAgent/<key>".
   */
  static final String PID = "DeviceAgent";

  /* ------------------------------------------------------ 
     Keys for default settings
     ------------------------------------------------------ */

  public static final String keyDeviceID = "DeviceID";
  public static final String keyAuthenticationUserID = "AuthenticationUserID";
  public static final String keyAuthenticationPassword =
    "AuthenticationPassword";
  public static final String keyRealmName = "RealmName";
  public static final String keyServerAddress = "ServerAddress";
  public static final String keyProxyAddress = "ProxyAddress";
  public static final String keyRebootStart = "RebootStart";
  public static final String keyRebootEnd = "RebootEnd";
  public static final String keyPollingStart = "PollingStart";
  public static final String keyPollingEnd = "PollingEnd";
  public static final String keyPollingInterval = "PollingInterval";
  public static final String keyPanelTimeout = "PanelTimeout";
  public static final String keyProxyPort = "ProxyPort";
  public static final String keyProxyEnable = "ProxyEnable";
  public static final String keyPollingEnable = "PollingEnable";
  public static final String keyEnrollServerAddress = "EnrollServerAddress";
  public static final String keyDeviceClassShortName =
    "DeviceClassShortName";
  public static final String keyDeviceIDEnrollDone = "DeviceIDEnrollDone";
  public static final String keySelectionMode = "SelectionMode";
  public static final String keyTraceLevel = "TraceLevel";
  public static final String keyExternalEnrollExist = "ExternalEnrollExist";
  public static final String keyUserAgentPostfix = "UserAgentPostfix";
  public static final String keyTempPath = "TempPath";
  public static final String keyMinimumTempPath = "MinimumTempPath";
  public static final String keyTestDeviceID = "TestDeviceID";
  public static final String keyTestPollingInterval = "TestPollingInterval";

  /* ------------------------------------------------------ 
     Private data
     ------------------------------------------------------ */

  private static BundleContext bc = null;
  /**
   * Static, so the last constructed instance decides which bundle context and log all static calls
   * use; calls before construction fail on null.
   */
  private static BundleService bs = null;
  private static Dictionary cprops = null;

  /* ------------------------------------------------------ 
     Constructors
     ------------------------------------------------------ */

  /**
   * Constructor for get/set methods.
   * 
   * @param BundleContext sbContext - bundle context
   * @param BundleService bService - bundle instance
   */ 
  DefaultData(BundleContext sbContext, BundleService bService) {
    bc = sbContext;
    bs = bService;
  }

  /* ------------------------------------------------------ 
     get/set methods
     ------------------------------------------------------ */

  /**
   * Retrieves the defined server address value from the cache.
   * 
   * @param none 
   *
   * @return String - the server address.
   * @exception PvCException - if address is not defined. 
   */
   
   static String getServerAddress()
      throws PvCException {
      
      // A missing key gives null here and is treated the same as "none".
      String value = getStringValue(keyServerAddress);
      if(value == null || value.equalsIgnoreCase("none"))
         throw new PvCException("Server address is not set.");
      else
        return value;
   }
   
  /**
   * Retrieves the defined proxy address value from the cache.
   * 
   * @param none 
   *
   * @return String - the proxy address or "none".
   */
   
   static String getProxyAddress() {
      
      String value = getStringValue(keyProxyAddress);
      if(value.equalsIgnoreCase("none"))
         bs.logSvc.log(LogService.LOG_WARNING, "Proxy address is not set.");
    
      return value;
   }
   
  /**
   * Retrieves the defined proxy port value from the cache.
   * Default port is 80.
   * 
   * @param none 
   *
   * @return int - the proxy port number.
   */
   
   static int getProxyPort() {
      // 80 is returned on any lookup failure, including a missing key or a non-Integer value.
      return getIntValue(keyProxyPort, 80);
   }

  /**
   * Retrieves the defined proxy enable value from the cache.
   * 
   * @param none 
   *
   * @return boolean - the enable value.
   */
   
   static boolean getProxyEnable() {
    
      return getBooleanValue(keyProxyEnable);
   }
   
  /**
   * Retrieves the defined device id from the cache.
   * 
   * @param none 
   *
   * @return String - the device id or "none".
   */
 
   static String getDeviceID() {
      
      String value = getStringValue(keyDeviceID);
      if(value.equalsIgnoreCase("none"))
         bs.logSvc.log(LogService.LOG_WARNING, "Device id is not set.");
         
      return value;
   }
   
  /**
   * Gets the free space available in the file system where the
   * agent stores temporary and cached data.
   * 
   * @param none
   * 
   * @return int - free space available in the file system
   */
    
   static int getFreeSpace() {
   
     int freeSpace = 0;
     BufferedReader in;
     
     try {
        Runtime rt = Runtime.getRuntime();
        // Relies on the external freespace command to write its answer as one integer line into
        // freespace.txt under the temp path.
        Process p = rt.exec("freespace");
        p.waitFor();
        in = new BufferedReader(new FileReader(DefaultData.getTempPath()+"/freespace.txt"));
        String line = in.readLine();
        in.close();
        freeSpace = Integer.parseInt(line);
        }
    	catch (Exception e1) {
          // assume minimum space
          bs.logSvc.log(LogService.LOG_ERROR, "Could not get free space");
          // Any failure, including a missing or unparsable file, reports 500 instead of failing.
          freeSpace = 500; // set to some value
        }
        
      return freeSpace;
    }
   
  /**
   * Retrieves the defined AuthenticationUserID value from the cache.<br>
   * This is used during client connection to the server and may <br>
   * be the same as the device ID.
   * 
   * @param none 
   *
   * @return String - the current AuthenticationUserID.
   */
   
   static String getUserID() {
      
      return getStringValue(keyAuthenticationUserID);
   }
 
  /**
   * Updates the current AuthenticationUserID value in the cache.<br>
   * This is used during client connection to the server and may <br>
   * be the same as the device ID.
   * 
   * @param String u_id - the new value 
   *
   * @return Boolean - true if successful
   */
    
   static boolean setUserID(String u_id) {
   
      // this method updates only if key already exists
      
      cprops = getDictionary(PID);
      try {
      // Hashtable.put returns the previous value, so null means the key was absent; the new value
      // stays in the local copy but is not saved.
      if(cprops.put(PVCAGENT_KEY+"/"+keyAuthenticationUserID, u_id) == null) {
        bs.logSvc.log(LogService.LOG_WARNING, "User ID cannot be set.");
        return false;
        }
      }
      catch(Exception e) {
        // trace exception
        bs.logSvc.log(LogService.LOG_ERROR, "Exception updating user ID: "+e);
        return false;
        }     
      // Nothing reaches configuration admin until this update is written back.
      setDictionary(PID, cprops);
      return true;
   }

  /**
   * Retrieves the defined realm name value from the cache.
   * 
   * @param none 
   *
   * @return String - the realm name.
   */
   
   static String getRealmName() {
      
      return getStringValue(keyRealmName);
   }
   
  /**
   * Updates the current realm name in the cache. 
   * 
   * @param String r_name - the new value 
   *
   * @return Boolean - true if successful
   */
   
   static boolean setRealmName(String r_name) {
   
      try {
      cprops = getDictionary(PID);
      // this method updates only if key already exists
      if(cprops.put(PVCAGENT_KEY+"/"+keyRealmName, r_name) == null) {
        bs.logSvc.log(LogService.LOG_WARNING, "Realm name cannot be updated.");
        return false;
        }
      }
      catch(Exception e) {
        // trace exception
        bs.logSvc.log(LogService.LOG_ERROR, "Exception updating realm name: "+e);
        return false;
        }
      setDictionary(PID, cprops);    
      return true;
   }
 
  /**
   * Retrieves the defined password value from the cache.<br>
   * The device agent must use this value to authenticate with the server.
   * 
   * @param none 
   *
   * @return String - the current password.
   */
   
   static String getPassword() {
      
      return getStringValue(keyAuthenticationPassword);
   }
 
  /**
   * Updates the password value in the cache.
   * 
   * @param String password - the new value 
   *
   * @return Boolean - set true if the operation succeeds.
   */
   
   static boolean setPassword(String password) {
   
      try {
      cprops = getDictionary(PID);
      // this method updates only if key already exists
      if(cprops.put(PVCAGENT_KEY+"/"+keyAuthenticationPassword, password) == null) {
        bs.logSvc.log(LogService.LOG_WARNING, "Password cannot be updated.");
        return false;
        }
      }
      catch(Exception e) {
        // trace exception
        bs.logSvc.log(LogService.LOG_ERROR, "Password update exception: "+e);
        return false;
        }
      setDictionary(PID, cprops);  
      return true;
   }
      
  /**
   * Retrieves the polling interval value from the cache in seconds. If the
   * interval is set to -1 then the test polling interval is used.
   * 
   * @param none 
   *
   * @return int - the time in seconds.
   */
   
   static int getPollingInterval() {
       
      // Configured in hours; the default of 4 gives 14400 seconds, and -1 gives -3600, which
      // selects the test interval.
      int pint = getIntValue(keyPollingInterval, 4) *3600;
      // The test interval is already in seconds and is not multiplied; it defaults to 300.
      if( pint == -3600) pint = getIntValue(keyTestPollingInterval, 300);
      return pint;
   }
   
   
   
  /**
   * Retrieves the polling enable flag from the cache.
   * 
   * @param none 
   *
   * @return boolean - the enable value.
   */
   
   static boolean getPollingEnable() {
      
      return getBooleanValue(keyPollingEnable);
   }
     
  /**
   * Retrieves the reboot processing start time value from the cache.
   * 
   * @param none 
   *
   * @return int - the time in minutes since midnight.
   */
   
   static int getRebootStartTime() {

      String value = getStringValue(keyRebootStart);
      if(value == null) {
        // set default value
        value = "2:00";
        bs.logSvc.log(LogService.LOG_WARNING, "Reboot start time default value is set: "+value);
      }
      try {
        // Parses "H:MM" into minutes since midnight, e.g. "2:30" gives 150; a value without ':'
        // makes substring throw StringIndexOutOfBoundsException, which is not caught.
        int val = 60*Integer.parseInt(value.substring(0, value.indexOf(':')))
          + Integer.parseInt(value.substring(value.indexOf(':')+1));
        // Clamps to the last minute of the day, 1439, so "25:00" reads as 23:59.
        if(val>=1440) val = 1439;
        return val;
        }
      catch(NumberFormatException e) {
       // 120 equals the "2:00" default.
       return 120;
      }
   }
   
  /**
   * Retrieves the reboot processing end time value from the cache.
   * 
   * @param none 
   *
   * @return int - the time in minutes since midnight.
   */
   
   static int getRebootEndTime() {

      String value = getStringValue(keyRebootEnd);
      if(value == null) {
        // set default value
        value = "2:00";
        bs.logSvc.log(LogService.LOG_WARNING, "Reboot end time default value is set: "+value);
      }
      try {
        int val = 60*Integer.parseInt(value.substring(0, value.indexOf(':')))
          + Integer.parseInt(value.substring(value.indexOf(':')+1));
        if(val>=1440) val = 1439;
        return val;
        }
      catch(NumberFormatException e) {
       return 120;
      }
   }
   
     
  /**
   * Retrieves the polling processing start time value from the cache.
   * 
   * @param none 
   *
   * @return int - the time in minutes since midnight.
   */
   
   static int getPollingStartTime() {

      String value = getStringValue(keyPollingStart);
      if(value == null) {
        // set default value
        value = "2:00";
        bs.logSvc.log(LogService.LOG_WARNING, "Polling start default value is set: "+value);
      }
      try {
        int val = 60*Integer.parseInt(value.substring(0, value.indexOf(':')))
          + Integer.parseInt(value.substring(value.indexOf(':')+1));
        if(val>=1440) val = 1439;
        return val;
        }
      catch(NumberFormatException e) {
       return 120;
      }
   }
   
  /**
   * Retrieves the polling processing end time value from the cache.
   * 
   * @param none 
   *
   * @return int - the time in minutes since midnight.
   */
   
   static int getPollingEndTime() {

      String value = getStringValue(keyPollingEnd);
      if(value == null) {
        // set default value
        value = "2:00";
        bs.logSvc.log(LogService.LOG_WARNING, "Polling end default value is set: "+value);
      }
      try {
        int val = 60*Integer.parseInt(value.substring(0, value.indexOf(':')))
          + Integer.parseInt(value.substring(value.indexOf(':')+1));
        if(val>=1440) val = 1439;
        return val;
        }
      catch(NumberFormatException e) {
       return 120;
      }
   }
      
      
  /**
   * Retrieves the device enrollment-done flag from the cache.
   * 
   * @param none 
   *
   * @return boolean - set true if Device has been successfully registered.
   */
   
   static boolean getEnroll() {
      
      return getBooleanValue(keyDeviceIDEnrollDone);
   }
   
  /**
   * Updates the device enrollment flag in the cache.<br>
   * This method is called after a successful device enrollment.
   * 
   * @param boolean - set true if enrollment successful
   *
   * @return Boolean - true if successful
   */
   
   static boolean setEnroll(boolean enroll) {
      
      try {
      cprops = getDictionary(PID);
      // Unlike the other setters, returns false here without a log entry when the key is absent.
      if(cprops.put(PVCAGENT_KEY+"/"+keyDeviceIDEnrollDone,
        new Boolean(enroll)) == null) return false;
      }
      catch(Exception e) {
        // trace exception
        bs.logSvc.log(LogService.LOG_ERROR, "Set enroll exception: "+e);
        return false;
        }
           
      setDictionary(PID, cprops);      
      return true;
   }
 
  /**
   * Retrieves the trace level value from the cache.
   * 
   * @param none 
   *
   * @return int - current trace level.
   */
   
    static int getTraceLevel() {
    
      return getIntValue(keyTraceLevel, 0);
    }
   
  /**
   * Retrieves the selection mode value from the cache.
   * 
   * @param none 
   *
   * @return int - current SelectionMode
   */
   
   static int getSelectionMode() {
      
      return getIntValue(keySelectionMode, 2);
   }
   
  /**
   * Retrieves the enroller defined flag from the cache. Returns true if an
   * external program enrolls the devices.
   * 
   * @param none 
   *
   * @return boolean - set true if enroller exists.
   */
   
   static boolean getEnroller() {
      // Stored as an Integer flag, and only the exact value 1 counts as true.
      return (getIntValue(keyExternalEnrollExist, 0)==1);
       
      }
      
  /**
   * Retrieves the path defined for temporary file storage.
   * 
   * @param none 
   *
   * @return String - the name of a directory for temporary files.
   */
   
   static String getTempPath() {
      
      return getStringValue(keyTempPath);
   }
  	
  /**
   * Retrieves the path defined for minimum file systems.
   * 
   * @param none 
   *
   * @return String - the name of a directory for temporary files.
   */
   
   static String getMinimumTempPath() {
      
      return getStringValue(keyMinimumTempPath);
   }
   
  /**
   * Retrieves the User Agent postfix from the cache.
   * 
   * @param none 
   *
   * @return String - the current postfix string.
   */
   
   static String getUserAgentPostfix() {
      
      String value = getStringValue(keyUserAgentPostfix);
      // A missing key makes this throw NullPointerException rather than give an empty postfix.
      if(value.equalsIgnoreCase("none"))
         value = "";
      // A non-empty postfix gets a leading dash, e.g. "abc" becomes "-abc".
      if(!"".equals(value)) value = "-"+value;
      return value;
   }

  /**
   * Retrieves the device class short name value from the cache.
   * 
   * @param none 
   *
   * @return String - device class short name.
   */
   
   static String getDeviceClass() {
      
      return getStringValue(keyDeviceClassShortName);
   }

   /* ------------------------------------------------------ 
      Generic get/set processors
      ------------------------------------------------------ */
  
  /**
   * Gets a String from the dictionary and returns. Suppresses
   * and traces on exception.
   */
   
   static String getStringValue(String key) {
        
      String value = null;
      Dictionary cprops = getDictionary(PID);

       try {
           // Returns null when the key is missing or when the dictionary lookup fails.
           value = (String)cprops.get(PVCAGENT_KEY+"/"+key);
        }
       catch(Exception e) {
        // trace exception
        bs.logSvc.log(LogService.LOG_ERROR, "Exception getting String value for: "+key);
        }

        return value;
    }
	  
  /**
   * Gets a Integer from the dictionary and returns. Suppresses
   * and traces on exception.
   */
   
   static int getIntValue(String key, int defaultValue) {
      
      Dictionary cprops;
      int value = defaultValue;

      try {
            cprops = getDictionary(PID);
            // Auto-unboxing a missing key throws NullPointerException, which is caught, so the
            // default is returned.
            value = (Integer)cprops.get(PVCAGENT_KEY+"/"+key);
           }

    	catch(Exception e) {
          	// trace exception
	        bs.logSvc.log(LogService.LOG_ERROR, "Exception getting int value for: "+key);
         }
         
      return value;
    }
      
  /**
   * Gets a Boolean from the dictionary and returns. Suppresses
   * and traces on exception.
   */
    
    static boolean getBooleanValue(String key) {
       
       Dictionary cprops;
       boolean value = false;

       try  {
           cprops = getDictionary(PID);
           // A missing or non-Boolean value is caught and reads as false.
           value = ((Boolean)cprops.get(PVCAGENT_KEY+"/"+key)).booleanValue();
            }
            
         catch (Exception e) {
           // trace exception
	          bs.logSvc.log(LogService.LOG_WARNING, "Exception getting boolean value for: "+key);
          }
        return value;
     }   
 

   /* ------------------------------------------------------ 
      Misc methods
      ------------------------------------------------------ */
  
   /**
 * Retrieves an array of configurations matching the filter from
 * the configuration admin service. Traces the operation and catches
 * exceptions.
 *
 * @param String - filter String
 *
 * @return Configuration[] - array of Configuration objects, or 
 *         null if none were found.
 */
  static Configuration[] getConfigurations(String filter) {

      Configuration[] configs = null;
      Object configAdminObject = null;

      // first get the ConfigurationAdmin service object
 
                ServiceReference configsr = bc.getServiceReference(CMADMIN_CLASS);
                if(configsr != null) {
           
                // get the ConfigurationAdmin service object
              	    configAdminObject = bc.getService(configsr);
             
              	    ConfigurationAdmin cadmin = (ConfigurationAdmin) configAdminObject;      
                    try {
             	    // list all configurations with matching filter, null for all
             	    configs = cadmin.listConfigurations(filter); 
             	    }
             	    catch (InvalidSyntaxException e) {
             	    bs.logSvc.log(LogService.LOG_ERROR, "InvalidSyntaxException",e);
                    }
		    catch (IOException e) {
              	    bs.logSvc.log(LogService.LOG_ERROR, "IOException",e);
             	    }

                 }
                else {
                   bs.logSvc.log(LogService.LOG_WARNING, "config admin service is null");
                  }
              return configs;


    }

  /**
 * Retrieves the dictionary for pid from the configuration admin service. Traces the operation and catches
 * any exceptions.
 *
 * @param String - target pid
 *
 * @return Dictionary - the configuration dictionary, a new empty 
 *         Dictionary if none was stored, or null on failure.
 */
      static Dictionary getDictionary(String aPid) {
     
       Configuration cfg = null;
       Dictionary cprops = null;
       ServiceReference[] refs = null;
       ServiceReference ref = null;
       String location = null;
       Object configAdminObject = null;

       // Get the service registration to get the location.
       // Location is set if there is a registered service reference for this pid.
       
         
            try {
      		    refs =
      		        bc.getServiceReferences(null, "(" + Constants.SERVICE_PID + "=" + aPid + ")");
                    if(refs == null) {
                       bs.logSvc.log(LogService.LOG_DEBUG, "Service not found, orphaned configuration data");
                      }
                    else {
                   	// Only the first matching registration decides the bundle location bound to
                   	// the configuration.
                   	ref = refs[0];
                   	if(ref == null) {
                         bs.logSvc.log(LogService.LOG_DEBUG, "Service ref not found!");
                        }
                        else location = ref.getBundle().getLocation();
                     }

      // now get the Dictionary for this pid with the current location
 
                ServiceReference configsr = bc.getServiceReference(CMADMIN_CLASS);
                if(configsr != null) {
           
                // get the ConfigurationAdmin service object
              	    configAdminObject = bc.getService(configsr);
             
              	    ConfigurationAdmin cadmin = (ConfigurationAdmin) configAdminObject;      
                    try {
             	     // get the configuration for this pid
             	     cfg = cadmin.getConfiguration(aPid, location);
                     cprops = cfg.getProperties();
                     if(cprops == null) { 
	                   bs.logSvc.log(LogService.LOG_DEBUG, "creating new cprops");
                       // A configuration with no stored properties yields an empty table, so
                       // callers can put into it; null is returned only on failure.
                       cprops = new Hashtable(); 
                       }
                     }
	  	    catch (Exception e) {
	      	    bs.logSvc.log(LogService.LOG_ERROR, "Exception",e);
	     	    }
                 }
                else {
                   bs.logSvc.log(LogService.LOG_DEBUG, "config admin service is null");
                  }                     
            }
            catch (InvalidSyntaxException e) {
                    bs.logSvc.log(LogService.LOG_ERROR, "Exception",e);
            }
               	    	    
      return cprops;
   }

  /**
 * Updates the dictionary for pid in the configuration admin service. Traces the operation and catches
 * any exceptions.
 *
 * @param String - target pid
 *        Dictionary - new dictionary items
 *
 */

    static void setDictionary(String aPid, Dictionary newprops) {
    
       Configuration cfg = null;
       ServiceReference[] refs = null;
       ServiceReference ref = null;
       String location = null;
       Object configAdminObject = null;
     
          bs.logSvc.log(LogService.LOG_DEBUG,"setDictionary() pid = " + aPid + " cprops = " + newprops);
       // Get the service registration to get the location,
       // leave null for orphaned config (unregistered services that had 
       // config data saved).
       
         
            try {
      		    refs =
      		        bc.getServiceReferences(null, "(" + Constants.SERVICE_PID + "=" + aPid + ")");
                    if(refs == null) {
                       bs.logSvc.log(LogService.LOG_DEBUG, "Service not found, orphaned configuration data");
                      }
                    else {
                   	ref = refs[0];
                   	if(ref == null) {
                         bs.logSvc.log(LogService.LOG_DEBUG, "Service ref not found!");
                        }
                        else location = ref.getBundle().getLocation();
                     }

      // now get the Dictionary for this pid and update it
 
            ServiceReference configsr = bc.getServiceReference(CMADMIN_CLASS);
                if(configsr != null) {
           
                // get the service object
              	    configAdminObject = bc.getService(configsr);
             
              	    ConfigurationAdmin cadmin = (ConfigurationAdmin) configAdminObject;      
                    try {
             	     // get the configuration for this pid
             	     cfg = cadmin.getConfiguration(aPid, location);
                     if(cfg.getProperties() == null)
                          bs.logSvc.log(LogService.LOG_DEBUG, "config properties are null, saving new config object");

                     // The whole dictionary is replaced, so callers must pass the full set read
                     // from getDictionary, not just the changed keys.
                     cfg.update(newprops);

                     }
	  	    catch (Exception e) {
	      	    bs.logSvc.log(LogService.LOG_ERROR, "Exception",e);
	     	    }
                 }
                else {
                   bs.logSvc.log(LogService.LOG_WARNING, "config admin service is null");
                  }                         
            }
            catch (InvalidSyntaxException e) {
                    bs.logSvc.log(LogService.LOG_ERROR, "Exception",e);
            }
       	    

   }

private final static String CMADMIN_CLASS = ConfigurationAdmin.class.getName();

}
