package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * <P>The <CODE>MQeStreamMessage</CODE> class provides JMS applications with an
 * API for sending a stream of binary data in a message.
 * The order of writes and reads are significant when using a stream message.
 * With this in mind the primitive methods can be used to construct more
 * complex structures, for example a two dimensional array can be written as a
 * sequence of fixed length arrays, each of which is written, as a sequence of
 * primitives. In this manner arrays of arbitrary dimension and content can be
 * created.
 */
public class MQeStreamMessage extends MQeMessage implements StreamMessage
{
   /* ------------------------------------------------------------------------ */
   /* Constants                                                                */
   /* ------------------------------------------------------------------------ */

   public static short codes[] = { 2, 0, 0, 6 };

   /**
    * Constant used to identify NULL
    */
   public static final byte NULL_TAG = 0x00;
   /**
    * Constant used to identify Boolean
    */
   public static final byte BOOLEAN_TAG = 0x01;
   /**
    * Constant used to identify Byte
    */
   public static final byte BYTE_TAG = 0x02;
   /**
    * Constant used to identify byte[]
    */
   public static final byte BYTES_TAG = 0x03;
   /**
    * Constant used to identify Character
    */
   public static final byte CHAR_TAG = 0x04;
   /**
    * Constant used to identify Double
    */
   public static final byte DOUBLE_TAG = 0x05;
   /**
    * Constant used to identify Float
    */
   public static final byte FLOAT_TAG = 0x06;
   /**
    * Constant used to identify Integer
    */
   public static final byte INT_TAG = 0x07;
   /**
    * Constant used to identify Long
    */
   public static final byte LONG_TAG = 0x08;
   /**
    * Constant used to identify Short
    */
   public static final byte SHORT_TAG = 0x09;
   /**
    * Constant used to identify String
    */
   public static final byte STRING_TAG = 0x0A;

   /**
    * Tags must stay contiguous from MIN_TAG to MAX_TAG, because readElement rejects anything
    * outside this range. A new tag needs MAX_TAG moved with it.
    */
   public static final byte MIN_TAG = NULL_TAG;
   public static final byte MAX_TAG = STRING_TAG;
   
   /**
    * toString dumps at most MAX_LINES * BYTES_PER_LINE = 200 bytes of the body.
    */
   private static final int MAX_LINES       = 10;
   private static final int BYTES_PER_LINE  = 20;

   /* ------------------------------------------------------------------------ */
   /* Members                                                                  */
   /* ------------------------------------------------------------------------ */

   private byte[] body = new byte[0];

   /**
    * Used to read values from the stream
    */
   private DataInputStream input = null;
   private ByteArrayInputStream byteInput = null;
   /**
    * partialReads counts readBytes calls made into the current byte array; non-zero means the
    * array is still being handed out. remaining is the number of bytes of currentBytes not yet
    * returned.
    */
   private int partialReads = 0;
   private int remaining = 0;

   /**
    * Used to write values to the stream
    */
   private DataOutputStream output = null;
   /**
    * byteOutput holds everything written so far. reset and toString take the bytes back out with
    * toByteArray.
    */
   private ByteArrayOutputStream byteOutput = null;

   /**
    * Used to cache information between calls
    */
   private boolean cached = false;
   /**
    * current is the last decoded element. While cached is true, every read returns it instead of
    * decoding the next one. This is how an element survives a failed conversion or an unfinished
    * readBytes.
    */
   private Object current = null;
   private byte[] currentBytes = null;

   /* ------------------------------------------------------------------------ */
   /* Constructors                                                             */
   /* ------------------------------------------------------------------------ */

   /**
    * Construct an uninitialized instance.
    *
    * THIS CONSTRUCTOR SHOULD NOT BE CALLED BY APPLICATIONS. Instead the
    * createStreamMessage method on MQeSession, TopicSession, or QueueSession
    * should be used.
    *
    * @exception JMSException
    *    Indicates that the constructor could not complete normally.
    */
   public MQeStreamMessage() throws JMSException
   {
      MQeTrace.trace(this, (short)-8801, 1114116L);
      
      messageClass = "jms_stream";
      // clearBody leaves the new message writable with an empty body.
      clearBody();

      MQeTrace.trace(this, (short)-8802, 1114120L);
      return;
   }


   /* ----------------------------------------------------------------------- */
   /* StreamMessage interface (plus additional methods)                       */
   /* ----------------------------------------------------------------------- */

