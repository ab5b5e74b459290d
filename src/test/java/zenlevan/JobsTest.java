/*
 * Drives the headless MIDlet with key presses, one test per screen path. Each test checks
 * view.state, the menu rows, the dialog data or back-buffer pixels. States seen: 0 splash, 1 main
 * menu, 3 categories, 4 category list, 5 fine, 6 all fines, 7 information, 8 topic, 9 about, 10
 * regions, 11 code entry, 12 demo notice, 13 order reply. The first test needs the untouched
 * splash, later ones return home with BACK, and the exit test must come last because it destroys
 * the MIDlet.
 */
package zenlevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static zenlevan.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

/** One test a job, each driven by key presses on the running MIDlet; the names fix the order, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Shared by every test; each one starts from whatever screen the one before it left.
     */
    static GameCanvas view;

    @BeforeClass
    public static void boot() throws Exception {
        view = Phone.start();
    }

    private static void home() throws Exception {
        // Up to five BACK presses; a screen deeper than that fails the assertion.
        for (int i = 0; i < 5 && view.state != 1; i++) {
            press(BACK);
        }
        assertEquals(1, view.state);
    }

    private static int pixel(int x, int y) {
        int[] px = new int[1];
        view.backBuffer.getRGB(px, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare as plain RGB.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void job1StartShowsSplashThenMainMenu() throws Exception {
        // Holds only when this test runs before any key press, which the name order ensures.
        assertEquals(0, view.state);
        assertEquals(0x3C4250, pixel(88, 104));
        press(RIGHT);
        assertEquals(1, view.state);
        // assertSame: the menu shows the menuData array itself.
        assertSame(view.menuData[0], view.menu.rows);
        assertEquals("Штрафы|Информация|О программе|Коды регионов|Выход", rows());
        // The selected first row is expected to be drawn in this colour at its left edge.
        assertEquals(0x81D810, pixel(2, view.menu.startY));
    }

    private static String rows() {
        StringBuilder s = new StringBuilder();
        for (byte[] row : view.menu.rows) {
            s.append(s.length() == 0 ? "" : "|").append(text(row));
        }
        return s.toString();
    }

    @Test
    public void job2FinesByCategory() throws Exception {
        home();
        // Two FIREs from the main menu reach the category menu; DOWN, FIRE then opens category 1.
        press(FIRE, FIRE);
        assertEquals(3, view.state);
        assertEquals("Скорость", text(view.menu.rows[1]));
        press(DOWN, FIRE);
        assertEquals(4, view.state);
        // tagLinks[1] holds fullData indexes, and each row is that very array.
        assertEquals(view.tagLinks[1].length, view.menu.rows.length);
        for (int k = 0; k < view.menu.rows.length; k++) {
            assertSame(view.fullData[view.tagLinks[1][k]], view.menu.rows[k]);
            assertTrue(text(view.menu.rows[k]).contains("ст. 12.9\n"));
        }
        press(DOWN, FIRE);
        assertEquals(5, view.state);
        assertEquals("Превышение скорости более чем на 40, но не более чем на 60 км/ч.\nШтраф от 1000 до 1500 руб.",
                text(view.dialog.data));
        press(BACK);
        // BACK from the fine returns to the same category list.
        assertEquals(4, view.state);
        assertEquals(view.tagLinks[1].length, view.menu.rows.length);
    }

    @Test
    public void job3AllFines() throws Exception {
        home();
        // The second row of the menu under Fines lists every fine.
        press(FIRE, DOWN, FIRE);
        assertEquals(6, view.state);
        assertEquals(view.fineData.length, view.menu.rows.length);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, view.state);
        // The sixth row opens fineData[5][1], the joined text.
        assertSame(view.fineData[5][1], view.dialog.data);
        assertTrue(text(view.dialog.data).startsWith("Управление ТС водителем, не имеющим при себе регистрационных"));
        press(BACK);
        assertEquals(6, view.state);
        // The selection survives the trip to the dialog and back.
        assertEquals(5, view.menu.selected);
        int last = view.menu.rows.length - 1;
        // From row 5, (last − 5) DOWN presses land on the last row.
        for (int i = 5; i < last; i++) {
            press(DOWN);
        }
        assertEquals(last, view.menu.lastVisible);
        int first = view.menu.firstVisible;
        // paging down with the last row in view keeps the view
        press(RIGHT);
        assertEquals(first, view.menu.firstVisible);
        assertEquals(last, view.menu.lastVisible);
        assertEquals(last, view.menu.selected);
    }

    @Test
    public void job4InformationTopic() throws Exception {
        home();
        press(DOWN, FIRE);
        assertEquals(7, view.state);
        assertEquals("Документы водителя|Оплата штрафа|Обжалование|Лишение прав", rows());
        press(DOWN, FIRE);
        assertEquals(8, view.state);
        assertSame(view.infoData[1], view.dialog.data);
        assertTrue(text(view.dialog.data).contains("60 дней"));
        press(BACK);
        assertEquals(7, view.state);
        assertSame(view.menuData[2], view.menu.rows);
    }

    @Test
    public void job5AboutScrolls() throws Exception {
        home();
        press(DOWN, DOWN, FIRE);
        assertEquals(9, view.state);
        assertSame(view.infoData[4], view.dialog.data);
        assertTrue(text(view.dialog.data).startsWith("Штрафы — справочник"));
        // Each DOWN scrolls one row, and scrollOffset moves by a positive pixel amount.
        press(DOWN, DOWN);
        assertEquals(2, view.dialog.scrollRow);
        assertTrue(view.scrollOffset > 0);
        press(UP);
        assertEquals(1, view.dialog.scrollRow);
    }

    /** The first line under the entry field, where the region lookup writes the name it finds. */
    private static int[] nameLine(Image image) {
        // Takes a strip one line tall and 176 pixels wide, two lines plus two cell spacings below
        // the header.
        int h = view.firstFont.lineHeight;
        int[] px = new int[176 * h];
        image.getRGB(px, 0, 176, 0, view.headerHeight + 2 * view.cellSpacing + 2 * h, 176, h);
        return px;
    }

    /**
     * Draws the reference line on a blank image of the same background colour: every region whose
     * code equals code is drawn at the lookup's spot. For −1 no code matches, so only the
     * background remains.
     */
    private static int[] expectedName(int code) {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(149, 144, 134);
        g.fillRect(0, 0, 176, 208);
        for (int k = 0; k < view.regionCodes.length; k++) {
            // Codes are stored as bytes, so 174 reads back as −82 until masked with & 255.
            if ((view.regionCodes[k] & 255) == code) {
                view.firstRenderer.drawBytes(view.regionData[k], image, 0, view.headerHeight + 2 * view.cellSpacing + 2
                        * view.firstFont.lineHeight, 0, view.leftMargin, view.listRight, view.listBottom);
            }
        }
        return nameLine(image);
    }

    @Test
    public void job6RegionCodes() throws Exception {
        home();
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(10, view.state);
        assertSame(view.regionData, view.menu.rows);
        // The first row carries label 1, Adygea's code.
        assertEquals(1, view.menu.labels[0]);
        assertEquals("Республика Адыгея", text(view.menu.rows[0]));
        press(FIRE);
        assertEquals(11, view.state);
        press('7', '7');
        assertArrayEquals(expectedName(77), nameLine(view.backBuffer));
        assertFalse(Arrays.equals(expectedName(77), expectedName(-1)));
        // A third digit makes 774; no region has it, so the name line is expected blank.
        press('4');
        assertArrayEquals(expectedName(-1), nameLine(view.backBuffer));
        // LEFT removes the last digit, bringing back 77.
        press(LEFT);
        assertArrayEquals(expectedName(77), nameLine(view.backBuffer));
        // After two more LEFTs, typing 1, 7, 4, 9 leaves digitIndex at 2 and shows 174, so the
        // fourth digit is not taken.
        press(LEFT, LEFT, '1', '7', '4', '9');
        assertEquals(2, view.digitIndex);
        assertArrayEquals(expectedName(174), nameLine(view.backBuffer));
        press(BACK);
        assertEquals(10, view.state);
    }

    @Test
    public void job8RegistrationAnswersUnpaid() throws Exception {
        home();
        // Forces the demo path; the finally block restores 0 so later tests run normally.
        view.demoMode = 1;
        try {
            // Opening the second fine from the full list shows the demo notice (state 12) instead
            // of the fine.
            press(FIRE, DOWN, FIRE, DOWN, FIRE);
            assertEquals(12, view.state);
            assertTrue(view.dialog.text.startsWith("Это демо-версия."));
            // SELECT starts the order, which runs on the SMS thread.
            press(SELECT);
            // the SMS thread sets state 13 and paints before it sets the order text: wait for the text
            for (int i = 0; i < 100 && view.dialog.text.startsWith("Это демо-версия."); i++) {
                Thread.sleep(100);
            }
            assertEquals(13, view.state);
            // The test expects errorCode 1 and the order instructions.
            assertEquals(1, view.errorCode);
            assertEquals("Для заказа полной версии игры отправьте смс с кодом ''TEST'' на номер 00000.", view.dialog.text);
            // FIRE from the order reply returns to the main menu.
            press(FIRE);
            assertEquals(1, view.state);
        } finally {
            view.demoMode = 0;
        }
    }

    @Test
    public void job9ExitDestroysTheMidlet() throws Exception {
        home();
        // Four DOWNs select Exit, the fifth row.
        press(DOWN, DOWN, DOWN, DOWN);
        // a destroyed MIDlet's display handles no more events: press and poll
        MIDletBridge.getMIDletAccess(MidletMain.instance).getDisplayAccess().keyPressed(FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == MidletMain.instance; i++) {
            Thread.sleep(100);
        }
        assertNotSame(MidletMain.instance, MIDletBridge.getCurrentMIDlet());
    }
}
