package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SignalInspector;
import com.solralia.core.datastore.DStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The ids of a project, its data sets, phases and signals, kept in tables of their own
 * (TBL_PROJECT, TBL_DATA_SET, TBL_PHASE, TBL_CM_SIGNAL, TBL_PROG_SIGNAL)<br/>
 */
public class ProjectMetaData {

	long projectIdentifier;
	/** Degradation and remaining useful life signal ids by name */
	HashMap<String, Number> degSigIds = new HashMap<String, Number>();
	HashMap<String, Number> rulSigIds = new HashMap<String, Number>();

	private final OracleUtil oracleUtil;

	/**
	 * Reads the project's id, making it when the project is new
	 */
	public ProjectMetaData(OracleUtil oracleUtilIn, String projectName) throws DStoreException {
		oracleUtil = oracleUtilIn;
		try {
			projectIdentifier = ensureId("TBL_PROJECT", new String[] {"NAME"}, projectName);
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to register project " + projectName, e);
		}
	}

	/**
	 * Makes the ids that are missing of the data set, of the phases of the correlation model with
	 * their observed, predicted and residual signals, and of the degradation and remaining useful
	 * life signals; the data set is marked online or not
	 */
	public void register(ProjectTraversal project, CorrelationModelTraversal cm, String dataSetName, boolean online)
			throws DStoreException {
		try {
			long dsId = ensureId("TBL_DATA_SET", new String[] {"PROJECT_ID", "NAME"}, projectIdentifier, dataSetName);
			update("UPDATE TBL_DATA_SET SET ONLINE = ? WHERE ID = ?", online ? 1 : 0, dsId);
			for (PhaseTraversal phase : cm.traverseEnabledPhases()) {
				long phaseId = ensureId("TBL_PHASE", new String[] {"PROJECT_ID", "CM_NAME", "NAME"},
						projectIdentifier, cm.getName(), phase.getName());
				for (SignalInspector sig : phase.traverseObservedSignals()) registerPhaseSignal(phaseId, sig);
				for (SignalInspector sig : phase.traversePredictedSignals()) registerPhaseSignal(phaseId, sig);
				for (SignalInspector sig : phase.traverseResidualSignals()) registerPhaseSignal(phaseId, sig);
			}
			for (SignalInspector sig : project.traverseDegradationSignals()) {
				degSigIds.put(sig.getName(), ensureId("TBL_PROG_SIGNAL", new String[] {"PROJECT_ID", "KIND", "NAME"},
						projectIdentifier, "DEG", sig.getName()));
			}
			for (SignalInspector sig : project.traverseRULSignals()) {
				rulSigIds.put(sig.getName(), ensureId("TBL_PROG_SIGNAL", new String[] {"PROJECT_ID", "KIND", "NAME"},
						projectIdentifier, "RUL", sig.getName()));
			}
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to register the ids of data set " + dataSetName, e);
		}
	}

	private void registerPhaseSignal(long phaseId, SignalInspector sig) throws SQLException, DStoreException {
		ensureId("TBL_CM_SIGNAL", new String[] {"PHASE_ID", "NAME"}, phaseId, sig.getName());
	}

	/**
	 * @return the data set's id, null when it is not registered
	 */
	public Number getDataSetID(String dataSetName) throws DStoreException {
		return (Number) query("SELECT ID FROM TBL_DATA_SET WHERE PROJECT_ID = ? AND NAME = ?",
				projectIdentifier, dataSetName);
	}

	public boolean isOnlineDataSet(String dataSetName, ProjectTraversal project) throws DStoreException {
		Number online = (Number) query("SELECT ONLINE FROM TBL_DATA_SET WHERE PROJECT_ID = ? AND NAME = ?",
				projectIdentifier, dataSetName);
		return online != null && online.intValue() == 1;
	}

	/**
	 * @return the phase's id, null when it is not registered
	 */
	public Number getPhaseID(String corrModelName, String phaseName) throws DStoreException {
		return (Number) query("SELECT ID FROM TBL_PHASE WHERE PROJECT_ID = ? AND CM_NAME = ? AND NAME = ?",
				projectIdentifier, corrModelName, phaseName);
	}

	/**
	 * @return the ids of the phase's signals by name
	 */
	public HashMap<String, Number> getSigIDs(String corrModelName, String phaseName) throws DStoreException {
		HashMap<String, Number> ids = new HashMap<String, Number>();
		try (PreparedStatement st = oracleUtil.connect().prepareStatement("SELECT S.NAME, S.ID FROM TBL_CM_SIGNAL S, "
				+ "TBL_PHASE P WHERE S.PHASE_ID = P.ID AND P.PROJECT_ID = ? AND P.CM_NAME = ? AND P.NAME = ?")) {
			bind(st, projectIdentifier, corrModelName, phaseName);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) ids.put(rs.getString(1), rs.getLong(2));
			}
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to read the signal ids of phase " + phaseName, e);
		}
		return ids;
	}

	/**
	 * @return the id of the table's row holding these values, made when there is none
	 */
	private long ensureId(String table, String[] cols, Object... vals) throws SQLException, DStoreException {
		String where = String.join(" = ? AND ", cols) + " = ?";
		Number id = (Number) query("SELECT ID FROM " + table + " WHERE " + where, vals);
		if (id == null) {
			String places = ",?".repeat(cols.length);
			update("INSERT INTO " + table + "(ID," + String.join(",", cols) + ") VALUES (PHM_ID_SEQ.NEXTVAL" + places + ")", vals);
			id = (Number) query("SELECT ID FROM " + table + " WHERE " + where, vals);
		}
		return id.longValue();
	}

	private Object query(String sql, Object... vals) throws DStoreException {
		Connection con = oracleUtil.connect();
		try (PreparedStatement st = con.prepareStatement(sql)) {
			bind(st, vals);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to read project metadata", e);
		}
	}

	private void update(String sql, Object... vals) throws SQLException, DStoreException {
		try (PreparedStatement st = oracleUtil.connect().prepareStatement(sql)) {
			bind(st, vals);
			st.executeUpdate();
		}
	}

	private static void bind(PreparedStatement st, Object... vals) throws SQLException {
		for (int i = 0; i < vals.length; i++) st.setObject(i + 1, vals[i]);
	}
}
