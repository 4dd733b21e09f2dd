/*
 * Implements CalibrationDataStorage by routing each calibration data category to its own backing
 * store. Good and bad observations, split by a quality flag, and the last calibration data each
 * live in a separate InMemoryDataBase. Reduced data is written both to an in-memory store and to
 * an OracleDataBase store of type REDUCED. Reduced reads go to the in-memory copy when it holds
 * observations and otherwise to the Oracle copy. Each category follows the stores' start-writing,
 * store, stop-writing and start-reading, read, stop-reading sequence. flush, close and the
 * good/bad start, stop and delete calls try every member store, gather failures in a
 * ManagerException and throw once at the end.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.ManagerException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.WriteException;

import java.util.ArrayList;

import plugin.dstore.common.CommonDataBase;
import plugin.dstore.common.InMemoryDataBase;

/**
 * Oracle calibration data store
 * 
 */
public class OracleCalibrationData implements CalibrationDataStorage {

    /**
     * Holds observations only, chosen by the quality flag in storeGoodBadData.
     */
    private InMemoryDataBase goodDataStore;
    private InMemoryDataBase badDataStore;
    /**
     * Holds observation, prediction and residual points of the last calibration data, in memory
     * only.
     */
    private InMemoryDataBase lastTrainDataStore;
    /**
     * In-memory copy of reduced data; its observation count decides which reduced store serves
     * reads.
     */
    private InMemoryDataBase reducedDataStore;
    /**
     * Oracle copy of reduced data. It is written alongside the in-memory copy and read when the
     * in-memory copy has no observations.
     */
    private OracleDataBase reducedDataStorePerm;

    public OracleCalibrationData( final ProjectTraversal projectIn, 
    		final CorrelationModelTraversal corrModelIn, final PhaseTraversal phaseIn,
            final String dataSetNameIn, final ProjectMetaData pmIn, final OracleUtil oracleUtilIn )
            throws DStoreException {

    	
        // All four in-memory stores share the phase, so their statistics and signal-list checks
        // use the same signal order.
        this.goodDataStore = new InMemoryDataBase(phaseIn);
        this.badDataStore = new InMemoryDataBase(phaseIn);
        this.lastTrainDataStore = new InMemoryDataBase(phaseIn);
        this.reducedDataStore = new InMemoryDataBase(phaseIn);
        // The Oracle store receives the project, model, phase, data set name, metadata and helper,
        // and is typed REDUCED.
        this.reducedDataStorePerm = new OracleDataBase(projectIn, corrModelIn, phaseIn, dataSetNameIn, pmIn,
                OracleDataBase.STORE_TYPE.REDUCED, oracleUtilIn);
    }

    /**
     * Picks the reduced store to read from. With 5 in-memory observations it returns
     * reducedDataStore; with 0 (a fresh instance or after deleteReducedData) it returns
     * reducedDataStorePerm. Points stored with a null observation are not counted, so such points
     * alone do not switch reads to memory.
     */
    private CommonDataBase getActiveReducedDataStore()
            throws DStoreException {
    	
        return reducedDataStore.getNumDataPoints() > 0 ? reducedDataStore : reducedDataStorePerm;
    }

    @Override
    public void flush()
            throws DStoreException {
    	
        // Flushes the four in-memory stores. Each failure is collected so the remaining stores are
        // still flushed, and the collected errors are thrown together as one WriteException.
        ManagerException me = new ManagerException(this);

        try {
            this.goodDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.badDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.lastTrainDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.reducedDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new WriteException(this, me);
        }
    }

    @Override
    public void close()
            throws DStoreException {
    	
        // Closes all five stores, including the Oracle one. Each failure is collected so every
        // close is attempted before a single DisconnectException is thrown.
        ManagerException me = new ManagerException(this);

        try {
            this.goodDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.badDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.lastTrainDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.reducedDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.reducedDataStorePerm.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new DisconnectException(this, me);
        }
    }

    /*************** Good Bad Data *************************/

    @Override
    public void startWritingGoodBadData()
            throws DStoreException {
    	
        // Both stores are started even if the first refuses, for example because it is already
        // open. Any refusal surfaces as one WriteException, and a store that did start stays open
        // for writing.
        ManagerException me = new ManagerException(this);
        
        try {
            this.goodDataStore.startWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.badDataStore.startWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new WriteException(this, me);
        }
    }

