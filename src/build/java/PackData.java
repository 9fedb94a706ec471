/*
 * Builds every resource of the content pack in memory, then writes them out as one archive file
 * with a MIDI tune beside it. main fills the shared res array by id with fonts, palettes, map
 * layers and zone headers, the sine table, actor animation blocks, game tables, PNG image packs,
 * rect tables and texts, all through the little-endian Buf builder. playerData must run before
 * tables, because it records the player's action and shot state ids in ACTION and BOLT, which
 * tables copies into the animation-state table. write builds the header and offset index from the
 * lengths in res, so every slot must be set before it runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time writer of the content pack "/d" (run by Maven as {@code PackData <outputPath>}).
 * Everything is generated here as placeholder content: a 6x8 bitmap font, four palettes, the
 * sine table, the game tables, two maps joined by exits with their tileset, placed units and
 * pickups and a breakable wall, the player (with its actions and shot), enemy, item, effect and
 * object animation data with their atlases and rect tables, a few texts, and the tune "m.mid"
 * beside the pack. The byte formats are those read by Renderer, UiEngine and Actor.
 *
 * Archive layout: 4 ignored bytes, LE32 N, N+1 LE32 absolute file offsets, then the resources
 * back to back. Resource i runs from offset i to offset i+1; unused ids are zero-length, so no
 * index entry is ever 0.
 */
public class PackData {

    /**
     * Resource ids run 0..N-1, and 441 is the last rect table. write emits N + 1 offsets, so the
     * header and index take 8 + 4 * 443 = 1780 bytes.
     */
    static final int N = 442;
    /** Header skipped by Renderer.skipHeader before palettes and tables (and inline for rect tables). */
    static final int HDR = 7;
    /**
     * Cell size in px, used by both play layers and the 36x36 tiles of the tileset; shape stores
     * TILE / 2 = 18 per cell because coordinates are halved.
     */
    static final int TILE = 36;

    /** Palette id 1: the colour meaning of each index is shared by all art. */
    static final int[] COLORS = {
        0x000000, 0x8C7A5A, 0x2E3A4A, 0x2F6FE0, 0x181818, 0xD03030, 0xF0D020, 0xFFB040,
        0xFFFFFF, 0xA040C0, 0xFF7000, 0x8A5030, 0x507050, 0x20E0E0, 0x60E060, 0x808080,
    };

    /** 5x7 glyphs, one hex byte per row (bit 4 = left column). Lower case letters use these too. */
    static final String[] GLYPHS = {
        "0 0E11131519110E", "1 040C040404040E", "2 0E11010204081F", "3 1F02040201110E",
        "4 02060A121F0202", "5 1F101E0101110E", "6 0608101E11110E", "7 1F010204080808",
        "8 0E11110E11110E", "9 0E11110F01020C", "A 0E11111F111111", "B 1E11111E11111E",
        "C 0E11101010110E", "D 1C12111111121C", "E 1F10101E10101F", "F 1F10101E101010",
        "G 0E11101711110F", "H 1111111F111111", "I 0E04040404040E", "J 0702020202120C",
        "K 11121418141211", "L 1010101010101F", "M 111B1515111111", "N 11111915131111",
        "O 0E11111111110E", "P 1E11111E101010", "Q 0E11111115120D", "R 1E11111E141211",
        "S 0F10100E01011E", "T 1F040404040404", "U 1111111111110E", "V 11111111110A04",
        "W 1111111515150A", "X 11110A040A1111", "Y 1111110A040404", "Z 1F01020408101F",
        "- 0000001F000000", ". 00000000000C0C", "? 0E110102040004", "! 04040404040004",
        ": 000C0C000C0C00", "/ 00010204081000",
        "\u00b0 001F1F0E040000", // more-text mark: a down triangle
        "\u00b1 080C0E0F0E0C08", // answer arrow: pointing right
    };

    /** Resource bytes by id; ids not set below stay zero-length. */
    static final byte[][] res = new byte[N][];

    static {
        // One shared empty array serves every slot. Slots are only ever reassigned, never written
        // into, and a zero-length slot gives the same offset as the slot after it.
        Arrays.fill(res, new byte[0]);
    }

    /**
     * The steps run in a fixed order: playerData fills ACTION and BOLT before tables reads them,
     * and write runs only after every res slot is set, since it reads all the lengths once.
     * args[0] is the pack path, and its parent directory also receives m.mid.
     */
    public static void main(String[] args) throws IOException {
        // font 0: glyph table and sheet
        res[Game.FONT] = new Buf().le32(516).b(glyphTable()).toByteArray();
        // The sheet holds palette indices, and png makes index 0 transparent.
        res[Game.FONT_IMAGE] = pack(png(fontSheet(), true));
        // palettes 1..4; 4 greys the player while hidden in terrain
        for (int p = 1; p <= 4; p++) {
            // Each palette is HDR zero bytes followed by 16 RGB triples, 7 + 48 = 55 bytes in all.
            Buf b = new Buf().b(new byte[HDR]);
            for (int i = 0; i < 16; i++) {
                // Only palette 4 changes index 3. The player atlas body is filled with index 3, so
                // only that art changes under palette 4, and all other colours match palette 1.
                int c = p == 4 && i == 3 ? 0x4A5A80 : COLORS[i];
                // Buf.b keeps the low 8 bits of each int, so these three shifts give the red,
                // green and blue bytes.
                b.b(c >> 16, c >> 8, c);
            }
            res[p] = b.toByteArray();
        }
        // map 0 header and its tile layer, then map 1's
        res[5] = mapHeader();
        // Resource 5 is map 0's header and names layer 88; resource 7 is map 1's header and names
        // layer 89. levelData's [0] entries point at 5 and 7.
        res[88] = playLayer();
        res[7] = map1Header();
        // The layer is 12 columns by 10 rows. Every row must be as long as the first, because play
        // takes the width from rows[0].
        res[89] = play("############", "#......#...#", "#......#...#", "#......#...#", "#..........#",
                "E......#...#", "E......#...#", "#......#...#", "#......#...#", "############");
        // sine table: a cosine quarter wave, as Renderer.sin folds the angle (entry 0 = 65536)
        int[] sine = new int[65];
        for (int i = 0; i <= 64; i++) {
            // i covers a quarter of a 256-step turn: i = 0 gives 65536, i = 32 gives round(65536 *
            // cos(pi/4)) = 46341, and i = 64 gives 0.
            sine[i] = (int) Math.round(65536 * Math.cos(2 * Math.PI * i / 256));
        }
        // Stored as 4-byte entries, 7 + 4 + 65 * 4 = 271 bytes.
        res[Game.SINE] = table(4, sine);
        // animation data of the player (10), the enemies and their shot (11) and the effects (13)
        res[Game.PLAYER] = playerData();
        res[11] = enemyData();
        res[12] = itemsData();
        res[Game.EFFECTS] = effectsData();
        res[24] = objectData();
        // tables, images and texts store straight into res instead of returning bytes.
        tables();
        images();
        texts();
        // rect tables, stored halved after the 7 skipped bytes: player atlas (437: body, shadow,
        // blade across and along, hammer head, shot across and along), enemy atlas (438: three
        // bodies, eye, shot, flash), items atlas (439: refill, gem), effects atlas (440)
        res[437] = new Buf().b(new byte[HDR]).b(0, 0, 10, 16).b(0, 16, 12, 4)
                .b(12, 0, 10, 2).b(12, 2, 2, 10).b(14, 2, 6, 6).b(22, 0, 6, 2).b(22, 2, 2, 6).toByteArray();
        // Rects are x, y, w, h in half pixels. In 438, rect 4 (36, 4, 4, 4) is the 8x8 shot at x
        // 72, y 8 of image 33, which images draws with those doubled numbers.
        res[438] = new Buf().b(new byte[HDR]).b(0, 0, 12, 12).b(12, 0, 12, 12).b(24, 0, 12, 12)
                .b(36, 0, 2, 2).b(36, 4, 4, 4).b(40, 4, 4, 4).toByteArray();
        res[439] = new Buf().b(new byte[HDR]).b(0, 0, 6, 6).b(6, 0, 6, 6).toByteArray();
        res[440] = new Buf().b(new byte[HDR]).b(0, 0, 6, 6).toByteArray();
        // objects atlas (441): door shut, door open, key, goal
        res[441] = new Buf().b(new byte[HDR]).b(0, 0, 18, 18).b(18, 0, 18, 18).b(36, 0, 6, 4)
                .b(42, 0, 10, 10).toByteArray();
        // write creates the pack's parent directories. The m.mid stream opened next relies on
        // them, so the tune is written second.
        File pack = new File(args[0]);
        write(pack);
        try (FileOutputStream f = new FileOutputStream(new File(pack.getAbsoluteFile().getParentFile(), "m.mid"))) {
            f.write(tune());
        }
    }

