package com.solralia.core.daccess;

import com.solralia.core.PluginConfigurationException;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

/**
 * Base of the online data reader plug-ins: a reader offers data streams, of which the owner
 * selects some; open puts a data point of the selected streams' values, in their order, on the
 * queue for each sample until close<br/>
 */
public abstract class OnlineDataReader {

	private ArrayList<DataStream> selectedStreams = new ArrayList<DataStream>();

	public abstract ArrayList<String> getConfigNames();

	public abstract ArrayList<Class<?>> getConfigTypes();

	public abstract ArrayList<Object> getConfigs();

	public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;

	public abstract String getDescription();

	/**
	 * @return a description of the data of the monitored source
	 */
	public abstract String getDataDescription() throws ReaderException;

	public abstract ArrayList<DataStream> getDataStreams() throws ReaderException;

	/**
	 * @param selectedStreamsIn streams of getDataStreams, in the order of the data points' values
	 */
	public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn) throws ReaderException {
		selectedStreams = selectedStreamsIn;
	}

	public ArrayList<DataStream> getSelectedStreams() {
		return selectedStreams;
	}

	/**
	 * Reads until close: blocks the calling thread
	 */
	public abstract void open(BlockingQueue<DataPoint> queue) throws ReaderException;

	/**
	 * Makes an open reader stop
	 */
	public abstract void close() throws ReaderException;

	public abstract boolean isOpen();
}
