/*
 * Models a scene object that is loaded from a binary record, moved by its velocity each update,
 * kept out of blocking terrain tiles and drawn as the current frame of its animation. The scene in
 * world supplies the camera, the map's terrain cells, the player reference and the event fields
 * that hide and deactivate triggers read. A typical update calls move first, which saves
 * lastX/lastY, then updateTerrain or resolveTileCollision, then advanceFrame, and finally draw.
 * collidesWithLast and alignBesidePlayer depend on move having saved the previous position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An entity in the game world: a visible sprite with bounding boxes,
 * velocity and a terrain type.
 *
 * <p>An actor owns an {@link Animation} (which holds the decoded frame
 * sequences) and draws the current frame at a world position adjusted by
 * the scene's camera. It also tracks which terrain it is on / in
 * ({@link #terrainType}, {@link #side}) and exposes bounding-box
 * collision helpers.</p>
 *
 * <p>Several two-argument methods follow the convention
 * {@code collides*(Actor, boolean ignoreTerrain)}: when the flag is
 * {@code true} the terrain comparison is skipped and the call returns
 * {@code true} as soon as the boxes overlap; otherwise the boxes must
 * overlap <em>and</em> the two actors must share the same
 * {@link #terrainType}.</p>
 */
public class Actor {
    public BaseScene world;     // the scene this actor lives in
    public short stateId;       // parsed state id
    public short zone;          // zone id, reported with events
    public Animation anim;      // decoded art + frame sequences

    public int actionId;        // current sequence index (animation)
    public int prevActionId;    // previous sequence index
    public int frameIndex;      // index into the current sequence
    public int frameImage;      // sprite-frame image index to draw
    public int frameTicks;      // ticks spent on the current frame
    public boolean loops = true;    // restart the sequence at the end
    public boolean animEnded;       // true once the sequence reached its end

    public int side;          // last terrain value in the range 1-4
    public int terrainType;      // current terrain bitmap value
    public int prevTerrainType;      // bitmap value in the previous update
    public int flags;            // behaviour flags bitfield

    public boolean mirrored;    // FLAG 0: flip horizontally
    public boolean flipped;     // FLAG 1: flip vertically
    public boolean active = true;       // FLAG 3
    public boolean visible;      // FLAG 2
    public boolean stopAtEnd;   // FLAG 6: calls setVisible(false) when the sequence ends
    public boolean onScreen = true; // last computed camera-relative visibility

    public short[] bounds = new short[0];   // bounding box {l,t,r,b}
    public short[] collisionBox = new short[0]; // second box {l,t,r,b}, also used for visibility
    public short[] attributes = new short[0];   // per-object values

    public int posX;    // world X position
    public int posY;    // world Y position
    public int lastX;   // previous-frame X (used for swept tests)
    public int lastY;   // previous-frame Y
    public int targetX; // destination X while moving toward a target
    public int targetY; // destination Y while moving toward a target
    public int climbStep; // vertical step applied on slope tiles
    public int velX;    // horizontal velocity (px/frame)
    public int velY;    // vertical velocity (px/frame)

    /**
     * Leaves world null, so setActive(false), setVisible(false) and anything that reads the map
     * would fail until world is set; copyOf fills it in from its source.
     */
    public Actor() {
    }

    // this.anim = animation, visible = false, active = false
    public Actor(Animation animation) {
        anim = animation;
        visible = false;
        active = false;
    }

