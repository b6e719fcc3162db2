package app.chat.item;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.contact.activity.youtube.MentionParser;
import app.media.LinkPreview;
import app.sync.model.FormattedText;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;
import app.util.TextUtils2;
import app.util.Utils;
import chat.media.MediaGate;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.base.youtube.QuickYoutubeViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Row holder that displays a link preview
 */
public class LinkPreviewRowHolder implements ChatItemView {
    //the view that contains the preview
    public View view;
    //the thumbnail image view
    public FrameLayout smallImageContainer;
    public ImageView smallImage;

    //the youtube thumbnail image view
    public FrameLayout ytImageContainer;
    public ImageView ytImage;

    //the title and subtitle views
    public EmojiTextView titleText, descriptionText;
    //the context
    public Activity activity;
    //the url of the preview
    public String url;
    //the preview of the link (set when bind is called)
    public LinkPreview linkPreview;
    //compact preview keeps its background
    public boolean compact;
    //the youtube ids for previewing
    public List<String> videoIds;

    //to handle the preview views
    public boolean dismissed;

    /**
     * Holds a link preview card inside a view the caller already has. A dismissed card stays
     * hidden until it is reset or a different URL is bound.
     */
    public LinkPreviewRowHolder(Activity activity, View view, boolean compact) {
        this.activity = activity;
        this.view = view;
        this.compact = compact;
        this.smallImageContainer = (FrameLayout) view.findViewById(R.id.smallImageContainer);
        this.smallImage = view.findViewById(R.id.smallImage);
        this.ytImageContainer = (FrameLayout) view.findViewById(R.id.ytImageContainer);
        this.ytImage = view.findViewById(R.id.ytImage);
        this.titleText = (EmojiTextView) view.findViewById(R.id.linkTitle);
        this.descriptionText = (EmojiTextView) view.findViewById(R.id.linkDescription);

        //hook on the cancel preview button, hide the layout on click
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkPreviewRowHolder.this.dismissed = true;
                LinkPreviewRowHolder.this.view.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean onItemClick(View v) {
        if(this.view.getId() == v.getId()
                || this.view.findViewById(v.getId()) != null) {

            // Only an http URL pulled out of the stored url opens anything; when none is found the
            // click is not handled.
            String url = AndroidUtils.extractHttpUrl(this.url);
            if(url != null && !url.isEmpty()) {
                //check the url if it is a youtube video,
                //launch the youtube video viewer
                String videoId = MentionParser.extractVideoId(url);

                if(!TextUtils2.isNullOrEmpty(videoId)) {

                    //release all playback
                    MediaGate.releaseAll();

                    //launch the video viewer
                    List<String> videos = this.videoIds;
                    ArrayList<String> ids;
                    // When the holder has a video id list, the whole list is passed to the viewer;
                    // otherwise only the id from this URL.
                    if(videos != null && !videos.isEmpty()) {
                        ids = new ArrayList<>(this.videoIds);
                    } else {
                        ids = new ArrayList<>(1);
                        ids.add(videoId);
                    }

                    Activity activity = LinkPreviewRowHolder.this.activity;

                    Intent intent = new Intent(activity, QuickYoutubeViewer.class);
                    intent.putStringArrayListExtra("YoutubeVideoIds", ids);
                    activity.startActivity(intent);
                } else {
                    //open the url in a viewer
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this.activity.startActivity(intent);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Get the link preview for sending to the user
     * @return the preview, or null if it was dismissed
     */
    public LinkPreview getPreview() {
        if(dismissed)
            return null;

        return linkPreview;
    }

    /**
     * Reset the linkpreview holder
     */
    public void reset() {
        this.dismissed = false;
        this.linkPreview = null;
        view.setVisibility(View.GONE);
    }

    public void bindUrl(String url) {
        //if the cancel preview button is clicked, ignore all bind views
        //if another url is loaded in the preview, then the linkpreview can be requeried
        //from the global store
        if(dismissed) {
            // While dismissed, the card is rebuilt only when a preview was bound before and the
            // store returns one for a different URL. The reset clears the dismissed flag, so the
            // recursive call binds normally and runs at most once.
            if(linkPreview != null) {
                LinkPreview tmp = LinkPreview.getOrFetch(url);
                if(tmp != null) {
                    if(!Utils.equalsSafe(linkPreview.url, tmp.url)) {
                        reset();
                        bindUrl(url);
                    }
                }
            }
            return;
        }

        LinkPreview preview = LinkPreview.getOrFetch(url);
        // While the store has no preview yet, the card stays hidden.
        if(preview == null) {
            this.linkPreview = null;
            this.view.setVisibility(View.GONE);
        } else {
            this.linkPreview = preview;
            bindPreview(preview.imageUrl, preview.title, preview.description, preview.url);
            this.view.setVisibility(View.VISIBLE);
        }
    }

    public void bindPreview(String imageUrl, String title, String description, String url) {
        this.url = url;

        this.titleText.setText(title);

        // YouTube links show the large thumbnail with no description; other links show the small
        // image and the description.
        if(MentionParser.isYoutubeUrl(url)) {
            this.descriptionText.setVisibility(View.GONE);
            this.smallImageContainer.setVisibility(View.GONE);
            this.ytImageContainer.setVisibility(View.VISIBLE);
            //toggle bg transparent
            if(!compact) {
                // The background is cleared or set only for non-compact cards; compact cards keep
                // their own background.
                this.view.setBackgroundResource(0);
            }
        } else {
            //set the description
            this.descriptionText.setVisibility(View.VISIBLE);
            this.descriptionText.setText(new FormattedText(description));
            this.smallImageContainer.setVisibility(View.VISIBLE);
            this.ytImageContainer.setVisibility(View.GONE);

            if(!compact) {
                this.view.setBackgroundResource(R.color.bkg_transparent_1);
            }
        }

        // With no image URL both image containers are hidden, whatever the branch above set.
        if(imageUrl == null) {
            this.smallImageContainer.setVisibility(View.GONE);
            this.ytImageContainer.setVisibility(View.GONE);
        } else {
            ImageView imageView = !MentionParser.isYoutubeUrl(url) ? this.smallImage : this.ytImage;
            //load the image into the image view
            RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromPath(this.activity, imageUrl);
            builder.apply(new RequestOptions().dontAnimate());
            builder.into(imageView);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        //do nothing
    }
}
