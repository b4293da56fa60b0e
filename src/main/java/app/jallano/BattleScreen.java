/*
 * Runs the whole game as one state machine keyed by the integer field state. Key events arrive
 * through keyPressed and keyReleased, and updateFrame first sends a pending key to the handler for
 * the current state, then advances that state's per-frame logic; runState draws the current screen
 * through the GameListener display. gotoState switches screens either at once (modes 2 and 3) or
 * through the display's curtain, applied by applyPendingState once transition has reached 2. In
 * battle (state 5) each frame runs input, enemy AI, collisions, actor moves, projectiles, room
 * exits, deaths and drops, draw-list building and timers, in that order. Level, map and sprite
 * data are read from packed resources into GameData and this object's arrays, progress is kept as
 * ints in one record store, and SMS purchases are counted in a separate byte record whose results
 * arrive through onSmsResult.
 */
package app.jallano;

import game.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import app.lib.sms.core.GameEventListener;
import app.lib.sms.core.SmsSender;

public class BattleScreen
  implements GameEventListener
{
  /**
   * Every screen is drawn through this listener. It also loads and releases scene and unit images
   * on request from the loading steps.
   */
  public GameListener display;
  public GameMIDlet midlet;
  public String langCode = "";
  /**
   * Frame and result counters shared with the display through setCounters at the end of each logic
   * tick. Index 0 counts frames in the current state, 1 frames since the last state change or room
   * entry, 3 kills, 4 the victory banner, 7 picks the data set a level loads from, 8 and 9 minor
   * and major kills, 10 the best combo, 11 damage taken, 12 items picked up and 13 the progress of
   * the current result bar.
   */
  public int[] counters = new int[100];
  Player midPlayer;
  public boolean musicEnabled = true;
  /**
   * Ranges from 0 to 2. The MIDI volume is this times 40, so 1 gives level 40 and 2 gives level
   * 80. refreshMusic turns music off whenever it is 0.
   */
  public int musicVolume = 2;
  VolumeControl volumeControl;
  public boolean ready = false;
  public int screenX;
  public int screenWidth;
  public int screenHeight;
  public int halfWidth;
  public int halfHeight;
  public int layoutOffset;
  public int layoutMargin = 0;
  /**
   * Logical key codes held in keyCode, with -1 for no key. Menus treat 0 and 2 as previous and 1
   * and 3 as next, 4 and 5 as confirm and 6 as back. Battle uses 0 to 4 for moving and attacking,
   * and some screens also react to 7, 10, 11, 13 and 14.
   */
  public final int inputNone;
  public final int inputUp;
  public final int inputDown;
  public final int inputLeft;
  public final int inputRight;
  public final int inputFire;
  public final int inputSoftLeft;
  public final int inputSoftRight;
  public final int inputKey7;
  public final int inputKey8;
  public final int inputKey9;
  public final int inputKey10;
  public final int inputKey11;
  public final int inputKey12;
  public final int inputKey13;
  public final int inputKey14;
  public final int inputKey15;
  public final int inputKey16;
  /**
   * The logical key currently in effect, or -1. gotoState clears it so that per-frame logic such
   * as map scrolling or battle movement stops acting on a key held across a screen change.
   */
  int keyCode;
  public boolean resultFinished;
  /**
   * idleFrames counts frames with no direction key and holdFrames counts frames the same key stays
   * down; trackKeyHold turns on running from them.
   */
  int idleFrames;
  int holdFrames;
  /**
   * Set by keyPressed and cleared by keyReleased. updateFrame calls handleInput only while it is
   * set.
   */
  boolean keyPending;
  /**
   * One-shot flag for menu input. handleInput clears it after the first dispatch, so a held key
   * acts once, except fire on the map screen.
   */
  boolean keyFresh;
  public final byte keyNum0;
  public final byte keyNum1;
  public final byte keyNum2;
  public final byte keyNum3;
  public final byte keyNum4;
  public final byte keyNum5;
  public final byte keyNum6;
  public final byte keyNum7;
  public final byte keyNum8;
  public final byte keyNum9;
  public final byte keyStar;
  public final byte keyHash;
  public final byte keyUp;
  public final byte keyDown;
  public final byte keyLeft;
  public final byte keyRight;
  public final byte keyFire;
  public final byte keySoftLeft;
  public final byte keySoftRight;
  public final byte keyClear;
  public final byte keyMenu;
  public final byte keyBack;
  public final byte keyAux1;
  public final byte keyAux2;
  public final byte keyAux3;
  public final byte keyAux4;
  public final byte keyAux5;
  public final byte keyAux6;
  public final byte keyAux7;
  public final byte keyAux8;
  public final byte keyAux9;
  public final byte keyAux10;
  public final byte keyAux11;
  /**
   * Screen id read by runState, handleInput and updateFrameLogic. It also indexes stateMusic, so
   * it must stay within that table.
   */
  public int state;
  public final byte menuItem0;
  public final byte menuItem1;
  public final byte menuItem2;
  public final byte menuItem3;
  public final byte menuItem4;
  public final byte menuItem5;
  /**
   * Page of the main-menu screen (state 4): 0 is the seven-item list, 1 the volume page, 2 help, 4
   * a plain page and 5 paged rankings.
   */
  int subState;
  public final byte menuEntry0;
  public final byte menuEntry1;
  public final byte menuEntry2;
  public final byte menuEntry3;
  public final byte menuEntry4;
  public final byte menuEntry5;
  public final byte menuEntry6;
  public final byte menuEntry7;
  public final byte menuEntry8;
  public final byte menuEntry9;
  public final byte menuEntry10;
  public final byte menuEntry11;
  public final byte menuEntry12;
  public final byte menuEntry13;
  public int menuTimer;
  public int menuTimerLast;
  /**
   * Set to 1 or 2 when the main list moves. Key input on the list is ignored until it is back to
   * 0.
   */
  public int menuScrollDir;
  public int menuIndex;
  /**
   * Both are 1 when the help or sound page was opened from the system menu, so back returns to
   * state 9 instead of the main list.
   */
  int helpFromPause;
  int soundFromPause;
  public int helpPage;
  public int helpPageCount;
  public int menuScrollOffset;
  public int menuRows;
  public int rankingPage;
  public int rankingPageCount;
  public int menuDelay;
  public int mapScrollMark;
  public int levelFlag;
  public int levelMode;
  public int retryCount;
  public int dropCount;
  public Random random;
  int[][] effectGrid;
  public Sprite hero;
  public Sprite[] enemies;
  public int[][] projectiles;
  public boolean debugMode;
  public boolean debugFlag;
  final byte enemyAction0;
  final byte enemyAction1;
  final byte enemyAction2;
  final byte enemyAction3;
  final byte enemyAction4;
  final byte enemyAction5;
  final byte enemyAction6;
  final byte enemyAction7;
  final byte enemyAction8;
  final byte enemyAction9;
  final byte enemyAction10;
  final byte enemyAction11;
  final byte enemyAction12;
  final byte enemyAction13;
  final byte enemyAction14;
  final byte enemyAction15;
  final byte enemyAction16;
  /**
   * One row per enemy type. Each row lists AI states, and state 0 of updateEnemyAi picks one of
   * them at random, so a value that appears often is chosen more often.
   */
  private byte[][] aiPatterns;
  /**
   * Two rows of five per enemy type. chooseEnemyAttack reads columns 0 and 1 of row 0 as the melee
   * x and y reach and of row 1 as the ranged reach. AI state 0 reads columns 2, 3 and 4 of the row
   * chosen by enemyRageLevel as walking time, vertical-approach time and attack cooldown.
   */
  public short[][][] aiRanges;
  private boolean inputReady;
  public int returnState;
  public int savedMenuIndex;
  public int heroSpriteId;
  public int selectedLevel;
  private int maxLevel;
  public int levelScore;
  public int levelBonus;
  public int[][] levelTable;
  /**
   * sceneMode is 0 while fighting, 1 while the view scrolls between rooms and 2 during a boss
   * change. Battle keys are dropped outside mode 0.
   */
  public byte modeNormal;
  public byte modeScroll;
  public byte modeBossChange;
  public byte sceneMode;
  public int currentLevel;
  public int nextRoom;
  public int exitDirection;
  /**
   * Set by updateTimers once isRoomClear holds, so it stays true for the rest of the room visit.
   */
  public boolean roomCleared;
  public boolean canExit;
  /**
   * One flag per room of the stage; a room turns inactive once cleared, and enterRoom then skips
   * its enemies and items on later visits.
   */
  public boolean[] roomActive;
  /**
   * Index of the last room of the stage; the boss fight there decides the level, and the level
   * cannot be left through an exit from it.
   */
  public int lastRoom;
  public int targetRoom;
  public boolean killAll;
  int previousRoom;
  public int currentRoom;
  /**
   * viewLeft and viewTop are always 0 here; mapWidth and mapHeight bound the camera; the bound
   * fields form the walkable rectangle loaded by setRoomBounds.
   */
  private int viewTop;
  private int viewLeft;
  private int mapWidth;
  private int mapHeight;
  private int boundTop;
  private int boundLeft;
  private int boundRight;
  private int boundBottom;
  /**
   * Respawns left for minor enemies in this room, taken from GameData.spawnCounts on entry. Each
   * frame a minor enemy lies inactive uses one.
   */
  private int spawnRemaining;
  /**
   * Counts of minor and major enemies in the stage, set by loadStageData. computeRank divides kill
   * counts by them.
   */
  public int minorEnemyTotal;
  public int majorEnemyTotal;
  public int killTotal;
  public int defeatedCount;
  public int roomScore;
  /**
   * Action ids that count as attacks. A sprite deals melee damage only in one of these, and the
   * hero cannot turn around during one.
   */
  private int[] attackStates;
  public byte[][][] tileLayers;
  public int tileCount;
  public int dialogHeight;
  /**
   * Offset added to world positions to draw them; updateActors recomputes it each battle frame
   * around the hero.
   */
  public int cameraX;
  public int cameraY;
  public int dialogX;
  public int dialogY;
  /**
   * Frames left in the room-change scroll, counted down by updateTimers from scrollDuration (18).
   * scrollDistance is 64, so each step is 64 / 18 = 3 px.
   */
  public int scrollFrames;
  private int scrollDuration;
  private int scrollStepX;
  private int scrollStepY;
  private int scrollOffsetX;
  private int scrollOffsetY;
  private int scrollDistance;
  /**
   * Actions in which projectiles cannot hit a sprite, so a projectile that knocks a sprite into
   * one of them does not strike it again on the next frame.
   */
  int[] hurtStates;
  /**
   * Target of a curtain transition started with gotoState mode 0 or 1, applied by
   * applyPendingState.
   */
  public int pendingState;
  public int pendingSubState;
  /**
   * 0 means no curtain. gotoState sets 1, applyPendingState changes screens when it reads 2 and
   * then sets 3. Input and popup hints wait while it is above 0.
   */
  public int transition;
  public int transitionTimer;
  public int transitionMode;
  final byte heroAction0;
  final byte heroAction1;
  final byte heroAction2;
  final byte heroAction3;
  final byte heroAction4;
  final byte heroAction5;
  final byte heroAction6;
  final byte heroAction7;
  final byte heroAction8;
  final byte heroAction9;
  final byte heroAction10;
  final byte heroAction11;
  final byte heroAction12;
  final byte heroAction13;
  final byte heroAction14;
  final byte heroAction15;
  final byte heroAction16;
  final byte heroAction17;
  final byte heroAction18;
  /**
   * Loading script run by state 1, one entry per frame. At start it holds image ids for the
   * display; before a level it holds GameData.levelScripts codes read by handleLoadAction.
   */
  private short[] scriptSteps;
  private short[] previousScript;
  public int scriptPos;
  public int scriptSpeed;
  /**
   * Index of the enemy shown on the HUD, or -1. Cleared when that enemy dies or the room changes.
   */
  public int targetEnemy;
  public boolean dropped;
  public boolean flashBanner;
  public int dropTimer;
  /**
   * Records the kind of drop for each defeated enemy: 0 for the boss, 1 for types above 6, 2 for
   * types 5 and 6; resetLevel fills it with 3.
   */
  public byte[] dropSlots;
  public int itemCount;
  public int goldCount;
  public int bonusCount;
  public int bonusTimer;
  public int recordValue;
  /**
   * Indexed by sprite id (loadSpriteData). updateHitBoxes reads the box rows by the image index of
   * the sprite's current frame.
   */
  public short[][][] frameData;
  public short[][][] attackBoxes;
  public short[][][] bodyBoxes;
  public int confirmChoice;
  /**
   * Saved best rank per level; rank 1 is best and 8 worst, and 0 means none. Row 0 is written by
   * handleReviewKey.
   */
  public int[][] bestRanks;
  /**
   * Saved progress. In row 0, index 0 holds experience, 1 hero level, 2 the count of unlocked
   * levels, 3 the character id, 4 a bonus to max HP, 5 the upgrade level (0 to 10), 6 and 7 the
   * two pickup currencies and 8 a flag read for level 0.
   */
  public int[][] progress;
  public int[][] defaultProgress;
  public int shopIndex;
  public int shopPage;
  /**
   * Special-move meter from 0 to maxPower (1000). It grows by 5 per hero hit, by 30 per hit taken
   * and by 3 per frame while HP is under 30%. The special needs it full.
   */
  public int power;
  public int maxPower;
  public int effectX;
  public int effectY;
  public int effectFrame;
  public int effectType;
  public int effectTimer;
  public int effectCount;
  public static int maxRecord = 9999;
  public int hudTop;
  public int hudBottom;
  public int rankStep;
  public int rank;
  /**
   * -1 when idle. It counts up to victoryDuration after a win and goes back to -1, and collisions
   * stop once it passes 4.
   */
  public int victoryTimer;
  public int victoryDuration;
  /**
   * -1 when idle. A finishing attack sets it to 0, and it runs for 14 frames of screen flash.
   */
  public int flashTimer;
  public int pauseIndex;
  public int pauseItemCount;
  public byte selectedItem;
  public int itemIndex;
  public int itemPage;
  public boolean itemEnabled;
  /**
   * Music track for each state, indexed by state; -1 stops the music.
   */
  public byte[] stateMusic;
  public String[] messages;
  public int currentMusic;
  public int bossIndex;
  public int bossTarget;
  public int bossCount;
  /**
   * While set, battle input only accepts left and right, and enemy AI is not run.
   */
  public boolean heroLocked;
  public int lockedEnemy;
  public int cursorX;
  public int cursorY;
  public int cursorFrame;
  public int streakCount;
  public boolean enemiesBlinking;
  public int blinkTimer;
  public boolean showHud;
  public boolean invincible;
  /**
   * Per room, per exit: 0 and 1 the return point, 2 the direction minus 1, 3 to 6 the trigger box
   * (left, top, right, bottom), 7 the target room, 8 and 9 the entry point in the target room.
   */
  public short[][][] exits;
  public int exitCount;
  public boolean specialActive;
  /**
   * Action sequence of the special move for each character id, played step by step in
   * updateActors.
   */
  public byte[][] specialCombos;
  public int specialStep;
  public int[] specialQueue;
  /**
   * Index of the popup shown, or -1. While it is 0 or more, state logic pauses and only keys 14, 5
   * and 6 close it.
   */
  public int popupMessage;
  public int popupArg;
  /**
   * Picks the aiRanges row for AI timing. 0 on room entry; checkBossRage raises it to 1 once.
   */
  public int enemyRageLevel;
  /**
   * Hits taken in a row. The third knocks the hero down, and it is cleared every 100 frames.
   */
  public int hitStreak;
  public boolean roomEntered;
  /**
   * Room and point the hero came from through the last exit, used to place the hero when revived.
   */
  public int returnRoom;
  public int returnX;
  public int returnY;
  public boolean bossRoom;
  public boolean pickupEffect;
  public int pickupEffectTimer;
  public int pickupEffectType;
  public int pickupEffectX;
  public int pickupEffectY;
  public int endingDuration;
  public int endingSpeed;
  public int endingMaxSpeed;
  public int endingFade;
  private String[] dataFiles;
  public int pausedState;
  public boolean scriptToDisplay;
  int levelMenuIndex;
  public byte optionFirst;
  public byte optionLast;
  public int optionIndex;
  public int expToLevel;
  public int specialHint;
  public int comboTimer;
  public int fadeSteps;
  int[] musicTable;
  int upgradeReturnState;
  int levelDisplayMode;
  public int mapScrollX;
  public int mapScrollY;
  public int mapMinX;
  public int mapMinY;
  public boolean showMap;
  /**
   * Nonzero for tips not yet shown; closing a tip popup zeroes its entry.
   */
  public byte[] tipsPending;
  public int currentTip;
  public byte[] tipFlags;
  int tipTimer;
  public int titleY;
  public int titlePhase;
  public int titleBlink;
  public int titleFrame;
  public int titleScale;
  public int titleSelection;
  boolean endingUnlocked;
  public int levelTime;
  boolean heroDead;
  public int skillType;
  public boolean timerRunning;
  long startTime;
  long pauseTime;
  public long elapsedTime;
  public long lastFrameTime;
  DataInputStream dataInput;
  ByteArrayInputStream byteInput;
  InputStream resourceInput;
  public int shakeOffset;
  int shakeTimer;
  public int shakeX;
  public int shakeY;
  int shakeFrame;
  public int shakeCount;
  public int shakeTarget;
  int effectSound;
  public SmsSender smsSender;
  /**
   * 1 after a message is sent, 2 after a failed send, 3 after the item is granted.
   */
  public byte purchaseStatus;
  public final byte purchaseItem0;
  public final byte purchaseItem1;
  public final byte purchaseItem2;
  public final byte purchaseItem3;
  public final byte purchaseItem4;
  public final byte purchaseItem5;
  public final byte purchaseItem6;
  public final byte purchaseItem7;
  public final byte purchaseItem8;
  public final byte purchaseItem9;
  public final byte purchaseItem10;
  public final byte purchaseItem11;
  public final byte purchaseItem12;
  public final byte purchaseItem13;
  public final byte purchaseItem14;
  public final byte purchaseItem15;
  public final byte purchaseItem16;
  public final byte purchaseItem17;
  /**
   * Shop dialog shown in state 19. Pages 0 to 10 confirm the item with the same id, 11 to 14 are
   * choice menus, 15 shows the send result and 16 asks to send the next message of a multi-message
   * item.
   */
  public int purchaseScreen;
  public int purchaseReturnState;
  public int purchasePrevScreen;
  public int purchaseItem;
  /**
   * When set, cancelling the confirm page leaves the shop at once instead of going back to the
   * previous page.
   */
  public boolean purchaseForced;
  /**
   * Purchase record kept in its own record store. Byte 0 is set to 1 by item 0 and lets every
   * level through the checks; byte 1 is the highest paid level; byte 5 is the hero level cap;
   * bytes 11 to 21 count successful sends toward items 0 to 10.
   */
  public byte[] purchaseRecord;
  RecordStore saveStore;
  int purchaseCursor;
  public boolean[] spriteLoaded;
  int selectCursor;
  int selectPage;
  boolean purchaseExitToMenu;
  int selectIndex;
  int selectReturnState;
  int itemsCursor;
  int itemsPage;
  int creditsCount;
  int creditsTimer;
  public int bonusLevel;
  public int bonusMax;
  int extraTimer;
  public int challengeStage;
  public int challengeScore;
  int challengeLevel;
  int[] challengeLimits;
  public int challengeKills;
  public int challengeTime;
  public boolean challengeActive;
  public int challengeBest;
  int[] directionSigns;
  public boolean enemiesFrozen;
  int previousKey;
  /**
   * Presses minus releases. processInput clears keyCode when it is 0.
   */
  public int keysHeld;
  public int comboHits;
  public int maxCombo;
  public int bossPhaseTimer;
  public int bossPhaseStep;
  int bossPhaseFrame;
  /**
   * Five result bars: 0 not started, 1 filling, 2 done.
   */
  public int[] rankBars;
  public int selectedBar;
  int lastKey;
  boolean running;
  int dashTimer;
  private final byte effectKind0;
  private final byte effectKind1;
  private final byte effectKind2;
  private final byte effectKind3;
  private final byte effectKind4;
  private final byte effectKind5;
  private final byte effectKind6;
  private final byte effectKind7;
  private final byte effectKind8;
  private final byte effectKind9;
  private final byte effectKind10;
  private final byte effectKind20;
  private final byte effectKind12;
  private final byte effectKind13;
  private final byte effectKind14;
  private final byte effectKind15;
  private final byte effectKind16;
  private final byte effectKind17;
  private final byte effectKind18;
  private final byte effectKind19;
  private final byte effectKind22;
  int effectCounter;
  boolean effectVisible;
  boolean effectLoop;
  byte effectStep;
  public boolean hitLanded;
  public boolean hitPending;
  public int hitCombo;
  public boolean hitConfirmed;
  public int comboIdleFrames;
  public int roomTimer;
  public int[] comboThresholds;
  public int comboBonus;
  public boolean comboActive;
  public boolean levelFailed;
  public int[] rankThresholds;
  public int rankTimer;
  /**
   * Entries for the display, one per drawn object and sorted by y. buildDrawList rebuilds it each
   * battle frame.
   */
  public int[][] drawList;
  public int victoryFrames;
  public boolean levelWon;
  boolean victoryShown;
  boolean victorySaved;
  int victoryX;
  int victoryY;
  int[] bossTypes;
  public boolean infinitePower;
  /**
   * Sign per direction. x changes by minus this times the speed, so direction 0 moves to larger x
   * and direction 1 to smaller x.
   */
  byte[] directionSteps;
  /**
   * Up to 20 rows of kind, x, y, half width, half height, the kind a container turns into, and a
   * timer or content value. Kind 0 marks a free row.
   */
  private int[][] items;
  int itemLifetime;
  int itemTimer;
  private RecordStore progressStore;
  public boolean firstRun;
  public int roomProgress;
  public int gateOpened;
  int[][] heroStatsTable;
  /**
   * Row 0 holds the current upgrade level and its bonuses, row 1 the next level, as built by
   * buildUpgradeTable.
   */
  int[][] upgradeTable;
  boolean unlimitedPower;
  /**
   * Item ids 0 to 10, compared with purchaseItem to choose what sendPurchaseSms sends.
   */
  public byte[] purchaseItemIds;
  String smsNumber;
  String smsText;
  
  /**
   * Sets every field to its starting value, then reads the language code, fixes the screen size,
   * loads the world-map table and opens the SMS channel. The last two read resources and the
   * record store, so building this object does I/O.
   */
  public BattleScreen(GameListener display, GameMIDlet midlet)
  {
    this.inputNone = -1;
    this.inputUp = 0;
    this.inputDown = 1;
    this.inputLeft = 2;
    this.inputRight = 3;
    this.inputFire = 4;
    this.inputSoftLeft = 5;
    this.inputSoftRight = 6;
    this.inputKey7 = 7;
    this.inputKey8 = 8;
    this.inputKey9 = 9;
    this.inputKey10 = 10;
    this.inputKey11 = 11;
    this.inputKey12 = 12;
    this.inputKey13 = 13;
    this.inputKey14 = 14;
    this.inputKey15 = 15;
    this.inputKey16 = 16;
    this.keyCode = 0;
    this.resultFinished = false;
    this.idleFrames = 0;
    this.holdFrames = 0;
    this.keyPending = false;
    this.keyFresh = true;
    this.keyNum0 = 0;
    this.keyNum1 = 1;
    this.keyNum2 = 2;
    this.keyNum3 = 3;
    this.keyNum4 = 4;
    this.keyNum5 = 5;
    this.keyNum6 = 6;
    this.keyNum7 = 7;
    this.keyNum8 = 8;
    this.keyNum9 = 9;
    this.keyStar = 10;
    this.keyHash = 11;
    this.keyUp = 12;
    this.keyDown = 13;
    this.keyLeft = 14;
    this.keyRight = 15;
    this.keyFire = 16;
    this.keySoftLeft = 17;
    this.keySoftRight = 18;
    this.keyClear = 19;
    this.keyMenu = 20;
    this.keyBack = 21;
    this.keyAux1 = 22;
    this.keyAux2 = 23;
    this.keyAux3 = 24;
    this.keyAux4 = 25;
    this.keyAux5 = 26;
    this.keyAux6 = 27;
    this.keyAux7 = 28;
    this.keyAux8 = 29;
    this.keyAux9 = 30;
    this.keyAux10 = 31;
    this.keyAux11 = -1;
    this.state = 0;
    this.menuItem0 = 0;
    this.menuItem1 = 1;
    this.menuItem2 = 2;
    this.menuItem3 = 3;
    this.menuItem4 = 4;
    this.menuItem5 = 5;
    this.subState = 0;
    this.menuEntry0 = 0;
    this.menuEntry1 = 1;
    this.menuEntry2 = 2;
    this.menuEntry3 = 3;
    this.menuEntry4 = 4;
    this.menuEntry5 = 5;
    this.menuEntry6 = 6;
    this.menuEntry7 = 7;
    this.menuEntry8 = 8;
    this.menuEntry9 = 9;
    this.menuEntry10 = 10;
    this.menuEntry11 = 11;
    this.menuEntry12 = 12;
    this.menuEntry13 = 13;
    this.menuTimer = 0;
    this.menuTimerLast = 0;
    this.menuScrollDir = 0;
    this.menuIndex = 0;
    this.helpFromPause = 0;
    this.soundFromPause = 0;
    this.helpPage = 0;
    this.helpPageCount = 3;
    this.menuScrollOffset = 0;
    this.menuRows = 2;
    this.rankingPage = 0;
    this.rankingPageCount = 1;
    this.menuDelay = 0;
    this.levelFlag = 0;
    this.levelMode = 0;
    this.retryCount = 3;
    this.dropCount = 0;
    this.random = new Random();
    this.debugMode = false;
    this.debugFlag = false;
    this.enemyAction0 = 0;
    this.enemyAction1 = 1;
    this.enemyAction2 = 2;
    this.enemyAction3 = 3;
    this.enemyAction4 = 4;
    this.enemyAction5 = 5;
    this.enemyAction6 = 6;
    this.enemyAction7 = 7;
    this.enemyAction8 = 8;
    this.enemyAction9 = 9;
    this.enemyAction10 = 10;
    this.enemyAction11 = 11;
    this.enemyAction12 = 12;
    this.enemyAction13 = 13;
    this.enemyAction14 = 14;
    this.enemyAction15 = 15;
    this.enemyAction16 = 16;
    // Row 2, for example, has ten entries, so state 0 picks index random % 10, and state 2
    // (vertical approach) comes up four times in ten.
    this.aiPatterns = new byte[][] { { 0 }, { 0 }, { 5, 2, 1, 5, 2, 5, 2, 1, 5, 2 }, { 1, 5, 2, 5, 2, 5, 1, 5, 1, 2 }, { 1, 1, 1, 5, 2, 2, 6, 1, 2, 5 }, { 1, 2, 1, 5, 1, 2, 1, 1, 5, 2 }, { 1, 1, 2, 2, 1, 2, 1, 2, 5, 2 }, { 2, 5, 1, 0, 1, 1, 2, 2, 5, 1 }, { 2, 1, 2, 5, 2, 7, 2, 5, 2, 5 }, { 5, 2, 1, 1, 2, 2, 2, 1, 1, 2 }, { 1, 2, 1, 5, 1, 2, 1, 1, 5, 2 } };
    this.aiRanges = new short[][][] { { new short[0], new short[0] }, { new short[0], new short[0] }, { { 30, 10, 25, 15, 0 }, { 30, 10, 25, 15, 0 } }, { { 5, 10, 15, 10, 0 }, { 80, 10, 15, 10, 5 } }, { { 70, 15, 30, 20, 5 }, { 0, 10, 15, 10, 0 } }, { { 60, 15, 20, 15, 15 }, { 100, 15, 10, 5, 0 } }, { { 50, 15, 30, 20, 10 }, { 0, 0, 15, 10, 0 } }, { { 50, 15, 30, 20, 10 }, { 0, 0, 15, 10, 0 } }, { { 45, 15, 20, 20, 20 }, { 110, 12, 15, 10, 5 } }, { { 65, 15, 25, 20, 20 }, { 10, 12, 15, 10, 0 } }, { { 80, 5, 25, 20, 20 }, { 80, 10, 15, 15, 5 } } };
    this.inputReady = true;
    this.returnState = -1;
    this.savedMenuIndex = 0;
    this.heroSpriteId = 0;
    this.selectedLevel = 0;
    this.maxLevel = 6;
    this.levelScore = 0;
    this.levelBonus = 0;
    this.levelTable = null;
    this.modeNormal = 0;
    this.modeScroll = 1;
    this.modeBossChange = 2;
    this.sceneMode = this.modeNormal;
    this.currentLevel = 0;
    this.nextRoom = -1;
    this.exitDirection = -1;
    this.roomCleared = false;
    this.canExit = false;
    this.roomActive = null;
    this.lastRoom = -1;
    this.targetRoom = -1;
    this.killAll = false;
    this.previousRoom = 0;
    this.currentRoom = 0;
    this.viewTop = 0;
    this.viewLeft = 0;
    this.mapWidth = 0;
    this.mapHeight = 0;
    this.boundTop = 0;
    this.boundLeft = 0;
    this.boundRight = 0;
    this.boundBottom = 0;
    this.spawnRemaining = 0;
    this.minorEnemyTotal = 0;
    this.majorEnemyTotal = 0;
    this.killTotal = 0;
    this.defeatedCount = 0;
    this.roomScore = 0;
    this.attackStates = new int[] { 9, 10, 11, 12, 13, 15, 16, 17, 19, 20, 18, 14, 21 };
    this.tileLayers = null;
    this.tileCount = 0;
    this.dialogHeight = 0;
    this.cameraX = 0;
    this.cameraY = 0;
    this.dialogX = 0;
    this.dialogY = 0;
    this.scrollFrames = 0;
    this.scrollDuration = 18;
    this.scrollStepX = 0;
    this.scrollStepY = 0;
    this.scrollOffsetX = 0;
    this.scrollOffsetY = 0;
    this.scrollDistance = 64;
    this.hurtStates = new int[] { 8, 6, 5 };
    this.pendingState = -1;
    this.pendingSubState = -1;
    this.transition = 0;
    this.transitionTimer = 0;
    this.transitionMode = -1;
    this.heroAction0 = 0;
    this.heroAction1 = 1;
    this.heroAction2 = 2;
    this.heroAction3 = 3;
    this.heroAction4 = 4;
    this.heroAction5 = 5;
    this.heroAction6 = 6;
    this.heroAction7 = 7;
    this.heroAction8 = 8;
    this.heroAction9 = 9;
    this.heroAction10 = 10;
    this.heroAction11 = 11;
    this.heroAction12 = 12;
    this.heroAction13 = 13;
    this.heroAction14 = 14;
    this.heroAction15 = 15;
    this.heroAction16 = 16;
    this.heroAction17 = 17;
    this.heroAction18 = 18;
    this.scriptSteps = new short[] { 11, 12, 8, 0 };
    this.previousScript = null;
    this.scriptPos = 0;
    this.scriptSpeed = 2;
    this.targetEnemy = -1;
    this.dropped = false;
    this.flashBanner = false;
    this.dropTimer = 0;
    this.dropSlots = new byte[150];
    this.itemCount = 0;
    this.goldCount = 0;
    this.bonusCount = 0;
    this.bonusTimer = 0;
    this.recordValue = 9999;
    this.frameData = new short[11][][];
    this.attackBoxes = new short[11][][];
    this.bodyBoxes = new short[11][][];
    this.confirmChoice = 0;
    this.bestRanks = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    this.progress = new int[][] { { 0, 1, 1, 0, 1, 0, 0, 0, 0 }, { 0, 1, 1, 1, 0, 0, 0, 0, 0 } };
    this.defaultProgress = new int[][] { { 0, 1, 1, 0, 1, 0, 0, 0, 0 }, { 0, 1, 1, 1, 0, 0, 0, 0, 0 } };
    this.shopIndex = 0;
    this.shopPage = 0;
    this.power = 0;
    this.maxPower = 1000;
    this.effectX = 0;
    this.effectY = 0;
    this.effectFrame = 0;
    this.effectType = 0;
    this.effectTimer = 0;
    this.effectCount = 0;
    this.hudTop = 28;
    this.hudBottom = 28;
    this.rankStep = 0;
    this.rank = 0;
    this.victoryTimer = -1;
    this.victoryDuration = 2;
    this.flashTimer = -1;
    this.pauseIndex = 0;
    this.pauseItemCount = 3;
    this.selectedItem = -1;
    this.itemIndex = 0;
    this.itemPage = 1;
    this.itemEnabled = true;
    this.stateMusic = new byte[] { -1, -1, -1, -1, -1, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    this.currentMusic = -1;
    this.bossIndex = -1;
    this.bossTarget = -1;
    this.bossCount = 0;
    this.heroLocked = false;
    this.lockedEnemy = -1;
    this.cursorX = -1;
    this.cursorY = -1;
    this.cursorFrame = 0;
    this.streakCount = 0;
    this.enemiesBlinking = false;
    this.blinkTimer = 0;
    this.showHud = true;
    this.invincible = false;
    this.exits = null;
    this.exitCount = 0;
    this.specialActive = false;
    this.specialCombos = new byte[][] { { 20, 15, 16, 18, 17, 19, 19, 19, 21 } };
    this.specialStep = 0;
    this.specialQueue = null;
    this.popupMessage = -1;
    this.popupArg = 0;
    this.enemyRageLevel = 0;
    this.hitStreak = 0;
    this.roomEntered = false;
    this.returnRoom = 0;
    this.returnX = 0;
    this.returnY = 0;
    this.bossRoom = false;
    this.pickupEffect = false;
    this.pickupEffectTimer = 0;
    this.pickupEffectType = 0;
    this.pickupEffectX = 0;
    this.pickupEffectY = 0;
    this.endingDuration = 540;
    this.endingSpeed = 0;
    this.endingMaxSpeed = 30;
    this.endingFade = 0;
    this.dataFiles = new String[] { "/data/npc.data", "/data/1.data" };
    this.pausedState = -1;
    this.scriptToDisplay = true;
    this.levelMenuIndex = 0;
    this.optionFirst = 0;
    this.optionLast = 1;
    this.optionIndex = this.optionFirst;
    this.expToLevel = 0;
    this.specialHint = -1;
    this.comboTimer = 0;
    this.fadeSteps = 30;
    this.musicTable = new int[] { 0, 5, 4, 0, 0, 2, 1, 0, 0, 3 };
    this.levelDisplayMode = 1;
    this.mapScrollX = 0;
    this.mapScrollY = 0;
    this.mapMinX = 0;
    this.mapMinY = 0;
    this.showMap = true;
    this.tipsPending = new byte[] { 11, 12, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    this.currentTip = -1;
    this.tipFlags = new byte[] { 1, 1, 1 };
    this.tipTimer = -1;
    this.titleY = 104;
    this.titlePhase = 0;
    this.titleBlink = 0;
    this.titleFrame = 0;
    this.titleScale = 1;
    this.titleSelection = -1;
    this.endingUnlocked = false;
    this.levelTime = 0;
    this.heroDead = false;
    this.skillType = 1;
    this.timerRunning = false;
    this.startTime = 0L;
    this.pauseTime = 0L;
    this.elapsedTime = 0L;
    this.lastFrameTime = 0L;
    this.dataInput = null;
    this.byteInput = null;
    this.resourceInput = null;
    this.shakeOffset = 0;
    this.shakeTimer = 0;
    this.shakeX = 0;
    this.shakeY = 0;
    this.shakeFrame = 0;
    this.shakeCount = 0;
    this.shakeTarget = -1;
    this.effectSound = -1;
    this.purchaseStatus = 0;
    this.purchaseItem0 = 0;
    this.purchaseItem1 = 1;
    this.purchaseItem2 = 2;
    this.purchaseItem3 = 3;
    this.purchaseItem4 = 4;
    this.purchaseItem5 = 5;
    this.purchaseItem6 = 6;
    this.purchaseItem7 = 7;
    this.purchaseItem8 = 8;
    this.purchaseItem9 = 9;
    this.purchaseItem10 = 10;
    this.purchaseItem11 = 11;
    this.purchaseItem12 = 12;
    this.purchaseItem13 = 13;
    this.purchaseItem14 = 14;
    this.purchaseItem15 = 15;
    this.purchaseItem16 = 16;
    this.purchaseItem17 = 17;
    this.purchaseScreen = -1;
    this.purchaseReturnState = -1;
    this.purchasePrevScreen = -1;
    this.purchaseItem = -1;
    this.purchaseForced = false;
    this.purchaseRecord = null;
    this.saveStore = null;
    this.purchaseCursor = 0;
    this.spriteLoaded = new boolean[11];
    this.selectCursor = 0;
    this.selectPage = 0;
    this.purchaseExitToMenu = false;
    this.selectIndex = 0;
    this.selectReturnState = 0;
    this.itemsPage = 0;
    this.creditsCount = 2;
    this.creditsTimer = 0;
    this.bonusLevel = 0;
    this.bonusMax = 2;
    this.extraTimer = 0;
    this.challengeStage = 0;
    this.challengeScore = 0;
    this.challengeLevel = 1;
    this.challengeLimits = new int[] { 5, 6, 4 };
    this.challengeKills = 0;
    this.challengeTime = 0;
    this.challengeActive = false;
    this.directionSigns = new int[] { 1, -1 };
    this.enemiesFrozen = false;
    this.previousKey = -1;
    this.keysHeld = 0;
    this.comboHits = 0;
    this.maxCombo = 0;
    this.bossPhaseTimer = 0;
    this.bossPhaseStep = 0;
    this.rankBars = new int[] { 0, 0, 0, 0, 0 };
    this.lastKey = 0;
    this.running = false;
    this.dashTimer = 0;
    this.effectKind0 = 0;
    this.effectKind1 = 1;
    this.effectKind2 = 2;
    this.effectKind3 = 3;
    this.effectKind4 = 4;
    this.effectKind5 = 5;
    this.effectKind6 = 6;
    this.effectKind7 = 7;
    this.effectKind8 = 8;
    this.effectKind9 = 9;
    this.effectKind10 = 10;
    this.effectKind20 = 20;
    this.effectKind12 = 12;
    this.effectKind13 = 13;
    this.effectKind14 = 14;
    this.effectKind15 = 15;
    this.effectKind16 = 16;
    this.effectKind17 = 17;
    this.effectKind18 = 18;
    this.effectKind19 = 19;
    this.effectKind22 = 22;
    this.effectCounter = 0;
    this.effectVisible = false;
    this.effectLoop = false;
    this.effectStep = 0;
    this.hitLanded = false;
    this.hitPending = false;
    this.hitCombo = 0;
    this.hitConfirmed = false;
    this.comboIdleFrames = 0;
    this.roomTimer = 0;
    this.comboThresholds = new int[] { 10, 25 };
    this.comboBonus = 0;
    this.comboActive = false;
    this.levelFailed = false;
    this.rankThresholds = new int[] { 30, 40 };
    this.rankTimer = 0;
    this.drawList = null;
    this.victoryFrames = 0;
    this.levelWon = false;
    this.victoryShown = false;
    this.victorySaved = false;
    this.victoryX = 0;
    this.victoryY = 0;
    this.bossTypes = new int[] { 4, 13, 14, 15 };
    this.infinitePower = false;
    this.directionSteps = new byte[] { -1, 1 };
    this.items = null;
    this.itemLifetime = 20;
    this.itemTimer = 0;
    this.firstRun = false;
    this.roomProgress = 0;
    this.gateOpened = 0;
    this.unlimitedPower = false;
    this.purchaseItemIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    this.smsNumber = "";
    this.smsText = "";
    this.state = 0;
    this.midlet = midlet;
    this.langCode = GameMIDlet.langCode;
    this.display = display;
    initScreenSize();
    // helpPage runs from 0 to helpPageCount inclusive, so the count is one less than the number of
    // pages and paging wraps from the last to 0.
    this.helpPageCount = GameData.helpPages.length - 1;
    loadMapData();
    initSmsChannel();
  }
  
  /**
   * Opens the SMS sender and then loads the purchase record. If the sender class cannot be found
   * the method returns at once and loadSmsData does not run.
   */
  public void initSmsChannel()
  {
    try
    {
      this.smsSender = new SmsSender(this);
      this.smsSender.open("sms://");
    }
    catch (ClassNotFoundException e)
    {
      return;
    }
    loadSmsData();
  }
  
  final void loadSmsData()
  {
    // Defaults for a fresh purchase record, 25 bytes. Byte 5 starts at 29, so updateDeaths lets
    // the hero level up while the level is 29 or less, up to level 30.
    this.purchaseRecord = new byte[] { 0, 0, 0, 0, 0, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    this.purchaseRecord = loadOrInitRecord(this.purchaseRecord);
  }
  
  /**
   * Opens the purchase store and adds the defaults as record 1 when the store has no records yet
   * (next id 1), then returns record 1. On any exception it prints the trace and returns the
   * defaults.
   */
  public byte[] loadOrInitRecord(byte[] defaults)
  {
    byte[] fallback = defaults;
    try
    {
      this.saveStore = RecordStore.openRecordStore("jallano3sms", true);
      if (this.saveStore.getNextRecordID() == 1)
        this.saveStore.addRecord(defaults, 0, defaults.length);
      byte[] record = this.saveStore.getRecord(1);
      this.saveStore.closeRecordStore();
      return record;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return fallback;
    }
  }
  
  /**
   * Overwrites record 1 of the purchase store. The record must already exist from
   * loadOrInitRecord; otherwise setRecord throws and only the trace is printed.
   */
  public void saveRecord(byte[] data)
  {
    try
    {
      this.saveStore = RecordStore.openRecordStore("jallano3sms", true);
      this.saveStore.setRecord(1, data, 0, data.length);
      this.saveStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the whole purchase record on every call and returns one byte. Any failure, an index out
   * of range included, gives 0.
   */
  public byte readSaveByte(int index)
  {
    try
    {
      this.saveStore = RecordStore.openRecordStore("jallano3sms", true);
      byte[] record = this.saveStore.getRecord(1);
      this.saveStore.closeRecordStore();
      return record[index];
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return 0;
    }
  }
  
  /**
   * Input is handled before logic so a press takes effect in the same frame.
   */
  public void updateFrame()
  {
    if (this.keyPending)
      handleInput();
    updateFrameLogic();
  }
  
  /**
   * Draws the current screen. After the per-state draw the curtain is always drawn, and popup
   * hints appear only when no transition runs, so a hint never shows through a curtain.
   */
  public void runState()
  {
    switch (this.state)
    {
    case -1:
      noop();
      break;
    case 0:
      stateSplashTick();
      break;
    case 1:
      stateLoadingTick();
      break;
    case 2:
      stateCampaignSelectTick();
      break;
    case 3:
      stateLevelIntroTick();
      break;
    case 4:
      stateMainMenuTick();
      break;
    case 5:
      stateBattleTick();
      break;
    case 9:
      stateSystemMenuTick();
      break;
    case 10:
      statePauseMenuTick();
      break;
    case 12:
      stateUpgradeTick();
      break;
    case 13:
      stateInfoTick();
      break;
    case 14:
      stateItemsTick();
      break;
    case 15:
      stateSelectTick();
      break;
    case 17:
      stateStoryTick();
      break;
    case 18:
      stateEndTick();
      break;
    case 19:
      statePurchaseTick();
      break;
    case 20:
      stateReviewTick();
      break;
    case 21:
      stateDefeatTick();
      break;
    case 22:
      stateSoundPromptTick();
      break;
    case 23:
      stateSaveScreenTick();
      break;
    case 24:
      stateResetConfirmTick();
      break;
    case 26:
      stateDianTick();
      break;
    case 27:
      stateLevelMapTick();
      break;
    case 28:
      stateTitleTick();
      break;
    case 29:
      stateRankingTick();
      break;
    case 30:
      stateNoticeTick();
      break;
    // State 31 has no tick method; it draws the return hint with the level number, and handleInput
    // resumes pausedState from it.
    case 31:
      this.display.drawReturnHint(this.selectedLevel);
      break;
    default:
      break;
    }
    this.display.drawCurtain();
    if (this.transition == 0)
      this.display.drawHintText(this.popupMessage, this.popupArg);
  }
  
  public void stateNoticeTick()
  {
    this.display.drawDreamScene();
  }
  
  public void statePurchaseTick()
  {
    this.display.drawShopDialog(this.purchaseScreen, this.purchaseCursor);
  }
  
  /**
   * Draws the ranking list for the character id in progress[0][3], the current level and the last
   * rank.
   */
  public void stateRankingTick()
  {
    this.display.drawOfficerList(this.progress[0][3], this.currentLevel, this.rank);
  }
  
  public void stateSelectTick()
  {
    this.display.drawTutorialTip(this.selectCursor, this.selectIndex);
  }
  
  /**
   * Passes the upgrade stat for skillType: index 4 for type 0 and index 5 for type 1.
   */
  public void stateUpgradeTick()
  {
    this.display.drawStatsTable(this.skillType, this.progress[0][(4 + this.skillType)], this.upgradeTable);
  }
  
  public void stateItemsTick()
  {
    this.display.drawItemsPage(this.itemsCursor, this.itemsPage);
  }
  
  public void stateInfoTick()
  {
    this.display.drawPlayerStatus();
  }
  
  /**
   * Needs buildHeroStats to have filled heroStatsTable first.
   */
  public void initLevelDisplay()
  {
    this.display.drawOverlay(this.heroStatsTable, this.levelDisplayMode);
  }
  
  public void stateTitleTick()
  {
    this.display.drawTitleBackground();
  }
  
  public void stateCampaignSelectTick()
  {
    this.display.drawCampaignSelect(this.levelMenuIndex);
  }
  
  public void stateEndTick()
  {
    this.display.drawVictoryScreen();
  }
  
  public void stateLevelMapTick()
  {
    this.display.drawLevelMapScreen(this.currentLevel, this.currentRoom, this.mapScrollMark);
  }
  
  public void stateSoundPromptTick()
  {
    this.display.drawSoundPrompt(this.confirmChoice);
  }
  
  public void stateSaveScreenTick()
  {
    this.display.drawBlank(this.confirmChoice);
  }
  
  public void stateResetConfirmTick()
  {
    this.display.drawClearSaveConfirm(this.confirmChoice);
  }
  
  public void stateDianTick()
  {
    this.display.drawOkCancelFrame(this.confirmChoice);
  }
  
  public void stateSplashTick()
  {
    this.display.drawTitleScreen(0);
  }
  
  public void stateMainMenuTick()
  {
    this.display.drawMainMenu(this.subState, this.menuIndex);
  }
  
  /**
   * The display gets the script length as the total for its progress bar.
   */
  public void stateLoadingTick()
  {
    this.display.drawLoadProgress(this.scriptSteps.length);
  }
  
  /**
   * All battle visuals come from drawList and the camera, flash and shake values computed during
   * the logic tick.
   */
  public void stateBattleTick()
  {
    this.display.drawBattleFrame(this.drawList, this.flashTimer, this.cameraX, this.cameraY, this.canExit, this.shakeOffset, this.targetEnemy, this.bossIndex, this.specialHint, this.hudBottom);
  }
  
  public void stateDefeatTick()
  {
    this.display.drawDefeatScreen(this.confirmChoice);
  }
  
  private void stateReviewTick()
  {
    this.display.drawLevelReview(this.rankStep, this.rank);
  }
  
  private void stateStoryTick()
  {
    this.display.drawStoryScreen();
  }
  
  public void stateLevelIntroTick()
  {
    this.display.drawLevelIntro(this.selectedLevel);
  }
  
  public void stateSystemMenuTick()
  {
    this.display.drawSubMenu(this.menuIndex);
  }
  
  public void statePauseMenuTick()
  {
    this.display.drawPauseMenu(this.pauseIndex);
  }
  
  public void noop() {}
  
  /**
   * Sends one key press to the handler of the current state. Nothing happens during a transition
   * or once the press has been consumed. An open popup takes the key before any screen does.
   */
  public void handleInput()
  {
    if ((this.keyFresh) && (this.transition <= 0))
    {
      // Marks the press as used. Only fire on the map screen with no popup keeps keyFresh true, so
      // that key repeats each frame while held.
      this.keyFresh = ((this.state == 27) && (this.keyCode == 4) && (this.popupMessage < 0));
      if (this.popupMessage >= 0)
      {
        if ((this.keyFresh) && (this.state != 27))
          return;
        // Keys 14, 5 and 6 close the popup; any other key is swallowed. A tip popup is recorded as
        // seen so it is not shown again.
        if ((this.keyCode == 14) || (this.keyCode == 5) || (this.keyCode == 6))
        {
          this.popupMessage = -1;
          // Closing a tip popup marks the tip as seen and clears it.
          if ((this.currentTip != -1) && (this.tipsPending[this.currentTip] != 0))
          {
            this.tipsPending[this.currentTip] = 0;
            this.currentTip = -1;
          }
        }
        return;
      }
      switch (this.state)
      {
      case 2: 
        handleCampaignSelectKey(this.keyCode);
        break;
      case 3: 
        handleLevelIntroKey(this.keyCode);
        break;
      case 4: 
        handleMainMenuKey(this.keyCode);
        break;
      case 5: 
        handleBattleMenuKey(this.keyCode);
        break;
      case 6: 
        handleBattleMenuKey(this.keyCode);
        break;
      case 9: 
        handleSystemMenuKey(this.keyCode);
        break;
      case 10: 
        handlePauseKey(this.keyCode);
        break;
      case 12: 
        handleUpgradeKey(this.keyCode);
        break;
      case 13: 
        handleInfoKey(this.keyCode);
        break;
      case 14: 
        handleItemsKey(this.keyCode);
        break;
      case 15: 
        handleSelectKey(this.keyCode);
        break;
      case 17: 
        // Fire skips the ending only after it has run endingDuration frames; key 14 skips it at
        // any time.
        if ((this.keyCode == 4) && (this.counters[0] >= this.endingDuration))
          gotoState(18, 0);
        if (this.keyCode == 14)
          gotoState(18, 0);
        break;
      case 18: 
        if (this.keyCode == 14)
        {
          gotoState(4, 2);
          this.subState = 0;
          this.menuIndex = 0;
        }
        break;
      case 19: 
        handlePurchaseKey(this.keyCode);
        break;
      case 20: 
        handleReviewKey(this.keyCode);
        break;
      case 21: 
        handleDefeatKey(this.keyCode);
        break;
      case 22: 
        handleSoundPromptKey(this.keyCode);
        break;
      case 24: 
        handleResetConfirmKey(this.keyCode);
        break;
      case 25: 
        handleDianKey(this.keyCode);
        break;
      case 26: 
        handleExitConfirmKey(this.keyCode);
        break;
      case 27: 
        handleLevelMapKey(this.keyCode);
        break;
      // Fire on the title switches straight to loading without a curtain. Counter 0 is reset so
      // the script starts at its first step.
      case 28: 
        if (this.keyCode == 4)
        {
          this.state = 1;
          this.counters[0] = 0;
        }
        break;
      case 29: 
        handleRankingKey(this.keyCode);
        break;
      case 30: 
        if (this.keyCode == 6)
          gotoState(20, 2);
        break;
      // Fire or the left soft key resumes the paused state and rebuilds the music player;
      // startMusic runs only when the volume is above 0.
      case 31: 
        if ((this.keyCode != 4) && (this.keyCode != 5))
          break;
        this.keyFresh = false;
        gotoState(this.pausedState, 2);
        playMusic(this.currentMusic);
        if (this.musicVolume > 0)
          startMusic();
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Handles keys for the shop page in purchaseScreen. Confirm pages send, menus set the next page,
   * and back goes to purchasePrevScreen or purchaseReturnState.
   */
  private void handlePurchaseKey(int key)
  {
    switch (this.purchaseScreen)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 8: 
    case 10: 
      if (key == 5)
      {
        // purchaseItem is set before sending because sendPurchaseSms and onSmsResult both key on
        // it.
        this.purchaseItem = this.purchaseScreen;
        sendPurchaseSms();
        // Page 15 shows the send status until onSmsResult changes purchaseStatus.
        this.purchaseScreen = 15;
      }
      else if (key == 6)
      {
        // A forced purchase (the level cap in updateDeaths) has no earlier page, so cancelling
        // leaves the shop without a curtain.
        if (!this.purchaseForced)
          this.purchaseScreen = this.purchasePrevScreen;
        else
          this.state = this.purchaseReturnState;
      }
      break;
    // Three-entry menu whose cursor wraps from 0 to 2. Entries go to pages 4, 5 and, with an
    // upgrade level of at least 1, page 10; at level 10 popup 7 shows instead.
    case 11: 
      if ((key == 0) || (key == 2))
      {
        this.purchaseCursor = (this.purchaseCursor == 0 ? 2 : this.purchaseCursor - 1);
      }
      else if ((key == 1) || (key == 3))
      {
        this.purchaseCursor = (this.purchaseCursor == 2 ? 0 : this.purchaseCursor + 1);
      }
      else if ((key == 4) || (key == 5))
      {
        this.purchasePrevScreen = this.purchaseScreen;
        if (this.purchaseCursor == 0)
        {
          this.purchaseScreen = 4;
        }
        else if (this.purchaseCursor == 1)
        {
          this.purchaseScreen = 5;
        }
        else if ((this.purchaseCursor == 2) && (this.progress[0][5] > 0))
        {
          if (this.progress[0][5] == 10)
            this.popupMessage = 7;
          else
            this.purchaseScreen = 10;
        }
        this.purchaseCursor = 0;
      }
      else if (key == 6)
      {
        gotoState(this.purchaseReturnState, 2);
      }
      break;
    // Two-entry menu for upgrade purchases: page 8 or page 10, with popup 7 once the upgrade level
    // is already 10.
    case 12: 
      if ((key == 0) || (key == 2))
      {
        this.purchaseCursor = (this.purchaseCursor == 0 ? 1 : this.purchaseCursor - 1);
      }
      else if ((key == 1) || (key == 3))
      {
        this.purchaseCursor = (this.purchaseCursor == 1 ? 0 : this.purchaseCursor + 1);
      }
      else if ((key == 4) || (key == 5))
      {
        this.purchasePrevScreen = this.purchaseScreen;
        if (this.progress[0][5] == 10)
          this.popupMessage = 7;
        else if (this.purchaseCursor == 0)
          this.purchaseScreen = 8;
        else if (this.purchaseCursor == 1)
          this.purchaseScreen = 10;
      }
      else if (key == 6)
      {
        gotoState(this.purchaseReturnState, 2);
      }
      break;
    // Level-unlock menu. Entry 0 sells item 0 unless it is owned (popup 12). Entry 1 sells item 1
    // only when the chosen level is above the paid level and item 0 is not owned.
    case 13: 
      if ((key == 0) || (key == 2))
      {
        this.purchaseCursor = (this.purchaseCursor == 0 ? 1 : this.purchaseCursor - 1);
      }
      else if ((key == 1) || (key == 3))
      {
        this.purchaseCursor = (this.purchaseCursor == 1 ? 0 : this.purchaseCursor + 1);
      }
      else if ((key == 4) || (key == 5))
      {
        this.purchasePrevScreen = this.purchaseScreen;
        if (this.purchaseCursor == 0)
        {
          if (this.purchaseRecord[0] == 1)
            this.popupMessage = 12;
          else
            this.purchaseScreen = 0;
        }
        else if (this.purchaseCursor == 1)
        {
          if ((this.selectedLevel > this.purchaseRecord[1]) && (this.purchaseRecord[0] == 0))
            this.purchaseScreen = 1;
          else
            this.popupMessage = 12;
        }
      }
      else if (key == 6)
      {
        gotoState(this.purchaseReturnState, 2);
      }
      break;
    // Shown after the hero dies (updateDeaths). Entries go to pages 2 and 3, and back returns to
    // level select.
    case 14: 
      if ((key == 0) || (key == 2))
      {
        this.purchaseCursor = (this.purchaseCursor == 0 ? 1 : this.purchaseCursor - 1);
      }
      else if ((key == 1) || (key == 3))
      {
        this.purchaseCursor = (this.purchaseCursor == 1 ? 0 : this.purchaseCursor + 1);
      }
      else if ((key == 4) || (key == 5))
      {
        this.purchasePrevScreen = this.purchaseScreen;
        if (this.purchaseCursor == 0)
          this.purchaseScreen = 2;
        else if (this.purchaseCursor == 1)
          this.purchaseScreen = 3;
        this.purchaseCursor = 0;
      }
      else if (key == 6)
      {
        gotoState(2, 2);
      }
      break;
    // After a failed send, back returns to the item's confirm page; after the grant, back leaves
    // the shop; while the send is pending, keys are ignored.
    case 15: 
      if (this.purchaseStatus == 2)
      {
        if (key == 6)
          this.purchaseScreen = this.purchaseItem;
      }
      else if ((this.purchaseStatus == 3) && (key == 6))
      {
        this.state = this.purchaseReturnState;
      }
      break;
    // Shown by onSmsResult when an item needs more messages; the left soft key sends the next one
    // for the same purchaseItem.
    case 16: 
      if (key == 5)
      {
        sendPurchaseSms();
        this.purchaseScreen = 15;
      }
      else if (key == 6)
      {
        System.out.println("===========================");
        if (this.purchaseExitToMenu)
        {
          System.out.println("*******************");
          this.state = 2;
        }
        else
        {
          this.purchaseScreen = this.purchasePrevScreen;
        }
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Pages run from 0 to rankingPageCount inclusive and wrap. With count 1, left from 0 gives 1 and
   * right from 1 gives 0.
   */
  private void handleRankingKey(int key)
  {
    if (key == 2)
    {
      if (this.rankingPage < 1)
        this.rankingPage = this.rankingPageCount;
      else
        this.rankingPage -= 1;
    }
    else if (key == 3)
    {
      if (this.rankingPage >= this.rankingPageCount)
        this.rankingPage = 0;
      else
        this.rankingPage += 1;
    }
    else if ((key == 6) || (key == 5))
    {
      gotoState(2, 0);
    }
  }
  
  /**
   * Back leaves the upgrade screen; confirm buys the next upgrade level. The cost is the current
   * level in progress[0][6] and five times it in progress[0][7]: at level 3 it takes 3 and 15 and
   * raises the level to 4.
   */
  private void handleUpgradeKey(int key)
  {
    if ((key != 4) && (key != 5))
    {
      if (key == 6)
      {
        gotoState(this.upgradeReturnState, 2);
        // Returning to the pause menu reapplies hero stats so the bought level counts in battle.
        if (this.upgradeReturnState == 10)
          applyHeroLevel(this.progress[0][1]);
      }
    }
    else
    {
      int cost = this.progress[0][5];
      int goldCost = 5 * this.progress[0][5];
      // At upgrade level 0 popup 9 shows. If the player is short of currency, popup 13 shows when
      // no level is paid and item 0 is not owned; otherwise the upgrade shop (page 12) opens below
      // level 10.
      if (this.progress[0][5] != 0)
      {
        if ((cost <= this.progress[0][6]) && (goldCost <= this.progress[0][7]))
        {
          if (this.progress[0][5] != 10)
          {
            this.progress[0][5] += 1;
            this.progress[0][6] -= cost;
            this.progress[0][7] -= goldCost;
            this.popupMessage = 5;
            if ((this.skillType == 0) && (this.progress[0][5] == 0) && (this.progress[0][5] == 10))
            {
              this.progress[0][5] = 1;
              this.popupMessage = 8;
            }
          }
          else
          {
            this.popupMessage = 7;
          }
        }
        else if ((this.purchaseRecord[1] == 0) && (this.purchaseRecord[0] != 1))
        {
          this.popupMessage = 13;
        }
        else if (this.progress[0][5] != 10)
        {
          this.purchaseForced = false;
          this.purchaseCursor = 0;
          this.purchaseReturnState = this.state;
          this.purchaseScreen = 12;
          gotoState(19, 0);
        }
        else
        {
          this.popupMessage = 7;
        }
      }
      else
      {
        this.popupMessage = 9;
      }
    }
    // Rebuilt after every key so the display shows the current and next rows.
    buildUpgradeTable(1);
  }
  
  /**
   * Left moves the cursor down to no less than 0; back returns to selectReturnState.
   */
  private void handleSelectKey(int key)
  {
    if (key == 2)
    {
      this.selectIndex = (this.selectIndex != 0 ? this.selectIndex - 1 : 0);
    }
    else if ((key != 3) && (key == 6))
    {
      gotoState(this.selectReturnState, 2);
    }
  }
  
  /**
   * Two-row cursor that wraps; back returns to the pause menu.
   */
  private void handleItemsKey(int key)
  {
    if (key == 0)
      this.itemsCursor = (this.itemsCursor == 0 ? 1 : this.itemsCursor - 1);
    else if (key == 1)
      this.itemsCursor = (this.itemsCursor == 1 ? 0 : this.itemsCursor + 1);
    else if (key == 6)
      gotoState(10, 2);
  }
  
  private void handleInfoKey(int key)
  {
    if (key == 6)
      gotoState(10, 2);
  }
  
  /**
   * Chooses a level from 0 to maxLevel. Confirm starts it only if it is unlocked, opening the
   * unlock shop first for paid levels.
   */
  private void handleCampaignSelectKey(int key)
  {
    switch (key)
    {
    case 0: 
    case 2: 
      if (this.selectedLevel != 0)
        this.selectedLevel -= 1;
      break;
    case 1: 
    case 3: 
      if (this.selectedLevel != this.maxLevel)
        this.selectedLevel += 1;
      break;
    case 4: 
    case 5: 
      this.counters[7] = 0;
      // progress[0][2] counts unlocked levels, so with 3 unlocked, levels 0 to 2 start and higher
      // ones show popup 0.
      if (this.selectedLevel < this.progress[0][2])
      {
        // Level 0 is always free; higher levels need item 0 or a paid level at least as high.
        if ((this.selectedLevel != 0) && (this.purchaseRecord[0] != 1) && (this.selectedLevel > this.purchaseRecord[1]))
        {
          this.purchaseForced = false;
          this.purchaseCursor = 0;
          this.purchaseReturnState = this.state;
          this.purchaseScreen = 13;
          gotoState(19, 0);
          break;
        }
        this.unlimitedPower = false;
        // On the first level, while progress[0][8] is 0, the upgrade level is set to 1.
        if ((this.selectedLevel == 0) && (this.progress[0][8] == 0))
          this.progress[0][5] = 1;
        gotoState(3, 2);
        this.optionIndex = this.optionFirst;
        break;
      }
      this.popupMessage = 0;
      break;
    case 6: 
      gotoState(4, 2);
      this.subState = 0;
      this.menuIndex = 0;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Keys 6 and 10 close the map and return to the screen that opened it.
   */
  private void handleLevelMapKey(int key)
  {
    if ((key == 6) || (key == 10))
      gotoState(this.returnState, 2);
  }
  
  /**
   * One-shot battle keys: menus, map, the power move and the special. Movement and attacks are
   * read every frame by processInput instead.
   */
  private void handleBattleMenuKey(int key)
  {
    // Outside normal scene mode only key 14 passes, and no case handles it, so nothing happens.
    if ((key != 14) && (this.sceneMode != this.modeNormal))
      return;
    switch (key)
    {
    // The system menu opens with its cursor on entry 9, the first of its range 9 to 13.
    case 5: 
      this.returnState = this.state;
      gotoState(9, 2);
      this.menuIndex = 9;
      break;
    case 6: 
      if (this.state != 5)
        return;
      this.returnState = 5;
      gotoState(10, 2);
      this.pauseIndex = 0;
      break;
    // Centres the map on the current room: the node's x and y are negated and an 18 px margin is
    // added, so a node at (100, 40) gives a scroll of (-82, -22).
    case 10: 
      if (this.state != 5)
        break;
      this.mapScrollX = (-GameData.mapNodes[this.selectedLevel][this.currentRoom][1] + 18);
      this.mapScrollY = (-GameData.mapNodes[this.selectedLevel][this.currentRoom][2] + 18);
      this.returnState = 5;
      gotoState(27, 2);
      break;
    // The power move costs 50 power. With less, only the effect-sound cue 0 is set.
    case 11: 
      if (this.power < 50)
      {
        this.effectSound = 0;
        break;
      }
      if ((!this.specialActive) && (this.hero.hp > 0))
      {
        this.hero.nextAction = 13;
        this.power -= 50;
      }
      break;
    // With a full meter, the hero alive and not in action 6, the special empties the meter,
    // freezes every enemy and starts the first action of the character's combo. Otherwise hint 0
    // shows and the hero idles.
    case 13: 
      if (this.specialActive)
        return;
      if ((this.hero.action != 6) && (!this.specialActive) && (this.power == this.maxPower) && (this.hero.hp > 0))
      {
        this.power = 0;
        this.specialActive = true;
        this.enemiesFrozen = true;
        if (this.enemies != null)
        {
          for (int i = 0; i < this.enemies.length; i++)
            this.enemies[i].frozen = true;
        }
        this.hero.comboStep = 0;
        this.hero.nextAction = this.specialCombos[this.hero.characterId][0];
        break;
      }
      if (this.power != this.maxPower)
      {
        this.specialHint = 0;
        this.hero.nextAction = 0;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Cursor runs from 0 to pauseItemCount (3) inclusive with wrap. Entry 0 opens upgrades, 1
   * status, 2 items and 3 the shop; key 14 toggles invincibility and back resumes battle.
   */
  private void handlePauseKey(int key)
  {
    if ((key != 2) && (key != 0))
    {
      if ((key == 3) || (key == 1))
        this.pauseIndex = (this.pauseIndex == this.pauseItemCount ? 0 : this.pauseIndex + 1);
    }
    else
    {
      this.pauseIndex = (this.pauseIndex == 0 ? this.pauseItemCount : this.pauseIndex - 1);
    }
    if ((key != 5) && (key != 4))
    {
      if (key == 14)
        this.invincible = (!this.invincible);
      else if (key == 6)
        gotoState(5, 2);
    }
    else if (this.pauseIndex == 0)
    {
      this.upgradeReturnState = this.state;
      this.skillType = this.progress[0][3];
      gotoState(12, 0);
    }
    else if (this.pauseIndex == 1)
    {
      gotoState(13, 2);
    }
    else if (this.pauseIndex == 2)
    {
      gotoState(14, 2);
    }
    else if (this.pauseIndex == 3)
    {
      // The shop needs item 0, or a nonzero paid level at least as high as the current level;
      // otherwise popup 11 shows.
      if (((this.selectedLevel > this.purchaseRecord[1]) && (this.purchaseRecord[0] != 1)) || ((this.purchaseRecord[1] == 0) && (this.purchaseRecord[0] != 1)))
      {
        this.popupMessage = 11;
      }
      else
      {
        this.purchaseReturnState = this.state;
        this.purchaseScreen = 11;
        this.purchaseForced = false;
        this.purchaseCursor = 0;
        gotoState(19, 0);
      }
    }
  }
  
  /**
   * The cursor runs from 9 to 13 with wrap, because the display uses these menuIndex values for
   * the system-menu entries.
   */
  private void handleSystemMenuKey(int key)
  {
    switch (key)
    {
    case 0: 
    case 2: 
      this.menuIndex = (this.menuIndex == 9 ? 13 : this.menuIndex - 1);
      break;
    case 1: 
    case 3: 
      this.menuIndex = (this.menuIndex == 13 ? 9 : this.menuIndex + 1);
      break;
    case 4: 
    case 5: 
      // 10 resumes, 11 opens the volume page and 12 help, both of which come back here, 13 saves
      // and quits to the main menu, and 9 opens the shop if allowed.
      if (this.menuIndex == 10)
      {
        gotoState(this.returnState, 2);
      }
      else if (this.menuIndex == 11)
      {
        gotoState(4, 2);
        this.subState = 1;
        this.soundFromPause = 1;
      }
      else if (this.menuIndex == 12)
      {
        gotoState(4, 2);
        this.subState = 2;
        this.helpFromPause = 1;
        this.helpPage = 0;
      }
      else if (this.menuIndex == 13)
      {
        saveProgress();
        returnToMenu();
      }
      else if (this.menuIndex == 9)
      {
        System.out.println("sele_toll==============" + this.selectedLevel);
        System.out.println("buyPoints[NSMS_GUANKA]=" + this.purchaseRecord[1]);
        if (((this.selectedLevel > this.purchaseRecord[1]) && (this.purchaseRecord[0] != 1)) || ((this.purchaseRecord[1] == 0) && (this.purchaseRecord[0] != 1)))
        {
          this.popupMessage = 11;
          break;
        }
        this.purchaseReturnState = this.state;
        this.purchaseScreen = 11;
        this.purchaseForced = false;
        this.purchaseCursor = 0;
        gotoState(19, 0);
      }
      break;
    case 6: 
      gotoState(this.returnState, 2);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Two options: optionLast starts the level, optionFirst opens upgrades and returns here (state
   * 3).
   */
  private void handleLevelIntroKey(int key)
  {
    if (key == 0)
    {
      this.optionIndex = (this.optionIndex == this.optionFirst ? this.optionLast : this.optionIndex - 1);
    }
    else if (key == 1)
    {
      this.optionIndex = (this.optionIndex == this.optionLast ? this.optionFirst : this.optionIndex + 1);
    }
    else if ((key != 4) && (key != 5))
    {
      if (key == 6)
        gotoState(2, 2);
    }
    else
    {
      this.skillType = this.progress[0][3];
      if (this.optionIndex == this.optionLast)
      {
        // The old script is kept so step 88 can release units the new script no longer uses.
        // scriptToDisplay false makes state 1 run handleLoadAction.
        this.previousScript = this.scriptSteps;
        this.scriptSteps = GameData.levelScripts[this.selectedLevel];
        this.counters[0] = 0;
        this.scriptToDisplay = false;
        gotoState(1, 2);
      }
      else if (this.optionIndex == this.optionFirst)
      {
        this.upgradeReturnState = 3;
        buildUpgradeTable(1);
        gotoState(12, 2);
      }
    }
  }
  
  /**
   * Run by load step 95. Resets per-level state, clears the visited mark (column 3) of every map
   * node of the level and enters room 0.
   */
  private void enterLevelInternal()
  {
    this.levelTime = 0;
    this.sceneMode = this.modeNormal;
    this.currentLevel = this.selectedLevel;
    for (int i = 0; i < this.rankBars.length; i++)
      this.rankBars[i] = 0;
    this.resultFinished = false;
    this.currentRoom = 0;
    this.roomProgress = 0;
    this.gateOpened = 0;
    resetLevel(this.selectedLevel);
    for (int i = 0; i < GameData.mapNodes[this.selectedLevel].length; i++)
      GameData.mapNodes[this.selectedLevel][i][3] = 0;
    enterRoom(this.selectedLevel, this.currentRoom);
    setRoomBounds(this.selectedLevel, this.currentRoom, true);
    // Minimum map scroll keeps 40 px of horizontal margin and 106 px of vertical margin. A 128 px
    // screen and a 200 px map give mapMinX = 128 - 200 - 40 = -112.
    this.mapMinX = (this.screenWidth - GameData.mapSizes[this.selectedLevel][0] - 20 - 20);
    this.mapMinY = (this.screenHeight - GameData.mapSizes[this.selectedLevel][1] - 48 - 58);
    this.power = 0;
    this.specialStep = 0;
    this.levelFlag = 1;
    this.levelMode = 1;
    this.mapScrollMark = 0;
    this.dialogX = 16;
    // Centres the dialog vertically; with a 128 px screen and dialogHeight 0 this gives (128 - 56)
    // / 2 = 36.
    this.dialogY = ((this.screenHeight - 56 - this.dialogHeight / 6) / 2);
    this.counters[3] = 0;
    this.heroDead = false;
  }
  
  /**
   * Confirm speeds up the result bars and then, once the rank is known, the left soft key records
   * it. Progress is saved after every key.
   */
  private void handleReviewKey(int key)
  {
    if ((key == 4) || (key == 5))
    {
      // In level mode (counters[7] 0) confirm finishes the current bar; after bar 4, rankStep is 5
      // and the rank is computed.
      if (this.counters[7] == 0)
      {
        if (this.rankStep > 4)
        {
          this.resultFinished = true;
          computeRank();
        }
        else
        {
          this.counters[13] = 0;
          this.rankBars[this.rankStep] = 2;
          this.rankStep += 1;
        }
      }
      else if (this.counters[7] == 1)
      {
        this.rankBars[this.rankStep] = 2;
      }
    }
    if ((key == 5) && (this.resultFinished))
    {
      if (this.counters[7] == 0)
      {
        this.levelMenuIndex = 0;
        // Lower rank numbers are better. With 3 stored, a new 2 replaces it and a 5 does not; a
        // stored 0 takes any rank.
        if (this.bestRanks[0][this.currentLevel] == 0)
        {
          this.bestRanks[0][this.currentLevel] = this.rank;
          this.counters[15] = 0;
        }
        else if (this.rank < this.bestRanks[0][this.currentLevel])
        {
          this.counters[15] = 0;
          this.bestRanks[0][this.currentLevel] = this.rank;
        }
        // When endingUnlocked is set, the second immediate switch replaces the first, so the
        // ending story plays instead of the ranking.
        gotoState(29, 2);
        if (this.endingUnlocked)
        {
          this.endingUnlocked = false;
          gotoState(17, 2);
        }
      }
      else if (this.counters[7] == 1)
      {
        gotoState(29, 2);
      }
    }
    saveProgress();
  }
  
  /**
   * Handles the main-menu screen by subState. Page 0 is the list and pages 1, 2, 4 and 5 are
   * opened from it with mode 3.
   */
  private void handleMainMenuKey(int key)
  {
    switch (this.subState)
    {
    case 0: 
      // Keys are ignored while the list is still moving. The cursor wraps over items 0 to 6.
      if (this.menuScrollDir != 0)
        return;
      if ((key == 2) || (key == 0))
      {
        this.menuScrollDir = 2;
        if (this.menuIndex == 0)
          this.menuIndex = 6;
        else
          this.menuIndex -= 1;
      }
      else if ((key == 3) || (key == 1))
      {
        this.menuScrollDir = 1;
        if (this.menuIndex == 6)
          this.menuIndex = 0;
        else
          this.menuIndex += 1;
      }
      else if ((key == 5) || (key == 4))
      {
        // Item 6 asks to reset, 0 opens level select, 1 to 4 open pages 5, 1, 2 and 4, and 5 saves
        // and stops the game.
        if (this.menuIndex == 6)
        {
          gotoState(24, 2);
        }
        else if (this.menuIndex == 0)
        {
          // Level select opens on the newest unlocked level: with 3 unlocked, that is level 2.
          this.selectedLevel = (this.progress[0][2] - 1);
          gotoState(2, 2);
        }
        else if (this.menuIndex == 1)
        {
          this.counters[14] = 10;
          gotoState(5, 3);
        }
        else if (this.menuIndex == 2)
        {
          gotoState(1, 3);
          this.soundFromPause = 0;
        }
        else if (this.menuIndex == 3)
        {
          gotoState(2, 3);
          this.helpFromPause = 0;
        }
        else if (this.menuIndex == 4)
        {
          gotoState(4, 3);
        }
        else if (this.menuIndex == 5)
        {
          saveProgress();
          this.display.stopGame();
        }
      }
      break;
    // Volume cycles 0, 1, 2 in either direction and applies at once. Back returns to whichever
    // menu opened the page, with the cursor on its entry.
    case 1: 
      if (key == 3)
      {
        this.musicVolume += 1;
        if (this.musicVolume > 2)
          this.musicVolume = 0;
        refreshMusic();
      }
      else if (key == 2)
      {
        this.musicVolume -= 1;
        if (this.musicVolume < 0)
          this.musicVolume = 2;
        refreshMusic();
      }
      else if (key == 6)
      {
        if (this.soundFromPause == 0)
        {
          gotoState(0, 3);
          this.menuIndex = 2;
        }
        else
        {
          gotoState(9, 2);
          this.menuIndex = 11;
        }
      }
      break;
    case 2: 
      if (key == 2)
      {
        if (this.helpPage < 1)
          this.helpPage = this.helpPageCount;
        else
          this.helpPage -= 1;
      }
      else if (key == 3)
      {
        if (this.helpPage >= this.helpPageCount)
          this.helpPage = 0;
        else
          this.helpPage += 1;
      }
      else if ((key == 6) || (key == 7))
      {
        if (this.helpFromPause == 0)
        {
          gotoState(0, 3);
          this.menuIndex = 3;
        }
        else
        {
          gotoState(9, 2);
          this.menuIndex = 12;
        }
      }
      break;
    case 4: 
      if ((key == 6) || (key == 7))
      {
        gotoState(0, 3);
        this.menuIndex = 4;
      }
      break;
    case 5: 
      if (key == 2)
      {
        if (this.rankingPage < 1)
          this.rankingPage = this.rankingPageCount;
        else
          this.rankingPage -= 1;
      }
      else if (key == 3)
      {
        if (this.rankingPage >= this.rankingPageCount)
          this.rankingPage = 0;
        else
          this.rankingPage += 1;
      }
      else if (key == 6)
      {
        gotoState(0, 3);
        this.menuIndex = 1;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Volume 1 or 2 turns music on and restarts the track for the current state; anything else
   * forces 0 and stops the player.
   */
  private void refreshMusic()
  {
    if ((this.musicVolume > 0) && (this.musicVolume < 3))
    {
      this.musicEnabled = true;
    }
    else
    {
      this.musicEnabled = false;
      this.musicVolume = 0;
    }
    if (!this.musicEnabled)
    {
      stopMusic();
    }
    else
    {
      this.currentMusic = this.stateMusic[this.state];
      playMusic(this.currentMusic);
      startMusic();
    }
  }
  
  /**
   * First prompt after the splash. The left soft key turns music on at volume 1, back turns it
   * off; both go straight to the title with counter 0 reset.
   */
  private void handleSoundPromptKey(int key)
  {
    if (key == 5)
    {
      this.state = 28;
      this.counters[0] = 0;
      this.musicEnabled = true;
      this.musicVolume = 1;
    }
    else if (key == 6)
    {
      this.state = 28;
      this.counters[0] = 0;
      this.musicVolume = 0;
      this.musicEnabled = false;
      this.musicVolume = 0;
    }
    else if (key == 14)
    {
      // Key 14 saves the state to resume and pauses the music.
      this.pausedState = this.state;
      pauseMusic();
    }
  }
  
  private void handleDianKey(int key) {}
  
  /**
   * The choice toggles between 0 and 1. Choice 0 stops the game; choice 1 or back returns to the
   * main menu through a curtain.
   */
  private void handleExitConfirmKey(int key)
  {
    if ((key == 0) || (key == 1))
    {
      this.confirmChoice = ((this.confirmChoice + 1) % 2);
    }
    else if ((key == 4) || (key == 5))
    {
      if (this.confirmChoice == 0)
      {
        this.display.stopGame();
        noop();
      }
      else
      {
        gotoState(4, 0);
      }
    }
    else if (key == 6)
    {
      gotoState(4, 0);
    }
  }
  
  /**
   * Choice 0 copies the default progress back, zeroes all best ranks and saves.
   */
  private void handleResetConfirmKey(int key)
  {
    if ((key == 0) || (key == 1))
    {
      this.confirmChoice = ((this.confirmChoice + 1) % 2);
    }
    else if ((key == 4) || (key == 5))
    {
      if (this.confirmChoice == 0)
      {
        System.arraycopy(this.defaultProgress[0], 0, this.progress[0], 0, this.defaultProgress[0].length);
        System.arraycopy(this.defaultProgress[1], 0, this.progress[1], 0, this.defaultProgress[1].length);
        for (int i = 0; i < this.bestRanks.length; i++)
        {
          for (int j = 0; j < this.bestRanks[i].length; j++)
            this.bestRanks[i][j] = 0;
        }
        saveProgress();
        // The hero is dropped so the next level load builds a new one from the reset progress.
        this.hero = null;
        this.heroSpriteId = 0;
        this.selectedLevel = 0;
        this.menuScrollDir = 1;
        gotoState(2, 0);
      }
      else
      {
        gotoState(4, 2);
      }
    }
    else if (key == 6)
    {
      gotoState(4, 2);
    }
  }
  
  /**
   * Choice 0 revives in place; choice 1 or back returns to the main menu.
   */
  private void handleDefeatKey(int key)
  {
    if ((key == 0) || (key == 1))
      this.confirmChoice = ((this.confirmChoice + 1) % 2);
    if ((key != 4) && (key != 5))
    {
      if (key == 6)
      {
        gotoState(4, 0);
        this.subState = 0;
        this.menuIndex = 0;
      }
    }
    else if (this.confirmChoice == 0)
    {
      // Stats are reapplied first so maxHp matches the current level before HP is refilled.
      applyHeroLevel(this.progress[0][1]);
      this.hero.hp = this.hero.maxHp;
      if (this.currentRoom == 0)
      {
        this.hero.posX = GameData.heroStarts[this.selectedLevel][0];
        this.hero.posY = GameData.heroStarts[this.selectedLevel][1];
        this.hero.facing = GameData.heroStarts[this.selectedLevel][2];
      }
      else
      {
        this.hero.posX = this.returnX;
        this.hero.posY = this.returnY;
      }
      // The hero goes to the level start in room 0, or to the point saved at the last exit.
      // enterRoom then rebuilds the room's enemies.
      this.currentRoom = this.returnRoom;
      this.targetEnemy = -1;
      resetAction(this.hero);
      this.hero.active = true;
      buildDrawList();
      setRoomBounds(this.currentLevel, this.currentRoom, true);
      enterRoom(this.currentLevel, this.currentRoom);
      gotoState(5, 0);
    }
    else
    {
      gotoState(4, 0);
      this.subState = 0;
      this.menuIndex = 0;
    }
  }
  
  /**
   * Turns the held key into hero.nextAction, which updateActors applies. Ignored while scrolling
   * or dead, and while locked except for left and right.
   */
  private void handleBattleKey(int key)
  {
    if ((this.sceneMode != this.modeScroll) && (this.hero.hp > 0) && ((!this.heroLocked) || (key == 2) || (key == 3)))
    {
      switch (key)
      {
      // With no key, an attack that just ended (9, 10 or 11) gets its recovery action (26, 27 or
      // 28); otherwise the hero idles.
      case -1: 
        if (this.hero.action == 9)
          this.hero.nextAction = 26;
        else if (this.hero.action == 10)
          this.hero.nextAction = 27;
        else if (this.hero.action == 11)
          this.hero.nextAction = 28;
        else
          this.hero.nextAction = 0;
        break;
      // Up and down walk with moveDir 1 and 0. A horizontal walk (action 1) turns into action 2 at
      // once, and while running the run action 4 is used instead.
      case 0: 
        this.hero.nextAction = 2;
        this.hero.moveDir = 1;
        if (this.hero.action == 1)
          this.hero.action = 2;
        if (this.running)
          this.hero.nextAction = 4;
        break;
      case 1: 
        this.hero.nextAction = 2;
        this.hero.moveDir = 0;
        if (this.hero.action == 1)
          this.hero.action = 2;
        if (this.running)
          this.hero.nextAction = 4;
        break;
      // Facing changes only outside attacks and action 6, so an attack keeps its direction.
      case 2: 
        if ((!contains(this.hero.action, this.attackStates)) && (this.hero.action != 6))
          this.hero.facing = 1;
        if (this.running)
          this.hero.nextAction = 3;
        else
          this.hero.nextAction = 1;
        break;
      case 3: 
        if ((!contains(this.hero.action, this.attackStates)) && (this.hero.action != 6))
          this.hero.facing = 0;
        if (this.running)
          this.hero.nextAction = 3;
        else
          this.hero.nextAction = 1;
        break;
      // Fire chains the combo: from 9 or 26 to 10, from 10 or 27 to 11, from 11 or 28 to 12, from
      // a run (3 or 4) to 18, and otherwise starts at 9.
      case 4: 
        if ((this.hero.action == 9) || (this.hero.action == 26))
          this.hero.nextAction = 10;
        else if ((this.hero.action == 10) || (this.hero.action == 27))
          this.hero.nextAction = 11;
        else if ((this.hero.action == 11) || (this.hero.action == 28))
          this.hero.nextAction = 12;
        else if ((this.hero.action == 3) || (this.hero.action == 4))
          this.hero.nextAction = 18;
        else
          this.hero.nextAction = 9;
        break;
      default: 
        break;
      }
    }
  }
  
  public void openSystemMenu()
  {
    gotoState(9, 2);
    this.soundFromPause = 0;
    this.helpFromPause = 0;
  }
  
  public void returnToMenu()
  {
    gotoState(4, 0);
    this.subState = 0;
    this.menuIndex = 0;
    this.display.releaseSceneData();
  }
  
  /**
   * The earlier key is kept so releasing the newer one falls back to it.
   */
  public void keyPressed(int key)
  {
    this.previousKey = this.keyCode;
    this.keyCode = key;
    this.keyPending = true;
    this.keyFresh = true;
    this.keysHeld += 1;
  }
  
  /**
   * Holding left (2) and pressing fire (4) gives keyCode 4 with previousKey 2; releasing fire
   * restores 2. Releasing left first only clears previousKey.
   */
  public void keyReleased(int key)
  {
    this.keysHeld -= 1;
    this.keyPending = false;
    this.keyFresh = false;
    if (this.keyCode == key)
    {
      this.keyCode = this.previousKey;
      this.previousKey = -1;
    }
    else if (this.previousKey == key)
    {
      this.previousKey = -1;
    }
  }
  
  /**
   * Thaws every enemy once enemiesFrozen has been cleared. enemies[0] stands for all of them, and
   * enterRoom only builds the array with at least one entry.
   */
  public void unfreezeEnemies()
  {
    if ((this.enemies != null) && (!this.enemiesFrozen) && (this.enemies[0].frozen))
    {
      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i].frozen = false;
    }
  }
  
  /**
   * Advances the logic of the current state by one frame, then applies a pending curtain switch,
   * shares the counters and changes the music when the state's track differs.
   */
  public void updateFrameLogic()
  {
    // The hit streak is cleared each time counter 1 reaches a multiple of 100, so three hits must
    // land in the same window to knock the hero down.
    this.counters[1] += 1;
    if (this.counters[1] % 100 == 0)
      this.hitStreak = 0;
    // The pickup effect lasts 11 frames.
    if (this.pickupEffect)
    {
      this.pickupEffectTimer += 1;
      if (this.pickupEffectTimer > 10)
        this.pickupEffect = false;
    }
    this.counters[0] += 1;
    // An open popup freezes all state logic, though the counters above still advance; during a
    // curtain logic keeps running.
    if ((this.popupMessage >= 0) && (this.transition == 0))
      return;
    switch (this.state)
    {
    case 0: 
      // After 30 splash frames the save store is created or read, then the sound prompt shows.
      if (this.counters[0] > 30)
      {
        this.state = 22;
        initProgressStore();
        loadProgress();
        this.display.collectGarbageNow();
      }
      break;
    case 1: 
      if (this.transition > 0)
        break;
      // Runs one step per frame, at index counters[0] - 1. The start script {11, 12, 8, 0} loads
      // four images on frames 1 to 4 and moves to the main menu on frame 5.
      if (this.counters[0] - 1 < this.scriptSteps.length)
      {
        if (this.scriptToDisplay)
          this.display.ensureImageLoaded(this.scriptSteps[(this.counters[0] - 1)]);
        else
          handleLoadAction(this.scriptSteps[(this.counters[0] - 1)]);
        break;
      }
      if (this.scriptToDisplay)
      {
        gotoState(4, 0);
        this.subState = 0;
        // On a first run the cursor opens on item 6.
        if (this.firstRun)
          this.menuIndex = 6;
        else
          this.menuIndex = this.savedMenuIndex;
        break;
      }
      // Only level mode (counters[7] 0) goes on to battle here.
      if (this.counters[7] == 0)
        gotoState(5, 0);
      break;
    case 5: 
      // The best combo this level is mirrored into counter 10 for ranking.
      if (this.hitCombo > this.maxCombo)
      {
        this.maxCombo = this.hitCombo;
        this.counters[10] = this.maxCombo;
      }
      unfreezeEnemies();
      processInput();
      updateEnemyAi();
      checkCollisions();
      updateActors();
      updateProjectiles();
      updateRoomBounds();
      updateDeaths();
      buildDrawList();
      updateTimers();
      break;
    case 17: 
      // Holding fire speeds the ending by one more frame per tick, up to 30 extra, so at full
      // speed it advances 31 frames a tick and the 540-frame ending lasts about 18 ticks.
      if (this.keyCode == 4)
      {
        this.endingSpeed += 1;
        if (this.endingSpeed > this.endingMaxSpeed)
          this.endingSpeed = this.endingMaxSpeed;
      }
      else
      {
        this.endingSpeed = 0;
      }
      this.counters[0] += this.endingSpeed;
      if (this.counters[0] > this.endingDuration)
      {
        this.counters[0] = 0;
        gotoState(18, 0);
      }
      break;
    case 18: 
      // Fades up to 91, then returns to the main menu after 100 frames.
      if (this.endingFade <= 90)
        this.endingFade += 1;
      if (this.counters[0] > 100)
      {
        gotoState(4, 2);
        this.subState = 0;
        this.menuIndex = 0;
      }
      break;
    case 20: 
      // Fills the result bars one after another. Bar n fills for as many frames as counters[n +
      // 8], so 12 minor kills fill bar 0 over 12 frames and it completes on the 13th.
      if (this.resultFinished)
        break;
      if (this.counters[7] == 0)
      {
        if (this.rankStep > 4)
        {
          this.resultFinished = true;
          computeRank();
          break;
        }
        if (this.counters[13] >= this.counters[(this.rankStep + 8)])
        {
          this.rankBars[this.rankStep] = 2;
          this.rankStep += 1;
          this.counters[13] = 0;
          break;
        }
        this.rankBars[this.rankStep] = 1;
        this.counters[13] += 1;
        break;
      }
      // In data set 1 the bars complete on an exact match and the results end after three bars.
      if (this.counters[7] == 1)
      {
        if (this.counters[13] == this.counters[(this.rankStep + 8)])
        {
          this.rankBars[this.rankStep] = 2;
          this.rankStep += 1;
          this.counters[13] = 0;
        }
        else
        {
          this.rankBars[this.rankStep] = 1;
          this.counters[13] += 1;
        }
        if (this.rankStep >= 3)
          this.resultFinished = true;
        break;
      }
      if (this.counters[7] == 2) {}
      break;
    // A held direction scrolls the map 5 px per frame between its minimum and 0; mapScrollMark
    // tells the display which arrow to show (1 to 4, 0 for none).
    case 27: 
      if (this.keyCode == 0)
      {
        this.mapScrollMark = 1;
        this.mapScrollY += 5;
        if (this.mapScrollY > 0)
          this.mapScrollY = 0;
      }
      else if (this.keyCode == 1)
      {
        this.mapScrollMark = 2;
        this.mapScrollY -= 5;
        if (this.mapScrollY < this.mapMinY)
          this.mapScrollY = this.mapMinY;
        if (this.mapScrollY > 0)
          this.mapScrollY = 0;
      }
      else if (this.keyCode == 2)
      {
        this.mapScrollMark = 3;
        this.mapScrollX += 5;
        if (this.mapScrollX >= 0)
          this.mapScrollX = 0;
      }
      else if (this.keyCode == 3)
      {
        this.mapScrollMark = 4;
        this.mapScrollX -= 5;
        if (this.mapScrollX <= this.mapMinX)
          this.mapScrollX = this.mapMinX;
      }
      else
      {
        this.mapScrollMark = 0;
      }
      break;
    case 28: 
      // The title moves up 4 px per frame from 104, reaching -4 after 27 frames, then passes phase
      // 1 to 2. In phase 4 the blink counter cycles over 20 frames.
      if (this.titlePhase == 0)
      {
        if (this.titleY >= 0)
          this.titleY -= 4;
        else
          this.titlePhase = 1;
      }
      else if (this.titlePhase == 1)
      {
        this.titlePhase = 2;
      }
      else if (this.titlePhase == 4)
      {
        this.titleBlink += 1;
        if (this.titleBlink >= 20)
          this.titleBlink = 0;
      }
      break;
    default: 
      break;
    }
    // A pending curtain switch applies after this frame's logic, so the old screen finishes its
    // tick first.
    applyPendingState();
    this.display.setCounters(this.counters);
    // The track restarts only when the state's entry differs from the one playing, so screens that
    // share a track do not restart it.
    if (this.musicEnabled)
    {
      byte music = this.stateMusic[this.state];
      if (music != this.currentMusic)
      {
        this.currentMusic = music;
        playMusic(this.currentMusic);
        startMusic();
      }
    }
  }
  
  public void onHide() {}
  
  public void onShow() {}
  
  public void resetCounters()
  {
    for (int i = 0; i < this.counters.length; i++)
      this.counters[i] = 0;
  }
  
  /**
   * Places the camera and moves every sprite one frame: hero first, then each enemy, each followed
   * by a bounds check and a projectile check.
   */
  private void updateActors()
  {
    this.canExit = canLeaveRoom();
    // Centres the hero in the play area between the HUD bars. With a 128 px screen and 28 px bars
    // the area is 72 px tall, so cameraY = 36 - posY + 30.
    this.cameraX = (this.screenWidth / 2 - this.hero.posX);
    this.cameraY = ((this.screenHeight - this.hudTop - this.hudBottom) / 2 - this.hero.posY + 30);
    // Clamps so the view never shows past the room. With mapWidth 300 and the hero at x 250, 64 -
    // 250 = -186 is raised to 128 - 300 = -172.
    if (this.cameraX > -this.viewLeft)
      this.cameraX = (-this.viewLeft);
    if (this.cameraY > -this.viewTop)
      this.cameraY = (-this.viewTop);
    if (this.cameraX < this.screenWidth - this.mapWidth)
      this.cameraX = (this.screenWidth - this.mapWidth);
    if (this.cameraY < this.screenHeight - this.hudTop - this.hudBottom - this.mapHeight)
      this.cameraY = (this.screenHeight - this.hudTop - this.hudBottom - this.mapHeight);
    if (this.hero != null)
    {
      this.hero.direction = this.hero.facing;
      // maxHp / 10 * 3 is 30% in integer steps; with 1000 HP the meter fills by 3 per frame below
      // 300.
      if (this.hero.hp < this.hero.maxHp / 10 * 3)
      {
        this.power += 3;
        if (this.power > this.maxPower)
          this.power = this.maxPower;
      }
      // Plays the special combo: once every step is done the special ends and the key is cleared
      // so the last input does not carry over.
      if (this.specialActive)
      {
        if (this.hero.comboStep >= this.specialCombos[this.hero.characterId].length)
        {
          this.specialActive = false;
          this.keyCode = -1;
        }
        else
        {
          // A step counts as done when its action shows its last frame; until then the step's
          // action is forced again each frame.
          if ((this.hero.action == this.specialCombos[this.hero.characterId][this.hero.comboStep]) && (this.hero.frame == this.hero.frames[this.hero.action].length - 1))
            this.hero.comboStep += 1;
          else
            this.hero.nextAction = this.specialCombos[this.hero.characterId][this.hero.comboStep];
          // Enemies stay frozen only through the first combo action.
          if (this.hero.comboStep == 1)
            this.enemiesFrozen = false;
        }
      }
      // The power move (action 13) lasts one update before the hero is sent back to idle.
      if (this.hero.action == 13)
        this.hero.nextAction = 0;
      this.hero.update(this.hero.nextAction);
      // Invincibility refills HP and sets a huge attack every frame.
      if (this.invincible)
      {
        this.hero.hp = this.hero.maxHp;
        this.hero.attack = 100000;
      }
      // The finishers 12 and 21 flash the screen on the first tick of their second-to-last frame.
      if (((this.hero.action == 12) && (this.hero.frame == this.hero.frames[this.hero.action].length - 2) && (this.hero.frameTick == 0)) || ((this.hero.action == 21) && (this.hero.frame == this.hero.frames[this.hero.action].length - 2) && (this.hero.frameTick == 0)))
        this.flashTimer = 0;
      // A move that leaves the allowed area is taken back.
      if (!isInBounds(this.hero))
        this.hero.undoMove();
      if (!this.enemiesFrozen)
        fireSpriteProjectile(this.hero, -1);
      if (this.enemies != null)
      {
        for (int i = 0; i < this.enemies.length; i++)
        {
          // Blinking enemies show every other 3 ticks of aiTimer and die once it goes negative.
          this.enemies[i].locked = this.heroLocked;
          if ((!this.enemies[i].locked) && (this.enemiesBlinking))
          {
            this.enemies[i].active = (this.enemies[i].aiTimer / 3 % 2 == 0);
            if (this.enemies[i].aiTimer < 0)
            {
              this.enemies[i].active = false;
              this.enemies[i].hp = -1;
              this.enemies[i].spawnTicks = -1;
            }
          }
          // killAll sets every enemy's HP to -1 each frame while it stays set.
          if (this.killAll)
            this.enemies[i].hp = -1;
          this.enemies[i].update(this.enemies[i].nextAction);
          if ((!isInBounds(this.enemies[i])) && (this.sceneMode == this.modeNormal))
            this.enemies[i].undoMove();
          if (!this.enemiesFrozen)
            fireSpriteProjectile(this.enemies[i], i);
        }
      }
    }
  }
  
  /**
   * Tells whether a sprite's position is allowed. Sprites of type above 1 that have not yet
   * entered the arena may be anywhere; others must be inside the room bounds.
   */
  private boolean isInBounds(Sprite sprite)
  {
    if ((sprite.type > 1) && (!sprite.inArena))
      return true;
    boolean inside = overlapsPoint(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom, sprite.posX, sprite.posY);
    if (inside)
      return true;
    if (sprite.type > 1)
      return inside;
    // The sprite being moved here is of type 0 or 1; once the room is open it may also stand
    // inside any exit box.
    if (this.canExit)
    {
      int i = 0;
      while ((i < this.exits[this.currentRoom].length) && (!inside))
      {
        inside = overlapsPoint(this.exits[this.currentRoom][i][3], this.exits[this.currentRoom][i][4], this.exits[this.currentRoom][i][5], this.exits[this.currentRoom][i][6], sprite.posX, sprite.posY);
        i++;
      }
    }
    return inside;
  }
  
  /**
   * Spawns projectiles on fixed animation moments, 15 px ahead in the travel direction. Owner -1
   * marks the hero; an enemy passes its index so its own shot cannot hit it.
   */
  private void fireSpriteProjectile(Sprite sprite, int owner)
  {
    switch (sprite.type)
    {
    case 3: 
      // Type 3 throws a kind-8 shot on attack 9 when the frame shows image 25, on that frame's
      // first tick only.
      if ((sprite.action == 9) && (sprite.frames[sprite.action][sprite.frame][0] == 25) && (sprite.frameTick == 0))
        sprite.projectileSlot = spawnProjectile(8, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 24, 15, 0, sprite.direction, owner, sprite.attack);
      break;
    case 5: 
      // Type 5 fires once in action 13 and a volley of three (ticks 64, 70 and 81) in action 12.
      if ((sprite.action == 13) && (sprite.animTick == 9))
        sprite.projectileSlot = spawnProjectile(2, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 24, 15, 0, sprite.direction, owner, sprite.attack);
      else if ((sprite.action == 12) && (sprite.animTick == 64))
        sprite.projectileSlot = spawnProjectile(2, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 24, 15, 0, sprite.direction, owner, sprite.attack);
      else if ((sprite.action == 12) && (sprite.animTick == 70))
        sprite.projectileSlot = spawnProjectile(2, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 24, 15, 0, sprite.direction, owner, sprite.attack);
      else if ((sprite.action == 12) && (sprite.animTick == 81))
        sprite.projectileSlot = spawnProjectile(2, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 24, 15, 0, sprite.direction, owner, sprite.attack);
      break;
    case 8: 
      if ((sprite.action == 12) && (sprite.animTick == 12))
        sprite.projectileSlot = spawnProjectile(4, sprite.posX - this.directionSteps[sprite.direction] * 15, sprite.posY, sprite.posY - 2, 15, 0, sprite.direction, owner, sprite.attack);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Reads the held key every battle frame, so movement and attacks continue while keys stay down.
   */
  private void processInput()
  {
    if (this.transition > 0)
      return;
    trackKeyHold(this.keyCode);
    handleBattleKey(this.keyCode);
    if (!this.inputReady)
      this.inputReady = true;
    // With nothing held, keyCode returns to -1 so the next frame idles the hero.
    if (this.keysHeld == 0)
      this.keyCode = -1;
  }
  
  /**
   * Sets running for keys up to 4. A second press of the same key within 13 idle frames counts as
   * a double tap and runs, and so does holding it for 14 frames.
   */
  private void trackKeyHold(int key)
  {
    if (key > 4)
      return;
    if (key != -1)
    {
      if (this.lastKey == key)
      {
        this.holdFrames += 1;
        // Pressing right, letting go for 5 frames and pressing it again gives idleFrames 5 and
        // switches running on.
        if ((this.idleFrames >= 1) && (this.idleFrames < 14))
          this.running = true;
        else if (this.holdFrames >= 14)
          this.running = true;
      }
      else
      {
        this.holdFrames = 0;
      }
      this.lastKey = key;
      this.idleFrames = 0;
    }
    else
    {
      this.holdFrames = 0;
      this.idleFrames += 1;
      // Idle frames wrap after 30.
      if (this.idleFrames > 30)
        this.idleFrames = 0;
      this.running = false;
    }
  }
  
  /**
   * Advances each enemy's AI state. It runs only while the hero is active and not locked, and only
   * for enemies that are alive, have finished their spawn wait and are not in state 8.
   */
  private void updateEnemyAi()
  {
    if (this.transition > 0)
      return;
    if ((this.hero != null) && (this.hero.active) && (!this.heroLocked))
    {
      updateHitBoxes(this.hero);
      if (this.enemies == null)
        return;
      for (int i = 0; i < this.enemies.length; i++)
      {
        // Hit boxes are refreshed before the distance tests so AI and collisions see the same
        // frame.
        if ((this.enemies[i].active) && (this.enemies[i].action != 8) && (this.enemies[i].spawnTicks >= this.enemies[i].spawnWait) && (this.enemies[i].aiState != 8))
        {
          updateHitBoxes(this.enemies[i]);
          int distY = absValue(this.enemies[i].posY - this.hero.posY);
          int distX = absValue(this.enemies[i].posX - this.hero.posX);
          // Standing or walking enemies (actions 0 to 2) turn toward the hero.
          if (this.enemies[i].action <= 2)
          {
            if (this.enemies[i].bodyLeft > this.hero.posX)
              this.enemies[i].direction = 1;
            else if (this.enemies[i].bodyRight < this.hero.posX)
              this.enemies[i].direction = 0;
          }
          int roll = absValue(this.random.nextInt());
          int aggression = 20 + 1 * this.currentLevel;
          // During the first 10 frames of a screen, AI restarts from state 0 except for hit
          // reactions and the freeze state 22.
          if ((this.counters[0] < 10) && (this.enemies[i].aiState != 10) && (this.enemies[i].aiState != 15) && (this.enemies[i].aiState != 9) && (this.enemies[i].aiState != 17) && (this.enemies[i].aiState != 18) && (this.enemies[i].aiState != 22))
            this.enemies[i].aiState = 0;
          // Enemies outside the arena keep walking in (state 14).
          if (!this.enemies[i].inArena)
            this.enemies[i].aiState = 14;
          int chance = roll % 100;
          switch (this.enemies[i].aiState)
          {
          case 0: 
            // Picks a random pattern entry and sets its timers. Type 3 at rage 0 walking gets
            // aiTimer 15 and cooldown 0; at rage 1 the cooldown is 5.
            this.enemies[i].aiState = this.aiPatterns[this.enemies[i].type][(absValue(this.random.nextInt()) % this.aiPatterns[this.enemies[i].type].length)];
            this.enemies[i].aiTimer = 20;
            this.enemies[i].cooldown = 0;
            if (this.enemies[i].aiState == 1)
            {
              this.enemies[i].aiTimer = this.aiRanges[this.enemies[i].type][this.enemyRageLevel][2];
              this.enemies[i].cooldown = this.aiRanges[this.enemies[i].type][this.enemyRageLevel][4];
            }
            if (this.enemies[i].aiState == 2)
            {
              this.enemies[i].aiTimer = this.aiRanges[this.enemies[i].type][this.enemyRageLevel][3];
              this.enemies[i].cooldown = this.aiRanges[this.enemies[i].type][this.enemyRageLevel][4];
            }
            if ((this.enemies[i].type == 13) && (this.enemyRageLevel == 1) && (chance < 15))
              this.enemies[i].aiState = 20;
            break;
          case 1: 
            // Walks horizontally toward the hero while checking attack ranges; back to state 0
            // when aiTimer has run out.
            this.enemies[i].nextAction = 1;
            if (this.enemies[i].bodyLeft > this.hero.bodyRight)
              this.enemies[i].facing = 1;
            else if (this.enemies[i].bodyRight < this.hero.bodyLeft)
              this.enemies[i].facing = 0;
            chooseEnemyAttack(i, distX, distY, chance, aggression);
            if (this.enemies[i].aiTimer <= 0)
              this.enemies[i].aiState = 0;
            break;
          case 2: 
            // Moves vertically toward the hero's y; within 6 px it switches to the horizontal
            // approach.
            this.enemies[i].nextAction = 2;
            if (this.enemies[i].aiState == 2)
            {
              if (this.enemies[i].posY - this.hero.posY > 6)
                this.enemies[i].moveDir = 1;
              else if (this.hero.posY - this.enemies[i].posY > 6)
                this.enemies[i].moveDir = 0;
              else if (absValue(this.enemies[i].posY - this.hero.posY) < 6)
                this.enemies[i].aiState = 1;
            }
            chooseEnemyAttack(i, distX, distY, chance, aggression);
            if (this.enemies[i].aiTimer <= 0)
              this.enemies[i].aiState = 0;
            break;
          case 5: 
            this.enemies[i].nextAction = 0;
            chooseEnemyAttack(i, distX, distY, chance, aggression);
            if (this.enemies[i].aiTimer <= 0)
              this.enemies[i].aiState = 0;
            break;
          case 6: 
            // Attacks as soon as the cooldown runs out, counting it down one per frame, then
            // stands for 5 frames (melee) or 10 (ranged).
            if (this.enemies[i].cooldown <= 0)
              startMeleeAttack(i, chance);
            else
              this.enemies[i].cooldown -= 1;
            if (this.enemies[i].aiTimer <= 0)
            {
              this.enemies[i].aiState = 5;
              this.enemies[i].aiTimer = 5;
            }
            break;
          case 7: 
            if (this.enemies[i].cooldown <= 0)
              startRangedAttack(i, chance);
            else
              this.enemies[i].cooldown -= 1;
            if (this.enemies[i].aiTimer <= 0)
            {
              this.enemies[i].aiState = 5;
              this.enemies[i].aiTimer = 10;
            }
            break;
          case 9: 
            this.enemies[i].nextAction = 5;
            this.enemies[i].aiState = 5;
            this.enemies[i].aiTimer = 10;
            break;
          case 10: 
            this.enemies[i].nextAction = 6;
            this.enemies[i].aiState = 0;
            break;
          case 12: 
            if (this.enemies[i].aiTimer < 0)
              this.enemies[i].aiState = 0;
            break;
          case 13: 
            if (this.enemies[i].type == 3)
              this.enemies[i].nextAction = 10;
            this.enemies[i].aiState = 5;
            break;
          // Walk-in: follows autoAction and autoDirection until inside the bounds, then marks the
          // enemy in-arena and stands.
          case 14: 
            this.enemies[i].nextAction = this.enemies[i].autoAction;
            this.enemies[i].facing = this.enemies[i].autoDirection;
            this.enemies[i].moveDir = this.enemies[i].autoDirection;
            if (overlapsPoint(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom, this.enemies[i].posX, this.enemies[i].posY))
            {
              this.enemies[i].inArena = true;
              this.enemies[i].aiState = 5;
              this.enemies[i].aiTimer = 5;
              break;
            }
            if (this.enemies[i].aiTimer <= 0)
            {
              // Every 20 frames it re-aims. Between the side bounds it goes vertically toward the
              // hero; outside them it goes horizontally.
              if ((this.enemies[i].posX > this.boundLeft) && (this.enemies[i].posX < this.boundRight))
              {
                if ((this.enemies[i].posY <= this.boundTop) || (this.enemies[i].posY >= this.boundBottom))
                {
                  this.enemies[i].nextAction = 2;
                  this.enemies[i].moveDir = (this.enemies[i].posY - this.hero.posY > 0 ? 1 : 0);
                }
              }
              else
              {
                this.enemies[i].nextAction = 1;
                this.enemies[i].facing = (this.enemies[i].posX - this.hero.posX > 0 ? 1 : 0);
              }
              this.enemies[i].aiTimer = 20;
            }
            break;
          case 15: 
            this.enemies[i].nextAction = 7;
            this.enemies[i].aiState = 0;
            break;
          case 17: 
            this.enemies[i].nextAction = 24;
            this.enemies[i].aiState = 0;
            if (this.enemies[i].hp <= 0)
              this.enemies[i].nextAction = 5;
            break;
          case 18: 
            this.enemies[i].nextAction = 13;
            this.enemies[i].aiState = 0;
            break;
          case 19: 
            this.enemies[i].nextAction = 12;
            this.enemies[i].aiState = 0;
            break;
          case 20: 
            this.enemies[i].nextAction = 11;
            this.enemies[i].aiState = 22;
            break;
          // Action 11 freezes every enemy from its frame 0 until frame 45, then AI restarts.
          case 22: 
            if (this.enemies[i].action == 11)
            {
              if (this.enemies[i].frame == 0)
              {
                this.enemiesFrozen = true;
                break;
              }
              if (this.enemies[i].frame >= 45)
              {
                this.enemiesFrozen = false;
                this.enemies[i].aiState = 0;
              }
              break;
            }
            this.enemies[i].aiState = 0;
            this.enemiesFrozen = false;
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Starts the ranged attack of types 3, 5 and 8. Other types fall back to AI state 0.
   */
  public void startRangedAttack(int index, int chance)
  {
    switch (this.enemies[index].type)
    {
    case 3: 
      this.enemies[index].nextAction = 9;
      break;
    case 5: 
      this.enemies[index].nextAction = 13;
      break;
    case 8: 
      this.enemies[index].nextAction = 12;
      break;
    default: 
      this.enemies[index].aiState = 0;
      break;
    }
  }
  
  /**
   * Starts the melee attack of the listed types; others fall back to state 0.
   */
  public void startMeleeAttack(int index, int chance)
  {
    switch (this.enemies[index].type)
    {
    case 2: 
      this.enemies[index].nextAction = 9;
      break;
    case 4: 
      this.enemies[index].nextAction = 9;
      break;
    case 5: 
      this.enemies[index].nextAction = 10;
      break;
    case 6: 
    case 7: 
    case 9: 
      // Types 6, 7 and 9 pick attack 9 or 10 by the parity of the roll.
      this.enemies[index].nextAction = (9 + chance % 2);
      break;
    case 10: 
      this.enemies[index].nextAction = 11;
      break;
    default: 
      this.enemies[index].aiState = 0;
      break;
    }
  }
  
  /**
   * Raises enemyRageLevel once per room when a boss type drops below half HP, so a boss with 5000
   * max HP enrages under 2500.
   */
  public void checkBossRage(int index)
  {
    if (this.enemyRageLevel > 0)
      return;
    switch (this.enemies[index].type)
    {
    case 7: 
    case 8: 
    case 11: 
    case 12: 
    case 13: 
    case 17: 
      if (this.enemies[index].hp < this.enemies[index].maxHp * 50 / 100)
        this.enemyRageLevel = 1;
      break;
    case 14: 
      // Type 14 turns into type 15 with fresh stats at the current level and enters the
      // boss-change scene mode, which blocks battle keys.
      if (this.enemies[index].hp < this.enemies[index].maxHp * 50 / 100)
      {
        this.enemyRageLevel = 1;
        this.sceneMode = this.modeBossChange;
        this.hero.nextAction = 0;
        this.bossPhaseFrame = 63;
        this.bossPhaseTimer = 0;
        this.bossPhaseStep = 0;
        this.enemies[index].type = 15;
        this.enemies[index].prepare();
        setupEnemyStats(index, this.currentLevel);
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Sets AI state 6 (melee) or 7 (ranged) from the hero distance, and leaves it unchanged when
   * neither band fits. For type 3 (reach 5 by 10 and 80 by 10), distX 40 and distY 6 give state 7.
   */
  public void chooseEnemyAttack(int index, int distX, int distY, int chance, int aggression)
  {
    // For most types the ranged band starts beyond the melee reach; types 9, 10 and 13 have no
    // lower bound.
    if ((this.enemies[index].type != 13) && (this.enemies[index].type != 9) && (this.enemies[index].type != 10))
    {
      if ((distX < this.aiRanges[this.enemies[index].type][0][0]) && (distY < this.aiRanges[this.enemies[index].type][0][1]))
        this.enemies[index].aiState = 6;
      else if ((distX < this.aiRanges[this.enemies[index].type][1][0]) && (distY < this.aiRanges[this.enemies[index].type][1][1]) && (distX > this.aiRanges[this.enemies[index].type][0][0]))
        this.enemies[index].aiState = 7;
    }
    else if ((distX < this.aiRanges[this.enemies[index].type][0][0]) && (distY < this.aiRanges[this.enemies[index].type][0][1]))
    {
      this.enemies[index].aiState = 6;
    }
    else if ((distX < this.aiRanges[this.enemies[index].type][1][0]) && (distY < this.aiRanges[this.enemies[index].type][1][1]))
    {
      this.enemies[index].aiState = 7;
    }
  }
  
  /**
   * Collisions stop 5 frames into a victory so the win cannot be undone.
   */
  private void checkCollisions()
  {
    if (this.victoryTimer > 4)
      return;
    checkMeleeHits();
    checkProjectileHits();
    checkItemPickup();
  }
  
  /**
   * Tests hero attacks against enemies and enemy attacks against the hero. Skipped while the hero
   * is in hurt action 5 or 6.
   */
  private void checkMeleeHits()
  {
    if ((this.enemies != null) && (this.hero != null) && (this.hero.action != 5) && (this.hero.action != 6))
    {
      int hit = 0;
      int target = -1;
      for (int i = 0; i < this.enemies.length; i++)
      {
        // Enemies off screen or with a zero-width body box are not tested.
        if ((this.enemies[i].active) && (this.enemies[i].onScreen) && (this.enemies[i].bodyLeft != this.enemies[i].bodyRight))
        {
          if ((spriteHits(this.hero, this.enemies[i])) && (contains(this.hero.action, this.attackStates)))
          {
            hit = 1;
            this.hitConfirmed = true;
            this.hitLanded = true;
            this.hitCombo += 1;
            // Each hero hit adds 5 power except the power move itself, and sets the enemy's
            // reaction state.
            if (this.hero.action != 13)
              this.power += 5;
            applyHitReaction(this.hero.characterId, this.hero.action, this.enemies[i]);
            if ((this.enemies[i].action == 7) && (this.enemies[i].aiState != 10))
              this.enemies[i].aiState = 15;
            // The targeted enemy shown on the HUD prefers the highest type, among the enemies hit
            // and the attackers that hit the hero.
            if ((target == -1) || (this.enemies[target].type < this.enemies[i].type))
              target = i;
            // Types 6, 7, 9 and 10 may guard instead of taking damage: type 10 counters with state
            // 19 on a 30% roll, and otherwise a 30% roll gives state 18.
            if ((this.enemies[i].type != 6) && (this.enemies[i].type != 7) && (this.enemies[i].type != 9) && (this.enemies[i].type != 10))
              this.enemies[i].hp -= this.hero.damage;
            else if ((absValue(this.random.nextInt()) % 100 < 30) && (this.enemies[i].type == 10))
              this.enemies[i].aiState = 19;
            else if (absValue(this.random.nextInt()) % 100 < 30)
              this.enemies[i].aiState = 18;
            else
              this.enemies[i].hp -= this.hero.damage;
            if (this.hero.facing == 0)
              this.enemies[i].facing = (this.enemies[i].bodyRight < this.hero.bodyLeft ? 0 : 1);
            else if (this.hero.facing == 1)
              this.enemies[i].facing = (this.enemies[i].bodyLeft > this.hero.bodyRight ? 1 : 0);
            this.enemies[i].hitFrom = ((this.hero.direction + 1) % 2);
          }
          // Enemy hits do not land during the special.
          if ((spriteHits(this.enemies[i], this.hero)) && (contains(this.enemies[i].action, this.attackStates)) && (!this.specialActive))
          {
            // Once the hero is dying (action 8), the rest of the checks stop for this frame.
            if (this.hero.action == 8)
              return;
            if ((target == -1) || (this.enemies[target].type < this.enemies[i].type))
              target = i;
            this.hero.nextAction = 5;
            this.hitStreak += 1;
            // The third hit of a streak knocks the hero down (action 6) instead of the light hurt
            // action 5.
            if (this.hitStreak >= 3)
            {
              this.hitStreak = 0;
              this.hero.nextAction = 6;
            }
            this.hero.update(this.hero.nextAction);
            this.hero.hitFrom = ((this.enemies[i].direction + 1) % 2);
            this.hero.critical = false;
            this.hero.hp -= this.enemies[i].attack;
            this.counters[11] += this.enemies[i].attack;
            this.power += 30;
          }
        }
      }
      // Filling the meter shows tip 5 once, in battle only.
      if (this.power > this.maxPower)
      {
        this.power = this.maxPower;
        if ((this.tipsPending[5] != 0) && (this.state == 5))
        {
          this.currentTip = 5;
          this.popupMessage = 4;
        }
      }
      if (hit == 0)
        return;
      if (hit != 0)
      {
        this.targetEnemy = target;
        this.comboIdleFrames = 0;
      }
    }
  }
  
  /**
   * Maps the hero's attack to the enemy's reaction: light attacks give state 9, heavy ones 15 and
   * the finishers 12 and 21 give 10. characterId is not read.
   */
  private void applyHitReaction(int characterId, int action, Sprite target)
  {
    switch (action)
    {
    case 9: 
    case 11: 
    case 15: 
    case 16: 
    case 17: 
    case 19: 
      target.aiState = 9;
      break;
    case 10: 
    case 13: 
    case 14: 
    case 18: 
    case 25: 
      target.aiState = 15;
      break;
    case 12: 
    case 21: 
      target.aiState = 10;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Tests each live projectile against every enemy except its owner and against the hero.
   * Projectiles stay live after a hit; hurtStates keeps a sprite that was just hit from taking a
   * second hit.
   */
  private void checkProjectileHits()
  {
    if (this.projectiles == null)
      return;
    for (int i = 0; i < this.projectiles.length; i++)
    {
      if (this.projectiles[i][0] != 0)
      {
        if (this.enemies != null)
        {
          for (int j = 0; j < this.enemies.length; j++)
          {
            if ((projectileHits(i, this.enemies[j])) && (this.projectiles[i][13] != j))
            {
              this.enemies[j].aiState = 10;
              if (this.projectiles[i][0] == 8)
                this.enemies[j].aiState = 9;
              this.enemies[j].hp -= this.projectiles[i][11];
            }
          }
        }
        if ((projectileHits(i, this.hero)) && (!this.specialActive))
        {
          // A kind-8 shot causes the light hurt action 5, others action 6.
          this.hero.nextAction = (this.projectiles[i][0] == 8 ? 5 : 6);
          this.hero.update(this.hero.nextAction);
          this.hero.hp -= this.projectiles[i][11];
        }
      }
    }
  }
  
  /**
   * Hits when the shot's x span (x plus or minus half width) overlaps the body, the y distance is
   * within the half height, and the damage is positive. Both direction branches use the same test.
   */
  private boolean projectileHits(int index, Sprite sprite)
  {
    return (!contains(sprite.action, this.hurtStates)) && (this.projectiles[index][9] != 0) && (this.projectiles[index][10] != 0) && (((this.projectiles[index][8] == 0) && (this.projectiles[index][3] + this.projectiles[index][9] >= sprite.bodyLeft) && (this.projectiles[index][3] - this.projectiles[index][9] <= sprite.bodyRight)) || ((this.projectiles[index][8] == 1) && (this.projectiles[index][3] - this.projectiles[index][9] <= sprite.bodyRight) && (this.projectiles[index][3] + this.projectiles[index][9] >= sprite.bodyLeft))) && (absValue(this.projectiles[index][4] - sprite.posY) <= this.projectiles[index][10]) && (this.projectiles[index][11] > 0);
  }
  
  /**
   * Keeps the hero inside the room until it is cleared, then checks exits and starts the scroll
   * into the next room.
   */
  private void updateRoomBounds()
  {
    if (!this.canExit)
    {
      if (this.hero.posX < this.boundLeft)
        this.hero.posX = this.boundLeft;
      if (this.hero.posX > this.boundRight)
        this.hero.posX = this.boundRight;
      if (this.hero.posY < this.boundTop)
        this.hero.posY = this.boundTop;
      if (this.hero.posY > this.boundBottom)
        this.hero.posY = this.boundBottom;
    }
    this.nextRoom = findExit(this.currentLevel, this.currentRoom);
    if ((this.nextRoom != -1) && (this.currentRoom != this.nextRoom) && (this.sceneMode != this.modeScroll))
    {
      this.targetEnemy = -1;
      resetAction(this.hero);
      this.sceneMode = this.modeScroll;
      this.scrollFrames = this.scrollDuration;
      this.previousRoom = this.currentRoom;
      buildDrawList();
      // setRoomBounds switches currentRoom to nextRoom, so the following enterRoom builds the new
      // room.
      setRoomBounds(this.currentLevel, this.nextRoom, true);
      enterRoom(this.currentLevel, this.currentRoom);
    }
  }
  
  /**
   * Clamps an in-arena sprite to the room and recomputes its body and attack boxes and its
   * onScreen flag.
   */
  private void updateHitBoxes(Sprite sprite)
  {
    if (!sprite.active)
      return;
    if (sprite.inArena)
    {
      if (sprite.posX < this.boundLeft)
        sprite.posX = this.boundLeft;
      if (sprite.posX > this.boundRight)
        sprite.posX = this.boundRight;
      if (sprite.posY < this.boundTop)
        sprite.posY = this.boundTop;
      if (sprite.posY > this.boundBottom)
        sprite.posY = this.boundBottom;
    }
    short bodyFrame = sprite.frames[sprite.action][sprite.frame][0];
    int attackFrame = bodyFrame;
    // On the first tick of a frame the attack box comes from the next image, so a hit can land as
    // the frame starts.
    if ((sprite.frameTick == 0) && (bodyFrame < this.bodyBoxes[sprite.type].length - 1))
      attackFrame++;
    // Facing left mirrors the offsets. A body box from -8 to 6 at x 100 spans 92 to 106 facing
    // right and 94 to 108 facing left.
    if (sprite.direction == 0)
    {
      sprite.bodyLeft = (sprite.posX + this.bodyBoxes[sprite.type][bodyFrame][0]);
      sprite.bodyRight = (sprite.posX + this.bodyBoxes[sprite.type][bodyFrame][2]);
      sprite.hitLeft = (sprite.posX + this.attackBoxes[sprite.type][attackFrame][0]);
      sprite.hitRight = (sprite.posX + this.attackBoxes[sprite.type][attackFrame][2]);
    }
    else if (sprite.direction == 1)
    {
      sprite.bodyLeft = (sprite.posX - this.bodyBoxes[sprite.type][bodyFrame][2]);
      sprite.bodyRight = (sprite.posX - this.bodyBoxes[sprite.type][bodyFrame][0]);
      sprite.hitLeft = (sprite.posX - this.attackBoxes[sprite.type][attackFrame][2]);
      sprite.hitRight = (sprite.posX - this.attackBoxes[sprite.type][attackFrame][0]);
    }
    // Only actions 9-21 deal damage. The hero's critical roll happens here each frame: rolls below
    // critChance hit, so chance 10 gives 10 of 100.
    if ((sprite.action >= 9) && (sprite.action <= 21))
    {
      if (sprite.type < 2)
      {
        sprite.critical = (absValue(this.random.nextInt()) % 100 < sprite.critChance);
        if (sprite.critical)
          sprite.damage = sprite.critDamage;
        else
          sprite.damage = sprite.attack;
      }
    }
    else
    {
      sprite.damage = 0;
      sprite.critical = false;
    }
    sprite.hitTop = (sprite.posY + this.attackBoxes[sprite.type][attackFrame][1]);
    sprite.hitBottom = (sprite.posY + this.attackBoxes[sprite.type][attackFrame][3]);
    // Sprites within 32 px outside the screen still count as on screen.
    sprite.onScreen = ((sprite.posX + this.cameraX > -32) && (sprite.posX + this.cameraX < this.screenWidth + 32) && (sprite.posY + this.cameraY > -32) && (sprite.posY + this.cameraY < this.screenHeight + 32));
  }
  
  /**
   * Clears all per-level results, drops and flags before a level starts.
   */
  private void resetLevel(int level)
  {
    this.bossRoom = false;
    this.maxCombo = 0;
    this.dropped = false;
    for (int i = 0; i < this.dropSlots.length; i++)
      this.dropSlots[i] = 3;
    for (int i = 8; i <= 12; i++)
      this.counters[i] = 0;
    this.dropCount = 0;
    this.itemCount = 0;
    this.goldCount = 0;
    this.bonusCount = 0;
    this.dropTimer = 0;
    this.levelFailed = false;
    this.levelWon = false;
    this.victoryFrames = 0;
    this.victoryTimer = -1;
    this.flashBanner = false;
    // One active flag per room of the loaded stage; the last room is the boss room.
    this.roomActive = new boolean[GameData.roomBounds.length];
    this.lastRoom = (GameData.roomBounds.length - 1);
    this.targetRoom = -1;
    this.killAll = false;
    this.power = 0;
    this.streakCount = 0;
    this.specialActive = false;
    for (int i = 0; i < this.roomActive.length; i++)
      this.roomActive[i] = true;
    this.currentLevel = level;
    this.returnRoom = 0;
    this.counters[2] = -1;
  }
  
  /**
   * Sets up a room on entry: marks its map node visited, clears per-room state and, if the room is
   * still active, builds its enemies and items.
   */
  public void enterRoom(int level, int room)
  {
    this.infinitePower = false;
    this.enemiesFrozen = false;
    GameData.mapNodes[level][room][3] = 1;
    this.counters[1] = 0;
    this.specialHint = -1;
    this.comboTimer = 0;
    this.hitLanded = false;
    this.hitConfirmed = false;
    this.hitCombo = 0;
    this.roomTimer = 0;
    this.currentRoom = room;
    this.targetEnemy = -1;
    this.enemies = null;
    this.items = null;
    this.projectiles = null;
    this.enemiesBlinking = false;
    this.enemyRageLevel = 0;
    // Data set 1 builds no enemies or items.
    if (this.counters[7] == 1)
      return;
    this.bossRoom = false;
    if (this.currentRoom == this.lastRoom)
      this.bossRoom = true;
    // A room already cleared comes back empty.
    if (!this.roomActive[room])
      return;
    this.roomCleared = false;
    this.canExit = false;
    this.roomEntered = true;
    this.spawnRemaining = GameData.spawnCounts[room];
    if (GameData.roomEnemies[room][0] > 0)
    {
      this.enemies = null;
      this.enemies = new Sprite[GameData.roomEnemies[room][0]];
      for (int i = 0; i < this.enemies.length; i++)
      {
        this.enemies[i] = new Sprite();
        // Each enemy has 6 values after the count: x, y, type, facing, kind id and the third init
        // argument.
        this.enemies[i].init(GameData.roomEnemies[room][(i * 6 + 3)], 0, GameData.roomEnemies[room][(i * 6 + 6)], GameData.roomEnemies[room][(i * 6 + 1)], GameData.roomEnemies[room][(i * 6 + 2)]);
        this.enemies[i].facing = GameData.roomEnemies[room][(i * 6 + 4)];
        this.enemies[i].direction = GameData.roomEnemies[room][(i * 6 + 4)];
        this.enemies[i].kindId = GameData.roomEnemies[room][(i * 6 + 5)];
        applyEnemySkin(i);
        this.enemies[i].onScreen = true;
        if (this.enemies[i].randomDelay)
          this.enemies[i].delayTicks = (40 + absValue(this.random.nextInt() % 20));
        setupEnemyStats(i, this.selectedLevel);
      }
    }
    // Each item has 4 values after the count: x, y, kind and the kind it becomes when broken.
    short itemTotal = GameData.roomItems[room][0];
    for (int i = 0; i < itemTotal; i++)
      spawnItem(GameData.roomItems[room][(i * 4 + 3)], GameData.roomItems[room][(i * 4 + 1)], GameData.roomItems[room][(i * 4 + 2)], GameData.roomItems[room][(i * 4 + 4)], 0);
    if (this.counters[7] != 0)
      return;
    this.heroLocked = false;
    // Entering room 1 of level 0 queues tip 2.
    if ((level == 0) && (this.currentRoom == 1))
      this.currentTip = 2;
  }
  
  /**
   * Gives a few kind ids a different image skin; other kinds keep their own.
   */
  private void applyEnemySkin(int index)
  {
    switch (this.enemies[index].kindId)
    {
    case 38: 
      this.enemies[index].skinId = 53;
      break;
    case 54: 
      this.enemies[index].skinId = 65;
      break;
    case 81: 
    case 82: 
    case 119: 
      this.enemies[index].skinId = 61;
      break;
    case 93: 
      this.enemies[index].skinId = 55;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Rebuilds drawList from the hero, visible enemies, live projectiles and items, then sorts it.
   */
  private void buildDrawList()
  {
    this.drawList = null;
    int heroCount = 1;
    int enemyCount = countVisibleEnemies();
    int extraCount = 0;
    int projectileCount = countProjectiles();
    int itemTotal = countItems();
    // The count helpers use the same tests as the loops below, so the array has exactly one row
    // per entry.
    this.drawList = new int[heroCount + enemyCount + extraCount + projectileCount + itemTotal][5];
    int slot = 0;
    if (heroCount != 0)
    {
      setDrawEntry(slot++, 0, this.hero.action, this.hero.frame, this.hero.imageId, this.hero.posX, this.hero.posY, this.hero.depth, this.hero.direction, -1, this.hero.hitX, this.hero.hitY, this.hero.animTick);
      // While scrolling, the hero is drawn walking with a frame cycled by scroll progress and
      // moved by the scroll offset.
      if (this.sceneMode == this.modeScroll)
      {
        this.drawList[0][1] = 1;
        this.drawList[0][2] = ((this.scrollDuration - this.scrollFrames) % this.hero.frames[1].length);
        this.drawList[0][4] += this.scrollOffsetX;
        this.drawList[0][5] += this.scrollOffsetY;
      }
    }
    if (enemyCount != 0)
    {
      for (int i = 0; i < this.enemies.length; i++)
      {
        if ((this.enemies[i].active) && (this.enemies[i].onScreen))
          setDrawEntry(slot++, this.enemies[i].type, this.enemies[i].action, this.enemies[i].frame, this.enemies[i].imageId, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].depth, this.enemies[i].direction, -1, this.enemies[i].hitX, this.enemies[i].hitY, this.hero.animTick);
      }
    }
    if ((projectileCount != 0) && (this.projectiles != null))
    {
      for (int i = 0; i < this.projectiles.length; i++)
      {
        if (this.projectiles[i][0] > 0)
          setDrawEntry(slot++, -11, -1, this.projectiles[i][1], this.projectiles[i][2], this.projectiles[i][3], this.projectiles[i][4], this.projectiles[i][5], this.projectiles[i][8], this.projectiles[i][2], 0, 0, 0);
      }
    }
    if ((itemTotal != 0) && (this.items != null))
    {
      for (int i = 0; i < this.items.length; i++)
      {
        // Item kinds 1 and 3 are drawn as type -13, other kinds above 1 as type -12; the image
        // comes from this table by kind.
        byte[] itemImages = { 2, 2, 5, 9, 8, 6, 7, 4, 3 };
        if ((this.items[i][0] != 1) && (this.items[i][0] != 3))
        {
          if (this.items[i][0] > 1)
            setDrawEntry(slot++, -12, -1, -1, 11, this.items[i][1], this.items[i][2], 0, 0, itemImages[this.items[i][0]], 0, 0, 0);
        }
        else
        {
          setDrawEntry(slot++, -13, -1, -1, 11, this.items[i][1], this.items[i][2], 0, 0, itemImages[this.items[i][0]], 0, 0, 0);
        }
      }
    }
    // sort entries by their y coordinate so lower sprites are drawn last
    for (int i = 0; i < this.drawList.length - 1; i++)
    {
      for (int j = i; j < this.drawList.length; j++)
      {
        if (this.drawList[i][5] > this.drawList[j][5])
        {
          int[] swap = this.drawList[i];
          this.drawList[i] = this.drawList[j];
          this.drawList[j] = swap;
        }
      }
    }
  }
  
  /**
   * Must match the projectile test in buildDrawList.
   */
  private int countProjectiles()
  {
    int count = 0;
    if (this.projectiles != null)
    {
      for (int i = 0; i < this.projectiles.length; i++)
      {
        if (this.projectiles[i][0] > 0)
          count++;
      }
    }
    return count;
  }
  
  /**
   * Must match the enemy test in buildDrawList.
   */
  private int countVisibleEnemies()
  {
    int count = 0;
    if (this.enemies != null)
    {
      for (int i = 0; i < this.enemies.length; i++)
      {
        if ((this.enemies[i].active) && (this.enemies[i].onScreen))
          count++;
      }
    }
    return count;
  }
  
  /**
   * Entry layout: type, action, frame, image, x, y, depth, direction, extra, hit x, hit y,
   * anim tick. The 5 in the allocation is replaced by these 12-element arrays.
   */
  private void setDrawEntry(int slot, int type, int action, int frame, int imageId, int x, int y, int depth, int direction, int extra, int hitX, int hitY, int animTick)
  {
    int[] entry = { type, action, frame, imageId, x, y, depth, direction, extra, hitX, hitY, animTick };
    this.drawList[slot] = entry;
  }
  
  /**
   * Detects the win once the boss (enemy 0) starts dying in the last room, or in room 4 of level 0
   * while progress[0][8] is 1, and then leads into the results screen.
   */
  private void checkLevelComplete(int level)
  {
    if ((this.currentLevel == 0) && (this.currentRoom == 4) && (this.progress[0][8] == 1))
    {
      if ((this.enemies[0].action == 8) && (!this.levelWon))
      {
        if (this.selectedLevel == 7)
          this.endingUnlocked = true;
        for (int i = 0; i < this.enemies.length; i++)
          this.enemies[i].hp = 0;
        // A new level unlocks only when the one just won is the newest: with 3 unlocked, winning
        // level 2 unlocks level 3.
        if ((this.progress[0][2] < 7) && (this.progress[0][2] == this.selectedLevel + 1))
        {
          this.progress[0][2] += 1;
          this.popupMessage = 1;
          this.selectedLevel += 1;
        }
        else
        {
          this.selectedLevel += 1;
          if (this.selectedLevel > 7)
            this.selectedLevel = 7;
        }
        this.victoryTimer = 0;
        this.victoryDuration = 30;
        this.levelWon = true;
        // Damage taken becomes a percentage of max HP for ranking: 450 of 1500 gives 30.
        this.counters[11] = (this.counters[11] * 100 / this.hero.maxHp);
        this.spawnRemaining = 0;
      }
    }
    else if ((this.currentRoom == this.lastRoom) && (this.enemies[0].action == 8) && (!this.levelWon))
    {
      if (this.selectedLevel == 6)
        this.endingUnlocked = true;
      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i].hp = 0;
      if ((this.progress[0][2] < 7) && (this.progress[0][2] == this.selectedLevel + 1))
      {
        this.progress[0][2] += 1;
        this.popupMessage = 1;
        this.selectedLevel += 1;
      }
      else
      {
        this.selectedLevel += 1;
        if (this.selectedLevel > 6)
          this.selectedLevel = 6;
      }
      this.victoryTimer = 0;
      this.victoryDuration = 30;
      this.levelWon = true;
      this.counters[11] = (this.counters[11] * 100 / this.hero.maxHp);
      this.spawnRemaining = 0;
    }
    // After victoryTimer ends, the banner flashes for 85 frames and the results screen opens on
    // frame 161.
    if (this.levelWon)
    {
      if (this.victoryTimer >= 0)
        return;
      this.flashBanner = true;
      if (this.victoryFrames > 85)
        this.flashBanner = false;
      if (++this.victoryFrames > 160)
      {
        gotoState(20, 0);
        this.rankStep = 0;
        this.victoryFrames = 0;
        this.levelWon = false;
      }
    }
  }
  
  /**
   * Handles hero death and each enemy's end of death: rewards, experience, drops and minor
   * respawns.
   */
  private void updateDeaths()
  {
    if (this.transition > 0)
      return;
    // At the last death frame progress is saved, and in battle the revive shop (page 14) opens,
    // except during a boss change.
    if ((this.hero.action == 8) && (this.hero.frame == this.hero.frames[8].length - 1))
    {
      this.hero.active = false;
      saveProgress();
      this.heroDead = true;
      if (this.sceneMode == this.modeBossChange)
        return;
      if (this.state == 5)
      {
        this.purchaseForced = false;
        this.purchaseCursor = 0;
        this.purchaseReturnState = this.state;
        this.purchaseScreen = 14;
        gotoState(19, 0);
      }
    }
    if ((this.enemies != null) && (this.state == 5))
    {
      checkLevelComplete(this.currentLevel);
      for (int i = 0; i < this.enemies.length; i++)
      {
        if ((this.enemies[i].action == 8) && (this.enemies[i].frame >= this.enemies[i].frames[8].length - 1))
        {
          this.enemies[i].active = false;
          if (i == this.targetEnemy)
            this.targetEnemy = -1;
          // Rewards are given once per death: kills are counted as minor (type below 4) or major,
          // and experience is added.
          if (this.enemies[i].rewardPending == 1)
          {
            this.counters[3] += 1;
            if (this.enemies[i].type < 4)
              this.counters[8] += 1;
            else
              this.counters[9] += 1;
            this.progress[0][0] += this.enemies[i].expValue;
            this.enemies[i].rewardPending = 0;
            // Experience above the threshold carries over: 250 of 225 at level 5 leaves 25 and
            // gives level 6.
            if (this.progress[0][0] >= this.expToLevel)
            {
              this.progress[0][0] -= this.expToLevel;
              // Levels above purchaseRecord[5] + 1 are blocked, and the forced purchase screen
              // for more levels opens instead.
              if (this.progress[0][1] <= this.purchaseRecord[5])
              {
                this.progress[0][1] += 1;
                applyHeroLevel(this.progress[0][1]);
                this.hero.hp = this.hero.maxHp;
              }
              else
              {
                this.purchaseReturnState = this.state;
                this.purchaseScreen = 5;
                this.purchaseForced = true;
                gotoState(19, 2);
              }
            }
          }
        }
        if (!this.enemies[i].active)
        {
          // Types 2 and 3, and any enemy beyond level 9, respawn instead of dropping.
          if ((this.enemies[i].type != 2) && (this.enemies[i].type != 3) && (this.selectedLevel <= 9))
          {
            // Each enemy drops once. Types 4 to 17 each get exactly one dropItem call across the
            // branches below; types 5 and 6 get theirs in the first branch.
            if ((!this.enemies[i].dropDone) && (!this.enemies[i].noDrop))
            {
              this.defeatedCount += 1;
              this.enemies[i].dropDone = true;
              if ((this.bossRoom) && (i == 0))
              {
                this.dropSlots[this.dropCount] = 0;
                this.dropCount += 1;
              }
              else if (this.enemies[i].type > 6)
              {
                this.dropSlots[this.dropCount] = 1;
                this.dropCount += 1;
              }
              else if ((this.enemies[i].type == 5) || (this.enemies[i].type == 6))
              {
                this.dropSlots[this.dropCount] = 2;
                if (this.currentLevel == 1)
                  dropItem(i);
                else
                  dropItem(i);
                this.dropCount += 1;
              }
              this.dropped = true;
              if ((this.enemies[i].type != 7) && (this.enemies[i].type != 8) && (this.enemies[i].type != 17) && (this.enemies[i].type != 4))
              {
                if ((this.enemies[i].type != 9) && (this.enemies[i].type != 10))
                {
                  if (this.enemies[i].type == 11)
                    dropItem(i);
                  else if (this.enemies[i].type == 12)
                    dropItem(i);
                  else if (this.enemies[i].type == 13)
                    dropItem(i);
                  else if ((this.enemies[i].type != 14) && (this.enemies[i].type != 15))
                  {
                    if (this.enemies[i].type == 16)
                      dropItem(i);
                  }
                  else
                    dropItem(i);
                }
                else
                {
                  dropItem(i);
                }
              }
              else
              {
                dropItem(i);
              }
            }
          }
          else
          {
            // A minor enemy respawns while the room's count lasts, at a random point inside a
            // random spawn area.
            this.spawnRemaining -= 1;
            if ((this.spawnRemaining >= 0) && (GameData.spawnAreas[this.currentRoom].length != 0))
            {
              int area = absValue(this.random.nextInt()) % GameData.spawnAreas[this.currentRoom].length;
              int spawnX = GameData.spawnAreas[this.currentRoom][area][0] + absValue(this.random.nextInt()) % GameData.spawnAreas[this.currentRoom][area][2];
              int spawnY = GameData.spawnAreas[this.currentRoom][area][1] + absValue(this.random.nextInt()) % GameData.spawnAreas[this.currentRoom][area][3];
              setupEnemyStats(i, this.selectedLevel);
              this.enemies[i].respawn(0, spawnX, spawnY);
              // An area one px wide sends the enemy walking horizontally toward the hero, and one
              // one px tall sends it vertically.
              if (GameData.spawnAreas[this.currentRoom][area][2] == 1)
              {
                this.enemies[i].autoAction = 1;
                this.enemies[i].autoDirection = (this.enemies[i].posX - this.hero.posX > 0 ? 1 : 0);
              }
              if (GameData.spawnAreas[this.currentRoom][area][3] == 1)
              {
                this.enemies[i].autoAction = 2;
                this.enemies[i].autoDirection = (this.enemies[i].posY - this.hero.posY > 0 ? 1 : 0);
              }
              this.enemies[i].aiTimer = 60;
            }
          }
        }
      }
    }
  }
  
  /**
   * Rolls 0 to 99: 0 to 45 (46 in 100) drops kind 6, the rest kind 7.
   */
  private void dropItem(int index)
  {
    if (absValue(this.random.nextInt()) % 100 <= 45)
      spawnItem(6, this.enemies[index].posX, this.enemies[index].posY, 0, 99);
    else
      spawnItem(7, this.enemies[index].posX, this.enemies[index].posY, 0, 99);
  }
  
  /**
   * Advances battle timers: combo idle time, room scroll, victory, flash and banner, then marks
   * the room cleared.
   */
  private void updateTimers()
  {
    if (!this.enemiesFrozen)
      this.comboIdleFrames += 1;
    if (this.sceneMode == this.modeScroll)
    {
      // The offset is step times frames left: with step 3 it starts at 54 and reaches 0, then
      // normal play resumes after a 100 ms pause.
      this.scrollOffsetX = (this.scrollStepX * this.scrollFrames);
      this.scrollOffsetY = (this.scrollStepY * this.scrollFrames);
      this.scrollFrames -= 1;
      if (this.scrollFrames < 0)
      {
        this.sceneMode = this.modeNormal;
        this.display.collectGarbageNow();
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e) {}
        this.counters[0] = 0;
      }
    }
    if (this.victoryTimer > -1)
    {
      this.victoryTimer += 1;
      if (this.victoryTimer > this.victoryDuration)
        this.victoryTimer = -1;
    }
    if (this.flashTimer > -1)
    {
      this.flashTimer += 1;
      if (this.flashTimer > 13)
        this.flashTimer = -1;
    }
    if (this.flashBanner)
    {
      this.counters[4] += 1;
      if (this.counters[4] > 85)
      {
        this.counters[4] = -1;
        this.flashBanner = false;
      }
    }
    // Checked every frame until the room is cleared.
    if ((this.state == 5) && (this.roomActive[this.currentRoom]))
    {
      if (isRoomClear(this.currentLevel, this.currentRoom))
      {
        this.roomActive[this.currentRoom] = false;
        this.roomCleared = true;
      }
    }
    // Either purchase flag keeps the meter full.
    if ((this.unlimitedPower) || (this.infinitePower))
      this.power = this.maxPower;
  }
  
  protected long currentTime()
  {
    return System.currentTimeMillis();
  }
  
  public int distance(int first, int second)
  {
    return first >= second ? first - second : second - first;
  }
  
  /**
   * The play area is fixed at 128 by 128.
   */
  private void initScreenSize()
  {
    this.screenX = 0;
    this.screenWidth = 128;
    this.screenHeight = 128;
    this.halfWidth = (this.screenWidth >> 1);
    this.halfHeight = (this.screenHeight >> 1);
  }
  
  /**
   * Builds a player for the given track without starting it. -1 stops music and -3 leaves the
   * current player.
   */
  void playMusic(int track)
  {
    if (track == -1)
    {
      stopMusic();
      return;
    }
    if (track == -3)
      return;
    if (!this.musicEnabled)
      return;
    try
    {
      InputStream input = getClass().getResourceAsStream("/data/mid/" + track + ".mid");
      if (this.midPlayer != null)
      {
        this.midPlayer.close();
        this.midPlayer = null;
        this.display.collectGarbageNow();
      }
      this.midPlayer = Manager.createPlayer(input, "audio/midi");
      this.midPlayer.realize();
      this.volumeControl = ((VolumeControl)this.midPlayer.getControl("VolumeControl"));
      // The volume level is 0, 40 or 80 on the 0 to 100 scale.
      this.volumeControl.setLevel(this.musicVolume * 40);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Loops the track forever; any failure is ignored.
   */
  public void startMusic()
  {
    try
    {
      if (this.musicEnabled)
      {
        this.midPlayer.setLoopCount(-1);
        this.midPlayer.start();
      }
    }
    catch (Exception e) {}
  }
  
  public void stopMusic()
  {
    if (this.midPlayer != null)
    {
      this.midPlayer.close();
      this.midPlayer = null;
      this.currentMusic = -1;
      this.display.collectGarbageNow();
    }
  }
  
  /**
   * 400 is Player.STARTED, so only a playing track is stopped.
   */
  public void pauseMusic()
  {
    try
    {
      if ((this.midPlayer != null) && (this.midPlayer.getState() == 400))
        this.midPlayer.stop();
    }
    catch (Exception e) {}
  }
  
  /**
   * 300 is Player.PREFETCHED, the state a stopped player returns to.
   */
  void resumeMusic()
  {
    try
    {
      if ((this.midPlayer != null) && (this.musicEnabled) && (this.midPlayer.getState() == 300))
      {
        this.midPlayer.setLoopCount(-1);
        this.midPlayer.start();
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Loads one stage file into GameData and exits. The file starts with a 4-byte big-endian total
   * length, followed by sections of shorts, each with its own counts.
   */
  void loadStageData(int group, int index)
  {
    String[][] fileNames = {
      { "m1.data", "m2.data", "m3.data", "m4.data", "m5.data", "m6.data", "m7.data", "m8.data", "m9.data" },
      { "s1.data", "s1.data", "s1.data", "s1.data" } };
    byte[] header = new byte[4];
    GameData.roomBounds = null;
    DataInputStream stream;
    try
    {
      this.resourceInput = getClass().getResourceAsStream("/data/map/" + fileNames[group][index]);
      new DataInputStream(this.resourceInput).readFully(header);
      // The body is the total minus the 4 header bytes: a total of 1000 gives 996.
      byte[] body = new byte[new DataInputStream(new ByteArrayInputStream(header)).readInt() - 4];
      new DataInputStream(this.resourceInput).readFully(body);
      this.resourceInput.close();
      this.resourceInput = null;
      stream = new DataInputStream(new ByteArrayInputStream(body));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    try
    {
      // Room rectangles: 7 shorts per room.
      GameData.roomBounds = new short[stream.readShort()][7];
      for (int i = 0; i < GameData.roomBounds.length; i++)
      {
        for (int j = 0; j < GameData.roomBounds[i].length; j++)
          GameData.roomBounds[i][j] = stream.readShort();
      }
      // Each layer row has its own length prefix, which replaces the 7 allocated here.
      GameData.roomLayers = new short[stream.readShort()][7];
      for (int i = 0; i < GameData.roomLayers.length; i++)
      {
        GameData.roomLayers[i] = new short[stream.readShort()];
        for (int j = 0; j < GameData.roomLayers[i].length; j++)
          GameData.roomLayers[i][j] = stream.readShort();
      }
      // Tiles are three nested levels, each with a count.
      GameData.roomTiles = new short[stream.readShort()][][][];
      for (int i = 0; i < GameData.roomTiles.length; i++)
      {
        GameData.roomTiles[i] = new short[stream.readShort()][][];
        for (int j = 0; j < GameData.roomTiles[i].length; j++)
        {
          GameData.roomTiles[i][j] = new short[stream.readShort()][];
          for (int k = 0; k < GameData.roomTiles[i][j].length; k++)
          {
            GameData.roomTiles[i][j][k] = new short[stream.readShort()];
            for (int m = 0; m < GameData.roomTiles[i][j][k].length; m++)
              GameData.roomTiles[i][j][k][m] = stream.readShort();
          }
        }
      }
      this.exits = new short[stream.readShort()][][];
      for (int i = 0; i < this.exits.length; i++)
      {
        this.exits[i] = new short[stream.readShort()][];
        for (int j = 0; j < this.exits[i].length; j++)
        {
          this.exits[i][j] = new short[stream.readShort()];
          for (int k = 0; k < this.exits[i][j].length; k++)
            this.exits[i][j][k] = stream.readShort();
        }
      }
      this.minorEnemyTotal = 0;
      this.majorEnemyTotal = 0;
      GameData.roomEnemies = new short[stream.readShort()][];
      for (int i = 0; i < GameData.roomEnemies.length; i++)
      {
        GameData.roomEnemies[i] = new short[stream.readShort()];
        for (int j = 0; j < GameData.roomEnemies[i].length; j++)
          GameData.roomEnemies[i][j] = stream.readShort();
      }
      // Each room lists spawn areas of 4 shorts (x, y, width, height) and then its respawn count,
      // which adds to the minor total.
      GameData.spawnAreas = new short[stream.readShort()][][];
      GameData.spawnCounts = new short[GameData.spawnAreas.length];
      for (int i = 0; i < GameData.spawnAreas.length; i++)
      {
        GameData.spawnAreas[i] = new short[stream.readShort()][4];
        for (int j = 0; j < GameData.spawnAreas[i].length; j++)
        {
          for (int k = 0; k < 4; k++)
            GameData.spawnAreas[i][j][k] = stream.readShort();
        }
        GameData.spawnCounts[i] = stream.readShort();
        this.minorEnemyTotal += GameData.spawnCounts[i];
      }
      GameData.roomItems = new short[stream.readShort()][];
      for (int i = 0; i < GameData.roomItems.length; i++)
      {
        GameData.roomItems[i] = new short[stream.readShort()];
        for (int j = 0; j < GameData.roomItems[i].length; j++)
          GameData.roomItems[i][j] = stream.readShort();
      }
      // Placed enemies of type 2 or 3 count as minor, all others as major.
      for (int i = 0; i < GameData.roomEnemies.length; i++)
      {
        for (int j = 0; j < GameData.roomEnemies[i][0]; j++)
        {
          if ((GameData.roomEnemies[i][(j * 6 + 3)] >= 2) && (GameData.roomEnemies[i][(j * 6 + 3)] <= 3))
            this.minorEnemyTotal += 1;
          else
            this.majorEnemyTotal += 1;
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  private int absValue(int value)
  {
    if (value < 0)
      value *= -1;
    return value;
  }
  
  /**
   * Wraps a byte array so readInt can parse it.
   */
  public void openStream(byte[] data)
  {
    try
    {
      this.byteInput = new ByteArrayInputStream(data);
      this.dataInput = new DataInputStream(this.byteInput);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Closes and drops the streams from openStream.
   */
  public void closeStream()
  {
    try
    {
      this.byteInput.close();
      this.dataInput.close();
      this.byteInput = null;
      this.dataInput = null;
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads a packed file: an int count, count int sizes, then the entries back to back. For sizes
   * {100, 50, 80}, entry 1 starts at 100 and has 50 bytes.
   */
  private byte[] readPackedEntry(int entry, String path)
  {
    byte[] header = new byte[4];
    int entryCount = 0;
    int totalSize = 0;
    int offset = 0;
    byte[] content;
    try
    {
      this.resourceInput = getClass().getResourceAsStream(path);
      new DataInputStream(this.resourceInput).readFully(header);
      openStream(header);
      entryCount = this.dataInput.readInt();
      closeStream();
      byte[] sizeTable = new byte[entryCount * 4];
      int[] sizes = new int[entryCount];
      new DataInputStream(this.resourceInput).readFully(sizeTable);
      openStream(sizeTable);
      for (int i = 0; i < entryCount; i++)
      {
        sizes[i] = this.dataInput.readInt();
        totalSize += sizes[i];
      }
      closeStream();
      content = new byte[totalSize];
      new DataInputStream(this.resourceInput).readFully(content);
      this.resourceInput.close();
      // entryCount is reused to hold the chosen entry's size.
      for (int i = 0; i < sizes.length; i++)
      {
        if (entry == i)
        {
          entryCount = sizes[i];
          break;
        }
        offset += sizes[i];
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      content = null;
    }
    byte[] result = new byte[entryCount];
    System.arraycopy(content, offset, result, 0, entryCount);
    return result;
  }
  
  /**
   * Parses sprite data into the box arrays and GameData. A leading int is skipped, and each
   * section's count is stored negated.
   */
  private void loadSpriteData(int spriteId, byte[] data)
  {
    byte slot = GameData.spriteSlots[spriteId];
    DataInputStream stream;
    try
    {
      stream = new DataInputStream(new ByteArrayInputStream(data));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    this.frameData[slot] = null;
    try
    {
      stream.readInt();
      this.attackBoxes[spriteId] = null;
      // Attack and body boxes are 4 shorts each; frames are lists of 5-short parts, and animations
      // lists of 2-short pairs.
      this.attackBoxes[spriteId] = new short[-stream.readShort()][4];
      for (int i = 0; i < this.attackBoxes[spriteId].length; i++)
      {
        for (int j = 0; j < this.attackBoxes[spriteId][i].length; j++)
          this.attackBoxes[spriteId][i][j] = stream.readShort();
      }
      this.bodyBoxes[spriteId] = null;
      this.bodyBoxes[spriteId] = new short[-stream.readShort()][4];
      for (int i = 0; i < this.bodyBoxes[spriteId].length; i++)
      {
        for (int j = 0; j < this.bodyBoxes[spriteId][i].length; j++)
          this.bodyBoxes[spriteId][i][j] = stream.readShort();
      }
      GameData.spriteFrames[spriteId] = null;
      GameData.spriteFrames[spriteId] = new short[-stream.readShort()][][];
      for (int i = 0; i < GameData.spriteFrames[spriteId].length; i++)
      {
        GameData.spriteFrames[spriteId][i] = new short[-stream.readShort()][5];
        for (int j = 0; j < GameData.spriteFrames[spriteId][i].length; j++)
        {
          for (int k = 0; k < GameData.spriteFrames[spriteId][i][j].length; k++)
            GameData.spriteFrames[spriteId][i][j][k] = stream.readShort();
        }
      }
      GameData.spriteAnimations[spriteId] = null;
      GameData.spriteAnimations[spriteId] = new short[-stream.readShort()][][];
      for (int i = 0; i < GameData.spriteAnimations[spriteId].length; i++)
      {
        GameData.spriteAnimations[spriteId][i] = new short[-stream.readShort()][2];
        for (int j = 0; j < GameData.spriteAnimations[spriteId][i].length; j++)
        {
          for (int k = 0; k < GameData.spriteAnimations[spriteId][i][j].length; k++)
            GameData.spriteAnimations[spriteId][i][j][k] = stream.readShort();
        }
      }
      // Marked loaded only after every section is read, so a partial read leaves it unloaded.
      this.spriteLoaded[spriteId] = true;
    }
    catch (IOException e) {}
  }
  
  /**
   * Uses strict comparisons, so boxes that only touch at an edge do not overlap.
   */
  public boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
  {
    return (left1 < right2) && (right1 > left2) && (top1 < bottom2) && (bottom1 > top2);
  }
  
  /**
   * The target is a one px band at its feet, so the attack box must span posY - 1 to posY
   * vertically.
   */
  private boolean spriteHits(Sprite attacker, Sprite target)
  {
    return overlaps(attacker.hitLeft, attacker.hitTop, attacker.hitRight, attacker.hitBottom, target.bodyLeft, target.posY - 1, target.bodyRight, target.posY);
  }
  
  /**
   * Row layout: 0 width, 1 height, 2 left, 3 right, 4 top, 5 bottom.
   */
  private void setRoomBounds(int level, int room, boolean reset)
  {
    this.currentRoom = room;
    this.viewLeft = 0;
    this.viewTop = 0;
    this.mapWidth = GameData.roomBounds[room][0];
    this.mapHeight = GameData.roomBounds[room][1];
    this.boundLeft = GameData.roomBounds[room][2];
    this.boundTop = GameData.roomBounds[room][4];
    this.boundRight = GameData.roomBounds[room][3];
    this.boundBottom = GameData.roomBounds[room][5];
  }
  
  /**
   * Returns the room the hero is leaving for, or -1. Exits work only once the room is open and
   * outside the special.
   */
  private int findExit(int level, int room)
  {
    if ((this.canExit) && (!this.specialActive))
    {
      int heroX = this.hero.posX;
      int heroY = this.hero.posY;
      this.exitDirection = -1;
      for (int i = 0; i < this.exits[this.currentRoom].length; i++)
      {
        // On level 9, exit 2 of room 4 and exit 1 of room 5 stay shut until gateOpened is set.
        if ((this.selectedLevel == 9) && (this.gateOpened == 0) && (((this.currentRoom == 4) && (i == 2)) || ((this.currentRoom == 5) && (i == 1))))
          return -1;
        if (checkExit(level, room, i, heroX, heroY))
        {
          // Map nodes after lastRoom that point at this room and exit are revealed.
          for (int j = this.lastRoom + 1; j < GameData.mapNodes[level].length; j++)
          {
            if ((GameData.mapNodes[level][j][4] == room) && (GameData.mapNodes[level][j][5] == i))
              GameData.mapNodes[level][j][3] = 1;
          }
          return this.exits[this.currentRoom][i][7];
        }
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Tells whether the hero has passed through an exit, and if so sets the return point and the
   * scroll and moves the hero to the entry point.
   */
  private boolean checkExit(int level, int room, int exit, int x, int y)
  {
    boolean passed = false;
    if (overlapsPoint(this.exits[this.currentRoom][exit][3], this.exits[this.currentRoom][exit][4], this.exits[this.currentRoom][exit][5], this.exits[this.currentRoom][exit][6], x, y))
    {
      // Direction 1 leaves left, 2 up, 3 right and 4 down; the hero must be within 10 px of that
      // edge of the box.
      this.exitDirection = (1 + this.exits[this.currentRoom][exit][2]);
      switch (this.exitDirection)
      {
      case 1: 
        if (x <= this.exits[this.currentRoom][exit][3] + 10)
        {
          passed = true;
          this.returnRoom = this.currentRoom;
          this.returnX = (this.exits[this.currentRoom][exit][0] + 10);
          this.returnY = this.exits[this.currentRoom][exit][1];
          // Left exit: 64 / 18 gives 3 px per frame, and the hero starts 64 px back from the entry
          // point.
          this.scrollStepX = (this.scrollDistance / this.scrollDuration);
          this.scrollStepY = 0;
          this.hero.posX = this.exits[this.currentRoom][exit][8];
          this.hero.posY = this.exits[this.currentRoom][exit][9];
          this.hero.posX -= this.scrollDistance;
        }
        break;
      case 2: 
        if (y <= this.exits[this.currentRoom][exit][4] + 10)
        {
          passed = true;
          this.returnRoom = this.currentRoom;
          this.returnX = this.exits[this.currentRoom][exit][0];
          this.returnY = (this.exits[this.currentRoom][exit][1] + 10);
          this.scrollStepX = 0;
          this.scrollStepY = (this.scrollDistance / this.scrollDuration);
          this.hero.posX = this.exits[this.currentRoom][exit][8];
          this.hero.posY = this.exits[this.currentRoom][exit][9];
          this.hero.posY -= this.scrollDistance;
        }
        break;
      case 3: 
        if (x >= this.exits[this.currentRoom][exit][5] - 10)
        {
          passed = true;
          this.returnRoom = this.currentRoom;
          this.returnX = (this.exits[this.currentRoom][exit][0] - 10);
          this.returnY = this.exits[this.currentRoom][exit][1];
          this.scrollStepX = (-this.scrollDistance / this.scrollDuration);
          this.scrollStepY = 0;
          this.hero.posX = this.exits[this.currentRoom][exit][8];
          this.hero.posY = this.exits[this.currentRoom][exit][9];
          this.hero.posX += this.scrollDistance;
        }
        break;
      case 4: 
        if (y >= this.exits[this.currentRoom][exit][6] - 10)
        {
          passed = true;
          this.returnRoom = this.currentRoom;
          this.returnX = this.exits[this.currentRoom][exit][0];
          this.returnY = (this.exits[this.currentRoom][exit][1] - 10);
          this.scrollStepX = 0;
          // The downward step is 64 / 18 plus 1, so -4.
          this.scrollStepY = (-this.scrollDistance / this.scrollDuration - 1);
          this.hero.posX = (this.exits[this.currentRoom][exit][8] + 50);
          this.hero.posY = this.exits[this.currentRoom][exit][9];
          this.hero.posX -= this.scrollDistance;
        }
        break;
      default: 
        break;
      }
    }
    return passed;
  }
  
  /**
   * Inclusive on every edge.
   */
  private boolean overlapsPoint(int left, int top, int right, int bottom, int x, int y)
  {
    return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
  }
  
  /**
   * Returns false for a null array.
   */
  public boolean contains(int value, int[] values)
  {
    if (values == null)
      return false;
    for (int i = 0; i < values.length; i++)
    {
      if (value == values[i])
        return true;
    }
    return false;
  }
  
  private void resetAction(Sprite sprite)
  {
    if (sprite == null)
      return;
    sprite.action = 0;
    sprite.nextAction = 0;
    sprite.frame = 0;
  }
  
  /**
   * Puts a projectile in the first free slot of a 20-slot table created on first use; when all are
   * busy, slot 0 is overwritten. Each shot lives 99 frames.
   */
  private byte spawnProjectile(int kind, int x, int y, int top, int speed, int unusedArg, int direction, int owner, int damage)
  {
    if (this.projectiles == null)
      this.projectiles = new int[20][14];
    byte slot = 0;
    for (int i = 0; i < this.projectiles.length; i++)
    {
      if (this.projectiles[i][0] == 0)
      {
        slot = (byte)i;
        break;
      }
    }
    this.projectiles[slot] = null;
    switch (kind)
    {
    case 2: 
      this.projectiles[slot] = makeProjectile(kind, 4, 28, x, y, top, speed, unusedArg, direction, 28, 8, damage, 99, owner);
      break;
    case 4: 
      this.projectiles[slot] = makeProjectile(kind, 5, 1, x, y, top, speed, unusedArg, direction, 32, 12, damage, 99, owner);
      break;
    case 8: 
      this.projectiles[slot] = makeProjectile(kind, 2, 6, x, y, top, speed, unusedArg, direction, 12, 5, damage, 99, owner);
      break;
    default: 
      break;
    }
    return slot;
  }
  
  /**
   * Slots: kind, frame, image, x, y, top, speed, unusedArg, direction, half width, half height,
   * damage, lifetime, owner.
   */
  private int[] makeProjectile(int kind, int frame, int imageId, int x, int y, int top, int speed, int unusedArg, int direction, int width, int height, int damage, int lifetime, int owner)
  {
    return new int[] { kind, frame, imageId, x, y, top, speed, unusedArg, direction, width, height, damage, lifetime, owner };
  }
  
  /**
   * Moves each live shot by its speed and removes it beyond 60 px outside the map or when its
   * lifetime runs out.
   */
  private void updateProjectiles()
  {
    if (this.projectiles == null)
      return;
    for (int i = 0; i < this.projectiles.length; i++)
    {
      if (this.projectiles[i][0] != 0)
      {
        if ((this.projectiles[i][3] >= this.viewLeft - 60) && (this.projectiles[i][3] <= this.mapWidth + 60) && (this.projectiles[i][12] >= 0))
          this.projectiles[i][3] = (this.projectiles[i][3] - this.directionSteps[this.projectiles[i][8]] * this.projectiles[i][6]);
        else
          removeProjectile(i);
        this.projectiles[i][12] -= 1;
      }
    }
  }
  
  /**
   * Frees the slot and tells the owning enemy it has no shot out.
   */
  private void removeProjectile(int index)
  {
    this.projectiles[index][0] = 0;
    int owner = this.projectiles[index][13];
    if ((this.enemies != null) && (owner < this.enemies.length) && (owner >= 0) && (this.enemies[owner] != null))
      this.enemies[owner].projectileSlot = -1;
  }
  
  /**
   * Returns the slot used, or -1 when all 20 are taken.
   */
  private int spawnItem(int kind, int x, int y, int radius, int content)
  {
    if (this.items == null)
      this.items = new int[20][7];
    int slot = -1;
    for (int i = 0; i < this.items.length; i++)
    {
      if (this.items[i][0] == 0)
      {
        slot = i;
        break;
      }
    }
    setItem(slot, kind, x, y, radius, content);
    return slot;
  }
  
  private void setItem(int slot, int kind, int x, int y, int radius, int content)
  {
    // Half width and half height are both 8.
    int[] item = { kind, x, y, 8, 8, radius, content };
    this.items[slot] = null;
    this.items[slot] = item;
  }
  
  /**
   * Breaks containers, turns broken ones into their reward, and applies pickups touched by the
   * hero.
   */
  private void checkItemPickup()
  {
    if ((this.items != null) && (this.hero.hp > 0))
    {
      for (int i = 0; i < this.items.length; i++)
      {
        if (this.items[i][0] != 0)
        {
          int dy = this.items[i][2] - this.hero.posY;
          int itemLeft = this.items[i][1] - this.items[i][3];
          int itemRight = this.items[i][1] + this.items[i][3];
          int bodyLeft = this.hero.bodyLeft;
          int bodyRight = this.hero.bodyRight;
          int hitLeft = this.hero.hitLeft;
          int hitRight = this.hero.hitRight;
          // A container (kind 1) breaks when the hero's attack box meets it within -8 to 10 px in
          // y; a zero-width attack box never breaks it.
          if ((this.items[i][0] == 1) && (dy >= -8) && (dy <= 10) && (hitLeft <= itemRight) && (hitRight >= itemLeft) && (hitLeft != hitRight))
          {
            this.items[i][0] = 8;
            this.items[i][6] = 1;
          }
          else
          {
            // A broken container changes kind two frames later, when its timer goes from 1 below
            // 0.
            if (this.items[i][0] == 8)
            {
              this.items[i][6] -= 1;
              if (this.items[i][6] < 0)
              {
                if (this.items[i][0] == 8)
                {
                  // Reward kind 16, or kind 6 while the hero is dead, becomes a random heal or
                  // power item (kinds 2 to 5).
                  if (((this.heroDead) && (this.items[i][5] == 6)) || (this.items[i][5] == 16))
                  {
                    this.items[i][0] = (2 + absValue(this.random.nextInt()) % 4);
                    continue;
                  }
                  this.items[i][0] = this.items[i][5];
                  continue;
                }
                this.items[i][0] = 0;
              }
            }
            // Pickup needs the hero body to overlap the item within 8 px on y. Heal items restore
            // 20%, 40% or 60% of max HP, capped at max.
            if ((bodyLeft <= itemRight) && (bodyRight >= itemLeft) && (dy >= -8) && (dy <= 8))
            {
              switch (this.items[i][0])
              {
              case 2: 
                this.hero.hp += this.hero.maxHp * 20 / 100;
                this.hero.hp = (this.hero.hp > this.hero.maxHp ? this.hero.maxHp : this.hero.hp);
                this.items[i][0] = 0;
                this.pickupEffect = true;
                this.pickupEffectTimer = 0;
                this.pickupEffectType = 0;
                this.pickupEffectX = this.hero.posX;
                this.pickupEffectY = (this.hero.posY + 16);
                this.counters[12] += 1;
                break;
              case 3: 
                this.counters[12] += 1;
                this.hero.hp += this.hero.maxHp * 40 / 100;
                this.hero.hp = (this.hero.hp > this.hero.maxHp ? this.hero.maxHp : this.hero.hp);
                this.items[i][0] = 0;
                this.pickupEffect = true;
                this.pickupEffectTimer = 0;
                this.pickupEffectType = 1;
                this.pickupEffectX = this.hero.posX;
                this.pickupEffectY = (this.hero.posY + 16);
                break;
              case 4: 
                this.counters[12] += 1;
                this.hero.hp += this.hero.maxHp * 60 / 100;
                this.hero.hp = (this.hero.hp > this.hero.maxHp ? this.hero.maxHp : this.hero.hp);
                this.items[i][0] = 0;
                this.pickupEffect = true;
                this.pickupEffectTimer = 0;
                this.pickupEffectType = 2;
                this.pickupEffectX = this.hero.posX;
                this.pickupEffectY = (this.hero.posY + 16);
                break;
              case 5: 
                this.counters[12] += 1;
                this.power = this.maxPower;
                this.items[i][0] = 0;
                this.pickupEffect = true;
                this.pickupEffectTimer = 0;
                this.pickupEffectType = 3;
                this.pickupEffectX = this.hero.posX;
                this.pickupEffectY = (this.hero.posY + 16);
                break;
              case 6: 
                this.progress[0][6] += 1;
                this.counters[12] += 1;
                this.items[i][0] = 0;
                this.popupMessage = 2;
                break;
              case 7: 
                this.progress[0][7] += 1;
                this.counters[12] += 1;
                this.effectSound = 2;
                this.items[i][0] = 0;
                this.popupMessage = 3;
                break;
              default: 
                break;
              }
            }
          }
        }
      }
    }
  }
  
  private int countItems()
  {
    int count = 0;
    if (this.items != null)
    {
      for (int i = 0; i < this.items.length; i++)
      {
        if (this.items[i][0] != 0)
          count++;
      }
    }
    return count;
  }
  
  /**
   * Mode 0 changes the state and mode 1 the subState through the curtain; mode 2 changes the state
   * and mode 3 the subState at once and reset counters 0 and 1.
   */
  private void gotoState(int targetState, int mode)
  {
    this.transitionMode = mode;
    this.keyCode = -1;
    if (mode == 0)
    {
      this.pendingState = targetState;
      this.transition = 1;
    }
    else if (mode == 1)
    {
      this.pendingSubState = targetState;
      this.transition = 1;
    }
    else
    {
      if (mode == 2)
        this.state = targetState;
      else if (mode == 3)
        this.subState = targetState;
      this.counters[0] = 0;
      this.counters[1] = 0;
    }
  }
  
  /**
   * Curtain switches only: the change is applied when transition reads 2, which then becomes 3.
   */
  private void applyPendingState()
  {
    if (this.transitionMode >= 2)
      return;
    if (this.transition == 2)
    {
      if ((this.transitionMode == 0) && (this.pendingState != this.state))
        this.state = this.pendingState;
      if ((this.transitionMode == 1) && (this.pendingSubState != this.subState))
        this.subState = this.pendingSubState;
      this.transition = 3;
      this.counters[0] = 0;
      this.counters[1] = 0;
    }
  }
  
  /**
   * True with no enemy array or when every enemy is inactive.
   */
  public boolean noEnemiesLeft()
  {
    if (this.enemies == null)
      return true;
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].active)
        return false;
    }
    return true;
  }
  
  /**
   * Exits open when all enemies are inactive, except in the last room or after a win.
   */
  public boolean canLeaveRoom()
  {
    if (this.enemies == null)
      return true;
    if (this.levelWon)
      return false;
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].active)
        return false;
    }
    if (this.currentRoom == this.lastRoom)
      return false;
    return true;
  }
  
  /**
   * Reads best ranks (66 ints) and then progress (18 ints) from record 1, in the order
   * saveProgress writes. A short record throws and leaves the rest as it was.
   */
  private void loadProgress()
  {
    try
    {
      this.progressStore = RecordStore.openRecordStore("mj3znn", true);
      byte[] record = this.progressStore.getRecord(1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      DataInputStream stream = new DataInputStream(byteStream);
      for (int i = 0; i < this.bestRanks.length; i++)
      {
        for (int j = 0; j < this.bestRanks[i].length; j++)
          this.bestRanks[i][j] = stream.readInt();
      }
      for (int i = 0; i < this.progress.length; i++)
      {
        for (int j = 0; j < this.progress[i].length; j++)
          this.progress[i][j] = stream.readInt();
      }
      stream.close();
      byteStream.close();
    }
    catch (Exception e) {}
    finally
    {
      try
      {
        this.progressStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * On an empty store it adds a placeholder so record 1 exists, writes the real data over it,
   * marks a first run and sets the cursor to 6.
   */
  private void initProgressStore()
  {
    try
    {
      this.progressStore = RecordStore.openRecordStore("mj3znn", true);
      if (this.progressStore.getNumRecords() <= 0)
      {
        byte[] placeholder = new byte[1];
        placeholder[0] = 0;
        this.progressStore.addRecord(placeholder, 0, placeholder.length);
        saveProgress();
        this.firstRun = true;
        this.menuIndex = 6;
      }
    }
    catch (Exception e) {}
    finally
    {
      try
      {
        this.progressStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Writes 84 ints (336 bytes) as record 1, in the order loadProgress reads.
   */
  private void saveProgress()
  {
    try
    {
      this.progressStore = RecordStore.openRecordStore("mj3znn", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteStream);
      for (int i = 0; i < this.bestRanks.length; i++)
      {
        for (int j = 0; j < this.bestRanks[i].length; j++)
          stream.writeInt(this.bestRanks[i][j]);
      }
      for (int i = 0; i < this.progress.length; i++)
      {
        for (int j = 0; j < this.progress[i].length; j++)
          stream.writeInt(this.progress[i][j]);
      }
      byte[] record = byteStream.toByteArray();
      this.progressStore.setRecord(1, record, 0, record.length);
      stream.close();
      byteStream.close();
    }
    catch (Exception e) {}
    finally
    {
      try
      {
        this.progressStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Sets an enemy's HP, attack and experience from its base stats and an effective level. The boss
   * in the last room, or kind 53, fights 5 levels higher.
   */
  public void setupEnemyStats(int index, int level)
  {
    if (((this.currentRoom == this.lastRoom) && (index == 0)) || (this.enemies[index].kindId == 53))
    {
      level += 5;
      if (this.counters[7] == 0)
        this.enemies[index].tier = 2;
    }
    else if ((this.enemies[index].type != 2) && (this.enemies[index].type != 3) && (this.enemies[index].type != 4))
    {
      this.enemies[index].tier = 1;
    }
    else
    {
      this.enemies[index].tier = 0;
    }
    // The first enemy of room 4 on level 0 fights 3 levels higher.
    if ((level == 0) && (this.currentRoom == 4) && (index == 0))
    {
      level += 3;
      this.enemies[index].tier = 2;
    }
    int baseHp = GameData.enemyStats[this.enemies[index].statsId][0];
    int baseAttack = GameData.enemyStats[this.enemies[index].statsId][1];
    int baseExp = GameData.enemyStats[this.enemies[index].statsId][2];
    switch (this.enemies[index].type)
    {
    case 2: 
    case 3: 
      // HP grows with the square of the level: a type-7 boss on level 2 fights at 7, getting base
      // HP plus 1200 x 49 = 58800 and base attack plus 350. Types 2 and 3 use half their base
      // stats until 4 levels are unlocked.
      if (this.progress[0][2] >= 4)
      {
        this.enemies[index].maxHp = (baseHp + 500 * level * level);
        this.enemies[index].attack = (baseAttack + 10 * level);
        break;
      }
      this.enemies[index].maxHp = (baseHp / 2 + 500 * level * level);
      this.enemies[index].attack = (baseAttack / 2 + 10 * level);
      break;
    case 4: 
      this.enemies[index].maxHp = (baseHp + 300 * level * level);
      this.enemies[index].attack = (baseAttack + 5 * level);
      break;
    case 5: 
    case 6: 
      this.enemies[index].maxHp = (baseHp + 800 * level * level);
      this.enemies[index].attack = (baseAttack + 20 * level);
      break;
    case 7: 
      this.enemies[index].maxHp = (baseHp + 1200 * level * level);
      this.enemies[index].attack = (baseAttack + 50 * level);
      break;
    case 8: 
      this.enemies[index].maxHp = (baseHp + 1500 * level * level);
      this.enemies[index].attack = (baseAttack + 80 * level);
      break;
    case 9: 
      this.enemies[index].maxHp = (baseHp + 1000 * level * level);
      this.enemies[index].attack = (baseAttack + 40 * level);
      break;
    case 10: 
      this.enemies[index].maxHp = (baseHp + 2000 * level * level);
      this.enemies[index].attack = (baseAttack + 100 * level);
      break;
    case 11: 
      this.enemies[index].maxHp = (baseHp + 2000 * level * level);
      this.enemies[index].attack = (baseAttack + 100 * level);
      break;
    case 12: 
      this.enemies[index].maxHp = (baseHp + 1000 * level * level);
      this.enemies[index].attack = (baseAttack + 80 * level);
      break;
    case 13: 
      this.enemies[index].maxHp = (baseHp + 2000 * level * level);
      this.enemies[index].attack = (baseAttack + 90 * level);
      break;
    case 14: 
      this.enemies[index].maxHp = (baseHp + 40000 * level * level);
      this.enemies[index].attack = (baseAttack + 200 * level);
      break;
    case 15: 
      this.enemies[index].maxHp = (baseHp + 50000 * level * level);
      this.enemies[index].attack = (baseAttack + 200 * level);
      break;
    case 16: 
      this.enemies[index].maxHp = (baseHp + 500 * level * level);
      this.enemies[index].attack = (baseAttack + 50 * level);
      break;
    case 17: 
      this.enemies[index].maxHp = (baseHp + 2000 * level * level);
      this.enemies[index].attack = (baseAttack + 100 * level);
      break;
    case 18: 
      this.enemies[index].maxHp = 200;
      break;
    default: 
      break;
    }
    // In battle on level 0 enemies get 2000 more HP, plus 10000 for the first enemy of room 4.
    if ((this.selectedLevel == 0) && (this.state == 5))
    {
      this.enemies[index].maxHp += 2000;
      if ((this.currentRoom == 4) && (index == 0))
        this.enemies[index].maxHp += 10000;
    }
    // Base 50 at level 3 gives 50 + 10 x 3 = 80.
    this.enemies[index].expValue = (baseExp + baseExp / 5 * level);
    this.enemies[index].hp = this.enemies[index].maxHp;
  }
  
  /**
   * Sets the hero's stats from the level and the upgrade bonuses. At level 5 with upgrade 2 and no
   * HP bonus: attack 142 + 2000, HP 1800 + 2000, crit chance 10 + 45 and crit damage 200 + 4000.
   */
  public void applyHeroLevel(int level)
  {
    int baseHp = 1000 + 200 * (level - 1) + this.progress[0][4];
    int baseAttack = 100 + 10 * (level - 1) + this.progress[0][5];
    int baseCritDamage = 120 + 20 * (level - 1);
    int baseCritChance = 10;
    buildUpgradeTable(1);
    int attack;
    int hp;
    int critChance;
    int critDamage;
    // Data set 2 uses the next upgrade row.
    if (this.counters[7] == 2)
    {
      attack = baseAttack + this.upgradeTable[1][1];
      hp = baseHp + this.upgradeTable[1][2];
      critChance = baseCritChance + this.upgradeTable[1][3];
      critDamage = baseCritDamage + this.upgradeTable[1][4];
    }
    else
    {
      attack = baseAttack + this.upgradeTable[0][1];
      hp = baseHp + this.upgradeTable[0][2];
      critChance = baseCritChance + this.upgradeTable[0][3];
      critDamage = baseCritDamage + this.upgradeTable[0][4];
    }
    this.hero.maxHp = hp;
    this.hero.attack = attack;
    this.hero.critDamage = critDamage;
    this.hero.critChance = critChance;
    // Experience needed rises with the square of the level: 225 at level 5.
    this.expToLevel = (100 + 5 * level * level);
  }
  
  /**
   * Only the room's listed enemies are checked. Types 18 and above never block clearing. A room
   * with no enemy array is clear.
   */
  public boolean isRoomClear(int level, int room)
  {
    if (this.enemies == null)
      return true;
    short enemyTotal = GameData.roomEnemies[room][0];
    boolean clear = true;
    int typeLimit = 18;
    for (int i = 0; i < enemyTotal; i++)
    {
      if ((this.enemies[i].type < typeLimit) && (this.enemies[i].hp > 0))
        return false;
    }
    return clear;
  }
  
  /**
   * Reads a UTF-8 resource and splits it into lines. The character before each newline is dropped,
   * so "ab\r\ncd" gives "ab" and "cd"; a missing resource gives one empty line.
   */
  public String[] readTextLines(String path)
  {
    String text = "";
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(byteStream);
    byte[] buffer = new byte[10240];
    try
    {
      InputStream input = getClass().getResourceAsStream(path);
      if (input != null)
      {
        int read;
        while ((read = input.read(buffer)) > 0)
          stream.write(buffer, 0, read);
        byte[] bytes = byteStream.toByteArray();
        text = new String(bytes, "UTF-8");
        input.close();
      }
      stream.close();
      byteStream.close();
    }
    catch (Exception e)
    {
      System.out.println("getTextByUTF Error:" + e.toString());
    }
    Vector lines = new Vector();
    int start = 0;
    for (int end = text.indexOf("\n", start + 1); end != -1; end = text.indexOf("\n", start + 1))
    {
      lines.addElement(text.substring(start, end - 1));
      start = end;
    }
    lines.addElement(text.substring(start, text.length()));
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
    {
      result[i] = ((String)lines.elementAt(i));
      if ((result[i].length() != 0) && (result[i].charAt(0) == '\n'))
        result[i] = result[i].substring(1);
    }
    return result;
  }
  
  /**
   * Builds the hero from entry 0 of its data file, with stats for the saved level and full HP.
   */
  private void loadDianSprite()
  {
    byte[] data = readPackedEntry(0, "/data/dian.data");
    loadSpriteData(this.heroSpriteId, data);
    this.hero = new Sprite();
    this.hero.init(this.heroSpriteId, 0, -1, GameData.heroStarts[this.selectedLevel][0], GameData.heroStarts[this.selectedLevel][1]);
    this.hero.facing = GameData.heroStarts[this.selectedLevel][2];
    this.hero.characterId = this.progress[0][3];
    this.hero.kindId = -123;
    applyHeroLevel(this.progress[0][1]);
    this.hero.hp = this.hero.maxHp;
    this.hero.prepare();
  }
  
  /**
   * Runs one level-load step: 99 builds the hero, 97 loads stage data, 96 tiles, 95 enters the
   * level, 88 releases old scene data, and any other value loads that unit.
   */
  public void handleLoadAction(int step)
  {
    if (step == 99)
    {
      loadDianSprite();
    }
    else if (step == 98)
    {
      if (this.counters[7] == 2) {}
    }
    else if (step == 97)
    {
      if (this.counters[7] == 1)
        loadStageData(1, this.counters[6]);
      else if (this.counters[7] == 0)
        loadStageData(0, this.selectedLevel);
      else if (this.counters[7] == 2)
        loadStageData(2, this.challengeStage);
    }
    else if (step == 96)
    {
      if (this.counters[7] == 1)
        this.display.loadSceneTiles(1, this.counters[6]);
      else if (this.counters[7] == 0)
        this.display.loadSceneTiles(0, this.selectedLevel);
      else if (this.counters[7] == 2)
        this.display.loadSceneTiles(2, this.challengeStage);
    }
    else if (step == 95)
    {
      enterLevelInternal();
    }
    else if (step != 94)
    {
      if (step == 88)
      {
        // Units of the old script from index 5 on that do not appear in the new script are
        // released.
        if (this.previousScript[0] == 88)
        {
          for (int i = 5; i < this.previousScript.length; i++)
          {
            for (int j = 5; (j < this.scriptSteps.length) && (this.previousScript[i] != this.scriptSteps[j]); j++)
            {
              if (j == this.scriptSteps.length - 1)
                this.display.releaseUnitData(this.previousScript[i]);
            }
          }
        }
        this.display.releaseSceneData();
        this.drawList = null;
      }
      else
      {
        if (!this.spriteLoaded[step])
          loadSpriteData(step, readPackedEntry(0, "/data/npc/" + step + ".data"));
        this.display.loadUnitImages(step);
      }
    }
  }
  
  /**
   * Loads the world map once at start: nodes per level, 6 shorts each (position at 1 and 2,
   * visited flag at 3, linked room and exit at 4 and 5), then one width and height per level.
   */
  public void loadMapData()
  {
    byte[] header = new byte[4];
    GameData.roomBounds = null;
    DataInputStream stream;
    try
    {
      this.resourceInput = getClass().getResourceAsStream("/data/map/xdu.data");
      new DataInputStream(this.resourceInput).readFully(header);
      byte[] body = new byte[new DataInputStream(new ByteArrayInputStream(header)).readInt() - 4];
      new DataInputStream(this.resourceInput).readFully(body);
      this.resourceInput.close();
      this.resourceInput = null;
      stream = new DataInputStream(new ByteArrayInputStream(body));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    try
    {
      GameData.mapNodes = new int[stream.readShort()][][];
      for (int i = 0; i < GameData.mapNodes.length; i++)
      {
        GameData.mapNodes[i] = new int[stream.readShort()][6];
        for (int j = 0; j < GameData.mapNodes[i].length; j++)
        {
          for (int k = 0; k < 6; k++)
            GameData.mapNodes[i][j][k] = stream.readShort();
        }
      }
      GameData.mapSizes = new int[GameData.mapNodes.length][2];
      for (int i = 0; i < GameData.mapSizes.length; i++)
      {
        for (int j = 0; j < 2; j++)
          GameData.mapSizes[i][j] = stream.readShort();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Fills heroStatsTable for the overlay from the saved level and the current upgrade row, the
   * same way applyHeroLevel does.
   */
  public void buildHeroStats(int mode)
  {
    this.upgradeTable = new int[2][5];
    this.heroStatsTable = new int[2][4];
    int level = this.progress[0][1];
    int baseHp = 1000 + 200 * (level - 1);
    int baseAttack = 100 + 10 * (level - 1);
    int baseCritDamage = 120 + 20 * (level - 1);
    int baseCritChance = 10;
    buildUpgradeTable(1);
    int attack = baseAttack + this.upgradeTable[0][1];
    int hp = baseHp + this.upgradeTable[0][2];
    int critChance = baseCritChance + this.upgradeTable[0][3];
    int critDamage = baseCritDamage + this.upgradeTable[0][4];
    this.heroStatsTable[0][0] = attack;
    this.heroStatsTable[0][1] = hp;
    this.heroStatsTable[0][2] = critChance;
    this.heroStatsTable[0][3] = critDamage;
    buildUpgradeTable(1);
    int nextHp = 1000 + 200 * (level - 1);
    int nextAttack = 100 + 10 * (level - 1);
    int nextCritDamage = 120 + 20 * (level - 1);
    int nextCritChance = 10;
    int upgradedAttack = nextAttack + this.upgradeTable[0][1];
    int upgradedHp = nextHp + this.upgradeTable[0][2];
    int upgradedCritChance = nextCritChance + this.upgradeTable[0][3];
    int upgradedCritDamage = nextCritDamage + this.upgradeTable[0][4];
    this.heroStatsTable[1][0] = upgradedAttack;
    this.heroStatsTable[1][1] = upgradedHp;
    this.heroStatsTable[1][2] = upgradedCritChance;
    this.heroStatsTable[1][3] = upgradedCritDamage;
  }
  
  /**
   * Builds rows for the upgrade level and the next. Level 3 gives {3, 3000, 3000, 50, 6000} and
   * {4, 4000, 4000, 55, 8000}.
   */
  public void buildUpgradeTable(int mode)
  {
    int upgradeLevel = this.progress[0][5];
    this.upgradeTable = new int[2][5];
    for (int i = 0; i < this.upgradeTable.length; i++)
    {
      int level = upgradeLevel + i;
      this.upgradeTable[i][0] = level;
      // Past level 10 the row is filled with -1 and the loop stops, so at level 10 only row 1 is
      // -1.
      if (level > 10)
      {
        this.upgradeTable[i][0] = -1;
        this.upgradeTable[i][1] = -1;
        this.upgradeTable[i][2] = -1;
        this.upgradeTable[i][3] = -1;
        this.upgradeTable[i][4] = -1;
        return;
      }
      switch (mode)
      {
      case 1: 
        this.upgradeTable[i][1] = (1000 * level);
        this.upgradeTable[i][2] = (1000 * level);
        this.upgradeTable[i][3] = (35 + 5 * level);
        this.upgradeTable[i][4] = (2000 * level);
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Scores the level from 0 upward and maps it to ranks 1 to 8 in steps of 10.
   */
  public void computeRank()
  {
    // Each kill share gives up to 20: 12 of 15 minor kills give 80 / 5 = 16.
    int score = this.counters[8] * 100 / this.minorEnemyTotal / 5 + this.counters[9] * 100 / this.majorEnemyTotal / 5;
    int damageTaken = this.counters[11];
    // Damage taken is a percentage of max HP, set in checkLevelComplete.
    if (damageTaken <= 30)
      score += 25;
    else if (damageTaken <= 70)
      score += 20;
    else if (damageTaken <= 100)
      score += 15;
    else if (damageTaken <= 150)
      score += 10;
    else if (damageTaken <= 170)
      score += 5;
    int hits = this.counters[10];
    if (hits >= 200)
      score += 20;
    else
      score += hits / 10;
    // Items add 5 each. 16 + 20 + 25 + 9 + 20 = 90 gives rank 1.
    int total = score + this.counters[12] * 5;
    if (total >= 90)
      this.rank = 1;
    else if (total >= 80)
      this.rank = 2;
    else if (total >= 70)
      this.rank = 3;
    else if (total >= 60)
      this.rank = 4;
    else if (total >= 50)
      this.rank = 5;
    else if (total >= 40)
      this.rank = 6;
    else if (total >= 30)
      this.rank = 7;
    else
      this.rank = 8;
  }
  
  /**
   * Gives 1 when more than one level is unlocked, otherwise 0.
   */
  public int countUnlocked()
  {
    int count = 0;
    if (this.progress[0][2] > 1)
      count++;
    if (count >= 100)
      this.unlimitedPower = true;
    return count;
  }
  
  public boolean hasPendingOffer()
  {
    return false;
  }
  
  /**
   * Builds the number and text for each of the 11 ids but sends only for the one equal to
   * purchaseItem. The text is a prefix, the id plus 21 and the language code; ids 0, 3, 5, 7 and
   * 10 use the second number and prefix.
   */
  public void sendPurchaseSms()
  {
    this.purchaseStatus = 1;
    for (int i = 0; i < 11; i++)
    {
      if ((i != 0) && (i != 3) && (i != 5) && (i != 7) && (i != 10))
      {
        this.smsNumber = "10000001";
        this.smsText = new StringBuffer().append("BILLING_CODE_A").append(i + 21).append(this.langCode).toString();
      }
      else
      {
        this.smsNumber = "10000002";
        this.smsText = new StringBuffer().append("BILLING_CODE_B").append(i + 21).append(this.langCode).toString();
      }
      // For items 6 and 7, an upgrade level of 5 or more switches to a fixed code.
      if (this.purchaseItem == this.purchaseItemIds[6])
      {
        this.smsNumber = "10000001";
        if (this.progress[0][5] < 5)
          this.smsText = new StringBuffer().append("BILLING_CODE_A").append(i + 21).append(this.langCode).toString();
        else
          this.smsText = new StringBuffer().append("BILLING_CODE_A32").append(this.langCode).toString();
      }
      if (this.purchaseItem == this.purchaseItemIds[7])
      {
        this.smsNumber = "10000002";
        if (this.progress[0][5] < 5)
          this.smsText = new StringBuffer().append("BILLING_CODE_B").append(i + 21).append(this.langCode).toString();
        else
          this.smsText = new StringBuffer().append("BILLING_CODE_B33").append(this.langCode).toString();
      }
      if (this.purchaseItem == this.purchaseItemIds[i])
      {
        this.smsSender.send(this.smsNumber, this.smsText, null);
        System.out.println(new StringBuffer().append("number").append(this.smsNumber).toString());
        System.out.println(new StringBuffer().append("Str").append(this.smsText).toString());
      }
    }
  }
  
  /**
   * Counts successful sends for purchaseItem. An item needs GameData.purchaseCounts messages: with
   * 2, the first success shows page 16 to send again and the second grants the item and resets the
   * count.
   */
  public void onSmsResult(String number, String text, String extra, boolean success)
  {
    if (success)
    {
      this.purchaseRecord[(11 + this.purchaseItem)]++;
      saveRecord(this.purchaseRecord);
    }
    // Partial successes of items 0, 9 and 10 are also added to bytes 22, 23 and 24.
    if ((success) && (this.purchaseRecord[(11 + this.purchaseItem)] != GameData.purchaseCounts[this.purchaseItem]))
    {
      if (this.purchaseItem == 9)
        this.purchaseRecord[23]++;
      if (this.purchaseItem == 10)
        this.purchaseRecord[24]++;
      if (this.purchaseItem == 0)
        this.purchaseRecord[22]++;
      saveRecord(this.purchaseRecord);
      this.purchaseScreen = 16;
      return;
    }
    if ((success) && (this.purchaseRecord[(11 + this.purchaseItem)] == GameData.purchaseCounts[this.purchaseItem]))
    {
      this.purchaseScreen = 15;
      this.purchaseStatus = 3;
      // Grants by item: 0 unlocks everything, 1 pays up to the chosen level, 2 and 3 revive with
      // levels and the special, 4 adds levels, 5 raises the level cap by 30 and adds a level, 8
      // adds an upgrade level and 10 sets it to 10.
      switch (this.purchaseItem)
      {
      case 0: 
        this.purchaseRecord[this.purchaseItem] = 1;
        break;
      case 1: 
        this.purchaseRecord[this.purchaseItem] = ((byte)this.selectedLevel);
        break;
      case 2: 
        this.progress[0][1] += 2;
        this.infinitePower = true;
        this.heroDead = false;
        this.hero.active = true;
        applyHeroLevel(this.progress[0][1]);
        this.hero.hp = this.hero.maxHp;
        this.power = 0;
        this.specialActive = true;
        this.enemiesFrozen = true;
        if (this.enemies != null)
        {
          for (int i = 0; i < this.enemies.length; i++)
            this.enemies[i].frozen = true;
        }
        this.hero.comboStep = 0;
        this.hero.nextAction = this.specialCombos[this.hero.characterId][0];
        break;
      case 3: 
        this.progress[0][1] += 5;
        if (this.progress[0][(4 + this.skillType)] < 10)
          this.progress[0][(4 + this.skillType)] += 1;
        this.heroDead = false;
        this.unlimitedPower = true;
        this.hero.active = true;
        applyHeroLevel(this.progress[0][1]);
        this.hero.hp = this.hero.maxHp;
        this.power = 0;
        this.specialActive = true;
        this.enemiesFrozen = true;
        if (this.enemies != null)
        {
          for (int i = 0; i < this.enemies.length; i++)
            this.enemies[i].frozen = true;
        }
        this.hero.comboStep = 0;
        this.hero.nextAction = this.specialCombos[this.hero.characterId][0];
        break;
      case 4: 
        this.progress[0][1] += 2;
        applyHeroLevel(this.progress[0][1]);
        this.hero.hp = this.hero.maxHp;
        break;
      case 5: 
        this.purchaseRecord[this.purchaseItem] += 30;
        this.progress[0][0] = 0;
        this.progress[0][1] += 1;
        applyHeroLevel(this.progress[0][1]);
        this.hero.hp = this.hero.maxHp;
        this.hero.nextAction = 25;
        this.hero.update(this.hero.nextAction);
        this.effectSound = 11;
        break;
      case 8: 
        if (this.progress[0][5] < 10)
        {
          this.progress[0][5] += 1;
          buildUpgradeTable(1);
        }
        break;
      case 10: 
        this.progress[0][5] = 10;
        break;
      default: 
        break;
      }
      // The count restarts so the item can be bought again.
      this.purchaseRecord[(11 + this.purchaseItem)] = 0;
    }
    else
    {
      this.purchaseScreen = 15;
      this.purchaseStatus = 2;
    }
    saveRecord(this.purchaseRecord);
    saveProgress();
  }
}