    /**
     * If the Animation constructor throws, the exception is printed and anim stays null; draw and
     * advanceFrame tolerate that, and setAction catches the resulting exception.
     */
    public Actor(String imageFile, int paletteIndex, boolean loadNow, int cacheMode) {
        try {
            anim = new Animation(imageFile, paletteIndex, loadNow, cacheMode);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        visible = false;
        active = false;
    }

    /**
     * This is the only constructor that sets world, and it keeps the field defaults active = true,
     * visible = false and loops = true.
     */
    public Actor(BaseScene world) {
        this.world = world;
    }

    /**
     * The record is read in a fixed order: unsigned state byte, unsigned action byte, signed side
     * byte, int flags, position shorts, four bounds shorts, four collision-box shorts, a signed
     * count byte, then that many attribute shorts.
     */
    public void load(DataInputStream in)
            throws IOException {
        stateId = (short) in.readUnsignedByte();
        actionId = in.readUnsignedByte();
        side = in.readByte();
        // The whole flag word stays in flags, and the bit values 1, 2, 4, 8 and 256 are also
        // copied into the matching booleans.
        flags = in.readInt();
        mirrored = (flags & 1) != 0;
        flipped = (flags & 2) != 0;
        visible = (flags & 4) != 0;
        active = (flags & 8) != 0;
        stopAtEnd = (flags & 256) != 0;
        posX = in.readShort();
        posY = in.readShort();
        // Width and height on disk become right and bottom offsets from the position; for example,
        // left -8 with width 16 gives a right offset of 8.
        bounds = new short[4];
        bounds[0] = in.readShort();
        bounds[1] = in.readShort();
        bounds[2] = in.readShort();
        bounds[2] += bounds[0];
        bounds[3] = in.readShort();
        bounds[3] += bounds[1];

        collisionBox = new short[4];
        collisionBox[0] = in.readShort();      // left
        collisionBox[1] = in.readShort();      // top
        collisionBox[2] = in.readShort();      // width
        collisionBox[2] += collisionBox[0];   // right
        collisionBox[3] = in.readShort();      // height
        collisionBox[3] += collisionBox[1];   // bottom

        // With a count of 0, the empty array from the field initializer is kept, so getAttribute
        // returns -1 for every index.
        int attributeCount = in.readByte();
        if (attributeCount != 0) {
            attributes = new short[attributeCount];
            for (int j = 0; j < attributeCount; j++) {
                attributes[j] = in.readShort();
            }
        }
    }

    public Actor copy() {
        return copyOf(this);
    }

    /**
     * The new actor shares the same Animation object as the source, so calling release on either
     * one clears the art for both. The box and attribute arrays are copied into fresh arrays, so
     * later edits to one actor's boxes or attributes do not affect the other.
     */
    public Actor copyOf(Actor source) {
        Actor result = new Actor();
        result.world = source.world;
        result.stateId = source.stateId;
        result.anim = source.anim;
        result.actionId = source.actionId;
        result.prevActionId = source.prevActionId;
        result.frameIndex = source.frameIndex;
        result.frameImage = source.frameImage;
        result.frameTicks = source.frameTicks;
        result.loops = source.loops;
        result.animEnded = source.animEnded;
        result.side = source.side;
        result.terrainType = source.terrainType;
        result.flags = source.flags;
        result.mirrored = source.mirrored;
        result.flipped = source.flipped;
        result.active = source.active;
        result.visible = source.visible;
        result.onScreen = source.onScreen;
        result.stopAtEnd = source.stopAtEnd;
        result.posX = source.posX;
        result.posY = source.posY;
        result.velX = source.velX;
        result.velY = source.velY;
        result.bounds = new short[source.bounds.length];
        System.arraycopy(source.bounds, 0, result.bounds, 0, source.bounds.length);
        result.collisionBox = new short[source.collisionBox.length];
        System.arraycopy(source.collisionBox, 0, result.collisionBox, 0, source.collisionBox.length);
        result.attributes = new short[source.attributes.length];
        System.arraycopy(source.attributes, 0, result.attributes, 0, source.attributes.length);
        return result;
    }

    /**
     * After this call the box arrays are null, so move, the collision tests and
     * resolveTileCollision must not run on this actor again.
     */
    public void release() {
        if (anim != null) {
            anim.clear();
            anim = null;
        }
        bounds = null;
        collisionBox = null;
        attributes = null;
    }

    /**
     * Indices 2 and 3 go through setVisible and setActive, so clearing them fires triggers 11 and
     * 10. Indices other than 0, 1, 2, 3 and 6 set or clear bit (1 << index) in flags; Java masks
     * the shift to its low five bits. For example, index 5 sets 0x20, which advanceFrame tests
     * before firing event 9.
     */
    public void setFlag(int index, boolean value) {
        if (index == 0) {
            mirrored = value;
        } else if (index == 1) {
            flipped = value;
        } else if (index == 2) {
            setVisible(value);
        } else if (index == 3) {
            setActive(value);
        } else if (index == 6) {
            stopAtEnd = value;
        } else if (value) {
            flags |= 1 << index;
        } else {
            flags &= ~(1 << index);
        }
    }

    /**
     * Indices 0, 1, 2, 3 and 6 are answered from the booleans, not from the flag word, so those
     * bits in flags can disagree with what this method returns.
     */
    public boolean getFlag(int index) {
        if (index == 0) {
            return mirrored;
        }
        if (index == 1) {
            return flipped;
        }
        if (index == 2) {
            return visible;
        }
        if (index == 3) {
            return active;
        }
        if (index == 6) {
            return stopAtEnd;
        }
        return (flags & 1 << index) != 0;
    }

    /**
     * The scene's event fields are written before runTrigger(10), so the trigger can tell which
     * actor was deactivated. Activating fires nothing.
     */
    public void setActive(boolean value) {
        active = value;
        if (!value) {
            world.eventStateId = stateId;
            world.eventZone = zone;
            world.eventActionId = actionId;
            world.runTrigger(10);
        }
    }

    /**
     * Clearing visible fires event 11. Setting it fires nothing.
     */
    public void setVisible(boolean value) {
        visible = value;
        if (!value) {
            world.eventStateId = stateId;
            world.eventZone = zone;
            world.eventActionId = actionId;
            world.runTrigger(11);
        }
    }

    /**
     * An index past the end is silently ignored. The value is cut to a short, so 70000 is stored
     * as 4464.
     */
    public void setAttribute(int index, int value) {
        if (index >= attributes.length) {
            return;
        }
        attributes[index] = (short) value;
    }

    /**
     * A stored -1 cannot be told apart from an index past the end.
     */
    public short getAttribute(int index) {
        if (index >= attributes.length) {
            return -1;
        }
        return attributes[index];
    }

    /**
     * Sets the fields directly, so unlike setVisible and setActive no triggers fire.
     */
    public void reset() {
        visible = false;
        active = false;
        onScreen = false;
    }

    /**
     * Without force, asking for the current action does nothing, so the running sequence keeps its
     * place.
     */
    public void setAction(int action, boolean force) {
        try {
            if ((force) || (actionId != action)) {
                prevActionId = actionId;
                actionId = action;
                frameIndex = 0;
                // A negative action is only logged; frameImage keeps its old value while actionId
                // is negative.
                if (actionId < 0) {
                    GameUtil.log(new StringBuffer().append("ERROR: actionIDNow < 0 ").append(actionId).toString());
                } else if (actionId < anim.sequences.length) {
                    frameImage = (anim.sequences[actionId][0] & 0x3FF);
                } else {
                    frameImage = (anim.sequences[(actionId % anim.sequences.length)][0] & 0x3FF);
                    GameUtil.log(new StringBuffer().append("ERROR ON SETACTION     actionIDNow").append(actionId).append(" anim.imageFile ").append(anim.imageName).toString());
                }
                // Starting at -1 means the first advanceFrame call brings the counter to 0, so the
                // first frame gets its full duration.
                frameTicks = -1;
                animEnded = false;
            }
        } catch (Exception exception) {
            // Any exception, such as a null anim, is caught here and logged with zone:stateId, and
            // the method returns normally.
            System.out.println(new StringBuffer().append(zone).append(":").append(stateId).toString());
            exception.printStackTrace();
        }
    }

    public void setFrame(int frame) {
        // The frame wraps around the sequence length, so frame 5 in a 3-entry sequence selects
        // index 2. Unlike setAction, the tick counter restarts at 0.
        frame %= anim.sequences[actionId].length;
        frameIndex = frame;
        frameImage = (anim.sequences[actionId][frame] & 0x3FF);
        frameTicks = 0;
    }

    public void setActionFrame(int action, int frame) {
        // Forcing the action restarts the sequence even if it is already running, before the jump
        // to the requested frame.
        setAction(action, true);
        setFrame(frame);
    }

    /**
     * Counts ticks on the current entry until they reach its duration in the bits above bit 9. It
     * then advances, and the low 10 bits select the image. At sequence end, flag 0x20 fires event
     * 9 and stopAtEnd calls setVisible(false). Looping restarts at 0; otherwise the actor holds the
     * last frame. A duration of 0 advances on every call.
     */
    public void advanceFrame() {
        // Ticks are counted even when anim is null.
        frameTicks += 1;
        if (anim == null) {
            return;
        }
        if (frameIndex < anim.sequences[actionId].length) {
            // the upper bits of a sequence entry hold the frame duration in ticks
            if (frameTicks < ((anim.sequences[actionId][frameIndex] & 0xFFFF) >> 10)) {
                return;
            }
            frameIndex += 1;
            if (frameIndex >= anim.sequences[actionId].length) {
                animEnded = true;
                // 0x20 is the bit that setFlag(5, true) sets.
                if ((flags & 0x20) != 0) {
                    world.eventStateId = stateId;
                    world.eventZone = zone;
                    world.eventActionId = actionId;
                    world.runTrigger(9);
                }
                // animEnded is already true at this point, so only stopAtEnd decides;
                // setVisible(false) then fires event 11 after event 9.
                if ((stopAtEnd) && (animEnded)) {
                    setVisible(false);
                }
                if (loops) {
                    frameIndex = 0;
                } else {
                    // Holding the last frame keeps frameIndex below the length, so each time that
                    // frame's duration elapses the end handling runs again and repeats event 9 and
                    // the hide.
                    frameIndex -= 1;
                }
            }
            frameImage = (anim.sequences[actionId][frameIndex] & 0x3FF);
            frameTicks = 0;
        }
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        // The parameters are reused as screen coordinates, meaning the world position minus the
        // camera.
        cameraX = posX - cameraX;
        cameraY = posY - cameraY;
        if (null != anim) {
            anim.drawFrame(graphics, cameraX, cameraY, mirrored, flipped, frameImage);
        }
    }

    public void move() {
        // The pre-move position is saved first; collidesWithLast and alignBesidePlayer compare
        // against it.
        lastX = posX;
        lastY = posY;
        posX += velX;
        posY += velY;
        if (this == world.player) {
            // Only the player is kept inside the map, with its bounds fully on the map; for
            // example, bounds -8..8 on a 320-pixel-wide map keep posX within 8..312.
            posX = GameUtil.clamp(posX, 0 - bounds[0], world.mapPixelWidth - bounds[2]);
            posY = GameUtil.clamp(posY, 0 - bounds[1], world.mapPixelHeight - bounds[3]);
        }
        if (getFlag(32768)) {
            // Once the remaining distance on an axis is no more than one velocity step, the actor
            // snaps onto the target on that axis. When both axes match, it stops and clears the
            // flag.
            if (Math.abs(posX - targetX) <= Math.abs(velX)) {
                posX = targetX;
            }
            if (Math.abs(posY - targetY) <= Math.abs(velY)) {
                posY = targetY;
            }
            if ((posX == targetX) && (posY == targetY)) {
                velX = 0;
                velY = 0;
                setFlag(32768, false);
            }
        }
        // Visibility uses collisionBox, not bounds, and counts edges that touch the camera
        // rectangle as visible.
        onScreen = ((posX + collisionBox[2] >= world.cameraX) && (posX + collisionBox[0] <= world.cameraX + world.viewWidth) && (posY + collisionBox[3] >= world.cameraY) && (posY + collisionBox[1] <= world.cameraY + world.viewHeight));
    }

    public void updateTerrain() {
        // Terrain 8 is never left through this method; only tryEnterTerrain or a direct assignment
        // changes it.
        if (terrainType == 8) {
            return;
        }
        int terrain = terrainAt(posX, posY);
        // A result of -1, from outside the map or a cell of 15, leaves terrainType and
        // prevTerrainType unchanged.
        if ((terrain >= 0) && (terrainType != terrain)) {
            prevTerrainType = terrainType;
            terrainType = terrain;
        }
        if ((terrain > 0) && (terrain < 5)) {
            side = terrain;
        }
    }

    public boolean collidesWith(Actor other, boolean ignoreTerrain) {
        if (other == null) {
            return false;
        }
        // This test uses both actors' bounds at their current positions.
        boolean overlap = GameUtil.rectsOverlap(posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], other.posX + other.bounds[0], other.posY + other.bounds[1], other.posX + other.bounds[2], other.posY + other.bounds[3]);
        if (ignoreTerrain) {
            return overlap;
        }
        return (terrainType == other.terrainType) && (overlap);
    }

