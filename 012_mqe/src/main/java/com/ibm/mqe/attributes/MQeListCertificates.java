package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.registry.MQeRegistry;

/**
 * This class exposes a MiniCertificate registry for listing and checking MiniCertificates.
 * The registry gets activated with activate().  It provides a readAll method to enable listing all the 
 * certificates in a registry.  It also provides a read method to find a specific certificate
 * based on the name of the certificate owner.  There are also methods for getting all the details
 * out of the certificate object.
 * <br> Internally the registry uses the following initialisation parameters:
 * <dl>
 *   <dt> LocalRegType: </dt><dd> the registry session type:
 *        com.ibm.mqe.registry.MQePrivateSession: private registry session,
 *        com.ibm.mqe.registry.MQeFileSession: public registry </dd>
 *   <dt> DirName: </dt><dd> the directory containing the registry </dd>
 * </dl>
 */
public class MQeListCertificates {
    public static short[] version = {2,0,0,6};
    
    /**
     * Stays null until activate succeeds and is reset to null by close; checkActivated relies on
     * this to reject calls made before activation.
     */
    MQeRegistry registry = null;

    // Standard setup string for the MiniCertificate Server's registry

    public static final String MINI_CERT_SVR_REGISTRY = "MiniCertSvrRegistry";
    
    // A "well-known" registry that gives us access to the MQe scheme's directory.

    public static final String MQE_NODE_PUBLIC_REGISTRY = "MQeNode_PublicRegistry";
    
    // Parameter names needed by this class, apart from standard registry parameters.
    
    public static final String REGISTRY = "Registry";

    // Registry name of the MiniCertificate Server

    public static final String MINI_CERTIFICATE_SERVER = "MiniCertificateServer";

    // Suffix of MiniCertificate entry names

    public static final String MINI_CERTIFICATE_SUFFIX = "_MiniCertificate";
    
    public MQeListCertificates()
    {
    }

    /**
     * Activates at once, so a bad registry id or bad parameters fail here with the same exceptions
     * as activate.
     */
    public MQeListCertificates(String registryServerId, MQeFields parms) throws MQeException
    {
    	activate(registryServerId, parms);
    }
    
    /**
     * Activate an instance of MQeListCertificate.
     *  (Compare MQe.activate & MQeAdapter.activate).
     * @param parms Defines what registry to use, how, and any parameters to control
     * how the registry will be opened.
     */
    public void activate(String registryServerId, MQeFields parms) throws MQeException
    {
    	MQeFields prepared_parms;
    	
    	// Any exception from preparing the parameters, including a null id or null parameters for
    	// anything other than the public node registry, is reported as code 7.
    	try {
    	  prepared_parms = prepareParameters(registryServerId, parms);
    	} catch (Exception e) {
    	  throw new MQeException(7, "bad registry parameters");
    	}

    	if( prepared_parms == null )
    		throw new MQeException(6, "registry parameters missing");
    	
    	// Calling activate again replaces the reference; the earlier registry is not closed here.
    	registry = new MQeRegistry(registryServerId, prepared_parms);

    }
    
    /**
     * Read all the available entries.
     * This will iterate through all the entries meeting the
     * selection criteria.
     * @return the matching entries.
     */
    public MQeFields readAllEntries() throws MQeException
    {
    	checkActivated();
    	// "MiniCert" is the entry type used by both the search here and the single read below.
    	return registry.search("MiniCert");

    }

    /**
     * Read a single named entry.
     * This will look for a MiniCertificate in the registry, using the name as
     * the file name.
     * @param owner Owner of certificate required.
     * @return the entry.
     */
    public MQeFields readEntry(String owner) throws MQeException
    {
    	checkActivated();
    	
    	// Owner names are accepted with or without the suffix, so "Server1" and
    	// "Server1_MiniCertificate" read the same entry. A null owner throws before the registry
    	// is touched.
    	if( ! owner.endsWith(MINI_CERTIFICATE_SUFFIX) )
    		owner = owner + MINI_CERTIFICATE_SUFFIX;
    	
    	return registry.read("MiniCert", owner);
    }  

    /**
     * Get a MQeWTLSCertificate object from a registry entry.
     * If the entry does not contain a certificate then a null value is returned.
     * @param entry registry entry.
     * @return MQeWTLSCertificate object or null.
     */
    public Object getWTLSCertificate(MQeFields entry)
    {
    	MQeWTLSCertificate cert = null;

    	if( entry.contains( "WTLS" ) )
    	{
    	  // Any parse failure is swallowed, so a corrupt "WTLS" field gives null, just as a
    	  // missing one does.
    	  try {
    	    cert = new MQeWTLSCertificate(entry.getArrayOfByte( "WTLS" ) );
    	  } catch (Exception e) {}
    	}
    	
    	return cert;
    }

    /**
     * Get the subject name from a MQeWTLSCertificate (as a String).
     * <br>@param cert Object C
     * <br>@return String or null, if C is not a MQeWTLSCertificate
     */
    public String getSubject(Object cert)
    {
    	String subject = null;
    	
    	// instanceof is false for null, so a null from getWTLSCertificate yields a null subject
    	// rather than an exception.
    	if( cert instanceof MQeWTLSCertificate )
    	{
    		subject = ((MQeWTLSCertificate)cert).getSubjectString();	
    	}
  
        return subject;
    }

