package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Date;
import java.util.Enumeration;

/**
 * <code>MQeRegistry</code> is a generic container for objects and data
 * associated with them. Although the defaults are set to work with
 * entities, you can use the registry to hold any data in the form of
 * an <code>MQeFields</code> object. Data associated with a specific
 * entity is maintained in a set, accessed using the combination of
 * an entity type and name.
 * <p>
 * The data in the registry can be managed by the Local Registry
 * Service, or in its secure version (by a Private Registry Service).
 * In addition, for distributed registries, the LDAP Registry Service
 * is available.
 * <p>
 * The action performed by the operations the registry exposes is controlled
 * by the
 * configuration of the registry. The entities managed by the registry
 * are known to the MQSeries Everyplace system within which your code runs by
 * their common name, for example, "<code>Support</code>" or
 * "<code>MyQM</code>".
 * <p>
 * Although the <code>MQeRegistry</code> class is exposed to customer
 * programming, its Registry Service implementations are normally part of the
 * MQSeries Everyplace system and not for customer use.
 * <p>
 * The different classes of Registry Service provided to support the
 * characteristics required for different platforms
 * are all implementations of the <code>MQeRegistrySession</code> interface.
 * The <code>LocalRegType</code> parameter passed to
 * <code>MQeRegistry.activate()</code> specifies which class of
 * <code>MQeRegistrySession</code> is to be used.
 * <ul>
 * <li><code>
 * com.ibm.mqe.registry.MQeFileSession</code> for the Local Registry service
 * (which is a non-secure version)
 * <li><code>com.ibm.mqe.registry.MQePrivateSession</code> for the Private
 * Registry service
 * <li><code>com.ibm.mqe.registry.MQeLDAPSession</code> for the LDAP
 * Registry service
 * </ul>
 * <p>
 * <code>MQeRegistry</code> defines the exclusive methods you use to
 * access your system registry:
 * <ul>
 * <li> <code>activate()</code>, <code>close()</code> - to open and close
 * <li> <code>create</code>, <code>delete</code>, <code>read</code>,
 * <code>update</code> - standard CRUD operations
 * <li> <code>list</code> - to supply a list of entries of a given type for
 * which
 * this client has read authority
 * <li> <code>search</code> - to return all names and objects for a given type
 * <li> <code>rename</code> - to rename an entry by changing its entity name
 * </ul>
 * <p>
 * <code>MQeRegistry</code> also provides
 * <ul>
 * <li> <code>getRegistryName</code> - information about the registry itself
 * <li> <code>resetPIN</code> - provides a reset-pin service
 * <li> <code>hasPIN</code> - determines whether an entity has a PIN
 * <li> <code>isSecure</code> - determines whether the registry is secure
 * <li> <code>cleanUp</code> - tidies up the data held by the registry
 * </ul>
 */

public class MQeRegistry extends com.ibm.mqe.MQe {
	/**
	 * Every entry operation goes through checkSession(), so open must be true and thisSession set.
	 * activate() may run only while closed, and close() lets a later activate() load a new
	 * session.
	 */
	public static short[] version = { 2, 0, 0, 6 };
	/**
	 * The file-based registry service that supports a prefix on its path names
	 * if required
	 * <p>
	 * 
	 * This is the local registry service
	 */
	public static final String FileRegistry = "com.ibm.mqe.registry.MQeFileSession";

	/**
	 * The private registry service
	 */
	public static final String PrivateRegistry = "com.ibm.mqe.registry.MQePrivateSession";

	/**
	 * The LDAP registry service that uses a remote LDAP server as its repository
	 */
	public static final String LDAPRegistry = "com.ibm.mqe.registry.MQeLDAPSession";

	/**
	 * The internal registry service that accepts two sessions, one to check PINs
	 * and the other to manage certificates
	 * <p>
	 * This class is for internal use only
	 */
	static final String TwoRegistries = "com.ibm.mqe.registry.MQeTwoSessions";

	/**
	 * Identifies a Queue Manager entry type
	 */
	public static final String QMgr = "QueueManager";

