/*
 * Stand-in for the app server app_server_android.php, which can't be had. A small HTTP server on
 * 127.0.0.1 that answers POST /app_server_android.php by its rtype (form-encoded, or multipart with
 * the file in ptd_upload_file) from an in-memory store loaded from stubs/server/seed.json, keeps what
 * the app saves, and serves GET files (videos, thumbnails, /app_backgrounds/, progress photos,
 * attachments) from stubs/server/files plus whatever was uploaded.
 * Start on its own: java -cp <classes>:<class path> appserver.AppServer [port] [seed file]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private static final String[] FOOD = {"breakfast", "snack1", "lunch", "snack2", "supper", "water", "tea", "coffee", "other_drinks", "training"};
    private static final String[] ADHERENCE = {"meal1", "meal2", "meal3", "meal4", "meal5", "meal6", "drink"};

    private final JSONObject db;
    private final File filesDir;
    private final Map<String, Integer> tokens = new HashMap<>();      // token -> user id
    private final Map<String, Integer> lastClient = new HashMap<>();  // token -> client last acted for
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private int nextId = 10000;
    private HttpServer server;
    private ExecutorService executor;

    public static AppServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("fitness.server.seed", "stubs/server/seed.json")),
                new File(System.getProperty("fitness.server.files", "stubs/server/files")));
    }

    public static AppServer start(int port, File seed, File filesDir) throws IOException {
        AppServer s = new AppServer(seed, filesDir);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        AppServer s = args.length > 1
                ? start(port, new File(args[1]), new File(System.getProperty("fitness.server.files", "stubs/server/files")))
                : start(port);
        System.out.println(s.baseUrl());
    }

    // ---- the store: the seed with day offsets turned into dates ----

    private AppServer(File seed, File filesDir) throws IOException {
        this.filesDir = filesDir;
        try {
            db = new JSONObject(new String(Files.readAllBytes(seed.toPath()), UTF_8));
            for (JSONObject e : all("events")) {
                String[] hm = e.getString("at").split(":");
                long t = at(e.getInt("day_offset"), Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                e.put("time", t).put("check_in_time", e.optBoolean("checked_in") ? t : 0);
            }
            JSONArray rows = new JSONArray();
            for (JSONObject r : all("records")) {
                long t = at(r.getInt("day_offset"), 18, 0);
                JSONObject v = r.getJSONObject("values");
                for (String setId : keys(v)) {
                    rows.put(record(r.getInt("client_id"), r.getString("type"), r.getString("id"), t, setId, v.getString(setId)));
                }
            }
            db.put("records", rows);
            for (JSONObject n : all("notes")) n.put("time", at(n.getInt("day_offset"), 18, 5));
            for (JSONObject p : all("photos")) p.put("date", Long.toString(at(p.getInt("day_offset"), 9, 0)));
            for (String book : new String[]{"food_diaries", "adherence_charts"}) {
                JSONObject books = db.getJSONObject(book);
                for (String id : keys(books)) {
                    for (JSONObject d : list(books.getJSONArray(id))) {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DAY_OF_MONTH, d.getInt("day_offset"));
                        d.remove("day_offset");
                        d.put("day", "" + c.get(Calendar.DAY_OF_MONTH)).put("month", "" + (c.get(Calendar.MONTH) + 1)).put("year", "" + c.get(Calendar.YEAR));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad seed " + seed + ": " + e);
        }
    }

    private static long at(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    private static SimpleDateFormat schedFormat() {
        return new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss a", Locale.ENGLISH);
    }

    private static String dateString(long seconds) {
        return schedFormat().format(new Date(seconds * 1000L));
    }

    private JSONObject record(int clientId, String type, String id, long saveTime, String setId, String value) throws JSONException {
        return new JSONObject().put("client_id", clientId).put("type", type).put("id", id).put("save_time", saveTime)
                .put("set_id", setId).put("record", value).put("record_id", "" + nextId++);
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private List<JSONObject> all(String key) throws JSONException {
        return list(db.getJSONArray(key));
    }

    private List<JSONObject> where(String key, Predicate<JSONObject> p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(key)) if (p.test(o)) out.add(o);
        return out;
    }

    private JSONObject user(int id) throws JSONException {
        List<JSONObject> u = where("users", o -> o.optInt("id") == id);
        return u.isEmpty() ? null : u.get(0);
    }

    private JSONArray people(JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject t = user(ids.getInt(i));
            out.put(new JSONObject().put("user_id", "" + t.getInt("id")).put("first_name", t.getString("first_name")).put("surname", t.getString("surname")));
        }
        return out;
    }

    // ---- records and notes of one exercise or extra ----

    private JSONObject item(String type, String id) throws JSONException {
        JSONObject o = db.getJSONObject(type.equals("extra") ? "extras" : "exercises").optJSONObject(id);
        return o != null ? o : new JSONObject().put("name", "").put("recordsets", new JSONArray());
    }

    /** The saves of one item for one client, newest first: save time -> (set id -> row). */
    private TreeMap<Long, Map<String, JSONObject>> saves(int clientId, String type, String id) throws JSONException {
        TreeMap<Long, Map<String, JSONObject>> out = new TreeMap<>((a, b) -> Long.compare(b, a));
        for (JSONObject r : where("records", r -> r.optInt("client_id") == clientId && r.optString("type").equals(type) && r.optString("id").equals(id))) {
            out.computeIfAbsent(r.getLong("save_time"), k -> new HashMap<>()).put(r.getString("set_id"), r);
        }
        return out;
    }

    /** {"<set_id>": {record, record_id}} holding every record set of the item, as the app requires. */
    private String recordsText(JSONArray sets, Map<String, JSONObject> rows) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject s : list(sets)) {
            JSONObject r = rows.get(s.getString("set_id"));
            out.put(s.getString("set_id"), new JSONObject().put("record", r == null ? "" : r.getString("record"))
                    .put("record_id", r == null ? "0" : r.getString("record_id")));
        }
        return out.toString();
    }

    private List<JSONObject> notes(int clientId, String type, String id) throws JSONException {
        List<JSONObject> out = where("notes", n -> n.optInt("client_id") == clientId && n.optString("type").equals(type) && n.optString("id").equals(id));
        out.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return out;
    }

    /** Fills recordsets, last_record and last_record_note of a program entry or tracking item. */
    private JSONObject withLast(JSONObject o, int clientId, String type, String id) throws JSONException {
        JSONObject def = item(type, id);
        JSONArray sets = def.getJSONArray("recordsets");
        TreeMap<Long, Map<String, JSONObject>> saves = saves(clientId, type, id);
        JSONObject last = new JSONObject().put("time", "0").put("time_string", "").put("records", "{}");
        if (!saves.isEmpty()) {
            long t = saves.firstKey();
            last.put("time", "" + t).put("time_string", dateString(t)).put("records", recordsText(sets, saves.get(t)));
        }
        List<JSONObject> notes = notes(clientId, type, id);
        JSONObject note = new JSONObject().put("date", "0").put("date_string", "").put("note", "");
        if (!notes.isEmpty()) {
            long t = notes.get(0).getLong("time");
            note.put("date", "" + t).put("date_string", dateString(t)).put("note", notes.get(0).getString("note"));
        }
        return o.put("name", def.getString("name")).put("custom", def.optString("custom", "0")).put("custom_vid", def.optString("custom_vid", "0"))
                .put("recordsets", sets).put("last_record", last).put("last_record_note", note);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (ex.getRequestMethod().equals("POST") && path.equals("/app_server_android.php")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Map<String, String> p = new HashMap<>();
                byte[] file = ctype.startsWith("multipart/form-data") ? multipart(body, ctype, p) : form(new String(body, UTF_8), p);
                String host = ex.getRequestHeaders().getFirst("Host");
                String reply = answer(p, file, host != null ? "http://" + host : baseUrl());
                send(ex, 200, "application/json; charset=UTF-8", reply.getBytes(UTF_8));
            } else if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")) {
                String name = path.replaceFirst("^/+", "");
                byte[] data = uploads.get(name);
                File f = new File(filesDir, name).getCanonicalFile();
                if (data == null && f.isFile() && f.getPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    data = Files.readAllBytes(f.toPath());
                }
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else send(ex, 200, mime(name), data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(data);
        }
    }

    private static String mime(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static byte[] form(String body, Map<String, String> p) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            p.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return null;
    }

    /** Fills p with the text fields and ptd_upload_file's file name; returns that file's bytes. */
    private static byte[] multipart(byte[] body, String ctype, Map<String, String> p) {
        String boundary = "--" + ctype.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
        byte[] file = null;
        Pattern nameP = Pattern.compile("[; ]name=\"([^\"]*)\""), fileP = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = nameP.matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher f = fileP.matcher(part.substring(0, h));
            if (f.find() && n.group(1).equals("ptd_upload_file")) {
                file = value.getBytes(ISO_8859_1);
                p.put("ptd_upload_file", f.group(1));
            } else {
                p.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return file;
    }

    // ---- the protocol: one answer per rtype ----

    private synchronized String answer(Map<String, String> p, byte[] file, String base) throws JSONException {
        String rtype = String.valueOf(p.get("rtype"));
        if (rtype.equals("auth")) return auth(p);
        String token = String.valueOf(p.get("token"));
        Integer owner = tokens.get(token);
        int uid = toInt(p.get("uid"));
        if (owner == null || owner != uid) {
            return rtype.equals("foodSave") || rtype.equals("adherenceSave") ? "[\"prob\",\"noauth\"]" : errors("device_problem").toString();
        }
        if (p.containsKey("cuid")) lastClient.put(token, toInt(p.get("cuid")));
        int cuid = toInt(p.get("cuid"));
        JSONObject ok = new JSONObject().put("status", "success");
        switch (rtype) {
            case "regGCMId":
                user(uid).put("gcm_regid", p.get("regid"));
                return ok.toString();
            case "client_list": {
                JSONArray clients = new JSONArray();
                for (JSONObject c : all("users")) {
                    if (("," + c.getJSONArray("trainers").join(",") + ",").contains("," + uid + ",")) {
                        clients.put(new JSONObject().put("name", c.getString("first_name") + " " + c.getString("surname")).put("id", "" + c.getInt("id")));
                    }
                }
                return (clients.length() == 0 ? errors("no_clients") : errors()).put("clients", clients.toString())
                        .put("trainers", people(user(uid).getJSONArray("trainers")).toString()).toString();
            }
            case "getClientData":
                return clientData(cuid, toInt(p.get("truid")), base).toString();
            case "checkIn":
                for (JSONObject e : where("events", e -> e.optString("event_id").equals(p.get("event_id")))) {
                    e.put("check_in_time", parseSched(p.get("check_in_time_string")));
                }
                return ok.toString();
            case "getProgram": {
                JSONObject prog = db.getJSONObject("programs").optJSONObject(String.valueOf(p.get("phase_id")));
                if (prog == null) return errors("no_program").toString();
                JSONArray entries = new JSONArray();
                List<String> entryIds = new ArrayList<>();
                for (JSONObject e : list(prog.getJSONArray("entries"))) {
                    entries.put(withLast(new JSONObject(e.toString()), cuid, "exercise", e.getString("exercise_id")));
                    entryIds.add(e.getString("entry_id"));
                }
                JSONArray overrides = new JSONArray(where("overrides", o -> entryIds.contains(o.optString("entry_id"))));
                return errors().put("title", prog.getString("title")).put("sections", prog.getJSONArray("sections").toString())
                        .put("entries", entries.toString()).put("overrides", overrides.toString()).toString();
            }
            case "getResults": {
                String type = p.containsKey("extraId") ? "extra" : "exercise";
                String id = String.valueOf(p.get(type + "Id"));
                JSONArray sets = item(type, id).getJSONArray("recordsets");
                JSONArray records = new JSONArray(), notes = new JSONArray();
                for (Map.Entry<Long, Map<String, JSONObject>> s : saves(cuid, type, id).entrySet()) {
                    records.put(new JSONObject().put("time_string", dateString(s.getKey())).put("save_time", "" + s.getKey())
                            .put("records", recordsText(sets, s.getValue())));
                }
                for (JSONObject n : notes(cuid, type, id)) {
                    notes.put(new JSONObject().put("date_string", dateString(n.getLong("time"))).put("note", n.getString("note")));
                }
                return errors().put("recordsets", sets.toString()).put("notes", notes.toString()).put("records", records.toString()).toString();
            }
            case "getResultsTracking": {
                JSONObject sheet = db.getJSONObject("tracking_sheets").optJSONObject(String.valueOf(p.get("sheet_id")));
                if (sheet == null) return errors("no_sheet").toString();
                int client = sheet.getInt("client_id");
                lastClient.put(token, client);
                JSONArray items = new JSONArray();
                for (JSONObject it : list(sheet.getJSONArray("items"))) {
                    JSONObject def = item(it.getString("type"), it.getString("id"));
                    items.put(withLast(new JSONObject().put("id", it.getString("id")).put("type", it.getString("type"))
                            .put("preset_id", def.optString("preset_id")), client, it.getString("type"), it.getString("id")));
                }
                JSONObject c = user(client);
                return errors().put("tracking_items", items.toString())
                        .put("extra_client_data", new JSONObject().put("sex", c.optString("sex")).put("dob", c.optString("dob", "0")).toString()).toString();
            }
            case "saveTrackingRecord": {
                String type = String.valueOf(p.get("type"));
                String id = type.equals("extra") ? p.get("extra_id") : p.get("exercise_id");
                db.getJSONArray("records").put(record(recordClient(p, token, uid), type, id, Long.parseLong(p.get("save_time")), p.get("set_id"), p.get("record")));
                return ok.toString();
            }
            case "uploadTrackingNote": {
                String type = String.valueOf(p.get("type"));
                String id = type.equals("extra") ? p.get("extra_id") : p.get("exercise_id");
                db.getJSONArray("notes").put(new JSONObject().put("client_id", toInt(p.get("client_id"))).put("type", type).put("id", id)
                        .put("time", new Date().getTime() / 1000L).put("note", p.get("content")));
                return ok.toString();
            }
            case "food":
            case "adherence": {
                boolean food = rtype.equals("food");
                JSONObject d = day(food, p, false);
                if (d == null) return errors("no_diary").toString();
                return errors().put(food ? "diary_data" : "adherance_chart_data", d.toString()).toString();
            }
            case "foodSave":
            case "adherenceSave": {
                boolean food = rtype.equals("foodSave");
                JSONObject d = day(food, p, true);
                if (d == null) return "[\"prob\",\"not saved\"]";
                for (String k : food ? FOOD : ADHERENCE) {
                    String v = p.get(k.equals("other_drinks") ? "otherDrinks" : k);
                    d.put(k, v == null ? "" : v);
                }
                return "[\"ok\",\"correct\"]";
            }
            case "getProgressPhotos": {
                JSONArray photos = new JSONArray();
                for (JSONObject ph : where("photos", ph -> ph.optInt("client_id") == cuid)) {
                    photos.put(new JSONObject().put("name", ph.getString("name")).put("date", ph.getString("date"))
                            .put("filename", ph.getString("filename")).put("url", base + "/progress_photos/" + ph.getString("filename")));
                }
                return errors().put("photos", photos.toString()).toString();
            }
            case "uploadProgressPhoto":
            case "uploadCompVideo": {
                if (file == null) return errors("no_file").toString();
                if (rtype.equals("uploadCompVideo")) {
                    uploads.put("comp_videos/compVideo" + p.get("exercise_id") + "c" + cuid + ".mp4", file);
                } else {
                    String name = p.get("ptd_upload_file");
                    String filename = "photo" + cuid + "_" + nextId++ + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg");
                    uploads.put("progress_photos/" + filename, file);
                    db.getJSONArray("photos").put(new JSONObject().put("client_id", cuid).put("name", String.valueOf(p.get("name")))
                            .put("date", String.valueOf(p.get("date"))).put("filename", filename));
                }
                return "{\"errors\":[]}\n";
            }
            default:
                return errors("unknown_rtype").toString();
        }
    }

    private static JSONObject errors(String... codes) throws JSONException {
        return new JSONObject().put("errors", new JSONArray(java.util.Arrays.asList(codes)).toString());
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseSched(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : schedFormat().parse(s).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    private String auth(Map<String, String> p) throws JSONException {
        JSONObject reply = new JSONObject().put("user_id", "0").put("token", "").put("type", "").put("trainers", "[]").put("colors", "notset");
        String email = String.valueOf(p.get("email")).trim(), password = String.valueOf(p.get("password"));
        for (JSONObject u : all("users")) {
            if (!email.isEmpty() && u.getString("email").equalsIgnoreCase(email) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.getInt("id"));
                JSONArray trainers = u.getJSONArray("trainers");
                // The colours of the app's own trainer, else the trainer's own, else the client's first trainer's.
                JSONObject colorsOf = toInt(p.get("app_of_trainer_id")) > 0 ? user(toInt(p.get("app_of_trainer_id")))
                        : u.getString("type").equals("trainer") || trainers.length() == 0 ? u : user(trainers.getInt(0));
                JSONObject colors = colorsOf == null ? null : colorsOf.optJSONObject("colors");
                reply.put("user_id", "" + u.getInt("id")).put("token", token).put("type", u.getString("type"))
                        .put("trainers", people(trainers).toString()).put("colors", colors == null ? "notset" : colors.toString());
            }
        }
        return reply.toString();
    }

    private JSONObject clientData(int cuid, int truid, String base) throws JSONException {
        JSONObject c = user(cuid);
        if (c == null) return errors("no_client");
        List<JSONObject> events = where("events", e -> e.optInt("client_id") == cuid && e.optInt("trainer_id") == truid);
        events.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        JSONArray schedule = new JSONArray();
        for (JSONObject e : events) {
            schedule.put(new JSONObject().put("title", e.getString("title")).put("type", e.getString("type"))
                    .put("date_string", dateString(e.getLong("time"))).put("notes", e.optString("notes"))
                    .put("event_id", e.getString("event_id")).put("scheduled_id", e.optString("scheduled_id", "0"))
                    .put("prog_num", e.optString("prog_num", "0")).put("check_in_time", "" + e.getLong("check_in_time"))
                    .put("attachment_type", e.optString("attachment_type"))
                    .put("file_path", e.has("file") ? base + "/" + e.getString("file") : ""));
        }
        JSONArray texts = new JSONArray();
        for (JSONObject t : where("text_attachments", t -> t.optInt("client_id") == cuid)) {
            texts.put(new JSONObject().put("id", t.getString("id")).put("title", t.getString("title")).put("content", t.getString("content")));
        }
        String fd = c.optString("food_diary_id", "0"), ac = c.optString("adherance_chart_id", "0");
        JSONArray food = db.getJSONObject("food_diaries").optJSONArray(fd), adherence = db.getJSONObject("adherence_charts").optJSONArray(ac);
        return errors().put("client_name", c.getString("first_name") + " " + c.getString("surname"))
                .put("schedule", schedule.toString()).put("text_attachments", texts.toString())
                .put("food_diary_id", fd).put("adherance_chart_id", ac).put("results_tracking_id", c.optString("results_tracking_id", "0"))
                .put("food_diary", food == null ? "[]" : food.toString()).put("adherance_chart", adherence == null ? "[]" : adherence.toString());
    }

    /** The diary or chart entry for the request's day (a blank one when absent, kept if add); null for an unknown book. */
    private JSONObject day(boolean food, Map<String, String> p, boolean add) throws JSONException {
        JSONArray book = db.getJSONObject(food ? "food_diaries" : "adherence_charts").optJSONArray(String.valueOf(p.get(food ? "food_diary_id" : "adherance_chart_id")));
        if (book == null) return null;
        String day = "" + toInt(p.get("day")), month = "" + toInt(p.get("month")), year = "" + toInt(p.get("year"));
        for (JSONObject d : list(book)) {
            if (d.optString("day").equals(day) && d.optString("month").equals(month) && d.optString("year").equals(year)) return d;
        }
        JSONObject d = new JSONObject().put("day", day).put("month", month).put("year", year);
        for (String k : food ? FOOD : ADHERENCE) d.put(k, "");
        if (add) book.put(d);
        return d;
    }

    /** The client a record belongs to: a program entry's client, else whom this login last acted for, else the user. */
    private int recordClient(Map<String, String> p, String token, int uid) throws JSONException {
        JSONObject programs = db.getJSONObject("programs");
        for (String id : keys(programs)) {
            for (JSONObject e : list(programs.getJSONObject(id).getJSONArray("entries"))) {
                if (e.getString("entry_id").equals(p.get("entry_id"))) return programs.getJSONObject(id).getInt("client_id");
            }
        }
        return lastClient.getOrDefault(token, uid);
    }
}
