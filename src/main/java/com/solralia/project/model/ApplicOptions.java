/*
 * Holds application-wide options in static fields: a folder tree rooted at a project-info
 * directory, plus a refresh interval, a plot-point limit, a history read timeout and a log level.
 * initFromStore must run first. It loads the Properties file applicOptions.prp from the prefs
 * folder, picks the stored root or falls back to the default docs folder, creates the folder tree,
 * and parses each numeric option with its default as the fallback. After that, the setters also
 * record new values into the same Properties, and updateStore writes them back to that file.
 */
package com.solralia.project.model;

import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.utils.ApplicationConstants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains state related application specific options<br/>
 */
public class ApplicOptions {

	private static final Logger log = Logger.getLogger(ApplicOptions.class.getName());
	
	/**
	 * Property keys under which the options are saved in applicOptions.prp; each setter and
	 * initFromStore use the same key for one option.
	 */
	private static final String PROJECT_DIR_KEY = "PROJECT_DIR";
	private static final String REFRESH_INT_KEY = "REFRESH_INT";
	private static final String MAX_PLOT_PTS_KEY = "MAX_PLOT_PTS";
	private static final String HIST_READ_TIMEOUT_KEY = "HISTORY_READ_TIMEOUT";
	private static final String LOG_LEVEL = "LOG_LEVEL";
	
    /**
     * Canonical folder paths set by setProjectInfoDirectory; they stay empty until it runs, so
     * until then each getter returns just the separator.
     */
    private static String PROJECT_DIR_PATH = "";
    private static String LOG_DIR_PATH = ""; // user init
    private static String TMP_DIR_PATH = ""; // user init
    private static String IMAGE_DIR_PATH = "";
    private static String DEFAULT_REPORT_DIR = "";
    private static String DEFAULT_DATA_DIR = "";
    
    public static final String DEFAULT_CSS_FILE = "css" + File.separator + "Report.css";
    
    /**
     * Backing Properties for the options file; it is null until initFromStore runs, and while it
     * is null the setters change only the fields and nothing is saved.
     */
    private static Properties APP_PREFS = null;
    
    // The current project folder
    private static String projectInfoPath = "";
    
    /** Default N-sec refresh rate for monitoring mode **/
	private static double refreshInterval = 1.0;
	
	/**
	 * Configurable total number of sampled data points
	 */
	private static int maxNumPlotPoints = 20000;
	
	/**
	 * Configurable timeout interval for attaching to a resource and
	 * reading its history
	 */
	private static long historyReadTimeout = 10000;
	
	// Default log level
	private static Level logLevel = Level.OFF;
    
    public static String getProjectInfoDirPath() {
    	// Appends a separator only when one is missing, so callers can concatenate a file name
    	// directly; for example "/data/phm" and "/data/phm/" both give "/data/phm/". The other
    	// directory getters follow the same rule.
    	return (projectInfoPath.endsWith(File.separator)) ? projectInfoPath : projectInfoPath + File.separator;
    }
    
    public static String getProjectDirPath() {
    	return (PROJECT_DIR_PATH.endsWith(File.separator)) ? PROJECT_DIR_PATH : PROJECT_DIR_PATH + File.separator;
    }
    
    public static String getDefaultDataDir() {
		return (DEFAULT_DATA_DIR.endsWith(File.separator)) ? DEFAULT_DATA_DIR : DEFAULT_DATA_DIR + File.separator;
	}
    
    /**
     * Replaces the log folder only in memory; it is not saved, and the next
     * setProjectInfoDirectory call overwrites it with its logs subfolder.
     */
    public static void setDefaultLogDir(String logDir) {
    	LOG_DIR_PATH = logDir;
    }
    
    public static String getDefaultLogDir() {
		return (LOG_DIR_PATH.endsWith(File.separator)) ? LOG_DIR_PATH : LOG_DIR_PATH + File.separator;
	}
	