    @Override
    public void storeGoodBadData( final DataPoint pt, boolean quality )
            throws DStoreException {
    	
        // True sends the point to the good store and false to the bad store; either way it fills
        // only the observation slot.
        if (quality) {
            this.goodDataStore.storeData(pt, null, null);
        } else {
            this.badDataStore.storeData(pt, null, null);
        }

    }

    @Override
    public void stopWritingGoodBadData()
            throws DStoreException {
    	
        // Both stores are stopped and their failures reported together, matching
        // startWritingGoodBadData.
        ManagerException me = new ManagerException(this);
        
        try {
            this.goodDataStore.stopWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.badDataStore.stopWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new WriteException(this, me);
        }
    }

    @Override
    public int getNumGoodDataPts()
            throws DStoreException {
    	
        return this.goodDataStore.getNumDataPoints();
    }

    @Override
    public Long getGoodStartTime()
            throws DStoreException {
    	
        // InMemoryDataBase keeps no timestamps, so this getter and the other start and stop time
        // getters for good, bad and last calibration data throw UnsupportedOperationException.
        return this.goodDataStore.getStartTime();
    }

    @Override
    public Long getGoodStopTime()
            throws DStoreException {
    	
        return this.goodDataStore.getStopTime();
    }

    @Override
    public void startReadingGoodData( final ArrayList<String> obsSigNames )
            throws DStoreException {
    	
        // obsSigNames must list every observed signal in phase order, as
        // InMemoryDataBase.startReadingData checks. Good and bad data have separate cursors and
        // open flags, so they can be read independently.
        this.goodDataStore.startReadingData(obsSigNames);
    }

    @Override
    public DataPoint getNextGoodDataPoint()
            throws DStoreException {
    	
        return this.goodDataStore.getNext();
    }

    @Override
    public DataBlock getGoodDataBlock( int start, int stop )
            throws DStoreException {
    	
        // Indices are inclusive over the good store's observations, and the store must already be
        // open for reading.
        return this.goodDataStore.getBlock(start, stop);
    }

    @Override
    public boolean isEndOfGoodData()
            throws DStoreException {
    	
        return this.goodDataStore.isEndOfData();
    }

    @Override
    public void stopReadingGoodData()
            throws DStoreException {
    	
        this.goodDataStore.stopReadingData();
    }

    @Override
    public int getNumBadDataPts()
            throws DStoreException {
    	
        return this.badDataStore.getNumDataPoints();
    }

    @Override
    public Long getBadStartTime()
            throws DStoreException {
    	
        return this.badDataStore.getStartTime();
    }

    @Override
    public Long getBadStopTime()
            throws DStoreException {
    	
        return this.badDataStore.getStopTime();
    }

    @Override
    public DataStatisticBase getBadDataStats( final String signalName )
            throws DStoreException {
    	
        // Statistics are computed on the first request and reused afterwards; requests while the
        // store is open for writing are refused.
        return this.badDataStore.getStats(signalName);
    }

    @Override
    public DataStatisticBase getGoodDataStats( final String signalName )
            throws DStoreException {
    	
        return this.goodDataStore.getStats(signalName);
    }

    @Override
    public void startReadingBadData( final ArrayList<String> obsSigNames )
            throws DStoreException {
    	
        this.badDataStore.startReadingData(obsSigNames);
    }

    @Override
    public DataPoint getNextBadDataPoint()
            throws DStoreException {
    	
        return this.badDataStore.getNext();
    }

    @Override
    public DataBlock getBadDataBlock( int start, int stop )
            throws DStoreException {
    	
        return this.badDataStore.getBlock(start, stop);
    }

    @Override
    public boolean isEndOfBadData()
            throws DStoreException {
    	
        return this.badDataStore.isEndOfData();
    }

    @Override
    public void stopReadingBadData()
            throws DStoreException {
    	
        this.badDataStore.stopReadingData();
    }

