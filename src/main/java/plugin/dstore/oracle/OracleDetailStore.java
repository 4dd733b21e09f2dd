/*
 * Writes detail records and per-signal top PDB and instance resource values to two Oracle tables
 * through JDBC batch inserts. A write session is opened by startWritingDataPvt, which connects
 * under connectionLock, sets the writing flag and prepares both statements. It is ended by close,
 * which clears the flag and closes the statements. For offline data sets the caller brackets
 * storeData between startWritingData and stopWritingData, and each executed batch is committed.
 * For online data sets storeData opens and closes its own session on every call. All read,
 * statistics and delete operations throw DStoreException.
 */
package plugin.dstore.oracle;

import com.solralia.core.ManagerException;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DetailDataStorage;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.WriteException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.json.JsonGenerationException;
import oracle.cha.json.JsonGenerator;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAUtil;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * Oracle BD Detail datastore implementation
 *
 */
public class OracleDetailStore implements DetailDataStorage {
    
    /**
     * Every severe and finer message of this class goes to this logger.
     */
    private final static Logger log = ORACLE_DSTORE.log;
    
    /*
     * Statements used to write detail records and top PDB / instance resource entries.
     */
    private static final String MONITOR_DETAIL_WRITE_SQL = 
            "INSERT INTO CHA_FTE_DETAILS(DS_ID,DETAIL_KEY,DETAIL_TIMESTAMP,JSON) VALUES(?,?,?,?)";
    
    /**
     * Both top PDB entries and instance-wide resource entries go through this one statement;
     * instance rows bind CON_ID 0 and a null PDB_NAME.
     */
    private static final String MONITOR_TOPPDB_WRITE_SQL =
            "INSERT INTO CHA_CAUSE_SIGNAL_TBL(TIMESTAMP,DS_ID,CON_ID,PDB_NAME,SIGNAL_ID,VALUE) VALUES(?,?,?,?,?,?)";
    
    
    /**
     * The data set identifier
     */
    private final Number dataSetID;
    /**
     * When true, storeData opens and closes a session on each call and
     * startWritingData/stopWritingData do nothing; when false, the caller's start/stop calls own
     * the session and each executed batch is committed explicitly.
     */
    private final boolean onlineDataSet;
    
    /**
     * Volatile; startWritingDataPvt tests and sets it under connectionLock.
     */
    private volatile boolean writing;
    
    /**
     * The metadata for this project.
     */
    private final ProjectMetaData pm;
    
    /**
     * Utility used to connect to the DB
     */
    private final OracleUtil oracleUtil;

    /**
     * Variables used during data writes
     */
    private transient OraclePreparedStatement writeDetailsStmt;
    /**
     * Prepared on the same connection as writeDetailsStmt at session start and shared by
     * storeTopPdbLists and storeInstanceResources.
     */
    private transient OraclePreparedStatement writeTopPdbStmt;
    
    /**
     * Makes the test-and-set of writing together with the connection assignment atomic; close
     * takes the same lock, so a close cannot interleave with a start.
     */
    private final Object connectionLock = new Object();
    private Connection connection;
    
    /**
     * Cap on the entries written per cause signal list; e.g. with a cap of 5 and a list of 8
     * entries, only the first 5 are batched.
     */
    private final int topPdbCount;

    
    /**
     * Create datastore for Oracle
     */
    public OracleDetailStore(ProjectTraversal projectIn, String dataSetName, ProjectMetaData pmIn, 
            OracleUtil oracleUtilIn) throws DStoreException {
        pm = pmIn;
        oracleUtil = oracleUtilIn;
        // Resolved once here and bound as DS_ID into every inserted row of both tables.
        dataSetID = pm.getDataSetID(dataSetName);
        onlineDataSet = pm.isOnlineDataSet(dataSetName,projectIn);
        // Cap read through CHAUtil.getNumericEnv from the ORA_OCHAD_TOPPDB_COUNT setting, with
        // arguments 1, 4096 and 5.
        this.topPdbCount = CHAUtil.getNumericEnv("ORA_OCHAD_TOPPDB_COUNT", 1, 4096, 5 );
    }
    
    
    
