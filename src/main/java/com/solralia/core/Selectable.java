package com.solralia.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A configuration value chosen from a list of choices<br/>
 */
public class Selectable<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<T> choices = new ArrayList<T>();
	private int selectedIndex = -1;

	public void addChoice(T choice) {
		choices.add(choice);
	}

	public ArrayList<T> getChoices() {
		return choices;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * @return the selected choice, null when none is selected
	 */
	public T getSelection() {
		return (selectedIndex >= 0 && selectedIndex < choices.size()) ? choices.get(selectedIndex) : null;
	}
}
