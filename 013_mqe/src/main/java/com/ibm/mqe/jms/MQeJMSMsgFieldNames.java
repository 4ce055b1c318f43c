package com.ibm.mqe.jms;

/** This class defines static name and type constants used as field names in MQe queues to serialize JMS messages.
*/
public interface MQeJMSMsgFieldNames
{
  /**
   * These names are stored inside persisted messages. Changing a value stops messages written
   * under the old name from being read back.
   */
  static final short[] version = {2,0,0,6};

  /* fields which are part of every JMS message or are used to serialize JMS messages */

  /** JMS version number
  */
  static final short JMS_VERSION = 0x01; /* Hex(01) */

  /** Name of the serialized field which holds the JMS message class name
  */
  static final String MQe_JMS_CLASS = "MQeJMSMessageClass";

  /** Name of the serialized MQeJMSBody field
  */
  static final String MQe_JMS_BODY = "MQeJMSBody";

  /** Name of the serialized JMSHeaderFields field
  */
  static final String MQe_JMS_HEADER = "MQeJMSHeaderFields";

  /** Name of the serialized JMSPropertyFields field
  */
  static final String MQe_JMS_PROPERTIES = "MQeJMSPropertyFields";

  /** Name of the serialized field which holds the provider property fields
  */
  static final String MQe_JMS_PS_PROPERTIES = "MQeJMSProviderPropertyFields";

  /** Name of the serialized field which holds the extended JMSX property fields
  */
  static final String MQe_JMSX_PROPERTIES = "MQeJMSXPropertyFields";



  /* fields which are part of the MQeJMSHeaderFields object */

  /** Name of the serialized JMSDestination field
  */
  static final String MQe_JMS_DESTINATION = "MQeJMSDestination";

  /** Name of the serialized JMSDeliveryMode field
  */
  static final String MQe_JMS_DELIVERYMODE = "MQeJMSDeliveryMode";

  /** Name of the serialized JMSMessageID field
  */
  static final String MQe_JMS_MESSAGEID = "MQeJMSMessageID";

  /** Name of the serialized JMSTimestamp field
  */
  static final String MQe_JMS_TIMESTAMP = "MQeJMSTimestamp";

  /** Name of the serialized JMSCorrelationID field
  */
  static final String MQe_JMS_CORRELATIONID = "MQeJMSCorrelationID";

  /** Name of the serialized JMSReplyTo field
  */
  static final String MQe_JMS_REPLYTO = "MQeJMSReplyTo";

  /** Name of the serialized JMSRedelivered field
  */
  static final String MQe_JMS_REDELIVERED = "MQeJMSRedelivered";

  /** Name of the serialized JMSType field
  */
  static final String MQe_JMS_TYPE = "MQeJMSType";

  /** Name of the serialized JMSExpiration field
  */
  static final String MQe_JMS_EXPIRATION = "MQeJMSExpiration";

  /** Name of the serialized JMSPriority field
  */
  static final String MQe_JMS_PRIORITY = "MQeJMSPriority";

}
