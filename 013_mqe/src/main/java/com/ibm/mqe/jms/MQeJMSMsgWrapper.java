package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
This class provides static methods to wrap and unwrap JMS messages.
*/
public class MQeJMSMsgWrapper implements MQeJMSMsgFieldNames 
{

	/**
	 * Version tuple shared by the classes in this package; it is not written into the wrapped
	 * message.
	 */
	public static short version[] = { 2, 0, 0, 6 };

	/**
	Creates a new MQeMsgObject and fills it with the data from a JMS message.
	@param msg source JMS message
	@return MQeMsgObject wrapping the JMS message
	*/
	public static MQeMsgObject wrap(Message msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7001, 0x00110004L);

		MQeMessage mqeMsg = null;
		MQeMsgObject mqeMsgObj = null;

		/*
		 * use the message directly if it's an MQeMessage, 
		 * or convert an alien message otherwise.
		 */
		if(msg instanceof MQeMessage)
			mqeMsg = (MQeMessage)msg;
		else 
			mqeMsg = MQeJMSMsgWrapper.convertAlienMessage(msg);
		
		/*
		 * now that we're ready we can actually wrap the object
		 */
		mqeMsgObj = new MQeMsgObject();

		// The correlation ID is written also when null, so that a selector can find it null.
		mqeMsgObj.putArrayOfByte("\u00b0", mqeMsg.getJMSCorrelationIDAsBytes());

		Destination jmsReplyTo = mqeMsg.getJMSReplyTo();
		if(jmsReplyTo != null)
		{
			// Only MQeJMSQueue reply-to destinations are kept. Any other Destination type is
			// dropped without error.
			if(jmsReplyTo instanceof MQeJMSQueue)
			{
				mqeMsgObj.putAscii("\u00b6", ((MQeJMSQueue) jmsReplyTo).getMQeQMgrName());
				mqeMsgObj.putAscii("\u00b5", ((MQeJMSQueue) jmsReplyTo).getMQeQueueName());
			}
		}

		// A positive expiration is stored as a long. Anything else is stored as int 0.
		// setJMSHeaderFields tells the two apart by data type, and reads an int 0 as "no
		// expiration".
		if(mqeMsg.getJMSExpiration() > 0)
			mqeMsgObj.putLong("\u00ba", mqeMsg.getJMSExpiration());
		else
			mqeMsgObj.putInt("\u00ba", 0);

		// Narrowed to a byte. JMS priorities 0 to 9 fit; unwrap widens it back to int.
		mqeMsgObj.putByte("\u00b3", (new Integer(mqeMsg.getJMSPriority())).byteValue());

		// set message version
		mqeMsgObj.putShort("\u00bc", (short) 1);

		// The type tag must be one of the strings that unwrap accepts, or the message cannot be
		// rebuilt.
		mqeMsgObj.putAscii("MQeJMSMessageClass", MQeJMSMsgWrapper.getJMSMessageType(mqeMsg));
		mqeMsgObj.putFields("MQeJMSHeaderFields", MQeJMSMsgWrapper.getJMSHeaderFields(mqeMsg));
		mqeMsgObj.putFields("MQeJMSPropertyFields", MQeJMSMsgWrapper.getJMSPropertyFields(mqeMsg));
		mqeMsgObj.putFields("MQeJMSXPropertyFields", MQeJMSMsgWrapper.getJMSXPropertyFields(mqeMsg));
		// The three property groups are read from the same property names. Regular properties skip
		// names starting with "JMSX" and names that are not settable.
		mqeMsgObj.putFields("MQeJMSProviderPropertyFields", MQeJMSMsgWrapper.getJMSPSPropertyFields(mqeMsg));
		mqeMsgObj.putArrayOfByte("MQeJMSBody", mqeMsg._exportBody());

