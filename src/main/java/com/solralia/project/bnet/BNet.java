package com.solralia.project.bnet;

import com.solralia.core.BeliefEvent;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MState.State;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.model.Project;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The belief net: its decision nodes take their states from the states of the fault detectors
 * they listen to<br/>
 */
public class BNet extends DecisionExpert {

	private static final long serialVersionUID = 1L;

	private final ArrayList<ExpertNode> nodes = new ArrayList<ExpertNode>();
	private transient HashMap<DecisionNode, MState> currStates = new HashMap<DecisionNode, MState>();
	private transient ArrayList<BeliefEvent> lastEvents;

	public void addNode(DecisionNode node) {
		nodes.add(node);
	}

	@Override
	public ArrayList<ExpertNode> getExpertNodes() {
		return nodes;
	}

	@Override
	public void restart() {
		currStates = new HashMap<DecisionNode, MState>();
		lastEvents = null;
	}

	/**
	 * A state in alarm is one that is neither NORMAL nor UNDECIDED; no state is not in alarm
	 */
	public static boolean isAlarm(MState state) {
		return state != null && !state.getName().equals(State.NORMAL.name())
			&& !state.getName().equals(State.UNDECIDED.name());
	}

	/**
	 * Decides each node's state from its detectors' states of the project's last observation:
	 * ABNORMAL when one is in alarm, NORMAL when all are NORMAL, else UNDECIDED; the last events
	 * are the changes of this step
	 */
	public void validate(Long simTime, ProcessStatus pStatus, boolean displayEnabled) {
		Project project = UserToolkit.getParent(Project.class, this);
		lastEvents = new ArrayList<BeliefEvent>();
		for (ExpertNode node : nodes) {
			DecisionNode dNode = (DecisionNode) node;
			State decided = State.NORMAL;
			for (FaultDetector detector : dNode.getDetectors()) {
				MState state = project.getCurrState(detector);
				if (isAlarm(state)) {
					decided = State.ABNORMAL;
					break;
				}
				if (state == null || !state.getName().equals(State.NORMAL.name())) decided = State.UNDECIDED;
			}
			MState prev = currStates.get(dNode);
			if (prev == null || !prev.getName().equals(decided.name())) {
				MState state = new MState(decided.name());
				currStates.put(dNode, state);
				lastEvents.add(new BeliefEvent(dNode, simTime, state));
			}
		}
	}

	/**
	 * @return the changes of the last step, null before the first
	 */
	public ArrayList<BeliefEvent> getLastEvents() {
		return lastEvents;
	}

	/**
	 * @return the node's state now, null before the first step
	 */
	public MState getCurrState(DecisionNode node) {
		return currStates.get(node);
	}
}
