/*
 * Checks the sentence a group or channel action row reads when the signed-in user is the one who
 * acted. Caches are cleared before and after each test, so the stored user id does not carry over.
 */
package app.chat.store;

import static org.junit.Assert.assertEquals;

import app.token.Token;
import app.token.TypedToken;
import app.ui.util.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group or channel row names who did it first, as its sentence reads. */
@RunWith(RobolectricTestRunner.class)
public class GroupActionMessageTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @After
    public void signOut() {
        ActivityLauncher.clearCaches();
    }

    @Test
    public void theRowReadsWithItsActorFirst() {
        // Storing this id makes getSingleUserId return it, so each message below has the user as
        // its actor and reads "You …".
        ActivityLauncher.getPollStore().putString2("SingleId", "0Ann");
        Token self = ActivityLauncher.getSingleUserId();

        // Only the target token differs between the first two lines, and it alone decides between
        // "group" and "channel".
        assertEquals("You created the group", new GroupActionMessage((byte) 51, null, new TypedToken("1Hikers"), self).getUrl());
        assertEquals("You created the channel", new GroupActionMessage((byte) 51, null, new TypedToken("2News"), self).getUrl());
        assertEquals("You joined using this group's invite link",
                new GroupActionMessage((byte) 58, null, new TypedToken("1Hikers"), self).getUrl());
        assertEquals("You left", new GroupActionMessage((byte) 55, null, new TypedToken("1Hikers"), self).getUrl());
    }
}
