package com.solralia.core;

import javax.swing.tree.MutableTreeNode;

/**
 * Something shown as a subtree of the project's tree<br/>
 */
public interface Treeable {

	MutableTreeNode getMutableTreeNode();
}
