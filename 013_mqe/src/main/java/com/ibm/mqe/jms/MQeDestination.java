package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.StringTokenizer;

/** This class implements an MQe destination in IBM WebSphere MQ Everyplace. */
public class MQeDestination implements javax.jms.Destination {
  public static short[] version = {2, 0, 0, 6};            
  private static final long serialVersionUID = 1L;
  
  /** The queue manager this destination is pointing to, or null. */
  String targetMQeQueueManager = null;
  /** The queue in the target queue manager. */
  String targetMQeQueue = null;
  /** Description of the destination. */
  String description = null;
  
   /** Empty constructor. */
  MQeDestination() {
    MQeTrace.trace(this,(short)0xe56f,1114116L);            
    MQeTrace.trace(this,(short)0xe56e,1114120L);
  }
  
  /** Constructor taking a name for the destination, "queue" or "queueManager+queue". */
  public MQeDestination( String name ) throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe565,1114116L);    
    try {
      String qmName = null;
      String queueName = null;
      if ( name != null ) {
        // The name is split on '+'. StringTokenizer drops empty tokens, so "+Q" and "Q+" both give
        // queue Q with no queue manager, and "QM+Q+X" gives QM and Q with X ignored.
        StringTokenizer tokens = new StringTokenizer(name,"+");
        if ( tokens.countTokens() > 1 ) {
          qmName = (String)tokens.nextToken();
          queueName = (String)tokens.nextToken();
        }
        else if ( tokens.hasMoreTokens() ) {
          queueName = (String)tokens.nextToken();
        }
      }
      // A null or empty name leaves queueName null, which checkValid rejects. The fields are set
      // only after it passes.
      checkValid(qmName,queueName);
      this.targetMQeQueueManager = qmName;
      this.targetMQeQueue = queueName;
    }
    finally {
      MQeTrace.trace(this,(short)0xe564,1114120L);
    }
  }
  
  /** Constructor that takes in a queue manager name and a queue name in that queue manager. */
  public MQeDestination(String queueManagerName,
                        String queueName) 
    throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe56d,1114116L);            
    try {
      // The same checks as the single-name form, so a null queue manager name is allowed.
      checkValid(queueManagerName,queueName);
      this.targetMQeQueueManager = queueManagerName;
      this.targetMQeQueue = queueName;
    }
    finally {
      MQeTrace.trace(this,(short)0xe569,1114120L);
    }
  }    
     
  /** Set the description of the destination. */
  public final void setDescription(String value) {
    MQeTrace.trace(this,(short)0xe568,3211264L,value);
    description = value;
  }

  /** Get the description of the destination. */
  public final String getDescription() {
    MQeTrace.trace(this,(short)0xe567,3211264L,description);
    return description;
  }
  
  private void checkValid(String qMgrName,String qName)
    throws javax.jms.InvalidDestinationException {
    // A queue manager name is optional, but when given it must be non-blank and valid.
    if ( qMgrName != null ) {
      if ( qMgrName.trim().equals("") || 
           (!MQeJMSUtilityMethods.isValidMQeName(qMgrName)) ) {
        javax.jms.InvalidDestinationException e =
          new javax.jms.InvalidDestinationException("invalid queue manager name");          
        MQeTrace.trace(this,(short)0xe56c,98304L,e);            
        throw e;      
      }
    }
    // the queue name must be specified
    if ( qName != null && !qName.trim().equals("") ) {
      if ( !MQeJMSUtilityMethods.isValidMQeName(qName) ) {
        javax.jms.InvalidDestinationException e =
          new javax.jms.InvalidDestinationException("invalid queue name");          
        MQeTrace.trace(this,(short)0xe56a,98304L,e);            
        throw e;      
      }
    }
    else {
      javax.jms.InvalidDestinationException e =
        new javax.jms.InvalidDestinationException("null/zero-length queue name");          
      MQeTrace.trace(this,(short)0xe56b,98304L,e);            
      throw e;      
    }       
  }
}
