package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQePropertyProvider;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.communications.MQeChannelCommandInterface;

import java.util.Hashtable;

/**
 * <code>MQePublicRegistry</code> maintains a set of mini-certificates and
 * their public keys. The registry is designed to run on a single machine,
 * known to all MQSeries Everyplace systems that use it for certificate
 * exchange. MQSeries Everyplace systems communicate with the Public Registry
 * (whose entity name must always be <code>MQeNode_PublicRegistry</code>)
 * using normal channels.
 * <p>
 * A Public Registry is set up on a node using a registry of type
 * <code>com.ibm.mqe.registry.MQeFileSession</code>. Requests received over a
 * channel use the directory set with <code>setSlaveDirectory()</code>, or
 * the <code>user.dir</code> system property if no directory has been set.
 * <p>
 *
 * Other Public Registry clients, whether they use a
 * <code>MQePublicRegistry</code> or an <code>MQePublicRegistryClient</code>,
 * must identify the node running the Public Register by the same name using
 * the protocol and machine IP address and port (for example,
 * <code>TCP/203.0.113.4:8010</code>).  It is expected that the Public Registry
 * appear as part of a directory service, so that its name is known, the least
 * information needed about it being its name and address.
 * <p>
 *
 * The sequences by which information is fetched from and given to the Public
 * Registry are documented along with the APIs that perform these fetches and
 * add operations.
 */

