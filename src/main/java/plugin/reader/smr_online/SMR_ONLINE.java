package plugin.reader.smr_online;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAUtil;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 *
 * A Plugin that reads the simplified AWR C object and returns DataPoints with
 * database statistics and wait events. Configuration (plugin config) properties
 * are input which specify the database and instance along with a sampling
 * interval and Rule Set. These properties must be
 * converted to config objects via the constructor and get/set methods
 *
 */
public class SMR_ONLINE extends OnlineDataReader implements SignalConsumer, Serializable {

// =============================================
// CONSTANTS:
// =============================================
//
private static final Logger LOG = Logger.getLogger(SMR_ONLINE.class.getPackage().getName());

private static final String DESCRIPTION = "Shared File Online Reader";
private static final String DATA_DESCRIPTION = "Database Wait Events";

private static final Integer MSEC_PER_SEC       = 1000;
private static final Integer DEFAULT_SAMPLE_SEC = 10;
private static final Integer SLEEP_MAX_MSEC     = 1000;
/**
 * This exact value also passes through createDataPoint unchanged when negative.
 */
private static final Double  DEFAULT_MISSING_VALUE = -9999D;

private static final String  HOSTNAME           = "HOSTNAME";
private static final String  INSTANCE           = "INSTANCE";
private static final String  DATABASE           = "DATABASE";
private static final String  SAMPLE_SEC         = "SAMPLE_SEC";
private static final String  RULE_SET           = "RULE_SET";
private static final String  MISSING            = "MISSING_VALUE";

private static final Integer INVALID_RULE_SET   = 0;
private static final Integer DEFAULT_RULE_SET   = INVALID_RULE_SET;

private static final int   STAT_UPDATE_MSEC     = 300_000;  //ms for stats
private static final int   ON_TIME_LIMIT_MSEC  = 1000;      //ms for ontime

/**
 * Stats map characters: '-' no sample, '.' on time, '+' late, '*' lost, '#' exception.
 */
private static final char  STAT_CHAR_UNUSED       = '-';
private static final char  STAT_CHAR_ON_TIME      = '.';
private static final char  STAT_CHAR_DELAYED      = '+';
private static final char  STAT_CHAR_LOST         = '*';
private static final char  STAT_CHAR_EXCEPTION    = '#';

private static final String PDB_CONTAINER_KEY = "CONID:";
private static final String PDB_NAME_KEY      = "name";
private static final String PDB_CONID_KEY     = "con_id";

/**
 * con_id 0 keys the instance-level EWMA.
 */
private static final int    CDB_CONID         = 0;

// =============================================
// INSTANCE VARIABLES:
// =============================================
//
private transient CLSCHNative   clsch = null;

private transient String   hostname = "",
                           instance = "",
                           database = "";

private transient int      numberOfCPUs = 1;
private transient int      topPdbCount = 1;

private transient Double   missingValue = DEFAULT_MISSING_VALUE;

private transient int      currRuleSet = INVALID_RULE_SET;
private transient int      osRuleSet   = INVALID_RULE_SET;

/**
 * These flags are written by close() and read by the sampling loop, so they are volatile.
 */
private transient volatile boolean connOpenFlag = false;
private transient volatile boolean stopReadFlag = false;

private transient volatile AtomicIntegerArray selectedStreamMap = null;

private transient volatile Configuration theConfig = null;

// this array holds available DataStreams (from CLSCH)
private transient volatile ArrayList<DataStream> dataStreams = new ArrayList<>();

// Signal CrossBar Switch
private transient SignalCrossbarSwitch crossbarSwitch = null;
private transient Map<String,Double> externalMetrics = new HashMap<>();

// ============================================================================= 
// Maps, collections and more for TopPDB
private transient CauseSignalEwma causeSignalEwma = new CauseSignalEwma();
private transient Map<CauseSignal, Double> pdbSumValues = new EnumMap<>(CauseSignal.class);


// =============================================
// Instance Variables for Statstracker:
// =============================================
private transient char[] statsCharmap;
private transient int    sampleMSec;
private transient int    expectedInterval;
private transient long   statEndTimestamp;
private transient long   statStartTimestamp;

// =============================================
// PUBLIC METHODS:
// =============================================
//
public SMR_ONLINE() {

    // This method must create the configuration object of a plugin and
    // instantiate properties that are passed as input

    { // Plugin configuration properties : name, type & defaults
        theConfig = new Configuration();

        theConfig.add(HOSTNAME, String.class, "");
        theConfig.add(INSTANCE, String.class, "");
        theConfig.add(DATABASE, String.class, "");
        theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        theConfig.add(RULE_SET,   Integer.class, DEFAULT_RULE_SET);
        theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);
    }
    
