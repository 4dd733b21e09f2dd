/*
 * Detects sustained shifts in the mean of a numeric stream, in both directions, against a model of
 * training data that is smoothed by an exponentially weighted moving average. Calibration takes
 * two passes. Pass 0 feeds smoothed values into dStat for their range, mean and variance. Pass 1
 * replays the smoothing into a histogram and higher central moments, and finalizePDF then fits
 * Gram-Charlier/Edgeworth corrections of order 0 to 4 (optionally tuned by a Nelder-Mead simplex)
 * and keeps the best order. During validation, detect runs two sequential log-likelihood-ratio
 * tests, one for an upward and one for a downward shift of size SDM, and filters each through its
 * own BCP into LOW, NORMAL, HIGH or UNDECIDED.
 */
package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.bcp.BCP;

public class ADAPTIVE_MEAN implements MultipassCalibration{
    private static final String DESCRIPTION = "ADAPTIVE_MEAN validation kernel triggers a fault if " +
            "a window of data points disagree with the learned distribution of training data by a shift in the mean " +
            "beyond the specified value for the shift.";

    /**
     * Filled once by the static initializer with the three decisive states detect can report
     * besides UNDECIDED.
     */
    private static final ArrayList<String> STATE_NAMES;

    private MultipassCalibration.CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

    /**
     * Shared floor for variances, Edgeworth density ratios and the first simplex vertex's standard
     * deviation; values at or below it are treated as unusable.
     */
    private static final double EPS = 1.0E-10;

    public static final int MIN_NUM_ADAPT_PTS = 100000;

    private static final int DEFAULT_MIN_NUM_ADAPT_PTS = 10000;

    public static final double MAX_DIST_MAG_FACT = 1000.0D;

    /**
     * Default multiplier of the training standard deviation that sets the size of the mean shift
     * the tests look for.
     */
    private static final double DEFAULT_DIST_MAG_FACT = 10.0D;
    /**
     * getMinSigmaSDM returns this before training, and it is the initial floor used by getSDM.
     */
    private static final double MIN_SIGMA_NOT_TRAINED = 0.0D;

    public static final int MIN_SERIES_LEN = 1;

    public static final int MAX_SERIES_LEN = 1000;

    public static final int MIN_WINDOW_SIZE = 1;

    public static final int MAX_WINDOW_SIZE = 1000;

    /**
     * The standard normal density factor.
     */
    private static final double ONE_OVER_SQRT_TWO_PI = 0.3989422804014327D;

    /**
     * Length of resMoments: mean, variance, then third to sixth central moments.
     */
    public static final int NUM_MOMENTS = 6;

    /**
     * Number of Edgeworth coefficients BSP_parameters writes into resFactors.
     */
    private static final int NUM_FACTORS = 11;

    /**
     * Number of candidate models, with Edgeworth orders 0 through 4; sizes rmsErrors and
     * funcCounts and bounds numTerms.
     */
    private static final int NUM_PDFS = 5;

    /**
     * Relative offset used to build the starting simplex from the higher-moment coordinates.
     */
    private static final double SIMPLEX_SCALE_FACTOR = 0.05D;

    /**
     * Nelder-Mead reflection, expansion and contraction coefficients follow in SIMPLEX_ALPHA,
     * SIMPLEX_GAMMA and SIMPLEX_BETA.
     */
    private static final double SIMPLEX_ALPHA = 1.0D;

    private static final double SIMPLEX_GAMMA = 2.0D;

    private static final double SIMPLEX_BETA = 0.5D;

    /**
     * The simplex stops once both its diameter and the spread of its function values are at or
     * below this.
     */
    private static final double SIMPLEX_TOLERANCE = 0.0001D;

    /**
     * Budget of objective evaluations before the simplex returns its best vertex without
     * converging.
     */
    private static final int SIMPLEX_MAX_COUNT = 5000;
    
	/**
	 * With autoAdapt on, training with fewer smoothed points than this forces a Gaussian model; it
	 * also caps the histogram size.
	 */
	private int minNumAdaptPts;
	
	private double distMagFact;

	/**
	 * Statistics of the EWMA-smoothed training values from pass 0; its mean and variance drive SDM
	 * and the test residuals.
	 */
	private DataStatistic dStat;

	private ExpWeightedMovingAvg ewma;

	/**
	 * Filters the per-point downward-shift decisions; its L_normal and L_abnormal give negLnA and
	 * negLnB.
	 */
	private BCP negTestBCP;

	/**
	 * Filters the upward-shift decisions; its limits give posLnA and posLnB.
	 */
	private BCP posTestBCP;

	/**
	 * When true, the data count decides between a Gaussian and a fitted model; when false,
	 * numTerms == 0 forces Gaussian.
	 */
	private boolean autoAdapt;


	/**
	 * Chosen Edgeworth order, 0 to 4; finalizePDF overwrites it with the order of lowest RMS
	 * error.
	 */
	private int numTerms;

	/**
	 * Selects the simplex-tuned fit rather than the plain fit from sample moments.
	 */
	private boolean optimized;

	private boolean aMeanTrained;

	private transient boolean validating;
    
    /**
     * Histogram size for pass 1, computed in startCalibration(1).
     */
    private transient int numBins;

    /**
     * sum3 to sum6 accumulate powers 3 to 6 of deviations from the pass-0 mean; they stay NaN
     * until pass 1 zeroes them, and finalizePDF divides them by the count.
     */
    private transient double sum3;

    private transient double sum4;

    private transient double sum5;

    private transient double sum6;

    /**
     * Bin counts during pass 1, turned into a density in finalizePDF.
     */
    private transient double[] pdf;

    /**
     * Bin centres, filled in finalizePDF.
     */
    private transient double[] y;

    /**
     * Scratch array of 2 * numBins: the first half holds standardized bin centres, the second half
     * the model density.
     */
    private transient double[] workVec;

    /**
     * Set in startCalibration(1); when true, pass 1 skips binning and finalizePDF keeps a Gaussian
     * model.
     */
    private transient boolean forceGaussian;

	/**
	 * Counts smoothed points in validation so detect can wait until the EWMA has warmed up.
	 */
	private transient long numEWMAPts;

	/**
	 * Range of the smoothed training values; pass 1 uses it to map values into bins.
	 */
	private double minRes;

	private double maxRes;

	/**
	 * Holds the mean, variance and third to sixth central moments; with optimized on, finalizePDF
	 * replaces the leading entries with the fitted moments of the chosen order.
	 */
	private double[] resMoments;

	private double[] resFactors;

	/**
	 * RMS distance between histogram and model for each order 0 to 4.
	 */
	private double[] rmsErrors;

	/**
	 * Fitted moments of all five orders packed back to back, with lengths 2, 3, 4, 5 and 6
	 * starting at rows 0, 2, 5, 9 and 14, for 20 entries in all.
	 */
	private double[] pdfMoments;

	/**
	 * Objective evaluations spent by the two simplex runs for each order.
	 */
	private int[] funcCounts;

	/**
	 * Running log-likelihood ratios; calcTests clamps them to [lnA, lnB] and restarts them from
	 * zero after a limit is reached.
	 */
	private transient double negTestStat;

	private transient double posTestStat;

	private transient MState.State negTestDec;

	private transient MState.State posTestDec;

	/**
	 * When true, downward-shift alarms are reported as NORMAL, so only HIGH alarms surface.
	 */
	private boolean posTestOnly;

	/**
	 * Lower bound on the shift size that getSDM returns.
	 */
	private double sigmaSDM;

	/**
	 * When true, NaN inputs feed default decisions into the BCPs instead of returning UNDECIDED.
	 */
	private boolean useNaN;

	private transient String prevStateName;

	/**
	 * True when the last reported state was LOW or HIGH; together with prevNaN it decides what the
	 * first NaN after a real value feeds.
	 */
	private transient boolean prevSigAlarm;

	private transient boolean prevNaN;

