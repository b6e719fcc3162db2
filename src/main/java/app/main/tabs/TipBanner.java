package app.main.tabs;

import android.view.View;
import android.widget.TextView;

import app.contact.activity.ThrottledClickListener;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;

/**
 * A line above the tabs telling what stops the app from being used: a required upgrade, or a
 * profile without a valid phone number. Tapping it shows the matching dialog; with nothing to tell
 * it is hidden.
 */
public class TipBanner
{
    public final MainActivity activity;
    public final TextView banner;

    public TipBanner(final MainActivity activity)
    {
        this.activity = activity;
        banner = activity.findViewById(R.id.tipBanner);
        banner.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                activity.checkUpgradeRequired();
            }
        });
        updateTip();
    }

    public void updateTip()
    {
        int tip;
        if (SyncService.INSTANCE.upgradeMarker.upgraded)
            tip = R.string.str_upgrade_version_advice;
        else if (ActivityLauncher.isSessionReady() && !ActivityLauncher.getFavoriteCache().getPhoneNumber().isValid())
            tip = R.string.str_update_your_phone_number_to_unlock_usage;
        else
            tip = 0;
        if (tip == 0)
        {
            banner.setVisibility(View.GONE);
        }
        else
        {
            banner.setText(tip);
            banner.setVisibility(View.VISIBLE);
        }
    }
}
