/*
 * Builds the game's resource files from text tables. Each loader parses one table, draws or
 * encodes its data into bytes, and hands the bytes to put, which files them by id either as a
 * loose jar entry or as an entry of a numbered pack. main first fixes the locale pack and reads
 * the font bitmaps, because later loaders depend on both. It then runs the loaders and writes
 * every jar entry and every pack, laid out by pack, to a file named by its hex number. The shared
 * static maps hold all output until then, and put refuses any key written twice.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the plain sources in src/main/res:
 * {@code java src/build/PackBuilder.java src/main/res target/classes}.
 *
 * An id with bit 0x20000000 lives in pack (id >> 16) & 0xff (255: the locale's pack), entry id & 0x7fff;
 * any other id is the jar entry "/" + hex(id & 0x7fff). Pack N is the jar entry "/" + hex(N):
 * short flags (0x4000: int offsets), short count, per entry short id and int offset, int end;
 * offsets count from the start of the pack. This is what Sprite.openPack and openResource read.
 */
public class PackBuilder {
    static final int ROW = 64;            // units between track rows
    static final int GROUND = 10;         // track height of level ground
    /**
     * Loose entries keyed by id & 0x7fff; being a TreeMap, they are written in key order.
     */
    static Map<Integer, byte[]> jarEntries = new TreeMap<>();
    /**
     * Pack number to its entries (entry number to bytes); pack lays the entries out in this key
     * order.
     */
    static Map<Integer, Map<Integer, byte[]>> packs = new TreeMap<>();
    /**
     * Filled by readFont and read by fonts and drawText, so it must be loaded first; its character
     * order is the cell order of every glyph sheet.
     */
    static Map<Character, int[]> glyphs = new TreeMap<>();
    /**
     * The pack that ids with pack byte 255 go to; main sets it before the first put.
     */
    static int localePack;

    public static void main(String[] args) throws IOException {
        Path res = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // Only the last row of locales.txt counts here: its third column becomes the locale pack.
        for (String[] t : table(res.resolve("locales.txt"))) {
            localePack = Integer.parseInt(t[2]);
        }
        // Runs before fonts and images, whose glyph drawing reads glyphs.
        readFont(res.resolve("font5x7.txt"));
        locales(res.resolve("locales.txt"));
        strings(res.resolve("strings.txt"));
        fonts(res.resolve("fonts.txt"));
        images(res.resolve("images.txt"));
        lists(res.resolve("lists.txt"));
        // Every id in the first column of music.txt gets the same silent MIDI file.
        for (String[] t : table(res.resolve("music.txt"))) {
            put(Integer.parseInt(t[0]), silentMidi());
        }
        tracks(res.resolve("tracks.txt"));
        Files.createDirectories(out);
        for (Map.Entry<Integer, byte[]> e : jarEntries.entrySet()) {
            Files.write(out.resolve(Integer.toHexString(e.getKey())), e.getValue());
        }
        for (Map.Entry<Integer, Map<Integer, byte[]>> p : packs.entrySet()) {
            // A pack N and a loose entry N would both be written to the file hex(N), so that case
            // stops the build.
            if (jarEntries.containsKey(p.getKey())) {
                throw new IllegalStateException("pack " + p.getKey() + " clashes with a jar entry");
            }
            Files.write(out.resolve(Integer.toHexString(p.getKey())), pack(p.getValue()));
        }
        System.out.println("PackBuilder: " + jarEntries.size() + " jar entries, packs " + packs.keySet() + " in " + out);
    }

