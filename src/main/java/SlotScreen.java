import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Setup screen for the four slots.
 *
 * Each slot holds either a named entry with a portrait, an entry picked
 * from the preset list, or nothing. Sub-screens let the player change the
 * slot type, pick a portrait or preset from the wheel and enter a name.
 */
public final class SlotScreen {

    // ------------------------------------------------------------------
    //  Slot types
    // ------------------------------------------------------------------

    /** Slot with its own name and a portrait index. */
    private static final int SLOT_HUMAN = 0;

    /** Slot holding an entry from the preset list. */
    private static final int SLOT_COMPUTER = 1;

    /** Empty slot. */
    private static final int SLOT_EMPTY = 2;

    /** Number of slots. */
    private static final int NUM_SLOTS = 4;

    // ------------------------------------------------------------------
    //  Persistent slot data (saved/loaded with save file)
    // ------------------------------------------------------------------

    /** Name entered for each slot. */
    private static String[] slotNames = new String[NUM_SLOTS];

    /** Portrait index for each slot. */
    private static int[] slotValues = new int[NUM_SLOTS];

    /** Slot type (SLOT_HUMAN, SLOT_COMPUTER, or SLOT_EMPTY) for each slot. */
    private static int[] slotTypes = new int[NUM_SLOTS];

    /** Preset list index assigned to each slot. */
    private static int[] slotIndexes = new int[NUM_SLOTS];

    // ------------------------------------------------------------------
    //  Sub-screen states
    // ------------------------------------------------------------------

    private static final int SCREEN_MAIN = 0;     // Slot overview
    private static final int SCREEN_MESSAGE = 1;  // Message box
    private static final int SCREEN_TYPE = 2;     // Pick slot type
    private static final int SCREEN_WHEEL = 3;    // Pick a preset from the wheel
    private static final int SCREEN_DATA = 4;     // Pick a portrait from the wheel
    private static final int SCREEN_NAME = 5;     // Enter name text

    // ------------------------------------------------------------------
    //  Instance state
    // ------------------------------------------------------------------

    /** Current sub-screen (one of the SCREEN_* constants). */
    private int state;

    /** Font renderer. */
    private final BitmapFont view;

    /** Index into {@link #slots} that the player is currently editing. */
    private int selectedSlot = -1;

    /** Current wheel selection index (0-8). */
    private int wheelIndex = -1;

    /** Name being shown or edited in the wheel and name sub-screens. */
    private String pendingName;

    /** Animation timer for the blinking text cursor in name entry. */
    private int tick;

    /** Pixel margin derived from font line height. */
    private final int margin;

    /** Vertical position of the portrait wheel row. */
    private final int wheelY;

    /** Left x-coordinate for labels. */
    private final int labelX;

    /** Right x-coordinate for values. */
    private final int valueX;

    /** Top y-coordinate for the first wheel row. */
    private final int topY;

    /** Top y-coordinate for the text row. */
    private final int textY;

    // ------------------------------------------------------------------
    //  Menus
    // ------------------------------------------------------------------

    /** Main overview menu listing two fixed items and four slot rows. */
    private Menu mainMenu;

    /** Message box menu. */
    private Menu subMenu;

    /** Description menu below the preset wheel. */
    private Menu slotMenu;

    /** Option list for choosing the slot type. */
    private Menu optionMenu;

    /** "Next" item at the top of the main menu: on to game setup. */
    private Item nextItem;

    /** Second fixed item; opens the message box. */
    private Item infoItem;

    /** Four slot items, one per slot. */
    private Item[] slots = new Item[NUM_SLOTS];

    /** Option labels for the slot-type picker. */
    private String[] optionLabels;

    // ------------------------------------------------------------------
    //  Resource arrays
    // ------------------------------------------------------------------

    /** Names of the preset entries. */
    private static String[] wheelNames;

    /** Description text for each wheel position. */
    private final String[] wheelKeys;

    // ------------------------------------------------------------------
    //  Constructor
    // ------------------------------------------------------------------

