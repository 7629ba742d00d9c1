/**
 * Builds and paints a ranked score table for the current level's players. The constructor inserts
 * players into entries with the highest score first and ties broken by the higher placed count. It
 * also marks rows whose state matches a winner's, builds the row labels and measures the layout
 * once. paint then draws a centered title and one row per entry: a portrait, the name clipped
 * before the right-hand columns, and icon-labelled number columns. Pressing either of two keys
 * saves progress through the engine.
 */
public final class HighScoreMenu extends Screen {
    private final GameEngine screen;
    /**
     * The level mode; mode 2 drops the score column and puts a winner on the top row.
     */
    private final int variant;
    private final CardPile[] winners;
    private final int winnerCount;
    private final CardPile[] entries;
    /**
     * Parallel to entries: true where the row's state equals a winner's, so its name is drawn in
     * the highlight font.
     */
    private final boolean[] highlighted;
    private final String[] scoreLabels;
    private final String[] valueLabels;
    private final BitmapFont labelFont;
    private final BitmapFont highlightFont;
    /**
     * gapWidth, the width of "22", is the room left for each number; padding is the width of "1".
     */
    private final int gapWidth;
    private final int padding;
    private final int topY;
    private final String title;
    /**
     * Left edge of the right-hand columns, which also bounds the name clip.
     */
    private int rightX;
    private int columnX;
    private int rowHeight;
    private int rowY;

    public HighScoreMenu(GameEngine screen, CardPile[] winners, int winnerCount) {
        this.screen = screen;
        variant = this.screen.getLevel().getMode();
        this.winners = winners;
        this.winnerCount = winnerCount;
        CardPile[] players = this.screen.getLevel().getPlayers();
        entries = new CardPile[players.length];
        highlighted = new boolean[players.length];
        for (int idx = 0; idx < entries.length; idx++) {
            highlighted[idx] = false;
        }
        // The first player seeds the list, and each later player is inserted before the first
        // entry it beats.
        insertEntry(players[0], 0);
        int count = 1;
        // count equals outer at the start of each pass and grows by exactly one, so pos == outer
        // means no entry was beaten and the player is appended.
        for (int outer = 1; outer < players.length; outer++) {
            int pos;
            for (pos = 0; pos < count; pos++) {
                if (players[outer].getScore() > entries[pos].getScore()) {
                    insertEntry(players[outer], pos);
                    count++;
                    break;
                }
                // Equal scores are ordered by placed count; when both are equal, the later player
                // goes below.
                if (players[outer].getScore() == entries[pos].getScore() && players[outer].getPlacedCount() > entries[pos].getPlacedCount()) {
                    insertEntry(players[outer], pos);
                    count++;
                    break;
                }
            }
            if (pos == outer) {
                insertEntry(players[outer], pos);
                count++;
            }
        }
        // In mode 2 with an unhighlighted top row, the rows above the first highlighted one move
        // down over it, and winners[0] takes the top row, highlighted.
        if (this.screen.getLevel().getMode() == 2 && !highlighted[0]) {
            int shift;
            for (shift = 1; shift < entries.length && !highlighted[shift]; shift++)
                ;
            for (; shift > 0; shift--) {
                entries[shift] = entries[shift - 1];
                highlighted[shift] = highlighted[shift - 1];
            }
            entries[0] = winners[0];
            highlighted[0] = true;
        }
        labelFont = GameCanvas.dialog;
        highlightFont = PenguinsCanvas.bitmapFont;
        gapWidth = labelFont.stringWidth("22");
        // A row is as tall as the tallest of a text line, icon 21 and the first entry's portrait.
        rowHeight = Math.max(labelFont.lineHeight, PenguinsCanvas.getGuiImage(21).getHeight());
        rowHeight = Math.max(rowHeight, PenguinsCanvas.getPortrait(entries[0].getCharacter(), false).getHeight());
        padding = labelFont.stringWidth("1");
        // Centers the title plus one text line per entry vertically on the screen.
        topY = GameCanvas.centerY - ((1 + entries.length) * labelFont.lineHeight >> 1);
        title = LocaleStrings.get(55);
        scoreLabels = new String[entries.length];
        valueLabels = new String[entries.length];
        for (int idx = 0; idx < entries.length; idx++) {
            scoreLabels[idx] = new StringBuffer().append(entries[idx].getScore()).append(" ").toString();
            valueLabels[idx] = new StringBuffer().append("").append(entries[idx].getPlacedCount()).toString();
        }
        // Reserves, from the right edge, padding, a number gap and icon 21; outside mode 2 the
        // same is reserved again for icon 20.
        rightX = GameCanvas.screenWidth - padding - gapWidth - PenguinsCanvas.getGuiImage(21).getWidth();
        if (variant != 2) {
            rightX = rightX - padding - gapWidth - PenguinsCanvas.getGuiImage(20).getWidth();
        }
    }

