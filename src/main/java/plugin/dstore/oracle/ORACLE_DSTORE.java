/*
 * Backs a project's storages with one Oracle connection held by OracleUtil: ensureStoragesExist
 * creates the schema from the bundled schema.sql when TBL_PROJECT is missing, then registers the
 * project's ids in a ProjectMetaData. Every new...Storage call hands that ProjectMetaData and the
 * shared OracleUtil to the storage it builds, so ensureStoragesExist must run first, as pm is null
 * until then. close commits and closes the connection all these storages share.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DetailDataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import plugin.dstore.common.CommonDataBase;

/**
 * Data store in an Oracle database: the factory of the Oracle storages of a project<br/>
 */
public class ORACLE_DSTORE implements DataStore {

	static final Logger log = Logger.getLogger(ORACLE_DSTORE.class.getName());

	/**
	 * Shared with every storage built here, so all of them read and write in one transaction.
	 */
	private final OracleUtil oracleUtil;
	/**
	 * Made by the first ensureStoragesExist only; later calls reuse it even with another project
	 * name, and only register more ids under the first project.
	 */
	private ProjectMetaData pm;

	public ORACLE_DSTORE(String url) {
		oracleUtil = new OracleUtil(url);
	}

	@Override
	public long ensureStoragesExist(String projectName, ProjectTraversal project, CorrelationModelTraversal corrModel,
			String dataSetName, boolean online) throws DStoreException {
		Connection con = oracleUtil.connect();
		// TBL_PROJECT stands for the whole schema: if it exists, the script is not run again.
		try (ResultSet rs = con.getMetaData().getTables(null, null, "TBL_PROJECT", null)) {
			if (!rs.next()) createSchema(con);
		} catch (SQLException | IOException e) {
			throw new DStoreException(this, "Unable to create the data store's tables", e);
		}
		if (pm == null) pm = new ProjectMetaData(oracleUtil, projectName);
		pm.register(project, corrModel, dataSetName, online);
		return pm.projectIdentifier;
	}

	private void createSchema(Connection con) throws SQLException, IOException {
		String schema;
		try (InputStream in = ORACLE_DSTORE.class.getResourceAsStream("schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement st = con.createStatement()) {
			// Whole-line -- comments are blanked, then the text is cut at each semicolon that ends
			// a line; e.g. "A;\n-- x\nB;\n" gives A and B, and pieces that trim to nothing are
			// skipped.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
				if (!sql.trim().isEmpty()) st.execute(sql.trim());
			}
		}
		// The connection has auto-commit off, so the script's work is committed here.
		con.commit();
	}

	/**
	 * This store never suspends.
	 */
	@Override
	public boolean isSuspending() {
		return false;
	}

	@Override
	public CalibrationDataStorage newCalibrationDataStorage(ProjectTraversal project, CorrelationModelTraversal corrModel,
			PhaseTraversal phase) throws DStoreException {
		return new OracleCalibrationData(project, corrModel, phase, null, pm, oracleUtil);
	}

	@Override
	public CommonDataBase newPhaseDataStorage(ProjectTraversal project, CorrelationModelTraversal corrModel,
			PhaseTraversal phase, String dataSetName) throws DStoreException {
		return new OracleDataBase(project, corrModel, phase, dataSetName, pm, OracleDataBase.STORE_TYPE.MONITOR, oracleUtil);
	}

	@Override
	public CommonDataBase newPrognosticDataStorage(ProjectTraversal project, String dataSetName) throws DStoreException {
		// Prognostic data hangs on the project alone, so no correlation model or phase is passed.
		return new OracleDataBase(project, null, null, dataSetName, pm, OracleDataBase.STORE_TYPE.MONITOR_PROG, oracleUtil);
	}

	@Override
	public DecisionEventStorage newDecisionEventStorage(String dataSetName, long projectId) throws DStoreException {
		return new OracleDecisionEventStorage(dataSetName, pm, oracleUtil);
	}

	@Override
	public DetailDataStorage newDetailDataStorage(String dataSetName, long projectId) throws DStoreException {
		return new OracleDetailStore(null, dataSetName, pm, oracleUtil);
	}

	@Override
	public void close() throws DStoreException {
		try {
			oracleUtil.close();
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to close the data store", e);
		}
	}
}