    public boolean collidesWithMoved(Actor other, boolean ignoreTerrain) {
        if (other == null) {
            return false;
        }
        // The test predicts where both actors will be after one step by adding each one's
        // velocity, without moving them.
        boolean overlap = GameUtil.rectsOverlap(posX + bounds[0] + velX, posY + bounds[1] + velY, posX + bounds[2] + velX, posY + bounds[3] + velY, other.posX + other.bounds[0] + other.velX, other.posY + other.bounds[1] + other.velY, other.posX + other.bounds[2] + other.velX, other.posY + other.bounds[3] + other.velY);
        if (ignoreTerrain) {
            return overlap;
        }
        return (terrainType == other.terrainType) && (overlap);
    }

    public boolean collidesWithLast(Actor other, boolean ignoreTerrain) {
        if (other == null) {
            return false;
        }
        // The test uses the positions saved by the last move call, so it shows whether the actors
        // already overlapped before this step.
        boolean overlap = GameUtil.rectsOverlap(lastX + bounds[0], lastY + bounds[1], lastX + bounds[2], lastY + bounds[3], other.lastX + other.bounds[0], other.lastY + other.bounds[1], other.lastX + other.bounds[2], other.lastY + other.bounds[3]);
        if (ignoreTerrain) {
            return overlap;
        }
        return (terrainType == other.terrainType) && (overlap);
    }

