package plugin.reader.jdbc;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the data streams of a signal definition from a database through JDBC: the rows of a past
 * range when its start and stop time are given, else, online, the rows that come after the latest
 * one, polled every second. Each row is a data point: its sample time and the values of the
 * selected streams (NaN for NULL).
 */
public class JDBC extends OnlineDataReader implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(JDBC.class.getName());

	private static final String DESCRIPTION = "Reads the data streams of a signal definition from a database through JDBC.";

	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>(Arrays.asList(
		"JDBC URL", "Signal Definition", "Targets", "Start Time", "Stop Time"));
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>(Arrays.asList(
		String.class, String.class, String.class, String.class, String.class));

	private static final long POLL_MSEC = 1000;
	/** The time after which an online reader reads when the database has no row yet */
	private static final Timestamp BEGINNING = new Timestamp(0);
	private static final Timestamp END = Timestamp.valueOf("9999-12-31 23:59:59");

	private ArrayList<Object> configs = new ArrayList<Object>(Arrays.asList("", OS_Signals.class.getName(), "", "", ""));
	private transient SignalDef signalDef = new OS_Signals();
	private transient Timestamp startTime;
	private transient Timestamp stopTime;
	private transient volatile boolean connOpenFlag;
	private transient volatile boolean stopReadFlag;

	@Override
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		return new ArrayList<Object>(configs);
	}

	/**
	 * The URL, the SignalDef class name, the target host, and the start and stop time
	 * (yyyy-mm-dd hh:mm:ss) of a past range, both empty to read online
	 */
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		if (configsIn == null || configsIn.size() != CONFIG_NAMES.size() || configsIn.contains(null)) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}
		try {
			Object def = Class.forName(configsIn.get(1).toString().trim()).getDeclaredConstructor().newInstance();
			String start = configsIn.get(3).toString().trim();
			String stop = configsIn.get(4).toString().trim();
			if (start.isEmpty() != stop.isEmpty()) throw new IllegalArgumentException("give both the start and the stop time, or neither");
			startTime = start.isEmpty() ? null : Timestamp.valueOf(start);
			stopTime = stop.isEmpty() ? null : Timestamp.valueOf(stop);
			signalDef = (SignalDef) def;
		} catch (Exception e) {
			throw new PluginConfigurationException(this, "Failed to set config: " + e, e);
		}
		configs = new ArrayList<Object>(configsIn);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getDataDescription() throws ReaderException {
		return signalDef.getClass().getSimpleName() + " of " + configs.get(2)
			+ (signalDef.kpiEnabled() ? ": key performance indicators" : "");
	}

	@Override
	public ArrayList<DataStream> getDataStreams() throws ReaderException {
		ArrayList<DataStream> streams = new ArrayList<DataStream>();
		for (int i = 0; i < signalDef.getDataStreamNames().size(); i++) {
			DataStream stream = new DataStream();
			stream.setName(signalDef.getDataStreamNames().get(i));
			stream.setDescription(signalDef.getDataStreamDescs().get(i));
			stream.setDataType(Double.class);
			streams.add(stream);
		}
		return streams;
	}

	/**
	 * Reads the past range, or online until close
	 */
	@Override
	public void open(BlockingQueue<DataPoint> queue) throws ReaderException {
		stopReadFlag = false;
		connOpenFlag = true;
		try (Connection con = DriverManager.getConnection(configs.get(0).toString().trim())) {
			signalDef.setTarget(configs.get(2).toString());
			if (startTime != null) {
				Number count = (Number) single(con, signalDef.getSQLNumRows(), startTime, stopTime);
				Timestamp first = (Timestamp) single(con, signalDef.getSQLStartTime(), startTime, stopTime);
				Timestamp last = (Timestamp) single(con, signalDef.getSQLStopTime(), startTime, stopTime);
				LOG.log(Level.INFO, "{0} samples from {1} to {2}", new Object[] {count, first, last});
				if (count.intValue() > 0) read(con, queue, signalDef.getSQLQuery(false), first, last);
			} else {
				Timestamp last = (Timestamp) single(con, signalDef.getSQLStopTime(), BEGINNING, END);
				if (last == null) last = BEGINNING;
				while (!stopReadFlag) {
					Timestamp read = read(con, queue, signalDef.getSQLQuery(true), last);
					if (read != null) last = read;
					for (long slept = 0; slept < POLL_MSEC && !stopReadFlag; slept += 100) Thread.sleep(100);
				}
			}
		} catch (SQLException | InterruptedException e) {
			throw new ReaderException(this, "Unable to read " + getDataDescription(), e);
		} finally {
			connOpenFlag = false;
		}
	}

	private static Object single(Connection con, String sql, Timestamp... times) throws SQLException {
		try (PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < times.length; i++) st.setTimestamp(i + 1, times[i]);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * Puts a data point of each row of the query on the queue, but the last row when it is not
	 * valid
	 * @return the time of the last row put, null when there was none
	 */
	private Timestamp read(Connection con, BlockingQueue<DataPoint> queue, String sql, Timestamp... times)
			throws SQLException, InterruptedException {
		ArrayList<String> names = signalDef.getDataStreamNames();
		ArrayList<DataStream> selected = getSelectedStreams();
		ArrayList<DataPoint> pts = new ArrayList<DataPoint>();
		try (PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < times.length; i++) st.setTimestamp(i + 1, times[i]);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					DataPoint pt = new DataPoint(selected.size());
					pt.setTime(rs.getTimestamp(1).getTime());
					for (int i = 0; i < selected.size(); i++) {
						Object val = rs.getObject(2 + names.indexOf(selected.get(i).getName()));
						pt.setVal((val instanceof Number) ? ((Number) val).doubleValue() : Double.NaN, i);
					}
					pts.add(pt);
				}
			}
		}
		if (!signalDef.isLastRowValid() && !pts.isEmpty()) pts.remove(pts.size() - 1);
		for (DataPoint pt : pts) {
			if (stopReadFlag) break;
			queue.put(pt);
		}
		return pts.isEmpty() ? null : new Timestamp(pts.get(pts.size() - 1).getTime());
	}

	/**
	 * Makes an open reader stop; the rows not yet put are dropped
	 */
	@Override
	public void close() throws ReaderException {
		if (connOpenFlag) stopReadFlag = true;
	}

	@Override
	public boolean isOpen() {
		return connOpenFlag;
	}
}
