/*
 * Runs one scene of a tile-based game. It loads the map and sprites for its actors, moves and
 * paints them each frame behind a camera that follows a focus actor, and drives cutscenes and
 * trigger code read from arrays of shorts. loadDepend or reloadSprites must run before paint,
 * because paintMap and collectActors read layers, map, sprites and the actor arrays; release then
 * drops all of them. Trigger code is walked by codePos over activeCode, and pushCode and popCode
 * save the caller's position on an eight-slot stack so runTrigger and runScript can nest.
 * Cutscenes and waits block in their own loops, redrawing through paint and game.flushFrame, while
 * runCommand is left to subclasses to give each command id its effect.
 */
package unnamed;

import com.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-scene state in public fields so subclasses and the level builder can set them
 * directly; variables and game are static and so shared by every scene.
 */
public abstract class BaseScene implements Config {
    public String message;
    /**
     * Passed to Animation.loadFromMask to build sprites, which is then indexed by each actor's
     * stateId.
     */
    public long[] animIds;
    /**
     * Layer boundaries for paintMap: entry i is the last map layer drawn before the actors whose
     * side equals i. An empty array draws every layer, then all actors of side 0; loadDepend
     * treats layers[0] as the last layer checked for simple drawing.
     */
    public byte[] layers;
    public String[] strings;

    /**
     * Scene variable 0 for getVariable(0); unlike variable1 to variable9 it starts at 0, not -1.
     */
    public int variable0 = 0;
    /**
     * A negative value means the scene has no tile map, so loadDepend skips map loading and map
     * stays null.
     */
    public int mapId;
    public boolean solid = true;
    /**
     * Number of used slots at the front of actors; the array can be longer once spawnActor grows
     * it by 10.
     */
    public int actorCount;

    /**
     * Each actor's stateId selects its entry in sprites; only indexes below actorCount are read.
     */
    public Actor[] actors;

    /**
     * Set by collectActors to the number of actors that are both onScreen and visible.
     */
    public int activeCount;

    public Actor[] activeActors;

    /**
     * Number of actors in drawOrder: the collected actors that are also active, sorted by posY.
     */
    public int drawCount;

    public Actor[] drawOrder;

    /** spawnPoints[0] is the actor the level places as player (GameScreen.buildLevel). */
    public Actor[] spawnPoints;
    /** Set by GameScreen.loadLevel to end the running level's loop. */
    public boolean ready = false;
    /** Context of the actor raising an event, set just before runTrigger. */
    public int eventStateId, eventZone, eventActionId;
    public int eventTargetStateId, eventTargetZone, eventTargetActionId;

    /**
     * Height in pixels of each black bar paintFade draws at the top and bottom; fadeIn grows it to
     * viewHeight / 8 and fadeOut shrinks it back to 0.
     */
    private int fadeHeight = 0;

    /**
     * Frame counter of the banner animation in paintMessageAndPath, running from 0 to 50.
     */
    public int messageTimer = 0;
    public boolean messageShowing = false;

    public static int currentSceneId = -1;
    public boolean paused = false;

    /**
     * Turns on the minimap and path overlay drawn by paintMessageAndPath.
     */
    public boolean debugView = false;
    /**
     * Index into pathCells that blinks in the debug view; -1 means none. showHintForStep sets it.
     */
    public int hintTarget = -1;
    int blinkTick = 0;
    /**
     * Column and row pairs, as int[2], of every terrain cell with value 15; buildMapImage rebuilds
     * it.
     */
    Vector pathCells = new Vector();
    /**
     * One pixel per map cell, drawn only while debugView is on.
     */
    Image mapImage = null;
    /**
     * Global table loaded once from the /evt resource by initialize and shared by all scenes;
     * readValue source 2 indexes it, and the debug view reads entry 0 as the story step.
     */
    public static int[] variables;
    /**
     * Gates paintScreenMask; runTransition sets it at the end of an exit transition.
     */
    public boolean mapReady = false;
    /**
     * Bit 0x1 blacks out the view, 0x2 and 0x4 add the mask and shade effects in paintScreenMask,
     * and 0x8 keeps paintMap from drawing map layers.
     */
    public int fadeMask = 0;
    /**
     * Stays at Integer.MAX_VALUE until loadDepend loads a map.
     */
    public int mapPixelWidth = Integer.MAX_VALUE;
    public int mapPixelHeight = Integer.MAX_VALUE;
    public TileMap map;
    public Animation[] sprites;
    /**
     * Shared by every scene, and each constructor call overwrites it.
     */
    public static GameCanvasBase game;

    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Top-left corner the camera heads for: updateCamera derives it from focusActor, while
     * moveCameraTo moves it directly after clearing the focus.
     */
    public int targetCameraX;
    public int targetCameraY;
    /**
     * Pixels per axis the camera moves in each updateCamera call while cameraFollow is on.
     */
    public int cameraSpeed = 8;
    public int minCameraX = 0;
    /**
     * Upper clamp bounds; they stay unbounded until loadDepend derives them from the map size.
     */
    public int maxCameraX = Integer.MAX_VALUE;
    public int minCameraY = 0;
    public int maxCameraY = Integer.MAX_VALUE;
    /**
     * When true, the next updateCamera jumps straight to the target and then clears this flag.
     */
    public boolean cameraSnap = true;
    public boolean cameraFollow = false;
    public Actor focusActor;
    /**
     * Saved by setFocus so runScript can restore the focus after a cutscene.
     */
    public Actor previousFocus;

    /**
     * Cutscene data indexed by script id. Each script is a set of rows, each an actor index
     * followed by keyframes of five shorts, read by applyScriptSteps and playStep.
     */
    public short[][][] scriptTable;
    public short[][] currentScript;
    /**
     * Code arrays run alongside cutscenes; runScript makes the entry for its script id active,
     * starting at position 1.
     */
    public short[][] scriptLocks;
    public int scriptIndex = -1;
    public boolean scriptDone = true;
    /**
     * Row i lists the trigger ids that start triggerScripts[i]; an id may appear in several rows,
     * and every matching row runs.
     */
    public byte[][] triggerTable;
    public short[][] triggerScripts;
    /**
     * Code array and read position shared by every reader method; pushCode and popCode save and
     * restore both together.
     */
    public short[] activeCode;
    public int codePos;
    /**
     * Checked between commands by runBlock and by runScript's loop; runTrigger clears it before
     * each block.
     */
    public boolean triggerStop = true;
    /**
     * Saved activeCode and codePos pairs; the eight slots bound nesting, and a ninth pushCode
     * without a popCode would overflow the arrays.
     */
    public short[][] codeStack = new short[8][];
    public int[] codePosStack = new int[8];
    public byte stackDepth = 0;
    public Actor player;
    int pendingX = -1;
    public int variable1 = -1;
    public int variable2 = -1;
    public int variable3 = -1;
    public int variable4 = -1;
    public int variable5 = -1;
    public int variable6 = -1;
    public int variable7 = -1;
    public int variable8 = -1;
    public int variable9 = -1;

    public final int kindDefault = 0;

    public final int kindLimit = 32768;

    public final int kindOne = 1;

    public final int kindFive = 5;

    public final int kindZero = 0;

    public final int kindOneAlt = 1;

    public final int kindTwo = 2;

    public final int kindThree = 3;

