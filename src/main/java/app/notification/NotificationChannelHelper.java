/*
 * Wraps the system NotificationManager to set up notification channel groups and channels on
 * Android O and later, with the preference store at hand in prefs for the vibration settings.
 * NotificationCenter calls createGroup and then createChannel for the channel it selects.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;

import app.ui.util.ActivityLauncher;
import app.ui.util.LocalPrefs;

import java.util.List;

public class NotificationChannelHelper {

    public NotificationManager manager;
    public LocalPrefs prefs;

    public NotificationChannelHelper(NotificationManager mgr) {
        this.manager = mgr;
        this.prefs = ActivityLauncher.getPrefStore();
    }

    /**
     * When listing groups fails, the exception is swallowed and the group is created anyway.
     */
    public final void createGroup(String groupId, String title) {
        // Create the group if it doesn't already exist
        NotificationChannelGroup group = null;
        try {
            List<NotificationChannelGroup> groups = manager.getNotificationChannelGroups();
            if (groups != null) {
                for (NotificationChannelGroup eachGroup : groups) {
                    if (eachGroup.getId().equals(groupId)) {
                        group = eachGroup;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {}
        if (group == null) {
            manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, title));
        }
    }

    /**
     * priority is passed as the channel importance. Android keeps an existing channel's importance
     * and vibration, so these arguments only take effect the first time a channel id is created.
     */
    @TargetApi(26)
    public final void createChannel(String group, String channel, String title, int priority,
                               boolean vibrate) {
        // Create a notification channel
        NotificationChannel ch = new NotificationChannel(channel, title, priority);
        ch.setGroup(group);
        if (vibrate) {
            ch.setVibrationPattern(new long[]{0, 300, 300, 300});
        }
        manager.createNotificationChannel(ch);
    }
}
