import javax.microedition.rms.RecordStore;

/**
 * Record-store helper: each name is one RecordStore holding one record.
 */
final class SaveStore {

	static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the suite owns no stores; that counts as absent.
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	/* Deletes the store; a missing one is ignored. */
	static void delete(String name) {
		// deleteRecordStore throws for a missing or still-open store; both are ignored.
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/* Replaces the store with one record holding data[0..length). */
	static void write(String name, byte[] data, int length) {
		// Deleting first leaves exactly one record, the one read fetches.
		delete(name);
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, length);
			store.closeRecordStore();
		} catch (Exception e) {
			// The old store is already deleted here, so a failed write leaves no store.
			e.printStackTrace();
		}
	}

	/* The record, or null when there is none. */
	static byte[] read(String name) {
		if (!exists(name))
			return null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record ids start at 1; after one addRecord the next id is 2, so 2 - 1 fetches it.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(store.getNextRecordID() - 1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
