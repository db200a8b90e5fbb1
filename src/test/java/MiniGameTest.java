/*
 * Plays every mini-game through the real keys: winThenLose forces both level-1 encounter slots to
 * one type and accepts each, and play picks a key each frame from the game's private state, read
 * by reflection, to win or lose on purpose. target steers the cat under a treat or clear of
 * hazards, key turns each type's state into a key code, and the last two tests drive screen 34's
 * showcase, its replay key and its back key.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The five mini-games, each won and lost with the keys, and the showcase screen 34. */
public class MiniGameTest {
  GameDriver d;

  @Before
  public void freshGame() throws Exception {
    d = GameDriver.fresh();
  }

  MiniGame miniGame() {
    return (MiniGame) GameDriver.get(d.game.scene, "miniGame");
  }

  int mini(String name) {
    return GameDriver.field(miniGame(), name);
  }

  int[] objects(String name) {
    return (int[]) GameDriver.get(miniGame(), name);
  }

  /** The x the cat should walk to: under the lowest item to catch it, or clear of all of them. */
  int target(boolean chase) {
    int[] x = objects("objX");
    int[] y = objects("objY");
    int catW = mini("catW");
    int catTop = d.game.screenHeight - mini("catH") - 16;
    int size = mini("itemSize");
    if (chase) {
      // Picks the lowest item still above the cat's bottom edge; the current pick is replaced once
      // it has fallen past the cat.
      int lowest = 0;
      for (int i = 1; i < mini("objCount"); i++) {
        if (y[i] < catTop + mini("catH") && (y[lowest] >= catTop + mini("catH") || y[i] > y[lowest])) {
          lowest = i;
        }
      }
      // Centres the cat on the item: an item at x 80 of size 16 with a 24-wide cat gives 80 + 8 -
      // 12 = 76.
      return x[lowest] + (size >> 1) - (catW >> 1);
    }
    // Dodging looks ahead: the nearest spot the cat can walk to without meeting a falling car.
    int at = mini("playerX");
    int best = at;
    int bestDistance = Integer.MAX_VALUE;
    // Tries every fourth x, simulates 39 frames of the cat walking there at up to 4 px a frame
    // while each hazard falls at speed, and rejects the spot if any hazard meets the cat widened
    // by 2 px a side; with no clear spot the cat stays put.
    for (int cx = 0; cx <= d.game.screenWidth - catW; cx += 4) {
      boolean clear = true;
      int px = at;
      for (int t = 1; t < 40 && clear; t++) {
        px += Math.max(-4, Math.min(4, cx - px));
        for (int i = 0; i < mini("objCount"); i++) {
          int cy = y[i] + t * mini("speed");
          if (cy + size > catTop && cy < catTop + mini("catH") && x[i] + size > px - 2 && x[i] < px + catW + 2) {
            clear = false;
          }
        }
      }
      if (clear && Math.abs(cx - at) < bestDistance) {
        best = cx;
        bestDistance = Math.abs(cx - at);
      }
    }
    return best;
  }

  /** The key a player holds this frame to win the running game, or to lose it. */
  int key(int type, boolean win, int frame) {
    int[] arrows = {d.action(Canvas.UP), d.action(Canvas.RIGHT), d.action(Canvas.DOWN), d.action(Canvas.LEFT)};
    if (type == 1 || type == 5) {
      // Chasing wins treat catch, and loses busy street by walking into a hazard.
      int to = target(win == (type == 1));
      int at = mini("playerX");
      // A 2-pixel dead zone keeps the cat from stepping back and forth past its target.
      return to < at - 2 ? d.action(Canvas.LEFT) : to > at + 2 ? d.action(Canvas.RIGHT) : 0;
    }
    if (type == 2) {
      // Not pressing loses by letting the ten seconds run out.
      return win ? Canvas.KEY_NUM5 : 0;
    }
    if (type == 3) {
      // The next arrow clockwise is always a wrong one.
      return arrows[(mini("prompt") + (win ? 0 : 1)) % 4];
    }
    // The game moves the marker before it reads the press, so the check uses the position after
    // this frame's step; margins of 4 px inside and 8 px outside leave room for that step.
    int next = mini("playerX") + mini("speed");
    boolean inZone = next >= mini("zoneX") + 4 && next <= mini("zoneX") + mini("zoneW") - 4;
    boolean farOut = next < mini("zoneX") - 8 || next > mini("zoneX") + mini("zoneW") + 8;
    return (win ? inZone : farOut && frame > 20) ? Canvas.KEY_NUM5 : 0;
  }

