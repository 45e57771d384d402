/*
 * Checks play by planting boards through Game, pressing keys and comparing the grid before and
 * after. CUT lists, for layouts 2 to 5, the cells the cursor must never enter, and isCut looks a
 * cell up in that list. Tests run in name order, so the quit test, whose name sorts last, ends the
 * MIDlet after the rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: a line clears, a swap back, the cursor in each layout, the bomb; help and about; exit (which quits, so it comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  @Test
  public void lineOfThreeClearsAndGemsFallAndRefill() {
    Game.start();
    Game.newLevel(1, 1);
    int[][] board = Game.board();
    Game.setGrid(board);
    Game.playerMove(3);
    Game.await("a clear", () -> Game.integer("clearCountTotal") > 0);
    Game.awaitSettled();
    int[][] grid = Game.grid();
    // row 1, x 5 to 7 cleared: the gems above fell in, new ones filled row 0
    assertEquals(board[5][0], grid[5][1]);
    assertEquals(board[6][0], grid[6][1]);
    assertEquals(board[7][1], grid[7][1]);
    for (int x = 0; x < 8; ++x) {
      // After refilling, every cell holds a kind from 1 to 6, so no hole is left.
      for (int y = 0; y < 8; ++y) assertTrue("filled " + x + "," + y, grid[x][y] >= 1 && grid[x][y] <= 6);
    }
    Game.toMenu();
  }

  @Test
  public void nothingLinedUpSwapsBack() {
    Game.newLevel(1, 1);
    int[][] board = Game.board();
    Game.setGrid(board);
    Game.setCursor(0, 5);
    Game.press(Game.SELECT);
    assertTrue(Game.bool("tileSelected"));
    // Calls keyPressed directly, because press would wait for the board to settle and the swap
    // back would already be over.
    Game.canvas.keyPressed(Game.RIGHT);
    Game.await("the swap back", () -> Game.bool("swappingBack"));
    Game.awaitSettled();
    assertArrayEquals(board, Game.grid());
    assertFalse(Game.bool("tileSelected"));
    Game.toMenu();
  }

  // cut cells of layouts 2 to 5
  static final int[][][] CUT = {
    {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {6, 0}, {6, 1}, {7, 0}, {7, 1}},
    {{3, 6}, {3, 7}, {4, 6}, {4, 7}},
    {{6, 0}, {7, 0}, {7, 1}, {0, 6}, {0, 7}, {1, 7}},
    {{0, 6}, {0, 7}, {7, 6}, {7, 7}, {1, 7}, {6, 7}}};

  /**
   * Layout 1 has no cut cells, so the table starts at layout 2.
   */
  static boolean isCut(int layout, int x, int y) {
    for (int i = 0; i < CUT[layout - 2].length; ++i) {
      if (CUT[layout - 2][i][0] == x && CUT[layout - 2][i][1] == y) return true;
    }
    return false;
  }

  @Test
  public void cursorStaysOutOfTheCutCorners() {
    Game.newLevel(1, 1);
    int[][] steps = {{Game.UP, 0, -1}, {Game.DOWN, 0, 1}, {Game.LEFT, -1, 0}, {Game.RIGHT, 1, 0}};
    for (int layout = 2; layout <= 5; ++layout) {
      Game.canvas.layoutType = layout;
      // from every cell beside a cut cell, a step towards it
      for (int c = 0; c < CUT[layout - 2].length; ++c) {
        for (int s = 0; s < steps.length; ++s) {
          // Starts one step away from the cut cell, so the step would land on it. For example,
          // layout 3's cut (3,6) with DOWN starts at (3,5), and the cursor must stay there.
          int x = CUT[layout - 2][c][0] - steps[s][1];
          int y = CUT[layout - 2][c][1] - steps[s][2];
          // Starting cells that fall off the grid or are themselves cut are skipped; for example,
          // layout 2's (0,0) with UP would start at (0,1), which is cut.
          if (x < 0 || x > 7 || y < 0 || y > 7 || isCut(layout, x, y)) continue;
          Game.setCursor(x, y);
          Game.press(steps[s][0]);
          String at = "layout " + layout + " from " + x + "," + y + " key " + steps[s][0];
          assertEquals(at, x, Game.integer("cursorX"));
          assertEquals(at, y, Game.integer("cursorY"));
        }
      }
    }
    Game.toMenu();
  }

  @Test
  public void bombClearsKind2OnceALevel() {
    Game.start();
    Game.newLevel(1, 1);
    // These five kinds leave out 2, so the planted 2 at (0,7) is the only gem the bomb can clear.
    int[][] board = Game.board(1, 3, 4, 5, 6);
    board[0][7] = 2;
    Game.setGrid(board);
    assertEquals(1, Game.integer("bombCount"));
    Game.press(Game.BOMB);
    int[][] grid = Game.grid();
    assertEquals(0, Game.integer("bombCount"));
    // the 2 at the bottom of column 0 is gone, the column fell by one
    for (int y = 1; y < 8; ++y) assertEquals("row " + y, board[0][y - 1], grid[0][y]);
    // A fresh 2 at the top checks that the spent bomb leaves the grid unchanged.
    grid[0][0] = 2;
    Game.setGrid(grid);
    Game.press(Game.BOMB);
    assertArrayEquals("no second bomb", grid, Game.grid());
    Game.toMenu();
  }

  @Test
  public void helpScrollsAndAboutGoesBack() {
    Game.openMenuItem(2);
    Game.awaitState(4);
    int[] keys = {Game.DOWN, Canvas.KEY_NUM8, Game.UP, Canvas.KEY_NUM2, Game.UP};
    // UP at index 0 stays at 0: unlike the menus, help scrolling does not wrap.
    int[] scroll = {1, 2, 1, 0, 0};
    for (int i = 0; i < keys.length; ++i) {
      Game.press(keys[i]);
      assertEquals("after key " + keys[i], scroll[i], Game.integer("scrollIndex"));
    }
    Game.pressAndExpect(Game.RIGHT_SOFT, 102);
    Game.openMenuItem(3);
    Game.awaitState(5);
    Game.pressAndExpect(Game.RIGHT_SOFT, 102);
  }

  @Test
  public void quitShowsTheExitLogoThatGoesBackOrOnToTheLastLogo() {
    Vector messages = Game.hostMessages();
    Game.openMenuItem(6);
    Game.awaitState(98);
    Game.pressAndExpect(Game.RIGHT_SOFT, 102);
    Game.openMenuItem(6);
    Game.awaitState(98);
    Game.press(Game.LEFT_SOFT);
    // The first left soft on the exit logo only moves to logo 1; the second leads to the host
    // request and the quit.
    assertEquals(1, Game.integer("logoIndex"));
    Game.press(Game.LEFT_SOFT);
    Game.expectPortalRequestAndQuit(messages);
  }
}
