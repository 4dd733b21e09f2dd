package com.solralia.project.daccess;

/**
 * A named set of observations and the source they are read from: a data file for an offline
 * data set, a reader for an online one<br/>
 */
public class DataSet<T> {

	private final String name;
	private final T source;

	public DataSet(String nameIn, T sourceIn) {
		name = nameIn;
		source = sourceIn;
	}

	public String getName() {
		return name;
	}

	public T getSource() {
		return source;
	}

	@Override
	public String toString() {
		return name;
	}
}
