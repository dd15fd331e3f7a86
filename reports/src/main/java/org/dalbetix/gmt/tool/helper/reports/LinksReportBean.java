/*
 * A JSF backing bean that lists goal–activity links for a report, shows them sorted and paged, and
 * exports them as an Excel sheet using POI. The report type decides the branch taken throughout:
 * "0" versus any other value picks the title, the instructions and the permission check, while "0"
 * or "1" places the worksite column in the export. The title, instructions, pager, sort and
 * decorated list are built lazily on first access and cached. cleanup() nulls them so they are
 * rebuilt, and back() clears both this bean and RatingsReportBean.
 */
package org.dalbetix.gmt.tool.helper.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.html.HtmlOutputText;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.dalbetix.exception.IdUnusedException;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.tool.common.BaseBean;
import org.dalbetix.gmt.tool.util.Pager;
import org.dalbetix.gmt.tool.util.Sort;

/**
 * Links, report type, goal, goal set, activity, site lookups and messages all come from
 * BaseReportBean.
 */
public class LinksReportBean extends BaseReportBean {

	// =========================================================================
	// Class Variables

	static final String ACTIVITY_TITLE = "activityTitle";
	
	static final String ACTIVITY_TYPE = "activityType";
	
	static final String GOALSET_TITLE = "goalSetTitle";
	
	static final String DEV_LEVEL_TITLE = "devLevelTitle";
	
	static final String GOAL_TITLE = "goalTitle";
	
	static final String RUBRIC = "rubric";
	
	static final String RATIONALE = "rationale";
	
	static final String EXPORTABLE = "exportable";
	
	static final String WORKSITE = "worksite";

	static final String VISIBLE = "visible";
	
	
	// ==========================================================================
	// Instance Variables

	Pager linksPager;

	/**
	 * Null until getLinksSort() creates it, and reset by cleanup().
	 */
	Sort linksSort;

	HtmlOutputText pageTitle;

	HtmlOutputText pageInstr;
	
	/**
	 * Built once from getLinks() and reused until cleanup(); it is re-sorted in place on every
	 * getDecoratedLinks() call.
	 */
	List<DecoratedLink> dLinks;
	
	// ==========================================================================
	// Constructors

	public LinksReportBean() {
		super();
	}

	// ==========================================================================
	// Getter/Setter Methods

	public HtmlOutputText getPageTitle() {
		// The title is computed once. The first non-null of goal, goal set or activity supplies
		// the suffix; otherwise the site title is used. Example: type "0" with a goal and a
		// developmental level gives "<goal> <links_report_title> - <goal title>: <level text>".
		if (pageTitle == null) {
			pageTitle = new HtmlOutputText();
			StringBuffer sb = new StringBuffer();
			sb
					.append(getReportType().equals("0") ? messages
							.getString("goal") : messages
							.getString("activity"));
			sb.append(' ');
			sb.append(messages.getString("links_report_title"));
			sb.append(" - ");
			if (getGoal() != null) {
				sb.append(getGoal().getTitle());
				if (getDevLevelDetail() != null) {
					sb.append(": "
							+ getDevLevelDetail().getDevelopmentalLevelText());
				}
			} else if (getGoalSet() != null) {
				sb.append(getGoalSet().getTitle());
			} else if (getActivity() != null) {
				sb.append(getActivity().getTitle());
			} else {
				// Type "0" uses getSite(); any other type looks the site up from the activity
				// context. On IdUnusedException the error is logged and the title is left ending
				// in " - ".
				try {
					sb.append(getReportType().equals("0") ? getSite()
							.getTitle() : getSiteService().getSite(
							getActivityContext()).getTitle());
				} catch (IdUnusedException iue) {
					logger.error(iue.getMessage(), iue);
				}
			}
			pageTitle.setValue(sb.toString());
		}
		return pageTitle;
	}

	public void setPageTitle(HtmlOutputText pageTitle) {
		this.pageTitle = pageTitle;
	}

