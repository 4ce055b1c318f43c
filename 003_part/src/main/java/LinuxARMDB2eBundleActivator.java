/*
 * On bundle start, loads four native libraries and then a JDBC driver class; stop releases
 * nothing.
 */
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LinuxARMDB2eBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        // A missing library makes loadLibrary throw UnsatisfiedLinkError, which ends start before
        // the later libraries and the driver class are loaded.
        System.loadLibrary("pvcpkcs11");
        System.loadLibrary("cryptoplugin");
        System.loadLibrary("db2e");
        System.loadLibrary("db2ejdbc");
        Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
    }

}
