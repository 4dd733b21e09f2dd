package com.solralia.core;

import java.util.List;

/**
 * One phase of a correlation model: its observed, predicted and residual signals, each list in the
 * order of the values of its data points<br/>
 */
public interface PhaseTraversal {

	String getName();

	List<? extends SignalInspector> traverseObservedSignals();

	List<? extends SignalInspector> traversePredictedSignals();

	List<? extends SignalInspector> traverseResidualSignals();
}
