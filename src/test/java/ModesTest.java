/*
 * Plays levels of each of the four modes to a win and to a loss, reading and writing the canvas's
 * private fields through Game. Each test starts a level with newLevel, plants a board and a player
 * move, and waits for the result state. It then either goes on with nextLevel or returns to the
 * main menu, so the next test can start from there. The mode 3 and 4 tests also plant a move for
 * the computer, so its turn can be predicted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each mode's win and loss, the computer's moves, the level result and the end after level 20. */
public class ModesTest {

  /**
   * 60 frames times 117, so at the 60 frames a second the first test checks, the limit is 117
   * seconds.
   */
  static final int TIME_UP = 60 * 117;

  static int[][] markers() {
    return (int[][]) Game.get("markers");
  }

  /** From the result of a won level, select goes on to the next level, played in this mode and layout 1. */
  static void nextLevel(int mode) {
    Game.pressAndExpect(Game.SELECT, 106);
    Game.canvas.gameMode = mode;
    Game.canvas.layoutType = 1;
    Game.pressAndExpect(Game.SELECT, 103);
    Game.pause(100);
  }

  static void loseOnTime() {
    // Puts the timer 30 frames short of the limit so the running game reaches it by itself, then
    // waits for result 2.
    Game.set("playTimer", Integer.valueOf(TIME_UP - 30));
    Game.expectResult(2);
    Game.pressAndExpect(Game.SELECT, 102);
  }

  @Test
  public void timeModeWinsWhenEveryCellIsRed() {
    Game.newLevel(1, 1);
    int timer = Game.integer("playTimer");
    // Samples the timer a second apart; the wide bounds only check it advances at roughly frame
    // rate.
    Game.pause(1000);
    timer = Game.integer("playTimer") - timer;
    assertTrue("60 frames a second, counted " + timer, timer > 10 && timer < 100);
    Game.setGrid(Game.board());
    Game.setAllMarkers(10);
    // Every cell but the three the player's line will clear already has marker 10, so that clear
    // is what completes the board.
    markers()[5][1] = markers()[6][1] = markers()[7][1] = 0;
    Game.playerMove(3);
    Game.expectResult(1);
    assertEquals(10, markers()[7][1]);
    assertTrue(Game.integer("playTimer") < TIME_UP);
    nextLevel(1);
    loseOnTime();
  }

  @Test
  public void collectModeWinsOnTheTargetOfPinkGems() {
    Game.newLevel(2, 1);
    Game.setGrid(Game.board());
    int target = Game.integer("targetCount");
    // The target lies in 30 to 39; one below it, a single clear of kind 4 reaches it.
    assertTrue("target " + target, target >= 30 && target <= 39);
    Game.set("collectedCount", Integer.valueOf(target - 1));
    Game.playerMove(4);
    Game.expectResult(1);
    nextLevel(2);
    loseOnTime();
  }

  /** Mode 3 with one turn left: the player's move, then the computer's, which it finds itself. */
  static void lastTurnOfMode3(int marker) {
    Game.setGrid(Game.boardWithComputerMove(5));
    Game.setAllMarkers(marker);
    Game.set("turnsLeft", Integer.valueOf(1));
    Game.playerMove(3); // returns once the computer has played too
    // Marker 8 is left where the player cleared and 9 in column 0, rows 1 to 3, where the planted
    // computer move lined up.
    assertEquals(8, markers()[6][1]);
    assertEquals(9, markers()[0][1]);
    assertEquals(9, markers()[0][2]);
    assertEquals(9, markers()[0][3]);
  }

  @Test
  public void mode3ComputerPlaysBlueAndMoreRedWins() {
    Game.newLevel(3, 1);
    int turns = Game.integer("turnsLeft");
    assertTrue("turns " + turns, turns >= 5 && turns <= 8);
    // Starting all cells at 8 gives the player the majority; the second call starts them at 9, so
    // the computer wins and the result is 2.
    lastTurnOfMode3(8);
    Game.expectResult(1);
    assertEquals(0, Game.integer("turnsLeft"));
    nextLevel(3);
    lastTurnOfMode3(9);
    Game.expectResult(2);
    Game.pressAndExpect(Game.SELECT, 102);
  }

