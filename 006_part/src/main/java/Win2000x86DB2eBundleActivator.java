import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Loads DB2e native code when the bundle starts; stop leaves it loaded.
 */
public class Win2000x86DB2eBundleActivator implements BundleActivator
{

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start( BundleContext context ) throws Exception
    {
        // Native libraries load in this order, likely so each is present before one that links
        // against it; a failure throws from start and the bundle does not start.
        System.loadLibrary("CryptoPlugin");
        System.loadLibrary("DB2e");
        System.loadLibrary("DB2eJDBC");
        System.loadLibrary("DB2eODBC");
        // Loading the driver class lets it register itself with DriverManager
        Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop( BundleContext context ) throws Exception
    {
    }

}
