/*
 * Checks the rules the screens rest on, using the canvas that Phone.start boots. It checks that
 * mapKey turns digits, arrows and the soft keys into actions that matchesKey sorts into groups,
 * and that the renderer's three line counters agree on breaks and wraps. It also checks that
 * FontLoader reads its metrics resource as unsigned triples, and that the fine resource is split
 * and joined into the canvas arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.KeyCanvas.matchesKey;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import zenlevan.Phone;

/** The rules that the jobs rest on: key groups, line wrapping, font metrics and the joined fine texts. */
public class RulesTest {
    /**
     * Set once by boot; Phone.start hands back the running instance if one exists, so this canvas
     * can be the same one JobsTest drives.
     */
    static GameCanvas view;

    @BeforeClass
    public static void boot() throws Exception {
        view = Phone.start();
    }

    @Test
    public void keysLandInTheirGroups() {
        // Digit d must fall in group 10 + d and in no other digit group: '3' matches 13 but not 12
        // or 14.
        for (int d = 0; d <= 9; d++) {
            int action = view.mapKey('0' + d);
            for (int other = 0; other <= 9; other++) {
                assertEquals(d == other, matchesKey(action, 10 + other));
            }
        }
        // The arrow codes UP, DOWN, LEFT and RIGHT from Phone, expected in groups 100, 200, 300
        // and 400 in that order.
        int[] arrows = {-1, -2, -3, -4};
        for (int a = 0; a < 4; a++) {
            int action = view.mapKey(arrows[a]);
            for (int group = 1; group <= 4; group++) {
                assertEquals(a + 1 == group, matchesKey(action, group * 100));
            }
            // An arrow must not match group 10, the group of digit 0.
            assertFalse(matchesKey(action, 10));
        }
        // the number keys 2, 8, 4, 6 and 5 double as up, down, left, right and fire
        assertTrue(matchesKey(view.mapKey('2'), 100));
        assertTrue(matchesKey(view.mapKey('8'), 200));
        assertTrue(matchesKey(view.mapKey('4'), 300));
        assertTrue(matchesKey(view.mapKey('6'), 400));
        assertTrue(matchesKey(view.mapKey('5'), 10000));
        assertTrue(matchesKey(view.mapKey(Phone.FIRE), 10000));
        // FIRE belongs only to the fire group 10000, not to BACK's 1000 or SELECT's 2000.
        assertFalse(matchesKey(view.mapKey(Phone.FIRE), 1000));
        assertFalse(matchesKey(view.mapKey(Phone.FIRE), 2000));
        assertTrue(matchesKey(view.mapKey(Phone.BACK), 1000));
        assertFalse(matchesKey(view.mapKey(Phone.BACK), 2000));
        assertTrue(matchesKey(view.mapKey(Phone.SELECT), 2000));
        assertFalse(matchesKey(view.mapKey(Phone.SELECT), 1000));
    }

