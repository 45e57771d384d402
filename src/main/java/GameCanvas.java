/*
 * Runs a whole match-three game on one MIDP canvas. The constructor starts a thread whose loop
 * sleeps, advances the board animations, checks the current mode's win or loss rule, handles input
 * for the current `state`, and then repaints. `paint` switches on the same `state` to draw menus,
 * text pages or the board. `keyPressed` only stores the key in `keyCode`, and the loop reads it
 * and usually resets it to 0, so input is acted on in the game thread. Swap, match, clear and
 * refill are chained through the `clearing`, `falling`, `swapping` and `swappingBack` flags
 * together with `animTick`. Hiding the canvas parks the game in state 104 until the next key
 * press.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Game-loop thread started at the end of the constructor; it runs `run()` for the life of the
   * canvas.
   */
  private Thread thread;
  /**
   * A new loader is made each time progress is loaded (state 1) or saved (state 108), and each one
   * is handed this canvas.
   */
  private LevelLoader levelLoader;
  /**
   * Static defaults, replaced by the real canvas size in the constructor once full-screen mode is
   * set.
   */
  private static int screenWidth = 240;
  private static int screenHeight = 320;

  /**
   * The same font draws the text and is also measured by `wrapText`, so changing it changes where
   * lines wrap.
   */
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  // 开场倒计时
  private int introCountdown = 0;

  /**
   * Screen or phase code that both `run()` and `paint()` switch on. 100 is the intro, 107 loads
   * images, 102 is the main menu, 103 is play, 7 is the pause menu, 104 is the hidden screen and
   * 105/106 are the result and level intro.
   */
  public int state = 0;

  /**
   * State captured by `hideNotify`; `keyPressed` restores it when the user leaves state 104.
   */
  private int savedState;

  private boolean needsRedraw = false;

  /**
   * 暂停
   */
  public boolean paused = false;

  /**
   * Static guard so the exit page image is loaded only once before state 98 shows it; `paint`
   * draws nothing in 98 while it is false.
   */
  private static boolean logoLoaded = false;
  /**
   * Page shown in state 98: 0 is the first exit page, 1 is the last page before quitting.
   */
  private int logoIndex = 0;

  /**
   * Every image field is filled by `loadImage` during state 107, and `loadImage` returns null if a
   * resource fails to load.
   */
  private Image musicImage;
  private Image softKeyImage;
  private Image menuBgImage;
  private Image menuUiImage;
  private Image menuUi1Image;
  private Image menuWzImage;
  private Image checkImage;
  private Image resultBgImage;
  private Image gameBgImage;
  private Image uiBarImage;
  private Image uiSideImage;
  private Image pauseImage;
  private Image tileImage;
  private Image frameHorizontalImage;
  private Image frameCornerImage;
  private Image frameVerticalImage;
  private Image bombImage;
  private Image arrowImage;
  private Image digitImage;
  private Image resultTextImage;
  private Image exitLogoImage;
  private Image lastLogoImage;
  /**
   * Blank mutable screen-sized image created in state 107, then drawn tinted behind the help and
   * about text.
   */
  private Image snapshotImage;

  /**
   * Frames spent in play in modes 1 and 2. The limit is 60*117 = 7020 frames, and `paintBoard`
   * draws the time bar `playTimer/65` pixels wide, so the bar reaches 108 px at the limit.
   */
  private int playTimer;
  /**
   * Counts loop passes in state 107. Pass 1 starts music, pass 8 loads the menu images, and pass
   * 16 loads the rest and opens the menu.
   */
  private int levelLoadTick;

  //默认菜单选项
  private int menuIndex = 0;

  /**
   * Pause-menu item, 0..3, wrapping at both ends.
   */
  private int pauseIndex = 0;

  //棋盘位置和尺寸
  private int boardX = 28;
  private int boardY = 65;
  /**
   * The arrays below are sized from this value when the fields are set up, so it must stay 8 for
   * the hard-coded hole coordinates and pixel offsets to line up.
   */
  private int boardSize = 8;
  //游戏盘值
  private int[][] grid = new int[boardSize][boardSize];
  //移动
  private int[][] moveFlags = new int[boardSize][boardSize];
  //匹配标记
  private int[][] matchFlags = new int[boardSize][boardSize];
  //网格图像
  private Image[] gemImages = new Image[boardSize - 1];

  /**
   * Counts animation frames for slides; a slide or refill step ends at 3, after the tile has moved
   * 3*6 = 18 of its 24 px.
   */
  private int animTick;
  /**
   * Frame counter 0..12 for the clear animation; `clearCount/2` picks one of seven 22-px bomb
   * frames.
   */
  private int clearCount;

  /**
   * Cursor cell in grid coordinates; the computer's turn moves it too.
   */
  private int cursorX = 2;
  private int cursorY = 2;
  /**
   * Cell recorded when select is pressed; the next cursor move swaps it with the cursor cell.
   */
  private int selectedX;
  private int selectedY;
  /**
   * Cell chosen by `findHint` as the first half of a useful swap; the computer's turn walks the
   * cursor here.
   */
  private int targetX;
  private int targetY;
  /**
   * True while a cell is picked; moving the cursor then triggers a swap through `trySwap`.
   */
  private boolean tileSelected;

  private boolean clearing;
  private boolean swappingBack;
  private boolean swapping;
  //提示：与右侧交换
  private boolean hintSwapRight;
  //提示：与下方交换
  private boolean hintSwapDown;
  /**
   * Starts true so the first loop passes refill the all-zero grid before any mode logic or play
   * input runs.
   */
  private boolean falling = true;
  /**
   * Set by any key during play. Modes 1 and 3 only claim cells for the player while it is true, so
   * cascades the player did not start claim nothing for them; the computer's turn clears it.
   */
  private boolean playerActed;
  //动画帧
  private int cursorFrame = 0;
  /**
   * Cycles 0..3; `blinkFrame/3` is 1 only on every fourth frame, which makes the side panel blink.
   */
  private int blinkFrame = 0;

  /**
   * 0 means no saved game. Going by the intro texts, 1 is paint the whole board in time, 2 is
   * collect pink gems in time, 3 is most territory against the computer within a set number of
   * moves, and 4 is first to collect the target against the computer.
   */
  public int gameMode = 0;

  /**
   * Board shape 1..5: 1 is the full 8x8 board, and 2..5 each cut out different corner or edge
   * cells.
   */
  public int layoutType = 5;

  //关卡结果：1 胜，2 负
  private int levelResult = 0;

  /**
   * Per-cell marker: 10 for holes and for cells claimed in mode 1, 8 for player claims and 9 for
   * computer claims in mode 3. `paintBoard` chooses the cell background from it.
   */
  private int[][] markers = new int[boardSize][boardSize];
  /**
   * Counts levels played, 1..20; the value 21 means every level has been finished.
   */
  public int levelNumber = 0;
  private boolean levelLoaded;

  /**
   * Set when a matched type-4 gem is scored in modes 2 or 4; the clear step adds one more point
   * and clears it.
   */
  private boolean scoredThisStep;

  //获得的分数
  private int collectedCount = 0;

  //所需分数
  private int targetCount = 0;

  /**
   * Tells the first logic pass of a level to draw a new `targetCount`.
   */
  private boolean targetPending = true;

  /**
   * 0 outside turn-based play, 1 for the player's turn, 2 for the computer's turn.
   */
  private int turnPhase = 0;
  /**
   * Moves remaining in mode 3, drawn as 5..8 when the level starts; it drops by one after each
   * computer turn.
   */
  private int turnsLeft = 0;
  private boolean turnPending = true;
  private int countBlueTiles;
  private int countRedTiles;

  //玩家分数
  private int playerScore = 0;
  //电脑分数
  private int computerScore = 0;
  //回合切换判断变量
  private int clearCountTotal = 0;
  private int lastClearCountTotal = 0;

  //记录最近的提示位置
  private int prevAX = 0;
  private int prevBX = 0;
  private int prevAY = 0;
  private int prevBY = 0;

  private Random random = new Random();
  /**
   * Running tally of marked cells, rebuilt every frame in mode 1 and reset when the scan finishes.
   */
  private int filledCount = 0;
  private int bonusCount = 0;
  /**
   * True when state 108 must pick a new mode and layout; `run()` also sets it when a level ends.
   */
  private boolean needsInit;

  /**
   * `[mode-1][layout-1]` is 1 once that pair has been played. There are 20 pairs, so a run has at
   * most 20 levels.
   */
  public byte[][] levelPlayed = new byte[4][5];

  protected static boolean musicOn;

  //炸弹个数
  private int bombCount = 0;
  /**
   * 10x10 map for the board frame: 2 marks a corner piece, 1 a horizontal edge and 3 a vertical
   * edge; 0 cells draw nothing.
   */
  private int[][] layoutMap;
  /**
   * First text line shown by `drawTextLines`; the help screen's up and down keys change it.
   */
  private int scrollIndex;
  /**
   * Last key stored by `keyPressed`. Each state handler reads it and mostly resets it to 0 so a
   * press is handled once.
   */
  private int keyCode;

  /**
   * Sets up the frame map, switches to full screen, reads the real size, and starts the loop
   * thread in the intro state 100.
   */
  public GameCanvas() {
    this.layoutMap = new int[][] {
      {2, 1, 1, 1, 1, 1, 1, 1, 1, 2},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {3, 0, 0, 0, 0, 0, 0, 0, 0, 3},
      {2, 1, 1, 1, 1, 1, 1, 1, 1, 2} };

    this.scrollIndex = 0;
    this.keyCode = 0;

    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();

    state = 100;

    thread = new Thread(this);
    thread.start();
  }

  /**
   * Builds the resource path `/name.png` (for example "menu_bg" gives "/menu_bg.png"). On an
   * IOException it prints the name and returns null.
   */
  private static Image loadImage(String fileName) {
    Image img = null;
    try {
      img = Image.createImage(new StringBuffer("/").append(fileName).append(".png").toString());
    } catch (IOException ioe) {
      System.out.println(new StringBuffer().append(fileName).append("is creat error").toString());
    }
    return img;
  }

  /**
   * Drops the menu and game image references before the last exit page loads, so their memory can
   * be reclaimed. Gem slot 0 is skipped because it is never loaded.
   */
  private void releaseImages() {
    menuBgImage = null;
    menuUiImage = null;
    menuUi1Image = null;
    menuWzImage = null;
    arrowImage = null;
    checkImage = null;

    for (int i = 1; i <= (gemImages.length - 1); i++) {
      gemImages[i] = null;
    }

    musicImage = null;
    softKeyImage = null;
    gameBgImage = null;
    uiBarImage = null;
    uiSideImage = null;
    tileImage = null;
    frameHorizontalImage = null;
    frameCornerImage = null;
    frameVerticalImage = null;
    digitImage = null;
    resultBgImage = null;
    resultTextImage = null;
    bombImage = null;
    pauseImage = null;
  }

  /**
   * Draws the play screen back to front: background, each cell's tile with its slide or clear
   * animation, masks over hole cells, the frame, the cursor, and the mode's counters.
   */
  private void paintBoard(Graphics g) {
    //板子绘制
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(gameBgImage, 0, 0, 0);

    //板子背景描绘
    for (int i = 0; i < moveFlags.length; ++i) {
      for (int j = 0; j < moveFlags[i].length; ++j) {

        // Clips to one 24-px cell so the cell background drawn next cannot spill over its
        // neighbours.
        g.setClip(boardX + i * 24, boardY + j * 24, 24, 24);
        //板子背景描绘
        g.drawImage(tileImage, boardX + i * 24, boardY + j * 24, 0);
        // `tileImage` is a vertical strip of cell backgrounds. Drawing it 25 px higher in the same
        // clip shows the second frame for markers 8 and 10; drawing it 51 px higher shows the
        // third frame for marker 9.
        if (markers[i][j] == 10 || markers[i][j] == 8) {
          g.drawImage(tileImage, boardX + i * 24, boardY + (j - 1) * 24 - 1, 0);
        } else if (markers[i][j] == 9) {
          g.drawImage(tileImage, boardX + i * 24, boardY + (j - 2) * 24 - 3, 0);
        }
        //方块从相邻格滑入的动画
        if (moveFlags[i][j] == 2) {
          // The gem starts one cell above and moves 6 px per tick. For example, with `animTick` 1
          // it is drawn at `j*24 - 18`.
          drawTile(g, grid[i][j], i * 24, (j - 1) * 24 + animTick * 6);
        } else if (moveFlags[i][j] == 4) {
          drawTile(g, grid[i][j], (i - 1) * 24 + animTick * 6, j * 24);
        } else if (moveFlags[i][j] == 6) {
          drawTile(g, grid[i][j], (i + 1) * 24 - animTick * 6, j * 24);
        } else if (moveFlags[i][j] == 8) {
          drawTile(g, grid[i][j], i * 24, (j + 1) * 24 - animTick * 6);
        //消除动画
        } else if (matchFlags[i][j] != 0) {
          // The bomb strip holds 22-px frames. Shifting it left by `clearCount/2*22` steps through
          // frames 0..6 as `clearCount` runs 0..12.
          g.setClip(boardX + i * 24, boardY + j * 24 + 3, 22, 20);
          g.drawImage(bombImage, boardX + i * 24 - clearCount / 2 * 22, boardY + j
              * 24 + 3, Graphics.TOP | Graphics.LEFT);
        } else if (layoutType == 1) {
          drawTile(g, grid[i][j], i * 24, j * 24);
        } else if (layoutType == 2) {
          drawTile(g, grid[i][j], i * 24, j * 24);
          // The masks are drawn after the gem because `drawTile` clips to the whole board.
          // Repainting the background over hole cells hides any gem that slides across them.
          g.setClip(boardX, boardY, 48, 48);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(144 + boardX, boardY, 48, 48);
          g.drawImage(gameBgImage, 0, 0, 0);
        } else if (layoutType == 3) {
          drawTile(g, grid[i][j], i * 24, j * 24);
          g.setClip(72 + boardX, 144 + boardY, 48, 48);
          g.drawImage(gameBgImage, 0, 0, 0);
        } else if (layoutType == 4) {
          drawTile(g, grid[i][j], i * 24, j * 24);
          g.setClip(boardX, boardY + 144, 24, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(boardX, 24 + boardY + 144, 48, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(144 + boardX, boardY, 48, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(24 + 144 + boardX, 24 + boardY, 48, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
        } else if (layoutType == 5) {
          drawTile(g, grid[i][j], i * 24, j * 24);
          g.setClip(boardX, boardY + 144, 24, 48);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(144 + 24 + boardX, 144 + boardY, 24, 48);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(24 + boardX, 144 + 24 + boardY, 24, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
          g.setClip(144 + boardX, 144 + 24 + boardY, 24, 24);
          g.drawImage(gameBgImage, 0, 0, 0);
        }
      }
    }

    // Every layout branch below first draws the same outer frame from `layoutMap`. Branches 2..5
    // then paint background over the frame around their cut-outs and draw frame pieces along the
    // hole edges.
    g.setClip(0, 0, screenWidth, screenHeight);
    // 描绘网格边框
    if (layoutType == 1) {
      for (int i = 0; i < layoutMap.length; ++i) {
        for (int j = 0; j < layoutMap[0].length; ++j) {
          if (layoutMap[i][j] == 1) {
            g.drawImage(frameHorizontalImage,
                (boardX - 7) + (j << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 8) << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 16) << 3) - 1, (boardY - 6) + 22 * i, 0);
          } else if (layoutMap[i][j] == 3) {
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + (i << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 8) << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 16) << 3) - 1, 0);
          } else if (layoutMap[i][j] == 2) {
            g.drawImage(frameCornerImage, (boardX - 6) + i * 22,
                (boardY - 6) + j * 22, 0);
          }
        }
      }
    } else if (layoutType == 2) {
      //绘制不规则网格
      for (int i = 0; i < layoutMap.length; ++i) {
        for (int j = 0; j < layoutMap[0].length; ++j) {
          if (layoutMap[i][j] == 1) {
            g.drawImage(frameHorizontalImage,
                (boardX - 7) + (j << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 8) << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 16) << 3) - 1, (boardY - 6) + 22 * i, 0);
          } else if (layoutMap[i][j] == 3) {
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + (i << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 8) << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 16) << 3) - 1, 0);
          } else if (layoutMap[i][j] == 2) {
            g.drawImage(frameCornerImage, (boardX - 6) + i * 22,
                (boardY - 6) + j * 22, 0);
          }
        }
      }

      //绘制十字型网格的不规则图像
      g.setClip(boardX - 6, boardY - 6, 54, 54);
      g.drawImage(gameBgImage, 0, 0, 0);
      g.setClip(144 + boardX, boardY - 6, 54, 54);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(0, 0, screenWidth, screenHeight);
      // Six 8-px pieces cover the 48-px edges of each hole, with corners added at the hole ends.
      for (int i = 0; i < 6; i++) {
        g.drawImage(frameHorizontalImage, boardX + (i * 8), (boardY - 6) + 48, 0);
        g.drawImage(frameHorizontalImage, (144 + boardX) + (i * 8), (boardY - 6) + 48, 0);
        g.drawImage(frameVerticalImage, (boardX - 6) + 48, (boardY) + (i * 8), 0);
        g.drawImage(frameVerticalImage, (144 + boardX), boardY + (i * 8), 0);
      }

      for (int j = 0; j < 2; j++) {
        g.drawImage(frameCornerImage, boardX + (24 * j << 1) - 6, (boardY - 6) + 48, 0);
        g.drawImage(frameCornerImage, (144 + boardX) + (24 * j << 1), (boardY - 6) + 48, 0);
        g.drawImage(frameCornerImage, (boardX - 6) + (24 + 24) + (102 * j), (boardY - 6), 0);
      }

    } else if (layoutType == 3) {
      //绘制不规则网格
      for (int i = 0; i < layoutMap.length; ++i) {
        for (int j = 0; j < layoutMap[0].length; ++j) {
          if (layoutMap[i][j] == 1) {
            g.drawImage(frameHorizontalImage,
                (boardX - 7) + (j << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 8) << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 16) << 3) - 1, (boardY - 6) + 22 * i, 0);
          } else if (layoutMap[i][j] == 3) {
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + (i << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 8) << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 16) << 3) - 1, 0);
          } else if (layoutMap[i][j] == 2) {
            g.drawImage(frameCornerImage, (boardX - 6) + i * 22,
                (boardY - 6) + j * 22, 0);
          }
        }
      }

      //绘制网格底部需要遮盖的图像
      g.setClip(72 + boardX, 192 + boardY, 48, 6);
      g.drawImage(gameBgImage, 0, 0, 0);

      //绘制不规则网格
      g.setClip(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < 6; i++) {
        g.drawImage(frameVerticalImage, 72 + boardX, 144 + (boardY + (8 * i)), 0);
        g.drawImage(frameVerticalImage, 120 - 6 + boardX, 144 + (boardY + (8 * i)), 0);
        g.drawImage(frameHorizontalImage, 72 + (boardX + (8 * i)), 144 + boardY, 0);
      }
      for (int j = 0; j < 2; j++) {
        g.drawImage(frameCornerImage, 72 + (boardX + (42 * j)), 144 + boardY, 0);
        g.drawImage(frameCornerImage, 72 + (boardX + (42 * j)), 192 + boardY, 0);
      }

    } else if (layoutType == 4) {
      for (int i = 0; i < layoutMap.length; ++i) {
        for (int j = 0; j < layoutMap[0].length; ++j) {
          if (layoutMap[i][j] == 1) {
            g.drawImage(frameHorizontalImage,
                (boardX - 7) + (j << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 8) << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 16) << 3) - 1, (boardY - 6) + 22 * i, 0);
          } else if (layoutMap[i][j] == 3) {
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + (i << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 8) << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 16) << 3) - 1, 0);
          } else if (layoutMap[i][j] == 2) {
            g.drawImage(frameCornerImage, (boardX - 6) + i * 22,
                (boardY - 6) + j * 22, 0);
          }
        }
      }
      //遮盖不规则网格显示的第一部分图像
      g.setClip(144 + boardX, -6 + boardY, 54, 30);
      g.drawImage(gameBgImage, 0, 0, 0);
      //遮盖不规则网格显示的第二部分图像
      g.setClip(192 + boardX, 24 + boardY, 6, 24);
      g.drawImage(gameBgImage, 0, 0, 0);
      //遮盖不规则网格显示的第三部分图像
      g.setClip(-6 + boardX, 168 + boardY, 54, 30);
      g.drawImage(gameBgImage, 0, 0, 0);
      //遮盖不规则网格显示的第四部分图像
      g.setClip(-6 + boardX, 144 + boardY, 30, 24);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(0, 0, screenWidth, screenHeight);
      // Three 8-px pieces cover each 24-px step edge of the stepped holes.
      for (int i = 0; i < 3; i++) {
        g.drawImage(frameHorizontalImage, boardX + (8 * i), 144 + boardY, 0);
        g.drawImage(frameHorizontalImage, boardX + 24 + (8 * i), 168 + boardY, 0);
        g.drawImage(frameHorizontalImage, 144 + (boardX + (8 * i)), 24 - 6 + boardY, 0);
        g.drawImage(frameHorizontalImage, 168 + (boardX + (8 * i)), 48 - 6 + boardY, 0);

        g.drawImage(frameVerticalImage, 24 + (boardX - 6), 144 + (boardY + (8 * i)), 0);
        g.drawImage(frameVerticalImage, 48 + (boardX - 6), 168 + (boardY + (8 * i)), 0);
        g.drawImage(frameVerticalImage, 144 + boardX, boardY + (8 * i), 0);
        g.drawImage(frameVerticalImage, 168 + boardX, 24 + (boardY + (8 * i)), 0);
      }

      for (int i = 0; i < 2; i++) {
        g.drawImage(frameCornerImage, (-6 + boardX) + (24 * i), 144 + boardY, 0);
        g.drawImage(frameCornerImage, (-6 + 24 + boardX) + (24 * i), 168 + boardY, 0);

        g.drawImage(frameCornerImage, 144 + (24 * i) + boardX, 24 - 6 + boardY, 0);
        g.drawImage(frameCornerImage, 168 + (24 * i) + boardX, -6 + 48 + boardY, 0);
        g.drawImage(frameCornerImage, (-6 + boardX) + 48, 192 + boardY, 0);
        g.drawImage(frameCornerImage, 144 + boardX, -6 + boardY, 0);
      }
    } else if (layoutType == 5) {
      for (int i = 0; i < layoutMap.length; ++i) {
        for (int j = 0; j < layoutMap[0].length; ++j) {
          if (layoutMap[i][j] == 1) {
            g.drawImage(frameHorizontalImage,
                (boardX - 7) + (j << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 8) << 3) - 1, (boardY - 6) + 22 * i, 0);
            g.drawImage(frameHorizontalImage, (boardX - 7)
                + ((j + 16) << 3) - 1, (boardY - 6) + 22 * i, 0);
          } else if (layoutMap[i][j] == 3) {
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + (i << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 8) << 3) - 1, 0);
            g.drawImage(frameVerticalImage, (boardX - 6) + j * 22,
                (boardY - 7) + ((i + 16) << 3) - 1, 0);
          } else if (layoutMap[i][j] == 2) {
            g.drawImage(frameCornerImage, (boardX - 6) + i * 22,
                (boardY - 6) + j * 22, 0);
          }
        }
      }

      // Four background patches clear the outer frame around the two stepped bottom corners.
      g.setClip(boardX - 6, 168 + boardY, 54, 30);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(boardX - 6, 144 + boardY, 30, 24);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(144 + boardX, 168 + boardY, 54, 30);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(144 + (24 + boardX), 144 + boardY, 30, 24);
      g.drawImage(gameBgImage, 0, 0, 0);

      g.setClip(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < 3; i++) {
        g.drawImage(frameHorizontalImage, boardX + (8 * i), 144 + boardY, 0);
        g.drawImage(frameHorizontalImage, 144 + 24 + boardX + (8 * i), 144 + boardY, 0);
        g.drawImage(frameHorizontalImage, 24 + boardX + (8 * i), 168 + boardY, 0);
        g.drawImage(frameHorizontalImage, 144 + boardX + (8 * i), 168 + boardY, 0);

        g.drawImage(frameVerticalImage, 24 + (boardX - 6), 144 + (boardY + (8 * i)), 0);
        g.drawImage(frameVerticalImage, 144 + 24 + boardX, 144 + (boardY + (8 * i)), 0);

        g.drawImage(frameVerticalImage, 48 + (boardX - 6), 168 + (boardY + (8 * i)), 0);
        g.drawImage(frameVerticalImage, 144 + boardX, 168 + (boardY + (8 * i)), 0);
      }

      for (int i = 0; i < 2; i++) {
        g.drawImage(frameCornerImage, -6 + (boardX + (24 * i)), 144 + boardY, 0);
        g.drawImage(frameCornerImage, 144 + 24 + (boardX + (24 * i)), 144 + boardY, 0);
        g.drawImage(frameCornerImage, -6 + 24 + (boardX + (24 * i)), 168 + boardY, 0);
        g.drawImage(frameCornerImage, 144 + (boardX + (24 * i)), 168 + boardY, 0);
        g.drawImage(frameCornerImage, -6 + 48 + boardX + (102 * i), 192 + boardY, 0);
      }
    }

    // Single-player modes always draw the cursor. In the versus modes, phase 1 (and phase 0) uses
    // the same frames, while phase 2 draws the arrow strip 26 px higher to show its second row.
    if (gameMode != 3 && gameMode != 4) {
      if (tileSelected) {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 26);
        // While a cell is selected, the arrow strip is shifted to a fixed frame instead of cycling
        // with `cursorFrame`.
        g.drawImage(arrowImage, boardX + cursorX * 24 - 54, boardY + cursorY
            * 24 + 12, 0);
      } else {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 25);
        g.drawImage(arrowImage, boardX + cursorX * 24 + 12 - 17
            * (cursorFrame / 4), boardY + cursorY * 24 + 12, 0);
      }
    } else if (turnPhase == 0 || turnPhase == 1) {
      if (tileSelected) {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 26);
        g.drawImage(arrowImage, boardX + cursorX * 24 - 54, boardY + cursorY
            * 24 + 12, 0);
      } else {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 25);
        g.drawImage(arrowImage, boardX + cursorX * 24 + 12 - 17
            * (cursorFrame / 4), boardY + cursorY * 24 + 12, 0);
      }
    } else if (turnPhase == 2) {
      if (tileSelected) {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 26);
        g.drawImage(arrowImage, boardX + cursorX * 24 - 54, boardY + cursorY
            * 24 + 12 - 26, 0);
      } else {
        g.setClip(boardX + cursorX * 24 + 12, boardY + cursorY * 24 + 12,
            17, 25);
        g.drawImage(arrowImage, boardX + cursorX * 24 + 12 - 17
            * (cursorFrame / 4), boardY + cursorY * 24 + 12 - 26, 0);
      }
    }

    // A 112x17 clip shows the empty bar from `uiBarImage`. Modes 1 and 2 then overlay the filled
    // slice, clipped to `playTimer/65` px.
    g.setClip(screenWidth / 2 - 56 + 7, 38, 112, 17);

    g.drawImage(uiBarImage, screenWidth / 2 + 7, 42, Graphics.TOP | Graphics.HCENTER);

    if (gameMode == 1) {
      g.setClip(screenWidth / 2 - 56 + 7, 46, playTimer / 65, 7);
      g.drawImage(uiBarImage, screenWidth / 2 + 7, 32, Graphics.TOP | Graphics.HCENTER);
    } else if (gameMode == 2) {
      g.setClip(screenWidth / 2 - 56 + 7, 46, playTimer / 65, 7);
      g.drawImage(uiBarImage, screenWidth / 2 + 7, 32, Graphics.TOP | Graphics.HCENTER);
      g.setClip(93 + 14, 12, 26, 24);
      // Gem 4 is the type that `findMatches` scores, so it serves as the icon for the
      // collected-versus-target counters.
      g.drawImage(gemImages[4], 93 + 16, 12, 0);
      drawNumber(g, digitImage, collectedCount, 93 - 9, 10, 0);
      drawNumber(g, digitImage, targetCount, 93 + 48, 10, 0);
    } else if (gameMode == 3) {
      drawNumber(g, digitImage, turnsLeft, 112, 20 - 3, 0);
    } else if (gameMode == 4) {
      g.setClip(93 + 14, 12, 26, 24);
      g.drawImage(gemImages[4], 93 + 16, 12, 0);
      // Mode 4 shows how many gems each side still needs, for example a target of 34 with a player
      // score of 10 shows 24.
      drawNumber(g, digitImage, targetCount - playerScore, 93 - 9, 10, 0);
      drawNumber(g, digitImage, targetCount - computerScore, 93 + 48, 10, 0);
    }

    g.setClip(screenWidth / 2 - 54 - 10, 30, 25, 26);
    g.drawImage(uiBarImage, screenWidth / 2 - 10, 9, Graphics.TOP | Graphics.HCENTER);
    // 描绘双方score 图像
    if ((gameMode == 3 || gameMode == 4) && turnPhase != 1) {
      if (turnPhase == 2) {
        g.setClip(0, 0, 55, 55);
        g.drawImage(uiSideImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(screenWidth - 55, 0, 55, 55);
        g.drawImage(uiSideImage, screenWidth, -55 * (blinkFrame / 3), Graphics.TOP | Graphics.RIGHT);
      }
    } else {
      g.setClip(0, 0, 55, 55);
      g.drawImage(uiSideImage, 0, -55 * (blinkFrame / 3), Graphics.TOP | Graphics.LEFT);
      g.setClip(screenWidth - 55, 0, 55, 55);
      g.drawImage(uiSideImage, screenWidth, -55, Graphics.TOP | Graphics.RIGHT);
    }
    g.setClip(0, 0, screenWidth, screenHeight);

    // Bomb counter drawn at fixed coordinates, tuned for a 240x320 screen.
    drawOutlinedText(g, "x", 238 - 24, 290, 0xffffff, 0xff, 0);
    drawOutlinedText(g, String.valueOf(bombCount), 249 - 24, 290, 0xffffff, 0xff, 0);
  }

  /**
   * Draws lines starting at `scrollIndex`, each font height + 2 px apart, in a fixed 280-px
   * window. For example, with a 14-px font the step is 16 px, `maxLines` is 16 and at most 17
   * lines are drawn. A `scrollIndex` past the end draws nothing.
   */
  private void drawTextLines(Graphics g, String[] lines, int x, int y, int maxHeight, int anchor) {
    int lineH = font.getHeight() + 2;
    int maxLines = 280 / lineH - 1;
    for (int i = scrollIndex; i < lines.length; ++i) {
      g.drawString(lines[i], x, y + (i - scrollIndex) * lineH, anchor);
      if (i == maxLines + scrollIndex)
        break;
    }
  }

  /**
   * Continue-game screen for state 1. If loading found no saved mode it shows the no-save message;
   * otherwise it shows the level number and the mode's goal, wrapped at 84 px.
   */
  private void drawLevelIntro(Graphics g) {

    g.drawImage(resultBgImage, 0, 0, 0);
    if (gameMode == 0) {
      g.setColor(0xFFFFFF);
      g.drawString("没有存档", screenWidth / 2, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      return;
    }

    drawOutlinedText(g, new StringBuffer("第  ").append(levelNumber).append("  关").toString(), screenWidth / 2, screenHeight / 2 - 100, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
    if (gameMode == 1) {
      final String[] timeLines = wrapText("规定时间内将地盘全部变成红色", 84);
      for (int i = 0; i < timeLines.length; ++i) {
        drawOutlinedText(g, timeLines[i], screenWidth / 2, screenHeight / 2 - 40 + i * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }
    if (gameMode == 2) {
      final String[] countLines = wrapText("规定时间内收集多少个粉色宝石", 84);
      for (int i = 0; i < countLines.length; ++i) {
        drawOutlinedText(g, countLines[i], screenWidth / 2, screenHeight / 2 - 40 + i * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }

    if (gameMode == 3) {
      final String[] turnLines = wrapText("人机对战，几步内看谁地盘多", 84);
      for (int i = 0; i < turnLines.length; ++i) {
        drawOutlinedText(g, turnLines[i], screenWidth / 2, screenHeight / 2 - 40 + i * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }
    if (gameMode == 4) {
      final String[] turnLines = wrapText("人机对战，看谁先收集满多少个粉色宝石", 84);
      for (int i = 0; i < turnLines.length; ++i) {
        drawOutlinedText(g, turnLines[i], screenWidth / 2, screenHeight / 2 - 40 + i * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Pause menu over the board. The backing image is drawn once, then repeated below itself
   * (overlapping by 4 px) with a 4-px end cap, to make a taller panel. Four 30-px-spaced buttons
   * follow, with the highlight and check mark on `pauseIndex`.
   */
  private void drawMenuFrame(Graphics g) {

    g.drawImage(pauseImage, 0, screenHeight / 2 - 50, 0);
    g.setClip(0, screenHeight / 2 - 50 + pauseImage.getHeight(), 240, pauseImage.getHeight());
    g.drawImage(pauseImage, 0, screenHeight / 2 - 50 + pauseImage.getHeight() - 4, 0);
    g.setClip(0, screenHeight / 2 - 50 + (pauseImage.getHeight() << 1) - 4, 240, 4);
    g.drawImage(pauseImage, 0, screenHeight / 2 - 50 + (pauseImage.getHeight() << 1) - 4, 0);

    g.setClip(0, 0, screenWidth, screenHeight);

    for (int i = 0; i < 4; ++i) {
      g.drawImage(menuUiImage, screenWidth / 2, screenHeight / 2 - 37 + i * 30, Graphics.TOP | Graphics.HCENTER);
    }
    g.drawImage(menuUi1Image, screenWidth / 2, screenHeight / 2 - 37 + pauseIndex * 30, Graphics.TOP | Graphics.HCENTER);

    g.drawImage(checkImage, screenWidth / 2 - 60, screenHeight / 2 - 40 + pauseIndex * 30, 0);
    // Each label is an 18-px clip into the 18-px-row label strip. The image offsets reveal strip
    // offset 18 (row 1), 90 (row 5), 36 (row 2) and 126 (row 7), reusing the main-menu labels.
    g.setClip((screenWidth - menuWzImage.getWidth()) / 2, screenHeight / 2 - 34, menuWzImage.getWidth(), 18);
    g.drawImage(menuWzImage, screenWidth / 2, screenHeight / 2 - 52, Graphics.TOP | Graphics.HCENTER);

    g.setClip((screenWidth - menuWzImage.getWidth()) / 2, screenHeight / 2 - 34 + 30, menuWzImage.getWidth(), 18);
    g.drawImage(menuWzImage, screenWidth / 2, screenHeight / 2 - 54 + 30 - 70, Graphics.TOP | Graphics.HCENTER);

    g.setClip((screenWidth - menuWzImage.getWidth()) / 2, screenHeight / 2 - 34 + 60, menuWzImage.getWidth(), 18);
    g.drawImage(menuWzImage, screenWidth / 2, screenHeight / 2 - 55 + 60 - 15, Graphics.TOP | Graphics.HCENTER);

    g.setClip((screenWidth - menuWzImage.getWidth()) / 2, screenHeight / 2 - 34 + 90, menuWzImage.getWidth(), 18);
    g.drawImage(menuWzImage, screenWidth / 2, screenHeight / 2 - 53 + 90 - 107, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draw-only dispatch on `state`; every state change happens in `run()`.
   */
  protected final void paint(Graphics g) {

    g.setFont(font);

    //游戏状态
    switch (state) {

      case 1:
        drawLevelIntro(g);
        break;
      case 3:
      case 8:
      case 101:

        //music选择
        g.drawImage(menuBgImage, 0, 0, 0);
        g.drawImage(musicImage, 0, screenHeight / 2 - 17, 0);
        //两侧软键图标
        g.setClip(1, screenHeight - 19, 17, screenHeight);
        g.drawImage(softKeyImage, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

        g.setClip(screenWidth - 17, screenHeight - 19, screenWidth, screenHeight);
        g.drawImage(softKeyImage, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      case 4:
      case 9:

        g.drawImage(menuBgImage, 0, 0, 0);
        //半透明快照
        g.drawImage(tintImage(snapshotImage, 190), 0, 0, 0);
        g.setColor(0x000000);

        // Help text with embedded line breaks; `wrapText` turns each break into a separate line
        // before scrolling.
        final String helpText = "游戏简介：\n本游戏有4种游戏模式和5种游戏地图，每一关都是随机生成。4种模式包括： 一定时间内地盘变色、一定时间内收集多少个某元素、人机对战，几步内看谁地盘多、人机对战，看谁先收集满多少个某特殊元素。\n\n游戏存档：\n每次玩家进行新游戏，存档会重新开始记录玩家所玩关卡，如果想玩之前存档请选择继续游戏选项。\n\n游戏操作：\n方向键或2、4、6、8键移动\n中心键或5键选择\n0键是炸弹,每关只能用1次哦。\n左软键：确定或暂停\n右软键：返回";
        drawTextLines(g, wrapText(helpText, screenWidth - 20), 5, 5, 280, 0);
        g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        //翻页提示箭头
        final int upArrowX = screenWidth / 2 - 5;
        g.setColor(0x000000);
        g.drawLine(upArrowX, 305, upArrowX, 305);
        g.drawLine(upArrowX - 1, 306, upArrowX, 306);
        g.drawLine(upArrowX - 2, 307, upArrowX, 307);
        g.drawLine(upArrowX - 3, 308, upArrowX, 308);
        g.drawLine(upArrowX - 3, 309, upArrowX, 309);
        g.drawLine(upArrowX - 3, 310, upArrowX, 310);
        g.drawLine(upArrowX - 3, 311, upArrowX, 311);
        int downArrowX = screenWidth / 2 + 5;
        g.setColor(0x000000);
        g.drawLine(downArrowX, 311, downArrowX, 311);
        g.drawLine(downArrowX, 310, downArrowX + 1, 310);
        g.drawLine(downArrowX, 309, downArrowX + 2, 309);
        g.drawLine(downArrowX, 308, downArrowX + 3, 308);
        g.drawLine(downArrowX, 307, downArrowX + 3, 307);
        g.drawLine(downArrowX, 306, downArrowX + 3, 306);
        g.drawLine(downArrowX, 305, downArrowX + 3, 305);
        break;
      case 5:
        g.drawImage(menuBgImage, 0, 0, 0);
        g.drawImage(tintImage(snapshotImage, 190), 0, 0, 0);
        g.setColor(0x000000);
        // About text; its leading line break makes the first wrapped line empty.
        final String copyrightInfo = "\n应用名称：糖果泡泡\n内容提供：示例游戏工作室\n客服联系人：张三\n电话：\n10000000000\nEmail:\nsupport@mail.example";
        drawTextLines(g, wrapText(copyrightInfo, screenWidth - 20), 5, 5, 280, 0);
        g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      case 7:
        paintBoard(g);
        drawMenuFrame(g);
        break;
      case 98:

        // Nothing is drawn until state 6 has loaded the exit page.
        if (logoLoaded == false) break;
        switch (logoIndex) {
          case 0:
            if (exitLogoImage != null) g.drawImage(exitLogoImage, 0, 0, 0);
            break;
          case 1:
            if (lastLogoImage != null) g.drawImage(lastLogoImage, 0, 0, 0);
            break;
        }
        break;
      case 99:
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("是否返回主菜单", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("确定", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      case 100:

        break;
      case 102:

        g.drawImage(menuBgImage, 0, 0, 0);
        // Seven items 30 px apart, starting 50 px above the centre. The selected item uses the
        // highlighted button and the check mark.
        int i;
        for (i = 0; i < 7; ++i) {
          if (i == menuIndex) {
            g.drawImage(menuUi1Image, screenWidth / 2, screenHeight / 2 - 50 + i * 30, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(checkImage, (screenWidth - menuUiImage.getWidth()) / 2 + 10, screenHeight / 2 - 50 + i * 30 - 5, Graphics.TOP | Graphics.HCENTER);
          } else {
            g.drawImage(menuUiImage, screenWidth / 2, screenHeight / 2 - 50 + i * 30, Graphics.TOP | Graphics.HCENTER);
          }
        }
        for (i = 0; i < 7; ++i) {
          // Each label clip is one eighth of the label strip's height, and the image is raised
          // `i*18` px, so item i shows strip row i.
          g.setClip((screenWidth - menuUiImage.getWidth()) / 2, screenHeight / 2 - 50 + i * 30 + 2, menuUiImage.getWidth(), menuWzImage.getHeight() / 8);
          g.drawImage(menuWzImage, screenWidth / 2, screenHeight / 2 - 50 + i * 30 + 2 - i * 18, Graphics.TOP | Graphics.HCENTER);
        }
        break;

      case 103:

        paintBoard(g);
        break;

      case 104:
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("按任意键返回", screenWidth / 2, screenHeight / 2 - 25, Graphics.TOP | Graphics.HCENTER);
        break;
      case 105:

        g.drawImage(resultBgImage, 0, 0, 0);
        // A 134x34 clip stays fixed while the win image is drawn 34 px higher than the loss image,
        // so each result shows a different 34-px band of `resultTextImage`.
        g.setClip(screenWidth / 2 - 67, screenHeight / 2 - 34, 134, 34);
        if (levelResult == 2) {
          g.drawImage(resultTextImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (levelResult == 1) {
          g.drawImage(resultTextImage, screenWidth / 2, screenHeight / 2 - 34, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;

      case 106:

        g.drawImage(resultBgImage, 0, 0, 0);
        // Level 21 is set in state 105 after the 20th level, and here it shows the end-of-game
        // text instead of a level intro.
        if (levelNumber == 21) {
          drawOutlinedText(g, "游  戏  结  束", screenWidth / 2, screenHeight / 2 - 40, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
        } else {
          drawOutlinedText(g, new StringBuffer("第  ").append(levelNumber).append("  关").toString(), screenWidth / 2, screenHeight / 2 - 100, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
          if (gameMode == 1) {
            final String[] timeLines = wrapText("规定时间内将地盘全部变成红色", 84);
            for (int k = 0; k < timeLines.length; ++k) {
              drawOutlinedText(g, timeLines[k], screenWidth / 2, screenHeight / 2 - 40 + k * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
            }
          } else if (gameMode == 2) {
            final String[] countLines = wrapText("规定时间内收集多少个粉色宝石", 84);
            for (int k = 0; k < countLines.length; ++k) {
              drawOutlinedText(g, countLines[k], screenWidth / 2, screenHeight / 2 - 40 + k * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
            }
          } else if (gameMode == 3) {
            final String[] turnLines = wrapText("人机对战，几步内看谁地盘多", 84);
            for (int k = 0; k < turnLines.length; ++k) {
              drawOutlinedText(g, turnLines[k], screenWidth / 2, screenHeight / 2 - 40 + k * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
            }
          } else if (gameMode == 4) {
            final String[] turnLines = wrapText("人机对战，看谁先收集满多少个粉色宝石", 84);
            for (int k = 0; k < turnLines.length; ++k) {
              drawOutlinedText(g, turnLines[k], screenWidth / 2, screenHeight / 2 - 40 + k * 30, 0xffffff, 0xFF, Graphics.HCENTER | Graphics.TOP);
            }
          }
        }
        break;
      case 107:
      case 108:
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("加载中...", screenWidth / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        break;
      case 111:

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        final String warningMsg = "如果游戏已有存档，开始新游戏将丢失原有游戏存档。\n是否继续？";
        drawTextLines(g, wrapText(warningMsg, screenWidth - 20), screenWidth / 2, -50 + screenHeight / 2, 280, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("确定", 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      default:
        break;

    }

  }

  /**
   * Refills one gap per column. It scans each column bottom-up; at the first 0 it copies every
   * cell above it down one row, draws a random value for row 0, marks those cells to slide in from
   * above, and stops that column. For example, rows 0..3 holding [a,b,0,c] become [r,a,b,c]. The
   * loop calls it every 3 ticks until it returns false.
   */
  private boolean fillEmpty() {
    // 有空格时，上方的方块依次下落，顶部补入随机方块
    boolean fillFlag = false;
    for (int x = 0; x < grid.length; ++x) {
      for (int y = grid[x].length - 1; y >= 0; --y) {
        // Cells scanned below the gap lose their slide flag; cells above it are set to 2 inside
        // the shift loop.
        moveFlags[x][y] = 0;
        if (grid[x][y] == 0) {
          fillFlag = true;
          int y1;
          for (y1 = y; y1 >= 0; --y1) {
            moveFlags[x][y1] = 2;
            if (y1 == 0) {
              // `Math.abs(nextInt() % 7)` gives 0..6. A 0 leaves the top cell empty, so a later
              // call refills it.
              grid[x][y1] = Math.abs(random.nextInt() % (boardSize - 1));
            } else {
              // A hole above the gap is first given a random value so no -1 is copied into a
              // playable cell; `findMatches` stamps holes back to -1.
              if (grid[x][y1 - 1] == -1) {
                grid[x][y1 - 1] = Math.abs(random.nextInt() % (boardSize - 1));
              }
              grid[x][y1] = grid[x][y1 - 1];
            }
          }
          break;
        }
        //不规则网格，填充空
        if (grid[x][y] == -1) {
          // For layouts 2 and 4, a -1 found at the listed positions is replaced with value 3.
          if ((layoutType == 2 && (x < 2 || x > 5) && y > 1) || (layoutType == 4 && (x == 6 && y > 0 || x == 7 && y > 1))) grid[x][y] = 3;
        }
        if (gameMode == 3 && state == 103 && turnPhase == 1 && playerActed) {
          int j;
          for (int i = 0; i < grid.length; ++i) {
            for (j = grid[i].length - 1; j >= 0; --j) {
              if (grid[i][j] != 0) {
                ++bonusCount;
              }
            }
          }
          if (bonusCount == boardSize * boardSize) {
            bonusCount = 0;
          } else if (bonusCount < boardSize * boardSize) {
            bonusCount = 0;
          }
        }
      }
    }
    return fillFlag;
  }

  /**
   * Marks every straight run of three or more equal values in `matchFlags` and reports whether any
   * exist. Each cell is tested as the middle of a vertical and a horizontal triple, so a run of
   * four is caught by its two middle cells. Flags are only set here; the clear step resets them.
   */
  private boolean findMatches() {

    boolean matchFlag = false;

    for (int x = 0; x < grid.length; ++x) {
      for (int y = 0; y < grid[x].length; ++y) {
        //不规则布局：挖空的格子标记为-1
        if (layoutType == 2) {
          markers[0][0] = (markers[0][1] = (markers[1][0] = (markers[1][1] = 10)));
          markers[6][0] = (markers[6][1] = (markers[7][0] = (markers[7][1] = 10)));
          grid[0][0] = (grid[0][1] = (grid[1][0] = (grid[1][1] = -1)));
          grid[6][0] = (grid[6][1] = (grid[7][0] = (grid[7][1] = -1)));
        } else if (layoutType == 3) {
          markers[3][6] = (markers[3][7] = (markers[4][6] = (markers[4][7] = 10)));
          grid[3][6] = (grid[3][7] = (grid[4][6] = (grid[4][7] = -1)));
        } else if (layoutType == 4) {
          markers[6][0] = (markers[7][0] = (markers[7][1] = 10));
          markers[0][6] = (markers[0][7] = (markers[1][7] = 10));
          grid[6][0] = (grid[7][0] = (grid[7][1] = -1));
          grid[0][6] = (grid[0][7] = (grid[1][7] = -1));
        } else if (layoutType == 5) {
          markers[0][6] = (markers[0][7] = (markers[7][6] = (markers[7][7] = 10)));
          markers[1][7] = (markers[6][7] = 10);
          grid[0][6] = (grid[0][7] = (grid[7][6] = (grid[7][7] = -1)));
          grid[1][7] = (grid[6][7] = -1);
        }
        //纵向匹配
        if (y > 0 && y < grid[x].length - 1 && grid[x][y] == grid[x][y - 1]
            && grid[x][y] == grid[x][y + 1]) {
          matchFlags[x][y - 1] = matchFlags[x][y] = matchFlags[x][y + 1] = 1;
          matchFlag = true;
        }
        //横向匹配
        if (x > 0 && x < grid.length - 1 && grid[x][y] == grid[x - 1][y]
            && grid[x][y] == grid[x + 1][y]) {
          matchFlags[x - 1][y] = matchFlags[x][y] = matchFlags[x + 1][y] = 1;
          matchFlag = true;
        }

        // Modes 2 and 4 score gem type 4: a visit to a flagged type-4 cell adds one point and sets
        // `scoredThisStep`. In mode 4 the point goes to the side whose turn it is.
        if (gameMode == 2 && grid[x][y] == 4 && matchFlags[x][y] == 1) {
          scoredThisStep = true;
          ++collectedCount;
        }
        if (gameMode == 4 && grid[x][y] == 4 && matchFlags[x][y] == 1) {
          if (turnPhase == 1) {
            scoredThisStep = true;
            ++playerScore;
          }
          if (turnPhase == 2) {
            scoredThisStep = true;
            ++computerScore;
          }
        }
      }
    }
    return matchFlag;
  }

  //交换元素
  private void swapTiles() {

    //设置两格的滑动动画方向
    if ((cursorX - selectedX) == -1) {
      if ((cursorY - selectedY) == 0) {
        moveFlags[cursorX][cursorY] = 6;
        moveFlags[selectedX][selectedY] = 4;
      }
    } else if ((cursorX - selectedX) == 0) {
      if ((cursorY - selectedY) == -1) {
        moveFlags[cursorX][cursorY] = 8;
        moveFlags[selectedX][selectedY] = 2;
      } else if ((cursorY - selectedY) == 1) {
        moveFlags[cursorX][cursorY] = 2;
        moveFlags[selectedX][selectedY] = 8;
      }
    } else if ((cursorX - selectedX) == 1) {
      if ((cursorY - selectedY) == 0) {
        moveFlags[cursorX][cursorY] = 4;
        moveFlags[selectedX][selectedY] = 6;
      }
    }

    //交换元素数值
    int tmpVal = grid[selectedX][selectedY];
    grid[selectedX][selectedY] = grid[cursorX][cursorY];
    grid[cursorX][cursorY] = tmpVal;

    hintSwapRight = false;
    hintSwapDown = false;
  }

  //寻找提示，跳过最近用过的位置和挖空的格子
  private void findHint() {

    for (int i = 0; i < grid.length; ++i) {
      for (int j = 0; j < grid[i].length - 1; ++j) {
        //查找匹配
        findMatches();
        if (j > 0 && j < grid[i].length - 1 && grid[i][j] == grid[i][j - 1]) {
          // Example: a vertical pair at rows j-1..j in column i, plus an equal gem at (i-1, j+1).
          // Swapping that gem right puts it at (i, j+1), which completes a vertical triple.
          if (i >= 1 && j + 1 < boardSize && grid[i][j] == grid[i - 1][j + 1]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i - 1;
            targetY = j + 1;
            if (hintUsable()) {
              return;
            }
          } else if (i >= 1 && j >= 2 && grid[i][j] == grid[i - 1][j - 2]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i - 1;
            targetY = j - 2;
            if (hintUsable()) {
              return;
            }
          } else if (i + 1 < boardSize && j + 1 < boardSize && grid[i][j] == grid[i + 1][j + 1]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i;
            targetY = j + 1;
            if (hintUsable()) {
              return;
            }
          } else if (i + 1 < boardSize && j >= 2 && grid[i][j] == grid[i + 1][j - 2]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i;
            targetY = j - 2;
            if (hintUsable()) {
              return;
            }
          } else if (j >= 3 && grid[i][j] == grid[i][j - 3]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i;
            targetY = j - 3;
            if (hintUsable()) {
              return;
            }
          } else if (j + 2 < boardSize && grid[i][j] == grid[i][j + 2]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i;
            targetY = j + 1;
            if (hintUsable()) {
              return;
            }
          }
        } else if (i > 0 && i < grid.length - 1 && grid[i][j] == grid[i - 1][j]) {
          if (i + 1 < boardSize && j + 1 < boardSize && grid[i][j] == grid[i + 1][j + 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i + 1;
            targetY = j;
            if (hintUsable()) {
              return;
            }
          } else if (i + 1 < boardSize && j >= 1 && grid[i][j] == grid[i + 1][j - 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i + 1;
            targetY = j - 1;
            if (hintUsable()) {
              return;
            }
          } else if (i >= 2 && j + 1 < boardSize && grid[i][j] == grid[i - 2][j + 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i - 2;
            targetY = j;
            if (hintUsable()) {
              return;
            }
          } else if (i >= 2 && j >= 1 && grid[i][j] == grid[i - 2][j - 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i - 2;
            targetY = j - 1;
            if (hintUsable()) {
              return;
            }
          } else if (i >= 3 && grid[i][j] == grid[i - 3][j]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i - 3;
            targetY = j;
            if (hintUsable()) {
              return;
            }
          } else if (i + 2 < boardSize && grid[i][j] == grid[i + 2][j]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i + 1;
            targetY = j;
            if (hintUsable()) {
              return;
            }
          }
        } else if (i > 1 && i < grid.length - 1 && grid[i][j] == grid[i - 2][j]) {
          if (i >= 2 && j >= 1 && grid[i][j] == grid[i - 1][j - 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i - 1;
            targetY = j - 1;
            if (hintUsable()) {
              return;
            }
          } else if (i >= 2 && j + 1 < boardSize && grid[i][j] == grid[i - 1][j + 1]) {
            hintSwapDown = true;
            hintSwapRight = false;
            targetX = i - 1;
            targetY = j;
            if (hintUsable()) {
              return;
            }
          }
        } else if (j > 1 && j < grid[i].length - 1 && grid[i][j] == grid[i][j - 2]) {
          if (j >= 2 && i >= 1 && grid[i][j] == grid[i - 1][j - 1]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i - 1;
            targetY = j - 1;
            if (hintUsable()) {
              return;
            }
          } else if (j >= 2 && i + 1 < boardSize && grid[i][j] == grid[i + 1][j - 1]) {
            hintSwapRight = true;
            hintSwapDown = false;
            targetX = i;
            targetY = j - 1;
            if (hintUsable()) {
              return;
            }
          }
        }
      }
    }
  }

  //提示不在最近用过的位置，交换的两格都不是挖空的格子
  private boolean hintUsable() {
    return (prevAX != targetX || prevAY != targetY) && (prevBX != targetX || prevBY != targetY)
        && grid[targetX][targetY] != -1
        && grid[hintSwapRight ? targetX + 1 : targetX][hintSwapDown ? targetY + 1 : targetY] != -1;
  }

  /**
   * Bomb effect: every cell holding value 2 is emptied, wherever it is; the caller then starts the
   * refill chain.
   */
  private void explodeBomb() {

    for (int i = 0; i < grid.length; ++i) {
      for (int j = 0; j < grid[i].length; ++j) {
        if (grid[i][j] == 2) grid[i][j] = 0;
      }
    }
  }

  /**
   * Only acts with a cell selected. It swaps at once and starts the 3-tick swap animation; the
   * loop then keeps the swap if it makes a match, or swaps back if not.
   */
  private void trySwap() {
    if (tileSelected) {
      swapping = true;
      tileSelected = false;
      swapTiles();

      if (!clearing) {
        // Records the target as a recent hint only when both coordinates differ from the stored
        // ones, so `hintUsable` can skip it on the next search.
        if (prevAX != targetX && prevAY != targetY) {
          prevAX = targetX;
          prevAY = targetY;
        }
        if (prevBX != targetX && prevBY != targetY) {
          prevBX = targetX;
          prevBY = targetY;
        }
      }
    }
  }

  /**
   * Gives every non-transparent pixel the given alpha. The arithmetic shift makes high alpha
   * values negative but still non-zero, so the test holds. For example, 0xFFFFFFFF with 190
   * becomes 0xBEFFFFFF.
   */
  private static Image tintImage(Image src, int alpha) {
    final int width = src.getWidth();
    final int height = src.getHeight();
    final int[] pixels = new int[width * height];
    src.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int p = 0; p < pixels.length; ++p) {
      final int a = pixels[p] >> 24;
      if (a != 0) {
        pixels[p] = (alpha << 24) | (pixels[p] & 0x00FFFFFF);
      }
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  /**
   * Wraps text by counting every character at one fixed width: a wide reference character's width
   * plus 1. A line ends after the character that pushes it past `maxWidth`, so with a 13-px step
   * and 84 px, lines hold 7 characters (91 px). Each '\n' ends a line, even an empty one, and
   * empty text gives an empty array.
   */
  private static String[] wrapText(String text, int maxWidth) {
    Vector lines = new Vector();
    int textLen = text.length();
    String current = "";
    int lineWidth = 0;
    int charW = font.charWidth('\u56fd') + 1;
    for (int i = 0; i < textLen; ++i) {
      char ch = text.charAt(i);
      if (ch == '\n') {
        lines.addElement(current);
        current = "";
        lineWidth = 0;
        continue;
      }
      current = new StringBuffer(current).append(ch).toString();
      lineWidth += charW;
      if (lineWidth > maxWidth) {
        lineWidth = 0;
        lines.addElement(current);
        current = "";
      } else if (i == textLen - 1) {
        lineWidth = 0;
        lines.addElement(current);
        current = "";
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < result.length; ++i) {
      result[i] = (String) lines.elementAt(i);
    }
    lines.removeAllElements();
    return result;
  }

  /**
   * Draws the text at the eight surrounding one-pixel offsets in blue (0xff as RGB), then once in
   * the fill colour on top, giving an outline.
   */
  private static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineAlpha, int anchor) {
    g.setColor(0xff);

    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x + 1, y + 1, anchor);

    g.setColor(fillColor);
    g.drawString(text, x, y, anchor);
  }

  private void drawTile(Graphics g, int type, int x, int y) {
    // Only types 1..6 have images. Empty cells (0) and holes (-1) draw nothing.
    if (type >= 1 && type < gemImages.length) {
      // Clips to the whole board rather than one cell, so a sliding gem can cross cell borders but
      // never the frame.
      g.setClip(boardX, boardY, 24 * boardSize, 24 * boardSize);
      g.drawImage(gemImages[type], boardX + x, boardY + y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws two digits from a strip of 12-px glyphs, with the left clip at x-3 and the right at
   * x+10. Below 10 the left slot shows glyph 0 and the right shows glyph `value`; otherwise the
   * slots show `value/10` and `value%10`. For example, 37 exposes offsets 36 and 85, the glyphs 3
   * and 7.
   */
  private static void drawNumber(Graphics g, Image img, int value,
      int x, int y, int align) {

    if (value < 10) {
      g.setClip(x - 3, y, 12, 16);
      g.drawImage(img, x - 3, y, 0);
      g.setClip(x + 10, y, 12, 16);
      g.drawImage(img, x - 3 - 12 * (value - 1), y, 0);
    } else {
      g.setClip(x - 3, y, 12, 16);
      g.drawImage(img, x - 3 - 12 * (value / 10), y, 0);
      g.setClip(x + 10, y, 12, 16);
      g.drawImage(img, x - 3 - 12 * (value % 10 - 1), y, 0);
    }
  }

  /**
   * Fills the whole board with values 1..5. Holes are cut out again by the next `findMatches`.
   */
  private void randomizeGrid() {
    for (int col = 0; col < grid.length; ++col) {
      for (int row = 0; row < grid[0].length; ++row) {
        grid[col][row] = 1 + Math.abs(random.nextInt()) % 5;
      }
    }
  }

  /**
   * Shows the intro for 10 half-second steps (about 5 s) in state 100, where key presses are
   * ignored, then enters state 107 to load images. After that it loops for ever.
   */
  public final void run() {

    introCountdown = 10;

    while (introCountdown > 0) {
      --introCountdown;
      if (introCountdown <= 0) state = 107;

      sleep(500);

      repaintNow();
    }

    //游戏主循环
    while (true) {
      if (paused) {
        // While paused no logic runs; the repaint at the bottom of the loop still happens every 50
        // ms.
        sleep(50);
      } else {
        // 1000/60 is 16 ms in integer division, so the loop runs a little under 60 passes a second
        // once work time is added.
        sleep(1000 / 60);

        // Mode rules run only when the board is still. `break stepLogic` ends this block after one
        // computer cursor step, so the computer moves one cell per frame while the animation and
        // state code below still run.
        stepLogic:
        if (!clearing && !falling) {

          ++blinkFrame;
          if (blinkFrame == 4) blinkFrame = 0;
          if (gameMode == 1) {
            // The timer counts only in state 103, so the pause menu and other screens stop the
            // clock.
            if (state == 103) ++playTimer;

            for (int i = 0; i < moveFlags.length; ++i) {
              for (int j = 0; j < moveFlags[i].length; ++j) {
                // Hole cells carry marker 10, so they count toward the 64 needed. On layout 3, for
                // example, 60 claimed cells plus 4 holes fill the board.
                if (markers[i][j] != 0) ++filledCount;

                if (i == moveFlags.length - 1 && j == moveFlags[i].length - 1) {
                  if (filledCount < boardSize * boardSize) {
                    // 60*117 = 7020 frames, about 117 seconds at 60 passes per second.
                    if (playTimer >= 60 * 117) {
                      levelResult = 2;
                    }
                    filledCount = 0;
                  } else if (filledCount >= boardSize * boardSize) {
                    if (playTimer < 60 * 117) {
                      levelResult = 1;
                    }
                    filledCount = 0;
                  }
                }
              }
            }
          }
          if (gameMode == 2) {
            if (state == 103) ++playTimer;
            if (targetPending) {
              targetCount = random.nextInt(10) + 30;
              targetPending = false;
            }
            // A win requires reaching the target no later than frame 7020; a loss requires the
            // timer to reach 7020 while still short.
            if (collectedCount >= targetCount && playTimer <= 60 * 117) {
              levelResult = 1;
            } else if (collectedCount < targetCount && playTimer >= 60 * 117) {
              levelResult = 2;
            }
          }

          if (gameMode == 3) {
            if (turnPending) {
              turnsLeft = random.nextInt(4) + 5;
              turnPending = false;
              turnPhase = 1;
            }
            // 电脑回合：移动光标到提示位置并交换
            if (turnPhase == 2) {
              keyCode = 0;
              if (!swapping) {
                findHint();
                if (targetX == 0 && targetY == 0) {
                  for (int i = 0; i < grid.length; ++i) {
                    for (int j = 0; j < grid[i].length; ++j) {
                      if (grid[i][j] == 2) grid[i][j] = 1;
                    }
                  }
                  findHint();
                }
              }
              // The cursor walks toward the target one cell per frame, columns first, then rows.
              if (targetX < cursorX) {
                --cursorX;
                break stepLogic;
              }
              if (targetX > cursorX) {
                ++cursorX;
                break stepLogic;
              }
              if (targetY < cursorY) {
                --cursorY;
                break stepLogic;
              }
              if (targetY > cursorY) {
                ++cursorY;
                break stepLogic;
              }
              // On the target, the computer selects it, moves one cell right or down, and swaps
              // through the same `trySwap` path as the player.
              if (hintSwapRight && (cursorX == targetX && cursorY == targetY)) {
                tileSelected = !tileSelected;
                selectedX = cursorX;
                selectedY = cursorY;
                ++cursorX;
                trySwap();
                hintSwapRight = false;
              }
              if (hintSwapDown && (cursorX == targetX && cursorY == targetY)) {
                tileSelected = !tileSelected;
                selectedX = cursorX;
                selectedY = cursorY;
                ++cursorY;
                trySwap();
                hintSwapDown = false;
              }

              keyCode = 0;
              // Cleared so the player's later claims require a fresh key press.
              playerActed = false;
            }

            if (turnsLeft == 0) {
              countRedTiles = countBlueTiles = 0;
              int k;
              for (int i = 0; i < moveFlags.length; ++i) {
                for (k = 0; k < moveFlags[i].length; ++k) {
                  if (markers[i][k] == 8) ++countRedTiles;
                  if (markers[i][k] == 9) ++countBlueTiles;
                }
              }
              // Compares player claims (8) with computer claims (9) when moves run out; a tie
              // counts as a loss.
              if (countRedTiles > countBlueTiles) {
                levelResult = 1;
              }
              if (countRedTiles <= countBlueTiles) {
                levelResult = 2;
              }
            }
          }

          if (gameMode == 4) {
            if (targetPending) {
              targetCount = random.nextInt(10) + 30;
              targetPending = false;
              // The first logic pass of a mode 4 level also gives the first turn to the player.
              turnPhase = 1;
            }
            if (turnPhase == 2) {
              keyCode = 0;
              if (!swapping) {
                findHint();
                if (targetX == 0 && targetY == 0) {
                  for (int i = 0; i < grid.length; ++i) {
                    for (int j = 0; j < grid[i].length; ++j) {
                      if (grid[i][j] == 2) grid[i][j] = 1;
                    }
                  }
                  findHint();
                }
              }
              if (targetX < cursorX) {
                --cursorX;
                break stepLogic;
              }
              if (targetX > cursorX) {
                ++cursorX;
                break stepLogic;
              }
              if (targetY < cursorY) {
                --cursorY;
                break stepLogic;
              }
              if (targetY > cursorY) {
                ++cursorY;
                break stepLogic;
              }
              if (hintSwapRight && (cursorX == targetX && cursorY == targetY)) {
                tileSelected = !tileSelected;
                selectedX = cursorX;
                selectedY = cursorY;
                ++cursorX;
                trySwap();
                hintSwapRight = false;
              }
              if (hintSwapDown && (cursorX == targetX && cursorY == targetY)) {
                tileSelected = !tileSelected;
                selectedX = cursorX;
                selectedY = cursorY;
                ++cursorY;
                trySwap();
                hintSwapDown = false;
              }
              keyCode = 0;
              playerActed = false;
            }
            // The level ends only when one side has reached the target while the other has not.
            if (targetCount <= playerScore && computerScore < targetCount) {
              levelResult = 1;
            } else if (targetCount <= computerScore && playerScore < targetCount) {
              levelResult = 2;
            }
          }
        }

        // The clear animation lasts 13 frames. Then the flagged cells are emptied, claimed by
        // whoever caused them, and the refill chain starts.
        if (clearing) {
          ++clearCount;
          if (clearCount > 12) {
            clearCount = 0;
            ++clearCountTotal;
            for (int i = 0; i < grid.length; ++i) {
              for (int j = 0; j < grid[i].length; ++j) {

                if (matchFlags[i][j] == 1) {
                  matchFlags[i][j] = (grid[i][j] = 0);
                  // Mode 1 claims a cell only once the player has pressed a key, so cascades from
                  // the starting board claim nothing.
                  if (gameMode == 1 && playerActed) {
                    markers[i][j] = 10;
                  }
                  if (gameMode == 3 && state == 103) {
                    if (turnPhase == 1) {
                      if (playerActed) {
                        markers[i][j] = 8;
                      }
                    } else if (turnPhase == 2) {
                      markers[i][j] = 9;
                    }
                  }
                }
                // `scoredThisStep` is reset on first use, so mode 2 gains at most one extra point
                // per clear pass however many cells are visited.
                if (gameMode == 2 && scoredThisStep) {
                  ++collectedCount;
                  scoredThisStep = false;
                }

                if (gameMode == 4 && scoredThisStep) {
                  if (turnPhase == 1 && playerActed) {
                    ++playerScore;
                    scoredThisStep = false;
                  }
                  if (turnPhase == 2) {
                    ++computerScore;
                    scoredThisStep = false;
                  }
                }
              }
            }
            clearing = false;
            falling = fillEmpty();
          }
        }

        if (falling || swapping || swappingBack) {
          ++animTick;
        }

        // One refill step every 3 ticks. When no gaps remain, the board is rescanned, and any new
        // match starts another clear, so cascades chain.
        if (falling && animTick >= 3) {
          animTick = 0;
          falling = fillEmpty();

          if (!falling) {
            clearing = findMatches();
          }
        }

        // After the 3-tick swap animation, slide flags are wiped. A match starts clearing;
        // otherwise `swapTiles` runs again on the same two cells to undo the move.
        if (swapping && animTick >= 3) {
          animTick = 0;
          swapping = false;
          moveFlags = new int[boardSize][boardSize];
          clearing = findMatches();

          if (!clearing) {
            swappingBack = true;
            swapTiles();
          }
        }

        // The undo animation also takes 3 ticks and then clears its slide flags.
        if (swappingBack && animTick >= 3) {
          moveFlags = new int[boardSize][boardSize];
          animTick = 0;
          swappingBack = false;
        }
        // 一次消除结束后切换回合
        if (!clearing && !falling && lastClearCountTotal != clearCountTotal) {
          lastClearCountTotal = clearCountTotal;
          if (turnPhase == 1) {
            // Handing the turn to the computer wipes remembered hints and sets the target to
            // (0,0), which triggers the computer's retry search.
            prevBY = prevBX = prevAY = prevAX = targetY = targetX = 0;
            turnPhase = 2;
          } else if (turnPhase == 2) {
            if (gameMode == 3) --turnsLeft;
            turnPhase = 1;
          }
        }

        switch (state) {

          // New game: wipes progress and the played table, then lets state 108 pick the first
          // level.
          case 0:
            levelNumber = 0;
            needsInit = true;
            levelResult = 0;
            levelPlayed = new byte[4][5];
            markers = new int[boardSize][boardSize];
            state = 108;
            break;

          case 1:
            // Loads saved progress on every pass while this screen is shown, so `gameMode` and
            // `levelNumber` reflect the save.
            levelLoader = new LevelLoader(this);
            levelLoader.loadProgress();
            switch (keyCode) {
              case -6:
              case -5:
              case KEY_NUM5:
                // With no saved mode, select just returns to the main menu.
                if (gameMode == 0) {
                  state = 102;
                  break;
                }
                // Starts the saved level directly in play, resetting the same per-level fields as
                // state 106.
                randomizeGrid();
                markers = new int[boardSize][boardSize];
                levelResult = 0;
                playerActed = false;
                playTimer = 0;
                collectedCount = 0;
                playerScore = 0;
                computerScore = 0;
                prevBY = 0;
                prevBX = 0;
                prevAY = 0;
                prevAX = 0;
                lastClearCountTotal = 0;
                clearCountTotal = 0;
                targetPending = true;
                turnPending = true;
                state = 103;
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 2:
            try {
              // Opens an external platform request; any failure is ignored and the application
              // quits either way.
              mainMIDP.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception ex) {
            }
            mainMIDP.quit();
            break;

          case 3:
          case 8:
          case 101:

            // Left soft key turns music on and right turns it off; the screen then returns to the
            // pause menu if it came from there (state 8), otherwise to the main menu.
            switch (keyCode) {
              case -6:
                MusicPlayer.enabled = true;
                musicOn = true;
                MusicPlayer.play("0.mid");
                if (state == 8) {
                  state = 7;
                } else {
                  state = 102;
                }
                break;
              case -7:
                MusicPlayer.enabled = false;
                musicOn = false;
                MusicPlayer.stop();
                if (state == 8) {
                  state = 7;
                } else {
                  state = 102;
                }
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 4:
          case 9:

            switch (keyCode) {
              case -1:
              case KEY_NUM2:
                // Up stops at the first line, while down has no upper limit; past the end
                // `drawTextLines` simply draws nothing.
                if (scrollIndex <= 0) {
                  scrollIndex = 0;
                } else {
                  --scrollIndex;
                }
                break;
              case -2:
              case KEY_NUM8:
                ++scrollIndex;
                break;
              case -7:
                if (state == 9) {
                  state = 7;
                } else {
                  state = 102;
                }
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 5:

            // Only the right soft key leaves, and `keyCode` is not reset here, so another key
            // stays stored until the next press replaces it.
            switch (keyCode) {
              case -7:
                state = 102;
                break;
              default:
                break;
            }
            break;

          case 6:

            // Loads the exit page once and switches to state 98 to show it.
            if (logoLoaded == false) {
              //show exit logo
              exitLogoImage = loadImage("logo/exit");
              logoLoaded = true;
              keyCode = 0;
              state = 98;
            }
            break;

          case 7:

            switch (keyCode) {
              case -1:
              case KEY_NUM2:
                --pauseIndex;
                if (pauseIndex < 0) {
                  pauseIndex = 3;
                }
                keyCode = 0;
                break;
              case -6:
              case -5:
              case KEY_NUM5:
                //继续游戏
                if (pauseIndex == 0) {
                  state = 103;
                //音乐设置
                } else if (pauseIndex == 1) {
                  state = 8;
                //帮助
                } else if (pauseIndex == 2) {
                  state = 9;
                  scrollIndex = 0;
                //返回主菜单
                } else if (pauseIndex == 3) {
                  // Remembers whether music was on before stopping it, so that leaving the confirm
                  // screen can restart it.
                  musicOn = MusicPlayer.enabled;
                  MusicPlayer.enabled = false;
                  MusicPlayer.stop();
                  state = 99;
                }
                keyCode = 0;
                break;
              case -2:
              case KEY_NUM8:
                ++pauseIndex;
                if (pauseIndex > 3) {
                  pauseIndex = 0;
                }
                keyCode = 0;
                break;
              default:
                break;
            }
            break;

          case 98:

            repaintNow();

            switch (logoIndex) {

              // Left soft key moves on to the last page and frees the game images first, since
              // that page only leads to quitting. Right soft key returns to the menu and resumes
              // music.
              case 0:
                if (keyCode == -6) {
                  releaseImages();
                  //下一个页面
                  lastLogoImage = loadImage("logo/last");
                  logoIndex = 1;
                  keyCode = 0;
                } else if (keyCode == -7) {
                  logoLoaded = false;
                  exitLogoImage = null;
                  //音乐继续播放
                  if (musicOn) {
                    MusicPlayer.enabled = true;
                    MusicPlayer.play("0.mid");
                  }
                  state = 102;
                  keyCode = 0;
                }
                break;
              case 1:
                if (keyCode == -6) {
                  try {
                    mainMIDP.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
                  } catch (Exception ex) {
                  }
                  mainMIDP.quit();
                  lastLogoImage = null;
                  keyCode = 0;
                } else if (keyCode == -7) {
                  mainMIDP.quit();
                  lastLogoImage = null;
                  keyCode = 0;
                }
                break;
              default:
                break;
            }
            break;

          case 99:

            // Right soft key goes back to the pause menu and left confirms the main menu; music
            // resumes either way if it was on.
            switch (keyCode) {
              case -7:
                state = 7;
                //返回后，游戏音乐继续播放
                if (musicOn) {
                  MusicPlayer.enabled = true;
                  MusicPlayer.play("0.mid");
                }
                break;
              case -6:
                state = 102;
                //返回后，游戏音乐继续播放
                if (musicOn) {
                  MusicPlayer.enabled = true;
                  MusicPlayer.play("0.mid");
                }
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 102:

            // Reset on every menu pass so each new or continued game starts with one bomb.
            bombCount = 1;
            switch (keyCode) {
              case -3:
              case -1:
              case KEY_NUM2:
              case KEY_NUM4:
                --menuIndex;
                if (menuIndex < 0) {
                  menuIndex = 6;
                }
                keyCode = 0;
                break;
              case -4:
              case -2:
              case KEY_NUM6:
              case KEY_NUM8:
                ++menuIndex;
                if (menuIndex > 6) {
                  menuIndex = 0;
                }
                keyCode = 0;
                break;

              case -6:
                //软键确定
              case -5:
                //选择
              case KEY_NUM5:
                // Menu index to state: 0 new-game warning, 1 continue, 2 help, 3 about, 4 external
                // request, 5 music, 6 exit pages.
                switch (menuIndex) {
                  case 0:
                    state = 111;
                    break;
                  case 1:
                    state = 1;
                    break;
                  case 2:
                    state = 4;
                    scrollIndex = 0;
                    break;
                  case 3:
                    state = 5;
                    scrollIndex = 0;
                    break;
                  case 4:
                    state = 2;
                    break;
                  case 5:
                    state = 3;
                    break;
                  case 6:
                    state = 6;
                    break;
                  default:
                    break;
                }
                keyCode = 0;
                break;
              default:
                break;
            }
            break;

          case 103:
            ++cursorFrame;
            // Input is taken only while nothing is clearing or falling; `keyPressed` already drops
            // keys during slides.
            if (cursorFrame == 7) cursorFrame = 0;
            if (!clearing && !falling) {

              if (keyCode != 0) playerActed = true;

              // A finished level switches to the result screen and sets `needsInit` so state 108
              // picks a new level; the key check below still runs in this same pass.
              if (levelResult != 0) {
                state = 105;
                needsInit = true;
              }
              switch (keyCode) {
                case -6:
                  state = 7;
                  keyCode = 0;
                  break;

                case -4:
                case KEY_NUM6:
                  // Each layout limits rightward movement to playable cells, for example row 0 of
                  // layout 4 stops at column 5 because columns 6..7 are holes. Reaching the limit
                  // clears the selection before `trySwap`, so pushing against an edge cancels it
                  // instead of swapping.
                  if (layoutType == 1) {
                    if (cursorX == boardSize - 1) tileSelected = false;

                    if (cursorX >= boardSize - 1) {
                      cursorX = boardSize - 1;
                    } else {
                      ++cursorX;
                    }
                  } else if (layoutType == 2) {
                    if (cursorY < 2) {
                      if (cursorX == 5) tileSelected = false;
                      if (cursorX >= 5) {
                        cursorX = 5;
                      } else {
                        ++cursorX;
                      }
                    } else {
                      if (cursorX == boardSize - 1) tileSelected = false;
                      if (cursorX >= boardSize - 1) {
                        cursorX = boardSize - 1;
                      } else {
                        ++cursorX;
                      }
                    }
                  } else if (layoutType == 3) {
                    if (cursorY >= 6) {
                      if (cursorX == 2 || cursorX == boardSize - 1) tileSelected = false;
                      // In layout 3's bottom rows, columns 3..4 are holes, so the cursor cannot
                      // pass column 2.
                      if (cursorX >= 2 && cursorX <= 4) {
                        cursorX = 2;
                      } else if (cursorX >= boardSize - 1) {
                        cursorX = boardSize - 1;
                      } else {
                        ++cursorX;
                      }
                    } else {
                      if (cursorX == boardSize - 1) tileSelected = false;
                      if (cursorX >= boardSize - 1) {
                        cursorX = boardSize - 1;
                      } else {
                        ++cursorX;
                      }
                    }
                  } else if (layoutType == 4) {
                    if (cursorY == 0) {
                      if (cursorX == 5) tileSelected = false;
                      if (cursorX >= 5) {
                        cursorX = 5;
                      } else {
                        ++cursorX;
                      }
                    } else if (cursorY == 1) {
                      if (cursorX == 6) tileSelected = false;
                      if (cursorX >= 6) {
                        cursorX = 6;
                      } else {
                        ++cursorX;
                      }
                    } else {
                      if (cursorX == boardSize - 1) tileSelected = false;
                      if (cursorX >= boardSize - 1) {
                        cursorX = boardSize - 1;
                      } else {
                        ++cursorX;
                      }
                    }
                  } else if (layoutType == 5) {
                    if (cursorY == 6) {
                      if (cursorX == boardSize - 2) tileSelected = false;
                      if (cursorX >= boardSize - 2) {
                        cursorX = boardSize - 2;
                      } else {
                        ++cursorX;
                      }
                    } else if (cursorY == 7) {
                      if (cursorX == boardSize - 3) tileSelected = false;
                      if (cursorX >= boardSize - 3) {
                        cursorX = boardSize - 3;
                      } else {
                        ++cursorX;
                      }
                    } else {
                      if (cursorX == boardSize - 1) tileSelected = false;
                      if (cursorX >= boardSize - 1) {
                        cursorX = boardSize - 1;
                      } else {
                        ++cursorX;
                      }
                    }
                  }
                  trySwap();
                  keyCode = 0;
                  break;

                case -5:
                case KEY_NUM5:
                  // Select toggles the pick and records the cell; a following move makes the swap.
                  tileSelected = !tileSelected;
                  selectedX = cursorX;
                  selectedY = cursorY;
                  keyCode = 0;
                  break;

                case -3:
                case KEY_NUM4:
                  if (layoutType == 1) {
                    if (cursorX == 0) tileSelected = false;

                    if (cursorX <= 0) {
                      cursorX = 0;
                    } else {
                      --cursorX;
                    }
                  } else if (layoutType == 2) {
                    if (cursorY < 2) {
                      if (cursorX == 2) tileSelected = false;

                      if (cursorX <= 2) {
                        cursorX = 2;
                      } else {
                        --cursorX;
                      }
                    } else {
                      if (cursorX == 0) tileSelected = false;

                      if (cursorX <= 0) {
                        cursorX = 0;
                      } else {
                        --cursorX;
                      }
                    }

                  } else if (layoutType == 3) {
                    if (cursorY < 6) {
                      if (cursorX == 0) tileSelected = false;

                      if (cursorX <= 0) {
                        cursorX = 0;
                      } else {
                        --cursorX;
                      }
                    } else {
                      if (cursorX == 5 || cursorX == 0) tileSelected = false;

                      // In layout 3's bottom rows, the cursor cannot move left past column 5 into
                      // the hole at columns 3..4.
                      if (cursorX <= 5 && cursorX >= 3) {
                        cursorX = 5;
                      } else if (cursorX <= 0) {
                        cursorX = 0;
                      } else {
                        --cursorX;
                      }
                    }

                  } else if (layoutType == 4) {
                    if (cursorY == 6) {
                      if (cursorX == 1) tileSelected = false;

                      if (cursorX <= 1) {
                        cursorX = 1;
                      } else {
                        --cursorX;
                      }

                    } else if (cursorY == 7) {
                      if (cursorX == 2) tileSelected = false;

                      if (cursorX <= 2) {
                        cursorX = 2;
                      } else {
                        --cursorX;
                      }
                    } else {
                      if (cursorX == 0) tileSelected = false;

                      if (cursorX <= 0) {
                        cursorX = 0;
                      } else {
                        --cursorX;
                      }
                    }
                  } else if (layoutType == 5) {
                    if (cursorY == 6) {
                      if (cursorX == 1) tileSelected = false;
                      if (cursorX <= 1) {
                        cursorX = 1;
                      } else {
                        --cursorX;
                      }

                    } else if (cursorY == 7) {
                      if (cursorX == 2) tileSelected = false;
                      if (cursorX <= 2) {
                        cursorX = 2;
                      } else {
                        --cursorX;
                      }
                    } else {
                      if (cursorX == 0) tileSelected = false;
                      if (cursorX <= 0) {
                        cursorX = 0;
                      } else {
                        --cursorX;
                      }

                    }
                  }
                  trySwap();
                  keyCode = 0;
                  break;

                case -2:
                case KEY_NUM8:
                  // Layouts 1 and 2 have no bottom holes. Layouts 3..5 stop the cursor above
                  // bottom holes: columns 3..4 at row 5 in layout 3, column 0 at row 5 and column
                  // 1 at row 6 in layout 4, and columns 0/7 at row 5 and 1/6 at row 6 in layout 5.
                  if (layoutType != 1 && layoutType != 2) {
                    if (layoutType == 3) {
                      if (cursorX != 3 && cursorX != 4) {
                        if (cursorY == boardSize - 1) tileSelected = false;
                        if (cursorY >= boardSize - 1) {
                          cursorY = boardSize - 1;
                        } else {
                          ++cursorY;
                        }
                      } else {
                        if (cursorY == 5) tileSelected = false;
                        if (cursorY >= 5) {
                          cursorY = 5;
                        } else {
                          ++cursorY;
                        }
                      }
                    } else if (layoutType == 4) {
                      if (cursorX == 0) {
                        if (cursorY == 5) tileSelected = false;
                        if (cursorY >= 5) {
                          cursorY = 5;
                        } else {
                          ++cursorY;
                        }
                      } else if (cursorX == 1) {
                        if (cursorY == 6) tileSelected = false;
                        if (cursorY >= 6) {
                          cursorY = 6;
                        } else {
                          ++cursorY;
                        }
                      } else {
                        if (cursorY == boardSize - 1) tileSelected = false;
                        if (cursorY >= boardSize - 1) {
                          cursorY = boardSize - 1;
                        } else {
                          ++cursorY;
                        }
                      }
                    } else if (layoutType == 5) {
                      if (cursorX != 0 && cursorX != 7) {
                        if (cursorX != 1 && cursorX != 6) {
                          if (cursorY == boardSize - 1) tileSelected = false;
                          if (cursorY >= boardSize - 1) {
                            cursorY = boardSize - 1;
                          } else {
                            ++cursorY;
                          }
                        } else {
                          if (cursorY == 6) tileSelected = false;
                          if (cursorY >= 6) {
                            cursorY = 6;
                          } else {
                            ++cursorY;
                          }
                        }
                      } else {
                        if (cursorY == 5) tileSelected = false;
                        if (cursorY >= 5) {
                          cursorY = 5;
                        } else {
                          ++cursorY;
                        }
                      }
                    }
                  } else {
                    if (cursorY == boardSize - 1) tileSelected = false;
                    if (cursorY >= boardSize - 1) {
                      cursorY = boardSize - 1;
                    } else {
                      ++cursorY;
                    }
                  }
                  trySwap();
                  keyCode = 0;
                  break;

                case -1:
                case KEY_NUM2:
                  if (layoutType == 1 || layoutType == 3 || layoutType == 5) {
                    if (cursorY == 0) tileSelected = false;

                    if (cursorY <= 0) {
                      cursorY = 0;
                    } else {
                      --cursorY;
                    }
                  } else if (layoutType == 2) {
                    // Layout 2's top holes cover columns 0..1 and 6..7 in rows 0..1, so only
                    // columns 2..5 reach row 0.
                    if (cursorX >= 2 && cursorX <= 5) {
                      if (cursorY == 0) tileSelected = false;

                      if (cursorY <= 0) {
                        cursorY = 0;
                      } else {
                        --cursorY;
                      }
                    } else {
                      if (cursorY == 2) tileSelected = false;

                      if (cursorY <= 2) {
                        cursorY = 2;
                      } else {
                        --cursorY;
                      }
                    }
                  } else if (layoutType == 4) {
                    if (cursorX == 6) {
                      if (cursorY == 1) tileSelected = false;

                      if (cursorY <= 1) {
                        cursorY = 1;
                      } else {
                        --cursorY;
                      }
                    } else if (cursorX == 7) {
                      if (cursorY == 2) tileSelected = false;
                      if (cursorY <= 2) {
                        cursorY = 2;
                      } else {
                        --cursorY;
                      }
                    } else {
                      if (cursorY == 0) tileSelected = false;
                      if (cursorY <= 0) {
                        cursorY = 0;
                      } else {
                        --cursorY;
                      }
                    }
                  }
                  trySwap();
                  keyCode = 0;
                  break;
                case KEY_NUM0:
                  // The bomb empties every type-2 gem. `falling` is forced on so the refill chain
                  // runs even if no match is found afterwards.
                  if (bombCount != 0) {
                    --bombCount;
                    explodeBomb();
                    clearing = true;
                    falling = true;
                    clearing = findMatches();
                    keyCode = 0;
                  }
                  break;
                default:
                  break;
              }
            }
            break;

          case 105:
            // Finishing the 20th level turns the count into 21 so the next level intro shows the
            // end-of-game text.
            if (levelNumber == 20) levelNumber = 21;
            switch (keyCode) {
              case -6:
              case -5:
              case KEY_NUM5:
                // A loss returns to the menu; a win goes to state 108 to pick the next unplayed
                // level.
                if (levelResult == 2) {
                  state = 102;
                } else if (levelResult == 1) {
                  state = 108;
                }
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 106:
            // Resets per-level fields and re-randomizes the board on every pass while the level
            // intro is shown; select starts play, or returns to the menu after level 21.
            levelLoaded = false;
            randomizeGrid();
            markers = new int[boardSize][boardSize];
            levelResult = 0;
            playerActed = false;
            playTimer = 0;
            collectedCount = 0;
            playerScore = 0;
            computerScore = 0;
            prevBY = 0;
            prevBX = 0;
            prevAY = 0;
            prevAX = 0;
            lastClearCountTotal = 0;
            clearCountTotal = 0;
            targetPending = true;
            turnPending = true;
            switch (keyCode) {
              case -6:
              case -5:
              case KEY_NUM5:
                if (levelNumber == 21) {
                  state = 102;
                } else {
                  state = 103;
                }
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          case 107:

            ++levelLoadTick;
            // Loading is spread over 16 passes so the loading screen can repaint between batches
            // of image loads.
            if (levelLoadTick == 1) {
              if (musicOn) {
                MusicPlayer.enabled = true;
                MusicPlayer.play("0.mid");
              }
            } else if (levelLoadTick == 8) {
              menuBgImage = loadImage("menu_bg");
              menuUiImage = loadImage("menu_ui");
              menuUi1Image = loadImage("menu_ui1");
              menuWzImage = loadImage("menu_wz");
              arrowImage = loadImage("jiantou");
              checkImage = loadImage("gou");
              snapshotImage = Image.createImage(screenWidth, screenHeight);
            } else if (levelLoadTick == 16) {
              levelLoadTick = 0;
              // Gem images are named by number, "1" to "6".
              for (int i = 1; i <= gemImages.length - 1; ++i) {
                gemImages[i] = loadImage(String.valueOf(i));
              }
              musicImage = loadImage("music");
              softKeyImage = loadImage("anjiu");
              gameBgImage = loadImage("game_bg");
              uiBarImage = loadImage("UI_02");
              //ui两边
              uiSideImage = loadImage("UI_03");
              //元素格子
              tileImage = loadImage("ui001");
              //边框横条
              frameHorizontalImage = loadImage("kuang1");
              //边框拐角
              frameCornerImage = loadImage("kuang2");
              //边框竖条
              frameVerticalImage = loadImage("kuang3");
              //获取数字字体
              digitImage = loadImage("shuzi");
              resultBgImage = loadImage("result_bg");
              resultTextImage = loadImage("result_wenzi");
              bombImage = loadImage("bomb");
              pauseImage = loadImage("zanting");
              sleep(10);
              state = 102;
            }
            break;

          case 108:

            // Draws a random mode (1..4) and layout (1..5) and keeps the pair only if it has not
            // been played. Otherwise `needsInit` stays true and the next pass draws again. An
            // accepted pair bumps the level count and saves progress.
            if (levelLoaded == false) {
              if (levelNumber < 21) {
                if (needsInit) {
                  bombCount = 1;
                  gameMode = random.nextInt(4) + 1;
                  layoutType = random.nextInt(5) + 1;
                  needsInit = false;
                  if (levelPlayed[gameMode - 1][layoutType - 1] == 0) {
                    levelPlayed[gameMode - 1][layoutType - 1] = 1;
                    ++levelNumber;
                    //关卡加载
                    levelLoaded = true;
                    levelLoader = new LevelLoader(this);
                    levelLoader.saveProgress();
                  } else {
                    needsInit = true;
                  }
                }
              } else {
                // Once 21 is reached there is nothing left to pick, so the end-of-game intro is
                // shown.
                state = 106;
              }
            }
            if (levelLoaded == true) {
              state = 106;
            }
            break;

          case 111:

            switch (keyCode) {
              // Left soft key confirms and erases progress through state 0; right soft key returns
              // to the menu.
              case -6:
                state = 0;
                break;
              case -7:
                state = 102;
                break;
              default:
                break;
            }
            keyCode = 0;
            break;

          default:
            break;
        }

      }
      // Every loop pass ends with one synchronous repaint, paused or not.
      repaintNow();
    }
  }

  /**
   * An interrupt only prints its trace; the caller carries on as if the full time had passed.
   */
  private static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * `serviceRepaints` waits for the pending paint to finish, so each loop pass is drawn before the
   * next logic step runs.
   */
  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  public final void keyPressed(int keyCode) {

    // The key is stored before the early return below, so handlers can still read it; the return
    // only skips the resume and intro logic.
    this.keyCode = keyCode;
    // Keys arriving during a slide or swap-back are dropped so the board cannot change
    // mid-animation.
    if (falling || swapping || swappingBack) {
      this.keyCode = 0;
    }

    if (state == 100 || state == 107 || (needsInit == true && state != 104) || state == 108) {
      return;
    }

    if (state == 0 && introCountdown > 1) {
      introCountdown = 1;
    }

    if (state == 104) {
      // Replaces the waking key with KEY_STAR, which no state handler acts on, so the press that
      // resumes the game is not also taken as a command.
      this.keyCode = KEY_STAR;
      // 回收内存
      System.gc();
      state = savedState;
      // Music is not restarted when resuming into the return-to-menu confirmation, where it had
      // been stopped on purpose.
      if (musicOn && state != 99) {
        MusicPlayer.enabled = true;
        MusicPlayer.play("0.mid");
      }
      repaintNow();
      paused = false;
    }
  }

  /**
   * Saves the current state only on the first hide, so repeated hides still resume the original
   * screen.
   */
  protected final void hideNotify() {

    //暂停
    if (state != 104) {
      savedState = state;
      //是否返回主菜单时音乐已停，开关不变
      if (state != 99) musicOn = MusicPlayer.enabled;
    }
    state = 104;
    MusicPlayer.enabled = false;
    MusicPlayer.stop();
    paused = true;
  }

  /**
   * Only restarts the loop; the game stays on state 104 until a key is pressed.
   */
  protected final void showNotify() {
    paused = false;
    repaintNow();
  }
}
