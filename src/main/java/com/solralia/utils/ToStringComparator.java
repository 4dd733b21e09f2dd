/*
 * Sorts any objects by their string forms; String.valueOf lets null compare as the text "null".
 */
package com.solralia.utils;

import java.util.Comparator;

/**
 * Orders objects by their toString<br/>
 */
public class ToStringComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
