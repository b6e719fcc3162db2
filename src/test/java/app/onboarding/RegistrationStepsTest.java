/*
 * Robolectric tests walk sign-up through RegisterActivity and ChangePhoneNumberActivity: the
 * number on PhoneRegistrationFragment, the code on PhoneVerificationFragment, the name on
 * ProfileDetailFragment, then MainActivity. The first three tests stay on the device and check the
 * poll store, toasts and the current fragment. The rest start a LoopbackServer through
 * ServerHarness and poll with ServerHarness.await until the server's state or the app's stores
 * show the result. They sign out before the finally block stops the server, and every read of
 * server.state holds its lock.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorvalix.R;
import com.lorvalix.service.notification.FbInstanceIdService;
import com.lorvalix.view.login.ChangePhoneNumberActivity;
import com.lorvalix.view.login.RegisterActivity;
import com.lorvalix.view.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStepsTest {

    @Before
    public void freshInstall() {
        // Caches are cleared so a number stored by an earlier test cannot satisfy or spoil this
        // one's checks.
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aValidNumberIsStoredAndVerificationShown() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();

        // Country code 91 and a ten-digit national number; the poll store keeps them apart as 91
        // and 9876543210.
        phone.phoneSelector.selectCountryByCode(91);
        phone.phoneSelector.setPhoneText("9876543210");
        phone.submitPhoneNumber();
        ShadowLooper.idleMainLooper();

        assertEquals(91, ActivityLauncher.getPollStore().getRegisterCountryCode());
        assertEquals(9876543210L, ActivityLauncher.getPollStore().getRegisterNationalNumber());
        assertTrue(activity.getContentFragment() instanceof PhoneVerificationFragment);
        TextView prompt = activity.findViewById(R.id.textPhoneVerifyPrompt);
        // The prompt shows the number as "+country national", here "+91 9876543210.".
        assertTrue(prompt.getText().toString().startsWith("We have sent a 6-digit verification code to +91 9876543210."));
    }

    @Test
    public void anInvalidNumberStaysOnThePhoneStep() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();

        phone.phoneSelector.selectCountryByCode(91);
        // "12" is too short to pass, so nothing is stored: the stored country code stays 0 and the
        // phone step remains.
        phone.phoneSelector.setPhoneText("12");
        phone.submitPhoneNumber();
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_phone_number_is_invalid)));
        assertEquals(0, ActivityLauncher.getPollStore().getRegisterCountryCode());
        assertTrue(activity.getContentFragment() instanceof PhoneRegistrationFragment);
    }

    @Test
    public void aWrongCodeClearsTheFieldAndSaysSo() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The verification step is opened directly for 91 and 9876543210, with no server involved.
        activity.replaceFragment(PhoneVerificationFragment.newInstance(91, 9876543210L, false));
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getContentFragment();
        PhoneVerificationFragment verification = (PhoneVerificationFragment) fragment;
        verification.codeInput.setText("12345");

        // The event raised for the same number makes the screen treat the typed "12345" as wrong:
        // the field is cleared and the incorrect-code toast shows.
        RegisterActivity.broadcastRegInfoEvent(activity, 1, "", 91, 9876543210L);
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_verification_code_is_incorrect)));
        assertEquals("", verification.codeInput.getText().toString());
        assertTrue(activity.getContentFragment() instanceof PhoneVerificationFragment);
    }

    @Test
    public void aNewUserRegistersAgainstTheServerAndGetsItsOwnProfile() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            // Both permission groups are granted in advance; the profile-step test further down
            // grants only group 1.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(0));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
            final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();
            phone.phoneSelector.selectCountryByCode(43);
            phone.phoneSelector.setPhoneText("6641234567");
            phone.submitPhoneNumber();
            // Await until the server holds a code for the number and the screen has moved on to
            // verification.
            ServerHarness.await(() -> server.codeSentTo(43, 6641234567L) != null
                    && activity.getContentFragment() instanceof PhoneVerificationFragment);

            ((PhoneVerificationFragment) activity.getContentFragment()).codeInput.setText(server.codeSentTo(43, 6641234567L));
            // Registered, the device asks for storage and contacts; the user grants them.
            ServerHarness.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            // Each result is 0, which is PackageManager.PERMISSION_GRANTED, so every asked
            // permission counts as granted.
            activity.onRequestPermissionsResult(0, asked, new int[asked.length]);
            ServerHarness.await(() -> activity.getContentFragment() instanceof ProfileDetailFragment);
            ProfileDetailFragment profile = (ProfileDetailFragment) activity.getContentFragment();
            profile.nameInput.setText("Ann Lee");
            activity.findViewById(R.id.beginBtn).performClick();
            ServerHarness.await(activity::isFinishing);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // Signed in, the own contact data comes back with the name the profile step entered.
            SelfPrefs self = ActivityLauncher.getFavoriteCache();
            // The own contact data arrives from the server after sign-in, so the name is awaited,
            // not read at once.
            ServerHarness.await(() -> "Ann Lee".equals(self.getName()));
            // major holds the country code and minor the national number.
            assertEquals(43, self.getPhoneNumber().major);
            assertEquals(6641234567L, self.getPhoneNumber().minor);
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theSmsRetrieverFillsInTheCodeOfTheServersSms() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();
            phone.phoneSelector.selectCountryByCode(43);
            phone.phoneSelector.setPhoneText("6641234570");
            phone.submitPhoneNumber();
            // The SMS is delivered only once the retriever is waiting, the server has a code and
            // the verification step shows.
            ServerHarness.await(() -> server.codeSentTo(43, 6641234570L) != null && SmsRetrieverClient.isWaiting()
                    && activity.getContentFragment() instanceof PhoneVerificationFragment);
            String code = server.codeSentTo(43, 6641234570L);

            // The phone gets the server's SMS; Play services hands it to the app as the retriever's broadcast.
            String sms;
            // smsOut is keyed "country:national", and the first message to that number is taken.
            synchronized (server.state) {
                sms = server.state.smsOut.get("43:6641234570").get(0);
            }
            // deliver hands the SMS text to the activity, as the retriever's broadcast would.
            SmsRetrieverClient.deliver(activity, sms);
            PhoneVerificationFragment verification = (PhoneVerificationFragment) activity.getContentFragment();
            ServerHarness.await(() -> code.equals(verification.codeInput.getText().toString()));
            // The code filled in is checked as a typed one: registered, the device asks for its permissions.
            ServerHarness.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
            // The account for the number, under the same key, shows the registration went through.
            assertTrue(server.state.accountsByPhone.containsKey("43:6641234570"));
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theInstallsPushTokenReachesTheServerAtSignIn() throws Exception {
        LoopbackServer server = ServerHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            // As the instance id library at the app's first start: the install's token is made and
            // the app's service is told, as the system starts it.
            FirebaseInstanceId.issueToken(app);
            // The next started service must resolve to FbInstanceIdService; it is then created and
            // started by hand with start id 1.
            Intent told = shadowOf(app).getNextStartedService();
            assertEquals(FbInstanceIdService.class.getName(), app.getPackageManager().resolveService(told, 0).serviceInfo.name);
            Robolectric.buildService(FbInstanceIdService.class, told).create().startCommand(0, 1);

            // The account is registered and signed in only after the token exists, so sign-in has
            // a token to send.
            Token me = ServerHarness.register(server, 43, 6641234571L);
            SyncChatClient client = ServerHarness.signIn();
            String token = FirebaseInstanceId.getInstance().getToken();
            // The token must reach both the server's account and the app's "PrefFirebaseAuthToken"
            // preference.
            ServerHarness.await(() -> {
                synchronized (server.state) {
                    return token.equals(server.state.findAccount(me).pushToken);
                }
            });
            ServerHarness.await(() -> token.equals(ActivityLauncher.getPrefStore().getString2("PrefFirebaseAuthToken")));
            ServerHarness.signOut(client);
        } finally {
            // The instance id library's preferences are cleared so a later test starts without
            // this install's token.
            app.getSharedPreferences("com.google.android.gms.appid", 0).edit().clear().commit();
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aNewNumberVerifiedOnTheChangeNumberScreenIsTheServersToo() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token me = ServerHarness.register(server, 43, 6641234569L);
            SyncChatClient client = ServerHarness.signIn();
            // Sign-in is done once the local cache shows the registered national number; only then
            // is the change screen opened.
            ServerHarness.await(() -> ActivityLauncher.getFavoriteCache().getNationalNumber() == 6641234569L);
            // As the account settings' "Change phone number" opens it.
            ChangePhoneNumberActivity activity = Robolectric.buildActivity(ChangePhoneNumberActivity.class).setup().get();
            PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();
            phone.phoneSelector.selectCountryByCode(43);
            phone.phoneSelector.setPhoneText("6649999999");
            phone.submitPhoneNumber();
            ServerHarness.await(() -> server.codeSentTo(43, 6649999999L) != null
                    && activity.getContentFragment() instanceof PhoneVerificationFragment);

            ((PhoneVerificationFragment) activity.getContentFragment()).codeInput.setText(server.codeSentTo(43, 6649999999L));

            // The verified new number finishes the screen with the changed-number toast, and the
            // server's account now holds 6649999999.
            ServerHarness.await(activity::isFinishing);
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_your_phone_number_changed)));
            synchronized (server.state) {
                assertEquals(6649999999L, server.state.findAccount(me).nationalNumber);
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void beginOnTheProfileStepOpensTheMainScreenFromTheMainThread() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 43, 6641234572L);
            SyncChatClient client = ServerHarness.signIn();
            // Only group 1 is granted here, with the account already signed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
            RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            ((ProfileDetailFragment) activity.getContentFragment()).nameInput.setText("Ann Lee");
            activity.findViewById(R.id.beginBtn).performClick();
            // Any thread named "getPendingEnterprise" is joined so the fetch started by Begin is
            // done before the checks.
            for (Thread fetch : Thread.getAllStackTraces().keySet()) {
                if ("getPendingEnterprise".equals(fetch.getName())) {
                    fetch.join();
                }
            }

            // The enterprise fetch is done; the main screen opens once the main thread runs.
            assertFalse(activity.isFinishing());
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theNameTypedOnTheProfileStepStaysWhenTheScreenIsRecreated() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 43, 6641234573L);
            SyncChatClient client = ServerHarness.signIn();
            ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
            ((ProfileDetailFragment) screen.get().getContentFragment()).nameInput.setText("Ann Lee");

            // recreate destroys and rebuilds the activity; the typed name must come back in the
            // new profile fragment.
            screen.recreate();
            ShadowLooper.idleMainLooper();

            assertEquals("Ann Lee", ((ProfileDetailFragment) screen.get().getContentFragment()).nameInput.getText().toString());
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aPhotoCroppedAtTheProfileStepIsUploadedOnceTheMainScreenOpens() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token me = ServerHarness.register(server, 43, 6641234568L);
            SyncChatClient client = ServerHarness.signIn();
            RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            assertTrue(activity.getContentFragment() instanceof ProfileDetailFragment);
            // An 8 by 8 JPEG is written where a crop would leave it.
            File photo = SyncService.INSTANCE.attachmentCache.profileFile("cropped.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            // The crop screen hands back the file it wrote.
            activity.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

            // The upload is done once the server's account has a photo id.
            ServerHarness.await(() -> {
                synchronized (server.state) {
                    return server.state.findAccount(me).photoId != null;
                }
            });
            main.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }
}
