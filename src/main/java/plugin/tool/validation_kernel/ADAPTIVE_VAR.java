/*
 * Detects changes in the variance of a numeric signal. Training learns the distribution of
 * EWMA-filtered values, and validation runs two sequential log-likelihood-ratio tests on each
 * point, one for a variance rise and one for a fall. Training takes two passes over the same data.
 * Pass 0 feeds filtered values into dStat for count, mean, variance, minimum and maximum. Pass 1
 * restarts the filter, builds a histogram and the third to sixth central-moment sums, and
 * finalizePDF then picks a Gaussian or Edgeworth-corrected model by RMS fit. validatingStarted
 * must follow training, because it derives thresholds from dStat and the BCP objects and rejects
 * invalid ones; detect then filters each point, updates both tests and maps the BCP-filtered
 * decisions to LOW, NORMAL or HIGH.
 */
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
 * Callers either pass the whole array to calibrate or drive startCalibration, the per-point
 * calibrate and stopCalibration for each pass in turn.
 */
public class ADAPTIVE_VAR implements MultipassCalibration {

    private static final String DESCRIPTION = "ADAPTIVE_VAR validation kernel triggers a fault if a window of data points disagree with the learned "
            + "distribution of training data by a change in the variance beyond the specified value for the change.";
    /**
     * Shared static list returned as is by getStateNames, in the order LOW, NORMAL, HIGH; detect
     * can also return UNDECIDED, which is not in this list.
     */
    private static final ArrayList<String> STATE_NAMES = new ArrayList<>();

    static {
        STATE_NAMES.add(MState.State.LOW.name());
        STATE_NAMES.add(MState.State.NORMAL.name());
        STATE_NAMES.add(MState.State.HIGH.name());
    }

    /**
     * Floor at or below which a variance is treated as zero; calcTests also treats an Edgeworth
     * correction factor below it as zero.
     */
    private static final double EPS = 1.0e-10;
    public static final int MIN_NUM_ADAPT_PTS = 100000;
    /**
     * Default for minNumAdaptPts; with it, auto-adaptive training needs at least 10000 non-NaN
     * points before a non-Gaussian model is fitted.
     */
    private static final int DEFAULT_MIN_NUM_ADAPT_PTS = 10000;
    public static final double MAX_DIST_MAG_FACT = 1000.0;
    /**
     * Default distMagFact: the alternative variance for a rise is this many times the training
     * variance, so 100 gives an alternative of 100 times var.
     */
    private static final double DEFAULT_DIST_MAG_FACT = 100.0;

    public static final int MIN_SERIES_LEN = 1;
    public static final int MAX_SERIES_LEN = 1000;
    public static final int MIN_WINDOW_SIZE = 1;
    public static final int MAX_WINDOW_SIZE = 1000;

    private static final double ONE_OVER_SQRT_TWO_PI = 0.3989422804014327; //1.0/sqrt(2.0*pi);
    /**
     * Moments kept per model: mean, variance and the third to sixth central moments, in that order
     * in resMoments.
     */
    public static final int NUM_MOMENTS = 6;
    /**
     * Number of expansion coefficients that BSP_parameters writes into resFactors and
     * BSP_Edgeworth reads as C1 to C11.
     */
    private static final int NUM_FACTORS = 11;
    /**
     * Candidate models, numbered 0 to 4 by how many Hermite term groups they add to the Gaussian;
     * model t carries t+2 moments.
     */
    private static final int NUM_PDFS = 5;

    /**
     * Relative step used to build the initial simplex: each perturbed moment starts 5% away from
     * its measured value.
     */
    private static final double SIMPLEX_SCALE_FACTOR = 0.05;
    /**
     * Nelder-Mead coefficients for reflection (ALPHA), expansion (GAMMA) and contraction (BETA),
     * used in BSP_opt_simplex.
     */
    private static final double SIMPLEX_ALPHA = 1.0;
    private static final double SIMPLEX_GAMMA = 2.0;
    private static final double SIMPLEX_BETA = 0.5;
    /**
     * The simplex stops when both the vertex spread and the error spread fall to this value, or
     * once its error-function evaluation count passes SIMPLEX_MAX_COUNT.
     */
    private static final double SIMPLEX_TOLERANCE = 1.0e-4;
    private static final int SIMPLEX_MAX_COUNT = 5000;

    private MultipassCalibration.CalibrationMethod preferredTrainingMethod = MultipassCalibration.CalibrationMethod.MULTIPASS;

    /**
     * With autoAdapt on, fewer filtered training points than this force a Gaussian model; once the
     * count reaches ten times this value, it also sets the bin count.
     */
    private int minNumAdaptPts = DEFAULT_MIN_NUM_ADAPT_PTS;
    /**
     * Multiplier of the training variance that gives the system disturbance magnitude; a zero or
     * negative value makes getSDM return NaN, which fails both training and validation.
     */
    private double distMagFact = DEFAULT_DIST_MAG_FACT;
    /**
     * Pass-0 statistics of the filtered training values; during validation its mean centres each
     * residual and its variance gives the disturbance magnitude.
     */
    private DataStatistic dStat = new DataStatistic();
    /**
     * Filter applied to every value in training and validation; it is reset between passes and at
     * the start of validation.
     */
    private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
    /**
     * Decision filters for the low-variance (inv) and high-variance (nom) tests; their L_normal
     * and L_abnormal give the log thresholds, and their last filtered decision drives detect.
     */
    private BCP invTestBCP = new BCP();
    private BCP nomTestBCP = new BCP();

    /**
     * With autoAdapt on, the amount of data decides between a Gaussian and a fitted model; with it
     * off, numTerms 0 forces a Gaussian and any other value asks for a fit.
     */
    private boolean autoAdapt = true;
    /**
     * Chosen number of Hermite term groups, 0 to 4; finalizePDF rewrites it on every training run
     * and calcTests reads it.
     */
    private int numTerms = 0;
    /**
     * Selects a simplex fit of the moments for each model (true), or a direct fit from the
     * measured moments through BSP_parameters (false).
     */
    private boolean optimized = true;
    /**
     * Set only after pass 1 finishes without error; isCalibrated reports it.
     */
    private boolean aVarTrained = false;

    /**
     * The transient fields below are working state, rebuilt by training or by validatingStarted
     * rather than stored with the calibration.
     */
    private transient boolean validating = false;
    /**
     * Histogram size and the running sums of the third to sixth powers of deviations from the
     * training mean; they are used only from the start to the end of pass 1.
     */
    private transient int numBins = 0;
    private transient double sum3 = Double.NaN;
    private transient double sum4 = Double.NaN;
    private transient double sum5 = Double.NaN;
    private transient double sum6 = Double.NaN;
    /**
     * pdf is the histogram, y the bin centres and workVec a scratch array of 2 times numBins: its
     * lower half holds normalized bin centres and its upper half the model density.
     */
    private transient double[] pdf = null;
    private transient double[] y = null;
    private transient double[] workVec = null;
    /**
     * True when pass 1 skips the histogram and the kernel uses a pure Gaussian model.
     */
    private transient boolean forceGaussian = false;
    /**
     * Points passed through the filter since the last reset; detect stays UNDECIDED until this
     * reaches the filter's point count.
     */
    private transient long numEWMAPts = 0;

    /**
     * Range of the filtered pass-0 values; it fixes the histogram span and the bin width.
     */
    private double minRes;
    private double maxRes;
    /**
     * Holds the moments in NUM_MOMENTS order; after an optimized fit its first numTerms+2 entries
     * are replaced by the chosen model's fitted moments.
     */
    private double[] resMoments;
    /**
     * Expansion coefficients C1 to C11, read by BSP_Edgeworth both during fitting and during
     * detection.
     */
    private double[] resFactors;
    /**
     * RMS difference between the histogram and the model density for each of the NUM_PDFS models;
     * the smallest picks numTerms.
     */
    private double[] rmsErrors;
    /**
     * Fitted moments of all five models packed one after another: model t takes t+2 slots, so the
     * rows start at 0, 2, 5, 9 and 14 and fill 20 entries.
     */
    private double[] pdfMoments;
    /**
     * Total number of error-function evaluations used by the two simplex runs of each model.
     */
    private int funcCounts[];

