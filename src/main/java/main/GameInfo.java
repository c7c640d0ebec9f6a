/*
 * Reads and writes two ints, level and then lives, as record 1 of the store named STORE, opening
 * the store on each call (creating it when absent) and closing it afterwards.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The saved progress, kept in a RecordStore across starts: the level to continue (from 1) and the lives. */
public class GameInfo {
    private static final String STORE = "DaoGiauVang";

    /**
     * These defaults stand when no record exists. load overwrites them in order, so a record cut
     * short after its first int changes only level.
     */
    int level = 1;
    int savedLives = 2;

    void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                level = in.readInt();
                savedLives = in.readInt();
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes eight bytes, two big-endian ints. The first save into an empty store adds the record,
     * which RMS numbers 1, so load and later saves find it there. Every exception is swallowed.
     */
    void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(savedLives);
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }
}
