package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeTrace;

/**
 * This class provides meta data for MQe in the context of this
 * JMS implementation.
 */
public class MQeConnectionMetaData implements javax.jms.ConnectionMetaData {
  public static short[] version = {2, 0, 0, 6};            
  /** The version of JMS specified in the JMS specification. */
  private static final String JMS_VERSION = "1.0.2b";
  /**
   * The ints carry only 1.0; the "2b" in JMS_VERSION has no numeric form.
   */
  private static final int JMS_MAJOR      = 1;
  private static final int JMS_MINOR      = 0;
  /** The provider name. */
  private static final String PROV_NAME = "IBM WebSphere MQ Everyplace";
  /** Supported JMSX properties. */
  private static final String[] SUPPORTED_JMSX = {"JMSXRcvTimestamp",
                                                  "JMSXGroupID",
                                                  "JMSXGroupSeq"};
  
  /** Get the version of JMS defined in the JMS specification. */
  public String getJMSVersion() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe5d3,3211264L,JMS_VERSION);          
    return JMS_VERSION;    
  }
 
  /** Get the JMS major version number. */
  public int getJMSMajorVersion() throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe5d2,3211264L,new Integer(JMS_MAJOR));            
    return JMS_MAJOR;
  }
 
  /** Get the JMS minor version number. */
  public int getJMSMinorVersion() throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe5d1,3211264L,new Integer(JMS_MINOR));            
    return JMS_MINOR;
  }

  /** Get the JMS provider name. */
  public String getJMSProviderName() throws javax.jms.JMSException {   
    MQeTrace.trace(this,(short)0xe5d0,3211264L,PROV_NAME);          
    return PROV_NAME;
  }
  
  /** Get the provider version. */
  public String getProviderVersion() throws javax.jms.JMSException {
    String version = String.valueOf(MQe.version[0]) + "." + 
                     MQe.version[1]                 + "." +
                     MQe.version[2]                 + "." +
                     MQe.version[3];
    MQeTrace.trace(this,(short)0xe5cf,3211264L,version);          
    return version;
  }

  /** Get the provider major version number. */
  public int getProviderMajorVersion() throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe5ce,3211264L,new Integer(MQe.version[0]));          
    return MQe.version[0];
  }
 
  /** Get the provider minor version number. */
  public int getProviderMinorVersion() throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe5cd,3211264L,new Integer(MQe.version[1]));                
    return MQe.version[1];
  }

  /** Get the JMSX property names that are supported. */
  public java.util.Enumeration getJMSXPropertyNames() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe5cc,1114116L);                         
    // A new Vector is built on each call, so every Enumeration returned starts at the first name.
    java.util.Vector elements = new java.util.Vector( SUPPORTED_JMSX.length) ;    
    for ( int i = 0; i < SUPPORTED_JMSX.length; i++ ) {
      elements.addElement(SUPPORTED_JMSX[i]);
    }
    MQeTrace.trace(this,(short)0xe5cb,1114120L,JMS_VERSION);                         
    return elements.elements();   
  }
  
  /** Prints the meta data to a display friendly string format. */
  public String toString() {
    MQeTrace.trace(this,(short)0xe5ca,1114116L,JMS_VERSION);            
    StringBuffer meta = new StringBuffer();        
    // If a getter throws, the text built so far is returned.
    try {    
      meta.append("ConnectionMetaData. JMSVersion=");
      meta.append(this.getJMSVersion());
      meta.append(", Provider=");
      meta.append(this.getJMSProviderName());
      meta.append(", ProviderVersion=");
      meta.append(this.getProviderVersion());      
    }
    catch (javax.jms.JMSException e) {
      MQeTrace.trace(this,(short)0xe5c9,98304L,e);                  
    }
    MQeTrace.trace(this,(short)0xe5c8,1114120L,JMS_VERSION);                  
    return meta.toString(); 
  }
}
