/*
 * Runs the character selection screen through static state shared with GameCanvas, MahjongGame and
 * FlagHolder. loadHeadImages fills the images, paintMenu draws eight portraits in a four-by-two
 * grid with a highlight at column and row plus the caption of that character, and handleInput
 * moves the highlight with wrap-around or commits the choice. blinkCursorColor changes the
 * highlight colour over successive calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionScreen implements GameConsts {


  // Unused
  public static final String[] unusedTexts = new String[]{
    "", "", "",
    "", "", "", ""
  };

  // Texts
  public static final String[] menuTexts = new String[]{
    "", "", "",
    "", "", "", "",
    ""
  };

  // Character names
  public static final String[] characterNames
      = new String[]{
      "\u5f20\u67cf\u829d\uff1a\u65b0\u4e00\u4ee3\u7389\u5973\u638c\u95e8\u4eba",
      "\u674e\u51b0\u51b0\uff1a\u6211\u7684\u5c0f\u540d\u53eb\u51b0\u51b0",
      "\u83ab\u6587\u851a\uff1a\u6765,\u6211\u4eec\u641e\u4e24\u76d8",
      "\u91d1\u559c\u5584\uff1a\u97e9\u56fd\u7b2c\u4e00\u7f8e\u5973",
      "\u5f20\u66fc\u7389\uff1a\u4e00\u4f4d\u4f18\u96c5\u8131\u4fd7\u7684\u5973\u4eba",
      "\u674e\u5609\u6b23\uff1a\u6700\u7f8e\u4e3d\u7684\u9999\u6e2f\u5c0f\u59d0",
      "\u9648\u6167\u7433\uff1a\u6211\u53ef\u662f\u4e56\u4e56\u5973\u54e6",
      "\u5b59\u71d5\u59ff\uff1a\u8d62\u4e86\u6211,\u4f1a\u6709\u5956\u52b1\u54e6"
  };

  // Cursor shapes
  public static final String[] cursorShapes = new String[]{
    "", "| "
  };

  // Texts
  public static final String[] extraTexts = new String[]{
    "", "", "",
    "", "", "", "",
    "", ""
  };
  /**
   * Entries 0 to 7 are grid portraits and entry 8 is drawn centred behind them; loadHeadImages
   * must run before paintMenu.
   */
  public static Image headImages[] = new Image[9];


  public static final void loadHeadImages() {
    for (int i = 0; i < 9; i++) {
      headImages[i] = FlagHolder.loadImage("head", i);
    }
    FlagHolder.needsRepaint = true;
  }

  public static int blinkCounter = 0;
  public static int cursorColor = 0;


  public static final void blinkCursorColor() {
    // The counter can rise twice per call, so from zero the calls give yellow three times, leave
    // the colour twice, give magenta twice and then restart at zero.
    if (blinkCounter++ < 3) {
      cursorColor = 0xffff00;
    } else if (blinkCounter++ > 6) {
      cursorColor = 0xff00ff;
      if (blinkCounter > 10) {
        blinkCounter = 0;
      }
    }
  }

  public static int column = 0;
  public static int row = 0;

  public static final void paintMenu(Graphics graphics) {
    graphics.drawImage(headImages[8], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    for (int i = 0; i < 4; i++) {
      // Portrait i sits at x = 37 + i*(width+5), with the second row one height plus 7 pixels
      // below the first.
      graphics.drawImage(headImages[i], 37 + i * (headImages[i].getWidth() + 5), 54, 0);
      graphics.drawImage(headImages[i + 4], 37 + i * (headImages[i + 4].getWidth() + 5), 54 + headImages[i + 4].getHeight() + 7, 0);
    }
    graphics.setColor(cursorColor);
    // The highlight uses the size of head 0, so it fits only if all portraits share that size.
    graphics.drawRect(37 + column * (5 + headImages[0].getWidth()), 54 + row * (headImages[0].getHeight() + 7), headImages[0].getWidth(), headImages[0].getHeight());
    // Caption index is column + row*4, so column 2 in row 1 selects caption 6.
    FlagHolder.drawTextBox(graphics, characterNames[column + row * 4], 12, 155, 205, 115, (byte) 0, 0xff00ff);
    FlagHolder.drawText(graphics, cursorShapes[0], 0, 22, (byte) 1, 0xff00ff);
    graphics.setColor(0xffff00);
    graphics.drawString("" + GameCanvas.money + "", 120, 320 - FlagHolder.fontHeight, Graphics.HCENTER | Graphics.TOP);
  }


  public static int selectedCharacter;

  public static final void handleInput() {
    // Only one branch runs per call; confirming stores the character and sets the stage by level,
    // leaving it unchanged for levels other than 0, 1 and 2.
    if (GameCanvas.isPressed(1048576 | 4096 | 16)) {
      selectedCharacter = column + row * 4;
      MahjongGame.gameState = 5;
      GameCanvas.targetLeft = GameCanvas.stageTargets[GameCanvas.level];
      if (GameCanvas.level == 0) {
        GameCanvas.stage = -1;
      } else if (GameCanvas.level == 1) {
        GameCanvas.stage = 2;
      } else if (GameCanvas.level == 2) {
        GameCanvas.stage = 5;
      }
      GameCanvas.pageIndex = 0;
      GameCanvas.lines = null;
    } else if (GameCanvas.isPressed(2097152)) {
      GameCanvas.gameState = 1;
      GameCanvas.pageIndex = 0;
      GameCanvas.lines = null;
    } else if (GameCanvas.isPressed(513)) {
      row--;
      FlagHolder.needsRepaint = true;
    } else if (GameCanvas.isPressed(32770)) {
      row++;
      FlagHolder.needsRepaint = true;
    } else if (GameCanvas.isPressed(2052)) {
      column--;
      FlagHolder.needsRepaint = true;
    } else if (GameCanvas.isPressed(8200)) {
      column++;
      FlagHolder.needsRepaint = true;
    }

    // Wraps the cursor to columns 0 to 3 and rows 0 to 1, so moving left from column 0 lands on
    // column 3.
    if (column > 3) {
      column = 0;
    } else if (column < 0) {
      column = 3;
    }

    if (row > 1) {
      row = 0;
    } else if (row < 0) {
      row = 1;
    }
  }


}
