/*
 * Runs a whole block-clearing puzzle game on a full-screen canvas. A loop thread calls repaint and
 * serviceRepaints about every 10 ms, and all logic runs inside paint as a state machine: state
 * selects the screen, and during play subState selects the phase. keyPressed stores keys in the
 * static pendingKey, and paint consumes each one and resets it to the 999 sentinel. Play uses a
 * 10x10 cell array and an incoming row, and advances on timed ticks that checkTimer measures from
 * frameDelta. setState swaps the shared backgroundImage per state group, images come from a packed
 * resource, level parameters come from masked text maps, and progress is kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() is the frame loop, which drives paint and so all game logic.
 */
public class Game extends FullCanvas implements Runnable {
   private GameMIDlet midlet;
   private TickerThread ticker;
   public volatile Thread gameThread = null;
   // States that share the same background image
   private static final byte[][] stateGroups = new byte[][]{{2}, {3}, {4}, {7, 19}, {20, 13}, {8, 11, 17, 21}, {6}};
   /**
    * Holds the latest unprocessed key code, with 999 meaning none. keyPressed sets it and paint
    * resets it after acting, so each press is handled at most once.
    */
   public static int pendingKey = 999;
   public static int lastKey = 999;
   /**
    * Parallel to menuIds: the main menu returns the id at the highlighted index, and state 4 uses
    * that id directly as the next state. Choosing 16 makes run() exit the game.
    */
   private String[] menuLabels = new String[]{"开  始", "读  取", "设  置", "排  名", "帮  助", "退  出"};
   private byte[] menuIds = new byte[]{6, 9, 12, 13, 14, 16};
   private String[] pauseLabels = new String[]{"继续游戏", "游戏帮助", "声音:打开", "回主菜单"};
   /**
    * Parallel to pauseLabels. 11, 19 and 4 are states to switch to, while -1 marks the sound
    * entry, which state 17 toggles in place. Label 2 is rewritten to show the current sound
    * setting.
    */
   private byte[] pauseIds = new byte[]{11, 19, -1, 4};
   /**
    * Start time of the previous frame, set in start() and then once per loop pass to work out
    * frameDelta.
    */
   private long lastTime = 0L;
   /**
    * Millisecond accumulators for checkTimer, indexed by slot. Slot 0 is shared by every state's
    * periodic timer and slot 1 by the life-lost delay.
    */
   private long[] stateElapsed = new long[5];
   /**
    * Milliseconds between the last two loop passes, added to a slot on every checkTimer call.
    */
   private int frameDelta = 0;
   /**
    * Seeded once from the clock and shared through randomBelow by all block and bomb generation.
    */
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Set true by setState so that the new state can do its one-time setup and full draw on its
    * first frame.
    */
   private boolean firstFrame = true;
   /**
    * Redraw request for menu-like states: cleared after drawing and set again by any key press, so
    * the screen repaints only when something changed.
    */
   private boolean needsPaint = true;
   /**
    * Redraw request for the help screen, set again on every tick so the scrolling text is redrawn.
    */
   private boolean helpDirty = true;
   /**
    * Set by setSubState (and when resuming from pause) so that a game phase runs its one-time
    * entry code on its first frame.
    */
   private boolean enterFlag = true;
   private boolean stateFlag = true;
   /**
    * Set when the tick timer fires and cleared when a phase runs one game step. Game logic
    * therefore advances once per tick, not once per frame.
    */
   private boolean tickReady = true;
   // XOR key applied to the map resources
   private static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0};
   private ScrollList textPanel;
   /**
    * Position in extraLifeScores of the next threshold that grants a life.
    */
   private int extraLifeIndex = 0;
   /**
    * Becomes false once every threshold has been passed, which stops addScore from granting more
    * lives.
    */
   private boolean hasMoreExtraLives = true;
   /**
    * Score thresholds that each grant one extra life. They are checked in order, so each one can
    * pay out only once per game.
    */
   public int[] extraLifeScores = new int[]{5000, 12000, 30000, 50000, 80000, 120000};
   /**
    * Whether sub-state 7 has finished its banner and is now running the result screen.
    */
   private boolean showingResult = false;
   /**
    * Current screen. setState changes it, paint switches on it, and run() exits when it becomes
    * 16.
    */
   private int state = 0;
   /**
    * Phase within state 11: 0 new game, 2 level setup, 4 start dialog, 6 play, 7 level cleared, 8
    * life lost, 9 final banner.
    */
   private int subState = 0;
   /**
    * Step of the banner slide in sub-states 7 and 9; it runs 0 to 3 and then hands over.
    */
   private int bannerPhase = 0;
   private MovingSprite bannerSprite;
   private Animation startDialog;
   private Animation lostLifeDialog;
   private Settings optionsPanel;
   private HelpPanel rankingPanel;
   private ItemPicker menuPanel;
   private ItemPicker pauseMenu;
   private ResultScreen resultScreen;
   /**
    * Running score for the current game. It is static, so it is reset only by sub-state 0 and
    * loadGame.
    */
   public static int totalScore;
   /**
    * Number of empty cells on the board when a level is cleared, counted just before the clear.
    */
   public static int clearedCount;
   /**
    * Copy of lives taken on entering the level-cleared phase.
    */
   public static int livesLeft;
   public static String optionsStoreName = "erdoqblocko";
   public static String rankingStoreName = "erdoqblockr";
   public static String saveStoreName = "erdoqblocks";
   /**
    * The canvas size assumed by every full-screen fill, clip and centring calculation.
    */
   public static int screenWidth = 176;
   public static int screenHeight = 208;
   /**
    * Number of levels per game. Clearing level index maxLevels-1 ends the game with the final
    * banner.
    */
   public static int maxLevels = 8;
   /**
    * The board's top-left corner and cell pitch. Cell i is drawn at x = 10 + (i % 10) * 13 and y =
    * 34 + (i / 10) * 13, so index 57 lands at (101, 99).
    */
   public static int boardX = 10;
   public static int boardY = 34;
   public static int cellSize = 13;
   /**
    * Board dimensions. The cell arrays and the index arithmetic elsewhere hard-code 10 and 100
    * rather than reading these fields.
    */
   public static int boardCols = 10;
   public static int boardRows = 10;
   /**
    * Zero-based current level. It selects the map section, the background image and which arrow
    * sprites run, and it is shown as levelIndex+1.
    */
   public int levelIndex = 0;
   public String resourcePath = "/";
   /**
    * Map resources chosen by Settings.options[0]; loadGame clamps that option to 0 or 1 to match
    * this array's length.
    */
   public String[] mapFiles = new String[]{"0.bin", "1.bin"};
   /**
    * Lines shown by the scrolling text panel in state 14.
    */
   public String[] helpText = new String[]{"", "", "-====帮助====-", "", "+++游戏简介+++", "", "这是一款特效精", "彩的益智游戏，", "各种颜色的方块", "在屏幕下方凑成", "一排，然后向上", "升起，同色的方", "块中只要有三块", "或三块以上碰到", "一起，点击其中", "任意一块，就会", "爆炸消失。游戏", "中还会出现各种", "方向、各种颜色", "的炸雷，供玩家", "救急之用。游戏", "提供了两种模式", "以满足不同爱好", "和程度玩家的需", "要，另外，难度", "也有“简单”和“困", "难”两种供玩家", "选择。游戏还提", "供了自动存盘的", "功能。", "", "+++游戏规则+++", "", "玩家控制光标框", "上下左右移动，", "点击消去选中的", "方块和炸雷，屏", "幕中任意一列的", "方块碰到屏幕顶", "端，玩家就失去", "一条“生命”，", "从本关重新开始", "如果将屏幕上的", "方块全部消去，", "可以获得额外的", "加分1000。", "", "+++操作方法+++", "", "---消掉方块---", "OK键", "数字键5", "---向上移动---", "方向键上", "数字键2", "---向下移动---", "方向键下", "数字键8", "---向左移动---", "方向键左", "数字键4", "---向右移动---", "方向键右", "数字键6", "", "+++关于+++", "", "示例互动娱乐", "发行商", "中国大陆地区独", "家发行", "www.publisher.example", "客服电话及邮箱：", "000-00000000", "service", "@publisher.example", "", "+++内容提供+++", "示例内容工作", "室", "www.studio.example", "游戏版本:1.0"};
   /**
    * Lines scrolled in state 22 after the last level is cleared.
    */
   public String[] endingText = new String[]{"", "", "恭喜您通关啦！", "", "欢迎您尝试更具", "挑战性的难度，", "主菜单设置中可", "以设置游戏难度", "", "欢迎您访问我们", "的网站下载更多", "游戏关卡和地图", "www.studio.example", "", "", "-=游戏制作=-", "", "=策划=", "Alex", "", "=程序=", "Sam", "", "=美术=", "Kim", "", "=音乐=", "Lee", "", "=关卡=", "Sam", "", "=移植=", "Sam", "", "=测试=", "Max", "", "2005 STUDIO"};
   public static String logoSound = "logo";
   public static String startSound = "start";
   public static String levelUpSound = "levelup";
   public static String deadSound = "dead";
   public static String musicSound = "music";
   public static Image backgroundImage;
   public static Image clearedLabelImage;
   public static Image livesLabelImage;
   public static Image dialogImage;
   public static Image digitImage;
   public static Image levelClearImage;
   public static Image buttonImage;
   public static Image blockImage;
   public static Image bombImage;
   public static Image frameImage;
   public static Image arrowImage;
   public static Image cursorImage;
   public static Image background2Image;
   public static Image background3Image;
   public static Image pointerImage;
   public static Image scoreDigitImage;
   public static Image bombBlastImage;
   public static Image blockBlastImage;
   /**
    * Level parameters filled by loadLevelMap: colour count, initial filled rows, ticks per
    * incoming cell, bomb chance, and rows to survive. All five stay -1 if parsing fails.
    */
   public int colorCount;
   public int initialRows;
   public int dropInterval;
   public int bombRate;
   public int targetRows;
   /**
    * Set by the load menu entry (state 9), which makes sub-state 0 apply the saved game.
    */
   private boolean loadSaved = false;
   /**
    * Counts sleepFrame calls; state 0 draws the loading bar 3 px wide per count.
    */
   private int loadCounter = 0;
   private boolean loaded = false;
   /**
    * Progress through the 9,1,1 key sequence on the pause screen: -1 idle, 0 after 9, 1 after 9,1.
    */
   public int keySequenceStep = -1;
   /**
    * When 0, every generated bomb is converted to a colour bomb; -1 leaves generation as it is.
    */
   public int colorBombMode = -1;
   /**
    * Remaining lives. A life is lost when a row is pushed while the top row is occupied, and one
    * is gained at each extraLifeScores threshold.
    */
   public int lives;
   // Cell codes: 0-6 blocks, 7-13 directional bombs, 14-20 colour bombs,
   // 21 goal marker, 22 block explosion, 23 bomb explosion, -1 empty
   public int[] cells = new int[100];
   /**
    * Queue of cell indices for the flood fill. Used entries always form a prefix starting at 0 and
    * the rest hold -1, so clearing up to the first -1 resets it.
    */
   public int[] floodQueue = new int[100];
   /**
    * The row that will enter at the bottom on the next push. In mode 0 it fills one cell per drop;
    * in mode 1 it is generated in full ahead of time.
    */
   public int[] incomingRow = new int[10];
   /**
    * Cell under the cursor. It starts bottom-left at 90 and moves up with the board on each push.
    */
   public int cursorIndex = 90;
   /**
    * Ticks left before mode 0 adds the next cell to incomingRow; it is reloaded from dropInterval.
    */
   public int dropTimer = 0;
   /**
    * Cells added to incomingRow so far in mode 0; reaching 10 triggers a push.
    */
   public int incomingCount = 0;
   /**
    * Rows pushed so far this level, capped at targetRows. Reaching the cap switches generation to
    * goal markers and marks the level as won on the next push.
    */
   public int completedRows = 0;
   /**
    * Keeps the empty-board bonus from paying again until the next row push resets it.
    */
   public boolean bonusGiven = false;
   /**
    * Selects the frame pair for frameSprite: 1 after a failed click or a top-out, 2 after a
    * successful clear, 3 for goal rows and the empty-board bonus, 0 otherwise.
    */
   private int animMode = 0;
   /**
    * 0 = cells trickle in over time and bombs use a chance out of 100; 1 = a full row is pushed
    * after every clear and bombs use a chance out of 50.
    */
   public int gameMode = 0;
   /**
    * Set when an explosion has been fully settled; in mode 1 it triggers the next row push.
    */
   public boolean rowReady = false;
   /**
    * Post-explosion pipeline. 1 means a blast animation finished and gravity is due, 2 means
    * column compaction is due, and 0 means idle.
    */
   public int actionState = 0;
   /**
    * Animations keyed by board position rather than by block. The draw loop creates missing ones
    * and drops those whose cell is empty, so they are not moved when cells shift.
    */
   public Animation[] cellSprites = new Animation[100];
   public Animation[] blastSprites = new Animation[100];
   public Animation[] incomingSprites = new Animation[10];
   public Animation frameSprite;
   public Animation cursorSprite;
   public Animation[] arrowSprites = new Animation[4];
   /**
    * Fixed pool of floating score popups; spawnScore reuses the first one that is not playing.
    */
   public NumberSprite[] scoreSprites = new NumberSprite[5];

   public Game(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Starts the frame loop thread and a TickerThread. lastTime is set before the loop starts, so
    * the first frameDelta is small.
    */
   public synchronized void start() {
      this.gameThread = new Thread(this);
      this.lastTime = System.currentTimeMillis();
      this.gameThread.start();
      this.ticker = new TickerThread(this);
      this.ticker.start();
   }

   /**
    * The loop keeps going while gameThread still refers to this thread; stop() clears that field
    * to end it after the current frame.
    */
   public void run() {
      Thread thread = Thread.currentThread();

      while(thread == this.gameThread) {
         long now = System.currentTimeMillis();
         // Elapsed time since the previous pass, which every checkTimer call this frame adds to
         // its slot.
         this.frameDelta = (int)(now - this.lastTime);
         this.repaint();
         // serviceRepaints blocks until paint has run, so each loop pass executes exactly one step
         // of the state machine on this thread.
         this.serviceRepaints();
         this.lastTime = now;
         // Checked after painting, so choosing the exit entry (id 16) leaves the loop on the next
         // pass and asks the MIDlet to exit.
         if(this.state == 16) {
            this.midlet.exitGame();
            return;
         }

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }

         thread = Thread.currentThread();
      }

   }

   /**
    * Loads every image and UI object, calling sleepFrame after each step. That makes 30 calls,
    * which advance loadCounter to 30 and fill the 90 px outline drawn by state 0. loaded is set
    * last, so state 0 leaves only after everything exists.
    */
   public void loadImages() {
      try {
         backgroundImage = Image.createImage("/monternet.png");
         this.sleepFrame();
         dialogImage = this.loadPackedImage(17454);
         this.sleepFrame();
         digitImage = this.loadPackedImage(636);
         this.sleepFrame();
         clearedLabelImage = this.loadPackedImage(14591);
         this.sleepFrame();
         livesLabelImage = this.loadPackedImage(14433);
         this.sleepFrame();
         levelClearImage = this.loadPackedImage(0);
         this.sleepFrame();
         buttonImage = this.loadPackedImage(14017);
         this.sleepFrame();
         blockImage = this.loadPackedImage(22266);
         this.sleepFrame();
         bombImage = this.loadPackedImage(19169);
         this.sleepFrame();
         frameImage = this.loadPackedImage(15232);
         this.sleepFrame();
         arrowImage = this.loadPackedImage(14704);
         this.sleepFrame();
         cursorImage = this.loadPackedImage(18467);
         this.sleepFrame();
         background2Image = this.loadPackedImage(26733);
         this.sleepFrame();
         background3Image = this.loadPackedImage(23772);
         this.sleepFrame();
         pointerImage = this.loadPackedImage(18710);
         this.sleepFrame();
         scoreDigitImage = this.loadPackedImage(18910);
         this.sleepFrame();
         bombBlastImage = this.loadPackedImage(20757);
         this.sleepFrame();
         blockBlastImage = this.loadPackedImage(19953);
         this.sleepFrame();
      } catch (Exception e) {
         System.out.println("Loading Create error:    " + e.getMessage());
      }

      this.optionsPanel = new Settings();
      this.sleepFrame();
      this.menuPanel = new ItemPicker(72, 123, this.menuLabels, this.menuIds);
      this.menuPanel.setColors(16777215, 13684976);
      this.sleepFrame();
      // The pause menu label shows the action available, so it reads "sound off" when sound is
      // currently on (option 2 == 1).
      if(Settings.options[2] == 1) {
         this.pauseLabels[2] = "声音:关闭";
      }

      this.pauseMenu = new ItemPicker(60, 50, this.pauseLabels, this.pauseIds);
      this.sleepFrame();
      this.frameSprite = new Animation();
      this.sleepFrame();
      this.arrowSprites[0] = new Animation();
      this.sleepFrame();
      this.arrowSprites[1] = new Animation();
      this.sleepFrame();
      this.arrowSprites[2] = new Animation();
      this.sleepFrame();
      this.arrowSprites[3] = new Animation();
      this.sleepFrame();
      this.startDialog = new Animation();
      this.lostLifeDialog = new Animation();
      this.sleepFrame();
      this.bannerSprite = new MovingSprite();
      this.sleepFrame();
      this.textPanel = new ScrollList(screenWidth, screenHeight);
      this.sleepFrame();
      this.rankingPanel = new HelpPanel();
      this.sleepFrame();
      this.loaded = true;
   }

   public void paint(Graphics graphics) {
      try {
         switch(this.state) {
         // Loading screen. The first frame draws the text and bar outline once; every later frame
         // only fills the bar, until loaded moves on to state 1.
         case 0:
            if(this.firstFrame) {
               this.firstFrame = false;
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               graphics.setColor(0, 0, 0);
               Painter.drawText(graphics, "读取中...", 64, 88);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.setColor(0, 0, 255);
               graphics.drawRect(43, 130, 90, 5);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 255);
            // With 3 px per sleepFrame call, 30 calls reach the full 90 px width of the outline
            // drawn at x 43.
            graphics.fillRect(43, 130, this.loadCounter * 3, 5);
            if(this.loaded) {
               this.setState(1);
            }
            break;
         // First of three splash screens, each shown for 2000 ms unless a key skips straight to
         // the menu.
         case 1:
            if(this.firstFrame) {
               this.firstFrame = false;
               // Drops any key pressed during loading, so it cannot skip this screen at once.
               pendingKey = 999;
               Settings.playSound(logoSound);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               Sprite.drawRegion(graphics, backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

               // Clears all timers so the 2000 ms count starts at zero rather than from time left
               // over in slot 0.
               for(int i = 0; i < this.stateElapsed.length; ++i) {
                  this.stateElapsed[i] = 0L;
               }
            }

            if(pendingKey != 999) {
               this.setState(4);
               pendingKey = 999;
            }

            // checkTimer adds frameDelta on every frame, so this fires about 2 s after the first
            // frame; the following splash states reuse slot 0 in the same way.
            if(this.checkTimer(2000, 0)) {
               this.setState(2);
            }
            break;
         case 2:
            if(this.firstFrame) {
               this.firstFrame = false;
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               Sprite.drawRegion(graphics, backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
            }

            if(pendingKey != 999) {
               this.setState(4);
               pendingKey = 999;
            }

            if(this.checkTimer(2000, 0)) {
               this.setState(3);
            }
            break;
         case 3:
            if(this.firstFrame) {
               this.firstFrame = false;
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               Sprite.drawRegion(graphics, backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
            }

            if(pendingKey != 999) {
               this.setState(4);
               pendingKey = 999;
            }

            if(this.checkTimer(2000, 0)) {
               this.setState(4);
            }
            break;
         // Main menu. It is redrawn only when needsPaint is set, and any key sets that flag again.
         case 4:
            if(this.firstFrame) {
               this.firstFrame = false;
            }

            if(this.needsPaint) {
               this.needsPaint = false;
               Sprite.drawRegion(graphics, backgroundImage, 0, 0, 0, 0, screenWidth, screenHeight);
               this.menuPanel.paint(graphics);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.needsPaint = true;
               switch(pendingKey) {
               case -6:
               case -5:
               case 53:
                  // Select, left soft key or 5 jump to the state id stored for the highlighted
                  // entry, for example 12 for settings.
                  this.setState(this.menuPanel.currentValue());
                  break;
               case -2:
               case 56:
                  this.menuPanel.next();
                  break;
               case -1:
               case 50:
                  this.menuPanel.previous();
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Mode choice. Up/2 picks mode 0 and down/8 picks mode 1, and the pointer is drawn at y
         // 94 or 120 to match.
         case 6:
            if(this.needsPaint) {
               this.needsPaint = false;
               Sprite.drawRegion(graphics, backgroundImage, 0, 0, 0, 0, screenWidth, screenHeight);
               if(this.gameMode == 0) {
                  Sprite.drawRegion(graphics, pointerImage, 36, 94, 0, 0, 21, 15);
               } else {
                  Sprite.drawRegion(graphics, pointerImage, 36, 120, 0, 0, 21, 15);
               }

               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.needsPaint = true;
               switch(pendingKey) {
               case -7:
                  this.setState(4);
                  break;
               case -6:
               case -5:
               case 53:
                  this.setState(7);
                  break;
               case -2:
               case 56:
                  this.gameMode = 1;
                  break;
               case -1:
               case 50:
                  this.gameMode = 0;
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Intermediate screen before a new game. It moves on after 10 s or any key, and clears
         // loadSaved so a new game ignores the save.
         case 7:
            if(this.firstFrame) {
               this.firstFrame = false;
               this.loadSaved = false;
               Sprite.drawRegion(graphics, backgroundImage, 0, 0, 0, 0, screenWidth, screenHeight);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
            }

            if(this.checkTimer(10000, 0)) {
               this.setState(10);
            }

            if(pendingKey != 999) {
               this.setState(10);
               pendingKey = 999;
            }
            break;
         // Load entry: marks the save to be applied, then takes the same path as a new game
         // through state 10.
         case 9:
            this.loadSaved = true;
            this.setState(10);
            break;
         // Draws the loading text once and enters play at sub-state 0. Sub-states 0 and 2 draw
         // nothing, so the text stays visible while the level is built.
         case 10:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            Painter.drawText(graphics, "读取中...", 64, 125);
            this.setState(11);
            this.setSubState(0);
            break;
         case 11:
            switch(this.subState) {
            // Resets everything that belongs to a whole game, then lets loadGame overwrite those
            // fields that the save holds.
            case 0:
               this.levelIndex = 0;
               this.hasMoreExtraLives = true;
               this.extraLifeIndex = 0;
               this.colorBombMode = -1;
               this.keySequenceStep = -1;
               this.bannerPhase = 0;
               totalScore = 0;
               this.lives = 3;
               if(this.loadSaved) {
                  this.loadGame();
               }

               // Goes to level setup; there is no sub-state 1.
               this.setSubState(2);
               break;
            // Level setup, also used to retry after a lost life and to start the next level. It
            // resets only per-level state, so score, lives and levelIndex carry over.
            case 2:
               // Reads this level's parameters; they must be set before the fill below, which uses
               // initialRows, colorCount and bombRate.
               this.loadLevelMap(this.resourcePath + this.mapFiles[Settings.options[0]]);
               this.showingResult = false;
               this.rowReady = false;
               this.animMode = 0;
               this.actionState = 0;
               this.cursorIndex = 90;
               this.dropTimer = this.dropInterval;
               this.incomingCount = 0;
               this.completedRows = 0;
               this.bonusGiven = false;
               this.startDialog.start();
               this.frameSprite.start();

               for(int i = 0; i < this.scoreSprites.length; ++i) {
                  this.scoreSprites[i] = null;
               }

               for(int i = 0; i < this.scoreSprites.length; ++i) {
                  this.scoreSprites[i] = new NumberSprite();
               }

               for(int i = 0; i < this.cells.length; ++i) {
                  this.cells[i] = -1;
               }

               // Clears the queue up to its first -1. On the first run the array is all zeros, so
               // every entry is set to -1 and the prefix rule starts to hold.
               for(int i = 0; i < this.floodQueue.length && this.floodQueue[i] != -1; ++i) {
                  this.floodQueue[i] = -1;
               }

               for(int i = 0; i < this.incomingRow.length; ++i) {
                  this.incomingRow[i] = -1;
               }

               for(int i = 0; i < this.cellSprites.length; ++i) {
                  this.cellSprites[i] = null;
               }

               for(int i = 0; i < this.blastSprites.length; ++i) {
                  this.blastSprites[i] = null;
               }

               for(int i = 0; i < this.incomingSprites.length; ++i) {
                  this.incomingSprites[i] = null;
               }

               // Fills the bottom initialRows rows. With initialRows 4 the loop starts at (10 - 4)
               // * 10 = 60 and runs to 99.
               for(int i = (boardRows - this.initialRows) * 10; i < this.cells.length; ++i) {
                  int kind = randomBelow(this.colorCount);
                  if(this.gameMode == 0) {
                     // A bomb code is 7 plus a value below 7 + colorCount, so 7..13 are the
                     // directional bombs and 14 onward are colour bombs for colours
                     // 0..colorCount-1. With 4 colours the range is 7..17.
                     if(randomBelow(100) < this.bombRate) {
                        kind = 7 + randomBelow(7 + this.colorCount);
                     }
                  } else if(randomBelow(50) < this.bombRate) {
                     kind = 7 + randomBelow(7 + this.colorCount);
                  }

                  // With colorBombMode on, any bomb code becomes a colour bomb of a random
                  // existing colour.
                  if(this.colorBombMode == 0 && kind > 6) {
                     kind = 14 + randomBelow(this.colorCount);
                  }

                  this.cells[i] = kind;
                  this.cellSprites[i] = new Animation();
                  this.cellSprites[i].start();
               }

               // Mode 1 needs a full incoming row ready from the start, because a push happens
               // after the first clear.
               if(this.gameMode == 1) {
                  for(int i = 0; i < 10; ++i) {
                     int kind = randomBelow(this.colorCount);
                     if(randomBelow(50) < this.bombRate) {
                        kind = 7 + randomBelow(7 + this.colorCount);
                     }

                     if(this.colorBombMode == 0 && kind > 6) {
                        kind = 14 + randomBelow(this.colorCount);
                     }

                     this.incomingRow[i] = kind;
                     this.incomingSprites[i] = new Animation();
                     this.incomingSprites[i].start();
                  }
               }

               this.cursorSprite = new Animation();
               this.cursorSprite.start();
               // The four arrow sprites switch on at level indexes 1, 3, 5 and 7, so later levels
               // show more of them.
               if(this.levelIndex >= 1) {
                  this.arrowSprites[0].start();
               } else {
                  this.arrowSprites[0].stop();
               }

               if(this.levelIndex >= 3) {
                  this.arrowSprites[1].start();
               } else {
                  this.arrowSprites[1].stop();
               }

               if(this.levelIndex >= 5) {
                  this.arrowSprites[2].start();
               } else {
                  this.arrowSprites[2].stop();
               }

               if(this.levelIndex >= 7) {
                  this.arrowSprites[3].start();
               } else {
                  this.arrowSprites[3].stop();
               }

               Settings.playSound(startSound);
               this.setSubState(4);
               break;
            // Intro: the start dialog animates one frame per tick and play begins when drawFrame
            // reports 1. Keys pressed meanwhile are thrown away.
            case 4:
               if(this.tickReady) {
                  this.tickReady = false;
                  this.drawBackground(graphics);
                  if(this.startDialog.drawFrame(graphics, dialogImage, (screenWidth - 43) / 2, (screenHeight - 15) / 2, new int[][]{{44, 0, 10}, {0, 0, 10}}, 43, 15) == 1) {
                     this.startDialog.stop();
                     this.setSubState(6);
                  }
               }

               // Tick period in ms is Settings.options[1] * 30 + 20, for example 80 ms when the
               // option is 2. This same formula paces every game phase.
               if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
                  this.tickReady = true;
               }

               if(pendingKey != 999) {
                  pendingKey = 999;
               }
               break;
            // Main play phase: one game step per tick, with key handling below on every frame.
            case 6:
               // The static parts are drawn once on entry, and again after resuming from pause,
               // which sets enterFlag.
               if(this.enterFlag) {
                  this.enterFlag = false;
                  this.drawBackground(graphics);
                  Sprite.drawRegion(graphics, buttonImage, 4, 194, 35, 0, 35, 13);
               }

               if(this.tickReady) {
                  this.tickReady = false;
                  Settings.playMusic(musicSound);
                  // Mode 0 feeds the incoming row one cell every dropInterval ticks. With
                  // dropInterval 5 a full row, and so a push, arrives every 50 ticks.
                  if(this.gameMode == 0) {
                     --this.dropTimer;
                     if(this.dropTimer == 0) {
                        this.dropTimer = this.dropInterval;
                        // Once enough rows have been pushed, further cells are goal markers (21)
                        // instead of blocks.
                        if(this.completedRows == this.targetRows) {
                           this.animMode = 3;
                           this.incomingRow[this.incomingCount] = 21;
                           ++this.incomingCount;
                        } else {
                           int kind = randomBelow(this.colorCount);
                           if(randomBelow(100) < this.bombRate) {
                              kind = 7 + randomBelow(7 + this.colorCount);
                           }

                           if(this.colorBombMode == 0 && kind > 6) {
                              kind = 14 + randomBelow(this.colorCount);
                           }

                           this.incomingRow[this.incomingCount] = kind;
                           ++this.incomingCount;
                        }
                     }
                  }

                  // Pushes the incoming row when mode 0 has filled all 10 cells, or when mode 1
                  // has finished settling an explosion. Mode 1 never advances incomingCount.
                  if(this.incomingCount == 10 || this.gameMode == 1 && this.rowReady) {
                     this.incomingCount = 0;
                     this.rowReady = false;
                     this.animMode = 0;
                     // Reaching targetRows before this push means the level is won; the empty
                     // cells are counted first as the level's leftover space.
                     if(this.completedRows == this.targetRows) {
                        clearedCount = 0;

                        // Counts the empty cells before the push below changes them.
                        for(int i = 0; i < 100; ++i) {
                           if(this.cells[i] == -1) {
                              ++clearedCount;
                           }
                        }

                        SoundController.stop();
                        Settings.playSound(levelUpSound);
                        this.setSubState(7);
                     }

                     // Any occupied cell in the top row (0..9) at push time costs a life. This
                     // check runs after the win check, so a top-out at the same moment switches to
                     // sub-state 8 instead.
                     boolean toppedOut = false;

                     for(int i = 0; i < 10; ++i) {
                        if(this.cells[i] != -1) {
                           toppedOut = true;
                           this.animMode = 1;
                           SoundController.stop();
                           Settings.playSound(deadSound);
                           this.setSubState(8);
                           break;
                        }
                     }

                     if(!toppedOut) {
                        // The count is capped, so reaching targetRows leaves it there and the win
                        // check keeps firing on later pushes.
                        ++this.completedRows;
                        if(this.completedRows > this.targetRows) {
                           this.completedRows = this.targetRows;
                        }

                        // Copies each row onto the one above it. The old top row is overwritten,
                        // and it is known to be empty here.
                        for(int i = 0; i < 90; ++i) {
                           this.cells[i] = this.cells[i + 10];
                        }

                        for(int i = 90; i < 100; ++i) {
                           this.cells[i] = this.incomingRow[i - 90];
                        }

                        // Mode 1 prepares the next row at once, using goal markers after the
                        // target has been reached. Mode 0 empties the row so it can fill cell by
                        // cell again.
                        if(this.gameMode == 1) {
                           for(int i = 0; i < 10; ++i) {
                              if(this.completedRows == this.targetRows) {
                                 this.animMode = 3;
                                 this.incomingRow[i] = 21;
                              } else {
                                 int kind = randomBelow(this.colorCount);
                                 if(randomBelow(50) < this.bombRate) {
                                    kind = 7 + randomBelow(7 + this.colorCount);
                                 }

                                 if(this.colorBombMode == 0 && kind > 6) {
                                    kind = 14 + randomBelow(this.colorCount);
                                 }

                                 this.incomingRow[i] = kind;
                              }
                           }
                        } else {
                           for(int i = 0; i < 10; ++i) {
                              this.incomingRow[i] = -1;
                           }
                        }

                        this.bonusGiven = false;
                        // The cursor rises with the board so it stays on the same block; on the
                        // top row the move is undone.
                        this.cursorIndex -= 10;
                        if(this.cursorIndex < 0) {
                           this.cursorIndex += 10;
                        }
                     }
                  }

                  // Move whole columns left into columns whose bottom cell is empty
                  if(this.actionState == 2) {
                     // left scans the bottom row for an empty column and right searches for the
                     // next occupied one, then moves that whole column across. For example, bottom
                     // row [A, -, -, B]: column 3 moves into column 1, then B's old slot is found
                     // empty and right continues to the end. This runs on the tick after gravity,
                     // and then signals rowReady.
                     int left = 90;
                     int right = left + 1;

                     while(true) {
                        if(this.cells[left] == -1) {
                           if(this.cells[right] != -1) {
                              for(int row = 0; row <= 9; ++row) {
                                 this.cells[left - row * 10] = this.cells[right - row * 10];
                                 this.cells[right - row * 10] = -1;
                              }

                              continue;
                           }

                           if(++right <= 99) {
                              continue;
                           }
                        } else {
                           if(right > ++left) {
                              continue;
                           }

                           right = left + 1;
                           if(right <= 99) {
                              continue;
                           }
                        }

                        break;
                     }

                     this.actionState = 0;
                     this.rowReady = true;
                  }

                  // Remove exploded cells and let the remaining blocks fall down
                  if(this.actionState == 1) {
                     // Explosion markers become empty only now, after their animation has
                     // finished, so the blast draws over the real cell first.
                     for(int i = 0; i < 100; ++i) {
                        if(this.cells[i] == 22 || this.cells[i] == 23) {
                           this.cells[i] = -1;
                        }
                     }

                     // In each column, target walks up from the bottom to the lowest gap and
                     // source finds the next block above it to drop in. For example, a block at 70
                     // above empty cells at 80 and 90 lands at 90.
                     int column = 0;

                     while(column <= 9) {
                        int target = 90 + column;
                        int source = target - 10;

                        while(true) {
                           if(this.cells[target] == -1) {
                              if(this.cells[source] != -1) {
                                 this.cells[target] = this.cells[source];
                                 this.cells[source] = -1;
                                 continue;
                              }

                              source -= 10;
                              if(source >= 0) {
                                 continue;
                              }
                           } else {
                              target -= 10;
                              if(source < target) {
                                 continue;
                              }

                              source = target - 10;
                              if(source >= 0) {
                                 continue;
                              }
                           }

                           ++column;
                           break;
                        }
                     }

                     // Hands over to column compaction on the next tick, because that block sits
                     // earlier in this method.
                     this.actionState = 2;
                  }

                  this.drawBackground(graphics);
                  boolean boardEmpty = true;

                  // Only codes 0..20 mark the board as occupied, so cells that are still exploding
                  // (22, 23) already count as empty for the bonus.
                  for(int i = 0; i < this.cells.length; ++i) {
                     if(this.cells[i] == -1) {
                        this.cellSprites[i] = null;
                     }

                     if(this.cells[i] >= 0 && this.cells[i] <= 6) {
                        boardEmpty = false;
                        if(this.cellSprites[i] == null) {
                           this.cellSprites[i] = new Animation();
                           this.cellSprites[i].start();
                        }

                        // Picks the block's colour row in blockImage as colour * 13 and cycles
                        // through seven 13 px columns.
                        this.cellSprites[i].drawFrame(graphics, blockImage, boardX + i % 10 * cellSize, boardY + i / 10 * cellSize, new int[][]{{0, this.cells[i] * cellSize, 1}, {13, this.cells[i] * cellSize, 1}, {26, this.cells[i] * cellSize, 1}, {39, this.cells[i] * cellSize, 1}, {52, this.cells[i] * cellSize, 1}, {65, this.cells[i] * cellSize, 1}, {78, this.cells[i] * cellSize, 1}}, cellSize, cellSize);
                     }

                     if(this.cells[i] >= 7 && this.cells[i] <= 20) {
                        boardEmpty = false;
                        if(this.cellSprites[i] == null) {
                           this.cellSprites[i] = new Animation();
                           this.cellSprites[i].start();
                        }

                        if(this.cells[i] <= 13) {
                           // Directional bombs (7..13) and colour bombs (14..20) use different
                           // frame strips; the colour bomb is drawn 1 px right and 1 px up to
                           // centre its 10 px width.
                           this.cellSprites[i].drawFrame(graphics, bombImage, boardX + i % 10 * cellSize, boardY + i / 10 * cellSize, new int[][]{{(this.cells[i] - 7) * 13, 28, 5}, {70, 0, 5}}, 13, 14);
                        } else {
                           this.cellSprites[i].drawFrame(graphics, bombImage, boardX + i % 10 * cellSize + 1, boardY + i / 10 * cellSize - 1, new int[][]{{(this.cells[i] - 14) * 10, 0, 3}, {(this.cells[i] - 14) * 10, 14, 3}}, 10, 14);
                        }
                     }
                  }

                  // Clearing every block pays a one-time 1000 bonus; bonusGiven blocks repeats
                  // until the next push.
                  if(boardEmpty && !this.bonusGiven) {
                     this.addScore(1000);
                     this.spawnScore(60, 145, 1000);
                     this.bonusGiven = true;
                     this.animMode = 3;
                  }

                  // The incoming row is drawn beneath the board at y 169, with a 1 px x offset
                  // from the board columns.
                  for(int i = 0; i < 10; ++i) {
                     if(this.incomingRow[i] == -1) {
                        this.incomingSprites[i] = null;
                     }

                     if(this.incomingRow[i] >= 0 && this.incomingRow[i] <= 6) {
                        if(this.incomingSprites[i] == null) {
                           this.incomingSprites[i] = new Animation();
                           this.incomingSprites[i].start();
                        }

                        this.incomingSprites[i].drawFrame(graphics, blockImage, 11 + i % 10 * cellSize, 169 + i / 10 * cellSize, new int[][]{{0, this.incomingRow[i] * cellSize, 1}, {13, this.incomingRow[i] * cellSize, 1}, {26, this.incomingRow[i] * cellSize, 1}, {39, this.incomingRow[i] * cellSize, 1}, {52, this.incomingRow[i] * cellSize, 1}, {65, this.incomingRow[i] * cellSize, 1}, {78, this.incomingRow[i] * cellSize, 1}}, cellSize, cellSize);
                     }

                     if(this.incomingRow[i] >= 7 && this.incomingRow[i] <= 20) {
                        if(this.incomingSprites[i] == null) {
                           this.incomingSprites[i] = new Animation();
                           this.incomingSprites[i].start();
                        }

                        if(this.incomingRow[i] <= 13) {
                           this.incomingSprites[i].drawFrame(graphics, bombImage, 11 + i % 10 * cellSize, 169 + i / 10 * cellSize, new int[][]{{(this.incomingRow[i] - 7) * 13, 28, 5}, {70, 0, 5}}, 13, 14);
                        } else {
                           this.incomingSprites[i].drawFrame(graphics, bombImage, 11 + i % 10 * cellSize + 1, 169 + i / 10 * cellSize - 1, new int[][]{{(this.incomingRow[i] - 14) * 10, 0, 3}, {(this.incomingRow[i] - 14) * 10, 14, 3}}, 10, 14);
                        }
                     }

                     if(this.incomingRow[i] == 21) {
                        if(this.incomingSprites[i] == null) {
                           this.incomingSprites[i] = new Animation();
                           this.incomingSprites[i].start();
                        }

                        this.incomingSprites[i].drawFrame(graphics, cursorImage, 11 + i % 10 * cellSize, 169 + i / 10 * cellSize, new int[][]{{33, 0, 1}}, cellSize, cellSize);
                     }
                  }

                  // A blast sprite exists only while its cell holds 22 or 23. The first animation
                  // to report completion starts gravity on the next tick.
                  for(int i = 0; i < this.cells.length; ++i) {
                     if(this.cells[i] != 23 && this.cells[i] != 22) {
                        this.blastSprites[i] = null;
                     }

                     if(this.cells[i] == 22) {
                        if(this.blastSprites[i] == null) {
                           this.blastSprites[i] = new Animation();
                           this.blastSprites[i].start();
                        }

                        if(this.blastSprites[i].drawFrame(graphics, blockBlastImage, boardX + i % 10 * cellSize - 7, boardY + i / 10 * cellSize - 6, new int[][]{{0, 0, 1}, {27, 0, 1}, {54, 0, 1}, {81, 0, 1}}, 27, 25) == 1) {
                           this.actionState = 1;
                        }
                     }

                     if(this.cells[i] == 23) {
                        if(this.blastSprites[i] == null) {
                           this.blastSprites[i] = new Animation();
                           this.blastSprites[i].start();
                        }

                        if(this.blastSprites[i].drawFrame(graphics, bombBlastImage, boardX + i % 10 * cellSize - 10, boardY + i / 10 * cellSize - 10, new int[][]{{0, 0, 1}, {32, 0, 1}, {64, 0, 1}, {96, 0, 1}, {128, 0, 1}, {160, 0, 1}}, 32, 32) == 1) {
                           this.actionState = 1;
                        }
                     }
                  }

                  // The 17 px cursor frame is drawn 2 px up and left of the 13 px cell so that it
                  // surrounds it.
                  this.cursorSprite.drawFrame(graphics, cursorImage, boardX + this.cursorIndex % 10 * cellSize - 2, boardY + this.cursorIndex / 10 * cellSize - 2, new int[][]{{0, 0, 3}, {17, 0, 3}}, 17, 17);

                  for(int i = 0; i < this.scoreSprites.length; ++i) {
                     // A popup stops once drawDigits reports 2 or more, which frees its slot for
                     // spawnScore.
                     if(this.scoreSprites[i].drawDigits(graphics, scoreDigitImage, new int[][]{{0, 0, 1}}, 8, 10, 0, -2) >= 2) {
                        this.scoreSprites[i].stop();
                     }
                  }

                  // One frame pair per animMode value, from 0 to 3.
                  int[][][] frameFrames = new int[][][]{{{0, 0, 3}, {44, 0, 3}}, {{88, 0, 1}, {88, 0, 1}}, {{0, 0, 3}, {132, 0, 3}}, {{176, 0, 5}, {220, 0, 5}}};
                  this.frameSprite.drawFrame(graphics, frameImage, 132, 112, frameFrames[this.animMode], 44, 80);
                  int[][][] arrowFrames = new int[][][]{{{0, 0, 5}, {16, 0, 5}}, {{0, 13, 6}, {16, 13, 6}}, {{0, 26, 7}, {16, 26, 7}}, {{0, 39, 8}, {16, 39, 8}}};
                  this.arrowSprites[0].drawFrame(graphics, arrowImage, 153, 102, arrowFrames[0], 16, 13);
                  this.arrowSprites[1].drawFrame(graphics, arrowImage, 155, 90, arrowFrames[1], 16, 13);
                  this.arrowSprites[2].drawFrame(graphics, arrowImage, 157, 77, arrowFrames[2], 16, 13);
                  this.arrowSprites[3].drawFrame(graphics, arrowImage, 152, 62, arrowFrames[3], 16, 13);
                  this.drawHud(graphics);
                  Sprite.drawRegion(graphics, buttonImage, 4, 194, 35, 0, 35, 13);
               }

               if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
                  this.tickReady = true;
               }

               // Keys are handled on every frame, not only on ticks. Clicking a cell that is
               // exploding or empty matches no branch below and does nothing.
               if(pendingKey != 999) {
                  switch(pendingKey) {
                  // Left soft key pauses. subState stays at 6, so resuming returns straight to
                  // play.
                  case -6:
                     this.setState(17);
                     break;
                  case -5:
                  case 53:
                     // Only plain blocks (0..6) start a flood fill. Each of the branches below
                     // rewrites the cursor cell to 22 or 23, or puts back a colour, so at most one
                     // of them acts per press.
                     if(this.cells[this.cursorIndex] >= 0 && this.cells[this.cursorIndex] <= 6) {
                        // Resets the queue from the last click using the prefix rule, leaving
                        // every entry as -1 again.
                        for(int i = 0; i < this.floodQueue.length && this.floodQueue[i] != -1; ++i) {
                           this.floodQueue[i] = -1;
                        }

                        // Flood fill over neighbouring blocks of the same colour
                        int tail = 0;
                        int head = 0;
                        // Visited cells are marked 22 as soon as they are queued, so they no
                        // longer equal color and cannot be queued twice.
                        int color = this.cells[this.cursorIndex];
                        this.floodQueue[tail] = this.cursorIndex;
                        this.cells[this.cursorIndex] = 22;

                        // Breadth-first: head walks the queue until it meets a -1 past the tail,
                        // so afterwards head equals the number of connected cells found.
                        for(; this.floodQueue[head] != -1; ++head) {
                           if(this.floodQueue[head] - 10 >= 0 && this.cells[this.floodQueue[head] - 10] == color) {
                              ++tail;
                              this.floodQueue[tail] = this.floodQueue[head] - 10;
                              this.cells[this.floodQueue[head] - 10] = 22;
                           }

                           if(this.floodQueue[head] + 10 <= 99 && this.cells[this.floodQueue[head] + 10] == color) {
                              ++tail;
                              this.floodQueue[tail] = this.floodQueue[head] + 10;
                              this.cells[this.floodQueue[head] + 10] = 22;
                           }

                           // A left neighbour counts only if it lies in the same row; for example
                           // 30 - 1 = 29 is in row 2 and is skipped.
                           if(this.floodQueue[head] - 1 >= 0 && (this.floodQueue[head] - 1) / 10 == this.floodQueue[head] / 10 && this.cells[this.floodQueue[head] - 1] == color) {
                              ++tail;
                              this.floodQueue[tail] = this.floodQueue[head] - 1;
                              this.cells[this.floodQueue[head] - 1] = 22;
                           }

                           // A right neighbour in the same row: for index 99 the sum 100 falls in
                           // row 10, so the test fails before cells[100] is read.
                           if((this.floodQueue[head] + 1) / 10 == this.floodQueue[head] / 10 && this.cells[this.floodQueue[head] + 1] == color) {
                              ++tail;
                              this.floodQueue[tail] = this.floodQueue[head] + 1;
                              this.cells[this.floodQueue[head] + 1] = 22;
                           }
                        }

                        // Fewer than three connected cells is a miss: their colour is put back and
                        // nothing explodes.
                        if(head < 3) {
                           this.animMode = 1;

                           for(int i = 0; i < head; ++i) {
                              this.cells[this.floodQueue[i]] = color;
                           }
                        } else {
                           this.animMode = 2;
                           // Pays 3 points for three cells and 3 more for each extra cell, so a
                           // group of 5 gives 3 + 2 * 3 = 9.
                           this.addScore(3 + (head - 3) * 3);
                           this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (head - 3) * 3);
                        }
                     }

                     // A colour bomb explodes itself and every block of its colour (code minus
                     // 14). count starts at 3, so k matched blocks pay 3 + 3k.
                     if(this.cells[this.cursorIndex] >= 14 && this.cells[this.cursorIndex] <= 20) {
                        int count = 3;

                        for(int i = 0; i < this.cells.length; ++i) {
                           // The bomb itself never matches, because its own code is 14 or higher.
                           if(this.cells[i] == this.cells[this.cursorIndex] - 14) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.cells[this.cursorIndex] = 23;
                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Directional bombs start count at 2 and include the bomb cell itself. For
                     // example, 5 occupied cells give count 7 and 3 + 4 * 3 = 15 points.
                     if(this.cells[this.cursorIndex] == 7) {
                        int count = 2;

                        // Code 7 blasts every occupied cell from the cursor upward in its column.
                        for(int i = this.cursorIndex; i >= 0; i -= 10) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 8 blasts from the cursor downward in its column.
                     if(this.cells[this.cursorIndex] == 8) {
                        int count = 2;

                        for(int i = this.cursorIndex; i < 100; i += 10) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 9 blasts from the cursor leftward to the start of its row.
                     if(this.cells[this.cursorIndex] == 9) {
                        int count = 2;

                        // The lower bound cursorIndex / 10 * 10 is the first index of the cursor's
                        // row, for example 50 for 57.
                        for(int i = this.cursorIndex; i >= this.cursorIndex / 10 * 10; --i) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 10 blasts from the cursor rightward to the end of its row.
                     if(this.cells[this.cursorIndex] == 10) {
                        int count = 2;

                        for(int i = this.cursorIndex; i < (this.cursorIndex / 10 + 1) * 10; ++i) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 11 blasts the cursor's whole row.
                     if(this.cells[this.cursorIndex] == 11) {
                        int count = 2;

                        for(int i = this.cursorIndex / 10 * 10; i < (this.cursorIndex / 10 + 1) * 10; ++i) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 12 blasts the cursor's whole column, from the top.
                     if(this.cells[this.cursorIndex] == 12) {
                        int count = 2;

                        for(int i = this.cursorIndex % 10; i < 100; i += 10) {
                           if(this.cells[i] != -1) {
                              this.cells[i] = 23;
                              ++count;
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }

                     // Code 13 blasts a 5x5 square around the cursor, clipped at the edges. At
                     // index 0 it covers rows and columns 0..2, which is 9 cells.
                     if(this.cells[this.cursorIndex] == 13) {
                        int count = 2;
                        int minCol = Math.max(this.cursorIndex % 10 - 2, 0);
                        int maxCol = Math.min(this.cursorIndex % 10 + 2, 9);
                        int minRow = Math.max(this.cursorIndex / 10 - 2, 0);
                        int maxRow = Math.min(this.cursorIndex / 10 + 2, 9);

                        for(int col = minCol; col <= maxCol; ++col) {
                           for(int row = minRow; row <= maxRow; ++row) {
                              if(row * 10 + col >= 0 && row * 10 + col < 100 && this.cells[row * 10 + col] != -1) {
                                 this.cells[row * 10 + col] = 23;
                                 ++count;
                              }
                           }
                        }

                        this.addScore(3 + (count - 3) * 3);
                        this.spawnScore(boardX + this.cursorIndex % 10 * cellSize, boardY + this.cursorIndex / 10 * cellSize - 15, 3 + (count - 3) * 3);
                     }
                     break;
                  case -4:
                  case 54:
                     // Moving right past the end of a row wraps to the start of the same row; for
                     // example 39 → 40 crosses a row, so it becomes 30.
                     this.cursorIndex++;
                     if(this.cursorIndex / 10 != (this.cursorIndex - 1) / 10) {
                        this.cursorIndex -= 10;
                     }
                     break;
                  case -3:
                  case 52:
                     // Moving left past the start of a row wraps to its end: 30 → 29 becomes 39,
                     // and 0 → -1 becomes 9.
                     this.cursorIndex--;
                     if(this.cursorIndex < 0 || this.cursorIndex / 10 != (this.cursorIndex + 1) / 10) {
                        this.cursorIndex += 10;
                     }
                     break;
                  case -2:
                  case 56:
                     // Vertical moves stop at the board edge instead of wrapping.
                     this.cursorIndex += 10;
                     if(this.cursorIndex > 99) {
                        this.cursorIndex -= 10;
                     }
                     break;
                  case -1:
                  case 50:
                     this.cursorIndex -= 10;
                     if(this.cursorIndex < 0) {
                        this.cursorIndex += 10;
                     }
                     break;
                  default:
                     break;
                  }

                  pendingKey = 999;
               }
               break;
            // Level cleared: first the banner slides in, then the result screen runs, and only
            // then does the game advance.
            case 7:
               if(!this.showingResult) {
                  if(this.enterFlag) {
                     this.enterFlag = false;
                     // Taken once on entry, before the result screen is created.
                     livesLeft = this.lives;
                     this.bannerSprite.setPosition((screenWidth - 65) / 2, -20);
                     this.bannerPhase = 0;
                  }

                  if(this.tickReady) {
                     this.tickReady = false;
                     if(this.bannerPhase < 3) {
                        this.drawBackground(graphics);
                        int[][][] frameFrames = new int[][][]{{{0, 0, 3}, {44, 0, 3}}, {{88, 0, 1}, {88, 0, 1}}, {{0, 0, 3}, {132, 0, 3}}, {{176, 0, 5}, {220, 0, 5}}};
                        this.frameSprite.drawFrame(graphics, frameImage, 132, 112, frameFrames[this.animMode], 44, 80);
                        int[][][] arrowFrames = new int[][][]{{{0, 0, 5}, {16, 0, 5}}, {{0, 13, 6}, {16, 13, 6}}, {{0, 26, 7}, {16, 26, 7}}, {{0, 39, 8}, {16, 39, 8}}};
                        this.arrowSprites[0].drawFrame(graphics, arrowImage, 153, 102, arrowFrames[0], 16, 13);
                        this.arrowSprites[1].drawFrame(graphics, arrowImage, 155, 90, arrowFrames[1], 16, 13);
                        this.arrowSprites[2].drawFrame(graphics, arrowImage, 157, 77, arrowFrames[2], 16, 13);
                        this.arrowSprites[3].drawFrame(graphics, arrowImage, 152, 62, arrowFrames[3], 16, 13);
                        this.drawHud(graphics);
                     }

                     // Each banner phase advances when moveAndDraw returns 2 or more; phase 2
                     // needs a value above 2.
                     if(this.bannerPhase == 0 && this.bannerSprite.moveAndDraw(graphics, levelClearImage, new int[][]{{0, 0, 1}}, 65, 25, (screenWidth - 65) / 2, 80, 0, 15) >= 2) {
                        this.bannerPhase = 1;
                     }

                     if(this.bannerPhase == 1) {
                        if(this.bannerSprite.moveAndDraw(graphics, levelClearImage, new int[][]{{0, 0, 1}}, 65, 25, (screenWidth - 65) / 2, 77, 0, -1) >= 2) {
                           this.bannerPhase = 2;
                        }

                        this.bannerSprite.start();
                     }

                     if(this.bannerPhase == 2 && this.bannerSprite.moveAndDraw(graphics, levelClearImage, new int[][]{{0, 0, 30}}, 65, 25, (screenWidth - 65) / 2, 80, 0, 1) > 2) {
                        this.bannerPhase = 3;
                     }

                     // Ends the banner and hands drawing over to a new ResultScreen.
                     if(this.bannerPhase == 3) {
                        this.bannerSprite.stopMoving();
                        this.showingResult = true;
                        this.resultScreen = new ResultScreen();
                        this.enterFlag = true;
                     }
                  }

                  if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
                     this.tickReady = true;
                  }
               } else if(this.resultScreen.animate(graphics)) {
                  ++this.levelIndex;
                  this.resultScreen = null;
                  // Past the last level, levelIndex is put back to the last valid index so the HUD
                  // and background stay valid during the final banner.
                  if(this.levelIndex == maxLevels) {
                     --this.levelIndex;
                     this.setSubState(9);
                  } else {
                     // Saves after advancing, so a later load resumes at the next level with the
                     // current score and lives.
                     this.saveGame();
                     this.setSubState(2);
                  }
               }
               break;
            // Life lost: one life is removed on entry. After the dialog the level restarts at the
            // same levelIndex, or the game ends when no lives remain.
            case 8:
               if(this.enterFlag) {
                  this.enterFlag = false;
                  --this.lives;
                  this.lostLifeDialog.start();
               }

               if(this.tickReady) {
                  this.tickReady = false;
                  if(this.lostLifeDialog.drawFrame(graphics, dialogImage, (screenWidth - 57) / 2, (screenHeight - 16) / 2, new int[][]{{0, 30, 50}}, 57, 16) == 1) {
                     this.lostLifeDialog.stop();
                  }
               }

               if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
                  this.tickReady = true;
               }

               // Uses slot 1 so this 1500 ms wait runs separately from the tick timer in slot 0.
               // It also waits for the dialog to stop.
               if(this.checkTimer(1500, 1) && !this.lostLifeDialog.playing) {
                  if(this.lives == 0) {
                     this.setSubState(9);
                  } else {
                     this.setSubState(2);
                  }
               }
               break;
            // Final banner, reached after the last level is cleared or after the last life is
            // lost.
            case 9:
               if(this.enterFlag) {
                  this.enterFlag = false;
                  this.bannerSprite.setPosition((screenWidth - 85) / 2, -20);
                  this.bannerPhase = 0;
               }

               if(this.tickReady) {
                  this.tickReady = false;
                  if(this.bannerPhase < 3) {
                     this.drawBackground(graphics);
                  }

                  if(this.bannerPhase == 0 && this.bannerSprite.moveAndDraw(graphics, dialogImage, new int[][]{{0, 15, 1}}, 85, 15, (screenWidth - 85) / 2, 80, 0, 15) >= 2) {
                     this.bannerPhase = 1;
                  }

                  if(this.bannerPhase == 1) {
                     if(this.bannerSprite.moveAndDraw(graphics, dialogImage, new int[][]{{0, 15, 1}}, 85, 15, (screenWidth - 85) / 2, 77, 0, -1) >= 2) {
                        this.bannerPhase = 2;
                     }

                     this.bannerSprite.start();
                  }

                  if(this.bannerPhase == 2 && this.bannerSprite.moveAndDraw(graphics, dialogImage, new int[][]{{0, 15, 50}}, 85, 15, (screenWidth - 85) / 2, 80, 0, 1) > 2) {
                     this.bannerPhase = 3;
                  }

                  if(this.bannerPhase == 3) {
                     this.bannerSprite.stopMoving();
                     // With lives left the credits scroll (state 22). Otherwise the name-entry
                     // screen follows if rankingPanel.hasMore() is true, or else the main menu.
                     if(this.lives > 0) {
                        this.setState(22);
                     } else if(this.rankingPanel.hasMore()) {
                        this.setState(20);
                     } else {
                        this.setState(4);
                     }
                  }
               }

               if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
                  this.tickReady = true;
               }
               break;
            default:
               break;
            }
            break;
         // Settings screen: left/right change options 0 and 1 and save at once, while up/down
         // change options 2 and 3 without saving here.
         case 12:
            if(this.firstFrame) {
               this.firstFrame = false;
            }

            if(this.needsPaint) {
               this.needsPaint = false;
               this.optionsPanel.paint(graphics);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.needsPaint = true;
               switch(pendingKey) {
               case -7:
               case -6:
               case -5:
               case 53:
                  this.setState(4);
                  break;
               case -4:
               case 54:
                  this.optionsPanel.changeOption(1);
                  this.optionsPanel.save();
                  break;
               case -3:
               case 52:
                  this.optionsPanel.changeOption(0);
                  this.optionsPanel.save();
                  break;
               case -2:
               case 56:
                  this.optionsPanel.changeOption(3);
                  break;
               case -1:
               case 50:
                  this.optionsPanel.changeOption(2);
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Ranking table, drawn once; soft keys or select go back to the menu.
         case 13:
            if(this.firstFrame) {
               this.firstFrame = false;
               this.rankingPanel.paintTable(graphics, backgroundImage);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               switch(pendingKey) {
               case -7:
               case -6:
               case -5:
               case 53:
                  this.setState(4);
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Help text: the items are set once, and then the panel repaints every tick and scrolls
         // on up and down.
         case 14:
            if(this.firstFrame) {
               this.firstFrame = false;
               this.textPanel.setItems(this.helpText);
            }

            if(this.helpDirty) {
               this.helpDirty = false;
               this.textPanel.paint(graphics);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(this.checkTimer(Settings.options[1] * 30 + 20, 0)) {
               this.helpDirty = true;
            }

            if(pendingKey != 999) {
               switch(pendingKey) {
               case -7:
               case -6:
               case -5:
               case 53:
                  this.setState(4);
                  break;
               case -2:
               case 56:
                  ScrollList.scrollDown();
                  break;
               case -1:
               case 50:
                  ScrollList.scrollUp();
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Pause screen. On entry the sound label is refreshed from the current option, sound is
         // stopped and the key sequence resets.
         case 17:
            if(this.firstFrame) {
               this.firstFrame = false;
               if(Settings.options[2] == 1) {
                  this.pauseLabels[2] = "声音:关闭";
               } else {
                  this.pauseLabels[2] = "声音:打开";
               }

               SoundController.stop();
               this.keySequenceStep = -1;
            }

            if(this.needsPaint) {
               this.needsPaint = false;
               this.pauseMenu.paint(graphics);
               Sprite.drawRegion(graphics, buttonImage, 4, 191, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 191, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.needsPaint = true;
               switch(pendingKey) {
               // Right soft key resumes play; enterFlag forces sub-state 6 to redraw its static
               // layer over the pause menu.
               case -7:
                  this.setState(11);
                  this.enterFlag = true;
                  break;
               case -6:
               case -5:
               case 53:
                  switch(this.pauseMenu.currentValue()) {
                  // The sound entry flips option 2 between 0 and 1, updates its label and stores
                  // the options, staying on this screen.
                  case -1:
                     Settings.options[2] = 1 - Settings.options[2];
                     if(Settings.options[2] == 1) {
                        this.pauseLabels[2] = "声音:关闭";
                     } else {
                        this.pauseLabels[2] = "声音:打开";
                     }

                     this.optionsPanel.save();
                     break;
                  case 4:
                     SoundController.stop();
                     this.setState(4);
                     break;
                  case 11:
                     this.setState(11);
                     this.enterFlag = true;
                     break;
                  case 19:
                     this.setState(19);
                     break;
                  default:
                     break;
                  }
                  break;
               case -2:
               case 56:
                  this.pauseMenu.next();
                  this.keySequenceStep = -1;
                  break;
               case -1:
               case 50:
                  this.pauseMenu.previous();
                  this.keySequenceStep = -1;
                  break;
               case 49:
                  // Key sequence 9, 1, 1 toggles colour-bomb mode: every new bomb is a colour bomb
                  if(this.keySequenceStep == 1) {
                     if(this.colorBombMode == -1) {
                        this.colorBombMode = 0;
                     } else {
                        this.colorBombMode = -1;
                     }

                     this.keySequenceStep = -1;
                  }

                  // 9 then 1 reaches step 1, so the next 1 toggles colorBombMode and resets to -1.
                  if(this.keySequenceStep == 0) {
                     this.keySequenceStep = 1;
                  }
                  break;
               case 57:
                  if(this.keySequenceStep == -1) {
                     this.keySequenceStep = 0;
                  }
                  break;
               // Any key not handled above breaks the sequence, so 9, 2, 1, 1 does nothing.
               default:
                  this.keySequenceStep = -1;
                  break;
               }

               pendingKey = 999;
            }
            break;
         // In-game help picture; any key returns to the pause screen.
         case 19:
            if(this.firstFrame) {
               this.firstFrame = false;
               Sprite.drawRegion(graphics, backgroundImage, 0, 0, 0, 0, screenWidth, screenHeight);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.setState(17);
               pendingKey = 999;
            }
            break;
         // Name entry for the ranking. The cursor keys move within the panel; select stores the
         // table once select() returns 27, and the right soft key cancels and stores.
         case 20:
            if(this.needsPaint) {
               this.needsPaint = false;
               this.rankingPanel.paintEntry(graphics, backgroundImage);
               Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
               Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            }

            if(pendingKey != 999) {
               this.needsPaint = true;
               switch(pendingKey) {
               case -7:
                  this.rankingPanel.cancelEntry();
                  this.setState(13);
                  this.rankingPanel.saveTable();
                  break;
               case -6:
               case -5:
               case 53:
                  if(this.rankingPanel.select() == 27) {
                     this.setState(13);
                     this.rankingPanel.saveTable();
                  }
                  break;
               case -4:
               case 54:
                  this.rankingPanel.moveRight();
                  break;
               case -3:
               case 52:
                  this.rankingPanel.moveLeft();
                  break;
               case -2:
               case 56:
                  this.rankingPanel.moveDown();
                  break;
               case -1:
               case 50:
                  this.rankingPanel.moveUp();
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }
            break;
         // Credits after the final level. Any exit key marks the scroll finished, and 500 ms later
         // play moves to name entry or the menu.
         case 22:
            if(this.firstFrame) {
               this.firstFrame = false;
               pendingKey = 999;
               this.textPanel.setItems(this.endingText);
            }

            if(pendingKey != 999) {
               switch(pendingKey) {
               case -7:
               case -6:
               case -5:
               case 53:
                  ScrollList.finished = true;
                  break;
               default:
                  break;
               }

               pendingKey = 999;
            }

            Settings.playMusic(musicSound);
            this.textPanel.animateScroll(graphics, this.frameDelta);
            Sprite.drawRegion(graphics, buttonImage, 4, 194, 0, 0, 35, 13);
            Sprite.drawRegion(graphics, buttonImage, 137, 194, 70, 0, 35, 13);
            // ScrollList.finished is static and may also be set by the panel itself when the text
            // runs out.
            if(ScrollList.finished && this.checkTimer(500, 0)) {
               SoundController.stop();
               if(this.rankingPanel.hasMore()) {
                  this.setState(20);
               } else {
                  this.setState(4);
               }
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
         // Any exception only ends the current frame; the loop goes on with the same state on the
         // next pass.
         System.out.println("state=" + this.state + ";gameState=" + this.subState + ";");
         e.printStackTrace();
      }

   }

   /**
    * Stores the key for paint to handle; a second press before the next frame replaces the first.
    */
   public void keyPressed(int key) {
      pendingKey = key;
      lastKey = key;
   }

   public void keyReleased(int key) {
   }

   /**
    * Finds the stateGroups row of both the current and the new state, stopping once both are
    * known, and reloads the background only when the new state's row differs. It also clears the
    * per-state flags so the new state redraws from scratch; subState is left unchanged.
    */
   public void setState(int newState) {
      int oldGroup = -1;
      int newGroup = -1;

      for(int i = 0; i < stateGroups.length; ++i) {
         for(int j = 0; j < stateGroups[i].length; ++j) {
            if(this.state == stateGroups[i][j]) {
               oldGroup = i;
            }

            if(newState == stateGroups[i][j]) {
               newGroup = i;
            }

            if(oldGroup != -1 && newGroup != -1) {
               break;
            }
         }

         if(oldGroup != -1 && newGroup != -1) {
            break;
         }
      }

      if(newGroup != -1 && newGroup != oldGroup) {
         switch(newGroup) {
         case 0:
            backgroundImage = this.loadImage("/copyright.png");
            break;
         case 1:
            backgroundImage = this.loadImage("/erdo.png");
            break;
         case 2:
            backgroundImage = this.loadImage("/menu.png");
            break;
         case 3:
            backgroundImage = this.loadImageById(962);
            break;
         case 4:
            backgroundImage = this.loadImageById(3917);
            break;
         case 5:
            backgroundImage = this.loadImageById(29943);
            break;
         case 6:
            backgroundImage = this.loadImageById(5079);
            break;
         default:
            break;
         }
      }

      // All three redraw flags are raised, because the previous screen's pixels remain on the
      // canvas.
      this.firstFrame = true;
      this.needsPaint = true;
      this.helpDirty = true;
      this.state = newState;
   }

   /**
    * Switches game phase and raises the entry and tick flags, so the new phase runs its setup and
    * first step on its next frame.
    */
   public void setSubState(int newSubState) {
      this.enterFlag = true;
      this.stateFlag = true;
      this.tickReady = true;
      this.subState = newSubState;
   }

   /**
    * Like loadPackedImage, but any exception gives null, so a missing background leaves
    * backgroundImage null.
    */
   public Image loadImageById(int id) {
      Image image = null;

      try {
         image = this.loadPackedImage(id);
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Loads a standalone image resource, returning null on any failure.
    */
   public Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Adds this frame's delta to the slot and reports true once the total exceeds the threshold,
    * then zeroes it and drops any overshoot. With an 80 ms threshold and 12 ms frames, the seventh
    * call reaches 84 and fires.
    */
   public boolean checkTimer(int threshold, int slot) {
      this.stateElapsed[slot] += this.frameDelta;
      if(this.stateElapsed[slot] > threshold) {
         this.stateElapsed[slot] = 0L;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans the map text for the "[n]" section whose number minus one equals levelIndex, then reads
    * five values in a fixed order. Each value is the text between '=' and ';'.
    */
   public void loadLevelMap(String path) {
      // The -1 defaults remain if the file is missing or the section is not found, because the
      // resulting exception is caught below.
      this.colorCount = -1;
      this.initialRows = -1;
      this.dropInterval = -1;
      this.bombRate = -1;
      this.targetRows = -1;

      try {
         int levelNumber = 0;
         String content = this.readResourceText(path).trim();

         // Skip "[n]" sections until the current level is reached
         while(true) {
            int start = content.indexOf("[", 0);
            int end = content.indexOf("]", start);
            // Section numbers are 1-based in the file, so "[2]" is levelIndex 1.
            levelNumber = Integer.parseInt(content.substring(start + 1, end)) - 1;
            StringBuffer buf = new StringBuffer(content);
            // Deletes the header and exactly two characters after it, on the assumption that two
            // separator characters end each line.
            buf.delete(0, end + 1 + 2);
            content = new String(buf);
            // A non-matching section is not consumed here; the next indexOf("[") simply skips past
            // its contents.
            if(this.levelIndex == levelNumber) {
               start = content.indexOf("=", 0);
               end = content.indexOf(";", start);
               this.colorCount = Integer.parseInt(content.substring(start + 1, end));
               buf = new StringBuffer(content);
               buf.delete(0, end + 1 + 2);
               content = new String(buf);
               start = content.indexOf("=", 0);
               end = content.indexOf(";", start);
               this.initialRows = Integer.parseInt(content.substring(start + 1, end));
               buf = new StringBuffer(content);
               buf.delete(0, end + 1 + 2);
               content = new String(buf);
               start = content.indexOf("=", 0);
               end = content.indexOf(";", start);
               this.dropInterval = Integer.parseInt(content.substring(start + 1, end));
               buf = new StringBuffer(content);
               buf.delete(0, end + 1 + 2);
               content = new String(buf);
               start = content.indexOf("=", 0);
               end = content.indexOf(";", start);
               this.bombRate = Integer.parseInt(content.substring(start + 1, end));
               buf = new StringBuffer(content);
               buf.delete(0, end + 1 + 2);
               content = new String(buf);
               start = content.indexOf("=", 0);
               end = content.indexOf(";", start);
               this.targetRows = Integer.parseInt(content.substring(start + 1, end));
               buf = new StringBuffer(content);
               buf.delete(0, end + 1 + 2);
               content = new String(buf);
               break;
            }
         }
      } catch (Exception ex) {
         System.out.println("read map file error:  " + ex);
      }
   }

   /**
    * Shifting left and then right unsigned clears the sign bit, so the remainder lies in
    * 0..bound-1. For example, nextInt -5 becomes 2147483643, and with bound 7 that gives 4.
    */
   public static int randomBelow(int bound) {
      return (random.nextInt() << 1 >>> 1) % bound;
   }

   /**
    * run() sees the cleared field and leaves after the current frame.
    */
   public synchronized void stop() {
      this.gameThread = null;
   }

   /**
    * Pauses automatically only during active play, so a hidden canvas never keeps the game
    * running.
    */
   public void hideNotify() {
      if(this.state == 11 && this.subState == 6) {
         this.setState(17);
         SoundController.stop();
      }

   }

   /**
    * Writes six ints in a fixed order that loadGame reads back the same way, and keeps them as
    * record 1 of the save store.
    */
   public void saveGame() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(this.gameMode);
         out.writeInt(Settings.options[0]);
         out.writeInt(this.levelIndex);
         out.writeInt(this.lives);
         out.writeInt(totalScore);
         out.writeInt(this.extraLifeIndex);
      } catch (Exception e) {
         System.out.println("save error:  " + e.getMessage());
      }

      try {
         RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
         // The first save adds the record; later saves overwrite record 1.
         if(store.getNumRecords() < 1) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("write save file error:   " + e.getMessage());
      }

   }

   /**
    * Reads record 1 if it exists and clamps each value to a usable range. With no record, size
    * stays -1 and the defaults from sub-state 0 remain.
    */
   public void loadGame() {
      byte[] optionData = null;
      int size = -1;

      try {
         RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
         if(store.getNumRecords() > 0) {
            size = store.getRecordSize(1);
            optionData = new byte[size];
            store.getRecord(1, optionData, 0);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("read save file error:  " + e.getMessage());
      }

      if(size > 0) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(optionData);
         DataInputStream in = new DataInputStream(bytes);

         try {
            this.gameMode = in.readInt();
            // Out-of-range values fall back to the defaults: mode 0, map 0, level 0, no lives,
            // score 0.
            if(this.gameMode < 0 || this.gameMode > 1) {
               this.gameMode = 0;
            }

            int mapIndex = in.readInt();
            if(mapIndex >= 0 && mapIndex <= 1) {
               Settings.options[0] = mapIndex;
            } else {
               Settings.options[0] = 0;
            }

            this.levelIndex = in.readInt();
            if(this.levelIndex < 0 || this.levelIndex >= maxLevels) {
               this.levelIndex = 0;
            }

            this.lives = in.readInt();
            // A value outside 0..9998 becomes 0 lives.
            if(this.lives < 0 || this.lives >= 9999) {
               this.lives = 0;
            }

            totalScore = in.readInt();
            if(totalScore <= 0) {
               totalScore = 0;
            }

            this.extraLifeIndex = in.readInt();
         } catch (Exception e) {
            System.out.println("load option error:   " + e.getMessage());
         }
      }

   }

   // Adds points and grants an extra life for each score threshold passed
   private void addScore(int amount) {
      // Every threshold crossed grants one life, so a large gain can pay several. For example,
      // 4990 + 12 = 5002 passes 5000 once and then stops at 12000.
      totalScore += amount;

      while(this.hasMoreExtraLives && totalScore >= this.extraLifeScores[this.extraLifeIndex]) {
         ++this.extraLifeIndex;
         // After the last threshold the index returns to 0; hasMoreExtraLives going false keeps
         // that index from paying again.
         if(this.extraLifeIndex >= this.extraLifeScores.length) {
            this.hasMoreExtraLives = false;
            this.extraLifeIndex = 0;
         }

         ++this.lives;
      }

   }

   /**
    * Draws, in order, score, lives, level number (1-based) and rows still to push (targetRows -
    * completedRows), all with the same digit strip.
    */
   public void drawHud(Graphics graphics) {
      Painter.drawNumber(graphics, digitImage, 88, 9, 0, 0, totalScore, 6, 7);
      Painter.drawNumber(graphics, digitImage, 148, 9, 0, 0, this.lives, 6, 7);
      Painter.drawNumber(graphics, digitImage, 50, 9, 0, 0, this.levelIndex + 1, 6, 7);
      Painter.drawNumber(graphics, digitImage, 158, 55, 0, 0, this.targetRows - this.completedRows, 6, 7);
   }

   /**
    * Clears to black, then picks one of three backgrounds by levelIndex % 3; level indexes 0, 3
    * and 6 use the state-group image.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if(this.levelIndex % 3 == 0) {
         Sprite.drawRegion(graphics, backgroundImage, 0, 0, 0, 0, screenWidth, screenHeight);
      }

      if(this.levelIndex % 3 == 1) {
         Sprite.drawRegion(graphics, background2Image, 0, 0, 0, 0, screenWidth, screenHeight);
      }

      if(this.levelIndex % 3 == 2) {
         Sprite.drawRegion(graphics, background3Image, 0, 0, 0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Starts the first idle popup at the given spot; if all five are busy, this popup is dropped.
    */
   public void spawnScore(int x, int y, int value) {
      for(int index = 0; index < this.scoreSprites.length; ++index) {
         if(!this.scoreSprites[index].playing) {
            this.scoreSprites[index].setNumber(x, y, value);
            break;
         }
      }

   }

   /**
    * Advances the loading bar by one step and pauses 5 ms.
    */
   public void sleepFrame() {
      ++this.loadCounter;

      try {
         Thread.sleep(5L);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Reads the whole resource in 1024-byte chunks, masks each byte with xorKey, and appends it as
    * one char. Parsing needs only ASCII digits and the delimiters '[', ']', '=' and ';'.
    */
   public String readResourceText(String path) throws IOException {
      InputStream is = this.getClass().getResourceAsStream(path);
      StringBuffer sb = new StringBuffer();
      byte[] buffer = new byte[1024];

      int length;
      do {
         // The loop ends when read returns 0 or -1; with -1 the inner loop runs no times.
         length = is.read(buffer);

         // The key position restarts at 0 for every chunk, so bytes are masked by their position
         // within their own chunk.
         int keyIndex = 0;
         for(int i = 0; i < length; ++i) {
            buffer[i] = (byte)(buffer[i] ^ xorKey[keyIndex]);
            ++keyIndex;
            if(keyIndex > 4) {
               keyIndex = 0;
            }

            sb.append((char)buffer[i]);
         }
      } while(length > 0);

      is.close();
      return sb.toString();
   }

   // Reads a length-prefixed image from the packed resource file
   public Image loadPackedImage(int offset) {
      byte[] data;

      try {
         // Each entry in the packed file starts at a fixed byte offset with a 4-byte big-endian
         // length followed by that many image bytes.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/erdo.pak"));
         stream.skipBytes(offset);
         // Assembles the length most significant byte first; for example 00 00 01 2C gives 300.
         data = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
         stream.readFully(data, 0, data.length);
         stream.close();
         stream = null;
         System.gc();
      } catch (Exception e) {
         // Any read failure returns null instead of throwing.
         e.printStackTrace();
         System.gc();
         return null;
      }

      // Decoding happens outside the try, so a corrupt image throws to the caller; loadImages and
      // loadImageById both catch it.
      return Image.createImage(data, 0, data.length);
   }
}
