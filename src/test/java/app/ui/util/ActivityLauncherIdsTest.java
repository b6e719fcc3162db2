package app.ui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import app.token.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherIdsTest {

    @Test
    public void idsWrittenIntoIntentsAndBundlesReadBackEqual() {
        Token chat = ActivityLauncher.pollIdFromString("1bC9xq");
        Token[] members = {ActivityLauncher.pollIdFromString("0aZ"), null, ActivityLauncher.pollIdFromString("9ent")};

        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chat);
        ActivityLauncher.putEncodedUsersExtra(intent, "Selection", members);
        Bundle bundle = new Bundle();
        ActivityLauncher.putJid(bundle, "PollId", chat);

        assertEquals(chat, ActivityLauncher.parseJidExtra(intent, "ChatId"));
        assertArrayEquals(members, ActivityLauncher.getPollIdsExtra(intent, "Selection"));
        assertEquals(chat, ActivityLauncher.getIdFromBundle(bundle, "PollId"));
        assertEquals('1', ((app.token.TypedToken) ActivityLauncher.parseJidExtra(intent, "ChatId")).kind);
    }

    @Test
    public void absentOrEmptyIdsReadBackAsNull() {
        Intent intent = new Intent();
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", null);
        intent.putExtra("Empty", "");

        assertNull(ActivityLauncher.parseJidExtra(intent, "ChatId"));
        assertNull(ActivityLauncher.parseJidExtra(intent, "Empty"));
        assertNull(ActivityLauncher.parseJidExtra(intent, "Missing"));
        assertNull(ActivityLauncher.parseIds(null));
    }
}
