/*
 * Describes a stream that a data source offers: its name, description and value type. Two streams
 * are equal by name alone, so lists and hash sets match them by name.
 */
package com.solralia.core.daccess;

import java.io.Serializable;

/**
 * A stream of values offered by a data source; streams are equal when their names are<br/>
 */
public class DataStream implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Class<?> dataType;

	public String getName() {
		return name;
	}

	public void setName(String nameIn) {
		name = nameIn;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String descriptionIn) {
		description = descriptionIn;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public void setDataType(Class<?> dataTypeIn) {
		dataType = dataTypeIn;
	}

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null name into "null", so two unnamed streams are equal instead
		// of throwing. Description and type are ignored.
		return (o instanceof DataStream) && String.valueOf(name).equals(((DataStream) o).name);
	}

	@Override
	public int hashCode() {
		// Hashes the same string that equals compares, so equal streams always share a hash.
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
