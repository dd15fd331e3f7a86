/*
 * Builds one in-memory host once for all tests and checks both report beans against it. store()
 * registers the host's services as singletons in a parent context and loads gmt-context.xml as a
 * child context, so the GMT beans and the tests fetch those services by name. It then records a
 * goal set, goals, a developmental level, links and ratings through gmtManager, and keeps their
 * generated ids in static fields. join hands each new bean the seven services and a scope, as the
 * web app does. Every bean shares one SessionManager, so each join also changes the current user
 * for any bean that reads it afterwards.
 */
package org.dalbetix.gmt.tool.helper.reports;

import static org.dalbetix.gmt.impl.GmtServiceImpl.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dalbetix.authz.api.SecurityService;
import org.dalbetix.exception.PermissionException;
import org.dalbetix.gmt.api.GmtManager;
import org.dalbetix.gmt.api.GmtService;
import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.GoalSet;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.impl.GoalDevelopmentalLevelDetailsImpl;
import org.dalbetix.gmt.impl.GoalDevelopmentalLevelImpl;
import org.dalbetix.gmt.impl.LinkImpl;
import org.dalbetix.gmt.tool.helper.reports.BaseReportBean.DecoratedLink;
import org.dalbetix.gmt.tool.helper.reports.RatingsReportBean.DecoratedRating;
import org.dalbetix.gmt.tool.util.Sort;
import org.dalbetix.session.api.SessionManager;
import org.dalbetix.site.api.SiteService;
import org.dalbetix.taggable.api.TaggableActivity;
import org.dalbetix.taggable.api.TaggableActivityProducer;
import org.dalbetix.taggable.api.TaggableItem;
import org.dalbetix.taggable.api.TaggingManager;
import org.dalbetix.taggable.api.TaggingProvider;
import org.dalbetix.user.api.UserDirectoryService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The two reports, as a page and as a download, computed from stored links and ratings,
 * through the beans joined to the Spring-wired services as the web app joins them. The goal set
 * "Writing" of site "goals" has the goal Thesis with the sub-goal Sources; link r1 joins Essay to
 * Thesis, r2 Debate to Thesis at the level Novice, r3 an unknown activity to Sources.
 */
public class ReportsTest {

	/**
	 * This is the child context: getBean falls back to the parent host context for names the child
	 * itself lacks, such as securityService.
	 */
	static ApplicationContext spring;

	/**
	 * Shared by the host and every bean; store fixes its context to "goals", and join overwrites
	 * its current user.
	 */
	static SessionManager session = new SessionManager();

	static String setId, thesisId, noviceId;

