package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQePrivateRegistry;
import com.ibm.mqe.registry.MQeRegistry;

import java.math.BigInteger;

/**
 * Entities can request and renew mini-certificates using this class.
 * <P>
 * The mini-certificate server is addressed as <B>address:port</B> or
 * <B>adapterClass:address:port</B>. When no adapter class is given the
 * TCP/IP HTTP adapter is used.
 */
public class MQeMiniCertRequest extends MQe{
/** Version number */ 
	public static short [] version = {2,0,0,6};
	
	private static final String ADAPTER_CLASS_NAME = "com.ibm.mqe.adapters.MQeTcpipHttpAdapter";
	private static final String MINI_CERT_SERVER_CLASS_NAME = "com.ibm.mqe.server.MQeMiniCertificateServer";

    MQeChannel channel = null;

	public void connect(String URL) throws Exception{
	    MQeAttribute	attributes;
	    MQeProperties   p;

		MQe3DESCryptor c = new MQe3DESCryptor();
	    attributes = new MQeAttribute(null, c, null);

	    attributes.setKey(new MQeSharedKey());

	    p = createProperties(URL);
	    channel = new MQeChannel(attributes, p);
	    MQeTrace.trace(this, (short)-3500, 131072L, 
	    	p.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class") + ":" +
	    	p.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address") + ":" +
	    	p.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port"));
	}

	public void disconnect(){
	    if ( channel != null ){
			channel.close();
			channel = null;
		}
	}
	/**
	 * Requests a new mini-certificate for an entity from the mini-certificate server.
	 * <p>
	 * A new CRT key is generated and stored in the registry, and the returned
	 * mini-certificate is stored in the registry as well.
	 * @param registry The registry in which the key and certificate are stored.
	 * @param entityID The local entity.
	 * @param pin PIN used to validate a mini-certificate request.
	 * @param jnk Data passed to the key generation.
	 * @exception Exception General exception.
	 */
	public void createRequest(MQeRegistry registry, String entityID, String pin, byte [] jnk) throws Exception{		
		MQeFields			request;
		MQeFields 			minicert;
		MQeFields 			crtKey;
		BigInteger []		pubMod = new BigInteger[1];
		
		MQeTrace.trace(this, (short)-3501, 131072L, null);      
	    if (channel == null){
     	   throw new MQeException(15,"no channel to MiniCertServer");
       }
		
		MQeTrace.trace(this, (short)-3502, 131072L, null);      
		crtKey = MQePrivateRegistry.genCRTKey(pubMod, jnk);
		String entityKeyID = entityID + "_CRTKey";
		
		MQeTrace.trace(this, (short)-3503, 131072L, null);      
		request = new MQeFields();
		request.putAscii("SubjectName", entityID);
		request.putAscii("SubjectCertReqPIN", pin);
		request.putInt("RequestType", 1);
		request.putArrayOfByte("SubjectPubMod", pubMod[0].toByteArray());
		
		MQeTrace.trace(this, (short)-3504, 131072L, "New MiniCert Request");      
		byte reply[] = channel.command(MINI_CERT_SERVER_CLASS_NAME, request.dump());
		
		if(reply==null){
			throw new MQeException(8, "certificate request failed");      
		}		
			MQeTrace.trace(this, (short)-3505, 131072L, "New MiniCert Request", new Integer(reply.length).toString());      
		
		minicert = new MQeFields();
		minicert.restore(reply);

		// Store the key in the registry once the server has certified it
		registry.archive("EntityCRTKey", entityKeyID);
		registry.createEntry("EntityCRTKey", entityKeyID, crtKey);

		// Store the certificate in the registry
				
		entityKeyID = entityID + "_MiniCertificate";
		registry.archive("MiniCert", entityKeyID);
		registry.createEntry("MiniCert", entityKeyID, minicert);
	   		 	
		MQeTrace.trace(this, (short)-3506, 131072L, null);      
	}
	/**
	 * Gets a copy of the mini-certificate server's mini-certificate.
	 * @param registry The registry in which the certificate is stored.
	 * @exception Exception General exception.
	 */
	public void getServerMiniCert(MQeRegistry registry) throws Exception{
		MQeFields minicert;
		MQeFields request;

		MQeTrace.trace(this, (short)-3507, 131072L, null);      
	    if (channel == null){
     	   throw new MQeException(15,"no channel to MiniCertServer");
		}
		request = new MQeFields();
		request.putInt("RequestType", 2);
		
		MQeTrace.trace(this, (short)-3508, 131072L, "Get MiniCertSvr MiniCert Request");      
		byte reply[] = channel.command(MINI_CERT_SERVER_CLASS_NAME, request.dump());
					 		
		if(reply==null){
			throw new MQeException(8, "certificate request failed");      
		}
			
		MQeTrace.trace(this, (short)-3509, 131072L, "Get MiniCertSvr MiniCert Request", new Integer(reply.length).toString());      
		
		minicert = new MQeFields();
		minicert.restore(reply);
		registry.archive("MiniCert", "MiniCertificateServer_MiniCertificate");
		registry.createEntry("MiniCert", "MiniCertificateServer_MiniCertificate", minicert);
	   		 	
		MQeTrace.trace(this, (short)-3510, 131072L, null);      
	}
	/**
	 * Renews an entity's mini-certificate with the mini-certificate server.
	 * @param registry The registry in which the certificate is stored.
	 * @param entityID The local entity.
	 * @param pin PIN number used to validate a mini-certificate request.
	 * @exception Exception General exception.
	 */
	public void renewMiniCert(MQeRegistry registry, String entityID, String pin) throws Exception{		
		MQeFields minicert;
		MQeFields request;
		
		MQeTrace.trace(this, (short)-3511, 131072L, null);      
	    if (channel == null){
     	   throw new MQeException(15,"no channel to MiniCertServer");
       }
		request = new MQeFields();
		request.putAscii("SubjectName", entityID);
		request.putAscii("SubjectCertReqPIN", pin);
		request.putInt("RequestType", 3);
		
		MQeTrace.trace(this, (short)-3512, 131072L, "Renew MiniCert Request");      
		byte reply[] = channel.command(MINI_CERT_SERVER_CLASS_NAME, request.dump());
					 		
		if(reply==null){
			throw new MQeException(8, "certificate request failed");      
		}
			
		MQeTrace.trace(this, (short)-3513, 131072L, "Renew MiniCert Request", new Integer(reply.length).toString());      
		
		minicert = new MQeFields();
		minicert.restore(reply);

		String entityKeyID = entityID + "_MiniCertificate";
		registry.archive("MiniCert", entityKeyID);
		registry.createEntry("MiniCert", entityKeyID, minicert);
	   		 	
		MQeTrace.trace(this, (short)-3514, 131072L, null);      
	}
	// Accepts "address:port" or "adapterClass:address:port"
	private MQeProperties createProperties(String reqURL) throws MQeException{
		int		idx;
		int		endIdx;
		MQeProperties entry = null;
		String URL = reqURL;
		idx = reqURL.indexOf(':');
		if(idx<0)
			throw new MQeException("The address and port must be specified for MQeMiniCertRequest");
		entry = new MQeProperties();
		endIdx = reqURL.indexOf(':',idx+1);
		if ( endIdx < 0 ){
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address",reqURL.substring(0,idx));
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port",reqURL.substring(idx+1));
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", ADAPTER_CLASS_NAME);
			}
		else {
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class",reqURL.substring(0,idx));
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address",reqURL.substring(idx+1,endIdx));
    		entry.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port",reqURL.substring(endIdx+1));
			}
		return(entry);
	}
}