    // The default top PDB number is 5.
    topPdbCount = CHAUtil.getNumericEnv("ORA_OCHAD_TOPPDB_COUNT", 1, 4096, 5);

    // Initialize MgmtDB utility
    try {
        // Construction only; a failure is logged and the reader is still usable.
        new CHAMgmtdbUtil();
    } catch (SoftwareModuleException | NotExistsException e) {
        String mesg = String.format("MGMTDB utility initialization failed with:%n%s%n", e.toString());
        LOG.log(Level.SEVERE, mesg);
    }
}

// Individual config get-set functions

public String getHostname() { return (String) theConfig.getObject(HOSTNAME); }

public void setHostname(String hostname) throws Exception {
    theConfig.setObject(HOSTNAME, hostname);
}

public String getInstance() { return (String) theConfig.getObject(INSTANCE); }

public void setInstance(String instance) throws Exception {
    theConfig.setObject(INSTANCE, instance);
}

public String getDBName() { return (String) theConfig.getObject(DATABASE); }

public void setDBName(String dbname) throws Exception {
    theConfig.setObject(DATABASE, dbname);
}

public Integer getSampleSec() { return (Integer) theConfig.getObject(SAMPLE_SEC); }

public void setSampleSec(Integer sampleSec) throws Exception {

    // Values below 1 become 1, and null cannot be unboxed.
    sampleSec = (sampleSec < 1 ? 1 : sampleSec);
    theConfig.setObject(SAMPLE_SEC, sampleSec);
}

public Integer getRuleSet() { return (Integer) theConfig.getObject(RULE_SET); }

public void setRuleSet(Integer ruleSet) throws Exception {

    // Values below 1 become 1, so INVALID_RULE_SET can never be configured.
    ruleSet = (ruleSet < 1 ? 1 : ruleSet);
    theConfig.setObject(RULE_SET, ruleSet);
}

public Double getMissingValue() { return (Double) theConfig.getObject(MISSING); }

public void setMissingValue(Double missingValue) throws Exception {
    theConfig.setObject(MISSING, missingValue);
}

@Override
public ArrayList<String> getConfigNames() { return theConfig.getNames(); }

@Override
public ArrayList<Class<?>> getConfigTypes() { return theConfig.getTypes(); }

@Override
public ArrayList<Object> getConfigs() { return theConfig.getConfigs(); }

@Override
public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
    try {
        theConfig.setConfigs(configs);
    } catch (Exception e) {
        String mesg = String.format("Failed to set config. Exception '%s'", e.toString());
        LOG.log(Level.SEVERE, mesg);
        throw new PluginConfigurationException(this,"Failed to set config.",e);
    }
}

// return plugin description

@Override
public String getDescription() { return DESCRIPTION; }

@Override
public String getDataDescription() throws ReaderException { return DATA_DESCRIPTION; }


/**
 * Return list of the DataStreams.
 */
@Override
public ArrayList<DataStream> getDataStreams() throws ReaderException {

    // Initialize connection with CLSCH if not done earlier
    initClsch();

    // Streams are built once and cached; later calls return the same list.
    if ( dataStreams.isEmpty() ) {

        // get stream list from CLSCH
        ArrayList<String> streamList = getStreamListFromClsch();

        // create DataStream objects and add to dataStreams list
        for ( String streamName : streamList ) {
            DataStream dStream = new DataStream();

            dStream.setName        (streamName);
            dStream.setDescription (streamName);
            dStream.setDataType    (Double.class);

            dataStreams.add(dStream);
        }

        dataStreams.trimToSize();
    }

    // return the data streams if available
    return dataStreams;
}

@Override
public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn) throws ReaderException {

    selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());
    ArrayList<DataStream> streams = getDataStreams();

    for (int i = 0; i < selectedStreamsIn.size(); ++i ) {
        // Position j in a DataPoint holds stream selectedStreamMap[j] of getDataStreams(). Each
        // selected stream must be present there, or indexOf stores -1.
        selectedStreamMap.set(i,streams.indexOf(selectedStreamsIn.get(i)));
    }

    super.setSelectedStreams(selectedStreamsIn);
}

/**
 * Open data access, and put DataPoint objects in the provided queue
 * until the reader is closed.
 */
