package plugin.faultdet.threshold;

import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.THRESHOLD;

/** Fault detection implementation that provides a threshold test.
 *If the value exceeds the specified threshold limit (either a fixed value or
 *a number of standard deviations), then a fault is reported.
 */
public class THRESHOLD_FAULTDET extends FaultDetector implements MultipassCalibration {
    
    /** preset description*/
    private static final String DESCRIPTION = "A fault is reported if the value exceeds the specified threshold limit.  The threshold limit can be selected automatically during model calibration.";
    
    /** preset configuration names */
    private static final ArrayList<String> CONFIG_NAMES;
    
    /** preset configuration Types */
    private static final ArrayList<Class<?>> CONFIG_TYPES;
    
    /** threshold kernel that actually does the work*/
    private THRESHOLD thresholdKernel = new THRESHOLD();
    
    /** stores old kernel during calibration so that rollback can occur*/
    private transient THRESHOLD thresholdKernelBk;
    
    /**
     * preset string names
     */
    static {
        // This order defines the index of each parameter in setConfigs, getConfigs and
        // validateConfigs. It must match CONFIG_TYPES entry for entry.
        CONFIG_NAMES = new ArrayList<>();
        
        CONFIG_NAMES.add("Threshold");
        CONFIG_NAMES.add("Standard Deviations");
        CONFIG_NAMES.add("Train");
        CONFIG_NAMES.add("EWMA Window Size");
        CONFIG_NAMES.add("MEF Series Length");
        CONFIG_NAMES.add("Positive (HIGH) Test");
        CONFIG_NAMES.add("Minimum Disturbance Magnitude");
        CONFIG_NAMES.add("False Alarm Probability");
        CONFIG_NAMES.add("Missed Alarm Probability");
        CONFIG_NAMES.add("Missing Value (NaN) NORMAL");
    }
    