   /**
    * Read a <CODE>boolean</CODE> value from the stream message.
    *
    * @return the <CODE>boolean</CODE> value read.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readBoolean</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public boolean readBoolean() throws JMSException
   {
      boolean returnValue;

      MQeTrace.trace(this, (short)-8803, 1114116L);

      // Reads are allowed only once reset or _importBody has made the message read-only.
      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8804, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toBoolean(readElement());
         // The element is consumed only after the conversion succeeds. If the conversion throws,
         // cached stays true and the next read call is given the same element again.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8806, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a <CODE>byte</CODE> value from the stream message.
    *
    * @return the next byte from the stream message as a 8 bit <CODE>byte</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readByte</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public byte readByte() throws JMSException
   {
      byte returnValue;

      MQeTrace.trace(this, (short)-8807, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8808, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toByte(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8810, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a 16 bit <CODE>short</CODE> value from the stream message.
    *
    * @return the next 2 bytes from the stream message as
    * a 16 bit <CODE>short</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readShort</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public short readShort() throws JMSException
   {
      short returnValue;

      MQeTrace.trace(this, (short)-8811, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8812, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toShort(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8814, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a Unicode character <CODE>char</CODE> value from the stream message.
    *
    * @return a Unicode character from the stream message as a <CODE>char</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readChar</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public char readChar() throws JMSException
   {
      char returnValue;

      MQeTrace.trace(this, (short)-8815, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8816, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toChar(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8818, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a 32 bit <CODE>int</CODE> value from the stream message.
    *
    * @return the next 4 bytes from the stream message as a 32 bit <CODE>int</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readInt</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public int readInt() throws JMSException
   {
      int returnValue;

      MQeTrace.trace(this, (short)-8819, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8820, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toInt(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8822, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a 64 bit <CODE>long</CODE> value from the stream message.
    *
    * @return the next 8 bytes from the stream message as
    * a 64 bit <CODE>long</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readLong</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public long readLong() throws JMSException
   {
      long returnValue;

      MQeTrace.trace(this, (short)-8823, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8824, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toLong(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8826, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a <code>float</code> value from the stream message.
    *
    * @return the next 4 bytes from the stream message as
    * a <CODE>float</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readFloat</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public float readFloat() throws JMSException
   {
      float returnValue;

      MQeTrace.trace(this, (short)-8827, 1114116L);

      if (_isReadOnly() == false)
      {
         final Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8828, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toFloat(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8830, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a <code>double</code> value from the stream message.
    *
    * @return the next 8 bytes from the stream message as
    * a <CODE>double</CODE>.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readDouble</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public double readDouble() throws JMSException
   {
      double returnValue;

      MQeTrace.trace(this, (short)-8831, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8832, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         returnValue = toDouble(readElement());
         // As in readBoolean, the element is consumed only if the conversion succeeds.
         cached = false;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8834, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read in a string which has been encoded using a UTF-8 format from the
    * stream.
    *
    * @return a Unicode string from the stream message.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readString</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public String readString() throws JMSException
   {
      String returnValue;

      MQeTrace.trace(this, (short)-8835, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8836, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         Object object = readElement();

         if (object != null)
         {
            // byte[] is the only element type that cannot become a String. It is left cached, so
            // readBytes or readObject can still take it.
            if (object instanceof byte[])
            {
               Exception exception = new MessageFormatException("invalid type conversion");
               MQeTrace.trace(this, (short)-8837, 98304L, exception);
               throw (MessageFormatException)exception;
            }

            cached = false;
            // Every other type is converted with toString; for example, an Integer element holding
            // 42 is returned as "42".
            returnValue = object.toString();
         }
         else
         {
            cached = false;
            returnValue = null;
         }
      }
      finally
      {
         MQeTrace.trace(this, (short)-8838, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a byte array from the stream message.
    * <P>This function works as follows:
    * <UL>
    * <LI>If the size of the passed buffer is larger than the current amount of data to be 
    *     returned then only the remaining data will be written into the buffer passed. The
    *     <PRE>readBytes</PRE> method will return the number of bytes written into the
    *     buffer and this will be expected by the application as a return of <PRE>-1</PRE>
    *     is only used to indicate that no more reads can be performed.
    *
    * <LI>If the size of the buffer passed is smaller than the size of the bytes message
    *     to be returned then the buffer will be filled up and the number of bytes in the 
    *     buffer returned by the <PRE>readBytes</PRE> method. The application will have to 
    *     issue additional readBytes calls in order to read the remaining byte arrays from 
    *     the stream message.
    *
    * <LI>If no more data remains to be read, or cannot be read, then -1 will be returned.
    * </UL>
    *
    * @param buffer
    *    The buffer into which the data is read.
    *
    * @return the total number of bytes read into the buffer, or -1 if there is no more data 
    * because the end of the byte array has been reached.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readBytes</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    * @exception NullPointerException
    *    If a the buffer passed is null.
    */
   public int readBytes(byte[] buffer) throws JMSException
   {
      int returnValue;

      MQeTrace.trace(this, (short)-8839, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8840, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      try
      {
         // A new element is fetched only when no byte array is part way through being returned.
         // Otherwise the call carries on from currentBytes.
         if (partialReads == 0)
         {
            Object object = readElement();

            // A null element, written as a bare NULL_TAG, is consumed and reported as -1 straight
            // away.
            if (object == null)
            {
               cached = false;
               return -1;
            }  
            else if (object instanceof byte[])
            {
               // remember the byte array
               currentBytes = (byte[])object;

               // initialise to the starting point
               remaining = currentBytes.length;
            }
            else
            {
               // Any other element type is left cached, so another read method can still take it.
               Exception exception = new MessageFormatException("invalid type conversion");
               MQeTrace.trace(this, (short)-8918, 98304L, exception);
               throw (MessageFormatException)exception;
            }
         }

         // Zero left means two different things. After partial reads it means the array is
         // finished, so -1 is returned and the next call starts a new element. With no partial
         // reads it means the array itself was empty, so 0 is returned and the element is
         // consumed.
         if (remaining == 0)
         {
            returnValue = ((partialReads != 0) ? -1 : 0);
            cached = false;
            partialReads = 0;
         }
         else
         {
            // Copying resumes where the last call stopped. For example, a 10-byte array read with
            // a 4-byte buffer returns 4, 4, 2 and then -1. With a 16-byte buffer it returns 10 at
            // once, and the next call reads the next element.
            int start = currentBytes.length - remaining;
            System.arraycopy(currentBytes, start, buffer, 0, Math.min(buffer.length, remaining));
            // A buffer exactly as large as what is left still counts as a partial read. So a
            // 10-byte array read into a 10-byte buffer returns 10, and the following call returns
            // -1.
            if (buffer.length <= remaining)
            {
               returnValue = buffer.length;
               partialReads++;
               remaining -= buffer.length;
            }
            else
            {
               returnValue = remaining;
               remaining = 0;

               // The last chunk of a multi-call read still increments the count. The next call
               // then sees zero remaining with partialReads set, and returns -1.
               if (partialReads != 0)
               {
                  partialReads++;
               }
               else
               {
                  // The whole array fitted in one call, so the element is consumed now and no -1
                  // call follows.
                  cached = false;
               }
            }
         }
      }
      finally
      {
         MQeTrace.trace(this, (short)-8843, 1114120L);
      }

      return returnValue;
   }


   /**
    * Read a Java object from the stream message.
    *
    * @return a Java object from the stream message.
    *
    * @exception JMSException
    *    Indicates that the <CODE>readObject</CODE> method could
    *    not complete normally.
    * @exception MessageEOFException
    *    If the message stream has reached end-of-stream.
    * @exception MessageFormatException
    *    If the message stream contains data of the wrong format.
    * @exception MessageNotReadableException
    *    If the message is in write-only mode.
    */
   public Object readObject() throws JMSException
   {
      Object returnValue;

      MQeTrace.trace(this, (short)-8844, 1114116L);

      if (_isReadOnly() == false)
      {
         Exception exception = new MessageNotReadableException("message is write only");
         MQeTrace.trace(this, (short)-8845, 98304L, exception);
         throw (MessageNotReadableException)exception;
      }

      prepareRead();

      MQeTrace.trace(this, (short)-8846, 1114120L);
      // The element is returned in its stored wrapper type, with no conversion.
      returnValue = readElement();
      // The element is always consumed here, since no conversion can fail.
      cached = false;

      return returnValue;
   }


   /**
    * Write a <CODE>boolean</CODE> value to the stream message.
    * The value is written as a single byte value where a value of <CODE>true</CODE>
    * is written as the byte <CODE>1</CODE>, and a value of <CODE>false</CODE>
    * is written as the byte <CODE>0</CODE>.
    *
    * @param value
    *    The <CODE>boolean</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeBoolean</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeBoolean(boolean value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8847, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8848, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         // Every element is a one-byte type tag followed by its payload. readElement dispatches on
         // the tag, so the tag must be written before the payload. A boolean takes 2 bytes.
         output.writeByte(BOOLEAN_TAG);
         output.writeByte(value ? 1 : 0);
      }
      catch (IOException ioException)
      {
         Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8849, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8850, 1114120L);
      }

      return;
   }


   /**
    * Write a <CODE>byte</CODE> value to the stream message.
    *
    * @param value
    *    The <CODE>byte</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeByte</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeByte(byte value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8851, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8852, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(BYTE_TAG);
         // A byte element takes 2 bytes: the tag and the value.
         output.writeByte(value);
      }
      catch (IOException ioException)
      {
         Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8853, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8854, 1114120L);
      }

      return;
   }


   /**
    * Write a 16 bit <CODE>short</CODE> value to the stream message. A short value
    * is written as 2 bytes, a high byte first followed by a low byte.
    *
    * @param value
    *    The <CODE>short</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeShort</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeShort(short value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8855, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8856, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(SHORT_TAG);
         // The value is big-endian and the element takes 3 bytes; for example, 300 becomes 09 01
         // 2C.
         output.writeShort(value);
      }
      catch (IOException ioException)
      {
         Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8857, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8858, 1114120L);
      }

      return;
   }


   /**
    * Write a Unicode character <CODE>char</CODE> value to the stream message.
    * The character is written as 2 bytes, high byte first.
    *
    * @param value
    *    The <CODE>char</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeChar</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeChar(char value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8859, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8860, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(CHAR_TAG);
         // The char is written as one big-endian UTF-16 code unit, so the element takes 3 bytes.
         output.writeChar(value);
      }
      catch (IOException ioException)
      {
         Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8861, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8862, 1114120L);
      }

      return;
   }


   /**
    * Write a 32 bit <CODE>int</CODE> value to the stream message. An int value 
    * is written as 4 bytes, a high byte first followed by 3 lower bytes.
    *
    * @param value
    *    The <CODE>int</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeInt</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeInt(int value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8863, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8864, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(INT_TAG);
         // The value is big-endian and the element takes 5 bytes; for example, 1 becomes 07 00 00
         // 00 01.
         output.writeInt(value);
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8865, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8866, 1114120L);
      }

      return;
   }


   /**
    * Write a 64 bit <CODE>long</CODE> value to the stream message. A long value 
    * is written as 8 bytes, a high byte first followed by 7 lower bytes.
    *
    * @param value
    *    The <CODE>long</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeLong</CODE> method could 
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeLong(long value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8867, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8868, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(LONG_TAG);
         // The value is big-endian and the element takes 9 bytes.
         output.writeLong(value);
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8869, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8870, 1114120L);
      }

      return;
   }


   /**
    * Write a <code>float</code> value to the stream message.
    * The arguments is converted to the equivalent <code>int</code> using
    * the <code>floatToIntBits</code> method in class <code>Float</code>,
    * and then written as a 32 bit <code>int</code> value.
    *
    * @param value
    *    The <code>float</code> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <code>writeFloat</code> method could 
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeFloat(float value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8871, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8872, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(FLOAT_TAG);
         // The float is stored as its IEEE 754 bit pattern from Float.floatToIntBits; the element
         // takes 5 bytes.
         output.writeFloat(value);
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8873, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8874, 1114120L);
      }

      return;
   }


   /**
    * Write a <code>double</code> value to the stream message.
    * The arguments is converted to the equivalent <code>long</code> using
    * the <code>doubleToLongBits</code> method in class <code>Double</code>,
    * and then written as a 64 bit <code>long</code> value.
    *
    * @param value
    *    The <code>double</code> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <code>writeDouble</code> method could 
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeDouble(double value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8875, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8876, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         output.writeByte(DOUBLE_TAG);
         // The double is stored as its IEEE 754 bit pattern from Double.doubleToLongBits; the
         // element takes 9 bytes.
         output.writeDouble(value);
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8877, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8878, 1114120L);
      }

      return;
   }


   /**
    * Write a string to the stream message using UTF-8 format.
    *
    * @param value
    *    The <CODE>String</CODE> value to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeString</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeString(String value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8879, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8880, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         // A null string is recorded as a bare NULL_TAG, which readString returns as null.
         if (value != null)
         {
            output.writeByte(STRING_TAG);
            // writeUTF adds a 2-byte length prefix and uses modified UTF-8. A string whose
            // encoding exceeds 65535 bytes therefore fails with UTFDataFormatException, which is
            // reported as "write failed".
            output.writeUTF(value);
         }
         else
         {
            output.writeByte(NULL_TAG);
         }
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8881, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8882, 1114120L);
      }

      return;
   }


   /**
    * Write a byte array to the stream message.
    * <P>If a <code>null</code> value is passed for the buffer then it will be 
    * interpreted as the user wishing to write a <code>null</code> bytes array to 
    * the stream. 
    *
    * @param value
    *    The byte array to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeBytes</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    *
    * @see #writeBytes(byte[] buffer, int offset, int length)
    */
   public void writeBytes(byte[] value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8883, 1114116L);

      try
      {
         // A null array is written as a bare NULL_TAG; readBytes then returns -1 and readObject
         // returns null.
         if (value != null)
         {
            // Non-null arrays go through the three-argument form, which does the read-only and
            // range checks.
            writeBytes(value,             // the buffer
                         0,               // the offset
                         value.length     // the length
                      );
         }
         else
         {
            try
            {
               getOutput();
               output.writeByte(NULL_TAG);
            }
            catch (IOException ioException)
            {
               final Exception exception = new JMSException("write failed");
               MQeTrace.trace(this, (short)-8919, 98304L, exception, ioException);
               ((JMSException)exception).setLinkedException(ioException);
               throw (JMSException)exception;
            }
         }
      }
      finally
      {
         MQeTrace.trace(this, (short)-8884, 1114120L);
      }

      return;
   }