@Override
public void open(BlockingQueue<DataPoint> queue) throws ReaderException {

    Map<String, Map<String, Object>> oldValues = new HashMap<>();
    Set<String> skipList = new HashSet<>();

    boolean firstSample = true;
    long lastTimestamp = 0;
    
    // Read configs that may have changed
    sampleMSec = getSampleSec() * MSEC_PER_SEC;
    missingValue = getMissingValue();
    hostname = getHostname();
    instance = getInstance();
    database = getDBName();
    // The rule set current at open is used to register for signals.
    osRuleSet = currRuleSet;

    registerAsSignalConsumer();
    
    connOpenFlag = true;
    // The stop flag is cleared here, so a close() before this point has no effect on this open.
    stopReadFlag = false;

    // at least one slot, for intervals longer than the stats window
    statsCharmap = new char[Math.max(1, STAT_UPDATE_MSEC/sampleMSec)];
    
    initStats();
    skipList.add(PDB_NAME_KEY);
    skipList.add(PDB_CONID_KEY);
    // TODO: Store stat indexes in a configuration file
    skipList.add("6");
    skipList.add("9");
    skipList.add("10");

    LOG.log(Level.INFO, String.format("Start monitoring db '%s' inst '%s' on host '%s'",
            database, instance, hostname));

    // Sampling loop
    while ( !stopReadFlag ) {
        try {
            // Get time stamp
            long timestamp = sleepSampleInterval();
            // This check keeps a close() issued during the sleep from taking one more sample.
            if ( stopReadFlag )
                break;
            
            // Get sample
            SampleRecord sample = sampleSMR(timestamp);
            
            // Increase stats on each sucess
            computeStats(false);
            firstSample = false;

            // Compute/Store sums/average per second
            if ( lastTimestamp == 0 ) { // First sample - compute and store values
                // This must run before the top-PDB and instance steps, since computeResource reads
                // the per-second rates it leaves in the sample.
                diffPerSec(sample, PDB_CONTAINER_KEY, skipList, oldValues, 0);
            } else { // Second and later sample - compute difference per second
                diffPerSec(sample, PDB_CONTAINER_KEY, skipList, oldValues, timestamp - lastTimestamp);
            }
            lastTimestamp = timestamp;

            // Create topPDBs
            createTopPDBLists(sample);
            // Add CDB resource usage
            addInstanceResourceUsage(sample);

            // Create datapoint
            DataPoint dataPt = createDataPoint(timestamp, sample);
            queue.put(dataPt);
            
            LOG.log(Level.FINER,"Sample loop: Sample ok.");
        } catch (Exception e) {
            computeStats(true);
            // After a failure the next sample rebases instead of computing a rate across the gap.
            lastTimestamp = 0;
            // Only the first failure before any success is logged at INFO; later ones are logged
            // as warnings.
            if (firstSample) {
                LOG.log(Level.INFO, "Sample loop: First sample skipped.");
                firstSample = false;
            } else {
                LOG.log(Level.WARNING, String.format("Sample loop: Got exception '%s'", e.toString()), e);
                LOG.log(Level.WARNING, "Exception ignored.");
            }
        }
    }

    LOG.log(Level.INFO, String.format("Stop monitoring db '%s' inst '%s' on host '%s'",
            database, instance, hostname));

    printStatsmap();
    connOpenFlag = false;
    stopReadFlag = false;
    deRegisterAsSignalConsumer();
}

/**
 * Register as consumer
 */
private void registerAsSignalConsumer() {
    crossbarSwitch = SignalCrossbarSwitch.getSwitch();
    registerSignal("num_cpus", 1.0);
    registerSignal("num_pcpus", 1.0);
    registerSignal("physmem_available",1.0);
}

/**
 * Register a signal and handle exceptions if any.
 * 
 * @param signalName
 * @param defaultValue default metric value if it's not already set
 */
private void registerSignal(String signalName, double defaultValue) {
    try {
        // A value already held is kept; after deregistration the map is empty, so each open starts
        // from the defaults.
        if (!externalMetrics.containsKey(signalName)) {
            externalMetrics.put(signalName, defaultValue);
        }
        // CLSCH gets a value before the first callback can arrive. Failures are only logged, so
        // open continues without that signal.
        clsch.setExternalMetric(signalName, externalMetrics.get(signalName));
        crossbarSwitch.registerConsumer(this, signalName, osRuleSet);
        
    } catch (CrossbarSwitchException ex) {
        LOG.log(Level.SEVERE, "Failed to register signal " + signalName, ex);
    } catch (Exception ex) {
        LOG.log(Level.SEVERE, "Failed to set value for " + signalName, ex);
    }
}

