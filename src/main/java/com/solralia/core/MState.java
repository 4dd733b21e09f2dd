package com.solralia.core;

import java.io.Serializable;

/**
 * A monitored state, known by its name<br/>
 */
public class MState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The names of the states that detectors and decision nodes take */
	public enum State { UNDECIDED, NORMAL, ABNORMAL, LOW, HIGH }

	private final String name;

	public MState(String stateName) {
		name = stateName;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
