/*
 * Dialog button handler that posts its work to the main handler. The posted task compares the
 * dialog's message text with the upgrade-advice string. Only on a match does it open this app's
 * store listing, and in every case it then dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import com.lorvalix.R;

public final class UpgradeClickListener implements DialogInterface.OnClickListener {
   public final Activity activity;
   public final int messageResId;

   public UpgradeClickListener(Activity activity, int messageResId) {
      this.activity = activity;
      this.messageResId = messageResId;
   }

   @Override
   public void onClick(final DialogInterface dialog, int which) {
      Runnable r = new Runnable() {

         @Override
         public void run() {
            Resources res = UpgradeClickListener.this.activity.getResources();
            // The resolved texts are compared, not the resource ids, so any message resource with
            // identical text also opens the store.
            if (res.getString(UpgradeClickListener.this.messageResId).equals(res.getString(R.string.str_upgrade_version_advice))) {
               // The market scheme with this package name points to the store details page for the
               // app itself.
               String url = "market://details?id=" + SyncService.INSTANCE.context.getPackageName();
               Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
               UpgradeClickListener.this.activity.startActivity(intent);
            }

            dialog.dismiss();
         }
      };
      AndroidUtils.mainHandler.post(r);
   }
}
