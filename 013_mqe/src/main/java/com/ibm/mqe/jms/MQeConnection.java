package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;

/*
 * <p>
 * This class implements an MQe Connection to IBM WebSphere MQ Everyplace
 * <p>
 * The connection may optionally have a client ID, which may be set only
 * once and only before the connection has been used.
 * <p>
 * Once the client ID (if appropriate) has been set, the application
 * controller should construct one or more sessions.
 * <p>
 * All sessions are started when the connection's start() method is called,
 * and stopped when stop() is called
 */
public abstract class MQeConnection implements javax.jms.Connection {
  public static short[] version = {2, 0, 0, 6};            
  // the client id of the connection  
  private String clientId = null;
  // the connections exception listener (may be null) 
  private javax.jms.ExceptionListener listener = null;
  // flags to check that client ID state
  private boolean clientIdFixed = false;
  // the factory that produced this connection
  private MQeConnectionFactory factory = null;
  // the queue manager for this connection
  private MQeQueueManager queueManager = null;
  // hold the sessions for this connection
  private java.util.Vector sessions = new java.util.Vector();
  // connection states
  private static final int STOPPED = 0x1;
  /**
   * States are compared for equality, never tested as bits: CLOSED is 0x3, which equals STOPPED |
   * STARTED, so a mask test would also match a closed connection.
   */
  private static final int STARTED = 0x2;
  private static final int CLOSED = 0x3;
  // the current state of the connection
  private int state = STOPPED;
  
  /**    
   * Default constructor - a JMSException is never thrown.
   */
  MQeConnection() {
    MQeTrace.trace(this,(short)0xe6eb,1114116L);    
    MQeTrace.trace(this,(short)0xe6ea,1114120L);    
  }
  
  /** 
   * Constructor - used by MQeConnectionFactory. 
   * If the factory has a client id, it becomes the client id of
   * this connection.
   */
  MQeConnection(MQeConnectionFactory factory,
                MQeQueueManager queue) {
    MQeTrace.trace(this,(short)0xe6e9,1114116L);    
    this.factory = factory;
    this.queueManager = queue;
    // see if a clientID was specified as a factory attribute
    // if it was, then set the client id for this connection
    
    String cid = factory.getClientID();
    // On a new connection none of setClientID's checks can fail for a non-null id, so the catch
    // only traces.
    if ( cid != null ) {
      try {
        setClientID(cid);
      } catch ( JMSException e ) {
        MQeTrace.trace(this,(short)0xe6e8,98304L,e);       
      }
    }
    MQeTrace.trace(this,(short)0xe6e7,1114120L);
  }
  
