package com.solralia.utils;

import com.solralia.core.BeliefEvent;
import com.solralia.core.MState;

/**
 * An unmodeled condition: a fault detector that no decision node listens to went into alarm<br/>
 */
public class UCondEvent extends BeliefEvent {

	private static final long serialVersionUID = 1L;

	public UCondEvent(Object detector, Long time, MState state) {
		super(detector, time, state);
	}

	@Override
	public String toString() {
		return "unmodeled " + super.toString();
	}
}
