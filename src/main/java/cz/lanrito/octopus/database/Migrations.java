/*
 * Builds the SQL text that upgrades the schema from oldVersion to newVersion by appending, in
 * version order, the statements of every version step in that range; each statement ends with a
 * semicolon and all are returned as one string.
 */
package cz.lanrito.octopus.database;

public class Migrations {
    public static String migrate(int oldVersion, int newVersion) {
        StringBuilder query = new StringBuilder();

        // A block applies only when its version lies in (oldVersion, newVersion]; for example, 2
        // to 4 yields the eight version-3 statements then the one version-4 statement, and equal
        // versions yield an empty string.
        if (oldVersion < 2 && newVersion >= 2) {
            query.append("CREATE TABLE prompter_element (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT);");
        }

        if (oldVersion < 3 && newVersion >= 3) {
            query.append("ALTER TABLE slug ADD COLUMN backTime TEXT;");
            query.append("ALTER TABLE slug ADD COLUMN hitTime TEXT;");
            query.append("ALTER TABLE slug ADD COLUMN hitTimeGray INTEGER;");
            query.append("ALTER TABLE slug ADD COLUMN customColumns BLOB;");
            query.append("ALTER TABLE story ADD COLUMN plannedDuration BLOB;");
            query.append("ALTER TABLE story ADD COLUMN clipInOuts TEXT;");
            query.append("ALTER TABLE story ADD COLUMN clipIds TEXT;");
            query.append("ALTER TABLE story ADD COLUMN customColumns BLOB;");
        }

        if (oldVersion < 4 && newVersion >= 4) {
            query.append("ALTER TABLE my_story ADD COLUMN scriptVersion INTEGER;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            query.append("ALTER TABLE assignment ADD COLUMN note TEXT DEFAULT null;");
        }

        return query.toString();
    }
}
