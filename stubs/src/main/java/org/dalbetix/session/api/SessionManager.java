/*
 * Stand-in for the host platform's session: the current user and the current site (context).
 */
package org.dalbetix.session.api;

public class SessionManager
{
	private String currentUserId;

	private String currentContext;

	public String getCurrentUserId()
	{
		return currentUserId;
	}

	public void setCurrentUserId(String currentUserId)
	{
		this.currentUserId = currentUserId;
	}

	public String getCurrentContext()
	{
		return currentContext;
	}

	public void setCurrentContext(String currentContext)
	{
		this.currentContext = currentContext;
	}
}
