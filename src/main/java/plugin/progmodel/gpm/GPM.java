/*
 * Estimates remaining useful life from a stream of usage and degradation readings by fitting a
 * path curve y = a + b·x^k to a sliding window of recent points and projecting that curve forward
 * to a degradation limit. Configuration arrives as a five-entry list, and that order is shared by
 * the names, the types, validation, setConfigs and getConfigs. Applying a configuration rebuilds
 * the GPMState window. During monitoring, each prognose call adds the message to that window. Once
 * the window is full, it fits the selected path, can smooth coefficients a and b with the moving
 * averages built in monitoringStarted, and projects from the last observed usage. The RUL is the
 * projected usage minus the last usage, floored at zero, and every early exit returns null.
 */
package plugin.progmodel.gpm;

import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.CalibrationException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.Selectable;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.ProjectionResult;
import plugin.tool.pathlibrary.Linear;
import plugin.tool.pathlibrary.SimpleCubic;
import plugin.tool.pathlibrary.SimpleQuadratic;

/**
 * The calibration hooks do nothing, so the model learns only online, from the monitoring window
 * held in state.
 */
public class GPM extends BoundParamPrognosticModel 
{
	// Logging
	private final static Logger log = Logger.getLogger(GPM.class.getName());
	
	// Configurations for this plugin
	private final static String [] configNames = 
		{
			"Path Function Type",
			"Smooth Path Fit Coefficients",
			"Degradation Limit",
			"Number of Lookback Points",
			"Increasing Degradation Path"
		}; 
	/**
	 * Entry i is the type expected at configs index i, so it must stay parallel to configNames and
	 * to the index order used by setConfigs, getConfigs and validateConfigs.
	 */
	private final static Class<?>[] configTypes =
		{
			Selectable.class,
			Boolean.class,
			Double.class,
			Integer.class,
			Boolean.class
		};
	
	/**
	 * The position in this array is the pathFuncIndex: 0 selects Linear, 1 SimpleQuadratic and 2
	 * SimpleCubic in prognose. Selections are matched by exact string equality, so editing a label
	 * changes which stored selections pass validation.
	 */
	private final static String[] pathTypes = 
		{
			"Linear : a + bx",
			"Quadratic : a + bx2",
			"Cubic : a + bx3"
		};
	
	// short description
	private final static String description = "The General Path Model (GPM) " + 
			"infers the RUL of an asset by fitting a degradation path function" +
			"of the form y=a+bx^k to observed data in order to estimate the " +
			"value of the usage parameter (x) at which the path will exceed an " +
			"end-of-life degradation threshold value for the degradation parameter (y). " +
			"The exponent k= 1 ,2 or 3.";
	
	// Note : Predictions will not be made until at least MIN_PATH_DATA_POINTS
	//        have been fed to the model
	public static int MIN_PATH_DATA_POINTS = 15;
	// This controls the number of historically fit coefficients are used to
	// compute the smoothed out coefficents.
	public static int NUM_SMOOTH_POINTS = 36;
	/**
	 * Starting lookback size, used for numLookbackPts and for the first GPMState before any
	 * configuration is applied. Validation keeps the lookback between MIN_PATH_DATA_POINTS and
	 * 10000.
	 */
	public static int DEFAULT_LOOKBACK_POINTS = 100; 
	
	// Use this value to indicate that a call to prognose cannot produce an output
	public static Double INVALID_RUL = Double.NaN;
	
