/*
 * Presents an MQe queue browse as a java.util.Enumeration of JMS messages. The constructor opens a
 * filtered browse of the target queue. Each element of that browse is a set of fields, which
 * getMessage uses as the filter for a second browse that fetches the full message and unwraps it
 * into a JMS message whose destination is the queue. hasMoreElements and nextElement share a
 * one-message lookahead in nextMessage: the first fills it and the second hands it out and clears
 * it. When fetching a message fails, the error is reported to the connection and the entry is
 * skipped.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 * The MQeJMSEnumeration object is used to enumerate the elements of an MQe Enumeration using JMS Messages
 */
class MQeJMSEnumeration implements Enumeration
{

  public static short[] version = {2,0,0,6};

  private MQeJMSQueue queue = null;
  private MQeConnection connection = null;
  private MQeQueueManager queueManager = null;
  private String         targetQMgrName = null;
  private String         targetQueueName = null;

  private MQeEnumeration mqeEnumeration = null;
  /**
   * Lookahead buffer: when not null, it holds a message already fetched by hasMoreElements that
   * nextElement has not yet returned.
   */
  private MQeMessage nextMessage = null;

  /** Constructor */
  MQeJMSEnumeration( MQeQueueSession session, MQeJMSQueue queue, MQeFields mqeMsgFilter )
    throws JMSException
  {
    MQeTrace.trace( this, (short)-6901, 0x00110004L );

    this.queue = queue;
    // The session must be an MQeSession, or this cast throws ClassCastException.
    connection = ((MQeSession)session).getConnection();
    queueManager = connection.getQueueManager();
    targetQMgrName = queue.getMQeQMgrName();
    targetQueueName = queue.getMQeQueueName();

    try
    {
      mqeEnumeration = queueManager.browseMessages( targetQMgrName,
        targetQueueName,
        mqeMsgFilter,
        null,
        true );
    }
    catch( Exception e )
    {
      // Any failure to open the browse ends construction with a JMSException that links the cause,
      // so mqeEnumeration is never left null on a built object.
      JMSException jmsex = new JMSException( "exception getting MQe Enumeration for "
        + targetQMgrName + "/" + targetQueueName );
      MQeTrace.trace( this, (short)-6904, 0x00018000L, jmsex, e );
      jmsex.setLinkedException( e );
      throw jmsex;
    }

    MQeTrace.trace( this, (short)-6905, 0x00110008L );
  }

  /** Tests whether Enumeration contains more elements
  */
  public boolean hasMoreElements()
  {
    MQeTrace.trace( this, (short)-6906,
                 0x00110004L);

    // Fetching only when the buffer is empty means repeated calls do not consume entries: two
    // hasMoreElements calls in a row fetch once and both return the same answer.
    if( nextMessage == null )
      nextMessage = getNextMessage();

    boolean nextAvailable = ( nextMessage != null );
    MQeTrace.trace( this, (short)-6907,
                 0x00310000L,
                 new Boolean( nextAvailable ));
    MQeTrace.trace( this, (short)-6908,
                 0x00110008L);
    return nextAvailable;
  }

  /** Returns the next element from the Enumeration
  */
  public Object nextElement()
  {
    MQeTrace.trace( this, (short)-6909, 0x00110004L);

    if( nextMessage == null )
      nextMessage = getNextMessage();
    // A null result after a fresh fetch means the underlying browse has no entry left that yields
    // a message.
    if( nextMessage == null )
    {
      NoSuchElementException e = new NoSuchElementException();
      MQeTrace.trace( this, (short)-6910, 0x00018000L, e );
      throw e;
    }

    MQeMessage nextElement = nextMessage;
		// Clearing the buffer makes the next call fetch a new message instead of returning this
		// one again.
		nextMessage = null;
    MQeTrace.trace( this, (short)-6911,
                 0x00110008L);
    return nextElement;
  }


  /** Returns the next message from the Enumeration
  */
  MQeMessage getNextMessage()
  {
    MQeTrace.trace( this, (short)-6912,
                 0x00010004L);

    MQeMessage message = null;

    // A buffered message is returned and the buffer cleared, without touching the underlying
    // browse.
    if( nextMessage != null )
    {
      message = nextMessage;
      nextMessage = null;
    }
    else
    {
      // The loop continues past entries whose fetch fails or returns null, so one bad entry does
      // not end the enumeration. It stops at the first message found or when the browse runs out.
      while( message == null  &&  mqeEnumeration.hasMoreElements() )
      {
        try
        {
          // get the field name for the next message
          MQeFields mqeMsgFields = (MQeFields)mqeEnumeration.nextElement();

          // get the next message by field name
          message = getMessage( mqeMsgFields  );

        }
        catch( JMSException jmsex )
        {
          MQeTrace.trace( this, (short)-6913, 0x00018000L, jmsex );
          // Enumeration methods cannot throw checked exceptions, so failures are passed to the
          // connection and the loop tries the next entry.
          connection.reportException( jmsex );
        }
        catch( Exception e )
        {
          JMSException jmsex = new JMSException( "exception getting MQe message for Enumeration"  );
          MQeTrace.trace( this, (short)-6914, 0x00018000L, jmsex, e );
          jmsex.setLinkedException( e );
          connection.reportException( jmsex );
        }
      }
    }

    if( message != null )
    {
      MQeTrace.trace( this, (short)-6915,
                   0x00210000L );
    }
    else
    {
      MQeTrace.trace( this, (short)-6916,
                   0x00210000L );
    }

    MQeTrace.trace( this, (short)-6917,
                 0x00010008L );
    return message;
  }


  /** Retrieves a message from the queue by field name.
  */
  MQeMessage getMessage( MQeFields fieldsKey )
    throws Exception
  {
    MQeTrace.trace( this, (short)-6918, 0x00010004L );

    MQeMsgObject mqeMsg = null;
    MQeMessage msg = null;
    boolean readOnly = false;

    // The entry's fields act as the filter, and only the first matching element is used.
    MQeEnumeration enumeration = queueManager.browseMessages( targetQMgrName,
      targetQueueName,
      fieldsKey,
      null,
      readOnly );
    try
    {
      // An empty browse throws NoSuchElementException here, which is traced and leaves msg null,
      // so getNextMessage moves on to the next entry.
      mqeMsg = (MQeMsgObject)enumeration.nextElement();
    }
    catch( NoSuchElementException nse )
    {
      MQeTrace.trace( this, (short)-6919, 0x00018000L, nse );
    }

    if( mqeMsg != null )
    {
      // construct the JMS Message of the correct type from mqeMsg
      msg = MQeJMSMsgWrapper.unwrap( mqeMsg );
      msg.setJMSDestination( queue );
    }

    if( msg != null )
    {
      MQeTrace.trace( this, (short)-6920,
                   0x00210000L );
    }
    else
    {
      MQeTrace.trace( this, (short)-6921,
                   0x00210000L );
    }

    MQeTrace.trace( this, (short)-6922, 0x00010008L );
    return msg;
  }

}  // end of MQeJMSEnumeration class declaration
