package com.ibm.eswe.builder.driver;

import java.io.FileWriter;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the builder wizard from the New-wizard registry, types a project name, presses Finish,
 * writes what it sees to the file DRIVER_RESULT names, and closes the workbench.
 */
public class WizardDriver implements IStartup {

	public void earlyStartup() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StringBuffer result = new StringBuffer();
				try {
					INewWizard wizard = (INewWizard) workbench.getNewWizardRegistry()
						.findWizard("com.ibm.eswe.builder.BuilderNewProjectWizard").createWizard();
					wizard.init(workbench, StructuredSelection.EMPTY);
					WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
					dialog.create();
					type(dialog.getCurrentPage().getControl(), "demo");
					result.append("finished=" + wizard.performFinish() + "\n");
					dialog.close();
					IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
					result.append("perspective=" + page.getPerspective().getId() + "\n");
					result.append("navigator=" + (page.findViewReference("org.eclipse.ui.views.ResourceNavigator") != null) + "\n");
				} catch (Throwable e) {
					result.append("error=" + e + "\n");
				}
				try {
					FileWriter out = new FileWriter(System.getenv("DRIVER_RESULT"));
					out.write(result.toString());
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				workbench.close();
			}
		});
	}

	/** Types the text into the first text field of the page. */
	static boolean type(Control control, String text) {
		if (control instanceof Text) {
			((Text) control).setText(text);
			return true;
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				if (type(children[i], text)) {
					return true;
				}
			}
		}
		return false;
	}
}
