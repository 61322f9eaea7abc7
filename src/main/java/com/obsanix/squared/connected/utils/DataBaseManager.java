/*
 * Opens one SQLCipher database per application, creates its tables on every open and keeps a
 * single UserSetting row with the user's id, hash, push token and sync stamps. Reads go through
 * firstValue, which returns a fallback for a missing row or NULL, and most school lookups follow
 * getCurrentID. SyncData first posts outgoing messages still marked new, then posts updateTS and
 * writes the server's lists in one transaction, so a JSON error leaves the synced tables
 * unchanged. A caller wanting a full refetch must call resetUpdateTS first. sendMessage posts on a
 * background thread when online; otherwise the message waits for the next sync.
 */
package com.obsanix.squared.connected.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obsanix.squared.connected.BuildConfig;
import com.obsanix.squared.connected.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local store of the user, their schools and everything synced from the school's server,
 * and the calls that keep it in step with the server. Times are stored in seconds.
 */
public class DataBaseManager {

    /**
     * Set when a push message arrives; MainActivity syncs on its next resume and clears it.
     */
    public static boolean updateRequested = false;

    private static final String TAG = "DataBaseManager";
    private static final String DATABASE_NAME = "SchoolData.sqlite";
    private static final String STATIC_DATABASE_NAME = "AppStaticTable.sqlite";
    /**
     * The passphrase given to SQLCipher each time DATABASE_NAME is opened.
     */
    private static final String DATABASE_KEY = BuildConfig.APPLICATION_ID;

    /**
     * Run on every construction. IF NOT EXISTS makes a rerun a no-op, so a column added here never
     * reaches a table that already exists on a device. MessageSenders' two-column key is what
     * updateSender's insert or ignore relies on, and desc is quoted because it is an SQL keyword.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS UserSetting (usersID TEXT, usersHash TEXT, pushID TEXT, updateTS INTEGER, lastSync INTEGER)",
            "CREATE TABLE IF NOT EXISTS SchoolSetting (SchoolID TEXT PRIMARY KEY, SchoolName TEXT, active TEXT, MajorColour TEXT, Logo TEXT, BannerText TEXT, PaymentURL TEXT, AbsenceMobile TEXT, AbsenceTele TEXT, MySchoolButtons TEXT, pin TEXT DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS Students (adno TEXT PRIMARY KEY, SchoolID TEXT, name TEXT, year TEXT, PercentageAttendance TEXT, AuthAbsencesPerc TEXT, UnauthAbsencesPerc TEXT, UnexpAbsencesPerc TEXT, Late_before_reg TEXT, Late_after_reg TEXT, forms TEXT, marks TEXT, achievements TEXT, behaviour TEXT, timetable TEXT)",
            "CREATE TABLE IF NOT EXISTS Messages (messageID TEXT PRIMARY KEY, schoolID TEXT, fromName TEXT, fromNumber TEXT, ToNumber TEXT, messageContents TEXT, messageImage TEXT, ts INTEGER, MessageStatus TEXT, inout TEXT, active TEXT)",
            "CREATE TABLE IF NOT EXISTS MessageSenders (threadID TEXT, schoolID TEXT, displayName TEXT, lastMessage TEXT, lastMessageTS INTEGER, active TEXT, PRIMARY KEY (threadID, schoolID))",
            "CREATE TABLE IF NOT EXISTS SchoolContacts (id TEXT PRIMARY KEY, SchoolID TEXT, teacher TEXT, job TEXT, workEmail TEXT, workTel TEXT, iconPath TEXT, active TEXT, sortorder INTEGER)",
            "CREATE TABLE IF NOT EXISTS SchoolUsefulSites (id TEXT PRIMARY KEY, schoolID TEXT, cat TEXT, title TEXT, \"desc\" TEXT, url TEXT, active TEXT)",
            "CREATE TABLE IF NOT EXISTS SchoolInfo (id TEXT PRIMARY KEY, SchoolID TEXT, title TEXT, iconpath TEXT, content TEXT, contenttype TEXT, startts INTEGER, stopts INTEGER, active TEXT)",
            "CREATE TABLE IF NOT EXISTS SchoolNews (id TEXT PRIMARY KEY, SchoolID TEXT, title TEXT, iconpath TEXT, content TEXT, contenttype TEXT, startts INTEGER, stopts INTEGER, active TEXT)",
            "CREATE TABLE IF NOT EXISTS SchoolKeyDates (id TEXT PRIMARY KEY, schoolID TEXT, description TEXT, daterange TEXT, iconpath TEXT, schooltime TEXT, startdate INTEGER, enddate INTEGER, active TEXT)",
            "CREATE TABLE IF NOT EXISTS ExtraButtons (id INTEGER PRIMARY KEY, schoolID TEXT, buttonType TEXT, content TEXT, icon TEXT, uuid TEXT, name TEXT)",
    };

    /** The tables a sync fills from the server's lists: table, list name in the answer, columns. */
    private static final String[][] SYNCED_TABLES = {
            {"Students", "students", "adno,SchoolID,name,year,PercentageAttendance,AuthAbsencesPerc,UnauthAbsencesPerc,UnexpAbsencesPerc,Late_before_reg,Late_after_reg,forms,marks,achievements,behaviour,timetable"},
            {"SchoolContacts", "contacts", "id,SchoolID,teacher,job,workEmail,workTel,iconPath,active,sortorder"},
            {"SchoolUsefulSites", "sites", "id,schoolID,cat,title,desc,url,active"},
            {"SchoolInfo", "info", "id,SchoolID,title,iconpath,content,contenttype,startts,stopts,active"},
            {"SchoolNews", "news", "id,SchoolID,title,iconpath,content,contenttype,startts,stopts,active"},
            {"SchoolKeyDates", "keydates", "id,schoolID,description,daterange,iconpath,schooltime,startdate,enddate,active"},
            {"ExtraButtons", "buttons", "id,schoolID,buttonType,content,icon,uuid,name"},
    };

