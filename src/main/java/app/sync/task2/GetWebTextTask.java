/*
 * Fetches text from a web address on a worker and hands it, with the request id and extras, to the
 * sync service's load tracker as a broadcast. The constructor keys the task by source, url and
 * extras and normalizes the url through the preference store. doWork checks the url, posts to it
 * with the token, and turns the response into text according to the source. A "working" toast is
 * shown during the request and cancelled in the finally block, which also always dequeues the
 * task.
 */
package app.sync.task2;

import android.os.Bundle;

import app.http.HttpClient;
import app.sync2.SyncService;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.DelayedToast;
import app.ui.util.ActivityLauncher;

import app.util.StringUtils;

import com.lorvalix.R;
import com.lorvalix.service.network.rpc.HttpException;
import com.weltatix.dto.entity.DtoSignal;

public class GetWebTextTask extends Task {

    public String url, source, token;
    public long requestId;
    public Bundle extras;

    public GetWebTextTask(long requestId, String source, String url, String token, Bundle extras) {
        // The key joins source, the raw url argument (before normalization) and the extras' string
        // form, so requests with equal values share one key.
        super(TaskPriority.NORMAL, new TaskKey("TaskGetWebText", StringUtils.builderOf(source,url).append(extras.toString()).toString()));
        this.requestId = requestId;
        this.source = source;
        this.url = ActivityLauncher.getPrefStore().normalizeProxy(url);
        this.token = token;
        this.extras = extras;
    }

    @Override
    public void doWork() {
        String url = this.url;
        // A missing url dequeues the task without any request or toast.
        if (url == null) { removeFromQueue(); return; }
        // The trimmed url is stored back so the request below uses it.
        this.url = url.trim();
        if (this.url.length() == 0 || !this.url.startsWith("http")) { removeFromQueue(); return; }
        DelayedToast toast = AndroidUtils.createToastTask(R.string.str_working);
        String text = null;
        try {
            // A source other than the three listed leaves text null, so nothing is broadcast.
            switch (source) {
                case "webText":
                case "uniqueId":
                    DtoSignal signal = DtoSignal.parse(HttpClient.postJson(this.url, token));
                    toast.cancel();
                    // A missing, failed or payload-less signal shows the error and leaves text
                    // null, so no broadcast follows.
                    if(signal == null || !signal.isSuccess() || signal.getPayload() == null) {
                        AndroidUtils.showSignalError(signal);
                        break;
                    }
                    text = signal.getPayload().toString();
                    // An optional message value on the signal is shown as a centered toast, posted
                    // through the main handler so it runs on the main thread.
                    final String value = signal.getValue();
                    if(value != null) {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run() {
                                AndroidUtils.makeCenteredToast(value);
                            }
                        };
                        AndroidUtils.mainHandler.post(runnable);
                    }
                    break;
                case "webView":
                    // "webView" uses the raw response body as the text, with no signal parsing.
                    text = HttpClient.postJsonText(this.url, token);
                    break;
            }
            if (text != null) SyncService.INSTANCE.loadTracker.broadcastWebTextGet(requestId, text, extras);
        } catch (HttpException e) {
            toast.cancel();
            AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
            AppLogger.logError(e, getTaskName());
        } finally {
            toast.cancel();
            removeFromQueue();
        }
    }

    @Override
    public String getTaskName() {
        return "TaskGetWebText";
    }

}
