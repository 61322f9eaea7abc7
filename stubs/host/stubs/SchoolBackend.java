// Stand-in for the school's backend (HTTPS, state in memory), used by the tests and the start command; not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.time.temporal.WeekFields;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school backend the app talks to (see the protocol notes), as one HTTPS server on 127.0.0.1 that routes by path.
 * State lives in memory and starts from the seed file (stubs/seed.json, "@..." dates resolved at load time).
 *
 * <p>One server per JVM. Robolectric loads this class once per sandbox, so the "started" flag is a System
 * property, and the copy of the class that serves registers a JMX bean: the static accessors of every copy go
 * through that bean, so tests in any sandbox see and change the one live state. Only JDK types cross it.
 */
public final class SchoolBackend {
  private static final String STARTED = "backend.started";
  private static final String BEAN = "stubs:type=SchoolBackend";
  private static final String[] CALL_SIGNATURE = {String.class.getName(), Object[].class.getName()};
  private static final Set<String> INTERNAL = Set.of("Town", "archive", "modified", "usersID");
  private static final String[] ROW_KINDS = {"messages", "contacts", "sites", "info", "news", "keydates", "buttons"};
  private static final SecureRandom RANDOM = new SecureRandom();

  private SchoolBackend() {}

  // ---------------------------------------------------------------- public API (any sandbox's copy)

