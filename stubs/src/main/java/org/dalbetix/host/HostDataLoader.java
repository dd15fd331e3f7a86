/*
 * Stand-in for the host platform's own data: fills the other stand-ins at start from a plain text
 * file, one record a line, fields separated by '|' (lines starting with '#' and blank lines are
 * skipped):
 *   current|<user id>|<site id>                      the current user and site
 *   site|<site id>|<title>
 *   user|<user id>|<eid>|<first name>|<last name>
 *   producer|<producer id>|<name>|<true when the GMT may get all items>
 *   activity|<reference>|<site id>|<title>|<producer id>
 *   item|<reference>|<activity reference>|<owner user id>
 *   permission|<user id>|<site id>|<permission>
 * An empty file name loads nothing.
 */
package org.dalbetix.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.dalbetix.authz.api.SecurityService;
import org.dalbetix.session.api.SessionManager;
import org.dalbetix.site.api.SiteService;
import org.dalbetix.taggable.api.TaggableActivity;
import org.dalbetix.taggable.api.TaggableActivityProducer;
import org.dalbetix.taggable.api.TaggableItem;
import org.dalbetix.taggable.api.TaggingManager;
import org.dalbetix.user.api.UserDirectoryService;

public class HostDataLoader
{
	public HostDataLoader(String file, SessionManager session, SiteService sites, UserDirectoryService users,
			TaggingManager tags, SecurityService security) throws IOException
	{
		if (file.length() == 0) {
			return;
		}
		Map<String, TaggableActivityProducer> producers = new HashMap<String, TaggableActivityProducer>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] f = line.trim().split("\\|");
			switch (f[0]) {
			case "":
				break;
			case "current":
				session.setCurrentUserId(f[1]);
				session.setCurrentContext(f[2]);
				break;
			case "site":
				sites.addSite(f[1], f[2]);
				break;
			case "user":
				users.addUser(f[1], f[2], f[3], f[4]);
				break;
			case "producer":
				producers.put(f[1], new TaggableActivityProducer(f[2], Boolean.parseBoolean(f[3])));
				break;
			case "activity":
				tags.addActivity(new TaggableActivity(f[1], f[2], f[3], producers.get(f[4])));
				break;
			case "item":
				tags.addItem(new TaggableItem(f[1], tags.getActivity(f[2], null), f[3]));
				break;
			case "permission":
				security.grant(f[1], f[3], f[2]);
				break;
			default:
				if (!f[0].startsWith("#")) {
					throw new IllegalArgumentException(file + ": unknown record " + line);
				}
			}
		}
	}
}
