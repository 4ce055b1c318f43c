package com.ibm.mqe.jms;

import javax.jms.MessageProducer;
import javax.jms.MessageConsumer;
import javax.jms.Destination;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 *  Objects of this class implement the JMS QueueSession interface. 
 *  <p>
 *  The interface to this class is via the JMS QueueSession interface.
 *  Do not access this class directly, only via the QueueSession interface.<P>
 *  @see com.ibm.mqe.jms.MQeSession MQeSession
 *  @see javax.jms.QueueSession QueueSession
 */

public class MQeQueueSession extends MQeSession implements QueueSession
{

   /**
    * Version of this class
    */

   public static short [] version = {2,0,0,6};

  /**
   *  Constructor for the MQeQueueSession object
   *  <p>
   *  This method is not called by the user of this API.
   *  @param  connection MQeConnection
   *  @param  transacted boolean
   *  @param  acknowledgeMode int
   *  @exception  JMSException
   */
   MQeQueueSession( MQeConnection connection
                    ,boolean transacted
                    ,int acknowledgeMode ) throws JMSException {
      // The parent constructor receives the transacted and acknowledge settings unchanged. No
      // validation is done in this class.
      super(connection, transacted, acknowledgeMode);
      MQeTrace.trace(this, (short) -8601, 1114120L);
   }


   /**
    *  Create a JMS queue destination
    *  <p>
    *  @param  queueName String
    *  @return javax.jms.Queue
    *  @exception  JMSException
    */
   public Queue createQueue( java.lang.String queueName ) throws JMSException {
      MQeTrace.trace(this, (short) -8602, 1114116L);

     // Unlike the other factory methods, the closed check here sits outside the try, so the exit
     // trace is not written when it throws.
     if ( isClosed() ) {
       JMSException jmse = new  javax.jms.IllegalStateException("Session is closed");
       MQeTrace.trace(this, (short) -8631, 98304L, jmse);
       throw jmse;
     }

    try {

       String mqeQMName = null;
       String mqeQName = null;

     /*---------------------------------------------------------------
      * Optional queue manager name followed by the queue name:
      * <p>qmgrName+queueName
      *---------------------------------------------------------------*/

       if ( queueName != null ) {

          // Runs of "+" count as one delimiter, so "qm++q" splits the same way as "qm+q".
          StringTokenizer qstok = new StringTokenizer( queueName, "+" );

          int numToks = qstok.countTokens();

          // With "qm+q" the first token is the queue manager and the second the queue. Any tokens
          // after the second are silently dropped, so "a+b+c" gives manager "a" and queue "b".
          if ( numToks > 1 ) {
             mqeQMName = qstok.nextToken();
             mqeQName = qstok.nextToken();
          } else {
             // A non-null name with no tokens, such as "" or "+", makes nextToken throw
             // NoSuchElementException, which is not a JMSException. A single name like "q" leaves
             // the manager name null.
             mqeQName = qstok.nextToken();
          }
       }

       // A null queueName reaches this line with both names null.
       return new MQeJMSQueue(mqeQMName, mqeQName);

    } finally {
      MQeTrace.trace(this, (short) -8604, 1114120L);
    }
  }

   /**
    *  Create a queue receiver
    *  <p>
    *  @param  queue javax.jms.Queue
    *  @return javax.jms.QueueReceiver
    *  @exception  JMSException
    */
   public QueueReceiver createReceiver( javax.jms.Queue queue ) throws JMSException {

      // This stays null only if internalCreateReceiver throws, and in that case it is never
      // returned.
      QueueReceiver qr = null;

      MQeTrace.trace(this, (short) -8605, 1114116L);

      try {

         qr = internalCreateReceiver( queue, null );

      } finally {

        /*---------------------------------------------------------------
         * Trace the exit from this method
         *---------------------------------------------------------------*/

        MQeTrace.trace(this, (short) -8606, 1114120L);
      }
      return qr;
   }

   /**
    * Create a queue receiver
    * <p>
    * @param  queue javax.jms.Queue
    * @param  messageSelector java.lang.String
    * @return javax.jms.QueueReceiver
    * @exception  javax.jms.JMSException
    */
   public QueueReceiver createReceiver( javax.jms.Queue queue
                                        ,java.lang.String messageSelector )
                                        throws javax.jms.JMSException {

      QueueReceiver qr = null;

      MQeTrace.trace(this, (short) -8607, 1114116L);

      try {

         qr = internalCreateReceiver( queue, messageSelector );

      } finally {
       /*---------------------------------------------------------------
         * Trace the exit from this method
         *---------------------------------------------------------------*/

        MQeTrace.trace(this, (short) -8608, 1114120L);
      }
      return qr;
   }

