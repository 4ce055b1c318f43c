/*
 * Stand-in for SWT's TableTreeItem, which current SWT no longer has and JFace 3.2 still links
 * against (OpenStrategy hands one on as a Widget): the class alone, so that JFace links. Nothing
 * creates one.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Item;

public class TableTreeItem extends Item {

	/**
	 * Unlike SWT's, this adds no table row or parent entry.
	 */
	public TableTreeItem(TableTree parent, int style) {
		super(parent, style);
	}
}
