/*
 * Stand-in for the host platform's user: the names the GMT shows.
 */
package org.dalbetix.user.api;

public class User
{
	private String eid;

	private String firstName;

	private String lastName;

	public User(String eid, String firstName, String lastName)
	{
		this.eid = eid;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getEid()
	{
		return eid;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
}
