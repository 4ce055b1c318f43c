/*
 * Delivers a session's queued asynchronous message events to their JMS listeners on a dedicated
 * thread. The run loop blocks in waitForEvent on this object's monitor, then goes through
 * getReceiver, getNextEvent, getMessage and deliverMessage to hand one event to one listener per
 * pass. asyncActive is set when a wait ends and cleared after each pass, and callers of
 * waitForStop block on it until the current delivery finishes. Failures at each step are passed to
 * the connection's reportException instead of being thrown. The loop ends once the session has no
 * async listeners or is closed, and the thread then removes itself from the session.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.MessageListener;

/**
 * An  MQeAsyncThread handles async message delivery for each MQeSession
 */

public class MQeAsyncThread extends Thread
{
    public static short[] version = { 2, 0, 0, 6 };

    private MQeSession       session   = null;
    /**
     * Taken from the session once, at construction, and used only to report exceptions.
     */
    private MQeConnection    connection = null;
    /**
     * True from the moment waitForEvent returns until the end of that pass; waitForStop waits
     * while it is true.
     */
    private boolean          asyncActive = false;
    /**
     * The receiver served in the latest pass. It is not reset between passes, so waitForStop
     * compares against the last receiver used.
     */
    private MQeQueueReceiver receiver = null;
    
    public MQeAsyncThread( MQeSession session ) 
    {
    	MQeTrace.trace( this, (short) -6201, 1114116L );
      this.session = session;
      connection = session.getConnection();
    	MQeTrace.trace( this, (short) -6202, 1114120L );
    }
    
    
    // the run (thread entry) method
    
    public void run()
    {
     	MQeTrace.trace( this, (short) -6203, 65540L );
      for ( ; ; ) 
      {
        waitForEvent( );

        // waitForEvent also returns on these two conditions, so they must be checked before
        // assuming an event is pending.
        if ( session.getNumAsyncListeners( )  == 0 )
        {
           	MQeTrace.trace( this, (short) -6204, 2162688L );
          break;
        }
        if ( session.isClosed( ))
        {
           	MQeTrace.trace( this, (short) -6205, 2162688L );
          break;
        }
        MQeTrace.trace( this, (short) -6206, 2162688L, new Integer( session.getNumAsyncEvents( )) );
        receiver = getReceiver( );
        // A null receiver has already been reported by getReceiver; the pass still falls through
        // to clear asyncActive.
        if ( receiver != null )
        {          
          MQeMessageEvent event = getNextEvent( receiver );
          
          if ( event != null )
          {
            MQeFields msgFields = event.getMsgFields( );
            String queueManagerName = event.getQueueManagerName( );
            String queueName = event.getQueueName( );
            MQeTrace.trace( this, (short) -6207, 2162688L, new StringBuffer( ).append( queueManagerName ).append( "/" ).append( queueName ).toString( ) );            
            
            MessageListener listener = receiver.getListener( );
            // The event has already been taken from the receiver, so with no listener it is traced
            // and not delivered.
            if ( listener != null )
            {            
              MQeMessage message = getMessage( receiver, msgFields );
              if ( message != null )   
              {
                deliverMessage( listener, message );
              }
            }
            else MQeTrace.trace( this, (short) -6208, 2162688L );                       
          }
        }
        // Cleared and signalled after every pass, including failed ones, so a waiting stop is
        // never left blocked on a finished delivery.
        asyncActive = false;
        notifyListener( );
      }      
      // Reached only after the loop exits: waitForEvent set asyncActive, so a waiting stop is
      // released here too.
      asyncActive = false;
      notifyListener( );
      session.removeAsyncThread( );
     	MQeTrace.trace( this, (short) -6209, 65544L );      
    }


    /** 
     * GetReceiver get the next async receiver from the session list
     */  
    MQeQueueReceiver getReceiver( )
    {
     	MQeTrace.trace( this, (short) -6210, 65540L );

      MQeQueueReceiver receiver = null;

      MQeMessageConsumer consumer = session.getNextAsyncEvent( );
      if ( consumer != null)
      {
        MQeTrace.trace( this, (short) -6211, 2162688L );
        
        // Any other kind of consumer on the session's event list is reported as invalid, and null
        // is returned.
        if ( consumer instanceof MQeQueueReceiver ) 
        {
          receiver = (MQeQueueReceiver)consumer;          
        }
        else
        {
          JMSException fault = new JMSException( new StringBuffer( ).append( "invalid object on event list: " ).append( consumer).toString( ));
          MQeTrace.trace( this, (short) -6212, 98304L, fault );
          connection.reportException( fault );
        }
      }
      else 
      {
        JMSException fault = new JMSException( "trying to get an asynchronous event but session list is empty" );
        MQeTrace.trace( this, (short) -6213, 98304L, fault );
        connection.reportException( fault );
      }
 
    	MQeTrace.trace( this, (short) -6214, 65544L );
      return receiver;
    }


