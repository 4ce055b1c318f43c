/*
 * Launches a real workbench through workbench.sh, handing it the test classes where WizardDriver
 * lives. The test waits for the driver's result file, kills the workbench, then checks what the
 * driver recorded and the files each new project received.
 */
package com.ibm.eswe.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The builder wizard creates projects in a real workbench, started as the README starts it. */
public class BuilderWizardIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wizardCreatesProjectsFromTheNewProjectDialogAndRefusesATakenName() throws Exception {
		File run = tmp.newFolder("run");
		File result = new File(run, "result.txt");
		ProcessBuilder start = new ProcessBuilder("bash", "workbench.sh", run.getPath(), "target/test-classes")
			.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "workbench.log"));
		// DRIVER_RESULT tells WizardDriver where to write the lines it records.
		start.environment().put("DRIVER_RESULT", result.getPath());
		start.environment().remove("DISPLAY");
		Process workbench = start.start();
		// Polls every 200 ms for at most 600 rounds, about two minutes. The test goes on whether
		// or not the file appeared; a missing file then fails at readAllLines.
		for (int i = 0; i < 600 && !result.exists(); i++) {
			Thread.sleep(200);
		}
		// the workbench is stopped by its process id: a workbench 3.2 on this Java does not
		// always end after it closes
		String pid = new String(Files.readAllBytes(new File(run, "eclipse.pid").toPath()), "US-ASCII").trim();
		new ProcessBuilder("kill", "-9", pid).start().waitFor();
		workbench.waitFor();
		List<String> seen = Files.readAllLines(result.toPath());
		// The expected list says demo and other were finished and a second demo was refused. It
		// also records the perspective and the navigator class seen after the first project.
		assertEquals(seen.toString(), "[demo=finished, perspective=org.eclipse.ui.resourcePerspective, "
			+ "navigator=org.eclipse.ui.views.navigator.ResourceNavigator, other=finished, demo again=refused]", seen.toString());

		String[] projects = {"demo", "other"};
		for (int i = 0; i < projects.length; i++) {
			File project = new File(run, "workspace/" + projects[i]);
			assertTrue(new File(project, "custom/bundlefiles").isDirectory());
			assertTrue(new File(project, "custom/files").isDirectory());
			String properties = new String(Files.readAllBytes(new File(project, "properties/build.properties").toPath()), "ISO-8859-1");
			String[] lines = properties.split("\n");
			// build.properties must hold exactly three lines: wsdd.home as the run folder's
			// canonical path, smf.dir below it, and es.dir ending in the plug-in's folder name.
			assertEquals("wsdd.home=" + run.getCanonicalPath(), lines[0].trim());
			assertEquals("smf.dir=${wsdd.home}/wsdd5.0/technologies/smf", lines[1].trim());
			assertTrue(properties, lines[2].startsWith("es.dir=") && lines[2].trim().endsWith("com.ibm.eswe.plugin_1.0.0"));
			assertEquals(3, lines.length);
		}
	}
}
