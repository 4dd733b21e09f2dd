package com.solralia.core.datastore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;

import plugin.dstore.common.CommonDataBase;

/**
 * Where a project keeps its data: the factory of its storages<br/>
 */
public interface DataStore {

	/**
	 * Creates the store's tables when they are missing and registers the ids of the project, the
	 * data set, the phases of the correlation model and the signals
	 * @return the project's identifier
	 */
	long ensureStoragesExist(String projectName, ProjectTraversal project, CorrelationModelTraversal corrModel,
			String dataSetName, boolean online) throws DStoreException;

	/**
	 * @return true while the store neither takes nor gives data
	 */
	boolean isSuspending();

	CalibrationDataStorage newCalibrationDataStorage(ProjectTraversal project, CorrelationModelTraversal corrModel,
			PhaseTraversal phase) throws DStoreException;

	/**
	 * @return the storage of a phase's observations, predictions and residuals of a data set
	 */
	CommonDataBase newPhaseDataStorage(ProjectTraversal project, CorrelationModelTraversal corrModel,
			PhaseTraversal phase, String dataSetName) throws DStoreException;

	/**
	 * @return the storage of the degradation and remaining useful life values of a data set
	 */
	CommonDataBase newPrognosticDataStorage(ProjectTraversal project, String dataSetName) throws DStoreException;

	DecisionEventStorage newDecisionEventStorage(String dataSetName, long projectId) throws DStoreException;

	DetailDataStorage newDetailDataStorage(String dataSetName, long projectId) throws DStoreException;

	/**
	 * Commits what was written and closes the store
	 */
	void close() throws DStoreException;
}
