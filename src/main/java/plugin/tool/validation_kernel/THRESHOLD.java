package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MState;
import com.solralia.core.MState.State;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.bcp.BCP;

/**
 * THRESHOLD is a PHM Toolbox validation kernel technique. The algorithm
 * computes the residual of / deviation of the data value from the mean.
 * It is robust to frequently occurring errant data values, due to outliers or
 * noise, due to the Bayesian Change Point (BCP) filter it uses.A fault occurs
 * if the absolute value of the deviation exceeds the preset SDM (
 * System Disturbance Magnitude)
 * <ul>
 * <li>The SDM can be determined automatically, based on the number of standard deviations
 * specified by User, or User can specify the actual value manually.
 * </ul>
 * 
 */
public class THRESHOLD implements MultipassCalibration {

    private static final String DESCRIPTION =
            "This validation kernel computes deviation from of the data value"
                    + " from the mean. \nA fault occurs if the absolute value of the deviation"
                    + " exceeds the specified threshold.";

    /**
     * The same list object is shared by all THRESHOLD instances and returned directly by
     * getStateNames. UNDECIDED is not listed, although detect returns it.
     */
    private static final ArrayList<String> STATE_NAMES;

    /**
     * Epsilon value used for detecting very small values.
     */
    public static final double EPS = 1.0e-20;

    /**
     * The largest allowable value for the {@link #threshold}.
     */
    public static final double MAX_THRESHOLD = 1.0e10;

    /**
     * The default threshold.
     */
    public static final double DEFAULT_THRESHOLD = 10.0;

    /**
     * The largest allowable value for the dist_mag_fact.
     */
    public static final double MAX_DIST_MAG_FACT = 1.0e3;

    /**
     * The default number of standard deviations for {@link #distMagFact}.
     */
    public static final double DEFAULT_DIST_MAG_FACT = 5.0;

    /**
     * The smallest allowable minSigma value if the training has not not yet been
     * achieved.
     */
    public static final double MIN_SIGMA_NOT_TRAINED = 0.0;

    /**
     * The smallest allowable series length.
     */
    public static final int MIN_SERIES_LEN = 1;

    /**
     * The largest allowable series length.
     */
    public static final int MAX_SERIES_LEN = 1000;

    /**
     * The smallest allowable Window size.
     */
    public static final int MIN_WINDOW_SIZE = 1;

    /**
     * The largest allowable Window size.
     */
    public static final int MAX_WINDOW_SIZE = 1000;

    /**
     * Current calibration method.
     */
    private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

    /**
     * System Disturbance Magnitude. This is the threshold that can be preset either
     * manually or automatically based on the value of standard deviations.
     */
    private double threshold = DEFAULT_THRESHOLD;

    /**
     * The number of standard deviations for the SDM.
     */
    private double distMagFact = DEFAULT_DIST_MAG_FACT;

    /**
     * Minimum SDM allowed or quoted when the training has not yet been achieved.
     */
    private double minSigma = MIN_SIGMA_NOT_TRAINED;

    /**
     * Flag that tells whether standard deviations are to be used to determine thrs.
     */
    private boolean stdDevsUsed = true;

    /**
     * Data statistic packet.
     */
    private DataStatistic dStat = new DataStatistic();

    /**
     * Exponential weighted moving average packet.
     */
    private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();

    /**
     * Bayesian change point packet for the negative scenario test.
     */
    private BCP negTestBCP = new BCP();

    /**
     * Bayesian change point packet for the positive scenario test.
     */
    private BCP posTestBCP = new BCP();

    /**
     * Flag that tells whether the threshold has already been trained.
     */
    private boolean thresholdTrained = false;

    /**
     * Flag that is set to TRUE by validating_started and FALSE by training_started.
     */
    private transient boolean validating = false;

    /**
     * Number of EWMA points accumulated.
     */
    private transient long numEWMAPts = 0;

    /**
     * Latest negative test decision passed to the BCP filter.
     */
    private transient State negTestDec;

    /**
     * Latest positive test decision passed to the BCP filter.
     */
    private transient State posTestDec;

    /**
     * If <b>TRUE</b>, just run the positive test.
     */
    private boolean posTestOnly = false;

    /**
     * Generate an ABNORMAL output in the case of NaN.
     */
    private boolean useNaN = false;

    /**
     * State name returned by the previous validation call.
     */
    private transient String prevStateName;

    /**
     * Whether the significant alarm occured on the previous validation call.
     */
    private transient boolean prevSigAlarm = false;

