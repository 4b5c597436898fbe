package cz.lanrito.octopus.objects;

import com.orm.SugarRecord;

/**
 * A timecode log note, kept by Sugar ORM in the NOTE table. Its logs refer to it by id.
 */
public class Note extends SugarRecord {

    private String title;
    private long timestamp;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
