package com.solralia.project.model;

import com.solralia.core.BeliefEvent;
import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.GMTEncodingFormatter;
import com.solralia.core.MState;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.Selectable;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.DataSetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import plugin.dstore.common.CommonDataBase;
import plugin.dstore.oracle.ORACLE_DSTORE;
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
	private final DecisionExpertManager decisionExpertManager;
	private final ArrayList<BoundParamPrognosticModel> progModels = new ArrayList<BoundParamPrognosticModel>();
	/** Each prognostic model's degradation signal and its remaining useful life signal */
	private final ArrayList<Signal> degSignals = new ArrayList<Signal>();
	private final ArrayList<Signal> rulSignals = new ArrayList<Signal>();
	private final DataStore dataStore;
	private final File trainFile;
	private long identifier;

	private Project(File file, Properties propsIn) throws Exception {
		props = propsIn;
		folder = file.getAbsoluteFile().getParentFile();
		name = required("name");
		dataStore = new ORACLE_DSTORE(required("db.url"));
		trainFile = props.containsKey("train.file") ? resolve(props.getProperty("train.file")) : null;
		timeFormat = newPlugin(required("time.format"), DateEncodingFormatter.class);
		ArrayList<Signal> observed = new ArrayList<Signal>();
		if (props.containsKey("data.file")) {
			File data = resolve(props.getProperty("data.file"));
			offlineDataSetManager.setCurrDataSet(new DataSet<File>(name + "-monitor", data));
			List<String> columns;
			try (BufferedReader r = new BufferedReader(new FileReader(data))) {
				columns = signalColumns(r.readLine(), data);
			}
			for (String sig : list(props.getProperty("signals"), columns)) observed.add(new Signal(sig));
		} else if (props.containsKey("reader")) {
			observed.addAll(loadReader("reader"));
		} else {
			throw new IllegalArgumentException("The project file names neither a data.file nor a reader");
		}
		phase = new Phase("Phase 1", observed);
		corrModel = new CorrelationModel(name);
		corrModel.addPhase(phase);
		for (int n = 1; props.containsKey("predmodel." + n); n++) loadPredictiveModel("predmodel." + n);
		for (int n = 1; props.containsKey("faultdet." + n); n++) loadFaultDetector("faultdet." + n);
		decisionExpertManager = new DecisionExpertManager(this);
		for (int n = 1; props.containsKey("decision." + n); n++) loadDecisionNode("decision." + n);
		for (int n = 1; props.containsKey("progmodel." + n); n++) loadPrognosticModel("progmodel." + n);
	}

	/**
	 * Creates the online reader of the online data set and configures it; its streams named by
	 * the signals key, else all of them, are selected
	 * @return the observed signals: the selected streams
	 */
	private List<Signal> loadReader(String key) throws Exception {
		OnlineDataReader reader = newPlugin(props.getProperty(key), OnlineDataReader.class);
		configure(key, reader.getConfigs(), reader.getConfigTypes(), reader::setConfigs);
		ArrayList<DataStream> streams = reader.getDataStreams();
		ArrayList<DataStream> selected = new ArrayList<DataStream>();
		for (String sig : list(props.getProperty("signals"), new ArrayList<String>())) {
			DataStream stream = new DataStream();
			stream.setName(sig);
			int i = streams.indexOf(stream);
			if (i < 0) throw new IllegalArgumentException("The reader has no stream " + sig);
			selected.add(streams.get(i));
		}
		reader.setSelectedStreams(selected.isEmpty() ? streams : selected);
		onlineDataSetManager.setCurrDataSet(new DataSet<OnlineDataReader>(name + "-monitor", reader));
		ArrayList<Signal> observed = new ArrayList<Signal>();
		for (DataStream stream : reader.getSelectedStreams()) observed.add(new Signal(stream));
		return observed;
	}

	/**
	 * Creates a prognostic model, configures it, binds its monitoring signals in its parameters'
	 * order and verifies it; the last of them is its degradation signal, whose remaining useful
	 * life is &lt;signal&gt;.rul
	 */
	private void loadPrognosticModel(String key) throws Exception {
		BoundParamPrognosticModel model = newPlugin(props.getProperty(key), BoundParamPrognosticModel.class);
		configure(key, model.getConfigs(), model.getConfigTypes(), model::setConfigs);
		List<String> params = model.getMonitoringParamNames();
		List<String> sigs = list(props.getProperty(key + ".signals"), new ArrayList<String>());
		if (sigs.size() != params.size()) throw new IllegalArgumentException(key + ".signals must name " + params.size()
			+ " signals for " + params);
		for (int i = 0; i < params.size(); i++) {
			Signal sig = observedSignal(sigs.get(i));
			if (!model.isCompatibleBoundInputType(sig.getDataType(), params.get(i))) throw new IllegalArgumentException(
				key + ": signal " + sig + " does not fit parameter " + params.get(i));
		}
		model.setMonitoringDegradationSignals(new ArrayList<String>(sigs));
		model.verify();
		progModels.add(model);
		Signal deg = observedSignal(sigs.get(sigs.size() - 1));
		degSignals.add(deg);
		rulSignals.add(new Signal(deg.getName() + ".rul"));
	}

	/**
	 * Adds a decision node to the belief net, listening to the fault detectors of the numbers in
	 * &lt;key&gt;.detectors
	 */
	private void loadDecisionNode(String key) {
		ArrayList<FaultDetector> detectors = new ArrayList<FaultDetector>();
		for (String n : list(props.getProperty(key + ".detectors"), new ArrayList<String>())) {
			int i = Integer.parseInt(n) - 1;
			if (i < 0 || i >= phase.getFaultDetectors().size()) throw new IllegalArgumentException(key + ".detectors: no faultdet." + n);
			detectors.add(phase.getFaultDetectors().get(i));
		}
		decisionExpertManager.getBNet().addNode(new DecisionNode(props.getProperty(key).trim(), detectors));
	}

	/**
	 * Creates a fault detector, configures it, binds its input (an observed signal or
	 * &lt;signal&gt;.res) and verifies it
	 */
	private void loadFaultDetector(String key) throws Exception {
		FaultDetector detector = newPlugin(props.getProperty(key), FaultDetector.class);
		configure(key, detector.getConfigs(), detector.getConfigTypes(), detector::setConfigs);
		String input = props.getProperty(key + ".input", "").trim();
		Signal sig = null;
		for (Signal res : phase.traverseResidualSignals()) {
			if (res.getName().equals(input)) sig = res;
		}
		if (sig == null) sig = observedSignal(input);
		if (!detector.isCompatibleInputType(sig.getDataType())) throw new IllegalArgumentException(
			key + ": signal " + sig + " does not fit " + detector.getName());
		detector.setInputSignal(sig);
		detector.verify();
		phase.addFaultDetector(detector);
	}

	/**
	 * Creates a predictive model, configures it, binds its inputs in its parameters' order and
	 * verifies it
	 */
	private void loadPredictiveModel(String key) throws Exception {
		BoundParamPredictiveModel model = newPlugin(props.getProperty(key), BoundParamPredictiveModel.class);
		configure(key, model.getConfigs(), model.getConfigTypes(), model::setConfigs);
		List<String> params = model.getInputParamNames();
		List<String> inputs = list(props.getProperty(key + ".inputs"), new ArrayList<String>());
		if (inputs.size() != params.size()) throw new IllegalArgumentException(key + ".inputs must name " + params.size()
			+ " signals for " + params);
		for (int i = 0; i < params.size(); i++) {
			Signal sig = observedSignal(inputs.get(i));
			if (!model.isCompatibleInputType(sig.getDataType(), params.get(i))) throw new IllegalArgumentException(
				key + ": signal " + sig + " does not fit parameter " + params.get(i));
			model.getInputSignals().add(sig);
		}
		model.verify();
		phase.addPredictiveModel(model);
	}

	private Signal observedSignal(String sigName) {
		for (Signal sig : phase.traverseObservedSignals()) {
			if (sig.getName().equals(sigName)) return sig;
		}
		throw new IllegalArgumentException("No observed signal " + sigName);
	}

	/** A plug-in's setConfigs */
	private interface ConfigSetter {
		void set(ArrayList<Object> configs) throws Exception;
	}

	/**
	 * Sets a plug-in's configs from &lt;key&gt;.configs, when given: each value is converted to the
	 * class of the plug-in's current value at its place (else to its config type), a Selectable by
	 * its label; an empty value is null
	 */
	private void configure(String key, ArrayList<Object> current, ArrayList<Class<?>> types, ConfigSetter setter)
			throws Exception {
		String csv = props.getProperty(key + ".configs");
		if (csv == null) return;
		ArrayList<Object> configs = new ArrayList<Object>();
		String[] vals = csv.split(",", -1);
		for (int i = 0; i < vals.length; i++) {
			Object now = (current != null && i < current.size()) ? current.get(i) : null;
			Class<?> type = (now != null) ? now.getClass() : (types != null && i < types.size()) ? types.get(i) : String.class;
			configs.add(convert(key, vals[i].trim(), type, now));
		}
		setter.set(configs);
	}

	private static Object convert(String key, String val, Class<?> type, Object now) {
		try {
			if (val.isEmpty()) return (type == String.class) ? "" : null;
			if (type == Double.class) return Double.valueOf(val);
			if (type == Integer.class) return Integer.valueOf(val);
			if (type == Boolean.class) {
				if (!val.equals("true") && !val.equals("false")) throw new IllegalArgumentException();
				return Boolean.valueOf(val);
			}
			if (type == Selectable.class) {
				Selectable<?> sel = (Selectable<?>) now;
				int index = sel.getChoices().indexOf(val);
				if (index < 0) throw new IllegalArgumentException();
				sel.setSelectedIndex(index);
				return sel;
			}
			return val;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(key + ".configs: '" + val + "' is not a " + type.getSimpleName()
				+ ((now instanceof Selectable) ? " of " + ((Selectable<?>) now).getChoices() : ""));
		}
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

	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * @return the project's number in the data store
	 */
	public long getIdentifier() {
		return identifier;
	}

	/**
	 * A loaded project is the latest one of its name.
	 */
	public boolean isLatest() {
		return true;
	}

	public DecisionExpertManager getDecisionExpertManager() {
		return decisionExpertManager;
	}

	public List<FaultDetector> getFaultDetectors() {
		return phase.getFaultDetectors();
	}

	/**
	 * @return the detector's state at the last observation, null before the first
	 */
	public MState getCurrState(FaultDetector detector) {
		return phase.getCurrState(detector);
	}

	public DataSetManager getOfflineDataSetManager() {
		return offlineDataSetManager;
	}

	public DataSetManager getOnlineDataSetManager() {
		return onlineDataSetManager;
	}

	@Override
	public List<Signal> traverseDegradationSignals() {
		return degSignals;
	}

	@Override
	public List<Signal> traverseRULSignals() {
		return rulSignals;
	}

	/**
	 * Makes the data store ready for the current data set: its tables and the ids of the project,
	 * the data set, the phase and the signals
	 */
	public void ensureStoragesExist() throws DStoreException {
		DataSet<?> dSet = currDataSet();
		identifier = dataStore.ensureStoragesExist(name, this, corrModel, dSet.getName(),
				dSet == onlineDataSetManager.getCurrDataSet());
	}

	/** The offline data set, else the online one */
	private DataSet<?> currDataSet() {
		DataSet<?> dSet = offlineDataSetManager.getCurrDataSet();
		return (dSet != null) ? dSet : onlineDataSetManager.getCurrDataSet();
	}

	/**
	 * Calibrates on the training file when there is one, monitors the current data set printing
	 * one line per observation, and prints a summary read back from the data store
	 */
	public void run(PrintStream out) throws Exception {
		try {
			ensureStoragesExist();
			CalibrationDataStorage calib = dataStore.newCalibrationDataStorage(this, corrModel, phase);
			if (trainFile != null) calibrate(calib, out);
			CommonDataBase store = dataStore.newPhaseDataStorage(this, corrModel, phase, currDataSet().getName());
			CommonDataBase progStore = progModels.isEmpty() ? null : dataStore.newPrognosticDataStorage(this,
				currDataSet().getName());
			monitor(store, progStore, out);
			printSummary(store, progStore, calib, out);
		} finally {
			dataStore.close();
		}
	}

	/**
	 * Stores each training row as good data, or as bad data when it has a NaN value, calibrates
	 * the phase on the good data read back, and stores the calibrated observations, predictions and
	 * residuals as last-calibration and reduced data
	 */
	private void calibrate(CalibrationDataStorage calib, PrintStream out) throws Exception {
		out.println("Calibrating on " + trainFile);
		calib.startWritingGoodBadData();
		readDataFile(trainFile, pt -> calib.storeGoodBadData(pt, !hasNaN(pt)));
		calib.stopWritingGoodBadData();
		ArrayList<DataPoint> good = new ArrayList<DataPoint>();
		calib.startReadingGoodData(signalNames(phase.traverseObservedSignals()));
		while (!calib.isEndOfGoodData()) good.add(calib.getNextGoodDataPoint());
		calib.stopReadingGoodData();
		// The calibrated models' observations, predictions and residuals on the good data
		List<DataPoint[]> calibrated = phase.calibrate(good);
		calib.deleteReducedData();
		calib.startWritingLastCalibrationData();
		calib.startWritingReducedData();
		for (DataPoint[] pts : calibrated) {
			calib.storeLastCalibrationData(pts[0], pts[1], pts[2]);
			calib.storeReducedData(pts[0], pts[1], pts[2]);
		}
		calib.stopWritingLastCalibrationData();
		calib.stopWritingReducedData();
	}

	/**
	 * Monitors the current data set after deleting its earlier stored data
	 */
	private void monitor(CommonDataBase store, CommonDataBase progStore, PrintStream out) throws Exception {
		DataSet<?> dSet = currDataSet();
		Object source = dSet.getSource();
		out.println("Monitoring " + dSet + " (" + ((source instanceof File) ? source : source.getClass().getSimpleName()) + ")");
		store.deleteData();
		if (progStore != null) progStore.deleteData();
		decisionExpertManager.newDecisionEventStorage(dSet).deleteEvents();
		phase.monitoringStarted();
		phase.startDetection();
		decisionExpertManager.monitoringStarted();
		for (BoundParamPrognosticModel model : progModels) model.monitoringStarted();
		store.startWritingData();
		if (progStore != null) progStore.startWritingData();
		try {
			PointAction step = obs -> {
				DataPoint[] predRes = phase.predict(obs);
				MState[] states = phase.detect(obs, predRes[1]);
				decisionExpertManager.validate(obs, null, false);
				store.storeData(obs, predRes[0], predRes[1]);
				DataPoint[] degRul = prognose(obs);
				if (progStore != null) progStore.storeData(degRul[0], degRul[1], null);
				out.println(line(obs, predRes, states, degRul[1]));
			};
			if (source instanceof File) readDataFile((File) source, step);
			else readOnline((OnlineDataReader) source, step);
		} finally {
			store.stopWritingData();
			if (progStore != null) progStore.stopWritingData();
			for (BoundParamPrognosticModel model : progModels) model.monitoringStopped();
			decisionExpertManager.monitoringStopped();
		}
	}

	/**
	 * @return the degradation values and the remaining useful life (NaN while a model gives none)
	 *         of each prognostic model at an observation
	 */
	private DataPoint[] prognose(DataPoint obs) {
		DataPoint deg = new DataPoint(progModels.size());
		DataPoint rul = new DataPoint(progModels.size());
		deg.setTime(obs.getTime());
		rul.setTime(obs.getTime());
		List<Signal> observed = phase.traverseObservedSignals();
		ReadOnlyMessage message = sigName -> {
			for (int i = 0; i < observed.size(); i++) {
				if (observed.get(i).getName().equals(sigName)) return obs.getVal(i);
			}
			return null;
		};
		for (int k = 0; k < progModels.size(); k++) {
			deg.setVal(message.getData(degSignals.get(k).getName()), k);
			RULDescriptor descriptor = progModels.get(k).prognose(message);
			rul.setVal((descriptor != null) ? descriptor.getRUL() : Double.NaN, k);
		}
		return new DataPoint[] {deg, rul};
	}

	/**
	 * The time, each value, prediction and residual, each detector's and decision node's state, and
	 * the decision events of an observation
	 */
	private String line(DataPoint obs, DataPoint[] predRes, MState[] states, DataPoint rul) {
		StringBuilder line = new StringBuilder(line(obs));
		appendValues(line, phase.traversePredictedSignals(), predRes[0]);
		appendValues(line, phase.traverseResidualSignals(), predRes[1]);
		appendValues(line, rulSignals, rul);
		for (int k = 0; k < states.length; k++) line.append("  ").append(phase.getFaultDetectors().get(k)).append('=').append(states[k]);
		BNet bNet = decisionExpertManager.getBNet();
		for (ExpertNode node : bNet.getExpertNodes()) line.append("  ").append(node).append('=').append(bNet.getCurrState((DecisionNode) node));
		ArrayList<BeliefEvent> events = new ArrayList<BeliefEvent>(bNet.getLastEvents());
		events.addAll(decisionExpertManager.getUCond().getLastEvents());
		if (!events.isEmpty()) line.append("  events: ").append(events);
		return line.toString();
	}

	private void printSummary(CommonDataBase store, CommonDataBase progStore, CalibrationDataStorage calib,
			PrintStream out) throws Exception {
		int n = store.getNumDataPoints();
		out.println("Summary of " + currDataSet() + ": " + n + " points stored");
		if (n > 0) {
			out.println("  from " + formatTime(store.getStartTime()) + " to " + formatTime(store.getStopTime()));
			for (Signal sig : phase.traverseObservedSignals()) out.println("  " + sig + ": " + store.getStats(sig.getName()));
			for (Signal sig : phase.traverseResidualSignals()) out.println("  " + sig + ": " + store.getStats(sig.getName()));
			int k = Math.min(n, ApplicOptions.getMaxNumPlotPoints());
			store.startReadingData(signalNames(phase.traverseObservedSignals()));
			try {
				DataBlock block = store.getBlock(n - k, n - 1);
				out.println("  last " + block.getNumPts() + " points: first " + line(block.getPt(0)));
				out.println("  last " + block.getNumPts() + " points: last  " + line(block.getPt(block.getNumPts() - 1)));
			} finally {
				store.stopReadingData();
			}
		}
		if (progStore != null) {
			out.println("  prognosis: " + progStore.getNumDataPoints() + " points stored");
			for (Signal sig : rulSignals) out.println("  " + sig + ": " + progStore.getStats(sig.getName()));
		}
		DecisionEventStorage events = decisionExpertManager.newDecisionEventStorage(currDataSet());
		out.println("  decision events stored: " + events.getNumEvents());
		events.close();
		out.println("  calibration data: good " + calib.getNumGoodDataPts() + ", bad " + calib.getNumBadDataPts()
			+ ", last calibration " + calib.getNumLastCalibrationDataPts() + ", reduced " + calib.getNumReducedDataPts());
	}

	private static boolean hasNaN(DataPoint pt) {
		for (int i = 0; i < pt.getNumVals(); i++) {
			if (Double.isNaN(((Number) pt.getVal(i)).doubleValue())) return true;
		}
		return false;
	}

	private static ArrayList<String> signalNames(List<Signal> signals) {
		ArrayList<String> names = new ArrayList<String>();
		for (Signal sig : signals) names.add(sig.getName());
		return names;
	}

	private String line(DataPoint obs) {
		StringBuilder sb = new StringBuilder(formatTime(obs.getTime()));
		appendValues(sb, phase.traverseObservedSignals(), obs);
		return sb.toString();
	}

	private void appendValues(StringBuilder sb, List<Signal> signals, DataPoint pt) {
		for (int i = 0; i < pt.getNumVals(); i++) {
			sb.append("  ").append(signals.get(i)).append('=').append(numberFormat.format(pt.getVal(i)));
		}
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
	 * Opens the reader on a thread of its own and takes reader.samples points from it, waiting at
	 * most the history read timeout for each, then closes it
	 */
	private void readOnline(OnlineDataReader reader, PointAction action) throws Exception {
		int samples = Integer.parseInt(props.getProperty("reader.samples", "10").trim());
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>(samples);
		AtomicReference<ReaderException> failure = new AtomicReference<ReaderException>();
		Thread thread = new Thread(() -> {
			try {
				reader.open(queue);
			} catch (ReaderException e) {
				failure.set(e);
			}
		}, "reader");
		thread.setDaemon(true);
		thread.start();
		try {
			for (int n = 0; n < samples; n++) {
				DataPoint pt = null;
				long end = System.currentTimeMillis() + ApplicOptions.getHistoryReadTimeout();
				while (pt == null && thread.isAlive() && System.currentTimeMillis() < end) pt = queue.poll(100, TimeUnit.MILLISECONDS);
				if (pt == null) pt = queue.poll();
				if (pt == null && failure.get() != null) throw failure.get();
				if (pt == null && !thread.isAlive()) break; // open returned: a past range is read
				if (pt == null) throw new ReaderException(reader, "No data within " + ApplicOptions.getHistoryReadTimeout() + " ms");
				action.accept(pt);
			}
		} finally {
			// A close before open started would be lost, and open may wait to put a point
			long end = System.currentTimeMillis() + ApplicOptions.getHistoryReadTimeout();
			while (thread.isAlive() && System.currentTimeMillis() < end) {
				if (reader.isOpen()) reader.close();
				queue.clear();
				thread.join(100);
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
