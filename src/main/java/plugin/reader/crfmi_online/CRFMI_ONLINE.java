/*
 * Reads OS metrics for one host and turns each sample into a DataPoint on the observer's queue,
 * while coordinating with other instances through a shared signal crossbar switch. On its first
 * initReader call an instance tries to register as master: the master owns the CRFMINative
 * context, takes samples itself, and publishes both its stream list and every sample under two
 * master signal names. Any other instance registers as an LW reader, copies the published stream
 * list and drains published samples from a bounded local queue. If the master goes away,
 * masterFailed marks the readers so that the open loop re-runs initReader, which tries to take
 * over mastership. While master, the reader also keeps a per-interval character map of on-time,
 * delayed, lost and failed samples and logs it every five minutes.
 */
package plugin.reader.crfmi_online;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.CRFMINative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAUtil;
import oracle.cha.util.CrossbarMasterExistsException;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cha.util.SignalSource;

import plugin.reader.smr_online.Configuration;

/**
 * Plays both crossbar roles: as master it calls changeSignalValue as a source, and as an LW reader
 * it receives values through signalValueChanged and masterFailed. Every field is transient, so a
 * deserialized instance holds default values (null, 0, false): neither the field initializers
 * nor the constructor's configuration setup run.
 */
public class CRFMI_ONLINE extends OnlineDataReader implements SignalSource, SignalConsumer, Serializable
{
    private static final Logger LOG = Logger.getLogger(CRFMI_ONLINE.class.getPackage().getName());

    private static final String DESCRIPTION = "CRFMI API Online Reader";
    private static final String DATA_DESCRIPTION = "OS metrics";
    private static final int MSEC_PER_SEC = 1000;
    private static final int RECOVER_TIMEOUT_MSEC = 2 * MSEC_PER_SEC;
    private static final int DEFAULT_SAMPLE_SEC = 10;
    private static final int STAT_UPDATE_MSEC = 5 * 60 * MSEC_PER_SEC;
    private static final int ON_TIME_LIMIT_MSEC = 1 * MSEC_PER_SEC; // If a sample is recorded more
                                                                    // than this interval past the
                                                                    // expected time, then it will be
                                                                    // counted as delayed. Any sample
                                                                    // that completes before the
                                                                    // expected time will be counted
                                                                    // as on time.
    private static final char STAT_CHAR_UNUSED = '-';
    /**
     * Marks written into statsCharmap, one per sample interval; unused slots keep STAT_CHAR_UNUSED
     * until computeStats fills them.
     */
    private static final char STAT_CHAR_ON_TIME = '.';
    private static final char STAT_CHAR_DELAYED = '+';
    private static final char STAT_CHAR_LOST = '*';
    private static final char STAT_CHAR_EXCEPTION = '#';
    /**
     * Only the rule set read from the configuration in initReader replaces this value in
     * currRuleSet.
     */
    private static final int INVALID_RULE_SET = 0;
    private static final int DEFAULT_RULE_SET = 0;
    private static final int SLEEP_MAX_MSEC = 1 * MSEC_PER_SEC;
    private static final int OSYSMOND_INTERVAL_MSEC = 5 * MSEC_PER_SEC;
    private static final int DATASTREAM_SLEEP_MSEC = 1 * MSEC_PER_SEC;
    private static final int DATASTREAM_WAIT_SEC = 60;

    /**
     * Bit flags read from ORA_OCHAD_CRFMI_READER_TEST; when the deregister bit is set, a master
     * deregisters itself about 100 seconds into open so that other readers must take over.
     */
    private static final int READER_TEST_OFF = 0;
    private static final int READER_TEST_DEREGISTER = 0x1;

    /**
     * Put into a DataPoint for every selected stream that the sample does not contain.
     */
    private final static Double DEFAULT_MISSING_VALUE = -9999.0;

    private final static String HOSTNAME = "HOSTNAME";
    private final static String SAMPLE_SEC = "SAMPLE_SEC";
    private final static String RULE_SET = "RULE_SET";
    private final static String MISSING = "MISSING_VALUE";

    /**
     * Crossbar signal names shared by all instances: the master publishes SampleRecords under the
     * first and its DataStream list under the second, and the other readers consume both.
     */
    private final static String CRFMI_MASTER_SIGNAL_NAME = "CRFMIMaster-Signals";
    private final static String CRFMI_MASTER_STREAM_NAME = "CRFMIMaster-Streams";

    /**
     * INIT means no crossbar role; MASTER owns crfmi and publishes; LWREADER consumes the master's
     * signals; MASTERFAILED is set by masterFailed and makes the open loop call initReader to try
     * for mastership.
     */
    enum ReaderState {INIT, MASTER, LWREADER, MASTERFAILED};

    /**
     * CRFMINative object for getting metrics
     */
    private transient CRFMINative crfmi = null;

    /**
     * the name of the host being sampled
     */
    private transient String hostname = "";

    /**
     * value to use in the data stream when a metric does not exist
     */
    private transient Double missingValue = DEFAULT_MISSING_VALUE;

    /**
     * Rule set captured when initReader runs from INIT; every registration and published value
     * uses it, and signalValueChanged ignores values whose config differs.
     */
    private transient int currRuleSet = INVALID_RULE_SET;

