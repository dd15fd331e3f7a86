/*
 * Holds a named scale of developmental levels together with its owning context and creating user;
 * the id is null until the scale is stored, since nothing here sets it.
 */
package org.dalbetix.gmt.impl;

import java.util.List;

import org.dalbetix.gmt.api.GoalDevelopmentalLevel;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;

/**
 * A scale of developmental levels and its levels, as stored by Hibernate.
 */
public class GoalDevelopmentalLevelImpl implements GoalDevelopmentalLevel
{
	private String id;

	private String name;

	private String description;

	private List<GoalDevelopmentalLevelDetails> developmentalLevels;

	private String context;

	private String userId;

	protected GoalDevelopmentalLevelImpl()
	{
	}

	public GoalDevelopmentalLevelImpl(String name, String description, List<GoalDevelopmentalLevelDetails> developmentalLevels, String context, String userId)
	{
		this.name = name;
		this.description = description;
		this.developmentalLevels = developmentalLevels;
		this.context = context;
		this.userId = userId;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Returns the held list itself, so a caller can add a level to it and pass the scale to
	 * updateGoalDevelopmentalLevel to store the longer scale, as the test does.
	 */
	public List<GoalDevelopmentalLevelDetails> getDevelopmentalLevels()
	{
		return developmentalLevels;
	}
}
