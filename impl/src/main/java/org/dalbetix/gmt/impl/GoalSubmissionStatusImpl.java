package org.dalbetix.gmt.impl;

import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.GoalSubmissionStatus;

/**
 * The submission status of a user for a goal and developmental level detail, as stored by
 * Hibernate.
 */
public class GoalSubmissionStatusImpl implements GoalSubmissionStatus
{
	private String id;

	private Goal goal;

	private GoalDevelopmentalLevelDetails developmentalLevelDetail;

	private String userId;

	protected GoalSubmissionStatusImpl()
	{
	}

	public GoalSubmissionStatusImpl(Goal goal, GoalDevelopmentalLevelDetails devLevelDetail, String userId)
	{
		this.goal = goal;
		this.developmentalLevelDetail = devLevelDetail;
		this.userId = userId;
	}

	public String getId()
	{
		return id;
	}
}