    /**
     * Running log-likelihood-ratio sums of the two sequential tests, and their latest raw
     * decisions before BCP filtering.
     */
    private transient double invTestStat;
    private transient double nomTestStat;
    private transient State invTestDec;
    private transient State nomTestDec;

    /**
     * When true, a detected variance fall reports NORMAL instead of LOW, so only rises are
     * flagged.
     */
    private boolean posTestOnly = false;

    /**
     * Values fixed by initValidationVars for a validation run: the training mean, the disturbance
     * magnitude and the natural-log lower and upper thresholds of each test.
     */
    private transient double mean;
    private transient double SDM;
    private transient double nomLnA;
    private transient double nomLnB;
    private transient double invLnA;
    private transient double invLnB;

    /**
     * Passed to every exception this kernel throws, so the error names its owner.
     */
    transient Namable identifiableParent;

    /**
     * Sets the preferred calibration method
     *
     * @param tMethodIn calibration method
     */
    @Override
    public void setPreferredCalibrationMethod(MultipassCalibration.CalibrationMethod tMethodIn) {
        preferredTrainingMethod = tMethodIn;
    }

    /**
     *
     * @return the preferred calibration method
     */
    @Override
    public MultipassCalibration.CalibrationMethod getPreferredCalibrationMethod() {
        return preferredTrainingMethod;
    }

    /**
     * Setter for property minNumAdaptPts.
     *
     * @param minNumAdaptPtsIn New value
     */
    public void setMinNumAdaptPts(int minNumAdaptPtsIn) {
        minNumAdaptPts = minNumAdaptPtsIn;
    }

    /**
     * Getter for property minNumAdaptPts.
     *
     * @return Value of property minNumAdaptPts.
     */
    public int getMinNumAdaptPts() {
        return minNumAdaptPts;
    }

    /**
     * Setter for property distMagFact.
     *
     * @param distMagFactIn New value of property distMagFact.
     */
    public void setDistMagFact(double distMagFactIn) {
        distMagFact = distMagFactIn;
    }

    /**
     * Getter for property distMagFact.
     *
     * @return Value of property distMagFact.
     */
    public double getDistMagFact() {
        return distMagFact;
    }

    public void setDStat(DataStatistic dStatIn) {
        dStat = dStatIn;
    }

    public DataStatistic getDStat() {
        return dStat;
    }

    public void setEWMA(ExpWeightedMovingAvg ewmaIn) {
        ewma = ewmaIn;
    }

    public ExpWeightedMovingAvg getEWMA() {
        return ewma;
    }

    public void setInvTestBCP(BCP invTestBCPIn) {
        invTestBCP = invTestBCPIn;
    }

    public BCP getInvTestBCP() {
        return invTestBCP;
    }

    public void setNomTestBCP(BCP nomTestBCPIn) {
        nomTestBCP = nomTestBCPIn;
    }

    public BCP getNomTestBCP() {
        return nomTestBCP;
    }

    public void setAutoAdapt(boolean adapt) {
        autoAdapt = adapt;
    }

    public boolean isAutoAdapt() {
        return autoAdapt;
    }

    public void setNumTerms(int numTermsIn) {
        // A value set here affects only the Gaussian decision when autoAdapt is off; finalizePDF
        // overwrites it.
        numTerms = numTermsIn;
    }

    public int getNumTerms() {
        return numTerms;
    }

    public void setMinRes(double minResIn) {
        minRes = minResIn;
    }

    public double getMinRes() {
        return minRes;
    }

    public void setMaxRes(double maxResIn) {
        maxRes = maxResIn;
    }

    public double getMaxRes() {
        return maxRes;
    }

    public void setResMoments(double[] resMomentsIn) {
        resMoments = resMomentsIn;
    }

    public double[] getResMoments() {
        return resMoments;
    }

    public void setResFactors(double[] resFactorsIn) {
        resFactors = resFactorsIn;
    }

    public double[] getResFactors() {
        return resFactors;
    }

    public void setRMSErrors(double[] rmsErrorsIn) {
        rmsErrors = rmsErrorsIn;
    }

    public double[] getRMSErrors() {
        return rmsErrors;
    }

    public void setPDFMoments(double[] pdfMomentsIn) {
        pdfMoments = pdfMomentsIn;
    }

    public double[] getPDFMoments() {
        return pdfMoments;
    }

    public void setFuncCounts(int[] funcCountsIn) {
        funcCounts = funcCountsIn;
    }

    public int[] getFuncCounts() {
        return funcCounts;
    }

    public void setOptimized(boolean optimizedIn) {
        optimized = optimizedIn;
    }

    public boolean isOptimized() {
        return optimized;
    }

    public void setAVarTrained(boolean aVarTrainedIn) {
        aVarTrained = aVarTrainedIn;
    }

    public boolean isAVarTrained() {
        return aVarTrained;
    }

    public void setPosTest(boolean posTestOnlyIn) {
        posTestOnly = posTestOnlyIn;
    }

    public boolean getPosTest() {
        return posTestOnly;
    }

    /**
     *
     * @return concise name for this validation kernel
     */
    public String getShortName() {
        return "AVSP";
    }

    /**
     *
     * @return kernel description
     */
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     *
     * @return validation kernel state names
     */
    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    /**
     *
     * @return the window size that is appropriate for use with this kernel
     */
    public int getWindowSize() {
        // The window is the slot count of the low-variance filter's decision series, or -1 when
        // that filter is absent.
        return invTestBCP != null ? invTestBCP.getDecSeries().getNumSlots() : -1;
    }

    /**
     *
     * @param type the class type of the input being validated
     * @return true if the class type can be accepted as an input
     */
    public boolean isCompatibleInputType(Class<?> type) {
        // Accepts any Number subtype, because calibrate and detect read the first value of each
        // point through a Number cast.
        return Number.class.isAssignableFrom(type);
    }

    /**
     * reset the kernel
     */
    private void reset() {
        // Clears per-run state only: the filter, both test sums and decisions, both BCP filters
        // and the warm-up counter; calibration results and thresholds stay.
        ewma.reset();
        invTestStat = 0.0;
        nomTestStat = 0.0;
        invTestDec = State.UNDECIDED;
        nomTestDec = State.UNDECIDED;
        invTestBCP.reset();
        nomTestBCP.reset();
        numEWMAPts = 0;
    }

    /**
     * Prepares the parameter for training
     */
    public void trainingStarted() {
        // Clearing validating makes restart do nothing during training; invalidateCalibration
        // clears aVarTrained until pass 1 finishes again.
        reset();
        validating = false;
        invalidateCalibration();
    }

    /**
     * Validation has started
     */
    public void validatingStarted() throws PHMException {
        // Thresholds are derived and checked before the reset, so a VerifyException leaves
        // validating unchanged.
        initValidationVars();
        reset();
        validating = true;
    }

    public void restart() {
        // Resets only during validation; during training, resets belong to the pass sequence.
        if (validating) {
            reset();
        }
    }

    @Override
    public boolean isCalibrated() {
        return aVarTrained;
    }