public class MQePublicRegistry extends MQeRegistry implements MQeChannelCommandInterface,
		MQePropertyProvider {
	/**
	 * One object serves two roles: a local registry opened with activate(String, String), and the
	 * channel command handler in processCommand(). The handler opens and closes the inherited
	 * registry itself around every request.
	 */
	public static short[] version = { 2, 0, 0, 6 };

	/**
	 * The name of the Public Registry node entity.
	 * 
	 * @see MQePublicRegistryClient
	 */
	public static final String MQeNode_PublicRegistry = "MQeNode_PublicRegistry";

	/**
	 * The directory in which the MQe Public Registry resides. When
	 * <code>null</code>, the <code>user.dir</code> system property is used.
	 */
	public static String slaveDirName = null;

	/**
	 * The entity name passed to <code>activate()</code>.
	 */
	protected String entityName;

	/**
	 * This is the adapter class used when a caller of requestCertificate() or shareCertificate()
	 * gives no protocol.
	 */
	private static final String DEFAULT_NETWORK = "Network";

	/**
	 * The communications adapter settings handed out through
	 * <code>getProperty()</code> to the channels this registry opens.
	 */
	private Hashtable adapterInfo = new Hashtable();

	/**
	 * A constructor.
	 * 
	 * @see #activate
	 */
	public MQePublicRegistry() {
	}

	/**
	 * The name of the directory holding the Public Registry.
	 * 
	 * @param name the fully qualified path of the directory
	 */
	public static void setSlaveDirectory(String name) {
		// The field is static, so the directory applies to every instance in the JVM.
		// processCommand() reads it on each request, so a change takes effect from the next
		// request.
		slaveDirName = name;
	}

	/**
	 * A local system call only to read a mini-certificate from the Public
	 * Registry by entity name.
	 * <p>
	 * NOTE that this method calls <code>read()</code> with
	 * the setting<br>
	 * <code>read("MiniCert", entityName + "_MiniCertificate")</code>
	 * 
	 * @param entityName the name of the entity whose mini-certificate is to
	 * be fetched
	 * 
	 * @return <code>MQeFields</code> containing the mini-certificate for
	 * this entity
	 * 
	 * @exception MQeException
	 *             if the read operation failed
	 * 
	 */
	public MQeFields getCertificate(String entityName) throws MQeException {
		// The key is the entity name with a fixed suffix; for example, "QM1" is held as
		// "QM1_MiniCertificate" under type MiniCert. putCertificate() and deleteCertificate() must
		// build the same key.
		return read(MiniCert, entityName + "_MiniCertificate");
	} // getCertificate

	/**
	 * Returns the communications adapter setting stored under the given key
	 * 
	 * @param key the name of the configuration item
	 * 
	 * @return A <code>String</code> containing the configuration setting
	 */
	public String getProperty(String key) {
		// Returns null for a key not set by the last requestCertificate() or shareCertificate()
		// call. It also returns null for every key after activate(String, String), which replaces
		// the table.
		return (String) adapterInfo.get(key);
	} // getProperty

	/**
	 * Activates the registry as a file registry held in the directory
	 * <code>dirName</code>.
	 * 
	 * @exception MQeException if the registry could not be activated
	 */
	public void activate(String entityName, String dirName) throws MQeException {
		// Any failure is traced and rethrown as MQeException 370 with the cause's text. This
		// includes the inherited registry already being open, which activate refuses with 320. The
		// adapter table is emptied first, so settings from earlier remote calls do not survive
		// reactivation.
		try {
			/*
			 * Instantiate the adapter information
			 */
			adapterInfo = new Hashtable();
			this.entityName = entityName;

			// The directory reaches the file session as its DirName prefix, and the session type
			// is fixed to the file registry.
			MQeFields initParms = new MQeFields();
			initParms.putAscii(DirName, dirName);
			initParms.putAscii(LocalRegType, FileRegistry);

			super.activate(entityName, initParms);
			MQeTrace.trace(this, (short) -22300, 2097152L, null);
		} catch (Exception e) {
			MQeTrace.trace(this, (short) -22301, 1L, e);
			//error opening Local Public Registry
			throw new MQeException(370, e.toString());
		}
	} // activate

	/**
	 * This is called when a channel using this class as its listener becomes
	 * active.
	 */
	public void activate(MQeChannel channel, byte initialMessage[])
			throws Exception {
		// Nothing is set up per channel; each request is handled on its own in processCommand().
		MQeTrace.trace(this, (short) -22302, 131072L, null);

	} // activate

	/**
	 * The Public Registry exposes operations to delete a mini-certificate by
	 * entity name.
	 * <p>
	 * This method performs the action using the Local registry by making the
	 * <code>deleteEntry("MiniCert", entityName + "_MiniCertificate")
	 * </code>
	 * call.
	 * 
	 * @param entityName the name of the entity to be removed from the Public
	 * Registry
	 * 
	 * @exception MQeException on failure of the delete
	 */
	public void deleteCertificate(String entityName) throws Exception {
		// Removes only the current entry. Archived copies, whose names carry a time prefix, are
		// kept.
		deleteEntry(MiniCert, entityName + "_MiniCertificate");
	} // deleteCertificate

	/**
	 * The implementation of the
	 * 
	 * <code>MQeChannelCommandInterface.processCommand</code>. It supports the
	 * requests by clients to:
	 * <ul>
	 * <li> put a certificate into the Public Registry
	 * <li> get a certificate from the Public Registry
	 * </ul>
	 * keyed on the common name of the entity.
	 * <p>
	 * 
	 * The request from the client is in the form of a dump of an MQe Field
	 * object. The object always contains the elements:
	 * <ul>
	 * <li>"
	 * <code>RequestType</code>" - an int indicating the type of request
	 * (1 for putCertificate, 2 for getCertificate)
	 * <li>"
	 * <code>EntityName</code>" - an ascii <code>String</code> containing
	 * the entity name for which the request is made
	 * <li>"
	 * <code>MiniCert</code>" - a byte array holding the dump of the
	 * entity mini-certificate being sent to the Public Registry (for
	 * putCertificate)
	 * </ul>
	 * <p>
	 * 
	 * The response from the <code>command()</code> is an array of bytes which
	 * can be:
	 * <ul>
	 * <li> the dump of an MQe Field object containing the certificate (for
	 * getCertificate)
	 * <li> "OK" (for putCertificate)
	 * </ul>
	 * 
	 * An MQe message indicating the problem is thrown for the various error
	 * conditions.
	 * 
	 * @param param the dump of the MQe Field object containing the command to
	 *            be executed
	 * 
	 * @see MQePublicRegistryClient
	 * @see MQePublicRegistry#putCertificate
	 * @see MQePublicRegistry#requestCertificate
	 */
	public byte[] processCommand(byte param[]) throws Exception {
		// param must be a dump made by MQeFields.dump(), as requestCertificate() and
		// shareCertificate() send, with RequestType held as an int.
		MQeFields finp = new MQeFields();
		finp.restore(param);
		int req = finp.getInt("RequestType");
		MQeTrace.trace(this, (short) -22312, 2097152L,
				(new Integer(req)).toString());

		// The directory is resolved here and written back to the static field. A later
		// setSlaveDirectory() still takes effect, but user.dir is not read again.
		if (slaveDirName == null) {
			slaveDirName = System.getProperty("user.dir");

		}

		// RequestType 1 stores a certificate and 2 returns one. Any other value is refused with
		// MQeException 371, which carries the number.
		if (req == 1) {
			try {
				MQeFields initParms = new MQeFields();
				initParms.putAscii(DirName, slaveDirName);
				initParms.putAscii(LocalRegType, FileRegistry);
				// Opens the inherited registry under the fixed Public Registry name for this
				// request only. If this object is already open, activate throws 320, which is only
				// traced, and the request runs on the registry already open. Any other activation
				// failure surfaces as 305 from the store below. The close afterwards closes the
				// registry in either case.
				super.activate(MQeNode_PublicRegistry, initParms);

			} catch (Exception e) {
				MQeTrace.trace(this, (short) -22313, 1L, e);
			}

			MQeTrace.trace(this, (short) -22314, 2097152L,
					(new Integer(req)).toString(), "putcertrequest");

			MQeFields finp2 = new MQeFields();
			// MiniCert carries the certificate as a nested dump, so it is restored into its own
			// fields before storing.
			finp2.restore(finp.getArrayOfByte("MiniCert"));

			putCertificate(finp.getAscii("EntityName"), finp2);
			super.close();
			MQeTrace.trace(this, (short) -22315, 2097152L, finp
					.getAscii("EntityName"));
			// The sender receives these ASCII bytes as the success reply.
			return MQe.asciiToByte("OK");
		} else if (req == 2) {
			try {
				MQeFields initParms = new MQeFields();
				initParms.putAscii(DirName, slaveDirName);
				initParms.putAscii(LocalRegType, FileRegistry);
				super.activate(MQeNode_PublicRegistry, initParms);
			} catch (Exception e) {
				MQeTrace.trace(this, (short) -22316, 1L, e);
			}
			MQeTrace.trace(this, (short) -22317, 2097152L,
					(new Integer(req)).toString(), "getcertrequest");
			// read() may throw for a missing entry; a null result becomes a null reply below.
			MQeFields fout = getCertificate(finp.getAscii("EntityName"));
			super.close();
			MQeTrace.trace(this, (short) -22318, 2097152L, finp
					.getAscii("EntityName"));
			return fout == null ? null : fout.dump();

		} else {
			MQeTrace.trace(this, (short) -22319, 1L, null);
			throw new MQeException(371,
					(new Integer(req)).toString());
		}
	} // processCommand

	/**
	 * Accepts a request from another Queue Manager wishing to put its
	 * mini-certificate in this Public Registry to replace the current
	 * mini-certificate for the entity. The mini-cerificate is in the form of a
	 * dump of an <code>MQeFields</code> object. If there is already a
	 * certificate for the entity, it is archived, and the new mini-certificate
	 * added using a call to <code>MQeRegistry.createEntry()</code>.
	 * 
	 * @param entityName the common name of the entity whose mini-certificate
	 *            is to be stored
	 * 
	 * @param mqefields the mini-certificate to be stored
	 * 
	 * @exception MQeException if the addition of the mini-certificate fails
	 * 
	 * @see MQePublicRegistryClient
	 * @see #requestCertificate
	 */
	public void putCertificate(String EntityName, MQeFields mqefields)
			throws Exception {
		try {
			// Any archive failure is ignored, not only a missing entry. If an entry with this key
			// still exists afterwards, createEntry() can fail on it.
			archive(MiniCert, EntityName + "_MiniCertificate");
		} catch (Exception e) {
			/*
			 * Nothing to archive
			 */
		}
		// Example: storing "QM1" at time 1000 ms over an existing entry leaves
		// "1000QM1_MiniCertificate" as the archived copy and a new "QM1_MiniCertificate".
		createEntry(MiniCert, EntityName + "_MiniCertificate", mqefields);
	} // putCertificate

	/**
	 * Fetches the mini-certificate from another Queue Manager's Public
	 * Registry and stores it in your Public Registry. You
	 * supply the name of the entity to be fetched and the address on which
	 * that Queue Manager's Public Registry can be found (the
	 * "<code>Network</code>" adapter is used).
	 * <p>
	 * The mini-certificate is in the form of a dump of an
	 * <code>MQeFields</code> object. If there is already a mini-certificate
	 * for the entity, it is archived, and the new mini-certificate added using
	 * a call to <code>MQeRegistry.createEntry()</code>.
	 * 
	 * @param entityName the name of the entity whose certificate is being
	 *            requested
	 * 
	 * @param address the address on which <code>entityName</code>'s Public
	 *            Registry runs
	 * 
	 * @return the mini-certificate of <code>entityName</code>
	 * 
	 * @exception MQeException if the addition of the mini-certificate fails
	 * 
	 * @see MQePublicRegistryClient
	 * @see #shareCertificate
	 */

	public MQeFields requestCertificate(String entityName, String address)
			throws Exception {
		return requestCertificate(entityName, address, DEFAULT_NETWORK);
	} // requestCertificate

	/**
	 * Supports the
	 * <code>requestCertificate(String entityName, String address)</code>
	 * operation.
	 * 
	 * @param entityName the name of the entity whose certificate is being
	 *            requested
	 * @param address the address on which <code>entityName</code>'s Public
	 *            Registry runs
	 * @param protocol the network protocol used by the Public Registry
	 */
	public MQeFields requestCertificate(String entityName, String address,
			String protocol) throws Exception {
		int pos = address.indexOf(':');
		if (pos < 0)
			throw new MQeException(
					"address and port must be specified for MQePublicRegistry");

		/*
		 * Remember information about the Adapter
		 */
		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class",
				protocol);
		// These settings stay in adapterInfo after the call returns. They are what getProperty()
		// hands out.
		adapterInfo.put(
				"com.ibm.mqe.adapters.MQeCommunicationsAdapter.address",
				address.substring(0, pos));
		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port",
				address.substring(pos + 1));
		MQeTrace.trace(this, (short) -22307, 2097152L, null);

		/*
		 * Open a channel to the remote Public Registry
		 */
		MQeAttribute MQeAttribute = new MQeAttribute(null, null, null, null);
		// The channel is created only after adapterInfo is filled, because this object is passed
		// as its property provider.
		MQeChannel channel = new MQeChannel(MQeAttribute, this);
		MQeTrace.trace(this, (short) -22308, 2097152L, address);

		MQeFields initParms = new MQeFields();
		initParms.putInt("RequestType", 2);
		initParms.putAscii("EntityName", entityName);
		MQeTrace.trace(this, (short) -22309, 2097152L,
				entityName, address);

		// The command target names this class, so the remote processCommand() answers it.
		// RequestType 2 with only EntityName asks for the stored certificate.
		byte[] response = channel.command(
				"com.ibm.mqe.registry.MQePublicRegistry", initParms.dump());
		String minicert = MQe.byteToAscii(response);
		// A null string is reported as MQeException 505 before anything is stored.
		if (minicert == null)
			throw new MQeException(
					505,
					"Mini certificate not available for " + entityName);
		MQeTrace.trace(this, (short) -22310, 2097152L,
				(new Integer(minicert.length())).toString());

		/*
		 * Store the mini-certificate in the local registry.
		 */
		MQeFields mini = new MQeFields();
		mini.restore(MQe.asciiToByte(minicert));
		// The fetched copy is stored locally, archiving any previous one. This registry must
		// therefore already be activated; otherwise createEntry() throws 305.
		putCertificate(entityName, mini);
		MQeTrace.trace(this, (short) -22311, 2097152L,
				entityName);

		/*
		 * Close the channel
		 */
		channel.close();

		return mini;
	}

	/**
	 * <code>shareCertificate(String EntityName, MQeFields mqefields, String
	 * address)</code> is like <code>putCertificate()</code>, but sends the
	 * mini-certificate to a remote Public Registry.
	 * <p>
	 * The first parameter <code>EntityName</code> is the common name of the
	 * entity for which to update the mini-certificate.
	 * <p>
	 * The second parameter <code>mqefields</code> contains the
	 * mini-certificate for <code>EntityName</code>.
	 * <p>
	 * The third parameter <code>address</code>, is the address on which the
	 * Public Registry of the entity to be updated is running.
	 * <p>
	 * 
	 * @param entityName the name of the entity whose certificate is being
	 *            updated
	 * 
	 * @param mqefields the mini certificate that is to replace the
	 *            current one
	 * 
	 * @param address the address on which <code>EntityName</code>'s Public
	 *            Registry runs
	 * 
	 * @exception MQeException if the addition of the mini-certificate fails
	 * 
	 * @see MQePublicRegistryClient
	 * @see #requestCertificate
	 * 
	 */
	public void shareCertificate(String EntityName, MQeFields mqefields,
			String address) throws Exception {
		shareCertificate(EntityName, mqefields, address, DEFAULT_NETWORK);
	} // shareCertificate

	/**
	 * Supports
	 * <code>shareCertificate(String EntityName, MQeFields mqefields,
	 * String address)</code>.
	 * 
	 * @param entityName the name of the entity whose certificate is being
	 *            updated
	 * 
	 * @param mqefields the mini certificate to replace the current one
	 * 
	 * @param address the address on which <code>EntityName</code>'s Public
	 *            Registry runs
	 * 
	 * @param protocol the network protocol used by the Public Registry
	 * 
	 * @exception MQeException if the addition of the mini-certificate fails
	 */
	public void shareCertificate(String EntityName, MQeFields mqefields,
			String address, String protocol) throws Exception {
		// Only the remote registry is changed and nothing is stored locally, so this object need
		// not be activated.
		MQeTrace.trace(this, (short) -22303, 2097152L, null);

		// Uses the same host:port split as requestCertificate(); an address without a colon is
		// refused.
		int pos = address.indexOf(':');
		if (pos < 0) {
			throw new MQeException("address and port must be specified for MQePublicRegistry");
		}

		/*
		 * Remember the Adapter information
		 */
		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class",
				protocol);
		adapterInfo.put(
				"com.ibm.mqe.adapters.MQeCommunicationsAdapter.address",
				address.substring(0, pos));
		adapterInfo.put("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port",
				address.substring(pos + 1));

		/*
		 * Open a channel to transmit request
		 */
		MQeAttribute MQeAttribute = new MQeAttribute(null, null, null, null);
		MQeChannel channel = new MQeChannel(MQeAttribute, this);
		MQeTrace.trace(this, (short) -22304, 2097152L, address);

		MQeFields initParms = new MQeFields();
		// RequestType 1 carries the certificate nested as a byte array under MiniCert, which
		// matches what processCommand() restores.
		initParms.putInt("RequestType", 1);
		initParms.putAscii("EntityName", EntityName);
		initParms.putArrayOfByte("MiniCert", mqefields.dump());

		MQeTrace.trace(this, (short) -22305, 2097152L,
				EntityName, address);
		byte[] response = channel.command(
				"com.ibm.mqe.registry.MQePublicRegistry", initParms.dump());
		// The reply ("OK" from processCommand()) is only traced; nothing here checks it.
		String ascii = MQe.byteToAscii(response);
		MQeTrace.trace(this, (short) -22306, 2097152L, ascii);

		/*
		 * Close the channel
		 */
		channel.close();
	} // shareCertificate

} // MQePublicRegistry
