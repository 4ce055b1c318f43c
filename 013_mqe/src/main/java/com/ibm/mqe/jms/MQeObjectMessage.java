/*
 * Holds a JMS object message body as Java-serialized bytes. setObject serializes the given object
 * at once, and getObject deserializes a new object from those bytes on each call. _exportBody
 * hands out that same byte array and _importBody replaces it, so the transport works with the
 * serialized form without serializing again. clearBody empties the bytes and makes the message
 * writable again, while setObject refuses to run while the message is read-only.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class MQeObjectMessage extends MQeMessage implements ObjectMessage {

   public static short version[] = { 2, 0, 0, 6 };

   // serialized form of the message body object
   private byte[] theObject = null;

   public MQeObjectMessage() throws JMSException {

      MQeTrace.trace(this, (short)-8001, 1114116L);
      // Both constructors set this class tag before any body is stored.
      super.messageClass = "jms_object";

      MQeTrace.trace(this, (short)-8002, 1114120L);

   }

   public MQeObjectMessage(Serializable object) throws JMSException {

      MQeTrace.trace(this, (short)-8003, 1114116L);
      super.messageClass = "jms_object";

      // Goes through the read-only check and serialization, so an object whose graph cannot be
      // serialized makes this constructor fail with MessageFormatException.
      setObject(object);

      MQeTrace.trace(this, (short)-8004, 1114120L);

   }

   public void setObject(Serializable object) throws JMSException {

      MQeTrace.trace(this, (short)-8005, 1114116L);

      JMSException me = null;

      // The check runs before serialization, so a rejected call leaves the previously stored bytes
      // untouched.
      if (_isReadOnly()) {
         me = new MessageNotWriteableException("message is read only");
         MQeTrace.trace(this, (short)-8006, 98304L, me);
         throw me;
      }

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(baos);
         // A null object is written as a null reference, so setObject(null) still stores a
         // non-null array that getObject turns back into null.
         oos.writeObject(object);
         // The bytes are a snapshot: changes made to the passed object after this call do not
         // reach the body.
         theObject = baos.toByteArray();
      } catch (IOException ioe) {
         // A failed serialization, including NotSerializableException, drops any earlier body, so
         // getObject then returns null.
         theObject = null;
         me = new MessageFormatException("object serialization failed");
         MQeTrace.trace(this, (short)-8007, 98304L, me, ioe);
         me.setLinkedException(ioe);
         throw me;
      }

      MQeTrace.trace(this, (short)-8008, 1114120L);
   }

   public Serializable getObject() throws JMSException {

      MQeTrace.trace(this, (short)-8009, 1114116L);

      Serializable serialObj = null;

      JMSException me = null;

      try {
         // A new message, a cleared body or an imported null array all yield null here without an
         // exception.
         if (theObject != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(theObject);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Every call builds a fresh object, so changing what getObject returned does not
            // change the stored body.
            Object contents = ois.readObject();

            if (contents instanceof Serializable) {
               serialObj = (Serializable)contents;
            } else {
               /*
                * We know that what we got was serializable, so
                * this will never happen.
                */
               serialObj = null;
            }
         }
      } catch (IOException ioe) {
         // Corrupt or truncated bytes, for example an array given to _importBody, only surface
         // here as a MessageFormatException with the cause linked.
         serialObj = null;
         me = new MessageFormatException("object deserialization failed");
         MQeTrace.trace(this, (short)-8010, 98304L, me, ioe);
         me.setLinkedException(ioe);
         throw me;
      } catch (ClassNotFoundException cnfe) {
         serialObj = null;
         me = new MessageFormatException("class not found during object deserialization");
         MQeTrace.trace(this, (short)-8011, 98304L, me, cnfe);
         me.setLinkedException(cnfe);
         throw me;
      } finally {
         // Runs on both the normal and the exception paths, so every entry trace gets a matching
         // exit trace.
         MQeTrace.trace(this, (short)-8012, 1114120L);
      }

      return serialObj;

   }

   public void clearBody() throws JMSException {

      MQeTrace.trace(this, (short)-8013, 1114116L);

      // Makes a received, read-only message writable again, so setObject can be called after
      // clearBody.
      _setReadWrite();
      theObject = null;

      MQeTrace.trace(this, (short)-8014, 1114120L);

   }

   public String toString() {

      MQeTrace.trace(this, (short)-8015, 1114116L);

      StringBuffer sb = new StringBuffer();

      sb.append(super.toString());
      sb.append(NEWLINE);
      try {
         // Deserializes the whole body to print it, and any failure is appended as text so
         // toString itself never throws a JMSException.
         Serializable object = getObject();
         if (object != null) {
            sb.append(object.toString());
         } else {
            sb.append((Object)NULL);
         }
      } catch (JMSException jmse) {
         sb.append("Object.toString() failed with exception:");
         sb.append(jmse);
      }

      MQeTrace.trace(this, (short)-8016, 1114120L);

      return sb.toString();
   }

   public void _importBody(byte[] body) throws JMSException {

      MQeTrace.trace(this, (short)-8017, 65540L);
      // Stores the caller's array as given, with no copy and no validation; bad content is
      // detected only when getObject reads it.
      theObject = body;
      MQeTrace.trace(this, (short)-8018, 65544L);

   }

   public byte[] _exportBody() throws JMSException {

      MQeTrace.trace(this, (short)-8019, 65540L);
      MQeTrace.trace(this, (short)-8020, 65544L);
      // Returns the internal array itself, possibly null, so a caller that writes into it changes
      // this message's body.
      return theObject;

   }

}
