/*
 * Holds the one player object: its position, score, lives and animation, and how it maps onto a
 * grid of 3x4-pixel cells. Each draw shows one 15x16 frame from a single horizontal image strip by
 * clipping to the frame and shifting the image left by index times width. The index comes from
 * frames[animRow][facing][frame] normally, or from sequence while exploding. move sets facing and
 * steps the frame that draw then uses, and explode switches draw to the explosion sequence.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends Sprite {
    
    public Image image;
    public int[][][] frames;
    public int frame = 0;
    
    public int score = 0;    
    public short lives = 3;    
    public short bonus = 0;    
    public short delay = 0;
    public short multiplier = 2;
    
    public short stage = 0;
    
    public byte facing = 1;
   
    /**
     * Created by the class's static initialiser, which reads the PLAYER image, so Resources must
     * have been constructed first.
     */
    public static Player INSTANCE = new Player();    
    
    public boolean poweredUp = false;
    public int powerTimer = 0;
    public int hitCount = 0;    
    public int scrollX = 0;
    public int scrollY = 0;
    public int bombsCollected = 0;
    public int itemCounter = 0;
    public int bonusSpawnScore = 0;
    public int lifeSpawnScore = 0;
    
    private Player() {
      super(0, 0);
      
      image = Resources.getImage(Resources.PLAYER);
      
      frames = new int[5][][];
      
      frames[0] = new int[3][];
      // Strip indices, looked up by animation row and then facing (0 left, 1 right, 2 still);
      // advanceFrame cycles through each list.
      frames[0][0] = new int[] {7, 7, 8, 8, 9, 9, 10, 10};
      frames[0][1] = new int[] {11, 11, 12, 12, 13, 13, 14, 14};
      frames[0][2] = new int[] {0};
      
      frames[1] = new int[3][];
      frames[1][0] = new int[] {5};
      frames[1][1] = new int[] {6};
      frames[1][2] = new int[] {4};
      
      frames[2] = new int[3][];
      frames[2][0] = new int[] {2};
      frames[2][1] = new int[] {3};
      frames[2][2] = new int[] {1};
      
      frames[4] = new int[3][];
      frames[4][0] = new int[] {2};
      frames[4][1] = new int[] {3};
      frames[4][2] = new int[] {1};
      
      sequence = new int[] {7, 7, 11, 11, 7, 7, 11, 11, 15, 15, 15};
      
      frameWidth = 15;
      frameHeight = 16;
      animRow = 0;
      
      facing = 2;
    }
    
    public final void explode() {
      exploding = true;
      frame = 0;
      
      try {
        // Sound or vibration failures are swallowed; the explosion state is already set either
        // way.
        if (GameCanvas.soundOn) GameCanvas.sndDeath.play(1);
        if (GameCanvas.vibraOn) {
          DeviceControl.startVibra(1, 500L);
        }
      } catch (Exception e) { }
    }
    
    public final void addScore(int value) {
      score += (value * multiplier);
    }
    
    /**
     * Leaves position, facing, power-up and bomb counters as they are.
     */
    public final void reset() {
      score = 0;
      lives = 3;
      bonus = 0;
      delay = 0;

      stage = 0;
      multiplier = 1;
      frame = 0;
      
      scrollX = 0;
      scrollY = 0;
      itemCounter = 0;
      bonusSpawnScore = 0;
      lifeSpawnScore = 0;
      
      exploding = false;
      finished = false;
    }
    
    public final void draw(Graphics g, int x, int y) {
      int ox = -3;
      int oy = -5;
      
      if (exploding) {
        int xx = x + ox;
        int yy = y + oy;
        
        g.setClip(xx, yy, frameWidth, frameHeight);
        g.drawImage(image, xx - (sequence[frame] * frameWidth), yy, 
            Graphics.LEFT | Graphics.TOP);
        // Each draw call advances one explosion frame; past the end the last index is held and
        // finished stays set.
        frame++;
        if (frame >= sequence.length || finished) {
          finished = true;
          frame = sequence.length - 1;
        }
        
      } else {
        if (animRow == 2) {
          // Row 2 is drawn two pixels higher than the others.
          oy = -7;
        }
        x += ox;
        y += oy;
        
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - (frames[animRow][facing][frame] * frameWidth), y,
            Graphics.LEFT | Graphics.TOP);
        
        drawX = x;
        drawY = y;
      }
    }
    
    public final void advanceFrame() {
      // Wraps within the current list: row 0 facing 0 has eight entries, so frame 7 goes to 0;
      // single-entry lists stay at 0.
      frame = (frame + 1) % frames[animRow][facing].length;
    }
    
    public final void move(int dx, int dy) {
      posX += dx;
      posY += dy;
      
      if (dx < 0) {
        // A change of facing restarts the new list at its first entry; a purely vertical move
        // counts as still (facing 2) but still advances the frame.
        if (facing != 0) frame = 0;
        facing = 0;
      } else if (dx > 0) {
        if (facing != 1) frame = 0;
        facing = 1;
      } else {
        if (facing != 2) frame = 0;
        facing = 2;
      }
      
      if (dx != 0 || dy != 0) advanceFrame();
    }
    
    //Cells are 3 wide and 4 high; returns the 2x2 block of cells at the moved position
    public final int[][] getCells(int dx, int dy) {
        int col = (posX + dx) / 3;
        int row = (posY + dy) / 4; 
        
        // Only when moving sideways does a remainder of 2 round the column up: posX 7 plus dx 1
        // gives 8, column 2 with remainder 2, so column 3.
        int offset = (posX + dx) % 3;
        
        if (dx < 0) {
          if (offset > 1) col++;
        } else if (dx > 0) {
          if (offset > 1) col++;
        }
        
        // Integer division truncates toward zero, so -2/3 would give column 0; negative positions
        // are forced to -1 instead.
        if (posX + dx < 0) {
          col = -1;
        }
        if (posY + dy < 0) {
          row = -1;
        }
        
        return new int[][] {{col, row}, {col + 1, row}, 
            {col, row + 1}, {col + 1, row + 1}};
    }
}