	// Configuration values for this model
	private boolean smoothFitCoefs = true;  // Should smoothing be used for generating the fit coeffecients
	/**
	 * Values outside 0..2 are not rejected here: prognose treats anything but 1 or 2 as linear,
	 * and getConfigs reports them as the first choice.
	 */
	private int pathFuncIndex = 0;  // Which path function to use
	/**
	 * Compared against projected degradation; validateConfigs accepts any finite value, including
	 * zero or a negative one.
	 */
	private Double degradationLimit = 1.0e6;  // End of Life limit for degradation parameter
	/**
	 * Also sets the capacity of state and the number of points prognose waits for before it
	 * predicts.
	 */
	private int numLookbackPts = DEFAULT_LOOKBACK_POINTS;  // Subset of points to use for prediction
	/**
	 * Only handed to the Linear path; the projection direction in prognose comes from the fitted
	 * curve instead.
	 */
	private boolean pathIncreasing = true; // true - degradation path increases with usage
	                                       // false - degradation path decreases with usage
	// Not used by the prognosis of this plugin
	private Double pctDevCoefA = 1.0;  // percent of extrapolated coeff A used at projection
	/**
	 * Neither percentage appears in the configuration list, so they can only be reached through
	 * their setters.
	 */
	private Double pctDevCoefB = 1.0;  // percent of extrapolated coeff B used at projection
	// End Configuration values
	
	// Internal state of this plugin
	private transient boolean training = false;
	/**
	 * Sliding window of recent usage and degradation points; it is replaced, losing its history,
	 * whenever configs or calibration signals change.
	 */
	private GPMState state = new GPMState(numLookbackPts, false);
	
	/**
	 * Set to NUM_SMOOTH_POINTS when smoothing is on and 1 when off by setConfigs, but read only
	 * when monitoringStarted builds the filters, so a change takes effect at the next monitoring
	 * start.
	 */
	private transient int numCoefSmoothPts = NUM_SMOOTH_POINTS;  // actual value
	                              // used for smoothing fit coefficents 
	private transient ExpWeightedMovingAvg[] coeffEwma = null;
	// End Internal state of this plugin
	
	public GPM()
	{
		// Only the display name is set; config fields keep their field initializers until
		// setConfigs runs.
		super.setName("GPM");
	}

	public void  setPathFuncIndex(int index)
	{
		this.pathFuncIndex = index;
	}
	
	public int getPathFuncIndex()
	{
		return this.pathFuncIndex;
	}
	
	public void setSmoothFitCoefs(boolean smooth)
	{
		this.smoothFitCoefs = smooth;
	}
	
	public boolean isSmoothFitCoefs()
	{
		return this.smoothFitCoefs;
	}
	
	public void setDegradationLimit(Double limit)
	{
		this.degradationLimit = limit;
	}
	
	public Double getDegradationLimit()
	{
		return this.degradationLimit ;
	}
	
	/**
	 * Unlike setConfigs, this neither checks the range nor rebuilds state; verify reports an
	 * out-of-range value later.
	 */
	public void setNumLookbackPts(int numPts)
	{
		this.numLookbackPts = numPts;
	}
	
	public int getNumLookbackPts()
	{
		return this.numLookbackPts;
	}
	
	public void setPathIncreasing(boolean pathDir)
	{
		this.pathIncreasing = pathDir;
	}
	
	public boolean getPathIncreasing()
	{
		return this.pathIncreasing;
	}
	
	public void setPctDevCoefA(Double pctdev)
	{
		this.pctDevCoefA = pctdev;
	}
	
	public Double getPctDevCoefA()
	{
		return this.pctDevCoefA;
	}
	
	public void setPctDevCoefB(Double pctdev)
	{
		this.pctDevCoefB = pctdev;
	}
	
	public Double getPctDevCoefB()
	{
		return this.pctDevCoefB;
	}
	
	/**
	 * Replaces the window without resizing it; prognose still waits until the window yields
	 * numLookbackPts points.
	 */
	public void setState(GPMState stateTmp)
	{
		this.state = stateTmp;
	}
	
	public GPMState getState()
	{
		return this.state;
	}
	
