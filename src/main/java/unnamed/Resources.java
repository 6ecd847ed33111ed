/*
 * Loads every game image into a static table when constructed and serves level layouts from
 * levels.dat on demand. The constructor also publishes itself as instance, which the static
 * getters and readLines use to reach resources, so one Resources must be constructed before any of
 * them is called. Level getters map a stage id through LEVEL_INDEX and reload only when the cached
 * layout number differs, refilling placements, points and enemies together.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Resources {
    //Images
    public static Image[] images;
    
    //bomb
    public static final int BOMB = 0;
    
    //enemies
    public static final int ENEMY_ROBOT = 1;
    public static final int ENEMY_BIRD = 2;
    public static final int ENEMY_UFO = 3;
    public static final int ENEMY_APPEAR = 4;
    
    //player
    public static final int PLAYER = 5;
    
    public static final int SCORES = 6;
    
    public static final int EXPRESSIONS = 7;
    
    public static final int STATUS = 8;
    public static final int EXTRAS = 9;
    
    //Static, instance
    public static Resources instance;
    
    public Resources() {
        // Any failed load stops the rest: later slots stay null and the error is only printed.
        try {
            //Loading images
            images = new Image[10];
            
        images[BOMB] = Image.createImage("/3410/bomb.png");
        System.gc();
        
            images[ENEMY_ROBOT] = Image.createImage("/3410/EnemyRobot.png");System.gc();
            images[ENEMY_BIRD] = Image.createImage("/3410/EnemyBird.png");System.gc();
            images[ENEMY_UFO] = Image.createImage("/3410/EnemyUfo.png");System.gc();
            images[ENEMY_APPEAR] = Image.createImage("/3410/EnemyAppear.png");System.gc();
            
        images[PLAYER] = Image.createImage("/3410/jack.png");
        System.gc();
        
            images[SCORES] = Image.createImage("/3410/scores.png");System.gc();
            
        images[EXPRESSIONS] = Image.createImage("/3410/smiley.png");
        System.gc();
        
            images[STATUS] = Image.createImage("/3410/status.png");System.gc();
            images[EXTRAS] = Image.createImage("/3410/extras.png");System.gc();
            
        } catch (Exception ex) { ex.printStackTrace(); }
        
        // Set even when an image failed, so getters and readLines still find an instance.
        instance = this;
    }
    
    //Image helper
    public static Image getImage(int id) { return images[id]; }
    
    //Level loading
    public int loadedLevel = -1;
    
    public byte[][] placements;
    public byte[][] points;
    public short[][] enemies;
    
    //Maps a stage number to the layout stored in levels.dat
    public static final int[] LEVEL_INDEX;
    
    static {
      // Entries are layout numbers 0..20 in levels.dat; ids 0..63 index this table directly.
      LEVEL_INDEX = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 6, 3, 12, 14, 17, 7, 16, 10, 9, 5, 2, 13, 15, 9, 8, 11, 16, 5, 4,
        7, 17, 6, 3, 9, 2, 12, 8, 18, 19, 10, 15, 20, 13, 4, 0, 16, 5, 7, 9,
        17, 6, 3, 2
      };
    }
    
    public static byte[][] getPlacements(int id) {
      // Ids above 63 reuse the second half: id 70 becomes 38, which maps to layout 5.
      if (id > 63) id -= 32;
      if (instance.loadedLevel != LEVEL_INDEX[id]) {
          instance.loadLevel(LEVEL_INDEX[id]);
        }
      // Returns the cached array itself; loading another layout replaces the field but leaves
      // arrays already handed out unchanged.
      return instance.placements;
    }
    
    public static byte[][] getPoints(int id) {
      if (id > 63) id -= 32;
      if (instance.loadedLevel != LEVEL_INDEX[id]) {
          instance.loadLevel(LEVEL_INDEX[id]);
        }
      return instance.points;
    }
    
    public static short[][] getEnemies(int id) {
      if (id > 63) id -= 32;
      if (instance.loadedLevel != LEVEL_INDEX[id]) {
          instance.loadLevel(LEVEL_INDEX[id]);
        }
      return instance.enemies;
    }
    
    //Only one layout is kept in memory; the previous one is freed before loading
    private final void loadLevel(int level) {
      if (loadedLevel == level) return;
      
      try {
        //Clean up
        placements = null;
        points = null;
        enemies = null;
        System.gc();
        
        //Load file
        DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/levels.dat"));
        int offset = 0;
        // The header is 21 ints, one offset per layout, read in full so the stream sits just past
        // it; offsets count from there, so offset 150 lands at byte 84+150.
        for (int i = 0; i < 21; i++) {
          if (i == level) {
            offset = in.readInt();
          } else {
            in.readInt();
          }
        }
        //Jump to the level's data
        in.skip(offset);
        
        //Platforms
        placements = new byte[in.readByte()][4];
        for (int i = 0; i < placements.length; i++) {
          placements[i][0] = in.readByte();
          placements[i][1] = in.readByte();
          placements[i][2] = in.readByte();
          placements[i][3] = in.readByte();
        }
        
        //Points
        points = new byte[in.readByte()][2];
        for (int i = 0; i < points.length; i++) {
          points[i][0] = in.readByte();
          points[i][1] = in.readByte();
        }
        
        //Enemies
        enemies = new short[in.readByte()][];
        for (int i = 0; i < enemies.length; i++) {
          //Type 1 entries carry six values, all others two
          short kind = in.readShort();
          
          // Entry lengths include the kind itself: seven shorts for kind 1, three otherwise.
          if (kind == 1) {
            enemies[i] = new short[7];
            enemies[i][0] = kind;
          } else {
            enemies[i] = new short[3];
            enemies[i][0] = kind;
          }
          for (int j = 1; j < enemies[i].length; j++) {
            enemies[i][j] = in.readShort();
          }
        }
        
        //Clean up
        in.close();
        in = null;
        System.gc();
        
        //Saved
        loadedLevel = level;
      } catch (Exception ex) { ex.printStackTrace(); }
    }
  
  /**
   * Returns the lines of a resource of exactly size bytes, split on newline bytes, or null on any
   * exception; bytes after the last newline are dropped and each line is decoded with the
   * platform's default encoding.
   */
  public static final String[] readLines(String file, int size) {
    try {
      //Open file
      DataInputStream in = new DataInputStream(
        instance.getClass().getResourceAsStream(file));
      
      //Read all data
      byte[] data = new byte[size];
      int off = 0;
      while ((off += in.read(data, off, data.length - off)) != data.length);
      
      //Find number of lines
      int lines = 0;
      // Counting first sizes the array exactly: "ab\ncd\n" gives two lines, "ab" and "cd".
      for (int i = 0; i < data.length; i++) {
        if (data[i] == '\n') lines++;
      }
      
      //Split lines up
      String[] split = new String[lines];
      int last = 0;
      int i = 0;
      for (int j = 0; j < data.length; j++) {
        if (data[j] == '\n') {
          split[i++] = new String(data, last, j - last);
          last = j + 1;
        }
      }
      
      //Clean up
      in.close();
      in = null;
      data = null;
      System.gc();
      
      return split;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    //Didn't work
    return null;
  }
}
