/*
 * Runs an in-memory server on the loopback address for the app, built from a chat socket server,
 * HTTP hosts and a directory that all share one ServerState, and every read or change of that
 * state holds its lock. start loads the sticker file if it exists, starts HTTP on port and port+2
 * and chat on port+1, waits for chat to come up, and then pings ready sessions every 30 seconds on
 * a daemon thread. The template, catalog and enterprise loaders run before start in main, and
 * enterprises must load after templates because their posts match templates by title. The server's
 * own user is created on first use and is found again as the account with country code 0.
 */
package server;

import app.binary.PacketBuilder;
import app.form.mapping.FieldTypes;
import app.model.ref.Version;
import app.token.Token;
import app.token.TypedToken;
import app.ui.util.ActivityLauncher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltatix.dto.sig.DtoSigPendingMessage;

import contact.ListSerializer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in server (not part of the app): a small server on loopback that speaks the app's own
 * protocol, written from the client's code (its DTO classes, PacketBuilder and ByteReader are used
 * on both sides). It does the real work, with its state in memory, for each call the client makes
 * and nothing else:
 * <ul>
 * <li>portal and login, http://127.0.0.1:PORT: the phone's verification code (printed on this
 * console in place of the SMS), its check, device registration (HttpHosts);</li>
 * <li>chat, ws://127.0.0.1:PORT+1: sign-in (Open, then Authorized or Unauthorized), profiles and
 * privacy, the phone directory and the rosters, presence and typing, message relay between users
 * and in groups and channels with acknowledgements, receipts and queue drains, groups and channels
 * (create, members, admins, invite links, followers), polls and votes with their results, and the
 * other calls the app sends (ChatServer, RpcCalls, PollCalls, Directory);</li>
 * <li>media, http://127.0.0.1:PORT+2: upload permits, uploads and downloads (HttpHosts).</li>
 * </ul>
 * The app reaches it with the setting -Dlorvalix.endpoint=127.0.0.1:PORT (see Endpoints).
 * <p>
 * At its start it may read a form-template file (one template, or an array of them, in the JSON the
 * app's form parser reads): each template is offered in the attachment menu of every chat and
 * posted in a channel "Forms". It may also read a catalog file (a JSON array of products, as
 * Product.parse reads each, and item forms with their records), which channel browsing shows as the
 * catalog and the channel "Market" holds as item posts, and an enterprise file
 * (enterprises with their set-up and members, as stubs/enterprise/acme.json): the app cannot make
 * one. Its sticker shop is stubs/stickers/packs.json.
 * <p>
 * Run: LoopbackServer PORT [TEMPLATE_FILE [CATALOG_FILE [ENTERPRISE_FILE]]]; tests make one with new
 * LoopbackServer(port).start() and stop it with stop().
 */
public class LoopbackServer {

    public static final String HOST = "127.0.0.1";
    /** The sticker shop, read at the start when the server runs from the project's folder. */
    public static final File STICKERS = new File("stubs/stickers/packs.json");
    /** The id of the channel "Forms" the templates are posted in. */
    public static final Token FORMS = new TypedToken("2Forms");

    /** The channel that shows the catalog (loadCatalog). */
    public static final Token MARKET = new TypedToken("2Market");

    public final int port;
    public final ServerState state = new ServerState();
    public final ChatServer chat;
    public final HttpHosts http;
    public final Directory directory;
    /** Everything the server printed, in order. */
    public final List<String> console = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The oldest app build the chat socket takes (-Dserver.minBuild, 0 for any): an older one is
     * refused with reason 5, for which the app asks the user to upgrade.
     */
    public int minBuild = Integer.getInteger("server.minBuild", 0);
    public ScheduledExecutorService pinger;

    public LoopbackServer(int port) {
        this.port = port;
        this.chat = new ChatServer(this, new InetSocketAddress(HOST, port + 1));
        this.http = new HttpHosts(this);
        this.directory = new Directory(state, chat);
    }

    public LoopbackServer start() throws IOException, InterruptedException {
        if (STICKERS.exists()) {
            loadStickers(STICKERS);
        }
        http.start(HOST, port, port + 2);
        chat.start();
        chat.awaitStarted();
        // [73] keeps idle sockets alive; the devices answer [12].
        pinger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "loopback-ping");
            thread.setDaemon(true);
            return thread;
        });
        pinger.scheduleAtFixedRate(this::ping, 30, 30, TimeUnit.SECONDS);
        log("loopback server: portal http://" + HOST + ":" + port + ", chat ws://" + HOST + ":" + (port + 1)
                + ", media http://" + HOST + ":" + (port + 2) + " (app setting -Dlorvalix.endpoint=" + HOST + ":" + port + ")");
        return this;
    }

    public void stop() throws InterruptedException {
        if (pinger != null) {
            pinger.shutdownNow();
        }
        chat.stop(1000);
        http.stop();
    }

    public void ping() {
        synchronized (state) {
            for (ChatServer.Session session : new ArrayList<>(chat.sessions)) {
                if (session.ready) {
                    chat.send(session, (byte) 73, new PacketBuilder());
                }
            }
        }
    }

    public void log(String line) {
        console.add(line);
        System.out.println(line);
    }

    /**
     * The code the server would have sent by SMS to the number, while it is unused.
     */
    public String codeSentTo(int countryCode, long nationalNumber) {
        synchronized (state) {
            return state.pendingCodes.get(ServerState.phoneKey(countryCode, nationalNumber));
        }
    }

    //region FILES

    /**
     * Reads form templates: each becomes a template the devices fetch by id (v1/pollArtGet), is
     * offered in the attachment menus, and is posted in the channel "Forms" of the server's own
     * user, as a post of the template's kind.
     */
    public void loadTemplates(File file) throws IOException {
        JsonElement root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JsonArray templates = root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
        if (root.isJsonObject()) {
            templates.add(root);
        }
        synchronized (state) {
            ServerState.Account host = hostAccount();
            // A fixed id, so a template's channel cell can name this channel (FORMS).
            ServerState.Chat forms = new ServerState.Chat(FORMS);
            long now = state.now();
            forms.name = "Forms";
            forms.status = "Posts made with the server's form templates";
            forms.createdBy = host.id;
            forms.created = now;
            forms.updateTime = now;
            forms.membersTime = now;
            forms.admins.add(host.id);
            forms.members.add(host.id);
            state.chats.put(forms.id, forms);
            host.roster(ServerState.CHATS).ids.add(forms.id);
            for (JsonElement element : templates) {
                JsonObject json = element.getAsJsonObject();
                ServerState.Template template = new ServerState.Template(state.newId('b'));
                template.name = json.has("title") ? json.get("title").getAsString() : file.getName();
                // The app files a template under the id its JSON carries (Template.getKeys).
                json.addProperty("evraLioId", template.id.toString());
                template.json = json.toString();
                template.updatedAt = state.now();
                state.templates.put(template.id, template);

                Byte kind = json.has("type") ? FieldTypes.questionTypes.backward.get(json.get("type").getAsString()) : null;
                ServerState.Poll post = new ServerState.Poll(state.newId('4'));
                post.owner = host.id;
                post.kind = kind == null ? PollCalls.DISCUSS : kind;
                post.evraLioId = template.id;
                post.json = template.json;
                post.title = template.name;
                post.multicastId = forms.id;
                post.creationTime = state.now();
                post.sequence = post.creationTime;
                state.polls.put(post.syncId, post);
                long time = state.now();
                forms.queue.add(new QueuedMessages.Multicast((byte) 40, host.id, host.deviceId, time, (byte) 0, time,
                        QueuedMessages.pollBody(post.kind, post.syncId), null, null));
                log("templates: \"" + template.name + "\" is template " + template.id + ", posted as " + post.syncId
                        + " in channel Forms " + forms.id);
            }
        }
    }

    /**
     * Reads the catalog: a JSON array of products (the category tree, as Product.parse reads each)
     * and item forms (an element with "sections", a form template as the app reads it, and its
     * "records": each a list of cell values, row by row). The catalog is shown in the channel
     * "Market" (MARKET, its config names the catalog viewer); each record is an item post there,
     * answered by the host.
     */
    public void loadCatalog(File file) throws IOException {
        JsonArray products = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        synchronized (state) {
            ServerState.Account host = hostAccount();
            ServerState.Chat market = new ServerState.Chat(MARKET);
            long now = state.now();
            market.name = "Market";
            market.status = "The server's catalog";
            ListSerializer config = new ListSerializer();
            config.appendString("dataViewer");
            config.appendString("Catalog");
            market.config = ",," + config;
            market.createdBy = host.id;
            market.created = now;
            market.updateTime = now;
            market.membersTime = now;
            market.admins.add(host.id);
            market.members.add(host.id);
            state.chats.put(market.id, market);
            host.roster(ServerState.CHATS).ids.add(market.id);
            for (JsonElement product : products) {
                JsonObject json = product.getAsJsonObject();
                if (!json.has("sections")) {
                    state.catalog.add(product.toString());
                    continue;
                }
                JsonArray records = (JsonArray) json.remove("records");
                ServerState.Template template = new ServerState.Template(state.newId('b'));
                template.name = json.get("title").getAsString();
                json.addProperty("evraLioId", template.id.toString());
                template.json = json.toString();
                template.updatedAt = state.now();
                state.templates.put(template.id, template);
                for (JsonElement record : records) {
                    ServerState.Poll post = new ServerState.Poll(state.newId('4'));
                    post.owner = host.id;
                    post.kind = PollCalls.MIX;
                    post.evraLioId = template.id;
                    post.json = template.json;
                    post.title = record.getAsJsonArray().get(0).getAsString();
                    post.multicastId = market.id;
                    post.creationTime = state.now();
                    post.sequence = post.creationTime;
                    ServerState.Vote vote = new ServerState.Vote();
                    ListSerializer cells = new ListSerializer();
                    for (JsonElement cell : record.getAsJsonArray()) {
                        cells.appendString(cell.getAsString());
                    }
                    vote.options.add(0);
                    vote.values.put(0, cells.toString());
                    vote.time = post.creationTime;
                    post.votes.put(host.id, vote);
                    state.polls.put(post.syncId, post);
                }
            }
        }
        log("catalog: " + products.size() + " entries, in channel Market " + MARKET);
    }

    /**
     * Reads enterprises: a JSON array of {name, plan, owner, setup, members}, owner and each
     * member's "phone" a number as "+CC NUMBER", setup the enterprise's set-up JSON and each
     * member's "contact" its record (the number is added to it). Each gets a type-nine id; a member who registers (or has) the
     * number finds it in the user's facet roster (106).
     */
    public void loadEnterprises(File file) throws IOException {
        JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        synchronized (state) {
            for (JsonElement element : list) {
                JsonObject json = element.getAsJsonObject();
                ServerState.Enterprise enterprise = new ServerState.Enterprise(state.newId('9'));
                enterprise.name = json.get("name").getAsString();
                enterprise.plan = json.get("plan").getAsString();
                enterprise.ownerPhone = phoneKey(json.get("owner").getAsString());
                JsonObject setup = json.getAsJsonObject("setup");
                // The groups and channels of the set-up (with their labels) are chats of the server
                // user, each named in the set-up by its id; the members join them.
                for (String section : new String[] {"groups", "channels"}) {
                    for (JsonElement entry : setup.has(section) ? setup.getAsJsonArray(section) : new JsonArray()) {
                        ServerState.Chat chat = new ServerState.Chat(state.newId(section.equals("groups") ? '1' : '2'));
                        chat.name = entry.getAsJsonObject().get("name").getAsString();
                        chat.createdBy = hostAccount().id;
                        chat.created = chat.updateTime = chat.membersTime = state.now();
                        chat.admins.add(chat.createdBy);
                        chat.members.add(chat.createdBy);
                        state.chats.put(chat.id, chat);
                        enterprise.chats.add(chat.id);
                        entry.getAsJsonObject().addProperty("multicastId", chat.id.toString());
                    }
                }
                // Each category of the set-up (its id, name and tree) is a category facet; the tree
                // is its path, so the set-up keeps only the id and name.
                for (JsonElement entry : setup.has("categories") ? setup.getAsJsonArray("categories") : new JsonArray()) {
                    JsonObject item = entry.getAsJsonObject();
                    ServerState.Category category = new ServerState.Category(new TypedToken(item.get("categoryId").getAsString()));
                    category.name = item.get("name").getAsString();
                    category.json = item.remove("tree").toString();
                    category.updateTime = state.now();
                    state.categories.put(category.id, category);
                }
                // A dashboard's url given as a path names a web service of this server's portal.
                for (JsonElement dashboard : setup.has("dashboards") ? setup.getAsJsonArray("dashboards") : new JsonArray()) {
                    String url = dashboard.getAsJsonObject().get("url").getAsString();
                    if (url.startsWith("/")) {
                        dashboard.getAsJsonObject().addProperty("url", "http://" + HOST + ":" + port + url);
                    }
                }
                // So is a plugin prefix (the address of the enterprise's web cells) given as a path.
                JsonObject theme = setup.has("theme") ? setup.getAsJsonObject("theme") : new JsonObject();
                if (theme.has("pluginPrefix") && theme.get("pluginPrefix").getAsString().startsWith("/")) {
                    theme.addProperty("pluginPrefix", "http://" + HOST + ":" + port + theme.get("pluginPrefix").getAsString());
                }
                // A post of the set-up names one of this server's form templates by its title: its id
                // is filled in, and a post whose template the server does not have is left out.
                JsonArray posts = new JsonArray();
                for (JsonElement entry : setup.has("posts") ? setup.getAsJsonArray("posts") : new JsonArray()) {
                    for (ServerState.Template template : state.templates.values()) {
                        if (template.name.equals(entry.getAsJsonObject().get("post").getAsString())) {
                            entry.getAsJsonObject().addProperty("postId", template.id.toString());
                            posts.add(entry);
                            forwardSettings(setup, entry.getAsJsonObject(), template);
                        }
                    }
                }
                setup.add("posts", posts);
                enterprise.setup = setup.toString();
                // A plugin (its path) that asks for a sign-in to its service, and the user and password
                // the service takes (with the security token appended, as the app posts it).
                if (json.has("oauth")) {
                    JsonObject oauth = json.getAsJsonObject("oauth");
                    enterprise.oauthPlugin = oauth.get("plugin").getAsString();
                    enterprise.oauthUser = oauth.get("user").getAsString();
                    enterprise.oauthPassword = oauth.get("password").getAsString() + oauth.get("securityToken").getAsString();
                }
                enterprise.updateTime = state.now();
                for (JsonElement member : json.getAsJsonArray("members")) {
                    JsonObject entry = member.getAsJsonObject();
                    String key = phoneKey(entry.get("phone").getAsString());
                    // The record's number in the form the app's Version reads.
                    JsonObject contact = entry.getAsJsonObject("contact");
                    String[] number = key.split(":");
                    contact.addProperty("Phone number", new Version(Integer.parseInt(number[0]), Long.parseLong(number[1])).encode());
                    enterprise.members.put(key, contact.toString());
                }
                state.enterprises.put(enterprise.id, enterprise);
                for (ServerState.Account account : state.accounts.values()) {
                    joinEnterprises(account);
                }
                log("enterprises: \"" + enterprise.name + "\" is " + enterprise.id + ", " + enterprise.members.size() + " members");
            }
        }
    }

    /**
     * A post's forward map ("Role=Group,Group" lines, multicastsForwardPost) names groups of the
     * set-up: they are given by their ids, and the post's template carries the map in its
     * settings (enterpriseSettings, as the app's form parser reads them).
     */
    public static void forwardSettings(JsonObject setup, JsonObject post, ServerState.Template template) {
        if (!post.has("multicastsForwardPost")) {
            return;
        }
        String map = post.get("multicastsForwardPost").getAsString();
        for (JsonElement group : setup.has("groups") ? setup.getAsJsonArray("groups") : new JsonArray()) {
            JsonObject item = group.getAsJsonObject();
            map = map.replace(item.get("name").getAsString(), item.get("multicastId").getAsString());
        }
        post.addProperty("multicastsForwardPost", map);
        JsonObject form = JsonParser.parseString(template.json).getAsJsonObject();
        JsonObject settings = new JsonObject();
        settings.addProperty("mapMulticastsForwardPost", map);
        form.add("enterpriseSettings", settings);
        template.json = form.toString();
    }

    /** "+43 6641234567" as the state keys numbers ("43:6641234567"). */
    public static String phoneKey(String phone) {
        String[] parts = phone.replace("+", "").trim().split("\\s+", 2);
        return ServerState.phoneKey(Integer.parseInt(parts[0]), Long.parseLong(parts[1].replaceAll("\\s", "")));
    }

    /**
     * Puts the enterprises the account's number is a member of in its facet roster.
     */
    /**
     * A user opened the support chat: the support chat (made at the first one, its host the server's
     * own user) takes the user as a host, so the user's messages go to support, and the user's chats
     * list it.
     */
    public void joinSupport(ServerState.Account account) {
        ServerState.Chat support = state.support;
        if (support.createdBy == null) {
            ServerState.Account host = hostAccount();
            support.name = "Support chat";
            support.status = "Questions and answers about the app";
            support.createdBy = host.id;
            support.created = state.now();
            support.members.add(host.id);
            support.admins.add(host.id);
            host.roster(ServerState.CHATS).ids.add(support.id);
        }
        support.updateTime = state.now();
        support.admins.add(account.id);
        account.roster(ServerState.CHATS).ids.add(support.id);
        chat.membersChanged(support);
        chat.rosterChanged(account, ServerState.CHATS);
        if (support.queue.lastOffset > 0) {
            chat.sendTo(account, DtoSigPendingMessage.create(support.id));
        }
    }

    public void joinEnterprises(ServerState.Account account) {
        String key = ServerState.phoneKey(account.countryCode, account.nationalNumber);
        for (ServerState.Enterprise enterprise : state.enterprises.values()) {
            if (enterprise.members.containsKey(key) && account.roster(ServerState.FACETS).ids.add(enterprise.id)) {
                account.roster(ServerState.FACETS).time = state.now();
                for (Token chatId : enterprise.chats) {
                    state.chats.get(chatId).members.add(account.id);
                    account.roster(ServerState.CHATS).ids.add(chatId);
                }
                account.roster(ServerState.CHATS).time = state.now();
            }
        }
    }

    /**
     * Reads the sticker shop: a JSON array of packs (owner, pack, title, color, files; the first
     * file, first also by name, is the pack's icon). Each file is a plain placeholder image: a
     * square of the pack's colour.
     */
    public void loadStickers(File file) throws IOException {
        JsonArray packs = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        synchronized (state) {
            for (JsonElement element : packs) {
                JsonObject json = element.getAsJsonObject();
                ServerState.StickerPack pack = new ServerState.StickerPack();
                pack.owner = json.get("owner").getAsString();
                pack.id = json.get("pack").getAsString();
                pack.title = json.get("title").getAsString();
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D paint = image.createGraphics();
                paint.setColor(Color.decode(json.get("color").getAsString()));
                paint.fillRect(0, 0, 64, 64);
                paint.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                for (JsonElement name : json.getAsJsonArray("files")) {
                    pack.files.add(name.getAsString());
                    ServerState.StoredFile stored = new ServerState.StoredFile();
                    stored.bytes = png.toByteArray();
                    state.stickerFiles.put("sticker/" + pack.owner + "/" + pack.id + "/" + name.getAsString(), stored);
                }
                state.stickerPacks.add(pack);
            }
        }
        log("stickers: " + packs.size() + " packs");
    }

    /**
     * The server's own user, who owns what the server posts; it never signs in, but has a device id
     * of its own, as each message names the device it came from (the app stores none without one).
     */
    public ServerState.Account hostAccount() {
        for (ServerState.Account account : state.accounts.values()) {
            if (account.countryCode == 0) {
                return account;
            }
        }
        ServerState.Account host = new ServerState.Account(state.newId('0'));
        host.name = "Lorvalix";
        host.deviceId = state.newDeviceId();
        host.updateTime = state.now();
        state.accounts.put(host.id, host);
        return host;
    }

    //endregion

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LoopbackServer PORT [TEMPLATE_FILE [CATALOG_FILE [ENTERPRISE_FILE]]]");
            System.exit(2);
        }
        // Run on its own, the DTO writers find the server's platform object in place of the app's.
        if (ActivityLauncher.platform == null) {
            ServerPlatform.install(new ServerPlatform());
        }
        LoopbackServer server = new LoopbackServer(Integer.parseInt(args[0]));
        if (args.length > 1 && !args[1].isEmpty()) {
            server.loadTemplates(new File(args[1]));
        }
        if (args.length > 2 && !args[2].isEmpty()) {
            server.loadCatalog(new File(args[2]));
        }
        if (args.length > 3) {
            server.loadEnterprises(new File(args[3]));
        }
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (InterruptedException ignored) {
            }
        }));
        Thread.currentThread().join();
    }
}
