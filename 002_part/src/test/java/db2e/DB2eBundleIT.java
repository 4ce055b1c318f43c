/*
 * Starts an embedded Felix OSGi framework with its cache in a temporary folder. It installs the
 * packaged driver jar as a bundle and checks that the bundle becomes ACTIVE. It then creates
 * DB2eDriver through the bundle's class loader and connects with it directly, without
 * DriverManager, so the driver reaches its engine from inside the bundle.
 */
package db2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/** The platform bundle starts in Felix and its driver reaches the engine from the bundle's loader. */
public class DB2eBundleIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bundleGoesActiveAndItsDriverConnects() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", tmp.newFolder("cache").getPath());
		// The cache is cleaned when the framework first initializes, so the jar is installed
		// fresh.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Felix felix = new Felix(config);
		felix.start();
		try {
			// The jar path is relative to the working directory, so the test needs the jar
			// packaged into target first.
			File jar = new File("target/db2e-jdbc-generic-1.0.jar");
			Bundle bundle = felix.getBundleContext().installBundle(jar.toURI().toString());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
			Driver driver = (Driver) bundle.loadClass("com.ibm.db2e.jdbc.DB2eDriver").getDeclaredConstructor().newInstance();
			Connection con = driver.connect("jdbc:db2e:" + tmp.getRoot() + "/db", new Properties());
			assertNotNull(con);
			assertEquals(0, con.createStatement().executeUpdate("CREATE TABLE t (id INT)"));
			con.close();
		} finally {
			// The framework is stopped even when an assertion fails, with up to ten seconds
			// allowed for it to finish.
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
