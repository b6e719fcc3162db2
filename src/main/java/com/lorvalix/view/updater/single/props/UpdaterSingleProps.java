/*
 * Specializes the single browser screen: registerActions stores the single user's id as the
 * encoded "ContactId" extra on the screen's own intent, every contact counts as loaded, and
 * editing is always allowed.
 */
package com.lorvalix.view.updater.single.props;

import android.content.IntentFilter;

import app.sync.model.SyncItem;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.single.BrowserSingle;

public class UpdaterSingleProps extends BrowserSingle
{
   @Override
   public void registerActions( IntentFilter filter )
   {
      ActivityLauncher.putEncodedUserExtra( getIntent(), "ContactId", ActivityLauncher.getSingleUserId() );
   }

   @Override
   public boolean checkContactLoaded( SyncItem contact )
   {
      return true;
   }

   @Override
   public boolean canEdit()
   {
      return true;
   }
}