	public HtmlOutputText getPageInstr() {
		// Any report type other than "0" gets the activity instructions.
		if (pageInstr == null) {
			pageInstr = new HtmlOutputText();
			pageInstr.setValue(getReportType().equals("0") ? messages
					.getString("goal_links_report_instr") : messages
					.getString("activity_links_report_instr"));
		}
		return pageInstr;
	}

	public void setPageInstr(HtmlOutputText pageInstr) {
		this.pageInstr = pageInstr;
	}

	public Pager getLinksPager() {
		if (linksPager == null) {
			// The link count is read once, when the pager is first created, so it stays fixed
			// until cleanup() clears the pager.
			linksPager = new Pager(getLinks().size(), 0, 20);
		}
		return linksPager;
	}

	public List<DecoratedLink> getDecoratedLinks() {
		if (dLinks == null) {
			dLinks = new ArrayList<DecoratedLink>();
			// Each link is paired with the result of allowViewLinks. For type "0" the arguments
			// are the activity's context, resolved from its reference, and this bean's context.
			// For other types they are the activity context and the context of the goal's goal
			// set.
			for (Iterator iLinks = getLinks().iterator(); iLinks.hasNext();) {
				Link link = (Link) iLinks.next();
				boolean any = false;
				if (getReportType().equals("0")) {
					any = getGmtService().allowViewLinks(
							getTaggingManager().getContext(
									link.getActivityRef()), getContext(), true);
				} else {
					any = getGmtService().allowViewLinks(
							getActivityContext(),
							link.getGoal().getGoalSet().getContext(), true);
				}
				dLinks.add(new DecoratedLink(link, any));
			}
		}
		// Sorting runs on every call, not only when the list is built, so a changed linksSort
		// reorders the cached list without rebuilding it.
		sortLinks(dLinks, getLinksSort());
		return dLinks;
	}

	// =========================================================================
	// General Methods

	public void cleanup() {
		// Nulling each lazy field makes the next getter call recompute it from the current state.
		super.cleanup();
		linksPager = null;
		linksSort = null;
		pageTitle = null;
		pageInstr = null;
		dLinks = null;
	}

	// =========================================================================
	// Control Methods

	public String back() {
		// Fetching RatingsReportBean through an EL binding and cleaning it up means both report
		// pages rebuild their data; "back" is the navigation outcome.
		cleanup();
		FacesContext context = FacesContext.getCurrentInstance();
		ValueBinding vb = context.getApplication().createValueBinding(
				"#{RatingsReportBean}");
		RatingsReportBean rrb = (RatingsReportBean) vb.getValue(context);
		rrb.cleanup();
		return "back";
	}

