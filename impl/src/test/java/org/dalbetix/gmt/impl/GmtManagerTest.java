/*
 * Runs every manager job against a real Spring context and database, and checks each result by
 * reading it back through the manager or, where the manager has no lookup, through a Hibernate
 * template. All tests share one database, so each test works in its own random context, builds its
 * activity and item names from it, and counts only within that context.
 */
package org.dalbetix.gmt.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dalbetix.gmt.api.GmtManager;
import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevel;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.GoalRating;
import org.dalbetix.gmt.api.GoalRatingDetails;
import org.dalbetix.gmt.api.GoalSet;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.api.Rating;
import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * The manager's jobs, each call going through the Spring-wired gmtManager in its own transaction.
 */
public class GmtManagerTest
{
	/**
	 * Wired once in wire, so every test uses the same manager and database.
	 */
	static GmtManager m;

	/** Straight to the database, for what the manager cannot look up by id. */
	static HibernateTemplate db;

	/**
	 * A fresh value for each test, since JUnit builds a new instance for each test method; counts
	 * such as two sets in ctx hold only because no other test writes to this context.
	 */
	String ctx = UUID.randomUUID().toString();

	@BeforeClass
	public static void wire()
	{
		// Needs gmt-context.xml on the class path with beans named gmtManager and
		// gmtSessionFactory; a missing bean fails every test.
		ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext("gmt-context.xml");
		m = (GmtManager)spring.getBean("gmtManager");
		db = new HibernateTemplate((SessionFactory)spring.getBean("gmtSessionFactory"));
	}

	/**
	 * Casts to the implementation to read the id; two calls that return the same id show that an
	 * existing status was found rather than a new one made.
	 */
	String status(Goal goal, GoalDevelopmentalLevelDetails detail, String userId)
	{
		return ((GoalSubmissionStatusImpl)m.getOrCreateGoalSubmissionStatus(goal, detail, userId)).getId();
	}

	/**
	 * Makes a one-level scale in ctx and returns its level as fetched back from the stored scale.
	 */
	GoalDevelopmentalLevelDetails level(String text)
	{
		List<GoalDevelopmentalLevelDetails> details = new ArrayList<GoalDevelopmentalLevelDetails>();
		details.add(new GoalDevelopmentalLevelDetailsImpl(text));
		GoalDevelopmentalLevel level = m.addGoalDevelopmentalLevel("levels", "", details, ctx, "u");
		return ((GoalDevelopmentalLevelImpl)m.getGoalDevelopmentalLevel(level.getId())).getDevelopmentalLevels().get(0);
	}

	@Test
	public void goalSetsAreBuiltSavedListedUpdatedAndRemoved()
	{
		GoalSet published = m.addGoalSet("P", "", true, ctx, "", "");
		// The set and both goals stay unsaved until saveGoalSet stores the goals with the set;
		// their ids are read only after that.
		GoalSet built = m.getNullGoalSet(ctx);
		Goal top = m.addGoalNoSave("top", "", built, null, null);
		Goal sub = m.addGoalNoSave("sub", "", built, top, null);
		m.saveGoalSet(built);
		assertEquals(top.getId(), m.getGoal(sub.getId()).getParentGoal().getId());
		assertEquals(2, m.getGoalSet(built.getId()).getGoals().size());
		// There are two sets in ctx, the published one and the built one, so each published-flag
		// query returns exactly one of them.
		assertEquals(2, m.getGoalSets(ctx).size());
		assertEquals(published.getId(), m.getGoalSets(true, ctx).get(0).getId());
		assertEquals(built.getId(), m.getGoalSets(false, ctx).get(0).getId());
		// At least two, since the unfiltered list also holds the sets of other tests.
		assertTrue(m.getGoalSets().size() >= 2);

		GoalSetImpl changed = (GoalSetImpl)m.getGoalSet(published.getId());
		changed.setTitle("P2");
		m.updateGoalSet(changed);
		assertEquals("P2", m.getGoalSet(published.getId()).getTitle());

		Link link = m.addLink("act" + ctx, sub, "", "", true, false);
		String rating = ((RatingImpl)m.addRating("item", link, "3", null)).getId();
		// The built set is found through the link from the activity to its sub-goal; the same
		// activity in another context finds nothing.
		assertEquals(built.getId(), m.getGoalSets("act" + ctx, ctx).get(0).getId());
		assertTrue(m.getGoalSets("act" + ctx, "other").isEmpty());
		String status = status(top, null, "u1");
		// Removing the set also removes its goals, their links and ratings, and the submission
		// status. The status is checked straight in the database because the manager cannot look
		// one up by id.
		m.removeGoalSet(m.getGoalSet(built.getId()));
		assertNull(db.get(GoalSubmissionStatusImpl.class, status));
		assertNull(m.getGoalSet(built.getId()));
		assertNull(m.getGoal(top.getId()));
		assertNull(m.getGoal(sub.getId()));
		assertTrue(m.getLinks("act" + ctx).isEmpty());
		assertNull(m.getRating(rating));
	}

