package com.ibm.mqe;

/**
 * An interface for a component which provides MQe property values.
 */
public interface MQePropertyProvider {

    /**
     * The current version of the class.
     */	
    public static short[] version = {2,0,0, 6};

    /**
     * Returns the value of an MQe property.
     *
     * @param name The name of the property to retrieve.
     * @return The value of the property.
     */
    public String getProperty(String name);

}
