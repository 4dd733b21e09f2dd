package com.solralia.core.daccess;

import java.io.Serializable;

import oracle.cha.target.DetailStore;

/**
 * One observation: a time in GMT milliseconds and a value per signal<br/>
 */
public class DataPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long time;
	private final Object[] vals;
	private transient DetailStore detailStore;

	public DataPoint(int numVals) {
		vals = new Object[numVals];
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long timeIn) {
		time = timeIn;
	}

	public int getNumVals() {
		return vals.length;
	}

	public Object getVal(int i) {
		return vals[i];
	}

	public void setVal(Object val, int i) {
		vals[i] = val;
	}

	/**
	 * The details of this observation, made on first use
	 */
	public DetailStore getDetailStore() {
		if (detailStore == null) detailStore = new DetailStore();
		return detailStore;
	}
}
