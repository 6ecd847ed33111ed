/*
 * Runs a small arcade game on a fixed 96x66 screen: a thread in run ticks a state machine at FPS
 * frames per second, and paint draws whatever the current state code calls for. keyPressed runs on
 * the event thread and only records input or switches state. The play-state update, handleInput,
 * then consumes the recorded keyAction/keyState. The level is a 26-row by 34-column grid in which
 * each cell is 3 px wide and 4 px tall. cellType holds the static content (1 solid, 50+i bomb i),
 * and cellBits holds per-cell occupancy bits for moving items and enemies, which handleInput tests
 * against the player's cells. Settings and ten high scores persist as record 1 of the "highscores"
 * record store.
 */
package unnamed;

import melteren.MelteRen;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Raw key code that also selects a menu item; keyPressed separately treats raw codes -6 and -7
   * as confirm/back keys in the pause, list, name and settings screens.
   */
  public static int selectKey = -6;
  /**
   * State codes stored in state; run, paint and keyPressed each branch on them. STATE_PAUSE is
   * also the value the constructor starts with before loadMenu switches to the menu.
   */
  public static final int STATE_PLAY = 1;
  private static final int STATE_NEXT_LEVEL = 3;
  private static final int STATE_GAMEOVER = 2;
  private static final int STATE_GAMEINIT = 11;
  private static final int STATE_LEVELFAIL = 4;
  public static final int STATE_PAUSE = -1;
  public static final int STATE_INIT = 10;
  private static final int STATE_SHOW_MENU = 50;
  private static final int STATE_CREDITS = 12;
  private static final int STATE_SHOW_HI = 13;
  private static final int STATE_INSERT_HI = 14;
  private static final int STATE_SETTINGS = 15;
  /**
   * Indexes into menuLabels, dispatched by selectMenuItem; paint appends ON/OFF text to the
   * entries at MENU_VIBRA and MENU_SOUND.
   */
  private static final int MENU_GAME = 0;
  private static final int MENU_HI = 1;
  private static final int MENU_SETTINGS = 2;
  private static final int MENU_VIBRA = 3;
  private static final int MENU_SOUND = 4;
  private static final int MENU_ABOUT = 5;
  private static final int MENU_HELP = 6;
  private static final int MENU_EXIT = 7;
  /**
   * Order must match the MENU_ constants, because both paint and selectMenuItem identify entries
   * by position.
   */
  public static final String menuLabels[] = new String[] {
    "Start game",
    "HiScores",
    "Controls",
    "Vibra",
    "Sound",
    "About",
    "Help",
    "Exit"
  };
  /**
   * Highlighted menu entry; paint changes it only when a scroll animation held in stateTimer
   * completes.
   */
  public byte menuIndex;
  public static boolean vibraOn = true;
  public static boolean soundOn = true;
  /**
   * One row per control scheme of raw key codes. keyPressed reads index 0 as up, 1 as down, 2 as
   * left, 3 as right, 4 as fire and 7 as the pause toggle.
   */
  public static final int controlVariants[][] = new int[][] {
    { KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, -6, -7, KEY_POUND },
    { KEY_NUM1, KEY_NUM7, KEY_NUM0, KEY_POUND, KEY_NUM4, -6, -7, KEY_NUM5 },
    { KEY_NUM3, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_NUM6, -6, -7, KEY_NUM5 }
  };
  /**
   * Row of controlVariants used in play; it is persisted by saveScores and clamped to 0..2 by
   * loadScores.
   */
  public static int controlScheme = 0;
  /**
   * Game-action values stored in keyAction for handleInput; they reuse the Canvas action constants
   * so getGameAction results compare directly.
   */
  private static final int KEY_ACT_UP = Canvas.UP;
  private static final int KEY_ACT_DOWN = Canvas.DOWN;
  private static final int KEY_ACT_LEFT = Canvas.LEFT;
  private static final int KEY_ACT_RIGHT = Canvas.RIGHT;
  private static final int KEY_ACT_FIRE = Canvas.FIRE;
  /**
   * Collision results. horizontalCollision returns only the WALL codes or 0, verticalCollision
   * only the others or 0, and callers compare them with == rather than masking.
   */
  private static final int ERROR_WALL_LEFT = 1;
  private static final int ERROR_WALL_RIGHT = 16;
  private static final int ERROR_PLATFORM_ABOVE = 1 << 8;
  private static final int ERROR_PLATFORM_BELOW = 1 << 12;
  private static final int ON_GROUND = 1 << 16;
  private static final int ERROR_TOP = 1 << 20;
  private static final int ERROR_BOTTOM = 1 << 24;
  /**
   * When true, states without their own repaint flush get serviceRepaints only on every
   * throttleDivisor-th loop.
   */
  public boolean throttled;
  /**
   * Target loop rate; at 15 the loop budget is 1000/15 = 66 ms, and the power-up lasts 7*FPS = 105
   * frames.
   */
  public static int FPS = 15;
  /**
   * Points that must be earned since the last life item (or bonus item) before updateTimers spawns
   * another one.
   */
  public static int LIFE_SCORE_STEP = 133340;
  public static int BONUS_SCORE_STEP = 5000;
  /**
   * Kind codes stored in element 0 of a popups entry and tested in paint.
   */
  public static int SCORE_POPUP_SMALL = 1;
  public static int SCORE_POPUP_BONUS = 2;
  /**
   * Frames spent in the GAMEINIT, NEXT_LEVEL and GAMEOVER screens; the constructor overwrites it
   * with 10.
   */
  public static int STAGE_DELAY = 50;
  /**
   * nameCursor indexes alphabet and nameIndex indexes nameChars during name entry; "_" marks an
   * empty slot and ends the name.
   */
  public byte nameCursor;
  public byte nameIndex;
  public String nameChars[];
  /**
   * The final "<" symbol acts as delete in keyPressed rather than as a letter.
   */
  public String alphabet;

  public Font fontLarge;
  public Font fontMedium;
  public Font fontSmall;
  /**
   * Reused per state: frame counter for the timed screens, scroll offset for the menu and hi-score
   * list, chosen scheme in settings, and blink counter in name entry.
   */
  public int stateTimer;
  /**
   * Frame of the three-frame logo, each frame a 37 px high band of logoImage.
   */
  public int creditFrame;
  /**
   * keyState 1 means keyAction is pending or held; keyReleased clears it, and up/fire presses are
   * cleared by handleInput after one use.
   */
  public int keyAction;
  public int keyState;
  public boolean running;
  /**
   * Forces the next paint to blank the screen and clear this flag.
   */
  public static boolean splashPending = true;
  /**
   * Zero-based stage number; the HUD shows it plus one and stageIndex % 5 picks the artwork.
   */
  public int stageIndex;
    
  public int state;
  /**
   * Sprite kind given to a falling enemy that lands and is replaced, chosen together with
   * enemyImage in loadLevel.
   */
  public byte enemyKind;
  /**
   * 102x104 offscreen image of the whole level (34*3 by 26*4 px) with background, platforms and
   * bombs; paint shows a 96x56 window of it.
   */
  public Image levelBuffer;
  /**
   * 102x10 offscreen strip with lives and stage number, redrawn by drawHud and copied under the
   * play view.
   */
  public Image hudBuffer;
  public Image scorePopupImage;
  public Image smallPopupImage;
  public Image bonusPopupImage;
  public Image enemyImage;
  public Image logoImage;
  public Image eemoImage;
  public Image eliteImage;
  public Image background;
  public Image settingsImage;

  public MelteRen midlet;
  /**
   * While false, paint only clears the screen, which hides half-built levels and menus during
   * loading.
   */
  public boolean gameActive;
  /**
   * Answer to the pause prompt: when the pause key is handled with this true the game ends,
   * otherwise play resumes.
   */
  public boolean endGameRequested;
  /**
   * When true, touching an enemy does not fail the level.
   */
  public boolean invulnerable;
  /**
   * The lit bomb; collecting it raises Player.bonus, and collectBomb hands the light to the next
   * bomb.
   */
  public Marker activeBomb;
  public Random random;
  /**
   * Scroll offsets of the last drawn frame. Code elsewhere stores sentinel values such as 999 or
   * -99, which paint overwrites on its next play frame.
   */
  public int cameraX;
  public int cameraY;
  /**
   * Frames spent gliding since the last fire or horizontal press; after 4 the player drops back to
   * falling.
   */
  public int flickCount;
  public int prevDirection;
  /**
   * Time in ms of the last fire press or glide step; presses within 500 ms of it extend the glide
   * or lengthen a jump.
   */
  public long lastKeyTime;
  /**
   * Blink colours indexed by stateTimer % 5: three white frames then two black.
   */
  public int colorCycle[];
  /**
   * Static grid content indexed [row][column]: 0 empty, 1 solid, 50+i part of bomb i. Collision
   * code treats any value % 100 of 50 or more as empty.
   */
  public byte cellType[][];
  /**
   * Occupancy bits indexed [row][column]. handleInput reads bit 0 as timerItem, bit 1 as bonusItem
   * and bit 2 as lifeItem, which get setup arguments 0, 1 and 2; an enemy in slot s owns bit s+3,
   * so slot 9 uses bit 12 of the short.
   */
  public short cellBits[][];
  public Sprite2 enemySlots[];
  public Sprite2 timerItem;
  public Sprite2 bonusItem;
  public Sprite2 lifeItem;
  /**
   * bombs[i] is the bomb whose cells hold 50+i in cellType; collected bombs become null.
   */
  public Marker bombs[];
  /**
   * One entry per spawn group, which are enemy rows of type 1; only its length is read here, as
   * the group count passed to Sprite2.spawn.
   */
  public byte spawnSlots[];
  /**
   * Each entry is {kind, x, y, image column or hit count, age}; null marks a free slot and paint
   * frees entries once they expire.
   */
  public int popups[][];
  public int creditIndex;
  public int creditTimer;
  public int[] hiScores;
  public String hiNames[];
  public RecordStore recordStore;
  /**
   * Lines of the scrolling text; the first two characters are digits choosing the font and colour,
   * and the rest is drawn or matched as an image marker.
   */
  public String creditLines[];
  public static Sound sndIntro;
  public static Sound sndStage;
  public static Sound sndDeath;
  public static Sound sndBonus;
  /**
   * Digits typed while paused; keyPressed compares it with two fixed sequences and clears it on
   * the pause key.
   */
  public String nameBuffer;
  /**
   * When true, a failed level costs no life.
   */
  public boolean cheatEnabled;
  public int frameCounter;
  public int throttleDivisor;

  /**
   * Sets every field to its start value, builds the four Sound objects and fonts, and loads the
   * popup images. It then opens or creates the "highscores" store, loads saved settings and
   * scores, and ends in loadMenu, which leaves the canvas in STATE_SHOW_MENU before start launches
   * the loop.
   */
  public GameCanvas(MelteRen midlet)
  {
    menuIndex = MENU_GAME;
    throttled = false;
    nameCursor = 0;
    nameIndex = 0;
    nameChars = new String[] {
      "_", "_", "_", "_", "_", "_", "_", "_"
    };
    alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-*.1234567890<"; // 40 symbols...
    stateTimer = 0;
    creditFrame = 0;
    keyState = 0;
    stageIndex = 0;
    state = STATE_PAUSE;
    gameActive = false;
    endGameRequested = false;
    invulnerable = false;
    activeBomb = null;
    random = new Random();
    // Sentinel camera values; paint recomputes both on the first play frame.
    cameraX = 999;
    cameraY = 999;
    prevDirection = -2;
    lastKeyTime = 0;
    // 26 rows of 4 px and 34 columns of 3 px give 104x102 px, the size of levelBuffer.
    cellType = new byte[26][34];
    cellBits = new short[26][34];
    enemySlots = new Sprite2[10];
    // 24 bombs and popup slots to start; loadLevel resizes bombs to the stage's point count and
    // resetLevel allocates 25 popup slots.
    bombs = new Marker[24];
    popups = new int[24][];
    hiScores = new int[10];
    hiNames = new String[10];
    nameBuffer = "";
    cheatEnabled = false;
    frameCounter = 0;
    throttleDivisor = 2;
    
    System.gc();
    
    // Backlight on at full brightness; keyPressed repeats this on every key.
    DeviceControl.setLights(0, 100);
    try {
      // The tone data is passed unchanged to Sound with format argument 1, and all four arrays
      // must parse or the catch below skips the remaining sounds.
      byte[] introData = new byte[] {
        2, 74, 58, 64, 4, 0, 15, 28, 0x52, (byte)0xA4, (byte)0xEA, 0x4A, (byte)0xA4, 0x6A, (byte)0x83, (byte)0x88, 0x0
      };
      byte[] deathData = new byte[] {
        2, 74, 58, 64, 4, 0, 127, 28, 0x6E, (byte)0x8A, 0x23, 0x42, 0x54, 39, 69, (byte)0x94, (byte)0xA1, 74, 0x28, (byte)0xA5, 22, 78,
        (byte)0x84, (byte)0xE8, (byte)0xA2, 116, 89, 42, 18, (byte)0xA2, (byte)0x89, 81, 100, 104, 70, (byte)0x8A, 0x23, 69, (byte)0x9C, (byte)0xA2,
        (byte)0x8E, 81, 39, 34, 110, (byte)0x87, 40, (byte)0xA2, 52, 73, (byte)0xCA, 27, (byte)0xA1, (byte)0xCA, 40, (byte)0x8D, 18, 114, (byte)0x86, (byte)0xE8, 114,
        (byte)0x8A, 0x23, 0x44, (byte)0x9C, (byte)0xA1, (byte)0xBA, 28, (byte)0xA1, (byte)0xBA, 26, (byte)0xA1, (byte)0x9A, 24, (byte)0xA1, 106, 21, (byte)0xA1, 58, 17, (byte)0xA2, 14, 80, (byte)0xD5, 0, 0
      };
      byte[] stageData = new byte[] {
        2, 74, 58, 64, 4, 0, 31, 28, (byte)0x82, (byte)0xB5, 47, 83, 53, 53, 19, (byte)0x91, 73, 38, 20, (byte)0x89, 88, (byte)0xA0, (byte)0xAC, 10, (byte)0xD0, (byte)0xAC, 0, 0
      };
      byte[] bonusData = new byte[] {
        2, 74, 58, 64, 4, 0, 33, 28, 0x4E, (byte)0x88, 39, 68, (byte)0x97, (byte)0xA2, 11, (byte)0xD1, 38, (byte)0xA8, (byte)0x83, 84, 73, (byte)0x8A, 32, (byte)0xC5, 0, 0
      };
      sndIntro = new Sound(introData, 1);
      sndDeath = new Sound(deathData, 1);
      sndStage = new Sound(stageData, 1);
      sndBonus = new Sound(bonusData, 1);
      // Drops the array references and asks for collection so that only the Sound objects hold the
      // data.
      introData = deathData = stageData = bonusData = null;
      System.gc();
      
    } catch (Exception ex) { ex.printStackTrace(); }
    // Five entries so that stateTimer % 5 gives a 3-on, 2-off blink.
    colorCycle = new int[] {
      0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0x000000
    };
    // At 15 FPS, 10 frames is about two thirds of a second for the START!, Well done and Game Over
    // screens.
    STAGE_DELAY = 10;
    fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
      Font.SIZE_SMALL);
    this.midlet = midlet;
    gameActive = false;
    // One try covers images and the store: if any step throws, the later ones are skipped, and a
    // null recordStore makes loadScores fall back to default scores.
    try {
      scorePopupImage = Resources.getImage(Resources.SCORES);
      smallPopupImage = Resources.getImage(Resources.BOMB);
      bonusPopupImage = Resources.getImage(Resources.ENEMY_APPEAR);
      recordStore = RecordStore.openRecordStore("highscores", true);
    } catch (Exception ex) { }
    loadScores();
    splashPending = true;
    
    loadMenu();
  }
  
  
  /**
   * Pauses an active game when the canvas is hidden, so play does not continue unseen; other
   * states keep running.
   */
  public void hideNotify()
  {
    if(state == STATE_PLAY)
      state = STATE_PAUSE;
  }
  
  public void showNotify()
  {
  }
  
  /**
   * The game loop. Each pass flushes pending paints, sleeps out the rest of the 1000/FPS ms frame,
   * then runs one step of the current state and requests a repaint, until stopThread clears
   * running.
   */
  public final void run()
  {
    System.gc();
    running = true;
    long startTime = System.currentTimeMillis();
    while(running)
    {
      // These states repaint every frame, so the previous repaint is flushed now. Other states
      // flush only when throttled is set, and frameCounter advances only in that case because of
      // the && short-circuit.
      if(state == STATE_SHOW_MENU || state == STATE_CREDITS || state == STATE_SETTINGS || state == STATE_SHOW_HI || state == STATE_PLAY)
        serviceRepaints();
      else
      if(throttled && frameCounter++ % throttleDivisor == 0)
        serviceRepaints();

      try
      {
        // Frame pacing: with 20 ms spent since startTime and FPS 15, it sleeps 66 - 20 = 46 ms; an
        // overrun only yields.
        int sleepTime = (int)(System.currentTimeMillis() - startTime);
        sleepTime = 1000 / FPS - sleepTime;
        if(sleepTime < 0)
          Thread.yield();
        else
          Thread.sleep(sleepTime);
        // Taken after the sleep, so the next measurement covers only the next frame's work.
        startTime = System.currentTimeMillis();
      }
      catch(Exception except)
      {
        except.printStackTrace();
      }
      
      // Paused: nothing moves, but the pause dialog keeps being redrawn.
      if(state == STATE_PAUSE)
      {
        repaint();
        continue;
      }
      
      // INIT is set while loadMenu, newGame or the credit loader run on another thread; the loop
      // just idles 400 ms per pass until they change state.
      if(state == STATE_INIT)
      {
        try
        {
          Thread.sleep(400);
        }
        catch(Exception except)
        {
          except.printStackTrace();
        }
        continue;
      }
      
      // Counts STAGE_DELAY+1 frames of the START! banner, then starts play; cameraX is reset to a
      // sentinel that paint replaces.
      if(state == STATE_GAMEINIT)
      {
        stateTimer++;
        if(stateTimer > STAGE_DELAY)
        {
          state = STATE_PLAY;
          stateTimer = 0;
          cameraX = 999;
        } else
        {
          repaint();
        }
        continue;
      }

      // Shows the Well done or bonus panel for STAGE_DELAY frames, then builds the next stage with
      // gameActive false so paint blanks the screen. nextStage returns GAMEINIT, and its
      // resetLevel sets stateTimer back to 0; on the game-over return stateTimer stays -1.
      if(state == STATE_NEXT_LEVEL)
      {
        if(stateTimer == STAGE_DELAY)
        {
          gameActive = false;
          repaint();
          stateTimer = -1;
          state = nextStage();
          gameActive = true;
        } else
        {
          stateTimer++;
          repaint();
        }
        continue;
      }
      
      // Order matters: enemies and items move first and update cellBits, timers may spawn items,
      // then handleInput tests the player's cells against those fresh bits and moves the player.
      if(state == STATE_PLAY)
      {
        updateEnemies();
        updateTimers();
        handleInput();
        repaint();
        continue;
      }
      
      // Shows the explosion for 70 frames. Setting -1 before the increment below restarts the
      // counter at 0 for the next state; a life is lost unless cheatEnabled.
      if(state == STATE_LEVELFAIL)
      {
        if(stateTimer == 70)
        {
          stateTimer = -1;
          if(!cheatEnabled) Player.INSTANCE.lives--;
          if(Player.INSTANCE.lives <= 0)
          {
            state = STATE_GAMEOVER;
            if(soundOn)
              sndDeath.play(1);
          } else
          {
            resetLevel();
            state = STATE_GAMEINIT;
          }
        }
        stateTimer++;
        repaint();
        continue;
      }
      
      // After STAGE_DELAY frames it rebuilds the menu, then goes to name entry instead if the
      // score beats any stored one, since findScorePos is -1 only for non-qualifying scores.
      if(state == STATE_GAMEOVER)
      {
        if(stateTimer >= STAGE_DELAY)
        {
          stateTimer = -1;
          gameActive = true;
          state = STATE_SHOW_MENU;
          loadMenu();
          
          if(findScorePos(Player.INSTANCE.score) >= 0)
            state = STATE_INSERT_HI;
        }
        stateTimer++;
        repaint();
        continue;
      }

      // These screens animate inside paint and react through keyPressed, so the loop only requests
      // repaints.
      if(state == STATE_SHOW_MENU || state == STATE_CREDITS || state == STATE_SETTINGS || state == STATE_INSERT_HI || state == STATE_SHOW_HI)
      {
        repaint();
        continue;
      }
    }
  }
  
  /**
   * Acts on menuIndex. Exit stops the loop before destroying the midlet; the hi-score list starts
   * at scroll offset -56, so its rows enter from below the header; settings copies the current
   * scheme into stateTimer as the candidate.
   */
  public final void selectMenuItem() {
    if (menuIndex == MENU_EXIT) {
      stopThread();
      midlet.destroyApp(true);
    } else if (menuIndex == MENU_GAME) {
      newGame();
    } else if (menuIndex == MENU_HI) {
      state = STATE_SHOW_HI;
      stateTimer = -56;
    } else if (menuIndex == MENU_SETTINGS) {
      stateTimer = controlScheme;
      state = STATE_SETTINGS;
    } else if (menuIndex == MENU_ABOUT) {
      creditTimer = 0;
      creditIndex = 0;
      stateTimer = 0;
      // INIT holds the loop and paint idle while readLines loads the text; both arguments are
      // passed through to readLines unchanged.
      state = STATE_INIT;
      creditLines = Resources.readLines("/about", 308);
      state = STATE_CREDITS;
    } else if (menuIndex == MENU_VIBRA) {
      vibraOn = !vibraOn;
    } else if (menuIndex == MENU_SOUND) {
      soundOn = !soundOn;
    } else if (menuIndex == MENU_HELP) {
      creditTimer = 0;
      creditIndex = 0;
      stateTimer = 0;
      state = STATE_INIT;
      creditLines = Resources.readLines("/help", 737);
      state = STATE_CREDITS;
    }
  }
  
  /**
   * Writes settings and scores before closing; any failure is ignored, so closing always returns
   * normally.
   */
  public final void closeStore() {
    try {
      saveScores();
      recordStore.closeRecordStore();
    } catch (Exception e) { }
    
  }

  /**
   * Removes a collected bomb: clears its 2x2 cells in cellType, erases it from levelBuffer, queues
   * a score popup and passes the light on if this bomb was lit.
   */
  public final void collectBomb(Marker bomb) {
    Graphics g = levelBuffer.getGraphics();
    bomb.collect();
    // Pixel to cell: x/3 and y/4, so a bomb at (51, 48) covers columns 17-18 and rows 12-13, the
    // same cells loadLevel marked.
    int c = bomb.posX / 3;
    int r = bomb.posY / 4;
    cellType[r][c] = cellType[r][c + 1] = cellType[r + 1][c] = cellType[r + 1][c + 1] = 0;
    // loadLevel releases background once the level is drawn, so in play the bomb's own saved
    // buffer is drawn back; the clip limits the full-background draw to the bomb's rectangle.
    if (background != null) {
      g.setClip(bomb.posX, bomb.posY, bomb.frameWidth, bomb.frameHeight);
      g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawImage(bomb.buffer, bomb.posX, bomb.posY, Graphics.LEFT | Graphics.TOP);
    }
    // Uses the first free popup slot; with none free, no popup is shown. A collect() result of 200
    // selects image column 1, anything else -1, and paint drops small popups with a negative
    // column early.
    for (int i = 0; i < popups.length; i++)
      if (popups[i] == null) {
        int delta = bomb.collect();
        popups[i] = new int[] {
          SCORE_POPUP_SMALL,
          bomb.posX,
          bomb.posY + 4,
          delta == 200 ? 1 : -1,
          0
        };
        break;
      }
    if (bomb == activeBomb)
      activeBomb = null;
    bombs[bomb.index] = null;
    // Searches forward from the next index, wrapping at 24, and lights the first bomb still
    // present. Collecting bomb 23 starts the search at 0, and if no bombs remain activeBomb stays
    // null.
    if (activeBomb == null) {
      // the next remaining bomb becomes the lit one
      int min = (bomb.index + 1) % 24;
      for (byte b = 0; b <= 25; b++) {
        if (bombs[min] != null) {
          activeBomb = bombs[min];
          activeBomb.light();
          return;
        }
        min = (min + 1) % 24;
      }
    }
  }

  /**
   * Draws one frame for the current state. Play-like states show a scrolled 96x56 window of
   * levelBuffer with sprites and popups above a 10 px HUD; the other states draw full-screen menus
   * or dialogs, several of which advance their own animation counters here.
   */
  public void paint(Graphics g) {
    // One black frame after splashPending is set, and black for as long as gameActive is false.
    if(!gameActive || splashPending)
    {
      splashPending = false;
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0x000000);
      g.fillRect(0, 0, getWidth(), getHeight());
      return;
    }
    if (state == STATE_INIT) return;
    // The camera maps player x 0..96 onto scroll 0..6 (102-96) and follows y with a 18 px lead
    // clamped to 0..48 (104-56). For example posX 48 gives cX 3, and posY 50 gives cY 32.
    if(state == STATE_PLAY || state == STATE_PAUSE || state == STATE_GAMEINIT || state == STATE_LEVELFAIL)
    {
      int offX = 0;
      int offY = 0;
      final int playScreenWidth = 96;
      final int playScreenHeight = 56;
      int cX = 6 * Player.INSTANCE.posX / playScreenWidth;
      int cY = Player.INSTANCE.posY - 48 + 30;
      if(cX < 0)
        cX = 0;
      else
      if(cX > 6)
        cX = 6;
      if(cY < 0)
        cY = 0;
      else
      if(cY > 48)
        cY = 48;

      g.setClip(0, 0, playScreenWidth + 1, playScreenHeight + 1);
      g.drawImage(levelBuffer, offX - cX, offY - cY, Graphics.LEFT | Graphics.TOP);
      cameraX = cX;
      cameraY = cY;
      // Field 4 is the popup's age and is advanced by the tests in this chain. Young popups show
      // the collect animation by shifting a 9 px or 22 px frame strip under a fixed clip, and
      // later ones show their score image column until the age passes 40 and the slot is freed.
      for(int i = 0; i < popups.length; i++)
        if(popups[i] != null)
        {
          if(popups[i][4]++ <= 3)
          {
            if(popups[i][0] == SCORE_POPUP_SMALL)
            {
              g.setClip(offX + (popups[i][1] - cX), offY + (popups[i][2] - 4 - cY), 9, 9);
              g.drawImage(smallPopupImage, offX + (popups[i][1] - 81 - cX) - 9 * (popups[i][4] - 1), offY + (popups[i][2] - 4 - cY), Graphics.LEFT | Graphics.TOP);
            } else
            if(popups[i][0] == SCORE_POPUP_BONUS)
            {
              g.setClip(offX + (popups[i][1] - cX), offY + (popups[i][2] - 2 - cY), 22, 22);
              g.drawImage(bonusPopupImage, offX + (popups[i][1] - cX) - 22 * (popups[i][4] + 2), offY + (popups[i][2] - 2 - cY), Graphics.LEFT | Graphics.TOP);
            }
          } else
          if(popups[i][4]++ == 5)
          {
            if(popups[i][0] == SCORE_POPUP_SMALL && popups[i][3] < 0)
              popups[i] = null;
          } else
          if(popups[i][4]++ > 40)
          {
            popups[i] = null;
          } else
          {
            if(popups[i][4]++ > 8)
            {
              g.setClip(offX + ((popups[i][1] - 5) - cX), offY + (popups[i][2] - cY), 16, 6);
              g.drawImage(scorePopupImage, offX + ((popups[i][1] - 5) - cX) - 16 * popups[i][3], offY + (popups[i][2] - cY), Graphics.LEFT | Graphics.TOP);
              // With a multiplier above 1, its digit is drawn below-right of the score, using
              // image column 8 + multiplier.
              if(Player.INSTANCE.multiplier > 1)
              {
                g.setClip(offX + ((popups[i][1] - 5) - cX) + 8, offY + (popups[i][2] - cY) + 7, 16, 6);
                g.drawImage(scorePopupImage, offX + ((popups[i][1] - 5) - cX) + 8 - 16 * (8 + Player.INSTANCE.multiplier), offY + (popups[i][2] - cY) + 7, Graphics.LEFT | Graphics.TOP);
              }
            }
          }
        }

      // The lit bomb is redrawn every frame on top of levelBuffer so it can animate; unlit bombs
      // are already baked into the buffer.
      if(activeBomb != null)
        activeBomb.draw(g, offX + (activeBomb.posX - cX), offY + (activeBomb.posY - cY));
      // Enemies and items stay hidden during the START! banner.
      if(state != STATE_GAMEINIT)
      {
        for(int i = 0; i < enemySlots.length; i++)
          if(enemySlots[i] != null)
            enemySlots[i].draw(g, offX + (enemySlots[i].posX - cX), offY + (enemySlots[i].posY - cY));

        if(timerItem != null)
          timerItem.draw(g, offX + (timerItem.posX - cX), offY + (timerItem.posY - cY));
        if(bonusItem != null)
          bonusItem.draw(g, offX + (bonusItem.posX - cX), offY + (bonusItem.posY - cY));
        if(lifeItem != null)
          lifeItem.draw(g, offX + (lifeItem.posX - cX), offY + (lifeItem.posY - cY));
      }
      int dx = Player.INSTANCE.posX - cX + offX;
      int dy = Player.INSTANCE.posY - cY + offY;
      Player.INSTANCE.draw(g, dx, dy);

      // HUD strip occupies rows 56-65 under the 56 px play view.
      g.setClip(0, 56, 96, 10);
      g.drawImage(hudBuffer, 0, 56, Graphics.LEFT | Graphics.TOP);

      // Blinks the life icon about to be lost: index lives-1 is capped at 4 because the HUD shows
      // at most five icons, and it is drawn on every third frame and blacked out otherwise.
      if(state == STATE_LEVELFAIL)
      {
        int lives = Player.INSTANCE.lives - 1;
        if(lives > 4)
          lives = 4;
        g.setClip(6 * lives, 57, 6, 7);
        if((stateTimer % 3) == 0)
          g.drawImage(Resources.getImage(Resources.STATUS), 6 * lives - 111, 57, Graphics.TOP | Graphics.LEFT);
        else
        {
          g.setColor(0x000000);
          g.fillRect(6 * lives, 57, 5, 6);
        }
      }

      {
        // Seven 4 px digits at x 68-92, taken from the STATUS strip by shifting it left 4*d px
        // under a one-digit clip. Score 1234 prints 0001234.
        int divisor = 1000000;
        int score = Player.INSTANCE.score;
        for(int i = 0; i < 7; i++)
        {
          g.setClip(68 + i * 4, 59, 4, 6);
          g.drawImage(Resources.getImage(Resources.STATUS), 68 + i * 4 - (score / divisor) * 4, 59, Graphics.LEFT | Graphics.TOP);
          score %= divisor;
          divisor /= 10;
        }
      }
      // Centred START! box at (48, 28) with text blinking through colorCycle.
      if(state == STATE_GAMEINIT)
      {
        g.setClip(0, 0, 96, 56);
        g.setColor(0x000000);
        g.setFont(fontLarge);
        int areaWidth = fontLarge.stringWidth("START!");
        g.fillRoundRect(48 - areaWidth / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, areaWidth + 10, fontLarge.getHeight() + 6, 6, 6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(48 - areaWidth / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, areaWidth + 10, fontLarge.getHeight() + 6, 6, 6);
        g.setColor(colorCycle[stateTimer % colorCycle.length]);
        g.drawString("START!", 48 - areaWidth / 2, 28 - fontLarge.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
      }else
      if(state == STATE_PAUSE)
      {
        g.setClip(0, 0, 96, 56);
        g.setColor(0x000000);
        g.setFont(fontLarge);
        int textWidth = fontLarge.stringWidth("<PAUSED>");
        int textMediumWidth = fontMedium.stringWidth("End game?");
        int cancelWidth = fontMedium.stringWidth("No");
        int bx = 10;
        int by = 5;
        g.setColor(0x000000);
        g.fillRoundRect(bx, offY + by, playScreenWidth - bx * 2, playScreenHeight - by - 5, 6, 6);
        g.setColor(0xFFFFFF);
        by += 3;
        g.drawString("<PAUSED>", 48 - textWidth / 2, by + offY, Graphics.LEFT | Graphics.TOP);
        g.setFont(fontMedium);
        by += 1 + fontLarge.getHeight();
        g.drawString("End game?", 48 - textMediumWidth / 2, by + offY, Graphics.LEFT | Graphics.TOP);
        by += 5 + fontMedium.getHeight();
        g.drawString("Yes", bx + 5, by + offY, Graphics.LEFT | Graphics.TOP);
        g.drawString("No", 96 - bx - cancelWidth - 5, by + offY, Graphics.LEFT | Graphics.TOP);

      }
    } else
    if(state == STATE_NEXT_LEVEL)
    {
      g.setClip(0, 0, 96, 56);
      g.drawImage(levelBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(Player.INSTANCE.bonus >= 20)
      {
        String msg[] = {"Bonus", "" + Player.INSTANCE.bonus + " Firebombs", "20000"};
        int bx = 10;
        int by = 5;
        g.setColor(0x000000);
        g.fillRoundRect(bx, by, 96 - bx * 2, 56 - by - 5, 6, 6);
        g.setColor(0xFFFFFF);
        // Amounts shown for 20-23 lit bombs match the extra score handleInput adds for the same
        // counts.
        switch(Player.INSTANCE.bonus)
        {
        case 20:
          msg[2] = "10000";
          break;
        case 21:
          msg[2] = "20000";
          break;
        case 22:
          msg[2] = "30000";
          break;
        case 23:
          msg[2] = "50000";
          break;
        }
        int width = fontLarge.stringWidth(msg[0]);
        int width2 = fontMedium.stringWidth(msg[1]);
        int width3 = fontMedium.stringWidth(msg[2]);
        by += 2;
        g.setFont(fontLarge);
        g.drawString(msg[0], 48 - width / 2, by, Graphics.LEFT | Graphics.TOP);
        g.setFont(fontMedium);
        by += 3 + fontLarge.getHeight();
        g.drawString(msg[1], 48 - width2 / 2, by, Graphics.LEFT | Graphics.TOP);
        by += 2 + fontMedium.getHeight();
        g.drawString(msg[2], 48 - width3 / 2, by, Graphics.LEFT | Graphics.TOP);
      }else
      {
        int width = fontLarge.stringWidth("Well done");
        g.setColor(0x000000);
        g.fillRoundRect(48 - width / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, width + 10, fontLarge.getHeight() + 6, 6, 6);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(48 - width / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, width + 10, fontLarge.getHeight() + 6, 6, 6);

        g.setFont(fontLarge);
        g.setColor(colorCycle[stateTimer % colorCycle.length]);
        g.drawString("Well done", 48 - width / 2, 28 - fontLarge.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
      }

    } else
    if(state == STATE_GAMEOVER)
    {
      g.setClip(0, 0, 96, 56);
      g.drawImage(levelBuffer, -cameraX, -cameraY, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, 96, 56);
      g.setColor(0x000000);
      g.setFont(fontLarge);
      int w = fontLarge.stringWidth("Game Over");
      g.fillRoundRect(48 - w / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, w + 10, fontLarge.getHeight() + 6, 6, 6);
      g.setColor(0xFFFFFF);
      g.drawRoundRect(48 - w / 2 - 5, 28 - fontLarge.getHeight() / 2 - 3, w + 10, fontLarge.getHeight() + 6, 6, 6);
      g.setColor(colorCycle[stateTimer % colorCycle.length]);
      g.drawString("Game Over", 48 - w / 2, 28 - fontLarge.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    } else
    if(state == STATE_SHOW_MENU)
    {
      final int screenWidth = 96;
      final int screenHeight = 66;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.drawRect(0, 0, screenWidth - 1, screenHeight - 2);
      g.drawRect(1, 1, screenWidth - 3, screenHeight - 4);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.setFont(fontSmall);
      final int offX = 28;
      final int offY = 41;
      int lineSpread = fontSmall.getHeight();
      final byte INPUT_STEP = 4;
      if(stateTimer == 0)
      {
        g.setClip(offX - 17, offY - INPUT_STEP, 15, 15);
        g.drawImage(Resources.getImage(Resources.PLAYER), offX - 17, offY - INPUT_STEP, Graphics.LEFT | Graphics.TOP);
      } else
      if(stateTimer < 0)
      {
        g.setClip(offX - 17, offY - INPUT_STEP - 1, 15, 15);
        g.drawImage(Resources.getImage(Resources.PLAYER), offX - 17 - 5 * 12, offY - INPUT_STEP - 1, Graphics.LEFT | Graphics.TOP);
        if(stateTimer <= -lineSpread)
        {
          stateTimer = 0;
          menuIndex--;
        } else
        {
          stateTimer -= INPUT_STEP / 2;
        }
      } else
      if(stateTimer > 0)
      {
        g.setClip(offX - 17, offY - INPUT_STEP + 1, 15, 15);
        g.drawImage(Resources.getImage(Resources.PLAYER), offX - 17 - 5 * 3, offY - INPUT_STEP + 1, Graphics.LEFT | Graphics.TOP);
        if(stateTimer >= lineSpread)
        {
          stateTimer = 0;
          menuIndex++;
        } else
        {
          stateTimer += INPUT_STEP / 2;
        }
      }
      // Places the selected label at y 41 when not scrolling; label i sits i lines below it, minus
      // the current scroll offset.
      int y = offY - menuIndex * lineSpread - stateTimer;
      g.setClip(0, 0, screenWidth, screenHeight);
      for(int i = 0; i < menuLabels.length; i++)
      {
        if(i == menuIndex)
        {
          g.setFont(fontMedium);
        } else
        {
          g.setFont(fontSmall);
        }
        if(i == MENU_VIBRA)
        {
          g.drawString(menuLabels[i] + (vibraOn ? " is ON" : " is OFF"), offX, y + i * lineSpread, Graphics.LEFT | Graphics.TOP);
        } else if(i == MENU_SOUND)
        {
          g.drawString(menuLabels[i] + (soundOn ? " is ON" : " is OFF"), offX, y + i * lineSpread, Graphics.LEFT | Graphics.TOP);
        } else
        {
          g.drawString(menuLabels[i], offX, y + i * lineSpread, Graphics.LEFT | Graphics.TOP);
        }
      }
      {
        // Advances the logo animation once per painted frame, cycling frames 0, 1, 2.
        final int framesCount = 3;
        g.setClip(0, 0, logoImage.getWidth(), 37);
        g.drawImage(logoImage, 0, -creditFrame * 37, Graphics.LEFT | Graphics.TOP);
        creditFrame = (creditFrame + 1) % framesCount;
      }
    } else
    if(state == STATE_CREDITS)
    {
      g.setClip(0, 0, 96, 66);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 96, 66);
      final int fontColors[] = new int[] {
        0x000000, 0x000000, 0x000000, 0x000000
      };
      final Font fonts[] = new Font[] {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
      };

      final int width = 96;
      final int textHeight = 51;
      int lineSpread = fontSmall.getHeight() + 2;
      // Drawing starts five lines above the top and covers the 51 px area plus extra lines, so
      // tall image markers can scroll in and out; with a 12 px line that is 51/12+6 = 10 lines.
      int lineCount = textHeight / lineSpread + 6;
      g.setClip(0, 0, width, textHeight);
      creditTimer--;
      if(creditTimer <= 0)
      {
        creditTimer = lineSpread;
        creditIndex = (creditIndex + 1) % creditLines.length;
      }
      // Three-frame counter for the logo when it appears inside the text.
      stateTimer = (stateTimer + 1) % 3;
      int yy = creditTimer - lineSpread * 5;
      int i = creditIndex;
      g.setClip(0, 0, width, textHeight);
      for(int n = 0; n < lineCount; n++)
      {
        if(yy > -40 && yy < 57)
        {
          int b1 = 0;
          int b2 = 0;
          // The first character selects fonts[], the second fontColors[] ('0' to '3'); if reading
          // them throws, both stay 0.
          String str = creditLines[i].substring(2);
          // first two characters of a line select font and color
          try
          {
            b1 = creditLines[i].charAt(0) - 48;
            b2 = creditLines[i].charAt(1) - 48;
          } catch(Exception _ex) { }
          g.setFont(fonts[b1]);
          g.setColor(fontColors[b2]);
          int w = g.getFont().stringWidth(str);
          if(str.equals("[BJ]"))
          {
            // Cuts the 37 px logo band so it never draws below y 50 into the BACK area.
            int logoHeight = 37;
            if(yy + logoHeight > 50)
              logoHeight = 50 - yy;
            g.clipRect(0, yy, width, logoHeight);
            g.drawImage(logoImage, 48 - logoImage.getWidth() / 2, yy - stateTimer * 37, Graphics.LEFT | Graphics.TOP);
          } else
          if(str.equals("[EEMO]"))
          {
            g.drawImage(eemoImage, 48 - eemoImage.getWidth() / 2, yy, Graphics.LEFT | Graphics.TOP);
          } else
          if(str.equals("[ELITE]"))
          {
            g.drawImage(eliteImage, 48 - eliteImage.getWidth() / 2, yy, Graphics.LEFT | Graphics.TOP);
          } else
          {
            g.drawString(str, 48 - w / 2, yy, Graphics.LEFT | Graphics.TOP);
          }
        }
        yy += lineSpread;
        i = (i + 1) % creditLines.length;
      }

      // The bottom strip below the 51 px text area holds the BACK label.
      g.setClip(0, textHeight, 96, 15);
      
      int tw = fontMedium.stringWidth("BACK");
      int th = fontMedium.getHeight();
      int tx = 96 - tw - 1;
      int ty = 66 - th - 1;
      g.setColor(0xFFFFFF);
      g.fillRect(tx - 1, ty - 1, tw + 2, th + 2);
      g.setColor(0);
      g.setFont(fontMedium);
      g.drawString("BACK", tx, ty, Graphics.LEFT | Graphics.TOP);

    } else
    if(state == STATE_SHOW_HI)
    {
      final int screenWidth = 96;
      final int screenHeight = this.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.setFont(fontLarge);
      g.drawString("Hi-Scores", 48 - fontLarge.stringWidth("Hi-Scores") / 2, 1, Graphics.LEFT | Graphics.TOP);
      g.drawLine(0, 1 + fontLarge.getHeight(), screenWidth, 1 + fontLarge.getHeight());
      g.setFont(fontSmall);
      final byte OFFSET_NUM = 2;
      final byte OFFSET_SCORE = OFFSET_NUM + 13;
      final byte OFFSET_NAME = OFFSET_NUM + 56;
      int y = 4 + fontLarge.getHeight() - stateTimer;
      if(stateTimer++ > 10 * (fontSmall.getHeight() + 1) + 5)
        stateTimer = -64 + (3 + fontLarge.getHeight());
      g.setClip(0, 3 + fontLarge.getHeight(), screenWidth, 56);
      for(int i = 0; i < 10; i++)
        try
        {
          // Zero-pads the score to seven digits, for example 4500 becomes 0004500; an exception
          // while drawing a row only skips that row.
          StringBuffer result = new StringBuffer();
          int scoreDivider = 1000000;
          int score = hiScores[i];
          for(int j = 0; j < 7; j++)
          {
            result.append(score / scoreDivider);
            score %= scoreDivider;
            scoreDivider /= 10;
          }

          g.setColor(0x000000);
          g.drawString(""+(i + 1 < 10 ? "0" : "") + (i + 1) + ".", OFFSET_NUM, y, Graphics.LEFT | Graphics.TOP);
          g.drawString(result.toString(),  OFFSET_SCORE, y, Graphics.LEFT | Graphics.TOP);
          g.drawString(hiNames[i],  OFFSET_NAME, y, Graphics.LEFT | Graphics.TOP);
          y += fontSmall.getHeight() + 1;
        } catch(Exception ex) { }

      int tw = fontMedium.stringWidth("BACK");
      int th = fontMedium.getHeight();
      int tx = 96 - tw - 1;
      int ty = 66 - th - 1;
      g.setColor(0xFFFFFF);
      g.fillRect(tx - 1, ty - 1, tw + 2, th + 2);
      g.setColor(0);
      g.setFont(fontMedium);
      g.drawString("BACK", tx, ty, Graphics.LEFT | Graphics.TOP);

    } else
    if(state == STATE_INSERT_HI)
    {
      final int screenWidth = 96;
      final int screenHeight = this.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, 66);
      g.setColor(0x000000);
      g.setFont(fontLarge);
      g.drawString("Enter name", 48 - fontLarge.stringWidth("Enter name") / 2, 1, Graphics.LEFT | Graphics.TOP);
      g.drawLine(0, 1 + fontLarge.getHeight(), screenWidth, 1 + fontLarge.getHeight());
      g.setFont(fontSmall);
      final byte OFFSET_ALPHA_SPACE = 11;
      int ypos = 19;
      int xpos = 8;
      for(int i = 0; i < nameChars.length; i++)
      {
        if(i == nameIndex && nameCursor != alphabet.length() - 1)
        {
          g.drawString(alphabet.substring(nameCursor, nameCursor + 1), xpos + i * 10, ypos, Graphics.LEFT | Graphics.TOP);
        } else
        {
          g.drawString(nameChars[i], xpos + i * 10, ypos, Graphics.LEFT | Graphics.TOP);
        }
      }
      ypos += 18;
      int xAppos = 1;
      for(int i = 0; i < alphabet.length(); i++)
        g.drawString(alphabet.substring(i, i + 1), xAppos + (i + 4) * OFFSET_ALPHA_SPACE - nameCursor * OFFSET_ALPHA_SPACE, ypos, Graphics.LEFT | Graphics.TOP);
      g.setColor(colorCycle[stateTimer++ % colorCycle.length]);
      g.drawRect(xAppos + 4 * OFFSET_ALPHA_SPACE - 3, ypos - 2, 10, 12);
      g.drawRect(xAppos + 4 * OFFSET_ALPHA_SPACE - 4, ypos - 3, 12, 14);
      g.setFont(fontMedium);
      g.setColor(0x000000);
      g.drawString("OK", 2, 66 - fontMedium.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
      g.drawString("Cancel", screenWidth - fontMedium.stringWidth("Cancel") - 1, 66 - fontMedium.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
    } else
    if(state == STATE_SETTINGS)
    {
      final int screenWidth = 96;
      final int screenHeight = this.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, 66);
      g.setColor(0x000000);
      g.setFont(fontLarge);
      if(settingsImage == null)
      {
        try
        {
          settingsImage = Image.createImage("/3410/set" + stateTimer + ".png");
        }catch(Exception _ex) { }
      }
      g.drawImage(settingsImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.setFont(fontMedium);
      g.setColor(0x000000);
      g.drawString("OK", 2, 66 - fontMedium.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
      g.drawString("Cancel", screenWidth - fontMedium.stringWidth("Cancel") - 1, 66 - fontMedium.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
    }
  }
  
  /**
   * Moves one sprite a frame according to its kind, then moves its occupancy bit in cellBits from
   * the old cells to the new ones. Movement is in hundredths of a pixel: fixedX/fixedY divided by
   * 100 give posX/posY, and moveSprite returns a clamped delta in the same unit.
   */
  public final void updateSprite(Sprite2 b) {
    int newPos[] = new int[] {0, 0};
    // Walkers (enemy 10 and items 98/99). While stepCount is below repeatCount a fall is
    // cancelled: the sprite walks again, reverses and shifts 1 px. Once the count runs out it
    // falls at timer*10 hundredths, timer growing 5 per frame and capped at 600; from the timer 8
    // set on leaving ground, the first fall step is 130.
    if (b.kind == 10 || b.kind == 98 || b.kind == 99) {
      int oldRow = b.animRow;
      newPos = moveSprite(b, b.velocityX, b.velocityY);
      if (b.animRow == 2) {
        if (b.stepCount++ < b.repeatCount) {
          b.animRow = 0;
          b.timer = 0;
          newPos[0] = (b.frameIndex == 0) ? 100 : -100;
          newPos[1] = 0;
          b.velocityX = -b.velocityX;
        } else {
          b.timer += 5;
          newPos[1] = b.timer * 10;
          if (newPos[1] > 600)
            newPos[1] = 600;
          newPos[0] = 0;
        }
      } else
      if (b.animRow == 0 && oldRow == 2) {
          newPos[1] = 0;
          newPos[0] = 0;
          b.stepCount = 1;
      }
    } else
    if (b.kind == 12 || b.kind == 14) {
      if (b.stepCount++ >= b.repeatCount) {
        int dx = Player.INSTANCE.posX + (random.nextInt() % 17) - b.posX;
        int dy = Player.INSTANCE.posY + (random.nextInt() % 20) - b.posY;

        // randomize the interval
        b.repeatCount = 20 - stageIndex + (random.nextInt() % 20);
        if (b.repeatCount < 5)
          b.repeatCount = 5;
        b.stepCount = 0;
        int chaseVelocity = 80 + stageIndex * 2;
        int lastVX = b.velocityX;
        int lastVY = b.velocityY;
        b.velocityX = dx < 0 ? -chaseVelocity : chaseVelocity;
        b.velocityY = dy < 0 ? -chaseVelocity : chaseVelocity;
        // An axis whose sign flips keeps its old velocity as drift, which decays 2% a frame (80,
        // 78, 76, ...), so turns curve instead of snapping. On the decision frame the new delta is
        // applied directly, without moveSprite.
        if (lastVX < 0 && b.velocityX < 0 || lastVX > 0 && b.velocityX > 0) {
          b.driftX = 0;
        } else {
          b.driftX = lastVX;
        }
        if (lastVY < 0 && b.velocityY < 0 || lastVY > 0 && b.velocityY > 0) {
          b.driftY = 0;
        } else {
          b.driftY = lastVY;
        }
        newPos[0] = b.velocityX + b.driftX;
        newPos[1] = b.velocityY + b.driftY;
      } else {
        newPos = moveSprite(b, b.velocityX + b.driftX, b.velocityY + b.driftY);
      }
      b.driftX = (b.driftX * 98) / 100;
      b.driftY = (b.driftY * 98) / 100;
    } else
    if (b.kind == 16) {
      if (b.stepCount++ >= b.repeatCount) {
        int dx = Player.INSTANCE.posX - b.posX;
        int dy = Player.INSTANCE.posY - b.posY;
        b.stepCount = 0;
        if (random.nextInt() % 100 * 2 > 70) {
          b.velocityX = dx * 7;
          b.velocityY = dy * 7;
          b.repeatCount = 42;
        } else {
          b.velocityX = 1;
          b.velocityY = -20;
          b.repeatCount = 80;
        }
      } else {
        newPos = moveSprite(b, b.velocityX, b.velocityY);
      }
    } else
    if (b.kind == 11) {
      if (b.stepCount++ >= b.repeatCount) {
        int targetX = Player.INSTANCE.posX - b.posX;
        int targetY = Player.INSTANCE.posY - b.posY;
        b.repeatCount = 30 - stageIndex;
        if (b.repeatCount < 5)
          b.repeatCount = 5;
        b.stepCount = 0;
        int bouncerVelocity = 90 + stageIndex * 2;
        // directions: 0 left, 1 right, 3 up, 4 down; reverse is the one opposite to the current movement
        int reverse = 2;
        if (b.velocityX < 0) {
          reverse = 1;
        } else
        if (b.velocityX > 0)
          reverse = 0;
        // Vertical motion overrides the horizontal reverse; with no velocity the reverse stays 2,
        // which is excluded anyway.
        if (b.velocityY < 0)
          reverse = 4;
        else
        if (b.velocityY > 0)
          reverse = 3;
        int directionX;
        int directionY;
        // Player 20 px left and 5 px above: left gets 1+2 = 3 and up 1+1 = 2, so the sprite goes
        // left if that is open.
        if (targetX * targetX > targetY * targetY) {
          directionX = (targetX < 0) ? 0 : 1;
          directionY = (targetY < 0) ? 3 : 4;
        } else {
          directionX = (targetY < 0) ? 3 : 4;
          directionY = (targetX < 0) ? 0 : 1;
        }
        int heur[] = new int[] {0, 0, 0, 0, 0};
        int cells[][] = b.getCells(0, 0);
        for (int i = 0; i < heur.length; i++) {
          int dx = 0;
          int dy = 0;
          if (i == 0)
            dx = -1;
          else
          if (i == 1)
            dx = 1;
          else
          if (i == 3)
            dy = -1; // up
          else
          if (i == 4)
            dy = 1; // down
          heur[i] = 1;
          for (int j = 0; j < cells.length; j++) {
            if (cells[j][0] + dx <= 0 || cells[j][1] + dy <= 0 || cells[j][0] + dx >= cellType[0].length - 1 ||
                cells[j][1] + dy >= cellType.length - 1 ||
                cellType[cells[j][1] + dy][cells[j][0] + dx] % 100 == 1)

            {
              // avoid walls and platforms
              heur[i] = -99;
              break;
            }
          }
          if (i == directionX && heur[i] > 0)
            heur[i] += 2;
          if (i == directionY && heur[i] > 0)
            heur[i]++;
        }
        // Turning back scores -1, so it is chosen only when every other direction is blocked at
        // -99. The strict < keeps the lower index on ties, and the decision frame itself does not
        // move.
        heur[reverse] = -1;
        heur[2] = -99;
        int direction = 2;
        for (int i = 0; i < heur.length; i++)
          if (heur[direction] < heur[i])
            direction = i;
        switch (direction) {
          case 0:
            b.velocityX = -bouncerVelocity;
            b.velocityY = 0;
            break;
          case 1:
            b.velocityX = bouncerVelocity;
            b.velocityY = 0;
            break;
          case 3:
            b.velocityY = -bouncerVelocity;
            b.velocityX = 0;
            break;
          case 4:
            b.velocityY = bouncerVelocity;
            b.velocityX = 0;
            break;
        }
      } else {
        newPos = moveSprite(b, b.velocityX, b.velocityY);
      }
    } else
    if (b.kind == 13 || b.kind == 15 || b.kind == 97) {
      newPos = moveSprite(b, b.velocityX, b.velocityY);
    }

    // erase old position
    int oldCoords[][] = b.getCells(0, 0);
    short mask = (short)(1 << (b.cellBit));
    short neg = (short)~mask;
    for (int i = 0; i < oldCoords.length; i++) {
      int x = oldCoords[i][0];
      int y = oldCoords[i][1];
      if (x >= 0 && x < cellBits[0].length - 1 &&
                    y >= 0 && y < cellBits.length - 1)
        cellBits[y][x] &= neg;
    }
    // draw new position
    b.move(newPos[0], newPos[1]);
    int newCoords[][] = b.getCells(0, 0);
    for (int i = 0; i < newCoords.length; i++) {
      int x = newCoords[i][0];
      int y = newCoords[i][1];
      if (x >= 0 && x < cellBits[0].length - 1 &&
                    y >= 0 && y < cellBits.length - 1)
        cellBits[y][x] |= mask;
    }
  }
  
  /**
   * Steps items every frame and enemies unless the player is powered up, which freezes enemies and
   * their spawning. New spawns from each group take the first free slot, and a spawn with no free
   * slot is not stored.
   */
  public final void updateEnemies() {
    if (timerItem != null) updateSprite(timerItem);
    if (bonusItem != null) updateSprite(bonusItem);
    if (lifeItem != null) updateSprite(lifeItem);

    // enemies stand still while the player is powered up
    if (Player.INSTANCE.poweredUp) return;

    for(byte i = 0; i < spawnSlots.length; i++)
    {
      Sprite2 created = Sprite2.spawn(i);
      if (created != null) {
        for (int x = 0; x < enemySlots.length; x++) {
          if (enemySlots[x] == null) {
            created.cellBit = (short)(x + 3);
            enemySlots[x] = created;
            break;
          }
        }
      }
    }
    for (int i = 0; i < enemySlots.length; i++)
    {
      Sprite2 enemy = enemySlots[i];
      if(enemy != null)
      {
        // Row 6 is the appear animation, played before the sprite starts moving again.
        if (enemy.animRow == 6) {
          enemy.tickAnimation();
        } else {
          updateSprite(enemy);
          // an enemy that fell to the bottom row turns into a new one
          if (enemy.kind == 10 && enemy.posY >= (cellType.length - 2) * 4) {
            byte group = enemy.group;
            if (enemy.lastInGroup) {
              for (int j = 0; j < enemySlots.length; j++) {
                if (enemySlots[j] != null && enemySlots[j].kind == 16) {
                  enemy.lastInGroup = false;
                  break;
                }
              }
            }
            if (enemy.lastInGroup) {
              enemySlots[i].setup((byte)16, enemy.posX, (cellType.length - 2) * 4, Resources.getImage(Resources.ENEMY_UFO), i + 3);
            } else {
              enemySlots[i].setup(enemyKind, enemy.posX, (cellType.length - 3) * 4, enemyImage, i + 3);
            }
            enemySlots[i].group = group;
            enemySlots[i].animRow = 6;
            cameraX = -99;
          }
        }
      }
    }
  }
  
  /**
   * Tests a vertical move of dy px. getCells results are read as a top pair at 0-1 and a bottom
   * pair at 2-3. Out-of-grid cells and bomb cells count as empty, and results are checked in
   * order: leaving the top, leaving the bottom, solid above, solid below, then standing on ground.
   */
  public final int verticalCollision(Sprite b, int dy)
  {
    final int coords[][] = b.getCells(0, dy);
    final int values[] = new int[coords.length];
    for(int i = 0; i < values.length; i++) {
      if(coords[i][0] >= 0 && coords[i][1] >= 0 &&
          coords[i][0] < cellType[0].length - 1 &&
          coords[i][1] < cellType.length - 1)
        values[i] = cellType[coords[i][1]][coords[i][0]] % 100;
      else
        values[i] = 0;
      if(values[i] >= 50)
        values[i] = 0;
    }
    boolean top = coords[0][1] < 0;
    if(top)
      return ERROR_TOP; 
    boolean bottom = coords[2][1] > cellType.length - 1;
    if(bottom)
      return ERROR_BOTTOM;
    if(values[0] != 0 || values[1] != 0)
      return ERROR_PLATFORM_ABOVE;
    else
    if(values[2] != 0 || values[3] != 0)
      return ERROR_PLATFORM_BELOW;
    else
      try {
        // Only a walking sprite is tested for ground: the row under the last cell, at the
        // second-last cell's column and the one right of it. Here x is a row and y a column, and
        // an index outside the grid ends in the catch, returning 0.
        if(b.animRow == 0) {
          int x = coords[coords.length-1][1] + 1;
          int y = coords[coords.length-2][0];
          int i = 1;
          int j = 1;
          if(x < cellType.length - 1) {
            i = cellType[x][y] % 100;
            j = cellType[x][y + 1] % 100;
          }
          if(i >= 50) i = 0;
          if(j >= 50) j = 0;
          if(i != 0 || j != 0)
            return ON_GROUND;
        }
      } catch(Exception ex) { }
      return 0;
  }
  
  /**
   * Tests a horizontal move of dx px. Unlike the vertical test, cells outside the grid count as
   * solid, so the grid edges act as walls; cells 0 and 2 are the left side and 1 and 3 the right.
   */
  public final int horizontalCollision(Sprite b, int dx)
  {
    final int coords[][] = b.getCells(dx, 0);
    final int values[] = new int[coords.length];

    for(int i = 0; i < values.length; i++)
    {
      if(coords[i][0] >= 0 && coords[i][1] >= 0 &&
          coords[i][0] <= cellType[0].length - 1 &&
          coords[i][1] <= cellType.length - 1)
      {
        values[i] = cellType[coords[i][1]][coords[i][0]] % 100;
      }
      else
        values[i] = 1;
      if(values[i] >= 50)
        values[i] = 0;
    }
    if(values[0] != 0 || values[2] != 0)
    {
      return ERROR_WALL_LEFT;
    } else
    if(values[1] != 0 || values[3] != 0)
      return ERROR_WALL_RIGHT;
    return 0;
  }
  
  /**
   * Applies one movement step in hundredths of a pixel. The step is clamped to ±600 (6 px),
   * collisions are tested at pixel resolution, landing, bouncing and turning are handled, and the
   * delta actually allowed is returned.
   */
  public final int[] moveSprite(Sprite2 b, int dx, int dy) {
    int fx = dx;
    int fy = dy;
    if (fx > 600) fx = 600;
    else
    if (fx < -600) fx = -600;
    if (fy > 600) fy = 600;
    else
    if (fy < -600) fy = -600;
    // Converts to a pixel delta: fixedX 5100 at posX 51 with fx 250 gives 53 - 51 = 2 px.
    int r1 = horizontalCollision(b, (b.fixedX + fx) / 100 - b.posX);
    int r2 = verticalCollision(b, (b.fixedY + fy) / 100 - b.posY);
    // A probe 3 px lower catches a platform that a fast fall would otherwise step past on the next
    // frame.
    int r2alt = verticalCollision(b, (b.fixedY + fy) / 100 - b.posY + 3);
    if (b.animRow == 2) {
      if (r2 == ERROR_PLATFORM_BELOW) {
        // Lands on top of the platform: 4500 hundredths is 45 px, row 11, so the sprite is set on
        // row 10 at 4000.
        b.fixedY = ((b.fixedY + dy) / 100 / 4 - 1) * 4 * 100;
        b.animRow = 0;
        b.timer = 0;
        fy = 0;
      }
      else
      if (r2alt == ERROR_PLATFORM_BELOW) {
        b.fixedY = (((b.fixedY + dy) / 100 + 3) / 4 - 1) * 4 * 100;
        b.animRow = 0;
        b.timer = 0;
        fy = 0;
      }
      else
      if (r2 == ERROR_BOTTOM) {
        b.fixedY = (cellType.length - 2) * 4 * 100;
        b.animRow = 0;
        b.timer = 0;
        fy = 0;
      }
    } else
    if (b.animRow == 5) {
      if (r2 == ERROR_PLATFORM_ABOVE) {
        fy = 0;
        if (b.kind != 11) {
          b.velocityY *= -1;
        }
      }
      else
      if (r2 == ERROR_PLATFORM_BELOW) {
        fy = 0;
        if (b.kind != 11) {
          b.velocityY *= -1;
        }
      }
      else
      if (r2 == ERROR_TOP) {
        b.fixedY = 0;
        fy = 0;
        if (b.kind != 11) {
          b.velocityY *= -1;
        }
      }
      else
      if (r2 == ERROR_BOTTOM) {
        fy = 0;
        if (b.kind != 11) {
          b.velocityY *= -1;
        }
      }
    }
    else
    if (b.animRow == 0 && verticalCollision(b, 0) != ON_GROUND) {
      b.animRow = 2;
      b.timer = 8;
    }
    // On a wall the position snaps to its 3 px column. Walkers turn around, count a step and move
    // 1 px away; others reverse velocityX.
    if (r1 == ERROR_WALL_LEFT) {
      b.fixedX = (b.posX / 3) * 3 * 100;
      fx = 0;
      if (b.kind != 10 && b.kind != 98 && b.kind != 99) {
        b.velocityX *= -1;
      } else {
        b.animRow = 0;
        b.timer = 0;
        b.velocityX = -b.velocityX;
        b.stepCount++;
        fx = 100;
      }
    } else
    if (r1 == ERROR_WALL_RIGHT) {
      b.fixedX = (b.posX / 3) * 3 * 100;
      fx = 0;
      if (b.kind != 10 && b.kind != 98 && b.kind != 99) {
        b.velocityX *= -1;
      } else {
        b.animRow = 0;
        b.timer = 0;
        b.velocityX = -b.velocityX;
        b.stepCount++;
        fx = -100;
      }
    }
    // a blocked move forces a new decision on the next update
    if ((fx != dx || fy != dy) && b.kind != 10 && b.kind != 16) {
      b.stepCount = b.repeatCount;
    }
    return new int[] { fx, fy };
  }

  /**
   * Player move in whole pixels. Two horizontal probes are used, the second one cell further left;
   * it is ignored near the left edge, where posX + dx is below 7. A wall hit snaps x down to a
   * multiple of 3, so posX 52 gives fx -1.
   */
  public final int[] resolvePlayerMove(Sprite b, int dx, int dy) {
    int side = horizontalCollision(b, dx);
    int sid2 = horizontalCollision(b, dx - 3);
    int down = verticalCollision(b, dy);
    int d2 = verticalCollision(b, dy + 3);
    int fx = dx;
    int fy = dy;
    if(b.posX + dx < 7)
      sid2 = side;
    if (side == ERROR_WALL_LEFT) {
      fx = b.posX / 3*3 - b.posX;
    } else
    if (sid2 == ERROR_WALL_LEFT) {
      fx = b.posX / 3*3 - b.posX;
    } else
    if (side == ERROR_WALL_RIGHT) {
      fx = b.posX / 3*3 - b.posX;
    } else
    if (sid2 == ERROR_WALL_RIGHT) {
      fx = b.posX / 3*3 - b.posX;
    }
    // Falling or gliding: lands on the row above a platform (bottom at 45 px becomes 40 px), with
    // a 3 px lookahead, or on the bottom row at 96 px.
    if (b.animRow == 2 || b.animRow == 4) {
      if (down == ERROR_PLATFORM_BELOW) {
          fy = ((b.posY + dy) / 4 - 1) * 4 - b.posY;
          b.animRow = 0;
          b.timer = 0;
      } else
      if (d2 == ERROR_PLATFORM_BELOW) {
          fy = ((b.posY + dy + 3) / 4 - 1) * 4 - b.posY;
          b.animRow = 0;
          b.timer = 0;
      }
      else
      if (down == ERROR_BOTTOM) {
        fy = (cellType.length - 2) * 4 - b.posY;
        b.animRow = 0;
      }
    }
    else
    if (b.animRow == 1) {
      if (down == ERROR_PLATFORM_ABOVE || down == ERROR_PLATFORM_BELOW) {
        fy = b.posY / 4*4 - b.posY;
        b.animRow = 2;
        b.timer = -5;
      }
      else
      if (down == ERROR_TOP) {
        fy = 0 - b.posY;
        b.animRow = 2;
        b.timer = 0;
      }
    } else
      if (b.animRow == 0 && verticalCollision(b, 0) != ON_GROUND) {
        b.animRow = 2;
        b.timer = 8;
      }
    return new int[] { fx, fy };
  }

  /**
   * Turns the pending key into player motion, checks every cell the player covers against bombs,
   * enemy bits and item bits, then applies the move through resolvePlayerMove. Completing the
   * level returns early without moving.
   */
  public final void handleInput()
  {
    int dx = 0;
    int dy = 0;
    long now = System.currentTimeMillis();
    if(keyState == 1 && keyAction == KEY_ACT_LEFT)
    {
      dx = -3;
      prevDirection = KEY_ACT_LEFT;
      // A horizontal press within 500 ms of the last fire or glide step, or while already gliding,
      // keeps the glide going. The timer cycles (t+3) % 11, so the glide sinks 1 px only when it
      // reaches 10.
      if(Player.INSTANCE.animRow == 4 || now - lastKeyTime < 500L)
      {
        Player.INSTANCE.animRow = 4;
        Player.INSTANCE.timer = (Player.INSTANCE.timer + 3) % 11;
        flickCount = 0;
        lastKeyTime = now;
      }
    } else
    if(keyState == 1 && keyAction == KEY_ACT_RIGHT)
    {
      dx = 3;
      prevDirection = KEY_ACT_RIGHT;
      if(Player.INSTANCE.animRow == 4 || now - lastKeyTime < 500L)
      {
        Player.INSTANCE.animRow = 4;
        Player.INSTANCE.timer = (Player.INSTANCE.timer + 3) % 11;
        flickCount = 0;
        lastKeyTime = now;
      }
    } else
    if(keyState == 1 && keyAction == KEY_ACT_UP)
    {
      // A jump from walking starts at timer -94, so dy begins at -8 and is clamped to -7. It lasts
      // until the timer climbs to 0, about 19 frames, or 18 frames longer after a fire press
      // within 500 ms. Up during a jump starts a fall.
      if(Player.INSTANCE.animRow == 0)
      {
        Player.INSTANCE.timer = -94;
        Player.INSTANCE.animRow = 1;
        Player.INSTANCE.addScore(10);
        if(timerItem != null)
          timerItem.nextScoreLevel();
        if(now - lastKeyTime < 500L)
          Player.INSTANCE.timer -= 18;
      } else
      if(Player.INSTANCE.animRow == 1)
      {
        Player.INSTANCE.animRow = 2;
        Player.INSTANCE.timer = -10;
      }
      // Up and fire act once per press; left, right and down repeat every frame until keyReleased.
      keyState = 0;
    } else
    if(keyState == 1 && keyAction == KEY_ACT_DOWN)
    {
      // Down speeds a fall by 20 timer units, or ends a glide into a fall at timer 10.
      if(Player.INSTANCE.animRow == 2)
      {
        Player.INSTANCE.timer += 20;
      } else
      if(Player.INSTANCE.animRow == 4)
      {
        Player.INSTANCE.animRow = 2;
        Player.INSTANCE.timer = 10;
      }
    } else
    if(keyState == 1 && keyAction == KEY_ACT_FIRE)
    {
      // Fire turns a jump or fall into a glide, or pushes an existing glide's timer 5 along its
      // 0-10 cycle.
      if(Player.INSTANCE.animRow == 2 || Player.INSTANCE.animRow == 1)
      {
        Player.INSTANCE.animRow = 4;
        Player.INSTANCE.timer = 0;
        flickCount = 0;
      } else
      if(Player.INSTANCE.animRow == 4)
      {
        Player.INSTANCE.animRow = 4;
        Player.INSTANCE.timer = (Player.INSTANCE.timer + 5) % 11;
        flickCount = 0;
      }
      keyState = 0;
    }
    // A falling player speeds up 5 timer units a frame up to 50, which is 5 px per frame.
    if(Player.INSTANCE.animRow == 2)
    {
      Player.INSTANCE.timer += 5;
      if(Player.INSTANCE.timer > 50)
        Player.INSTANCE.timer = 50;
      dy = Player.INSTANCE.timer / 10;
    } else
    if(Player.INSTANCE.animRow == 4)
    {
      if(++flickCount > 3)
      {
        Player.INSTANCE.animRow = 2;
        Player.INSTANCE.timer = 0;
      } else
      {
        dy = Player.INSTANCE.timer / 10;
      }
    } else
    if(Player.INSTANCE.animRow == 1)
    {
      Player.INSTANCE.timer += 5;
      if(Player.INSTANCE.timer >= 0)
        Player.INSTANCE.animRow = 2;
      dy = Player.INSTANCE.timer / 10;
    }
    // Caps vertical speed at 7 px up and 6 px down.
    if(dy < -7)
      dy = -7;
    else
    if(dy > 6)
      dy = 6;
    int cells[][] = Player.INSTANCE.getCells(0, 0);
    for(int c = 0; c < cells.length; c++)
    {
      // Enemy bits are everything above bit 2; bits 0-2 are the three items.
      byte cell = cellType[cells[c][1]][cells[c][0]];
      int enemyBits = cellBits[cells[c][1]][cells[c][0]] & ~7;
      int itemBits = cellBits[cells[c][1]][cells[c][0]] & 7;
      if(cell >= 50 && cell <= 80)
      {
        int index = cellType[cells[c][1]][cells[c][0]] - 50;
        if(bombs[index] != null)
        {
          // The lit bomb counts toward bonus, and itemCounter counts only bombs taken while no
          // timer item is out.
          Player.INSTANCE.addScore(bombs[index].collect());
          if(bombs[index] == activeBomb)
            Player.INSTANCE.bonus++;
          Player.INSTANCE.bombsCollected++;
          if(timerItem == null)
            Player.INSTANCE.itemCounter++;
          collectBomb(bombs[index]);
          // All 24 taken: 20-23 lit bombs add 10000 to 50000, and the level ends before the player
          // moves this frame.
          if(Player.INSTANCE.bombsCollected >= 24)
          {
            int extra = 0;
            switch(Player.INSTANCE.bonus)
            {
              case 20:
                extra = 10000;
                break;
              case 21:
                extra = 20000;
                break;
              case 22:
                extra = 30000;
                break;
              case 23:
                extra = 50000;
                break;
            }
            Player.INSTANCE.score += extra;
            state = STATE_NEXT_LEVEL;
            if(soundOn)
              sndBonus.play(1);
            return;
          }
          // Every ninth counted bomb puts a timer item, kind 97, near the grid centre at (51, 52)
          // px.
          if(Player.INSTANCE.itemCounter % 9 == 0 && timerItem == null && !Player.INSTANCE.poweredUp)
          {
            timerItem = Sprite2.acquire();
            timerItem.setup((byte)97, (cellType[0].length / 2 - 1) * 3, (cellType.length / 2 - 1) * 4, Resources.getImage(Resources.EXTRAS), 0);
            timerItem.fixedX = 5100;
            timerItem.fixedY = 5200;
            timerItem.posX = timerItem.fixedX / 100;
            timerItem.posY = timerItem.fixedY / 100;
          }
        }
      } else
      if(enemyBits > 0)
      {
        // Powered up: every enemy whose bit is in this cell is removed with a popup showing the
        // current hit count, its bits are cleared, and it is scored. continue skips the item test
        // for this cell.
        if(Player.INSTANCE.poweredUp)
        {
          // powered up: every touched enemy is destroyed
          for(int i = 0; i < enemySlots.length; i++)
          {
            if(enemySlots[i] != null)
            {
              short mask = (short)(1 << enemySlots[i].cellBit);
              if((enemyBits & mask) > 0)
              {
                for(int j = 0; j < popups.length; j++)
                {
                  if(popups[j] == null)
                  {
                    popups[j] = new int[] {
                      SCORE_POPUP_BONUS,
                      enemySlots[i].posX - (25 - enemySlots[i].frameWidth) / 2,
                      enemySlots[i].posY - (25 - enemySlots[i].frameHeight) / 2,
                      Player.INSTANCE.hitCount,
                      0
                    };
                    break;
                  }
                }
                int enemyCells[][] = enemySlots[i].getCells(0, 0);
                short neg = (short)~mask;
                for(int j = 0; j < enemyCells.length; j++)
                {
                  int x = enemyCells[j][0];
                  int y = enemyCells[j][1];
                  if(x >= 0 && x < cellBits[0].length - 1 && y >= 0 && y < cellBits.length - 1)
                    cellBits[y][x] &= neg;
                }
                Player.INSTANCE.addScore(enemySlots[i].killScore());
                Player.INSTANCE.hitCount++;
                enemySlots[i].inUse = false;
                enemySlots[i] = null;
                cameraX = -99;
              }
            }
          }
          continue;
        }
        // Touching an enemy otherwise fails the level; the remaining cells are still checked and
        // the move is still applied this frame.
        if(!invulnerable)
        {
          state = STATE_LEVELFAIL;
          stateTimer = 0;
          activeBomb = null;
          Player.INSTANCE.explode();
        }
      } else
      if(itemBits > 0)
      {
        // Items are tested only in cells without enemy bits. The timer item gives 7*FPS frames of
        // power-up, the bonus item raises the multiplier, and the life item adds a life and
        // redraws the HUD.
        if((itemBits & 1) == 1)
        {
          Player.INSTANCE.poweredUp = true;
          Player.INSTANCE.powerTimer = 7 * FPS;
          Player.INSTANCE.hitCount = 0;
          int itemCells[][] = timerItem.getCells(0, 0);
          short neg = (short)~(1 << timerItem.cellBit);
          for(int j = 0; j < itemCells.length; j++)
          {
            int x = itemCells[j][0];
            int y = itemCells[j][1];
            if(x >= 0 && x < cellBits[0].length - 1 && y >= 0 && y < cellBits.length - 1)
              cellBits[y][x] &= neg;
          }
          timerItem.inUse = false;
          timerItem = null;
          cameraX = -99;
        }
        if((itemBits & 2) == 2)
        {
          Player.INSTANCE.multiplier++;
          int itemCells[][] = bonusItem.getCells(0, 0);
          short neg = (short)~(1 << bonusItem.cellBit);
          for(int j = 0; j < itemCells.length; j++)
          {
            int x = itemCells[j][0];
            int y = itemCells[j][1];
            if(x >= 0 && x < cellBits[0].length - 1 && y >= 0 && y < cellBits.length - 1)
              cellBits[y][x] &= neg;
          }
          bonusItem.inUse = false;
          bonusItem = null;
          cameraX = -99;
        }
        if((itemBits & 4) == 4)
        {
          Player.INSTANCE.lives++;
          int itemCells[][] = lifeItem.getCells(0, 0);
          short neg = (short)~(1 << lifeItem.cellBit);
          for(int j = 0; j < itemCells.length; j++)
          {
            int x = itemCells[j][0];
            int y = itemCells[j][1];
            if(x >= 0 && x < cellBits[0].length - 1 && y >= 0 && y < cellBits.length - 1)
              cellBits[y][x] &= neg;
          }
          lifeItem.inUse = false;
          lifeItem = null;
          cameraX = -99;
          drawHud();
        }
      }
    }
    int move[] = resolvePlayerMove(Player.INSTANCE, dx, dy);
    Player.INSTANCE.move(move[0], move[1]);
  }
  
  /**
   * Ends the power-up when its countdown runs out, and spawns bonus and life items as the score
   * passes their thresholds.
   */
  public final void updateTimers()
  {
    if(Player.INSTANCE.poweredUp && Player.INSTANCE.powerTimer-- < 0) {
      Player.INSTANCE.poweredUp = false;
      Sprite2.resetGroupTimers();
      // Each group waits 2*FPS frames before spawning again, and enemies still alive are added to
      // their group's spawned count.
      for(int group = 0; group < spawnSlots.length; group++)
      {
        Sprite2.tickCounter[group] = 2*FPS;
        for(int i = 0; i < enemySlots.length; i++)
          if (enemySlots[i] != null && enemySlots[i].group == group) {
           Sprite2.spawnedCount[group]++;
          }
      }
      // Restores birds up to the stage's count: with 3 listed and 1 alive, the first listed entry
      // is skipped and the other two are placed in free slots.
      int flyers = 0;
      for(int i = 0; i < enemySlots.length; i++)
        if(enemySlots[i] != null && enemySlots[i].kind == 11) {
          flyers++;
        }
      short flyerData[][] = Resources.getEnemies(stageIndex);
      for(int e = 0; e < flyerData.length; e++)
      {
      short kind = flyerData[e][0];
      short col = flyerData[e][1];
      short row = flyerData[e][2];
      if (kind == 2 && --flyers < 0) {
        for(int i = 0; i < enemySlots.length; i++)
          if (enemySlots[i] == null) {
          enemySlots[i] = Sprite2.acquire();
          enemySlots[i].setup((byte)11, col*3, row*4, Resources.getImage(Resources.ENEMY_BIRD), i + 3);
          break;
        }
      }
      }
    }

    // A bonus item spawns each BONUS_SCORE_STEP points while the multiplier is below 5, starting
    // at group 0's spawn cell and walking right at 1 px per frame.
    if(bonusItem == null && Player.INSTANCE.score - Player.INSTANCE.bonusSpawnScore >= BONUS_SCORE_STEP && Player.INSTANCE.multiplier < 5)
    {
      bonusItem = Sprite2.acquire();
      bonusItem.setup((byte)98, Sprite2.groupX[0] * 3, Sprite2.groupY[0] * 4, Resources.getImage(Resources.EXTRAS), 1);
      bonusItem.repeatCount = 0;
      bonusItem.stepCount = 0;
      bonusItem.velocityX = 100;
      bonusItem.velocityY = 0;
      Player.INSTANCE.bonusSpawnScore = Player.INSTANCE.score;
    }

    // A life item spawns each LIFE_SCORE_STEP points and walks left.
    if(lifeItem == null && Player.INSTANCE.score - Player.INSTANCE.lifeSpawnScore >= LIFE_SCORE_STEP)
    {
      lifeItem = Sprite2.acquire();

      lifeItem.setup((byte)99, Sprite2.groupX[0] * 3, Sprite2.groupY[0] * 4, Resources.getImage(Resources.EXTRAS), 2);
      lifeItem.repeatCount = 0;
      lifeItem.stepCount = 0;
      lifeItem.velocityX = -100;
      lifeItem.velocityY = 0;
      Player.INSTANCE.lifeSpawnScore = Player.INSTANCE.score;
    }

  }

  public void keyRepeated(int keyCode) {
  }
  
  /**
   * Releasing any key stops held movement in handleInput.
   */
  public void keyReleased(int keyCode) {
    keyState = 0;
  }
  
  /**
   * Routes a key by state and returns after the matching screen's handling; only play reaches the
   * mapping through controlVariants. code holds the game action for the arrow-style checks.
   */
  public void keyPressed(int keyCode) {
    int code = getGameAction(keyCode);
    DeviceControl.setLights(0, 100);
    // Paused: -6 goes to the menu and -7 resumes with a sentinel camera. Digits build nameBuffer;
    // one fixed sequence sets cheatEnabled and another ends the level.
    if (state == STATE_PAUSE) {
      if (keyCode == -6)
      {
        loadMenu();
        state = STATE_SHOW_MENU;
      } else
      if(keyCode == -7)
      {
        state = STATE_PLAY;
        cameraX = 9999;
      } else
      {
        switch(keyCode) {
          case KEY_NUM0: nameBuffer += "0"; break;
          case KEY_NUM1: nameBuffer += "1"; break;
          case KEY_NUM2: nameBuffer += "2"; break;
          case KEY_NUM3: nameBuffer += "3"; break;
          case KEY_NUM4: nameBuffer += "4"; break;
          case KEY_NUM5: nameBuffer += "5"; break;
          case KEY_NUM6: nameBuffer += "6"; break;
          case KEY_NUM7: nameBuffer += "7"; break;
          case KEY_NUM8: nameBuffer += "8"; break;
          case KEY_NUM9: nameBuffer += "9"; break;
        }
        if (nameBuffer.equals("667626"))
        {
          nameBuffer = "";
          cheatEnabled = true;
        } else
        if(nameBuffer.equals("783556"))
        {
          state = STATE_NEXT_LEVEL;
          nameBuffer = "";
        }
      }
      return;
    }
    if(state == STATE_CREDITS || state == STATE_SHOW_HI)
    {
      if(keyCode == -7)
      {
        loadMenu();
        state = STATE_SHOW_MENU;
        stateTimer = 0;
      }
      return;
    }
    if(state == STATE_INSERT_HI)
    {
      // Confirm: the name is the letters before the first "_". It is inserted and the list is
      // shown, while -7 or -5 leave without saving.
      if(keyCode == -6)
      {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < nameChars.length; i++)
          if(!nameChars[i].equals("_"))
            buffer.append(nameChars[i]);
          else
            break;
        insertScore(Player.INSTANCE.score, buffer.toString());
        stateTimer = -56;
        state = STATE_SHOW_HI;
      } else
      if(code == KEY_ACT_LEFT)
      {
        if(nameCursor > 0)
          nameCursor--;
      } else
      if(code == KEY_ACT_RIGHT)
      {
        if(nameCursor < alphabet.length() - 1  )
          nameCursor++;
      } else
      if(code == KEY_ACT_FIRE)
      {
        // Fire on the delete symbol empties the current slot and steps back; any other symbol
        // fills it and steps forward, stopping at slot 7.
        if(nameIndex <= nameChars.length - 1)
        {
          // the last alphabet symbol deletes
          if(nameCursor == alphabet.length() - 1 )
          {
            nameChars[nameIndex] = "_";
            if(nameIndex > 0)
              nameIndex--;
          } else
          {
            nameChars[nameIndex] = alphabet.substring(nameCursor, nameCursor + 1);
            if(nameIndex < 7)
              nameIndex++;
          }
        }
      } else
      if(keyCode == -7 || keyCode == -5)
      {
        state = STATE_SHOW_MENU;
        stateTimer = 0;
      }
      return;
    }
    if(state == STATE_SETTINGS)
    {
      // -6 keeps the previewed scheme and -7 discards it; both return to the menu with stateTimer
      // reset for the menu scroll.
      if(keyCode == -6)
      {
        controlScheme = stateTimer;
        stateTimer = 0;
        state = STATE_SHOW_MENU;
      } else
      if(keyCode == -7)
      {
        stateTimer = 0;
        state = STATE_SHOW_MENU;
      } else
      if(keyCode == KEY_NUM4 || code == KEY_ACT_LEFT || keyCode == KEY_NUM2 || code == KEY_ACT_UP)
      {
        // Cycles through schemes 0-2 in both directions and drops the picture so paint loads the
        // new one.
        if (stateTimer == 0) {
          stateTimer = 2;
        } else {
        stateTimer--;
        }
        settingsImage = null;
      } else
      if(keyCode == KEY_NUM6 || code == KEY_ACT_RIGHT || keyCode == KEY_NUM8 || code == KEY_ACT_DOWN)
      {
        if (stateTimer == controlVariants.length - 1) {
          stateTimer = 0;
        } else {
          stateTimer++;
        }
        settingsImage = null;
      }

    } else
    if(state == STATE_SHOW_MENU)
    {
      if (keyCode == KEY_NUM5 || code == KEY_ACT_FIRE || keyCode == selectKey)
      {
        selectMenuItem();
      } else
      if (keyCode == KEY_NUM2 || code == KEY_ACT_UP)
      {
        // Starts a one-line scroll only when none is running and a further entry exists; paint
        // finishes it.
        if (menuIndex > 0 && stateTimer == 0)
          stateTimer = -1;
      } else
      if ((keyCode == KEY_NUM8 || code == KEY_ACT_DOWN)
          && menuIndex < menuLabels.length - 1 && stateTimer == 0)
      {
        stateTimer = +1;
      }
      return;
    }
    // Play: maps the raw key through the chosen scheme. Fire stamps lastKeyTime for the 500 ms
    // jump and glide boosts.
    if(keyCode == controlVariants[controlScheme][4])
    {
      keyAction = KEY_ACT_FIRE;
      keyState = 1;
      lastKeyTime = System.currentTimeMillis();
    } else
        if(keyCode == controlVariants[controlScheme][2])
        {
          keyAction = KEY_ACT_LEFT;
          keyState = 1;
          if(state == STATE_PAUSE)
          {
            endGameRequested = true;
          }
        } else
            if(keyCode == controlVariants[controlScheme][3])
            {
              keyAction = KEY_ACT_RIGHT;
              keyState = 1;
              if(state == STATE_PAUSE)
              {
                endGameRequested = false;
              }
            } else
                if(keyCode == controlVariants[controlScheme][0])
                {
                  keyAction = KEY_ACT_UP;
                  keyState = 1;
                } else
                    if(keyCode == controlVariants[controlScheme][1])
                    {
                      keyAction = KEY_ACT_DOWN;
                      keyState = 1;
                    } else
                        if(keyCode == controlVariants[controlScheme][7])
                        {
                          // The pause key moves play to pause and clears the digit buffer; from
                          // pause it resumes or ends the game according to endGameRequested.
                          if(state == STATE_PAUSE)
                          {
                            if(endGameRequested)
                            {
                              state = STATE_GAMEOVER;
                              stateTimer = 0;
                            } else
                              state = STATE_PLAY;
                          } else
                          if(state == STATE_PLAY)
                          {
                            state = STATE_PAUSE;
                            nameBuffer = "";
                          }
                        }
            }
        
        /**
         * Advances to the next stage. It returns STATE_GAMEOVER at index 99 without loading
         * anything; otherwise it builds and resets the level and returns the state run should
         * show.
         */
        public final int nextStage() {
          state = STATE_INIT;
          gameActive = false;
          activeBomb = null;
          stageIndex++;
          if (stageIndex == 99)
            return STATE_GAMEOVER;
          loadLevel();
          resetLevel();
          return STATE_GAMEINIT;
        }
        
        /**
         * Redraws the HUD strip: up to five life icons 6 px apart, a label at x 33 and the stage
         * number as two 4 px digits at x 56, all cut from the STATUS image by offset and clip.
         * Stage index 6 prints 07.
         */
        public final void drawHud() {

          Graphics g = hudBuffer.getGraphics();
          g.setColor(0x000000);
          g.setClip(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
          g.fillRect(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
          g.setColor(0xFFFFFF);
          g.drawLine(0, 0, hudBuffer.getWidth(), 0);
          for(int i = 0; i < Player.INSTANCE.lives; i++)
            if(i < 5)
            {
              g.setClip(6 * i, 1, 6, 7);
              g.drawImage(Resources.getImage(Resources.STATUS), 6 * i - 111, 1, Graphics.TOP|Graphics.LEFT);
            }
          int x = 33;
          g.setClip(x, 0, 20, 10);
          g.drawImage(Resources.getImage(Resources.STATUS), x - 40 - 40, 3, Graphics.TOP|Graphics.LEFT);
          int divisor = 10;
          int level = stageIndex + 1;
          x += 23;
          for(int i = 0; i < 2; i++)
          {
            g.setClip(x + i*4, 3, 4, 6);
            g.drawImage(Resources.getImage(Resources.STATUS), x + i*4 - (level / divisor) * 4 - 40, 3, Graphics.TOP|Graphics.LEFT);
            level %= divisor;
            divisor /= 10;
          }

        }
        
        /**
         * Builds a stage into cellType, bombs and levelBuffer from the Resources tables for
         * stageIndex. It releases every pooled sprite, configures one spawn group per enemy row of
         * type 1, and picks artwork and enemy kind by stageIndex % 5.
         */
        public final void loadLevel() {
          Player.INSTANCE.bonus = 0;
          Player.INSTANCE.bombsCollected = 0;
          Player.INSTANCE.multiplier = 1;
          for(int n = 0; n < Sprite2.pool.length; n++)
            Sprite2.pool[n].inUse = false;
          spawnSlots = null;
          System.gc();
          for (int r = 0; r < cellType.length; r++) {
            for (int c2 = 0; c2 < cellType[r].length; c2++) {
              cellType[r][c2] = 0;
              cellBits[r][c2] = 0;
            }
          }
          byte platformData[][] = Resources.getPlacements(stageIndex);
          byte pointData[][] = Resources.getPoints(stageIndex);
          short enemyData[][] = Resources.getEnemies(stageIndex);
          Platform platforms[] = new Platform[platformData.length];
          bombs = new Marker[pointData.length];
          int numSpawns = 0;
          for(int i = 0; i < enemyData.length; i++)
          {
              if(enemyData[i][0] == 1) numSpawns++;
          }
          spawnSlots = new byte[numSpawns];

          // Platform rows are {column, row, length, type}. Type 1 is horizontal with its two end
          // cells left passable, type 2 is fully solid, and any other type is vertical and two
          // cells wide.
          for (int i = 0; i < platformData.length; i++) {
            byte col = platformData[i][0];
            byte row = platformData[i][1];
            byte length = platformData[i][2];
            byte type = platformData[i][3];
            platforms[i] = new Platform(col*3, row*4, length, type);
            for (int c = 0; c < length; c++) {
              switch (type) {
                case 1:
                  if (c != 0 && c != length - 1)
                    cellType[row][col + c] = 1;
                  break;
                case 2:
                  cellType[row][col + c] = 1;
                  break;
                default:
                  cellType[row + c][col] = 1;
                  cellType[row + c][col + 1] = 1;
                  break;
              }
            }
          }
          // Each bomb covers a 2x2 cell block holding 50+i, so handleInput can find bomb i from
          // any cell it touches.
          for(int i = 0; i < pointData.length; i++) {
            byte col = pointData[i][0];
            byte row = pointData[i][1];
            bombs[i] = new Marker(col*3, row*4, i);
            cellType[row][col] = (byte)(50 + i);
            cellType[row][col + 1] = (byte)(50 + i);
            cellType[row + 1][col] = (byte)(50 + i);
            cellType[row + 1][col + 1] = (byte)(50 + i);
          }
          {
            int ss = 0;
            for(int i = 0; i < enemyData.length; i++)
            {
              if (enemyData[i][0] == 1) {
                Sprite2.configureGroup(ss++, (byte)enemyData[i][2], (byte)enemyData[i][3], (byte)enemyData[i][1], enemyData[i][4],
                    (byte)enemyData[i][6], enemyData[i][5]);

              }
            }
          }
          background = null;
          // Retries with a collection between attempts until the background loads.
          while (background == null) {
            try
            {
              System.gc();
              switch(stageIndex % 5)
              {
                case 0:
                  background = Image.createImage("/3410/bg-01.png");
                  enemyImage = Image.createImage("/3410/EnemyHat.png");
                  enemyKind = 12;
                  break;
                case 1:
                  background = Image.createImage("/3410/bg-02.png");
                  enemyImage = Image.createImage("/3410/EnemyBall1.png");
                  enemyKind = 13;
                  break;
                case 2:
                  background = Image.createImage("/3410/bg-03.png");
                  enemyImage = Image.createImage("/3410/EnemyHat.png");
                  enemyKind = 12;
                  break;
                case 3:
                  background = Image.createImage("/3410/bg-04.png");
                  enemyImage = Image.createImage("/3410/EnemyBall2.png");
                  enemyKind = 15;
                  break;
                case 4:
                  background = Image.createImage("/3410/bg-05.png");
                  enemyImage = Image.createImage("/3410/EnemyAntenna.png");
                  enemyKind = 14;
                  break;
              }
              System.gc();
            }
            catch (Exception ex)
            { }
          }
          Graphics g = levelBuffer.getGraphics();
          g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
          for(int i = 0; i < platforms.length; i++) {
            if(platforms[i] != null)
              platforms[i].draw(g);
          }
          for(int i = 0; i < bombs.length; i++) {
            if(bombs[i] != null) {
              // Each bomb receives levelBuffer before it is drawn into it; collectBomb later draws
              // that buffer back.
              bombs[i].createBuffer(levelBuffer);
              bombs[i].draw(g);
            }
          }
          background = null;
          System.gc();
          drawHud();
        }
        
        /**
         * Restarts the current stage after a new level or a lost life. The player goes to (48, 48)
         * px, items, enemies, popups and cellBits are cleared, and enemies are respawned; cellType
         * is left alone, so bombs already taken stay gone.
         */
        public final void resetLevel() {
          cameraX = -99;
          stateTimer = 0;
          endGameRequested = false;
          timerItem = null;
          bonusItem = null;
          lifeItem = null;
          activeBomb = null;
          Player.INSTANCE.posX = ((cellType[0].length / 2) - 1) * 3;
          Player.INSTANCE.posX -= Player.INSTANCE.posX % 3;
          Player.INSTANCE.posY = ((cellType.length / 2) - 1) * 4;
          Player.INSTANCE.animRow = 0;
          Player.INSTANCE.frame = 0;
          Player.INSTANCE.finished = false;
          Player.INSTANCE.exploding = false;
          Player.INSTANCE.poweredUp = false;
          for(int n = 0; n < Sprite2.pool.length; n++)
            Sprite2.pool[n].inUse = false;
          enemySlots = null;
          popups = null;
          System.gc();
          enemySlots = new Sprite2[10];
          popups = new int[25][];
          drawHud();
          for(int r = 0; r < cellBits.length; r++)
            for(int c2 = 0; c2 < cellBits[r].length; c2++)
              cellBits[r][c2] = 0;
          int a = 0;
          Sprite2.resetGroupTimers();
          // Enemies fill slots from 0 upward, first one spawn from each group, then one bird per
          // type-2 row, each taking bit slot+3.
          for(byte i = 0; i < spawnSlots.length; i++)
          {
            Sprite2 created = Sprite2.spawn(i);
            if (created != null)
            {
            created.cellBit = (short)(a + 3);
            enemySlots[a++] = created;
            }
          }
          short grp[][] = Resources.getEnemies(stageIndex);
          for(int i = 0; i < grp.length; i++)
          {
            if(grp[i][0] == 2)
            {
            enemySlots[a] = Sprite2.acquire();
            enemySlots[a].setup((byte)11, grp[i][1]*3, grp[i][2]*4, Resources.getImage(Resources.ENEMY_BIRD), a + 3);
            a++;
            }
          }

          if(soundOn)
            sndStage.play(1);
        }

        /**
         * Starts a game at stage 0. Menu images and old buffers are released before the 102x104
         * level and 102x10 HUD images are allocated, with INIT and gameActive false keeping the
         * loop and paint idle meanwhile.
         */
        public final void newGame() {
          System.gc();
          state = STATE_INIT;
          gameActive = false;
          endGameRequested = false;
          splashPending = true;
          eemoImage = null;
          eliteImage = null;
          hudBuffer = null;
          levelBuffer = null;
          creditLines = null;
          System.gc();
          levelBuffer = Image.createImage(102, 104);
          System.gc();
          hudBuffer = Image.createImage(102, 10);
          System.gc();
          stageIndex = 0;
          Player.INSTANCE.reset();
          loadLevel();
          resetLevel();
          gameActive = true;
          state = STATE_GAMEINIT;
        }

        /**
         * Frees game resources and loads the menu artwork, holding INIT while it works. The logo
         * is reloaded until it has a usable height; a failure loading the other two images is
         * ignored.
         */
        private final void loadMenu() {
          state = STATE_INIT;
          gameActive = false;
          repaint();
          bombs = null;
          enemySlots = null;
          enemyImage = null;
          levelBuffer = null;
          creditLines = null;
          System.gc();
          try
          {
            while(logoImage == null || logoImage.getHeight() < 10)
            {
              try
              {
                logoImage = Image.createImage("/3410/logo.png");
                Thread.yield();
              } catch(Exception ex) {}
            }
            System.gc();
            eemoImage = Image.createImage("/3410/eemo.png");
            System.gc();
            eliteImage = Image.createImage("/3410/elite.png");
            System.gc();
          }catch(Exception _ex) { }
          state = STATE_SHOW_MENU;
          gameActive = true;
        }


    /**
     * Reads record 1 as: int scheme, boolean vibra, boolean sound, then ten pairs of int score and
     * UTF name. Any failure, including a null store or a missing record, resets all entries to 0
     * and "(empty)" and writes them back; settings already read before the failure are kept.
     */
    public final void loadScores()
    {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
              recordStore.getRecord(1)));
            controlScheme = stream.readInt();
            vibraOn = stream.readBoolean();
            soundOn = stream.readBoolean();
            if (controlScheme < 0)
              controlScheme = 0;
            else
            if (controlScheme > controlVariants.length - 1)
              controlScheme = controlVariants.length - 1;
            for(int i = 0; i < hiScores.length; i++)
            {
                hiScores[i] = stream.readInt();
                hiNames[i] = stream.readUTF();
            }
        } catch (Exception e) {
          e.printStackTrace();
            for(int i = 0; i < hiScores.length; i++)
            {
                hiScores[i] = 0;
                hiNames[i] = "(empty)";
            }
            saveScores();
        }
    }

  /**
   * Writes the same layout as loadScores into record 1. If that record does not exist yet it is
   * added, and in a new store the first added record gets id 1; all other failures are ignored.
   */
  private final void saveScores()
  {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream(256);
      DataOutputStream s = new DataOutputStream(b);
      s.writeInt(controlScheme);
      s.writeBoolean(vibraOn);
      s.writeBoolean(soundOn);
      for(int i = 0; i < hiScores.length; i++) {
        s.writeInt(hiScores[i]);
        s.writeUTF(hiNames[i]);
      }
        final byte[] array = b.toByteArray();
        try
        {
            recordStore.setRecord(1, array, 0, array.length);
        }
        catch(InvalidRecordIDException ex2)
        {
            recordStore.addRecord(array, 0, array.length);
        }
        catch(Exception ex3) { }
    } catch (Exception e) { }
  }
    
    /**
     * Inserts at the rank from findScorePos, shifting lower entries down and dropping the tenth,
     * then saves.
     */
    public final void insertScore(int score, String name)
    {
        int index = findScorePos(score);
        if(index >= 0)
        {
            for(int i = hiScores.length - 1; i > index; i--)
            {
                hiScores[i] = hiScores[i - 1];
                hiNames[i] = hiNames[i - 1];
            }
            hiScores[index] = score;
            hiNames[index] = name;
            saveScores();
        }
    }
    
    /**
     * Returns the first rank whose stored score is strictly lower; ties go below existing entries.
     * With [500, 300, 0, ...] a score of 300 gets rank 2, and -1 means the score qualifies
     * nowhere.
     */
    public final int findScorePos(int val) {
        int i;
        for (i = 0; i < hiScores.length && val <= hiScores[i]; i++);
        if (i == hiScores.length) return -1;
        return i;
    }
    
    /**
     * Starts the loop thread; state is set after the thread starts, and until then run sees the
     * value left by loadMenu.
     */
    public final void start()
    {
      gameActive = true;
      running = true;
      new Thread(this).start();
      state = STATE_SHOW_MENU;
    }
    
    /**
     * Ends the loop and waits 300 ms so a pass already sleeping its frame can see running false
     * before the caller goes on.
     */
    public final void stopThread()
    {
      running = false;
      try
      {
        Thread.sleep(300L);
      }
      catch(Exception _ex) { }
    }
  
}
