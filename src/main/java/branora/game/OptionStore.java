/*
 * Keeps the option bytes followed by a big-endian four-byte high score in one record store,
 * opening and closing the store on every call. addRecord appends a new record, while setRecord
 * always overwrites record 1, so record 1 must already exist before it is used. getNumRecords and
 * getRecord create the store if it is missing and return 0 or an empty array when the store fails.
 * A failed write is dropped without notice.
 */
package branora.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The options record: the option bytes followed by the high score.
 */
final class OptionStore {

	private final String name;

	OptionStore(String name) {
		this.name = name;
	}

	final int getNumRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n;
		} catch (RecordStoreException e) {
			return 0;
		}
	}

	final void addRecord(byte[] options, int highScore) {
		write(0, options, highScore);
	}

	final void setRecord(byte[] options, int highScore) {
		write(1, options, highScore);
	}

	final byte[] getRecord(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return new byte[0];
		}
	}

	/**
	 * Writes the options and the high score to the given record, or to a new
	 * one when id is 0.
	 */
	private void write(int id, byte[] options, int highScore) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(options);
			// writeInt puts the score right after the options: with four option bytes it fills
			// bytes 4 to 7, and byte 7 holds the low byte.
			dos.writeInt(highScore);
			byte[] data = baos.toByteArray();

			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				if (id == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(id, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}
}
