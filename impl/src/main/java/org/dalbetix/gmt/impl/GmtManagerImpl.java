/*
 * Persists and queries goal sets, goals, links between activities and goals, ratings, rating
 * scales, developmental levels, context associations and submission statuses through Spring's
 * Hibernate template. Each goal is added both to its goal set's flat goals collection and to its
 * parent's sub-goal collection, and the recursive copy and detach helpers rely on that pairing.
 * Deletions run child-first: ratings before the links they reference, and links before their goal
 * or goal set. Before the final update or delete, the session is flushed and cleared so it holds
 * no stale copies. Copying between contexts goes through copyGoals, optionally driven by an id map
 * that keeps repeated transfers from duplicating goals.
 */
package org.dalbetix.gmt.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.dalbetix.gmt.api.GmtManager;
import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevel;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.GoalRating;
import org.dalbetix.gmt.api.GoalRatingDetails;
import org.dalbetix.gmt.api.GoalSet;
import org.dalbetix.gmt.api.GoalSubmissionStatus;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.api.Rating;
import org.dalbetix.gmt.api.Rubric;
import org.dalbetix.id.cover.IdManager;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * <p>
 * GmtManager implementation
 * </p>
 */
public class GmtManagerImpl extends HibernateDaoSupport implements GmtManager
{
	/** Named query strings. */
	protected static final String QUERY_GOALSETS_BY_PUBLISHED = "findGoalSetsByPublished";

	/**
	 * Looked up with Session.getNamedQuery, so each QUERY_ value must equal the name of a query in
	 * the Hibernate mappings; a mismatch shows up only when the method using it runs.
	 */
	protected static final String QUERY_GOALSETS = "findGoalSets";

	protected static final String QUERY_GOALSETS_BY_ACTIVITY = "findGoalSetsByActivity";
	
	/**
	 * Serves getLinks when any link is wanted; the visible variant below serves the visible-only
	 * case.
	 */
	protected static final String QUERY_LINKS_BY_GOAL = "findLinksByGoal";

	protected static final String QUERY_LINKS_BY_GOAL_VISIBLE = "findLinksByGoalVisible";

	protected static final String QUERY_RATINGS_BY_LINK = "findRatingsByLink";

	protected static final String QUERY_ALL_GOAL_RATINGS = "getAllGoalRatings";

	protected static final String QUERY_ALL_GOAL_DEVELOPMENTAL_LEVELS = "getAllGoalDevelopmentalLevels";
	
	/**
	 * Both used-by queries back the removal guards: a non-empty result makes removeGoalRating or
	 * removeGoalDevelopmentalLevel refuse to delete.
	 */
	protected static final String QUERY_ALL_USED_GOAL_RATINGS = "findAllUsedGoalRatings";
	
	protected static final String QUERY_ALL_USED_GOAL_DEVELOPMENTAL_LEVELS = "findAllUsedGoalDevelopmentalLevels";
	
	protected static final String QUERY_GOAL_SUB_STATUS_DEV_LEVEL = "findGoalSubmissionStatusWithDevLevel";
		
	/** Named query parameter strings. */
	protected static final String CONTEXT = "context";

	/**
	 * Used as a criteria property name in getRating and as a named-query parameter in getRatings,
	 * so it must match the mapped property of the rating entity.
	 */
	protected static final String LINK = "link";

	/**
	 * Used three ways: as the goal property in criteria, as the alias name for the joined goal,
	 * and as a named-query parameter in getOrCreateGoalSubmissionStatus.
	 */
	protected static final String GOAL = "goal";

	protected static final String GOALSET = "goalSet";

	/**
	 * Resolves only after createAlias(GOAL, GOAL) in getLinks, since it walks from that alias to
	 * the goal's goalSet property.
	 */
	protected static final String GOAL_GOALSET = "goal.goalSet";

	/**
	 * Resolves only through the alias goalSet created on goal.goalSet in the context-based
	 * getLinks.
	 */
	protected static final String GOALSET_CONTEXT = "goalSet.context";

	protected static final String FROM_CONTEXT = "fromContext";

	protected static final String TO_CONTEXT = "toContext";
	
	protected static final String GOAL_ID = "goalId";

