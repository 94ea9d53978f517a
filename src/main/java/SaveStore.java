/*
 * Reads and writes byte records by id in one named RMS record store, opening and closing the store
 * on each call. On an error, load prints it and returns null, and save prints it and still closes
 * the store.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    public byte[] load(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(this.name, true);
            byte[] data = null;
            // Ids at or past the next record id were never added, so load returns null for them
            // instead of asking the store.
            if (id < store.getNextRecordID()) {
                data = store.getRecord(id);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Record ids are handed out in order, so empty records fill the ids before this one.
    public void save(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            // With next id 1 and id 3, records 1, 2 and 3 are added empty, and then record 3 is
            // set.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
