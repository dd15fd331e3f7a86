/*
 * Holds a named rating scale with its entries, owning context and creating user; the id is null
 * until the scale is stored.
 */
package org.dalbetix.gmt.impl;

import java.util.List;

import org.dalbetix.gmt.api.GoalRating;
import org.dalbetix.gmt.api.GoalRatingDetails;

/**
 * A rating scale and its entries, as stored by Hibernate.
 */
public class GoalRatingImpl implements GoalRating
{
	private String id;

	private String name;

	private String description;

	private List<GoalRatingDetails> ratings;

	private String context;

	private String userId;

	protected GoalRatingImpl()
	{
	}

	public GoalRatingImpl(String name, String description, List<GoalRatingDetails> ratings, String context, String userId)
	{
		this.name = name;
		this.description = description;
		this.ratings = ratings;
		this.context = context;
		this.userId = userId;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Returns the held list, so entries added to it are stored by a later updateGoalRating.
	 */
	public List<GoalRatingDetails> getRatings()
	{
		return ratings;
	}
}
