package com.solralia.project.bnet;

import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.Treeable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A decision of the belief net, taken from the fault detectors it listens to<br/>
 */
public class DecisionNode implements ExpertNode, Treeable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final ArrayList<FaultDetector> detectors = new ArrayList<FaultDetector>();

	public DecisionNode(String nameIn, List<FaultDetector> detectorsIn) {
		name = nameIn;
		detectors.addAll(detectorsIn);
	}

	@Override
	public String getName() {
		return name;
	}

	public List<FaultDetector> getDetectors() {
		return detectors;
	}

	/**
	 * @return the node with a child per detector it listens to
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
		for (FaultDetector detector : detectors) node.add(new DefaultMutableTreeNode(detector));
		return node;
	}

	@Override
	public String toString() {
		return name;
	}
}