    /**
     * Encodes text as the game stores it, the inverse of Phone.text. A space becomes 224 and a
     * newline 225; any other character becomes its cp1251 byte less 32, so 'a' (97) becomes 65.
     * The & 255 turns the signed byte of a Cyrillic letter into 192..255 before the subtraction.
     */
    private static byte[] glyphs(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            b.write(c == ' ' ? 224 : c == '\n' ? 225 : (String.valueOf(c).getBytes("windows-1251")[0] & 255) - 32);
        }
        return b.toByteArray();
    }

    /**
     * Pixel width of a string: column 1 of each glyph's metrics, with a fixed 4 for a space.
     */
    private static int width(String s) throws IOException {
        int w = 0;
        for (byte g : glyphs(s)) {
            w += (g & 255) == 224 ? 4 : view.firstFont.charMetrics[g & 255][1];
        }
        return w;
    }

    @Test
    public void linesBreakAtTheMarkAndWrapAtSpaces() throws Exception {
        TextRenderer r = view.firstRenderer;
        // A width of 1000 fits everything, so only the 225 mark can break a line.
        assertEquals(1, r.countLines(glyphs("ab cd"), 1000, 0));
        assertEquals(2, r.countLines(glyphs("ab\ncd"), 1000, 0));
        assertEquals(2, r.wrapLineBytes(glyphs("ab\ncd"), 1000, 0));
        // countStringLines takes a String, with '\r' as its break.
        assertEquals(2, r.countStringLines("ab\rcd", 1000, 0));
        // Two pixels more than one word, so one word fits but a space and a second word do not.
        int line = width("штраф") + 2;
        assertEquals(2, r.countLines(glyphs("штраф штраф"), line, 0));
        // A width ten larger with a third argument of 10 is expected to give the same two lines.
        assertEquals(2, r.wrapLineBytes(glyphs("штраф штраф"), line + 10, 10));
        assertEquals(2, r.countStringLines("штраф штраф", line, 0));
    }

    @Test
    public void aWordLongerThanTheLineIsCutAcrossLines() throws Exception {
        TextRenderer r = view.firstRenderer;
        String word = "шшшшшшшшшш";
        // Room for three 'ш' glyphs but not four, so ten glyphs take four lines.
        int line = width("шшш") + 1;
        // three glyphs a line: 3 + 3 + 3 + 1
        assertEquals(4, r.countLines(glyphs(word), line, 0));
        assertEquals(4, r.wrapLineBytes(glyphs(word), line, 0));
        assertEquals(4, r.countStringLines(word, line, 0));
    }

    @Test
    public void fontMetricsAreReadAsUnsignedTriples() throws Exception {
        // The test expects the line height at byte 2 and 224 metric triples from byte 5 onward.
        InputStream in = getClass().getResourceAsStream("/fontin0.prop");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            raw.write(b);
        }
        byte[] prop = raw.toByteArray();
        FontLoader font = new FontLoader();
        // fontSizes is already filled by the constructor, before loadFont runs.
        assertArrayEquals(new int[] {prop[2], prop[2]}, font.fontSizes);
        font.loadFont(0);
        assertEquals(prop[2], font.lineHeight);
        assertEquals(224, font.charMetrics.length);
        boolean high = false;
        for (int i = 0; i < 224; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(prop[5 + 3 * i + j] & 255, font.charMetrics[i][j]);
                // At least one value above 127 must be found, so reading the bytes as signed would
                // fail this test.
                high |= font.charMetrics[i][j] > 127;
            }
        }
        assertTrue(high);
        // Column 0 is the glyph's x in the image, so the last glyph must end inside it.
        assertTrue(font.charMetrics[223][0] + font.charMetrics[223][1] <= font.image.getWidth());
    }

    @Test
    public void fineTextsAreJoinedForTheListsAndTheFineScreen() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/shtrafi"));
        // The first byte counts one more than the number of records; each record holds three
        // blocks, each prefixed by an unsigned-short length.
        int n = in.readByte() - 1;
        assertEquals(n, view.fineData.length);
        for (int k = 0; k < n; k++) {
            byte[][] t = new byte[3][];
            for (int p = 0; p < 3; p++) {
                t[p] = new byte[in.readUnsignedShort()];
                in.readFully(t[p]);
            }
            // Part 1, a line-break glyph and part 2; fullData adds part 0 in front of that.
            byte[] fine = concat(t[1], new byte[] {(byte) 225}, t[2]);
            assertArrayEquals(t[0], view.fineData[k][0]);
            assertArrayEquals(fine, view.fineData[k][1]);
            assertArrayEquals(t[2], view.fineData[k][2]);
            assertArrayEquals(concat(t[0], fine, new byte[0]), view.fullData[k]);
            // Only the first 15 records feed fineTexts.
            if (k < 15) {
                assertArrayEquals(t[2], view.fineTexts[k]);
            }
        }
        assertEquals(15, view.fineTexts.length);
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] r = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }
}
