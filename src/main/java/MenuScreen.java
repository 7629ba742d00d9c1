/*
 * Drives the options menu, a list of seven items built from localized strings. enter loads each
 * item's level from the sound settings and the static option flags, then shows the list.
 * handleInput works in state 0 (the list) and state 1 (an info popup for the selected item);
 * changeState hides whatever the current state shows before it shows the new one. Volume, the
 * item2 action and vibration take effect as soon as they change, while the other four items are
 * copied into the static flags only when the menu is left. The flags, the sound settings and
 * savedValue are written and read in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MenuScreen {
    private final Menu menu;
    /**
     * -1 until the first changeState, so the first clearState hides nothing.
     */
    private int state = -1;

    /**
     * Only set by loadState and reset here; getValue returns it.
     */
    private static int savedValue = 0;
    private static boolean optionA;
    private static boolean optionB;
    private static boolean optionC;
    private static boolean optionD;

    private static boolean exitRequested = false;

    private static Item item1;
    private static Item item2;
    private static Item item3;
    private static Item item4;
    private static Item item5;
    private static Item item6;
    private static Item item7;
    private Menu popup;

    public MenuScreen(Viewer viewer) {
        String[] speeds = LocaleStrings.getArray(98);
        String[] volumes = LocaleStrings.getArray(99);
        // In sound mode 2 the volume choices shrink to two entries.
        if (SoundPlayer2.getMode() == 2) {
            volumes = new String[] {volumes[0], LocaleStrings.getArray(93)[0]};
        }
        item1 = Item.fromOptions(LocaleStrings.get(115), volumes);
        item2 = Item.fromImage(null, LocaleStrings.get(117));
        item3 = Item.fromOptions(LocaleStrings.get(118), LocaleStrings.getArray(93));
        item4 = Item.fromOptions(LocaleStrings.get(119), LocaleStrings.getArray(93));
        item5 = Item.fromOptions(LocaleStrings.get(120), speeds);
        item6 = Item.fromOptions(LocaleStrings.get(121), LocaleStrings.getArray(93));
        item7 = Item.fromOptions(LocaleStrings.get(122), LocaleStrings.getArray(93));
        menu = new Menu(null, GameCanvas.centerX, GameCanvas.centerY, 
                3, viewer);
        menu.spacing = 4;
        menu.addItem(item1);
        menu.addItem(item2);
        menu.addItem(item3);
        menu.addItem(item4);
        menu.addItem(item5);
        menu.addItem(item6);
        menu.addItem(item7);
    }

    public static boolean isExitRequested() {
        return MenuScreen.exitRequested;
    }

    public final void enter() {
        MenuScreen.exitRequested = false;
        // item2 is removed first so it is never listed twice, and it is put back at position 1
        // only when the canvas screen state is 10.
        menu.removeItem(item2);
        if (PenguinsCanvas.screenState == 10) {
            menu.insertItem(item2, 1);
        }

        // Update options
        item1.level = SoundPlayer2.getEffectiveVolume();
        // For each on/off item, level 0 means the flag is true and level 1 means false.
        item3.level = SoundPlayer2.isVibrationEnabled() ? 0 : 1;
        item4.level = MenuScreen.optionA ? 0 : 1;
        item5.level = MenuScreen.optionB ? 0 : 1;
        item6.level = MenuScreen.optionC ? 0 : 1;
        item7.level = MenuScreen.optionD ? 0 : 1;
        changeState(0, false);
    }

    /**
     * The ex flag sets the list indent unit to -1 when returning from the popup and to 1
     * otherwise.
     */
    private void changeState(int newState, boolean ex) {
        ListRenderer.indentUnit = ex ? -1 : 1;
        clearState();
        switch (newState) {
            case 0: // Show options
                menu.show();
                PenguinsCanvas.setCommands(4, 2);
                break;
            case 1: // Show item info
                String description;
                // item2 and item7 both fall through to the last description.
                if (menu.getSelectedItem() == MenuScreen.item1) {
                    description = LocaleStrings.get(124);
                } else if (menu.getSelectedItem() == MenuScreen.item3) {
                    description = LocaleStrings.get(126);
                } else if (menu.getSelectedItem() == MenuScreen.item4) {
                    description = LocaleStrings.get(127);
                } else if (menu.getSelectedItem() == MenuScreen.item5) {
                    description = LocaleStrings.get(128);
                } else if (menu.getSelectedItem() == MenuScreen.item6) {
                    description = LocaleStrings.get(129);
                } else {
                    description = LocaleStrings.get(130);
                }
                popup = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(131), description, false);
                popup.show();
                PenguinsCanvas.setCommands(-1, 2);
                break;
        }
        state = newState;
    }

    private void clearState() {
        switch (state) {
            case 0: // Hide options
                menu.hide();
                break;

            case 1: // Hide item info
                popup.hide();
                popup = null;
                break;
        }
    }

    public final void exit() {
        menu.hide();
        updateChoices();
    }

    /**
     * Key 10 saves the flags and requests exit; otherwise input goes to the menu, key 9 opens the
     * info popup, and when nothing else applies the left command is set by the selected item's
     * type.
     */
    public final void handleInput() {
        switch (state) {
            case 0: // Control options
                // The item is read before processInput so the change is applied to the item that
                // was selected when the key was pressed.
                Item selected = menu.getSelectedItem();
                // clearState hides the list here, and exitRequested is left for the caller to poll
                // through isExitRequested.
                if (TextInputHandler.isKeyJustPressed(10)) {
                    clearState();
                    updateChoices();
                    MenuScreen.exitRequested = true;
                    return;
                } else if (menu.processInput()) {
                    // Apply changes immediately
                    if (selected == MenuScreen.item1) {
                        // Volume and vibration are pushed to the sound player at once; items 4 to
                        // 7 only change level until updateChoices runs.
                        SoundPlayer2.setVolume(selected.level);
                    } else if (selected == MenuScreen.item2) {
                        SoundPlayer2.playNext();
                    } else if (selected == MenuScreen.item3) {
                        SoundPlayer2.setVibrationEnabled(selected.level == 0);
                    }
                } else if (TextInputHandler.isKeyJustPressed(9)) {
                    changeState(1, false);
                } else if (selected.type == 0) {
                    PenguinsCanvas.setLeftCommand(0);
                } else {
                    PenguinsCanvas.setLeftCommand(4);
                }
                break;

            case 1: // Control item info
                if (TextInputHandler.isKeyJustPressed(10)) {
                    changeState(0, true);
                } else {
                    popup.processInput();
                }
                break;
        }
    }

    public static int getValue() {
        return savedValue;
    }

    public static boolean isOptionA() {
        return optionA;
    }
    
    /**
     * Maps optionB to 1 when true and 2 when false.
     */
    public static int getChoice() {
        return optionB ? 1 : 2;
    }

    public static boolean isOptionC() {
        return optionC;
    }

    public static boolean isOptionD() {
        return optionD;
    }

    /**
     * Copies levels back into the flags, so flags left in MenuScreen track the menu only after
     * exit or key 10.
     */
    private static void updateChoices() {
        optionA = item4.level == 0;
        optionB = item5.level == 0;
        optionC = item6.level == 0;
        optionD = item7.level == 0;
    }

    /**
     * Reads in exactly the order saveState writes: four flags, volume byte, savedValue byte,
     * vibration flag.
     */
    public static void loadState(DataInputStream d) throws IOException {
        MenuScreen.optionA = d.readBoolean();
        MenuScreen.optionB = d.readBoolean();
        MenuScreen.optionC = d.readBoolean();
        MenuScreen.optionD = d.readBoolean();
        SoundPlayer2.setVolume(d.readByte());
        savedValue = d.readByte();
        SoundPlayer2.setVibrationEnabled(d.readBoolean());
    }

    public static void saveState(DataOutputStream d) throws IOException {
        d.writeBoolean(MenuScreen.optionA);
        d.writeBoolean(MenuScreen.optionB);
        d.writeBoolean(MenuScreen.optionC);
        d.writeBoolean(MenuScreen.optionD);
        d.writeByte(SoundPlayer2.getEffectiveVolume());
        d.writeByte(savedValue);
        d.writeBoolean(SoundPlayer2.isVibrationEnabled());
    }

    /**
     * Default settings: optionA off, optionB to optionD on, savedValue 0; sound settings are left
     * as they are.
     */
    public static void reset() {
        savedValue = 0;
        optionA = false;
        optionB = true;
        optionC = true;
        optionD = true;
    }
}
