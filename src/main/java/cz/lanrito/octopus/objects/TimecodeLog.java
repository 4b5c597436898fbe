package cz.lanrito.octopus.objects;

import com.orm.SugarRecord;

/**
 * One time log of a note, kept by Sugar ORM in the TIMECODE_LOG table and tied to its note through
 * noteId. Type -1 marks the "new log" row of the list, which is never saved.
 */
public class TimecodeLog extends SugarRecord {

    private String text;
    private long timestamp;
    private int type;
    private long noteId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }
}
