/*
 * Manages a project's decision experts, starting with one belief net and one unmodeled-condition
 * model, and shows them as a Swing tree. monitoringStarted opens a decision event store and a
 * detail store for the current data set, dataSetChanged reopens them while validation runs, and
 * monitoringStopped closes them. Each validate call runs the belief net and then the unmodeled
 * conditions for one time step and writes their latest events. Given a full observation, it may
 * also persist that observation's detail data according to two numeric write controls. No store is
 * touched while the project's data store is suspending.
 */
package com.solralia.project.model;

import com.solralia.core.BeliefEvent;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.PHMException;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DetailDataStorage;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.AppException;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.utils.Manager;
import com.solralia.utils.ToStringComparator;
import com.solralia.utils.UCondEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import oracle.cha.util.CHAUtil;

/**
 * Container for decision models and related data<br/>
 * <br/>
 * Contains a decision expert object, unmodeled conditions, and belief net<br/>
 */
public class DecisionExpertManager extends Manager<DecisionExpert> {
	
	private static final Logger log = Logger.getLogger(DecisionExpertManager.class.getName());
	
	public DecisionExpertManager() {
		initialize();
	}
	
	public DecisionExpertManager(Object parentIn) {
		super(parentIn);
		initialize();
	}

	@Override
	public String toString() {
		return "Diagnostic Models";
	}
	
	/**
	 * Root node cached across calls; each call clears and rebuilds its children, so the returned
	 * node reflects the current experts.
	 */
	private transient DefaultMutableTreeNode currTNode;
	/**
	 * Each expert's nodes are copied and sorted by their toString text, then added under the
	 * single root; a Treeable node contributes its own subtree, and any other node becomes a plain
	 * leaf that wraps it.
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		
		if (currTNode == null) currTNode = new DefaultMutableTreeNode(this);
		else currTNode.removeAllChildren();
		
		ArrayList<ExpertNode> expNodes = null;
		MutableTreeNode mtnode = null;
		for (DecisionExpert expert : getElements()) {
			expNodes = new ArrayList<ExpertNode>();
			expNodes.addAll(expert.getExpertNodes());
			Collections.sort(expNodes, new ToStringComparator());
			for (ExpertNode node : expNodes) {
				if (node instanceof Treeable) {
					mtnode = ((Treeable)node).getMutableTreeNode();
					mtnode.setParent(null); // Make sure this is detached from any parents
					currTNode.add(mtnode);
					continue;
				}
				currTNode.add(new DefaultMutableTreeNode(node));
			}
		}
		return currTNode;
	}
	
	/**
	 * Adds the default belief net and unmodeled condition, then reads the two write controls
	 * through CHAUtil.getNumericEnv. In validate, a control of 1 writes on a transition to
	 * abnormal, 2 writes while any decision node is abnormal, 100 writes every observation, and
	 * any other value writes nothing for that control.
	 */
	private void initialize() {
	
		BNet bNet = new BNet();
		bNet.setName(generateName("Belief Net"));
		addElement(bNet);
		
		UCond uCond = new UCond();
		uCond.setName(generateName("Unmodeled Condition"));
		addElement(uCond);
		
		detailsWriteCtrl = CHAUtil.getNumericEnv("ORA_OCHAD_WRITE_DETAILS", 
				0, 100, 1);
		topPdbWriteCtrl = CHAUtil.getNumericEnv("ORA_OCHAD_WRITE_TOPPDB", 
				0, 100, 100);
	}

	
	/**
	 * Fetches the element by name and casts it to BNet; validate and both abnormal checks reach
	 * the belief net through here.
	 */
	public BNet getBNet() {
		return (BNet)getElement("Belief Net");
	}
	
	public UCond getUCond() {
		return (UCond)getElement("Unmodeled Condition");
	}
	