	/**
	 * Identifies a Queue entry type
	 */
	public static final String Q = "Queue";

	/**
	 * Identifies a remote Queue Manager entry type
	 */
	public static final String RemQMgr = "RemoteQMgr";

	/**
	 * An ASCII string containing the entity's PIN used for authentication
	 * purposes. This field must be stored by the different registry services in
	 * the same format so that an MQeRegistry object can use this information
	 */
	static final String EntityPIN = "EntityId";

	/**
	 * The key for the entity's private CRT key held by the Private Registry
	 */
	public static final String EntityCRTKey = "EntityCRTKey";

	/**
	 * The entry type under which entities' mini-certificates are stored
	 */
	public static final String MiniCert = "MiniCert";

	/**
	 * The key in the registry that holds the information for the adapter used by
	 * the Queue Manager
	 */
	public static final String Adapter = "Adapter";

	/**
	 * The key in the registry that gives the full class name of the
	 * MQeRegistrySession implementation used to access the local registry
	 */
	public static final String LocalRegType = "LocalRegType";

	/**
	 * The key in the registry that gives a directory path that will be used as a
	 * prefix to the filename used by the FileRegistry and PrivateRegistry
	 * implementations
	 */
	public static final String DirName = "DirName";

	/**
	 * The key whose first character is used to separate the entity type and
	 * name
	 */
	public static final String Separator = "Separator";

	/**
	 * Private Registry-specific setting of the password used to decrypt the
	 * Private Registry secret key ring data
	 */
	public static final String KeyRingPassword = "KeyRingPassword";

	/**
	 * Private Registry-specific setting of the PIN passed by the caller and used
	 * in comparison with the encoded PIN
	 */
	public static final String PIN = "PIN";

	/**
	 * This constant is a name used by the Private Registry to search the local
	 * registry for the PIN.
	 */
	public static final String CertReqPIN = "CertReqPIN";

	public static final String CAIPAddrPort = "CAIPAddrPort";

	public static final String SharedRegType = "SharedRegType";

	public static final String UseSharedReg = "UseSharedReg";

	public static final String Server = "Server";

	/**
	 * A part of account identification when using an LDAP directory
	 */
	public static final String Principal = "Principal";

	/**
	 * A part of account identification when using an LDAP directory
	 */
	public static final String Password = "Password";

	public static final String PrefixDN = "PrefixDN";

	public static final String BaseRDN = "BaseRDN";

	/**
	 * A String separator used to separate the entity type and name when creating
	 * a hashtable key. For example, a QueueManager entity type and Myqm entity
	 * name would give a hashtable key of<br>
	 * QueueManager+Myqm
	 * <p>
	 */
	String nameSeparator = "+";

	/**
	 * The initialisation fields passed when the registry is activated.
	 */
	MQeFields initParms = null;

	/**
	 * The name of the registry specified in the call to activate it.
	 * 
	 * @see #activate
	 */
	private String registryName = null;

	/**
	 * The name of the registry one level down (only used in a cached registry
	 * configuration)
	 */
	private String targetRegistryName = null;

	/**
	 * The instance of the registry session created by
	 * <code>activate</code>. This may be any one of the defined registry
	 * session classes, the specific one being used depending on the registry
	 * configuration selected.
	 */
	private MQeRegistrySession thisSession;

	/**
	 * boolean to indicate that the call to activate has been made
	 */
	private boolean open = false;

	/**
	 * The type of the base MQeFields object used by the
	 * <code>MQeRegistry</code> class
	 */
	private String baseFieldsType = null;

	/**
	 * The default constructor is only needed when the Getter/Setter methods are
	 * used to provide all the activation settings.
	 */
	public MQeRegistry() {
	} // MQeRegistry

	/**
	 * Creates the <code>MQeRegistry</code> object in the identified
	 * <code>registryName</code> according to the
	 * <code>MQeRegistrySession</code> resource identified in the
	 * <code>initParms</code>.
	 * 
	 * @param registryName the name of the registry to be opened
	 * 
	 * @param initParms the <code>MQeFields</code> object containing the
	 *            configuration settings
	 * 
	 * @exception MQeException if an error occurred activating the registry
	 * 
	 * @see #activate(String, com.ibm.mqe.MQeFields)
	 */
	public MQeRegistry(String registryName, MQeFields initParms)
			throws MQeException {
		// Throws the same exceptions as activate(); no object is returned if activation fails.
		activate(registryName, initParms);
	} // MQeRegistry constructor

