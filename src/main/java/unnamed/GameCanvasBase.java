/*
 * Runs a full-screen 240x320 MIDP canvas through an off-screen buffer. It also turns key and touch
 * events into bitmasks and keeps two image caches. In gameLoop each frame clears the buffer to
 * white, draws and advances stage, then calls flushFrame; paint copies the buffer to the screen
 * with the shake offset and steps the shake countdown. Key callbacks update static masks, and
 * updateKeys, called once per frame, derives which bits are new. Image loaders first select the
 * active cache with setImageCache, then look up or load by a string key. Subclasses supply the
 * per-state run methods, and runCurrentState picks one by state.
 */
package unnamed;

import com.GameMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvasBase - 基础画布类
 *
 * 负责游戏的主循环、画布渲染和状态管理
 */
public abstract class GameCanvasBase extends Canvas implements Config {

    // 静态引用
    public static GameCanvasBase instance;
    public static GameMIDlet midlet;
    public static int screenWidth = 0; // 屏幕宽度
    public BaseScene screen; // 当前Screen对象
    public static int screenHeight = 0; // 屏幕高度
    public static int lineHeight; // 行高
    public static int levelId = 0; // 屏幕索引（当前关卡号）
    /**
     * Number of remaining shake frames, counted down by one in each paint. While it is above zero
     * the screen jumps between +4 and -4 pixels.
     */
    public int shakeFrames = 0; // 抖帧
    public int shakeStrength = 0;
    public static int frameDelay = 0; // 帧延迟
    /**
     * Vertical offset at which paint copies the back buffer, set by updateShake.
     */
    public static int shakeOffsetY = 0; // 抖动偏移Y
    /**
     * Only one saved clip is held, so a second setClipRect before restoreClip overwrites the first
     * save.
     */
    public static int savedClipX; // 保存的裁剪X坐标(int)
    public static int savedClipY; // 保存的裁剪Y坐标(int)
    public static int savedClipWidth; // 保存的裁剪宽度(int)
    public static int savedClipHeight; // 保存的裁剪高度(int)
    public static int clipTop = 0; // 精灵绘制的纵向范围（上）
    public static int clipBottom = 320; // 精灵绘制的纵向范围（下）

    // 键盘/触摸输入状态
    private static int keyMask = 0; // 当前按键掩码
    /**
     * Bits that are set in the current key mask but were not set at the previous updateKeys call.
     */
    private static int justPressed = 0; // 刚按下的按键
    private static int prevKeyMask = 0; // 上一次按键掩码
    /**
     * Releases that arrived before updateKeys had seen the matching press; their bits stay in the
     * key mask until clearReleasedKeys.
     */
    private static int releasedKeys = 0; // 释放的按键
    public static boolean altKeyLayout = false; // 替代键位布局
    /**
     * keyCode of the touched soft-key region (-6 or -7), or 0 before any touch. keyCodeToMask(0)
     * is 0, so releasing it while 0 changes nothing.
     */
    int touchKey = 0; // 触摸按键

    // 资源管理
    public static Hashtable activeCache; // 当前活动缓存
    /**
     * The active cache is pointed at this table or the next one by setImageCache. It stays null
     * until a mode of 1 or 2 is selected, so every lookup needs that call first.
     */
    public static Hashtable primaryImageCache = new Hashtable(); // 主图像缓存
    public static Hashtable secondaryImageCache = new Hashtable(); // 次图像缓存
    /**
     * Starts at 2, so runCurrentState runs runGame until setState changes it.
     */
    protected int state = 2; // 当前状态
    private static boolean running = true; // 运行标志
    public static int cacheId; // 当前缓存ID
    public static int previousCacheId; // 先前缓存ID
    private static int stateTime; // 状态时间
    private Image backBuffer; // 后台缓冲图像
    private Graphics bufferGraphics; // 缓冲图形上下文
    Actor stage; // 当前舞台

