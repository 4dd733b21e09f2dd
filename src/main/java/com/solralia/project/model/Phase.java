package com.solralia.project.model;

import com.solralia.core.PhaseTraversal;
import com.solralia.core.Signal;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase of a correlation model: the observed signals, the predicted and residual signals of its
 * predictive models<br/>
 */
public class Phase implements PhaseTraversal {

	private final String name;
	private final ArrayList<Signal> observed = new ArrayList<Signal>();
	private final ArrayList<Signal> predicted = new ArrayList<Signal>();
	private final ArrayList<Signal> residual = new ArrayList<Signal>();

	public Phase(String nameIn, List<Signal> observedIn) {
		name = nameIn;
		observed.addAll(observedIn);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Signal> traverseObservedSignals() {
		return observed;
	}

	@Override
	public List<Signal> traversePredictedSignals() {
		return predicted;
	}

	@Override
	public List<Signal> traverseResidualSignals() {
		return residual;
	}
}