    private void insertEntry(CardPile entry, int pos) {
        // Shifts the rows from pos down by one, dropping the last slot, which is still empty while
        // the table is being filled.
        for (int idx = entries.length - 1; idx > pos; idx--) {
            entries[idx] = entries[idx - 1];
            highlighted[idx] = highlighted[idx - 1];
        }
        entries[pos] = entry;
        highlighted[pos] = false;
        // A row is highlighted by getState equality with any of the first winnerCount winners.
        for (int idx = 0; idx < winnerCount; idx++) {
            if (winners[idx].getState() == entry.getState()) {
                highlighted[pos] = true;
            }
        }
    }

    public final void start() {
        screen.getBoard().setActive(false);
        PenguinsCanvas.setCommands(0, -1);
    }

    public final void onEnter(GameEngine engine) {
        if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9)) {
            CardPile selected = null;
            // The winner is passed only when there is exactly one and its type id is 0; otherwise
            // null is passed.
            if (winnerCount == 1 && winners[0].getTypeId() == 0) {
                selected = winners[0];
            }
            engine.saveProgress(selected);
        }
    }

    public final void paint() {
        highlightFont.drawString(GameCanvas.graphics, title, GameCanvas.centerX, topY, 17);
        // The first row's center lies one and a half text lines below the title's top, plus half a
        // row.
        rowY = topY + labelFont.lineHeight * 3 / 2 + (rowHeight >> 1);
        for (int idx = 0; idx < entries.length; idx++) {
            columnX = rightX;
            if (variant != 2) {
                // Anchor 6 is VCENTER | LEFT, so every element is centered vertically on rowY.
                GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(20), columnX, rowY, 6);
                columnX += PenguinsCanvas.getGuiImage(20).getWidth();
                labelFont.drawString(GameCanvas.graphics, scoreLabels[idx], columnX, rowY, 6);
                columnX += gapWidth + padding;
            }
            GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(21), columnX, rowY, 6);
            columnX += PenguinsCanvas.getGuiImage(21).getWidth();
            labelFont.drawString(GameCanvas.graphics, valueLabels[idx], columnX, rowY, 6);
            columnX = padding;
            GameCanvas.graphics.drawImage(PenguinsCanvas.getPortrait(entries[idx].getCharacter(), false), columnX, rowY, 6);
            columnX += PenguinsCanvas.getPortrait(entries[idx].getCharacter(), false).getWidth() + padding;
            // The clip keeps long names out of the number columns; the full-screen clip is
            // restored after each row.
            GameCanvas.graphics.setClip(columnX, rowY - (labelFont.lineHeight >> 1), rightX - columnX, labelFont.lineHeight);
            if (highlighted[idx]) {
                highlightFont.drawString(GameCanvas.graphics, entries[idx].getName(), columnX, rowY, 6);
            } else {
                labelFont.drawString(GameCanvas.graphics, entries[idx].getName(), columnX, rowY, 6);
            }
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            rowY += rowHeight;
        }
    }

    public final void onTick(GameEngine engine) {
    }
}
