/*
 * Shows a poll's title read-only and manages the attachments stored in the shared builder state.
 * That state holds the detail lines, msgType, poll options, pollType and the dirty flag, and the
 * editing subclass shares it. Taps on the title or the emoji button open an edit fragment, and the
 * clear button removes all attachments. A selected location is serialized into a detail line at
 * once. Every other attachment is copied or recompressed into the attachment cache on a background
 * thread behind a progress dialog; the attachment panel is then redrawn on the UI thread. When the
 * title contains a URL, a link preview is added as an attachment if no other kind of attachment is
 * already present.
 */
package app.creator.poll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.sync2.SyncService;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.chat.item.LinkPreviewRowHolder;
import app.media.LinkPreview;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.image.loader.BitmapLoader;
import c.h.f.b.q0.thumbs.ThumbnailAdapter;
import app.contact.activity.youtube.MentionParser;
import app.chat.send.ContactItem;
import app.chat.send.LocationItem;
import app.chat.send.GalleryBatch;
import app.chat.send.ImageItem;
import app.chat.send.VideoItem;
import app.chat.send.DocumentItem;
import app.chat.send.AttachmentMessage;
import app.chat.send.MessageSender;
import app.form.logic.Field2;
import app.form.content.ContentPart;
import app.util.Utils;
import app.util.TextUtils2;
import contact.ListSerializer;

