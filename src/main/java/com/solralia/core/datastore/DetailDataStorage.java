package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Storage of the details that observations carry in their detail store<br/>
 */
public interface DetailDataStorage {

	long getProjectIdentifier();

	void startWritingData() throws DStoreException;

	void stopWritingData() throws DStoreException;

	int getNumDataPoints() throws DStoreException;

	DataStatisticBase getStats(String signalName) throws DStoreException;

	void startReadingData(ArrayList<String> sigNames) throws DStoreException;

	DataPoint getNext() throws DStoreException;

	DataBlock getBlock(int start, int stop) throws DStoreException;

	boolean isEndOfData() throws DStoreException;

	void stopReadingData() throws DStoreException;

	void close() throws DStoreException;

	void deleteData() throws DStoreException;

	void flush() throws DStoreException;

	/**
	 * Stores the details of the observation that its detail store's flags select
	 */
	void storeData(DataPoint obs) throws DStoreException;
}
