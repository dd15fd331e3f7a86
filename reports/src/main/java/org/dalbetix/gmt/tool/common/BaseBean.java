/*
 * What every GMT backing bean shares: the services it calls, which the web app hands in, the
 * message bundle, the logger, and the current site and user from the host's session.
 */
package org.dalbetix.gmt.tool.common;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalbetix.exception.IdUnusedException;
import org.dalbetix.gmt.api.GmtManager;
import org.dalbetix.gmt.api.GmtService;
import org.dalbetix.session.api.SessionManager;
import org.dalbetix.site.api.Site;
import org.dalbetix.site.api.SiteService;
import org.dalbetix.taggable.api.TaggingManager;
import org.dalbetix.taggable.api.TaggingProvider;
import org.dalbetix.user.api.UserDirectoryService;

/**
 * Holds the services a report bean is given through its setters, and reads the current site and
 * user from the session manager on each call rather than keeping them. getSite chains the two by
 * looking up the current site id through the site service. The session manager must be set before
 * getContext, getUserId or getSite is called, since each of them dereferences it.
 */
public class BaseBean {

	/** The bundle the web app also registers for its pages. */
	public static final String BUNDLE = "org.dalbetix.gmt.tool.bundle.Messages";

	/**
	 * Loaded once per bean, at construction, for the default locale; ResourceBundle.getBundle
	 * throws MissingResourceException when no bundle of this name is on the classpath, so
	 * construction then fails.
	 */
	protected ResourceBundle messages = ResourceBundle.getBundle(BUNDLE);

	/**
	 * getClass() gives the runtime class, so a subclass such as a report bean logs under its own
	 * name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	GmtManager gmtManager;

	GmtService gmtService;

	TaggingManager taggingManager;

	TaggingProvider gmtTaggingProvider;

	SiteService siteService;

	UserDirectoryService userDirectoryService;

	SessionManager sessionManager;

	public GmtManager getGmtManager() {
		return gmtManager;
	}

	public void setGmtManager(GmtManager gmtManager) {
		this.gmtManager = gmtManager;
	}

	public GmtService getGmtService() {
		return gmtService;
	}

	public void setGmtService(GmtService gmtService) {
		this.gmtService = gmtService;
	}

	public TaggingManager getTaggingManager() {
		return taggingManager;
	}

	public void setTaggingManager(TaggingManager taggingManager) {
		this.taggingManager = taggingManager;
	}

	public TaggingProvider getGmtTaggingProvider() {
		return gmtTaggingProvider;
	}

	public void setGmtTaggingProvider(TaggingProvider gmtTaggingProvider) {
		this.gmtTaggingProvider = gmtTaggingProvider;
	}

	public SiteService getSiteService() {
		return siteService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public UserDirectoryService getUserDirectoryService() {
		return userDirectoryService;
	}

	public void setUserDirectoryService(UserDirectoryService userDirectoryService) {
		this.userDirectoryService = userDirectoryService;
	}

	/**
	 * There is no getter, and the field is package-private, so subclasses in other packages reach
	 * the session only through getContext and getUserId.
	 */
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/** The current site. */
	public String getContext() {
		return sessionManager.getCurrentContext();
	}

	/** The current user. */
	public String getUserId() {
		return sessionManager.getCurrentUserId();
	}

	/**
	 * Throws IdUnusedException when the site service knows no site with the current context id.
	 */
	public Site getSite() throws IdUnusedException {
		return siteService.getSite(getContext());
	}
}
