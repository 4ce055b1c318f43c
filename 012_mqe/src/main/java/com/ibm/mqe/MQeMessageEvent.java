package com.ibm.mqe;

import com.ibm.mqe.event.MQeEvent;

/**
 * Is sent to listener when IBM MQ Everyplace has posted a message
 * on a queue being listened to, and this listener has been added to
 * an MQeMessageListener collection.
 *
 */
public final class MQeMessageEvent extends MQeEvent
{
  /**
   * Four-part version number of this class.
   */
  public static short[] version = {2,0,0,6};


  /**
   * MQeMessageEvent constructor
   * @param fields - the message fields to wrap into this event
   * @param queueManagerName - the name of the queue manager
   * @param queueName - the name of the queue
   * @param listener - the target listener
   */
  MQeMessageEvent(
                 MQeFields fields,
                 String queueManagerName,
                 String queueName,
                 MQeMessageListenerInterface listener)
  { //MsgEvt
    // A message event carries the message fields and its target listener, with no source.
    super(null,fields,listener);
    m_queueName = queueName;
    m_queueManagerName = queueManagerName;

  } // MQeMessageEvent

  /**
   * This constructor should be used to create an event which has no
   * message or listener, to locate a queue/listener pair.
   * @param source - the source entity
   * @param queueManagerName - the name of the queue manager
   * @param queueName - the name of the queue
   */
  public MQeMessageEvent(Object source,
                         String queueManagerName,
                         String queueName)
  { //MsgEvt
    // A lookup event has no fields and no listener, so dispatch on it does nothing.
    super(source,null,null);
    m_queueName = queueName;
    m_queueManagerName = queueManagerName;
  } // MQeMessageEvent

  /**
   * Send the event to its listener.
   */
  public void dispatch() // MQeMessageEvent
  {
    MQeMessageListenerInterface targetListener;
    targetListener = (MQeMessageListenerInterface)getListener();
    if ( null != targetListener )
    {
      try
      { // make the target listener handle the event
        // Anything the listener throws, including Errors, is traced and not passed back to the
        // dispatcher.
        targetListener.messageArrived(this);
      }
      catch (Throwable ex)
      {
        MQeTrace.trace(this, (short) -19200, 32769L, ex);
      }
    }
  } //dispatch

  /**
   * The fields of the message provoking this event
   * @return MQeFields
   */
  public final MQeFields getMsgFields() // MQeMessageEvent
  { //getMsgFields
    return getData();
  } //getMsgFields

  /**
   * The name of the queue manager
   * @return String
   */
  public final String getQueueManagerName() // MQeMessageEvent
  { // getQueueManagerName
    return m_queueManagerName;
  } // getQueueManagerName

  /**
   * The name of the queue to which this message was last posted if known
   * @return String
   */
  public final String getQueueName() // MQeMessageEvent
  { // getQueueName
    return m_queueName;
  } // getQueueName

  /*Fields*/
  private String m_queueName = "";
  /**
   * Both constructors overwrite these defaults, so they can end up null if null names are passed.
   */
  private String m_queueManagerName = "";

}
