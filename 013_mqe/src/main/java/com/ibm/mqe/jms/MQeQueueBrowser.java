/*
 * Browses a queue's messages without consuming them. The package-private constructor rejects a
 * missing session or queue and turns a non-empty selector into a filter once, up front.
 * getEnumeration passes the session, queue and that filter to a new MQeJMSEnumeration on each
 * call. getQueue, getMessageSelector and getEnumeration first call checkBrowserOpen, which fails
 * once close has run or the owning session reports itself closed.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class MQeQueueBrowser implements QueueBrowser {

   public static short version[] = { 2, 0, 0, 6 };

   private MQeQueueSession queueSession = null;

   private MQeJMSQueue queue = null;

   private String selector = null;

   /**
    * Stays null when the selector is null or empty, and that null is then passed to every
    * enumeration.
    */
   private MQeFields filter = null;

   private boolean closed = false;

   MQeQueueBrowser(MQeQueueSession session, MQeJMSQueue jmsQueue, String msgSelector) throws JMSException {

      MQeTrace.trace(this, (short)-8101, 1114116L);

      // The selector is parsed before any field is assigned, so a parse failure throws with the
      // browser left unset.
      if (session != null && jmsQueue != null) { // check parameters are valid
         if (msgSelector != null && msgSelector.length() > 0 // if selector supplied
         ) { // parse it
            filter = MQeJMSSimpleSelector.generateFilter(msgSelector);
         }
         queueSession = session;
         queue = jmsQueue;
         // Keeps the string exactly as passed, so an empty selector is returned as "" even though
         // no filter was built for it.
         selector = msgSelector;
         MQeTrace.trace(this, (short)-8103, 1114120L);
      } else {
         JMSException ex = new JMSException("invalid parameters passed to MQeQueueBrowser constructor");
         MQeTrace.trace(this, (short)-8102, 98304L, ex);
         throw ex;
      }

   }

   public Queue getQueue() throws JMSException {

      MQeTrace.trace(this, (short)-8104, 1114116L);
      try {
         checkBrowserOpen();
         return queue;
      } finally {
         MQeTrace.trace(this, (short)-8105, 1114120L);
      }

   }

   public String getMessageSelector() throws JMSException {
      MQeTrace.trace(this, (short)-8106, 1114116L);
      try {
         checkBrowserOpen();
         return selector;
      } finally {
         MQeTrace.trace(this, (short)-8107, 1114120L);
      }
   }

   public Enumeration getEnumeration() throws JMSException {

      MQeTrace.trace(this, (short)-8108, 1114116L);
      try {
         checkBrowserOpen();
         // A new enumeration per call, so each one makes its own pass over the queue.
         return new MQeJMSEnumeration(queueSession, queue, filter);
      } finally {
         MQeTrace.trace(this, (short)-8109, 1114120L);
      }

   }

   public void close() throws JMSException {

      MQeTrace.trace(this, (short)-8110, 1114116L);

      // Only sets the flag, so repeated closes are harmless; enumerations already returned hold no
      // reference to this browser.
      closed = true;

      MQeTrace.trace(this, (short)-8111, 1114120L);

   }

   void checkBrowserOpen() throws JMSException {

      MQeTrace.trace(this, (short)-8112, 65540L);

      // A closed session also counts as closed here, so closing the session disables its browsers
      // without calling close on them.
      if (closed == true || (queueSession != null && ((MQeSession)queueSession).isClosed())) {
         javax.jms.IllegalStateException ex = new javax.jms.IllegalStateException("QueueBrowser is closed");
         MQeTrace.trace(this, (short)-8113, 98304L, ex);
         throw ex;
      }

      MQeTrace.trace(this, (short)-8114, 1114120L);

   }

}