    public static String getDefaultImageDir() {
    	return (IMAGE_DIR_PATH.endsWith(File.separator)) ? IMAGE_DIR_PATH : IMAGE_DIR_PATH + File.separator;
    }
    
	public static void setDefaultTmpDir(String tmpDir) {
		TMP_DIR_PATH = tmpDir;
	}
	
	public static String getDefaultTmpDir() {
		return (TMP_DIR_PATH.endsWith(File.separator)) ? TMP_DIR_PATH : TMP_DIR_PATH 
				+ File.separator;
	}
    
    public static String getDefaultReportDir() {
		return (DEFAULT_REPORT_DIR.endsWith(File.separator)) ? DEFAULT_REPORT_DIR : 
			DEFAULT_REPORT_DIR + File.separator;
	}
	
	/**
	 * The value is saved in string form, so 2.5 becomes "2.5", which initFromStore parses back
	 * with Double.valueOf.
	 */
	public static void setRefreshInterval(double refreshIntervalIn) {
		refreshInterval = refreshIntervalIn;
		if (APP_PREFS != null) APP_PREFS.put(REFRESH_INT_KEY, refreshInterval + "");
	}
	
	public static double getRefreshInterval() {
		return refreshInterval;
	}
	
	public static void setMaxNumPlotPoints(int maxNumPlotPointsIn) {
		maxNumPlotPoints = maxNumPlotPointsIn;
		if (APP_PREFS != null) APP_PREFS.put(MAX_PLOT_PTS_KEY, maxNumPlotPoints + "");
	}
	
	public static int getMaxNumPlotPoints() {
		return maxNumPlotPoints;
	}
	
	/**
	 * A null level is ignored, leaving both the current level and the stored value unchanged; the
	 * level is stored by toString so that Level.parse can read it back.
	 */
	public static void setLogLevel(Level level) {
		if (level != null) {
			logLevel = level;
			if (APP_PREFS != null) APP_PREFS.put(LOG_LEVEL, logLevel.toString());
		}
	}
	
	public static Level getLogLevel() {
		return logLevel;
	}

	/**
	 * The int is widened into the long field and saved in decimal; initFromStore reads it back
	 * with Integer.valueOf, so the value stays in int range.
	 */
	public static void setHistoryReadTimeout(int historyReadTimeoutIn) {
		historyReadTimeout = historyReadTimeoutIn;
		if (APP_PREFS != null) APP_PREFS.put(HIST_READ_TIMEOUT_KEY, historyReadTimeout + "");
	}
	
	public static long getHistoryReadTimeout() {
		return historyReadTimeout;
	}
	
