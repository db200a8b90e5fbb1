/*
 * Drives a fresh game per test through GameDriver, pressing keys frame by frame and checking
 * screenId, the cursor and private menu fields read by reflection. Screen 34's eight encounters
 * lead to the sound question on screen 5, answering it leads to the title on 6 and the menu on 7,
 * and menu rows open high scores 15, gallery 30, about 8 and help 10, while New game goes to
 * screen 12 or first to the question on 27.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sound question, the main menu and the screens it opens. */
public class MenuTest {
  GameDriver d;

  @Before
  public void freshGame() throws Exception {
    // Each test starts with no record store, so no saved run, sound choice or score change carries
    // over.
    d = GameDriver.fresh();
  }

  @Test
  public void soundQuestionYesPlaysTheTitleTuneThenTheMenuOpens() {
    // Eight presses step past the showcase encounters to the sound question.
    for (int i = 0; i < 8; i++) {
      d.press(GameDriver.SOFT_LEFT);
    }
    assertEquals(5, d.game.screenId);
    d.press(GameDriver.SOFT_LEFT);
    d.until(6, 20);
    assertNotNull(d.game.activeMidi);
    // The title stays at least 45 frames and gives way to the menu within ten more.
    d.frames(45);
    assertEquals(6, d.game.screenId);
    d.frames(10);
    assertEquals(7, d.game.screenId);
  }

  @Test
  public void aQuestionLongerThanTheScreenScrollsALineAPress() throws Exception {
    for (int i = 0; i < 8; i++) {
      d.press(GameDriver.SOFT_LEFT);
    }
    // The help text stands in for a question that does not fit.
    java.lang.reflect.Field lines = GameScreen2.class.getDeclaredField("menuLines");
    lines.setAccessible(true);
    lines.set(d.game, d.game.wrapText(101, d.game.screenWidth, 16));
    // Held for three frames, DOWN still moves one line, since a move needs a new press.
    d.hold(d.action(Canvas.DOWN), 3);
    assertEquals(1, d.game.cursorIndex);
    d.hold(d.action(Canvas.DOWN), 3);
    d.hold(d.action(Canvas.UP), 3);
    assertEquals(1, d.game.cursorIndex);
  }

  @Test
  public void soundQuestionNoLeavesMusicOff() {
    d.toMenu();
    assertEquals(7, d.game.screenId);
    assertNull(d.game.activeMidi);
  }

  @Test
  public void menuRowsMoveAndOpenTheirScreens() {
    d.toMenu();
    // Screens opened by rows 1 to 5; -1 marks the sound row, which toggles instead of opening a
    // screen.
    int[] screens = {15, 30, -1, 8, 10};
    for (int row = 1; row <= 5; row++) {
      if (screens[row - 1] == -1) {
        continue;
      }
      d.menuRow(row);
      d.until(screens[row - 1], 20);
      assertEquals(screens[row - 1], d.game.screenId);
      d.press(GameDriver.SOFT_RIGHT);
      d.until(7, 20);
      assertEquals(7, d.game.screenId);
      // Coming back, the row that was chosen is selected again.
      assertEquals(row, GameDriver.field(d.game, "selectedIndex"));
    }
  }

  @Test
  public void longRowScrollsWhileSelected() {
    // A saved-run flag with saved data adds Continue as row 1, the row whose text scrolls here.
    d.game.progressData[3] = 1;
    d.game.progressData[4] = 1;
    d.toMenu();
    d.press(d.action(Canvas.UP));
    d.press(d.action(Canvas.DOWN));
    assertEquals(1, GameDriver.field(d.game, "selectedIndex"));
    d.frames(30);
    // A negative offset means the row's text has moved left; leaving the row puts it back at 0.
    assertTrue(GameDriver.field(d.game, "scrollOffset") < 0);
    d.press(d.action(Canvas.DOWN));
    assertEquals(0, GameDriver.field(d.game, "scrollOffset"));
  }

  @Test
  public void soundRowTogglesMusicAndItsLabel() {
    d.toMenu();
    d.menuRow(3);
    // Read once: the same array is checked after the toggle, so the label is rewritten in place.
    String[] rows = (String[]) GameDriver.get(d.game, "rowTexts");
    // The sound question was answered No, so this first press turns sound on and starts a tune.
    assertEquals("Sound On", rows[3]);
    assertNotNull(d.game.activeMidi);
    d.press(GameDriver.CENTRE);
    assertEquals("Sound Off", rows[3]);
    assertNull(d.game.activeMidi);
  }

