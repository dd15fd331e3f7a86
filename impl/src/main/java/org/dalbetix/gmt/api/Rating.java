package org.dalbetix.gmt.api;

/**
 * The rating of an item handed in for an activity, against one of its links.
 */
public interface Rating
{
	public String getItemRef();

	public Link getLink();

	public String getRating();

	public String getComment();
}
