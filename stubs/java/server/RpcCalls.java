package server;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.mapping.FieldTypes;
import app.model.ref.SearchKey;
import app.model.ref.Version;
import app.token.Token;
import app.util.ByteStringMap;
import app.util.Utils;
import contact.ContactId;
import contact.ListSerializer;
import contact.ProtocolMarker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.entity.DtoSignalCode;
import com.weltatix.dto.sig.DtoSigPendingMessage;
import com.weltatix.dto.sig.DtoSigRosterUpdate;
import com.weltatix.model.enterprise.EnterpriseSetupException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in server (not part of the app): the calls a device makes on the chat socket ([10], answered
 * [70]). Each call reads its fields in the order its request class in app.sync.request writes them,
 * and answers with what that class (or the screen it hands the answer to) reads. Its enterprises
 * are those of the enterprise file (set up on the web portal, which this stand-in does not have).
 */
public class RpcCalls {

    /** Group properties as v1/groupUpdate and v1/singleUpdate name them. */
    public static final byte NAME = 11, STATUS = 12, PHOTO = 13, CONFIG = 14, PHONE = 15;

    /** Group action message types: created, changed, added, removed, left, joined by link. */
    public static final byte CREATED = 51, CHANGED = 52, ADDED = 53, REMOVED = 54, LEFT = 55, JOINED_BY_LINK = 58;

    /** Why a link gives nothing (as DeepLinkActivity tells them apart): revoked or unknown. */
    public static final byte LINK_REVOKED = 2;

    public final LoopbackServer server;
    public final ServerState state;
    public final ChatServer chat;
    public final PollCalls polls;

    public RpcCalls(LoopbackServer server, ChatServer chat) {
        this.server = server;
        this.state = server.state;
        this.chat = chat;
        this.polls = new PollCalls(server, chat);
    }

    /**
     * [10] The call's name, progress id and the version of the answer the device holds, then the
     * call's own fields.
     */
    public void call(ChatServer.Session session, ByteReader in) {
        long started = System.currentTimeMillis();
        String rpc = in.readString();
        String progressId = in.readString();
        String cachedVersion = in.readString();
        ServerState.Account self = session.account;
        PacketBuilder result;
        Runnable after = null;
        switch (rpc) {
            // Profile and device
            case "v1/deviceUpdate":
                self.deviceDetails = in.readString();
                result = bool(true);
                break;
            case "v1/singleUpdate":
                result = singleUpdate(self, in.readByte(), in.readString());
                break;
            case "v1/singleUpdatePrivacy":
                self.privacy = in.readByte();
                chat.pushPrivacy(self);
                result = null;
                break;
            case "v1/singleUpdateRoster":
                result = updateRoster(self, in.readByte(), in.readIds(), in.readIds());
                break;
            case "v1/firebaseAuthToken":
                self.pushToken = in.readString();
                server.log("push token of " + ChatServer.describe(self) + ": " + self.pushToken);
                result = null;
                break;
            case "v1/debug2": {
                byte[] report = in.readBytes();
                server.log("debug report from " + ChatServer.describe(self) + ": " + (report == null ? 0 : report.length) + " bytes");
                result = null;
                break;
            }
            case "v1/deleteAccount":
                result = null;
                after = () -> deleteAccount(self);
                break;

            // Phone directory
            case "v1/refreshPhoneDir":
                result = new PacketBuilder().appendString(phoneDirHeld(self, in.readString(), in.readString()));
                break;
            case "v1/syncPhoneDir":
                result = syncPhoneDir(self, in);
                break;

            // Groups and channels
            case "v1/groupCreate":
                result = groupCreate(session, in);
                break;
            case "v1/groupExit": {
                ServerState.Chat group = state.findChat(in.readId());
                if (group != null && group.members.contains(self.id)) {
                    leave(group, self, LEFT, session.deviceId);
                }
                result = null;
                break;
            }
            case "v1/groupAdminAdd":
                result = adminAdd(self, state.findChat(in.readId()), in.readIds());
                break;
            case "v1/groupAdminRemove":
                result = adminRemove(self, state.findChat(in.readId()), in.readId());
                break;
            case "v1/groupMembersUpdate":
                result = membersUpdate(session, state.findChat(in.readId()), in.readIds(), in.readIds());
                break;
            case "v1/groupUpdate":
                result = groupUpdate(session, state.findChat(in.readId()), in.readByte(), in.readString());
                break;
            case "v1/getDeepLink": {
                Token id = in.readId();
                boolean revoke = in.readBoolean();
                ServerState.Poll post = state.polls.get(id);
                result = post != null ? postLink(post) : deepLink(self, state.findChat(id), revoke);
                break;
            }
            case "v1/getPreviewByLink":
                result = preview(self, in.readString());
                break;
            case "v1/singleAddGroupsByLink":
                result = joinByLink(session, in.readString());
                break;
            case "v1/singleAddChannels":
                result = addChannels(session, in.readIds());
                break;
            case "v1/channelGet":
                result = channelItem(state.findChat(in.readId()));
                break;
            case "v1/channelGetFollowerCount": {
                ServerState.Chat channel = state.findChat(in.readId());
                result = new PacketBuilder().appendLong(channel == null ? 0L : channel.members.size());
                break;
            }
            case "v1/channelRemoveFollowers":
                result = removeFollowers(self, state.findChat(in.readId()), in.readIds());
                break;
            case "v1/channelGetFollowers":
                result = followers(self, state.findChat(in.readId()));
                break;
            case "v1/channelBrowser":
                result = channelList();
                break;
            case "v1/sendMessageToPhonesOrEmails":
                result = invite(self, state.findChat(in.readId()), in.readString(), in.readString());
                break;
            case "v1/messageForward":
                result = forward(session, in);
                break;
            case "v1/messageRemove":
                result = removeMessages(session, in);
                break;
            case "v1/getAttachmentMenu":
                result = attachmentMenu(in);
                break;

            // Catalog and lists of posts
            case "v1/browseChannel":
                result = browse(state.findChat(in.readId()), in.readString());
                break;
            case "v1/catalogCategoryResult":
                result = categoryPosts(self, in.readId(), in.readString());
                break;
            case "v1/mixSharedPollsGet":
                result = sharedPolls(self, in.readIds());
                break;
            case "v1/inboxSearchResult":
                result = inboxSearch(self, in.readId(), in.readString(), in.readStrings(), in.readStrings());
                break;

            // Polls
            case "v1/pollEnsure2":
                result = polls.ensure(session, in);
                break;
            case "v1/pollHas2":
                result = polls.has(in);
                break;
            case "v1/pollGet2":
                result = polls.get(session, in);
                break;
            case "v1/pollBegin":
                result = polls.begin(session, in);
                break;
            case "v1/pollArtGet":
                result = polls.template(in);
                break;
            case "v1/pollGetVotesBrowser":
                result = polls.votesBrowser(in);
                break;
            case "v1/pollGetVotesMatcherAll":
                result = polls.votesMatcherAll(in);
                break;
            case "v1/pollGetVotesMatcherSingle":
                result = polls.votesMatcherSingle(in);
                break;

            // Stickers: the shop's packs (LoopbackServer.loadStickers).
            case "v1/getStickerPackList":
                result = stickerShop();
                break;
            case "v1/getStickerPackInfo":
                result = stickerPackFiles(in.readString(), in.readString());
                break;

            // Enterprises: those of the enterprise file (LoopbackServer.loadEnterprises).
            case "v1/enterprisePlansGet2":
                result = new PacketBuilder();
                break;
            case "v1/enterpriseGetSelfContact":
                result = selfContact(self, in.readId(), in.readLong());
                break;
            case "v1/enterpriseGetAllContacts":
                result = enterpriseContacts(in.readId(), in.readStrings());
                break;
            case "v1/enterpriseChangeRole2": {
                Token enterpriseId = in.readId();
                result = new PacketBuilder().appendString(new DtoSignal(DtoSignalCode.INVALID_ACCESS,
                        String.valueOf(enterpriseId)).toJson().toString());
                break;
            }
            case "v1/facetExit":
                result = facetExit(session, in.readId());
                break;
            case "v1/facetTransferAdmin":
                result = facetTransferAdmin(self, in.readId(), in.readId());
                break;
            default:
                server.log("rpc: " + rpc + " is not a call the app makes");
                result = null;
        }
        chat.reply(session, rpc, progressId, cachedVersion, started, result);
        if (after != null) {
            after.run();
        }
    }