  /** Starts the server once per JVM (later calls do nothing) and loads the seed. */
  public static void start() {
    synchronized (System.getProperties()) {
      if (System.getProperty(STARTED) != null) return;
      try {
        int port = Integer.getInteger("backend.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", SchoolBackend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
          Thread t = new Thread(r, "school-backend");
          t.setDaemon(true);
          return t;
        }));
        synchronized (SchoolBackend.class) { load(); }
        // the server's dispatcher thread inherits "daemon" from the thread that starts it
        Thread starter = new Thread(server::start, "school-backend-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Control(), new ObjectName(BEAN));
        System.setProperty(STARTED, "127.0.0.1:" + port);
      } catch (Exception e) {
        throw new IllegalStateException("school backend stand-in did not start: " + e, e);
      }
    }
  }

  /** All state back to the seed: seed reloaded (dates anew), no users, next user "U1", no notice. */
  public static void reset() { call("reset"); }

  /** The pushid kept for a user, or null for an unknown user. */
  public static String pushIdOf(String usersID) { return (String) call("pushIdOf", usersID); }

  /** The sids of a user's schools in the order they were added (empty for an unknown user). */
  @SuppressWarnings("unchecked")
  public static List<String> schoolsOf(String usersID) { return (List<String>) call("schoolsOf", usersID); }

  /** What /sendmessage.php stored, oldest first: keys messageID, schoolID, to, message, ts, image. */
  @SuppressWarnings("unchecked")
  public static List<Map<String, String>> sentMessages() { return (List<Map<String, String>>) call("sentMessages"); }

  /** Sets the notice sync hands out; a null title removes it. */
  public static void setNotice(String title, String text) { call("setNotice", title, text); }

  public static void setLatestVersion(int v) { call("setLatestVersion", v); }

  private static Object call(String op, Object... args) {
    if (System.getProperty(STARTED) == null) throw new IllegalStateException("SchoolBackend.start() was not called");
    try {
      return ManagementFactory.getPlatformMBeanServer()
          .invoke(new ObjectName(BEAN), "call", new Object[] {op, args}, CALL_SIGNATURE);
    } catch (RuntimeMBeanException e) {
      throw e.getTargetException();
    } catch (MBeanException e) {
      throw new IllegalStateException(e.getTargetException());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The JVM-wide door to the serving copy's state (a standard MBean: JDK types in and out). */
  public interface ControlMBean {
    Object call(String op, Object[] args);
  }

  public static final class Control implements ControlMBean {
    @Override public Object call(String op, Object[] a) {
      synchronized (SchoolBackend.class) {
        switch (op) {
          case "reset": load(); return null;
          case "pushIdOf": { User u = users.get((String) a[0]); return u == null ? null : u.pushid; }
          case "schoolsOf": { User u = users.get((String) a[0]); return u == null ? new ArrayList<String>() : new ArrayList<>(u.schools.keySet()); }
          case "sentMessages": {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> m : sent) copy.add(new LinkedHashMap<>(m));
            return copy;
          }
          case "setNotice": notice = a[0] == null ? null : new String[] {(String) a[0], a[1] == null ? "" : (String) a[1]}; return null;
          case "setLatestVersion": latestVersion = (Integer) a[0]; return null;
          default: throw new IllegalArgumentException("unknown operation " + op);
        }
      }
    }
  }

  // ---------------------------------------------------------------- state (of the serving copy)

  private static final class User {
    final String id, hash, mobile; // mobile: the one the user was made with
    String pushid;
    final Map<String, String> schools = new LinkedHashMap<>(); // sid -> the mobile it was added with
    final Map<String, JSONObject> contact = new HashMap<>(); // sid -> {Forename, Surname, Email, Mobile}

    User(String id, String hash, String mobile, String pushid) {
      this.id = id; this.hash = hash; this.mobile = mobile; this.pushid = pushid;
    }
  }

  private static volatile File seedFile;
  private static final List<JSONObject> schools = new ArrayList<>();
  private static final List<JSONObject> parents = new ArrayList<>();
  private static final List<JSONObject> students = new ArrayList<>();
  private static final Map<String, List<JSONObject>> rows = new LinkedHashMap<>();
  private static final Map<String, User> users = new LinkedHashMap<>();
  private static final List<Map<String, String>> sent = new ArrayList<>();
  private static int nextUser;
  private static int latestVersion;
  private static String[] notice;

  private static void load() {
    try {
      seedFile = new File(System.getProperty("backend.seed", "stubs/seed.json")).getAbsoluteFile();
      ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
      JSONObject seed = (JSONObject) resolve(new JSONObject(Files.readString(seedFile.toPath())), now);
      for (List<?> l : Arrays.asList(schools, parents, students, sent)) l.clear();
      rows.clear();
      users.clear();
      nextUser = 1;
      notice = null;
      latestVersion = seed.optInt("latestVersion", 114);
      for (JSONObject school : list(seed.getJSONArray("schools"))) {
        JSONObject banner = school.getJSONObject("BannerText");
        for (JSONObject item : list(banner.getJSONArray("content"))) {
          item.put("Start", Long.parseLong(item.getString("Start")));
          item.put("Stop", Long.parseLong(item.getString("Stop")));
        }
        school.put("BannerText", banner.toString());
        schools.add(school);
      }
      parents.addAll(list(seed.getJSONArray("parents")));
      for (JSONObject student : list(seed.getJSONArray("students"))) {
        student.put("marks", marks(student.getJSONArray("marks")));
        students.add(student);
      }
      for (String kind : ROW_KINDS) {
        List<JSONObject> kindRows = list(seed.optJSONArray(kind));
        for (JSONObject row : kindRows) row.put("modified", now.toEpochSecond());
        rows.put(kind, kindRows);
      }
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("cannot load seed " + seedFile + ": " + e, e);
    }
  }

  /** Seed marks [{"day":secs,"AM":{..},"PM":{..}}] -> {"<day secs>":{"AM":{..,"markts"},..}}. */
  private static JSONObject marks(JSONArray seedMarks) throws JSONException {
    JSONObject out = new JSONObject();
    for (JSONObject m : list(seedMarks)) {
      String day = m.getString("day");
      LocalDate date = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(Long.parseLong(day)), ZoneId.systemDefault()).toLocalDate();
      JSONObject entry = new JSONObject();
      for (String session : new String[] {"AM", "PM"}) {
        JSONObject mark = m.optJSONObject(session);
        if (mark == null) continue;
        LocalTime at = session.equals("AM") ? LocalTime.of(9, 0) : LocalTime.of(13, 30);
        if (!mark.has("markts")) mark.put("markts", String.valueOf(secs(date, at)));
        entry.put(session, mark);
      }
      out.put(day, entry);
    }
    return out;
  }

  // ---------------------------------------------------------------- relative dates in the seed

  private static final Pattern NOW = Pattern.compile("@now(?:([+-]\\d+)([dhm]))?");
  private static final Pattern DAY = Pattern.compile("@day([+-]\\d+)?(?: (\\d{1,2}:\\d{2}))?");
  private static final Pattern WEEK = Pattern.compile("@week:(Mon|Tue|Wed|Thu|Fri)(?: (\\d{1,2}:\\d{2}))?");
  private static final Pattern MONTH = Pattern.compile("@month([+-]\\d+):(\\d{1,2})(?: (\\d{1,2}:\\d{2}))?");
  private static final List<String> WEEKDAYS = Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri");

  /** Every string "@..." in the tree becomes epoch seconds (a digit string). */
  private static Object resolve(Object value, ZonedDateTime now) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject o = (JSONObject) value;
      for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
        String k = keys.next();
        o.put(k, resolve(o.get(k), now));
      }
    } else if (value instanceof JSONArray) {
      JSONArray a = (JSONArray) value;
      for (int i = 0; i < a.length(); i++) a.put(i, resolve(a.get(i), now));
    } else if (value instanceof String && ((String) value).startsWith("@")) {
      return String.valueOf(when((String) value, now));
    }
    return value;
  }

  static long when(String s, ZonedDateTime now) {
    LocalDate today = now.toLocalDate();
    Matcher m;
    if ((m = NOW.matcher(s)).matches()) {
      if (m.group(1) == null) return now.toEpochSecond();
      long n = Long.parseLong(m.group(1));
      String unit = m.group(2);
      return (unit.equals("d") ? now.plusDays(n) : unit.equals("h") ? now.plusHours(n) : now.plusMinutes(n)).toEpochSecond();
    }
    if ((m = DAY.matcher(s)).matches()) {
      return secs(today.plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))), time(m.group(2)));
    }
    if ((m = WEEK.matcher(s)).matches()) {
      // the week as the app's Calendar sees it: it begins on the locale's first day (Sunday in en-US)
      LocalDate first = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()));
      LocalDate monday = first.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
      return secs(monday.plusDays(WEEKDAYS.indexOf(m.group(1))), time(m.group(2)));
    }
    if ((m = MONTH.matcher(s)).matches()) {
      int day = Integer.parseInt(m.group(2));
      if (day < 1 || day > 28) throw new IllegalArgumentException("seed: use days 1..28 in " + s);
      return secs(today.withDayOfMonth(1).plusMonths(Long.parseLong(m.group(1))).withDayOfMonth(day), time(m.group(3)));
    }
    throw new IllegalArgumentException("seed: unknown relative date " + s);
  }

  private static LocalTime time(String hhmm) {
    return hhmm == null ? LocalTime.MIDNIGHT : LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
  }

  private static long secs(LocalDate date, LocalTime time) {
    return date.atTime(time).atZone(ZoneId.systemDefault()).toEpochSecond();
  }

  // ---------------------------------------------------------------- HTTP

  private static void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/logos/")) {
        logo(ex, path.substring("/logos/".length()));
        return;
      }
      Form f = Form.read(ex);
      JSONObject answer;
      synchronized (SchoolBackend.class) {
        switch (path) {
          case "/findschools.php": answer = findSchools(f); break;
          case "/incomingAddEditSchools.php": answer = addEditSchools(f); break;
          case "/sync.php": answer = sync(f); break;
          case "/sendmessage.php": answer = sendMessage(f); break;
          case "/contactData.php": answer = contactData(f); break;
          case "/getArchivedData.php": answer = archivedData(f); break;
          default: answer = null;
        }
      }
      if (answer == null) send(ex, 404, "application/json; charset=utf-8", "{\"ERROR\":\"Unknown request\"}".getBytes(StandardCharsets.UTF_8));
      else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Throwable t) { // answer something: an exception here would leave the client waiting
      t.printStackTrace();
      try {
        send(ex, 500, "application/json; charset=utf-8", ("{\"ERROR\":" + JSONObject.quote(String.valueOf(t)) + "}").getBytes(StandardCharsets.UTF_8));
      } catch (IOException ignored) {
        // the client is gone
      }
    } finally {
      ex.close();
    }
  }

  private static void logo(HttpExchange ex, String name) throws IOException {
    File file = new File(seedFile.getParentFile(), "logos/" + name);
    if (!name.matches("[A-Za-z0-9_-]+\\.png") || !file.isFile()) {
      send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    } else {
      send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(body); }
  }

  /** The request's fields: multipart/form-data (OkHttp, curl -F), url-encoded body or query; a missing field is "". */
  private static final class Form {
    final Map<String, String> fields = new HashMap<>();
    final Map<String, Integer> fileSizes = new HashMap<>();

    String get(String name) { return fields.getOrDefault(name, ""); }

    static Form read(HttpExchange ex) throws IOException {
      Form form = new Form();
      byte[] body = ex.getRequestBody().readAllBytes();
      form.urlEncoded(ex.getRequestURI().getRawQuery());
      String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
      if (type.startsWith("multipart/") && boundary.find()) form.multipart(body, boundary.group(1));
      else form.urlEncoded(new String(body, StandardCharsets.UTF_8));
      return form;
    }

    private void multipart(byte[] body, String boundary) {
      String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
      for (String part : text.split("--" + Pattern.quote(boundary))) {
        int split = part.indexOf("\r\n\r\n");
        if (split < 0) continue;
        String headers = part.substring(0, split);
        String value = part.substring(split + 4);
        if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
        Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
        if (!name.find()) continue;
        if (headers.contains("filename=")) fileSizes.put(name.group(1), value.length());
        else fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      }
    }

    private void urlEncoded(String s) {
      if (s == null) return;
      for (String kv : s.split("&")) {
        if (kv.isEmpty()) continue;
        int i = kv.indexOf('=');
        fields.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
  }

  // ---------------------------------------------------------------- endpoints (called holding the class lock)

  private static JSONObject findSchools(Form f) throws JSONException {
    String search = f.get("search").trim().toLowerCase(Locale.ROOT);
    JSONArray found = new JSONArray();
    for (JSONObject s : schools) {
      String name = s.getString("SchoolName");
      String town = s.optString("Town");
      if (!search.isEmpty() && (name.toLowerCase(Locale.ROOT).contains(search) || town.toLowerCase(Locale.ROOT).contains(search))) {
        found.put(new JSONObject().put("sid", s.getString("SchoolID")).put("name", name).put("town", town));
      }
    }
    return new JSONObject().put("schools", found);
  }

  private static JSONObject addEditSchools(Form f) throws JSONException {
    String apicall = f.get("apicall");
    JSONObject answer = new JSONObject().put("incomingAddEditSchools", apicall).put("ERROR", "");
    String sid = f.get("sid");
    if (apicall.equals("addSchool")) {
      String usersid = f.get("usersid");
      String mobile = f.get("mobile").replaceAll("\\s", "");
      User user = null;
      if (!usersid.isEmpty() && (user = user(usersid, f.get("usershash"))) == null) return answer.put("ERROR", "Unknown user");
      if (school(sid) == null) return answer.put("ERROR", "School not found");
      if (children(parent(mobile), sid).isEmpty()) return answer.put("ERROR", "No children were found at this school for that mobile number");
      if (user != null && user.schools.containsKey(sid)) return answer.put("ERROR", "This school has already been added");
      if (user == null) {
        user = new User("U" + nextUser++, randomHex(32), mobile, f.get("pushid"));
        users.put(user.id, user);
      } else if (!f.get("pushid").isEmpty()) {
        user.pushid = f.get("pushid");
      }
      user.schools.put(sid, mobile);
      return answer.put("usersID", user.id).put("usersHash", user.hash);
    }
    if (apicall.equals("removeSchool")) {
      User user = user(f.get("usersid"), f.get("usershash"));
      if (user == null) return answer.put("ERROR", "Unknown user");
      if (!user.schools.containsKey(sid)) return answer.put("ERROR", "School not found");
      user.schools.remove(sid);
      user.contact.remove(sid);
      return answer;
    }
    return answer.put("ERROR", "Unknown request");
  }

  private static JSONObject sync(Form f) throws JSONException {
    User user = user(f.get("usersID"), f.get("usersHash"));
    if (user == null) return new JSONObject().put("ERROR", "Unknown user");
    if (!f.get("pushid").isEmpty()) user.pushid = f.get("pushid");
    long since = f.get("updateTS").matches("\\d+") ? Long.parseLong(f.get("updateTS")) : 0;
    JSONObject sync = new JSONObject()
        .put("ts", String.valueOf(System.currentTimeMillis() / 1000))
        .put("latestVersion", String.valueOf(latestVersion));
    if (notice != null) sync.put("notice", new JSONObject().put("title", notice[0]).put("text", notice[1]));
    JSONArray schoolRows = new JSONArray();
    for (String sid : user.schools.keySet()) schoolRows.put(out(school(sid)));
    sync.put("schools", schoolRows);
    JSONArray studentRows = new JSONArray();
    for (JSONObject child : children(user)) studentRows.put(out(child));
    sync.put("students", studentRows);
    for (String kind : ROW_KINDS) {
      JSONArray kindRows = new JSONArray();
      for (JSONObject row : rows.get(kind)) {
        boolean mine = user.schools.containsKey(row.optString("SchoolID", row.optString("schoolID")))
            && (!row.has("usersID") || row.getString("usersID").equals(user.id)); // a parent sees only the messages they sent
        if (mine && row.getLong("modified") >= since) kindRows.put(out(row));
      }
      sync.put(kind, kindRows);
    }
    return new JSONObject().put("sync", sync);
  }

  private static JSONObject sendMessage(Form f) throws JSONException {
    JSONObject answer = new JSONObject().put("sendmessage", "ERROR");
    User user = user(f.get("usersID"), f.get("usersHash"));
    if (user == null) return answer.put("ERROR", "Unknown user");
    String sid = f.get("schoolID");
    if (!user.schools.containsKey(sid)) return answer.put("ERROR", "School not found");
    String id = f.get("messageID");
    boolean known = false;
    for (JSONObject m : rows.get("messages")) known |= m.getString("messageID").equals(id);
    if (!known) {
      long now = System.currentTimeMillis() / 1000;
      String to = f.get("to");
      String ts = f.get("ts").matches("\\d+") ? f.get("ts") : String.valueOf(now);
      String image = f.fileSizes.containsKey("image") ? "image:" + f.fileSizes.get("image") : "";
      rows.get("messages").add(new JSONObject().put("messageID", id).put("schoolID", sid).put("fromName", "me")
          .put("fromNumber", to).put("ToNumber", to).put("messageContents", f.get("message")).put("messageImage", image)
          .put("ts", ts).put("inout", "out").put("modified", now).put("usersID", user.id));
      Map<String, String> m = new LinkedHashMap<>();
      m.put("messageID", id);
      m.put("schoolID", sid);
      m.put("to", to);
      m.put("message", f.get("message"));
      m.put("ts", ts);
      m.put("image", image);
      sent.add(m);
    }
    return new JSONObject().put("sendmessage", "OK").put("messageID", id);
  }

  private static JSONObject contactData(Form f) throws JSONException {
    User user = user(f.get("usersID"), f.get("usersHash"));
    if (user == null) return new JSONObject().put("ERROR", "Unknown user");
    String sid = f.get("schoolid");
    switch (f.get("action")) {
      case "view": {
        JSONObject kept = user.contact.get(sid);
        if (kept == null) {
          JSONObject p = parent(user.schools.getOrDefault(sid, user.mobile));
          kept = new JSONObject().put("Forename", p.getString("Forename")).put("Surname", p.getString("Surname"))
              .put("Email", p.getString("Email")).put("Mobile", p.getString("Mobile"));
        }
        return new JSONObject().put("contactData", new JSONObject(kept.toString()));
      }
      case "update": {
        JSONObject data;
        try {
          data = new JSONObject(f.get("data")).getJSONObject("contactData");
        } catch (JSONException e) {
          return new JSONObject().put("ERROR", "Bad data");
        }
        JSONObject kept = new JSONObject();
        for (String k : new String[] {"Forename", "Surname", "Email", "Mobile"}) kept.put(k, data.optString(k));
        user.contact.put(sid, kept);
        return new JSONObject().put("contactData", new JSONObject().put("MSG", "OK"));
      }
      default:
        return new JSONObject().put("ERROR", "Unknown request");
    }
  }

  private static JSONObject archivedData(Form f) throws JSONException {
    User user = user(f.get("usersID"), f.get("usersHash"));
    if (user == null) return new JSONObject().put("ERROR", "Unknown user");
    JSONObject child = null;
    for (JSONObject c : children(user)) if (c.getString("adno").equals(f.get("adno"))) child = c;
    if (child == null) return new JSONObject().put("ERROR", "Unknown student");
    List<JSONObject> history = list(child.getJSONObject("archive").optJSONArray(f.get("type")));
    history.sort((a, b) -> Long.compare(b.optLong("ts"), a.optLong("ts")));
    return new JSONObject().put("archiveData", new JSONArray(history));
  }

  // ---------------------------------------------------------------- helpers

  private static User user(String id, String hash) {
    User u = users.get(id);
    return u != null && u.hash.equals(hash) ? u : null;
  }

  private static JSONObject school(String sid) throws JSONException {
    for (JSONObject s : schools) if (s.getString("SchoolID").equals(sid)) return s;
    return null;
  }

  private static JSONObject parent(String mobile) throws JSONException {
    for (JSONObject p : parents) if (!mobile.isEmpty() && p.getString("Mobile").equals(mobile)) return p;
    return null;
  }

  /** The parent's children at that school, in seed order. */
  private static List<JSONObject> children(JSONObject parent, String sid) throws JSONException {
    List<JSONObject> found = new ArrayList<>();
    if (parent == null) return found;
    JSONArray adnos = parent.getJSONArray("children");
    for (JSONObject s : students) {
      for (int i = 0; i < adnos.length(); i++) {
        if (s.getString("SchoolID").equals(sid) && adnos.getString(i).equals(s.getString("adno"))) found.add(s);
      }
    }
    return found;
  }

  /** The user's children: at each of the user's schools, the children there of the parent whose mobile added it. */
  private static List<JSONObject> children(User user) throws JSONException {
    List<JSONObject> found = new ArrayList<>();
    for (Map.Entry<String, String> e : user.schools.entrySet()) found.addAll(children(parent(e.getValue()), e.getKey()));
    return found;
  }

  /** A row as answered: the seed-only keys (town, archive, modified, sender) left out. */
  private static JSONObject out(JSONObject row) throws JSONException {
    List<String> names = new ArrayList<>();
    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
      String k = keys.next();
      if (!INTERNAL.contains(k)) names.add(k);
    }
    return new JSONObject(row, names.toArray(new String[0]));
  }

  private static List<JSONObject> list(JSONArray a) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
    return out;
  }

  private static String randomHex(int n) {
    StringBuilder b = new StringBuilder();
    while (b.length() < n) b.append(Integer.toHexString(RANDOM.nextInt(16)));
    return b.toString();
  }

  /** SunJSSE with the key store; made to work when Robolectric has put Conscrypt first in the provider list. */
  private static SSLContext sslContext() throws Exception {
    String path = System.getProperty("backend.keystore", "target/tls/backend.p12");
    char[] password = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(path)) { ks.load(in, password); }
    if (!ks.isKeyEntry("backend")) throw new IllegalStateException("no key 'backend' in " + path);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(kmf.getKeyManagers(), null, null);
    // With Conscrypt first, SunJSSE's first SSLEngine dies in NamedGroup.<clinit> (Conscrypt's EC parameters),
    // the server thread dies silently and the client times out: make that first engine without Conscrypt.
    Provider conscrypt = Security.getProvider("Conscrypt");
    int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
    if (conscrypt != null) Security.removeProvider("Conscrypt");
    try {
      ssl.createSSLEngine();
    } finally {
      if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
    }
    return ssl;
  }
}
