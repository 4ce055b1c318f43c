/*
 * Applies pushed configuration values to the OSGi Configuration Admin store. processMSProperties
 * splits the input: keys starting with /smf/ are grouped by PID and merged into that PID's
 * dictionary through DefaultData, while keys starting with /smf_f/ are grouped by factory PID and
 * scope and merged into the one factory configuration matching both. In each key a type letter
 * selects whether the string value is kept or converted to Integer, Boolean or Long.
 */
package com.ibm.osg.service.deviceagent;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.log.LogService;

public class DeviceAgentProperties {

  private final static String copyrightString = "(C) Copyright Acme Systems Inc., an Example Company 2000";

  /**
   * Resolves the ConfigurationAdmin class once and caches it in configAdminClass; if it cannot be
   * loaded, loadClass raises NoClassDefFoundError and class initialization fails.
   */
  private static final String CMADMIN_CLASS = (DeviceAgentProperties.configAdminClass == null ? (DeviceAgentProperties.configAdminClass = loadClass("org.osgi.service.cm.ConfigurationAdmin")) : DeviceAgentProperties.configAdminClass).getName();

  private static final String smfMSProperty = "/smf/";
  /**
   * "/smf_f/" differs from "/smf/" at its fifth character, so no key matches both prefixes and the
   * order of the two startsWith tests does not matter.
   */
  private static final String smfMSFactoryProperty = "/smf_f/";
  private static final String factoryScopeName = "factoryScope";

  private BundleContext bc;
  private BundleService bs;
  private DeviceAgentLog log;

  static Class configAdminClass;

  DeviceAgentProperties(BundleContext bc, BundleService bs, DeviceAgentLog log) throws PvCException {

    this.bc = bc;
    this.bs = bs;
    this.log = log;
  }

  //--------------------------------------------------------------
  // Configuration Admin
  //--------------------------------------------------------------
  /****************************************************/
  /* Split properties into ManagedService [/smf/] and */
  /* ManagedServiceFactory [/smf_f/] variables        */
  /****************************************************/
  void processMSProperties(Hashtable props) {

    log.print(LogService.LOG_DEBUG, "processMSProperties() props = "+props);
    Hashtable msProps = new Hashtable();
    Hashtable msFacProps = new Hashtable();

    Enumeration keys = props.keys();

    // Keys matching neither prefix are ignored, and each setter runs only when at least one key of
    // its kind was found.
    for (int i = 0; i < props.size(); i++) {
      String key = (String)keys.nextElement();
      if (key.startsWith(smfMSProperty))
        msProps.put(key, props.get(key));
      else if (key.startsWith(smfMSFactoryProperty))
        msFacProps.put(key, props.get(key));
    }
    if (msProps.size() > 0)
      setMSProperties(msProps);

    if (msFacProps.size() > 0)
      setMSFactoryProperties(msFacProps);
  }

  /* process all the remaining MS properties */
  void setMSProperties(Hashtable props) {

    log.print(LogService.LOG_DEBUG, "setMSProperties() props = "+props);
    Dictionary cprops = null;
    String pid = null;
    Object value = null;
    int size;
    boolean nextpass = true;

    Hashtable propVal=new Hashtable();

    // Each pass takes the PID of the first key enumerated, converts and removes every key with
    // that PID, and requests another pass if a different PID was seen; the loop ends once every
    // PID has had its own pass and write.
    while (nextpass) {
      nextpass = false;
      String save_pid = null;
      size = props.size();

      Enumeration keys = props.keys();

      for (int i = 0; i < size; i++) {
        String keystr = (String)keys.nextElement();

        value = props.get(keystr);
        // For "/smf/net/i/port" the key becomes "net/i/port", giving pid "net", type "i" and key
        // "port".
        String key = keystr.substring(smfMSProperty.length());
        log.print(LogService.LOG_DEBUG, "setMSProperties() keystr = "+keystr+" value = "+value+" key = "+key);
        StringTokenizer st = new StringTokenizer(key, "/");
        pid = st.nextToken();
        String type = st.nextToken();
        // Switching the delimiter to "=" returns the rest of the string from the slash after the
        // type, such as "/port", and substring(1) drops that slash, so a name may contain slashes
        // but stops at any "=".
        key = st.nextToken("=").substring(1);

        log.print(LogService.LOG_DEBUG, "setMSProperties() pid = "+pid+" dataType = "+type+" key = "+key);
        if (save_pid == null ) {
          log.print(LogService.LOG_DEBUG, "setMSProperties() save_pid was null, assigning to pid = "+pid);
          save_pid = pid;
        }
        if (save_pid.equals(pid)) {
          // Type letters are case-insensitive: s keeps the string, i, b and l parse it as Integer,
          // Boolean or Long, and any other letter stores the value unconverted; text that is not a
          // valid number throws NumberFormatException.
          if (type.equalsIgnoreCase("s")) {
            propVal.put(key, (String)value);
          } else if (type.equalsIgnoreCase("i")) {
            propVal.put(key, new Integer((String)value));
          } else if (type.equalsIgnoreCase("b")) {
            propVal.put(key, new Boolean((String)value));
          } else if (type.equalsIgnoreCase("l")) {
            propVal.put(key, new Long((String)value));
          } else {
            propVal.put(key, value); // store unconverted
          }
          props.remove(keystr);
        } else
          nextpass = true;
      }

      // The converted values are merged into the dictionary returned by DefaultData.getDictionary
      // and that dictionary is saved back with setDictionary; propVal is then cleared so this
      // PID's values do not reach the next pass.
      cprops = DefaultData.getDictionary(save_pid);
      log.print(LogService.LOG_DEBUG, "setMSProperties() CM properties for pid "+save_pid+" = "+cprops);
      Enumeration vkeys = propVal.keys();
      for (int j = 0; j < propVal.size(); j++) {
        String k = (String)vkeys.nextElement();
        setProperty(cprops,k,propVal.get(k));
      }
      log.print(LogService.LOG_DEBUG, "setMSProperties() saving properties for pid = "+pid+" properties = "+cprops);
      DefaultData.setDictionary(save_pid,cprops);
      propVal.clear();
    }
  }