    public GameCanvasBase(GameMIDlet game) {
        // 设置全屏模式
        this.setFullScreenMode(true);
        // Only the height is set here; screenWidth keeps its initial 0.
        screenHeight = 320;
        // 行高
        lineHeight = fontHeight + 2;
        // 创建缓冲图像
        backBuffer = Image.createImage(240, 320);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setFont(font);
        // The most recently constructed canvas becomes the static instance.
        instance = this;
        midlet = game;

    }

    public void setState(int s) {
        // Restarts the state timer whenever the state changes, even to the same value.
        stateTime = 0;
        this.state = s;
    }

    // 获取缓冲图形上下文
    public Graphics getBufferGraphics() {
        return this.bufferGraphics;
    }

    // 绘制缓冲图像并更新抖动
    public void paint(Graphics g) {
        // Fills the screen black first, so the 4-pixel strip left uncovered by a shaken copy shows
        // black.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.backBuffer, 0, shakeOffsetY, 0);
        // Runs after the copy, so the offset chosen here takes effect on the next paint.
        updateShake();
    }

    public void updateShake() {
        // Example: with shakeFrames at 3, successive paints set the offset to -4 (2 left), +4 (1
        // left) and -4 (0 left), and the next paint resets it to 0.
        if (this.shakeFrames > 0) {
            this.shakeFrames--;
            if (this.shakeFrames % 2 == 1) {
                shakeOffsetY = 4;
            } else {
                shakeOffsetY = -4;
            }
        } else {
            shakeOffsetY = 0;
        }
    }

    public void runCurrentState() {
        // State -1 enters gameLoop, which never returns; values other than -1, 0, 1 and 2 do
        // nothing.
        switch (state) {
            case -1:
                this.gameLoop();
                break;

            case 0:
                this.runSplash();
                break;

            case 1:
                this.runMenu();
                break;

            case 2:
                this.runGame();
                break;
        }
    }

    public abstract void runSplash();

    public abstract void runMenu();

    public abstract void runGame();

    public abstract void runTransition();

    public void flushFrame() {
        // 请求重绘
        this.repaint();
        // 阻塞等待重绘完成
        this.serviceRepaints();
    }

