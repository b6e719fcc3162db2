/*
 * Turns a relative-date formula into one date in epoch milliseconds, returned as a string. If the
 * key name is itself a relative word, the date is that shift from now. Otherwise a two-part
 * options array such as {"-2","weeks"} gives an amount and a unit, and these shift the date read
 * from the named cell. shiftDate does the arithmetic for both paths and returns 0 for unknown
 * words, and getValues uses that to pick the path.
 */
package app.form.value.resolver;

import app.form.field.FieldSpec;
import app.form.state.FormController;
import app.util.ArrayUtils;
import app.util.DateUtils2;
import app.util.TextUtils2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * handles resolving relative date values such as "last month" etc.<br>
 * <code>
 * "last week"<br>
 * "last month"<br>
 * "last quarter"<br>
 * "last year"<br>
 * "next week"<br>
 * "next month"<br>
 * "next quarter"<br>
 * "next year"<br>
 * "month"<br>
 * "months"<br>
 * "year"<br>
 * "years"<br>
 * "day"<br>
 * "days"<br>
 * "week"<br>
 * "weeks"<br>
 * "today"<br>
 * "tomorrow"<br>
 * </code>
 */
public class RelativeDateResolver extends ValueResolver {

    /**
     * Lowercase words that shiftDate understands; callers here and in ChoiceCell2 lowercase names
     * before testing membership.
     */
    public static final Set<String> RELATIVE_WORDS = new HashSet<>();

    static {
        RELATIVE_WORDS.add("month");
        RELATIVE_WORDS.add("months");
        RELATIVE_WORDS.add("year");
        RELATIVE_WORDS.add("years");
        RELATIVE_WORDS.add("day");
        RELATIVE_WORDS.add("days");
        RELATIVE_WORDS.add("week");
        RELATIVE_WORDS.add("weeks");
        RELATIVE_WORDS.add("today");
        RELATIVE_WORDS.add("tomorrow");
        RELATIVE_WORDS.add("last week");
        RELATIVE_WORDS.add("last month");
        RELATIVE_WORDS.add("last quarter");
        RELATIVE_WORDS.add("last year");
        RELATIVE_WORDS.add("next week");
        RELATIVE_WORDS.add("next month");
        RELATIVE_WORDS.add("next quarter");
        RELATIVE_WORDS.add("next year");
    }

    public boolean negative;
    public String key;
    public String name;
    public String unit;
    public int amount;

    public RelativeDateResolver(FormController form, FieldSpec value) {
        super(form);
        key = value.name;
        name = value.label;
        String[] range = value.options;
        // Example: {"-2","Weeks"} gives amount -2 and unit "weeks", and {"+3","days"} gives 3. A
        // non-numeric amount leaves amount at 0 and unit null. A lone "-" is not stripped, fails
        // to parse, and is treated the same way.
        if (range.length == 2) { // amount and unit
            try {
                String v = range[0].trim();
                if (v.length() > 1) {
                    if (v.startsWith("+")) {
                        v = v.replace("+", "").trim();
                    } else if (v.startsWith("-")) {
                        v = v.replace("-", "").trim();
                        negative = true;
                    }
                }
                amount = Integer.parseInt(v);
                unit = range[1].toLowerCase(); // e.g. "month", etc. from range
                if (negative) {
                    // need to reverse sign!
                    amount *= -1;
                }
            } catch (NumberFormatException ex) {
                // not numeric range
            }
        }
    }

    @Override
    public boolean isResolvable() {
        // True when the key name is a relative word, or when a cell name is given and the parsed
        // unit is one; a null unit never matches.
        return (key != null && RELATIVE_WORDS.contains(key.toLowerCase()))
                || (name != null && RELATIVE_WORDS.contains(unit));
    }

    @Override
    public String[] getValues() {
        String[] choices = {};
        try {
            // First the key is tried as a relative word measured from now. A result of 0 means it
            // is not one, so the key is treated as a form name instead.
            long res = shiftDate(key.toLowerCase(), Calendar.getInstance());
            if (res != 0) {
                choices = ArrayUtils.appendObject(choices, String.valueOf(res));
            } else {
                // The named cell's short date is shifted by the parsed amount and unit. If the
                // unit is not a known word, the cell's text is returned unchanged.
                String tmp = lookupValue(key, name);
                if (!TextUtils2.isNullOrEmpty(tmp)) {
                    Date date = DateUtils2.parseShortDate(tmp);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    if ((res = shiftDate(unit, calendar)) != 0) {
                        tmp = String.valueOf(res);
                    }
                }
                choices = ArrayUtils.appendObject(choices, tmp);
            }
        } catch (Exception e) {
            // ignore invalid cells in case they cannot be resolved
        }
        return choices;
    }

    /**
     * Moves the given calendar in place and returns its time in milliseconds, or 0 when the key is
     * not a relative word. The plural and singular units use the parsed amount, so amount -2 with
     * "weeks" goes back 14 days. The fixed phrases ignore amount, a quarter is three months, and
     * "today" returns the calendar's time unchanged.
     */
    public final long shiftDate(String key, Calendar calendar) {
        switch (key) {
        case "months":
        case "month":
            calendar.add(Calendar.MONTH, amount);
            break;
        case "years":
        case "year":
            calendar.add(Calendar.YEAR, amount);
            break;
        case "days":
        case "day":
            calendar.add(Calendar.DATE, amount);
            break;
        case "weeks":
        case "week":
            calendar.add(Calendar.DATE, amount * 7);
            break;
        case "last week":
            calendar.add(Calendar.DAY_OF_YEAR, -7);
            break;
        case "last month":
            calendar.add(Calendar.MONTH, -1);
            break;
        case "last quarter":
            calendar.add(Calendar.MONTH, -3);
            break;
        case "last year":
            calendar.add(Calendar.YEAR, -1);
            break;
        case "next week":
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            break;
        case "next month":
            calendar.add(Calendar.MONTH, 1);
            break;
        case "next quarter":
            calendar.add(Calendar.MONTH, 3);
            break;
        case "next year":
            calendar.add(Calendar.YEAR, 1);
            break;
        case "today":
            break;
        case "tomorrow":
            calendar.add(Calendar.DATE, 1);
            break;
        default:
            calendar = null;
            break;
        }
        return calendar != null ? calendar.getTimeInMillis() : 0;
    }
}
