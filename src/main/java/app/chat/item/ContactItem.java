/*
 * Inflates the contact-card layout of a chat message and handles its add and invite buttons using
 * the ContactMessage stored in contact. The constructor binds every subview. contact must be
 * assigned before handleClick runs, because both buttons read from it. Add opens the system
 * contact editor prefilled with first name and phone under request code 1. Invite passes the phone
 * to ActivityLauncher.findContactField. Any other view id returns false so the caller can route
 * the click elsewhere.
 */
package app.chat.item;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.store.ContactMessage;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

public class ContactItem {
    public final ChatActivity context;

    public View view;
    public EmojiTextView titleText;
    public EmojiTextView detailsText;
    public ImageView detailsImage;
    public LinearLayout addContactLayout;
    public TextView addContactButton;
    public TextView inviteButton;

    public ContactMessage contact;

    public ContactItem(final ChatActivity context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent means the root element's layout attributes are not applied
        // until the view is added somewhere.
        view = inflater.inflate(R.layout.chat_list_item_contact, null);
        this.context = context;

        titleText = view.findViewById(R.id.title);
        detailsText = view.findViewById(R.id.detailsText);
        detailsImage = view.findViewById(R.id.detailsImage);
        addContactLayout = view.findViewById(R.id.addContactLayout);
        addContactButton = view.findViewById(R.id.btnAddContact);
        inviteButton = view.findViewById(R.id.btnInviteContact);

        AndroidUtils.setLocaleTextDirection(addContactButton);
    }

    public boolean handleClick(final View view) {
        switch (view.getId()) {
            case R.id.btnAddContact:
                // Request code 1 identifies this insert in the activity's onActivityResult.
                context.startActivityForResult(new Intent(Intent.ACTION_INSERT)
                        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                        .putExtra(ContactsContract.Intents.Insert.NAME, contact.firstName)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, contact.phone), 1);
                return true;
            case R.id.btnInviteContact:
                ActivityLauncher.findContactField(context, contact.phone);
                return true;
        }

        return false;
    }
}
