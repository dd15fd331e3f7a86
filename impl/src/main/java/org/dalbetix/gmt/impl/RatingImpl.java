/*
 * Holds an item's rating against one link as a string, with an optional comment; the id is null
 * until the rating is stored.
 */
package org.dalbetix.gmt.impl;

import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.api.Rating;

/**
 * The rating of an item against a link, as stored by Hibernate.
 */
public class RatingImpl implements Rating
{
	private String id;

	private String itemRef;

	private Link link;

	private String rating;

	private String comment;

	protected RatingImpl()
	{
	}

	public RatingImpl(String itemRef, Link link, String rating, String comment)
	{
		this.itemRef = itemRef;
		this.link = link;
		this.rating = rating;
		this.comment = comment;
	}

	public String getId()
	{
		return id;
	}

	public String getItemRef()
	{
		return itemRef;
	}

	public Link getLink()
	{
		return link;
	}

	public String getRating()
	{
		return rating;
	}

	/**
	 * Only the rating value can change after creation; the change is stored by passing the object
	 * to updateRating.
	 */
	public void setRating(String rating)
	{
		this.rating = rating;
	}

	public String getComment()
	{
		return comment;
	}
}
