/*
 * Builds an invitation list from the device phone book and sends the ticked numbers as one message
 * request. registerActions registers the SendMessageToContacts handler, reads the chat id and
 * calls loadContacts, which gives the adapter a two-row group of a header row and the contact
 * list. A granted permission result loads the list again. send serialises the adapter's selected
 * numbers, and deliver handles the server's answer: it may start the countdown that blocks send
 * until hideDeadline, and it then shows the alert that closes the screen. hideDeadline, handler
 * and hideRunnable are shared with InviteCountdownTask.
 */
package com.lorvalix.view.updater.extphns;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.TextView;

import com.lorvalix.R;

import app.binary.ByteReader;
import app.chat.forward.SendMessageToContacts;
import app.contact.activity.ActionToolbar;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemEntry;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SingleItem;
import app.contacts.ContactUtils;
import app.model.ref.Version;
import app.sync.request.SendMessageRequest;
import app.token.Token;
import app.ui.selector.BaseActivity;
import app.ui.util.ActivityLauncher;
import app.updater.invite.DismissOnClickListener;
import app.updater.invite.FinishOnClickListener;
import app.updater.invite.InviteContactsAdapter;
import app.updater.invite.InviteCountdownTask;
import contact.DataInput;
import contact.ListSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Invites people from the phone book: the user ticks phone contacts (the one named by "Phone"
 * comes ticked) and sends them an invitation to the chat named by "ChatId" (or to the app when
 * there is none). Reading the phone book needs the contacts permission (1027); until it is given
 * a row asks for it. After a send the server may ask the user to wait before the next one, which
 * the counter shows.
 */
public class UpdaterExtPhns extends BaseActivity implements ActionToolbar.SendAction,
        SendMessageToContacts.SendMessageListener {

    public InviteContactsAdapter adapter;
    public TextView headerText;
    public TextView invitationCounter;
    public Token chatId;
    public long hideDeadline;
    public Handler handler;
    public Runnable hideRunnable;

    @Override
    public void registerActions(IntentFilter filter) {
        registerPageHandler(new SendMessageToContacts());
        // The chat id may be absent, and then the request is sent with a null chat.
        chatId = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");

        adapter = new InviteContactsAdapter(this, R.layout.updater_ext_phns);
        setContentView(adapter.inflateView());
        headerText = (TextView) findViewById(R.id.headerText);
        invitationCounter = (TextView) findViewById(R.id.invitationCounter);
        loadContacts();
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_invite_friends));
    }

    public TextView getHeaderText() {
        return headerText;
    }

    /**
     * Fills the list from the phone book, or with the permission row when it cannot be read.
     */
    public void loadContacts() {
        // Slot 0 holds the header row and slot 1 holds the contact list; both are filled in either
        // branch.
        ItemContainer[] rows = new ItemContainer[2];
        if (ActivityLauncher.checkPermissions(1027)) {
            rows[0] = new SingleItem(new ItemType(12));
            List<Item> contacts = new ArrayList<>();
            // Each entry gets its position in the map's iteration order as its index.
            int index = 0;
            Map<Version, String> phoneBook = readPhoneBook();
            String phone = getIntent().getStringExtra("Phone");
            // The ticked number is skipped when parsePhone gives null, for example when there is
            // no "Phone" extra.
            Version ticked = ContactUtils.parsePhone(phone);
            if (ticked != null) {
                // A number from elsewhere (a shared contact) is listed under itself.
                if (!phoneBook.containsKey(ticked)) {
                    phoneBook.put(ticked, phone);
                }
                adapter.setSelectedContacts(Collections.singletonList(ticked));
            }
            // The ticked number is added to the map before this loop, so it is listed like any
            // other contact.
            for (Map.Entry<Version, String> entry : phoneBook.entrySet()) {
                ItemEntry item = new ItemEntry(index++, entry.getValue(), entry.getKey());
                contacts.add(new SearchableItem(item, entry.getValue()));
            }
            rows[1] = new ItemList(contacts);
        } else {
            rows[0] = new SingleItem(new ItemType(8));
            rows[1] = new ItemList(new ArrayList<Item>());
        }
        // TermFilter wraps the group so that search terms can narrow the rows.
        adapter.setDataSource(new FilterNode.TermFilter(new ItemGroup(rows)));
        // The count label is refreshed after each load, because the data source has changed.
        InviteContactsAdapter.updateCountLabel(adapter);
    }

    /**
     * The phone book's numbers that parse as phone numbers, each with its contact's name; a
     * number listed twice is kept once. Numbers without a country code take the user's own.
     */
    public Map<Version, String> readPhoneBook() {
        return ContactUtils.loadPhoneContacts();
    }

    @Override
    public void onPermissionsHandled(int requestCode, Set<String> denied) {
        super.onPermissionsHandled(requestCode, denied);
        // The list reloads only when nothing was denied; with any denial the permission row stays.
        if (requestCode == 1027 && denied.isEmpty()) {
            loadContacts();
        }
    }

    /**
     * Sends the invitation to the ticked numbers, one "country code, number" list per line.
     */
    @Override
    public void send() {
        // While a server-imposed wait runs, send does nothing.
        if (hideDeadline > System.currentTimeMillis()) {
            return;
        }
        List<Version> selected = adapter.selectedContacts;
        if (selected.isEmpty()) {
            ActivityLauncher.showAlert(this, getString(R.string.str_select_contact),
                    new DismissOnClickListener(this), null, null);
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (Version number : selected) {
            ListSerializer line = new ListSerializer();
            // major is written as the country code and minor as the number, giving one list line
            // per contact.
            line.appendInt(number.major);
            line.appendLong(number.minor);
            // The lines are separated by newlines, with no newline after the last one.
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(line.toString());
        }
        // The request is tagged with this activity's id.
        new SendMessageRequest(getActivityId(), chatId, lines.toString(), null).send();
    }

    /**
     * The server's answer may carry how long to wait, in milliseconds, before inviting again.
     */
    @Override
    public void deliver(SendMessageToContacts request, Intent intent, DataInput in) {
        ByteReader reader = (ByteReader) in;
        // An empty or missing answer means no wait. For example, an answer of 30000 sets
        // hideDeadline 30 s ahead, and send is ignored until then.
        long wait = reader != null && reader.hasRemaining() ? reader.readLong() : 0L;
        if (wait > 0) {
            hideDeadline = System.currentTimeMillis() + wait;
            handler = new Handler();
            hideRunnable = new InviteCountdownTask(this);
            invitationCounter.setVisibility(android.view.View.VISIBLE);
            // post starts InviteCountdownTask, which drives the counter shown here.
            handler.post(hideRunnable);
        }
        // The alert is shown whether or not a wait was given, and confirming it finishes the
        // screen.
        ActivityLauncher.showAlert(this, getString(R.string.str_invitation_sent),
                new FinishOnClickListener(this), null, null);
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so it does not run on for a closed screen.
        handler = null;
        // Clearing handler and hideRunnable stops the countdown.
        hideRunnable = null;
        super.onDestroy();
    }
}
