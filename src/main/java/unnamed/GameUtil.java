package unnamed;

import com.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * GameUtil - 静态工具方法
 *
 * Random numbers, clamping, rectangle tests, short waits, text helpers, image loading by index or
 * by data, the screen overlays and the billing SMS.
 */
public class GameUtil {

    // 暂停状态：hideNotify 读 state，showNotify 写回 resumeState
    public static int state;
    public static int resumeState;
    public static boolean pendingPause = false;

    private static Random rand = new Random();

    // 0..n (含 n)
    public static int random(int n) {
        return random(0, n);
    }

    // lo..hi (含两端)
    public static int random(int lo, int hi) {
        return lo + (rand.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static int clamp(int v, int lo, int hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    /**
     * Rectangles in corner form (left, top, right, bottom); touching edges count as overlap.
     */
    public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    // 等级加成
    public static int levelScale(int level, int k) {
        return level * k;
    }

    /**
     * Caps v at max. Monster.applyLevel's note (m is 1 from level 1 up) relies on this reading.
     */
    public static int maxValue(int v, int max) {
        return Math.min(v, max);
    }

    // 帧等待循环中的短暂让出
    public static void idle() {
        GameMIDlet.sleep(10L);
    }

    // 清除按键状态
    public static void finishInput() {
        GameCanvasBase.clearKeys();
    }

    public static void log(String s) {
        System.out.println(s);
    }

    /**
     * Splits text at sep, then wraps each part so no line is wider than maxWidth pixels.
     */
    public static String[] splitLines(String text, Font font, char sep, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == sep) {
                int lineStart = start;
                for (int j = start; j < i; j++) {
                    if (j > lineStart && font.substringWidth(text, lineStart, j - lineStart + 1) > maxWidth) {
                        lines.addElement(text.substring(lineStart, j));
                        lineStart = j;
                    }
                }
                lines.addElement(text.substring(lineStart, i));
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Outlined text, outline at left, up, right and down-right, main colour on top. The anchor is
     * remapped as GameCanvasBase.drawText does, so 3 (HCENTER|VCENTER) is allowed.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        GameCanvasBase.drawText(g, text, x - 1, y, anchor);
        GameCanvasBase.drawText(g, text, x, y - 1, anchor);
        GameCanvasBase.drawText(g, text, x + 1, y, anchor);
        GameCanvasBase.drawText(g, text, x + 1, y + 1, anchor);
        g.setColor(color);
        GameCanvasBase.drawText(g, text, x, y, anchor);
    }

    // 屏幕遮罩：半透明黑色覆盖整个视图
    public static void drawMaskEffect(Graphics g, int camX, int camY, int w, int h, int k) {
        drawOverlay(g, w, h, 0x80000000);
    }

    // 屏幕滤色：半透明深蓝覆盖整个视图
    public static void drawShadeEffect(Graphics g, int camX, int camY, int w, int h, int k) {
        drawOverlay(g, w, h, 0x80000040);
    }

    private static void drawOverlay(Graphics g, int w, int h, int argb) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int y = 0; y < h; y++) {
            g.drawRGB(row, 0, w, 0, y, w, 1, true);
        }
    }

    /**
     * Every caller passes index 0, which is the file itself.
     */
    public static Image loadIndexedImage(int index, String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * The resource bytes with data written over them at offset, decoded as an image.
     */
    public static Image loadKeyedImage(String path, int offset, byte[] data) throws IOException {
        InputStream in = path.getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] bytes = out.toByteArray();
        System.arraycopy(data, 0, bytes, offset, data.length);
        return Image.createImage(bytes, 0, bytes.length);
    }

    public static int toKey(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    // 提示信息，画在当前画布的缓冲上
    public static void showAlert(String text) {
        Dialog.showMessage(GameCanvasBase.instance.getBufferGraphics(), text, 10, 1);
    }

    // 发送计费短信，成功返回 true
    public static boolean sendSms(String body, String number) {
        try {
            MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(body);
            c.send(m);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