private void deRegisterAsSignalConsumer() {
    if (crossbarSwitch != null) {
        try {
            crossbarSwitch.deRegisterConsumer(this);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to deregister consumer", ex);
        }
        crossbarSwitch = null;
        // Clearing here makes the next open start from default metric values.
        externalMetrics.clear();
    }
}

@Override
public boolean isOpen() { return connOpenFlag; }

@Override
public void close() throws ReaderException {

    // stop reading and close connection if it is open
    // may not be closed immediately since we have to exit read method

    if (connOpenFlag) {
        // This only sets the flag; open() leaves its loop within about a second and then resets
        // both flags.
        stopReadFlag = true;
    }
}

// =============================================
// PRIVATE METHODS:
// =============================================
//
private void initClsch() throws ReaderException {
    SignalConfigurator config = new SignalConfigurator();

    try {
        // The native context is created once and reused across opens.
        if (clsch == null) {
            clsch = new CLSCHNative();
            clsch.initDbContext();
            theConfig.resetHasChanged();
        }

        // The default rule set equals INVALID_RULE_SET, and setRuleSet never stores below 1. So
        // signals are only loaded once a rule set is configured, and reloaded whenever it changes.
        if (getRuleSet() != currRuleSet) {
            clsch.clearSignals();
            config.readSignals(clsch,getRuleSet());
            currRuleSet = getRuleSet();
            theConfig.resetHasChanged();
        }
    } catch (Exception e) {
        String mesg = String.format("Failed to initialize clsch. Exception '%s'", e.toString());
        LOG.log(Level.SEVERE, mesg);
        throw new ReaderException(this,"Failed to initialize clsch.",e);
    }
}

private void exitClsch() throws Exception {
    if ( clsch != null ) {
        clsch.exitDbContext();
        clsch = null;
        dataStreams = null;
    }
}

private ArrayList<String> getStreamListFromClsch() throws ReaderException {

    hostname = (String) theConfig.getObject(HOSTNAME);
    instance = (String) theConfig.getObject(INSTANCE);

    try {
        return clsch.getDbStreamList(hostname, instance);
    } catch (Exception e) {
        String mesg = String.format("Failed to get stream list from clsch. Exception '%s'", e.toString());
        LOG.log(Level.SEVERE, mesg);
        throw new ReaderException(this,"Failed to get stream list from clsch.",e);
    }
}

/**
 * Sleep from now to next sample time
 *    - Current time in milliseconds.
 *    - Next timestamp is a multiple of the sampling interval.
 *    - Check every SLEEP_MAX_MSEC to see if we've been stopped.
 * @return Next individual sample timestamp in milliseconds.
 */
private long sleepSampleInterval() {
    long now = System.currentTimeMillis();
    // Samples land on whole multiples of the interval. With now = 12_345 and 10_000 ms, next is
    // 20_000. A time already on a boundary waits a full interval.
    long next = ((now/sampleMSec)*sampleMSec)+sampleMSec;
    long sleeptime = next - now;
    
    while (sleeptime > 0 && !stopReadFlag) {
        // Sleep in slices of at most SLEEP_MAX_MSEC, so a close() is noticed within about a
        // second.
        sleeptime = (sleeptime > SLEEP_MAX_MSEC ? SLEEP_MAX_MSEC : sleeptime);
                
        try {
            // An interrupt only ends the current slice; the remaining time is recomputed from the
            // clock.
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
        }
        
        now = System.currentTimeMillis();
        sleeptime = next - now;
    }
    
    // This returns the scheduled time rather than the wake-up time, so timestamps stay on the grid
    // even when sleep overruns.
    return next;
}

/**
 * Take one Oracle WR sample from CLSCH for current configured host/instance.
 * 
 * @param timestamp - Sample timestamp
 * @return Current sample
 * @throws ReaderException
 * @throws Exception 
 */
private SampleRecord sampleSMR(long timestamp) throws ReaderException, Exception {
    long start = System.currentTimeMillis();
    
    // Pass the current external signal metrics to CLSCH
    for (String signal : externalMetrics.keySet()) {
        // Every held metric is resent each sample, so callback values reach CLSCH at the next
        // sample.
        clsch.setExternalMetric(signal, externalMetrics.get(signal));
    }

    SampleRecord aSample = clsch.getDbSample(hostname, instance);
    LOG.log(Level.FINEST, String.format("DB sampling took %d msec.", System.currentTimeMillis()-start));

    return aSample;
}

