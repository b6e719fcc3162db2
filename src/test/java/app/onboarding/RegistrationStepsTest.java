package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.login.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStepsTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aValidNumberIsStoredAndVerificationShown() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();

        phone.phoneSelector.selectCountryByCode(91);
        phone.phoneSelector.setPhoneText("9876543210");
        phone.submitPhoneNumber();
        ShadowLooper.idleMainLooper();

        assertEquals(91, ActivityLauncher.getPollStore().getRegisterCountryCode());
        assertEquals(9876543210L, ActivityLauncher.getPollStore().getRegisterNationalNumber());
        assertTrue(activity.getContentFragment() instanceof PhoneVerificationFragment);
    }

    @Test
    public void anInvalidNumberStaysOnThePhoneStep() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        PhoneRegistrationFragment phone = (PhoneRegistrationFragment) activity.getContentFragment();

        phone.phoneSelector.selectCountryByCode(91);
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
        activity.replaceFragment(PhoneVerificationFragment.newInstance(91, 9876543210L, false));
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getContentFragment();
        PhoneVerificationFragment verification = (PhoneVerificationFragment) fragment;
        verification.codeInput.setText("12345");

        RegisterActivity.broadcastRegInfoEvent(activity, 1, "", 91, 9876543210L);
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_verification_code_is_incorrect)));
        assertEquals("", verification.codeInput.getText().toString());
        assertTrue(activity.getContentFragment() instanceof PhoneVerificationFragment);
    }
}
