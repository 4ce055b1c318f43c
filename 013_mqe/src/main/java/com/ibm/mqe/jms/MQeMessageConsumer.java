package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * MQeMessageConsumer implements the JMS MessageConsumer interface
 *
 * This class supports the creation and operation of a MessageConsumer.
 * Message delivery through this class is not supported.
 */

public class MQeMessageConsumer implements MessageConsumer
{
    /**
     * Constant specifying the version level of this class
     */
    public static short[] version = {};

    MQeSession session = null;
    String selector = null;
    MQeFields filter = null;
    private boolean closed = false;

    /**
     * Gets the MessageConsumer's message selector expression.
     *
     * @return String - message selector
     * @throws JMSException
     */
    public String getMessageSelector()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7801, 1114116L);
        checkConsumerOpen();
        MQeTrace.trace(this, (short) -7802, 1114120L);
        return selector;
    }

    /**
     * Gets the MessageConsumer's MessageListener - this method is not
     * implemented in this version of the provider and will throw an exception
     *
     * @return MessageListener
     * @throws JMSException
     */
    public MessageListener getMessageListener()
      throws JMSException
    {
        JMSException jmse = new JMSException("MessageConsumer.getMessageListener() not supported");
        MQeTrace.trace(this, (short) -7803, 98304L, jmse);
        throw jmse;
    }

    /**
     * Sets the MessageConsumer's MessageListener - this method is not
     * implemented in this version of the provider and will throw an exception
     *
     * @param MessageListener - The message listener
     * @throws JMSException
     */
    public void setMessageListener(MessageListener serverSession)
      throws JMSException
    {
        JMSException jmse = new JMSException("MessageConsumer.setMessageListener() not supported");
        MQeTrace.trace(this, (short) -7804, 98304L, jmse);
        throw jmse;
    }

    /**
     * Receives a message from this consumer.
     * The method is not implemented in this version of the provider
     * and will always throw an exception
     *
     * @return Message - The received message if a message is available.
     * @throws JMSException
     */
    public Message receive()
      throws JMSException
    {
        JMSException jmse = new JMSException("MessageConsumer.receive() not supported");
        MQeTrace.trace(this, (short) -7805, 98304L, jmse);
        throw jmse;
    }

    /**
     * Receives a message from this consumer, waiting for the
     * specified time.
     * The method is not implemented in this version of the provider
     * and will always throw an exception
     *
     * @param time - the time to wait for a message.
     * @return Message - The received message if a message is available.
     * @throws JMSException
     */
    public Message receive(long time)
      throws JMSException
    {
        JMSException jmse = new JMSException("MessageConsumer.receive(long) not supported");
        MQeTrace.trace(this, (short) -7806, 98304L, jmse);
        throw jmse;
    }

    /**
     * Receives the next message if one is immediately available.
     * This method is not implemented in this version of the provider
     * and will always throw an exception
     *
     * @return Message - The received message if a message is available.
     * @throws JMSException
     */
    public Message receiveNoWait()
      throws JMSException
    {
        JMSException jmse = new JMSException("MessageConsumer.receiveNoWait() not supported");
        MQeTrace.trace(this, (short) -7807, 98304L, jmse);
        throw jmse;
    }

    /**
     * Closes the message consumer.
     * @throws JMSException
     */
    public void close()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7808, 1114116L);

        closed = true;

        MQeTrace.trace(this, (short) -7809, 1114120L);
    }

    /**
     * Indicate if this object has been closed.
     * The MessageConsumer object is considered to
     * be closed if the close() method has been called or if the
     * owning session has been closed.
     *
     * @return boolean indicating if object has been closed.
     */
    boolean isClosed()
    {
        boolean _closed = closed
                          || (session != null && session.isClosed());
        MQeTrace.trace(this, (short) -7810, 3211264L,
            new Boolean(_closed));
        return _closed;
    }

    void checkConsumerOpen()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7811, 1114120L);
        if (isClosed()) {
            javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("MessageConsumer is closed");
            MQeTrace.trace(this, (short) -7812, 98304L, ex);
            throw ex;
        }
        MQeTrace.trace(this, (short) -7813, 1114120L);
    }

}
