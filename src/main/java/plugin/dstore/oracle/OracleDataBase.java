/*
 * Stores and reads time-stamped signal values in Oracle tables over JDBC, for one data set or one
 * training category. The store type chosen at construction selects the table family and its key:
 * phase or prognostic tables keyed by data set ID, or training tables keyed by a small category
 * code, each with a numeric table and a text table for encoded values. Writing runs
 * startWritingData, then storeData once per point, then stopWritingData. Reading runs
 * startReadingData, then getNext until isEndOfData, with getBlock for ranges, then
 * stopReadingData. Counts, time bounds, statistics and deletes each run their own one-off query.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.ManagerException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

import plugin.dstore.common.CommonDataBase;

/**
 * One instance serves one store type, and for monitor types one data set. The signal ID lists and
 * the open statements belong to the instance, so the reading and writing flags keep a read and a
 * write from running on it at the same time.
 */
public class OracleDataBase implements CommonDataBase {
	
	private static final Logger log = ORACLE_DSTORE.log;

	
	/**
	 * Selects the tables used. MONITOR uses the phase tables and MONITOR_PROG the prognostic
	 * tables, both keyed by data set ID. The other four share the training tables and differ only
	 * by the category code stored in TRAIN_DATA_TYPE. Many switches in this class reach
	 * MONITOR_PROG through their default branch.
	 */
	public static enum STORE_TYPE {
		GOOD,
		BAD,
		LAST_TRAIN,
		REDUCED,
		MONITOR,
		MONITOR_PROG
	}
	
	
	/**
	 * Category codes written to and matched against the TRAIN_DATA_TYPE column. The constructor
	 * copies the one for the chosen store type into trainDataType, while reads, counts and deletes
	 * bind these constants directly.
	 */
	private static final short TRAIN_DATA_TYPE_GOOD = 0;
	private static final short TRAIN_DATA_TYPE_BAD = 1;
	private static final short TRAIN_DATA_TYPE_LAST_TRAIN = 2;
	private static final short TRAIN_DATA_TYPE_REDUCED = 3;

	/**
	 * Numeric training insert. Its parameters are 1 category code, 2 signal ID, 3 timestamp, 4
	 * value, 5 point sequence number (DP_ID) and 6 the value of getProjectIdentifier (MUID), and
	 * storeData binds them by these positions.
	 */
	private static final String NUM_TRAIN_WRITE_SQL = "INSERT INTO TBL_NUM_TRAIN_DATA(TRAIN_DATA_TYPE, SIG_ID,VAL_TIMESTAMP,SIG_VAL, DP_ID, MUID) VALUES(?,?,?,?,?,?)";
	/**
	 * The text training insert has no MUID column, so storeData binds only parameters 1 to 5 on
	 * the text statement.
	 */
	private static final String CUSTOM_TRAIN_WRITE_SQL = "INSERT INTO TBL_CUSTOM_TRAIN_DATA(TRAIN_DATA_TYPE, SIG_ID,VAL_TIMESTAMP,SIG_VAL, DP_ID) VALUES(?,?,?,?,?)";
	/**
	 * Monitor and prognostic inserts take 1 data set ID, 2 signal ID, 3 timestamp and 4 value, so
	 * parameters 5 and 6 are bound only for training types.
	 */
	private static final String NUM_MONITOR_WRITE_SQL = "INSERT INTO TBL_NUM_PHASE_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
	private static final String CUSTOM_MONITOR_WRITE_SQL = "INSERT INTO TBL_CUSTOM_PHASE_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
	private static final String NUM_MONITOR_PROG_WRITE_SQL = "INSERT INTO TBL_NUM_PROGNOSTIC_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
	private static final String CUSTOM_MONITOR_PROG_WRITE_SQL = "INSERT INTO TBL_CUSTOM_PROGNOSTIC_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";

	/**
	 * Sequential reads fetch one signal per statement. Training rows come back in DP_ID order,
	 * which is the order storeData wrote them, and monitor rows come back in timestamp order.
	 * getNext pairs the n-th row of each signal's result into one point, so this ordering is what
	 * keeps the signals aligned.
	 */
	private static final String NUM_TRAIN_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID";
	private static final String CUSTOM_TRAIN_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID";
	private static final String NUM_MONITOR_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
	private static final String CUSTOM_MONITOR_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
	private static final String NUM_MONITOR_PROG_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
	private static final String CUSTOM_MONITOR_PROG_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";

