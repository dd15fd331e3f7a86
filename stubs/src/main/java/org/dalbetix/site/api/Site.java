/*
 * Stand-in for the host platform's site (worksite): its title.
 */
package org.dalbetix.site.api;

public class Site
{
	private String title;

	public Site(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}
}
