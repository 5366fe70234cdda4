/*
 * Runs the high score screen in two modes chosen by entering: a read-only table and a name
 * keyboard. setScore switches to entry, start clears the name, cursor and highlight and repaints,
 * and keyPressed, also reached from touches through TouchUi, moves a cursor over ten rows of keys
 * taken from the canvas's key labels 0 to 9. Confirming writes a name and score record to store B
 * and inserts the entry into the canvas's shared name and score vectors, which must stay equal in
 * length and sorted from highest score down. It then flips back to the table, with the new row
 * highlighted when it stays in the top five.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High score screen: shows the canvas's table of the top five, or, after setScore, lets the
 * player type a name on an on-screen keyboard and adds the entry to store "B" and to the table.
 * It draws its frames and labels through the canvas and hands the display back with
 * onMenuClosed.
 */
public final class MenuScreen extends Canvas {
    public int titleY;
    public int nameX;
    public int nameY;
    public int keyboardX;
    public int keyboardY;
    public int textColor;
    public int selectedTextColor;
    public int footerX;
    public int footerY;
    public int footerWidth;
    public int footerColor;

    private CardGameCanvas canvas;
    private Font font;
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Fewest characters the right soft key accepts; with a shorter name, entry stays open.
     */
    private int minNameLength;
    private int boxX;
    private int boxWidth;

    /**
     * Chooses what paint draws and how keyPressed reacts; only setScore sets it and only confirm
     * clears it, so start alone never changes the mode.
     */
    private boolean entering = false;
    private int score;
    private StringBuffer name = new StringBuffer();
    private int keyRow;
    private int keyColumn;
    /**
     * Row of the entry just added, drawn in selectedTextColor; -1979 when none.
     */
    private int newIndex = -1979;

    /**
     * Soft keys arrive as absolute codes (6 and 7); the screen size arguments are those of the
     * canvas, which this screen shares.
     */
    public MenuScreen(String title, CardGameCanvas canvas, Font font, int leftSoftKey, int rightSoftKey, int minNameLength, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        this.canvas = canvas;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.minNameLength = minNameLength;
        this.boxX = x;
        this.titleY = y;
        this.boxWidth = width;
    }

    public void setNameX(int x) {
        this.nameX = x;
    }

    public void setNameY(int y) {
        this.nameY = y;
    }

    public void setKeyboardX(int x) {
        this.keyboardX = x;
    }

    public void setKeyboardY(int y) {
        this.keyboardY = y;
    }

    /**
     * True when the score would enter the table: fewer than five entries, or more than the lowest.
     */
    public boolean isHighScore(int score) {
        // Relies on hiscoreScores being sorted from highest down, so the last element is the
        // lowest; a score equal to it does not qualify, e.g. 1000 against a lowest of 1000 gives
        // false.
        int count = this.canvas.hiscoreScores.size();
        if (count < 5) {
            return true;
        }

        return score > ((Integer)this.canvas.hiscoreScores.elementAt(count - 1)).intValue();
    }

    /**
     * The next start opens name entry for this score.
     */
    public void setScore(int score) {
        this.score = score;
        this.entering = true;
    }

    public void start() {
        // Clears what a previous entry left behind; the mode itself comes from setScore.
        this.name.setLength(0);
        this.keyRow = 0;
        this.keyColumn = 0;
        this.newIndex = -1979;
        repaint();
    }

    private int keyWidth() {
        // Every key gets the same box, sized to 'W' plus the border on both sides, so rows of any
        // letters line up in a grid.
        return this.font.charWidth('W') + 2 * this.canvas.getBorderSpacing();
    }

    private int keyHeight() {
        return this.font.getHeight() + 2 * this.canvas.getBorderSpacing();
    }

    public void paint(Graphics graphics) {
        graphics.setFont(this.font);
        // Background first, then the mode's content, then the touch pad last so it sits over
        // anything drawn in its area.
        this.canvas.drawMenuScreenBackground(graphics);
        if (this.entering) {
            this.drawEntry(graphics);
        } else {
            this.drawTable(graphics);
        }

        TouchUi.paint(graphics);
    }

    private void drawTable(Graphics graphics) {
        // The four extra pixels leave two above and two below the text, which is drawn at y + 2.
        int rowHeight = this.font.getHeight() + 4;
        int count = this.canvas.hiscoreNames.size();

        for (int i = 0; i < count; ++i) {
            int y = this.titleY + i * rowHeight;
            if (i == this.newIndex) {
                this.canvas.drawButton(graphics, this.boxX, y, this.boxWidth, rowHeight + 2, false, true);
                graphics.setColor(this.selectedTextColor);
            } else {
                graphics.setColor(this.textColor);
            }

            graphics.drawString(new StringBuffer().append(i + 1).append(".").toString(), this.boxX + 10, y + 2, Graphics.TOP | Graphics.LEFT);
            // Names start after the width of "00. " so they line up whatever the rank's width;
            // scores are right-aligned ten pixels in from the box's right edge.
            graphics.drawString((String)this.canvas.hiscoreNames.elementAt(i), this.boxX + 10 + this.font.stringWidth("00. "), y + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.canvas.hiscoreScores.elementAt(i).toString(), this.boxX + this.boxWidth - 10, y + 2, Graphics.TOP | Graphics.RIGHT);
        }

        graphics.setColor(this.footerColor);
        graphics.fillRect(this.footerX, this.footerY, this.footerWidth, 4);
        this.canvas.drawLeftLabel(graphics, this.canvas.getKeyLabel(10));
    }

