/*
 * Base for game objects, holding position, frame size, last drawn corner and explosion state; it
 * declares getCells, which Player implements to return the grid cells a move by dx, dy covers.
 */
package unnamed;

public abstract class Sprite {
  public int posX;
  public int posY;
  public int frameWidth;
  public int frameHeight;
  public int drawX = 0;
  public int drawY = 0;
  public int animRow;
  public int timer = 0;
  public boolean exploding = false;
  public boolean finished = false;
  public int[] sequence;
  
  public Sprite(int x, int y) {
    posX = x;
    posY = y;
    frameWidth = 0;
    frameHeight = 0;
  }
  
  public abstract int[][] getCells(int dx, int dy);
}
