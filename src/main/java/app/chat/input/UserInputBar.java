/*
 * Non-admin input bar that lets the user pick and send one of the chat's posts.
 * refreshAttachments, run by the constructor and by refresh, fetches the contact cards for
 * chatToken, keeps those public under the current channel visibility, then drops any flagged "Do
 * not show in input box". How many remain picks a single post card, a horizontal list, or a "click
 * here" link. Tapping a post sends it through the host's chat activity, the attach controls
 * forward to the host's ATTACH action, and a long press copies a post's text; the host must be a
 * ChatListFragment.
 */
package app.chat.input;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.chat.action.ChatListFragment;
import app.ui.AndroidUtils;
import app.contact.activity.ThrottledClickListener;
import app.conversation.filter.ChannelVisibility;
import app.image.BitmapFrameMarker;
import app.form.logic.Template;
import app.model.ref.OverrideMap;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import evralio.cache.EvraLioEntry;
import app.util.StringUtils;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class UserInputBar extends BaseInputBar implements ChatInputCallback, View.OnClickListener {
    /**
     * Same view as rootView; refreshAttachments looks up most of its views through it.
     */
    public final View hostView;

    /**
     * Created only when the list layout is chosen, so it may be null or belong to an earlier
     * refresh.
     */
    public AttachmentAdapter adapter;

    /**
     * Posts shown in the bar, replaced by each refresh that finds public posts; bindSinglePost
     * reads its first entry.
     */
    public List<BitmapFrameMarker> attachments;
    public View singlePostView;

    /**
     * Same token as chatContext; used to fetch contact cards and to send posts.
     */
    public Token chatToken;

    public UserInputBar(View rootView, InputHost host, Token chatContext) {
        super(rootView, R.layout.chat_input_bar_user, host, chatContext);
        this.hostView = rootView;
        this.chatToken = chatContext;

        // Fills the bar as soon as it is built; it runs after the base constructor, so the user
        // layout is already inflated into the root.
        refreshAttachments();
    }

    @Override
    public boolean canRecord() {
        return false;
    }

    @Override
    public void refresh() {
        this.refreshAttachments();
    }

    public final void refreshAttachments() {
        // Converted from a dimension to whole pixels by truncation; used as the left and right
        // padding of the link text.
        int defaultButtonSize = (int) context.getResources().getDimension(R.dimen.default_button_size);

        View inputAttach = hostView.findViewById(R.id.inputAttach);
        RecyclerView attachmentList = hostView.findViewById(R.id.attachmentList);
        singlePostView = hostView.findViewById(R.id.singlePost);
        ImageView imgInputAttach = hostView.findViewById(R.id.imgInputAttach);
        ImageView imgSingleAttach = hostView.findViewById(R.id.imgSingleAttach);
        // Found through inputBarContainer, while the other views come from hostView.
        EmojiTextView txtNoValid = inputBarContainer.findViewById(R.id.txtClickToSendPost);

        // Everything is hidden first so a refresh never keeps views from an earlier layout choice;
        // only the branch taken below shows its views again.
        singlePostView.setVisibility(View.GONE);
        txtNoValid.setVisibility(View.GONE);
        attachmentList.setVisibility(View.GONE);
        inputAttach.setVisibility(View.GONE);
        imgInputAttach.setVisibility(View.GONE);
        imgSingleAttach.setVisibility(View.GONE);

        ChannelVisibility channelVisibility = SyncService.INSTANCE.visibilityFacade.channelVisibility;
        List<BitmapFrameMarker> contactCardList = SyncCentral.getContactCards(chatToken);
        List<BitmapFrameMarker> list = new ArrayList<>();
        for (BitmapFrameMarker posts : contactCardList) {

            // First filter: a card stays only if channel visibility reports its evraLioId as
            // public.
            if (channelVisibility.isPublicFor(((EvraLioEntry) posts).evraLioId)) {

                list.add(posts);
            }
        }

        // With no public cards the whole bar hides, and attachments and adapter keep whatever they
        // held before.
        if (list.isEmpty()) {
            shadowBg.setVisibility(View.GONE);
            inflatedView.setVisibility(View.GONE);
            inputBarContainer.setVisibility(View.GONE);
            return;
        }

        inputBarContainer.setVisibility(View.VISIBLE);
        shadowBg.setVisibility(View.VISIBLE);
        inflatedView.setVisibility(View.VISIBLE);

        List<BitmapFrameMarker> inPost = new ArrayList<>();
        for (BitmapFrameMarker post : list) {

            // Second filter: a public card is left out of the bar when its template catalog's
            // setting items contain "Do not show in input box"; list still counts it.
            if (!ArrayUtils.contains(((Template) ((EvraLioEntry) post).definition).getCatalog().setSettings.items, "Do not show in input box", true)) {
                inPost.add(post);
            }
        }

        attachments = inPost;
        // Example: 3 public cards of which 2 carry that setting leave one post, shown on its own
        // card; because list has 3 entries, imgSingleAttach also appears so the others can be
        // reached through the attach action. With 1 public card and 1 shown, that button stays
        // hidden.
        if (attachments.size() == 1) {

            singlePostView.setVisibility(View.VISIBLE);
            // The attach controls stay hidden in this layout, and their click listeners are
            // removed.
            inputAttach.setOnClickListener(null);
            imgInputAttach.setOnClickListener(null);

            bindSinglePost();

            if (list.size() > 1) {
                imgSingleAttach.setVisibility(View.VISIBLE);
                imgSingleAttach.setOnClickListener(this);
            }

        } else {

            inputAttach.setVisibility(View.VISIBLE);
            imgInputAttach.setVisibility(View.VISIBLE);
            inputAttach.setOnClickListener(this);
            imgInputAttach.setOnClickListener(this);

            // None shown, or six or more, shows an underlined "click here" text instead of the
            // list; for example 6 posts give the text, while 2 to 5 posts give the list, since
            // exactly one was handled above.
            if (attachments.isEmpty() || attachments.size() >= 6) {
                txtNoValid.setText(R.string.str_click_here_to_send_post);
                txtNoValid.setTextColor(context.getResources().getColor(R.color.color_primary));
                txtNoValid.setPaintFlags(txtNoValid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtNoValid.setPadding(defaultButtonSize, 0, defaultButtonSize, 0);
                txtNoValid.setVisibility(View.VISIBLE);

            } else {
                inputAttach.setVisibility(View.VISIBLE);
                attachmentList.setVisibility(View.VISIBLE);

                attachmentList.setHasFixedSize(true);
                // Pool sizes follow the adapter's view types: up to 15 spare post holders (type 1)
                // and one progress holder (type 2).
                attachmentList.getRecycledViewPool().setMaxRecycledViews(1, 15);
                attachmentList.getRecycledViewPool().setMaxRecycledViews(2, 1);

                Context context = hostView.getContext();

                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                attachmentList.setLayoutManager(layoutManager);

                // The adapter copies attachments into its own list.
                adapter = new AttachmentAdapter(attachments);
                attachmentList.setAdapter(adapter);
            }
        }
    }

    /**
     * Precondition: attachments has at least one entry; it is only called when it has exactly one.
     */
    public final void bindSinglePost() {
        PostViewHolder holder = new PostViewHolder(singlePostView.findViewById(R.id.singlePostItem));
        BitmapFrameMarker item = attachments.get(0);
        // bind sets the thumbnail; title and subtitle are filled below.
        holder.bind(item);

        String title = ((EvraLioEntry) item).name;
        String description = ((Template) ((EvraLioEntry) item).definition).getDescription();

        holder.descContainer.setVisibility(View.VISIBLE);

        // Title and description are each hidden when null or empty, otherwise passed through
        // OverrideMap.lookup before display.
        if (TextUtils2.isNullOrEmpty(title)) {
            holder.titleView.setVisibility(View.GONE);

        } else {
            holder.titleView.setVisibility(View.VISIBLE);

            title = OverrideMap.lookup(title);
            holder.titleView.setText(title);
        }

        if (TextUtils2.isNullOrEmpty(description)) {
            holder.subtitleView.setVisibility(View.GONE);

        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);

            description = OverrideMap.lookup(description);
            holder.subtitleView.setText(description);
        }

        // The throttled click captures this item and sends it to the chat through the host's chat
        // activity.
        holder.itemView.setOnClickListener(new ThrottledClickListener(true) {

            @Override
            public void onClicked(View v) {
                ((ChatListFragment) host).getChatActivity().sendPost(item, chatToken);
            }
        });
    }

    @Override
    public void updateBlockState(String str, String type, boolean visible, boolean active, boolean pressed) {
        // Only a call with no block text and pressed set hides the whole bar; the other arguments
        // are ignored. The record button always hides, matching canRecord returning false.
        if (str == null && pressed) {
            shadowBg.setVisibility(View.GONE);
            inflatedView.setVisibility(View.GONE);
            inputBarContainer.setVisibility(View.GONE);
        }

        recordButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Each attach control, including the single-post extra button and the link text id, opens
        // the host's attach action; a null host or any other id does nothing.
        switch (v.getId()) {

            case R.id.inputAttach:
            case R.id.imgInputAttach:
            case R.id.imgSingleAttach:
            case R.id.txtClickToSendPost:

                if (host != null) {
                    ((ChatListFragment) host).onInputAction(null, InputAction.ATTACH, null);
                }
                break;
        }
    }

    /**
     * The user input bar does not react to input mode changes.
     *
     * @param mode The new input mode.
     */
    @Override
    public void onModeChanged(InputMode mode) {
    }

    public class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public EmojiTextView titleView;
        public EmojiTextView subtitleView;

        public View descContainer;

        /**
         * Expects a layout with photo and a descContainer holding title and subTitle; both the
         * single-post card and post_item_layout rows are bound through it.
         */
        public PostViewHolder(final View view) {
            super(view);

            view.getResources();

            view.setClickable(true);

            thumbnail = view.findViewById(R.id.photo);

            descContainer = view.findViewById(R.id.descContainer);

            titleView = descContainer.findViewById(R.id.title);

            subtitleView = descContainer.findViewById(R.id.subTitle);
        }

        public void bind(BitmapFrameMarker item) {

            String description;

            // A null item gets the str_created_by_you text as thumbnail description and no avatar;
            // otherwise the name goes through OverrideMap.lookup and the avatar is bound with
            // color_primary.
            if (item != null) {
                description = OverrideMap.lookup(((EvraLioEntry) item).name);

                ActivityLauncher.bindAvatar(thumbnail, item, null, R.color.color_primary, false);

            } else {
                description = itemView.getResources().getString(R.string.str_created_by_you);
            }

            thumbnail.setContentDescription(description);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public CircularProgressBar progressBar;

        public ProgressViewHolder(final View view) {
            super(view);

            this.progressBar = view.findViewById(R.id.attachmentProgressbar);
            // The progress bar is made visible as soon as the holder is created.
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<BitmapFrameMarker> items = new ArrayList<>(0);

        public AttachmentAdapter(List<BitmapFrameMarker> attachments) {
            // A null list gives an empty adapter; otherwise the entries are copied, so later
            // reassignments of attachments do not reach the adapter.
            if (attachments != null) {
                items.addAll(attachments);
            }
        }

        public final void copyAttachmentText(BitmapFrameMarker attach) {
            if (attach != null) {
                EvraLioEntry entry = (EvraLioEntry) attach;
                String text = ((Template) entry.definition).getTitle();
                // The copied text is the template title and the string looked up with byte 102,
                // joined by a newline when both exist; for example "A" and "B" copy "A\nB", only
                // "A" copies "A", and both empty copy nothing.
                String description = ((Template) entry.definition).lookupString((byte) 102);
                String result = "";

                if (!TextUtils2.isNullOrEmpty(text)) {
                    result = text;
                }

                if (!TextUtils2.isNullOrEmpty(description)) {
                    if (!TextUtils2.isNullOrEmpty(result)) {

                        result = StringUtils.concat(result, "\n");
                    }

                    result = StringUtils.concat(result, description);
                }

                if (!TextUtils2.isNullOrEmpty(result)) {

                    AndroidUtils.copyToClipboard(context, result, true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null inflater service is treated as an error.
            if (inflater == null) {

                throw new IllegalArgumentException("Inflater is null");
            }

            // View type 2 builds a progress holder and 1 a post holder; any other type throws.
            switch (viewType) {
                case 2: {
                    View view = inflater.inflate(R.layout.progress_indicator_layout, viewGroup, false);
                    return new ProgressViewHolder(view);
                }
                case 1: {
                    View view = inflater.inflate(R.layout.post_item_layout, viewGroup, false);
                    return new PostViewHolder(view);
                }
                default: {

                    throw new IllegalArgumentException(StringUtils.format("ViewType = ", viewType));
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderBase, int position) {

            // The cast holds because getItemViewType returns 1 for every position.
            final PostViewHolder holder = (PostViewHolder) holderBase;
            holder.bind(items.get(holderBase.getAdapterPosition()));

            // Click and long-click handlers read getAdapterPosition when fired, so they act on the
            // item at the holder's current position rather than the one bound earlier.
            holder.itemView.setOnClickListener(new ThrottledClickListener(true) {

                @Override
                public void onClicked(View v) {
                    BitmapFrameMarker item = items.get(holder.getAdapterPosition());
                    ((ChatListFragment) host).getChatActivity().sendPost(item, chatToken);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    BitmapFrameMarker item = items.get(holder.getAdapterPosition());
                    copyAttachmentText(item);
                    // Returning true consumes the long press so the click handler does not also
                    // send the post.
                    return true;
                }
            });
        }

        @Override
        public int getItemViewType(int position) {

            return 1;
        }

        @Override
        public long getItemId(int position) {

            // The id is just the position, so it changes when items move.
            return position;
        }
    }
}
