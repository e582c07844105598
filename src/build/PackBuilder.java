import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Builds the resource packs read by com.jalvirel.mad.ResourcePack from their readable sources.
 * Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 * Each folder SOURCE_DIR/P becomes OUTPUT_DIR/data.res (P = 0) or OUTPUT_DIR/dataP.res. Its files
 * are named ID.KIND, and the entry ID is made by KIND:
 *   hex   bytes in hex, separated by white space; # starts a comment
 *   txt   one string a line, each written as a DataOutputStream.writeUTF record (a text table)
 *   img   "width height RRGGBB": a flat-colour image in MediaUtils.decodeImage's format
 *   sine  the sine quarter table: 513 u16 big-endian entries, capped at 65535
 *   wav   "milliseconds": a silent 8 kHz 8-bit mono WAV sound
 * Ids run without gaps from the lowest to the highest; an id with no file is an empty entry.
 */
public class PackBuilder {

    /**
     * Each folder's name must be a decimal pack number: parseInt throws on any other name, and the
     * build stops there.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
            int pack = Integer.parseInt(dir.getName());
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (File f : dir.listFiles()) {
                String name = f.getName();
                int dot = name.indexOf('.');
                // The id is the name up to its first dot, so "12.txt" is entry 12. Two files with
                // one id replace each other, and which one is kept follows listFiles' unspecified
                // order.
                entries.put(Integer.parseInt(name.substring(0, dot)), entry(name.substring(dot + 1), f));
            }
            try (FileOutputStream file = new FileOutputStream(new File(out, pack == 0 ? "data.res" : "data" + pack + ".res"))) {
                file.write(pack(entries));
            }
        }
    }

    /** The container: length, first id, absolute offsets, then length-prefixed entries. */
    static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
        // Fills the gaps between the lowest and highest id with empty entries. A folder with no
        // files has no first key, and firstKey throws.
        for (int id = entries.firstKey(); id < entries.lastKey(); id++) {
            entries.putIfAbsent(id, new byte[0]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeInt(entries.firstKey());
        // Offsets count from the start of the file: 4 bytes of length, 4 of first id, then 4 per
        // offset. With 3 entries the first starts at 8 + 12 = 20, and after a 5-byte entry the
        // next starts at 20 + 4 + 5 = 29.
        int offset = 8 + 4 * entries.size();
        for (byte[] e : entries.values()) {
            data.writeInt(offset);
            offset += 4 + e.length;
        }
        for (byte[] e : entries.values()) {
            data.writeInt(e.length);
            data.write(e);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The leading length counts the body only, not its own 4 bytes.
        new DataOutputStream(all).writeInt(body.size());
        body.writeTo(all);
        return all.toByteArray();
    }

    static byte[] entry(String kind, File f) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        switch (kind) {
        case "hex":
            for (String line : text.split("\n")) {
                // The comment is cut before splitting. A blank or comment-only line splits to one
                // empty string, which is skipped. write keeps only the low 8 bits of each value.
                for (String b : line.replaceAll("#.*", "").trim().split("\\s+")) {
                    if (!b.isEmpty()) {
                        data.write(Integer.parseInt(b, 16));
                    }
                }
            }
            break;
        case "txt":
            // One final newline is dropped so it adds no empty string. The -1 limit keeps the
            // empty lines inside the file as empty strings.
            for (String line : text.replaceAll("\n$", "").split("\n", -1)) {
                data.writeUTF(line);
            }
            break;
        case "img":
            String[] v = text.trim().split("\\s+");
            return image(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2], 16));
        case "sine":
            for (int i = 0; i <= 512; i++) {
                // i = 512 is a quarter turn, where 65536 * sin gives 65536. That value does not
                // fit in u16, and writeShort would wrap it to 0, hence the cap.
                data.writeShort((int) Math.min(65535, Math.round(65536 * Math.sin(i * Math.PI / 1024))));
            }
            break;
        case "wav":
            // 8000 one-byte samples a second is 8 per millisecond, so "250" gives 2000 data bytes.
            int samples = 8 * Integer.parseInt(text.trim());
            data.writeBytes("RIFF");
            // WAV fields are little-endian and DataOutputStream writes big-endian, hence every
            // reverseBytes. The RIFF size 36 + samples is "WAVE" (4) + fmt header (8) + fmt body
            // (16) + data header (8) + data.
            data.writeInt(Integer.reverseBytes(36 + samples));
            data.writeBytes("WAVEfmt ");
            data.writeInt(Integer.reverseBytes(16));
            data.writeShort(Short.reverseBytes((short) 1));      // PCM
            data.writeShort(Short.reverseBytes((short) 1));      // mono
            data.writeInt(Integer.reverseBytes(8000));           // sample rate
            data.writeInt(Integer.reverseBytes(8000));           // byte rate
            data.writeShort(Short.reverseBytes((short) 1));      // block align
            data.writeShort(Short.reverseBytes((short) 8));      // bits per sample
            data.writeBytes("data");
            data.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                // 0x80 is the midpoint of unsigned 8-bit PCM, that is silence.
                data.write(0x80);
            }
            break;
        default:
            throw new IOException("unknown kind " + kind + " of " + f);
        }
        return bytes.toByteArray();
    }

    /**
     * A 1-bit indexed image: palette entry 0 transparent, entry 1 the colour, every pixel entry 1.
     * Fields: depth-1, sections-1, width-1, height-1, colours-1, format/transparency, transparent
     * index, RGB888 palette, data length, zlib scanlines.
     */
    static byte[] image(int width, int height, int rgb) throws IOException {
        // 1-bit pixels, rounded up to whole bytes: width 10 gives 2 bytes. Each row gets one more
        // leading byte that stays 0, and the rest are all ones, so every pixel is palette entry 1.
        int row = (width + 7) / 8;
        byte[] raw = new byte[height * (row + 1)];
        for (int y = 0; y < height; y++) {
            for (int x = 1; x <= row; x++) {
                raw[y * (row + 1) + x] = (byte) 0xFF;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // One deflate call must take the whole stream, so the buffer is the input size plus room
        // for zlib's own bytes.
        byte[] zbuf = new byte[raw.length + 64];
        int zlen = deflater.deflate(zbuf);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeByte(0);
        data.writeShort(width - 1);
        data.writeShort(height - 1);
        data.writeByte(1);
        data.writeByte(0x21);
        data.writeByte(0);
        data.write(new byte[] {0, 0, 0});
        data.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        data.writeShort(zlen);
        data.write(zbuf, 0, zlen);
        return bytes.toByteArray();
    }
}
