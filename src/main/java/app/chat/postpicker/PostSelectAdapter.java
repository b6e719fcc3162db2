/*
 * Backs the keyboard panel's post list. It filters the chat's contact cards down to public entries
 * and binds each one into a row with a title, an optional description and an avatar. A tap in
 * preview mode opens a popup with two send actions; otherwise it asks a ChatActivity to open a
 * report dialog. The popup is created on the first preview and reused afterwards. The separate
 * dismiss, touch and send listener classes read and change this adapter's public fields directly.
 */
package app.chat.postpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.image.BitmapFrameMarker;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import evralio.cache.EvraLioEntry;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.keyboard.panel.FancyKeyboardPopup;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.model.ref.OverrideMap;
import app.token.Token;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;

public class PostSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Never null once the constructor has finished; setPosts turns null into an empty list.
     */
    public List<BitmapFrameMarker> posts;
    public boolean selectionMode = false;
    /**
     * Holds -1 when nothing is selected; it is compared with each holder's adapter position to
     * choose the checked radio icon.
     */
    public int selectedPosition = -1;
    public ActionBarActivityBase hostActivity;
    public FancyKeyboardPopup host;
    public RecyclerView recyclerView;
    /**
     * Stays null until the first preview; after that the same window and its child views are
     * reused for every selection.
     */
    public PopupWindow popupWindow;
    public ImageView sendButton;
    public ImageView sendToChatButton;
    public View popupView;
    public EmojiTextView selectedText;
    /**
     * The channel whose contact cards are listed; filterPosts reads it.
     */
    public Token chat;

    public PostSelectAdapter( FancyKeyboardPopup host, View view, Token channel )
    {
        this.host = host;
        hostActivity = host.activity;
        // chat must be set before filterPosts runs, because filtering asks for the contact cards
        // of this token.
        chat = channel;

        recyclerView = view.findViewById( R.id.keyboard_post_recyclerView );
        LinearLayoutManager llm = new LinearLayoutManager( hostActivity );
        recyclerView.setLayoutManager( llm );
        recyclerView.setAdapter( this );
        posts = filterPosts();
        notifyDataSetChanged();
    }

    public void setPosts( List<BitmapFrameMarker> posts )
    {
        this.posts = (posts == null ? new ArrayList<BitmapFrameMarker>() : posts);
        notifyDataSetChanged();
    }

    /**
     * Keeps only contact cards whose poll art id is public under the channel visibility; every
     * card is assumed to be a EvraLioEntry.
     */
    public final List<BitmapFrameMarker> filterPosts()
    {
        ChannelVisibility visibility = SyncService.INSTANCE.visibilityFacade.channelVisibility;

        List<BitmapFrameMarker> result = new ArrayList<>();
        for (BitmapFrameMarker p : SyncCentral.getContactCards( chat ))
        {
            // Each card is cast without a check, so a card of any other type throws
            // ClassCastException.
            Token evraLioId = ((EvraLioEntry)p).evraLioId;

            // Cards keep their source order; for example, cards A, B and C with only B public give
            // the list [B], built fresh on each call.
            if (visibility.isPublicFor( evraLioId ))
            {
                result.add( p );
            }
        }
        return result;
    }

    @Override
    public int getItemCount()
    {
        return posts.size();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder vh, int i )
    {
        PostViewHolder viewHolder = (PostViewHolder)vh;
        BitmapFrameMarker entry = posts.get( i );

        // Radio buttons are only configured in selection mode; a checked icon with the action_1
        // tint marks the row at selectedPosition.
        if (selectionMode)
        {
            viewHolder.radioButton.setVisibility( View.VISIBLE );
            viewHolder.radioButton.setImageDrawable(
                    ((selectedPosition == viewHolder.getAdapterPosition())
                            ? ActivityLauncher
                            .getTintedDrawable( R.drawable.ic_radio_button_checked, R.color.syncapp_action_1,
                                    hostActivity )
                            : ActivityLauncher
                                    .getTintedDrawable( R.drawable.ic_radio_button_unchecked, R.color.syncapp_action_2,
                                            hostActivity )) );
            // The holder is stored in the tag so the shared click handler selects the row's
            // current position instead of the position at bind time.
            viewHolder.radioButton.setTag( viewHolder );
            viewHolder.radioButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onItemSelected( (PostViewHolder)v.getTag() );
                }
            } );
        }
        
        // The title is the entry name after passing through the OverrideMap lookup.
        String text = OverrideMap.lookup(((EvraLioEntry)entry).name);
        viewHolder.titleView.setText(text);
        // The description starts hidden on every bind and is shown again only when the card has a
        // non-empty description.
        viewHolder.descriptionView.setVisibility( View.GONE );
        viewHolder.rowView.setTag( viewHolder );
        viewHolder.rowView.setOnClickListener( new ThrottledClickListener()
        {
            @Override
            public void onClicked( View v )
            {
                onItemSelected( (PostViewHolder)v.getTag() );
            }
        } );
        viewHolder.rowView.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                // A long press is routed to performClick, so it takes the same throttled selection
                // path as a tap.
                v.performClick();
                return true;
            }
        } );

        Marker form = ((EvraLioEntry)entry).definition;
        if (form != null)
        {
            viewHolder.photoView.setVisibility( View.VISIBLE );
            Template card = (Template)form;
            // This looked-up text is written but stays hidden; if getDescription is non-empty it
            // replaces this text and the view becomes visible.
            String descr = card.lookupString( (byte) 102 );
            viewHolder.descriptionView.setText( TextUtils2.isNullOrEmpty( descr ) ? "" : descr );
            viewHolder.photoView.setScaleType( ImageView.ScaleType.FIT_CENTER );
            String payload = card.lookupString( (byte) 104 );
            // The avatar is bound from the payload looked up under 104, with the primary colour
            // passed to bindAvatar.
            ActivityLauncher.bindAvatar( viewHolder.photoView, entry, payload, R.color.color_primary, false );
            descr = card.getDescription();
            if (!TextUtils2.isNullOrEmpty( descr ))
            {
                viewHolder.descriptionView.setVisibility( View.VISIBLE );
                viewHolder.descriptionView.setText( card.getDescription() );
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
    {
        LayoutInflater layoutInflater = (LayoutInflater)viewGroup.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The row is inflated without attaching it to the parent, because the RecyclerView
        // attaches the rows itself.
        View view = layoutInflater.inflate( R.layout.graph_asset_row_layout, viewGroup, false );

        return new PostViewHolder( view );
    }

    public final void onItemSelected( PostViewHolder v )
    {
        selectedPosition = v.getAdapterPosition();
        // getAdapterPosition can be NO_POSITION (-1) for a holder that is no longer bound; such a
        // tap selects nothing.
        if(selectedPosition >= 0 && selectedPosition < getItemCount())
        {
            BitmapFrameMarker entry = selectedPosition < posts.size() ? posts.get( selectedPosition ) : null;
            if(entry !=null)
            {
                
                    View anchorView = v.titleView;
                    
                    // In preview mode the post is shown in a popup; otherwise a ChatActivity host
                    // opens a report dialog for the entry.
                    if (host.keyboard.previewMode)
                    {
                        Token selectedPost = ((EvraLioEntry)entry).evraLioId;
                        // The frame is dimmed to half-transparent black; PopupDismissListener
                        // clears it after the popup closes.
                        host.postFrameLayout.setBackgroundColor( Color.parseColor("#80000000") );
                        
                        Point p = new Point();
                        int[] host_loc = new int[2];
                        int[] anchor_loc = new int[2];
                        anchorView.getLocationOnScreen( anchor_loc );
                        
                       ((ViewGroup)anchorView.getParent()).getLocationOnScreen( host_loc );
                    
                        // The popup sits a quarter of the screen width from the left, at the
                        // anchor's vertical position, clamped between the top of the anchor's
                        // parent and that top plus the frame height minus 1.5 anchor heights.
                        // Example: parent top 400, frame height 600, anchor height 40 gives maxY
                        // 940; an anchor at 1000 moves to 940, and one at 300 moves to 400.
                        p.x = AndroidUtils.getScreenWidth() / 4;
                        p.y = anchor_loc[1];
                        
                        int BTM_PADDING = host.postFrameLayout.getHeight();
                        int maxY = host_loc[1] + BTM_PADDING - (int)(anchorView.getHeight() * 1.5);
                        
                        // try to adjust position if window goes out of host top
                        if (p.y < (host_loc[1]))
                        {
                            p.y = host_loc[1];
                        }
                        
                        // try to adjust position if window goes out of host bottom
                        else if (p.y > maxY)
                        {
                            p.y = maxY;
                        }
                        
                        // if not initialize previeweed popup.
                        if (popupWindow == null)
                        {
                            // The window is built only once; later selections reuse it and change
                            // only its listeners and text.
                            popupWindow = new PopupWindow( host.activity );
                            LayoutInflater inflater = host.activity.getLayoutInflater();
                            popupView = inflater.inflate( R.layout.post_confirm_dialog, null );
                            sendButton = (ImageView)popupView.findViewById( R.id.btnSend );
                            sendToChatButton = (ImageView)popupView.findViewById( R.id.btnSendPostToChat );
                            selectedText = (EmojiTextView)popupView.findViewById( R.id.selectedText );
                            
                            popupWindow.setContentView( popupView );
                            popupWindow.setWindowLayoutMode( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            // The 1×1 size works together with the WRAP_CONTENT layout mode so the
                            // window takes the size of its content.
                            popupWindow.setHeight( 1 );
                            popupWindow.setWidth( 1 );
                            popupWindow.setTouchable( true );
                            // The popup is not focusable, so it does not take input focus from the
                            // window beneath it.
                            popupWindow.setFocusable( false );
                            // Because the popup is outside-touchable, touches outside it reach
                            // PopupTouchListener as ACTION_OUTSIDE, which closes it.
                            popupWindow.setOutsideTouchable( true );
                            popupWindow.setAnimationStyle( android.R.style.Animation_Dialog );
                            popupWindow.setBackgroundDrawable( new BitmapDrawable() );
                            
                            popupWindow.setOnDismissListener( new PopupDismissListener(this) );
                            popupWindow.setTouchInterceptor( new PopupTouchListener(this) );
                            // The host gets a reference to the popup as its previewPopup.
                            host.previewPopup = popupWindow;
                        }
                       // Both send listeners are replaced on each selection, so each send acts on
                       // the post chosen last.
                       sendButton.setOnClickListener( new SendPostClickListener(this, selectedPost) );
                        
                        // Setting up click listener for send to chat button. 
    					sendToChatButton.setVisibility( View.GONE); 
                         sendToChatButton.setOnClickListener(new SendToChatClickListener(this, selectedPost));  
                         sendToChatButton.setVisibility( View.VISIBLE);
                         
                        
                        // Rendering post preview
                        BitmapFrameMarker card = ActivityLauncher.loadPollState( selectedPost );
                        // The text shows the name of the loaded card, or nothing when
                        // loadPollState returns null.
                        selectedText.setText( card != null ? ((EvraLioEntry)card).name : "" );
                        // The popup appears 8 px to the right of the computed point.
                        popupWindow.showAtLocation( popupView, Gravity.NO_GRAVITY, p.x + 8, p.y );
                    }
                    else if(host.activity instanceof ChatActivity)
                    {
                        ChatActivity chatActivity = (ChatActivity)host.activity;
                        chatActivity.openReportDialog(entry, chatActivity.getCurrentChatId());
                    }
                } 
            else
            {
                AndroidUtils.makeCenteredToast( SyncService.getResources().getString(R.string.str_no_post_selected) );
            }
        }
        // This runs on every path, including a tap on an unbound holder, which sets
        // selectedPosition to -1 and so clears the checked radio icon.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per inflated row, and sets the text direction of the title and
     * description from the locale.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView radioButton;
        public EmojiTextView titleView;
        public EmojiTextView descriptionView;
        public ImageView photoView;
        public View rowView;

        public PostViewHolder( View v )
        {
            super( v );
            rowView = v;
            radioButton = v.findViewById( R.id.radSelection );
            CheckBox checkButton = v.findViewById( R.id.chkSelection);
            titleView = v.findViewById( R.id.title );
            descriptionView = v.findViewById( R.id.description );
            photoView = v.findViewById( R.id.photo );

            AndroidUtils.setLocaleTextDirection( titleView );
            AndroidUtils.setLocaleTextDirection( descriptionView );
        }
    }
}
