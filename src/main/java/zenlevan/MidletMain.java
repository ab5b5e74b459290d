/*
 * Starts the application. The first constructed instance stores itself in instance, creates a
 * GameCanvas with itself and makes that canvas the current screen. destroyApp ends the MIDlet
 * through exit.
 */
package zenlevan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class MidletMain extends MIDlet {

    public GameCanvas view;
    public static MidletMain instance = null;
    public Display display;

    public MidletMain() {
        // Any later instance leaves view and display null.
        if (instance == null) {
            instance = this;
            this.view = new GameCanvas(instance);
            this.display = Display.getDisplay(instance);
            this.display.setCurrent(this.view);
            this.view.repaint();
        }
    }

    public void destroyApp(boolean unconditional) {
        this.exit();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public final void exit() {
        this.notifyDestroyed();
    }
}