    /** Non-empty lines that are not comments, split at blanks. */
    static List<String[]> table(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    static void put(int id, byte[] data) {
        Map<Integer, byte[]> into = jarEntries;
        // Example: id 0x20030005 has the pack bit, pack byte 3 and entry 5; an id without the bit
        // keeps only its low 15 bits as its jar entry key.
        if ((id & 0x20000000) != 0) {
            int pack = (id >> 16) & 0xff;
            into = packs.computeIfAbsent(pack == 255 ? localePack : pack, k -> new TreeMap<>());
        }
        // Map.put returns the previous value, so a second write to the same key is refused, even
        // from a different full id with the same low 15 bits.
        if (into.put(id & 0x7fff, data) != null) {
            throw new IllegalStateException("resource " + id + " written twice");
        }
    }

    static byte[] pack(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Data starts after the 4-byte header, 6 bytes per entry and the 4-byte end offset.
        // Example: entries of 10 and 5 bytes get offsets 20 and 30, and the end is 35.
        int offset = 4 + entries.size() * 6 + 4;
        out.writeShort(0x4000);
        out.writeShort(entries.size());
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            out.writeShort(e.getKey());
            out.writeInt(offset);
            offset += e.getValue().length;
        }
        out.writeInt(offset);
        // values() iterates in the same key order as the loop above, so each offset points at its
        // own data.
        for (byte[] data : entries.values()) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    // ---- text ----

    static void locales(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String[]> rows = table(file);
        out.writeInt(0);                  // resourceIds: none
        // The row count takes a single byte; each row then stores two modified-UTF-8 strings and
        // its pack number.
        out.writeByte(rows.size());
        for (String[] t : rows) {
            out.writeUTF(t[0]);
            out.writeUTF(t[1]);
            out.writeInt(Integer.parseInt(t[2]));
        }
        put(538182060, bytes.toByteArray());
    }

    static void strings(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // A line needs a non-empty key before '='. Lines starting with '#' and lines without
            // '=' are skipped, and the text keeps any spaces after '='.
            if (!line.startsWith("#") && eq > 0) {
                // The two characters backslash and n in the source become a newline.
                String text = line.substring(eq + 1).replace("\\n", "\n");
                put(Integer.parseInt(line.substring(0, eq).trim()), text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void lists(Path file) throws IOException {
        for (String[] t : table(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Example: the row "7 1 2 3" becomes short 3 followed by ints 1, 2 and 3, stored under
            // id 7.
            out.writeShort(t.length - 1);
            for (int i = 1; i < t.length; i++) {
                out.writeInt(Integer.parseInt(t[i]));
            }
            put(Integer.parseInt(t[0]), bytes.toByteArray());
        }
    }

    // ---- fonts ----

    static void readFont(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] t = line.trim().split("\\s+");
            // Only lines of exactly eight tokens, a single character followed by hex rows, count
            // as glyphs; only the first row is checked for two hex digits.
            if (t.length == 8 && t[0].length() == 1 && t[1].matches("[0-9A-Fa-f]{2}")) {
                int[] rows = new int[7];
                for (int i = 0; i < 7; i++) {
                    // Each row's low five bits are its pixels, with bit 4 at the left, as
                    // drawGlyph reads them; a later line for the same character replaces the
                    // earlier one.
                    rows[i] = Integer.parseInt(t[i + 1], 16);
                }
                glyphs.put(t[0].charAt(0), rows);
            }
        }
    }

    /** Glyph sheet and metrics in Sprite.loadFont's format: a cell per glyph, 16 to a row. */
    static void fonts(Path file) throws IOException {
        // Columns: sheet id, metrics id, scale, RGB colour in hex, and shadow colour in hex or "-"
        // for none.
        for (String[] t : table(file)) {
            int scale = Integer.parseInt(t[2]);
            int colour = 0xff000000 | Integer.parseInt(t[3], 16);
            int shadow = t[4].equals("-") ? 0 : 0xff000000 | Integer.parseInt(t[4], 16);
            // One spare pixel each way leaves room for the shadow drawn one pixel right and down.
            // Example: scale 2 gives 11 by 15 cells, and 95 glyphs need (95 + 15) / 16 = 6 rows, a
            // 176 by 90 sheet.
            int cellW = 5 * scale + 1;
            int cellH = 7 * scale + 1;
            StringBuilder chars = new StringBuilder();
            glyphs.keySet().forEach(chars::append);
            int count = chars.length();
            BufferedImage sheet = new BufferedImage(16 * cellW, (count + 15) / 16 * cellH, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] { 1, 0, 0, 0, 0 });
            out.writeByte(7 * scale + 2);         // line height
            out.writeByte(0);                     // letter spacing
            out.writeByte(0);
            out.writeShort(count);
            out.writeShort(1);                    // specials: the space
            out.writeUTF(chars.toString());
            for (int i = 0; i < count; i++) {
                int x = i % 16 * cellW;
                int y = i / 16 * cellH;
                drawGlyph(sheet, chars.charAt(i), x, y, scale, colour, shadow);
                out.writeShort(x);
                out.writeShort(y);
                out.writeByte(cellW);
                out.writeByte(cellH);
                out.writeByte(0);                 // offset x
                out.writeByte(1);                 // offset y
                // One column wider than the glyph, leaving a gap between letters.
                out.writeByte(6 * scale);         // advance
                out.writeByte(0);
            }
            // The single special, the space, has no cell: just its character and an advance of 4 *
            // scale.
            out.writeUTF(" ");
            out.writeByte(' ');
            out.writeByte(4 * scale);
            put(Integer.parseInt(t[0]), png(sheet));
            put(Integer.parseInt(t[1]), bytes.toByteArray());
        }
    }

    static void drawGlyph(BufferedImage img, char c, int x, int y, int scale, int colour, int shadow) {
        int[] rows = glyphs.get(c);
        if (rows == null) {
            return;
        }
        // With a shadow, pass 0 paints the shadow one pixel right and down and pass 1 paints the
        // colour over it; a shadow of 0 starts at pass 1, so no shadow is drawn.
        for (int pass = shadow == 0 ? 1 : 0; pass < 2; pass++) {
            int d = 1 - pass;
            for (int r = 0; r < 7 * scale; r++) {
                for (int col = 0; col < 5 * scale; col++) {
                    // Each source bit becomes a scale-by-scale block: r / scale picks the row and
                    // col / scale the bit, counting from bit 4 at the left.
                    if ((rows[r / scale] >> (4 - col / scale) & 1) != 0) {
                        set(img, x + col + d, y + r + d, pass == 0 ? shadow : colour);
                    }
                }
            }
        }
    }

    static void drawText(BufferedImage img, String s, int x, int y, int w, int h, int colour, int shadow) {
        // Text is drawn at double size only if 12 pixels per character fit in w - 2 and the box is
        // at least 16 high.
        int scale = s.length() * 12 <= w - 2 && 16 <= h ? 2 : 1;
        // The last character's trailing gap is not counted. Example: "GO" in a 40 by 20 box is
        // drawn at scale 2, 22 wide, from x + 9 and y + 3.
        int tw = s.length() * 6 * scale - scale;
        // Text wider than the box starts left of it; set drops whatever falls outside the image.
        int px = x + (w - tw) / 2;
        int py = y + (h - 7 * scale) / 2;
        for (int i = 0; i < s.length(); i++) {
            drawGlyph(img, s.charAt(i), px + i * 6 * scale, py, scale, colour, shadow);
        }
    }

    // ---- images ----

    static void images(Path file) throws IOException {
        for (String[] t : table(file)) {
            // Columns: id, size as WxH, hex colour, style, then the label words, with frames
            // separated by '|'.
            String[] size = t[1].split("x");
            int w = Integer.parseInt(size[0]);
            int h = Integer.parseInt(size[1]);
            long argb = Long.parseLong(t[2], 16);
            // More than six hex digits are taken as ARGB; six or fewer get full alpha.
            int colour = (int) (t[2].length() > 6 ? argb : 0xff000000L | argb);
            String style = t[3];
            String label = String.join(" ", List.of(t).subList(4, t.length));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            String[] labels = label.isEmpty() ? new String[0] : label.split("\\|");
            // A car strip has one square frame per image height of width; other styles have a
            // frame per label, at least one. Pixels left over when w does not divide evenly stay
            // transparent.
            int frames = style.equals("car") ? w / h : Math.max(1, labels.length);
            int fw = w / frames;
            for (int f = 0; f < frames; f++) {
                int x = f * fw;
                String text = f < labels.length ? labels[f] : "";
                switch (style) {
                    // Frame 1 shifts the cabin one way and frame 2 the other; every other frame is
                    // straight.
                    case "car" -> drawCar(img, x, fw, h, colour, f == 1 ? -1 : f == 2 ? 1 : 0);
                    case "arrow" -> {
                        for (int c = 0; c < fw; c++) {
                            // half grows from 0 at the left column to h / 2 at the right, and each
                            // column is centred vertically. Example: 16 by 16 gives a 1-pixel
                            // column at the left and 16 pixels at the right.
                            int half = (c + 1) * h / (2 * fw);
                            fill(img, x + c, h / 2 - half, 1, Math.max(1, 2 * half), colour);
                        }
                    }
                    case "text" -> {
                        fill(img, x, 0, fw, h, colour);
                        drawText(img, text, x, 0, fw, h, 0xffffe040, 0xff000000);
                    }
                    default -> {
                        fill(img, x, 0, fw, h, colour);
                        if (style.equals("box") && fw > 2 && h > 2) {
                            // Shifting each channel right by one halves it, so the border is the
                            // fill at half brightness with the same alpha.
                            int border = colour & 0xff000000 | (colour >> 1 & 0x7f7f7f);
                            fill(img, x, 0, fw, 1, border);
                            fill(img, x, h - 1, fw, 1, border);
                            fill(img, x, 0, 1, h, border);
                            fill(img, x + fw - 1, 0, 1, h, border);
                        }
                        // Brightness is weighted 0.3 red, 0.6 green and 0.1 blue, and above 140
                        // counts as light. White scores 255 and gets dark blue text with no
                        // shadow; darker fills get white text with a black shadow.
                        boolean light = ((colour >> 16 & 255) * 3 + (colour >> 8 & 255) * 6 + (colour & 255)) / 10 > 140;
                        drawText(img, text, x, 0, fw, h, light ? 0xff10205a : 0xffffffff, light ? 0 : 0xff000000);
                    }
                }
            }
            put(Integer.parseInt(t[0]), png(img));
        }
    }

    /** A car from behind in a square frame; steer -1 or 1 shifts the cabin to show a turn. */
    static void drawCar(BufferedImage img, int x, int s, int h, int colour, int steer) {
        int dark = 0xff000000 | (colour >> 1 & 0x7f7f7f);
        // Example: a 48-wide frame shifts the cabin and window by 4 pixels.
        int shift = steer * s / 12;
        // Drawing order matters: the window covers part of the cabin, and the tail lights cover
        // the body's top corners.
        fill(img, x + s / 10, h * 7 / 10, s / 6, h * 3 / 10, 0xff181818);
        fill(img, x + s - s / 10 - s / 6, h * 7 / 10, s / 6, h * 3 / 10, 0xff181818);
        fill(img, x + s * 3 / 10 + shift, h / 4, s * 2 / 5, h / 4, dark);
        fill(img, x + s * 7 / 20 + shift, h * 3 / 10, s * 3 / 10, h / 6, 0xff304860);
        fill(img, x + s / 8, h / 2, s * 3 / 4, h * 3 / 10, colour);
        fill(img, x + s / 8, h / 2, s / 8, h / 10, 0xffff2020);
        fill(img, x + s * 3 / 4, h / 2, s / 8, h / 10, 0xffff2020);
    }

    /**
     * A zero or negative w or h draws nothing.
     */
    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                set(img, i, j, argb);
            }
        }
    }

    static void set(BufferedImage img, int x, int y, int argb) {
        // Pixels outside the image are skipped, so callers may draw partly off it.
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) {
            img.setRGB(x, y, argb);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Format 0, one track: a tempo, one silent bar, end of track. */
    static byte[] silentMidi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
            (byte) 0x83, 0, (byte) 0xff, 0x2f, 0
        };
    }

    // ---- tracks ----

    // item types of every track, as TrackRaceView.readTrackData reads them:
    // type id, sprite (an index into GameData.SPRITE_IDS) for types 1 and 12
    static final int TREE = 0, SIGN = 1, PICKUP = 2, BUSH = 3, RAMP = 4;
    /**
     * TREE to RAMP index this table, and the items written per row store those indexes as their
     * type.
     */
    static final int[][] ITEM_TYPES = { { 1, 14 }, { 1, 15 }, { 12, 16 }, { 1, 17 }, { 9, -1 } };

    static void tracks(Path file) throws IOException {
        List<List<String[]>> tracks = new ArrayList<>();
        for (String[] t : table(file)) {
            // A "track" line starts a new track; a section line before the first one fails with an
            // IndexOutOfBoundsException.
            if (t[0].equals("track")) {
                tracks.add(new ArrayList<>());
            } else {
                tracks.get(tracks.size() - 1).add(t);
            }
        }
        for (int n = 0; n < tracks.size(); n++) {
            // Track n is stored under id 587858180 + n, so the order of tracks in the file fixes
            // their ids.
            put(587858180 + n, track(n, tracks.get(n)));
        }
    }

    static byte[] track(int number, List<String[]> sections) throws IOException {
        List<double[]> rows = new ArrayList<>();   // x, z, width, height, stripe, turn
        List<List<int[]>> items = new ArrayList<>();
        // Width starts at the first section's end width, so the first section does not taper.
        double x = 0, z = 0, heading = 0, height = GROUND, width = Integer.parseInt(sections.get(0)[3]);
        for (String[] s : sections) {
            // Section columns: row count, total turn in degrees, rise, end width, and an optional
            // "ramp" or "coins".
            int count = Integer.parseInt(s[0]);
            // The turn is split evenly over the section's rows.
            double turn = Double.parseDouble(s[1]) / count;
            double rise = Double.parseDouble(s[2]);
            double w0 = width, w1 = Integer.parseInt(s[3]), h0 = height;
            String extra = s.length > 4 ? s[4] : "";
            for (int k = 0; k < count; k++) {
                int row = rows.size();
                List<int[]> here = new ArrayList<>();
                // The ramp sits on the section's first row and carries the section's row count.
                if (extra.equals("ramp") && k == 0) {
                    here.add(new int[] { RAMP, 0, count });
                }
                if (extra.equals("coins") && k % 4 == 1) {
                    // Coins lie on rows 1, 5, 9 and so on of the section, changing side every four
                    // rows.
                    here.add(new int[] { PICKUP, k / 4 % 2, -22, 0 });
                }
                if (!extra.equals("ramp") && row != 3 && row % 6 == 0) {
                    // Trees go on every 12th row and bushes on the 6th rows between, alternating
                    // side; ramp sections get none. The third byte is 6 for trees and 12 for
                    // bushes, since row * 7 % 12 is then 0 or 6.
                    here.add(new int[] { row % 12 == 0 ? TREE : BUSH, row / 6 % 2, 6 + row * 7 % 12, 0 });
                }
                if (turn != 0 && k % 3 == 1) {
                    // Signs go on rows 1, 4, 7 and so on of a turning section, on side 1 when the
                    // turn is positive.
                    here.add(new int[] { SIGN, turn > 0 ? 1 : 0, 3, 0 });
                }
                items.add(here);
                // Width moves linearly towards w1 and reaches it on the section's last row.
                width = w0 + (w1 - w0) * (k + 1) / count;
                // The stored height is the height before this row's step. Stripe 2 marks ramp
                // rows; otherwise the stripe flips every four rows.
                rows.add(new double[] { x, z, width, height, extra.equals("ramp") ? 2 : row / 4 % 2, turn });
                // Steps along the mean of the headings before and after this row's turn.
                double dir = Math.toRadians(heading + turn / 2);
                x += ROW * Math.cos(dir);
                z -= ROW * Math.sin(dir);
                heading += turn;
                // Height eases along a cosine from h0 to h0 + rise over the section. Example: rise
                // 20 over 4 rows gives about h0 + 2.9, h0 + 10, h0 + 17.1 and h0 + 20.
                height = h0 + rise * (1 - Math.cos(Math.PI * (k + 1) / count)) / 2;
            }
        }
        int length = rows.size();
        // A track must turn exactly one full circle either way and come back to ground height;
        // otherwise the build stops.
        if (Math.abs(Math.abs(heading) - 360) > 1e-6 || Math.abs(height - GROUND) > 0.01) {
            throw new IllegalStateException("track " + number + " turns " + heading + " and ends at height " + height);
        }
        // close the loop: spread what is left between the last row and the first over all rows
        double ex = x, ez = z;
        double shortest = 1e9, longest = 0;
        for (int i = 0; i < length; i++) {
            double[] r = rows.get(i);
            // Row i moves back by i / length of the gap, so row 0 stays put. Example: a gap of 8
            // over 4 rows shifts the rows by 0, 2, 4 and 6, and each of the four steps, including
            // the one back to row 0, loses 2.
            r[0] -= ex * i / length;
            r[1] -= ez * i / length;
        }
        for (int i = 0; i < length; i++) {
            double[] a = rows.get(i), b = rows.get((i + 1) % length);
            // The modulo includes the step from the last row back to row 0.
            double d = Math.hypot(b[0] - a[0], b[1] - a[1]);
            shortest = Math.min(shortest, d);
            longest = Math.max(longest, d);
        }
        System.out.printf("track %d: %d rows and the first again, closing gap %.1f units, rows %.1f..%.1f apart%n",
                          number, length, Math.hypot(ex, ez), shortest, longest);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(length + 1);          // the last row is the first again (TrackRaceView, Car.rows)
        for (int i = 0; i <= length; i++) {
            double[] r = rows.get(i % length);
            // Positions are written with ten fraction bits, the same << 10 units Car uses.
            out.writeInt((int) Math.round(r[0] * 1024));
            out.writeInt((int) Math.round(r[1] * 1024));
            out.writeByte((int) Math.round(r[2]));
            out.writeByte((int) Math.round(r[3]));
            out.writeByte((int) r[4]);
        }
        // Item type table: the count, then for each type its id, its sprite index as a string when
        // it has one, and a zero byte.
        out.writeByte(ITEM_TYPES.length);
        for (int[] type : ITEM_TYPES) {
            out.writeByte(type[0]);
            if (type[1] >= 0) {
                out.writeUTF(Integer.toString(type[1]));
            }
            out.writeByte(0);                 // no extra data
        }
        // The repeated first row gets an empty item list, so the item lists match the length + 1
        // rows written.
        items.add(List.of());
        for (List<int[]> here : items) {
            out.writeByte(here.size());
            for (int[] item : here) {
                out.writeByte(item[0]);
                out.writeByte(item[1]);
                // After type and side, each item writes its remaining ints as single bytes, so -22
                // is stored as 0xea.
                for (int p = 2; p < item.length; p++) {
                    out.writeByte(item[p]);
                }
            }
        }
        return bytes.toByteArray();
    }
}
