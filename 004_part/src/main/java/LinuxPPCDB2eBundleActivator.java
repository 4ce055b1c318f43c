/*
 * Readies an embedded database for JDBC when the OSGi bundle starts, by loading four native
 * libraries, then the driver class; stopping undoes nothing.
 */
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LinuxPPCDB2eBundleActivator implements BundleActivator {
	
	public void start(BundleContext context) throws Exception {
        // A missing library throws UnsatisfiedLinkError, which fails the bundle start.
        System.loadLibrary("pvcpkcs11");     
        System.loadLibrary("cryptoplugin");     
        System.loadLibrary("db2e");
        System.loadLibrary("db2ejdbc");
        // Loading the driver class registers it with the JDBC DriverManager
        Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
	}
	
	public void stop(BundleContext context) throws Exception {
    }
}
