/*
 * Checks the JDBC reader against CHMOS rows written by ChmData. Each test builds a reader over the
 * OS_Signals query for some target hosts and a time range, opens it into a queue and checks the
 * data points that arrive. With a range, open returns once the rows are read. With an empty start
 * and stop, the reader polls on its own thread until close and sends only rows added after it
 * opened.
 */
package plugin.reader.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcReaderRulesTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void repository() throws Exception {
		// Set before create so the repository is in this test's own temporary directory, and each
		// test starts with only the three samples below.
		System.setProperty("oracle.standin.dir", tmp.toString());
		ChmData.create();
		ChmData.sample("node1", "2024-05-01 10:00:00", 8, 400, 100, 1000, 50);
		ChmData.sample("node2", "2024-05-01 10:00:00", 16, 400, 100, 1000, 50);
		ChmData.sample("node1", "2024-05-01 10:00:05", 8, 380, 100, 1000, 60);
	}

	/** A reader of NUM_CPUS */
	private static JDBC reader(String targets, String start, String stop) throws Exception {
		JDBC reader = new JDBC();
		// Configs in order: URL, query class, comma-separated target hosts, start time and stop
		// time.
		reader.setConfigs(new ArrayList<Object>(Arrays.asList(ChmData.URL, OS_Signals.class.getName(), targets, start, stop)));
		DataStream cpus = new DataStream();
		cpus.setName("NUM_CPUS");
		reader.setSelectedStreams(new ArrayList<DataStream>(Arrays.asList(cpus)));
		return reader;
	}

	@Test
	void aPastRangeWithoutRowsGivesNothing() throws Exception {
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
		reader("node1", "2024-05-02 00:00:00", "2024-05-03 00:00:00").open(queue);
		assertTrue(queue.isEmpty());
	}

	@Test
	void onlyTheTargetHostsRowsAreRead() throws Exception {
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
		reader("node2", "2024-05-01 00:00:00", "2024-05-02 00:00:00").open(queue);
		assertEquals(1, queue.size());
		assertEquals(16.0, queue.poll().getVal(0));
	}

	@Test
	void eachHostsRateComesFromItsOwnPreviousSample() throws Exception {
		// node2's free + cache falls from 500 to 400 at 10:00:03, node1's from 500 to 480 at 10:00:05
		ChmData.sample("node2", "2024-05-01 10:00:03", 16, 300, 100, 1000, 50);
		JDBC reader = reader("node1,node2", "2024-05-01 00:00:00", "2024-05-02 00:00:00");
		DataStream rate = new DataStream();
		rate.setName("PHYSMEM_CHANGE_RATE");
		reader.setSelectedStreams(new ArrayList<DataStream>(Arrays.asList(rate)));
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
		reader.open(queue);
		assertEquals(4, queue.size());
		DataPoint last = null;
		for (DataPoint pt : queue) last = pt;
		// The last point is node1's 10:00:05 sample, differenced against node1's own 10:00:00
		// sample: (480 - 500) / 5 s = -4.0. Against node2's 10:00:03 sample it would be (480 -
		// 400) / 2 s = +40.
		assertEquals(-4.0, (Double) last.getVal(0), 1e-9);
	}

	@Test
	void onlinePollingPicksUpOnlyNewRows() throws Exception {
		JDBC reader = reader("node1", "", "");
		LinkedBlockingQueue<DataPoint> queue = new LinkedBlockingQueue<DataPoint>();
		Thread thread = new Thread(() -> {
			try {
				reader.open(queue);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		// Waits up to 50 × 20 ms for the reader to report open before counting on silence.
		for (int i = 0; i < 50 && !reader.isOpen(); i++) Thread.sleep(20);
		// The three rows already stored are not sent, so nothing arrives for 1.5 s.
		assertNull(queue.poll(1500, TimeUnit.MILLISECONDS));
		ChmData.sample("node1", "2024-05-01 10:00:10", 4, 360, 100, 1000, 70);
		DataPoint pt = queue.poll(3, TimeUnit.SECONDS);
		assertNotNull(pt);
		assertEquals(Timestamp.valueOf("2024-05-01 10:00:10").getTime(), pt.getTime());
		assertEquals(4.0, pt.getVal(0));
		reader.close();
		thread.join(3000);
		// After close and join, no further point has been queued.
		assertTrue(queue.isEmpty());
	}
}
