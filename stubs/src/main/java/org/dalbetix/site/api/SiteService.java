/*
 * Stand-in for the host platform's site service: sites kept in memory by id.
 */
package org.dalbetix.site.api;

import java.util.HashMap;
import java.util.Map;

import org.dalbetix.exception.IdUnusedException;

public class SiteService
{
	private Map<String, Site> sites = new HashMap<String, Site>();

	public void addSite(String id, String title)
	{
		sites.put(id, new Site(title));
	}

	public Site getSite(String id) throws IdUnusedException
	{
		Site site = sites.get(id);
		if (site == null) {
			throw new IdUnusedException(id);
		}
		return site;
	}
}
