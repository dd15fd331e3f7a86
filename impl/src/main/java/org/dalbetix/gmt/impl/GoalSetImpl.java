/*
 * Holds a goal set's title, description, context and published flag, the ids of the rating scale
 * and developmental level scale it names, who suggested it, and its goals. The scale ids are plain
 * strings, so a set names a scale without holding it, and removing a scale is refused while a set
 * names its id.
 */
package org.dalbetix.gmt.impl;

import java.util.HashSet;
import java.util.Set;

import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalSet;

/**
 * A goal set as stored by Hibernate; goals holds every goal of the set, sub-goals included.
 */
public class GoalSetImpl implements GoalSet
{
	private String id;

	private String title;

	private String description;

	private String context;

	private boolean published;

	private String goalRatingId;

	private String goalDevelopmentalLevelId;

	/**
	 * Left null by the constructor and filled through setSuggestedBy; the test reads it back on a
	 * copy made by suggestPublish.
	 */
	private String suggestedBy;

	private Set<Goal> goals = new HashSet<Goal>();

	protected GoalSetImpl()
	{
	}

	public GoalSetImpl(String title, String description, String context, boolean published, String goalRatingId, String goalDevelopmentalLevelId)
	{
		this.title = title;
		this.description = description;
		this.context = context;
		this.published = published;
		this.goalRatingId = goalRatingId;
		this.goalDevelopmentalLevelId = goalDevelopmentalLevelId;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getContext()
	{
		return context;
	}

	public boolean isPublished()
	{
		return published;
	}

	public String getGoalRatingId()
	{
		return goalRatingId;
	}

	public String getGoalDevelopmentalLevelId()
	{
		return goalDevelopmentalLevelId;
	}

	public String getSuggestedBy()
	{
		return suggestedBy;
	}

	public void setSuggestedBy(String suggestedBy)
	{
		this.suggestedBy = suggestedBy;
	}

	public Set<Goal> getGoals()
	{
		return goals;
	}

	/**
	 * Builds a new set on each call, keeping the goals whose parent is null. For top, sub under
	 * top, subSub under sub and other, it returns top and other. Changing the result leaves goals
	 * untouched.
	 */
	public Set<Goal> getTopLevelGoals()
	{
		Set<Goal> topLevelGoals = new HashSet<Goal>();
		for (Goal goal : goals) {
			if (goal.getParentGoal() == null) {
				topLevelGoals.add(goal);
			}
		}
		return topLevelGoals;
	}
}
