/*
 * These tests cover DecisionExpertManager in a project that ProjectRun writes as a properties
 * file, with one threshold detector on signal v and one or two decisions over it. The flags helper
 * uses reflection to set the two private write controls and to fetch the private phase. It then
 * feeds points through phase.detect and dem.validate, between monitoringStarted and
 * monitoringStopped. The other tests check the diagnostic tree built from the decisions and how a
 * storage failure at stop is wrapped. Each test closes the project's data store at the end.
 */
package com.solralia.project.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.BeliefEvent;
import com.solralia.core.ManagerException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.model.AppException;
import com.solralia.model.ProjectRun;

import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.tree.MutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecisionExpertManagerRulesTest {

	@TempDir
	Path tmp;

	/** A project whose detector 1 is HIGH above 5, at once */
	private Project project(String... decisions) throws Exception {
		// ProjectRun.DB comes first so the project has a data store, and the decision lines given
		// by the caller are joined after these fixed lines into one file.
		String[] lines = {ProjectRun.DB, "name = dem", "time.format = plugin.eformat.gmt_sec.GMT_SEC", "data.file = d.csv",
			"faultdet.1 = plugin.faultdet.threshold.THRESHOLD_FAULTDET", "faultdet.1.input = v",
			"faultdet.1.configs = 5.0,3.0,false,1,1,false,0.0,0.01,0.01,false"};
		// d.csv holds only a header, because the tests build and feed their own points.
		new ProjectRun(tmp).file("d.csv", "time,v")
			.file("p.properties", (String.join("\n", lines) + "\n" + String.join("\n", decisions)).split("\n"));
		Project project = Project.load(tmp.resolve("p.properties").toFile());
		// This runs before the project is returned, so the storages exist before any test starts
		// monitoring or closes the data store.
		project.ensureStoragesExist();
		return project;
	}

	/**
	 * The helper overwrites the field only when val is not null, so passing null just reads it.
	 * getDeclaredField looks only at the object's own class, not at its superclasses.
	 */
	private static Object field(Object obj, String name, Object val) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		if (val != null) f.set(obj, val);
		return f.get(obj);
	}

	/**
	 * @return the detail flags (1 details, 2 top PDBs) decided for the values 1, 9, 9, 1 of v
	 */
	private String flags(int detailsCtrl, int topPdbCtrl) throws Exception {
		Project project = project("decision.1 = n", "decision.1.detectors = 1");
		DecisionExpertManager dem = project.getDecisionExpertManager();
		field(dem, "detailsWriteCtrl", detailsCtrl);
		field(dem, "topPdbWriteCtrl", topPdbCtrl);
		// The phase is private to Project, so it is read here by passing null as the value.
		Phase phase = (Phase) field(project, "phase", null);
		phase.startDetection();
		dem.monitoringStarted();
		StringBuilder flags = new StringBuilder();
		for (double v : new double[] {1, 9, 9, 1}) {
			DataPoint obs = new DataPoint(1);
			// flags gains one digit per point already handled, so the times are 0, 1000, 2000 and
			// 3000.
			obs.setTime(1000L * flags.length());
			obs.setVal(v, 0);
			// Each point goes through the phase's detector first and through the manager second.
			phase.detect(obs, new DataPoint(0));
			dem.validate(obs, null, false);
			// Each digit is flag 1 counted as 1 plus flag 2 counted as 2, so 3 means both flags
			// are set and 0 means neither.
			flags.append((obs.getDetailStore().isFlagSet(1) ? 1 : 0) + (obs.getDetailStore().isFlagSet(2) ? 2 : 0));
		}
		dem.monitoringStopped();
		project.getDataStore().close();
		return flags.toString();
	}

	@Test
	void writeControlsDecideTheDetailFlags() throws Exception {
		// 1: on the transition into ABNORMAL, 2: while ABNORMAL, 100: always, other: never
		assertEquals("2322", flags(1, 100));
		// Details at 100 set flag 1 on all four points. Top PDBs at 2 add 2 on the two points of
		// value 9, which are above the threshold of 5, giving 1331.
		assertEquals("1331", flags(100, 2));
		// Control 0 never sets flag 1. Top PDBs at 1 set flag 2 only on the second point, where
		// the state first turns ABNORMAL.
		assertEquals("0200", flags(0, 1));
		// 50 and 3 are none of the listed cases, so no flag is set on any point.
		assertEquals("0000", flags(50, 3));
	}

	@Test
	void treeHasTheDecisionNodesInNameOrderWithTheirDetectors() throws Exception {
		Project project = project("decision.1 = Zeta", "decision.1.detectors = 1", "decision.2 = Alpha",
			"decision.2.detectors = 1");
		MutableTreeNode root = project.getDecisionExpertManager().getMutableTreeNode();
		assertEquals("Diagnostic Models", root.toString());
		assertEquals(2, root.getChildCount());
		// Zeta is decision 1 and Alpha is decision 2, yet Alpha comes first, so the children are
		// ordered by name and not by number.
		assertEquals("Alpha", root.getChildAt(0).toString());
		// The detector node's text is the detector type with its input signal in brackets.
		assertEquals("THRESHOLD(v)", root.getChildAt(0).getChildAt(0).toString());
		assertEquals("Zeta", root.getChildAt(1).toString());
		// A second call returns the very same root, so the tree is built once and then kept.
		assertSame(root, project.getDecisionExpertManager().getMutableTreeNode());
		project.getDataStore().close();
	}

	@Test
	void storageErrorsOnStopComeAsOneAppException() throws Exception {
		Project project = project("decision.1 = n", "decision.1.detectors = 1");
		DecisionExpertManager dem = project.getDecisionExpertManager();
		dem.monitoringStarted();
		DStoreException failure = new DStoreException("disk full");
		// The storage is swapped for one whose stopWritingEvents always throws, so only the stop
		// path fails.
		field(dem, "decisionEventStorage", new DecisionEventStorage() {
			public void startWritingEvents() {}
			public void storeEvent(BeliefEvent event) {}
			public void stopWritingEvents() throws DStoreException { throw failure; }
			public void close() {}
			public int getNumEvents() { return 0; }
			public void deleteEvents() {}
		});
		AppException e = assertThrows(AppException.class, dem::monitoringStopped);
		// The DStoreException sits two levels down: it is wrapped in a ManagerException, which is
		// wrapped in turn in the AppException.
		assertSame(failure, e.getCause().getCause());
		assertTrue(e.getCause() instanceof ManagerException, e.toString());
		project.getDataStore().close();
	}
}