	/**
	 * This runs once before all tests, and anything it stores stays in the shared services for
	 * every test.
	 */
	@BeforeClass
	public static void store() {
		StaticApplicationContext host = new StaticApplicationContext();
		TaggingManager tags = new TaggingManager();
		TaggableActivity essay = new TaggableActivity("/a/1", "acts", "Essay", new TaggableActivityProducer("Assignments", true));
		TaggableActivity debate = new TaggableActivity("/f/1", "acts", "Debate", new TaggableActivityProducer("Forums", false));
		tags.addActivity(essay);
		tags.addActivity(debate);
		tags.addItem(new TaggableItem("/i/1", essay, "u1"));
		tags.addItem(new TaggableItem("/i/2", essay, "u2"));
		tags.addItem(new TaggableItem("/i/3", debate, "u1"));
		// No user "ghost" exists in the directory, so this item's rating is shown with "na" for
		// user name, last name and first name in ratingsReportPage.
		tags.addItem(new TaggableItem("/i/4", essay, "ghost"));
		SiteService sites = new SiteService();
		sites.addSite("goals", "Goal Site");
		sites.addSite("acts", "Activity Site");
		UserDirectoryService users = new UserDirectoryService();
		users.addUser("u1", "jdoe", "Jane", "Doe");
		users.addUser("u2", "asmith", "Al", "Smith");
		// The grants take the order user, function, site. The teacher may view links and all
		// ratings in "goals", u1 may view all ratings and its own, u2 only its own, and any other
		// user nothing.
		SecurityService security = new SecurityService();
		security.grant("teacher", VIEW_LINKS, "goals");
		security.grant("teacher", VIEW_RATINGS, "goals");
		security.grant("u1", VIEW_RATINGS, "goals");
		security.grant("u1", VIEW_OWN_RATINGS, "goals");
		security.grant("u2", VIEW_OWN_RATINGS, "goals");
		// Every bean's getContext returns "goals", so a site-wide goal report walks the goal sets
		// of "goals".
		session.setCurrentContext("goals");
		// These are name and object pairs, stepped through two at a time below; the names are the
		// ones join and the tests later pass to getBean.
		Object[] beans = {"taggingManager", tags, "gmtTaggingProvider", new TaggingProvider(), "siteService", sites,
				"userDirectoryService", users, "securityService", security, "sessionManager", session};
		for (int i = 0; i < beans.length; i += 2) {
			host.getBeanFactory().registerSingleton((String) beans[i], beans[i + 1]);
		}
		host.refresh();
		spring = new ClassPathXmlApplicationContext(new String[] {"gmt-context.xml"}, host);

		GmtManager gmt = (GmtManager) spring.getBean("gmtManager");
		GoalSet set = gmt.addGoalSet("Writing", "", true, "goals", "", "");
		Goal thesis = gmt.addGoal("Thesis", "", set, null, null);
		// Sources is a sub-goal of Thesis in the same set. A goal-set report includes its link r3,
		// giving a total of 3, but a report on Thesis alone does not: linksReportDownload ends
		// after Thesis's own two links.
		Goal sources = gmt.addGoal("Sources", "", set, thesis, null);
		List<GoalDevelopmentalLevelDetails> levels = new ArrayList<GoalDevelopmentalLevelDetails>();
		levels.add(new GoalDevelopmentalLevelDetailsImpl("Novice"));
		String levelsId = gmt.addGoalDevelopmentalLevel("Levels", "", levels, "goals", "teacher").getId();
		// The detail is read back from the stored level, so noviceId is the id that links carry
		// and that BaseReportBean compares against devLevelDetailId.
		GoalDevelopmentalLevelDetails novice = ((GoalDevelopmentalLevelImpl) gmt.getGoalDevelopmentalLevel(levelsId))
				.getDevelopmentalLevels().get(0);
		// Judging by the expected download rows, these arguments are the rationale "b", the rubric
		// "r1", then true for visible and false for exportable.
		Link essayThesis = gmt.addLink("/a/1", thesis, "b", "r1", true, false);
		Link debateThesis = gmt.addLink("/f/1", thesis, novice, "a", "r2", false, false);
		// No activity "/x/1" exists in the tagging manager, so this link's DecoratedLink has a
		// null activity.
		LinkImpl unknownSources = (LinkImpl) gmt.addLink("/x/1", sources, "c", "r3", true, false);
		// Only r3 is made exportable, which is why sorting by exportable in descending order puts
		// r3 first.
		unknownSources.setExportable(true);
		gmt.updateLink(unknownSources);
		// Thesis's Essay link gets four ratings: 9 and 10 on the items of u1 and u2, 3 on the
		// ghost's item, and 5 on "/i/9", which no item has. Debate gets only 2, on u1's item.
		gmt.addRating("/i/1", essayThesis, "9", "fine");
		gmt.addRating("/i/2", essayThesis, "10", "best");
		gmt.addRating("/i/4", essayThesis, "3", "ghost's");
		gmt.addRating("/i/9", essayThesis, "5", "unknown item");
		gmt.addRating("/i/3", debateThesis, "2", "first try");
		setId = set.getId();
		thesisId = thesis.getId();
		noviceId = novice.getId();
	}

	/** A bean with its services from Spring, as faces-config hands them in, and the given scope. */
	static <T extends BaseReportBean> T join(T bean, String user, String... scope) {
		// The current user is set before the services are handed in, so every bean sees the user
		// it was joined with until the next join.
		session.setCurrentUserId(user);
		for (String name : new String[] {"gmtManager", "gmtService", "taggingManager", "gmtTaggingProvider",
				"siteService", "userDirectoryService", "sessionManager"}) {
			// BeanWrapperImpl calls the public setters; it needs only a writable property, which
			// is why sessionManager, with no getter, still works.
			new BeanWrapperImpl(bean).setPropertyValue(name, spring.getBean(name));
		}
		// The scope is read as name and value pairs; an empty value counts as not chosen.
		for (int i = 0; i < scope.length; i += 2) {
			bean.getScope().put(scope[i], scope[i + 1]);
		}
		return bean;
	}

	/**
	 * Lists the rubrics in display order; trim makes an empty report yield "".
	 */
	static String rubrics(LinksReportBean bean) {
		StringBuilder sb = new StringBuilder();
		for (DecoratedLink dLink : bean.getDecoratedLinks()) {
			sb.append(dLink.getLink().getRubric()).append(' ');
		}
		return sb.toString().trim();
	}

