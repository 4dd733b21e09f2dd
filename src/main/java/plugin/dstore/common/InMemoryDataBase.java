/*
 * Keeps a data set's observation, prediction and residual points in three in-memory lists and
 * serves them through the CommonDataBase contract. The reading and writing flags open the store in
 * one mode at a time: storeData appends to the lists, while getNext, getBlock and isEndOfData walk
 * only the observation list with a cursor. Per-signal statistics come from all three lists on the
 * first getStats call, using the phase's signal order to map each signal name to its value index,
 * and are kept for later calls. Nothing is persisted, so flushData does nothing and close only
 * clears the open flags.
 */
package plugin.dstore.common;

import com.solralia.core.DataStatistic;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.SignalInspector;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.ReadException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import plugin.dstore.filestore.FILERatioDataStatistic;

public class InMemoryDataBase implements CommonDataBase {

    private final static Logger logger = Logger.getLogger(InMemoryDataBase.class.getName());

    /**
     * Supplies the ordered observed, predicted and residual signal lists; a signal's position in
     * its traversal is the value index used with DataPoint.getVal.
     */
    private transient PhaseTraversal phase;

    /**
     * One list per role; each grows only when storeData receives a non-null point of that role, so
     * their lengths can differ.
     */
    private transient ArrayList<DataPoint> dataPtObs;
    private transient ArrayList<DataPoint> dataPtPred;
    private transient ArrayList<DataPoint> dataPtRes;
    /**
     * Stays null until the first getStats call fills it; later calls reuse it.
     */
    private transient HashMap<String, DataStatisticBase> statsMap;

    /**
     * Open-mode flags checked by both start methods, so the store cannot be opened twice or in
     * both modes at once.
     */
    private transient volatile boolean reading;
    private transient volatile boolean writing;

    /**
     * Read cursor into dataPtObs for getNext and isEndOfData, reset to 0 by startReadingData.
     */
    private transient int idx = 0;

    public InMemoryDataBase( final PhaseTraversal phaseIn ) throws DStoreException {

        this.phase = phaseIn;

        this.dataPtObs = new ArrayList<DataPoint>();
        this.dataPtPred = new ArrayList<DataPoint>();
        this.dataPtRes = new ArrayList<DataPoint>();
    }

    @Override
    public void flushData() throws DStoreException {
        // no op since we don't use a persistent store, and explicit flushing to memory is not required.
    }

    /**
     * Appends each non-null argument to its own role's list and skips nulls, so storeData(o, null,
     * null) grows only dataPtObs. Only observations count toward getNumDataPoints.
     */
    @Override
    public void storeData( DataPoint obs, DataPoint pred, DataPoint res ) throws DStoreException {

        if (obs != null) {
            dataPtObs.add(obs);
        }

        if (pred != null) {
            dataPtPred.add(pred);
        }

        if (res != null) {
            dataPtRes.add(res);
        }

    }

    @Override
    public void startWritingData() throws DStoreException {

        // Opening while already open in either mode is rejected with DataStoreBusyException.
        if (reading || writing) {
            throw new DataStoreBusyException(this, "Data store already open");
        }

        this.writing = true;
    }

    @Override
    public void stopWritingData() throws DStoreException {
        this.writing = false;
    }

    @Override
    public int getNumDataPoints() throws DStoreException {
        // Counts observations only; predictions and residuals stored alongside them do not change
        // this number.
        return this.dataPtObs.size();
    }

