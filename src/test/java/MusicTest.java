/*
 * Checks the music switch and how the canvas behaves when another screen hides it. player reads
 * MusicPlayer's static player field by reflection, and assertPlaying and assertStopped check the
 * enabled flag and the player's state. An interruption is simulated by showing a Form in place of
 * the canvas and then showing the canvas again. Each test leaves the MIDlet on the main menu for
 * the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The pause menu, music on and off, an interruption. */
public class MusicTest {

  static Player player() {
    try {
      // The field is static, so no instance is passed.
      return (Player) Game.field(MusicPlayer.class, "player").get(null);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  static void assertPlaying() {
    assertTrue(MusicPlayer.enabled);
    assertEquals(Player.STARTED, player().getState());
  }

  static void assertStopped(Player was) {
    assertFalse(MusicPlayer.enabled);
    assertNull(player());
    // The caller captures the player before stopping it, because the field is null once the music
    // is off.
    assertEquals(Player.CLOSED, was.getState());
  }

  static void musicOn() {
    // Menu item 5 is the music screen; left soft turns the music on, and right soft turns it off.
    Game.openMenuItem(5);
    Game.pressAndExpect(Game.LEFT_SOFT, 102);
  }

  /** The phone rings: another screen hides the canvas. */
  static void callComesIn() {
    Display.getDisplay(mainMIDP.instance).setCurrent(new Form("来电"));
    Game.awaitState(104);
  }

  static void callEnds() {
    Display.getDisplay(mainMIDP.instance).setCurrent(Game.canvas);
    // Waits on the paused flag rather than a state: the canvas stays in state 104 until a key is
    // pressed.
    Game.await("shown again", () -> !Game.canvas.paused);
  }

  @Test
  public void musicScreenTurnsMusicOnAndOff() {
    Game.start();
    musicOn();
    assertPlaying();
    Player was = player();
    Game.openMenuItem(5);
    Game.pressAndExpect(Game.RIGHT_SOFT, 102);
    assertStopped(was);
  }

  @Test
  public void interruptionPausesAndAnyKeyResumes() {
    GameCanvas canvas = Game.start();
    musicOn();
    // the phone rings on the result of a lost level
    Game.newLevel(1, 1);
    Game.set("playTimer", Integer.valueOf(60 * 117));
    Game.expectResult(2);
    Player was = player();
    callComesIn();
    assertTrue(canvas.paused);
    assertStopped(was);
    callEnds();
    assertEquals(104, canvas.state);
    // Any key leaves state 104 and returns to the result screen, where the music plays again.
    canvas.keyPressed(Game.DOWN);
    Game.awaitState(105);
    assertPlaying();
    Game.pressAndExpect(Game.SELECT, 102);
  }

  @Test
  public void pauseMenuContinuesSetsMusicHelpsAndLeaves() {
    Game.start();
    Game.newLevel(1, 1);
    Game.pressAndExpect(Game.LEFT_SOFT, 7);
    Game.pressAndExpect(Game.SELECT, 103);
    Game.pressAndExpect(Game.LEFT_SOFT, 7);
    Game.press(Game.UP);
    // UP from the first item lands on index 3, so the pause menu wraps over four items.
    assertEquals("wraps", 3, Game.integer("pauseIndex"));
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.pressAndExpect(Game.SELECT, 8);
    Game.pressAndExpect(Game.LEFT_SOFT, 7);
    assertPlaying();
    Game.press(Game.DOWN);
    Game.pressAndExpect(Game.SELECT, 9);
    Game.pressAndExpect(Game.RIGHT_SOFT, 7);
    Game.press(Game.DOWN);
    Player was = player();
    // Opening the leave screen, state 99, stops the music; going back to the pause menu starts it
    // again.
    Game.pressAndExpect(Game.SELECT, 99);
    assertStopped(was);
    Game.pressAndExpect(Game.RIGHT_SOFT, 7);
    assertPlaying();
    Game.pressAndExpect(Game.SELECT, 99);
    // the phone rings while the game asks whether to leave: music stays off, and on after it
    callComesIn();
    callEnds();
    Game.canvas.keyPressed(Game.DOWN);
    Game.awaitState(99);
    // An interruption on the leave screen keeps the music off; going on to the main menu turns it
    // on.
    assertNull(player());
    Game.pressAndExpect(Game.LEFT_SOFT, 102);
    assertPlaying();
  }
}
