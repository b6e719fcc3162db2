/*
 * Sends a contact card. encodePayload, called once per recipient through SendRunnable, finds the
 * contact named by message2 and packs its id, an optional JPEG avatar, number, handle and channel
 * key into a packet. If message2 is the current user, a ChatContact is built on the spot from the
 * self preferences instead of being looked up. Null is returned when the token type does not
 * qualify or no contact is found, and SendRunnable then sends nothing.
 */
package app.chat.send;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import app.binary.PacketBuilder;
import app.media.ComparablePlayable;
import app.sync.model.SyncItem;
import app.notify.contact.ChannelContact;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.ui.util.SelfPrefs;

import contact.ProtocolConstants;

import com.lorvalix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageSendTask extends MessageSender.SendTask
{
    /**
     * Token of the contact being shared; the card depends only on this, not on the recipient
     * passed to encodePayload.
     */
    public Token message2;

    public ImageSendTask(Token message2, ComparablePlayable message)
    {
        super((byte) 38);

        this.message2 = message2;
        this.message = message;
    }

    @Override
    public byte[] encodePayload(Token recipient)
    {
        // Only tokens of type zero, two or three produce a card; any other type yields null.
        if (message2.isTypeZero() || message2.isTypeTwoOrThree())
        {
            SyncItem contact = null;

            if (Token.equalsNullSafe(message2, ActivityLauncher.getSingleUserId()))
            {
                Token token = ActivityLauncher.getSingleUserId();
                SelfPrefs prefs = ActivityLauncher.getFavoriteCache();

                // The appended sequence forms the packet that becomes the self ChatContact; nulls
                // fill the two string slots this code has no value for.
                PacketBuilder builder = new PacketBuilder();

                builder.appendLong(prefs.getUpdateTime());
                builder.appendString(SyncCentral.getSelfName());
                builder.appendString(prefs.getPhotoId());
                builder.appendString(prefs.getStatus());
                builder.appendString(null);
                builder.appendInt(prefs.getCountryCode());
                builder.appendLong(prefs.getNationalNumber());
                builder.appendString(null);

                contact = new ChatContact(token, builder.toPacket());
            }
            else
            {
                contact = SyncCentral.getChatHandler(message2);
            }

            if (contact != null)
            {
                Token token = ((ContactEntry) contact).contactId;

                String key = contact.getKey();
                Bitmap bitmap = null;

                if (key != null)
                {
                    // The full profile picture is preferred; the thumbnail file is used only when
                    // the full one is absent.
                    File file = SyncService.INSTANCE.attachmentCache.profileFile(key);

                    if (file.exists())
                    {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                    else
                    {
                        file = SyncService.INSTANCE.attachmentCache.tnProfFile(key);

                        if (file.exists())
                        {
                            // Width equals height, so extractThumbnail center-crops the thumbnail
                            // to a square of the default button size.
                            int h = (int) SyncService.getResources().getDimension(R.dimen.default_button_size);
                            int w = h;

                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                        }
                    }
                }

                String number = contact.getName();
                String name = ((ContactEntry) contact).handle;
                // The cast to ChannelContact happens only for channel tokens; other contacts send
                // a null channel key.
                String channelKey = ProtocolConstants.isChannelToken(token)
                        ? ((ChannelContact) contact).channelKey.toKeyString()
                        : null;

                byte[] data = null;

                if (bitmap != null)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // JPEG at quality 70; when no picture was found data stays null and a null
                    // byte field is appended.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);

                    data = stream.toByteArray();
                }

                PacketBuilder builder = new PacketBuilder();

                // Leading byte 1 followed by the id, avatar bytes, number, handle and channel key
                // in this fixed order.
                builder.appendByte((byte) 1);

                builder.appendId(token);
                builder.appendBytes(data);
                builder.appendString(number);
                builder.appendString(name);
                builder.appendString(channelKey);

                return builder.toBytes();
            }
        }

        return null;
    }
}
