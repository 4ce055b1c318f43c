package com.ibm.mqe.transaction;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Keeps one transaction's log as an MQeFields object, written through an adapter to a file named
 * TL_<queue manager>_<unique value> under thePath. A sibling file with ".lock" appended marks the
 * transaction as prepared. Entries are added while writeable (after start, before stop), and are
 * read or deleted only once writeable is false again.
 */
public class MQeDiskTransactionLogger implements MQeTransactionLogger {
  public static short version[] = { 2, 0, 0, 6 };

  private boolean writeable = false;
  private boolean locked = false;

  private MQeAdapter theLogFile = null;
  private MQeAdapter theLockFile = null;

  private MQeFields theLog = null;

  private String transactionID = null;
  private String transactionLock = null;
  private String thePath = null;

  public static final String FILE_SEPARATOR = System.getProperties()
      .getProperty("file.separator");

  public static final String DEFAULT_PATH = "MQe_TL" + FILE_SEPARATOR;
  private boolean logStarted = false;
  private static final String defaultAdapterClass = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";

  private static final String adapterAlias = "LoggerAdapter";

  private String adapterClass = null;
  private String logFilePrefix = null;
  private String logUniqueValue = null;

  private static final String FIRST_ENTRY = "FE";
  private static final String LAST_ENTRY = "LE";

  /**
   * MQeDiskTransactionLogger Constructor
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured initialising the logger
   */
  public MQeDiskTransactionLogger() throws MQeException {
    MQeTrace.trace(this, (short) -24201, 1572868L);
    // A result other than the alias name itself is taken as the configured adapter class;
    // otherwise the default disk adapter is used.
    if (MQe.resolveAlias(adapterAlias) != adapterAlias) {
      adapterClass = MQe.resolveAlias(adapterAlias); // Get the adapter as
      // specified
    } else {
      adapterClass = defaultAdapterClass; // Get the default adapter
    }
    MQeTrace.trace(this, (short) -24266, 2621440L, adapterClass);

    setDefaultPath();
    MQeTrace.trace(this, (short) -24202, 2621440L, thePath);

    try {
      // With no default queue manager the name lookup throws NullPointerException, which is
      // reported as MQeException.
      logFilePrefix = "TL" + "_"
          + MQeQueueManager.getDefaultQueueManager().getName() + "_";
    } catch (NullPointerException e) {
      MQeException me = new MQeException("no queue manager is running");
      MQeTrace.trace(this, (short) -24272, 557056L, me, e);
      throw me;
    }

    try {
      logUniqueValue = Long.toString(MQe.uniqueValue());
      // For queue manager "QM1" and unique value 123, this gives log "TL_QM1_123" and lock
      // "TL_QM1_123.lock".
      transactionID = logFilePrefix + logUniqueValue;
      MQeTrace.trace(this, (short) -24203, 2621440L, transactionID);
      transactionLock = transactionID + ".lock";

      theLogFile = (MQeAdapter) MQe.loadObject(adapterClass); // Load the
                                                              // adapter

      theLog = new MQeFields();

      locked = false;
    } catch (Exception e) {
      MQeException me = new MQeException(
          "unable to initialize disk transaction logger");
      MQeTrace.trace(this, (short) -24204, 557056L, me, e);
      throw me;
    } finally {
      MQeTrace.trace(this, (short) -24205, 1572872L);
    }
  }