/**
 *
 * An overview of this function, it's parameters and logic:
 *
 * The sample object has a details structure. The
 * map has a name and a value that is either a number (Integer, Long, BigInteger,
 * Float or Double) or a String. These are provided to the visualizer through the
 * details window. Numeric values of the details matching keyPattern and of the
 * statistics are turned into per second rates, except those in the skip list.
 * Entries without a previous value are removed from the sample.
 *
 */
private void diffPerSec(SampleRecord sample, String keyPattern, Set<String> skipList,
                        Map<String, Map<String, Object>> oldValues, long intervalMSec) {

    // Save a copy of the old values
    Map<String,Map<String,Object>> savedOldValues = new HashMap<>();
    // Snapshot taken because oldValues is cleared and refilled with this sample's raw values
    // below.
    savedOldValues.putAll(oldValues);

    // Reset old values
    oldValues.clear();

    // Get current details.
    Map<String,Map<String,Object>> allDetails = sample.getDetails();
    
    // Walk the details structure and update values
    Iterator<String> iter = allDetails.keySet().iterator();
    while (iter.hasNext()) {
        String outerKey = iter.next();

        if (outerKey.startsWith(keyPattern)) {
            Map<String,Object> current  = allDetails.get(outerKey);
            Map<String,Object> previous = savedOldValues.get(outerKey);
    
            diff(outerKey, previous, current, skipList, oldValues, intervalMSec);
            
            // With no previous values or on the first sample no rate exists, so the raw entry is
            // dropped from the map getDetails returned. Its values stay in oldValues for next
            // time.
            if (intervalMSec == 0 || previous == null) {
                iter.remove();
            }
        }
    }

    // Update the statistics
    String outerKey = "_INSTANCE_";
    Map<String,Object> current  = sample.getStatistics();
    Map<String,Object> previous = savedOldValues.get(outerKey);

    diff(outerKey, previous, current, skipList, oldValues, intervalMSec);

    if (intervalMSec == 0 || previous == null) {
        sample.clearStatistics();
    }
}

/**
 * Compute difference for on set of stats or details.
 * 
 * @param outerKey - Used to know which map to get the key name if set
 * @param previous - previous values
 * @param current  - current values
 * @param skipList - list of values to not difference
 * @param oldValues - new old values for next time
 * @param intervalMSec - interval between both values
 */
private void diff(String outerKey, Map<String,Object> previous, Map<String,Object> current, Set<String> skipList,
                  Map<String, Map<String, Object>> oldValues, double intervalMSec) {
    double intervalSec = intervalMSec / MSEC_PER_SEC;
    
    
    
    if (intervalMSec == 0 || previous == null) {
        // We need our old values for next time
        oldValues.put(outerKey,current);
    } else {
        // Delta case - compute delta
        Map<String,Object> newPrevious = new HashMap<>();
        newPrevious.putAll(current);
        oldValues.put(outerKey,newPrevious);

        for (String k : current.keySet()) {
            Object value = current.get(k);

            // Strings and skip-list keys keep their raw values; the skip list holds the PDB name,
            // the con_id and stat indexes 6, 9 and 10.
            if (!(value instanceof String) && !skipList.contains(k)) {
                Double cv = asDouble(value);
                Double pv = asDouble(previous.get(k));
                double diff = 0.;
                
                if (cv != null && pv != null) {
                    // For example, 1500 now and 1000 before over 10_000 ms gives 50 per second. A
                    // decrease is clamped to 0, and a non-numeric or absent value on either side
                    // gives 0.
                    diff = (cv - pv) / intervalSec;
                    if (diff < 0) {
                        diff = 0;
                    }
                }
                current.put(k,diff);
            }
        }
    }
}

/**
 * Populate topPDB lists.
 * @param sample 
 */
