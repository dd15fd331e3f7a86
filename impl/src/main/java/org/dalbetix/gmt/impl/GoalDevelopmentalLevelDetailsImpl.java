/*
 * Holds the text of one developmental level; no constructor or setter assigns the id, so it stays
 * null until the level has been stored.
 */
package org.dalbetix.gmt.impl;

import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;

/**
 * One level of a developmental level scale, as stored by Hibernate.
 */
public class GoalDevelopmentalLevelDetailsImpl implements GoalDevelopmentalLevelDetails
{
	private String id;

	private String developmentalLevelText;

	protected GoalDevelopmentalLevelDetailsImpl()
	{
	}

	public GoalDevelopmentalLevelDetailsImpl(String developmentalLevelText)
	{
		this.developmentalLevelText = developmentalLevelText;
	}

	public String getId()
	{
		return id;
	}

	public String getDevelopmentalLevelText()
	{
		return developmentalLevelText;
	}
}