    //region ENTERPRISES

    /**
     * v1/enterpriseGetSelfContact: the user's own record in the enterprise, as StoreProfile reads
     * it ({enterpriseId, version, contact}); nothing when the device holds this version or the user
     * is no member.
     */
    public PacketBuilder selfContact(ServerState.Account self, Token enterpriseId, long version) {
        ServerState.Enterprise enterprise = state.enterprises.get(enterpriseId);
        String contact = enterprise == null ? null
                : enterprise.members.get(ServerState.phoneKey(self.countryCode, self.nationalNumber));
        if (contact == null || version == enterprise.updateTime) {
            return new PacketBuilder();
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("enterpriseId", enterprise.id.toString());
        profile.addProperty("version", enterprise.updateTime);
        profile.add("contact", JsonParser.parseString(contact));
        return new PacketBuilder().appendString(profile.toString());
    }

    /**
     * v1/enterpriseGetAllContacts enterprise, roles: the members who have registered and hold one
     * of the roles (all of them for no roles, as the new-chat button asks), each as its contact
     * data (id and record), after their count.
     */
    public PacketBuilder enterpriseContacts(Token enterpriseId, String[] roles) {
        ServerState.Enterprise enterprise = state.enterprises.get(enterpriseId);
        List<ServerState.Account> found = new ArrayList<>();
        if (enterprise != null) {
            for (Map.Entry<String, String> member : enterprise.members.entrySet()) {
                ServerState.Account account = state.accountsByPhone.get(member.getKey());
                JsonObject contact = JsonParser.parseString(member.getValue()).getAsJsonObject();
                if (account != null && roles.length == 0) {
                    found.add(account);
                }
                for (String role : roles) {
                    if (account != null && contact.has("Roles") && contact.getAsJsonArray("Roles").contains(new JsonPrimitive(role))) {
                        found.add(account);
                        break;
                    }
                }
            }
        }
        PacketBuilder out = new PacketBuilder().appendInt(found.size());
        for (ServerState.Account account : found) {
            chat.contactData(account.id).addTo(out);
        }
        return out;
    }

    /**
     * v1/facetExit enterprise: a member other than its owner leaves it and the chats of its set-up;
     * nothing on success, else false, an error code and its arguments (as FacetExit reads them).
     */
    public PacketBuilder facetExit(ChatServer.Session session, Token enterpriseId) {
        ServerState.Account self = session.account;
        ServerState.Enterprise enterprise = state.enterprises.get(enterpriseId);
        String key = ServerState.phoneKey(self.countryCode, self.nationalNumber);
        if (enterprise == null || key.equals(enterprise.ownerPhone) || enterprise.members.remove(key) == null) {
            return enterpriseRefusal(enterprise == null ? EnterpriseSetupException.ErrorCode.INVALID_ENTERPRISE_ID
                    : EnterpriseSetupException.ErrorCode.INVALID_ACCESS, enterpriseId);
        }
        for (Token chatId : enterprise.chats) {
            ServerState.Chat group = state.findChat(chatId);
            if (group.members.contains(self.id)) {
                leave(group, self, LEFT, session.deviceId);
            }
        }
        self.roster(ServerState.FACETS).ids.remove(enterpriseId);
        chat.rosterChanged(self, ServerState.FACETS);
        return null;
    }

    /**
     * v1/facetTransferAdmin enterprise, member: the owner makes another member the enterprise's
     * owner; answered as v1/facetExit.
     */
    public PacketBuilder facetTransferAdmin(ServerState.Account self, Token enterpriseId, Token memberId) {
        ServerState.Enterprise enterprise = state.enterprises.get(enterpriseId);
        ServerState.Account member = state.findAccount(memberId);
        String key = member == null ? null : ServerState.phoneKey(member.countryCode, member.nationalNumber);
        if (enterprise == null || !enterprise.ownerPhone.equals(ServerState.phoneKey(self.countryCode, self.nationalNumber))
                || !enterprise.members.containsKey(key)) {
            return enterpriseRefusal(enterprise == null ? EnterpriseSetupException.ErrorCode.INVALID_ENTERPRISE_ID
                    : EnterpriseSetupException.ErrorCode.INVALID_ACCESS, enterpriseId);
        }
        enterprise.ownerPhone = key;
        enterprise.updateTime = state.now();
        chat.pushContact(enterpriseId);
        return null;
    }

    public static PacketBuilder enterpriseRefusal(EnterpriseSetupException.ErrorCode code, Token enterpriseId) {
        return new PacketBuilder().appendByte((byte) 0).appendInt(code.code).appendStrings(new String[]{String.valueOf(enterpriseId)});
    }

    //endregion

    //region STICKERS

    /**
     * v1/getStickerPackList: per pack its owner, id, title, sticker count, then its icon and up to
     * four previews (a shop row shows four).
     */
    public PacketBuilder stickerShop() {
        PacketBuilder out = new PacketBuilder().appendInt(state.stickerPacks.size());
        for (ServerState.StickerPack pack : state.stickerPacks) {
            int shown = Math.min(pack.files.size(), 5);
            out.appendString(pack.owner).appendString(pack.id).appendString(pack.title)
                    .appendInt(pack.files.size() - 1).appendInt(shown);
            for (String file : pack.files.subList(0, shown)) {
                out.appendString(file);
            }
        }
        return out;
    }

    /**
     * v1/getStickerPackInfo owner, pack: the names of all the pack's files (none for an unknown
     * pack).
     */
    public PacketBuilder stickerPackFiles(String owner, String id) {
        for (ServerState.StickerPack pack : state.stickerPacks) {
            if (pack.owner.equals(owner) && pack.id.equals(id)) {
                PacketBuilder files = new PacketBuilder().appendInt(pack.files.size());
                for (String file : pack.files) {
                    files.appendString(file);
                }
                return new PacketBuilder().appendMessage(files);
            }
        }
        return new PacketBuilder().appendMessage(null);
    }

    //endregion

    //region PROFILE

    /**
     * v1/singleUpdate: the user's name, status, photo, or (after verifying it) a new phone number,
     * given as the list line "country code, national number".
     */
    public PacketBuilder singleUpdate(ServerState.Account self, byte property, String value) {
        switch (property) {
            case NAME:
                self.name = value;
                break;
            case STATUS:
                self.status = value;
                break;
            case PHOTO:
                self.photoId = value;
                break;
            case PHONE: {
                Iterator<String> parts = ListSerializer.parseIterator(value);
                int countryCode = Integer.parseInt(parts.next());
                long nationalNumber = Long.parseLong(parts.next());
                String key = ServerState.phoneKey(countryCode, nationalNumber);
                ServerState.Account holder = state.accountsByPhone.get(key);
                if (!state.verifiedPhones.remove(key) || (holder != null && holder != self)) {
                    server.log("rpc: number +" + countryCode + " " + nationalNumber + " was not verified or is taken");
                    return null;
                }
                state.accountsByPhone.remove(ServerState.phoneKey(self.countryCode, self.nationalNumber));
                self.countryCode = countryCode;
                self.nationalNumber = nationalNumber;
                state.accountsByPhone.put(key, self);
                server.directory.numberRegistered(self);
                break;
            }
            default:
                return null;
        }
        self.updateTime = state.now();
        chat.pushContact(self.id);
        return null;
    }

    /**
     * v1/singleUpdateRoster: ids go into one of the user's rosters (blocked, presence-blocked,
     * contacts) and one id comes out of it.
     */
    public PacketBuilder updateRoster(ServerState.Account self, byte code, Token[] added, Token[] removed) {
        if (!ChatServer.isUserRoster(code)) {
            return null;
        }
        Set<Token> ids = self.roster(code).ids;
        if (added != null) {
            for (Token id : added) {
                ids.add(id);
                if (code == ServerState.CONTACTS) {
                    self.deletedContacts.remove(id);
                    self.addedContacts.add(id);
                }
            }
        }
        if (removed != null) {
            for (Token id : removed) {
                ids.remove(id);
                if (code == ServerState.CONTACTS) {
                    self.addedContacts.remove(id);
                    self.deletedContacts.add(id);
                }
            }
        }
        chat.rosterChanged(self, code);
        if (code == ServerState.BLOCKED_PRESENCE || code == ServerState.BLOCKED_PROFILES) {
            // Presence now shown to (or hidden from) these users follows on its next change.
            chat.pushPrivacy(self);
        }
        return null;
    }

    public void deleteAccount(ServerState.Account self) {
        for (ServerState.Chat group : new ArrayList<>(state.chats.values())) {
            if (group.members.contains(self.id)) {
                leave(group, self, LEFT, self.deviceId);
            }
        }
        state.accounts.remove(self.id);
        state.accountsByPhone.remove(ServerState.phoneKey(self.countryCode, self.nationalNumber));
        for (ServerState.Account other : state.accounts.values()) {
            if (other.roster(ServerState.CONTACTS).ids.remove(self.id)) {
                chat.rosterChanged(other, ServerState.CONTACTS);
            }
        }
        server.log("account " + ChatServer.describe(self) + " deleted");
        chat.signOut(self, ChatServer.CONTACT_ABSENT);
    }

    //endregion

    //region PHONE DIRECTORY

    /**
     * v1/syncPhoneDir: the numbers added to and removed from the phone's directory since the
     * version the server holds (none: all of them), and the device's new version; the user's
     * contacts are the registered users among the numbers.
     */
    public PacketBuilder syncPhoneDir(ServerState.Account self, ByteReader in) {
        String base = in.readString();
        String version = in.readString();
        if (base == null) {
            self.phoneDir.clear();
        }
        int added = in.readInt();
        for (int i = 0; i < added; i++) {
            self.phoneDir.add(new Version(in.readInt(), in.readLong()));
        }
        int removed = in.readInt();
        for (int i = 0; i < removed; i++) {
            self.phoneDir.remove(new Version(in.readInt(), in.readLong()));
        }
        // Changes made from a version the server does not hold leave it unsure of the numbers: the
        // next refresh asks for all of them.
        self.phoneDirVersion = base == null || base.equals(self.phoneDirVersion) ? version : null;
        server.directory.rebuildContacts(self);
        return null;
    }

    /**
     * v1/refreshPhoneDir: the device names its directory version and the hash of its numbers; the
     * answer is the version the server holds. The same version means the server is up to date (the
     * device folds its stored changes); another makes the device send the changes since it; none
     * (also when the server's numbers for the device's version hash otherwise) all of them.
     */
    public static String phoneDirHeld(ServerState.Account self, String version, String hash) {
        if (self.phoneDirVersion != null && self.phoneDirVersion.equals(version) && !directoryHash(self).equals(hash)) {
            self.phoneDirVersion = null;
        }
        return self.phoneDirVersion;
    }

    /**
     * The hash PhoneDirQueryTask.buildPhoneHash makes of the same numbers: md5 of their texts in
     * order.
     */
    public static String directoryHash(ServerState.Account self) {
        StringBuilder numbers = new StringBuilder();
        for (Version number : new TreeSet<>(self.phoneDir)) {
            numbers.append(number);
        }
        return Utils.md5(numbers.toString());
    }

    //endregion

    //region GROUPS AND CHANNELS

    /**
     * v1/groupCreate as CreateGroupTask fills it: name, status, photo file, facet, whether it is a
     * channel, its config, the members (the hosts of a channel) and whether it is an exchange.
     */
    public PacketBuilder groupCreate(ChatServer.Session session, ByteReader in) {
        ServerState.Account self = session.account;
        String name = in.readString();
        String status = in.readString();
        String photo = in.readString();
        String facet = in.readString();
        boolean channel = in.readBoolean();
        String config = in.readString();
        Token[] members = in.readIds();
        boolean exchange = in.readBoolean();

        ServerState.Chat group = new ServerState.Chat(state.newId(channel ? (exchange ? '3' : '2') : '1'));
        long now = state.now();
        group.name = name;
        group.status = status;
        group.photoId = photo;
        // The chat's facet is kept in its object facet under kind 1, where the app reads it.
        if (facet != null) {
            ByteStringMap details = new ByteStringMap();
            details.putValue((byte) 1, facet);
            group.objFacet = details.encode();
        }
        group.config = config;
        group.createdBy = self.id;
        group.created = now;
        group.updateTime = now;
        state.chats.put(group.id, group);
        group.admins.add(self.id);
        join(group, self);
        List<Token> added = new ArrayList<>();
        for (Token member : members == null ? new Token[0] : members) {
            ServerState.Account account = state.findAccount(member);
            if (account != null && !group.members.contains(member)) {
                if (channel) {
                    group.admins.add(member);
                }
                join(group, account);
                added.add(member);
            }
        }
        // Everyone in it from the start reads the chat from its creation on.
        chat.postToChat(group, self.id, session.deviceId, now, CREATED, (byte) 0, now, null, null, null);
        for (Token member : added) {
            long time = state.now();
            chat.postToChat(group, self.id, session.deviceId, time, ADDED, (byte) 0, time, QueuedMessages.memberBody(member), null, null);
        }
        chat.membersChanged(group);
        server.log("chat: " + ChatServer.describe(self) + " created " + (channel ? "channel" : "group") + " \"" + name + "\" " + group.id);
        return null;
    }

    /**
     * A user becomes a member (a follower of a channel): the chat joins the user's chats roster. A
     * new member of a group reads the group's messages from here on; a new follower of a channel
     * reads all its posts, and is told there are some.
     */
    public void join(ServerState.Chat group, ServerState.Account account) {
        group.members.add(account.id);
        long committed = group.isChannel() ? 0L : group.queue.lastOffset;
        group.committed.put(account.id, committed);
        account.roster(ServerState.CHATS).ids.add(group.id);
        chat.rosterChanged(account, ServerState.CHATS);
        if (group.queue.lastOffset > committed) {
            chat.sendTo(account, DtoSigPendingMessage.create(group.id));
        }
    }

    /**
     * A member leaves, or is removed: the others hear of it in the chat, the member's device is told
     * to fetch the chat again. A group whose last admin left gets its oldest member as admin.
     */
    public void leave(ServerState.Chat group, ServerState.Account account, byte how, ContactId device) {
        long now = state.now();
        if (how == LEFT) {
            chat.postToChat(group, account.id, device, now, LEFT, (byte) 0, now, null, null, null);
        }
        group.members.remove(account.id);
        group.admins.remove(account.id);
        group.committed.remove(account.id);
        if (group.admins.isEmpty() && !group.members.isEmpty()) {
            group.admins.add(group.members.iterator().next());
        }
        account.roster(ServerState.CHATS).ids.remove(group.id);
        chat.rosterChanged(account, ServerState.CHATS);
        account.queue.add(new QueuedMessages.ChatChanged((byte) 1, group.id));
        chat.sendTo(account, DtoSigPendingMessage.create(account.id));
        group.updateTime = state.now();
        chat.pushContact(group.id);
        chat.membersChanged(group);
        // The one who left hears it too; the member list it asks for is then no longer its to see.
        chat.sendTo(account, DtoSigRosterUpdate.create((byte) 66, group.id));
    }

    public PacketBuilder adminAdd(ServerState.Account self, ServerState.Chat group, Token[] ids) {
        if (group == null || !group.admins.contains(self.id) || ids == null) {
            return null;
        }
        for (Token id : ids) {
            ServerState.Account account = state.findAccount(id);
            if (account != null) {
                if (!group.members.contains(id)) {
                    join(group, account);
                }
                group.admins.add(id);
            }
        }
        group.updateTime = state.now();
        chat.pushContact(group.id);
        chat.membersChanged(group);
        return null;
    }

    public PacketBuilder adminRemove(ServerState.Account self, ServerState.Chat group, Token id) {
        // The last admin stays one.
        if (group == null || !group.admins.contains(self.id) || group.admins.size() < 2 || !group.admins.remove(id)) {
            return null;
        }
        group.updateTime = state.now();
        chat.pushContact(group.id);
        chat.membersChanged(group);
        return null;
    }

    /**
     * v1/groupMembersUpdate: an admin adds members and removes one; the chat shows who did it.
     */
    public PacketBuilder membersUpdate(ChatServer.Session session, ServerState.Chat group, Token[] added, Token[] removed) {
        ServerState.Account self = session.account;
        if (group == null || !group.admins.contains(self.id)) {
            return null;
        }
        if (added != null) {
            for (Token id : added) {
                ServerState.Account account = state.findAccount(id);
                if (account != null && !group.members.contains(id)) {
                    join(group, account);
                    long now = state.now();
                    chat.postToChat(group, self.id, session.deviceId, now, ADDED, (byte) 0, now, QueuedMessages.memberBody(id), null, null);
                }
            }
        }
        if (removed != null) {
            for (Token id : removed) {
                ServerState.Account account = state.findAccount(id);
                if (account != null && group.members.contains(id) && !id.equals(self.id)) {
                    long now = state.now();
                    chat.postToChat(group, self.id, session.deviceId, now, REMOVED, (byte) 0, now, QueuedMessages.memberBody(id), null, null);
                    leave(group, account, REMOVED, null);
                }
            }
        }
        chat.membersChanged(group);
        return null;
    }

    /**
     * v1/groupUpdate: an admin changes the chat's name, status, photo or config; the chat shows it.
     */
    public PacketBuilder groupUpdate(ChatServer.Session session, ServerState.Chat group, byte property, String value) {
        ServerState.Account self = session.account;
        if (group == null || !group.admins.contains(self.id)) {
            return null;
        }
        switch (property) {
            case NAME:
                group.name = value;
                break;
            case STATUS:
                group.status = value;
                break;
            case PHOTO:
                group.photoId = value;
                break;
            case CONFIG:
                group.config = value;
                break;
            default:
                return null;
        }
        long now = state.now();
        group.updateTime = now;
        chat.postToChat(group, self.id, session.deviceId, now, CHANGED, (byte) 0, now, QueuedMessages.changeBody(property, value), null, null);
        chat.pushContact(group.id);
        return null;
    }

    /**
     * v1/getDeepLink: the chat's invite code for its admins, a new one when asked to revoke the old.
     */
    public PacketBuilder deepLink(ServerState.Account self, ServerState.Chat group, boolean revoke) {
        if (group == null || !group.admins.contains(self.id)) {
            return bool(false);
        }
        if (revoke || group.inviteCode == null) {
            if (group.inviteCode != null) {
                state.inviteLinks.remove(group.inviteCode);
            }
            group.inviteCode = state.randomText().substring(0, 12);
            state.inviteLinks.put(group.inviteCode, group.id);
        }
        return bool(true).appendString(group.inviteCode);
    }

    /**
     * v1/getDeepLink for a post (a poll token, as PollDialog's share opens the invite screen): its
     * link code, for any user the post reached. Who may share it the app decides (PollDialog offers
     * the share by the post's share roles); the invite screen offers no revoke for a post.
     */
    public PacketBuilder postLink(ServerState.Poll post) {
        if (post.inviteCode == null) {
            post.inviteCode = state.randomText().substring(0, 12);
            state.inviteLinks.put(post.inviteCode, post.syncId);
        }
        return bool(true).appendString(post.inviteCode);
    }

    /**
     * What an invite link names: the link is the code, or an address ending in it.
     */
    public Token linked(String link) {
        return link == null ? null : state.inviteLinks.get(link.substring(link.lastIndexOf('/') + 1));
    }

    public ServerState.Chat byLink(String link) {
        return state.findChat(linked(link));
    }

    /**
     * v1/getPreviewByLink: the chat's id and its contact data, as DeepLinkActivity shows them; for
     * a post its id and the post as PollState.deserialize reads it (as v1/pollGet2 gives it).
     */
    public PacketBuilder preview(ServerState.Account self, String link) {
        ServerState.Poll post = state.polls.get(linked(link));
        if (post != null) {
            return bool(true).appendId(post.syncId).appendMessage(polls.data(post, self.id, true));
        }
        ServerState.Chat group = byLink(link);
        if (group == null) {
            return bool(false).appendByte(LINK_REVOKED);
        }
        return bool(true).appendId(group.id).appendMessage(chat.contactData(group.id).toLine());
    }

    public PacketBuilder joinByLink(ChatServer.Session session, String link) {
        ServerState.Chat group = byLink(link);
        if (group == null) {
            return bool(false).appendByte(LINK_REVOKED);
        }
        ServerState.Account self = session.account;
        if (!group.members.contains(self.id)) {
            join(group, self);
            long now = state.now();
            chat.postToChat(group, self.id, session.deviceId, now, JOINED_BY_LINK, (byte) 0, now, null, null, null);
            chat.membersChanged(group);
        }
        return bool(true);
    }

    /**
     * v1/singleAddChannels: the user follows the channels; true when all of them exist.
     */
    public PacketBuilder addChannels(ChatServer.Session session, Token[] ids) {
        boolean all = ids != null;
        for (Token id : ids == null ? new Token[0] : ids) {
            ServerState.Chat channel = state.findChat(id);
            if (channel == null || !channel.isChannel()) {
                all = false;
            } else if (!channel.members.contains(session.account.id)) {
                join(channel, session.account);
                chat.membersChanged(channel);
            }
        }
        return bool(all);
    }

    /**
     * v1/channelGetFollowers: the count, then each follower's contact data (for a member).
     */
    public PacketBuilder followers(ServerState.Account self, ServerState.Chat group) {
        if (group == null || !group.members.contains(self.id)) {
            return new PacketBuilder().appendInt(0);
        }
        return contactList(group.members);
    }

    /**
     * v1/channelBrowser: the channels on the server as ChannelBrowser reads them: sections (here
     * one), each a title and its channels. A private channel (its config's first field "1", as
     * CreatorChannel makes a user's channel) is followed by invitation only, so it is not offered.
     */
    public PacketBuilder channelList() {
        List<PacketBuilder> items = new ArrayList<>();
        for (ServerState.Chat group : state.chats.values()) {
            if (group.isChannel() && !new SearchKey(group.config).isValid()) {
                items.add(channelItem(group));
            }
        }
        PacketBuilder out = new PacketBuilder().appendInt(1).appendString("Channels").appendInt(items.size());
        for (PacketBuilder item : items) {
            out.appendMessage(item);
        }
        return out;
    }

    /**
     * A channel as ChannelItem reads it: its contact data, then its follower count.
     */
    public PacketBuilder channelItem(ServerState.Chat channel) {
        if (channel == null) {
            return null;
        }
        PacketBuilder item = (PacketBuilder) chat.contactData(channel.id).toLine();
        return item.appendLong(channel.members.size());
    }

    /**
     * v1/channelRemoveFollowers: a host takes followers (not hosts) off the channel.
     */
    public PacketBuilder removeFollowers(ServerState.Account self, ServerState.Chat channel, Token[] ids) {
        if (channel == null || !channel.isChannel() || !channel.admins.contains(self.id) || ids == null) {
            return null;
        }
        for (Token id : ids) {
            ServerState.Account follower = state.findAccount(id);
            if (follower != null && channel.members.contains(id) && !channel.admins.contains(id)) {
                leave(channel, follower, REMOVED, null);
            }
        }
        return null;
    }

    public PacketBuilder contactList(Iterable<Token> ids) {
        List<ProtocolMarker> entries = new ArrayList<>();
        for (Token id : ids) {
            if (chat.contactData(id) != null) {
                entries.add(chat.contactData(id).toLine());
            }
        }
        PacketBuilder out = new PacketBuilder().appendInt(entries.size());
        for (ProtocolMarker entry : entries) {
            out.appendMessage(entry);
        }
        return out;
    }

    /**
     * v1/sendMessageToPhonesOrEmails: the server sends the chat's invite link (with no chat, the
     * app's: UpdaterExtPhns from the main menu) to the numbers and addresses; here it prints what
     * it would send. The answer could hold how long to wait before inviting again (UpdaterExtPhns
     * reads a long); this server asks for no wait, so it is empty.
     */
    public PacketBuilder invite(ServerState.Account self, ServerState.Chat group, String phones, String emails) {
        if (group == null) {
            server.log("invite to the app for " + phones + " / " + emails);
            return null;
        }
        if (!group.members.contains(self.id)) {
            return null;
        }
        if (group.inviteCode == null) {
            group.inviteCode = state.randomText().substring(0, 12);
            state.inviteLinks.put(group.inviteCode, group.id);
        }
        server.log("invite to \"" + group.name + "\" (link code " + group.inviteCode + ") for " + phones + " / " + emails);
        return null;
    }

    /**
     * v1/messageForward: a post goes on to another chat or user as a post message from the user.
     */
    public PacketBuilder forward(ChatServer.Session session, ByteReader in) {
        in.readId();
        Token target = in.readId();
        Token pollId = in.readId();
        byte kind = in.readByte();
        in.readString();
        ServerState.Account self = session.account;
        ServerState.Poll poll = state.polls.get(pollId);
        if (poll == null) {
            return bool(false);
        }
        long now = state.now();
        byte[] body = QueuedMessages.pollBody(kind, pollId);
        ServerState.Account other = state.findAccount(target);
        ServerState.Chat group = state.findChat(target);
        if (other != null) {
            if (!other.hasBlocked(self.id)) {
                other.queue.add(new QueuedMessages.Unicast((byte) 40, self.id, session.deviceId, target, now, (byte) 0, now, body, null, null));
                chat.sendTo(other, DtoSigPendingMessage.create(other.id));
            }
        } else if (group != null && group.canPost(self.id)) {
            chat.postToChat(group, self.id, session.deviceId, now, (byte) 40, (byte) 0, now, body, null, null);
        } else {
            return bool(false);
        }
        return bool(true);
    }

    /**
     * v1/messageRemove: the user's messages, named by device and message id, are taken out of the
     * chat where they still wait; each chat's devices (the readers', and in a single chat the
     * sender's own) are told which message was deleted, as a system message code 4.
     */
    public PacketBuilder removeMessages(ChatServer.Session session, ByteReader in) {
        Token chatId = in.readId();
        int count = in.readInt();
        Set<String> removed = new LinkedHashSet<>();
        List<ContactId> devices = new ArrayList<>();
        List<Long> messageIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            devices.add(in.readContact());
            messageIds.add(in.readLong());
            removed.add(devices.get(i) + "/" + messageIds.get(i));
        }
        ServerState.Account self = session.account;
        ServerState.Chat group = state.findChat(chatId);
        ServerState.Account other = state.findAccount(chatId);
        ServerState.MessageQueue queue = group != null ? group.queue : other != null ? other.queue : null;
        if (queue == null) {
            return null;
        }
        queue.items.removeIf(item -> item.message instanceof QueuedMessages.Multicast
                && self.id.equals(((QueuedMessages.Multicast) item.message).from)
                && removed.contains(((QueuedMessages.Multicast) item.message).fromDevice + "/" + ((QueuedMessages.Multicast) item.message).messageId)
                || item.message instanceof QueuedMessages.Unicast
                && self.id.equals(((QueuedMessages.Unicast) item.message).from)
                && removed.contains(((QueuedMessages.Unicast) item.message).fromDevice + "/" + ((QueuedMessages.Unicast) item.message).messageId));
        for (int i = 0; i < count; i++) {
            if (group != null) {
                group.queue.add(new QueuedMessages.MessageRemoved(group.id, devices.get(i), messageIds.get(i)));
            } else {
                other.queue.add(new QueuedMessages.MessageRemoved(self.id, devices.get(i), messageIds.get(i)));
                self.queue.add(new QueuedMessages.MessageRemoved(other.id, devices.get(i), messageIds.get(i)));
            }
        }
        if (group != null) {
            for (Token member : group.members) {
                chat.sendTo(state.findAccount(member), DtoSigPendingMessage.create(group.id));
            }
        } else {
            chat.sendTo(other, DtoSigPendingMessage.create(other.id));
            chat.sendTo(self, DtoSigPendingMessage.create(self.id));
        }
        return null;
    }

