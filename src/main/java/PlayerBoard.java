/*
 * Holds one seat's hand and plays it: each tick takeTurn draws a tile or claims the other seat's
 * discard, offers the claim bar, and discards by key input for seat 0 or by a shanten-based choice
 * for seat 1. The concealed tiles sit in hand plus a separate pickedTile, with melded sets in
 * parallel group arrays; counts turns them into a 34-entry tally for the static shape checks and
 * the shanten search. A win goes through score, which tries every reading of the hand, rates each
 * with evaluate and shapes, and keeps the highest total in result.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PlayerBoard {

    // the fans of a won hand, in the order of MahjongGame.fanScores
    public static class Result {
        public boolean[] fans = new boolean[81];
        public int total;
    }

    /**
     * Shared by both boards: seat 1 waits 8 ticks before each move, so the opponent's play can be
     * followed.
     */
    public static int turnDelay;
    public static int claimKind;

    private MahjongGame game;
    private int seat;

    // 0 playing, 1 choosing from the claim bar, 3 drew with an item, 4 won, 5 a claim's animation
    public int state;
    public boolean hasDrawn;
    public boolean waiting;
    /**
     * Concealed tiles in ascending order, without the drawn tile, which lives in pickedTile (-1
     * when none).
     */
    public int[] hand = new int[14];
    public int handSize;
    /**
     * groups holds each set's tile, the lowest one for a chow; opened is true for sets made from a
     * discard and false for concealed kongs.
     */
    public int[] groups = new int[4];
    // kind of each group: 1 chow, 2 pung, 3 melded kong, 4 concealed kong
    public byte[] groupKinds = new byte[4];
    public boolean[] opened = new boolean[4];
    public int groupCount;
    public int handCursor;
    public int pickedTile = -1;
    public int pickTimer;
    public Result result = new Result();

    // the claim bar: 0 win, 1 kong on the discard, 2 pung, 3 chow, 4 concealed kong, 5 added kong, 6 pass
    private boolean[] claims = new boolean[7];
    private int claimCursor;
    private int claimTile;
    private int kongTile;
    private boolean onDiscard;
    private boolean checkDrawn;
    /**
     * replacement marks a tile drawn after a kong and robbed a win on the other's added kong; both
     * set fans in evaluate.
     */
    public boolean replacement;
    public boolean robbed;

    public PlayerBoard(MahjongGame game, int seat, Random random) {
        this.game = game;
        this.seat = seat;
    }

    /**
     * In puzzle play seat 0 gets the puzzle's fixed thirteen tiles, each passed to consumeTile;
     * otherwise tiles come from pickTileIndex. The shared discard tally seen is reset by seat 0's
     * deal only.
     */
    public void deal() {
        handSize = 13;
        int[] puzzle = GameCanvas.bonusMode && seat == 0 ? GameConsts.puzzleHands[GameCanvas.puzzle()] : null;
        for (int i = 0; i < 13; i++) {
            if (puzzle != null) {
                hand[i] = puzzle[i];
                game.consumeTile(hand[i]);
            } else {
                hand[i] = game.pickTileIndex();
            }
        }
        sort();
        groupCount = 0;
        if (seat == 0) {
            seen = new int[34];
        }
        clearHand();
        result = new Result();
    }

    public void clearHand() {
        pickedTile = -1;
        handCursor = 0;
        pickTimer = 0;
        replacement = false;
        robbed = false;
        checkDrawn = false;
        for (int i = 0; i < 7; i++) {
            claims[i] = false;
        }
    }

    private PlayerBoard other() {
        return seat == 0 ? MahjongGame.opponent : MahjongGame.localPlayer;
    }

    public void sort() {
        for (int i = 1; i < handSize; i++) {
            for (int j = i; j > 0 && hand[j - 1] > hand[j]; j--) {
                int t = hand[j];
                hand[j] = hand[j - 1];
                hand[j - 1] = t;
            }
        }
    }

    // counts of the concealed tiles, the drawn one included
    public int[] counts() {
        int[] c = new int[34];
        for (int i = 0; i < handSize; i++) {
            c[hand[i]]++;
        }
        if (pickedTile != -1) {
            c[pickedTile]++;
        }
        return c;
    }

    /**
     * Each call does one thing and returns. A claim's animation lasts 17 ticks, after which a
     * kong's replacement tile is checked for a win or another kong; state 3 offers self-claims at
     * once and clears MahjongGame.turnDone.
     */
    public void takeTurn() {
        sort();
        if (state == 5) {
            if (++pickTimer > 16) {
                pickTimer = 0;
                state = 0;
                if (checkDrawn) {
                    checkDrawn = false;
                    offerSelfClaims();
                }
            }
            return;
        }
        if (state == 3) {
            state = 0;
            MahjongGame.turnDone = false;
            offerSelfClaims();
            return;
        }
        // Seat 0 skips this wait but still resets turnDelay below.
        if (seat == 1 && ++turnDelay < 8) {
            return;
        }
        turnDelay = 0;
        if (state == 1) {
            if (seat == 0) {
                chooseClaim();
            } else {
                claim(aiClaim());
            }
        } else if (!hasDrawn) {
            hasDrawn = true;
            if (game.lastDiscard == -1 || !offerClaims(game.lastDiscard)) {
                draw();
            }
        } else if (seat == 0) {
            // The cursor runs through the hand and the drawn tile at -1: left from 0 reaches -1
            // and left from -1 wraps to the last hand tile, right does the reverse. keyPressed[0]
            // jumps to the drawn tile and keyPressed[4] discards the selection.
            if (game.keyPressed[2]) {
                handCursor = handCursor == -1 ? handSize - 1 : handCursor - 1;
            } else if (game.keyPressed[3]) {
                handCursor = handCursor == handSize - 1 ? -1 : handCursor + 1;
            } else if (game.keyPressed[0]) {
                handCursor = -1;
            } else if (game.keyPressed[4]) {
                discard(handCursor);
            }
        } else {
            discard(aiDiscard());
        }
    }

    private void draw() {
        pickedTile = game.pickTileIndex();
        handCursor = -1;
        offerSelfClaims();
    }

    /**
     * Step 6 modulo 7 is one step left. The loop ends because openClaimBar has set claims[6], the
     * pass entry.
     */
    private void chooseClaim() {
        if (game.keyPressed[2] || game.keyPressed[3]) {
            int step = game.keyPressed[2] ? 6 : 1;
            do {
                claimCursor = (claimCursor + step) % 7;
            } while (!claims[claimCursor]);
        } else if (game.keyPressed[4]) {
            claim(claimCursor);
        }
    }

    // what can be claimed on the other's discard
    private boolean offerClaims(int t) {
        // The tally is raised by t only for the win test and lowered again, so the kong and pung
        // tests count the copies already held: three for a kong, two for a pung.
        int[] c = counts();
        onDiscard = true;
        claimTile = t;
        c[t]++;
        claims[0] = isWin(c, groupCount);
        c[t]--;
        claims[1] = c[t] == 3;
        claims[2] = c[t] >= 2;
        claims[3] = chowStart(c, t) != -1;
        claims[4] = claims[5] = false;
        return openClaimBar();
    }

    // what can be declared with the drawn tile
    private void offerSelfClaims() {
        // A four-of-a-kind among the concealed tiles allows a concealed kong and a held copy of a
        // pung's tile allows an added kong; kongTile keeps the last candidate these loops find.
        int[] c = counts();
        onDiscard = false;
        claims[0] = isWin(c, groupCount);
        claims[1] = claims[2] = claims[3] = claims[4] = claims[5] = false;
        for (int t = 0; t < 34; t++) {
            if (c[t] == 4) {
                claims[4] = true;
                kongTile = t;
            }
        }
        for (int i = 0; i < groupCount; i++) {
            if (groupKinds[i] == 2 && c[groups[i]] > 0) {
                claims[5] = true;
                kongTile = groups[i];
            }
        }
        openClaimBar();
    }

    /**
     * Sets the pass entry, then puts the cursor on the first other offer and switches to claim
     * choice; with only pass available it returns false and the state is left as it was.
     */
    private boolean openClaimBar() {
        claims[6] = true;
        for (int i = 0; i < 6; i++) {
            if (claims[i]) {
                state = 1;
                claimCursor = i;
                return true;
            }
        }
        return false;
    }

    // the lowest tile of a chow that the other's discard t completes, or -1
    private static int chowStart(int[] c, int t) {
        if (t >= 27) {
            return -1;
        }
        // n is the number within the suit (0 for a one), so the guards keep the chow inside t's
        // suit. Holding tiles 2 and 3 with t = 4, the first test returns 2; t as the lowest tile
        // is tried last.
        int n = t % 9;
        if (n >= 2 && c[t - 2] > 0 && c[t - 1] > 0) {
            return t - 2;
        }
        if (n >= 1 && n <= 7 && c[t - 1] > 0 && c[t + 1] > 0) {
            return t - 1;
        }
        if (n <= 6 && c[t + 1] > 0 && c[t + 2] > 0) {
            return t;
        }
        return -1;
    }

    /**
     * Removes up to n copies by moving the last tile into each freed slot; i-- makes the moved
     * tile be checked too.
     */
    private void take(int tile, int n) {
        for (int i = 0; i < handSize && n > 0; i++) {
            if (hand[i] == tile) {
                hand[i] = hand[--handSize];
                n--;
                i--;
            }
        }
        sort();
    }

    private void addGroup(int tile, int kind, boolean open) {
        groups[groupCount] = tile;
        groupKinds[groupCount] = (byte) kind;
        opened[groupCount] = open;
        groupCount++;
    }

    private void mergePicked() {
        hand[handSize++] = pickedTile;
        pickedTile = -1;
        sort();
    }

    /**
     * Passing on a discard draws instead; passing on a self-claim returns to normal play with the
     * drawn tile still to discard.
     */
    public void claim(int kind) {
        state = 0;
        int t = claimTile;
        if (kind == 6) {
            if (onDiscard) {
                draw();
            }
            return;
        }
        // The claimed discard leaves the discard pile and lastDiscard is cleared, so it is not
        // offered again.
        if (onDiscard) {
            game.popDiscard();
            game.lastDiscard = -1;
        }
        if (kind == 0) {
            if (onDiscard) {
                pickedTile = t;
            }
            win(!onDiscard);
            return;
        }
        if (kind == 1) {
            take(t, 3);
            addGroup(t, 3, true);
        } else if (kind == 2) {
            take(t, 2);
            addGroup(t, 2, true);
        } else if (kind == 3) {
            // chowStart runs on the hand without the claimed tile, as when the chow was offered;
            // the chow's two other tiles leave the hand.
            int start = chowStart(counts(), t);
            for (int i = start; i < start + 3; i++) {
                if (i != t) {
                    take(i, 1);
                }
            }
            addGroup(start, 1, true);
        } else {
            // Self-kongs first put the drawn tile into the hand, so all four copies, or the fourth
            // for an added kong, can be taken from it.
            mergePicked();
            if (kind == 4) {
                take(kongTile, 4);
                addGroup(kongTile, 4, false);
            } else {
                take(kongTile, 1);
                for (int i = 0; i < groupCount; i++) {
                    if (groups[i] == kongTile && groupKinds[i] == 2) {
                        groupKinds[i] = 3;
                    }
                }
                // If the other seat wins on the added tile the kong ends here, with no replacement
                // draw.
                if (other().robKong(kongTile)) {
                    return;
                }
            }
        }
        // A pung or chow takes no new tile: the highest hand tile becomes the tile to discard.
        // From 13 tiles a pung leaves 11, then 10 plus that one, which with the set's three makes
        // 14. A kong draws a replacement and marks it for the self-claim check after the
        // animation.
        if (kind == 2 || kind == 3) {
            pickedTile = hand[--handSize];
            handCursor = -1;
        } else {
            pickedTile = game.pickTileIndex();
            replacement = true;
            checkDrawn = true;
        }
        claimKind = kind;
        state = 5;
        pickTimer = 0;
        GameCanvas.animFrame = 0;
    }

    // the other player wins on the tile added to a kong; the player always takes it, the opponent not in a puzzle
    private boolean robKong(int t) {
        // Seat 1 never robs a kong in puzzle play.
        int[] c = counts();
        c[t]++;
        if (!isWin(c, groupCount) || seat == 1 && GameCanvas.bonusMode) {
            return false;
        }
        pickedTile = t;
        robbed = true;
        win(false);
        return true;
    }

    private void win(boolean selfDrawn) {
        state = 4;
        score(selfDrawn);
    }

    /**
     * Seat 1 wins when offered, except in puzzle play or on a discard in a lucky round, where it
     * passes on everything. Kongs are taken at once; a pung or chow only if it lowers the shanten.
     */
    private int aiClaim() {
        boolean lucky = onDiscard && MahjongGame.luckyRoll;
        if (claims[0] && !lucky && !GameCanvas.bonusMode) {
            return 0;
        }
        if (lucky) {
            return 6;
        }
        for (int k = 1; k < 6; k++) {
            if (!claims[k]) {
                continue;
            }
            if (k != 2 && k != 3) {
                return k;
            }
            int[] c = counts();
            int before = shanten(c, groupCount);
            // The tally is made to look like the hand after the claim: the discard is added, the
            // pung's or chow's three tiles removed, and the set counted as one more meld.
            c[claimTile]++;
            if (k == 2) {
                c[claimTile] -= 3;
            } else {
                int start = chowStart(counts(), claimTile);
                c[start]--;
                c[start + 1]--;
                c[start + 2]--;
            }
            if (shanten(c, groupCount + 1) < before) {
                return k;
            }
        }
        return 6;
    }

    // the position to discard: the tile whose loss leaves the hand closest to ready, loners first
    private int aiDiscard() {
        int[] c = counts();
        int best = -1;
        int bestScore = 1000;
        for (int t = 0; t < 34; t++) {
            if (c[t] == 0) {
                continue;
            }
            c[t]--;
            // Score is the shanten after the discard times 100, plus 10 per copy still held and 3
            // per held tile within two steps in the same suit; the lowest wins, ties keeping the
            // lower tile. At equal shanten a lone honour beats a 5 with a 6 held by 3 points.
            int s = shanten(c, groupCount) * 100 + c[t] * 10;
            if (t < 27) {
                for (int d = -2; d <= 2; d++) {
                    int n = t % 9 + d;
                    if (d != 0 && n >= 0 && n <= 8) {
                        s += c[t + d] * 3;
                    }
                }
            }
            c[t]++;
            if (s < bestScore) {
                bestScore = s;
                best = t;
            }
        }
        // -1 tells discard to throw the drawn tile; when the best tile is also in the hand, the
        // drawn copy goes.
        if (best == pickedTile) {
            return -1;
        }
        for (int i = 0; i < handSize; i++) {
            if (hand[i] == best) {
                return i;
            }
        }
        return -1;
    }

    /**
     * cursor -1 discards the drawn tile; otherwise the chosen tile goes and the drawn one takes
     * its slot. waiting is recomputed on the tiles left, and the tile is counted in the shared
     * seen tally used in scoring.
     */
    public void discard(int cursor) {
        int tile = pickedTile;
        if (cursor != -1) {
            tile = hand[cursor];
            hand[cursor] = pickedTile;
            sort();
        }
        pickedTile = -1;
        seen[tile]++;
        handCursor = 0;
        hasDrawn = false;
        replacement = false;
        waiting = waits(counts()) > 0;
        game.pushDiscard(tile);
    }

    // how many kinds of tile complete the concealed tiles c
    private int waits(int[] c) {
        int n = 0;
        for (int t = 0; t < 34; t++) {
            c[t]++;
            // c[t] <= 4 skips a tile whose four copies are already held.
            n += c[t] <= 4 && isWin(c, groupCount) ? 1 : 0;
            c[t]--;
        }
        return n;
    }

    // ---- the shapes of a complete hand ----

    public static boolean isWin(int[] c, int melds) {
        // Seven pairs, thirteen orphans and knitted honours need every tile concealed, so they are
        // tested only with no melds.
        if (melds == 0 && (sevenPairs(c) || orphans(c) || knittedHonours(c) != -1)) {
            return true;
        }
        if (standard(c)) {
            return true;
        }
        return knittedStraight(c) != -1;
    }

    public static boolean sevenPairs(int[] c) {
        int pairs = 0;
        for (int i = 0; i < 34; i++) {
            // A four-of-a-kind counts as two pairs.
            if (c[i] == 2 || c[i] == 4) {
                pairs += c[i] / 2;
            } else if (c[i] != 0) {
                return false;
            }
        }
        return pairs == 7;
    }

    public static boolean orphans(int[] c) {
        int pair = 0;
        for (int i = 0; i < 34; i++) {
            boolean orphan = i >= 27 || i % 9 == 0 || i % 9 == 8;
            // Every terminal and honour must appear, no other tile may, and none more than twice;
            // exactly one pair completes the 14.
            if (orphan && c[i] == 0 || !orphan && c[i] > 0 || c[i] > 2) {
                return false;
            }
            pair += c[i] == 2 ? 1 : 0;
        }
        return pair == 1;
    }

    // the knitted patterns: suit of 147, of 258 and of 369 in each of the six orders
    public static final int[][] KNITS = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};

    /**
     * t % 9 % 3 is 0 for 1, 4, 7, 1 for 2, 5, 8 and 2 for 3, 6, 9, and the pattern row names the
     * suit each group must come from; pattern 0 puts 147 in characters, 258 in dots and 369 in
     * bamboo.
     */
    private static boolean inKnit(int p, int t) {
        return t < 27 && KNITS[p][t % 9 % 3] == t / 9;
    }

    // 14 single tiles of one knitted pattern and the honours: the pattern, or -1
    public static int knittedHonours(int[] c) {
        for (int p = 0; p < 6; p++) {
            int n = 0;
            for (int i = 0; i < 34; i++) {
                // Any duplicate, or a suited tile outside the pattern, rejects the pattern;
                // otherwise the singles must total 14, knit tiles and honours mixed in any
                // proportion.
                if (c[i] > 1 || c[i] == 1 && i < 27 && !inKnit(p, i)) {
                    n = -1;
                    break;
                }
                n += c[i];
            }
            if (n == 14) {
                return p;
            }
        }
        return -1;
    }

    // 1-4-7, 2-5-8 and 3-6-9 each in its own suit, with a set and a pair: the pattern, or -1
    public static int knittedStraight(int[] c) {
        for (int p = 0; p < 6; p++) {
            boolean all = true;
            for (int i = 0; i < 27; i++) {
                if (inKnit(p, i) && c[i] == 0) {
                    all = false;
                }
            }
            if (!all) {
                continue;
            }
            // The nine knit tiles are lifted out, the rest must form a pair and sets, and the
            // tally is restored before the next pattern.
            for (int i = 0; i < 27; i++) {
                if (inKnit(p, i)) {
                    c[i]--;
                }
            }
            boolean ok = standard(c);
            for (int i = 0; i < 27; i++) {
                if (inKnit(p, i)) {
                    c[i]++;
                }
            }
            if (ok) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Tries each possible pair and asks sets to use every remaining tile; the tally is restored
     * after each try, so callers get it back unchanged.
     */
    public static boolean standard(int[] c) {
        for (int p = 0; p < 34; p++) {
            if (c[p] >= 2) {
                c[p] -= 2;
                boolean ok = sets(c, 0);
                c[p] += 2;
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The lowest remaining tile must start a pung or a chow; the pung is tried first and the chow
     * only if that fails.
     */
    private static boolean sets(int[] c, int i) {
        while (i < 34 && c[i] == 0) {
            i++;
        }
        if (i == 34) {
            return true;
        }
        boolean ok = false;
        if (c[i] >= 3) {
            c[i] -= 3;
            ok = sets(c, i);
            c[i] += 3;
        }
        if (!ok && i < 27 && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            ok = sets(c, i);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        return ok;
    }

    private static int shantenBest;

    // how many tiles from ready: -1 complete, 0 ready
    public static int shanten(int[] c, int melds) {
        // Starts at 8, the most a standard hand needs, then searches once per possible pair and
        // once with no pair; the result lives in the static shantenBest.
        shantenBest = 8;
        for (int p = 0; p < 34; p++) {
            if (c[p] >= 2) {
                c[p] -= 2;
                search(c, 0, melds, 0, 1);
                c[p] += 2;
            }
        }
        search(c, 0, melds, 0, 0);
        return shantenBest;
    }

    private static void search(int[] c, int i, int sets, int blocks, int pair) {
        while (i < 34 && c[i] == 0) {
            i++;
        }
        if (i == 34) {
            // Each set counts 2, the pair 1, and blocks only as many as still fit into four sets.
            // Four sets and a pair give 8 - 8 - 0 - 1 = -1; three sets, one block and a pair give
            // 8 - 6 - 1 - 1 = 0, ready.
            int s = 8 - 2 * sets - Math.min(blocks, 4 - sets) - pair;
            if (s < shantenBest) {
                shantenBest = s;
            }
            return;
        }
        boolean suited = i < 27;
        if (c[i] >= 3) {
            c[i] -= 3;
            search(c, i, sets + 1, blocks, pair);
            c[i] += 3;
        }
        if (suited && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i + 1]--;
            c[i + 2]--;
            c[i]--;
            search(c, i, sets + 1, blocks, pair);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
        // Two-tile blocks: a pair for d 0, neighbours for d 1 and a one-gap shape for d 2, all
        // within the suit.
        for (int d = 0; d <= 2; d++) {
            if (d == 0 ? c[i] >= 2 : suited && i % 9 + d <= 8 && c[i + d] > 0) {
                c[i]--;
                c[i + d]--;
                search(c, i, sets, blocks + 1, pair);
                c[i]++;
                c[i + d]++;
            }
        }
        // Last branch drops the tile as useless, so every split of the tally is reached.
        c[i]--;
        search(c, i, sets, blocks, pair);
        c[i]++;
    }

    // ---- the fans of a won hand ----
    // Tiles: 0-8 characters, 9-17 dots, 18-26 bamboo, 27-30 east, south, west, north,
    // 31-33 red, green, white dragon. The round's wind is east; the player sits east, the opponent west.

    // pairs of fans: the first, when set, implies the second, which is then not set again
    private static final int[] IMPLIES = {
            0, 37, 0, 47, 0, 59, 0, 60, 0, 72, 0, 8, 1, 58, 1, 53, 1, 9, 2, 48, 2, 74,
            3, 21, 3, 61, 3, 72, 3, 75, 3, 74, 4, 16, 4, 56, 4, 73, 4, 47, 4, 78, 4, 52, 4, 66,
            5, 18, 5, 21, 5, 61, 5, 78, 5, 75, 5, 74, 6, 17, 6, 50, 6, 61, 6, 78,
            7, 17, 7, 47, 7, 54, 7, 72, 7, 75, 8, 37, 8, 72, 9, 58, 9, 53, 10, 17, 10, 47, 10, 54, 10, 72,
            11, 47, 11, 32, 11, 65, 11, 61, 12, 21, 12, 62, 12, 68, 12, 71, 12, 75, 12, 74,
            13, 22, 13, 68, 13, 63, 14, 23, 14, 47, 15, 29, 15, 70, 15, 71, 16, 56, 16, 73, 16, 52, 16, 66,
            17, 47, 17, 54, 17, 72, 18, 61, 18, 78, 19, 33, 19, 50, 19, 61, 20, 47, 20, 67,
            21, 48, 21, 74, 21, 75, 22, 68, 24, 35, 24, 75, 25, 67, 25, 75, 26, 36, 26, 75,
            27, 70, 27, 71, 28, 62, 28, 69, 28, 71, 28, 75, 30, 67, 32, 65, 33, 50, 33, 61,
            35, 75, 36, 75, 37, 72, 39, 74, 40, 69, 43, 79, 45, 79, 46, 57, 48, 74, 51, 78,
            52, 66, 53, 58, 55, 79, 55, 61, 56, 73, 62, 75, 67, 75
    };

    /**
     * Discards per tile kind from both seats, used to count visible copies of the winning tile.
     */
    public static int[] seen = new int[34];
    private static boolean[] bestFans;
    private static int bestTotal;
    private int winTile;
    private int waitCount;
    private boolean selfDrawn;
    /**
     * The concealed sets of the reading under test: kind (0 knit run, 1 chow, 2 pung), tile, and 1
     * for concealed.
     */
    private int[][] found = new int[4][3];

    /**
     * waitCount counts the tiles that would have completed the hand before the winning one.
     * Special shapes are rated with their fan number as the special code, then every standard
     * reading and, for a knitted straight, every reading of the remaining tiles after the three
     * knit runs; the best total is kept.
     */
    public void score(boolean selfDrawn) {
        this.selfDrawn = selfDrawn;
        winTile = pickedTile;
        int[] c = counts();
        c[winTile]--;
        waitCount = waits(c);
        c[winTile]++;
        bestFans = new boolean[81];
        bestTotal = -1;
        if (groupCount == 0 && orphans(c)) {
            evaluate(c, 0, -1, 6);
        }
        if (groupCount == 0 && sevenPairs(c)) {
            evaluate(c, 0, -1, 18);
        }
        if (groupCount == 0 && knittedHonours(c) != -1) {
            evaluate(c, 0, -1, 33);
        }
        int p = knittedStraight(c);
        if (p != -1) {
            for (int r = 0; r < 3; r++) {
                // Each knit run is stored by its lowest tile: suit KNITS[p][r] times 9 plus r.
                found[r] = new int[]{0, KNITS[p][r] * 9 + r, 1};
            }
            int[] rest = new int[34];
            System.arraycopy(c, 0, rest, 0, 34);
            for (int t = 0; t < 27; t++) {
                if (inKnit(p, t)) {
                    rest[t]--;
                }
            }
            decompose(rest, 3);
        }
        decompose(c, 0);
        result = new Result();
        result.fans = bestFans;
        result.total = bestTotal;
    }

    // every way the concealed tiles c split into a pair and sets after the first n found
    private void decompose(int[] c, int n) {
        for (int p = 0; p < 34; p++) {
            if (c[p] >= 2) {
                c[p] -= 2;
                splitSets(c, 0, n, p);
                c[p] += 2;
            }
        }
    }

    /**
     * Unlike sets, both the pung and the chow branch are followed, so 111222333 is read both as
     * three pungs and as three chows.
     */
    private void splitSets(int[] c, int i, int n, int pair) {
        while (i < 34 && c[i] == 0) {
            i++;
        }
        if (i == 34) {
            evaluate(c, n, pair, -1);
            return;
        }
        if (c[i] >= 3) {
            c[i] -= 3;
            found[n] = new int[]{2, i, 1};
            splitSets(c, i, n + 1, pair);
            c[i] += 3;
        }
        if (i < 27 && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--;
            c[i + 1]--;
            c[i + 2]--;
            found[n] = new int[]{1, i, 1};
            splitSets(c, i, n + 1, pair);
            c[i]++;
            c[i + 1]++;
            c[i + 2]++;
        }
    }

    private static boolean chowHas(int start, int t) {
        return t >= start && t <= start + 2 && t / 9 == start / 9;
    }

    // the fans of one reading of the hand: n concealed sets in found, the pair, or a special shape
    private void evaluate(int[] concealed, int n, int pair, int special) {
        boolean[] k = new boolean[81];
        // sets lists the declared groups first, as kind 1 chow, 2 pung or 3 kong with 1 marking a
        // concealed kong, then the n found sets; all counts every tile, melds included.
        int[][] sets = new int[n + groupCount][];
        int[] all = counts();
        for (int i = 0; i < groupCount; i++) {
            sets[i] = new int[]{groupKinds[i] == 1 ? 1 : groupKinds[i] == 2 ? 2 : 3, groups[i], groupKinds[i] == 4 ? 1 : 0};
            for (int j = 0; j < (groupKinds[i] == 1 ? 0 : groupKinds[i] == 2 ? 3 : 4); j++) {
                all[groups[i]]++;
            }
            for (int j = 0; groupKinds[i] == 1 && j < 3; j++) {
                all[groups[i] + j]++;
            }
        }
        for (int i = 0; i < n; i++) {
            sets[groupCount + i] = found[i];
        }
        int w = winTile;
        // wElsewhere is true when the winning tile also fits the pair or a concealed chow, so a
        // pung holding it can still count as concealed when won on a discard.
        boolean wElsewhere = pair == w;
        for (int i = 0; i < n; i++) {
            wElsewhere |= found[i][0] == 1 && chowHas(found[i][1], w);
        }

        // what the tiles are
        int suits = 0;
        // Honours clear every number-range flag; otherwise each flag needs every suited tile in
        // its range, so upper needs only 7 to 9.
        boolean honours = false, terms = false, simples = false, green = true, reversible = true, even = true,
                upper = true, middle = true, lower = true, upperFour = true, lowerFour = true, winds = false, dragons = false;
        for (int t = 0; t < 34; t++) {
            if (all[t] == 0) {
                continue;
            }
            int num = t % 9 + 1;
            if (t >= 27) {
                honours = true;
                winds |= t < 31;
                dragons |= t >= 31;
                even = upper = middle = lower = upperFour = lowerFour = false;
            } else {
                suits |= 1 << (t / 9);
                terms |= num == 1 || num == 9;
                simples |= num != 1 && num != 9;
                even &= num % 2 == 0;
                upper &= num >= 7;
                middle &= num >= 4 && num <= 6;
                lower &= num <= 3;
                upperFour &= num >= 6;
                lowerFour &= num <= 4;
            }
            // With 18-26 as bamboo, green allows bamboo 2, 3, 4, 6, 8 and the green dragon;
            // reversible allows dots 1-5, 8, 9, bamboo 2, 4, 5, 6, 8, 9 and the white dragon.
            green &= t == 19 || t == 20 || t == 21 || t == 23 || t == 25 || t == 32;
            reversible &= t >= 9 && t <= 13 || t == 16 || t == 17 || t == 19 || t == 21 || t == 22 || t == 23
                    || t == 25 || t == 26 || t == 33;
        }
        int suitCount = (suits & 1) + (suits >> 1 & 1) + (suits >> 2);
        k[2] = green;
        k[7] = !honours && !simples;
        k[10] = !terms && !simples;
        k[17] = honours && terms && !simples;
        k[21] = suitCount == 1 && !honours;
        k[48] = suitCount == 1 && honours;
        k[24] = upper;
        k[25] = middle;
        k[26] = lower;
        k[35] = upperFour && !upper;
        k[36] = lowerFour && !lower;
        k[39] = reversible;
        k[50] = suitCount == 3 && winds && dragons;
        k[67] = !honours && !terms;
        k[74] = suitCount == 2;
        k[75] = !honours;

        // what the sets are
        int chows = 0, pungs = 0, kongs = 0, concealedKongs = 0, concealedPungs = 0, windPungs = 0, dragonPungs = 0, open = 0;
        // Both start true only for standard readings: outside needs a terminal or honour in every
        // set and the pair, fives a 5 in each.
        boolean outside = special == -1, fives = special == -1;
        for (int i = 0; i < sets.length; i++) {
            int[] s = sets[i];
            int t = s[1];
            if (i < groupCount && opened[i]) {
                open++;
            }
            if (s[0] == 1) {
                chows++;
                // A chow starting at 1 or 7 holds a terminal; one starting at 3, 4 or 5 holds a 5.
                outside &= t % 9 == 0 || t % 9 == 6;
                fives &= t % 9 >= 2 && t % 9 <= 4;
            } else if (s[0] >= 2) {
                pungs++;
                kongs += s[0] == 3 ? 1 : 0;
                concealedKongs += s[0] == 3 && s[2] == 1 ? 1 : 0;
                // A concealed pung counts only if it did not need a discarded winning tile:
                // self-drawn, not the winning tile, or that tile fits elsewhere. Concealed kongs
                // among the groups always count.
                concealedPungs += s[2] == 1 && (selfDrawn || t != w || wElsewhere || i < groupCount) ? 1 : 0;
                windPungs += t >= 27 && t < 31 ? 1 : 0;
                dragonPungs += t >= 31 ? 1 : 0;
                outside &= t >= 27 || t % 9 == 0 || t % 9 == 8;
                fives &= t < 27 && t % 9 == 4;
                k[59] |= t == 27;
                // 27 + 2 × seat is east for seat 0 and west for seat 1, each seat's own wind.
                k[60] |= t == 27 + 2 * seat;
                k[72] |= t >= 27 && t < 31 && t != 27 && t != 27 + 2 * seat || t < 27 && (t % 9 == 0 || t % 9 == 8);
            } else {
                outside = fives = false;
            }
            for (int j = 0; j < i; j++) {
                int[] o = sets[j];
                // Pairs of chows compare starts: same suit and number, same number in other suits,
                // or 3 or 6 apart in one suit.
                if (s[0] == 1 && o[0] == 1) {
                    boolean same = o[1] / 9 == t / 9;
                    int d = t % 9 - o[1] % 9;
                    k[68] |= same && d == 0;
                    k[69] |= !same && d == 0;
                    k[70] |= same && (d == 3 || d == -3);
                    k[71] |= same && (d == 6 || d == -6);
                } else if (s[0] >= 2 && o[0] >= 2 && t < 27 && o[1] < 27) {
                    k[64] |= o[1] / 9 != t / 9 && o[1] % 9 == t % 9;
                }
            }
        }
        if (pair != -1) {
            outside &= pair >= 27 || pair % 9 == 0 || pair % 9 == 8;
            fives &= pair < 27 && pair % 9 == 4;
        }
        int meldedKongs = kongs - concealedKongs;
        k[0] = windPungs == 4;
        k[8] = windPungs == 3 && pair >= 27 && pair < 31;
        k[37] = windPungs == 3;
        k[1] = dragonPungs == 3;
        k[9] = dragonPungs == 2 && pair >= 31;
        k[53] = dragonPungs == 2;
        k[58] = dragonPungs >= 1;
        k[4] = kongs == 4;
        k[16] = kongs == 3;
        k[52] = concealedKongs == 2;
        k[56] = meldedKongs == 2;
        k[66] = concealedKongs == 1;
        k[73] = meldedKongs == 1;
        k[11] = concealedPungs == 4;
        k[32] = concealedPungs == 3;
        k[65] = concealedPungs == 2;
        k[47] = pungs == 4;
        k[62] = chows == 4 && pair < 27;
        k[20] = pungs == 4 && even;
        k[54] = outside;
        k[30] = fives;
        shapes(sets, pair, k);
        for (int t = 0; t < 34; t++) {
            boolean kong = false;
            for (int i = 0; i < sets.length; i++) {
                kong |= sets[i][0] == 3 && sets[i][1] == t;
            }
            k[63] |= all[t] == 4 && !kong;
        }
        // For seven pairs, fan 5 also needs pairs on seven consecutive numbers of one suit; t % 9
        // <= 2 keeps t to t + 6 in the suit, e.g. 3 to 9 of characters from t = 2.
        if (special == 6 || special == 18) {
            k[special] = true;
            for (int t = 0; special == 18 && t < 21; t++) {
                k[5] |= t % 9 <= 2 && concealed[t] == 2 && concealed[t + 6] == 2 && concealed[t + 1] == 2
                        && concealed[t + 2] == 2 && concealed[t + 3] == 2 && concealed[t + 4] == 2 && concealed[t + 5] == 2;
            }
        } else if (special == 33) {
            k[all[27] + all[28] + all[29] + all[30] + all[31] + all[32] + all[33] == 7 ? 19 : 33] = true;
        }
        // found[0] has kind 0 only when the reading began with the three knit runs.
        k[34] = n >= 3 && found[0][0] == 0;
        for (int s = 0; groupCount == 0 && s < 27 && special == -1; s += 9) {
            // Counts needed in one suit for fan 3: three ones, three nines and one of each middle
            // number, with no melds and no honours.
            int[] d = {3, 1, 1, 1, 1, 1, 1, 1, 3};
            boolean gates = true;
            for (int j = 0; j < 9; j++) {
                gates &= all[s + j] >= d[j];
            }
            k[3] |= gates && suitCount == 1 && !honours;
        }

        // how it was won
        if (waitCount == 1) {
            // Wait fans count only when one tile kind could have completed the hand; a chow from 1
            // won on its 3 or from 7 won on its 7 is an edge wait, one won on its middle tile a
            // closed wait.
            boolean single = pair == w || special == 6 || special == 18;
            boolean closed = false, edge = false;
            for (int i = 0; i < n; i++) {
                int s = found[i][1];
                closed |= found[i][0] == 1 && s + 1 == w;
                edge |= found[i][0] == 1 && (s % 9 == 0 && w == s + 2 || s % 9 == 6 && w == s);
            }
            k[78] = single;
            k[77] = !single && closed;
            k[76] = !single && !closed && edge;
        }
        boolean last = MahjongGame.discardCount == 56;
        // Adds the other seat's meld copies of the winning tile to its discards: one per chow
        // holding it, three per pung or kong of it; fan 57 needs three.
        int visible = seen[w];
        PlayerBoard other = other();
        for (int i = 0; other != null && i < other.groupCount; i++) {
            visible += other.groupKinds[i] == 1 ? (chowHas(other.groups[i], w) ? 1 : 0) : other.groups[i] == w ? 3 : 0;
        }
        k[79] = selfDrawn;
        k[55] = open == 0 && selfDrawn;
        k[61] = open == 0 && !selfDrawn;
        k[51] = open == 4 && !selfDrawn;
        k[43] = last && selfDrawn;
        k[44] = last && !selfDrawn;
        k[45] = replacement && selfDrawn;
        k[46] = robbed;
        k[57] = visible >= 3;

        int value = 0;
        // Each set fan, taken in ascending order, clears those it implies; a fan already cleared
        // does not clear its own. With 0 and 37 both set, 37 is cleared and 72 too, because 0
        // lists both.
        for (int i = 0; i < 81; i++) {
            for (int j = 0; k[i] && j < IMPLIES.length; j += 2) {
                if (IMPLIES[j] == i) {
                    k[IMPLIES[j + 1]] = false;
                }
            }
        }
        for (int i = 0; i < 81; i++) {
            value += k[i] ? MahjongGame.fanScores[i] : 0;
        }
        if (value == 0) {
            k[42] = true;
            value = MahjongGame.fanScores[42];
        }
        // Only a strictly higher total replaces the best, so among equal totals the first reading
        // evaluated is kept.
        if (value > bestTotal) {
            bestTotal = value;
            bestFans = k;
        }
    }

    // the fans that several chows or pungs make together
    private static void shapes(int[][] sets, int pair, boolean[] k) {
        // Suited sets are counted by starting tile; honour pungs are left out.
        int[] chows = new int[27];
        int[] pungs = new int[27];
        int chowCount = 0;
        for (int i = 0; i < sets.length; i++) {
            if (sets[i][0] == 1) {
                chows[sets[i][1]]++;
                chowCount++;
            } else if (sets[i][0] >= 2 && sets[i][1] < 27) {
                pungs[sets[i][1]]++;
            }
        }
        for (int s = 0; s < 27; s += 9) {
            for (int j = 0; j < 9; j++) {
                int t = s + j;
                k[13] |= chows[t] == 4;
                k[22] |= chows[t] == 3;
                for (int d = 1; d <= 2; d++) {
                    // For step d of 1 or 2, chows at j, j + d and j + 2d in one suit set fan 29
                    // and a fourth at j + 3d fan 15; the bounds keep every start at 7 or lower.
                    boolean three = j + 2 * d <= 6 && chows[t] > 0 && chows[t + d] > 0 && chows[t + 2 * d] > 0;
                    k[29] |= three;
                    k[15] |= three && j + 3 * d <= 6 && chows[t + 3 * d] > 0;
                }
                boolean threePungs = j <= 6 && pungs[t] > 0 && pungs[t + 1] > 0 && pungs[t + 2] > 0;
                k[23] |= threePungs;
                k[14] |= threePungs && j <= 5 && pungs[t + 3] > 0;
            }
            // Fan 27 needs chows from 1, 4 and 7 of one suit; fan 12 two 1-2-3, two 7-8-9 and a
            // pair of 5 in that suit.
            k[27] |= chows[s] > 0 && chows[s + 3] > 0 && chows[s + 6] > 0;
            k[12] |= chows[s] == 2 && chows[s + 6] == 2 && pair == s + 4;
        }
        for (int j = 0; j < 9; j++) {
            k[31] |= pungs[j] > 0 && pungs[9 + j] > 0 && pungs[18 + j] > 0;
            k[40] |= chows[j] > 0 && chows[9 + j] > 0 && chows[18 + j] > 0;
        }
        // Each knit pattern assigns suits a, b and c: fan 38 wants 1-2-3, 4-5-6 and 7-8-9 across
        // them, fans 49 and 41 chows or pungs rising one number per suit, fan 28 1-2-3 and 7-8-9
        // in both a and b with a pair of 5 in c.
        for (int p = 0; p < 6; p++) {
            int a = KNITS[p][0] * 9, b = KNITS[p][1] * 9, c = KNITS[p][2] * 9;
            k[38] |= chows[a] > 0 && chows[b + 3] > 0 && chows[c + 6] > 0;
            for (int j = 0; j <= 6; j++) {
                k[49] |= j <= 4 && chows[a + j] > 0 && chows[b + j + 1] > 0 && chows[c + j + 2] > 0;
                k[41] |= pungs[a + j] > 0 && pungs[b + j + 1] > 0 && pungs[c + j + 2] > 0;
            }
            k[28] |= chowCount == 4 && chows[a] > 0 && chows[a + 6] > 0 && chows[b] > 0 && chows[b + 6] > 0 && pair == c + 4;
        }
    }

    // ---- drawing ----

    public void paint(Graphics g) {
        // With actionFlags[1] set both hands show faces with a tile cursor and swap panel;
        // otherwise seat 1's tiles are drawn as backs.
        boolean showAll = game.actionFlags[1];
        if (seat == 1) {
            int x = 5;
            // Each group takes 42 pixels, three tiles of 14, and the hand follows it; the drawn
            // tile sits apart at x 200.
            for (int i = 0; i < groupCount; i++, x += 42) {
                drawGroup(x, 35, i, g);
            }
            for (int i = 0; i < handSize; i++, x += 14) {
                if (showAll) {
                    game.drawTileAt(x, 35, hand[i], i == game.rightCursor ? 2 : 0, g);
                } else {
                    game.drawTileBack(x, 35, g);
                }
            }
            if (pickedTile != -1) {
                game.drawTileBack(200, 35, g);
            }
            if (showAll && game.onRightPane) {
                game.drawSwapTilePanel(5 + 14 * (3 * groupCount + game.rightCursor), 68, g, false);
            }
            return;
        }
        int offset = 3 * groupCount;
        for (int i = 0; i < groupCount; i++) {
            drawGroup(5 + 42 * i, 235, i, g);
        }
        for (int i = 0; i < handSize; i++) {
            // The selected tile is drawn raised except while the claim bar is open.
            if (state != 1 && i == handCursor) {
                game.drawRaisedTile(i, offset, hand[i], g);
            } else {
                game.drawTileAt(5 + 14 * (i + offset), 235, hand[i], showAll && i == game.leftCursor ? 2 : 0, g);
            }
        }
        if (pickedTile != -1) {
            if (state != 1 && handCursor == -1) {
                game.drawRaisedTile(0, -1, pickedTile, g);
            } else {
                game.drawTileAt(200, 235, pickedTile, 0, g);
            }
            game.drawCursorArrow(handCursor, handCursor == -1 ? -1 : offset, g);
        }
        if (state == 1) {
            game.drawClaimBar(claims, claimCursor, g);
        }
        if (showAll && game.onLeftPane) {
            game.drawSwapTilePanel(5 + 14 * (offset + game.leftCursor), 215, g, true);
        } else if (game.actionFlags[2]) {
            game.drawSwapHandsPanel(g);
        } else if (game.actionFlags[3]) {
            game.drawTileChooser(g);
        } else if (game.actionFlags[4]) {
            game.drawDoubleStakePanel();
        }
    }

    /**
     * Kongs are drawn as three tiles like other sets; for a concealed kong the outer two are
     * dimmed and only the middle shows its face.
     */
    private void drawGroup(int x, int y, int i, Graphics g) {
        for (int k = 0; k < 3; k++) {
            int tile = groupKinds[i] == 1 ? groups[i] + k : groups[i];
            if (groupKinds[i] == 4 && k != 1) {
                game.drawTileDim(x + 14 * k, y, g);
            } else {
                game.drawTileAt(x + 14 * k, y, tile, 1, g);
            }
        }
    }

    // the hand face up, for the results
    public void paintAt(int y, Graphics g) {
        int x = 5;
        for (int i = 0; i < groupCount; i++, x += 42) {
            drawGroup(x, y, i, g);
        }
        for (int i = 0; i < handSize; i++, x += 14) {
            game.drawTileAt(x, y, hand[i], 0, g);
        }
        if (pickedTile != -1) {
            game.drawTileAt(x + 6, y, pickedTile, 2, g);
        }
    }
}