	/**
	 * Opens the registry identified by
	 * <code>registryName</code> according to the
	 * <code>MQeRegistrySession</code> resource identified in the
	 * <code>initParms</code>.
	 * 
	 * @param registryName the name of the registry to be opened
	 * @param initParms the <code>MQeFields</code> object containing the
	 *            configuration settings
	 * 
	 * @exception MQeException if an error occurred activating the registry
	 * 
	 * @see #MQeRegistry
	 */
	public void activate(String registryName, MQeFields initParms)
			throws MQeException {
		// A second activate() without close() is refused with 320, and the current session and
		// settings stay untouched.
		if (open) {
			MQeTrace.trace(this, (short) -22400, 1L, registryName);
			throw new MQeException(320,
					"Registry already open");
		}

		// The name and settings are kept before the session is loaded, so they stay replaced even
		// when activation fails below.
		this.registryName = registryName;
		this.initParms = initParms;

		// Without a LocalRegType entry the file session is used. The class name is trimmed, so
		// surrounding spaces are allowed.
		String regType = FileRegistry;
		try {
			// A null initParms fails here and is reported as 304. So is a class that cannot be
			// loaded or is not an MQeRegistrySession.
			if (initParms.contains(LocalRegType))
				regType = initParms.getAscii(LocalRegType).trim();

			// call the MQeRegistrySession implementation identified by
			// the LocalRegType in the initParms
			thisSession = (MQeRegistrySession) MQe.loadClass(regType, true)
					.newInstance();
			MQeTrace.trace(this, (short) -22401, 2097152L,
					regType);

			// Only the first character of Separator is used; for example, "::" gives ":". An empty
			// value, or no Separator entry, keeps the current separator, which may be "+" or a
			// value from an earlier activation.
			if (initParms.contains(Separator)) {
				String sep = initParms.getAscii(Separator);
				if (sep.length() > 0)
					nameSeparator = sep.substring(0, 1);
			}
			MQeTrace.trace(this, (short) -22402, 2097152L,
					nameSeparator);
			/*
			 * Remember the type of a plain MQeFields object, so that fields
			 * passed in can be compared with it by type instead of having to
			 * be dumped and copied.
			 */
			MQeFields fields = new MQeFields();
			baseFieldsType = fields.type();
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22403, 1L, regType);
			throw new MQeException(304,
					"Registry Activate Failed", "Msg=" + e);
		}

