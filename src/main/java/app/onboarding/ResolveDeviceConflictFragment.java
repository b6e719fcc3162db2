/*
 * Registration screen with a single button that asks the host activity to request a code again for
 * the phone number taken from the fragment arguments. The host must implement
 * RegistrationListener; it is bound on attach and cleared on detach, and the click handler checks
 * it for null. onViewCreated fades the button in and places the logo from the measured heights of
 * the logo and the hidden toolbar title. The static showLoginError turns a ResponseStatus into a
 * registration-info broadcast.
 */
package app.onboarding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseToolbarFragment;
import app.http.ResponseStatus;
import app.sync.model.SyncConstants;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.login.RegisterActivity;

public class ResolveDeviceConflictFragment extends BaseToolbarFragment implements View.OnClickListener, ResultListener
{
  public RegistrationListener listener;
  public int countryCode;
  public long nationalNumber;
  /**
   * Set when the fragment object is created; onClick measures the elapsed milliseconds from this
   * point.
   */
  public long startTime=System.currentTimeMillis();
  public boolean unhandled=true;

  @Override public void createToolbar(int statusHeight)
  {
    super.createToolbar(statusHeight);
    toolbar.titleWrapper.setVisibility(View.INVISIBLE);
  }

  /**
   * Calling super also reaches onAttach(Activity) on the fragment classes, so attachListener may
   * run twice; the second run only reassigns the same listener.
   */
  @Override @TargetApi(23) public void onAttach(Context context)
  {
    super.onAttach(context);
    attachListener(context);
  }

  @Override public void onResult(int error, String response) {}
  @Override public void onClick(View v) {
    // If more than SyncConstants.CACHE_TTL milliseconds have passed since creation, a fresh code
    // request is sent. Within that window the listener is told to resend, and a
    // RegisterWithTypeTask starts on a named background thread with the application context.
    boolean canResendCode = (System.currentTimeMillis() - startTime) > SyncConstants.CACHE_TTL;
    unhandled=false;
    ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
    if (canResendCode) {
      if (listener != null)listener.onSendCodeRequest(countryCode, nationalNumber);
    } else {
      if (listener != null)listener.onResendCode(countryCode, nationalNumber);
      AndroidUtils.startNamedThread("registerOnServer", new RegisterWithTypeTask(countryCode, nationalNumber, (byte) 2, getContext().getApplicationContext()));
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, countryCode and nationalNumber stay 0 and are passed on as such.
    if(getArguments() != null) {
      countryCode=getArguments().getInt("countryCode");
      nationalNumber=getArguments().getLong("nationalNumber");
      getArguments().getBoolean("isFirstRegistration");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_resolve_device_conflict, container, false);
  }

  @Override public void onDetach()
  {
    super.onDetach();
    // Clearing the listener keeps later clicks from reaching the detached activity.
    listener=null;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    View txtTransferDevice=view.findViewById(R.id.transferDeviceBtn);
    AndroidUtils.fadeInDelayed(txtTransferDevice, 0, 1000);
    txtTransferDevice.setOnClickListener(this);
    View imgLogoView = view.findViewById(R.id.imgLogo);
    // measure(0,0) passes UNSPECIFIED specs, which gives each view its natural height before
    // layout.
    imgLogoView.measure(0,0);
    toolbar.titleWrapper.measure(0,0);
    int diff = toolbar.titleWrapper.getMeasuredHeight() - imgLogoView.getMeasuredHeight();
    int topMargin=0;
    // Both branches come to half the logo height plus half the absolute difference, using integer
    // division. Title 56 with logo 40 gives 20 + 8 = 28; title 40 with logo 56 gives 28 + 8 = 36.
    if( diff > 0) {
      topMargin = (imgLogoView.getMeasuredHeight()/2)+ (diff/2);
    }
    else {
      topMargin = imgLogoView.getMeasuredHeight()/2 - (diff/2);
    }
    // These new params replace the ones from the layout file, so the logo must sit in a
    // FrameLayout.
    FrameLayout.LayoutParams heightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    heightParams.topMargin = topMargin;
    heightParams.gravity = Gravity.CENTER_HORIZONTAL;
    imgLogoView.setLayoutParams(heightParams);


  }

  @Override public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    attachListener(activity);
  }

  public void attachListener(Context activity)
  {
    // Both branches cast to ActionBarActivityBase, so a host of another type throws
    // ClassCastException here, before the RegistrationListener check.
    if(activity instanceof Activity){
      ActionBarActivityBase actionBarActivityBase = (ActionBarActivityBase) activity;
    }else {
      ActionBarActivityBase actionBarActivityBase = (ActionBarActivityBase) getActivity();
    }
    if(activity instanceof RegistrationListener)
      listener=(RegistrationListener) activity;
    else
      throw new ClassCastException("Activity must implement RegistrationListener");
  }


  public static void showLoginError(final Context context, final ResponseStatus loginCode, String message, int countryCode, long nationalNumber)
  {
    String unexpectedMessage=context.getResources().getString(R.string.str_oops_please_try_later);

    // Dispatch is on the enum's ordinal. Ordinals 2 and 4 broadcast event type 4 with the generic
    // retry message, and 2 also logs the reason. Ordinal 5 broadcasts type 2 with an empty
    // message. Any other status is logged and broadcasts type 4, naming airplane mode when it is
    // on.
    switch (loginCode.ordinal()) {
      case 2:
        RegisterActivity.broadcastRegInfoEvent(context, 4, unexpectedMessage, countryCode, nationalNumber);
        AppLogger.logErrorWithMessage("Login conflict. LoginCode = %s, Reason = %s", loginCode.name(), message);
        break;

      case 4:
        RegisterActivity.broadcastRegInfoEvent(context, 4, unexpectedMessage, countryCode, nationalNumber);
        break;

      case 5:
        RegisterActivity.broadcastRegInfoEvent(context, 2, "", countryCode, nationalNumber);
        break;
      default:
        AppLogger.logErrorWithMessage("Login failed. LoginCode = %s", loginCode.name());
        String errorMsg = AndroidUtils.isAirplaneModeOn()?context.getResources().getString(R.string.str_airplane_mode_is_on):unexpectedMessage;
        RegisterActivity.broadcastRegInfoEvent(context, 4, errorMsg, countryCode,  nationalNumber);
    }
  }
}
