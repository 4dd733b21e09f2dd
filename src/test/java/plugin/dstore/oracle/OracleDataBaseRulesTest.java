/*
 * These tests check ORACLE_DSTORE phase data storage through CommonDataBase, for a phase with one
 * numeric signal v and one text signal label. Before each test, three points at times 1000, 2000
 * and 3000 are written inside a startWritingData and stopWritingData pair; the second point has
 * NaN for v. The tests then read the points back with startReadingData followed by getNext or
 * getBlock. They cover value round trips, statistics, the busy state while a read is open, time
 * order after a late write, and refusal of a signal the storage has no id for. The store is closed
 * after each test.
 */
package plugin.dstore.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.ProjectTraversal;
import com.solralia.core.Signal;
import com.solralia.core.SignalInspector;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.dstore.common.CommonDataBase;

class OracleDataBaseRulesTest {

	@TempDir
	Path tmp;

	/**
	 * Both traversals return empty lists, so no degradation or RUL signals take part.
	 */
	private final ProjectTraversal project = new ProjectTraversal() {
		public List<SignalInspector> traverseDegradationSignals() { return new ArrayList<SignalInspector>(); }
		public List<SignalInspector> traverseRULSignals() { return new ArrayList<SignalInspector>(); }
	};
	private ORACLE_DSTORE dStore;
	private CorrelationModel cm;
	private CommonDataBase store;

	@BeforeEach
	void store() throws Exception {
		// The oracle.standin.dir property is pointed at this test's own folder before the store is
		// created.
		System.setProperty("oracle.standin.dir", tmp.toString());
		DataStream label = new DataStream();
		label.setName("label");
		// Typing the stream as String gives the phase a text signal next to the numeric v.
		label.setDataType(String.class);
		cm = new CorrelationModel("cm");
		Phase phase = new Phase("Phase 1", Arrays.asList(new Signal("v"), new Signal(label)));
		cm.addPhase(phase);
		dStore = new ORACLE_DSTORE("jdbc:oracle:thin:@//localhost:1521/rules");
		// This runs before newPhaseDataStorage so that the phase's storage exists when data is
		// written.
		dStore.ensureStoragesExist("rules", project, cm, "ds", false);
		store = dStore.newPhaseDataStorage(project, cm, phase, "ds");
		store.startWritingData();
		store.storeData(point(1000, 1.5, "low"), null, null);
		store.storeData(point(2000, Double.NaN, "low"), null, null);
		store.storeData(point(3000, 2.5, "high"), null, null);
		store.stopWritingData();
	}

	@AfterEach
	void close() throws Exception {
		dStore.close();
	}

	private static DataPoint point(long time, double v, String label) {
		DataPoint pt = new DataPoint(2);
		pt.setTime(time);
		pt.setVal(v, 0);
		pt.setVal(label, 1);
		return pt;
	}

	@Test
	void nanAndTextValuesReadBackInTimeOrder() throws Exception {
		store.startReadingData(new ArrayList<String>(Arrays.asList("v", "label")));
		DataPoint first = store.getNext();
		DataPoint second = store.getNext();
		assertEquals(1000L, first.getTime());
		assertEquals(1.5, first.getVal(0));
		assertEquals("low", first.getVal(1));
		assertTrue(Double.isNaN((Double) second.getVal(0)));
		store.getNext();
		assertTrue(store.isEndOfData());
	}

	@Test
	void statisticsOfNumericAndTextSignals() throws Exception {
		// The NaN point is left out of the numeric statistics, so n is 2 and the mean is (1.5 +
		// 2.5)/2 = 2.0. The sd is the sample deviation √((0.25 + 0.25)/(2 − 1)) = √0.5 ≈ 0.7071.
		assertEquals("n=2 min=1.5 max=2.5 mode=1.5 mean=2.0 sd=0.7071067811865476 median=2.0",
			store.getStats("v").toString());
		// All three text values are counted. Min and max follow string order, where high comes
		// before low, and the mode is low, which appears twice.
		assertEquals("n=3 min=high max=low mode=low", store.getStats("label").toString());
	}

	@Test
	void busyWhileReadingAndBlockPastTheEnd() throws Exception {
		store.startReadingData(new ArrayList<String>(Arrays.asList("v")));
		// A read is still open, so starting a write is refused with DataStoreBusyException.
		assertThrows(DataStoreBusyException.class, () -> store.startWritingData());
		// The block covers positions 1 to 2, so its index 1 is the third point overall, at time
		// 3000.
		DataBlock block = store.getBlock(1, 2);
		assertEquals(3000L, block.getPt(1).getTime());
		// End position 3 is past the last of the three points, which sit at positions 0 to 2.
		assertThrows(IndexOutOfBoundsException.class, () -> store.getBlock(1, 3));
	}

	@Test
	void blockFollowsTimeOrderWhenAnOlderPointIsWrittenLater() throws Exception {
		store.startWritingData();
		// Time 500 is older than every stored point but is written last. The block read afterwards
		// still starts with it, so reads follow time order and not write order.
		store.storeData(point(500, 0.5, "low"), null, null);
		store.stopWritingData();
		store.startReadingData(new ArrayList<String>(Arrays.asList("v")));
		DataBlock block = store.getBlock(0, 1);
		assertEquals(500L, block.getPt(0).getTime());
		assertEquals(1000L, block.getPt(1).getTime());
	}

	@Test
	void signalWithoutIdIsRefused() throws Exception {
		// The phase name is the same, but signal w was never set up by ensureStoragesExist, so
		// starting a write must fail with a message naming it.
		Phase other = new Phase("Phase 1", Arrays.asList(new Signal("v"), new Signal("w")));
		CommonDataBase unknown = dStore.newPhaseDataStorage(project, cm, other, "ds");
		DataStoreInconsistencyException e = assertThrows(DataStoreInconsistencyException.class,
			() -> unknown.startWritingData());
		assertTrue(e.getMessage().contains("Obs signal w"), e.getMessage());
	}
}
