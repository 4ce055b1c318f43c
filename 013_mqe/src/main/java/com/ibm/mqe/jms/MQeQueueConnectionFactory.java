/*
 * Creates queue connections only when a default MQe queue manager exists and, if the inherited
 * expectedQMgrName is set, only when that default's name matches it. The checks use
 * MQeQueueManager.getDefaultQueueManager, but the connection itself is given the manager returned
 * by getQueueManager. User and password logon always fails with JMSSecurityException, and the JMS
 * 1.1 createConnection forms delegate to the queue-specific methods.
 */
package com.ibm.mqe.jms;

import javax.jms.Connection;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class MQeQueueConnectionFactory extends MQeConnectionFactory implements QueueConnectionFactory {

   public static short version[] = { 2, 0, 0, 6 };

   public MQeQueueConnectionFactory() {

      MQeTrace.trace(this, (short)-8301, 1114116L);

      MQeTrace.trace(this, (short)-8302, 1114120L);

   }

   public QueueConnection createQueueConnection() throws JMSException {

      MQeTrace.trace(this, (short)-8303, 1114116L);

      MQeQueueConnection qc = null;

      try {

         // The connection receives this inherited value, not the default manager checked below.
         MQeQueueManager queueManager = getQueueManager();
         MQeQueueManager availableQueueManager = MQeQueueManager.getDefaultQueueManager();
         if ((availableQueueManager == null)) {
            // then throw an exception,there's no default queue manager
            JMSException jmse = new JMSException("no queue manager available to create a connection");
            MQeTrace.trace(this, (short)-8304, 98304L, jmse);
            throw jmse;
         } else {
            // A default MQe queue manager is present...
            if (!(expectedQMgrName == null)) {
               // We need to check whether we are connected to the expected
               // queue manager
               String qmName = null;
               try {
                  // Any exception from getName leaves qmName null, so the check fails; for
                  // example, with "QM1" expected the message reads "expected QM1 but found null".
                  qmName = MQeQueueManager.getDefaultQueueManager().getName();
               } catch (Exception e) { /* do nothing */
               }

               // equals is called on the expected name, so a null qmName compares unequal instead
               // of throwing.
               if (!expectedQMgrName.equals(qmName)) {
                  JMSException jmse = new JMSException("unexpected queue manager (expected " + expectedQMgrName + " but found " + qmName + ")");
                  MQeTrace.trace(this, (short)-8310, 98304L, jmse);
                  throw jmse;
               } else {
                  MQeTrace.trace(this, (short)-8309, 2162688L, qmName);
                  qc = new MQeQueueConnection(this, queueManager);
               }

            } else {
               // No expected queue manager name set, so any default queue
               // manager is accepted.
               MQeTrace.trace(this, (short)-8311, 2162688L);
               qc = new MQeQueueConnection(this, queueManager);

            }
         }

      } finally {
         MQeTrace.trace(this, (short)-8306, 1114120L);
      }

      // Every path that reaches here has assigned qc, since all the other paths throw.
      return qc;
   }

   public QueueConnection createQueueConnection(String id, String password) throws JMSException {

      MQeTrace.trace(this, (short)-8307, 1114116L);

      // The id and password are never examined; every call fails, even with null arguments.
      JMSSecurityException se = new JMSSecurityException("User logon not supported");
      MQeTrace.trace(this, (short)-8308, 98304L, se);
      throw se;
   }

   // JMS 1.1 methods: a connection of this factory is a queue connection
   public Connection createConnection() throws JMSException {
      return createQueueConnection();
   }

   public Connection createConnection(String userName, String password) throws JMSException {
      // So the credential form of createConnection also always throws JMSSecurityException.
      return createQueueConnection(userName, password);
   }
}
