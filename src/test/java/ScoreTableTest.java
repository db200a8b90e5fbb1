import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of the eight-row table that the end of a run and screen 15 rest on. */
public class ScoreTableTest {
  @Test
  public void aScoreEqualToTheLastRowGetsInAndALowerOneOrNoneDoesNot() throws Exception {
    GameScreen2 g = GameDriver.fresh().game;
    assertEquals(-1, g.addScore(2999, "LOW  ", 0));
    assertEquals(-1, g.addScore(0, "A    ", 0));
    assertEquals(7, g.addScore(3000, "TIE  ", 0));
    assertEquals("TIE  ", g.nameAt(7, 0));
    assertEquals(1, g.addScore(9000, "NEW  ", 0));
    assertEquals("NEW  ", g.nameAt(1, 0));
    assertEquals("JIMMY", g.nameAt(2, 0));
    assertEquals(4000, g.scoreAt(7, 0));
  }
}
