package app.chat.item;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.holder.BaseChatItemHolder;
import app.chat.store.PhotoMessage;
import app.contact.activity.ActionBarActivityBase;
import app.image.loader.BitmapLoader;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.sync.model.SyncItem;
import app.model.ref.Version;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

/**
 * Row view for a shared contact or channel card, with buttons to send, follow, open or add it to
 * the device contacts.
 */
public class ContactRowHolder {

    public final View view;
    public final ActionBarActivityBase host;

    //the title and details views
    public EmojiTextView titleText;
    public EmojiTextView channelTitleText;
    public EmojiTextView detailsText;
    public ImageView detailsImage;

    public ImageView sendButton;
    public TextView followButton;

    public LinearLayout addContactLayout;

    public Token contact;
    //the name of userData that will be added to contacts
    public String displayName;

    public ContactRowHolder(ActionBarActivityBase host) {
        this.view = LayoutInflater.from(host).inflate(R.layout.chat_list_item_sync_contact, null);
        this.host = host;
        this.titleText = (EmojiTextView) view.findViewById(R.id.title);
        this.channelTitleText = (EmojiTextView) view.findViewById(R.id.channelTitle);
        this.detailsText = (EmojiTextView) view.findViewById(R.id.channelDetailsText);
        this.detailsImage = (ImageView) view.findViewById(R.id.detailsImage);
        this.sendButton = (ImageView) view.findViewById(R.id.sendContact);
        this.followButton = (TextView) view.findViewById(R.id.followChannel);

        this.addContactLayout = (LinearLayout) view.findViewById(R.id.addContactLayout);
    }

    public void bind(StatusIconBinder binder, PhotoMessage msg, boolean showAddContact) {

        this.contact = msg.info;

        //check if the contact is in the local users
        SyncItem txtMsg = SyncCentral.getChatHandler(contact);
        //check if the contact is in the chat list
        boolean notInContacts = !(txtMsg != null && !SyncCentral.isActionable(contact));
        //set the title and status text
        String status;
        if(notInContacts) {
            //get the title and status from the received message
            this.displayName = msg.title;
            status = msg.subtitle;

            //userData is not a contact and thus may or may not be a channel
            //if it is, the channel details are there
            //channel title is shown on channelTitleText view and the details on detailsText view
            //the send button is hidden if this is the local user

            if(contact.isTypeTwoOrThree()) {
                this.followButton.setVisibility(View.VISIBLE);
                this.sendButton.setVisibility(View.GONE);
            } else {
                this.followButton.setVisibility(View.GONE);
                //check if this is the local user
                boolean isLocal = Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), contact);
                // The send button is hidden when the card points at the single signed-in user.
                this.sendButton.setVisibility(isLocal ? View.GONE : View.VISIBLE);
            }
        } else {
            //userData exists as a contact, set its name, handle as status
            //use the local tag if available
            this.displayName = SyncCentral.getDisplayLabel(contact);
            if(this.displayName == null)
                this.displayName = txtMsg.getName();
            // This cast assumes every handler returned here is a ContactEntry.
            status = ((ContactEntry)txtMsg).handle;

            if(contact.isTypeTwoOrThree()) {
                this.followButton.setVisibility(View.GONE);
                this.sendButton.setVisibility(View.GONE);
            } else {
                this.followButton.setVisibility(View.GONE);
                this.sendButton.setVisibility(View.VISIBLE);
            }
            //no follow button for contact
        }

        //if this is a channels message, view goes into channel mode
        if(contact.isTypeTwoOrThree()) {
            // A null status is passed as a flag to the formatter, so a card without details lays
            // out as a single line.
            BaseChatItemHolder.setFormattedText(binder, this.channelTitleText, this.displayName, status == null);

            this.channelTitleText.setVisibility(View.VISIBLE);
            this.titleText.setVisibility(View.GONE);
            if(status == null) {
                this.detailsText.setVisibility(View.GONE);
            } else {
                BaseChatItemHolder.setFormattedText(binder, this.detailsText,
                        status.isEmpty() ? null : ActivityLauncher.toSpannable(status, true),
                        true, EmojiTextView.SizeMode.NORMAL);
                this.detailsText.setVisibility(View.VISIBLE);
            }
        } else {
            BaseChatItemHolder.setFormattedText(binder, this.titleText, this.displayName, status == null);
            this.titleText.setVisibility(View.VISIBLE);
            this.detailsText.setVisibility(View.GONE);
            this.channelTitleText.setVisibility(View.GONE);
        }

        this.detailsImage.setVisibility(View.VISIBLE);
        if(msg.thumbnail == null) {
            Resources r = SyncService.getResources();
            // Without a thumbnail a letter avatar is drawn from the name, coloured from the token
            // so the same contact always gets the same colour.
            Drawable drawable = BitmapLoader.createLetterDrawable(this.displayName, r.getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(this.contact));
            this.detailsImage.setImageDrawable(drawable);
        } else {
            this.detailsImage.setVisibility(View.VISIBLE);
            Resources r = this.host.getResources();
            // The factory picks the drawable class for the running API level.
            RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(r, msg.thumbnail);
            //make the drawable circular: the corner radius becomes half the shorter side
            rbd.setCircular(true);
            this.detailsImage.setImageDrawable(rbd);
        }

        // The add-to-contacts row never shows for channel tokens, whatever the caller asks.
        if(!this.contact.isTypeTwoOrThree() && showAddContact) {
            this.addContactLayout.setVisibility(View.VISIBLE);
        } else {
            this.addContactLayout.setVisibility(View.GONE);
        }
    }

    public boolean onItemClick(View v) {
        //get the contact handler of userData in the contact row
        int id = v.getId();
        if(id == R.id.addContactLayout) {
            //take the details of userData in contact row and fill the contacts form
            SyncItem txtMsg = SyncCentral.getChatHandler(contact);
            //userData exists as a local user, add the phone details as well
            //userData is not a local user, just add the name
            String phones = "";

            if(contact.isTypeZero() && txtMsg != null) {
                Version stats = ((ChatContact)txtMsg).stats;
                if (stats != null) {
                    phones = stats.toString();
                }
            }
            Intent addContact = new Intent(Intent.ACTION_INSERT);
            addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            addContact.putExtra(ContactsContract.Intents.Insert.NAME, displayName)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, phones);

            //request the contact to be added to the contacts provider
            this.host.startActivityForResult(addContact, 1);

        } else {
            SyncItem contact = SyncCentral.getChatHandler(this.contact);
            if(isNotInContacts(contact)) {
                if(this.contact.isTypeTwoOrThree()) {
                    // Unknown channels are queued for sync; unknown type-zero users update the
                    // chat state. Any other unknown type does nothing.
                    ActivityLauncher.queuePollSync(this.host.getActivityId(), this.contact, false);
                } else if(this.contact.isTypeZero()) {
                    ((ChatActivity)this.host).updateChatState(this.contact);
                }
            } else {
                //for a known userData, open the chat
                ActivityLauncher.openChat(this.host, this.contact, false, false);
            }
        }
        // Every click that reaches this holder counts as handled.
        return true;
    }

    public final boolean isNotInContacts(SyncItem contact) {
        return !(contact != null && !SyncCentral.isActionable(this.contact));
    }
}
