/*
 * On bundle start, loads three native libraries, then the DB2e driver class by name so that it
 * initializes after them; stop does nothing.
 */
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WinCEARMDB2eBundleActivator implements BundleActivator {
	public WinCEARMDB2eBundleActivator() 
	{
	}
	
	public void start(BundleContext context)
		throws Exception {
		System.loadLibrary("CryptoPlugin");
		System.loadLibrary("DB2e");
		System.loadLibrary("DB2eJDBC");
		Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
	}

	public void stop(BundleContext context)
		throws Exception {
	}
}