	/**
	 * Creates the given root when it is absent, then the subfolders Projects, tmp, logs, Data,
	 * Images and Reports under it, storing each canonical path in its field; an existing folder is
	 * reused unchanged. If mkdirs fails for any of them, a RuntimeException stops the method and
	 * leaves the paths set before that point already changed. The root is recorded under
	 * PROJECT_DIR_KEY only after all six folders succeed.
	 */
	public static void setProjectInfoDirectory(File pInfoDir) {
		
		File f = null;
		boolean dirStatus = true;
		
		if (!pInfoDir.exists()) {
			dirStatus = pInfoDir.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project folders");
		}
		projectInfoPath = UserToolkit.getCanonicalPath(pInfoDir.getPath());
		
		f = new File(pInfoDir, "Projects");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project folder");
		}
		PROJECT_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());
		
		f = new File(pInfoDir, "tmp");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project tmp folder");
		}
		TMP_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());
		
		
		f = new File(pInfoDir, "logs");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project logs folder");
		}
		LOG_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());
		
		
		f = new File(pInfoDir, "Data");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project data folder");
		}
		DEFAULT_DATA_DIR = UserToolkit.getCanonicalPath(f.getPath());
		
		
		f = new File(pInfoDir, "Images");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project images folder");
		}
		IMAGE_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());
		
		f = new File(pInfoDir, "Reports");
		if (!f.exists()) {
			dirStatus = f.mkdirs();
		}
		if (!dirStatus) {
			throw new RuntimeException("Unable to set up project report folder");
		}
		DEFAULT_REPORT_DIR = UserToolkit.getCanonicalPath(f.getPath());
		
		if (APP_PREFS != null) APP_PREFS.put(PROJECT_DIR_KEY, projectInfoPath);
	}
	
	 /**
	  * Writes every entry of APP_PREFS to applicOptions.prp in the prefs folder, replacing the
	  * file; it relies on initFromStore having created APP_PREFS. A write failure is logged as a
	  * warning and not rethrown.
	  */
	 public static void updateStore() {
		
		File prefsFile = new File(RunPHM.getPrefsFolder(), "applicOptions.prp");
		
		FileWriter fw = null;
		try {
			fw = new FileWriter(prefsFile);
			APP_PREFS.store(fw, "Application Options");
			// Closed within finally block
			
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to save application preferences {0}", 
					UserToolkit.getDetailedErrorMessage(e));
		} finally {
			try {
				// Closing in the finally block releases the file handle even when store fails; a
				// failure to close is ignored.
				if (fw != null) fw.close();
			} catch(IOException e) {}
		}
	}
	  
	/**
	 * Starts from a fresh Properties. A missing file leaves it empty, and a file that cannot be
	 * read is logged; in both cases every option falls back to its default below.
	 */
	public static void initFromStore() {
		
		APP_PREFS = new Properties();
        
        File prefsFile = new File(RunPHM.getPrefsFolder(), "applicOptions.prp");
        
        if (prefsFile.exists()) {
	        FileReader fr = null;
			try {
				fr = new FileReader(prefsFile);
				APP_PREFS.load(fr);
				// Closed within finally block
				
			} catch (IOException e) {
				log.log(Level.WARNING, "Unable to read application preferences {0}", 
						UserToolkit.getDetailedErrorMessage(e));
			} finally {
				try {
					if (fr != null) fr.close();
				} catch(IOException e) {}
			}
        }
        
        String pdir = APP_PREFS.getProperty(PROJECT_DIR_KEY, "");
        File pf = new File(pdir);
        // The stored root is used only if it names an existing directory; an empty or stale entry
        // falls back to ApplicationConstants.getDefaultDocsDir(). setProjectInfoDirectory then
        // recreates any missing subfolders and saves the chosen root.
        if (UserToolkit.isNullOrEmpty(pdir) || !pf.isDirectory() || !pf.exists()) pf = 
        	ApplicationConstants.getDefaultDocsDir();
        
        // In case directory structure is invalid
        setProjectInfoDirectory(pf);
        
        // Refresh
        try {
        	// Any parse failure, such as "abc", resets the option to its built-in default; the
        	// same pattern follows for each option below.
        	refreshInterval = Double.valueOf(
    			APP_PREFS.getProperty(REFRESH_INT_KEY, "1.0"));
        } catch (Exception ex) {
        	refreshInterval = 1.0;
        }

        // Max number of plot points
        try {
    		maxNumPlotPoints =  Integer.valueOf(
    				APP_PREFS.getProperty(MAX_PLOT_PTS_KEY, 
    				"20000"));
        } catch (Exception ex) {
    		maxNumPlotPoints = 20000;
    	}
        
        // Log level
        try {
        	// Level.parse accepts level names such as "FINE" or numeric strings; anything else
        	// falls back to OFF.
        	logLevel = Level.parse(APP_PREFS.getProperty(
        			LOG_LEVEL, Level.OFF.toString()));
        } catch (Exception ex) {
        	logLevel = Level.OFF;
        }
	    
	    // History read timeout
	 	try {
	 		historyReadTimeout = Integer.valueOf(
	    				APP_PREFS.getProperty(HIST_READ_TIMEOUT_KEY, "10000"));
		} catch (Exception ex) {
			historyReadTimeout = 10000;
		}
	}
}
