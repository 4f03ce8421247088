package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.GameMIDlet;

@RunWith(EmulatorRunner.class)
public class StartTest {
    /** The logos, then 是否开启音乐？: the left soft key turns music on and the title follows. */
    @Test
    public void startAsksForMusicThenShowsTitle() throws Exception {
        assertTrue(Phone.shown());
        assertEquals(2, Phone.state());
        GameMIDlet.sleep(3500);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitState(1));
        assertEquals(Boolean.TRUE, Phone.field(SoundManager.getInstance(), "enabled"));
    }
}
