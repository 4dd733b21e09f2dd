package com.solralia.project.utils;

import com.solralia.core.DecisionExpert;
import com.solralia.core.PHMException;
import com.solralia.core.Treeable;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Keeps named experts in the order they were added, and starts them anew when monitoring or the
 * data set starts<br/>
 */
public class Manager<T extends DecisionExpert> implements Treeable, Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<T> elements = new ArrayList<T>();
	private transient Object parent;

	public Manager() {
	}

	public Manager(Object parentIn) {
		parent = parentIn;
	}

	public Object getParent() {
		return parent;
	}

	public ArrayList<T> getElements() {
		return elements;
	}

	/**
	 * @return the base name when no element has it, else the base name and the first free number
	 */
	public String generateName(String base) {
		String name = base;
		for (int i = 2; getElement(name) != null; i++) name = base + " " + i;
		return name;
	}

	/**
	 * Adds an element, which gets this manager as its parent
	 */
	public void addElement(T element) {
		elements.add(element);
		element.setParent(this);
	}

	/**
	 * @return the element of that name, null when there is none
	 */
	public T getElement(String name) {
		for (T element : elements) {
			if (element.getName().equals(name)) return element;
		}
		return null;
	}

	@Override
	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
		for (T element : elements) node.add(new DefaultMutableTreeNode(element));
		return node;
	}

	public void monitoringStarted() throws PHMException {
		for (T element : elements) element.restart();
	}

	public void dataSetChanged() throws PHMException {
		for (T element : elements) element.restart();
	}

	/**
	 * The elements keep their last states: there is nothing to stop.
	 */
	public void monitoringStopped() throws PHMException {
	}
}
