/*
 * Turns a date keyword typed into a filter value into a calendar time, and supplies the operator
 * lists that filter dialogs offer. isDateKeyword decides whether text is one of the keywords in
 * dateKeywordList. resolveDateKeyword uses that check, then moves today's midnight to the start of
 * the named period. No state is kept between calls, so the methods can be called in any order.
 */
package report.filter;

import java.util.Calendar;

/**
 * Date keywords a search or filter value may hold instead of a date; each stands for the first
 * day of the period it names, counted from today.
 */
public class Filter2 {

    public static final String[] dateKeywordList = {
            "Today", "Yesterday", "Tomorrow", "This week", "Last week", "This month", "Last month",
            "This year", "Last year"
    };

    /**
     * Operators offered for a date, number or check column; the first is the default.
     */
    public static String[] dateKeywords() {
        return new String[]{"=", "!=", "<", "<=", ">", ">="};
    }

    /**
     * Operators offered for a text column.
     */
    public static String[] operatorKeys() {
        return new String[]{"=", "!=", "contains", "<", "<=", ">", ">="};
    }

    /**
     * The operator of a range filter's lower bound ("from").
     */
    public static String firstDayOfWeekName() {
        return ">=";
    }

    /**
     * The operator of a range filter's upper bound ("to").
     */
    public static String yesterdayName() {
        return "<=";
    }

    /**
     * Matches the trimmed text against each keyword, ignoring case, so " yesterday " counts and
     * null never does.
     */
    public static boolean isDateKeyword(String text) {
        if (text == null) {
            return false;
        }
        for (String keyword : dateKeywordList) {
            if (keyword.equalsIgnoreCase(text.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The start of the day the keyword names, or null for text that is no keyword.
     */
    public static Calendar resolveDateKeyword(String text) {
        // The same check runs here, so the switch below only ever sees one of the nine keywords.
        if (!isDateKeyword(text)) {
            return null;
        }
        // Starts from the current moment in the default time zone and locale.
        Calendar c = Calendar.getInstance();
        // Clearing the time fields makes every result a midnight, so a ">=" bound keeps the whole
        // first day of the period.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // "today" has no case and falls to the default branch, which leaves today's midnight as
        // set above.
        switch (text.trim().toLowerCase()) {
            case "yesterday":
                c.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "tomorrow":
                c.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case "this week":
                // The first day of the week comes from the calendar's locale, so "this week" lands
                // on a Sunday or a Monday depending on it.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                break;
            case "last week":
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                // Moves back seven days from the start of this week.
                c.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case "this month":
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case "last month":
                c.set(Calendar.DAY_OF_MONTH, 1);
                // The day is set to 1 before the month goes back, so a run on 31 March gives 1
                // February rather than an overflowed date.
                c.add(Calendar.MONTH, -1);
                break;
            case "this year":
                c.set(Calendar.DAY_OF_YEAR, 1);
                break;
            case "last year":
                c.set(Calendar.DAY_OF_YEAR, 1);
                // The day of the year is set to 1 before the year goes back, giving 1 January of
                // the previous year.
                c.add(Calendar.YEAR, -1);
                break;
            default:
                break;
        }
        return c;
    }
}