private void createTopPDBLists(SampleRecord sample) {
    Map<String,Map<String,Object>> allDetails = sample.getDetails();
    
    // Initialize lists of topPDB 

    // Foreach PDB 
    //   Foreach metric
    //      Calculate value
    //      Look for min value and position in topList
    //      If value > min 
    //         Replace min value and recompute new min value
    //      If topList smaller than topPDB
    //         Add to the topList and recompute min value
    causeSignalEwma.beginUpdate();
    // Sums are rebuilt each sample from the PDBs seen in it.
    pdbSumValues.clear();
    for (String key : allDetails.keySet()) {
        if (key.startsWith(PDB_CONTAINER_KEY)) {
            
            // Get mandatory properties.
            Map<String,Object> pdbDetails = allDetails.get(key);
            
            // Get PDB name
            Object o = pdbDetails.get(PDB_NAME_KEY);
            if (o == null) {
                LOG.log(Level.WARNING, "TOPPDB: PDB name is null.");
                continue;
            } else if (!(o instanceof String)) {
                LOG.log(Level.WARNING, String.format("TOPPDB: name is a %s",o.getClass().getName()));
                continue;
            }
            String pdbName = (String)o;
            
            
            // Get PDB con_id
            Object idObj = pdbDetails.get(PDB_CONID_KEY);
            int conID;
            if (idObj == null) {
                LOG.log(Level.WARNING, "TOPPDB: con_id is null.");
                continue;
            } else if (idObj instanceof Double) {
                conID = ((Double)idObj).intValue();
            } else if (idObj instanceof Integer) {
                conID = ((Integer)idObj);
            } else if (idObj instanceof String) {
                // A non-numeric con_id throws here, and the open loop counts the whole sample as
                // an exception.
                conID = Integer.parseInt((String)idObj);
            } else {
                LOG.log(Level.WARNING, String.format("TOPPDB: con_id is a %s",idObj.getClass().getName()));
                continue;
            }

            // Update topPDB values
            for (CauseSignal signal : CauseSignal.values()) {
                // Lists are created on demand and stored in the sample, so later signals and PDBs
                // append to the same list.
                ArrayList<TopTargetBySignal> topLIST = sample.getPdbTopList(signal);
                if (topLIST == null) {
                    topLIST = new ArrayList<>();
                    sample.putPdbTopList(signal, topLIST);
                }

                addTopPDB(topLIST,signal,pdbDetails,pdbName,conID);
            }
        }
    }
    
    causeSignalEwma.endUpdate();
    
    // Make sure topLIST isn't more than topPDB elements
    sortTopLists(sample);
}

private void sortTopLists(SampleRecord sample) {

    Map<CauseSignal, ArrayList<TopTargetBySignal>> map = sample.getAllPdbTopLists();
    for (ArrayList<TopTargetBySignal> list : map.values()) {
        // This keeps the topPdbCount largest values, and the result is not ordered. With a count
        // of 2 and values 3,1,5,4: 5 replaces 1, then 4 replaces 3, leaving 4,5. An equal value
        // does not displace an earlier one.
        if (list.size() > topPdbCount) {
            ArrayList<TopTargetBySignal> topList = new ArrayList<>();
            int minIdx = -1;

            for (TopTargetBySignal t : list) {
                if (topList.size() < topPdbCount) {
                    topList.add(t);
                    if (topList.size() == topPdbCount) {
                        minIdx = minIndex(topList);
                    }
                } else if (t.getValue() > topList.get(minIdx).getValue()) {
                    topList.set(minIdx,t);
                    minIdx = minIndex(topList);
                }
            }

            list.clear();
            list.addAll(topList);
        }        
    }
}

/**
 * Returns the first index of the smallest value; list must be non-empty.
 */
private int minIndex(List<TopTargetBySignal> list) {
    int idx = 0;
    int minI = 0;
    double minVal = list.get(0).getValue();
    for (TopTargetBySignal t : list) {
        if (t.getValue() < minVal) {
            minVal = t.getValue();
            minI = idx;
        }
        idx++;
    }
    
    return minI;
}

/**
 * 
 * @param sample 
 *   - sample.statistics must contain results from sampleSMR
 */
private void addInstanceResourceUsage(SampleRecord sample) {
    // Set CDB con_id = 0
    if (!sample.getStatistics().isEmpty()) {
        for (CauseSignal signal : CauseSignal.values()) {
            double cdbValue = computeResource(signal, sample.getStatistics());
            // The instance total uses con_id 0 in the same EWMA store as the PDBs.
            Ewma ewma = causeSignalEwma.get(CDB_CONID, signal);
            cdbValue = ewma.addValue(cdbValue);

            Double pdbValue = pdbSumValues.get(signal);
            if (pdbValue != null) {
                // The instance value is never below the sum of the PDB values for that signal.
                cdbValue = Math.max(cdbValue, pdbValue);
            }

            cdbValue = signal.cutValue(cdbValue);
            sample.putInstanceResource(signal, cdbValue);
        }
    }
}

private void addTopPDB(ArrayList<TopTargetBySignal> topList, CauseSignal signal, Map<String,Object> pdbDetails, String name, int conid) {

    // Calculate resource usage
    double value = computeResource(signal, pdbDetails);
    
    // Apply PDB EWMA
    Ewma ewma = causeSignalEwma.get(conid, signal);
    value = ewma.addValue(value);
    
    // Cut low
    value = signal.cutValue(value);

    // If high enough, add to list and pdb sum
    if (value > 0) {
        topList.add(new TopTargetBySignal(database,hostname,name,conid,signal,value));
        addToPDBSum(signal, value);
    }
}

