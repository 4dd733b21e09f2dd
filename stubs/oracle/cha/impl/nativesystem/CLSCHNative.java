/*
 * Stand-in for the host daemon's CLSCHNative (oracle.cha.impl.nativesystem), the native sampler
 * of a database instance's statistics and wait events, which is not available outside the host.
 * It is a device that replays the samples of a CSV file named by the system property
 * clsch.samples (read by initDbContext; file format in SampleFile), one row per getDbSample call.
 * The file holds one instance: the host and instance names given are not checked. Nothing is made
 * up: an empty cell leaves its key out of that sample.
 *
 * Columns, by name:
 *   stat.<key>                  instance statistic <key> (cumulative, as the database counts it)
 *                               in getStatistics()
 *   pdb.<conid>.<name>.<key>    counter <key> of the PDB with container id <conid> (an integer) and
 *                               name <name> (no '.'), in getDetails() under "CONID:<conid>", a map
 *                               {"name": <name>, "con_id": <conid> (Integer), <key>: value, ...};
 *                               the entry is in a sample when one of its cells has a value.
 *   any other name              a stream (getFTESignals()), listed by getDbStreamList in order.
 * The keys CauseSignal sums are "1" (CPU time, seconds) and "6" (memory, bytes); see CauseSignal.
 * Example:
 *   db file sequential read,log file sync,stat.1,stat.6,pdb.3.SALES.1,pdb.3.SALES.6,pdb.4.HR.1,pdb.4.HR.6
 *   0.12,0.03,1200,2147483648,400,536870912,300,268435456
 *   0.15,0.02,1260,2149580800,430,537919488,310,268435456
 *
 * Replay: each context starts at the first row and goes on by itself (SMR_ONLINE keeps one
 * context per reader, and each reader is to see every sample). getDbSample does not pause
 * (SMR_ONLINE sleeps to its own sample grid). After the last row it throws EOFException, as a
 * sampler with nothing to give. setExternalMetric keeps the OS facts given; the replayed values do
 * not depend on them.
 */
package oracle.cha.impl.nativesystem;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Database instance sampler, replaying a CSV file<br/>
 */
public class CLSCHNative {

	private static final String SAMPLES_PROPERTY = "clsch.samples";
	private static final String STAT_PREFIX = "stat.";
	private static final String PDB_PREFIX = "pdb.";

	/** Where a column goes: a stream, a statistic, or a PDB counter */
	private record Column(String stream, String stat, String detailKey, String pdbName, int conId,
			String counter) {
	}

	private final Map<String, Double> externalMetrics = new HashMap<>();
	private SampleFile file;
	private ArrayList<Column> columns;
	private int next;

	public CLSCHNative() {
	}

	/**
	 * Opens the sample file named by system property clsch.samples
	 */
	public synchronized void initDbContext() throws IOException {
		SampleFile samples = SampleFile.read(SAMPLES_PROPERTY);
		ArrayList<Column> cols = new ArrayList<>();
		Map<Integer, String> pdbNames = new HashMap<>();
		for (String name : samples.header) {
			cols.add(column(name, samples.path, pdbNames));
		}
		file = samples;
		columns = cols;
		next = 0;
	}

	public synchronized void exitDbContext() {
		file = null;
		columns = null;
	}

	/**
	 * Nothing to clear: the stand-in's streams are the file's columns
	 */
	public void clearSignals() {
	}

	/**
	 * The stream names (the file holds one instance; the names given are not checked)
	 */
	public synchronized ArrayList<String> getDbStreamList(String hostname, String instance)
			throws IOException {
		open();
		ArrayList<String> streams = new ArrayList<>();
		for (Column col : columns) {
			if (col.stream() != null) {
				streams.add(col.stream());
			}
		}
		return streams;
	}

	/**
	 * The next row of the file (the file holds one instance; the names given are not checked)
	 *
	 * @throws EOFException after the last row
	 */
	public synchronized SampleRecord getDbSample(String hostname, String instance)
			throws IOException {
		SampleFile samples = open();
		if (next >= samples.rows.size()) {
			throw new EOFException("CLSCH: no more samples in " + samples.path);
		}
		Double[] row = samples.rows.get(next++);
		SampleRecord sample = new SampleRecord();
		for (int c = 0; c < row.length; c++) {
			Column col = columns.get(c);
			Double value = row[c];
			if (value == null) {
				continue;
			}
			if (col.stream() != null) {
				sample.getFTESignals().put(col.stream(), value);
			} else if (col.stat() != null) {
				sample.getStatistics().put(col.stat(), value);
			} else {
				Map<String, Object> pdb = sample.getDetails().computeIfAbsent(col.detailKey(),
						k -> new LinkedHashMap<>());
				pdb.put("name", col.pdbName());
				pdb.put("con_id", col.conId());
				pdb.put(col.counter(), value);
			}
		}
		return sample;
	}

	/**
	 * Keeps an OS fact (num_cpus, num_pcpus, physmem_available) given by the reader
	 */
	public synchronized void setExternalMetric(String name, Double value) {
		externalMetrics.put(name, value);
	}

	private SampleFile open() throws IOException {
		if (file == null) {
			throw new IOException("CLSCH context is not initialised");
		}
		return file;
	}

	private static Column column(String name, String path, Map<Integer, String> pdbNames)
			throws IOException {
		if (name.startsWith(STAT_PREFIX) && name.length() > STAT_PREFIX.length()) {
			return new Column(null, name.substring(STAT_PREFIX.length()), null, null, 0, null);
		}
		if (!name.startsWith(PDB_PREFIX)) {
			return new Column(name, null, null, null, 0, null);
		}
		String[] parts = name.split("\\.", 4);
		if (parts.length < 4 || parts[2].isEmpty() || parts[3].isEmpty()) {
			throw new IOException(path + ": column '" + name + "' is not pdb.<conid>.<name>.<key>");
		}
		int conId;
		try {
			conId = Integer.parseInt(parts[1]);
		} catch (NumberFormatException ex) {
			throw new IOException(path + ": column '" + name + "': container id is not an integer");
		}
		String known = pdbNames.putIfAbsent(conId, parts[2]);
		if (known != null && !known.equals(parts[2])) {
			throw new IOException(path + ": container id " + conId + " has two names, " + known
					+ " and " + parts[2]);
		}
		if (parts[3].equals("name") || parts[3].equals("con_id")) {
			throw new IOException(path + ": column '" + name + "': key '" + parts[3] + "' is reserved");
		}
		return new Column(null, null, "CONID:" + conId, parts[2], conId, parts[3]);
	}
}