		MQeTrace.trace(null, (short) -7003, 0x00110008L);
		return mqeMsgObj;
	}

	/**
	Creates an MQeMessage and fills it with data from an MQeMsgObject.
	@param obj source MQeMsgObject
	@return new MQeMessage unwrapped from source MQeMsgObject
	*/
	public static MQeMessage unwrap(MQeMsgObject obj) throws Exception 
	{
		MQeTrace.trace(null, (short) -7004, 0x00110004L);

		MQeMessage mqeMsg = null;
		JMSException je = null;

		// The version is checked before any other key is read, so objects not made by wrap fail
		// here with a clear message.
		if(obj.contains("\u00bc"))
		{
			if(obj.getShort("\u00bc") != 1)
			{
				je = new JMSException("JMS version mismatch");
				MQeTrace.trace(null, (short) -7005, 0x00018000L, je);
				throw je;
			}
		}
		else
		{
			je = new JMSException("MQeMsgObject does not wrap a JMS message");
			MQeTrace.trace(null, (short) -7010, 0x00018000L, je);
			throw je;
		}

		String typeString = obj.getAscii("MQeJMSMessageClass");

		if(typeString.equals("jms_text"))
			mqeMsg = new MQeTextMessage();
		else if(typeString.equals("jms_object"))
			mqeMsg = new MQeObjectMessage();
		else if(typeString.equals("jms_bytes"))
			mqeMsg = new MQeBytesMessage();
		else if(typeString.equals("jms_null"))
			mqeMsg = new MQeNullMessage();
		else if(typeString.equals("jms_map"))
			mqeMsg = new MQeMapMessage();
		else if(typeString.equals("jms_stream"))
			mqeMsg = new MQeStreamMessage();
		else {
			je = new JMSException("invalid message type: " + typeString);
			MQeTrace.trace(null, (short) -7007, 0x00018000L, je);
			throw je;
		}
		
		// Headers are set before properties, and properties before the body.
		MQeTrace.trace(null, (short) -7008, 0x00210000L, typeString);

		// assign header fields to MQeMessage
		setJMSHeaderFields(obj, mqeMsg);
		
		// assign property fields to MQeMessage
		setJMSPropertyFields(obj, mqeMsg);

		// read in data
		if(!typeString.equals("jms_null"))
			mqeMsg._importBody(obj.getArrayOfByte("MQeJMSBody"));

		MQeTrace.trace(null, (short) -7011, 0x00110008L);
		return mqeMsg;
	}
	
	/**
	Returns a string containing the message type.
	@param msg message to determine the type of
	@return message type string
	*/
	private static String getJMSMessageType(MQeMessage msg) throws JMSException 
	{
		MQeTrace.trace(null, (short) -7012, 0x00010004L);
		
		String type = null;

		if(msg instanceof MQeNullMessage)
			type = "jms_null";
		else if(msg instanceof MQeTextMessage)
			type = "jms_text";
		else if(msg instanceof MQeObjectMessage)
			type = "jms_object";
		else if(msg instanceof MQeBytesMessage)
			type = "jms_bytes";
		else if(msg instanceof MQeMapMessage)
			type = "jms_map";
		else if(msg instanceof MQeStreamMessage)
			type = "jms_stream";
		else {
			JMSException e = new JMSException("unsupported message type");
			MQeTrace.trace(null, (short) -7013, 0x00018000L, e);
			throw e;
		}
		
		MQeTrace.trace(null, (short) -7014, 0x00210000L, type);
		MQeTrace.trace(null, (short) -7015, 0x00010008L);
		return type;
	}

	/**
	Returns a field containing the message headers.
	@param msg source MQeMessage
	@return field containing message headers
	*/
	private static MQeFields getJMSHeaderFields(MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7016, 0x00010004L);
		
		MQeFields fields = new MQeFields();

		fields.putInt("MQeJMSDeliveryMode", msg.getJMSDeliveryMode());
		fields.putBoolean("MQeJMSRedelivered", msg.getJMSRedelivered());
		fields.putAscii("MQeJMSType", msg.getJMSType());
		
		MQeTrace.trace(null, (short) -7017, 0x00010008L);
		return fields;
	}

	/**
	Returns a field containing the set JMS properties.
        JMSX properties are excluded from this.
	@param msg source MQeMessage
	@return field containing the JMS properties
	*/
	private static MQeFields getJMSPropertyFields(MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7018, 0x00010004L);
		
		MQeFields fields = new MQeFields();

		Enumeration propertyNames = msg.getPropertyNames();
		
		while(propertyNames.hasMoreElements())
		{
			String name = (String) propertyNames.nextElement();
			
                        // A JMSX name can fail only the prefix test; getJMSXPropertyFields
                        // collects those names instead.
                        if(msg.isSettablePropertyName(name) && !name.startsWith("JMSX"))
				_addPropertyToField(msg.getObjectProperty(name), name, fields);
		}
		
		MQeTrace.trace(null, (short) -7019, 0x00010008L);
		return fields;
	}

	/**
	Returns a field containing the set JMSX properties.
	@param msg source MQeMessage
	@return field containing JMSX properties
	*/
	private static MQeFields getJMSXPropertyFields(MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7020, 0x00010004L);
		
		MQeFields fields = new MQeFields();

		Enumeration propertyNames = msg.getPropertyNames();

		while(propertyNames.hasMoreElements())
		{
			String name = (String) propertyNames.nextElement();
			
			if(name.startsWith("JMSX"))
				_addPropertyToField(msg.getObjectProperty(name), name, fields);
		}
		
		MQeTrace.trace(null, (short) -7021, 0x00010008L);
		return fields;
	}

	/** 
	Returns a field containing the set JMS provider properties.
	@param msg source MQeMessage
	@return field containing JMS provider properties
	*/
	private static MQeFields getJMSPSPropertyFields(MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7022, 0x00010004L);
		
		MQeFields fields = new MQeFields();
		
		Enumeration propertyNames = msg.getPropertyNames();
		
		while(propertyNames.hasMoreElements())
		{
			String name = (String) propertyNames.nextElement();
			if(name.startsWith("JMS_"))
				_addPropertyToField(msg.getObjectProperty(name), name, fields);
		}
		
		MQeTrace.trace(null, (short) -7023, 0x00010008L);
		return fields;
	}

	/** 
	Adds a JMS property to an MQeFields.
	@param obj object containing the property to be added
	@param name name of the property
	@param field MQeFields object to add the property to
        */
	private static void _addPropertyToField(Object obj, String name, MQeFields field) throws Exception 
	{
		MQeTrace.trace(null, (short) -7024, 0x00010004L);
		try {
			if(obj instanceof Boolean)
				field.putBoolean(name, ((Boolean) obj).booleanValue());
			else if(obj instanceof Byte)
				field.putByte(name, ((Byte) obj).byteValue());
			else if(obj instanceof Short)
				field.putShort(name, ((Short) obj).shortValue());
			else if(obj instanceof Integer)
				field.putInt(name, ((Integer) obj).intValue());
			else if(obj instanceof Long)
				field.putLong(name, ((Long) obj).longValue());
			else if(obj instanceof Float)
				field.putFloatAsInt(name, Float.floatToIntBits(((Float) obj).floatValue()));
			else if(obj instanceof Double)
				field.putDoubleAsLong(name, Double.doubleToLongBits(((Double) obj).doubleValue()));
			else if(obj instanceof String)
				field.putUnicode(name, (String) obj);
			else {
				JMSException e = new JMSException("invalid object property");
				MQeTrace.trace(null, (short) -7025, 0x00018000L, e);
				throw e;
			}
		} finally {
			// Runs on both normal exit and throw, so trace entry and exit stay paired.
			MQeTrace.trace(null, (short) -7026, 0x00010008L);
		}        
	}

	/**
	Sets the header fields in an MQeMessage according the values of the fields in an MQeMsgObject.
	@param obj MQeMsgObject to read from
	@param msg MQeMessage to write to
	*/
        private static void setJMSHeaderFields(MQeMsgObject obj, MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7027, 0x00010004L);
		
		MQeFields fields = obj.getFields("MQeJMSHeaderFields");
		
		msg.setJMSDeliveryMode(fields.getInt("MQeJMSDeliveryMode"));

		// With no stored ID, one is generated from two fields of the MQe object. The same second
		// field also supplies the fallback timestamp below.
		if(fields.contains("MQeJMSMessageID"))
			msg.setJMSMessageID(fields.getAscii("MQeJMSMessageID"));
		else
			msg._internalSetMessageID(MQeJMSUtilityMethods.generateMessageID(obj.getAscii("\u00b2"), obj.getLong("\u00b4")));
		
		if(fields.contains("MQeJMSTimestamp"))
			msg.setJMSTimestamp(fields.getLong("MQeJMSTimestamp"));
		else
			msg.setJMSTimestamp(obj.getLong("\u00b4"));
		
		if(obj.contains("\u00b0"))
			msg.setJMSCorrelationIDAsBytes(obj.getArrayOfByte("\u00b0"));

		if(obj.contains("\u00b5"))
		{
			String destName = obj.getAscii("\u00b5");
			String qMgrName = null;

			// The queue manager name stays null when absent; getQueueName then gives the
			// unqualified name.
			if(obj.contains("\u00b6"))
				qMgrName = obj.getAscii("\u00b6");
			
			msg.setJMSReplyTo(new MQeJMSQueue(qMgrName, destName));
		}

		msg.setJMSRedelivered(fields.getBoolean("MQeJMSRedelivered"));
		msg.setJMSType(fields.getAscii("MQeJMSType"));

		// an int expiration is relative to now, a long one is absolute
		if(obj.dataType("\u00ba") == '\u00c6')
		{
			int expiration = obj.getInt("\u00ba");
			
			if(expiration == 0)
				msg.setJMSExpiration(0);
			else 
				msg.setJMSExpiration(System.currentTimeMillis() + (long) expiration);
		} else
			msg.setJMSExpiration(obj.getLong("\u00ba"));
		
		msg.setJMSPriority(new Integer((int) obj.getByte("\u00b3")));
		
		MQeTrace.trace(null, (short) -7028, 0x00010008L);
	}

	/**
	Sets the properties in an MQeMessage according the values of the fields in an MQeMsgObject.
	@param obj MQeMsgObject to read from
	@param msg MQeMessage to write to
	*/
        private static void setJMSPropertyFields(MQeMsgObject obj, MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7029, 0x00010004L);
		
		addPropertiesFromField(obj.getFields("MQeJMSPropertyFields"), msg);
		addPropertiesFromField(obj.getFields("MQeJMSXPropertyFields"), msg);
		addPropertiesFromField(obj.getFields("MQeJMSProviderPropertyFields"), msg);
		
		MQeTrace.trace(null, (short) -7030, 0x00010008L);
	}

	/**
	Adds properties from an MQeFields to an MQeMessage.
	@param fields MQeFields containing the properties to add
	@param msg MQeMessage to write to
	*/
        private static void addPropertiesFromField(MQeFields fields, MQeMessage msg) throws Exception 
	{
		MQeTrace.trace(null, (short) -7031, 0x00010004L);
                
		Enumeration enumFields = fields.fields();
		
		while(enumFields.hasMoreElements())
		{
			String key = (String) enumFields.nextElement();
			Object value = _getFieldAsObject(fields, key);
			msg._setReservedProperty(key, value);
		}
		
		MQeTrace.trace(null, (short) -7032, 0x00010008L);
	}

	/**
	Returns an entry in an MQeFields as an object.
	@param field field containing the entry
	@param name name of the entry
	@return object containing the value
	*/
        private static Object _getFieldAsObject(MQeFields field, String name) throws Exception 
	{
		MQeTrace.trace(null, (short) -7033, 0x00010004L);

		Object obj = null;

		try {
			if(field.contains(name))
			{
				MQeTrace.trace(null, (short) -7034, 0x00210000L, new Integer(field.dataType(name)));

				if(field.dataType(name) == '\u00c3')
				{
					obj = new Boolean(field.getBoolean(name));
				}
				else if(field.dataType(name) == '\u00c4')
				{
					// a property is never a byte array; a restored byte also holds a one-byte array
					obj = new Byte(field.getByte(name));
				}
				else if(field.dataType(name) == '\u00c5')
				{
					obj = new Short(field.getShort(name));
				}
				else if(field.dataType(name) == '\u00c6')
				{
					obj = new Integer(field.getInt(name));
				}
				else if(field.dataType(name) == '\u00c7')
				{
					obj = new Long(field.getLong(name));
				}
				else if(field.dataType(name) == '\u00c8')
				{
					obj = new Float(Float.intBitsToFloat(field.getFloatAsInt(name)));
				}
				else if(field.dataType(name) == '\u00c9')
				{
					obj = new Double(Double.longBitsToDouble(field.getDoubleAsLong(name)));
				}
				else if(field.dataType(name) == '\u00c2')
				{
					obj = field.getUnicode(name);
				}
				else {
					JMSException je = new JMSException("unknown data type");
					MQeTrace.trace(null, (short) -7035, 0x00018000L, je);
					throw je;
				}
			} else {
				MQeTrace.trace(null, (short) -7036, 0x00210000L);
			}
		} finally {
			MQeTrace.trace(null, (short) -7037, 0x00010008L);						
		}

		return obj;
        }
	
	/**
	Converts an alien message to an MQeMessage. Assumes (and only works if) the message is of a known class.
	@param msg alien JMS message
	@return the converted MQeMessage
	*/
	private static MQeMessage convertAlienMessage(Message msg) throws JMSException 
	{
		MQeTrace.trace(null, (short) -7038, 0x00010004L);

		MQeMessage mqeMsg = null;

		if(msg instanceof TextMessage)
			mqeMsg = new MQeTextMessage(((TextMessage) msg).getText());
		else if(msg instanceof ObjectMessage)
			mqeMsg = new MQeObjectMessage(((ObjectMessage) msg).getObject());
		else if(msg instanceof BytesMessage)
		{
			MQeBytesMessage temp = new MQeBytesMessage();

			((BytesMessage) msg).reset();
			
			boolean readAll = false;
		
			while(!readAll)
			{
				try {
					temp.writeByte(((BytesMessage) msg).readByte());
				} catch (MessageEOFException eofe) {
					readAll = true;
				}
			}
			
			mqeMsg = temp;
		}
		else if(msg instanceof StreamMessage)
		{
			MQeStreamMessage temp = new MQeStreamMessage();
			((StreamMessage) msg).reset();
			
			boolean readAll = false;
			
			while(!readAll)
			{
				try {
					temp.writeObject(((StreamMessage) msg).readObject());
				} catch (MessageEOFException eofe) {
					readAll = true;
				}
			}
			
			mqeMsg = temp;
		}
		else if(msg instanceof MapMessage)
		{
			MQeMapMessage temp = new MQeMapMessage();
			Enumeration mapNames = ((MapMessage) msg).getMapNames();
			
			while(mapNames.hasMoreElements())
			{
				String name = (String) mapNames.nextElement();
				temp.setObject(name, ((MapMessage) msg).getObject(name));
			}
			
			mqeMsg = temp;
		}
		else {
			JMSException e = new JMSException("unknown message type");
                        MQeTrace.trace(null, (short) -7039, 0x00018000L, e);
                        throw e;
		}

		// Headers are copied after the body, so setting the body cannot overwrite them.
		mqeMsg.setJMSDestination(msg.getJMSDestination());
		mqeMsg.setJMSDeliveryMode(msg.getJMSDeliveryMode());
		mqeMsg.setJMSMessageID(msg.getJMSMessageID());
		mqeMsg.setJMSTimestamp(msg.getJMSTimestamp());
		mqeMsg.setJMSCorrelationID(msg.getJMSCorrelationID());
		mqeMsg.setJMSReplyTo(msg.getJMSReplyTo());
		mqeMsg.setJMSRedelivered(msg.getJMSRedelivered());
		mqeMsg.setJMSType(msg.getJMSType());
		mqeMsg.setJMSExpiration(msg.getJMSExpiration());
		mqeMsg.setJMSPriority(msg.getJMSPriority());
		
		Enumeration propertyNames = msg.getPropertyNames();
		while(propertyNames.hasMoreElements())
		{
			String name = (String) propertyNames.nextElement();
			Object value = msg.getObjectProperty(name);
			
			// Properties the MQe message does not accept as settable are dropped rather than
			// raising an error.
			if(mqeMsg.isSettablePropertyName(name))
				mqeMsg.setObjectProperty(name, value);
		}

		MQeTrace.trace(null, (short) -7040, 0x00010008L);
		return mqeMsg;
	}
}