   /**
    * Write a portion of a byte array to the stream message.
    *
    * @param buffer
    *    The array containing the portion of the byte array to be written.
    * @param offset
    *    The start offset in the array.
    * @param length
    *    The number of bytes to be used.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeBytes</CODE> method could
    *    not complete normally.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeBytes(byte[] buffer, int offset, int length) throws JMSException
   {
      MQeTrace.trace(this, (short)-8885, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8886, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         // All argument checks come before any byte is written, so a rejected call leaves the
         // stream unchanged.
         if (offset < 0)
         {
            Exception exception = new JMSException("negative offset");
            MQeTrace.trace(this, (short)-8887, 98304L, exception);
            throw (JMSException)exception;
         }

         // This rejects a slice that runs past the end, for example offset 2 with length 3 on a
         // 4-byte array.
         if ((offset + length) > buffer.length)
         {
            Exception exception = new JMSException("incorrectly specified offset and/or length.");
            MQeTrace.trace(this, (short)-8888, 98304L, exception);
            throw (JMSException)exception;
         }

         if (length < 0)
         {
            Exception exception = new JMSException("length is negative.");
            MQeTrace.trace(this, (short)-8889, 98304L, exception);
            throw (JMSException)exception;
         }

         if (buffer == null)
         {
            output.writeByte(NULL_TAG);
         }
         else
         {
            getOutput();
            output.writeByte(BYTES_TAG);
            // The length prefix tells readElement how many bytes follow. For example, 2 bytes from
            // offset 1 of {1,2,3} are written as 03 00 00 00 02 02 03.
            output.writeInt(length);
            output.write(buffer, offset, length);
         }
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8890, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8891, 1114120L);
      }

      return;
   }


   /**
    * Write a Java object to the stream message. Note that this method only works
    * for the objectified primitive object types (Integer, Double, Long ...), <code>String</code>
    * objects, and byte arrays.
    *
    * @param value
    *    The Java object to be written.
    *
    * @exception JMSException
    *    Indicates that the <CODE>writeObject</CODE> method could
    *    not complete normally.
    * @exception MessageFormatException
    *    If the object type is not a supported objectified primitive type.
    * @exception MessageNotWriteableException
    *    If the message is in read-only mode.
    */
   public void writeObject(Object value) throws JMSException
   {
      MQeTrace.trace(this, (short)-8892, 1114116L);

      try
      {
         if (_isReadOnly() == true)
         {
            Exception exception = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short)-8921, 98304L, exception);
            throw (MessageNotWriteableException)exception;
         }