		/*
		 * Call the open() of the session and mark the registry open. If there
		 * is a failure, set open to false and pass the exception.
		 */
		try {
			// open is set before open_sp(), so calls the session makes back into this registry
			// while opening pass checkSession().
			open = true;
			thisSession.open_sp(this);
		} catch (MQeException e) {
			open = false;
			throw e;
		}
		MQeTrace.trace(this, (short) -22404, 2097152L,
				registryName);
	} // activate

	/**
	 * Closes the registry, releasing any system resources that it uses
	 */
	public void close() {
		// Closing twice, or before activate(), only clears open and traces. The session reference
		// is dropped, so the next activate() loads a new one.
		if (thisSession != null) {
			thisSession.close_sp();
			thisSession = null;
		}
		open = false;
		MQeTrace.trace(this, (short) -22405, 2097152L,
				registryName);
	} // close

	/**
	 * Asks the registry service to tidy up the data it holds.
	 * 
	 * @param precord passed on to the registry service's clean up
	 * 
	 * @exception MQeException if the registry is not activated or the clean up
	 *                fails
	 */
	public void cleanUp(String precord) throws MQeException {
		// precord is passed through unchanged, and its meaning is up to the session.
		checkSession();
		thisSession.cleanUp_sp(precord);
		MQeTrace.trace(this, (short) -22406, 2097152L, null);
	} // cleanUp

	/**
	 * Returns the name of the registry.
	 * 
	 * @return the name of the registry that is opened by this
	 *         <code>MQeRegistry</code> object as passed to the
	 *         <code>activate()</code> call
	 */
	public String getRegistryName() {
		return registryName;
	}

	/**
	 * Returns the separator string used to separate the entity type and name
	 * when creating a hashtable key. For example, a QueueManager entity type and
	 * Myqm entity name would give a hashtable key of<br>
	 * QueueManager+Myqm
	 * 
	 * @return the separator
	 */
	public String getSeparator() {
		return nameSeparator;
	}

	/**
	 * Indicates whether the MQSeries Everyplace system using this registry requires PINs
	 * to be recorded with each entry in the registry as a security measure.
	 * 
	 * @return <code>true</code> if PINs are used
	 * 
	 * @exception MQeException if the registry is not activated
	 */
	public boolean hasPIN() throws MQeException {
		checkSession();
		return thisSession.hasPIN_sp();
	} // hasPIN

	/**
	 * On return from the
	 * <code>MQeRegistry.activate()</code> call, tells the system using the
	 * registry whether it is secure (for example, private).
	 * 
	 * @return <code>true</code> if secure
	 * 
	 * @exception MQeException if the isSecure check failed
	 */
	public boolean isSecure() throws MQeException {
		checkSession();
		return thisSession.isSecure_sp();
	} // isSecure

	/**
	 * Supplies the target registry name used in a cached registry
	 * configuration.
	 * 
	 * @return String holding the target registry name
	 * 
	 * @see #setTargetRegistryName
	 */
	public String getTargetRegistryName() {
		return targetRegistryName;
	}

	/**
	 * Sets the target registry name used in a cached registry configuration.
	 * 
	 * @param name the registry name
	 * 
	 * @see #getTargetRegistryName
	 */
	public void setTargetRegistryName(String name) {
		targetRegistryName = name;
	}

	/**
	 * Establishes a relationship between the specified entity type and entity
	 * name. You can specify any values for the type and name of the entities
	 * managed by the registry. If the MQeField has any elements, they are also
	 * persisted within this entry.
	 * 
	 * @param type the new entity type
	 * 
	 * @param name the new entity name
	 * 
	 * @param fields the MQeFields object associated with the entry being
	 *            persisted to the registry
	 * 
	 * @exception MQeException An exception is returned in cases where the
	 *                entity
	 *                <ul>
	 *                <li>already exists
	 *                <li>has no name
	 *                <li>has no type
	 *                </ul>
	 */
	public void createEntry(String type, String name, MQeFields fields)
			throws MQeException {
		MQeTrace.trace(this, (short) -22407, 2097152L, name);
		checkSession();
		validateParms(type, name);

		// A null fields stores an entry with no elements.
		if (fields == null)
			fields = new MQeFields();

		try {
			/*
			 * If the MQeFields passed in is not the same class as the base
			 * fields object then we must create a new base MQeFields object
			 * and copy all the (pointers into) the data it holds. The entry
			 * created then has a field recording the type of the fields
			 * passed to the call.
			 */
			fields = toBaseMQeFields(fields);

			// The session always receives base MQeFields; a subclass arrives as a copy carrying
			// MQe_Class.
			thisSession.createEntry_sp(type, name, fields);
		} catch (MQeException me) {
			// An MQeException from the session passes through unchanged. Any other exception is
			// wrapped with the entry name: 309 here, 310 for delete, 311 for read, 312 for update
			// and 315 for rename. list and search wrap with the type as 313 and 314.
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22408, 1L, type, name);
			throw new MQeException(309,
					"Error adding entry", "Name=" + name + ": " + e);
		}
	} // createEntry


	/**
	 * Deletes the entity type and name identified by the
	 * <code>type</code> and
	 * <code>name</code> parameters from the registry and all information
	 * held in the Registry for it.
	 * 
	 * @param type the entity type to be deleted
	 * 
	 * @param name the entity name to be deleted
	 * 
	 * @exception MQeException An exception is returned where the
	 *                entity being deleted
	 *                <ul>
	 *                <li>has no type
	 *                <li>has no name
	 *                <li>does not exist, since it has no type and name
	 *                mapping in the registry
	 *                </ul>
	 */
	public void deleteEntry(String type, String name) throws MQeException {
		MQeTrace.trace(this, (short) -22409, 2097152L, name);
		checkSession();
		validateParms(type, name);

		try {
			thisSession.deleteEntry_sp(type, name);
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22410, 1L, type, name);
			throw new MQeException(310,
					"Error deleting entry", "Name=" + name + ": " + e);
		}
	} // deleteEntry


	/**
	 * Returns the MQeFields associated with the given entity entry type and
	 * name.
	 * 
	 * @param type the registry type of the entry to read
	 * 
	 * @param name the registry name of the entry to read
	 * 
	 * @return the entry's
	 *         <code>MQeFields</code> object
	 * 
	 * @exception MQeException An exception is returned where the entity being
	 *                read
	 *                <ul>
	 *                <li>has no type
	 *                <li>has no name
	 *                <li>does not exist, since it has no type and name mapping
	 *                in the registry
	 *                </ul>
	 */
	public MQeFields read(String type, String name) throws MQeException {
		MQeTrace.trace(this, (short) -22411, 2097152L, name);
		checkSession();
		validateParms(type, name);

		try {
			// The entry is converted back to the class recorded in MQe_Class, so callers get the
			// type they stored. readFields() returns the stored form instead.
			return fromBaseMQeFields(thisSession.read_sp(type, name));
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22412, 1L, type, name);
			throw new MQeException(311,
					"Error reading entry", "Name=" + name + ": " + e);
		}
	} // read


	/**
	 * Returns a list of all the names that exist for a given entity type to
	 * which the entityName using the registry has read authority.
	 * 
	 * @param type the name of the entity type to be listed
	 * 
	 * @return a String[] containing entity names belonging to this type
	 * 
	 * @exception MQeException if the type is null or the entries could not be
	 *                listed
	 */
	public String[] list(String type) throws MQeException {
		MQeTrace.trace(this, (short) -22413, 2097152L, type);
		checkSession();

		// list() checks only the type, as there is no entry name to validate.
		if (type == null) {
			MQeTrace.trace(this, (short) -22414, 1L, null);
			throw new MQeException(306, "Null Type");
		}

		try {
			return thisSession.list_sp(type);
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22415, 1L, type);
			throw new MQeException(313,
					"Error listing entries", "Type=" + type + ": " + e);
		}
	} // list


	/**
	 * Returns all names and associated
	 * <code>MQeFields</code> objects for the entity entry type to which the
	 * entityName using the registry has read authority.
	 * 
	 * @param type the name of the entity type to be searched
	 * 
	 * @return <code>MQeFields</code> containing the entries found
	 * 
	 * @exception MQeException if an illegal type is passed
	 */
	public MQeFields search(String type) throws MQeException {
		MQeTrace.trace(this, (short) -22416, 2097152L, type);

		checkSession();
		if (type == null) {
			MQeTrace.trace(this, (short) -22417, 1L, null);
			throw new MQeException(306, "Null Type");
		}

		try {
			MQeFields fields = thisSession.search_sp(type);
			/*
			 * Pass each entry found through fromBaseMQeFields before it is
			 * handed back to the caller.
			 */
			if (fields != null) {
				// Each value is replaced in the same result object under its own name. A null
				// result from the session is returned as null.
				Enumeration fn = fields.fields();
				while (fn.hasMoreElements()) {
					final String name = (String) fn.nextElement();
					fields.putFields(name, fromBaseMQeFields(fields
							.getFields(name)));
				}
			}
			return fields;
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22418, 1L, type);
			throw new MQeException(314,
					"Error searching entries", "Type=" + type + ": " + e);
		}
	} // search


	/**
	 * Updates the entry in the registry using the <code>fields</code> passed
	 * in. This operation replaces any previous
	 * <code>MQeFields</code>field elements currently in the registry for
	 * this
	 * entry. If there is no matching entry,
	 * <code>false</code> is returned.
	 * 
	 * @param type the registry type of the entry to update
	 * 
	 * @param name the registry name of the entry to update
	 * 
	 * @param fields the entry's new <code>MQeFields</code> object
	 * 
	 * @return <code>true</code> if a entity already existed for this name and
	 *         has been updated
	 * 
	 * @exception MQeException thrown if an error occurs updating the entry
	 * 
	 * @see #update(String, String, MQeFields, boolean)
	 */
	public boolean update(String type, String name, MQeFields fields)
			throws MQeException {
		return update(type, name, fields, false);
	}

	/**
	 * Updates the registry entry using the <code>fields</code> passed in.
	 * This operation replaces any previous <code>MQeFields</code> field
	 * elements currently in the registry for this entry. By using
	 * <code>overwrite</code>, entries that are currently not in the registry
	 * can be created and updated.
	 * 
	 * @param type the registry type of the entry to update
	 * 
	 * @param name the registry name of the entry to update
	 * 
	 * @param fields the entry's new <code>MQeFields</code> object
	 * 
	 * @param overwrite set to <code>true</code> to create an entry if no
	 *            matching entry is found in the registry
	 * 
	 * @return <code>true</code> if the entry has been updated or created, or
	 *         if <code>fields</code> is null
	 * 
	 * @exception MQeException thrown if an error occurs updating the entry
	 * 
	 * @see #update(String, String, MQeFields)
	 */
	public boolean update(String type, String name, MQeFields fields,
			boolean overwrite) throws MQeException {
		MQeTrace.trace(this, (short) -2241, 2097152L, name);
		boolean updated;

		checkSession();
		validateParms(type, name);

		// With null fields the session is not called and true is returned. open, type and name are
		// still checked first.
		if (fields != null) {
			try {
				/*
				 * Fields of a subclass of the base MQeFields are dumped
				 * before they are stored.
				 */
				if (!baseFieldsType.equals(fields.type())) {
					fields.dump();
				}

				// update_sp() receives the fields object passed in, not a base copy.
				updated = thisSession.update_sp(type, name, fields);

				// Without overwrite, a missing entry returns false and nothing is created.
				if (!updated) {
					if (overwrite) {
						MQeTrace.trace(this, (short) -22420,
								2097152L, name);
						// keep the fields passed in on this call
						MQeFields newFields = toBaseMQeFields(fields);
						thisSession.createEntry_sp(type, name, newFields);
						updated = true;
					}
				}
			} catch (MQeException me) {
				throw me;
			} catch (Exception e) {
				MQeTrace.trace(this, (short) -22421, 1L, type,
						name);
				throw new MQeException(312,
						"Error updating entry", "Name=" + name + ": " + e);
			}
		} else
			updated = true;

		return updated;
	} // update


	/**
	 * Renames the entity from
	 * <code>name</code> to
	 * <code>newname</code>.
	 * 
	 * @param type the registry type of the entry to rename
	 * 
	 * @param name the registry name of the entry
	 * 
	 * @param newname to which it is to be changed
	 * 
	 * @exception MQeException An exception is returned where the entity being
	 *                renamed
	 *                <ul>
	 *                <li>has no type
	 *                <li>has no old or new name
	 *                <li>does not exist, since it has no type and name mapping
	 *                in the registry
	 *                </ul>
	 */
	public void rename(String type, String name, String newname)
			throws MQeException {
		MQeTrace.trace(this, (short) -22422, 2097152L, name,
				newname);
		checkSession();

		// rename() makes its own null checks because it has two names. When both names are null
		// the message names the old one.
		if (type == null) {
			MQeTrace.trace(this, (short) -22423, 1L, null);
			throw new MQeException(306, "Null Type");
		}

		if (name == null || newname == null) {
			MQeTrace.trace(this, (short) -22424, 1L, null);
			throw new MQeException(301,
					name == null ? "Null old Name" : "Null new Name");
		}
		try {
			thisSession.rename_sp(type, name, newname);
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22425, 1L, name,
					newname);
			throw new MQeException(315,
					"Error renaming entry",
					"From=" + name + ";To=" + newname + ": " + e);
		}
	} // rename


	/**
	 * The <code>archive()</code> method renames the entry being archived to
	 * the current time in milliseconds followed by <i>oldname</i>.
	 * 
	 * @param type the registry type of the entry to archive
	 * 
	 * @param name the registry name of the entry
	 * 
	 * @exception MQeException if the rename fails
	 */
	public void archive(String type, String name) throws MQeException {
		// The new name is the millisecond time in decimal followed by the old name; for example,
		// at 1000 ms "QM1" becomes "1000QM1". Two archives of one name in the same millisecond
		// produce the same new name.
		rename(type, name, Long.toString(new Date().getTime()) + name);
	} // archive


	/**
	 * Reset the PIN associated with the entity by removing the stored PIN from
	 * the registry.
	 * 
	 * @param type the registry type of the entry
	 * 
	 * @param name the registry name of the entry
	 * 
	 * @exception MQeException if the registry is not activated or the PIN
	 *                could not be reset
	 */
	public void resetPIN(String type, String name) throws MQeException {
		checkSession();
		// type and name are not checked for null here; they go to the session as given.
		thisSession.resetPIN_sp(type, name);
	} // resetPin


	/**
	 * Decrypts the input data using the Private Registry's private key. The
	 * decrypted data is returned.
	 * 
	 * @param data the encrypted data
	 * 
	 * @return A byte[] containing the decrypted data
	 * 
	 * @exception MQeException if there is an error decrypting the data
	 */
	public byte[] crtKeyDec(byte[] data) throws MQeException {
		checkSession();
		return thisSession.crtKeyDec_sp(data);
	} // crtKeyDec


	/**
	 * Returns input data signed by the Private Registry's private key.
	 * 
	 * @param data to be signed
	 * 
	 * @return A byte[] containing the signed data
	 * 
	 * @exception MQeException if the input data cannot be signed
	 */
	public byte[] crtKeySign(byte[] data) throws MQeException {
		checkSession();
		return thisSession.crtKeySign_sp(data);
	} // crtKeySign


	/**
	 * Checks that
	 * <code>MQeRegistry.activate()</code> has been called
	 * for this registry
	 * 
	 * @exception MQeException if the
	 *                <code>MQeRegistry.activate()</code> call has not been
	 *                made
	 */
	private void checkSession() throws MQeException {
		// open is false before activate(), after close(), and after open_sp() fails with an
		// MQeException.
		if (!open) {
			MQeTrace.trace(this, (short) -22426, 1L, registryName);
			throw new MQeException(
					305,
					"Registry not Activated or has been Closed");
		}
	} // checkSession


	/**
	 * Checks for nulls in
	 * <code>type</code> and
	 * <code>name</code>
	 * 
	 * @param type the registry type to be checked
	 * @param name the registry name to be checked
	 * 
	 * @exception MQeException if an illegal parameter is found
	 */
	private void validateParms(String type, String name) throws MQeException {
		// Only null is refused; empty strings pass on to the session.
		if (type == null) {
			MQeTrace.trace(this, (short) -22427, 1L, null);
			throw new MQeException(306, "Null Type");
		}

		if (name == null) {
			MQeTrace.trace(this, (short) -22428, 1L, null);
			throw new MQeException(301,
					"Null Entry Name");
		}
	}


	/**
	 * Converts the incoming
	 * <code>MQeFields</code> to the base
	 * <code>MQeFields</code> used to persist the data to the
	 * registry. This
	 * only needed if the class of the fields being converted is not the same as
	 * the base
	 * <code>MQeFields</code> class. All the elements in the
	 * incoming fields are copied to the base fields - without cloning any of
	 * them. After this, the field element
	 * <code>MQe_Class</code> is added, which records the original object type of
	 * the fields before they were added to the registry
	 * 
	 * @param fields the <code>MQeFields</code> object to be converted
	 * 
	 * @return the MQeFields object that contains the exported information in
	 *         this object
	 * 
	 * @exception Exception if a fault occurs during the conversion
	 * 
	 * @see #fromBaseMQeFields
	 */
	private MQeFields toBaseMQeFields(MQeFields fields) throws Exception {
		MQeFields newFields;

		// A plain MQeFields is stored as the same object, without a copy.
		if (baseFieldsType.equals(fields.type()))
			newFields = fields;
		else {
			fields.dump();

			newFields = new MQeFields();
			// MQe_Class is written after the copy, so it replaces any MQe_Class element the
			// incoming fields already held.
			newFields.copy(fields, true);
			
			// record the original object type of the fields
			newFields.putAscii("MQe_Class", fields.type());
		}
		return newFields;
	} // toBaseMQeFields


	/**
	 * Removes the <code>MQe_Class</code> (or <code>MQe Class</code>) element
	 * recorded when the fields were added to this <code>Registry</code>, and
	 * restores the remaining data into an object of the recorded class.
	 * 
	 * @param fields containing object data stored in the
	 *            <code>MQeRegistry</code> using one of its add (create)
	 *            operations
	 * 
	 * @return the fields without the class element
	 * 
	 * @exception Exception if any failure occurred converting the data
	 * 
	 * @see #toBaseMQeFields
	 */
	private MQeFields fromBaseMQeFields(MQeFields fields) throws Exception {
		// A null input gives a null result.
		if (fields != null) {
			String cls = null;

			// MQe_Class is checked first. If both spellings are present, only MQe_Class is
			// removed, and "MQe Class" stays in the restored data.
			if (fields.contains("MQe_Class")) {
				cls = fields.getAscii("MQe_Class");
				// The element is deleted from the object passed in, so the caller's fields are
				// changed too; in search() that object is the result entry.
				fields.delete("MQe_Class");
			} else if (fields.contains("MQe Class")) {
				cls = fields.getAscii("MQe Class");
				fields.delete("MQe Class");
			}
			
			if (null != cls) {
				// The recorded class is instantiated and filled from a dump of the remaining
				// elements. A class that cannot be loaded fails the read or search.
				MQeFields iFields = (MQeFields) MQe.loadObject(cls);
				byte[] dump = fields.dump();
				iFields.restore(dump);
				fields = iFields;
			}
		}
		return fields;
	} // fromBaseMQeFields

	/**
	 * Returns the raw MQeFields associated with the given entity type and name
	 * as they are held in the registry.
	 * <p>
	 * Unlike the
	 * <code>read()</code> method, it ignores the
	 * MQe_Class field maintained to support other implementations of MQeField
	 * objects.
	 * 
	 * @param type the registry type of the entry to read
	 * @param name the registry name of the entry to read
	 * 
	 * @return The raw MQeFields for the Entry requested.
	 * 
	 * @exception MQeException An exception is returned where the entity being
	 *                read
	 *                <ul>
	 *                <li>has no type
	 *                <li>has no name
	 *                <li>does not exist, since it has no type and name mapping
	 *                in the registry
	 *                </ul>
	 * 
	 * @see #read(String, String)
	 */
	public MQeFields readFields(String type, String name) throws MQeException {
		MQeTrace.trace(this, (short) -22429, 2097152L, name);
		checkSession();
		validateParms(type, name);

		try {
			// Returns the stored form with no conversion, including any MQe_Class element.
			return thisSession.read_sp(type, name);
		} catch (MQeException me) {
			throw me;
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22430, 1L, type, name);
			throw new MQeException(311,
					"Error reading entry", "Name=" + name + ":" + e);
		}
	} // readFields

	/**
	 * Returns the certificate object associated with the given entity name.
	 * This base implementation has no certificates and always throws.
	 * 
	 * @param EntityName the entity name of the certificate to find
	 * 
	 * @return the certificate
	 * 
	 * @exception MQeException if the certificate was not found
	 */
	public MQeFields getCertificate(String EntityName) throws MQeException {
		// MQePublicRegistry overrides this to read the MiniCert entry. In this class it throws 311
		// whatever the registry state.
		throw new MQeException(311,
				"No mini-certificate available");
	} // getCertificate

} // class MQeRegistry