import com.google.android.gms.maps.model.LatLng;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PollDetailsFragment extends CreatorDetailsBaseFragment implements PollFragmentCallbacks {

    /**
     * Set in onCreateView; the preview and clear methods find their views under it, so they need
     * the view to exist.
     */
    public View rootView;
    /**
     * When true at the end of an upload, onAttachmentsReady is called. Pause and resume set it to
     * false.
     */
    public boolean refreshPending;
    public EmojiTextView detailsDisplay;
    /**
     * Supplies the LinkPreview whose availability decides whether a link is added at once or
     * waited for.
     */
    public LinkPreviewRowHolder linkPreview;

    public PollDetailsFragment() {
    }

    /**
     * Static entry point used by the upload thread to append a detail line to the fragment's
     * builder.
     */
    public static void addAttachmentFrom(PollDetailsFragment fragment, byte type, String text) {
        fragment.addAttachment(type, text);
    }

    public void onDetailsClick(View v) {
        ActionBarActivityBase act = (ActionBarActivityBase) getActivity();
        // Clicks after the fragment is detached are ignored.
        if (act == null) {
            return;
        }
        switch (v.getId()) {
            // A tap on the title opens the editor with the emoji flag off. The emoji button opens
            // it with the flag on, and the clear button empties the attachments.
            case R.id.textDetailsDisplay:
                Fragment fragment = PollDetailsEditFragment.newInstance("", false);
                host.openFragment(fragment);
                break;
            case R.id.btnEmojiAttach:
                fragment = PollDetailsEditFragment.newInstance("", true);
                host.openFragment(fragment);
                break;
            case R.id.btnClear:
                clearAttachments();
                break;
        }
    }

    /**
     * Every button here routes through onDetailsClick, so a subclass override can take over
     * individual ids.
     */
    public ThrottledClickListener clickListener = new ThrottledClickListener(false) {
        @Override
        public void onClicked(View v) {
            onDetailsClick(v);
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // The view must be created before setupAttachmentViews, because subclasses attach
        // listeners to views created in createView.
        rootView = createView(inflater, container);
        setupAttachmentViews(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The text and attachment preview are redrawn on every resume, so changes made in the
        // editor show up after returning.
        refreshDetailsText();
        refreshPending = false;
    }

    public void clearAttachments() {
        // The builder is marked dirty only when lines actually existed; clearing an empty list
        // leaves dirty unchanged. msgType becomes -1 and both preview views are hidden.
        if (!this.builder.state.detailLines.isEmpty()) {
            this.builder.state.dirty = true;
        }
        this.builder.state.detailLines.clear();
        this.builder.state.msgType = -1;
        rootView.findViewById(R.id.wrapperAttachment).setVisibility(View.GONE);
        RecyclerView gridAttachPreview = (RecyclerView)rootView.findViewById(R.id.gridAttachPreview);
        gridAttachPreview.setVisibility(View.GONE);
    }

    public String getDetailsText() {
        return detailsDisplay.getOriginal();
    }

    public void clearLinkAttachment() {
        // Acts only when there is exactly one detail and its type is 44, the link-preview type.
        // Any other attachment is kept.
        if (this.builder.getDetailCount() != 1) {
            return;
        }
        Field2 attachment = this.builder.getDetail(0);
        if (attachment.type != 44) {
            return;
        }
        // clear all
        clearAttachments();
    }

    public void refreshDetailsText() {
        // The title is converted to a spannable before display, then the attachment panel is
        // redrawn.
        detailsDisplay.setText(ActivityLauncher.toSpannable(builder.getTitle(), false));
        refreshAttachmentPreview();
    }

    public void refreshAttachmentPreview() {
        // With no details, the panel keeps its current visibility.
        if (this.builder.getDetailCount() == 0) {
            return;
        }
        byte msgType = this.builder.state.pollType;
        msgType = this.builder.state.msgType;
        // The branch is chosen by state.msgType alone. 37 shows the location label. 44 shows the
        // YouTube label when the URL in the text yields a video id, and the link-preview label
        // otherwise. 36 shows image thumbnails. Any other type shows the key of the first detail
        // as text.
        if (msgType == 37) {
            showAttachmentText(getResources().getString(R.string.str_location));
        } else if (msgType == 44) {
            String url = AndroidUtils.extractHttpUrl(getDetailsText());
            Resources resources = SyncService.getResources();
            if (url != null && !url.isEmpty() && MentionParser.extractVideoId(url) != null) {
                showAttachmentText(resources.getString(R.string.str_youtube));
            } else {
                showAttachmentText(resources.getString(R.string.str_link_preview));
            }
        } else if (msgType == 36) {
            ArrayList<File> cacheFiles = new ArrayList<>();
            for (Field2 line : this.builder.state.detailLines) {
                // A detail whose value is not a leaf contributes a null key, which is still passed
                // to the cache lookup.
                ContentPart part = (line.value.isLeaf()) ? (ContentPart) line.value : null;
                String key = (part == null) ? null : part.key;
                File cacheFile = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 36, key);
                cacheFiles.add(cacheFile);
            }
            rootView.findViewById(R.id.wrapperAttachment).setVisibility(View.VISIBLE);
            RecyclerView gridAttachPreview = (RecyclerView)rootView.findViewById(R.id.gridAttachPreview);
            gridAttachPreview.setVisibility(View.VISIBLE);
            TextView textAttachPreview = (TextView)rootView.findViewById(R.id.textAttachPreview);
            textAttachPreview.setVisibility(View.GONE);
            // A new adapter is built on each refresh from the cached file list, one file per
            // detail line.
            ThumbnailAdapter adapter = new ThumbnailAdapter(cacheFiles);
            gridAttachPreview.setAdapter(adapter);
        } else {
            // If the first value is not a leaf, text is null and showAttachmentText does nothing,
            // leaving the panel as it was.
            Field2 line = this.builder.getDetail(0);
            ContentPart part = (line.value.isLeaf()) ? (ContentPart) line.value : null;
            String text = (part == null) ? null : part.key;
            showAttachmentText(text);
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View layoutView = inflater.inflate(R.layout.fragment_creator_poll_details, container, false);
        View linkPreviewView = inflater.inflate(R.layout.base_link_preview, null);
        this.linkPreview = new LinkPreviewRowHolder(getActivity(), linkPreviewView, true);

        View transparentView = layoutView.findViewById(R.id.transparentView);

        detailsDisplay = (EmojiTextView) layoutView.findViewById(R.id.textDetailsDisplay);
        detailsDisplay.setVisibility(View.VISIBLE);
        detailsDisplay.setOnClickListener(clickListener);
        // Remembers the text before each change so afterTextChanged can skip a fetch when the text
        // did not change.
        detailsDisplay.addTextChangedListener(new TextWatcher() {
            public CharSequence previousText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.previousText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (detailsDisplay.length() > 0) {
                    String title = getDetailsText();
                    linkPreview.bindUrl(title);

                    // Before any change, previousText is null and String.valueOf gives "null",
                    // which compares as different from any real title.
                    String oldText = String.valueOf(previousText);
                    boolean sameText = Utils.equalsSafe(oldText, title);

                    // Cleared so the next comparison uses only the value captured by its own
                    // beforeTextChanged.
                    previousText = null;
                    // With a URL, a preview is fetched only when the text changed. Without one, a
                    // lone link attachment is removed. Empty text resets the preview holder.
                    String url = AndroidUtils.extractHttpUrl(title);
                    if (url != null && !url.isEmpty()) {
                        if (!sameText) {
                            // only fetch a preview when the text actually changed
                            fetchLinkPreview(detailsDisplay.getOriginal());
                        }
                    } else if ((url == null || url.isEmpty())) {
                        clearLinkAttachment();
                    }
                } else {
                    linkPreview.reset();
                }
            }
        });

        return layoutView;
    }


    /**
     * Null or empty text is ignored. Otherwise the panel switches to text mode: the grid is hidden
     * and the label is shown.
     */
    public final void showAttachmentText(String text) {
        if (TextUtils2.isNullOrEmpty(text)) {
            return;
        }
        rootView.findViewById(R.id.wrapperAttachment).setVisibility(View.VISIBLE);
        RecyclerView gridAttachPreview = (RecyclerView)rootView.findViewById(R.id.gridAttachPreview);
        gridAttachPreview.setVisibility(View.GONE);
        TextView textAttachPreview = (TextView)rootView.findViewById(R.id.textAttachPreview);
        textAttachPreview.setVisibility(View.VISIBLE);
        textAttachPreview.setText(text);
    }

    /**
     * Thumbnails scroll horizontally and are spaced by the default half-gap dimension.
     */
    public void setupAttachmentViews(View layoutView) {
        RecyclerView gridAttachPreview = (RecyclerView)layoutView.findViewById(R.id.gridAttachPreview);
        Context ctx = getContext();
        gridAttachPreview.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
        int itemSpacing = (int)getResources().getDimension(R.dimen.default_half_gap);
        gridAttachPreview.addItemDecoration(new ThumbnailAdapter.ThumbSpacingDecoration(itemSpacing));

        // setup buttons
        ImageView btnEmojiAttach = (ImageView)layoutView.findViewById(R.id.btnEmojiAttach);
        btnEmojiAttach.setImageResource(R.drawable.ic_label_emoji);
        btnEmojiAttach.setOnClickListener(clickListener);

        ImageView btnClear = (ImageView)layoutView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(clickListener);
    }

    public void fetchLinkPreview(String text) {
        Field2 attachment = this.builder.getDetail(0);
        // An existing first detail of another type blocks the link preview, so a link never
        // replaces an image, file or location.
        if (attachment != null && attachment.type != 44) {
            return;
        }
        // The old link detail is cleared before the new one is built. A preview that is already
        // loaded is added at once; otherwise the item goes to uploadAttachment.
        clearAttachments();
        LinkPreview linkPreview = this.linkPreview.getPreview();
        ContactItem item = new ContactItem(linkPreview, text, null);
        if (linkPreview != null) {
            addLinkAttachment(item);
        } else {
            uploadAttachment(item);
        }
    }

    @Override
    public void onAttachmentSelected(MessageSender item, Intent data) {
        // Each new selection replaces all existing attachments, and msgType records the new item's
        // type.
        this.host.updateActionVisibility();

        clearAttachments();
        byte commandId = item.messageType;
        this.builder.state.msgType = commandId;

        // A location of type 37 is stored without a background step. Latitude, longitude, place id
        // and place name are serialized into one detail line, and the panel is redrawn.
        if (item.messageType == 37) {
            final LocationItem locItem = (LocationItem) item;
            double latitude = locItem.latLng.latitude;
            double longitude = locItem.latLng.longitude;
            ListSerializer requirementArray = new ListSerializer();
            requirementArray.appendDouble(latitude);
            requirementArray.appendDouble(longitude);
            requirementArray.appendString(locItem.placeId);
            requirementArray.appendString(locItem.placeName);
            String value = requirementArray.toString();
            Field2 attachment = new Field2(locItem.messageType, value);
            this.builder.state.dirty = true;
            this.builder.state.detailLines.add(attachment);
            refreshAttachmentPreview();
            return;
        }
        uploadAttachment(item);
    }

    /**
     * Synchronized on the fragment because the upload thread calls it. It marks the builder dirty
     * and appends one line.
     */
    public final synchronized void addAttachment(byte type, String text) {
        Field2 attachment = new Field2(type, text);
        // Add new
        this.builder.state.dirty = true;
        this.builder.state.detailLines.add(attachment);
    }

    public final void uploadAttachment(final MessageSender item) {
        // Items reporting isBusy are treated as gallery batches. An image batch with more than one
        // item, on a poll with no options yet, gets one type-32 option per item labeled by index,
        // and pollType is set to 74. For example, 3 images create options "1", "2" and "3".
        if (item.isBusy()) {
            GalleryBatch batch = (GalleryBatch) item;
            if (batch.hasImages && this.builder.getOptionCount() == 0
                    && batch.createItems().length > 1) {
                // Create poll options
                if (this.builder.getOptionCount() == 0 && batch.createItems().length > 1) {
                    for (int ix=1; ix<=batch.createItems().length; ix++) {
                        Field2 attachment = new Field2((byte) 32, String.valueOf(ix));
                        // Add new
                        this.builder.state.dirty = true;
                        this.builder.state.pollOptions.add(attachment);
                    }
                }
                this.builder.state.pollType = 74;
            }
        }
        final MessageSender attachment = item;
        final Activity activity = getActivity();
        // The dialog is shown before the thread starts and dismissed only in the final UI-thread
        // step.
        final ProgressDialog progress = ActivityLauncher.createProgressDialog(activity, getResources().getString(R.string.str_working));
        progress.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Types 43 and 34 copy the source uri into a cache file and add a line only if the
                // copy succeeded. Type 36 recompresses an image, and type 35 copies a video.
                if (attachment.messageType == 43) {
                    DocumentItem docItem = (DocumentItem) attachment;
                    File cacheFile = docItem.getCacheFile();
                    boolean copied = SyncService.INSTANCE.attachmentCache.saveUriToFile(docItem.uri, cacheFile);
                    if (copied) {
                        addAttachmentFrom(PollDetailsFragment.this, attachment.messageType, docItem.describeFile(cacheFile));
                    }
                } else if (item.messageType == 34) {
                    AttachmentMessage att = (AttachmentMessage) attachment;
                    File cacheFile = att.getCacheFile();
                    boolean copied = SyncService.INSTANCE.attachmentCache.saveUriToFile(att.uri, cacheFile);
                    if (copied) {
                        addAttachmentFrom(PollDetailsFragment.this, attachment.messageType, att.buildFileMessage(cacheFile));
                    }
                } else if (item.messageType == 36) {
                    addImageAttachment(PollDetailsFragment.this, (ImageItem) attachment);
                } else if (item.messageType == 35) {
                    addVideoAttachment(PollDetailsFragment.this, (VideoItem) attachment);
                } else if (item.messageType == 44) {
                    // A ready preview is added on the UI thread. Otherwise the thread polls
                    // LinkPreview.isPending every 100 ms for up to 20 s, then rebinds the text on
                    // the UI thread. It adds the preview if one arrived, or shows a failure toast
                    // if not.
                    LinkPreview linkPreview = PollDetailsFragment.this.linkPreview.getPreview();
                    String text = PollDetailsFragment.this.getDetailsText();
                    if (linkPreview != null) {
                        final ContactItem contactItem = new ContactItem(linkPreview, text, null);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addLinkAttachment(contactItem);
                            }
                        });
                    } else {
                        // wait for a pending preview
                        long timeToQuit = System.currentTimeMillis() + (20 * 1000); // 20 seconds timeout
                        while (LinkPreview.isPending(text)) {
                            if (System.currentTimeMillis() >= timeToQuit) {
                                break;
                            }
                            Utils.sleepQuietly(100);
                        }
                        // now, it's possible it has arrived
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PollDetailsFragment.this.linkPreview.bindUrl(text);
                                LinkPreview preview = PollDetailsFragment.this.linkPreview.getPreview();
                                if (preview == null) {
                                    AndroidUtils.showToast(R.string.str_failed_to_fetch_link_preview);
                                } else {
                                    ContactItem contactItem = new ContactItem(preview, text, null);
                                    addLinkAttachment(contactItem);
                                }
                            }
                        });
                    }
                } else if (item.isBusy()) {
                    // Image batches add every item. Other batches add only the first item, as a
                    // video.
                    GalleryBatch batch = (GalleryBatch) item;
                    if (batch.hasImages) {
                        for (MessageSender i : batch.createItems()) {
                            addImageAttachment(PollDetailsFragment.this, (ImageItem)i);
                        }
                    } else {
                        MessageSender i = batch.createItems()[0];
                        addVideoAttachment(PollDetailsFragment.this, (VideoItem)i);
                    }
                }
                // back to UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        refreshAttachmentPreview();
                        if (refreshPending) {
                            onAttachmentsReady();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    public void onAttachmentsReady() {

    }

    public final void addLinkAttachment(ContactItem contact) {
        // Sets msgType to 44 and serializes the item's name, phone, email and text, in that order,
        // into one detail line typed by the item's messageType.
        this.builder.state.msgType = 44;
        byte commandId = contact.messageType;
        String name = contact.name;
        String phone = contact.phone;
        String email = contact.email;
        String linkText = contact.text;
        ListSerializer requirementArray = new ListSerializer();
        requirementArray.appendString(name);
        requirementArray.appendString(phone);
        requirementArray.appendString(email);
        requirementArray.appendString(linkText);
        String value = requirementArray.toString();
        Field2 attachment = new Field2(commandId, value);
        this.builder.state.dirty = true;
        this.builder.state.detailLines.add(attachment);
        refreshAttachmentPreview();
    }

    public static void addImageAttachment(PollDetailsFragment fragment, ImageItem item) {
        fragment.builder.state.msgType = 36;
        // The bitmap is loaded with 1280 as the maximum side.
        int maxSide = 1280;
        Bitmap bitmap = BitmapLoader.loadBitmap(item.uri, maxSide);
        if (bitmap != null) {
            try {
                File cacheFile;
                String extension = item.getExtension();
                cacheFile = item.getCacheFile();
                // A "png" extension, compared case-insensitively, keeps PNG; anything else,
                // including no extension, is written as JPEG at quality 70. A null bitmap adds
                // nothing, and an IOException is only logged.
                boolean isPng = (!TextUtils2.isNullOrEmpty(extension)) && extension.equalsIgnoreCase("png");
                FileOutputStream out = new FileOutputStream(cacheFile);
                bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
                fragment.addAttachment(item.messageType, item.describeFile(cacheFile));
            } catch (IOException e) {
                AppLogger.logError(e, "CpDetailsFragment.handleImageType");
            }
        }
    }

    public static void addVideoAttachment(PollDetailsFragment fragment, VideoItem item) {
        // The video file is copied into the cache through a file uri, and a line is added only
        // when the copy succeeded.
        fragment.builder.state.msgType = 35;
        File cacheFile;
        cacheFile = item.getCacheFile();
        boolean copied = SyncService.INSTANCE.attachmentCache.saveUriToFile(Uri.fromFile(item.file), cacheFile);
        if (copied) {
            fragment.addAttachment(item.messageType, item.describeFile(cacheFile));
        }
    }

}
