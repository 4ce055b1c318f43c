package com.ibm.mqe.transaction;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

/*
A class that provides a wrapper around MQe queue manager methods to provide transaction capability.  Provides a similar interface to MQeQueueManager methods.  Transaction control is via methods in the class.  Once started, a transaction will continue until it is prepared, committed, or rolled back.

A transaction is single threaded.

   */
public class MQeTransaction {
  /** <I>MQe</I> module version. **/
  static public short[] version = new short[] {2, 0, 0, 6};

  /** Default value for the transaction logger **/
  private static final String defaultTransactionLoggerClass =
      "com.ibm.mqe.transaction.MQeDiskTransactionLogger";
  /** The transaction logger manager class **/
  private String transactionLoggerClass = null;
  /** The transaction logger manager URL **/
  private String transactionLoggerURL = null;
  /** The log **/
  private MQeTransactionLogger theLog = null;
  /** The associated queue manager **/
  private MQeQueueManager theQM = null;
  /** Transaction Status Values **/
  private static final int STATUS_NO_TRANSACTION = -1;
  /**
   * Status codes returned by getStatus. They change only within this single-threaded object.
   */
  private static final int STATUS_ACTIVE = 1;
  private static final int STATUS_PREPARING = 2;
  private static final int STATUS_PREPARED = 3;
  private static final int STATUS_COMMITTING = 4;
  private static final int STATUS_UNKNOWN = 99;
  /** The <b>MQeTransaction</b> status (open, prepared, committed, etc.) **/
  private int transactionStatus = STATUS_NO_TRANSACTION;
  /** The <b>MQeTransaction</b> default duration (in seconds) **/
  private static final int DEFAULT_TRANSACTION_TIMEOUT = 10;
  /** The <b>MQeTransaction</b> duration (in milliseconds) **/
  private int transactionTimeout = DEFAULT_TRANSACTION_TIMEOUT * 1000;
  /** When set, a commit retries without ever timing out **/
  private boolean neverTimeout = false;
  /** Delay between commit attempts **/
  private static final int COMMIT_RETRY = 500; // msec

  /** 
   * Constructor using default transaction logger class.
   */
  public MQeTransaction() throws MQeException {
    // Null for both arguments selects the disk logger and leaves the location to its setURL
    // handling.
    this(null, null);
  }