	/**
	 * The block queries number the rows of an inner query, in its order, and keep the inclusive
	 * one-based range between parameters 3 and 4.
	 */
	private static final String NUM_MONITOR_BLOCK_READ_SQL = "SELECT  ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
	private static final String CUSTOM_MONITOR_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
	private static final String NUM_MONITOR_PROG_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
	private static final String CUSTOM_MONITOR_PROG_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
	/**
	 * Training block queries number their rows in DP_ID order, the same order as the sequential
	 * training reads, so zero-based block index i matches the i-th point that getNext would
	 * return.
	 */
	private static final String NUM_TRAIN_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
	private static final String CUSTOM_TRAIN_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROWNUM ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM (SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID)) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";

	/**
	 * Anonymous PL/SQL block. Parameter 1 is the category code and parameter 2 the phase ID. It
	 * deletes that category's rows from both training tables for every signal whose TBL_CM_SIGNAL
	 * row has that PHASE_ID, and leaves rows of other phases untouched.
	 */
	private static final String DELETE_TRAIN_DATA_SQL = "DECLARE TYPE_ID SMALLINT;PH_ID NUMBER;BEGIN TYPE_ID := ?;PH_ID := ?;DELETE FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = TYPE_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);DELETE FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = TYPE_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);END;";
	/**
	 * Same shape for the phase tables, keyed by data set ID instead of a category code.
	 */
	private static final String DELETE_MONITOR_DATA_SQL = "DECLARE DSET_ID NUMBER;PH_ID NUMBER;BEGIN DSET_ID := ?;PH_ID := ?;DELETE FROM TBL_NUM_PHASE_DATA WHERE DS_ID = DSET_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);DELETE FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = DSET_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);END;";
	/**
	 * Takes only the data set ID and deletes all prognostic rows of that data set, with no phase
	 * filter. For this reason deleteDataPvt skips binding parameter 2 for MONITOR_PROG.
	 */
	private static final String DELETE_MONITOR_PROG_DATA_SQL = "DECLARE DSET_ID NUMBER;BEGIN DSET_ID := ?;DELETE FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = DSET_ID;DELETE FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = DSET_ID;END;";

	/**
	 * Counts the rows of a single signal. The callers pass the first signal and take that count as
	 * the number of points for all signals.
	 */
	private static final String CNT_NUM_MONITOR_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String CNT_CUSTOM_MONITOR_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String CNT_NUM_MONITOR_PROG_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String CNT_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String CNT_NUM_TRAIN_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
	private static final String CNT_CUSTOM_TRAIN_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

	/**
	 * MIN and MAX over no rows give one row holding NULL, which getStartTime and getStopTime turn
	 * into a Data Not Found error.
	 */
	private static final String START_TIME_NUM_MONITOR_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String START_TIME_CUSTOM_MONITOR_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String START_TIME_NUM_MONITOR_PROG_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String START_TIME_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String START_TIME_NUM_TRAIN_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
	private static final String START_TIME_CUSTOM_TRAIN_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

	private static final String STOP_TIME_NUM_MONITOR_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String STOP_TIME_CUSTOM_MONITOR_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String STOP_TIME_NUM_MONITOR_PROG_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String STOP_TIME_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
	private static final String STOP_TIME_NUM_TRAIN_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
	private static final String STOP_TIME_CUSTOM_TRAIN_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

	/**
	 * Columns of the numeric statistics are 1 count, 2 mode, 3 min, 4 max, 5 mean, 6 standard
	 * deviation and 7 median. getStats reads them by these positions.
	 */
	private static final String NUM_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
	/**
	 * Four-column variants (count, mode, min, max) for integer and text values. The text variant
	 * works on the stored encoded strings, so its min and max follow the database's ordering of
	 * that text.
	 */
	private static final String INT_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
	private static final String STRING_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

	private static final String NUM_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";
	private static final String INT_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";
	private static final String STRING_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";

	private static final String NUM_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";
	private static final String INT_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";
	private static final String STRING_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";

	/**
	 * Source of JDBC connections; every connect() call in this class goes through it.
	 */
	private OracleUtil oracleUtil = null;
	private STORE_TYPE storeType = STORE_TYPE.MONITOR;
	/**
	 * Point count last set by getNumDataPoints; cleared when a write session opens its statements.
	 */
	private transient Integer numPts = null;
	/**
	 * True while every open read result set is positioned on a row, so that getNext can build
	 * another point. It is set by updateMoreDataToRead.
	 */
	private transient volatile boolean moreDataToRead = false;
	/**
	 * Guards opening the shared connection together with raising the reading or writing flag, and
	 * also guards close, so a close cannot interleave with those steps.
	 */
	private final Object connectionLock = new Object();
	/**
	 * For online monitor data sets, storeData opens and closes its statements on each call instead
	 * of once per write session, and it does not commit them itself.
	 */
	private boolean onlineDataSet = false;
	/**
	 * Sequence number written as DP_ID on training rows. startWritingData resets it to 0 and each
	 * stored point raises it by one, so training reads replay points in write order.
	 */
	private int train_dp_id = 0;
	/**
	 * Set only for MONITOR and MONITOR_PROG. Training types leave it null and never bind it.
	 */
	private Number dataSetID;
	private short trainDataType;
	private ProjectTraversal project;
	private CorrelationModelTraversal corrModel;
	private PhaseTraversal phase;
	private ProjectMetaData pm;
	/**
	 * Signal ID lists grouped by role. For writing it holds the observed, predicted and residual
	 * lists, or the degradation and RUL lists for MONITOR_PROG. For reading it holds one list in
	 * the order of the requested names. close clears it.
	 */
	private transient ArrayList<ArrayList<SigIDType>> sigIDs;
	/**
	 * Volatile flags read by the busy checks. reading is raised together with readWriteConnection
	 * in startReadingData, and writing in startWritingDataPvt.
	 */
	private volatile boolean reading;
	private volatile boolean writing;
	/**
	 * Connection used by the active read or write session. getBlock also prepares its range
	 * statements on it.
	 */
	private Connection readWriteConnection;
	/**
	 * Numeric and text insert statements of the current write session. They are reused for every
	 * stored point, with new parameter values each time.
	 */
	private transient OraclePreparedStatement readWriteSt;
	private transient OraclePreparedStatement readWriteStTxt;
	/**
	 * Parallel to sigIDs.get(0): entry i is the statement, or the result set, for signal i of the
	 * read session.
	 */
	private transient ArrayList<OraclePreparedStatement> readStList;
	private transient ArrayList<OracleResultSet> readRsList;
	

	/**
	 * Keeps the model references and the store type. For monitor types it resolves the data set
	 * name to its ID and online flag; for training types it picks the category code. No connection
	 * is made here.
	 */
	public OracleDataBase(ProjectTraversal projIn, CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn, String dataSetName, ProjectMetaData pmIn, STORE_TYPE storeTypeIn, OracleUtil oracleUtilIn) throws  DStoreException{
		this.pm = pmIn;
		this.project =  projIn;
		this.corrModel = corrModelIn;
		this.phase = phaseIn;
		this.storeType = storeTypeIn;
		this.oracleUtil = oracleUtilIn;
		this.onlineDataSet = false;

		switch (storeType){
			case MONITOR :
			case MONITOR_PROG : this.dataSetID = pm.getDataSetID(dataSetName); this.onlineDataSet = pm.isOnlineDataSet(dataSetName, project); break;
			case BAD : this.trainDataType = TRAIN_DATA_TYPE_BAD; break;
			case GOOD : this.trainDataType = TRAIN_DATA_TYPE_GOOD; break;
			case LAST_TRAIN : this.trainDataType = TRAIN_DATA_TYPE_LAST_TRAIN; break;
			case REDUCED : this.trainDataType = TRAIN_DATA_TYPE_REDUCED; break;
			default : this.dataSetID = null; break;
		}

	}

	/**
	 * Nothing to do, because storeData executes its batches before returning and so no rows are
	 * kept in this object between calls.
	 */
	@Override
	public void flushData() throws DStoreException {
	}

	/**
	 * Writes one point. Each group in sigIDs is matched by index to obs, pred or res, and every
	 * value becomes one batched insert into the numeric or text table. startWritingData must run
	 * first, because it builds sigIDs. For MONITOR_PROG there are two groups, so degradation
	 * values come from obs, RUL values come from pred, and res is ignored.
	 */
	@Override
	public void storeData(DataPoint obs, DataPoint pred, DataPoint res)
			throws DStoreException {
		// Online data sets open the connection and statements on each call, and the finally block
		// closes the statements again.
		if (onlineDataSet) startWritingDataPvt();
		
		try {
			ArrayList<SigIDType> sigIDsForType = null;
			DataPoint pt = null;
			Object val = null;
			boolean wroteDataPt = false;

			for (int sigTypeIndx=0;sigTypeIndx<sigIDs.size();sigTypeIndx++){

				sigIDsForType = sigIDs.get(sigTypeIndx);
				val = null;
				// Group 0 takes obs, group 1 takes pred, and any later group takes res.
				pt = sigTypeIndx == 0 ? obs : (sigTypeIndx == 1 ? pred : res);


				// A missing point, or one whose value count differs from the group's signal count,
				// is skipped whole, so none of its values are written. Example: with 3 observed
				// signals, an obs holding 2 values writes no observed rows.
				if (pt == null || (pt.getNumVals() != sigIDsForType.size())){
					continue;
				}

				SigIDType st = null;
				int sigIndx = 0;

				// Both statements get the same timestamp, so all values of this point share one
				// VAL_TIMESTAMP. The time is taken as epoch milliseconds.
				readWriteSt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(pt.getTime().longValue())));
				readWriteStTxt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(pt.getTime().longValue())));

				for (sigIndx=0;sigIndx<pt.getNumVals();sigIndx++){

					st = sigIDsForType.get(sigIndx);
					val = pt.getVal(sigIndx);

					// Type 0 (numeric) goes to the numeric table; every other type goes to the
					// text table.
					if (st.getType() == 0){
						readWriteSt.setNUMBER(2, new NUMBER(st.ID));
						if (val != null && !Double.isNaN(((Number) val).doubleValue())){
							// NaN and null are both stored as SQL NULL, which reads back as NaN.
							readWriteSt.setNUMBER(4, new NUMBER(((Number) val).doubleValue()));
						}else{
							readWriteSt.setNull(4, Types.NUMERIC);
						}
						// Key parameter 1 is the data set ID for monitor types and the category
						// code for training types. Only training rows get a DP_ID and a MUID.
						switch (storeType){
							case MONITOR:
							case MONITOR_PROG : readWriteSt.setNUMBER(1, new NUMBER(dataSetID)); break;
							case GOOD:
							case BAD:
							case LAST_TRAIN:
							case REDUCED : readWriteSt.setShort(1, trainDataType);
										   readWriteSt.setNUMBER(5, new NUMBER(train_dp_id));
										   readWriteSt.setNUMBER(6, new NUMBER(getProjectIdentifier()));
										   break;
							default :
						}
						readWriteSt.addBatch();
						wroteDataPt = true;
					}else{

						readWriteStTxt.setNUMBER(2, new NUMBER(st.ID));
						if (val == null){
							readWriteStTxt.setNull(4, Types.VARCHAR);
						}else{
							// Non-numeric values are stored as the text produced by
							// UserToolkit.encodeXMLDoc, and the reads turn that text back with
							// decodeXMLDoc.
							readWriteStTxt.setString(4, UserToolkit.encodeXMLDoc(val));

						}

						switch (storeType){
							case MONITOR:
							case MONITOR_PROG : readWriteStTxt.setNUMBER(1, new NUMBER(dataSetID)); break;
							case GOOD:
							case BAD:
							case LAST_TRAIN:
							case REDUCED : readWriteStTxt.setShort(1, trainDataType);
										   readWriteStTxt.setNUMBER(5, new NUMBER(train_dp_id));
										   break;
							default :
						}
						readWriteStTxt.addBatch();
						wroteDataPt = true;
					}
				}
			}
			// The batches run only when at least one value was added, and the numeric batch runs
			// before the text batch. train_dp_id advances once per point, not once per value, so
			// every value of a point shares one DP_ID.
			if (wroteDataPt){
				readWriteSt.executeBatch();
				readWriteStTxt.executeBatch();
				train_dp_id++;
				// Non-online sessions commit after each point, so a later failure does not undo
				// points that are already stored.
				if (!onlineDataSet) readWriteConnection.commit();
			}
		}catch (SQLException se){
			// Failures in binding and in executing the batches both surface as a WriteException.
			throw new WriteException(this,se);
		}finally{
			// Runs even after a failure, so the per-call statements of an online set are closed
			// and the writing flag is cleared.
			if (onlineDataSet) stopWritingDataPvt();
		}

	}

	/**
	 * Returns Long.MIN_VALUE when there is no project metadata. The value fills the MUID column of
	 * numeric training rows.
	 */
	public long getProjectIdentifier() {
		return pm != null ? pm.projectIdentifier : Long.MIN_VALUE;
	}


	/**
	 * Opens a write session. It refuses while a read or write is active, builds the signal ID
	 * lists and restarts DP_ID numbering at 0. For non-online sets it then opens the connection
	 * and insert statements once for all following storeData calls. For online sets the writing
	 * flag stays false between those calls.
	 */
	@Override
	public void startWritingData() throws DStoreException {
		if (reading || writing){
			throw new DataStoreBusyException(this,"Oracle phase data store is busy");
		}
		// Done before connecting, so an undefined signal fails with
		// DataStoreInconsistencyException before any connection is made or any flag changes.
		initSigMapsWriting();
		this.train_dp_id = 0;
		if (!onlineDataSet) startWritingDataPvt();
	}

	/**
	 * Connects, raises the writing flag and prepares the numeric and text insert statements for
	 * the store type's tables. On failure it closes the session and throws a WriteException that
	 * carries both the SQL error and any error from the close.
	 */
	private void startWritingDataPvt() throws DStoreException {
		synchronized(connectionLock){
			readWriteConnection = oracleUtil.connect();
			writing = true;
		}
		try {
			// GOOD, BAD, LAST_TRAIN and REDUCED all use the training inserts, and the category
			// code is bound later in storeData. The default branch handles MONITOR_PROG.
			switch (storeType){
				case MONITOR :
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_MONITOR_WRITE_SQL);
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_MONITOR_WRITE_SQL);
					break;
				case BAD :
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL);
					break;
				case GOOD :
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL); 
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL); 
					break;
				case LAST_TRAIN :
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL); 
					break;
				case REDUCED :
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL); 
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL); 
					break;
				default: 
					readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_MONITOR_PROG_WRITE_SQL); 
					readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_MONITOR_PROG_WRITE_SQL); 
			}
			
			// Clears the point count left by an earlier getNumDataPoints call.
			numPts = null;
		}catch (SQLException se){
			// close runs before the rethrow because writing is already true; without it the store
			// would stay busy.
			ManagerException me = new ManagerException(this);
			me.addException(se);
			try{ this.close();}catch (DStoreException de){me.addException(de);}

			throw new WriteException(this,"Error initializing data write",me);
		}
	}


	/**
	 * Ends the write session through close, which also drops the signal lists.
	 */
	@Override
	public void stopWritingData() throws DStoreException {
		close();
	}


	/**
	 * Closes both insert statements, and an error on the first does not stop the second from being
	 * closed. The collected errors are thrown together as one DisconnectException. Returns at once
	 * when no write is active.
	 */
	private void stopWritingDataPvt() throws DStoreException {
		if (!writing) return;

		// Cleared before the closes so the store stops being busy even if a close fails.
		writing = false;


		ManagerException me = new ManagerException(this);
		try  {
			if (readWriteSt != null) readWriteSt.close();
		}catch (SQLException se){
			me.addException(se);}

		try  {
			if (readWriteStTxt != null) readWriteStTxt.close();
		}catch (SQLException se){
			me.addException(se);}

		if (me.isExceptionRaised()){
			throw new DisconnectException(this,me);
		}
	}

	
	/**
	 * Counts the rows of one signal and returns that count as the number of points. Outside a read
	 * it resolves the phase's first observed signal, or the first degradation signal for
	 * MONITOR_PROG. During a read it uses the first signal being read. Refused while writing.
	 */
	@Override
	public int getNumDataPoints() throws DStoreException {

		if (writing) throw new DataStoreBusyException(this,"Oracle data store is busy writing. Cannot query number of data points");

		ArrayList<ArrayList<SigIDType>> sigIDList = null;
		
		if (!reading){
			ArrayList<String> sigs = null;
			switch (storeType){
			case  MONITOR_PROG : sigs = new ArrayList<String>(); sigs.add(project.traverseDegradationSignals().get(0).getName());sigIDList=initSigMapsReading(sigs);break;
			default : sigs = new ArrayList<String>(); sigs.add(phase.traverseObservedSignals().get(0).getName());sigIDList=initSigMapsReading(sigs); break;
			}
		}else{
			// Copies the outer list of the read session's signal IDs instead of resolving the
			// signals again.
			sigIDList = new ArrayList<ArrayList<SigIDType>>();
			sigIDList.addAll(this.sigIDs);
		}
		Connection con = oracleUtil.connect();
		SigIDType st = sigIDList.get(0).get(0);
		
		
		OraclePreparedStatement sm = null;
		
		try{
			// Picks the numeric or text count query by the signal's type, then binds the table's
			// key: the data set ID for monitor types or the category code for training types.
			switch (storeType){
			case MONITOR: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_MONITOR_DATA_SQL : CNT_CUSTOM_MONITOR_DATA_SQL  );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			case BAD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1,TRAIN_DATA_TYPE_BAD);break;
			case GOOD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1,TRAIN_DATA_TYPE_GOOD);break;
			case LAST_TRAIN: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1,TRAIN_DATA_TYPE_LAST_TRAIN);break;
			case REDUCED: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1,TRAIN_DATA_TYPE_REDUCED);break;
			default : sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? CNT_NUM_MONITOR_PROG_DATA_SQL : CNT_CUSTOM_MONITOR_PROG_DATA_SQL );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			}
			sm.setNUMBER(2, new NUMBER(st.ID));
			ResultSet rs = sm.executeQuery();
			if (rs.next()){
				numPts = new Integer(rs.getInt(1));
			}
			rs.close();
			// A COUNT query returns a row even when there is no data, giving 0, so this throw
			// covers only a result that has no row.
			if (numPts == null){
				throw new SQLException("Data Not Found");
			}
		}catch (SQLException se){
			throw new ReadException(this,"Error querying number of data points",se);
		}finally{
			if (sm != null){
				try {sm.close();}catch (SQLException t){
					if (log.isLoggable(Level.FINE)){
						log.fine("Unable to close statement");
						log.fine(UserToolkit.getDetailedErrorMessage(t));                  
						log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
					}
				}
			}
		}
		// The count is also left in numPts.
		return numPts;
		
	}


	/**
	 * Returns the earliest VAL_TIMESTAMP, in epoch milliseconds, of the phase's first observed
	 * signal, or of the first degradation signal for MONITOR_PROG. Refused while writing. Unlike
	 * getNumDataPoints, it resolves the signal again even during a read.
	 */
	@Override
	public long getStartTime() throws DStoreException {

		if (writing) throw new DataStoreBusyException(this,"Oracle data store is busy writing. Cannot query start time");
		
		ArrayList<ArrayList<SigIDType>> sigIDList = null;
		ArrayList<String> sigs = null;
		switch (storeType){
		case  MONITOR_PROG : sigs = new ArrayList<String>(); sigs.add(project.traverseDegradationSignals().get(0).getName());sigIDList=initSigMapsReading(sigs);break;
		default : sigs = new ArrayList<String>(); sigs.add(phase.traverseObservedSignals().get(0).getName());sigIDList=initSigMapsReading(sigs); break;
		}
		Connection con = oracleUtil.connect();
		SigIDType st = sigIDList.get(0).get(0);

		OraclePreparedStatement sm = null;
		OracleResultSet rs = null;

		try{
			switch (storeType){
			case MONITOR: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_MONITOR_DATA_SQL: START_TIME_CUSTOM_MONITOR_DATA_SQL );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			case BAD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_TRAIN_DATA_SQL: START_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_BAD);break;
			case GOOD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_TRAIN_DATA_SQL: START_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_GOOD);break;
			case LAST_TRAIN: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_TRAIN_DATA_SQL: START_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);break;
			case REDUCED: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_TRAIN_DATA_SQL: START_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);break;
			default : sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? START_TIME_NUM_MONITOR_PROG_DATA_SQL: START_TIME_CUSTOM_MONITOR_PROG_DATA_SQL );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			}
			sm.setNUMBER(2, new NUMBER(st.ID));
			rs = (OracleResultSet) sm.executeQuery();
			if (rs.next()){
				TIMESTAMP ts = rs.getTIMESTAMP(1);
				// MIN over no rows yields NULL, so wasNull is true when the signal has no data,
				// and that case reaches the Data Not Found throw.
				if (!rs.wasNull()){
					return ts.timestampValue().getTime();
				}
			}

			throw new SQLException("Data Not Found");
		}catch (SQLException se){
			throw new ReadException(this,"Error querying start time",se);
		}finally{
			try {if (rs!=null) rs.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close statement");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
			try{ if (sm != null) sm.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close statement");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
		}
	}


	/**
	 * Returns the latest VAL_TIMESTAMP of the same signal that getStartTime uses, by the same
	 * steps but with MAX.
	 */
	@Override
	public long getStopTime() throws DStoreException {

		if (writing) throw new DataStoreBusyException(this,"Oracle data store is busy writing. Cannot query stop time");
		
		ArrayList<ArrayList<SigIDType>> sigIDList = null;
		ArrayList<String> sigs = null;
		switch (storeType){
		case  MONITOR_PROG : sigs = new ArrayList<String>(); sigs.add(project.traverseDegradationSignals().get(0).getName());sigIDList=initSigMapsReading(sigs);break;
		default : sigs = new ArrayList<String>(); sigs.add(phase.traverseObservedSignals().get(0).getName());sigIDList=initSigMapsReading(sigs); break;
		}
		Connection con = oracleUtil.connect();
		SigIDType st = sigIDList.get(0).get(0);

		OraclePreparedStatement sm = null;
		OracleResultSet rs = null;

		try{
			switch (storeType){
			case MONITOR: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_MONITOR_DATA_SQL: STOP_TIME_CUSTOM_MONITOR_DATA_SQL );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			case BAD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_TRAIN_DATA_SQL: STOP_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_BAD);break;
			case GOOD: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_TRAIN_DATA_SQL: STOP_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_GOOD);break;
			case LAST_TRAIN: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_TRAIN_DATA_SQL: STOP_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);break;
			case REDUCED: sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_TRAIN_DATA_SQL: STOP_TIME_CUSTOM_TRAIN_DATA_SQL );sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);break;
			default : sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == 0 ? STOP_TIME_NUM_MONITOR_PROG_DATA_SQL: STOP_TIME_CUSTOM_MONITOR_PROG_DATA_SQL );sm.setNUMBER(1,new NUMBER(this.dataSetID));break;
			}
			sm.setNUMBER(2, new NUMBER(st.ID));
			rs = (OracleResultSet) sm.executeQuery();
			if (rs.next()){
				TIMESTAMP ts = rs.getTIMESTAMP(1);
				if (!rs.wasNull()){
					return ts.timestampValue().getTime();
				}
			}

			throw new SQLException("Data Not Found");
		}catch (SQLException se){
			throw new ReadException(this,"Error querying stop time",se);
		}finally{
			try {if (rs!=null) rs.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close result set");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
			try{ if (sm != null) sm.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close statement");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
		}
	}

	/**
	 * Summarises one signal's stored values with a single aggregate query. Type 0 signals get
	 * count, mode, min, max, mean, standard deviation and median. Type 2 signals get count, mode,
	 * min and max of the decoded text. Type 1 signals get only a count.
	 */
	@Override
	public DataStatisticBase getStats(String signalName) throws DStoreException {

		if (writing) throw new DataStoreBusyException(this,"Oracle data store is busy writing. Cannot compute data statistics");
		
		ArrayList<ArrayList<SigIDType>> sigIDList = null;
		ArrayList<String> sigs = new ArrayList<String>();
		sigs.add(signalName);
		sigs.trimToSize();
		// A name that matches no signal of the phase or project is not rejected here. Its entry
		// keeps ID Long.MIN_VALUE and numeric type, and the query runs with that ID.
		sigIDList=initSigMapsReading(sigs);
		
		Connection con = oracleUtil.connect();
		SigIDType st = sigIDList.get(0).get(0);

		OraclePreparedStatement sm = null;
		OracleResultSet rs = null;

		try{
			switch (storeType){
			// Type 0 gets the full numeric statistics, type 1 the text-table count query, type 2
			// the text statistics, and any other type the four-column statistics on the numeric
			// table.
			case MONITOR: sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_MONITOR_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_MONITOR_DATA_SQL : st.getType() == 2 ? STRING_STAT_MONITOR_READ_SQL : INT_STAT_MONITOR_READ_SQL );
				sm.setNUMBER(1,new NUMBER(this.dataSetID));
				break;
			case BAD: sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_TRAIN_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == 2 ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL );
				sm.setShort(1, TRAIN_DATA_TYPE_BAD);
				break;
			case GOOD: sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_TRAIN_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == 2 ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL );
			sm.setShort(1, TRAIN_DATA_TYPE_GOOD);
				break;
			case LAST_TRAIN: sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_TRAIN_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == 2 ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL );
				sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
				break;
			case REDUCED: sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_TRAIN_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == 2 ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL );
				sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);
				break;
			default : sm = (OraclePreparedStatement) 
				con.prepareStatement(st.getType() == 0 ? NUM_STAT_MONITOR_PROG_READ_SQL : st.getType() == 1 ? CNT_CUSTOM_MONITOR_PROG_DATA_SQL : st.getType() == 2 ? STRING_STAT_MONITOR_PROG_READ_SQL : INT_STAT_MONITOR_PROG_READ_SQL );
			sm.setNUMBER(1,new NUMBER(this.dataSetID));
				break;
			}
			sm.setNUMBER(2, new NUMBER(st.ID));
			rs = (OracleResultSet) sm.executeQuery();
			DataStatisticBase base = null;
			if (rs.next()){
				
				// Column 1 is a count in every query chosen above, so it is read for all types.
				int numVals = rs.getInt(1);
				Object minVal = null;
				Object maxVal = null;
				Object modeVal = null;
				double meanVal = Double.NaN;
				double medianVal = Double.NaN;
				double stdevVal = Double.NaN;
				
				// Which further columns exist depends on the query chosen above, so each branch
				// reads only the columns its query returns.
				if (st.getType() == 1){
					// custom values: only the count is queried
				}else if (st.getType() == 2){
					// The values are stored as encoded text
					modeVal = decode(rs.getString(2));
					minVal = decode(rs.getString(3));
					maxVal = decode(rs.getString(4));
				}else {
					// For numeric-table results, mode, min and max come back as Oracle NUMBER
					// values and are null when there are no values.
					modeVal = rs.getNUMBER(2);
					minVal = rs.getNUMBER(3);
					maxVal = rs.getNUMBER(4);
					// Type 0 converts them to Double and also reads mean, standard deviation and
					// median, turning SQL NULL into NaN. Any other type that reaches here converts
					// them to Integer.
					if (st.getType()== 0){
					minVal = minVal != null ? ((NUMBER) minVal).doubleValue() : null;
					maxVal = maxVal != null ? ((NUMBER) maxVal).doubleValue() : null;
					modeVal = modeVal != null ? ((NUMBER) modeVal).doubleValue() : null;
					meanVal = rs.getDouble(5); if (rs.wasNull()) meanVal = Double.NaN;
					stdevVal = rs.getDouble(6); if (rs.wasNull()) stdevVal = Double.NaN;
					medianVal = rs.getDouble(7); if (rs.wasNull()) medianVal = Double.NaN;
				}else{
					minVal = minVal != null ? ((NUMBER) minVal).intValue() : null;
					maxVal = maxVal != null ? ((NUMBER) maxVal).intValue() : null;
					modeVal = modeVal != null ? ((NUMBER) modeVal).intValue() : null;
				}
				}
				
				// Type 0 gives a ratio statistic with all seven values. Types 2 and 3 give an
				// ordinal statistic with count, min, max and mode. Any other type gives a base
				// statistic with only the count.
				switch (st.getType()){
				case 0 : 
					OracleRatioDataStatistic stat = new OracleRatioDataStatistic();
					stat.setNumVals(numVals);
					stat.setMinVal(minVal);
					stat.setMaxVal(maxVal);
					stat.setModeVal(modeVal);
					stat.setMeanVal(meanVal);
					stat.setStdDevVal(stdevVal);
					stat.setMedianVal(medianVal);
					return stat; 
					
				case 2 : 
				case 3 : 
					OracleOrdinalDataStatistic ordinalStat = new OracleOrdinalDataStatistic();
					ordinalStat.setNumVals(numVals);
					ordinalStat.setMinVal(minVal);
					ordinalStat.setMaxVal(maxVal);
					ordinalStat.setModeVal(modeVal);
					base = ordinalStat;
					break;
					
				default : 
					OracleDataStatisticsBase baseStat = new OracleDataStatisticsBase();
					baseStat.setNumVals(numVals);
					base = baseStat;
				}
				
				return base;
			}

			// The aggregate queries return one row even when there is no data, so this line is
			// reached only if the query yields no row.
			throw new SQLException("Data Not Found");
		}catch (SQLException se){
			throw new ReadException(this,"Error querying number of data points",se);
		}finally{
			
			try {if (rs!=null) rs.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close result set");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
			try{ if (sm != null) sm.close();}catch (SQLException t){
				if (log.isLoggable(Level.FINE)){
					log.fine("Unable to close statement");
					log.fine(UserToolkit.getDetailedErrorMessage(t));                  
					log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
				}
			}
		}
	}

	
	
	/**
	 * Opens a read session for the named signals. It resolves their IDs, connects and runs one
	 * query per signal on the store's key, then positions every result on its first row. Refused
	 * while a read or write is active.
	 */
	@Override
	public void startReadingData(ArrayList<String> sigNames) throws DStoreException {

		if (reading || writing){
			throw new DataStoreBusyException(this,"Oracle phase data store is busy");
		}
		// Resolved before connecting, so a signal missing from the data store fails before reading
		// is marked active.
		this.sigIDs = initSigMapsReading(sigNames);

		// The connection and the reading flag are set together, under the lock that close also
		// takes.
		synchronized(connectionLock){
			readWriteConnection = oracleUtil.connect();
			reading = true;
		}
		
		try{
			OraclePreparedStatement readSt = null;
			readStList = new ArrayList<OraclePreparedStatement>();
			
			// One statement per signal, in the order of the requested names, with the numeric or
			// text query chosen by signal type.
			for (SigIDType st :  sigIDs.get(0)){
				switch (storeType){
				case MONITOR : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_MONITOR_READ_SQL : CUSTOM_MONITOR_READ_SQL);
					readSt.setNUMBER(1, new NUMBER(dataSetID));
					break;
				case BAD : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
					readSt.setShort(1, TRAIN_DATA_TYPE_BAD);
					break;
				case GOOD : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
					readSt.setShort(1, TRAIN_DATA_TYPE_GOOD);
					break;
				case LAST_TRAIN : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
					readSt.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
					break;
				case REDUCED : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
					readSt.setShort(1, TRAIN_DATA_TYPE_REDUCED);
					break;
				default : 
					readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_MONITOR_PROG_READ_SQL : CUSTOM_MONITOR_PROG_READ_SQL);
					readSt.setNUMBER(1, new NUMBER(dataSetID));
					break;
			}
			readSt.setNUMBER(2, new NUMBER(st.getID()));
			
			readStList.add(readSt);
			}

			readRsList = new ArrayList<OracleResultSet>();
			for (OraclePreparedStatement st : readStList){
				readRsList.add((OracleResultSet) st.executeQuery());
			}

			// Moves every result to its first row. With no data, moreDataToRead is false and
			// isEndOfData returns true at once.
			updateMoreDataToRead();
			
		}catch (SQLException se){
			ManagerException me = new ManagerException(this);
			me.addException(se);
			try{ this.close();}catch (DStoreException dse){me.addException(dse);}
			throw new ReadException(this,"Error initializing data read",me);
		}
	}

	private void updateMoreDataToRead() throws SQLException{
		try{
			this.moreDataToRead = true;
			for (OracleResultSet rs : readRsList){
				// Every result set is advanced by one row. The flag stays true only if all of them
				// had a row. Advancing stops at the first exhausted one, so the later sets are not
				// moved. A SQLException ends the read and is thrown on to the caller.
				this.moreDataToRead &= rs.next();
				if (!moreDataToRead) break;
			}
		}catch (SQLException se){
			this.moreDataToRead = false;
			throw se;
		}

	}

	/**
	 * Returns the next point. The timestamp comes from the first signal's current row, and each
	 * value comes from its own signal's result, in the order passed to startReadingData. All
	 * results are then advanced. Throws ReadException when no read is open or the data is used up.
	 */
	@Override
	public DataPoint getNext() throws DStoreException {
		
		if (!reading){
			throw new ReadException(this,"Data store not open for reading");
		}
				
		if (moreDataToRead){
			try{
				DataPoint pt = new DataPoint(sigIDs.get(0).size());
				
				OracleResultSet rs = readRsList.get(0);
				SigIDType st = null;
			
				// Only the first signal's time is used; the rows of the other signals at the same
				// position are not checked against it.
				pt.setTime(rs.getTIMESTAMP(1).timestampValue().getTime());
				NUMBER  val = null;
				String valTxt = null;
				for (int i=0;i<sigIDs.get(0).size();i++){
					rs = readRsList.get(i);
					st = sigIDs.get(0).get(i);
					switch(st.getType()){
						// SQL NULL in a numeric column reads back as NaN.
						case 0 : val = rs.getNUMBER(2); pt.setVal(!rs.wasNull() ? val.doubleValue() : Double.NaN, i); break;
						// Text values are decoded with decodeXMLDoc. A NULL text leaves that value
						// unset in the point, and a value that fails to decode is stored as null.
						default : valTxt = rs.getString(2);
								  if (valTxt != null){
									  try{
										  pt.setVal(rs.wasNull() ?  null : UserToolkit.decodeXMLDoc(valTxt),i);
									  }catch (Exception ex){
										  pt.setVal(null, i);
									  }
								  }
								  break;
					}
				}
				// Advancing after the point is built means moreDataToRead already tells whether a
				// further getNext will succeed.
				updateMoreDataToRead();
				return pt;
			}catch (SQLException ex){
				throw new ReadException(this,"Read error",ex);
			}
		}else{
			throw new ReadException(this,"No more data to read");
		}
	}

	/**
	 * Returns points start to stop as a block, inclusive and counted from 0. It uses separate
	 * range queries, so the getNext position does not move. Needs an open read session. Example:
	 * start 10 and stop 19 query rows 11 to 20 and give a block of 10 points.
	 */
	@Override
	public DataBlock getBlock(int start, int stop) throws DStoreException {

		if (!reading){
			throw new ReadException(this,"Data store not open for reading");
		}

		// The upper bound comes from getNumDataPoints, which counts the first signal being read.
		// Example: with 100 points, stop 100 is out of range and stop 99 is the last allowed. A
		// start greater than stop passes this test and is rejected by the next one.
		if (start < 0 || stop >= getNumDataPoints()){
			throw new IndexOutOfBoundsException("Invalid start/stop index specified ");
		}else if (start > stop){
			throw new IllegalArgumentException("Start indx > Stop Indx");
		}


		ArrayList<OraclePreparedStatement> readStListTmp = new ArrayList<OraclePreparedStatement>();
		ArrayList<OracleResultSet> readRsListTmp = new ArrayList<OracleResultSet>();
		oracleUtil.connect();

		try{
			OraclePreparedStatement readSt = null;

			// Statements are prepared on the read session's connection and bound like the
			// sequential reads, plus the one-based row range.
			for (SigIDType st :  sigIDs.get(0)){
				switch (storeType){
					case MONITOR : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_MONITOR_BLOCK_READ_SQL : CUSTOM_MONITOR_BLOCK_READ_SQL);
						readSt.setNUMBER(1, new NUMBER(dataSetID));
						break;
					case BAD : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
						readSt.setShort(1, TRAIN_DATA_TYPE_BAD);
						break;
					case GOOD : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
						readSt.setShort(1, TRAIN_DATA_TYPE_GOOD);
						break;
					case LAST_TRAIN : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
						readSt.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
						break;
					case REDUCED : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType()== 0 ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
						readSt.setShort(1, TRAIN_DATA_TYPE_REDUCED);
						break;
					default : 
						readSt  = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == 0 ? NUM_MONITOR_PROG_BLOCK_READ_SQL : CUSTOM_MONITOR_PROG_BLOCK_READ_SQL);
						readSt.setNUMBER(1, new NUMBER(dataSetID));
						break;
				}
				readSt.setNUMBER(2, new NUMBER(st.getID()));
				// Row numbers in the block queries start at 1, so the zero-based indexes are
				// shifted up by one.
				readSt.setInt(3, start + 1);
				readSt.setInt(4,stop + 1);

				readStListTmp.add(readSt);
			}


			for (OraclePreparedStatement st : readStListTmp){
				readRsListTmp.add((OracleResultSet) st.executeQuery());
			}

			// The block's capacity equals the requested point count.
			DataBlock block = new DataBlock(stop - start + 1);

			boolean moreData = true;
			DataPoint pt = null;
			int indx = 0;
			NUMBER val = null;
			String valTxt = null;
			boolean timeSet = false;

			// Each pass advances every result by one row and builds one point. The loop ends when
			// a pass finds any result exhausted, or when the block is full.
			do{
				pt = new DataPoint(readRsListTmp.size());
				timeSet = false;
				indx = 0;
				for (OracleResultSet rs : readRsListTmp){

					// Once moreData is false it stays false, so the later results in that pass are
					// not advanced.
					moreData &= rs.next();
					if (!moreData) break;
					// The time comes from the first signal's row, as in getNext.
					if (!timeSet){
						pt.setTime(rs.getTIMESTAMP(1).timestampValue().getTime());
						timeSet = true;
					}
					switch(sigIDs.get(0).get(indx).getType()){
						case 0 : val = rs.getNUMBER(2); pt.setVal(!rs.wasNull() ?  val.doubleValue() : Double.NaN,indx); break;
						default : 
									 valTxt = rs.getString(2);
									 if (valTxt != null){
										 try{
											 pt.setVal(rs.wasNull() ? null : UserToolkit.decodeXMLDoc(valTxt),indx);
										 }catch (Exception ex){
											 pt.setVal(null, indx);
										 }
									 }
									 break;
					}
					indx++;
				}
				// A partly filled point from an exhausted pass is dropped.
				if (moreData)
					block.addPt(pt);
			}while (moreData && block.getNumPts() < block.getMaxNumPts());

			return block;
		}catch (SDKException blockOverFlow){
			throw new ReadException(this,"Read error. Block overflow",blockOverFlow);
		}catch (SQLException ex){
			throw new ReadException(this,"Read error",ex);
		}finally{
			// The temporary statements and results are closed here. Close failures are only logged
			// at FINE, so they never replace the returned block or an exception already under way.
			for (OraclePreparedStatement ps : readStListTmp){
				try{ps.close();}catch (SQLException t){
					if (log.isLoggable(Level.FINE)){
						log.fine("Unable to close statement");
						log.fine(UserToolkit.getDetailedErrorMessage(t));                  
						log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
					}
				}
			}
			for (OracleResultSet rs : readRsListTmp){
				try{rs.close();}catch (SQLException t){
					if (log.isLoggable(Level.FINE)){
						log.fine("Unable to close result set");
						log.fine(UserToolkit.getDetailedErrorMessage(t));                  
						log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
					}
				}
			}
		}
	}

	/**
	 * True once a read has used up its data. Asking outside a read throws DataStoreBusyException.
	 */
	@Override
	public boolean isEndOfData() throws DStoreException {
		if (reading){
			return !moreDataToRead;
		}else{
			throw new DataStoreBusyException(this,"Data Store busy");
		}
	}
	
	/**
	 * Ends the read session through close, which also drops the signal lists.
	 */
	@Override
	public void stopReadingData() throws DStoreException {
		close();
	}

	
	/**
	 * Closes every read statement and result, continuing past individual failures, then throws the
	 * failures together as one DisconnectException. It clears the flag first and returns at once
	 * when no read is active.
	 */
	private void stopReadingDataPvt() throws DStoreException {
		if (!reading) return;

		reading = false;
		ManagerException me = new ManagerException(this);

		if (readStList != null){
			for (OraclePreparedStatement ps : readStList){
				try{ps.close();}catch (SQLException se){
					me.addException(se);
				}
			}
			readStList = null;
		}
		if (readRsList != null){
			for (OracleResultSet rs : readRsList ){
				try{rs.close();}catch (SQLException se){
					me.addException(se);
				}
			}
			readRsList = null;
		}
		if (me.isExceptionRaised()){
			throw new DisconnectException(this,me);
		}
	}
	
	/**
	 * Ends whichever session is active, under the same lock used when it was opened. sigIDs is
	 * cleared first, so a new start call must build it again.
	 */
	@Override
	public void close() throws DStoreException {
		synchronized(connectionLock){
			sigIDs = null;
			
			if (reading) stopReadingDataPvt();
			if (writing) stopWritingDataPvt();
		}

	}


	/**
	 * Removes all stored data under this store's key for the current phase, or for the whole data
	 * set with MONITOR_PROG, and commits.
	 */
	@Override
	public void deleteData() throws DStoreException {
		Connection con = oracleUtil.connect();
		deleteDataPvt(con);

	}

	/**
	 * Runs one of the PL/SQL delete blocks. Parameter 1 is the data set ID or the category code.
	 * Parameter 2, the phase ID looked up by model and phase name, is bound for every type except
	 * MONITOR_PROG, whose block has no second parameter.
	 */
	private void deleteDataPvt(Connection con) throws DStoreException {

		OracleCallableStatement cs = null;

		try{
			switch (storeType){
				case MONITOR : cs = (OracleCallableStatement) con.prepareCall(DELETE_MONITOR_DATA_SQL);cs.setNUMBER(1, new NUMBER(dataSetID)); break;
				case BAD : cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);cs.setShort(1, TRAIN_DATA_TYPE_BAD);break;
				case GOOD : cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);cs.setShort(1, TRAIN_DATA_TYPE_GOOD);break;
				case LAST_TRAIN : cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);cs.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);break;
				case REDUCED : cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);cs.setShort(1, TRAIN_DATA_TYPE_REDUCED);break;
				default : cs = (OracleCallableStatement) con.prepareCall(DELETE_MONITOR_PROG_DATA_SQL);cs.setNUMBER(1,new NUMBER(dataSetID)); 
			}
			
			switch (storeType){
				case MONITOR_PROG : break;

				default : cs.setNUMBER(2,new NUMBER(pm.getPhaseID(corrModel.getName(), phase.getName())));break;
				
			}
			
			int rowsDeleted = cs.executeUpdate();
			log.log(Level.INFO,"rows deleted:"+ rowsDeleted);
			con.commit();
		}catch (SQLException se){
			// A failure while preparing, binding or running the block becomes a WriteException,
			// and no commit is issued in that case.
			throw new WriteException(this,"Unable to delete data",se);
		}finally{
			if (cs != null){
				try {cs.close();}catch (SQLException t){
					if (log.isLoggable(Level.FINE)){
						log.fine("Unable to close statement");
						log.fine(UserToolkit.getDetailedErrorMessage(t));                  
						log.fine(UserToolkit.getDetailedErrorMessage(t,UserToolkit.ERROR_DETAILS.STACK_TRACE));   
					}
				}
			}
		}
	}

	/**
	 * Builds the write-side signal lists in the group order storeData expects: degradation then
	 * RUL for MONITOR_PROG, otherwise observed, predicted, then residual. Each list follows the
	 * model's signal order, and storeData pairs value i of a point with signal i of its list.
	 */
	private void initSigMapsWriting() throws DStoreException{
		SigIDType st = null;
		switch (storeType){
		
		case MONITOR_PROG:
			sigIDs = new ArrayList<ArrayList<SigIDType>>();
			ArrayList<SigIDType> degList = new ArrayList<SigIDType>();
			for (SignalInspector sig : this.project.traverseDegradationSignals()){
				st = new SigIDType(pm.degSigIds.get(sig.getName()), sig.getDataType());
				// setID turns a missing map entry into Long.MIN_VALUE, so this test catches
				// signals that have no ID in the data store.
				if (st.ID == Long.MIN_VALUE){
					throw new DataStoreInconsistencyException(this,"Degradation signal "+ sig.getName() + " is not defined in the data store");
				}
				degList.add(st);
			}
			sigIDs.add(degList);
			
			ArrayList<SigIDType> rulList = new ArrayList<SigIDType>();
			for (SignalInspector sig : this.project.traverseRULSignals()){
				st = new SigIDType(pm.rulSigIds.get(sig.getName()), sig.getDataType());
				if (st.ID == Long.MIN_VALUE){
					throw new DataStoreInconsistencyException(this,"RUL signal "+ sig.getName() + " is not defined in the data store");
				}
				rulList.add(st);
			}
			sigIDs.add(rulList);
			return;
		default : 
			HashMap<String,Number> obsPredResSigIds =  this.pm.getSigIDs(corrModel.getName(),phase.getName());
			ArrayList<SigIDType> obsList = new ArrayList<SigIDType>();
			for (SignalInspector sig : this.phase.traverseObservedSignals()){
				st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
				if (st.ID == Long.MIN_VALUE){
					throw new DataStoreInconsistencyException(this,"Obs signal "+ sig.getName() + " is not defined in the data store");
				}
				obsList.add(st);
			}
			ArrayList<SigIDType> predList = new ArrayList<SigIDType>();
			for (SignalInspector sig : this.phase.traversePredictedSignals()){
				st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
				if (st.ID == Long.MIN_VALUE){
					throw new DataStoreInconsistencyException(this,"Pred signal "+ sig.getName() + " is not defined in the data store");
				}
				predList.add(st);
			}
			ArrayList<SigIDType> resList = new ArrayList<SigIDType>();
			for (SignalInspector sig : this.phase.traverseResidualSignals()){
				st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
				if (st.ID == Long.MIN_VALUE){
					throw new DataStoreInconsistencyException(this,"Res signal "+ sig.getName() + " is not defined in the data store");
				}
				resList.add(st);
			}
			// In this branch the outer list is assigned only after all three lists resolve, so a
			// failure leaves the previous value in place.
			sigIDs = new ArrayList<ArrayList<SigIDType>>();
			sigIDs.add(obsList);
			sigIDs.add(predList);
			sigIDs.add(resList);
			
			return;
		}

		
	}

	/**
	 * Resolves the data store IDs and value types of the named signals.
	 * @param sigNames names of the signals to resolve
	 * @throws DStoreException
	 */
	private ArrayList<ArrayList<SigIDType>> initSigMapsReading(ArrayList<String> sigNames) throws DStoreException{
		// Starts with one placeholder per requested name, in request order, so the results stay
		// aligned with the caller's list. Each placeholder has ID Long.MIN_VALUE and numeric type
		// until a matching signal fills it.
		ArrayList<SigIDType> sigList = new ArrayList<SigIDType>();
		for (int i=0;i<sigNames.size();i++){
			sigList.add(new SigIDType(null,Number.class));
		}
		SigIDType st = null;
		ArrayList<ArrayList<SigIDType>> sigIDsTmp = null;
		
		switch (storeType){
		case MONITOR_PROG :
			
			for (SignalInspector sig : this.project.traverseDegradationSignals()){
				// indexOf returns the first match, so a name requested twice fills only its first
				// placeholder. Names that match no signal keep their placeholder.
				int indx = sigNames.indexOf(sig.getName());
				if (indx >= 0){
					st = sigList.get(indx);
					st.setID(pm.degSigIds.get(sig.getName()));st.setType(sig.getDataType());
					if (st.getID() == Long.MIN_VALUE){
						throw new DataStoreInconsistencyException(this,"Degradation signal "+ sig.getName() + " is not defined in the data store");
					}
				}
			}
			
			for (SignalInspector sig : this.project.traverseRULSignals()){
	
				int indx = sigNames.indexOf(sig.getName());				
				if (indx >= 0){
					st = sigList.get(indx);
					st.setID(pm.rulSigIds.get(sig.getName()));st.setType(sig.getDataType());
					if (st.getID() == Long.MIN_VALUE){
						throw new DataStoreInconsistencyException(this,"RUL signal "+ sig.getName() + " is not defined in the data store");
					}
				}
			}
			break;
			
		default :
			
			HashMap<String,Number> obsPredResSigIds =  this.pm.getSigIDs(corrModel.getName(),phase.getName());
			
			for (SignalInspector sig : this.phase.traverseObservedSignals()){
	
				int indx = sigNames.indexOf(sig.getName());				
				if (indx >= 0){
					st = sigList.get(indx);
					st.setID(obsPredResSigIds.get(sig.getName()));st.setType(sig.getDataType());
					if (st.getID() == Long.MIN_VALUE){
						throw new DataStoreInconsistencyException(this,"Obs signal "+ sig.getName() + " is not defined in the data store");
					}
				}
			}
			for (SignalInspector sig : this.phase.traversePredictedSignals()){
	
				int indx = sigNames.indexOf(sig.getName());				
				if (indx >= 0){
					st = sigList.get(indx);
					st.setID(obsPredResSigIds.get(sig.getName()));st.setType(sig.getDataType());
					if (st.getID() == Long.MIN_VALUE){
						throw new DataStoreInconsistencyException(this,"Pred signal "+ sig.getName() + " is not defined in the data store");
					}
				}
			}
			for (SignalInspector sig : this.phase.traverseResidualSignals()){
	
				int indx = sigNames.indexOf(sig.getName());				
				if (indx >= 0){
					st = sigList.get(indx);
					st.setID(obsPredResSigIds.get(sig.getName()));st.setType(sig.getDataType());
					if (st.getID() == Long.MIN_VALUE){
						throw new DataStoreInconsistencyException(this,"Res signal "+ sig.getName() + " is not defined in the data store");
					}
				}
			}
			break;
		}
		
		// Wrapped in a single-group list so callers reach it through get(0), the same layout as
		// the write side.
		sigIDsTmp = new ArrayList<ArrayList<SigIDType>>();
		sigIDsTmp.add(sigList);
		
		return sigIDsTmp;

	}
	
	/**
	 * Null stays null instead of being passed to decodeXMLDoc.
	 */
	private static Object decode(String valTxt){
		return valTxt != null ? UserToolkit.decodeXMLDoc(valTxt) : null;
	}

	/**
	 * Returns the ID and type of the first observed signal of the first enabled phase that has
	 * one. Returns null when an argument is null or no enabled phase has an observed signal. The
	 * inner loop returns on its first pass.
	 */
	public static SigIDType getRefObsSigID(CorrelationModelTraversal cm, ProjectMetaData pm) throws DStoreException{
		
		if (cm == null || pm == null) return null;
	
		for (PhaseTraversal ph : cm.traverseEnabledPhases()){
	
			for (SignalInspector sig : ph.traverseObservedSignals()){
				return new SigIDType(pm.getSigIDs(cm.getName(), ph.getName()).get(sig.getName()), sig.getDataType());
			}
		}
		return null;
	}
	
	
	/**
	 * A signal's data store ID together with a value type code, which picks the numeric or text
	 * tables and the statistics query.
	 */
	public static class SigIDType{
		
		/**
		 * Long.MIN_VALUE marks a signal with no known ID.
		 */
		public long ID;
		// value type code: 0 numeric, 2 string, 1 any other class
		public short type;
		
		public SigIDType(){
		}
		
		public SigIDType(Number idIn, Class<?> typeIn){
			this.setID(idIn);
			this.setType(typeIn);
		}

		public long getID() {
			return ID;
		}

		/**
		 * A null ID becomes Long.MIN_VALUE, which the signal map builders treat as undefined.
		 */
		public final void setID(Number IDin) {
			this.ID = IDin == null ? Long.MIN_VALUE : IDin.longValue();
		}

		public short getType() {
			return type;
		}

		/**
		 * The Number test comes first, so Double.class and Integer.class both give 0, String.class
		 * gives 2, and any other class gives 1.
		 */
		public final void setType(Class<?> type) {
			this.type =  Number.class.isAssignableFrom(type) ? (short) 0  : String.class == type ? (short) 2  :  Integer.class == type || Short.class == type || Long.class == type ? (short) 2 : (short) 1;
		}
		
	}

}
