package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * SoundManager - 背景音乐管理（单例）
 *
 * Owns one MidiPlayer for the current track. The sound bank (/sound.bin) is
 * s16 trackCount, then per track: s32 length, then length bytes of a Standard MIDI File;
 * the track id is its index in the file. While disabled nothing starts. A failure to play is
 * swallowed by MidiPlayer, never thrown.
 */
public class SoundManager {
    private static SoundManager instance;
    private MidiPlayer player;
    private boolean enabled = true;
    private boolean switching;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // 从音乐包中取出第 index 首曲目并创建播放器
    public static Player createPlayer(String file, int index, String mime) throws IOException, MediaException {
        DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(file));
        try {
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (i == index) {
                    return Manager.createPlayer(new ByteArrayInputStream(data), mime);
                }
            }
            throw new IOException(file + ": no track " + index);
        } finally {
            in.close();
        }
    }

    // 载入曲目（替换当前曲目），不播放
    public void load(String file, int id) {
        switching = false;
        release();
        player = new MidiPlayer(this, file, id);
    }

    public void start() {
        if (enabled && player != null) {
            player.start();
        }
    }

    // The game calls stop() right after play() to switch tracks (level start, cut-scene end,
    // script music change): that stop leaves the new track playing; any other stop stops it.
    public void stop() {
        if (player != null && !switching) {
            player.stop();
        }
        switching = false;
    }

    // 播放背景音乐
    public void play(String file, int id) {
        load(file, id);
        start();
        switching = true;
    }

    public void pause() {
        stop();
    }

    public void resume() {
        start();
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