    @Override
    public long getStartTime() throws DStoreException {
        // No time range is tracked in memory, so both time queries throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getStopTime() throws DStoreException {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds statistics for one signal by reading index sigIdx of every point. Null values are
     * skipped and all others must be Numbers, so values 2, null, 4 add two samples. The result is
     * wrapped in FILERatioDataStatistic.
     */
    private DataStatisticBase getStatsForSignal(List<DataPoint> dataPts, int sigIdx) {

        DataStatistic stats = new DataStatistic();

        for (DataPoint pt : dataPts) {
            Object obj = pt.getVal(sigIdx);
            if (obj != null) {
                stats.addVal(((Number) obj).doubleValue());
            }
        }

        return new FILERatioDataStatistic(stats);
    }

    @Override
    public DataStatisticBase getStats( String signalName ) throws DStoreException {

        // Statistics are refused while the store is open for writing.
        if (this.writing) {
            throw new DataStoreBusyException(this, "Data store already open");
        }

        if (this.statsMap == null) {
            this.statsMap = new HashMap<String, DataStatisticBase>();

            // Each role's counter restarts at 0, so the n-th signal of a traversal maps to value
            // index n of that role's points. If a name appears in more than one role, the later
            // put replaces the earlier one, in the order observed, predicted, residual.
            int i = 0;
            for (SignalInspector sig : this.phase.traverseObservedSignals()) {
                statsMap.put(sig.getName(), this.getStatsForSignal(this.dataPtObs, i++));
            }
            i = 0;
            for (SignalInspector sig : this.phase.traversePredictedSignals()) {
                statsMap.put(sig.getName(), this.getStatsForSignal(this.dataPtPred, i++));
            }
            i = 0;
            for (SignalInspector sig : this.phase.traverseResidualSignals()) {
                statsMap.put(sig.getName(), this.getStatsForSignal(this.dataPtRes, i++));
            }

        }

        // Returns null for a name that no traversal produced.
        return statsMap.get(signalName);
    }

    @Override
    public void startReadingData( ArrayList<String> sigNames ) throws DStoreException {

        if (this.reading || this.writing) {
            throw new DataStoreBusyException(this, "Data store already open");
        }

        // sigNames must begin with every observed signal name in phase order. A missing or
        // out-of-order name fails with RuntimeException, and names past the last observed signal
        // are not examined.
        Iterator<String> itSig = sigNames.iterator();
        for (SignalInspector sig : this.phase.traverseObservedSignals()) {
            if (!itSig.hasNext() || !itSig.next().equals(sig.getName())) {
                throw new RuntimeException("signal list mismatch");
            }
        }

        this.reading = true;
        // Each new read session starts from the first observation.
        idx = 0;
    }

    @Override
    public void stopReadingData() throws DStoreException {
        this.reading = false;
    }

    @Override
    public DataPoint getNext() throws DStoreException {
        if (!this.reading) {
            throw new ReadException(this, "Data store not open for reading");
        }

        // Past the last observation a ReadException is thrown rather than null being returned, so
        // callers test isEndOfData first.
        if (this.idx < this.dataPtObs.size()) {
            return this.dataPtObs.get(this.idx++);
        } else {
            throw new ReadException(this, "No more data to read");
        }

    }

    @Override
    public DataBlock getBlock( int start, int stop ) throws DStoreException {
        if (!this.reading) {
            throw new ReadException(this, "Data store not open for reading");
        }

        // stop index is inclusive
        if (start < 0 || stop >= this.getNumDataPoints()) {
            throw new IndexOutOfBoundsException("Invalid start/stop index");
        } else if (start > stop) {
            throw new IllegalArgumentException("Start indx > Stop Indx");
        }

        // Bounds are inclusive: start 2 and stop 4 give a block of capacity 3 holding observations
        // 2, 3 and 4. The getNext cursor does not move.
        DataBlock block = new DataBlock(stop - start + 1);
        try {
            for (int i = start; i <= stop; i++) {
                block.addPt(this.dataPtObs.get(i));
            }
        } catch (SDKException e) {
            // An SDKException from DataBlock.addPt is rewrapped as ReadException, so callers see
            // only DStoreException types.
            throw new ReadException(this, "error adding data point", e);
        }
        return block;
    }

    @Override
    public boolean isEndOfData() throws DStoreException {
        if (!this.reading) {
            throw new ReadException(this, "Data store not open for reading");
        }

        // On an empty store this is true right after startReadingData.
        return (this.idx >= this.dataPtObs.size());
    }

    @Override
    public void close() throws DStoreException {
        // Only the open flags are reset; stored points stay in the lists and can be read again
        // after reopening.
        if (this.reading) {
            this.stopReadingData();
        }

        if (this.writing) {
            this.stopWritingData();
        }
    }

    @Override
    public void deleteData() throws DStoreException {
        // Clears the points of all three roles and leaves the open flags as they are.
        this.dataPtObs.clear();
        this.dataPtPred.clear();
        this.dataPtRes.clear();
    }

}
