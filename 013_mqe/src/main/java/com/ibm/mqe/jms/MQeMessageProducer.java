package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

/**
 * MQeMessageProducer implements the JMS MessageProducer interface
 *
 * This class supports the creation and operation of a MessageProducer
 */

public abstract class MQeMessageProducer implements MessageProducer
{
    /**
     * Constant specifying the version level of this class
     */
    public static short[] version = {};

    MQeSession session = null;

    private boolean closed = false;

    //
    // setting default values at first run
    //
    private boolean disableMessageId = false;
    private boolean disableMessageTimestamp = false;
    int defDeliveryMode = DeliveryMode.PERSISTENT;
    int defPriority = 4;
    long defTimeToLive = 0;

    /**
     * MQe does not have a separate processing path for messages which do not
     * require an Id. Thus, the attribute will be stored against the messages,
     * but will only be serviced if and when said messages are sent.
     *
     * @param disableId boolean Indicating if the ID should be disabled
     *
     */
    public void setDisableMessageID(boolean disableId)
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7851, 1114116L);
        try {
            checkProducerOpen();
            disableMessageId = disableId;
        }
        finally {
            MQeTrace.trace(this, (short) -7852, 1114120L);
        }
    }

    /**
     * Tells if message Id is disabled
     *
     * @return boolean
     */
    public boolean getDisableMessageID()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7853, 1114116L);
        try {
            checkProducerOpen();
            return disableMessageId;
        }
        finally {
            MQeTrace.trace(this, (short) -7854, 1114120L);
        }
    }

    /**
     * MQe does not have a separate processing path for messages which do not
     * require a timestamp. Thus, the attribute will be stored against the messages,
     * but will only be serviced if and when said messages are sent.
     *
     * @param timestamp boolean Indicating if the timestamp should be disabled
     *
     */
    public void setDisableMessageTimestamp(boolean timestamp)
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7855, 1114116L);
        try {
            checkProducerOpen();
            disableMessageTimestamp = timestamp;
        }
        finally {
            MQeTrace.trace(this, (short) -7856, 1114120L);
        }
    }

    /**
     * Returns if message Timestamp is disabled
     * @return boolean
     */
    public boolean getDisableMessageTimestamp()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7857, 1114116L);
        try {
            checkProducerOpen();
            return disableMessageTimestamp;
        }
        finally {
            MQeTrace.trace(this, (short) -7858, 1114120L);
        }
    }

    /**
     * Set the default delivery mode for the producer.
     * Allowed values are DeliveryMode.NON_PERSISTENT
     * or DeliveryMode.PERSISTENT
     *
     * @param int - Delivery mode for producer
     * @throws JMSException
     */
    public void setDeliveryMode(int deliveryMode)
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7859, 1114116L);
        try {
            checkProducerOpen();
            if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT) {
                JMSException jmse = new JMSException("Invalid value passed to MessageProducer.setDeliveryMode()");
                MQeTrace.trace(this, (short) -7860, 98304L, jmse);
                throw jmse;
            }
            defDeliveryMode = deliveryMode;
        }
        finally {
            MQeTrace.trace(this, (short) -7861, 1114120L);
        }
    }

    /**
     * Get the default delivery mode for the producer.
     *
     * @return int
     * @throws JMSException
     */
    public int getDeliveryMode()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7862, 1114116L);
        try {
            checkProducerOpen();
            return defDeliveryMode;
        }
        finally {
            MQeTrace.trace(this, (short) -7863, 1114120L);
        }
    }

    /**
     * Sets the default priority for the messages sent from MessageProducer
     *
     * @param int priority
     * @throws JMSException
     */
    public void setPriority(int priority)
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7864, 1114116L);
        try {
            checkProducerOpen();
            if (priority < 0 || priority > 9) {
                JMSException jmse = new JMSException("Invalid value passed to MessageProducer.setPriority()");
                MQeTrace.trace(this, (short) -7865, 98304L, jmse);
                throw jmse;
            }
            this.defPriority = priority;
        }
        finally {
            MQeTrace.trace(this, (short) -7866, 1114120L);
        }
    }

    /**
     * Get the default priority for the messages sent from MessageProducer
     *
     * @return int - the default priority
     * @throws JMSException
     */
    public int getPriority()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7867, 1114116L);
        try {
            checkProducerOpen();
            return defPriority;
        }
        finally {
            MQeTrace.trace(this, (short) -7868, 1114120L);
        }
    }

    /**
     * Sets the default time to live for the messages sent from the
     * MessageProducer.
     *
     * @param long timeToLive - the default time to live (ms)
     * @throws JMSException
     */
    public void setTimeToLive(long timeToLive)
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7869, 1114116L);
        try {
            checkProducerOpen();
            if (timeToLive < 0) {
                JMSException jmse = new JMSException("Invalid value passed to MessageProducer.setTimeToLive()");
                MQeTrace.trace(this, (short) -7870, 98304L, jmse);
                throw jmse;
            }
            defTimeToLive = timeToLive;
        }
        finally {
            MQeTrace.trace(this, (short) -7871, 1114120L);
        }
    }

    /**
     * Get the default time to live for messages sent from
     * the MessageProducer.
     *
     * @return long - the default time to live
     * @throws JMSException
     */
    public long getTimeToLive()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7872, 1114116L);
        try {
            checkProducerOpen();
            return defTimeToLive;
        }
        finally {
            MQeTrace.trace(this, (short) -7873, 1114120L);
        }
    }

    /**
     * Closes the MessageProducer
     *
     * @throws JMSException
     */
    public void close()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7874, 1114116L);
        closed = true;
        MQeTrace.trace(this, (short) -7875, 1114120L);
    }

    /**
     * Indicate if this object has been closed.
     * The MessageProducer object is considered to
     * be closed if the close() method has been called or if the
     * owning session has been closed.
     *
     * @return boolean indicating if object has been closed.
     */
    boolean isClosed()
    {
        boolean _closed = closed
                          || (session != null && session.isClosed());
        MQeTrace.trace(this, (short) -7876, 2162688L, new Boolean(_closed));
        return _closed;
    }

    void checkProducerOpen()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7877, 65540L);
        if (isClosed()) {
            javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("MessageProducer is closed");

            MQeTrace.trace(this, (short) -7878, 98304L, ex);
            throw ex;
        }
        MQeTrace.trace(this, (short) -7879, 65544L);
    }

}