   /**
    *  Create a sender for this session
    *  <p>
    *  @param  queue javax.jms.Queue
    *  @return javax.jms.QueueSender
    *  @exception  JMSException
    */
   public QueueSender createSender( Queue queue ) throws JMSException {
     MQeQueueSender qs = null;

     MQeTrace.trace(this, (short) -8609, 1114116L);

      try {

         // The closed check is inside the try, so the exit trace in finally still runs when it
         // throws.
         if ( isClosed() ) {
            JMSException jmse = new  javax.jms.IllegalStateException("Session is closed");
            MQeTrace.trace(this, (short) -8610, 98304L, jmse);
            throw jmse;
         }

         // A null queue is allowed for senders and becomes an unidentified sender. The receiver
         // and browser paths reject null before reaching checkQueue.
         if ( queue != null ) {

            checkQueue( queue, false );
         }

         // checkQueue has already rejected any non-null queue that is not an MQeJMSQueue, so this
         // cast fails only if checkQueue is changed. A null queue casts to null.
         qs = new MQeQueueSender(this, (MQeJMSQueue)queue);

      } finally {

        /*---------------------------------------------------------------
         * Trace the exit from this method
         *---------------------------------------------------------------*/

        MQeTrace.trace(this, (short) -8611, 1114120L);
      }
      return qs;

     }


   /**
    * Create a queue browser
    * <p>
    * @param  queue javax.jms.Queue
    * @return javax.jms.QueueBrowser
    * @exception  JMSException
    */
   public QueueBrowser createBrowser( Queue queue ) throws JMSException {

     MQeTrace.trace(this, (short) -8612, 1114116L);

      QueueBrowser qb = null;

      try {

          qb = internalCreateBrowser( queue, null );

      } finally {

        /*---------------------------------------------------------------
         * Trace the exit from this method
         *---------------------------------------------------------------*/

        MQeTrace.trace(this, (short) -8613, 1114120L);
      }
      return qb;

    }

   /**
    * Create a queue browser
    * <p>
    * @param  queue javax.jms.Queue
    * @param  messageSelector java.lang.String
    * @return javax.jms.QueueBrowser
    * @exception  JMSException
    */
   public QueueBrowser createBrowser( Queue queue
                                      ,java.lang.String messageSelector ) 
                                      throws JMSException {

       MQeTrace.trace(this, (short) -8614, 1114116L);

      QueueBrowser qb = null;

      try {

        qb = internalCreateBrowser( queue, messageSelector );

     } finally {

       /*---------------------------------------------------------------
         * Trace the exit from this method
         *---------------------------------------------------------------*/

       MQeTrace.trace(this, (short) -8615, 1114120L);

      }
      return qb;

   }                 
  
   /**
    * Temporary queues are not supported.
    * @return   never returns normally.
    * @exception JMSException Always thrown.
    */
   public TemporaryQueue createTemporaryQueue() throws JMSException {
     // The exception is always thrown, so the method never returns a TemporaryQueue.
     JMSException jmse = new JMSException("QueueSession.createTemporaryQueue() not supported");
     MQeTrace.trace(this, (short) -8616, 98304L, jmse);
     throw jmse;
   }  

   /*---------------------------------------------------------------
    * Check that a non-null queue is an MQe JMS queue that can be
    * resolved and used; receive is true for browse/receive access
    *---------------------------------------------------------------*/
   void checkQueue(javax.jms.Queue queue, boolean receive) throws JMSException {

     MQeTrace.trace(this, (short) -8617, 65540L);

     try {

        // Callers decide whether null is legal. This method accepts null without error.
        if ( queue != null ) {

           /*---------------------------------------------------------------
            * Check that we have received an MQeJMSQueue
            *---------------------------------------------------------------*/

            if ( queue instanceof MQeJMSQueue ) {

               String mqeMngName = ((MQeJMSQueue)queue).getMQeQMgrName();
               String mqeQueueName = ((MQeJMSQueue)queue).getMQeQueueName();

               Hashtable queueInfo = null;
               MQeAdministrator admin = null;
               int dest = 0;

               boolean remote = false;
               boolean remoteAsync = false;

               /*---------------------------------------------------------------
                * See if we can get the queue information to confirm it does
                * in fact exist
                *---------------------------------------------------------------*/
               try {

                  // Any failure to build the administrator or look up the queue becomes an
                  // InvalidDestinationException. The original exception is not attached, so only
                  // the names in the message survive.
                  admin = new MQeAdministrator(getConnection().getQueueManager());
                  queueInfo = admin.getQueueInformation(mqeMngName,mqeQueueName);

               } catch ( Exception e ) {
                 InvalidDestinationException jmse = new InvalidDestinationException("Cannot resolve "+mqeMngName+"/"+mqeQueueName);
                 MQeTrace.trace(this, (short) -8619, 98304L, jmse);
                 throw jmse;
               }

               // When getQueueInformation returns null, the flag checks are skipped and the queue
               // passes unchecked.
               if (queueInfo != null )
               {
                 // The "QI" entry is cast straight to Integer. A missing entry or one of another
                 // type ends in a runtime exception, not a JMSException.
                 dest = ((Integer)queueInfo.get("QI")).intValue();
                 remoteAsync = isRemoteAsync(dest);

                 if ( remoteAsync == true )
                 {

                   // The error text says "synchronous" even though the test is isRemoteAsync. The
                   // error is raised for any queue whose flags have both bits 2 and 4 set, whether
                   // the caller is sending or receiving.
                   JMSException jmse = new JMSException("Remote synchronous queues not supported");
                   MQeTrace.trace(this, (short) -8620, 98304L, jmse);
                   throw jmse;
                 }

                 remote = isRemote(dest);

                 // A queue with only bit 4 set may still be the target of a sender (receive
                 // false). Only browse and receive are refused here.
                 if ( remote == true && receive == true )
                 {
                   JMSException jmse = new JMSException("browse/receive from remote asynchronous queues not supported");
                   MQeTrace.trace(this, (short) -8621, 98304L, jmse);
                   throw jmse;
                 }
               }

            }
            else {

               // Foreign JMS Queue implementations are rejected here, which is what makes the
               // later casts to MQeJMSQueue valid.
               InvalidDestinationException jmse = new  javax.jms.InvalidDestinationException("Queue is not a MQe JMS Queue");
               MQeTrace.trace(this, (short) -8618, 98304L, jmse);
               throw jmse;
            }

         }

      } finally {
        MQeTrace.trace(this, (short) -8622, 65544L);
      }
   }


