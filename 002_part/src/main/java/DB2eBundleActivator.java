/*
 * Loads a platform-specific set of native libraries when the bundle starts, choosing them by
 * substring matches on the os.name system property, then loads the JDBC driver class. On an
 * unrecognised system, start throws, so the bundle does not start.
 */
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DB2eBundleActivator implements BundleActivator {
	String linux = "Linux";
    String windows2000 = "Windows 2000";
    String windowsXP = "Windows XP";
	String windowsCE = "Windows CE";
    public void start(BundleContext context) throws Exception
    {
        String osName = System.getProperty("os.name");
        // Checks run in order and the first match wins, so "Windows XP" anywhere in the name
        // selects this branch.
        if (osName.indexOf(windows2000)>=0 || osName.indexOf(windowsXP)>=0) {
                System.loadLibrary("CryptoPlugin");
                System.loadLibrary("DB2e");
                System.loadLibrary("DB2EJDBC");
                System.loadLibrary("DB2eODBC");
        }
		else if (osName.indexOf(windowsCE)>=0) {
				System.loadLibrary("CryptoPlugin");
                System.loadLibrary("DB2e");
				System.loadLibrary("DB2eJDBC");
        }
		else if (osName.indexOf(linux)>=0) {
                System.loadLibrary("pvcpkcs11");
                System.loadLibrary("cryptoplugin");
                System.loadLibrary("db2e");
                System.loadLibrary("db2ejdbc");
        }
		else
			throw new Exception();
        // Loading the driver class registers it with the JDBC DriverManager
        Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
    }

    /**
     * Does nothing on stop, so the loaded native libraries are not explicitly released.
     */
    public void stop(BundleContext context) throws Exception
    {
    }
}
