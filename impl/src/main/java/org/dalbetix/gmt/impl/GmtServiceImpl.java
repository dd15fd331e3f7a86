/*
 * Answers permission questions for the current user by handing the session's user id, a permission
 * name and a site context to the security service. The two rating reads of the manager are guarded
 * by the same test. For those reads the site comes from the goal set of the link's goal, not from
 * the activity. All three setters must be called before any other method, since every check goes
 * through the security and session services.
 */
package org.dalbetix.gmt.impl;

import java.util.List;

import org.dalbetix.authz.api.SecurityService;
import org.dalbetix.exception.PermissionException;
import org.dalbetix.gmt.api.GmtManager;
import org.dalbetix.gmt.api.GmtService;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.api.Rating;
import org.dalbetix.session.api.SessionManager;

/**
 * Asks the host's permission service whether the current user holds a GMT permission in a site,
 * and hands on to the GmtManager.
 */
public class GmtServiceImpl implements GmtService
{
	public static final String VIEW_LINKS = "gmt.links.view";

	public static final String VIEW_RATINGS = "gmt.ratings.view";

	public static final String VIEW_OWN_RATINGS = "gmt.ratings.view.own";

	private GmtManager gmtManager;

	private SecurityService securityService;

	private SessionManager sessionManager;

	public void setGmtManager(GmtManager gmtManager)
	{
		this.gmtManager = gmtManager;
	}

	public void setSecurityService(SecurityService securityService)
	{
		this.securityService = securityService;
	}

	public void setSessionManager(SessionManager sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	protected boolean allow(String function, String context)
	{
		return securityService.unlock(sessionManager.getCurrentUserId(), function, context);
	}

	/**
	 * Throws rather than returning false, naming the user, the permission and the goal-set
	 * context, so the manager is only reached once the test has passed.
	 */
	protected void check(String function, Link link) throws PermissionException
	{
		String context = link.getGoal().getGoalSet().getContext();
		if (!allow(function, context)) {
			throw new PermissionException(sessionManager.getCurrentUserId(), function, context);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean allowViewLinks(String activityContext, String goalContext, boolean any)
	{
		// Both tests run before they are combined. With any true, holding the permission only in
		// the activity site yields true; with any false, the same case yields false.
		boolean inActivityContext = allow(VIEW_LINKS, activityContext);
		boolean inGoalContext = allow(VIEW_LINKS, goalContext);
		return any ? inActivityContext || inGoalContext : inActivityContext && inGoalContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean allowViewRatings(String context)
	{
		return allow(VIEW_RATINGS, context);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean allowViewOwnRatings(String context)
	{
		return allow(VIEW_OWN_RATINGS, context);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Rating> getRatings(Link link) throws PermissionException
	{
		check(VIEW_RATINGS, link);
		return gmtManager.getRatings(link);
	}

	/**
	 * {@inheritDoc}
	 */
	public Rating getRating(String itemRef, Link link) throws PermissionException
	{
		// A single item's rating needs only the own-ratings permission, while getRatings needs the
		// separate view-ratings permission.
		check(VIEW_OWN_RATINGS, link);
		return gmtManager.getRating(itemRef, link);
	}
}
