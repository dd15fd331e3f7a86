/*
 * Holds one goal with its set, parent and sub-goals; the constructor only records the set and
 * parent and does not enter the goal into the collections of either.
 */
package org.dalbetix.gmt.impl;

import java.util.HashSet;
import java.util.Set;

import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalSet;
import org.dalbetix.gmt.api.Rubric;

/**
 * A goal as stored by Hibernate.
 */
public class GoalImpl implements Goal
{
	private String id;

	private String title;

	private String description;

	private Rubric rubric;

	private GoalSet goalSet;

	private Goal parentGoal;

	/**
	 * Starts empty rather than null. Goals hash by identity because equals and hashCode are not
	 * overridden, so membership means the same object.
	 */
	private Set<Goal> subGoals = new HashSet<Goal>();

	protected GoalImpl()
	{
	}

	public GoalImpl(String title, String description, GoalSet goalSet, Goal parentGoal, Rubric rubric)
	{
		this.title = title;
		this.description = description;
		this.goalSet = goalSet;
		this.parentGoal = parentGoal;
		this.rubric = rubric;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Lets an id be given before storage; the id generator then keeps it instead of drawing a new
	 * one.
	 */
	public void setId(String id)
	{
		this.id = id;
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

	public Rubric getRubric()
	{
		return rubric;
	}

	public GoalSet getGoalSet()
	{
		return goalSet;
	}

	public Goal getParentGoal()
	{
		return parentGoal;
	}

	public Set<Goal> getSubGoals()
	{
		return subGoals;
	}
}
