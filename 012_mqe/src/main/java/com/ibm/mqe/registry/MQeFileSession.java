package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Non-secure, File Base registry session.  The Private Store entry (MQeReg),
 * for a given Entity is kept in a separate file with the native file name
 * <Entity Name>.MQeReg. 
 *
 * Each registry is kept in its own directory below the base directory, and
 * each entry is read and written through a storage adapter.
 **/

class MQeFileSession extends MQe implements MQeRegistrySession {

	/**
	 * Version of this class as four parts.
	 */
	public static short[] version = {2,0,0,6};

	/** Base directory for registry stores **/
	String baseDirName = null;

	/** File extension for file entry store **/
	private static final String fileType = ".MQeReg";

	/** Adapter class to use **/
	Class adapterClass = null;

	/** Hashtable to cache storage adapters **/
	Hashtable adapters = new Hashtable(10);

	/** Default adapter class name **/
	static String defAdapterType = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";

	/** Static table of locking objects **/
	static Hashtable lockTable = null;

	/** Locking object to use for this fileEntity.**/
	Object lockObject = null;

	static {
		// On CLDC the default adapter becomes the MIDP fields adapter; an explicit "Adapter"
		// parameter still overrides either default.
		if (MQe.isCLDC()) {
			defAdapterType = "com.ibm.mqe.adapters.MQeMidpFieldsAdapter";
		}
		// The lock table is static, so every session in the JVM that opens the same directory
		// shares one lock object.
		lockTable = new Hashtable(10);
	}

	/**
	 *
	 * open_sp
	 *
	 * Open the Registry Store.
	 * The store is kept in a subdirectory, named after the Registry, of the
	 * directory given by the "DirName" parameter.  The storage adapter class
	 * is taken from the "Adapter" parameter, or the default adapter is used.
	 * All sessions on the same directory share one locking object.
	 **/
	public void open_sp(MQeRegistry registry) throws MQeException {

		try {
			// The path is built in steps. With DirName " ./data " and registry "QM" on a "/"
			// platform, the result is "./data/QM/".
			baseDirName = registry.initParms.getAscii("DirName").trim();

			// make sure base directory ends in separator

			if ( (!baseDirName.endsWith("/")) &&
				(!baseDirName.endsWith("\\")) ) {
					baseDirName = baseDirName + MQe.fileSeparator();
			}

			// create individual registry directory under base directory

			baseDirName = baseDirName + registry.getRegistryName() + MQe.fileSeparator();

			String adapList = null;
			if (registry.initParms.contains("Adapter")) {
				adapList = (String)registry.initParms.getAscii("Adapter");

			} else {
				adapList = defAdapterType;
			}

			// Load the adapter class and use an instance of it.

			adapterClass = MQe.loadClass(adapList,true);

			// This first instance only activates the base directory. Later adapters are created
			// from adapterClass in getAdapter.
			MQeAdapter adap = (MQeAdapter)adapterClass.newInstance();

			MQeTrace.trace(this,(short) -21800,2097152L,adapList);

			activateAdapter(adap,baseDirName);

			// get the locking lockObject for this Object

			String key = baseDirName.toLowerCase();
			// The lookup and insert happen under the table lock, so two sessions opening the same
			// directory at once get the same object. The lowercased path string itself serves as
			// the lock.
			synchronized(lockTable) {
				lockObject = lockTable.get(key);

				if (lockObject == null) {
					lockTable.put(key,key);
					lockObject = key;
				}
			}

			// This must come after lockObject is set, because read_sp synchronizes on it and
			// synchronizing on null throws.
			checkPin(registry.getRegistryName(),registry.initParms);

		} catch (Exception error) {
			// Any failure here, including class loading and the pin check, is reported as
			// MQeException 304 with the original message.
			MQeTrace.trace(this,(short) -21801,1L,error.getMessage());
			throw new MQeException(304, "Registry Open Failed", "Msg=" + error.getMessage());
		}
		return;
	}

	/**
	 * Check PIN
	 * Fails the open if this registry holds an "EntityId" entry for the
	 * given name, as that belongs to a different type of Registry.
	 **/
	void checkPin(String queueMgrName, MQeFields parms) throws Exception
	{

		if (queueMgrName != null) {
			MQeFields pinField = read_sp("EntityId",queueMgrName);
			if (pinField != null) {
				throw new Exception("Wrong type of Registry");
			}
		}
	}

	/**
	 * Close
	 * Close the registry by removing and deactivating all cached adapters.
	 **/
	public void close_sp() {

		// Each cached adapter is removed from the table and deactivated.
		Enumeration keys = adapters.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			removeAdapter(key);
		}

