/*
 * Draws a platform as black lines inside a fixed 102x104 clip. Kinds ending in 1 or 2 are four-row
 * horizontal bars about length*3 pixels wide. Other kinds are five-column vertical bars about
 * length*4 pixels tall, with each end shaped by a table of per-column offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Platform extends Sprite {
  public byte kind;
  public byte length;
  
  public Platform(int x, int y, byte length, byte kind) {
    super(x, y);
    
    //kind % 10 selects the top shape, kind / 10 the bottom shape
    this.kind = kind;
    this.length = length;
  }
  
  public final void draw(Graphics g) {
    draw(g, posX, posY);
  }
  
  public final void draw(Graphics g, int x, int y) {
    g.setClip(0, 0, 102, 104);
    
    if (kind % 10 == 1) {
      for (int i = 0; i < 4; i++) {
        g.setColor(0);
        
        // Outer rows are inset one pixel more than inner ones; with x=0 and length 4, row 0 spans
        // 2..10 and rows 1-2 span 1..11, and kind 2 reaches one pixel further at each end.
        int off = (i == 3 || i == 0) ? 1 : 2;
        g.drawLine(x + 3 - off, y + i, 
          x + (length * 3) - 3 + off, y + i);
      }
      
    } else if (kind % 10 == 2) {
      for (int i = 0; i < 4; i++) {
        g.setColor(0);
        
        int off = (i == 3 || i == 0) ? 2 : 3;
        g.drawLine(x + 3 - off, y + i, 
          x + (length * 3) - 3 + off, y + i);
      }
      
    } else {
      int[] tops = new int[] {1, 0, 0, 0, 1};
      int[] bottoms = new int[] {1, 0, 0 ,0 ,1};
      
      if (kind % 10 == 3) {
        tops = new int[] {1, 0, 0, 0, 1};
      } else if (kind % 10 == 4) {
        tops = new int[] {4, 3, 2, 1, 0};
      } else if (kind % 10 == 5) {
        tops = new int[] {0, 0, 2, 3, 4};
      } else if (kind % 10 == 6) {
        tops = new int[] {-1, -2, -3, -2, -1};
      }
      
      // Compares the tens digit times ten, so kind 24 selects the 20 table.
      if ((kind / 10) * 10 == 10) {
        bottoms = new int[] {1, 0, 0 ,0 ,1};
      } else if ((kind / 10) * 10 == 20) {
        bottoms = new int[] {4, 3, 2, 1, 0};
      } else if ((kind / 10) * 10 == 30) {
        bottoms = new int[] {0, 1, 2, 3, 4};
      } else if ((kind / 10) * 10 == 40) {
        bottoms = new int[] {-1, -2, -3, -2, -1};
      }
      
      // The slanted tables move all five columns one pixel right (4 or 20) or left (5 or 30).
      if (kind % 10 == 4 || (kind / 10) * 10 == 20) x++;
      if (kind % 10 == 5 || (kind / 10) * 10 == 30) x--;
      
      // Column i spans y+tops[i] to y+length*4-bottoms[i]-1; with length 3 and bottom table 20,
      // column 0 ends at y+7 and column 4 at y+11.
      for (int i = 0; i < 5; i++) {
        g.setColor(0);
        g.drawLine(x + i + 1, 
          y + tops[i], 
          x + i + 1, 
          y + (length * 4) - bottoms[i] - 1);
      }
    }
  }
  
  public final int[][] getCells(int dx, int dy) {
    return null;
  }
}