  @Test
  public void computerPlaysTheMoveItFindsAndNoCutOutCell() {
    Game.newLevel(3, 1);
    int[][] grid = Game.board();
    // The kind-4 gems at (3,2), (3,4) and (3,5) set up the move the computer is expected to play.
    grid[3][2] = grid[3][4] = grid[3][5] = 4; // (3,2) down lines up column 3
    grid[0][0] = grid[1][1] = grid[1][2] = 4; // a move to (0,0), which the computer passes over first
    Game.setGrid(grid);
    Game.playerMove(3);
    // The 9s in column 3, rows 3 to 5, show the computer played the line in column 3.
    assertEquals(9, markers()[3][3]);
    assertEquals(9, markers()[3][4]);
    assertEquals(9, markers()[3][5]);
    Game.toMenu();
    Game.newLevel(3, 3);
    grid = Game.board();
    grid[3][4] = grid[3][5] = grid[2][6] = 4; // (2,6) to the right would line up column 3, but (3,6) is cut out
    grid[5][3] = grid[5][4] = grid[5][6] = 4; // (5,6) up lines up column 5
    Game.setGrid(grid);
    Game.playerMove(3);
    // The computer did not use (2,6): the gem there is unchanged and it has no marker. A 9
    // elsewhere still proves the computer made some move.
    assertEquals(4, Game.grid()[2][6]);
    assertEquals(0, markers()[2][6]);
    boolean played = false;
    for (int x = 0; x < 8; ++x) {
      for (int y = 0; y < 8; ++y) played |= markers()[x][y] == 9;
    }
    assertTrue("the computer played elsewhere", played);
    Game.toMenu();
  }

  @Test
  public void mode4FirstToTheTargetOfPinkGemsWins() {
    Game.newLevel(4, 1);
    Game.setGrid(Game.board());
    // The player's score is one below the target, so a single clear of kind 4 wins.
    Game.set("playerScore", Integer.valueOf(Game.integer("targetCount") - 1));
    Game.playerMove(4);
    Game.expectResult(1);
    nextLevel(4);
    Game.setGrid(Game.boardWithComputerMove(4));
    Game.set("computerScore", Integer.valueOf(Game.integer("targetCount") - 1));
    Game.playerMove(3);
    // The planted computer move clears column 0 and lifts its score from one below the target to
    // at least the target.
    Game.await("the computer's move clears column 0", () -> Game.integer("computerScore") >= Game.integer("targetCount"));
    Game.expectResult(2);
    Game.pressAndExpect(Game.SELECT, 102);
  }

  @Test
  public void winGoesToTheNextLevelAndLevel20EndsTheGame() {
    GameCanvas canvas = Game.start();
    Game.newLevel(1, 1);
    Game.setAllMarkers(10);
    Game.expectResult(1);
    Game.pressAndExpect(Game.SELECT, 106);
    assertEquals(2, canvas.levelNumber);
    // The table is indexed by mode minus 1 and layout minus 1.
    assertTrue(canvas.levelPlayed[canvas.gameMode - 1][canvas.layoutType - 1] == 1);
    canvas.gameMode = 1;
    Game.pressAndExpect(Game.SELECT, 103);
    Game.pause(100);
    // With level 20 and every mode and layout marked as played, a win moves on to level 21, the
    // end of the game.
    canvas.levelNumber = 20;
    for (int m = 0; m < 4; ++m) {
      for (int l = 0; l < 5; ++l) canvas.levelPlayed[m][l] = 1;
    }
    Game.setAllMarkers(10);
    Game.expectResult(1);
    Game.pressAndExpect(Game.SELECT, 106);
    assertEquals("游戏结束", 21, canvas.levelNumber);
    Game.pressAndExpect(Game.SELECT, 102);
  }
}
