/*
 * Boots the MelteRen MIDlet once in a headless MicroEmulator and checks each game feature through
 * the canvas's fields, methods and painted pixels. startPhone halts the canvas thread and swaps in
 * tunes that count their plays. backToMenu returns to the menu and resets shared settings before
 * every job. The helpers press keys, paint frames into a 96×66 image to read pixels, step one loop
 * pass by hand, or run the real loop in a thread until a target state. Every job shares one
 * canvas, one Player and the static sound and setting fields, so high scores and the record store
 * carry over from job to job.
 */
package melteren;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.Marker;
import unnamed.Player;
import unnamed.Resources;
import unnamed.Sprite2;

/**
 * The jobs of MelteRen, played through the MIDlet as MicroEmulator starts it. The game's
 * thread is stopped; a test steps the loop's calls itself and runs the loop only to wait
 * for the loop's own changes of state. job14 ends the MIDlet, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelteRenTest {
  /**
   * Copies of the canvas's state numbers; asserts compare canvas.state with these raw ints, so
   * each must equal the value the game itself assigns.
   */
  static final int PLAY = 1, GAMEOVER = 2, NEXT_LEVEL = 3, LEVELFAIL = 4, PAUSE = -1, GAMEINIT = 11,
      CREDITS = 12, SHOW_HI = 13, INSERT_HI = 14, SETTINGS = 15, MENU = 50;
  /**
   * Codes sent for the two soft keys and the navigation pad; digit keys are sent inline as their
   * MIDP codes, 50 for '2' up to 56 for '8', 49 for '1' and 35 for '#'.
   */
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, LEFT = -3, RIGHT = -4, FIRE = -5;
  static MelteRen midlet;
  static GameCanvas canvas;
  /**
   * The game's single Player; its fields persist between jobs except where a new game or the test
   * resets them.
   */
  static Player jack;
  /**
   * Counting tunes put in place of the stage, death and bonus sounds. The counts only grow across
   * all jobs, so a job reads plays before an action and compares afterwards.
   */
  static Tune stageTune = new Tune(), deathTune = new Tune(), clearTune = new Tune();

  /** The buzzer's tunes, counted. */
  static class Tune extends Sound {
    /**
     * Number of play calls since the class loaded; never reset.
     */
    int plays;
    /**
     * Empty tune data, since the overridden play never reads it.
     */
    Tune() { super(new byte[0], 1); }
    /**
     * One call counts once, whatever loop count is passed.
     */
    public void play(int loop) { plays++; }
  }

  @BeforeClass
  public static void startPhone() {
    // The system class loader puts the MIDlet's classes in the same loader as this test, so the
    // static fields set here are the ones the game reads. Memory-backed record stores mean every
    // run starts with no saved scores or settings.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "melteren.MelteRen"});
    midlet = (MelteRen) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
    // With the game's thread stopped, only the test changes state, so each assert sees the result
    // of exactly the calls it made.
    canvas.stopThread();
    jack = Player.INSTANCE;
    // Swapped in after startup, so only sounds from this point on are counted; job13 must swap
    // them in again after building a second canvas.
    GameCanvas.sndStage = stageTune;
    GameCanvas.sndDeath = deathTune;
    GameCanvas.sndBonus = clearTune;
  }

  @Before
  public void backToMenu() {
    // Forcing PAUSE and pressing the left soft key is the route to the menu from any state, the
    // same one job08 checks from a real pause; serviceRepaints flushes the repaint that the key
    // queued.
    if (canvas.state != MENU) {
      canvas.state = PAUSE;
      press(SOFT_LEFT);
      canvas.serviceRepaints();
    }
    assertEquals(MENU, canvas.state);
    // The menu cursor, its slide timer, the cheat flag and the three static settings are changed
    // by jobs and outlive each test, so they are reset here.
    canvas.menuIndex = 0;
    canvas.stateTimer = 0;
    canvas.cheatEnabled = false;
    GameCanvas.controlScheme = 0;
    GameCanvas.soundOn = true;
    GameCanvas.vibraOn = true;
  }

  /**
   * Press and release arrive together, so the game sees a single key event with nothing left held
   * down; hold keeps a key down across loop passes.
   */
  static void press(int key) {
    canvas.keyPressed(key);
    canvas.keyReleased(key);
  }

  /**
   * 96 by 66 is the screen size the pixel checks assume, with the centre at x 48. Painting also
   * advances per-frame counters such as creditFrame, the menu slide and the credit scroll, so
   * helpers paint to let time pass outside play.
   */
  static Image paint() {
    Image screen = Image.createImage(96, 66);
    canvas.paint(screen.getGraphics());
    return screen;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Masks off the alpha byte so comparisons use plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }

  /** One pass of the loop in play. */
  static void tick() {
    // Enemies move before input is handled, so the collision checks in handleInput see this pass's
    // enemy positions.
    canvas.updateEnemies();
    canvas.updateTimers();
    canvas.handleInput();
    paint();
  }

  /**
   * The key stays down for the given number of passes; in job03, holding '6' for one pass moves
   * Jack from x 48 to 51.
   */
  static void hold(int key, int ticks) {
    canvas.keyPressed(key);
    for (int i = 0; i < ticks; i++) tick();
    canvas.keyReleased(key);
  }

  static void menuTo(int index) {
    while (canvas.menuIndex != index) {
      // Sends '8' to go down or '2' to go up one entry. A move starts a slide that sets
      // stateTimer, and painting until it is 0 again lets the next press count. An index outside 0
      // to 7 would loop forever.
      press(canvas.menuIndex < index ? 56 : 50);
      while (canvas.stateTimer != 0) paint();
    }
  }

  static void newGame() {
    menuTo(0);
    // '5' on Start game (entry 0) enters GAMEINIT; one frame is painted there, then the state is
    // forced to PLAY, which skips the START! wait the loop would spend.
    press(53);
    assertEquals(GAMEINIT, canvas.state);
    paint();
    canvas.state = PLAY;
  }

  /**
   * Sets the position directly; walls and pickups are only checked on the next handleInput.
   */
  static void moveJackTo(int x, int y) {
    jack.posX = x;
    jack.posY = y;
  }

  /**
   * One input pass after Jack is placed on the bomb picks it up; the bomb must not be null, and
   * collected bombs are null in the bombs array.
   */
  static void collect(Marker bomb) {
    moveJackTo(bomb.posX, bomb.posY);
    canvas.handleInput();
  }

  /**
   * First sprite of the given kind in slot order, or null if none; job02 counts stage birds as
   * kind 11.
   */
  static Sprite2 enemy(int kind) {
    for (int i = 0; i < canvas.enemySlots.length; i++)
      if (canvas.enemySlots[i] != null && canvas.enemySlots[i].kind == kind) return canvas.enemySlots[i];
    return null;
  }

  static int count(int kind) {
    int n = 0;
    for (int i = 0; i < canvas.enemySlots.length; i++)
      if (canvas.enemySlots[i] != null && canvas.enemySlots[i].kind == kind) n++;
    return n;
  }

  /** Jack moves onto an enemy or a ball where the last update left it. */
  static void touch(Sprite2 sprite) {
    // Only handleInput runs, so the sprite is not moved between placing Jack and the collision
    // check; a null sprite throws.
    moveJackTo(sprite.posX, sprite.posY);
    canvas.handleInput();
  }

  /** Jack flies into a bird. */
  static void touchBird() {
    // enemy(11) is null when no bird is present, and then touch throws.
    canvas.updateEnemies();
    touch(enemy(11));
  }

  /** Lets the game's own loop run, fast, until it reaches one of the states. */
  static void runLoopUntil(int... states) throws InterruptedException {
    // 60 frames per second runs the loop's timed states four times faster than the 15 restored
    // below, which job06's timer counts rely on.
    GameCanvas.FPS = 60;
    // The canvas is Runnable; its run method is the game loop.
    Thread loop = new Thread(canvas);
    loop.start();
    // A 20-second deadline keeps a state the loop never reaches from hanging the build; the assert
    // below reports the last state seen.
    long end = System.currentTimeMillis() + 20000;
    int reached = canvas.state;
    while (!contains(states, reached) && System.currentTimeMillis() < end) {
      Thread.sleep(1);
      reached = canvas.state;
    }
    // Clearing running lets the loop return, and join waits for it, so no game thread is left
    // running alongside the next direct calls.
    canvas.running = false;
    loop.join();
    canvas.serviceRepaints();
    GameCanvas.FPS = 15;
    // Asserted only after the thread has stopped, so a failure leaves no loop behind.
    assertTrue("loop stuck in state " + reached, contains(states, reached));
  }

  static boolean contains(int[] states, int state) {
    for (int i = 0; i < states.length; i++) if (states[i] == state) return true;
    return false;
  }

  @Test
  public void job01StartShowsSplashThenMenu() {
    // Loading at start-up must have filled every image slot, and the canvas must be on the
    // display.
    assertNotNull(Resources.instance);
    for (int i = 0; i < Resources.images.length; i++) assertNotNull("image " + i, Resources.getImage(i));
    assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    // With splashPending set, the next frame is the splash, black at the centre. The frame after
    // it is the menu, white near the bottom left and the background colour at the top left, and
    // creditFrame steps by one modulo 3.
    GameCanvas.splashPending = true;
    assertEquals(0x000000, pixel(paint(), 48, 30));
    int frame = canvas.creditFrame;
    Image menu = paint();
    assertEquals(0xFFFFFF, pixel(menu, 3, 60));
    assertEquals(0x303060, pixel(menu, 5, 5));
    assertEquals((frame + 1) % 3, canvas.creditFrame);
    // Eight entries, so menuTo indexes run from 0 to 7.
    assertEquals(8, GameCanvas.menuLabels.length);

    // Up on the first entry and down on the last start no slide, so stateTimer stays 0.
    press(50);
    assertEquals("no entry above the first", 0, canvas.stateTimer);
    menuTo(7);
    press(56);
    assertEquals("no entry below the last", 0, canvas.stateTimer);
    menuTo(3);
    // On entry 3, the left soft key, '5' and fire each flip vibra: on, off, on, off.
    press(SOFT_LEFT);
    assertFalse(GameCanvas.vibraOn);
    press(53);
    assertTrue(GameCanvas.vibraOn);
    press(FIRE);
    assertFalse(GameCanvas.vibraOn);
  }

  @Test
  public void job02NewGameLoadsStageOne() throws Exception {
    int stageTunes = stageTune.plays;
    newGame();
    // Put back to GAMEINIT so the loop later shows and then clears the START! box; the stage
    // checks below use what newGame already set up.
    canvas.state = GAMEINIT;
    assertEquals(0, canvas.stageIndex);
    byte[][] platforms = Resources.getPlacements(0);
    // Placements whose fourth byte is 2 set cellType 1 at [row][column]; cellType is indexed by
    // row first, the y cell before the x cell.
    for (int i = 0; i < platforms.length; i++)
      if (platforms[i][3] == 2) assertEquals(1, canvas.cellType[platforms[i][1]][platforms[i][0]]);
    assertEquals(24, canvas.bombs.length);
    byte[][] points = Resources.getPoints(0);
    // Each bomb cell holds 50 plus the bomb's index, so cell values 50 to 73 map back to bombs 0
    // to 23.
    for (int i = 0; i < 24; i++) assertEquals(50 + i, canvas.cellType[points[i][1]][points[i][0]]);
    short[][] enemies = Resources.getEnemies(0);
    int groups = 0, birds = 0;
    for (int i = 0; i < enemies.length; i++) {
      // Enemy rows with a first value of 1 are spawn groups; their cell coordinates scale by 3 in
      // x and 4 in y, so column 16 becomes x 48, the inverse of the /3 and /4 lookups used
      // elsewhere.
      if (enemies[i][0] == 1 && groups++ == 0) {
        assertEquals(enemies[i][2] * 3, canvas.enemySlots[0].posX);
        assertEquals(enemies[i][3] * 4, canvas.enemySlots[0].posY);
      }
      if (enemies[i][0] == 2) birds++;
    }
    // One spawn slot per group, while rows with a first value of 2 appear at once as birds of kind
    // 11.
    assertEquals(groups, canvas.spawnSlots.length);
    assertEquals("robot in its appear animation", 6, canvas.enemySlots[0].animRow);
    assertEquals(birds, count(11));
    // Stage one's enemy kind is 12; job04 finds 13 on stage two.
    assertEquals(12, canvas.enemyKind);
    assertNotNull(canvas.enemyImage);
    assertEquals(stageTunes + 1, stageTune.plays);
    assertEquals(3, jack.lives);
    // The HUD draws one light mark per life, six pixels apart: the third is at x 13, and x 19
    // stays dark until a fourth life (job07).
    assertEquals("third life in the HUD", 0xD0D0D0, pixel(canvas.hudBuffer, 13, 3));
    assertEquals("no fourth life", 0x000000, pixel(canvas.hudBuffer, 19, 3));
    // The left edge of the START! box: centre 48, minus half the text width, minus 3. It is black
    // while the box shows and white once the loop reaches PLAY.
    int boxX = 48 - canvas.fontLarge.stringWidth("START!") / 2 - 3;
    assertEquals("START! box", 0x000000, pixel(paint(), boxX, 28));

    runLoopUntil(PLAY);
    assertEquals(0xFFFFFF, pixel(paint(), boxX, 28));
  }

  @Test
  public void job02LevelLoadingFromLevelsDat() {
    assertEquals(1, Resources.LEVEL_INDEX[1]);
    assertFalse("stages 1 and 2 differ", Arrays.deepEquals(Resources.getPlacements(0), Resources.getPlacements(1)));
    // Each get call loads the layout for its stage and keeps it, so a second call for the same
    // stage returns the same array.
    assertEquals(1, Resources.instance.loadedLevel);
    assertSame("the loaded layout is kept", Resources.getPlacements(1), Resources.getPlacements(1));
    // Stage 64 loads the same layout as stage 32.
    Resources.getPoints(64);
    assertEquals("stages past 63 wrap back by 32", Resources.LEVEL_INDEX[32], Resources.instance.loadedLevel);

    // For every stage: 24 bomb points, a layout below 21, enemy rows of 7 values for groups and 3
    // for others, and one or two groups.
    for (int stage = 0; stage < 64; stage++) {
      assertEquals(24, Resources.getPoints(stage).length);
      assertTrue("stage " + stage + " plays one of the 21 layouts", Resources.instance.loadedLevel < 21);
      short[][] enemies = Resources.getEnemies(stage);
      int groups = 0;
      for (int i = 0; i < enemies.length; i++) {
        assertEquals(enemies[i][0] == 1 ? 7 : 3, enemies[i].length);
        if (enemies[i][0] == 1) groups++;
      }
      assertTrue(groups >= 1 && groups <= 2);
    }
  }

  @Test
  public void job03PlayWalkJumpFlapAndBombs() {
    newGame();
    tick();
    assertEquals(48, jack.posX);
    assertEquals(48, jack.posY);
    assertEquals("standing", 0, jack.animRow);

    // Each pass with '6' or '4' held moves Jack 3 pixels; walking left leaves facing at 0.
    hold(54, 1);
    assertEquals(51, jack.posX);
    hold(52, 1);
    assertEquals(48, jack.posX);
    assertEquals(0, jack.facing);

    int score = jack.score;
    // Walking right from the start reaches bomb 7 within ten passes. An unlit bomb scores 100,
    // clears its cell to 0 and leaves a popup whose fourth value is -1, and the next bomb in order
    // lights.
    Marker bomb = canvas.bombs[7];
    canvas.keyPressed(54);
    for (int i = 0; i < 10 && canvas.bombs[7] != null; i++) tick();
    canvas.keyReleased(54);
    assertNull("walked into a bomb", canvas.bombs[7]);
    assertEquals(score + 100, jack.score);
    assertEquals(0, canvas.cellType[bomb.posY / 4][bomb.posX / 3]);
    assertTrue(canvas.popups[0] != null && canvas.popups[0][3] == -1);
    assertSame("the next bomb lights up", canvas.bombs[8], canvas.activeBomb);
    assertTrue(canvas.activeBomb.lit);

    score = jack.score;
    // The lit bomb scores 200 and raises the bonus count, which its popup shows as 1; the one
    // after it lights next.
    collect(canvas.bombs[8]);
    assertEquals("the lit bomb", score + 200, jack.score);
    assertEquals(1, jack.bonus);
    assertEquals(1, canvas.popups[1][3]);
    assertSame(canvas.bombs[9], canvas.activeBomb);

    moveJackTo(48, 48);
    jack.animRow = 0;
    score = jack.score;
    // Two passes with '2' start a jump worth 10 points, rising with animRow 1. Pressing '2' again
    // ends the rise (animRow 2), and '8' adds 25 to the fall timer. Jack then lands back on y 48.
    hold(50, 2);
    assertEquals("a jump scores 10", score + 10, jack.score);
    assertEquals(1, jack.animRow);
    assertTrue(jack.posY < 48);
    hold(50, 1);
    assertEquals("a second up ends the jump", 2, jack.animRow);
    int timer = jack.timer;
    hold(56, 1);
    assertEquals("down drops faster", timer + 25, jack.timer);
    for (int i = 0; i < 30 && jack.animRow != 0; i++) tick();
    assertEquals(48, jack.posY);

    hold(50, 2);
    int y = jack.posY;
    // Fire in mid-air flaps, animRow 4, and Jack's height holds for that pass.
    hold(53, 1);
    assertEquals("fire flaps", 4, jack.animRow);
    assertEquals("and hangs in the air", y, jack.posY);
  }

  @Test
  public void job03CollisionsWithWallsAndPlatforms() {
    newGame();
    // animRow 2 with the timer at 0 starts a fall; handleInput alone steps it, with no enemy
    // movement.
    jack.animRow = 2;
    jack.timer = 0;
    moveJackTo(48, 20);
    for (int i = 0; i < 30 && jack.animRow != 0; i++) canvas.handleInput();
    assertEquals("lands on the platform below", 48, jack.posY);

    // The floor is at y 96 and x is held between 0 and 96.
    moveJackTo(0, 60);
    jack.animRow = 2;
    for (int i = 0; i < 30 && jack.animRow != 0; i++) canvas.handleInput();
    assertEquals("falls to the floor", 96, jack.posY);
    hold(52, 2);
    assertEquals("left wall", 0, jack.posX);

    moveJackTo(96, 96);
    hold(54, 2);
    assertEquals("right wall", 96, jack.posX);

    // At x 42 a platform to the right blocks walking, and jumping from x 39 stops the head at y 60
    // under the platform above.
    moveJackTo(42, 96);
    hold(54, 2);
    assertEquals("a standing platform stops Jack", 42, jack.posX);

    moveJackTo(39, 96);
    canvas.lastKeyTime = 0;
    hold(50, 1);
    int top = 96;
    for (int i = 0; i < 40; i++) {
      tick();
      top = Math.min(top, jack.posY);
    }
    assertEquals("head bumps the platform above", 60, top);

    Marker first = canvas.bombs[0];
    // Standing eight pixels above bomb 0 gives no footing, so Jack starts to fall (animRow 2).
    moveJackTo(first.posX, first.posY - 8);
    jack.animRow = 0;
    canvas.handleInput();
    assertEquals("the first bomb is no ground to stand on", 2, jack.animRow);
  }

  @Test
  public void job04ClearStageBringsTheNext() throws Exception {
    newGame();
    int clears = clearTune.plays;
    // Collecting in order means the first bomb is unlit at 100 and each next one is lit at 200,
    // bonus 23. At least 20 lit earns 50000: 100 + 4600 + 50000 = 54700.
    for (int i = 0; i < 24; i++) collect(canvas.bombs[i]);
    assertEquals(NEXT_LEVEL, canvas.state);
    assertEquals(23, jack.bonus);
    assertEquals("100 + 23 lit + 50000 bonus", 100 + 23 * 200 + 50000, jack.score);
    assertEquals(clears + 1, clearTune.plays);
    assertEquals("Bonus box", 0x000000, pixel(paint(), 11, 30));

    // The loop takes NEXT_LEVEL on to PLAY on stage two.
    runLoopUntil(PLAY);
    assertEquals(1, canvas.stageIndex);
    assertEquals(Resources.LEVEL_INDEX[1], Resources.instance.loadedLevel);
    byte[][] platforms = Resources.getPlacements(1);
    assertEquals(1, canvas.cellType[platforms[0][1]][platforms[0][0] + 1]);
    assertEquals(13, canvas.enemyKind);

    int score = jack.score;
    // In reverse order only one bomb is the lit one when taken, so 23 score 100 and one scores
    // 200, bonus 1, which is under 20, so no bonus box.
    for (int i = 23; i >= 0; i--) collect(canvas.bombs[i]);
    assertEquals(NEXT_LEVEL, canvas.state);
    assertEquals(1, jack.bonus);
    assertEquals("no bonus under 20 lit bombs", score + 23 * 100 + 200, jack.score);
    assertEquals("Well done, no Bonus box", 0xFFFFFF, pixel(paint(), 11, 30));
  }

  @Test
  public void job05EnemiesAndLosingALife() throws Exception {
    newGame();
    Sprite2 robot = canvas.enemySlots[0];
    int startX = robot.posX, turns = 0, lastDirection = robot.velocityX;
    boolean walked = false, enemy = false, ufo = false;
    // Up to 3000 enemy updates, with no input, until both an enemy of kind 12 and a UFO (kind 16)
    // have appeared. Along the way the robot (kind 10) must move and reverse its velocity, and no
    // bird may sit in a platform cell.
    for (int t = 0; t < 3000 && !(enemy && ufo); t++) {
      canvas.updateEnemies();
      if (t == 8) assertTrue("appear animation ends", robot.animRow != 6);
      walked |= robot.kind == 10 && robot.posX != startX;
      if (robot.kind == 10 && robot.velocityX * lastDirection < 0) turns++;
      lastDirection = robot.velocityX;
      enemy |= count(12) > 0;
      ufo |= count(16) > 0;
      for (int i = 0; i < canvas.enemySlots.length; i++) {
        Sprite2 e = canvas.enemySlots[i];
        if (e != null && e.kind == 11)
          assertTrue("birds go round platforms", canvas.cellType[e.posY / 4][e.posX / 3] != 1);
      }
    }
    assertTrue(walked);
    assertTrue(turns > 0);
    assertTrue("a robot at the floor turns into the stage's enemy", enemy);
    assertTrue("the last of its group into a UFO", ufo);

    // After resetLevel, bomb 6 is taken before the bird kills Jack, so the later check shows
    // collected bombs stay gone.
    canvas.resetLevel();
    collect(canvas.bombs[6]);
    int deaths = deathTune.plays;
    touchBird();
    assertEquals(LEVELFAIL, canvas.state);
    assertTrue(jack.exploding);
    assertTrue(deathTune.plays > deaths);
    // The lost life's HUD pixel differs between stateTimer 0 and 1, so it blinks with the timer.
    canvas.stateTimer = 0;
    int shown = pixel(paint(), 13, 59);
    canvas.stateTimer = 1;
    assertTrue("the lost life blinks", shown != pixel(paint(), 13, 59));

    // Losing a life leads back through GAMEINIT or PLAY with one life fewer and Jack back at x 48.
    runLoopUntil(GAMEINIT, PLAY);
    assertEquals(2, jack.lives);
    assertFalse(jack.exploding);
    assertEquals(48, jack.posX);
    assertNull("collected bombs stay collected", canvas.bombs[6]);
    assertNotNull(canvas.bombs[7]);

    canvas.state = PLAY;
    // On the last life, death leads to GAMEOVER, then to MENU; the death tune plays more than
    // once, for the death and then for game over.
    jack.lives = 1;
    jack.score = 0;
    deaths = deathTune.plays;
    touchBird();
    runLoopUntil(GAMEOVER);
    assertEquals("Game Over box", 0x000000, pixel(paint(), 48 - canvas.fontLarge.stringWidth("Game Over") / 2 - 3, 28));
    runLoopUntil(MENU);
    assertTrue("game over tune", deathTune.plays > deaths + 1);
  }

  @Test
  public void job05SpawnGroupsAndTheUfo() {
    newGame();
    // On stage one, group 0 holds two robots and group 1 holds one; the first robot is already out
    // and is not the last of its group.
    assertEquals(2, Sprite2.maxPerGroup[0]);
    assertEquals(1, Sprite2.maxPerGroup[1]);
    Sprite2 first = canvas.enemySlots[0];
    assertEquals(1, Sprite2.spawnedCount[0]);
    assertFalse(first.lastInGroup);
    int ticks = 0;
    Sprite2 second = null;
    while (second == null && ticks++ < 200) second = Sprite2.spawn((byte) 0);
    assertEquals("one robot every interval", Sprite2.intervalTicks[0], ticks);
    assertTrue(second.lastInGroup);
    for (int i = 0; i < 200; i++) assertNull("the group is full", Sprite2.spawn((byte) 0));

    // Placed by hand in slot 5; seven animation ticks end its appear animation (row 0).
    canvas.enemySlots[5] = second;
    second.cellBit = 8;
    for (int i = 0; i < 7; i++) second.tickAnimation();
    assertEquals(0, second.animRow);
    // fixedY is given as 100 times posY so both put the sprite on the floor row 96. Reaching the
    // floor turns the last of the group into a UFO and the other into the stage's enemy, and the
    // new sprite starts in the appear row 6.
    second.fixedY = 96 * 100;
    second.posY = 96;
    first.animRow = 0;
    first.fixedY = 96 * 100;
    first.posY = 96;
    canvas.updateEnemies();
    assertEquals("last of the group", 16, canvas.enemySlots[5].kind);
    assertEquals(canvas.enemyKind, canvas.enemySlots[0].kind);
    assertEquals(6, canvas.enemySlots[5].animRow);
  }

  @Test
  public void job06PowerBall() {
    newGame();
    // Nine bombs bring out the power ball, kind 97, at 51,52; ten updates let it move before the
    // jump.
    for (int i = 0; i < 9; i++) collect(canvas.bombs[i]);
    Sprite2 ball = canvas.timerItem;
    assertEquals(97, ball.kind);
    assertEquals(51, ball.posX);
    assertEquals(52, ball.posY);
    for (int i = 0; i < 10; i++) canvas.updateEnemies();

    moveJackTo(48, 48);
    jack.animRow = 0;
    canvas.lastKeyTime = 0;
    hold(50, 1);
    // Each jump steps the colour; level 1 kills for 200, and six more steps wrap to 0, so there
    // are seven colours.
    assertEquals("a jump changes its colour", 1, ball.scoreLevel);
    assertEquals(200, ball.killScore());
    for (int i = 0; i < 6; i++) ball.nextScoreLevel();
    assertEquals("colours cycle", 0, ball.scoreLevel);

    canvas.updateEnemies();
    touch(ball);
    // Touching the ball powers Jack up and removes it, and play continues.
    assertTrue(jack.poweredUp);
    assertNull(canvas.timerItem);
    assertEquals(PLAY, canvas.state);

    // While powered up, enemies hold still and nothing spawns into slot 3.
    int x = canvas.enemySlots[0].posX;
    canvas.updateEnemies();
    assertEquals("enemies stand still", x, canvas.enemySlots[0].posX);
    assertNull("and none spawn", canvas.enemySlots[3]);

    // Kills score 100, 200, 300, 500, 800, 1200 and 2000 in turn; each popup has type 2 and the
    // kill's index, and hitCount counts the kills.
    int[] scores = {100, 200, 300, 500, 800, 1200, 2000};
    int kill = 0;
    for (int slot = 0; slot < canvas.enemySlots.length; slot++) {
      Sprite2 e = canvas.enemySlots[slot];
      if (e == null) continue;
      int score = jack.score;
      touch(e);
      assertNull("destroyed", canvas.enemySlots[slot]);
      assertEquals("kill scores in turn", score + scores[kill], jack.score);
      boolean popup = false;
      for (int i = 0; i < canvas.popups.length; i++)
        popup |= canvas.popups[i] != null && canvas.popups[i][0] == 2 && canvas.popups[i][3] == kill;
      assertTrue(popup);
      assertEquals(++kill, jack.hitCount);
    }
    assertTrue(kill >= 2);
    paint();

    // At 15 FPS, 107 timer updates pass the 7-second power-up; afterwards the bird returns and
    // group 0's counter stands at 2 * FPS, which is 30.
    for (int i = 0; i <= 7 * GameCanvas.FPS + 1; i++) canvas.updateTimers();
    assertFalse(jack.poweredUp);
    assertEquals("the birds come back", 1, count(11));
    assertEquals(2 * GameCanvas.FPS, Sprite2.tickCounter[0]);
  }

  @Test
  public void job07BonusAndExtraLifeBalls() {
    newGame();
    // A bonus ball (kind 98) appears at 5000 points unless the multiplier is already 5. Taking it
    // raises the multiplier to 2, and the next ball needs 5000 more points than the last, so 9000
    // is not enough.
    jack.multiplier = 5;
    jack.score = 5000;
    canvas.updateTimers();
    assertNull("the multiplier stops at 5", canvas.bonusItem);
    jack.multiplier = 1;
    canvas.updateTimers();
    assertEquals(98, canvas.bonusItem.kind);
    canvas.updateEnemies();
    touch(canvas.bonusItem);
    assertNull(canvas.bonusItem);
    assertEquals(2, jack.multiplier);
    jack.score += 4000;
    canvas.updateTimers();
    assertNull("next ball 5000 points on", canvas.bonusItem);

    // At this score a life ball (kind 99) appears; taking it gives a fourth life, drawn at x 19 in
    // the HUD.
    jack.score = 133340;
    canvas.updateTimers();
    assertEquals(99, canvas.lifeItem.kind);
    canvas.updateEnemies();
    touch(canvas.lifeItem);
    assertNull(canvas.lifeItem);
    assertEquals(4, jack.lives);
    assertEquals("fourth life in the HUD", 0xD0D0D0, pixel(canvas.hudBuffer, 19, 3));

    canvas.state = PAUSE;
    press(SOFT_LEFT);
    // A new game resets the bonus threshold, so 5000 brings a ball again.
    newGame();
    jack.score = 5000;
    canvas.updateTimers();
    assertNotNull("a new game counts from 0 again", canvas.bonusItem);
  }

  @Test
  public void job08PauseEndGameAndCheats() throws Exception {
    newGame();
    // '#' pauses and draws a black box at 13,12; the right soft key resumes, and hideNotify pauses
    // again.
    press(35);
    assertEquals(PAUSE, canvas.state);
    assertEquals("pause box", 0x000000, pixel(paint(), 13, 12));
    press(SOFT_RIGHT);
    assertEquals(PLAY, canvas.state);
    canvas.hideNotify();
    assertEquals(PAUSE, canvas.state);

    // Pressed while paused, this key sequence sets cheatEnabled, and the next one skips to
    // NEXT_LEVEL; with cheats on, a death costs no life.
    int[] keep = {54, 54, 55, 54, 50, 54};
    for (int i = 0; i < keep.length; i++) press(keep[i]);
    assertTrue(canvas.cheatEnabled);
    int[] skip = {55, 56, 51, 53, 53, 54};
    for (int i = 0; i < skip.length; i++) press(skip[i]);
    assertEquals(NEXT_LEVEL, canvas.state);
    runLoopUntil(PLAY);
    assertEquals(1, canvas.stageIndex);
    touchBird();
    assertEquals(LEVELFAIL, canvas.state);
    runLoopUntil(GAMEINIT, PLAY);
    assertEquals("lives kept", 3, jack.lives);

    canvas.state = PLAY;
    // '#' then the left soft key ends the game and returns to the menu.
    press(35);
    press(SOFT_LEFT);
    assertEquals(MENU, canvas.state);
  }

  @Test
  public void job09HighScoreEntryAndTable() throws Exception {
    newGame();
    // With the last life and a score this high, the loop goes on to name entry.
    jack.lives = 1;
    jack.score = 987654;
    touchBird();
    runLoopUntil(INSERT_HI);
    press(RIGHT);
    press(RIGHT);
    press(FIRE);
    press(LEFT);
    press(FIRE);
    while (canvas.nameCursor < canvas.alphabet.length() - 1) press(RIGHT);
    press(RIGHT);
    assertEquals(39, canvas.nameCursor);
    press(FIRE);
    while (canvas.nameCursor > 0) press(LEFT);
    press(FIRE);
    paint();
    press(SOFT_LEFT);
    assertEquals(SHOW_HI, canvas.state);
    assertEquals(987654, canvas.hiScores[0]);
    assertEquals("CA", canvas.hiNames[0]);
    // Each painted frame of the table raises stateTimer, which scrolls it.
    int scroll = canvas.stateTimer;
    paint();
    assertTrue("the table scrolls", canvas.stateTimer > scroll);
    press(SOFT_RIGHT);
    assertEquals(MENU, canvas.state);

    newGame();
    jack.lives = 1;
    jack.score = 987653;
    touchBird();
    runLoopUntil(INSERT_HI);
    paint();
    paint();
    // The right soft key cancels entry: nothing is inserted, and the menu cursor stays on entry 0.
    press(SOFT_RIGHT);
    assertEquals("cancelled", MENU, canvas.state);
    while (canvas.stateTimer != 0) paint();
    assertEquals("the cursor stays on Start game", 0, canvas.menuIndex);
    assertEquals(987654, canvas.hiScores[0]);
    assertTrue(canvas.hiScores[1] != 987653);

    // Entry 1 opens the table directly.
    menuTo(1);
    press(53);
    assertEquals(SHOW_HI, canvas.state);
    press(SOFT_RIGHT);
    assertEquals(MENU, canvas.state);
  }

  @Test
  public void job09HighScoreTableOrder() {
    // Ten scores from 5000000 down in steps of 100000. findScorePos gives the index for a new
    // score: 4700000 ties index 3 and goes to 4, and 4100000 ties the tenth, so it gets -1.
    for (int i = 0; i < 10; i++) canvas.insertScore(5000000 - i * 100000, "P" + i);
    assertEquals("ties go below", 4, canvas.findScorePos(4700000));
    assertEquals(-1, canvas.findScorePos(4100000));
    // Inserting at index 3 shifts the rest down, and 4100000 drops out, leaving 4200000 last;
    // 4150000 then ranks below it and is not entered.
    canvas.insertScore(4750000, "NEW");
    assertEquals(4750000, canvas.hiScores[3]);
    assertEquals("NEW", canvas.hiNames[3]);
    assertEquals(4700000, canvas.hiScores[4]);
    assertEquals("the tenth drops out", 4200000, canvas.hiScores[9]);
    canvas.insertScore(4150000, "LOW");
    assertEquals(4200000, canvas.hiScores[9]);
  }

  @Test
  public void job10ControlsWrapKeepAndCancel() {
    // Entry 2 opens the layout choice, with stateTimer as the selected layout. Painting builds
    // settingsImage, and changing the layout clears it so the next paint draws it anew.
    menuTo(2);
    press(53);
    assertEquals(SETTINGS, canvas.state);
    assertEquals(0, canvas.stateTimer);
    paint();
    Image first = canvas.settingsImage;
    assertNotNull(first);
    press(54);
    assertNull(canvas.settingsImage);
    paint();
    assertNotSame(first, canvas.settingsImage);
    // Over three layouts, RIGHT, '6' and '8' step forward and '4' and '2' step back, both
    // wrapping; the left soft key saves and the right soft key cancels.
    press(RIGHT);
    assertEquals(2, canvas.stateTimer);
    press(56);
    assertEquals("wraps to the first", 0, canvas.stateTimer);
    press(52);
    assertEquals("and to the last", 2, canvas.stateTimer);
    press(50);
    assertEquals(1, canvas.stateTimer);
    press(SOFT_LEFT);
    assertEquals(MENU, canvas.state);
    assertEquals(1, GameCanvas.controlScheme);

    menuTo(2);
    press(53);
    assertEquals(1, canvas.stateTimer);
    press(54);
    press(SOFT_RIGHT);
    assertEquals(MENU, canvas.state);
    assertEquals("cancel keeps the layout", 1, GameCanvas.controlScheme);

    newGame();
    tick();
    // In layout 1, '2' no longer jumps and '1' does.
    hold(50, 1);
    assertEquals("2 is not up in layout 2", 0, jack.animRow);
    hold(49, 1);
    assertEquals(1, jack.animRow);
  }

  @Test
  public void job11VibraAndSoundToggle() {
    // Entry 4 toggles sound; while it is off, neither the stage nor the death tune plays.
    menuTo(4);
    press(53);
    assertFalse(GameCanvas.soundOn);
    int stage = stageTune.plays, deaths = deathTune.plays;
    newGame();
    touchBird();
    assertEquals(LEVELFAIL, canvas.state);
    assertEquals("silent when off", stage, stageTune.plays);
    assertEquals(deaths, deathTune.plays);

    canvas.state = PAUSE;
    press(SOFT_LEFT);
    menuTo(4);
    press(53);
    assertTrue(GameCanvas.soundOn);
    newGame();
    touchBird();
    assertEquals(stage + 1, stageTune.plays);
    assertTrue(deathTune.plays > deaths);

    canvas.state = PAUSE;
    press(SOFT_LEFT);
    // On entry 3, '5' toggles vibra too.
    menuTo(3);
    press(53);
    assertFalse(GameCanvas.vibraOn);
    press(53);
    assertTrue(GameCanvas.vibraOn);
  }

  @Test
  public void job12AboutAndHelpScroll() {
    String[] files = {"/about", "/help"};
    for (int f = 0; f < 2; f++) {
      menuTo(5 + f);
      press(53);
      assertEquals(CREDITS, canvas.state);
      String[] lines = canvas.creditLines;
      String all = "";
      for (int i = 0; i < lines.length; i++) {
        // Each credit line starts with two digits from 0 to 3, followed by its text.
        assertTrue(lines[i].charAt(0) >= '0' && lines[i].charAt(0) <= '3');
        assertTrue(lines[i].charAt(1) >= '0' && lines[i].charAt(1) <= '3');
        all += lines[i].substring(2) + "\n";
      }
      if (f == 0) {
        assertTrue(all.indexOf("MelteRen") >= 0);
        assertTrue(all.indexOf("[BJ]\n") >= 0 && all.indexOf("[EEMO]\n") >= 0 && all.indexOf("[ELITE]\n") >= 0);
      }
      int index = canvas.creditIndex;
      // Forty frames are enough to move the scroll on.
      for (int i = 0; i < 40; i++) paint();
      assertTrue("scrolls", canvas.creditIndex != index);
      press(SOFT_RIGHT);
      assertEquals(MENU, canvas.state);
    }
  }

  @Test
  public void job13SettingsAndScoresSavedBetweenRuns() throws Exception {
    // The settings changed here are stored by the time insertScore returns, so the new canvas
    // reads back 2, false and false although the statics were reset.
    GameCanvas.controlScheme = 2;
    GameCanvas.vibraOn = false;
    GameCanvas.soundOn = false;
    canvas.insertScore(9000000, "SAVED");
    GameCanvas.controlScheme = 0;
    GameCanvas.vibraOn = true;
    GameCanvas.soundOn = true;

    GameCanvas restarted = new GameCanvas(midlet);
    assertEquals(2, GameCanvas.controlScheme);
    assertFalse(GameCanvas.vibraOn);
    assertFalse(GameCanvas.soundOn);
    for (int i = 0; i < 10; i++) {
      assertEquals(canvas.hiScores[i], restarted.hiScores[i]);
      assertEquals(canvas.hiNames[i], restarted.hiNames[i]);
    }
    assertEquals("SAVED", restarted.hiNames[0]);
    // Building a canvas sets the static sounds, so the counting tunes are put back for job14.
    GameCanvas.sndStage = stageTune;
    GameCanvas.sndDeath = deathTune;
    GameCanvas.sndBonus = clearTune;
  }

  @Test
  public void job14PhonePauseThenExit() throws Exception {
    // Pausing from the menu goes to STATE_INIT, and resuming returns to the menu; pausing during
    // play stays paused after startApp until the right soft key.
    midlet.pauseApp();
    assertEquals(GameCanvas.STATE_INIT, canvas.state);
    midlet.startApp();
    assertEquals(MENU, canvas.state);
    newGame();
    midlet.pauseApp();
    assertEquals(PAUSE, canvas.state);
    midlet.startApp();
    assertEquals(PAUSE, canvas.state);
    press(SOFT_RIGHT);

    // The value 1 is set just before exit, and the record read below must start with it.
    GameCanvas.controlScheme = 1;
    canvas.state = PAUSE;
    press(SOFT_LEFT);
    menuTo(7);
    Thread loop = new Thread(canvas);
    loop.start();
    // Gives the loop time to start before '5' on the last entry exits.
    Thread.sleep(200);
    press(53);
    loop.join(1000);
    assertFalse("the loop has stopped", loop.isAlive());
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    // Any exception from the closed store counts as success.
    try {
      canvas.recordStore.getNumRecords();
      fail("the store is closed");
    } catch (Exception closed) {
    }
    RecordStore store = RecordStore.openRecordStore("highscores", false);
    assertEquals("saved at exit", 1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    store.closeRecordStore();
  }
}
