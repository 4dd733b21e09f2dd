package com.solralia.core;

import com.solralia.core.daccess.DataStream;

import java.io.Serializable;

/**
 * A signal of a project, bound to the data stream it reads<br/>
 */
public class Signal implements SignalInspector, Serializable {

	private static final long serialVersionUID = 1L;

	private final DataStream tag;

	public Signal(DataStream tagIn) {
		tag = tagIn;
	}

	/**
	 * A signal of Double values on a stream of its own name
	 */
	public Signal(String name) {
		tag = new DataStream();
		tag.setName(name);
		tag.setDataType(Double.class);
	}

	public DataStream getTag() {
		return tag;
	}

	@Override
	public String getName() {
		return tag.getName();
	}

	@Override
	public Class<?> getDataType() {
		return tag.getDataType();
	}

	@Override
	public String toString() {
		return getName();
	}
}