    /**
     * The columns storeSchools copies from each school in a sync answer. active is set separately
     * and pin is not in the list, so a sync never overwrites a stored pin.
     */
    private static final String[] SCHOOL_COLUMNS = {"SchoolName", "MajorColour", "Logo", "BannerText", "PaymentURL", "AbsenceMobile", "AbsenceTele", "MySchoolButtons"};

    /**
     * Shared by every caller; getInstance replaces it only when the application context differs.
     */
    private static DataBaseManager instance;

    private final Context context;
    private final SQLiteDatabase db;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * One store per application; a new application object (a new process) opens it afresh.
     */
    public static synchronized DataBaseManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by identity with the application context, so every activity of one process
        // shares the same open database.
        if (instance == null || instance.context != application) {
            instance = new DataBaseManager(application);
        }
        return instance;
    }

    private DataBaseManager(Context context) {
        this.context = context;
        db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DATABASE_NAME), DATABASE_KEY, null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        // All UserSetting reads take the first row and all updates have no where clause, so the
        // code depends on exactly one row. It is created here with empty strings and zero stamps
        // the first time.
        Cursor cursor = db.rawQuery("select count(*) from UserSetting", null);
        cursor.moveToFirst();
        if (cursor.getInt(0) == 0) {
            db.execSQL("insert into UserSetting (usersID, usersHash, pushID, updateTS, lastSync) values ('', '', '', 0, 0)");
        }
        cursor.close();
        // Runs after the main schema on every construction, but only writes when the static file
        // is absent.
        createStaticTables();
    }

    /**
     * AppStaticTable.sqlite holds the list of menu rows a school can enable; it is made once from
     * res/raw/app_static_table.sql.
     */
    private void createStaticTables() {
        File file = context.getDatabasePath(STATIC_DATABASE_NAME);
        // The static database is built once: once the file exists, later edits to the raw script
        // do not reach it.
        if (file.exists()) return;
        try (InputStream in = context.getResources().openRawResource(R.raw.app_static_table)) {
            String script = new String(readAll(in), StandardCharsets.UTF_8);
            SQLiteDatabase staticDb = SQLiteDatabase.openOrCreateDatabase(file, "", null);
            // Statements are split at every ';', so the script must not contain semicolons inside
            // string literals. Blank pieces, such as the text after the final ';', are skipped.
            for (String statement : script.split(";")) {
                if (!statement.trim().isEmpty()) staticDb.execSQL(statement);
            }
            staticDb.close();
        } catch (IOException e) {
            // Read failures are only logged. The file is opened only after the whole script has
            // been read, so a failed read creates no file and the next construction tries again.
            Log.e(TAG, "static tables", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Returns the raw cursor; the caller owns it and must close it.
     */
    public Cursor select(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    private String firstValue(String sql, String[] args, String fallback) {
        Cursor cursor = db.rawQuery(sql, args);
        String value = fallback;
        // The fallback is kept both when there is no row and when the first column is NULL. For
        // example, "select usersID" returns "" before StoreUser sets it only if the column itself
        // is NULL, not when it already holds ''.
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    // ---- user and current school

    /**
     * The school picked last ("currentID" in the "settings" preferences), else the first active one
     * by name, else "".
     */
    public String getCurrentID() {
        // A stored preference wins. The query runs only when nothing has been stored, and yields
        // "" when no school is active.
        String id = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("currentID", "");
        if (!id.isEmpty()) return id;
        return firstValue("select SchoolID from SchoolSetting where active = '1' order by SchoolName", null, "");
    }

    public String getUserID() {
        return firstValue("select usersID from UserSetting", null, "");
    }

    public String getUserHash() {
        return firstValue("select usersHash from UserSetting", null, "");
    }

    public String getPushID() {
        return firstValue("select pushID from UserSetting", null, "");
    }

    /** Keeps the push token; the next sync sends it to the server. */
    public void StoreID(String token) {
        // This update has no where clause and changes the single UserSetting row.
        db.execSQL("update UserSetting set pushID = ?", new Object[]{token});
    }

    /** Keeps the user the server made when the first school was added. */
    public void StoreUser(String usersID, String usersHash) {
        db.execSQL("update UserSetting set usersID = ?, usersHash = ?", new Object[]{usersID, usersHash});
    }

    private String schoolValue(String column, String schoolID, String fallback) {
        // The column name is concatenated into the SQL; every caller in this class passes a
        // constant.
        return firstValue("select " + column + " from SchoolSetting where SchoolID = ?", new String[]{schoolID}, fallback);
    }

    public String getMajorColour() {
        // Blue is used when there is no current school or its colour is NULL.
        return schoolValue("MajorColour", getCurrentID(), "#0D47A1");
    }

    public String getLogo() {
        return schoolValue("Logo", getCurrentID(), "");
    }

    public String getBannerText() {
        return schoolValue("BannerText", getCurrentID(), "");
    }

    public String getPaymentURL() {
        return schoolValue("PaymentURL", getCurrentID(), "");
    }

    /** The comma-separated AppLayoutMySchool ids that the current school enables. */
    public String getMySchoolButtonString() {
        return schoolValue("MySchoolButtons", getCurrentID(), "");
    }

    public String getSchoolAbsenceMobile(String schoolID) {
        return schoolValue("AbsenceMobile", schoolID, "");
    }

    public String getSchoolAbsenceTele(String schoolID) {
        return schoolValue("AbsenceTele", schoolID, "");
    }

    /** When the last sync succeeded, as the user reads it; "" before the first. */
    public String getLastupdate() {
        // lastSync holds seconds; Date takes milliseconds, so 90 becomes 90000. Locale.UK fixes
        // the month names.
        long lastSync = Long.parseLong(firstValue("select lastSync from UserSetting", null, "0"));
        if (lastSync == 0) return "";
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK).format(new Date(lastSync * 1000L));
    }

    // ---- pin lock, per school

    /** "" for no lock, "finger", "face", or the pin, for the current school. */
    public String CheckPin() {
        return schoolValue("pin", getCurrentID(), "");
    }

    public void SetPin(String schoolID, String pin) {
        db.execSQL("update SchoolSetting set pin = ? where SchoolID = ?", new Object[]{pin, schoolID});
    }

    public void removePinCode() {
        SetPin(getCurrentID(), "");
    }

    // ---- students

    private String studentValue(String column, String adno, String fallback) {
        // A null adno is bound as "", so the query still runs and returns the fallback unless a
        // student has an empty adno.
        return firstValue("select " + column + " from Students where adno = ?", new String[]{adno == null ? "" : adno}, fallback);
    }

    public String getName(String adno) {
        return studentValue("name", adno, "");
    }

    public String getPercentage(String adno) {
        return studentValue("PercentageAttendance", adno, "0");
    }

    public String getForms(String adno) {
        // These fallbacks are empty JSON texts ("[]", "{}"), so callers that parse the value get
        // an empty collection rather than an error.
        return studentValue("forms", adno, "[]");
    }

    public String getMarks(String adno) {
        return studentValue("marks", adno, "{}");
    }

    public String getAchievements(String adno) {
        return studentValue("achievements", adno, "[]");
    }

    public String getBehave(String adno) {
        return studentValue("behaviour", adno, "[]");
    }

    public String getTimetable(String adno) {
        return studentValue("timetable", adno, "[]");
    }

    // ---- diary

    /**
     * The current school's key dates that start between the two bounds (seconds), as
     * {"content":[{schooltime, icon, description, startdate, enddate}]}.
     */
    public String getDaysDiary(String start, String end) {
        JSONArray content = new JSONArray();
        // start and end are bound as text; the INTEGER affinity of startdate makes SQLite compare
        // them as numbers. Both bounds are inclusive: start "100" and end "200" take startdate 100
        // and 200.
        Cursor cursor = db.rawQuery("select schooltime, iconpath, description, startdate, enddate from SchoolKeyDates where schoolID = ? and active = '1' and startdate >= ? and startdate <= ? order by startdate ASC",
                new String[]{getCurrentID(), start, end});
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("schooltime", cursor.getString(0));
                row.put("icon", cursor.getString(1));
                row.put("description", cursor.getString(2));
                row.put("startdate", cursor.getString(3));
                row.put("enddate", cursor.getString(4));
                content.put(row);
            }
            return new JSONObject().put("content", content).toString();
        } catch (JSONException e) {
            // If a put fails, the caller still gets valid JSON with an empty list.
            return "{\"content\":[]}";
        } finally {
            cursor.close();
        }
    }

    // ---- messages

    /** Incoming messages of the current school that are still new. */
    public int unreadMessages() {
        // fromName 'me' marks the user's own messages, so only incoming ones are counted. count(*)
        // always yields a number, so the "0" fallback is never parsed in practice.
        return Integer.parseInt(firstValue("select count(*) from Messages WHERE active = '1' and fromName != 'me' and MessageStatus = 'new' and schoolID = ?",
                new String[]{getCurrentID()}, "0"));
    }

    public void markMessageAsRead(String messageID) {
        db.execSQL("update Messages set MessageStatus = 'read' where messageID = ?", new Object[]{messageID});
    }

    /** flag true shows the thread among the active ones, false archives it. */
    public void setArchived(String threadID, boolean flag) {
        // Works on the current school only, because a thread's key is its number together with its
        // school.
        db.execSQL("update MessageSenders set active = ? where threadID = ? and schoolID = ?",
                new Object[]{flag ? "1" : "0", threadID, getCurrentID()});
    }

    /**
     * Keeps the message as "new" (pending) in the thread "to" of the current school and posts it in
     * the background; once the server has it, it is "sent". Offline it waits for the next sync.
     */
    public void sendMessage(String to, String text, String imagePath) {
        final String schoolID = getCurrentID();
        final String messageID = UUID.randomUUID().toString();
        long ts = System.currentTimeMillis() / 1000L;
        // ts is stored in seconds. fromNumber and ToNumber both take the recipient, and the status
        // 'new' with inout 'out' is what sync later looks for to resend.
        db.execSQL("insert into Messages (messageID, schoolID, fromName, fromNumber, ToNumber, messageContents, messageImage, ts, MessageStatus, inout, active) values (?, ?, 'me', ?, ?, ?, ?, ?, 'new', 'out', '1')",
                new Object[]{messageID, schoolID, to, to, text, imagePath, ts});
        // The thread is named "Absence Hotline" when the recipient is the school's absence mobile;
        // otherwise the number itself is the name.
        String name = to.equals(getSchoolAbsenceMobile(schoolID)) ? "Absence Hotline" : to;
        // activate is true, so sending to an archived thread brings it back among the active ones.
        updateSender(to, schoolID, name, text, ts, true);
        if (isOnline()) {
            // The post runs off the caller's thread; its result is not reported back, and a
            // failure leaves the message 'new' for sync.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postMessage(messageID);
                }
            }).start();
        }
    }

    /** Makes the thread's row if it has none, and takes the message as its last one if it is newer. */
    private void updateSender(String threadID, String schoolID, String name, String text, long ts, boolean activate) {
        // insert or ignore creates the thread on its first message and leaves an existing row
        // alone; the update below then refreshes it.
        db.execSQL("insert or ignore into MessageSenders (threadID, schoolID, displayName, lastMessage, lastMessageTS, active) values (?, ?, ?, ?, ?, '1')",
                new Object[]{threadID, schoolID, name, text, ts});
        // Only a message at least as new replaces the last one. For a thread at 200, a message at
        // 150 is skipped and one at 250 or 200 replaces it.
        db.execSQL("update MessageSenders set lastMessage = ?, lastMessageTS = ? where threadID = ? and schoolID = ? and lastMessageTS <= ?",
                new Object[]{text, ts, threadID, schoolID, ts});
        // Sync passes false, so messages arriving from the server do not unarchive a thread.
        if (activate) {
            db.execSQL("update MessageSenders set active = '1' where threadID = ? and schoolID = ?", new Object[]{threadID, schoolID});
        }
    }

    /** Posts one waiting message; true once the server has it. */
    private boolean postMessage(String messageID) {
        Cursor cursor = db.rawQuery("select schoolID, ToNumber, messageContents, messageImage, ts from Messages where messageID = ?", new String[]{messageID});
        // A message that no longer exists counts as not sent.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("usersID", getUserID())
                .addFormDataPart("usersHash", getUserHash())
                .addFormDataPart("schoolID", cursor.getString(0))
                .addFormDataPart("messageID", messageID)
                .addFormDataPart("to", cursor.getString(1))
                .addFormDataPart("message", cursor.getString(2))
                .addFormDataPart("ts", cursor.getString(4));
        // The image path is read before the cursor is closed; the cursor is then released before
        // the network call.
        String image = cursor.getString(3);
        cursor.close();
        // An image is attached only when the stored path names an existing file, and it is always
        // sent as image/png.
        if (image != null && new File(image).isFile()) {
            body.addFormDataPart("image", new File(image).getName(), RequestBody.create(MediaType.parse("image/png"), new File(image)));
        }
        try {
            // Only a "sendmessage" value of "OK" marks the message sent. Any other answer, or a
            // failure, leaves it 'new', so the next sync posts it again.
            JSONObject answer = new JSONObject(post("sendmessage.php", body.build()));
            if (!"OK".equals(answer.optString("sendmessage"))) return false;
            db.execSQL("update Messages set MessageStatus = 'sent' where messageID = ?", new Object[]{messageID});
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "message " + messageID + " waits for the next sync", e);
            return false;
        }
    }

    // ---- sync

    /** Makes the next sync fetch everything. */
    public void resetUpdateTS() {
        // With updateTS at 0, the next sync empties every synced table and refills it.
        db.execSQL("update UserSetting set updateTS = 0");
    }

    /**
     * Sends waiting messages and fetches what changed since the last sync (everything after
     * resetUpdateTS). Answers "noNet", "jsonPacket", "message|title|text" for a notice from the
     * school, "update" when a newer app version is out, or "OK". quiet leaves the answer out of the
     * log.
     */
    public String SyncData(boolean quiet) {
        // The result string comes back unchanged from sync; quiet only decides whether it is
        // logged.
        String answer = sync();
        if (!quiet) Log.d(TAG, "sync: " + answer);
        return answer;
    }

    private String sync() {
        // The check happens before anything is posted, so offline nothing runs and "noNet" comes
        // back at once.
        if (!isOnline()) return "noNet";
        Cursor waiting = db.rawQuery("select messageID from Messages where MessageStatus = 'new' and inout = 'out' order by ts", null);
        // Waiting messages go out oldest first, before the fetch. Their results are ignored: any
        // that fail stay 'new' for the next sync.
        while (waiting.moveToNext()) {
            postMessage(waiting.getString(0));
        }
        waiting.close();

        // "0" means a full sync. Any other value is the server's stamp from the last successful
        // sync.
        String updateTS = firstValue("select updateTS from UserSetting", null, "0");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("usersID", getUserID())
                .addFormDataPart("usersHash", getUserHash())
                .addFormDataPart("pushid", getPushID())
                .addFormDataPart("updateTS", updateTS)
                .addFormDataPart("version", String.valueOf(BuildConfig.VERSION_CODE))
                .build();
        String packet;
        try {
            // A network failure returns "noNet" before the database is touched.
            packet = post("sync.php", body);
        } catch (IOException e) {
            return "noNet";
        }
        try {
            // A missing "sync" object fails here, before the transaction starts. A missing list
            // inside the transaction throws past setTransactionSuccessful, so endTransaction rolls
            // back every write of this sync.
            JSONObject sync = new JSONObject(packet).getJSONObject("sync");
            db.beginTransaction();
            try {
                storeSchools(sync.getJSONArray("schools"));
                for (String[] table : SYNCED_TABLES) {
                    // Students always come whole; the rest whole only on a full sync
                    if (updateTS.equals("0") || table[0].equals("Students")) db.delete(table[0], null, null);
                    // Rows are upserted by primary key. On a partial sync, rows absent from the
                    // answer stay as they were.
                    storeRows(table[0], table[2].split(","), sync.getJSONArray(table[1]));
                }
                storeMessages(sync.getJSONArray("messages"));
                // The server's ts becomes the next updateTS; lastSync takes the device clock in
                // seconds for getLastupdate.
                db.execSQL("update UserSetting set updateTS = ?, lastSync = ?", new Object[]{sync.getString("ts"), System.currentTimeMillis() / 1000L});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // A notice takes precedence over an update prompt. Title "A" and text "B" give
            // "message|A|B".
            JSONObject notice = sync.optJSONObject("notice");
            if (notice != null) {
                return "message|" + notice.optString("title") + "|" + notice.optString("text");
            }
            // optInt defaults to 0, so an answer without latestVersion never asks for an update.
            if (sync.optInt("latestVersion", 0) > BuildConfig.VERSION_CODE) {
                return "update";
            }
            return "OK";
        } catch (JSONException e) {
            return "jsonPacket";
        }
    }

    /** Schools come whole: those the answer lacks are no longer the user's. Pins stay. */
    private void storeSchools(JSONArray schools) throws JSONException {
        // Every school is deactivated first and each one listed is reactivated. Rows are never
        // deleted, so a school that drops out keeps its pin.
        db.execSQL("update SchoolSetting set active = '0'");
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.getJSONObject(i);
            String id = school.getString("SchoolID");
            // Creates the row, with the default pin '', only for a school seen for the first time;
            // the update below then fills it.
            db.execSQL("insert or ignore into SchoolSetting (SchoolID) values (?)", new Object[]{id});
            ContentValues values = new ContentValues();
            for (String column : SCHOOL_COLUMNS) values.put(column, school.optString(column));
            values.put("active", "1");
            db.update("SchoolSetting", values, "SchoolID = ?", new String[]{id});
        }
    }

    private void storeRows(String table, String[] columns, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            // The key "desc" is quoted as a column name only. optString puts "" for a missing key,
            // so every column gets a value, stored as text.
            for (String column : columns) values.put(column.equals("desc") ? "\"desc\"" : column, row.optString(column));
            // A row with the same primary key is replaced as a whole.
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Messages already here keep their read state; the threads take their newest message. */
    private void storeMessages(JSONArray messages) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            boolean out = "out".equals(m.optString("inout"));
            // insert or ignore keeps a stored message's status, so read messages stay read. A new
            // outgoing message is stored as 'sent' and an incoming one as 'new'. A missing
            // messageID, schoolID or ts throws, which rolls back the whole sync.
            db.execSQL("insert or ignore into Messages (messageID, schoolID, fromName, fromNumber, ToNumber, messageContents, messageImage, ts, MessageStatus, inout, active) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1')",
                    new Object[]{m.getString("messageID"), m.getString("schoolID"), m.optString("fromName"), m.optString("fromNumber"),
                            m.optString("ToNumber"), m.optString("messageContents"), m.optString("messageImage"), m.getLong("ts"),
                            out ? "sent" : "new", out ? "out" : "in"});
            // The thread key is always the other party's number: the recipient for outgoing
            // messages and the sender for incoming ones.
            String thread = out ? m.optString("ToNumber") : m.optString("fromNumber");
            updateSender(thread, m.getString("schoolID"), out ? thread : m.optString("fromName"), m.optString("messageContents"), m.getLong("ts"), false);
        }
    }

    private String post(String page, MultipartBody body) throws IOException {
        // Every page is resolved against BuildConfig.domain.
        Request request = new Request.Builder().url(BuildConfig.domain + page).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
