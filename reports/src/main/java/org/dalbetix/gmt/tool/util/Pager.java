/*
 * The page of a list that a report shows: its first row and size, moved by next and previous.
 */
package org.dalbetix.gmt.tool.util;

public class Pager {

	int total;

	int first;

	int pageSize;

	public Pager(int total, int first, int pageSize) {
		this.total = total;
		this.first = first;
		this.pageSize = pageSize;
	}

	public int getTotal() {
		return total;
	}

	public int getFirst() {
		return first;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String next() {
		if (first + pageSize < total) {
			first += pageSize;
		}
		return null;
	}

	public String previous() {
		first = Math.max(0, first - pageSize);
		return null;
	}
}
