/*
 * Stand-in for SWT's TableTree, which current SWT no longer has and JFace 3.2 still links against
 * (OpenStrategy, on the workbench's tree and table paths): the class alone, so that JFace links.
 * Nothing creates one.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Composite;

public class TableTree extends Composite {

	/**
	 * Unlike SWT's TableTree, this creates no inner Table.
	 */
	public TableTree(Composite parent, int style) {
		super(parent, style);
	}
}
