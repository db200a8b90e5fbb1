/*
 * Drives one game through a GameDriver and checks play screen 12 by its scene state codes (100,
 * 101, 102, 103, 105, 113, 114), the screen ids it leads to and the progressData slots it saves.
 * The helpers build on each other: toEdgeWarning walks right to the edge, balance steers or
 * ignores the marker, and crashOnce joins them into one lost challenge. Tests that resume a run
 * seed progressData slots 3, 4, 5 and 7 before calling toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Screen 12: walking, the edge penalty, encounters, pause, continue and the end of a run. */
public class PlayTest {
  GameDriver d;

  @Before
  public void freshGame() throws Exception {
    // Runs before every test, so each test starts from its own driver.
    d = GameDriver.fresh();
  }

  CatwalkScene scene() {
    return d.game.scene;
  }

  int sceneInt(String name) {
    return GameDriver.field(scene(), name);
  }

  /** Holds right until the cat is at the edge and the off-the-road warning shows. */
  void toEdgeWarning() {
    // Stops after 400 steps, once screen 31 shows with no encounter on offer, or once the scene is
    // already in the challenge state 105; an offered encounter is declined with the right soft key
    // so the walk goes on.
    for (int i = 0; i < 400 && !(d.game.screenId == 31 && !d.encounterOffered()) && scene().state != 105; i++) {
      if (d.encounterOffered()) {
        d.press(GameDriver.SOFT_RIGHT);
      }
      d.hold(d.action(Canvas.RIGHT), 1);
    }
  }

  /** Plays the balance challenge; keeping the pointer in the green zone wins it. */
  void balance(boolean keep) {
    for (int i = 0; i < 400 && d.game.screenId == 12 && scene().state == 105; i++) {
      // A shadow narrower than 25 is doubled, so 20 gives a bar of 40 and a centre of 20; the
      // marker is then kept between 18 and 22.
      int bar = sceneInt("shadowWidth") < 25 ? sceneInt("shadowWidth") << 1 : sceneInt("shadowWidth");
      int x = sceneInt("markerX");
      int dir = sceneInt("markerDirection");
      int key = 0;
      // A key is pressed only when the marker is past the centre band and still moving away from
      // it; with keep false no key is ever pressed, so the marker drifts and the challenge is
      // lost.
      if (keep && x > (bar >> 1) + 2 && dir > 0) {
        key = d.action(Canvas.LEFT);
      } else if (keep && x < (bar >> 1) - 2 && dir < 0) {
        key = d.action(Canvas.RIGHT);
      }
      if (key != 0) {
        d.press(key);
      } else {
        d.frame();
      }
    }
  }

  void crashOnce() {
    toEdgeWarning();
    // Confirms the warning only if it is still on screen; a second confirm then dismisses the
    // result message.
    if (d.game.screenId == 31) {
      d.press(GameDriver.CENTRE);
    }
    balance(false);
    d.press(GameDriver.CENTRE);
  }

  @Test
  public void levelCompleteShowsTheSummaryAndLeadsToTheNextLevel() {
    d.toMenu();
    d.startLevel();
    d.walkTo(101);
    assertEquals(101, scene().state);
    assertTrue(scene().getScore() > 0);
    d.frames(5);
    d.press(GameDriver.CENTRE);
    assertEquals(100, scene().state);
    assertEquals(2, sceneInt("level"));
  }

  @Test
  public void edgeBringsTheBalanceChallengeWhichCanBeWon() {
    d.toMenu();
    d.startLevel();
    toEdgeWarning();
    assertEquals(31, d.game.screenId);
    assertEquals(105, GameDriver.field(d.game, "selectTarget"));
    d.press(GameDriver.CENTRE);
    assertEquals(105, scene().state);
    balance(true);
    assertEquals(31, d.game.screenId);
    assertEquals(106, GameDriver.field(d.game, "selectTarget"));
    d.press(GameDriver.CENTRE);
    assertEquals(100, scene().state);
    assertEquals(100, sceneInt("health"));
  }

  @Test
  public void healthZeroEndsTheRunAndALowScoreGoesToTheMenu() {
    d.toMenu();
    d.startLevel();
    int before = sceneInt("health");
    crashOnce();
    // One lost challenge costs 16 health.
    assertEquals(before - 16, sceneInt("health"));
    // Up to ten more crashes, 120 frames apart, until the scene reaches the run-over state 102.
    for (int i = 0; i < 10 && scene().state != 102; i++) {
      d.frames(120);
      crashOnce();
    }
    assertEquals(102, scene().state);
    d.press(GameDriver.CENTRE);
    d.until(7, 20);
    assertEquals(7, d.game.screenId);
    // Slot 3 back at 0 means no saved run remains after the run ends.
    assertEquals(0, d.game.progressData[3]);
  }

  @Test
  public void encounterWonUnlocksItsGalleryEntryAndSaves() throws Exception {
    d.toMenu();
    d.startLevel();
    d.game.progressData[22] = 4; // the first encounter of level 1 is Quick Paws (114)
    d.encounter(true);
    assertEquals(114, scene().state);
    // Pressing 5 as many times as rewardAmount(2, 1) gives completes the encounter.
    for (int i = 0; i < MiniGame.rewardAmount(2, 1); i++) {
      d.press(Canvas.KEY_NUM5);
    }
    assertEquals(31, d.game.screenId);
    assertTrue(java.util.Arrays.asList((String[]) GameDriver.get(d.game.scroller, "lines")).contains("New in the gallery:"));
    // Bit 0x10000 of slot 22 marks the entry as unlocked.
    assertTrue((d.game.progressData[22] & 0x10000) != 0);
    // A newly built screen reads slot 3 as 1, so the progress was stored and not only held in
    // memory.
    assertEquals(1, new GameScreen2().progressData[3]);
    d.press(GameDriver.CENTRE);
    assertEquals(100, scene().state);
  }

