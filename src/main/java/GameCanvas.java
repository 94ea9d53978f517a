/*
 * Drives the whole game from one Canvas. A frame loop in run() takes each frame through four
 * steps: leave the old screen, hand out buffered keys, enter any newly requested screen and update
 * it, then repaint. Screens are negative integer codes held in the static nextState and
 * currentState. Switch statements pick each screen's init, update, draw, leave and key handlers,
 * and update methods return -1 to stay or a code to move. Key events arrive on the platform event
 * thread and wait in a small queue under the canvas lock. Besides menus, help, settings, credits,
 * high scores and language choice, it runs a three-reel slot bonus between levels and keeps
 * volume, scores and a saved game as records 1, 2 and 3 of SaveStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can host the frame loop. The state codes and most shared
 * resources are public static, so they can be reached without a canvas reference.
 */
public class GameCanvas extends Canvas implements Runnable {

    // --- System ---
    private Main midlet;
    Display display;
    /**
     * Created in initGame, so it stays null until loading (state -3) has run.
     */
    public static Random random;
    public boolean running;
    public boolean paused;
    /**
     * Frames since the last state change. updateState sets it to 0 on every change, and applyState
     * counts it up to 2520 before restarting at 0. The reel blink tests it with % 5 and the
     * name-entry cursor with % 2.
     */
    public static int frameCounter;
    /**
     * Shared per-screen counter: the logo frame count, exit countdown, title scroll position, help
     * scroll offset, load-delay step and ending hold all reuse it. Each of those screens sets it
     * in its init before using it.
     */
    public static int stateTimer;
    /**
     * Holds the Logo1/Logo3 images during state -2, then the title image during -9. clearLogo
     * drops it when the title screen is left.
     */
    public Image logoImage;
    /**
     * Full-screen off-screen image created in the constructor; backGraphics draws into it.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    /**
     * Soft-key image loaded on the flag screen and passed to MathUtil.drawSoftKey by nearly every
     * later screen.
     */
    public Image softKeyImage;
    public Image uiPanel;
    public Image wordImage;
    public Image talkImage;
    public Image jianImage;
    public Image jian1Image;
    public int menuIndex;
    /**
     * Set to 1 by any mapped key other than -1 on the title screen; updateTitle then moves to the
     * menu (-4).
     */
    public byte startRequested;

    // --- State machine ---
    public static int nextState;
    /**
     * Screen whose update and draw methods run now. It starts at -1, which no switch handles, so
     * the first frame only enters the logo.
     */
    public static int currentState;
    /**
     * Screen that the resume screen returns to. hideNotify records the pending nextState here
     * unless that is already -16.
     */
    public int previousState;

    // --- Resources ---
    public static ImageLoader resourceLoader;
    public static LevelScene levelScene;
    public static MenuScreen menuScreen;
    public static SoundPlayer soundPlayer;
    public static SaveStore recordStore;
    /**
     * Eight, matching the eight advanceProgress calls in initGame, so progressPercent ends at
     * exactly 100.
     */
    public int progressTotal;
    public int progressCount;
    public int progressPercent;

    // --- Input ---
    private int eventIndex;
    /**
     * Number of queued events in keyEvents. keyPressed and keyReleased stop queuing once it
     * reaches 5, so further events in the same frame are dropped.
     */
    private int keyCount;
    /**
     * Five slots of {type, mapped key}, where type 1 is a press and 2 a release. They are written
     * on the event thread and drained by dispatchKeys, all under the canvas lock.
     */
    private int[][] keyEvents;

    // --- Game state ---
    public boolean quitSelected;
    public boolean musicOn;
    /**
     * 0 when no music is marked as playing, 1 after the title screen has started track 0. Screens
     * that stop the music reset it to 0, so the title starts the track again on return.
     */
    public byte musicPlaying;
    /**
     * Volume kept as the single byte of record 1; 0 also means music off. It starts at 4 when the
     * record does not exist.
     */
    public byte savedVolume;
    /**
     * Working copy of the volume on the settings screen. It moves in steps of 2 and is copied to
     * savedVolume only when key 10 commits the screen.
     */
    public byte volumeLevel;
    /**
     * True while the LevelScene built by createScene is meant to persist. createScene,
     * destroyScene and disposeScene act on the scene only when it is false, and quitting or ending
     * a round clears it so the level is rebuilt.
     */
    public static boolean gameReady;
    private static long frameStart;
    private static long elapsedTime;
    /**
     * Vertical position of each credit line, one per creditLines entry. The last slot is never
     * moved or drawn.
     */
    public int[] creditY;
    public int scrollPos;
    public int pageIndex;
    public int stage;
    /**
     * Only its length (20) is read here: a stage equal to it marks the final round, which leads to
     * the ending instead of another level.
     */
    public int[] stageLevels = new int[20];
    public int[] stageMoves = new int[20];
    public int[] slots = new int[6];
    public TextPager textBox;
    public TextPager messageBox;
    public int menuCursor;
    public int spawnCounter;
    public boolean confirmed;
    public int savedStage;
    public byte subMenuIndex;
    public boolean musicSetting;
    /**
     * Names of the five high-score rows, kept parallel to scores. initRecords shifts both arrays
     * together, so index i of each belongs to the same entry.
     */
    public String[] recordNames = {"com", "com", "com", "com", "com"};
    public String inputText;
    public int[] letterIndices = {0, 0, 0};
    public int letterCursor;
    /**
     * High scores in descending order. initRecords inserts a new score, and saveScores stores the
     * whole table as record 2.
     */
    public int[] scores = {0, 0, 0, 0, 0};
    public int newScore;
    public int insertIndex;
    public int scoreValue;
    public boolean levelActive;
    public boolean readyFlag;
    public boolean bannerMessage;
    public int timerA;
    public int timerB;
    public static int gameMode;

    // --- Reel/slot machine state ---
    public int[][] reelCells = new int[3][5];
    /**
     * Pixel scroll of each reel inside a 40-pixel cell. When it reaches 40 the reel's symbols
     * shift by one cell and the scroll restarts from 0.
     */
    public int[] reelOffsets = new int[3];
    /**
     * Index into GameTables.reelSteps that gives each reel's pixels per frame. A spin starts at
     * the last index, and a locked reel steps down to 0.
     */
    public int[] reelSpeed = new int[3];
    /**
     * Set for reel stopCount each time key 5 is pressed during phase 1. Only locked reels slow
     * down.
     */
    public boolean[] reelLocked = new boolean[3];
    /**
     * Symbol a locked reel stops on. It is -1 until the first cell shift after the lock, when it
     * takes that reel's new top cell.
     */
    public int[] reelTarget = new int[3];
    /**
     * Number of reels already locked. drawReelRow lights reels from this index to 2, and the load
     * delay sets it to 3 so no light shows before a spin.
     */
    public int stopCount;
    public int totalScore;
    public int bonusValue;
    /**
     * Stake that drawBet derives from betLevel and bonusValue; checkWin multiplies it on a triple
     * match.
     */
    public int payout;
    public boolean spinning;
    public boolean slideIn;
    public int slideFrame;
    public boolean stageCleared;
    /**
     * 0 until key 5 starts the spin in bet mode, then 1 while key 5 locks the reels one by one.
     */
    public int phase;
    /**
     * Spin result in score points, fixed once by checkWin. A non-zero value also tells betKey that
     * the round still has to be settled.
     */
    public int winAmount;
    /**
     * Decimal digit count of winAmount, computed once by checkWin; 0 means not yet computed.
     */
    public int winDigits;
    /**
     * True when all three pay-line symbols match. It picks the banner's prefix glyph and decides
     * whether winAmount is added or subtracted.
     */
    public boolean isJackpot;
    public int bonusIndex;
    /**
     * Bet bar position from 0 to 9, changed by keys 4 and 6 while betting.
     */
    public int betLevel;
    /**
     * Highlighted choice before betting: 0 for the bet option, 1 for skip.
     */
    public int selectIndex;
    public Image handleImg;
    public Image frameImg;
    public Image lightImg;
    public Image itemImg;
    public Image barImg;
    public Image barFillImg;
    public Image winWordImg;
    public Image xuantiaoImg;
    public Image ui6Img;
    public int resultType;
    /**
     * Frames left to show the win banner. checkWin starts it at 25, and updateReels counts it down
     * while spinning.
     */
    public int countdown;
    public int blink;
    /**
     * Cycles 0 to 3 each frame while not in bet mode; changing the selection resets it to 0.
     */
    public int blinkPhase;
    public boolean betMode;
    public int[] menuOrder = new int[4];
    public int bannerTicks;
    public int speed = 1;
    public int movesLeft;
    public int animFrames;
    public int unusedB;
    /**
     * Size unit for drawIris, grown by 3 per growIris call.
     */
    public int irisSize;
    public int unusedC;
    public Image[] baseMaps = new Image[3];
    public int tickX;
    public int repeatCount;
    public boolean exitRequested;
    public int backdropIndex;
    public static BitmapFont bitmapFont;
    private Image cachedImage;
    public int lastTick;
    public Image allItemImg;
    public static boolean firstRun;
    public int cursorBlink;
    public boolean hasSave;
    /**
     * Five flag images on the language screen. The chosen index becomes languageIndex, which
     * selects both the text file and the font image.
     */
    public Image[] flagImages = new Image[5];
    public Image flagNameImg;
    public Image flagBorder;
    public int flagIndex;
    public int charSelect;
    public int languageIndex;
    public boolean scrollUp;
    public boolean scrollDown;
    /**
     * Length of the help scroll-bar thumb, computed by initHelp.
     */
    public int maxScroll;

    /**
     * Leaves currentState at -1 and nextState at -2, so the first frame sees a change and enters
     * the logo screen. The key queue, image loader, text pagers and sound player are made here;
     * text, font and records wait for initGame.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        this.stage = 0;
        currentState = -1;
        nextState = -2;
        this.keyCount = 0;
        this.keyEvents = new int[5][2];
        resourceLoader = new ImageLoader();
        this.textBox = new TextPager();
        this.messageBox = new TextPager();
        soundPlayer = new SoundPlayer(1);
        firstRun = false;
        gameReady = false;
        this.setFullScreenMode(true);
        this.musicPlaying = 0;
        this.backBuffer = Image.createImage(KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.backGraphics = this.backBuffer.getGraphics();
        this.readyFlag = false;
        // Sets running so the loop in run() keeps going once started, and clears paused.
        this.resetFlags();
    }

    /**
     * Frees the level only when no scene is marked ready. updateExit calls it just before
     * destroying the MIDlet.
     */
    public void disposeScene() {
        if (!gameReady && levelScene != null) {
            levelScene.unload();
            levelScene = null;
        }
    }

    public void resetFlags() {
        this.running = true;
        this.paused = false;
    }

    public void stopRunning() {
        this.running = false;
    }