	@Override
	public MutableTreeNode getMutableTreeNode()
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);

		// Add bound degradation signals to the plug-in node
		ArrayList<String> sigNames = getCalibrationDegradationSignals();
		// Only the first calibration degradation signal is shown, under a "General Path " child;
		// with no signals the node has no children.
		if(sigNames.size() > 0)
		{
			DefaultMutableTreeNode pNode = new DefaultMutableTreeNode("General Path ");
			node.add(pNode);
			
			DefaultMutableTreeNode nd =
				new DefaultMutableTreeNode(sigNames.get(0));
			
			pNode.add(nd);
		}

		return node;
	}
	
	@Override
	public String getDescription()
	{
		return GPM.description;
	}

	@Override
	public ArrayList<String> getConfigNames() {

		// A new list is built on each call, so a caller changing it does not alter the static
		// array.
		ArrayList<String> names = new ArrayList<String>();
		
		int numConfigs = configNames.length;
		for(int i = 0; i < numConfigs; i++)
		{
			names.add(configNames[i]);
		}
		
		return names;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		
		int numConfigs = configTypes.length;
		for(int i = 0; i < numConfigs; i++)
		{
			types.add(configTypes[i]);
		}
		
		return types;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException
	{
		// Validation runs first, so for a list that passes it the casts below and the label lookup
		// cannot fail.
		validateConfigs(configs);
		
		Selectable<?> sel = (Selectable <?> )configs.get(0);
		String pathFuncTypeTmp = (String) sel.getSelection();
		// Reset to 0 and then overwritten by the matching label; validation guarantees that one
		// label matches.
		this.pathFuncIndex = 0;
		for(int i = 0; i < pathTypes.length; i++)
		{
			if(pathFuncTypeTmp.equals(pathTypes[i]))
				pathFuncIndex = i;
		}

		this.smoothFitCoefs = (Boolean)configs.get(1);
		// A window of 1 when smoothing is off; prognose then skips the filters entirely.
		if(this.smoothFitCoefs == true)
			this.numCoefSmoothPts = NUM_SMOOTH_POINTS;
		else
			this.numCoefSmoothPts = 1;
		
		this.degradationLimit = (Double) configs.get(2);
		
		this.numLookbackPts = (Integer) configs.get(3);
		
		this.pathIncreasing = (Boolean) configs.get(4);

		// Since the numlookbackpts may have changed
		// the size of the parray has to change...
		this.state = new GPMState(numLookbackPts, false);

	}

	@Override
	public ArrayList<Object> getConfigs() {
		
		ArrayList<Object> configs = new ArrayList<Object>();
		Selectable<String> sel = new Selectable<String>();
		for(String type : pathTypes)
		{
			sel.addChoice(type);
		}
		
		// Falls back to the first label when setPathFuncIndex stored an out-of-range index, so
		// this entry of the returned list still validates.
		if(this.pathFuncIndex >= 0 && this.pathFuncIndex < pathTypes.length)
			sel.setSelectedIndex(this.pathFuncIndex);
		else
			sel.setSelectedIndex(0);
		
		configs.add(sel);
		configs.add(this.smoothFitCoefs);
		configs.add(this.degradationLimit);
		configs.add(this.numLookbackPts);
		configs.add(this.pathIncreasing);
		
		return configs;
	}

	/*
	 *  Validates configuration parameters
	 */
	void validateConfigs(ArrayList<Object> configs)
		throws PluginConfigurationException {

		// The list must hold exactly five entries, in configNames order.
		if(configs == null || (configs.size() != configNames.length))
		{
			throw new PluginConfigurationException(this,
				"Please provide valid configuration values");
		}

		/* Path Function Type */
		Selectable<?> sel = (Selectable <?> )configs.get(0);
		String pathFuncTypeTmp = (String) sel.getSelection();
		int pindx = -1;
		for(int i = 0; i < pathTypes.length; i++)
		{
			if(pathTypes[i].equals(pathFuncTypeTmp))
				pindx = i;
		}
		// Example: a selection of "Quadratic : a + bx2" gives pindx 1. Any other text, including a
		// label with different spacing, leaves pindx at -1 and is rejected. A null selection also
		// leaves -1, because equals(null) is false.
		if((pathFuncTypeTmp == null) || (pathFuncTypeTmp.isEmpty()) || (pindx == -1))
		{
			throw new PluginConfigurationException(this,
				"Invalid path function type\n" +
				"Please specify the path function as one of the following : " + Arrays.toString(pathTypes));
		}

		/* smoothFitCoeffs */
		Boolean smoothFitCoefsTmp = (Boolean)configs.get(1);
		if(smoothFitCoefsTmp == null)
		{
			throw new PluginConfigurationException(this,
					"Please specify the smoothing parameter for fit coeffecients");
		}

		/* Degradation limit */
		Double degradationLimitTmp = (Double) configs.get(2);
		if((degradationLimitTmp == null) ||
			(Double.isNaN(degradationLimitTmp) || (Double.isInfinite(degradationLimitTmp))))
		{
			throw new PluginConfigurationException(this,
				"Invalid degradation limit\n" +
				"Please specify a numeric value for the degradation limit");
		}

		Integer numLookbackPtsTmp = (Integer) configs.get(3);
		// Both bounds are inclusive: 14 or 10001 is rejected, while 15 and 10000 pass.
		if((numLookbackPtsTmp == null) ||
			(numLookbackPtsTmp < MIN_PATH_DATA_POINTS) ||
			(numLookbackPtsTmp > 10000))
		{
			throw new PluginConfigurationException(this,
				"Invalid number of lookback points\n" +
					"Please specify a value greater than " + MIN_PATH_DATA_POINTS +
					" and lesser than " + 10000 +
					" for the number of lookback points");
		}

		Boolean pathIncreasingTmp = (Boolean) configs.get(4);
		if(pathIncreasingTmp == null)
		{
			throw new PluginConfigurationException(this,
					"Invalid value for the degradation path direction.\n" +
							"Please specify true or false.");
		}
	}  // validateConfigs

	@Override
	public int getNumCalibrationPasses() {
		// Zero passes, and isCalibrated always returns true, so no offline calibration is required
		// before monitoring.
		return 0;
	}

	@Override
	public void startCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public void calibrate(ReadOnlyMessage data) throws CalibrationException {
	}

	@Override
	public void stopCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public boolean isCalibrated() {
		return true;
	}	

	@Override
	public void invalidateCalibration()
	{
	}

	@Override
	public void calibrationStarted()
	{
		invalidateCalibration();

		// The window is cleared, and training is set so that dataSetChanged also clears it between
		// data sets.
		state.reset();

		training = true;
	}

	@Override
	public void calibrationStopped()
	{
		// Training ends before the reset, so later data set changes keep the window.
		training = false;

		state.reset();
	}

	@Override
	public void dataSetChanged()
	{
		// Outside training, a data set change keeps the window.
		if (training)
		{
			state.reset();
		}
	}

	@Override
	public ArrayList<String> getCalibrationParamNames() {
		// Callers receive null here, not an empty list.
		return null;
	}

	/*
	 * {Usage, Degradtion}
	 */
	@Override
	public ArrayList<String> getMonitoringParamNames()
	{
		// Order matters: prognose reads monitoring signal 0 as usage and signal 1 as degradation,
		// and getUsageSignal returns signal 0.
		ArrayList<String> names = new ArrayList<String>();
		names.add("Usage");
		names.add("Degradation");
		return names;
	}

	@Override
	public void setCalibrationDegradationSignals(ArrayList<String> sigs)
	{
		super.setCalibrationDegradationSignals(sigs);

		// A null list leaves the current window in place; any non-null list, even an unchanged
		// one, starts a fresh, empty window.
		if (sigs != null)
		{
			state = new GPMState(this.numLookbackPts, false);
		}
	}

	@Override
	public void verify() throws VerifyException
	{
		super.verify();

		try{
			// The current fields are passed through getConfigs, so values set directly through
			// setters, such as a lookback of 5, surface here as a VerifyException.
			validateConfigs(this.getConfigs());
		}catch(PluginConfigurationException fe)
		{
			throw new VerifyException(this, fe);
		}

	}
	
	@Override
	public String getUsageSignal()
	{
		ArrayList<String> sigs = getMonitoringDegradationSignals();
		
		// A null or empty signal list yields null rather than an exception.
		if((sigs != null) && (sigs.size() > 0))
			return sigs.get(0);
		else
			return null;
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type)
	{
		// Any Number subclass qualifies, such as Integer or Double, because values are read
		// through Number.doubleValue.
		return Number.class.isAssignableFrom(type);
	}
	
	@Override
	public boolean isCompatibleBoundInputType(Class<?> type, String paramName)
	{
		return Number.class.isAssignableFrom(type);
	} // isCompatibleBoundInputType
	

	@Override
	public RULDescriptor prognose(ReadOnlyMessage message) {

		ArrayList<String> signalNames = getMonitoringDegradationSignals();
		
		// A message missing either signal returns before state.update, so it never enters the
		// window.
		if(message.getData(signalNames.get(0)) == null)
		{
			return null;
		}
		if(message.getData(signalNames.get(1)) == null)
		{
			return null;
		}

		// Update the state with the new message
		state.update(message, signalNames);

		DataPoint [] pathDataPoints = state.getPathDataPoints(false);

		// No prediction until the window is full: with the default 100 points, the first 99 valid
		// messages return null.
		if((pathDataPoints == null) || (pathDataPoints.length < this.numLookbackPts))
		{
			return null;
		}

		// When the degradation path is mostly linear, then the
		// step-wise estimate of slope and intercept could be 
		// quite noisy. In order to make sure that we have an idea
		// of which way the slope has been moving, we may want to
		// keep this as a 2nd order state of the GPM, however for
		// now, just update a local variable in this function

		// usage step between the last two path points
		double x1 = ((Number) pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue();
		double x2 = ((Number) pathDataPoints[pathDataPoints.length-2].getVal(0)).doubleValue();
		// Example: last usages of 118 and then 120 give m = 2, which ProjectTo receives as the
		// usage step.
		double m = x1 - x2;

		// Compute a projection
		double rulEstimate = Double.NaN;
		ProjectionResult prslt = null;
		FitResult frslt = null;
		DegradationPath fittedPath = null;
		double [] coeffs = null;
		StringBuilder coeffStr = new StringBuilder();
		double ddelta = 0;
		// The three branches differ only in the path class. Each one fits, optionally smooths a
		// and b, finds the direction from the fitted curve and projects.
		switch(this.pathFuncIndex)
		{
		case(1):
			// Index 1 fits the quadratic path.
			fittedPath = new SimpleQuadratic();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			// Smoothen over historically fit coefficients
			if(frslt != null)
			{
				coeffs = frslt.getPathCoeffecients();
				if(this.smoothFitCoefs){
					// Each call adds one raw coefficient to its filter and replaces it with the
					// filtered value. The filters therefore carry history across calls, and
					// monitoringStarted must have built them first.
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);
					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();


					coeffStr.append("a : ");
					coeffStr.append(coeffs[0]);
					coeffStr.append(", b: ");
					coeffStr.append(coeffs[1]);

				}

				// slope for the fitted path
				double firstValEst = fittedPath.ComputeDegradation(
						new double [] { ((Number) pathDataPoints[0].getVal(0)).doubleValue()},
						coeffs);
				double lastValEst  = fittedPath.ComputeDegradation(
						new double [] { ((Number) pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()},
						coeffs);
				// The fitted change across the window, from the first usage to the last. For
				// example, 2.0 at the start and 5.0 at the end give 3.0, so the projection is
				// INCREASING. Zero or a negative value gives DECREASING.
				ddelta = lastValEst - firstValEst;

				// Projects from the last observed usage toward degradationLimit, using step m and
				// the possibly smoothed coefficients.
				prslt = fittedPath.ProjectTo(this.degradationLimit,
						state.getLastUsageObs(),
						m,
						ddelta > 0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);
			}
			break;
		case(2):
			// Index 2 fits the cubic path in the same way.
			fittedPath = new SimpleCubic();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if(frslt != null)
			{
				coeffs = frslt.getPathCoeffecients();
				// Smoothen over historically fit coefficients
				if(this.smoothFitCoefs){
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);
					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
	
					coeffStr.append("a : ");
					coeffStr.append(coeffs[0]);
					coeffStr.append(", b: ");
					coeffStr.append(coeffs[1]);

				}

				// slope for the fitted path
				double firstValEst = fittedPath.ComputeDegradation(
						new double [] { ((Number) pathDataPoints[0].getVal(0)).doubleValue()},
						coeffs);
				double lastValEst  = fittedPath.ComputeDegradation(
						new double [] { ((Number) pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()},
						coeffs);
				ddelta = lastValEst - firstValEst;

				prslt = fittedPath.ProjectTo(this.degradationLimit,
						state.getLastUsageObs(),
						m,
						ddelta > 0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);
			}
			break;
		case(0):
		default:
			// Index 0 and any unknown index land here, and only this path also receives the
			// configured direction.
			fittedPath = new Linear(); // Default path function
			((Linear)fittedPath).setPathIncreasing(this.pathIncreasing);
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if(frslt != null)
			{
				coeffs = frslt.getPathCoeffecients();
				// Smoothen over historically fit coefficients
				if(this.smoothFitCoefs){
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);
					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
	
					coeffStr.append("a : ");
					coeffStr.append(coeffs[0]);
					coeffStr.append(", b: ");
					coeffStr.append(coeffs[1]);

				}

				// slope for the fitted path
				double firstValEst = fittedPath.ComputeDegradation(
					new double [] { ((Number) pathDataPoints[0].getVal(0)).doubleValue()},
					coeffs);
				double lastValEst  = fittedPath.ComputeDegradation(
						new double [] { ((Number) pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()},
						coeffs);
				ddelta = lastValEst - firstValEst;

				// ddelta is used to determine if the slope of the degradation path is
				// increasing or decreasing. If it is negative, then projection is done 
				// in the reverse direction.
				prslt = fittedPath.ProjectTo(this.degradationLimit, 
						state.getLastUsageObs(),
						m,
						ddelta > 0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
						coeffs, null);
			}
			break;
		}

		// A failed fit, or a projection that returned null, yields no result.
		if(frslt == null || prslt == null)
		{
			return null;
		}

		// An infinite target usage is logged at fine level and reported as null rather than as an
		// infinite RUL.
		if(Double.isInfinite(prslt.getTargetUsage()))
		{
			log.fine("GPM : target usage is infinity");
			return null;
		}

		// Example: a target usage of 500 and a last usage of 480 give 20; a target of 470 gives
		// -10, which is floored to 0.
		rulEstimate = prslt.getTargetUsage() - state.getLastUsageObs();
		
		if(rulEstimate < 0)
			rulEstimate = 0;

		// The coefficients appear in this text only when smoothing ran; the fit metric, window
		// size, RUL and last usage always follow.
		coeffStr.append(", Chi Square : ");
		coeffStr.append(frslt.getFitMetric());
		coeffStr.append(", Num Points: ");
		coeffStr.append(pathDataPoints.length);
		coeffStr.append(", eolEst : ");
		coeffStr.append(rulEstimate);
		coeffStr.append(", Usage : ");
		coeffStr.append(state.getLastUsageObs());

		// The single point estimate fills all three RUL values, and the fourth value is NaN.
		return new RULDescriptor(rulEstimate, rulEstimate, rulEstimate, Double.NaN, coeffStr.toString());
		

	}  // prognose


	@Override
	public void monitoringStarted()
	{
		// Monitoring starts with an empty window and new filters, so no coefficient history
		// carries over from an earlier run.
		state.reset();
		// allocate the coefficient smoothing filters based on the pathFuncIndex
		switch(this.pathFuncIndex)
		{
		case(1):
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			break;
		case(2):
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			break;
		case(0):
		default:
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(this.numCoefSmoothPts);
			break;
		}
	}

	@Override
	public void monitoringStopped()
	{
		state.reset();
		// After this, prognose with smoothing on needs monitoringStarted to run again before its
		// next call.
		coeffEwma = null;
	}

	/**
	 * Nothing is done here, so the window and filters survive a restart.
	 */
	@Override
	public void restart()
	{
	}

	
}