  /** Plays the running mini-game to its end. */
  void play(int type, boolean win) {
    int state = 112 + type;
    // Ends when the state leaves 112 + type, the screen leaves 12, or after 800 turns.
    for (int i = 0; i < 800 && d.game.screenId == 12 && d.game.scene.state == state; i++) {
      int key = key(type, win, i);
      if (key == 0) {
        d.frame();
      } else if (type == 1 || type == 5) {
        // The falling games steer by held keys; the others count a press only on its key-down
        // frame, so they need the release that press gives.
        d.hold(key, 1);
      } else {
        d.press(key);
      }
    }
  }

  /** Both encounters of level 1 are the given mini-game: the first is won, the second lost. */
  void winThenLose(int type) {
    d.toMenu();
    d.startLevel();
    // Slot values 3 to 7 make both level-1 encounters states 113 to 117.
    d.game.progressData[22] = 2 + type;
    d.game.progressData[23] = 2 + type;
    d.encounter(true);
    assertEquals(112 + type, d.game.scene.state);
    play(type, true);
    assertEquals(2, miniGame().result);
    // A win leads the dialog to 106 and a loss to 107, which costs 16 health once confirmed.
    assertEquals(106, GameDriver.field(d.game, "selectTarget"));
    d.press(GameDriver.CENTRE);
    d.encounter(true);
    assertEquals(112 + type, d.game.scene.state);
    int health = GameDriver.field(d.game.scene, "health");
    play(type, false);
    assertEquals(4, miniGame().result);
    assertEquals(107, GameDriver.field(d.game, "selectTarget"));
    d.press(GameDriver.CENTRE);
    assertEquals(health - 16, GameDriver.field(d.game.scene, "health"));
  }

  @Test
  public void treatCatch() {
    winThenLose(1);
  }

  @Test
  public void quickPaws() {
    winThenLose(2);
  }

  @Test
  public void followTheArrow() {
    winThenLose(3);
  }

  @Test
  public void strikeAPose() {
    winThenLose(4);
  }

  @Test
  public void busyStreet() {
    winThenLose(5);
  }

  @Test
  public void showcaseStepsThroughTheEncountersShowingTheirResult() {
    assertEquals(34, d.game.screenId);
    // Screen 34 steps through states 110 to 117 one SOFT_LEFT at a time, and 114 is the counting
    // game.
    for (int state = 110; state < 114; state++) {
      assertEquals(state, d.game.scene.state);
      d.press(GameDriver.SOFT_LEFT);
    }
    assertEquals(114, d.game.scene.state);
    for (int i = 0; i < MiniGame.rewardAmount(2, 1); i++) {
      d.press(Canvas.KEY_NUM5);
    }
    d.frames(30);
    assertEquals(2, miniGame().result);
    assertEquals(34, d.game.screenId);
    // Key 0 replays the mini-game from a count of 0; 200 frames without a press then use up its 10
    // seconds.
    d.press(Canvas.KEY_NUM0);
    assertEquals(1, miniGame().result);
    assertEquals(0, mini("count"));
    d.frames(200);
    assertEquals(4, miniGame().result);
    for (int state = 115; state < 118; state++) {
      d.press(GameDriver.SOFT_LEFT);
      assertEquals(state, d.game.scene.state);
    }
    // After the last encounter, screen 34 gives way to the sound question, as back does.
    d.press(GameDriver.SOFT_LEFT);
    assertEquals(5, d.game.screenId);
  }

  @Test
  public void backLeavesTheShowcase() {
    d.press(GameDriver.SOFT_RIGHT);
    assertEquals(5, d.game.screenId);
  }
}
