package com.solralia.project.daccess;

/**
 * Keeps the data set that is currently selected, if any<br/>
 */
public class DataSetManager {

	private DataSet<?> currDataSet;

	/**
	 * @return the current data set, null when none is selected
	 */
	public DataSet<?> getCurrDataSet() {
		return currDataSet;
	}

	public void setCurrDataSet(DataSet<?> dataSet) {
		currDataSet = dataSet;
	}
}
