/*
 * These tests cover the GPM prognostic model on two signals, u for usage and d for degradation,
 * which prognose looks up by name. The gpm helper selects a path function by its text among the
 * Selectable's choices. It then sets the smoothing flag, the degradation limit and 15 lookback
 * points, and starts monitoring. prognose returns null while the window is not full and when the
 * path gives no RUL. Otherwise the RUL is measured in usage from the last point.
 */
package plugin.progmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.Selectable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import plugin.progmodel.gpm.GPM;

class GPMRulesTest {

	private static GPM gpm(String path, boolean smooth, double limit) throws Exception {
		GPM gpm = new GPM();
		ArrayList<Object> configs = gpm.getConfigs();
		Selectable<?> sel = (Selectable<?>) configs.get(0);
		sel.setSelectedIndex(sel.getChoices().indexOf(path));
		gpm.setConfigs(new ArrayList<Object>(Arrays.asList(sel, smooth, limit, 15, true)));
		gpm.setMonitoringDegradationSignals(new ArrayList<String>(Arrays.asList("u", "d")));
		gpm.monitoringStarted();
		return gpm;
	}

	private static RULDescriptor prognose(GPM gpm, double u, double d) {
		// Any name other than u or d gives null.
		return gpm.prognose(name -> name.equals("u") ? (Object) u : name.equals("d") ? (Object) d : null);
	}

	@Test
	void configurationsAreChecked() throws Exception {
		GPM gpm = new GPM();
		ArrayList<Object> configs = gpm.getConfigs();
		// 14 and 10001 lookback points are refused while 15 is accepted, so counts outside those
		// bounds fail.
		configs.set(3, 14);
		assertTrue(assertThrows(PluginConfigurationException.class, () -> gpm.setConfigs(configs)).getMessage()
			.contains("Invalid number of lookback points"));
		configs.set(3, 10001);
		assertThrows(PluginConfigurationException.class, () -> gpm.setConfigs(configs));
		configs.set(3, 15);
		configs.set(2, Double.NaN);
		assertTrue(assertThrows(PluginConfigurationException.class, () -> gpm.setConfigs(configs)).getMessage()
			.contains("Invalid degradation limit"));
		configs.set(2, 10.0);
		((Selectable<?>) configs.get(0)).setSelectedIndex(-1);
		assertTrue(assertThrows(PluginConfigurationException.class, () -> gpm.setConfigs(configs)).getMessage()
			.contains("Invalid path function type"));
	}

	@Test
	void noRulBeforeTheWindowIsFull() throws Exception {
		GPM gpm = gpm("Linear : a + bx", false, 100.0);
		// Fourteen points are one short of the window, so each prognosis is null. The fifteenth
		// completes the line d = 2 + 0.5u, which reaches 100 at u = 196, that is 182 past the last
		// u of 14.
		for (int u = 0; u < 14; u++) assertNull(prognose(gpm, u, 2 + 0.5 * u));
		assertEquals(182.0, prognose(gpm, 14, 9).getRUL(), 1e-9);
	}

	@Test
	void aPathRunningAwayFromTheLimitGivesNoRul() throws Exception {
		GPM gpm = gpm("Linear : a + bx", false, 100.0);
		RULDescriptor last = null;
		// d falls by 0.5 per step from 50, away from the limit of 100, so no RUL is given.
		for (int u = 0; u < 15; u++) last = prognose(gpm, u, 50 - 0.5 * u);
		assertNull(last);
	}

	@Test
	void smoothingLagsBehindAChangeOfSlope() throws Exception {
		GPM smooth = gpm("Linear : a + bx", true, 100.0);
		GPM raw = gpm("Linear : a + bx", false, 100.0);
		RULDescriptor s = null, r = null;
		// slope 0.5, then 1 from usage 15: the last window holds the slope of 1 only
		for (int u = 0; u < 30; u++) {
			// Both pieces give 7.5 at u = 15, so the path has no jump, only a change of slope.
			double d = (u < 15) ? 0.5 * u : 7.5 + (u - 15);
			s = prognose(smooth, u, d);
			r = prognose(raw, u, d);
		}
		// the last window's line d = u - 7.5 reaches 100 at usage 107.5
		assertEquals(107.5 - 29, r.getRUL(), 1e-6);
		assertNotNull(s);
		// The smoothed path still carries the old slope, so its RUL differs from the raw one by
		// more than 1.
		assertNotEquals(r.getRUL(), s.getRUL(), 1.0);
	}
}
