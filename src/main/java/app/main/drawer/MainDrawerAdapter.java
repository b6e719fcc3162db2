/*
 * Drives the main activity's navigation drawer: each incoming intent first goes to the list
 * adapter superclass, then the header showing the user's own name, status, phone number and photo
 * is rebound, the card that switches to the enterprise list is rebound, and the empty view is
 * toggled by item count. The header buttons all route to this object's onClick; the dashboard
 * button either opens the only dashboard item directly or shows a popup whose picks go to the
 * MenuBuilder. bindSelfDetail fills the view fields and photoMenuItems, which resetPhotoState and
 * showPhotoChoices then read, so it must have run before either is called.
 */
package app.main.drawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.contact.activity.MenuBuilder;
import app.contact.activity.ThrottledClickListener;
import app.sync.task2.ProfilePhotoUploadTask;
import app.browser.viewholder.SelectableAdapter;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;
import app.util.ColorPalette;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.updater.settings.UpdaterSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainDrawerAdapter extends MainEnterpriseListAdapter implements SelectableAdapter.SelectionListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {

  public MainActivity activity;
  public MenuBuilder menuHandler;
  /**
   * Labels for the photo choices dialog, picked in bindSelfDetail from one of two string arrays
   * depending on whether the user has a photo; the dialog acts on positions 0, 1 and 2 of
   * whichever array is here.
   */
  public CharSequence photoMenuItems[];
  /**
   * Set on every bindSelfDetail call from the self detail view and null until the first one.
   */
  public EmojiTextView nameText;
  public ImageView profilePhoto;
  public ProgressBar nameProgress;
  public ProgressBar statusProgress;
  public ProgressBar photoProgress;

  public MainDrawerAdapter(MainActivity hostActivity) {
    // No data source or excluded channels are passed, and isChannel is false, so the superclass
    // reports an empty threshold of 2 and leaves selection enabled.
    super(hostActivity, R.layout.main_activity, null, null, false);
    activity = hostActivity;
    menuHandler = new MenuBuilder(activity, true);
  }

  @Override
  public void handleIntent(Intent intent) {
    // The superclass picks a refresh by the intent's action before the header and card are rebound
    // from current state.
    super.handleIntent(intent);
    bindSelfDetail();
    bindSyncappCard();
    int count = getItemCount();
    // The drawer's empty view is shown only when the adapter holds no items, for example a count
    // of 0 gives VISIBLE and 3 gives GONE.
    rootView.findViewById(R.id.emptyView_drawer).setVisibility((count > 0) ? View.GONE : View.VISIBLE);
  }

  @Override
  public View inflateView() {
    return super.inflateView();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Each of these ids gets this object as its click listener in bindSelfDetail.
    switch ( id ) {
      case R.id.btnDrawerSelfForward:
        Token chatId = ActivityLauncher.getSingleUserId();
        ActivityLauncher.appendLink(activity, chatId, "ForwardChannel");
        break;
      case R.id.btnDrawerDashboard:
        PopupMenu popupMenu;
        boolean gotSingle = false;
        // Any exception from the dashboard lookup is swallowed and leaves gotSingle false, so an
        // error, an empty list or two or more items all fall through to the popup.
        try {
          List<String> alias = SyncService.INSTANCE.visibilityFacade.channelVisibility.getDashboardItems();
          if (alias.size() == 1) {
            String aliasId = alias.get(0);
            ActivityLauncher.openDashboardItem(activity, aliasId, null);
            gotSingle = true;
          }
        }
        catch (Exception e) {}

        if ( ! gotSingle ) {
          // The popup is built fresh on each click from the empty menu resource, filled by
          // menuHandler with a null key, and reports picks to onMenuItemClick.
          popupMenu = new PopupMenu(activity, v);
          popupMenu.inflate(R.menu.dashboard_drawer_empty_menu);
          menuHandler.addForKey(popupMenu.getMenu(), (String) null);

          popupMenu.setOnMenuItemClickListener(this);
          popupMenu.show();
        }
        break;
      case R.id.btnDrawerQrCode:
        ActivityLauncher.openSyncAppWeb(activity);
        break;
      case R.id.btnDrawerSetting:
        Activity a = activity;
        // The settings screen gets the localized settings title as its "Title" extra.
        Intent settingsIntent = new Intent(a, UpdaterSettings.class);
        String title = a.getString(R.string.str_settings);
        settingsIntent.putExtra("Title", title);
        a.startActivity(settingsIntent);
        break;

    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // The boolean from the menu handler tells the PopupMenu whether the pick was handled.
    return menuHandler.handleItemSelected(item, null);
  }

  public void bindSyncappCard() {
    View syncapp = rootView.findViewById(R.id.switchToSyncapp);
    // Listeners are set again on every bind, replacing those from the previous call.
    syncapp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Taps do nothing without a service session; with one, selection resets to the first
        // position, enterprise state is cleared, the floating button is shown and the drawer is
        // opened.
        if (SyncService.INSTANCE.visibilityFacade.serviceState.hasSession()) {

          selectedPosition = 0;
          SyncService.INSTANCE.enterpriseCentral.clearState();
          activity.fabController.setVisible(true);
          activity.openDrawer();
        }
      }
    });

    View supportView = rootView.findViewById(R.id.syncappSupport);

    // The support entry appears only when a default key is configured, and it opens the chat for
    // that key.
    if ( SyncConstants.DEFAULT_KEY == null ) {
      supportView.setVisibility(View.GONE);
    }
    else {

      supportView.setVisibility(View.VISIBLE);
      supportView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          ActivityLauncher.openChat(activity, SyncConstants.DEFAULT_KEY, false, false);
        }
      });
    }

    // The card gets the same fixed title, description, colour and launcher icon that the
    // superclass binds for an item of code 61.
    Resources res = hostActivity.getResources();
    TextView nameView = syncapp.findViewById(R.id.topLeft);
    TextView contentView = syncapp.findViewById(R.id.bottomLeft);
    ImageView photo = syncapp.findViewById(R.id.photo);
    TextView badgeView = syncapp.findViewById(R.id.bottomRight);
    badgeView.setVisibility(View.GONE);

    nameView.setText(R.string.str_syncapp);
    int enterpriseNameColor = res.getColor(R.color.syncapp_text_2);
    nameView.setTextColor(enterpriseNameColor);
    contentView.setText(R.string.str_enterprise_desc);
    photo.setImageDrawable(res.getDrawable(R.mipmap.ic_launcher));

    boolean hasSession = sessionRef.hasSession();
    // Without a session the card gets the secondary background; with one its background is
    // removed.
    Drawable background = (hasSession) ? null : new ColorDrawable(res.getColor(R.color.bkg_secondary));
    syncapp.setBackgroundDrawable(background);

    int notReadNetworkCount = SyncService.INSTANCE.dbBadgeCentral.countFor(null, null);
    // Unlike the list row of code 61, the badge here also needs a session, so 3 unread items with
    // no session leave it hidden.
    if ( notReadNetworkCount > 0 && hasSession ) {

      String countStr = String.valueOf(notReadNetworkCount);
      badgeView.setText(countStr);
      badgeView.setVisibility(View.VISIBLE);
    }
    else {

      badgeView.setText("");
      badgeView.setVisibility(View.GONE);
    }
  }

  /**
   * The lint suppression covers the touch listener on the profile photo, which never calls
   * performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public void bindSelfDetail() {
    Token chatId = ActivityLauncher.getPrefStore().getActiveEnterprise();

    ImageView settings = rootView.findViewById(R.id.btnDrawerSetting);
    ImageView qrCode = rootView.findViewById(R.id.btnDrawerQrCode);
    ImageView forward = rootView.findViewById(R.id.btnDrawerSelfForward);
    ImageView dashboard = rootView.findViewById(R.id.btnDrawerDashboard);

    settings.setOnClickListener(this);
    qrCode.setOnClickListener(this);
    forward.setOnClickListener(this);
    dashboard.setOnClickListener(this);
    // The dashboard button is shown only when the activity reports report content, and the forward
    // button only when no enterprise is active.
    dashboard.setVisibility(activity.hasReportContent() ? View.VISIBLE : View.GONE);

    forward.setVisibility(chatId == null ? View.VISIBLE : View.GONE);
    View view = rootView.findViewById(R.id.selfDetailView);
    EmojiTextView statusView = view.findViewById(R.id.textStatus);
    TextView phoneNoView = view.findViewById(R.id.textPhoneNo);
    ImageView camera = view.findViewById(R.id.camera);
    nameText = view.findViewById(R.id.textName);
    profilePhoto = view.findViewById(R.id.profilePhoto);
    nameProgress = view.findViewById(R.id.progressBarForName);
    statusProgress = view.findViewById(R.id.progressBarForStatus);
    photoProgress = view.findViewById(R.id.progressBarForPhoto);
    LinearLayout statusLayout = view.findViewById(R.id.statusLayout);
    statusLayout.setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onClicked(View v) {
       ActivityLauncher.openStatusEditor(hostActivity);
      }
    });
    LinearLayout nameLayout = view.findViewById(R.id.nameLayout);
    nameLayout.setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onClicked(View v) {
        SelfPrefs prefs = ActivityLauncher.getFavoriteCache();
        // The editor gets the displayed name only when a stored name exists; otherwise it opens
        // with an empty string rather than whatever nameText shows.
        String name = TextUtils2.isNullOrEmpty(prefs.getName()) ? "" : nameText.getText().toString();
        ActivityLauncher.launchNameEditor(hostActivity, name);
      }
    });
    // Dim the photo while it is pressed
    profilePhoto.setOnTouchListener(new View.OnTouchListener() {
      // Holds the view's bounds in parent coordinates, taken on ACTION_DOWN; on a move the touch
      // point, which is relative to the view, is shifted by the view's left and top so both are in
      // the same space, for example left 40 plus x 10 gives 50.
      public Rect outRect;

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            profilePhoto.setColorFilter(Color.argb(50, 0, 0, 0));
            outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            break;
          case MotionEvent.ACTION_MOVE:
            // Once the finger leaves the bounds the dim is cleared and is not put back if it
            // returns.
            if (outRect != null && !outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
            {
              // User moved outside bounds
              profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
            }
            break;
          case MotionEvent.ACTION_CANCEL:
            profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
            break;
          case MotionEvent.ACTION_UP:
            profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
            break;
        }
        // Returning false leaves the event unconsumed, so the click listener set on the photo
        // below still gets the tap.
        return false;
      }
    });
    final SelfPrefs self = ActivityLauncher.getFavoriteCache();

    String selfName = SyncCentral.getSelfName();
    ActivityLauncher.setEmojiText(nameText, selfName);
    int nameColor = resources().getColor(R.color.syncapp_text_1);
    nameText.setTextColor(nameColor);

    AndroidUtils.setLocaleTextDirection(statusView);
    // An empty status shows a prompt string in the accent colour; otherwise the stored status is
    // converted to a spannable and shown in the secondary text colour.
    if (TextUtils2.isNullOrEmpty(self.getStatus())) {

      statusView.setText(R.string.str_what_are_you_up_to_confirmation);
      int emptyStatusColor = resources().getColor(R.color.syncapp_accent);
      statusView.setTextColor(emptyStatusColor);
    }
    else {

      String statusStr = self.getStatus();
      SpannableStringBuilder statusSpannable = null;
      if ( statusStr != null && ! statusStr.isEmpty() ) {

        statusSpannable = ActivityLauncher.toSpannable(statusStr, true);
        statusSpannable.toString();
      }
      ActivityLauncher.setEmojiText(statusView, statusSpannable);
      int statusColor = resources().getColor(R.color.syncapp_text_2);
      statusView.setTextColor(statusColor);
    }

    camera.setVisibility(View.VISIBLE);
    // The camera tint and the dialog's label array both follow whether the user has a photo.
    if (self.hasPhoto()) {

      camera.setColorFilter(ContextCompat.getColor(activity, R.color.syncapp_accent), PorterDuff.Mode.SRC_IN);
      photoMenuItems = resources().getStringArray(R.array.str_arr_select_image_items_without_photo);
    }
    else {

      camera.setColorFilter(ContextCompat.getColor(activity, R.color.color_primary), PorterDuff.Mode.SRC_IN);
      photoMenuItems = resources().getStringArray(R.array.str_arr_select_image_items_with_photo);
    }
    Log.i("LoadSelfPhoto", "LoadSelf");

    Token selfId = ActivityLauncher.getSingleUserId();
    SelfPrefs prefs = ActivityLauncher.getFavoriteCache();
    String photoId = prefs.getPhotoId();
    File file = SyncService.INSTANCE.attachmentCache.fetchProfileFile(selfId, photoId);

    // The photo loads from the cached profile file with a circle crop; until it loads, a letter
    // drawable built from the user's name in the inverse text colour, on a palette colour keyed by
    // the user's id, is shown.
    RequestBuilder<Drawable> loader = ImageLoader.loadDrawableFromActivity(hostActivity, file);
    String displayName = SyncCentral.getSelfName();
    int color = this.resources().getColor(R.color.syncapp_text_inverse_1);
    Token key = ActivityLauncher.getSingleUserId();
    int bgColor = ColorPalette.colorFor(key);
    Drawable circle = BitmapLoader.createLetterDrawable(displayName, color, bgColor);

    loader.apply(RequestOptions.circleCropTransform().placeholder(circle));
    loader.into(profilePhoto);

    camera.setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onClicked(View v) {

        showPhotoChoices();
      }
    });

    // The phone text is set only for a valid number; otherwise the view keeps its earlier text.
    if (self.getPhoneNumber().isValid()) {
      phoneNoView.setText(self.getPhoneNumber().toString());
    }

    profilePhoto.setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onClicked(View v) {

        // With a photo, tapping it opens the choices dialog; without one, the cached profile file
        // opens in the image pager only if it exists on disk, and otherwise the tap does nothing.
        if (self.hasPhoto()) {

          showPhotoChoices();
        }
        else {

          Token id = ActivityLauncher.getSingleUserId();
          String imageAttachmentId = self.getPhotoId();

          File file = SyncService.INSTANCE.attachmentCache.fetchProfileFile(id, imageAttachmentId);
          if (file != null && file.exists() ) {

            ArrayList files = new ArrayList(Collections.singletonList(file));
            String name = SyncCentral.getSelfName();
            Token selfId = ActivityLauncher.getSingleUserId();
            ActivityLauncher.launchImagePager(hostActivity, files, file, name, null, selfId);
          }
        }
      }
    });

    // Each progress bar is visible only while its update is in progress: the name and status bars
    // follow the single-update flags for 11 and 12, and the photo bar follows a "self" entry in
    // the progress registry.
    boolean isEnabled = ActivityLauncher.isSingleUpdateEnabled((byte) 11);
    int visibilty = (isEnabled) ? View.VISIBLE : View.GONE;
    nameProgress.setVisibility(visibilty);

    isEnabled = ActivityLauncher.isSingleUpdateEnabled((byte) 12);
    visibilty = (isEnabled) ? View.VISIBLE : View.GONE;
    statusProgress.setVisibility(visibilty);

    visibilty = (SyncService.INSTANCE.progressRegistry.get("self") != null) ? View.VISIBLE : View.GONE;
    photoProgress.setVisibility(visibilty);

  }

  /**
   * Clears the dimming the photo got when it was pressed to open the picker.
   */
  public void resetPhotoState() {
    profilePhoto.setColorFilter(Color.argb(0, 0, 0, 0));
  }

  public final void showPhotoChoices() {

    // A new dialog is built on each call, and its labels come from photoMenuItems as set by the
    // last bindSelfDetail.
    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
    builder.setTitle(R.string.str_choose_an_action);

    builder.setItems(photoMenuItems, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        // Position 0 starts image capture with request code 1003, position 1 starts a request with
        // code 1002, and position 2 starts a profile photo upload task with null arguments; any
        // other position does nothing.
        if (which == 0) {
          ActivityLauncher.openImageCapture(hostActivity, 1003, null, null);
        }
        else if (which == 1) {

          ActivityLauncher.launchForRequest(hostActivity, 1002, new Object[0]);
        }
        else if (which == 2) {

          hostActivity.startBusyTask( new ProfilePhotoUploadTask(hostActivity.getActivityId(), null, null) );
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

}
