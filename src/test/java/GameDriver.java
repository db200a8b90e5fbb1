import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the phone once per JVM (MicroEmulator's Headless running the MIDlet start), then builds
 * fresh games that the tests drive frame by frame as the game loop does: tick, then paint.
 */
public class GameDriver {
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int CENTRE = -5;

  static MIDlet midlet;
  /** The game that start ran through the host, or null while the phone is not up. */
  static GameScreen2 started;

  GameScreen2 game;
  Graphics graphics;

  static synchronized void bootPhone() throws Exception {
    if (midlet != null) {
      return;
    }
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "start"});
    midlet = MIDletBridge.getCurrentMIDlet();
    for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen2); i++) {
      Thread.sleep(50);
    }
    started = (GameScreen2) Display.getDisplay(midlet).getCurrent();
    // The game that start runs plays its logo and loading stages in its own loop; once it shows
    // screen 34 it is stopped as the host stops it, so it no longer writes the saved data.
    for (int i = 0; i < 200 && !(started.screenId == 34 && started.loading); i++) {
      Thread.sleep(50);
    }
    ((start) midlet).destroyApp(true);
  }

  static void clearSaves() throws Exception {
    bootPhone();
    try {
      RecordStore.deleteRecordStore("catwalk");
    } catch (Exception notThere) {
    }
  }

  /** A new game on a phone with no saved data. */
  static GameDriver fresh() throws Exception {
    clearSaves();
    return new GameDriver();
  }

  /** A new game as start makes it, set to the phone's canvas size, up to screen 34. */
  GameDriver() throws Exception {
    bootPhone();
    this.graphics = Image.createImage(176, 220).getGraphics();
    this.game = newGame();
  }

  GameScreen2 newGame() {
    GameScreen2 g = new GameScreen2();
    g.attach(midlet);
    // A seeded random makes every run of a test play the same walk.
    try {
      java.lang.reflect.Field rand = GameScreen.class.getDeclaredField("rand");
      rand.setAccessible(true);
      rand.set(g, new java.util.Random(7));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    g.screenWidth = 176;
    g.screenHeight = 220;
    g.startGame();
    this.game = g;
    for (int i = 0; i < 200 && g.screenId != 34; i++) {
      frame();
    }
    return g;
  }

  void frame() {
    game.tick();
    game.paint(graphics);
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      frame();
    }
  }

  /** Runs frames until the screen is shown, at most n. */
  void until(int screen, int n) {
    for (int i = 0; i < n && game.screenId != screen; i++) {
      frame();
    }
  }

  static int action(int gameAction) {
    return started.getKeyCode(gameAction);
  }

  /** A key held for one frame. */
  void press(int keyCode) {
    game.keyPressed(keyCode);
    frame();
    game.keyReleased(keyCode);
    frame();
  }

  void hold(int keyCode, int n) {
    game.keyPressed(keyCode);
    frames(n);
    game.keyReleased(keyCode);
  }

  /** Screen 34 to the main menu: fire through the eight encounters, No to sound, the title. */
  void toMenu() {
    for (int i = 0; i < 8; i++) {
      press(SOFT_LEFT);
    }
    press(SOFT_RIGHT);
    until(7, 200);
  }

  /** Selects menu row n (0 New game, then Continue while a run is saved, High scores, ...). */
  void menuRow(int n) {
    for (int i = 0; i < 8; i++) {
      press(action(Canvas.UP));
    }
    for (int i = 0; i < n; i++) {
      press(action(Canvas.DOWN));
    }
    press(CENTRE);
  }

  /** Reads a private field, for the tests that look at what the screen shows. */
  static Object get(Object o, String name) {
    try {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new IllegalStateException(name, e);
    }
  }

  static int field(Object o, String name) {
    return ((Integer) get(o, name)).intValue();
  }

  /** New game from the menu, through the curtain and the level title. */
  void startLevel() {
    menuRow(0);
    until(12, 20);
    frames(40);
    press(CENTRE);
  }

  boolean encounterOffered() {
    return game.screenId == 31 && field(game, "fireTarget") != -1;
  }

  /**
   * Plays screen 12 as a careful player: steers the cat back to the middle and confirms messages,
   * until an encounter is offered, the scene reaches the state, or n frames.
   */
  void walk(int n, int untilState) {
    for (int i = 0; i < n && game.scene.state != untilState && !encounterOffered(); i++) {
      if (game.screenId == 31) {
        press(CENTRE);
        continue;
      }
      int offset = field(game.scene, "catOffsetX");
      int key = offset > 2 ? action(Canvas.LEFT) : offset < -2 ? action(Canvas.RIGHT) : 0;
      if (key != 0) {
        game.keyPressed(key);
      }
      frame();
      if (key != 0) {
        game.keyReleased(key);
      }
    }
  }

  /** Walks until the scene reaches the state, saying No to encounters. */
  void walkTo(int state) {
    for (int i = 0; i < 4 && game.scene.state != state; i++) {
      walk(9000, state);
      if (encounterOffered()) {
        press(SOFT_RIGHT);
      }
    }
  }

  /** Walks to the next encounter dialog and answers it: Yes plays it, No walks on. */
  void encounter(boolean yes) {
    walk(3000, -1);
    press(yes ? SOFT_LEFT : SOFT_RIGHT);
  }
}
