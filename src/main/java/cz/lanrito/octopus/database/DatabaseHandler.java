/*
 * Keeps a local SQLite store of wires, wire folders, rundowns with their slugs and stories,
 * assignments, users, MOS objects and the user's own wires and stories. On first use the database
 * file is copied out of the app assets, and an existing file is migrated in the constructor. Reads
 * turn cursor rows into model objects through each model's constructObject, then attach child
 * lists with further queries. Most writes bind values into prepared statements as an insert
 * followed by an update keyed on globalId. Synced data is refreshed by mark and sweep: an
 * invalidate call sets `updated` to 0, the save calls write 1, and a delete or cleanup call
 * removes rows still at 0, so the invalidate must run before the saves and the sweep after them.
 * Several compiled statements are shared state reused across calls, and mDatabase is the single
 * connection the queries go through.
 */
package cz.lanrito.octopus.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.CustomColumn;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.MOSDeviceStatus;
import cz.lanrito.octopus.objects.MOSObject;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Slug;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.StoryElement;
import cz.lanrito.octopus.objects.StoryStatus;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.StorageUtility;
import cz.lanrito.octopus.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends SQLiteOpenHelper but opens its file directly with SQLiteDatabase.openOrCreateDatabase.
 * The helper callbacks therefore do no work: the schema comes from the asset copy, and upgrades
 * run through upgradeDatabase from the constructor.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHandler";

    /**
     * Target schema version. The constructor compares it with the user_version stored in an
     * existing file and runs the migrations from the stored version up to this one.
     */
    private static final int DATABASE_VERSION = 5; //!!VERZE DB
    /**
     * The one open connection. It stays null when opening fails, and of the public methods only
     * closeDB, dropDatabase and cleanupDatabase check for that.
     */
    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Maps a folder id to the number of wires cleanupDatabase removed from that folder in its last
     * pass. hasFolderDeletes reads it, and it is cleared at the start of a pass that finds at
     * least one folder.
     */
    private HashMap<Integer, Integer> mDeletedRows = new HashMap<>();

    /**
     * Statements compiled once in the constructor and reused across calls, so their bindings are
     * shared state: each use binds its positions again, and most uses clear the bindings
     * afterwards. They stay null when the database did not open.
     */
    SQLiteStatement insertRundownsStatement;
    SQLiteStatement updateRundownsStatement;
    SQLiteStatement insertSlugStatement;
    SQLiteStatement updateSlugStatement;
    SQLiteStatement insertStoryStatement;
    SQLiteStatement updateStoryStatement;
    SQLiteStatement insertStoryStatusStatement;
    SQLiteStatement insertMosStatusStatement;
    SQLiteStatement insertAttachment;
    SQLiteStatement insertMyStoryAttachment;
    SQLiteStatement insertMyStoryLinks;
    SQLiteStatement insertIntoAssignmentHasUser;
    SQLiteStatement insertIntoAssignmentAttachment;
    SQLiteStatement updateAssignmentAttachment;


    /**
     * Opens the database file either under the app's files directory or at destPath plus dbFile.
     * destPath is concatenated without a separator, so it must end with one. An existing file is
     * migrated when its version is older than DATABASE_VERSION; a missing one is first copied from
     * the assets. IOException and NullPointerException are logged and leave mDatabase null, in
     * which case no statement is compiled.
     */
    public DatabaseHandler(Context context, String destPath,
                           String dbFile, boolean useInternalStorage) {
        // The helper is given the same file name and version, although all access goes through
        // mDatabase, opened below.
        super(context, dbFile, null, DATABASE_VERSION);

        mContext = context;
        try {
            File database;
            if (useInternalStorage) {
                database = new File(context.getFilesDir(), "/" + dbFile);
            } else {
                database = new File(destPath + dbFile);
            }
            if (database.exists()) {
                mDatabase = SQLiteDatabase.openOrCreateDatabase(database, null);
                // Zkontrolovat jestli je nutne ugraadovat
                if (mDatabase.needUpgrade(DATABASE_VERSION)) {
                    // needUpgrade is true only when the stored version is lower. For example, a
                    // file stored at 3 runs the migrations from 3 to 5, while a file at 5 is
                    // opened as it is.
                    upgradeDatabase(mDatabase, mDatabase.getVersion(), DATABASE_VERSION);
                }
            } else {
                // A missing file is replaced by the prebuilt database shipped as an asset. No
                // upgrade runs on this copy, so it keeps whatever version the asset file carries.
                File file = extractDbFromAssets(context, destPath, dbFile, useInternalStorage);
                mDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            Log.e(TAG, "Null pointer exception");
        }
        // Compiling needs an open database, so after a failed open every statement field remains
        // null.
        if (mDatabase != null) {
            insertRundownsStatement = DatabaseQueries.compileInsertIntoRundownTableStatement(mDatabase);
            updateRundownsStatement = DatabaseQueries.compileUpdateRundownTableStatement(mDatabase);

            insertSlugStatement = DatabaseQueries.compileInsertIntoSlugTableStatement(mDatabase);
            updateSlugStatement = DatabaseQueries.compileUpdateSlugTableStatement(mDatabase);

            insertStoryStatement = DatabaseQueries.compileInsertIntoStoryTableStatement(mDatabase);
            updateStoryStatement = DatabaseQueries.compileUpdateStoryTableStatement(mDatabase);

            insertStoryStatusStatement = DatabaseQueries.compileInsertIntoStoryStatusTableStatement(mDatabase);

            insertMosStatusStatement = DatabaseQueries.compileInsertIntoMosStatus(mDatabase);

            insertAttachment = DatabaseQueries.compileInsertAttachmentWire(mDatabase);
            insertMyStoryAttachment = DatabaseQueries.compileInsertMyStoryAttachment(mDatabase);
            insertMyStoryLinks = DatabaseQueries.compileInsertMyStoryLink(mDatabase);

            insertIntoAssignmentHasUser = DatabaseQueries.compileInsertIntoAssignmentHasUser(mDatabase);
            insertIntoAssignmentAttachment = DatabaseQueries.compileInsertAttachmentAssignment(mDatabase);
            updateAssignmentAttachment = DatabaseQueries.compileUpdateAttachmentAssignment(mDatabase);
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Don't do anything when the database file is created; we'll copy a pre-build database
        // from the asset folder
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades are applied from the constructor through upgradeDatabase()
    }

    /**
     * Copies the asset named dbFile byte for byte to the destination and returns the resulting
     * File. The external branch first makes sure destPath exists and returns null when it can be
     * neither created nor found as a directory. The internal branch writes through openFileOutput
     * in private mode, which lands in the same files directory the constructor looks in.
     */
    private File extractDbFromAssets(Context context, String destPath,
                                     String dbFile, boolean useInternalStorage) throws IOException {

        File resultFile;

        if (!useInternalStorage) {
            File dir = new File(destPath);
            // mkdirs returns false for a directory that already exists, so isDirectory covers that
            // case.
            if (dir.mkdirs() || dir.isDirectory()) {
                // Both fds must be closed, java doesn't close them
                try (InputStream myInput = context.getAssets().open(dbFile);
                     OutputStream myOutput = new FileOutputStream(destPath + dbFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at the end of the stream, which ends the loop. Each pass
                    // writes only the length actually read, so the last, partly filled buffer adds
                    // no extra bytes.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                }
                resultFile = new File(destPath + dbFile);
            } else {
                // Failed to copy the database
                return null;
            }
        } else {
            // Try-with-resources closes both streams even when the copy throws; the IOException
            // then propagates to the constructor.
            try (InputStream myInput = context.getAssets().open(dbFile);
                 OutputStream myOutput = context.openFileOutput(dbFile, Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            }

            resultFile = new File(context.getFilesDir(), "/" + dbFile);
        }

        return resultFile;
    }


    /**
     * Executes the SQL statements of a script. Statements are separated by a ; and can optionally
     * be run inside a single transaction. Errors about duplicate columns are logged and skipped.
     *
     * @param db          database to run the script on
     * @param script      SQL script to execute.
     * @param transaction whether all statements are wrapped in one transaction
     * @return Number of executed sql statements.
     * @throws IOException
     * @throws SQLException
     * @throws SQLiteException
     */
    private static int executeSqlScript(SQLiteDatabase db, String script, boolean transaction)
            throws IOException, SQLException, SQLiteException {
        int statementCount = 0;
        // The bytes from getBytes are decoded again as UTF-8, which gives back the same text when
        // the platform charset is UTF-8, as it is on Android.
        byte[] buffer = script.getBytes();
        String strSQL = new String(buffer, "UTF-8");
        // Splitting on every ';' means a script must not contain a semicolon inside a string
        // literal or a trigger body, because it would be cut there. Empty pieces, such as the one
        // after a trailing ';', are skipped when the statements run.
        String[] statements = strSQL.split(";");
        if (transaction) {
            statementCount = executeSqlStatementsInTx(db, statements);
        } else {
            statementCount = executeSqlStatements(db, statements);
        }

        return statementCount;
    }

    /**
     * Runs all statements in one transaction. setTransactionSuccessful is reached only if none of
     * them throws, so a failure rolls back every statement already executed once endTransaction
     * runs in the finally block.
     */
    private static int executeSqlStatementsInTx(SQLiteDatabase db, String[] statements)
            throws SQLException {
        db.beginTransaction();
        try {
            int statementCount = executeSqlStatements(db, statements);
            db.setTransactionSuccessful();

            return statementCount;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Executes each trimmed, non-empty statement in order and returns how many were attempted. An
     * SQLException whose message contains "duplicate column name:" is logged and skipped, so a
     * migration that adds an existing column can run again. Any other message is rethrown as a new
     * SQLException with the same text. An exception with a null message is also logged and
     * skipped.
     */
    private static int executeSqlStatements(SQLiteDatabase db, String[] statements) {
        int statementCount = 0;

        for (String statement : statements) {
            statement = statement.trim();
            if (statement.length() <= 0) {
                continue;
            }

            try {
                db.execSQL(statement);
            } catch (SQLException e) {
                /*
                 * Ignoruju duplicitni sloupec v SQL
				 */
                if (e.getMessage() != null && !e.getMessage().contains("duplicate column name:")) {
                    throw new SQLException(e.getMessage());
                }
                if (e.getMessage() != null)
                    Log.e(TAG + ":executeSqlStatements", "Detekovan SQL duplikatni sloupec: " + e.getMessage());
                else
                    Log.e(TAG + ":executeSqlStatements", e.toString());
            }
            // The count includes skipped duplicate-column statements. A script of three statements
            // where the second hits a duplicate column returns 3.
            statementCount++;
        }
        return statementCount;
    }

    /**
     * Gets the migration script for the version range from Migrations and runs it in one
     * transaction. The version is written only after the script returns. An SQLException is not
     * caught here, so it leaves the old version in place and propagates out of the constructor. An
     * IOException is only logged, and the new version is still set.
     */
    private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database.... from: " + oldVersion + " to: " + newVersion);

        String migrateScript = Migrations.migrate(oldVersion, newVersion);
        try {
            executeSqlScript(db, migrateScript, true);
        } catch (IOException e) {
            Log.e("DatabaseHelper", e.getMessage());
        }

        db.setVersion(newVersion);
    }


    /**
     * Closes the database
     */
    public synchronized void closeDB() {
        // The null and isOpen checks let this run after a failed open or a second time without
        // error. It is synchronized like saveRundown, so it cannot close the connection in the
        // middle of that method.
        if (mDatabase != null) {
            if (mDatabase.isOpen()) {
                mDatabase.close();
            }
        }
    }

    /**
     * Each createXFromCursor helper reads the row at the cursor's current position through the
     * model's constructObject and leaves moving the cursor to the caller.
     */
    private Wire createWireFromCursor(Cursor c) {

        Wire wire = new Wire();

        wire.constructObject(c, null);

        return wire;
    }

    private StoryElement createStoryElementFromCursor(Cursor c) {
        StoryElement storyElement = new StoryElement();

        storyElement.constructObject(c, null);

        return storyElement;
    }

    private User createUserFromCursor(Cursor c) {
        User user = new User();

        user.constructObject(c, null);

        return user;
    }

    /**
     * Returns every wire row without its links. An empty table gives an empty list, because
     * moveToFirst fails and the loop never runs.
     */
    public ArrayList<Wire> getWires() {
        ArrayList<Wire> wires = new ArrayList<>();

        Cursor c = mDatabase.rawQuery("SELECT * FROM wire", null);

        if (c.moveToFirst()) {
            do {
                wires.add(createWireFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return wires;
    }

    /**
     * Counts unread wires that belong to a subscribed folder. The WHERE on wf discards rows where
     * the LEFT JOINs found no folder, so wires in no folder are not counted. A wire in two
     * subscribed folders is counted twice, because each membership yields its own row.
     */
    public int getUnreadedWiresCount() {
        String sql = "SELECT COUNT(*) AS count FROM wire AS w " +
                "LEFT JOIN wirefolder_has_wire AS whw ON (w.id = whw.wireId) " +
                "LEFT JOIN wirefolder AS wf ON(whw.wirefolderId= wf.id)  WHERE wf.subscribed = '1' AND w.read = '0'";
        Cursor c = mDatabase.rawQuery(sql, null);
        int count = 0;
        if (c.moveToFirst() && c.getColumnIndex("count") > -1) {
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }


    /**
     * Returns the distinct channel names of all rundowns in ascending order. A NULL channel comes
     * through as a null entry.
     */
    public ArrayList<String> getRundownsChannelNames() {
        ArrayList<String> channelNames = new ArrayList<>();

        String sql = "SELECT DISTINCT channel FROM rundown ORDER BY `channel` ASC ";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                if (c.getColumnIndex("channel") > -1)
                    channelNames.add(c.getString(c.getColumnIndex("channel")));
            } while (c.moveToNext());
        }
        c.close();
        return channelNames;
    }

    /**
     * Keyed on the wire's globalId, not on the numeric id; the flag is bound as the text "1" or
     * "0".
     */
    public void setWireRead(String octopusId, boolean read) {
        int readInt = read ? 1 : 0;

        String sql = "UPDATE wire SET read = ? WHERE globalId = ?";
        mDatabase.execSQL(sql, new Object[]{String.valueOf(readInt), octopusId});
    }

    /**
     * Writes the same modified value into both favorite_modified and modified.
     * getWiresModifiedSince filters on favorite_modified, so it then returns this wire for any
     * timestamp at or before that value.
     */
    public void setWireFavorite(String octopusId, boolean favorite, String modified) {
        int favoriteInt = favorite ? 1 : 0;

        String sql = "UPDATE wire SET `favorite_modified` = ?,`modified` = ?, `favorite` = ? WHERE `globalId` = ?";
        mDatabase.execSQL(sql, new Object[]{modified, modified, String.valueOf(favoriteInt), octopusId});
    }

    /**
     * Returns the wire with this globalId together with its rows from the links table, or null
     * when no wire matches.
     */
    public Wire getWire(String globalId) {

        // Zkusím si vylovit instenci observovaného objektu
        String sql = "SELECT * FROM wire WHERE globalId = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});

        Wire wire = null;

        if (c.moveToFirst()) {
            wire = createWireFromCursor(c);
        }
        c.close();

        if (wire != null) {
            wire.setAttachments(getAttachmentsByWireId(wire.getId()));
            return wire;
        }
        return null;
    }


    private WireFolder createWireFolderFromCursor(Cursor c) {
        WireFolder wireFolder = new WireFolder();

        wireFolder.constructObject(c, null);
        return wireFolder;
    }

    private MyWire createMyWireFolderFromCursor(Cursor c) {
        MyWire myWire = new MyWire();

        myWire.constructObject(c, null);
        return myWire;
    }

    /**
     * Loads all assignments ordered by scheduleTo. For each one it runs three more queries, for
     * custom columns, users and links, all keyed on the assignment's globalId, so n assignments
     * cost 3n + 1 queries.
     */
    public ArrayList<Assignment> getAssignments() {
        ArrayList<Assignment> wireFolders = new ArrayList<>();

        Cursor c = mDatabase.rawQuery("SELECT * FROM assignment ORDER BY `scheduleTo` ASC ", null);

        if (c.moveToFirst()) {
            do {
                Assignment assignment = createAssignmentFromCursor(c);

                String sql = "SELECT * FROM customColumn WHERE `assignmentId` = ?";

                Cursor customCursor = mDatabase.rawQuery(sql, new String[]{assignment.getGlobalId()});

                ArrayList<CustomColumn> arrCustomColumn = new ArrayList<>();

                if (customCursor.moveToFirst()) {
                    do {
                        arrCustomColumn.add(createCustomColumnFromCursor(customCursor));
                    } while (customCursor.moveToNext());
                }
                customCursor.close();

                ArrayList<User> users = getAssignmentUsers(assignment.getGlobalId());

                assignment.setUsers(users);

                assignment.setFileLinks(getAssignmentAttachments(assignment.getGlobalId()));

                assignment.setCustomColumns(arrCustomColumn);

                wireFolders.add(assignment);
            } while (c.moveToNext());
        }
        c.close();
        return wireFolders;
    }

    /**
     * Returns the users linked through assignment_has_user to the given assignment globalId. The
     * WHERE on ahu drops users without a link, so the LEFT JOIN acts as an inner join.
     */
    public ArrayList<User> getAssignmentUsers(String assignmentId) {

        ArrayList<User> users = new ArrayList<>();
        String sql = "SELECT u.* FROM user AS u LEFT JOIN assignment_has_user AS ahu ON(ahu.user_id = u.globalId) WHERE ahu.assignment_id = ?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{assignmentId});

        if (c.moveToFirst()) {
            do {
                users.add(createUserFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return users;
    }

    /**
     * Returns the links of one assignment from assignment_links, keyed on its globalId.
     */
    public ArrayList<FileLink> getAssignmentAttachments(String assignmentId) {

        ArrayList<FileLink> fileLinks = new ArrayList<>();
        String sql = "SELECT * FROM assignment_links WHERE assignmentId = ?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{assignmentId});

        if (c.moveToFirst()) {
            do {
                fileLinks.add(createFileLinkFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return fileLinks;
    }

    private CustomColumn createCustomColumnFromCursor(Cursor c) {
        CustomColumn customColumn = new CustomColumn();

        customColumn.constructObject(c, null);

        return customColumn;
    }

    private Assignment createAssignmentFromCursor(Cursor c) {
        Assignment assignment = new Assignment();

        assignment.constructObject(c, null);
        return assignment;
    }

    /**
     * Returns all own wires, ready ones first and newest modified first within each group, each
     * with every attachment row stored for it.
     */
    public ArrayList<MyWire> getMyWires() {
        ArrayList<MyWire> myWires = new ArrayList<>();

        Cursor c = mDatabase.rawQuery("SELECT * FROM my_wire ORDER BY `ready` DESC, `modified` DESC", null);

        if (c.moveToFirst()) {
            do {
                MyWire myWire = createMyWireFolderFromCursor(c);
                myWire.setAttachments(getMyWireAttachments(myWire.getId()));
                myWires.add(myWire);
            } while (c.moveToNext());
        }
        c.close();
        return myWires;
    }

    /**
     * Returns the attachments whose wireId is the given my_wire id, whether uploaded or not.
     */
    private ArrayList<Attachment> getMyWireAttachments(long id) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        String sql = "SELECT * FROM attachment WHERE `wireId` = '" + id + "'";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                attachments.add(createAttachmentFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Returns the attachments of one my_wire that carry a globalId. Rows whose globalId is NULL,
     * as invalidateMyWire leaves them, also fail the != comparison in SQL and are left out.
     */
    private ArrayList<Attachment> getMyUploadedWireAttachments(long id) {
        ArrayList<Attachment> attachments = new ArrayList<>();

        Cursor c = mDatabase.query(
                "attachment",
                new String[]{"*"},
                "wireId = ? AND globalId != ?",
                new String[]{String.valueOf(id), ""},
                null, null, null);

        if (c.moveToFirst()) {
            do {
                attachments.add(createAttachmentFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Attachments of own stories live in the same table as those of own wires; this query selects
     * the rows whose mystoryId matches.
     */
    public ArrayList<Attachment> getMyStoriesAttachments(long myStoryId) {
        ArrayList<Attachment> attachments = new ArrayList<>();

        String sql = "SELECT * FROM attachment WHERE `mystoryId` = '" + myStoryId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                attachments.add(createAttachmentFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    private Attachment createAttachmentFromCursor(Cursor c) {
        Attachment attachment = new Attachment();

        attachment.constructObject(c, null);

        return attachment;
    }

    /**
     * Returns the links of one own story from story_links.
     */
    private ArrayList<FileLink> getMyStoriesLinks(long myStoryId) {
        ArrayList<FileLink> attachments = new ArrayList<>();

        String sql = "SELECT * FROM story_links WHERE `storyId` = '" + myStoryId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                attachments.add(createLinkFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Reads each link of the story and deletes it through removeMyStoryLink. That is one DELETE
     * per row, matching on both the link id and the story id.
     */
    public void removeMyStoriesLinks(long myStoryId) {
        String sql = "SELECT * FROM story_links WHERE `storyId` = '" + myStoryId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                FileLink fileLink = createLinkFromCursor(c);
                removeMyStoryLink(fileLink.getId(), myStoryId);
            } while (c.moveToNext());
        }
        c.close();
    }

    private FileLink createLinkFromCursor(Cursor c) {
        FileLink fileLink = new FileLink();

        fileLink.constructObject(c, null);

        return fileLink;
    }

    /**
     * Returns own wires marked ready whose modified time is later than their last_sync, each with
     * only the attachments that already carry a globalId. A row written by saveMyWire starts with
     * the fixed 1970 last_sync, so any later modified time makes it qualify once it is ready.
     */
    public ArrayList<MyWire> getMyModifiedWires(long myWireId) {
        ArrayList<MyWire> myWires = new ArrayList<>();
        String sql = "SELECT * FROM my_wire WHERE (datetime(`modified`) > datetime(`last_sync`)) AND `ready` = '1'";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                MyWire myWire = createMyWireFolderFromCursor(c);
                myWire.setAttachments(getMyUploadedWireAttachments(myWire.getId()));
                myWires.add(myWire);
            } while (c.moveToNext());
        }
        c.close();
        return myWires;
    }

    /**
     * Loads every folder, and when parentId is above 0, one more query fills in the parent, one
     * level up only. The list is then sorted with Utility.WireFolderNameComparator, so the table
     * order does not matter.
     */
    public ArrayList<WireFolder> getWireFolders() {
        ArrayList<WireFolder> wireFolders = new ArrayList<>();

        Cursor c = mDatabase.rawQuery("SELECT * FROM wirefolder", null);

        if (c.moveToFirst()) {
            do {
                WireFolder wireFolder = createWireFolderFromCursor(c);

                // A parentId of 0 is what the save methods write for a folder without a parent, so
                // such a folder skips the lookup.
                if (c.getInt(c.getColumnIndex("parentId")) > 0) {
                    String sql = "SELECT * FROM wirefolder WHERE id = '" + c.getInt(c.getColumnIndex("parentId")) + "'";

                    Cursor cParent = mDatabase.rawQuery(sql, null);

                    if (cParent.moveToFirst()) {
                        wireFolder.setParent(createWireFolderFromCursor(cParent));
                    }
                    cParent.close();
                }

                wireFolders.add(wireFolder);
            } while (c.moveToNext());
        }
        c.close();
        Collections.sort(wireFolders, new Utility.WireFolderNameComparator());

        return wireFolders;
    }

    /**
     * Inserts a new own wire and returns its row id, or -1 when the insert fails. last_sync starts
     * at the fixed 1970 timestamp, so getMyModifiedWires treats any later modification as not yet
     * synced.
     */
    public long saveMyWire(MyWire myWire) {
        SQLiteStatement insertMyWireStatement = DatabaseQueries.compileInsertIntoMyWire(mDatabase);

        insertMyWireStatement.bindString(1, myWire.getModified());
        insertMyWireStatement.bindString(2, myWire.getTitle());
        insertMyWireStatement.bindString(3, myWire.getText());
        insertMyWireStatement.bindLong(4, myWire.isReady() ? 1 : 0);
        insertMyWireStatement.bindString(5, "1970-01-01T01:00:00+01:00");

        return insertMyWireStatement.executeInsert();
    }

    /**
     * Rewrites the editable fields of the row with this local id and returns the number of changed
     * rows, which is 0 when the id is unknown.
     */
    public long updateMyWire(MyWire myWire) {
        SQLiteStatement updateMyWireStatement = DatabaseQueries.compileUpdateMyWire(mDatabase);

        updateMyWireStatement.bindString(1, myWire.getModified());
        updateMyWireStatement.bindString(2, myWire.getTitle());
        updateMyWireStatement.bindString(3, myWire.getText());
        updateMyWireStatement.bindLong(4, myWire.isReady() ? 1 : 0);

        updateMyWireStatement.bindLong(5, myWire.getId());

        return updateMyWireStatement.executeUpdateDelete();
    }

    /**
     * Stores the wire's globalId and lastSync on the row with this local id. The statement is
     * compiled fresh for each call.
     */
    public void updateMyWireStatus(MyWire myWire, String lastSync) {
        SQLiteStatement updateMyWireStatusStatement = DatabaseQueries.compileUpdateMyWireStatus(mDatabase);

        updateMyWireStatusStatement.bindString(1, myWire.getGlobalId());
        updateMyWireStatusStatement.bindString(2, lastSync);

        updateMyWireStatusStatement.bindLong(3, myWire.getId());

        updateMyWireStatusStatement.execute();
    }

    /**
     * Does the same as updateMyWireStatus for the my_story table, using the story's local id.
     */
    public void updateMyStoryStatus(MyStory myStory, String lastSync) {
        SQLiteStatement updateMyWireStatusStatement = DatabaseQueries.compileUpdateMyStoryStatus(mDatabase);

        updateMyWireStatusStatement.bindString(1, myStory.getGlobalId());
        updateMyWireStatusStatement.bindString(2, lastSync);

        updateMyWireStatusStatement.bindLong(3, myStory.getId());

        updateMyWireStatusStatement.execute();
    }

    /**
     * When the attachment's id is 0 or below, inserts it and returns the new row id. Otherwise it
     * only rewrites globalId and last_sync of the existing row and returns that row's id. The
     * wireId parameter is reused to hold the result, so its passed value matters only in the
     * insert branch.
     */
    public long saveAttachment(Attachment attachment, long wireId, long lastSync, String mime) {
        if (attachment.getId() <= 0) {
            insertAttachment.bindString(1, attachment.getGlobalId());
            insertAttachment.bindString(2, attachment.getRealPath());
            insertAttachment.bindString(3, mime);
            insertAttachment.bindLong(4, lastSync);
            insertAttachment.bindLong(5, attachment.getSize());
            insertAttachment.bindLong(6, wireId);
            wireId = insertAttachment.executeInsert();
            insertAttachment.clearBindings();
        } else {
            ContentValues args = new ContentValues();
            args.put("globalId", attachment.getGlobalId());
            args.put("last_sync", lastSync);
            mDatabase.update("attachment", args, "id = ?",
                    new String[]{String.valueOf(attachment.getId())});

            wireId = attachment.getId();
        }

        return wireId;
    }

    /**
     * Makes the same choice as saveAttachment. A new attachment is inserted with its own mime type
     * and tied to myStoryId. An existing one gets globalId, last_sync and mystoryId rewritten,
     * which can move it to another story.
     */
    public long saveMyStoryAttachment(Attachment attachment, long myStoryId, long lastSync) {
        if (attachment.getId() <= 0) {
            insertMyStoryAttachment.bindString(1, attachment.getGlobalId());
            insertMyStoryAttachment.bindString(2, attachment.getRealPath());
            insertMyStoryAttachment.bindString(3, attachment.getMimeType());
            insertMyStoryAttachment.bindLong(4, lastSync);
            insertMyStoryAttachment.bindLong(5, attachment.getSize());
            insertMyStoryAttachment.bindLong(6, myStoryId);
            myStoryId = insertMyStoryAttachment.executeInsert();
            insertMyStoryAttachment.clearBindings();
        } else {
            ContentValues args = new ContentValues();
            args.put("globalId", attachment.getGlobalId());
            args.put("last_sync", lastSync);
            args.put("mystoryId", myStoryId);
            mDatabase.update("attachment", args, "id = ?",
                    new String[]{String.valueOf(attachment.getId())});

            myStoryId = attachment.getId();
        }

        return myStoryId;
    }

    /**
     * The extra wireId condition leaves the row unchanged when the attachment does not belong to
     * that wire.
     */
    public void updateAttachment(Attachment attachment, long wireId, long lastSync) {
        ContentValues args = new ContentValues();
        args.put("globalId", attachment.getGlobalId());
        args.put("last_sync", lastSync);
        mDatabase.update("attachment", args, "id = ? AND wireId = ?",
                new String[]{String.valueOf(attachment.getId()), String.valueOf(wireId)});
    }

    public void updateMyStoryAttachment(Attachment attachment, long myStoryId, long lastSync) {
        ContentValues args = new ContentValues();
        args.put("globalId", attachment.getGlobalId());
        args.put("last_sync", lastSync);
        mDatabase.update("attachment", args, "id = ? AND mystoryId = ?",
                new String[]{String.valueOf(attachment.getId()), String.valueOf(myStoryId)});
    }

    /**
     * Always inserts, using the link's own id; unlike saveMyStoryAttachment there is no update
     * branch. It returns executeInsert's result.
     */
    public long saveMyStoryLinks(FileLink fileLink, long myStoryId, long lastSync) {

        insertMyStoryLinks.bindLong(1, fileLink.getId());
        insertMyStoryLinks.bindString(2, fileLink.getGlobalId());
        insertMyStoryLinks.bindString(3, fileLink.getPath());
        insertMyStoryLinks.bindString(4, fileLink.getMimeType());
        insertMyStoryLinks.bindLong(5, lastSync);
        insertMyStoryLinks.bindLong(6, fileLink.getSize());
        insertMyStoryLinks.bindLong(7, myStoryId);
        myStoryId = insertMyStoryLinks.executeInsert();
        insertMyStoryLinks.clearBindings();

        return myStoryId;
    }

    /**
     * Returns the attachments of one own wire whose last_sync is still 0 and whose my_wire is
     * marked ready; a wire that is not ready gives an empty list. Once updateAttachmentLastSync
     * stores a non-zero time, the attachment drops out of this list.
     */
    public ArrayList<Attachment> getAttachmentsForUpload(long myWireId) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        String sql = "SELECT a.* FROM attachment AS a LEFT JOIN my_wire AS mw ON(a.wireId = mw.id) WHERE a.last_sync = '0' AND mw.ready = '1' AND a.wireId = '" + myWireId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                Attachment attachment = createAttachmentFromCursor(c);
                attachments.add(attachment);
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Matches the id together with the attachment's own wireId.
     */
    public void updateAttachmentLastSync(Attachment attachment, long lastSync) {
        ContentValues args = new ContentValues();
        args.put("last_sync", lastSync);
        mDatabase.update("attachment", args, "id = ? AND wireId = ?",
                new String[]{String.valueOf(attachment.getId()), String.valueOf(attachment.getWireId())});
    }

    /**
     * Writes all folders in one transaction, so a failure stores none of them. Positions 8 and 9
     * of the insert are never bound here and are therefore NULL; saveWireFolder sets them to a
     * timestamp and the updated flag.
     */
    public void saveWireFolders(ArrayList<WireFolder> wireFolders) {
        SQLiteStatement insertWireFolderStatement = DatabaseQueries.compileInsertIntoWireFolder(mDatabase);
        mDatabase.beginTransaction();
        try {
            for (WireFolder wireFolder : wireFolders) {
                insertWireFolderStatement.bindLong(1, wireFolder.getId());
                insertWireFolderStatement.bindString(2, wireFolder.getGlobalId());
                insertWireFolderStatement.bindString(3, wireFolder.getModified());
                insertWireFolderStatement.bindString(4, wireFolder.getFullName());
                // A folder without a parent is stored with parentId 0, the value getWireFolders
                // treats as having no parent.
                long parentId = wireFolder.getParent() != null ? wireFolder.getParent().getId() : 0;
                insertWireFolderStatement.bindLong(5, parentId);
                insertWireFolderStatement.bindLong(6, 0);
                insertWireFolderStatement.bindLong(7, wireFolder.isSubscribed() ? 1 : 0);
                insertWireFolderStatement.execute();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Stores one folder with the given timestamp and updated set to 1. The insert adds it if it is
     * new, and the update keyed on globalId rewrites name, parent, subscription, timestamp and
     * flag, so a folder already present is kept through a preceding invalidateWireFolders.
     */
    public void saveWireFolder(WireFolder wireFolder, String currentTimeStamp) {
        SQLiteStatement insertWireFolderStatement = DatabaseQueries.compileInsertIntoWireFolder(mDatabase);
        SQLiteStatement updateWireFolderStatement = DatabaseQueries.compileUpdateWireFolder(mDatabase);

        insertWireFolderStatement.bindLong(1, wireFolder.getId());
        insertWireFolderStatement.bindString(2, wireFolder.getGlobalId());
        insertWireFolderStatement.bindString(3, wireFolder.getModified());
        insertWireFolderStatement.bindString(4, wireFolder.getFullName());
        long parentId = wireFolder.getParent() != null ? wireFolder.getParent().getId() : 0;
        insertWireFolderStatement.bindLong(5, parentId);
        insertWireFolderStatement.bindLong(6, 0);
        insertWireFolderStatement.bindLong(7, wireFolder.isSubscribed() ? 1 : 0);
        insertWireFolderStatement.bindString(8, currentTimeStamp);
        insertWireFolderStatement.bindLong(9, 1); //updated
        insertWireFolderStatement.executeInsert();
        insertWireFolderStatement.clearBindings();

        updateWireFolderStatement.bindString(1, wireFolder.getFullName());
        updateWireFolderStatement.bindLong(2, parentId);
        updateWireFolderStatement.bindLong(3, wireFolder.isSubscribed() ? 1 : 0);
        updateWireFolderStatement.bindString(4, currentTimeStamp);
        updateWireFolderStatement.bindLong(5, 1); //updated
        updateWireFolderStatement.bindString(6, wireFolder.getGlobalId());

        updateWireFolderStatement.executeUpdateDelete();
        updateWireFolderStatement.clearBindings();
    }

    /**
     * Loads the folder by globalId and, if found, its wires with their links. A page of -1 returns
     * all wires; page n from 0 adds LIMIT 10n,10, so page 2 reads rows 21 to 30. The wire list is
     * set only when at least one wire is found, and a wire's links only when it has some.
     */
    public WireFolder getWireFolder(String globaId, int page) {
        // Zkusím si vylovit instenci observovaného objektu
        String sql = "SELECT * FROM wirefolder WHERE globalId = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globaId});

        WireFolder wireFolder = null;

        if (c.moveToFirst()) {
            wireFolder = createWireFolderFromCursor(c);
        }
        c.close();

        if (wireFolder != null) {
            // Pripojim tady dalsi veci ke stahovanejmu objektu
            ArrayList<Wire> wires = new ArrayList<>();

            // The WHERE on whw limits the LEFT JOIN to wires that are members of this folder.
            String wiresSQL = "SELECT * FROM wire AS w LEFT JOIN wirefolder_has_wire AS whw ON(whw.wireId = w.id) WHERE whw.wirefolderId ='" + wireFolder.getId() + "'";

            if (page > -1) {
                wiresSQL += " LIMIT " + (10 * page) + ",10";
            }
            c = mDatabase.rawQuery(wiresSQL, null);

            if (c.moveToFirst()) {
                do {
                    Wire wire = createWireFromCursor(c);

                    String sql2 = "SELECT * FROM links WHERE `wireId` = '" + wire.getId() + "'";
                    Cursor c2 = mDatabase.rawQuery(sql2, null);

                    if (c2.moveToFirst()) {
                        ArrayList<FileLink> fileLinks = new ArrayList<>();
                        do {
                            fileLinks.add(createFileLinkFromCursor(c2));
                        } while (c2.moveToNext());
                        wire.setAttachments(fileLinks);
                    }
                    c2.close();

                    wires.add(wire);

                } while (c.moveToNext());
                wireFolder.setWires(wires);
            }
            c.close();

        }
        c.close();
        return wireFolder;
    }

    private FileLink createFileLinkFromCursor(Cursor c) {
        FileLink fileLink = new FileLink();

        fileLink.constructObject(c, null);
        return fileLink;
    }

    /**
     * Returns one page of ten wires from a folder, newest received first: page 0 gives rows 1 to
     * 10 and page 3 gives rows 31 to 40. Each wire gets its links through one more query.
     */
    public ArrayList<Wire> loadMoreWiresFromFolder(long id, int page) {
        ArrayList<Wire> wires = new ArrayList<>();

        String sql = "SELECT * FROM wire AS w LEFT JOIN wirefolder_has_wire AS whw ON(whw.wireId = w.id) WHERE whw.wirefolderId = '" + id + "' ORDER BY datetime(`received`) DESC LIMIT " + (page * 10) + ",10";
        Log.d(TAG, "SQL:" + sql);
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                Wire wire = createWireFromCursor(c);
                wire.setAttachments(getAttachmentsByWireId(wire.getId()));
                wires.add(wire);
            } while (c.moveToNext());
        }
        c.close();

        return wires;
    }

    /**
     * Returns FileLink rows from the links table for a wire, not rows from the attachment table.
     */
    private ArrayList<FileLink> getAttachmentsByWireId(long id) {
        ArrayList<FileLink> attachments = new ArrayList<>();
        String sql = "SELECT * FROM links WHERE `wireId` = '" + id + "'";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                attachments.add(createFileLinkFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Stores one wire and its links in one transaction, each as an insert followed by an update
     * keyed on globalId, with updated bound to 1. No folder membership is written here.
     */
    public void saveWire(Wire wire, String currentTimeStamp) {
        SQLiteStatement insertWireStatement = DatabaseQueries.compileInsertIntoWireTableStatement(mDatabase);
        SQLiteStatement updateWireStatement = DatabaseQueries.compileUpdateWireTableStatement(mDatabase);

        SQLiteStatement insertLinkStatement = DatabaseQueries.compileInsertAttachmentLinksWire(mDatabase);
        SQLiteStatement updateLinkStatement = DatabaseQueries.compileUpdateAttachmentLinksWire(mDatabase);

        mDatabase.beginTransaction();
        try {

            //save wire
            insertWireStatement.bindLong(1, wire.getId());
            insertWireStatement.bindString(2, wire.getGlobalId());
            insertWireStatement.bindString(3, wire.getModified());
            insertWireStatement.bindString(4, wire.getTitle());
            insertWireStatement.bindString(5, wire.getCategory());
            insertWireStatement.bindString(6, wire.getPriority());
            insertWireStatement.bindString(7, wire.getText());
            insertWireStatement.bindString(8, wire.getDescription());
            insertWireStatement.bindString(9, wire.getReceived());
            insertWireStatement.bindLong(10, wire.isFlash() ? 1 : 0);
            insertWireStatement.bindLong(11, wire.isFavourite() ? 1 : 0);
            insertWireStatement.bindString(12, wire.getSource());
            insertWireStatement.bindLong(13, 1); //updated
            insertWireStatement.executeInsert();
            insertWireStatement.clearBindings();

            updateWireStatement.bindString(1, wire.getModified());
            updateWireStatement.bindString(2, wire.getTitle());
            updateWireStatement.bindString(3, wire.getCategory());
            updateWireStatement.bindString(4, wire.getPriority());
            updateWireStatement.bindString(5, wire.getText());
            updateWireStatement.bindString(6, wire.getDescription());
            updateWireStatement.bindString(7, wire.getReceived());
            updateWireStatement.bindLong(8, wire.isFavourite() ? 1 : 0);
            updateWireStatement.bindString(9, wire.getSource());
            updateWireStatement.bindLong(10, 1); //updated
            updateWireStatement.bindString(11, wire.getGlobalId());
            updateWireStatement.executeUpdateDelete();
            updateWireStatement.clearBindings();

            for (FileLink fileLink : wire.getAttachments()) {
                //save link
                insertLinkStatement.bindLong(1, fileLink.getId());
                insertLinkStatement.bindString(2, fileLink.getGlobalId());
                // The path is written empty for a new link. The update below binds no path, so a
                // path already stored, as updateFileLinkPath sets it, is kept.
                insertLinkStatement.bindString(3, "");
                insertLinkStatement.bindString(4, fileLink.getMimeType());
                insertLinkStatement.bindString(5, fileLink.getModified());
                insertLinkStatement.bindLong(6, wire.getId());
                insertLinkStatement.bindString(7, fileLink.getName());
                insertLinkStatement.bindLong(8, 1);
                insertLinkStatement.bindString(9, fileLink.getType());
                insertLinkStatement.bindLong(10, fileLink.getSize());
                insertLinkStatement.executeInsert();
                insertLinkStatement.clearBindings();

                updateLinkStatement.bindLong(1, 1); //updated
                updateLinkStatement.bindString(2, currentTimeStamp);
                updateLinkStatement.bindString(3, fileLink.getMimeType());
                updateLinkStatement.bindString(4, fileLink.getName());
                updateLinkStatement.bindString(5, fileLink.getType());
                updateLinkStatement.bindLong(6, fileLink.getSize());
                updateLinkStatement.bindString(7, fileLink.getModified());
                updateLinkStatement.bindString(8, fileLink.getGlobalId());
                updateLinkStatement.executeUpdateDelete();
                updateLinkStatement.clearBindings();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Refreshes a folder's wires. It first marks all current members with updated 0, then inserts
     * or updates each wire, adds its folder membership and writes its links with updated 1, all in
     * one transaction. When last_sync is true, the folder's last_sync is also set from
     * getLastSync.
     */
    public void saveWireFolder(WireFolder wireFolder, boolean last_sync, String currentTimeStamp) {
        SQLiteStatement insertWireStatement = DatabaseQueries.compileInsertIntoWireTableStatement(mDatabase);
        SQLiteStatement updateWireStatement = DatabaseQueries.compileUpdateWireTableStatement(mDatabase);

        SQLiteStatement insertWireFolderHasWireStatemet = DatabaseQueries.compileInsertIntoWireFolderHasWireStatement(mDatabase);

        SQLiteStatement insertLinkStatement = DatabaseQueries.compileInsertAttachmentLinksWire(mDatabase);
        SQLiteStatement updateLinkStatement = DatabaseQueries.compileUpdateAttachmentLinksWire(mDatabase);

        mDatabase.beginTransaction();

        // This update runs after beginTransaction, so it commits or rolls back together with the
        // wires.
        if (last_sync) {
            String sql = "UPDATE wirefolder SET `last_sync` = ? WHERE `globalId` = ?";
            mDatabase.execSQL(sql, new Object[]{String.valueOf(wireFolder.getLastSync()), wireFolder.getGlobalId()});
        }

        try {
            // Running the invalidation first is what separates wires missing from this batch: they
            // keep updated 0, while every saved wire is set back to 1.
            invalidateWiresByFolderId(wireFolder.getId());
            for (Wire wire : wireFolder.getWires()) {
                //save wire
                insertWireStatement.bindLong(1, wire.getId());
                insertWireStatement.bindString(2, wire.getGlobalId());
                insertWireStatement.bindString(3, wire.getModified());
                insertWireStatement.bindString(4, wire.getTitle());
                insertWireStatement.bindString(5, wire.getCategory());
                insertWireStatement.bindString(6, wire.getPriority());
                insertWireStatement.bindString(7, wire.getText());
                insertWireStatement.bindString(8, wire.getDescription());
                insertWireStatement.bindString(9, wire.getReceived());
                insertWireStatement.bindLong(10, wire.isFlash() ? 1 : 0);
                insertWireStatement.bindLong(11, wire.isFavourite() ? 1 : 0);
                insertWireStatement.bindString(12, wire.getSource());
                insertWireStatement.bindLong(13, 1); //updated
                insertWireStatement.executeInsert();

                insertWireFolderHasWireStatemet.bindLong(1, wireFolder.getId());
                insertWireFolderHasWireStatemet.bindLong(2, wire.getId());
                // The membership insert runs for every wire, whether or not the pair is already
                // stored.
                insertWireFolderHasWireStatemet.execute();

                updateWireStatement.bindString(1, wire.getModified());
                updateWireStatement.bindString(2, wire.getTitle());
                updateWireStatement.bindString(3, wire.getCategory());
                updateWireStatement.bindString(4, wire.getPriority());
                updateWireStatement.bindString(5, wire.getText());
                updateWireStatement.bindString(6, wire.getDescription());
                updateWireStatement.bindString(7, wire.getReceived());
                updateWireStatement.bindLong(8, wire.isFavourite() ? 1 : 0);
                updateWireStatement.bindString(9, wire.getSource());
                updateWireStatement.bindLong(10, 1); //updated
                updateWireStatement.bindString(11, wire.getGlobalId());
                updateWireStatement.executeUpdateDelete();

                for (FileLink fileLink : wire.getAttachments()) {
                    //save link
                    insertLinkStatement.bindLong(1, fileLink.getId());
                    insertLinkStatement.bindString(2, fileLink.getGlobalId());
                    insertLinkStatement.bindString(3, "");
                    insertLinkStatement.bindString(4, fileLink.getMimeType());
                    insertLinkStatement.bindString(5, fileLink.getModified());
                    insertLinkStatement.bindLong(6, wire.getId());
                    insertLinkStatement.bindString(7, fileLink.getName());
                    insertLinkStatement.bindLong(8, 1);
                    insertLinkStatement.bindString(9, fileLink.getType());
                    insertLinkStatement.bindLong(10, fileLink.getSize());
                    insertLinkStatement.executeInsert();
                    insertLinkStatement.clearBindings();

                    updateLinkStatement.bindLong(1, 1); //updated
                    updateLinkStatement.bindString(2, currentTimeStamp);
                    updateLinkStatement.bindString(3, fileLink.getMimeType());
                    updateLinkStatement.bindString(4, fileLink.getName());
                    updateLinkStatement.bindString(5, fileLink.getType());
                    updateLinkStatement.bindLong(6, fileLink.getSize());
                    updateLinkStatement.bindString(7, fileLink.getModified());
                    updateLinkStatement.bindString(8, fileLink.getGlobalId());
                    updateLinkStatement.executeUpdateDelete();
                    updateLinkStatement.clearBindings();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Sets updated to 0 for every wire that is a member of the folder. It opens no transaction of
     * its own, so when called from saveWireFolder it runs inside that transaction.
     */
    private void invalidateWiresByFolderId(long folderId) {
        String sql = "UPDATE wire SET `updated` = 0 WHERE id IN (SELECT wireId FROM wirefolder_has_wire WHERE wirefolderId = '" + folderId + "')";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, sql, false);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Marks all links of the folder's wires with updated 0. Saving the wires sets their links back
     * to 1, and deleteInvalidatedWireAttachments removes the rest together with their files.
     */
    public void invalidateWireFolderAttachments(long wireFolderId) {
        String sql = "UPDATE links SET `updated` = 0 WHERE wireId IN (SELECT wireId FROM wirefolder_has_wire WHERE wirefolderId = '" + wireFolderId + "')";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, sql, false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void deleteInvalidatedWireAttachments() {
        String sql = "SELECT globalId, path FROM links WHERE `updated` = 0";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));
                String filePath = c.getString(c.getColumnIndex("path"));
                if (!Utility.isEmptyString(filePath)) {

                    File attachmentFile = new File(filePath.replace("file://", ""));
                    attachmentFile.delete();
                }

                String query = "DELETE FROM links WHERE globalId = ?";
                mDatabase.execSQL(query, new Object[]{globalId});
            } while (c.moveToNext());
        }

        c.close();
    }

    /**
     * Writes all assignments in one transaction. For each one, the old custom columns are deleted
     * first so the inserted set replaces them instead of adding to them; then the insert and the
     * update keyed on globalId store the row.
     */
    public void saveAssignments(ArrayList<Assignment> assignments) {
        SQLiteStatement insertAssignmentStatement = DatabaseQueries.compileInsertAssignment(mDatabase);
        SQLiteStatement insertCustomColumnStatement = DatabaseQueries.compileInsertCustomColumn(mDatabase);
        SQLiteStatement updateAssignmentStatement = DatabaseQueries.compileUpdateAssignment(mDatabase);

        mDatabase.beginTransaction();

        try {
            for (Assignment assignment : assignments) {

                deleteAssignmentCustomColumns(assignment.getGlobalId());

                insertAssignmentStatement.bindLong(1, assignment.getId());
                insertAssignmentStatement.bindString(2, assignment.getGlobalId());
                insertAssignmentStatement.bindString(3, assignment.getModified());
                insertAssignmentStatement.bindString(4, assignment.getName());
                insertAssignmentStatement.bindString(5, assignment.getFrom());
                insertAssignmentStatement.bindString(6, assignment.getTo());
                insertAssignmentStatement.bindLong(7, assignment.getCalendarEventId());
                insertAssignmentStatement.bindString(8, assignment.getFolderForegroundColor());
                insertAssignmentStatement.bindString(9, assignment.getFolderBackgroundColor());
                insertAssignmentStatement.bindLong(10, 1);
                // A null note is written as an empty string because bindString does not accept
                // null.
                String note = (assignment.getNote() != null) ? assignment.getNote() : "";
                insertAssignmentStatement.bindString(11, note);
                insertAssignmentStatement.executeInsert();

                updateAssignmentStatement.bindLong(1, assignment.getId());
                updateAssignmentStatement.bindString(2, assignment.getModified());
                updateAssignmentStatement.bindString(3, assignment.getName());
                updateAssignmentStatement.bindString(4, assignment.getFrom());
                updateAssignmentStatement.bindString(5, assignment.getTo());
                updateAssignmentStatement.bindLong(6, assignment.getCalendarEventId());
                updateAssignmentStatement.bindString(7, assignment.getFolderForegroundColor());
                updateAssignmentStatement.bindString(8, assignment.getFolderBackgroundColor());
                updateAssignmentStatement.bindLong(9, 1);
                updateAssignmentStatement.bindString(10, note);
                updateAssignmentStatement.bindString(11, assignment.getGlobalId());
                updateAssignmentStatement.executeUpdateDelete();

                for (CustomColumn customColumn : assignment.getCustomColumns()) {
                    insertCustomColumnStatement.bindString(1, assignment.getGlobalId());
                    insertCustomColumnStatement.bindString(2, customColumn.getName());
                    insertCustomColumnStatement.bindString(3, customColumn.getValue());
                    insertCustomColumnStatement.bindString(4, customColumn.getType());
                    insertCustomColumnStatement.bindString(5, customColumn.getLabel());

                    insertCustomColumnStatement.execute();
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Deletes the assignment whose numeric id equals the story's id. Its globalId is read first
     * because assignment_links rows refer to the globalId, which can no longer be read once the
     * row is deleted. When no row matches, the links step is skipped.
     */
    public void deleteAssignment(MyStory myStory) {
        Cursor c = mDatabase.rawQuery("SELECT globalId FROM assignment WHERE `id` = ?", new String[]{String.valueOf(myStory.getId())});
        String assignmentId = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        String sqlDeleteStory = "DELETE FROM assignment WHERE `id` = '" + myStory.getId() + "' ";
        mDatabase.execSQL(sqlDeleteStory);
        if (assignmentId != null) {
            mDatabase.execSQL("DELETE FROM assignment_links WHERE `assignmentId` = ?", new Object[]{assignmentId});
        }
    }

    /**
     * Same write as in saveAssignments for a single row. Custom columns are
     * replaced as well.
     */
    public void updateAssignment(Assignment assignment) {
        SQLiteStatement updateAssignmentStatement = DatabaseQueries.compileUpdateAssignment(mDatabase);
        SQLiteStatement insertCustomColumnStatement = DatabaseQueries.compileInsertCustomColumn(mDatabase);

        // This delete runs before beginTransaction, so it commits on its own and is not undone if
        // the update below fails.
        deleteAssignmentCustomColumns(assignment.getGlobalId());

        mDatabase.beginTransaction();

        try {
            updateAssignmentStatement.bindLong(1, assignment.getId());
            updateAssignmentStatement.bindString(2, assignment.getModified());
            updateAssignmentStatement.bindString(3, assignment.getName());
            updateAssignmentStatement.bindString(4, assignment.getFrom());
            updateAssignmentStatement.bindString(5, assignment.getTo());
            updateAssignmentStatement.bindLong(6, assignment.getCalendarEventId());
            updateAssignmentStatement.bindString(7, assignment.getFolderForegroundColor());
            updateAssignmentStatement.bindString(8, assignment.getFolderBackgroundColor());
            updateAssignmentStatement.bindLong(9, 1);
            updateAssignmentStatement.bindString(10, assignment.getNote() != null ? assignment.getNote() : "");
            updateAssignmentStatement.bindString(11, assignment.getGlobalId());
            updateAssignmentStatement.executeUpdateDelete();

            for (CustomColumn customColumn : assignment.getCustomColumns()) {
                insertCustomColumnStatement.bindString(1, assignment.getGlobalId());
                insertCustomColumnStatement.bindString(2, customColumn.getName());
                insertCustomColumnStatement.bindString(3, customColumn.getValue());
                insertCustomColumnStatement.bindString(4, customColumn.getType());
                insertCustomColumnStatement.bindString(5, customColumn.getLabel());

                insertCustomColumnStatement.execute();
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Removes every custom column row of the assignment with this globalId.
     */
    private void deleteAssignmentCustomColumns(String globalId) {
        String sql = "DELETE FROM customColumn WHERE `assignmentId` = ?";

        mDatabase.execSQL(sql, new Object[]{globalId});
    }

    /**
     * Inserts a user with id, globalId, modified, long name and user name. There is no update
     * here; updateUser rewrites an existing row by globalId.
     */
    public void saveUser(User user) {

        SQLiteStatement insertUserStatement = DatabaseQueries.compileInsertUser(mDatabase);

        insertUserStatement.bindLong(1, user.getId());
        insertUserStatement.bindString(2, user.getGlobalId());
        insertUserStatement.bindString(3, user.getModified());
        insertUserStatement.bindString(4, user.getLongName());
        insertUserStatement.bindString(5, user.getUserName());

        insertUserStatement.execute();
    }

    public void updateUser(User user) {

        SQLiteStatement updateUser = DatabaseQueries.compileUpdateUser(mDatabase);

        updateUser.bindLong(1, user.getId());
        updateUser.bindString(2, user.getModified());
        updateUser.bindString(3, user.getLongName());
        updateUser.bindString(4, user.getUserName());
        updateUser.bindString(5, user.getGlobalId());

        updateUser.execute();
    }

    /**
     * Inserts only the mosId and objId pair. updateMOSObject then fills in the rest of the row
     * matched on that pair, which is the order saveStory calls them in.
     */
    public void saveMOSObject(MOSObject mosObject) {
        SQLiteStatement insertMOSObject = DatabaseQueries.compileInsertMOSObject(mDatabase);

        insertMOSObject.bindString(1, mosObject.getMosId());
        insertMOSObject.bindString(2, mosObject.getObjId());

        insertMOSObject.execute();
    }

    /**
     * Rewrites the other fields of the object matched by mosId and objId; the out, in and duration
     * times are stored as milliseconds.
     */
    public void updateMOSObject(MOSObject mosObject) {
        SQLiteStatement updateMOSObject = DatabaseQueries.compileUpdateMOSObject(mDatabase);

        updateMOSObject.bindLong(1, mosObject.getId());
        updateMOSObject.bindString(2, mosObject.getGlobalId());
        updateMOSObject.bindString(3, mosObject.getModified());
        updateMOSObject.bindString(4, mosObject.getLowRes());
        updateMOSObject.bindLong(5, mosObject.getOut().getMillis());
        updateMOSObject.bindLong(6, mosObject.getIn().getMillis());
        updateMOSObject.bindLong(7, mosObject.getDuration().getMillis());
        updateMOSObject.bindString(8, mosObject.getName());
        updateMOSObject.bindString(9, mosObject.getThumbnailFilePath());
        updateMOSObject.bindString(10, mosObject.getMosUrl());
        updateMOSObject.bindString(11, mosObject.getMosId());
        updateMOSObject.bindString(12, mosObject.getObjId());

        updateMOSObject.execute();
    }

    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();

        String sql = "SELECT * FROM user";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                users.add(createUserFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return users;
    }

    /**
     * Returns null only for an empty globalId. For an id with no stored row it returns a newly
     * constructed User rather than null.
     */
    public User getUserById(String globalId) {
        User user = new User();

        if (Utility.isEmptyString(globalId))
            return null;

        String sql = "SELECT * FROM user WHERE `globalId` = ? LIMIT 1";

        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});

        if (c.moveToFirst()) {
            user = createUserFromCursor(c);
        }
        c.close();

        return user;
    }

    /**
     * Writes scriptJSON and now into the story row identified by storyId.
     */
    public void saveStoryScript(String storyId, String scriptJSON, String now) {
        SQLiteStatement updateStoryScript = DatabaseQueries.compileUpdateStoryScript(mDatabase);

        updateStoryScript.bindString(1, scriptJSON);
        updateStoryScript.bindString(2, now);
        updateStoryScript.bindString(3, storyId);

        updateStoryScript.execute();
    }

    /**
     * Returns unread wires, newest received first, limited to the count in the
     * landing_page_recent_wires_max_count string resource, which is appended to the SQL as it is.
     */
    public ArrayList<Wire> getRecentWires() {
        ArrayList<Wire> wires = new ArrayList<>();
        String sql = "SELECT * FROM wire WHERE `read` = 0 ORDER BY `received` DESC LIMIT " + mContext.getResources().getString(R.string.landing_page_recent_wires_max_count);
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                wires.add(createWireFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return wires;
    }

    /**
     * Reads the recently opened rundown globalIds, stored as a JSON array in default preferences
     * with the oldest first, and keeps only the last N entries, where N comes from a string
     * resource. Entries whose rundown is no longer in the database are dropped, the shortened
     * array is written back, and the list is reversed so the most recent comes first. A JSON error
     * is swallowed, and whatever was collected is returned.
     */
    public ArrayList<Rundown> getRecentRundowns(Context context) {

        ArrayList<Rundown> rundowns = new ArrayList<>();
        JSONArray rundownsJson;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            rundownsJson = new JSONArray(prefs.getString(Constants.RECENT_RUNDOWNS_KEY, "[]"));
            JSONArray newArray = new JSONArray();

            int maxRecentRundownsCount = Integer.parseInt(context.getResources().getString(R.string.landing_page_recent_rundowns_max_count));
            // Start of the window. With 7 stored ids and N of 5, pos is 2 and indices 2 to 6 are
            // checked; with 3 ids, pos would be -2 and is raised to 0.
            int pos = rundownsJson.length() - maxRecentRundownsCount;
            if (pos < 0) {
                pos = 0;
            }
            for (int i = pos; i < rundownsJson.length(); i++) {
                if (isRundownInDB(rundownsJson.getString(i))) {
                    Rundown r = getRundown(rundownsJson.getString(i));
                    rundowns.add(r);
                    newArray.put(rundownsJson.getString(i));
                }
            }
            // commit writes synchronously. Entries before pos are never copied into newArray, so
            // they are pruned from the stored list.
            prefs.edit().putString(Constants.RECENT_RUNDOWNS_KEY, newArray.toString()).commit();
            Collections.reverse(rundowns);
        } catch (JSONException e) {
        }
        return rundowns;

    }

    /**
     * Returns the folders that contain the wire. The loop starts with moveToNext, which moves from
     * before the first row to the first, so no row is skipped.
     */
    public ArrayList<WireFolder> getWireFoldersByWireId(long wireId) {
        ArrayList<WireFolder> wireFolders = new ArrayList<>();

        String sql = "SELECT * FROM wirefolder wf JOIN wirefolder_has_wire whw ON whw.wirefolderId = wf.id WHERE whw.wireId = " + wireId;

        Cursor c = mDatabase.rawQuery(sql, null);

        while (c.moveToNext()) {
            wireFolders.add(createWireFolderFromCursor(c));
        }
        c.close();

        return wireFolders;
    }

    /**
     * Returns the my_wire with this local id and all its attachments, or null when there is none.
     */
    public MyWire getMyWireById(Long id) {
        MyWire myWire = null;

        String sql = "SELECT * FROM my_wire WHERE id = '" + id + "'";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            myWire = createMyWireFolderFromCursor(c);
            myWire.setAttachments(getMyWireAttachments(myWire.getId()));
        }
        c.close();

        return myWire;
    }

    /**
     * Subscribes a rundown; a conflict with an existing row is ignored instead of raising an
     * error.
     */
    public void addToSubscribedRundowns(String globalId) {
        mDatabase.execSQL("INSERT OR IGNORE INTO subscribed_rundown (`globalId`) VALUES (?) ", new Object[]{globalId});
    }

    public void removeFromSubscribedRundowns(String globalId) {
        mDatabase.execSQL("DELETE FROM subscribed_rundown WHERE `globalId` = ? ", new Object[]{globalId});
    }

    /**
     * Returns the globalIds of all subscribed rundowns; invalidateRundowns uses them to keep those
     * rundowns out of the sweep.
     */
    public ArrayList<String> getSubscribedRundowns() {
        ArrayList<String> subscribedRundowns = new ArrayList<>();
        Cursor c = mDatabase.rawQuery("SELECT * FROM subscribed_rundown", null);

        if (c.moveToFirst()) {
            do {
                subscribedRundowns.add(c.getString(c.getColumnIndex("globalId")));
            } while (c.moveToNext());
        }
        c.close();
        return subscribedRundowns;
    }

    /**
     * Deletes the wire's attachment rows first, then the my_wire row, and reports whether that row
     * existed. Attachment files on disk are left in place.
     */
    public boolean deleteMyWireById(Long myWireId) {
        mDatabase.delete("attachment", "wireId = ?", new String[]{String.valueOf(myWireId)});
        return mDatabase.delete("my_wire", "id = " + myWireId, null) > 0;
    }

    /**
     * Removes a wire, its links and its folder memberships in one transaction. Files that the
     * links point to are not deleted here.
     */
    public void deleteWire(long wireId) {

        SQLiteStatement deleteWireStatement = DatabaseQueries.compileDeleteWire(mDatabase);
        SQLiteStatement deleteWireLinksStatement = DatabaseQueries.compileDeleteWireLinks(mDatabase);
        SQLiteStatement deleteWireFolderWireStatement = DatabaseQueries.compileDeleteWireFolderHasWire(mDatabase);

        mDatabase.beginTransaction();

        deleteWireStatement.bindLong(1, wireId);
        deleteWireStatement.execute();
        deleteWireStatement.clearBindings();

        deleteWireLinksStatement.bindLong(1, wireId);
        deleteWireLinksStatement.execute();
        deleteWireLinksStatement.clearBindings();

        deleteWireFolderWireStatement.bindLong(1, wireId);
        deleteWireFolderWireStatement.execute();
        deleteWireFolderWireStatement.clearBindings();

        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Returns true when a row was removed.
     */
    public boolean removeAttachment(long attachmentId, long wireId) {
        return mDatabase.delete("attachment", "id = ? AND wireId = ?", new String[]{
                String.valueOf(attachmentId), String.valueOf(wireId)}) > 0;
    }

    public boolean removeMyStoryAttachment(long attachmentId, long myStoryId) {
        return mDatabase.delete("attachment", "id = ? AND mystoryId = ?", new String[]{
                String.valueOf(attachmentId), String.valueOf(myStoryId)}) > 0;
    }

    public boolean removeMyStoryLink(long fileLinkId, long myStoryId) {
        return mDatabase.delete("story_links", "id = ? AND storyId = ?", new String[]{
                String.valueOf(fileLinkId), String.valueOf(myStoryId)}) > 0;
    }

    public boolean removeAssignmentAttachment(long fileLinkId, long assignmentId) {
        return mDatabase.delete("assignment_links", "id = ?", new String[]{
                String.valueOf(fileLinkId)}) > 0;
    }

    /**
     * Empties every user table except the two named ones, with one DELETE per table, all in one
     * transaction, then clears the cache through StorageUtility. The tables stay in place, so the
     * schema and its version survive. Errors are logged and the cache is cleared anyway; with no
     * tables, nothing is run.
     */
    public void dropDatabase() {
        if (mDatabase == null)
            return;

        String dropDb = "";

        // The name filters exclude SQLite's internal tables and android_metadata.
        Cursor c = mDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_metadata' ORDER BY name;", null);

        if (c.moveToFirst()) {
            do {
                String tableName = c.getString(c.getColumnIndex("name"));
                if (tableName.equals("user_favorite_artists") || tableName.equals("user_has_event_favorite_events"))
                    continue;

                dropDb += "DELETE FROM " + tableName + ";";
            } while (c.moveToNext());

            try {
                DatabaseHandler.executeSqlScript(mDatabase, dropDb, true);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }
        }
        c.close();

        Log.d(TAG, "Database dropped");
        StorageUtility.clearCache(mContext);
    }

    /**
     * Returns rundowns without a scheduled start, whether NULL or empty through ifnull, sorted by
     * name; getRundowns returns the other rundowns.
     */
    public ArrayList<Rundown> getNamedRundowns() {
        ArrayList<Rundown> rundowns = new ArrayList<>();
        Cursor c = mDatabase.rawQuery("SELECT * FROM rundown WHERE ifnull(`scheduled_start` , '') = '' ORDER BY `name` ASC", null);
        if (c.moveToFirst()) {
            do {
                rundowns.add(createRundownFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return rundowns;
    }

    public ArrayList<Rundown> getNamedRundowns(String channelName) {
        ArrayList<Rundown> rundowns = new ArrayList<>();
        String sql = "SELECT * FROM rundown WHERE ifnull(`scheduled_start` , '') = '' AND `channel` = ?  ORDER BY `name` ASC";
        Cursor c = mDatabase.rawQuery(sql, new String[]{channelName});
        if (c.moveToFirst()) {
            do {
                rundowns.add(createRundownFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return rundowns;
    }

    /**
     * Returns rundowns that have a scheduled start, latest first. The order compares the stored
     * text, which is chronological only for uniformly formatted timestamps.
     */
    public ArrayList<Rundown> getRundowns() {
        ArrayList<Rundown> rundowns = new ArrayList<>();
        Cursor c = mDatabase.rawQuery("SELECT * FROM rundown WHERE ifnull(`scheduled_start` , '') != '' ORDER BY `scheduled_start` DESC", null);
        if (c.moveToFirst()) {
            do {
                rundowns.add(createRundownFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return rundowns;
    }

    public ArrayList<Rundown> getRundowns(String channelName) {
        ArrayList<Rundown> rundowns = new ArrayList<>();
        String sql = "SELECT * FROM rundown WHERE ifnull(`scheduled_start` , '') != '' AND `channel` = ? ORDER BY `scheduled_start` DESC";
        Cursor c = mDatabase.rawQuery(sql, new String[]{channelName});
        if (c.moveToFirst()) {
            do {
                rundowns.add(createRundownFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return rundowns;
    }

    /**
     * Returns true when at least one rundown row has this globalId.
     */
    public boolean isRundownInDB(String globalId) {
        String sql = "SELECT * FROM rundown WHERE `globalId` = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});
        boolean result = false;
        if (c.moveToFirst()) {
            if (c.getCount() > 0) {
                result = true;
            }
        }
        c.close();
        return result;
    }

    /**
     * Returns one flag per rundown at the same index, using one query for each.
     */
    public boolean[] isRundownSubscribed(ArrayList<Rundown> rundowns) {
        boolean[] results = new boolean[rundowns.size()];
        for (int i = 0; i < rundowns.size(); i++) {
            results[i] = isRundownSubscribedInDB(rundowns.get(i).getGlobalId());
        }
        return results;
    }

    public boolean isRundownSubscribedInDB(String globalId) {
        String sql = "SELECT * FROM subscribed_rundown WHERE `globalId` = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});
        boolean result = false;
        if (c.moveToFirst()) {
            if (c.getCount() > 0) {
                result = true;
            }
        }
        c.close();
        return result;
    }

    /**
     * Returns the rundown with its slugs in sort order. When none is stored, a newly constructed
     * Rundown is returned rather than null.
     */
    public Rundown getRundown(String globalId) {
        Rundown rundown = new Rundown();
        String sql = "SELECT * FROM rundown WHERE globalId = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});
        if (c.moveToFirst()) {
            rundown = createRundownFromCursor(c);
            rundown.setSlugs(getRundownSlugs(rundown.getId()));
        }
        c.close();

        return rundown;
    }

    /**
     * Returns the slugs of one rundown ordered by sort_order, the list position saveRundown wrote,
     * so they come back in the order they were saved.
     */
    private ArrayList<Slug> getRundownSlugs(long rundownId) {
        ArrayList<Slug> slugs = new ArrayList<>();

        String sql = "SELECT * FROM slug WHERE rundownId = '" + rundownId + "' ORDER BY `sort_order` ASC";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                slugs.add(createSlugFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return slugs;
    }

    /**
     * Builds a slug and, when the row has a storyId column, loads that story and its status; the
     * MOS device status is always loaded by slug id. Each slug therefore costs up to three more
     * queries.
     */
    private Slug createSlugFromCursor(Cursor c) {
        Slug slug = new Slug();
        slug.constructObject(c, null);
        if (c.getColumnIndex("storyId") > -1) {
            slug.setStory(getStoryById(c.getInt(c.getColumnIndex("storyId"))));
        }
        slug.setMOSDeviceStatus(getMosStatusById(slug.getId()));
        return slug;
    }

    /**
     * Returns an empty MOSDeviceStatus, never null, when the slug has no status row; when there
     * are several rows, only the first is used.
     */
    private MOSDeviceStatus getMosStatusById(long slugId) {
        MOSDeviceStatus deviceStatus = new MOSDeviceStatus();
        String sql = "SELECT * FROM mos_status WHERE slugId = '" + slugId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            deviceStatus.constructObject(c, null);
        }
        c.close();

        return deviceStatus;
    }

    private Story createStoryFromCursor(Cursor c) {
        Story story = new Story();
        story.constructObject(c, null);
        return story;
    }

    private MyStory createMyStoryFromCursor(Cursor c) {
        MyStory myStory = new MyStory();
        myStory.constructObject(c, null);
        return myStory;
    }

    public void saveStoryElements(StoryElement storyElement) {
        SQLiteStatement insertStoryElement = DatabaseQueries.compileInsertStoryElement(mDatabase);
        insertStoryElement.bindString(1, storyElement.getName());
        insertStoryElement.bindString(2, storyElement.getType());
        insertStoryElement.execute();
    }

    /**
     * Returns the open cursor itself, which the caller must close. _id is the column name that
     * Android's CursorAdapter requires.
     */
    public Cursor getStoryElementsCursor() {
        return mDatabase.rawQuery("SELECT _id, name, type FROM story_element ORDER BY name", null);
    }

    public void savePrompterElements(StoryElement prompterElement) {
        SQLiteStatement insertStoryElement = DatabaseQueries.compileInsertPrompterElement(mDatabase);
        insertStoryElement.bindString(1, prompterElement.getName());
        insertStoryElement.bindString(2, prompterElement.getType());
        insertStoryElement.execute();
    }

    /**
     * The try and finally close the cursor even if building an element throws.
     */
    public ArrayList<StoryElement> getPrompterElements() {
        ArrayList<StoryElement> prompterElements = new ArrayList<>();
        Cursor c = mDatabase.rawQuery("SELECT * FROM prompter_element", null);

        try {
            if (c.moveToFirst()) {
                do {
                    prompterElements.add(createStoryElementFromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return prompterElements;
    }

    /**
     * Inserts a new own story and returns its row id, or -1. Position 5 is written as an empty
     * string, position 8 gets the same fixed 1970 timestamp that saveMyWire uses for last_sync,
     * and the script version is stored as text.
     */
    public long saveMyStory(MyStory myStory) {
        SQLiteStatement insertMyStory = DatabaseQueries.compileInsertMyStory(mDatabase);
        insertMyStory.bindString(1, myStory.getGlobalId());
        insertMyStory.bindString(2, myStory.getName());
        insertMyStory.bindString(3, myStory.getCreated());
        insertMyStory.bindString(4, myStory.getModified());
        insertMyStory.bindString(5, "");
        insertMyStory.bindString(6, myStory.getStoryType());
        insertMyStory.bindString(7, myStory.getScriptJSON());
        insertMyStory.bindString(8, "1970-01-01T01:00:00+01:00");
        insertMyStory.bindString(9, String.valueOf(myStory.getScriptVersion()));
        return insertMyStory.executeInsert();
    }

    /**
     * Deletes every my_story row that shares the globalId of the row with this id, so rows stored
     * under several ids go together. A row without a globalId is left for the delete by id.
     */
    private void delMyStory(long myStoryId) {
        String sql = "SELECT * FROM my_story WHERE `id` = '" + myStoryId + "' ";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));

                String query = "DELETE FROM my_story WHERE globalId = ?";
                if (!Utility.isEmptyString(globalId))
                    mDatabase.execSQL(query, new Object[]{globalId});
            } while (c.moveToNext());
        }

        c.close();
    }

    /**
     * delMyStory first removes every my_story row that shares the globalId of the row with this
     * id. The delete by id then covers a row without a globalId (NULL or empty, as unsent drafts
     * have), which delMyStory leaves alone.
     */
    public void deleteMyStory(MyStory myStory) {

        delMyStory(myStory.getId());

        String sqlDeleteStory = "DELETE FROM my_story WHERE `id` = '" + myStory.getId() + "' ";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, sqlDeleteStory, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites globalId, name, modified, type, script JSON and script version of the row with this
     * local id.
     */
    public void updateMyStory(MyStory myStory) {
        SQLiteStatement updateMyStory = DatabaseQueries.compileUpdateMyStory(mDatabase);

        updateMyStory.bindString(1, myStory.getGlobalId());
        updateMyStory.bindString(2, myStory.getName());
        updateMyStory.bindString(3, myStory.getModified());
        updateMyStory.bindString(4, myStory.getStoryType());
        updateMyStory.bindString(5, myStory.getScriptJSON());
        updateMyStory.bindString(6, String.valueOf(myStory.getScriptVersion()));
        updateMyStory.bindLong(7, myStory.getId());

        updateMyStory.execute();
    }

    /**
     * Returns all own stories, newest modified first, each with its attachments and links, which
     * takes two extra queries per story.
     */
    public ArrayList<MyStory> getMyStories() {
        ArrayList<MyStory> myStories = new ArrayList<>();

        String sql = "SELECT * FROM my_story ORDER BY `modified` DESC";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                MyStory myStory = new MyStory();
                myStory.constructObject(c, null);

                ArrayList<Attachment> attachments = getMyStoriesAttachments(myStory.getId());
                myStory.setAttachments(attachments);

                ArrayList<FileLink> fileLinks = getMyStoriesLinks(myStory.getId());
                myStory.setmLinks(fileLinks);

                myStories.add(myStory);
            } while (c.moveToNext());
        }
        c.close();

        return myStories;
    }

    /**
     * Returns the own story with this id together with its attachments and links, or null when
     * there is none.
     */
    public MyStory getMyStoryById(long myStoryId) {

        MyStory myStory = null;

        String sql = "SELECT * FROM my_story WHERE id = '" + myStoryId + "'";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            myStory = new MyStory();
            myStory.constructObject(c, null);

            myStory.setAttachments(getMyStoriesAttachments(myStoryId));
            myStory.setmLinks(getMyStoriesLinks(myStoryId));
        }
        c.close();

        return myStory;
    }

    /**
     * Loads a story by numeric id and attaches the status found by its story status id. The status
     * is null when none matches, and the method returns null when the story is missing.
     */
    public Story getStoryById(long collabStoryId) {
        Story story = null;
        StoryStatus status = null;

        String sql = "SELECT * FROM story WHERE id = '" + collabStoryId + "'";
        Cursor c1 = mDatabase.rawQuery(sql, null);
        if (c1.moveToFirst()) {
            story = createStoryFromCursor(c1);

            String sql2 = "SELECT * FROM story_status WHERE id = '" + story.getStoryStatusId() + "'";
            Cursor c2 = mDatabase.rawQuery(sql2, null);
            if (c2.moveToFirst()) {
                status = new StoryStatus();
                status.constructObject(c2, null);
            }
            c2.close();
            story.setStoryStatus(status);
        }
        c1.close();
        return story;
    }


    /**
     * Does the same as the numeric overload but is keyed on globalId.
     */
    public Story getStoryById(String globalId) {
        Story story = null;
        StoryStatus status = null;

        String sql = "SELECT * FROM story WHERE globalId = ?";
        Cursor c1 = mDatabase.rawQuery(sql, new String[]{globalId});
        if (c1.moveToFirst()) {
            story = createStoryFromCursor(c1);

            String sql2 = "SELECT * FROM story_status WHERE id = '" + story.getStoryStatusId() + "'";
            Cursor c2 = mDatabase.rawQuery(sql2, null);
            if (c2.moveToFirst()) {
                status = new StoryStatus();
                status.constructObject(c2, null);
            }
            c2.close();
            story.setStoryStatus(status);
        }
        c1.close();
        return story;
    }

    private Rundown createRundownFromCursor(Cursor c) {
        Rundown rundown = new Rundown();

        rundown.constructObject(c, null);

        return rundown;
    }

    /**
     * Stores a rundown, its slugs and their stories. The rundown row is written first, outside the
     * transaction. Then all slugs of the rundown are set to updated 0, and each incoming slug is
     * saved with updated 1 and its list position as sort order; afterwards, slugs still at 0 are
     * deleted with their stories. For example, stored slugs A, B, C and incoming A, C leave B at
     * 0, so B and its story row go. The method is synchronized because it binds the shared
     * statement fields.
     */
    public synchronized void saveRundown(Rundown rundown, String currentTimeStamp) {

        insertRundownsStatement.bindLong(1, rundown.getId());
        insertRundownsStatement.bindString(2, rundown.getGlobalId());
        insertRundownsStatement.bindString(3, rundown.getModified());
        insertRundownsStatement.bindString(4, rundown.getName());
        insertRundownsStatement.bindString(5, rundown.getStart());
        insertRundownsStatement.bindLong(6, rundown.getDuration().getMillis());
        insertRundownsStatement.bindString(7, rundown.getChannelName());
        insertRundownsStatement.bindString(8, rundown.getType());
        insertRundownsStatement.bindString(9, rundown.getScheduledStart());
        insertRundownsStatement.bindLong(10, 1);
        insertRundownsStatement.bindLong(11, rundown.getIsAheadBack());

        insertRundownsStatement.executeInsert();
        insertRundownsStatement.clearBindings();

        updateRundownsStatement.bindString(1, rundown.getModified());
        updateRundownsStatement.bindString(2, rundown.getName());
        updateRundownsStatement.bindString(3, rundown.getStart());
        updateRundownsStatement.bindLong(4, rundown.getDuration().getMillis());
        updateRundownsStatement.bindString(5, rundown.getChannelName());
        updateRundownsStatement.bindString(6, rundown.getType());
        updateRundownsStatement.bindString(7, rundown.getScheduledStart());
        updateRundownsStatement.bindLong(8, 1);
        updateRundownsStatement.bindLong(9, rundown.getIsAheadBack());
        updateRundownsStatement.bindString(10, rundown.getGlobalId());

        updateRundownsStatement.executeUpdateDelete();
        updateRundownsStatement.clearBindings();

        mDatabase.beginTransaction();
        try {
            invalidateRundownSlugs(rundown.getId());

            int i = 0;
            for (Slug slug : rundown.getSlugs()) {
                // storyId stays 0 for a slug without a story, and that 0 is what the slug row then
                // refers to.
                long storyId = 0;

                if (slug.getStory() != null) {

                    // The status is saved first because its id goes into the story row; -1 is
                    // written when there is no status.
                    long statusId = saveStoryStatus(insertStoryStatusStatement, slug.getStory().getStoryStatus());
                    storyId = saveStory(insertStoryStatement, updateStoryStatement, slug.getStory(), statusId, currentTimeStamp, false);
                }

                // Deleting the slug's MOS status before inserting keeps repeated saves from piling
                // up status rows.
                deleteMOSStatus(slug.getId());

                saveMOSStatus(insertMosStatusStatement, slug.getMOSDeviceStatus(), slug.getId());

                insertSlugStatement.bindLong(1, slug.getId());
                insertSlugStatement.bindString(2, slug.getGlobalId());
                insertSlugStatement.bindString(3, slug.getModified());
                insertSlugStatement.bindLong(4, slug.isSkip() ? 1 : 0);
                insertSlugStatement.bindLong(5, slug.isTrash() ? 1 : 0);
                insertSlugStatement.bindString(6, slug.getPageNo());
                insertSlugStatement.bindLong(7, slug.getDuration() != null ? slug.getDuration().getMillis() : 0);
                insertSlugStatement.bindLong(8, rundown.getId());
                insertSlugStatement.bindLong(9, storyId);
                insertSlugStatement.bindString(10, slug.getSlugPresenter());
                insertSlugStatement.bindLong(11, 1);
                insertSlugStatement.bindLong(12, i);

                Object customColumnsObject = null;
                byte[] data = null;

                // Custom columns are stored as the Gson JSON text in a BLOB, or as NULL when the
                // list is empty. getArrCustomColumns must not return null.
                if (slug.getArrCustomColumns().size() > 0) {
                    Gson gsonObj = new Gson();
                    String jsonStr = gsonObj.toJson(slug.getArrCustomColumns());

                    customColumnsObject = jsonStr;
                    data = ((String) customColumnsObject).getBytes();
                }
                if (data == null) {
                    insertSlugStatement.bindNull(13);
                } else {
                    insertSlugStatement.bindBlob(13, data);
                }

                insertSlugStatement.bindString(14, slug.getBackTime());
                insertSlugStatement.bindString(15, slug.getHitTime());
                insertSlugStatement.bindLong(16, slug.getHitTimeGray() ? 1 : 0);

                insertSlugStatement.executeInsert();
                insertSlugStatement.clearBindings();

                updateSlugStatement.bindString(1, slug.getModified());
                updateSlugStatement.bindLong(2, slug.isSkip() ? 1 : 0);
                updateSlugStatement.bindLong(3, slug.isTrash() ? 1 : 0);
                updateSlugStatement.bindString(4, slug.getPageNo());
                updateSlugStatement.bindLong(5, slug.getDuration() != null ? slug.getDuration().getMillis() : 0);
                updateSlugStatement.bindLong(6, rundown.getId());
                updateSlugStatement.bindLong(7, storyId);
                updateSlugStatement.bindString(8, slug.getSlugPresenter());
                updateSlugStatement.bindLong(9, 1);
                updateSlugStatement.bindLong(10, i);

                if (data == null) {
                    updateSlugStatement.bindNull(11);
                } else {
                    updateSlugStatement.bindBlob(11, data);
                }

                updateSlugStatement.bindString(12, slug.getBackTime());
                updateSlugStatement.bindString(13, slug.getHitTime());
                updateSlugStatement.bindLong(14, slug.getHitTimeGray() ? 1 : 0);

                updateSlugStatement.bindString(15, slug.getGlobalId());
                updateSlugStatement.executeUpdateDelete();
                i++;
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception err) {
            Log.e(TAG, "Saving rundown exception: " + err.getMessage());
        } finally {
            mDatabase.endTransaction();
        }
        // Runs after the transaction ends: a slug the loop did not save is still at updated 0 and
        // is removed here with its story.
        deleteRundownSlugsWithUpdatedZero(rundown.getId());
        Log.d(TAG, "saveRundown DONE");
    }

    public int getRundownAheadBack(String globalId) {
        String sql = "SELECT ahead_back FROM rundown WHERE `globalId` = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});
        int aheadBack = 0;
        if (c.moveToFirst()) {
            aheadBack = c.getInt(c.getColumnIndex("ahead_back"));
        }
        c.close();
        return aheadBack;
    }

    /**
     * Deletes each stale slug of the rundown by globalId, together with the story row its storyId
     * points to.
     */
    private void deleteRundownSlugsWithUpdatedZero(long rundownId) {

        String sql = "SELECT globalId,storyId FROM slug WHERE `rundownId` = '" + rundownId + "' AND `updated` = 0";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));

                String query = "DELETE FROM slug WHERE globalId = ?";
                mDatabase.execSQL(query, new Object[]{globalId});
                deleteStoryById(c.getLong(c.getColumnIndex("storyId")));
            } while (c.moveToNext());
        }
        c.close();
    }

    private void deleteStoryById(long id) {
        String query = "DELETE FROM story WHERE id = '" + id + "'";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, query, false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets updated 0 on every slug of the rundown; it is called inside saveRundown's transaction.
     */
    private void invalidateRundownSlugs(long rundownId) {
        String sql = "UPDATE slug SET `updated` = 0 WHERE `rundownId` = '" + rundownId + "'";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, sql, false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Inserts the status for the slug. A null status writes nothing, which leaves the slug without
     * a status row.
     */
    private void saveMOSStatus(SQLiteStatement insertMosStatusStatement, MOSDeviceStatus mosDeviceStatus, long slugId) {
        if (mosDeviceStatus != null) {
            insertMosStatusStatement.bindString(1, mosDeviceStatus.getName());
            insertMosStatusStatement.bindString(2, mosDeviceStatus.getBackgroundColor());
            insertMosStatusStatement.bindString(3, mosDeviceStatus.getForegroundColor());
            insertMosStatusStatement.bindString(4, mosDeviceStatus.getOnAir());
            insertMosStatusStatement.bindLong(5, slugId);
            insertMosStatusStatement.execute();

            insertMosStatusStatement.clearBindings();
        }
    }

    private void deleteMOSStatus(long slugId) {
        mDatabase.delete("mos_status", "slugId = ?", new String[]{String.valueOf(slugId)});
    }

    /**
     * Inserts the status and returns its id, or -1 when the status is null or the insert throws.
     * The exception is logged, not rethrown, so the story is still saved with -1.
     */
    private long saveStoryStatus(SQLiteStatement insertStoryStatusStatement, StoryStatus storyStatus) {
        if (storyStatus != null) {
            try {
                insertStoryStatusStatement.bindLong(1, storyStatus.getId());
                insertStoryStatusStatement.bindString(2, storyStatus.getGlobalId());
                insertStoryStatusStatement.bindString(3, storyStatus.getModified());
                insertStoryStatusStatement.bindString(4, storyStatus.getText());
                insertStoryStatusStatement.bindString(5, storyStatus.getBackgroundColor());
                insertStoryStatusStatement.bindString(6, storyStatus.getForegroundColor());
                insertStoryStatusStatement.execute();
                return storyStatus.getId();
            } catch (Exception err) {
                Log.e(TAG, "save story status exception: " + err.getMessage());
                return -1;
            }
        }

        return -1;
    }

    /**
     * Saves a single story using the status id it already carries. It uses the shared story
     * statements but, unlike saveRundown, is not synchronized and opens no transaction.
     */
    public long saveSingleStory(Story story, String currentTimeStamp, boolean collaboratingMode) {
        return saveStory(insertStoryStatement, updateStoryStatement, story, story.getStoryStatusId(), currentTimeStamp, collaboratingMode);
    }

    /**
     * Writes the story with an insert of 22 values and an update of 20 values keyed on globalId.
     * Planned duration and custom columns are stored as Gson JSON bytes, or as NULL. Outside
     * collaborating mode it also saves the story's MOS objects and, by parsing the script JSON,
     * adds a user row for each user the script refers to. It returns the story's own id, not the
     * inserted row id.
     */
    private long saveStory(SQLiteStatement insertStoryStatement, SQLiteStatement updateStoryStatement, Story story, long storyStatusId, String currentTimeStamp, boolean collaboratingMode) {
        insertStoryStatement.bindLong(1, story.getId());
        insertStoryStatement.bindString(2, story.getGlobalId());
        insertStoryStatement.bindString(3, story.getModified());
        insertStoryStatement.bindString(4, story.getName());
        insertStoryStatement.bindString(5, story.getFormat());
        insertStoryStatement.bindString(6, story.getPresenters());
        insertStoryStatement.bindString(7, story.getCreatedBy());
        insertStoryStatement.bindString(8, story.getModifiedBy());
        insertStoryStatement.bindLong(9, storyStatusId);
        insertStoryStatement.bindString(10, story.getBackgroundColor());
        insertStoryStatement.bindString(11, story.getScriptJSON());
        insertStoryStatement.bindString(12, story.getStoryType());
        insertStoryStatement.bindString(13, story.getCreated());
        insertStoryStatement.bindString(14, story.getForegroundColor());
        insertStoryStatement.bindLong(15, 1);
        insertStoryStatement.bindString(16, "1970-01-01T01:00:00+01:00");
        insertStoryStatement.bindString(17, currentTimeStamp);
        insertStoryStatement.bindLong(18, 0);

        Object customColumnsObject = null;

        if (story.getArrCustomColumns().size() > 0) {
            Gson gsonObj = new Gson();
            String jsonStr = gsonObj.toJson(story.getArrCustomColumns());

            customColumnsObject = jsonStr;
        }

        Object plannedDurationObject = null;
        if (story.getPlannedDuration() != null) {
            Gson gsonObj = new Gson();
            String jsonStr = gsonObj.toJson(story.getPlannedDuration());
            plannedDurationObject = jsonStr;
        }

        byte[] data;
        data = null;
        // data is reset between uses, so the same JSON bytes are produced again for the update.
        if (plannedDurationObject != null)
            data = ((String) plannedDurationObject).getBytes();

        if (data == null) {
            insertStoryStatement.bindNull(19);
        } else {
            insertStoryStatement.bindBlob(19, data);
        }

        insertStoryStatement.bindString(20, story.getClipInOuts());
        insertStoryStatement.bindString(21, story.getClipIds());

        data = null;
        if (customColumnsObject != null)
            data = ((String) customColumnsObject).getBytes();

        if (data == null) {
            insertStoryStatement.bindNull(22);
        } else {
            insertStoryStatement.bindBlob(22, data);
        }

        insertStoryStatement.executeInsert();

        updateStoryStatement.bindString(1, story.getModified());
        updateStoryStatement.bindString(2, story.getName());
        updateStoryStatement.bindString(3, story.getFormat());
        updateStoryStatement.bindString(4, story.getPresenters());
        updateStoryStatement.bindString(5, story.getCreatedBy());
        updateStoryStatement.bindString(6, story.getModifiedBy());
        updateStoryStatement.bindLong(7, storyStatusId);
        updateStoryStatement.bindString(8, story.getBackgroundColor());
        updateStoryStatement.bindString(9, story.getScriptJSON());
        updateStoryStatement.bindString(10, story.getStoryType());
        updateStoryStatement.bindString(11, story.getCreated());
        updateStoryStatement.bindString(12, story.getForegroundColor());
        updateStoryStatement.bindLong(13, 1);
        updateStoryStatement.bindString(14, currentTimeStamp);

        data = null;
        if (plannedDurationObject != null)
            data = ((String) plannedDurationObject).getBytes();

        if (data == null) {
            updateStoryStatement.bindNull(15);
        } else {
            updateStoryStatement.bindBlob(15, data);
        }

        updateStoryStatement.bindString(16, story.getClipInOuts());
        updateStoryStatement.bindString(17, story.getClipIds());

        data = null;
        if (customColumnsObject != null)
            data = ((String) customColumnsObject).getBytes();

        if (data == null) {
            updateStoryStatement.bindNull(18);
        } else {
            updateStoryStatement.bindBlob(18, data);
        }

        updateStoryStatement.bindString(19, story.getModified());

        updateStoryStatement.bindString(20, story.getGlobalId());
        updateStoryStatement.executeUpdateDelete();

        if (!collaboratingMode) {
            for (MOSObject mosObject : story.getMOSObjects()) {
                saveMOSObject(mosObject);
                updateMOSObject(mosObject);
            }

            // Script parsing collects the referenced objects as globalId-to-type pairs. Only users
            // are stored, with just their globalId set; CG templates and other types are only
            // logged.
            Script script = new Script(mContext);
            script.parseJSON(story.getScriptJSON(), story.getName(), "");

            Iterator it = script.getDBObjects().entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
                if (Constants.OBJECT_TYPE_USER.equals(pair.getValue())) {
                    User user = new User();
                    user.setGlobalId(pair.getKey());

                    saveUser(user);
                } else if (Constants.OBJECT_TYPE_CGTEMPLATE.equals(pair.getValue())) {
                    Log.e(TAG, "Story saving object CgTemplate not handled");
                } else {
                    Log.e("ScriptParsing", "unsupported story object: " + pair.getValue());
                }
                // Each handled entry is removed through the iterator itself, the form of removal
                // allowed while iterating.
                it.remove();
            }
        }
        return story.getId();
    }

    /**
     * Deletes a rundown by globalId, then its slugs, their MOS statuses, and each referenced story
     * that no remaining slug still uses. The story check runs after this rundown's slugs are gone,
     * so a story also used by a slug of another rundown is kept. When the rundown is not found,
     * the id is empty and no slug matches.
     */
    public void deleteRundown(Rundown rundown) {
        // Slugs refer to the rundown and the story by numeric id, so the rundown's id is read
        // before its row goes.
        Cursor cr = mDatabase.rawQuery("SELECT id FROM rundown WHERE `globalId` = ?", new String[]{rundown.getGlobalId()});
        String rundownId = cr.moveToFirst() ? cr.getString(0) : "";
        cr.close();
        String sqlDeleteRundown = "DELETE FROM rundown WHERE `globalId` = ?";
        mDatabase.execSQL(sqlDeleteRundown, new Object[]{rundown.getGlobalId()});
        String getSlug = "SELECT * FROM slug WHERE `rundownId` = ?";
        String sqlDeleteSlug = "DELETE FROM slug WHERE `rundownId` = ?";
        Cursor c = mDatabase.rawQuery(getSlug, new String[]{rundownId});
        ArrayList<String> storyIds = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                storyIds.add(c.getString(c.getColumnIndex("storyId")));
                deleteMOSStatus(c.getLong(c.getColumnIndex("id")));
            } while (c.moveToNext());
        }
        c.close();
        mDatabase.execSQL(sqlDeleteSlug, new Object[]{rundownId});
        for (String storyId : storyIds) {
            String sqlDeleteStory = "DELETE FROM story WHERE `id` = ?";
            String queryGetSlugsForStory = "SELECT * FROM slug WHERE `storyId`  = ?";
            Cursor c2 = mDatabase.rawQuery(queryGetSlugsForStory, new String[]{storyId});
            // A story row is deleted only when no slug is left that refers to it.
            if (c2.moveToFirst()) {
                if (c2.getCount() == 0) {
                    mDatabase.execSQL(sqlDeleteStory, new Object[]{storyId});
                }
            } else {
                mDatabase.execSQL(sqlDeleteStory, new Object[]{storyId});
            }
            c2.close();
        }
    }

    /**
     * Deletes every row; the where clause "1" is always true.
     */
    public void clearCustomColumnsTable() {
        mDatabase.delete("customColumn", "1", null);
    }

    /**
     * Returns one page of ten favourite wires, most recently modified first, with their links;
     * page 1 returns rows 11 to 20.
     */
    public ArrayList<Wire> loadFavoriteWires(int page) {
        ArrayList<Wire> wires = new ArrayList<>();

        String sql = "SELECT * FROM wire WHERE `favorite` = 1 ORDER BY datetime(`modified`) DESC LIMIT " + (page * 10) + ",10";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                Wire wire = createWireFromCursor(c);
                wire.setAttachments(getAttachmentsByWireId(wire.getId()));
                wires.add(wire);
            } while (c.moveToNext());
        }
        c.close();

        return wires;
    }

    /**
     * Returns wires whose favorite_modified is at or after the timestamp. Both sides pass through
     * datetime(), so they must be in a format SQLite's datetime accepts; otherwise the comparison
     * is NULL and the row is left out.
     */
    public ArrayList<Wire> getWiresModifiedSince(String timestamp) {
        ArrayList<Wire> wires = new ArrayList<>();

        String sql = "SELECT * FROM wire WHERE (datetime(`favorite_modified`) >= datetime(?))";
        Cursor c = mDatabase.rawQuery(sql, new String[]{timestamp});

        if (c.moveToFirst()) {
            do {
                wires.add(createWireFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return wires;
    }

    /**
     * Returns the MOS object for this mosId and objId pair, or null.
     */
    public MOSObject getMosObjectByIds(String mosId, String objectId) {
        String sql = "SELECT * FROM mos_object WHERE `mosId` = ? AND `objId` = ?";
        Cursor c = mDatabase.rawQuery(sql, new String[]{mosId, objectId});
        MOSObject mosObject = null;

        if (c.moveToFirst()) {
            mosObject = createMosObjectFromCursor(c);
        }
        c.close();
        return mosObject;
    }

    private MOSObject createMosObjectFromCursor(Cursor c) {
        MOSObject mosObject = new MOSObject();
        mosObject.constructObject(c, null);
        return mosObject;
    }

    /**
     * Stores inCalendar as the assignment's in_calendar value, keyed on globalId.
     */
    public void updateAssignmentCalendarId(int inCalendar, String assignmentGlobalId) {
        String sql = "UPDATE assignment SET `in_calendar` = ? WHERE `globalId` = ?";
        mDatabase.execSQL(sql, new Object[]{String.valueOf(inCalendar), assignmentGlobalId});
    }

    /**
     * Returns the first assignments by scheduleTo ascending, limited by the
     * landing_page_recent_assignments_max_count resource, without their users, links or custom
     * columns.
     */
    public ArrayList<Assignment> getRecentAssignments(String timestamp) {
        ArrayList<Assignment> assignments = new ArrayList<>();

        String sql = "SELECT * FROM assignment ORDER BY `scheduleTo` ASC LIMIT " + mContext.getResources().getString(R.string.landing_page_recent_assignments_max_count);
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                assignments.add(createAssignmentFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return assignments;
    }

    public void clearStoryElementsTable() {
        mDatabase.delete("story_element", "1", null);
    }

    public void clearPrompterElementsTable() {
        mDatabase.delete("prompter_element", "1", null);
    }

    /**
     * Returns links whose last_sync is still 0. updateFileLink sets last_sync to the current time,
     * which drops a link from this list.
     */
    public ArrayList<FileLink> getAttachmentsLinks() {
        ArrayList<FileLink> attachments = new ArrayList<>();

        String sql = "SELECT * FROM links WHERE last_sync = '0'";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                FileLink fileLink = new FileLink();
                fileLink.constructObject(c, null);

                attachments.add(fileLink);
            } while (c.moveToNext());
        }
        c.close();

        return attachments;
    }

    /**
     * Concatenates the links of all given wires, using one query per wire.
     */
    public ArrayList<FileLink> getAttachmentsLinksByWiresId(ArrayList<Wire> wires) {
        ArrayList<FileLink> attachments = new ArrayList<>();
        for (Wire wire : wires) {
            attachments.addAll(getAttachmentsByWireId(wire.getId()));
        }
        return attachments;
    }

    /**
     * Keyed on globalId. path is not among the written values, so a stored path survives.
     */
    public void updateFileLink(FileLink fileLink, long currTime) {
        ContentValues args = new ContentValues();
        args.put("name", fileLink.getName());
        args.put("mime_type", fileLink.getMimeType());
        args.put("size", fileLink.getSize());
        args.put("type", fileLink.getType());
        args.put("last_sync", currTime);
        mDatabase.update("links", args, "globalId = ?",
                new String[]{fileLink.getGlobalId()});
    }

    /**
     * Sets the local path for the link with this globalId; deleteInvalidatedWireAttachments and
     * cleanupDatabase later read it to remove the file.
     */
    public void updateFileLinkPath(String path, String globalId) {
        ContentValues args = new ContentValues();
        args.put("path", path);
        mDatabase.update("links", args, "globalId = ?",
                new String[]{globalId});
    }

    public void updateAssignmentFilePath(Uri path, String globalId) {
        ContentValues args = new ContentValues();
        args.put("path", path.toString());
        mDatabase.update("assignment_links", args, "globalId = ?",
                new String[]{globalId});
    }

    /**
     * Trims every folder to its limit, then deletes wires left in no folder that are not
     * favourites, then removes rundowns still at updated 0 through clearRundowns. For each folder
     * with more wires than Constants.MAX_WIRES_PER_FOLDER, the excess count is recorded in
     * mDeletedRows, and that many wires are deleted with their link files, links and memberships,
     * each wire in its own transaction.
     */
    public void cleanupDatabase() {
        Log.d(TAG, "Starting cleanup ...");
        if (mDatabase == null) {
            Log.d(TAG, "DB was not initialized, skipping cleanup...");
            return;
        }
        String sql = "SELECT id FROM wirefolder";
        Cursor c = mDatabase.rawQuery(sql, null);

        SQLiteStatement deleteWireStatement = DatabaseQueries.compileDeleteWire(mDatabase);
        SQLiteStatement deleteWireLinksStatement = DatabaseQueries.compileDeleteWireLinks(mDatabase);
        SQLiteStatement deleteWireFolderWireStatement = DatabaseQueries.compileDeleteWireFolderHasWire(mDatabase);

        if (c.moveToFirst()) {
            mDeletedRows.clear();
            do {
                int id = c.getInt(c.getColumnIndex("id"));
                int numWires = getNumWires(id);
                int numToDelete = numWires - Constants.MAX_WIRES_PER_FOLDER;
                if (numToDelete > 0) {
                    Log.d(TAG, "!! Deleting " + numToDelete + " rows !!");

                    mDeletedRows.put(id, numToDelete);
                    // With the wires ordered newest modified first, the query skips the first 100
                    // rows and takes numToDelete after them. With numToDelete at 30 it reads LIMIT
                    // 100,30, which is the 101st to 130th newest.
                    String wiresToRemove = "SELECT id FROM wire AS w LEFT JOIN wirefolder_has_wire AS whw ON(whw.wireId = w.id) WHERE whw.wirefolderId = '" + id + "' ORDER BY datetime(w.modified) DESC LIMIT " + String.valueOf(100) + "," + numToDelete;
                    Cursor c2 = mDatabase.rawQuery(wiresToRemove, null);

                    if (c2.moveToFirst()) {
                        do {
                            int wireId = c2.getInt(c2.getColumnIndex("id"));
                            mDatabase.beginTransaction();

                            deleteWireStatement.bindLong(1, wireId);
                            deleteWireStatement.execute();
                            deleteWireStatement.clearBindings();

                            // The link paths are read before the link rows are deleted, because
                            // the files can only be found through those rows.
                            sql = "SELECT path FROM links WHERE `wireId` = '" + wireId + "'";
                            deleteLinkFiles(mDatabase.rawQuery(sql, null));

                            deleteWireLinksStatement.bindLong(1, wireId);
                            deleteWireLinksStatement.execute();
                            deleteWireLinksStatement.clearBindings();

                            deleteWireFolderWireStatement.bindLong(1, wireId);
                            deleteWireFolderWireStatement.execute();
                            deleteWireFolderWireStatement.clearBindings();

                            mDatabase.setTransactionSuccessful();
                            mDatabase.endTransaction();
                        } while (c2.moveToNext());
                    }
                    c2.close();
                }
            } while (c.moveToNext());
        }
        c.close();

        // A wire that is in no folder is kept only while it is a favourite.
        sql = "SELECT id FROM wire WHERE id NOT IN(SELECT DISTINCT(wireId) AS id FROM wirefolder_has_wire) AND `favorite` = 0";
        Log.d(TAG, sql);
        c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                deleteWire(c.getLong(c.getColumnIndex("id")));
            } while (c.moveToNext());
        }
        c.close();
        clearRundowns();
    }

    /**
     * Deletes each rundown still at updated 0 through deleteRundown, passing a Rundown that
     * carries only the globalId, which is all deleteRundown reads.
     */
    private void clearRundowns() {

        String sql = "SELECT globalId FROM rundown WHERE `updated` = 0";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));
                Rundown rundown = new Rundown();
                rundown.setGlobalId(globalId);
                deleteRundown(rundown);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Returns the number of wires that are members of the folder.
     */
    private int getNumWires(int id) {
        String sqlWireCount = "SELECT COUNT(*) AS count FROM wire AS w LEFT JOIN wirefolder_has_wire AS whw ON(whw.wireId = w.id) WHERE whw.wirefolderId = '" + id + "'";
        Cursor c = mDatabase.rawQuery(sqlWireCount, null);

        int count = 0;
        if (c.moveToFirst() && c.getColumnIndex("count") > -1) {
            count = c.getInt(c.getColumnIndex("count"));
        }
        c.close();
        return count;
    }

    /**
     * Links a user to an assignment through the shared compiled statement.
     */
    public void addUserToAssignment(String assignmentId, String userId) {
        insertIntoAssignmentHasUser.bindString(1, assignmentId);
        insertIntoAssignmentHasUser.bindString(2, userId);
        insertIntoAssignmentHasUser.execute();
        insertIntoAssignmentHasUser.clearBindings();
    }

    /**
     * Inserts the link for the assignment unless a stored link of that assignment already has the
     * same numeric id. modified is converted to a Unix timestamp, and an empty or null mime type
     * is written as an empty string.
     */
    public void saveAssignmentAttachment(String assignmentId, FileLink fileLink) {
        ArrayList<FileLink> assignmentFileLinks = getAssignmentAttachments(assignmentId);
        boolean insertFlag = true;
        if (assignmentFileLinks.size() > 0) {
            for (FileLink storedFileLink : assignmentFileLinks) {
                if (fileLink.getId() == storedFileLink.getId()) {
                    insertFlag = false;
                    break;
                }
            }
        }
        if (insertFlag) {
            insertIntoAssignmentAttachment.bindLong(1, fileLink.getId());
            insertIntoAssignmentAttachment.bindString(2, fileLink.getGlobalId());
            insertIntoAssignmentAttachment.bindString(3, fileLink.getPath());
            insertIntoAssignmentAttachment.bindString(4, !Utility.isEmptyString(fileLink.getMimeType()) ? fileLink.getMimeType() : "");
            insertIntoAssignmentAttachment.bindLong(5, Utility.convertStringTimestampToUnixTimestamp(fileLink.getModified()));
            insertIntoAssignmentAttachment.bindString(6, assignmentId);
            insertIntoAssignmentAttachment.bindString(7, fileLink.getName());
            insertIntoAssignmentAttachment.bindLong(8, fileLink.getSize());
            insertIntoAssignmentAttachment.bindString(9, fileLink.getType());
            insertIntoAssignmentAttachment.bindLong(10, 1);

            insertIntoAssignmentAttachment.executeInsert();
            insertIntoAssignmentAttachment.clearBindings();
        }
    }

    /**
     * Both UPDATEs sit in one string and rely on executeSqlScript splitting on ';'. They run
     * without a transaction. Clearing globalId and resetting last_sync makes the my_wire and its
     * attachments look as if they were never sent.
     */
    public void invalidateMyWire(MyWire myWire) {
        String sql = "UPDATE my_wire SET `globalId` = NULL, `last_sync` = '1970-01-01T01:00:00+01:00' WHERE `id` = '" + myWire.getId() + "';";
        sql += "UPDATE attachment SET `globalId` = NULL, `last_sync` = 0 WHERE wireId ='" + myWire.getId() + "'";
        try {
            DatabaseHandler.executeSqlScript(mDatabase, sql, false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * First step of the assignment sweep: all rows go to updated 0. saveAssignments sets the ones
     * it receives back to 1, and deleteAssignments removes the rest.
     */
    public void invalidateAssignments() {
        try {
            DatabaseHandler.executeSqlScript(mDatabase, "UPDATE assignment SET `updated` = 0", false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * For each assignment still at updated 0, deletes the row, its user links, its link files and
     * link rows, and its custom columns, all by globalId. The paths are read before the link rows
     * are deleted.
     */
    public void deleteAssignments() {
        String sql = "SELECT globalId FROM assignment WHERE `updated` = 0";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));

                mDatabase.execSQL("DELETE FROM assignment WHERE globalId = ?", new Object[]{globalId});
                mDatabase.execSQL("DELETE FROM assignment_has_user WHERE assignment_id = ?", new Object[]{globalId});

                String query = "SELECT path FROM assignment_links WHERE `assignmentId` = ?";
                deleteLinkFiles(mDatabase.rawQuery(query, new String[]{globalId}));
                mDatabase.execSQL("DELETE FROM assignment_links WHERE assignmentId = ?", new Object[]{globalId});
                deleteAssignmentCustomColumns(globalId);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Marks the assignment's links with updated 0, so deleteAssignmentAttachments removes those
     * whose flag stays at 0.
     */
    public void invalidateAssignmentAttachments(String assignmentId) {
        String sql = "UPDATE assignment_links SET `updated` = 0 WHERE `assignmentId` = ?";
        mDatabase.execSQL(sql, new Object[]{assignmentId});
    }

    /**
     * Deletes the file at the "path" of each row, a file:// prefix removed, then closes the
     * cursor.
     */
    private static void deleteLinkFiles(Cursor c) {
        // A null cursor is ignored, and a failed file delete is not reported.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String filePath = c.getString(c.getColumnIndex("path"));
                    if (!Utility.isEmptyString(filePath)) {
                        File linkFile = new File(filePath.replace("file://", ""));
                        linkFile.delete();
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Deletes the files and rows of every assignment link still at updated 0, across all
     * assignments.
     */
    public void deleteAssignmentAttachments() {
        String sql = "SELECT globalId FROM assignment_links WHERE `updated` = 0";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String globalId = c.getString(c.getColumnIndex("globalId"));

                String query = "SELECT path FROM assignment_links WHERE `globalId` = ?";
                deleteLinkFiles(mDatabase.rawQuery(query, new String[]{globalId}));

                mDatabase.execSQL("DELETE FROM assignment_links WHERE globalId = ?", new Object[]{globalId});
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Returns the newest modified value among the folder's wires. The fixed 1970 timestamp is kept
     * only when the cursor yields no row or lacks the column.
     */
    public String getWireFolderLastSync(String globalId) {
        String lastSync = "1970-01-01T01:00:00+01:00";

        String sql = "SELECT MAX(w.modified) AS max_modified FROM wire AS w LEFT JOIN wirefolder_has_wire AS whw ON(w.id = whw.wireId) LEFT JOIN wirefolder AS wf ON(whw.wirefolderId = wf.id) WHERE wf.globalId = ?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});

        if (c.moveToFirst() && c.getColumnIndex("max_modified") > -1) {
            lastSync = c.getString(c.getColumnIndex("max_modified"));
        }
        c.close();

        return lastSync;
    }

    /**
     * First step of the folder sweep: all folders go to updated 0. saveWireFolder or
     * updateWireFolderStatus sets the kept ones to 1, and deleteWireFolders removes the rest.
     */
    public void invalidateWireFolders() {
        try {
            DatabaseHandler.executeSqlScript(mDatabase, "UPDATE wirefolder SET `updated` = 0", false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * For each folder at updated 0, drops its memberships, then deletes every wire that is now in
     * no folder and not a favourite, then deletes the folder row. The memberships go first;
     * otherwise the folder's wires would still count as linked and survive.
     */
    public void deleteWireFolders() {
        String sql = "SELECT id FROM wirefolder WHERE `updated` = 0";

        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("id"));

                try {
                    DatabaseHandler.executeSqlScript(mDatabase, "DELETE FROM wirefolder_has_wire WHERE wirefolderId = '" + id + "'", false);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
                String wiresToRemove = "SELECT id FROM wire WHERE id NOT IN(SELECT DISTINCT(wireId) AS id FROM wirefolder_has_wire) AND `favorite` = 0";

                Cursor c2 = mDatabase.rawQuery(wiresToRemove, null);

                if (c2.moveToFirst()) {
                    do {
                        deleteWire(c2.getLong(c2.getColumnIndex("id")));
                    } while (c2.moveToNext());
                }
                c2.close();
                try {
                    DatabaseHandler.executeSqlScript(mDatabase, "DELETE FROM wirefolder WHERE id = '" + id + "'", false);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    public void updateWireFolderStatus(String wireFolderId) {
        String sql = "UPDATE wirefolder SET `updated` = 1 WHERE `globalId` = ?";
        mDatabase.execSQL(sql, new Object[]{wireFolderId});
    }

    /**
     * Runs the same steps as one pass of deleteWireFolders, for a single folder id and without the
     * updated check.
     */
    public void deleteWireFolder(long id) {
        try {
            DatabaseHandler.executeSqlScript(mDatabase, "DELETE FROM wirefolder_has_wire WHERE wirefolderId = '" + id + "'", false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        String wiresToRemove = "SELECT id FROM wire WHERE id NOT IN(SELECT DISTINCT(wireId) AS id FROM wirefolder_has_wire) AND `favorite` = 0";

        Cursor c = mDatabase.rawQuery(wiresToRemove, null);

        if (c.moveToFirst()) {
            do {
                deleteWire(c.getLong(c.getColumnIndex("id")));
            } while (c.moveToNext());
        }
        c.close();
        try {
            DatabaseHandler.executeSqlScript(mDatabase, "DELETE FROM wirefolder WHERE id = '" + id + "'", false);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets updated 0 on every rundown except the subscribed ones, so clearRundowns keeps
     * subscribed rundowns even when they were not saved again. The placeholder list has one ? per
     * subscription, so three ids give "?,?,?", and the ids are bound as the arguments. With no
     * subscriptions, every rundown is marked and an empty argument array is passed.
     */
    public void invalidateRundowns() {
        ArrayList<String> subscribedRundowns = getSubscribedRundowns();
        String sql;

        if (subscribedRundowns.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < subscribedRundowns.size(); i++) {
                builder.append("?");
                builder.append(",");
            }
            // The substring drops the trailing comma the loop leaves. The builder is never empty
            // here, because there is at least one subscription.
            String filter = (builder.length() > 0) ? builder.substring(0, builder.length() - 1) : "";
            sql = "UPDATE rundown SET `updated` = 0 WHERE globalId NOT IN (" + filter + ")";
        } else {
            sql = "UPDATE rundown SET `updated` = 0";
        }

        mDatabase.execSQL(sql, subscribedRundowns.toArray());
    }

    /**
     * Returns stories whose story_modified is later than modified and whose uploaded flag is 0.
     * lockStoryScript sets uploaded to 1, which removes a story from this list until
     * unlockStoryScript or updateStoryModified sets it back to 0.
     */
    public ArrayList<Story> getModifiedStories() {
        ArrayList<Story> stories = new ArrayList<>();

        String sql = "SELECT * FROM story WHERE (datetime(`story_modified`) > datetime(`modified`)) AND `uploaded` = 0";
        Cursor c = mDatabase.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                stories.add(createStoryFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();

        return stories;
    }

    /**
     * Keyed only on the globalId argument; sets uploaded to 0 and last_sync to currTime.
     */
    public void updateStoryModified(Story story, String globalId, String currTime) {
        ContentValues args = new ContentValues();
        args.put("uploaded", 0);
        args.put("last_sync", currTime);
        mDatabase.update("story", args, "globalId = ?",
                new String[]{globalId});
    }

    public void updateStoryLastSync(String globalId, String currTime) {
        ContentValues args = new ContentValues();
        args.put("last_sync", currTime);
        mDatabase.update("story", args, "globalId = ?",
                new String[]{globalId});

    }

    public void lockStoryScript(String globalId) {
        ContentValues args = new ContentValues();
        args.put("uploaded", 1);
        mDatabase.update("story", args, "globalId = ?",
                new String[]{globalId});
    }

    public void unlockStoryScript(String globalId) {
        ContentValues args = new ContentValues();
        args.put("uploaded", 0);
        mDatabase.update("story", args, "globalId = ?",
                new String[]{globalId});
    }


    /**
     * Counts the membership rows for the folder with this globalId; the WHERE on wf makes the
     * count 0 for an unknown globalId.
     */
    public int wireFolderItemCount(String globalId) {
        String sql = "SELECT COUNT(whw.wireId) AS wire_count FROM wirefolder_has_wire AS whw LEFT JOIN wirefolder AS wf ON(whw.wirefolderId = wf.id) WHERE wf.globalId = ?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});

        int wireCount = 0;

        if (c.moveToFirst()) {
            wireCount = c.getInt(c.getColumnIndex("wire_count"));
        }
        c.close();

        return wireCount;
    }

    /**
     * Returns true when the last cleanupDatabase pass that found folders deleted wires from this
     * folder id.
     */
    public boolean hasFolderDeletes(int id) {
        return mDeletedRows.containsKey(id);
    }


    /**
     * Returns the numeric id of the folder, or -1 when no row has this globalId.
     */
    public int getWireFolderId(String globalId) {
        String sql = "SELECT id FROM wirefolder WHERE globalId = ?";

        Cursor c = mDatabase.rawQuery(sql, new String[]{globalId});

        int wireFolderId = -1;

        if (c.moveToFirst()) {
            wireFolderId = c.getInt(c.getColumnIndex("id"));
        }
        c.close();

        return wireFolderId;
    }
}