    public void gameLoop() {
        // Deadline for the current frame, set 100 ms ahead before the frame is drawn, so drawing
        // time counts toward the roughly 10 frames per second. A slow frame simply skips the wait.
        long lastFlushTime;
        while (true) {
            // 主循环，目标帧率 10 FPS（100ms/帧）
            lastFlushTime = System.currentTimeMillis() + 100;

            // 清除画布
            this.bufferGraphics.setClip(0, 0, 240, 320);
            this.bufferGraphics.setColor(0xFFFFFF);
            this.bufferGraphics.fillRect(0, 0, 240, 320);
            // stage must be set before gameLoop runs; it is drawn first and advanced afterwards,
            // so each frame shows the state from before the advance.
            stage.draw(this.bufferGraphics, 0, 0);
            stage.advanceFrame();

            // 推入缓冲数据
            this.flushFrame();

            // 帧率控制 - 等待到达目标时间
            while (lastFlushTime > System.currentTimeMillis()) {
                // Calls GameUtil.idle repeatedly until the deadline passes.
                GameUtil.idle();
            }
        }

    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Saves the current clip into the single static slot read by restoreClip.
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();

        g.setClip(x, y, w, h);
        // Intersecting with the rectangle just set leaves the clip equal to x, y, w, h.
        g.clipRect(x, y, w, h);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        g.clipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // 将两个布尔标志转换为位掩码
    public static int flagsToInt(boolean flipX, boolean flipY) {
        // flipX gives bit value 2 and flipY bit value 1, so (true, false) returns 2 and (true,
        // true) returns 3.
        if (flipX) {
            return flipY ? 3 : 2;
        }
        return flipY ? 1 : 0;
    }

    public void drawImageRegion(Image source, int x, int y, int transform, int anchor) {
        // Always draws into the back buffer, copying the whole source image with the given
        // drawRegion transform.
        this.bufferGraphics.drawRegion(
                source,
                0, 0,
                source.getWidth(),
                source.getHeight(),
                transform,
                x, y,
                anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Three anchors are remapped. For 3 (HCENTER|VCENTER), drawString does not take VCENTER,
        // so the text is drawn HCENTER|TOP and raised by half a line. 8 (RIGHT) and 6
        // (VCENTER|LEFT) become RIGHT|TOP and LEFT|TOP. Other anchors are passed unchanged.
        switch (anchor) {
            case 3: {
                g.drawString(text, x, y - (lineHeight / 2), 0x11);
                return;
            }
            case 8:
                g.drawString(text, x, y, 0x18);
                return;
            case 6:
                g.drawString(text, x, y, 0x14);
                return;
        }

        g.drawString(text, x, y, anchor);
    }

    // 失去前台时记录暂停并暂停声音
    public void hideNotify() {
        // A pause is flagged only when GameUtil.state is 2; sound is paused in every case.
        if (GameUtil.state == 2) {
            GameUtil.pendingPause = true;
        }
        SoundManager.getInstance().pause();
    }

    // 回到前台时恢复状态和声音
    public void showNotify() {
        // Puts back whatever state GameUtil.resumeState holds.
        GameUtil.state = GameUtil.resumeState;
        SoundManager.getInstance().resume();
        // 重绘
        this.repaint();
    }

    // ── 按键 keyCode 到位掩码的映射 ────────────────────────────────────────────
    private static final int keyCodeToMask(int keyCode) {
        // Negative codes are the device's direction and soft keys, and positive codes are the
        // ASCII digits, '*' and '#'. A direction and its keypad digit share a bit (up and '2' both
        // give 0x0001). Unlisted codes map to 0 and are ignored by the callers.
        switch (keyCode) {
            case -1:  // 上方向键
            case 50:  // '2'
                return 0x0001;
            case -2:  // 下方向键
            case 56:  // '8'
                return 0x0010;
            case -5:  // 确认键
            case 53:  // '5'
                return 0x0100;
            case -4:  // 右方向键
            case 54:  // '6'
                return 0x0004;
            case -3:  // 左方向键
            case 52:  // '4'
                return 0x0040;
            case -6:  // 左软键
                return 0x1000;
            case 49:  // '1'
                return 0x0080;
            case -7:  // 右软键
                return 0x2000;
            case 51:  // '3'
                return 0x0002;
            case 48:  // '0'
                return 0x0400;
            case 57:  // '9'
                return 0x0008;
            case 42:  // '*'
                return 0x0800;
            case 35:  // '#'
                return 0x0200;
            case 55:  // '7'
                return 0x0020;
            default:
                return 0;
        }
    }

    // ── 输入管理工具方法 ────────────────────────────────────

    // 每帧调用：计算"刚按下"的按键（justPressed）
    public static final void updateKeys() {
        // Example: keyMask 0x0101 and prevKeyMask 0x0001 give justPressed 0x0100. Calling this
        // twice in one frame clears justPressed, because prevKeyMask then equals keyMask.
        justPressed = keyMask & ~prevKeyMask;
        prevKeyMask = keyMask;
    }

    // 清除所有已记录的延迟释放按键
    public static final void clearReleasedKeys() {
        // A tap whose press and release both land between two updateKeys calls stays in keyMask
        // until here. If this runs after updateKeys, the tap shows up once as just pressed and is
        // then dropped.
        keyMask &= ~releasedKeys;
        releasedKeys = 0;
    }

    // 按键按下：记录到按键掩码
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        if (mask != 0) {
            // A repeated press of a held key sets the same bit again and has no other effect.
            keyMask |= mask;
        }
    }

    // ── 按键事件回调（由系统调用）───────────────────────────
    protected final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        if (mask == 0) {
            return;
        }
        // 若按键在上一帧已被记录（prevKeyMask中有），立刻清除 keyMask 中的该键位；
        // 否则记入 releasedKeys，留到之后再清除，保证按下能被检测到一次。
        if ((prevKeyMask & mask) != 0) {
            keyMask &= ~mask;
        } else {
            releasedKeys |= mask;
        }
    }

