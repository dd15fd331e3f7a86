/*
 * Stand-in for the host platform's permission service: the permissions (functions) each user
 * holds in each site, kept in memory.
 */
package org.dalbetix.authz.api;

import java.util.HashSet;
import java.util.Set;

public class SecurityService
{
	private Set<String> grants = new HashSet<String>();

	public void grant(String userId, String function, String context)
	{
		grants.add(userId + "|" + function + "|" + context);
	}

	public boolean unlock(String userId, String function, String context)
	{
		return grants.contains(userId + "|" + function + "|" + context);
	}
}