  @Test
  public void encounterLostCostsHealth() {
    d.toMenu();
    d.startLevel();
    d.game.progressData[22] = 3; // Treat Catch (113), lost by waiting
    d.encounter(true);
    assertEquals(113, scene().state);
    // 401 frames without input let the encounter run out.
    d.frames(401);
    assertEquals(31, d.game.screenId);
    assertEquals(107, GameDriver.field(d.game, "selectTarget"));
    d.press(GameDriver.CENTRE);
    // A lost encounter takes the same 16 health, 100 down to 84.
    assertEquals(84, sceneInt("health"));
  }

  @Test
  public void encounterRefusedWalksOn() {
    d.toMenu();
    d.startLevel();
    d.encounter(false);
    assertEquals(1, sceneInt("phase"));
    assertEquals(100, scene().state);
    assertEquals(12, d.game.screenId);
  }

  @Test
  public void pauseResumesOrSavesTheRun() {
    d.toMenu();
    d.startLevel();
    d.frames(20);
    d.press(GameDriver.SOFT_RIGHT);
    assertEquals(18, d.game.screenId);
    d.press(GameDriver.SOFT_RIGHT);
    assertEquals(12, d.game.screenId);
    // Right soft key pauses again and the left one saves and quits, leaving slots 3 and 4 at 1.
    d.press(GameDriver.SOFT_RIGHT);
    d.press(GameDriver.SOFT_LEFT);
    d.until(7, 20);
    assertEquals(7, d.game.screenId);
    assertEquals(1, d.game.progressData[3]);
    assertEquals(1, d.game.progressData[4]);
  }

  @Test
  public void continueResumesTheLastLevelAndReplaysAnEarlierOne() {
    // Seeds a saved run: slot 3 flags it, slot 4 is the level, slot 5 the health and slot 7 the
    // score.
    d.game.progressData[3] = 1;
    d.game.progressData[4] = 3;
    d.game.progressData[5] = 70;
    d.game.progressData[7] = 4321;
    d.toMenu();
    d.menuRow(1);
    d.until(32, 20);
    // Index 2 is level 3, the saved level.
    assertEquals(2, GameDriver.field(d.game, "selectedIndex"));
    d.press(GameDriver.CENTRE);
    d.until(12, 20);
    assertEquals(3, sceneInt("level"));
    assertEquals(70, sceneInt("health"));
    assertEquals(4321, scene().getScore());
    d.press(GameDriver.SOFT_RIGHT);
    d.press(GameDriver.SOFT_LEFT); // save and quit
    d.until(7, 20);
    d.menuRow(1);
    d.until(32, 20);
    // Two steps up move from index 2 to index 0, level 1.
    d.press(d.action(Canvas.UP));
    d.press(d.action(Canvas.UP));
    d.press(GameDriver.CENTRE);
    d.until(12, 20);
    assertEquals(1, sceneInt("level"));
    d.frames(40);
    d.press(GameDriver.CENTRE);
    d.walkTo(101);
    d.press(GameDriver.CENTRE);
    d.until(32, 20);
    assertEquals(32, d.game.screenId);
    // Replaying level 1 leaves the saved level at 3.
    assertEquals(3, d.game.progressData[4]);
    d.press(GameDriver.SOFT_RIGHT);
    d.until(7, 20);
    assertEquals(7, d.game.screenId);
  }

  @Test
  public void passingLevelTenWinsTheRunAndAHighScoreIsNamed() {
    d.game.progressData[3] = 1;
    d.game.progressData[4] = 10;
    d.game.progressData[5] = 100;
    d.game.progressData[7] = 20000;
    d.toMenu();
    d.menuRow(1);
    d.until(32, 20);
    d.press(GameDriver.CENTRE);
    d.until(12, 20);
    d.frames(40);
    d.press(GameDriver.CENTRE);
    d.walkTo(101);
    d.frames(5);
    d.press(GameDriver.CENTRE);
    assertEquals(103, scene().state);
    d.press(GameDriver.CENTRE);
    d.until(19, 20);
    assertEquals(19, d.game.screenId);
    // The name has five slots; moving left twice from slot 1 passes slot 0 and wraps to slot 4.
    d.press(d.action(Canvas.UP)); // A -> B
    d.press(d.action(Canvas.RIGHT));
    d.press(d.action(Canvas.DOWN)); // space -> Z
    d.press(d.action(Canvas.LEFT));
    d.press(d.action(Canvas.LEFT)); // wraps to the last slot
    assertEquals(4, d.game.cursorIndex);
    d.press(GameDriver.CENTRE);
    assertEquals(15, d.game.screenId);
    assertEquals(0, GameDriver.field(d.game, "highlightRow"));
    assertEquals("BZ   ", d.game.nameAt(0, 0));
    assertTrue(d.game.scoreAt(0, 0) >= 20000);
    // The old top score of 10000 moved down to row 1.
    assertEquals(10000, d.game.scoreAt(1, 0));
    // A restart finds the new row and no saved run.
    d.newGame();
    assertEquals("BZ   ", d.game.nameAt(0, 0));
    assertEquals(0, d.game.progressData[3]);
  }
}
