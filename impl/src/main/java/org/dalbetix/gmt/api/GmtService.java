package org.dalbetix.gmt.api;

import java.util.List;

import org.dalbetix.exception.PermissionException;

/**
 * The GMT's permission-checked calls for the current user.
 */
public interface GmtService
{
	/**
	 * Whether the current user may view the links between an activity's site and a goal's site:
	 * holding the permission in either site is enough when any is true, else both are needed.
	 */
	public boolean allowViewLinks(String activityContext, String goalContext, boolean any);

	public boolean allowViewRatings(String context);

	public boolean allowViewOwnRatings(String context);

	/** The ratings of the link, when the user may view ratings in the goal's site. */
	public List<Rating> getRatings(Link link) throws PermissionException;

	/** The item's rating against the link, when the user may view own ratings in the goal's site. */
	public Rating getRating(String itemRef, Link link) throws PermissionException;
}
