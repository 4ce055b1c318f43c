package com.ibm.mqe.transaction;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;

/**
 * Pluggable storage for a transaction's get and put records, used for commit, undo and recovery
 * after a restart.
 */
public interface MQeTransactionLogger {
	/** <I>MQe</I> module version. **/
	static public short version[] =
		new short[] { 2, 0, 0, 6 };

	/** A prefix attached to various things related to logging. **/
	public static final String TL_PREFIX =
		"TL";

	/** The confirm id (a unique value which identifies an MQe get or an MQe message). **/
	public static final String MQE_TL_CONFIRMID =
		"CnfID";
	/** The MQe filter to get or put a message. **/
	public static final String MQE_TL_FILTER =
		"Fltr";
	/** The MQe queue manager name. **/
	public static final String MQE_TL_QUEUEMANAGER =
		"QMgr";
	/** The MQe queue name. **/
	public static final String MQE_TL_QUEUE =
		"Q";
	/** The MQe command (eg put or get). **/
	public static final String MQE_TL_COMMAND =
		"Cmnd";

	/** A value to signify that a message has been put to the queue. **/
	public static final byte MQE_TL_PUT =
		(byte) 1;
	/** A value to signify that a message has been got from the queue. **/
	public static final byte MQE_TL_GET =
		(byte) 2;

	/** 
	 * Opens the log and reserves it exclusively for this user.
	 *
	 */
	public void start()
		throws MQeException;

	/** 
	 * Closes the log and removes the exclusive reservation.
	 *
	 */
	public void stop()
		throws MQeException;

	/** 
	 * Prepares the log when a transaction is committed.  
	 * The log is locked when prepared.
	 *
	 */
	public void prepare()
		throws MQeException;

	/** 
	 * Assigns a new unit of work within the log file.
	 *
	 */
	public void newUnitOfWork()
		throws MQeException;

	/**
	 * Adds an entry to the log.
	 *
	 * @param qmgr assigns the MQe queue manager name
	 * @param qname assigns the MQe queue name
	 * @param confirmID assigns the confirm id
	 * @param qfltr assigns the MQe filter
	 * @param cmnd assigns the MQe command (eg get or put)
	 */
	public void addEntry(
		String qmgr,
		String qname,
		long confirmID,
		MQeFields qfltr,
		byte cmnd)
		throws MQeException, IllegalStateException;

	/** 
	 * Returns an entry from the log.
	 *
	 * @param entryID assigns the identifier of the entry
	 * @return MQeFields[...].
	 */
	public MQeFields getEntry(String entryID)
		throws MQeException, IllegalStateException;

	/** 
	 * Deletes an entry from the log.
	 *
	 * @param entryID is the identifier for the log entry
	 */
	public void deleteEntry(String entryID)
		throws MQeException, IllegalStateException;

	/** 
	 * Sets the location of the transaction log.
	 *
	 * @param url is the location of the transaction log
	 */
	public void setURL(String url)
		throws MQeException, IllegalStateException;

	/** 
	 * Identifes next entry in the log.
	 *
	 * @return the identifier of the next entry, or null if there is none.
	 */
	public String findNext()
		throws MQeException, IllegalStateException;

	/** 
	* This Method returns the number of message transactions (get and puts) 
	* currently contained in this transaction entry.
	* @return The number of messages in this transaction
	*/
	public int getTransactionCount()
		throws MQeException;

	/** 
	* Whether entries can be added to the log.
	* @return True if we are open.
	*/
	public boolean isWriteable();

	/** 
	* Whether the log has been locked by a prepare.
	* @return true if transaction is locked
	*/
	public boolean isLocked();

	/** 
	* Returns a log left over from an earlier run, so that its transaction
	* can be committed or rolled back.
	* @return An instance of this transaction log.
	* @exception MQeException An exception occurs during the recovery.
	*/
	public MQeTransactionLogger recoverLog()
		throws MQeException;

	/** 
	* @return true if old logs exist that need to be recovered.
	* @exception MQeException An exception occurs during the check.
	*/
	public boolean oldLogsExist()
		throws MQeException;

	/**
	 * Gets the log currently in use.
	 *
	 * @return log (of type MQeFields)
	 */
	public MQeFields getLog();

	/**
	 * Gets the log location.
	 *
	 * @return log location
	 */
	public String getLogLocation();
}