    /** The placeholder tune (Game.MUSIC): a standard MIDI file, one track, 96 ticks a beat. */
    static byte[] tune() {
        // Track events start with a set-tempo meta event at delta 0, then a program change on
        // channel 0 to program 80.
        Buf t = new Buf().b(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20).b(0, 0xC0, 80);
        for (int note : new int[] {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65}) {
            // Each note sounds for 48 ticks, half a beat at 96 ticks a beat. Every delta is a
            // single byte, which is a valid MIDI variable-length number only because it stays
            // below 128.
            t.b(0, 0x90, note, 80).b(48, 0x80, note, 0);
        }
        // The end-of-track meta event closes a track of 7 + 3 + 12 * 8 + 4 = 110 bytes.
        t.b(0, 0xFF, 0x2F, 0);
        // The header chunk has length 6, format 0, one track and a division of 96 ticks per
        // quarter note.
        Buf b = new Buf().str("MThd").be32(6).b(0, 0, 0, 1, 0, 96);
        // The big-endian track length counts the events only, not the MTrk tag or the length field
        // itself.
        return b.str("MTrk").be32(t.size()).b(t.toByteArray()).toByteArray();
    }

    /** 4 ignored bytes, N, the N+1 absolute offsets, then the data. */
    static void write(File file) throws IOException {
        // The first word is written as 0, and the resource count follows it.
        Buf out = new Buf().le32(0).le32(N);
        // Data begins right after the 8 header bytes and N + 1 offsets, at 8 + 4 * 443 = 1780 for
        // N = 442.
        int offset = 8 + 4 * (N + 1);
        for (byte[] r : res) {
            // Each slot's start is the running total of the lengths before it. A zero-length slot
            // therefore gets the same offset as the next slot.
            out.le32(offset);
            offset += r.length;
        }
        // The closing offset equals the archive's total length and marks where the last resource
        // ends.
        out.le32(offset);
        for (byte[] r : res) {
            out.b(r);
        }
        // If the directories cannot be made, opening the stream below throws instead.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
    }

    // ---- font ----------------------------------------------------------------------------

    static int advance(int code) {
        // Codes 32 and 215 are tested first, so the space keeps width 5 even though it also falls
        // under the code < 33 rule below.
        if (code == 32 || code == 215) {
            return 5;
        }
        // Control codes, 126, 167, 182 and 127..159 get no advance, and fontSheet draws nothing in
        // their cells.
        if (code < 33 || code == 126 || code == 167 || code == 182 || (code > 126 && code < 160)) {
            return 0;
        }
        return 6;
    }

    /** gw 6, gh 8, 16 cells per row; cell index = character code. */
    static byte[] glyphTable() {
        // The header is 0, cell width 6, height 8 and 16 cells a row, matching fontSheet's 96x128
        // sheet of 16 * 6 by 16 * 8 px.
        Buf b = new Buf().b(0, 6, 8, 16);
        for (int c = 0; c < 256; c++) {
            // advance returns at most 6, so the low byte that Buf keeps is the whole value; c
            // doubles as the cell index.
            b.b(c, advance(c));
        }
        return b.toByteArray();
    }

    static String glyph(int code) {
        // Only 'a'..'z' are folded to upper case, by subtracting 32. Other codes must match a
        // GLYPHS entry's first char exactly, and a code with no entry gives null.
        char ch = (char) (code >= 'a' && code <= 'z' ? code - 32 : code);
        for (String g : GLYPHS) {
            if (g.charAt(0) == ch) {
                // substring(2) drops the key and the space, leaving two hex digits for each of the
                // 7 rows.
                return g.substring(2);
            }
        }
        return null;
    }

    /** 96x128 sheet; visible characters without a bitmap get a filled 4x6 box. */
    static byte[][] fontSheet() {
        // Rows are indexed [y][x]. Pixels left unset stay index 0, which png makes transparent.
        byte[][] px = new byte[128][96];
        for (int c = 33; c < 256; c++) {
            // Width-0 codes and 215 are left blank, although 215 still advances 5 px.
            if (advance(c) == 0 || c == 215) {
                continue;
            }
            // Cell origin: code 65 sits at x = 1 * 6 = 6, y = 4 * 8 = 32.
            int x = c % 16 * 6;
            int y = c / 16 * 8;
            String g = glyph(c);
            if (g == null) {
                // The fallback box is inset 1 px inside the 6x8 cell and drawn in index 8.
                fill(px, x + 1, y + 1, 4, 6, 8);
                continue;
            }
            for (int row = 0; row < 7; row++) {
                // Bit 4 is column 0, so a row value of 0x11 lights columns 0 and 4. The eighth row
                // of each cell is never drawn.
                int bits = Integer.parseInt(g.substring(row * 2, row * 2 + 2), 16);
                for (int col = 0; col < 5; col++) {
                    if ((bits >> (4 - col) & 1) != 0) {
                        px[y + row][x + col] = 8;
                    }
                }
            }
        }
        return px;
    }

    // ---- maps ----------------------------------------------------------------------------