    @Override
    public void deleteGoodBadData()
            throws DStoreException {
    	
        ManagerException me = new ManagerException(this);
        
        try {
            // Both stores are cleared even if one throws, and failures are rethrown together as a
            // single DStoreException.
            this.goodDataStore.deleteData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            this.badDataStore.deleteData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new DStoreException(this, me);
        }
    }

    /*********** Last Calibration Data ********************/

    @Override
    public void startWritingLastCalibrationData()
            throws DStoreException {
    	
        // The last calibration category has a single in-memory store, so these calls delegate
        // directly without collecting errors.
        this.lastTrainDataStore.startWritingData();
    }

    @Override
    public void storeLastCalibrationData( final DataPoint obs )
            throws DStoreException {
    	
        this.lastTrainDataStore.storeData(obs, null, null);
    }

    @Override
    public void storeLastCalibrationData( final DataPoint obs, final DataPoint pred )
            throws DStoreException {
    	
        // The overloads differ only in which roles they pass; a role that is not passed becomes
        // null and is not stored.
        this.lastTrainDataStore.storeData(obs, pred, null);
    }

    @Override
    public void storeLastCalibrationData( final DataPoint obs, final DataPoint pred,
            final DataPoint res )
            throws DStoreException {
    	
        this.lastTrainDataStore.storeData(obs, pred, res);
    }

    @Override
    public void stopWritingLastCalibrationData()
            throws DStoreException {
    	
        this.lastTrainDataStore.stopWritingData();
    }

    @Override
    public int getNumLastCalibrationDataPts()
            throws DStoreException {
    	
        // Counts observations only, as InMemoryDataBase.getNumDataPoints does.
        return this.lastTrainDataStore.getNumDataPoints();
    }

    @Override
    public DataStatisticBase getLastCalibrationStats( final String signalName )
            throws DStoreException {
    	
        return this.lastTrainDataStore.getStats(signalName);
    }

    @Override
    public Long getLastCalibrationStartTime()
            throws DStoreException {
    	
        return this.lastTrainDataStore.getStartTime();
    }

    @Override
    public Long getLastCalibrationStopTime()
            throws DStoreException {
    	
        return this.lastTrainDataStore.getStopTime();
    }

    @Override
    public void startReadingLastCalibrationData( final ArrayList<String> sigNames )
            throws DStoreException {
    	
        // Writing must be stopped first, because the store rejects opening for reading while it is
        // open for writing.
        this.lastTrainDataStore.startReadingData(sigNames);
    }

    @Override
    public DataPoint getNextLastCalibrationDataPoint()
            throws DStoreException {
    	
        return this.lastTrainDataStore.getNext();
    }

    @Override
    public DataBlock getLastCalibrationDataBlock( int start, int stop )
            throws DStoreException {
    	
        return this.lastTrainDataStore.getBlock(start, stop);
    }

    @Override
    public boolean isEndOfLastCalibrationData()
            throws DStoreException {
    	
        return this.lastTrainDataStore.isEndOfData();
    }

    @Override
    public void stopReadingLastCalibrationData()
            throws DStoreException {
    	
        this.lastTrainDataStore.stopReadingData();
    }

    @Override
    public void deleteLastCalibrationData()
            throws DStoreException {
    	
        this.lastTrainDataStore.deleteData();
    }

    /******* Reduced Data Store ****************/

    @Override
    public void startWritingReducedData()
            throws DStoreException {
    	
        // The in-memory store is opened first; if it throws, the exception propagates before the
        // Oracle store is opened.
        this.reducedDataStore.startWritingData();
        this.reducedDataStorePerm.startWritingData();
    }

    @Override
    public void storeReducedData( final DataPoint obs )
            throws DStoreException {
    	
        // Every reduced point goes to both stores, in-memory first, so reads can be served from
        // memory while the Oracle store receives the same data.
        this.reducedDataStore.storeData(obs, null, null);
        this.reducedDataStorePerm.storeData(obs, null, null);
    }

    @Override
    public void storeReducedData( final DataPoint obs, final DataPoint pred )
            throws DStoreException {
    	
        this.reducedDataStore.storeData(obs, pred, null);
        this.reducedDataStorePerm.storeData(obs, pred, null);
    }