	/**
	 * mean, SDM and the four log limits are cached by initValidationVars before validation.
	 */
	private transient double mean;

	private transient double SDM;

	private transient double negLnA;

	private transient double negLnB;

	private transient double posLnA;
	private transient double posLnB;
	
	/**
	 * Passed to every thrown exception to name the owner.
	 */
	transient Namable identifiableParent;

    /**
     * Sets defaults that give an untrained kernel; the moment arrays are created in
     * startCalibration(0).
     */
    public ADAPTIVE_MEAN() {
    	minNumAdaptPts = DEFAULT_MIN_NUM_ADAPT_PTS;
    	distMagFact = DEFAULT_DIST_MAG_FACT;
		dStat = new DataStatistic();
    	ewma = new ExpWeightedMovingAvg();
        negTestBCP = new BCP();
        posTestBCP = new BCP();
        autoAdapt = true;
		numTerms = 0;
		optimized = true;
		aMeanTrained = false;
		validating = false;
    	numBins = 0;
		sum3 = Double.NaN;
		sum4 = Double.NaN;
		sum5 = Double.NaN;
		sum6 = Double.NaN;
		pdf = null;
		y = null;
		workVec = null;
        forceGaussian = false;
        numEWMAPts = 0L;
        posTestOnly = false;
		sigmaSDM = MIN_SIGMA_NOT_TRAINED;
		useNaN = false;
		prevSigAlarm = false;
		prevNaN = false;
    }

	public void setPreferredCalibrationMethod(MultipassCalibration.CalibrationMethod tMethodIn) {//set data preferred calibrating method
		this.preferredTrainingMethod = tMethodIn;
	}

	public MultipassCalibration.CalibrationMethod getPreferredCalibrationMethod() {//return the data preferred calibrating method
		return this.preferredTrainingMethod;
	}
	
	public void setMinNumAdaptPts(int minNumAdaptPtsIn) {
		minNumAdaptPts = minNumAdaptPtsIn;
	}
	
	public int getMinNumAdaptPts() {
		return minNumAdaptPts;
	}
	
	public void setDistMagFact(double distMagFactIn) {
		distMagFact = distMagFactIn;
	}
	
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
	
	public void setNegTestBCP(BCP negTestBCPIn) {
		negTestBCP = negTestBCPIn;
	}
	
	public BCP getNegTestBCP() {
		return negTestBCP;
	}
	
	public void setPosTestBCP(BCP posTestBCPIn) {
		posTestBCP = posTestBCPIn;
	}
	
	public BCP getPosTestBCP() {
		return posTestBCP;
	}
	
	public void setAutoAdapt(boolean adapt) {

		autoAdapt = adapt;
	}
	
	public boolean isAutoAdapt() {
		return autoAdapt;
	}
	
