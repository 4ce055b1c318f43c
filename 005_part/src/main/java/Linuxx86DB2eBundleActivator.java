import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A bundle activator that loads the native libraries and registers the DB2e JDBC driver on start.
 */
public class Linuxx86DB2eBundleActivator implements BundleActivator {

    public Linuxx86DB2eBundleActivator() {
        super();
    }

    public void start(BundleContext context) throws Exception {
    	// Libraries load in this order, crypto first, so later libraries can resolve their
    	// symbols; reordering may make loading fail with UnsatisfiedLinkError.
    	System.loadLibrary("pvcpkcs11");
    	System.loadLibrary("cryptoplugin");
	      System.loadLibrary("db2e");
        System.loadLibrary("db2ejdbc");
        // Loading the driver class lets it register with DriverManager.
        Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
    }

    public void stop(BundleContext context) throws Exception {
    }
}
