/*
 * Shows a battle number or icon that climbs a little each time it is drawn and then reports that
 * it has finished. draw picks one of five renderers by the type byte. Each renderer draws at x
 * plus a 0 or 5 pixel horizontal jitter that flips every 100 ms, and at y plus offsetY. It then
 * moves offsetY up by riseSpeed and sets done once offsetY passes -60. With no scene nothing is
 * drawn, offsetY never moves and isFinished stays false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class FloatingText {

    /**
     * Chooses the renderer in draw: 0 plain value, 1 larger value, 2 and 4 a "+"-prefixed value
     * from image slots 7 and 8, 3 image slot 6 only. Any other value draws nothing and never
     * finishes.
     */
    private byte type;
    BattleScene scene;
    /**
     * Pixels climbed per draw call, so the speed of the rise depends on how often draw is called,
     * not on elapsed time.
     */
    private short riseSpeed = 8;
    private short offsetY = 0;
    /**
     * Stored as a short, so a value outside -32768..32767 passed to the constructor wraps before
     * it is shown.
     */
    private short value;
    private boolean done = false;

    public FloatingText(int val, byte type, BattleScene scene) {
        this.value = (short) val;
        this.type = type;
        this.scene = scene;
    }

    public void draw(Graphics g, int x, int y) {
        switch (this.type) {
        case 0:
            drawValue(g, x, y);
            break;
        case 1:
            drawLargeValue(g, x, y);
            break;
        case 2:
            drawPlusValue(g, x, y);
            break;
        case 3:
            drawIcon(g, x, y);
            break;
        case 4:
            drawBonusValue(g, x, y);
            break;
        }
    }

    void drawValue(Graphics g, int x, int y) {
        if (this.scene != null) {
            // (currentTimeMillis / 100) % 2 is 0 or 1, so multiplying by 5 shifts the text right
            // by 0 or 5 pixels, alternating every 100 ms.
            Dialog.drawGlyphText(g, (x + ((int) ((System.currentTimeMillis() / 100) % 2) * 5)),
                    (y + this.offsetY), 8, 11, String.valueOf(this.value),
                    this.scene.backgroundImages[4], Dialog.digitChars);
            // Short minus short gives an int in Java, so the result is cast back to short.
            this.offsetY = (short) (this.offsetY - this.riseSpeed);
            // From 0, steps of 8 give -56 after the seventh draw and -64 after the eighth, so done
            // becomes true on the eighth draw.
            if (this.offsetY < -60) {
                this.done = true;
            }
        }
    }

    void drawPlusValue(Graphics g, int x, int y) {
        if (this.scene != null) {
            Dialog.drawGlyphText(g, (x + ((int) ((System.currentTimeMillis() / 100) % 2) * 5)),
                    (y + this.offsetY), 8, 11,
                    new StringBuffer().append("+").append(String.valueOf(this.value)).toString(), this.scene.backgroundImages[7],
                    Dialog.digitChars);
            this.offsetY = (short) (this.offsetY - this.riseSpeed);
            if (this.offsetY < -60) {
                this.done = true;
            }
        }
    }

    void drawBonusValue(Graphics g, int x, int y) {
        if (this.scene != null) {
            Dialog.drawGlyphText(g, (x + ((int) ((System.currentTimeMillis() / 100) % 2) * 5)),
                    (y + this.offsetY), 8, 11,
                    new StringBuffer().append("+").append(String.valueOf(this.value)).toString(), this.scene.backgroundImages[8],
                    Dialog.digitChars);
            this.offsetY = (short) (this.offsetY - this.riseSpeed);
            if (this.offsetY < -60) {
                this.done = true;
            }
        }
    }

    void drawLargeValue(Graphics g, int x, int y) {
        if (this.scene != null) {
            Dialog.drawGlyphText(g, (x + ((int) ((System.currentTimeMillis() / 100) % 2) * 5)),
                    (y + this.offsetY), 11, 16, String.valueOf(this.value),
                    this.scene.backgroundImages[5], Dialog.digitChars);
            this.offsetY = (short) (this.offsetY - this.riseSpeed);
            if (this.offsetY < -60) {
                this.done = true;
            }
        }
    }

    void drawIcon(Graphics g, int x, int y) {
        if (this.scene != null) {
            // Draws the image itself, anchored top-left (anchor 0), so value is not shown for this
            // type.
            g.drawImage(this.scene.backgroundImages[6], (x + ((int) ((System.currentTimeMillis() / 100) % 2) * 5)),
                    (y + this.offsetY), 0);
            this.offsetY = (short) (this.offsetY - this.riseSpeed);
            if (this.offsetY < -60) {
                this.done = true;
            }
        }
    }

    boolean isFinished() {
        return this.done;
    }
}
