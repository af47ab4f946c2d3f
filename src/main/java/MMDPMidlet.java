/*
 * Runs a side-scrolling action game as a MIDlet. A game thread started by startThread ticks every
 * 52 ms and switches on GameCanvas.g_screen between the title, menu, play, level-complete,
 * game-over, winner, help and score-submission screens. Shared tables load once on the first run,
 * and startLevel rebuilds each level from a run-length tile map and a command script before
 * resetLevel and startAttempt place the player. Each play tick, renderFrame calls updateGameplay,
 * which moves the player, checks collisions and advances the enemies and a 46-slot pool of
 * pickups, shots and explosions; it then queues every sprite and the HUD on the TileMap renderer.
 * All state lives in static fields and in parallel arrays indexed by entity or slot, and progress
 * and the high score persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * This MIDlet loads the level data, runs the game loop, draws the scene and
 * keeps the save data.
 */
public final class MMDPMidlet extends MIDlet implements Runnable {
  // --- Platform Services ---
  /** Score submission helper. */
  public static ScoreSubmitter scoreSubmitter = new ScoreSubmitter();
  /** User name */
  public static String playerName = "";
  /** Selected menu entry. */
  public static int menuSelection;
  /** True when no menu items exist above the current selection. */
  public static boolean atFirstMenu;
  /** True when no menu items exist below the current selection. */
  public static boolean atLastMenu;
  /**
   * Menu enabled flags: [0]=resume, [1]=new easy game, [2]=new hard game,
   * [3]=continue, [4]=sub-menu, [5]=name entry, [6]=exit.
   */
  public static boolean[] menuEnabled = {false, true, true, false, true, true, true};
  // --- Persistence ---
  /** Saved view X (paused state) */
  private static int savedViewX;
  /** Saved view Y (paused state) */
  private static int savedViewY;
  /** Exit flag */
  private static boolean quitting;
  /** First boot flag */
  private static boolean firstRun;
  // --- Scrolling Background ---
  /** Maximum horizontal scroll */
  private static int maxScrollX;
  /** Maximum vertical scroll */
  private static int maxScrollY;
  /** Current scroll X */
  private static int scrollX;
  /** Current scroll Y */
  private static int scrollY;
  /** Scroll direction phase (0=right, 1=down, 2=left, 3=up) */
  private static int scrollPhase = 0;
  // --- Level Data ---
  /** Packed tile maps of all levels. */
  private static short[] levelData = null;
  /** Packed level scripts (start point, time, colors, entities). */
  private static short[] scriptData = null;
  // --- Save/Load ---
  /** A game is in progress and can be resumed. */
  public static boolean playing;
  /** Saved score. */
  private static int savedScore;
  /** Saved lives. */
  private static byte savedLives;
  /** Saved level value. */
  private static byte savedLevel;
  /** Saved difficulty flag. */
  private static boolean savedEasyMode;
  /** Has save */
  private static boolean hasSave;
  /** New high score. */
  public static boolean newHighScore = false;
  /** Screen to return to after the menu is left with resume. */
  private static int nextState;
  // --- Animation Lookup Tables ---
  /** First sprite index per entity sprite type. */
  private static final byte[] firstSpriteFrame = {79, 23, 28, 35, 37, 44,
      54, 57, 57, 76};
  /** Sprite widths per enemy type. */
  public static final byte[] spriteWidth = {50, 26, 26, 25, 16, 23, 23, 29, 29, 16};
  /** Sprite heights per enemy type. */
  public static final byte[] spriteHeight = {47, 23, 19, 25, 16, 22, 19, 24, 24, 14};
  /** Hitbox X inset per entity type. */
  private static final byte[] hitboxInsetX = {14, 2, 2, 1, 2, 0, 0, 0, 0, 3};
  /** Hitbox Y inset per entity type. */
  private static final byte[] hitboxInsetY = {11, 2, 3, 0, 2, 0, 0, 0, 0, 3};
  /** Hitbox width per entity type. */
  private static final byte[] hitboxWidth = {22, 16, 18, 20, 8, 19, 17, 21,
      21, 7};
  /** Hitbox height per entity type. */
  private static final byte[] hitboxHeight = {25, 17, 7, 19, 8, 18, 14, 19,
      19, 8};
  /** Turn animation frame per sprite type (-1 = none). */
  private static final byte[] turnFrames = {-1, 3, 4, -1};
  // --- Entity Rendering Constants ---
  /** Anim for not striking */
  private static final byte[] idleFrame = {0, 1, 1, 0};
  /** Anim for striking */
  private static final byte[] hitFrame = {1, 4, 5, 1};
  /** Entity type to sprite type. */
  private static final byte[] spriteTypeByType = {1, 1, 1, 3, 3, 3, 2, 2, 0, 5, 6};
  /** Score multiplier per entity type. */
  private static final short[] killScoreTable = {75, 75, 50, 100, 100, 200,
      100, 100};
  /** Animation cycle of entity type 10. */
  private static final byte[] extraLifeCycle = {
      0, 1, 2, 2, 0, 1, 2, 2, 2, 2, 2, 2
  };
  // --- Animation Timers ---
  /** Master frame counter */
  private static int frameCounter = 0;
  /** Gameplay tick counter. */
  private static int animTick;
  /** Milliseconds accumulated towards the next timer second. */
  private static int clockMs;
  // --- Threading ---
  /** Game thread reference */
  private static Thread gameThread;
  /** Set when the application is closed from the menu. */
  private static boolean shutdown = false;
  /** Random generator */
  private static Random rng;
  /** Tile map and sprite renderer */
  private static TileMap renderer;
  /** Main canvas */
  private static GameCanvas canvas;
  /** MIDlet display */
  public static Display display;
  // --- Motion Tables ---
  /** Braking distance per speed. */
  private static short[] brakeDistance;
  /** Animation frames of the level clear sequence. */
  private static byte[] clearFrames;
  /** Speed sequence of normal pickups. */
  private static short[] pickupSpeeds;
  /** Speed sequence of large pickups. */
  private static short[] largePickupSpeeds;
  /** Fall path. */
  private static short[] fallPath;
  /** Jump path. */
  private static short[] jumpPath;
  /** Jump path after a hit. */
  private static short[] altJumpPath;
  /** Fall path after a hit. */
  private static short[] altFallPath;
  // --- Game State (reset per level) ---
  /** Player is dying. */
  private static boolean dying;
  /** View Position X */
  private static short viewX;
  /** View Position Y */
  private static short viewY;
  /** Max X */
  private static short viewRight;
  /** Max Y */
  private static short viewBottom;
  /** Scene Max X */
  private static short worldWidth;
  /** Scene Max Y */
  private static short worldHeight;
  /** Start blinking has finished. */
  private static boolean blinkDone;
  /** Player start position X */
  private static short startX;
  /** Player start position Y */
  private static short startY;
  /** Player start facing */
  private static boolean startFacing;
  /** Initial level time */
  private static short startTime;
  // --- Level Start Banner ---
  public static boolean showBanner;
  /**
   * Vertical offset of the level-number banner from the view top. startAttempt sets it to 15, and
   * the slide-out state in drawHud raises it 4 px per tick.
   */
  private static int bannerY;
  /**
   * While set, drawHud runs the sliding label (sprite 91) through bannerState. Clearing it also
   * clears showBanner.
   */
  private static boolean bannerActive;
  /**
   * Hold countdown of bannerState 2, loaded with 20 ticks once the label reaches its resting X.
   */
  private static int bannerPhase;
  /**
   * Label state: 0 waits until canvas.hasEdges() is false, 1 slides in, 2 holds and 3 slides out.
   */
  private static int bannerState;
  /**
   * Label X relative to the view: 128 at the start, eased to 16, then to -96, moving at most 16 px
   * per tick.
   */
  private static int bannerSlide;
  /** Time's up! */
  public static boolean warning;
  /**
   * Screen Y of the time-out sprite. It starts at 160 and eases toward 29, moving min(8, warningY
   * - 29) px per tick, e.g. 160, 152 ... 37, 29.
   */
  public static int warningY;
  /** Level clear sequence timer. */
  private static int clearTimer;
  /** Position in the level clear sequence. */
  private static int clearFramePos;
  /** Easy difficulty */
  public static boolean easyMode = true;
  /** Current stage counter */
  public static byte level;
  /** Lives left */
  public static byte lives;
  /** Lives display flash */
  private static int lifeFlashTimer;
  /**
   * Digit sprite base used while the lives counter flashes: 118 when a life is gained, 128 when
   * one is lost.
   */
  private static int lifeFlashColor;
  /** Player energy */
  private static byte energy;
  /**
   * Countdown for the partial energy icon. When it expires, the icon is drawn once in mode 2 and
   * the countdown reloads with 2 (one unit left over) or 9 (two units).
   */
  private static byte energyBlink;

  // --- Score & Coins ---
  /** Score player obtains */
  public static int score;
  /** Collected coins */
  public static int coins;
  /** Coin display flash */
  private static int coinFlashColor;
  /**
   * Ticks of coin-counter flashing, set to 12. The counter uses coinFlashColor on three of every
   * four ticks.
   */
  private static int coinFlashTimer;
  // --- Timer ---
  /** Time left until level completion */
  public static short timeLeft;
  /** Timer display flash */
  private static short timeFlash;

  // --- Landing dust ---
  private static int dustX;
  /**
   * Landing dust anchor. The second puff is drawn 10 px right of the first.
   */
  private static int dustY;
  /**
   * Frame of the first dust puff, 0..4, then -1 when done. startAttempt sets it to -1.
   */
  private static int dustFrameA;
  private static int dustFrameB;
  /**
   * Ticks before the first puff starts animating. beginWalk delays one of the two puffs by 0..2
   * ticks so they play out of step.
   */
  private static int dustDelayA;
  private static int dustDelayB;

  // --- Player State ---
  private static boolean facingChanged;
  /**
   * Side of the skid effect: true when velX was positive as it started, which places the skid at
   * the right foot.
   */
  private static boolean skidRight;
  /** Skid effect position X */
  private static int skidX;
  /** Skid effect position Y */
  private static int skidY;
  /** Skid effect timer (-1=inactive). */
  private static int skidTimer;
  /**
   * Skid blink phase. tickEffectTimers alternates it between 1 and 2, and the skid is drawn only
   * while it is not 2.
   */
  private static int skidPhase;
  /** Player */
  public static short playerX;
  /** Player */
  public static short playerY;

  // --- Combo / Hit Tracking ---
  private static boolean comboLatched;
  /**
   * Entity taking the current hit, or -1. stepEffect switches its draw mode as the attack codes
   * play. checkCollisions uses it so that repeated hits on one non-boss entity raise hitStreak
   * only once.
   */
  private static int lastHitIndex;
  /** Last touched checkpoint (-1 = none). */
  private static byte checkpointIndex;
  /**
   * Player facing stored when the checkpoint was touched; placePlayer restores it.
   */
  private static boolean checkpointFacing;
  /** Player is stunned after being hit. */
  private static boolean stunned;
  /**
   * Ticks of stun left. takeDamage sets 8, and updateGameplay freezes the player until it runs
   * out.
   */
  private static byte stunTimer;
  /**
   * The stun began while falling, so when it ends the player bounces on the alternate jump path.
   */
  private static boolean stunnedInFall;
  /**
   * Hits since the player last landed or was hurt. It multiplies kill and stomp scores and drives
   * the combo banner and sparkles.
   */
  private static short combo;
  /**
   * Combo at the moment the boss died. A value of 10 or more adds (level + 1) * 10000 to the level
   * bonus and starts the clear sequence at frame 6.
   */
  private static short bossKillCombo;
  /**
   * Highest combo of the level, raised by endCombo. The level bonus multiplies it by the seconds
   * left.
   */
  public static int bestCombo;
  /**
   * Combo banner is shown and sliding in; set when combo first exceeds 1.
   */
  private static boolean comboActive;
  /**
   * Combo banner is sliding out after the combo ended, for comboFadeTimer ticks.
   */
  private static boolean comboFading;
  /**
   * Combo banner X relative to the view. It starts at -24 and eases toward its target by at most
   * 17 px per tick.
   */
  private static int comboBannerX;
  /**
   * Combo value shown on the banner. It keeps the last value while the banner fades out.
   */
  private static int comboCount;
  /**
   * Fade countdown from 50. Below 25 the banner's target moves off the left edge.
   */
  private static int comboFadeTimer;
  /**
   * Attack strength 0..10. It picks the effect sequence and the damage, which is streak + 1, or 12
   * at 10. endCombo clears it, and so does a hit made with no coins.
   */
  private static short hitStreak;
  /**
   * Side the last hit came from: -1 none, 0 diagonal, 1 sideways, 2 from above. It chooses the
   * effect offset, the push direction and the player's attack frame.
   */
  private static int hitDirection;

  // --- Effect Animation ---
  /** Start offsets of the attack sequences in attackCodes. */
  private static short[] attackStarts;
  /**
   * While set, the attack effect overlay is drawn and stepEffect consumes codes.
   */
  private static boolean effectActive;
  /** Attack sequence is playing */
  private static boolean inAnimation;
  /**
   * Player facing at the moment of the hit. The overlay is drawn unflipped when it is true.
   */
  private static boolean effectFlipped;
  /**
   * Streak the running sequence was started with. Above 0 it makes the player flash when the
   * freeze ends.
   */
  private static int attackStreak;
  /**
   * One-shot request to draw the player in mode 2 on the next frame.
   */
  private static boolean flashPending;
  /** Attack effect position */
  private static short effectX;
  /**
   * Overlay Y, taken from playerY plus a direction offset minus 13.
   */
  private static short effectY;
  /**
   * Read position in attackCodes. It starts at attackStarts[streak], and each stepEffect call
   * consumes one or two codes.
   */
  private static short attackCodePos;
  /**
   * Overlay sprite index: the current attack code plus 69.
   */
  private static byte frameOverlay;

  // --- Player Physics ---
  private static short velX;
  /**
   * Vertical step of the last tick, negative while rising. Collision code reads it to tell stomps
   * from side hits.
   */
  private static short velY;
  /**
   * Ticks to wait before velX changes again while accelerating or braking. During a death it also
   * holds the first 10 frozen ticks.
   */
  private static short brakeTimer;
  /**
   * Ticks the player has coasted on the ground since the last acceleration.
   */
  private static short brakeCount;
  /**
   * Coasting ticks allowed before braking begins: twice the current speed, e.g. 8 at speed 4.
   */
  private static short brakeLimit;
  /**
   * Ticks since the death fall started. After 40, either the attempt restarts or the game ends.
   */
  private static short deathTicks;
  /**
   * Consecutive ticks the down key was held on the ground. Reaching 4 allows dropping through a
   * platform.
   */
  private static byte crouchTicks;
  /**
   * Pixels left to fall before platforms count as floor again after a drop-through.
   */
  private static byte dropThroughDistance;
  /**
   * Player sprite index: 0 standing, 5 braking, 6 crouching, 7..14 running, 15..20 attacking, 21
   * and 22 hurt. Path markers can set other values.
   */
  private static short animFrame;
  /**
   * Index into the current jump or fall path; -1 before the first tick.
   */
  private static short pathIndex;
  /**
   * Running cycle position 0..7, advanced on each tick where velX may change.
   */
  private static short walkFrame;
  /**
   * walking, falling, jumping and running are exclusive movement modes, set by beginWalk,
   * beginFall, beginJump and applyMomentum.
   */
  private static boolean walking;
  /**
   * Set by the right key, which pushes velX toward +X, and cleared by the left key, which pushes
   * it toward -X. When true the player sprite is drawn unmirrored at playerX; otherwise it is
   * mirrored from playerX + 27.
   */
  private static boolean facingRight;
  private static boolean falling;
  private static boolean jumping;
  private static boolean running;
  /**
   * Jumps and falls use the alternate paths. Set by bounces after hits, cleared on landing.
   */
  private static boolean altPath;
  /**
   * Player is drawn normally this tick; false on alternate ticks while blinkTimer runs.
   */
  private static boolean blinkVisible;
  /**
   * Player can be hurt and can score attacks. False while blinking, stunned or during the clear
   * sequence.
   */
  private static boolean canAct;
  /**
   * Airborne contact counts as an attack. Set at each jump or fall start and by the -122 path
   * marker; cleared on the ground.
   */
  private static boolean attackReady;
  /**
   * Ticks of blinking left after a stun or a later respawn; set to 40 in both cases.
   */
  private static short blinkTimer;
  // --- Entity Arrays ---
  /** Entity type (-1=inactive). */
  private static byte[] entityType;
  /** Sprite type (-1=destroyed). */
  private static byte[] entityBaseType;
  /**
   * Walk cycle counter 0..3 of moving entities. For checkpoints it becomes 1 once lit, which also
   * keeps their animation running.
   */
  private static byte[] entityPrevFrame;
  /**
   * Frame offset added to firstSpriteFrame[sprite type] when drawing.
   */
  private static byte[] entityAnimFrame;
  /**
   * Draw mode passed to queueSprite: 1 normal, 2 after a hit, 3 on the angry boss's flicker tick.
   */
  private static byte[] entitySprite;
  /**
   * Per-entity countdown: attack phase ticks while alerted, the turn pause while stunned, or the
   * walk animation accumulator while moving.
   */
  private static byte[] entityTimer;
  /**
   * Ticks the entity ignores contact after a non-fatal hit (7).
   */
  private static byte[] entityCooldown;
  /**
   * Ticks the entity stays frozen in its hit frame: 3 for sprite type 3, 6 otherwise.
   */
  private static byte[] entityFlashTimer;
  /**
   * Frame to restore after the hit flash, or -1.
   */
  private static byte[] entitySavedFrame;
  /**
   * Attack phases left in the current alert: 3 for ordinary entities, 2..6 for the boss.
   */
  private static byte[] entityHits;
  /**
   * Rest ticks after an alert before the entity can start another.
   */
  private static byte[] entityWait;
  /**
   * Top-left world position. Entities facing left are drawn mirrored from entityX + width.
   */
  private static short[] entityX;
  private static short[] entityY;
  /**
   * Holds the fire delay of shooters and the home Y of type 6, which startAttempt restores.
   */
  private static short[] entityLimitY;
  /**
   * Hit points. Each hit deals hitStreak + 1 damage, or 12 at streak 10.
   */
  private static short[] entityHp;
  /**
   * Lower bound of the patrol range (X, or Y for type 7). For shooters it is the lifetime of their
   * shots.
   */
  private static short[] entityStartX;
  /**
   * Upper bound of the patrol range, already reduced by the sprite width for types 2 and 6. For
   * shooters it is the speed of their shots.
   */
  private static short[] entityEndX;
  /**
   * Tick counter. It sets the braking cadence for movers, the firing delay and pose length for
   * shooters, and the firing pose length for the boss.
   */
  private static short[] entityCounter;
  /**
   * Top speed of movers, shots left in a type 5 volley, or the rising speed of a collected extra
   * life.
   */
  private static byte[] entityPower;
  /**
   * Current speed of movers. It also indexes brakeDistance, so it must stay within 0..10.
   */
  private static byte[] entityStep;
  /**
   * Facing, which is also the direction of horizontal movers.
   */
  private static boolean[] entityFacingRight;
  /**
   * Direction of type 7 (true moves down), firing state of shooters and the boss, or the collected
   * state of an extra life.
   */
  private static boolean[] entityActive;
  /**
   * Entity is paused on its turn frame for entityTimer ticks.
   */
  private static boolean[] entityStunned;
  /**
   * Entity is in an attack alert; contact then hurts a grounded player.
   */
  private static boolean[] entityAlerted;
  /**
   * Attack sub-phase. True shows hitFrame and lets the boss move; false shows idleFrame.
   */
  private static boolean[] entityPhase;
  /**
   * Number of entities placed by the level script. Every entity loop runs below it.
   */
  private static byte entityCount;
  /**
   * Number of placed pickups. Their data sits in slots 0..itemCount-1.
   */
  private static byte itemCount;
  /**
   * Entity index of the boss. updateEnemies and the gauge index entity arrays with it, which
   * relies on the level script placing a boss.
   */
  private static int bossIndex;
  /**
   * Boss hit points from the level script, restored on each attempt.
   */
  private static short bossHP;
  private static boolean bossFacingRight;
  /**
   * Ticks of the boss death show. At 40 the boss drops its pickups, and while the timer is above 0
   * each tick spawns a popup somewhere on its body.
   */
  private static int bossDeathTimer;
  /**
   * Pickups dropped by the boss: twice the script value.
   */
  private static int bossSpawnCount;
  /**
   * Pixels the boss moves per tick during an attack phase.
   */
  private static int bossStep;
  /**
   * Score added when the boss dies.
   */
  private static int killBonus;
  /**
   * Boss is enraged. Set once its HP falls to two gauge cells; it shortens cooldowns and enlarges
   * attack patterns.
   */
  private static boolean angry;
  /** Boss is on screen. */
  private static boolean enemyNear;
  /**
   * HP per gauge cell: ceil(bossHP / 5).
   */
  private static int hitsToKill;
  /**
   * Number of attack patterns the boss cycles through: 3, or 4 once angry.
   */
  private static int attackPatternCount;
  /**
   * Current boss pattern 0..4; -1 until the first setAttack.
   */
  private static int attackPattern;
  /**
   * Ticks the boss has stood at lastPosX.
   */
  private static int samePosCount;
  private static int ambushTimer;
  /**
   * Shots left in the current pattern round.
   */
  private static int attackCount;
  /**
   * Extra rounds of the current pattern before moving on.
   */
  private static int attackRepeat;
  /**
   * Ticks until runAttackPattern runs again.
   */
  private static int attackCooldown;
  /**
   * Firing angle of pattern 1; -1 until its first shot picks the aim.
   */
  private static short attackAngle;
  /**
   * Round size used to refill attackCount on repeats.
   */
  private static int attackBase;
  /**
   * Boss X on the previous tick; -1 after a reset.
   */
  private static int lastPosX;
  // --- Lookup Data ---
  /** Attack effect sequences. */
  private static byte[] attackCodes;
  /** Arc table used by angleTo. */
  private static byte[] arcTable;
  /** Sine lookup table. */
  private static short[] sineTable;
  // --- Projectile / Pickup Pool ---
  private static byte[] slotState;
  /**
   * Per-slot animation frame. For explosions it is the age 5..6, for collected coins 0..3.
   */
  private static byte[] slotAnim;
  /**
   * Bounces left for pickups and energy, or the speed of a projectile.
   */
  private static byte[] slotSpeed;
  /**
   * Launch delay of dropped pickups, distance flown by straight shots, or the current speed of
   * homing shots.
   */
  private static short[] slotTimer;
  /**
   * Heading 0..255 of homing pickups.
   */
  private static short[] slotHeading;
  /**
   * Launch angle of pickups and flight angle of projectiles.
   */
  private static short[] slotAngle;
  /**
   * Age of pickups and energy, speed-table index while homing, or remaining life of projectiles.
   */
  private static short[] slotFrame;
  /**
   * Horizontal launch speed. For straight shots it holds the X origin in pixels.
   */
  private static short[] slotVelX;
  /**
   * Vertical launch speed. For straight shots it holds the Y origin in pixels.
   */
  private static short[] slotVelY;
  /** Fixed-point X position. */
  private static int[] slotPosX;
  /** Fixed-point Y position. */
  private static int[] slotPosY;
  /**
   * Slot holds a large pickup worth 10 coins.
   */
  private static boolean[] slotLarge;
  /**
   * Placed pickup X from the script, or the straight-flight delay of a homing shot.
   */
  private static short[] slotHoldA;
  /**
   * Placed pickup Y from the script, or the maximum turn per tick of a homing shot.
   */
  private static short[] slotHoldB;
  /**
   * Large flag of each placed pickup, copied into slotLarge on every attempt.
   */
  private static boolean[] slotPlacedLarge;
  /** Popup scan cursor. */
  private static int popupCursor;
  /** Free slot scan cursor. */
  private static byte spawnCursor;
  /** Energy drop scan cursor. */
  private static byte energyCursor;
  /** Projectile scan cursor. */
  private static int projectileCursor;
  /**
   * Next animation phase given to a normal pickup. It cycles 0..3 so that neighbouring pickups
   * animate out of step.
   */
  private static byte pickupFrame;
  private static byte largePickupFrame;
  /** Explosion popup X position. */
  private static short[] popupX;
  /** Explosion popup Y position. */
  private static short[] popupY;
  /** Popup age (-1 = inactive). */
  private static byte[] popupAge;
  // --- Menu Background ---
  private static int[] bgX;
  /**
   * Menu background sprites, 20 entries each. bgKind 0..4 picks their speeds from bgFrameSteps and
   * bgTickSteps.
   */
  private static int[] bgY;
  private static int[] bgFrame;
  private static int[] bgSubFrame;
  private static int[] bgKind;
  private static int[] bgSubTimer;
  /** Per-kind frame advance steps. */
  private static final int[] bgFrameSteps = {2, 2, 2, 4, 4};
  /** Per-kind Y advance steps. */
  private static final int[] bgTickSteps = {100, 150, 200, 250, 300};
  // --- Sparkles ---
  private static int sparkCursor;
  /**
   * Ticks since the last sparkle. Reaching the combo-based interval spawns one.
   */
  private static int sparkTimer;
  private static short[] sparkX;
  private static short[] sparkY;
  /** Sparkle age (-1 = inactive). */
  private static short[] sparkAge;
  /**
   * Sprite offsets shown for sparkle ages 0..6.
   */
  private static final short[] sparkFrames = {0, 1, 2, 0, 1, 2, 3};