private void addToPDBSum(CauseSignal signal, double value) {
    Double sumValue = pdbSumValues.get(signal);
    if (sumValue == null) {
        sumValue = value;
    } else {
        sumValue = sumValue + value;
    }
    pdbSumValues.put(signal, sumValue);
}

/**
 * Sum the values for the statistics corresponding to the CauseSignal,
 * divide by number of CPUs for CPU signal and convert memory to MB.
 * @param s
 * @param stats
 * @return 
 */
private double computeResource(CauseSignal s, Map<String,Object> stats) {
    double value = 0.;
    String[] keys = s.getSignalKeys();
    Double dVal;
    
    for (String key : keys) {
        Object o = stats.get(key);
        
        // A missing or non-numeric key adds nothing and is logged.
        if (o == null) {
            LOG.log(Level.SEVERE, String.format("computeResource: Statistic for %s is null.",key));
        } else if ((dVal = asDouble(o)) == null) {
            LOG.log(Level.SEVERE, String.format("computeResource: Statistic for %s is %s.",key,o.getClass().getName()));
        } else {
            value += dVal;
        }
    }
    
    if (s == CauseSignal.CPU) {
        // numberOfCPUs is kept at 1 or more, so this never divides by zero.
        value /= numberOfCPUs;
    }
    if (s == CauseSignal.MEMORY) {
        // For example, 2_097_152 bytes gives 2.0.
        value /= (1024.*1024.);   // Value is in MB (from bytes)
    }
    
    return value;
}

private Double asDouble(Object v) {
    Double d = null;

    if (v instanceof Double) {
        d = (Double) v;
    } else if (v instanceof Float) {
        d = ((Float)v).doubleValue();
    } else if (v instanceof Integer) {
        d = ((Integer)v).doubleValue();
    } else if (v instanceof Long) {
        d = ((Long)v).doubleValue();
    } else if (v instanceof BigInteger) {
        d = ((BigInteger)v).doubleValue();
    }
    
    return d;
}

/**
 * Convert sample record into a new data point
 *
 *    - Each selected stream is retrieved from the sample record and stored in DataPoint object.
 *    - Missing or invalid values are replaced by the missing value.
 *    - The details structures are copied too.
 */

private DataPoint createDataPoint(long timestamp, SampleRecord sample) throws ReaderException {

    ArrayList<DataStream> allStreams = getDataStreams();
    // setSelectedStreams must have run first; the point has one value per selected stream.
    DataPoint dataPt = new DataPoint(selectedStreamMap.length());
    Map<String,Double> signals = sample.getFTESignals();
    Double aValue;

    dataPt.setTime(timestamp);
    
    for (int j = 0; j < selectedStreamMap.length(); ++j){
        DataStream aStream = allStreams.get(selectedStreamMap.get(j));

        if ((aValue = signals.get(aStream.getName())) == null)
            aValue = missingValue;

        // Negative values become missingValue, except the default missing value, which passes
        // through within 1e-6. For example, -1 becomes missingValue and -9999 is kept.
        if (aValue < 0. && Math.abs(aValue-DEFAULT_MISSING_VALUE) > 1e-6)
            aValue = missingValue;

        dataPt.setVal(aValue, j);
    }

    // ...and copy all details and topPDB lists to the DataPoint
    DetailStore detailStore = dataPt.getDetailStore();
    detailStore.addDetails(sample.getDetails());
    detailStore.addPdbTopLists(sample.getAllPdbTopLists());
    detailStore.addInstanceResources(sample.getAllInstanceResources());

    return dataPt;
}

