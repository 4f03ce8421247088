package unnamed;

import javax.microedition.lcdui.Display;

import com.GameMIDlet;

/** The test's hands on the running game: key presses on the game canvas, and waits. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameScreen screen() {
        return (GameScreen) GameCanvasBase.instance;
    }

    /** Waits up to two seconds for the game canvas to be the phone's current screen. */
    public static boolean shown() {
        for (int i = 0; i < 20 && Display.getDisplay(GameMIDlet.instance).getCurrent() != GameCanvasBase.instance; i++) {
            GameMIDlet.sleep(100);
        }
        return Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvasBase.instance;
    }

    /** Holds the key for a few frames, then lets go. */
    public static void press(int keyCode) {
        GameCanvasBase.instance.keyPressed(keyCode);
        GameMIDlet.sleep(250);
        GameCanvasBase.instance.keyReleased(keyCode);
        GameMIDlet.sleep(250);
    }

    public static int state() {
        return ((GameCanvasBase) screen()).state;
    }

    /** Waits up to ten seconds for the canvas to reach the given state. */
    public static boolean waitState(int state) {
        for (int i = 0; i < 100 && state() != state; i++) {
            GameMIDlet.sleep(100);
        }
        return state() == state;
    }

    /** Reads a field the game keeps private, such as whether music is on. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits for the title's intro to end, when the menu takes keys. */
    public static void titleMenu() {
        waitState(1);
        for (int i = 0; i < 100 && (screen().bimoSprite == null || screen().bimoSprite.actionId == 0); i++) {
            GameMIDlet.sleep(100);
        }
        GameMIDlet.sleep(300);
    }

    public static GameScene scene() {
        return (GameScene) screen().screen;
    }

    /** From the start: music off, then 新游戏 on the title; returns once level 6 runs. */
    public static GameScene newGame() {
        GameMIDlet.sleep(3500);
        press(RIGHT_SOFT);
        titleMenu();
        press(FIRE);
        waitState(0);
        for (int i = 0; i < 100 && (screen().screen == null || GameCanvasBase.levelId != 6); i++) {
            GameMIDlet.sleep(100);
        }
        GameMIDlet.sleep(1500);
        return scene();
    }

    /** The game thread's stack, innermost call first, one "Class.method" a line. */
    public static String gameStack() {
        java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            StackTraceElement[] st = (StackTraceElement[]) ((java.util.Map.Entry) it.next()).getValue();
            StringBuffer sb = new StringBuffer();
            boolean game = false;
            for (int i = 0; i < st.length; i++) {
                String c = st[i].getClassName();
                sb.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(st[i].getMethodName()).append('\n');
                game |= "com.GameMIDlet".equals(c) && "run".equals(st[i].getMethodName());
            }
            if (game) {
                return sb.toString();
            }
        }
        return "";
    }
}
