package com.solralia.core;

import java.util.EventObject;

/**
 * A change of the state decided by its source at a time<br/>
 */
public class BeliefEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Long time;
	private final MState currState;

	public BeliefEvent(Object source, Long timeIn, MState currStateIn) {
		super(source);
		time = timeIn;
		currState = currStateIn;
	}

	public Long getTime() {
		return time;
	}

	/**
	 * @return the state after the change
	 */
	public MState getCurrState() {
		return currState;
	}

	@Override
	public String toString() {
		return getSource() + "->" + currState;
	}
}