    /* ***************************************************************************************************
     * DetailDataStorage interface implementation 
     */
    
    /**
     * @see com.solralia.core.datastore.DetailDataStorage#getProjectIdentifier()
     */
    @Override
    public long getProjectIdentifier() {
        // Long.MIN_VALUE is returned when no project metadata was supplied.
        return (pm != null) ? pm.projectIdentifier : Long.MIN_VALUE;
    }
    
 
    /**
     * @see com.solralia.core.datastore.DetailDataStorage#startWritingData()
     */
    @Override
    public void startWritingData() throws DStoreException {
        // Online data sets get a session per storeData call instead, so nothing is opened here.
        if ( !onlineDataSet ) {
            startWritingDataPvt();
        }
    }
    
    /**
     * 
     * @throws DStoreException
     */
    private void startWritingDataPvt() throws DStoreException {
        synchronized (connectionLock) {
            // A second start while a session is open fails instead of replacing the current
            // connection.
            if ( writing == true )
                throw new DataStoreBusyException(this,"Oracle phase data store is busy");
            // The connection is made before the flag is set, so if connect throws, writing stays
            // false and a later start is not reported busy.
            this.connection = oracleUtil.connect();
            this.writing = true;
        }
        
        // Statements are prepared outside the lock; on failure close resets writing and closes
        // whatever was prepared, and both errors are gathered into one WriteException.
        try {
            this.writeDetailsStmt = (OraclePreparedStatement) connection
                    .prepareStatement(MONITOR_DETAIL_WRITE_SQL);
            this.writeTopPdbStmt = (OraclePreparedStatement) connection
                    .prepareStatement(MONITOR_TOPPDB_WRITE_SQL);
            
        } catch ( SQLException se ) {
            ManagerException me = new ManagerException(this);
            me.addException(se);
            try {
                this.close();
            }
            catch( DStoreException de ) {
                me.addException(de);
            }
            throw new WriteException(this,"Error initializing data write",me);
        }
        
    }
    
    /**
     * @see com.solralia.core.datastore.DetailDataStorage#stopWritingData()
     */
    @Override
    public void stopWritingData() throws DStoreException {
        // Online sessions are closed in storeData's finally block, not here.
        if ( !onlineDataSet ) {
            close();
        }
    }
    
