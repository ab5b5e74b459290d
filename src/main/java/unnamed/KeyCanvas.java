package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas
extends Canvas {
    public static int leftSoftKey = -7;
    public static int rightSoftKey = -6;
    public int width;
    public int height;
    public boolean sizeListening;

    public KeyCanvas() {
        this.sizeListening = true;
        this.setFullScreenMode(true);
        this.width = 208;
        this.height = 176;
    }

    public void onResize() {
    }

    public void paint(Graphics g) {
    }

    public void sizeChanged(int w, int h) {
        this.width = 208;
        this.height = 176;
        if (this.sizeListening) {
            this.onResize();
        }
    }

    public final int mapKey(int glyph) {
        int result = 0;
        if (Math.abs(glyph) == Math.abs(KeyCanvas.rightSoftKey)) {
            result = 11000;
        } else if (Math.abs(glyph) == Math.abs(KeyCanvas.leftSoftKey)) {
            result = 12000;
        } else if (glyph == 48) {
            result = 10;
        } else if (glyph == 49) {
            result = 1011;
        } else if (glyph == 50) {
            result = 112;
        } else if (glyph == 51) {
            result = 2013;
        } else if (glyph == 52) {
            result = 314;
        } else if (glyph == 53) {
            result = 10015;
        } else if (glyph == 54) {
            result = 416;
        } else if (glyph == 55) {
            result = 17;
        } else if (glyph == 56) {
            result = 218;
        } else if (glyph == 57) {
            result = 19;
        } else if (glyph == 42) {
            result = 20;
        } else if (glyph == 35) {
            result = 21;
        } else {
            int gameAction = this.getGameAction(glyph);
            switch (gameAction) {
                case 8: {
                    result = 10000;
                    break;
                }
                case 1: {
                    result = 100;
                    break;
                }
                case 5: {
                    result = 400;
                    break;
                }
                case 2: {
                    result = 300;
                    break;
                }
                case 6: {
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
