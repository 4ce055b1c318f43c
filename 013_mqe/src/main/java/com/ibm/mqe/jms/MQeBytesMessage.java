package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * JMS bytes message whose body is a byte stream with multi-byte values stored most significant
 * byte first. It is writeable after construction or clearBody and read only after reset or
 * _importBody. Writes go through DataOutputStream, and the read methods decode that same layout by
 * hand.
 */
public class MQeBytesMessage extends MQeMessage implements BytesMessage
{
  // stream for writing message body data to
  private ByteArrayOutputStream _writeBytes;
  /**
   * Wraps _writeBytes. Both are null while the message is read only, so every write method must
   * check _isReadOnly before touching them.
   */
  private DataOutputStream writeStream;
  // array to hold final message body data after conversion from stream
  private byte[] dataBuffer;
  // input stream for reading message body from bytes
  private ByteArrayInputStream readStream;
  // constants used in toString method
  private final static int MAX_LINES = 10;
  /**
   * At most MAX_LINES * LINE_LENGTH = 300 body bytes are shown by toString.
   */
  private final static int LINE_LENGTH = 30;
  // encoding used when reading UTF strings

  public static short[] version = { 2, 0, 0, 6 };

  // set while a composite read owns the stream mark, so that the
  // nested reads do not move it
  private boolean markInUse = false;