    /**
     * Creates the setup screen and builds its menus.
     *
     * @param viewer the viewer passed on to the menus
     * @param view   the font renderer
     */
    public SlotScreen(Viewer viewer, BitmapFont view) {
        this.view = view;

        // Build slot-type option labels
        optionLabels = new String[]{LocaleStrings.get(134), LocaleStrings.get(136), LocaleStrings.get(137)};

        // Ensure slot names have defaults if not loaded from save
        String[] defaultNames = LocaleStrings.getArray(101);
        for (int i = 0; i < slotNames.length; i++) {
            // Fails on a null entry, so loadSlots or resetSlots must fill slotNames before the
            // constructor runs. Names left as "" are replaced from the locale array, which needs
            // at least four entries.
            if (slotNames[i].length() == 0) {
                slotNames[i] = defaultNames[i];
            }
        }

        // wheelNames is static but only set here. getSlotNames and buildPlayers read it for preset
        // slots, so a SlotScreen must have been built first.
        wheelNames = LocaleStrings.getArray(87);
        wheelKeys  = LocaleStrings.getArray(102);

        // Main menu
        mainMenu = new Menu(null, GameCanvas.centerX, GameCanvas.centerY, 3, viewer);
        mainMenu.spacing = 4;
        nextItem = Item.fromImage(null, LocaleStrings.get(132));
        infoItem = Item.fromImage(null, LocaleStrings.get(133));
        // The single option entry is filled with the slot-type label each time the overview is
        // entered.
        slots[0] = Item.fromOptions("", new String[1]);
        slots[0].step = 1;
        slots[1] = Item.fromOptions("", new String[1]);
        slots[1].step = 1;
        slots[2] = Item.fromOptions("", new String[1]);
        slots[2].step = 1;
        slots[3] = Item.fromOptions("", new String[1]);
        slots[3].step = 1;
        // The menu order is next, info, then the slots in slot order. selectSlotItem maps items
        // back by identity, not by position.
        mainMenu.addItem(nextItem);
        mainMenu.addItem(infoItem);
        mainMenu.addItem(slots[0]);
        mainMenu.addItem(slots[1]);
        mainMenu.addItem(slots[2]);
        mainMenu.addItem(slots[3]);

        // Layout constants
        margin  = view.lineHeight / 3;
        topY    = margin * 2 + view.lineHeight;
        // Layout uses portrait 0's size for every portrait, so all portraits are assumed to be
        // equally high.
        int halfH = PenguinsCanvas.getPortrait(0, true).getHeight() >> 1;
        wheelY  = topY + halfH;
        textY   = wheelY + halfH + margin;
        labelX  = margin;
        // With a 240 px screen, valueX is 240 - 10 = 230.
        valueX  = GameCanvas.screenWidth - GameCanvas.screenWidth / 24;

        // Description menu — starts below the name row
        int scrollY = textY + view.lineHeight + margin;
        // The height stops 2 px above GUI image 5 at the bottom of the screen.
        slotMenu = Menu.createUntitledScrollable(null, GameCanvas.screenWidth / 24, scrollY, GameCanvas.screenWidth * 11 / 12, GameCanvas.screenHeight - PenguinsCanvas.getGuiImage(5).getHeight() - 2 - scrollY, viewer);
        slotMenu.spacing = 4;

        // Option menu (slot type picker)
        optionMenu = Menu.createScrollable(null, GameCanvas.centerX, Menu.clipLeft, GameCanvas.screenWidth * 11 / 12, 17, viewer);
        optionMenu.spacing = 4;
    }

    // ------------------------------------------------------------------
    //  Static utilities — save/load
    // ------------------------------------------------------------------

    /**
     * Returns the first slot's portrait index.
     */
    public static int getFirstValue() {
        return slotValues[0];
    }

