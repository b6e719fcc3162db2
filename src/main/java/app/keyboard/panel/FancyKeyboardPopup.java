/*
 * Popup window that hosts the chat input panels (an attachment grid, an emoji pager, a sticker
 * pager and a post picker) under an EmojiEditText. The constructor finds the views, wires each tab
 * button to showPanel, builds one adapter per panel against the same content view, and then
 * selects the starting panel. showPanel is the single switch between panels: it notifies the
 * keyboard's listener, hides all four panel layouts, greys every tab icon, and then reveals and
 * highlights only the chosen panel. It records that choice in currentPanel, which the add button
 * reads.
 */
package app.keyboard.panel;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.emoji.TextLengthUtils;
import app.sync2.SyncService;
import app.sync.request.StickerPackListRequest;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.keyboard.panel.pages.AttachAdapter;
import app.keyboard.panel.pages.EmojiPagerAdapter;
import app.keyboard.panel.pages.StickerPagerAdapter;
import app.chat.postpicker.PostListRefresher;
import app.chat.postpicker.PostSelectAdapter;
import contact.ProtocolConstants;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.base.keyboard.FancyKeyboardLayout;
import com.lorvalix.view.chat.ChatActivity;

public class FancyKeyboardPopup extends PopupWindow {
	/**
	 * Last panel passed to showPanel. The add button ignores clicks while this is POST_PANEL.
	 */
	public PanelType currentPanel;
	public final ActionBarActivityBase activity;
	public PopupWindow previewPopup,stickerPopup;
	/**
	 * Post picker adapter. The constructor reads its posts to decide whether the post button
	 * shows, and onPanelOpened refreshes it.
	 */
	public PostSelectAdapter panelController;
	public EmojiEditText editText;
	public LinearLayout bottomContainer;
	/**
	 * Elapsed-realtime milliseconds of the last accepted add-button click, used for the one-second
	 * debounce.
	 */
	public long lastClickTime;
	public RelativeLayout emptyStickerLayout;
	public final FancyKeyboardLayout keyboard;
	public FrameLayout stickerFrameLayout,addBtnFrameLayout,addBtnTopFrameLayout,
			postFrameLayout;
	public LinearLayout emojiLayout;
	public RelativeLayout bottomTabLayout;
	public ImageView attachButton,emojiButton,stickerButton,postButton,backButton,addButton;
	/**
	 * Created on the thread that builds the popup, and used to schedule backspaceRepeater.
	 */
	public final Handler handler = new Handler();
	// Deletes one character and repeats while the backspace button is held
	public final Runnable backspaceRepeater = new Runnable() {
		@Override
		public void run() {
			editText.deleteBackward();
			// The repeat chain ends when the popup stops showing, or when a touch-up removes the
			// pending callback.
			if (isShowing()) handler.postDelayed(this,100);
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	public FancyKeyboardPopup(final ActionBarActivityBase activity, FancyKeyboardLayout keyboard,
                              final EmojiEditText editText, PanelType panelType) {
		// Full-width window with zero height that is not focusable, built from the inflated
		// fancy_keyboard_popup layout.
		super(activity.getLayoutInflater().inflate(R.layout.fancy_keyboard_popup,null),
				ViewGroup.LayoutParams.MATCH_PARENT, 0,false);
		// These fields are set before any adapter is built, because the adapters receive this
		// popup and read its activity.
		this.keyboard = keyboard;
		this.activity = activity;
		this.editText = editText;

		View contentView = getContentView();
		bottomContainer = (LinearLayout) contentView.findViewById(R.id.bottomBtnContainer);
		emptyStickerLayout = (RelativeLayout) contentView.findViewById(R.id.empty_sticker_layout);
		TextView btnDownloadStickers = (EmojiTextView) contentView.findViewById(R.id.btnDownloadStickers);
		stickerFrameLayout = (FrameLayout) contentView.findViewById(R.id.stickerFrameLayout);
		addBtnFrameLayout = (FrameLayout) contentView.findViewById(R.id.addBtnFrameLayout);
		addBtnTopFrameLayout = (FrameLayout) contentView.findViewById(R.id.addBtnTopFrameLayout);
		postFrameLayout = (FrameLayout) contentView.findViewById(R.id.postFrameLayout);
		emojiLayout = (LinearLayout) contentView.findViewById(R.id.emojiLayout);
		bottomTabLayout = (RelativeLayout) contentView.findViewById(R.id.bottomTabLayout);
		attachButton = (ImageView) contentView.findViewById(R.id.imageOpenAttach);
		emojiButton = (ImageView) contentView.findViewById(R.id.imageOpenEmoji);
		stickerButton = (ImageView) contentView.findViewById(R.id.imageOpenSticker);
		postButton = (ImageView) contentView.findViewById(R.id.imageOpenPost);
		backButton = (ImageView) contentView.findViewById(R.id.backBtn);
		addButton = (ImageView) contentView.findViewById(R.id.addBtn);
		View gradient = contentView.findViewById(R.id.gradient);
		ActivityLauncher.setMirroredImage(backButton, R.drawable.ic_backspace);
		// In right-to-left layouts the gradient strip uses the right-facing drawable.
		if(AndroidUtils.isRtlLayout())
			gradient.setBackgroundDrawable(SyncService.getResources()
					.getDrawable(R.drawable.gradient_line_right));
		btnDownloadStickers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Delegates to the add button, so the same post-panel check and one-second
				// debounce apply.
				addButton.performClick();
			}
		});
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(PanelType.ATTACHMENT_PANEL);
			}
		});
		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(PanelType.EMOJI_PANEL);
			}
		});
		stickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(PanelType.STICKER_PANEL);
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPanel == PanelType.POST_PANEL)
					return;
				// With lastClickTime at 5000 ms, a click at 5600 ms is dropped (600 < 1000). A
				// click at 6100 ms is accepted and becomes the new lastClickTime.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			    // Shows the keyboard, then requests the sticker pack list tagged with the
			    // activity's id.
			    FancyKeyboardPopup.this.keyboard.setKeyboardVisible(true);
				long pickBy = FancyKeyboardPopup.this.activity.getActivityId();
				new StickerPackListRequest(pickBy).send();
			}
		});
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Any pending repeat is cancelled first, so a second press never runs two
						// chains at once. The first delete happens 10 ms after touch-down.
						handler.removeCallbacks(backspaceRepeater);
						handler.postDelayed(backspaceRepeater,10);
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Lifting or cancelling the touch removes the pending repeat, which ends
						// the hold.
						handler.removeCallbacks(backspaceRepeater);
						return true;
				}
				// Other actions, such as moves, are not consumed.
				return false;
			}
		});
		// Outside a ChatActivity there is no chat id, and the sticker, post and attachment layouts
		// and the bottom tabs are hidden.
		boolean inChat = activity instanceof ChatActivity;
		Token chatId = inChat ? ((ChatActivity) activity).getCurrentChatId() : null;
		// Each adapter binds itself to views inside contentView from its constructor. Only the
		// post adapter is kept in a field.
		new AttachAdapter(this,contentView);
		new EmojiPagerAdapter(this,contentView);
		new StickerPagerAdapter(this,contentView);
		panelController = new PostSelectAdapter(this,contentView,chatId);
		if (!inChat) {
			emojiLayout.setPadding(0,0,0,0);
			getContentView().findViewById(R.id.keyboard_sticker).setVisibility(View.GONE);
			bottomTabLayout.setVisibility(View.GONE);
			emojiLayout.setPadding(0,0,0,0);
			getContentView().findViewById(R.id.keyboard_post).setVisibility(View.GONE);
			bottomTabLayout.setVisibility(View.GONE);
			emojiLayout.setPadding(0,0,0,0);
			getContentView().findViewById(R.id.attachLayout).setVisibility(View.GONE);
			bottomTabLayout.setVisibility(View.GONE);
		} else {
			// In a chat the tabs are shown, and showPanel runs for emoji, then attachment, then
			// emoji again. Each call also reaches the listener.
			bottomTabLayout.setVisibility(View.VISIBLE);
			showPanel(PanelType.EMOJI_PANEL);
			bottomTabLayout.setVisibility(View.VISIBLE);
			showPanel(PanelType.ATTACHMENT_PANEL);
			bottomTabLayout.setVisibility(View.VISIBLE);
			showPanel(PanelType.EMOJI_PANEL);
		}
		// The requested panel is applied last, so it decides currentPanel and which layout ends up
		// visible.
		showPanel(panelType);
		// Posts are disallowed when the current chat id is a poll token.
		boolean postAllowed = !(inChat && ProtocolConstants.isPollToken(
				((ChatActivity) activity).getCurrentChatId()));
		// The button shows when posts is null or non-empty and posts are allowed. An empty list
		// hides it.
		if ((panelController.posts == null || !panelController.posts.isEmpty()) && postAllowed) {
			postButton.setVisibility(View.VISIBLE);
			postButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPanel(PanelType.POST_PANEL);
				}
			});
		} else {
			postButton.setVisibility(View.GONE);
		}
	}

	public void setBottomVisible(boolean bottomVisible) {
		// GONE removes the row from the layout, so it takes no space.
		bottomContainer.setVisibility(bottomVisible ? View.VISIBLE : View.GONE);
	}

	public void showPanel(PanelType panelType) {
		KeyboardCallback.UITaskListener callback = keyboard.listener;
		// The listener is told before any view changes. A null listener is skipped.
		if (null != callback)
			callback.onPanelSelected(panelType);
		getContentView().findViewById(R.id.attachLayout).setVisibility(View.GONE);
		getContentView().findViewById(R.id.emojiLayout).setVisibility(View.GONE);
		getContentView().findViewById(R.id.keyboard_sticker).setVisibility(View.GONE);
		getContentView().findViewById(R.id.keyboard_post).setVisibility(View.GONE);
		// All four tab icons get the light colour first, so only the selected icon ends up in the
		// primary colour.
		int lightColor = SyncService.getResources().getColor(R.color.syncapp_text_5);
		attachButton.setColorFilter(lightColor);
		emojiButton.setColorFilter(lightColor);
		stickerButton.setColorFilter(lightColor);
		postButton.setColorFilter(lightColor);
		currentPanel = panelType;
		// Backspace is visible only on the emoji panel and the add button only on the sticker
		// panel. The bottom row shows only for emoji and stickers.
		switch (panelType) {
			case ATTACHMENT_PANEL:
				getContentView().findViewById(R.id.attachLayout).setVisibility(View.VISIBLE);
				attachButton.setColorFilter(SyncService.getResources().getColor(R.color.color_primary));
				backButton.setVisibility(View.GONE);
				addButton.setVisibility(View.GONE);
				setBottomVisible(false);
				break;
			case EMOJI_PANEL:
				getContentView().findViewById(R.id.emojiLayout).setVisibility(View.VISIBLE);
				emojiButton.setColorFilter(SyncService.getResources().getColor(R.color.color_primary));
				backButton.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.GONE);
				setBottomVisible(true);
				break;
			case STICKER_PANEL:
				getContentView().findViewById(R.id.keyboard_sticker).setVisibility(View.VISIBLE);
				stickerButton.setColorFilter(SyncService.getResources().getColor(R.color.color_primary));
				// The sticker and post panels show the bottom tabs only when the keyboard's
				// emojiPanelRequested flag is set.
				bottomTabLayout.setVisibility(keyboard.emojiPanelRequested ? View.VISIBLE : View.GONE);
				backButton.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				addButton.setImageResource(R.drawable.ic_sticker_add);
				setBottomVisible(true);
				break;
			case POST_PANEL:
				getContentView().findViewById(R.id.keyboard_post).setVisibility(View.VISIBLE);
				postButton.setColorFilter(SyncService.getResources().getColor(R.color.color_primary));
				bottomTabLayout.setVisibility(keyboard.emojiPanelRequested ? View.VISIBLE : View.GONE);
				backButton.setVisibility(View.GONE);
				addButton.setVisibility(View.GONE);
				setBottomVisible(false);
		}
	}

	@Override
	public void dismiss() {
		// Saves the recent emoji list and the recent sticker list before the window closes.
		TextLengthUtils.getRecent().persist();
		SyncService.INSTANCE.stickerPackManager.getRecent().persist();
		super.dismiss();
	}

	public void onPanelOpened(PanelType panelType) {
		// The sticker panel gets a fresh StickerPagerAdapter each time it opens. The post panel
		// schedules a PostListRefresher on the main handler, but only when the post adapter exists
		// and its host activity is a ChatActivity.
		switch (panelType) {
			case STICKER_PANEL:
				new StickerPagerAdapter(this,getContentView());
				break;
			case POST_PANEL:
				PostSelectAdapter selectAdapter = panelController;
				if (selectAdapter != null) {
					ActionBarActivityBase machine = selectAdapter.host.activity;
					if (machine instanceof ChatActivity) {
						PostListRefresher refresher = new PostListRefresher(selectAdapter);
						AndroidUtils.mainHandler.post(refresher);
					}
				}
			default:
				break;
		}
	}

	/**
	 * The four panels showPanel switches between. Each maps to one layout and one tab button.
	 */
	public enum PanelType {
		ATTACHMENT_PANEL,
		EMOJI_PANEL,
		STICKER_PANEL,
		POST_PANEL
	}
}