    MQeMessageEvent getNextEvent( MQeQueueReceiver receiver ) 
    {
     	MQeTrace.trace( this, (short) -6215, 65540L );

      
      MQeMessageEvent event = null;
      
      event = receiver.getNextAsyncEvent( ); 
      
      // A receiver queued as having an event but yielding none is reported as a fault; run then
      // skips delivery.
      if ( event == null ) 
      {
        JMSException fault = new JMSException( "trying to get an asynchronous event but receiver list is empty" );
        MQeTrace.trace( this, (short) -6216, 98304L, fault );
        connection.reportException( fault );
      }
      
    	MQeTrace.trace( this, (short) -6217, 65544L );
      return event;
    }


    /**
     * Returns null on failure. A JMSException is reported as is, and any other exception is
     * wrapped with the original linked.
     */
    MQeMessage getMessage( MQeQueueReceiver receiver, MQeFields msgFields )
    {
     	MQeTrace.trace( this, (short) -6218, 65540L );
      
      MQeMessage message = null;
      try
      {
        message = receiver.getMessage( msgFields );
        if ( message == null )
        {
         	MQeTrace.trace( this, (short) -6219, 2162688L );
        }
      }
      catch ( JMSException fault )
      {
        MQeTrace.trace( this, (short) -6220, 98304L, fault );
        connection.reportException( fault );
      }
      catch ( Exception fault )
      {
        JMSException ex = new JMSException( "exception getting message for async listener" );
        MQeTrace.trace( this, (short) -6221, 98304L, ex, fault );
        ex.setLinkedException( fault );
        connection.reportException( ex );
      }
    	MQeTrace.trace( this, (short) -6222, 65544L );
      return message;
    }
    
    
    void deliverMessage( MessageListener listener, MQeMessage message ) 
    {
    	MQeTrace.trace( this, (short) -6223, 65540L );

      try 
      {
        int count = 0;
        // If max is zero or negative, the loop never runs and the listener is not called.
        int max = session.getMaxDeliveryAttempts( );
        boolean delivered = false;
        
        // try to deliver the message, retrying up to the maximum number of
        // attempts if the message listener throws
        
        while ( delivered == false && count < max )
        {
          // Example: with max 3 and a listener that throws twice, attempts 1 and 2 mark the
          // message redelivered, and attempt 3 succeeds and acknowledges. If every attempt throws,
          // the message is never acknowledged and nothing is reported.
          count++;

          try
          {
            // call the listener's onMessage method, then acknowledge
            
            listener.onMessage( message );
            // Set before acknowledging, because an acknowledge failure is caught by the Throwable
            // handler below. With delivered already true, the loop ends instead of calling
            // onMessage again.
            delivered = true;
            session.jmsAcknowledge( );
          }
          
          catch ( Throwable throwable )
          {
            // trace error, mark the message as redelivered and retry
            MQeTrace.trace( this, (short) -6224, 98304L,
                            new Integer( count ), throwable );
            message.setJMSRedelivered( true );
          }
        }      
      }
      catch ( JMSException fault )
      {
        MQeTrace.trace( this, (short) -6225, 98304L, fault );        
        
        // report the exception (to exception listener)
        connection.reportException( fault );
      }
      
    	MQeTrace.trace( this, (short) -6226, 65544L );
    }   
    
    
    /**
     * A stopped session keeps the thread waiting even with events pending. Interrupts are ignored
     * and the condition is re-checked.
     */
    synchronized void waitForEvent( )

    {
      // wait for new messages to arrive, or connection stopped or closed
      while ( session.getNumAsyncListeners( ) > 0 && session.isClosed( ) == false && 
              (session.getNumAsyncEvents( ) == 0 || session.isStopped( ) == true )) 
        
      {
        try 
        {
          wait();
        } 
        catch ( InterruptedException e ) 
        { 
        }
      }
      // Set while still holding the monitor, so waitForStop cannot miss the start of a pass.
      asyncActive = true;
    }
    

    synchronized void notifyListener( )
    {
      // notify anything waiting on this thread (e.g. a waiting stop)
      notifyAll( );
    }

    
    /**
     * A null receiver waits for any active pass, while a specific receiver waits only if it was
     * the last one served. Interrupts are ignored.
     */
    synchronized void waitForStop( MQeQueueReceiver receiver )       
    {
      
      if ( receiver == null || receiver == this.receiver ) 
      {
        // wait until the current delivery has finished before returning
        while ( asyncActive )
        {
          try 
          {
          	wait();
          } 
          catch ( InterruptedException e ) 
          {
          }
        }     
      }
    }
    
}
