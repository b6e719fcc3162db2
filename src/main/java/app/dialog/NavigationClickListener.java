/*
 * Click handler for the toolbar navigation arrow; it sends action code 1 to the owning
 * controller's onMenuAction.
 */
package app.dialog;

import android.view.View;

public class NavigationClickListener implements View.OnClickListener {
   public final MagicBarController owner;

   public NavigationClickListener(MagicBarController owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      this.owner.onMenuAction(1);
   }
}
