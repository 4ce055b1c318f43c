package com.ibm.mqe;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 *  A class similar to java.util.Properties whose properties can be read from
 *  and written to MQeFields objects.
 *
 */
public final class MQeProperties implements MQePropertyProvider {

    /**
     * The current version of the class.
     */	
    public static short[] version = {2,0,0, 6};

    /**
     *  Hashtable which contains ALL the MQe global properties set by setGlobalProperty() and
     *  which ALL MQe instances share (including ones that load their own properties).
     */
    private static final Hashtable _globalHashtable = new Hashtable(10);

    /**
     *  Hashtable which contains the properties for this MQeProperties instance
     */
    private final Hashtable _hashtable = new Hashtable(10);


    /**
     * Creates a new empty properties object
     */
    public MQeProperties() {
        super();
    }

    /**
     * Creates a new properties object from an existing MQeFields object
     *
     * Iterates through the fields object and tries to add each entry as a Unicode
     * string property. Any entries which throw exceptions (because they are not
     * Unicode strings) are ignored.
     *
     * @param fields The MQeFields object containing the properties.
     */
    public MQeProperties(MQeFields fields) {

        // iterate through all entries in the fields object
        Enumeration allTags = fields.fields();

        // A tag whose value is null or not readable as Unicode is skipped without error, so the
        // result may hold fewer entries than the fields object.
        while (allTags.hasMoreElements()) {

            // get the name of the next entry
            String nextTag = (String)allTags.nextElement(); 

            try {

                // get the entry (converted to a Unicode string)
                String value = fields.getUnicode(nextTag);

                // if the entry has a value, then add the property
                if (null != value) {
                    setProperty(nextTag, value);
                }

            } catch (Exception e) {

                // the entry was not a Unicode string, so ignore it
            }
        }
    }


    /**
     * Safely gets a global MQe property.
     *
     * @param  name The name of the property.
     * @return The property value.
     */
    public final static String getGlobalProperty(String name) {

        // check the private, global properties first
        String prop = (String)_globalHashtable.get(name);

        // if it was not found, then check the Java system properties
        if (null == prop) {
            // The global table is checked before Java system properties, so a global setting hides
            // a system property of the same name.
            prop = System.getProperty(name);
        }

        return prop;
    }


    /**
     * Safely sets a global MQe property.
     *
     * @param  name The name of the property.
     * @param  value The value to set.
     */
    public final static void setGlobalProperty(String name, String value) {
        // Hashtable rejects a null name or value with NullPointerException; setProperty has the
        // same limit.
        _globalHashtable.put(name, value);
    }


    /**
     * Safely gets the global property names.
     *
     * @return The Enumeration of the global property names.
     */
    public final static Enumeration getGlobalPropertyNames() {
        return (Enumeration)_globalHashtable.keys();
    }
     

    /**
     * Gets an instance property from this MQe instance. Instance properties
     * override global properties of the same name.
     *
     * @param  name The property name.
     * @return The property value.
     */
    public final String getProperty(String name) {

        // check for an instance property
        String prop = (String)_hashtable.get(name);

        // if no instance property exists, then fall back to the
        // global and system properties
        if (null == prop) {
            // Resolution order is instance value, then global value, then system property.
            prop = getGlobalProperty(name);
        }

        return prop;
    }


    /**
     * Sets an instance property for this MQe instance.
     *
     * @param  name The property name.
     * @param  value The value to set for the property.
     * 
     */
    public final void setProperty(String name, String value) {
        _hashtable.put(name, value);
    }


    /**
     * Safely gets the property names for this MQe instance.
     *
     * @return The Enumeration of the property names.
     */
    public final Enumeration getPropertyNames() {
        // Only instance property names are listed, never global ones.
        return (Enumeration)_hashtable.keys();
    }


    /**
     *  Write an MQeProperties object's contents into an MQeFields object.
     *  Only the instance properties, not the global properties, are added.
     */
    public final MQeFields toMQeFields() {

        // create new MQeFields object to hold properties.
        MQeFields fields = new MQeFields();

        // iterate through the property names, adding them into the MQeFields object
        Enumeration pNames = this.getPropertyNames();
        while (pNames.hasMoreElements()) {

            String name = (String)pNames.nextElement();

            // get the named property, converted to a string
            String value = this.getProperty(name);

            // add the property into the MQeFields object
            try {
                // Each name comes from the instance table, so getProperty returns the instance
                // value here and never falls back to a global one.
                fields.putUnicode(name, value);
            } catch (Exception e) {
                // ignore, should not happen
            }
        }

        return fields;
    }

}
