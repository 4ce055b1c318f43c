package com.ibm.mqe.registry;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;

/**
 * The interface between the <code>MQeRegistry</code> class and its registry
 * service implementations, such as LDAP and the filesystem.
 * <p>
 * Classes implementing this interface must have threadsafe methods
 * 
 * @see MQeRegistry
 */

interface MQeRegistrySession {
	/**
	 * MQeRegistry.activate() creates implementations through MQe.loadClass(...).newInstance(), so
	 * each needs a no-argument constructor that newInstance() can reach. open_sp() is called once
	 * per activation, after the registry's name, initParms and separator are set and with open
	 * already true. The other methods are called only while open. Entry methods get type and name
	 * already checked for null, except resetPIN_sp(), which receives them unchecked.
	 * createEntry_sp() always receives base MQeFields, possibly with an MQe_Class element, while
	 * update_sp() receives the caller's object as given. A null from read_sp() or search_sp() goes
	 * back to the caller unchanged. The registry wraps exceptions other than MQeException in its
	 * own codes. close_sp() runs at most once per session object, because close() drops the
	 * reference afterwards.
	 */
	short[] version = { 2, 0, 0, 6 };

	/**
	 * Opens the registry.
	 * <p>
	 * Note the registry services access information has already been set in
	 * <code>registry</code>.
	 * 
	 * @param registry the calling <code>MQeRegistry</code>
	 * 
	 * @exception MQeException if an open failure occurs
	 */
	void open_sp(MQeRegistry registry) throws MQeException;

	/**
	 * The registry close operation releases any system resource in use.
	 */
	void close_sp();

	/**
	 * The
	 * <code>cleanUp</code> method tidies up the data held by the registry.
	 * 
	 * @param precord the name of the registry to be cleaned up
	 * 
	 * @exception MQeException if a problem occurs while cleaning up the registry
	 */
	void cleanUp_sp(String precord) throws MQeException;

	/**
	 * Indicates whether the registry requires PINs (personal identification
	 * numbers) to be stored with each entry in the registry as a security
	 * measure.
	 * <p>
	 * 
	 * @return
	 *         <ul>
	 *         <li><code>true</code> if PINs are used
	 *         <li><code>false</code> if they are not
	 */
	boolean hasPIN_sp();

	/**
	 * Returns
	 * <code>true</code> if this registry is private.
	 * 
	 * @return
	 *         <ul>
	 *         <li><code>true</code> if the registry is private
	 *         <li><code>false</code> if it is not
	 */
	boolean isSecure_sp();

	/**
	 * <code>createEntry</code> establishes a relationship between the
	 * specified entity type and the entity name provided, associating the
	 * fields with the entry.
	 * <p>
	 * 
	 * @param type the registry type of the entry to create
	 * 
	 * @param name the registry name of the entry
	 * 
	 * @param fields the data of the entry
	 * 
	 * @exception Exception if the entry could not be created, for example
	 *                because there is already an entry for this entity type
	 *                and name
	 */
	void createEntry_sp(String type, String name, MQeFields fields)
			throws Exception;

	/**
	 * <code>deleteEntry</code> deletes the entity type and name specified
	 * and all information held in the Registry for it.
	 * 
	 * @param type the registry type of the entry to remove
	 * @param name the registry name of the entry to remove
	 * 
	 * @exception Exception if an error occurred during the delete operation
	 */
	void deleteEntry_sp(String type, String name) throws Exception;

	/**
	 * <code>read()</code> returns the MQeFields associated with the given
	 * entity entry type and name.
	 * 
	 * @param type the registry type of the entry to read
	 * @param name the registry name of the entry to read
	 * 
	 * @return the entry's
	 *         <code>MQeFields</code> object
	 * 
	 * @exception Exception if the entry could not be read
	 */
	MQeFields read_sp(String type, String name) throws Exception;

	/**
	 * <code>list()</code> returns a list of all the names that exist for
	 * a given entity type to which the entityName using the registry has
	 * authority to read.
	 * <p>
	 * 
	 * @param type the registry type of the entries to list
	 * 
	 * @return String[] containing entity names belonging to this type
	 * 
	 * @exception Exception if the entries could not be listed
	 */
	String[] list_sp(String type) throws Exception;

	/**
	 * <code>search()</code> returns all names and associated MQeFields
	 * objects for the entity entry type to which the entityName using the
	 * registry has read authority.
	 * <p>
	 * 
	 * @param type the registry type of the entries to search
	 * 
	 * @return <code>MQeFields</code> holding the entries found, keyed by name
	 * 
	 * @exception Exception if the entries could not be searched
	 */
	MQeFields search_sp(String type) throws Exception;

	/**
	 * <code>update()</code> updates the entry in the registry using the
	 * <code>fields</code> passed in. This operation replaces any previous
	 * MQeFields field elements currently in the registry for this entry. If
	 * there is no matching entry <code>false</code> is returned.
	 * 
	 * @param type the registry type of the entry to update
	 * @param name the registry name of the entry
	 * @param fields containing the new field contents
	 * 
	 * @exception Exception if an error occurred when updating the entry
	 * 
	 * @return boolean <code>true</code> if the entry was updated
	 */
	boolean update_sp(String type, String name, MQeFields fields)
			throws Exception;

	/**
	 * <code>rename()</code> renames the entity in the registry from
	 * <code>oldName</code> to
	 * <code>newName</code>.
	 * 
	 * @param type the registry type of the entry to rename
	 * @param oldName the current registry name of the entry
	 * @param newName the new registry name for the entry
	 * 
	 * @exception Exception if an error occurred during the rename operation
	 */
	void rename_sp(String type, String oldName, String newName)
			throws Exception;

	/**
	 * Reset the PIN associated with the entity by removing the stored PIN from
	 * the registry.
	 * <p>
	 * 
	 * @param type the registry type of the entry to reset
	 * @param pin the registry name of the entry to reset
	 * 
	 * @exception MQeException if the PIN could not be reset
	 */
	void resetPIN_sp(String type, String pin) throws MQeException;

	/**
	 * Returns input data signed by the Private Registry's private key.
	 * 
	 * @param data to be signed
	 * 
	 * @return A byte[] containing the signed data
	 * 
	 * @exception MQeException if the input data cannot be signed
	 */
	byte[] crtKeySign_sp(byte data[]) throws MQeException;

	/**
	 * Decrypts the input data using the Private Registry's private key and
	 * returns the decrypted data.
	 * 
	 * @param data the encrypted data
	 * 
	 * @return A byte[] containing the decrypted data
	 * 
	 * @exception MQeException if there is an error decrypting the data
	 */
	byte[] crtKeyDec_sp(byte data[]) throws MQeException;

	/**
	 * Checks that the certificate held in the supplied registry is still valid.
	 * 
	 * @param registry the registry whose certificate is to be checked
	 * 
	 * @exception MQeException if the certificate is not present or not valid
	 */
	void checkCertificate(MQeRegistry registry) throws MQeException;

} // MQeRegistrySession