	public void setNumTerms(int numTermsIn) {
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
	
	public void setAMeanTrained(boolean aMeanTrainedIn) {
		aMeanTrained = aMeanTrainedIn;
	}
	
	public boolean isAMeanTrained() {
		return aMeanTrained;
	}
	
	public void setPosTest(boolean posTestOnlyIn) {
		posTestOnly = posTestOnlyIn;
	}
	
	public boolean getPosTest() {
		return posTestOnly;
	}
	
	public void setSigmaSDM(double sigmaSDMIn) {
		sigmaSDM = sigmaSDMIn;
	}
	
	public double getSigmaSDM() {
		return sigmaSDM;
	}
	
	/**
	 * Returns 0 before training; otherwise the cached SDM set by initValidationVars times the
	 * training standard deviation, so it is only meaningful after validatingStarted.
	 */
	public double getMinSigmaSDM() {
		if(!isCalibrated()) {
			return MIN_SIGMA_NOT_TRAINED;
		}
		double var = dStat.getVar();
		return (SDM * Math.sqrt(var));
	}
	
	public void setUseNaN(boolean useNaNIn) {
		useNaN = useNaNIn;
	}
	
	public boolean getUseNaN() {
		return useNaN;
	}

	
    public String getShortName() {
        return "AMSP";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    /**
     * Uses the slot count of the downward-test decision series, or -1 when there is no BCP.
     */
    public int getWindowSize() {
        if (negTestBCP != null) {
            return negTestBCP.getDecSeries().getNumSlots();
        }
        return -1;
    }

    public boolean isCompatibleInputType(Class<?> type) {
        return Number.class.isAssignableFrom(type);

    }

	/**
	 * Clears only per-stream state (EWMA, test statistics, decisions, BCP filters, warm-up count);
	 * training results are kept.
	 */
	private void reset() {
		ewma.reset();
		negTestStat = 0.0D;
		posTestStat = 0.0D;
		negTestDec = MState.State.UNDECIDED;
		posTestDec = MState.State.UNDECIDED;
		negTestBCP.reset();
		posTestBCP.reset();
    	numEWMAPts = 0L;
		prevStateName = MState.State.UNDECIDED.name();
    }

	/**
	 * Clearing aMeanTrained makes isCalibrated false until stopCalibration(1) succeeds again.
	 */
	public void trainingStarted() {
    	reset();
		validating = false;
        invalidateCalibration();
    }

	/**
	 * initValidationVars runs first, so a model with bad limits throws before any state is
	 * changed.
	 */
	public void validatingStarted() throws PHMException {
		initValidationVars();
		reset();
		validating = true;
    }

	public void restart() {
        // Outside validation the stream state is left alone, so a restart cannot disturb training
        // passes.
        if (validating) {
            reset();
        }
    }

	public boolean isCalibrated() {
		return aMeanTrained;
    }

	public void invalidateCalibration() {
		aMeanTrained = false;
    }

	/**
	 * Drives both passes over the same array in order: start, feed every point, stop.
	 */
	public void calibrate(DataPoint[] values) throws CalibrationException {
        for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for (DataPoint value : values) {
                calibrate(pIndx, value);
            }
            stopCalibration(pIndx);
        }

    }

	public int getNumCalibrationPasses() {
        return 2;
    }

	public void startCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0:
            	//first pass
            	dStat.reset();
				
				// Fresh arrays per training; pdfMoments holds 2+3+4+5+6 = 20 entries for the five
				// orders.
				resMoments = new double[NUM_MOMENTS];
				resFactors = new double[NUM_FACTORS];
				rmsErrors = new double[NUM_PDFS];
				pdfMoments = new double[20];
				funcCounts = new int[NUM_PDFS];

            	// Resets the EWMA so pass 0 smooths from its initial state.
            	reset();
                break;
            case 1:
                //second pass
            	//initialize after the first pass
            	minRes = dStat.getMinVal();
            	// Pass 0 has ended, so dStat gives the range and first two moments of the smoothed
            	// values.
            	maxRes = dStat.getMaxVal(); 
				resMoments[0] = dStat.getMean();
				resMoments[1] = dStat.getVar();

				// Example with the default of 10000: 8000 smoothed points with autoAdapt on force
				// a Gaussian model, while 20000 points go on to binning.
				boolean notEnoughData = dStat.getNumVals() < minNumAdaptPts;
				//check whether adaption is forced to a normal distribution
                this.forceGaussian =
                		(this.autoAdapt && notEnoughData) || (!this.autoAdapt && this.numTerms == 0);
                	
                
                // The Gaussian path stores skew 0, fourth moment 3 and sixth moment 15 as for a
                // unit normal, and zeroes factors and errors so that finalizePDF picks order 0.
                if (forceGaussian) {

						resMoments[2] = 0.0D;
						resMoments[3] = 3.0D;
						resMoments[4] = 0.0D;
						resMoments[5] = 15.0D;

					for (int j=0; j<=NUM_FACTORS - 1; j++) {
							resFactors[j] = 0;
					}
					for (int j=0; j<=NUM_PDFS - 1; j++) {
							rmsErrors[j] = 0;
					}
					if (optimized) {
							// Order-0 row of pdfMoments gets the sample mean and variance, which
							// finalizePDF copies back when numTerms is 0.
							pdfMoments[0] = resMoments[0];
							pdfMoments[1] = resMoments[1];
						for (int j=2; j<20; j++) {
								pdfMoments[j] = 0;
						}
						for (int j=0; j<=NUM_PDFS - 1; j++) {
								funcCounts[j] = 0;
						}
					}
                } else {

					// About 100 points per bin, capped by minNumAdaptPts: 20000 points with the
					// default 10000 give 200 bins, and 500000 points give 100 bins.
					if(dStat.getNumVals() < 10*minNumAdaptPts) {
						numBins = dStat.getNumVals() / 100;
					} else {
						numBins = minNumAdaptPts / 100;
					}
						pdf = new double[numBins];
						y = new double[numBins];
					workVec = new double[2 * numBins];
					for (int k=0; k<=numBins - 1; k++){
							pdf[k] = 0;
						}
						sum3 = 0.0D;
						sum4 = 0.0D;
						sum5 = 0.0D;
						sum6 = 0.0D;
                	}
				// Resetting the EWMA again makes pass 1 replay the smoothing from the same start,
				// so its values fall inside the pass-0 minRes and maxRes that updateBin depends
				// on.
				reset();
                break;
        }
    }

	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		// NaN samples are dropped before the EWMA, so they never enter the statistics or the
		// histogram.
		if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
        	return;
        }
        switch (pass) {
            case 0:
            	//first pass
				double val = ((Number) value.getVal(0)).doubleValue();
				// Stores the smoothed value, not the raw one; everything the model learns is in
				// the EWMA domain.
				dStat.addVal(ewma.addData(val));
                break;
            case 1:
            	//second pass
            	val = ((Number)value.getVal(0)).doubleValue();
                // Under forceGaussian the EWMA is not fed in pass 1, since no histogram is needed.
                if (!forceGaussian){
                	double ewmaRes = ewma.addData(val);
                	updateBin(ewmaRes);
                }
                break;
        }
    }

	public void stopCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0:
            	//first pass
                break;
            case 1:
            	//second pass
            	if (dStat.getNumVals() < 2){
                    throw new CalibrationDataException(identifiableParent,"Training requires at least 2 points");
                }
				// getSDM is NaN when the variance is at or below EPS or distMagFact is not
				// positive.
				if (Double.isNaN(getSDM())) {
					throw new CalibrationDataException(identifiableParent, "The system disturbance magnitude is undefined because the training values " +
							"are too small\nTry using RANGE kernel");
				}
				// Builds the density model and picks numTerms; only after it succeeds is the
				// kernel marked trained.
				finalizePDF();
				this.aMeanTrained = true;
				//reset again	        
				reset();
                break;
        }
    }

	public MState detect(DataPoint value) {
		String stateName = MState.State.UNDECIDED.name();
        // NaN handling skips the EWMA and the tests entirely, feeding only a default decision to
        // the BCPs.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
			if (!useNaN) {
				return new MState(stateName);
			}
			MState.State negTestDecIn;
			MState.State posTestDecIn;
			// Example: LOW at t, NaN at t+1 feeds ABNORMAL; a second NaN at t+2 sees prevNaN and
			// feeds NORMAL.
			if (!prevNaN && prevSigAlarm) {
				//default is ABNORMAL
				negTestDecIn = MState.State.ABNORMAL;
				posTestDecIn = MState.State.ABNORMAL;
			} else {
				//default is NORMAL
				negTestDecIn = MState.State.NORMAL;
				posTestDecIn = MState.State.NORMAL;
			}
			negTestBCP.filter(negTestDecIn);
			posTestBCP.filter(posTestDecIn);
			prevNaN = true;
        } else {
			prevNaN = false;

			double val = ((Number) value.getVal(0)).doubleValue();
			// The same smoothing as in training, so the residuals are comparable to the learned
			// model.
			val = ewma.addData(val);
        	numEWMAPts++;
			// EWMA not yet initialized... just return
			if (numEWMAPts < ewma.getNumPts()){
				return new MState(stateName);
			}
			calcTests(val);
        }
		// The reported state comes from the BCP-filtered decisions, not from the raw per-point
		// test decisions.
		MState.State fNegTestDec = getFilteredNegTestDec();
		MState.State fPosTestDec = getFilteredPosTestDec();
		prevSigAlarm = false;
		// Downward alarms take priority; if both BCPs report ABNORMAL the state is LOW, or NORMAL
		// when posTestOnly is set.
		if (fNegTestDec == MState.State.ABNORMAL) {
			if (posTestOnly) {
				stateName = MState.State.NORMAL.name();
			} else {
				stateName = MState.State.LOW.name();
				prevSigAlarm = true;
			}
		} else if (fPosTestDec == MState.State.ABNORMAL) {
			stateName = MState.State.HIGH.name();
			prevSigAlarm = true;
		} else if (fNegTestDec != MState.State.UNDECIDED && fPosTestDec != MState.State.UNDECIDED){
			stateName = MState.State.NORMAL.name();
		}
		prevStateName = stateName;
		return new MState(stateName);
    }

	private void updateBin(double resVal)
    {
		// Example: minRes 0, maxRes 10, 100 bins, value 10 gives index 100, which is pulled down
		// to 99; values inside the range map to floor(100 * value / 10).
		int Bin = (int) (numBins * (resVal - minRes) / (maxRes - minRes));
		if (Bin == numBins) Bin--;
        pdf[Bin] = pdf[Bin] + 1.0;
        //Update higher order sample moments
        double Cent_Diff = resVal - resMoments[0];
        double Prod = Cent_Diff*Cent_Diff;
        Prod = Prod * Cent_Diff;
        sum3 = sum3 + Prod;
        Prod = Prod * Cent_Diff;
        sum4 = sum4 + Prod;
        Prod = Prod * Cent_Diff;
        sum5 = sum5 + Prod;
        Prod = Prod * Cent_Diff;
        sum6 = sum6 + Prod;
    }

	private void finalizePDF() throws CalibrationDataException
    {
        if (!forceGaussian)
        {
            //Normalize number of data points in bins
            double Area = dStat.getNumVals() * (maxRes - minRes) / numBins;
            // Dividing each count by N times the bin width turns the histogram into a density
            // whose area is 1.
            for (int k=0; k<=numBins - 1; k++)
                pdf[k] = pdf[k] / Area;

            // Divides by dStat's count from pass 0, which equals the pass-1 count because the same
            // non-NaN points are replayed.
            sum3 = sum3 / dStat.getNumVals();
            sum4 = sum4 / dStat.getNumVals();
            sum5 = sum5 / dStat.getNumVals();
            sum6 = sum6 / dStat.getNumVals();

            resMoments[2] = sum3;
            resMoments[3] = sum4;
            resMoments[4] = sum5;
            resMoments[5] = sum6;

            //Create bin locations
            double Step_Size = (maxRes - minRes) / numBins;
            // Bin centres: with minRes 0, maxRes 10 and 100 bins, y[0] = 0.05 and y[99] = 9.95.
            for (int j=0; j<=numBins - 1; j++){
                y[j] = minRes + Step_Size*(j + 0.5);
            }
            if (!optimized)
            {
                //regular BSP algorithm
                //parameters
                BSP_parameters();
                // Non-optimized fit scores each order with coefficients from the sample moments;
                // resFactors must be set first by BSP_parameters.
                for (int k=0; k<=NUM_PDFS - 1; k++)
                {
                    rmsErrors[k] = BSP_fit_PDF(y, k, workVec, pdf);
                }
            } else
            {
                //optimized BSP algorithm
                double[] Moments;
                // Shared across orders and updated in place, so each order starts from the moments
                // the previous order fitted; entries not yet fitted keep their sample values.
                Moments = new double[NUM_MOMENTS];

                Moments[0] = resMoments[0];
                Moments[1] = resMoments[1];
                Moments[2] = resMoments[2];
                Moments[3] = resMoments[3];
                Moments[4] = resMoments[4];
                Moments[5] = resMoments[5];
                int Row = 0;
                int Count=0;
                int[] countArray= new int[1];
                double[] rmsErrorArray= new double[1];
                for (int Num_Terms=0; Num_Terms<=NUM_PDFS - 1; Num_Terms++)
                {
                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;
                    //search over all moments
                    BSP_opt_simplex(y,pdf,workVec,numBins,Num_Terms,Step_Size,Moments,rmsErrorArray,countArray);
                    // The first run's RMS error and count are kept; the simplex never reads the
                    // count it is handed.
                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];
                    funcCounts[Num_Terms] = Count;
                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;
                    // recompute optimal coefficients with simplex by starting at optimized location
                    BSP_opt_simplex(y, pdf,workVec,numBins,Num_Terms,Step_Size,Moments,rmsErrorArray,countArray);
                    // The second run restarts the simplex from the first run's optimum, and its
                    // count is added to funcCounts.
                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];
                    funcCounts[Num_Terms] = funcCounts[Num_Terms] + Count;
                    //Save off final moments
                    System.arraycopy(Moments,0,pdfMoments,Row,Num_Terms+2);
                    // Packs the order's Num_Terms+2 fitted moments; rows advance 0, 2, 5, 9, 14.
                    Row += Num_Terms + 2;
                }
            }
        }

		// Strict < keeps the lower order on ties; under forceGaussian all errors are 0, so
		// numTerms becomes 0.
		double minErr = Double.MAX_VALUE;
        for (int i = 0; i < NUM_PDFS; i++) {
            if (rmsErrors[i] < minErr) {
				minErr = rmsErrors[i];


                numTerms = i;
            }
		}
        if (optimized)
        {
            //Store off optimized moments for the resulting PDF
            int start_row;
			// Row offsets match the packing in the loop above: order n starts at the sum of
			// 2..n+1.
			switch (numTerms) {

                case 0: start_row = 0; break;
                case 1: start_row = 2; break;
                case 2: start_row = 5; break;
                case 3: start_row = 9; break;
                case 4: start_row = 14; break;
                default:  throw new CalibrationDataException(identifiableParent, "No PDF model for numTerms= " + numTerms + "\nData not suitable for fault detection using ADAPTIVE_MEAN method." );
            }
            if (start_row != -1)  /* PDF model found */
                for (int k = 0; k < numTerms + 2; k++){
                    resMoments[k] = pdfMoments[start_row + k];
                }
            // The model's coefficients, which validation uses, from the fitted moments
            if (!forceGaussian) BSP_parameters();
        }
    }

	public void initValidationVars() throws VerifyException {
		
		// Validation uses the training mean of the smoothed values to centre residuals.
		mean = dStat.getMean();
		SDM = getSDM();
		if (Double.isNaN(SDM)) {
			throw new VerifyException(identifiableParent, "System disturbance magnitude is NaN");
		}
		if (SDM <= 0.0D) {
			throw new VerifyException(identifiableParent, "System disturbance magnitude <= 0");
		}
		// A usable SPRT needs lnA < 0 < lnB, that is L_normal below 1 and L_abnormal above 1 in
		// each BCP.
		negLnA = getNegLnA();
		if (Double.isNaN(negLnA)) {
			throw new VerifyException(identifiableParent, "Neg test limit lnA is NaN");
		}
		if (negLnA >= 0.0D) {
			throw new VerifyException(identifiableParent, "Neg test limit lnA >= 0");
		}
		negLnB = getNegLnB();
		if (Double.isNaN(negLnB)) {
			throw new VerifyException(identifiableParent, "Neg test limit lnB is NaN");
		}
		if (negLnB <= 0.0D) {
			throw new VerifyException(identifiableParent, "Neg test limit lnB <= 0");
		}
		posLnA = getPosLnA();
		if (Double.isNaN(posLnA)) {
			throw new VerifyException(identifiableParent, "Pos test limit lnA is NaN");
		}
		if (posLnA >= 0.0D) {
			throw new VerifyException(identifiableParent, "Pos test limit lnA >= 0");
		}
		posLnB = getPosLnB();
		if (Double.isNaN(posLnB)) {
			throw new VerifyException(identifiableParent, "Pos test limit lnB is NaN");
		}
		if (posLnB <= 0.0D) {
			throw new VerifyException(identifiableParent, "Pos test limit lnB <= 0");
		}
		// numTerms indexes the Edgeworth order and must lie within 0 to 4.
		if (numTerms < 0 || numTerms > NUM_PDFS - 1) {
			throw new VerifyException(identifiableParent, "Invalid number of terms " + numTerms);
		}
	}

	private void calcTests(double residualIn){
		double residual = residualIn;
		// Centring happens only when training data exist; otherwise the smoothed value is used as
		// is.
		if(dStat.getNumVals() > 0) {
			residual -= mean;
		}
		double X_null[] = new double[1];
		double R_X_null[] = new double[1];
		double X_alt1[] = new double[1];
		double R_X_alt1[] = new double[1];
		double X_alt2[] = new double[1];
		double R_X_alt2[] = new double[1];

		// Once a statistic has hit a limit, it starts again from zero, so each decision uses only
		// evidence gathered since the last one.
		if (negTestStat <= negLnA || negTestStat >= negLnB) {
			negTestStat = 0.0D;
		}
		if (posTestStat <= posLnA || posTestStat >= posLnB) {
			posTestStat = 0.0D;
		}
			// Gaussian log-likelihood-ratio increment for a shift of SDM with variance
			// resMoments[1]. Example with variance 1 and SDM 10: residual 0 adds -50 to the upward
			// test, while residual 12 adds 10*(12-5) = 70.
			negTestStat += (SDM / resMoments[1]) * (-residual - SDM * 0.5D);
			posTestStat += (SDM / resMoments[1]) * (residual - SDM * 0.5D);
		// For orders above 0, the non-Gaussian part is added as the log ratio of the Edgeworth
		// multipliers at the shifted and unshifted standardized residuals.
		if (numTerms > 0){
				// Standardized by the model variance; the BSP_Edgeworth calls below read
				// resFactors for their coefficients.
				X_null[0] = (residual) / Math.sqrt(resMoments[1]);
				BSP_Edgeworth(X_null, numTerms, R_X_null);

				//positive alternate hypothesis
				X_alt1[0] = (residual - SDM) / Math.sqrt(resMoments[1]);
				BSP_Edgeworth(X_alt1, numTerms, R_X_alt1);

			// A multiplier below EPS would make the log ratio blow up, so the statistic is set to
			// a limit chosen by where the residual lies relative to twice the shift in standard
			// units.
			if (R_X_null[0] < EPS) {

					if (X_null[0] < 2.0D * SDM / Math.sqrt(resMoments[1])) {
					posTestStat = posLnA;
				} else {
					posTestStat = posLnB;
				}
			} else if (R_X_alt1[0] < EPS) {

					if (X_null[0] < 2.0D * SDM / Math.sqrt(resMoments[1])) {
					posTestStat = posLnA;
				} else {
					posTestStat = posLnB;
				}
			} else {
					posTestStat += Math.log(R_X_alt1[0] / R_X_null[0]);
			}
			//negative alternate hypothesis
				X_alt2[0] = (residual + SDM) / Math.sqrt(resMoments[1]);
				// The downward alternative is the residual shifted up by SDM, mirroring the upward
				// case.
				BSP_Edgeworth(X_alt2, numTerms, R_X_alt2);

			// Same guard for the downward test; residuals far below zero push it to lnB, the
			// abnormal side.
			if (R_X_null[0] < EPS) {

					if (X_null[0] < -2.0D * SDM / Math.sqrt(resMoments[1])) {
					negTestStat = negLnB;
				} else {
					negTestStat = negLnA;
				}
			} else if (R_X_alt2[0] < EPS) {
					if (X_null[0] < -2.0D * SDM / Math.sqrt(resMoments[1])) {
					negTestStat = negLnB;
				} else {
					negTestStat = negLnA;
				}
			} else {
					negTestStat += Math.log(R_X_alt2[0] / R_X_null[0]);
			}
		}

		// Clamping to the limits makes the next call restart the statistic at zero.
		if (negTestStat >= negLnB) {
			negTestStat = negLnB;
			negTestDec = MState.State.ABNORMAL;
		} else if (negTestStat <= negLnA) {

			negTestStat = negLnA;
			negTestDec = MState.State.NORMAL;
		} else {
			negTestDec = MState.State.UNDECIDED;
		}
		if (posTestStat >= posLnB) {
			posTestStat = posLnB;
			posTestDec = MState.State.ABNORMAL;
		} else if (posTestStat <= posLnA) {
			posTestStat = posLnA;
			posTestDec = MState.State.NORMAL;
		} else {
			posTestDec = MState.State.UNDECIDED;
		}
		// Each raw decision goes through its BCP, whose last output detect reads.
		negTestBCP.filter(negTestDec);
		posTestBCP.filter(posTestDec);
	}
	
	/**
	 * Example: variance 4, distMagFact 10 gives 20; with sigmaSDM 25 the result is 25. Variance at
	 * or below EPS, or distMagFact not positive, gives NaN.
	 */
	private double getSDM() {
		double var = dStat.getVar();
		double sdm = distMagFact * Math.sqrt(var);
		if(var <= EPS || distMagFact <= 0.0) {
		return Double.NaN;
		}
		
		if(sigmaSDM > sdm) {
			sdm = sigmaSDM;
		}
		return sdm;
	}

	/**
	 * Log limits come from the BCP likelihood thresholds; a missing or non-positive threshold
	 * gives NaN, which initValidationVars rejects.
	 */
	private double getNegLnA() {
		double L_normal = negTestBCP.getL_normal();
		if(Double.isNaN(L_normal) || L_normal <= 0.0) {
			return Double.NaN;
		}
		return Math.log(L_normal);
	}

	private double getNegLnB() {
		double L_abnormal = negTestBCP.getL_abnormal();
		if(Double.isNaN(L_abnormal) || L_abnormal <= 0.0) {
			return Double.NaN;
		}
		return Math.log(L_abnormal);
	}

	private double getPosLnA() {
		double L_normal = posTestBCP.getL_normal();
		if(Double.isNaN(L_normal) || L_normal <= 0.0) {
			return Double.NaN;
		}
		return Math.log(L_normal);
	}

	private double getPosLnB() {
		double L_abnormal = posTestBCP.getL_abnormal();
		if(Double.isNaN(L_abnormal) || L_abnormal <= 0.0) {
			return Double.NaN;
		}
		return Math.log(L_abnormal);
	}

	/**
	 * Returns the most recent filtered decision, not the raw one from calcTests.
	 */
	private MState.State getFilteredNegTestDec() {
		return negTestBCP.getLastDec();
	}

	private MState.State getFilteredPosTestDec() {
		return posTestBCP.getLastDec();
	}

    /**
     * Turns the central moments into standardized skew and standardized fifth and sixth moments,
     * and derives the 11 Edgeworth coefficients used by BSP_Edgeworth.
     */
    private void BSP_parameters() throws CalibrationDataException
    {

        // Every standardized moment below divides by a power of the standard deviation, so a
        // near-zero variance is rejected.
        if (resMoments[1] <= EPS) {
            throw new CalibrationDataException(identifiableParent,"Variance of the data must be greater than " + EPS + "\nData not suitable for fault detection using ADAPTIVE_MEAN");
        }
        // Prod walks through sigma^3, sigma^4, sigma^5 and sigma^6 to standardize moments 3 to 6.
        double Res_Std = Math.sqrt(resMoments[1]);
        double Prod = resMoments[1];
        Prod = Prod * Res_Std;
        double Res_Skew = resMoments[2] / Prod;
        Prod = Prod * Res_Std;
        double Res_Kurt = resMoments[3] / Prod;
        Prod = Prod * Res_Std;
        double Res_Moment5 = resMoments[4] / Prod;
        Prod = Prod * Res_Std;
        double Res_Moment6= resMoments[5] / Prod;

        // Subtracting 3, 10*skew and 15*kurt removes the normal-distribution parts, so a Gaussian
        // sample gives coefficients near zero.
        resFactors[0] = Res_Skew / 6.0;
        resFactors[1] = (Res_Kurt - 3.0) / 24.0;
        resFactors[2] = (Res_Skew * Res_Skew) / 72.0;
        resFactors[3] = (Res_Moment5 - 10.0 * Res_Skew) / 120.0;
        resFactors[4] = Res_Skew * (Res_Kurt - 3.0) / 144.0;
        resFactors[5] = Res_Skew * Res_Skew * Res_Skew / 1296.0;
        resFactors[6] = (Res_Moment6 - 15.0 * Res_Kurt - 10.0 * Res_Skew * Res_Skew + 30.0) / 720.0;
        resFactors[7] = (Res_Kurt - 3.0) * (Res_Kurt - 3.0) / 1152.0;
        resFactors[8] = Res_Skew * (Res_Moment5 - 10.0 * Res_Skew) / 720.0;
        resFactors[9] = Res_Skew * Res_Skew * (Res_Kurt - 3.0) / 1728.0;
        resFactors[10] = Res_Skew * Res_Skew * Res_Skew * Res_Skew / 31104.0;
    }

    /**
     * Scores one Edgeworth order against the histogram density: standardize the bin centres, apply
     * the multiplier, multiply by the normal density, renormalize to area 1, then return the RMS
     * difference per bin.
     */
    private double BSP_fit_PDF(double[] Y, int Num_Terms, double[] Work_Vec, double[] PDF)
    {
        // Y.length sets the bin count, and Work_Vec must hold at least twice that.
        int Num_Bins = Y.length;
        double[] Temp_Vec = new double[Num_Bins];
        if (Num_Bins <= 0) throw new IllegalArgumentException("Invalid number of bins " + Num_Bins);
        if ((Num_Terms < 0) || (Num_Terms > NUM_PDFS - 1)) throw new IllegalArgumentException("Invalid number of terms " + Num_Terms);
        //Compute step size
        double Step_Size = (maxRes - minRes) / Num_Bins;
        //Compute Z_x
        double Res_Std = Math.sqrt(resMoments[1]);
        for (int i=0; i<=Num_Bins - 1; i++){
            Work_Vec[i] = (Y[i] - resMoments[0]) / Res_Std;
        }
        //Include higher order terms
        BSP_Edgeworth(Work_Vec, Num_Terms, Temp_Vec);
        // The multipliers go into the second half of Work_Vec so the first half keeps the
        // standardized centres for the normal density below.
        System.arraycopy(Temp_Vec,0,Work_Vec,Num_Bins,Num_Bins);
        //Compute Z(x)
        double Sum = 0;
        for (int i=0; i<=Num_Bins - 1; i++)
        {
            double Z_X = ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5*Work_Vec[i]*Work_Vec[i]);
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i]*Z_X;
            Sum = Sum + Work_Vec[Num_Bins + i];
        }
        //Make area of PDF equal one by dividing by area
        double Area = Sum * Step_Size;
        // Renormalizing uses the bin width, which keeps the model comparable to pdf after
        // truncation to [minRes, maxRes].
        for (int i=0; i<=Num_Bins - 1; i++)
            Work_Vec[Num_Bins + i] = Work_Vec[Num_Bins + i] / Area;
        //find best approximation
        Sum = 0;
        for (int i=0; i<=Num_Bins - 1; i++){
            Sum = Sum + (PDF[i] - Work_Vec[Num_Bins + i])*(PDF[i] - Work_Vec[Num_Bins + i]);
        }
        // Example: 4 bins with squared differences summing to 0.04 give sqrt(0.01) = 0.1.
        return Math.sqrt(Sum / Num_Bins);
    }

    /**
     * Writes, for each point, 1 plus the Edgeworth correction up to order Num_Terms, using
     * probabilists' Hermite polynomials of the standardized value; it returns only the multiplier,
     * not the density.
     */
    private void BSP_Edgeworth(double[] X, int Num_Terms, double[] R_X)
    {
        //Initialize coefficients of terms to 0
        double  C1=0.0,  C2=0.0,C3=0.0,C4=0.0,C5=0.0;
        double C6=0.0,C7=0.0,C8=0.0,C9=0.0,C10=0.0;
        double C11=0.0;
        //Initialize intermediate values of x
        double  X2=0.0,X3=0.0,X4=0.0,X5=0.0,X6=0.0;
        double  X7=0.0,X8=0.0,X9=0.0,X10=0.0,X12=0.0;
        //Initialize Hermite polynomial values to 0
        double He3= 0.0,He4= 0.0,He5= 0.0,He6= 0.0,He7= 0.0;
        double He8= 0.0,He9= 0.0,He10= 0.0,He12= 0.0;

        double term1 = 0.0;
        double term2 = 0.0;
        double term3 = 0.0;
        double term4 = 0.0;
        // R_X.length sets how many points are computed, so X must be at least that long.
        int Num_Pts = R_X.length;
        if (Num_Pts <= 0) throw new IllegalArgumentException("Invalid number of points " + Num_Pts);
        if ((Num_Terms < 0) || (Num_Terms > NUM_PDFS - 1)) throw new IllegalArgumentException("Invalid number of terms " + Num_Terms);
        //Produce sum of up to four terms
        //Determine Coeff.s of terms
        C1 = resFactors[0];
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
        // Powers and Hermite values are only computed up to the needed order; higher-order terms
        // stay unused when Num_Terms is smaller.
        for (int i=0; i<=Num_Pts - 1; i++)
        {
            //Compute powers of x
            if (Num_Terms > 0)
            {
                X2 = X[i]*X[i];
                X3 = X2*X[i];
                if (Num_Terms > 1)
                {
                    X4 = X3*X[i];
                    X5 = X4*X[i];
                    X6 = X5*X[i];
                    if (Num_Terms > 2)
                    {
                        X7 = X6*X[i];
                        X8 = X7*X[i];
                        X9 = X8*X[i];
                        if (Num_Terms > 3)
                        {
                            X10 = X9*X[i];
                            X12 = X10*X[i]*X[i];
                        }
                    }
                }
            }
            //Compute Hermite polynomials
            if (Num_Terms > 0)
            {
                He3 = X3 - 3*X[i];
                term1 = C1 * He3;
                if (Num_Terms > 1)
                {
                    He4 = X4 - 6*X2 + 3.0;
                    He6 = X6 -15*X4 + 45*X2 - 15.0;
                    term2 = C2*He4 + C3* He6;
                    if (Num_Terms > 2)
                    {
                        He5 = X5 - 10*X3 + 15*X[i];
                        He7 = X7 - 21*X5 + 105*X3 - 105*X[i];
                        He9 = X9 - 36*X7 + 378*X5 - 1260*X3 + 945*X[i];
                        term3 = C4* He5 + C5* He7 + C6* He9;
                        if (Num_Terms > 3)
                        {
                            He8 = X8 - 28*X6 + 210*X4 - 420*X2 + 105.0;
                            He10 = X10 - 45*X8 + 630*X6 - 3150*X4 + 4725*X2 - 945.0;
                            He12 = X12 - 66*X10 + 1485*X8 - 13860*X6 + 51975*X4 - 62370*X2 + 10395.0;
                            term4 = C7* He6 + (C8 + C9)*He8 + C10* He10 + C11* He12;
                        }
                    }
                }
            }

            // Order 0 leaves the multiplier at exactly 1, so the model is purely Gaussian.
            R_X[i] = 1.0;
            if (Num_Terms > 0)
            {
                R_X[i] = R_X[i] + term1;
                if (Num_Terms > 1)
                {
                    R_X[i] = R_X[i] + term2;
                    if (Num_Terms > 2)
                    {
                        R_X[i] = R_X[i] + term3;
                        if (Num_Terms > 3)  R_X[i] = R_X[i] + term4;
                    }
                }
            }
        }
    }

    /**
     * Nelder-Mead search over the Num_Terms+2 moments that minimizes BSP_opt_func's RMS error. The
     * mean and standard deviation stay fixed at the input values, and only the higher moments
     * move. The best vertex is written back to Moments (standard deviation squared to variance),
     * its error to rmsErrorArray[0] and the evaluation count to countArray[0].
     */
    private void BSP_opt_simplex(double[] Y, double[] PDF, double[] Work_Vec, int Num_Bins, int Num_Terms, double Bin_Size, double[] Moments, double[] rmsErrorArray, int[] countArray) throws CalibrationDataException
    {
        //Vertices of simplex, up to NUM_MOMENTS + 1
        double[][] X = new double[NUM_MOMENTS + 1][NUM_MOMENTS];
        //function values for the vertices
        double[] F_X= new double[NUM_MOMENTS + 1];
        //center of gravity
        double[] X0= new double[NUM_MOMENTS];
        //reflect point
        double[] Xr= new double[NUM_MOMENTS];
        //expand point
        double[] Xe= new double[NUM_MOMENTS];

        //contract point
        double[] Xc= new double[NUM_MOMENTS];
        // F_Xr, F_Xe and F_Xc are fed into BSP_opt_func only through fArray, which it overwrites.
        double F_Xr =0.0;
        double F_Xe =0.0;

        double F_Xc =0.0;
        double[] fArray = new double[1];
        // Vertex count is Num_Moms + 1, for example 4 moments giving 5 vertices, within the fixed
        // 7 x 6 storage.
        int Num_Moms = Num_Terms+2;
        //Set vertex to input moments, with the variance converted to standard deviation
        for (int i=0; i<=Num_Moms - 1; i++)
        {
            // Vertices hold the standard deviation, not the variance, because BSP_opt_func
            // standardizes by Moments[1] directly.
            if (i==1)
            {
                if (Moments[i] <= EPS) throw new CalibrationDataException(identifiableParent,"Moment<= EPS");
                X[0][i] = Math.sqrt(Moments[i]);
            }else
            {
                X[0][i] = Moments[i];
            }
        }
        //Generate simplex
        for (int i=1; i<=Num_Moms; i++)
        {
            for (int j=0; j<=Num_Moms - 1; j++)
            {
                // Only coordinates 2 and above are perturbed, so vertices 1 and 2 equal vertex 0
                // and the search moves only the higher moments. Example: third moment 0.4 becomes
                // 0.42 on vertex 3, and a zero moment becomes 0.00025.
                if ((j != 0) && (j != 1))
                {
                    if (i-1 == j)
                    {
                        if (X[0][j] != 0)
                            X[i][j] = (1.0 + SIMPLEX_SCALE_FACTOR) * X[0][j];
                        else
                            X[i][j] = 0.00025;
                        //Scale each parameter one at a time
                    }else
                        X[i][j] = X[0][j];
                } else
                    X[i][j] = X[0][j];
            }
        }
        //Simplex algorithm
        if (Num_Moms == 2)
        {
            //only run function, not simplex
            for (int i=0; i<=Num_Moms; i++)
            {
                //Compute function values for vertices
                fArray[0] = F_X[i];
                // Order 0 has no free moment, so it only evaluates the vertices and returns vertex
                // 0's error; Moments and countArray are left unchanged.
                BSP_opt_func(Y, PDF, Work_Vec,  Num_Bins,
                        Num_Terms, Bin_Size, X[i], fArray);
                F_X[i] = fArray[0];
            }
            rmsErrorArray[0] = F_X[0];
            return;
        }
        int Count = 0;
        for (int i=0; i<=Num_Moms; i++)
        {
            //Compute function values for vertices
            fArray[0] = F_X[i];
            BSP_opt_func(Y, PDF, Work_Vec,  Num_Bins,
                    Num_Terms, Bin_Size, X[i], fArray);
            F_X[i] = fArray[0];
            Count=Count+1;
        }
        while(true)
        {
            //Find lowest, second highest and highest function values
            double F_Xl = Double.MAX_VALUE;
            // Scans for the best vertex (Index_l), the worst (Index_h) and the second-worst value
            // (F_Xs).
            double F_Xh =  Double.MIN_VALUE;
            double F_Xs =  Double.MIN_VALUE;
            int Index_l=0;
            int Index_h=0;
            for (int i=0; i<=Num_Moms; i++)
            {
                if (F_X[i] > F_Xh)
                {
                    F_Xs = F_Xh;
                    F_Xh = F_X[i];
                    Index_h = i;
                }else
                {
                    if (F_X[i] > F_Xs)
                    {
                        F_Xs = F_X[i];
                    }
                }
                if (F_X[i] < F_Xl)
                {
                    F_Xl = F_X[i];
                    Index_l = i ;
                }
            }
            //Compute center of gravity of simplex based on best vertices
            for (int j=0; j<=Num_Moms - 1; j++)
            {
                // Centroid of all vertices except the worst, divided by Num_Moms because one of
                // Num_Moms+1 vertices is left out.
                double Sum=0;
                for (int i=0; i<=Num_Moms; i++)
                {
                    if (i != Index_h)
                        Sum=Sum+X[i][j];
                }
                X0[j]=Sum/Num_Moms;
            }
            //Find maximum simplex diameter
            double Simplex_Diam=0;
            // Diameter is the largest coordinate gap between the best vertex and any other, in the
            // max norm.
            for (int i=0; i<=Num_Moms; i++)
            {
                if (i != Index_l)
                {
                    double Diff=0;
                    for (int j=0; j<=Num_Moms - 1; j++)
                    {
                        if (Math.abs(X[i][j]-X[Index_l][j]) > Diff)
                            Diff=Math.abs(X[i][j]-X[Index_l][j]);
                    }
                    if (Diff > Simplex_Diam)
                        Simplex_Diam=Diff;
                }
            }
            //Find maximum function error
            double Max_Func_Err=0;
            // Spread of the objective between the best vertex and the rest; both this and the
            // diameter must fall to the tolerance to stop.
            for (int i=0; i<=Num_Moms; i++)
            {
                if (Math.abs(F_Xl - F_X[i]) > Max_Func_Err)
                    Max_Func_Err=Math.abs(F_Xl-F_X[i]);
            }
            //Test if loop should be exited
            if ((Simplex_Diam > SIMPLEX_TOLERANCE) ||(Max_Func_Err > SIMPLEX_TOLERANCE) )
            {
                // Count includes the initial vertex evaluations, so at most about 5000 evaluations
                // run before giving up.
                if(Count<=SIMPLEX_MAX_COUNT)
                {
                    //Find reflection point
                    for (int j=0; j<=Num_Moms - 1; j++)
                    {
                        // Reflection mirrors the worst vertex through the centroid; the mean and
                        // standard deviation are copied from vertex 0 to keep them fixed.
                        if ((j != 0) && (j != 1))
                            Xr[j] = (1.0 + SIMPLEX_ALPHA) * X0[j] - SIMPLEX_ALPHA * X[Index_h][j];
                        else
                            Xr[j] = X[0][j];
                    }
                    //Compute function for reflection point
                    fArray[0] = F_Xr;
                    BSP_opt_func(Y, PDF, Work_Vec,  Num_Bins,
                            Num_Terms, Bin_Size, Xr, fArray);
                    F_Xr = fArray[0];
                    Count=Count+1;
                    // A reflection better than the current best tries an expansion twice as far
                    // and keeps whichever of the two is lower.
                    if (F_Xr < F_Xl)  //If Xr lowest value in simplex then try Xe
                    {
                        //Find expansion point
                        for (int j=0; j<=Num_Moms - 1; j++)
                        {
                            if ((j != 0) && (j != 1))
                                Xe[j] = SIMPLEX_GAMMA * Xr[j] + (1.0 - SIMPLEX_GAMMA) * X0[j];
                            else
                                Xe[j] = X[0][j];
                        }
                        //Compute function for expansion point
                        fArray[0] = F_Xe;
                        BSP_opt_func(Y, PDF, Work_Vec,  Num_Bins,
                                Num_Terms, Bin_Size, Xe, fArray);
                        F_Xe = fArray[0];
                        Count=Count+1;
                        if (F_Xe < F_Xr)
                        {
                            System.arraycopy(Xe,0,X[Index_h],0,Num_Moms);
                            //If expansion point better than reflection point then accept it
                            F_X[Index_h] = F_Xe;
                        }else
                        {
                            System.arraycopy(Xr,0,X[Index_h],0,Num_Moms); //Accept reflection point
                            F_X[Index_h] = F_Xr;
                        }
                    }else
                    {
                        // A reflection no worse than the second-worst simply replaces the worst
                        // vertex.
                        if (F_Xr <= F_Xs)//Accept reflection point
                        {
                            System.arraycopy(Xr,0,X[Index_h],0,Num_Moms);
                            F_X[Index_h] = F_Xr;
                        }
                        else //May need to perform contraction
                        {
                            // If the reflection beats the worst vertex, it replaces it first, so
                            // the contraction runs from the better point.
                            if (F_Xr < F_Xh)  //Want best reflection value as highest point in simplex for contraction
                            {
                                //use this point in place of previous highest point and then contract
                                System.arraycopy(Xr,0,X[Index_h],0,Num_Moms);
                                F_X[Index_h] = F_Xr;
                                F_Xh = F_Xr;
                            }
                            //Perform contraction
                            //Find contraction point
                            for (int j=0; j<=Num_Moms-1; j++)
                            {
                                // Contraction takes the point halfway between the worst vertex and
                                // the centroid.
                                if ((j != 0) && (j != 1))
                                    Xc[j] = SIMPLEX_BETA * X[Index_h][j] + (1.0 - SIMPLEX_BETA) * X0[j];
                                else
                                    Xc[j] = X[0][j];
                            }
                            //Compute function for contraction point
                            fArray[0] = F_Xc;
                            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xc, fArray);
                            F_Xc = fArray[0];
                            Count=Count+1;
                            // If contraction fails too, every vertex is pulled halfway toward the
                            // best one and re-evaluated.
                            if (F_Xc < F_Xh) //if contraction point better than highest point in simplex then accept it
                            {
                                System.arraycopy(Xc,0,X[Index_h],0,Num_Moms);

                                F_X[Index_h] = F_Xc;
                            }else
                            {
                                //Let all vertices in simplex come toward lowest point in simplex
                                for (int i=0; i<=Num_Moms; i++)
                                {
                                    if (i != Index_l)
                                    {
                                        for (int j=0; j<=Num_Moms - 1; j++)
                                        {
                                            X[i][j] = 0.5 * (X[i][j] + X[Index_l][j]);
                                        }
                                        fArray[0] = F_X[i];
                                        BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i], fArray);
                                        F_X[i] = fArray[0];
                                        Count=Count+1;
                                    }
                                }
                            }
                        }
                    }
                }else
                {
                    //Simplex algorithm does not seem to be converging
                    rmsErrorArray[0] = F_X[Index_l];
                    // Budget spent: it returns the best vertex found so far, with the standard
                    // deviation squared back into a variance.
                    for (int j=0; j<=Num_Moms - 1; j++)
                    {
                        if (j==1) //store std dev as value squared (variance)
                            Moments[j] = X[Index_l][j]*X[Index_l][j];
                        else
                            Moments[j] = X[Index_l][j];
                    }
                    countArray[0] = Count;//output number of simplex iterations
                    return;
                }
            } else
            {
                // Converged: the same write-back as the budget case, from the best vertex.
                rmsErrorArray[0] = F_X[Index_l];
                for (int j=0; j<=Num_Moms - 1; j++)
                {
                    if (j==1) //store std dev as value squared
                        Moments[j] = X[Index_l][j]*X[Index_l][j];
                    else
                        Moments[j] = X[Index_l][j];
                }
                countArray[0] = Count; //output number of simplex iterations
                return ;
            }
        }
    }

    /**
     * Objective of the simplex: builds Edgeworth coefficients from a candidate moment vector
     * (Moments[1] is a standard deviation here), models the density at the bin centres,
     * renormalizes it to area 1 over Bin_Size and writes the RMS difference to the histogram into
     * rmsErrorArray[0].
     */
    private void BSP_opt_func(double[] Y,double[] PDF,double[] Work_Vec,int Num_Bins,int Num_Terms,double Bin_Size,double[] Moments,double[] rmsErrorArray)

    {
        double  C1=0.0,C2=0.0,C3=0.0,C4=0.0,C5=0.0; //Coeff.s of Edgeworth expansion terms
        double C6=0.0,C7=0.0,C8=0.0,C9=0.0,C10=0.0;
        double C11=0.0;
        //intermediate values of x
        double X2=0.0,X3=0.0,X4=0.0,X5=0.0,X6=0.0;
        double X7=0.0,X8=0.0,X9=0.0,X10=0.0,X12=0.0;
        //Hermite polynomials
        double He3,He4,He5,He6,He7;
        double He8,He9,He10,He12;

        double term1=0.0,term2=0.0,term3=0.0,term4=0.0;
        //Compute Z_x
        for (int i=0; i<= Num_Bins-1; i++)
        Work_Vec[i] = (Y[i] - Moments[0])/Moments[1] ;
        // Coefficients follow the same formulas as BSP_parameters, but from the candidate moments,
        // so the simplex can move them.
        if (Num_Terms>0)
        {
            //Produce sum of up to four terms
            double Prod = Moments[1]*Moments[1]*Moments[1];
            // Prod grows from sigma^3 to sigma^6 as higher orders are needed.
            double Norm_Mom3 = Moments[2]/Prod;
            C1 = Norm_Mom3/6.0;
            if (Num_Terms>1)
            {
                Prod = Prod * Moments[1];
                double Norm_Mom4= Moments[3]/Prod;
                C2 = (Norm_Mom4-3.0)/24.0;
                C3 = Norm_Mom3*Norm_Mom3/72.0;
                if (Num_Terms>2)
                {
                    Prod = Prod * Moments[1];
                    double Norm_Mom5= Moments[4]/Prod;
                    C4 = (Norm_Mom5-10.0*Norm_Mom3)/120.0;
                    C5 = Norm_Mom3*(Norm_Mom4-3.0)/144.0;
                    C6 = Norm_Mom3*Norm_Mom3*Norm_Mom3/1296.0;
                    if (Num_Terms>3)
                    {
                        Prod = Prod * Moments[1];
                        double Norm_Mom6= Moments[5]/Prod;
                        C7 = (Norm_Mom6-15.0*Norm_Mom4-10.0*Norm_Mom3*Norm_Mom3+30.0)/720.0;
                        C8 = (Norm_Mom4-3.0)*(Norm_Mom4-3.0)/1152.0;
                        C9 = Norm_Mom3*(Norm_Mom5-10.0*Norm_Mom3)/720.0;
                        C10 = Norm_Mom3*Norm_Mom3*(Norm_Mom4-3.0)/1728.0;
                        C11 = Norm_Mom3*Norm_Mom3*Norm_Mom3*Norm_Mom3/31104.0;
                    }
                }
            }
        }
        // Per-bin evaluation matches BSP_Edgeworth followed by the density step in BSP_fit_PDF,
        // fused into one loop.
        double Sum=0.0;
        for (int i=0; i<=Num_Bins - 1; i++)
        {
            //Compute powers of x
            if (Num_Terms>0)
            {
                X2 = Work_Vec[i]*Work_Vec[i];
                X3 = X2*Work_Vec[i];
                if (Num_Terms>1)
                {
                    X4 = X3*Work_Vec[i];
                    X5 = X4*Work_Vec[i];
                    X6 = X5*Work_Vec[i];
                    if (Num_Terms>2)
                    {
                        X7 = X6*Work_Vec[i];
                        X8 = X7*Work_Vec[i];
                        X9 = X8*Work_Vec[i];
                        if (Num_Terms > 3)
                        {
                            X10 = X9*Work_Vec[i];
                            X12 = X10*Work_Vec[i]*Work_Vec[i];
                        }
                    }
                }
            }
            //Compute Hermite polynomials
            if (Num_Terms>0)
            {
                He3 = X3 - 3.0*Work_Vec[i];
                term1= C1*He3;
                if(Num_Terms>1)
                {
                    He4 = X4 - 6.0*X2 + 3.0;
                    He6 = X6 -15.0*X4 + 45.0*X2 - 15.0;
                    term2= C2*He4+C3*He6;
                    if (Num_Terms>2)
                    {
                        He5 = X5 -10.0*X3 + 15.0*Work_Vec[i];
                        He7 = X7 -21.0*X5 + 105.0*X3 - 105.0*Work_Vec[i];
                        He9 = X9 -36.0*X7 + 378.0*X5 - 1260.0*X3 + 945.0*Work_Vec[i];
                        term3= C4*He5+C5*He7+C6*He9;
                        if (Num_Terms>3)
                        {
                            He8 = X8 - 28.0*X6 + 210.0*X4 - 420.0*X2 + 105.0;
                            He10 = X10 -45.0*X8 + 630.0*X6 - 3150.0*X4 + 4725.0*X2 - 945.0;
                            He12 = X12 -66.0*X10 + 1485.0*X8 - 13860*X6 + 51975.0*X4 - 62370*X2 + 10395.0;
                            term4= C7*He6+(C8+C9)*He8+C10*He10+C11*He12;
                        }
                    }
                }
            }
            // The second half of Work_Vec takes the multiplier, then the density; the first half
            // keeps the standardized centres.
            Work_Vec[i+Num_Bins] = 1.0;
            if (Num_Terms>0)
            {
                Work_Vec[i+Num_Bins] += term1;
                if (Num_Terms>1)
                {
                    Work_Vec[i+Num_Bins] += term2;
                    if (Num_Terms>2)
                    {
                        Work_Vec[i+Num_Bins] += term3;
                        if (Num_Terms>3)
                            Work_Vec[i+Num_Bins] += term4;
                    }
                }
            }

            //Compute Z(x)
            double Z_X = ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5*Work_Vec[i]*Work_Vec[i]);
            Work_Vec[i+Num_Bins] = Work_Vec[i+Num_Bins]*Z_X;
            Sum=Sum+Work_Vec[i+Num_Bins];
        }
        //Make area of PDF equal one by dividing by area
        double Area=Sum*Bin_Size;
        // Renormalizing by Sum*Bin_Size makes the sampled model integrate to 1 over the
        // histogram's range.
        for (int i=0; i<=Num_Bins-1; i++)
            Work_Vec[Num_Bins+i]=Work_Vec[Num_Bins+i]/Area;
        //Find best approximation
        Sum=0.0;
        for (int i=0; i<=Num_Bins-1; i++)
            Sum=Sum+(PDF[i]-Work_Vec[Num_Bins+i])*(PDF[i]-Work_Vec[Num_Bins+i]);
        // Returns the RMS difference per bin via the one-element array.
        rmsErrorArray[0]=Math.sqrt(Sum/Num_Bins);
    }

	/**
	 * Set before training or validation so that exceptions can name their source.
	 */
	public void setIdentifiableParent(Namable p) {
		identifiableParent = p;
	}

	static {
    	// Order is LOW, NORMAL, HIGH; getStateNames returns this shared list itself.
    	STATE_NAMES = new ArrayList<>();
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.HIGH.name());
		}


}