// External signals notification
@Override
public void signalValueChanged(String signal, int config, Object value) {
    // If the signal is interesting, just keep it. open() should
    // set the signal value to signals of interest.
    if (value != null && value instanceof Double) {
        Double dVal = (Double)value;
        LOG.log(Level.FINE, String.format("Signal changed via callback %s=%f",signal,dVal));
        // Non-Double and non-positive values are ignored. Any positive signal is stored, not only
        // registered ones.
        if (dVal > 0.) {
            try {
                if (signal.equals("num_cpus")) {
                    // The value is truncated, so 0.5 CPUs becomes 0 and then 1.
                    numberOfCPUs = dVal.intValue() <= 0 ? 1 : dVal.intValue();
                    LOG.log(Level.INFO, String.format("OS reader reports: CPUs=%d", numberOfCPUs));
                }
                externalMetrics.put(signal, dVal);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
    }
}

@Override
public void masterFailed(String signal, int config) {
}

// =========================================================================//
// Methods for StatTracker
// =========================================================================//
private void initStats() {
    long now = System.currentTimeMillis();
    
    cleanStatsmap();
    // Window boundaries are aligned to whole 5-minute multiples, e.g. now = 610_000 gives 600_000
    // to 900_000.
    statEndTimestamp = nextEndTime(now);
    statStartTimestamp = statEndTimestamp - STAT_UPDATE_MSEC;
    expectedInterval = intervalForTime(now);
}

private void computeStats(boolean wasException) {
    long now = System.currentTimeMillis();
    long expectedTime = endTimeForInterval(expectedInterval);
    // A sample that just finished belongs to the interval before the one that now lies in. A
    // sample scheduled at 900_000 and done at 900_200 is booked to interval 30.
    int currentInterval = intervalForTime(now) - 1;
    
    if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE,String.format("STATS: Expected interval=%d",expectedInterval));
        LOG.log(Level.FINE,String.format("STATS:  Current interval=%d",currentInterval));
        LOG.log(Level.FINE,String.format("STATS: Expected time=%d",expectedTime));
        LOG.log(Level.FINE,String.format("STATS:  Current time=%d",now));
    }
    
    //
    // Mark lost samples 
    //
    if ( expectedInterval < currentInterval ) {
        for (int i = expectedInterval; i < currentInterval; i++)
            updateStatsmap(STAT_CHAR_LOST, i);
    }
    //
    // Mark current interval
    //
    if (wasException) {
        updateStatsmap(STAT_CHAR_EXCEPTION,currentInterval);
    } else if (now < expectedTime + ON_TIME_LIMIT_MSEC) {
        updateStatsmap(STAT_CHAR_ON_TIME,currentInterval);
    } else {
        updateStatsmap(STAT_CHAR_DELAYED,currentInterval);
    }
    // The next call expects the interval that is running now.
    expectedInterval = intervalForTime(now);
}

private long nextEndTime(long now) {
    return ((now/STAT_UPDATE_MSEC)*STAT_UPDATE_MSEC)+STAT_UPDATE_MSEC;
}

private int intervalForTime(long now) {
    if (now >= statEndTimestamp) {
        // Intervals are numbered from 1 at the start of the 5-minute window that holds the open
        // time, and keep counting past its end instead of wrapping. With 10 s samples and the
        // window ending at 900_000, now = 900_000 gives 31 and now = 915_000 gives 32.
        return statsCharmap.length + 1 + (int)((now-statEndTimestamp)/sampleMSec);
    }
    // Interval k covers the half-open span that ends at endTimeForInterval(k). With 30 slots
    // ending at 900_000, now = 890_000 and 899_999 both give 30, and 889_999 gives 29; the -1 puts
    // an exact boundary into the later interval.
    return statsCharmap.length - (int)(statEndTimestamp-now-1)/sampleMSec;
}

private long endTimeForInterval(int interval) {
    // End time of the given interval, e.g. interval 30 of 30 ends at statEndTimestamp and interval
    // 29 ends one sample earlier.
    return statEndTimestamp - sampleMSec * (statsCharmap.length - interval);
}

private void cleanStatsmap() {
    for (int idx = 0; idx < statsCharmap.length; idx++) {
        statsCharmap[idx] = STAT_CHAR_UNUSED;
    }
}

private void printStatsmap() {
    StringBuilder s = new StringBuilder();
    // 10 s samples give 6, so a minute number is inserted before every sixth character; at least
    // one, for intervals longer than a minute.
    int samplesPerMin = Math.max(1, 60000/sampleMSec);
    
    for (int idx = 0; idx < statsCharmap.length; idx++) {
        
        if (idx % samplesPerMin == 0)
            s.append(' ').append(idx/samplesPerMin);
        
        s.append(statsCharmap[idx]);
    }
    LOG.log(Level.INFO, String.format("STATS: Interval start: %s Instance: %s:%s", new Date(statStartTimestamp), instance, s));
}

private void updateStatsmap(char ch, int interval) {
    
    // Map first sample (before open) to 1 to avoid negative numbers
    int idx = interval-1;
    // Interval 0 maps to idx -1 and is dropped.
    if (idx >= 0) {
        // Update time window if needed
        if (0 != idx && idx % statsCharmap.length == 0) {
            printStatsmap();
            cleanStatsmap();
            statStartTimestamp += STAT_UPDATE_MSEC;
        }
        statsCharmap[idx % statsCharmap.length] = ch;
    }
}
}
