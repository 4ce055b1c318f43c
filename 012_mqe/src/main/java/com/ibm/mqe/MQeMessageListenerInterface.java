package com.ibm.mqe;

import com.ibm.mqe.event.MQeEventListener;

/**
 * The interface implemented by any class which wishes to receive
 * messages from MQeQueueManager via {@link MQeMessageEvent MQeMessageEvent}.
 * The target class simply makes itself a listener for this event type and
 * then implements <code>messageArrived</code> to trigger its action.
 *
 */
public interface MQeMessageListenerInterface
      extends MQeEventListener
{
  /**
   * Interface fields are implicitly public, static and final. This one holds the four-part version
   * number, as in the other classes.
   */
  public static short[] version = {2,0,0,6};


  /**
   * This method is invoked when a message arrives on a queue being
   * listened to.
   * @param msgEvent - the event detailing this action
   * @exception Exception - an exception was thrown during
   * the handling of the event.
   */
  public void messageArrived(MQeMessageEvent msgEvent) throws Exception;
}