    /**
     * If the previous validation call was NaN-related.
     */
    private transient boolean prevNaN = false;

    /**
     * Keeps track of the training mean value.
     */
    private transient double mean;

    /**
     * System disturbance magnitude used during validation.
     */
    private transient double SDM;

    /**
     * Identifiable pointer to the parent of this object. Used by this
     * PhmIdentifiable to include the parent identifiable in Log and Error messages
     * when an application is provided.
     */
    transient Namable identifiableParent;

    static {
        STATE_NAMES = new ArrayList<>();
        STATE_NAMES.add(State.LOW.name());
        STATE_NAMES.add(State.NORMAL.name());
        STATE_NAMES.add(State.HIGH.name());
    }

    /**
     * Set preferred calibration method.
     * 
     * @param tMethodIn
     */
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        preferredTrainingMethod = tMethodIn;
    }

    /**
     * Get preferred calibration method.
     * 
     * @return the prefeered calibration method
     */
    public CalibrationMethod getPreferredCalibrationMethod() {
        return preferredTrainingMethod;
    }

    /**
     * Set SDM threshold;
     * 
     * @param thresholdIn
     *            new SDM or stdevs for the threshold value.
     */
    public void setThreshold(double thresholdIn) {
        this.threshold = thresholdIn;
    }

    /**
     * Get the threshold.
     * 
     * @return SDM
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Set the number of standard deviations for the sdm.
     * <p>
     * Used to determine the threshold when {@link #stdDevsUsed} flag is TRUE.
     * 
     * @param distMagFactIn
     *            new dist_mag_fact value
     */
    public void setDistMagFact(double distMagFactIn) {
        this.distMagFact = distMagFactIn;
    }

    /**
     * Get the number of standard deviations for the sdm.
     * 
     * @return the dist_mag_fact value.
     */
    public double getDistMagFact() {
        return distMagFact;
    }

    /**
     * Set a minimal signature significance value.
     * <p>
     * If a DM_fact times this value gives the sdm smaller than min_sigma, then
     * min_sigma will be used as the sdm.
     * 
     * @param minSigmaIn
     *            new value for min_sigma
     */
    public void setMinSigma(double minSigmaIn) {
        this.minSigma = minSigmaIn;
    }

    /**
     * A minimal signature significance value.
     * <p>
     * If a DM_fact times this value gives the sdm smaller than min_sigma, then
     * min_sigma will be used as the sdm.
     * 
     * @return the min_sigma value.
     */
    public double getMinSigma() {
        return minSigma;
    }

    /**
     * Set stdDevsUsed.
     * <p>
     * If <b>TRUE</b> then the standard deviations are to be used to determine the
     * value of the sdm. This is true by default.
     * 
     * @param stdDevsUsedIn
     *            new value for std_devs_used
     */
    public void setStdDevsUsed(boolean stdDevsUsedIn) {
        this.stdDevsUsed = stdDevsUsedIn;
    }

    /**
     * Flag that tells whether standard deviations are to be used to determine the
     * sdm.
     * 
     * @return the std_devs_used value.
     */
    public boolean isStdDevsUsed() {
        return stdDevsUsed;
    }

    /**
     * Data statistic packet.
     * <p>
     * Contains mean and std.dev. of the training set.
     * 
     * @param dStatIn
     *            new value for dStat
     */
    public void setDStat(DataStatistic dStatIn) {
        this.dStat = dStatIn;
    }

    /**
     * Get data statistic packet.
     * 
     * @return the DataStatistic
     */
    public DataStatistic getDStat() {
        return dStat;
    }

    /**
     * Exponential weighted moving average packet.
     * 
     * @param ewmaIn
     *            new value for the exponential weighted moving average
     */
    public void setEWMA(ExpWeightedMovingAvg ewmaIn) {
        this.ewma = ewmaIn;
    }

    /**
     * Get exponential weighted moving average packet.
     * 
     * @return the exponential weighted moving average
     */
    public ExpWeightedMovingAvg getEWMA() {
        return ewma;
    }

    /**
     * Bayesian change point packet for the negative scenario test.
     * 
     * @param negTestBCPIn
     *            new value for the Bayesian change point packet
     */
    public void setNegTestBCP(BCP negTestBCPIn) {
        this.negTestBCP = negTestBCPIn;
    }

    /**
     * Bayesian change point packet for the negative scenario test.
     * 
     * @return the Bayesian change point packet
     */
    public BCP getNegTestBCP() {
        return negTestBCP;
    }

    /**
     * Bayesian change point packet for the positive scenario test.
     * 
     * @param posTestBCPIn
     *            new value for the Bayesian change point packet
     */
    public void setPosTestBCP(BCP posTestBCPIn) {
        this.posTestBCP = posTestBCPIn;
    }

    /**
     * Bayesian change point packet for the positive scenario test.
     * 
     * @return the Bayesian change point packet
     */
    public BCP getPosTestBCP() {
        return posTestBCP;
    }

    /**
     * Flag that tells whether the threshold has already been trained.
     * <p>
     * This field is applicable only if stdDevsUsed flag is <b>TRUE<\b>.
     * 
     * @param thresholdTrainedIn
     *            new value for thresholdTrained
     */
    public void setThresholdTrained(boolean thresholdTrainedIn) {
        this.thresholdTrained = thresholdTrainedIn;
    }

    /**
     * Flag that tells if the sdm has already been trained. This field is applicable
     * only if stdDevsUsed flag is <b>TRUE<\b>.
     * 
     * @return the thresholdTrained value
     */
    public boolean isThresholdTrained() {
        return thresholdTrained;
    }

    /**
     * Experimental technique to just try the positive
     * <p>
     * Sets the positive test on or off.
     * 
     * @param posTestOnlyIn
     *            if TRUE then only run the positive test.
     */
    public void setPosTest(boolean posTestOnlyIn) {
        posTestOnly = posTestOnlyIn;
    }

    /**
     * Whether positive test is on of off. Default is off.
     * <p>
     * Experimental technique to just try the positive
     * 
     * @return the use_pos_only value
     */
    public boolean getPosTest() {
        return posTestOnly;
    }

    /**
     * Set if user wants NaN values to produce Abnormal output.
     * 
     * @param useNaNIn
     *            if TRUE then NaN values produce ABNORMAL value.
     */
    public void setUseNaN(boolean useNaNIn) {
        useNaN = useNaNIn;
    }

    /**
     * Whether NaN values are used or not.
     * <p>
     * Default is NaN to NORMAL
     * 
     * @return the use_NaN value
     */
    public boolean getUseNaN() {
        return useNaN;
    }

    /**
     * Provides the name of this kernel type to be "THRESHOLD"..
     * 
     * @return the kernel_name of this kernel
     */
    public String getShortName() {
        return "THRESHOLD";
    }

    /**
     * Provide more detailed description of THRESHOLD.
     * 
     * @return the description of THRESHOLD kernel
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Gets the list of state names that this validation kernel might produce. For
     * THRESHOLD, these state names are "LOW", "NORMAL", and "HIGH".
     * 
     * @return the state names that this kernel might produce
     */
    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    /*
     * Get window size. Specifies the size of the decision series of the negative
     * test BCP filter.
     * 
     * @return the window size of the BCP decision series
     */
    public int getWindowSize() {
        // Reports the decision-series size of the negative-test BCP only, or -1 when that filter
        // is absent.
        if (negTestBCP != null) {
            return negTestBCP.getDecSeries().getNumSlots();
        } else {
            return -1;
        }
    }

    /**
     * Is input data type a number.
     * 
     * @param type
     *            value data type
     * @return <b>true</b> if the value type is a Number or one of its sub classes
     */
    public boolean isCompatibleInputType(Class<?> type) {
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Resets the internal state of the kernel
     */
    private void reset() {
        // Clears the smoothing, BCP filters, warm-up count and previous state. dStat,
        // thresholdTrained, mean and SDM survive, so training results outlive a restart.
        ewma.reset();
        negTestDec = State.UNDECIDED;
        posTestDec = State.UNDECIDED;
        negTestBCP.reset();
        posTestBCP.reset();
        numEWMAPts = 0;
        prevStateName = State.UNDECIDED.name();
    }

    /**
     * Signal declaring the start of the training.
     * <p>
     * This method is executed once at start of training for each pass
     */
    public void trainingStarted() {
        // Training always drops the trained flag first. dStat itself is cleared when pass 0
        // starts.
        reset();
        validating = false;
        invalidateCalibration();
    }

    /**
     * Signal declaring the start of the validating, performing validation actions
     * for this kernel.
     * 
     * @throws PHMException
     *             if there is an error starting the validation process
     */
    public void validatingStarted() throws PHMException {
        // mean and SDM are fixed here, before anything else changes. Later changes to threshold,
        // distMagFact, minSigma or dStat take effect only at the next validatingStarted. If the
        // SDM is rejected, the filters and the validating flag are left as they were.
        initValidationVars();
        reset();
        validating = true;
    }

    /**
     * Restarts the state of this validation kernel if validating.
     */
    public void restart() {
        // Outside validation this is a no-op, so a restart during training does not disturb the
        // EWMA feeding dStat.
        if (validating) {
            reset();
        }
    }

    /**
     * Indicates if this validation kernel is already been calibrated or not.
     * <p>
     * If stdDevsUsed flag is set then thresholdTrained field determines if this
     * kernel is calibrated or not.
     * 
     * @return <b>true</b> if this validation kernel is already been calibrated
     *         <p>
     *         <b>false</b> otherwise
     */
    public boolean isCalibrated() {
        // A manual threshold needs no training. In standard-deviation mode the kernel counts as
        // calibrated only after a successful stopCalibration.
        if (!stdDevsUsed) {
            return true;
        } else {
            return (thresholdTrained && !Double.isNaN(threshold));
        }
    }

    /**
     * Sets the trained field to signify that the training has not yet been
     * achieved.
     * <p>
     * This kernel can be invalidated.
     */
    public void invalidateCalibration() {
        thresholdTrained = false;
    }

    /**
     * Calibrate method that takes as input a set of data points to calibrate the
     * threshold range. Only MULTIPASS method is supported for now.
     * 
     * @param values
     *            to use for calibration
     * @throws CalibrationException
     *             training exception
     */
    public void calibrate(DataPoint[] values) throws CalibrationException {
        // Go over the list of training values
        int pIndx = 0;
        // With stdDevsUsed false there are zero passes, so dStat keeps whatever it held before.
        for (pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for (DataPoint value : values)
                calibrate(pIndx, value);
            stopCalibration(pIndx);
        }
    }

    /**
     * Get the number of calibration passes. Here we define one calibration pass if
     * the user opted for training to determine the thr based on stdevs, zero
     * training passes otherwise.
     * 
     * @return 1 for training pass if trainin_used flag is TRUE; 0 otherwise
     */
    public int getNumCalibrationPasses() {
        return (stdDevsUsed) ? 1 : 0;
    }

    /**
     * In a multi-pass calibration, this is called at the start of each calibration
     * pass. The validation kernel should initialize any data members in preparation
     * for the pass
     * 
     * @param pass
     *            0-based pass index from 0 up to but not including the number of
     *            passes required.
     * @throws CalibrationException
     *             if the calibration logic fails for any reason at the beginning.
     */
    public void startCalibration(int pass) throws CalibrationException {
        // Runs even when stdDevsUsed is false, unlike stopCalibration. Each pass 0 starts both
        // dStat and the EWMA from empty, so statistics never mix two training sets.
        switch (pass) {
            case 0:
                this.dStat.reset();
                reset();
                thresholdTrained = false;
                break;
            default:
                break;
        }
    }

    /**
     * Continuation of multipass calibration - supply the next DataValue to use in a
     * training pass
     * 
     * @param pass
     *            the 0-based training pass index
     * @param value
     *            the value to process from training
     * @throws CalibrationException
     *             is a calibration error occurs
     */
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        // NaN values are skipped, so they do not reach the EWMA or dStat.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue()))
            return;

        switch (pass) {
            case 0: {
                // Get current value
                double val = ((Number) value.getVal(0)).doubleValue();
                // dStat collects the EWMA output, not the raw value. The trained mean and variance
                // therefore describe the smoothed series, which is the same series detect compares
                // against.
                dStat.addVal(ewma.addData(val));
            }
                break;
            default:
                break;
        }

    }

    /**
     * In a multi-pass calibration, this is called at the completion of each
     * calibration pass. The validation kernel should finalize the pass
     * 
     * @param pass
     *            0-based pass index from 0 up to but not including the number of
     *            passes required.
     * @throws CalibrationException
     *             if the calibration logic fails for any reason at the beginning.
     */
    public void stopCalibration(int pass) throws CalibrationException {
        // With a manual threshold there is nothing to verify, and thresholdTrained is left false.
        if (!stdDevsUsed)
            return;
        switch (pass) {
            case 0:
                // At least 2 points must be provided for training
                if (dStat.getNumVals() < 2) {
                    throw new CalibrationDataException(identifiableParent,
                            "Training requires at least 2 points");
                } else if (Double.isNaN(getSDM())) {
                    throw new CalibrationDataException(identifiableParent,
                            "The system disturbance magnitude is undefined because the training values are too small\nTry using RANGE kernel");
                } else {
                    thresholdTrained = true;
                    // Reset window to the initial upon completing training
                    reset();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Typical use is to generate a validation for single data point. Do BCPs with
     * trained thr. REMEMBER RESET!
     * 
     * @param in
     *            input DataPoint to validate against.
     * @return the state of the batch : one of {@link MState} constants.
     */

    public MState detect(DataPoint in) {
        // UNDECIDED is returned during EWMA warm-up, for NaN input when useNaN is off, and
        // whenever the BCP decisions are undecided.
        String stateName = State.UNDECIDED.name();

        if (Double.isNaN(((Number) in.getVal(0)).doubleValue())) // let BCP
        { // store "good" non_significant data
            // -- if it was a step
            if (!useNaN) {
                return (new MState(stateName));
            }
            // ABNORMAL is fed only for the first NaN right after a LOW or HIGH alarm from a real
            // value. Any further consecutive NaN finds prevNaN set and feeds NORMAL.
            if ((prevStateName.equals(State.NORMAL.name()) || prevStateName.equals(State.UNDECIDED.name()))
                    || prevNaN || !prevSigAlarm) // store "good" non_signific data --
            { // if it was a step, send ABNORMALs to BCPs to simulate a
                // step
                negTestBCP.filter(State.NORMAL);
                posTestBCP.filter(State.NORMAL);
            } else {
                negTestBCP.filter(State.ABNORMAL);
                posTestBCP.filter(State.ABNORMAL);
            }
            prevNaN = true;
        } else {
            prevNaN = false;
            double val = ((Number) in.getVal(0)).doubleValue();
            val = ewma.addData(val);
            // NaN values do not advance the warm-up count. For example, with getNumPts() of 5, the
            // first 4 real values return UNDECIDED without feeding the tests, and the 5th is the
            // first one tested.
            numEWMAPts++;
            if (numEWMAPts < ewma.getNumPts()) // ck for the ssame
            { // tests & BCP filter
                return (new MState(stateName));
            }
            calcTests(val);
        }
        // The result is read from the filtered BCP decisions, not from the raw test decisions of
        // this call. A single excursion may therefore not change the state.
        State fNegTestDec = getFilteredNegTestDec();
        State fPosTestDec = getFilteredPosTestDec();
        // prevSigAlarm is cleared on every call that gets this far, so it reflects only the most
        // recent decision.
        prevSigAlarm = false;
        // The negative test has priority. With posTestOnly, a negative ABNORMAL yields NORMAL on
        // that call, and the positive decision is not consulted.
        if (fNegTestDec == State.ABNORMAL) // ABNORMALs means LOW negative excursions
        {
            if (posTestOnly) {
                stateName = State.NORMAL.name();
            } else // Positive only test? Don't ck negative tests
            {
                stateName = State.LOW.name();
                prevSigAlarm = true;
            }
        } else if (fPosTestDec == State.ABNORMAL) // ABNORMALs means HIGH positive excursions
        {
            stateName = State.HIGH.name();
            prevSigAlarm = true;
        } else if ((fNegTestDec == State.UNDECIDED) || (fPosTestDec == State.UNDECIDED)) // otherwise BCP stateName =
                                                                                         // UNDECIDED
        {

        } else {
            stateName = State.NORMAL.name(); // otherwise BCP stateName = NORMAL
        }
        // Not updated on the early UNDECIDED returns, so the NaN branch sees the last state that
        // was actually decided.
        prevStateName = stateName;
        return (new MState(stateName));
    }

    private void initValidationVars() throws VerifyException // called from
    { // validating_started
        // Both values are captured from the current dStat and settings. In manual mode the
        // threshold itself must be positive, or validation cannot start.
        mean = dStat.getMean();
        SDM = getSDM();
        if (Double.isNaN(SDM)) {
            throw new VerifyException(identifiableParent, "System disturbance magnitude is NaN");
        } else if (SDM <= 0.0) {
            throw new VerifyException(identifiableParent, "System disturbance magnitude <= 0");
        }
    }

    private void calcTests(double valIn) // compute test statistics for the threshold test.
    {
        double val;

        // The mean is subtracted only when dStat holds training values. Without them the raw
        // smoothed value is measured against zero.
        if (dStat.getNumVals() > 0) {
            val = valIn - mean; // case of trained thr, subtract mean
        } else {
            val = valIn;
        }
        // All four bounds equal the SDM, so the UNDECIDED branches below are never taken: a
        // statistic at or above SDM is ABNORMAL, and anything below it is NORMAL.
        double negA = SDM;
        double negB = SDM;
        double posA = SDM;
        double posB = SDM;

        // Only one side can be non-zero for a given value. For example, with mean 10 and SDM 2, a
        // smoothed 7.5 gives a negative statistic of 2.5, which is ABNORMAL, and a positive
        // statistic of 0. A smoothed 11.9 gives a positive statistic of 1.9, which is NORMAL, and
        // exactly 12 would be ABNORMAL.
        double negTestStat = (val < 0.0) ? Math.abs(val) : 0.0; // val<0?
        double posTestStat = (val > 0.0) ? val : 0.0; // val>0?

        if (negTestStat >= negB) {
            negTestDec = State.ABNORMAL;
        } else if (negTestStat <= negA) {
            negTestDec = State.NORMAL;
        } else {
            negTestDec = State.UNDECIDED;
        }

        if (posTestStat >= posB) {
            posTestDec = State.ABNORMAL;
        } else if (posTestStat <= posA) {
            posTestDec = State.NORMAL;
        } else {
            posTestDec = State.UNDECIDED;
        }

        // Both filters receive a decision on every tested value, so their series stay the same
        // length.
        negTestBCP.filter(negTestDec);
        posTestBCP.filter(posTestDec);

    }

    // AUXILIARY FUNCTIONS

    /**
     * Get the used threshold.
     * 
     * @return SDM: System Disturbance Magnitude.
     */
    public double getUsedThreshold() {
        // Computed live from the current settings and dStat. It may differ from the SDM fixed at
        // validatingStarted.
        return getSDM();
    }

    /**
     * Gets the used number of standard deviations for the {@link #threshold}.
     * <p>
     * <b>Note:</b> if {@link #stdDevsUsed} is not set, the factor is derived from
     * the threshold and the training standard deviation; NaN is returned if that
     * is not possible.
     *
     * @return thrSig_fact computed based on SDM/sig of original thr
     */
    public double getUsedDistMagFact() {
        // In manual mode the factor is derived as threshold / σ. For example, threshold 6 and
        // variance 4 give σ 2 and a factor of 3. The result is NaN when there is no usable
        // variance or the threshold is not positive.
        if (stdDevsUsed) {
            return distMagFact;
        } else if ((dStat == null) || (dStat.getVar() <= EPS)) {
            return Double.NaN;
        } else if (getUsedThreshold() <= 0.0) {
            return Double.NaN;
        } else {
            return getUsedThreshold() / Math.sqrt(dStat.getVar());
        }
    }

    /**
     * Get the used threshold.
     * 
     * @return SDM: System Disturbance Magnitude. Returns threshold if unChecked.
     */
    public double getMinSigmaSDM() {
        // Unlike getSDM, the standard-deviation branch applies no minSigma floor. For example, a
        // factor of 5 and variance 0.04 give 1.0 here, even if minSigma is 1.5.
        if (!stdDevsUsed) {
            return threshold;
        } else {
            return getUsedDistMagFact() * Math.sqrt(dStat.getVar());
        }
    }

    /*
     * Get SDM.
     * 
     * Calc System Disturbance Magnitude = threshold.
     */
    private double getSDM() {
        // In standard-deviation mode SDM = max(distMagFact·σ, minSigma). For example, distMagFact
        // 5 and variance 0.04 give σ 0.2 and an SDM of 1.0; with minSigma 1.5 the SDM becomes 1.5.
        // NaN means no usable SDM, and both stopCalibration and initValidationVars reject it.
        if (!stdDevsUsed) {
            return threshold;
        } else if ((getUsedDistMagFact() <= 0.0) || (dStat == null) || (dStat.getVar() <= EPS)) {
            return Double.NaN; // indicate unable to set a reasonable SDM
        } else if ((getUsedDistMagFact() * Math.sqrt(dStat.getVar())) < minSigma) {
            return minSigma;
        } else {
            return getUsedDistMagFact() * Math.sqrt(dStat.getVar());
        }
    }

    /**
     * Getter for the negative BCP decision.
     * 
     * @return the BCP test State
     */
    private State getFilteredNegTestDec() // negative test BCP dec
    {
        // This is the filter's stored decision after its latest filter call, not a new evaluation.
        return negTestBCP.getLastDec();
    }

    /**
     * Getter for the positive BCP decision.
     * 
     * @return the BCP test State
     */
    private State getFilteredPosTestDec() // positive test BCP dec
    {
        return posTestBCP.getLastDec();
    }

    public void setIdentifiableParent(Namable p) {
        this.identifiableParent = p;
    }
}
