/*
 * Builds the game screen once, makes it current on each start or resume, and stops it on destroy.
 * The game thread calls quit, which finds the running MIDlet through the static instance set in
 * the constructor.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的MIDlet：建立游戏画面并设为当前画面
 */
public class GameMIDlet extends MIDlet {
    // 附在计费短信内容之后的代码
    public static String langCode = "";
    // 正在运行的MIDlet
    static GameMIDlet instance;
    // 游戏画面，只建立一次
    GameScreen screen;

    public GameMIDlet() {
        instance = this;
    }

    /**
     * 启动或从暂停恢复；暂停后再次调用时沿用已有的画面
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * GameScreen的hideNotify已转入暂停画面
     */
    protected void pauseApp() {
    }

    /**
     * 结束游戏线程
     */
    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopGame();
        }
    }

    /**
     * 游戏线程结束时调用，关闭正在运行的MIDlet
     */
    public static void quit() {
        // destroyApp runs first so the screen is stopped before notifyDestroyed tells the platform
        // the MIDlet is gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