    private void drawEntry(Graphics graphics) {
        graphics.setColor(this.textColor);
        String prompt = this.canvas.getKeyLabel(12);
        graphics.drawString(prompt, this.boxX + (this.boxWidth - this.font.stringWidth(prompt)) / 2, this.titleY, Graphics.TOP | Graphics.LEFT);
        this.canvas.drawSelectionBox(graphics, this.nameX, this.nameY, this.boxWidth, this.font.getHeight() + 4);
        graphics.drawString(this.name.toString(), this.nameX + 4, this.nameY + 2, Graphics.TOP | Graphics.LEFT);
        int border = this.canvas.getBorderSpacing();

        for (int row = 0; row < 10; ++row) {
            String keys = this.canvas.getKeyLabel(row);
            // Rows and columns step by a key's size plus the canvas's row and column spacing; each
            // row is as long as its label string, so rows may differ in length.
            int y = this.keyboardY + row * (this.keyHeight() + this.canvas.getRowSpacing());

            for (int column = 0; column < keys.length(); ++column) {
                int x = this.keyboardX + column * (this.keyWidth() + this.canvas.getColumnSpacing());
                boolean selected = row == this.keyRow && column == this.keyColumn;
                // The cursor's key is drawn selected and in selectedTextColor; odd and even
                // columns pass different values as drawButton's fifth argument.
                this.canvas.drawButton(graphics, x, y, this.keyWidth(), this.keyHeight(), column % 2 == 1, selected);
                graphics.setColor(selected ? this.selectedTextColor : this.textColor);
                graphics.drawChar(keys.charAt(column), x + border, y + border, Graphics.TOP | Graphics.LEFT);
            }
        }

        this.canvas.drawLeftLabel(graphics, this.canvas.getKeyLabel(10));
        this.canvas.drawRightLabel(graphics, this.canvas.getKeyLabel(11));
    }

    public void pointerPressed(int x, int y) {
        // A touch becomes the key code of the pad region under it, so touch and keys share one
        // path.
        this.keyPressed(TouchUi.keyCodeAt(x, y));
    }

    public void keyPressed(int keyCode) {
        // Soft keys are matched on the absolute value, so either sign of the code counts; they
        // skip getGameAction, so they never also count as a direction or fire.
        boolean softLeft = Math.abs(keyCode) == this.leftSoftKey;
        boolean softRight = Math.abs(keyCode) == this.rightSoftKey;
        int action = softLeft || softRight ? 0 : getGameAction(keyCode);
        boolean fire = keyCode == KEY_NUM5 || action == FIRE;
        // On the table any of these keys closes the screen; other keys do nothing.
        if (!this.entering) {
            if (softLeft || softRight || fire) {
                this.canvas.onMenuClosed();
            }

            return;
        }

        String keys = this.canvas.getKeyLabel(this.keyRow);
        if (keyCode == KEY_NUM2 || action == UP) {
            // Vertical moves wrap between rows 0 and 9, horizontal ones between the first and last
            // key of the current row; e.g. LEFT at column 0 of a seven-key row goes to column 6.
            this.keyRow = this.keyRow > 0 ? this.keyRow - 1 : 9;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            this.keyRow = this.keyRow < 9 ? this.keyRow + 1 : 0;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            this.keyColumn = this.keyColumn > 0 ? this.keyColumn - 1 : keys.length() - 1;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            this.keyColumn = this.keyColumn < keys.length() - 1 ? this.keyColumn + 1 : 0;
        } else if (fire) {
            char ch = keys.charAt(this.keyColumn);
            // The name grows only while it fits in its box.
            if (this.font.stringWidth(this.name.toString()) + this.font.charWidth(ch) < this.boxWidth - 24) {
                this.name.append(ch);
            }
        } else if (softLeft) {
            // Deletes the last character; does nothing on an empty name.
            if (this.name.length() > 0) {
                this.name.setLength(this.name.length() - 1);
            }
        } else if (softRight && this.name.length() >= this.minNameLength) {
            this.confirm();
        }

        // a shorter row takes the cursor to its last key
        this.keyColumn = Math.min(this.keyColumn, this.canvas.getKeyLabel(this.keyRow).length() - 1);
        // After confirm this repaint shows the table, since confirm has already cleared entering.
        repaint();
    }

    /**
     * Stores the record as loadHiscores reads it, then puts the entry in its place in the
     * canvas's table, keeping the top five, and shows the table.
     */
    private void confirm() {
        String entryName = this.name.toString();
        try {
            // Record layout is a modified UTF-8 name then a four-byte score; a failure to open,
            // add or close the store is swallowed, and the table below is still updated.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(entryName);
            dataStream.writeInt(this.score);
            byte[] data = byteStream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("B", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        // The entry goes before the first strictly lower score, so it follows any equal ones; e.g.
        // into 5000, 3000, 3000, 2000 a score of 3000 lands at index 3.
        int index = 0;
        while (index < this.canvas.hiscoreScores.size() && ((Integer)this.canvas.hiscoreScores.elementAt(index)).intValue() >= this.score) {
            ++index;
        }

        this.canvas.hiscoreNames.insertElementAt(entryName, index);
        this.canvas.hiscoreScores.insertElementAt(new Integer(this.score), index);
        // Trimming from index 5 keeps both vectors at most five long and in step; an entry that
        // landed at index 5 is removed at once.
        while (this.canvas.hiscoreScores.size() > 5) {
            this.canvas.hiscoreNames.removeElementAt(5);
            this.canvas.hiscoreScores.removeElementAt(5);
        }

        // drawTable highlights this row; it matches no drawn row when the entry was trimmed.
        this.newIndex = index;
        this.entering = false;
    }
}
