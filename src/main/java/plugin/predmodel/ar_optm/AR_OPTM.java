/*
 * Lag-one autoregressive predictor for one numeric signal, trained in two passes over the same
 * data. Pass 0 fills a DataStatistic. Pass 1 accumulates five sums over mean-centred values and
 * their predecessors, and stopCalibration turns them into least-squares estimates. At monitoring
 * time predict forecasts mean + betaEst·(predictor − mean), falls back to its own previous
 * forecast when an observation is missing, and clamps the result to the trained min and max.
 * Calibration state can be backed up, rolled back or invalidated, and isCalibrated only checks
 * that coefs is non-null.
 */
package plugin.predmodel.ar_optm;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

public class AR_OPTM extends BoundParamPredictiveModel implements MultipassCalibration{
	
	/**
	 * Static lists shared by every instance; the config-name, config-type and input-name getters
	 * return these same lists, and the size of CONFIG_NAMES also fixes how many configs
	 * validateConfigs accepts.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	private static final ArrayList<String> PARAM_NAMES = new ArrayList<String>();
	
	private static final String DESC = 
		"Auto Regression Optimized (AR_OPTM) is a univariate predictive model " +
		"wherein x(t) = a0 + sum(a1*x(t-1)+....+an*x(t-n)).  The order of the " +
		"AR_OPTM model is, currently, = 1.";
	
	static {
		CONFIG_NAMES.add("Order");
		CONFIG_NAMES.trimToSize();
		
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.trimToSize();
		
		PARAM_NAMES.add("AR_OPTM Input");
		PARAM_NAMES.trimToSize();
	}
	
	/** Order of the AR_OPTM model */
	private int order = 1;
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int orderIn) {
		this.order = orderIn;
	}
	
	/** Data statistics during training */
	private DataStatistic dStat = new DataStatistic();
	
	public DataStatistic getDStat() {
		return dStat;
	}
	
	public void setDStat(DataStatistic dStatIn) {
		this.dStat = dStatIn;
	}
	
	private double[] coefs;
	
	public double[] getCoefs() {
		return coefs;
	}
	
	public void setCoefs(double[] coefsIn) {
		this.coefs = coefsIn;
	}
	
	private double alphaEst;
	
	public double getAlphaEst() {
		return alphaEst;
	}
	
	public void setAlphaEst(double alphaEstIn) {
		alphaEst = alphaEstIn;
	}
	
	private double betaEst;
	
	public double getBetaEst() {
		return betaEst;
	}
	
	public void setBetaEst(double betaEstIn) {
		betaEst = betaEstIn;
	}
	
	private double sigmaSquareEst;
	
	public double getSigmaSquareEst() {
		return sigmaSquareEst;
	}
	
	public void setSigmaSquareEst(double sigmaSquareEstIn) {
		sigmaSquareEst = sigmaSquareEstIn;
	}
	
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		
		configs.add(new Integer(this.order));
		
		return configs;
	}

	public String getDescription() {
		return DESC;
	}
	
	public ArrayList<DataStream> getDataStreams() {
		ArrayList<DataStream> streams = new ArrayList<DataStream>();
		
		for (Signal sig : this.getInputSignals()) {
			// A null signal yields a null entry, so each stream stays at the same index as its
			// input signal.
			streams.add( (sig != null) ? sig.getTag() : null );
		}
		streams.trimToSize();
		
		return streams;
	}
	
	public ArrayList<String> getInputParamNames() {
		return PARAM_NAMES;
	}
	
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Only the single declared input parameter accepts a type, which must be Number or a
		// subclass; any other parameter name is rejected.
		if (paramName.equals(PARAM_NAMES.get(0))) {
			return Number.class.isAssignableFrom(type);
		} else {
			return false;
		}
	}
	
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		
		// Validation runs before any field changes, so a rejected list leaves the current order
		// intact.
		this.validateConfigs(configs);
		
		Integer newOrder = (Integer) configs.get(0);
		this.order = newOrder.intValue();
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if ( (configs != null) && (configs.size() == CONFIG_NAMES.size()) ){ 
			
			Integer order = (Integer) configs.get(0);
			// Accepts exactly 1; an element that is not an Integer fails on the cast with
			// ClassCastException rather than PluginConfigurationException.
			if ((order.intValue() <= 0) || (order.intValue() > 1)) {
				throw new PluginConfigurationException(this, "AR_OPTM Model order should be 1");
			}
		} else {
			throw new PluginConfigurationException(this, "Please provide value for all '" + 
					CONFIG_NAMES.size() + "' parameters");
		} 
	}
	
	/**Transient data - previous observed value */
	private transient double prevVal;
	
	/**Transient data - previous predicted value */
	private transient double prevPredVal;
	
	/**Transient data - S1 - Used in Calibration*/
	private transient double s1;
	
	/**Transient data - S2 - Used in Calibration*/
	private transient double s2;
	
	/**Transient data - S3 - Used in Calibration*/
	private transient double s3;
	
	/**Transient data - S4 - Used in Calibration*/
	private transient double s4;
	
	/**Transient data - S5 - Used in Calibration*/
	private transient double s5;
	
	/**
	 * Clearing both history values makes the next predict take its first-call branch.
	 */
	@Override
	public void monitoringStarted() throws PHMException {
		prevVal = Double.NaN;
		prevPredVal = Double.NaN;
	}

	public DataPoint predict(DataPoint obs)	throws PredModelException {
		DataPoint predPoint = new DataPoint(1);
		predPoint.setTime(obs.getTime());
		
		double obsVal = ((Number) obs.getVal(0)).doubleValue();
		// The last observation is preferred; after a missing observation the model chains on its
		// previous forecast instead.
		double predictor = (!Double.isNaN(prevVal)) ? prevVal : prevPredVal;

		double predVal;
		
		// First call after monitoringStarted or stopCalibration: the observation is echoed back,
		// or if it is NaN the median, or the mean when the median is NaN too.
		if (Double.isNaN(prevVal) && Double.isNaN(prevPredVal)) {
			predVal = !Double.isNaN(obsVal) ? obsVal : 
				( (!Double.isNaN(dStat.getMedian())) ? dStat.getMedian() : dStat.getMean()  );
			prevVal = obsVal;
			prevPredVal = predVal;
		} else {
			// Example: mean 10, betaEst 0.5 and predictor 14 give 10 + 0.5·4 = 12; if the next
			// observation is missing, the predictor becomes 12 and the forecast 11.
			predVal = dStat.getMean() + (betaEst*(predictor - dStat.getMean()));
			prevVal = !Double.isNaN(obsVal) ? obsVal : Double.NaN;
			// prevPredVal keeps the unclamped value, so the clamping below does not feed into the
			// next forecast.
			prevPredVal = predVal;
		}

		/*
		 * If the the prediction is out of range of possible values based on the data statistics,
		 * set the predicted value to the min/max value.
		 */
		 
		if(predVal < dStat.getMinVal()){
			
			predVal = dStat.getMinVal();
		}
		else if (predVal > dStat.getMaxVal()){
			predVal = dStat.getMaxVal();
		}

		predPoint.setVal(predVal, 0);
		
		return predPoint;
	}

	/**
	 * The request is ignored; getPreferredCalibrationMethod always reports multipass.
	 */
	public void setPreferredCalibrationMethod(CalibrationMethod trainingMethod) {
		return;
	}
	
	public CalibrationMethod getPreferredCalibrationMethod() {
		return CalibrationMethod.MULTIPASS;
	}
	
	public int getNumCalibrationPasses() {
		return 2;
	}
	
	public void startCalibration(int pass) throws CalibrationException {
		switch (pass) {
		// A new statistic, so that a backup keeps the one of the last calibration
		case 0: dStat = new DataStatistic();
			break;
		// Pass 1 resets the sums and the predecessor. coefs is allocated here with order + 1
		// entries, and its being non-null is what isCalibrated reports.
		case 1:	
			prevVal = Double.NaN;
			s1 = 0.0d;
			s2 = 0.0d;
			s3 = 0.0d;
			s4 = 0.0d;
			s5 = 0.0d;
			coefs = new double[order + 1];
			break;
		}
	}
	
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		
		// A NaN value is skipped in both passes without touching prevVal, so in pass 1 the values
		// on either side of a gap are paired directly.
		if (Double.isNaN( ((Number)value.getVal(0)).doubleValue())) {
			return;
		}
		
		switch (pass) {
		case 0: 
			double val;	
			val = ((Number)value.getVal(0)).doubleValue();
			this.dStat.addVal(val);	
			break;
		case 1: 
			// Accumulate sums over mean-centred values and their predecessors
			val = ( (Number)value.getVal(0) ).doubleValue();
			// Uses the mean from pass 0, so pass 0 must finish first; prevVal here holds centred
			// values, unlike predict, where it holds raw observations.
			val = val - this.dStat.getMean();

			if(! Double.isNaN(prevVal)) {
				// s1 and s3 sum the current value and its square, s2 and s4 sum the predecessor
				// and its square, and s5 sums their product; the first value only becomes a
				// predecessor.
				s1 = s1 + val;
				s2 = s2 + prevVal;
				s3 = s3 + Math.pow(val, 2);
				s4 = s4 + Math.pow(prevVal, 2);
				s5 = s5 + (val*prevVal);
			}
			prevVal = val;
		}		
	}
	
	public void stopCalibration(int pass) throws CalibrationException {
		int numVals;
		
		switch (pass) {
		case 0: 
			// With order 1, at least 24 values must have been added in pass 0; fewer throws
			// CalibrationDataException.
			if (this.dStat.getNumVals() < (23 + (order*order)) ){
				throw new CalibrationDataException(this, "Training requires at least " + (23 + (order*order)) + " points");
			}
			break;
		case 1: 
			try {
				// n values give n-1 pairs
				numVals = this.dStat.getNumVals() - 1;
				
				// Least-squares slope (Σxy − ΣxΣy/n)/(Σx² − (Σx)²/n), where x is the predecessor
				// and n is the number of pairs. A zero denominator yields NaN or infinity rather than
				// an exception.
				betaEst = (s5 - ( (s1 * s2)/numVals )) / (s4 - ( (s2 *s2)/numVals ));
				// Example with centred values 1, −1, 1: s1=0, s2=0, s3=2, s4=2, s5=−2 and
				// numVals=2, so betaEst=−1, alphaEst=0 and sigmaSquareEst=(2−0−1·2)/2=0.
				alphaEst = (s1 - (betaEst * s2))/numVals;
				sigmaSquareEst = (s3 - ((s1*s1)/numVals) - ((betaEst*betaEst)*(s4 - ((s2 * s2)/numVals))))/numVals;
				// Clearing both history values makes the first predict after calibration take its
				// first-call branch.
				prevVal = Double.NaN;
				prevPredVal = Double.NaN;
			} finally {
				// The sums are left NaN whether or not the try block completes, so
				// startCalibration(1) must run again before they are reused.
				s1 = Double.NaN;
				s2 = Double.NaN;
				s3 = Double.NaN;
				s4 = Double.NaN;
				s5 = Double.NaN;
			}
			break;
		}
	}
	
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// Runs pass 0 fully before pass 1 because pass 1 centres on pass 0's mean; an exception
		// from stopCalibration(0) stops the run before pass 1.
		for (int pIndx=0 ; pIndx<this.getNumCalibrationPasses() ; ++pIndx) {
			startCalibration(pIndx);
			for (DataPoint value : values) {
				calibrate(pIndx, value);
			}
			stopCalibration(pIndx);
		}
	}
	
	public boolean isCalibrated() {
		return (this.coefs != null);
	}
	
	//NOTE: no need to check calibration configuration here
	public void calibrationStarted() throws CalibrationException {
		// Clears coefs and the estimates, so the model reports uncalibrated until pass 1 starts
		// again.
		invalidateCalibration();
	}
		
	/**
	 * Backup slots filled by calibrationBackup and restored by calibrationRollback; coefsBk, like
	 * dStatsBk, holds the same array reference.
	 */
	private transient DataStatistic dStatsBk;
	private transient double alphaEstBk;
	private transient double betaEstBk;
	private transient double sigmaSquareEstBk;
	private transient double[] coefsBk;
	
	
	public void calibrationBackup() {
		// Stores the dStat reference itself, which pass 0 replaces, while the three estimates are
		// copied as values.
		this.dStatsBk = this.dStat;
		this.coefsBk = this.coefs;
		this.alphaEstBk = this.alphaEst;
		this.betaEstBk = this.betaEst;
		this.sigmaSquareEstBk = this.sigmaSquareEst;
	}
	
	public void calibrationRollback() {
		// Restores everything calibrationBackup saved, including the earlier DataStatistic object
		// that pass 0 replaced.
		this.dStat = this.dStatsBk;
		this.alphaEst = this.alphaEstBk;
		this.betaEst = this.betaEstBk;
		this.sigmaSquareEst = this.sigmaSquareEstBk;
		this.coefs = this.coefsBk;
	}
	
	public void invalidateCalibration() {
		this.coefs = null;
		this.alphaEst = Double.NaN;
		this.betaEst = Double.NaN;
		this.sigmaSquareEst = Double.NaN;
	}
	
	@Override
	public void verify() throws VerifyException {
		super.verify();
		
		try {
			// Reuses the setConfigs check on the current order and wraps a failure as
			// VerifyException.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
		
		if (this.getInputSignals().isEmpty()) {
			throw new SignalBindingVerifyException(this, "No input signals specified");
		}
	}
}
