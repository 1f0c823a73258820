import java.util.Random;

// Hands written as "123m 456p 789s 11z": m characters, p dots, s bamboo, z east south west north red green white.
public class Hands {

    public static int[] tiles(String text) {
        int[] out = new int[20];
        int n = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int base = ch == 'm' ? 0 : ch == 'p' ? 9 : ch == 's' ? 18 : ch == 'z' ? 27 : -1;
            if (base >= 0) {
                for (int j = start; j < i; j++) {
                    out[n++] = base + text.charAt(j) - '1';
                }
                start = i + 1;
            } else if (ch == ' ') {
                start = i + 1;
            }
        }
        int[] result = new int[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    public static int[] counts(String text) {
        int[] c = new int[34];
        int[] t = tiles(text);
        for (int i = 0; i < t.length; i++) {
            c[t[i]]++;
        }
        return c;
    }

    // stops the frame loop's game updates, starts a fresh table
    public static void parkTable() throws Exception {
        Emulator.start();
        GameCanvas.setGameState(4);
        Thread.sleep(200);
        GameCanvas.bonusMode = false;
        SelectionScreen.loadHeadImages();
        GameCanvas.game.startGame();
        MahjongGame.gameState = 1;
    }

    // a board holding the concealed tiles, the last of them drawn, and melds given as {tile, kind, open}
    public static PlayerBoard board(int seat, String concealed, int[][] melds) {
        PlayerBoard b = seat == 0 ? MahjongGame.localPlayer : MahjongGame.opponent;
        int[] t = tiles(concealed);
        b.handSize = t.length - 1;
        System.arraycopy(t, 0, b.hand, 0, t.length - 1);
        b.pickedTile = t[t.length - 1];
        b.sort();
        b.groupCount = melds.length;
        for (int i = 0; i < melds.length; i++) {
            b.groups[i] = melds[i][0];
            b.groupKinds[i] = (byte) melds[i][1];
            b.opened[i] = melds[i][2] == 1;
        }
        b.state = 0;
        return b;
    }

    // the winner's hand scored value; the results page is turned through the frame loop until it settles
    public static void settleRound(int winner, int value) throws Exception {
        PlayerBoard b = board(winner, "123m 456m 789p 111s 5z 5z", new int[0][]);
        b.state = 4;
        b.result.total = value;
        MahjongGame.gameState = 4;
        final int money = GameCanvas.money;
        final int target = GameCanvas.targetLeft;
        GameCanvas.setGameState(3);
        for (int i = 0; i < 10 && GameCanvas.money == money && GameCanvas.targetLeft == target; i++) {
            Emulator.press('5');
        }
        Emulator.waitFor(new Emulator.Check() {
            public boolean done() {
                return MahjongGame.gameState != 4;
            }
        });
    }
}
