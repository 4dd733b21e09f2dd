package plugin.dstore.common;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;

import java.util.ArrayList;

/**
 * Common interface for data store implementations
 * 
 * 
 */
public interface CommonDataBase {

    /**
     * If data operations are performed in memory or other cache, this method is
     * used to flush the data to the actual permanent data store
     * 
     * @throws DStoreException
     */
    public void flushData() throws DStoreException;

    /**
     * Stores a single observation, prediction, and residual set of data points
     * as a block in this data store. Each of these parameters are optional, but
     * if they are present they should be aligned with each other, i.e., obs/pred/res[0]
     * represent signal values at a single time instance, obs/pred/res[N] represent
     * values at another time instance, and so on.
     * 
     * @param obs optional observation data point
     * @param pred optional prediction data point
     * @param res optional residual data point
     * @throws DStoreException
     */
    public void storeData(DataPoint obs, DataPoint pred, DataPoint res)
            throws DStoreException;

    /**
     * Starts writing data to this data store
     * 
     * @throws DStoreException
     */
    public void startWritingData() throws DStoreException;

    /**
     * Stops writing data to this data store, if it was previously enabled
     * 
     * @throws DStoreException
     */
    public void stopWritingData() throws DStoreException;

    /**
     * Returns the number of data points that are stored in this data store
     * 
     * @return
     * @throws DStoreException
     */
    public int getNumDataPoints() throws DStoreException;

    /**
     * Returns the earliest timestamp of any data point in this store
     * 
     * @return
     * @throws DStoreException
     */
    public long getStartTime() throws DStoreException;

    /**
     * Returns the latest timestamp of any data point in this store
     * 
     * @return
     * @throws DStoreException
     */
    public long getStopTime() throws DStoreException;

    /**
     * Get data statistics for the specified signal
     * 
     * @param signalName
     * @return
     * @throws DStoreException
     */
    public DataStatisticBase getStats(String signalName) throws DStoreException;

    /**
     * Opens up the data store for reading the signals that were provided by
     * this list.  It may not be null, rather a list that contains all signals
     * must be provided.
     * 
     * @param sigNames
     * @throws DStoreException
     */
    public void startReadingData(ArrayList<String> sigNames)
            throws DStoreException;

    /**
     * Stop reading from this data store
     * 
     * @throws DStoreException
     */
    public void stopReadingData() throws DStoreException;

    /**
     * Gets the next data point from this data store
     * 
     * @return
     * @throws DStoreException
     */
    public DataPoint getNext() throws DStoreException;

    /**
     * Retrieves a block of data points from the specified start index to the
     * specified stop index.  Indexing of this data starts at zero and is
     * unique across all data points, i.e., there are no multiple indexes,
     * one for observations (X), another for predictions (Y).
     * 
     * @param startIdx
     * @param stopIdx
     * @return
     * @throws DStoreException
     */
    public DataBlock getBlock(int startIdx, int stopIdx) throws DStoreException;

    /**
     * Returns true if end of data store has been reached
     * 
     * @return
     * @throws DStoreException
     */
    public boolean isEndOfData() throws DStoreException;

    /**
     * Close data store object
     * @throws DStoreException
     */
    public void close() throws DStoreException;

    /**
     * Delete all data in this data store
     * 
     * @throws DStoreException
     */
    public void deleteData() throws DStoreException;

}
