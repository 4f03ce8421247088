package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasBase;
import unnamed.GameScreen;
import unnamed.SoundManager;

/**
 * GameMIDlet - 程序入口
 *
 * startApp builds the screen once and runs the state loop on its own thread, because every loop
 * in the game blocks and polls the key masks that the event thread fills. The static helpers are
 * the waits the game loops use.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet instance;
    public static boolean running = true;
    private GameScreen screen;

    protected void startApp() {
        // A second call (after pauseApp) keeps the running screen.
        if (screen != null) {
            return;
        }
        instance = this;
        running = true;
        screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            screen.runCurrentState();
        }
        exit();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        SoundManager.getInstance().release();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // 一帧的等待
    public static void pause() {
        sleep(100L);
    }

    // 停留 holdMs 毫秒，按下 keyMask 中的键时提前结束
    public static void pause(int holdMs, int keyMask) {
        for (long end = System.currentTimeMillis() + holdMs; System.currentTimeMillis() < end; sleep(50L)) {
            GameCanvasBase.updateKeys();
            boolean hit = GameCanvasBase.isKeyJustPressed(keyMask);
            GameCanvasBase.clearReleasedKeys();
            if (hit) {
                break;
            }
        }
    }

    // 停留一页：与 pause(pageDelay, 0x3100) 相同，按软键或确认键提前结束
    public static void flush() {
        pause(10000, 0x3100);
    }

    public static void exit() {
        running = false;
        SoundManager.getInstance().release();
        instance.notifyDestroyed();
    }
}
