/*
 * Writes belief events through one prepared INSERT kept open from startWritingEvents to
 * stopWritingEvents, and commits them only when writing stops or the storage closes. The data set
 * id is looked up once through ProjectMetaData and bound into every statement, so counting and
 * deleting touch only this data set's rows, all on the connection shared through OracleUtil.
 */
package plugin.dstore.oracle;

import com.solralia.core.BeliefEvent;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Oracle storage of the decision events of a data set: each event's time, source and new state in
 * TBL_DECISION_EVENT<br/>
 */
public class OracleDecisionEventStorage implements DecisionEventStorage {

	private static final String WRITE_SQL = "INSERT INTO TBL_DECISION_EVENT(DS_ID,EVENT_TIME,SOURCE,STATE) VALUES(?,?,?,?)";
	private static final String COUNT_SQL = "SELECT COUNT(*) FROM TBL_DECISION_EVENT WHERE DS_ID = ?";
	private static final String DELETE_SQL = "DELETE FROM TBL_DECISION_EVENT WHERE DS_ID = ?";

	private final Number dataSetID;
	private final OracleUtil oracleUtil;
	/**
	 * Set by startWritingEvents, which must precede storeEvent, and cleared by stopWritingEvents.
	 */
	private PreparedStatement writeSt;

	public OracleDecisionEventStorage(String dataSetName, ProjectMetaData pm, OracleUtil oracleUtilIn)
			throws DStoreException {
		oracleUtil = oracleUtilIn;
		// Null when the data set name has no row in TBL_DATA_SET.
		dataSetID = pm.getDataSetID(dataSetName);
	}

	@Override
	public void startWritingEvents() throws DStoreException {
		try {
			writeSt = oracleUtil.connect().prepareStatement(WRITE_SQL);
		} catch (SQLException e) {
			throw new WriteException(this, "Unable to start writing events", e);
		}
	}

	/**
	 * The source is stored as its toString: a decision node's or a fault detector's name
	 */
	@Override
	public void storeEvent(BeliefEvent event) throws DStoreException {
		try {
			writeSt.setObject(1, dataSetID);
			writeSt.setTimestamp(2, new Timestamp(event.getTime()));
			// String.valueOf stores a null source as the text "null" instead of failing.
			writeSt.setString(3, String.valueOf(event.getSource()));
			writeSt.setString(4, event.getCurrState().getName());
			// Each event is its own executeUpdate; nothing is committed until stopWritingEvents.
			writeSt.executeUpdate();
		} catch (SQLException e) {
			throw new WriteException(this, "Unable to store event " + event, e);
		}
	}

	/**
	 * Commits the events written
	 */
	@Override
	public void stopWritingEvents() throws DStoreException {
		// A second stop, or a close without a start, does nothing.
		if (writeSt == null) return;
		try {
			writeSt.close();
			writeSt = null;
			oracleUtil.connect().commit();
		} catch (SQLException e) {
			throw new WriteException(this, "Unable to stop writing events", e);
		}
	}

	@Override
	public void close() throws DStoreException {
		stopWritingEvents();
	}

	@Override
	public int getNumEvents() throws DStoreException {
		try (PreparedStatement st = oracleUtil.connect().prepareStatement(COUNT_SQL)) {
			st.setObject(1, dataSetID);
			try (ResultSet rs = st.executeQuery()) {
				// COUNT(*) always returns exactly one row, so the result of next() is not checked.
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new ReadException(this, "Unable to count events", e);
		}
	}

	@Override
	public void deleteEvents() throws DStoreException {
		try (PreparedStatement st = oracleUtil.connect().prepareStatement(DELETE_SQL)) {
			st.setObject(1, dataSetID);
			st.executeUpdate();
			// Commits right away as auto-commit is off; on the shared connection this also commits
			// events pending from an open write.
			oracleUtil.connect().commit();
		} catch (SQLException e) {
			throw new WriteException(this, "Unable to delete events", e);
		}
	}
}
