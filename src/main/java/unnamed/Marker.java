/*
 * Represents a 9x9 bomb pickup that draws one cell of a horizontal strip of the shared bomb image
 * and, once lit, steps through its burning frames on every draw. Collecting it deactivates it and
 * returns 100 points, or 200 if it was lit first. A lit marker that has been collected stops
 * drawing but keeps animating.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Marker
        extends Sprite {
    public static Image bombImage = Resources.getImage(Resources.BOMB);
    public int index;
    public boolean active = true;
    public boolean lit = false;
    public short frame = 0;
    public short frameCount = 9;
    public Image buffer;


    public Marker(int x, int y, int index) {
        super(x, y);
        this.index = index;
        this.frameWidth = 9;
        this.frameHeight = 9;
    }

    public final int collect() {
        this.active = false;
        return this.lit ? 200 : 100;
    }


    public final void createBuffer(Image image) {
        this.buffer = Image.createImage(this.frameWidth, this.frameHeight);
        // Drawing the source at the negated position copies the 9x9 area of the image under the
        // marker into the buffer. For example, a marker at (30,20) captures pixels 30..38 by
        // 20..28.
        this.buffer.getGraphics().drawImage(image, -this.posX, -this.posY, Graphics.LEFT | Graphics.TOP);
    }


    public final void light() {
        this.lit = true;
    }


    public final void draw(Graphics graphics) {
        draw(graphics, this.posX, this.posY);
    }


    public final void draw(Graphics graphics, int x, int y) {
        if (this.active) {
            this.drawX = x - 1;
            this.drawY = y;
            graphics.setClip(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
            graphics.drawImage(bombImage, this.drawX - this.frame * this.frameWidth, this.drawY, Graphics.LEFT | Graphics.TOP);
        }
        if (this.lit) {
            advanceFrame();
        }
    }


    // frame 0 is only shown before the bomb is lit
    public final void advanceFrame() {
        // Example: frame 8 gives 9 % 9 = 0, which is bumped to 1, so a lit bomb loops over frames
        // 1 to 8.
        this.frame = (short) ((this.frame + 1) % this.frameCount);
        if (this.frame == 0) {
            this.frame = 1;
        }
    }


    public final int[][] getCells(int dx, int dy) {
        // Maps onto 3x4 pixel cells. For example, posX 10 with dx 2 gives column 4, and the result
        // is the 2x2 block starting there.
        int column = (this.posX + dx) / 3;
        int row = (this.posY + dy) / 4;
        return new int[][]
                {
                        {
                                column, row},
                        {
                                column + 1, row},
                        {
                                column, row + 1},
                        {
                                column + 1, row + 1}
                };
    }
}