    public boolean collidesWithBox(Actor other, boolean ignoreTerrain) {
        if (other == null) {
            return false;
        }
        // The test is asymmetric: this actor's collisionBox is checked against the other actor's
        // bounds.
        boolean overlap = GameUtil.rectsOverlap(posX + collisionBox[0], posY + collisionBox[1], posX + collisionBox[2], posY + collisionBox[3], other.posX + other.bounds[0], other.posY + other.bounds[1], other.posX + other.bounds[2], other.posY + other.bounds[3]);
        if (ignoreTerrain) {
            return overlap;
        }
        return (terrainType == other.terrainType) && (overlap);
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public boolean tryEnterTerrain() {
        int terrain = terrainAt(posX, posY);
        // The cell is accepted if it is 8, 9, 10 or 11, or if it is in 1-4 and either equals the
        // current terrain or the current terrain is 8. For example, standing on 2, a cell of 3 is
        // refused while a cell of 2 is accepted. A refusal changes nothing.
        if ((!((terrain == 8) || ((terrain > 0) && (terrain < 5) && ((terrainType == terrain) || (terrainType == 8))))) && (terrain != 9) && (terrain != 10) && (terrain != 11)) {
            return false;
        }
        if ((terrain > 0) && (terrain < 5)) {
            side = terrain;
        }
        terrainType = terrain;
        return true;
    }

    public int terrainAt(int x, int y) {
        if ((world.map != null) && (world.map.terrainLayer != null)) {
            // For example, with 16-pixel tiles, (40, 20) maps to column 2, row 1, and cell index
            // row * columns + col.
            int col = x / world.map.tileWidth;
            int row = y / world.map.tileHeight;
            if ((col >= world.map.columns) || (row >= world.map.rows)) {
                return -1;
            }
            // A cell value of 15 is reported as -1, the same as outside the map.
            if ((col < 0) || (col < 0)) {
                return -1;
            }
            int index = row * world.map.columns + col;
            if ((index < 0) || (index >= world.map.terrainLayer.cells.length)) {
                return -1;
            }
            if (15 == world.map.terrainLayer.cells[(row * world.map.columns + col)]) {
                return -1;
            }
            return world.map.terrainLayer.cells[(row * world.map.columns + col)];
        }
        // Without a map or terrain layer, every position reports 8, which updateTerrain and
        // resolveTileCollision treat as a state where they do nothing.
        return 8;
    }

    /**
     * Reads the cell one column to the right or left with no range check, so the caller must make
     * sure that neighbouring column exists.
     */
    public int neighborTerrain(int x, int y, boolean right) {
        int col = x / world.map.tileWidth;
        int row = y / world.map.tileHeight;
        if (right) {
            return world.map.terrainLayer.cells[(row * world.map.columns + col + 1)];
        }
        return world.map.terrainLayer.cells[(row * world.map.columns + col - 1)];
    }

    public void snapToGrid() {
        // Centres on the tile, one pixel before the middle; with 16-pixel tiles, posX 37 becomes
        // 32 + 8 - 1 = 39.
        posX = (posX / world.map.tileWidth * world.map.tileWidth + world.map.tileWidth / 2 - 1);
        posY = (posY / world.map.tileHeight * world.map.tileHeight + world.map.tileHeight / 2 - 1);
    }

    public void resolveTileCollision() {
        int blockedSides = 0;
        if (terrainType == 8) {
            return;
        }
        // slope tiles (10, 11) turn horizontal movement into a vertical step
        if (terrainAt(posX, posY) == 10) {
            // On slope 10, moving right raises the actor by climbStep and moving left lowers it,
            // but only while the next cell is also slope 10 or 0. The early return skips the block
            // test for this update; slope 11 works the other way round.
            if (velX > 0) {
                if ((neighborTerrain(posX, posY, true) == 10) || (neighborTerrain(posX, posY, true) == 0)) {
                    lastY = posY;
                    posY -= climbStep;
                    return;
                }
            } else if (velX < 0) {
                if ((neighborTerrain(posX, posY, false) == 10) || (neighborTerrain(posX, posY, false) == 0)) {
                    lastY = posY;
                    posY += climbStep;
                    return;
                }
            }
        } else if (terrainAt(posX, posY) == 11) {
            if (velX > 0) {
                if ((neighborTerrain(posX, posY, true) == 11) || (neighborTerrain(posX, posY, true) == 0)) {
                    lastY = posY;
                    posY += climbStep;
                    return;
                }
            } else if (velX < 0) {
                if ((neighborTerrain(posX, posY, false) == 11) || (neighborTerrain(posX, posY, false) == 0)) {
                    lastY = posY;
                    posY -= climbStep;
                    return;
                }
            }
        }
        // These lines find the tile range covered by the bounds, clamped into the map, so the scan
        // never indexes outside the terrain layer.
        int left = posX + bounds[0];
        int right = posX + bounds[2];
        int top = posY + bounds[1];
        int bottom = posY + bounds[3];
        int minCol = left / world.map.tileWidth;
        int minRow = top / world.map.tileHeight;
        int maxCol = right / world.map.tileWidth;
        int maxRow = bottom / world.map.tileHeight;
        minCol = GameUtil.clamp(minCol, 0, world.map.columns - 1);
        maxCol = GameUtil.clamp(maxCol, 0, world.map.columns - 1);
        minRow = GameUtil.clamp(minRow, 0, world.map.rows - 1);
        maxRow = GameUtil.clamp(maxRow, 0, world.map.rows - 1);
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                int cell = world.map.terrainLayer.cells[(row * world.map.columns + col)];
                // Cell 0 always blocks. Cells 1-4 block only when they differ from the actor's own
                // terrain and that terrain is not 9, 10, 11 or -1; for example, terrain 2 is
                // blocked by a cell of 3.
                if ((cell == 0) || ((cell > 0) && (cell < 5) && (terrainType != cell) && (terrainType != 9) && (terrainType != 10) && (terrainType != 11) && (terrainType != -1))) {
                    if ((col == minCol) && (velX < 0)) {
                        // Moving left, the left edge is placed on the tile's right edge; for
                        // column 3 with 16-pixel tiles and bounds[0] of -8, posX becomes 72.
                        posX = ((col + 1) * world.map.tileWidth - bounds[0]);
                        blockedSides |= 0x4;
                    }
                    if ((col == maxCol) && (velX > 0)) {
                        // Moving right, the right edge is placed one pixel before the tile; for
                        // column 5 with bounds[2] of 8, posX becomes 80 - 8 - 1 = 71.
                        posX = (col * world.map.tileWidth - bounds[2] - 1);
                        blockedSides |= 0x8;
                    }
                    if ((row == minRow) && (velY < 0)) {
                        posY = ((row + 1) * world.map.tileHeight - bounds[1]);
                        blockedSides |= 0x1;
                    }
                    if ((row == maxRow) && (velY > 0)) {
                        posY = (row * world.map.tileHeight - bounds[3] - 1);
                        blockedSides |= 0x2;
                    }
                }
            }
        }
    }

    /**
     * Makes this actor act as a solid block for the player. It only acts when the actor is on
     * screen and active, and the player has just started to overlap it on the same terrain. The
     * push depends on the player's direction, and horizontal movement is checked first.
     */
    public void alignBesidePlayer() {
        if ((!onScreen) || (!active)) {
            return;
        }
        if ((collidesWith(world.player, false)) && (!collidesWithLast(world.player, false))) {
            if (world.player.velX > 0) {
                // For example, a block at posX 100 with bounds[0] of -10 and a player with
                // bounds[2] of 6 moving right gives player posX = 100 - 10 - 6 - 1 = 83, one pixel
                // left of the block's left edge.
                world.player.posX = (posX + bounds[0] - world.player.bounds[2] - 1);
            } else if (world.player.velX < 0) {
                world.player.posX = (posX + bounds[2] - world.player.bounds[0] + 1);
            } else if (world.player.velY > 0) {
                world.player.posY = (posY + bounds[1] - world.player.bounds[3] - 1);
            } else if (world.player.velY < 0) {
                world.player.posY = (posY + bounds[3] - world.player.bounds[1] + 1);
            }

            // Resetting the player's saved position to the corrected spot means the next entry
            // check starts from outside the block.
            world.player.lastX = world.player.posX;
            world.player.lastY = world.player.posY;
        }
    }
}