    /**
     * when true, the plugin is actively being monitored by an observer
     */
    private transient volatile boolean connOpenFlag = false;

    /**
     * when true, the plugin should terminate the query loop in the open method
     */
    private transient volatile boolean stopReadFlag = false;

    /**
     * the ith selected stream's position in the list of all data streams. The ith value is the
     * index in the full list of data streams for the ith selected stream
     */
    private transient volatile AtomicIntegerArray selectedStreamMap = null;

    /**
     * the data structure for current configuration setting
     */
    private transient volatile Configuration theConfig = null;

    /**
     * Filled either from crfmi (master) or from the master's published list (LW reader), and
     * cleared by setInitState so that the next getDataStreams call fills it again for the new
     * role.
     */
    private transient volatile ArrayList<DataStream> dataStreams = new ArrayList<>();
    /**
     * Kept apart from dataStreams so that waitForDataStreams can poll it while the callback
     * rebuilds the list.
     */
    private transient volatile int dataStreamCount = 0;

    private transient volatile int readerTest;

    /**
     * Set once any of the extra signals in registerAsSignalSource registers; sourceSignalList
     * holds those that succeeded and notifySignalConsumers republishes only them.
     */
    private transient boolean isSignalSource = false;
    private transient SignalCrossbarSwitch crossbarSwitch = null;
    private transient ArrayList<String> sourceSignalList = new ArrayList<>();
    /**
     * Hands samples from signalValueChanged to the open loop in the LWREADER state; offer drops a
     * sample when 100 are already waiting.
     */
    private transient volatile BlockingQueue<SampleRecord> sampleQueue =
        new LinkedBlockingQueue<>(100);

    /**
     * One slot per sample interval over a STAT_UPDATE_MSEC period; with the default 10 s interval
     * there are 300000 / 10000 = 30 slots.
     */
    private transient char[] statsCharmap;
    private transient int sampleMSec;
    /**
     * Number of the interval in which computeStats expects the next sample to complete; numbering
     * is described at intervalForTime.
     */
    private transient int expectedInterval;
    /**
     * End of the current stats period, rounded to a multiple of STAT_UPDATE_MSEC; interval numbers
     * are counted from the period that ends here.
     */
    private transient long statEndTimestamp;
    private transient long statStartTimestamp;

    /**
     * volatile so that a state change made in masterFailed is seen by the loop in open.
     */
    private transient volatile ReaderState readerState;