	/**
	 * Public variant that catches every Throwable, including a missing parent Project, and returns
	 * null, so callers must handle a null store.
	 */
	public DecisionEventStorage newDecisionEventStorage(DataSet<?> dSet) {
		try {
			Project project = UserToolkit.getParent(Project.class, this);
			return newDecisionEventStoragePvt(project, project.getDataStore(), dSet);
		} catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * Makes sure the project's storages exist before asking the data store for one keyed by the
	 * data set name and the project identifier; failures are logged as severe and give null.
	 */
	private DecisionEventStorage newDecisionEventStoragePvt(Project project, DataStore dStore, 
			DataSet<?> dSet) {
		try {
			project.ensureStoragesExist();
			return dStore.newDecisionEventStorage(dSet.getName(), project.getIdentifier()); 
		} catch (Throwable t) {
			log.log(Level.SEVERE, "Data Set {0}, unable to open the decision event store {1}", new Object[] {dSet,
					UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
			return null;
		}
	}
	
	// Flag indicating validation is ongoing is used to determine if we are starting writes 
	// during data set switch. It is set in monitoringStarted.
	transient private boolean validationInProcess = false;
	/**
	 * Open from monitoringStarted or a data set switch until monitoringStopped; null when
	 * project.isLatest() is false, no data set is current, the data store was suspending, or
	 * opening failed.
	 */
	transient private DecisionEventStorage decisionEventStorage;
	transient private DetailDataStorage detailStorage;
	/**
	 * Write controls read in initialize and compared in validate against 1, 2 and 100.
	 */
	transient private int detailsWriteCtrl;
	transient private int topPdbWriteCtrl;
	
	public DecisionEventStorage getDecisionEventStorage() {
		return decisionEventStorage;
	}
	
	/**
	 * Clears both store references and marks validation as running before opening stores for the
	 * current data set.
	 */
	@Override
	public void monitoringStarted() throws PHMException {
		super.monitoringStarted();
		validationInProcess = true;
		this.decisionEventStorage = null;
		this.detailStorage = null;
		initWritingToStore();
	}
	
	/**
	 * Outside monitoring this does nothing; the stores stay as they are until monitoringStarted.
	 */
	@Override
	public void dataSetChanged() throws PHMException {
		if (validationInProcess) {
			initWritingToStore();
		}
	}
	
	/**
	 * The offline data set manager's current set takes precedence over the online one; with
	 * neither, the method returns before closing anything, so the current stores stay open.
	 */
	private void initWritingToStore() {
		
		/* Closes the decision event and detail stores of the previous data set and opens
		 * new ones for the current data set.
		 */
		DataSet<?> dSet = null;
		try {
			Project project = UserToolkit.getParent(Project.class, this);
			dSet = project.getOfflineDataSetManager().getCurrDataSet();
			if (dSet == null) {
				dSet = project.getOnlineDataSetManager().getCurrDataSet();
			}
			if (dSet == null) {
				return;
			}
			DataStore dStore = project.getDataStore();
			// While the data store is suspending, both old stores stay open and no new ones are
			// made.
			if (!dStore.isSuspending()) {
				// Close decision event store for previous data set
				if (decisionEventStorage != null) {
					try {
						decisionEventStorage.close();
					} catch (DStoreException de) {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Unable to close decision event store for " +
									"previous data set");
							log.warning(UserToolkit.getDetailedErrorMessage(de));
							log.warning(UserToolkit.getDetailedErrorMessage(de, 
									UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
				// A new decision event store is created only for the latest project; otherwise the
				// field becomes null, so validate skips writing events.
				decisionEventStorage = ((!project.isLatest()) ? null : 
					newDecisionEventStoragePvt(project, dStore, dSet));
				if (decisionEventStorage != null) {
					decisionEventStorage.startWritingEvents();
				}
				// Close detail datastore
				if (detailStorage != null) {
					try {
						detailStorage.close();
					} catch (DStoreException de) {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Unable to close detail store for previous data set");
							log.warning(UserToolkit.getDetailedErrorMessage(de));
							log.warning(UserToolkit.getDetailedErrorMessage(de, 
									UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
				// The detail store has its own try, so a failure here still leaves the new
				// decision event store in use.
				try {
					detailStorage = (!project.isLatest()) ? null : 
						dStore.newDetailDataStorage(dSet.getName(), project.getIdentifier());
					if (detailStorage != null) detailStorage.startWritingData();
				} catch (Exception ex) {
					log.log(Level.SEVERE, "Data Set {0}, unable to initialize detail store for " +
							"writing {1}", new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ex, 
									UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
				}	
			}
		} catch (Exception ex) {
			// Any other failure, such as a missing parent Project, is logged here and not
			// rethrown.
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "Data Set {0}, unable to initialize decision event store for writing {1}", 
						new Object[]{dSet, UserToolkit.getDetailedErrorMessage(ex, 
								UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
			}
		}
	}
	
	/**
	 * Collects every failure into one ManagerException, so each store is still closed and
	 * super.monitoringStopped still runs; if any failure was recorded, an AppException wrapping it
	 * is thrown at the end.
	 */
	@Override
	public void monitoringStopped() throws PHMException {
		
		ManagerException me = new ManagerException(this);
		Project project = UserToolkit.getParent(Project.class, this);
		DataStore dStore = project.getDataStore();
		
		// Cleared first, so a data set change after this point no longer reopens stores.
		validationInProcess = false;
		if (!dStore.isSuspending()) {
			try {
				if (decisionEventStorage != null) {
					decisionEventStorage.stopWritingEvents();
					decisionEventStorage.close();
					decisionEventStorage = null;
				}
			} catch (Throwable t ) {
				me.addException(t);
			}
			// Its own try, so the detail store is stopped when the decision event store failed
			try {
				if (detailStorage != null) {
					detailStorage.stopWritingData();
					detailStorage.close();
					detailStorage = null;
				}
			} catch (Throwable t ) {
				me.addException(t);
			}
		}
		
		try {
			super.monitoringStopped();
		} catch (Throwable t ) {
			me.addException(t);
		}
		
		if (me.isExceptionRaised())
			throw new AppException(this, me);
	}
	
	/**
	 * Validates against simulated observations<br/>
	 * <br/>
	 * @param obs Current observation point
	 * 
	 * @throws Exception
	 */
	public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled) throws Exception {
		
		// storeFlags collects bit 1 for the detail write control and bit 2 for the topPdb control.
		// For example, detailsWriteCtrl 1 and topPdbWriteCtrl 100 give 3 when a transition is seen
		// and 2 without one, and the observation is stored in both cases.
		int storeFlags = 0;
		boolean transition = false;
		boolean abnormal = false;

		// Runs the models first, so the belief net's last events and current states, which the
		// checks below read, reflect this observation's time.
		validate(obs.getTime(), pStatus, displayEnabled);
		
		BNet bNet = getBNet();
		Project project = UserToolkit.getParent(Project.class, this);
		DataStore dStore = project.getDataStore();
		if (!dStore.isSuspending()) {
			if (detailStorage != null) {
				if (obs.getDetailStore() != null) {
					// Each check runs only when some control needs it: the transition check reads
					// the last events, and the abnormal check scans all decision nodes.
					if (detailsWriteCtrl == 1 || topPdbWriteCtrl == 1) {
						// Only check for transition if there is a possibility we will persist
						transition = checkForAbnormalTransition(bNet);
					}
					if (detailsWriteCtrl == 2 || topPdbWriteCtrl == 2) {
						// Only check for abnormal state if there is a possibility 
						//   we will persist
						abnormal = checkForAbnormalState(bNet);
					}
					if ((transition && detailsWriteCtrl == 1) || 
							(abnormal && detailsWriteCtrl == 2) || 
							detailsWriteCtrl == 100) {
						storeFlags |= 1;
					}
					if ((transition && topPdbWriteCtrl == 1) || 
							(abnormal && topPdbWriteCtrl == 2) || 
							topPdbWriteCtrl == 100) {
						storeFlags |= 2;
					}
					
					if (storeFlags != 0) {
						// The flags are set on the observation's own detail store before
						// storeData, tagging it with which controls fired.
						obs.getDetailStore().setFlags(storeFlags);
						detailStorage.storeData(obs);
					}
				}
			}
		}
	}
	
	/**
	 * True when any of the belief net's last events came from a DecisionNode and has a current
	 * state named ABNORMAL; a null event list gives false.
	 */
	private boolean checkForAbnormalTransition(BNet bNet) {
		boolean transition = false;
		ArrayList<BeliefEvent> events = bNet.getLastEvents();
		if (events != null) {
			Object source = null;
			MState ms = null;
			for (BeliefEvent event : events) {
				source = event.getSource();
				if (source != null && source instanceof DecisionNode) {
					ms = event.getCurrState();
					if (ms != null && ms.getName().equals(MState.State.ABNORMAL.name())) {
						transition = true;
						break;
					}
				}
			}
		}
		if (log.isLoggable(Level.FINER)) log.finer((transition) ? 
				"STATE TRANSITION TO ABNORMAL DETECTED" : "NO STATE TRANSITION TO ABNORMAL");
		return transition;
	}
	
	/**
	 * True when any DecisionNode in the belief net is currently in the state named ABNORMAL,
	 * whether or not it just changed; nodes of other kinds are skipped.
	 */
	private boolean checkForAbnormalState(BNet bNet) {
		boolean abnormal = false;
		ArrayList<ExpertNode> nodes = bNet.getExpertNodes();
		if (nodes != null) {
			DecisionNode d = null;
			MState ms = null;
			for (ExpertNode node : nodes) {
				if (!(node instanceof DecisionNode)) continue;
				d = (DecisionNode)node;
				ms = bNet.getCurrState(d);
				if (ms != null && ms.getName().equals(MState.State.ABNORMAL.name())) {
					abnormal = true;
					break;
				}
			}
		}
		if (log.isLoggable(Level.FINER)) log.finer((abnormal) ? 
				"AT LEAST ONE STATE IS ABNORMAL" : "ALL STATES ARE NORMAL");
		return abnormal;
	}
	
	/**
	 * Validates against simulated observations<br/>
	 * <br/>
	 * @param simTime Current simulation time
	 * 
	 * @throws Exception
	 */
	public void validate(Long simTime, ProcessStatus pStatus, boolean displayEnabled) throws Exception {
		// The belief net is validated and its events are stored before the unmodeled conditions
		// run, so for each time step its events are written first.
		BNet bNet = getBNet();
		bNet.validate(simTime, pStatus, displayEnabled);
		
		Project project = UserToolkit.getParent(Project.class, this);
		DataStore dStore = project.getDataStore();
		if (!dStore.isSuspending()) {
			if (decisionEventStorage != null) {
				if (bNet.getLastEvents() != null) {
					for (BeliefEvent event : bNet.getLastEvents()) {
						decisionEventStorage.storeEvent(event);
					}
				}
			}
		}
		// The unmodeled conditions are validated for the same time, and their events go to the
		// same decision event store.
		UCond uCond = getUCond();
		uCond.validate(simTime, pStatus, displayEnabled);
		if (!dStore.isSuspending()) {
			if (decisionEventStorage != null) {
				for (UCondEvent event : uCond.getLastEvents()) {
					decisionEventStorage.storeEvent(event);
				}
			}
		}
	}

}
