/*
 * Runs inside the workbench as an early-startup hook and posts its whole script to the UI thread.
 * For each project, newProject queues a NewProjectDialogUser on the display, then runs the modal
 * New Project action. The dialog's own event loop runs the queued user, which waits for the
 * dialog, works it and closes it with Finish or Cancel. The action then returns and the outcome is
 * read. The recorded lines are written to DRIVER_RESULT before the workbench is closed.
 */
package com.ibm.eswe.builder.driver;

import java.io.FileWriter;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.NewProjectAction;

/**
 * Uses the builder wizard as a person would: with the Navigator closed, opens File > New >
 * Project..., selects Builder > Builder Project, types a project name and presses Finish; then
 * a second project, then the first name again. Writes what it sees to the file DRIVER_RESULT names
 * and closes the workbench.
 */
public class WizardDriver implements IStartup {

	/**
	 * The id of the view hidden before the first project; the record lists the class of whatever
	 * view answers to it afterwards.
	 */
	static final String NAVIGATOR = "org.eclipse.ui.views.ResourceNavigator";

	public void earlyStartup() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// earlyStartup is not called on the UI thread, so the script is posted to the display with
		// asyncExec.
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StringBuffer result = new StringBuffer();
				try {
					IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
					IWorkbenchPage page = window.getActivePage();
					IViewPart navigator = page.findView(NAVIGATOR);
					if (navigator != null) {
						page.hideView(navigator);
					}
					result.append("demo=" + newProject(window, "demo") + "\n");
					// The active page is fetched again after the first project, as it may have
					// changed while the project was created.
					page = window.getActivePage();
					result.append("perspective=" + page.getPerspective().getId() + "\n");
					navigator = page.findView(NAVIGATOR);
					result.append("navigator=" + (navigator == null ? null : navigator.getClass().getName()) + "\n");
					result.append("other=" + newProject(window, "other") + "\n");
					result.append("demo again=" + newProject(window, "demo") + "\n");
				} catch (Throwable e) {
					result.append("error=" + e + "\n");
				}
				// The file is written and the workbench closed even after an error, so the test's
				// waiting loop can end.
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

	/** Runs File > New > Project... with the builder wizard; tells whether Finish could be pressed. */
	static String newProject(IWorkbenchWindow window, String name) {
		// The user must be queued before the action runs, because run opens the dialog modally and
		// returns only after it closes.
		Display display = window.getShell().getDisplay();
		NewProjectDialogUser user = new NewProjectDialogUser(display, name);
		display.asyncExec(user);
		new NewProjectAction(window).run();
		return user.outcome;
	}

	/** Works the New Project dialog once it is open, as a person does. */
	static class NewProjectDialogUser implements Runnable {
		final Display display;
		final String name;
		/**
		 * Kept when no wizard dialog is ever found.
		 */
		String outcome = "no dialog";

		NewProjectDialogUser(Display display, String name) {
			this.display = display;
			this.name = name;
		}

		public void run() {
			// The last visible shell holding a WizardDialog wins. Until one exists, the user
			// re-runs itself every 100 ms.
			Shell[] shells = display.getShells();
			Shell shell = null;
			for (int i = 0; i < shells.length; i++) {
				if (shells[i].getData() instanceof WizardDialog && shells[i].isVisible()) {
					shell = shells[i];
				}
			}
			if (shell == null) {
				display.timerExec(100, this);
				return;
			}
			try {
				use(shell);
			} catch (RuntimeException e) {
				// Records the failure and closes the dialog, so the modal action returns and the
				// script can go on.
				outcome = "error " + e;
				shell.close();
			}
		}

		void use(Shell shell) {
			Tree tree = (Tree) find(shell, Tree.class, null);
			TreeItem category = item(tree.getItems(), "Builder");
			Event expand = new Event();
			expand.item = category;
			// setExpanded and setSelection do not notify listeners in SWT, so the Expand and
			// Selection events are sent as well, as a click would.
			tree.notifyListeners(SWT.Expand, expand);
			category.setExpanded(true);
			TreeItem wizard = item(category.getItems(), "Builder Project");
			tree.setSelection(new TreeItem[] {wizard});
			Event select = new Event();
			select.item = wizard;
			tree.notifyListeners(SWT.Selection, select);
			press(button(shell, "&Next >"));
			((Text) find(((WizardDialog) shell.getData()).getCurrentPage().getControl(), Text.class, null)).setText(name);
			Button finish = button(shell, "&Finish");
			outcome = finish.isEnabled() ? "finished" : "refused";
			press(finish.isEnabled() ? finish : button(shell, "Cancel"));
		}
	}

	static TreeItem item(TreeItem[] items, String text) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText().equals(text)) {
				return items[i];
			}
		}
		// Throws rather than returning null, so run's catch records which item was missing.
		throw new IllegalStateException("no item " + text);
	}

	static Button button(Control control, String text) {
		return (Button) find(control, Button.class, text);
	}

	static void press(Button button) {
		// Sends Selection straight to the button's listeners, as a click does.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The first control of the type in the control's tree, a button with the text when one is given. */
	static Control find(Control control, Class type, String text) {
		// Searches depth first, the parent before its children. The text test casts to Button, so
		// text may only be given for buttons. A null result makes the caller's next call throw,
		// which run records as an error.
		if (type.isInstance(control) && (text == null || ((Button) control).getText().equals(text))) {
			return control;
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				Control found = find(children[i], type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