	public void download() throws IOException {

		// Get the FacesContext.
		FacesContext context = FacesContext.getCurrentInstance();

		// Saves the view state before the response is taken over by the binary download.
		context.getApplication().getStateManager().saveSerializedView(context);

		HttpServletResponse res = (HttpServletResponse) context
				.getExternalContext().getResponse();

		// Construct the response.
		res.setContentType("application/vnd.ms-excel");
		res.setHeader("Content-Disposition",
				"attachment; filename=\"gmt_report.xls\"");
		res.setHeader("Content-transfer-encoding", "binary");
		res.setHeader("Pragma", "anytextexeptno-cache, true");

		// Rows and cells are indexed with short values, as the HSSF calls here take.
		short rowNum = 0;
		short cellNum = 0;

		HSSFWorkbook wb = new HSSFWorkbook();

		HSSFSheet sheet = wb.createSheet(messages.getString("report.title"));

		// Create the column widths
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));
		sheet.setColumnWidth(cellNum++, (short) (20 * 256));

		HSSFFont font = wb.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

		HSSFCellStyle titleStyle = wb.createCellStyle();
		titleStyle.setFont(font);
		titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		HSSFCellStyle headerStyle = wb.createCellStyle();
		headerStyle.setFont(font);
		headerStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		headerStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		headerStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		headerStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

		// Spacer row
		sheet.createRow(rowNum++);
		cellNum = 0;
		// Row 0 is the spacer, and this title row is row 1.
		HSSFRow row = sheet.createRow(rowNum++);
		HSSFCell cell = row.createCell(cellNum++);
		cell.setCellValue((String) getPageTitle().getValue());
		cell.setCellStyle(titleStyle);
		// rowNum has already been incremented, so rowNum - 1 is the title row; the merge spans
		// columns 0 to 8.
		sheet.addMergedRegion(new Region((short) (rowNum - 1), (short) 0,
				(short) (rowNum - 1), (short) 8));

		// Blank row below the title
		sheet.createRow(rowNum++);

		cellNum = 0;
		row = sheet.createRow(rowNum++);

		// The worksite column comes first for type "0" and after activity type for "1"; any other
		// type has no worksite column. The header branches here must match the data-row branches
		// below, or the headers shift out of line with the values.
		if ("0".equals(getReportType())) {
			cell = row.createCell(cellNum++);
			cell.setCellValue(messages.getString("activity") + " "
					+ messages.getString(WORKSITE));
			cell.setCellStyle(headerStyle);
		}

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString("activity"));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString("activity_type"));
		cell.setCellStyle(headerStyle);

		if ("1".equals(getReportType())) {
			cell = row.createCell(cellNum++);
			cell.setCellValue(messages.getString("goal") + " "
					+ messages.getString(WORKSITE));
			cell.setCellStyle(headerStyle);
		}

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString("goalset"));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString("goal"));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString("developmental_level"));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString(RUBRIC));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString(RATIONALE));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString(EXPORTABLE));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(cellNum++);
		cell.setCellValue(messages.getString(VISIBLE));
		cell.setCellStyle(headerStyle);

		// Iterating getDecoratedLinks() makes the exported rows follow the current on-screen sort.
		// The permission flag is not exported.
		for (Iterator iLinks = getDecoratedLinks().iterator(); iLinks.hasNext();) {
			DecoratedLink dLink = (DecoratedLink) iLinks.next();
			cellNum = 0;
			row = sheet.createRow(rowNum++);

			if ("0".equals(getReportType())) {
				cell = row.createCell(cellNum++);
				cell.setCellValue(dLink.getSiteName());
				cell.setCellStyle(cellStyle);
			}

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getActivity().getTitle());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getActivity().getProducer().getName());
			cell.setCellStyle(cellStyle);

			if ("1".equals(getReportType())) {
				cell = row.createCell(cellNum++);
				cell.setCellValue(dLink.getSiteName());
				cell.setCellStyle(cellStyle);
			}

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getLink().getGoal().getGoalSet().getTitle());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getLink().getGoal().getTitle());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			// A link without a developmental level is written as "-".
			if (dLink.getLink().getDevelopmentalLevelDetail() != null) {
				cell.setCellValue(dLink.getLink().getDevelopmentalLevelDetail()
						.getDevelopmentalLevelText());
			} else {
				cell.setCellValue("-");
			}
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getLink().getRubric());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getLink().getRationale());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			// Exportable and visible are written as boolean cells, not text.
			cell.setCellValue(dLink.getLink().isExportable());
			cell.setCellStyle(cellStyle);

			cell = row.createCell(cellNum++);
			cell.setCellValue(dLink.getLink().isVisible());
			cell.setCellStyle(cellStyle);

		}

		// Writing and closing the stream, then calling responseComplete(), stops JSF from
		// rendering a page after the file.
		wb.write(res.getOutputStream());
		res.getOutputStream().close();
		context.responseComplete();
	}

	public Sort getLinksSort() {
		if (linksSort == null) {
			// The empty key matches none of the named keys, so the default sort is by activity
			// title, ascending.
			linksSort = new Sort("", true);
		}
		return linksSort;
	}

	public void sortLinks(List<DecoratedLink> list, final Sort sort) {
		// Descending order is made by swapping the operands, not by negating the result, so every
		// branch below compares link1 to link2.
		Collections.sort(list, new Comparator<DecoratedLink>() {
			public int compare(DecoratedLink o1, DecoratedLink o2) {
				DecoratedLink link1 = null;
				DecoratedLink link2 = null;
				if (sort.isAscending()) {
					link1 = o1;
					link2 = o2;
				} else {
					link2 = o1;
					link1 = o2;
				}
				// A missing activity is compared as the localized "na" text.
				if (sort.getSort().equalsIgnoreCase(ACTIVITY_TITLE)) {
					return (link1.getActivity() != null ? link1.getActivity().getTitle() : 
						messages.getString("na")).compareToIgnoreCase(link2
							.getActivity() != null ? link2.getActivity().getTitle()
							: messages.getString("na"));
				} else if (sort.getSort().equalsIgnoreCase(ACTIVITY_TYPE)) {
					// Compares the producer names of the activities, again using "na" for a
					// missing activity.
					return (link1.getActivity() != null ? link1.getActivity().getProducer().getName() :
						messages.getString("na")).compareToIgnoreCase(link2.getActivity() != null ? link2
						.getActivity().getProducer().getName() : messages.getString("na"));
				} else if (sort.getSort().equalsIgnoreCase(DEV_LEVEL_TITLE)) {
					// A missing developmental level is compared as the empty string, so in
					// ascending order it comes before any non-empty level text.
					if (link1.getLink().getDevelopmentalLevelDetail() == null
							&& link2.getLink().getDevelopmentalLevelDetail() == null) {
						return "".compareToIgnoreCase("");
					} else if (link1.getLink().getDevelopmentalLevelDetail() == null) {
						return "".compareToIgnoreCase(link2.getLink()
								.getDevelopmentalLevelDetail()
								.getDevelopmentalLevelText());
					} else if (link2.getLink().getDevelopmentalLevelDetail() == null) {
						return link1.getLink().getDevelopmentalLevelDetail()
								.getDevelopmentalLevelText().compareToIgnoreCase(
										"");
					} else {
						return link1.getLink().getDevelopmentalLevelDetail()
								.getDevelopmentalLevelText().compareToIgnoreCase(
										link2.getLink()
												.getDevelopmentalLevelDetail()
												.getDevelopmentalLevelText());
					}
				} else if (sort.getSort().equalsIgnoreCase(GOALSET_TITLE)) {
					// Goal set and goal titles are read without null checks, so every link is
					// expected to carry a goal with a goal set.
					return link1.getLink().getGoal().getGoalSet().getTitle()
							.compareToIgnoreCase(
									link2.getLink().getGoal().getGoalSet()
											.getTitle());
				} else if (sort.getSort().equalsIgnoreCase(GOAL_TITLE)) {
					return link1.getLink().getGoal().getTitle()
							.compareToIgnoreCase(link2.getLink().getGoal().getTitle());
				} else if (sort.getSort().equalsIgnoreCase(RUBRIC)) {
					return link1.getLink().getRubric().compareToIgnoreCase(
							link2.getLink().getRubric());
				} else if (sort.getSort().equalsIgnoreCase(RATIONALE)) {
					return link1.getLink().getRationale().compareToIgnoreCase(
							link2.getLink().getRationale());
				} else if (sort.getSort().equalsIgnoreCase(EXPORTABLE)) {
					// Boolean.compareTo orders false before true.
					return (Boolean.valueOf(link1.getLink().isExportable())).compareTo(Boolean.valueOf(link2
							.getLink().isExportable()));
				} else if (sort.getSort().equalsIgnoreCase(VISIBLE)) {
					return (Boolean.valueOf(link1.getLink().isVisible())).compareTo(Boolean.valueOf(link2
							.getLink().isVisible()));
				} else if (sort.getSort().equalsIgnoreCase(WORKSITE)) {
					// Compares the site names held by the DecoratedLink, which fill the worksite
					// column.
					return link1.getSiteName().compareToIgnoreCase(
							link2.getSiteName());
				}

				// An unrecognised or empty key falls back to ordering by activity title, treating
				// a missing activity as "na".
				return (link1.getActivity() != null ? link1.getActivity()
						.getTitle() : messages.getString("na"))
						.compareToIgnoreCase(link2.getActivity() != null ? link2
								.getActivity().getTitle() : messages
								.getString("na"));
			}
		});
	}
}