    /**
     * Returns the names of all non-empty slots.
     *
     * @return an array of slot names (excluding {@link #SLOT_EMPTY} slots)
     */
    public static String[] getSlotNames() {
        // Counted first so the result array has exactly one entry per non-empty slot.
        int count = 0;
        for (int i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] != SLOT_EMPTY) {
                count++;
            }
        }

        String[] result = new String[count];
        int idx = 0;

        for (int i = 0; i < slotTypes.length; i++) {
            switch (slotTypes[i]) {
                case SLOT_HUMAN:
                    result[idx++] = slotNames[i];
                    break;
                case SLOT_COMPUTER:
                    result[idx++] = wheelNames[slotIndexes[i]];
                    break;
                default:
                    // SLOT_EMPTY — skipped
                    break;
            }
        }
        return result;
    }

    /**
     * Reads slot data from a save stream.
     *
     * @param stream the DataInputStream to read from
     * @throws IOException if reading fails
     */
    public static void loadSlots(DataInputStream stream) throws IOException {
        // The read order must mirror saveSlots: name and portrait interleaved per slot, then all
        // types, then all preset indexes. readByte is signed, which holds for the 0–8 values used
        // here.
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i]  = stream.readUTF();
            slotValues[i] = stream.readByte();
        }
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = stream.readByte();
        }
        for (int i = 0; i < slotIndexes.length; i++) {
            slotIndexes[i] = stream.readByte();
        }
    }

    /**
     * Builds an array of CardPile objects from the current slot data.
     */
    public static CardPile[] buildPlayers() {
        int playable = 0;
        for (int i = 0; i < slotTypes.length; i++) {
            if (slotTypes[i] != SLOT_EMPTY) {
                playable++;
            }
        }

        // playable ranges 0–4, so GameState.penguins needs at least five entries.
        int points = GameState.penguins[playable];
        CardPile[] result = new CardPile[playable];
        int idx = 0;

        for (int i = 0; i < slotTypes.length; i++) {
            switch (slotTypes[i]) {
                case SLOT_HUMAN:
                    // A named slot passes its portrait index. A preset slot below passes its
                    // preset index instead.
                    result[idx++] = new MenuGroup(slotNames[i], points, slotValues[i]);
                    break;
                case SLOT_COMPUTER:
                    result[idx++] = new SelectionPolicy(wheelNames[slotIndexes[i]], points, slotIndexes[i]);
                    break;
                default:
                    // SLOT_EMPTY — no card
                    break;
            }
        }
        return result;
    }

    /**
     * Enters the overview screen.
     */
    public final void enterMain(int unused, boolean back) {
        // The first argument is ignored.
        changeState(SCREEN_MAIN, back);
    }

    /**
     * Restores all slots to their defaults:
     * one named slot, one preset slot and two empty slots.
     */
    public static void resetSlots() {
        // Empty names are replaced with locale defaults when the next SlotScreen is constructed.
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = "";
        }
        slotValues[0] = 4;
        slotValues[1] = 5;
        slotValues[2] = 6;
        slotValues[3] = 7;
        slotTypes[0] = SLOT_HUMAN;
        slotTypes[1] = SLOT_COMPUTER;
        slotTypes[2] = SLOT_EMPTY;
        slotTypes[3] = SLOT_EMPTY;
        slotIndexes[0] = 0;
        slotIndexes[1] = 0;
        slotIndexes[2] = 1;
        slotIndexes[3] = 2;
    }

    /**
     * Writes slot data to a save stream.
     *
     * @param stream the DataOutputStream to write to
     * @throws IOException if writing fails
     */
    public static void saveSlots(DataOutputStream stream) throws IOException {
        // writeByte keeps the low 8 bits. The order here must match loadSlots.
        for (int i = 0; i < slotNames.length; i++) {
            stream.writeUTF(slotNames[i]);
            stream.writeByte(slotValues[i]);
        }
        for (int i = 0; i < slotTypes.length; i++) {
            stream.writeByte(slotTypes[i]);
        }
        for (int i = 0; i < slotIndexes.length; i++) {
            stream.writeByte(slotIndexes[i]);
        }
    }

    // ------------------------------------------------------------------
    //  Input handling
    // ------------------------------------------------------------------

    /**
     * Processes user input for the current sub-screen and updates state.
     */
    public final void handleInput() {
        switch (state) {

            // --------------------------------------------------------
            //  SCREEN_MAIN — menu overview, slot selection & soft keys
            // --------------------------------------------------------
            case SCREEN_MAIN: {
                if (TextInputHandler.isKeyJustPressed(10)) {
                    // Back key — leave the setup screen
                    leaveState();
                    // leaveState hides the overview and clears the soft keys before the canvas
                    // switches state. Nothing is persisted for SCREEN_MAIN.
                    PenguinsCanvas.changeState(4, true);
                    break;
                }

                // Read before processInput so the comparisons below use the item that was
                // highlighted when the key arrived.
                Item selected = mainMenu.getSelectedItem();

                if (mainMenu.processInput()) {
                    // Item activated
                    if (selected == nextItem) {
                        // Next — commit changes and go on to game setup
                        leaveState();
                        PenguinsCanvas.setScreen(7);
                    } else if (selected == infoItem) {
                        // Open the message box
                        changeState(SCREEN_MESSAGE, false);
                    } else {
                        // One of the four slots
                        selectSlotItem(selected);
                    }
                } else if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) {
                    // OK key — activates the highlighted item
                    selectSlotItem(selected);
                } else {
                    // Left soft key depends on the highlighted row
                    if (selected == nextItem || selected == infoItem) {
                        PenguinsCanvas.setLeftCommand(0);
                    } else {
                        PenguinsCanvas.setLeftCommand(5);
                    }
                }
                break;
            }

            // --------------------------------------------------------
            //  SCREEN_MESSAGE — message box
            // --------------------------------------------------------
            case SCREEN_MESSAGE: {
                if (TextInputHandler.isKeyJustPressed(10)) {
                    // Back — return to main
                    changeState(SCREEN_MAIN, true);
                } else {
                    subMenu.processInput();
                }
                break;
            }

            // --------------------------------------------------------
            //  SCREEN_TYPE — choose slot type
            // --------------------------------------------------------
            case SCREEN_TYPE: {
                if (TextInputHandler.isKeyJustPressed(10)) {
                    // Back — return to main
                    changeState(SCREEN_MAIN, true);
                    return;
                }

                if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) {
                    // OK — confirm type choice and advance to next picker
                    switch (slotTypes[selectedSlot]) {
                        case SLOT_HUMAN:
                            // Named slot — pick a portrait
                            changeState(SCREEN_DATA, false);
                            break;
                        case SLOT_COMPUTER:
                            // Preset slot — pick from the wheel
                            changeState(SCREEN_WHEEL, false);
                            break;
                        case SLOT_EMPTY:
                            // Empty slot — no further choice needed
                            changeState(SCREEN_MAIN, true);
                            break;
                    }
                } else if (TextInputHandler.isKeyJustPressed(0)) {
                    // Left — cycle slot type backwards (wraps to max)
                    if (--slotTypes[selectedSlot] < 0) {
                        slotTypes[selectedSlot] = selectedSlot >= 2 ? SLOT_EMPTY : SLOT_COMPUTER;
                    }
                    updateSlotLabel(slotTypes[selectedSlot]);
                } else if (TextInputHandler.isKeyJustPressed(1)) {
                    // Right — cycle slot type forwards (wraps to 0)
                    if (++slotTypes[selectedSlot] > (selectedSlot >= 2 ? SLOT_EMPTY : SLOT_COMPUTER)) {
                        slotTypes[selectedSlot] = SLOT_HUMAN;
                    }
                    updateSlotLabel(slotTypes[selectedSlot]);
                } else {
                    optionMenu.processInput();
                }
                break;
            }

            // --------------------------------------------------------
            //  SCREEN_WHEEL — preset wheel picker
            // --------------------------------------------------------
            case SCREEN_WHEEL: {
                if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) {
                    // OK — wheel index 8 is locked unless unlocked in the game state
                    if (wheelIndex == 8 && !GameState.isFullMask()) {
                        PenguinsCanvas.showMessage(LocaleStrings.get(133), LocaleStrings.get(139));
                        return;
                    }
                    // changeState calls leaveState, which saves wheelIndex as this slot's preset
                    // index. OK is the only way out of this sub-screen.
                    changeState(SCREEN_MAIN, true);
                    return;
                }
                if (moveWheel()) {
                    // Wheel scrolled — update label and description
                    pendingName = wheelNames[wheelIndex];
                    refreshWheel();

                    if (wheelIndex == 8 && !GameState.isFullMask()) {
                        PenguinsCanvas.setLeftCommand(4);
                        return;
                    }
                    PenguinsCanvas.setLeftCommand(0);
                    return;
                }
                slotMenu.processInput();
                break;
            }

            // --------------------------------------------------------
            //  SCREEN_DATA — portrait wheel picker
            // --------------------------------------------------------
            case SCREEN_DATA: {
                if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) {
                    // OK — wheel index 8 locked behind a message
                    if (wheelIndex == 8 && !GameState.isFullMask()) {
                        PenguinsCanvas.showMessage(LocaleStrings.get(133), LocaleStrings.get(138));
                    } else {
                        // Leaving this sub-screen saves wheelIndex as the slot's portrait before
                        // name entry starts.
                        changeState(SCREEN_NAME, false);
                    }
                }

                if (moveWheel()) {
                    if (wheelIndex == 8 && !GameState.isFullMask()) {
                        PenguinsCanvas.setLeftCommand(4);
                        return;
                    }
                    PenguinsCanvas.setLeftCommand(0);
                    return;
                }
                break;
            }

            // --------------------------------------------------------
            //  SCREEN_NAME — text input editing mode
            // --------------------------------------------------------
            case SCREEN_NAME: {
                // Captured before update(), so the empty-name check uses the text as it was before
                // this frame's input.
                String currentText = TextInputHandler.getText();

                if (!TextInputHandler.update(GameCanvas.frameTime) && (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))) {
                    if (currentText.length() < 1) {
                        PenguinsCanvas.showMessage(LocaleStrings.get(26), LocaleStrings.get(27));
                    } else {
                        // The name is only stored into slotNames by leaveState during this
                        // changeState.
                        pendingName = TextInputHandler.getTextAndReset();
                        changeState(SCREEN_MAIN, true);
                    }
                    return;
                }

                // The left soft key switches to command 4 while the name is empty, and to 0 once
                // it has text.
                if (currentText.length() < 1) {
                    PenguinsCanvas.setLeftCommand(4);
                } else {
                    PenguinsCanvas.setLeftCommand(0);
                    return;
                }
                break;
            }
        }
    }

    // ------------------------------------------------------------------
    //  Helper methods
    // ------------------------------------------------------------------

    /**
     * Maps the selected menu item to the corresponding slot index and
     * advances to the appropriate sub-screen.
     *
     * @param selected the item the user activated
     */
    private void selectSlotItem(Item selected) {
        for (int i = 0; i < slots.length; i++) {
            if (selected == slots[i]) {
                selectedSlot = i;

                if (i == 0) {
                    // The first slot's type cannot change; go straight to the portrait picker
                    changeState(SCREEN_DATA, false);
                } else {
                    // Other slots go to the slot type picker
                    changeState(SCREEN_TYPE, false);
                }
            }
        }
    }

    /**
     * Moves the wheel selection left or right based on d-pad input.
     *
     * @return true if the wheel index changed
     */
    private boolean moveWheel() {
        if (TextInputHandler.isKeyJustPressed(0)) {
            // Adding 9 keeps the result in 0–8 when stepping left from 0: (9 + (0 - 1)) % 9 = 8.
            wheelIndex = (9 + (wheelIndex - 1)) % 9;
            return true;
        }
        if (TextInputHandler.isKeyJustPressed(1)) {
            wheelIndex = (wheelIndex + 1) % 9;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    /**
     * Draws the setup screen. Drawing differs per sub-screen.
     */
    public final void paint() {
        switch (state) {
            case SCREEN_MAIN:
                // Nothing extra to draw here
                return;

            case SCREEN_TYPE:
                // Slot-type option menu with left/right arrows
                PenguinsCanvas.canvasRenderer.paintArrows(GameCanvas.graphics, optionMenu);
                return;

            case SCREEN_WHEEL:
                // Title, wheel with arrows, then label and current name
                view.drawString(GameCanvas.graphics, LocaleStrings.get(142), GameCanvas.centerX, margin, 17);
                drawWheel(true);
                view.drawString(GameCanvas.graphics, LocaleStrings.get(30), labelX, textY, 20);
                view.drawString(GameCanvas.graphics, pendingName, valueX, textY, 24);
                break;

            case SCREEN_DATA:
                // Title and portrait wheel
                view.drawString(GameCanvas.graphics, LocaleStrings.get(140), GameCanvas.centerX, margin, 17);
                drawWheel(true);
                return;

            case SCREEN_NAME: {
                // Text input with pending character, blinking cursor and mode indicator
                view.drawString(GameCanvas.graphics, LocaleStrings.get(29), GameCanvas.centerX, margin, 17);
                drawWheel(false);

                int x = margin;
                int w = GameCanvas.screenWidth - margin * 2;
                int rowH = view.lineHeight + margin;
                int ry = textY;

                String text = TextInputHandler.getText();
                // Text starts at twice the margin. The pending character and cursor are placed
                // relative to the same x.
                view.drawString(GameCanvas.graphics, text, x << 1, ry, 20);
                // Trailing tracking is removed so the cursor sits right after the last glyph.
                // Clamped at 0 for empty text.
                int tw = Math.max(0, view.stringWidth(text) - view.tracking);

                if (null != TextInputHandler.getPendingChar()) {
                    view.drawString(GameCanvas.graphics, TextInputHandler.getPendingChar(), (x << 1) + tw, ry, 20);
                }

                // Blinking cursor
                tick = (int) (tick + GameCanvas.frameTime);
                if (tick > 500) {
                    tick -= 500;
                }
                if (tick < 250) {
                    view.drawString(GameCanvas.graphics, LocaleStrings.get(141), (x << 1) + tw, ry, 20);
                }

                // The input mode label is right-aligned at screenWidth - margin, one row below the
                // text.
                view.drawString(GameCanvas.graphics, TextInputHandler.MODE_LABELS[TextInputHandler.getCandidateIndex()], x + w, ry + rowH, 24);
                return;
            }
        }
    }

    /**
     * Draws a horizontal carousel of 9 portraits around the currently
     * selected one. Three portraits on each side of the centre.
     *
     * @param showArrows whether to show left/right navigation arrows
     */
    private void drawWheel(boolean showArrows) {
        // Centre portrait (selected)
        GameCanvas.graphics.drawImage(PenguinsCanvas.getPortrait(wheelIndex, true), GameCanvas.centerX, wheelY, 3);

        // Side positions use portrait 0's width for the centre portrait.
        int half = PenguinsCanvas.getPortrait(0, true).getWidth() / 2;

        // Navigation arrows
        if (showArrows) {
            // Anchor 10 is RIGHT|VCENTER and anchor 6 is LEFT|VCENTER, so the arrows sit just
            // outside the centre portrait and move with blinkPhase.
            GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(15), GameCanvas.centerX - half - PenguinsCanvas.blinkPhase, wheelY, 10);
            GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(16), GameCanvas.centerX + half + PenguinsCanvas.blinkPhase, wheelY, 6);
        }

        // Left side (3 portraits: -3, -2, -1 relative to centre)
        int spacing = (GameCanvas.centerX - half) / 4;
        int x = margin + spacing / 2;
        for (int i = -3; i <= -1; i++) {
            // The +9 keeps the index non-negative near 0. For wheelIndex 1 and i = -3: (1 - 3 + 9)
            // % 9 = 7.
            int idx = (wheelIndex + i + 9) % 9;
            GameCanvas.graphics.drawImage(PenguinsCanvas.getPortrait(idx, false), x, wheelY, 3);
            x += spacing;
        }

        // Right side (3 portraits: +3, +2, +1 relative to centre)
        x = GameCanvas.screenWidth - margin - spacing / 2;
        for (int i = 3; i >= 1; i--) {
            int idx = (wheelIndex + i + 9) % 9;
            GameCanvas.graphics.drawImage(PenguinsCanvas.getPortrait(idx, false), x, wheelY, 3);
            x -= spacing;
        }
    }

    /**
     * Rebuilds the description menu for the currently selected wheel entry.
     */
    private void refreshWheel() {
        slotMenu.clearItems();

        Item descItem = Item.fromImage(null, LocaleStrings.get(144));

        // Entry 8 shows four stars; all others show wheelIndex/3 + 1 stars
        int starCount = (wheelIndex == 8) ? 4 : (wheelIndex / 3 + 1);
        descItem.data = new Image[starCount];

        for (int i = 0; i < starCount; i++) {
            descItem.data[i] = PenguinsCanvas.getGuiImage(19);
        }

        slotMenu.addItem(descItem);
        // wheelKeys is indexed by wheel position and needs at least nine entries.
        slotMenu.addItem(Item.fromText(wheelKeys[wheelIndex]));
    }

    /**
     * Updates the slot-type option menu title and hint to match the
     * given slot type.
     *
     * @param slotType one of SLOT_HUMAN, SLOT_COMPUTER, or SLOT_EMPTY
     */
    private void updateSlotLabel(int slotType) {
        // optionLabels is indexed by slot type, so its order must follow the SLOT_* values 0–2.
        optionMenu.title = optionLabels[slotType];
        optionMenu.clearItems();

        String hint = null;
        switch (slotType) {
            case SLOT_HUMAN:
                hint = LocaleStrings.get(145);
                break;
            case SLOT_COMPUTER:
                hint = LocaleStrings.get(146);
                break;
            case SLOT_EMPTY:
                hint = LocaleStrings.get(148);
                break;
        }

        // An unknown slot type leaves hint null.
        optionMenu.addItem(Item.fromText(hint));
    }

    // ------------------------------------------------------------------
    //  State transitions
    // ------------------------------------------------------------------

    /**
     * Tears down the current sub-screen and enters a new one.
     *
     * @param newState one of the SCREEN_* constants
     * @param backward whether navigation direction is "back"
     */
    private void changeState(int newState, boolean backward) {
        // Set before leaveState so both hiding the old menu and showing the new one use the same
        // direction.
        ListRenderer.indentUnit = backward ? -1 : 1;
        // Must run before the new state loads its data. For example, WHEEL to MAIN saves
        // wheelIndex into slotIndexes before the overview labels read it.
        leaveState();

        switch (newState) {
            case SCREEN_MAIN: {
                // -------- Main overview: populate slot labels --------
                PenguinsCanvas.setCommands(0, 2);

                for (int i = 0; i < slots.length; i++) {
                    String slotType = null;
                    String slotName = null;
                    Image portrait = null;
                    // Slot numbers are shown starting at 1.
                    String index = String.valueOf(i + 1);

                    switch (slotTypes[i]) {
                        case SLOT_HUMAN:
                            slotType = LocaleStrings.get(134);
                            slotName = slotNames[i];
                            portrait = PenguinsCanvas.getPortrait(slotValues[i], false);
                            break;
                        case SLOT_COMPUTER:
                            slotType = LocaleStrings.get(136);
                            slotName = wheelNames[slotIndexes[i]];
                            // Preset slots reuse their preset index as the portrait index, so
                            // presets and portraits share the nine wheel images.
                            portrait = PenguinsCanvas.getPortrait(slotIndexes[i], false);
                            break;
                        case SLOT_EMPTY:
                            slotType = LocaleStrings.get(143);
                            slotName = LocaleStrings.get(137);
                            portrait = PenguinsCanvas.getGuiImage(17);
                            break;
                    }

                    // Row text built from the slot number and name
                    String[] args = {index, slotName};
                    slots[i].text = LocaleStrings.format(2, args);
                    slots[i].image = portrait;
                    slots[i].options[0] = slotType;
                }
                mainMenu.show();
                break;
            }

            case SCREEN_MESSAGE: {
                // -------- Message box --------
                subMenu = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(133), LocaleStrings.get(149), false);
                subMenu.show();
                PenguinsCanvas.setCommands(-1, 2);
                break;
            }

            case SCREEN_TYPE: {
                // -------- Slot type option menu --------
                updateSlotLabel(slotTypes[selectedSlot]);
                optionMenu.show();
                PenguinsCanvas.setCommands(0, -1);
                break;
            }

            case SCREEN_WHEEL: {
                // -------- Preset picker: resume previous wheel position --------
                wheelIndex = slotIndexes[selectedSlot];
                pendingName = wheelNames[slotIndexes[selectedSlot]];
                refreshWheel();
                slotMenu.show();
                PenguinsCanvas.setCommands(0, -1);
                break;
            }

            case SCREEN_DATA: {
                // -------- Portrait picker: resume previous selection --------
                wheelIndex = slotValues[selectedSlot];
                // Name entry starts from the slot's current name.
                pendingName = slotNames[selectedSlot];
                PenguinsCanvas.setCommands(0, -1);
                break;
            }

            case SCREEN_NAME: {
                // -------- Text entry: start input session --------
                TextInputHandler.startInput(pendingName, 10, 4, true);
                PenguinsCanvas.setCommands(0, 6);
                break;
            }
        }

        // Assigned only after leaveState, which switches on the state being left.
        state = newState;
    }

    /**
     * Tears down the current sub-screen, persisting the data entered so far.
     */
    private void leaveState() {
        switch (state) {
            case SCREEN_MAIN:
                mainMenu.hide();
                break;
            case SCREEN_MESSAGE:
                subMenu.hide();
                // A new message box is built each time this sub-screen is entered.
                subMenu = null;
                break;
            case SCREEN_TYPE:
                optionMenu.hide();
                break;
            case SCREEN_WHEEL:
                slotIndexes[selectedSlot] = wheelIndex;
                slotMenu.hide();
                break;
            case SCREEN_DATA:
                slotValues[selectedSlot] = wheelIndex;
                break;
            case SCREEN_NAME:
                slotNames[selectedSlot] = pendingName;
                break;
        }
        // Soft keys are cleared here. Each entered state sets its own afterwards.
        PenguinsCanvas.setCommands(-1, -1);
    }

}
