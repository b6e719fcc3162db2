/*
 * Hosts a selector form as an activity that reads a form state, fills its cells from other screens
 * and returns the result to the caller. registerActions takes the pending FormItem and builds a
 * SelectorFormBridge, whose FormController holds the form's values. It then picks a full wizard
 * window or a small square one, attaches the fragment, and applies any start-up JSON and waiting
 * cart entries. Values come back through broadcasts, request-coded activity results and
 * page-handler deliveries, and each path is located by a CellPath bundle. Each one writes the
 * cell's ValueSlot and then focuses it. Submitting puts extras on the launching intent and
 * finishes with RESULT_OK.
 */
package com.lorvalix.view.selector.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.sync2.SyncService;
import app.task.core.TaskCentral;
import app.sync.task2.DocumentUploadTask;
import app.sync.task2.GetAddressFromLatLngTask;
import app.sync.task2.GetWebFilterTask;
import app.sync.task2.WebDashboardTask;
import app.contact.activity.PendingHolder;
import app.ui.selector.BaseActivity;
import app.selector.form.DismissClickListener;
import app.dialog.SameViewWebClient;
import app.ui.cell.CellPathBundles;
import app.form.cell2.AttachmentCell;
import app.form.cell2.AudioCell;
import app.form.cell2.MultiSelectCell;
import app.form.cell2.PhoneCell;
import app.keyboard.panel.KeyboardCallback;
import app.chat.send.DocumentItem;
import app.chat.send.GalleryBatch;
import app.chat.send.ImageItem;
import app.chat.send.MessageSender;
import app.chat.forward.BrowseChannel;
import app.chat.forward.ContactSearch;
import app.chat.forward.MixSharedPollsGet;
import app.chat.forward.PollGet;
import app.cart.view.CartItem;
import app.cart.view.CatalogStore;
import app.selector.form.FormDismisser;
import app.selector.form.FormItem;
import app.selector.form.SelectorFormRefresher;
import app.selector.form.SelectorSubmitListener;
import app.form.page.SelectorFormBridge;
import app.form.page.SelectorFormFragment;
import app.selector.form.item.DashboardSource;
import app.selector.form.location.LocationSelectedListener;
import selector.search.poll.SelectedPostsHolder;
import app.chat.poll.PollDialog;
import app.core.view.picker.result.FileResultHelper;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.ColorLabel;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ListSerializer;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.binary.ByteReader;
import app.message.HandshakeState;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import app.form.field.BaseField;
import app.form.field.ContactField;
import app.contact.model.ContactRecord;
import app.form.field.RecordValue;
import app.form.field.SecureField;
import app.form.field.StringValue;
import app.form.field.WebFilterField;
import app.form.field.WebOptionField;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.CellReference;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.form.state.ValueSlot;
import app.core.model.web.ClusterItem;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.form.field.FieldKey;
import app.notify.contact.ContactEntry;