  /** Get the client id of this connection. */
  public String getClientID() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6e6,1114120L,clientId);    
    if (state == CLOSED) {
      javax.jms.IllegalStateException e = 
        new javax.jms.IllegalStateException
          ("Connection is closed, cannot create session");
      MQeTrace.trace(this,(short)0xe6bc,98304L);
      throw e;
    }
    return clientId;
  }

  /** Set the client id of this connection. */
  public void setClientID(String clientId) throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6e5,1114116L);    
    // The checks run in this order: a used connection rejects any id, then null is rejected, then
    // a second set is rejected. The finally traces the exit whether or not one throws.
    try {             
      // throw an exception if the connection has already been used
      if ( clientIdFixed ) {
        javax.jms.IllegalStateException e =
          new javax.jms.IllegalStateException
            ("can't set clientID after connection has been used");
        MQeTrace.trace(this,(short)0xe6e4,98304L,e);
        throw e;
      }
      if ( clientId == null) {
        javax.jms.InvalidClientIDException e =
          new javax.jms.InvalidClientIDException
            ("setClientID(null) is not allowed");
        MQeTrace.trace(this,(short)0xe6e3,98304L,e);
        throw e;                
      }
      // the clientID may only be set once:
      if ( this.clientId != null ) {
        javax.jms.IllegalStateException e =
          new javax.jms.IllegalStateException
            ("Resetting the clientID is not allowed");
        MQeTrace.trace(this,(short)0xe6e2,98304L,e,clientId);        
        throw e;
      }
      // This is reached only when the id was unset and the connection unused; after it, every
      // further call throws.
      this.clientId = clientId;     
      MQeTrace.trace(this,(short)0xe6e1,1114120L,clientId);
    }
    finally {
      MQeTrace.trace(this,(short)0xe6e0,1114120L);
    }
  }

  /** Get meta data for this connection. */
  public javax.jms.ConnectionMetaData getMetaData() throws javax.jms.JMSException {    
    MQeTrace.trace(this,(short)0xe6df,3211264L);
    if (state == CLOSED) {
      javax.jms.IllegalStateException e = 
        new javax.jms.IllegalStateException
          ("Connection is closed, cannot create session");
      MQeTrace.trace(this,(short)0xe6bb,98304L);
      throw e;
    }
    MQeConnectionMetaData meta = new MQeConnectionMetaData();
    return meta;
  }

  /** Set the listener for this connection. */
  public void setExceptionListener(javax.jms.ExceptionListener listener) 
    throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6de,1114116L);    
    if (state == CLOSED) {
      javax.jms.IllegalStateException e = 
        new javax.jms.IllegalStateException
          ("Connection is closed, cannot create session");
      MQeTrace.trace(this,(short)0xe6ba,98304L);
      throw e;
    }
    // Setting a listener counts as using the connection. null is accepted and removes the
    // listener.
    this.listener = listener;    
    // the client id can no longer be set after this
    fixClientId();
    MQeTrace.trace(this,(short)0xe6dd,1114120L);
  }

  /** Get the listener for this connection. */
  public javax.jms.ExceptionListener getExceptionListener() 
    throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6dc,3211264L);
    if (state == CLOSED) {
      javax.jms.IllegalStateException e = 
        new javax.jms.IllegalStateException
          ("Connection is closed, cannot create session");
      MQeTrace.trace(this,(short)0xe6b9,98304L);
      throw e;
    }
    return listener;
  }
  
  /** start the connection  */  
  public synchronized void start() 
    throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6db,1114116L);    
    // start() on a started connection does nothing; only a closed one throws.
    try {
      if ( state == CLOSED ) {
        javax.jms.IllegalStateException e = 
          new javax.jms.IllegalStateException("Connection is closed, cannot start it");
        MQeTrace.trace(this,(short)0xe6da,98304L,e);
        throw e;
      }
      if ( state == STOPPED ) {
        // go through all of the connections sessions and start them 
        int size = sessions.size();
        MQeTrace.trace(this,(short)0xe6d9,3211264L,new Integer(size));
        // Sessions are started before the state changes. If one throws, the state stays STOPPED
        // and the client id stays settable, though earlier sessions have already had start()
        // called.
        for ( int i = 0; i < size; i++ ) {
          ((MQeSession)sessions.elementAt(i)).start();
        }
        // the client id can no longer be set after this
        fixClientId();
        state = STARTED;
        MQeTrace.trace(this,(short)0xe6d8,3211264L);
      }  
      else {
        MQeTrace.trace(this,(short)0xe6d7,3211264L);
      }
    }
    finally {
      MQeTrace.trace(this,(short)0xe6d6,1114120L);
    }
  }

  /** Stop the connection. */
  public synchronized void stop() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6d5,1114116L);
    // stop() does nothing unless the connection is STARTED, and it leaves the client id flag
    // alone.
    try {
      if ( state == CLOSED ) {
        javax.jms.IllegalStateException e = 
          new javax.jms.IllegalStateException("Connection is closed, cannot stop it");
        MQeTrace.trace(this,(short)0xe6d4,98304L,e);
        throw e;
      }
      if ( state == STARTED ) {
        // go through all of the connections sessions and stop them 
        int size = sessions.size();
        MQeTrace.trace(this,(short)0xe6d3,3211264L,new Integer(size));
        for ( int i = 0; i < size; i++ ) {
          ((MQeSession)sessions.elementAt(i)).stop();
        }    
        state = STOPPED;
        MQeTrace.trace(this,(short)0xe6d2,3211264L);
      }
      else {
        MQeTrace.trace(this,(short)0xe6d1,3211264L);
      }
      
    }
    finally {
      MQeTrace.trace(this,(short)0xe6d0,1114120L);
    }
  }

  /** 
   * Close the connection. 
   * <p>
   * All of the child sessions are closed and then the
   * MQe queue manager is released
   */
  public synchronized void close() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe6cf,1114116L);    
    try {
      // A second close() does nothing except trace.
      if ( state != CLOSED ) {
        // go through all of the connections sessions and close them 
        int size = sessions.size();
        MQeTrace.trace(this,(short)0xe6ce,3211264L,new Integer(size));
        for (int i = 0; i < size; i++ ) {
          ((MQeSession)sessions.elementAt(i)).close( false );
        }
        // reset the session list
        this.sessions = new java.util.Vector();

        // wait for the factory's shutdown delay before releasing the queue manager
        java.lang.Thread.sleep(factory.getShutdownDelay());

        // This decrements the connection count shared by all factories, and the last connection to
        // close stops the queue manager. If a session close or the sleep throws (an interrupt
        // included), this line and the state change are skipped.
        factory.connectionClosed();
        // The state is set last, so the connection still reads as not closed until the queue
        // manager has been released.
        state = CLOSED;
        MQeTrace.trace(this,(short)0xe6cd,3211264L);
      }  
      else {
        MQeTrace.trace(this,(short)0xe6cc,3211264L);
      }
    }
    catch ( Exception e ) {
      // Every failure, a JMSException from a session included, is rethrown as a new JMSException
      // with the original linked.
      javax.jms.JMSException ex =
        new javax.jms.JMSException("error releasing the MQe queue manager");
      MQeTrace.trace(this,(short)0xe6cb,98304L,ex,e);
      ex.setLinkedException(e);
      throw ex;
    }
    finally {
      MQeTrace.trace(this,(short)0xe6ca,1114120L);
    }
  }

  /** Add a session to the connection - this is a child of the connection. */
  synchronized void addSession(MQeSession session) {
    // Synchronized with start(), stop() and close(), so the list cannot change while they walk it.
    MQeTrace.trace(this,(short)0xe6c9,65540L);    
    sessions.addElement(session);
    MQeTrace.trace(this,(short)0xe6c8,65544L);
  }
  
  /** Remove a session from the connection - this is a child of the connection. */
  synchronized void removeSession(MQeSession session) {
    MQeTrace.trace(this,(short)0xe6c7,65540L);    
    // Removing a session that is not in the list does nothing.
    sessions.removeElement(session);
    MQeTrace.trace(this,(short)0xe6c6,65544L);
  }

  /** Callback method to pass an exception to the connection's exception listener. */
  synchronized void reportException( javax.jms.JMSException exception ) {
    // Synchronized, so listener calls never overlap for one connection.
    MQeTrace.trace(this,(short)0xe6c5,1114116L);
    // execute the listener (if there is one)
    if ( listener != null ) {
      try {
        // Anything the listener throws is traced and swallowed, so it never reaches the code
        // reporting the error.
        listener.onException( exception );
      }
      catch ( Throwable t ) {
        // users exception listener threw an exception
        MQeTrace.trace(this,(short)0xe6c4,98304L,t);        
      }
    }
    else {
      // there is no listener 
      MQeTrace.trace(this,(short)0xe6c3,2162688L);      
    }
    MQeTrace.trace(this,(short)0xe6c2,1114120L);
  }
   
  /** set the internal 'client id is fixed' flag */
  void fixClientId() {
    MQeTrace.trace(this,(short)0xe6c1,1114116L);
    // The flag only ever goes from false to true and is never reset.
    this.clientIdFixed = true;
  }

  /** return true if the connection's state is started */
  boolean isStarted() {
    MQeTrace.trace(this,(short)0xe6c0,2162688L,new Boolean(state == STARTED));
    return state == STARTED;
  }

  /** return true if the connection's state is closed */
  boolean isClosed() {
    MQeTrace.trace(this,(short)0xe6bf,2162688L,new Boolean(state == CLOSED));
    return state == CLOSED;
  }

  /** Get the queue manager for this connection */
  MQeQueueManager getQueueManager() {
    MQeTrace.trace(this,(short)0xe6be,2162688L);
    return queueManager;
  }

  /** get the factory that created this connection */
  MQeConnectionFactory getFactory() {
    MQeTrace.trace(this,(short)0xe6bd,2162688L);
    return factory;
  }
  
}