		return ;
	}

	/**
	 * Clean Up the registry store.
	 * This does not have to be supported and on secure registries extreme
	 * caution must be used.  Certainly strict authorisation should be
	 * applied.
	 *
	 */
	public void cleanUp_sp(String pin) throws MQeException {

		// this is not implemented in this implementation.
	}

	/**
	 * This registry does not hold a PIN.
	 **/
	public boolean hasPIN_sp() {

		return false;
	}

	/**
	 * Test if the Registry Store is Secure
	 **/
	public boolean isSecure_sp() {

		return false;
	}

	/**
	 * Create Entry.
	 * Insert the Registry Entry into the Registry store.
	 */
	public void createEntry_sp(String registry, String entity, MQeFields entry)
		throws Exception {

		// Entries live in one file per entity below a directory per registry. With base
		// "./data/QM/", registry "MiniCert" and entity "X", the file is
		// "./data/QM/MiniCert/X.MQeReg".
		String fullPath = baseDirName + registry + MQe.fileSeparator();

		// The existence check and the write share one lock, so two sessions holding the same lock
		// cannot both create the same entry.
		synchronized(lockObject) {
			// Fail if the entry already exists.

			if (entryExists(fullPath,entity + fileType)) {
				MQeTrace.trace(this,(short) -21802,2L,registry,entity);
				throw new MQeException(302,"Entry already exists","Name=" + registry + "/" + entity);
			}

			MQeAdapter adap = getAdapter(fullPath);

			activateAdapter(adap,fullPath);

			adap.open(entity + fileType);
			adap.writeObject(null,entry);
			adap.close(null);
		}

		return ;
	}

	/**
	 * validate Certificate
	 * There are no certificates so we return
	 *
	 */
	public void checkCertificate(MQeRegistry registry) throws MQeException {

		return;
	}


	/**
	 * Delete the Registry Entry from the Registry store.
	 */
	public void deleteEntry_sp(String registry, String entity)
		throws Exception {

		String fullPath = baseDirName + registry + MQe.fileSeparator();
		String entry = fullPath + entity + fileType;

		synchronized(lockObject) {
			// fail if the entry does not exist.

			if (! entryExists(fullPath,entity + fileType)) {
				MQeTrace.trace(this,(short) -21803,2097152L,registry,entity);
				throw new MQeException(303,"Entry does not exist","Name=" + entity);
			}

			// need to delete the entry

			MQeAdapter adap = getAdapter(fullPath);

			activateAdapter(adap,fullPath);

			adap.erase(entity + fileType);

			// remove the directory once it holds no more files.
			// Any problems with the deletion are ignored.

			try {
				// The filter is reset before listing, so a leftover filter does not narrow the
				// count of remaining files.
				adap.control("<FILTER>",null);
				String[] files = (String[])adap.control("<LIST>",null);
				// An emptied directory is erased and its adapter dropped from the cache. A later
				// access therefore builds a fresh adapter.
				if (files.length == 0) {
					adap.erase(fullPath);
					removeAdapter(fullPath);
				}
			} catch (Exception e) {
			}

		}

		return ;
	}

	/**
	 * Read registry Entry for the Registry Entity
	 */
	public MQeFields read_sp(String registry, String entity)
		throws Exception {

		String fullPath = baseDirName + registry + MQe.fileSeparator();
		String entry = fullPath + entity + fileType;

		synchronized(lockObject) {
			// return null if file is not found.

			if (! entryExists(fullPath,entity + fileType)) {
				MQeTrace.trace(this,(short) -21804,2097152L,registry,entity);
				return null;
			}

			MQeAdapter adap = getAdapter(fullPath);

			activateAdapter(adap,fullPath);

			adap.open(entity + fileType);
			MQeFields entry1 = (MQeFields)adap.readObject(null);

			adap.close(null);

			return entry1;
		}
	}


	/**
	 * List the set of entries in the Registry Store.
	 */
	public String[] list_sp(String registry)
		throws Exception {

		// This method takes no lock of its own; search_sp calls it while already holding
		// lockObject.
		String fullPath = baseDirName + registry + MQe.fileSeparator();

		// list the files through the adapter.

		if (directoryExists(fullPath)) {
			String[] files = null;

			MQeAdapter adap = getAdapter(fullPath);

			activateAdapter(adap,fullPath);

			// Only files with the ".MQeReg" type are listed.
			adap.control("<FILTER>",fileType);

			files = (String[])adap.control("<LIST>",null);

			// strip off file type

			int totLen = fileType.length();

			for (int i=0;i<files.length ;i++) {
				// The file type is cut off, so "X.MQeReg" becomes "X".
				files[i] = files[i].substring(0,files[i].length() - totLen);
			}

			return files;

		} else {
			// A missing directory gives an empty array, never null.
			String files[] = new String[0];

			return files;
		}
	}

	/**
	 * search and return all the entries in the Registry Store.
	 */
	public MQeFields search_sp(String registry)
		throws Exception {


		// The lock is held across listing and reading, so no entry is created or deleted between
		// the two steps.
		synchronized(lockObject) {
			String[] files = list_sp(registry);
			MQeFields entry = new MQeFields();

			if ((files != null) && (files.length > 0)) {
				String fullPath =  baseDirName + registry + MQe.fileSeparator();
				MQeAdapter adap = getAdapter(fullPath);
				activateAdapter(adap,fullPath);

				for (int i=0;i < files.length;i++) {
					String entity = files[i];
					adap.open(entity + fileType);
					// The result maps each entity name to that entry's stored fields.
					entry.putFields(entity,(MQeFields)adap.readObject(null));
				}
				adap.close(null);
			}

			return entry;
		}
	}

	/**
	 * Merge the given fields into the entry of the registry entity.
	 * Returns false if there is no such entry.
	 */
	public boolean update_sp(String registry, String entity, MQeFields field)
		throws Exception {



		String fullPath = baseDirName + registry + MQe.fileSeparator();
		String entry = fullPath + entity + fileType;

		synchronized(lockObject) {
			// return false if file is not found.

			if (entryExists(fullPath,entity + fileType)) {
				MQeAdapter adap = getAdapter(fullPath);

				activateAdapter(adap,fullPath);

				// copy fields into file

				adap.open(entity + fileType);
				// Read, merge and rewrite all happen under the lock, so concurrent updates on the
				// same lock do not interleave.
				MQeFields oldFields = (MQeFields)adap.readObject(null);
				oldFields.copy(field,true);
				adap.writeObject(null,oldFields);
				adap.close(null);

				return true;
			} else {
				// not found so return false

				MQeTrace.trace(this,(short) -21805,2097152L,registry,entity);
				return false;
			}
		}
	}

	/**
	 * Rename entry "oldEntity" to "newEntity" in registry "registry".
	 */
	public void rename_sp(String registry, String oldEntity, String newEntity)
		throws Exception {

		String fullPath = baseDirName + registry + MQe.fileSeparator();
		String oldFile = fullPath + oldEntity + fileType;
		String newFile = fullPath + newEntity + fileType;

		if (entryExists(fullPath,oldEntity + fileType)) {
			if (! entryExists(fullPath,newEntity + fileType)) {

				MQeAdapter adap = getAdapter(fullPath);

				// The target name goes in through the filter control before the rename call
				// receives the source, so this order is required.
				adap.control("<FILTER>",newFile);
				adap.control("<RENAME>",oldFile);

			} else {

				// file name exists so indicate failure

				MQeTrace.trace(this,(short) -21806,1L,newEntity);
				throw new MQeException(302,"Error renaming entry","Name=" + newEntity + ";Msg=already exists");
			}
		} else {

			// source filename does not exist so indicate success

			MQeTrace.trace(this,(short) -21807,2097152L,oldEntity);
		}

		return ;
	}


	public  void resetPIN_sp(String usrname, String pin) throws MQeException
	{
		throw new MQeException(2, "ResetPIN() not supported by File Registry");
	}

	public  byte[] crtKeyDec_sp(byte[] ct) throws MQeException
	{
		throw new MQeException(2, "CRTKeyDec() not supported by File Registry");
	}

	public  byte[] crtKeySign_sp(byte[] ct) throws MQeException
	{
		throw new MQeException(2, "CRTKeySign() not supported by File Registry");
	}


	//------------------- UTILITY FUNCTIONS FOR ADAPTER INTERACTION ------------------


	private boolean entryExists(String path, String entry) throws Exception {


		// Entries are looked for only in a directory that exists.
		boolean exists = directoryExists(path);

		if (exists) {
			MQeAdapter sessAdp = getAdapter(path);

			activateAdapter(sessAdp,path);

			sessAdp.control("<FILTER>" ,entry);
			String[] list = (String[]) sessAdp.control("<LIST>"  ,null);
			// The filter is reset to "", so later listings on this cached adapter are not narrowed
			// to this one name.
			sessAdp.control("<FILTER>"  ,"");

			exists = false;
			for (int i=0;i<list.length;i++) {
				// Only an exactly equal name counts as a match.
				if (entry.equals(list[i] )) {
					exists = true;
				}
			}

		}
		return exists;
	}



	private boolean directoryExists(String path) throws Exception {

		MQeAdapter sessAdp = getAdapter(path);

		Boolean response = (Boolean) sessAdp.control( "<EXISTS>"  ,path);
		return response.booleanValue();
	}




	/**
	* Get the cached adapter for the path from the Hashtable, or create
	* a new one if there is none.
	**/
	private synchronized MQeAdapter getAdapter(String path) throws Exception {
		// A new instance is not cached here. It enters the cache only when activateAdapter is
		// called, so callers activate before use.
		MQeAdapter sessAdp = (MQeAdapter) adapters.get(path);
		if (sessAdp == null) {
			sessAdp = (MQeAdapter) adapterClass.newInstance();
		}
		return sessAdp;
	}

	/**
	* This routine removes the adapter entry from the list and deactivates
	* the adapter.
	**/
	private synchronized void removeAdapter(String path) {
		MQeAdapter sessAdp = (MQeAdapter) adapters.remove(path);
		if (sessAdp != null) {
			sessAdp.deActivate();
		}
		sessAdp = null;

	}

	private synchronized void activateAdapter(MQeAdapter adap,String path) throws Exception {
		// The adapter is activated with ".:" followed by the path and is cached under that path.
		adap.activate("." + ":" + path,null,"<UPDATE>",0,0);
		adapters.put(path,adap);
	}

}
