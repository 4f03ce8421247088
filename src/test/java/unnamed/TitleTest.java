package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.GameMIDlet;

/**
 * The startup and the title menu, in one game start: the methods run in name order, each going on
 * from the screen the one before left. The title's items are the actions of the "bimo" sprite
 * (1 after the intro; 2/3 new game, 4/5 continue, 6/7 music, 8/9 help, 10/11 about, 12/13 exit,
 * 14/15 game URL).
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /** Waits up to five seconds for the game thread to block in the given call, e.g. "Dialog.confirm". */
    static boolean waitIn(String call) {
        for (int i = 0; i < 100 && Phone.gameStack().indexOf(call + "\n") < 0; i++) {
            GameMIDlet.sleep(50);
        }
        return Phone.gameStack().indexOf(call + "\n") >= 0;
    }

    /**
     * Waits for the yes/no box of the given Dialog call ("confirm", "showYesNo") to take keys:
     * Dialog.waitConfirm drops a press made while the box still draws.
     */
    static boolean waitBoxKeys(String box) {
        return waitIn("GameMIDlet.pause\nDialog.waitConfirm\nDialog." + box);
    }

    static int item() {
        return Phone.screen().bimoSprite.actionId;
    }

    /** Steps RIGHT through the title until the given item is selected. */
    static void select(int item) {
        for (int i = 0; i < 8 && item() != item; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(item, item());
    }

    static boolean musicOn() throws Exception {
        return ((Boolean) Phone.field(SoundManager.getInstance(), "enabled")).booleanValue();
    }

    /** Logos, then 是否开启音乐？; the right soft key turns music off, and the title loads behind a loading bar. */
    @Test
    public void a_startAsksForMusicThenLoadsTitle() throws Exception {
        long t0 = System.currentTimeMillis();
        assertTrue(Phone.shown());
        assertTrue(waitBoxKeys("confirm"));
        assertTrue(Phone.gameStack().indexOf("GameScreen.showStartup") >= 0);
        assertTrue("both logos come first", System.currentTimeMillis() - t0 > 2500);
        assertEquals(2, Phone.state());

        GameCanvasBase.instance.keyPressed(Phone.RIGHT_SOFT);
        boolean loadingBar = false;
        for (int i = 0; i < 2000 && !loadingBar; i++) {
            loadingBar = Dialog.isSkipping;
            GameMIDlet.sleep(5);
        }
        GameCanvasBase.instance.keyReleased(Phone.RIGHT_SOFT);
        assertTrue("加载中 bar while the title loads", loadingBar);
        assertTrue(Phone.waitState(1));
        assertFalse(musicOn());
        Phone.titleMenu();
        assertFalse(Dialog.isSkipping);
    }

    /** After the intro LEFT/RIGHT step through the items by two, wrapping; UP/DOWN do nothing. */
    @Test
    public void b_titleMenuMovesWithLeftRight() throws Exception {
        assertEquals(1, item());
        Phone.press(Phone.RIGHT);
        assertEquals(4, item());
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals(4, item());
        Phone.press(Phone.LEFT);
        assertEquals(2, item());
        Phone.press(Phone.LEFT);
        assertEquals(14, item());
        Phone.press(Phone.RIGHT);
        assertEquals(2, item());
    }

    /** 继续游戏 without a save shows 没有存档 and stays on the title. */
    @Test
    public void c_continueWithoutSaveStaysOnTitle() throws Exception {
        assertFalse(GameScene.hasGameRecord(0));
        select(4);
        Phone.press(Phone.FIRE);
        assertTrue(waitIn("Dialog.showMessage"));
        assertTrue(waitIn("GameUtil.idle"));
        assertEquals(1, Phone.state());
        assertTrue(Phone.screen().menuRunning);
        assertEquals(4, item());
    }

    /** The music item asks 是否开启音乐？ again: left soft turns music on, right soft off. */
    @Test
    public void d_musicOnOffFromTitle() throws Exception {
        select(6);
        Phone.press(Phone.FIRE);
        assertTrue(waitBoxKeys("confirm"));
        assertEquals(3, Phone.screen().state);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(musicOn());
        assertEquals(0, Phone.screen().state);

        Phone.press(Phone.FIRE);
        assertTrue(waitBoxKeys("confirm"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(musicOn());
        assertEquals(0, Phone.screen().state);
    }

    /** Help pages with LEFT/RIGHT and closes with 确定; about closes with 返回. */
    @Test
    public void e_helpAndAboutScreens() throws Exception {
        select(8);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.screen().state);
        assertEquals(1, Dialog.selectedRow);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Dialog.selectedRow);
        assertEquals(8, item());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.screen().state);

        select(10);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.screen().state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.screen().state);
        assertEquals(10, item());
    }

    /**
     * Another screen over the game (hideNotify) and back (showNotify): the music is paused and
     * resumed (the phone here has no sound device, so only the setting is seen), and the title goes on.
     */
    @Test
    public void f_hideAndShowKeepTheTitle() throws Exception {
        Display display = Display.getDisplay(GameMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameMIDlet.sleep(300);
        assertFalse(GameCanvasBase.instance.isShown());
        display.setCurrent(GameCanvasBase.instance);
        assertTrue(Phone.shown());
        assertFalse(musicOn());
        int tick = Phone.screen().tick;
        Phone.press(Phone.RIGHT);
        assertEquals(12, item());
        assertTrue(Phone.screen().tick > tick);
    }

    /** The game URL item hands the descriptor's QQGameUrl to the platform and the title stays. */
    @Test
    public void g_gameUrlAsksThePlatform() throws Exception {
        // The emulator's message log, as the emulator itself loaded it (not the MIDlet's copy).
        ClassLoader emulator = ClassLoader.getSystemClassLoader();
        Class listener = emulator.loadClass("org.microemu.app.ui.MessageListener");
        final Vector shown = new Vector();
        Object l = Proxy.newProxyInstance(emulator, new Class[]{listener}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if ("showMessage".equals(m.getName())) {
                    shown.addElement(args[2]);
                }
                return null;
            }
        });
        emulator.loadClass("org.microemu.app.ui.Message").getMethod("addListener", new Class[]{listener}).invoke(null, new Object[]{l});
        select(14);
        Phone.press(Phone.FIRE);
        GameMIDlet.sleep(500);
        assertTrue(shown.toString(), shown.toString().indexOf("http://localhost:8080/") >= 0);
        assertEquals(1, Phone.state());
        assertTrue(Phone.screen().menuRunning);
        assertTrue(GameMIDlet.running);
    }

    /** 退出 ends the title loop and the MIDlet. */
    @Test
    public void h_exitEndsTheMidlet() throws Exception {
        select(12);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && Phone.gameStack().length() > 0; i++) {
            GameMIDlet.sleep(50);
        }
        assertFalse(GameMIDlet.running);
        assertFalse(Phone.screen().menuRunning);
        assertEquals("", Phone.gameStack());
    }
}
