/*
 * A stand-in for the newsroom server the app talks to. It serves only the endpoints that
 * cz.lanrito.octopus.network.NetworkHandler calls, under /api/v1/, over plain HTTP on the loopback
 * address, in the shapes the app's parsers read. Its state is loaded from a data file
 * (stubs/newsroom.json), kept in memory, changed by what the app sends and never written back.
 * Any other path is a plain stand-in of the ADFS sign-in page (see signIn).
 *
 * Start: java -cp <classes>:gson-2.10.1.jar cz.lanrito.octopus.stub.NewsroomServer <port> [data file]
 * From a test: NewsroomServer server = NewsroomServer.start(0, Paths.get("stubs/newsroom.json"));
 *              ... server.baseUrl() ... server.stop();
 */
package cz.lanrito.octopus.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NewsroomServer {

    private static final String API = "/api/v1/";

    /** The one timestamp form both sides write. */
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** Reads what the app sends: optional fraction, offset as +01:00, Z or +0100, or none. */
    private static final DateTimeFormatter IN = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    /** Relative times in the data file: now, now-90m, now+2h, now-3d, today 19:00, today-1 19:00. */
    private static final Pattern RELATIVE_NOW = Pattern.compile("now(?:([+-]\\d+)([mhd]))?");
    private static final Pattern RELATIVE_DAY = Pattern.compile("today(?:([+-]\\d+))? (\\d{1,2}):(\\d{2})");

    private static final String[] COLLECTIONS = {"users", "files", "wireFolders", "wires", "storyStatuses",
            "stories", "rundowns", "storyFolders", "assignments", "notifications"};

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final ZoneId mZone = ZoneId.systemDefault();
    /** "now" and "today" of the data file's relative times. */
    private final ZonedDateTime mLoadTime = ZonedDateTime.now(mZone);
    private final Object mLock = new Object();
    private final JsonObject mData;
    private final Map<String, Map<String, JsonObject>> mIndex = new HashMap<>();
    private final Map<String, Long> mNextId = new HashMap<>();
    private final Map<String, byte[]> mContent = new HashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** The EdgeAccessCookie values the ADFS sign-in page has issued. */
    private final Set<String> mEdgeCookies = ConcurrentHashMap.newKeySet();
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;

    /** Base of absolute URLs handed out (MOS thumbnails), taken from the request being served. */
    private String mBase;

    private NewsroomServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        resolveTimes(mData);
        for (String name : COLLECTIONS) {
            Map<String, JsonObject> byGid = new HashMap<>();
            for (JsonElement e : list(name)) {
                byGid.put(str(e.getAsJsonObject(), "globalId"), e.getAsJsonObject());
            }
            mIndex.put(name, byGid);
            long maxId = 0;
            for (JsonElement e : list(name)) {
                maxId = Math.max(maxId, e.getAsJsonObject().get("id").getAsLong());
            }
            mNextId.put(name, maxId);
        }
        for (JsonElement e : list("files")) {
            JsonObject file = e.getAsJsonObject();
            byte[] bytes = null;
            if (file.has("contentBase64")) {
                bytes = Base64.getDecoder().decode(str(file, "contentBase64"));
            } else if (file.has("contentText")) {
                bytes = str(file, "contentText").getBytes(StandardCharsets.UTF_8);
            }
            file.remove("contentBase64");
            file.remove("contentText");
            if (bytes != null) {
                mContent.put(str(file, "globalId"), bytes);
                file.addProperty("size", bytes.length);
            }
        }

        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "newsroom-stub");
            t.setDaemon(true);
            return t;
        });
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mHttp.createContext(API, this::handle);
        mHttp.createContext("/", this::signIn);
        mHttp.setExecutor(mExecutor);
        mHttp.start();
    }

    /** Starts a server on the given port (0 = a free one) with the state of the data file. */
    public static NewsroomServer start(int port, Path dataFile) throws IOException {
        return new NewsroomServer(port, dataFile);
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The value for the app's server setting, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: NewsroomServer <port> [data file, default stubs/newsroom.json]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/newsroom.json");
        NewsroomServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("Newsroom stand-in on " + server.baseUrl() + API + " with " + data);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (mLock) {
                String host = ex.getRequestHeaders().getFirst("Host");
                mBase = "http://" + (host != null ? host : "127.0.0.1:" + port());
                reply = route(ex, body);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    /**
     * The ADFS sign-in page, played plainly: whoever opens it is signed in with a new
     * EdgeAccessCookie. An API request whose EdgeAccessCookie was not issued here is answered 307.
     */
    private void signIn(HttpExchange ex) throws IOException {
        String cookie = UUID.randomUUID().toString();
        mEdgeCookies.add(cookie);
        byte[] page = "<html><body>Signed in.</body></html>".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Set-Cookie", "EdgeAccessCookie=" + cookie + "; Path=/");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(page);
        }
        ex.close();
    }

    private static Reply ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("result", result);
        return new Reply(200, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", status);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return new Reply(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Reply route(HttpExchange ex, byte[] rawBody) throws HttpError {
        String path = ex.getRequestURI().getPath().substring(API.length());
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] p = path.isEmpty() ? new String[0] : path.split("/");
        String method = ex.getRequestMethod();
        String res = p.length > 0 ? p[0] : "";
        String id = p.length > 1 ? p[1] : null;
        String sub = p.length > 2 ? p[2] : null;
        if (p.length > 3 || (sub != null && !("UploadedFile".equals(res) && "Content".equals(sub)))) {
            throw new HttpError(404, "No such endpoint: " + path);
        }

        Matcher edge = Pattern.compile("(?:^|;\\s*)EdgeAccessCookie=([^;]*)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        if (edge.find() && !mEdgeCookies.contains(edge.group(1))) {
            throw new HttpError(307, "ADFS login expired");
        }
        if ("Token".equals(res) && id == null && "GET".equals(method)) {
            return login(ex);
        }
        String token = ex.getRequestHeaders().getFirst("Octopus-Token");
        JsonElement session = get("users", token == null ? null : mSessions.get(token));
        if (!session.isJsonObject()) {
            throw new HttpError(401, "Unknown or missing token");
        }
        JsonObject user = session.getAsJsonObject();
        String query = ex.getRequestURI().getRawQuery();

        switch (method + " " + res + (id == null ? "" : " *") + (sub == null ? "" : " " + sub)) {
            case "POST Token":
                return pushToken(user, body(rawBody));
            case "GET User":
                return users();
            case "PUT User *":
                if ("self".equals(id)) return location(user, body(rawBody));
                break;
            case "GET User *":
                if ("Stuff".equals(id)) return myStuff(user);
                break;
            case "GET WireFolder":
                return wireFolders(user);
            case "POST WireFolder *":
                return wireFolder(user, find("wireFolders", id), body(rawBody));
            case "PUT WireFolder *":
                return subscribe(user, find("wireFolders", id), body(rawBody));
            case "GET Wire *":
                return "Favorite".equals(id) ? favouriteWires(user) : ok(renderWire(find("wires", id), user));
            case "PUT Wire":
                return newWire(user, body(rawBody));
            case "PUT Wire *":
                return updateWire(user, find("wires", id), body(rawBody));
            case "POST Rundown":
                return rundownWindow(body(rawBody));
            case "GET Rundown":
                return allRundowns();
            case "GET Rundown *":
                return ok(renderRundown(find("rundowns", id), true));
            case "GET Story *":
                return ok(renderStory(find("stories", id)));
            case "PUT Story":
                return newStory(user, body(rawBody));
            case "PUT Story *":
                return updateStory(user, find("stories", id), body(rawBody));
            case "DELETE Story *":
                return deleteStory(find("stories", id));
            case "GET StoryFolder":
                return storyFolders();
            case "GET StoryFolder *":
                return ok(renderStoryFolder(find("storyFolders", id), true));
            case "GET Config":
                return config(query);
            case "POST NotificationMessage":
                return notifications(user, body(rawBody));
            case "GET NotificationMessage *":
                return ok(renderNotification(find("notifications", id)));
            case "GET Assignment":
                return assignments(user);
            case "GET Assignment *":
                return ok(renderAssignment(find("assignments", id), false));
            case "PUT Assignment":
                return updateAssignment(user, null, body(rawBody));
            case "PUT Assignment *":
                return updateAssignment(user, find("assignments", id), body(rawBody));
            case "PUT UploadedFile":
                return newFile(user, body(rawBody));
            case "DELETE UploadedFile *":
                return deleteFile(id);
            case "PUT UploadedFile * Content":
                return uploadContent(find("files", id), ex.getRequestHeaders().getFirst("Content-Type"), rawBody);
            case "GET UploadedFile * Content":
                return downloadContent(find("files", id));
            case "GET StoryElement":
                return ok(list("storyElements").deepCopy());
            case "GET StoryElementSet":
                return ok(list("storyElementSets").deepCopy());
            default:
                break;
        }
        throw new HttpError(404, "No such endpoint: " + method + " " + path);
    }

    private static JsonObject body(byte[] raw) throws HttpError {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Body is not a JSON object");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Session and user

    private Reply login(HttpExchange ex) throws HttpError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new HttpError(401, "Basic credentials required");
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Malformed credentials");
        }
        int colon = pair.indexOf(':');
        String userName = colon < 0 ? pair : pair.substring(0, colon);
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (userName.equals(str(u, "userName")) && password.equals(str(u, "password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(token, str(u, "globalId"));
                JsonObject result = new JsonObject();
                result.addProperty("token", token);
                return ok(result);
            }
        }
        throw new HttpError(401, "Wrong user name or password");
    }

    private Reply pushToken(JsonObject user, JsonObject body) {
        user.add("pushNotificationToken", body.get("pushNotificationToken"));
        JsonObject result = new JsonObject();
        result.add("pushNotificationToken", user.get("pushNotificationToken"));
        return ok(result);
    }

    private Reply location(JsonObject user, JsonObject body) {
        if (body.has("location")) {
            user.add("location", body.get("location").deepCopy());
            user.addProperty("modified", now());
        }
        return ok(renderUser(user, true));
    }

    private Reply users() {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("users")) {
            result.add(renderUser(e.getAsJsonObject(), true));
        }
        return ok(result);
    }

    /** A user as a link or list item. The list also gives back what the app stored. */
    private JsonObject renderUser(JsonObject u, boolean withStored) {
        JsonObject o = base(u, "User");
        o.addProperty("userName", str(u, "userName"));
        o.addProperty("longName", str(u, "longName"));
        o.addProperty("shortName", str(u, "shortName"));
        if (withStored) {
            if (u.has("location")) o.add("location", u.get("location").deepCopy());
            if (u.has("pushNotificationToken")) o.add("pushNotificationToken", u.get("pushNotificationToken"));
        }
        return o;
    }

    private JsonObject userRef(String gid) {
        JsonElement u = get("users", gid);
        return u.isJsonObject() ? renderUser(u.getAsJsonObject(), false) : null;
    }

    private Reply myStuff(JsonObject user) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("stories")) {
            if (str(user, "globalId").equals(str(e.getAsJsonObject(), "createdBy"))) {
                result.add(renderStory(e.getAsJsonObject()));
            }
        }
        return ok(result);
    }

    // ------------------------------------------------------------------------------------------
    // Wires and wire folders

    private Reply wireFolders(JsonObject user) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("wireFolders")) {
            if (str(e.getAsJsonObject(), "parent").isEmpty()) {
                result.add(renderFolder(e.getAsJsonObject(), user));
            }
        }
        return ok(result);
    }

    /** A folder with its parent chain, the user's subscription and its subfolders (all levels). */
    private JsonObject renderFolder(JsonObject f, JsonObject user) {
        JsonObject o = base(f, "WireFolder");
        o.addProperty("name", str(f, "name"));
        JsonObject parent = parentChain("wireFolders", str(f, "parent"));
        if (parent != null) o.add("parent", parent);
        JsonArray subscriptions = new JsonArray();
        JsonObject sub = obj(obj(user, "subscriptions"), str(f, "globalId"));
        if (sub != null) subscriptions.add(sub.deepCopy());
        o.add("subscriptions", subscriptions);
        JsonArray folders = new JsonArray();
        for (JsonElement e : list("wireFolders")) {
            if (str(f, "globalId").equals(str(e.getAsJsonObject(), "parent"))) {
                folders.add(renderFolder(e.getAsJsonObject(), user));
            }
        }
        o.add("folders", folders);
        return o;
    }

    private JsonObject parentChain(String collection, String gid) {
        JsonElement p = get(collection, gid);
        if (!p.isJsonObject()) return null;
        JsonObject o = base(p.getAsJsonObject(), null);
        o.addProperty("name", str(p.getAsJsonObject(), "name"));
        JsonObject up = parentChain(collection, str(p.getAsJsonObject(), "parent"));
        if (up != null) o.add("parent", up);
        return o;
    }

    /** The folder with its wires modified after wires.filter.modified.from, newest first, at most limit. */
    private Reply wireFolder(JsonObject user, JsonObject folder, JsonObject body) {
        JsonObject filter = obj(body, "wires.filter");
        int limit = filter != null && filter.has("limit") ? filter.get("limit").getAsInt() : 100;
        Instant from = filter == null ? null : time(str(obj(filter, "modified"), "from"));
        List<JsonObject> wires = new ArrayList<>();
        for (JsonElement e : list("wires")) {
            JsonObject w = e.getAsJsonObject();
            if (contains(w.getAsJsonArray("folders"), str(folder, "globalId"))
                    && (from == null || time(str(w, "modified")).isAfter(from))) {
                wires.add(w);
            }
        }
        wires.sort(Comparator.comparing((JsonObject w) -> time(str(w, "modified"))).reversed());
        JsonObject o = renderFolder(folder, user);
        JsonArray arr = new JsonArray();
        for (JsonObject w : wires.subList(0, Math.min(limit, wires.size()))) {
            arr.add(renderWire(w, user));
        }
        o.add("wires", arr);
        return ok(o);
    }

    private Reply subscribe(JsonObject user, JsonObject folder, JsonObject body) {
        JsonArray subs = body.getAsJsonArray("subscriptions");
        if (subs != null && subs.size() > 0) {
            JsonObject sub = new JsonObject();
            sub.addProperty("subscribed", bool(subs.get(0).getAsJsonObject(), "subscribed"));
            sub.addProperty("modified", now());
            if (!user.has("subscriptions")) user.add("subscriptions", new JsonObject());
            user.getAsJsonObject("subscriptions").add(str(folder, "globalId"), sub);
        }
        return ok(renderFolder(folder, user));
    }

    private JsonObject renderWire(JsonObject w, JsonObject user) {
        JsonObject o = base(w, "Wire");
        for (String k : new String[]{"priority", "title", "category", "text", "description", "received", "source"}) {
            o.addProperty(k, str(w, k));
        }
        o.addProperty("flash", bool(w, "flash"));
        JsonArray favorites = new JsonArray();
        JsonObject fav = obj(obj(user, "favorites"), str(w, "globalId"));
        if (fav != null) favorites.add(fav.deepCopy());
        o.add("favorites", favorites);
        o.add("links", fileLinks(w.getAsJsonArray("links")));
        return o;
    }

    private Reply favouriteWires(JsonObject user) {
        JsonArray result = new JsonArray();
        JsonObject favorites = obj(user, "favorites");
        for (JsonElement e : list("wires")) {
            JsonObject fav = obj(favorites, str(e.getAsJsonObject(), "globalId"));
            if (fav != null && bool(fav, "favorite")) {
                result.add(renderWire(e.getAsJsonObject(), user));
            }
        }
        return ok(result);
    }

    /** My wire: a new wire in the data file's myWireFolder, modified and received now. */
    private Reply newWire(JsonObject user, JsonObject body) throws HttpError {
        JsonObject w = create("wires");
        JsonArray folders = new JsonArray();
        folders.add(str(mData, "myWireFolder"));
        w.add("folders", folders);
        w.addProperty("priority", "3");
        w.addProperty("flash", false);
        w.addProperty("received", now());
        w.addProperty("source", str(user, "userName"));
        w.add("links", new JsonArray());
        return updateWire(user, w, body);
    }

    /** Favourite flag (per user), and the fields and links of a my wire. */
    private Reply updateWire(JsonObject user, JsonObject w, JsonObject body) throws HttpError {
        JsonArray favs = body.getAsJsonArray("favorites");
        if (favs != null && favs.size() > 0) {
            JsonObject fav = new JsonObject();
            fav.addProperty("favorite", bool(favs.get(0).getAsJsonObject(), "favorite"));
            fav.addProperty("modified", now());
            if (!user.has("favorites")) user.add("favorites", new JsonObject());
            user.getAsJsonObject("favorites").add(str(w, "globalId"), fav);
        }
        boolean changed = false;
        for (String k : new String[]{"title", "text", "source", "category", "description", "priority"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) {
                w.addProperty(k, body.get(k).getAsString());
                changed = true;
            }
        }
        if (body.has("links")) {
            w.add("links", fileGids(body.getAsJsonArray("links")));
            changed = true;
        }
        if (changed || !w.has("modified")) {
            w.addProperty("modified", now());
        }
        return ok(renderWire(w, user));
    }

    // ------------------------------------------------------------------------------------------
    // Rundowns and stories

    /** Rundowns whose scheduled start falls from day (today - back) to day (today + ahead). */
    private Reply rundownWindow(JsonObject body) {
        JsonObject filter = obj(body, "filter");
        int back = filter != null && filter.has("back") ? filter.get("back").getAsInt() : 0;
        int ahead = filter != null && filter.has("ahead") ? filter.get("ahead").getAsInt() : 0;
        boolean named = filter != null && bool(filter, "named");
        LocalDate today = LocalDate.now(mZone);
        Instant from = today.minusDays(back).atStartOfDay(mZone).toInstant();
        Instant to = today.plusDays(ahead + 1L).atStartOfDay(mZone).toInstant();
        JsonArray result = new JsonArray();
        for (JsonElement e : list("rundowns")) {
            Instant start = time(str(e.getAsJsonObject(), "scheduledStart"));
            if (start == null ? named : !start.isBefore(from) && start.isBefore(to)) {
                result.add(renderRundown(e.getAsJsonObject(), false));
            }
        }
        return ok(result);
    }

    private Reply allRundowns() {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("rundowns")) {
            result.add(renderRundown(e.getAsJsonObject(), false));
        }
        return ok(result);
    }

    private JsonObject renderRundown(JsonObject r, boolean withSlugs) {
        JsonObject o = base(r, "Rundown");
        o.addProperty("name", str(r, "name"));
        o.addProperty("archived", false);
        o.add("channel", named(str(r, "channel")));
        o.add("rundownType", named(str(r, "rundownType")));
        o.add("start", timeOrNull(r, "start"));
        o.add("scheduledStart", timeOrNull(r, "scheduledStart"));
        o.add("plannedDuration", duration(r.get("plannedDuration")));
        if (!withSlugs) {
            return o;
        }
        // Hit and back times as the rundown counts them: slugs that are not TEXT, OFFAIR or
        // SEGMENT, not skipped and not trashed, up to the first OFFAIR.
        List<JsonObject> slugs = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("slugs")) {
            slugs.add(e.getAsJsonObject());
        }
        Instant start = time(str(r, "start").isEmpty() ? str(r, "scheduledStart") : str(r, "start"));
        long[] before = new long[slugs.size() + 1];
        boolean[] onAir = new boolean[slugs.size()];
        boolean offAir = false;
        for (int i = 0; i < slugs.size(); i++) {
            JsonObject s = slugs.get(i);
            String type = str(storyOf(s), "type");
            offAir |= "OFFAIR".equals(type);
            onAir[i] = !offAir;
            boolean counts = onAir[i] && !bool(s, "skip") && !bool(s, "trash")
                    && !Arrays.asList("TEXT", "OFFAIR", "SEGMENT").contains(type);
            before[i + 1] = before[i] + (counts ? slugMillis(s) : 0);
        }
        long total = before[slugs.size()];
        Instant end = start == null ? null : start.plusMillis(millis(r.get("plannedDuration")));
        JsonArray arr = new JsonArray();
        for (int i = 0; i < slugs.size(); i++) {
            JsonObject s = slugs.get(i);
            JsonObject so = renderSlug(s, r);
            if (start != null && onAir[i] && !s.has("hitTime")) {
                so.addProperty("hitTime", format(start.plusMillis(before[i])));
                so.addProperty("backTime", format(end.minusMillis(total - before[i])));
            }
            arr.add(so);
        }
        o.add("slugs", arr);
        return o;
    }

    private JsonObject renderSlug(JsonObject s, JsonObject rundown) {
        JsonObject o = base(s, "Slug");
        if (!s.has("modified")) o.addProperty("modified", str(rundown, "modified"));
        o.addProperty("pageNo", str(s, "pageNo"));
        o.addProperty("skip", bool(s, "skip"));
        o.addProperty("trash", bool(s, "trash"));
        JsonObject d = new JsonObject();
        d.addProperty("millis", slugMillis(s));
        o.add("duration", d);
        JsonObject story = storyOf(s);
        if (story != null) o.add("story", renderStory(story));
        if (s.has("status")) o.add("status", s.get("status").deepCopy());
        JsonObject presenter = userRef(str(s, "slugPresenter"));
        if (presenter != null) o.add("slugPresenter", presenter);
        o.add("customColumns", arrayCopy(s, "customColumns"));
        for (String k : new String[]{"hitTime", "backTime", "retime"}) {
            if (s.has(k)) o.add(k, s.get(k).deepCopy());
        }
        return o;
    }

    private JsonObject storyOf(JsonObject slug) {
        JsonElement st = get("stories", str(slug, "story"));
        return st.isJsonObject() ? st.getAsJsonObject() : null;
    }

    private long slugMillis(JsonObject s) {
        if (s.has("duration")) return millis(s.get("duration"));
        JsonObject story = storyOf(s);
        return story == null ? 0 : millis(story.get("duration"));
    }

    private JsonObject renderStory(JsonObject s) {
        JsonObject o = base(s, "Story");
        for (String k : new String[]{"name", "type", "format", "backgroundColor", "foregroundColor", "created",
                "clipInOuts", "clipIds"}) {
            o.addProperty(k, str(s, k));
        }
        if (s.has("scriptModified")) o.addProperty("scriptModified", str(s, "scriptModified"));
        JsonObject createdBy = userRef(str(s, "createdBy"));
        if (createdBy != null) o.add("createdBy", createdBy);
        JsonObject modifiedBy = userRef(str(s, "modifiedBy"));
        if (modifiedBy != null) o.add("modifiedBy", modifiedBy);
        o.add("script", s.has("script") ? s.get("script").deepCopy() : new JsonObject());
        o.addProperty("scriptVersion", s.has("scriptVersion") ? s.get("scriptVersion").getAsInt() : 1);
        o.add("duration", duration(s.get("duration")));
        o.add("plannedDuration", duration(s.get("plannedDuration")));
        JsonElement status = get("storyStatuses", str(s, "status"));
        if (status.isJsonObject()) {
            JsonObject st = base(status.getAsJsonObject(), "StoryStatus");
            for (String k : new String[]{"text", "backgroundColor", "foregroundColor"}) {
                st.addProperty(k, str(status.getAsJsonObject(), k));
            }
            o.add("status", st);
        }
        JsonArray presenters = new JsonArray();
        for (JsonElement p : arrayCopy(s, "presenters")) {
            JsonObject u = userRef(p.getAsString());
            if (u != null) presenters.add(u);
        }
        o.add("presenters", presenters);
        JsonArray mos = new JsonArray();
        for (JsonElement m : arrayCopy(s, "mosObjects")) {
            mos.add(renderMos(m.getAsJsonObject()));
        }
        o.add("mosObjects", mos);
        o.add("customColumns", arrayCopy(s, "customColumns"));
        o.add("links", fileLinks(s.getAsJsonArray("links")));
        JsonArray folders = new JsonArray();
        for (JsonElement e : list("storyFolders")) {
            if (contains(e.getAsJsonObject().getAsJsonArray("stories"), str(s, "globalId"))) {
                JsonObject f = base(e.getAsJsonObject(), "StoryFolder");
                f.addProperty("name", str(e.getAsJsonObject(), "name"));
                folders.add(f);
            }
        }
        o.add("folders", folders);
        return o;
    }

    private JsonObject renderMos(JsonObject m) {
        JsonObject o = base(m, "MosObject");
        for (String k : new String[]{"name", "mosId", "objId"}) {
            o.addProperty(k, str(m, k));
        }
        for (String k : new String[]{"in", "out", "duration"}) {
            o.add(k, duration(m.get(k)));
        }
        JsonArray lowres = new JsonArray();
        for (JsonElement e : arrayCopy(m, "lowres")) {
            JsonObject l = e.getAsJsonObject();
            if (str(l, "file").startsWith("UploadedFile/")) {
                l.addProperty("file", mBase + API + str(l, "file"));
            }
            lowres.add(l);
        }
        o.add("lowres", lowres);
        return o;
    }

    /** A new story: created by the user, script version 1, put into the folders named. */
    private Reply newStory(JsonObject user, JsonObject body) throws HttpError {
        JsonObject s = create("stories");
        s.addProperty("created", now());
        s.addProperty("createdBy", str(user, "globalId"));
        s.addProperty("scriptVersion", 1);
        s.addProperty("duration", 0);
        s.addProperty("plannedDuration", 0);
        s.add("links", new JsonArray());
        if (body.has("script")) {
            s.add("script", script(body.get("script")));
        }
        return updateStory(user, s, body);
    }

    /**
     * Script upload (sync and editor), name, links and folders. A changed script raises
     * scriptVersion; modified is always set to now.
     */
    private Reply updateStory(JsonObject user, JsonObject s, JsonObject body) throws HttpError {
        List<JsonObject> folders = new ArrayList<>();
        JsonArray modifiedFolders = body.getAsJsonArray("modifiedFolders");
        if (modifiedFolders != null) {
            for (JsonElement e : modifiedFolders) {
                folders.add(find("storyFolders", str(e.getAsJsonObject(), "globalId")));
            }
        }
        if (body.has("script") && !body.get("script").isJsonNull()) {
            JsonElement script = script(body.get("script"));
            if (!script.equals(s.get("script"))) {
                s.add("script", script);
                s.addProperty("scriptVersion", (s.has("scriptVersion") ? s.get("scriptVersion").getAsInt() : 0) + 1);
            }
        }
        if (body.has("name") && !body.get("name").isJsonNull()) {
            s.addProperty("name", body.get("name").getAsString());
        }
        if (body.has("scriptModified") && !body.get("scriptModified").isJsonNull()) {
            s.addProperty("scriptModified", body.get("scriptModified").getAsString());
        }
        if (body.has("links")) {
            s.add("links", fileGids(body.getAsJsonArray("links")));
        }
        for (JsonObject f : folders) {
            if (!contains(f.getAsJsonArray("stories"), str(s, "globalId"))) {
                f.getAsJsonArray("stories").add(str(s, "globalId"));
                f.addProperty("modified", now());
            }
        }
        // Never before the client's edit time, so its "edited after the last upload" test is false.
        Instant modified = Instant.now();
        Instant edited = time(str(s, "scriptModified"));
        s.addProperty("modifiedBy", str(user, "globalId"));
        s.addProperty("modified", format(edited != null && edited.isAfter(modified) ? edited : modified));
        return ok(renderStory(s));
    }

    private static JsonElement script(JsonElement sent) throws HttpError {
        if (sent.isJsonPrimitive()) {
            try {
                return JsonParser.parseString(sent.getAsString());
            } catch (RuntimeException e) {
                throw new HttpError(400, "script is not JSON");
            }
        }
        return sent.deepCopy();
    }

    private Reply deleteStory(JsonObject s) {
        JsonObject rendered = renderStory(s);
        remove("stories", s);
        for (JsonElement e : list("storyFolders")) {
            e.getAsJsonObject().getAsJsonArray("stories").remove(new JsonPrimitive(str(s, "globalId")));
        }
        return ok(rendered);
    }

    private Reply storyFolders() {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("storyFolders")) {
            result.add(renderStoryFolder(e.getAsJsonObject(), false));
        }
        return ok(result);
    }

    private JsonObject renderStoryFolder(JsonObject f, boolean withStories) {
        JsonObject o = base(f, "StoryFolder");
        o.addProperty("name", str(f, "name"));
        JsonObject parent = parentChain("storyFolders", str(f, "parent"));
        if (parent != null) o.add("parent", parent);
        if (withStories) {
            JsonArray stories = new JsonArray();
            for (JsonElement gid : f.getAsJsonArray("stories")) {
                JsonElement s = get("stories", gid.getAsString());
                if (s.isJsonObject()) {
                    JsonObject so = base(s.getAsJsonObject(), "Story");
                    so.addProperty("name", str(s.getAsJsonObject(), "name"));
                    so.addProperty("created", str(s.getAsJsonObject(), "created"));
                    stories.add(so);
                }
            }
            o.add("stories", stories);
        }
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Assignments, notifications, config

    private Reply assignments(JsonObject user) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("assignments")) {
            for (JsonElement l : e.getAsJsonObject().getAsJsonArray("links")) {
                if ("User".equals(str(l.getAsJsonObject(), "objectType"))
                        && str(user, "globalId").equals(str(l.getAsJsonObject(), "globalId"))) {
                    result.add(renderAssignment(e.getAsJsonObject(), false));
                    break;
                }
            }
        }
        return ok(result);
    }

    private JsonObject renderAssignment(JsonObject a, boolean nested) {
        JsonObject o = base(a, "Assignment");
        o.addProperty("name", str(a, "name"));
        if (a.has("note") && !a.get("note").isJsonNull()) o.addProperty("note", str(a, "note"));
        o.add("scheduleFrom", timeOrNull(a, "scheduleFrom"));
        o.add("scheduleTo", timeOrNull(a, "scheduleTo"));
        o.add("customColumns", nested ? new JsonArray() : arrayCopy(a, "customColumns"));
        if (nested) {
            return o;
        }
        if (a.has("folder")) o.add("folder", a.get("folder").deepCopy());
        JsonArray links = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("links")) {
            String type = str(e.getAsJsonObject(), "objectType");
            String gid = str(e.getAsJsonObject(), "globalId");
            JsonObject link = null;
            if ("User".equals(type)) {
                link = userRef(gid);
            } else if ("UploadedFile".equals(type)) {
                JsonElement f = get("files", gid);
                link = f.isJsonObject() ? renderFile(f.getAsJsonObject()) : null;
            } else if ("Story".equals(type)) {
                JsonElement s = get("stories", gid);
                if (s.isJsonObject()) {
                    link = base(s.getAsJsonObject(), "Story");
                    link.addProperty("name", str(s.getAsJsonObject(), "name"));
                }
            } else if ("Wire".equals(type)) {
                JsonElement w = get("wires", gid);
                if (w.isJsonObject()) {
                    link = base(w.getAsJsonObject(), "Wire");
                    for (String k : new String[]{"title", "priority", "source", "received"}) {
                        link.addProperty(k, str(w.getAsJsonObject(), k));
                    }
                }
            } else if ("Assignment".equals(type)) {
                JsonElement n = get("assignments", gid);
                link = n.isJsonObject() ? renderAssignment(n.getAsJsonObject(), true) : null;
            }
            if (link != null) links.add(link);
        }
        o.add("links", links);
        return o;
    }

    /**
     * New (linked to the user) or edited assignment: name, note, custom columns (matched by
     * name) and the file links, which replace the earlier file links.
     */
    private Reply updateAssignment(JsonObject user, JsonObject a, JsonObject body) {
        if (a == null) {
            a = create("assignments");
            JsonArray links = new JsonArray();
            links.add(link("User", str(user, "globalId")));
            a.add("links", links);
            a.add("customColumns", new JsonArray());
        }
        if (body.has("name") && !body.get("name").isJsonNull()) a.addProperty("name", body.get("name").getAsString());
        if (body.has("note")) a.add("note", body.get("note").deepCopy());
        if (body.has("customColumns")) {
            JsonArray cols = a.getAsJsonArray("customColumns");
            for (JsonElement e : body.getAsJsonArray("customColumns")) {
                JsonObject sent = e.getAsJsonObject();
                JsonObject col = null;
                for (JsonElement c : cols) {
                    if (str(c.getAsJsonObject(), "name").equals(str(sent, "name"))) col = c.getAsJsonObject();
                }
                if (col == null) {
                    col = new JsonObject();
                    cols.add(col);
                }
                for (String k : new String[]{"name", "label", "type", "value"}) {
                    col.addProperty(k, str(sent, k));
                }
            }
        }
        if (body.has("links")) {
            JsonArray links = new JsonArray();
            for (JsonElement e : a.getAsJsonArray("links")) {
                if (!"UploadedFile".equals(str(e.getAsJsonObject(), "objectType"))) links.add(e);
            }
            for (JsonElement gid : fileGids(body.getAsJsonArray("links"))) {
                links.add(link("UploadedFile", gid.getAsString()));
            }
            a.add("links", links);
        }
        a.addProperty("modified", now());
        return ok(renderAssignment(a, false));
    }

    private Reply notifications(JsonObject user, JsonObject body) {
        JsonObject filter = obj(body, "filter");
        boolean ascending = filter != null && bool(filter, "ascending");
        int limit = filter != null && filter.has("limit") ? filter.get("limit").getAsInt() : Integer.MAX_VALUE;
        String field = filter != null && filter.has("orderField") ? str(filter, "orderField") : "modified";
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : list("notifications")) {
            if (contains(e.getAsJsonObject().getAsJsonArray("to"), str(user, "userName"))) {
                mine.add(e.getAsJsonObject());
            }
        }
        Comparator<JsonObject> order = Comparator.comparing((JsonObject n) -> {
            Instant t = time(str(n, field));
            return t != null ? String.format("%020d", t.toEpochMilli()) : str(n, field);
        });
        mine.sort(ascending ? order : order.reversed());
        JsonArray result = new JsonArray();
        for (JsonObject n : mine.subList(0, Math.min(limit, mine.size()))) {
            result.add(renderNotification(n));
        }
        return ok(result);
    }

    private JsonObject renderNotification(JsonObject n) {
        JsonObject o = base(n, "NotificationMessage");
        o.addProperty("text", str(n, "text"));
        o.addProperty("type", str(n, "type"));
        o.addProperty("urgent", bool(n, "urgent"));
        JsonObject sender = new JsonObject();
        JsonObject u = userRef(str(n, "sender"));
        if (u != null) sender.add("user", u);
        o.add("sender", sender);
        o.add("links", arrayCopy(n, "links"));
        return o;
    }

    private Reply config(String query) {
        JsonObject config = obj(mData, "config");
        JsonObject result = new JsonObject();
        String wanted = null;
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("variables=")) wanted = URLDecoder.decode(kv.substring(10), StandardCharsets.UTF_8);
            }
        }
        for (Map.Entry<String, JsonElement> e : config.entrySet()) {
            if (wanted == null || Arrays.asList(wanted.split(",")).contains(e.getKey())) {
                result.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return ok(result);
    }

    // ------------------------------------------------------------------------------------------
    // Uploaded files

    private JsonObject renderFile(JsonObject f) {
        JsonObject o = base(f, "UploadedFile");
        for (String k : new String[]{"name", "type", "mimeType"}) {
            o.addProperty(k, str(f, k));
        }
        o.addProperty("size", f.has("size") ? f.get("size").getAsLong() : 0);
        return o;
    }

    private JsonArray fileLinks(JsonArray gids) {
        JsonArray links = new JsonArray();
        if (gids != null) {
            for (JsonElement gid : gids) {
                JsonElement f = get("files", gid.getAsString());
                if (f.isJsonObject()) links.add(renderFile(f.getAsJsonObject()));
            }
        }
        return links;
    }

    /** The globalIds of the known files among links sent as {objectType:"UploadedFile", globalId}. */
    private JsonArray fileGids(JsonArray links) {
        JsonArray gids = new JsonArray();
        if (links != null) {
            for (JsonElement e : links) {
                String gid = str(e.getAsJsonObject(), "globalId");
                if ("UploadedFile".equals(str(e.getAsJsonObject(), "objectType")) && get("files", gid).isJsonObject()
                        && !contains(gids, gid)) {
                    gids.add(gid);
                }
            }
        }
        return gids;
    }

    /** The record for a file whose content follows; type and MIME type come from its name. */
    private Reply newFile(JsonObject user, JsonObject body) {
        JsonObject f = create("files");
        String name = str(body, "name");
        String mime = URLConnection.guessContentTypeFromName(name);
        if (mime == null) mime = "application/octet-stream";
        String major = mime.substring(0, mime.indexOf('/')).toUpperCase(Locale.ROOT);
        f.addProperty("name", name);
        f.addProperty("mimeType", mime);
        f.addProperty("type", Arrays.asList("IMAGE", "VIDEO", "AUDIO").contains(major) ? major : "DOCUMENT");
        f.addProperty("size", 0);
        f.addProperty("createdBy", str(user, "globalId"));
        if (body.has("purpose")) f.add("purpose", body.get("purpose").deepCopy());
        f.addProperty("modified", now());
        return ok(renderFile(f));
    }

    /** DELETE UploadedFile/<numeric id>: the record and its content go. */
    private Reply deleteFile(String id) throws HttpError {
        for (JsonElement e : list("files")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("id").getAsString().equals(id)) {
                JsonObject rendered = renderFile(f);
                remove("files", f);
                mContent.remove(str(f, "globalId"));
                return ok(rendered);
            }
        }
        throw new HttpError(404, "No UploadedFile with id " + id);
    }

    private Reply uploadContent(JsonObject f, String contentType, byte[] body) throws HttpError {
        byte[] content = multipartFile(contentType, body);
        if (content == null) {
            throw new HttpError(400, "Expected multipart/form-data with a part named file");
        }
        mContent.put(str(f, "globalId"), content);
        f.addProperty("size", content.length);
        f.addProperty("modified", now());
        return ok(renderFile(f));
    }

    private Reply downloadContent(JsonObject f) throws HttpError {
        byte[] content = mContent.get(str(f, "globalId"));
        if (content == null) {
            throw new HttpError(404, "No content uploaded for " + str(f, "globalId"));
        }
        return new Reply(200, content, str(f, "mimeType").isEmpty() ? "application/octet-stream" : str(f, "mimeType"));
    }

    /** The bytes of the part named "file" of a multipart/form-data body, or null. */
    private static byte[] multipartFile(String contentType, byte[] body) {
        Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)\"?")
                .matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // A CRLF in front makes the first delimiter look like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length;
            if (headersStart + 1 >= data.length || (data[headersStart] == '-' && data[headersStart + 1] == '-')) {
                return null; // the closing delimiter
            }
            int headersEnd = indexOf(data, crlf2, headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"file\"").matcher(headers).find()) {
                return Arrays.copyOfRange(data, headersEnd + 4, next);
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------
    // State helpers

    private JsonArray list(String name) {
        if (!mData.has(name)) mData.add(name, new JsonArray());
        return mData.getAsJsonArray(name);
    }

    /** The object of the collection with this globalId, or JsonNull. */
    private JsonElement get(String collection, String gid) {
        JsonObject o = gid == null ? null : mIndex.get(collection).get(gid);
        return o == null ? JsonNull.INSTANCE : o;
    }

    private JsonObject find(String collection, String gid) throws HttpError {
        JsonElement o = get(collection, gid);
        if (!o.isJsonObject()) {
            throw new HttpError(404, "No " + collection + " object " + gid);
        }
        return o.getAsJsonObject();
    }

    /** A new object of the collection with a numeric id never used before and a fresh globalId. */
    private JsonObject create(String collection) {
        long id = mNextId.merge(collection, 1L, Long::sum);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("globalId", UUID.randomUUID().toString());
        list(collection).add(o);
        mIndex.get(collection).put(str(o, "globalId"), o);
        return o;
    }

    private void remove(String collection, JsonObject o) {
        list(collection).remove(o);
        mIndex.get(collection).remove(str(o, "globalId"));
    }

    /** id, globalId, modified and objectType, the members every object carries. */
    private static JsonObject base(JsonObject src, String objectType) {
        JsonObject o = new JsonObject();
        if (src.has("id")) o.add("id", src.get("id"));
        o.addProperty("globalId", str(src, "globalId"));
        if (src.has("modified")) o.addProperty("modified", str(src, "modified"));
        if (objectType != null) o.addProperty("objectType", objectType);
        return o;
    }

    private static JsonObject link(String objectType, String gid) {
        JsonObject o = new JsonObject();
        o.addProperty("objectType", objectType);
        o.addProperty("globalId", gid);
        return o;
    }

    private static JsonObject named(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject duration(JsonElement millis) {
        JsonObject o = new JsonObject();
        o.addProperty("millis", millis(millis));
        return o;
    }

    private static long millis(JsonElement e) {
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** A string member, "" when absent or null. */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        return o.get(key).getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray arrayCopy(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key).deepCopy() : new JsonArray();
    }

    private static boolean contains(JsonArray arr, String value) {
        return arr != null && arr.contains(new JsonPrimitive(value));
    }

    private static JsonElement timeOrNull(JsonObject o, String key) {
        return str(o, key).isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(str(o, key));
    }

    // ------------------------------------------------------------------------------------------
    // Time

    private String now() {
        return format(Instant.now());
    }

    private String format(Instant t) {
        return OUT.format(t.atZone(mZone));
    }

    /** The instant of a timestamp the app or the data file wrote, or null for "" or garbage. */
    private Instant time(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            TemporalAccessor t = IN.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
            return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toInstant()
                    : ((LocalDateTime) t).atZone(mZone).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Turns the data file's relative times (see RELATIVE_NOW, RELATIVE_DAY) into timestamps. */
    private void resolveTimes(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                String resolved = relative(m.getValue());
                if (resolved != null) m.setValue(new JsonPrimitive(resolved));
                else resolveTimes(m.getValue());
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                String resolved = relative(a.get(i));
                if (resolved != null) a.set(i, new JsonPrimitive(resolved));
                else resolveTimes(a.get(i));
            }
        }
    }

    private String relative(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        Matcher now = RELATIVE_NOW.matcher(e.getAsString());
        if (now.matches()) {
            ZonedDateTime t = mLoadTime;
            if (now.group(1) != null) {
                ChronoUnit unit = "m".equals(now.group(2)) ? ChronoUnit.MINUTES
                        : "h".equals(now.group(2)) ? ChronoUnit.HOURS : ChronoUnit.DAYS;
                t = t.plus(Long.parseLong(now.group(1)), unit);
            }
            return OUT.format(t);
        }
        Matcher day = RELATIVE_DAY.matcher(e.getAsString());
        if (day.matches()) {
            LocalDate d = mLoadTime.toLocalDate().plusDays(day.group(1) == null ? 0 : Long.parseLong(day.group(1)));
            LocalTime time = LocalTime.of(Integer.parseInt(day.group(2)), Integer.parseInt(day.group(3)));
            return OUT.format(d.atTime(time).atZone(mZone));
        }
        return null;
    }
}