    // ── 按键状态查询方法 ──────────────────────────────────────

    // 某键是否正在被持续按住
    public static final boolean isKeyHeld(int mask) {
        return (keyMask & mask) != 0;
    }

    // 某键是否在当前帧刚按下
    public static final boolean isKeyJustPressed(int mask) {
        return (justPressed & mask) != 0;
    }

    // 清除所有按键状态
    public static final void clearKeys() {
        keyMask = 0;
        justPressed = 0;
    }

    // 任意键是否正在被按住
    public static final boolean isAnyKeyHeld() {
        return keyMask != 0;
    }

    // 任意键是否在当前帧刚按下（不含软键）
    public static final boolean isAnyKeyJustPressed() {
        // 0x3FFF covers bits 0x0001 through 0x2000, every bit keyCodeToMask can return.
        return isKeyJustPressed(0x3FFF);
    }

    // ── 语义快捷方法 ──────────────────────────────────────────

    // 正常布局检测右软键，替代布局检测左软键
    public static final boolean isSoftKey1JustPressed() {
        // altKeyLayout swaps which soft key counts as soft key 1; the next method does the mirror
        // case.
        return isKeyJustPressed(altKeyLayout ? 0x1000 : 0x2000);
    }

    // 正常布局检测左软键，替代布局检测右软键
    public static final boolean isSoftKey2JustPressed() {
        return isKeyJustPressed(altKeyLayout ? 0x2000 : 0x1000);
    }

    // 设置替代键位布局
    public static final void setAltKeyLayout(boolean val) {
        altKeyLayout = val;
    }

    protected void pointerPressed(int x, int y) {
        this.handleTouch(x, y);
    }

    protected void pointerReleased(int x, int y) {
        // Releases whichever soft key the touch last pressed; touchKey itself is left unchanged.
        this.keyReleased(this.touchKey);
    }

    protected void pointerDragged(int x, int y) {
        this.handleTouch(x, y);
    }

    void handleTouch(int x, int y) {
        // 左软键区域
        if (x >= 0 && x <= 65 && y >= 180 && y <= 320) {
            // Moving from the other soft-key region releases that key first, so only one touch
            // soft key is held at a time. Touches outside both bottom corners (x 0-65 or 175-240,
            // y 180-320) are ignored.
            if (this.touchKey != -6) {
                this.keyReleased(this.touchKey);
            }
            this.touchKey = -6;
            this.keyPressed(this.touchKey);
            return;
        }
        // 右软键区域
        if (x >= 175 && x <= 240 && y >= 180 && y <= 320) {
            if (this.touchKey != -7) {
                this.keyReleased(this.touchKey);
            }
            this.touchKey = -7;
            this.keyPressed(this.touchKey);
            return;
        }

    }

    // ==================== Asset Loading ====================

    // 设置图像缓存模式
    public static void setImageCache(int mode) {
        // Only one level of history is kept. Modes other than 1 and 2 change cacheId but leave
        // activeCache pointing at the previous table.
        previousCacheId = cacheId;
        cacheId = mode;

        switch (mode) {
            case 1:
                activeCache = primaryImageCache;
                break;

            case 2:
                activeCache = secondaryImageCache;
                break;
        }
    }

    // 恢复之前的图像缓存模式
    public static void restoreImageCache() {
        setImageCache(previousCacheId);
    }