import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.lorvalix.R;
import com.lorvalix.view.selector.search.advance.SelectorFormSearchAdvance;
import com.lorvalix.view.selector.search.list.SearchChannelPollListDialog;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.gson.GsonException;
import com.weltatix.model.poll.SyncLocationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SelectorForm extends BaseActivity implements
		PollGet.PollGetListener, PollDialog.VoteListener, BrowseChannel.BrowseChannelListener,
		MixSharedPollsGet.MixSharedPollsListener,
		ContactSearch.ContactSearchListener, AudioCell.PlayerHost {

	/**
	 * Taken from PendingHolder in registerActions, which finishes at once when it is null.
	 * submitSelection casts its source to Template.
	 */
	public FormItem formItem;
	/**
	 * Set only when at least one form is visible, so it stays null on the empty-view path and
	 * every user checks it first.
	 */
	public SelectorFormFragment fragment;
	/**
	 * Supplied by audio cells through setMediaPlayer and released in onStop, after which it is
	 * null until a cell sets a new one.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * The root layout view, cast to KeyboardCallback. It stays null when registerActions finished
	 * early, which is why closePanel checks it.
	 */
	public KeyboardCallback keyboard;
	/**
	 * Created in registerActions before the layout. Most handlers below use it without a null
	 * check, so they rely on setup having passed the pending-item check.
	 */
	public SelectorFormBridge bridge;

	/** Lets helpers outside this class run the plain back navigation. */
	public static void callSuperBackPressed(SelectorForm form) {
		// Goes straight to the base class's back handling, skipping this class's popup,
		// discard-confirmation and keyboard steps.
		form.superOnBackPressed();
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		// Returns null after onStop until an audio cell sets a new player.
		return this.mediaPlayer;
	}

	@Override
	public void registerActions(IntentFilter filter) {
		// Everything below depends on the pending item. Without one the activity finishes before
		// any action is registered or the bridge is built, so bridge stays null.
		formItem = PendingHolder.INSTANCE.getPending();
		if (this.formItem == null) {
			finish();
			return;
		}

		// These names must match the string checks in onBroadcast exactly, or the matching branch
		// there never runs.
		filter.addAction("VotePhotoUploadStatus");
		filter.addAction("VoteDocumentUploadStatus");
		filter.addAction("WebTextGet");
		filter.addAction("RefreshImage");
		filter.addAction("locationInfoUpdate");
		filter.addAction("WebValidate");
		filter.addAction("WebRefresh");
		filter.addAction("RefreshDashboard");
		filter.addAction("RefreshDashboardFailed");
		filter.addAction("RefreshReport");

		// Page handlers that deliver their results back to this form.
		registerPageHandler(new PollGet());
		registerPageHandler(new BrowseChannel());
		registerPageHandler(new MixSharedPollsGet());
		registerPageHandler(new ContactSearch());

		// The bridge carries the FormController (selectorModel) and the manager, and later gets
		// the fragment. It is built before setContentView because the window style depends on it.
		bridge = new SelectorFormBridge(this, formItem);
		FormController selector = this.bridge.selectorModel;

		// A form that may skip validation, or that has no visible page, gets a transparent square
		// window half the screen width, with no title and no close on outside touch. On a
		// 1080-pixel-wide screen that is 540 by 540. Every other form gets the wizard theme, which
		// must be set before setContentView.
		boolean noValidate = selector.canSkipValidation() || selector.navigator.getVisibleForms().isEmpty();
		if (noValidate == false) {
			setTheme(R.style.AppTheme_Wizard_NoActionBar);
		} else {
			overridePendingTransition(R.anim.zoom_in, 0);
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			int w = AndroidUtils.getScreenWidth() / 2;
			getWindow().setLayout(w, w);
			setFinishOnTouchOutside(false);
		}
		setContentView(R.layout.selector_form_mix);
		// setup must run before any handler calls closePanel, dismissKeyboardPanel or
		// hideKeyboardPanel.
		keyboard = (KeyboardCallback) findViewById(R.id.rootView);
		keyboard.setup(this, null);
		// A fragment is attached only when forms exist and at least one is visible. Otherwise the
		// else branch shows the empty view with a cancel button that finishes.
		if (selector.getFormCount() != 0 && !selector.navigator.getVisibleForms().isEmpty()) {
			boolean canShowReport = getIntent().getBooleanExtra("canShowReport", true);

			fragment = new SelectorFormFragment();
			fragment.bridge = this.bridge;
			this.bridge.fragment = fragment;
			// canShowReport defaults to true when the caller sent no such extra.
			fragment.canReport = canShowReport;
			commitFragment(R.id.fragment_container, fragment, SelectorFormFragment.class.getName(),
					false, false);

			String webInitJson = null;
			// Start-up values come as a JSON object in webInitJson. A missing, empty or unparsable
			// value leaves the form at its defaults, because every exception here is swallowed.
			try {
				webInitJson = getIntent().getStringExtra("webInitJson");
				if (TextUtils2.isNullOrEmpty(webInitJson) == false)
					selector.loadValues(new JsonObject(webInitJson));
			} catch (Exception e) {
				// ignore
			}

			Intent intent = getIntent();
			SelectorFormBridge actionSource = bridge;
			// The channel id picks which cell the waiting cart entries go into.
			Token inboxId = ActivityLauncher.pollIdFromString(intent.getStringExtra("channelId"));
			// Cart items waiting to be applied to the form.
			List<CartItem> items = SyncService.INSTANCE.catalogStore.getEntries();
			// The shared store is emptied so the same entries are not applied again by a later
			// form or by request code 1065.
			SyncService.INSTANCE.catalogStore.entries.clear();
			if (!items.isEmpty()) {
				FormController form = actionSource.selectorModel;
				int pageIndex = 0;
				try {
					// Checks the first FormField of each page in turn. On the first page holding a
					// cell for the channel, it selects that page, moves the manager to that
					// field's index, applies the entries to the cell's snapshot and stops.
					for (; pageIndex < form.forms.length; pageIndex++) {
						FormField formField = form.forms[pageIndex].items[0];
						BoundField cell = formField.findCellByVisibility(inboxId);
						if (cell != null) {
							form.navigator.selectIndex(pageIndex);
							actionSource.manager.position = formField.index;
							ActivityLauncher.applyVotesToForm(items, form, cell.snapshot);
							return;
						}
					}
					// When no page holds a matching cell, the entries have already been removed
					// from the store and are not applied.
					return;
				} catch (Exception e) {
					// A failure while matching or applying is logged, and the form stays open
					// without the cart entries.
					AppLogger.logError(e, "SelectorForm-Direct cart open");
				}
			}
		} else {
			findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			View view = findViewById(R.id.btnCancel);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectorForm.this.finish();
				}
			});
		}
	}

	/** Runs the close after a short delay when the panel should get out of the way first. */
	public final void finishAfterDelay(boolean panelWasOpen) {
		if (panelWasOpen) {
			Runnable closeTask = new Runnable() {
				@Override
				public void run() {
					SelectorForm.this.finish();
				}
			};
			AndroidUtils.mainHandler.postDelayed(closeTask, 300L);
		} else {
			finish();
		}
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();

		if ("VotePhotoUploadStatus".equals(action)) {

			FormController selector = bridge.selectorModel;
			long sourceActivityId = intent.getLongExtra("localCallCallerId", 0L);
			if (sourceActivityId == getActivityId()) {
				// Status 0 shows the working dialog and 1 means success. A missing Status reads as
				// 2, which, like any other value, only dismisses the dialog.
				byte uploadStatus = intent.getByteExtra("Status", (byte) 2);
				String info = intent.getStringExtra("fileInfo");
				if (uploadStatus == 0) {
					showProgress(R.string.str_working);
				} else {
					dismissProgressDialog();
					if (uploadStatus == 1) {

						// fileInfo is a ByteStringMap with keys 1 to 4: file path, size, width and
						// height. An empty width or height counts as 0.
						ByteStringMap map = new ByteStringMap(info);

						String filePath = map.getValueFor((byte) 1);
						String fileSize = map.getValueFor((byte) 2);
						String sWidth = map.getValueFor((byte) 3);
						String sHeight = map.getValueFor((byte) 4);

						if (TextUtils2.isNullOrEmpty(fileSize) == false) {
							Long.parseLong(fileSize);
						}
						int width = TextUtils2.isNullOrEmpty(sWidth) ? 0 : Integer.parseInt(sWidth);
						int height = 0;
						if (!TextUtils2.isNullOrEmpty(sHeight)) {
							height = Integer.parseInt(sHeight);
						}

						// The cell value is rebuilt with the same keys, but it stores the bare
						// file name and the length measured on disk. For "/c/a.jpg" at 640 by 480,
						// the value holds "a.jpg", its byte count, "640" and "480".
						File destFile = new File(filePath);
						Bundle pathBundle = intent.getBundleExtra("CellPath");
						// Without a CellPath bundle on the broadcast nothing is written, even
						// though the dialog has already been dismissed.
						if (pathBundle != null) {
							String fileName = destFile.getName();
							long fileLength = destFile.length();

							CellPath path = CellPathBundles.fromBundle(pathBundle);
							ValueSlot adapter = selector.getFieldAdapter(path);

							ByteStringMap fieldData = new ByteStringMap();
							fieldData.putValue((byte) 1, fileName);
							fieldData.putValue((byte) 2, String.valueOf(fileLength));
							fieldData.putValue((byte) 3, String.valueOf(width));
							fieldData.putValue((byte) 4, String.valueOf(height));

							adapter.setValue(fieldData.encode());
							// Focus is moved only after the value is set, so the cell is redrawn
							// with its new content.
							selector.focusField(path);
						}
					}
				}
			}
		} else if ("VoteDocumentUploadStatus".equals(action)) {

			FormController selector = bridge.selectorModel;
			long sourceActivityId = intent.getLongExtra("localCallCallerId", 0L);
			if (sourceActivityId == getActivityId()) {
				byte uploadStatus = intent.getByteExtra("Status", (byte) 2);
				String info = intent.getStringExtra("Details");
				// The document result's Details text is stored in the cell as it is, and only when
				// the intent also names a cell.
				CellPath path = CellPathBundles.fromIntent(intent);
				if (uploadStatus == 0) {
					showProgress(R.string.str_working);
				} else {
					dismissProgressDialog();
					if (uploadStatus == 1 && path != null) {
						ValueSlot adapter = selector.getFieldAdapter(path);
						adapter.setValue(info);
						selector.focusField(path);
					}
				}
			}

		} else if ("RefreshImage".equals(action)) {

			FormController form = bridge.selectorModel;
			// Redraws the owner of the current page so cells that show images load them again.
			form.getCurrentForm().notifyOwner();

		} else if ("WebTextGet".equals(action)) {

			// This branch matches on the extra "activityId", not the "localCallCallerId" used by
			// the upload branches.
			if (intent.getLongExtra("activityId", 0L) == getActivityId()) {
				String text = intent.getStringExtra("Text");
				CellPath path = CellPathBundles.fromIntent(intent);
				CellReference cell = bridge.selectorModel.findField(path);
				// The cell found for the path is taken to be a BoundField, and its definition
				// decides how Text is used.
				BaseField baseField = ((BoundField) cell).definition;
				// For web-option, web-dynamic and webFilter cells, Text is a JSON object loaded
				// into the controller that owns the cell's group, and then the group is redrawn. A
				// parse error is logged and nothing changes.
				if (baseField.isWebOption() || baseField.isWebDynamic()
						|| baseField.type.equals("webFilter")) {
					try {
						((BoundField) cell).owner.owner.loadValues(new JsonObject(text));
						((BoundField) cell).owner.notifyChanged();
					} catch (Exception e) {
						AppLogger.logIgnored(e);
					}
				} else if (baseField.isHtml()) {

					String title = baseField.getLabel();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setTitle(title);
					WebView webView = new WebView(this);
					WebSettings settings = webView.getSettings();
					settings.setJavaScriptEnabled(true);
					webView.setWebViewClient(new SameViewWebClient(null));
					webView.loadData(text, "text/html", "UTF-8");
					builder.setView(webView);
					builder.setNegativeButton(getResources().getString(R.string.str_cancel),
							new DismissClickListener());
					builder.create().setCanceledOnTouchOutside(true);
					builder.show();
				}
			}

		} else if ("locationInfoUpdate".equals(action)) {
			// The location cell's value is a ListSerializer list of three items: this user's id,
			// the current time in milliseconds and the location as a CSV line. Request code 1067
			// writes the same format.
			String currentLocationLine = intent.getStringExtra("argLocationInfo");
			final SyncLocationInfo currentLocation = SyncLocationInfo
					.create(currentLocationLine);
			{
				Long locationChangeTime = System.currentTimeMillis();
				ListSerializer serializer = new ListSerializer();
				serializer.appendString(ActivityLauncher.getMyId().toString());
				serializer.appendLong(locationChangeTime.longValue());
				serializer.appendString(currentLocation.toCsvLine());

				FormController selector = bridge.selectorModel;
				CellPath path = CellPathBundles.fromIntent(intent);
				ValueSlot adapter = selector.getFieldAdapter(path);
				// When the path names no cell, the serialized value is dropped.
				if (adapter != null) {
					adapter.setValue(serializer.toString());
					selector.focusField(path);
				}
			}
		} else if ("WebValidate".equals(action)
				|| "WebRefresh".equals(action)) {

			try {
				String text = intent.getStringExtra("Text");
				// Text is loaded only when it parses to a JSON object with at least one key, so an
				// empty object "{}" leaves the values as they are.
				if (TextUtils2.isNullOrEmpty(text) == false
						&& new JsonObject(text).size() != 0) {
					JsonObject json = new JsonObject(text);
					bridge.selectorModel.loadValues(json);
				}
				// WebValidate then submits the bridge's selected values, records and ids.
				// WebRefresh only redraws the current page. A parse error skips both steps.
				if ("WebValidate".equals(action)) {
					submitSelection(bridge.getSelectedValues(), bridge.getSelectedRecords(),
							bridge.getSelectedIds());
				} else {
					bridge.selectorModel.getCurrentForm().notifyOwner();
				}
			} catch (Exception e) {
				AppLogger.logIgnored(e);
			}
		} else if ("RefreshDashboard".equals(action)) {

			dismissWorkingDialog();
			// Both refresh actions close the working dialog and open the poll votes described by
			// the intent, whichever form sent the request.
			ActivityLauncher.openPollVotes(this, intent);
		} else if ("RefreshReport".equals(action)) {

			dismissWorkingDialog();
			ActivityLauncher.openPollVotes(this, intent);
		} else if ("RefreshDashboardFailed".equals(action)) {
			// Only the form that asked for the dashboard clears its working dialog on failure.
			if (intent.getLongExtra("activityId", 0L) == getActivityId()) {
				dismissWorkingDialog();
			}
		}
	}

	/**
	 * When the keyboard's panel is open it calls setKeyboardVisible(true). It does nothing when
	 * the keyboard view is missing or the panel is closed.
	 */
	public void closePanel() {
		if (keyboard != null && keyboard.isPanelOpen()) {
			keyboard.setKeyboardVisible(true);
		}
	}

	/**
	 * Reads whether the keyboard is shown before closing the panel, because the caller uses that
	 * earlier state to decide whether to wait 300 ms before leaving.
	 */
	public final boolean dismissKeyboardPanel() {
		boolean keyboardShowing = keyboard != null && keyboard.isKeyboardShown();
		closePanel();
		return keyboardShowing;
	}

	public void finishWithResult() {
		// The launching intent goes back unchanged as the result data, so the caller gets back its
		// own extras.
		setResult(RESULT_OK, getIntent());

		finish();
	}

	/**
	 * Back is handled in order: a shared popup is closed first, then unsaved changes ask for
	 * confirmation, then an open keyboard delays the close, and only then does normal back
	 * navigation run.
	 */
	@Override
	public void onBackPressed() {

		// The popup is shared through ActivityLauncher. Closing it also clears the shared
		// reference and uses up this back press.
		PopupWindow popup = ActivityLauncher.popupWindow;
		if (popup != null && popup.isShowing()) {
			ActivityLauncher.popupWindow.dismiss();
			ActivityLauncher.popupWindow = null;
			return;
		}

		// Confirmation is asked only for a form that is not locked or already submitted and whose
		// options set confirmDiscard. Hidden cells never count as changes, and the first changed
		// visible cell ends both loops.
		if (bridge != null && !bridge.manager.isLocked() && !bridge.manager.isSubmitted() &&
				bridge.manager.options.confirmDiscard) {
			boolean hasDirtyFields = false;
			for (FormField form : bridge.selectorModel.getForms()) {
				for (BoundField cell : form.getCells()) {
					if (cell.rules.hidden) continue;
					if (cell.hasChanged()) {
						hasDirtyFields = true;
						break;
					}
				}
				if (hasDirtyFields) break;
			}

			if (hasDirtyFields) {

				// Confirming closes the panel and finishes, 300 ms later when the keyboard was
				// showing. Cancelling does nothing, so the dialog closes and the form stays.
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean keyboardShowing = SelectorForm.hideKeyboardPanel(SelectorForm.this);
						SelectorForm.this.finishAfterDelay(keyboardShowing);
					}

				};

				DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }

				};
				ActivityLauncher.showAlert(this,
						getString(R.string.str_discard_changes),
						positive,
						negative, null);

				return;
			}
		}

		// With the keyboard showing, a FormDismisser for this activity is posted 300 ms later
		// instead of leaving now. Otherwise waiting cart entries are dropped so they are not
		// applied to another form.
		if (dismissKeyboardPanel()) {
			FormDismisser dismisser = new FormDismisser(this);
			AndroidUtils.mainHandler.postDelayed(dismisser, 300L);
		} else {
			SyncService.INSTANCE.catalogStore.entries.clear();
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The panel is closed on every pause, not only when finishing.
		closePanel();
		if (isFinishing()) {
			// This exit animation pairs with the zoom_in entry set for the small window in
			// registerActions.
			overridePendingTransition(0, R.anim.zoom_out);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mediaPlayer != null) {
			// Stop, reset and release run in that order. Clearing the field afterwards keeps a
			// later stop from touching a released player.
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}

	public void finishWithWebFilter() {
		// The result carries two JSON exports: exportValues as webFilterJson and exportAllValues
		// as webFilterOriginalJson. The calling form reads both back under request code 1040 and
		// needs both to start a filter fetch.
		JsonObject filterJson = bridge.selectorModel.exportValues();
		JsonObject preHashJson = bridge.selectorModel.exportAllValues();

		Intent intent = getIntent();
		intent.putExtra("webFilterJson", filterJson.toString());
		intent.putExtra("webFilterOriginalJson", preHashJson.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRemove(CellPath path) {
		FormController selector = bridge.selectorModel;
		ValueSlot adapter = selector.getFieldAdapter(path);
		if (adapter != null) {
			adapter.setValue((Object) null);
			selector.focusField(adapter.getOptions());
		}
	}

	@Override
	public void handleActivityResult(int requestCode, Intent data) {

		if (data == null) {
			super.handleActivityResult(requestCode, (Intent) null);
			return;
		}

		boolean hasCaller = false;
		Bundle pathBundle = data.getBundleExtra("CellPath");
		if (pathBundle == null) {
			pathBundle = getIntent().getBundleExtra("CellPath");
			hasCaller = (pathBundle != null);
		} else {
			hasCaller = true;
		}

		if (hasCaller == false) {
			super.handleActivityResult(requestCode, data);
			return;
		}

		CellPath path = CellPathBundles.fromBundle(pathBundle);
		FormController selector = bridge.selectorModel;
		ValueSlot adapter = selector.getFieldAdapter(path);

		// Barcode scanner result
		if (49374 == requestCode) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, RESULT_OK, data);
			if (adapter != null) {
				adapter.setValue(scanResult.getContents());
				selector.focusField(adapter.getOptions());
			}
		}

		// Cases that set handled to false, and unknown codes, also go to the base class after the
		// path bundle is put on the launching intent so that handler can find the cell.
		boolean handled = true;
		switch (requestCode) {

		case 6709: {
			// The cropped file is cached for this activity and cell, with a profile-image flag
			// taken from the cell.
			File destFile = FileResultHelper.fromIntent(data);
			ActivityLauncher.cacheFileIfExists(getActivityId(), path, destFile,
					ActivityLauncher.isProfileImage(bridge.selectorModel.getFieldAdapter(path)));
		}
			break;

		case 1064:
		case 1076: {
			// Only the first file of a gallery batch is cached, even when several are returned.
			GalleryBatch batch = new GalleryBatch(data, null);
			ActivityLauncher.cacheFileIfExists(getActivityId(), path, batch.getFirstFile(),
					ActivityLauncher.isProfileImage(bridge.selectorModel.getFieldAdapter(path)));
		}
			break;

		case 1034: {
			// A result whose Action is ActionCancel is passed to the base class. Otherwise Details
			// holds the path of the file to cache.
			if (data.hasExtra("Action") && data.getStringExtra("Action").equals("ActionCancel")) {
				handled = false;
				break;
			}
			String details = data.getStringExtra("Details");
			File destFile = new File(details);
			ActivityLauncher.cacheFileIfExists(getActivityId(), path, destFile,
					ActivityLauncher.isProfileImage(bridge.selectorModel.getFieldAdapter(path)));
		}
			break;

		case 1056: {
			String text = data.getStringExtra("Text");
			// Plain text is stored only when both the cell and the text exist. Otherwise the cell
			// is left as it is.
			if (adapter != null && text != null) {
				adapter.setValue(text);
				bridge.selectorModel.focusField(adapter.getOptions());
			}
		}
			break;

		case 1040: {
			// Web filter results act only when the other form flagged isWebFilterForm. With both
			// JSON strings present, a filter fetch starts for the cell's first value. With either
			// missing, which is what clearSelection returns, the cell is cleared and committed.
			boolean hasFilter = data.getBooleanExtra("isWebFilterForm", false);
			if (hasFilter) {
				String filterJson = data.getStringExtra("webFilterJson");
				String preHashJson = data.getStringExtra("webFilterOriginalJson");
				if (filterJson != null && preHashJson != null) {
					JsonObject filterObject = new JsonObject(filterJson);
					JsonObject preHashObject = new JsonObject(preHashJson);
					FormController selectorModel = this.bridge.selectorModel;
					WebFilterField filterField = (WebFilterField) selectorModel.getFieldAdapter(path).definition;
					GetWebFilterTask.fetchFilter(this, selectorModel.readChecker,
							selectorModel.writeChecker, filterField.getFirstValue(), filterObject,
							preHashObject, path);
				} else if (adapter != null) {
					adapter.setValue((Object) null);
					adapter.commit();
				}
			}
			// Set for every web filter result, so the base class also receives it after the work
			// above.
			handled = false;
		}
			break;

		case 1078: {
			try {
				String webOptionUserJson = data.getStringExtra("payload");
				boolean singleSelect = data.getBooleanExtra("SingleSelect", false);
				// Only single-select results are applied. The payload loads into the cell's own
				// section, or into the whole controller when no cell matches, and then the page is
				// redrawn.
				if (singleSelect) {
					if (adapter != null) {
						try {
							if (webOptionUserJson != null)
								adapter.getSection().loadValues(new JsonObject(webOptionUserJson));
							bridge.selectorModel.focusField(adapter.getOptions());
							adapter.getSection().getCurrentForm().notifyOwner();
						} catch (Exception e) {
							AppLogger.logError(e, "web option error");
						}
					} else if (webOptionUserJson != null) {
						bridge.selectorModel.loadValues(new JsonObject(webOptionUserJson));
						bridge.selectorModel.getCurrentForm().notifyOwner();
					}

				}
			} catch (Exception e) {
				AppLogger.logError(e, "web option error");
			}
		}
			break;

		case 1068: {
			String selection = data.getStringExtra("Selection");
			boolean singleSelect = data.getBooleanExtra("SingleSelect", false);
			if (adapter != null) {
				// A null Selection clears and commits the cell, and any other value is stored as
				// given.
				if (selection == null) {
					adapter.setValue((Object) null);
					adapter.commit();
				} else {
					try {
						// Each single-select item's payload is loaded into the cell's section and
						// then removed from the item. The stored JSON array keeps the same items
						// in the same order, minus their payloads.
						if (singleSelect) {
							JsonArray jsonUserArray = new JsonArray(selection);
							for (int i = 0; i < jsonUserArray.length(); i++) {
								JsonObject whole = jsonUserArray.getObject(i);
								ClusterItem item = new ClusterItem(whole);
								JsonObject optionUserJobj = item.payload;
								if (optionUserJobj != null) {
									adapter.getSection().loadValues(optionUserJobj);
									item.payload = null;
								}
								jsonUserArray.json.set(i, item.toPayload().json);
							}
							selection = jsonUserArray.toString();
						}
						adapter.setValue(selection);
						bridge.selectorModel.focusField(adapter.getOptions());
					} catch (Exception e) {
						AppLogger.logError(e, "web option error");
					}
				}
			}
		}
			break;

		case 1016:
			// Selections from a search or poll list are passed to ActivityLauncher together with
			// the template's keys.
			ActivityLauncher.forwardSelection(data,
					((Template) bridge.manager.source).getKeys(),
					bridge.selectorModel, path);
			break;

		case 1052: {
			ActivityLauncher.forwardSelection(data,
					((Template) bridge.manager.source).getKeys(),
					bridge.selectorModel, path);
			// After a selection under code 1052, an auto-closing catalog finishes the form, but
			// only when no item on the current page has changed.
			if (((Template) bridge.manager.source).getCatalog().isAutoClose()
					&& !bridge.selectorModel.getCurrentForm().anyItemChanged()) {
				finish();
			}
		}
			break;

		case 1065: {
			// Takes the shared catalog entries and empties the store before applying them, so each
			// entry reaches one cell once. The cart badge then shows the new count.
			List<CartItem> catalogItems = SyncService.INSTANCE.catalogStore.getEntries();
			SyncService.INSTANCE.catalogStore.entries.clear();
			ActivityLauncher.applyVotesToForm(catalogItems, bridge.selectorModel, path);
			if (fragment != null) fragment.updateCartBadge();
			if (((Template) bridge.manager.source).getCatalog().isAutoClose()
					&& !bridge.selectorModel.getCurrentForm().anyItemChanged()) {
				finish();
			}
		}
			break;

		case 1067: {
			FormController selector2 = bridge.selectorModel;
			// An empty location line writes nothing. Otherwise the value has the same id, time and
			// CSV format as the locationInfoUpdate broadcast.
			String locationLine = data.getStringExtra("location_info");
			if (!TextUtils2.isNullOrEmpty(locationLine)) {
				SyncLocationInfo location = SyncLocationInfo.create(locationLine);
				Long locationChangeTime = System.currentTimeMillis();
				ListSerializer serializer = new ListSerializer();
				serializer.appendString(ActivityLauncher.getMyId().toString());
				serializer.appendLong(locationChangeTime.longValue());
				serializer.appendString(location.toCsvLine());
				ValueSlot adapter2 = selector2.getFieldAdapter(path);
				if (adapter2 != null) {
					adapter2.setValue(serializer.toString());
					selector2.focusField(path);
				}
			}
		}
			break;

		case 1062: {
			FormController selector2 = bridge.selectorModel;
			String categoryId = data.getStringExtra("categoryId");
			String categoryName = data.getStringExtra("categoryName");
			Token categoryToken = Token.parseTokenOrNull(categoryId);
			// The default value is a ListSerializer list of the name and the token text. A
			// category id that does not parse becomes the text "null".
			ListSerializer serializer = new ListSerializer();
			serializer.appendString(categoryName);
			serializer.appendString(String.valueOf(categoryToken));
			String csv = serializer.toString();
			String value = new StringValue(csv).value;
			ValueSlot adapter2 = selector2.getFieldAdapter(path);
			if (adapter2 != null) {
				BaseField baseField = adapter2.definition;
				// Web-option cells instead store a one-element JSON array of a ClusterItem holding
				// the id and name with no payload.
				if (baseField != null && baseField.isWebOption()) {
					ClusterItem[] options = new ClusterItem[1];
					options[0] = new ClusterItem(Token.parseTokenOrNull(categoryId), categoryName, null);
					value = WebOptionField.toJsonArray(options);
				}

				adapter2.setValue(value);
				selector2.focusField(path);
			}
		}
			break;

		case 1022: {
			// Only the picked place's coordinates are used. The address lookup is queued, and its
			// listener receives the cell path so it can write the cell later.
			LatLng latLng = ((PlaceEntity) PlacePicker.getPlace(SyncService.INSTANCE.context, data)).getLatLng();
			TaskCentral queue = SyncService.INSTANCE.downloadQueue;
			double latitude = latLng.latitude;
			double longitude = latLng.longitude;
			LocationSelectedListener listener = new LocationSelectedListener(path);
			queue.enqueue(new GetAddressFromLatLngTask(latitude, longitude, listener, true));
		}
			break;

		case 1053: {
			FormController selector2 = bridge.selectorModel;
			String[] numbers = data.getStringArrayExtra("phoneNumbers");
			String[] names = data.getStringArrayExtra("nameList");
			ValueSlot phoneAdapter = selector2.getFieldAdapter(path);
			// When no numbers are returned the cell is cleared. A cell that does not exist ends
			// the case without writing anything.
			if (numbers == null) {
				if (phoneAdapter != null) {
					phoneAdapter.setValue((Object) null);
					selector2.focusField(path);
				}
				break;
			}

			if (phoneAdapter == null)
				break;
			int count = numbers.length;
			List<String> values = new ArrayList<String>();
			List<String> nameList = new ArrayList<String>();
			// When names are present they are read at the same indexes as the numbers, so the
			// names array must be at least as long.
			for (int i = 0; i < count; i++) {
				values.add(numbers[i]);
				if (names != null) {
					nameList.add(names[i]);
				}
			}

			// Names go to the name cell of the sub-form named by this cell's form, and numbers go
			// under this cell's own label. For numbers {a, b} and names {x, y}, the name cell gets
			// x and y and the phone cell gets a and b.
			FormField subForm = selector2.findFormByName(phoneAdapter.getOptions().formName);
			if (nameList.size() > 0) {
				BoundField nameCell = PhoneCell.findNameCell(subForm);
				String nameField = nameCell == null ? null : nameCell.definition.getLabel();
				if (nameField != null)
					ActivityLauncher.sendToRecipients(selector2, path, nameField,
							nameList);
			}

			ActivityLauncher.sendToRecipients(selector2, path, phoneAdapter.definition.getLabel(), values);
		}
			break;

		case 1074: {
			// Handles what the web option selector returns when it is opened from the post-picker
			// branch of the BrowseChannel delivery.
			Token ownerId = ((Template) bridge.manager.source).getKeys();
			FormController selector2 = bridge.selectorModel;
			try {
				ValueSlot adapter2 = selector2.getFieldAdapter(path);
				if (adapter2 != null) {
					String optionUserJsonArray = data.getStringExtra("Selection");
					JsonArray jsonUserArray = new JsonArray(optionUserJsonArray);
					int count = jsonUserArray.length();
					List<String> values = new ArrayList<String>(count);

					for (int i = 0; i < count; i++) {
						JsonObject whole = jsonUserArray.getObject(i);

						ClusterItem item = new ClusterItem(whole);
						Token userId = item.id;
						String userName = item.title;
						// Each selected item becomes a ByteStringMap entry with the id under key 1
						// and the title under key 2. The entries are added as field options under
						// the cell's form name and label.
						ByteStringMap entry = new ByteStringMap();
						entry.putValue((byte) 1, String.valueOf(userId));
						entry.putValue((byte) 2, userName);
						values.add(entry.encode());

						JsonObject optionUserJobj = item.payload;
						if (optionUserJobj != null)
							Token.equalsNullSafe(ownerId, item.id);

						adapter2.getSection().loadValues(optionUserJobj);
					}
					selector2.addFieldOptions(path.formName, adapter2.definition.getLabel(), values);

					selector2.getCurrentForm().notifyOwner();
					adapter2.commit();
				}

			} catch (Exception e) {}
		}
			break;

		default:
			handled = false;
		}
		if (handled == false) {
			getIntent().putExtra("CellPath", pathBundle);
			super.handleActivityResult(requestCode, data);
		}
	}

	@Override
	public void onTaskResult(final MessageSender sender, Intent actionData) {
		FormController form = bridge.selectorModel;
		Intent callerIntent = getIntent();
		Bundle callerPathBundle = callerIntent.getBundleExtra("CellPath");
		boolean isFileToUploadRequest = callerIntent.getBooleanExtra("isFileUpload", false);

		if (sender.messageType == 43 && callerPathBundle != null) {

			CellPath callerCellPath = CellPathBundles.fromBundle(callerPathBundle);
			DocumentItem value = (DocumentItem) sender;
			File file = value.getCacheFile();
			// The upload is queued only when the document's URI was saved to its cache file.
			if (SyncService.INSTANCE.attachmentCache.saveUriToFile(value.uri, file)) {
				DocumentUploadTask task = new DocumentUploadTask(getActivityId(), file,
						value.describeFile(file), callerCellPath);
				SyncService.INSTANCE.downloadQueue.enqueue(task);
			}
		} else if (sender.messageType == 43 && isFileToUploadRequest) {

			DocumentItem value = (DocumentItem) sender;
			File file = value.getCacheFile();
			if (SyncService.INSTANCE.attachmentCache.saveUriToFile(value.uri, file)) {
				String filename = file.getName().toLowerCase();
				List<String> headers = null;
				String dataToPaste = null;
				// A CSV file becomes a JSON array of row objects. The first line gives the keys,
				// and each later value is stored under the header at the same position, while a
				// null value removes that key.
				if (filename.endsWith(".csv")) {
					app.serialization.JsonArray fileContents = new app.serialization.JsonArray();
					try {
						FileReader fr = new FileReader(file);
						BufferedReader in = new BufferedReader(fr);
						String line = null;

						while ((line = in.readLine()) != null) {
							// The first line holds the column names.
							if (headers == null) {
								headers = ListSerializer.parseList(line);
								continue;
							}

							app.serialization.JsonObject rowJsonObj = new app.serialization.JsonObject();
							Iterator<String> it = ListSerializer.parseIterator(line);
							int i = 0;
							while (it.hasNext()) {
								String header = headers.get(i);
								String value2 = it.next();
								if (value2 == null) {
									rowJsonObj.remove(header);
								} else {
									rowJsonObj.putString(header, value2);
								}

								i++;
							}

							fileContents.add(rowJsonObj);
						}
					} catch (Exception e) {
						AndroidUtils.showToast(R.string.str_could_not_read_the_file);
					}
					dataToPaste = fileContents.toString();
				} else if (filename.endsWith(".json")) {
					try {
						InputStream is = new FileInputStream(file);
						int size = is.available();

						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();
						dataToPaste = new String(buffer, "UTF-8");
					} catch (IOException ex) {
						ex.printStackTrace();
					}

				} else {
					// An unsupported extension gives an empty result, so the invalid-data toast
					// below follows this one.
					AndroidUtils.showToast(R.string.str_file_not_supported);
					dataToPaste = "";
				}

				if (TextUtils2.isNullOrEmpty(dataToPaste)) {
					AndroidUtils.showToast(R.string.str_invalid_file_data);
				} else {
					RowGroup current = form.getCurrentForm();
					boolean worked = false;
					try {
						JsonArray jsonArray = new JsonArray(dataToPaste.toString());
						// Array element i fills the page's item i, and elements past the item
						// count are skipped. With 5 rows and 3 items, only the first 3 rows are
						// used.
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i < current.items.length) {
								FormField form2 = current.items[i];
								RecordValue pastedValue = form2.buildFilteredRecord(false, true);
								if (pastedValue.loadFrom(jsonArray.getObject(i))) {
									ActivityLauncher.bindPollItems(pastedValue, form2);
									worked = true;
								}
							}
						}
						// The page is reloaded once if at least one row loaded. This assumes the
						// group's controller owner is the SelectorFormBridge.
						if (worked) {
							FormController.Owner listener = current.owner.owner;
							if (listener != null) {
								((SelectorFormBridge) listener).reloadCurrentPage();
							}
						}
					} catch (Exception e) {
						worked = false;
					}

					if (worked) {
						AndroidUtils.showToast(R.string.str_file_uploaded);
					} else {
						AndroidUtils.showToast(R.string.str_could_not_paste);
					}
				}
			}

		} else if (sender.messageType == 36 && callerPathBundle != null) {
			ImageItem imageItem = (ImageItem) sender;
			CellPath callerCellPath = CellPathBundles.fromBundle(callerPathBundle);
			ValueSlot adapter2 = form.getFieldAdapter(callerCellPath);
			long postId = getActivityId();
			// The image is cached for the calling cell only when the file at the URI's path
			// exists.
			File outFile = new File(imageItem.uri.getPath());
			boolean isProfileImage = ActivityLauncher.isProfileImage(adapter2);
			if (outFile.exists()) ActivityLauncher.cacheFile(postId,
					callerCellPath, outFile, isProfileImage, false);
		}
	}

	public void submitSelection(final String[] dirtyFields, final List<RecordValue> list,
			final int[] messageIdList) {
		// When the template's sorted settings contain "Ignore send", the form closes with no
		// result and nothing is submitted.
		if (ArrayUtils.containsSortedElement(((Template) formItem.source).getCatalog().setSettings.items,
				"Ignore send", true)) {
			finish();
			return;
		}

		// Dashboard forms are marked submitted and launch the dashboard task only when the
		// dashboard's name is known. The activity stays open, and any error is dropped.
		if (formItem.isDashboard()) {
			formItem.submitted = true;
			SelectorFormBridge bridge = this.bridge;
			String dashboardCode = ((DashboardSource) bridge.manager).dashboardCode;
			FormController form = bridge.selectorModel;
			try {
				if (SyncService.INSTANCE.enterpriseCentral.getFacet().facet.dashboardsByName
						.get(dashboardCode) != null) {
					WebDashboardTask.launch(this, dashboardCode, form.exportValues(),
							form.exportAllValues());
				}
			} catch (Exception e) {}

		} else if (formItem.isWebFilterForm()) {
			finishWithWebFilter();
		} else {
			// Other forms collect the contact of every changed autoForward cell, leaving out this
			// user's own id, as the forwarding targets.
			ColorLabel[] allDestinations = new ColorLabel[0];
			FormController form = this.bridge.selectorModel;
			try {
				for (int i = 0; i < form.forms.length; i++) {
					for (BoundField cell : form.forms[i].items[0].getCells()) {
						if (cell != null && cell.hasChanged()
								&& cell.definition.type.equals("autoForward")) {
							FieldKey contactRecord = ContactField
									.toPlainText((StringValue) cell.getModel());
							if (contactRecord != null
									&& !Token.equalsNullSafe(contactRecord.id, ActivityLauncher.getMyId())) {
								allDestinations = ArrayUtils.appendElement(allDestinations,
										new ColorLabel(contactRecord.id, contactRecord.name));
							}
						}
					}
				}

			} catch (Exception e) {
				AppLogger.logError(e, "AutoForwardSyncId");
			}

			// With targets found, the user confirms in a dialog whose title lists the names joined
			// by ", ", for example "Ann, Bo". SelectorSubmitListener receives the target ids.
			if (allDestinations != null && allDestinations.length > 0) {
				String firstName = allDestinations[0].label;
				for (int i = 1; i < allDestinations.length; i++) {
					firstName = firstName + ", " + allDestinations[i].label;
				}

				String title = getResources().getString(R.string.arg_send_post_to, firstName);

				Token[] ids = ColorLabel.toColors(allDestinations);
				ActivityLauncher.showAlert(this, title, new SelectorSubmitListener(this, dirtyFields, list,
						messageIdList, ids), new DismissClickListener(), null);
			} else {
				// With no targets, the form submits at once with an empty token array.
				submitSelection(dirtyFields, list, messageIdList, ColorLabel.toColors(allDestinations));
			}
		}
	}

	public void submitSelection(String[] dirtyFields, final List<RecordValue> list,
			final int[] messageIdList, Token[] destinationList) {
		// A null list gives an empty array. A null record leaves a null entry at its index, so
		// updateList stays aligned with the id list.
		int count = list != null ? list.size() : 0;
		String[] updateList = new String[count];
		for (int i = 0; i < updateList.length; i++) {
			RecordValue fieldValue = list.get(i);
			if (fieldValue != null)
				updateList[i] = fieldValue.serialize();

		}

		// The result reuses the launching intent, so the caller's own extras come back together
		// with the submitted values.
		Intent data = getIntent();
		data.putExtra("FieldValueMixDirtyFields", dirtyFields);
		data.putExtra("FieldValueMixList", updateList);
		data.putExtra("IndexList", messageIdList);
		ActivityLauncher.putEncodedUsersExtra(data, "SyncIds", destinationList);

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Static form of dismissKeyboardPanel, used from the discard dialog's click listener.
	 */
	public static boolean hideKeyboardPanel(SelectorForm activity) {
		boolean keyboardShowing = activity.keyboard != null && activity.keyboard.isKeyboardShown();
		activity.closePanel();
		return keyboardShowing;
	}

	@Override
	public void deliver(BrowseChannel page, Intent data, DataInput rawResultData) {
		if (rawResultData != null) {
			ByteReader rawReader = (ByteReader) rawResultData;
			if (rawReader.hasRemaining()) {
				ByteReader resultReader = (ByteReader) rawReader.readNested();
				String sourceName = resultReader.readString();

				// 0: advanced search, 1: catalog, 2: item picker, 3: post picker
				int pageType = -1;
				boolean validJson = true;
				switch (sourceName) {
				case "Post picker":
					pageType = 3;
					break;
				case "Catalog":
					pageType = 1;
					break;
				case "Advanced search":
					pageType = 0;
					break;
				case "Item picker":
					pageType = 2;
					break;
				default:
					break;
				}

				String payloadText = null;
				switch (pageType) {
				case 0: {
					int maxSelection = data.getIntExtra("maxSelection", 0);
					String fieldName = data.getStringExtra("fieldLabel");
					Bundle pathBundle = data.getBundleExtra("CellPath");
					Token inboxId = ActivityLauncher.pollIdFromString(data.getStringExtra("channelId"));
					if (resultReader.hasRemaining()) {
						payloadText = resultReader.readString();
					}
					// The payload must be present, must not be the text "null" and must parse as a
					// JSON array before Gson decodes it into the tables for advanced search. Any
					// other payload shows the toast.
					if (payloadText != null && !payloadText.isEmpty() && !payloadText.equals("null")) {
						try {
							new JsonArray(payloadText);
						} catch (GsonException e) {
							validJson = false;
						}
						if (validJson) {
							BrowseChannel.FormData[] tables = new Gson().fromJson(payloadText,
									BrowseChannel.FormData[].class);
							ArrayList<BrowseChannel.FormData> tableList =
									new ArrayList<>(Arrays.asList(tables));
							Intent advance = new Intent(this, SelectorFormSearchAdvance.class);
							ActivityLauncher.putTokenExtra(advance, "SyncId", inboxId);
							advance.putExtra("tableList", tableList);
							advance.putExtra("CellPath", pathBundle);
							advance.putExtra("maxSelection", maxSelection);
							advance.putExtra("fieldLabel", fieldName);
							// The advanced search answers under request code 1052, which applies
							// the selection and may auto-close.
							startActivityForResult(advance, 1052);
							return;
						}
					}
					AndroidUtils.showToast(R.string.str_nothing_to_see);
					return;
				}

				case 1: {
					// For a catalog, the cell's current counts and its number of matching entries
					// are passed along. The first item's catalog property, when present, replaces
					// the payload text as the title.
					ValueSlot adapter = bridge.selectorModel.getFieldAdapter(CellPathBundles
							.fromBundle(data.getBundleExtra("CellPath")));
					ArrayList<CartItem> items = new ArrayList<CartItem>();
					if (adapter != null) {
						items = ActivityLauncher.countItemsIn(adapter.getSection().getCurrentForm(),
								adapter.definition.getLabel());

						FormController selector2 = adapter.getSection();
						String field2 = adapter.definition.getLabel();
						data.putExtra("maxSelection", selector2.getCurrentForm().countMatches(0, field2));
					}
					if (adapter != null) {
						FormField[] forms = adapter.getSection().getCurrentForm().items;
						if (forms.length > 0) {
							String catalogTitle = forms[0].getProperty(FieldKey.CATALOG_KEY, true);
							if (catalogTitle != null) {
								payloadText = catalogTitle;
							}
						}
					}
					CatalogStore.openCatalog(this, resultReader, data, items, payloadText, false);
					return;
				}

				case 2: {
					if (resultReader.hasRemaining()) {
						DataInput postData = resultReader.readNested();
						if (postData != null) {
							ByteReader postReader = (ByteReader) postData;
							// The record holds the post count, an int that is skipped and the user
							// count. Then come user-count pairs of token and handshake state,
							// followed by post-count pairs of the author token and a nested poll
							// state.
							int currentPostCount = postReader.readInt();
							postReader.readInt();
							int userCount = postReader.readInt();

							Map<Token, HandshakeState> usersMap = new HashMap<Token, HandshakeState>(userCount);
							for (int i = 0; i < userCount; i++) {
								// The handshake state is read from postData, the same stream as
								// postReader, so reads must keep this exact order.
								usersMap.put(Token.parseToken(postReader), new HandshakeState(postData));
							}

							List<PollStateView> posts = new ArrayList<PollStateView>();
							for (int i = 0; i < currentPostCount; i++) {
								HandshakeState identity = usersMap.get(Token.parseToken(postReader));
								DataInput pollStateData = postReader.readNested();
								posts.add(PollState.create(identity.key, identity.cipher, pollStateData));
							}

							// The posts are handed over through a static holder, not the intent,
							// for the list dialog to read. That dialog answers under code 1052.
							SelectedPostsHolder.selectedPosts = posts;
							Bundle pathBundle = data.getBundleExtra("CellPath");
							int maxSelection = data.getIntExtra("maxSelection", 0);
							String fieldName = data.getStringExtra("fieldLabel");

							Intent filter = new Intent(this, SearchChannelPollListDialog.class);
							filter.putExtra("maxSelection", maxSelection);
							filter.putExtra("fieldLabel", fieldName);
							filter.putExtra("CellPath", pathBundle);
							startActivityForResult(filter, 1052);
							return;
						}
					}
					return;
				}

				case 3: {
					FormController selector = bridge.selectorModel;
					if (resultReader.hasRemaining()) {
						// An empty option string shows the toast. Otherwise the web option
						// selector opens with the cell's existing options and answers under code
						// 1074.
						String optionJson = resultReader.readString();
						if (TextUtils2.isNullOrEmpty(optionJson)) {
							AndroidUtils.showToast(R.string.str_nothing_to_see);
							return;
						}
						Bundle pathBundle = data.getBundleExtra("CellPath");
						ValueSlot adapter = selector.getFieldAdapter(CellPathBundles.fromBundle(pathBundle));
						ActivityLauncher.openWebOptionSelector(this, optionJson, null,
								pathBundle, 1074,
								adapter.getSection().getFieldOptions(adapter.getOptions().formName,
										adapter.definition.getLabel()),
								false);
					}
					return;
				}

				default:
					return;
				}
			}
		}
		AndroidUtils.showToast(R.string.str_nothing_to_see);
	}

	@Override
	public void onEdit(CellPath path) {
		ValueSlot ad = bridge.selectorModel.getFieldAdapter(path);
		if (ad == null)
			return;

		BaseField field = ad.definition;
		Bundle bundle = CellPathBundles.toBundle(ad.getOptions());
		if (field.type.equals("14")) {

			ActivityLauncher.openPollSelector(this, bundle, 1, field.getLabel());
		} else if (field.isEleven()) {
			SecureField secureField = ((SecureField) field);
			String[] values = secureField.values;

			Token inboxId = Token.parseTokenOrNull(values[0]);
			long sourceActivityId = getActivityId();
			Intent intent = new Intent();
			intent.putExtra("maxSelection", 1);
			intent.putExtra("fieldLabel", secureField.getLabel());

			ActivityLauncher.executeWithExtras(sourceActivityId, inboxId,
					secureField.getSecondValue(), bundle, intent);
		}
	}

	@Override
	public void deliver(MixSharedPollsGet page, Intent data, DataInput rawResultData) {
		// The nested record starts with a flag. Only a true flag opens the catalog from the
		// remaining data, and every other case shows the toast.
		if (rawResultData != null) {
			ByteReader rawReader = (ByteReader) rawResultData;
			if (rawReader.hasRemaining()) {
				ByteReader resultReader = (ByteReader) rawReader.readNested();
				if (resultReader.readBoolean()) {
					CatalogStore.handleCatalogIntent(this, data, resultReader, false);
					return;
				}
			}
		}

		AndroidUtils.showToast(R.string.str_nothing_to_see);
	}

	@Override
	public void deliver(Intent data, int incomingNotificationReferenceId, List<ContactEntry> contactList) {
		// Selected contacts are applied to the cell named by the result's CellPath.
		CellPath path = CellPathBundles.fromBundle(data.getBundleExtra("CellPath"));
		MultiSelectCell.applyContacts(this, bridge.selectorModel.getFieldAdapter(path), contactList);
	}

	@Override
	public void onSignal(DtoSignal signal) {
		// Every signal is answered with the same nothing-to-see toast.
		AndroidUtils.showToast(R.string.str_nothing_to_see);
	}

	@Override
	public void setMediaPlayer(MediaPlayer createMediaPlayer) {
		mediaPlayer = createMediaPlayer;
	}

	@Override
	public void deliver(PollStateView v, Bundle path) {
		// Without a path, the poll opens in a plain dialog with no cell attached.
		if (path == null) {
			PollDialog.showDialog(this, ((PollState) v).getCreatorId(), new PollDialog.FixedProvider(v), null, true, true);
			return;
		}

		ValueSlot adapter = bridge.selectorModel.getFieldAdapter(CellPathBundles.fromBundle(path));
		if (adapter == null) return;

		// An attachment poll opens the attachment picker for the cell's handler. Any other poll
		// opens in a dialog bound to the cell, read-only when the cell is not editable.
		if (ActivityLauncher.isAttachmentPoll(v) == false) {
			PollState state = (PollState) v;
			PollDialog.showDialog(this, state.getCreatorId(),
					new PollDialog.FixedProvider(state), adapter.getOptions(),
					!adapter.isEditable(), true);
		} else {
			AttachmentCell.pickAttachment(this, adapter.handler);
		}
	}

	/**
	 * Brings the toolbar in step with the form after a cell changed: the cart badge and the
	 * title.
	 */
	public void refreshForm() {
		// Does nothing until the fragment has built its toolbar.
		if (fragment != null && fragment.toolbar != null) {
			fragment.updateCartBadge();
			fragment.updateTitle();
		}
	}

	/**
	 * Static form of refreshForm for callers that hold only the activity.
	 */
	public static void refresh(SelectorForm form) {
		form.refreshForm();
	}

	/**
	 * Web filter forms: ends with no filter, so the caller clears the filter cell.
	 */
	public void clearSelection() {
		Intent intent = getIntent();
		// Setting isWebFilterForm with both JSON extras removed makes the caller's code 1040
		// handling clear and commit its filter cell.
		intent.putExtra("isWebFilterForm", true);
		intent.removeExtra("webFilterJson");
		intent.removeExtra("webFilterOriginalJson");
		setResult(RESULT_OK, intent);
		finish();
	}

	private void superOnBackPressed() {
		// Gives callSuperBackPressed a way to reach the base class's back handling directly.
		super.onBackPressed();
	}

}
