/*
 * Holds the loopback server's whole state in public mutable maps and lists that callers read and
 * change directly. Accounts and chats are keyed by token, and phone numbers by the "cc:nn" text
 * that phoneKey builds. Users, chats and poll comments each own a MessageQueue whose offsets only
 * grow. Ids, device ids and codes all come from the one SecureRandom, and now() gives strictly
 * rising times.
 */
package server;

import app.model.ref.Version;
import app.token.Token;
import app.token.TypedToken;
import app.sync.model.SyncConstants;
import contact.ContactId;

import com.weltatix.dto.sig.messages.DtoMsg;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server (not part of the app): everything the loopback server knows, in memory only.
 * Accounts with their phone numbers, device, profile, rosters and message queue; groups and
 * channels with their members, admins, invite link and message queue; polls with their votes;
 * form templates; enterprises; the catalog; the uploaded files. All of it is guarded by this object's lock.
 */
public class ServerState {

    /**
     * Roster codes as the client names them: blocked profiles, blocked presence, contacts, the
     * user's groups and channels, the user's facets.
     */
    public static final byte BLOCKED_PROFILES = 61, BLOCKED_PRESENCE = 62, CONTACTS = 63, CHATS = 65, FACETS = 106;

    public final SecureRandom random = new SecureRandom();

    public final Map<Token, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> accountsByPhone = new HashMap<>();
    /** The last code sent to each phone number ("cc:nn"), until it is used. */
    public final Map<String, String> pendingCodes = new HashMap<>();
    /** Numbers whose code was verified and that may now register a device (or take a new number). */
    public final Set<String> verifiedPhones = new HashSet<>();
    /** The web sign-in codes the portal's page issued, each with the account that used it (null until then). */
    public final Map<String, Token> webSignIns = new HashMap<>();
    /** The SMS texts sent to each number ("cc:nn") that its phone has not yet fetched (HttpHosts.sms). */
    public final Map<String, List<String>> smsOut = new HashMap<>();
    /** The OAuth access tokens the portal issued (HttpHosts.oauthToken), each with its enterprise. */
    public final Map<String, Token> oauthTokens = new HashMap<>();

    public final Map<Token, Chat> chats = new LinkedHashMap<>();
    /** The support chat the app's drawer opens (its fixed id), which a user joins by opening it. */
    public final Chat support = new Chat(SyncConstants.DEFAULT_KEY);
    public final Map<String, Token> inviteLinks = new HashMap<>();
    public final Map<Token, Poll> polls = new LinkedHashMap<>();
    public final Map<Token, Template> templates = new LinkedHashMap<>();
    /** Enterprises read from the enterprise file at the start (the app has no way to make one). */
    public final Map<Token, Enterprise> enterprises = new LinkedHashMap<>();
    /** The category facets the enterprises' set-ups name, which the app follows when it builds them. */
    public final Map<Token, Category> categories = new LinkedHashMap<>();
    /** Catalog products, one JSON object text each, as Product.parse reads them. */
    public final List<String> catalog = new ArrayList<>();
    /** Uploaded files by "folder/name". */
    public final Map<String, StoredFile> files = new HashMap<>();
    /** The sticker shop's packs, and their files by "sticker/owner/pack/file". */
    public final List<StickerPack> stickerPacks = new ArrayList<>();
    public final Map<String, StoredFile> stickerFiles = new HashMap<>();

    public static String phoneKey(int countryCode, long nationalNumber) {
        return countryCode + ":" + nationalNumber;
    }

    /**
     * A new id of the given kind, in the form the client makes its own: the kind character, then
     * 16 random bytes in URL-safe Base64.
     */
    public Token newId(char kind) {
        return new TypedToken(kind + randomText());
    }

    public ContactId newDeviceId() {
        return new ContactId(randomText());
    }

    public String randomText() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /**
     * A clock that never repeats, so update times and offsets compare strictly.
     */
    private long lastTime;

