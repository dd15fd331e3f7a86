package org.dalbetix.gmt.api;

import java.util.List;
import java.util.Map;

/**
 * Stores and queries goal sets, goals, links, ratings, rating scales, developmental levels,
 * context associations and goal submission statuses.
 */
public interface GmtManager
{
	public void addAssociation(String fromContext, String toContext);

	public void removeAssociation(String fromContext, String toContext);

	public List<String> getAssociatedFrom(String context);

	public List<String> getAssociatedTo(String context);

	public Goal addGoal(String title, String description, GoalSet goalSet, Goal parentGoal, Rubric rubric);

	/** Adds the goal to the set without saving it; saveGoalSet stores it with the set. */
	public Goal addGoalNoSave(String title, String description, GoalSet goalSet, Goal parentGoal, Rubric rubric);

	public Goal getGoal(String id);

	public Goal updateGoal(Goal goal);

	public void removeGoal(Goal goal);

	public GoalSet addGoalSet(String title, String description, boolean published, String context, String goalRatingId, String goalDevelopmentalLevelId);

	/** An empty, unsaved goal set of the context. */
	public GoalSet getNullGoalSet(String context);

	public void saveGoalSet(GoalSet goalSet);

	public GoalSet getGoalSet(String id);

	public List<GoalSet> getGoalSets();

	public List<GoalSet> getGoalSets(String context);

	public List<GoalSet> getGoalSets(boolean published, String context);

	/** The goal sets of the context with a goal linked to the activity. */
	public List<GoalSet> getGoalSets(String activityRef, String context);

	public GoalSet updateGoalSet(GoalSet goalSet);

	public void removeGoalSet(GoalSet goalSet);

	public void suggestPublish(GoalSet goalSet, String suggestedBy, String context);

	public GoalSet transferCopyGoalSet(GoalSet goalSet, String context, Map<String, String> idMap);

	public Link addLink(String activityRef, Goal goal, String rationale, String rubric, boolean visible, boolean locked);

	public Link addLink(String activityRef, Goal goal, GoalDevelopmentalLevelDetails devLevelDetail, String rationale, String rubric, boolean visible, boolean locked);

	public Link getLink(String id);

	public Link getLink(String activityRef, Goal goal);

	public Link getLink(String activityRef, Goal goal, GoalDevelopmentalLevelDetails devLevelDetail);

	/** The links of the goal: all of them when any is true, else the visible ones. */
	public List<Link> getLinks(Goal goal, boolean any);

	public List<Link> getLinks(String activityRef);

	public List<Link> getLinks(String activityRef, boolean any, GoalSet goalSet);

	public List<Link> getLinks(String activityRef, boolean any, String goalContext);

	public int countLinks(String activityRef);

	public int countLinks(String activityRef, boolean locked);

	public Link updateLink(Link link);

	public void removeLink(Link link);

	public void removeLinks(String activityRef);

	public Rating addRating(String itemRef, Link link, String rating, String comment);

	public Rating getRating(String id);

	public Rating getRating(String itemRef, Link link);

	public List<Rating> getRatings(Link link);

	public Rating updateRating(Rating rating);

	public void removeRating(Rating rating);

	public void removeRatings(String itemRef);

	public GoalRating addGoalRating(String goalRatingName, String goalRatingDescription, List<GoalRatingDetails> ratings, String context, String userId);

	public GoalRating getGoalRating(String id);

	public List<GoalRating> getAllGoalRatings(String context);

	public GoalRating updateGoalRating(GoalRating goalRating);

	/** Returns "exists" and keeps the scale while a goal set names it, else deletes it and returns "". */
	public String removeGoalRating(GoalRating goalRating);

	public List findAllUsedGoalRatings(String goalRatingId);

	public GoalDevelopmentalLevel addGoalDevelopmentalLevel(String goalDevelopmentalLevelName, String goalDevelopmentalLevelDescription, List<GoalDevelopmentalLevelDetails> developmentalLevels, String context, String userId);

	public GoalDevelopmentalLevel getGoalDevelopmentalLevel(String id);

	public GoalDevelopmentalLevelDetails getGoalDevelopmentalLevelDetail(String id);

	public List<GoalDevelopmentalLevel> getAllGoalDevelopmentalLevels(String context);

	public GoalDevelopmentalLevel updateGoalDevelopmentalLevel(GoalDevelopmentalLevel goalDevelopmentalLevel);

	/** Returns "exists" and keeps the scale while a goal set names it, else deletes it and returns "". */
	public String removeGoalDevelopmentalLevel(GoalDevelopmentalLevel goalDevelopmentalLevel);

	public List findAllUsedGoalDevelopmentalLevels(String goalDevelopmentalLevelId);

	public GoalSubmissionStatus getOrCreateGoalSubmissionStatus(Goal goal, GoalDevelopmentalLevelDetails devLevelDetail, String userId);
}