	@Test
	public void goalsJoinSetAndParentAndLeaveWithDescendantsLinksAndRatings()
	{
		GoalSet set = m.addGoalSet("S", "", false, ctx, "", "");
		// addGoal stores at once, so the id can be read right away, unlike with addGoalNoSave.
		Goal top = m.addGoal("top", "", set, null, null);
		assertNotNull(top.getId());
		Goal sub = m.addGoal("sub", "", set, top, null);
		Goal subSub = m.addGoal("subSub", "", set, sub, null);
		Goal other = m.addGoal("other", "", set, null, null);
		// The objects held here are updated too: the new goal is in the set's goals and in its
		// parent's sub-goals.
		assertTrue(set.getGoals().contains(subSub) && sub.getSubGoals().contains(subSub));
		assertEquals(4, m.getGoalSet(set.getId()).getGoals().size());
		// There are four goals at any depth, of which top and other have no parent.
		assertEquals(2, m.getGoalSet(set.getId()).getTopLevelGoals().size());

		GoalImpl changed = (GoalImpl)m.getGoal(other.getId());
		changed.setTitle("other2");
		m.updateGoal(changed);
		assertEquals("other2", m.getGoal(other.getId()).getTitle());

		Link link = m.addLink("act" + ctx, sub, "", "", true, false);
		String rating = ((RatingImpl)m.addRating("item", link, "3", null)).getId();
		String subRating = ((RatingImpl)m.addRating("item", m.addLink("act" + ctx, subSub, "", "", true, false), "2", null)).getId();
		String status = status(subSub, null, "u1");
		// Removing sub also removes subSub beneath it, the links and ratings of both, and subSub's
		// status. That leaves top and other, with top now childless.
		m.removeGoal(m.getGoal(sub.getId()));
		assertNull(db.get(GoalSubmissionStatusImpl.class, status));
		assertNull(m.getRating(subRating));
		assertNull(m.getGoal(sub.getId()));
		assertNull(m.getGoal(subSub.getId()));
		assertEquals(2, m.getGoalSet(set.getId()).getGoals().size());
		assertTrue(m.getGoal(top.getId()).getSubGoals().isEmpty());
		assertNull(m.getRating(rating));
		assertTrue(m.getLinks("act" + ctx).isEmpty());
	}