   /** 
    * Return a message receiver
    * <p>
    * @param  queue javax.jms.Queue
    * @param  messageSelector java.lang.String
    * @return javax.jms.QueueReceiver
    * @exception  javax.jms.JMSException
    */
   public QueueReceiver internalCreateReceiver( Queue queue, String messageSelector ) throws JMSException {

      MQeTrace.trace(this, (short) -8623, 65540L);

      if ( isClosed() ) {
         JMSException jmse = new  javax.jms.IllegalStateException("Session is closed");
         MQeTrace.trace(this, (short) -8624, 98304L, jmse);
         throw jmse;
      }

      if ( queue == null ) {

         InvalidDestinationException jmse = new  javax.jms.InvalidDestinationException("null queue passed to createReceiver()");
         MQeTrace.trace(this, (short) -8625, 98304L, jmse);
         throw jmse;

      }

      // receive is true here, so remote asynchronous queues are refused for receivers.
      checkQueue( queue, true );

      MQeTrace.trace(this, (short) -8626, 65544L);
      // The exit trace is written only on success. The throw paths above leave without it, unlike
      // the public wrappers, which trace in finally.
      return new MQeQueueReceiver(this, (MQeJMSQueue)queue, messageSelector );

   }


   /*---------------------------------------------------------------
    * Return a message browser
    *---------------------------------------------------------------*/
    public QueueBrowser internalCreateBrowser( Queue queue, String messageSelector ) throws JMSException {

       MQeTrace.trace(this, (short) -8627, 65540L);

       if ( isClosed() ) {
          JMSException jmse = new  javax.jms.IllegalStateException("Session is closed");
          MQeTrace.trace(this, (short) -8628, 98304L, jmse);
          throw jmse;
       }

       if ( queue == null ) {

           InvalidDestinationException jmse = new  javax.jms.InvalidDestinationException("null queue passed to createBrowser()");
           MQeTrace.trace(this, (short) -8629, 98304L, jmse);
           throw jmse;

       }

       // Browsing uses the same receive-side check as receivers, because a browser reads from the
       // queue just as a receiver does.
       checkQueue( queue, true );

       MQeTrace.trace(this, (short) -8630, 65544L);
       return new MQeQueueBrowser(this, (MQeJMSQueue)queue, messageSelector);

    }

   /*---------------------------------------------------------------
    * Are both the 2 and 4 bits of the queue flags set
    *---------------------------------------------------------------*/
    private boolean isRemoteAsync( int flags ) {
      // Both bits 2 and 4 must be set. Example: flags 6 gives true, while 4 or 2 alone gives
      // false. This is checked before isRemote, because every flags value that passes here also
      // passes isRemote.
      if ( (( flags & 2) ==  2) &&
           (( flags & 4 ) == 4) ) {

         return true;
      } else {
         return false;
      }
   }

   /*---------------------------------------------------------------
    * Is the queue remote
    *---------------------------------------------------------------*/
    private boolean isRemote( int flags ) {

      // Only bit 4 is tested, so a flags value of 6 also counts as remote. isRemoteAsync must be
      // tested first to tell the two cases apart.
      if (( flags & 4) ==  4) {
         return true;
      } else {
         return false;
      }
   }

   // JMS 1.1 methods: consumers are receivers and producers are senders of queues
   public MessageConsumer createConsumer( Destination destination ) throws JMSException {
     return createReceiver( (Queue) destination );
   }

   public MessageConsumer createConsumer( Destination destination, String messageSelector ) throws JMSException {
     return createReceiver( (Queue) destination, messageSelector );
   }

   public MessageConsumer createConsumer( Destination destination, String messageSelector, boolean noLocal ) throws JMSException {
     return createReceiver( (Queue) destination, messageSelector );
   }

   public MessageProducer createProducer( Destination destination ) throws JMSException {
     return createSender( (Queue) destination );
   }
}