  void setMSFactoryProperties(Hashtable props) {

    Object value = null;
    Hashtable propVal = new Hashtable();
    int size;
    boolean nextpass=true;

    String pid = null;
    String scope = null;

    while (nextpass) {
      nextpass=false;
      size=props.size();
      String save_pid = null;
      String save_scope = null;

      Enumeration keys = props.keys();

      for (int i = 0; i < size; i++) {
        String keystr = (String)keys.nextElement();
        // Factory keys add a scope segment: "/smf_f/svc/s/east/name" yields pid "svc", type "s",
        // scope "east" and key "name", and one pass collects the keys that share both pid and
        // scope.
        String key =  keystr.substring(smfMSFactoryProperty.length());
        StringTokenizer st = new StringTokenizer(key, "/");
        pid = st.nextToken();
        String type = st.nextToken();
        scope = st.nextToken();
        key = st.nextToken("=").substring(1);

        log.print(LogService.LOG_DEBUG, "setMSFactoryProperties() pid = "+pid+" type = "+type+" scope = "+scope+" key = "+key+" value = "+value);

        if ((save_pid == null) && (save_scope == null)) {
          save_pid = pid;
          save_scope = scope;
        }

        if ((save_pid.equals(pid)) && (save_scope.equals(scope))) {

          value = props.get(keystr);

          if (type.equalsIgnoreCase("s")) {
            propVal.put(key, (String)value);
          } else if (type.equalsIgnoreCase("i")) {
            propVal.put(key, new Integer((String)value));
          } else if (type.equalsIgnoreCase("b")) {
            propVal.put(key, new Boolean((String)value));
          } else if (type.equalsIgnoreCase("l")) {
            propVal.put(key, new Long((String)value));
          } else {
            propVal.put(key, value); // store unconverted
          }
          props.remove(keystr);
        } else
          nextpass=true;
      }

      // look up the factory configuration for this pid and scope

      String aFilter = "(&(service.factoryPid="+save_pid+")" + "(" + factoryScopeName + "="+save_scope +"))";

      // The filter selects configurations whose service.factoryPid and factoryScope match the
      // saved pair, for example "(&(service.factoryPid=svc)(factoryScope=east))".
      Configuration[] configs = DefaultData.getConfigurations(aFilter);

      // A null result returns at once, so groups left for later passes are not applied.
      if (configs == null) {
        log.print(LogService.LOG_ERROR,
                  "setMSFactoryProperties() Configuration Object is null: for aFilter = " + aFilter);
        return; }

      // Only an exact single match is updated; no match or several matches are logged as errors
      // and this group's values are dropped.
      if (configs.length < 1){
        log.print(LogService.LOG_ERROR,
                  "setMSFactoryProperties() Configuration Factory not found: PID: " + save_pid + " Scope: " + save_scope);

      } else if (configs.length > 1) {
        log.print(LogService.LOG_ERROR,
                  "setMSFactoryProperties() Multiple Configuration Factories found for " + save_pid + " and " + save_scope);

      } else {
        // Get the configurations properties and add the scope properties to it
        Dictionary cprop = configs[0].getProperties();
        // A configuration that has never been updated has no properties yet, so an empty table
        // serves as the base.
        if (cprop == null) {
          cprop =  new Hashtable();
        }

        Enumeration vkeys = propVal.keys();

        for (int j = 0; j < propVal.size(); j++) {
          String k = (String)vkeys.nextElement();
          value = propVal.get(k);
          setProperty(cprop, k, value);
        }

        try {
                    /* Update the Configuration with this new property  */
          configs[0].update(cprop);

        } catch(IOException e) {
          // A failed update is only logged, and the loop goes on to the next group.
          log.print(LogService.LOG_WARNING, e + "IOException caught in Properties: setMSFactoryProperties");
        }
      }
      propVal.clear();
    } // while nextpass
  }

  /**
   * Stores value under key, replacing any earlier value; an exception from put, such as a
   * Hashtable rejecting null, is logged as a warning rather than thrown.
   */
  void setProperty(Dictionary cprops, String key, Object value) {

    log.print(LogService.LOG_DEBUG, "setProperty() cprops = "+cprops+" key = "+key+" value = "+value);
    Object temp;
    try {
      if ((temp = (Object)cprops.get(key)) == null) {
        log.print(LogService.LOG_DEBUG, "setProperty() temp is null, using temp = value");
        temp = value;
      }
      log.print(LogService.LOG_DEBUG, "setProperty() saving key and value.");
      cprops.put(key, value);      // save the new one
    } catch (Exception e) {
      log.print(LogService.LOG_WARNING, e +" Set Configuration Data error, key ["+key+"] and value ["+value+"]");
    }
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the method can be used
   * in a static field initializer.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