  /**
   * Constructor specifying a transaction logger class.
   *
   * @param transactionLoggerClass assigns transactionLoggerClass
   * @param transactionLoggerURL assigns transactionLoggerURL
   * @exception MQeException - error occurred within MQe
   */
  public MQeTransaction(String transactionLoggerClass, String transactionLoggerURL)
      throws MQeException {
    MQeTrace.trace(this, (short) -24301, 1572868L);
    // Sort out the logger information
    try {
      if (transactionLoggerClass != null) {
        MQeTrace.trace(this, (short) -24380, 2621440L, transactionLoggerClass);
        // The logger class is loaded by name and must implement MQeTransactionLogger. Any load or
        // cast failure is reported as a single MQeException.
        theLog = (MQeTransactionLogger) MQe.loadObject(transactionLoggerClass);
        this.transactionLoggerClass = transactionLoggerClass;
      } else {
        MQeTrace.trace(this, (short) -24381, 2621440L);
        theLog = (MQeTransactionLogger) MQe.loadObject(defaultTransactionLoggerClass);
        this.transactionLoggerClass = defaultTransactionLoggerClass;
      }
    } catch (Exception e) {
      MQeException theException = new MQeException("failed to load a transaction logger, exception=" + e);
      MQeTrace.trace(this, (short) -24378, 557056L, theException);
      throw theException;
    }
    // The URL is passed on even when it is null. The logger decides how a null location is
    // handled.
    theLog.setURL(transactionLoggerURL);
    this.transactionLoggerURL = transactionLoggerURL;
    // Get the default queue manager.
    this.theQM = MQeQueueManager.getDefaultQueueManager();
    // The transaction depends on a default queue manager already being running in this JVM.
    if (theQM == null) {
      MQeException theException = new MQeException("failed to find queue manager");
      MQeTrace.trace(this, (short) -24303, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24304, 1572872L);
  }

  /**
   * Starts a transaction.
   */
  public void begin() throws MQeException {
    MQeTrace.trace(this, (short) -24305, 1572868L);

    // NULL logger
    if (theLog == null) {
      MQeException theException = new MQeException("null logger");
      MQeTrace.trace(this, (short) -24306, 557056L, theException);
      throw theException;
    }

    // Begin a new transaction
    if (this.transactionStatus != MQeTransaction.STATUS_COMMITTING) {
      theLog.newUnitOfWork();
      theLog.start();
      MQeTrace.trace(this, (short) -24307, 2621440L);
      this.transactionStatus = MQeTransaction.STATUS_ACTIVE;
    }
    // Attempting to begin a transaction when a previous transaction is committing
    else {
      IllegalStateException theException = new IllegalStateException("cannot begin while an old transaction is committing.");
      MQeTrace.trace(this, (short) -24308, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24309, 1572872L);
  }

  /**
   * Obtains the status of this transaction.
   *
   * @return status
   */
  public int getStatus() {
    MQeTrace.trace(this, (short) -24310, 3670016L, new Integer(this.transactionStatus));
    return this.transactionStatus;
  }

  /**
   * Sets the timeout period for a transaction.
   * <p>
   * If a negative value is specified, then there will be no timeout period.
   * It is strongly recommended that this not be used as a transaction that
   * does not timeout could hang indefinitely.
   *
   * @param secondsTimeout- number of seconds until the transaction times out
   */
  public void setTransactionTimeout(int secondsTimeout) {
    MQeTrace.trace(this, (short) -24311, 1572868L);
    // A negative value sets neverTimeout, and nothing here clears it again, so later non-negative
    // values change transactionTimeout but do not restore the timeout. Zero sets a timeout that
    // ends after the first failed retry.
    if (secondsTimeout < 0) {
      // Unlimited timeout; Don't set a timeout time
      // Just allow the transaction to continue indefinitely. This is NOT
      // Recommended.
      this.neverTimeout = true;
      this.transactionTimeout = 0;
    } else {
      // The value is stored in milliseconds. Example: 30 becomes 30000. Very large values overflow
      // int.
      this.transactionTimeout = (int) secondsTimeout * 1000;
    }
    MQeTrace.trace(this, (short) -24312, 1572872L);
  }

  /**
   * Gets the timeout period for a transaction.
   *
   * @return transaction timeout
   */
  public int getTransactionTimeout() {
    MQeTrace.trace(this, (short) -24313, 1572868L, new Integer((int) transactionTimeout / 1000));
    // Converts back to seconds. Returns 0 after a negative value was set.
    return (int) (this.transactionTimeout / 1000);
  }

  /**
   * Puts a message on an MQe queue.
   *
   * @param qmgrName queue manager to put the message to
   * @param queueName queue name
   * @param theMsg message object to put on the queue
   * @param attr associated message attributes
   * @exception MQeException - error occurred within MQe
   */
  public void putMessage(String qmgrName, String queueName, MQeMsgObject theMsg,
      MQeAttribute attr) throws MQeException {
    MQeTrace.trace(this, (short) -24314, 1572868L);
    // NULL queue
    if (queueName == null) {
      MQeException theException = new MQeException("null queue");
      MQeTrace.trace(this, (short) -24315, 557056L, theException);
      throw theException;
    }

    // NULL message
    if (theMsg == null) {
      MQeException theException = new MQeException("null message");
      MQeTrace.trace(this, (short) -24316, 557056L, theException);
      throw theException;
    }

    // put message within the context of the transaction
    if (this.transactionStatus == MQeTransaction.STATUS_ACTIVE) {
      try {
        // Check what type of queue this is..
        // Dont allow transactions on anything except local or asynchronous queues
        if (isValidQueue(qmgrName, queueName)) {
          // Valid queue for transaction put.
          long confirmID = MQe.uniqueValue();
          // The put is sent with a confirm id and stays unconfirmed on the queue until commit
          // confirms it or rollback undoes it.
          this.theQM.putMessage(qmgrName, queueName, theMsg, attr, confirmID);
          this.theLog.addEntry(qmgrName, queueName, confirmID, theMsg.getMsgUIDFields(),
              MQeTransactionLogger.MQE_TL_PUT);
        } else {
          MQeException theException = new MQeException("Attempt to put a transacted message to an unsupported queue type");
          MQeTrace.trace(this, (short) -24317, 557056L, theException);
          throw theException;
        }
      } catch (MQeException me) {
        // Codes 106 and 108 are mapped to unknown queue manager and unknown queue. All other MQe
        // codes are wrapped together with the original exception.
        if (me.code() == 106) {
          MQeException theException = new MQeException("unknown queue manager: " + qmgrName);
          MQeTrace.trace(this, (short) -24318, 557056L, theException);
          throw theException;
        } else if (me.code() == 108) {
          MQeException theException = new MQeException("unknown queue: " + queueName);
          MQeTrace.trace(this, (short) -24319, 557056L, theException);
          throw theException;
        } else {
          MQeException theException = new MQeException("MQeException " + me
              + ", code " + me.code() + " during putMessage");
          MQeTrace.trace(this, (short) -24320, 557056L, theException, me);
          throw theException;
        }
      } catch (Exception e) {
        MQeException theException = new MQeException("putMessage failed with exception: " + e);
        MQeTrace.trace(this, (short) -24321, 557056L, theException, e);
        throw theException;
      }
    } else // transaction is prepared, committing etc
    {
      IllegalStateException theException = new IllegalStateException("attempt to put message to an inactive transaction.");
      MQeTrace.trace(this, (short) -24322, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24323, 1572872L);
  }

  /**
   * Gets a message off an MQe queue.
   *
   * @param qmgrName queue manager name
   * @param queueName queue name
   * @param qfltr MQe filter
   * @param attr associated message attributes
   * @return the message, or null if no message is available
   * @exception MQeException - error occurred within MQe
   */
  public MQeMsgObject getMessage(String qmgrName, String queueName, MQeFields qfltr,
      MQeAttribute attr) throws MQeException {
    MQeTrace.trace(this, (short) -24324, 1572868L);
    // NULL queue
    if (queueName == null) {
      MQeException theException = new MQeException("null queue");
      MQeTrace.trace(this, (short) -24325, 557056L, theException);
      throw theException;
    }

    MQeMsgObject theMsg = null;

    // transaction must be active to get a message
    if (this.transactionStatus == MQeTransaction.STATUS_ACTIVE) {
      try {
        if (isValidQueue(qmgrName, queueName)) {
          // Each get has its own confirm id, so the message is held unconfirmed until commit or
          // rollback.
          long confirmID = MQe.uniqueValue();
          theMsg = this.theQM.getMessage(qmgrName, queueName, qfltr, attr, confirmID);
          // Add an entry to the transaction log
          this.theLog.addEntry(qmgrName, queueName, confirmID, theMsg.getMsgUIDFields(),
              MQeTransactionLogger.MQE_TL_GET);
        } else {
          MQeException theException = new MQeException("Attempt to get a transacted message from an unsupported queue type");
          MQeTrace.trace(this, (short) -24326, 557056L, theException);
          throw theException;
        }
      } // not available
      catch (MQeException me) {
        // Code 121 means no message matched. It is not an error, and null is returned.
        if (me.code() != 121) {
          if (me.code() == 106) {
            MQeException theException = new MQeException("unknown queue manager: " + qmgrName);
            MQeTrace.trace(this, (short) -24327, 557056L, theException);
            throw theException;
          } else if (me.code() == 108) {
            MQeException theException = new MQeException("unknown queue: " + queueName);
            MQeTrace.trace(this, (short) -24328, 557056L, theException);
            throw theException;
          } else {
            MQeException theException = new MQeException("caught MQeException " + me
                + ", code " + me.code() + " during getMessage");
            MQeTrace.trace(this, (short) -24329, 557056L, theException, me);
            throw theException;
          }
        } else {
          // No message is available
          theMsg = null;
        }
      } catch (Exception e) {
        MQeException theException = new MQeException("getMessage failed with exception: " + e);
        MQeTrace.trace(this, (short) -24330, 557056L, theException, e);
        throw theException;
      }
    } else  // transaction is prepared, committing etc
    {
      IllegalStateException theException = new IllegalStateException(
          "attempt to get message during an inactive transaction.");
      MQeTrace.trace(this, (short) -24331, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24332, 1572872L);
    return theMsg;
  }

  /**
   * 
   * Prepares a transaction to be committed
   *
   */
  public void prepare() throws MQeException, IllegalStateException {
    MQeTrace.trace(this, (short) -24333, 1572868L);
    // Transaction must be active to be prepared
    if (this.transactionStatus == MQeTransaction.STATUS_ACTIVE) {
      MQeTrace.trace(this, (short) -24334, 2621440L);
      // PREPARING marks the window in which the log is being locked. If theLog.prepare throws, the
      // status stays PREPARING, and begin is then the only operation that will accept it.
      this.transactionStatus = MQeTransaction.STATUS_PREPARING;

      // Lock the log
      theLog.prepare();
      MQeTrace.trace(this, (short) -24335, 2621440L);
      this.transactionStatus = MQeTransaction.STATUS_PREPARED;
      MQeTrace.trace(this, (short) -24338, 1572872L);
    } else if (this.transactionStatus == MQeTransaction.STATUS_COMMITTING) {
      IllegalStateException theException = new IllegalStateException("attempt to prepare a committing transaction");
      MQeTrace.trace(this, (short) -24336, 557056L, theException);
      throw theException;
    } else {
      IllegalStateException theException = new IllegalStateException("attempt to prepare an inactive transaction");
      MQeTrace.trace(this, (short) -24337, 557056L, theException);
      throw theException;
    }
  }

  /**
   * Commits a transaction.
   *
   * @exception IllegalStateException - transaction is not active
   * @exception MQeException - error occurred within MQe
   */
  public void commit() throws IllegalStateException, MQeException {
    MQeTrace.trace(this, (short) -24339, 1572868L);
    // Transaction must be active or prepared to be committed
    if ((this.transactionStatus == MQeTransaction.STATUS_ACTIVE) ||
        (this.transactionStatus == MQeTransaction.STATUS_PREPARED) ||
        (this.transactionStatus == MQeTransaction.STATUS_COMMITTING)) {
      // If transaction is active then lock the log
      if ((this.transactionStatus == MQeTransaction.STATUS_ACTIVE) && (!theLog.isLocked())) {
        // An active log that is not yet locked is prepared first, so a caller may call commit
        // without calling prepare.
        prepare();
      }
      // Get each entry in the transaction log
      MQeTrace.trace(this, (short) -24340, 2621440L);
      // The status becomes COMMITTING before any confirm is attempted. A commit that fails partway
      // can therefore be re-entered, which is why COMMITTING is accepted as a starting state
      // above.
      this.transactionStatus = MQeTransaction.STATUS_COMMITTING;
      String entryID = null;
      // findNext is called again after each deleteEntry, so each loop pass handles whichever entry
      // the log now offers next. The loop ends when the log has no entries left.
      for (entryID = this.theLog.findNext(); entryID != null; entryID = this.theLog.findNext()) {
        // Process each entry depending upon the command
        byte cmnd = -1;
        String qmgr = null;
        String qname = null;
        MQeFields qfltr = null;
        MQeFields logEntry = this.theLog.getEntry(entryID);
        try {
          qmgr = logEntry.getAscii(MQeTransactionLogger.MQE_TL_QUEUEMANAGER);
          qname = logEntry.getAscii(MQeTransactionLogger.MQE_TL_QUEUE);
          qfltr = logEntry.getFields(MQeTransactionLogger.MQE_TL_FILTER);
          cmnd = logEntry.getByte(MQeTransactionLogger.MQE_TL_COMMAND);
        } catch (Exception e) {
          MQeTrace.trace(this, (short) -24341, 524297L);
          System.out.println("could not read from log, reason " + e);
          System.out.println("Corrupt log, halting");
          // A log entry that cannot be read stops the whole JVM instead of throwing, because a
          // commit cannot safely skip or guess at a logged operation.
          System.exit(1);
        }

        // continue to attempt to commit this entry until it either works 
        // or it times out
        boolean commitDone = false;
        long startTime = System.currentTimeMillis();
        while (!commitDone) {
          try {
            if (cmnd == MQeTransactionLogger.MQE_TL_PUT) {
              // confirm that this message has been put
              this.theQM.confirmPutMessage(qmgr, qname, qfltr);
            } else if (cmnd == MQeTransactionLogger.MQE_TL_GET) {
              // confirm that this message has been got
              this.theQM.confirmGetMessage(qmgr, qname, qfltr);
            } else  // log is corrupt
            {
              MQeTrace.trace(this, (short) -24342, 524297L);
              System.out.println("commit failed - unknown command logged");
              System.out.println("log corrupt, halting");
              System.exit(1);
            }
            // if we get this far then the operation was successful. Go on 
            // and delete the log
            commitDone = true;
          } catch (Exception e) {
            // Code 6 from a confirm means the queue no longer holds this entry, so retrying can
            // never succeed; the entry counts as done and its log record is deleted like a
            // confirmed one.
            if (e instanceof MQeException && ((MQeException) e).code() == 6) {
              MQeTrace.trace(this, (short) -24343, 2621440L);
              // this entry is no longer valid on the MQe queue, it will 
              // never be able to commit
              // delete the log entry for it and exit
              commitDone = true;
            } else {
              MQeTrace.trace(this, (short) -24344, 524290L);
              // Wait for a small while and try again 
              try {
                // Any failure other than code 6 is retried every 500 ms. An interrupt only cuts
                // the current wait short and does not end the retry loop.
                Thread.sleep(COMMIT_RETRY);
              } catch (InterruptedException ie) {
                MQeTrace.trace(this, (short) -24345, 524290L);
              }
              // See if we have timed out
              if (!this.neverTimeout &&
                  (System.currentTimeMillis() - startTime > this.transactionTimeout)) {
                // This transaction has now timed out 
                MQeException theException = new MQeException("transaction timed out while attempting to commit");
                MQeTrace.trace(this, (short) -24346, 557058L, theException);
                // The throw leaves the status at COMMITTING and keeps the remaining log entries,
                // so begin, prepare, rollback and close all refuse to run. Only another commit
                // call can resume from the first entry left.
                throw theException;
              }
            }
          }
        }
        // log entry for this operation has been processed
        MQeTrace.trace(this, (short) -24347, 2621440L);
        // The entry is deleted only after its confirm succeeds or is found to be permanently
        // unconfirmable. A crash before this point leaves the entry in place, and it is replayed
        // on recovery.
        theLog.deleteEntry(entryID);
      }
      MQeTrace.trace(this, (short) -24348, 2621440L);
      // The transaction ends only when every entry has been confirmed and removed.
      this.transactionStatus = MQeTransaction.STATUS_NO_TRANSACTION;
    } // Attempting to commit an inactive transaction
    else {
      IllegalStateException theException = new IllegalStateException("attempt to commit a transaction that is not active or prepared");
      MQeTrace.trace(this, (short) -24349, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24350, 1572872L);
  }

  /**
   * Rolls back a transaction.
   *
   * @exception IllegalStateException
   * @exception MQeException
   */
  public void rollback() throws MQeException, IllegalStateException {
    MQeTrace.trace(this, (short) -24351, 1572868L);
    // transaction must be active to be rolled back
    if (this.transactionStatus == MQeTransaction.STATUS_ACTIVE) {
      MQeTrace.trace(this, (short) -24352, 2621440L);
      // Rollback stops the log before undoing, so no new entries can be added while the undo runs.
      this.transactionStatus = MQeTransaction.STATUS_PREPARING;
      // Close the log
      this.theLog.stop();
      MQeTrace.trace(this, (short) -24353, 2621440L);
      // Get each entry in the transaction log
      String entryID = null;
      for (entryID = this.theLog.findNext(); entryID != null; entryID = this.theLog.findNext()) {
        try {
          MQeFields logEntry = this.theLog.getEntry(entryID);
          long confirmID = logEntry.getLong(MQeTransactionLogger.MQE_TL_CONFIRMID);
          String qmgr = logEntry.getAscii(MQeTransactionLogger.MQE_TL_QUEUEMANAGER);
          String queue = logEntry.getAscii(MQeTransactionLogger.MQE_TL_QUEUE);
          // Call the queue manager to rectify the changes
          this.theQM.undo(qmgr, queue, confirmID);
        } catch (Exception e) {
          // Code 100 gets its own message. Any other failure aborts the rollback and leaves the
          // remaining entries in the log.
          if (e instanceof MQeException && ((MQeException) e).code() == 100) {
            // no such qm
            MQeException theException = new MQeException("no such queue manager");
            MQeTrace.trace(this, (short) -24354, 557056L, theException);
            throw theException;
          }
          MQeException theException = new MQeException("rollback failed with exception: " + e);
          MQeTrace.trace(this, (short) -24355, 557056L, theException);
          throw theException;
        }
        // Delete the log entry, and take the next one if one exists
        MQeTrace.trace(this, (short) -24356, 2621440L);
        // Each entry is deleted only after its undo succeeds.
        this.theLog.deleteEntry(entryID);
      }
      // all done
      MQeTrace.trace(this, (short) -24357, 2621440L);
      this.transactionStatus = MQeTransaction.STATUS_NO_TRANSACTION;
    } else if (this.transactionStatus == MQeTransaction.STATUS_COMMITTING) {
      IllegalStateException theException = new IllegalStateException("cannot rollback a committing transaction");
      MQeTrace.trace(this, (short) -24358, 557056L, theException);
      throw theException;
    } else if ((this.transactionStatus == MQeTransaction.STATUS_NO_TRANSACTION) ||
        (this.transactionStatus == MQeTransaction.STATUS_UNKNOWN)) {
      IllegalStateException theException = new IllegalStateException("no transaction to roll back");
      MQeTrace.trace(this, (short) -24359, 557056L, theException);
      throw theException;
    } else {
      IllegalStateException theException = new IllegalStateException("cannot rollback in this state");
      MQeTrace.trace(this, (short) -24360, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24361, 1572872L);
  }

  /**
   * Closes the queue manager associated with this transaction.
   *
   * @exception MQeException - error occurred within MQe
   *            IllegalStateException - a transaction is committing
   */
  public void close()
      throws MQeException, IllegalStateException {
    MQeTrace.trace(this, (short) -24362, 1572868L);
    // close qm if not committing
    if (this.transactionStatus != MQeTransaction.STATUS_COMMITTING) {
      this.theLog.stop();
      try {
        // Leftover logs are recovered before the queue manager is closed, because commit and undo
        // both need the queue manager to still be open.
        checkForOldLogs();
        // The queue manager is given 2000 ms to quiesce.
        theQM.closeQuiesce(2000L);
      } catch (Exception e) {
        MQeException theException = new MQeException("queue manager shutdown threw exception: " + e);
        MQeTrace.trace(this, (short) -24363, 557056L, theException, e);
        throw theException;
      }
    } else {
      IllegalStateException theException = new IllegalStateException("cannot shutdown when a transaction is committing");
      MQeTrace.trace(this, (short) -24364, 557056L, theException);
      throw theException;
    }
    MQeTrace.trace(this, (short) -24365, 1572872L);
  }

  /**
   * Checks for old logs and recovers from them if necessary.
   *
   * @exception MQeException
   */
  public void checkForOldLogs() throws MQeException {
    MQeTrace.trace(this, (short) -24366, 524292L);
    // Instantiate a logger that can be used to manage other loggers.
    try {
      // A separate logger instance, configured from the same class and URL, is used to find and
      // hand out old logs.
      MQeTransactionLogger logMGR = (MQeTransactionLogger) MQe.loadObject(transactionLoggerClass);
      logMGR.setURL(transactionLoggerURL);
      // Keep looking for logs to recover until there are none left
      while (logMGR.oldLogsExist()) {
        MQeTrace.trace(this, (short) -24368, 2621440L);
        recover(logMGR);
      }
    } catch (Exception e) {
      MQeException theException = new MQeException("Exception while checking for old transaction logs: " + e);
      MQeTrace.trace(this, (short) -24367, 557056L, theException, e);
      throw theException;
    }
    finally {
      MQeTrace.trace(this, (short) -24369, 524296L);
    }
  }

  /**
   * Recovers this transaction from the old log.
   *
   * @param logMGR
   * @exception MQeException
   */
  private void recover(MQeTransactionLogger logMGR) throws MQeException {
    MQeTrace.trace(this, (short) -24370, 524292L);
    // Get a log that is old, and needs to be reprocessed
    this.theLog = logMGR.recoverLog();
    MQeTrace.trace(this, (short) -24371, 2621440L);
    // The status is forced to ACTIVE so that both commit and rollback accept the recovered log. A
    // log locked by an earlier prepare is committed; an unlocked one is undone.
    this.transactionStatus = MQeTransaction.STATUS_ACTIVE;
    // Need to see if it is committed or not
    if (theLog.isLocked()) {
      MQeTrace.trace(this, (short) -24372, 2621440L);
      this.commit();
    } else {
      MQeTrace.trace(this, (short) -24373, 2621440L);
      this.rollback();
    }
    MQeTrace.trace(this, (short) -24374, 524296L);
  }

  /**
   * Determines if a queue is a valid queue for transacted operations.
   * The queue must be local or asynchronous. If the queue cannot be
   * resolved, an exception will be thrown
   *
   * @param qmgr - name of queue manager
   * @param q - name of queue to check
   * @exception MQeException
   *
   */
  private boolean isValidQueue(String qmgr, String q) throws MQeException {
    MQeTrace.trace(this, (short) -24375, 524292L);
    java.util.Hashtable theQInfo = null;
    try {
      MQeAdministrator theAdmin = new MQeAdministrator(this.theQM);
      theQInfo = theAdmin.getQueueInformation(qmgr, q);
      // The type flags come from the QI field of the queue information. A missing or non-integer
      // value becomes the unresolved error below.
      int qtype = ((Integer) theQInfo.get("QI")).intValue();
      // Both tests use the same flags word. A queue passes when either the local bit or the
      // asynchronous bit is clear.
      boolean isValid = isLocal(qtype) || isAsynchronous(qtype);
      MQeTrace.trace(this, (short) -24376, 2621440L, new Integer(qtype), new Boolean(isValid));
      return isValid;
    } catch (Exception e) {
      MQeException theException = new MQeException("QMgr/Queue not resolved");
      MQeTrace.trace(this, (short) -24377, 557056L, theException, e);
      throw theException;
    }
    finally {
      MQeTrace.trace(this, (short) -24379, 524296L);
    }
  }

  /**
   * Identifies if a queue is local.
   *
   * @param qInfo - queue information
   * @return True if queue is local
   *
   */
  private boolean isLocal(int qInfo) {
    // Bit 4 clear is treated as local.
    if ((qInfo & 4) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Identifies if a queue is asynchronous.
   *
   * @param qInfo - queue information
   * @return True if queue is asynchronous
   *
   */
  private boolean isAsynchronous(int qInfo) {
    // Bit 2 clear is treated as asynchronous.
    if ((qInfo & 2) == 0) {
      return true;
    } else {
      return false;
    }
  }
}
