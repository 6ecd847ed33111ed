/*
 * Manages a fixed pool of twelve enemy and bonus sprites that are reused rather than allocated.
 * Slots are handed out either by acquire or by two spawn groups, each of which emits robots from a
 * grid cell at a tick interval, up to a cap. setup resets a slot and gives each kind its frame
 * size, starting velocity and per-direction frame sequences. move keeps the position in hundredths
 * of a pixel and picks the sequence from the direction of movement. draw then chooses between the
 * appear spin, the powered-up flicker, bonus icons and the normal walk cycle, and killScore prices
 * the sprite from the shared player state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2
        extends Sprite {
    /**
     * Point values indexed by scoreLevel or by the player's hitCount; nextScoreLevel wraps from
     * the last entry back to 100.
     */
    public static final int[] scoreLevels = {
            100, 200, 300, 500, 800, 1200, 2000};
    public static final Image flickerImage = Resources.getImage(Resources.EXPRESSIONS);
    public static final Image spinImage = Resources.getImage(Resources.ENEMY_APPEAR);

    /**
     * Per-group spawn column in 3-pixel grid units; spawn multiplies it by 3, and groupY by 4, to
     * get pixels.
     */
    public static byte[] groupX = new byte[2];

    public static byte[] groupY = new byte[2];

    /**
     * Cap on sprites a group emits between resets; configureGroup ends by setting it to 2 for
     * group 0 and 1 for group 1.
     */
    public static byte[] maxPerGroup = new byte[2];

    /**
     * Sprites the group has emitted since configureGroup or resetGroupTimers; once this equals the
     * cap, spawn emits no more.
     */
    public static byte[] spawnedCount = new byte[2];

    /**
     * Ticks between spawns; spawn counts its calls in tickCounter and fires once the counter
     * reaches this value.
     */
    public static int[] intervalTicks = new int[2];

    public static int[] tickCounter = new int[2];

    public static byte[] groupFrames = new byte[2];

    public static int[] groupOffset = new int[2];

    /**
     * All sprites come from these twelve slots, and inUse marks a slot as taken.
     */
    public static Sprite2[] pool = new Sprite2[12];

    public byte kind;

    /**
     * Index into scoreLevels; kind 97 also uses it as the column of its icon on the sheet.
     */
    public byte scoreLevel = 1;

    /**
     * Selects the row of frameSequences: move sets 0 for moving left, 1 for right, 2 for still, 3
     * for up and 4 for down.
     */
    public byte frameSet = 2;

    public boolean inUse = false;

    public int frameIndex = 0;

    public Image sheet;

    public int[][] frameSequences;

    public int velocityX = 200;

    public int velocityY = 0;

    // position scaled by 100
    public int fixedX;

    public int fixedY;

    public int driftX;

    public int driftY;

    public int stepCount = 0;

    public int repeatCount = 5;

    public byte group;

    /**
     * Stored from setup's last argument; spawn passes -1.
     */
    public short cellBit;

    /**
     * True for the sprite whose spawn brought its group's count up to the cap.
     */
    public boolean lastInGroup = false;


    static {
        // Filled at class load, so acquire and spawn only flip inUse on objects that already
        // exist.
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new Sprite2();
            pool[i].inUse = false;
        }
    }

    /**
     * Private, so instances exist only as pool slots.
     */
    private Sprite2() {
        super( 0,  0);
    }

    /**
     * Only groups 0 and 1 exist; larger indices are ignored. Setting tickCounter to interval
     * against a limit of interval + 13 makes the first spawn fire on the 13th call to spawn. For
     * example, interval 20 gives a limit of 33 and a starting counter of 20.
     */
    public static void configureGroup(int index, byte column, byte row, byte count, int interval, byte frames, int offset) {
        if (index > 1) {
            return;
        }
        groupX[index] = column;
        groupY[index] = row;
        maxPerGroup[index] = count;
        if (maxPerGroup[index] > 4) {
            maxPerGroup[index] = 4;
        }
        if (index > 0) {
            maxPerGroup[index] = 2;
            if (maxPerGroup[0] > 3) {
                maxPerGroup[0] = 3;
            }
        }
        if (index == 0) {
            maxPerGroup[index] = 2;

        } else {
            maxPerGroup[index] = 1;

        }
        spawnedCount[index] = 0;
        intervalTicks[index] = interval + 13;
        tickCounter[index] = interval;
        groupFrames[index] = frames;
        groupOffset[index] = offset;
    }

    /**
     * With the counter at intervalTicks - offset, the next spawn fires after offset calls. For
     * example, a limit of 33 and an offset of 5 start the counter at 28 and fire on the fifth
     * call. An offset of 0 or less fires on the first call.
     */
    public static void resetGroupTimers() {
        for (int i = 0; i < 2; ++i) {
            tickCounter[i] = intervalTicks[i] - groupOffset[i];
            spawnedCount[i] = 0;

        }
    }

    /**
     * Claims the first free slot, or returns null when all twelve are taken. The slot keeps its
     * previous field values, so the caller must set it up.
     */
    public static Sprite2 acquire() {
        for (int i = 0; i < pool.length; ++i) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                return pool[i];
            }

        }
        return null;
    }

    /**
     * Meant to be called once per tick per group, since the counter advances on every call. When
     * the counter reaches the interval and the group is under its cap, the counter restarts at 0
     * and the first free slot becomes a kind 10 robot at the group's cell. Returns null on ticks
     * with no spawn and when no slot is free.
     */
    public static Sprite2 spawn(byte group) {
        if (++tickCounter[group] >= intervalTicks[group] && spawnedCount[group] < maxPerGroup[group]) {
            tickCounter[group] = 0;
            ++spawnedCount[group];
            for (int i = 0; i < pool.length; ++i) {
                if (!pool[i].inUse) {
                    pool[i].setup( (byte) 10, groupX[group] * 3, groupY[group] * 4, Resources.getImage(Resources.ENEMY_ROBOT), -1);
                    pool[i].group = group;
                    // Overrides the default of 5 that setup just gave repeatCount.
                    pool[i].repeatCount = groupFrames[group];
                    pool[i].stepCount = 0;
                    pool[i].velocityX = 100;
                    pool[i].velocityY = 0;
                    pool[i].lastInGroup = false;
                    // spawnedCount was already raised above, so this marks the spawn that fills
                    // the cap.
                    if (spawnedCount[group] == maxPerGroup[group]) {
                        pool[i].lastInGroup = true;

                    }
                    pool[i].inUse = true;
                    return pool[i];
                }

            }
            return null;
        }
        return null;
    }


    /**
     * Resets the per-use fields so a recycled slot carries nothing over, then applies the kind's
     * size and motion. The position is kept both in pixels and, scaled by 100, in fixedX and
     * fixedY. animRow 6 starts the sprite in the appear spin until tickAnimation ends it.
     */
    public final void setup(byte kind, int x, int y, Image sheet, int cellBit) {
        this.posX = x;
        this.posY = y;
        this.scoreLevel = 1;

        this.frameSet = 2;
        this.frameIndex = 0;
        this.velocityX = 200;
        this.velocityY = 0;
        this.stepCount = 0;
        this.repeatCount = 5;
        this.kind = kind;
        this.animRow = 6;

        this.cellBit = (short) cellBit;
        this.exploding = false;
        this.lastInGroup = false;
        this.fixedX = x * 100;
        this.fixedY = y * 100;
        this.sheet = sheet;
        // Each sequence lists sheet columns, mostly repeated twice so that the image changes on
        // every second frame step.
        if (kind == 10) {
            this.frameWidth = 13;
            this.frameHeight = 11;
            this.frameSequences = new int[5][];
            // For kind 10, moving left uses columns 5 to 7, moving right uses 2 to 4, standing
            // still uses 0, and vertical moves use 1.
            this.frameSequences[0] = new int[]{
                    5, 5, 6, 6, 7, 7};
            this.frameSequences[1] = new int[]{
                    2, 2, 3, 3, 4, 4};
            this.frameSequences[2] = new int[]{
                    0};
            this.frameSequences[4] = new int[]{
                    1};
            this.frameSequences[3] = new int[]{
                    1};
            this.frameSet = 1;
        } else if (kind == 12) {
            this.frameWidth = 15;
            this.frameHeight = 13;
            this.frameSequences = new int[5][];
            // Kind 12 reuses the right-facing columns for the still and down rows and the
            // left-facing ones for up; setup and move only ever give it row 0 or 1.
            this.frameSequences[0] = new int[]{
                    4, 4, 5, 5, 6, 6, 7, 7};
            this.frameSequences[1] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[2] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[4] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[3] = new int[]{
                    4, 4, 5, 5, 6, 6, 7, 7};
            this.frameSet = 1;
            this.animRow = 5;
        } else if (kind == 13) {
            this.frameWidth = 13;
            this.frameHeight = 13;
            this.frameSequences = new int[5][];
            this.frameSequences[0] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            this.frameSequences[1] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            this.frameSequences[2] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            this.frameSequences[4] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            this.frameSequences[3] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
            this.frameSet = 1;
            this.animRow = 5;
            this.velocityX = 100;
            this.velocityY = -100;
        } else if (kind == 15) {
            this.frameWidth = 13;
            this.frameHeight = 13;
            this.frameSequences = new int[5][];


            this.frameSequences[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSet = 0;
            this.animRow = 5;
            this.velocityX = -110;
            this.velocityY = 130;
        } else if (kind == 14) {
            this.frameWidth = 13;
            this.frameHeight = 13;
            this.frameSequences = new int[5][];
            this.frameSequences[0] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[1] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[2] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[4] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSequences[3] = new int[]{
                    0, 0, 1, 1, 2, 2, 3, 3};
            this.frameSet = 1;
            this.animRow = 5;
            this.velocityX = 200;
            this.velocityY = -200;
        } else if (kind == 16) {
            this.frameWidth = 14;
            this.frameHeight = 10;
            this.frameSequences = new int[5][];
            this.frameSequences[0] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[1] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[2] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[4] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSequences[3] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
            this.frameSet = 0;
            this.animRow = 5;
            this.velocityX = -20;
            this.velocityY = -2;
        } else if (kind == 11) {
            this.frameWidth = 13;
            this.frameHeight = 13;
            this.frameSequences = new int[5][];
            this.frameSequences[0] = new int[]{
                    6, 6, 7, 7, 8, 8};
            this.frameSequences[1] = new int[]{
                    3, 3, 4, 4, 5, 5};
            this.frameSequences[2] = new int[]{
                    0, 0, 1, 1, 2, 2};
            this.frameSequences[4] = new int[]{
                    0, 0, 1, 1, 2, 2};
            this.frameSequences[3] = new int[]{
                    0, 0, 1, 1, 2, 2};
            this.frameSet = 2;
            this.animRow = 5;
        } else if (kind == 97) {
            this.frameWidth = 13;
            this.frameHeight = 13;


            this.velocityX = 200;
            this.velocityY = -200;

            this.frameSet = 1;
            this.animRow = 5;
            this.scoreLevel = 0;
        } else if (kind == 98) {


            this.frameWidth = 13;
            this.frameHeight = 13;
            this.velocityX = 100;
            this.velocityY = 0;

            this.frameSet = 1;
            this.animRow = 0;
        } else if (kind == 99) {


            this.frameWidth = 13;
            this.frameHeight = 13;
            this.velocityX = 100;
            this.velocityY = 0;

            this.frameSet = 1;
            this.animRow = 0;
        }
    }


    /**
     * Drives the appear spin. frameIndex is tested before it is incremented, so frames 0 to 6 are
     * shown, and the seventh call switches animRow to the walk state (0 for kind 10, 5 otherwise)
     * and rewinds frameIndex.
     */
    public final void tickAnimation() {
        if (this.frameIndex++ >= 6) {
            if (this.kind == 10) {
                this.animRow = 0;

            } else {
                this.animRow = 5;

            }
            this.frameIndex = 0;
        }
    }


    public final void nextScoreLevel() {
        // Example: level 6 wraps to 0, so the value after 2000 is 100.
        this.scoreLevel = (byte) ((this.scoreLevel + 1) % scoreLevels.length);
    }

    /**
     * dx and dy are in hundredths of a pixel; sprites that are not in use, or are in animRow 7, do
     * not move.
     */
    public final void move(int dx, int dy) {
        if (!this.inUse || this.animRow == 7) {


            return;
        }
        this.fixedX += dx;
        this.fixedY += dy;
        // Integer division truncates toward zero. For example, fixedX 1350 gives posX 13, and -50
        // gives 0 rather than -1.
        this.posX = this.fixedX / 100;
        this.posY = this.fixedY / 100;
        byte previousFrameSet = this.frameSet;
        // The horizontal direction picks the row first and vertical motion then overrides it, so a
        // diagonal move uses the up or down row. Kind 12 ignores vertical motion and keeps its
        // last row when dx is 0.
        if (dx < 0) {
            this.frameSet = 0;
        } else if (dx > 0) {
            this.frameSet = 1;
        } else if (this.kind != 12) {
            this.frameSet = 2;
        }
        if (this.kind != 12) {
            if (dy < 0) {
                this.frameSet = 3;
            } else if (dy > 0) {
                this.frameSet = 4;
            }
        }
        // Rows differ in length, so the index restarts to stay inside the new sequence.
        if (previousFrameSet != this.frameSet) {
            this.frameIndex = 0;
        }
        try {
            // Kind 10 animates only while it actually moves, while other kinds advance in draw
            // instead. Any exception thrown while advancing is discarded.
            if (this.kind == 10 && (dx != 0 || dy != 0)) {
                advanceFrame();
            }
        } catch (Exception e) {

        }

    }


    /**
     * Every branch records the clip origin it used in drawX and drawY.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (this.kind == 97) {
            graphics.setClip(x - 2, y - 2, this.frameWidth, this.frameHeight);
            // Icons sit side by side, frameWidth apart, so scoreLevel picks the icon.
            graphics.drawImage(this.sheet, x - 2 - this.scoreLevel * this.frameWidth, y - 2, Graphics.LEFT | Graphics.TOP);
            this.drawX = x - 2;
            this.drawY = y - 2;
        } else if (this.kind == 98) {


            // The image is drawn 13 pixels higher than the clip, so kind 98 shows the 11x11 cell
            // at sheet pixel (0,13) and kind 99, below, shows the one at (11,13).
            graphics.setClip(x - 2, y - 1, 11, 11);
            graphics.drawImage(this.sheet, x - 2, y - 13 - 1, Graphics.LEFT | Graphics.TOP);
            this.drawX = x - 2;
            this.drawY = y - 1;
        } else if (this.kind == 99) {


            graphics.setClip(x - 2, y - 1, 11, 11);
            graphics.drawImage(this.sheet, x - 2 - 11, y - 13 - 1, Graphics.LEFT | Graphics.TOP);
            this.drawX = x - 2;
            this.drawY = y - 1;
        } else {
            Player player = Player.INSTANCE;
            // While the player is powered up, any kind other than 97 to 99 draws as an 11-pixel
            // flicker frame cycling through 0 to 4; so does a sprite in animRow 7.
            if (player.poweredUp || this.animRow == 7) {


                // blink during the first 60 ticks
                if (player.powerTimer < 60 && player.powerTimer % 6 < 2) {
                    // Skipping the draw on 2 of every 6 ticks makes the sprite blink.
                    return;
                }
                this.frameIndex = (this.frameIndex + 1) % 5;
                // Centres the 11x11 frame on the sprite. Unary minus applies first, so a 13-wide
                // sprite gives -(-2)/2 = 1 and a 15-wide one gives 2.
                int offsetY = -(11 - this.frameHeight) / 2;
                int offsetX = -(11 - this.frameWidth) / 2;
                graphics.setClip(x + offsetX - 2, y + offsetY - 2, 11, 11);
                graphics.drawImage(flickerImage, x + offsetX - 2 - this.frameIndex * 11, y + offsetY - 2, Graphics.LEFT | Graphics.TOP);
                this.drawX = x + offsetX - 2;
                this.drawY = y + offsetY - 2;
            } else if (this.animRow == 6) {
                // Spin frames are 22 pixels apart but clipped to 20. For a 13x13 sprite the offset
                // is -9/2 = -4 in Java, so the spin sits 4 pixels up and left.
                int offsetY = -(22 - this.frameHeight) / 2;
                int offsetX = -(22 - this.frameWidth) / 2;
                graphics.setClip(x + offsetX, y + offsetY, 20, 20);
                graphics.drawImage(spinImage, x + offsetX - this.frameIndex * 22, y + offsetY, Graphics.LEFT | Graphics.TOP);
                this.drawX = x + offsetX;
                this.drawY = y + offsetY;
            } else if (this.inUse) {
                // Per-kind shifts line each sheet up with the sprite's position; kinds 11 and 14
                // move 2 left and 2 further up.
                int offsetY = -2;
                int offsetX = 0;
                if (this.kind == 12) {
                    offsetY = -3;
                }
                if (this.kind != 11 && this.kind != 14) {
                    if (this.kind == 12) {
                        offsetX -= 4;
                    } else if (this.kind == 16) {
                        offsetX -= 3;
                    } else if (this.kind == 10) {
                        offsetX -= 2;
                    } else if (this.kind == 13 || this.kind == 15) {
                        offsetX -= 2;
                        --offsetY;
                    }
                } else {
                    offsetY -= 2;
                    offsetX -= 2;
                }
                // Wraps frameIndex first, because move or setup may have left it past the end of
                // the current row.
                this.frameIndex %= this.frameSequences[this.frameSet].length;
                graphics.setClip(x - 1 + offsetX, y + offsetY, this.frameWidth, this.frameHeight);
                graphics.drawImage(this.sheet, x - 1 + offsetX - this.frameSequences[this.frameSet][this.frameIndex] * this.frameWidth, y + offsetY, Graphics.LEFT | Graphics.TOP);
                this.drawX = x - 1 + offsetX;
                this.drawY = y + offsetY;
                // Kinds other than 10 advance once per draw, so their animation speed follows the
                // drawing rate.
                if (this.kind != 10) {
                    advanceFrame();
                }
            }
        }

    }

    /**
     * Bonus kind 97 is worth its own level. Other kinds are worth scoreLevels[hitCount] while the
     * player is powered up, and a flat 100 otherwise.
     */
    public final int killScore() {
        if (this.kind == 97) {
            return scoreLevels[this.scoreLevel];
        }
        return Player.INSTANCE.poweredUp ? scoreLevels[Player.INSTANCE.hitCount] : 100;
    }


    public final void advanceFrame() {
        this.frameIndex = (this.frameIndex + 1) % this.frameSequences[this.frameSet].length;
    }


    // grid cells covered, using 3x4 pixel cells
    public final int[][] getCells(int dx, int dy) {
        // Example: posX 10 plus dx 2 gives column 4, and posY 9 gives row 2, so the block is
        // (4,2), (5,2), (4,3) and (5,3).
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
