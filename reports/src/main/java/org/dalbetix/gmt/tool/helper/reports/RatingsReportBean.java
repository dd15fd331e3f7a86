/*
 * Builds a report of the ratings given on links between goals and activities, for a paged,
 * sortable page or as an Excel download. getDecoratedRatings gathers the ratings once from the
 * links the base bean supplies, wrapping each in a DecoratedRating that resolves the rated item's
 * owner. It then re-sorts that cached list on every call with the current Sort. Page title and
 * instructions are built lazily, with goal wording when the report type is "0" and activity
 * wording otherwise. download reuses the title and rating list to write a workbook straight to the
 * HTTP response, and cleanup drops the cached state so the next request rebuilds it.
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
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.dalbetix.exception.IdUnusedException;
import org.dalbetix.exception.PermissionException;
import org.dalbetix.gmt.api.Link;
import org.dalbetix.gmt.api.Rating;
import org.dalbetix.gmt.tool.util.Pager;
import org.dalbetix.gmt.tool.util.Sort;
import org.dalbetix.taggable.api.TaggableActivity;
import org.dalbetix.taggable.api.TaggableItem;
import org.dalbetix.user.api.User;
import org.dalbetix.user.api.UserNotDefinedException;

public class RatingsReportBean extends BaseReportBean {

    /**
     * These constants are the sort keys that sortRatings matches, case-insensitively, against
     * Sort.getSort(). USERNAME, RATING and WORKSITE also serve as message keys for the spreadsheet
     * headers.
     */
    static final String ACTIVITY_TITLE = "activityTitle";

    static final String ACTIVITY_TYPE = "activityType";

    static final String GOAL_TITLE = "goalTitle";

    static final String DEV_LEVEL_TITLE = "devLevelTitle";

    static final String WORKSITE = "worksite";

    static final String USERNAME = "username";

    static final String RATING = "rating";

    static final String LAST_NAME = "lastName";

    static final String FIRST_NAME = "firstName";

    // ========== ATTRIBUTES ===========
    Pager ratingsPager;
    /**
     * Created on first access with an empty key, which sortRatings treats as a worksite sort.
     */
    Sort ratingsSort;
    /**
     * Null means the list has not been built yet. cleanup sets it back to null, so the next
     * getDecoratedRatings call queries the services again.
     */
    List<DecoratedRating> dRatings;
    HtmlOutputText pageTitle;
    HtmlOutputText pageInstr;

    // ========== GET/SETTERS ===========
    public HtmlOutputText getPageTitle() {
        // Built once and cached. Later changes to the goal, goal set or activity show up only
        // after cleanup or setPageTitle replaces the component.
        if (pageTitle == null) {
            pageTitle = new HtmlOutputText();

            StringBuffer sb = new StringBuffer();
            sb.append(getReportType().equals("0") ? messages.getString("goal")
                    : messages.getString("activity"));
            sb.append(' ');
            sb.append(messages.getString("ratings_report_title"));
            sb.append(" - ");

            // The first non-null of goal, goal set and activity names the report. With none of
            // them, a site title is used instead.
            if (getGoal() != null)
                sb.append(getGoal().getTitle());
            else if (getGoalSet() != null)
                sb.append(getGoalSet().getTitle());
            else if (getActivity() != null)
                sb.append(getActivity().getTitle());
            else {
                try {
                    // Type "0" uses the current site; any other type looks up the site of the
                    // activity context. If that site id is unknown, the error is logged and the
                    // title ends with " - " and nothing after it.
                    sb.append(getReportType().equals("0") ? getSite().getTitle()
                            : getSiteService().getSite(getActivityContext())
                                    .getTitle());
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

    /**
     * The instruction text is chosen once from the report type on first call and then reused.
     */
    public HtmlOutputText getPageInstr() {
        if (pageInstr == null) {
            pageInstr = new HtmlOutputText();
            pageInstr.setValue(getReportType().equals("0") ? messages
                    .getString("goal_ratings_report_instr") : messages
                    .getString("activity_ratings_report_instr"));
        }

        return pageInstr;
    }

    public void setPageInstr(HtmlOutputText pageInstr) {
        this.pageInstr = pageInstr;
    }

    public Pager getRatingsPager() {
        if (ratingsPager == null) {
            // Sized from the rating count at first access, which also triggers building the list.
            // It is not resized afterwards until cleanup clears both the pager and the list.
            ratingsPager = new Pager(getDecoratedRatings().size(), 0, 20);

        }

        return ratingsPager;
    }

    public Sort getRatingsSort() {
        if (ratingsSort == null)
            ratingsSort = new Sort("", true);

        return ratingsSort;
    }

    public List<DecoratedRating> getDecoratedRatings() {
        // The query runs only while the cache is empty; the sort below runs on every call
        // regardless.
        if (dRatings == null) {
            dRatings = new ArrayList<DecoratedRating>();

            for (Link link : getLinks()) {
                try {
                    // The goal set's context is the scope for both rating-permission checks below.
                    String context = link.getGoal().getGoalSet().getContext();
                    TaggableActivity act = getTaggingManager().getActivity(
                            link.getActivityRef(), getGmtTaggingProvider());

                    // When the activity's producer allows getting all its items and the user may
                    // view ratings in the context, every rating on the link is included.
                    // Otherwise, a user who may view only their own ratings gets those for their
                    // own items, looked up one item at a time. With neither permission, the link
                    // adds nothing.
                    if (act.getProducer().allowGetItems(act,
                            getGmtTaggingProvider())
                            && getGmtService().allowViewRatings(context)) {
                        for (Rating rating : getGmtService().getRatings(link))
                            dRatings.add(new DecoratedRating(rating));
                    } else if (getGmtService().allowViewOwnRatings(context)) {
                        List<TaggableItem> items = act.getProducer()
                                .getItems(act, getUserId(),
                                        getGmtTaggingProvider());

                        for (TaggableItem item : items) {
                            Rating rating = getGmtService().getRating(
                                    item.getReference(), link);

                            // An item that has no rating for this link is skipped rather than
                            // shown as empty.
                            if (rating != null)
                                dRatings.add(new DecoratedRating(rating));
                        }
                    }
                } catch (PermissionException pe) {
                    // A PermissionException while handling one link is logged, and the loop moves
                    // on to the next link. A single denied link therefore leaves the rest of the
                    // report intact.
                    logger.error(pe.getMessage(), pe);
                }
            }
        }

        // Sorting in place on each call means a changed Sort takes effect on the next render
        // without rebuilding the list.
        sortRatings(dRatings, getRatingsSort());

        return dRatings;
    }

    // ========= BACKING BEAN METHODS ===========
    @Override
    public void cleanup() {
        // Clears the pager, sort, ratings, title and instructions so the next request rebuilds
        // them from current data.
        super.cleanup();
        ratingsPager = null;
        ratingsSort = null;
        dRatings = null;
        pageTitle = null;
        pageInstr = null;
    }

    // ========= EVENT LISTENER METHODS =========
    public String back() {
        // Clears this report and also the LinksReportBean, found through its EL binding, so both
        // reload when revisited. The "back" outcome drives the navigation.
        cleanup();

        FacesContext context = FacesContext.getCurrentInstance();
        LinksReportBean lrb = (LinksReportBean) context.getApplication()
                .createValueBinding("#{LinksReportBean}").getValue(context);

        lrb.cleanup();

        return "back";
    }

    public void download() throws IOException {
        FacesContext context = FacesContext.getCurrentInstance();
        // The view state is saved before the response is taken over for the file, because
        // responseComplete at the end skips the normal render phase.
        context.getApplication().getStateManager().saveSerializedView(context);
        HttpServletResponse res = (HttpServletResponse) context
                .getExternalContext().getResponse();
        // These headers make the browser treat the body as an Excel attachment named
        // gmt_report.xls, not as a page.
        res.setContentType("application/vnd.ms-excel");
        res.setHeader("Content-Disposition",
                "attachment; filename=\"gmt_report.xls\"");
        res.setHeader("Content-transfer-encoding", "binary");
        res.setHeader("Pragma", "anytextexeptno-cache, true");

        // POI column widths are in 1/256ths of a character, so 5 * 1024 = 5120 is about 20
        // characters.
        final short DEFAULT_COLUMN_WIDTH = 5 * 1024;
        short r = 0, c = 0;

        HSSFWorkbook wb = new HSSFWorkbook();

        // Set up the detail page
        HSSFSheet sheet = wb.createSheet(messages.getString("report.title"));

        // Set column widths
        // Only the first nine columns get this width. The tenth and eleventh columns keep the
        // sheet default.
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);
        sheet.setColumnWidth(c++, DEFAULT_COLUMN_WIDTH);

        // The bold font is shared by the title and header styles. The body cells get borders but
        // no font of their own.
        HSSFFont font = wb.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

        // create style for the page title
        HSSFCellStyle titleStyle = wb.createCellStyle();
        titleStyle.setFont(font);
        titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

        // create style for the header data
        HSSFCellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFont(font);
        headerStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        headerStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

        // create standard body cell style
        HSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

        // Rows are tracked by r, which always points at the next free row. Here the sheet gets
        // blank row 0.
        sheet.createRow(r++); // blank row

        // print title row
        c = 0;
        HSSFRow row = sheet.createRow(r++);
        HSSFCell cell = row.createCell(c++);
        cell.setCellValue((String) getPageTitle().getValue());
        cell.setCellStyle(titleStyle);
        // By now r has moved past the title row, so r - 1 = 1 merges row 1 across columns 0 to 9.
        sheet.addMergedRegion(new Region(r - 1, (short) 0, r - 1, (short) 9));
        sheet.createRow(r++); // blank row

        // print header row
        c = 0;
        row = sheet.createRow(r++);

        // Type "0" puts the activity's worksite in the first column. Type "1" puts the goal's
        // worksite after the activity type instead. Both read the decorated link's site name, and
        // any other type gets neither column.
        if ("0".equals(getReportType())) {
            cell = row.createCell(c++);
            cell.setCellValue(messages.getString("activity") + ' '
                    + messages.getString(WORKSITE));
            cell.setCellStyle(headerStyle);
        }

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("activity"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("activity_type"));
        cell.setCellStyle(headerStyle);

        if ("1".equals(getReportType())) {
            cell = row.createCell(c++);
            cell.setCellValue(messages.getString("goal") + ' '
                    + messages.getString(WORKSITE));
            cell.setCellStyle(headerStyle);
        }

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("goalset"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("goal"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("developmental_level"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("lastname"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("firstname"));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString(USERNAME));
        cell.setCellStyle(headerStyle);

        // column holding the ratings, averaged in the last row
        short rCol = c;

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString(RATING));
        cell.setCellStyle(headerStyle);

        cell = row.createCell(c++);
        cell.setCellValue(messages.getString("comment"));
        cell.setCellStyle(headerStyle);

        // The formula collects one cell reference per rating row. For a type "0" report with two
        // ratings, the data rows are sheet rows 4 and 5, and it becomes AVERAGE(J5;J6).
        StringBuffer formula = new StringBuffer("AVERAGE(");
        for (Iterator<DecoratedRating> iter = getDecoratedRatings().iterator(); iter
                .hasNext();) {
            // The column counter restarts for each rating, so its cells line up under the header
            // built above.
            c = 0;
            DecoratedRating dRating = iter.next();
            row = sheet.createRow(r++);

            if ("0".equals(getReportType())) {
                cell = row.createCell(c++);
                cell.setCellValue(dRating.getDecoratedLink().getSiteName());
                cell.setCellStyle(cellStyle);
            }

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getDecoratedLink().getActivity()
                    .getTitle());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getDecoratedLink().getActivity()
                    .getProducer().getName());
            cell.setCellStyle(cellStyle);

            if ("1".equals(getReportType())) {
                cell = row.createCell(c++);
                cell.setCellValue(dRating.getDecoratedLink().getSiteName());
                cell.setCellStyle(cellStyle);
            }

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getDecoratedLink().getLink().getGoal()
                    .getGoalSet().getTitle());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getDecoratedLink().getLink().getGoal()
                    .getTitle());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            // A link without developmental level detail shows "-" instead of failing on the
            // missing detail.
            if (dRating.getDecoratedLink().getLink()
                    .getDevelopmentalLevelDetail() != null) {
                cell.setCellValue(dRating.getDecoratedLink().getLink()
                        .getDevelopmentalLevelDetail()
                        .getDevelopmentalLevelText());
            } else {
                cell.setCellValue("-");
            }
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getLastName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getFirstName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getUserName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            // The stored rating text is parsed as an integer so the cell is numeric and can be
            // averaged. Non-numeric text throws NumberFormatException and aborts the download.
            cell.setCellValue(Integer.parseInt(dRating.getRating().getRating()));
            formula.append((char) ('A' + rCol));
            // r was already incremented by createRow, so it equals the spreadsheet's 1-based row
            // number. For example, 0-based row 4 is written as 5.
            formula.append(String.valueOf(r));

            // The separator goes only between references, so the last reference is followed
            // directly by the closing parenthesis.
            if (iter.hasNext())
                formula.append(';');

            cell.setCellStyle(cellStyle);

            cell = row.createCell(c++);
            cell.setCellValue(dRating.getRating().getComment());
            cell.setCellStyle(cellStyle);
        }

        formula.append(')');
        // The average lands one row below the last rating, in the rating column only.
        row = sheet.createRow(r++);
        cell = row.createCell(rCol);
        cell.setCellStyle(cellStyle);
        cell.setCellFormula(formula.toString());

        // Once the workbook is written and the stream closed, responseComplete tells JSF not to
        // render a page over the file.
        wb.write(res.getOutputStream());
        res.getOutputStream().close();

        context.responseComplete();
    }

    /**
     * Sorts the given list in place. Descending order swaps the two operands before comparing
     * instead of negating the result.
     */
    public void sortRatings(List<DecoratedRating> list, final Sort sort) {
        Collections.sort(list, new Comparator<DecoratedRating>() {
            public int compare(DecoratedRating o1, DecoratedRating o2) {
                DecoratedRating r1 = null, r2 = null;
                if (sort.isAscending()) {
                    r1 = o1;
                    r2 = o2;
                } else {
                    r2 = o1;
                    r1 = o2;
                }

                // Keys are matched without regard to case. Text fields compare case-insensitively,
                // so "adams" and "Baker" order as a, B.
                if (sort.getSort().equalsIgnoreCase(USERNAME))
                    return r1.getUserName().compareToIgnoreCase(r2.getUserName());

                else if (sort.getSort().equalsIgnoreCase(ACTIVITY_TITLE)) {
                    // Any exception while reading either activity title makes the pair compare as
                    // equal instead of breaking the sort.
                    try {
                        return r1.getDecoratedLink().getActivity().getTitle()
                                .compareToIgnoreCase(
                                        r2.getDecoratedLink().getActivity()
                                                .getTitle());
                    } catch (Exception e) {
                        return 0;
                    }
                } else if (sort.getSort().equalsIgnoreCase(ACTIVITY_TYPE)) {
                    try {
                        // Activity type means the producer's name, matching the "activity_type"
                        // column in the spreadsheet.
                        return r1.getDecoratedLink().getActivity()
                                .getProducer().getName()
                                .compareToIgnoreCase(
                                        r2.getDecoratedLink().getActivity()
                                                .getProducer().getName());
                    } catch (Exception e) {
                        return 0;
                    }
                } else if (sort.getSort().equalsIgnoreCase(GOAL_TITLE))
                    return r1.getRating().getLink().getGoal().getTitle()
                            .compareToIgnoreCase(
                                    r2.getRating().getLink().getGoal()
                                            .getTitle());
                else if (sort.getSort().equalsIgnoreCase(DEV_LEVEL_TITLE)) {

                    // A link without developmental level detail compares as empty text, so in
                    // ascending order it comes before any level text.
                    if (r1.getRating().getLink().getDevelopmentalLevelDetail() == null
                            && r2.getRating().getLink()
                                    .getDevelopmentalLevelDetail() == null)
                        return "".compareToIgnoreCase("");
                    else if (r1.getRating().getLink()
                            .getDevelopmentalLevelDetail() == null)
                        return "".compareToIgnoreCase(r2.getRating().getLink()
                                .getDevelopmentalLevelDetail()
                                .getDevelopmentalLevelText());
                    else if (r2.getRating().getLink()
                            .getDevelopmentalLevelDetail() == null)
                        return r1.getRating().getLink()
                                .getDevelopmentalLevelDetail()
                                .getDevelopmentalLevelText()
                                .compareToIgnoreCase("");
                    else {
                        return r1.getRating().getLink()
                                .getDevelopmentalLevelDetail()
                                .getDevelopmentalLevelText()
                                .compareToIgnoreCase(
                                        r2.getRating().getLink()
                                                .getDevelopmentalLevelDetail()
                                                .getDevelopmentalLevelText());
                    }
                } else if (sort.getSort().equalsIgnoreCase(LAST_NAME))
                    return r1.getLastName().compareToIgnoreCase(r2.getLastName());
                else if (sort.getSort().equalsIgnoreCase(FIRST_NAME))
                    return r1.getFirstName().compareToIgnoreCase(r2.getFirstName());
                else if (sort.getSort().equalsIgnoreCase(RATING)) {
                    // Ratings compare as numbers, so "10" sorts after "9". Text that is not a
                    // number throws NumberFormatException.
                    Integer n1 = Integer.parseInt(r1.getRating().getRating());
                    Integer n2 = Integer.parseInt(r2.getRating().getRating());

                    return n1.compareTo(n2);
                } else if (sort.getSort().equalsIgnoreCase(WORKSITE))
                    return r1.getDecoratedLink().getSiteName()
                            .compareToIgnoreCase(
                                    r2.getDecoratedLink().getSiteName());
                else
                    return r1
                            .getDecoratedLink()
                            .getSiteName()
                            .compareToIgnoreCase(
                                    r2.getDecoratedLink().getSiteName());
            }
        });
    }

    // ========== INNER CLASS ============
    public class DecoratedRating {
        /**
         * Each field is resolved once, in the constructor, so sorting and export read plain values
         * without further service calls.
         */
        Rating rating;
        DecoratedLink dLink;
        String userName;
        String lastName;
        String firstName;

        public DecoratedRating(Rating rating) {
            this.rating = rating;
            // Each rating gets its own DecoratedLink built from its link, even when several
            // ratings share a link.
            dLink = new DecoratedLink(rating.getLink());

            // The rated item is found from the rating's item reference; its user id then names the
            // person shown in the report.
            TaggableItem item = getTaggingManager().getItem(
                    rating.getItemRef(), getGmtTaggingProvider());

            if (item != null) {
                try {
                    User user = getUserDirectoryService().getUser(
                            item.getUserId());
                    userName = user.getEid();
                    lastName = user.getLastName();
                    firstName = user.getFirstName();
                } catch (UserNotDefinedException unde) {
                    // An unknown user, like a missing item below, sets all three name fields to
                    // the "na" message text. Sorting and the spreadsheet therefore always have
                    // non-null names from these branches.
                    String naText = messages.getString("na");
                    userName = naText;
                    lastName = naText;
                    firstName = naText;
                }
            } else {
                String naText = messages.getString("na");
                userName = naText;
                lastName = naText;
                firstName = naText;
            }
        }

        public Rating getRating() {
            return rating;
        }

        public DecoratedLink getDecoratedLink() {
            return dLink;
        }

        public String getFirstName()
        {
            return firstName;
        }

        public String getLastName()
        {
            return lastName;
        }

        public String getUserName()
        {
            return userName;
        }
    }
}