    // 从文件路径创建图像对象
    public static Image loadImage(String path) {
        // Image.createImage throws rather than returning null, so img is null only after an
        // exception. The finally block therefore reports every failure; unchecked exceptions are
        // still thrown afterwards.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            // 图像加载失败时仅记录，不抛出异常
            logException("CreatImage error!|path = " + path, e);
        } finally {
            if (img == null) {
                reportImageError("CreatImage error!|path = " + path);
            }
        }
        return img;
    }

    /*
     * 加载普通图片
     * 委托给 setImageCache + getCachedImage，实现缓存加载逻辑
     *
     * @param cacheMode 缓存模式 (1=主缓存, 2=次缓存)
     * @param path      图片资源路径
     */
    public static Image loadImageFromCache(int cacheMode, String path) {
        setImageCache(cacheMode);
        return getCachedImage(path);
    }

    // 加载指定帧索引的图像
    public static Image loadIndexedImage(int cacheMode, String path, int spriteIndex) {
        setImageCache(cacheMode);
        return getIndexedImage(path, spriteIndex);
    }

    // 按数据加载图像，缓存键由数据末尾四个字节得出
    public static Image loadKeyedImage(int cacheMode, String path, int spriteIndex, byte[] keyData) {
        setImageCache(cacheMode);
        return getKeyedImage(path, spriteIndex, keyData);
    }

    // 获取缓存图像(带缓存管理)
    private static Image getCachedImage(String path) {
        // The cache key is the path itself, so a hit returns the stored image without touching
        // storage.
        Image result = null;
        // 检查缓存
        if (activeCache.containsKey(path)) {
            return (Image) activeCache.get(path);
        }
        // 缓存未命中,加载新图像
        result = loadImage(path);
        // The result is stored under the path in whichever table setImageCache last selected.
        activeCache.put(path, result);
        return result;
    }

    // 加载位置索引后缀的图像文件(用于序列帧加载)
    private static Image getIndexedImage(String path, int index) {
        // The key is the path with the index appended, for example "/fx.png" and 3 give
        // "/fx.png3"; removeIndexedImage builds the same key.
        String key = path + index;
        // 检查缓存
        if (activeCache.containsKey(key)) {
            return (Image) activeCache.get(key);
        }

        Image result = null;
        try {
            result = GameUtil.loadIndexedImage(index, path);
        } catch (Exception e) {
            // 加载索引图像失败时仅跳过，不抛出异常
            e.printStackTrace();
        }
        activeCache.put(key, result);
        return result;
    }

    // 由数据加载图像。缓存键为路径加上由数据末尾4个字节得出的值
    private static Image getKeyedImage(String path, int decryptMode, byte[] header) {
        // The key uses the last four bytes of header, so header must hold at least four bytes or
        // indexing fails. decryptMode is passed through to GameUtil.loadKeyedImage.
        int dataLength = header.length;
        String key = path + GameUtil.toKey(
                header[dataLength - 4],
                header[dataLength - 3],
                header[dataLength - 2],
                header[dataLength - 1]);
        if (activeCache.containsKey(key)) {
            return (Image) activeCache.get(key);
        }

        Image result = null;
        try {
            result = GameUtil.loadKeyedImage(path, decryptMode, header);
        } catch (Exception e) {
            // 加载图像失败时仅跳过，不抛出异常
            e.printStackTrace();
        }

        activeCache.put(key, result);
        return result;
    }

    // 从主缓存中移除图片，并提示 GC。
    public static void removeCachedImage(String path) {
        // Always removes from the primary table. After the switch and restore, previousCacheId is
        // left at 1.
        if (path == null) {
            return;
        }

        setImageCache(1);
        activeCache.remove(path);
        restoreImageCache();
        System.gc();
    }

    // 从主缓存中移除指定帧图片，并提示 GC。
    public static void removeIndexedImage(String path, int index) {
        // Uses the same path-plus-index key as getIndexedImage.
        removeCachedImage(path + index);
    }

    // 从主缓存中移除由数据加载的图片，并提示 GC。
    public static void removeKeyedImage(String path, int index, byte[] header) {
        // Builds the same four-byte key as getKeyedImage, with the same minimum length for header.
        int dataLength = header.length;
        removeCachedImage(path + GameUtil.toKey(
                header[dataLength - 4],
                header[dataLength - 3],
                header[dataLength - 2],
                header[dataLength - 1]));
    }

    // 报告图像加载错误
    public static void reportImageError(String message) {
        // logException has an empty body, so image errors produce no output.
        logException(message, null);
    }

    // 异常记录（空实现）
    public static void logException(String context, Exception e) {}

}
