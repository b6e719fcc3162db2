/*
 * Shared protocol helpers: fixed tokens and ids, null-safe predicates that sort a Token by its
 * kind, bit extraction for privacy bytes, and tables that turn wire byte codes into readable names
 * for logs. describePayload uses the tables most: it reads a payload with a ByteReader in the
 * layout its message type needs and labels the result through messageTypeName. encodeTokens and
 * the firstToken, secondToken and thirdToken readers share one set of ByteStringMap keys, so a key
 * changed on one side breaks the other. Every member is static, and the fields are static final.
 */
package contact;

import app.binary.ByteReader;
import app.token.Token;
import app.token.TypedToken;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import app.ui.util.ActivityLauncher;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ProtocolConstants {

    /**
     * Parsed once when the class loads; isSystemToken compares tokens against this value with
     * Token.equalsNullSafe.
     */
    public static final Token SYSTEM_ID = Token
            .parseTokenOrNull("0syncappsystem");

    public static final ContactId SYS_DEVICE_ID = ContactId.of("SysDeviceId");

    public static final Token SERVICE_TOKEN = Token
            .parseTokenOrNull("0TVmB4YTnT8qMRNPGvihA5w");

    public static final Token PUSH_TOKEN = Token
            .parseTokenOrNull("0t6FM-8y2TCWjXXB1QTT5zw");

    public static final Token SESSION_KEY = Token
            .parseTokenOrNull("0-YwjLdIEQymS4XwXUzC5Jw");

    static {
        // Privacy options
        String[] privacyArray = { "Read", "Write once", "Write", };

        // Attachment mime types
        String[] mimeArray = { "audio", "video", "image", "voice", "profile",
                "thumbnail", "document", "etl", };

        String[] mimeNoThumb = { "audio", "video", "image", "voice",
                "document", };
    }

    // Special handling for high-level tokens (typed, vs raw) and legacy accounts
    // Token kinds (first character): 0 single user, 1 group, 2 and 3 channel (3 public), 4 and 5
    // poll (5 follows an earlier poll), 9 facet, a post, b form.

    public static boolean hasTypeFour(Token token) {
        // A null token returns false before the cast. Any other token must be a TypedToken, or the
        // cast throws ClassCastException. The same rule holds for hasTypeThree, hasTypeTwo,
        // isFormToken and isConversationToken.
        return token != null && ((TypedToken) token).kind == '4';
    }

    public static boolean isUserToken(Token token) {
        return token != null && token.isTypeZero();
    }

    /**
     * Joins the group, channel and poll checks into one test. Unlike isGroupToken, isChannelToken
     * and isPollToken, it calls them on the cast TypedToken, so it carries the same cast
     * precondition.
     */
    public static boolean isConversationToken(Token token) {
        if (token != null) {
            TypedToken typed = (TypedToken) token;
            if (typed.isTypeTwoOrThree() || typed.isTypeFourOrFive() || typed.isTypeOne()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTypeThree(Token token) {
        return token != null && ((TypedToken) token).kind == '3';
    }

    public static boolean hasTypeTwo(Token token) {
        return token != null && ((TypedToken) token).kind == '2';
    }

    public static boolean hasTypeFive(Token token) {
        return token != null && token.isTypeFive();
    }

    public static boolean isGroupToken(Token token) {
        return token != null && token.isTypeOne();
    }

    public static boolean isPollToken(Token token) {
        return token != null && token.isTypeFourOrFive();
    }

    public static boolean isChannelToken(Token token) {
        return token != null && token.isTypeTwoOrThree();
    }

    // A group or a channel.
    public static boolean isMulticastToken(Token token) {
        // One call that covers what isGroupToken and isChannelToken test separately.
        return token != null && token.isTypeOneToThree();
    }

    public static boolean isFacetToken(Token token) {
        return token != null && token.isTypeNine();
    }

    // A facet or a form.
    public static boolean isSpecialToken(Token token) {
        return token != null && token.isSpecial();
    }

    public static boolean isFormToken(Token token) {
        return token != null && ((TypedToken) token).kind == 'b';
    }

    public static boolean isSystemToken(Token token) {
        return Token.equalsNullSafe(token, SYSTEM_ID);
    }

    /**
     * Null and empty ids count as system ids here, but isLegacyId returns false for them. So ""
     * and "0abc" give true, and "1abc" gives false.
     */
    public static boolean isSystemId(String id) {
        return TextUtils2.isNullOrEmpty(id) || id.startsWith("0");
    }

    /**
     * Null or empty returns false, so an id can never be both system and legacy.
     */
    public static boolean isLegacyId(String id) {
        return !TextUtils2.isNullOrEmpty(id) && id.startsWith("1");
    }

    /**
     * The match ignores case, so "THIRDPARTY" matches. A null id returns false because
     * equalsIgnoreCase treats null as unequal.
     */
    public static boolean isThirdParty(String id) {
        return "thirdParty".equalsIgnoreCase(id);
    }

    // Helpers for 'on the wire' operations

    public static byte extractPrivacy(byte type, byte value) {
        // Each type picks one 2-bit field of the value. Example with value 54 (binary 110110):
        // type 20 gives 54 & 3 = 2, type 21 gives (54 >> 2) & 3 = 1, and type 22 gives (54 >> 4) &
        // 3 = 3. The mask keeps the result in 0 to 3 even when the byte is negative and the shift
        // extends the sign.
        switch (type) {
        case 20:
            return (byte) (value & 0x3);
        case 21:
            return (byte) ((value >> 2) & 0x3);
        case 22:
            return (byte) ((value >> 4) & 0x3);
        default:
            // Any type other than 20, 21 or 22 is rejected, not mapped to a default.
            throw new IllegalArgumentException("Unknown privacy type");
        }
    }

    // Description helpers

    public static String describeBytes(byte[] content) {
        if (content == null) {
            return "null";
        }
        // Reports only the length, never the content; a 5-element array gives "5 bytes".
        return content.length + " bytes";
    }

    public static String describeErrorCode(byte code) {
        // -1 stands for no error here, and any code not listed gives "Unknown".
        switch (code) {
        case 0:
            return "InvalidLink";
        case 1:
            return "Banned";
        case 2:
            return "MemberLimitReached";
        case -1:
            return "NoError";
        default:
            return "Unknown";
        }
    }

    public static String describePayload(byte type, byte[] buffer) {
        // Handled before the switch, so no branch needs its own null test.
        if (buffer == null) {
            return "null";
        }
        switch (type) {
        // These case values are the numbers messageTypeName calls Text and PhoneNumber, and the
        // whole payload is read as UTF-8 text.
        case 32:
        case 41:
            try {
                // Newlines and carriage returns are escaped so each description stays on one line.
                // Every Java platform must support UTF-8, so the catch is not expected to run.
                return new String(buffer, "utf-8")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 should always available!
                throw new AssertionError(e);
            }
        // In messageTypeName these are GroupMemberAdd and GroupMemberRemove; the description is
        // the single long the payload starts with.
        case 53:
        case 54:
            ByteReader reader1 = ActivityLauncher.readBuffer(buffer);
            return Long.toString(reader1.readLong());
        case 52:
            // Reads a type byte and then a string. A byte 11 followed by the string "abc" gives
            // "Name -> abc".
            ByteReader reader3 = ActivityLauncher.readBuffer(buffer);
            byte number2 = reader3.readByte();
            String string2 = reader3.readString();
            return messageTypeName(number2) + " -> " + string2;
        case 40:
            ByteReader reader4 = ActivityLauncher.readBuffer(buffer);
            // This first byte is read and thrown away only to move the reader on to the type byte.
            // Without this read, the type and the token would be read from the wrong offsets.
            reader4.readByte();
            byte number3 = reader4.readByte();
            Token token4 = Token.parseToken(reader4);
            return messageTypeName(number3) + ", " + token4;
        case 56:
            ByteReader reader5 = ActivityLauncher.readBuffer(buffer);
            byte number4 = reader5.readByte();
            String string4 = null;
            // For 76 and 78 a flag byte follows. Flag 1 means a value is present, read as a long
            // for 76 and as a string for 78; -1 gives "clear", and any other flag gives "ignore".
            // Bytes 76 and 1 followed by the long 5 give "InputNumber -> 5".
            if (number4 == 76 || number4 == 78) {
                byte number5 = reader5.readByte();
                if (number5 == 1) {
                    if (number4 == 76) {
                        string4 = String.valueOf(reader5.readLong());
                    } else {
                        string4 = reader5.readString();
                    }
                } else if (number5 == -1) {
                    string4 = "clear";
                } else {
                    string4 = "ignore";
                }
            } else {
                // Any other first byte is followed by two int arrays, so first byte 74 gives text
                // like "PickOne -> [1, 2], [3]".
                int[] array5a = reader5.readIntArray();
                int[] array5b = reader5.readIntArray();
                string4 = Arrays.toString(array5a) + ", " +
                        Arrays.toString(array5b);
            }
            return messageTypeName(number4) + " -> " + string4;
        default:
            // Unknown types fall back to the same length-only text that describeBytes gives.
            return buffer.length + " bytes";
        }
    }

    public static String messageTypeName(byte value) {
        // Some names repeat for different numbers: 13 and 20 are both Photo, 12 and 22 Status, 16
        // and 37 Location, 15 and 41 PhoneNumber. So a name does not identify one value, and 31
        // and every unlisted value both give "Unknown".
        switch (value) {
        case 1:
            return "None";
        case 2:
            return "ContactAbsent";
        case 3:
            return "DeviceAbsent";
        case 4:
            return "DeviceRelogin";
        case 5:
            return "UpgradeVersion";
        case 6:
            return "ServerDown";
        case 7:
            return "CloseConnection";
        case 8:
            return "BackOff";
        case 9:
            return "WebDuplicate";
        case 11:
            return "Name";
        case 12:
            return "Status";
        case 13:
            return "Photo";
        case 14:
            return "Config";
        case 15:
            return "PhoneNumber";
        case 16:
            return "Location";
        case 17:
            return "Email";
        case 18:
            return "Facet";
        case 20:
            return "Photo";
        case 21:
            return "Presence";
        case 22:
            return "Status";
        case 25:
            return "Online";
        case 26:
            return "Offline";
        case 27:
            return "Typing";
        case 28:
            return "Hyper";
        case 31:
            return "Unknown";
        case 32:
            return "Text";
        case 33:
            return "RichText";
        case 34:
            return "Audio";
        case 35:
            return "Video";
        case 36:
            return "Image";
        case 37:
            return "Location";
        case 38:
            return "Contact";
        case 39:
            return "Sticker";
        case 40:
            return "Poll";
        case 41:
            return "PhoneNumber";
        case 42:
            return "RecordAudio";
        case 43:
            return "Document";
        case 44:
            return "LinkPreview";
        case 50:
            return "Receipt";
        case 51:
            return "GroupCreate";
        case 52:
            return "GroupUpdate";
        case 53:
            return "GroupMemberAdd";
        case 54:
            return "GroupMemberRemove";
        case 55:
            return "GroupMemberExit";
        case 56:
            return "PollVote";
        case 57:
            return "System";
        case 58:
            return "MsgType_GroupMemberAddViaLink";
        case 61:
            return "BlockedProfile";
        case 62:
            return "BlockedPresence";
        case 63:
            return "SingleSingle";
        case 64:
            return "SingleDevice";
        case 65:
            return "SingleGroup";
        case 66:
            return "GroupSingle";
        case 67:
            return "GroupChatFilter";
        case 70:
            return "Mix";
        case 71:
            return "Discuss";
        case 72:
            return "PlusOne";
        case 74:
            return "PickOne";
        case 76:
            return "InputNumber";
        case 77:
            return "PickMany";
        case 78:
            return "InputText";
        case 79:
            return "ComboBox";
        case 80:
            return "PrivateVotes";
        case 81:
            return "Anonymous";
        case 83:
            return "BlockForward";
        case 84:
            return "InputMax";
        case 85:
            return "BlockComment";
        case 86:
            return "FreezeOrDelete";
        case 88:
            return "SendOrBegin";
        case 89:
            return "SendOrBeginTimeDelta";
        case 90:
            return "PollViewer";
        case 92:
            return "Clipboard";
        case 93:
            return "FieldDefn";
        case 94:
            return "InputMin";
        case 96:
            return "PrivateComments";
        case 97:
            return "FormName";
        case 98:
            return "SharedVote";
        case 100:
            return "Collapsed";
        case 102:
            return "FormDescription";
        case 103:
            return "FormImage";
        case 104:
            return "FormPalateColor";
        case 106:
            return "SingleFacet";
        case 107:
            return "EvraLioId";
        case 108:
            return "FormRules";
        case 109:
            return "PrevEvraLioId";
        case 110:
            return "Footer";
        case 111:
            return "EnterpriseSettings";
        case 112:
            return "EnterpriseId";
        case 113:
            return "FormWebInit";
        case 114:
            return "FormWebValidate";
        case 115:
            return "FormWebDelete";
        case 116:
            return "Header";
        case 117:
            return "ShowSubPostReport";
        case 118:
            return "FormWebRefresh";
        default:
            return "Unknown";
        }
    }

    public static String attachStateName(byte value) {
        switch (value) {
        case 0: return "MsgAttachStateNull";
        case 1: return "OutPrepare";
        case 2: return "OutPause";
        case 3: return "OutDrop";
        case 4: return "OutReady";
        case 5: return "OutServerAck";
        case 6: return "OutReceipt";
        case 7: return "OutRead";

        case 10: return "InPollPrepare";
        case 11: return "InPollDrop";
        case 12: return "InReceived";
        case 13: return "InReceivedAck";
        case 14: return "InRead";
        case 15: return "InReadAck";

        // Cases 18 to 21 are listed out of numeric order, which a switch ignores. Values that are
        // not listed, such as 8, 9, 16 and 17, give "Unknown".
        case 21: return "AttachDropped";
        case 18: return "AttachPrepare";
        case 19: return "AttachPause";
        case 20: return "AttachDone";
        default: return "Unknown";
        }
    }

    public static long maxSizeFor(byte value) {
        // Only the five types that isOfType accepts get a limit; messageTypeName calls them Audio,
        // Video, Image, RecordAudio and Document.
        switch (value) {
        case 34:
        case 35:
        case 36:
        case 42:
        case 43:
            // The product is computed in int as 18874368, far below int overflow, and then widened
            // to long. Every other type gets 0.
            return 18 * 1024 * 1024;
        default:
            return 0;
        }
    }

    public static boolean isOfType(byte value) {
        // Matches exactly the five values for which maxSizeFor returns a nonzero limit.
        return value == 36
                || value == 43
                || value == 35
                || value == 34
                || value == 42;
    }

    public static boolean isKnownChatType(byte value) {
        // Accepts only 70, 72, 74, 77 and 79, which messageTypeName names Mix, PlusOne, PickOne,
        // PickMany and ComboBox. Other codes in that range, such as 76 or 78, return false.
        return value == 72
                || value == 74
                || value == 77
                || value == 79
                || value == 70;
    }

    // ctrl RPC helpers

    public static String defaultName(byte value) {
        // Only 0 has a name; every other value gives "Unknown".
        switch (value) {
        case 0:
            return "Default";
        default:
            return "Unknown";
        }
    }

    public static String encodeTokens(Token tok1, Token tok2, Token tok3) {
        // Each token is stored under its own byte key: 2 for tok1, 1 for tok2 and 4 for tok3. A
        // null token is left out of the map rather than written. firstToken, secondToken and
        // thirdToken read the same three keys, so a key must change on both sides together.
        ByteStringMap map = new ByteStringMap();
        if (tok1 != null) {
            map.putValue((byte) 2, tok1.toString());
        }
        if (tok2 != null) {
            map.putValue((byte) 1, tok2.toString());
        }
        if (tok3 != null) {
            map.putValue((byte) 4, tok3.toString());
        }
        return map.encode();
    }

    // Read back the tokens stored by encodeTokens

    public static Token firstToken(ByteStringMap map) {
        // Key 2 is the key encodeTokens writes tok1 under.
        return Token.parseTokenOrNull(map.getValueFor((byte) 2));
    }

    public static Token secondToken(ByteStringMap map) {
        // Key 1 is the key encodeTokens writes tok2 under.
        return Token.parseTokenOrNull(map.getValueFor((byte) 1));
    }

    public static Token thirdToken(ByteStringMap map) {
        // Key 4 is the key encodeTokens writes tok3 under.
        return Token.parseTokenOrNull(map.getValueFor((byte) 4));
    }

    public static String rpcTypeName(byte value) {
        // Codes 7 to 29 carry the MSG prefix, and the listed codes from 70 upward carry the SIG
        // prefix. Unlisted values, such as 30 or 79, return lowercase "unknown", unlike the other
        // name tables in this class.
        switch (value) {
        case 7:
            return "MSG_ProcessOffline_v1";
        case 8:
            return "MSG_ProcessOnline_v1";
        case 9:
            return "MSG_Close_v1";
        case 10:
            return "MSG_RPC_v1";
        case 11:
            return "MSG_Open_v1";
        case 12:
            return "MSG_Pong_v1";
        case 13:
            return "MSG_SubscribeContact_v1";
        case 14:
            return "MSG_GetSingleSnap_v1";
        case 15:
            return "MSG_UnsubscribeContact_v1";
        case 16:
            return "MSG_SubscribeOnline_v1";
        case 17:
            return "MSG_UnsubscribeOnline_v1";
        case 18:
            return "MSG_SubscribePollData_v1";
        case 19:
            return "MSG_UnsubscribePollData_v1";
        case 20:
            return "MSG_SubscribePollChat_v1";
        case 21:
            return "MSG_UnsubscribePollChat_v1";
        case 22:
            return "MSG_GetRoster_v1";
        case 23:
            return "MSG_MessageSendOnline_v1";
        case 24:
            return "MSG_MessageSend_v1";
        case 25:
            return "MSG_ReceiptsSend_v1";
        case 26:
            return "MSG_SingleQueueDrain_v1";
        case 27:
            return "MSG_MulticastQueueDrain_v1";
        case 28:
            return "MSG_SingleCommitOffset_v1";
        case 29:
            return "MSG_GroupCommitOffset_v1";

        case 70:
            return "SIG_RPC_Response_v1";
        case 71:
            return "SIG_Authorized_v1";
        case 72:
            return "SIG_Unauthorized_v1";
        case 73:
            return "SIG_Ping_v1";
        case 74:
            return "SIG_SinglePrivacy_v1";
        case 75:
            return "SIG_ContactData_v1";
        case 76:
            return "SIG_SingleSnapData_v1";
        case 77:
            return "SIG_RosterUpdate_v1";
        case 78:
            return "SIG_RosterData_v1";
        case 80:
            return "SIG_PollResult_v1";
        case 81:
            return "SIG_AcceptAck_v1";
        case 82:
            return "SIG_MessageReceiveOnline_v1";
        case 83:
            return "SIG_PendingMessage_v1";
        case 84:
            return "SIG_SingleQueueDrain_v1";
        case 85:
            return "SIG_MulticastQueueDrain_v1";
        case 101:
            return "SIG_RosterNotAvailable_v1";
        case 102:
            return "SIG_ContactNotAvailable_v1";
        case 104:
            return "SIG_PollEphemeralUpdate_v1";
        case 106:
            return "SIG_Callback_v1";
        default:
            return "unknown";
        }
    }
}
