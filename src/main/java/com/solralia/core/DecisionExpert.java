package com.solralia.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A decision expert: it decides states from the fault detectors' states<br/>
 */
public abstract class DecisionExpert implements Namable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private transient Object parent;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String nameIn) {
		name = nameIn;
	}

	/**
	 * @return the manager that holds this expert
	 */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parentIn) {
		parent = parentIn;
	}

	@Override
	public String toString() {
		return name;
	}

	public abstract ArrayList<ExpertNode> getExpertNodes();

	/**
	 * Forgets the states and events decided so far
	 */
	public abstract void restart();
}
