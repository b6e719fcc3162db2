/*
 * Job scheduler section that adds a name and URL to the inherited Scheduler state and switches the
 * active snapshot off when no URL is given. refreshId moves the scheduler to a new random event id
 * and keeps the jobSchedulersById index in step.
 */
package app.enterprise.editor;

import app.form.field.SyncSnapshot;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import app.util.Utils;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;

import java.util.Arrays;

public class JobSchedulerEditor extends Scheduler {

    public JobSchedulerEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntScheduler dtoEntScheduler) {
        super(labelP, enterpriseP, dtoEntScheduler);
        // 2do - extract jobData?
        name = dtoEntScheduler.name;
        url = dtoEntScheduler.url;
        // a job without a URL cannot stay active
        if (TextUtils2.isNullOrEmpty(url) && active != null && active.enabled)
            active = new SyncSnapshot(false);
    }

    public final String name;
    public final String url;

    @Override
    public Type2 type() {
        return Type2.JOB;
    }

    @Override
    public Token refreshId() {
        final Token oldId = eventId;
        eventId = Token.parseTokenOrNull(ActivityLauncher.jsonLogger.newRandomToken());
        if (oldId != null)
            cache.jobSchedulersById.remove(oldId);
        cache.jobSchedulersById.put(eventId, this);
        return eventId;
    }

    @Override
    public boolean equals(Object o) {
        JobSchedulerEditor other = (JobSchedulerEditor)o;
        // Compares name and URL on top of the Scheduler comparison, matching hashCode, which folds
        // in super.hashCode.
        return other != null && super.equals(o)
                && Utils.equalsSafe(name, other.name)
                && Utils.equalsSafe(url, other.url);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {super.hashCode(), name, url});
    }
}
