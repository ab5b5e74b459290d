package zenlevan;

import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/** Runs the MIDlet once in MicroEmulator's headless mode and presses its keys as the phone does. */
public final class Phone {
    /**
     * keysLandInTheirGroups relies on UP to RIGHT being -1 to -4 in this order.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;

    /**
     * Synchronized so that, of all callers, only the first boots the emulator; the rest get the
     * same canvas.
     */
    public static synchronized GameCanvas start() throws InterruptedException {
        if (MidletMain.instance == null) {
            // The built manifest serves as the JAD properties, and the last argument names the
            // MIDlet class.
            Headless.main(new String[] {"--quiet", "--usesystemclassloader",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "zenlevan.MidletMain"});
            // the canvas becomes current once its showNotify, and with it onResize, has returned
            for (int i = 0; i < 100 && !isCurrent(); i++) {
                Thread.sleep(100);
            }
            assertTrue(isCurrent());
        }
        return MidletMain.instance.view;
    }

    private static boolean isCurrent() {
        MidletMain midlet = MidletMain.instance;
        return midlet != null && midlet.display != null && midlet.display.getCurrent() == midlet.view;
    }

    /** Waits until the display has handled every event queued so far. */
    private static void settle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MidletMain.instance.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // A ten-second cap fails the test instead of hanging on a stuck display.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(MidletMain.instance).getDisplayAccess().keyPressed(key);
        }
        // One settle after the whole sequence, so the keys are queued back to back.
        settle();
    }

    /** The text of glyph bytes: 224 is a space, 225 a line break, any other byte the cp1251 code less 32. */
    public static String text(byte[] glyphs) {
        StringBuilder s = new StringBuilder();
        for (byte b : glyphs) {
            int g = b & 255;
            try {
                // Adding 32 restores the cp1251 code, so glyph 65 gives 'a'.
                s.append(g == 224 ? " " : g == 225 ? "\n" : new String(new byte[] {(byte) (g + 32)}, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return s.toString();
    }
}
