/*
 * Stand-in for the host daemon's CRFMINative (oracle.cha.impl.nativesystem), the native sampler
 * of the local node's OS metrics, which is not available outside the host. It is a device that
 * replays the samples of a CSV file named by the system property crfmi.samples (read by
 * initContext; file format in SampleFile), one row per getSample call. Nothing is made up: an
 * empty cell leaves its key out of that sample.
 *
 * Columns (every one a key of getFTESignals()):
 *   tstamp                                  the sample time, epoch seconds (may be fractional);
 *                                           not a stream. CRFMI_ONLINE ends its open loop on a
 *                                           sample without it.
 *   num_cpus, num_pcpus, physmem_available  the OS facts CRFMI_ONLINE republishes on the crossbar;
 *                                           not streams.
 *   any other name                          a stream, listed by getStreamList in column order.
 * getDetails() and getStatistics() are empty. Example:
 *   tstamp,cpu_usage,mem_free,num_cpus,num_pcpus,physmem_available
 *   1700000000,12.5,8123456,8,4,16384000
 *   1700000005,13.1,8120000,8,4,16380000
 *
 * Replay: the file is the host's one timeline. A context starts at the row after the last row any
 * context of this process has returned from the same file (same path, length and modification
 * time), then goes on by itself; so a reader that takes over mastership goes on where the old
 * master stopped instead of going back in time, and a test that wants the rows again uses a new
 * file. getSample does not pause: CRFMI_ONLINE's master takes one row per pass and is paced by
 * queue.put on its observer's queue, so replay is as fast as the rows are consumed and tests stay
 * fast. After the last row getSample throws EOFException, as a sampler with nothing to give
 * (CRFMI_ONLINE logs it and retries after 2 s).
 */
package oracle.cha.impl.nativesystem;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OS metrics sampler, replaying a CSV file<br/>
 */
public class CRFMINative {

	/** The system property naming the sample file */
	private static final String SAMPLES_PROPERTY = "crfmi.samples";

	private static final List<String> NOT_STREAMS =
			List.of("tstamp", "num_cpus", "num_pcpus", "physmem_available");

	/** Per file key, the index of the row after the last one returned in this process */
	private static final Map<String, Integer> NEXT_ROW = new HashMap<>();

	private SampleFile file;
	private int next;

	public CRFMINative() {
	}

	/**
	 * Opens the sample file named by system property crfmi.samples
	 */
	public synchronized void initContext() throws IOException {
		SampleFile samples = SampleFile.read(SAMPLES_PROPERTY);
		synchronized (NEXT_ROW) {
			next = NEXT_ROW.getOrDefault(samples.key, 0);
		}
		file = samples;
	}

	public synchronized void exitContext() {
		file = null;
	}

	/**
	 * Nothing to clear: the stand-in's streams are the file's columns
	 */
	public void clearSignals() {
	}

	/**
	 * The stream names: the columns other than tstamp and the OS facts
	 */
	public synchronized ArrayList<String> getStreamList() throws IOException {
		ArrayList<String> streams = new ArrayList<>();
		for (String column : open().header) {
			if (!NOT_STREAMS.contains(column)) {
				streams.add(column);
			}
		}
		return streams;
	}

	/**
	 * The next row of the file
	 *
	 * @throws EOFException after the last row
	 */
	public synchronized SampleRecord getSample() throws IOException {
		SampleFile samples = open();
		if (next >= samples.rows.size()) {
			throw new EOFException("CRFMI: no more samples in " + samples.path);
		}
		Double[] row = samples.rows.get(next++);
		synchronized (NEXT_ROW) {
			NEXT_ROW.merge(samples.key, next, Math::max);
		}
		SampleRecord sample = new SampleRecord();
		for (int c = 0; c < row.length; c++) {
			if (row[c] != null) {
				sample.getFTESignals().put(samples.header.get(c), row[c]);
			}
		}
		return sample;
	}

	private SampleFile open() throws IOException {
		if (file == null) {
			throw new IOException("CRFMI context is not initialised");
		}
		return file;
	}
}
