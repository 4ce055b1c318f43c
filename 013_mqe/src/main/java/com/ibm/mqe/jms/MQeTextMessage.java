package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * The <CODE>MQeTextMessage</CODE> is a message that contains a String.
 * MQ Everyplace implements this class as a message that contains a Java String
 * object. The String class is found in the java.lang package.
 */

public class MQeTextMessage extends MQeMessage implements TextMessage
{
 public static short[] version = {2, 0, 0, 6 };

 /**
  * The constructor is used internally by MQ Everyplace for creation of JMS
  * messages within applications. It creates a new <CODE>MQeTextMessage</CODE>
  * without an initial text String. This constructor is mainly used internally
  * by MQ Everyplace but may be used by applications that are port from MQSeries&#174 classes for Java&#153;.
  *
  * @exception JMSException It is never thrown by the Everyplace version, but is declared because other JMS providers require it.
  */
 public MQeTextMessage() throws JMSException
 {
  MQeTrace.trace(this, (short)-8951, 1114116L);

  // Marks the body type as text so the message is handled as a text message. It is set before any
  // text exists, so a message built here has a null body.
  super.messageClass="jms_text";

   MQeTrace.trace(this, (short)-8952, 1114120L);
  return;
 }

 /**
  * The constructor is used internally by MQ Everyplace for creation of JMS
  * messages within applications. It is also a public constructor for
  * applications to use. It creates a new <CODE>MQeTextMessage</CODE>
  * with an initial text String.
  *
  * @param     text The initial String
  * @exception JMSException It is never thrown by the Everyplace version, but is declared because other JMS providers require it.
  */

 public MQeTextMessage(String text) throws JMSException
 {

  MQeTrace.trace(this, (short)-8953, 1114116L);

  super.messageClass="jms_text";
  // The text is kept as given, with no copy or check. A null argument leaves the body null, the
  // same as the no-argument constructor.
  theText=text;

  MQeTrace.trace(this, (short)-8954, 1114120L);
  return;
 }

 /**
  * Sets the string containing this message's data. It overwrites whatever text
  * is already in the TextMessage.
  *
  * @param  text The String containing the message's data.
  * @exception JMSException Normally the MQ Everyplace version does not throw this exception, but it is declared to support compatibility with other JMS providers.
  * @exception MessageNotWriteableException A MessageNotWriteableException is thrown because the message has been set read-only.
  */

 public void setText (String text) throws  JMSException
 {
  MQeTrace.trace(this, (short)-8955, 1114116L);
  try
  {
   // check if message has been set to read-only

   if (_isReadOnly())
    {
     MessageNotWriteableException mnwex=new MessageNotWriteableException("message is read only");
     // The exception is traced before it is thrown, and the finally block still writes the exit
     // trace.
     MQeTrace.trace(this, (short)-8956, 98304L, mnwex);
     throw mnwex;
    }

   // Reached only when the message is writable, and it replaces any earlier text. Null is accepted
   // and clears the body.
   theText=text;

   return;
  }
  finally
  {
   MQeTrace.trace(this, (short)-8957, 1114120L);
  }
 }

 /**
  * Returns the string containing this message's data. It returns null if the TextMessage content is null.
  *
  * @return The String containing the message's data.
  * @exception JMSException Normally the MQ Everyplace version does not throw this exception, but it is declared to support compatibility with other JMS providers.
  */

 public String getText () throws JMSException
 {
        MQeTrace.trace(this, (short)-8958, 1114116L);
  try
  {
   return theText;
  }
  finally
   {

    MQeTrace.trace(this, (short)-8959, 1114120L);
   }
 }

 /**
  * Clears out the message body. Clearing the message body does not affect its header or property entries. If this message body was read-only then it is reset to read/write.
  *
  * @exception JMSException Normally the MQ Everyplace version does not throw this exception, but it is declared to support compatibility with other JMS providers.
  */

 public void clearBody() throws JMSException
 {
  MQeTrace.trace(this, (short)-8960, 1114116L);
  // Writability is restored before the text is cleared, so setText works again after clearBody
  // even on a received message.
  _setReadWrite();
  theText=null;
  MQeTrace.trace(this, (short)-8961, 1114120L);
  return;
 }
 
 /** 
  * Converts this message to a string.
  *
  * @return Returns a String containing the Message and it's properties.
  */
 public String toString ()
 {
  StringBuffer pd;

  MQeTrace.trace(this, (short)-8962, 1114116L);

  // Get message header
  pd = new StringBuffer();
  pd.append(super.toString());
  pd.append(NEWLINE);
  // Append text string
  if (theText == null)
  {
   // The NULL constant stands in for a missing body, so a null text and a text holding that same
   // word print alike.
   pd.append((Object)NULL);
  }
  else
  {
   pd.append(theText);
  }

  MQeTrace.trace(this, (short)-8963, 1114120L);

  return pd.toString();
 }

 /**
  * Import body from serialized bytes
  */
 public void _importBody(byte[] bytesIn) throws UnsupportedEncodingException
 {
        MQeTrace.trace(this, (short)-8964, 65540L);
  try
  {
    if (bytesIn == null)
    {
      theText = null;
    }
    else
    {
      // Decoding uses the same fixed UTF8 charset that _exportBody encodes with, so a round trip
      // gives back the same text. A null array means the body was empty and gives a null text, not
      // an empty string.
      theText = new String (bytesIn,encoding);
    }
  }
  finally
  {
   MQeTrace.trace(this, (short)-8966, 65544L);
  }
 }

 /**
  * Export body into a set of serialized bytes
  */
 public byte[] _exportBody() throws UnsupportedEncodingException
 {
        MQeTrace.trace(this, (short)-8967, 65540L);
  // Stays null when there is no text, so an empty body exports as null rather than as a
  // zero-length array. This keeps _importBody able to tell the two cases apart.
  byte[] serializedBdy = null;
  try
  {
    if (theText != null) {
      serializedBdy = theText.getBytes(encoding);
    }
    return serializedBdy;
  }
  finally
  {

   MQeTrace.trace(this, (short)-8969, 65544L);
  }
 }

 /********* private and protected data ************/

 private String theText = null;
 /**
  * This charset name is shared by import and export. Changing it on one side only would garble
  * text read by peers that still use the other.
  */
 private final String encoding = "UTF8";
}
