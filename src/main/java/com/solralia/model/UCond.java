package com.solralia.model;

import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.Project;
import com.solralia.utils.UCondEvent;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Unmodeled conditions: alarms of fault detectors that no decision node of the belief net listens
 * to<br/>
 */
public class UCond extends DecisionExpert {

	private static final long serialVersionUID = 1L;

	private transient HashSet<FaultDetector> inAlarm = new HashSet<FaultDetector>();
	private transient ArrayList<UCondEvent> lastEvents = new ArrayList<UCondEvent>();

	/**
	 * Unmodeled conditions have no nodes.
	 */
	@Override
	public ArrayList<ExpertNode> getExpertNodes() {
		return new ArrayList<ExpertNode>();
	}

	@Override
	public void restart() {
		inAlarm = new HashSet<FaultDetector>();
		lastEvents = new ArrayList<UCondEvent>();
	}

	/**
	 * Records an event for each detector that no node listens to and that went into alarm at this
	 * step
	 */
	public void validate(Long simTime, ProcessStatus pStatus, boolean displayEnabled) {
		Project project = UserToolkit.getParent(Project.class, this);
		BNet bNet = UserToolkit.getParent(DecisionExpertManager.class, this).getBNet();
		HashSet<FaultDetector> listened = new HashSet<FaultDetector>();
		for (ExpertNode node : bNet.getExpertNodes()) listened.addAll(((DecisionNode) node).getDetectors());
		lastEvents = new ArrayList<UCondEvent>();
		for (FaultDetector detector : project.getFaultDetectors()) {
			if (listened.contains(detector)) continue;
			if (!BNet.isAlarm(project.getCurrState(detector))) {
				inAlarm.remove(detector);
			} else if (inAlarm.add(detector)) {
				lastEvents.add(new UCondEvent(detector, simTime, project.getCurrState(detector)));
			}
		}
	}

	/**
	 * @return the events of the last step, never null
	 */
	public ArrayList<UCondEvent> getLastEvents() {
		return lastEvents;
	}
}