	static String ratings(RatingsReportBean bean) {
		StringBuilder sb = new StringBuilder();
		for (DecoratedRating dRating : bean.getDecoratedRatings()) {
			sb.append(dRating.getRating().getRating()).append(' ');
		}
		return sb.toString().trim();
	}

	static String byRating(RatingsReportBean bean) {
		// The sort is set directly rather than through sortBy, so the result is ascending by
		// rating whatever sort was set before.
		bean.ratingsSort = new Sort("rating", true);
		return ratings(bean);
	}

	/**
	 * Booleans print as true or false, numbers are cut to int (so 9 not 9.0), formulas print as
	 * their text rather than their value, and each cell ends with '|'. cellIterator walks only the
	 * cells that exist.
	 */
	static String row(HSSFSheet sheet, int r) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> cells = sheet.getRow(r).cellIterator(); cells.hasNext();) {
			HSSFCell cell = (HSSFCell) cells.next();
			int type = cell.getCellType();
			sb.append(type == HSSFCell.CELL_TYPE_BOOLEAN ? "" + cell.getBooleanCellValue()
					: type == HSSFCell.CELL_TYPE_NUMERIC ? "" + (int) cell.getNumericCellValue()
					: type == HSSFCell.CELL_TYPE_FORMULA ? cell.getCellFormula()
					: cell.getRichStringCellValue().getString()).append('|');
		}
		return sb.toString();
	}

	/**
	 * The body must hold a complete workbook, so this is called only after download() has written
	 * it.
	 */
	static HSSFSheet sheet(ByteArrayOutputStream body) throws Exception {
		return new HSSFWorkbook(new ByteArrayInputStream(body.toByteArray())).getSheetAt(0);
	}

	@Test
	public void linksReportPage() throws Exception {
		LinksReportBean links = join(new LinksReportBean(), "teacher", "reportType", "0", "goalSetId", setId);
		RatingsReportBean ratings = join(new RatingsReportBean(), "teacher", "reportType", "0", "goalId", thesisId);
		assertEquals("Goal Links Report - Writing", links.getPageTitle().getValue());
		assertEquals("The links of activities to the goals of this site.", links.getPageInstr().getValue());
		assertEquals(3, links.getLinksPager().getTotal());
		assertEquals("r2 r1 r3", rubrics(links));
		DecoratedLink debate = links.getDecoratedLinks().get(0);
		assertTrue(debate.isView());
		assertEquals("Activity Site", debate.getSiteName());
		assertNull(links.getDecoratedLinks().get(2).getActivity());
		// u2 lacks VIEW_LINKS in "goals", so its first link is not viewable; this join also makes
		// u2 the current user from here on.
		assertFalse(join(new LinksReportBean(), "u2", "goalSetId", setId).getDecoratedLinks().get(0).isView());

		ratings.getDecoratedRatings();
		Faces.request(links, ratings);
		assertEquals("back", links.back());
		assertNull(links.dLinks);
		assertNull(ratings.dRatings);
	}

	@Test
	public void linksReportDownload() throws Exception {
		// Report type "1" yields the Activity title, while goalId still picks Thesis's links.
		LinksReportBean links = join(new LinksReportBean(), "teacher", "reportType", "1", "goalId", thesisId);
		ByteArrayOutputStream body = Faces.request(links, null);
		links.download();
		HSSFSheet sheet = sheet(body);
		assertEquals("Activity Links Report - Thesis|", row(sheet, 1));
		assertEquals(1, sheet.getNumMergedRegions());
		assertEquals("Activity|Activity Type|Goal Worksite|Goal Set|Goal|Developmental Level|Rubric|Rationale"
				+ "|Exportable|Visible|", row(sheet, 3));
		assertEquals("Debate|Forums|Goal Site|Writing|Thesis|Novice|r2|a|false|false|", row(sheet, 4));
		assertEquals("Essay|Assignments|Goal Site|Writing|Thesis|-|r1|b|false|true|", row(sheet, 5));
		// Only rows 4 and 5 hold data: r2 and r1, with Sources' r3 left out.
		assertNull(sheet.getRow(6));
	}

	@Test
	public void ratingsReportPage() throws Exception {
		RatingsReportBean ratings = join(new RatingsReportBean(), "teacher", "reportType", "0", "goalId", thesisId);
		assertEquals("Goal Ratings Report - Thesis", ratings.getPageTitle().getValue());
		assertEquals("The ratings of items against the links to the goals of this site.",
				ratings.getPageInstr().getValue());
		// 4 = Essay's four ratings. Debate's 2 is missing, since its producer does not give the
		// tool all items and the teacher owns none of its items.
		assertEquals(4, ratings.getRatingsPager().getTotal());
		ratings.getRatingsSort().sortBy("rating");
		StringBuilder rows = new StringBuilder();
		for (DecoratedRating dRating : ratings.getDecoratedRatings()) {
			rows.append(dRating.getUserName() + " " + dRating.getLastName() + " " + dRating.getFirstName() + " "
					+ dRating.getRating().getRating() + ", ");
		}
		assertEquals("na na na 3, na na na 5, jdoe Doe Jane 9, asmith Smith Al 10, ", rows.toString());

		// An unjoined LinksReportBean is enough here, since only the ratings bean's back() is
		// under test.
		Faces.request(new LinksReportBean(), ratings);
		assertEquals("back", ratings.back());
		assertNull(ratings.dRatings);
		// The scope is read on every call, so changing reportType changes the instructions at
		// once, without a cleanup.
		ratings.getScope().put("reportType", "1");
		assertEquals("The ratings of items against the links of this site's activities.", ratings.getPageInstr().getValue());
	}

	@Test
	public void ratingsReportDownload() throws Exception {
		RatingsReportBean ratings = join(new RatingsReportBean(), "teacher", "reportType", "0", "goalId", thesisId);
		ratings.getRatingsSort().sortBy("rating");
		ByteArrayOutputStream body = Faces.request(null, ratings);
		ratings.download();
		HSSFSheet sheet = sheet(body);
		assertEquals("Goal Ratings Report - Thesis|", row(sheet, 1));
		assertEquals("Activity Worksite|Activity|Activity Type|Goal Set|Goal|Developmental Level|Last Name"
				+ "|First Name|User Name|Rating|Comment|", row(sheet, 3));
		// Sorted ascending by rating 3, 5, 9, 10, the data fill rows 4 to 7; 9 is therefore at row
		// 6.
		assertEquals("Activity Site|Essay|Assignments|Writing|Thesis|-|Doe|Jane|jdoe|9|fine|", row(sheet, 6));
		// AVERAGE names each data cell rather than a range; Excel numbers rows from 1, so rows 4
		// to 7 are J5 to J8.
		assertEquals("AVERAGE(J5,J6,J7,J8)|", row(sheet, 8));

		// More than 30 ratings, with an activity, goal set and permission of their own.
		GmtManager gmt = (GmtManager) spring.getBean("gmtManager");
		((TaggingManager) spring.getBean("taggingManager")).addActivity(new TaggableActivity("/a/2", "many", "Many",
				new TaggableActivityProducer("Assignments", true)));
		((SecurityService) spring.getBean("securityService")).grant("teacher", VIEW_RATINGS, "many");
		// The new goal set lives in site "many", so reports scoped to "goals" do not pick up these
		// 32 ratings.
		Goal many = gmt.addGoal("Many", "", gmt.addGoalSet("Many", "", true, "many", "", ""), null, null);
		Link link = gmt.addLink("/a/2", many, "", "", true, false);
		StringBuilder average = new StringBuilder("AVERAGE(J5");
		// For i = 0 the loop adds nothing, since J5 is already there; i = 31 adds J36, so the
		// formula lists 32 cells.
		for (int i = 0; i < 32; i++) {
			gmt.addRating("/m/" + i, link, "" + i, "");
			average.append(i > 0 ? ",J" + (i + 5) : "");
		}
		ratings = join(new RatingsReportBean(), "teacher", "reportType", "0", "goalId", many.getId());
		body = Faces.request(null, ratings);
		ratings.download();
		// With rows 4 to 35 as data, the formula sits in row 36, column J (index 9).
		assertEquals(average + ")", sheet(body).getRow(36).getCell((short) 9).getCellFormula());
	}

	@Test
	public void scopeChoosesTitleAndLinks() {
		// Each case gives the expected title, the expected rubrics, and then scope pairs; c[3] is
		// the reportType value. An unknown goalId falls through to the site-wide report, and the
		// empty context "nowhere" yields no title suffix and no links.
		String[][] cases = {
				{"Goal Links Report - Thesis: Novice", "r2", "reportType", "0", "goalId", thesisId, "devLevelDetailId", noviceId},
				{"Activity Links Report - Debate", "r2", "reportType", "1", "activityRef", "/f/1"},
				{"Goal Links Report - Goal Site", "r1 r2 r3", "reportType", "0", "goalId", "unknown"},
				{"Activity Links Report - Activity Site", "r1 r2", "reportType", "1", "activityContext", "acts"},
				{"Activity Links Report - ", "", "reportType", "1", "activityContext", "nowhere"}};
		for (String[] c : cases) {
			String[] scope = new String[c.length - 2];
			System.arraycopy(c, 2, scope, 0, scope.length);
			LinksReportBean links = join(new LinksReportBean(), "teacher", scope);
			// Sorting by rubric ascending makes the expected rubric lists independent of the
			// default sort.
			links.linksSort = new Sort(LinksReportBean.RUBRIC, true);
			assertEquals(c[0], links.getPageTitle().getValue());
			assertEquals(c[1], rubrics(links));
			assertEquals(c[3].equals("0") ? "The links of activities to the goals of this site."
					: "The links of this site's activities to goals.", links.getPageInstr().getValue());
		}
	}

	@Test
	public void linksSortByEachKey() {
		LinksReportBean links = join(new LinksReportBean(), "teacher", "reportType", "0", "goalSetId", setId);
		String[][] cases = {{"activityTitle", "+", "r2 r1 r3"}, {"activityType", "-", "r3 r2 r1"},
				{"devLevelTitle", "+", "r1 r3 r2"}, {"goalSetTitle", "+", "r1 r2 r3"}, {"goalTitle", "+", "r3 r1 r2"},
				{"rubric", "-", "r3 r2 r1"}, {"rationale", "+", "r2 r1 r3"}, {"exportable", "-", "r3 r1 r2"},
				{"visible", "+", "r2 r1 r3"}, {"worksite", "-", "r3 r1 r2"}, {"", "+", "r2 r1 r3"}};
		for (String[] c : cases) {
			// Each case first renders once sorted by rubric, so that every case starts from the
			// same state. An empty key gives r2 r1 r3, the same order as activityTitle ascending.
			links.linksSort = new Sort("rubric", true);
			rubrics(links);
			links.linksSort = new Sort(c[0], c[1].equals("+"));
			assertEquals(c[0], c[2], rubrics(links));
		}
	}

	@Test
	public void ratingsSortByEachKey() {
		// Joined as u1, the bean shows all five ratings, including 2 on u1's own Debate item,
		// which the teacher does not see.
		RatingsReportBean ratings = join(new RatingsReportBean(), "u1", "reportType", "0", "goalId", thesisId);
		String[][] cases = {{"username", "+", "10 2 9 3 5"}, {"lastName", "+", "2 9 3 5 10"},
				{"firstName", "+", "10 2 9 3 5"}, {"activityTitle", "-", "3 5 9 10 2"},
				{"activityType", "+", "3 5 9 10 2"}, {"goalTitle", "+", "2 3 5 9 10"},
				{"devLevelTitle", "+", "3 5 9 10 2"}, {"rating", "-", "10 9 5 3 2"}, {"worksite", "+", "2 3 5 9 10"},
				{"", "+", "2 3 5 9 10"}};
		for (String[] c : cases) {
			ratings.ratingsSort = new Sort("rating", true);
			ratings(ratings);
			ratings.ratingsSort = new Sort(c[0], c[1].equals("+"));
			assertEquals(c[0], c[2], ratings(ratings));
		}
	}

	@Test
	public void ratingsFollowPermissionsAndProducers() throws Exception {
		// All ratings where the producer lets the tool get all items; a viewer without the view
		// ratings permission sees those of own items; without either permission none.
		assertEquals("3 5 9 10", byRating(join(new RatingsReportBean(), "teacher", "goalId", thesisId)));
		// u2 may view only its own ratings, and its one item "/i/2" carries 10.
		assertEquals("10", byRating(join(new RatingsReportBean(), "u2", "goalId", thesisId)));
		assertEquals("", byRating(join(new RatingsReportBean(), "nobody", "goalId", thesisId)));

		// A permission error on one link leaves the others in the report.
		RatingsReportBean ratings = join(new RatingsReportBean(), "u1", "goalId", thesisId);
		GmtService service = spy(ratings.getGmtService());
		// Every one-argument getRatings call now fails, yet u1's own Debate rating 2 is still
		// expected to appear.
		doThrow(new PermissionException("u1", VIEW_RATINGS, "goals")).when(service).getRatings(any());
		ratings.setGmtService(service);
		assertEquals("2", byRating(ratings));
	}
}
