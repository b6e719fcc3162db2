/*
 * Holds the channel directory the server returns, through one shared instance. loadChannels keeps
 * the sections in order and also builds a flat list of every channel across them, parsing a reply
 * into fresh lists before swapping them in. showPopup builds the menu for one channel. Its choice
 * either opens the chat or queues a preview or follow request through ActivityLauncher.
 */
package app.browser.channels;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.binary.ByteReader;
import app.contact.activity.ActionBarActivityBase;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import contact.DataInput;

import java.util.ArrayList;
import java.util.List;

/**
 * The public channels the server offers to browse ("v1/channelBrowser"), by section, and the
 * actions on one of them.
 */
public class ChannelBrowser {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    public static ChannelBrowser instance;

    public List<Section> sections = new ArrayList<>();
    /** Every channel of every section, for the search suggestions. */
    public List<ChannelItem> currentItems = new ArrayList<>();

    public static synchronized ChannelBrowser getInstance() {
        if (instance == null) {
            instance = new ChannelBrowser();
        }
        return instance;
    }

    /**
     * Reads the answer: the section count, then per section its title, channel count and
     * channels, each a nested packet.
     */
    public synchronized void loadChannels(DataInput input) {
        // The new lists are filled in locals and assigned only at the end. A reader never sees a
        // half-read directory, and a read that throws leaves the previous one in place.
        List<Section> loaded = new ArrayList<>();
        List<ChannelItem> items = new ArrayList<>();
        // The cast needs input to be a ByteReader, which supplies readPacket and the typed reads.
        ByteReader reader = (ByteReader) input;
        int sectionCount = reader.readInt();
        for (int i = 0; i < sectionCount; i++) {
            Section section = new Section();
            section.title = reader.readString();
            int count = reader.readInt();
            section.channels = new ArrayList<>(count);
            for (int j = 0; j < count; j++) {
                // Each channel is its own nested packet, read by the packet constructor of
                // ChannelItem; itemType 0 shows it as a card. The same object goes into both
                // lists.
                ChannelItem item = new ChannelItem(reader.readPacket(), 0);
                section.channels.add(item);
                items.add(item);
            }
            loaded.add(section);
        }
        sections = loaded;
        currentItems = items;
    }

    /**
     * Offers to open a channel the user has, or to preview or follow one the user has not.
     */
    public void showPopup(final ChannelItem item, View anchor, final ActionBarActivityBase activity) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        // isAccessible decides whether the menu offers open, or preview and follow.
        if (item.isAccessible()) {
            popup.getMenu().add(R.string.str_open);
        } else {
            popup.getMenu().add(R.string.str_preview);
            popup.getMenu().add(R.string.str_follow);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The menu items carry no ids, so the choice is told apart by comparing its title
                // with the same string resources.
                String title = menuItem.getTitle().toString();
                if (title.equals(activity.getString(R.string.str_open))) {
                    ActivityLauncher.openChat(activity, item.chatId, false, true);
                } else {
                    // A preview adds the channel for viewing only; follow adds it for good.
                    boolean preview = title.equals(activity.getString(R.string.str_preview));
                    ActivityLauncher.queuePollSync(activity.getActivityId(), item.chatId, preview);
                }
                return true;
            }
        });
        popup.show();
    }
}