    /**
     * Registers the four configuration entries with their defaults and starts in INIT; no crossbar
     * registration or crfmi context is made until initReader runs.
     */
    public CRFMI_ONLINE()
    {
        // Reads the test bit mask from the environment, allowed range 0 to Integer.MAX_VALUE,
        // defaulting to READER_TEST_OFF.
        readerTest = CHAUtil.getNumericEnv("ORA_OCHAD_CRFMI_READER_TEST", 0, Integer.MAX_VALUE,
                                           READER_TEST_OFF);
        crossbarSwitch = SignalCrossbarSwitch.getSwitch();
        theConfig = new Configuration();
        theConfig.add(HOSTNAME, String.class, "");
        theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        theConfig.add(RULE_SET, Integer.class, DEFAULT_RULE_SET);
        theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);
        setInitState();
        try
        {
            // initializes the MGMTDB utility
            new CHAMgmtdbUtil();
        }
        catch (Exception ex)
        {
            String mesg =
                String.format("MGMTDB utility initialization failed with:%n%s%n", ex.toString());
            // A failure here is only logged, so construction still succeeds.
            LOG.log(Level.SEVERE, mesg);
        }
    }

    /**
     * get the name of the host to monitor
     *
     * @return name of the host to monitor
     */
    public String getHostname()
    {
        return (String) theConfig.getObject(HOSTNAME);
    }

    /**
     * set the name of the host to monitor
     *
     * @param hostname the name of the host to monitor
     */
    public void setHostname(String hostname) throws Exception
    {
        theConfig.setObject(HOSTNAME, hostname);
    }

    /**
     * Sets the sample interval in seconds.
     *
     * @param sampleSec the sampleSec to set
     */
    @SuppressWarnings("compatibility:48024495129486496")
    public void setSampleSec(Integer sampleSec) throws Exception
    {
        // Values below 1 are raised to 1, which keeps sampleMSec positive for the stats arithmetic
        // in open.
        sampleSec = sampleSec < 1 ? 1 : sampleSec;
        theConfig.setObject(SAMPLE_SEC, sampleSec);
    }

    /**
     * returns the sample interval in seconds.
     *
     * @return sample interval in seconds
     */
    public Integer getSampleSec()
    {
        return (Integer) theConfig.getObject(SAMPLE_SEC);
    }

    /**
     * sets the rule set value to be used for sending signals, if applicable
     *
     * @param ruleSet the ruleset value
     */
    @SuppressWarnings("compatibility:-7403486291335265490")
    public void setRuleSet(Integer ruleSet) throws Exception
    {
        // Values below 1 are stored as 1.
        ruleSet = ruleSet < 1 ? 1 : ruleSet;
        theConfig.setObject(RULE_SET, ruleSet);
    }

    /**
     * returns the rule set value for sending signals, if applicable
     *
     * @return rule set
     */
    public Integer getRuleSet()
    {
        return (Integer) theConfig.getObject(RULE_SET);
    }

    /**
     * Sets the value used to replace missing values in the data stream.
     *
     * @param missingValue the value for filling in missing values in the data stream
     */
    public void setMissingValue(@SuppressWarnings("compatibility:-8513258965199830098")
    Double missingValue) throws Exception
    {
        theConfig.setObject(MISSING, missingValue);
    }

    /**
     * returns the value used to replace missing values in the data stream
     *
     * @return the current missing value (default is DEFAULT_MISSING_VALUE)
     */
    public Double getMissingValue()
    {
        return (Double) theConfig.getObject(MISSING);
    }

    @Override
    public ArrayList<String> getConfigNames()
    {
        return theConfig.getNames();
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes()
    {
        return theConfig.getTypes();
    }

    @Override
    public ArrayList<Object> getConfigs()
    {
        return theConfig.getConfigs();
    }

    /**
     * Any failure from the Configuration is logged and rethrown as PluginConfigurationException
     * with the original cause.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
        try
        {
            theConfig.setConfigs(configs);
        }
        catch (Exception ex)
        {
            String mesg = String.format("Failed to set config. Exception '%s'", ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new PluginConfigurationException(this, mesg, ex);
        }
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Returns the description of the data provided by the monitored source.
     *
     * @return descriptionof the data
     * @throws ReaderException if an error occurred
     */
    @Override
    public String getDataDescription() throws ReaderException
    {
        return DATA_DESCRIPTION;
    }

    /**
     * Runs initReader first, so the first call settles this reader's role; the list is built only
     * while empty, so later calls return the cached list until setInitState clears it.
     */
    @Override
    @SuppressWarnings("empty-statement")
    public ArrayList<DataStream> getDataStreams() throws ReaderException
    {
        initReader();
        if (dataStreams.isEmpty())
        {
            switch (readerState)
            {
            // As master the streams come from the crfmi context, all typed Double, and the
            // finished list is published so that LW readers can copy it.
            case MASTER:
                LOG.log(Level.INFO, "CRFMI master. Reading data streams from crfmi.");
                ArrayList<String> streamList = getStreamListFromCrfmi();
                for (String streamName : streamList)
                {
                    DataStream dStream = new DataStream();
                    dStream.setName(streamName);
                    dStream.setDescription(streamName);
                    dStream.setDataType(Double.class);
                    dataStreams.add(dStream);
                }
                dataStreams.trimToSize();
                dataStreamCount = dataStreams.size();
                publishDataStreams();
                break;

            // As LW reader this blocks for up to DATASTREAM_WAIT_SEC until the master's list
            // arrives through signalValueChanged.
            case LWREADER:
                LOG.log(Level.INFO, "CRFMI LW reader. Awaiting streams from master.");
                waitForDataStreams();
                break;
            }
        }
        return dataStreams;
    }

    @Override
    @SuppressWarnings("compatibility:-8238029597634627894")
    public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn) throws ReaderException
    {
        // Maps each selected stream to its position in the full list using indexOf, so
        // createDataPoint can fetch the right stream name by index.
        selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());
        ArrayList<DataStream> streams = getDataStreams();
        for (int i = 0; i < selectedStreamsIn.size(); ++i)
        {
            selectedStreamMap.set(i, streams.indexOf(selectedStreamsIn.get(i)));
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * Blocks the calling thread in a sampling loop until close sets stopReadFlag or a sample lacks
     * the tstamp signal; errors inside the loop are logged, followed by a RECOVER_TIMEOUT_MSEC
     * pause, and the loop goes on. On exit it gives up whichever crossbar role it holds and only
     * then throws any pending ReaderException.
     */
    @Override
    public void open(@SuppressWarnings("compatibility:-6371968681056516703")
    BlockingQueue<DataPoint> queue) throws ReaderException
    {
        ReaderException toThrow = null;
        SampleRecord sample = null;

        // Reads the configuration once per open, so changes made while the loop runs take effect
        // only at the next open.
        sampleMSec = getSampleSec() * MSEC_PER_SEC;
        missingValue = getMissingValue();
        hostname = getHostname();
        connOpenFlag = true;
        stopReadFlag = false;
        // Slot count is the stats period divided by the sample interval, e.g. 300000 / 10000 = 30,
        // and at least one.
        statsCharmap = new char[Math.max(1, STAT_UPDATE_MSEC / sampleMSec)];
        initStats();
        LOG.log(Level.INFO, String.format("Start monitoring host '%s'", hostname));

        // Deadline for the deregister test, about 100 seconds from now; it is reset whenever the
        // reader re-initializes.
        long deregisterTs = System.currentTimeMillis() + 100000;

        long lastTStamp = 0;
        while (!stopReadFlag)
        {
            try
            {
                switch (readerState)
                {
                case MASTER:
                    sample = sampleCrfmi();
                    computeStats(false);
                    // The master drops a sample whose rounded tstamp equals the previous one, so
                    // consumers and the queue see each timestamp only once; a sample without
                    // tstamp passes here and is rejected further down.
                    Double tstamp = sample.getFTESignals().get("tstamp");
                    if (tstamp != null)
                    {
                        long rTStamp = Math.round(tstamp);
                        if (rTStamp == lastTStamp)
                        {
                            continue; // this sample has a repeated timestamp --- throw it out
                        }
                        else
                        {
                            lastTStamp = rTStamp;
                        }
                    }
                    // Publishing happens before the DataPoint is built, so LW readers receive the
                    // sample even if this reader's own queue.put blocks.
                    notifySignalConsumers(sample);
                    if ((readerTest & READER_TEST_DEREGISTER) != 0 &&
                        System.currentTimeMillis() > deregisterTs)
                    {
                        // Test code: deregistering as master. Other readers should switch to
                        // another master --- thereby testing signals-crossbar logic.
                        deregisterAsMaster();
                        Thread.sleep(RECOVER_TIMEOUT_MSEC);
                    }
                    break;

                case LWREADER:
                    // Waits at most one second for a published sample, so a null result just loops
                    // again and stopReadFlag or a state change is seen within about a second.
                    sample = waitForSampleWithTimeout();
                    break;

                // Any state other than MASTER or LWREADER gets a fresh role from initReader and
                // restarts the stats period; an exception from initReader falls into the catch
                // below and is retried after the recovery pause.
                case INIT:
                case MASTERFAILED:
                    initReader();
                    // reset stats and deregister timestamp
                    initStats();
                    deregisterTs = System.currentTimeMillis() + 100000;
                    continue;
                }

                if (sample == null)
                {
                    continue;
                }

                Double tstamp = sample.getFTESignals().get("tstamp");
                if (tstamp != null)
                {
                    // tstamp is in seconds; e.g. 1700.4 rounds to 1700 and becomes 1700000 ms.
                    long timestamp = Math.round(tstamp) * MSEC_PER_SEC; // convert timestamp from sec to
                                                                 // msec
                    DataPoint dataPt = createDataPoint(timestamp, sample);
                    // put blocks while the observer's queue is full, which also paces the master's
                    // sampling.
                    queue.put(dataPt);
                }
                else
                {
                    // The break leaves the while loop itself, so a sample without tstamp ends open
                    // with this exception after deregistration.
                    toThrow = new ReaderException(this, "Sample set does not contain signal 'tstamp'");
                    break;
                }
            }
            catch (Exception ex)
            {
                // Records the failure in the current interval's slot; this runs in every state,
                // not only as master.
                computeStats(true);
                LOG.log(Level.SEVERE,
                        String.format("Sample loop: Got exception '%s'", ex.toString()));
                LOG.log(Level.SEVERE, "Exception ignored.");
                try
                {
                    // wait for some time before retrying
                    Thread.sleep(RECOVER_TIMEOUT_MSEC);
                }
                catch (InterruptedException ex1)
                {
                }
            }
        }

        // Both flags are cleared before deregistering so that isOpen reports closed and a later
        // open starts with stopReadFlag false.
        connOpenFlag = false;
        stopReadFlag = false;
        // Only a master prints its final stats map and posts master-down; an LW reader, also one
        // whose master went (MASTERFAILED), gives up its consumer registration.
        if (readerState == ReaderState.MASTER)
        {
            printStatsmap();
            deregisterAsMaster();
        }
        else if (readerState == ReaderState.LWREADER || readerState == ReaderState.MASTERFAILED)
        {
            deregisterAsLWReader();
        }
        LOG.log(Level.INFO, String.format("Stop monitoring host '%s'", hostname));
        if (toThrow != null)
        {
            throw toThrow;
        }
    }

    /**
     * Does nothing when the loop is not running; otherwise the loop in open sees the flag at its
     * next iteration and performs the deregistration itself.
     */
    @Override
    public void close() throws ReaderException
    {
        // stopReadFlag makes the main loop of 'open()' exit
        if (connOpenFlag)
        {
            stopReadFlag = true;
        }
    }

    @Override
    public boolean isOpen()
    {

        return connOpenFlag;
    }


    ///////////////////////////// Signal Callback Start ///////////////////////////////////

    public void masterFailed(String signal, int config)
    {
        // Only an LW reader reacts; the MASTERFAILED state makes the next pass of the open loop
        // call initReader, which tries to take over mastership.
        if (readerState == ReaderState.LWREADER)
        {
            readerState = ReaderState.MASTERFAILED;
        }
    }

    /**
     * Handles values published under the two master signal names for the current rule set; null
     * values and other rule sets are ignored.
     */
    @SuppressWarnings("unchecked")
    public void signalValueChanged(String signal, int config, Object value)
    {
        if (config == currRuleSet && value != null)
        {
            switch (signal)
            {
            case CRFMI_MASTER_STREAM_NAME:
                LOG.log(Level.FINE,
                        String.format("Received data streams via callback [set=%d].", currRuleSet));
                // The received list is copied into new DataStream objects rather than kept as is;
                // dataStreamCount is updated last, which releases waitForDataStreams.
                dataStreams.clear();
                for (DataStream s : (ArrayList<DataStream>) value)
                {
                    DataStream dStream = new DataStream();
                    dStream.setName(s.getName());
                    dStream.setDescription(s.getDescription());
                    dStream.setDataType(s.getDataType());
                    dataStreams.add(dStream);
                }
                dataStreamCount = dataStreams.size();
                break;

            case CRFMI_MASTER_SIGNAL_NAME:
                LOG.log(Level.FINE,
                        String.format("Received sample via callback [set=%d].", currRuleSet));
                // offer does not block: when 100 samples are already waiting, this one is dropped.
                sampleQueue.offer((SampleRecord) value);
                break;
            }
        }
    }

    /**
     * Synchronized because getDataStreams and the open loop both call it; it acts only in INIT and
     * MASTERFAILED and does nothing in MASTER or LWREADER.
     */
    private synchronized void initReader() throws ReaderException
    {
        try
        {
            switch (readerState)
            {
            case INIT:
                LOG.log(Level.INFO, "Reader initialization.");
                currRuleSet = getRuleSet();
                // Throws CrossbarMasterExistsException when another instance already holds the
                // master signals, which sends control to the catch that registers this reader as
                // an LW reader.
                tryMasterRegistration();
                // master state is set only after registering as master, so that
                // crfmi is initialized only when this reader is the master
                setMasterState();
                LOG.log(Level.INFO, "I am master.");
                break;

            case MASTERFAILED:
                LOG.log(Level.INFO, "Received event: CRFMI master went down");
                try
                {
                    // try to become master
                    tryMasterRegistration();
                    // may not reach here if another reader becomes master
                    // then CrossbarMasterExistsException is thrown and
                    // handled below.
                    deregisterAsLWReader();
                    // deregisterAsLWReader has just reset the state to INIT and cleared the stream
                    // list, so this call sets MASTER again and the next getDataStreams reads
                    // streams from crfmi.
                    setMasterState();
                    LOG.log(Level.INFO, "Mastership transferred to me.");
                }
                catch (CrossbarMasterExistsException ex)
                {
                    LOG.log(Level.INFO, "Another reader is master. Mastership transfer aborted.");
                    // remain an LW reader as another reader became the master
                    readerState = ReaderState.LWREADER;
                }
                break;
            }
        }
        catch (CrossbarMasterExistsException ex)
        {
            // another reader is master. register as LW reader
            LOG.log(Level.INFO, "Another reader is master. Registering as CRFMI LW reader.");
            try
            {
                // Runs while the state is not yet MASTER, so it only resets to INIT and closes any
                // crfmi context without posting master-down.
                deregisterAsMaster();
                tryLWReaderRegistration();
            }
            catch (CrossbarSwitchException ex1)
            {
                String mesg = String.format("Failed to register as CRFMI LW reader. '%s'.",
                                            ex1.toString());
                LOG.log(Level.SEVERE, mesg);
                throw new ReaderException(this, mesg, ex1);
            }
        }
        catch (CrossbarSwitchException ex)
        {
            String mesg = String.format("Failed to complete reader registration. '%s'.",
                                        ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, ex);
        }
        catch (Exception ex)
        {
            // Any other failure, such as crfmi initialization inside setMasterState, undoes the
            // master role and resets to INIT so that a later initReader call starts over.
            deregisterAsMaster();
            String mesg =
                String.format("Failed to initialize crfmi. Exception '%s'.", ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, ex);
        }
    }

    /**
     * readerState becomes MASTER before initCrfmi, so if the context or signal setup throws,
     * deregisterAsMaster still posts master-down and closes the context. The crfmi signals are
     * cleared and then reloaded for currRuleSet before the extra source signals are registered.
     */
    private void setMasterState() throws Exception
    {
        readerState = ReaderState.MASTER;
        initCrfmi();
        // for master reader the latest signal configuration needs to be loaded
        SignalConfigurator config = new SignalConfigurator();
        crfmi.clearSignals();
        config.readSignals(crfmi, currRuleSet);
        registerAsSignalSource();
        theConfig.resetHasChanged();
    }

    /**
     * Drops the role and everything derived from it; the cleared stream list makes getDataStreams
     * build it again after the next initReader.
     */
    private void setInitState()
    {
        readerState = ReaderState.INIT;
        dataStreams.clear();
        dataStreamCount = 0;
        isSignalSource = false;
        sourceSignalList.clear();
    }

    /**
     * Both master signal names are registered before the state changes; if either throws,
     * readerState keeps its previous value.
     */
    private void tryMasterRegistration() throws CrossbarSwitchException,
                                                CrossbarMasterExistsException
    {
        crossbarSwitch.registerSource(this, CRFMI_MASTER_SIGNAL_NAME, currRuleSet, null);
        crossbarSwitch.registerSource(this, CRFMI_MASTER_STREAM_NAME, currRuleSet, null);
        LOG.log(Level.INFO, String.format("Registered as CRFMI master reader [set=%d].", currRuleSet));
        readerState = ReaderState.MASTER;
    }

    /**
     * Subscribes to both master signals for currRuleSet, then records the LWREADER state.
     */
    private void tryLWReaderRegistration() throws CrossbarSwitchException
    {
        crossbarSwitch.registerConsumer(this, CRFMI_MASTER_SIGNAL_NAME, currRuleSet);
        crossbarSwitch.registerConsumer(this, CRFMI_MASTER_STREAM_NAME, currRuleSet);
        LOG.log(Level.INFO, String.format("Registered as CRFMI LW reader [set=%d].", currRuleSet));
        readerState = ReaderState.LWREADER;
    }

    /**
     * Safe to call in any state: master-down is posted only when the reader is MASTER, but the
     * state reset and crfmi shutdown always happen, and a failing exit is only logged.
     */
    private void deregisterAsMaster()
    {
        if (readerState == ReaderState.MASTER)
        {
            LOG.log(Level.INFO, "Deregistering as CRFMI master reader.");
            postMasterDownAndDeRegister();
        }
        setInitState();
        try
        {
            exitCrfmi();
        }
        catch (Exception ex)
        {
            LOG.log(Level.SEVERE, "Failed to exit CRFMI.", ex);
        }
    }

    /**
     * The log line depends on the state, but consumer deregistration is always attempted, its
     * failure ignored, and the state is reset to INIT.
     */
    private void deregisterAsLWReader()
    {
        if (readerState == ReaderState.LWREADER || readerState == ReaderState.MASTERFAILED)
        {
            LOG.log(Level.INFO, "Deregistering as CRFMI LW reader.");
        }
        try
        {
            crossbarSwitch.deRegisterConsumer(this);
        }
        catch (CrossbarSwitchException ex)
        {
            // ignored: deregistration is best effort
        }
        setInitState();
    }

    /**
     * Extra signals republished from each master sample; each registration succeeds or fails on
     * its own.
     */
    private void registerAsSignalSource()
    {
        registerSignal("num_cpus");
        registerSignal("num_pcpus");
        registerSignal("physmem_available");
    }

    private void registerSignal(String signalName)
    {
        try
        {
            crossbarSwitch.registerSource(this, signalName, currRuleSet, null);
            // Set only after a successful registration, so a duplicate or failed name is never
            // republished.
            isSignalSource = true;
            sourceSignalList.add(signalName);
            LOG.log(Level.FINE, String.format("Registered signal: %s.", signalName));
        }
        catch (CrossbarSwitchException ex)
        {
            LOG.log(Level.SEVERE, String.format("Failed to register signal: %s.", signalName), ex);
        }
        catch (CrossbarMasterExistsException ex)
        {
            LOG.log(Level.FINE, String.format("Duplicate signal: %s.", signalName));
        }
    }

    /**
     * Each registered extra signal is sent as its Double from the sample, null when absent, and
     * then the whole SampleRecord goes out under the master signal name; a crossbar failure is
     * logged and the sample is still queued by open.
     */
    private void notifySignalConsumers(SampleRecord sample)
    {
        try
        {
            if (isSignalSource)
            {
                for (String signalName : sourceSignalList)
                {
                    Double v = sample.getFTESignals().get(signalName);
                    crossbarSwitch.changeSignalValue(this, signalName, currRuleSet, v);
                }
            }
            LOG.log(Level.FINE, String.format("Publishing sample [set=%d].", currRuleSet));
            crossbarSwitch.changeSignalValue(this, CRFMI_MASTER_SIGNAL_NAME, currRuleSet, sample);
        }
        catch (CrossbarSwitchException ex)
        {
            LOG.log(Level.SEVERE, "Failed to post signal value change.", ex);
        }
    }

    /**
     * Publishes the whole stream list under the master stream signal so that LW readers can copy
     * it in signalValueChanged.
     */
    private void publishDataStreams()
    {
        try
        {
            LOG.log(Level.FINE, String.format("Publishing data streams [set=%d].", currRuleSet));
            crossbarSwitch.changeSignalValue(this, CRFMI_MASTER_STREAM_NAME, currRuleSet,
                                             dataStreams);
        }
        catch (CrossbarSwitchException ex)
        {
            LOG.log(Level.SEVERE, "Failed to post data stream value change.", ex);
        }
    }

    /**
     * Polls once per second; the deadline is checked only after each sleep, so the wait lasts
     * about DATASTREAM_WAIT_SEC before ReaderException is thrown.
     */
    private void waitForDataStreams() throws ReaderException
    {
        long end = System.currentTimeMillis() + (DATASTREAM_WAIT_SEC * MSEC_PER_SEC);
        while (dataStreamCount == 0)
        {
            try
            {
                Thread.sleep(DATASTREAM_SLEEP_MSEC);
            }
            catch (InterruptedException ex1)
            {
            }
            // Remaining whole seconds; e.g. 400 ms left gives 0, which is below 1 and ends the
            // wait with an exception.
            int toWait = (int) ((end - System.currentTimeMillis()) / MSEC_PER_SEC);
            LOG.log(Level.INFO, String.format("Waiting for data streams [%d sec. remaining].", toWait));
            if (toWait < 1)
            {
                String msg =
                    String.format("No data streams received since %d sec.", DATASTREAM_WAIT_SEC);
                LOG.log(Level.SEVERE, msg);
                throw new ReaderException(this, msg);
            }
        }
        LOG.log(Level.INFO, "Received data streams.");
    }

    /**
     * Returns null when no sample arrived within one second or the wait was interrupted.
     */
    private SampleRecord waitForSampleWithTimeout()
    {
        SampleRecord r = null;
        try
        {
            // Takes the oldest sample that signalValueChanged queued.
            r = sampleQueue.poll(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex)
        {
        }
        if (r != null)
        {
            LOG.log(Level.FINE, String.format("Got sample [set=%d].", currRuleSet));
        }
        return r;
    }

    private void postMasterDownAndDeRegister()
    {
        try
        {
            LOG.log(Level.INFO, "CRFMI master reader going down. Posting readers.");
            // Notifies the other readers that the master is gone and deregisters this source;
            // failure is only logged.
            crossbarSwitch.postMasterFailedAndDeRegister(this);
        }
        catch (CrossbarSwitchException ex)
        {
            LOG.log(Level.SEVERE, "Failed to post mastership change.", ex);
        }
    }

    /**
     * Creates and initializes the native context only when none exists, so repeated calls reuse
     * it.
     */
    private void initCrfmi() throws Exception
    {
        // init crfmi connection if required
        if (crfmi == null)
        {
            LOG.log(Level.INFO, "Init CRFMI API");
            crfmi = new CRFMINative();
            crfmi.initContext();
        }
    }

    /**
     * Closes the native context and nulls the field so that a later initCrfmi creates a new one.
     */
    private void exitCrfmi() throws Exception
    {
        if (crfmi != null)
        {
            LOG.log(Level.INFO, "Exit CRFMI API");
            crfmi.exitContext();
            crfmi = null;
        }
    }
    
    private ArrayList<String> getStreamListFromCrfmi() throws ReaderException
    {
        // Also refreshes the hostname field from the configuration before querying the stream
        // list.
        hostname = (String) theConfig.getObject(HOSTNAME);
        try
        {
            return crfmi.getStreamList();
        }
        catch (Exception ex)
        {
            String mesg = String.format("Failed to get stream list from crfmi. Exception '%s'", ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, ex);
        }
    }

    /**
     * Sleeps until the next multiple of the sample interval, in steps of at most SLEEP_MAX_MSEC,
     * or until the reader is stopped.
     *
     * @param sampleMSec the sample interval in milliseconds
     */
    private void sleepSampleInterval(int sampleMSec)
    {
        long now = System.currentTimeMillis();
        if (sampleMSec > 0)
        {
            // this equation always produces a time in the future - no danger
            // of a negative sleeptime.
            long next = (now / sampleMSec) * sampleMSec + sampleMSec;
            for (long sleeptime = next - now; !stopReadFlag && sleeptime > 0; sleeptime =
                     next - now)
            {
                sleeptime = sleeptime > SLEEP_MAX_MSEC ? SLEEP_MAX_MSEC : sleeptime;
                try
                {
                    Thread.sleep(sleeptime);
                }
                catch (InterruptedException ex)
                {
                }
                now = System.currentTimeMillis();
            }
        }
    }

    /**
     * Times the crfmi getSample call and logs the duration at FINEST.
     */
    private SampleRecord sampleCrfmi() throws ReaderException, Exception
    {
        long start = System.currentTimeMillis();
        SampleRecord aSample = crfmi.getSample();
        LOG.log(Level.FINEST, String.format("DB sampling took %d msec.\n",
                                           System.currentTimeMillis() - start));

        return aSample;
    }

    /**
     * Builds a DataPoint with one value per selected stream, in selection order, and copies the
     * sample's details into its DetailStore.
     */
    private DataPoint createDataPoint(long timestamp, SampleRecord sample) throws ReaderException
    {
        // Uses getDataStreams so that the index recorded in selectedStreamMap resolves against the
        // current full stream list.
        ArrayList<DataStream> allStreams = getDataStreams();
        DataPoint dataPt = new DataPoint(selectedStreamMap.length());
        Map<String, Double> signals = sample.getFTESignals();
        dataPt.setTime(timestamp);
        for (int j = 0; j < selectedStreamMap.length(); ++j)
        {
            DataStream aStream = allStreams.get(selectedStreamMap.get(j));
            Double aValue = signals.get(aStream.getName());
            // A stream absent from the sample gets missingValue, which open reads from the
            // configuration.
            if (aValue == null)
            {
                aValue = missingValue;
            }
            dataPt.setVal(aValue, j);
        }
        DetailStore detailStore = dataPt.getDetailStore();
        detailStore.addDetails(sample.getDetails());
        return dataPt;
    }

    /**
     * Starts a new stats period: all slots are cleared, the period end is the next multiple of
     * STAT_UPDATE_MSEC, and the expected interval is the one containing now.
     */
    private void initStats()
    {
        long now = System.currentTimeMillis();
        cleanStatsmap();
        statEndTimestamp = nextEndTime(now);
        statStartTimestamp = statEndTimestamp - STAT_UPDATE_MSEC;
        expectedInterval = intervalForTime(now);
    }

    /**
     * A completed sample belongs to the interval before the one now falls in; intervals skipped
     * since the expected one are marked lost. E.g. with 10 s intervals and period start S,
     * expectedInterval 2 and a sample at S+35000 give current interval 3: interval 2 becomes lost,
     * and interval 3 is delayed because 35000 is not below 20000 + 1000.
     */
    private void computeStats(boolean wasException)
    {
        long now = System.currentTimeMillis();
        // End of the expected interval; a sample before this time plus ON_TIME_LIMIT_MSEC counts
        // as on time.
        long expectedTime = endTimeForInterval(expectedInterval);
        int currentInterval = intervalForTime(now) - 1;

        if (LOG.isLoggable(Level.FINE))
        {

            LOG.log(Level.FINE, String.format("STATS: Expected interval=%d", expectedInterval));
            LOG.log(Level.FINE, String.format("STATS:  Current interval=%d", currentInterval));
            LOG.log(Level.FINE, String.format("STATS: Expected time=%d", expectedTime));
            LOG.log(Level.FINE, String.format("STATS:  Current time=%d", now));
        }

        // handle missing intervals
        if (expectedInterval < currentInterval)
        {
            // Every interval from the expected one up to, but not including, the current one had
            // no sample.
            for (int i = expectedInterval; i < currentInterval; i++)
            {
                updateStatsmap(STAT_CHAR_LOST, i);
            }
        }
        // handle the current interval
        if (wasException)
        {
            updateStatsmap(STAT_CHAR_EXCEPTION, currentInterval);
        }
        else if (now < expectedTime + ON_TIME_LIMIT_MSEC)
        {
            updateStatsmap(STAT_CHAR_ON_TIME, currentInterval);
        }
        else
        {
            updateStatsmap(STAT_CHAR_DELAYED, currentInterval);
        }

        // The next sample is expected to complete in the interval that contains now.
        expectedInterval = intervalForTime(now);
    }

    /**
     * Rounds up to the next multiple of STAT_UPDATE_MSEC, strictly after now, even when now is
     * already on a boundary.
     */
    private long nextEndTime(long now)
    {
        // the stats period always begins in the past and ends in the future
        return (now / STAT_UPDATE_MSEC) * STAT_UPDATE_MSEC + STAT_UPDATE_MSEC;
    }

    /**
     * Numbers sample intervals from 1 at the period start; with 30 slots of 10000 ms and period
     * start S, interval k covers S+(k-1)*10000 up to S+k*10000. Times at or past the period end
     * continue as N+1, N+2, and so on.
     */
    private int intervalForTime(long now)
    {
        // E.g. statEndTimestamp E and 30 slots: now = E gives 31, E + 10000 gives 32; now = E - 1
        // gives 30, and now = E - 10001 gives 30 - 10000/10000 = 29.
        if (now >= statEndTimestamp)
        {
            // intervals for next period number from (N+1 .. 2N)
            return statsCharmap.length + 1 + (int) ((now - statEndTimestamp) / sampleMSec);
        }
        else
        {
            // intervals for current period number from (1 .. N)
            return statsCharmap.length - (int) ((statEndTimestamp - now) - 1) / sampleMSec;
        }
    }

    /**
     * Time at which interval k ends: statEndTimestamp minus the remaining slots, e.g. interval 2
     * of 30 ends 28 * 10000 ms before E.
     */
    private long endTimeForInterval(int interval)
    {
        return statEndTimestamp - (sampleMSec * (statsCharmap.length - interval));
    }

    private void cleanStatsmap()
    {
        for (int idx = 0; idx < statsCharmap.length; ++idx)
        {
            statsCharmap[idx] = STAT_CHAR_UNUSED;
        }
    }

    /**
     * Logs the period start, host and the map, with a space and minute number before each minute's
     * slots; e.g. 10 s intervals give 6 slots per minute, shown as " 0...... 1..+...".
     */
    private void printStatsmap()
    {
        StringBuilder s = new StringBuilder();
        // at least one slot per minute number, for intervals longer than a minute
        int samplesPerMin = Math.max(1, 60 * MSEC_PER_SEC / sampleMSec);
        for (int idx = 0; idx < statsCharmap.length; ++idx)
        {
            if (idx % samplesPerMin == 0)
            {
                s.append(' ').append(idx / samplesPerMin);
            }
            s.append(statsCharmap[idx]);
        }
        LOG.log(Level.INFO,
                String.format("STATS: Interval start: %s Host: %s:%s",
                              new Date(statStartTimestamp), hostname, s));
    }

    /**
     * Writes a mark for an interval number; interval 0, the slot just before the period start, is
     * ignored.
     */
    private void updateStatsmap(char ch, int interval)
    {
        int idx = interval - 1;
        // if interval is 0 then it corresponds to statStartTimestamp
        if (idx >= 0)
        {
            // Reaching interval N+1, 2N+1 and so on first logs and clears the finished period and
            // advances statStartTimestamp, while statEndTimestamp stays fixed and the numbering
            // keeps growing.
            if (idx != 0 && idx % statsCharmap.length == 0)
            {
                // roll time period for stats display at period boundary
                printStatsmap();
                cleanStatsmap();
                statStartTimestamp += STAT_UPDATE_MSEC;
            }
            // The modulo folds later periods onto the same slots, e.g. interval 31 with 30 slots
            // writes slot 0.
            statsCharmap[idx % statsCharmap.length] = ch;
        }
    }

}