  @Test
  public void highScoresAreSeededAndOpeningThemAddsNothing() {
    d.toMenu();
    d.menuRow(1);
    d.until(15, 20);
    assertEquals("REX  ", d.game.nameAt(0, 0));
    assertEquals(10000, d.game.scoreAt(0, 0));
    assertEquals(3000, d.game.scoreAt(7, 0));
    assertEquals("ROCKY", d.game.nameAt(7, 0));
    // -1 means no row is marked, since opening the table adds no entry.
    assertEquals(-1, GameDriver.field(d.game, "highlightRow"));
  }

  @Test
  public void galleryMovesWithinItsTwentyEntries() {
    d.game.progressData[23] |= 0x10000;
    d.toMenu();
    d.menuRow(2);
    d.until(30, 20);
    // Left at the first entry stays at 0, and 25 presses of key 6 stop at the last entry, 19.
    d.press(d.action(Canvas.LEFT));
    assertEquals(0, d.game.cursorIndex);
    d.press(d.action(Canvas.RIGHT));
    assertEquals(1, d.game.cursorIndex);
    for (int i = 0; i < 25; i++) {
      d.press(Canvas.KEY_NUM6);
    }
    assertEquals(19, d.game.cursorIndex);
    // Gallery names are strings 120 to 139.
    assertEquals("Crystal Crown", d.game.stringAt(120 + d.game.cursorIndex));
  }

  @Test
  public void aboutAndHelpScrollTheirText() {
    d.toMenu();
    for (int row = 4; row <= 5; row++) {
      d.menuRow(row);
      d.until(row == 4 ? 8 : 10, 20);
      // Sixty frames of held RIGHT scroll the text on; 200 frames of UP scroll it all the way
      // back.
      d.hold(d.action(Canvas.RIGHT), 60);
      assertTrue(GameDriver.field(d.game.scroller, "topLine") > 0);
      d.hold(d.action(Canvas.UP), 200);
      assertEquals(0, GameDriver.field(d.game.scroller, "topLine"));
      d.press(GameDriver.SOFT_RIGHT);
      d.until(7, 20);
    }
  }

  @Test
  public void oneLineTextNarrowerThanItsBoxIsDrawn() {
    TextScroller line = new TextScroller(d.game);
    line.width = 176;
    line.setText(d.game.stringAt(1));
    Image image = Image.createImage(176, 40);
    // The image starts filled black, the default colour, so any non-black pixel was drawn by the
    // scroller.
    image.getGraphics().fillRect(0, 0, 176, 40);
    line.paint(image.getGraphics());
    int[] rgb = new int[176 * 40];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 40);
    int drawn = 0;
    for (int i = 0; i < rgb.length; i++) {
      drawn += (rgb[i] & 0xFFFFFF) != 0 ? 1 : 0;
    }
    assertTrue(drawn > 0);
  }

  @Test
  public void newGameAsksFirstWhenARunIsSaved() {
    // The saved-run flag and saved data make New game ask first.
    d.game.progressData[3] = 1;
    d.game.progressData[4] = 2;
    d.toMenu();
    d.menuRow(0);
    assertEquals(27, d.game.screenId);
    // No goes back to the menu and keeps the saved run.
    d.press(GameDriver.SOFT_RIGHT);
    assertEquals(7, d.game.screenId);
    assertEquals(1, d.game.progressData[3]);
    d.menuRow(0);
    // Yes clears the flag and starts again from level 1.
    d.press(GameDriver.SOFT_LEFT);
    d.until(12, 20);
    assertEquals(0, d.game.progressData[3]);
    assertEquals(1, GameDriver.field(d.game.scene, "level"));
  }

  @Test
  public void newGameWithoutASavedRunStartsLevelOne() {
    d.toMenu();
    d.menuRow(0);
    d.until(12, 20);
    assertEquals(12, d.game.screenId);
    // The new level's scene starts in state 100.
    assertEquals(100, d.game.scene.state);
  }
}