    /**
     * Get the issuer name from a MQeWTLSCertificate (as a String).
     * <br>@param cert Object C
     * <br>@return String or null, if C is not a MQeWTLSCertificate
     */
    public String getIssuer(Object cert)
    {
    	String issuer = null;
    	
    	if( cert instanceof MQeWTLSCertificate )
    	{
    		issuer = ((MQeWTLSCertificate)cert).getIssuerString();	
    	}
  
        return issuer;
    }

    /**
     * Get the date from which the MQeWTLSCertificate is valid.
     * <br>@param cert Object C
     * <br>@return long or -1, if C is not a MQeWTLSCertificate
     */
    public long getNotBefore(Object cert)
    {
    	// -1 is the "not a certificate" result, so it cannot be told apart from a real timestamp
    	// of -1.
    	long notBefore = -1;
    	
    	if( cert instanceof MQeWTLSCertificate )
    	{
    		notBefore = ((MQeWTLSCertificate)cert).getNotBefore();	
    	}
  
        return notBefore;
    }

    /**
     * Get the last date on which the MQeWTLSCertificate is valid.
     * <br>@param cert Object C
     * <br>@return long or -1, if C is not a MQeWTLSCertificate
     */
    public long getNotAfter(Object cert)
    {
    	long notAfter = -1;
    	
    	if( cert instanceof MQeWTLSCertificate )
    	{
    		notAfter = ((MQeWTLSCertificate)cert).getNotAfter();	
    	}
  
        return notAfter;
    }

    /**
     * Close the current session to the registry.
     */
    public void close()
    {
    	if( registry != null )
    	{
    	  registry.close();
    	  // Clearing the field makes a second close harmless and makes later reads throw code 10
    	  // until activate is called again.
    	  registry = null;
    	}
    }

    /**
     * Checks that the activate has been done.
     */
    private void checkActivated()
    throws MQeException
    {
    	if( registry == null )
    	{
    		throw new MQeException(10, "MQeListCertificates is not activate");
    	}
    }

	/**
	 * Internal method to make specific changes to registry parameters
	 * depending on the lists certifcates registry calling parameters.
	 *
	 * @param registryServerId String - name of the registry
	 * @param fields MQeFields - parameters for initializing the registry
	 */
	private MQeFields prepareParameters(String registryServerId, MQeFields fields)
	throws Exception
	{
		// Defaults are supplied only when no parameters are given. If the public registry is given
		// parameters, it falls through to the normal-registry branch.
		if( registryServerId.equals(MQE_NODE_PUBLIC_REGISTRY)  &&
		     fields == null )
		{
			// Special handling of "well-known" public registries if parameters 
			// not present.
			
			// Always log-in to the public registry as a "public" session.
	        fields = new MQeFields();
			fields.putAscii("LocalRegType", "com.ibm.mqe.registry.MQeFileSession");
	        // The public registry lives in the process working directory.
	        fields.putAscii("DirName", System.getProperty("user.dir"));
		}
		else if( registryServerId.equals(MINI_CERTIFICATE_SERVER) )
		{
			// Special handling of Mini-certificate server registry

			// The MiniCertificate server has a very specific set of parameters,
			// although the caller normally only uses a few.

			if( fields.contains("InitialPIN") )
			{
				// Change the PIN from the InitialPIN name.

				fields.putAscii("PIN", fields.getAscii("InitialPIN") );
				// The renamed value overwrites any PIN already present.
				fields.delete("InitialPIN");
			}

			// These two values are always forced for the server, whatever the caller passed. For
			// example, with a working directory of /work, DirName becomes
			// /work/MiniCertSvrRegistry. The caller's MQeFields object is changed in place.
			fields.putAscii("DirName", System.getProperty("user.dir")+MQe.fileSeparator()+MINI_CERT_SVR_REGISTRY);
			fields.putAscii("LocalRegType", "com.ibm.mqe.registry.MQePrivateSession");
		}
		else // just a normal registry 
		{
		  // If there is a Separator in the Parameters use it, otherwise use
		  // the + default value.

		  String separator = "+";
		  if( fields.contains("Separator") )
		    separator = fields.getAscii("Separator");

		  // Hashing applies only to ids containing the separator, such as "Q1+User" with the
		  // default "+". Because the caller's fields are changed in place, reusing the same object
		  // for a second activate hashes the already-replaced PIN again.
		  if( registryServerId.indexOf(separator) > -1 && fields.contains("PIN") )
		  {
			// Replace the PIN by its SHA-1 hash
				
			String pin = fields.getAscii("PIN");
			byte[] pinHash = new byte[20];
				
			CL.sha(null, MQe.asciiToByte(pin), 0, pin.length(), pinHash, 0);    
		    fields.putAscii("PIN", MQe.byteToAscii(pinHash));
		  }
		}
	
		return fields;
	}

}
