package com.solralia.core.datastore;

import com.solralia.core.BeliefEvent;

/**
 * Storage of the decision events of a data set: startWritingEvents, storeEvent for each event,
 * stopWritingEvents, close<br/>
 */
public interface DecisionEventStorage {

	void startWritingEvents() throws DStoreException;

	void storeEvent(BeliefEvent event) throws DStoreException;

	void stopWritingEvents() throws DStoreException;

	void close() throws DStoreException;

	/**
	 * @return the number of events stored for the data set
	 */
	int getNumEvents() throws DStoreException;

	/**
	 * Deletes the events stored for the data set
	 */
	void deleteEvents() throws DStoreException;
}