    @Override
    public void invalidateCalibration() {
        aVarTrained = false;
    }

    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        // Each pass runs over the complete array in order, so every value is filtered twice, each
        // time from a fresh filter state.
        for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for (DataPoint value : values) {
                calibrate(pIndx, value);
            }
            stopCalibration(pIndx);
        }
    }

    @Override
    public int getNumCalibrationPasses() {
        // Pass 0 gathers the basic statistics, and pass 1 builds the histogram and fits the model.
        return 2;
    }

    @Override
    public void startCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0:
                // Pass 0 allocates fresh result arrays, so a retrain never mixes in earlier fits.
                dStat.reset();
                resMoments = new double[NUM_MOMENTS];
                resFactors = new double[NUM_FACTORS];
                rmsErrors = new double[NUM_PDFS];
                // ((5+1) times (5+2))/2 - 1 = 20 slots, the total of 2+3+4+5+6 moments over the
                // five models.
                pdfMoments = new double[(((NUM_PDFS + 1) * (NUM_PDFS + 2)) / 2) - 1];
                funcCounts = new int[NUM_PDFS];
                // Restarts the filter so pass 0 begins from its initial state.
                reset();
                break;
            case 1:
                // At the start of pass 1, the pass-0 statistics become the range and the first two
                // moments that pass 1 bins and centres against.
                minRes = dStat.getMinVal();
                maxRes = dStat.getMaxVal();
                resMoments[0] = dStat.getMean();
                resMoments[1] = dStat.getVar();

                // Counts only non-NaN points, since calibrate skips NaN values before they reach
                // dStat.
                boolean notEnoughData = (dStat.getNumVals() < minNumAdaptPts);

                // Example with the default minNumAdaptPts of 10000: 8000 points with autoAdapt on
                // give a Gaussian; with autoAdapt off, numTerms 0 forces a Gaussian whatever the
                // count.
                forceGaussian = ((autoAdapt && notEnoughData) || (!autoAdapt && numTerms == 0));

                if (forceGaussian) {
                    // These are the third to sixth standardized moments of a normal distribution;
                    // because numTerms ends at 0 in this case, calcTests never uses them.
                    resMoments[2] = 0.0;
                    resMoments[3] = 3.0;
                    resMoments[4] = 0.0;
                    resMoments[5] = 15.0;

                    // set reasonable values to these, since later steps will
                    // pick the minimum
                    for (int j = 0; j < NUM_FACTORS; j++) {
                        resFactors[j] = 0.0;
                    }
                    for (int j = 0; j < NUM_PDFS; j++) {
                        rmsErrors[j] = 0.0;
                    }

                    // On the optimized path, model 0's stored moments are the measured mean and
                    // variance, so the selection in finalizePDF copies them back unchanged.
                    if (optimized) {
                        pdfMoments[0] = resMoments[0];
                        pdfMoments[1] = resMoments[1];
                        for (int j = 2; j < (((NUM_PDFS + 1) * (NUM_PDFS + 2)) / 2) - 1; j++) {
                            pdfMoments[j] = 0.0;
                        }
                        for (int j = 0; j < NUM_PDFS; j++) {
                            funcCounts[j] = 0;
                        }
                    }

                } else {
                    // Below ten times minNumAdaptPts there is one bin per 100 points, otherwise
                    // minNumAdaptPts/100 bins; with the default, 25000 points give 250 bins and
                    // 200000 points give 100.
                    if (dStat.getNumVals() < (10 * minNumAdaptPts)) {
                        numBins = dStat.getNumVals() / 100;
                    } else {
                        numBins = minNumAdaptPts / 100;
                    }

                    pdf = new double[numBins];
                    y = new double[numBins];
                    // Twice numBins, so the fit routines can keep the normalized centres and the
                    // model density side by side.
                    workVec = new double[2 * numBins];
                    for (int k = 0; k < numBins; k++) {
                        pdf[k] = 0.0;
                    }
                    // The sums start at zero here; they stay NaN unless a non-Gaussian pass 1
                    // begins.
                    sum3 = 0.0;
                    sum4 = 0.0;
                    sum5 = 0.0;
                    sum6 = 0.0;
                }
                // Restarts the filter so pass 1 filters the data from the same starting state as
                // pass 0; updateBin relies on the filtered values staying within pass 0's minimum
                // and maximum.
                reset();
                break;
        }
    }

    @Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        // NaN inputs are skipped in both passes, so they affect neither the filter nor any
        // statistic.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            return;
        }

        switch (pass) {
            case 0: {
                double val = ((Number) value.getVal(0)).doubleValue();
                // dStat receives the filtered value, not the raw one, so all learned statistics
                // describe the filter output.
                dStat.addVal(ewma.addData(val));
                break;
            }
            case 1:
                double val = ((Number) value.getVal(0)).doubleValue();
                // In the Gaussian case the second pass does nothing, because no histogram is kept.
                if (!forceGaussian) {
                    updateBin(ewma.addData(val));
                }
                break;
        }
    }

    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0:
                break;
            case 1:
                // These checks run at the end of pass 1 because they use the pass-0 count and
                // variance; either failure leaves aVarTrained false.
                if (dStat.getNumVals() < 2) {
                    throw new CalibrationDataException(identifiableParent,
                            "Training requires at least 2 points");
                }

                // getSDM returns NaN when the training variance is at or below EPS or distMagFact
                // is not positive.
                if (Double.isNaN(getSDM())) {
                    throw new CalibrationDataException(identifiableParent,
                            "The system disturbance magnitude is undefined, because the training values are too small\n"
                            + "Try using RANGE kernel");
                }

                // The kernel is marked trained only after the fit succeeds; finalizePDF may throw
                // first.
                finalizePDF();
                aVarTrained = true;
                reset();
                break;
        }
    }

    public MState detect(DataPoint value) {
        // UNDECIDED is the result for NaN input, during filter warm-up, and whenever the BCP
        // filters have not both reached a decision.
        String stateName = State.UNDECIDED.name();

        // do nothing if inputs are invalid
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            return new MState(stateName);
        }

        double val = ((Number) value.getVal(0)).doubleValue();

        // The filter is advanced before the warm-up check, so warm-up points still shape its
        // state.
        val = ewma.addData(val);
        numEWMAPts++;

        // Warm-up: with a filter point count of 10, points 1 to 9 return UNDECIDED and testing
        // starts with the tenth.
        if (numEWMAPts < ewma.getNumPts()) {
            return new MState(stateName);
        }

        //  do Bayesian statistical test
        calcTests(val);

        // The filtered decisions come from the BCP objects, which calcTests has just updated with
        // this point's raw decisions.
        State fInvTestDec = getFilteredInvTestDec();
        State fNomTestDec = getFilteredNomTestDec();

        // A filtered variance fall wins over a rise and gives LOW, or NORMAL when posTestOnly is
        // set; a rise gives HIGH; NORMAL needs both filters to have decided.
        if (fInvTestDec == State.ABNORMAL) {
            if (posTestOnly) {
                stateName = State.NORMAL.name();
            } else {
                stateName = State.LOW.name();
            }
        } else if (fNomTestDec == State.ABNORMAL) {
            stateName = State.HIGH.name();
        } else if (fInvTestDec != State.UNDECIDED && fNomTestDec != State.UNDECIDED) {
            stateName = State.NORMAL.name();
        }

        return new MState(stateName);
    }

    private void updateBin(double resVal) {
        // Linear bin index over pass 0's range: numBins 100, min 0, max 10 and value 2.55 give bin
        // 25; the maximum itself gives 100, which is moved into the last bin.
        int Bin = (int) (numBins * (resVal - minRes) / (maxRes - minRes));
        if (Bin == numBins) {
            Bin--;
        }  // on last bin
        pdf[Bin] += 1.0;
        // Repeated multiplication builds the third to sixth powers of the deviation from the
        // pass-0 mean in one chain.
        double Cent_Diff = resVal - resMoments[0];
        double Prod = Cent_Diff * Cent_Diff;
        Prod *= Cent_Diff;
        sum3 += Prod;
        Prod *= Cent_Diff;
        sum4 += Prod;
        Prod *= Cent_Diff;
        sum5 += Prod;
        Prod *= Cent_Diff;
        sum6 += Prod;
    }

    private void finalizePDF() throws CalibrationDataException {
        if (!forceGaussian) {
            // Dividing each count by N times the bin width turns the histogram into a density: 400
            // hits out of 20000 with a width of 0.05 give 0.4.
            double Area = (dStat.getNumVals() * (maxRes - minRes)) / numBins;

            for (int k = 0; k < numBins; k++) {
                pdf[k] /= Area;
            }

            // Averaging the power sums gives the third to sixth central moments about the pass-0
            // mean.
            sum3 /= dStat.getNumVals();
            sum4 /= dStat.getNumVals();
            sum5 /= dStat.getNumVals();
            sum6 /= dStat.getNumVals();

            resMoments[2] = sum3;
            resMoments[3] = sum4;
            resMoments[4] = sum5;
            resMoments[5] = sum6;

            double Step_Size = (maxRes - minRes) / numBins; // Bin size

            for (int j = 0; j < numBins; j++) {
                // Bin centres: with min 0 and a width of 0.1, bin 0 is at 0.05 and bin 1 at 0.15.
                y[j] = minRes + (Step_Size * (j + 0.5));
            }

            if (!optimized) {
                // Direct path: the coefficients come from the measured moments, then one RMS error
                // is computed per model without changing any moment.
                BSP_parameters();

                for (int k = 0; k < NUM_PDFS; k++) {
                    rmsErrors[k] = BSP_fit_PDF(y, k, workVec, pdf);
                }
            } else {
                /* Copy statistical parameters into simplex routine inputs. */
                double[] Moments = new double[NUM_MOMENTS];
                // Moments is shared across all five model fits: fitted values from one model seed
                // the next, while higher moments not yet fitted keep their measured values.
                Moments[0] = resMoments[0];
                Moments[1] = resMoments[1];
                Moments[2] = resMoments[2];
                Moments[3] = resMoments[3];
                Moments[4] = resMoments[4];
                Moments[5] = resMoments[5];

                int Row = 0;
                int Count = 0;
                int[] countArray = new int[1];
                double[] rmsErrorArray = new double[1];
                // Each model runs the simplex twice, the second run starting from whatever moments
                // the first wrote back; funcCounts adds up both runs' evaluation counts.
                for (int Num_Terms = 0; Num_Terms < NUM_PDFS; Num_Terms++) {
                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;
                    BSP_opt_simplex(y, pdf, workVec, numBins, Num_Terms, Step_Size, Moments,
                            rmsErrorArray, countArray);
                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];

                    funcCounts[Num_Terms] = Count;

                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;
                    BSP_opt_simplex(y, pdf, workVec, numBins, Num_Terms, Step_Size, Moments,
                            rmsErrorArray, countArray);
                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];

                    funcCounts[Num_Terms] += Count;
                    // Stores this model's t+2 fitted moments at the next free slot and moves Row
                    // past them, which gives the row starts used by the switch below.
                    System.arraycopy(Moments, 0, pdfMoments, Row, Num_Terms + 2);
                    Row = Row + (Num_Terms + 2);
                }
            }
        }

        /* Choose the model with the number of terms which best fits the training data. */
        double minErr = Double.MAX_VALUE;
        // Strict less-than keeps the smaller model on ties, so in the Gaussian case, where every
        // error is zero, numTerms becomes 0; if every error is NaN, numTerms keeps its earlier
        // value.
        for (int i = 0; i < NUM_PDFS; i++) {
            if (rmsErrors[i] < minErr) {
                minErr = rmsErrors[i];
                numTerms = i;
            }
        }

        // These row starts match the packing in the loop above: 0, 0+2, 2+3, 5+4 and 9+5.
        if (optimized) {
            int start_row = -1;
            switch (numTerms) {
                case 0:
                    start_row = 0;
                    break;
                case 1:
                    start_row = 2;
                    break;
                case 2:
                    start_row = 5;
                    break;
                case 3:
                    start_row = 9;
                    break;
                case 4:
                    start_row = 14;
                    break;
                default:
                    throw new CalibrationDataException(identifiableParent,
                            "No PDF model for numTerms= "
                            + numTerms + "\nData not suitable for fault detection using ADAPTIVE_VAR method. \n"
                            + " Try using alternative fault detectors.");
            }
            // Copies the chosen model's fitted mean, variance and higher moments over resMoments,
            // so validation uses them.
            if (start_row != -1) {
                for (int k = 0; k < numTerms + 2; k++) {
                    resMoments[k] = pdfMoments[start_row + k];
                }
            }
            // The model's coefficients, which validation uses, from the fitted moments
            if (!forceGaussian) {
                BSP_parameters();
            }
        }
    }

    private void initValidationVars() throws VerifyException {
        // Training mean, used to centre each filtered value in calcTests.
        mean = dStat.getMean();

        // SDM is the alternative variance for a rise; it must be finite and positive because
        // calcTests divides by it and takes its log.
        SDM = getSDM();
        if (Double.isNaN(SDM)) {
            throw new VerifyException(identifiableParent,
                    "System disturbance magnitude is NaN");
        }
        if (SDM <= 0.0) {
            throw new VerifyException(identifiableParent,
                    "System disturbance magnitude <= 0");
        }

        // Each threshold is checked for NaN and for sign: lnA must be negative and lnB positive,
        // so a test that starts from zero can move toward either decision.
        invLnA = getInvLnA();
        if (Double.isNaN(invLnA)) {
            throw new VerifyException(identifiableParent,
                    "Neg test limit lnA is NaN");
        }
        if (invLnA >= 0.0) {
            throw new VerifyException(identifiableParent,
                    "Neg test limit lnA >= 0");
        }

        invLnB = getInvLnB();
        if (Double.isNaN(invLnB)) {
            throw new VerifyException(identifiableParent,
                    "Neg test limit lnB is NaN");
        }
        if (invLnB <= 0.0) {
            throw new VerifyException(identifiableParent,
                    "Neg test limit lnB <= 0");
        }

        nomLnA = getNomLnA();
        if (Double.isNaN(nomLnA)) {
            throw new VerifyException(identifiableParent,
                    "Pos test limit lnA is NaN");
        }
        if (nomLnA >= 0) {
            throw new VerifyException(identifiableParent,
                    "Pos test limit lnA >= 0");
        }

        nomLnB = getNomLnB();
        if (Double.isNaN(nomLnB)) {
            throw new VerifyException(identifiableParent,
                    "Pos test limit lnB is NaN");
        }
        if (nomLnB <= 0) {
            throw new VerifyException(identifiableParent,
                    "Pos test limit lnB <= 0");
        }

        // numTerms selects the Hermite term groups in BSP_Edgeworth, which accepts only 0 to 4.
        if (numTerms < 0 || numTerms > NUM_PDFS - 1) {
            throw new VerifyException(identifiableParent,
                    "Invalid number of terms " + numTerms);
        }
    }

    private void calcTests(double residualIn) {
        // Centres the value on the training mean; with no training values, the raw filtered value
        // is used.
        double residual = (dStat.getNumVals() > 0 ? (residualIn - mean) : residualIn);
        double[] X_null = new double[1];
        double[] R_X_null = new double[1];
        double[] X_alt3 = new double[1];
        double[] R_X_alt3 = new double[1];
        double[] X_alt4 = new double[1];
        double[] R_X_alt4 = new double[1];

        /* Set test statistics to zero if they are on or outside the decision
        thresholds. */
        if ((invTestStat <= invLnA) || (invTestStat >= invLnB)) {
            invTestStat = 0.0;
        }
        if ((nomTestStat <= nomLnA) || (nomTestStat >= nomLnB)) {
            nomTestStat = 0.0;
        }

        /**
         * Apply the normal tests with the null hypothesis and the alternate
         * hypotheses of a smaller and a larger variance.
         */
        invTestStat += (0.5 * ((1.0 - (SDM / resMoments[1])) / resMoments[1]) * residual * residual
                + 0.5 * Math.log(SDM / resMoments[1]));

        // With null variance v = resMoments[1] and S = SDM, the invTestStat update adds the
        // Gaussian log-likelihood ratio for an alternative variance of v squared over S, and this
        // line adds the ratio for an alternative variance of S. For v = 1 and S = 100, a residual
        // of 3 adds 4.455 - 2.303 = 2.152 here, pushing toward a rise, while a residual of 0.1
        // adds -0.495 + 2.303 = 1.808 to the fall test.
        nomTestStat += (0.5 * ((1.0 / resMoments[1]) - (1.0 / SDM)) * residual * residual
                - 0.5 * Math.log(SDM / resMoments[1]));

        // Model tests run only for a non-Gaussian fit: they add the log ratio of the Edgeworth
        // correction factors between the alternative and the null, on top of the Gaussian part.
        if (numTerms > 0) {
            /**
             * Next, apply the model tests with null and first alternate
             * hypotheses.
             */
            X_null[0] = residual / Math.sqrt(resMoments[1]);
            // X_null standardizes the residual under the null variance and X_alt3 under S; the
            // correction factors come back through single-element output arrays.
            this.BSP_Edgeworth(X_null, numTerms, R_X_null);
            X_alt3[0] = residual / Math.sqrt(SDM);
            this.BSP_Edgeworth(X_alt3, numTerms, R_X_alt3);

            // A near-zero correction factor would make the log ratio blow up, so the statistic is
            // forced onto a threshold instead: NORMAL when the absolute value of X_null is below
            // 2, ABNORMAL otherwise.
            if (R_X_null[0] < EPS) {
                if (X_null[0] * X_null[0] < 4.0) {
                    nomTestStat = nomLnA;
                } else {
                    nomTestStat = nomLnB;
                }
            } else if (R_X_alt3[0] < EPS) {
                if (X_null[0] * X_null[0] < 4.0) {
                    nomTestStat = nomLnA;
                } else {
                    nomTestStat = nomLnB;
                }
            } else {
                nomTestStat += Math.log(R_X_alt3[0] / R_X_null[0]);
            }

            /**
             * Second, use model tests with null and second alternate
             * hypotheses.
             */
            X_alt4[0] = (residual * Math.sqrt(SDM)) / resMoments[1];
            // X_alt4 standardizes the residual under the alternative variance v squared over S,
            // since residual times the square root of S, divided by v, equals the residual over
            // the square root of v squared over S.
            this.BSP_Edgeworth(X_alt4, numTerms, R_X_alt4);

            // The same guard for the fall test, reversed: a residual within half a null standard
            // deviation forces ABNORMAL, and a larger one forces NORMAL.
            if (R_X_null[0] < EPS) {
                if (X_null[0] * X_null[0] < 0.25) {
                    invTestStat = invLnB;
                } else {
                    invTestStat = invLnA;
                }
            } else if (R_X_alt4[0] < EPS) {
                if (X_null[0] * X_null[0] < 0.25) {
                    invTestStat = invLnB;
                } else {
                    invTestStat = invLnA;
                }
            } else {
                invTestStat += Math.log(R_X_alt4[0] / R_X_null[0]);
            }
        }

        /* Check the test statistics against the decision thresholds and, if
         appropriate, hold them on the thresholds. */
        if (invTestStat >= invLnB) {
            invTestStat = invLnB;
            invTestDec = State.ABNORMAL;
        } else if (invTestStat <= invLnA) {
            invTestStat = invLnA;
            invTestDec = State.NORMAL;
        } else {
            invTestDec = State.UNDECIDED;
        }
        if (nomTestStat >= nomLnB) {
            nomTestStat = nomLnB;
            nomTestDec = State.ABNORMAL;
        } else if (nomTestStat <= nomLnA) {
            nomTestStat = nomLnA;
            nomTestDec = State.NORMAL;
        } else {
            nomTestDec = State.UNDECIDED;
        }

        // Raw decisions, including UNDECIDED ones, go to the BCP filters on every tested point;
        // detect reads the filtered result afterwards.
        invTestBCP.filter(invTestDec);
        nomTestBCP.filter(nomTestDec);
    }

    /**
     * @return the system disturbance magnitude
     */
    private double getSDM() {
        double var = dStat.getVar();

        // Example: var 0.04 and distMagFact 100 give an SDM of 4; a variance at or below EPS gives
        // NaN.
        return ((var <= EPS || distMagFact <= 0.0) ? Double.NaN : (distMagFact * var));
    }

    /**
     * @return lnA for negative (lower) test
     */
    private double getInvLnA() {
        double L_normal = invTestBCP.getL_normal();

        // Natural log of the BCP normal limit; it is NaN when the limit is NaN or not positive,
        // which initValidationVars rejects.
        return (Double.isNaN(L_normal) || L_normal <= 0.0 ? Double.NaN : Math.log(L_normal));
    }

    /**
     * @return lnB for negative (lower) test
     */
    private double getInvLnB() {
        double L_abnormal = invTestBCP.getL_abnormal();

        // The same rule for the abnormal limit; initValidationVars further requires the log to be
        // positive, that is, a limit above 1.
        return (Double.isNaN(L_abnormal) || L_abnormal <= 0.0 ? Double.NaN : Math.log(L_abnormal));
    }

    /**
     * @return lnA for positive (upper) test
     */
    private double getNomLnA() {
        double L_normal = nomTestBCP.getL_normal();

        // The same derivation, applied to the rise test's limits.
        return (Double.isNaN(L_normal) || L_normal <= 0.0 ? Double.NaN : Math.log(L_normal));
    }

    /**
     * @return lnB for positive (upper) test
     */
    private double getNomLnB() {
        double L_abnormal = nomTestBCP.getL_abnormal();

        return (Double.isNaN(L_abnormal) || L_abnormal <= 0.0 ? Double.NaN : Math.log(L_abnormal));
    }

    private State getFilteredInvTestDec() {
        // Last decision of the BCP filter, as updated by the most recent calcTests call.
        return invTestBCP.getLastDec();
    }

    private State getFilteredNomTestDec() {
        return nomTestBCP.getLastDec();
    }

    /* Calculate parameters for BSP method of calculating PDF. */
    private void BSP_parameters() throws CalibrationDataException {
        double Res_Std;
        double Res_Skew;
        double Res_Kurt;
        double Res_Moment5;
        double Res_Moment6;

        // Guards the divisions by powers of the standard deviation below.
        if (resMoments[1] <= EPS) {
            throw new CalibrationDataException(identifiableParent,
                    "Variance must be greater than " + EPS);
        }

        Res_Std = Math.sqrt(resMoments[1]); // Std deviation

        // Prod runs through the third to sixth powers of sigma to standardize the third to sixth
        // central moments; for example, var 4 gives sigma 2 and a skewness of m3/8.
        double Prod = resMoments[1];
        Prod *= Res_Std;
        Res_Skew = resMoments[2] / Prod;  // Skewness

        Prod *= Res_Std;
        Res_Kurt = resMoments[3] / Prod; // Kurtosis

        Prod *= Res_Std;
        Res_Moment5 = resMoments[4] / Prod; // 5th normalized residual moment

        Prod *= Res_Std;
        Res_Moment6 = resMoments[5] / Prod; // 6th normalized residual moment

        /*	Calculate BSP coefficients. */
        resFactors[0] = Res_Skew / 6.0;
        // resFactors[0] to [10] are C1 to C11 of BSP_Edgeworth; with standardized moments 0, 3, 0
        // and 15, every coefficient is zero, so the expansion reduces to the Gaussian.
        resFactors[1] = (Res_Kurt - 3.0) / 24.0;
        resFactors[2] = (Res_Skew * Res_Skew) / 72.0;
        resFactors[3] = (Res_Moment5 - (10.0 * Res_Skew)) / 120.0;
        resFactors[4] = Res_Skew * (Res_Kurt - 3.0) / 144.0;
        resFactors[5] = (Res_Skew * Res_Skew * Res_Skew) / 1296.0;
        resFactors[6] = (Res_Moment6 - (15.0 * Res_Kurt) - (10.0 * Res_Skew * Res_Skew)
                + 30.0) / 720.0;
        resFactors[7] = (Res_Kurt - 3.0) * (Res_Kurt - 3.0) / 1152.0;
        resFactors[8] = Res_Skew * (Res_Moment5 - (10.0 * Res_Skew)) / 720.0;
        resFactors[9] = Res_Skew * Res_Skew * (Res_Kurt - 3.0) / 1728.0;
        resFactors[10] = Res_Skew * Res_Skew * Res_Skew * Res_Skew / 31104.0;
    }

    /* Fit PDF to Bowman-Shenton function. */
    private double BSP_fit_PDF(double[] Y, int Num_Terms, double[] Work_Vec, double[] PDF)
            throws CalibrationDataException {
        // The bin count is taken from Y, so Y, PDF and each half of Work_Vec must hold at least
        // this many entries.
        int Num_Bins = Y.length;
        double[] Temp_Vec = new double[Num_Bins];
        double Step_Size;
        double Res_Std;
        double Z_X;
        double Sum;
        double Area;

        if (Num_Bins <= 0) {
            throw new CalibrationDataException(identifiableParent,
                    "Invalid number of bins " + Num_Bins);
        }

        if (Num_Terms < 0 || Num_Terms > NUM_PDFS - 1) {
            throw new CalibrationDataException(identifiableParent,
                    "Invalid number of terms " + Num_Terms);
        }

        /* Calculate fit RMS error from difference of training data histogram
    and PDF. */
        Step_Size = (maxRes - minRes) / Num_Bins; // Bin size
        // Unlike BSP_opt_func, this path normalizes by the measured standard deviation, not a
        // fitted one.
        Res_Std = Math.sqrt(resMoments[1]);  // Std deviation

        // Calculate numerical value of PDF
        for (int i = 0; i < Num_Bins; i++) {
            Work_Vec[i] = (Y[i] - resMoments[0]) / Res_Std; //Normalized residual
        }
        // Correction factors are computed into Temp_Vec and copied into Work_Vec's upper half, so
        // the lower half keeps the normalized centres needed for the Gaussian factor.
        BSP_Edgeworth(Work_Vec, Num_Terms, Temp_Vec);
        System.arraycopy(Temp_Vec, 0, Work_Vec, Num_Bins, Num_Bins);

        Sum = 0.0;
        for (int i = 0; i < Num_Bins; i++) {
            // Model density at each centre is the correction factor times the standard normal
            // density of the normalized centre.
            Z_X = ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5 * Work_Vec[i] * Work_Vec[i]);
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i] * Z_X;
            Sum += Work_Vec[Num_Bins + i];
        }

        // Rescaling so that the model values times the bin width sum to one makes the model
        // comparable with the histogram, which is normalized over the same range.
        Area = Sum * Step_Size;

        for (int i = 0; i < Num_Bins; i++) {
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i] / Area;
        }

        //calculate error fit
        Sum = 0.0;
        for (int i = 0; i < Num_Bins; i++) {
            Sum = Sum + (PDF[i] - Work_Vec[Num_Bins + i]) * (PDF[i] - Work_Vec[Num_Bins + i]);
        }
        // Root mean square of the per-bin density differences.
        return Math.sqrt(Sum / Num_Bins);
    }

    /* Calculate the expansion of the Bowman-Shenton function from the Hermite
 polynomials. */
    private void BSP_Edgeworth(double[] X,
            int Num_Terms,
            double[] R_X) {
        double C1;
        double C2;
        double C3;
        double C4;
        double C5;
        double C6;
        double C7;
        double C8;
        double C9;
        double C10;
        double C11;
        double X2 = 0.0;
        double X3 = 0.0;
        double X4 = 0.0;
        double X5 = 0.0;
        double X6 = 0.0;
        double X7 = 0.0;
        double X8 = 0.0;
        double X9 = 0.0;
        double X10 = 0.0;
        double X12 = 0.0;
        double He12 = 0.0;
        double He10 = 0.0;
        double He9 = 0.0;
        double He8 = 0.0;
        double He7 = 0.0;
        double He6 = 0.0;
        double He5 = 0.0;
        double He4 = 0.0;
        double He3 = 0.0;
        double term1 = 0.0;
        double term2 = 0.0;
        double term3 = 0.0;
        double term4 = 0.0;

        C1 = 0.0;
        C2 = 0.0;
        C3 = 0.0;
        C4 = 0.0;
        C5 = 0.0;
        C6 = 0.0;
        C7 = 0.0;
        C8 = 0.0;
        C9 = 0.0;
        C10 = 0.0;
        C11 = 0.0;

        // The number of evaluated points comes from R_X; X must be at least as long.
        int Num_Pts = R_X.length;

        if (Num_Pts <= 0) {
            throw new IllegalArgumentException(
                    "Invalid number of points " + Num_Pts);
        }

        if (Num_Terms < 0 || Num_Terms > NUM_PDFS - 1) {
            throw new IllegalArgumentException(
                    "Invalid number of terms " + Num_Terms);
        }

        /* Adjust coefficients of correct number of Hermite polynomial terms. */
        C1 = resFactors[0];
        // Coefficients are read from resFactors on every call, as last written there.
        C2 = resFactors[1];
        C3 = resFactors[2];
        C4 = resFactors[3];
        C5 = resFactors[4];
        C6 = resFactors[5];
        C7 = resFactors[6];
        C8 = resFactors[7];
        C9 = resFactors[8];
        C10 = resFactors[9];
        C11 = resFactors[10];

        // Powers are computed only as deep as Num_Terms needs; deeper ones keep earlier values but
        // are not read.
        for (int i = 0; i < Num_Pts; i++) {
            if (Num_Terms > 0) {
                X2 = X[i] * X[i];
                X3 = X2 * X[i];
                if (Num_Terms > 1) {
                    X4 = X3 * X[i];
                    X5 = X4 * X[i];
                    X6 = X5 * X[i];
                    if (Num_Terms > 2) {
                        X7 = X6 * X[i];
                        X8 = X7 * X[i];
                        X9 = X8 * X[i];
                        if (Num_Terms > 3) {
                            X10 = X9 * X[i];
                            X12 = X10 * X[i] * X[i];
                        }
                    }
                }
            }

            if (Num_Terms > 0) {
                // He3 to He12 are the probabilists' Hermite polynomials; for example, He3(2) = 8 -
                // 6 = 2, so with C1 at 0.1 and one term group, R_X is 1.2.
                He3 = X3 - (3.0 * X[i]);
                term1 = C1 * He3;

                if (Num_Terms > 1) {
                    He4 = X4 - (6.0 * X2) + 3.0;
                    He6 = X6 - (15.0 * X4) + (45.0 * X2) - 15.0;
                    term2 = C2 * He4 + C3 * He6;
                    if (Num_Terms > 2) {
                        He5 = X5 - (10.0 * X3) + (15.0 * X[i]);
                        He7 = X7 - (21.0 * X5) + (105.0 * X3) - (105.0 * X[i]);
                        He9 = X9 - (36.0 * X7) + (378.0 * X5)
                                - (1260.0 * X3) + (945.0 * X[i]);
                        term3 = C4 * He5 + C5 * He7 + C6 * He9;
                        if (Num_Terms > 3) {
                            He8 = X8 - (28.0 * X6) + (210.0 * X4) - (420.0 * X2) + 105.0;
                            He10 = X10 - (45.0 * X8) + (630.0 * X6)
                                    - (3150.0 * X4) + (4725.0 * X2) - 945.0;
                            He12 = X12 - (66.0 * X10) + (1485.0 * X8)
                                    - (13860.0 * X6) + (51975.0 * X4)
                                    - (62370.0 * X2) + 10395.0;
                            // He6 appears both in the second group and, scaled by C7, in the
                            // fourth.
                            term4 = C7 * He6 + (C8 + C9) * He8 + C10 * He10
                                    + C11 * He12;
                        }
                    }
                }
            }

            // R_X starts at 1, the pure Gaussian factor, and adds one group per term up to
            // Num_Terms.
            R_X[i] = 1.0;
            if (Num_Terms > 0) {
                R_X[i] += term1;
                if (Num_Terms > 1) {
                    R_X[i] += term2;
                    if (Num_Terms > 2) {
                        R_X[i] += term3;
                        if (Num_Terms > 3) {
                            R_X[i] += term4;
                        }
                    }
                }
            }
        }
    }

    /* Optimize the RMS error between the training data histogram and the PDF using
   the simplex algorithm with 6 independent parameters. */
    private void BSP_opt_simplex(double Y[], double PDF[], double Work_Vec[],
            int Num_Bins, int Num_Terms, double Bin_Size,
            double[] Moments, double[] rmsErrorArray, int[] countArray) throws CalibrationDataException {
        double[][] X = new double[NUM_MOMENTS + 1][NUM_MOMENTS];
        double[] F_X = new double[NUM_MOMENTS + 1];
        double[] X0 = new double[NUM_MOMENTS];
        double[] Xr = new double[NUM_MOMENTS];
        double[] Xe = new double[NUM_MOMENTS];
        double[] Xc = new double[NUM_MOMENTS];
        double F_Xr = 0.0;
        double F_Xe = 0.0;
        double F_Xc = 0.0;
        double Simplex_Diam;
        double Max_Func_Err;
        double[] fArray = new double[1];
        int Count;

        // Only the mean, the variance and the first Num_Terms higher moments are coordinates;
        // model 0 has two coordinates and model 4 has six.
        int Num_Moms = Num_Terms + 2;

        /* Construct the n+1 initial simplex vertices (in 6-dimensional space). */
        for (int i = 0; i < Num_Moms; ++i) {
            // The variance coordinate is replaced by the standard deviation, which BSP_opt_func
            // expects at index 1; it is squared back to a variance on exit.
            if (i == 1) {
                if (Moments[i] <= EPS) {
                    throw new CalibrationDataException(identifiableParent,
                            "Moment<= EPS");
                }
                X[0][i] = Math.sqrt(Moments[i]);
            } else {
                X[0][i] = Moments[i];
            }
        }
        // Vertex i perturbs coordinate i-1 by 5%, or sets it to 0.00025 when it is zero;
        // coordinates 0 and 1 are never perturbed, so vertices 1 and 2 equal vertex 0 and the mean
        // and standard deviation stay fixed throughout.
        for (int i = 1; i < Num_Moms + 1; ++i) {
            for (int j = 0; j < Num_Moms; ++j) {
                if ((j == 0) || (j == 1)) {
                    X[i][j] = X[0][j];
                } else if ((i - 1) == j) {
                    if (X[0][j] != 0.0) {
                        X[i][j] = (1.0 + SIMPLEX_SCALE_FACTOR) * X[0][j];
                    } else {
                        X[i][j] = SIMPLEX_SCALE_FACTOR * 0.005;
                    }
                } else {
                    X[i][j] = X[0][j];
                }
            }
        }

        // Model 0 has nothing to vary, so the routine only evaluates the starting point and
        // returns its error, leaving Moments and countArray untouched.
        if (Num_Moms == 2) {
            for (int i = 0; i < Num_Moms + 1; ++i) {
                fArray[0] = F_X[i];
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i], fArray);
                F_X[i] = fArray[0];
            }
            rmsErrorArray[0] = F_X[0];
            return;
        }

        /* Begin the optimization search. */
        Count = 0;
        // Count tallies error-function evaluations and starts with one per vertex.
        for (int i = 0; i < Num_Moms + 1; ++i) {
            fArray[0] = F_X[i];
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i], fArray);
            F_X[i] = fArray[0];
            ++Count;
        }

        do {
            /* Determine which simplex vertex corresponds to the highest (Index_h) and lowest
         (Index_l) values of the error function F(X(Index_h)). */
            double F_Xl = Double.MAX_VALUE;
            // F_Xh and F_Xs start at the smallest positive double, so any positive error replaces
            // them while the worst and second-worst are found in one pass.
            double F_Xh = Double.MIN_VALUE;
            double F_Xs = Double.MIN_VALUE;
            int Index_l = 0;
            int Index_h = 0;
            for (int i = 0; i < Num_Moms + 1; ++i) {
                if (F_X[i] > F_Xh) {
                    F_Xs = F_Xh;
                    F_Xh = F_X[i];
                    Index_h = i;
                } else if (F_X[i] > F_Xs) {
                    F_Xs = F_X[i];
                }

                if (F_X[i] < F_Xl) {
                    F_Xl = F_X[i];
                    Index_l = i;
                }
            }

            /* Calculate the centroid X0 of the simplex without X(Index_h). */
            for (int j = 0; j < Num_Moms; ++j) {
                double Sum = 0.0;
                for (int i = 0; i < Num_Moms + 1; ++i) {
                    if (i != Index_h) {
                        Sum += X[i][j];
                    }
                }
                // Divides by Num_Moms because exactly one of the Num_Moms+1 vertices, the worst,
                // is left out.
                X0[j] = Sum / (Num_Moms);
            }

            /* Determine the diameter of the simplex centered on X(Index_l). */
            Simplex_Diam = 0.0;

            // The diameter is the largest Chebyshev distance from the best vertex to any other
            // vertex.
            for (int i = 0; i < Num_Moms + 1; ++i) {
                if (i != Index_l) {
                    double Diff = 0.0;
                    for (int j = 0; j < Num_Moms; ++j) {
                        if (Math.abs(X[i][j] - X[Index_l][j]) > Diff) {
                            Diff = Math.abs(X[i][j] - X[Index_l][j]);
                        }
                    }

                    if (Diff > Simplex_Diam) {
                        Simplex_Diam = Diff;
                    }
                }
            }

            /* Calculate the maximum error between F(Index_l) and the other vertex values. */
            Max_Func_Err = 0.0;

            for (int i = 0; i < Num_Moms + 1; ++i) {
                if (Math.abs(F_Xl - F_X[i]) > Max_Func_Err) {
                    Max_Func_Err = Math.abs(F_Xl - F_X[i]);
                }
            }

            /* If the error dimensions and diameter are within a specified tolerance, set the
         moments and error to the best fit values and exit the function. */
            if ((Simplex_Diam <= SIMPLEX_TOLERANCE && Max_Func_Err <= SIMPLEX_TOLERANCE)
                    || Count > SIMPLEX_MAX_COUNT) {
                // The evaluation cap is checked only here, so Count can pass SIMPLEX_MAX_COUNT by
                // the evaluations of one iteration.
                rmsErrorArray[0] = F_X[Index_l];
                /* set the best fit moments (squares the standard deviation to get the variance). */
                for (int j = 0; j < Num_Moms; ++j) {
                    if (j == 1) {
                        Moments[j] = X[Index_l][j] * X[Index_l][j];
                    } else {
                        Moments[j] = X[Index_l][j];
                    }
                }
                countArray[0] = Count;
                return;
            }

            /* Calculate the reflected vertex Xr = X0 + ALPHA*(X0 - X(Index_h)), where
         ALPHA = 1. (the first two elements of Xr and X0 must stay the same). */
            for (int j = 0; j < Num_Moms; ++j) {
                if ((j != 0) && (j != 1)) {
                    // With ALPHA 1 the reflection is 2 times X0 minus Xh; coordinates 0 and 1 are
                    // copied from vertex 0, so they stay fixed.
                    Xr[j] = ((1.0 + SIMPLEX_ALPHA) * X0[j]) - (SIMPLEX_ALPHA * X[Index_h][j]);
                } else {
                    Xr[j] = X[0][j];
                }
            }
            fArray[0] = F_Xr;
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xr, fArray);
            F_Xr = fArray[0];
            ++Count;

            /* If F(Xr) is less than F(Index_l), expand the reflected point to Xe = X0 +
         GAMMA*(Xr - X0), where GAMMA = 2 (the first two elements of Xr and X0 must
         stay the same). */
            if (F_Xr < F_Xl) {
                for (int j = 0; j < Num_Moms; ++j) {
                    if ((j != 0) && (j != 1)) {
                        // With GAMMA 2 this is 2 times Xr minus X0, twice as far from the centroid
                        // as the reflection.
                        Xe[j] = (SIMPLEX_GAMMA * Xr[j]) + ((1.0 - SIMPLEX_GAMMA) * X0[j]);
                    } else {
                        Xe[j] = X[0][j];
                    }
                }
                fArray[0] = F_Xe;
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xe, fArray);
                F_Xe = fArray[0];
                ++Count;

                /* Replace X(Index_h) by min {Xe, Xr}, then continue searching. */
                if (F_Xe < F_Xr) {
                    System.arraycopy(Xe, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xe;
                } else {
                    System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xr;
                }
            } /* If F(Xr) is between F(Index_l) and F(Index_s), replace X(Index_h) by Xr and
            continue searching. */ else if (F_Xr <= F_Xs) {
                System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                F_X[Index_h] = F_Xr;
            } else {
                /* If F(Xr) > F(Index_s), where Index_s is the complement of vertices Index_l
             and Index_h, and if F(Xr) < F(Index_h), replace X(Index_h) with Xr and continue
             searching. */
                if (F_Xr < F_Xh) {
                    // Replacing the worst vertex with a better reflection first means the
                    // contraction below is taken toward that reflection.
                    System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xr;
                    F_Xh = F_Xr;
                }

                /* Perform a contraction of the simplex by setting Xc = X0 - BETA*(X0 -
             X(Index_h)) (the first two elements of Xr and X0 must stay the same). */
                for (int j = 0; j < Num_Moms; ++j) {
                    if ((j != 0) && (j != 1)) {
                        // With BETA 0.5, the contraction is the midpoint of the centroid and the
                        // current worst vertex.
                        Xc[j] = ((1.0 - SIMPLEX_BETA) * X0[j]) + (SIMPLEX_BETA * X[Index_h][j]);
                    } else {
                        Xc[j] = X[0][j];
                    }
                }
                fArray[0] = F_Xc;
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xc, fArray);
                F_Xc = fArray[0];
                ++Count;

                /* If Xc is better than X(Index_h) replace X(Index_h) by Xc, then continue
             searching. */
                if (F_Xc < F_Xh) {
                    System.arraycopy(Xc, 0, X[Index_h], 0, Num_Moms);

                    F_X[Index_h] = F_Xc;
                } else {
                    /* If none of the previous four steps were successful, replace all X(i) by
                 (X(i) + X(Index_l))/2. Then continue searching. */
                    for (int i = 0; i < Num_Moms + 1; ++i) {
                        if (i != Index_l) {
                            for (int j = 0; j < Num_Moms; ++j) {
                                // Shrinking toward the best vertex halves every other vertex's
                                // distance from it and costs Num_Moms evaluations.
                                X[i][j] = 0.5 * (X[i][j] + X[Index_l][j]);
                            }

                            fArray[0] = F_X[i];
                            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i], fArray);
                            F_X[i] = fArray[0];
                            ++Count;
                        }
                    }
                }
            }
        } while (true);
    }

    /* Function to optimize with the simplex algorithm. */
    private void BSP_opt_func(double Y[], double PDF[], double Work_Vec[],
            int Num_Bins, int Num_Terms, double Bin_Size,
            double[] Moments, double[] rmsErrorArray) {
        double C1 = 0.0;
        double C2 = 0.0;
        double C3 = 0.0;
        double C4 = 0.0;
        double C5 = 0.0;
        double C6 = 0.0;
        double C7 = 0.0;
        double C8 = 0.0;
        double C9 = 0.0;
        double C10 = 0.0;
        double C11 = 0.0;
        double X2 = 0.0;
        double X3 = 0.0;
        double X4 = 0.0;
        double X5 = 0.0;
        double X6 = 0.0;
        double X7 = 0.0;
        double X8 = 0.0;
        double X9 = 0.0;
        double X10 = 0.0;
        double X12 = 0.0;
        double term1 = 0.0;
        double term2 = 0.0;
        double term3 = 0.0;
        double term4 = 0.0;

        /* Normalize the bin centers. */
        for (int i = 0; i < Num_Bins; i++) {
            // Here Moments[1] is a standard deviation, as set up by BSP_opt_simplex, so this
            // expresses each bin centre in standard units.
            Work_Vec[i] = (Y[i] - Moments[0]) / Moments[1];
        }

        if (Num_Terms > 0) {
            // Coefficients follow BSP_parameters' formulas but use the candidate moments, and only
            // for the groups Num_Terms uses, so unused C values stay zero.
            double Prod = Moments[1] * Moments[1] * Moments[1];
            double Norm_Mom3 = Moments[2] / Prod;
            C1 = Norm_Mom3 / 6.0;
            if (Num_Terms > 1) {
                Prod *= Moments[1];
                double Norm_Mom4 = Moments[3] / Prod;
                C2 = (Norm_Mom4 - 3.0) / 24.0;
                C3 = (Norm_Mom3 * Norm_Mom3) / 72.0;
                if (Num_Terms > 2) {
                    Prod *= Moments[1];
                    double Norm_Mom5 = Moments[4] / Prod;
                    C4 = (Norm_Mom5 - 10.0 * Norm_Mom3) / 120.0;
                    C5 = Norm_Mom3 * (Norm_Mom4 - 3.0) / 144.0;
                    C6 = (Norm_Mom3 * Norm_Mom3 * Norm_Mom3) / 1296.0;
                    if (Num_Terms > 3) {
                        Prod *= Moments[1];
                        double Norm_Mom6 = Moments[5] / Prod;
                        C7 = (Norm_Mom6 - 15.0 * Norm_Mom4 - 10.0 * Norm_Mom3 * Norm_Mom3 + 30.0) / 720.0;
                        C8 = ((Norm_Mom4 - 3.0) * (Norm_Mom4 - 3.0)) / 1152.0;
                        C9 = Norm_Mom3 * (Norm_Mom5 - 10.0 * Norm_Mom3) / 720.0;
                        C10 = Norm_Mom3 * Norm_Mom3 * (Norm_Mom4 - 3.0) / 1728.0;
                        C11 = (Norm_Mom3 * Norm_Mom3 * Norm_Mom3 * Norm_Mom3) / 31104.0;
                    }
                }
            }
        }

        double Sum = 0.0;

        for (int i = 0; i < Num_Bins; i++) {
            if (Num_Terms > 0) {
                X2 = Work_Vec[i] * Work_Vec[i];
                X3 = X2 * Work_Vec[i];
                if (Num_Terms > 1) {
                    X4 = X3 * Work_Vec[i];
                    X5 = X4 * Work_Vec[i];
                    X6 = X5 * Work_Vec[i];
                    if (Num_Terms > 2) {
                        X7 = X6 * Work_Vec[i];
                        X8 = X7 * Work_Vec[i];
                        X9 = X8 * Work_Vec[i];
                        if (Num_Terms > 3) {
                            X10 = X9 * Work_Vec[i];
                            X12 = X10 * Work_Vec[i] * Work_Vec[i];
                        }
                    }
                }
            }

            if (Num_Terms > 0) {
                double He3 = X3 - 3.0 * Work_Vec[i];
                term1 = C1 * He3;
                if (Num_Terms > 1) {
                    double He4 = X4 - (6.0 * X2) + 3.0;
                    double He6 = X6 - (15.0 * X4) + (45.0 * X2) - 15.0;
                    term2 = C2 * He4 + C3 * He6;
                    if (Num_Terms > 2) {
                        double He5 = X5 - (10.0 * X3) + (15.0 * Work_Vec[i]);
                        double He7 = X7 - (21.0 * X5) + (105.0 * X3) - (105.0 * Work_Vec[i]);
                        double He9 = X9 - (36.0 * X7) + (378.0 * X5)
                                - (1260.0 * X3) + (945.0 * Work_Vec[i]);
                        term3 = C4 * He5 + C5 * He7 + C6 * He9;
                        if (Num_Terms > 3) {
                            double He8 = X8 - (28.0 * X6) + (210.0 * X4) - (420.0 * X2) + 105.0;
                            double He10 = X10 - (45.0 * X8) + (630.0 * X6)
                                    - (3150.0 * X4) + (4725.0 * X2) - 945.0;
                            double He12 = X12 - (66.0 * X10) + (1485.0 * X8)
                                    - (13860.0 * X6) + (51975.0 * X4)
                                    - (62370.0 * X2) + 10395.0;
                            term4 = C7 * He6 + (C8 + C9) * He8 + C10 * He10 + C11 * He12;
                        }
                    }
                }
            }

            // The same structure as BSP_Edgeworth followed by the density step of BSP_fit_PDF,
            // with the correction factor built in place in the upper half of Work_Vec.
            Work_Vec[i + Num_Bins] = 1.0;
            if (Num_Terms > 0) {
                Work_Vec[i + Num_Bins] += term1;
                if (Num_Terms > 1) {
                    Work_Vec[i + Num_Bins] += term2;
                    if (Num_Terms > 2) {
                        Work_Vec[i + Num_Bins] += term3;
                        if (Num_Terms > 3) {
                            Work_Vec[i + Num_Bins] += term4;
                        }
                    }
                }
            }

            double Z_X = ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5 * Work_Vec[i] * Work_Vec[i]);
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i] * Z_X;
            Sum += Work_Vec[Num_Bins + i];
        }

        // Normalizes to unit area over the binned range before taking the RMS difference against
        // the histogram; the result goes out through rmsErrorArray[0].
        double Area = Sum * Bin_Size;

        for (int i = 0; i < Num_Bins; i++) {
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i] / Area;
        }

        Sum = 0.0;
        for (int i = 0; i < Num_Bins; i++) {
            Sum = Sum + (PDF[i] - Work_Vec[Num_Bins + i]) * (PDF[i] - Work_Vec[Num_Bins + i]);
        }
        rmsErrorArray[0] = Math.sqrt(Sum / Num_Bins);
    }

    public void setIdentifiableParent(Namable p) {
        identifiableParent = p;
    }

}