    public final int maxByte = 255;

    public final int priorityThree = 3;

    public final int flagHalfMax = 32768;

    public final int flagQuarterMax = 16384;

    public final int flagEighth = 8192;

    public final int flagQuarter = 4096;
    public final int kindFour = 4;

    /**
     * Stores the canvas in the static game field, so the canvas of the last scene built serves
     * every scene.
     */
    public BaseScene(GameCanvasBase game) {
        BaseScene.game = game;
    }

    /**
     * Loads the map when mapId is not negative, then all sprites, then binds each actor to its
     * animation and starts its current action; values 70 to 87 report progress to the loading
     * dialog. Any exception is logged and loading stops where it failed, so the later steps are
     * not done.
     */
    public void loadDepend() {
        try {
            if (mapId >= 0) {
                Dialog.setProgress(70);
                map = TileMap.load(mapId, viewWidth, viewHeight);
                Dialog.setProgress(76);
                mapPixelWidth = map.tileWidth * map.columns;
                mapPixelHeight = map.tileHeight * map.rows;
                // Clamp limits: a map no larger than the view gives 0, so the camera cannot
                // scroll. Example: 40 columns of 16 pixels make 640 pixels, and with a 240 view
                // maxCameraX is 400.
                maxCameraX = Math.max(0, mapPixelWidth - viewWidth);
                maxCameraY = Math.max(0, mapPixelHeight - viewHeight);
                boolean drawSimple = true;
                int i = 0;
                int lastLayer;
                // layers[0] ends the first band drawn before any actors, so only layers up to it
                // are checked.
                if (layers.length > 0) {
                    lastLayer = layers[0];
                } else {
                    lastLayer = map.layerCount - 1;
                }
                Dialog.setProgress(77);
                if (map.tileLayers != null) {
                    // Simple drawing stays on only if every non-null layer from 0 to lastLayer has
                    // layerType 1 or 2; the first other type turns it off.
                    for (i = 0; i <= lastLayer; ++i) {
                        if ((map.tileLayers[i] != null)
                                && (map.tileLayers[i].layerType != 1)
                                && (map.tileLayers[i].layerType != 2)) {
                            drawSimple = false;
                            break;
                        }
                    }
                    Dialog.setProgress(78);
                    map.simpleDraw = drawSimple;
                }
                buildMapImage();
            }

            Dialog.setProgress(82);
            sprites = Animation.loadFromMask(animIds);
            Dialog.setProgress(85);
            int index;
            for (index = 0; index < actorCount; ++index) {
                // stateId indexes sprites, so each actor's stateId must be within the loaded
                // range.
                actors[index].anim = sprites[actors[index].stateId];
                actors[index].onEnter();
                actors[index].setAction(
                        actors[index].actionId, true);
            }
            Dialog.setProgress(87);
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCanvasBase.logException(
                    "loadDepend ", ex);
        }
    }

    /**
     * Builds the debug minimap with one pixel per map cell and collects the cells of value 15 into
     * pathCells; map and its terrainLayer must be loaded.
     */
    public void buildMapImage() {
        // Cleared first so repeated calls from reloadSprites do not add the same cells twice.
        pathCells.removeAllElements();
        int[] pixels = new int[map.columns
                * map.rows];

        for (int index = 0; index < pixels.length; ++index) {
            if (15 == map.terrainLayer.cells[index]) {
                // The cell index splits into column and row. Example: with 30 columns, index 65
                // gives column 5, row 2.
                pathCells.addElement(new int[]{index % map.columns
                    , index / map.columns});
            }

            // Cells of 0 get one fixed colour and every other value gets the second.
            if (0 == map.terrainLayer.cells[index]) {
                pixels[index] = -1606138812;
            } else {
                pixels[index] = -1593835521;
            }
        }
        // The true flag makes the top byte of each value act as alpha.
        mapImage = Image.createRGBImage(
                pixels, map.columns, map.rows, true);
    }

    /**
     * Reloads map images and sprites after unloadSprites and rebinds each actor. Actors with flag
     * 0x8000 keep a null anim, and their sprites are not loaded; showDialog loads such a sprite
     * only for the length of one talk.
     */
    public void reloadSprites() {
        if (map != null) {
            map.loadImages();
        }
        try {
            sprites = Animation.loadFromMask(
                    animIds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Vector hiddenIds = new Vector();
        int index;
        for (index = 0; index < actorCount; ++index) {
            actors[index].anim = sprites[actors[index].stateId];
            if ((actors[index].flags & 0x8000) != 0) {
                actors[index].anim = null;
                System.out.println("m_animId: " + actors[index].stateId);
                hiddenIds.addElement(new Integer(
                        actors[index].stateId));
            }
        }

        // A stateId collected more than once still only marks that one index as skipped.
        for (index = 0; index < sprites.length; ++index) {
            boolean skip = false;
            for (int hiddenIndex = 0; hiddenIndex < hiddenIds.size(); ++hiddenIndex) {
                if (index == ((Integer) hiddenIds.elementAt(hiddenIndex)).intValue()) {
                    skip = true;
                    System.out.println("dialog head m_animId null: " + index);
                }
            }

            if ((!skip) && (sprites[index] != null)) {
                sprites[index].loadImage();
            }
        }
        buildMapImage();
    }

    /**
     * Frees the map images, every sprite and each actor's animation reference; reloadSprites
     * reverses it. Afterwards sprites is null, so no painting or binding should happen before
     * reloadSprites.
     */
    public void unloadSprites() {
        if (map != null) {
            map.unloadImages();
        }
        int index;
        for (index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null) {
                sprites[index].unloadImage();
                sprites[index] = null;
            }
        }
        sprites = null;
        for (index = 0; index < actorCount; ++index) {
            // Actors still hold their own animation references after the sprites array is cleared,
            // so each one is cleared separately.
            if (null != actors[index].anim) {
                actors[index].anim.clear();
                actors[index].anim = null;
            }
        }
        mapImage = null;
    }

    /**
     * Drops every scene resource, clearing arrays element by element before releasing them, and
     * reports progress 0 to 12 to the loading dialog. Afterwards the scene cannot be painted or
     * run, since layers, actors and the code stack are null.
     */
    public void release() {
        if (map != null) {
            map.dispose();
            map = null;
        }
        animIds = null;
        layers = null;
        Dialog.setProgress(0);
        int index = 0;
        if (strings != null) {
            for (index = 0; index < strings.length; ++index) {
                strings[index] = null;
            }
            strings = null;
        }

        if (sprites != null) {
            for (index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null) {
                    sprites[index].clear();
                }
                sprites[index] = null;
            }
            sprites = null;
        }
        Dialog.setProgress(2);

        if (actors != null) {
            for (index = 0; index < actors.length; ++index) {
                if (actors[index] != null) {
                    actors[index].release();
                }
                actors[index] = null;
            }
            actors = null;
        }
        activeActors = null;
        drawOrder = null;
        Dialog.setProgress(6);

        if (scriptTable != null) {
            for (int scriptIndex = 0; scriptIndex < scriptTable.length; ++scriptIndex) {
                if (scriptTable[scriptIndex] != null) {
                    for (int rowIndex = 0; rowIndex < scriptTable[scriptIndex].length; ++rowIndex) {
                        scriptTable[scriptIndex][rowIndex] = null;
                    }
                    scriptTable[scriptIndex] = null;
                }
            }
            scriptTable = null;
        }

        if (currentScript != null) {
            for (int rowIndex = 0; rowIndex < currentScript.length; ++rowIndex) {
                currentScript[rowIndex] = null;
            }
            currentScript = null;
        }

        if (scriptLocks != null) {
            for (int idx = 0; idx < scriptLocks.length; ++idx) {
                scriptLocks[idx] = null;
            }
        }
        Dialog.setProgress(10);

        if (triggerTable != null) {
            for (int idx = 0; idx < triggerTable.length; ++idx) {
                triggerTable[idx] = null;
            }
            triggerTable = null;
        }

        if (triggerScripts != null) {
            for (int idx = 0; idx < triggerScripts.length; ++idx) {
                triggerScripts[idx] = null;
            }
            triggerScripts = null;
        }
        activeCode = null;

        if (codeStack != null) {
            for (int idx = 0; idx < codeStack.length; ++idx) {
                codeStack[idx] = null;
            }
            codeStack = null;
        }
        codePosStack = null;
        Dialog.setProgress(12);
        player = null;
    }