  /**
   * setURL This method is used to set the URL. It should be a simple directory
   * path indicating where logs should be created.
   * 
   * @param theURL
   *            - The URL Name This must be declared once per transaction.
   * @exception com.ibm.mqe.MQeException
   *              A problem occured setting the path
   * @exception java.lang.IllegalStateException
   *              A transaction is already open.
   */
  public void setURL(String theURL) throws MQeException,
      java.lang.IllegalStateException {
    MQeTrace.trace(this, (short) -24261, 524292L);
    try {

      // ---------------------------------------------------------------------
      // Ensure we are not in a transaction
      // ---------------------------------------------------------------------
      if (logStarted) {
        java.lang.IllegalStateException e = new java.lang.IllegalStateException(
            "cannot change path when log entries exist");
        MQeTrace.trace(this, (short) -24262, 557056L, e);
        throw e;
      }

      // ---------------------------------------------------------------------
      // Set up the Transaction Log path from a file URL.
      // ---------------------------------------------------------------------
      if (theURL != null) {
        // The prefix is matched case-insensitively. Any other scheme silently falls back to the
        // default path.
        if (theURL.toLowerCase().startsWith("file")) {
          thePath = theURL.substring(7); // Strip the 7 character URL prefix
        } else {
          MQeTrace.trace(this, (short) -24263, 2621440L, theURL);
          setDefaultPath();
        }
      } else {
        setDefaultPath();
      }

      MQeTrace.trace(this, (short) -24264, 2621440L, thePath);

    } finally {
      MQeTrace.trace(this, (short) -24265, 524296L);
    }

  } // end of URL

  private void setDefaultPath() throws MQeException {
    MQeTrace.trace(this, (short) -24206, 524292L);

    thePath = "./MQe_TL/"; // Default path relative to the working directory

    MQeTrace.trace(this, (short) -24208, 524296L);
    return;

  } // end of setDefaultPath
    // ---------------------------------------------------------------------------------
    // API Methods MQeDiskTransaction supports API methods Interface
    // MQeTransactionLogger
    // ---------------------------------------------------------------------------------

  /**
   * Start Logging operations to the file system. The logger must be closed.
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured starting the log To open the logger.
   */
  public void start() throws MQeException {
    MQeTrace.trace(this, (short) -24209, 1572868L);
    // This is set before the lock check, so even a start refused because of a lock stops setURL
    // from changing the path.
    logStarted = true; // Mark it started

    if (!checkLock()) { // Check the lock is in the correct state
      writeable = true; // Mark it writeable
      locked = false; // Mark it as unlocked
      try {
        theLogFile.activate(thePath, null, "<WRITE>", 0, 0);
        theLogFile.open(transactionID);
      } catch (Exception e) {
        MQeException me = new MQeException(
            "failed to initialize transaction logger, exception: " + e);
        MQeTrace.trace(this, (short) -24210, 557056L, me, e);
        throw me;
      }
    } else { // Transaction is locked so exit
      java.lang.IllegalStateException e2 = new java.lang.IllegalStateException(
          "cannot start a closed transaction");
      MQeTrace.trace(this, (short) -24211, 557056L, e2);
      throw e2;
    }
    MQeTrace.trace(this, (short) -24212, 1572872L);
  } // end of start