    /**
     * preset data structure
     */
    static {
        // Entry i gives the type of parameter i in CONFIG_NAMES.
        CONFIG_TYPES = new ArrayList<>();
        
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Boolean.class);
    }
    
    /** Creates a new instance of THRESHOLD_FAULTDET
     *  populate thresholdKernel with new instance of THRESHOLD
     */
    public THRESHOLD_FAULTDET() {
        // Replaces the kernel created by the field initializer, then names this detector after it.
        thresholdKernel = new THRESHOLD();
        super.setName(thresholdKernel.getShortName());
        // New instances start in standard-deviation mode. setConfigs with index 2 false switches
        // them to a fixed threshold.
        thresholdKernel.setStdDevsUsed(true);
    }
    
    /**
     * Get a reference to the kernel
     * @return kernel model
     */
    public THRESHOLD getThresholdKernel(){
        return thresholdKernel;
    }
    /**
     * Set the kernel
     * @param thresholdK kernel model
     */
    public void setThresholdKernel(THRESHOLD thresholdK){
        // Swaps the kernel without copying it or setting its parent; later calls work on the given
        // instance.
        thresholdKernel = thresholdK;
    }

    /**
     * @return a high level description of the implementation
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * @return names of user configurable parameters
     */
    @Override
    public ArrayList<String> getConfigNames() {
        // Returns the shared static list itself, not a copy, so a caller's changes affect every
        // instance.
        return CONFIG_NAMES;
    }

    /**
     * @return data structures of user configurable parameters
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        // Shared static list, as with getConfigNames.
        return CONFIG_TYPES;
    }

    /**
     * @param configs config items that need to match number and types of config types and are 
     * used to set up this instance
     * @throws PluginConfigurationException when data validation fails
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException  {
        // Validation runs before any kernel change, so a rejected list leaves the kernel
        // untouched.
        validateConfigs(configs);
        
        // Index 2 ("Train") selects standard-deviation mode. Calibration is dropped only when
        // switching into that mode; switching to a fixed threshold keeps it, and an unchanged flag
        // touches nothing.
        if (thresholdKernel.isStdDevsUsed() != ((Boolean) configs.get(2)).booleanValue()) {
            thresholdKernel.setStdDevsUsed((Boolean) configs.get(2));
            if (thresholdKernel.isStdDevsUsed()) {
                thresholdKernel.invalidateCalibration();
            }
        }

        // Only the parameter of the active mode is applied. The other of index 0 and 1 is ignored,
        // and the kernel keeps its previous value for it.
        if (!thresholdKernel.isStdDevsUsed()) {
            Double thresholdTmp = (Double) configs.get(0);
            thresholdKernel.setThreshold(thresholdTmp);
        } else {
            Double distMagFactTmp = (Double) configs.get(1);
            thresholdKernel.setDistMagFact(distMagFactTmp);
        }

        Integer winSize = (Integer) configs.get(3);
        // An unchanged window size leaves calibration intact. A new size drops calibration, but
        // only in standard-deviation mode.
        if (thresholdKernel.getEWMA().getNumPts() != winSize.intValue()) {
            thresholdKernel.getEWMA().setNumPts(winSize);
            if (thresholdKernel.isStdDevsUsed()) {
                thresholdKernel.invalidateCalibration();
            }
        }

        Integer seriesLen = (Integer) configs.get(4);
        // Both one-sided tests get the same series length. getConfigs reads it back from the
        // negative test only, so the two must stay equal.
        thresholdKernel.getNegTestBCP().setSeriesLen(seriesLen);
        thresholdKernel.getPosTestBCP().setSeriesLen(seriesLen);

        Boolean posOnly = (Boolean) configs.get(5);
        thresholdKernel.setPosTest(posOnly);

        Double minSigma = (Double) configs.get(6);
        thresholdKernel.setMinSigma(minSigma);

        Double faProbTmp = (Double) configs.get(7);
        // Same rule as the series length: both tests share the value, and getConfigs reports the
        // negative test's value.
        thresholdKernel.getNegTestBCP().setFAProb(faProbTmp);
        thresholdKernel.getPosTestBCP().setFAProb(faProbTmp);

        Double maProbTmp = (Double) configs.get(8);
        // Same rule again: getConfigs reports the negative test's missed alarm probability.
        thresholdKernel.getNegTestBCP().setMAProb(maProbTmp);
        thresholdKernel.getPosTestBCP().setMAProb(maProbTmp);

        Boolean useNaN = (Boolean) configs.get(9);
        thresholdKernel.setUseNaN(useNaN);
    }

    /**
     * @return config items that need to match number and types of config types and are 
     * used to set up this instance
     */
    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> v = new ArrayList<>();
        // Entries must stay in CONFIG_NAMES order, because setConfigs and validateConfigs read
        // them by index.
        v.add(Double.valueOf(thresholdKernel.getUsedThreshold()));                          //0
        v.add(Double.valueOf(thresholdKernel.getUsedDistMagFact()));                        //1
        v.add(Boolean.valueOf(thresholdKernel.isStdDevsUsed()));                            //2
        v.add(Integer.valueOf(thresholdKernel.getEWMA().getNumPts()));                      //3
        v.add(Integer.valueOf(thresholdKernel.getNegTestBCP().getDecSeries().getNumSlots()));//4
        v.add(Boolean.valueOf(thresholdKernel.getPosTest()));                               //5
        v.add(Double.valueOf(thresholdKernel.getMinSigma()));                               //6
        v.add(Double.valueOf(thresholdKernel.getNegTestBCP().getFAProb()));                 //7
        v.add(Double.valueOf(thresholdKernel.getNegTestBCP().getMAProb()));                 //8
        v.add(Boolean.valueOf(thresholdKernel.getUseNaN()));                                //9
        return v;
    }

    /**
     * @param tMethodIn Training method 
     * train kernel
     */
    @Override
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
            thresholdKernel.setPreferredCalibrationMethod(tMethodIn);
    }
   
    /**
     * @return training method enum value
     * train kernel
     */
    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
            return thresholdKernel.getPreferredCalibrationMethod();
    }  

    /** 
     * @return names of the different states THRESHOLD_FAULTDET produces (just a proxy for kernel)
     */
    @Override
    public ArrayList<String> getStateNames() {
        return (thresholdKernel.getStateNames());
    }
    
    /**
     * @return window size of THRESHOLD_FAULTDET that is required for operational mode
     */
    @Override
    public int getWindowSize() {
        return thresholdKernel.getWindowSize();
    }
    
    /**
     * @param type candidate input type to assess compatibility
     * @return true: is a COMPATIBLE INPUT TYPE (just a proxy for kernel).
     */
    @Override
    public boolean isCompatibleInputType(Class<?> type) {
        return thresholdKernel.isCompatibleInputType(type);
    }

    /**
     * starts the training mode (i.e proxy for kernel)
     * @throws CalibrationException if training cannot be started
     */
    @Override
    public void calibrationStarted() throws CalibrationException {
        // The kernel can be replaced by setThresholdKernel or a rollback, so its parent link is
        // set again before each start.
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.trainingStarted();
    }

    /**
     * in case training is aborted, and we want to use old configuration
     * @throws com.solralia.core.CalibrationException unable to create backup
     */
    @Override
    public void calibrationBackup() throws CalibrationException {
        try {
            // A deep copy is kept so later calibration changes to the live kernel cannot reach the
            // backup. The field is transient, so it is not serialized with the detector.
            thresholdKernelBk = (THRESHOLD) UserToolkit.deepCopy(thresholdKernel);
        } catch (Exception e) {
            throw new CalibrationException("unable to create backup", e);
        }
    }

    /**
     * in case training is aborted, and we want to use old configuration
     * (restores the kernel saved by the last backup)
     * @throws CalibrationException No case that would cause an exception to be thrown
     */
    @Override
    public void calibrationRollback() throws CalibrationException {
        // Relies on calibrationBackup having run first; otherwise the kernel becomes null.
        // Afterwards the live kernel and the backup are the same object until the next backup.
        thresholdKernel = thresholdKernelBk;
    }

    /**
     * starts the validation mode (i.e proxy for kernel)
     * @throws PHMException if validation cannot be started
     */
    @Override
    public void monitoringStarted() throws PHMException 
    {
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.validatingStarted();
    }

    /**
     * restarts history (i.e proxy for kernel)
     */
    @Override
    public void restart() {
        thresholdKernel.restart();
    }

    /**
     * @return true: model is calibrated
     */
    @Override
    public boolean isCalibrated() {
        return (thresholdKernel.isCalibrated());
    }

    /**
     * invalidates model calibration
     */
    @Override
    public void invalidateCalibration() {
        thresholdKernel.invalidateCalibration();
    }

    /**
     * Add signals to the faultdet toolkit in model calibration
     * 
     * @param values signals to calibrate
     * @throws CalibrationException generic exception relating to calibrating
     */
    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.calibrate(values);
    }

    /**
     * get the number of passes required for training (proxy for kernel)
     * @return number of passes required for training
     */
    @Override
    public int getNumCalibrationPasses() {
        return thresholdKernel.getNumCalibrationPasses();
    }

    /**
     * Start a new calibration pass (proxy for kernel).
     * @param pass the calibration pass to start
     * @throws CalibrationException If the calibration pass cannot be started.
     */
    @Override
    public void startCalibration(int pass) throws CalibrationException {
        thresholdKernel.startCalibration(pass);
    }

    /**
     * Add signals to the calibrateable
     * @param pass the calibration pass
     * @param value a single data point
     * @throws com.solralia.core.CalibrationException generic exception relating to calibrating
     */
    @Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        thresholdKernel.calibrate(pass, value);
    }

    /**
     * Ends a calibration pass (proxy for kernel).
     * @param pass current calibration pass
     * @throws CalibrationException if the calibration pass cannot be completed
     */
    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        thresholdKernel.stopCalibration(pass);
    }
    /**
     * Detect the fault value of a single data point (proxy for kernel).
     * @param value a single data point
     * @return  @THRESHOLD_FAULTDET fault status at this point
     * @throws com.solralia.core.FaultDetException generic exception for fault detection failure
     */
    @Override
    public MState detect(DataPoint value) throws FaultDetException {
        return thresholdKernel.detect(value);
    }
    
    /**
     * Verifies the configuration and the input signal binding.
     * @throws VerifyException on verify fail
     */
    @Override
    public void verify() throws VerifyException {
        try{
            // Checks the values the kernel currently holds, as read back through getConfigs, with
            // the same rules setConfigs uses.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
        
        // A valid configuration alone does not pass verification; an input signal must also be
        // bound.
        if (getInputSignal() == null) {
            throw new SignalBindingVerifyException(this, "No input signal specified");
        }
    }//eof    
    
    
    /**
    * Validates configuration items; throws an exception if invalid
    * @param configs the configuration item to validate
    * @throws PluginConfigurationException on configuration failure
    */
   private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
       
        // The required count comes from CONFIG_NAMES, so adding a parameter there raises it for
        // every caller. A null list is rejected here before any index is read.
        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }
       
        // Only the active mode's parameter is checked, matching what setConfigs applies. The
        // minimum disturbance magnitude is checked only in standard-deviation mode.
        if (!((Boolean) configs.get(2)).booleanValue()) {
            Double thresholdTmp = (Double) configs.get(0);
            // NaN has to be caught here, because every comparison with NaN is false and the range
            // checks below would let it through.
            if ((thresholdTmp == null) || Double.isNaN(thresholdTmp.doubleValue()) || Double.isInfinite(thresholdTmp.doubleValue())) {
                throw new PluginConfigurationException(this, "Invalid threshold value\nPlease specify a numeric value for the threshold");
            }
            // The accepted fixed threshold range is (0, 1.0E10].
            if (thresholdTmp <= 0) {
                throw new PluginConfigurationException(this, "Threshold must be greater than 0");
            }
            if (thresholdTmp > THRESHOLD.MAX_THRESHOLD) {
                throw new PluginConfigurationException(this, "Threshold must be at most 1.0E10");
            }
        } else {
                Double distMagFactTmp = (Double) configs.get(1);
                if ((distMagFactTmp == null) || Double.isNaN(distMagFactTmp.doubleValue()) || Double.isInfinite(distMagFactTmp.doubleValue())) {
                    throw new PluginConfigurationException(this, "Invalid standard deviations\nPlease specify a numeric value for number of standard deviations");
                }
                // The accepted standard-deviation factor range is (0, 1000].
                if (distMagFactTmp <= 0) {
                    throw new PluginConfigurationException(this, "Standard deviations must be greater than 0");
                }
                if (distMagFactTmp > THRESHOLD.MAX_DIST_MAG_FACT) {
                    throw new PluginConfigurationException(this, "Standard deviations must be at most 1000.0");
                }
                Double minSigma = (Double) configs.get(6);
                if ((minSigma == null) || Double.isNaN(minSigma.doubleValue()) || Double.isInfinite(minSigma.doubleValue())) {
                    throw new PluginConfigurationException(this, "Invalid minimum standard deviations\nPlease specify a numeric value for number of minimum standard deviations");
                }
            }


       Integer winSize = (Integer) configs.get(3);
       if (winSize == null) {
           throw new WindowSizeException(this, "Invalid window size\nPlease specify a numeric value for window size");
       }

       // Window size must lie in [1, 1000]. These failures raise WindowSizeException rather than
       // the generic configuration exception.
       if (winSize < THRESHOLD.MIN_WINDOW_SIZE) {
           throw new WindowSizeException(this, "Window size must be at least 1");
       }

       if (winSize > THRESHOLD.MAX_WINDOW_SIZE) {
           throw new WindowSizeException(this, "Window size must be at most 1000");
       }

       Integer seriesLen = (Integer) configs.get(4);
       if ((seriesLen == null)) {
           ArrayList<String> fixes = new ArrayList<>();
           fixes.add("Please specify a numeric value for series length");
           fixes.trimToSize();
           throw new PluginConfigurationException(this, "Invalid series length");
       }

       // Series length must lie in [1, 1000].
       if (seriesLen < THRESHOLD.MIN_SERIES_LEN) {
           throw new PluginConfigurationException(this, "Series length must be at least 1");
       }

       if (seriesLen > THRESHOLD.MAX_SERIES_LEN) {
           throw new PluginConfigurationException(this, "Series length must be at most 1000");
       }

       Double faProbTmp = (Double) configs.get(7);
       if ((faProbTmp == null) ||  Double.isNaN(faProbTmp.doubleValue()) || Double.isInfinite(faProbTmp.doubleValue())) {
           throw new PluginConfigurationException(this, "Invalid false alarm probability value\nPlease specify a numeric value for the false alarm probability parameter");
       }
       // Both probabilities must lie strictly inside (0, 1); the values 0 and 1 themselves are
       // rejected.
       if (faProbTmp <= 0.0) {
           throw new PluginConfigurationException(this, "False alarm probability must be greater than 0");
       }

       if (faProbTmp >= 1.0) {
           throw new PluginConfigurationException(this, "False alarm probability must be smaller than 1");
       }

       Double maProbTmp = (Double) configs.get(8);
       if ((maProbTmp == null) ||  Double.isNaN(maProbTmp.doubleValue()) || Double.isInfinite(maProbTmp.doubleValue())) {
           throw new PluginConfigurationException(this, "Invalid missed alarm probability value\nPlease specify a numeric value for the missed alarm probability parameter");
       }

       if (maProbTmp <= 0.0) {
           throw new PluginConfigurationException(this, "Missed alarm probability must be greater than 0");
       }

       if (maProbTmp >= 1.0) {
           throw new PluginConfigurationException(this, "Missed alarm probability must be smaller than 1");
       }
   }//eof
}//eoc
