/*
 * Point-to-point connection. createQueueSession builds an MQeQueueSession bound to this
 * connection, registers it with the inherited session list and calls fixClientId, synchronized on
 * the connection so two creations cannot interleave. The JMS 1.1 createSession and
 * Destination-based createConnectionConsumer delegate to the queue-specific forms. Connection
 * consumers and durable connection consumers are not supported, and their methods always throw.
 */
package com.ibm.mqe.jms;

import javax.jms.Topic;
import javax.jms.Session;
import javax.jms.Destination;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class MQeQueueConnection extends MQeConnection implements QueueConnection {

   public static short version[] = { 2, 0, 0, 6 };

   /**
    * Passes no factory or queue manager to the superclass, unlike the other constructor.
    */
   MQeQueueConnection() {

      MQeTrace.trace(this, (short)-8201, 1114116L);

      // you get a default one with no attributes

      MQeTrace.trace(this, (short)-8202, 1114120L);

   }

   MQeQueueConnection(MQeQueueConnectionFactory factory, MQeQueueManager queueManager) {

      // The superclass call must come first, so the entry trace follows it.
      super(factory, queueManager);
      MQeTrace.trace(this, (short)-8203, 1114116L);
      MQeTrace.trace(this, (short)-8204, 1114120L);

   }

   public synchronized QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {

      MQeTrace.trace(this, (short)-8205, 1114116L);
      try {
         MQeQueueSession result = null;

         // Sessions cannot be created on a closed connection; the caller gets an
         // IllegalStateException.
         if (isClosed()) {
            javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("Connection is closed, cannot create session");
            MQeTrace.trace(this, (short)-8206, 98304L);
            throw ex;
         } else {
            result = new MQeQueueSession(this, transacted, acknowledgeMode);
            // The session is registered and fixClientId is called only after construction
            // succeeds, so a failing MQeQueueSession constructor leaves the connection unchanged.
            addSession(result);
            fixClientId();
            MQeTrace.trace(this, (short)-8207, 2162688L);
            return (QueueSession)result;
         }
      } finally {
         MQeTrace.trace(this, (short)-8208, 1114120L);
      }

   }

   public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {

      MQeTrace.trace(this, (short)-8209, 1114116L);
      try {
         // Always throws; the finally block still records the exit trace.
         JMSException ex = new JMSException("MQeQueueConnection.createConnectionConsumer() Not supported");
         MQeTrace.trace(this, (short)-8210, 98304L);
         throw ex;
      } finally {
         MQeTrace.trace(this, (short)-8211, 1114120L);
      }
   }

   // JMS 1.1 methods: a session of this connection is a queue session
   public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
      return createQueueSession(transacted, acknowledgeMode);
   }

   public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
      // A non-Queue destination such as a Topic becomes null, but the queue overload throws
      // regardless, so every call ends in the same "Not supported" JMSException.
      return createConnectionConsumer(destination instanceof Queue ? (Queue) destination : null, messageSelector, sessionPool, maxMessages);
   }

   public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
      // Unlike the queue consumer method, this reports IllegalStateException rather than a plain
      // JMSException.
      throw new javax.jms.IllegalStateException("MQeQueueConnection.createDurableConnectionConsumer() Not supported");
   }
}
