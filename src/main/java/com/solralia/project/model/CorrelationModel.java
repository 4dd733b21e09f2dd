/*
 * Keeps a named model's phases in the order they were added; traverseEnabledPhases hands out the
 * live list, so a phase added later shows up in it too.
 */
package com.solralia.project.model;

import com.solralia.core.CorrelationModelTraversal;

import java.util.ArrayList;
import java.util.List;

/**
 * A correlation model: the phases that model the monitored system<br/>
 */
public class CorrelationModel implements CorrelationModelTraversal {

	private final String name;
	private final ArrayList<Phase> phases = new ArrayList<Phase>();

	public CorrelationModel(String nameIn) {
		name = nameIn;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Duplicates are not checked, so the same phase can appear twice.
	 */
	public void addPhase(Phase phase) {
		phases.add(phase);
	}

	@Override
	public List<Phase> traverseEnabledPhases() {
		return phases;
	}
}
