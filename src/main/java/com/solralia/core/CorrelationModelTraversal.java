package com.solralia.core;

import java.util.List;

/**
 * A correlation model and its phases<br/>
 */
public interface CorrelationModelTraversal {

	String getName();

	List<? extends PhaseTraversal> traverseEnabledPhases();
}
