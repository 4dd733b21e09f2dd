package com.solralia.project.model;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTEncodingFormatter;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.Signal;
import com.solralia.core.SignalInspector;
import com.solralia.core.daccess.DataPoint;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.DataSetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import plugin.eformat.indexed.INDEXED;
import plugin.eformat.number.NUMBER;

/**
 * A project loaded from its project file: the data sets, the correlation model with its phase, and
 * the run that monitors the data set and prints each observation<br/>
 */
public class Project implements ProjectTraversal {

	private final String name;
	private final File folder;
	private final Properties props;
	private final DateEncodingFormatter timeFormat;
	private final NUMBER numberFormat = new NUMBER();
	private final DataSetManager offlineDataSetManager = new DataSetManager();
	private final DataSetManager onlineDataSetManager = new DataSetManager();
	private final CorrelationModel corrModel;
	private final Phase phase;

	private Project(File file, Properties propsIn) throws Exception {
		props = propsIn;
		folder = file.getAbsoluteFile().getParentFile();
		name = required("name");
		timeFormat = newPlugin(required("time.format"), DateEncodingFormatter.class);
		String dataFile = props.getProperty("data.file");
		if (dataFile == null) throw new IllegalArgumentException("The project file names no data.file");
		File data = resolve(dataFile);
		offlineDataSetManager.setCurrDataSet(new DataSet<File>(name + "-monitor", data));
		List<String> columns;
		try (BufferedReader r = new BufferedReader(new FileReader(data))) {
			columns = signalColumns(r.readLine(), data);
		}
		ArrayList<Signal> observed = new ArrayList<Signal>();
		for (String sig : list(props.getProperty("signals"), columns)) observed.add(new Signal(sig));
		phase = new Phase("Phase 1", observed);
		corrModel = new CorrelationModel(name);
		corrModel.addPhase(phase);
	}

	/**
	 * Loads the project file; relative file names in it resolve against its folder
	 */
	public static Project load(File file) throws Exception {
		Properties props = new Properties();
		try (FileReader r = new FileReader(file)) {
			props.load(r);
		}
		return new Project(file, props);
	}

	public String getName() {
		return name;
	}

	public DataSetManager getOfflineDataSetManager() {
		return offlineDataSetManager;
	}

	public DataSetManager getOnlineDataSetManager() {
		return onlineDataSetManager;
	}

	public CorrelationModel getCorrelationModel() {
		return corrModel;
	}

	@Override
	public List<? extends SignalInspector> traverseDegradationSignals() {
		return new ArrayList<Signal>();
	}

	@Override
	public List<? extends SignalInspector> traverseRULSignals() {
		return new ArrayList<Signal>();
	}

	/**
	 * Monitors the current data set, printing one line per observation
	 */
	public void run(PrintStream out) throws Exception {
		DataSet<?> dSet = offlineDataSetManager.getCurrDataSet();
		out.println("Monitoring " + dSet + " (" + dSet.getSource() + ")");
		readDataFile((File) dSet.getSource(), obs -> out.println(line(obs)));
	}

	private String line(DataPoint obs) {
		StringBuilder sb = new StringBuilder(formatTime(obs.getTime()));
		for (int i = 0; i < obs.getNumVals(); i++) {
			sb.append("  ").append(phase.traverseObservedSignals().get(i)).append('=')
				.append(numberFormat.format(obs.getVal(i)));
		}
		return sb.toString();
	}

	/**
	 * A GMT formatter parses text into GMT milliseconds itself; the others parse it into their
	 * encoded value, which toGMT converts.
	 */
	private Long parseTime(String text) {
		Object enc = timeFormat.parse(text);
		return (timeFormat instanceof GMTEncodingFormatter) ? (Long) enc : timeFormat.toGMT(enc);
	}

	private String formatTime(Long gmt) {
		return timeFormat.format((timeFormat instanceof GMTEncodingFormatter) ? gmt : timeFormat.fromGMT(gmt));
	}

	/** What is done with each observation read */
	private interface PointAction {
		void accept(DataPoint pt) throws Exception;
	}

	/**
	 * Reads the observed signals of each row of a CSV data file: a header line, then one row per
	 * observation, time first (INDEXED: no time column, the row index is the time)
	 */
	private void readDataFile(File file, PointAction action) throws Exception {
		boolean indexed = timeFormat instanceof INDEXED;
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			List<String> columns = signalColumns(r.readLine(), file);
			List<Signal> observed = phase.traverseObservedSignals();
			int[] cols = new int[observed.size()];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = columns.indexOf(observed.get(i).getName()) + (indexed ? 0 : 1);
				if (cols[i] < (indexed ? 0 : 1)) throw new IllegalArgumentException("Signal " + observed.get(i) + " is not a column of " + file);
			}
			String row;
			for (int lineNo = 2, index = 0; (row = r.readLine()) != null; lineNo++) {
				if (row.trim().isEmpty()) continue;
				String[] cells = row.split(",", -1);
				String where = file + " line " + lineNo;
				DataPoint pt = new DataPoint(cols.length);
				pt.setTime(indexed ? timeFormat.toGMT(index++) : parseTime(cells[0].trim()));
				if (pt.getTime() == null) throw new IllegalArgumentException(where + ": cannot read the time '" + cells[0] + "'");
				for (int i = 0; i < cols.length; i++) {
					String cell = (cols[i] < cells.length) ? cells[cols[i]].trim() : "";
					Object val = cell.isEmpty() ? Double.valueOf(Double.NaN) : numberFormat.parse(cell);
					if (val == null) throw new IllegalArgumentException(where + ": cannot read the value '" + cell + "' of " + observed.get(i));
					pt.setVal(((Number) val).doubleValue(), i);
				}
				action.accept(pt);
			}
		}
	}

	/**
	 * The signal columns of a data file's header line: without INDEXED the first column is the
	 * time
	 */
	private List<String> signalColumns(String header, File file) {
		if (header == null) throw new IllegalArgumentException(file + " is empty");
		ArrayList<String> cols = new ArrayList<String>();
		for (String col : header.split(",", -1)) cols.add(col.trim());
		return (timeFormat instanceof INDEXED) ? cols : cols.subList(1, cols.size());
	}

	private String required(String key) {
		String val = props.getProperty(key);
		if (val == null || val.trim().isEmpty()) throw new IllegalArgumentException("The project file has no " + key);
		return val.trim();
	}

	private File resolve(String fileName) {
		File f = new File(fileName.trim());
		return f.isAbsolute() ? f : new File(folder, fileName.trim());
	}

	/**
	 * The comma separated names, or the given defaults when there are none
	 */
	private static List<String> list(String csv, List<String> dflt) {
		if (csv == null || csv.trim().isEmpty()) return dflt;
		ArrayList<String> names = new ArrayList<String>();
		for (String s : csv.split(",")) names.add(s.trim());
		return names;
	}

	/**
	 * Creates a plug-in by its class name
	 */
	static <T> T newPlugin(String className, Class<T> type) throws Exception {
		Class<?> cls;
		try {
			cls = Class.forName(className.trim());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No plug-in " + className);
		}
		if (!type.isAssignableFrom(cls)) throw new IllegalArgumentException(className + " is not a " + type.getSimpleName());
		return type.cast(cls.getDeclaredConstructor().newInstance());
	}
}