  /**
   * Start Up a new Unit of work
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured initialising
   */
  public void newUnitOfWork() throws MQeException {
    MQeTrace.trace(this, (short) -24213, 1572868L);

    if (thePath == null) {
      setDefaultPath(); // Set to default
    }

    try {
      logUniqueValue = Long.toString(MQe.uniqueValue()); // Create a new ID
      transactionID = logFilePrefix + logUniqueValue;
      MQeTrace.trace(this, (short) -24214, 2621440L, transactionID);
      transactionLock = transactionID + ".lock";
      theLog = new MQeFields(); // Create a new logging object
      // Seeds the entry count at 0. The constructor's log has no LAST_ENTRY, so a unit of work is
      // expected to begin here.
      theLog.putInt(LAST_ENTRY, 0); // Put the initial well known tag
      locked = false;

    } catch (Exception e) {
      MQeException me = new MQeException(
          "attempt to create a new unit of work failed, exception: " + e);
      MQeTrace.trace(this, (short) -24215, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24216, 1572872L);
  } // end of new Unit Of Work

  /**
   * Stop logging operations to the file system and close the log. The logger
   * must be open in order to close it.
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured stopping the log
   */
  public void stop() throws MQeException {
    MQeTrace.trace(this, (short) -24217, 1572868L);
    try {
      // Switching the adapter to read mode before closing leaves the log ready for findNext,
      // getEntry and deleteEntry.
      theLogFile.activate(thePath, null, "<READ>", 0, 0);
      theLogFile.close(transactionID);
      writeable = false;
    } catch (Exception e) {
      MQeException me = new MQeException(
          "attempt to stop transaction failed, exception: " + e);
      MQeTrace.trace(this, (short) -24218, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24219, 1572872L);
  } // end of stop method

  /**
   * Prepare the logger: stop logging and lock the log.
   * 
   */
  public void prepare() throws MQeException {
    MQeTrace.trace(this, (short) -24220, 1572868L);
    // The log is closed first, because lock() only writes a lock when the log file exists on disk.
    stop(); // Ensure the logging is stopped
    lock(); // Lock the log so irrepeatable
    MQeTrace.trace(this, (short) -24221, 1572872L);
  } // end of prepare method

  /**
   * Erase a transaction log and its lock file.
   * 
   * @exception com.ibm.mqe.MQeException
   *              The erase failed
   */
  private void erase() throws MQeException {
    MQeTrace.trace(this, (short) -24222, 1572868L);
    try {
      theLogFile.erase(transactionID); // Delete the log file

      // A lock is recorded but no lock adapter exists to remove it.
      if (locked) { // Lock is now invalid
        if (theLockFile == null) {
          java.lang.IllegalStateException e2 = new java.lang.IllegalStateException(
              "lockfile in an inconsistent state");
          MQeTrace.trace(this, (short) -24223, 557056L, e2);
          throw e2;
        }
        theLockFile.erase(transactionLock); // Remove the lockfile
        locked = false;
      }
    } catch (Exception e) {
      MQeException me = new MQeException(
          "failed to erase empty log file, exception " + e);
      MQeTrace.trace(this, (short) -24224, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24225, 1572872L);
  }

  /**
   * Add a new entry to the log file.
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured adding an entry
   * @exception java.lang.IllegalStateException
   *              The log is either not opened or locked
   */
  public void addEntry(String theQMgrName, String theQName, long confirmID,
      MQeFields filter, byte command) throws MQeException,
      java.lang.IllegalStateException {
    MQeTrace.trace(this, (short) -24226, 1572868L);
    try {
      // A lock file on disk makes the transaction unrepeatable, so nothing more may be added to
      // it.
      if (checkLock()) {
        java.lang.IllegalStateException e1 = new java.lang.IllegalStateException(
            "transaction is locked");
        MQeTrace.trace(this, (short) -24227, 557056L, e1);
        throw e1;
      }

      // Only command values 1 and 2 are accepted. Anything else is rejected before the log is
      // touched.
      if ((command != 1)
          && (command != 2)) { // Validate command

        MQeException e2 = new MQeException("attempt to log an unknown command");
        MQeTrace.trace(this, (short) -24228, 557056L, e2);
        throw e2;
      }

      if (!writeable) { // Ensure we are writeable
        java.lang.IllegalStateException e3 = new java.lang.IllegalStateException(
            "log is read only ");
        MQeTrace.trace(this, (short) -24230, 557056L, e3);
        throw e3;
      }
      try {
        // LAST_ENTRY holds the highest entry number, and the entry is stored under that number as
        // a decimal tag. getEntry and deleteEntry use that same tag.
        long entryNumber = theLog.updateValue(LAST_ENTRY, 1L);

        // Only the first add sets FIRST_ENTRY, to "1", matching the count of 0 seeded by
        // newUnitOfWork.
        if (!theLog.contains(FIRST_ENTRY)) { // Set up the first entry
          theLog.putAscii(FIRST_ENTRY, Integer.toString(1));
        }

        MQeFields entry = new MQeFields();
        entry.putLong("CnfID", confirmID);
        entry.putFields("Fltr", filter);
        entry.putAscii("QMgr", theQMgrName);
        entry.putAscii("Q", theQName);
        entry.putByte("Cmnd", command);

        theLog.putFields(Long.toString(entryNumber), entry); // Add entry to field
        // The whole log object is rewritten on every add, so the file always holds the complete
        // current set of entries.
        theLogFile.writeObject(null, theLog);
      } catch (Exception e) { // Tell caller
        MQeException me = new MQeException(
            "attempt to log a command failed, exception: " + e);
        MQeTrace.trace(this, (short) -24229, 557056L, me, e);
        throw me;
      }
    } finally {
      MQeTrace.trace(this, (short) -24231, 1572872L);
    }
  } // end of add entry method

  /**
   * Delete an entry from the log after it has been confirmed by the queue
   * manager. The entry is obtained by using the tag specified when the entry was
   * added to the log fields.
   * 
   * @exception com.ibm.mqe.MQeException
   *              A problem occured deleting an entry
   */
  public void deleteEntry(String theTag) throws MQeException {
    MQeTrace.trace(this, (short) -24232, 1572868L);
    try {
      // Deleting is only allowed after stop(), while the log is read-only.
      if (writeable) {
        java.lang.IllegalStateException e = new java.lang.IllegalStateException(
            "log is writeable only");
        MQeTrace.trace(this, (short) -24233, 557056L, e);
        throw e;
      }
      try {
        int firstEntry = Integer.parseInt(theLog.getAscii(FIRST_ENTRY));

        // FIRST_ENTRY moves forward by one whatever tag is deleted, so entries must be deleted in
        // the order they were added. When first equals last, this is the final outstanding entry
        // and the whole log is erased instead of rewritten.
        if (firstEntry != theLog.getInt(LAST_ENTRY)) {
          theLog.delete(theTag); // Remove the entry
          theLog.putAscii(FIRST_ENTRY, Integer.toString(firstEntry + 1));
          // The file is reopened for writing only long enough to store the shortened log. It is
          // then switched back to read mode, the state it was left in by stop().
          theLogFile.activate(thePath, null, "<WRITE>", 0, 0);
          theLogFile.open(transactionID);
          theLogFile.writeObject(null, theLog);
          theLogFile.close(transactionID);
          theLogFile.activate(thePath, null, "<READ>", 0, 0);
        } else {
          theLog.delete(FIRST_ENTRY); // Delete firstentry
          erase(); // Get rid of it
        }
      } catch (Exception e) {
        MQeException me = new MQeException(
            "attempt to delete a log entry failed, exception: " + e);
        MQeTrace.trace(this, (short) -24234, 557056L, me, e);
        throw me;
      }
    } finally {
      MQeTrace.trace(this, (short) -24235, 1572872L);
    }
  } // end of delete Entry

  /**
   * Get an entry from the log fields so that it can be resent by the calling
   * application.
   * 
   * @return The contents of the entry specified by theTag
   * @exception com.ibm.mqe.MQeException
   *              A problem occured getting an entry
   */
  public MQeFields getEntry(String theTag) throws MQeException,
      java.lang.IllegalStateException {
    MQeTrace.trace(this, (short) -24236, 1572868L);
    MQeFields theEntry = null;

    if (writeable) {
      java.lang.IllegalStateException e = new java.lang.IllegalStateException(
          "log has not been closed");
      MQeTrace.trace(this, (short) -24237, 557056L, e);
      throw e;
    }

    // An unknown tag returns null rather than throwing.
    if (theLog.contains(theTag)) {
      try {
        theEntry = theLog.getFields(theTag);
      } catch (Exception e) {
        MQeException me = new MQeException(
            "attempt to get a log entry failed, exception: " + e);
        MQeTrace.trace(this, (short) -24238, 557056L, me, e);
        throw me;
      }
    }
    MQeTrace.trace(this, (short) -24239, 1572872L);
    return theEntry;
  } // end of get Entry

  /**
   * Do a find first or next on the log entries. On return of a null value no
   * more are available.
   * 
   * @return String : the first available
   * @exception com.ibm.mqe.MQeException
   *              Something went wrong
   */
  public String findNext() throws MQeException {
    MQeTrace.trace(this, (short) -24240, 1572868L);
    String result = null;

    try {
      if (writeable) {
        java.lang.IllegalStateException e = new java.lang.IllegalStateException(
            "log is write only");
        MQeTrace.trace(this, (short) -24241, 557056L, e);
        throw e;
      }

      // This does not advance. It keeps returning the same tag until deleteEntry moves FIRST_ENTRY
      // on, and returns null once the log has been emptied or erased.
      if (theLog.contains(FIRST_ENTRY)) {
        result = theLog.getAscii(FIRST_ENTRY);
      }

      MQeTrace.trace(this, (short) -24270, 2621440L, result);
      // Ignore any exception here and return the current result
    } catch (Exception e) {
      MQeTrace.trace(this, (short) -24271, 2621440L, e);
    } finally {
      MQeTrace.trace(this, (short) -24242, 1572872L);
    }

    return result;
  } // end of findNext

  /**
   * Get a count of incomplete transactions in the log. Obtain the count.
   * 
   * @return int A count of the number of incomplete entries in the log
   */
  public int getTransactionCount() throws MQeException {
    MQeTrace.trace(this, (short) -24243, 1572868L);
    try {
      // Outstanding entries are last minus first plus one. For example, last 3 and first 2 gives
      // 2.
      return theLog.getInt(LAST_ENTRY)
          - Integer.parseInt(theLog.getAscii(FIRST_ENTRY)) + 1;
    } catch (Exception e) {
      MQeException me = new MQeException(
          "attempt to get transaction count failed, exception: " + e);
      MQeTrace.trace(this, (short) -24244, 557056L, me, e);
      throw me;
    } finally {
      MQeTrace.trace(this, (short) -24245, 1572872L);
    }
  } // end of get Transaction Count

  /**
   * isWriteable - Determine if instance is in writeable state.
   */
  public boolean isWriteable() {
    MQeTrace.trace(this, (short) -24246, 3670016L, new Boolean(writeable));
    return writeable;
  } // end of isWriteable

  /**
   * isLocked - Determine if transaction lock is valid.
   */
  public boolean isLocked() {
    MQeTrace.trace(this, (short) -24247, 3670016L, new Boolean(locked));
    return locked;
  } // end of isLocked

  /**
   * Lock a transaction marking it as irrepeatable.
   */
  private void lock() throws MQeException {
    MQeTrace.trace(this, (short) -24248, 524292L);
    try {
      // With no log file for this transaction no lock is written, and locked stays false.
      if (new File(thePath, transactionID).exists()) { // Only do if transaction
                                                       // exists
        if (theLockFile == null) { // Create lock object
          theLockFile = (MQeAdapter) MQe.loadObject(adapterClass); // Load the
                                                                   // adapter

          theLockFile.activate(thePath, null, "<WRITE>", 0, 0);

        }
        theLockFile.open(transactionLock);
        // The lock file carries an empty fields object. Its existence alone marks the lock, as
        // checkLock shows.
        theLockFile.writeObject(null, new MQeFields());
        theLockFile.close(transactionLock);
        locked = true;
      }
    } catch (Exception e) {
      MQeException me = new MQeException(
          "attempt to lock transaction failed, exception: " + e);
      MQeTrace.trace(this, (short) -24249, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24250, 524296L);
  }

  /**
   * Check a transaction to determine if it is locked. A transaction is locked
   * when a lockfile is found in the transaction logs directory
   * 
   * @return boolean True if locked false if not.
   */
  private boolean checkLock() throws MQeException {
    MQeTrace.trace(this, (short) -24251, 524292L);
    boolean result = false;
    try {
      File lockFile = new File(thePath, transactionLock);
      // Only the file's presence is tested, so a lock written before a restart is still seen.
      result = lockFile.exists();
    } catch (Exception e) {
      MQeException me = new MQeException(
          "attempt to check lock state failed, exception: " + e);
      MQeTrace.trace(this, (short) -24252, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24253, 524296L);
    return result;

  }

  /**
   * oldLogsExist
   * 
   * @return boolean True if logs exist, else false
   * @exception com.ibm.mqe.MQeException
   *              Problem checking for old logs
   */
  public boolean oldLogsExist() throws MQeException {
    MQeTrace.trace(this, (short) -24254, 1572868L);

    boolean result = false;

    try {
      // list() returns null when thePath is not a directory, which leaves the result false.
      String theFile[] = new File(thePath).list();
      String queueManagerName = MQeQueueManager.getDefaultQueueManager()
          .getName();
      if (theFile != null) {
        for (int counter = 0; counter < theFile.length && !result; counter++) {
          String theLogFile = theFile[counter];
          // Lock files are skipped. Only log files of the current default queue manager count.
          if (theLogFile.startsWith("TL" + "_" + queueManagerName + "_")
              && !theLogFile.endsWith("lock")) {
            result = true;
          }
        }
      }
    } catch (Exception e) {
      MQeException me = new MQeException(
          "check for old log files failed, exception: " + e);
      MQeTrace.trace(this, (short) -24255, 557056L, me, e);
      throw me;
    } finally {
      MQeTrace.trace(this, (short) -24256, 1572872L);
    }

    return result;
  } // end of oldLogsExist

  /**
   * Get a disk transaction from the logs directory. The first incomplete record
   * found is returned for recovery
   * 
   * @return MQeTransactionLogger The recovered transaction log
   * @exception com.ibm.mqe.MQeException
   *              A problem occured recovering logs
   */
  public MQeTransactionLogger recoverLog() throws MQeException {
    MQeTrace.trace(this, (short) -24257, 1572868L);

    try {
      String theFile[] = new File(thePath).list();
      String queueManagerName = MQeQueueManager.getDefaultQueueManager()
          .getName();

      MQeTrace.trace(this, (short) -24267, 2621440L, "TL" + queueManagerName);

      if (theFile != null) {
        for (int counter = 0; counter < theFile.length; counter++) {
          String theLogFile = theFile[counter];
          if (theLogFile.startsWith("TL" + "_" + queueManagerName + "_")
              && !theLogFile.endsWith("lock")) {
            MQeTrace.trace(this, (short) -24268, 2621440L, theLogFile);
            MQeQueueManager.getDefaultQueueManager();
            // This instance takes on the identity of the first matching file found. File.list
            // gives no order guarantee, so with several old logs the choice among them is not
            // predictable.
            this.transactionID = theLogFile;
            StringTokenizer st = new StringTokenizer(transactionID, "_");
            // The name must split on "_" into exactly three tokens. For example "TL_QM1_123"
            // passes, but a queue manager name containing "_" makes every one of its logs fail
            // recovery here.
            if (st.countTokens() != 3) {
              MQeException me = new MQeException("failed to tokenize filename: "
                  + theLogFile);
              MQeTrace.trace(this, (short) -24269, 557056L, me);
              throw me;
            } else {
              // Rebuilds the same prefix the constructor makes ("TL_QM1_"), so a later
              // newUnitOfWork names its files consistently with the recovered queue manager.
              this.logFilePrefix = st.nextToken() + "_" + st.nextToken() + "_";
              this.logUniqueValue = st.nextToken();
              this.transactionLock = theLogFile + ".lock";
              this.theLogFile = (MQeAdapter) MQe.loadObject(adapterClass); // Load
                                                                           // the
              // adapter
              this.theLog = new MQeFields();

              this.theLogFile.activate(thePath, null, "<READ>", 0, 0);
              this.theLogFile.open(transactionID);
              // The lock adapter is prepared even when no lock exists yet, so a later erase() can
              // remove a lock file without hitting the inconsistent-state check.
              theLockFile = (MQeAdapter) MQe.loadObject(adapterClass);
              theLockFile.activate(thePath, null, "<WRITE>", 0, 0);

              this.theLog = (MQeFields) this.theLogFile.readObject(null);
              this.theLogFile.close(transactionID);

              if (checkLock()) {
                this.locked = true;
              }

              // A recovered log is read-only, which is the state getEntry, findNext and
              // deleteEntry require.
              this.writeable = false;

              MQeTrace.trace(this, (short) -24258, 1572872L);

              return this;
            }
          }
        }
      }
    } catch (Exception e) {
      MQeException me = new MQeException("log recovery failed, exception: " + e);
      MQeTrace.trace(this, (short) -24259, 557056L, me, e);
      throw me;
    }
    MQeTrace.trace(this, (short) -24260, 1572872L);
    // Reached when the directory holds no matching log, or when thePath is not a directory and
    // list() returned null.
    return null;
  }

  /**
   * Get the contents of the log fields.
   * 
   * @return MQeFields a field object representing the log contents
   */
  public MQeFields getLog() {
    return this.theLog;
  } // end of getLog

  /**
   * Returns the location of the transaction log
   * 
   * @return String the path of the transaction log
   */
  public String getLogLocation() {
    return this.thePath;
  }

} // end of MQeDiskTransaction class
