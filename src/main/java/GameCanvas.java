/*
 * Runs the game's screens on one thread: run latches the keys gathered by keyPressed and
 * keyReleased, calls update for the current gameState, then repaints and sleeps out the rest of a
 * 60 ms frame. update moves between the menu, level choice, table, help, puzzle choice and puzzle
 * end screens through setGameState, and on the table hands control to the shared MahjongGame.
 * Screen state, money, progress and the slot machine live in static fields that the table code
 * reads and sets directly. Progress is one record in a record store, written by saveRecords and
 * read by loadRecords in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet passed in is only used to end the application once the loop in run stops.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static final String STORE = "majiang";
    private static final String[] menuLabels = {"继续游戏", "开始游戏", "残局挑战", "退出游戏"};
    private static final String[] puzzleEnds = {"", "牌已摸完，残局失败", "", "恭喜您破解残局！"};
    private static final String[] levelLabels = {"第一关", "第二关", "第三关"};

    public static Graphics graphics;
    public static Image[] images = new Image[39];
    public static MahjongGame game;
    private MIDlet midlet;
    private static Random random = new Random();

    // keys: bit 1 up, 2 down, 4 left, 8 right, 16 fire, key n 1<<(7+n), star, pound, soft keys
    private static int keysPending;
    /**
     * The pending masks collect bits from key events between frames; run copies them into
     * keysPressed and keysReleased and clears them, so a press is seen by one update rather than
     * repeating.
     */
    private static int keysReleasedPending;
    private static int keysPressed;
    private static int keysReleased;

    // screens: 1 main menu, 2 level choice, 3 the game, 4 help, 5 exit, 6 puzzle choice, 10 end of a bonus puzzle
    public static int gameState;
    public static int phase;
    public static boolean quitting;

    public static int money;
    public static int targetLeft;
    public static int[] stageTargets = {3000, 6000, 9000};
    public static int level;
    public static int stage;
    public static int[] prices = {1000, 1000, 1000, 2000, 2000, 2000, 3000, 3000, 3000};
    /**
     * Per-level counts and unlock flags, saved in pairs after the purchase counts; level 0 starts
     * unlocked and the level screen only moves right onto an unlocked level.
     */
    public static int[] pictureCounts = new int[3];
    public static boolean[] unlocked = {true, false, false};
    public static int roundNumber;
    public static boolean hasSave;
    public static int menuChoice;

    public static int[] purchaseCounts = new int[5];
    public static int[] itemPrices = {500, 800, 500, 300, 200};
    public static String[] itemTexts = {
            "换牌：用您的一张牌换对手的一张牌",
            "换手：和对手交换全部手牌",
            "摸牌：选择您要摸的牌",
            "加倍：本局输赢加倍",
            "震桌：敲一下桌子"
    };
    /**
     * Set by the table code when money changes; the next table update saves and clears it.
     */
    public static boolean moneyMoved;
    public static int bonusIndex;

    /**
     * True while a puzzle from the puzzle screen is being played; PlayerBoard.deal then gives seat
     * 0 the puzzle's hand.
     */
    public static boolean bonusMode;
    public static int puzzleSet;
    public static int puzzleIndex;
    public static int altPuzzleIndex;

    // the slot machine between rounds
    public static int[] reels = new int[3];
    /**
     * idle is false from startSpin until the spin's last tick, and update reshuffles the reels
     * every frame in between.
     */
    public static boolean idle = true;
    public static int stake;
    private static int spinTicks;

    // no billing here: messages[5] never says "true", so the paid top-up stays off
    public static String[] messages = new String[6];

    public static String[] lines;
    public static int pageIndex;
    public static int pageCount;
    public static int animFrame;
    private static int scrollX;

    /**
     * Reads the store only to learn whether a save exists, which decides whether the menu starts
     * on its first entry or its second.
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        FlagHolder.fontHeight = Font.getDefaultFont().getHeight();
        hasSave = loadRecords(false);
        menuChoice = hasSave ? 0 : 1;
        gameState = 1;
        game = new MahjongGame(this);
    }

    public void run() {
        while (!quitting) {
            long start = System.currentTimeMillis();
            // Latching before update makes every key test within one frame see the same bits, and
            // clearing the pending masks stops a press from repeating next frame.
            keysPressed = keysPending;
            keysReleased = keysReleasedPending;
            keysPending = 0;
            keysReleasedPending = 0;
            update();
            repaint();
            serviceRepaints();
            // A frame that took 45 ms sleeps 15; one that overran still sleeps 1 ms so other
            // threads get time.
            long rest = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // Saves only when the exit came through FlagHolder.exitRequested; the menu's exit screen
        // sets quitting alone.
        if (FlagHolder.exitRequested) {
            saveStats();
        }
        midlet.notifyDestroyed();
    }

    private void update() {
        switch (gameState) {
            case 1:
                if (!hasSave && menuChoice == 0) {
                    menuChoice = 1;
                }
                // 513 is the up bit 1 plus bit 512 of key 2, so either key moves up; 32770 is down
                // plus key 8, 4112 fire plus key 5, and 1048576 and 2097152 the two soft keys.
                // Moving up from the lowest usable entry wraps to the last: with no save, 1 goes
                // to 3.
                if (isPressed(513)) {
                    menuChoice = menuChoice > (hasSave ? 0 : 1) ? menuChoice - 1 : menuLabels.length - 1;
                } else if (isPressed(32770)) {
                    menuChoice = menuChoice < menuLabels.length - 1 ? menuChoice + 1 : (hasSave ? 0 : 1);
                } else if (isPressed(4112 | 1048576)) {
                    if (menuChoice == 0) {
                        loadRecords(true);
                        SelectionScreen.loadHeadImages();
                        MahjongGame.gameState = 5;
                        setGameState(3);
                    } else if (menuChoice == 1) {
                        money = 3000;
                        level = 0;
                        roundNumber = 0;
                        unlocked = new boolean[]{true, false, false};
                        pictureCounts = new int[3];
                        purchaseCounts = new int[5];
                        setGameState(2);
                    } else if (menuChoice == 2) {
                        setGameState(6);
                    } else {
                        setGameState(5);
                    }
                }
                break;
            case 2:
                // 2052 is left plus key 4 and 8200 right plus key 6; the level rises only onto an
                // unlocked level.
                if (isPressed(2052 | 513) && level > 0) {
                    level--;
                } else if (isPressed(8200 | 32770) && level < 2 && unlocked[level + 1]) {
                    level++;
                } else if (isPressed(4112 | 1048576)) {
                    SelectionScreen.loadHeadImages();
                    MahjongGame.gameState = 9;
                    setGameState(3);
                } else if (isPressed(2097152)) {
                    setGameState(1);
                }
                break;
            case 3:
                game.processInput();
                game.updateState();
                // money moved by a buy or a settlement: keep it
                if (moneyMoved) {
                    moneyMoved = false;
                    saveStats();
                }
                if (MahjongGame.showHintAgain) {
                    MahjongGame.showHintAgain = false;
                    game.hintFrames = 0;
                }
                // A skipped puzzle moves to the next one in the current set, wrapping from 5 to 0,
                // and starts it at once.
                if (MahjongGame.skipPuzzle) {
                    MahjongGame.skipPuzzle = false;
                    nextPuzzle(1);
                    startPuzzle();
                }
                // Each frame of a spin shuffles the reels; the frame that brings spinTicks to zero
                // leaves the last shuffle standing and settles the stake through payOut.
                if (!idle && --spinTicks >= 0) {
                    shuffleReels();
                    if (spinTicks == 0) {
                        idle = true;
                        payOut();
                    }
                }
                break;
            case 4:
                if (isPressed(4112 | 1048576)) {
                    pageIndex = pageIndex < pageCount - 1 ? pageIndex + 1 : 0;
                } else if (isPressed(2097152)) {
                    setGameState(3);
                }
                break;
            case 5:
                quitting = true;
                break;
            case 6:
                // Left or right flips between the two puzzle sets; up steps back by adding 5
                // modulo 6 and down steps forward by 1, each within the current set.
                if (isPressed(2052 | 8200)) {
                    puzzleSet = 1 - puzzleSet;
                } else if (isPressed(513 | 32770)) {
                    nextPuzzle(isPressed(513) ? 5 : 1);
                } else if (isPressed(4112 | 1048576)) {
                    startPuzzle();
                } else if (isPressed(2097152)) {
                    bonusMode = false;
                    setGameState(1);
                }
                break;
            case 10:
                if (isPressed(4112 | 1048576)) {
                    setGameState(6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the whole 240 by 320 screen first. graphics is kept in a static field because the
     * drawing helpers below use it rather than a parameter, so they only work during a paint.
     */
    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getDefaultFont());
        try {
            switch (gameState) {
                case 1:
                    for (int i = hasSave ? 0 : 1; i < menuLabels.length; i++) {
                        drawOutlinedText(menuLabels[i], 90, 120 + 30 * i, i == menuChoice ? 0xffff00 : 0xffffff, -1);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        int color = !unlocked[i] ? 0x808080 : i == level ? 0xffff00 : 0xffffff;
                        drawOutlinedText(levelLabels[i], 30 + 70 * i, 150, color, -1);
                    }
                    break;
                case 3:
                    game.paint(g);
                    break;
                case 4:
                    drawPagedText(GameConsts.hints[1], 0xffffff, 40, 12, 200);
                    break;
                case 6:
                    for (int i = 0; i < 6; i++) {
                        String label = puzzleSet == 0 ? GameConsts.puzzleTitles[i] : GameConsts.altPuzzleTitles[i];
                        // puzzle() modulo 6 gives the row within the shown set, because set 1
                        // numbers its puzzles 6 to 11.
                        drawOutlinedText(label, 90, 70 + 30 * i, i == puzzle() % 6 ? 0xffff00 : 0xffffff, -1);
                    }
                    break;
                case 10:
                    drawPagedText(puzzleEnds[phase], 0xffff00, 150, 4, 200);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // a picture that does not load is not drawn
        }
    }

    protected void keyPressed(int keyCode) {
        keysPending |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keysReleasedPending |= keyBit(keyCode);
    }

    /**
     * Digits 0 to 9 give bits 7 to 16 (key 5 gives 4096), star 131072, pound 262144, codes -6 and
     * -7 the soft-key bits, and other keys the bit of their game action; anything else gives 0 and
     * is ignored.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (7 + keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return 131072;
            case '#':
                return 262144;
            case -6:
                return 1048576;
            case -7:
                return 2097152;
            default:
                break;
        }
        // getGameAction throws IllegalArgumentException for a code the device does not know; such
        // a key yields 0.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    // the chosen puzzle: 0-5 of set 0 by puzzleIndex, 6-11 of set 1 by altPuzzleIndex
    public static int puzzle() {
        return puzzleSet == 0 ? puzzleIndex : 6 + altPuzzleIndex;
    }

    /**
     * step must be positive; 5 acts as one step back, so index 0 goes to 5.
     */
    private static void nextPuzzle(int step) {
        if (puzzleSet == 0) {
            puzzleIndex = (puzzleIndex + step) % 6;
        } else {
            altPuzzleIndex = (altPuzzleIndex + step) % 6;
        }
    }

    private static void startPuzzle() {
        bonusMode = true;
        SelectionScreen.loadHeadImages();
        MahjongGame.gameState = 5;
        setGameState(3);
    }

    public static boolean isPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * Every screen change restarts paging; clearing lines makes drawPagedText wrap its text again
     * for the new screen.
     */
    public static void setGameState(int state) {
        gameState = state;
        pageIndex = 0;
        lines = null;
    }

    /**
     * Loads /res/s<i>.png on first use and caches it; a failed load leaves the slot null and is
     * retried on the next call.
     */
    private static Image image(int i) {
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/res/s" + i + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return images[i];
    }

    /**
     * Each entry holds source x, y, width, height and a default screen x and y. A frame past the
     * end of the row reuses the last entry moved right by its width per extra frame: with two
     * entries of width 20, frame 3 reads 40 pixels right of entry 1.
     */
    private static int[] frameOf(int[][] row, int frame) {
        int[] entry = row[frame < row.length ? frame : row.length - 1];
        int shift = frame < row.length ? 0 : (frame - row.length + 1) * entry[2];
        return new int[]{entry[0] + shift, entry[1], entry[2], entry[3], entry[4], entry[5]};
    }

    private static void drawFrame(Graphics g, int group, int row, int frame, int[][][][] sprites, int x, int y, int anchor) {
        // Missing or empty rows draw nothing; a negative x or y uses the entry's own position
        // instead.
        if (sprites[group].length <= row || sprites[group][row].length == 0) {
            return;
        }
        int[] f = frameOf(sprites[group][row], frame);
        g.drawRegion(image(group), f[0], f[1], f[2], f[3], 0, x < 0 ? f[4] : x, y < 0 ? f[5] : y, anchor);
    }

    public static void drawSprites(Graphics g, int group, int row, int frame, int[][][][] sprites) {
        drawFrame(g, group, row, frame, sprites, -1, -1, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawAnimation(Graphics g, int group, int row, int frame, int x, int y) {
        drawFrame(g, group, row, frame, GameConsts.sprites, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A row with several entries cycles through them; a row with one entry takes its cycle length
     * from that entry's seventh value, as frameOf slides along the strip.
     */
    public static void advanceFrame(int group, int row, int step) {
        int[][] frames = GameConsts.sprites[group][row];
        animFrame += step;
        if (animFrame >= (frames.length > 1 ? frames.length : frames[0][6])) {
            animFrame = 0;
        }
    }

    public static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Wraps the text once and caches it in lines until the next setGameState; pageCount rounds up,
     * so 25 lines at 12 a page give 3 pages. Lines are centred on x 120.
     */
    public static void drawPagedText(String text, int color, int y, int linesPerPage, int width) {
        Font font = graphics.getFont();
        if (lines == null) {
            lines = FlagHolder.wrap(text, font, width);
            pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
        }
        graphics.setColor(color);
        for (int i = 0; i < linesPerPage && pageIndex * linesPerPage + i < lines.length; i++) {
            graphics.drawString(lines[pageIndex * linesPerPage + i], 120, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The text enters the clipped box from its right edge and moves 2 pixels left per call; after
     * travelling the box width plus its own width it starts again. scrollX is shared, so it suits
     * one scrolling text at a time.
     */
    public static void drawScrollingText(String text, int width, int x, int y) {
        Font font = graphics.getFont();
        graphics.setClip(x, y, width, font.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString(text, x + width - scrollX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        scrollX += 2;
        if (scrollX > width + font.stringWidth(text)) {
            scrollX = 0;
        }
    }

    /**
     * An outline colour of -1 draws plain text; any other colour is first drawn one pixel off in
     * four directions underneath.
     */
    public static void drawOutlinedText(String text, int x, int y, int color, int outline) {
        if (outline != -1) {
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawShadowText(String text, int color, int shadow, int x, int y, Graphics g) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // the table passes the row first: drawMoney(320 - 45, 150)
    public static void drawMoney(int y, int x) {
        drawOutlinedText("$" + money, x, y, 0xffff00, 0);
    }

    public static void drawTargetLeft(int y, int x) {
        drawOutlinedText("" + targetLeft, x, y, 0x00ffff, 0);
    }

    public static void drawStake(int x, int y) {
        drawOutlinedText("" + stake, x, y, 0xffff00, 0);
    }

    public static void drawReels(int x, int y) {
        for (int i = 0; i < 3; i++) {
            game.drawTileAt(x + 28 * i, y, 27 + reels[i], 5, graphics);
        }
    }

    /**
     * image(38) is called only to load and cache that picture before use; the slot machine
     * restarts idle with no stake.
     */
    public static void initReels() {
        image(38);
        idle = true;
        stake = 0;
        spinTicks = 0;
    }

    public static void shuffleReels() {
        for (int i = 0; i < 3; i++) {
            // Masking with 0x7fffffff clears the sign bit, so the remainder is 0 to 5 and
            // drawReels shows tiles 27 to 32.
            reels[i] = (random.nextInt() & 0x7fffffff) % 6;
        }
    }

    public static void startSpin() {
        idle = false;
        spinTicks = 20;
    }

    // three alike pay four times the stake, two alike twice, else the stake is lost
    public static void payOut() {
        if (reels[0] == reels[1] && reels[1] == reels[2]) {
            stake *= 4;
        } else if (reels[0] == reels[1] || reels[1] == reels[2] || reels[0] == reels[2]) {
            stake *= 2;
        } else {
            stake = 0;
        }
    }

    public static void playSound(int i) {
        try {
            // Plays note 60 + 6i for 300 ms at volume 80; Throwable is caught so a device without
            // tone support plays nothing and carries on.
            Manager.playTone(60 + 6 * i, 300, 80);
        } catch (Throwable e) {
        }
    }

    public static void saveStats() {
        hasSave = true;
        saveRecords();
    }

    // record 1 of the store: the saved game
    public static void saveRecords() {
        try {
            // Field order must match loadRecords: six ints, five purchase counts, then an int and
            // a boolean for each of the three levels.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(money);
            out.writeInt(level);
            out.writeInt(stage);
            out.writeInt(targetLeft);
            out.writeInt(SelectionScreen.selectedCharacter);
            out.writeInt(roundNumber);
            for (int i = 0; i < 5; i++) {
                out.writeInt(purchaseCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                out.writeInt(pictureCounts[i]);
                out.writeBoolean(unlocked[i]);
            }
            byte[] data = bytes.toByteArray();
            try {
                // Deleting and recreating the store leaves a single record; the first record added
                // to a new store gets ID 1, the ID loadRecords reads.
                RecordStore.deleteRecordStore(STORE);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reads record 1; apply = false only tells whether it is there
    public static boolean loadRecords(boolean apply) {
        try {
            // Opening with create true turns an absent store into an empty one, so a first run
            // returns false rather than failing.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data == null) {
                return false;
            }
            if (apply) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                money = in.readInt();
                level = in.readInt();
                stage = in.readInt();
                targetLeft = in.readInt();
                SelectionScreen.selectedCharacter = in.readInt();
                roundNumber = in.readInt();
                for (int i = 0; i < 5; i++) {
                    purchaseCounts[i] = in.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    pictureCounts[i] = in.readInt();
                    unlocked[i] = in.readBoolean();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                store.deleteRecord(id);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
