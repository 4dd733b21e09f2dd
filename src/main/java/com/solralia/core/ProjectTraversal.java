package com.solralia.core;

import java.util.List;

/**
 * The project's prognostic signals: the degradation signals and their remaining useful life
 * signals, each list in the order of the values of its data points<br/>
 */
public interface ProjectTraversal {

	List<? extends SignalInspector> traverseDegradationSignals();

	List<? extends SignalInspector> traverseRULSignals();
}
