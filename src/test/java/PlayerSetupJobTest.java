import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game over a saved game (the confirm), then the four seats, with an empty name and the locked ninth penguin. */
public class PlayerSetupJobTest {
    /**
     * Key codes: -8 is backspace and 53 is the '5' character.
     */
    private static final int BACKSPACE = -8, KEY5 = 53;

    private static String dialogTitle() throws Exception {
        return (String) Phone.get(Phone.get("PenguinsCanvas", "activeDialog"), "title");
    }

    private static String text(int id) throws Exception {
        return (String) OptionsJobTest.call("LocaleStrings", "get", new Integer(id));
    }

    @Test
    public void seatsAreSetAsHumanComputerOrNobody() throws Exception {
        Phone.toMenu();
        // One record of a single zero byte, so a saved game exists and New game asks to confirm.
        RecordStore rs = RecordStore.openRecordStore("SAVE_GAME", true);
        rs.addRecord(new byte[1], 0, 1);
        rs.closeRecordStore();
        String[] names = (String[]) Phone.get("SlotScreen", "slotNames");
        int[] types = (int[]) Phone.get("SlotScreen", "slotTypes"),
                indexes = (int[]) Phone.get("SlotScreen", "slotIndexes");
        names[0] = "Ann";
        names[2] = "Bo";
        types[1] = 1;
        types[2] = types[3] = 2;
        // The second seat starts on portrait 0.
        indexes[1] = 0;
        OptionsJobTest.keys(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE}); // Play: Continue, New game, Tutorial
        Phone.waitFor(5); // "saved game will be lost"
        // The first confirm is declined, back to the Play menu (state 4). The second is accepted
        // with the left soft key.
        Phone.press(Phone.SOFT2);
        Phone.waitFor(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(6);

        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, BACKSPACE, BACKSPACE, BACKSPACE, Phone.SOFT1}); // seat 1: portrait, then the name, emptied
        // Id 26 is the dialog shown for an empty name.
        assertEquals(text(26), dialogTitle());
        Phone.press(Phone.SOFT1);
        Phone.press(KEY5);
        Thread.sleep(1200);
        Phone.press(Phone.STAR); // to 123, then star goes on past the modes to its own digits
        Thread.sleep(1200);
        Phone.press(Phone.STAR, 4);
        Thread.sleep(1200);
        Phone.press(Phone.STAR); // a mode change still pending when the name is taken
        Phone.press(Phone.SOFT1);
        assertEquals("J0", names[0]);

        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE}); // seat 2: computer; the ninth is locked
        assertEquals(text(133), dialogTitle());
        OptionsJobTest.keys(new int[] {Phone.SOFT1, Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        // After the locked portrait is refused, two steps right end on index 1.
        assertEquals(1, indexes[1]);

        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.SOFT1}); // seat 3: nobody to human, keeping the name
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE}); // seat 4: nobody to computer
        // Human is 0 and computer is 1: seats one and three human, two and four computer.
        assertEquals("0101", "" + types[0] + types[1] + types[2] + types[3]);

        OptionsJobTest.keys(new int[] {Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE}); // Next; seat 4 starts; back, seat 4 to nobody, Next
        Phone.waitFor(7);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.LEFT, Phone.SOFT2});
        Phone.waitFor(6);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE});
        Phone.waitFor(7);
        // Setting the chosen starting seat to nobody resets the first player to -1.
        assertEquals(-1, OptionsJobTest.call("DiceGameScene", "getFirstPlayer", null));
    }
}
