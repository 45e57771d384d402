/*
 * Relies on running in name order in one session. First no store exists, so continue shows that
 * there is no save. Then starting a new game writes the store, and finally continue reads it back.
 * Each step depends on the one before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In this order: continue with no save, a new game saves, continue plays the save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

  @Test
  public void continueWithNoSaveShowsNoSaveAndSelectReturnsToMenu() {
    GameCanvas canvas = Game.start();
    Game.openMenuItem(1);
    Game.awaitState(1);
    Game.pause(100);
    // The mode stays 0 because loading found no store and left the canvas untouched.
    assertEquals("没有存档", 0, canvas.gameMode);
    Game.pressAndExpect(Game.SELECT, 102);
  }

  @Test
  public void newGameSavesTheLevelItPicked() {
    GameCanvas canvas = Game.start();
    Game.openMenuItem(0);
    Game.pressAndExpect(Game.RIGHT_SOFT, 102);
    Game.openMenuItem(0);
    Game.pressAndExpect(Game.LEFT_SOFT, 106);
    int mode = canvas.gameMode;
    int layout = canvas.layoutType;
    assertEquals(1, canvas.levelNumber);
    assertTrue("mode " + mode, mode >= 1 && mode <= 4);
    assertTrue("layout " + layout, layout >= 1 && layout <= 5);
    byte[][] played = new byte[4][5];
    // Picking a level marks exactly one cell, at mode minus 1 and layout minus 1.
    played[mode - 1][layout - 1] = 1;
    assertArrayEquals(played, canvas.levelPlayed);
    String[] stores = RecordStore.listRecordStores();
    // listRecordStores returns null when no store exists, and that is counted as zero stores.
    assertEquals("one save", 1, stores == null ? 0 : stores.length);
    Game.pressAndExpect(Game.SELECT, 103);
    Game.toMenu();
  }

  @Test
  public void savedGameContinuesOnTheSavedLevel() {
    GameCanvas canvas = Game.start();
    int mode = canvas.gameMode;
    int layout = canvas.layoutType;
    // Keeps the saved values, then clears the canvas, so the values seen after continuing can only
    // come from the record. levelPlayed gets a new array, so played keeps the old contents.
    byte[][] played = canvas.levelPlayed;
    canvas.levelNumber = 0;
    canvas.gameMode = 0;
    canvas.layoutType = 0;
    canvas.levelPlayed = new byte[4][5];
    Game.openMenuItem(1);
    Game.awaitState(1);
    Game.await("the save is loaded", () -> canvas.gameMode != 0);
    assertEquals(1, canvas.levelNumber);
    assertEquals(mode, canvas.gameMode);
    assertEquals(layout, canvas.layoutType);
    assertArrayEquals(played, canvas.levelPlayed);
    Game.pressAndExpect(Game.SELECT, 103);
    assertEquals(mode, canvas.gameMode);
  }
}
