/*
 * Shared flags and text helpers: loadImage reads numbered pictures from /res, wrap splits text
 * into lines that fit a pixel width, and drawTextBox and drawText draw in a medium system font
 * whose weight comes from a style byte. drawTextBox wraps first, then draws only as many lines as
 * fit its height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlagHolder {

    public static boolean needsRepaint;
    public static boolean exitRequested;
    public static int fontHeight = 16;

    /**
     * Name "t" with i 3 reads /res/t3.png; any failure prints its trace and returns null, which
     * callers must allow for.
     */
    public static Image loadImage(String name, int i) {
        try {
            return Image.createImage("/res/" + name + i + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Breaks a text into lines no wider than width; '^' starts a new line.
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '^') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static Font font(byte style) {
        return Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, byte style, int color) {
        Font font = font(style);
        String[] lines = wrap(text, font, w);
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length && (i + 1) * font.getHeight() <= h; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, byte style, int color) {
        g.setFont(font(style));
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
