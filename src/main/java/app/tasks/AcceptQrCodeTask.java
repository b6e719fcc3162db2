/*
 * Sends a scanned QR code to the login endpoint, along with the user id, device id, encryption key
 * and active enterprise. It then shows a toast that reports success, a rejected code or a
 * connection failure, and leaves the task queue.
 */
package app.tasks;

import app.http.HttpClient;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.LocalPrefs;
import app.endpoint.Endpoints;
import app.serialization.JsonEntity;

import com.lorvalix.R;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.http.auth.DtoQrCode;

public class AcceptQrCodeTask extends Task {

    public final String qrCode;

    public AcceptQrCodeTask(String qrCode) {
        // Every instance uses the same fixed key.
        super(TaskPriority.HIGH, new TaskKey("Task", "AcceptQrCode"));
        this.qrCode = qrCode;
    }

    @Override
    public String getTaskName() {
        return "TaskAcceptQrCode";
    }

    @Override
    public void doWork() {

        final LocalPrefs prefs = ActivityLauncher.getPrefStore();

        JsonEntity dtoQrCode = DtoQrCode.create(qrCode,
                ActivityLauncher.getSingleUserId(),
                ActivityLauncher.getDeviceId(),
                prefs.getEncryptionKey(),
                prefs.getActiveEnterprise());

        String loginEndpoint = Endpoints.getLoginEndpoint().endpoint.resolveUrl("v1/acceptQrCode");

        try {
            DtoSignal resp = DtoSignal.parse(HttpClient.postJson(loginEndpoint, dtoQrCode.toJson()));

            // A null or unsuccessful reply is treated as a rejected code.
            if (resp != null && resp.isSuccess()) {
                AndroidUtils.showFormattedToast(R.string.str_signin_successful, new Object[0]);
            } else {
                AndroidUtils.showFormattedToast(R.string.str_invalid_qr_code, new Object[0]);
            }

        } catch (Throwable e) {
            // Anything thrown by the post or by DtoSignal.parse is reported as a connection
            // failure.
            AndroidUtils.showFormattedToast(R.string.str_could_not_connect_to_internet, new Object[0]);
        }

        // Runs after every outcome of the try block, so the task leaves the queue whether or not
        // sign-in succeeded.
        removeFromQueue();
    }
}
