package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MState.State;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * RANGE is a PHM Toolbox validation kernel that trips a fault if its value goes out
of the specified range. Possible uses include data sanity range checking. RANGE is
an inherently noise sensitive technique, so it can be made somewhat less sensitive to
individual outliers by using nonNormals and inWindow.

 */
public class RANGE implements MultipassCalibration {

    private static final String DESCRIPTION =
            "RANGE validation kernel triggers a fault if the data points go out "
                    + "of the specified range of values.";

    /**
     * The same list object is returned by getStateNames to every caller and shared by every
     * instance. Adding to or removing from it changes the names seen for all RANGE kernels.
     */
    private static final ArrayList<String> STATE_NAMES;

    /**
     * The smallest allowable minRange.
     */
    public static final double MIN_RANGE = -1.0e10;

    /**
     * The largest allowable maxRange.
     */
    public static final double MAX_RANGE = 1.0e10;

    /**
     * The smallest allowable inWindow.
     */
    public static final int MIN_WINDOW_SIZE = 1;

    /**
     * The largest allowable inWindow.
     */
    public static final int MAX_WINDOW_SIZE = 1000;

    /**
     * The default value for inWindow.
     */
    public static final int DEFAULT_WINDOW_SIZE = 1;

    /**
     * The smallest allowable number for nonNormals. 0 and 1 are treated the same.
     */
    public static final int MIN_NONNORM_COUNT = 2;

    /** The default value for nonNormals. */
    public static final int DEF_NONNORM_COUNT = 0;

    /**
     * Current calibration method.
     */
    private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

    /**
     * Minimal range boundary value. Density values below this are treated as low
     * exceedances.
     */
    private double minRange = MIN_RANGE;

    /**
     * Maximum range boundary value. Density values above this are treated as high
     * exceedances.
     */
    private double maxRange = MAX_RANGE;

    /**
     * Number of values that define the input window for calculating the
     * normal_count, LOW_count, and HIGH_count.
     */
    private CircularArray inWindow = new CircularArray(DEFAULT_WINDOW_SIZE);

    /**
     * \brief Flag that tells whether min and maxRange are to be trained from the
     * training data.
     */
    private boolean trainingRangeUsed = false;

    /**
     * Flag that tells whether min and maxRange have already been trained.
     */
    private boolean rangeTrained = false;

    /**
     * Flag that is set to TRUE by validating_started and FALSE by
     * training_started.
     */
    private transient boolean validating = false;

    /**
     * Instantaneous count of values observed less than minRange during the
     * current validation.
     */
    private transient int currNumMinExceedances = 0;

    /**
     * Instantaneous count of values observed greater than maxRange during the
     * current validation.
     */
    private transient int currNumMaxExceedances = 0;

    /**
     * Instantaneous count of values observed inside the normal operating range
     * during the current validation.
     */
    private transient int currNumNonExceedances = 0;

    /**
     * The validation kernel state decision.
     * <p>
     * Possible values are "LOW", "NORMAL", "HIGH", and "UNDECIDED".
     */
    private transient String currStateName = State.UNDECIDED.name();

    /**
     * \brief Indicates a number of new instances expected before RANGE considers
     * resetting its decision to normal (smoothing option).
     */
    private int nonNormals = DEF_NONNORM_COUNT;

    /** Keep track of successive NaN values. */
    private int successiveNaNcnt = 0;

    /**
     * Identifiable pointer to the parent of this object. Used by this
     * PhmIdentifiable to include the parent identifiable in Log and Error messages
     * when an application is provided.
     */
    transient Namable identifiableParent;

