/*
 * Provides a full-screen MIDP canvas with a fixed size of 176 by 208 and an encoding scheme for
 * keys. mapKey turns device key codes into decimal codes whose digit groups carry meaning.
 * matchesKey tests one digit group against a target, so a keypad number and a direction or fire
 * action can share a group. paint and onResize are empty here. sizeChanged resets the size and
 * calls onResize only while sizeListening is true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas
extends Canvas {
    /**
     * The soft key codes are public and mutable. mapKey compares them by absolute value, so a
     * device that reports either 7 or -7 matches rightSoftKey.
     */
    public static int rightSoftKey = -7;
    public static int leftSoftKey = -6;
    public int height;
    public int width;
    /**
     * When this is false, sizeChanged still resets width and height but skips onResize.
     */
    public boolean sizeListening;

    public KeyCanvas() {
        this.sizeListening = true;
        this.setFullScreenMode(true);
        this.height = 208;
        this.width = 176;
    }

    public void onResize() {
    }

    public void paint(Graphics g) {
    }

    /**
     * The w and h reported by the platform are ignored, and the size always returns to 176 by 208.
     */
    public void sizeChanged(int w, int h) {
        this.height = 208;
        this.width = 176;
        if (this.sizeListening) {
            this.onResize();
        }
    }

    /**
     * Codes are built so that matchesKey can test digit groups. KEY_NUM5 gives 10015: its
     * ten-thousands digit 1 matches FIRE's 10000, and its last two digits 15 match 15. KEY_NUM2
     * gives 112, which matches UP (100) in the hundreds digit.
     */
    public final int mapKey(int keyCode) {
        int result = 0;
        if (Math.abs(keyCode) == Math.abs(KeyCanvas.leftSoftKey)) {
            result = 11000;
        } else if (Math.abs(keyCode) == Math.abs(KeyCanvas.rightSoftKey)) {
            result = 12000;
        } else if (keyCode == KEY_NUM0) {
            result = 10;
        } else if (keyCode == KEY_NUM1) {
            result = 1011;
        } else if (keyCode == KEY_NUM2) {
            result = 112;
        } else if (keyCode == KEY_NUM3) {
            result = 2013;
        } else if (keyCode == KEY_NUM4) {
            result = 314;
        } else if (keyCode == KEY_NUM5) {
            result = 10015;
        } else if (keyCode == KEY_NUM6) {
            result = 416;
        } else if (keyCode == KEY_NUM7) {
            result = 17;
        } else if (keyCode == KEY_NUM8) {
            result = 218;
        } else if (keyCode == KEY_NUM9) {
            result = 19;
        } else if (keyCode == KEY_STAR) {
            result = 20;
        } else if (keyCode == KEY_POUND) {
            result = 21;
        } else {
            // Keys not listed above fall back to their game action. Actions other than the five
            // handled are returned unchanged, and a key with no action gives 0.
            int gameAction = this.getGameAction(keyCode);
            switch (gameAction) {
                case FIRE: {
                    result = 10000;
                    break;
                }
                case UP: {
                    result = 100;
                    break;
                }
                case RIGHT: {
                    result = 400;
                    break;
                }
                case LEFT: {
                    result = 300;
                    break;
                }
                case DOWN: {
                    result = 200;
                    break;
                }
                default: {
                    result = gameAction;
                }
            }
        }
        return result;
    }

    // Compares one decimal digit group of a mapped key code, chosen by the magnitude of matchTo
    public static boolean matchesKey(int current, int matchTo) {
        boolean result = false;
        // The branches run from the largest magnitude down, so a matchTo of 10000 compares only
        // the ten-thousands digits, and a matchTo below 10 never matches. For example,
        // matchesKey(2013, 2000) tests 2013/1000%10 = 2 against 2000/1000 = 2.
        if (matchTo >= 10000) {
            result = current / 10000 == matchTo / 10000;
        } else if (matchTo >= 1000) {
            result = current / 1000 % 10 == matchTo / 1000;
        } else if (matchTo >= 100) {
            result = current / 100 % 10 == matchTo / 100;
        } else if (matchTo >= 10) {
            result = current % 100 == matchTo;
        }
        return result;
    }
}
