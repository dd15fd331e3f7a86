/*
 * The key and direction a report list is sorted by.
 */
package org.dalbetix.gmt.tool.util;

public class Sort {

	String sort;

	boolean ascending;

	public Sort(String sort, boolean ascending) {
		this.sort = sort;
		this.ascending = ascending;
	}

	public String getSort() {
		return sort;
	}

	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Sorts by the key: ascending for a new key, in the other direction when it is the key already
	 * in use.
	 */
	public String sortBy(String key) {
		ascending = key.equals(sort) ? !ascending : true;
		sort = key;
		return null;
	}
}
