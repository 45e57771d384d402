/*
 * Drives the running MIDlet through Game's key helpers and checks the main menu: the launch,
 * moving with wrap-around, each item's screen and the way back, and the item that hands off to the
 * host. Tests run in name order, so the one that quits comes last after the others have shared the
 * one started MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, more games (which quits, so it comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @Test
  public void launchShowsTheMainMenu() {
    GameCanvas canvas = Game.start();
    assertSame(canvas, Display.getDisplay(mainMIDP.instance).getCurrent());
    assertEquals(102, canvas.state);
    assertTrue("images loaded", Game.get("menuBgImage") != null && Game.get("pauseImage") != null);
  }

  @Test
  public void menuMovesWrapsAndOpensEachItem() {
    Game.start();
    // Each pair is a key and the menu index expected after it: UP from 0 lands on 6, so the menu
    // wraps over seven items.
    int[][] moves = {{Game.UP, 6}, {Game.DOWN, 0}, {Game.RIGHT, 1}, {Game.LEFT, 0}, {Canvas.KEY_NUM8, 1}, {Canvas.KEY_NUM2, 0}, {Canvas.KEY_NUM6, 1}, {Canvas.KEY_NUM4, 0}};
    for (int i = 0; i < moves.length; ++i) {
      Game.press(moves[i][0]);
      assertEquals("after key " + moves[i][0], moves[i][1], Game.integer("menuIndex"));
    }
    // item, key that opens it, its screen; right soft goes back (continue with no save: select)
    int[][] items = {{0, Game.SELECT, 111}, {1, Canvas.KEY_NUM5, 1}, {2, Game.LEFT_SOFT, 4}, {3, Game.SELECT, 5}, {5, Game.SELECT, 3}, {6, Game.SELECT, 98}};
    for (int i = 0; i < items.length; ++i) {
      Game.awaitState(102);
      while (Game.integer("menuIndex") != items[i][0]) Game.press(Game.DOWN);
      Game.pressAndExpect(items[i][1], items[i][2]);
      Game.pressAndExpect(items[i][2] == 1 ? Game.SELECT : Game.RIGHT_SOFT, 102);
    }
  }

  @Test
  public void moreGamesAsksForThePortalAndQuits() {
    Game.start();
    // The listener must be registered before the item opens, or the host's message would be
    // missed.
    Vector messages = Game.hostMessages();
    Game.openMenuItem(4);
    Game.expectPortalRequestAndQuit(messages);
  }
}