    /**
     * v1/getAttachmentMenu: the form templates offered when posting, as the JSON snapshot
     * DiskCacheChannelEvraLioIds reads; nothing new when the device holds the current one.
     */
    public PacketBuilder attachmentMenu(ByteReader in) {
        in.readId();
        in.readId();
        long version = in.readLong();
        long updated = 0;
        JsonArray posts = new JsonArray();
        for (ServerState.Template template : state.templates.values()) {
            JsonObject post = new JsonObject();
            post.addProperty("EvraLioId", template.id.toString());
            post.addProperty("EvraLioTime", template.updatedAt);
            posts.add(post);
            updated = Math.max(updated, template.updatedAt);
        }
        if (updated == version) {
            return new PacketBuilder().appendMessage(null);
        }
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("PostsUpdateTime", posts.toString());
        snapshot.addProperty("UpdateTime", updated);
        return new PacketBuilder().appendMessage(new PacketBuilder().appendString(snapshot.toString()));
    }

    //endregion

    //region CATALOG AND POST LISTS

    /**
     * v1/browseChannel: the page of the channel the request names. A channel with posts made with
     * form templates answers its advanced search: the tables of those forms whose name holds the
     * query (BrowseChannel.FormData, as SelectorForm reads them); the market and any other request
     * the catalog.
     */
    public PacketBuilder browse(ServerState.Chat channel, String query) {
        JsonArray tables = new JsonArray();
        Set<String> names = new LinkedHashSet<>();
        for (ServerState.Poll poll : state.polls.values()) {
            String name = formNameOf(poll);
            if (channel != null && channel.id.equals(poll.multicastId) && name != null && names.add(name)
                    && (query == null || name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                tables.add(table(name, JsonParser.parseString(poll.json).getAsJsonObject()));
            }
        }
        // The market's item posts are forms too, but its page is the catalog.
        if (tables.size() == 0 || channel.id.equals(LoopbackServer.MARKET)) {
            return catalog(query);
        }
        PacketBuilder page = new PacketBuilder().appendString("Advanced search").appendString(tables.toString());
        return new PacketBuilder().appendMessage(page);
    }

    /**
     * A form's table: a row per section, a field per cell with its type id and its options (the
     * count, then the values, as BrowseChannel.FormIndex reads fieldOption).
     */
    public static JsonObject table(String name, JsonObject form) {
        JsonArray rows = new JsonArray();
        JsonObject store = form.has("optionStore") ? form.getAsJsonObject("optionStore") : new JsonObject();
        for (JsonElement section : form.getAsJsonArray("sections")) {
            JsonArray fields = new JsonArray();
            for (JsonElement element : section.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject cell = element.getAsJsonObject();
                String type = cell.get(cell.has("exprType") ? "exprType" : "type").getAsString();
                JsonArray options = cell.has("optionId") && store.has(cell.get("optionId").getAsString())
                        ? store.getAsJsonArray(cell.get("optionId").getAsString()) : new JsonArray();
                ListSerializer option = new ListSerializer();
                option.appendInt(options.size());
                for (JsonElement value : options) {
                    option.appendString(value.getAsString());
                }
                JsonObject field = new JsonObject();
                field.addProperty("label", cell.get("label").getAsString());
                field.addProperty("fieldType", FieldTypes.toExternalName(type));
                field.addProperty("fieldOption", option.toString());
                fields.add(field);
            }
            JsonObject row = new JsonObject();
            row.addProperty("rowName", section.getAsJsonObject().get("name").getAsString());
            row.add("unitFields", fields);
            rows.add(row);
        }
        JsonObject table = new JsonObject();
        table.addProperty("formName", name);
        table.add("unitRows", rows);
        return table;
    }

    /**
     * The catalog (from the catalog file given at start), products whose text holds the query, in
     * the nesting MainActivity and SelectorForm read.
     */
    public PacketBuilder catalog(String query) {
        List<String> products = new ArrayList<>();
        for (String product : state.catalog) {
            if (query == null || query.isEmpty() || product.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                products.add(product);
            }
        }
        PacketBuilder list = bool(!products.isEmpty()).appendInt(products.size());
        for (String product : products) {
            list.appendString(product);
        }
        PacketBuilder page = new PacketBuilder().appendString("Catalog").appendMessage(list);
        return new PacketBuilder().appendMessage(page);
    }

    /**
     * v1/catalogCategoryResult: the item posts of the channel whose answered cells hold the asked
     * category key (case aside; every item when none is asked).
     */
    public PacketBuilder categoryPosts(ServerState.Account self, Token channelId, String category) {
        ServerState.Chat channel = state.findChat(channelId);
        if (channel == null) {
            return bool(false);
        }
        List<ServerState.Poll> found = new ArrayList<>();
        for (ServerState.Poll poll : state.polls.values()) {
            if (channel.id.equals(poll.multicastId) && poll.creationTime > 0 && (category == null || category.isEmpty()
                    || holds(poll, category))) {
                found.add(poll);
            }
        }
        return bool(true).appendMessage(polls.postList(found, self.id));
    }

    /**
     * Whether an answer to the post has a cell equal to the value (case aside).
     */
    public static boolean holds(ServerState.Poll poll, String value) {
        for (ServerState.Vote vote : poll.votes.values()) {
            for (String section : vote.values.values()) {
                List<String> cells = ListSerializer.parseList(section);
                for (String cell : cells == null ? new ArrayList<String>() : cells) {
                    if (value.equalsIgnoreCase(cell)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * v1/mixSharedPollsGet: the named posts, for the catalog's selection.
     */
    public PacketBuilder sharedPolls(ServerState.Account self, Token[] pollIds) {
        List<ServerState.Poll> found = new ArrayList<>();
        for (Token pollId : pollIds == null ? new Token[0] : pollIds) {
            ServerState.Poll poll = state.polls.get(pollId);
            if (poll != null) {
                found.add(poll);
            }
        }
        PacketBuilder answer = bool(!found.isEmpty()).appendMessage(polls.postList(found, self.id));
        return new PacketBuilder().appendMessage(answer);
    }

    /**
     * v1/inboxSearchResult: the posts in a chat made with the named form that hold a record (a
     * submitted answer) whose cells hold each value under its field ("Row/Label", or a label alone).
     */
    public PacketBuilder inboxSearch(ServerState.Account self, Token chatId, String formName, String[] fields, String[] values) {
        List<ServerState.Poll> found = new ArrayList<>();
        for (ServerState.Poll poll : state.polls.values()) {
            if (chatId != null && chatId.equals(poll.multicastId) && (formName == null || formName.equals(formNameOf(poll)))) {
                for (ServerState.Vote vote : poll.votes.values()) {
                    if (matches(JsonParser.parseString(poll.json).getAsJsonObject(), vote, fields, values)) {
                        found.add(poll);
                        break;
                    }
                }
            }
        }
        return new PacketBuilder().appendMessage(polls.postList(found, self.id));
    }

    /**
     * Whether the record holds each value (case aside) in a cell of its field; a mix vote keeps a
     * section's cells under the section's index, as a list.
     */
    public static boolean matches(JsonObject form, ServerState.Vote vote, String[] fields, String[] values) {
        JsonArray sections = form.getAsJsonArray("sections");
        for (int i = 0; fields != null && i < fields.length; i++) {
            boolean held = false;
            String label = fields[i].substring(fields[i].lastIndexOf('/') + 1);
            String row = fields[i].contains("/") ? fields[i].substring(0, fields[i].lastIndexOf('/')) : null;
            for (int s = 0; s < sections.size() && !held; s++) {
                JsonObject section = sections.get(s).getAsJsonObject();
                List<String> cells = ListSerializer.parseList(vote.values.get(s));
                JsonArray cellsOf = section.getAsJsonArray("fields");
                for (int f = 0; cells != null && f < cellsOf.size() && f < cells.size() && !held; f++) {
                    held = (row == null || row.equals(section.get("name").getAsString()))
                            && label.equals(cellsOf.get(f).getAsJsonObject().get("label").getAsString().replace(',', '_'))
                            && cells.get(f) != null && values[i] != null
                            && cells.get(f).toLowerCase(Locale.ROOT).contains(values[i].toLowerCase(Locale.ROOT));
                }
            }
            if (!held) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name of the form a post was made with: its "formName", else its title; null for a post
     * that is no form.
     */
    public String formNameOf(ServerState.Poll poll) {
        try {
            JsonObject json = JsonParser.parseString(poll.json).getAsJsonObject();
            if (!json.has("sections")) {
                return null;
            }
            return json.has("formName") ? json.get("formName").getAsString() : json.get("title").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    //endregion

    public static PacketBuilder bool(boolean value) {
        return new PacketBuilder().appendByte((byte) (value ? 1 : 0));
    }
}