  /**
   * clearBody creates the write streams, so a new message can be written to at once.
   */
  public MQeBytesMessage()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6301, 1114116L);

    super.messageClass = "jms_bytes";
 
    clearBody();

    MQeTrace.trace(this, (short) -6302, 1114120L);
  }
 
  // JMS method for reading message body
  public boolean readBoolean()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6303, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6304, 98304L, e);
      throw e;
    }

    // Any non-zero byte reads as true, matching writeBoolean's 1 and 0.
    int i = readStream.read();
          
    // check for EOF
    if (i < 0)
    {
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6305, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6306, 1114120L);

    return (i == 0) ? false : true;

  }

  // JMS method for reading message body
  public byte readByte()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6307, 1114116L);
  
    // check message can be read
    if (_isWriteable()) {

      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6308, 98304L, e);
      throw e;
    }
        
    int i = readStream.read();
          
    // check for EOF
    if (i < 0)
    {
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6309, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6310, 1114120L);

    // The cast gives the signed value, for example 0xFE gives -2. readUnsignedByte returns 254 for
    // the same byte.
    return (byte) i;                  
  }
 
  // JMS methods for reading message body
  public int readUnsignedByte()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6311, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6312, 98304L, e);
      throw e;
    }
    
    int i = readStream.read();
    
    // check for EOF
    if (i < 0)
    {
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6313, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6314, 1114120L);

    return i;

  }
 
  // JMS methods for reading message body
  public short readShort()  
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6315, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6316, 98304L, e);
      throw e;
    }

    // A composite read such as readLong or readUTF has already marked its own start, and
    // re-marking here would move it. ByteArrayInputStream ignores the read limit, so the mark
    // survives any number of bytes.
    if (!markInUse) { readStream.mark(2); }

    // read the first byte
    int i0 = readStream.read();

    // read the second byte
    int i1 = readStream.read();
          
    // check for EOF
    if (i1 < 0)
    {
      // Rewinding means a failed read consumes nothing. When called from a composite read, it
      // rewinds to the start of the whole value.
      readStream.reset();
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6317, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6318, 1114120L);

    // first byte is the most significant
    return (short) ((i0 << 8) + i1);
  }
 
  // JMS methods for reading message body
  public int readUnsignedShort()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6319, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6320, 98304L, e);
      throw e;
    }

    if (!markInUse) { readStream.mark(2); }

    // read the first byte
    int i0 = readStream.read();

    // read the second byte
    int i1 = readStream.read();
    
    // check for EOF
    if (i1 < 0)
    {
      readStream.reset();
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6321, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6322, 1114120L);

    // first byte is the most significant
    return (i0 << 8) + i1;
  }

  // JMS method for reading message body
  public char readChar()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6323, 1114116L);

    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6324, 98304L, e);
      throw e;
    }

    if (!markInUse) { readStream.mark(2); }

    // read the first byte (msb)
    int i0 = readStream.read();

    // read the second byte (lsb)
    int i1 = readStream.read();
    
    // check for EOF
    if (i1 < 0)
    {
      readStream.reset();
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6325, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6326, 1114120L);

    return (char) ((i0 << 8) + i1);
  }
 
  // JMS method for reading message body
  public int readInt() 
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6327, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6328, 98304L, e);
      throw e;
    }

    if (!markInUse) { readStream.mark(4); }

    // read the four bytes, most significant first
    int i0 = readStream.read(); 
    int i1 = readStream.read();
    int i2 = readStream.read();
    int i3 = readStream.read();
   
    // check for EOF 
    if (i3 < 0)
    {
      readStream.reset();
      MessageEOFException e = new MessageEOFException("EOF reached");
      MQeTrace.trace(this, (short) -6329, 98304L, e);
      throw e;
    }         
    MQeTrace.trace(this, (short) -6330, 1114120L);
    
    // The sign of the result comes from the top bit of i0, so 0xFF 0xFF 0xFF 0xFF gives -1.
    return (i0 << 24) + (i1 << 16) + (i2 <<  8) + (i3 << 0);
  }

  // JMS method for reading message body
  public long readLong()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6331, 1114116L);
    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6332, 98304L, e);
      throw e;
    }

    try
    {
      // The mark covers the whole 8 bytes. If the second readInt hits EOF, its reset returns to
      // here, and the first half is unread as well.
      readStream.mark(8);
      markInUse = true;
      // Without the mask a negative half would sign-extend. For example, -1 would add ones to the
      // high word instead of 4294967295.
      long i = ((long) readInt() & 4294967295L); // mask off int sign bits
      long j = ((long) readInt() & 4294967295L);
      MQeTrace.trace(this, (short) -6333, 1114120L);
      return (i << 32) + j;
    }
    finally
    {
      // Cleared on every exit, including EOF, so later standalone reads set their own marks again.
      markInUse = false;
    }

  }

  // JMS method for reading message body
  public float readFloat() 
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6334, 1114116L);
    try
    {
      // Reads the IEEE bit pattern that writeFloat stored as an int. EOF and not-readable
      // exceptions from readInt pass straight through.
      return Float.intBitsToFloat(readInt());
    }
    finally
    {
      MQeTrace.trace(this, (short) -6335, 1114120L);
    }
  }
 
  // JMS method for reading message body
  public double readDouble()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6336, 1114116L);
    try
    {
      // Reads the IEEE bit pattern that writeDouble stored as a long.
      return Double.longBitsToDouble(readLong());
    }
    finally
    {
      MQeTrace.trace(this, (short) -6337, 1114120L);
    }
  }
 
  // JMS method for reading message body
  public String readUTF()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6338, 1114116L);

    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e =
        new MessageNotReadableException("message is write only");

      MQeTrace.trace(this, (short) -6339, 98304L, e);
      throw e;
    }

    try
    {
      // mark the input stream
      readStream.mark(8);
      markInUse = true;

      // read number of bytes to read (UTF format)
      int len = readUnsignedShort();


      byte[] bytes = new byte[len];

      int k = readBytes(bytes, len);

      // check for EOF in the middle of the string
      if (k != len)
      {
        readStream.reset();
        MessageEOFException e = new MessageEOFException("EOF reached");
        MQeTrace.trace(this, (short) -6340, 98304L, e);
        
        throw e;
      }
      MQeTrace.trace(this, (short) -6341, 1114120L);

      // return string, decoding the modified UTF-8 layout that writeUTF stores
      readStream.reset();
      return new DataInputStream(readStream).readUTF();
    }
    catch (IOException e)
    {
      JMSException jmse =
        new JMSException("encoding error - malformed UTF string");

      MQeTrace.trace(this, (short) -6342, 98304L, jmse, e);
      jmse.setLinkedException(e);
      throw jmse;
    }
    finally
    {
      markInUse = false;
    }
  }
 
  // JMS method for reading message body  
  public int readBytes(byte[] buffer)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6343, 1114116L);
    try
    {
      // A null buffer fails here with a NullPointerException rather than a JMSException.
      return readBytes(buffer, buffer.length);
    }
    finally
    {
      MQeTrace.trace(this, (short) -6344, 1114120L);
    }
  }

  // JMS method for reading message body
  public int readBytes(byte[] buffer, int Length)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6345, 1114116L);

    // check message can be read
    if (_isWriteable())
    {
      MessageNotReadableException e = new MessageNotReadableException("message is write only");
      MQeTrace.trace(this, (short) -6346, 98304L, e);
      throw e;
    }

    // The length must fit the buffer and may not be negative. This raises an unchecked exception
    // rather than a JMSException.
    if (buffer.length < Length || Length < 0) {
      IndexOutOfBoundsException e = new IndexOutOfBoundsException("invalid length");
      MQeTrace.trace(this, (short) -6347, 98304L, e);
      throw e;
    }
    MQeTrace.trace(this, (short) -6348, 1114120L);

    // return number of elements actually read
    return readStream.read(buffer, 0, Length);                 
  }
 
  // JMS method for writing message body
  public void writeBoolean(boolean value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6349, 1114116L);
    // readBoolean treats any non-zero byte as true, so 1 and 0 round-trip.
    byte b = value ? (byte) 1 : (byte) 0;
    writeByte(b);
    MQeTrace.trace(this, (short) -6350, 1114120L);
  }
 
  // JMS method for writing message body
  public void writeByte(byte value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6351, 1114116L);

    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6352, 98304L, e);
        throw e;
      }
      writeStream.writeByte(value);
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6353, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6354, 1114120L);
  }

  // JMS method for writing message body
  public void writeShort(short value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6355, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6356, 98304L, e);
        throw e;
      }
      writeStream.writeShort(value);
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6357, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6358, 1114120L);
  }

  // JMS method for writing message body
  public void writeChar(char value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6359, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6360, 98304L, e);
        throw e;
      }
      writeStream.writeChar(value);
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6361, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6362, 1114120L);
  }

  // JMS method for writing message body
  public void writeInt(int value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6363, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6364, 98304L, e);
        throw e;
      }
      writeStream.writeInt(value);
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6365, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6366, 1114120L);
  }
   
  // JMS method for writing message body
  public void writeLong(long value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6367, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6368, 98304L, e);
        throw e;
      }
      writeStream.writeLong(value);
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6369, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6370, 1114120L);
  }

  // JMS method for writing message body  
  public void writeFloat(float value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6371, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6372, 98304L, e);
        throw e;
      }
      // Stores the float as its 4-byte IEEE bit pattern, read back by readFloat.
      writeStream.writeInt(Float.floatToIntBits(value));
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6373, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6374, 1114120L);
  }

  // JMS method for writing message body
  public void writeDouble(double value)
    throws JMSException  
  {
    MQeTrace.trace(this, (short) -6375, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6376, 98304L, e);
        throw e;
      }
      // Stores the double as its 8-byte IEEE bit pattern, read back by readDouble.
      writeStream.writeLong(Double.doubleToLongBits(value));
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6377, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6378, 1114120L);
  }

  // JMS method for writing message body
  public void writeUTF(String value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6379, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6380, 98304L, e);
        throw e;
      }
      // A null string writes nothing, not even a length prefix. DataOutputStream writes a 2-byte
      // length followed by the encoded bytes, so strings encoding to more than 65535 bytes fail.
      if (value != null) { writeStream.writeUTF(value); }
    }
    catch (UTFDataFormatException e1)
    {
      JMSException e = new JMSException("encoding error converting String to UTF8");
      MQeTrace.trace(this, (short) -6381, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6382, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6383, 1114120L);
  }

  // JMS method for writing message body  
  public void writeBytes(byte[] value)
    throws JMSException  
  {
    MQeTrace.trace(this, (short) -6384, 1114116L);
    try
    {
      // A null array writes nothing.
      if (value != null)
        writeBytes(value, 0, value.length);
    }
    finally
    {
      MQeTrace.trace(this, (short) -6385, 1114120L);
    }
  }

  // JMS method for writing message body
  public void writeBytes(byte[] value, int offset, int length)
    throws JMSException   
  {
    MQeTrace.trace(this, (short) -6386, 1114116L);
    try
    {
      // check message can be written
      if (_isReadOnly())
      {
        MessageNotWriteableException e = new MessageNotWriteableException("message is read only");
        MQeTrace.trace(this, (short) -6387, 98304L, e);
        throw e;
      }

      // check parameters OK
      if (value != null)
      {
        // check offset
        if (offset < 0)
        {
          JMSException e = new JMSException("negative offset");
          MQeTrace.trace(this, (short) -6388, 98304L, e);
          throw e;
        }
        else if (offset + length > value.length)
        {
          JMSException e = new JMSException("incorrectly specified offset and/or length.");
          MQeTrace.trace(this, (short) -6389, 98304L, e);
          throw e;
        }
        else if (length < 0) {
          JMSException e = new JMSException("length is negative.");
          MQeTrace.trace(this, (short) -6390, 98304L, e);
          throw e;
        }
        // No length is written, so the reader must already know how many bytes to ask for.
        writeStream.write(value, offset, length);
      }
    }
    catch (IOException e1)
    {
      JMSException e = new JMSException("write failed");
      MQeTrace.trace(this, (short) -6391, 98304L, e, e1);
      e.setLinkedException(e1);
      throw e;
    }
    MQeTrace.trace(this, (short) -6392, 1114120L);
  }

  // JMS method to write message body as object
  public void writeObject(Object value)
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6393, 1114116L);

    if (value != null)
    {
      // Each wrapper type goes to the matching typed write. Strings carry a length prefix but byte
      // arrays do not, and any other type is rejected.
      if (value instanceof byte[])
        writeBytes((byte[]) value);
      else if (value instanceof String)
        writeUTF((String) value);
      else if (value instanceof Integer)
        writeInt((int) ((Integer) value).intValue());
      else if (value instanceof Byte)
        writeByte((byte) ((Byte) value).byteValue());
      else if (value instanceof Short)
        writeShort((short) ((Short) value).shortValue());
      else if (value instanceof Long)
        writeLong((long) ((Long) value).longValue());
      else if (value instanceof Float)
        writeFloat((float) ((Float) value).floatValue());
      else if (value instanceof Double)
        writeDouble((double) ((Double) value).doubleValue());
      else if (value instanceof Character)
        writeChar((char) ((Character) value).charValue());
      else if (value instanceof Boolean)
        writeBoolean(((Boolean) value).booleanValue());
      else
      {
        MessageFormatException e = new MessageFormatException("invalid object type");
        MQeTrace.trace(this, (short) -6394, 98304L, e);
        throw e;
      }
    }
    MQeTrace.trace(this, (short) -6395, 1114120L);
  }

  /**
   * Switches a writeable message to read only and snapshots its bytes. Each call also starts a
   * fresh read stream at position 0, so calling it on a read-only message rewinds reading to the
   * start of the body.
   */
  public void reset()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6396, 1114116L);

    if (_isWriteable())
    {
      this.dataBuffer = this._writeBytes.toByteArray();
      this.writeStream = null;
      this._writeBytes = null;

      // put message into a read only state
      this._setReadOnly();
    }

    // After this dataBuffer is never null: either it is the snapshot just taken, or it was set by
    // an earlier reset or _importBody.
    readStream = new ByteArrayInputStream(dataBuffer);

    MQeTrace.trace(this, (short) -6397, 1114120L);
  }

  public void clearBody()
    throws JMSException 
  {
    MQeTrace.trace(this, (short) -6398, 1114116L);

    // make the message writeable
    _setReadWrite();

    // remove all current message data
    dataBuffer = null;
    readStream = null;
    _writeBytes = new ByteArrayOutputStream();
    writeStream = new DataOutputStream(_writeBytes);
    
    MQeTrace.trace(this, (short) -6399, 1114120L);
  }

  // method used to display a message as a string
  public String toString()
  {
    MQeTrace.trace(this, (short) -6400, 1114116L);

    if (this._isWriteable())
    {
      // Snapshots the bytes written so far, so a writeable message can be shown. The snapshot
      // stays in dataBuffer, so _getLength reports its length afterwards.
      dataBuffer = this._writeBytes.toByteArray();
    }

    final String NL = MQeMessage.NEWLINE;
    StringBuffer sb = new StringBuffer();

    sb.append(super.toString());
    sb.append(NL);

    // limit the number of lines of data
    int i = 0;
    // For example, 45 bytes give a line of 30 and a line of 15. Exactly 300 bytes give ten full
    // lines and no "...", while 301 bytes give ten lines followed by "...".
    for (int j=0; j<MAX_LINES; j++)
    {
      if (dataBuffer.length > i + LINE_LENGTH)
      {
        MQeJMSUtilityMethods.binToHex(dataBuffer, i, LINE_LENGTH, sb);
        sb.append(NL);
        i += LINE_LENGTH;
      }
      else
      {   
        // Also reached for an empty body, which prints one empty line.
        MQeJMSUtilityMethods.binToHex(dataBuffer, i, dataBuffer.length - i, sb);
        i = dataBuffer.length;
        sb.append(NL);
        break;
      }
    }

    // Data remains only when the line limit ran out before the end of the body.
    if (i != dataBuffer.length)
    {
      sb.append("...");
      sb.append(NL);
    }

    MQeTrace.trace(this, (short) -6401, 1114120L);
    return sb.toString();
  }

  // Import the message body from an array of bytes and make the
  // message read only
  public void _importBody(byte[] dataBuffer)
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6402, 65540L);

    // Drops any write streams and earlier body before the new data is installed.
    this.clearBody();

    if (dataBuffer != null)
    {
      // The caller's array is used directly as the body.
      this.dataBuffer = dataBuffer;
    }
    else
    {
      // A null body becomes empty, so reads hit EOF and _exportBody returns null instead of
      // failing.
      this.dataBuffer = new byte[0];
    }

    // prepare to read the data
    this.readStream = new ByteArrayInputStream(this.dataBuffer);

    // Imported data can only be read until clearBody is called.
    this._setReadOnly();

    MQeTrace.trace(this, (short) -6403, 65544L);
  }

  // Returns the body of this message, or null if the body is empty
  public byte[] _exportBody()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6404, 65540L);

    // Converts a writeable message to read only and rewinds any reading in progress, as a side
    // effect.
    this.reset();

    byte[] data = null;

    if (this.dataBuffer.length > 0)
    {
      // Returns the internal array itself. An empty body gives null, mirroring _importBody, which
      // accepts null as empty.
      data = this.dataBuffer;
    }

    MQeTrace.trace(this, (short) -6405, 65544L);

    return data;
  }

  // Return the length of the message body
  int _getLength()
    throws JMSException
  {
    MQeTrace.trace(this, (short) -6406, 65540L);

    int length = 0;

    // there is no body data until the message has been reset or imported
    if (this.dataBuffer != null)
    {
      length = this.dataBuffer.length;
    }

    MQeTrace.trace(this, (short) -6407, 65544L);

    return length;
  }

  // JMS 1.1 method: the length of the message body
  public long getBodyLength()
    throws JMSException
  {
    if (_isWriteable())
    {
      throw new MessageNotReadableException("message is write only");
    }
    return _getLength();
  }
}
