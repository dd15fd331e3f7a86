package org.dalbetix.gmt.impl;

import org.dalbetix.gmt.api.GoalRatingDetails;

/**
 * One entry of a rating scale, as stored by Hibernate.
 */
public class GoalRatingDetailsImpl implements GoalRatingDetails
{
	private String id;

	private String ratingText;

	protected GoalRatingDetailsImpl()
	{
	}

	public GoalRatingDetailsImpl(String ratingText)
	{
		this.ratingText = ratingText;
	}
}
