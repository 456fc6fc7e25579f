/*
 * Stand-in for the engine library's record store helper (mmae.util), which no registry serves:
 * one record store at a time on javax.microedition.rms. Failures are swallowed, as its callers
 * expect.
 */
package mmae.util;

import javax.microedition.rms.RecordStore;

public class RecordFile {
  RecordStore store;

  public void open(String name) {
    try {
      store = RecordStore.openRecordStore(name, true);
    } catch (Exception e) {
      store = null;
    }
  }

  public void close() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
    }
    store = null;
  }

  public int count() {
    try {
      return store.getNumRecords();
    } catch (Exception e) {
      return 0;
    }
  }

  public byte[] read(int id) {
    try {
      return store.getRecord(id);
    } catch (Exception e) {
      return null;
    }
  }

  public String readText(int id) {
    try {
      return new String(read(id), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  public void write(byte[] bytes) {
    try {
      store.addRecord(bytes, 0, bytes.length);
    } catch (Exception e) {
    }
  }

  public void writeText(String s) {
    try {
      write(s.getBytes("UTF-8"));
    } catch (Exception e) {
    }
  }

  public static void delete(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }
}
