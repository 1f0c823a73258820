/*
 * Runs one two-player mahjong table on a 240 by 320 screen. A numeric gameState machine drives it:
 * updateState moves the state on each frame, paint draws what the state shows, and processInput
 * sends each key press to whatever panel is open. The states cover the deal animation, play, the
 * win or loss banner, scoring pages, stage pictures, a stake-and-reels screen and the end screens.
 * The wall is kept as per-kind counts in tileCounts and the discards as one array whose even and
 * odd slots form two piles, both used through methods that the two PlayerBoard objects, built with
 * this game, can reach. Money, targets, stages and item stocks are static fields of GameCanvas,
 * which this class changes when a round is settled or an item is bought or spent. Every method
 * first compares one integrityKey field with the same entry of LoadingCanvas.keyTable and does
 * nothing on a mismatch.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MahjongGame implements GameConsts {

    /**
     * Parallel to fanScores: both hold 81 entries, and index i of each names the same scoring
     * pattern that drawScoreText reports when the matching fans flag is set.
     */
    public static String[] fanNames;
    public static int[] fanScores;
    public Random random;
    /**
     * State of this table, separate from GameCanvas.gameState; updateState, paint and processInput
     * each switch on it, with 1 as play, 12 as the deal animation and 17 as the stake screen.
     */
    public static int gameState;
    public static GameCanvas context;
    private Image[] tileImages;
    private Image[] tileImagesSel;
    private Image handImage;
    private Image tileBackImage;
    private Image tileFrameLeft;
    private Image bigFrameImage;
    private Image tileFrameRight;
    private Image tileFrameTall;
    private Image dotImage;
    public static Image winImage;
    public static Image lostImage;
    private Image emptyImage;
    private Image[] buttonImages;
    private Image[] arrowImages;
    private static String[] fanLabels;
    public boolean ready;
    /**
     * Index 0 is set by useItem with no panel of its own; indexes 1 to 4 each pick an input
     * handler in processInput and keep enterMenu from opening the menu while set.
     */
    public boolean[] actionFlags;
    /**
     * Set by the double item; doubles the score shown by drawScoreText and, at settlement, the
     * local player's result total.
     */
    public boolean doubleStake;
    private int tileSwapped;
    public boolean onRightPane = false;
    public boolean onLeftPane = true;
    /**
     * Positions in localPlayer.hand and opponent.hand used by the tile-swap panel; useItem sets
     * both to 0 before that panel opens.
     */
    public int leftCursor;
    public int rightCursor;
    public static boolean menuOpen;
    public boolean itemsOpen;
    public boolean shopOpen;
    public boolean noMoneyOpen;
    /**
     * True when the item list was opened with the shortcut key instead of from the menu, so
     * closing the list returns to play rather than reopening the menu.
     */
    public boolean itemsByKey;
    public int menuIndex;
    private int menuDelay;
    /**
     * Copies of each of the 34 tile kinds still in the wall; resetTable sets each to 4, and
     * drawing or choosing a tile takes one off.
     */
    private int[] tileCounts;
    /**
     * Discards in play order; -1 marks an empty or removed slot, and the even and odd slots are
     * drawn as two separate piles.
     */
    private int[] discardPile;
    /**
     * Slots used so far, including any that popDiscard has cleared.
     */
    public static int discardCount;
    public int lastDiscard;
    /**
     * 0 while the local player acts, 1 for the opponent; switchTurn flips it after each discard.
     */
    public static int turn;
    public static PlayerBoard localPlayer;
    public static PlayerBoard opponent;
    /**
     * Play keys stored by processInput; updateState clears all five at the end of every call, so
     * each flag lasts one update.
     */
    public boolean[] keyPressed;
    private int arrowFrame;
    private int frameCounter;
    public final int initialMode;
    public final int itemCount;
    public boolean stageUnlocked;
    public static boolean luckyRoll;
    /**
     * Frame counter of the deal animation: paint advances it and updateState resets it to 0 at 35.
     */
    public static int animTick;
    /**
     * Screen shake: while bobbing is set, paint shifts the table by bobAmount, flips its sign each
     * frame and counts bobTimer down.
     */
    public int bobAmount;
    public static boolean bobbing;
    public int bobTimer;
    /**
     * Frames the bonus-round hint has been shown; paint draws it while this is under 30.
     */
    public int hintFrames;
    public String promptText;
    private String[] altPuzzleWaits;
    private String[] puzzleWaits;
    public StringBuffer scoreBuffer;
    public String scoreText;
    /**
     * Set by processInput once the round's money has moved; updateState waits for it before
     * leaving the scoring state, and clearRound resets it.
     */
    public static boolean settled;
    /**
     * Animation counter shared by the shop and item panels; closing a panel or clearRound sets it
     * back to 0.
     */
    private int animStep;
    private int selectionStep;
    public int selectedCategory;
    public int menuLength;
    /**
     * Tile kind shown in the tile chooser; the code stepping it skips kinds whose tileCounts entry
     * is 0.
     */
    public static int drawIndex;
    public static boolean turnDone;
    /**
     * Requests from the bonus-round menu; handleMenuAction sets them and resets pressCount at the
     * same time.
     */
    public static boolean showHintAgain;
    public static boolean skipPuzzle;
    public static int pressCount;
    /**
     * Compared against LoadingCanvas.keyTable at the start of every method; a method whose key
     * differs returns at once without acting.
     */
    public static int integrityKey8 = 61874;
    public static int integrityKey9 = 11343;
    public static int integrityKey10 = 5127;
    public static int integrityKey11 = 23559;
    public static int integrityKey12 = 57756;
    public static int integrityKey13 = 5127;

    static {
        fanNames = new String[]{"", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "", "", "",
                "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "", "",
                "", "", "", ""};
        // Points for each pattern, in fanNames order; drawScoreText prints entry i after the label
        // of every pattern flagged in the result.
        fanScores = new int[]{88, 88, 88, 88, 88, 88, 88, 64, 64, 64, 64, 64, 64, 48, 48, 32, 32, 32, 24, 24, 24, 24, 24, 24,
                24, 24, 24, 16, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 8, 8, 8, 8, 1, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6, 6,
                4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        showHintAgain = false;
        skipPuzzle = false;
        pressCount = 0;
    }

    /**
     * Builds the fixed texts and arrays and creates the opponent board once; localPlayer is built
     * again on every startGame, while the same opponent object is reused and reset there.
     */
    public MahjongGame(GameCanvas context) {
        initialMode = 1;
        itemCount = 10;
        bobAmount = 3;
        bobTimer = 4;
        // Start of the bonus-round hint. paint appends the puzzleWaits entry when
        // GameCanvas.puzzleSet is 0, or the altPuzzleWaits entry when it is 1, chosen by the
        // matching puzzle index, so both arrays need an entry for every index in use.
        promptText = "就您目前的牌型来看，您还需要一张";
        altPuzzleWaits = new String[]{
                "【三万】才可以胡牌",
                "【四万或者白板】才可以胡牌",
                "【白板】才可以胡牌",
                "【发财】才可以胡牌",
                "【九饼】才可以胡牌",
                "【九饼】才可以胡牌"
        };
        puzzleWaits = new String[]{
                "【八饼】才可以胡牌",
                "【三万】才可以胡牌",
                "【发财】才可以胡牌",
                "【一万到九万其中任意一张】才可以胡牌",
                "【七条】才可以胡牌",
                "【任意一张幺九牌或者字牌】才可以胡牌"
        };
        selectedCategory = -1;
        menuLength = 6;
        MahjongGame.context = context;
        // 34 tile kinds, indexed the same way as tileImages and drawIndex.
        tileCounts = new int[34];
        // 110 slots, well past the 57th discard, at which pushDiscard ends the hand.
        discardPile = new int[110];
        keyPressed = new boolean[5];
        ready = false;
        random = new Random();
        actionFlags = new boolean[5];
        // The opponent is board index 1 and shares this game's Random.
        opponent = new PlayerBoard(this, 1, random);
    }

    /**
     * Prepares a new deal: it loads images on first use, refills the wall, clears the discards and
     * panels, builds a fresh local board and deals both hands. updateState calls it from state 5
     * and then moves to the deal animation in state 12.
     */
    public void startGame() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        // tileImages is non-null only after loadImages has run, so the sheet is cut once per game
        // object; if loading throws partway, the arrays stay partly null and are not loaded again.
        if (tileImages == null) {
            loadImages();
        }
        // The wall counts are reset before either hand is dealt below.
        resetTable();
        discardCount = 0;
        lastDiscard = -1;
        turn = 0;
        arrowFrame = 0;
        shopOpen = false;
        noMoneyOpen = false;
        itemsOpen = false;
        menuOpen = false;
        // A new local board each deal; the reused opponent's state, hasDrawn and waiting are
        // cleared by hand below.
        localPlayer = new PlayerBoard(this, 0, random);
        rollLuck();
        localPlayer.deal();
        opponent.deal();
        opponent.state = 0;
        localPlayer.state = 0;
        localPlayer.hasDrawn = false;
        localPlayer.waiting = false;
        opponent.hasDrawn = false;
        opponent.waiting = false;
        doubleStake = false;
        // Closes any item panel left open from the previous deal.
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = false;
        }
    }

    private void collectGarbage() {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        System.gc();
    }

    public void rollLuck() {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        luckyRoll = false;
        // Masking the sign bit keeps the value non-negative before the modulo, giving 0 to 99.
        // With a rate of 20 in luckRates for the current level, the values 0 to 20 succeed: a 21
        // in 100 chance.
        int i = (random.nextInt() & 0x7fffffff) % 100;
        if (i <= GameConsts.luckRates[GameCanvas.level][0]) {
            luckyRoll = true;
        }
    }

    private void loadImages() {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        tileImages = new Image[34];
        tileImagesSel = new Image[34];
        buttonImages = new Image[6];
        arrowImages = new Image[2];
        fanLabels = new String[81];
        try {
            Image tileSheet = Image.createImage("/res/mj.png");
            for (int i = 0; i < 34; i++) {
                // The sheet is a grid of 15 by 20 cells, nine per row: kind 10 is cut at column 1,
                // row 1, which is x 15, y 20, and the last kind, 33, at x 90, y 60.
                tileImages[i] = Image.createImage(tileSheet, (i % 9) * 15, (i / 9) * 20, 15, 20, 0);
            }

            for (int i = 0; i < 34; i++) {
                // The highlighted faces sit 85 pixels lower in the same grid.
                tileImagesSel[i] = Image.createImage(tileSheet, (i % 9) * 15, (i / 9) * 20 + 85, 15, 20, 0);
            }
            // Single pieces cut from fixed rectangles of the sheet: drawTileBack draws handImage,
            // drawTileDim draws tileBackImage, and drawTileAt puts the frame images behind faces.
            handImage = Image.createImage(tileSheet, 0, 205, 14, 29, 0);
            bigFrameImage = Image.createImage(tileSheet, 99, 197, 26, 40, 0);
            tileBackImage = Image.createImage(tileSheet, 14, 205, 14, 29, 0);
            tileFrameLeft = Image.createImage(tileSheet, 31, 204, 16, 31, 0);
            tileFrameRight = Image.createImage(tileSheet, 48, 204, 16, 31, 0);
            dotImage = Image.createImage(tileSheet, 37, 130, 16, 27, 0);
            tileFrameTall = Image.createImage(tileSheet, 64, 204, 16, 32, 0);
            // drawScoreText reads this copy, which has the same 81 slots as fanNames.
            for (int i = 0; i < fanNames.length; i++) {
                fanLabels[i] = fanNames[i];
            }
            Image arrowSheet = Image.createImage("/res/arrow.png");
            for (int i = 0; i < 2; i++) {
                // Two arrow frames, each 11 by 16, side by side.
                arrowImages[i] = Image.createImage(arrowSheet, 11 * i, 0, 11, 16, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetTable() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        // Four copies of each of the 34 kinds, 136 tiles in all.
        for (int i = 0; i < 34; i++) {
            tileCounts[i] = 4;
        }
        for (int i = 0; i < 110; i++) {
            discardPile[i] = -1;
        }
        discardCount = 0;
        lastDiscard = -1;
        // Also resets the timer that the round states count with, so the state after a new deal
        // starts from zero.
        frameCounter = 0;
    }

    /**
     * Advances the table by one frame. Each branch either counts frames in frameCounter or waits
     * for a flag, then moves gameState on, sometimes handing control to GameCanvas through its own
     * gameState and phase. It finishes by clearing keyPressed.
     */
    public void updateState() {
        if (integrityKey10 != LoadingCanvas.keyTable[10])
            return;
        // Deal animation: paint advances animTick, and at 35 play begins with the bonus hint timer
        // reset.
        if (gameState == 12) {
            if (animTick == 35) {
                animTick = 0;
                gameState = 1;
                localPlayer.clearHand();
                opponent.clearHand();
                hintFrames = 0;
            }
        } else if (gameState == 1) {
            // Dropping the banner images during play makes drawWinImage and drawLostImage load
            // them again for the next banner.
            winImage = null;
            lostImage = null;
            emptyImage = null;
            // A state of 4 on either board ends the hand; until then, the board whose turn it is
            // acts once per frame.
            if (localPlayer.state != 4 && opponent.state != 4) {
                if (turn == 0) {
                    localPlayer.takeTurn();
                } else {
                    opponent.takeTurn();
                }
            } else {
                if (localPlayer.state == 4) {
                    GameCanvas.playSound(2);
                }
                // Shows the win or loss banner; roundNumber counts finished hands.
                gameState = 2;
                GameCanvas.roundNumber++;
                actionFlags[0] = false;
                PlayerBoard.turnDelay = 0;
            }
        } else if (gameState != 10) {
            // Entered from pushDiscard when the wall runs out. After 40 frames a normal game
            // starts the next deal through state 5, while a bonus round hands control to
            // GameCanvas state 10, phase 1.
            if (gameState == 3) {
                frameCounter++;
                if (frameCounter == 40) {
                    if (!GameCanvas.bonusMode) {
                        gameState = 5;
                    } else {
                        GameCanvas.gameState = 10;
                        GameCanvas.phase = 1;
                    }
                    frameCounter = 0;
                    GameCanvas.roundNumber++;
                }
            } else if (gameState == 2) {
                // The banner stays for 30 frames before the scoring pages.
                frameCounter++;
                if (frameCounter >= 30) {
                    gameState = 4;
                    frameCounter = 0;
                }
            } else if (gameState == 4) {
                // The 20-frame pause starts only after processInput has moved the money, so the
                // stage checks below see the updated targetLeft.
                if (settled) {
                    frameCounter++;
                }
                if (frameCounter == 20 && settled) {
                    frameCounter = 0;
                    if (localPlayer.state == 4) {
                        if (!GameCanvas.bonusMode) {
                            // targetLeft starts at stageTargets[level] and shrinks with each local
                            // win and grows with each loss, so stageTargets[level] - targetLeft is
                            // the net amount won toward the current level.
                            if (GameCanvas.targetLeft >= 0 && settled) {
                                // each stage unlocks once the player's winnings pass the summed prices
                                if (GameCanvas.level == 0) {
                                    // The three thresholds are running sums of that level's
                                    // prices. Each check reads the stage as already advanced by
                                    // the check before it, so one large win can pass several
                                    // thresholds in one call: with prices 1000, 2000 and 3000 and
                                    // 3500 won, stage goes from -1 to 0 and then to 1.
                                    if (GameCanvas.stageTargets[0] - GameCanvas.targetLeft >= GameCanvas.prices[0]) {
                                        if (GameCanvas.stage == -1) {
                                            GameCanvas.stage++;
                                            // The picture count for the level rises only from the
                                            // value this stage expects, so it goes up at most once
                                            // per stage.
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 0) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                    if (GameCanvas.stageTargets[0] - GameCanvas.targetLeft >= GameCanvas.prices[1] + GameCanvas.prices[0]) {
                                        if (GameCanvas.stage == 0) {
                                            GameCanvas.stage++;
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 1) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                    if (GameCanvas.stageTargets[0] - GameCanvas.targetLeft >= GameCanvas.prices[0] + GameCanvas.prices[1] + GameCanvas.prices[2]) {
                                        if (GameCanvas.stage == 1) {
                                            GameCanvas.stage++;
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 2) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                } else {
                                    // Level 1 moves stage from 2 up to 5 using prices 3 to 5;
                                    // level 2 below moves it from 5 up to 8 using prices 6 to 8.
                                    if (GameCanvas.level == 1) {
                                        if (GameCanvas.stageTargets[1] - GameCanvas.targetLeft >= GameCanvas.prices[3]) {
                                            if (GameCanvas.stage == 2) {
                                                GameCanvas.stage++;
                                                if (GameCanvas.pictureCounts[GameCanvas.level] == 0) {
                                                    GameCanvas.pictureCounts[GameCanvas.level]++;
                                                }
                                                stageUnlocked = true;
                                            }
                                        }
                                        if (GameCanvas.stageTargets[1] - GameCanvas.targetLeft >= GameCanvas.prices[3] + GameCanvas.prices[4]) {
                                            if (GameCanvas.stage == 3) {
                                                GameCanvas.stage++;
                                                if (GameCanvas.pictureCounts[GameCanvas.level] == 1) {
                                                    GameCanvas.pictureCounts[GameCanvas.level]++;
                                                }
                                                stageUnlocked = true;
                                            }
                                        }
                                        if (GameCanvas.stageTargets[1] - GameCanvas.targetLeft >= GameCanvas.prices[3] + GameCanvas.prices[4] + GameCanvas.prices[5]) {
                                            if (GameCanvas.stage == 4) {
                                                GameCanvas.stage++;
                                                if (GameCanvas.pictureCounts[GameCanvas.level] == 2) {
                                                    GameCanvas.pictureCounts[GameCanvas.level]++;
                                                }
                                                stageUnlocked = true;
                                            }
                                        }
                                    }
                                }
                                if (GameCanvas.level == 2) {
                                    if (GameCanvas.stageTargets[2] - GameCanvas.targetLeft >= GameCanvas.prices[6]) {
                                        if (GameCanvas.stage == 5) {
                                            GameCanvas.stage++;
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 0) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                    if (GameCanvas.stageTargets[2] - GameCanvas.targetLeft >= GameCanvas.prices[6] + GameCanvas.prices[7]) {
                                        if (GameCanvas.stage == 6) {
                                            GameCanvas.stage++;
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 1) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                    if (GameCanvas.stageTargets[2] - GameCanvas.targetLeft >= GameCanvas.prices[6] + GameCanvas.prices[7] + GameCanvas.prices[8]) {
                                        if (GameCanvas.stage == 7) {
                                            GameCanvas.stage++;
                                            if (GameCanvas.pictureCounts[GameCanvas.level] == 2) {
                                                GameCanvas.pictureCounts[GameCanvas.level]++;
                                            }
                                            stageUnlocked = true;
                                        }
                                    }
                                }
                                // Reaching stage 2 or 5 ends a level and marks the next level
                                // unlocked.
                                if (GameCanvas.stage == 2) {
                                    GameCanvas.unlocked[1] = true;
                                }
                                if (GameCanvas.stage == 5) {
                                    GameCanvas.unlocked[2] = true;
                                }
                                // A new stage shows its picture in state 7; otherwise play goes to
                                // the stake screen, and its reels are prepared here.
                                if (stageUnlocked) {
                                    gameState = 7;
                                } else {
                                    gameState = 17;
                                    GameCanvas.initReels();
                                    GameCanvas.shuffleReels();
                                }
                                settled = false;
                            }
                        } else {
                            // A local win in a bonus round returns to GameCanvas state 10, phase
                            // 3, with no stage checks.
                            GameCanvas.gameState = 10;
                            GameCanvas.phase = 3;
                        }
                        // Resets paging and settled so the next scoring screen starts on page 0.
                        clearRound();
                    } else if (opponent.state == 4) {
                        // After a loss, the player goes to the stake screen while any money is
                        // left. Settlement never lets money drop below 0, so exactly zero leads to
                        // the game over screen in state 16.
                        if (GameCanvas.money > 0) {
                            gameState = 17;
                            GameCanvas.initReels();
                            GameCanvas.shuffleReels();
                        } else {
                            if (GameCanvas.money == 0) {
                                if ("true".equals(GameCanvas.messages[5])) {
                                    gameState = 16;
                                } else {
                                    gameState = 16;
                                }
                            }
                        }
                        clearRound();
                    }
                }
            } else if (gameState == 5) {
                // After 20 frames showing the round number, a new deal starts; startGame also
                // resets frameCounter through resetTable.
                frameCounter++;
                if (frameCounter >= 20) {
                    GameCanvas.lines = null;
                    startGame();
                    gameState = 12;
                    turn = 0;
                }
            } else if (gameState == 7) {
                // Stage picture. After 58 frames, or earlier by key in processInput, a stage that
                // ends a level (2 or 5) raises the level and shows its title in state 8. Stage 8
                // goes to the final screen in state 15, and any other stage goes to the stake
                // screen.
                if (++frameCounter > 58) {
                    frameCounter = 0;
                    if (GameCanvas.stage != 2 && GameCanvas.stage != 5) {
                        if (GameCanvas.stage == 8) {
                            gameState = 15;
                        } else {
                            gameState = 17;
                            GameCanvas.initReels();
                            GameCanvas.shuffleReels();
                        }
                    } else {
                        GameCanvas.level++;
                        GameCanvas.targetLeft = GameCanvas.stageTargets[GameCanvas.level];
                        GameCanvas.lines = null;
                        gameState = 8;
                    }
                    stageUnlocked = false;
                }
            } else if (gameState == 15) {
                // The final screen returns the canvas to its state 1 on the next update.
                GameCanvas.setGameState(1);
            } else if (gameState == 16) {
                // Game over: after 30 frames the canvas returns to state 1 and saved record 1 is
                // deleted.
                if (++frameCounter > 30) {
                    GameCanvas.setGameState(1);
                    GameCanvas.deleteRecord(1);
                    GameCanvas.hasSave = false;
                }
            }
        }
        // Key flags stored by processInput last exactly one update.
        for (int i = 0; i < 5; i++) {
            keyPressed[i] = false;
        }
    }

    /**
     * Records a discard and passes the turn; the 57th discard ends the hand in state 3.
     */
    public void pushDiscard(int tile) {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        lastDiscard = tile;
        discardPile[discardCount] = tile;
        discardCount++;
        switchTurn();
        if (discardCount > 56) {
            gameState = 3;
        }
    }

    /**
     * Clears the newest slot without lowering discardCount. The removed tile stops being drawn,
     * and each later discard keeps its even or odd slot, which decides whose pile it joins. With
     * discardCount at 0 the index is -1 and the write throws.
     */
    public void popDiscard() {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        discardPile[discardCount - 1] = -1;
    }

    private void switchTurn() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        if (turn == 0) {
            turn = 1;
        } else {
            turn = 0;
        }
    }

    /**
     * Draws a random kind by retrying until one with copies left comes up, then takes one copy.
     * The odds follow kinds, not copies: a kind with one copy left is as likely as one with four.
     * With every count at zero the loop does not end, so the wall must not be empty. Returns 0
     * without drawing if the key check fails.
     */
    public int pickTileIndex() {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return 0;
        int index;
        do {
            index = (random.nextInt() & 0x7fffffff) % 34;
        } while (tileCounts[index] <= 0);
        tileCounts[index]--;
        return index;
    }

    /**
     * Takes one copy of the given kind from the wall; unlike pickTileIndex, it does not look at
     * the current count.
     */
    public void consumeTile(int index) {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        tileCounts[index]--;
    }

    /**
     * Draws the frame for the current gameState. There are cases for play, the banners, the drawn
     * hand, scoring, the round number, stage pictures and titles, the deal animation, the stake
     * screen and the prompt in state 123; any other state draws nothing.
     */
    public void paint(Graphics graphics) {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        System.out.println("" + gameState);
        switch (gameState) {
            case 1: {
                // The table shifts by +3 and -3 on alternate frames. bobTimer counts down, the
                // shake stops on the frame it passes 0, and the timer is then set to 8, so the
                // first shake lasts 5 frames and each later one 9.
                if (bobbing) {
                    graphics.translate(0, bobAmount);
                    bobAmount = -bobAmount;
                    if (bobTimer-- == 0) {
                        bobTimer = 8;
                        bobbing = false;
                    }
                }
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 0, 0, GameConsts.sprites);
                graphics.drawImage(SelectionScreen.headImages[SelectionScreen.selectedCharacter], 0, 0, 0);
                graphics.setColor(16777215);
                graphics.drawString(SelectionScreen.extraTexts[SelectionScreen.selectedCharacter], 38, 12, 0);
                if (!shopOpen) {
                    GameCanvas.drawTargetLeft(7, 150);
                }
                GameCanvas.drawMoney(320 - 45, 150);
                if (!itemsOpen) {
                    if (!GameCanvas.bonusMode) {
                        GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                    } else if (GameCanvas.puzzleSet == 0) {
                        GameCanvas.drawScrollingText(GameConsts.puzzleTitles[GameCanvas.puzzleIndex], 152, 24, 297);
                    } else if (GameCanvas.puzzleSet == 1) {
                        GameCanvas.drawScrollingText(GameConsts.altPuzzleTitles[GameCanvas.altPuzzleIndex], 152, 24, 297);
                    }
                }
                // The boards are painted after the discard piles, so their tiles sit on top.
                drawDiscardsLeft(graphics);
                opponent.paint(graphics);
                drawDiscardsRight(graphics);
                localPlayer.paint(graphics);
                // State 5 on either board plays the claim animation chosen by
                // PlayerBoard.claimKind.
                if (localPlayer.state == 5) {
                    GameCanvas.drawSprites(GameCanvas.graphics, 9, PlayerBoard.claimKind, GameCanvas.animFrame, GameConsts.sprites);
                    GameCanvas.advanceFrame(9, PlayerBoard.claimKind, 1);
                } else if (opponent.state == 5) {
                    GameCanvas.drawSprites(GameCanvas.graphics, 9, PlayerBoard.claimKind, GameCanvas.animFrame, GameConsts.sprites);
                    GameCanvas.advanceFrame(9, PlayerBoard.claimKind, 1);
                }
                if (localPlayer.waiting) {
                    GameCanvas.drawSprites(GameCanvas.graphics, 1, 5, 0, GameConsts.sprites);
                }
                if (opponent.waiting) {
                    GameCanvas.drawSprites(GameCanvas.graphics, 1, 4, 0, GameConsts.sprites);
                }
                if (menuOpen) {
                    drawMenu(menuIndex, graphics);
                }
                if (itemsOpen) {
                    drawItems(menuIndex, graphics);
                }
                if (shopOpen) {
                    drawShop(graphics);
                }
                if (noMoneyOpen) {
                    drawNoMoneyPrompt();
                }
                // hint about the missing tile, shown for the first 30 frames of a bonus round
                if (GameCanvas.bonusMode && hintFrames++ < 30) {
                    // hintFrames counts only in bonus rounds, because the && skips the increment
                    // otherwise; updateState resets it when a deal finishes animating.
                    GameCanvas.drawSprites(GameCanvas.graphics, 5, 4, 0, GameConsts.sprites);
                    if (GameCanvas.puzzleSet == 0) {
                        GameCanvas.drawPagedText(promptText + puzzleWaits[GameCanvas.puzzleIndex], 16777215, 120, 8, 140);
                    }
                    if (GameCanvas.puzzleSet == 1) {
                        GameCanvas.drawPagedText(promptText + altPuzzleWaits[GameCanvas.altPuzzleIndex], 16777215, 120, 8, 140);
                    }
                }
                GameCanvas.lines = null;
                break;
            }
            case 2: {
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 0, 0, GameConsts.sprites);
                GameCanvas.drawMoney(320 - 45, 150);
                GameCanvas.drawTargetLeft(7, 150);
                if (!itemsOpen) {
                    GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                }
                // The banner states draw both hands with paintAt at fixed heights: the opponent at
                // y 30 and the local hand at 235, or at 216 in state 3.
                opponent.paintAt(30, graphics);
                drawDiscardsLeft(graphics);
                drawDiscardsRight(graphics);
                localPlayer.paintAt(320 - 85, graphics);
                if (localPlayer.state == 4) {
                    drawWinImage(graphics);
                    break;
                }
                drawLostImage(graphics);
                break;
            }
            case 3: {
                int handOffset = 85;
                int opponentY = 30;
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 0, 0, GameConsts.sprites);
                GameCanvas.drawMoney(320 - 45, 150);
                GameCanvas.drawTargetLeft(7, 150);
                if (!itemsOpen) {
                    GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                }
                opponent.paintAt(opponentY, graphics);
                drawDiscardsLeft(graphics);
                drawDiscardsRight(graphics);
                localPlayer.paintAt(320 - 19 - handOffset, graphics);
                drawEmptyImage(graphics);
                break;
            }
            case 4: {
                int handOffset = 85;
                // Scoring pages for whichever board won, with the score given as the result total
                // times 50, the same rate processInput uses at settlement.
                if (localPlayer.state == 4) {
                    GameCanvas.drawSprites(graphics, 7, 0, 0, GameConsts.sprites);
                    graphics.drawImage(SelectionScreen.headImages[SelectionScreen.selectedCharacter], 0, 0, 0);
                    graphics.setColor(16777215);
                    graphics.drawString(SelectionScreen.extraTexts[SelectionScreen.selectedCharacter], 38, 12, 0);
                    localPlayer.paintAt(320 - handOffset, graphics);
                    drawScoreText(localPlayer.result.fans, localPlayer.result.total, localPlayer.result.total * 50, true);
                } else {
                    GameCanvas.drawSprites(graphics, 7, 0, 0, GameConsts.sprites);
                    graphics.drawImage(SelectionScreen.headImages[SelectionScreen.selectedCharacter], 0, 0, 0);
                    graphics.setColor(16777215);
                    graphics.drawString(SelectionScreen.extraTexts[SelectionScreen.selectedCharacter], 38, 12, 0);
                    opponent.paintAt(320 - handOffset, graphics);
                    drawScoreText(opponent.result.fans, opponent.result.total, opponent.result.total * 50, false);
                }
                GameCanvas.drawMoney(320 - 45, 150);
                GameCanvas.drawTargetLeft(7, 150);
                GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                break;
            }
            case 5: {
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 0, 0, GameConsts.sprites);
                GameCanvas.drawMoney(320 - 45, 150);
                GameCanvas.drawTargetLeft(7, 150);
                if (!itemsOpen) {
                    GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                }
                // roundNumber was already raised when the last hand ended, so this shows the
                // number of the hand about to start.
                String round = "" + GameCanvas.roundNumber + "";
                context.drawShadowText(round, 255, 16752384, 240 / 2, 320 / 2, graphics);
                break;
            }
            case 7: {
                collectGarbage();
                drawStagePicture(GameCanvas.stage);
                break;
            }
            case 8: {
                GameCanvas.drawSprites(graphics, 3, 6, 0, GameConsts.sprites);
                GameCanvas.drawSprites(graphics, 3, 3, GameCanvas.level, GameConsts.sprites);
                GameCanvas.drawPagedText(GameConsts.stageTitles[GameCanvas.level], 33023, 170, 5, 140);
                break;
            }
            case 9:
                SelectionScreen.paintMenu(graphics);
                break;
            case 12: {
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 0, 0, GameConsts.sprites);
                graphics.drawImage(SelectionScreen.headImages[SelectionScreen.selectedCharacter], 0, 0, 0);
                graphics.setColor(16777215);
                graphics.drawString(SelectionScreen.extraTexts[SelectionScreen.selectedCharacter], 38, 12, 0);
                GameCanvas.drawTargetLeft(7, 150);
                GameCanvas.drawMoney(320 - 45, 150);
                if (!itemsOpen) {
                    GameCanvas.drawScrollingText(GameConsts.hints[0], 152, 24, 297);
                }
                int x = 5;
                int handY = 320 - 85;
                int backY = 35;
                // deal animation: three more tiles every 8 frames, capped at 13
                int step = animTick++ / 8;
                // animTick 0 to 7 gives step 0 and no tiles, 8 to 15 gives 3 tiles, and 32 to 34
                // gives 12; updateState leaves this state when animTick reaches 35.
                int count = step * 3 <= 12 ? step * 3 : 13;
                for (int i = 0; i < count; i++) {
                    drawTileAt(x + 14 * i, handY, localPlayer.hand[i], 0, graphics);
                }
                for (int i = 0; i < count; i++) {
                    // The opponent's tiles are drawn face down in a row at y 35, as many as the
                    // local hand shows.
                    drawTileBack(5 + 14 * i, backY, graphics);
                }
                break;
            }
            case 15: {
                GameCanvas.drawSprites(graphics, 3, 6, 0, GameConsts.sprites);
                GameCanvas.drawSprites(graphics, 3, 3, 2, GameConsts.sprites);
                GameCanvas.drawPagedText(GameConsts.stageTitles[3], 33023, 170, 4, 140);
                break;
            }
            case 16: {
                GameCanvas.drawSprites(graphics, 3, 6, 0, GameConsts.sprites);
                GameCanvas.drawSprites(graphics, 3, 3, 2, GameConsts.sprites);
                GameCanvas.drawPagedText(GameConsts.stageTitles[4], 33023, 170, 4, 140);
                break;
            }
            case 17: {
                if (bobbing) {
                    graphics.translate(0, bobAmount);
                    bobAmount = -bobAmount;
                    if (bobTimer-- == 0) {
                        bobTimer = 8;
                        bobbing = false;
                    }
                }
                // Stake screen: background image 38 from the canvas, then the reels, the money and
                // the current stake.
                graphics.drawImage(GameCanvas.images[38], 0, 0, 0);
                GameCanvas.drawReels(80, 159);
                GameCanvas.drawMoney(320 - 45, 150);
                GameCanvas.drawStake(194, 223);
                break;
            }
            case 123:
                // processInput handles this prompt's keys, and its back key saves records and
                // stats.
                paintUploadPrompt(graphics);
                break;
            default:
                break;
        }
    }

    private void paintUploadPrompt(Graphics graphics) {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 4, 0, GameConsts.sprites);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        graphics.drawString("您要上传积分吗？", 240 >> 1, 130, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.drawOutlinedText("", 35, (320 >> 1) + 43, 33023, -1);
        GameCanvas.drawOutlinedText("", 173, (320 >> 1) + 43, 33023, -1);
    }

    /**
     * stage % 9 picks one of nine pictures and captions, one for each stage from 0 to 8.
     */
    public void drawStagePicture(int stage) {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        GameCanvas.clearScreen();
        GameCanvas.drawSprites(GameCanvas.graphics, 3, 1, 0, GameConsts.sprites);
        GameCanvas.drawSprites(GameCanvas.graphics, 3, 4, stage % 9, GameConsts.sprites);
        GameCanvas.drawPagedText(GameConsts.stageCaptions[stage % 9], 33023, 191, 3, 140);
    }

    public void drawSwapTilePanel(int x, int y, Graphics g, boolean ownHand) {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 1, 0, GameConsts.sprites);
        GameCanvas.drawPagedText(GameConsts.menuTexts[1], 33023, 125, 4, 140);
        // Arrow frame 0 marks the player's own hand and frame 1 the opponent's; it is centred on x
        // + 6.
        Image arrow = arrowImages[ownHand ? 0 : 1];
        g.drawImage(arrow, x + 6 - arrow.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTileChooser(Graphics g) {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 1, 0, GameConsts.sprites);
        GameCanvas.drawAnimation(GameCanvas.graphics, 5, 2, 0, (240 >> 1) - 10, 218);
        GameCanvas.drawAnimation(GameCanvas.graphics, 5, 3, 0, (240 >> 1) + 13, 218);
        GameCanvas.drawPagedText(GameConsts.menuTexts[3], 33023, 125, 4, 140);
        // If the shown kind has run out, drawIndex moves one kind forward per paint, wrapping from
        // 33 to 0.
        if (tileCounts[drawIndex] == 0) {
            drawIndex++;
            if (drawIndex == 34) {
                drawIndex = 0;
            }
        }
        drawTileAt((240 >> 1) - 4, 209, drawIndex, 0, g);
    }

    public void drawDoubleStakePanel() {
        if (integrityKey10 != LoadingCanvas.keyTable[10])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 1, 0, GameConsts.sprites);
        GameCanvas.drawPagedText(GameConsts.menuTexts[4], 33023, 125, 4, 140);
    }

    public void drawSwapHandsPanel(Graphics g) {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 1, 0, GameConsts.sprites);
        GameCanvas.drawPagedText(GameConsts.menuTexts[2], 33023, 125, 4, 140);
    }

    /**
     * Draws a face in one of five styles: 0 and 2 use tileFrameLeft, 1 and 3 use tileFrameRight, 5
     * uses the large frame, and 2 and 3 use the highlighted faces. Any other style draws nothing.
     * A bad tile index is caught and printed with the tile, so the rest of the frame still draws.
     */
    public void drawTileAt(int x, int y, int tile, int style, Graphics g) {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        try {
            if (style == 0) {
                g.drawImage(tileFrameLeft, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tileImages[tile], x, y + 8, Graphics.TOP | Graphics.LEFT);
            } else if (style == 2) {
                g.drawImage(tileFrameLeft, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tileImagesSel[tile], x + 2, y + 4, Graphics.TOP | Graphics.LEFT);
            } else if (style == 1) {
                g.drawImage(tileFrameRight, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tileImages[tile], x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
            } else if (style == 3) {
                g.drawImage(tileFrameRight, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tileImagesSel[tile], x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
            } else if (style == 5) {
                g.drawImage(bigFrameImage, x, y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tileImages[tile], x + 4, y + 13, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.print(tile);
            e.printStackTrace();
        }
    }

    public void drawTileBack(int x, int y, Graphics g) {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        g.drawImage(handImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTileDim(int x, int y, Graphics g) {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        g.drawImage(tileBackImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The arrow row is at y 225. Positions follow the 14-pixel tile step from x 3: index 2 with
     * offset 1 gives x 45. Offset -1, or a position of 13, puts the arrow at x 225, right of the
     * hand.
     */
    public void drawCursorArrow(int index, int offset, Graphics g) {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        int y = 320 - 19 - 44 - 14 - 10 - 8;
        int x;
        if (offset == -1) {
            x = 240 - 15;
        } else if (index + offset != 13) {
            x = 14 * (index + offset) - 2 + 5;
        } else {
            x = 240 - 15;
        }
        g.drawImage(arrowImages[arrowFrame++], x, y, Graphics.TOP | Graphics.LEFT);
        if (arrowFrame == 1) {
            arrowFrame = 0;
        }
    }

    /**
     * Draws the tile in the large frame at y 227, on the same 14-pixel step from x 5 as the hand,
     * or at x 195 when offset is -1.
     */
    public void drawRaisedTile(int index, int offset, int tile, Graphics g) {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        int y = 320 - 93;
        int x;
        if (offset == -1) {
            x = 240 - 45;
        } else {
            x = 14 * (index + offset) + 5;
        }
        drawTileAt(x, y, tile, 5, g);
    }

    /**
     * claims needs at least seven entries. Each set entry lights its button, with entries 4 and 5
     * sharing one, and cursor picks the highlight frame using the same pairing.
     */
    public void drawClaimBar(boolean[] claims, int cursor, Graphics g) {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 0, GameConsts.sprites);
        if (claims[0]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 3, GameConsts.sprites);
        }
        if (claims[1]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 2, GameConsts.sprites);
        }
        if (claims[2]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 1, GameConsts.sprites);
        }
        if (claims[3]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 4, GameConsts.sprites);
        }
        if (claims[4] || claims[5]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 6, GameConsts.sprites);
        }
        if (claims[6]) {
            GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 5, GameConsts.sprites);
        }
        switch (cursor) {
            case 0:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 9, GameConsts.sprites);
                break;
            case 1:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 8, GameConsts.sprites);
                break;
            case 2:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 7, GameConsts.sprites);
                break;
            case 3:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 10, GameConsts.sprites);
                break;
            case 4:
            case 5:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 12, GameConsts.sprites);
                break;
            case 6:
                GameCanvas.drawSprites(GameCanvas.graphics, 1, 2, 11, GameConsts.sprites);
                break;
            default:
                break;
        }
    }

    private void drawDiscardsLeft(Graphics g) {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        int x = 5;
        int y = 190;
        int drawn = 0;
        // even slots hold the player's discards, 14 per row
        for (int i = 0; i < discardCount; i++) {
            if (i % 2 == 0 && discardPile[i] != -1) {
                // drawn grows by 2 per tile, so drawn / 2 is the tile's place in this pile. The
                // 15th tile, place 14, starts a second row 30 pixels higher, back at x 5.
                drawTileAt(x + 14 * (drawn / 2 % 14), y - 30 * (drawn / 2 / 14), discardPile[i], 1, g);
                drawn += 2;
            }
        }
    }

    private void drawDiscardsRight(Graphics g) {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        int x = 210;
        int y = 85;
        int drawn = 0;
        for (int i = 0; i < discardCount; i++) {
            if (i % 2 == 1 && discardPile[i] != -1) {
                // The opponent's pile mirrors it: it fills leftward from x 210, and later rows go
                // 30 pixels lower, so place 15 is drawn at x 196, y 115.
                drawTileAt(x - 14 * (drawn / 2 % 14), y + 30 * (drawn / 2 / 14), discardPile[i], 1, g);
                drawn += 2;
            }
        }
    }

    /**
     * Loads the banner the first time it is needed after updateState has dropped it, then centres
     * it on the 240 by 320 screen; if loading fails, the image stays null.
     */
    public static void drawWinImage(Graphics g) {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        if (winImage == null) {
            try {
                winImage = Image.createImage("/res/win.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        g.drawImage(winImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The same lazy load as drawWinImage, except that a failure is not printed.
     */
    public static void drawLostImage(Graphics g) {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        if (lostImage == null) {
            try {
                lostImage = Image.createImage("/res/lost.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(lostImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawEmptyImage(Graphics g) {
        if (integrityKey10 != LoadingCanvas.keyTable[10])
            return;
        if (emptyImage == null) {
            try {
                emptyImage = Image.createImage("");
            } catch (Exception e) {
            }
        }
        g.drawImage(emptyImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Rebuilds the result text on every paint: the label and points of each flagged pattern, each
     * followed by '^', then the total, then the score, doubled here when doubleStake is set. For a
     * total of 6 the caller passes 300, which shows as 600 with the double item. fans needs at
     * least 81 entries.
     */
    public void drawScoreText(boolean[] fans, int total, int score, boolean win) {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        scoreBuffer = new StringBuffer();
        for (int i = 0; i < 81; i++) {
            if (fans[i]) {
                scoreBuffer = scoreBuffer.append(fanLabels[i]).append("").append(fanScores[i]).append('^');
            }
        }
        scoreBuffer = scoreBuffer.append("").append(": ").append(total).append('番');
        if (doubleStake) {
            scoreBuffer = scoreBuffer.append("");
            score *= 2;
        }
        if (win) {
            scoreBuffer = scoreBuffer.append("").append("").append(score).append("");
        } else {
            scoreBuffer = scoreBuffer.append("").append("").append(score).append("");
        }
        scoreText = scoreBuffer.toString();
        GameCanvas.drawPagedText(scoreText, 33023, 70, 4, 100);
    }

    /**
     * Resets the per-round text and counters; updateState calls it after each settled result, so
     * the next result starts on page 0 with settled false.
     */
    public void clearRound() {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        GameCanvas.pageIndex = 0;
        scoreBuffer = null;
        scoreText = null;
        GameCanvas.lines = null;
        animStep = 0;
        settled = false;
    }

    private void drawMenu(int index, Graphics g) {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        String[] labels = {"", "", "", "",
                "", "", ""};
        String[] visible = new String[3];
        GameCanvas.drawSprites(GameCanvas.graphics, 8, 0, 0, GameConsts.sprites);
        // show a window of three entries around the selection
        if (index < 3 && index >= 0) {
            for (int i = 0; i < 3; i++) {
                visible[i] = labels[i];
            }
        } else if (index >= 3) {
            // From index 3 the window ends at the selection: index 4 shows labels 2 to 4, and
            // index 5 shows labels 3 to 5.
            for (int i = 0; i < 3; i++) {
                visible[i] = labels[index - 2 + i];
            }
        }
        if (index != 0 && index != 4) {
            GameCanvas.drawAnimation(GameCanvas.graphics, 8, 0, 1, 240 >> 1, 320 >> 1);
            GameCanvas.drawAnimation(GameCanvas.graphics, 8, 0, 2, 240 >> 1, 320 >> 1);
        }
        // Highlight heights by index: 141, 159, then 177 for index 2 and above, so from index 2 on
        // the highlight stays on the bottom row while the window scrolls.
        int[] rows = new int[6];
        rows[0] = (320 >> 1) - 20 + 1;
        rows[1] = (320 >> 1) - 20 + 18 + 1;
        rows[2] = (320 >> 1) - 20 + 36 + 1;
        rows[3] = (320 >> 1) - 20 + 36 + 1;
        rows[4] = (320 >> 1) - 20 + 36 + 1;
        rows[5] = (320 >> 1) - 20 + 36 + 1;
        GameCanvas.graphics.setColor(44287);
        GameCanvas.graphics.fillRoundRect((240 >> 1) - 38, rows[index], 76, 17, 4, 4);
        for (int i = 0; i < 3; i++) {
            g.setColor(33023);
            // The text rows sit at y 140, 158 and 176, just over each highlight.
            g.drawString(visible[i], 240 >> 1, (320 >> 1) - 23 + 18 * i + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * GameCanvas.messages[5] picks one of two messages. Only the "true" case draws the left
     * option, which matches handleNoMoneyInput, where confirm closes the prompt only in that case.
     */
    private void drawNoMoneyPrompt() {
        if (integrityKey8 != LoadingCanvas.keyTable[8])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 1, 0, GameConsts.sprites);
        if ("true".equals(GameCanvas.messages[5])) {
            GameCanvas.drawOutlinedText("", 35, (320 >> 1) + 22, 16711935, -1);
            GameCanvas.drawPagedText(GameConsts.menuTexts[7], 33023, 123, 4, 140);
        } else {
            GameCanvas.drawPagedText(GameConsts.menuTexts[6], 33023, 123, 4, 140);
        }
        GameCanvas.drawOutlinedText("", 169, (320 >> 1) + 22, 16711935, -1);
    }

    private void drawShop(Graphics g) {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        GameCanvas.drawSprites(GameCanvas.graphics, 5, 4, 0, GameConsts.sprites);
        int row = menuIndex + 6;
        // animStep advances once per paint, so the frame cycles 1, 2, 3, 0.
        int frame = ++animStep % 4;
        GameCanvas.drawAnimation(g, 2, row, frame, (240 >> 1) - 10, (320 >> 1) + 20);
        GameCanvas.drawOutlinedText("" + GameCanvas.purchaseCounts[menuIndex], (240 >> 1) + 8, (320 >> 1) + 20 - 17, 33023, 16711935);
        GameCanvas.drawPagedText(GameConsts.menuTexts[5] + "" + GameCanvas.itemPrices[menuIndex] + "", 33023, 93, 4, 140);
        GameCanvas.drawOutlinedText("", 35, (320 >> 1) + 42, 16711935, -1);
        GameCanvas.drawOutlinedText("", 169, (320 >> 1) + 42, 16711935, -1);
        g.setColor(16776960);
        g.drawString("", 35, 168, 0);
        g.drawString("", 190, 168, 0);
    }

    private void drawItems(int index, Graphics g) {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        GameCanvas.drawAnimation(GameCanvas.graphics, 5, 4, 0, 240 >> 1, 180);
        // animStep advances twice per paint and both animations divide by 4, so their frames
        // change every two paints.
        int frame = animStep++ / 4 % 4;
        GameCanvas.drawAnimation(g, 2, index + 6, frame, 240 >> 1, 320 >> 1);
        GameCanvas.drawOutlinedText("" + GameCanvas.purchaseCounts[index], (240 >> 1) + 15, (320 >> 1) - 15, 33023, 16711935);
        int frame2 = animStep++ / 4 % 4;
        GameCanvas.drawAnimation(g, 2, index + 1, frame2, 240 >> 1, (320 >> 1) + 20);
        GameCanvas.drawScrollingText(GameCanvas.itemTexts[index], 203, 37, 221);
    }

    /**
     * Moves the selection in the open menu, held within 0 and menuLength - 1, or in the item list,
     * held within 0 to 4. Back from the item list reopens the menu unless the list came from the
     * shortcut key, and it resets the list's selection and counters.
     */
    private void handleMenuInput() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        if (menuOpen) {
            if (GameCanvas.isPressed(513)) {
                menuIndex = menuIndex != 0 ? menuIndex - 1 : 0;
            } else if (GameCanvas.isPressed(32770)) {
                menuIndex = menuIndex != menuLength - 1 ? menuIndex + 1 : menuLength - 1;
            }
        } else if (itemsOpen) {
            if (GameCanvas.isPressed(2052)) {
                selectedCategory = 1;
                GameCanvas.bonusIndex = 0;
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 0;
                }
            } else if (GameCanvas.isPressed(8200)) {
                selectedCategory = 0;
                GameCanvas.bonusIndex = 0;
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 4;
                }
            } else if (GameCanvas.isPressed(2097152)) {
                itemsOpen = false;
                if (!itemsByKey) {
                    menuOpen = true;
                } else {
                    menuOpen = false;
                }
                animStep = 0;
                menuIndex = 0;
                selectedCategory = -1;
                selectionStep = 0;
            }
        }
    }

    /**
     * If the selected item is owned, activates it: item i turns on actionFlags[(i + 1) % 5], and
     * the handler for that flag later spends purchaseCounts[i]. Item 4, on flag 0, is spent at
     * once and shakes the screen, and item 3, on flag 4, sets doubleStake here. With none owned,
     * the shop opens instead.
     */
    private void useItem() {
        if (integrityKey10 != LoadingCanvas.keyTable[10])
            return;
        if (GameCanvas.purchaseCounts[menuIndex] > 0) {
            if (!actionFlags[menuIndex]) {
                switch (menuIndex) {
                    case 0:
                        leftCursor = 0;
                        rightCursor = 0;
                        menuIndex = 1;
                        break;
                    case 1:
                        menuIndex = 2;
                        break;
                    case 2:
                        menuIndex = 3;
                        break;
                    case 3:
                        menuIndex = 4;
                        break;
                    case 4:
                        menuIndex = 0;
                        break;
                    default:
                        break;
                }
                actionFlags[menuIndex] = true;
                if (actionFlags[4]) {
                    doubleStake = true;
                } else if (actionFlags[0]) {
                    if (GameCanvas.purchaseCounts[4] > 0) {
                        GameCanvas.purchaseCounts[4]--;
                    }
                } else if (actionFlags[3]) {
                    // Moves the chooser to the first kind with copies left; this needs at least
                    // one kind left in the wall to stop.
                    while (tileCounts[drawIndex] == 0) {
                        drawIndex++;
                        if (drawIndex == 34) {
                            drawIndex = 0;
                        }
                    }
                }
            }
            if (menuIndex == 0) {
                bobbing = true;
            }
            itemsOpen = false;
            animStep = 0;
            selectedCategory = -1;
            menuIndex = 0;
        } else {
            shopOpen = true;
        }
    }

    /**
     * Back always closes the prompt; confirm closes it only when GameCanvas.messages[5] is "true".
     */
    private void handleNoMoneyInput() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        if (GameCanvas.isPressed(2097152)) {
            noMoneyOpen = false;
            GameCanvas.lines = null;
        }
        if (GameCanvas.isPressed(4112 | 1048576)) {
            if ("true".equals(GameCanvas.messages[5])) {
                noMoneyOpen = false;
            }
        }
    }

    /**
     * Confirm buys the shown item only while moneyMoved is clear: with money 300 and price 200,
     * money drops to 100, the count goes up and moneyMoved is set. Whenever money is below the
     * price, the no-money prompt replaces the shop. The last two key masks move menuIndex down and
     * up, wrapping within 0 to 3.
     */
    private void handleShopInput() {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        if (GameCanvas.isPressed(4112 | 1048576)) {
            if (!GameCanvas.moneyMoved) {
                if (GameCanvas.money - GameCanvas.itemPrices[menuIndex] >= 0) {
                    GameCanvas.moneyMoved = true;
                    GameCanvas.money = GameCanvas.money - GameCanvas.itemPrices[menuIndex];
                    GameCanvas.purchaseCounts[menuIndex]++;
                    return;
                }
            }
            if (GameCanvas.money - GameCanvas.itemPrices[menuIndex] < 0) {
                noMoneyOpen = true;
                shopOpen = false;
                GameCanvas.lines = null;
            }
        } else if (GameCanvas.isPressed(2097152)) {
            shopOpen = false;
            drawIndex = 0;
            GameCanvas.lines = null;
        } else if (GameCanvas.isPressed(4 | 2048)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (GameCanvas.isPressed(8 | 8192)) {
            menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        }
    }

    /**
     * Confirm spends one of item 3 and closes the panel; back closes it without spending.
     * doubleStake itself was already set by useItem.
     */
    private void handleDoubleStakeInput() {
        if (integrityKey12 != LoadingCanvas.keyTable[12])
            return;
        if (GameCanvas.isPressed(4112)) {
            actionFlags[4] = false;
            GameCanvas.lines = null;
            if (GameCanvas.purchaseCounts[3] > 0) {
                GameCanvas.purchaseCounts[3]--;
            }
        } else if (GameCanvas.isPressed(2097152)) {
            actionFlags[4] = false;
            GameCanvas.lines = null;
        }
    }

    /**
     * Steps drawIndex through kinds with copies left, wrapping both ways; each loop needs some
     * kind left in the wall. Confirm spends one of item 2. If the local board holds a picked tile
     * and the shown kind has copies, the picked tile is replaced by one copy from the wall, the
     * board moves to state 3 and the chooser resets.
     */
    private void handleTileChooserInput() {
        if (integrityKey10 != LoadingCanvas.keyTable[10])
            return;
        if (GameCanvas.isPressed(2052)) {
            do {
                drawIndex--;
                if (drawIndex == -1) {
                    drawIndex = 33;
                }
            } while (tileCounts[drawIndex] == 0);
        } else if (GameCanvas.isPressed(8200)) {
            do {
                drawIndex++;
                if (drawIndex == 34) {
                    drawIndex = 0;
                }
            } while (tileCounts[drawIndex] == 0);
        } else if (GameCanvas.isPressed(4112)) {
            if (GameCanvas.purchaseCounts[2] > 0) {
                GameCanvas.purchaseCounts[2]--;
            }
            if (localPlayer.pickedTile != -1 && tileCounts[drawIndex] > 0) {
                tileCounts[drawIndex]--;
                actionFlags[3] = false;
                GameCanvas.lines = null;
                localPlayer.state = 3;
                localPlayer.pickedTile = drawIndex;
                localPlayer.handCursor = -1;
                turnDone = true;
                drawIndex = 0;
                localPlayer.pickTimer = 0;
            }
        } else if (GameCanvas.isPressed(2097152)) {
            actionFlags[3] = false;
            GameCanvas.lines = null;
        }
    }

    /**
     * Confirm exchanges the two boards' hand, group, kind and opened arrays and their counts by
     * swapping references, so each board then works on the arrays the other had; each board keeps
     * its own handCursor. Back closes the panel without swapping.
     */
    private void handleSwapHandsInput() {
        if (integrityKey9 != LoadingCanvas.keyTable[9])
            return;
        if (GameCanvas.isPressed(4112)) {
            int[] hand = opponent.hand;
            int[] groups = opponent.groups;
            byte[] groupKinds = opponent.groupKinds;
            boolean[] opened = opponent.opened;
            int groupCount = opponent.groupCount;
            int handSize = opponent.handSize;
            int handCursor = opponent.handCursor;
            opponent.hand = localPlayer.hand;
            opponent.groups = localPlayer.groups;
            opponent.groupKinds = localPlayer.groupKinds;
            opponent.opened = localPlayer.opened;
            opponent.groupCount = localPlayer.groupCount;
            opponent.handSize = localPlayer.handSize;
            localPlayer.hand = hand;
            localPlayer.groups = groups;
            localPlayer.groupKinds = groupKinds;
            localPlayer.opened = opened;
            localPlayer.groupCount = groupCount;
            localPlayer.handSize = handSize;
            actionFlags[2] = false;
            GameCanvas.lines = null;
            if (GameCanvas.purchaseCounts[1] > 0) {
                GameCanvas.purchaseCounts[1]--;
            }
        } else if (GameCanvas.isPressed(2097152)) {
            actionFlags[2] = false;
            GameCanvas.lines = null;
        }
    }

    /**
     * One key mask picks the opponent's hand and another the player's; two more move the cursor on
     * the chosen hand, wrapping at its handSize, for example from handSize - 1 back to 0. Confirm
     * swaps the two tiles under the cursors in place and spends one of item 0.
     */
    private void handleSwapTileInput() {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        if (GameCanvas.isPressed(513)) {
            onRightPane = true;
            onLeftPane = false;
        } else if (GameCanvas.isPressed(32770)) {
            onRightPane = false;
            onLeftPane = true;
        } else if (GameCanvas.isPressed(8200)) {
            if (onLeftPane) {
                leftCursor = leftCursor >= localPlayer.handSize - 1 ? 0 : leftCursor + 1;
            } else if (onRightPane) {
                rightCursor = rightCursor >= opponent.handSize - 1 ? 0 : rightCursor + 1;
            }
        } else if (GameCanvas.isPressed(2052)) {
            if (onLeftPane) {
                leftCursor = leftCursor != 0 ? leftCursor - 1 : localPlayer.handSize - 1;
            } else if (onRightPane) {
                rightCursor = rightCursor != 0 ? rightCursor - 1 : opponent.handSize - 1;
            }
        } else if (GameCanvas.isPressed(4112)) {
            int tile = opponent.hand[rightCursor];
            opponent.hand[rightCursor] = localPlayer.hand[leftCursor];
            localPlayer.hand[leftCursor] = tile;
            if (GameCanvas.purchaseCounts[0] > 0) {
                GameCanvas.purchaseCounts[0]--;
            }
            tileSwapped = 0;
            actionFlags[1] = false;
            GameCanvas.lines = null;
        } else if (GameCanvas.isPressed(2097152)) {
            actionFlags[1] = false;
            GameCanvas.lines = null;
        }
    }

    /**
     * Acts on the menu entry. Entry 0 opens the item list, unless the player is waiting, or in a
     * bonus round asks for the hint again; 1 opens the shop, or in a bonus round skips the puzzle;
     * 2 saves stats and returns to canvas state 1; 3 requests exit through canvas state 5; 4 sets
     * canvas state 4; 5 closes the menu. In the item list, entries 0 to 4 go to useItem.
     */
    private void handleMenuAction() {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        if (menuOpen) {
            switch (menuIndex) {
                case 0:
                    if (!localPlayer.waiting && !GameCanvas.bonusMode) {
                        menuDelay = 6;
                        menuIndex = 0;
                        menuOpen = false;
                        itemsOpen = true;
                        break;
                    }
                    if (GameCanvas.bonusMode) {
                        pressCount = 0;
                        showHintAgain = true;
                    }
                    break;
                case 1:
                    if (GameCanvas.bonusMode) {
                        pressCount = 0;
                        skipPuzzle = true;
                        break;
                    }
                    shopOpen = true;
                    break;
                case 2:
                    GameCanvas.setGameState(1);
                    menuOpen = false;
                    GameCanvas.bonusMode = false;
                    GameCanvas.saveStats();
                    GameCanvas.roundNumber = 0;
                    if (!GameCanvas.hasSave) {
                        GameCanvas.menuChoice = 1;
                    }
                    break;
                case 3:
                    FlagHolder.exitRequested = true;
                    GameCanvas.setGameState(5);
                    GameCanvas.quitting = true;
                    break;
                case 4:
                    GameCanvas.setGameState(4);
                    break;
                case 5:
                    menuOpen = false;
                    break;
                default:
                    break;
            }
        } else if (itemsOpen) {
            switch (menuIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    useItem();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu opens only when no item panel, shop or no-money prompt is active, but menuIndex is
     * reset either way.
     */
    public void enterMenu() {
        if (integrityKey11 != LoadingCanvas.keyTable[11])
            return;
        if (turn == 0) {
            menuDelay = 6;
        }
        menuIndex = 0;
        if (!shopOpen && !noMoneyOpen && !actionFlags[0] && !actionFlags[1] && !actionFlags[2] && !actionFlags[3] && !actionFlags[4]) {
            menuOpen = true;
        }
    }

    /**
     * Handles the keys pressed this frame. The menu and item shortcut keys are checked first
     * during play, then the result pages, then the screens of the other states. Within play, an
     * open item panel comes before the shop, the no-money prompt and the menus. Only when none of
     * these applies are plain keys stored in keyPressed.
     */
    public void processInput() {
        if (integrityKey13 != LoadingCanvas.keyTable[13])
            return;
        // The menu key works only in play with the local board holding a picked tile and not in
        // state 1, and with no list or swap panel open.
        if (GameCanvas.isPressed(1048576) && !menuOpen && !itemsOpen && !actionFlags[1] && !actionFlags[2] && !actionFlags[3]
                && gameState == 1 && localPlayer.pickedTile != -1 && localPlayer.state != 1) {
            enterMenu();
            return;
        }
        // The item shortcut also needs a normal round, no claim animation and a board that is not
        // waiting; itemsByKey makes closing the list return to play.
        if (GameCanvas.isPressed(262144) && !itemsOpen && !menuOpen && gameState == 1 && localPlayer.pickedTile != -1 && localPlayer.state != 1) {
            if (!GameCanvas.bonusMode && localPlayer.state != 5 && !localPlayer.waiting) {
                menuDelay = 6;
                menuIndex = 0;
                itemsOpen = true;
                itemsByKey = true;
                return;
            }
        }
        if (gameState == 4) {
            if (GameCanvas.isPressed(4112)) {
                // Confirm turns result pages, and on the last one the round's money moves once.
                // With pageCount 0 neither branch acts: pageIndex 0 is not pageCount - 1, and
                // there is no page to turn to.
                if (GameCanvas.pageIndex != GameCanvas.pageCount - 1) {
                    if (GameCanvas.pageCount > 0) {
                        GameCanvas.pageIndex++;
                    }
                } else {
                    // settle the round once, on the last result page
                    if (!settled) {
                        if (localPlayer.state == 4) {
                            if (!GameCanvas.bonusMode) {
                                GameCanvas.moneyMoved = true;
                                // Money and targetLeft both move by the doubled total: a total of
                                // 8 becomes 16, adding 800 to money and taking 800 off targetLeft,
                                // which cannot go below 0.
                                if (doubleStake) {
                                    localPlayer.result.total *= 2;
                                }
                                GameCanvas.money += localPlayer.result.total * 50;
                                GameCanvas.targetLeft -= localPlayer.result.total * 50;
                                if (GameCanvas.targetLeft < 0) {
                                    GameCanvas.targetLeft = 0;
                                }
                            }
                        } else if (opponent.state == 4) {
                            // A loss moves money the other way: targetLeft grows by the opponent's
                            // total times 50 and money falls by the same amount, but not below 0,
                            // so updateState can test for exactly zero.
                            GameCanvas.moneyMoved = true;
                            GameCanvas.targetLeft += opponent.result.total * 50;
                            GameCanvas.money -= opponent.result.total * 50;
                            if (GameCanvas.money < 0) {
                                GameCanvas.money = 0;
                            }
                        }
                    }
                    settled = true;
                }
            }
        }
        if (gameState == 8) {
            if (GameCanvas.isPressed(2097152)) {
                GameCanvas.gameState = 2;
                GameCanvas.pageIndex = 0;
                GameCanvas.lines = null;
            } else if (GameCanvas.isPressed(4112 | 1048576)) {
                // The post-increment compares the page before moving: with 3 pages, presses on
                // pages 0 and 1 turn the page, and the press on page 2 starts the round in state
                // 5.
                if (GameCanvas.pageIndex++ == GameCanvas.pageCount - 1) {
                    gameState = 5;
                    GameCanvas.lines = null;
                    GameCanvas.pageIndex = 0;
                }
            }
        } else if (gameState == 9) {
            SelectionScreen.blinkCursorColor();
            SelectionScreen.handleInput();
        } else {
            if (gameState == 7) {
                // Leaves the stage picture early, with the same outcomes as the 58-frame timeout
                // in updateState.
                if (GameCanvas.isPressed(4112 | 1048576)) {
                    if (GameCanvas.stage != 2 && GameCanvas.stage != 5) {
                        if (GameCanvas.stage == 8) {
                            GameCanvas.lines = null;
                            gameState = 15;
                            stageUnlocked = false;
                            return;
                        }
                        gameState = 17;
                        GameCanvas.initReels();
                        GameCanvas.shuffleReels();
                        stageUnlocked = false;
                        return;
                    }
                    GameCanvas.level++;
                    GameCanvas.targetLeft = GameCanvas.stageTargets[GameCanvas.level];
                    GameCanvas.lines = null;
                    gameState = 8;
                    stageUnlocked = false;
                    return;
                }
            }
            // Only one handler runs per frame, in this order, so an open item panel takes the keys
            // ahead of the shop and the menus.
            if (gameState == 1 && actionFlags[1]) {
                handleSwapTileInput();
            } else if (gameState == 1 && actionFlags[2]) {
                handleSwapHandsInput();
            } else if (gameState == 1 && actionFlags[3]) {
                handleTileChooserInput();
            } else if (gameState == 1 && actionFlags[4]) {
                handleDoubleStakeInput();
            } else if (gameState == 1 && shopOpen) {
                handleShopInput();
            } else if (gameState == 1 && noMoneyOpen) {
                handleNoMoneyInput();
            } else if (gameState == 10) {
                if (GameCanvas.isPressed(4112)) {
                    gameState = 1;
                }
            } else if (gameState == 1 && (menuOpen || itemsOpen)) {
                if (menuOpen) {
                    if (GameCanvas.isPressed(2097152)) {
                        menuOpen = false;
                    }
                }
                // Confirm acts on the selection; any other key goes to the movement handler.
                if (GameCanvas.isPressed(1048576 | 4112)) {
                    handleMenuAction();
                } else {
                    handleMenuInput();
                }
            } else if (gameState == 123) {
                if (GameCanvas.isPressed(1048576 | 4112)) {
                }
                if (GameCanvas.isPressed(2097152)) {
                    GameCanvas.saveRecords();
                    GameCanvas.saveStats();
                    GameCanvas.setGameState(1);
                }
            } else if (gameState == 17) {
                // move money into the stake and back in steps of 100
                if (GameCanvas.isPressed(513) && GameCanvas.idle) {
                    // Each stake step needs at least 100 in money: with 250, two presses give a
                    // stake of 200 and money of 50, and a third press does nothing. Every stake
                    // key also waits for GameCanvas.idle.
                    if (GameCanvas.money >= 100) {
                        GameCanvas.stake = GameCanvas.stake + 100;
                        GameCanvas.money = GameCanvas.money - 100;
                    }
                } else if (GameCanvas.isPressed(32770) && GameCanvas.idle) {
                    if (GameCanvas.stake - 100 >= 0) {
                        GameCanvas.stake = GameCanvas.stake - 100;
                        GameCanvas.money = GameCanvas.money + 100;
                    } else {
                        GameCanvas.stake = 0;
                    }
                }
                // Confirm spins only when there is a stake; back returns the whole stake to money
                // and goes to the round number screen in state 5.
                if (GameCanvas.isPressed(4112 | 1048576) && GameCanvas.idle && GameCanvas.stake > 0) {
                    GameCanvas.startSpin();
                } else if (GameCanvas.isPressed(2097152) && GameCanvas.idle) {
                    if (GameCanvas.stake > 0) {
                        GameCanvas.money = GameCanvas.money + GameCanvas.stake;
                        GameCanvas.stake = 0;
                    }
                    gameState = 5;
                }
                if (GameCanvas.isReleased(4112 | 1048576)) {
                    if (GameCanvas.stake > 0) {
                        GameCanvas.drawSprites(GameCanvas.graphics, 10, 1, 0, GameConsts.sprites);
                    }
                }
            } else if (gameState != 5) {
                // Plain play keys: only the first matching mask is recorded per frame, and this
                // code never sets index 1.
                if (GameCanvas.isPressed(513)) {
                    keyPressed[0] = true;
                } else if (GameCanvas.isPressed(2052)) {
                    keyPressed[2] = true;
                } else if (GameCanvas.isPressed(8200)) {
                    keyPressed[3] = true;
                } else if (GameCanvas.isPressed(4112)) {
                    keyPressed[4] = true;
                }
            }
        }
    }
}
