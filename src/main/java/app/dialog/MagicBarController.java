/*
 * Base controller for a secondary toolbar bar that shows poll titles, a vote progress ring, a lock
 * or delete icon and the remaining time, along with a menu of message and poll actions. Every user
 * action ends up in the abstract onMenuAction as an int: menu items pass their item id, the
 * navigation arrow passes 1, and the main title, subtitle and vote count pass 2, 3 and 4 through
 * throttled listeners. Subclasses implement onMenuAction and drive the display through
 * showPollTitles, updatePollStatus, setMenuItemVisible and setShareMenuVisible.
 */
package app.dialog;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ThrottledClickListener;
import app.util.Utils;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBarSmall;
import com.lorvalix.view.base.emoji.EmojiTextView;

public abstract class MagicBarController implements Toolbar.OnMenuItemClickListener {
   public final LinearLayout pollSummary;
   public final LinearLayout subPollTitleContainer;
   public final EmojiTextView mainPollTitle;
   public final EmojiTextView subPollTitle;
   public final TextView pollVoteCount;
   public final CircularProgressBarSmall pollProgressBar;
   public final ImageView lockImage;
   public final TextView pollRemainTime;
   public EmojiTextView magicTitle;
   /**
    * Token used in setShareMenuVisible for both the shared-access check and the poll lookup.
    */
   public final Token token;
   public Toolbar secondaryToolbar;
   public View magicBarView;
   public Resources resources;

   /**
    * parent must contain the magicbar view and the secondaryToolbar. The menu is inflated once
    * here, and this controller is registered as the item click listener, so menu item ids reach
    * onMenuAction.
    */
   public MagicBarController(View parent, Token token) {
      this.resources = parent.getResources();
      this.token = token;
      this.magicBarView = parent.findViewById(R.id.magicbar);
      this.secondaryToolbar = (Toolbar)parent.findViewById(R.id.secondaryToolbar);
      this.secondaryToolbar.inflateMenu(R.menu.chat_magicbar);
      this.secondaryToolbar.setOnMenuItemClickListener(this);
      this.secondaryToolbar.setNavigationOnClickListener(new NavigationClickListener(this));
      // The navigation and overflow icons get the same primary-color tint that setMenuItemVisible
      // applies to each menu icon it shows.
      Drawable icon = this.resources.getDrawable(R.drawable.ic_ab_arrow_back);
      this.secondaryToolbar.setNavigationIcon(ActivityLauncher.tintDrawable(icon, R.color.color_primary, this.secondaryToolbar.getContext()));
      Drawable overflowIcon = this.secondaryToolbar.getOverflowIcon();
      this.secondaryToolbar.setOverflowIcon(ActivityLauncher.tintDrawable(overflowIcon, R.color.color_primary, this.secondaryToolbar.getContext()));
      this.pollSummary = (LinearLayout)this.magicBarView.findViewById(R.id.pollSummary);
      this.subPollTitleContainer = (LinearLayout)this.magicBarView.findViewById(R.id.subPollTitleContainer);
      this.mainPollTitle = (EmojiTextView)this.magicBarView.findViewById(R.id.mainPollTitle);
      this.subPollTitle = (EmojiTextView)this.magicBarView.findViewById(R.id.subPollTitle);
      this.pollVoteCount = (TextView)this.magicBarView.findViewById(R.id.pollVoteCount);
      this.pollProgressBar = (CircularProgressBarSmall)this.magicBarView.findViewById(R.id.pollProgressBar);
      // The progress ring is styled from the resources returned by SyncService.getResources, not
      // from the parent view's resources.
      this.pollProgressBar.setProgressColor(SyncService.getResources().getColor(R.color.syncapp_highlight));
      this.pollProgressBar.setStrokeWidth((int)SyncService.getResources().getDimension(R.dimen.default_divider_gap));
      this.lockImage = (ImageView)this.magicBarView.findViewById(R.id.lockImage);
      this.pollRemainTime = (TextView)this.magicBarView.findViewById(R.id.pollRemainTime);
      this.magicTitle = (EmojiTextView)this.magicBarView.findViewById(R.id.magicTitle);
      this.magicTitle.setSelected(true);
      // Codes 2, 3 and 4 share the onMenuAction value space with menu item ids and navigation code
      // 1, so a subclass can tell them apart only by value.
      this.bindActionClick(this.mainPollTitle, 2);
      this.bindActionClick(this.subPollTitle, 3);
      this.bindActionClick(this.pollVoteCount, 4);
   }

   /**
    * menuItemResId must exist in the inflated chat_magicbar menu. The icon is re-tinted each time
    * the item is shown; hiding leaves the icon as it is.
    */
   public void setMenuItemVisible(int menuItemResId, boolean visible) {
      MenuItem it = this.secondaryToolbar.getMenu().findItem(menuItemResId);
      if (visible) {
         Drawable drawable = it.getIcon();
         drawable = ActivityLauncher.tintDrawable(drawable, R.color.color_primary, this.secondaryToolbar.getContext());
         it.setIcon(drawable);
      }

      it.setVisible(visible);
   }

   /**
    * Forwards the item id and always reports the click as handled.
    */
   @Override
   public boolean onMenuItemClick(MenuItem menuItem) {
      this.onMenuAction(menuItem.getItemId());
      return true;
   }