    static {
        // Names are listed in the order LOW, NORMAL, HIGH. UNDECIDED is not listed, although
        // detect returns it until a decision can be made.
        STATE_NAMES = new ArrayList<>();
        STATE_NAMES.add(State.LOW.name());
        STATE_NAMES.add(State.NORMAL.name());
        STATE_NAMES.add(State.HIGH.name());
    }

    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        preferredTrainingMethod = tMethodIn;
    }

    public CalibrationMethod getPreferredCalibrationMethod() {
        return preferredTrainingMethod;
    }

    /**
     * Set minimal range boundary value. Density values below this are treated as
     * low exceedances.
     *
     * @param minRangeIn
     *            new value for minRange
     */
    public void setMinRange(double minRangeIn) {
        // Stored as given. It is not checked against MIN_RANGE or against maxRange, and a trained
        // value later replaces it.
        minRange = minRangeIn;
    }

    /**
     * Get minRange.
     *
     * @return the minRange value.
     */
    public double getMinRange() {
        return minRange;
    }

    /**
     * Set maximum range boundary value. Density values above this are treated as
     * high exceedances.
     *
     * @param maxRangeIn
     *            new value for maxRange
     */
    public void setMaxRange(double maxRangeIn) {
        maxRange = maxRangeIn;
    }

    /**
     * Get maxRange.
     *
     * @return the maxRange value.
     */
    public double getMaxRange() {
        return maxRange;
    }

    /**
     * Set inWindow. Number of values that define the input window for calculating
     * the normal_count, LOW_count, and HIGH_count..
     *
     * @param inWindowIn
     *            new value for inWindow
     */
    public void setInWindow(CircularArray inWindowIn) {
        // Replacing the window does not recompute the exceedance counters. They stay consistent
        // only after the next reset, which validatingStarted, training, or a restart while
        // validating performs.
        inWindow = inWindowIn;
    }

    /**
     * Get inWindow.
     *
     * @return the inWindow value.
     */
    public CircularArray getInWindow() {
        return inWindow;
    }

    /**
     * Set trainingRangeUsed.
     * <p>
     * Flag that tells whether min and maxRange are to be trained from the training
     * data.
     *
     * @param trainingRangeUsedIn
     *            new value for trainingRangeUsed
     */
    public void setTrainingRangeUsed(boolean trainingRangeUsedIn) {
        // Decides whether calibrate runs any pass and whether isCalibrated depends on
        // rangeTrained. With false, minRange and maxRange stay as set by hand.
        trainingRangeUsed = trainingRangeUsedIn;
    }

    /**
     * Flag that tells whether min and maxRange are to be trained from the training
     * data.
     *
     * @return the trainingRangeUsed value.
     */
    public boolean isTrainingRangeUsed() {
        return trainingRangeUsed;
    }

    /**Set rangeTrained.
     * <p>
     * Flag that tells whether min and maxRange have already been trained.
     *
     * @param rangeTrainedIn  new value for rangeTrained
     */
    public void setRangeTrained(boolean rangeTrainedIn) {
        rangeTrained = rangeTrainedIn;
    }

    /**
     * Flag that tells whether min and maxRange have already been trained.
     *
     * @return the rangeTrained value.
     */
    public boolean isRangeTrained() {
        return rangeTrained;
    }

    /**
     * Get nonNormals count.
     * <p>
     * Indicates a number of new instances expected before range_valid_kernel
     * considers resetting its decision to normal (smoothing option).
     *
     * @return the nonNormals value
     */
    public int getNonNormalCount() {
        return nonNormals;
    }

    /**
     * Set nonNormals count.
     *
     * @see RANGE#getNonNormalCount
     * @param nonNormalsIn
     *            new value for nonNormals
     */
    public void setNonNormalCount(int nonNormalsIn) {
        nonNormals = nonNormalsIn;
    }

    /**
     * Provides the name of this kernel type to be "RANGE".
     *
     * @return the kernel_name of this kernel
     */
    public String getShortName() {
        return "RANGE";
    }

    /**
     * Provide more detailed description of RANGE.
     *
     * @return the description of RANGE kernel
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Gets the list of state names that this validation kernel might produce. For
     * RANGE, these state names are "LOW", "NORMAL", and "HIGH".
     *
     * @return the state names that this kernel might produce
     */
    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    /*
     * Get window size. Specifies the size of the input window for RANGE to evaluate
     * the LOW, HIGH, and NORMAL counts.
     *
     * @return the window size for evaluating the count statistics
     */
    public int getWindowSize() {
        // -1 signals that no window is attached. Otherwise this is the slot count, not the number
        // of values currently held.
        if (inWindow != null) {
            return inWindow.getNumSlots();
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
        // detect and both calibrate methods cast the first value of a DataPoint to Number, so only
        // types accepted here can be fed to them.
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Reset all the internal variables when calibration has just started or restart
     * has been received.
     */
    private void reset() {
        // Clears only the per-run detection state. minRange, maxRange and rangeTrained survive, so
        // trained bounds are kept across a validation restart.
        inWindow.removeAllElements();
        currStateName = State.UNDECIDED.name();
        currNumMinExceedances = 0;
        currNumMaxExceedances = 0;
        currNumNonExceedances = 0;
        successiveNaNcnt = 0;
    }

    /**
     * Signal declaring the start of the training.
     *
     * This method is executed once at start of training for each pass
     */
    public void trainingStarted() {
        // Training always discards the previous trained status. The bounds themselves are replaced
        // only when pass 0 starts with trainingRangeUsed set.
        reset();
        validating = false;
        invalidateCalibration();
    }

    /**
     * Signal declaring the start of the validating, performing validation actions
     * for this kernel.
     */
    public void validatingStarted() {
        reset();
        validating = true;
    }

    /**
     * Restarts the state of this validation kernel if validating.
     */
    public void restart() {
        // Outside validation this is a no-op, so a restart received during training leaves the
        // calibration state alone.
        if (validating) {
            reset();
        }
    }

    /**
     * Indicates if this validation kernel is already been calibrated or not.
     *
     * @return <b>true</b> if this validation kernel is already been calibrated
     * <p>
     * <b>false</b> otherwise
     */
    public boolean isCalibrated() {
        // Fixed bounds need no training. Trained bounds count only after a pass has completed and
        // has left both bounds as real numbers.
        if (!trainingRangeUsed) {
            return true;
        }
        return (rangeTrained && !Double.isNaN(minRange) && !Double.isNaN(maxRange));
    }

    /**
     * This kernel can be invalidated.
     * <p>
     * Sets the trained field to signify that the training has not yet been
     * achieved. This will affect only those bounds that are determined by training.
     * For example, if minRange and maxRange are specified, that determines static
     * boundaries only.
     */
    public void invalidateCalibration() {
        rangeTrained = false;
    }

    /**
     * Calibrate method that takes as input a set of data points to calibrate the
     * range. Only MULTIPASS method is supported for now.
     *
     * @param values
     *            to use for calibration
     * @throws CalibrationException
     *             training exception
     */
    public void calibrate(DataPoint[] values) throws CalibrationException {
        // Go over the list of training values
        int pIndx = 0;
        // With trainingRangeUsed false there are zero passes, so the values are ignored and the
        // bounds are left untouched.
        for (pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for (DataPoint value : values)
                calibrate(pIndx, value);
            stopCalibration(pIndx);
        }
    }

    /**
     * Get the number of calibration passes. Here we define one training pass if the
     * user opted for training to determine the min/maxRange, zero training passes
     * otherwise.
     *
     * @return 1 for training pass if trainin_used flag is TRUE; 0 otherwise
     */
    public int getNumCalibrationPasses() {
        return (trainingRangeUsed) ? 1 : 0;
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
        // With fixed bounds, a pass must not overwrite the user's minRange and maxRange with NaN.
        if (!trainingRangeUsed) {
            return;
        }

        // NaN marks "no training value seen yet". calibrate and stopCalibration both rely on this
        // marker.
        switch (pass) {
            case 0:
                // Initialize the minimal and maximal values to NaN's before training
                minRange = Double.NaN;
                maxRange = Double.NaN;
                rangeTrained = false;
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
        // NaN training values are skipped entirely, so they never widen the range. Only the first
        // component of the DataPoint is used.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            return;
        }
        if (!trainingRangeUsed) {
            return;
        }

        switch (pass) {
            case 0: {

                // Get the current value
                double val = ((Number) value.getVal(0)).doubleValue();
                // The first real value opens the range as [val, val]. For example, training values
                // 3, 7, 1 give 3 → [3,3], then 7 → [3,7], then 1 → [1,7].
                if (Double.isNaN(minRange) || Double.isNaN(maxRange)) {
                    minRange = val;
                    maxRange = val;
                } else {
                    // Once minRange ≤ maxRange, a value cannot be both below and above the range,
                    // so one else-if is enough.
                    if (val < minRange) {
                        minRange = val;
                    } else if (val > maxRange) {
                        maxRange = val;
                    }
                }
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
        if (!trainingRangeUsed) {
            return;
        }

        switch (pass) {
            case 0:
                // At least 1 point must be provided for training
                if (Double.isNaN(minRange) || Double.isNaN(maxRange)) {
                    throw new CalibrationDataException(identifiableParent,
                            "Training requires at least 1 point");
                } else {
                    // The window and counters are cleared so that validation starts from UNDECIDED
                    // against the newly trained bounds.
                    rangeTrained = true;
                    // Reset window to the initial upon completing training
                    reset();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Typical use is to generate a validation batch. Receives a single instance of
     * a multi-variate point from the stream, and adds it to the pending instances.
     * Takes individual data point from the input data batch, evaluates it, updates
     * exceedance counters, and returns the state decision. If a sufficient number
     * of non-exceedances are detected, return NORMAL. If LOW or HIGH counters
     * reached counter_threshold, return LOW or HIGH correspondingly. Otherwise
     * return UNDECIDED.
     *
     * @param value
     *            DataPoint to evaluate
     * @return the state of the batch : one of {@link MState} constants.
     */
    public MState detect(DataPoint value) {
        // NaN values never enter the window or the counters. Only a run of consecutive NaNs as
        // long as the window forces a return to NORMAL; shorter runs keep the previous state.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            successiveNaNcnt++;
            // reset also zeroes successiveNaNcnt. With a window of 3, the 3rd consecutive NaN
            // clears everything, and the count starts again from 0 for the 4th.
            if (successiveNaNcnt >= inWindow.getNumSlots()) {
                // If the number of succesive NaNs reached the size of the input window
                // reset all exceedance counters
                reset();
                currStateName = State.NORMAL.name();
            }
        } else {
            updateExceedanceCounters((Number) value.getVal(0));
            currStateName = detectStateName();
        }
        // currStateName is kept so that the next call can fall back on it when the counters decide
        // nothing.
        return new MState(currStateName);
    }

    /* Update exceedance counters. */
    private void updateExceedanceCounters(Number value) {
        // The counters always sum to the number of window elements. Before the oldest value is
        // overwritten, it is taken out of the counter it was added to. This assumes element 0 is
        // the one the next addElement displaces.
        if (inWindow.getNumElements() == inWindow.getNumSlots()) {
            // Remove the oldest element from the counters if the input window is full
            double val = ((Number) inWindow.getElement(0)).doubleValue();
            // The oldest value is reclassified against the current bounds. This matches how it was
            // counted only if minRange and maxRange have not changed since it was added.
            if (val < minRange) {
                currNumMinExceedances--;
            } else if (val > maxRange) {
                currNumMaxExceedances--;
            } else {
                currNumNonExceedances--;
            }
        }

        // Add the new input value to the input window
        inWindow.addElement(value);
        double val = value.doubleValue();
        // Increment the corresponding counter based on the input value
        if (val < minRange) {
            currNumMinExceedances++;
            successiveNaNcnt = 0;
        } else if (val > maxRange) {
            currNumMaxExceedances++;
            successiveNaNcnt = 0;
        } else {
            currNumNonExceedances++;
            successiveNaNcnt = 0;
        }

    }

    /* Make decision based on the current exceedance counters. */
    private String detectStateName() {
        // The state starts from the previous decision, so with nonNormals at 0 a window that is
        // not decisive keeps the earlier LOW, HIGH, NORMAL or UNDECIDED.
        String stateName = currStateName;
        /*
         * First, check if nonNormals reached counter_threshold if yes, go ahead and
         * reset the stateName to NORMAL so that the LOW/HIGH counters could continue if
         * nonNormals reset did not hold after all
         */
        if (getNonNormalCount() == 0) {
            // If the user doesn't set non_normals_cnt thresh and the input
            // window is full, calculate the state name based on the counters
            if (inWindow.getNumElements() == inWindow.getNumSlots()) {
                // With nonNormals 0, a decision waits for a full window and needs every slot to
                // agree. For example, with 5 slots LOW needs 5 values below minRange, and 3 low
                // plus 2 in range keeps the previous state.
                stateName = stateNameFromExceedanceCounters(inWindow.getNumSlots(), stateName);
            }
        } else {
            // User sets non_normals_cnt thresh so if input window
            // has equal or more values, calculate the state name
            // based on the counters with baseline being NORMAL
            if (inWindow.getNumElements() >= getNonNormalCount()) {
                // With nonNormals N, a decision is made once N values are held, and the fallback
                // is NORMAL. For example, with 10 slots and N = 3, any 3 low values among the last
                // 10 give LOW; otherwise the result is NORMAL.
                stateName = stateNameFromExceedanceCounters(getNonNormalCount(), State.NORMAL.name());
            }

        }
        return stateName;
    }

    /* Make decision based on the exceedance counters. */
    private String stateNameFromExceedanceCounters(int limit, String defaultVal) {
        // Precedence is LOW, then HIGH, then NORMAL, so LOW wins when both exceedance counts reach
        // the limit. NORMAL always needs the whole window in range, whatever the limit.
        String stateName;
        // If min counter reached the limit, state name is LOW
        if (currNumMinExceedances >= limit) {
            stateName = State.LOW.name();
        }
        // If max counter reached the limit, state name is HIGH
        else if (currNumMaxExceedances >= limit) {
            stateName = State.HIGH.name();
        }
        // If normal counter filled the input window, state name is NORMAL
        else if (currNumNonExceedances >= inWindow.getNumSlots()) {
            stateName = State.NORMAL.name();
        }
        // If no counters reached the limit, state name is the given default
        else {
            stateName = defaultVal;
        }
        return stateName;
    }

    public void setIdentifiableParent(Namable p) {
        this.identifiableParent = p;
    }
}
