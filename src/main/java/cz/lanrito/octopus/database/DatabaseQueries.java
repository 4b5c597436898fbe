/*
 * Holds the SQL used to write synced and local newsroom data (wires, folders, rundowns, slugs,
 * stories, users, MOS objects, assignments and their links) into SQLite, and hands each one out as
 * a compiled SQLiteStatement. Every SQL string is built once from the public table-name constants
 * and kept private. Callers get a statement from a compile method, bind values by 1-based index in
 * the exact column order written in the SQL, then run it. Many tables have an INSERT OR IGNORE
 * paired with an UPDATE keyed on `globalId`, so running both writes a row whether or not it
 * already exists. Each statement belongs to the database it was compiled against, and the caller
 * must close it.
 */
package cz.lanrito.octopus.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class DatabaseQueries {

    /**
     * Each SQL string below splices these names in by concatenation when the class loads, so
     * changing a constant changes every statement that uses that table.
     */
    public static final String TABLE_WIRE = "wire";

    public static final String TABLE_WIREFOLDER = "wirefolder";

    public static final String TABLE_WIREFOLDER_HAS_WIRE = "wirefolder_has_wire";

    public static final String TABLE_MY_WIRE = "my_wire";

    public static final String TABLE_RUNDOWN = "rundown";

    public static final String TABLE_SLUG = "slug";

    public static final String TABLE_STORY = "story";

    public static final String TABLE_STORY_STATUS = "story_status";

    public static final String TABLE_USER = "user";

    public static final String TABLE_MOS_OBJECT = "mos_object";

    public static final String TABLE_MY_STORY = "my_story";

    public static final String TABLE_MOS_STATUS = "mos_status";

    public static final String TABLE_STORY_ELEMENT = "story_element";

    public static final String TABLE_PROMPTER_ELEMENT = "prompter_element";

    public static final String TABLE_SUBSCRIBED_RUNDOWNS = "subscribed_rundown";

    public static final String TABLE_LINKS = "links";

    public static final String TABLE_ATTACHMENT = "attachment";

    public static final String TABLE_ASSIGMENT = "assignment";

    public static final String TABLE_CUSTOM_COLUMN = "customColumn";

    public static final String TABLE_MY_STORY_LINKS = "story_links";

    public static final String TABLE_ASSIGNMENT_HAS_USER = "assignment_has_user";

    public static final String TABLE_ASSIGNMENT_LINKS = "assignment_links";

    /**
     * INSERT OR IGNORE leaves an existing row that conflicts on a unique key unchanged, so folder
     * fields are refreshed only through UPDATE_WIREFOLDER. That update binds name 1, parentId 2,
     * subscribed 3, last_sync 4 and updated 5, then the `globalId` key 6. It never changes `id`,
     * `modified` or `folderId`.
     */
    private static final String INSERT_INTO_WIREFOLDER = "INSERT OR IGNORE INTO " + TABLE_WIREFOLDER + " (`id`,`globalId`,`modified`,`name`, `parentId`,`folderId`,`subscribed`, `last_sync`, `updated`)"
            + " VALUES(?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_WIREFOLDER = "UPDATE " + TABLE_WIREFOLDER + " SET `name` = ?, `parentId` = ?, `subscribed` = ?, `last_sync` = ?, `updated` = ? WHERE `globalId` = ?";

    /**
     * Binds 13 values in the listed order. The matching update binds ten SET values (modified 1
     * through updated 10) and `globalId` at 11. It never touches `flash`, so that column keeps the
     * value from the first insert.
     */
    private static final String INSERT_INTO_WIRE_TABLE = "INSERT OR IGNORE INTO " + TABLE_WIRE + " (`id`,`globalId`,`modified`,`title`,`category`,`priority`,`wire_text`,`description`,`received`,`flash`, `favorite`, `source`,`updated`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_WIRE_TABLE = "UPDATE " + TABLE_WIRE + " SET `modified` = ?, `title` = ?, `category` = ?,`priority` = ?,`wire_text` = ?,`description` = ?, `received` = ?, `favorite` = ?, `source` = ?, `updated` = ?  WHERE `globalId` = ?";

    /**
     * OR REPLACE makes a repeated folder/wire pair overwrite itself rather than fail.
     */
    private static final String INSERT_INTO_WIREFOLDER_HAS_WIRE_TABLE = "INSERT OR REPLACE INTO " + TABLE_WIREFOLDER_HAS_WIRE + " (`wirefolderId`,`wireId`) VALUES (?,?);";

    /**
     * `id` is not bound here; the row's id comes from the table. On a replace, SQLite deletes the
     * conflicting row first, so columns not listed (such as `globalId`) go back to their defaults.
     */
    private static final String INSERT_INTO_MY_WIRE_TABLE = "INSERT OR REPLACE INTO " + TABLE_MY_WIRE + " (`modified`,`title`,`wire_text`,`ready`,`last_sync`)" +
            " VALUES(?,?,?,?,?)";

    /**
     * Edits a local wire by its local `id`: modified 1, title 2, wire_text 3, ready 4, then id 5.
     */
    private static final String UPDATE_MY_WIRE_TABLE = "UPDATE " + TABLE_MY_WIRE + " SET `modified` = ?, `title` = ?, `wire_text` = ?,`ready` = ? WHERE `id` = ?";

    /**
     * Binds 11 values. The rundown update binds nine SET values and `globalId` at 10.
     */
    private static final String INSERT_INTO_RUNDOWN_TABLE = "INSERT OR IGNORE INTO " + TABLE_RUNDOWN + " (`id`, `globalId`, `modified`, `name`, `rundown_start`, `duration`, `channel`, `rundownType`, `scheduled_start`, `updated`, `ahead_back`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_RUNDOWN_TABLE = "UPDATE " + TABLE_RUNDOWN + " SET `modified` = ?, `name` = ?, `rundown_start` = ?, `duration` = ?, `channel` = ?, `rundownType` = ?, `scheduled_start` = ?, `updated` = ?, ahead_back = ? WHERE `globalId` = ?";

    /**
     * Binds 16 values. In UPDATE_SLUG_TABLE, the 14 SET values run from modified 1 to hitTimeGray
     * 14, and `globalId` is 15.
     */
    private static final String INSERT_INTO_SLUG_TABLE = "INSERT OR IGNORE INTO " + TABLE_SLUG +
            " (`id`, `globalId`, `modified`, `skip`, `trash`, `page_num`, `slug_duration`, `rundownId`, `storyId`, `presenters`, `updated`, `sort_order`, `customColumns`, `backTime`, `hitTime`, `hitTimeGray`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_SLUG_TABLE = "UPDATE " + TABLE_SLUG + " SET `modified` = ?, `skip` = ?, `trash` = ?, `page_num` = ?, `slug_duration` = ?, `rundownId` = ?, `storyId` = ?, `presenters` = ?, `updated` = ?, `sort_order` = ?, `customColumns` = ?, `backTime` = ?, `hitTime` = ?, `hitTimeGray` = ? WHERE `globalId` = ?";

    /**
     * Binds 22 values, including `story_modified` and `uploaded`, which UPDATE_STORY_TABLE never
     * sets.
     */
    private static final String INSERT_INTO_STORY_TABLE = "INSERT OR IGNORE INTO " + TABLE_STORY +
            " (`id`, `globalId`, `modified`, `name`, `story_format`, `presenter`, `createdby`,`modifiedby`, `storystatusId`, `story_background`, " +
            "`script`, `type`, `created`, `story_foreground`, `updated`, `story_modified`, `last_sync`, `uploaded`, `plannedDuration`, `clipInOuts`, `clipIds`, `customColumns`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * A guarded update. It binds 18 SET values (modified 1 to customColumns 18), the incoming
     * modified time again at 19, and `globalId` at 20. It only changes a row that is older and has
     * `uploaded` = 0. For example, a stored modified of 100 with 120 bound at 19 updates the row,
     * but 90 leaves it alone. In both the older and the uploaded case, executeUpdateDelete returns
     * 0.
     */
    private static final String UPDATE_STORY_TABLE = "UPDATE " + TABLE_STORY +
            " SET `modified` = ?, `name` = ?, `story_format` = ?, `presenter` = ?, `createdby` = ?,`modifiedby` = ?, `storystatusId` = ?, `story_background` = ?, " +
            "`script` = ?, `type` = ?, `created` = ?, `story_foreground` = ?, `updated` = ?, `last_sync` = ?, `plannedDuration` = ?, `clipInOuts` = ?, `clipIds` = ?, `customColumns` = ? WHERE `modified` < ? AND `uploaded` = 0 AND `globalId` = ?";

    /**
     * OR REPLACE, so an existing status with the same key is overwritten in full.
     */
    private static final String INSERT_INTO_STORY_STATUS_TABLE = "INSERT OR REPLACE INTO " + TABLE_STORY_STATUS + " (`id`, `globalId`, `modified`" +
            ", `type_text`, `background_color`, `foreground_color`) VALUES(?,?,?,?,?,?)";

    /**
     * After a local wire is sent, this stores the server's `globalId` (1) and `last_sync` (2) for
     * local `id` (3). It also forces `ready` to 1 without a bound value.
     */
    private static final String UPDATE_MY_WIRE_STATUS = "UPDATE " + TABLE_MY_WIRE + " SET `globalId` = ?, `last_sync` = ?, `ready` = 1 WHERE id = ?";

    /**
     * Same binding as UPDATE_MY_WIRE_STATUS (globalId, last_sync, id), but leaves every other
     * column as it is.
     */
    private static final String UPDATE_MY_STORY_STATUS = "UPDATE " + TABLE_MY_STORY + " SET `globalId` = ?, `last_sync` = ? WHERE id = ?";

    /**
     * A plain INSERT, so a unique-key conflict throws SQLiteConstraintException instead of being
     * skipped. It shares the attachment table with INSERT_INTO_ATTACHMENT_MY_STORY, differing only
     * in the last column: `wireId` here, `mystoryId` there.
     */
    private static final String INSERT_INTO_ATTACHMENT_WIRE = "INSERT INTO " + TABLE_ATTACHMENT + " (`globalId`, `attachment_real_path`,`mime_type`,`last_sync`,`size`,`wireId`)" + " VALUES(?,?,?,?,?,?)";

    /**
     * Binds 11 values. UPDATE_ASSIGMNMENT binds `id` 1 through `note` 10 and `globalId` at 11, so
     * it also overwrites the row's `id` with the bound value.
     */
    private static final String INSERT_INTO_ASSIGMNMENT = "INSERT OR IGNORE INTO " + TABLE_ASSIGMENT + " (`id`, `globalId`, `modified`, `name`, `scheduleFrom`, `scheduleTo`, `in_calendar`, `foregroundColor`, `backgroundColor`, `updated`, `note`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * A plain INSERT keyed only by `assignmentId`, so running it twice with the same values adds a
     * second row unless a table constraint rejects it.
     */
    private static final String INSERT_INTO_CUSTOM_COLUMN = "INSERT INTO " + TABLE_CUSTOM_COLUMN + " (`assignmentId`, `name`, `value`, `type`, `label`)" +
            " VALUES(?,?,?,?,?)";

    /**
     * Binds script 1, story_modified 2 and globalId 3. Unlike UPDATE_STORY_TABLE, it has no
     * `modified` or `uploaded` guard and overwrites the row whenever the `globalId` matches.
     */
    private static final String UPDATE_STORY_SCRIPT = "UPDATE " + TABLE_STORY + " SET `script` = ?, `story_modified` = ? WHERE `globalId` = ?";

    private static final String INSERT_INTO_USER_TABLE = "INSERT OR IGNORE INTO " + TABLE_USER + " (`id`, `globalId`, `modified`, `longName`, `userName`)"
            + " VALUES(?,?,?,?,?)";

    /**
     * Binds id 1, modified 2, longName 3, userName 4 and globalId 5, so the local `id` follows the
     * bound value.
     */
    private static final String UPDATE_USER_TABLE = "UPDATE " + TABLE_USER + " SET `id` = ?, `modified` = ?, `longName` = ?, `userName` = ? WHERE `globalId` = ?";

    /**
     * Creates only the (mosId, objId) pair. UPDATE_MOS_OBJECT then fills the rest: id 1 through
     * mos_url 10, then mosId 11 and objId 12. Running insert and then update writes a complete row
     * whether or not the pair already existed.
     */
    private static final String INSERT_INTO_MOS_OBJECT = "INSERT OR IGNORE INTO " + TABLE_MOS_OBJECT + " (`mosId`, `objId`)"
            + " VALUES(?,?)";

    private static final String UPDATE_MOS_OBJECT = "UPDATE " + TABLE_MOS_OBJECT + " SET `id` = ?, `globalId` = ?,`modified` = ?, `lowres` = ?, `out` = ?, `in` = ?, `duration` = ?, `name` = ?," +
            " `thumbnail_filepath` = ?, `mos_url` = ?  WHERE `mosId` = ? AND `objId` = ?";

    /**
     * Binds nine values. UPDATE_MY_STORY binds globalId 1, name 2, modified 3, type 4, script 5
     * and scriptVersion 6, then the local `id` at 7. It leaves `created`, `storyformat` and
     * `last_sync` unchanged.
     */
    private static final String INSERT_INTO_MY_STORY = "INSERT OR REPLACE INTO " + TABLE_MY_STORY +
            " (`globalId`, `name`, `created`, `modified`, `storyformat`, `type`, `script`, `last_sync`, `scriptVersion`) " +

            "VALUES(?,?,?,?,?,?,?,?,?)";

    private static final String UPDATE_MY_STORY = "UPDATE " + TABLE_MY_STORY + " SET `globalId` = ?, `name` = ?, `modified` = ?, `type` = ?, `script` = ?, `scriptVersion` = ?" +

            " WHERE `id` = ?";

    /**
     * Both element tables take (name, type). OR REPLACE turns a repeated key into an overwrite.
     */
    private static final String INSERT_INTO_STORY_ELEMENT = "INSERT OR REPLACE INTO " + TABLE_STORY_ELEMENT + " (`name`,`type`) VALUES(?,?)";

    private static final String INSERT_INTO_PROMPTER_ELEMENT = "INSERT OR REPLACE INTO " + TABLE_PROMPTER_ELEMENT + " (`name`,`type`) VALUES(?,?)";

    /**
     * Binds name, backgroundColor, foregroundColor and onair, with the owning `slugId` last at 5.
     */
    private static final String INSERT_INTO_MOS_STATUS = "INSERT OR REPLACE INTO " +
            TABLE_MOS_STATUS + " (`name`,`backgroundColor`,`foregroundColor`,`onair`,`slugId`) VALUES(?,?,?,?,?)";

    /**
     * Binds ten values with `type` at 9 and `size` at 10. UPDATE_LINKS_WIRE binds updated 1 to
     * modified 7 and `globalId` at 8. That update never changes `path`, but it does set
     * `last_sync`, which this insert omits.
     */
    private static final String INSERT_INTO_LINKS_WIRE = "INSERT OR IGNORE INTO " + TABLE_LINKS + " (`id`,`globalId`, `path`,`mime_type`,`modified`,`wireId`,`name`,`updated`,`type`,`size`) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * The column order differs from INSERT_INTO_LINKS_WIRE: here `size` is 8 and `type` is 9.
     * Binding with the wire order would swap them. It is a plain INSERT, so a key conflict throws.
     */
    private static final String INSERT_INTO_ASSIGNMENT_LINKS = "INSERT INTO " + TABLE_ASSIGNMENT_LINKS + " (`id`,`globalId`, `path`,`mime_type`,`modified`,`assignmentId`,`name`,`size`,`type`,`updated`)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * The three delete statements each bind the wire's local id at 1, and each removes rows from
     * one table only. Removing a wire together with its links and folder memberships takes running
     * all three.
     */
    private static final String DELETE_WIRE = "DELETE FROM " + TABLE_WIRE + " WHERE id = ?";

    private static final String DELETE_DELETE_WIRE_LINKS = "DELETE FROM " + TABLE_LINKS + " WHERE wireId = ?";

    private static final String DELETE_WIREFOLDER_HAS_WIRE = "DELETE FROM " + TABLE_WIREFOLDER_HAS_WIRE + " WHERE wireId = ?";

    /**
     * Binds seven values with the owning `storyId` last. OR REPLACE overwrites a row with the same
     * key.
     */
    private static final String INSERT_INTO_MY_STORY_LINK = "INSERT OR REPLACE INTO " + TABLE_MY_STORY_LINKS + " (`id`,`globalId`, `path`,`mime_type`,`last_sync`,`size`,`storyId`) " +
            "VALUES(?,?,?,?,?,?,?)";

    private static final String INSERT_INTO_ATTACHMENT_MY_STORY = "INSERT INTO " + TABLE_ATTACHMENT + " (`globalId`, `attachment_real_path`,`mime_type`,`last_sync`,`size`,`mystoryId`)" + " VALUES(?,?,?,?,?,?)";

    private static final String INSERT_INTO_ASSIGNMENT_HAS_USER = "INSERT OR REPLACE INTO " + TABLE_ASSIGNMENT_HAS_USER + " (`assignment_id`, `user_id`) VALUES(?,?)";

    /**
     * Binds path 1, mime_type 2, modified 3, name 4, size 5, type 6 and updated 7, with `globalId`
     * at 8. Unlike UPDATE_LINKS_WIRE, it also rewrites `path`.
     */
    private static final String UPDATE_ASSIGNMENT_ATTACHMENT = "UPDATE " + TABLE_ASSIGNMENT_LINKS + " SET `path` = ?,`mime_type` = ?, `modified` = ?, `name` = ?, `size` = ?, `type` = ?, `updated` = ? WHERE `globalId` = ?";

    private static final String UPDATE_LINKS_WIRE = "UPDATE " + TABLE_LINKS + " SET `updated` = ?, `last_sync` = ?, `mime_type` = ?, `name` = ?, `type` = ?, `size` = ?, `modified` = ? WHERE `globalId` = ?";

    private static final String UPDATE_ASSIGMNMENT = "UPDATE " + TABLE_ASSIGMENT + " SET `id` = ?, `modified` = ?, `name` = ?, `scheduleFrom` = ?, `scheduleTo` = ?, " +
            "`in_calendar` = ?, `foregroundColor` = ?, `backgroundColor` = ?, `updated` = ?, `note` = ? WHERE `globalId` = ?";

    /**
     * Each compile method prepares its SQL once against the given open database. The returned
     * statement can be run many times, and bound values persist between runs until they are
     * rebound or cleared.
     */
    public static SQLiteStatement compileInsertIntoWireFolder(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_WIREFOLDER);
    }

    public static SQLiteStatement compileInsertIntoWireTableStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_WIRE_TABLE);
    }

    public static SQLiteStatement compileUpdateWireTableStatement(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_WIRE_TABLE);
    }

    public static SQLiteStatement compileInsertIntoWireFolderHasWireStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_WIREFOLDER_HAS_WIRE_TABLE);
    }

    public static SQLiteStatement compileInsertIntoMyWire(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_MY_WIRE_TABLE);
    }

    public static SQLiteStatement compileUpdateMyWire(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_MY_WIRE_TABLE);
    }

    public static SQLiteStatement compileInsertIntoRundownTableStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_RUNDOWN_TABLE);
    }

    public static SQLiteStatement compileInsertIntoSlugTableStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_SLUG_TABLE);
    }

    public static SQLiteStatement compileInsertIntoStoryTableStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_STORY_TABLE);
    }

    public static SQLiteStatement compileUpdateStoryTableStatement(SQLiteDatabase db) {
        // The returned statement reports 0 changed rows whenever the `modified`/`uploaded` guard
        // rejects the update. Callers that need to know whether the row changed should check the
        // count from executeUpdateDelete.
        return db.compileStatement(UPDATE_STORY_TABLE);
    }

    public static SQLiteStatement compileInsertIntoStoryStatusTableStatement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_STORY_STATUS_TABLE);
    }

    public static SQLiteStatement compileUpdateMyWireStatus(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_MY_WIRE_STATUS);
    }

    public static SQLiteStatement compileUpdateMyStoryStatus(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_MY_STORY_STATUS);
    }

    public static SQLiteStatement compileInsertAttachmentWire(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_ATTACHMENT_WIRE);
    }

    public static SQLiteStatement compileInsertAssignment(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_ASSIGMNMENT);
    }

    public static SQLiteStatement compileInsertCustomColumn(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_CUSTOM_COLUMN);
    }

    public static SQLiteStatement compileUpdateStoryScript(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_STORY_SCRIPT);
    }

    public static SQLiteStatement compileInsertUser(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_USER_TABLE);
    }

    public static SQLiteStatement compileUpdateUser(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_USER_TABLE);
    }

    /**
     * Must run before the compileUpdateMOSObject statement for a new pair, because that update
     * only changes rows that already exist.
     */
    public static SQLiteStatement compileInsertMOSObject(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_MOS_OBJECT);
    }

    public static SQLiteStatement compileUpdateMOSObject(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_MOS_OBJECT);
    }

    public static SQLiteStatement compileInsertMyStory(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_MY_STORY);
    }

    public static SQLiteStatement compileUpdateMyStory(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_MY_STORY);
    }

    public static SQLiteStatement compileInsertStoryElement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_STORY_ELEMENT);
    }

    public static SQLiteStatement compileInsertPrompterElement(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_PROMPTER_ELEMENT);
    }

    public static SQLiteStatement compileInsertIntoMosStatus(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_MOS_STATUS);
    }

    public static SQLiteStatement compileInsertAttachmentLinksWire(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_LINKS_WIRE);
    }

    public static SQLiteStatement compileInsertAttachmentAssignment(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_ASSIGNMENT_LINKS);
    }

    /**
     * The wire row is deleted by its local `id`, while the two statements below match on `wireId`.
     * All three take the same bound value.
     */
    public static SQLiteStatement compileDeleteWire(SQLiteDatabase db) {
        return db.compileStatement(DELETE_WIRE);
    }

    public static SQLiteStatement compileDeleteWireLinks(SQLiteDatabase db) {
        return db.compileStatement(DELETE_DELETE_WIRE_LINKS);
    }

    public static SQLiteStatement compileDeleteWireFolderHasWire(SQLiteDatabase db) {
        return db.compileStatement(DELETE_WIREFOLDER_HAS_WIRE);
    }

    /**
     * Pairs with compileInsertAttachmentWire on the same table; bind the owning local story id as
     * value 6.
     */
    public static SQLiteStatement compileInsertMyStoryAttachment(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_ATTACHMENT_MY_STORY);
    }

    public static SQLiteStatement compileInsertMyStoryLink(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_MY_STORY_LINK);
    }

    public static SQLiteStatement compileInsertIntoAssignmentHasUser(SQLiteDatabase db) {
        return db.compileStatement(INSERT_INTO_ASSIGNMENT_HAS_USER);
    }

    public static SQLiteStatement compileUpdateAssignment(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_ASSIGMNMENT);
    }

    public static SQLiteStatement compileUpdateAttachmentAssignment(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_ASSIGNMENT_ATTACHMENT);
    }

    public static SQLiteStatement compileUpdateAttachmentLinksWire(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_LINKS_WIRE);
    }

    /**
     * The update only touches folders that already exist, so it is paired with
     * compileInsertIntoWireFolder to write both new and existing folders.
     */
    public static SQLiteStatement compileUpdateWireFolder(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_WIREFOLDER);
    }

    public static SQLiteStatement compileUpdateRundownTableStatement(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_RUNDOWN_TABLE);
    }

    /**
     * Binds `globalId` at 15. An unmatched key changes no rows and does not raise an error.
     */
    public static SQLiteStatement compileUpdateSlugTableStatement(SQLiteDatabase db) {
        return db.compileStatement(UPDATE_SLUG_TABLE);
    }

}