  /**
   * Creates the canvas and renderer and shows the canvas.
   */
  public MMDPMidlet() {
    // The canvas is created before anything else so the renderer and menu state can be wired to
    // it. Heavy resources load later, on the game thread.
    canvas = new GameCanvas(this);
    rng = new Random(System.currentTimeMillis());
    quitting = false;
    playing = false;
    menuEnabled[0] = playing;
    firstRun = true;
    renderer = new TileMap();
    // The four 256-entry palettes are allocated here and filled by loadResources.
    TileMap.palettes = new short[4][256];
    GameCanvas.g_backdrop = renderer;
    // loadSave returns true only for a stored level below 2 with lives left. That enables and
    // preselects Continue; otherwise the easy new-game entry is selected.
    hasSave = loadSave();
    menuEnabled[3] = hasSave;
    loadHighScore();
    setMenuIndex(hasSave ? 3 : 1);
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
  }

  /**
   * Loads the motion tables and palettes.
   */
  private final void loadResources() {
    brakeDistance = new short[11];
    int offset = 0;
    // brakeDistance[s] is s*(s+1): 0, 2, 6, 12, 20 ... 110. A mover that loses one unit of step
    // every second tick covers about this distance before stopping. Braking therefore starts once
    // the distance left drops to brakeDistance[step], so the mover halts at its bound. Example:
    // step 4 brakes over 4+4+3+3+2+2+1+1 = 20 px.
    for (int idx = 0; idx < 11; idx++) {
      brakeDistance[idx] = (short) offset;
      offset += (idx + 1) * 2;
    }
    try {
      // The resource "/dat" is read in a fixed order: 342 attack codes, clearFrames with a
      // one-byte length, six one-byte-counted short tables (fall, jump, alternate jump, alternate
      // fall, pickup speeds, large pickup speeds), 256 arc bytes and 128 sine shorts. Changing the
      // order of these reads would misalign every later table.
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/dat"));
      is.readFully(attackCodes = new byte[342]);
      is.readFully(clearFrames = new byte[is.readUnsignedByte()]);
      // Each count is an unsigned byte, so a path table holds at most 255 entries.
      int count = is.readUnsignedByte();
      int idx = 0;
      fallPath = new short[count];
      while (--count >= 0) {
        fallPath[idx++] = is.readShort();
      }
      count = is.readUnsignedByte();
      idx = 0;
      jumpPath = new short[count];
      while (--count >= 0) {
        jumpPath[idx++] = is.readShort();
      }
      count = is.readUnsignedByte();
      idx = 0;
      altJumpPath = new short[count];
      while (--count >= 0) {
        altJumpPath[idx++] = is.readShort();
      }
      count = is.readUnsignedByte();
      idx = 0;
      altFallPath = new short[count];
      while (--count >= 0) {
        altFallPath[idx++] = is.readShort();
      }
      count = is.readUnsignedByte();
      idx = 0;
      pickupSpeeds = new short[count];
      while (--count >= 0) {
        pickupSpeeds[idx++] = is.readShort();
      }
      count = is.readUnsignedByte();
      idx = 0;
      largePickupSpeeds = new short[count];
      while (--count >= 0) {
        largePickupSpeeds[idx++] = is.readShort();
      }
      arcTable = new byte[256];
      is.readFully(arcTable);
      sineTable = new short[128];
      for (idx = 0; idx < 128; idx++) {
        sineTable[idx] = is.readShort();
      }
      is.close();
      /* each attack sequence starts after a -120 marker */
      attackStarts = new short[11];
      int seq = -1;
      int p = 0;
      // attackCodes must hold at least 11 markers; attackStarts[k] is the first code after marker
      // k.
      while (seq < 10) {
        if (attackCodes[p] == -120) {
          seq++;
          attackStarts[seq] = (short) (p + 1);
        }
        p++;
      }
      /* palette: 4 palettes x 256 colors */
      is = new DataInputStream(getClass().getResourceAsStream("/pal"));
      for (idx = 0; idx < 256; idx++) {
        TileMap.palettes[0][idx] = is.readShort();
      }
      for (idx = 0; idx < 256; idx++) {
        TileMap.palettes[1][idx] = is.readShort();
      }
      for (idx = 0; idx < 256; idx++) {
        TileMap.palettes[2][idx] = is.readShort();
      }
      for (idx = 0; idx < 256; idx++) {
        TileMap.palettes[3][idx] = is.readShort();
      }
      is.close();
      // The score submitter's fixed identifiers are set once here, before any score can be sent.
      ScoreSubmitter.setClientId(6);
      ScoreSubmitter.setPassword("SERVICE_PASSWORD");
      ScoreSubmitter.setGameId(28);
    } catch (Throwable t) {
    }
    initBackground();
  }

  protected final void startApp() throws MIDletStateChangeException {
  }

