/*
 * Stand-in for the host platform's user directory: users kept in memory by id.
 */
package org.dalbetix.user.api;

import java.util.HashMap;
import java.util.Map;

public class UserDirectoryService
{
	private Map<String, User> users = new HashMap<String, User>();

	public void addUser(String id, String eid, String firstName, String lastName)
	{
		users.put(id, new User(eid, firstName, lastName));
	}

	public User getUser(String id) throws UserNotDefinedException
	{
		User user = users.get(id);
		if (user == null) {
			throw new UserNotDefinedException(id);
		}
		return user;
	}
}
