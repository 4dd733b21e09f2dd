/*
 * These tests check the CRFMI_ONLINE reader and how readers of one rule set share sampling: one
 * reader is master, and a further reader, called LW here, receives the master's samples and takes
 * over when the master closes. samples writes a CSV of sampler rows and points the crfmi.samples
 * property at it. reader sets node1, 5 s sampling, the rule set and a fourth value, then selects
 * every stream. Each reader's open runs on its own daemon thread, and close checks that the thread
 * has ended.
 */
package plugin.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.DataPoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.reader.crfmi_online.CRFMI_ONLINE;
import plugin.reader.smr_online.SMR_ONLINE;

class CrfmiReaderRulesTest {

	@TempDir
	Path tmp;

	/** A sampler file of n samples 5 s apart, cpu = sample number */
	private void samples(int n) throws Exception {
		StringBuilder csv = new StringBuilder("tstamp,cpu,num_cpus,num_pcpus,physmem_available");
		// Rows are 5 s apart from a fixed start, and the cpu column equals the row number, so each
		// value read shows which sample it came from.
		for (int i = 0; i < n; i++) csv.append('\n').append(1700000000 + 5 * i).append(',').append(i).append(",2,1,100");
		Files.write(tmp.resolve("os.csv"), csv.toString().getBytes());
		System.setProperty("crfmi.samples", tmp.resolve("os.csv").toString());
	}

	private static CRFMI_ONLINE reader(int ruleSet) throws Exception {
		CRFMI_ONLINE reader = new CRFMI_ONLINE();
		reader.setConfigs(new ArrayList<Object>(Arrays.asList("node1", 5, ruleSet, -1.0)));
		reader.setSelectedStreams(reader.getDataStreams());
		return reader;
	}

	private static Thread open(OnlineDataReader reader, LinkedBlockingQueue<DataPoint> queue) throws Exception {
		Thread thread = new Thread(() -> {
			try {
				reader.open(queue);
			} catch (Exception e) {
				// The exception is wrapped unchecked because a Runnable cannot throw checked
				// exceptions, and the thread ends with it.
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static double cpu(LinkedBlockingQueue<DataPoint> queue) throws Exception {
		// The helper waits up to 5 s for a point and fails the test if none comes.
		DataPoint pt = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(pt);
		return (Double) pt.getVal(0);
	}

	private static void close(OnlineDataReader reader, Thread thread, LinkedBlockingQueue<DataPoint> queue) throws Exception {
		reader.close();
		// The queue is cleared on each try so that a reader blocked on a full bounded queue can go
		// on and notice the close. There are up to 50 tries of 100 ms each.
		for (int i = 0; i < 50 && thread.isAlive(); i++) {
			queue.clear();
			thread.join(100);
		}
		assertFalse(thread.isAlive());
	}

	@Test
	void aSecondReaderGetsTheMastersSamplesAndTakesOverWhenTheMasterGoes() throws Exception {
		samples(40);
		CRFMI_ONLINE master = reader(301);
		CRFMI_ONLINE lw = reader(301);
		LinkedBlockingQueue<DataPoint> lwQueue = new LinkedBlockingQueue<DataPoint>();
		Thread lwThread = open(lw, lwQueue);
		// The master's queue holds at most 3 points, so the master is held back once that queue is
		// full.
		LinkedBlockingQueue<DataPoint> masterQueue = new LinkedBlockingQueue<DataPoint>(3);
		Thread masterThread = open(master, masterQueue);
		assertEquals(0.0, cpu(masterQueue));
		// The LW reader sees sample 0 and then sample 1, the same values as the master, so it gets
		// the master's samples.
		assertEquals(0.0, cpu(lwQueue));
		assertEquals(1.0, cpu(lwQueue));
		close(master, masterThread, masterQueue);
		// the samples go on from where the master stopped, now read by the former LW reader
		double last = 1;
		// Each value must exceed the previous one, so no sample repeats or goes back after the
		// handover.
		for (int i = 0; i < 8; i++) {
			double cpu = cpu(lwQueue);
			assertTrue(cpu > last, cpu + " after " + last);
			last = cpu;
		}
		close(lw, lwThread, lwQueue);
	}

	@Test
	void readersSamplingLessThanOnceAMinuteGiveUpTheirRolesOnClose() throws Exception {
		samples(10);
		CRFMI_ONLINE slow = reader(303);
		// 120 s between samples makes this reader sample less than once a minute, replacing the 5
		// s from its configs.
		slow.setSampleSec(120);
		// The queue holds one point, so the reader is held after each sample until that sample is
		// taken.
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>(1);
		Thread thread = open(slow, queue);
		assertEquals(0.0, cpu(queue));
		close(slow, thread, queue);
		// the next reader of the rule set becomes master and samples on
		CRFMI_ONLINE next = reader(303);
		thread = open(next, queue);
		double first = cpu(queue);
		// Two rising values show that the next reader took over and samples on.
		assertTrue(cpu(queue) > first);
		close(next, thread, queue);
		SMR_ONLINE smr = new SMR_ONLINE();
		smr.setConfigs(new ArrayList<Object>(Arrays.asList("node1", "db1", "orcl", 61, 304, -1.0)));
		thread = open(smr, queue);
		// The loop waits up to 50 × 20 ms for the SMR reader to report open before closing it.
		for (int i = 0; i < 50 && !smr.isOpen(); i++) Thread.sleep(20);
		close(smr, thread, queue);
		assertFalse(smr.isOpen());
	}

	@Test
	void configsOfAnotherSizeAreRefused() {
		CRFMI_ONLINE reader = new CRFMI_ONLINE();
		// Three configs instead of four are refused.
		assertThrows(PluginConfigurationException.class,
			() -> reader.setConfigs(new ArrayList<Object>(Arrays.asList("node1", 5, 0))));
	}

	@Test
	void closeEndsAReaderThatWaitsForSamples() throws Exception {
		samples(5);
		reader(302); // a master that is never opened: its LW reader waits for samples
		CRFMI_ONLINE lw = reader(302);
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
		Thread thread = open(lw, queue);
		for (int i = 0; i < 50 && !lw.isOpen(); i++) Thread.sleep(20);
		close(lw, thread, queue);
		// Closing a reader that is still waiting must end its thread without any point having been
		// delivered.
		assertTrue(queue.isEmpty());
	}
}