  /**
   * Releases all resources.
   */
  protected final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
    // quitting stops startThread from starting a new game thread, and clearing gameThread ends the
    // run loop at its next check.
    quitting = true;
    canvas.setScreen(GameCanvas.SCRN_BLANK);
    gameThread = null;
    canvas.releaseResources();
    canvas = null;
    rng = null;
    freeLevelData();
    freeBackground();
    renderer.releaseBuffer();
    for (int i = 0; i < 4; i++) {
      TileMap.palettes[i] = null;
    }
    TileMap.palettes = null;
    attackStarts = null;
    sineTable = null;
    attackCodes = null;
    arcTable = null;
    brakeDistance = null;
    clearFrames = null;
    pickupSpeeds = null;
    largePickupSpeeds = null;
    fallPath = null;
    jumpPath = null;
    altJumpPath = null;
    altFallPath = null;
    scriptData = null;
    levelData = null;
    notifyDestroyed();
  }

  protected final void pauseApp() {
  }

  /**
   * Game loop.
   */
  public final void run() {
    // Resources load on the game thread the first time it runs; the intro screen then shows for
    // 1.5 s.
    if (firstRun) {
      firstRun = false;
      canvas.loadResources();
      loadResources();
      // The tile maps are decoded only once; a restarted thread keeps levelData.
      if (levelData == null) {
        loadTiles();
      }
      canvas.setScreen(GameCanvas.SCRN_INTRO);
      try {
        Thread.sleep(1500L);
      } catch (Throwable t) {
      }
      canvas.setScreen(GameCanvas.SCRN_TITLE);
    }
    // When the thread restarts with a game in progress, Resume is enabled and selected.
    menuEnabled[0] = playing;
    if (playing) {
      setMenuIndex(0);
    }
    while (gameThread != null) {
      // Each iteration is one tick. frameCounter drives every parity-based animation and cadence
      // in the game.
      long frameStart = System.currentTimeMillis();
      frameCounter++;
      if (canvas == null) {
        break;
      }
      switch (GameCanvas.g_screen) {
        case GameCanvas.SCRN_TITLE:
          leaveScreenOnKey();
          break;
        case GameCanvas.SCRN_MAINMENU:
          if (handleMenuInput()) {
            // handleMenuInput returns true after the exit entry has destroyed the app, so the
            // thread ends at once.
            return;
          }
          break;
        case GameCanvas.SCRN_PLAYING:
          renderFrame();
          break;
        case GameCanvas.SCRN_LEVELCOMPLETE:
          // While the results screen shows, the renderer is kept at the origin of the backdrop map
          // loaded by showBackdrop.
          renderer.clearQueue();
          renderer.centerOn(0, 0);
          if (GameCanvas.g_miscKeyPressed) {
            GameCanvas.g_miscKeyPressed = false;
            // Level index 2 is the last. Clearing it ends the game, drops the save and returns to
            // the menu through the winner screen.
            if (level >= 2) {
              canvas.setScreen(GameCanvas.SCRN_BLANK);
              hasSave = false;
              playing = false;
              menuEnabled[0] = playing;
              menuEnabled[3] = hasSave;
              setMenuIndex(easyMode ? 1 : 2);
              showBackdrop(-1);
              canvas.setScreen(GameCanvas.SCRN_WINNER);
              break;
            }
            // Otherwise the next level loads, which rebuilds the entity and slot arrays, and play
            // resumes at its start point.
            level++;
            startLevel();
            resetLevel();
          }
          break;
        case GameCanvas.SCRN_GAMEOVER:
          updateBackground(1);
          leaveScreenOnKey();
          break;
        case GameCanvas.SCRN_WINNER:
          updateBackground(-1);
          leaveScreenOnKey();
          break;
        case GameCanvas.SCRN_HELP:
          if (GameCanvas.g_miscKeyPressed) {
            GameCanvas.g_miscKeyPressed = false;
            canvas.setScreen(GameCanvas.SCRN_MAINMENU);
          } else if (GameCanvas.g_padKey == GameCanvas.PAD_LEFT) {
            GameCanvas.g_padKey = 0;
            if (GameCanvas.g_menuIndex > 0) {
              GameCanvas.g_menuIndex--;
            } else {
              canvas.setScreen(GameCanvas.SCRN_MAINMENU);
            }
          } else if (GameCanvas.g_padKey == GameCanvas.PAD_RIGHT) {
            GameCanvas.g_padKey = 0;
            if (GameCanvas.g_menuIndex < 1) {
              GameCanvas.g_menuIndex++;
            } else {
              canvas.setScreen(GameCanvas.SCRN_MAINMENU);
            }
          }
          break;
        case GameCanvas.SCRN_SUBMITTING:
          // The submitter sets done when it finishes; the result screen then waits for a key like
          // the other screens.
          if (scoreSubmitter.done) {
            canvas.setScreen(GameCanvas.SCRN_NETWORKING);
          }
          break;
        case GameCanvas.SCRN_NETWORKING:
          leaveScreenOnKey();
          break;
        default:
          break;
      }
      if (GameCanvas.g_screen > 9) {
        canvas.flushRepaint();
      }
      // The loop yields until 52 ms have passed since the tick started, giving about 19 ticks per
      // second. The level clock in updateGameplay assumes this period.
      while (System.currentTimeMillis() - frameStart < 52L) {
        Thread.yield();
      }
    }
  }

  /**
   * Sends the high score.
   */
  private final void submitScore() {
    canvas.setScreen(GameCanvas.SCRN_SUBMITTING);
    // Easy and hard scores go to sub-games 1 and 2. An empty player name is sent as "mayhem".
    ScoreSubmitter.setSubGameId(easyMode ? 1 : 2);
    String name = "".equals(playerName) ? "mayhem" : playerName;
    ScoreSubmitter.buildRequest(name, GameCanvas.g_highScore,
        String.valueOf(GameCanvas.g_highScore));
    scoreSubmitter.send();
  }

  /**
   * Leaves the current screen when the select key was pressed.
   */
  private final void leaveScreenOnKey() {
    if (GameCanvas.g_miscKeyPressed) {
      GameCanvas.g_miscKeyPressed = false;
      // Leaving the game over or winner screen reloads the menu backdrop and resets its scroll.
      if (GameCanvas.g_screen == GameCanvas.SCRN_WINNER
          || GameCanvas.g_screen == GameCanvas.SCRN_GAMEOVER) {
        canvas.setScreen(GameCanvas.SCRN_BLANK);
        loadTiles();
        scrollY = 0;
        scrollX = 0;
      }
      // A pending new high score is sent before the menu appears; otherwise the key returns
      // straight to the menu.
      if (newHighScore) {
        newHighScore = false;
        submitScore();
      } else {
        canvas.setScreen(GameCanvas.SCRN_MAINMENU);
      }
    }
  }

  /**
   * Runs the frame logic (death, attacks, physics, level clear, timer).
   */
  private final void updateGameplay() {
    // Death runs in three stages. First, brakeTimer (10 from takeDamage) freezes the player. Then
    // deathTicks counts the fall, adding 2 to velY on every second tick starting from -6, so velY
    // runs -6, -4, -4, -2, -2, 0 and the player rises, then drops. After 40 ticks the game ends or
    // startAttempt respawns the player.
    if (dying) {
      animFrame = 21;
      if (--brakeTimer > 0) {
        return;
      }
      if (++deathTicks > 40) {
        if (lives < 1) {
          canvas.setScreen(GameCanvas.SCRN_BLANK);
          playing = false;
          hasSave = loadSave();
          menuEnabled[0] = playing;
          menuEnabled[3] = hasSave;
          // Game over re-reads the save so that Continue reflects the last completed level.
          // Otherwise the new game of the last difficulty is preselected.
          setMenuIndex(hasSave ? 3 : easyMode ? 1 : 2);
          // The high score is checked before the game-over screen so that leaveScreenOnKey knows
          // whether to submit.
          checkHighScore();
          showBackdrop(1);
          canvas.setScreen(GameCanvas.SCRN_GAMEOVER);
          return;
        }
        startAttempt();
        return;
      }
      if (deathTicks > 5) {
        animFrame = 22;
      }
      if (deathTicks % 2 == 0) {
        velY += 2;
      }
      playerX += velX;
      playerY += velY;
    }
    // While the attack sequence freezes the game, one code is consumed per tick and the rest of
    // the tick is skipped. Easy mode still spawns sparkles.
    if (inAnimation) {
      stepEffect();
      if (inAnimation) {
        if (easyMode) {
          spawnSpark();
        }
        return;
      }
    }
    // After a stun the player blinks for 40 ticks with attacks re-armed. A stun that began in a
    // fall continues as a bounce on the alternate jump path.
    if (stunned) {
      if (--stunTimer >= 1) {
        animFrame = 21;
        return;
      }
      blinkTimer = 40;
      stunned = false;
      attackReady = true;
      if (stunnedInFall) {
        stunnedInFall = false;
        altPath = true;
        beginJump();
      }
    }
    if (!dying) {
      updatePlayerPhysics();
      // clearTimer counts down from 85 after the boss dies, then stays at 1 while clearFrames
      // plays. A value of -121 ends the level, -1 flips the player, and any other value is shown
      // as the player frame, advancing every second tick.
      if (clearTimer > 0) {
        if (clearTimer > 1) {
          clearTimer--;
        } else {
          byte frame = clearFrames[clearFramePos];
          if (frame == -121) {
            canvas.setScreen(GameCanvas.SCRN_BLANK);
            // Bonus example: 12 coins, 40 seconds left, best combo 5 and 3 lives give 1200 + 200 +
            // 750 = 2150. Add 10000 * (level + 1) when the boss died in a combo of 10 or more.
            GameCanvas.g_levelBonus = coins * 100 + timeLeft * bestCombo
                + lives * 250;
            if (bossKillCombo >= 10) {
              GameCanvas.g_levelBonus += (level + 1) * 10000;
            }
            score += GameCanvas.g_levelBonus;
            saveProgress();
            saveProgress();
            checkHighScore();
            showBackdrop(0);
            canvas.setScreen(GameCanvas.SCRN_LEVELCOMPLETE);
            nextState = GameCanvas.SCRN_LEVELCOMPLETE;
            return;
          }
          if (frame == -1) {
            animFrame = 0;
            clearFramePos++;
            facingRight = !facingRight;
          } else {
            animFrame = (short) frame;
            clearFramePos += frameCounter % 2;
          }
        }
      }
      // A combo of 2 or more starts the banner from X -24. When the combo drops, the banner fades
      // for 50 ticks.
      if (combo > 1) {
        if (!comboActive) {
          comboBannerX = -24;
          comboActive = true;
          comboFading = false;
        }
        comboCount = combo;
        if (easyMode) {
          spawnSpark();
        }
      } else {
        if (comboActive && !comboFading) {
          comboFading = true;
          comboFadeTimer = 50;
          comboActive = false;
        }
        if (comboFading && --comboFadeTimer < 1) {
          comboFading = false;
        }
      }
      if (clearTimer == 0 && !warning) {
        // Each tick adds the 52 ms frame period, and every full 1000 ms takes a second off. The
        // clock stops during the clear sequence and after time runs out.
        clockMs += 52;
        if (clockMs >= 1000) {
          clockMs -= 1000;
          if (--timeLeft < 1) {
            // Running out of time takes 9 energy, the most the player can hold, so it always
            // kills. The time-out sprite then slides in from Y 160.
            takeDamage(9);
            warning = true;
            warningY = 160;
          } else if (timeLeft <= 60 && (timeLeft < 10 || timeLeft % 30 == 0)) {
            timeFlash = 12;
          }
        }
      }
    }
    // Explosion popups live 6 ticks (ages 0..5), then free their entry.
    int j = 8;
    while (--j >= 0) {
      if (popupAge[j] != -1 && ++popupAge[j] >= 6) {
        popupAge[j] = -1;
      }
    }
    checkCollisions();
    // A stun freezes enemies, slots and the attack effect. stepEffect here also consumes the codes
    // that follow the end of the freeze.
    if (!stunned) {
      stepEffect();
      if (!inAnimation) {
        updateEnemies();
        updateSlots();
        animTick++;
      }
    }
  }

  /**
   * Loads the current level and spawns its entities.
   */
  private final void startLevel() {
    // The loading screen is refreshed at each stage with g_loadPercent so that progress is visible
    // while the data is built.
    System.gc();
    GameCanvas.g_loadPercent = -2;
    canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
    byte targetLevel = level;
    entityCount = 0;
    itemCount = 0;
    try {
      GameCanvas.g_loadPercent = 0;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      int pos = 0;
      int n = targetLevel;
      // Each level block in levelData starts with its byte length, counting that length word, so a
      // block spans length / 2 words. For example, a length of 10 covers the header and 4 more
      // words. pos then skips the target block's own length word.
      while (--n >= 0) {
        int skip = (levelData[pos++] - 2) / 2;
        pos += skip;
      }
      pos++;
      GameCanvas.g_loadPercent = 5;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // Map sizes are in 8-px tiles; the world size in pixels is eight times that.
      TileMap.mapWidth = levelData[pos++];
      TileMap.mapHeight = levelData[pos++];
      worldWidth = (short) (TileMap.mapWidth << 3);
      worldHeight = (short) (TileMap.mapHeight << 3);
      TileMap.mapPixelWidth = worldWidth;
      TileMap.mapPixelHeight = worldHeight;
      int len = TileMap.mapWidth * TileMap.mapHeight;
      TileMap.mapCells = null;
      System.gc();
      TileMap.mapCells = new short[15416];
      GameCanvas.g_loadPercent = 5;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // Only the first width * height cells are cleared and then filled.
      int count = len;
      while (--count >= 0) {
        TileMap.mapCells[count] = 0;
      }
      /* run-length decoding: a value <= 0 is followed by a repeat count */
      count = 0;
      while (count < len) {
        short cmd = levelData[pos++];
        if (cmd <= 0) {
          short tile = (short) -cmd;
          short repeat = levelData[pos++];
          while (--repeat >= 0) {
            TileMap.mapCells[count++] = tile;
          }
        } else {
          TileMap.mapCells[count++] = cmd;
        }
      }
      System.gc();
      GameCanvas.g_loadPercent = 40;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/til"));
      // Tile graphics are reread from "/til" at every level start.
      is.readFully(TileMap.tilePixels = new byte[26752]);
      is.close();
      GameCanvas.g_loadPercent = 45;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // Entity and slot arrays are allocated fresh here, before the script below writes into them,
      // so nothing carries over from the previous level.
      loadLevelTables();
      GameCanvas.g_loadPercent = 50;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // "/spr" holds 146 sprites, each with a type, width and height byte. Type 1 stores width *
      // height + 2 data bytes; other types store (width * height + 5) / 2. Each array keeps the
      // three header bytes first, so a 16x16 sprite of another type reads 130 bytes into a
      // 133-byte array.
      TileMap.spriteData = new byte[146][];
      is = new DataInputStream(getClass().getResourceAsStream("/spr"));
      for (int idx = 0; idx < 146; idx++) {
        int type = is.readUnsignedByte();
        int sw = is.readUnsignedByte();
        int sh = is.readUnsignedByte();
        if (type == 1) {
          TileMap.spriteData[idx] = new byte[sw * sh + 5];
          is.readFully(TileMap.spriteData[idx], 3, sw * sh + 2);
        } else {
          TileMap.spriteData[idx] = new byte[sw * sh + 11 >> 1];
          is.readFully(TileMap.spriteData[idx], 3, sw * sh + 5 >> 1);
        }
        TileMap.spriteData[idx][0] = (byte) type;
        TileMap.spriteData[idx][1] = (byte) sw;
        TileMap.spriteData[idx][2] = (byte) sh;
      }
      is.close();
      TileMap.initCaches();
      System.gc();
      GameCanvas.g_loadPercent = 60;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // The script table is read once and kept for later levels.
      if (scriptData == null) {
        is = new DataInputStream(getClass().getResourceAsStream("/mm"));
        scriptData = new short[2758];
        for (int idx = 0; idx < 2758; idx++) {
          scriptData[idx] = is.readShort();
        }
        is.close();
        System.gc();
      }
      pos = 0;
      n = targetLevel;
      while (--n >= 0) {
        // The script uses the same length-prefixed block layout as the tile maps.
        int skip = scriptData[pos++] - 2 >> 1;
        pos += skip;
      }
      pos++;
      short[] args = new short[10];
      bossIndex = -1;
      GameCanvas.g_loadPercent = 70;
      canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
      // Each script command is an id followed by a byte length. Id 1 sets the start point, 2 the
      // time, 3 the background colour, 4 places an object and 255 ends the level. Any other id is
      // skipped by length / 2 words.
      while (true) {
        short cmd = scriptData[pos++];
        short cmdLen = scriptData[pos++];
        if (cmd == 255) {
          System.gc();
          // The end command finishes loading: checkpoints are cleared, entity frames are reset,
          // and startAttempt prepares the first attempt.
          renderer.setViewSize(16, 20);
          GameCanvas.g_loadPercent = 100;
          canvas.setScreen(GameCanvas.SCRN_LEVEL_LOADING);
          checkpointIndex = -1;
          blinkDone = false;
          n = entityCount;
          while (--n >= 0) {
            entityPrevFrame[n] = 0;
            entityAnimFrame[n] = 0;
          }
          startAttempt();
          return;
        }
        if (cmd == 1) {
          startX = scriptData[pos++];
          // The start Y is stored 2 px higher than the script value.
          startY = (short) (scriptData[pos++] - 2);
          startFacing = scriptData[pos++] == 1;
          continue;
        }
        if (cmd == 2) {
          startTime = scriptData[pos++];
          // Easy mode adds 10 seconds per level number, e.g. level 1 gets 20 extra seconds.
          if (easyMode) {
            startTime += (level + 1) * 10;
            if (level == 4) {
              startTime += 25;
            }
          }
          continue;
        }
        if (cmd == 3) {
          // The three 8-bit components are cut to 4 bits and packed as a 12-bit colour into entry
          // 0 of palette 0. For example, 255, 128, 0 becomes 15, 8, 0, giving (15 << 8) + (8 << 4)
          // = 3968.
          int r = scriptData[pos++] >> 4;
          int g = scriptData[pos++] >> 4;
          int b = scriptData[pos++] >> 4;
          TileMap.palettes[0][0] = (short) ((r << 8) + (g << 4) + b);
          continue;
        }
        if (cmd != 4) {
          pos += cmdLen >> 1;
          continue;
        }
        // An object command carries a sub-command and its argument count. The arguments are copied
        // into args, which holds up to 10 values.
        short subCmd = scriptData[pos++];
        short subLen = scriptData[pos++];
        int argOff = 0;
        while (--subLen >= 0) {
          args[argOff++] = scriptData[pos++];
        }
        boolean flag = args[2] == 1;
        switch (subCmd) {
          case 0:
          // Sub-commands 0 and 2 place horizontal patrollers of types 6 and 2, moving between
          // args[0] and args[1] minus the sprite width. If args[2] is set they start at the left
          // end facing right, and args[3] is their top speed. Type 6 keeps its Y so each attempt
          // can restore it.
          case 2: {
            byte idx = entityCount;
            int type = subCmd == 2 ? 2 : 6;
            entityType[idx] = (byte) type;
            if (subCmd == 2) {
              entityY[idx] = (short) (args[4] - 1);
            } else {
              entityY[idx] = (short) (args[4] - 1);
            }
            entityStartX[idx] = args[0];
            entityEndX[idx] = (short) (args[1] - spriteWidth[spriteTypeByType[type]]);
            entityX[idx] = flag ? entityStartX[idx] : entityEndX[idx];
            entityFacingRight[idx] = flag;
            entityPower[idx] = (byte) args[3];
            entityStep[idx] = 0;
            if (type == 6) {
              entityLimitY[idx] = entityY[idx];
            }
            entityCount++;
            continue;
          }
          // Type 7 patrols vertically: args[0] and args[1] are its top and bottom Y, args[4] its
          // X, and args[5] whether it starts moving down.
          case 1: {
            byte idx = entityCount;
            entityType[idx] = 7;
            entityStartX[idx] = args[0];
            entityEndX[idx] = args[1];
            entityFacingRight[idx] = args[2] == 1;
            entityPower[idx] = (byte) args[3];
            entityX[idx] = args[4];
            entityActive[idx] = args[5] == 1;
            entityCount++;
            continue;
          }
          // Types 0, 1, 3, 5 and 4 go through spawnEntity. Its last two arguments become the
          // lifetime and speed of the entity's shots.
          case 3:
            spawnEntity((byte) 0, args[0], args[1], flag, args[3], args[4]);
            continue;
          case 4:
            spawnEntity((byte) 1, args[0], args[1], flag, args[3], args[4]);
            continue;
          case 5:
            spawnEntity((byte) 3, args[0], args[1], flag, args[3], args[4]);
            continue;
          case 6:
            spawnEntity((byte) 5, args[0], args[1], flag, args[3], args[4]);
            // Type 5 replaces the default fire delay with args[5].
            entityLimitY[entityCount - 1] = args[5];
            continue;
          case 7:
            spawnEntity((byte) 4, args[0], args[1], flag, args[3], args[4]);
            continue;
          // The boss patrols between args[0] and args[1] - 50 (its sprite width). hitsToKill is
          // bossHP / 5 rounded up, e.g. 23 HP gives 5 HP per gauge cell.
          case 8: {
            byte idx = entityCount;
            entityType[idx] = 8;
            entityStartX[idx] = args[0];
            entityEndX[idx] = (short) (args[1] - 50);
            entityY[idx] = args[2];
            killBonus = args[4];
            bossHP = args[5];
            bossSpawnCount = args[6] * 2;
            bossFacingRight = args[3] == 1;
            hitsToKill = bossHP / 5;
            if (bossHP % 5 > 0) {
              hitsToKill++;
            }
            bossIndex = idx;
            entityCount = (byte) (idx + 1);
            continue;
          }
          case 9:
          case 10: {
            // Placed pickups take slots from 0 upward; startAttempt fills those slots from these
            // values.
            byte slot = itemCount;
            slotHoldA[slot] = args[0];
            slotHoldB[slot] = args[1];
            slotPlacedLarge[slot] = subCmd == 10;
            slotAnim[slot] = 0;
            slotVelY[slot] = 0;
            itemCount = (byte) (slot + 1);
            continue;
          }
          // Sub-commands 11 and 12 place an extra life (type 10) and a checkpoint (type 9).
          case 11:
            spawnEntity((byte) 10, args[0], args[1], true,
                (short) 0, (short) 0);
            continue;
          case 12:
            spawnEntity((byte) 9, args[0], args[1], true,
                (short) 0, (short) 0);
            continue;
          default:
            continue;
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Adds an entity to the level.
   */
  private final void spawnEntity(byte type, short x, short y,
                                 boolean facingRight, short despawn, short respawn) {
    byte idx = entityCount;
    entityType[idx] = type;
    entityX[idx] = x;
    // The script Y is stored 1 px higher; drawing adds the pixel back.
    entityY[idx] = (short) (y - 1);
    entityFacingRight[idx] = facingRight;
    entityActive[idx] = false;
    entityStartX[idx] = despawn;
    entityEndX[idx] = respawn;
    // entityLimitY holds the fire delay in ticks, compared with entityCounter: 30 for types up to
    // 2, 40 above.
    entityLimitY[idx] = (short) (type <= 2 ? 30 : 40);
    entityCount++;
  }

  /**
   * Starts playing the loaded level.
   */
  private final void resetLevel() {
    playing = true;
    menuEnabled[0] = playing;
    blinkDone = false;
    clearTimer = 0;
    clearFramePos = -1;
    // Coins and the best combo count per level; score and lives carry over.
    bestCombo = 0;
    coins = 0;
    // With blinkTimer at 1 and blinkDone false, the first attempt starts without blinking.
    blinkTimer = 1;
    checkpointIndex = -1;
    placePlayer();
    clampCamera();
    renderer.clearQueue();
    renderer.centerOn(viewX, viewY);
    canvas.setScreen(GameCanvas.SCRN_PLAYING);
    nextState = GameCanvas.SCRN_PLAYING;
  }

  /**
   * Places the player at the start point or at the last checkpoint.
   */
  private final void placePlayer() {
    byte idx = checkpointIndex;
    if (idx > -1) {
      // A checkpoint respawn aligns the 27x24 player box with the right and bottom edges of the
      // 23x22 checkpoint sprite. For example, a checkpoint at (200, 96) puts the player at (196,
      // 94).
      playerX = (short) (entityX[idx] - (27 - spriteWidth[5]));
      playerY = (short) (entityY[idx] - (24 - spriteHeight[5]));
      facingRight = checkpointFacing;
    } else {
      playerX = startX;
      playerY = startY;
      facingRight = startFacing;
    }
    resetSparks();
    dying = false;
    effectActive = false;
    inAnimation = false;
    flashPending = false;
    stunned = false;
    animFrame = 0;
    brakeCount = 0;
    brakeLimit = 0;
    deathTicks = 0;
    crouchTicks = 0;
    energy = 6;
    // Respawns after the first attempt blink for 40 ticks.
    blinkTimer = blinkDone ? (short) 40 : (short) 1;
    canAct = true;
    hitDirection = -1;
    // Pending keys are cleared so no input carries into the new attempt.
    GameCanvas.g_padKey = 0;
    GameCanvas.g_lastGameKey = 0;
    beginWalk(false);
  }

  /**
   * Starts a jump.
   */
  private final void beginJump() {
    falling = false;
    jumping = true;
    running = false;
    walking = false;
    // With pathIndex at -1, the first tick reads entry 0 of the path.
    pathIndex = -1;
    attackReady = true;
  }

  /**
   * Starts a fall.
   */
  private final void beginFall() {
    falling = true;
    jumping = false;
    running = false;
    walking = false;
    pathIndex = -1;
    attackReady = true;
  }

  /**
   * Puts the player on the ground.
   */
  private final void beginWalk(boolean airborne) {
    // In the air, releasing the direction keys keeps the current momentum.
    if (airborne) {
      return;
    }
    // Landing from a fall starts two dust puffs at the feet. A random value in -2..2 delays one of
    // them by its magnitude.
    if (!walking && falling) {
      dustFrameA = 0;
      dustFrameB = 0;
      int delay = rng.nextInt() % 3;
      if (delay >= 0) {
        dustDelayA = 0;
        dustDelayB = delay;
      } else {
        dustDelayA = -delay;
        dustDelayB = 0;
      }
      if (facingRight) {
        dustX = (short) (playerX + 10 - 5);
      } else {
        dustX = (short) (playerX + 27 - 20 - 5);
      }
      dustY = (short) (playerY + 22 - 5);
    }
    // Landing while moving at speed 2 or more against the facing direction starts a skid.
    if (velX != 0) {
      if (facingRight && velX <= -2) {
        facingChanged = true;
      } else if (velX >= 2 && !facingRight) {
        facingChanged = true;
      }
    }
    falling = false;
    jumping = false;
    running = false;
    walking = true;
    altPath = false;
    attackReady = false;
    animFrame = 0;
    // Landing ends the combo, so combos chain only while the player stays airborne.
    endCombo(true);
  }

  /**
   * Accelerates the player in the given direction.
   */
  private final void applyMomentum(boolean airborne, boolean accelerate, int dir) {
    int advance = 1;
    // On the ground, each change of velX by dir waits 3 - |velX| ticks, so from rest the speeds 1,
    // 2, 3 and 4 arrive after waits of 2, 1 and 0 ticks. While falling, the wait 1 - |velX| is
    // never positive, so the speed changes every tick.
    if (accelerate) {
      if (brakeTimer <= 0) {
        velX += dir;
        if (falling) {
          brakeTimer = (short) (1 - (velX < 0 ? -velX : velX));
        } else {
          brakeTimer = (short) (3 - (velX < 0 ? -velX : velX));
        }
      } else {
        brakeTimer--;
        advance = 0;
      }
    }
    // After the key is released, the player coasts for twice the speed in ticks before braking.
    brakeLimit = (short) ((velX < 0 ? -velX : velX) << 1);
    // The running cycle advances only on ticks where the speed may change.
    if (advance != 0 && ++walkFrame >= 8) {
      walkFrame = 0;
    }
    crouchTicks = 0;
    if (!airborne) {
      // A run from standing starts at cycle position 4.
      if (!running) {
        walkFrame = 4;
      }
      falling = false;
      jumping = false;
      running = true;
      walking = false;
      altPath = false;
      attackReady = false;
      if (facingRight && velX < 0) {
        facingChanged = true;
      } else if (velX > 0 && !facingRight) {
        facingChanged = true;
      }
    }
    if (!airborne) {
      // Running frames are 7..14.
      animFrame = (short) (walkFrame + 7);
    }
  }

  /**
   * Updates the player movement, jumps and falls.
   */
  private final void updatePlayerPhysics() {
    facingChanged = false;
    blinkVisible = true;
    canAct = clearTimer == 0;
    // While blinkTimer runs, the player cannot attack and contact does not hurt (canAct false).
    // blinkVisible alternates each tick, which makes renderFrame blink the sprite.
    if (blinkTimer > 0) {
      if (--blinkTimer < 1) {
        blinkDone = true;
      } else {
        blinkVisible = blinkTimer % 2 == 1;
        canAct = false;
      }
    }
    boolean onFloor = true;
    // A jump ends once its path is used up and turns into a fall.
    if (jumping) {
      if (altPath) {
        if (pathIndex >= altJumpPath.length - 1) {
          beginFall();
        }
      } else if (pathIndex >= jumpPath.length - 1) {
        beginFall();
      }
    }
    // Tile ids 1..63 are walls in every direction. Ids 64..76 are platforms, which only the floor
    // tests (bound 77) treat as solid. wallLeft and wallRight probe the column just outside the
    // player's 27-px box; the near variants start 8 px further in, so they probe the column under
    // the box's edge pixel. Each probe covers the two rows above the feet.
    boolean wallLeft = probeWall(playerX, playerY + 24, 0, (short) 64);
    boolean nearWallLeft = probeWall(playerX + 8, playerY + 24, 0, (short) 64);
    boolean wallRight = probeWall(playerX, playerY + 24, 27, (short) 64);
    boolean nearWallRight = probeWall(playerX - 8, playerY + 24, 27, (short) 64);
    // When both near columns are solid, the player stands in a gap and cannot drop through.
    int squeezed = nearWallLeft && nearWallRight ? 1 : 0;
    if (!jumping) {
      // Holding down, which also lowers the hitbox, for 4 ticks over a tile of 64..76 drops
      // through it. The floor test then uses bound 64, and dropThroughDistance ignores the floor
      // for the next 7 px of fall.
      if (walking && squeezed == 0 && crouchTicks >= 4
          && !probeFloor(playerX, playerY + 24, facingRight ? 27 : 0, (short) 64)) {
        onFloor = false;
        dropThroughDistance = 7;
        beginFall();
      } else {
        onFloor = probeFloor(playerX, playerY + 24, facingRight ? 27 : 0, (short) 77);
        if (!onFloor && !falling) {
          beginFall();
        }
      }
    }
    byte key = GameCanvas.g_padKey;
    // Keys are ignored while the clear sequence plays its frames and while canvas.hasEdges() is
    // true.
    if (clearTimer == 1 || canvas.hasEdges()) {
      key = 0;
    }
    // Up starts a jump only from the ground.
    if (!falling && !jumping && key == GameCanvas.PAD_UP) {
      GameCanvas.g_padKey = 0;
      beginJump();
    }
    boolean airborne = falling || jumping;
    // A key toward a wall under the box edge is ignored entirely, so it neither turns nor
    // accelerates the player. Acceleration stops at speed 4.
    if (key == GameCanvas.PAD_LEFT) {
      if (!nearWallLeft) {
        facingRight = false;
        if (!airborne || !nearWallLeft) {
          applyMomentum(airborne, velX > -4, -1);
        }
      }
    } else if (key == GameCanvas.PAD_RIGHT) {
      if (!nearWallRight) {
        facingRight = true;
        if (!airborne || !nearWallRight) {
          applyMomentum(airborne, velX < 4, 1);
        }
      }
    } else {
      beginWalk(airborne);
    }
    // On the ground with no key held, the player slides on frame 5. After brakeLimit ticks the
    // speed drops by one, with the waits between drops set by 3 - |velX|. From speed 4, the drops
    // are separated by 0, 1 and 2 waiting ticks.
    if (walking) {
      if (velX != 0) {
        animFrame = 5;
        brakeCount++;
      }
      if (brakeCount >= brakeLimit && velX != 0) {
        if (brakeTimer <= 0) {
          if (velX < 0) {
            velX++;
          } else {
            velX--;
          }
          brakeTimer += 3 - (velX < 0 ? -velX : velX);
        } else {
          brakeTimer--;
        }
      }
    }
    int stopped = 0;
    // The world's left edge stops a left-facing player; playerX is clamped at 0 in any case.
    if (playerX <= 0) {
      playerX = 0;
      if (!facingRight) {
        velX = 0;
        stopped = 1;
      }
    } else if (velX <= 0) {
      if (nearWallLeft && facingRight && airborne) {
        velX = 0;
      } else if (wallLeft) {
        if (facingRight && airborne) {
          velX = 0;
        } else {
          int gap = -(playerX % 8);
          if (gap == 0) {
            velX = 0;
            stopped = 1;
          } else if (velX < gap) {
            velX = 0;
            playerX += gap;
            stopped = 1;
          }
        }
      }
    }
    if (playerX + 27 >= worldWidth) {
      playerX = (short) (worldWidth - 27);
      if (facingRight) {
        velX = 0;
        stopped = 1;
      }
    } else if (velX >= 0) {
      if (nearWallRight && !facingRight && airborne) {
        velX = 0;
      } else if (wallRight) {
        if (!facingRight && airborne) {
          velX = 0;
        } else {
          // The right wall works the same way. For example, a right edge at 45 leaves 3 px to the
          // boundary, so velX 4 moves only 3 and stops.
          int rem = (playerX + 27) % 8;
          if (rem == 0) {
            velX = 0;
            stopped = 1;
          } else {
            int gap = 8 - rem;
            if (velX > gap) {
              velX = 0;
              playerX += gap;
              stopped = 1;
            }
          }
        }
      }
    }
    if (!facingRight && nearWallLeft && velX < 0) {
      if (wallLeft) {
        velX = 0;
        if (!airborne) {
          animFrame = 0;
        }
      }
    } else if (facingRight && nearWallRight && velX > 0 && wallRight) {
      velX = 0;
      if (!airborne) {
        animFrame = 0;
      }
    }
    // A grounded stop at a world edge or a wall also restores the standing frame.
    if (stopped != 0 && !airborne) {
      animFrame = 0;
      velX = 0;
    }
    // A velX of 0 resets the acceleration and braking counters so the next run starts fresh.
    if (velX == 0) {
      brakeTimer = 0;
      brakeCount = 0;
      brakeLimit = 0;
    } else {
      playerX += velX;
      if (walking) {
        facingChanged = true;
      }
    }
    // The skid starts at the leading foot: 12 px inside the right edge, or 2 px left of the left
    // edge, and 6 px above the feet. A skid that is already running is not restarted.
    if (facingChanged) {
      skidRight = velX > 0;
      int edgeX = playerX + (skidRight ? 27 : 0);
      int footY = playerY + 24;
      if (skidRight) {
        skidX = edgeX - 12;
      } else {
        skidX = edgeX - 2;
      }
      skidY = footY + 2 - 8;
      if (skidTimer == -1) {
        skidTimer = 0;
        skidPhase = 2;
      }
    }
    int stepY = 0;
    // Path entries are upward pixel steps per tick. A negative entry is a marker read before that
    // tick's step: -122 re-arms attacks, and any other value sets the player frame to its
    // magnitude.
    if (jumping) {
      pathIndex++;
      short step;
      if (altPath) {
        step = altJumpPath[pathIndex];
        if (step < 0) {
          if (step == -122) {
            attackReady = true;
          } else {
            animFrame = (short) -step;
          }
          step = altJumpPath[++pathIndex];
        }
      } else {
        step = jumpPath[pathIndex];
        if (step < 0) {
          if (step == -122) {
            attackReady = true;
          } else {
            animFrame = (short) -step;
          }
          step = jumpPath[++pathIndex];
        }
      }
      stepY = -step;
      velY = (short) -step;
      // When rising 8 px or more per tick, the ceiling is probed one row higher. If the step would
      // pass the tile boundary above, the player moves to the boundary and starts falling; for
      // example, playerY 37 with a step of -6 stops at 32. Already on the boundary, the fall
      // starts at once. Both exits return before the vertical move and the crouch handling below.
      if (probeCeiling(playerX, playerY + (stepY <= -8 ? -8 : 0), facingRight ? 27 : 0)) {
        int gap = -(playerY % 8);
        if (gap == 0) {
          beginFall();
          return;
        }
        if (stepY < gap) {
          beginFall();
          playerY += gap;
          return;
        }
      }
    }
    if (falling) {
      short step;
      if (altPath) {
        // The fall index stops at the last entry, which then repeats as the terminal fall speed.
        if (pathIndex < altFallPath.length - 1) {
          pathIndex++;
        }
        step = altFallPath[pathIndex];
        if (step < 0) {
          animFrame = (short) -step;
          step = altFallPath[++pathIndex];
        }
      } else {
        if (pathIndex < fallPath.length - 1) {
          pathIndex++;
        }
        step = fallPath[pathIndex];
        if (step < 0) {
          animFrame = (short) -step;
          step = fallPath[++pathIndex];
        }
      }
      stepY = step;
      velY = step;
    }
    // Crouching (frame 6) lowers the player's hitbox in checkCollisions and counts toward a
    // drop-through.
    if (walking && key == GameCanvas.PAD_DOWN) {
      crouchTicks++;
      animFrame = 6;
    } else {
      crouchTicks = 0;
    }
    if (falling) {
      if (dropThroughDistance > 0) {
        // After a drop-through the floor is ignored until the fall has covered dropThroughDistance
        // pixels.
        dropThroughDistance -= stepY;
      } else if (onFloor) {
        // Landing snaps the feet onto the tile boundary. For example, feet at 101 leave 3 px: a
        // fall step of 6 moves only 3 and lands, while a step of 3 or less keeps falling this tick
        // and lands on the next.
        dropThroughDistance = 0;
        int rem = (playerY + 24) % 8;
        if (rem == 0) {
          beginWalk(false);
          stepY = 0;
        } else {
          int gap = 8 - rem;
          if (stepY > gap) {
            beginWalk(false);
            stepY = gap;
          }
        }
      }
    } else {
      dropThroughDistance = 0;
    }
    playerY += stepY;
  }

  /**
   * Ends the current combo.
   */
  private final void endCombo(boolean unused) {
    // The level's best combo is kept for the bonus before the combo state resets. Setting
    // hitStreak to 0 also returns attacks to the weakest sequence.
    if (combo > bestCombo) {
      bestCombo = combo;
    }
    combo = 0;
    sparkTimer = 0;
    hitStreak = 0;
    comboLatched = false;
    lastHitIndex = -1;
  }

  /**
   * Returns whether a world pixel is inside a solid tile.
   */
  private final boolean isSolidAt(int px, int py) {
    // Pixels outside the map are never solid. Tiles 1..76 are solid, including platforms, so
    // dropped items and shots land on platforms.
    int row = py >> 3;
    if (row < 0) {
      return false;
    }
    if (row >= TileMap.mapHeight) {
      return false;
    }
    int mapW = TileMap.mapWidth;
    int col = px >> 3;
    if (col >= 0 && col < mapW) {
      short tile = TileMap.mapCells[col + row * mapW];
      return tile > 0 && tile < 77;
    }
    return false;
  }

  /**
   * Checks the tile row above the given position.
   */
  private final boolean probeCeiling(int px, int py, int side) {
    // On a row boundary the row above is tested; otherwise the row containing py. Above the map
    // counts as ceiling and below it as open. Only tiles 1..63 block, so the player can jump up
    // through platforms.
    int row = py >> 3;
    if (py % 8 == 0) {
      row--;
    }
    if (row < 0) {
      return true;
    }
    if (row >= TileMap.mapHeight) {
      return false;
    }
    // The first column tested contains the box's edge pixel on the given side, and the second lies
    // one column further in, covering 16 of the player's 27 px.
    int col = px + side >> 3;
    int step;
    if (side > 0) {
      if ((px + side) % 8 > 0) {
        col++;
      }
      step = -1;
    } else {
      col--;
      step = 1;
    }
    int mapW = TileMap.mapWidth;
    short[] tm = TileMap.mapCells;
    int first = col + step;
    // The second column is skipped when the first lies outside the map.
    if (first >= 0 && first < mapW) {
      int idx = first + row * mapW;
      short tile = tm[idx];
      if (tile > 0 && tile < 64) {
        return true;
      }
      int second = first + step;
      if (second >= 0 && second < mapW) {
        short tile2 = tm[idx + step];
        return tile2 > 0 && tile2 < 64;
      }
      return false;
    }
    return false;
  }

  /**
   * Checks the tile row below the given position.
   */
  private final boolean probeFloor(int px, int py, int side, short limit) {
    // When py is on a boundary, the row starting at py is tested; otherwise the next row down.
    // Below the map counts as floor and above it as open. limit decides whether platforms count.
    int row = py >> 3;
    if (py % 8 > 0) {
      row++;
    }
    if (row < 0) {
      return false;
    }
    if (row >= TileMap.mapHeight) {
      return true;
    }
    int mapW = TileMap.mapWidth;
    short[] tm = TileMap.mapCells;
    int col = px + side >> 3;
    int step;
    if (side > 0) {
      if ((px + side) % 8 > 0) {
        col++;
      }
      step = -1;
    } else {
      col--;
      step = 1;
    }
    // Both columns are tested independently, so a solid inner column still counts when the edge
    // column lies outside the map.
    int idx = col + row * mapW + step;
    int first = col + step;
    if (first >= 0 && first < mapW) {
      short tile = tm[idx];
      if (tile > 0 && tile < limit) {
        return true;
      }
    }
    int idx2 = idx + step;
    int second = first + step;
    if (second >= 0 && second < mapW) {
      short tile = tm[idx2];
      if (tile > 0 && tile < limit) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the tile column beside the given position.
   */
  private final boolean probeWall(int px, int py, int side, short limit) {
    int mapW = TileMap.mapWidth;
    // For side 0 the column left of px is tested; for a positive side, the first column at or
    // beyond px + side. The rows tested are the one ending at py and the one above it.
    int col = px + side >> 3;
    if (side > 0) {
      if ((px + side) % 8 > 0) {
        col++;
      }
    } else {
      col--;
    }
    if (col >= 0 && col < mapW) {
      int row = (py >> 3) - 1;
      if (py % 8 > 0) {
        row++;
      }
      if (row >= 0 && row < TileMap.mapHeight) {
        short[] tm = TileMap.mapCells;
        int idx = col + row * mapW;
        short tile = tm[idx];
        if (tile > 0 && tile < limit) {
          return true;
        }
        if (--row < 0) {
          return false;
        }
        short above = tm[idx - mapW];
        return above > 0 && above < limit;
      }
      // A row outside the map counts as wall while the column is inside it. A column outside the
      // map never does, since the physics code handles the world edges itself.
      return true;
    }
    return false;
  }

  /**
   * Moves the camera so that the player stays inside the margins.
   */
  private final void clampCamera() {
    // The camera holds still while the player dies.
    if (dying) {
      return;
    }
    int l = viewX;
    int r = l + 128;
    int t = viewY;
    int b = t + 160;
    // The current view is first pulled back inside the world, e.g. a view at X -5 is treated as
    // 0..128.
    if (l < 0) {
      l = 0;
      r = 128;
    } else if (r > worldWidth) {
      r = worldWidth;
      l = worldWidth - 128;
    }
    if (t < 0) {
      t = 0;
      b = 160;
    } else if (b > worldHeight) {
      b = worldHeight;
      t = worldHeight - 160;
    }
    // The 128x160 view follows only once the player leaves the camera margins. The view never
    // leaves the world.
    int left = l + GameCanvas.cameraMarginLeft;
    int right = r - GameCanvas.cameraMarginRight;
    int top = t + GameCanvas.cameraMarginTop;
    int bottom = b - GameCanvas.cameraMarginBottom;
    short pX = playerX;
    short pY = playerY;
    if (pX >= left && pX <= right && pY >= top && pY <= bottom) {
      return;
    }
    int newX;
    // When the player leaves a margin, the view moves just far enough for the player to sit on
    // that margin, clamped to the world. For example, with cameraMarginLeft 40, a player at X 100
    // who is left of the margin puts viewX at 60.
    if (pX < left) {
      newX = pX - GameCanvas.cameraMarginLeft;
      if (newX < 0) {
        newX = 0;
      }
    } else if (pX > right) {
      newX = pX - (128 - GameCanvas.cameraMarginRight);
      int over = newX + 128 - worldWidth;
      if (over > 0) {
        newX -= over;
      }
    } else {
      newX = viewX;
    }
    int newY;
    if (pY < top) {
      newY = pY - GameCanvas.cameraMarginTop;
      if (newY < 0) {
        newY = 0;
      }
    } else if (pY > bottom) {
      newY = pY - (160 - GameCanvas.cameraMarginBottom);
      int over = newY + 160 - worldHeight;
      if (over > 0) {
        newY -= over;
      }
    } else {
      newY = viewY;
    }
    viewX = (short) newX;
    viewY = (short) newY;
    viewRight = (short) (viewX + 128);
    viewBottom = (short) (viewY + 160);
  }

  /**
   * Resets the level state for a new attempt.
   */
  private final void startAttempt() {
    // Per-attempt state resets here. Entities keep their placed positions, but their health,
    // timers and flags are restored below.
    timeLeft = startTime;
    clockMs = 0;
    timeFlash = 0;
    coinFlashTimer = 0;
    lifeFlashTimer = 0;
    dustFrameA = -1;
    dustFrameB = -1;
    skidTimer = -1;
    canvas.resetEdges();
    comboActive = false;
    comboFading = false;
    showBanner = true;
    bannerY = 15;
    bannerActive = true;
    bannerPhase = 0;
    bannerState = 0;
    warning = false;
    angry = false;
    enemyNear = false;
    attackPatternCount = 3;
    attackPattern = -1;
    samePosCount = 0;
    ambushTimer = 50;
    lastPosX = -1;
    // Each slot-pool cursor starts at its pool: pickups at 0, energy drops after 37, projectiles
    // after 25.
    spawnCursor = 0;
    energyCursor = 37;
    projectileCursor = 25;
    popupCursor = 0;
    largePickupFrame = 0;
    pickupFrame = 0;
    int n = entityCount;
    while (--n >= 0) {
      // Removed entities (type -1), such as a collected extra life that flew off, never return.
      byte t = entityType[n];
      if (t == -1) {
        continue;
      }
      entityBaseType[n] = spriteTypeByType[t];
      entityStunned[n] = false;
      entityAlerted[n] = false;
      entityWait[n] = 0;
      entityHits[n] = 0;
      entityTimer[n] = 0;
      entityCooldown[n] = 0;
      entityCounter[n] = 0;
      entitySprite[n] = 1;
      entitySavedFrame[n] = -1;
      // Hit points: 2 for type 2, 5 for types 3..5, the script value for the boss, and 3 for the
      // rest.
      short hp = 3;
      if (t == 2) {
        hp = 2;
      } else if (t >= 3 && t <= 5) {
        hp = 5;
      } else if (t == 8) {
        hp = bossHP;
        entityFacingRight[n] = bossFacingRight;
        if (entityFacingRight[n]) {
          entityX[n] = entityStartX[n];
        } else {
          entityX[n] = entityEndX[n];
        }
      }
      entityHp[n] = hp;
      // Shooters and type 1 start idle; entityActive is their firing state.
      if (t == 0 || t == 1 || t == 3 || t == 4 || t == 5) {
        entityActive[n] = false;
      }
      // Type 7 starts at the top or bottom of its range, depending on its direction flag.
      if (t == 7) {
        entityStep[n] = 0;
        entityY[n] = entityActive[n] ? entityStartX[n] : entityEndX[n];
      } else if (t == 6) {
        entityY[n] = entityLimitY[n];
      } else if (t == 9) {
        continue;
      }
      entityPrevFrame[n] = 0;
      entityAnimFrame[n] = 0;
    }
    for (int i = 0; i < 46; i++) {
      slotState[i] = 0;
    }
    for (int i = 0; i < 8; i++) {
      popupAge[i] = -1;
    }
    // Placed pickups are rebuilt in slots 0..itemCount-1 as resting items with staggered animation
    // phases. Dropped pickups then use the slots after them first.
    spawnCursor = itemCount;
    for (int i = 0; i < spawnCursor; i++) {
      slotState[i] = 1;
      slotPosX[i] = toFixed(slotHoldA[i]);
      slotPosY[i] = toFixed(slotHoldB[i]);
      slotLarge[i] = slotPlacedLarge[i];
      if (slotLarge[i]) {
        slotAnim[i] = largePickupFrame;
        largePickupFrame = (byte) ((largePickupFrame + 1) % 4);
      } else {
        slotAnim[i] = pickupFrame;
        pickupFrame = (byte) ((pickupFrame + 1) % 4);
      }
    }
    placePlayer();
  }

  /**
   * Handles collisions of the player with slots and entities.
   */
  private final void checkCollisions() {
    // The player's hitbox is 17 px wide, starting 5 px in when facing right and 4 px in when
    // facing left. Standing, it spans Y+5..Y+24; crouching, Y+7..Y+23.
    int left = playerX;
    int top = playerY;
    int centerX = playerX + 13;
    int centerY = playerY + 12;
    if (facingRight) {
      left += 5;
    } else {
      left += 4;
    }
    int right = left + 17;
    int bottom;
    if (animFrame == 6) {
      top += 7;
      bottom = top + 17 - 1;
    } else {
      top += 5;
      bottom = top + 19;
    }
    int i = 46;
    // The loops stop once energy reaches 0, so a dying player takes no further hits.
    while (--i >= 0 && energy > 0) {
      byte state = slotState[i];
      // Empty slots, collected coins, rising energy and explosions never collide. States 2, 3 and
      // 11 count only once their slotFrame passes 10.
      if (state != 0 && state != 4 && state != 13 && state != 23
          && (state != 3 && state != 2 && state != 11 || slotFrame[i] > 10)) {
        int type;
        // Hitbox table entries: projectiles use entry 4, energy entry 9, and pickups 7, or 8 when
        // large.
        if (state > 14) {
          type = 4;
        } else if (state > 5) {
          type = 9;
        } else {
          type = slotLarge[i] ? 8 : 7;
        }
        int hx = toPixel(slotPosX[i]) + hitboxInsetX[type];
        int hy = toPixel(slotPosY[i]) + hitboxInsetY[type];
        int hw = hx + hitboxWidth[type];
        int hh = hy + hitboxHeight[type];
        if (left < hw && top < hh && right > hx && bottom > hy) {
          int midX = hx + (hw - hx >> 1);
          int midY = hy + (hh - hy >> 1);
          // States 21 and 22 are shots, 11 and 12 are energy, and 1 to 3 are pickups.
          if (state != 21 && state != 22) {
            if (state != 12 && state != 11) {
              // A pickup already flying toward the player is collected on touch: 1 coin, or 10 for
              // a large one.
              if (state == 3) {
                slotState[i] = 4;
                coins += slotLarge[i] ? 10 : 1;
                coinFlashTimer = 12;
                coinFlashColor = 118;
                slotAnim[i] = -1;
                continue;
              }
              if (state != 2 && state != 1) {
                continue;
              }
              // A resting or falling pickup that is touched is not taken at once; it starts homing
              // toward the player from heading 128.
              slotState[i] = 3;
              slotHeading[i] = 128;
              slotAnim[i] = 0;
              slotFrame[i] = 0;
              continue;
            }
            // Touching energy restores one unit, up to 9.
            slotState[i] = 13;
            if (energy < 9) {
              energy++;
            }
            slotAnim[i] = 1;
            slotVelY[i] = -1;
            continue;
          }
          if (clearTimer > 0) {
            continue;
          }
          // Any shot that touches the player explodes; whether it hurts depends on the stomp test
          // below.
          explodeSlot(i);
          boolean hurt = canAct;
          // A shot counts as stomped, doing no harm, when the player is airborne with the centre
          // no more than 4 px below the shot's middle and the shot lies ahead on the facing side
          // (beyond centreX - 6 when facing right).
          if ((falling || jumping) && centerY - 4 <= midY) {
            if (facingRight) {
              if (centerX - 6 < midX) {
                hurt = false;
              }
            } else if (centerX + 6 > midX) {
              hurt = false;
            }
          }
          if (hurt) {
            takeDamage(1);
            continue;
          }
          if (!falling && !jumping) {
            continue;
          }
          // comboLatched makes a run of stomps raise hitStreak only once, until an entity hit
          // clears the latch.
          if (!comboLatched) {
            if (hitStreak < 10) {
              hitStreak++;
            }
            comboLatched = true;
          }
          // When falling with horizontal speed, the velocity picks the hit direction; otherwise
          // the offset from the target does. angleTo then measures from the vertical: below 10
          // counts as from above (2), above 39 as sideways (1), and anything between as diagonal
          // (0).
          int deltaY = velY;
          if (deltaY > 0) {
            deltaY = -deltaY;
          }
          int deltaX = velX;
          if (deltaX == 0 || velY <= 0) {
            deltaX = centerX - midX;
            deltaY = centerY - midY;
          }
          if (deltaX < 0) {
            deltaX = -deltaX;
          }
          short angle = angleTo(0, 0, deltaX, deltaY);
          int dir;
          if (angle < 10) {
            dir = 2;
          } else if (angle > 39) {
            dir = 1;
          } else {
            dir = 0;
          }
          hitDirection = dir;
          // Stomps always play sequence 0 and, in easy mode, cost no coin.
          registerHit(0, true);
          if (falling || jumping) {
            altPath = true;
            beginJump();
          }
          // Stomp score is 50 per combo step, counted after registerHit has raised the combo, e.g.
          // 150 on the third hit.
          score += 50 * combo;
        }
      }
    }
    int n = entityCount;
    while (--n >= 0 && energy > 0) {
      byte type = entityType[n];
      byte sprite = entityBaseType[n];
      if (type != -1 && sprite != -1) {
        // An entity that was just hit ignores contact for 7 ticks.
        if (entityCooldown[n] > 0) {
          entityCooldown[n]--;
          continue;
        }
        short ex = entityX[n];
        short ey = entityY[n];
        boolean bossBody = false;
        int bossHead = 0;
        int hx;
        // For a left-facing entity the hitbox inset is measured from the right. For example,
        // sprite type 1 (26 wide, box 16 with inset 2) gets its box at ex + 8.
        if (entityFacingRight[n]) {
          hx = ex + hitboxInsetX[sprite];
        } else {
          hx = ex + (spriteWidth[sprite] - (hitboxWidth[sprite] + hitboxInsetX[sprite]));
        }
        int hw = hx + hitboxWidth[sprite];
        int hy = ey + hitboxInsetY[sprite];
        int hh;
        if (sprite == 3 && entityAnimFrame[n] == 0) {
          hy += 5;
          hh = hy + (hitboxHeight[sprite] - 5);
        } else if (sprite == 2 && entityAnimFrame[n] == 5) {
          hh = hy + 14;
        } else {
          hh = hy + hitboxHeight[sprite];
        }
        // When the boss's main box misses, a 19x5 head box at Y+7 is tried; touching it sets
        // bossHead.
        if (left >= hw || top >= hh || right <= hx || bottom <= hy) {
          if (type != 8) {
            continue;
          }
          if (entityFacingRight[n]) {
            hx = ex + 24;
          } else {
            hx = ex + 7;
          }
          hw = hx + 19;
          hy = ey + 7;
          hh = hy + 5;
          if (left >= hw || top >= hh || right <= hx || bottom <= hy) {
            continue;
          }
          bossHead = 1;
        }
        // The boss's inner 8x31 body box at Y+13 hurts the player on contact while canAct is true.
        if (type == 8) {
          bossBody = canAct;
          if (entityFacingRight[n]) {
            hx = ex + 15;
          } else {
            hx = ex + 27;
          }
          hw = hx + 8;
          hy = ey + 13;
          hh = hy + 31;
          if (left >= hw || top >= hh || right <= hx || bottom <= hy) {
            bossBody = false;
          }
        }
        int midX = hx + (hw - hx >> 1);
        int midY = hy + (hh - hy >> 1);
        switch (type) {
          case 9:
            // The first touch of a checkpoint lights it and unlights the previous one. Its
            // position and the player's facing are used for later respawns.
            if (entityPrevFrame[n] == 0) {
              if (checkpointIndex != -1) {
                entityPrevFrame[checkpointIndex] = 0;
              }
              entityPrevFrame[n] = 1;
              checkpointFacing = facingRight;
              checkpointIndex = (byte) n;
            }
            continue;
          case 10:
            // An extra life can be taken once: it adds a life and sets energy to the maximum of 9,
            // and the item then rises off screen.
            if (entityActive[n]) {
              continue;
            }
            lifeFlashTimer = 12;
            lifeFlashColor = 118;
            lives++;
            energy = 9;
            entityActive[n] = true;
            entityPower[n] = 0;
            continue;
          default: {
            if (clearTimer > 0 || entityHp[n] < 1) {
              continue;
            }
            // Contact is an attack only while airborne with attacks armed and clear of the boss
            // body. A grounded contact matters only against an alerted entity or the boss body,
            // and then hurts whenever the player can act.
            int attacking = !falling && !jumping || !attackReady || bossBody ? 0 : 1;
            boolean hurt = bossBody;
            if (attacking == 0) {
              if (!bossBody && !entityAlerted[n]) {
                continue;
              }
              hurt = canAct;
            }
            int deltaY = velY;
            if (deltaY > 0) {
              deltaY = -deltaY;
            }
            int deltaX = velX;
            if (deltaX == 0 || velY <= 0) {
              deltaX = centerX - (ex + (spriteWidth[sprite] >> 1));
              deltaY = centerY - (ey + (spriteHeight[sprite] >> 1));
            }
            if (deltaX < 0) {
              deltaX = -deltaX;
            }
            short angle = angleTo(0, 0, deltaX, deltaY);
            int dir;
            if (angle < 10) {
              dir = 2;
            } else if (angle > 39) {
              dir = 1;
            } else {
              dir = 0;
            }
            int overlapX;
            if (deltaX < 0) {
              overlapX = right - hx;
            } else if (deltaX > 0) {
              overlapX = hw - left;
            } else {
              overlapX = 0;
            }
            int overlapY = hh - top;
            int behind = 0;
            // For types 6 and 7, the player counts as behind when both face the same way and the
            // player is past the entity's middle, or when they face each other and the entity's
            // middle is more than 4 px below the player's centre.
            if (type == 6 || type == 7) {
              if (facingRight == entityFacingRight[n]) {
                if (entityFacingRight[n]) {
                  if (centerX > midX) {
                    behind = 1;
                  }
                } else if (centerX < midX) {
                  behind = 1;
                }
              } else if (midY - 4 > centerY) {
                behind = 1;
              }
            }
            // While the player cannot act, such contact from behind scores no attack.
            if (!canAct) {
              if (behind != 0) {
                attacking = 0;
              }
            } else if (type == 8) {
              // Touching the boss head from behind while facing the same way counts as touching
              // its body, when the player's near edge lies within 12 px of the head's far end.
              if (bossHead != 0 && facingRight == entityFacingRight[n]) {
                if (facingRight) {
                  if (ex + 24 + 19 - playerX <= 12) {
                    bossBody = canAct;
                  }
                } else if (playerX + 27 - (ex + 7) <= 12) {
                  bossBody = canAct;
                }
              }
            } else {
              // Other entities hurt a player who hits them from below: while jumping, when this
              // tick's rise caused the overlap, or when not jumping, with the centre below the
              // box. The player is also hurt when the centre passes into the far sixth of the box,
              // e.g. the last 3 px of an 18-px box.
              if (jumping) {
                if (overlapY > 0 && overlapY + velY <= 0) {
                  hurt = true;
                }
              } else if (centerY > hh) {
                hurt = true;
              }
              int edge = (hw - hx) / 6;
              if (facingRight) {
                if (centerX > hw - edge) {
                  hurt = true;
                }
              } else if (centerX < hx + edge) {
                hurt = true;
              }
            }
            // Landing on a type 6 or 7 from above with less than 5 px of overlap never hurts.
            if (hurt && (type == 6 || type == 7) && overlapY < 5 && velY >= 0
                && (falling || jumping)) {
              hurt = false;
            }
            if (!hurt && !bossBody) {
              if (attacking != 0) {
                // Each hit on the boss raises hitStreak. Other entities raise it only when the hit
                // entity differs from the last one hit.
                hitDirection = dir;
                if (type == 8) {
                  if (hitStreak < 10) {
                    hitStreak++;
                  }
                  lastHitIndex = n;
                } else {
                  comboLatched = false;
                  if (lastHitIndex != n) {
                    if (hitStreak < 10) {
                      hitStreak++;
                    }
                    lastHitIndex = n;
                  }
                }
                registerHit(hitStreak, false);
                entitySavedFrame[n] = entityAnimFrame[n];
                entityAnimFrame[n] = hitFrame[sprite];
                entityFlashTimer[n] = (byte) (sprite == 3 ? 3 : 6);
                entitySprite[n] = 2;
                // Damage is hitStreak + 1, or 12 at the maximum streak of 10. For example, streak
                // 3 deals 4 damage and kills a 3-HP entity.
                if (hitStreak <= 9) {
                  entityHp[n] -= hitStreak + 1;
                } else {
                  entityHp[n] -= 12;
                }
                if (entityHp[n] < 1) {
                  // Killing the boss adds its bonus and starts the 85-tick clear countdown. A
                  // combo of 10 or more starts the clear animation at frame 6.
                  if (type == 8) {
                    score += killBonus;
                    clearTimer = 85;
                    bossKillCombo = combo;
                    clearFramePos = bossKillCombo >= 10 ? 6 : 0;
                    bossDeathTimer = 40;
                    continue;
                  }
                  // Kill score is the type's table value times the combo, e.g. type 3 at combo 4
                  // gives 400.
                  score += killScoreTable[type] * combo;
                  continue;
                }
                entityCooldown[n] = 7;
              }
              continue;
            }
            // Any other contact costs 1 energy, or 3 from the boss.
            takeDamage(type == 8 ? 3 : 1);
            continue;
          }
        }
      }
    }
  }

  /**
   * Turns a slot into an explosion.
   */
  private final void explodeSlot(int index) {
    // The explosion shows anim 5 and 6 before updateSlots frees the slot.
    slotState[index] = 23;
    slotAnim[index] = 5;
  }

  /**
   * Takes energy from the player and scatters it as pickups.
   */
  private final void takeDamage(int count) {
    // The loss is capped at the energy left, so energy never goes below 0.
    if (energy < count) {
      count = energy;
    }
    energy -= count;
    int px = toFixed(playerX + 5);
    int py = toFixed(playerY + 5);
    int vx;
    // Scattered energy flies sideways. Standing still gives a random -3..3, with 0 turned into one
    // unit against the facing direction. Moving keeps or reverses velX at random, with one more
    // unit of speed.
    if (velX == 0) {
      vx = rng.nextInt() % 4;
      if (vx == 0 && frameCounter % 1 == 0) {
        vx += facingRight ? -1 : 1;
      }
    } else if (rng.nextInt() % 2 == 0) {
      vx = velX;
      if (vx > 0) {
        vx++;
      } else {
        vx--;
      }
    } else {
      vx = -velX;
      if (vx < 0) {
        vx++;
      } else {
        vx--;
      }
    }
    short frame = 0;
    int tries = 9;
    // Lost units are scattered into energy slots 38..45, then 37, wrapping around; all units share
    // at most 9 slot checks, and a unit that finds no free slot is lost. Each unit's speed is vx
    // plus a random -3..3, clamped to -3..3.
    int slot = energyCursor;
    while (--count >= 0) {
      int free = -1;
      while (--tries >= 0) {
        if (++slot >= 46) {
          slot = 37;
        }
        if (slotState[slot] == 0) {
          free = slot;
          break;
        }
      }
      energyCursor = (byte) slot;
      if (free == -1) {
        break;
      }
      int speed = vx + rng.nextInt() % 4;
      if (speed < -3) {
        speed = -3;
      } else if (speed > 3) {
        speed = 3;
      }
      slotFrame[free] = frame;
      slotVelX[free] = (short) speed;
      slotVelY[free] = 6;
      slotSpeed[free] = 4;
      slotPosX[free] = px;
      slotPosY[free] = py;
      slotState[free] = 11;
      int anim = rng.nextInt() & 3;
      if (anim < 0) {
        anim = -anim;
      }
      slotAnim[free] = (byte) anim;
      slotTimer[free] = 0;
      // Ages of 0, -2, -4 ... stagger when each unit becomes touchable.
      frame -= 2;
    }
    // Losing the last energy costs a life and starts the death: 10 frozen ticks, then a hop with
    // velY -6 away from the facing side.
    if (energy < 1) {
      blinkVisible = true;
      lifeFlashTimer = 12;
      lifeFlashColor = 128;
      lives--;
      brakeTimer = 10;
      deathTicks = 0;
      dying = true;
      velX = (short) (facingRight ? -1 : 1);
      velY = -6;
    } else {
      // Otherwise the player is stunned for 8 ticks and the combo ends.
      canAct = false;
      stunned = true;
      stunTimer = 8;
      stunnedInFall = falling;
      endCombo(true);
    }
    animFrame = 21;
  }

  /**
   * Counts a hit and starts the attack effect sequence.
   */
  private final void registerHit(int streakLevel, boolean collected) {
    combo++;
    // Each hit spends one coin, except a stomp in easy mode, and the counter flashes when the
    // coins run out. With no coins the streak resets, so the weakest sequence plays and damage
    // falls to 1.
    if (coins > 0) {
      if ((!collected || !easyMode) && --coins < 1) {
        coinFlashTimer = 12;
        coinFlashColor = 128;
      }
    } else {
      hitStreak = 0;
      streakLevel = 0;
    }
    effectActive = true;
    inAnimation = true;
    effectFlipped = facingRight;
    attackStreak = streakLevel;
    // attackStarts has 11 entries, matching streaks 0..10.
    attackCodePos = attackStarts[streakLevel];
    // The overlay offset depends on the hit direction and is mirrored across the 27-px player. For
    // example, a sideways hit while facing right places it at playerX + 8, playerY + 5.
    int offX;
    int offY;
    if (hitDirection == 1) {
      offX = 24;
      offY = 18;
    } else if (hitDirection == 0) {
      offX = 20;
      offY = 22;
    } else {
      offX = 12;
      offY = 23;
    }
    offX -= 16;
    if (facingRight) {
      effectX = (short) (playerX + offX);
    } else {
      effectX = (short) (playerX + (27 - offX));
    }
    effectY = (short) (playerY + offY - 13);
    // A hit while falling turns into a bounce on the alternate jump path.
    if (falling) {
      altPath = true;
      beginJump();
    }
  }

  /**
   * Advances the attack effect sequence by one step.
   */
  private final void stepEffect() {
    int push = 0;
    if (!effectActive) {
      return;
    }
    // Negative codes are markers. -121 ends the effect; -123 ends the freeze and asks for a player
    // flash when the streak is above 0. -124 and -126 push the player and overlay by 2 or 1 steps
    // and show the other attack frame; -125 switches the victim to draw mode 2. Any marker other
    // than -121 is followed by a frame code read in the same call.
    byte code = attackCodes[attackCodePos++];
    if (code == -121) {
      effectActive = false;
      inAnimation = false;
      hitDirection = -1;
      return;
    }
    int altFrame = 0;
    if (code == -123) {
      inAnimation = false;
      if (attackStreak > 0) {
        flashPending = true;
      }
      code = attackCodes[attackCodePos++];
    } else if (code == -124) {
      altFrame = 1;
      code = attackCodes[attackCodePos++];
      push = 2;
      if (lastHitIndex != -1) {
        entitySprite[lastHitIndex] = 1;
      }
    } else if (code == -126) {
      altFrame = 1;
      code = attackCodes[attackCodePos++];
      push = 1;
      if (lastHitIndex != -1) {
        entitySprite[lastHitIndex] = 1;
      }
    } else if (code == -125) {
      code = attackCodes[attackCodePos++];
      if (lastHitIndex != -1) {
        entitySprite[lastHitIndex] = 2;
      }
    }
    // One push step moves 3 px sideways for a sideways hit, 2 px sideways and 2 px down for a
    // diagonal hit, and 3 px down for a hit from above.
    if (push != 0) {
      int dx = 0;
      int dy = 0;
      if (hitDirection == 1) {
        dx = facingRight ? 3 : -3;
      } else if (hitDirection == 0) {
        dx = facingRight ? 2 : -2;
        dy = 2;
      } else {
        dy = 3;
      }
      playerX += dx * push;
      playerY += dy * push;
      effectX += dx * push;
      effectY += dy * push;
    }
    frameOverlay = (byte) (code + 69);
    if (inAnimation) {
      // Attack frames are 16, 18 and 20 for directions 0, 1 and 2, one less on pushed steps.
      animFrame = (short) (15 + (hitDirection << 1) + 1);
      if (altFrame != 0) {
        animFrame--;
      }
    }
  }

  /**
   * Draws the entities of one layer.
   */
  private final void drawEntities(boolean front) {
    int n = entityCount;
    while (--n >= 0) {
      byte sprite = entityBaseType[n];
      // Sprite types 5..9 are drawn in the front layer after the player, and 0..4 behind it.
      // Removed entities are skipped.
      if (front != (sprite == 5 || sprite == 7 || sprite == 8 || sprite == 9 || sprite == 6)
          || entityType[n] == -1 || sprite == -1) {
        continue;
      }
      int y = entityY[n] + 1;
      int frame = entityAnimFrame[n] + firstSpriteFrame[sprite];
      if (entityFacingRight[n]) {
        renderer.queueSprite(entityX[n], y, frame, entitySprite[n], 0);
        continue;
      }
      // Left-facing entities are drawn with flip 4, anchored at their right edge.
      renderer.queueSprite(entityX[n] + spriteWidth[sprite], y, frame, entitySprite[n], 4);
    }
  }

  /**
   * Advances enemy and boss behaviour.
   */
  private final void updateEnemies() {
    int n = entityCount;
    short px = playerX;
    short py = playerY;
    int centerX = px + 13;
    int centerY = py + 12;
    int right = px + 27;
    // After the boss is removed, bossDeathTimer makes it drop its pickups once at 40 and spawn a
    // popup on each following tick.
    if (entityBaseType[bossIndex] == -1) {
      if (bossDeathTimer == 40) {
        dropPickups(entityX[bossIndex], entityY[bossIndex], 8);
      }
      if (--bossDeathTimer > 0) {
        spawnPopup(entityX[bossIndex] + 25 + rng.nextInt() % 25,
            entityY[bossIndex] + 23 + rng.nextInt() % 23);
      }
    }
    while (--n >= 0) {
      byte type = entityType[n];
      if (type == -1) {
        continue;
      }
      byte sprite = entityBaseType[n];
      if (sprite == -1) {
        continue;
      }
      byte frame = entityPrevFrame[n];
      if (entityHp[n] < 1) {
        // Dead patrollers of sprite type 2 burst once, then fall with speed rising to 6 px per
        // tick until they are below the map.
        if (sprite == 2) {
          if (entityAnimFrame[n] != 6) {
            entitySprite[n] = 1;
            entityAnimFrame[n] = 6;
            spawnPopup(entityX[n] + (spriteWidth[sprite] >> 1),
                entityY[n] + (spriteHeight[sprite] >> 1));
            dropPickups(entityX[n], entityY[n], type);
          }
          if (entityStep[n] < 6) {
            entityStep[n]++;
          }
          entityY[n] += entityStep[n];
          if (entityY[n] > TileMap.mapPixelHeight) {
            entityBaseType[n] = -1;
          }
          continue;
        }
        // Other dead entities burst and drop pickups on the tick they die; the boss's burst is
        // handled above.
        if (n != bossIndex) {
          spawnPopup(entityX[n] + (spriteWidth[sprite] >> 1),
              entityY[n] + (spriteHeight[sprite] >> 1));
          dropPickups(entityX[n], entityY[n], type);
        }
        entityBaseType[n] = -1;
        continue;
      }
      // A hit entity freezes in its hit frame until entityFlashTimer runs out, then returns to its
      // saved frame. Its draw mode returns to normal once the contact cooldown is below 6.
      if (entityFlashTimer[n] > 0) {
        if (entityCooldown[n] < 6) {
          entitySprite[n] = 1;
        }
        if (--entityFlashTimer[n] >= 1) {
          continue;
        }
        if (entitySavedFrame[n] != -1) {
          entityAnimFrame[n] = entitySavedFrame[n];
        }
      }
      // The angry boss flickers to draw mode 3 on one tick in six.
      if (angry && n == bossIndex && entitySprite[n] != 2) {
        entitySprite[n] = (byte) (frameCounter % 6 < 1 ? 3 : 1);
      }
      // A turning entity waits out its pause before going back to its idle frame. Type 5 also cuts
      // its fire counter to a third.
      if (entityStunned[n]) {
        if (--entityTimer[n] > 0) {
          continue;
        }
        entityStunned[n] = false;
        byte idle = idleFrame[sprite];
        if (idle != -1) {
          frame = idle;
          entityAnimFrame[n] = idle;
        }
        if (type == 5) {
          entityCounter[n] /= 3;
        }
      }
      boolean facing = entityFacingRight[n];
      byte width = spriteWidth[sprite];
      byte height = spriteHeight[sprite];
      int midX = entityX[n] + (width >> 1);
      int rightX = entityX[n] + width;
      if (type == 8) {
        // The boss wakes once its whole 50x35 body is inside the view. It sleeps again when the
        // view moves clear of a margin of 256 px to either side, 320 px above or 160 px below its
        // body. While asleep it does nothing.
        if (!enemyNear) {
          if (entityY[n] >= viewY && entityY[n] + 35 <= viewBottom
              && entityX[n] >= viewX && entityX[n] + 50 <= viewRight) {
            enemyNear = true;
          }
        } else {
          int minX = entityX[n] - 256;
          int maxX = entityX[n] + 50 + 256;
          int minY = entityY[n] - 320;
          int maxY = entityY[n] + 47 + 160;
          if (viewX + 128 < minX || viewX > maxX || viewY + 160 < minY || viewY > maxY) {
            enemyNear = false;
          }
        }
        if (!enemyNear) {
          continue;
        }
      }
      int skip = 1;
      // Patrollers of types 6 and 7, idle shooters and the idle boss can start an attack alert.
      if (type <= 8 && (type == 6 || type == 7 || !entityActive[n])) {
        skip = 0;
      }
      if (skip == 0) {
        // gap is the distance from the entity's facing edge to the player's near edge, positive
        // when the player is beyond it.
        int gap;
        if (entityFacingRight[n]) {
          gap = playerX - rightX;
        } else {
          gap = entityX[n] - right;
        }
        int dist = midX - centerX;
        if (entityWait[n] > 0) {
          entityWait[n]--;
        } else {
          if (type == 8) {
            if (entityHits[n] <= 0 && !entityActive[n] && enemyNear) {
              // The idle boss turns toward the player once the player's centre is 60 - level px
              // past its middle, e.g. 58 px on level 2.
              int turn = 60 - level;
              if (dist < 0) {
                if (!facing && dist <= -turn) {
                  entityFacingRight[n] = true;
                }
              } else if (facing && dist >= turn) {
                entityFacingRight[n] = false;
              }
            } else {
              skip = 1;
            }
          } else {
            // An ordinary entity alerts only while the player is on the ground within 12 px
            // vertically of its middle (10 for types 6 and 7). If it faces away, types other than
            // 0 and 3 turn around and alert when the player is within 5 px of its middle. If it
            // faces the player, it alerts when the player's near edge lies 12 to 40 px behind its
            // facing edge.
            int distY = centerY - (entityY[n] + (height >> 1));
            if (type != 7 && type != 6) {
              if (distY < -12 || distY > 12) {
                skip = 1;
              }
            } else if (distY < -10 || distY > 10) {
              skip = 1;
            }
            if (falling || jumping) {
              skip = 1;
            }
            if (skip == 0) {
              if (dist < 0) {
                if (!facing) {
                  if (type != 0 && type != 3) {
                    if (dist < -5) {
                      skip = 1;
                    } else {
                      entityFacingRight[n] = true;
                    }
                  } else {
                    skip = 1;
                  }
                } else if (gap > -12 || gap < -40) {
                  skip = 1;
                }
              } else if (facing) {
                if (type != 0 && type != 3) {
                  if (dist > 5) {
                    skip = 1;
                  } else {
                    entityFacingRight[n] = false;
                  }
                } else {
                  skip = 1;
                }
              } else if (gap > -12 || gap < -40) {
                skip = 1;
              }
            }
          }
          if (skip == 0) {
            startEntityAttack(n);
          }
        }
        // During an alert the phase flips every 2 ticks, and each return to the attack phase uses
        // one of entityHits. When none are left, the entity rests for 20 ticks, or 14 - level for
        // the angry boss. In the attack phase the boss moves bossStep px per tick within its
        // patrol range.
        if (entityAlerted[n]) {
          if (--entityTimer[n] > 0) {
            if (n == bossIndex && entityPhase[n]) {
              if (entityFacingRight[n]) {
                if (entityX[n] < entityEndX[n]) {
                  entityX[n] += bossStep;
                } else if (entityHits[n] == 0) {
                  entityFacingRight[n] = false;
                }
              } else if (entityX[n] > entityStartX[n]) {
                entityX[n] -= bossStep;
              } else if (entityHits[n] == 0) {
                entityFacingRight[n] = true;
              }
            }
          } else {
            entityPhase[n] = !entityPhase[n];
            if (!entityPhase[n]) {
              entityTimer[n] = 2;
            } else if (--entityHits[n] > 0) {
              entityTimer[n] = 2;
            } else {
              if (n == bossIndex && angry) {
                entityWait[n] = (byte) (14 - level);
              } else {
                entityWait[n] = 20;
              }
              entityAlerted[n] = false;
              entityPhase[n] = false;
            }
          }
          updateAttackFrame(n);
        }
        if (entityAlerted[n]) {
          continue;
        }
      }
      if (type == 8) {
        // The boss starts its attack cycle with pattern 0.
        if (attackPattern == -1) {
          setAttack(0);
        }
        // A boss that has not moved for 100 - 5 * level ticks while not firing turns around and
        // charges, e.g. after 90 ticks on level 2.
        if (lastPosX != entityX[n]) {
          samePosCount = 0;
          lastPosX = entityX[n];
        } else if (++samePosCount >= 100 - level * 5 && !entityActive[n]) {
          entityFacingRight[n] = !entityFacingRight[n];
          startEntityAttack(n);
          samePosCount = 0;
          lastPosX = entityX[n];
        }
        // entityActive is the boss's firing pose, held for the ticks that showFiringPose sets.
        if (entityActive[n] && --entityCounter[n] < 1) {
          entityActive[n] = false;
        }
        if (--attackCooldown < 1) {
          runAttackPattern();
        }
        if (entityActive[n]) {
          entityAnimFrame[n] = 1;
          continue;
        }
        entityAnimFrame[n] = 0;
        continue;
      }
      if (type == 9) {
        // A lit checkpoint cycles through frames 1..3.
        if (entityAnimFrame[n] > 0) {
          frame++;
          if (frame >= 4) {
            frame = 1;
          }
        }
        entityAnimFrame[n] = frame;
      } else if (type == 10) {
        // The extra life loops through extraLifeCycle. Once taken, it rises with speed growing to
        // 8 px per tick and is removed above Y -20.
        frame++;
        if (frame >= extraLifeCycle.length) {
          frame = 0;
        }
        entityAnimFrame[n] = extraLifeCycle[frame];
        if (entityActive[n]) {
          if (entityPower[n] < 8) {
            entityPower[n]++;
          }
          entityY[n] -= entityPower[n];
          if (entityY[n] < -20) {
            entityType[n] = -1;
          }
        }
      } else {
        // Types 1, 4, 7 and idle type 5 turn to face the player. When the sprite has a turn frame,
        // the entity pauses on it and skips the rest of this tick.
        if ((type == 4 || type == 5 && !entityActive[n] || type == 1 || type == 7)
            && (facing ? midX > centerX && turnEntity(n, false)
                : midX < centerX && turnEntity(n, true))) {
          continue;
        }
        int moving = 0;
        if (entityStep[n] < 0) {
          entityStep[n] = 0;
        }
        if (type != 2 && type != 6) {
          // Type 7 moves vertically between entityStartX (top) and entityEndX (bottom). It speeds
          // up to entityPower and brakes by brakeDistance; entityActive gives the direction.
          if (type == 7) {
            entityCounter[n]++;
            entityY[n] += entityStep[n] * (entityActive[n] ? 1 : -1);
            moving = 1;
            if (entityActive[n]) {
              int limit = entityEndX[n] - brakeDistance[entityStep[n]];
              if (entityY[n] >= limit) {
                // Inside the braking distance the speed drops by one every second tick, and at 0
                // the mover reverses. For example, speed 4 covers 20 px while stopping.
                if (entityCounter[n] % 2 == 0 && --entityStep[n] < 1) {
                  entityActive[n] = false;
                  moving = 0;
                }
              } else if (entityStep[n] < entityPower[n]) {
                entityStep[n]++;
              }
            } else {
              int limit = entityStartX[n] + brakeDistance[entityStep[n]];
              if (entityY[n] <= limit) {
                if (entityCounter[n] % 2 == 0 && --entityStep[n] < 1) {
                  entityActive[n] = true;
                  moving = 0;
                }
              } else if (entityStep[n] < entityPower[n]) {
                entityStep[n]++;
              }
            }
          } else {
            // Idle shooters fire once entityCounter passes the fire delay and the player is within
            // 200 px sideways and 140 px vertically; they then hold the firing pose for 6 more
            // ticks. Type 5 fires a volley of 4 shots: one on activation and one every 7 ticks
            // while entityPower counts down from 4 to 1.
            entityCounter[n]++;
            if (entityActive[n]) {
              if (entityCounter[n] > 6) {
                int done = 1;
                if (type == 5 && --entityPower[n] > 0) {
                  done = 0;
                  entityCounter[n] = 0;
                  fireProjectile(n, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
                }
                if (done != 0) {
                  entityActive[n] = false;
                  entityCounter[n] = 0;
                  entityAnimFrame[n] = idleFrame[sprite];
                }
              }
            } else {
              int distY = entityY[n] - playerY;
              if (distY < 0) {
                distY = -distY;
              }
              int distX = entityX[n] - playerX;
              if (distX < 0) {
                distX = -distX;
              }
              // When firing fails because no projectile slot is free, the shooter stays idle and
              // tries again next tick.
              if (distY < 140 && distX < 200 && entityCounter[n] > entityLimitY[n]
                  && fireProjectile(n, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0)) {
                entityActive[n] = true;
                entityCounter[n] = 0;
                entityAnimFrame[n] = hitFrame[sprite];
                if (type == 5) {
                  entityPower[n] = 4;
                }
              }
            }
          }
        } else {
          // Types 2 and 6 patrol horizontally with the same speed-up and braking, turning at each
          // end.
          entityCounter[n]++;
          entityX[n] += entityStep[n] * (facing ? 1 : -1);
          moving = 1;
          if (facing) {
            int limit = entityEndX[n] - brakeDistance[entityStep[n]];
            if (entityX[n] >= limit) {
              if (entityCounter[n] % 2 == 0 && --entityStep[n] < 1) {
                turnEntity(n, false);
                moving = 0;
              }
            } else if (entityStep[n] < entityPower[n]) {
              entityStep[n]++;
            }
          } else {
            int limit = entityStartX[n] + brakeDistance[entityStep[n]];
            if (entityX[n] <= limit) {
              if (entityCounter[n] % 2 == 0 && --entityStep[n] < 1) {
                turnEntity(n, true);
                moving = 0;
              }
            } else if (entityStep[n] < entityPower[n]) {
              entityStep[n]++;
            }
          }
        }
        if (moving != 0) {
          byte ticks;
          // The walk animation runs faster at higher speed. Each tick takes 1 + 2 * step from
          // entityTimer, and each drop below 0 adds 8 back and advances the frame, so at step 3
          // the frame advances on seven of every eight ticks.
          for (ticks = (byte) (entityTimer[n] - (1 + (entityStep[n] << 1))); ticks < 0; ticks += 8) {
            frame++;
            if (frame >= 4) {
              frame = 0;
            }
          }
          // Sprite type 1 maps the cycle 0, 1, 2, 3 to frames 2, 1, 0, 1.
          if (sprite == 1) {
            if (frame == 0) {
              entityAnimFrame[n] = 2;
            } else if (frame == 2) {
              entityAnimFrame[n] = 0;
            } else {
              entityAnimFrame[n] = 1;
            }
          } else {
            entityAnimFrame[n] = frame;
          }
          entityTimer[n] = ticks;
        }
      }
      entityPrevFrame[n] = frame;
    }
  }

  /**
   * Turns an entity and starts its turn animation if it has one.
   */
  private final boolean turnEntity(int index, boolean facing) {
    entityFacingRight[index] = facing;
    // Callers only pass entities of sprite types 0..3, the range turnFrames covers.
    byte turnFrame = turnFrames[entityBaseType[index]];
    if (turnFrame != -1) {
      entityAnimFrame[index] = turnFrame;
      entityStunned[index] = true;
      entityTimer[index] = 5;
      return true;
    }
    return false;
  }

  /**
   * Shortest-arc angle step from current to target, limited to maxStep.
   */
  private static final short clampStep(short current, short target, short maxStep) {
    // Angles wrap at 256, so the turn goes the short way. For example, from 250 toward 10 the
    // delta is -240, which becomes a positive step through 0.
    short delta = (short) (target - current);
    if (delta == 0) {
      return 0;
    }
    short mag = (short) (delta < 0 ? -delta : delta);
    if (mag > maxStep) {
      mag = maxStep;
    }
    if (delta > 0) {
      if (delta > 128) {
        return (short) -mag;
      }
      return mag;
    }
    if (delta < -128) {
      return mag;
    }
    return (short) -mag;
  }

  /**
   * Table based angle from one point to another, in the range 0..255.
   */
  private final short angleTo(int x1, int y1, int x2, int y2) {
    // Angle 0 points at a target straight above (smaller Y), 64 to the right, 128 below and 192 to
    // the left, as the axis cases below return.
    int dx = x2 - x1;
    int dy = y1 - y2;
    int quad = 0;
    if (dx < 0) {
      dx = -dx;
      quad |= 2;
    }
    if (dy < 0) {
      dy = -dy;
      quad |= 1;
    }
    // Both distances shrink together, first by 8 and then by 2, until each is below 16. This lets
    // them index a 16x16 table while keeping roughly their ratio.
    for (; dx >= 64 || dy >= 64; dx >>= 3, dy >>= 3) {
    }
    for (; dx >= 16 || dy >= 16; dx >>= 1, dy >>= 1) {
    }
    if (dx == 0) {
      if (quad % 2 == 1) {
        return 128;
      }
      return 0;
    }
    if (dy == 0) {
      if (quad >= 2) {
        return 192;
      }
      return 64;
    }
    // The table gives the first-quadrant angle, which is then mirrored into the quadrant given by
    // the original signs.
    int t = arcTable[dy * 16 + dx];
    if (quad == 1) {
      t = 128 - t;
    } else if (quad == 2) {
      t = 256 - t;
    } else if (quad == 3) {
      t = 128 + t;
    }
    return (short) t;
  }

  /**
   * Fixed-point sine multiply using sineTable.
   */
  private final int sinMul(int angle, int amp) {
    // sineTable covers angles 0..127, and the upper half reuses it with the sign flipped, so angle
    // must be in 0..255. The result is the table value times amp.
    if (angle >= 128) {
      angle -= 128;
      amp = -amp;
    }
    return sineTable[angle] * amp;
  }

  /**
   * Fixed-point cosine multiply using sineTable.
   */
  private final int cosMul(int angle, int amp) {
    // cosMul(a, amp) equals -sinMul((a + 64) mod 256, amp).
    angle += 64;
    if (angle >= 256) {
      angle -= 256;
    }
    if (angle >= 128) {
      angle -= 128;
      amp = -amp;
    }
    return sineTable[angle] * -amp;
  }

  /**
   * Converts integer pixel to 8-bit fixed-point.
   */
  private static final int toFixed(int value) {
    // Eight fractional bits, e.g. 5 px becomes 1280.
    return value << 8;
  }

  /**
   * Converts 8-bit fixed-point to integer pixel.
   */
  private static final short toPixel(int value) {
    // The arithmetic shift rounds down, e.g. -1 becomes -1 px, not 0.
    return (short) (value >> 8);
  }

  /**
   * Wraps an angle value to the 0-255 range.
   */
  private static final short wrapAngle(short angle) {
    // Only one wrap is undone, so inputs must lie in -256..511.
    if (angle < 0) {
      angle += 256;
    } else if (angle >= 256) {
      angle -= 256;
    }
    return angle;
  }

  /**
   * Finds a free slot among the first 25, or else the oldest normal pickup.
   */
  private final int findFreeSlot() {
    // Scans the 25 pickup slots from spawnCursor. The first empty slot wins, and the cursor moves
    // past it. If none is empty, the resting normal pickup with the greatest age is reused; large
    // pickups and items in flight are never taken, and -1 means no slot was found.
    int k = 25;
    int i = spawnCursor;
    short bestFrame = 0;
    int result = -1;
    while (--k >= 0) {
      if (slotState[i] == 0) {
        result = i;
        i++;
        spawnCursor = (byte) (i % 25);
        break;
      }
      if (slotState[i] == 1 && !slotLarge[i] && slotFrame[i] > bestFrame) {
        bestFrame = slotFrame[i];
        result = i;
      }
      if (++i >= 25) {
        i = 0;
      }
    }
    return result;
  }

  /**
   * Drops pickups from a destroyed entity.
   */
  private final void dropPickups(short px, short py, int type) {
    int spawnCount;
    // Boss drops come from the script. Types 0..2 drop 2 pickups, types 3..5 drop 3, types 6 and 7
    // drop 1, and types 9 and 10 none.
    if (type == 8) {
      spawnCount = bossSpawnCount;
    } else if (type <= 2) {
      spawnCount = 2;
    } else if (type <= 5) {
      spawnCount = 3;
    } else {
      if (type > 7) {
        return;
      }
      spawnCount = 1;
    }
    // The 29x24 pickup is centred on the entity sprite, e.g. a 26x23 sprite gives an offset of 1
    // px to the left.
    int cx = toFixed(px - (29 - spriteWidth[spriteTypeByType[type]] >> 1));
    int cy = toFixed(py - (24 - spriteHeight[spriteTypeByType[type]] >> 1));
    while (--spawnCount >= 0) {
      int slot = findFreeSlot();
      if (slot == -1) {
        return;
      }
      slotLarge[slot] = false;
      slotFrame[slot] = 0;
      slotVelX[slot] = 3;
      // Each pickup waits a random 0..8 ticks before its vertical speed starts to drop, and leaves
      // at an angle within 39 units either side of angle 0.
      byte delay = (byte) (rng.nextInt() % 9);
      if (delay < 0) {
        delay = (byte) -delay;
      }
      slotVelY[slot] = 6;
      slotSpeed[slot] = 4;
      slotPosX[slot] = cx;
      slotPosY[slot] = cy;
      slotState[slot] = 2;
      slotAnim[slot] = pickupFrame;
      slotTimer[slot] = (short) delay;
      slotAngle[slot] = wrapAngle((short) (rng.nextInt() % 40));
      pickupFrame = (byte) ((pickupFrame + 1) % 4);
    }
  }

  /**
   * Updates all active slots (projectiles, pickups, explosions).
   */
  private final void updateSlots() {
    // Slot states: 0 free, 1 resting pickup, 2 launched pickup, 3 pickup homing to the player, 4
    // coin being collected, 11 scattered energy, 12 resting energy, 13 energy being collected, 21
    // straight shot, 22 homing shot, 23 explosion. Slots 0..24 hold pickups, 25..36 shots, and
    // 37..45 energy.
    int i = 46;
    short speed = 1;
    int px = playerX + 13;
    int py = playerY + 12;
    while (--i >= 0) {
      byte state = slotState[i];
      if (state == 0) {
        continue;
      }
      short frame = slotFrame[i];
      /* straight projectile */
      if (state == 21) {
        // Life shrinks by the shot's speed each tick, and the shot explodes at 0. Its position is
        // recomputed each tick from the origin kept in slotVelX and slotVelY plus the distance
        // flown, and a solid tile 4 px in also explodes it.
        short left = (short) (frame - slotSpeed[i]);
        if (left <= 0) {
          explodeSlot(i);
          continue;
        }
        slotFrame[i] = left;
        short angle = slotAngle[i];
        if (angle < 128) {
          if (++slotAnim[i] >= 5) {
            slotAnim[i] = 0;
          }
        } else if (--slotAnim[i] < 0) {
          slotAnim[i] = 4;
        }
        slotTimer[i] += slotSpeed[i];
        slotPosX[i] = toFixed(slotVelX[i]) + sinMul(angle, slotTimer[i]);
        slotPosY[i] = toFixed(slotVelY[i]) + cosMul(angle, slotTimer[i]);
        if (isSolidAt(toPixel(slotPosX[i]) + 4, toPixel(slotPosY[i]) + 4)) {
          explodeSlot(i);
        }
        continue;
      }
      /* homing projectile */
      if (state == 22) {
        // Speed grows by one per tick up to slotSpeed, and life shrinks by the current speed. For
        // example, a speed-7 shot with life 150 lasts about 25 ticks.
        if (slotTimer[i] < slotSpeed[i]) {
          slotTimer[i]++;
        }
        short left = (short) (frame - slotTimer[i]);
        if (left <= 0) {
          explodeSlot(i);
          continue;
        }
        slotFrame[i] = left;
        // After slotHoldA ticks of straight flight, the shot turns toward the player's centre by
        // at most slotHoldB per tick, and its frame steps with each turn.
        if (slotHoldA[i] > 0) {
          slotHoldA[i]--;
        } else {
          short target = angleTo(toPixel(slotPosX[i]) + 8, toPixel(slotPosY[i]) + 8, px, py);
          short turn = clampStep(slotAngle[i], target, slotHoldB[i]);
          if (turn != 0) {
            slotAnim[i] += turn > 0 ? 1 : -1;
            if (slotAnim[i] < 0) {
              slotAnim[i] += 5;
            } else if (slotAnim[i] >= 5) {
              slotAnim[i] -= 5;
            }
            slotAngle[i] = wrapAngle((short) (slotAngle[i] + turn));
          }
        }
        slotPosX[i] += sinMul(slotAngle[i], slotTimer[i]);
        slotPosY[i] += cosMul(slotAngle[i], slotTimer[i]);
        if (isSolidAt(toPixel(slotPosX[i]) + 4, toPixel(slotPosY[i]) + 4)) {
          explodeSlot(i);
        }
        continue;
      }
      /* explosion */
      if (state == 23) {
        if (++slotAnim[i] >= 7) {
          slotState[i] = 0;
        }
        continue;
      }
      /* collected energy flies up */
      if (state == 13) {
        // Rising energy accelerates to 8 px per tick and is freed above Y -14. XOR 3 alternates
        // its frame between two values.
        if (slotVelY[i] < 8) {
          slotVelY[i]++;
        }
        slotPosY[i] -= toFixed(slotVelY[i]);
        if (slotPosY[i] < toFixed(-14)) {
          slotState[i] = 0;
        }
        slotAnim[i] ^= 3;
        continue;
      }
      if (state != 12 && state != 11) {
        // A collected coin shows 4 frames while still homing. Its speed is read from the table as
        // the index falls by 3 per tick.
        if (state == 4) {
          if (++slotAnim[i] >= 4) {
            slotState[i] = 0;
            continue;
          }
          if (slotLarge[i]) {
            speed = largePickupSpeeds[frame];
          } else {
            speed = pickupSpeeds[frame];
          }
          frame -= 3;
          if (frame < 0) {
            frame = 0;
          }
          slotFrame[i] = frame;
        } else if (state == 3) {
          int length;
          if (slotLarge[i]) {
            speed = largePickupSpeeds[frame];
            length = largePickupSpeeds.length;
          } else {
            speed = pickupSpeeds[frame];
            length = pickupSpeeds.length;
          }
          if (frame < length - 1) {
            frame++;
            slotFrame[i] = frame;
          }
          if ((frameCounter & 1) == 0) {
            if (!slotLarge[i]) {
              if (++slotAnim[i] >= 4) {
                slotAnim[i] = 0;
              }
            } else if (++slotAnim[i] >= 4) {
              slotAnim[i] = 0;
            }
          }
        } else {
          // Launched and resting pickups age every tick and animate on even ages; a resting one
          // does nothing more.
          frame++;
          slotFrame[i] = frame;
          if ((frame & 1) == 0) {
            if (!slotLarge[i]) {
              if (++slotAnim[i] >= 4) {
                slotAnim[i] = 0;
              }
            } else if (++slotAnim[i] >= 4) {
              slotAnim[i] = 0;
            }
          }
          if (state == 1) {
            continue;
          }
          /* during a combo in easy mode, rising pickups start homing */
          if (combo > 1 && easyMode && slotVelY[i] < 0) {
            slotState[i] = 3;
            slotHeading[i] = 128;
            slotAnim[i] = 0;
            slotFrame[i] = 0;
          }
        }
      } else {
        // Energy lies around for 130 ticks before it disappears.
        frame++;
        slotFrame[i] = frame;
        if (frame > 130) {
          slotState[i] = 0;
          continue;
        }
        if (++slotAnim[i] >= 4) {
          slotAnim[i] = 0;
        }
      }
      if (state != 3 && state != 4) {
        // Energy's vertical speed drops by one on every odd age. A launched pickup waits out its
        // delay, then drops by one on odd frames, down to -6.
        if (state > 5) {
          if (frame > 0 && frame % 2 == 1) {
            slotVelY[i]--;
          }
        } else if (--slotTimer[i] < 0 && frameCounter % 2 == 1 && slotVelY[i] > -6) {
          slotVelY[i]--;
        }
      } else {
        /* home toward the player */
        short heading = slotHeading[i];
        // The heading turns at most 16 per tick toward the player's centre, measured from the
        // pickup's centre (14, 12 in), and the pickup moves along it at the table speed. State 3
        // also lets its launch speeds decay by one every 4 ticks.
        short newHeading = wrapAngle((short) (heading + clampStep(heading,
            angleTo(toPixel(slotPosX[i]) + 14, toPixel(slotPosY[i]) + 12, px, py), (short) 16)));
        slotHeading[i] = newHeading;
        slotPosX[i] += sinMul(newHeading, speed);
        slotPosY[i] += cosMul(newHeading, speed);
        if (state == 4) {
          continue;
        }
        if (frameCounter % 4 == 0) {
          if (slotVelY[i] > 0) {
            slotVelY[i]--;
          } else if (slotVelY[i] < 0) {
            slotVelY[i]++;
          }
          if (slotVelX[i] > 0) {
            slotVelX[i]--;
          } else if (slotVelX[i] < 0) {
            slotVelX[i]++;
          }
        }
      }
      int moveX;
      int moveY;
      int sizeX;
      int sizeY;
      // Energy moves only along the axes, using angles 64 and 0. Pickups move along their launch
      // angle and skip the collision tests when not moving. The collision sizes are 16x14 and
      // 29x24.
      if (state > 5) {
        moveX = sinMul(64, slotVelX[i]);
        moveY = cosMul(0, slotVelY[i]);
        sizeX = 16;
        sizeY = 14;
      } else {
        moveX = sinMul(slotAngle[i], slotVelX[i]);
        moveY = cosMul(slotAngle[i], slotVelY[i]);
        if (moveY == 0 && moveX == 0) {
          continue;
        }
        sizeX = 29;
        sizeY = 24;
      }
      short sx = toPixel(slotPosX[i]);
      int footY = toPixel(slotPosY[i]) + sizeY;
      // A wall or world edge reverses the horizontal speed and stops the item on the column
      // boundary.
      if (moveX != 0) {
        if (moveX > 0) {
          int edge = sx + sizeX;
          if (edge >= worldWidth) {
            slotPosX[i] = toFixed(worldWidth - sizeX);
            moveX = 0;
            slotVelX[i] = (short) -slotVelX[i];
          } else if (probeWall(sx, footY, sizeX, (short) 64)) {
            int rem = edge % 8;
            if (rem == 0) {
              moveX = 0;
            } else {
              int limit = toFixed(8 - rem);
              if (moveX > limit) {
                moveX = limit;
              }
            }
            slotVelX[i] = (short) -slotVelX[i];
          }
        } else if (moveX < 0) {
          if (sx <= 0) {
            slotPosX[i] = 0;
            moveX = 0;
            slotVelX[i] = (short) -slotVelX[i];
          } else if (probeWall(sx, footY, 0, (short) 64)) {
            int limit = -toFixed(sx % 8);
            if (limit == 0) {
              moveX = 0;
            } else if (moveX < limit) {
              moveX = limit;
            }
            slotVelX[i] = (short) -slotVelX[i];
          }
        }
      }
      slotPosX[i] += moveX;
      // When moving down, the floor under the feet is tested at a point centred on the item, with
      // one extra row when moving 8 px or more. Landing snaps the item onto the tile.
      if (moveY > 0 && state != 3) {
        int floorY = footY >> 3 << 3;
        if (footY % 8 > 0) {
          floorY += 8;
        }
        int probeX = toPixel(slotPosX[i]) + (sizeX - 8 >> 1);
        int hit = 0;
        int gap = 0;
        if (isSolidAt(probeX, floorY)) {
          hit = 1;
          gap = floorY - footY;
        } else if (moveY >= toFixed(8)) {
          floorY += 8;
          if (isSolidAt(probeX, floorY)) {
            hit = 1;
            gap = floorY - footY;
          }
        }
        if (hit != 0) {
          int landed = 0;
          if (gap == 0) {
            landed = 1;
            moveY = 0;
          } else if (toPixel(moveY) >= gap) {
            moveY = toFixed(gap);
            landed = 1;
          }
          if (landed != 0) {
            /* bounce */
            slotVelY[i] = (short) (-slotVelY[i] - 3);
            if (slotVelY[i] > 15) {
              slotVelY[i] = 15;
            }
            if (state < 5) {
              if (slotVelY[i] < 1 || --slotSpeed[i] < 1) {
                slotState[i] = 1;
              }
            } else {
              int vx = slotVelX[i];
              if (vx < 0) {
                vx++;
              } else if (vx > 0) {
                vx--;
              }
              if (slotAnim[i] == 2) {
                vx -= 2;
              } else if (slotAnim[i] == 0) {
                vx += 2;
              }
              slotVelX[i] = (short) vx;
              if (slotVelY[i] < 0 || --slotSpeed[i] < 1) {
                slotState[i] = 12;
              }
            }
          }
        }
      }
      slotPosY[i] += moveY;
    }
  }

  /**
   * Draws active slots [from..from+count-1].
   */
  private final void drawSlots(int from, int count) {
    int k = count;
    int i = from + count;
    // Slots are drawn from the highest index down.
    while (--k >= 0) {
      i--;
      byte state = slotState[i];
      if (state == 0) {
        continue;
      }
      short x = toPixel(slotPosX[i]);
      int y = toPixel(slotPosY[i]) + 1;
      byte anim;
      int frame = anim = slotAnim[i];
      // Pickup sprites start at 57. Large pickups use sprites 8 further on, a homing normal pickup
      // shows sprite 61 on alternate ticks, and a collected coin shows sprites from 61 onward.
      if (state <= 5) {
        int mode = 1;
        if (state == 3) {
          int phase = animTick + i;
          if (slotLarge[i]) {
            frame += 8;
          } else if ((phase & 1) == 1) {
            frame = 4;
          }
        } else if (state <= 2) {
          if (slotLarge[i]) {
            frame += 8;
          }
        } else if (state == 4) {
          if (frame < 0) {
            frame = 0;
          }
          frame += 4;
        }
        renderer.queueSprite(x, y, frame + 57, mode, 0);
        continue;
      }
      if (state <= 14) {
        int mode = 1;
        int offY = 0;
        int offX = 0;
        int flip = 0;
        int sprite;
        if (state != 13) {
          sprite = frame & 1;
          if (anim == 0) {
            offY = -2;
          } else if (anim == 2) {
            flip = 4;
            offX = 16;
            offY = -2;
          } else if (anim == 3) {
            offY = -3;
          }
        } else {
          sprite = anim;
        }
        // After age 70, energy blinks: on one tick in three it is drawn in mode 2, and on another
        // it shows sprite 78.
        if (state != 13) {
          int age = slotFrame[i] - 70;
          if (age > 0) {
            int blink = age % 3;
            if (blink == 0) {
              mode = 2;
            } else if (blink == 1) {
              sprite = 2;
              flip = 0;
              offX = 0;
              offY = -2;
            }
          }
        }
        renderer.queueSprite(x + offX, y + offY, sprite + 76, mode, flip);
        continue;
      }
      // Shots and explosions use sprites from 37 onward, offset by their frame.
      frame += 37;
      renderer.queueSprite(x, y, frame, 1, 0);
    }
  }

  /**
   * Spawns a projectile from the boss (index -1 or -2) or from an entity.
   */
  private final boolean fireProjectile(int index, short dir, byte speed, short life,
                                       short turnRate, short delay) {
    int homing = 0;
    int fromBoss = 1;
    short angle = wrapAngle(dir);
    // Index -1 fires a straight boss shot and -2 a homing one. An entity fires a homing shot only
    // when it is type 5.
    if (index == -1) {
      index = bossIndex;
    } else if (index == -2) {
      homing = 1;
      index = bossIndex;
    } else {
      homing = entityType[index] == 5 ? 1 : 0;
      fromBoss = 0;
    }
    byte sprite = entityBaseType[index];
    // Each shot starts with a 16x16 box centred on the shooter's sprite.
    short cx = (short) (entityX[index] + (spriteWidth[sprite] - 16 >> 1));
    short cy = (short) (entityY[index] + (spriteHeight[sprite] - 16 >> 1));
    // Up to 12 slots in the shot range 25..36 are tried from the cursor. If the pool is full, the
    // call fails and returns false.
    int tries = 12;
    int k = projectileCursor;
    int slot = -1;
    while (--tries >= 0) {
      if (++k >= 37) {
        k = 25;
      }
      if (slotState[k] == 0) {
        slot = k;
        break;
      }
    }
    projectileCursor = k;
    if (slot == -1) {
      return false;
    }
    if (homing != 0) {
      slotState[slot] = 22;
      slotPosX[slot] = toFixed(cx);
      slotPosY[slot] = toFixed(cy);
      // Homing shots default to 5 ticks of straight flight and a turn of 9 per tick.
      slotHoldA[slot] = delay > 0 ? delay : (short) 5;
      slotHoldB[slot] = turnRate > 0 ? turnRate : (short) 9;
    } else {
      slotState[slot] = 21;
      // A straight shot keeps its origin in slotVelX and slotVelY and is positioned from it each
      // tick.
      slotVelX[slot] = cx;
      slotVelY[slot] = cy;
      slotHoldA[slot] = 0;
    }
    if (fromBoss != 0) {
      slotAngle[slot] = angle;
      slotFrame[slot] = life;
      slotSpeed[slot] = speed;
    } else {
      // Entity shots fly along X: 64 when facingRight is set, 192 otherwise.
      slotAngle[slot] = entityFacingRight[index] ? (short) 64 : (short) 192;
      slotFrame[slot] = entityStartX[index];
      slotSpeed[slot] = (byte) entityEndX[index];
    }
    slotAnim[slot] = 0;
    slotTimer[slot] = 0;
    return true;
  }

  /**
   * Initializes the boss's next attack pattern.
   */
  private final void setAttack(int pattern) {
    attackPattern = pattern;
    // The cooldown before the first shot is 42 - 2 * level, and 2 * level less again when angry,
    // e.g. 34 for an angry boss on level 2.
    attackCooldown = 42 - level * 2;
    attackRepeat = 0;
    if (angry) {
      attackCooldown -= level * 2;
    }
    if (attackPattern == 0) {
      attackCount = angry ? 8 : 10;
    } else if (attackPattern == 1) {
      attackCount = angry ? 7 : 5;
      attackAngle = -1;
    } else if (attackPattern == 2) {
      // When angry, pattern 2 repeats level / 2 + 1 extra times. Pattern 4 always repeats twice
      // more, plus one more for each level above 3.
      attackCount = 9;
      if (angry) {
        attackRepeat = (level >> 1) + 1;
      }
    } else if (attackPattern == 3) {
      attackCount = 7;
      if (angry) {
        attackCount += level / 2;
      }
    } else if (attackPattern == 4) {
      attackCount = 3;
      attackRepeat = 2;
      int extra = level - 3;
      if (extra > 0) {
        attackRepeat += extra;
      }
    }
    attackBase = attackCount;
  }

  /**
   * Repeats the current boss attack pattern or moves to the next one.
   */
  private final void nextAttack() {
    // A repeat reuses the same round size after a pause of 19 ticks for pattern 4, or 42
    // otherwise. Without repeats, the next pattern follows, wrapping at attackPatternCount, so an
    // angry boss runs 4, 1, 2, 3, 0, 1 and so on.
    if (attackRepeat > 0) {
      attackRepeat--;
      attackCount = attackBase;
      if (attackPattern == 4) {
        attackCooldown = 19;
      } else {
        attackCooldown = 42;
      }
      attackAngle = -1;
    } else {
      setAttack((attackPattern + 1) % attackPatternCount);
    }
  }

  /**
   * Shows the boss firing pose.
   */
  private final void showFiringPose() {
    entityActive[bossIndex] = true;
    entityCounter[bossIndex] = 5;
  }

  /**
   * Fires the projectiles of the current boss attack pattern.
   */
  private final void runAttackPattern() {
    int aimDir;
    int direction;
    if (entityFacingRight[bossIndex]) {
      aimDir = 64;
      direction = -1;
    } else {
      aimDir = 192;
      direction = 1;
    }
    // Pattern 0 alternates a straight shot (speed 6, life 150) and a homing shot (speed 7, life
    // 725), one every 30 ticks.
    if (attackPattern == 0) {
      boolean fired;
      if (attackCount % 2 == 1) {
        fired = fireProjectile(-1, (short) aimDir, (byte) 6, (short) 150, (short) 0, (short) 0);
      } else {
        fired = fireProjectile(-2, (short) aimDir, (byte) 7, (short) 725, (short) 0, (short) 0);
      }
      // A failed shot leaves the count and cooldown unchanged, so the pattern tries again next
      // tick.
      if (fired) {
        showFiringPose();
        if (--attackCount < 1) {
          nextAttack();
        } else {
          attackCooldown = 30;
        }
      }
    } else if (attackPattern == 1) {
      // Pattern 1 fires its shots at speed 11, two ticks apart, on the same angle. When angry, the
      // last shot homes.
      if (attackAngle == -1) {
        attackAngle = (short) aimDir;
      }
      if (fireProjectile(angry && attackCount == 1 ? -2 : -1, attackAngle, (byte) 11,
          (short) 150, (short) 0, (short) 0)) {
        showFiringPose();
        if (--attackCount < 1) {
          nextAttack();
        } else {
          attackCooldown = 2;
        }
      }
    } else if (attackPattern == 2) {
      // Pattern 2 fires a single fan of 5 + level shots (at most 11), spaced 6 + level / 4 units
      // apart (at most 12) around the aim, each with life 120 + 6 * level. For example, level 2
      // gives 7 shots at offsets -18..18.
      attackAngle = (short) aimDir;
      int shot = 0;
      int shotCount = 5 + level;
      if (shotCount > 11) {
        shotCount = 11;
      }
      int spread = 6 + (level >> 2);
      if (spread > 12) {
        spread = 12;
      }
      short speed = (short) (120 + level * 6);
      for (; shot < shotCount; shot++) {
        if (fireProjectile(-1, (short) (attackAngle + (shot - (shotCount >> 1)) * spread),
            (byte) 6, speed, (short) 0, (short) 0)) {
          showFiringPose();
        }
      }
      nextAttack();
    } else if (attackPattern == 4) {
      // Pattern 4 fires three homing shots. Tiers 2, 1 and 0 aim 30, 10 and -10 units off, times
      // direction, with speeds 8, 7 and 6, turn rates 4, 5 and 6, and straight starts of 11, 8 and
      // 5 ticks.
      for (int tier = 2; tier >= 0; tier--) {
        if (fireProjectile(-2, (short) (aimDir + (tier * 20 - 10) * direction), (byte) (6 + tier),
            (short) 300, (short) (6 - tier), (short) (tier * 3 + 5))) {
          showFiringPose();
        }
      }
      nextAttack();
    } else if (attackPattern == 3
        && fireProjectile(-2, (short) aimDir, (byte) 5, (short) 250, (short) 0, (short) 0)) {
      showFiringPose();
      if (--attackCount < 1) {
        nextAttack();
      } else {
        attackCooldown = 12;
        if (angry) {
          attackCooldown -= level;
        }
      }
    }
  }

  /**
   * Starts an entity's attack movement.
   */
  private final void startEntityAttack(int entityIndex) {
    if (entityAlerted[entityIndex]) {
      return;
    }
    // The boss attacks for 2..6 phases, stepping 6 px per tick about one time in three and 3 px
    // otherwise, plus level / 2 when angry. Other entities get 3 phases.
    if (entityIndex == bossIndex) {
      int k = rng.nextInt() % 5;
      if (k < 0) {
        k = -k;
      }
      entityHits[entityIndex] = (byte) (k + 2);
      int pick = rng.nextInt() % 3;
      if (pick < 0) {
        pick = -pick;
      }
      int bonus = 0;
      if (angry) {
        bonus += level >> 1;
      }
      bossStep = (pick == 0 ? 6 : 3) + bonus;
    } else {
      entityHits[entityIndex] = 3;
    }
    entityAlerted[entityIndex] = true;
    entityPhase[entityIndex] = true;
    entityTimer[entityIndex] = 2;
    // The alert starts in the attack phase with a 2-tick timer.
    updateAttackFrame(entityIndex);
  }

  /**
   * Sets an entity's frame from its attack phase.
   */
  private final void updateAttackFrame(int entityIndex) {
    if (entityPhase[entityIndex]) {
      entityAnimFrame[entityIndex] = hitFrame[entityBaseType[entityIndex]];
    } else {
      entityAnimFrame[entityIndex] = idleFrame[entityBaseType[entityIndex]];
    }
  }

  /**
   * Runs and draws one gameplay frame.
   */
  private final void renderFrame() {
    // The select key pauses the game. The view is saved for Resume, the menu backdrop is shown at
    // its scroll position, and Continue becomes available once past the first level.
    if (GameCanvas.g_miscKeyPressed) {
      canvas.setScreen(GameCanvas.SCRN_BLANK);
      GameCanvas.g_miscKeyPressed = false;
      savedViewX = TileMap.offsetX;
      savedViewY = TileMap.offsetY;
      clampMenuScroll();
      renderer.clearQueue();
      renderer.centerOn(scrollX, scrollY);
      canvas.setScreen(GameCanvas.SCRN_MAINMENU);
      if (!hasSave) {
        hasSave = level > 0;
      }
      menuEnabled[3] = hasSave;
      return;
    }
    canvas.shrinkEdges();
    tickEffectTimers();
    ageSparks();
    updateGameplay();
    // If updateGameplay switched screens (game over or level complete), nothing is drawn.
    if (GameCanvas.g_screen != GameCanvas.SCRN_PLAYING) {
      return;
    }
    clampCamera();
    renderer.clearQueue();
    renderer.scrollTo(viewX, viewY);
    // When GameCanvas.g_jarLoaded is set, the level ends with the same bonus as the boss route but
    // without the combo bonus.
    if (GameCanvas.g_jarLoaded) {
      canvas.setScreen(GameCanvas.SCRN_BLANK);
      GameCanvas.g_jarLoaded = false;
      GameCanvas.g_levelBonus = coins * 100 + timeLeft * bestCombo + lives * 250;
      score += GameCanvas.g_levelBonus;
      saveProgress();
      saveProgress();
      checkHighScore();
      showBackdrop(0);
      nextState = GameCanvas.SCRN_LEVELCOMPLETE;
      canvas.setScreen(GameCanvas.SCRN_LEVELCOMPLETE);
      return;
    }
    // Sprites are queued in this order: combo and boss gauge, shots (25..36), back entities, the
    // attack overlay, the player, sparkles, dust, skid, pickups (0..24), energy (37..45), popups,
    // front entities and the HUD.
    drawComboAndBossGauge();
    drawSlots(25, 12);
    drawEntities(false);
    if (effectActive) {
      renderer.queueSprite(effectX, effectY + 2, frameOverlay, 1, effectFlipped ? 0 : 4);
    }
    // Player draw mode: 2 while hidden by the blink or for a requested flash, and 3 on stun and
    // death flicker ticks. Mode 3 applies only to the hurt frames, 21 and up.
    int mode = 1;
    if (!blinkVisible) {
      mode = 2;
    } else if (flashPending) {
      flashPending = false;
      mode = 2;
    } else if (stunned) {
      if (stunTimer % 3 == 1) {
        mode = 3;
      }
    } else if (dying) {
      if (deathTicks > 0) {
        if (deathTicks % 2 == 0) {
          mode = 3;
        }
      } else if (brakeTimer % 2 == 1) {
        mode = 3;
      }
    }
    if (mode == 3 && animFrame < 21) {
      mode = 1;
    }
    if (facingRight) {
      renderer.queueSprite(playerX, playerY + 2, animFrame, mode, 0);
    } else {
      // When facing left, the player is drawn mirrored from playerX + 27.
      renderer.queueSprite(playerX + 27, playerY + 2, animFrame, mode, 4);
    }
    drawSparks();
    if (dustFrameA != -1 && dustDelayA == 0) {
      renderer.queueSprite(dustX, dustY, dustFrameA + 110, 1, 0);
    }
    if (dustFrameB != -1 && dustDelayB == 0) {
      renderer.queueSprite(dustX + 10, dustY, dustFrameB + 110, 1, 0);
    }
    // The skid alternates frames 115 and 116 every two ticks, and is mirrored and placed 14 px
    // further right when facing left.
    if (skidTimer != -1 && skidPhase != 2) {
      if (facingRight) {
        renderer.queueSprite(skidX, skidY, (skidTimer >> 1 & 1) + 115, 1, 0);
      } else {
        renderer.queueSprite(skidX + 14, skidY, (skidTimer >> 1 & 1) + 115, 1, 4);
      }
    }
    drawSlots(0, 25);
    drawSlots(37, 9);
    int j = 8;
    while (--j >= 0) {
      if (popupAge[j] != -1) {
        renderer.queueSprite(popupX[j], popupY[j], popupAge[j] + 48, 1, 0);
      }
    }
    drawEntities(true);
    drawHud();
  }

  /**
   * Advances the landing dust and skid effect timers.
   */
  private final void tickEffectTimers() {
    // Dust and skid timers stand still while the player is stunned. Each dust puff waits out its
    // delay, then plays 5 frames; the skid lasts 5 ticks.
    if (!stunned) {
      if (dustFrameA != -1) {
        if (dustDelayA > 0) {
          dustDelayA--;
        } else if (++dustFrameA >= 5) {
          dustFrameA = -1;
        }
      }
      if (dustFrameB != -1) {
        if (dustDelayB > 0) {
          dustDelayB--;
        } else if (++dustFrameB >= 5) {
          dustFrameB = -1;
        }
      }
      if (skidTimer != -1) {
        if (++skidTimer > 4) {
          skidTimer = -1;
        } else if (--skidPhase <= 0) {
          skidPhase = 2;
        }
      }
    }
  }

  /**
   * Draws score, timer, lives, energy, coins and the level banner.
   */
  private final void drawHud() {
    int vx = TileMap.offsetX;
    int vy = TileMap.offsetY;
    // For the score digits, the divisor grows to the highest power of ten not above the score. For
    // example, 4071 gives divisor 1000 and 4 digits, and a score of 0 prints a single 0.
    int digits = 1;
    int x = vx + 1;
    int y = vy + 1;
    int value = score;
    int divisor;
    if (value == 0) {
      divisor = 10;
    } else {
      for (divisor = 1; value >= divisor * 10; divisor *= 10) {
        digits++;
      }
    }
    while (--digits >= 0) {
      int digit = value / divisor;
      value %= divisor;
      renderer.queueSprite(x, y, 81 + digit, 1, 0);
      x += 8;
      divisor /= 10;
    }
    /* timer */
    int font = 81;
    // The flashing timer uses the second digit font (128) on three of every four ticks.
    if (timeFlash > 0 && --timeFlash % 4 <= 2) {
      font = 128;
    }
    // The time is right-aligned, with its last digit at view X 119.
    int time = timeLeft;
    int timeY = vy + 1;
    if (time >= 0) {
      int timeX = vx + 120 - 1;
      if (time > 9) {
        if (time > 99) {
          int digit = time / 100;
          time %= 100;
          renderer.queueSprite(timeX - 16, timeY, font + digit, 1, 0);
        }
        int digit = time / 10;
        time %= 10;
        renderer.queueSprite(timeX - 8, timeY, font + digit, 1, 0);
      }
      renderer.queueSprite(timeX, timeY, font + time, 1, 0);
    }
    /* lives */
    int lifeFont = 81;
    if (lifeFlashTimer > 0 && --lifeFlashTimer % 4 <= 2) {
      lifeFont = lifeFlashColor;
    }
    int count = lives;
    int lifeX = vx + 1;
    int lifeY = vy + 150 - 1;
    // Lives sit at the bottom left, with up to two digits.
    if (count > 9) {
      int digit = count / 10;
      count %= 10;
      renderer.queueSprite(lifeX, lifeY, lifeFont + digit, 1, 0);
      lifeX += 8;
    }
    renderer.queueSprite(lifeX, lifeY, lifeFont + count, 1, 0);
    /* energy gauge */
    int full = energy / 3;
    int gaugeX = vx + 1 - 2;
    lifeY -= 14;
    while (--full >= 0) {
      renderer.queueSprite(gaugeX, lifeY, 77, 1, 0);
      gaugeX += 8;
    }
    int partial = energy % 3;
    if (partial > 0) {
      if (--energyBlink < 1) {
        energyBlink = (byte) (partial == 1 ? 2 : 9);
        renderer.queueSprite(gaugeX, lifeY, 77, 2, 0);
      } else {
        renderer.queueSprite(gaugeX, lifeY, 77, 1, 0);
      }
    }
    /* coins */
    int coinFont = 81;
    if (coinFlashTimer > 0 && --coinFlashTimer % 4 <= 2) {
      coinFont = coinFlashColor;
    }
    // Coins show an icon at the bottom right and up to three right-aligned digits.
    renderer.queueSprite(vx + 113 - 1, vy + 137 - 1, 108, 1, 0);
    int coinCount = coins;
    int coinX = vx + 120 - 1;
    int coinY = vy + 150 - 1;
    if (coinCount > 9) {
      if (coinCount > 99) {
        int digit = coinCount / 100;
        coinCount %= 100;
        renderer.queueSprite(coinX - 16, coinY, coinFont + digit, 1, 0);
      }
      int digit = coinCount / 10;
      coinCount %= 10;
      renderer.queueSprite(coinX - 8, coinY, coinFont + digit, 1, 0);
    }
    renderer.queueSprite(coinX, coinY, coinFont + coinCount, 1, 0);
    // The banner shows sprite 103 and the level number as a sprite from 94 onward.
    if (showBanner) {
      int bannerTop = vy + bannerY;
      int bannerX = vx + 31;
      renderer.queueSprite(bannerX, bannerTop, 103, 1, 0);
      bannerX += 54;
      renderer.queueSprite(bannerX, bannerTop - 1, 93 + (level + 1), 1, 0);
    }
    if (warning) {
      int step = warningY - 29;
      if (step > 8) {
        step = 8;
      }
      warningY -= step;
      renderer.queueSprite(vx + 26, vy + warningY, 109, 1, 0);
    }
    // The label slides 128, 112, 96 ... 16, holds for about 20 ticks, then moves toward -96 at 16
    // px per tick.
    if (bannerActive) {
      if (bannerState == 0) {
        bannerSlide = 128;
        if (!canvas.hasEdges()) {
          bannerState = 1;
        }
      }
      if (bannerState == 1) {
        int target = 16;
        int step = bannerSlide - target;
        if (step > 16) {
          step = 16;
        }
        bannerSlide -= step;
        if (bannerSlide <= target) {
          bannerState = 2;
          bannerPhase = 20;
        }
      }
      if (bannerState == 2 && --bannerPhase < 0) {
        bannerState = 3;
      }
      if (bannerState == 3) {
        int target = -96;
        int step = bannerSlide - target;
        if (step > 16) {
          step = 16;
        }
        bannerSlide -= step;
        bannerY -= 4;
        if (bannerSlide <= target) {
          bannerActive = false;
          showBanner = false;
        }
      }
      renderer.queueSprite(vx + bannerSlide, vy + 32, 91, 1, 0);
    }
  }

  /**
   * Draws the combo counter and the boss energy bar.
   */
  private final void drawComboAndBossGauge() {
    int screenW = 128;
    // With the fixed 128-px screen width, the compact layout is always used.
    int compact = screenW <= 132 ? 1 : 0;
    int vx = TileMap.offsetX;
    if (comboActive || comboFading) {
      int count = comboCount;
      int width;
      if (compact == 0) {
        width = 121;
      } else {
        width = 24;
      }
      if (count >= 10) {
        width += 11;
      }
      if (count >= 100) {
        width += 11;
      }
      int target;
      // The banner eases toward X 1 by at most 17 px per tick. In the second half of its fade it
      // moves toward -width and slides off.
      if (!comboActive && comboFadeTimer < 25) {
        target = -width;
      } else if (compact == 0) {
        target = (screenW - width) / 2;
      } else {
        target = 1;
      }
      int step = target - comboBannerX;
      if (step > 0) {
        if (step > 17) {
          step = 17;
        }
      } else if (step < 0 && step < -17) {
        step = -17;
      }
      comboBannerX += step;
      int x = comboBannerX;
      int y = TileMap.offsetY + 1;
      y += 11;
      if (compact == 0) {
        renderer.queueSprite(vx + x, y, 91, 1, 0);
        x += 97;
      } else {
        y--;
      }
      renderer.queueSprite(vx + x, y, 92, 1, 0);
      x += 13;
      y--;
      // Combo digits use the large font from sprite 93 and can have up to three digits.
      if (count >= 10) {
        if (count >= 100) {
          renderer.queueSprite(vx + x, y, 93 + count / 100, 1, 0);
          x += 11;
          count %= 100;
        }
        renderer.queueSprite(vx + x, y, 93 + count / 10, 1, 0);
        x += 11;
        count %= 10;
      }
      renderer.queueSprite(vx + x, y, 93 + count, 1, 0);
    }
    // The boss gauge has five cells of hitsToKill HP each, centred at the top, shown while the
    // boss is awake and alive.
    if (enemyNear && entityBaseType[bossIndex] != -1) {
      int sprite = compact != 0 ? 106 : 104;
      int cell = compact != 0 ? 8 : 17;
      int x = vx + (screenW - (5 * cell + 4)) / 2;
      int y = TileMap.offsetY + 4;
      int hp = entityHp[bossIndex];
      int blink = frameCounter % 4 >= 2 ? 1 : 0;
      // The switch to anger happens here, when HP falls to two cells, e.g. at 10 HP with 5 HP per
      // cell. It starts pattern 4 at once and adds pattern 3 to the cycle.
      if (hp <= hitsToKill * 2 && !angry) {
        angry = true;
        setAttack(4);
        attackCooldown = 0;
        attackPatternCount = 4;
      }
      for (int i = 0; i < 5; i++) {
        // Below half a cell of HP the first cell blinks. Cells whose share is used up are drawn
        // empty, using the next sprite.
        if (hp < hitsToKill >> 1 && blink != 0 && i == 0) {
          renderer.queueSprite(x, y, sprite, 2, 0);
        } else {
          renderer.queueSprite(x, y, hp < 1 ? sprite + 1 : sprite, 1, 0);
        }
        x += cell + 1;
        hp -= hitsToKill;
      }
    }
  }

  /**
   * Saves the game progress.
   */
  private final void saveProgress() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record format: easy flag, level byte, lives byte, score int. From level 2 on, a blank
      // record (level -1) is written so there is nothing to continue.
      if (level >= 2) {
        dos.writeBoolean(false);
        dos.writeByte(-1);
        dos.writeByte(-1);
        dos.writeInt(-1);
      } else {
        dos.writeBoolean(easyMode);
        dos.writeByte(level);
        dos.writeByte(lives);
        dos.writeInt(score);
      }
      byte[] data = baos.toByteArray();
      // Record 1 of store "1pL" is overwritten when it exists and added otherwise. Any failure
      // leaves the previous save in place.
      RecordStore rs = RecordStore.openRecordStore("1pL", true);
      byte[] existing = null;
      try {
        existing = rs.getRecord(1);
      } catch (Throwable t) {
      }
      if (existing == null) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Throwable t) {
    }
  }

  /**
   * Loads the saved progress; returns whether it can be continued.
   */
  private final boolean loadSave() {
    boolean hasLevel = false;
    try {
      RecordStore rs = RecordStore.openRecordStore("1pL", false);
      try {
        byte[] data = rs.getRecord(1);
        if (data != null) {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
          savedEasyMode = dis.readBoolean();
          savedLevel = dis.readByte();
          savedLives = dis.readByte();
          savedScore = dis.readInt();
          dis.close();
          // A save counts only for level 0 or 1 with lives left. Continue then starts at the saved
          // level + 1.
          hasLevel = savedLevel > -1 && savedLives > 0;
          if (savedLevel >= 2) {
            hasLevel = false;
          }
        }
      } catch (Throwable t) {
      }
      rs.closeRecordStore();
    } catch (Throwable t) {
    }
    return hasLevel;
  }

  /**
   * Loads the high score and player name.
   */
  private final boolean loadHighScore() {
    boolean hasScore = false;
    // Without a stored record the high score is 1000 and the name is left unchanged.
    GameCanvas.g_highScore = 1000;
    try {
      RecordStore rs = RecordStore.openRecordStore("1pH", false);
      try {
        byte[] data = rs.getRecord(1);
        if (data != null) {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
          GameCanvas.g_highScore = dis.readInt();
          playerName = dis.readUTF();
          dis.close();
          hasScore = true;
        }
      } catch (Throwable t) {
      }
      rs.closeRecordStore();
    } catch (Throwable t) {
    }
    return hasScore;
  }

  /**
   * Stores the score if it beats the high score.
   */
  private final void checkHighScore() {
    newHighScore = false;
    // The stored value is re-read first so the comparison uses the persisted high score.
    loadHighScore();
    if (score > GameCanvas.g_highScore) {
      GameCanvas.g_highScore = score;
      newHighScore = true;
      saveHighScore();
    }
  }

  /**
   * Saves the high score and player name.
   */
  public final void saveHighScore() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Record format: the high score as an int, then the name written with writeUTF.
      dos.writeInt(GameCanvas.g_highScore);
      dos.writeUTF(playerName);
      byte[] data = baos.toByteArray();
      dos.close();
      RecordStore rs = RecordStore.openRecordStore("1pH", true);
      byte[] existing = null;
      try {
        existing = rs.getRecord(1);
      } catch (Throwable t) {
      }
      if (existing == null) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Throwable t) {
    }
  }

  /**
   * Starts an explosion popup at the given position.
   */
  private final void spawnPopup(int x, int y) {
    int k = 8;
    int s = popupCursor;
    int free = -1;
    // The 8 popups form a ring searched from the entry after the cursor; when all are busy, the
    // new popup is dropped. The stored position is 16 px up and left of the given centre.
    while (--k >= 0) {
      if (++s >= 8) {
        s = 0;
      }
      if (popupAge[s] == -1) {
        free = s;
        break;
      }
    }
    popupCursor = s;
    if (free != -1) {
      popupX[free] = (short) (x - 16);
      popupY[free] = (short) (y - 16);
      popupAge[free] = 0;
    }
  }

  /**
   * Allocates the slot, entity, sparkle and popup arrays.
   */
  private final void loadLevelTables() {
    // Sizes: 46 slots (25 pickups, 12 shots, 9 energy), 52 entities, 7 sparkles and 8 popups. A
    // level script must not place more entities or pickups than these arrays hold.
    slotState = new byte[46];
    slotAnim = new byte[46];
    slotSpeed = new byte[46];
    slotTimer = new short[46];
    slotHeading = new short[46];
    slotAngle = new short[46];
    slotFrame = new short[46];
    slotPosX = new int[46];
    slotPosY = new int[46];
    slotVelX = new short[46];
    slotVelY = new short[46];
    slotLarge = new boolean[46];
    slotHoldA = new short[46];
    slotHoldB = new short[46];
    slotPlacedLarge = new boolean[46];
    entityType = new byte[52];
    entityBaseType = new byte[52];
    entityPrevFrame = new byte[52];
    entityAnimFrame = new byte[52];
    entitySprite = new byte[52];
    entityTimer = new byte[52];
    entityCooldown = new byte[52];
    entityFlashTimer = new byte[52];
    entitySavedFrame = new byte[52];
    entityHits = new byte[52];
    entityWait = new byte[52];
    sparkX = new short[7];
    sparkY = new short[7];
    sparkAge = new short[7];
    entityHp = new short[52];
    entityX = new short[52];
    entityY = new short[52];
    entityStartX = new short[52];
    entityEndX = new short[52];
    entityCounter = new short[52];
    entityPower = new byte[52];
    entityStep = new byte[52];
    entityLimitY = new short[52];
    entityFacingRight = new boolean[52];
    entityActive = new boolean[52];
    entityStunned = new boolean[52];
    entityAlerted = new boolean[52];
    entityPhase = new boolean[52];
    popupX = new short[8];
    popupY = new short[8];
    popupAge = new byte[8];
  }

  /**
   * Releases the level resources.
   */
  private final void freeLevelData() {
    TileMap.tilePixels = null;
    TileMap.mapCells = null;
    if (TileMap.spriteData != null) {
      for (int i = 0; i < TileMap.spriteData.length; i++) {
        TileMap.spriteData[i] = null;
      }
      TileMap.spriteData = null;
    }
    slotState = null;
    slotAnim = null;
    slotSpeed = null;
    slotTimer = null;
    slotHeading = null;
    slotAngle = null;
    slotFrame = null;
    slotHoldA = null;
    slotHoldB = null;
    slotPlacedLarge = null;
    slotPosX = null;
    slotPosY = null;
    slotVelX = null;
    slotVelY = null;
    slotLarge = null;
    entityType = null;
    entityBaseType = null;
    entityPrevFrame = null;
    entityAnimFrame = null;
    entitySprite = null;
    entityTimer = null;
    entityCooldown = null;
    entityFlashTimer = null;
    entitySavedFrame = null;
    entityHits = null;
    entityWait = null;
    sparkX = null;
    sparkY = null;
    sparkAge = null;
    entityHp = null;
    entityX = null;
    entityY = null;
    entityStartX = null;
    entityEndX = null;
    entityCounter = null;
    entityPower = null;
    entityStep = null;
    entityLimitY = null;
    entityFacingRight = null;
    entityActive = null;
    entityStunned = null;
    entityAlerted = null;
    entityPhase = null;
    popupX = null;
    popupY = null;
    popupAge = null;
  }

  /**
   * Starts the game thread.
   */
  public final synchronized void startThread() {
    // The check and the start share one lock, so only one game thread runs, and none starts after
    // destroyApp has set quitting.
    if (!quitting && gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Shows the plain backdrop map, optionally with the moving background.
   */
  private final void showBackdrop(int direction) {
    // Builds an 18x22 map filled with tile 374 for the results screens. A nonzero direction also
    // draws the moving sprites: 1 moves them down for game over, -1 up for the winner screen.
    canvas.setScreen(GameCanvas.SCRN_SUSPENDED);
    int cols = 18;
    int rows = 22;
    int total = cols * rows;
    TileMap.mapCells = new short[total];
    for (int i = 0; i < total; i++) {
      TileMap.mapCells[i] = 374;
    }
    setTileMap(cols, rows, TileMap.mapCells);
    if (direction != 0) {
      drawBackground(direction);
    }
  }

  private final int randomInt(int bound) {
    // Folding the sign of the remainder gives a value in 0..bound-1.
    int value = rng.nextInt() % bound;
    if (value < 0) {
      value = -value;
    }
    return value;
  }

  /**
   * Randomizes the background sprites.
   */
  private final void initBackground() {
    bgX = new int[20];
    bgY = new int[20];
    bgFrame = new int[20];
    bgSubFrame = new int[20];
    bgKind = new int[20];
    bgSubTimer = new int[20];
    for (int i = 0; i < 20; i++) {
      bgX[i] = randomInt(128);
      bgY[i] = randomInt(160);
      // Frames are staggered by index and kinds are chosen at random, so the sprites move at
      // different speeds.
      bgFrame[i] = i % 5;
      bgSubFrame[i] = 0;
      bgKind[i] = randomInt(5);
      bgSubTimer[i] = 0;
    }
  }

  private final void freeBackground() {
    bgX = null;
    bgY = null;
    bgFrame = null;
    bgSubFrame = null;
    bgKind = null;
    bgSubTimer = null;
  }

  /**
   * Moves the background sprites and draws them.
   */
  private final void updateBackground(int direction) {
    for (int i = 0; i < 20; i++) {
      int p = bgSubFrame[i];
      int k = bgFrame[i];
      // Speeds are fractional: per tick, a sprite's frame moves bgFrameSteps / 4 frames and its Y
      // moves bgTickSteps / 100 px. For example, kind 1 moves 1.5 px per tick by alternating steps
      // of 1 and 2. Y wraps between -16 and 160, taking a new random X.
      for (p += bgFrameSteps[bgKind[i]]; p >= 4; p -= 4) {
        k -= direction;
        if (k < 0) {
          k += 5;
        } else if (k >= 5) {
          k -= 5;
        }
      }
      bgFrame[i] = k;
      bgSubFrame[i] = p;
      p = bgSubTimer[i];
      k = bgY[i];
      for (p += bgTickSteps[bgKind[i]]; p >= 100; p -= 100) {
        k += direction;
        if (k < -16) {
          k = 160;
          bgX[i] = randomInt(128);
        } else if (k > 160) {
          k = -16;
          bgX[i] = randomInt(128);
        }
      }
      bgY[i] = k;
      bgSubTimer[i] = p;
    }
    drawBackground(direction);
  }

  /**
   * Draws the background sprites.
   */
  private final void drawBackground(int direction) {
    renderer.clearQueue();
    renderer.scrollTo(0, 0);
    for (int i = 0; i < 20; i++) {
      // Background sprites start at 37 and use mode 3 when moving up.
      renderer.queueSprite(bgX[i], bgY[i], 37 + bgFrame[i], direction < 0 ? 3 : 1, 0);
    }
  }

  /**
   * Replaces the renderer's tile map and recenters the view.
   */
  private final void setTileMap(int cols, int rows, short[] tiles) {
    // Map sizes are in 8-px tiles; the pixel sizes set the scroll limits used by clampMenuScroll.
    renderer.setViewSize(16, 20);
    TileMap.mapCells = tiles;
    TileMap.mapWidth = cols;
    TileMap.mapHeight = rows;
    TileMap.mapPixelWidth = cols << 3;
    TileMap.mapPixelHeight = rows << 3;
    renderer.clearQueue();
    renderer.centerOn(0, 0);
  }

  /**
   * Handles menu navigation and activation.
   */
  private final boolean handleMenuInput() {
    // The menu backdrop scrolls every tick while the menu is shown.
    scrollMenu();
    int i = menuSelection;
    int selected = i;
    // Up and down move to the nearest enabled entry above or below; the selection stays put
    // when there is none.
    if (GameCanvas.g_padKey == GameCanvas.PAD_UP) {
      GameCanvas.g_padKey = 0;
      while (--i >= 0) {
        if (menuEnabled[i]) {
          selected = i;
          break;
        }
      }
      setMenuIndex(selected);
      return false;
    }
    if (GameCanvas.g_padKey == GameCanvas.PAD_DOWN) {
      GameCanvas.g_padKey = 0;
      while (++i < 7) {
        if (menuEnabled[i]) {
          selected = i;
          break;
        }
      }
      setMenuIndex(selected);
      return false;
    }
    if (GameCanvas.g_miscKeyPressed) {
      GameCanvas.g_miscKeyPressed = false;
      switch (i) {
        case 0:
          // Resume restores the saved view and the screen recorded in nextState, either play or
          // level complete.
          canvas.setScreen(GameCanvas.SCRN_BLANK);
          renderer.setViewSize(16, 20);
          renderer.clearQueue();
          renderer.centerOn(savedViewX, savedViewY);
          canvas.setScreen(nextState);
          break;
        case 1:
        case 2:
          // A new game starts at level 0 with 3 lives and a score of 0. Entry 1 is easy, entry 2
          // hard.
          canvas.setScreen(GameCanvas.SCRN_BLANK);
          level = 0;
          lives = 3;
          score = 0;
          easyMode = i == 1;
          startLevel();
          resetLevel();
          setMenuIndex(0);
          break;
        case 3:
          // Continue reloads the save and starts the level after the saved one, with its lives,
          // score and difficulty.
          canvas.setScreen(GameCanvas.SCRN_BLANK);
          hasSave = loadSave();
          menuEnabled[3] = hasSave;
          level = (byte) (savedLevel + 1);
          lives = savedLives;
          score = savedScore;
          easyMode = savedEasyMode;
          startLevel();
          resetLevel();
          setMenuIndex(0);
          break;
        case 4:
          canvas.setScreen(GameCanvas.SCRN_HELP);
          break;
        case 5:
          canvas.showNameForm();
          break;
        case 6:
          // Exit destroys the app, and the true result ends the game thread.
          shutdown = true;
          try {
            destroyApp(true);
            notifyDestroyed();
          } catch (Throwable t) {
          }
          return true;
        default:
          break;
      }
    }
    return false;
  }

  /**
   * Computes the scroll limits and clamps the menu background scroll.
   */
  private final void clampMenuScroll() {
    // The limits are the map size minus the 128x160 view. The axis the current phase is not moving
    // along is pinned to the edge that phase runs along.
    maxScrollX = TileMap.mapPixelWidth - 128;
    maxScrollY = TileMap.mapPixelHeight - 160;
    if (scrollX > maxScrollX) {
      scrollX = maxScrollX;
    }
    if (scrollY > maxScrollY) {
      scrollY = maxScrollY;
    }
    switch (scrollPhase) {
      case 0:
        scrollY = 0;
        break;
      case 1:
        scrollX = maxScrollX;
        break;
      case 2:
        scrollY = maxScrollY;
        break;
      case 3:
        scrollX = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Moves the menu background through the four scroll phases.
   */
  private final void scrollMenu() {
    // The view circles the map edges at 2 px per tick: right along the top, down the right side,
    // left along the bottom and up the left side.
    switch (scrollPhase) {
      case 0:
        scrollX += 2;
        if (scrollX >= maxScrollX) {
          scrollX = maxScrollX;
          scrollPhase++;
        }
        break;
      case 1:
        scrollY += 2;
        if (scrollY >= maxScrollY) {
          scrollY = maxScrollY;
          scrollPhase++;
        }
        break;
      case 2:
        scrollX -= 2;
        if (scrollX <= 0) {
          scrollX = 0;
          scrollPhase++;
        }
        break;
      case 3:
        scrollY -= 2;
        if (scrollY <= 0) {
          scrollY = 0;
          scrollPhase = 0;
        }
        break;
      default:
        break;
    }
    renderer.clearQueue();
    renderer.scrollTo(scrollX, scrollY);
  }

  /**
   * Loads the tile graphics and the tile maps and shows the first map.
   */
  private final void loadTiles() {
    try {
      // "/tm" holds all level maps. Only the first block is decoded here, as the menu backdrop,
      // using the same run-length format as startLevel.
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/til"));
      is.readFully(TileMap.tilePixels = new byte[26752]);
      is.close();
      is = new DataInputStream(getClass().getResourceAsStream("/tm"));
      levelData = new short[14006];
      for (int idx = 0; idx < 14006; idx++) {
        levelData[idx] = is.readShort();
      }
      is.close();
      System.gc();
      int pos = 0;
      // Skips the block's length word.
      pos++;
      short cols = levelData[pos++];
      short rows = levelData[pos++];
      int len = cols * rows;
      short[] tiles = new short[len];
      int count = 0;
      while (len > 0) {
        short cmd = levelData[pos++];
        if (cmd <= 0) {
          short tile = (short) -cmd;
          short repeat = levelData[pos++];
          len -= repeat;
          while (--repeat >= 0) {
            tiles[count++] = tile;
          }
        } else {
          len--;
          tiles[count++] = cmd;
        }
      }
      setTileMap(cols, rows, tiles);
      clampMenuScroll();
    } catch (Throwable t) {
    }
  }

  /**
   * Clears the sparkle ring and resets its spawn timer.
   */
  private final void resetSparks() {
    sparkCursor = 0;
    // A timer of 999 lets the first sparkle of an attempt appear at once.
    sparkTimer = 999;
    for (int i = 0; i < 7; i++) {
      sparkAge[i] = -1;
    }
  }

  /**
   * Spawns a sparkle around the player; higher combos spawn faster.
   */
  private final void spawnSpark() {
    // Higher combos shorten the interval: 7 ticks at combo 2, 5 at combo 5, 1 at combo 13.
    // Sparkles spawn only in easy mode.
    int interval = 7 - (combo - 1 >> 1);
    if (++sparkTimer < interval) {
      return;
    }
    sparkTimer = 0;
    // Positions fall within -13..13 px of a point 6 px right and 4 px down from the player origin.
    // The ring of 7 overwrites the oldest sparkle.
    sparkX[sparkCursor] = (short) (playerX + 6 + rng.nextInt() % 14);
    sparkY[sparkCursor] = (short) (playerY + 4 + rng.nextInt() % 14);
    sparkAge[sparkCursor] = 0;
    sparkCursor = (sparkCursor + 1) % 7;
  }

  /**
   * Advances each sparkle's age until it expires.
   */
  private final void ageSparks() {
    for (int i = 0; i < 7; i++) {
      short s = sparkAge[i];
      if (s != -1) {
        short next = (short) (s + 1);
        // Each sparkle lives 7 ticks.
        if (next >= 7) {
          next = -1;
        }
        sparkAge[i] = next;
      }
    }
  }

  /**
   * Draws every active sparkle.
   */
  private final void drawSparks() {
    for (int i = 0; i < 7; i++) {
      short s = sparkAge[i];
      if (s != -1) {
        // The sparkle's age picks its sprite from 138 onward via sparkFrames.
        renderer.queueSprite(sparkX[i], sparkY[i], 138 + sparkFrames[s], 1, 0);
      }
    }
  }

  /**
   * Selects a menu entry and updates the first/last flags.
   */
  private final void setMenuIndex(int index) {
    menuSelection = index;
    // The flags tell the menu whether any enabled entry exists above or below the selection.
    boolean first = true;
    int i = index;
    while (--i >= 0) {
      if (menuEnabled[i]) {
        first = false;
        break;
      }
    }
    atFirstMenu = first;
    boolean last = true;
    i = index;
    while (++i < 7) {
      if (menuEnabled[i]) {
        last = false;
        break;
      }
    }
    atLastMenu = last;
  }
}
