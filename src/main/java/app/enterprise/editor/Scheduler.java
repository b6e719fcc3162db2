/*
 * Base for scheduled posts and jobs. The constructor turns the DTO's time zone, start time, start
 * date, repeat days and excluded dates into fixed values, checking them as it goes. Times and
 * dates are parsed in the scheduler's own time zone and stored as epoch milliseconds. Subclasses
 * supply their kind through type() and an id refresh through refreshId(), which the constructor
 * calls when the DTO has no event id, so a subclass's refreshId runs before that subclass's own
 * fields are assigned. equals and hashCode cover the scheduling fields but not the key or the
 * cache.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import app.form.field.SyncSnapshot;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.DateUtils2;
import app.util.SortedStringSet;
import app.util.Utils;
import app.weekday.Weekdays;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Scheduled post or job
 */
public abstract class Scheduler extends EditorBase {

    public enum Type2 {
        POST,
        JOB,
    }

    public final EnterpriseEditor cache;
    public SyncSnapshot active;
    public final TimeZone timeZone;
    public final long startTime;
    public final long startDate;
    public final SyncSnapshot repeatFlag;
    /**
     * Weekday indexes below 7, kept in the order they were listed.
     */
    public final int[] repeatDays;
    /**
     * Epoch milliseconds of the excluded dates, each parsed in timeZone.
     */
    public final Set<Long> excludedDates;
    public Token eventId;

    /** @throws EnterpriseSetupException **/
    public Scheduler(
            final String key,
            final EnterpriseEditor cache,
            final DtoEntScheduler dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        this.cache = cache;
        active = new SyncSnapshot(dto.active);
        final String timeZone_ = dto.timeZone;
        // TimeZone.getTimeZone falls back to GMT for an unknown id instead of returning null, so
        // only a missing id reaches failMissing.
        timeZone = timeZone_ != null ? TimeZone.getTimeZone(timeZone_) : null;
        if (timeZone == null)
            failMissing("Time zone");
        final Date time;
        try {
            // Any exception raised while parsing is reported as an invalid Time, together with the
            // raw DTO value.
            time = DateUtils2.parseTime(timeZone, requireText("Time", dto.time));
        } catch (final Exception e) {
            failInvalid("Time", dto.time);
            throw null;
        }
        startTime = time.getTime();
        final Date date;
        try {
            date = DateUtils2.parseDate(timeZone, requireText("Date", dto.date));
        } catch (final Exception e) {
            failInvalid("Date", dto.date);
            throw null;
        }
        startDate = date.getTime();
        repeatFlag = new SyncSnapshot(dto.repeat);
        // The weekday values are turned into a comma-separated index string. Each part is parsed
        // as an int and kept only if it is below 7, so "1,3,9" yields [1, 3].
        final String repeatDays_ = Weekdays.weekdays.toIndexString(dto.repeatDays);
        int[] repeatDays = new int[0];
        if (repeatDays_ != null) {
            final String repeatDays2 = repeatDays_.trim();
            if (!repeatDays2.isEmpty()) {
                final String[] parts = repeatDays2.split(",");
                for (final String part : parts) {
                    final int day = Integer.parseInt(part);
                    if (day < 7)
                        repeatDays = ArrayUtils.appendInt(repeatDays, day);
                }
            }
        }
        this.repeatDays = repeatDays;
        excludedDates = new LinkedHashSet<>();
        // An unparsable excluded date is skipped; the dates around it are kept.
        try {
            // Dates are first gathered as strings in a SortedStringSet, which drops duplicates,
            // and are then converted back to Long in that set's order.
            final SortedStringSet excludedDates2 = new SortedStringSet();
            final String[] excludedDates3 = dto.excludeDates;
            if (excludedDates3 != null)
                for (final String excludedDate : excludedDates3)
                    try {
                        excludedDates2.add(String.valueOf(DateUtils2.parseDate(timeZone, excludedDate).getTime()));
                    } catch (final Exception e) {/*skip this date*/}
            for (int i = 0; i < excludedDates2.items.length; i++)
                excludedDates.add(Long.valueOf(excludedDates2.items[i]));
        } catch (final Exception e) {/*fall through*/}

        // A repeating scheduler needs at least one valid day. A repeat list of only "9" leaves the
        // array empty and fails here.
        if (repeatFlag.enabled && this.repeatDays.length == 0)
            failMissing("Days");
        final Token eventId0 = Token.parseTokenOrNull(dto.eventId);
        // When the DTO has no usable event id, the subclass's refreshId supplies one.
        eventId = eventId0 != null ? eventId0 : refreshId();
    }

    public abstract Type2 type();
    public abstract Token refreshId();

    @Override public boolean equals(final Object obj) {
        final Scheduler other = (Scheduler) obj;
        return other != null && Utils.equalsSafe(active, other.active) &&
            Utils.equalsSafe(startTime, other.startTime) &&
            Utils.equalsSafe(startDate, other.startDate) &&
            Utils.equalsSafe(timeZone, other.timeZone) &&
            Utils.equalsSafe(repeatFlag, other.repeatFlag) &&
            Arrays.equals(repeatDays, other.repeatDays) &&
            Utils.equalsSafe(excludedDates, other.excludedDates) &&
            Utils.equalsSafe(eventId, other.eventId);
    }

    @Override public int hashCode() {
        return Utils.hashAll(active, startTime, startDate, timeZone, repeatFlag,
            repeatDays, excludedDates, eventId);
    }
}
