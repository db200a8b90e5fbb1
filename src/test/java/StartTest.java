import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The host starting, hiding, resuming and ending the game. */
public class StartTest {
  @Test
  public void startRunsTheLogoAndLoadingIntoTheShowcase() throws Exception {
    GameDriver.bootPhone();
    GameScreen2 g = GameDriver.started;
    assertTrue(g.started);
    assertEquals(34, g.screenId);
    assertEquals(176, g.screenWidth);
    assertEquals(10, g.lineHeight);
    assertEquals("New Game", g.stringAt(3));
    assertEquals(0xFFFFFF, g.outlineColor);
    assertEquals(110, g.scene.state);
    // destroyApp ended the loop and released the music.
    assertNull(g.loopThread);
    assertNull(g.activeMidi);
  }

  @Test
  public void hidingPausesTheLevelAndStopsTheTuneThatResumePlaysAgain() throws Exception {
    GameDriver d = new GameDriver();
    d.toMenu();
    d.menuRow(3); // Sound: on
    d.startLevel();
    d.frames(5);
    MidiPlayer tune = d.game.activeMidi;
    assertNotNull(tune);
    Player stopped = (Player) GameDriver.get(tune, "player");
    d.game.hideNotify();
    assertEquals(18, d.game.screenId);
    assertNull(GameDriver.get(tune, "player"));
    assertEquals(Player.CLOSED, stopped.getState());
    assertEquals(tune, d.game.activeMidi);
    d.game.startOrResume(false);
    assertNotNull(GameDriver.get(tune, "player"));
    d.press(GameDriver.SOFT_RIGHT);
    assertEquals(12, d.game.screenId);
  }

  @Test
  public void aTuneStoppedByHidingGivesWayToTheNextTune() throws Exception {
    GameDriver d = new GameDriver();
    d.toMenu();
    d.menuRow(3); // Sound: on, the menu tune plays
    MidiPlayer tune = d.game.activeMidi;
    // Hidden and shown again without a pause, so the menu tune stays stopped.
    d.game.hideNotify();
    d.startLevel();
    assertEquals(12, d.game.screenId);
    assertNotSame(tune, d.game.activeMidi);
    assertNotNull(GameDriver.get(d.game.activeMidi, "player"));
  }

  @Test
  public void exitRowEndsTheMidlet() throws Exception {
    GameDriver d = new GameDriver();
    d.game.loopThread = new Thread();
    d.toMenu();
    d.menuRow(6);
    assertTrue(d.game.exitRequested);
    assertNull(d.game.loopThread);
    assertFalse(d.game.screenId == 8);
    // The host has ended the MIDlet: the next test starts the phone again.
    GameDriver.midlet = null;
  }
}
