/*
 * Reads game data from classpath resources and stores byte records in the MIDP record store.
 * Binary entries and images are found by an int id: its high half picks a resource file named by
 * the shared prefix plus that number, and its low half picks the entry inside it. String tables
 * are read from numbered chunk resources into a two-dimensional array, which lookupString indexes
 * with the same id split. setPrefix has to run before loadBytes so the file name carries the
 * intended prefix, and the record helpers read and write record id 1 of a named store.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Resource and record store loader
public final class ResourceLoader {

    /**
     * Stays empty until setPrefix runs; until then loadBytes opens "/" followed by the bare file
     * number.
     */
    static String prefix = "";

    /**
     * The underscore is added here, so setPrefix("data") makes loadBytes(0x00020000) open
     * "/data_2".
     */
    public static final void setPrefix(String name) {
        prefix = name + "_";
    }

    // Binary resource loading: high 16 bits select the file, low 16 bits the entry
    public static final byte[] loadBytes(int id) throws Exception {
        byte[] data = null;

        // Arithmetic shift: an id of 0x00030005 gives file 3 and entry 5, and ids with the top bit
        // set give a negative file number.
        int fileIndex = id >> 16;
        int entryIndex = id & 0xFFFF;
        DataInputStream dis = null;
        try {
            // The prefix string only supplies a Class for the resource lookup. The stream holds an
            // int entry count, then entries that each start with an int length.
            dis = new DataInputStream(prefix.getClass().getResourceAsStream("/" + prefix + fileIndex));
            // Skip entry count header
            dis.readInt();
            // Each earlier entry is passed by reading its length and skipping that many bytes, so
            // entry 0 skips nothing.
            for (int i = 0; i < entryIndex; i++) {
                dis.skipBytes(dis.readInt());
            }
            // The entry's own length sizes the buffer, and readFully throws EOFException if the
            // resource ends early.
            data = new byte[dis.readInt()];
            dis.readFully(data);
        } finally {
            dis.close();
        }
        return data;
    }

    // Image loading
    public static final Image loadImage(int id) throws Exception {
        byte[] data = loadBytes(id);
        return decodeImage(data);
    }

    private static Image decodeImage(byte[] data) throws Exception {
        return Image.createImage(data, 0, data.length);
    }

    // String lookup
    public static final String lookupString(int id, String[][] strings) throws Exception {
        // Splits the id the same way loadBytes does, so 0x00010004 returns strings[1][4].
        return strings[id >> 16][id & 0xFFFF];
    }

    /**
     * Probes baseName_0, baseName_1 and so on until one is missing, closing each found stream
     * before the next probe. A gap ends the count, and the result is 0 when baseName_0 is absent.
     */
    private static int countChunks(String baseName) throws Exception {
        int count = 0;
        InputStream is = null;
        do {
            if (is != null) {
                is.close();
            }
            is = prefix.getClass().getResourceAsStream("/" + baseName + "_" + count);
            if (is != null) {
                count++;
            }
        } while (is != null);
        return count;
    }

    // String loading
    public static final String[][] loadStrings(String baseName, String encoding) throws Exception {
        int count = countChunks(baseName);

        // Load all chunks
        String[][] strings = new String[count][];
        for (int i = 0; i < count; i++) {
            // Chunk i becomes row i, which matches the high half of a lookupString id.
            strings[i] = loadStringChunk(baseName, i, encoding);
        }

        return strings;
    }

    private static String[] loadStringChunk(String baseName, int chunkIndex, String encoding) throws Exception {
        String[] result = null;
        DataInputStream dis = null;
        byte[] temp = null;
        try {
            dis = new DataInputStream(prefix.getClass().getResourceAsStream("/" + baseName + "_" + chunkIndex));
            result = new String[dis.readInt()];
            for (int i = 0; i < result.length; i++) {
                temp = new byte[dis.readInt()];
                // Zero-length strings skip the read and decode to an empty string.
                if (temp.length > 0) {
                    dis.readFully(temp);
                }

                // UTF-8 goes through decodeUtf8; any other name goes to the String constructor,
                // which throws for an unsupported encoding.
                if (encoding.equals("UTF-8")) {
                    result[i] = decodeUtf8(temp);
                } else {
                    result[i] = new String(temp, encoding);
                }
            }
        } finally {
            dis.close();
        }
        return result;
    }

    /**
     * The lead byte picks the sequence length: 0xxxxxxx, 110xxxxx, 1110xxxx and 11110xxx start
     * sequences of 1, 2, 3 and 4 bytes, and each continuation byte adds six bits. For example,
     * 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. Bytes that match no lead pattern produce no char.
     */
    public static final String decodeUtf8(byte[] data) {
        int count = data.length;
        char[] chars = new char[count];
        int i = 0;
        int pos = 0;
        for (pos = 0; pos < count; pos++) {
            int b = data[pos] & 0xFF;
            if ((b & 0x7F) == b) {
                chars[i++] = (char) b;
            } else if (b >> 3 == 30) {
                char c = (char) (b & 0x07);
                c = (char) ((c << 6) | (data[pos + 1] & 0xFF & 0x3F));
                c = (char) ((c << 6) | (data[pos + 2] & 0xFF & 0x3F));
                c = (char) ((c << 6) | (data[pos + 3] & 0xFF & 0x3F));
                chars[i++] = c;
                pos += 3;
            } else if (b >> 4 == 14) {
                char c = (char) (b & 0x0F);
                c = (char) ((c << 6) | (data[pos + 1] & 0xFF & 0x3F));
                c = (char) ((c << 6) | (data[pos + 2] & 0xFF & 0x3F));
                chars[i++] = c;
                pos += 2;
            } else if (b >> 5 == 6) {
                char c = (char) (b & 0x1F);
                c = (char) ((c << 6) | (data[pos + 1] & 0xFF & 0x3F));
                chars[i++] = c;
                pos++;
            }
        }
        // Only the i chars actually produced are kept, because multi-byte sequences yield fewer
        // chars than bytes.
        return new String(chars, 0, i);
    }


    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore rs = null;

        // Opening with create set makes the store if it is missing. An empty store gets its first
        // record added, and otherwise record 1 is overwritten.
        rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();

    }

    public static byte[] loadRecord(String name) throws Exception {
        byte[] data = null;
        RecordStore rs = null;

        rs = RecordStore.openRecordStore(name, true);

        // A store with no records, including one just created by the open above, yields null.
        if (rs.getNumRecords() > 0) {
            data = rs.getRecord(1);
        }
        if (rs != null) {
            rs.closeRecordStore();
        }

        return data;

    }
}
