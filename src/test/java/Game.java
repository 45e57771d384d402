import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Runs the MIDlet as the host does (MicroEmulator's Headless, in this JVM) and plays it through its keys. */
class Game {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, BOMB = Canvas.KEY_NUM0;

  /**
   * One MIDlet per JVM, shared by every test class; each test starts from the screen the previous
   * one left.
   */
  static GameCanvas canvas;

  /** Starts the MIDlet once for the test class and waits for the main menu. */
  static GameCanvas start() {
    if (canvas == null) {
      Headless.main(new String[] {"--usesystemclassloader", "mainMIDP"});
      await("the canvas is shown", () -> mainMIDP.instance != null
          && Display.getDisplay(mainMIDP.instance).getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) Display.getDisplay(mainMIDP.instance).getCurrent();
    }
    awaitState(102);
    return canvas;
  }

  static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting until " + what + "; state " + canvas.state + ", turn " + integer("turnPhase"));
      pause(2);
    }
  }

  static void awaitState(int state) {
    await("state " + state, () -> canvas.state == state);
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** The board is still while nothing clears, falls, swaps or swaps back, and the computer is not playing. */
  static boolean settled() {
    return !bool("clearing") && !bool("falling") && !bool("swapping") && !bool("swappingBack")
        && (canvas.gameMode < 3 || canvas.state != 103 || integer("turnPhase") != 2);
  }

  /** Waits until the board has stayed still for a few frames: within a frame it can look still between two steps. */
  static void awaitSettled() {
    final long[] stillSince = {System.currentTimeMillis()};
    await("the board settles", () -> {
      long now = System.currentTimeMillis();
      if (!settled()) stillSince[0] = now;
      // 100 ms still is about six frames at 60 a second.
      return now - stillSince[0] >= 100;
    });
  }

  /** Presses a key, as a player would, once the board has settled (the game drops keys before). */
  static void press(int key) {
    awaitSettled();
    canvas.keyPressed(key);
    // keyCode keeps the key until the game takes it; wait up to 500 ms for that, so the settle
    // check below sees its effect.
    long end = System.currentTimeMillis() + 500;
    while (integer("keyCode") == key && System.currentTimeMillis() < end) pause(1);
    awaitSettled();
  }

  static void pressAndExpect(int key, int state) {
    press(key);
    awaitState(state);
  }

  /** Moves over the main menu to the item and opens it. */
  static void openMenuItem(int item) {
    start();
    while (integer("menuIndex") != item) press(DOWN);
    press(SELECT);
  }

  /** Starts a new game from the main menu and plays its first level in this mode and layout. */
  static void newLevel(int mode, int layout) {
    openMenuItem(0);
    awaitState(111);
    pressAndExpect(LEFT_SOFT, 106);
    canvas.gameMode = mode;
    canvas.layoutType = layout;
    pressAndExpect(SELECT, 103);
    pause(100);
  }

  /** From play, through the pause menu, back to the main menu. */
  static void toMenu() {
    pressAndExpect(LEFT_SOFT, 7);
    while (integer("pauseIndex") != 3) press(DOWN);
    pressAndExpect(SELECT, 99);
    pressAndExpect(LEFT_SOFT, 102);
  }

  /** A board where no two neighbours, nor two gems one apart, are alike: no line and no move. */
  static int[][] board(int... kinds) {
    int[][] grid = new int[8][8];
    for (int x = 0; x < 8; ++x) {
      // Across, the index mod 5 differs by 1, down by 2, one gem apart by 2 or 4, so five distinct
      // kinds never match; row 0 reads 1,2,3,5,6,1,2,3.
      for (int y = 0; y < 8; ++y) grid[x][y] = kinds[(x + 2 * y) % 5];
    }
    return grid;
  }

  static int[][] board() {
    // Kind 4 is left out, so the only 4s are those a test places.
    return board(1, 2, 3, 5, 6);
  }

  /** The base board, with the one move the computer finds first: (0,3) to the right lines up column 0. */
  static int[][] boardWithComputerMove(int kind) {
    int[][] grid = board();
    grid[0][1] = grid[0][2] = grid[1][3] = kind;
    return grid;
  }

  static void setGrid(int[][] grid) {
    // Copies into the live rows, which the game keeps referring to.
    int[][] live = (int[][]) get("grid");
    for (int x = 0; x < 8; ++x) System.arraycopy(grid[x], 0, live[x], 0, 8);
  }

  static int[][] grid() {
    int[][] live = (int[][]) get("grid");
    int[][] copy = new int[8][];
    // Deep copy, so later play does not change what a test compares.
    for (int x = 0; x < 8; ++x) copy[x] = (int[]) live[x].clone();
    return copy;
  }

  /**
   * Clears the selection first, so the next select picks a gem instead of swapping.
   */
  static void setCursor(int x, int y) {
    set("tileSelected", false);
    set("cursorX", x);
    set("cursorY", y);
  }

  /** The player lines up three gems of this kind in row 1, x 5 to 7: picks (7,0) and moves it down. */
  static void playerMove(int kind) {
    int[][] live = (int[][]) get("grid");
    live[5][1] = live[6][1] = live[7][0] = kind;
    setCursor(7, 0);
    press(SELECT);
    press(DOWN);
  }

  static void setAllMarkers(int marker) {
    int[][] markers = (int[][]) get("markers");
    for (int x = 0; x < 8; ++x) {
      for (int y = 0; y < 8; ++y) markers[x][y] = marker;
    }
  }

  /** What the host shows the user from now on, such as the address of a platformRequest. */
  static Vector hostMessages() {
    final Vector messages = new Vector();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        messages.addElement(text);
      }
    });
    return messages;
  }

  /** The game asked the host to open the portal address, then quit. */
  static void expectPortalRequestAndQuit(Vector messages) {
    await("the host is asked for the portal", () -> messages.size() > 0);
    assertTrue(String.valueOf(messages.elementAt(0)).endsWith("http://portal.example/gamecms/go/jpgd"));
    // After this the MIDlet is gone, so a test that calls it must run last.
    await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != mainMIDP.instance);
  }

  static void expectResult(int result) {
    awaitState(105);
    assertEquals(result, integer("levelResult"));
  }

  static Object get(String name) {
    try {
      return field(GameCanvas.class, name).get(canvas);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * An int field comes back boxed as Integer; set unwraps a boxed value the same way.
   */
  static int integer(String name) {
    return ((Integer) get(name)).intValue();
  }

  static boolean bool(String name) {
    return ((Boolean) get(name)).booleanValue();
  }

  static void set(String name, Object value) {
    try {
      field(GameCanvas.class, name).set(canvas, value);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  static Field field(Class type, String name) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    }
  }
}