         getOutput();
         // Dispatch is on the runtime type. Each branch writes exactly what the matching typed
         // method writes, so readObject gives back the same wrapper type, or byte[].
         if (value == null)
         {
            output.writeByte(NULL_TAG);
         }
         else if (value instanceof Boolean)
         {
            writeBoolean(((Boolean)value).booleanValue());
         }
         else if (value instanceof Byte)
         {
            writeByte(((Byte)value).byteValue());
         }
         else if (value instanceof byte[])
         {
            writeBytes((byte[])value);
         }
         else if (value instanceof Character)
         {
            writeChar(((Character)value).charValue());
         }
         else if (value instanceof Double)
         {
            writeDouble(((Double)value).doubleValue());
         }
         else if (value instanceof Float)
         {
            writeFloat(((Float)value).floatValue());
         }
         else if (value instanceof Integer)
         {
            writeInt(((Integer)value).intValue());
         }
         else if (value instanceof Long)
         {
            writeLong(((Long)value).longValue());
         }
         else if (value instanceof Short)
         {
            writeShort(((Short)value).shortValue());
         }
         else if (value instanceof String)
         {
            writeString((String)value);
         }
         else
         {
            // Any other type, including arrays other than byte[], is rejected before any element
            // is written.
            Exception exception = new MessageFormatException("invalid object type");
            MQeTrace.trace(this, (short)-8893, 98304L, exception);
            throw (MessageFormatException)exception;
         }
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("write failed");
         MQeTrace.trace(this, (short)-8920, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8894, 1114120L);
      }

      return;
   }


   /**
    * Put the message body in read-only mode and repositions the stream of bytes
    * to the beginning.
    *
    * @exception JMSException
    *    Indicates that the <CODE>reset</CODE> method could
    *    not complete normally.
    */
   public void reset() throws JMSException
   {
      MQeTrace.trace(this, (short)-8895, 1114116L);

      try
      {
         // Leaving write mode: the buffered writes become the body that later reads will parse.
         if (_isWriteable())
         {
            _setReadOnly();

            if (output != null)
            {
               // Flushing comes before toByteArray so that every byte written through the
               // DataOutputStream is in the body.
               output.flush();
               body = byteOutput.toByteArray();
               byteOutput = null;
               output.close();
               output = null;
            }
         }
         else
         {
            // The message is already read-only. Dropping the reader makes the next read start
            // again at the first element of body.
            if (input != null)
            {
               byteInput = null;
               input.close();
               input = null;
            }
         }

         // Any unfinished readBytes is abandoned, so the next read starts at an element boundary.
         partialReads = 0;
         cached = false;
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("unable to reset stream");
         MQeTrace.trace(this, (short)-8896, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8897, 1114120L);
      }

      return;
   }


   /**
    * Delete the message body
    *
    * @exception JMSException
    *    Indicates that the <CODE>clearBody</CODE> method could
    *    not complete normally.
    */
   public void clearBody() throws JMSException
   {
      MQeTrace.trace(this, (short)-8898, 1114116L);

      // Write mode is set first, so the message is writable even if closing a stream fails below.
      _setReadWrite();

      try
      {
         if (input != null)
         {
            byteInput = null;
            input.close();
            input = null;
         }
         if (output != null)
         {
            byteOutput = null;
            output.close();
            output = null;
         }

         // An empty array is used rather than null, because getOutput, prepareInput, prepareRead
         // and _exportBody all use body directly.
         body = new byte[0];
         partialReads = 0;
         cached = false;
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("unable to clear message body");
         MQeTrace.trace(this, (short)-8899, 98304L, exception, ioException);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8900, 1114120L);
      }

      return;
   }


   /**
    * Get a string representation of the message, followed by a hex dump of
    * the start of the message body.
    *
    * @return String
    *    The string representation.
    */
   public String toString()
   {
      MQeTrace.trace(this, (short)-8901, 1114116L);

      // In write mode the bytes live only in byteOutput, so they are copied into body before
      // dumping. This also replaces body with the written bytes.
      if (_isWriteable() && (byteOutput != null))
      {
         // For the so called "write" case we need to get the body in order to dump it
         MQeTrace.trace(this, (short)-8902, 3211264L);
         body = byteOutput.toByteArray();
      }

      StringBuffer buffer = new StringBuffer();

      int lineCount;
      int offset = 0;

      buffer.append(super.toString());
      buffer.append(NEWLINE);

      if (body == null)
      {
         // No body
         buffer.append(NULL);
      }
      else if (body.length != 0)
      {
         // For example, a 45-byte body prints lines of 20, 20 and 5 bytes. A 201-byte body prints
         // 10 full lines followed by "...".
         for (lineCount = 0; lineCount < MAX_LINES; lineCount++)
         {
            // This uses <= so that a body ending exactly on a line boundary, such as 40 or 200
            // bytes, finishes on this branch and gets no "...".
            if (body.length <= (offset + BYTES_PER_LINE))
            {
               // We are at the end of the body
               MQeJMSUtilityMethods.binToHex(body, offset, body.length - offset, buffer);
               offset = body.length;

               // Add the newline
               buffer.append(NEWLINE);

               // The whole body has been dumped so break here
               break;
            }

            MQeJMSUtilityMethods.binToHex(body, offset, BYTES_PER_LINE, buffer);

            buffer.append(NEWLINE);
            offset += BYTES_PER_LINE;
         }

         // Check if MAX_LINES was exceeded before displaying all of the message body
         if (offset != body.length)
         {
            // This is not an else as the for loop might have exited normally above
            buffer.append("...");
            buffer.append(NEWLINE);
         }
      }
      else
      {
         // Zero length body
         buffer.append("<zero length>");
      }

      MQeTrace.trace(this, (short)-8903, 1114120L);
      return buffer.toString();
   }

   /* ----------------------------------------------------------------------- */
   /* MQeStreamMessage Message Method (non-API)                               */
   /* ----------------------------------------------------------------------- */
   /**
    * THIS IS NOT AN API METHOD
    *
    * Import the message body. This method would be used by the MQe client
    * code to import a body which has previously been exported using
    * the _exportBody method.
    *
    * @param bytes
    *    Bytes making up the body.
    *
    * @exception JMSException
    *    Indicates that the <CODE>_importBody</CODE> method could
    *    not complete normally.
    */
   public void _importBody(byte[] bytes) throws JMSException
   {
      MQeTrace.trace(this, (short)-8904, 65540L);

      // A null argument keeps the current body, but the message still becomes read-only.
      if (bytes != null)
      {
         // The array is kept by reference, not copied, so later changes the caller makes to it
         // show up in reads.
         body = bytes;

         // Any writer is dropped, so bytes it buffered earlier are not taken as the body later.
         byteOutput = null;
         output = null;
      }

      _setReadOnly();

      MQeTrace.trace(this, (short)-8905, 65544L);
      return;
   }


   /**
    * THIS IS NOT AN API METHOD
    *
    * Export the message body so that it can be sent to the MQe Server.
    *
    * @return byte[]
    *    The message body exported to a byte array, or null if the body is empty.
    *
    * @exception JMSException
    *    Indicates that the <CODE>_exportBody</CODE> method could 
    *    not complete normally.
    */
   public byte[] _exportBody() throws JMSException
   {
      MQeTrace.trace(this, (short)-8906, 65540L);

      try
      {
         // reset moves pending writes into body and makes the message read-only. If the message
         // was already read-only, it also rewinds reading to the first element.
         reset();
         // An empty body is exported as null, not as a zero-length array.
         if (body.length != 0)
            return body;
         else
            return null;
      }
      finally
      {
         MQeTrace.trace(this, (short)-8907, 65544L);
      }
   }


   /* ----------------------------------------------------------------------- */
   /* Private methods                                                         */
   /* ----------------------------------------------------------------------- */
   /**
    * This method ensures that the stream is initialized.
    */
   private DataInputStream prepareInput()
   {
      // The reader is built over body once and starts at offset 0. It keeps reading the array body
      // held when it was created, until reset or clearBody drops it.
      if (input == null)
      {
         MQeTrace.trace(this, (short)-8908, 2162688L);

         byteInput = new ByteArrayInputStream(body, 0, body.length);
         input = new DataInputStream(byteInput);
      }

      return input;
   }


   /**
    * This method ensures that output is initialised.
    */
   private DataOutputStream getOutput() throws IOException
   {
      // The existing body bytes are copied in first, so new writes are appended after them rather
      // than replacing them.
      if (output == null)
      {
         // start out stream off by writing out the byte stream which is already in the body
         MQeTrace.trace(this, (short)-8909, 2162688L);

         byteOutput = new ByteArrayOutputStream();
         output = new DataOutputStream(byteOutput);
         output.write(body);
      }

      return output;
   }


   /**
    * This method is used to ensure that the reading of elements occur properly.
    */
   private void prepareRead() throws JMSException
   {
      // This creates the reader on the first read after construction, reset or clearBody.
      prepareInput();

      MQeTrace.trace(this, (short)-8910, 2162688L);

      try
      {
         input.mark(body.length - input.available());
      }
      catch (IOException ioException)
      {
         final Exception exception = new JMSException("attempt to mark stream failed");
         MQeTrace.trace(this, (short)-8911, 98304L, exception);
         ((JMSException)exception).setLinkedException(ioException);
         throw (JMSException)exception;
      }

      return;
   }


   /**
    * Read the next element in the stream.
    *
    * @return The element as an objectified primitive type
    */
   private Object readElement() throws JMSException
   {
      MQeTrace.trace(this, (short)-8912, 65540L);

      // A value left cached by a failed conversion, or by readBytes still returning an array, is
      // handed back without touching the stream.
      if (cached)
      {
         return current;
      }

      try
      {
         // This is reached only when nothing is cached. It refuses to start a new element while
         // readBytes still has bytes of the last array to return.
         if (partialReads != 0)
         {
            Exception exception = new MessageFormatException("cannot read next element until byte[] read completed");
            MQeTrace.trace(this, (short)-8913, 98304L, exception, new Integer(partialReads));
            throw (MessageFormatException)exception;
         }

         // An exhausted stream fails here with EOFException, which is turned into
         // MessageEOFException below.
         byte tag = input.readByte();

         // Tags are a single signed byte, so bytes 0x80 and above read as negative and fail the
         // lower bound. Anything outside MIN_TAG..MAX_TAG means the body cannot be parsed.
         if ((tag < MIN_TAG) || (tag > MAX_TAG))
         {
            Exception exception = new JMSException("invalid tag " + tag + ": stream corrupt ");
            MQeTrace.trace(this, (short)-8914, 98304L, exception);
            throw (JMSException)exception;
         }

         if (tag == NULL_TAG) 
         {
            current = null;
         }
         else if (tag == BOOLEAN_TAG)
         {
            // Only a payload byte of exactly 1 decodes as true; any other value is false.
            // writeBoolean writes only 1 or 0.
            current = new Boolean(input.readByte() == 1);
         }
         else if (tag == BYTE_TAG)
         {
            current = new Byte(input.readByte());
         }
         else if (tag == BYTES_TAG)
         {
            int length = input.readInt();

            // The length prefix is checked against the bytes left in the body before allocating. A
            // corrupt prefix therefore cannot cause an oversized allocation or a short array.
            if ((length < 0) || (length > input.available()))
            {
               Exception exception = new JMSException("invalid length " + length + ": stream corrupt ");
               MQeTrace.trace(this, (short)-8914, 98304L, exception);
               throw (JMSException)exception;
            }

            current = new byte[length];

            // The check above guarantees that the ByteArrayInputStream holds at least length more
            // bytes, so this single read fills the array.
            input.read((byte[])current, 0, length);
         }
         else if (tag == CHAR_TAG)
         {
            current = new Character(input.readChar());
         }
         else if (tag == DOUBLE_TAG)
         {
            current = new Double(input.readDouble());
         }
         else if (tag == FLOAT_TAG)
         {
            current = new Float(input.readFloat());
         }
         else if (tag == INT_TAG)
         {
            current = new Integer(input.readInt());
         }
         else if (tag == LONG_TAG)
         {
            current = new Long(input.readLong());
         }
         else if (tag == SHORT_TAG)
         {
            current = new Short(input.readShort());
         }
         else if (tag == STRING_TAG)
         {
            current = new String(input.readUTF());
         }
      }
      catch (IOException ioException)
      {
         // An element cut off part way, or a read past the last element, is reported as
         // MessageEOFException rather than as a general JMSException.
         if (ioException instanceof EOFException)
         {
            final Exception exception = new MessageEOFException("EOF reached");
            MQeTrace.trace(this, (short)-8915, 98304L, exception, ioException);
            throw (MessageEOFException)exception;
         }
         else
         {
            final Exception exception = new JMSException("stream read failed");
            MQeTrace.trace(this, (short)-8916, 98304L, exception, ioException);
            ((JMSException)exception).setLinkedException(ioException);
            throw (JMSException)exception;
         }
      }
      finally
      {
         MQeTrace.trace(this, (short)-8917, 65544L);
      }

      // This is set only when an element was fully decoded. Any failure above leaves cached false,
      // so nothing is held over.
      cached = true;

      return current;
   }
}