   /**
    * Shows the bar and its title and hides all seven copy, delete, share, forward, reply and
    * report items. The subtitle row is hidden first and shown again only when hasSubPoll is true,
    * so otherwise subTitle is ignored.
    */
   public void showPollTitles(String mainTitle, String subTitle, boolean hasSubPoll) {
      this.magicBarView.setVisibility(View.VISIBLE);
      this.magicTitle.setVisibility(View.VISIBLE);
      this.setMenuItemVisible(R.id.magicCopyMenu, false);
      this.setMenuItemVisible(R.id.magicDeleteMenu, false);
      this.setMenuItemVisible(R.id.magicShareMenu, false);
      this.setMenuItemVisible(R.id.magicForwardMenu, false);
      this.setMenuItemVisible(R.id.magicReplyMenu, false);
      this.setMenuItemVisible(R.id.magicVoteReport, false);
      this.setMenuItemVisible(R.id.magicSubPollReportMenu, false);
      this.subPollTitleContainer.setVisibility(View.GONE);
      this.mainPollTitle.setText(new FormattedText(mainTitle));
      if (hasSubPoll) {
         this.subPollTitle.setText(new FormattedText(subTitle));
         this.subPollTitleContainer.setVisibility(View.VISIBLE);
      }

   }

   /**
    * When hasProgress is false, resets the ring to 0 and hides the ring, lock icon and
    * remaining-time label. Otherwise it shows them and fills each in.
    */
   public void updatePollStatus(boolean hasProgress, String pollState, Integer totalVoteCount, long finishTime) {
      if (hasProgress) {
         // The state is compared with the string "1". A match selects the delete icon, and any
         // other state selects the lock icon.
         if (Utils.equalsSafe(pollState, String.valueOf(1))) {
            this.lockImage.setImageResource(R.drawable.ic_delete_white_18dp);
         } else {
            this.lockImage.setImageResource(R.drawable.ic_lock_white_18dp);
         }

         this.pollProgressBar.setVisibility(View.VISIBLE);
         // A null count is shown as 0. A null count or a count of exactly 100 is set directly
         // without animation, and every other value goes through animateTo; for example, 40
         // animates while 100 jumps.
         if (totalVoteCount == null || totalVoteCount == 100) {
            totalVoteCount = totalVoteCount == null ? 0 : totalVoteCount;
            this.pollProgressBar.setProgress(totalVoteCount);
         } else {
            this.pollProgressBar.animateTo(totalVoteCount, true);
         }

         this.lockImage.setVisibility(View.VISIBLE);
         // When getRelativeTimeString returns null for finishTime, the remaining-time label is
         // hidden rather than left with stale text.
         String remainTimeString = AndroidUtils.getRelativeTimeString(finishTime);
         if (remainTimeString != null) {
            this.pollRemainTime.setVisibility(View.VISIBLE);
            this.pollRemainTime.setText(remainTimeString);
         } else {
            this.pollRemainTime.setVisibility(View.GONE);
         }
      } else {
         this.pollProgressBar.setProgress(0);
         this.pollProgressBar.setVisibility(View.GONE);
         this.lockImage.setVisibility(View.GONE);
         this.pollRemainTime.setVisibility(View.GONE);
      }

   }

   /**
    * Sends taps on the view to onMenuAction with a fixed code, through the throttling in
    * ThrottledClickListener.
    */
   public final void bindActionClick(View view, final int action) {
      view.setOnClickListener(new ThrottledClickListener() {
         @Override
         public void onClicked(View v) {
            MagicBarController.this.onMenuAction(action);
         }
      });
   }

   /**
    * Receives the toolbar menu item ids and the fixed codes 1 to 4 from the navigation and title
    * listeners.
    */
   public abstract void onMenuAction(int action);

   /**
    * Showing turns on mute and invite right away. The share-poll item is shown only when shared
    * access is granted, a poll exists for the token and that poll has no value for 80. Hiding
    * turns off all three items.
    */
   public void setShareMenuVisible(boolean state) {
      if (state) {
         this.setMenuItemVisible(R.id.magicMuteMenu, true);
         this.setMenuItemVisible(R.id.magicInviteMenu, true);
         boolean canShare = false;

         try {
            // Shared access is queried before the poll lookup, but its result is tested only after
            // a poll is found. A null poll returns early and leaves the share-poll item unchanged.
            canShare = SyncService.INSTANCE.visibilityFacade.channelVisibility.hasSharedAccess(this.token);
            PollState pollState = ActivityLauncher.getPoll(this.token);
            if (pollState == null) {
               return;
            }

            Template poll = (Template) pollState.getRecord();
            if (!canShare) {
               return;
            }

            if (!poll.hasValue((byte)80)) {
               this.setMenuItemVisible(R.id.magicSharePoll, true);
            }
         } catch (Exception e) {
            // Any exception from these lookups is logged and swallowed; mute and invite stay shown
            // and share-poll keeps its previous state.
            AppLogger.logErrorWithMessage("Flush Crashlytics", "canShare", e);
         }
      } else {
         this.setMenuItemVisible(R.id.magicInviteMenu, false);
         this.setMenuItemVisible(R.id.magicSharePoll, false);
         this.setMenuItemVisible(R.id.magicMuteMenu, false);
      }

   }
}
