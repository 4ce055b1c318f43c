import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WinCEx86DB2eBundleActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// Native libraries load in dependency order before the driver class, so its static
		// registration can link against them; a missing one makes start throw.
		System.loadLibrary("CryptoPlugin");
		System.loadLibrary("DB2e");
		System.loadLibrary("DB2eJDBC");
		
		// Loading the driver class registers it with the JDBC DriverManager
		Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
	}

	/**
	 * Nothing is unloaded or deregistered on stop.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