    /**
     * Called by the platform when the canvas leaves the screen. Setting paused makes run() skip
     * frame work until showNotify. When musicOn, the music is stopped and marked not playing so
     * the screen that wants it restarts it.
     */
    protected void hideNotify() {
        this.paused = true;
        if (musicOn) {
            if (soundPlayer != null) {
                soundPlayer.stopAndRewind();
            }

            this.musicPlaying = 0;
        }

        // Skipping -16 stops a second hide during the resume screen from overwriting the screen to
        // return to.
        if (nextState != -16) {
            this.previousState = nextState;
        }
    }

    /**
     * Called by the platform when the canvas is shown again. It clears the pause and routes to the
     * resume screen, whose key 10 returns to previousState, unless nextState is still the starting
     * logo state -2.
     */
    protected void showNotify() {
        // the resume screen shows text that is loaded once a language is chosen
        if (nextState != -2 && GameStrings.resumeText != null) {
            nextState = -16;
        }
        this.paused = false;
    }

    /**
     * The frame loop. While paused it does no frame work and keeps looping. Order matters:
     * leaveScene must see a change still pending from the previous frame, and keys go to the
     * screen that is current before that change is entered. updateState then enters the new
     * screen, and applyState updates it before the repaint.
     */
    public void run() {
        while (this.running) {
            if (!this.paused) {
                frameStart = System.currentTimeMillis();
                this.leaveScene();
                this.dispatchKeys();
                this.updateState();
                this.applyState();
                this.repaint();
                // In the exit screen the repaint is only queued, instead of being forced through
                // serviceRepaints before the frame timing.
                if (currentState != -7) {
                    this.serviceRepaints();
                }

                // hold each frame for at least 62 ms
                while (System.currentTimeMillis() - frameStart < 62L) {
                    Thread.yield();
                }

                try {
                    // The 10 ms sleep follows the 62 ms wait, so a frame lasts at least 72 ms, at
                    // most about 14 frames per second.
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Enters a newly requested screen: it resets frameCounter, runs the init for nextState, then
     * makes it current. The switch runs before currentState changes, so init methods can still
     * read the screen being left.
     */
    public void updateState() {
        // The level gets an update() here on every frame that -5 is requested, besides step() from
        // applyState. On the frame a new scene is built, createScene makes its own update() call.
        if (nextState == -5 && levelScene != null) {
            levelScene.update();
        }

        if (nextState != currentState) {
            frameCounter = 0;
            switch (nextState) {
                case -21:
                    this.loadFlags();
                    break;
                case -20:
                    this.initEnding();
                    break;
                case -19:
                    this.initLoadDelay();
                    break;
                case -18:
                    this.initRank();
                    break;
                case -17:
                    this.initRecords();
                    break;
                case -16:
                    this.initResume();
                    break;
                case -15:
                    this.initBlack();
                    break;
                case -14:
                    this.initOptions();
                    break;
                case -13:
                    this.initPause();
                    break;
                case -12:
                    this.initBet();
                    break;
                case -11:
                    this.initHelp();
                    break;
                case -10:
                    this.initSettings();
                    break;
                case -9:
                    this.initSplash();
                    break;
                case -8:
                    this.initCredits();
                    break;
                case -7:
                    this.initExit();
                    break;
                case -6:
                    this.initQuit();
                    break;
                case -5:
                    this.createScene();
                    break;
                case -4:
                    menuScreen.enter();
                    break;
                case -3:
                    this.initProgress();
                    break;
                case -2:
                    this.resetStateTimer();
            }

            // Because the copy comes after init, a nextState written inside an init method becomes
            // current at once, without its own init. initRecords takes this path when it jumps to
            // -18.
            currentState = nextState;
        }
    }

    /**
     * Runs one update step of the current screen and applies its return value. -1 keeps the
     * screen; any other value becomes nextState, and the next frame runs the leave handler and
     * enters it.
     */
    public void applyState() {
        int result = -1;
        // frameCounter counts 1 to 2520 and then restarts at 0.
        if (frameCounter < 2520) {
            ++frameCounter;
        } else {
            frameCounter = 0;
        }

        switch (currentState) {
            case -21:
                result = this.updateFlags();
                break;
            case -20:
                result = this.updateEnding();
                break;
            case -19:
                result = this.updateLoadDelay();
                break;
            case -18:
                result = this.updateRank();
                break;
            case -17:
                result = this.blinkCursor();
                break;
            case -16:
                result = this.updateResume();
                break;
            case -15:
                result = this.updateBlack();
                break;
            case -14:
                result = this.updateOptions();
                break;
            case -13:
                result = this.updatePause();
                break;
            case -12:
                result = this.updateReels();
                break;
            case -11:
                result = this.updateHelp();
                break;
            case -10:
                result = this.updateSettings();
                break;
            case -9:
                result = this.updateTitle();
                break;
            case -8:
                result = this.updateCredits();
                break;
            case -7:
                result = this.updateExit();
                break;
            case -6:
                result = this.updateQuit();
                break;
            case -5:
                result = this.sceneTick();
                break;
            case -4:
                result = menuScreen.scroll();
                break;
            case -3:
                result = this.loadGame();
                break;
            case -2:
                result = this.logoTick();
        }

        // An update method may also write nextState itself and return -1; its write then stands.
        if (result != -1) {
            nextState = result;
        }

    }

    /**
     * Paints the current screen straight onto the platform Graphics. The clip is reset first
     * because many draw methods narrow it. Codes without a case, such as the initial -1, paint
     * nothing.
     */
    protected void paint(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        switch (currentState) {
            case -21:
                this.drawFlags(g);
                break;
            case -20:
                this.drawEnding(g);
                break;
            case -19:
                this.drawProgress(g);
                break;
            case -18:
                this.drawRank(g);
                break;
            case -17:
                this.drawRecords(g);
                break;
            case -16:
                this.drawResume(g);
                break;
            case -15:
                this.drawBlack(g);
                break;
            case -14:
                this.drawOptions(g);
                break;
            case -13:
                this.drawPause(g);
                break;
            case -12:
                this.drawBet(g);
                break;
            case -11:
                this.drawHelp(g);
                break;
            case -10:
                this.drawSettings(g);
                break;
            case -9:
                this.drawTitle(g);
                break;
            case -8:
                this.drawCredits(g);
                break;
            case -7:
                this.drawExit(g);
                break;
            case -6:
                this.drawQuit(g);
                break;
            case -5:
                this.drawScene(g);
                break;
            case -4:
                menuScreen.paint(g);
                break;
            case -3:
                this.drawProgressBar(g);
                break;
            case -2:
                this.drawLogo(g);
        }

    }

    /**
     * Runs the current screen's leave handler when a change is still pending at the start of a
     * frame. Changes set by update results, drawing or platform callbacks are pending then. A
     * change set by a key handler is entered by updateState in the same frame, so no leave handler
     * runs for it.
     */
    public void leaveScene() {
        if (nextState != currentState) {
            switch (currentState) {
                case -12:
                    this.leaveBet();
                    break;
                case -9:
                    this.clearLogo();
                    break;
                case -7:
                    this.leaveExit();
                    break;
                case -6:
                    this.leaveQuit();
                    break;
                case -5:
                    // destroyScene unloads only a scene not marked ready, so a level left while
                    // gameReady is true survives for a later return.
                    this.destroyScene();
                    break;
                case -4:
                    menuScreen.onLeave();
                    break;
                case -3:
                    this.leaveProgress();
                    break;
                case -2:
                    this.leaveLogo();
            }

        }
    }

    /**
     * Runs on the platform event thread. It is synchronized with dispatchKeys so the queue is
     * never drained while being written. The key goes through KeyMapper first, and every code the
     * handlers test is one of these mapped values.
     */
    public synchronized void keyPressed(int keyCode) {
        if (this.keyCount < 5) {
            this.keyEvents[this.keyCount][0] = 1;
            this.keyEvents[this.keyCount++][1] = KeyMapper.mapKeyCode(keyCode);
        }

    }

    /**
     * Same as keyPressed, but queued with type 2.
     */
    public synchronized void keyReleased(int keyCode) {
        if (this.keyCount < 5) {
            this.keyEvents[this.keyCount][0] = 2;
            this.keyEvents[this.keyCount++][1] = KeyMapper.mapKeyCode(keyCode);
        }

    }

    /**
     * Delivers each queued event, in arrival order, to the press or release handler of the current
     * screen, then empties the queue. States without a case, including loading (-3) and the
     * initial -1, discard their events.
     */
    public synchronized void dispatchKeys() {
        this.eventIndex = 0;
        switch (currentState) {
            case -21:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.flagKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.flagKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -20:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.endingKeyPressed(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.endingKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -19:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.loadDelayKeyPressed(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.loadDelayKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -18:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.rankKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.rankKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -17:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.recordKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.recordKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -16:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.resumeKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.resumeKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -15:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.blackKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.blackKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -14:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.optionsKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.optionsKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -13:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.pauseKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.pauseKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -12:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.betKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.betKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -11:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.helpKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.helpKeyUp(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -10:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.settingsKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.ignoreKey(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -9:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.titleKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.titleKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -8:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.creditsKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.creditsKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -7:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.exitKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.exitKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -6:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.quitKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.quitKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -5:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.sceneKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.sceneKeyUp(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -4:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        menuScreen.handleKey(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        menuScreen.onKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
                break;
            case -2:
                while(this.eventIndex < this.keyCount) {
                    if (this.keyEvents[this.eventIndex][0] == 1) {
                        this.logoKeyPressed(this.keyEvents[this.eventIndex++][1]);
                    } else {
                        this.logoKeyReleased(this.keyEvents[this.eventIndex++][1]);
                    }
                }
        }

        // The queue is reset after delivery, so events never carry into the next frame.
        this.keyCount = 0;
    }

    private void resetStateTimer() {
        stateTimer = 0;
    }

    /**
     * Shows Logo1 for frames 0 to 39 and Logo3 for frames 40 to 60. At stateTimer 61 it returns
     * -21, the language screen. A failed load (null image) leaves at once.
     */
    private int logoTick() {
        if (stateTimer == 0) {
            this.logoImage = resourceLoader.loadImage("Logo1");
        } else if (stateTimer == 40) {
            this.logoImage = resourceLoader.loadImage("Logo3");
        }
        if (this.logoImage != null && stateTimer <= 60) {
            ++stateTimer;
            return -1;
        } else {
            return -21;
        }
    }

    /**
     * Centres the logo on a white screen; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawLogo(Graphics g) {
        if (this.logoImage == null) return;
        g.setColor(GameTables.whiteColor);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.logoImage, (KeyMapper.SCREEN_WIDTH - this.logoImage.getWidth()) >> 1, (KeyMapper.SCREEN_HEIGHT - this.logoImage.getHeight()) >> 1, 20);
    }

    private void leaveLogo() {}
    private void logoKeyPressed(int key) {}
    private void logoKeyReleased(int key) {}

    private void initProgress() {
        this.progressTotal = 8;
        this.progressCount = 0;
        this.progressPercent = 0;
    }

    private int loadGame() {
        this.initGame();
        return -14;
    }

    /**
     * Draws up to 100 one-pixel columns inside the 104-pixel frame. Each column's grey level is 64
     * + 4 * |32 - (i & 63)|: column 0 gives 192, column 32 gives 64 and column 63 gives 188, so
     * the shading repeats every 64 columns.
     */
    private void drawProgressBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(GameTables.whiteColor);
        g.drawRect(12, 66, 104, 12);
        for (int i = 0; i < this.progressPercent; i++) {
            int c = 64 + (Math.abs(32 - (i & 63)) << 2);
            g.setColor(c, c, c);
            g.fillRect(14 + i, 68, 1, 9);
        }
    }

    private void leaveProgress() {}

    /**
     * Integer percentage of completed steps: 3 of 8 gives 300 / 8 = 37.
     */
    public void advanceProgress() {
        this.progressCount++;
        this.progressPercent = this.progressCount * 100 / this.progressTotal;
        this.repaint();
    }

    /**
     * Loads everything the menus need and moves the progress bar eight times. The order matters:
     * parseData fills GameStrings before any screen reads it, and one language name picks both the
     * text file and the font image. recordStore must exist before scores, the save flag and the
     * volume are read.
     */
    public void initGame() {
        this.advanceProgress();
        menuScreen = new MenuScreen(this);
        this.logoImage = null;
        this.advanceProgress();
        // Mode 1 keeps the first four bytes of the file; parseData then splits the text into
        // GameStrings.
        this.parseData(this.loadText(GameTables.languageNames[this.languageIndex], 1));
        this.advanceProgress();
        recordStore = new SaveStore("Game");
        this.xuantiaoImg = resourceLoader.loadImage("xuantiao");
        this.advanceProgress();
        bitmapFont = new BitmapFont();
        Image img = resourceLoader.loadImage(GameTables.languageNames[this.languageIndex]);
        bitmapFont.loadStrip(img, 7, 11);
        bitmapFont.setLayout(0, 26, 36, GameTables.languageSymbols[this.languageIndex]);
        img = null;
        this.uiPanel = resourceLoader.loadImage("UI4");
        this.wordImage = resourceLoader.loadImage("word3");
        this.talkImage = resourceLoader.loadImage("talk");
        this.advanceProgress();
        this.baseMaps[0] = resourceLoader.loadImage("baseMap0");
        this.jianImage = resourceLoader.loadImage("jian");
        this.jian1Image = resourceLoader.loadImage("jian1");
        this.ui6Img = resourceLoader.loadImage("UI6");
        this.allItemImg = resourceLoader.loadImage("allItem");
        this.advanceProgress();
        this.loadScores();
        this.savedStage = this.stage;
        random = new Random();
        // A stored record 3 means a saved game exists, and hasSave reflects that.
        if (recordStore.load(3) != null) {
            this.hasSave = true;
        } else {
            this.hasSave = false;
        }
        this.advanceProgress();
        // Record 1 holds the volume byte. When it is absent, music starts on at volume 4 and the
        // record is written. When it is present, 0 turns music off and any higher value sets the
        // player volume.
        byte[] data = recordStore.load(1);
        if (data == null) {
            data = new byte[1];
            this.musicOn = true;
            this.savedVolume = 4;
            data[0] = this.savedVolume;
            soundPlayer.setVolume(this.savedVolume);
            recordStore.save(1, data);
        } else {
            this.savedVolume = data[0];
            if (this.savedVolume > 0) {
                this.musicOn = true;
                soundPlayer.setVolume(this.savedVolume);
            } else {
                this.musicOn = false;
            }
        }
        this.advanceProgress();
    }

    /**
     * Builds a fresh LevelScene only when none is marked ready. Any old scene is unloaded and the
     * slot-machine images are dropped first. The new scene then gets one update(), and gameReady
     * is set so later entries reuse it while it stays set.
     */
    private void createScene() {
        if (!gameReady) {
            if (levelScene != null) {
                levelScene.unload();
                levelScene = null;
            }

            this.handleImg = null;
            this.frameImg = null;
            this.lightImg = null;
            this.itemImg = null;
            this.barImg = null;
            this.barFillImg = null;
            this.winWordImg = null;
            levelScene = new LevelScene(this);
            levelScene.update();
            gameReady = true;
        }
    }

    /**
     * The scene's step() result goes back to applyState, so -1 stays in the level and any other
     * code leaves it.
     */
    private int sceneTick() {
        return levelScene.step();
    }

    private void drawScene(Graphics g) {
        levelScene.render(g);
    }

    /**
     * Called when leaving -5. While gameReady is true the scene is kept for a later return.
     */
    private void destroyScene() {
        if (!gameReady) {
            levelScene.unload();
            levelScene = null;
        }

    }

    private void sceneKey(int key) {
        levelScene.handleKey(key);
    }

    private void sceneKeyUp(int key) {
        levelScene.handleKeyReleased(key);
    }

    /**
     * Starts with quitSelected false, which puts the highlight on the no line at y 84.
     */
    public void initQuit() {
        this.quitSelected = false;
    }

    public int updateQuit() {
        return -1;
    }

    public void leaveQuit() {
    }

    /**
     * The highlight sits at y 62 around the yes text when quitSelected is true, otherwise at y 82
     * around no.
     */
    public void drawQuit(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(313249);
        if (!this.quitSelected) {
            g.drawRect(-1, 82, 129, 14);
        } else {
            g.drawRect(-1, 62, 129, 14);
        }

        g.setColor(GameTables.whiteColor);
        bitmapFont.drawText(g, GameStrings.quitPrompt, 64, 44, 17);
        bitmapFont.drawText(g, GameStrings.yesText, 64, 64, 17);
        bitmapFont.drawText(g, GameStrings.noText, 64, 84, 17);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[1], 2);
    }

    /**
     * Keys 2 and 8 toggle the choice, and key 3 goes back to pause (-13). Key 10 acts on the
     * choice. Yes unloads any ready scene, clears readyFlag and levelActive, resets the menu's
     * selection and scroll, and opens the menu (-4). No returns to pause.
     */
    public void quitKey(int key) {
        switch(key) {
            case 2:
            case 8:
                if (this.quitSelected) {
                    this.quitSelected = false;
                } else {
                    this.quitSelected = true;
                }
                break;
            case 3:
                nextState = -13;
                break;
            case 10:
                if (this.quitSelected) {
                    if (gameReady) {
                        if (levelScene != null) {
                            levelScene.unload();
                            levelScene = null;
                        }

                        gameReady = false;
                    }

                    this.readyFlag = false;
                    this.menuCursor = 0;
                    MenuScreen.selected = 0;
                    menuScreen.scrollOffset = 0;
                    this.levelActive = false;
                    MenuScreen.menuState = 0;
                    nextState = -4;
                } else {
                    nextState = -13;
                }
        }

    }

    public void quitKeyReleased(int key) {
    }

    /**
     * stateTimer 20 is the waiting value. The prompt stays until key 10 lowers it to 19 and swaps
     * in exitMessage, or until key 3 returns to the menu.
     */
    private void initExit() {
        stateTimer = 20;
        this.textBox.setText(GameStrings.exitPrompt);
        this.textBox.setSize(KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    /**
     * Counts stateTimer from 19 down to 0, one per frame, so the exit message shows for 19 frames
     * (about 1.4 s at 72 ms). Then disposeScene runs, the loop stops and the MIDlet is destroyed.
     * At 20 only the music stop applies.
     */
    private int updateExit() {
        if (musicOn && this.musicPlaying != 0) {
            soundPlayer.stopAndRewind();
            this.musicPlaying = 0;
        }

        if (stateTimer > 0 && stateTimer < 20) {
            --stateTimer;
            if (stateTimer == 0) {
                this.disposeScene();
                this.stopRunning();
                this.midlet.destroyApp(true);
            }
        }

        return -1;
    }

    private void drawExit(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackground(g);
        g.setColor(GameTables.whiteColor);
        // Soft-key labels appear only while the choice is still open.
        if (stateTimer == 20) {
            this.textBox.drawCenteredPage(g, 0, 0, GameTables.whiteColor, 0);
            MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
            MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[1], 2);
        } else {
            this.textBox.drawCenteredPage(g, 0, 0, GameTables.whiteColor, 0);
        }

    }

    private void leaveExit() {
    }

    private void exitKey(int key) {
        switch(key) {
            case 3:
                if (stateTimer == 20) {
                    nextState = -4;
                }
                break;
            case 10:
                if (stateTimer == 20) {
                    --stateTimer;
                    this.textBox.setText(GameStrings.exitMessage);
                }
        }

    }

    private void exitKeyReleased(int key) {
    }

    /**
     * Allocated once, with one slot per creditLines entry (parseData gives 20). Line i starts at
     * 117 + 20 * i, so 117, 137, 157; drawn 10 pixels lower, these are below the visible band, and
     * the lines scroll into view.
     */
    private void initCredits() {
        if (this.creditY == null) {
            this.creditY = new int[GameStrings.creditLines.length];
        }

        for(int i = 0; i < this.creditY.length - 1; ++i) {
            this.creditY[i] = 147 + 20 * i - 30;
        }

    }

    /**
     * Stops any playing music, then moves each line up one pixel per frame. A line at -50 or above
     * it jumps to 220: starting at 117, a line reaches -50 after 167 frames.
     */
    private int updateCredits() {
        if (musicOn && this.musicPlaying != 0) {
            soundPlayer.stopAndRewind();
            this.musicPlaying = 0;
        }

        for(int i = 0; i < this.creditY.length - 1; ++i) {
            if (this.creditY[i] > -50) {
                --this.creditY[i];
            } else {
                this.creditY[i] = 220;
            }
        }

        return -1;
    }

    private void drawCredits(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(GameTables.whiteColor);
        // Credit text is visible only in the band from y 25 to 115. Each line is drawn 10 pixels
        // below its creditY, and empty (null) slots are skipped.
        g.setClip(0, 25, KeyMapper.SCREEN_WIDTH, 90);

        for(int i = 0; i < this.creditY.length - 1; ++i) {
            if (GameStrings.creditLines[i] != null) {
                bitmapFont.drawText(g, GameStrings.creditLines[i], 64, 10 + this.creditY[i], 17);
            }
        }

        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    private void creditsKey(int key) {
        switch(key) {
            case 10:
                nextState = -4;
        }

    }

    private void creditsKeyReleased(int key) {
    }

    /**
     * textBox only supplies textLength here, which sets the scroll wrap distance in updateTitle
     * and drawTitle.
     */
    private void initSplash() {
        stateTimer = 0;
        this.menuIndex = 0;
        this.startRequested = 0;
        this.textBox.setText(GameStrings.titleScrollText);
    }

    private void clearLogo() {
        this.logoImage = null;
    }

    /**
     * Loads the title image on first use; clearLogo drops it when leaving. When musicOn, it starts
     * track 0 if it is not already marked playing, and it scrolls the strip 2 pixels per frame.
     */
    private int updateTitle() {
        if (this.logoImage == null) {
            this.logoImage = resourceLoader.loadImage("title");
        }

        if (musicOn && this.musicPlaying != 1) {
            soundPlayer.select(0);
            soundPlayer.play(-1);
            this.musicPlaying = 1;
        }

        // The scroll wraps at textLength * 9 pixels: a 30-character text wraps at 270 after 135
        // frames.
        stateTimer += 2;
        if (stateTimer > this.textBox.textLength * 9) {
            stateTimer = 0;
        }

        if (this.startRequested == 1) {
            return -4;
        } else {
            return -1;
        }
    }

    private void drawTitle(Graphics g) {
        if (this.logoImage == null) return;
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.logoImage, 0, 0, 0);
        g.setColor(GameTables.paletteColor);
        g.fillRect(0, 117, KeyMapper.SCREEN_WIDTH, 12);

        for(int i = 0; i < 2; ++i) {
            // Two copies are drawn textLength * 9 apart. When stateTimer wraps to 0, the first
            // copy lands exactly where the second was, so the strip looks continuous.
            bitmapFont.drawText(g, GameStrings.titleScrollText, 64 + this.textBox.textLength * 9 * i - stateTimer, 117, 17);
        }
    }

    /**
     * Any key except mapped code -1 requests the menu; updateTitle makes the change.
     */
    private void titleKey(int key) {
        if (key != -1) {
            this.startRequested = 1;
        }

    }

    private void titleKeyReleased(int key) {
    }

    /**
     * Blacks out everything outside a square reaching 3 * size from the centre each way. Size 10
     * at (64, 64) leaves 34 to 94 visible in both directions. A size of 0 or less blacks the whole
     * screen.
     */
    public void drawIris(Graphics g, int centerX, int centerY, int size) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        if (size > 0) {
            g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, centerY - 3 * size);
            g.fillRect(0, centerY + 3 * size, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
            g.fillRect(0, 0, centerX - 3 * size, KeyMapper.SCREEN_HEIGHT);
            g.fillRect(centerX + 3 * size, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        } else {
            g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        }

    }

    /**
     * Grows by 3 per call while active and below limit, so it can overshoot: limit 10 gives 0, 3,
     * 6, 9, 12.
     */
    public void growIris(boolean active, int limit) {
        if (active && this.irisSize < limit) {
            this.irisSize += 3;
        }

    }

    /**
     * Sets up a help view 120 pixels wide with an 80-pixel window. stateTimer is the scroll
     * offset, from 0 to textHeight - 80, and maxScroll is the thumb length. With textHeight 200
     * the unit is 120 / 10 = 12, steps = 80 / 12 = 6 and maxScroll = 80 % 12 + 5 * 12 = 68. At
     * full scroll the thumb then spans 42 to 110, the track's end. The text must be at least 90
     * pixels tall for the unit to be non-zero.
     */
    public void initHelp() {
        this.scrollPos = 0;
        stateTimer = 0;
        this.maxScroll = 0;
        this.textBox.setText(GameStrings.helpText);
        this.textBox.setSize(120, this.textBox.getTextHeight());
        this.scrollUp = false;
        this.scrollDown = false;
        int steps = 80 / ((this.textBox.getTextHeight() - 80) / 10);
        this.maxScroll += 80 % ((this.textBox.getTextHeight() - 80) / 10) + (steps - 1) * ((this.textBox.getTextHeight() - 80) / 10);
    }

    public int updateHelp() {
        if (musicOn && this.musicPlaying != 0) {
            soundPlayer.stopAndRewind();
            this.musicPlaying = 0;
        }

        // The flags stay set from key press to key release, so scrolling continues 10 pixels per
        // frame while a key is held and stops at both ends.
        if (this.scrollUp) {
            stateTimer += 10;
            if (stateTimer > this.textBox.getTextHeight() - 80) {
                stateTimer = this.textBox.getTextHeight() - 80;
            }
        }

        if (this.scrollDown) {
            stateTimer -= 10;
            if (stateTimer < 0) {
                stateTimer = 0;
            }
        }

        return -1;
    }

    public void drawHelp(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);
        g.setClip(0, 30, 120, 80);
        // Text is drawn at 30 - stateTimer inside the 80-pixel clip, so a larger offset shows
        // lines further down.
        this.textBox.drawLines(g, 4, 30 - stateTimer, GameTables.whiteColor);
        g.setColor(GameTables.whiteColor);
        g.drawRect(122, 30, 4, 80);
        g.fillRect(122, 30 + stateTimer / 10, 4, this.maxScroll);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    /**
     * jianImage holds two arrow frames side by side. The clip shows a half-width window centred on
     * x, and frame 1 shifts the image left by one frame width to bring the second arrow into the
     * window.
     */
    public void drawPageArrow(Graphics g, int x, int y, int frame) {
        g.setClip(x - (this.jianImage.getWidth() >> 2), y, this.jianImage.getWidth() >> 1, this.jianImage.getHeight());
        g.drawImage(this.jianImage, x - (this.jianImage.getWidth() >> 2) - frame * (this.jianImage.getWidth() >> 1), y, 0);
    }

    /**
     * Key 2 sets scrollDown and key 8 sets scrollUp. Key 10 returns to the menu when no level is
     * ready, otherwise to pause.
     */
    public void helpKey(int key) {
        switch(key) {
            case 2:
                this.scrollDown = true;
                break;
            case 8:
                this.scrollUp = true;
                break;
            case 10:
                if (!gameReady) {
                    nextState = -4;
                } else {
                    nextState = -13;
                }
        }

    }

    public void helpKeyUp(int key) {
        switch(key) {
            case 2:
                this.scrollDown = false;
                break;
            case 8:
                this.scrollUp = false;
        }

    }

    /**
     * Edits copies of the music flag and volume, so nothing takes effect until key 10 commits
     * them.
     */
    public void initSettings() {
        this.subMenuIndex = 0;
        this.musicSetting = this.musicOn;
        this.volumeLevel = this.savedVolume;
    }

    public int updateSettings() {
        if (musicOn && this.musicPlaying != 0) {
            soundPlayer.stopAndRewind();
            this.musicPlaying = 0;
        }

        return -1;
    }

    public void drawSettings(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawBackground(g);
        if (this.subMenuIndex == 0) {
            MathUtil.drawArrow(g, 5, 34, 1, GameTables.whiteColor);
        } else {
            MathUtil.drawArrow(g, 5, 76, 1, GameTables.whiteColor);
        }

        g.setColor(GameTables.whiteColor);
        bitmapFont.drawText(g, GameStrings.optionLabels[1], 14, 31, 0);
        bitmapFont.drawText(g, GameStrings.optionLabels[2], 14, 73, 0);
        if (this.musicSetting) {
            g.setColor(GameTables.whiteColor);
            bitmapFont.drawText(g, GameStrings.optionLabels[3], 58, 91, 17);
        } else {
            g.setColor(GameTables.whiteColor);
            bitmapFont.drawText(g, GameStrings.optionLabels[4], 58, 91, 17);
        }

        g.setColor(0);
        // Volume shows as a percentage (level 4 reads 40). The x position differs for one-, two-
        // and three-digit values to keep the number centred.
        if (this.volumeLevel > 0 && this.volumeLevel < 10) {
            bitmapFont.drawText(g, this.volumeLevel * 10 + "", 68, 49, 0);
        } else if (this.volumeLevel == 10) {
            bitmapFont.drawText(g, this.volumeLevel * 10 + "", 64, 49, 0);
        } else if (this.volumeLevel == 0) {
            bitmapFont.drawText(g, this.volumeLevel * 10 + "", 71, 49, 0);
        }

        MathUtil.drawSoftKeyAt(g, this.jian1Image, GameStrings.softKeyLabels[0], 1, 39, -65);
        MathUtil.drawSoftKeyAt(g, this.jian1Image, GameStrings.softKeyLabels[1], 2, -17, -65);
        MathUtil.drawSoftKeyAt(g, this.jian1Image, GameStrings.softKeyLabels[0], 1, 9, -23);
        MathUtil.drawSoftKeyAt(g, this.jian1Image, GameStrings.softKeyLabels[1], 2, -17, -23);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    /**
     * Row 0 is volume and row 1 the music toggle; keys 2 and 8 move between them. Keys 4 and 6
     * change the volume by 2 (down only while above 0, up only while below 10), or flip the toggle
     * on row 1. Key 10 commits: volume 0 turns music off whatever the toggle says, and the byte is
     * saved as record 1. It then returns to the menu, or to pause when a level is ready.
     */
    public void settingsKey(int key) {
        switch(key) {
            case 2:
                if (this.subMenuIndex == 1) {
                    this.subMenuIndex = 0;
                }
                break;
            case 4:
                if (this.subMenuIndex == 1) {
                    if (!this.musicSetting) {
                        this.musicSetting = true;
                    } else {
                        this.musicSetting = false;
                    }
                } else if (this.volumeLevel > 0) {
                    this.volumeLevel = (byte)(this.volumeLevel - 2);
                }
                break;
            case 6:
                if (this.subMenuIndex == 1) {
                    if (this.musicSetting) {
                        this.musicSetting = false;
                    } else {
                        this.musicSetting = true;
                    }
                } else if (this.volumeLevel < 10) {
                    this.volumeLevel = (byte)(this.volumeLevel + 2);
                }
                break;
            case 8:
                if (this.subMenuIndex == 0) {
                    this.subMenuIndex = 1;
                }
                break;
            case 10:
                byte[] data = new byte[1];
                savedVolume = this.volumeLevel;
                if (savedVolume > 0) {
                    musicOn = this.musicSetting;
                    soundPlayer.setVolume(savedVolume);
                } else {
                    musicOn = false;
                    this.musicPlaying = 0;
                }

                data[0] = savedVolume;
                recordStore.save(1, data);
                if (!gameReady) {
                    nextState = -4;
                } else {
                    nextState = -13;
                }
        }

    }

    public void ignoreKey(int key) {
    }

    private void initBet() {
    }

    public void leaveBet() {
    }

    /**
     * The image holds three frames side by side, each a third of its width, placed relative to the
     * centred frame image. While slideIn is true, each paint shows the frame that
     * GameTables.handleFrames lists for slideFrame and moves one entry on. After the last entry
     * slideIn clears, and frame 0 is shown from then on. updateReels waits for slideFrame to reach
     * that last entry before moving any reel.
     */
    public void drawSlideImage(Graphics g, int x, int y, Image image) {
        if (this.slideIn) {
            g.setClip((KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + x, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) + y, image.getWidth() / 3, image.getHeight());
            g.drawImage(image, (KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + x - image.getWidth() / 3 * GameTables.handleFrames[this.slideFrame], (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) + y, 0);
            if (this.slideFrame < GameTables.handleFrames.length - 1) {
                ++this.slideFrame;
            } else {
                this.slideIn = false;
            }
        } else {
            g.setClip((KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + x, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) + y, image.getWidth() / 3, image.getHeight());
            g.drawImage(image, (KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + x, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) + y, 0);
        }

    }

    /**
     * coords holds x, y pairs relative to the centred frame. The image is drawn for reels
     * stopCount to 2, so stopCount 1 lights reels 1 and 2.
     */
    public void drawReelRow(Graphics g, int[] coords, Image image) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        if (this.stopCount < 3) {
            for(int i = this.stopCount; i < 3; ++i) {
                g.drawImage(image, (KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + coords[i * 2], (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) + coords[i * 2 + 1], 0);
            }
        }

    }

    /**
     * Judges the spin once the third reel is locked and all three reels sit exactly on a cell. A
     * triple match on row 2 pays payout times that symbol's multiplier and sets isJackpot;
     * otherwise winAmount is the stake. The guards on winAmount and winDigits stop later paints
     * from changing them, and the 25-frame banner starts.
     */
    public void checkWin() {
        if (this.reelLocked[2] && this.reelOffsets[0] == 0 && this.reelOffsets[1] == 0 && this.reelOffsets[2] == 0) {
            if (this.reelCells[0][2] == this.reelCells[1][2] && this.reelCells[1][2] == this.reelCells[2][2] && this.reelCells[0][2] == this.reelCells[2][2]) {
                if (this.winAmount == 0) {
                    this.winAmount = this.payout * GameTables.symbolMultipliers[this.reelCells[0][2]];
                }

                this.isJackpot = true;
            } else if (this.winAmount == 0) {
                this.winAmount = this.payout;
            }

            if (this.winDigits == 0) {
                int amount = this.winAmount;
                // Counts digits by repeated division. For 350: 1 digit, then 35 gives 2, then 3
                // gives 3, and 3 / 10 is 0, so winDigits is 3.
                ++this.winDigits;

                for(; amount / 10 != 0; amount /= 10) {
                    ++this.winDigits;
                }

                this.countdown = 25;
            }
        }

    }

    /**
     * Moves the reels once the handle animation has reached its last frame. It also counts down
     * the win banner and advances the blink counters.
     */
    private int updateReels() {
        if (this.slideFrame == GameTables.handleFrames.length - 1) {
            for(int i = 0; i < this.reelCells.length; ++i) {
                if (this.reelLocked[i]) {
                    // A locked reel slows by one speed step in three cases: its top cell shows
                    // symbol 0 while its speed is above 2; its top cell shows its target at speed
                    // 2; or it is at speed 1. So it drops quickly to 2, waits there until the
                    // target comes round, then goes to 1 and 0 on consecutive frames.
                    if (this.reelCells[i][0] == 0 && this.reelSpeed[i] > 2 || this.reelCells[i][0] == this.reelTarget[i] && this.reelSpeed[i] == 2 || this.reelSpeed[i] == 1) {
                        --this.reelSpeed[i];
                    }
                }

                if (this.reelOffsets[i] < 40) {
                    this.reelOffsets[i] += GameTables.reelSteps[this.reelSpeed[i]];
                } else {
                    // A full cell has passed. Odd reel indices increment each cell's symbol and
                    // even ones decrement it, wrapping within GameTables.reelSymbols, so reel 1
                    // turns the opposite way to reels 0 and 2.
                    for(int j = 0; j < this.reelCells[i].length; ++j) {
                        if (i % 2 == 1) {
                            this.reelCells[i][j]++;
                            if (this.reelCells[i][j] > GameTables.reelSymbols.length - 1) {
                                this.reelCells[i][j] = 0;
                            }
                        } else {
                            this.reelCells[i][j]--;
                            if (this.reelCells[i][j] < 0) {
                                this.reelCells[i][j] = GameTables.reelSymbols.length - 1;
                            }
                        }

                        // After a lock, the first shift stores the new top cell (j is 0) as the
                        // target; the -1 test keeps later cells from overwriting it.
                        if (this.reelLocked[i] && this.reelTarget[i] == -1) {
                            this.reelTarget[i] = this.reelCells[i][j];
                        }
                    }

                    this.reelOffsets[i] = 0;
                    this.reelOffsets[i] += GameTables.reelSteps[this.reelSpeed[i]];
                }

                // At speed 0, one pixel is taken off the offset each frame, after the reelSteps[0]
                // step above.
                if (this.reelOffsets[i] > 0 && this.reelSpeed[i] == 0) {
                    --this.reelOffsets[i];
                }
            }
        }

        // When the banner ends, the result picks a message. A jackpot uses resultMessages index
        // MathUtil.randomInt(2) + 1, other results MathUtil.randomInt(2) + 4, and pageIndex 0
        // reopens the message box.
        if (this.countdown > 0 && this.spinning) {
            --this.countdown;
            if (this.countdown == 0) {
                this.spinning = false;
                if (this.isJackpot) {
                    this.resultType = 1;
                    this.bonusIndex = MathUtil.randomInt(2) + 1;
                } else {
                    this.resultType = 2;
                    this.bonusIndex = MathUtil.randomInt(2) + 4;
                }

                this.pageIndex = 0;
                this.messageBox.setText(GameStrings.resultMessages[this.bonusIndex]);
            }
        }

        // During a jackpot blink toggles every frame; otherwise only on frames that are multiples
        // of 5.
        if (frameCounter % 5 == 0 && !this.isJackpot || this.isJackpot) {
            if (this.blink < 1) {
                ++this.blink;
            } else {
                this.blink = 0;
            }
        }

        if (!this.betMode) {
            if (this.blinkPhase < 3) {
                ++this.blinkPhase;
            } else {
                this.blinkPhase = 0;
            }
        }

        return -1;
    }

    /**
     * Draws reel cells under the frame image. Reel i's column starts 11 + 41 * i pixels into the
     * centred frame, and cells lie 40 pixels apart starting at -68. itemImg stacks five symbol
     * pictures, each a fifth of its height, chosen through GameTables.reelSymbols. Odd reels skip
     * cell 0 and move up by the offset; even reels skip cell 4 and move down. checkWin then runs
     * from here, on every paint.
     */
    public void drawReels(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(GameTables.whiteColor);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

        for(int i = 0; i < this.reelCells.length; ++i) {
            for(int j = 0; j < this.reelCells[i].length; ++j) {
                if (i % 2 == 1) {
                    if (j != 0) {
                        g.setClip((KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + 11 + 41 * i, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) - 68 + 40 * j - this.reelOffsets[i], this.itemImg.getWidth(), this.itemImg.getHeight() / 5);
                        g.drawImage(this.itemImg, (KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + 11 + 41 * i, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) - 68 + 40 * j - this.reelOffsets[i] - this.itemImg.getHeight() / 5 * GameTables.reelSymbols[this.reelCells[i][j]], 0);
                    }
                } else if (j != this.reelCells[i].length - 1) {
                    g.setClip((KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + 11 + 41 * i, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) - 68 + 40 * j + this.reelOffsets[i], this.itemImg.getWidth(), this.itemImg.getHeight() / 5);
                    g.drawImage(this.itemImg, (KeyMapper.SCREEN_WIDTH - this.frameImg.getWidth() >> 1) + 11 + 41 * i, (KeyMapper.SCREEN_HEIGHT - this.frameImg.getHeight() >> 1) - 68 + 40 * j + this.reelOffsets[i] - this.itemImg.getHeight() / 5 * GameTables.reelSymbols[this.reelCells[i][j]], 0);
                }
            }
        }

        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.frameImg, 0, 0, 0);
        this.checkWin();
        this.drawReelRow(g, GameTables.lightCoords, this.lightImg);
        this.drawSlideImage(g, 6, 88, this.handleImg);
    }

    /**
     * Before a spin, and while there is no result yet, shows either the bet/skip choice or the bet
     * bar; otherwise it shows the reels. The win banner and the message box are drawn on top while
     * active.
     */
    private void drawBet(Graphics g) {
        if (!this.spinning && this.winAmount == 0) {
            g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
            this.drawPanel(g, this.talkImage, -6, -6, 144, 144);
            if (this.betMode) {
                // barImg holds two bars stacked. The top half is drawn whole, and the bottom half
                // is clipped to (betLevel + 1) tenths of the width, so level 4 shows half of it.
                g.setClip((KeyMapper.SCREEN_WIDTH - this.barImg.getWidth()) >> 1, 54, this.barImg.getWidth(), this.barImg.getHeight() >> 1);
                g.drawImage(this.barImg, (KeyMapper.SCREEN_WIDTH - this.barImg.getWidth()) >> 1, 54, 0);
                g.setClip((KeyMapper.SCREEN_WIDTH - this.barImg.getWidth()) >> 1, 54, (this.betLevel + 1) * this.barImg.getWidth() / 10, this.barImg.getHeight() >> 1);
                g.drawImage(this.barImg, (KeyMapper.SCREEN_WIDTH - this.barImg.getWidth()) >> 1, 54 - (this.barImg.getHeight() >> 1), 0);
                g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
                g.drawImage(this.barFillImg, ((KeyMapper.SCREEN_WIDTH - this.barImg.getWidth()) >> 1) + 1 + this.betLevel * 11, 54, 0);
                // The stake is computed while drawing: bonusValue / 10 * (betLevel + 1), except
                // that level 9 stakes all of bonusValue so integer division loses nothing. With
                // bonusValue 95, level 8 gives 81 and level 9 gives 95.
                if (this.betLevel == 9) {
                    this.payout = this.bonusValue;
                } else {
                    this.payout = this.bonusValue / 10 * (this.betLevel + 1);
                }

                g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
                g.setColor(GameTables.whiteColor);
                bitmapFont.drawText(g, this.payout + "", 64, 84, 17);
            } else {
                g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
                g.setColor(GameTables.whiteColor);
                bitmapFont.drawText(g, GameStrings.betOptionText, 64, 44, 17);
                bitmapFont.drawText(g, GameStrings.skipOptionText, 64, 79, 17);
                g.setColor(313249);
                g.drawRect(-1, 44 + 35 * this.selectIndex, KeyMapper.SCREEN_WIDTH + 1, 10 + 1);
            }
        } else {
            this.drawReels(g);
        }

        if (this.countdown > 0 && this.spinning) {
            this.drawPanel(g, this.talkImage, 0, (KeyMapper.SCREEN_HEIGHT - (this.winWordImg.getHeight() + 12)) >> 1, KeyMapper.SCREEN_WIDTH, this.winWordImg.getHeight() + 12);
            // winWordImg is split into 12 cells. drawNumber uses cells 2 to 11 for digits, and the
            // number is centred over winDigits + 1 cells.
            this.drawNumber(g, this.winWordImg, (KeyMapper.SCREEN_WIDTH - this.winWordImg.getWidth() / 12 * (this.winDigits + 1)) >> 1, (KeyMapper.SCREEN_HEIGHT - this.winWordImg.getHeight()) >> 1, this.winAmount, this.winDigits + 1);
            // The cell just left of the number gets glyph cell 0 for a jackpot and cell 1
            // otherwise.
            if (this.isJackpot) {
                g.setClip(((KeyMapper.SCREEN_WIDTH - this.winWordImg.getWidth() / 12 * this.winDigits) >> 1) - this.winWordImg.getWidth() / 12, (KeyMapper.SCREEN_HEIGHT - this.winWordImg.getHeight()) >> 1, this.winWordImg.getWidth() / 12, this.winWordImg.getHeight());
                g.drawImage(this.winWordImg, ((KeyMapper.SCREEN_WIDTH - this.winWordImg.getWidth() / 12 * this.winDigits) >> 1) - this.winWordImg.getWidth() / 12, (KeyMapper.SCREEN_HEIGHT - this.winWordImg.getHeight()) >> 1, 0);
            } else {
                g.setClip(((KeyMapper.SCREEN_WIDTH - this.winWordImg.getWidth() / 12 * this.winDigits) >> 1) - this.winWordImg.getWidth() / 12, (KeyMapper.SCREEN_HEIGHT - this.winWordImg.getHeight()) >> 1, this.winWordImg.getWidth() / 12, this.winWordImg.getHeight());
                g.drawImage(this.winWordImg, ((KeyMapper.SCREEN_WIDTH - this.winWordImg.getWidth() / 12 * this.winDigits) >> 1) - 2 * (this.winWordImg.getWidth() / 12), (KeyMapper.SCREEN_HEIGHT - this.winWordImg.getHeight()) >> 1, 0);
            }
        }

        // pageIndex equal to the page count marks the message as dismissed. Until then the panel
        // shows the current page, with an arrow below (frame 0) when later pages exist and above
        // (frame 1) when earlier ones do.
        if (this.pageIndex != this.messageBox.getPageCount()) {
            this.drawPanel(g, this.talkImage, 0, 59, KeyMapper.SCREEN_WIDTH, 60);
            if (this.messageBox != null) {
                g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
                this.messageBox.drawCenteredPage(g, 4, 69, GameTables.whiteColor, this.pageIndex);
                if (this.pageIndex < this.messageBox.getPageCount() - 1) {
                    this.drawPageArrow(g, 64, 105, 0);
                }

                if (this.pageIndex > 0) {
                    this.drawPageArrow(g, 64, 57, 1);
                }
            }
        }

        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    /**
     * Key 2 pages back or selects bet, and key 8 pages forward or selects skip. Keys 4 and 6 move
     * the bet bar, and key 10 opens pause at its first item. Key 5 dismisses the message, chooses,
     * starts the spin or locks the next reel, depending on how far the round has got.
     */
    private void betKey(int key) {
        switch(key) {
            case 2:
                if (this.pageIndex > 0 && this.pageIndex != this.messageBox.getPageCount()) {
                    --this.pageIndex;
                } else if (this.pageIndex == this.messageBox.getPageCount() && this.selectIndex == 1) {
                    this.selectIndex = 0;
                    this.blinkPhase = 0;
                }
                break;
            case 4:
                if (!this.spinning && this.pageIndex == this.messageBox.getPageCount() && this.betMode && this.betLevel > 0) {
                    --this.betLevel;
                }
                break;
            case 5:
                if (this.pageIndex < this.messageBox.getPageCount()) {
                    this.pageIndex = this.messageBox.getPageCount();
                    // Dismissing the message after a spin settles the round. A jackpot adds
                    // winAmount + bonusValue; any other result adds bonusValue - winAmount. With
                    // bonusValue 100 and level 4 the stake is 50, so a miss adds 50 and a triple
                    // match with multiplier 3 adds 250. The last stage then goes to the ending;
                    // others rebuild the level.
                    if (this.pageIndex == this.messageBox.getPageCount() && this.winAmount != 0) {
                        if (stage == this.stageLevels.length) {
                            menuScreen.scrollOffset = 0;
                            MenuScreen.selected = 0;
                            nextState = -20;
                        } else {
                            gameReady = false;
                            this.readyFlag = true;
                            this.levelActive = false;
                            nextState = -5;
                        }

                        if (this.isJackpot) {
                            this.totalScore += this.winAmount + this.bonusValue;
                        } else {
                            this.totalScore += this.bonusValue - this.winAmount;
                        }
                    }
                } else if (this.pageIndex == this.messageBox.getPageCount()) {
                    if (!this.betMode) {
                        if (this.selectIndex == 0) {
                            if (!this.betMode) {
                                this.betMode = true;
                            }
                        } else if (this.selectIndex == 1) {
                            // Choosing skip banks the whole bonusValue and rebuilds the level; on
                            // the last stage it goes to the ending instead.
                            if (stage == this.stageLevels.length) {
                                menuScreen.scrollOffset = 0;
                                MenuScreen.selected = 0;
                                nextState = -20;
                            } else {
                                gameReady = false;
                                this.readyFlag = true;
                                this.levelActive = false;
                                this.totalScore += this.bonusValue;
                                nextState = -5;
                            }
                        }
                    } else if (this.phase == 0) {
                        // Starts the spin: every reel is unlocked at top speed with no target, and
                        // the handle animation restarts. The reels begin moving once that
                        // animation completes.
                        this.spinning = true;
                        this.stopCount = 0;

                        for(int i = 0; i < this.reelCells.length; ++i) {
                            this.reelLocked[i] = false;
                            this.reelSpeed[i] = GameTables.reelSteps.length - 1;
                            this.reelTarget[i] = -1;
                        }

                        this.slideIn = true;
                        this.slideFrame = 0;
                        ++this.phase;
                    } else if (this.phase == 1 && this.stopCount < 3) {
                        // Each later press locks the next reel, left to right, until all three are
                        // locked.
                        this.reelLocked[this.stopCount] = true;
                        ++this.stopCount;
                    }
                }
                break;
            case 6:
                if (!this.spinning && this.pageIndex == this.messageBox.getPageCount() && this.betMode && this.betLevel < 9) {
                    ++this.betLevel;
                }
                break;
            case 8:
                if (this.pageIndex < this.messageBox.getPageCount() - 1) {
                    ++this.pageIndex;
                } else if (this.pageIndex == this.messageBox.getPageCount() && this.selectIndex == 0) {
                    this.selectIndex = 1;
                    this.blinkPhase = 0;
                }
                break;
            case 10:
                menuCursor = 0;
                nextState = -13;
        }

    }

    private void betKeyReleased(int key) {
    }

    private void initPause() {
    }

    private int updatePause() {
        return -1;
    }

    /**
     * Four items sit 17 pixels apart at y = getOffset() - 5 + 21 + 27 + 17 * i, which gives 21,
     * 38, 55 and 72. The highlight uses the same formula with menuCursor.
     */
    public void drawPause(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);

        for(int i = 0; i < 4; ++i) {
            bitmapFont.drawText(g, GameStrings.menuLabels[GameTables.pauseLabels[i]], 64, this.getOffset() - 5 + 21 + i * 17 + 27, 17);
        }

        g.setColor(313249);
        g.drawRect(-1, this.getOffset() - 5 + 21 + menuCursor * 17 + 27, KeyMapper.SCREEN_WIDTH + 1, 10 + 1);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[1], 2);
    }

    /**
     * Keys 2 and 8 move the cursor over 0 to 3 with wrap-around. Key 3, or key 10 on item 0,
     * resumes: to the level if a scene exists, with LevelScene.keyFlags reset to 0, otherwise to
     * the slot screen. Items 1 to 3 open help, settings and the quit prompt.
     */
    private void pauseKey(int key) {
        switch(key) {
            case 2:
                if (menuCursor > 0) {
                    --menuCursor;
                } else {
                    menuCursor = 3;
                }
                break;
            case 3:
                if (levelScene != null) {
                    LevelScene.keyFlags = 0;
                    nextState = -5;
                } else {
                    nextState = -12;
                }
                break;
            case 8:
                if (menuCursor < 3) {
                    ++menuCursor;
                } else {
                    menuCursor = 0;
                }
                break;
            case 10:
                switch(menuCursor) {
                    case 0:
                        if (levelScene != null) {
                            LevelScene.keyFlags = 0;
                            nextState = -5;
                        } else {
                            nextState = -12;
                        }
                        break;
                    case 1:
                        nextState = -11;
                        break;
                    case 2:
                        nextState = -10;
                        break;
                    case 3:
                        nextState = -6;
                }
        }

    }

    private void pauseKeyReleased(int key) {
    }

    /**
     * Starts on yes: confirmed true puts the highlight at y 61 around yesText.
     */
    private void initOptions() {
        this.confirmed = true;
    }

    private int updateOptions() {
        return -1;
    }

    public void drawOptions(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(GameTables.paletteColor);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(313249);
        if (!this.confirmed) {
            g.drawRect(-1, 81, 129, 16);
        } else {
            g.drawRect(-1, 61, 129, 16);
        }

        g.setColor(GameTables.whiteColor);
        bitmapFont.drawText(g, GameStrings.optionLabels[0], 64, 44, 17);
        bitmapFont.drawText(g, GameStrings.yesText, 64, 64, 17);
        bitmapFont.drawText(g, GameStrings.noText, 64, 84, 17);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    /**
     * Key 2 selects yes and key 8 no. Key 10 applies the choice to musicOn only when the saved
     * volume is above 0, then opens the title screen.
     */
    private void optionsKey(int key) {
        switch(key) {
            case 2:
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                break;
            case 8:
                if (this.confirmed) {
                    this.confirmed = false;
                }
                break;
            case 10:
                if (savedVolume > 0) {
                    musicOn = this.confirmed;
                }

                nextState = -9;
        }

    }

    private void optionsKeyReleased(int key) {
    }

    private void initBlack() {
    }

    private int updateBlack() {
        return -1;
    }

    public void drawBlack(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[1], 2);
    }

    private void blackKey(int key) {
    }

    private void blackKeyReleased(int key) {
    }

    /**
     * Shows resumeText full screen; key 10 returns to the previousState saved by hideNotify.
     */
    private void initResume() {
        this.textBox.setText(GameStrings.resumeText);
        this.textBox.setSize(KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    private int updateResume() {
        return -1;
    }

    public void drawResume(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(GameTables.paletteColor);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.textBox.drawCenteredPage(g, 0, 0, GameTables.whiteColor, 0);
    }

    private void resumeKey(int key) {
        switch(key) {
            case 10:
                nextState = this.previousState;
        }

    }

    private void resumeKeyReleased(int key) {
    }

    /**
     * Prepares name entry for totalScore. If the score beats none of the five, nextState becomes
     * -18 here. updateState copies it right after this call, so the rank table becomes current
     * without name entry.
     */
    private void initRecords() {
        this.textBox.setText(GameStrings.nameEntryText);
        this.textBox.setSize(108, this.textBox.getTextHeight());
        // back from the resume screen, the score is already in the table
        if (currentState == -16) {
            return;
        }

        this.cursorBlink = 0;
        this.newScore = this.totalScore;
        this.insertIndex = -1;
        this.letterCursor = 0;
        this.inputText = new String();

        for(int i = 0; i < 3; ++i) {
            this.letterIndices[i] = 0;
        }

        // insert the new score into the sorted table, shifting lower entries down
        for(int i = 0; i < this.scores.length; ++i) {
            // Strict > keeps an older equal score above the new one. With {500, 300, 200, 100, 50}
            // and a new 250: i stops at 2, rows 3 and 4 take 200 and 100, row 2 gets 250, and 50
            // falls off.
            if (this.newScore > this.scores[i]) {
                for(int j = this.scores.length - 1; j > i; --j) {
                    this.scores[j] = this.scores[j - 1];
                    this.recordNames[j] = this.recordNames[j - 1];
                }

                this.scores[i] = this.newScore;
                this.insertIndex = i;
                break;
            }
        }

        if (this.insertIndex == -1) {
            nextState = -18;
        }

    }

    /**
     * Toggles cursorBlink between 0 and 2 on even frames.
     */
    private int blinkCursor() {
        if (frameCounter % 2 == 0) {
            if (this.cursorBlink == 0) {
                this.cursorBlink = 2;
            } else {
                this.cursorBlink = 0;
            }
        }
        return -1;
    }

    /**
     * Three letter slots at x 49, 59 and 69, with arrows above and below the slot under
     * letterCursor.
     */
    public void drawRecords(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);
        this.textBox.drawCenteredPage(g, 10, 24, GameTables.whiteColor, 0);
        if (this.letterCursor <= 2) {
            g.setColor(11842740);
        }

        g.setColor(GameTables.whiteColor);

        for(int i = 0; i < 3; ++i) {
            bitmapFont.drawText(g, GameTables.letterNames[this.letterIndices[i]], 49 + 10 * i, 93, 20);
        }

        MathUtil.drawVerticalArrow(g, 50 + 10 * this.letterCursor, 88, 0, 16776960);
        MathUtil.drawVerticalArrow(g, 50 + 10 * this.letterCursor, 104, 1, 16776960);
        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    /**
     * Keys 2 and 8 step the current letter down or up through GameTables.letterNames with
     * wrap-around. Keys 3 or 4 and key 6 move the cursor over slots 0 to 2 with wrap-around. Key
     * 10 appends the three letters to inputText, stores the name in the inserted row, saves the
     * table and shows the ranking.
     */
    private void recordKey(int key) {
        switch(key) {
            case 2:
                if (this.letterCursor <= 2) {
                    if (this.letterIndices[this.letterCursor] > 0) {
                        --this.letterIndices[this.letterCursor];
                    } else {
                        this.letterIndices[this.letterCursor] = GameTables.letterNames.length - 1;
                    }
                }
                break;
            case 3:
            case 4:
                if (this.letterCursor > 0) {
                    --this.letterCursor;
                } else {
                    this.letterCursor = 2;
                }
                break;
            case 6:
                if (this.letterCursor < 2) {
                    ++this.letterCursor;
                } else {
                    this.letterCursor = 0;
                }
                break;
            case 8:
                if (this.letterCursor <= 2) {
                    if (this.letterIndices[this.letterCursor] < GameTables.letterNames.length - 1) {
                        ++this.letterIndices[this.letterCursor];
                    } else {
                        this.letterIndices[this.letterCursor] = 0;
                    }
                }
                break;
            case 10:
                for(int i = 0; i < 3; ++i) {
                    this.inputText = this.inputText + GameTables.letterNames[this.letterIndices[i]];
                }

                if (this.insertIndex > -1) {
                    this.recordNames[this.insertIndex] = this.inputText;
                }

                this.saveScores();
                nextState = -18;
        }

    }

    private void recordKeyReleased(int key) {
    }

    private void initRank() {
    }

    private int updateRank() {
        if (musicOn && this.musicPlaying != 0) {
            soundPlayer.stopAndRewind();
            this.musicPlaying = 0;
        }

        return -1;
    }

    public void drawRank(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.drawBackground(g);

        for(int i = 0; i < 5; ++i) {
            g.setColor(GameTables.whiteColor);
            bitmapFont.drawText(g, i + 1 + "", 5, 24 + 19 * i, 0);
            bitmapFont.drawText(g, this.recordNames[i], 20, 24 + 19 * i, 0);
            bitmapFont.drawText(g, this.scores[i] + "", 123, 24 + 19 * i, 24);
        }

        MathUtil.drawSoftKey(g, this.softKeyImage, GameStrings.softKeyLabels[0], 1);
    }

    private void rankKey(int key) {
        switch(key) {
            case 10:
                nextState = -4;
        }

    }

    private void rankKeyReleased(int key) {
    }

    /**
     * Record 2 layout is five pairs of writeInt score and writeUTF name, in table order.
     * loadScores reads the same sequence, so the two must change together.
     */
    public void saveScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            for(int i = 0; i < this.scores.length; ++i) {
                out.writeInt(this.scores[i]);
                out.writeUTF(this.recordNames[i]);
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        recordStore.save(2, data);
    }

    /**
     * Fills scores and names from record 2 when it exists. If reading stops early, rows already
     * read keep their new values and the rest keep their defaults.
     */
    public void loadScores() {
        byte[] data = recordStore.load(2);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                for(int i = 0; i < this.scores.length; ++i) {
                    this.scores[i] = in.readInt();
                    this.recordNames[i] = in.readUTF();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Draws value right-aligned in a field of length cells, taking digit d from cell d + 2 of a
     * 12-cell strip. Places are split least significant first, and leading zeros above the highest
     * non-zero place stay blank. So 305 in 4 cells gives places 5, 0, 3, 0 and draws 3, 0, 5 in
     * columns 1 to 3. A value of 0 draws a single 0 in the last column.
     */
    public void drawNumber(Graphics g, Image digits, int x, int y, int value, int length) {
        int rest = value;
        int[] places = new int[length];
        int highest = 0;

        for(int i = 0; i < places.length; ++i) {
            places[i] = rest % 10;
            if (places[i] > 0) {
                highest = i;
            }

            rest /= 10;
        }

        for(int i = highest; i >= 0; --i) {
            g.setClip(x + (length - 1 - i) * digits.getWidth() / 12, y, digits.getWidth() / 12, digits.getHeight());
            g.drawImage(digits, x + (length - 1 - i) * digits.getWidth() / 12 - (places[i] + 2) * digits.getWidth() / 12, y, 0);
        }

    }

    /**
     * Draws a bordered panel from a 3 x 3 grid of square tiles whose side is a third of the image
     * width: corners at the ends, edge tiles along the sides, the centre tile inside. When the
     * size is not a multiple of the tile, an extra column or row is added and pulled back by the
     * overhang, so the panel ends exactly at x + width. Tile 8 with width 30 gives 4 columns, the
     * last starting at x + 22.
     */
    public void drawPanel(Graphics g, Image tiles, int x, int y, int width, int height) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        int tile = tiles.getWidth() / 3;
        int cols = width / tile;
        int overX = tile - width % tile;
        if (overX == tile) {
            overX = 0;
        } else {
            ++cols;
        }

        int rows = height / tile;
        int overY = tile - height % tile;
        if (overY == tile) {
            overY = 0;
        } else {
            ++rows;
        }

        for(int col = 0; col < cols; ++col) {
            for(int row = 0; row < rows; ++row) {
                if (col == 0) {
                    if (row == 0) {
                        g.setClip(x, y, tile, tile);
                        g.drawImage(tiles, x, y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x, y + row * tile - overY, tile, tile);
                        g.drawImage(tiles, x, y + row * tile - overY - (tile << 1), 0);
                    } else {
                        g.setClip(x, y + row * tile, tile, tile);
                        g.drawImage(tiles, x, y + row * tile - tile, 0);
                    }
                } else if (col < cols - 1) {
                    if (row == 0) {
                        g.setClip(x + col * tile, y, tile, tile);
                        g.drawImage(tiles, x + col * tile - tile, y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x + col * tile, y + row * tile - overY, tile, tile);
                        g.drawImage(tiles, x + col * tile - tile, y + row * tile - overY - (tile << 1), 0);
                    } else {
                        g.setClip(x + col * tile, y + row * tile, tile, tile);
                        g.drawImage(tiles, x + col * tile - tile, y + row * tile - tile, 0);
                    }
                } else if (col == cols - 1) {
                    if (row == 0) {
                        g.setClip(x + col * tile - overX, y, tile, tile);
                        g.drawImage(tiles, x + col * tile - overX - (tile << 1), y, 0);
                    } else if (row == rows - 1) {
                        g.setClip(x + col * tile - overX, y + row * tile - overY, tile, tile);
                        g.drawImage(tiles, x + col * tile - overX - (tile << 1), y + row * tile - overY - (tile << 1), 0);
                    } else {
                        g.setClip(x + col * tile - overX, y + row * tile, tile, tile);
                        g.drawImage(tiles, x + col * tile - overX - (tile << 1), y + row * tile - tile, 0);
                    }
                }
            }
        }

    }

    /**
     * Draws the first base map, loaded in initGame, over the whole screen; most menu screens start
     * with it.
     */
    public void drawBackground(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.baseMaps[0], 0, 0, 0);
    }

    /**
     * Constant vertical shift used by the pause menu layout.
     */
    public int getOffset() {
        return -22;
    }

    /**
     * lastTick 18 sets the length of the staged load in updateLoadDelay.
     */
    private void initLoadDelay() {
        this.lastTick = 18;
        stateTimer = 0;
    }

    /**
     * Runs one step per frame, chosen by stateTimer. Steps 0 to 8 drop a ready scene if there is
     * one, with System.gc(). When stage is not a multiple of 5, they also bank the bonus and
     * rebuild the level. Otherwise steps 10 to 15 load the slot images over separate frames and
     * reset the reels and round fields, and at 18 the slot screen (-12) opens.
     */
    private int updateLoadDelay() {
        if (stateTimer <= this.lastTick - 10) {
            if (gameReady && levelScene != null) {
                levelScene.unload();
                levelScene = null;
                System.gc();
            }

            // Stage 0 counts as a multiple of 5, so it takes the slot path.
            if (stage % 5 != 0) {
                gameReady = false;
                this.readyFlag = true;
                this.levelActive = false;
                this.stageCleared = false;
                this.totalScore += this.bonusValue;
                nextState = -5;
            }

            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 9) {
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 8) {
            this.handleImg = resourceLoader.loadImage("handle");
            this.frameImg = resourceLoader.loadImage("GBUI");
            this.lightImg = resourceLoader.loadImage("light");
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 7) {
            this.itemImg = resourceLoader.loadImage("item");
            this.barImg = resourceLoader.loadImage("UI5");
            this.barFillImg = resourceLoader.loadImage("UI5-1");
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 6) {
            this.winWordImg = resourceLoader.loadImage("word9");
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 5) {
            this.stopCount = 3;
            this.spinning = false;

            // Each reel shows cells 3, 4, 0, 1, 2 from the top, so row 2 starts on value 0 for all
            // three reels.
            for(int i = 0; i < this.reelCells.length; ++i) {
                this.reelCells[i][0] = 3;
                this.reelCells[i][1] = 4;
                this.reelCells[i][2] = 0;
                this.reelCells[i][3] = 1;
                this.reelCells[i][4] = 2;
                this.reelOffsets[i] = 0;
                this.reelSpeed[i] = 0;
                this.reelLocked[i] = false;
            }

            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 4) {
            this.slideIn = false;
            this.slideFrame = 0;
            this.stageCleared = false;
            this.phase = 0;
            this.payout = 0;
            this.winAmount = 0;
            this.winDigits = 0;
            this.isJackpot = false;
            this.betLevel = 0;
            this.selectIndex = 0;
            this.resultType = 0;
            this.bonusIndex = 0;
            // Only stage 5 reopens the message box, with resultMessages[0]. On other slot stages
            // pageIndex and the message text stay as the previous round left them.
            if (stage == 5) {
                this.pageIndex = 0;
            }

            this.countdown = 0;
            this.blink = 0;
            this.betMode = false;
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 3) {
            if (stage == 5) {
                this.messageBox.setText(GameStrings.resultMessages[this.bonusIndex]);
            }

            this.messageBox.setSize(120, 44);
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 2) {
            ++stateTimer;
        } else if (stateTimer <= this.lastTick - 1) {
            ++stateTimer;
        } else {
            nextState = -12;
        }

        return -1;
    }

    /**
     * On slot stages the bar grows 4 pixels per step and reaches 72 pixels of the 79-pixel frame
     * at step 18; other stages show a plain black screen.
     */
    private void drawProgress(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        if (stage % 5 == 0) {
            g.setColor(GameTables.whiteColor);
            g.drawRect(24, 55, 79, 12);

            for(int i = 0; i < stateTimer << 2; ++i) {
                int c = 64 + (Math.abs(32 - (i & 63)) << 2);
                g.setColor(c, c, c);
                g.fillRect(26 + i, 57, 1, 9);
            }
        }

    }

    private void loadDelayKeyPressed(int key) {
    }

    private void loadDelayKeyReleased(int key) {
    }

    /**
     * Reads text/<name>.txt, resolved relative to this class, into a String. Mode 0 skips the
     * first four bytes. Every zero byte is then removed by compacting the array in place, so the
     * bytes A, 0, B, 0 become AB. The rest is decoded with the platform default encoding, and an
     * IOException yields an empty string.
     */
    public String loadText(String name, int mode) {
        String text = null;
        InputStream in = this.getClass().getResourceAsStream("text/" + name + ".txt");

        try {
            // The buffer is sized from available(), and readFully then fills exactly that many
            // bytes.
            byte[] raw = new byte[in.available()];
            new DataInputStream(in).readFully(raw);
            int length = 0;
            int start = 0;
            if (mode == 0) {
                start = 4;
            }

            // drop all zero bytes
            for(int i = start; i < raw.length; ++i) {
                if (raw[i] != 0) {
                    raw[length] = raw[i];
                    ++length;
                }
            }

            byte[] packed = new byte[length];

            for(int i = 0; i < packed.length; ++i) {
                packed[i] = raw[i];
            }

            in.close();
            in = null;
            text = new String(packed);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        if (text == null) {
            return "";
        } else {
            return text;
        }
    }

    // Entries end with '$', sections end with ';'
    public void parseData(String data) {
        int length = data.length();
        int start = 0;
        String[][] sections = new String[25][20];
        int section = 0;
        int entry = 0;

        for(int i = 0; i < length; ++i) {
            String ch = data.substring(i, i + 1);
            if (ch.trim().equals("") && ch.indexOf(" ") == -1) {
                start = i + 1;
            } else if (ch.equals("$")) {
                sections[section][entry] = data.substring(start, i);
                // Each parsed entry is echoed to standard output.
                System.out.println(sections[section][entry]);
                start = i + 1;
                ++entry;
            } else if (ch.equals(";")) {
                sections[section][entry] = data.substring(start, i);
                System.out.println(sections[section][entry]);
                start = i + 1;
                entry = 0;
                ++section;
            }
        }

        // Sections map to GameStrings fields by position, so the file must keep this order;
        // single-text fields take entry 0 of their section.
        GameStrings.menuLabels = sections[0];
        GameStrings.menuItems = sections[1];
        GameStrings.titleText = sections[2][0];
        GameStrings.quitPrompt = sections[3][0];
        GameStrings.yesText = sections[4][0];
        GameStrings.noText = sections[5][0];
        GameStrings.exitMessage = sections[6][0];
        GameStrings.exitPrompt = sections[7][0];
        GameStrings.titleScrollText = sections[8][0];
        GameStrings.resumeText = sections[9][0];
        GameStrings.section10Text = sections[10][0];
        GameStrings.lessonEndText = sections[11][0];
        GameStrings.softKeyLabels = sections[12];
        GameStrings.modeIntros = sections[13];
        GameStrings.helpText = sections[14][0];
        GameStrings.creditLines = sections[15];
        GameStrings.optionLabels = sections[16];
        GameStrings.resultMessages = sections[17];
        GameStrings.roundMessages = sections[18];
        GameStrings.nameEntryText = sections[19][0];
        GameStrings.endingText = sections[20][0];
        GameStrings.betOptionText = sections[21][0];
        GameStrings.skipOptionText = sections[22][0];
        GameStrings.lessonTexts = sections[23];
        GameStrings.answerLabels = sections[24];
        sections = null;
    }

    /**
     * Record 3 layout: stage, levelActive, MenuScreen.lastSelected and readyFlag, in that order.
     * loadSave reads the same sequence, and the record's presence sets hasSave at start-up.
     */
    public void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(this.stage);
            out.writeBoolean(this.levelActive);
            out.writeInt(MenuScreen.lastSelected);
            out.writeBoolean(this.readyFlag);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();
        recordStore.save(3, data);
    }

    /**
     * Restores the four saved values from record 3 and enters the level; with no record nothing
     * changes. A read failure partway still enters the level with the values read so far.
     */
    public void loadSave() {
        byte[] data = recordStore.load(3);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                this.stage = in.readInt();
                this.levelActive = in.readBoolean();
                MenuScreen.lastSelected = in.readInt();
                this.readyFlag = in.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }

            nextState = -5;
        }

    }

    /**
     * Frees a ready scene, then shows the ending text from page 0 while stateTimer counts down
     * from 50.
     */
    private void initEnding() {
        if (gameReady && levelScene != null) {
            levelScene.unload();
            levelScene = null;
        }

        stateTimer = 50;
        this.messageBox.setText(GameStrings.endingText);
        this.messageBox.setSize(118, KeyMapper.SCREEN_HEIGHT);
        this.pageIndex = 0;
    }

    /**
     * Counts 50 down to 0, one per frame. On the next frame it opens name entry (-17) when
     * MenuScreen.lastSelected is 0, otherwise the menu.
     */
    private int updateEnding() {
        if (stateTimer > 0) {
            --stateTimer;
        } else if (MenuScreen.lastSelected == 0) {
            nextState = -17;
        } else {
            nextState = -4;
        }

        return -1;
    }

    private void drawEnding(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        this.messageBox.drawCenteredPage(g, 5, 0, GameTables.whiteColor, this.pageIndex);
    }

    private void endingKeyPressed(int key) {
    }

    private void endingKeyReleased(int key) {
    }

    /**
     * First screen after the logo, shown before any text is loaded. It loads the five flags, the
     * name strip, the selection border and the soft-key image that later screens reuse, and starts
     * on flag 0.
     */
    private void loadFlags() {
        for(int i = 0; i < this.flagImages.length; ++i) {
            this.flagImages[i] = resourceLoader.loadImage("flag" + i);
        }

        this.flagNameImg = resourceLoader.loadImage("flagname");
        this.flagBorder = resourceLoader.loadImage("flagkuang");
        this.softKeyImage = resourceLoader.loadImage("aj");
        this.flagIndex = 0;
        this.charSelect = 0;
    }

    private int updateFlags() {
        return -1;
    }

    /**
     * Drops the flag-screen images; the soft-key image is kept.
     */
    private void unloadFlags() {
        for(int i = 0; i < this.flagImages.length; ++i) {
            this.flagImages[i] = null;
        }

        this.flagNameImg = null;
        this.flagBorder = null;
    }

    /**
     * Flags sit 24 pixels apart from x 8, with their bottoms on y 64. The border is drawn one
     * pixel up and left of the chosen flag: flag 2 at x 56 gets it at 55. flagNameImg stacks five
     * names, each a fifth of its height, and the clip shows the chosen one. The soft key gets a
     * literal label because GameStrings is not yet filled.
     */
    private void drawFlags(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

        for(int i = 0; i < 5; ++i) {
            g.drawImage(this.flagImages[i], 8 + 24 * i, 64 - this.flagImages[i].getHeight(), 0);
        }

        g.drawImage(this.flagBorder, 8 + 24 * this.flagIndex - 1, 64 - this.flagImages[this.flagIndex].getHeight() - 1, 0);
        g.setClip((KeyMapper.SCREEN_WIDTH - this.flagNameImg.getWidth()) >> 1, 88, this.flagNameImg.getWidth(), this.flagNameImg.getHeight() / 5);
        g.drawImage(this.flagNameImg, (KeyMapper.SCREEN_WIDTH - this.flagNameImg.getWidth()) >> 1, 88 - this.flagIndex * this.flagNameImg.getHeight() / 5, 0);
        MathUtil.drawSoftKey(g, this.softKeyImage, "0", 1);
    }

    /**
     * Keys 4 and 6 move across flags 0 to 4 with wrap-around; key 10 fixes the language and starts
     * loading (-3).
     */
    private void flagKey(int key) {
        switch(key) {
            case 4:
                if (this.flagIndex > 0) {
                    --this.flagIndex;
                } else {
                    this.flagIndex = 4;
                }
                break;
            case 6:
                if (this.flagIndex < 4) {
                    ++this.flagIndex;
                } else {
                    this.flagIndex = 0;
                }
                break;
            case 10:
                this.languageIndex = this.flagIndex;
                nextState = -3;
        }

    }

    private void flagKeyReleased(int key) {
    }
}