    @Override
    public void storeReducedData( final DataPoint obs, final DataPoint pred, final DataPoint res )
            throws DStoreException {
    	
        this.reducedDataStore.storeData(obs, pred, res);
        this.reducedDataStorePerm.storeData(obs, pred, res);
    }

    @Override
    public void storeReducedData( final DataPoint[] obs )
            throws DStoreException {
    	
        // Array forms funnel into the three-array overload, passing null for the roles that are
        // absent.
        this.storeReducedData(obs, null, null);
    }

    @Override
    public void storeReducedData( final DataPoint[] obs, final DataPoint[] pred )
            throws DStoreException {
    	
        this.storeReducedData(obs, pred, null);
    }

    @Override
    public void storeReducedData( final DataPoint[] obsArray, final DataPoint[] predArray,
            DataPoint[] resArray )
            throws DStoreException {
    	
        // With no arrays at all nothing is written; an empty array gives zero iterations below.
        if (obsArray == null && predArray == null && resArray == null) {
            return;
        }

        // Arrays may differ in length. The loop runs to the longest array and pads the shorter
        // ones with null, so obs of length 3 and pred of length 1 store (o0, p0, null), (o1, null,
        // null) and (o2, null, null).
        int maxNumPts = Math.max(obsArray != null ? obsArray.length : 0, Math.max(
                predArray != null ? predArray.length : 0, resArray != null ? resArray.length : 0));

        DataPoint obs;
        DataPoint pred;
        DataPoint res;
        for (int i = 0; i < maxNumPts; i++) {
            obs = null;
            if (obsArray != null && i < obsArray.length) {
                obs = obsArray[i];
            }

            pred = null;
            if (predArray != null && i < predArray.length) {
                pred = predArray[i];
            }

            res = null;
            if (resArray != null && i < resArray.length) {
                res = resArray[i];
            }

            // Each row goes through the single-point overload, so it reaches both stores.
            this.storeReducedData(obs, pred, res);
        }
    }

    @Override
    public void stopWritingReducedData()
            throws DStoreException {
    	
        // Uses the same order as startWritingReducedData; an exception from the in-memory store
        // propagates before the Oracle store is stopped.
        this.reducedDataStore.stopWritingData();
        this.reducedDataStorePerm.stopWritingData();
    }

    @Override
    public int getNumReducedDataPts()
            throws DStoreException {
    	
        // All reduced reads and queries go through getActiveReducedDataStore, so the answer comes
        // from whichever copy it selects at call time.
        return getActiveReducedDataStore().getNumDataPoints();
    }

    @Override
    public Long getReducedStartTime()
            throws DStoreException {
    	
        return getActiveReducedDataStore().getStartTime();
    }

    @Override
    public Long getReducedStopTime()
        throws DStoreException {
    	
        return getActiveReducedDataStore().getStopTime();
    }

    @Override
    public DataStatisticBase getReducedDataStats( final String signalName )
            throws DStoreException {
    	
        return getActiveReducedDataStore().getStats(signalName);
    }

    @Override
    public void startReadingReducedData( final ArrayList<String> sigNames )
            throws DStoreException {
    	
        // The copy is chosen again on each call. Later getNext, isEndOfData and stop calls reach
        // the store opened here only while the in-memory observation count stays on the same side
        // of zero.
        getActiveReducedDataStore().startReadingData(sigNames);
    }

    @Override
    public DataPoint getNextReducedDataPoint()
            throws DStoreException {
    	
        return getActiveReducedDataStore().getNext();
    }

    @Override
    public DataBlock getReducedDataBlock( int start, int stop )
            throws DStoreException {
    	
        return getActiveReducedDataStore().getBlock(start, stop);
    }

    @Override
    public boolean isEndOfReducedData()
            throws DStoreException {
    	
        return getActiveReducedDataStore().isEndOfData();
    }

    @Override
    public void stopReadingReducedData()
            throws DStoreException {
    	
        getActiveReducedDataStore().stopReadingData();
    }

    @Override
    public void deleteReducedData()
            throws DStoreException {
    	
        // Clears both copies, in-memory first; afterwards the in-memory count is 0, so reads fall
        // back to the Oracle store.
        this.reducedDataStore.deleteData();
        this.reducedDataStorePerm.deleteData();
    }

}