    /**
     * Reads the /evt resource as a short count followed by that many shorts, stored widened to int
     * in the static variables table. An IOException is only printed, and entries not yet read stay
     * 0.
     */
    public static void initialize() {
        try {
            // The resource is looked up through the String class, and the leading slash makes it
            // an absolute classpath path.
            DataInputStream ins = new DataInputStream("/evt"
                    .getClass().getResourceAsStream("/evt"));
            short tableSize = ins.readShort();
            variables = new int[tableSize];
            for (int index = 0; index < tableSize; ++index) {
                variables[index] = ins.readShort();
            }
            ins.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public abstract void update();

    /**
     * Order matters: the camera is settled and actors are collected before anything is drawn. Then
     * come the map and actors, the dialog overlay, the screen masks, and last the bars on top.
     */
    public void paint(Graphics g) {
        updateCamera();
        collectActors();
        paintMap(g);
        Dialog.paintOverlay(g, true, true);
        paintScreenMask(g);
        paintFade(g);
    }

    /**
     * Interleaves map layers with actor passes. Example: layers {2, 4} on a 7-layer map draws
     * layers 0 to 2, actors of side 0, layers 3 to 4, actors of side 1, then layers 5 to 6. A
     * boundary below the previous one draws no map for that pass but still paints its actors.
     */
    public void paintMap(Graphics g) {
        int previousLayer = 0;
        if (layers.length == 0) {
            if (map != null) {
                g.setColor(map.backgroundColor);
                g.fillRect(0, 0, viewWidth, viewHeight);
                if (map.simpleDraw) {
                    map.drawLayersSimple(g, 0, map.layerCount - 1);
                } else {
                    map.drawLayers(g, 0, map.layerCount - 1);
                }
            }
            paintActors(g, 0);
        } else {
            for (int i = 0; i < layers.length; ++i) {
                int currentLayer = layers[i];
                if ((map != null)
                        && (currentLayer >= previousLayer)) {
                    if (i == 0) {
                        g.setColor(map.backgroundColor);
                        g.fillRect(0, 0, viewWidth, viewHeight);
                    }

                    if ((fadeMask & 0x8) == 0) {
                        // Simple drawing is used only for the first band, the one loadDepend
                        // checked.
                        if ((map.simpleDraw) && (i == 0)) {
                            map.drawLayersSimple(g, previousLayer, currentLayer);
                        } else {
                            map.drawLayers(g, previousLayer, currentLayer);
                        }
                    }
                }
                paintActors(g, i);

                previousLayer = currentLayer + 1;
                // Actor 0 with terrainType 8 is drawn again after each pass, on top of that band.
                if ((null != actors)
                        && (null != actors[0])
                        && (8 == actors[0].terrainType)) {
                    actors[0].draw(g, cameraX, cameraY);
                }

            }
            // Layers above the last boundary are drawn over every actor.
            if ((map != null)
                    && ((fadeMask & 0x8) == 0)) {
                map.drawLayers(g, previousLayer, map.layerCount - 1);
            }
        }
    }

    /**
     * The first pass draws a rounded shadow 24 by 10 pixels under each actor of this side whose
     * flags carry 0x40, 0x200 or 0x80, starting 12 pixels left of and 7 above its position. The
     * second pass draws the actors in drawOrder order, so lower actors cover higher ones.
     */
    public void paintActors(Graphics g, int z) {
        int i;
        for (i = 0; i < drawCount; ++i) {
            Actor marker = drawOrder[i];
            if ((marker != null)
                    && (marker.side == z)
                    && ((((marker.flags & 0x40) != 0)
                    || ((marker.flags & 0x200) != 0)
                    || ((marker.flags & 0x80) != 0)))) {
                // The clip is reset to the fixed 240 by 320 screen before each shadow.
                g.setClip(0, 0, 240, 320);
                g.setColor(4342338);
                g.fillRoundRect(marker.posX - cameraX - 12,
                        marker.posY - cameraY - 7, 24, 10, 32, 10);
            }
        }

        for (i = 0; i < drawCount; ++i) {
            Actor actor = drawOrder[i];
            if ((actor != null)
                    && (actor.side == z)) {
                actor.draw(g, cameraX, cameraY);
            }
        }
    }

    public void paintFade(Graphics g) {
        if (fadeHeight <= 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, fadeHeight);
        g.fillRect(0, viewHeight - fadeHeight, viewWidth, fadeHeight);
    }

    /**
     * Slides the message banner in during frames 0 to 16, holds it for 17 to 33 and slides it out
     * for 34 to 50, then hides it; each call advances one frame. Example: messageTimer 5 puts the
     * banner top at 5*2-34 = -24, and 45 gives (50-45)*2-34 = -24 on the way out.
     */
    public void paintMessageAndPath(Graphics g) {
        if (messageShowing) {
            String msg = message;

            if (messageTimer < 17) {
                Dialog.drawBanner(g, null, msg,
                        0, messageTimer * 2 - 34, 240, 34, false);
            } else if (messageTimer > 33) {
                Dialog.drawBanner(g, null, msg,
                        0, (50 - messageTimer) * 2 - 34, 240, 34, false);
            } else {
                Dialog.drawBanner(g, null, msg,
                        0, 0, 240, 34, false);
            }

            ++messageTimer;
            if (messageTimer > 50) {
                messageShowing = false;
                messageTimer = 0;
            }
        }

        // The debug view reads map, mapImage and actors[0], so they must be loaded first.
        if (debugView) {
            Dialog.drawFrame(g, 0, 0, map.columns + 6,
                    map.rows + 6, true);
            g.drawImage(mapImage, 3, 3, 0);
            showHintForStep(variables[0]);
            ++blinkTick;
            for (int index = 0; index < pathCells.size(); ++index) {
                g.setColor(255);
                // The hinted cell switches colour every two calls: ticks with a remainder of 2 or
                // 3 modulo 4 use the second colour.
                if ((-1 != hintTarget)
                        && (index == hintTarget)
                        && ((blinkTick % 4 == 2)
                        || (blinkTick % 4 == 3))) {
                    g.setColor(65280);
                }
                g.drawRect(((int[]) pathCells.elementAt(index))[0] + 1,
                        ((int[]) pathCells.elementAt(index))[1] - 2,
                        2, 2);
            }
            g.setColor(16711680);
            // Pixel positions are divided by a fixed 16 to get the cell.
            g.drawRect(actors[0].posX / 16 + 1,
                    actors[0].posY / 16 + 1, 2, 2);
        }
    }

    /**
     * Maps a story step to a hint text and, from step 12 on, to the pathCells index the debug view
     * blinks; below 12, hintTarget keeps its previous value. Example: step 15 falls in the range
     * 14 to 15 and sets hintTarget to 7.
     */
    public void showHintForStep(int stepId) {
        String stepHint = "";

        if (stepId < 5) {
            stepHint = "去北边村长房间找幻史公想要的东西。";
        } else if ((stepId >= 5) && (stepId < 7)) {
            stepHint = "好好休息下，在城里转转吧。";
        } else if ((stepId >= 7) && (stepId < 8)) {
            stepHint = "回房间休息吧，房间在机关城左部，左上方房间。";
        } else if ((stepId >= 8) && (stepId < 12)) {
            stepHint = "出去看看发生了什么。";
        } else if ((stepId >= 12) && (stepId < 14)) {
            stepHint = "现在要赶快离开是非之地，穿过下方森林可以到上党郡。";

            hintTarget = 2;
        } else if ((stepId >= 14) && (stepId < 16)) {
            stepHint = "带胡媚去休息诊治吧，右边的村子平安郡似乎有良医。";

            hintTarget = 7;
        } else if ((stepId >= 16) && (stepId < 17)) {
            stepHint = "去右边的云中郡找平原君借渡河工具。";

            hintTarget = 5;
        } else if ((stepId >= 17) && (stepId < 19)) {
            stepHint = "去地图最北边的邯郸城找平原君。";

            hintTarget = 1;
        } else if ((stepId >= 19) && (stepId < 20)) {
            stepHint = "回云中郡找平原君借船。";

            hintTarget = 5;
        } else if ((stepId >= 20) && (stepId < 21)) {
            stepHint = "到达可以看到木头乌龟 出门坐船去寻找怪鸟尚付取蛋壳吧。";

            hintTarget = 8;
        } else if ((stepId >= 21) && (stepId < 22)) {
            stepHint = "回去地图左边的村子平安郡给李月贤治病。";

            hintTarget = 7;
        } else if ((stepId >= 22) && (stepId < 24)) {
            stepHint = "去右边的云中郡找平原君商量对策。";

            hintTarget = 5;
        } else if ((stepId >= 24) && (stepId < 25)) {
            stepHint = "最北方的地洞通向目的地燕国。";

            hintTarget = 0;
        } else if ((stepId >= 25) && (stepId < 26)) {
            stepHint = "去云中郡上面的塔找鬼谷子求教。";

            hintTarget = 2;
        } else if ((stepId >= 26) && (stepId < 27)) {
            stepHint = "选择勤路的话去地图四角的四个小房子里寻找兵家的四大弟子，选择财路的话立即可以获得破冰能力。";

            hintTarget = 2;
        } else if ((stepId >= 27) && (stepId < 28)) {
            stepHint = "现在北边的山洞里的冰可以破坏了，回去吧。";

            hintTarget = 0;
        } else if (stepId >= 28) {
            stepHint = "去燕国。";

            hintTarget = 0;
        }

    }

    /**
     * Does nothing until mapReady is set, then applies each fadeMask bit in turn, so several
     * effects can stack.
     */
    public void paintScreenMask(Graphics g) {
        if (!mapReady) {
            return;
        }

        if ((fadeMask & 0x1) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }

        if ((fadeMask & 0x2) != 0) {
            GameUtil.drawMaskEffect(g, cameraX, cameraY,
                    viewWidth, viewHeight, 0);
        }

        if ((fadeMask & 0x4) != 0) {
            GameUtil.drawShadeEffect(g, cameraX, cameraY,
                    viewWidth, viewHeight, 0);
        }
    }

    /**
     * Moves the camera toward the focus actor's centred target by at most cameraSpeed per axis,
     * unless cameraSnap or a cleared cameraFollow makes it jump there directly, then clamps the
     * result. Example: cameraX 100, target 130 and speed 8 reach 130 in four calls: 108, 116, 124,
     * 130.
     */
    public void updateCamera() {
        if (focusActor != null) {
            targetCameraX = focusActor.posX - (viewWidth >> 1);
            targetCameraY = focusActor.posY - (viewHeight >> 1);
        }

        if (cameraX < targetCameraX) {
            cameraX += cameraSpeed;

            if (cameraX > targetCameraX) {
                cameraX = targetCameraX;
            }
        }

        // Tested after the increase, but the clamp above stops at the target, so only one of the
        // two branches changes cameraX.
        if (cameraX > targetCameraX) {
            cameraX -= cameraSpeed;

            if (cameraX < targetCameraX) {
                cameraX = targetCameraX;
            }
        }

        if (cameraY < targetCameraY) {
            cameraY += cameraSpeed;

            if (cameraY > targetCameraY) {
                cameraY = targetCameraY;
            }
        }

        if (cameraY > targetCameraY) {
            cameraY -= cameraSpeed;

            if (cameraY < targetCameraY) {
                cameraY = targetCameraY;
            }
        }

        // With cameraFollow off, the stepping above is always overridden, so smooth movement shows
        // only while following.
        if ((cameraSnap)
                || (!cameraFollow)) {
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            cameraSnap = false;
        }

        clampCamera(cameraX, cameraY);
    }

    /**
     * Full frame update: map animation, the key and frame triggers, then three passes from the
     * last actor down over visible actors: move; exit hook and frame advance; and terrain update
     * for actors with any of six flag bits. Separate passes mean all visible actors move before
     * any advances a frame.
     */
    public void updateActors() {
        if (map != null) {
            map.tick();
        }

        runKeyPressTrigger();

        runFrameTrigger();
        int i;
        Actor actor;
        for (i = actorCount - 1; i >= 0; --i) {
            actor = actors[i];
            if (actor.visible) {
                actor.move();
            }
        }

        for (i = actorCount - 1; i >= 0; --i) {
            actor = actors[i];
            if (actor.visible) {
                actor.onExit();
                actor.advanceFrame();
            }
        }

        for (i = actorCount - 1; i >= 0; --i) {
            actor = actors[i];
            if ((actor.visible)
                    && ((((actor.flags & 0x2000) != 0)
                    || ((actor.flags & 0x400) != 0)
                    || ((actor.flags & 0x40) != 0)
                    || ((actor.flags & 0x800) != 0)
                    || ((actor.flags & 0x200) != 0)
                    || ((actor.flags & 0x80) != 0)))) {
                actor.updateTerrain();
            }
        }
    }

    /**
     * Lighter update for blocking waits: only map animation and frame advance for visible actors,
     * with no triggers, movement or terrain.
     */
    public void updateActorsLight() {
        if (map != null) {
            map.tick();
        }
        int i;
        Actor actor;
        for (i = actorCount - 1; i >= 0; --i) {
            actor = actors[i];
            if (actor.visible) {
                actor.advanceFrame();
            }
        }
    }

    /**
     * activeActors and drawOrder must each hold at least actorCount entries. Only actors with both
     * onScreen and visible set are collected.
     */
    public void collectActors() {
        activeCount = 0;
        int i;
        Actor actor;
        for (i = 0; i < actorCount; ++i) {
            actor = actors[i];
            if ((actor != null)
                    && (actor.onScreen) && (actor.visible)) {
                activeActors[(activeCount++)] = actor;
            }
        }

        // insertion sort by vertical position so lower actors are drawn last
        drawCount = 0;
        for (i = 0; i < activeCount; ++i) {
            actor = activeActors[i];
            // activeActors already passed the onScreen check, so in practice only active decides
            // here.
            if ((actor.onScreen)
                    && (actor.active)) {
                int insertPos;
                // Stops at the first slot whose posY is not below the new actor, so on equal posY
                // the newer actor goes first. Example: posY 50, 80, then 60 gives the order 50,
                // 60, 80.
                for (insertPos = 0;
                        (insertPos < drawCount)
                        && (drawOrder[insertPos].posY < actor.posY);
                        ++insertPos) {
                    ;
                }
                for (int j = drawCount; j > insertPos; --j) {
                    drawOrder[j] = drawOrder[(j - 1)];
                }
                drawOrder[insertPos] = actor;
                ++drawCount;
            }
        }
    }

    /**
     * Only one earlier focus is kept; a second call overwrites it.
     */
    public void setFocus(Actor actor) {
        previousFocus = focusActor;
        focusActor = actor;
    }

    public void setPlayer(Actor actor) {
        player = actor;
        setFocus(actor);
    }

    /**
     * Also hands the result to the map so its drawing origin matches the camera.
     */
    public void clampCamera(int x, int y) {
        cameraX = GameUtil.clamp(x, minCameraX, maxCameraX);
        cameraY = GameUtil.clamp(y, minCameraY, maxCameraY);
        if (map != null) {
            map.setView(cameraX, cameraY);
        }
    }

    /**
     * Searches from the end, so the most recently added match wins. With hiddenOnly, only actors
     * whose visible is false count; returns null when none match.
     */
    public Actor findActor(int id, boolean hiddenOnly) {
        Actor result = null;
        for (int i = actorCount - 1; i >= 0; --i) {
            if ((actors[i] != null)
                    && (actors[i].stateId == id)
                    && ((!hiddenOnly) || (!actors[i].visible))) {
                result = actors[i];
                break;
            }
        }
        return result;
    }

    /**
     * Makes the actor visible, active and on screen and starts the action. It keeps the old
     * position in lastX and lastY, moves the actor, then lets it react to the terrain there; a
     * null actor is ignored.
     */
    public void placeActor(Actor actor, int actionId, int x, int y) {
        if (actor == null) {
            return;
        }
        actor.visible = true;
        actor.active = true;
        actor.onScreen = true;
        actor.setAction(actionId, true);
        actor.lastX = actor.posX;
        actor.lastY = actor.posY;
        actor.posX = x;
        actor.posY = y;
        actor.tryEnterTerrain();
    }

    /**
     * An existing actor with the same stateId is reused only if its visible is false. Otherwise a
     * copy is appended, growing the array by 10 when full.
     */
    public Actor spawnActor(Actor proto, int actionId, int x, int y) {
        Actor actor = findActor(proto.stateId, true);
        if (actor == null) {
            actor = proto.copy();
            if (actors.length == actorCount) {
                // Grows by 10 slots and copies the existing actors over.
                Actor[] grown = new Actor[actorCount + 10];
                System.arraycopy(actors, 0, grown, 0, actors.length);
                actors = null;
                actors = grown;
            }
            // zone records the slot index of the new actor.
            actor.zone = ((short) actorCount);
            actors[actorCount] = actor;
            ++actorCount;
        }
        placeActor(actor, actionId, x, y);
        return actor;
    }

    /**
     * Plays cutscene scriptId synchronously. It places the actors, switches activeCode to the
     * matching scriptLocks entry and, when immediate, slides in the bars; then it plays one
     * keyframe time per loop, at least 100 ms apart, until row 0 ends. Afterwards it restores the
     * saved code position and the previous focus, and drops released keys.
     */
    public void runScript(boolean immediate, int scriptId) {
        Graphics g = game.getBufferGraphics();
        player.tryEnterTerrain();
        currentScript = scriptTable[scriptId];
        scriptIndex = 0;
        scriptDone = false;
        applyScriptSteps(currentScript);
        pushCode();
        activeCode = scriptLocks[scriptId];
        // Starting at 1 means element 0 of the lock code is never read.
        codePos = 1;
        if (immediate) {
            fadeIn(g);
        }
        // Clearing bit 0x8000 of row 0's actor index keeps playStep from skipping that row;
        // setVisible(false) is then called on that actor.
        currentScript[0][0] &= -32769;
        actors[currentScript[0][0]].setVisible(false);
        // The loop runs only while triggerStop is false, as it is inside a block started by
        // runTrigger.
        while ((!scriptDone) && (!triggerStop)) {
            // Each frame lasts at least 100 ms; GameUtil.idle is called until the deadline passes.
            long frameDeadline = System.currentTimeMillis() + 100L;
            playScript(currentScript, scriptIndex++);
            paint(g);
            game.flushFrame();
            while (frameDeadline > System.currentTimeMillis()) {
                GameUtil.idle();
            }
        }
        if (immediate) {
            fadeOut(g);
        }
        popCode();
        setFocus(previousFocus);
        GameCanvasBase.clearReleasedKeys();
    }

    /**
     * For every row, clears bit 0x8000 of the actor index and sets the actor to the first
     * keyframe's x, y and flags-and-action word; the first row's actor becomes the focus. Then one
     * frame is painted and shown.
     */
    public void applyScriptSteps(short[][] steps) {
        for (int i = 0; i < steps.length; ++i) {
            steps[i][0] &= -32769;
            Actor actor = actors[steps[i][0]];
            if (i == 0) {
                setFocus(actor);
            }
            actor.posX = steps[i][2];
            actor.posY = steps[i][3];
            actor.setAction(steps[i][4], true);
        }
        paint(game.getBufferGraphics());
        game.flushFrame();
    }

    /**
     * Grows the bars by 4 pixels per 60 ms frame up to viewHeight / 8. Example: viewHeight 320
     * gives a 40-pixel bar after 10 frames.
     */
    public void fadeIn(Graphics g) {
        fadeHeight = 0;
        while (fadeHeight < viewHeight / 8) {
            fadeHeight += 4;
            if (fadeHeight > viewHeight / 8) {
                fadeHeight = (viewHeight / 8);
            }
            paint(g);
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * Shrinks the bars by 4 pixels per frame from wherever fadeIn left them, stopping at 0.
     */
    public void fadeOut(Graphics g) {
        while (fadeHeight > 0) {
            fadeHeight -= 4;
            if (fadeHeight < 0) {
                fadeHeight = 0;
            }
            paint(g);
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * Advances map animation, then plays every row at the same time; only row 0 can end the script
     * or force a redraw.
     */
    public void playScript(short[][] script, int time) {
        if (map != null) {
            map.tick();
        }
        for (int i = 0; i < script.length; ++i) {
            playStep(script[i], time, i == 0);
        }
    }

    /**
     * Finds the keyframes around time: prev is the last whose start time is not above time, and
     * next is the first later one. Keyframe fields are time, x, y, a flags-and-action word and a
     * code marker; a row with bit 0x8000 in its actor index is skipped.
     */
    public void playStep(short[] step, int time, boolean first) {
        if ((step[0] & 0x8000) != 0) {
            return;
        }
        Actor actor = actors[step[0]];
        int prev = -1;
        int next = -1;

        // keyframes of five values each follow the actor index
        for (int i = 1; i < step.length; i += 5) {
            // Example: keyframe times 0, 10 and 20 with time 12 give prev at the 10 keyframe and
            // next at the 20 one.
            if (time < step[(i + 0)]) {
                next = i;
                break;
            }
            prev = i;
        }

        short flags = step[(prev + 3)];
        // Flag bits of the prev keyframe: 0x4000 hides the actor, 0x8000 deactivates it (otherwise
        // it is made active and on screen), 0x2000 mirrors and 0x1000 flips.
        if ((flags & 0x4000) != 0) {
            actor.visible = false;
        }

        if ((flags & 0x8000) != 0) {
            actor.active = false;
        } else {
            actor.active = true;
            actor.onScreen = true;
        }

        if ((flags & 0x2000) != 0) {
            actor.mirrored = true;
        } else {
            actor.mirrored = false;
        }

        if ((flags & 0x1000) != 0) {
            actor.flipped = true;
        } else {
            actor.flipped = false;
        }

        int nx = actor.posX;
        int ny = actor.posY;
        // Covers a share of the remaining distance each call, so the actor lands on next's x and y
        // at its time. Example: posX 100, target 140 and 4 ticks left give 110, then 120, 130 and
        // 140; the division truncates toward zero.
        if (next > 0) {
            nx += (step[(next + 1)] - nx)
                    / (step[(next + 0)] - time);

            ny += (step[(next + 2)] - ny)
                    / (step[(next + 0)] - time);
        }

        // The low byte of the flags word is the action, and the frame is the time since prev
        // started.
        actor.setActionFrame(step[(prev + 3)] & 0xFF,
                time - step[(prev + 0)]);
        actor.posX = nx;
        actor.posY = ny;

        // A non-negative code marker runs the next command in activeCode exactly once, on the tick
        // its keyframe starts. Two shorts are read, and the second is the command id.
        if ((step[(prev + 4)] > -1)
                && (time == step[(prev + 0)])) {
            short arg0 = activeCode[(codePos++)];
            short commandId = activeCode[(codePos++)];

            runCommand(commandId);
        }

        // When row 0 has no later keyframe, the script ends; when its next keyframe is at most one
        // tick after prev, the map is asked for a full redraw.
        if (first) {
            if (next < 0) {
                scriptDone = true;
            } else if (step[(next + 0)]
                    - step[(prev + 0)] <= 1) {
                map.forceRedraw = true;
            }
        }
    }

    /**
     * Runs every trigger block whose id list contains triggerId, each from position 0 of its code,
     * with the caller's position saved around it. A row listing the id twice runs twice; a null
     * triggerTable means the scene has no triggers.
     */
    public void runTrigger(int triggerId) {
        if (triggerTable == null) {
            return;
        }

        for (int i = 0; i < triggerTable.length; ++i) {
            for (int j = 0; j < triggerTable[i].length; ++j) {
                if (triggerId == triggerTable[i][j]) {
                    pushCode();
                    activeCode = triggerScripts[i];
                    codePos = 0;
                    triggerStop = false;
                    runBlock();
                    popCode();
                }
            }
        }
    }

    /**
     * Every push must be matched by popCode, or the depth keeps growing until the eight slots
     * overflow.
     */
    public void pushCode() {
        codeStack[stackDepth] = activeCode;
        codePosStack[stackDepth] = codePos;
        stackDepth = ((byte) (stackDepth + 1));
    }

    public void popCode() {
        stackDepth = ((byte) (stackDepth - 1));
        activeCode = codeStack[stackDepth];
        codePos = codePosStack[stackDepth];
    }

    /**
     * A block is a condition, a command count, then that many pairs of shorts whose second is the
     * command id. A false condition returns right after the condition is read, and a command that
     * sets triggerStop ends the remaining commands.
     */
    public void runBlock() {
        if (!evalCondition()) {
            return;
        }
        int count = activeCode[(codePos++)];

        for (int i = 0; (i < count) && (!triggerStop); ++i) {
            short arg0 = activeCode[(codePos++)];
            short commandId = activeCode[(codePos++)];
            runCommand(commandId);
        }
    }

    // type 0 compares two operands, type 1 needs all sub-conditions, any other type needs one
    public boolean evalCondition() {
        boolean and = true;
        int left = 0;
        int right = 0;
        int type = readSlot();
        if (type == 0) {
            left = readParam();
            // Operators 0 to 5 are ==, !=, <, >, <= and >=; any other operator gives false.
            // Example: the slots 0, 0, 5, 3, 0, 3 compare literal 5 > literal 3 and give true.
            int operator = readSlot();
            right = readParam();
            switch (operator) {
                case 0:
                    return left == right;
                case 1:
                    return left != right;
                case 2:
                    return left < right;
                case 3:
                    return left > right;
                case 4:
                    return left <= right;
                case 5:
                    return left >= right;
            }
            return false;
        }
        if (type == 1) {
            int count = readSlot();
            // Every sub-condition is read even after one fails, so codePos always ends past the
            // whole group.
            for (int i = 0; i < count; ++i) {
                boolean result = evalCondition();
                if (!result) {
                    and = false;
                }
            }
            return and;
        }

        and = false;
        int count = readSlot();
        // No early exit here either, which keeps codePos past the whole group.
        for (int i = 0; i < count; ++i) {
            boolean result = evalCondition();
            if (result) {
                and = true;
            }
        }
        return and;
    }

    /**
     * Reads the next short and advances codePos; every code reader shares this one cursor.
     */
    public int readSlot() {
        return activeCode[(codePos++)];
    }

    /**
     * True only for a parameter equal to 1.
     */
    public boolean readFlagParam() {
        return readParam() == 1;
    }

    /**
     * Source 0 is a literal, 1 a scene variable and 2 a variables entry. An unknown source falls
     * back to a literal.
     */
    public int readValue(int sourceType, int value) {
        switch (sourceType) {
            case 0:
                return value;
            case 1:
                return getVariable(value);
            case 2:
                // variables must have been loaded by initialize first.
                return variables[value];
        }
        return value;
    }

    /**
     * Each parameter takes two slots, source then value; Java evaluates arguments left to right,
     * so the source is read first.
     */
    public int readParam() {
        return readValue(readSlot(), readSlot());
    }

    /**
     * Indexes 0 to 9 are the scene variables, 10 to 23 report whether key bit index - 10 was just
     * pressed, 24 and 25 return 240 and 320, and 26 to 29 return 0. Any other index is returned as
     * is. Example: index 12 tests key bit 1 << 2 = 4.
     */
    public int getVariable(int index) {
        switch (index) {
            case 0:
                return variable0;
            case 1:
                return variable1;
            case 2:
                return variable2;
            case 3:
                return variable3;
            case 4:
                return variable4;
            case 5:
                return variable5;
            case 6:
                return variable6;
            case 7:
                return variable7;
            case 8:
                return variable8;
            case 9:
                return variable9;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // key state bits start at index 10
                if (GameCanvasBase.isKeyJustPressed(1 << index - 10)) {
                    return 1;
                }
                return 0;
            case 24:
                return 240;
            case 25:
                return 320;
            case 26:
                return 0;
            case 27:
                return 0;
            case 28:
                return 0;
            case 29:
                return 0;
        }
        return index;
    }

    /**
     * Moves codePos forward by count shorts without running anything.
     */
    public void skipCommand(int count) {
        codePos += count;
    }

    /**
     * Skips one slot, reads an entry count, then for each entry reads a length and skips half of
     * it; a stored 6 skips 3 shorts.
     */
    public void skipBlock() {
        readSlot();
        int count = readSlot();

        for (int i = 0; i < count; ++i) {
            int skipCount = readSlot();
            skipCommand(skipCount >> 1);
        }
    }

    /**
     * Does nothing in this class; subclasses give each command id its effect. runBlock, playStep
     * and enterScene call it.
     */
    public void runCommand(int commandId) {
    }

    /**
     * Operators 0 to 3 are +, -, * and /, and any other adds. Division truncates toward zero, and
     * a right of 0 with operator 3 throws ArithmeticException.
     */
    public int calc(int left, int operator, int right) {
        switch (operator) {
            case 0:
                return left + right;
            case 1:
                return left - right;
            case 2:
                return left * right;
            case 3:
                return left / right;
        }
        return left + right;
    }

    /**
     * Blocks while actor.getFlag(32768) is true, moving the actor and rendering a frame every 60
     * ms; it returns only once the flag clears.
     */
    public void waitUntilMoved(Actor actor) {
        while (actor.getFlag(32768)) {
            actor.move();
            updateActorsLight();
            paint(game.getBufferGraphics());
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * Clears the focus, then moves targetCameraX and targetCameraY toward the spot that centres
     * the view on (x, y), by speed per axis each 60 ms frame, while updateCamera inside paint
     * carries the camera along. speed must be positive whenever the goal differs from the current
     * target. Example: 100 to 130 at speed 8 goes 108, 116, 124, 130.
     */
    public void moveCameraTo(int x, int y, int speed) {
        boolean done = false;
        setFocus(null);
        int toX = x - viewWidth / 2;
        int toY = y - viewHeight / 2;
        while (!done) {
            if (targetCameraX < toX) {
                targetCameraX += speed;
                if (targetCameraX > toX) {
                    targetCameraX = toX;
                }
            }

            if (targetCameraX > toX) {
                targetCameraX -= speed;
                if (targetCameraX < toX) {
                    targetCameraX = toX;
                }
            }

            if (targetCameraY < toY) {
                targetCameraY += speed;
                if (targetCameraY > toY) {
                    targetCameraY = toY;
                }
            }

            if (targetCameraY > toY) {
                targetCameraY -= speed;
                if (targetCameraY < toY) {
                    targetCameraY = toY;
                }
            }

            // The frame that reaches the goal is still rendered before the loop ends, so at least
            // one frame is drawn.
            if ((targetCameraX == toX)
                    && (targetCameraY == toY)) {
                done = true;
            }
            updateActorsLight();
            paint(game.getBufferGraphics());
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * Renders a frame every 60 ms until the actor's animEnded is set.
     */
    public void waitForActor(Actor actor) {
        while (!actor.animEnded) {
            updateActorsLight();
            paint(game.getBufferGraphics());
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * A negative actorId or an empty slot shows the talk box with no portrait.
     */
    public void showDialog(int actorId, int actorAction, String name, String text) {
        if ((actorId >= 0)
                && (actors[actorId] != null)) {
            // Actors left without an anim by reloadSprites get their sprite image loaded for this
            // talk only.
            boolean loadedHere = null == actors[actorId].anim;
            if (loadedHere) {
                System.out.println("dialog head m_animId: " + actors[actorId].stateId);
                sprites[actors[actorId].stateId].loadImage();
                actors[actorId].anim = sprites[actors[actorId].stateId];
            }

            actors[actorId].loops = false;
            actors[actorId].setAction(actorAction, true);
            // The box spans the 240-pixel width at the bottom of the 320-pixel screen, with
            // Dialog.boxHeight as its height.
            Dialog.showTalk(game.getBufferGraphics(), name, text,
                    100, actors[actorId], 0, 320 - Dialog.boxHeight, 240,
                    Dialog.boxHeight, false);
            // After the talk an animation loaded here is unloaded and cleared again.
            if (loadedHere) {
                actors[actorId].anim.unloadImage();
                actors[actorId].anim = null;
            }
        } else {
            Dialog.showTalk(game.getBufferGraphics(), name,
                    text, 100, null, 0, 320 - Dialog.boxHeight, 240,
                    Dialog.boxHeight, false);
        }
    }

    /**
     * Flashes the screen twice: one black frame, then one in colorFor(colorId).
     */
    public void showText(int textId, int colorId) {
        flashScreen(game.getBufferGraphics(), 2, colorId);
    }

    /**
     * Even passes fill black and odd passes the chosen colour, each held 60 ms with the bars on
     * top. Example: count 2 shows black, then the colour.
     */
    public void flashScreen(Graphics g, int count, int colorId) {
        for (int i = 0; i < count; ++i) {
            g.setColor((i & 0x1) == 0 ? 0
                    : colorFor(colorId));

            g.fillRect(0, 0, viewWidth, viewHeight);
            paintFade(g);
            game.flushFrame();
            GameMIDlet.sleep(60L);
        }
    }

    /**
     * Plays a full-screen transition. With enter true it repaints the scene under a cover that
     * opens; with enter false it draws a black cover that closes over the last frame. Entering
     * first clears fadeMask bit 0x1, and leaving ends by setting mapReady and that bit, so
     * paintScreenMask then blacks out the view.
     */
    public void runTransition(boolean enter, int type) {
        int transitionType = type;
        Graphics g = game.getBufferGraphics();
        if (enter) {
            fadeMask &= -2;
        }
        // Types 0 and 5 are played as type 1.
        if ((0 == transitionType)
                || (5 == transitionType)) {
            transitionType = 1;
        }

        int maxTicks;
        int alpha;
        int black;
        int selected;
        if (0 == transitionType) {
            maxTicks = 16;
            int ticks = maxTicks;
            alpha = 0;

            while (ticks-- > 0) {
                if (enter) {
                    paint(g);
                }
                // Alpha for the black fill goes into the top byte: entering runs from 255 down to
                // 15 and leaving from 15 up to 255. Example: leaving with ticks 7 gives 255*9/16 =
                // 143.
                alpha = 255 * (enter == true ? ticks + 1
                        : maxTicks - ticks) / maxTicks << 24;

                fillTinted(g, 0, 0, 240, 320, alpha);
                paintFade(g);
                game.flushFrame();
                GameMIDlet.sleep(60L);
            }
        } else if (1 == transitionType) {
            maxTicks = 20;
            int ticks = maxTicks;
            black = 0;
            int halfX = 120;
            int halfY = 160;
            int eachX = 0;
            int eachY = 0;

            while (ticks-- > 0) {
                if (enter) {
                    paint(g);
                }
                // Four black quarters slide in from the corners, each moved outward by
                // 240/selected - 12 and 320/selected - 16. Example: selected 20 gives an offset of
                // 0, fully closed, and selected 1 gives 228 and 304, fully open.
                selected = enter == true ? ticks + 1
                        : maxTicks - ticks;
                eachX = 240 / selected - 12;
                eachY = 320 / selected - 16;
                g.setColor(0);
                g.fillRect(0 - eachX, 0 - eachY, halfX, halfY);
                g.fillRect(halfX + eachX, 0 - eachY, halfX, halfY);
                g.fillRect(0 - eachX, halfY + eachY, halfX, halfY);
                g.fillRect(halfX + eachX, halfY + eachY, halfX, halfY);
                paintFade(g);
                game.flushFrame();
                GameMIDlet.sleep(60L);
            }
        } else if (2 == transitionType) {
            maxTicks = 20;
            int ticks = maxTicks;
            black = 0;
            int stepX = 13;
            int rowHeight = 17;
            while (ticks-- > 0) {
                if (enter) {
                    paint(g);
                }

                // Twenty rows 17 pixels high slide in from alternating sides, 13 pixels per step.
                // At selected 20, even rows start at x 20 and odd rows at -20, covering the width;
                // entering uses ticks - 2, so it runs from 17 down to -2.
                selected = enter == true ? ticks - 2
                        : maxTicks - ticks;
                g.setColor(0);
                for (int row = 0; row < 20; ++row) {
                    if (row % 2 == 0) {
                        g.fillRect(-240 + selected * stepX,
                                rowHeight * row, 240, rowHeight);
                    } else {
                        g.fillRect(240 - selected * stepX,
                                rowHeight * row, 240, rowHeight);
                    }
                }
                paintFade(g);
                game.flushFrame();
                GameMIDlet.sleep(60L);
            }
        } else if (3 == transitionType) {
            maxTicks = 360;
            int segment = 8;
            int totalSteps = maxTicks * segment;
            int remaining = totalSteps;
            black = 0;
            while (remaining > 0) {
                if (enter) {
                    paint(g);
                }
                // Eight concentric pies, pie i with side 60*i, each starting once selected passes
                // i*360 and sweeping 405 degrees per 360 units. Example: selected 500 gives pie 1
                // an arc of 140*405/360 = 157; remaining drops by 100 a frame, so 2880 takes 29
                // frames.
                selected = enter == true ? remaining + 1
                        : totalSteps - remaining;
                g.setColor(0);
                for (int i = 0; i < segment; ++i) {
                    if (selected > i * 360) {
                        int startAngle = 45;
                        int arcAngle = (selected - i * 360) * 405 / 360;
                        fillPie(g, 120, 160, 60 * i, startAngle, arcAngle);
                    }
                }
                remaining -= 100;
                paintFade(g);
                game.flushFrame();
                GameMIDlet.sleep(60L);
            }
        } else if (4 == transitionType) {
            maxTicks = 60;

            int columns = 40;
            int blockWidth = 7;
            int strips = maxTicks;
            black = 0;
            Vector remainingStrips = new Vector(columns);
            boolean[] filled = new boolean[columns];
            for (int i = 0; i < filled.length; ++i) {
                if (enter) {
                    filled[i] = true;
                }
                remainingStrips.addElement(new Integer(i));
            }

            while (strips-- > 0) {
                if (enter) {
                    paint(g);
                }
                selected = enter == true ? strips + 1
                        : maxTicks - strips;
                g.setColor(0);
                // Forty columns 7 pixels wide change one per 20 ms frame over 60 frames: entering
                // starts all filled and clears them, while leaving fills them. A picked position
                // above 0 sets that column and removes it from the pool; position 0 sets column 0
                // and leaves the pool unchanged.
                int index = GameUtil.random(remainingStrips.size() - 1);
                if (0 < index) {
                    filled[((Integer) remainingStrips.elementAt(index)).intValue()] = !enter;
                    remainingStrips.removeElementAt(index);
                }
                if (0 == index) {
                    filled[0] = !enter;
                }
                for (int i = 0; i < columns; ++i) {
                    if (filled[i]) {
                        g.fillRect(i * blockWidth, 0, blockWidth, 320);
                    }

                }

                paintFade(g);
                game.flushFrame();
                GameMIDlet.sleep(20L);
            }
        }
        if (!enter) {
            mapReady = true;
            fadeMask |= 1;
        }
    }

    /**
     * Fills a pie in a square of side radius centred on (centerX, centerY); fillArc takes angles
     * in degrees, counter-clockwise from three o'clock.
     */
    public static final void fillPie(Graphics g, int centerX, int centerY, int radius, int startAngle, int arcAngle) {
        g.fillArc(centerX - radius / 2, centerY - radius / 2, radius, radius, startAngle, arcAngle);
    }

    /**
     * Fills a rectangle with one ARGB value. A fully opaque value uses a plain fillRect, a fully
     * transparent one draws nothing, and any other alpha blends through drawRGB from a buffer the
     * size of the area.
     */
    public static final void fillTinted(Graphics g, int x, int y, int width, int height, int argb) {
        if ((width <= 0)
                || (height <= 0)) {
            return;
        }

        if ((argb & 0xFF000000) == -16777216) {
            g.setColor(argb);
            g.fillRect(x, y, width, height);
            return;
        } else if ((argb & 0xFF000000) == 0) {
            return;
        }

        // fill the buffer by doubling the copied range each pass
        int[] buffer = new int[width * height];
        buffer[0] = argb;
        int offset = 1;
        // Example: 10 entries copy blocks of 1, 2, 4 and then the last 2, filling offsets 1 to 9
        // in four copies.
        while (offset < buffer.length) {
            int block = offset;
            if (offset + block > buffer.length) {
                block = buffer.length - offset;
            }

            System.arraycopy(buffer, 0, buffer, offset, block);
            offset += block;
        }

        g.drawRGB(buffer, 0, width, x, y, width, height, true);
    }

    /**
     * Values 0 and 1 give two fixed colours; 2 and any other value give 0.
     */
    public int colorFor(int value) {
        if (value == 0) {
            return 16777215;
        }
        if (value == 1) {
            return 16711680;
        }
        if (value == 2) {
            return 0;
        }
        return 0;
    }

    /**
     * Reloads the images, then fires trigger 0.
     */
    public void startScene() {
        reloadSprites();
        runTrigger(0);
    }

    /**
     * Shows the current buffer once, fires trigger 1, then runs the ACTION_SHOW_MAP_NAME command
     * through runCommand.
     */
    public void enterScene() {
        GameCanvasBase canvas = game;
        canvas.getBufferGraphics();
        canvas.flushFrame();
        runTrigger(1);
        runCommand(GameScene.ACTION_SHOW_MAP_NAME);
    }

    /**
     * Fires trigger 2, then plays an exit transition of the type GameUtil.random(4) returns.
     */
    public void leaveScene() {
        runTrigger(2);
        runTransition(false, GameUtil.random(4));
    }

    /**
     * Trigger 8 fires on frames in which any key was just pressed.
     */
    public void runKeyPressTrigger() {
        if (GameCanvasBase.isAnyKeyJustPressed()) {
            runTrigger(8);
        }
    }

    /**
     * Called by updateActors on each full update and fires trigger 3.
     */
    public void runFrameTrigger() {
        runTrigger(3);
    }
}
