/*
 * Stand-in for the engine library's resource pack (mmae.util), which no registry serves.
 * A pack is a ZIP archive of stored (uncompressed) entries, either a file in the jar or the
 * first record of the record store named by recordName. data holds the whole pack and
 * offsets[i] is where the bytes of entry i start.
 */
package mmae.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourcePack {
  public byte[] data;
  public int[] offsets;
  String[] names;
  int[] sizes;

  public ResourcePack(String name) {
    try {
      InputStream in = ResourcePack.class.getResourceAsStream(name);
      if (in != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
          out.write(buffer, 0, n);
        }
        in.close();
        data = out.toByteArray();
      } else {
        RecordStore store = RecordStore.openRecordStore(recordName(name), false);
        data = store.getRecord(1);
        store.closeRecordStore();
      }
    } catch (Exception e) {
      data = new byte[0];
    }
    readDirectory();
  }

  /** The pack when it is in the jar or stored, else null. */
  public static ResourcePack find(String name) {
    ResourcePack pack = new ResourcePack(name);
    return pack.data.length > 0 ? pack : null;
  }

  /** The record store that holds a downloaded pack. */
  public static String recordName(String name) {
    return name.startsWith("/") ? name.substring(1) : name;
  }

  // The central directory at the end of the archive names each entry and its local header.
  private void readDirectory() {
    int end = data.length - 22;
    while (end >= 0 && readInt(end, 4) != 0x06054b50) {
      end--;
    }
    int count = end < 0 ? 0 : readInt(end + 10, 2);
    names = new String[count];
    offsets = new int[count];
    sizes = new int[count];
    int pos = end < 0 ? 0 : readInt(end + 16, 4);
    for (int i = 0; i < count; i++) {
      int nameLength = readInt(pos + 28, 2);
      sizes[i] = readInt(pos + 20, 4);
      names[i] = text(pos + 46, nameLength);
      int local = readInt(pos + 42, 4);
      offsets[i] = local + 30 + readInt(local + 26, 2) + readInt(local + 28, 2);
      pos += 46 + nameLength + readInt(pos + 30, 2) + readInt(pos + 32, 2);
    }
  }

  private int readInt(int pos, int length) {
    int value = 0;
    for (int i = length - 1; i >= 0; i--) {
      value = value << 8 | data[pos + i] & 0xff;
    }
    return value;
  }

  private String text(int pos, int length) {
    try {
      return new String(data, pos, length, "UTF-8");
    } catch (IOException e) {
      return new String(data, pos, length);
    }
  }

  /** The entry's index, the name given with or without its leading '/'; -1 when absent. */
  public int indexOf(String name) {
    String key = recordName(name);
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public Image loadImage(String name) {
    int i = indexOf(name);
    return i < 0 ? null : Image.createImage(data, offsets[i], sizes[i]);
  }

  public String loadText(String name) {
    int i = indexOf(name);
    return i < 0 ? null : text(offsets[i], sizes[i]);
  }

  public InputStream openStream(String name) throws IOException {
    int i = indexOf(name);
    if (i < 0) {
      throw new IOException(name);
    }
    return new ByteArrayInputStream(data, offsets[i], sizes[i]);
  }
}
