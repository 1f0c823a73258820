import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PlayerBoard {

    // the fans of a won hand, in the order of MahjongGame.tileScores
    public static class Slot {
        public boolean[] kind = new boolean[81];
        public int value;
    }

    public static int drawStep;
    public static int anchorY;
    public static int heldCount;

    private MahjongGame game;
    private int seat;
    private Random random;

    // 0 playing, 1 choosing from the claim bar, 3 drew with an item, 4 won, 5 a claim's animation
    public int state;
    public boolean alive;
    public boolean waiting;
    public int[] hand = new int[14];
    public int faceCount;
    public int[] groups = new int[4];
    // kind of each group: 1 chow, 2 pung, 3 melded kong, 4 concealed kong
    public byte[] marks = new byte[4];
    public boolean[] opened = new boolean[4];
    public int drawCount;
    public int sortMode;
    public int pickedTile = -1;
    public int pickTimer;
    public Slot slot = new Slot();

    // the claim bar: 0 win, 1 kong on the discard, 2 pung, 3 chow, 4 concealed kong, 5 added kong, 6 pass
    private boolean[] claims = new boolean[7];
    private int claimCursor;
    private int claimTile;
    private int kongTile;
    private boolean onDiscard;
    private boolean checkDrawn;
    public boolean replacement;
    public boolean robbed;

    public PlayerBoard(MahjongGame game, int seat, Random random) {
        this.game = game;
        this.seat = seat;
        this.random = random;
    }

    public void deal() {
        faceCount = 13;
        for (int i = 0; i < 13; i++) {
            hand[i] = game.pickTileIndex();
        }
        sort();
        drawCount = 0;
        clearHand();
        slot = new Slot();
    }

    public void clearHand() {
        pickedTile = -1;
        sortMode = 0;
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
        for (int i = 1; i < faceCount; i++) {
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
        for (int i = 0; i < faceCount; i++) {
            c[hand[i]]++;
        }
        if (pickedTile != -1) {
            c[pickedTile]++;
        }
        return c;
    }

    public void takeTurn() {
        heldCount = faceCount;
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
        if (seat == 1 && ++drawStep < 8) {
            return;
        }
        drawStep = 0;
        if (state == 1) {
            if (seat == 0) {
                chooseClaim();
            } else {
                claim(aiClaim());
            }
        } else if (!alive) {
            alive = true;
            if (game.lastDiscard == -1 || !offerClaims(game.lastDiscard)) {
                draw();
            }
        } else if (seat == 0) {
            if (game.keyPressed[2]) {
                sortMode = sortMode == -1 ? faceCount - 1 : sortMode - 1;
            } else if (game.keyPressed[3]) {
                sortMode = sortMode == faceCount - 1 ? -1 : sortMode + 1;
            } else if (game.keyPressed[0]) {
                sortMode = -1;
            } else if (game.keyPressed[4]) {
                discard(sortMode);
            }
        } else {
            discard(aiDiscard());
        }
    }

    private void draw() {
        pickedTile = game.pickTileIndex();
        sortMode = -1;
        offerSelfClaims();
    }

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
        int[] c = counts();
        onDiscard = true;
        claimTile = t;
        c[t]++;
        claims[0] = isWin(c, drawCount);
        c[t]--;
        claims[1] = c[t] == 3;
        claims[2] = c[t] >= 2;
        claims[3] = chowStart(c, t) != -1;
        claims[4] = claims[5] = false;
        return openClaimBar();
    }

    // what can be declared with the drawn tile
    private void offerSelfClaims() {
        int[] c = counts();
        onDiscard = false;
        claims[0] = isWin(c, drawCount);
        claims[1] = claims[2] = claims[3] = claims[4] = claims[5] = false;
        for (int t = 0; t < 34; t++) {
            if (c[t] == 4) {
                claims[4] = true;
                kongTile = t;
            }
        }
        for (int i = 0; i < drawCount; i++) {
            if (marks[i] == 2 && c[groups[i]] > 0) {
                claims[5] = true;
                kongTile = groups[i];
            }
        }
        openClaimBar();
    }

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

    private void take(int tile, int n) {
        for (int i = 0; i < faceCount && n > 0; i++) {
            if (hand[i] == tile) {
                hand[i] = hand[--faceCount];
                n--;
                i--;
            }
        }
        sort();
    }

    private void addGroup(int tile, int kind, boolean open) {
        groups[drawCount] = tile;
        marks[drawCount] = (byte) kind;
        opened[drawCount] = open;
        drawCount++;
    }

    private void mergePicked() {
        hand[faceCount++] = pickedTile;
        pickedTile = -1;
        sort();
    }

    public void claim(int kind) {
        state = 0;
        int t = claimTile;
        if (kind == 6) {
            if (onDiscard) {
                draw();
            }
            return;
        }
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
            int start = chowStart(counts(), t);
            for (int i = start; i < start + 3; i++) {
                if (i != t) {
                    take(i, 1);
                }
            }
            addGroup(start, 1, true);
        } else {
            mergePicked();
            if (kind == 4) {
                take(kongTile, 4);
                addGroup(kongTile, 4, false);
            } else {
                take(kongTile, 1);
                for (int i = 0; i < drawCount; i++) {
                    if (groups[i] == kongTile && marks[i] == 2) {
                        marks[i] = 3;
                    }
                }
                if (other().robKong(kongTile)) {
                    return;
                }
            }
        }
        if (kind == 2 || kind == 3) {
            pickedTile = hand[--faceCount];
            sortMode = -1;
        } else {
            pickedTile = game.pickTileIndex();
            replacement = true;
            checkDrawn = true;
        }
        anchorY = kind;
        state = 5;
        pickTimer = 0;
        GameCanvas.animFrame = 0;
    }

    // the other player wins on the tile added to a kong; the player always takes it
    private boolean robKong(int t) {
        int[] c = counts();
        c[t]++;
        if (!isWin(c, drawCount)) {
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

    private int aiClaim() {
        boolean lucky = onDiscard && MahjongGame.luckyRoll;
        if (claims[0] && !lucky) {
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
            int before = shanten(c, drawCount);
            c[claimTile]++;
            if (k == 2) {
                c[claimTile] -= 3;
            } else {
                int start = chowStart(counts(), claimTile);
                c[start]--;
                c[start + 1]--;
                c[start + 2]--;
            }
            if (shanten(c, drawCount + 1) < before) {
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
            int s = shanten(c, drawCount) * 100 + c[t] * 10;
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
        if (best == pickedTile) {
            return -1;
        }
        for (int i = 0; i < faceCount; i++) {
            if (hand[i] == best) {
                return i;
            }
        }
        return -1;
    }

    public void discard(int cursor) {
        int tile = pickedTile;
        if (cursor != -1) {
            tile = hand[cursor];
            hand[cursor] = pickedTile;
            sort();
        }
        pickedTile = -1;
        sortMode = 0;
        alive = false;
        replacement = false;
        int[] c = counts();
        waiting = false;
        for (int t = 0; t < 34 && !waiting; t++) {
            c[t]++;
            waiting = c[t] <= 4 && isWin(c, drawCount);
            c[t]--;
        }
        game.pushDiscard(tile);
    }

    // ---- the shapes of a complete hand ----

    public static boolean isWin(int[] c, int melds) {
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
            if (orphan && c[i] == 0 || !orphan && c[i] > 0 || c[i] > 2) {
                return false;
            }
            pair += c[i] == 2 ? 1 : 0;
        }
        return pair == 1;
    }

    // the knitted patterns: suit of 147, of 258 and of 369 in each of the six orders
    public static final int[][] KNITS = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};

    private static boolean inKnit(int p, int t) {
        return t < 27 && KNITS[p][t % 9 % 3] == t / 9;
    }

    // 14 single tiles of one knitted pattern and the honours: the pattern, or -1
    public static int knittedHonours(int[] c) {
        for (int p = 0; p < 6; p++) {
            int n = 0;
            for (int i = 0; i < 34; i++) {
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
        for (int d = 0; d <= 2; d++) {
            if (d == 0 ? c[i] >= 2 : suited && i % 9 + d <= 8 && c[i + d] > 0) {
                c[i]--;
                c[i + d]--;
                search(c, i, sets, blocks + 1, pair);
                c[i]++;
                c[i + d]++;
            }
        }
        c[i]--;
        search(c, i, sets, blocks, pair);
        c[i]++;
    }

    // ---- the fans of a won hand ----

    private void score(boolean selfDrawn) {
        slot = new Slot();
        slot.kind[42] = true;
        slot.value = MahjongGame.tileScores[42];
    }

    // ---- drawing ----

    public void paint(Graphics g) {
        boolean showAll = game.actionFlags[1];
        if (seat == 1) {
            int x = 5;
            for (int i = 0; i < drawCount; i++, x += 42) {
                drawGroup(x, 35, i, g);
            }
            for (int i = 0; i < faceCount; i++, x += 14) {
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
                game.drawPlayerBadge(5 + 14 * (3 * drawCount + game.rightCursor), 68, g, false);
            }
            return;
        }
        int offset = 3 * drawCount;
        for (int i = 0; i < drawCount; i++) {
            drawGroup(5 + 42 * i, 235, i, g);
        }
        for (int i = 0; i < faceCount; i++) {
            if (state != 1 && i == sortMode) {
                game.drawTileRow(i, offset, hand[i], g);
            } else {
                game.drawTileAt(5 + 14 * (i + offset), 235, hand[i], showAll && i == game.leftCursor ? 2 : 0, g);
            }
        }
        if (pickedTile != -1) {
            if (state != 1 && sortMode == -1) {
                game.drawTileRow(0, -1, pickedTile, g);
            } else {
                game.drawTileAt(200, 235, pickedTile, 0, g);
            }
            game.drawCursorArrow(sortMode, sortMode == -1 ? -1 : offset, g);
        }
        if (state == 1) {
            game.drawHand(claims, claimCursor, g);
        }
        if (showAll && game.onLeftPane) {
            game.drawPlayerBadge(5 + 14 * (offset + game.leftCursor), 215, g, true);
        } else if (game.actionFlags[2]) {
            game.drawBonusInfo(g);
        } else if (game.actionFlags[3]) {
            game.drawWaitingIndicator(g);
        } else if (game.actionFlags[4]) {
            game.drawNeutralPanel();
        }
    }

    private void drawGroup(int x, int y, int i, Graphics g) {
        for (int k = 0; k < 3; k++) {
            int tile = marks[i] == 1 ? groups[i] + k : groups[i];
            if (marks[i] == 4 && k != 1) {
                game.drawTileDim(x + 14 * k, y, g);
            } else {
                game.drawTileAt(x + 14 * k, y, tile, 1, g);
            }
        }
    }

    // the hand face up, for the results
    public void paintAt(int y, Graphics g) {
        int x = 5;
        for (int i = 0; i < drawCount; i++, x += 42) {
            drawGroup(x, y, i, g);
        }
        for (int i = 0; i < faceCount; i++, x += 14) {
            game.drawTileAt(x, y, hand[i], 0, g);
        }
        if (pickedTile != -1) {
            game.drawTileAt(x + 6, y, pickedTile, 2, g);
        }
    }
}
