/*
 * What both reports share: the report's scope, which the report page takes from the request, and
 * the links that scope covers. The scope names a report type ("0" reports on the goals of the
 * current site, any other value on the activities of an activity context) and at most one of a
 * goal (optionally with a developmental level detail), a goal set or an activity; with none of
 * them the report covers the whole site. The links are computed once and kept until cleanup().
 */
package org.dalbetix.gmt.tool.helper.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalbetix.exception.IdUnusedException;
import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.GoalSet;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.tool.common.BaseBean;
import org.dalbetix.taggable.api.TaggableActivity;

public class BaseReportBean extends BaseBean {

	/**
	 * The request's values by name: reportType, goalSetId, goalId, devLevelDetailId, activityRef
	 * and activityContext. A missing or empty id stands for nothing chosen.
	 */
	Map<String, String> scope = new HashMap<String, String>();

	List<Link> links;

	public Map<String, String> getScope() {
		return scope;
	}

	String given(String name) {
		String value = scope.get(name);
		return value == null || value.length() == 0 ? null : value;
	}

	public String getReportType() {
		return given("reportType") == null ? "0" : given("reportType");
	}

	public Goal getGoal() {
		return given("goalId") == null ? null : getGmtManager().getGoal(given("goalId"));
	}

	public GoalDevelopmentalLevelDetails getDevLevelDetail() {
		return given("devLevelDetailId") == null ? null : getGmtManager()
				.getGoalDevelopmentalLevelDetail(given("devLevelDetailId"));
	}

	public GoalSet getGoalSet() {
		return given("goalSetId") == null ? null : getGmtManager().getGoalSet(given("goalSetId"));
	}

	public TaggableActivity getActivity() {
		return given("activityRef") == null ? null : getTaggingManager().getActivity(
				given("activityRef"), getGmtTaggingProvider());
	}

	public String getActivityContext() {
		return given("activityContext");
	}

	public List<Link> getLinks() {
		if (links == null) {
			links = new ArrayList<Link>();
			Goal goal = getGoal();
			GoalSet goalSet = getGoalSet();
			TaggableActivity activity = getActivity();
			if (goal != null) {
				// With a developmental level detail chosen, only the links at that detail.
				GoalDevelopmentalLevelDetails detail = getDevLevelDetail();
				for (Link link : getGmtManager().getLinks(goal, true)) {
					if (detail == null || (link.getDevelopmentalLevelDetail() != null
							&& link.getDevelopmentalLevelDetail().getId().equals(detail.getId()))) {
						links.add(link);
					}
				}
			} else if (goalSet != null) {
				for (Goal setGoal : goalSet.getGoals()) {
					links.addAll(getGmtManager().getLinks(setGoal, true));
				}
			} else if (activity != null) {
				links.addAll(getGmtManager().getLinks(activity.getReference()));
			} else if (getReportType().equals("0")) {
				for (GoalSet siteGoalSet : getGmtManager().getGoalSets(getContext())) {
					for (Goal setGoal : siteGoalSet.getGoals()) {
						links.addAll(getGmtManager().getLinks(setGoal, true));
					}
				}
			} else {
				for (TaggableActivity contextActivity : getTaggingManager().getActivities(
						getActivityContext(), getGmtTaggingProvider())) {
					links.addAll(getGmtManager().getLinks(contextActivity.getReference()));
				}
			}
		}
		return links;
	}

	/**
	 * Drops the links, so the next call computes them from the scope again.
	 */
	public void cleanup() {
		links = null;
	}

	/**
	 * A link as a report shows it: its activity (null when unknown), whether the viewer may view
	 * it, and the title of a site: the activity's for report type "0", else the goal's.
	 */
	public class DecoratedLink {

		Link link;

		boolean view;

		TaggableActivity activity;

		String siteName;

		public DecoratedLink(Link link) {
			this(link, false);
		}

		public DecoratedLink(Link link, boolean view) {
			this.link = link;
			this.view = view;
			activity = getTaggingManager().getActivity(link.getActivityRef(),
					getGmtTaggingProvider());
			String siteId = getReportType().equals("0") ? getTaggingManager().getContext(
					link.getActivityRef()) : link.getGoal().getGoalSet().getContext();
			try {
				siteName = getSiteService().getSite(siteId).getTitle();
			} catch (IdUnusedException iue) {
				siteName = messages.getString("na");
			}
		}

		public Link getLink() {
			return link;
		}

		public boolean isView() {
			return view;
		}

		public TaggableActivity getActivity() {
			return activity;
		}

		public String getSiteName() {
			return siteName;
		}
	}
}