    /**
     * PLAY 88: 16x12 cells of 36 px, outer ring and a 3x3 block of wall (sheet tile 1), whose cell
     * (6,5) looks breakable (sheet tile 2).
     */
    static byte[] playLayer() {
        // The chunk length counts the whole chunk: the 4-byte tag, the 4-byte length, 7 header
        // bytes (width 16, height 12, two zeros, cell size 36 twice, a zero) and 192 cell bytes,
        // 207 in all.
        Buf b = new Buf().str("YALP").le32(15 + 16 * 12).b(16, 12, 0, 0, TILE, TILE, 0);
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < 16; c++) {
                // A cell is wall if it is on the border ring or in the block of columns 6..8 by
                // rows 4..6.
                boolean wall = r == 0 || r == 11 || c == 0 || c == 15 || (c >= 6 && c <= 8 && r >= 4 && r <= 6);
                // Tile 2 at (6,5) and tile 3 at (15,5) and (15,6) are tested before the wall flag,
                // so they override tile 1. The zone's exit shapes cover those same two east cells.
                b.b(c == 6 && r == 5 ? 2 : c == 15 && (r == 5 || r == 6) ? 3 : wall ? 1 : 0);
            }
        }
        return b.toByteArray();
    }

    /**
     * A shape covering cells c0..c1 x r0..r1 (inclusive): loadTiles takes left/top rounded down
     * and right/bottom rounded to the nearest edge (exclusive), so whole-cell boxes are exact.
     * Coordinates and sizes are stored halved.
     */
    static void shape(Buf b, int word, int c0, int r0, int c1, int r1) {
        // A shape is eight bytes: the word, x and y as 16-bit values, then w and h as single
        // bytes, so one shape spans at most 255 * 2 = 510 px a side. For example, cells 1..14 by
        // 1..3 give x 18, y 18, w 252 and h 54.
        b.le16(word).le16(c0 * TILE / 2).le16(r0 * TILE / 2).b((c1 - c0 + 1) * TILE / 2, (r1 - r0 + 1) * TILE / 2);
    }

    /**
     * Map 0 (LYMG): one LAYR with PLAY 88 and tileset 36, its ZONE shapes, then END. Units are
     * shapes of type 0x8000 too: type index in bits 5..12, category in bits 0..4 (see Game).
     */
    static byte[] mapHeader() {
        // 9 + 16 * 8 is the tag, length and count byte followed by 16 eight-byte shapes. The count
        // must equal the number of shapes written below, here 16.
        Buf zone = new Buf().str("ENOZ").le32(9 + 16 * 8).b(16);
        // floor (type 0) around the inner wall block cols 6..8, rows 4..6; each <= 510 px
        shape(zone, 0, 1, 1, 14, 3);
        shape(zone, 0, 1, 7, 14, 10);
        shape(zone, 0, 1, 4, 5, 6);
        shape(zone, 0, 9, 4, 14, 6);
        // player spawn: type 0x8000, sub-id 17 in bits 5..12, on cell (2,2)
        shape(zone, 0x8220, 2, 2, 2, 2);
        // enemies (category 1): walker 0 on (12,9), walker 1 on (3,9), shooter 2 on (12,2)
        shape(zone, 0x8000 | 0 << 5 | 1, 12, 9, 12, 9);
        // Walker 1's word is 0x8000 | 1 << 5 | 1 = 0x8021; the shooter's is 0x8041.
        shape(zone, 0x8000 | 1 << 5 | 1, 3, 9, 3, 9);
        shape(zone, 0x8000 | 2 << 5 | 1, 12, 2, 12, 2);
        // Breakables and pickups: a wall of tile type 3 (pass 3 of loadTiles: 0xC000 | 0x1000 |
        // type << 6) on (6,5), the inner block's west face; pickups (category 2): refills of
        // state 2 (type 5) on (5,2) and (7,2), a counted gem (type 6) on (2,5)
        shape(zone, 0xC000 | 0x1000 | 3 << 6, 6, 5, 6, 5);
        shape(zone, 0x8000 | 5 << 5 | 2, 5, 2, 5, 2);
        shape(zone, 0x8000 | 5 << 5 | 2, 7, 2, 7, 2);
        shape(zone, 0x8000 | 6 << 5 | 2, 2, 5, 2, 5);
        // exits (see Game): exit 0 on the east edge (15,5..6), crossed to the right, leads to map
        // 1; entrance 1, facing left, lies between the centres of cells 13 and 14; the door's key
        // (type 8, category 2) on (4,5)
        shape(zone, 0, 15, 5, 15, 6);
        // The floor shape above and this 0x4000 shape both cover cells (15,5)..(15,6).
        shape(zone, 0x4000 | 1 << 9, 15, 5, 15, 6);
        // This shape is written by hand because its box starts mid-cell. Halved x 243 is 486 px,
        // the centre of cell 13, and w 18 is 36 px, ending at 522, the centre of cell 14. y 90 is
        // 180 px, the top of row 5, and h 36 covers rows 5..6.
        zone.le16(0x5000 | 3 << 9 | 1).le16(243).le16(90).b(18, 36);
        shape(zone, 0x8000 | 8 << 5 | 2, 4, 5, 4, 5);
        return map(88, zone);
    }

    /**
     * Map 1 (PLAY 89, 12x10): a west room with exit 0 back to map 0 on (0,5..6) and entrance 1,
     * facing right, between the centres of cells 1 and 2; event 1 (text 263) across column 4; the
     * locked door (actionData type 0) on (7,4) into the east room, with the boss (type 9) and the
     * goal (actionData type 1) that ends the game once the boss is dead.
     */
    static byte[] map1Header() {
        // Ten shapes follow, so the length is 9 + 8 * 10.
        Buf zone = new Buf().str("ENOZ").le32(9 + 8 * 10).b(10);
        shape(zone, 0, 1, 1, 6, 8);
        shape(zone, 0, 0, 5, 0, 6);
        shape(zone, 0, 7, 4, 7, 4);
        shape(zone, 0, 8, 1, 10, 8);
        shape(zone, 0x4000 | 3 << 9, 0, 5, 0, 6);
        // Halved x 27 is 54 px, the centre of cell 1, and at 36 px wide the box ends at 90, the
        // centre of cell 2. y and h match map 0's entrance.
        zone.le16(0x5000 | 1 << 9 | 1).le16(27).le16(90).b(18, 36);
        // The event spans rows 1..8, the full height of the west room's floor.
        shape(zone, 0xa000 | 0x1000 | 1, 4, 1, 4, 8);
        shape(zone, 0x8000 | 0 << 5 | 3, 7, 4, 7, 4);
        shape(zone, 0x8000 | 1 << 5 | 3, 10, 1, 10, 1);
        // The boss stands on cell (9,6) in the east room, beyond the door at (7,4).
        shape(zone, 0x8000 | 9 << 5 | 1, 9, 6, 9, 6);
        return map(89, zone);
    }

    /** A one-layer map (LYMG): one LAYR with PLAY play, tileset 36 and its ZONE, then END. */
    static byte[] map(int play, Buf zone) {
        // The layer length is 8 for tag and length, 9 header bytes (0, the play id as 16-bit,
        // tileset 36, two 16-bit zeros, 0), then the zone.
        Buf layer = new Buf().str("RYAL").le32(8 + 9 + zone.size());
        layer.b(0).le16(play).b(36).le16(0).le16(0).b(0).b(zone.toByteArray());
        // The map length is 10 (tag, length, bytes 0 and 1), plus the layer, plus the 8-byte END
        // chunk, so it covers the whole header.
        Buf b = new Buf().str("GMYL").le32(10 + layer.size() + 8).b(0, 1).b(layer.toByteArray());
        return b.str(" DNE").le32(8).toByteArray();
    }

    /** A PLAY layer of 36 px cells from rows of characters: '#' wall, 'E' exit, others floor. */
    static byte[] play(String... rows) {
        // The width comes from rows[0]. A shorter row would leave the cell count below the
        // declared length.
        Buf b = new Buf().str("YALP").le32(15 + rows.length * rows[0].length());
        b.b(rows[0].length(), rows.length, 0, 0, TILE, TILE, 0);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                // Any character other than '#' and 'E' becomes floor 0; this builder has no
                // breakable tile.
                b.b(c == '#' ? 1 : c == 'E' ? 3 : 0);
            }
        }
        return b.toByteArray();
    }

    // ---- actor animation data --------------------------------------------------------------

    /** A 7-byte piece drawing rect k of reference pair 0 with its top-left at (dx, dy). */
    static Buf piece(Buf b, int rect, int dx, int dy) {
        // Bit 0 marks a negative dx and bit 1 a negative dy, and the magnitudes go in single
        // bytes, so each must be under 256. For example, piece(b, 0, -10, -28) gives 0, 1, 3, 10,
        // 28, 0, 0.
        return b.b(0, 1, (dx < 0 ? 1 : 0) | (dy < 0 ? 2 : 0), Math.abs(dx), Math.abs(dy), rect, 0);
    }

    /** A 5-byte point or anchor box; the size is stored halved. */
    static Buf box(Buf b, int x, int y, int w, int h) {
        // For example, box(b, -10, -20, 20, 24) gives 3, 10, 20, 10, 12. Odd sizes lose their last
        // pixel when halved.
        return b.b((x < 0 ? 1 : 0) | (y < 0 ? 2 : 0), Math.abs(x), Math.abs(y), w / 2, h / 2);
    }

    /** A 1-frame state block: flags, n = 1, frame at +6, Z = frame length, frame, anchors. */
    static byte[] state(int flags, Buf frame, Buf anchors) {
        // These are the same bytes anim writes for one frame: offset 4 + 2 = 6, and Z equal to the
        // frame's size.
        Buf b = new Buf().b(flags, 1).le16(6).le16(frame.size()).b(frame.toByteArray());
        return b.b(anchors.toByteArray()).toByteArray();
    }

    /** One reference pair (image byte, rect byte), then state k at 3 + 4k, zero-padded. */
    static byte[] actor(int image, int rect, int[] ids, byte[][] states) {
        // The reference count is 1, followed by the image byte and the rect byte. Here the image
        // byte's low 7 bits plus 32 give the pack, and the rect byte plus 437 gives the rect
        // table, as each actor's notes list.
        Buf b = new Buf().b(1, image, rect);
        for (int i = 0; i < ids.length; i++) {
            // State id k lands at byte 3 + 4k, so ids must ascend and each state must end before
            // the next one starts. The body at id 0 starts at byte 3 and the shadow at id 16
            // starts at byte 67, so the body may take up to 64 bytes.
            int at = 3 + 4 * ids[i];
            if (b.size() > at) {
                throw new IllegalStateException("state " + ids[i] + " overlaps the one before");
            }
            // Zero bytes pad the gap up to the state's slot.
            b.b(new byte[at - b.size()]).b(states[i]);
        }
        return b.toByteArray();
    }

    /** Player action states by weapon (sword, throw, hammer) and facing (up, right, down). */
    static final int[][] ACTION = new int[3][3];
    /** The player's shot flying across (right, mirrored left) and along (up, down). */
    static final int[] BOLT = new int[2];

    /**
     * Weapon poses by weapon and facing: rect, x, y of the weapon raised, then struck; the
     * struck sword and hammer reach the box of REACH by facing (left mirrors right).
     */
    static final int[][][] POSE = {
        {{3, 8, -40, 3, -2, -50}, {3, 8, -40, 2, 8, -14}, {3, 8, -40, 3, -2, 4}},
        {{6, 8, -36, 6, -2, -44}, {6, 8, -36, 5, 10, -14}, {6, 8, -36, 6, -2, 4}},
        {{4, 2, -44, 4, -6, -42}, {4, 2, -44, 4, 10, -20}, {4, 2, -44, 4, -6, 4}},
    };
    /**
     * Indexed by facing (up, right, down), each entry gives the x, y, w, h of the struck blow's
     * box.
     */
    static final int[][] REACH = {{-12, -40, 24, 34}, {4, -22, 30, 26}, {-12, -4, 24, 34}};

    /**
     * Resource 10: image 0x80|0 (pack 32, recoloured), rects 437. State 0 body, 16 shadow, then
     * the actions and the shot. The body's 6-tick info block makes atLastFrame come, which ends
     * knock-back. An action is 3 frames, raised, struck (with the reach box) and a last one of 0
     * ticks: atLastFrame (its 0) and isFinished then come together, so the action ends as its
     * shot leaves. Actions have no touch box (end anchor): only what is within reach at the press
     * turns a throw or a hammer blow into a punch (state 0).
     */
    static byte[] playerData() {
        // The frame header is 4|2, 1 piece, 1 box, 0 vectors. In every frame built here, bit 4 of
        // the first byte is set when boxes follow, bit 2 when a 4-byte info block closes the
        // frame, and bit 8 when vectors follow. The next three bytes count pieces, boxes and
        // vectors.
        Buf body = piece(new Buf().b(4 | 2, 1, 1, 0), 0, -10, -28);
        box(body, -10, -20, 20, 24).b(6, 6, 0, 0);           // point 0: contact box; info
        Buf anchors = box(new Buf(), -10, -8, 20, 16);       // start anchor: body box
        box(anchors, -12, -12, 24, 24);                      // end anchor: touch box
        Buf shadow = piece(new Buf().b(0, 1, 0, 0), 1, -12, -4);
        // There are 13 states: 0 the body, 1 the shadow, 2..10 the nine actions, and 11..12 the
        // shot.
        int[] ids = new int[13];
        byte[][] states = new byte[13][];
        states[0] = state(1 | 2 | 4, body, anchors);
        ids[1] = 16;
        states[1] = state(1, shadow, new Buf());
        for (int k = 2; k < 13; k++) {
            // Each state is packed right after the previous one, rounded up to 4 bytes. For
            // example, a 45-byte state moves the next id on by (45 + 3) / 4 = 12.
            ids[k] = ids[k - 1] + (states[k - 1].length + 3) / 4;
            if (k < 11) {
                // For example, k = 6 is weapon 1 (throw) facing right: raised rect 6 at (8, -36),
                // struck rect 5 at (10, -14).
                int[] pose = POSE[(k - 2) / 3][(k - 2) % 3];
                // Only sword frames (k 2..4) and hammer frames (k 8..10) carry a reach box; the
                // throws at k 5..7 get none.
                int[] reach = k < 5 || k > 7 ? REACH[(k - 2) % 3] : null;
                // The three frames are raised for 2 ticks, struck with the reach box for 3 ticks,
                // then the struck pose again for 0 ticks.
                states[k] = anim(2, box(new Buf(), -10, -8, 20, 16), actionFrame(pose, 0, null, 2),
                        actionFrame(pose, 3, reach, 3), actionFrame(pose, 3, null, 0));
                // The id is recorded for tables, which copies it into animStates rows 75..77.
                ACTION[(k - 2) / 3][(k - 2) % 3] = ids[k];
            } else {
                // k = 11 uses rect 5 (across) at (-6, -16), and k = 12 uses rect 6 (along) at (-2,
                // -20).
                Buf shot = piece(new Buf().b(4, 1, 1, 0), k - 6, k == 11 ? -6 : -2, k == 11 ? -16 : -20);
                // The shot state has no anchors. The 16x16 box after its piece is its point 0.
                states[k] = anim(1, new Buf(), box(shot, -8, -12, 16, 16));
                // BOLT[0] is the across shot and BOLT[1] the along shot, the order animStates row
                // 144 relies on.
                BOLT[k - 11] = ids[k];
            }
        }
        return actor(0x80, 0, ids, states);
    }

    /** An action frame: the body, the weapon at pose[at..at+2], the reach box if any, an info block. */
    static Buf actionFrame(int[] pose, int at, int[] reach, int ticks) {
        // The header is flags, 2 pieces, 1 or 0 boxes, and no vectors.
        Buf f = new Buf().b(reach != null ? 4 | 2 : 2, 2, reach != null ? 1 : 0, 0);
        // pose[at] is the weapon's rect and the next two entries its offset. at 0 selects the
        // raised pose and at 3 the struck pose.
        piece(piece(f, 0, -10, -28), pose[at], pose[at + 1], pose[at + 2]);
        if (reach != null) {
            box(f, reach[0], reach[1], reach[2], reach[3]);
        }
        return f.b(ticks, 0, 0, 0);
    }

    /** A state block of n frames: flags, n, frame offsets from the block, Z, frames, anchors. */
    static byte[] anim(int flags, Buf anchors, Buf... frames) {
        Buf b = new Buf().b(flags, frames.length);
        // Frames start after the flags, the count, n 16-bit offsets and the 16-bit Z, at 4 + 2n.
        // With three frames of sizes a, b and c, the offsets are 10, 10 + a and 10 + a + b.
        int at = 4 + 2 * frames.length;
        for (Buf f : frames) {
            b.le16(at);
            at += f.size();
        }
        // Z is the summed frame length, a + b + c.
        b.le16(at - 4 - 2 * frames.length);
        for (Buf f : frames) {
            b.b(f.toByteArray());
        }
        // The anchors follow the last frame.
        return b.b(anchors.toByteArray()).toByteArray();
    }

    /**
     * An 8-tick enemy frame: the body rect above the feet (lowered by bob), so the ground shadow
     * shows, the eye (rect 3) at ex, ey, and point 0, the contact box, around the feet.
     */
    static Buf enemyFrame(int body, int ex, int ey, int bob) {
        // The header is 4|2 with 2 pieces and 1 box. bob lowers the body and the eye together by
        // the same amount.
        Buf f = piece(new Buf().b(4 | 2, 2, 1, 0), body, -12, -24 + bob);
        piece(f, 3, ex, ey + bob);
        // Each enemy frame is 4 + 14 + 5 + 4 = 27 bytes.
        return box(f, -8, -8, 16, 16).b(8, 8, 0, 0);
    }

    /** State ids in resource 11 after the walks of walker 0, walker 1 and the shooter (0..160). */
    static final int SHOOT = 180;
    static final int SHOT = 200;

    /**
     * Resource 11: image 1 (pack 33), rects 438. Each enemy look has looping 2-frame walks facing
     * up, right and down (left mirrors right), 20 ids apart, with its body as start anchor; the
     * shooter's shoot state carries the muzzle vector, and the shot loops with an end anchor.
     */
    static byte[] enemyData() {
        // There are nine walks, then SHOOT and SHOT, 11 states in all.
        int[] ids = new int[11];
        byte[][] states = new byte[11][];
        int[][] eyes = {{-2, -22}, {6, -16}, {-2, -12}};
        for (int i = 0; i < 9; i++) {
            int[] eye = eyes[i % 3];
            // A walk state is 8 + 2 * 27 + 5 = 67 bytes, which fits its 20-id, 80-byte slot. The
            // last walk, at 160, ends at byte 710, before SHOOT's byte 723.
            ids[i] = 20 * i;
            // i / 3 picks the body rect (the look), and i % 3 picks the facing and its eye
            // position. For example, i = 4 is look 1 facing right, at id 80.
            states[i] = anim(1 | 2, box(new Buf(), -12, -24, 24, 24),
                    enemyFrame(i / 3, eye[0], eye[1], 0), enemyFrame(i / 3, eye[0], eye[1], 1));
        }
        // The header is 4|8|2 with 3 pieces, 1 box and 1 vector: the shooter's body rect 2, then
        // the eye and the flash rect 5 above it.
        Buf shoot = piece(new Buf().b(4 | 8 | 2, 3, 1, 1), 2, -12, -24);
        piece(piece(shoot, 3, -2, -12), 5, -4, -32);
        box(shoot, -8, -8, 16, 16).b(2, 0, 12).b(10, 10, 0, 0);      // vector 0: muzzle (0, -12)
        ids[9] = SHOOT;
        states[9] = anim(2, box(new Buf(), -12, -24, 24, 24), shoot);
        // The shot is rect 4 centred, an 8x8 point 0 and the info block 4, 4, 0, 0.
        Buf shot = box(piece(new Buf().b(4 | 2, 1, 1, 0), 4, -4, -4), -4, -4, 8, 8).b(4, 4, 0, 0);
        ids[10] = SHOT;
        states[10] = anim(1 | 4, box(new Buf(), -4, -4, 8, 8), shot);
        // The shot's 8x8 anchor box is the only anchor its state carries.
        return actor(1, 1, ids, states);
    }

    /** Item state ids in resource 12: the refill and the gem. */
    static final int REFILL = 0;
    static final int GEM = 16;

    /** Resource 12: image 2 (pack 34), rects 439. Each item bobs in 2 looping 8-tick frames. */
    static byte[] itemsData() {
        byte[][] states = new byte[2][];
        for (int i = 0; i < 2; i++) {
            Buf[] frames = new Buf[2];
            for (int bob = 0; bob < 2; bob++) {
                // Bob 0 draws at y -16 and bob 1 at -18, a 2 px lift.
                Buf f = piece(new Buf().b(4 | 2, 1, 1, 0), i, -6, -16 - 2 * bob);
                frames[bob] = box(f, -8, -8, 16, 16).b(8, 0, 0, 0);   // point 0: contact box
            }
            // Each item state is 8 + 2 * 20 = 48 bytes, so REFILL ends at byte 51, before GEM's
            // byte 67.
            states[i] = anim(1, new Buf(), frames);
        }
        return actor(2, 2, new int[] {REFILL, GEM}, states);
    }

    /** Resource 13: image 0x80|3 (pack 35), rects 440. Non-looping 8-tick effect states. */
    static byte[] effectsData() {
        // Each state is 6 + 15 = 21 bytes and needs 6 ids, and every gap here is wider than that.
        // All eight states share one look.
        int[] ids = {0, 66, 92, 111, 151, 172, 230, 261};
        byte[][] states = new byte[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            // The header is 2: one piece, no boxes, closed by an 8-tick info block.
            Buf frame = piece(new Buf().b(2, 1, 0, 0), 0, -6, -6).b(8, 0, 0, 0);
            states[i] = state(0, frame, new Buf());
        }
        return actor(0x83, 3, ids, states);
    }

    /** State ids in resource 24. */
    static final int DOOR = 0;
    static final int OPEN = 8;
    static final int KEY = 16;
    static final int GOAL = 24;

    /**
     * Resource 24: image 7 (pack 39), rects 441. The door, shut or open, has its cell as body
     * (start anchor: the tile it blocks) and a touch box 4 px around it (end anchor). The key has
     * its contact box as point 0. The goal's state plays once, so it is soon finished.
     */
    static byte[] objectData() {
        // The start anchor is 36x36 on the cell, and the end anchor is 44x44, 4 px larger on each
        // side.
        Buf cell = box(box(new Buf(), -18, -18, 36, 36), -22, -22, 44, 44);
        // The header is 4: one piece and one box, with no info block.
        Buf key = box(piece(new Buf().b(4, 1, 1, 0), 2, -6, -4), -8, -8, 16, 16);
        // The states are listed in ascending id order, which actor requires.
        return actor(7, 4, new int[] {DOOR, OPEN, KEY, GOAL}, new byte[][] {
            state(2 | 4, piece(new Buf().b(0, 1, 0, 0), 0, -18, -18), cell),
            state(2 | 4, piece(new Buf().b(0, 1, 0, 0), 1, -18, -18), cell),
            state(1, key, new Buf()),
            state(0, piece(new Buf().b(0, 1, 0, 0), 3, -10, -10), new Buf()),
        });
    }

    // ---- tables --------------------------------------------------------------------------

    /** HDR, LE32 count, then count little-endian elements of width bytes (loadBytes/Shorts/Ints). */
    static byte[] table(int width, int[] v) {
        // Values wider than width are cut to their low bytes, so -1 is stored as 0xFF at width 1
        // and as 0xFFFF at width 2. For example, 204 item bytes make 7 + 4 + 204 = 215 bytes.
        Buf b = new Buf().b(new byte[HDR]).le32(v.length);
        for (int x : v) {
            for (int k = 0; k < width; k++) {
                // Byte k of each element is bits 8k and up, written low byte first.
                b.b(x >> 8 * k);
            }
        }
        return b.toByteArray();
    }

    static int[] filled(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    /**
     * An enemy type: itemData bytes 0 kind (resource 11), 1 animStates row, 2 sight radius px,
     * 5 health, 6 reload (x32 ticks), 7 shot type, 8 shot row, 9 shot speed, 11 statusBits (2
     * harmful, 8 hittable), 12 mirror row 141, 13 shots out at once, 16 pause per turn; ruleTable
     * 1 contact damage, 2 speed (8.8 a tick, x3 chasing), 3 flags2, 4 flags.
     */
    static void enemy(int[] items, int[] rules, int t, int row, int sight, int health, int damage, int speed,
            int flags2, int flags) {
        // Walker 0's row becomes 11, 122, 144, 0, 0, 3, 0, -1, 0, 0, 0, 10, 141, -1, 0, 0, 4.
        int[] b = {11, row, sight, 0, 0, health, 0, -1, 0, 0, 0, 2 | 8, 141, -1, 0, 0, 4};
        // enemy replaces the whole 17-byte row, so defaults set before the call are overwritten
        // and any override must come after it.
        System.arraycopy(b, 0, items, t * 17, 17);
        // Slot t * 5 + 0 of the rule row is left 0.
        rules[t * 5 + 1] = damage;
        rules[t * 5 + 2] = speed;
        rules[t * 5 + 3] = flags2;
        rules[t * 5 + 4] = flags;
    }

    /** Game tables 14..23 (Game.TABLES + k); placeholders for later content. */
    static void tables() {
        // 12 types × 17 bytes.
        int[] items = new int[12 * 17];                      // itemData: no projectile, no transformation
        for (int t = 0; t < 12; t++) {
            // Bytes 7 and 13 are set to -1 for every type first; enemy() and the copies below then
            // overwrite the rows they cover.
            items[t * 17 + 7] = -1;
            items[t * 17 + 13] = -1;
        }
        int[] unitRules = new int[12 * 5];
        // Walkers (flags 4) are knocked back and hurt 8 ticks (8), have a ground shadow (131072)
        // and chase at sight (flags2 2048, Game.checkPath); walker 0 starts facing up (128),
        // walker 1 right (1024). The shooter (64) faces down (256), fires type 3 only once alerted
        // (8192) and keeps wandering (4194304); type 3 is its shot, hurting by 2.
        enemy(items, unitRules, 0, 122, 144, 3, 2, 192, 2048 | 128, 4 | 8 | 131072);
        enemy(items, unitRules, 1, 128, 180, 2, 1, 256, 2048 | 1024, 4 | 8 | 131072);
        enemy(items, unitRules, 2, 134, 200, 2, 1, 128, 2048 | 8192 | 4194304 | 256, 4 | 8 | 64 | 131072);
        int[] shooter = {1, 3, 140, 8};                      // bytes 6..9: reload, shot type, row, speed
        // This override comes after enemy(), because that call rewrote row 2 whole.
        System.arraycopy(shooter, 0, items, 2 * 17 + 6, 4);
        // Byte 13 = 1 allows one shot out at a time.
        items[2 * 17 + 13] = 1;
        // Type 3 keeps its default item row; only its ruleTable contact damage is set.
        unitRules[3 * 5 + 1] = 2;
        // The player's shot, type 4 (state 2's projectile): kind 10 (the player's data), own type
        // 4, row 144, speed 24 (12 px a tick), range 1 (288 px). Pickups: the refill of state 2
        // (type 5) and the counted gem (type 6), collectible (statusBits 4), resource 12, mirror
        // row 141, with a ground shadow (flags 131072).
        System.arraycopy(new int[] {Game.PLAYER, 144, 0, 0, 0, 0, 0, 4, 144, 24, 1, 0, 0, -1}, 0, items, 4 * 17, 14);
        for (int t = 5; t <= 6; t++) {
            // Only 13 bytes are copied, so byte 13 keeps the -1 set by the first loop. Byte 1 is
            // 145 for type 5 and 146 for type 6, their animStates rows.
            System.arraycopy(new int[] {12, 140 + t, 0, 0, 0, 0, 0, -1, 0, 0, 0, 4, 141}, 0, items, t * 17, 13);
            unitRules[t * 5 + 4] = 131072;
        }
        // Type 8, the door's key: a pickup (statusBits 4) of resource 24 (animStates row 160),
        // counted by stateRules row 88 + 6 * 5 into saveData[24]. Type 9, map 1's boss: a tougher
        // walker whose death plays a cutscene (flags 2048) and then ends the level (flags 2).
        System.arraycopy(new int[] {24, 160, 0, 0, 0, 0, 0, -1, 0, 0, 0, 4, 141, -1}, 0, items, 8 * 17, 14);
        // The boss reuses walker 1's look (row 128) with health 4.
        enemy(items, unitRules, 9, 128, 180, 4, 1, 192, 2048 | 256, 2 | 4 | 8 | 2048 | 131072);
        res[Game.TABLES] = table(1, items);
        // 4 types × 5 bytes, with byte 3 of each set to -1 by default.
        int[] actions = new int[4 * 5];                      // actionData
        for (int t = 0; t < 4; t++) {
            actions[t * 5 + 3] = -1;
        }
        // Type 0, the door (resource 24): shut state objectStates[0], blocks its tile (statusBits
        // 16), needs saveData[24] (the key's count) to open into state touchStates[0]. Type 1, the
        // goal: state objectStates[1].
        System.arraycopy(new int[] {24, 0, 16, 24, 0, 24, 1, 0, -1, 0}, 0, actions, 0, 10);
        // Type 0's bytes 0..4 are 24, 0, 16, 24, 0, and type 1's are 24, 1, 0, -1, 0.
        res[Game.TABLES + 1] = table(1, actions);
        res[Game.TABLES + 2] = table(4, unitRules);          // ruleTable
        // objectFlags: the door is touched (flags 0x8000); the goal plays out at the level's end
        // and ends the game (flags2 32 | 64).
        res[Game.TABLES + 3] = table(4, new int[] {0x8000, 0, 0, 32 | 64, 0, 0, 0, 0});
        // 123 = 88 + 7 * 5: 72 bytes for the 8 states, bytes 72..87 left as zeros, then seven
        // 5-byte rows from 88 through 122.
        int[] rules = new int[123];                          // stateRules: 8 states x 9, rows at 88 + 5i
        for (int s = 0; s < 8; s++) {
            rules[s * 9] = -1;                               // no refill item
            // States 1 and 3 hit for 2; all others hit for 1.
            rules[s * 9 + 3] = s == 1 || s == 3 ? 2 : 1;     // damage (Game.attackPower)
            rules[s * 9 + 5] = s == 1 ? 6 : 4;               // knock-back
            // 0 for states 2, 4, 5 and 6, and -1 for the rest.
            rules[s * 9 + 6] = s == 2 || s == 4 || s == 5 || s == 6 ? 0 : -1;  // ammo use
        }
        // 0 hands, 1 sword, 3 hammer (breaks tile types 3 and 27); 2 throws shot type 4 using
        // ammo that type 5 refills; 4..6 use ammo that nothing refills yet, so key 0 skips them.
        rules[2 * 9] = 5;
        rules[2 * 9 + 1] = 1;
        rules[2 * 9 + 2] = 4;
        for (int i = 0; i < 7; i++) {
            // Only row 0 gets an item type; rows 1..6 start at -1, and row 6 is set to 8 just
            // after.
            rules[88 + i * 5] = i == 0 ? 6 : -1;             // the gem counts into saveData[18]
        }
        rules[88 + 6 * 5] = 8;                               // the key counts into saveData[24]
        res[Game.TABLES + 4] = table(1, rules);
        // 168 rows × 4 directions, stored as 16-bit state ids.
        int[] animStates = new int[168 * 4];                 // animation state per row x dir
        for (int row = 0; row < 168; row++) {
            for (int d = 0; d < 4; d++) {
                // By default, rows 114 and up hold -1, rows 35..40 hold id 16, and all other rows
                // hold id 0.
                animStates[row * 4 + d] = row >= 114 ? -1 : row >= 35 && row <= 40 ? 16 : 0;
            }
        }
        // Enemy rows from 122 (after the death variants 114..121), 6 sets each: idle and walk
        // use the look's states (up, right, down, right mirrored); the shooter's set 16 shoots.
        for (int look = 0; look < 3; look++) {
            for (int set = 0; set < 2; set++) {
                // Look 0 writes rows 122 and 123, look 1 rows 128 and 129, and look 2 rows 134 and
                // 135. The other rows from 122 on stay -1 unless set below.
                int at = (122 + look * 6 + set) * 4;
                // Look L's walk ids are 60L, 60L + 20 and 60L + 40 (up, right, down), matching
                // enemyData's 20 * (3L + facing). Look 2 gives 120, 140, 160, 140.
                int up = 60 * look;
                System.arraycopy(new int[] {up, up + 20, up + 40, up + 20}, 0, animStates, at, 4);
            }
        }
        // Row 138 = 122 + 16 holds SHOOT in all four directions.
        Arrays.fill(animStates, 138 * 4, 139 * 4, SHOOT);
        Arrays.fill(animStates, 140 * 4, 141 * 4, SHOT);     // the shot's row (shooter byte 8)
        System.arraycopy(new int[] {0, 0, 0, 2}, 0, animStates, 141 * 4, 4); // mirror row: left mirrors
        // The player's actions while held, rows 74 + state (up, right, down, right mirrored), the
        // shot (row 144) and the items (145 refill, 146 gem).
        for (int w = 0; w < 3; w++) {
            int[] a = ACTION[w];
            // Weapon w's row is 75 + w, and the right-facing id is reused for the fourth
            // direction.
            System.arraycopy(new int[] {a[0], a[1], a[2], a[1]}, 0, animStates, (75 + w) * 4, 4);
        }
        // Up and down use the along shot, and right and left the across shot.
        System.arraycopy(new int[] {BOLT[1], BOLT[0], BOLT[1], BOLT[0]}, 0, animStates, 144 * 4, 4);
        Arrays.fill(animStates, 145 * 4, 146 * 4, REFILL);
        Arrays.fill(animStates, 146 * 4, 147 * 4, GEM);
        // Row 160 is the key's row, from its item byte 1.
        Arrays.fill(animStates, 160 * 4, 161 * 4, KEY);
        res[Game.TABLES + 5] = table(2, animStates);
        int[] headingTable = new int[56];
        int[] prefer = {0, 1, 3, 2, 1, 2, 0, 3, 2, 3, 1, 0, 3, 0, 2, 1};
        // prefer fills bytes 0..15, bytes 16..39 stay 0, and heading fills 40..55 of the 56.
        System.arraycopy(prefer, 0, headingTable, 0, 16);    // walk preference [heading * 4 + k]
        int[] heading = {64, 192, 0, 224, 64, 0, 32, 0, 128, 160, 0, 0, 96, 0, 0, 0};
        System.arraycopy(heading, 0, headingTable, 40, 16);  // camera heading by moveFlags
        res[Game.TABLES + 6] = table(1, headingTable);
        int[] objectStates = filled(8, -1);                  // the door's and goal's states
        objectStates[0] = DOOR;
        objectStates[1] = GOAL;
        res[Game.TABLES + 7] = table(2, objectStates);
        int[] touchStates = filled(4, -1);                   // the open door's state
        touchStates[0] = OPEN;
        res[Game.TABLES + 8] = table(2, touchStates);
        // levelData, 8 per level: [0] map header id, [3] flags (no level sets 0x2000, air), [4..7]
        // exits 0..3 (see Game): map 0's exit 0 leads to level 1, entrance 1, and map 1's back
        int[] levels = filled(16, -1);
        // Level 0 uses map header resource 5 and level 1 uses resource 7. Entries 1..3 and 9..11
        // are 0, and unused exits stay -1.
        levels[0] = 5;
        levels[8] = 7;
        for (int i : new int[] {1, 2, 3, 9, 10, 11}) {
            levels[i] = 0;
        }
        // Map 0's exit 0 holds 257, and level 1's exit 0 at [12] holds 1. The two values differ
        // only in bits 8 and up.
        levels[4] = 1 << 8 | 1;
        levels[12] = 1;
        res[Game.TABLES + 9] = table(2, levels);
    }

    // ---- images --------------------------------------------------------------------------

    static void fill(byte[][] px, int x, int y, int w, int h, int c) {
        // Fills rows y..y+h-1 and columns x..x+w-1. A rectangle past the array's edge throws
        // ArrayIndexOutOfBoundsException.
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                px[j][i] = (byte) c;
            }
        }
    }

    /**
     * Draws each atlas as palette-index pixels at twice the rect tables' halved numbers, encodes
     * it as a PNG image pack and stores it by resource id.
     */
    static void images() {
        // 32: player atlas; rect 0 body, 1 shadow, 2-3 blade, 4 hammer head, 5-6 shot
        byte[][] player = new byte[40][56];
        // Every fill matches a rect of 437 doubled. For example, rect 2 (12, 0, 10, 2) is x 24, y
        // 0, 20x4.
        fill(player, 0, 0, 20, 32, 3);
        fill(player, 0, 32, 24, 8, 4);
        fill(player, 24, 0, 20, 4, 8);
        fill(player, 24, 4, 4, 20, 8);
        fill(player, 28, 4, 12, 12, 15);
        fill(player, 44, 0, 12, 4, 6);
        fill(player, 44, 4, 4, 12, 6);
        res[32] = pack(png(player, true));
        // 33: enemy atlas; bodies 24x24 red, purple, grey-green, eye 4x4, shot 8x8, flash 8x8
        byte[][] enemies = new byte[24][88];
        fill(enemies, 0, 0, 24, 24, 5);
        fill(enemies, 24, 0, 24, 24, 9);
        fill(enemies, 48, 0, 24, 24, 12);
        fill(enemies, 72, 0, 4, 4, 8);
        fill(enemies, 72, 8, 8, 8, 10);
        fill(enemies, 80, 8, 8, 8, 6);
        res[33] = pack(png(enemies, true));
        // 34: items atlas; refill (three yellow bolts on a band), gem (cyan diamond)
        byte[][] items = new byte[12][24];
        for (int i = 0; i < 3; i++) {
            // Three 2x10 bars at x 1, 5 and 9.
            fill(items, 1 + 4 * i, 1, 2, 10, 6);
        }
        fill(items, 0, 5, 12, 2, 11);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                // A diamond around (5.5, 5.5) with radius 6. For example, (0, 5) sums to 5.5 + 0.5
                // = 6 and is kept.
                if (Math.abs(x - 5.5) + Math.abs(y - 5.5) <= 6) {
                    items[y][12 + x] = 13;
                }
            }
        }
        res[34] = pack(png(items, true));
        // 35: effects atlas; rect 0 a 12x12 square
        byte[][] fx = new byte[16][16];
        fill(fx, 0, 0, 12, 12, 7);
        res[35] = pack(png(fx, true));
        // 36: opaque tileset, 4 tiles of 36x36: floor, wall, breakable wall, exit
        byte[][] tiles = new byte[TILE][4 * TILE];
        // The tileset is 144x36 with tile k at x = 36k. png(tiles, false) omits tRNS, so every
        // index, 0 included, is opaque.
        fill(tiles, 0, 0, TILE, TILE, 1);
        fill(tiles, 0, 0, TILE, 1, 15);
        fill(tiles, 0, 0, 1, TILE, 15);
        fill(tiles, TILE, 0, TILE, TILE, 2);
        fill(tiles, TILE + 2, 2, TILE - 4, 1, 15);          // lighter bevel top and left,
        fill(tiles, TILE + 2, 2, 1, TILE - 4, 15);
        fill(tiles, TILE + 3, TILE - 3, TILE - 5, 1, 4);     // shadow bottom and right
        fill(tiles, 2 * TILE - 3, 3, 1, TILE - 5, 4);
        fill(tiles, 2 * TILE, 0, TILE, TILE, 11);
        fill(tiles, 3 * TILE, 0, TILE, TILE, 14);
        res[36] = pack(png(tiles, false));
        // 38: ground shadow blob drawn under the player's body box
        byte[][] blob = new byte[8][20];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 20; x++) {
                // An ellipse centred at (9.5, 3.5) with radii 10 and 4 fills the 20x8 image.
                if (Math.pow((x - 9.5) / 10, 2) + Math.pow((y - 3.5) / 4, 2) <= 1) {
                    blob[y][x] = 4;
                }
            }
        }
        res[Game.SHADOW_IMAGE] = pack(png(blob, true));
        // 39: objects atlas; door shut (keyhole), door open, key, goal
        byte[][] objects = new byte[36][104];
        // Door shut at x 0, door open at 36, key at 72..83 and goal at 84, matching rect table 441
        // doubled.
        fill(objects, 0, 0, 36, 36, 11);
        fill(objects, 3, 3, 30, 30, 2);
        fill(objects, 16, 14, 4, 8, 6);
        fill(objects, 36, 0, 36, 36, 11);
        fill(objects, 40, 4, 28, 32, 4);
        fill(objects, 72, 0, 5, 8, 6);
        fill(objects, 77, 3, 7, 2, 6);
        fill(objects, 84, 0, 20, 20, 13);
        fill(objects, 90, 6, 8, 8, 8);
        res[39] = pack(png(objects, true));
    }

    /** Image pack with one image: count 1, slot mask 1, boundaries 0 and the PNG length. */
    static byte[] pack(byte[] png) {
        // The header is 16 bytes, so the PNG begins at byte 16.
        return new Buf().le32(1).le32(1).le32(0).le32(png.length).b(png).toByteArray();
    }

    /**
     * A 4-bit indexed PNG: IHDR, PLTE (16 entries, at offset 33), optional tRNS making entry 0
     * transparent (at offset 93), IDAT, IEND. Without tRNS, IDAT sits at 93.
     */
    static byte[] png(byte[][] px, boolean transparent) {
        // The array must be non-empty and rectangular, because the width comes from row 0.
        int h = px.length;
        int w = px[0].length;
        Buf raw = new Buf();
        for (byte[] row : px) {
            raw.b(0);                                        // filter: none
            for (int x = 0; x < w; x += 2) {
                // Two pixels go in each byte, high nibble first, and an odd width pads the last
                // low nibble with 0. Values must be 0..15, or a high nibble spills into its
                // neighbour. A 56-wide row takes 1 + 28 bytes.
                raw.b(row[x] << 4 | (x + 1 < w ? row[x + 1] : 0));
            }
        }
        // Level 9 compression. deflate is called until finished, since one 4096-byte call may not
        // drain the output.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        Buf z = new Buf();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            z.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        Buf plte = new Buf();
        for (int c : COLORS) {
            plte.b(c >> 16, c >> 8, c);
        }
        Buf b = new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // Bit depth 4 and colour type 3 (indexed), then compression, filter and interlace all 0.
        chunk(b, "IHDR", new Buf().be32(w).be32(h).b(4, 3, 0, 0, 0));
        // PLTE holds 48 bytes of 16 RGB triples from COLORS. The signature's 8 plus IHDR's 25 put
        // PLTE at offset 33, and its 60 bytes end at 93.
        chunk(b, "PLTE", plte);
        if (transparent) {
            // A single alpha entry 0 for index 0; under PNG rules, indices past the tRNS entries
            // stay opaque.
            chunk(b, "tRNS", new Buf().b(0));
        }
        chunk(b, "IDAT", z);
        chunk(b, "IEND", new Buf());
        return b.toByteArray();
    }

    static void chunk(Buf out, String type, Buf data) {
        // As PNG requires, the CRC covers the type and the data, while the length field counts
        // only the data.
        byte[] body = new Buf().str(type).b(data.toByteArray()).toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        // The cast keeps CRC32's 32-bit value as an int for be32.
        out.be32(data.size()).b(body).be32((int) crc.getValue());
    }

    // ---- texts ---------------------------------------------------------------------------

    /** Text id = index (resourceBase 0): a skipped byte, then Latin-1 text with \n lines. */
    static byte[] text(String s) {
        // str encodes ISO-8859-1, so characters outside Latin-1 become '?'.
        return new Buf().b(0).str(s).toByteArray();
    }

    static void texts() {
        res[290] = text("It is locked.");
        // question "@z": replies of 1 line each (b, b), no intro (a), 1 choice (b), [6] unread,
        // the choice 1 line (b); then the answers, reply 1, reply 2 and the choice's line
        res[291] = text("@zbbabab\nYes\nNo\nBack to the entrance.\nGame over.\nContinue?");
        // 9 rows, 3 pages; "@f" at the top of the last page gives it colour 5
        res[300] = text("The old fort is quiet.\nDust covers the floor.\nThe walls are thick.\n"
                + "A door waits ahead.\nFind the key first.\nWatch for the guards.\n"
                + "@fSome of them shoot.\nWeak walls can break.\nGood luck!");
        res[339] = text("You found an item! Items fill your pack.");
        res[263] = text("A heavy door. Its key lies somewhere in the fort.");
        res[292] = text("The fort is free! Well done.");
    }

    /** Little-endian byte builder. */
    static final class Buf extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so negative and large ints are cut to a single
         * byte.
         */
        Buf b(int... v) {
            for (int x : v) {
                write(x);
            }
            return this;
        }

        Buf b(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        /**
         * For example, le16(-1) writes FF FF.
         */
        Buf le16(int v) { return b(v, v >> 8); }

        Buf le32(int v) { return b(v, v >> 8, v >> 16, v >> 24); }

        Buf be32(int v) { return b(v >> 24, v >> 16, v >> 8, v); }

        /**
         * A tag is written in the order given, so "YALP" lands in the file as Y, A, L, P.
         */
        Buf str(String s) { return b(s.getBytes(StandardCharsets.ISO_8859_1)); }
    }
}