	/**
	 * Parameter names for the used-by named queries; each must match the name declared in its
	 * query.
	 */
	protected static final String RATING_ID = "goalRatingId";

	protected static final String DEVELOPMENTAL_LEVEL_ID = "goalDevelopmentalLevelId";

	/**
	 * Both a link property restricted in getLink and a parameter of the submission status query.
	 */
	protected static final String DEVELOPMENTAL_LEVEL_DETAIL = "developmentalLevelDetail";
	
	/**
	 * Also the :activityRef parameter in the bulk deletes of removeLinks, so changing the value
	 * breaks that HQL.
	 */
	protected static final String ACTIVITY_REF = "activityRef";
	
	protected static final String LOCKED = "locked";

	protected static final String PUBLISHED = "published";

	protected static final String VISIBLE = "visible";

	/**
	 * Also the :itemRef parameter in the bulk delete of removeRatings.
	 */
	protected static final String ITEM_REF = "itemRef";

	protected static final String USER_ID = "userId";

	/** Message for null argument exceptions. */
	private static final String NULL_ARG = "Null Argument";

	/**
	 * {@inheritDoc}
	 */
	public void addAssociation(String fromContext, String toContext)
	{
		if (fromContext == null || toContext == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// An association's identity is its pair of contexts: a transient instance built from them
		// serves as the lookup key, so adding the same pair twice saves it only once.
		AssociationImpl association = new AssociationImpl(fromContext, toContext);
		if (getHibernateTemplate().get(AssociationImpl.class, association) == null) {
			getHibernateTemplate().save(new AssociationImpl(fromContext, toContext));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Goal addGoal(String title, String description, GoalSet goalSet, Goal parentGoal, Rubric rubric)
	{
		if (goalSet == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		GoalImpl goal = new GoalImpl(title, description, goalSet, parentGoal, rubric);
		// The new goal joins the set's flat goals collection whatever its depth, and its parent's
		// sub-goals as well; detachGoal and removeGoalSet depend on the set holding every goal.
		goalSet.getGoals().add(goal);
		if (parentGoal != null) {
			parentGoal.getSubGoals().add(goal);
		}
		getHibernateTemplate().save(goal);

		return goal;
	}

	/**
	 * {@inheritDoc}
	 */
	public Goal addGoalNoSave(String title, String description, GoalSet goalSet, Goal parentGoal, Rubric rubric)
	{
		if (goalSet == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		GoalImpl goal = new GoalImpl(title, description, goalSet, parentGoal, rubric);
		// Nothing is saved here, so the identifier is drawn from IdManager up front, letting
		// callers refer to the goal before it is persisted.
		goal.setId(IdManager.createUuid());
		goalSet.getGoals().add(goal);
		if (parentGoal != null) {
			parentGoal.getSubGoals().add(goal);
		}

		return goal;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveGoalSet(GoalSet goalSet)
	{
		getHibernateTemplate().save(goalSet);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GoalSet addGoalSet(String title, String description, boolean published, String context, String goalRatingId, String goalDevelopmentalLevelId)
	{
		GoalSetImpl goalSet = new GoalSetImpl(title, description, context, published, goalRatingId, goalDevelopmentalLevelId);
		getHibernateTemplate().save(goalSet);

		return goalSet;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GoalSet getNullGoalSet(String context)
	{
		// Placeholder with empty title, description and ids, unpublished; this method never saves
		// it.
		return new GoalSetImpl("", "", context, false, "", "");
	}
	

	/**
	 * {@inheritDoc}
	 */
	public Link addLink(String activityRef, Goal goal, String rationale, String rubric, boolean visible, boolean locked)
	{
		// Delegates with no developmental level detail, which getLink(activityRef, goal) matches
		// through its isNull branch.
		return addLink(activityRef, goal, null, rationale, rubric, visible, locked);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Link addLink(String activityRef, Goal goal, GoalDevelopmentalLevelDetails devLevelDetail, String rationale, String rubric, boolean visible, boolean locked)
	{
		if (activityRef == null || goal == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		// Reloads the goal and the optional detail by id through the template, so the new link
		// references those loaded instances rather than the objects the caller passed in.
		Goal freshGoal = (Goal)getHibernateTemplate().get(GoalImpl.class, goal.getId());
		GoalDevelopmentalLevelDetails freshDevLevelDetail = null;
		if (devLevelDetail != null)
		{
			freshDevLevelDetail = (GoalDevelopmentalLevelDetails)getHibernateTemplate().get(GoalDevelopmentalLevelDetailsImpl.class, devLevelDetail.getId());
		}
		LinkImpl link = new LinkImpl(activityRef, freshGoal, freshDevLevelDetail, rationale, rubric, visible, locked);
		getHibernateTemplate().save(link);

		return link;
	}

	/**
	 * {@inheritDoc}
	 */
	public Rating addRating(String itemRef, Link link, String rating, String comment)
	{
		// The comment may be null; item ref, link and rating value are required.
		if (itemRef == null || link == null || rating == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		RatingImpl ratingObj = new RatingImpl(itemRef, link, rating, comment);
		getHibernateTemplate().save(ratingObj);

		return ratingObj;
	}

	/**
	 * Copies without an id map, so every goal in the tree is created anew.
	 */
	protected void copyGoals(Goal oldGoal, Goal parentGoal, GoalSet goalSet) {
		copyGoals(oldGoal, parentGoal, goalSet, null);
	}
	/**
	 * Recursively copies goals from one goal set to another.
	 * 
	 * @param oldGoal the goal to copy to the specified goal set.
	 * @param goalSet the goal set to which the goal should be copied.
	 */
	protected void copyGoals(Goal oldGoal, Goal parentGoal, GoalSet goalSet, Map<String, String> idMap)
	{
		Goal goal = null;
		// With a map, an old goal already copied is reused rather than duplicated; its sub-goals
		// are still visited, so any not yet mapped are added under the reused copy. Example: map
		// {a=x} and goal a has sub-goal b: goal x is fetched, b is copied beneath x, and b is
		// mapped to the new id.
		if (idMap != null && idMap.get(oldGoal.getId()) != null) {
			goal = getGoal(idMap.get(oldGoal.getId()));
		} else {
			// addGoal saves the copy and its id is read straight afterwards for the map, so the
			// saved copy must already carry its identifier.
			goal = addGoal(oldGoal.getTitle(), oldGoal.getDescription(), goalSet, parentGoal, oldGoal.getRubric());
			if (idMap != null) {
				idMap.put(oldGoal.getId(), goal.getId());
			}
		}
		// Recurses with the new or reused copy as parent, rebuilding the tree's shape in the
		// target set.
		for (Goal subGoal : oldGoal.getSubGoals()) {
			copyGoals(subGoal, goal, goalSet, idMap);
		}
	}

	
	/**
	 * Recursively removes references to a goal and all of its children from its set.
	 * 
	 * @param goal the goal to remove.
	 */
	protected void detachGoal(Goal goal)
	{
		// Removes this goal and, recursively, every descendant from the set's flat goals
		// collection; the sub-goal collections themselves are left as they are.
		goal.getGoalSet().getGoals().remove(goal);
		for (Goal subGoal : goal.getSubGoals()) {
			detachGoal(subGoal);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	public int countLinks(final String activityRef)
	{
		if (activityRef == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		// Counts in the database with a row-count projection instead of loading links;
		// uniqueResult yields the single count.
		return (Integer)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Integer doInHibernate(Session session)
			{
				return (Integer)session.createCriteria(LinkImpl.class)
				.add(Restrictions.eq(ACTIVITY_REF, activityRef))
				.setProjection(Projections.rowCount()).uniqueResult();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public int countLinks(final String activityRef, final boolean locked)
	{
		if (activityRef == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		return (Integer)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Integer doInHibernate(Session session)
			{
				// Same count, limited to links whose locked flag equals the argument.
				return (Integer)session.createCriteria(LinkImpl.class)
					.add(Restrictions.eq(ACTIVITY_REF, activityRef))
					.add(Restrictions.eq(LOCKED, locked))
					.setProjection(Projections.rowCount()).uniqueResult();
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getAssociatedFrom(final String context)
	{
		if (context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// TODO Consider using a named query here
		List<AssociationImpl> associations = (List<AssociationImpl>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session)
			{
				// Associations are directional: this collects the toContext of every pair whose
				// fromContext matches, and returns an empty list when none do.
				return session.createCriteria(AssociationImpl.class).add(Restrictions.eq(FROM_CONTEXT, context)).list();
			}
		});
		List<String> toContexts = new ArrayList<String>();
		for (AssociationImpl ass : associations) {
			toContexts.add(ass.getToContext());
		}
		return toContexts;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getAssociatedTo(final String context)
	{
		if (context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// TODO Consider using a named query here
		List<AssociationImpl> associations = (List<AssociationImpl>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session)
			{
				// Mirror of getAssociatedFrom, collecting the fromContext of pairs that point at
				// this context.
				return session.createCriteria(AssociationImpl.class).add(Restrictions.eq(TO_CONTEXT, context)).list();
			}
		});
		List<String> fromContexts = new ArrayList<String>();
		for (AssociationImpl ass : associations) {
			fromContexts.add(ass.getFromContext());
		}
		return fromContexts;
	}

	/**
	 * {@inheritDoc}
	 */
	public Goal getGoal(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// The template's get returns null for an unknown id instead of throwing.
		return (Goal)getHibernateTemplate().get(GoalImpl.class, id);
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalSet getGoalSet(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (GoalSet)getHibernateTemplate().get(GoalSetImpl.class, id);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<GoalSet> getGoalSets(final boolean published, final String context)
	{
		if (context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<GoalSet>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_GOALSETS_BY_PUBLISHED);
				// Both parameters are bound with explicit Hibernate types, so the named query must
				// declare :published and :context.
				q.setParameter(PUBLISHED, Boolean.valueOf(published), Hibernate.BOOLEAN);
				q.setParameter(CONTEXT, context, Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<GoalSet> getGoalSets(final String context)
	{
		if (context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<GoalSet>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_GOALSETS);
				q.setParameter(CONTEXT, context, Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<GoalSet> getGoalSets(final String activityRef, final String context)
	{
		if (activityRef == null || context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<GoalSet>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_GOALSETS_BY_ACTIVITY);
				q.setParameter(ACTIVITY_REF, activityRef, Hibernate.STRING);
				q.setParameter(CONTEXT, context, Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public Link getLink(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		return (Link)getHibernateTemplate().get(LinkImpl.class, id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Link getLink(String activityRef, Goal goal)
	{
		// Matches only the link that has no developmental level detail, not every link for the
		// pair.
		return getLink(activityRef, goal, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Link getLink(final String activityRef, final Goal goal, final GoalDevelopmentalLevelDetails devLevelDetail)
	{
		if (activityRef == null || goal == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		return (Link)getHibernateTemplate().execute(new HibernateCallback()
				    {
						public Object doInHibernate(Session session)
						{
							Criteria c = session.createCriteria(LinkImpl.class)
							.add(Restrictions.eq(ACTIVITY_REF, activityRef))
							.add(Restrictions.eq(GOAL, goal));
							
							// A null detail becomes an isNull restriction because an equality test
							// against null matches no row; this keeps links with and without a
							// detail apart.
							if (devLevelDetail == null)
							{
								c.add(Restrictions.isNull(DEVELOPMENTAL_LEVEL_DETAIL));
							}
							else
							{
								c.add(Restrictions.eq(DEVELOPMENTAL_LEVEL_DETAIL, devLevelDetail));
							}
							
							// uniqueResult returns null when nothing matches and throws when more
							// than one link fits, so at most one link may exist per activity, goal
							// and detail.
							return c.uniqueResult();
						}
				    });
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<GoalRating> getAllGoalRatings(final String context)
	{
		// No null check here: the context is bound into the named query as given.
		return (List<GoalRating>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_ALL_GOAL_RATINGS);
				q.setParameter(CONTEXT, context, Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<Link> getLinks(final Goal goal, final boolean any)
	{
		if (goal == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<Link>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q;
				// any selects every link of the goal; otherwise the visible-only query is used.
				if (any) {
					q = session.getNamedQuery(QUERY_LINKS_BY_GOAL);
				} else {
					q = session.getNamedQuery(QUERY_LINKS_BY_GOAL_VISIBLE);
				}
				q.setParameter(GOAL_ID, goal.getId(), Hibernate.STRING);
				// The context comes from the goal's own set, so the goal must belong to a goal set
				// or this throws a NullPointerException.
				q.setParameter(CONTEXT, goal.getGoalSet().getContext(), Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Link> getLinks(final String activityRef)
	{
		if (activityRef == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<Link>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public List<Link> doInHibernate(Session session) throws HibernateException, SQLException
			{
				// Returns all links for the activity across every goal and context, visible and
				// hidden alike.
				return session.createCriteria(LinkImpl.class).add(Restrictions.eq(ACTIVITY_REF, activityRef)).list();
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Link> getLinks(final String activityRef, final boolean any, final GoalSet goalSet)
	{
		if (activityRef == null || goalSet == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// TODO Make a query out of this.
		return (List<Link>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{

				if (any) {
					// The alias joins each link's goal so the goal.goalSet path can be restricted
					// to the given set.
					return session.createCriteria(LinkImpl.class).createAlias(GOAL, GOAL)
							.add(Restrictions.eq(GOAL_GOALSET, goalSet)).add(Restrictions.eq(ACTIVITY_REF, activityRef)).list();
				} else {
					// Same join, with an added visible = true filter.
					return session.createCriteria(LinkImpl.class).createAlias(GOAL, GOAL)
					.add(Restrictions.eq(GOAL_GOALSET, goalSet)).add(Restrictions.eq(ACTIVITY_REF, activityRef))
					.add(Restrictions.eq(VISIBLE, Boolean.TRUE)).list();

				}

			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Link> getLinks(final String activityRef, final boolean any, final String goalContext)
	{
		if (activityRef == null || goalContext == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// TODO Make a query out of this.
		return (List<Link>)getHibernateTemplate().execute(new HibernateCallback()
		{
			@SuppressWarnings("unchecked")
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				if (any) {
					// Joins through goal.goalSet so the context of the goal's set can be tested;
					// DISTINCT_ROOT_ENTITY keeps one entry per link in the returned list.
					return session.createCriteria(LinkImpl.class).createAlias(GOAL_GOALSET, GOALSET)
							.add(Restrictions.eq(GOALSET_CONTEXT, goalContext)).add(Restrictions.eq(ACTIVITY_REF, activityRef)).setResultTransformer(
									CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
				} else {
					return session.createCriteria(LinkImpl.class).createAlias(GOAL_GOALSET, GOALSET)
							.add(Restrictions.eq(GOALSET_CONTEXT, goalContext)).add(Restrictions.eq(ACTIVITY_REF, activityRef)).add(
									Restrictions.eq(VISIBLE, Boolean.TRUE)).setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

				}

			}
		});
	}

	/**
	 * Loads a rating by id, or returns null when none exists.
	 */
	public Rating getRating(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (Rating)getHibernateTemplate().get(RatingImpl.class, id);
	}

	public Rating getRating(final String itemRef, final Link link)
	{
		if (itemRef == null || link == null) {
			throw new IllegalArgumentException(NULL_ARG);
			}

		return (Rating)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session)
			{
				// At most one rating per item and link is expected, because uniqueResult throws
				// when more than one matches.
				return session.createCriteria(RatingImpl.class)
					.add(Restrictions.eq(ITEM_REF, itemRef))
					.add(Restrictions.eq(LINK, link))
					.uniqueResult();
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	public List<Rating> getRatings(final Link link)
	{
		if (link == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (List<Rating>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				// Matches on the link itself, since links of one activity and goal may differ in
				// their developmental level detail; the named query declares :activityRef, :goalId
				// and :link.
				Query q = session.getNamedQuery(QUERY_RATINGS_BY_LINK);
				q.setParameter(ACTIVITY_REF, link.getActivityRef(), Hibernate.STRING);
				q.setParameter(GOAL_ID, link.getGoal().getId(), Hibernate.STRING);
				q.setParameter(LINK, link);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAssociation(String fromContext, String toContext)
	{
		if (fromContext == null || toContext == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// The context pair again serves as the key; removing a pair that was never added does
		// nothing.
		AssociationImpl association = (AssociationImpl)getHibernateTemplate().get(AssociationImpl.class,
				new AssociationImpl(fromContext, toContext));
		if (association != null) {
			getHibernateTemplate().delete(association);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeGoal(Goal goal)
	{
		if (goal == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// Deletes the goal's submission statuses and its links along with their ratings, ratings
		// first because each rating refers to its link. Then removes each sub-goal the same way, so
		// the statuses and links of every descendant go too, and only then drops the goal and its
		// descendants from the set's goals collection.
		getHibernateTemplate().bulkUpdate("delete GoalSubmissionStatusImpl status where status.goal.id = ?", goal.getId());
		List<Link> links = getLinks(goal, true);
		for (Link link : links) {
			getHibernateTemplate().deleteAll(getRatings(link));
		}
		getHibernateTemplate().deleteAll(links);
		for (Goal subGoal : new ArrayList<Goal>(goal.getSubGoals())) {
			removeGoal(subGoal);
		}
		detachGoal(goal);
		Goal parentGoal = goal.getParentGoal();
		if (parentGoal != null) {
			// Also unhooks the goal from its parent, so neither collection holds it when the set
			// is written back.
			parentGoal.getSubGoals().remove(goal);
		}
		// Flush writes the pending deletes and clear detaches every loaded object; only then is
		// the goal set reattached with update, since updating while another copy of the set sits
		// in the session raises a non-unique object error.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
		getHibernateTemplate().update(goal.getGoalSet());
	}

	/**
	 * {@inheritDoc}
	 */
	public String removeGoalRating(GoalRating goalRating)
	{
		if (goalRating == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// A rating scale that is still referenced is kept and the string exists is returned; an
		// empty string signals that it was deleted, so callers compare against these two values.
		List l = findAllUsedGoalRatings(goalRating.getId());

		if (l.size() > 0) {
			return "exists";
		}

		getHibernateTemplate().delete(goalRating);
		return "";
	}

	/**
	 * Returns whatever rows the used-ratings named query yields for this id; removeGoalRating
	 * reads only the size.
	 */
	public List findAllUsedGoalRatings(final String goalRatingId)
	{
		return (List)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_ALL_USED_GOAL_RATINGS);
				q.setParameter(RATING_ID, goalRatingId, Hibernate.STRING);

				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeGoalSet(GoalSet goalSet)
	{
		if (goalSet == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// getGoals holds every goal, sub-goals included, so one pass reaches all submission
		// statuses and links; ratings are deleted before the links they point to.
		for (Goal goal : goalSet.getGoals()) {
			getHibernateTemplate().bulkUpdate("delete GoalSubmissionStatusImpl status where status.goal.id = ?", goal.getId());
			List<Link> links = getLinks(goal, true);
			for (Link link : links) {
				getHibernateTemplate().deleteAll(getRatings(link));
			}
			getHibernateTemplate().deleteAll(links);
		}
		// Pending deletes are flushed and the session cleared before the set itself is deleted, so
		// its links are already gone from the database.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
		getHibernateTemplate().delete(goalSet);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeLink(Link link)
	{
		if (link == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// Ratings are deleted before their link, then the session is flushed and cleared so the
		// link delete runs after the ratings are written away.
		getHibernateTemplate().deleteAll(getRatings(link));
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
		getHibernateTemplate().delete(link);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeLinks(final String activityRef)
	{
		if (activityRef == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session)
			{
				// Bulk HQL deletes run directly in the database, skip cascades and leave loaded
				// objects in the session untouched; the ratings of the activity's links go first
				// through the subquery, then the links.
				String query = "delete from RatingImpl rating where rating.link.id in (select link.id from LinkImpl link where link.activityRef = :activityRef)";
                session.createQuery(query).setString(ACTIVITY_REF, activityRef).executeUpdate();
                query = "delete LinkImpl link where link.activityRef = :activityRef";
                session.createQuery(query).setString(ACTIVITY_REF, activityRef).executeUpdate();
				return null;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeRating(Rating rating)
	{
		if (rating == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		getHibernateTemplate().delete(rating);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeRatings(final String itemRef)
	{
		if (itemRef == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session)
			{
				// Bulk delete of every rating for the item across all links; Rating objects
				// already loaded are not updated.
				String query = "delete RatingImpl rating where rating.itemRef = :itemRef";
				session.createQuery(query).setString(ITEM_REF, itemRef).executeUpdate();
				return null;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void suggestPublish(GoalSet goalSet, String suggestedBy, String context)
	{
		if (goalSet == null || suggestedBy == null || context == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		// The copy goes into the target context unpublished, keeps the rating and developmental
		// level ids, and records who suggested it.
		GoalSet newGoalSet = new GoalSetImpl(goalSet.getTitle(), goalSet.getDescription(), context, false, 
				goalSet.getGoalRatingId(), goalSet.getGoalDevelopmentalLevelId());
		newGoalSet.setSuggestedBy(suggestedBy);
		// Saved before any goals are copied, because addGoal saves each goal against this set.
		getHibernateTemplate().save(newGoalSet);
		// Starting from top-level goals lets the recursion reach each sub-goal through its parent;
		// with no id map, every call creates fresh copies.
		for (Goal goal : goalSet.getTopLevelGoals()) {
			copyGoals(goal, null, newGoalSet);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GoalSet transferCopyGoalSet(GoalSet goalSet, String context, Map<String, String> idMap) 
	{
		if (goalSet == null || context == null || idMap == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		GoalSet newGoalSet = null;
		// idMap carries old-to-new ids across calls: a set already transferred is reloaded instead
		// of recreated, and copyGoals reuses goals already in the map. Example: a first call maps
		// set s to t and maps its goals; a second call with the same map finds t and adds only
		// goals not yet mapped.
		String newGoalSetId = idMap.get(goalSet.getId());
		if (newGoalSetId == null) {
			newGoalSet = addGoalSet(goalSet.getTitle(), goalSet.getDescription(), goalSet.isPublished(), context, goalSet.getGoalRatingId(), goalSet.getGoalDevelopmentalLevelId());
			idMap.put(goalSet.getId(), newGoalSet.getId());
		} else {
			newGoalSet = getGoalSet(newGoalSetId);
		}
		for (Goal goal : goalSet.getTopLevelGoals()) 
		{
			copyGoals(goal, null, newGoalSet, idMap);
		}
		// Writes the target set back after the copies were added to its goals collection.
		getHibernateTemplate().update(newGoalSet);
		return newGoalSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public Goal updateGoal(Goal goal)
	{
		// update reattaches a detached object and schedules it to be written; it fails if a
		// different instance with the same id is already in the session.
		getHibernateTemplate().update(goal);
		return goal;
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalSet updateGoalSet(GoalSet goalSet)
	{
		getHibernateTemplate().update(goalSet);
		return goalSet;
	}

	/**
	 * {@inheritDoc}
	 */
	public Link updateLink(Link link)
	{
		getHibernateTemplate().update(link);
		return link;
	}

	/**
	 * {@inheritDoc}
	 */
	public Rating updateRating(Rating rating)
	{
		getHibernateTemplate().update(rating);
		return rating;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GoalSet> getGoalSets()
	{
		// Loads every goal set regardless of context or published flag.
		return (List<GoalSet>)getHibernateTemplate().loadAll(GoalSet.class);
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalRating getGoalRating(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (GoalRating)getHibernateTemplate().get(GoalRatingImpl.class, id);
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalRating addGoalRating(String goalRatingName, String goalRatingDescription, List<GoalRatingDetails> ratings, String context, String userId)
	{
		// Name and detail list are required; description, context and user may be null.
		if (goalRatingName == null || ratings == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		GoalRatingImpl goalRating = new GoalRatingImpl(goalRatingName, goalRatingDescription, ratings, context, userId);
		getHibernateTemplate().save(goalRating);

		return goalRating;
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalRating updateGoalRating(GoalRating goalRating)
	{
		getHibernateTemplate().update(goalRating);
		return goalRating;
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalDevelopmentalLevel addGoalDevelopmentalLevel(String goalDevelopmentalLevelName, String goalDevelopmentalLevelDescription, List<GoalDevelopmentalLevelDetails> developmentalLevels, String context, String userId)
	{
		if (goalDevelopmentalLevelName == null || developmentalLevels == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}

		GoalDevelopmentalLevelImpl goalDevelopmentalLevel = new GoalDevelopmentalLevelImpl(goalDevelopmentalLevelName, goalDevelopmentalLevelDescription, developmentalLevels, context, userId);
		getHibernateTemplate().save(goalDevelopmentalLevel);

		return goalDevelopmentalLevel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<GoalDevelopmentalLevel> getAllGoalDevelopmentalLevels(final String context)
	{
		// As with rating scales, the context is not checked for null.
		return (List<GoalDevelopmentalLevel>)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_ALL_GOAL_DEVELOPMENTAL_LEVELS);
				q.setParameter(CONTEXT, context, Hibernate.STRING);
				return q.list();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public GoalDevelopmentalLevel getGoalDevelopmentalLevel(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (GoalDevelopmentalLevel)getHibernateTemplate().get(GoalDevelopmentalLevelImpl.class, id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GoalDevelopmentalLevelDetails getGoalDevelopmentalLevelDetail(String id)
	{
		if (id == null) {
			throw new IllegalArgumentException(NULL_ARG);
		}
		return (GoalDevelopmentalLevelDetails)getHibernateTemplate().get(GoalDevelopmentalLevelDetailsImpl.class, id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String removeGoalDevelopmentalLevel(GoalDevelopmentalLevel goalDevelopmentalLevel)
	{
		if (goalDevelopmentalLevel == null)
		{
			throw new IllegalArgumentException(NULL_ARG);
		}

		// Same guard as removeGoalRating: returns exists when any use is found, and an empty
		// string after deleting.
		List l = findAllUsedGoalDevelopmentalLevels(goalDevelopmentalLevel.getId());

		if (l.size() > 0)
		{
			return "exists";
		}

		// The submission statuses that name one of the level's details go with it.
		getHibernateTemplate().bulkUpdate("delete GoalSubmissionStatusImpl status where status.developmentalLevelDetail.id in "
				+ "(select detail.id from GoalDevelopmentalLevelImpl level join level.developmentalLevels detail where level.id = ?)",
				goalDevelopmentalLevel.getId());
		getHibernateTemplate().delete(goalDevelopmentalLevel);
		return "";
	}
	
	public List findAllUsedGoalDevelopmentalLevels(final String goalDevelopmentalLevelId)
	{
		return (List)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_ALL_USED_GOAL_DEVELOPMENTAL_LEVELS);
				q.setParameter(DEVELOPMENTAL_LEVEL_ID, goalDevelopmentalLevelId, Hibernate.STRING);
				return q.list();
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GoalDevelopmentalLevel updateGoalDevelopmentalLevel(GoalDevelopmentalLevel goalDevelopmentalLevel)
	{
		getHibernateTemplate().update(goalDevelopmentalLevel);
		return goalDevelopmentalLevel;
	}
	
	/**
	 * Looks up the status for a goal, detail and user; when none is found, a new one is built and
	 * saved, so a second call returns the saved row. uniqueResult throws if more than one status
	 * matches.
	 */
	public GoalSubmissionStatus getOrCreateGoalSubmissionStatus(final Goal goal, final GoalDevelopmentalLevelDetails devLevelDetail, final String userId)
	{
		GoalSubmissionStatus g = (GoalSubmissionStatus)getHibernateTemplate().execute(new HibernateCallback()
		{
			public Object doInHibernate(Session session) throws HibernateException, SQLException
			{
				Query q = session.getNamedQuery(QUERY_GOAL_SUB_STATUS_DEV_LEVEL);
				// Entity parameters are bound without an explicit type, so Hibernate infers it
				// from the objects; the named query must declare :goal, :developmentalLevelDetail
				// and :userId.
				q.setParameter(GOAL, goal);
				q.setParameter(DEVELOPMENTAL_LEVEL_DETAIL, devLevelDetail);
				q.setParameter(USER_ID, userId, Hibernate.STRING);
				return q.uniqueResult();				
			}
		});
		
		if (g == null)
		{
			g = new GoalSubmissionStatusImpl(goal, devLevelDetail, userId);
			getHibernateTemplate().save(g);
		}
		
		return g;
	}
}
