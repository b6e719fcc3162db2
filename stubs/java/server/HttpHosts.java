package server;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.serialization.GsonAdapters;
import app.token.Token;
import contact.ContactId;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.entity.DtoSignalCode;
import com.weltatix.dto.http.auth.DtoOAuthAccessTokenError;
import com.weltatix.dto.http.auth.DtoOAuthTokenMap;
import com.weltatix.dto.http.auth.DtoQrCode;
import com.weltatix.dto.http.auth.DtoRegister;
import com.weltatix.dto.http.auth.DtoVerifyPhoneCode;
import com.weltatix.dto.http.web.DtoEntIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in server (not part of the app): the two HTTP hosts of the loopback server. The portal (the
 * app's login endpoint) takes the binary POSTs HttpClient.requestWithTiming sends: the SMS code,
 * its check, the device registration and the enterprise proposals, and the JSON QR login. The media
 * host takes the upload permits, the uploads FileUploader sends and the downloads FileDownloader
 * asks for. The code that would go out by SMS is printed on the server's console.
 */
public class HttpHosts {

    /** The path of the dashboard web service (dashboardVotes). */
    public static final String DASHBOARD_VOTES = "/web/dashboardVotes";
    /** The same votes with the report's HTML page (dashboardVotesPage) or its PDF document (dashboardVotesDocument). */
    public static final String DASHBOARD_VOTES_PAGE = "/web/dashboardVotesPage";
    public static final String DASHBOARD_VOTES_DOCUMENT = "/web/dashboardVotesDocument";
    /** The votes again, from a plugin that asks for a sign-in to its service first (acme.json's "oauth"). */
    public static final String DASHBOARD_VOTES_LOGIN = "/web/dashboardVotesLogin";
    /** The token url of that service (oauthToken). */
    public static final String OAUTH_TOKEN = "/oauth2/token";
    /** The phone network's side: the SMS sent to a number, for its phone to fetch (sms). */
    public static final String SMS = "/sms";

    /** The path of the web option service (webOptions), acme.json's plugin prefix. */
    public static final String WEB_OPTIONS = "/web/options";

    /** The portal's web page, signed in by the app scanning the code it shows (webSignIn). */
    public static final String WEB_SIGN_IN = "/web/signIn";

    /** Files over this size are refused with 413, as the media hosts do. */
    public static final long MAX_FILE = 100L * 1024 * 1024;

    public final LoopbackServer server;
    public final ServerState state;
    public HttpServer portal;
    public HttpServer media;
    public ExecutorService executor;

    public HttpHosts(LoopbackServer server) {
        this.server = server;
        this.state = server.state;
    }

    public void start(String host, int portalPort, int mediaPort) throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "loopback-http");
            thread.setDaemon(true);
            return thread;
        });
        portal = HttpServer.create(new InetSocketAddress(host, portalPort), 0);
        portal.createContext("/", this::portal);
        portal.setExecutor(executor);
        portal.start();
        media = HttpServer.create(new InetSocketAddress(host, mediaPort), 0);
        media.createContext("/", this::media);
        media.setExecutor(executor);
        media.start();
    }

    public void stop() {
        if (portal != null) {
            portal.stop(0);
        }
        if (media != null) {
            media.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    //region PORTAL

    public void portal(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] request = readAll(exchange.getRequestBody());
            ByteReader in = new ByteReader(ByteBuffer.wrap(request));
            synchronized (state) {
                if (signInAsked(exchange, path, request)) {
                    return;
                }
                switch (path) {
                    case SMS:
                        sms(exchange, query(exchange.getRequestURI().getRawQuery()).get("to"));
                        return;
                    case OAUTH_TOKEN:
                        oauthToken(exchange, query(new String(request, StandardCharsets.UTF_8)));
                        return;
                    case "/v1/smsPhoneCode":
                        smsPhoneCode(exchange, in);
                        return;
                    case "/v1/verifyPhoneCode":
                        verifyPhoneCode(exchange, DtoVerifyPhoneCode.create(in));
                        return;
                    case "/v1/register":
                        register(exchange, DtoRegister.create(in));
                        return;
                    case "/v1/facetGetProposal":
                        facetProposal(exchange, in.readId());
                        return;
                    case DASHBOARD_VOTES:
                    case DASHBOARD_VOTES_PAGE:
                    case DASHBOARD_VOTES_DOCUMENT:
                    case DASHBOARD_VOTES_LOGIN:
                        dashboardVotes(exchange, GsonAdapters.gson.fromJson(new String(request, StandardCharsets.UTF_8), DtoEntIn.class), path);
                        return;
                    case WEB_OPTIONS: {
                        DtoEntIn web = GsonAdapters.gson.fromJson(new String(request, StandardCharsets.UTF_8), DtoEntIn.class);
                        app.serialization.JsonObject fields = web.payload == null ? null : web.payload.getObject("fields");
                        // A web filter cell names the table it asks for ("filter=votes").
                        if (fields != null && fields.has("filter")) {
                            dashboardVotes(exchange, web, path);
                        } else {
                            webOptions(exchange, web);
                        }
                        return;
                    }
                    case WEB_SIGN_IN:
                        webSignIn(exchange, query(exchange.getRequestURI().getRawQuery()).get("code"));
                        return;
                    case "/v1/acceptQrCode":
                        acceptQrCode(exchange, GsonAdapters.gson.fromJson(new String(request, StandardCharsets.UTF_8), DtoQrCode.class));
                        return;
                    default:
                        respond(exchange, 404, null, null);
                }
            }
        } catch (RuntimeException e) {
            server.log("portal: " + exchange.getRequestURI() + " failed: " + e);
            respond(exchange, 400, null, null);
        }
    }

    /**
     * v1/smsPhoneCode: a country code, a national number and a flag byte. A new code is made for the
     * number and sent by SMS: printed, and kept for the number's phone to fetch (sms). The text is
     * the one the app's SMS retriever reads (PhoneVerifyCodeReceiver): "<#>", the code, and the
     * words "msgbridge" and "code".
     */
    public void smsPhoneCode(HttpExchange exchange, ByteReader in) throws IOException {
        int countryCode = in.readInt();
        long nationalNumber = in.readLong();
        String code = state.newCode(6);
        String key = ServerState.phoneKey(countryCode, nationalNumber);
        state.pendingCodes.put(key, code);
        String text = "<#> " + code + " is your msgbridge verification code";
        state.smsOut.computeIfAbsent(key, number -> new ArrayList<>()).add(text);
        server.log("SMS to +" + countryCode + " " + nationalNumber + ": " + text);
        respond(exchange, 200, null, null);
    }

    /**
     * GET /sms?to=CC:NN, the phone network's side (no call of the app): the texts sent to the number
     * since its phone last asked, one a line, each handed over once. The host runner that plays the
     * phone of the number fetches them.
     */
    public void sms(HttpExchange exchange, String number) throws IOException {
        List<String> texts = number == null ? null : state.smsOut.remove(number);
        respond(exchange, 200, texts == null ? null : String.join("\n", texts).getBytes(StandardCharsets.UTF_8),
                "text/plain; charset=UTF-8");
    }

    /**
     * An enterprise's plugin that asks for a sign-in to its service (the enterprise file's "oauth"):
     * a call whose oAuthTokenMap holds no token this portal issued for the enterprise is refused with
     * PLUGIN_AUTH_TOKEN_MISSING (INVALID for a token it did not issue) and the error the app's
     * OAuthLoginThread reads: the service's name, its token url (this portal's OAUTH_TOKEN) and the
     * challenges. Answers whether the call was refused.
     */
    public boolean signInAsked(HttpExchange exchange, String path, byte[] request) throws IOException {
        for (ServerState.Enterprise enterprise : state.enterprises.values()) {
            if (!path.equals(enterprise.oauthPlugin)) {
                continue;
            }
            JsonObject body = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            DtoOAuthTokenMap tokens = body.has("oAuthTokenMap") ? GsonAdapters.gson.fromJson(body.get("oAuthTokenMap"), DtoOAuthTokenMap.class) : null;
            String token = tokens == null || tokens.authTokenSalesForce == null ? null : tokens.authTokenSalesForce.access_token;
            if (token != null && enterprise.id.equals(state.oauthTokens.get(token))) {
                return false;
            }
            DtoSignal signal = new DtoSignal(token == null ? DtoSignalCode.PLUGIN_AUTH_TOKEN_MISSING : DtoSignalCode.PLUGIN_AUTH_TOKEN_INVALID);
            signal.payload = new DtoOAuthAccessTokenError(enterprise.id, DtoOAuthTokenMap.OAUTH_SRVC_NAME_SalesForce,
                    "http://" + LoopbackServer.HOST + ":" + server.port + OAUTH_TOKEN, "application/x-www-form-urlencoded",
                    enterprise.id.toString(), "", java.util.Arrays.asList(DtoOAuthAccessTokenError.STR_Username,
                    DtoOAuthAccessTokenError.STR_Password, DtoOAuthAccessTokenError.STR_SecurityToken),
                    token == null ? null : "The sign-in has expired", DtoOAuthTokenMap.OAUTH_SRVC_HINT_SalesForce).toGson();
            respond(exchange, 200, signal.toJson().toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
            return true;
        }
        return false;
    }

    /**
     * The token url of a plugin's service, the password grant as the app posts it
     * (DtoOAuthAccessTokenError.createSalesForcePostContent): the enterprise's (client_id) user and
     * password with the security token appended get a new access token; others are refused with
     * 400 and the error's description.
     */
    public void oauthToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (ServerState.Enterprise enterprise : state.enterprises.values()) {
            if (enterprise.id.toString().equals(form.get("client_id")) && enterprise.oauthUser != null
                    && enterprise.oauthUser.equals(form.get("username")) && enterprise.oauthPassword.equals(form.get("password"))) {
                String token = java.util.UUID.randomUUID().toString();
                state.oauthTokens.put(token, enterprise.id);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                answer.addProperty("instance_url", "http://" + LoopbackServer.HOST + ":" + server.port);
                answer.addProperty("token_type", "Bearer");
                answer.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
                server.log("oauth: " + form.get("username") + " signed in to the plugin service of \"" + enterprise.name + "\"");
                respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_grant");
        error.addProperty("description", "Wrong user name or password");
        respond(exchange, 400, error.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /**
     * v1/verifyPhoneCode: true when the code is the one last sent to the number; the number may then
     * register a device once.
     */
    public void verifyPhoneCode(HttpExchange exchange, DtoVerifyPhoneCode request) throws IOException {
        String key = ServerState.phoneKey(request.countryCode, request.nationalNumber);
        String code = state.pendingCodes.get(key);
        boolean verified = code != null && code.equals(request.code);
        if (verified) {
            state.pendingCodes.remove(key);
            state.verifiedPhones.add(key);
        }
        respond(exchange, 200, new PacketBuilder().appendByte((byte) (verified ? 1 : 0)).toBytes(), "application/octet-stream");
    }

    /**
     * v1/register: a verified number gets its account and this device; the answer is the user id,
     * the device id and the name the account has. A number whose account is on another device is a
     * conflict (409) unless the device takes the account over (mode 2); the old device is then told
     * to sign in again.
     */
    public void register(HttpExchange exchange, DtoRegister request) throws IOException {
        String key = ServerState.phoneKey(request.countryCode, request.nationalNumber);
        if (!state.verifiedPhones.contains(key)) {
            respond(exchange, 403, "number not verified".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        ServerState.Account account = state.accountsByPhone.get(key);
        if (account != null && account.deviceId != null && request.regMode != 2) {
            // The body the app reads as a device conflict (PhoneVerificationFragment.handleRegisterResult).
            respond(exchange, 409, "Already registered".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        state.verifiedPhones.remove(key);
        boolean created = account == null;
        if (created) {
            account = new ServerState.Account(state.newId('0'));
            account.countryCode = request.countryCode;
            account.nationalNumber = request.nationalNumber;
            account.updateTime = state.now();
            for (byte code : new byte[]{ServerState.BLOCKED_PROFILES, ServerState.BLOCKED_PRESENCE,
                    ServerState.CONTACTS, ServerState.CHATS, ServerState.FACETS}) {
                account.roster(code).time = state.now();
            }
            state.accounts.put(account.id, account);
            state.accountsByPhone.put(key, account);
        } else {
            account.pastDevices.add(account.deviceId);
            server.chat.signOut(account, ChatServer.DEVICE_RELOGIN);
        }
        account.deviceId = state.newDeviceId();
        account.clientVersion = request.version;
        account.deviceAbout = request.deviceAbout;
        if (created) {
            server.directory.numberRegistered(account);
            server.joinEnterprises(account);
        }
        server.log("register: +" + request.countryCode + " " + request.nationalNumber + (created ? " is new, " : " moved to a new device, ")
                + "user " + account.id + ", device " + account.deviceId);
        PacketBuilder reply = new PacketBuilder();
        reply.appendId(account.id);
        reply.appendContact(account.deviceId);
        reply.appendString(account.name);
        respond(exchange, 200, reply.toBytes(), "application/octet-stream");
    }

    /**
     * v1/facetGetProposal: the enterprises (of the enterprise file) the user's number is a member
     * of, each as its facet record (its contact data), which the app offers after a device conflict.
     */
    public void facetProposal(HttpExchange exchange, Token userId) throws IOException {
        ServerState.Account account = state.findAccount(userId);
        List<byte[]> facets = new ArrayList<>();
        if (account != null) {
            String key = ServerState.phoneKey(account.countryCode, account.nationalNumber);
            for (ServerState.Enterprise enterprise : state.enterprises.values()) {
                if (enterprise.members.containsKey(key)) {
                    facets.add(((PacketBuilder) server.chat.contactData(enterprise.id).addTo(new PacketBuilder())).toBytes());
                }
            }
        }
        PacketBuilder reply = new PacketBuilder().appendInt(facets.size());
        for (byte[] facet : facets) {
            reply.appendBytes(facet);
        }
        respond(exchange, 200, reply.toBytes(), "application/octet-stream");
    }

    /**
     * The web service of an enterprise's dashboard (its url in the enterprise file is this path,
     * which the server completes with its portal's address): the votes given on the polls the caller
     * sent, as the table the app's report shows (a "webTable" answer, WebDashboardTask), a row per
     * poll and voter. Asked by a web filter cell (on the plugin prefix, WEB_OPTIONS) it offers each
     * row to pick: the pick fills the cells the filter's other lines name ("Section=Cell").
     */
    public void dashboardVotes(HttpExchange exchange, DtoEntIn request, String path) throws IOException {
        JsonArray columns = new JsonArray();
        for (String column : new String[]{"Poll", "Voter", "Answer", "Time"}) {
            columns.add(column);
        }
        // The field type of each column as a form gives it: text ("0"), and a date ("4") for the time.
        JsonArray types = new JsonArray();
        for (String type : new String[]{"0", "0", "0", "4"}) {
            types.add(type);
        }
        JsonArray rows = new JsonArray();
        JsonArray cells = new JsonArray();
        JsonArray markers = new JsonArray();
        JsonArray picks = new JsonArray();
        JsonObject targets = WEB_OPTIONS.equals(path) ? JsonParser.parseString(request.payload.getObject("fields").toString()).getAsJsonObject() : new JsonObject();
        targets.remove("filter");
        StringBuilder html = new StringBuilder("<table><tr><th>Poll</th><th>Voter</th><th>Answer</th><th>Time</th></tr>");
        for (ServerState.Poll poll : state.polls.values()) {
            if (request.callerId == null || !request.callerId.equals(poll.owner)) {
                continue;
            }
            JsonElement options = poll.json == null ? null : JsonParser.parseString(poll.json).getAsJsonObject().get("options");
            for (Map.Entry<Token, ServerState.Vote> entry : poll.votes.entrySet()) {
                // No "/" in a row id: the app reads it as a path to the row's root (CellRange.resolve).
                String row = poll.syncId + "-" + entry.getKey();
                rows.add(row);
                ServerState.Account voter = state.findAccount(entry.getKey());
                ServerState.Vote vote = entry.getValue();
                List<String> answers = new ArrayList<>();
                for (int option : vote.options) {
                    JsonElement label = options != null && options.isJsonArray() && option < options.getAsJsonArray().size()
                            ? options.getAsJsonArray().get(option) : null;
                    answers.add(label != null && label.isJsonPrimitive() ? label.getAsString() : String.valueOf(option + 1));
                }
                if (vote.number != null) {
                    answers.add(String.valueOf(vote.number));
                } else if (vote.text != null) {
                    answers.add(vote.text);
                }
                cells.add(cell(row, "Poll", poll.title));
                cells.add(cell(row, "Voter", voter == null ? entry.getKey().toString() : voter.name));
                cells.add(cell(row, "Answer", String.join(", ", answers)));
                JsonObject time = cell(row, "Time", null);
                time.addProperty("type", "dateTime");
                time.addProperty("value", vote.time);
                cells.add(time);
                // The picked row, as the filter cell shows it: a list of titles.
                JsonObject title = new JsonObject();
                title.addProperty("title", poll.title + ", " + (voter == null ? entry.getKey().toString() : voter.name) + ": " + String.join(", ", answers));
                JsonArray picked = new JsonArray();
                picked.add(title);
                JsonObject fill = new JsonObject();
                for (Map.Entry<String, JsonElement> target : targets.entrySet()) {
                    JsonObject section = fill.has(target.getKey()) ? fill.getAsJsonObject(target.getKey()) : new JsonObject();
                    section.addProperty(target.getValue().getAsString(), picked.toString());
                    fill.add(target.getKey(), section);
                }
                JsonObject pick = new JsonObject();
                JsonObject axis = new JsonObject();
                axis.addProperty("key1", row);
                pick.add("axisRow", axis);
                pick.add("payload", fill);
                picks.add(pick);
                html.append("<tr><td>").append(poll.title).append("</td><td>").append(voter == null ? entry.getKey().toString() : voter.name)
                        .append("</td><td>").append(String.join(", ", answers)).append("</td><td>")
                        .append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(vote.time))).append("</td></tr>");
                // Where the vote was given, as the map of the report shows it.
                com.weltatix.model.poll.SyncLocationInfo at = vote.location == null ? null
                        : com.weltatix.model.poll.SyncLocationInfo.create(PollCalls.firstLine(vote.location));
                if (at != null && at.latitude != null && at.longitude != null) {
                    JsonObject marker = new JsonObject();
                    marker.addProperty("lat", at.latitude);
                    marker.addProperty("lng", at.longitude);
                    marker.addProperty("title", voter == null ? entry.getKey().toString() : voter.name);
                    markers.add(marker);
                }
            }
        }
        JsonObject table = new JsonObject();
        table.add("columns", columns);
        table.add("types", types);
        table.add("rows", rows);
        table.add("cells", cells);
        JsonObject result = new JsonObject();
        result.add("webTableResult", table);
        JsonObject payload = new JsonObject();
        // The report shows one content besides its table (a map, else a page, else a document):
        // each dashboard path answers one.
        if (DASHBOARD_VOTES_PAGE.equals(path)) {
            result.addProperty("htmlReport", html.append("</table>").toString());
        } else if (DASHBOARD_VOTES_DOCUMENT.equals(path)) {
            result.addProperty("pdfReport", java.util.Base64.getEncoder().encodeToString(pdf(rows.size() + " votes")));
        } else if (WEB_OPTIONS.equals(path)) {
            JsonObject options = new JsonObject();
            options.addProperty("pickOne", true);
            options.addProperty("title", "Votes");
            options.add("options", picks);
            result.add("webOptions", options);
        } else if (markers.size() > 0) {
            JsonObject clusters = new JsonObject();
            clusters.add("list", markers);
            result.add("locClusterItemSet", clusters);
        }
        payload.add("webTable", result);
        DtoSignal signal = new DtoSignal(DtoSignalCode.SUCCESS);
        signal.payload = new app.serialization.JsonObject(payload.toString());
        respond(exchange, 200, signal.toJson().toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /**
     * A one-page PDF document showing a line of text.
     */
    public static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The web service of an enterprise's web option cells (its plugin prefix in the enterprise file
     * is this path): the roles of the caller's enterprise, one to pick, as the option group the app's
     * web option picker reads (GetWebCellTask).
     */
    public void webOptions(HttpExchange exchange, DtoEntIn request) throws IOException {
        ServerState.Enterprise enterprise = request.enterpriseId == null ? null : state.enterprises.get(request.enterpriseId);
        JsonObject setup = enterprise == null ? new JsonObject() : JsonParser.parseString(enterprise.setup).getAsJsonObject().getAsJsonObject("setup");
        JsonArray options = new JsonArray();
        for (JsonElement role : setup != null && setup.has("roles") ? setup.getAsJsonArray("roles") : new JsonArray()) {
            JsonObject option = new JsonObject();
            option.addProperty("id", role.getAsString());
            option.addProperty("title", role.getAsString());
            options.add(option);
        }
        JsonObject group = new JsonObject();
        group.addProperty("title", "Roles");
        group.addProperty("pickOne", true);
        group.add("options", options);
        DtoSignal signal = new DtoSignal(DtoSignalCode.SUCCESS);
        signal.payload = new app.serialization.JsonObject(group.toString());
        respond(exchange, 200, signal.toJson().toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /**
     * The portal's web page: without a code it issues a new one and shows it, the text its QR code
     * holds; with its code it shows who signed it in, once the app has scanned it.
     */
    public void webSignIn(HttpExchange exchange, String code) throws IOException {
        String page;
        if (code == null) {
            code = state.newCode(10);
            state.webSignIns.put(code, null);
            server.log("web sign-in: the page shows the code " + code);
            page = "<p>Scan this code in the app (drawer, QR): " + code + "</p><p><a href=\"" + WEB_SIGN_IN + "?code=" + code + "\">Signed in?</a></p>";
        } else {
            ServerState.Account account = state.webSignIns.get(code) == null ? null : state.findAccount(state.webSignIns.get(code));
            page = account == null ? "<p>Not signed in</p>" : "<p>Signed in as " + account.name + "</p>";
        }
        respond(exchange, 200, ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    /**
     * v1/acceptQrCode: the app scanned a web page's code; a code this server issued and that has not
     * been used signs the page in as the app's user, any other is refused.
     */
    public void acceptQrCode(HttpExchange exchange, DtoQrCode request) throws IOException {
        ServerState.Account account = request.singleId == null ? null : state.findAccount(request.singleId);
        boolean issued = request.qrCode != null && state.webSignIns.containsKey(request.qrCode)
                && state.webSignIns.get(request.qrCode) == null;
        if (account != null && issued) {
            state.webSignIns.put(request.qrCode, account.id);
            server.log("web sign-in: code " + request.qrCode + " signed in as " + account.name);
        }
        respond(exchange, 200, new DtoSignal(account != null && issued ? DtoSignalCode.SUCCESS : DtoSignalCode.INVALID_QR_CODE).toJson().toString()
                .getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static JsonObject cell(String row, String column, String value) {
        JsonObject cell = new JsonObject();
        cell.addProperty("type", "text");
        cell.addProperty("value", value);
        cell.addProperty("readOnly", true);
        cell.addProperty("row", row);
        cell.addProperty("column", column);
        return cell;
    }

    //endregion

    //region MEDIA

    public void media(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                download(exchange, path);
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (state) {
                switch (path) {
                    case "/v1/permitUpload":
                        permitUpload(exchange, query);
                        return;
                    case "/v1/upload":
                        upload(exchange, query, body);
                        return;
                    default:
                        respond(exchange, 404, null, null);
                }
            }
        } catch (RuntimeException e) {
            server.log("media: " + exchange.getRequestURI() + " failed: " + e);
            respond(exchange, 400, null, null);
        }
    }

    /**
     * v1/permitUpload?singleId&deviceId&pairs=folder,name,length: how much of the file the host
     * already has, and whether that is all of it (1), part of it (2) or nothing (0).
     */
    public void permitUpload(HttpExchange exchange, Map<String, String> query) throws IOException {
        ServerState.Account account = state.findAccount(Token.parseTokenOrNull(query.get("singleId")));
        if (account == null || !ContactId.equalsNullSafe(account.deviceId, ContactId.of(query.get("deviceId")))) {
            respond(exchange, 403, null, null);
            return;
        }
        String pair = query.get("pairs");
        int first = pair.indexOf(',');
        int last = pair.lastIndexOf(',');
        String folder = pair.substring(0, first);
        String name = pair.substring(first + 1, last);
        long length = Long.parseLong(pair.substring(last + 1));
        if (length > MAX_FILE) {
            respond(exchange, 413, null, null);
            return;
        }
        ServerState.StoredFile file = state.files.get(folder + "/" + name);
        if (file == null) {
            file = new ServerState.StoredFile();
            state.files.put(folder + "/" + name, file);
        }
        file.expectedLength = length;
        long size = file.bytes.length;
        byte status = size == 0 ? (byte) 0 : size >= length ? (byte) 1 : (byte) 2;
        respond(exchange, 200, new PacketBuilder().appendLong(size).appendByte(status).toBytes(), "application/octet-stream");
    }

    /**
     * v1/upload?folder&name&offset: the file's bytes from the offset on (the host's copy is cut to
     * the offset first).
     */
    public void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String folder = query.get("folder");
        String name = query.get("name");
        long offset = Long.parseLong(query.get("offset"));
        String key = folder + "/" + name;
        ServerState.StoredFile file = state.files.get(key);
        if (file == null) {
            file = new ServerState.StoredFile();
            state.files.put(key, file);
        }
        if (offset > file.bytes.length) {
            respond(exchange, 416, null, null);
            return;
        }
        if (offset + body.length > MAX_FILE) {
            respond(exchange, 413, null, null);
            return;
        }
        byte[] bytes = new byte[(int) offset + body.length];
        System.arraycopy(file.bytes, 0, bytes, 0, (int) offset);
        System.arraycopy(body, 0, bytes, (int) offset, body.length);
        file.bytes = bytes;
        server.log("media: stored " + key + " (" + bytes.length + " bytes)");
        respond(exchange, 200, null, null);
    }

    /**
     * GET /folder/name: the file, once all of it has arrived.
     */
    public void download(HttpExchange exchange, String rawPath) throws IOException {
        int slash = rawPath.indexOf('/', 1);
        byte[] bytes = null;
        if (slash > 0) {
            String folder = decode(rawPath.substring(1, slash));
            String name = decode(rawPath.substring(slash + 1));
            synchronized (state) {
                ServerState.StoredFile file = state.files.get(folder + "/" + name);
                // Devices upload a profile photo once (folder "profile") and fetch it for lists from
                // "thumbnail" (SyncConstants.pickFolder); this host keeps no smaller copy and
                // serves the photo itself.
                if (file == null && "thumbnail".equals(folder)) {
                    file = state.files.get("profile/" + name);
                }
                if (file == null) {
                    file = state.stickerFiles.get(folder + "/" + name);
                }
                if (file != null && file.isComplete()) {
                    bytes = file.bytes;
                }
            }
        }
        if (bytes == null) {
            respond(exchange, 404, null, null);
        } else {
            respond(exchange, 200, bytes, "application/octet-stream");
        }
    }

    //endregion

    //region HTTP

    public static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String part : rawQuery.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                values.put(decode(part.substring(0, equals)), decode(part.substring(equals + 1)));
            }
        }
        return values;
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Answers with the body, or with none when it is null (the client reads that as no answer).
     */
    public static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    //endregion
}