	@Test
	public void linksAreFoundCountedUpdatedAndRemovedWithTheirRatings()
	{
		GoalSet set = m.addGoalSet("S", "", false, ctx, "", "");
		Goal goal = m.addGoal("g", "", set, null, null);
		GoalDevelopmentalLevelDetails detail = level("novice");
		String act = "act" + ctx;
		// plain is visible, locked and has no level; leveled is hidden, unlocked and tied to the
		// novice level.
		Link plain = m.addLink(act, goal, "why", "rubric", true, true);
		Link leveled = m.addLink(act, goal, detail, "why2", "rubric2", false, false);
		String plainId = ((LinkImpl)plain).getId();
		String leveledId = ((LinkImpl)leveled).getId();
		// A lookup without a level finds plain, and a lookup with the level finds leveled.
		assertEquals(plainId, ((LinkImpl)m.getLink(act, goal)).getId());
		assertEquals(leveledId, ((LinkImpl)m.getLink(act, goal, detail)).getId());
		assertEquals("novice", m.getLink(leveledId).getDevelopmentalLevelDetail().getDevelopmentalLevelText());
		// With any true both links come back; with false only the visible plain link does. The
		// lookup by activity alone ignores visibility.
		assertEquals(2, m.getLinks(goal, true).size());
		assertEquals(1, m.getLinks(goal, false).size());
		assertEquals(2, m.getLinks(act).size());
		assertEquals(2, m.getLinks(act, true, set).size());
		assertEquals(1, m.getLinks(act, false, set).size());
		assertEquals(2, m.getLinks(act, true, ctx).size());
		assertEquals(1, m.getLinks(act, false, ctx).size());
		// The goal's set lies in ctx, so naming another goal context finds no links.
		assertTrue(m.getLinks(act, true, "other").isEmpty());
		assertEquals(2, m.countLinks(act));
		// Only plain is locked, so exactly one link is counted.
		assertEquals(1, m.countLinks(act, true));

		LinkImpl changed = (LinkImpl)m.getLink(plainId);
		// Exportable starts false after addLink and changes only through setExportable and
		// updateLink.
		changed.setExportable(true);
		m.updateLink(changed);
		assertTrue(m.getLink(plainId).isExportable());

		String rating = ((RatingImpl)m.addRating("item1", plain, "1", null)).getId();
		String leveledRating = ((RatingImpl)m.addRating("item2", leveled, "2", null)).getId();
		assertEquals(rating, ((RatingImpl)m.getRatings(plain).get(0)).getId());
		assertEquals(leveledRating, ((RatingImpl)m.getRatings(leveled).get(0)).getId());
		assertEquals(1, m.getRatings(leveled).size());
		// Removing a link removes only its own ratings; the leveled link and its rating remain.
		m.removeLink(plain);
		assertNull(m.getLink(plainId));
		assertNull(m.getRating(rating));
		assertNotNull(m.getLink(leveledId));
		assertNotNull(m.getRating(leveledRating));
		// A lookup without a level does not fall back to the leveled link once plain is gone.
		assertNull(m.getLink(act, goal));

		// Removes every remaining link of the activity together with its ratings.
		m.removeLinks(act);
		assertEquals(0, m.countLinks(act));
		assertNull(m.getRating(leveledRating));
	}