    public long now() {
        long now = System.currentTimeMillis();
        lastTime = Math.max(now, lastTime + 1);
        return lastTime;
    }

    public Account findAccount(Token id) {
        return id == null ? null : accounts.get(id);
    }

    public Chat findChat(Token id) {
        return id == null ? null : id.equals(support.id) ? support : chats.get(id);
    }

    /**
     * One registered user: the phone number is the account, the device is the one phone allowed
     * to sign in as it (registering again with transfer moves it).
     */
    public static class Account {
        public final Token id;
        public int countryCode;
        public long nationalNumber;
        public String name;
        public String status;
        public String photoId;
        public String email;
        public String objFacet;
        public long updateTime;
        public byte privacy;

        public ContactId deviceId;
        /** Devices this account was moved away from; they are told to sign in again. */
        public final Set<ContactId> pastDevices = new HashSet<>();
        public String clientVersion;
        public String deviceAbout;
        public String deviceDetails;
        public String pushToken;

        public final Map<Byte, Roster> rosters = new HashMap<>();
        /** Contacts the user added by hand, and those the user deleted (the phone directory does
         * not bring those back). */
        public final Set<Token> addedContacts = new HashSet<>();
        public final Set<Token> deletedContacts = new HashSet<>();
        public final Set<Version> phoneDir = new LinkedHashSet<>();
        /** The device's name of the directory version phoneDir holds; null until one is synced. */
        public String phoneDirVersion;

        public final MessageQueue queue = new MessageQueue();

        public boolean online;
        public long lastSeen;

        public Account(Token id) {
            this.id = id;
        }

        public Roster roster(byte code) {
            Roster roster = rosters.get(code);
            if (roster == null) {
                roster = new Roster();
                rosters.put(code, roster);
            }
            return roster;
        }

        public boolean hasBlocked(Token other) {
            return roster(BLOCKED_PROFILES).ids.contains(other);
        }
    }

    /**
     * A list of ids the client keeps in sync by its time: a fetch with an older time gets the list.
     */
    public static class Roster {
        public final LinkedHashSet<Token> ids = new LinkedHashSet<>();
        public long time;

        public Token[] toArray() {
            return ids.toArray(new Token[0]);
        }
    }

    /**
     * A group (kind 1) or a channel (kind 2, or 3 for an exchange). For a channel the members are
     * its followers; only its admins (hosts) post.
     */
    public static class Chat {
        public final Token id;
        public String name;
        public String status;
        public String photoId;
        public String objFacet;
        public String config;
        public Token createdBy;
        public long created;
        public long updateTime;

        public final LinkedHashSet<Token> members = new LinkedHashSet<>();
        public final LinkedHashSet<Token> admins = new LinkedHashSet<>();
        public long membersTime;

        public String inviteCode;
        /** Templates offered in the chat's attachment menu, with the time each was added. */
        public final Map<Token, Long> menu = new LinkedHashMap<>();
        public long menuTime;

        public final MessageQueue queue = new MessageQueue();
        /** Each member's committed offset in the chat's queue. */
        public final Map<Token, Long> committed = new HashMap<>();

        public Chat(Token id) {
            this.id = id;
        }

        public boolean isChannel() {
            return id.isTypeTwoOrThree();
        }

        public boolean canPost(Token sender) {
            return isChannel() ? admins.contains(sender) : members.contains(sender);
        }
    }

    /**
     * Messages waiting for a reader, each under an offset that grows by one per message. Readers
     * commit the offset they have stored; a user's queue drops what its reader committed, a chat's
     * queue keeps its history (each member commits in Chat.committed).
     */
    public static class MessageQueue {
        public final List<Queued> items = new ArrayList<>();
        public long lastOffset;
        /** The offset the reader of a single queue has committed. */
        public long committed;

        public long add(DtoMsg message) {
            lastOffset++;
            items.add(new Queued(lastOffset, message));
            return lastOffset;
        }