    private void stopWritingDataPvt() throws DStoreException {
        // With no open session the method returns at once, so repeated close calls do nothing.
        if ( writing ) {
            writing = false;
        }        
        else {
            return;
        }

        // Failures are collected so that the second statement is still closed when closing the
        // first one throws.
        ManagerException me = new ManagerException(this);
        
        try {
            if (writeDetailsStmt != null) {
                writeDetailsStmt.close();
                // Nulled only after a successful close; a statement whose close threw keeps its
                // reference.
                writeDetailsStmt = null;
            }
        } catch (SQLException se) {
            me.addException(se);
        }

        try {
            if (writeTopPdbStmt != null) {
                writeTopPdbStmt.close();
                writeTopPdbStmt = null;
            }
        } catch (SQLException se) {
            me.addException(se);
        }

        // All collected statement-close failures are reported together as one DisconnectException.
        if (me.isExceptionRaised()) {
            throw new DisconnectException(this, me);
        }
        
    }
    
    
    /**
     * This implementation not supported
     */
    @Override
    public int getNumDataPoints() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    
    /*
     * This implementation not supported 
     */
    @Override
    public DataStatisticBase getStats(String signalName)
            throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }
    
    
    /**
     * This implementation not supported 
     */
    @Override
    public void startReadingData(ArrayList<String> sigNames) throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    
    /**
     * This implementation not supported 
     */
    @Override
    public DataPoint getNext() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }


    /**
     * This implementation not supported 
     */
    @Override
    public DataBlock getBlock(int start, int stop) throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }
    
    
    /**
     * This implementation not supported 
     */
    @Override
    public boolean isEndOfData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }
    
    
    /**
     * Like the other read operations, this always throws.
     */
    @Override
    public void stopReadingData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }



    /**
     * @see com.solralia.core.datastore.DetailDataStorage#close()
     */
    @Override
    public void close() throws DStoreException {
        // Uses the same lock as startWritingDataPvt, so clearing the flag cannot race with a new
        // session being set up.
        synchronized ( connectionLock ) {
            stopWritingDataPvt();
        }       
   }

    
    /**
     * Deletion is not supported and always throws.
     */
    @Override
    public void deleteData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }



    /**
     * @see com.solralia.core.datastore.DetailDataStorage#flush()
     */
    @Override
    public void flush() throws DStoreException {
    }




    /*
     * ===========================================================================================================
     * Write methods for Oracle Results data
     * ===========================================================================================================
     */
    /**
     * Write the detail data points
     * 
     * @see com.solralia.core.datastore.DetailDataStorage#storeData(com.solralia.core.daccess.DataPoint)
     */
    @Override
    public void storeData (DataPoint obs) throws DStoreException {
        
        if ( onlineDataSet ) {
            // Each online point opens its own session; if one is already open, this throws
            // DataStoreBusyException before anything is written.
            startWritingDataPvt();
        }
                
        try {
            if ( obs != null ) {
                DetailStore ds = obs.getDetailStore();
                if ( ds != null ) {
                    // The data point's time is taken as epoch milliseconds.
                    Timestamp ts = new Timestamp(obs.getTime().longValue());
                    // flag 1: detail records, flag 2: top PDB lists and instance resources
                    if ( ds.isFlagSet(1)) {
                        storeDetails(ds,ts);
                    }
                    if ( ds.isFlagSet(2)) {
                        // Both writers share writeTopPdbStmt, and each one executes its own batch
                        // before returning, so their rows are never mixed in one batch.
                        storeTopPdbLists(ds,ts);
                        storeInstanceResources(ds,ts);
                    }
                }
            }
        
        } catch (SQLException se) {
            // SQL errors are wrapped; the finally block still ends an online session when writing
            // fails.
            throw new WriteException(this,se);
        } finally {
            if ( onlineDataSet ) {
                close();
            }            
        }
    }
    
    /**
     * Walks each cause signal's list in order and batches up to topPdbCount entries, taking
     * SIGNAL_ID from each entry's own cause signal rather than from the map key. One executeBatch
     * covers all lists. A null store only logs, and a null map writes nothing.
     */
    private void storeTopPdbLists(DetailStore details, Timestamp ts) throws SQLException {
        boolean wroteBatch = false;
        
        if ( details != null ) {

            Map<CauseSignal,ArrayList<TopTargetBySignal>> map = details.pdbTopLists();
            if ( map != null ) {
                for (ArrayList<TopTargetBySignal> list : map.values()) {
                    int count = 0;
                    int type = 0;
                    for (TopTargetBySignal t : list) {
                        type = t.getCauseSignal().getID();
                        writeTopPdbStmt.setTIMESTAMP(1, new TIMESTAMP(ts));
                        writeTopPdbStmt.setNUMBER(2, new NUMBER (dataSetID));
                        writeTopPdbStmt.setNUMBER(3, new NUMBER (t.getConId()));
                        writeTopPdbStmt.setString(4, t.getPdbName());
                        writeTopPdbStmt.setNUMBER(5, new NUMBER (type));
                        writeTopPdbStmt.setNUMBER(6, new NUMBER (t.getValue()));
                        writeTopPdbStmt.addBatch();
                        wroteBatch = true;
                        count += 1;
                        // The check follows addBatch, so the count never exceeds the cap; with a
                        // cap of 5 the loop breaks right after the fifth entry.
                        if ( count >= this.topPdbCount ) {
                            break;
                        }
                    }
                    
                    
                    
                    // type stays 0 in this message when a list is empty.
                    if ( log.isLoggable(Level.FINER) ) {
                        log.finer(String.format("%d top entries written for resource type=%d", count, type) );
                    }
                    
                }
            }
        }
        else {
            log.severe("Detail store is null.");
        }
        
        // The batch is executed only if something was added; the commit happens only for offline
        // data sets.
        if ( wroteBatch ) {
            writeTopPdbStmt.executeBatch();
            if ( !onlineDataSet ) {            
                this.connection.commit();
            }
        }
    }
    

    /**
     * Batches one row per entry of allInstanceResources, with no cap, then executes and, for
     * offline sets, commits.
     */
    private void storeInstanceResources(DetailStore details, Timestamp ts) throws SQLException {
        boolean wroteBatch = false;
        int count = 0;
        
        if ( details != null ) {
            
            Map<CauseSignal,Double> map = details.allInstanceResources();
            if ( map != null ) {
                for (CauseSignal s : map.keySet()) {
                    writeTopPdbStmt.setTIMESTAMP(1, new TIMESTAMP(ts));
                    writeTopPdbStmt.setNUMBER(2, new NUMBER (dataSetID));
                    // CON_ID 0 and a null PDB name mark these rows as instance-wide within the
                    // shared table.
                    writeTopPdbStmt.setNUMBER(3, new NUMBER (0));
                    writeTopPdbStmt.setString(4, null);
                    writeTopPdbStmt.setNUMBER(5, new NUMBER (s.getID()));
                    writeTopPdbStmt.setNUMBER(6, new NUMBER (map.get(s)));
                    writeTopPdbStmt.addBatch();
                    wroteBatch = true;
                    count += 1;
                }
                
                if ( log.isLoggable(Level.FINER) ) {
                    log.finer(String.format("%d instance resource entries written", count) );
                }
                
            }
        }
        else {
            log.severe("Detail store is null.");
        }
        
        if ( wroteBatch ) {
            writeTopPdbStmt.executeBatch();
            if ( !onlineDataSet ) {            
                this.connection.commit();
            }
        }
    }

    
    /**
     * Turns each allDetails entry into one row, using the map key as DETAIL_KEY and the inner map
     * serialized to JSON. An entry whose JSON generation fails is logged and skipped, while the
     * remaining entries are still batched and executed.
     */
    private void storeDetails(DetailStore details, Timestamp ts) throws SQLException {
        boolean wroteBatch = false;
        int count = 0;
        if ( details != null ) {
            Map<String,Map<String,Object>> map = details.allDetails();
            for (Map.Entry<String,Map<String,Object>> e : map.entrySet()) {
                try {
                    String json = mapToJson(e.getValue());
                    writeDetailsStmt.setNUMBER(1, new NUMBER(dataSetID));
                    writeDetailsStmt.setString(2, e.getKey());
                    writeDetailsStmt.setTIMESTAMP(3, new TIMESTAMP(ts));
                    writeDetailsStmt.setString(4, json);
                    writeDetailsStmt.addBatch();
                    wroteBatch = true;
                    count += 1;
                    
                }catch ( JsonGenerationException ex ) {
                    log.severe("Failed to convert map to JSON.");
                }
            }
            
            if ( log.isLoggable(Level.FINER) ) {
                log.finer(String.format("%d detail records written", count) );
            }
        
        }
        else {
           log.severe("Detail store is null.");
        }
        
        if ( wroteBatch ) {
            this.writeDetailsStmt.executeBatch();
            if ( !onlineDataSet ) {            
                this.connection.commit();
            }
        }
        
    }
    

    /**
     * The generator writes into an in-memory buffer; toString decodes those bytes with the
     * platform default charset.
     */
    private String mapToJson(Map map) throws JsonGenerationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator generator = new JsonGenerator(map);
        generator.generate(out);
        return out.toString();
    }

    
}
