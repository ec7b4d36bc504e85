/*
 * MIDlet entry point that creates one GameDisplay and keeps it, the Display and itself in static
 * fields for other classes. startApp shows and starts the canvas, pauseApp pauses it, and quitApp
 * ends the application.
 */
package cn.com.garrevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameDisplay;

public class GameMIDlet extends MIDlet {

    public static GameDisplay canvas;
    public static Display display;
    public static GameMIDlet instance;

    public GameMIDlet() {
        // instance is assigned first because other classes read GameMIDlet.instance, for example
        // GameScreen's static initializer.
        instance = this;
        canvas = new GameDisplay();
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void startApp() {
        display.setCurrent(canvas);
        canvas.start();
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
