import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WinXPx86DB2eBundleActivator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		// Native libraries load before the driver class, in this order; if any is missing,
		// UnsatisfiedLinkError aborts bundle start.
		System.loadLibrary("CryptoPlugin");
		System.loadLibrary("DB2e");
		System.loadLibrary("DB2eJDBC");
		System.loadLibrary("DB2eODBC");	
		// Loading the driver class registers it with the JDBC DriverManager
		Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
	}
	/**
	 * Nothing is undone here, so the libraries and driver registration remain after stop.
	 */
	public void stop(BundleContext context) throws Exception {
	}
}