        public List<Queued> after(long offset) {
            List<Queued> result = new ArrayList<>();
            for (Queued item : items) {
                if (item.offset > offset) {
                    result.add(item);
                }
            }
            return result;
        }

        public void commit(long offset) {
            if (offset > committed) {
                committed = Math.min(offset, lastOffset);
                items.removeIf(item -> item.offset <= committed);
            }
        }
    }

    public static class Queued {
        public final long offset;
        public final DtoMsg message;

        public Queued(long offset, DtoMsg message) {
            this.offset = offset;
            this.message = message;
        }
    }

    /**
     * A poll or post as its creator's device sent it with pollEnsure2; syncId is the id the client
     * subscribes to and fetches by (the client calls it the creator id), pollId the id of the post
     * it belongs to.
     */
    public static class Poll {
        public final Token syncId;
        public Token pollId;
        public Token owner;
        public byte kind;
        public Token evraLioId;
        public String json;
        public byte[] frames;
        public byte[] thumbs;
        public Token multicastId;
        public Token enterpriseId;
        public String[] keys;
        public String title;
        public String labels;
        public long creationTime;
        /** Raised on every change of the results, so subscribers with an older one get them. */
        public long sequence;
        public long voteTouchCount;
        public long subPollTouchCount;
        /** The post's link code (v1/getDeepLink), made when it is first shared. */
        public String inviteCode;
        public final Map<Token, Vote> votes = new LinkedHashMap<>();
        /** The comments (the poll's chat), drained like a chat's queue. */
        public final MessageQueue comments = new MessageQueue();

        public Poll(Token syncId) {
            this.syncId = syncId;
        }
    }

    /**
     * One user's vote: the options picked (choice polls), the values typed with them (mix polls), a
     * number or a text, and the location line sent with it.
     */
    public static class Vote {
        public final LinkedHashSet<Integer> options = new LinkedHashSet<>();
        public final Map<Integer, String> values = new HashMap<>();
        public Long number;
        public String text;
        public String location;
        public long time;
    }

    /**
     * A form template (the client's "evraLio"): its JSON as the app's parser reads it, with its
     * images.
     */
    public static class Template {
        public final Token id;
        public String name;
        public String json;
        public byte[] image;
        public byte[] thumbs;
        public long updatedAt;

        public Template(Token id) {
            this.id = id;
        }
    }

    /**
     * An enterprise (a facet, type-nine id): its name, plan, owner's number, the set-up JSON the
     * app's enterprise parser reads, and its members by number ("cc:nn"), each with the contact
     * record (JSON, as the app's ContactRecord reads it) the member gets as its self contact.
     */
    public static class Enterprise {
        public final Token id;
        public String name;
        public String plan;
        public String ownerPhone;
        public String setup;
        public long updateTime;
        public final Map<String, String> members = new LinkedHashMap<>();
        /** The groups and channels its set-up names, each a chat of the server. */
        public final List<Token> chats = new ArrayList<>();
        /** The enterprise file's "oauth": the plugin path that asks for a token, the service's user and password. */
        public String oauthPlugin, oauthUser, oauthPassword;

        public Enterprise(Token id) {
            this.id = id;
        }
    }

    /** A category facet: its name and its category tree (JSON as Product.parse reads it). */
    public static class Category {
        public final Token id;
        public String name;
        public String json;
        public long updateTime;

        public Category(Token id) {
            this.id = id;
        }
    }

    public static class StoredFile {
        public byte[] bytes = new byte[0];
        /** The length the uploader announced in its permit; 0 when no permit was asked for. */
        public long expectedLength;

        public boolean isComplete() {
            return expectedLength == 0 || bytes.length >= expectedLength;
        }
    }

    /** A sticker pack: its first file is its icon, the rest are its stickers. */
    public static class StickerPack {
        public String owner;
        public String id;
        public String title;
        public final List<String> files = new ArrayList<>();
    }
}