	@Test
	public void nullArgumentsAreRefused()
	{
		// Each call passes a null that the manager must refuse with IllegalArgumentException: a
		// null goal set, a null activity and goal, a null link, and a null id map.
		List<Runnable> calls = Arrays.<Runnable>asList(() -> m.addGoal("t", "", null, null, null),
				() -> m.addLink(null, null, "", "", true, true), () -> m.addRating("item", null, "1", ""),
				() -> m.transferCopyGoalSet(m.getNullGoalSet(ctx), ctx, null));
		for (Runnable call : calls) {
			try {
				call.run();
				// fail throws an AssertionError, which the catch does not take, so any call that
				// returns normally fails the test.
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void ratingsAreFoundUpdatedAndRemoved()
	{
		GoalSet set = m.addGoalSet("S", "", false, ctx, "", "");
		Link link = m.addLink("act" + ctx, m.addGoal("g", "", set, null, null), "", "", true, false);
		String id = ((RatingImpl)m.addRating("item1" + ctx, link, "3", "fine")).getId();
		m.addRating("item2" + ctx, link, "4", null);
		assertEquals("fine", m.getRating(id).getComment());
		// A rating is found both by its id and by its item and link.
		assertEquals(id, ((RatingImpl)m.getRating("item1" + ctx, link)).getId());
		assertEquals(2, m.getRatings(link).size());

		RatingImpl changed = (RatingImpl)m.getRating(id);
		changed.setRating("5");
		m.updateRating(changed);
		assertEquals("5", m.getRating(id).getRating());

		m.removeRating(m.getRating(id));
		assertNull(m.getRating(id));
		// Removes by item reference alone; since item1's rating was removed above, the link is
		// left with no ratings.
		m.removeRatings("item2" + ctx);
		assertTrue(m.getRatings(link).isEmpty());
	}

	@Test
	public void ratingScaleIsKeptWhileAGoalSetNamesIt()
	{
		List<GoalRatingDetails> details = new ArrayList<GoalRatingDetails>();
		details.add(new GoalRatingDetailsImpl("1"));
		String id = m.addGoalRating("scale", "", details, ctx, "u").getId();
		assertEquals(1, ((GoalRatingImpl)m.getGoalRating(id)).getRatings().size());
		assertEquals(id, m.getAllGoalRatings(ctx).get(0).getId());

		GoalRatingImpl changed = (GoalRatingImpl)m.getGoalRating(id);
		// The entry is added to the fetched scale's own list and stored by updateGoalRating.
		changed.getRatings().add(new GoalRatingDetailsImpl("2"));
		m.updateGoalRating(changed);
		assertEquals(2, ((GoalRatingImpl)m.getGoalRating(id)).getRatings().size());

		// Naming the scale's id in a set blocks its removal: the call returns "exists" and the
		// scale stays until the set is gone, after which removal returns an empty string.
		GoalSet set = m.addGoalSet("S", "", false, ctx, id, "");
		assertEquals(1, m.findAllUsedGoalRatings(id).size());
		assertEquals("exists", m.removeGoalRating(m.getGoalRating(id)));
		assertNotNull(m.getGoalRating(id));
		m.removeGoalSet(set);
		assertEquals("", m.removeGoalRating(m.getGoalRating(id)));
		assertNull(m.getGoalRating(id));
	}

	@Test
	public void developmentalLevelIsKeptWhileAGoalSetNamesIt()
	{
		GoalDevelopmentalLevelDetails detail = level("novice");
		// level made the only scale in ctx, so the first entry is that scale.
		String id = m.getAllGoalDevelopmentalLevels(ctx).get(0).getId();
		assertEquals("novice", m.getGoalDevelopmentalLevelDetail(detail.getId()).getDevelopmentalLevelText());

		GoalDevelopmentalLevelImpl changed = (GoalDevelopmentalLevelImpl)m.getGoalDevelopmentalLevel(id);
		changed.getDevelopmentalLevels().add(new GoalDevelopmentalLevelDetailsImpl("expert"));
		m.updateGoalDevelopmentalLevel(changed);
		assertEquals(2, ((GoalDevelopmentalLevelImpl)m.getGoalDevelopmentalLevel(id)).getDevelopmentalLevels().size());

		GoalSet set = m.addGoalSet("S", "", false, ctx, "", id);
		assertEquals(1, m.findAllUsedGoalDevelopmentalLevels(id).size());
		assertEquals("exists", m.removeGoalDevelopmentalLevel(m.getGoalDevelopmentalLevel(id)));
		m.removeGoalSet(set);
		assertEquals("", m.removeGoalDevelopmentalLevel(m.getGoalDevelopmentalLevel(id)));
		assertNull(m.getGoalDevelopmentalLevel(id));
		// Removing the scale removes its levels as well.
		assertNull(m.getGoalDevelopmentalLevelDetail(detail.getId()));
	}

	@Test
	public void associationsAreDirectedAndAddedOnce()
	{
		m.addAssociation(ctx, "to" + ctx);
		// The repeated add leaves one association, as getAssociatedFrom lists the target only
		// once.
		m.addAssociation(ctx, "to" + ctx);
		m.addAssociation("from" + ctx, "to" + ctx);
		assertEquals(Arrays.asList("to" + ctx), m.getAssociatedFrom(ctx));
		// Both source contexts point to the target, while nothing points to ctx.
		assertEquals(2, m.getAssociatedTo("to" + ctx).size());
		assertTrue(m.getAssociatedTo(ctx).isEmpty());
		// Removal affects only the named pair; the other source remains.
		m.removeAssociation(ctx, "to" + ctx);
		assertTrue(m.getAssociatedFrom(ctx).isEmpty());
		assertEquals(Arrays.asList("from" + ctx), m.getAssociatedTo("to" + ctx));
	}

	@Test
	public void suggestPublishCopiesTheTreeUnpublished()
	{
		// The scale ids here are only strings that the copy must keep as given.
		GoalSet set = m.addGoalSet("S", "d", true, ctx, "scale", "levels");
		m.addGoal("b", "", set, m.addGoal("a", "", set, null, null), null);
		// Copies the set into the target context, unpublished and marked with the suggesting user,
		// keeping both goals in the same parent-child shape; the source context still holds only
		// its own set.
		m.suggestPublish(m.getGoalSet(set.getId()), "teacher", "to" + ctx);

		GoalSet copy = m.getGoalSets("to" + ctx).get(0);
		assertFalse(copy.isPublished());
		assertEquals("teacher", ((GoalSetImpl)copy).getSuggestedBy());
		assertEquals("scale", copy.getGoalRatingId());
		assertEquals(2, copy.getGoals().size());
		Goal top = copy.getTopLevelGoals().iterator().next();
		assertEquals("a", top.getTitle());
		assertEquals("b", top.getSubGoals().iterator().next().getTitle());
		assertEquals(1, m.getGoalSets(ctx).size());
	}

	@Test
	public void transferCopyAddsOnlyGoalsNotYetMapped()
	{
		GoalSet set = m.addGoalSet("S", "d", true, ctx, "", "");
		Goal a = m.addGoal("a", "", set, null, null);
		Map<String, String> ids = new HashMap<String, String>();
		// The map receives source-to-copy ids for the set and for goal a, hence two entries.
		GoalSet copy = m.transferCopyGoalSet(m.getGoalSet(set.getId()), "to" + ctx, ids);
		assertEquals(2, ids.size());
		assertEquals("a", m.getGoal(ids.get(a.getId())).getTitle());

		Goal b = m.addGoal("b", "", m.getGoalSet(set.getId()), m.getGoal(a.getId()), null);
		// With the same map the copy is reused: the target still holds one set, now with a's copy
		// and a new copy of b under it, and a is not copied again.
		assertEquals(copy.getId(), m.transferCopyGoalSet(m.getGoalSet(set.getId()), "to" + ctx, ids).getId());
		assertEquals(1, m.getGoalSets("to" + ctx).size());
		assertEquals(2, m.getGoalSet(copy.getId()).getGoals().size());
		assertEquals(ids.get(a.getId()), m.getGoal(ids.get(b.getId())).getParentGoal().getId());
	}

	@Test
	public void submissionStatusIsCreatedOnceForGoalDetailAndUser()
	{
		Goal goal = m.addGoal("g", "", m.addGoalSet("S", "", false, ctx, "", ""), null, null);
		GoalDevelopmentalLevelDetails detail = level("novice");
		String id = status(goal, detail, "u1");
		// A second request for the same goal, level and user returns the same status; another
		// user, or no level, gets a different one.
		assertEquals(id, status(goal, detail, "u1"));
		assertNotEquals(id, status(goal, detail, "u2"));
		String none = status(goal, null, "u1");
		assertEquals(none, status(goal, null, "u1"));
		assertNotEquals(id, none);

		// No set names the scale, so removal succeeds. It deletes the statuses tied to its level,
		// while the status with no level survives with the same id.
		assertEquals("", m.removeGoalDevelopmentalLevel(m.getAllGoalDevelopmentalLevels(ctx).get(0)));
		assertNull(db.get(GoalSubmissionStatusImpl.class, id));
		assertEquals(none, status(goal, null, "u1"));
	}
}
