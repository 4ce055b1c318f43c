package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;

/**
 * MQeNullMessage is a JMS message with no body.
 *
 * This class supports the creation and operation of a message
 * with no content.
 */

public class MQeNullMessage extends MQeMessage
{
    /**
     * Constant specifying the version level of this class
     */
    public static short[] version = {};

    /**
     * Constructor
     * @throws JMSException
     */
    public MQeNullMessage()
      throws JMSException
    {
        super();
        MQeTrace.trace(this, (short) -7901, 1114116L);
        messageClass = "";
        MQeTrace.trace(this, (short) -7902, 1114120L);
    }

    /**
     * JMS interface
     *
     * Clears the body of the message
     * @throws JMSException
     */
    public void clearBody()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7903, 1114116L);
        _setReadWrite();
        MQeTrace.trace(this, (short) -7904, 1114120L);
    }

    public String toString()
    {
        MQeTrace.trace(this, (short) -7905, 1114116L);
        StringBuffer s = new StringBuffer();
        s.append(super.toString());
        s.append(NEWLINE);
        s.append((Object) NULL);
        MQeTrace.trace(this, (short) -7906, 1114120L);
        return s.toString();
    }

    /**
     * @see com.ibm.mqe.jms.MQeMessage#_importBody(byte[])
     *
     * Cannot import data into a message that has no possibility for a
     *  body
     */
    public void _importBody(byte[] data)
      throws JMSException
    {
        JMSException ex = new JMSException("cannot import data into a message with no body");
        MQeTrace.trace(this, (short) -7907, 98306L, ex);
        throw ex;
    }

    /**
     * @see com.ibm.mqe.jms.MQeMessage#_exportBody()
     * A NullMessage has no body, return null
     */
    public byte[] _exportBody()
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7908, 98306L);
        return null;
    }
}
