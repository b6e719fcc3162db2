/*
 * Turns a scheduler into display strings. The scheduler type picks the branch. A post scheduler
 * fills post and multicasts. Any other type is cast to a job scheduler and fills name and url. The
 * fields of the other branch stay null. Then come the shared fields: active and repeat flags,
 * start date and time in the scheduler's zone, repeat day names, excluded dates, and the event id.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.JobSchedulerEditor;
import app.enterprise.editor.PostScheduler;
import app.enterprise.editor.Scheduler;
import app.message.weekday.WeekdayNames;
import app.util.DateUtils2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class DtoEntScheduler extends DtoEntBase {
    public final String type;
    public final String eventId;
    public final String post;
    public final String[] multicasts;
    public final String date;
    public final String name;
    public final String url;
    public final String time;
    public final String timeZone;
    public final boolean active;
    public final boolean repeat;
    public final String[] repeatDays;
    public final String[] excludeDates;

    public DtoEntScheduler(Scheduler scheduler) {
        if (scheduler.type() == Scheduler.Type2.POST) {
            PostScheduler postScheduler = (PostScheduler) scheduler;
            type = "Post";
            // A post scheduler without a post gives a null post text, but its multicasts holder
            // must still be set.
            post = postScheduler.post == null ? null : postScheduler.post.entry.key;
            multicasts = postScheduler.multicasts.items;
            name = null;
            url = null;
        } else {
            // Every type other than POST is cast here, so a scheduler that is not a
            // JobSchedulerEditor fails with ClassCastException.
            JobSchedulerEditor jobScheduler = (JobSchedulerEditor) scheduler;
            type = "Job";
            post = null;
            multicasts = null;
            name = jobScheduler.name;
            url = jobScheduler.url;
        }

        TimeZone schedulerZone = scheduler.timeZone;
        active = scheduler.active.enabled;
        date = DateUtils2.formatDate(schedulerZone, scheduler.startDate);

        // A new formatter for each construction avoids sharing SimpleDateFormat, which is not
        // thread-safe. Locale.US fixes the AM/PM markers, so a start time of 14:05 in the zone
        // renders as 02:05 PM.
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        timeFormat.setTimeZone(DateUtils2.orDefaultZone(schedulerZone));
        time = timeFormat.format(new Date(scheduler.startTime));

        // This calls getID directly, so timeZone must be non-null here even though the lines above
        // pass the zone on through DateUtils2.
        timeZone = scheduler.timeZone.getID();
        repeat  = scheduler.repeatFlag.enabled;
        repeatDays = WeekdayNames.toDayNames(scheduler.repeatDays);

        // Excluded dates are formatted in the scheduler's own time zone
        int count = 0;
        TimeZone excludeZone = scheduler.timeZone;
        Set<Long> excludes = scheduler.excludedDates;
        // The array is sized to the set, and the loop fills it in the set's iteration order, which
        // depends on the Set implementation; an empty set gives an empty array.
        excludeDates = new String[excludes.size()];

        for (long exclude : excludes) {
            String date = DateUtils2.formatDate(excludeZone, exclude);
            excludeDates[count++] = date;
        }

        eventId = scheduler.eventId.toString();
    }
}
