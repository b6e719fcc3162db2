/*
 * Checks how PermissionActivity asks for runtime permissions and reports the outcome, through a
 * subclass that records the last onPermissionsHandled call. Each test opens real activities
 * through Robolectric and calls requestBasePermissions and onRequestPermissionsResult directly. It
 * then inspects the shadow's last permission request and the pendingRequests map of parked work
 * keyed by request code. Opened screens are kept in a list so that @After can end them, and
 * @Before gives the shared SyncService a context before any screen starts.
 */
package app.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import app.sync2.SyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    public static class RecordingActivity extends PermissionActivity {
        /**
         * A value of -1 means no call was recorded, and the tests compare against it to show that
         * the handler never ran.
         */
        int handledCode = -1;
        Set<String> denied;

        @Override
        public void onPermissionsHandled(int requestCode, Set<String> denied) {
            // The base handling still runs, so the tests observe the real behaviour plus the
            // record.
            super.onPermissionsHandled(requestCode, denied);
            handledCode = requestCode;
            this.denied = denied;
        }
    }

    private final List<ActivityController<RecordingActivity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // A screen left resumed would keep the app's service loading in the next test.
        for (ActivityController<RecordingActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private RecordingActivity open() {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // closeScreens can pause, stop and destroy it.
        screens.add(Robolectric.buildActivity(RecordingActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    @Before
    public void giveServiceContext() {
        // A context is set only when none is present, so one already on the shared singleton is
        // kept.
        if (SyncService.INSTANCE.context == null) {
            SyncService.INSTANCE.context = RuntimeEnvironment.getApplication();
        }
    }

    @Test
    public void missingPermissionIsAskedAndItsDenialReported() {
        RecordingActivity activity = open();

        // With none of the asked permissions granted, the call returns false and issues a request
        // under the given code. The requested permissions are compared as sets, so their order in
        // the array does not matter.
        assertFalse(activity.requestBasePermissions(1024));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        assertEquals(new HashSet<>(java.util.Arrays.asList(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)), new HashSet<>(java.util.Arrays.asList(request.requestedPermissions)));

        // Results line up with requestedPermissions by index, so granting index 0 and denying
        // index 1 must report exactly requestedPermissions[1] as denied, under code 1024.
        activity.onRequestPermissionsResult(1024, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(1024, activity.handledCode);
        assertEquals(Collections.singleton(request.requestedPermissions[1]), activity.denied);
    }

    /**
     * Android answers a request made while another is open with empty arrays: that grants
     * nothing (taken as a grant, the screen asked again at once, without end).
     */
    @Test
    public void cancelledRequestIsNotReportedAsGranted() {
        RecordingActivity activity = open();
        // The parked work would set handledCode to -2 if it ran. The empty result must neither run
        // it nor call the handler, and it must remove the entry.
        activity.pendingRequests.put(1027, () -> activity.handledCode = -2);

        activity.onRequestPermissionsResult(1027, new String[0], new int[0]);

        // The value is still -1, so neither the parked work nor onPermissionsHandled ran.
        assertEquals(-1, activity.handledCode);
        assertEquals(null, activity.pendingRequests.get(1027));
    }

    @Test
    public void grantedPermissionsNeedNoRequestAndParkedWorkResumes() {
        // The permission is granted before the screen opens. assertTrue below shows that no
        // request is needed in this state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RecordingActivity activity = open();
        final int[] runs = {0};
        activity.pendingRequests.put(1027, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });

        assertTrue(activity.requestBasePermissions(1027));
        // The second resume must not run the work again: runs ends at 1, not 2, so the first
        // resume consumed the entry.
        activity.resumeRequest(1027);
        activity.resumeRequest(1027);

        assertEquals(1, runs[0]);
        // Each opened screen gets its own activity id.
        assertNotEquals(activity.getActivityId(),
                open().getActivityId());
    }
}
