import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game setup: starting player, variant, random re-roll, custom floes up to 20, the on/off rule; Start; the game. */
public class GameSetupJobTest {
    /**
     * Adds up one row of the floe table: a random board's row must total 10, and the custom row 20
     * after one step up.
     */
    private static int sum(int[] row) {
        int s = 0;
        for (int i = 0; i < row.length; i++) s += row[i];
        return s;
    }

    @Test
    public void setupChoicesStartTheGameTheyDescribe() throws Exception {
        Phone.toMenu();
        try {
            // With no saved game, New game goes straight on without the state-5 confirm. A missing
            // store throws, and that is ignored here.
            RecordStore.deleteRecordStore("SAVE_GAME");
        } catch (Exception none) {
        }
        // These are the live static arrays of the running game, so the seats are set before the
        // setup screens read them.
        String[] names = (String[]) Phone.get("SlotScreen", "slotNames");
        int[] types = (int[]) Phone.get("SlotScreen", "slotTypes");
        names[0] = "Ann";
        names[2] = "Bo";
        types[1] = 1;
        types[2] = 0;
        types[3] = 2;
        OptionsJobTest.call("DiceGameScene", "resetState", null);
        int[][] table = (int[][]) Phone.get("DiceGameScene", "scoreTable");
        // Row 6 holds the custom floe counts: 19 on index 1 and zero elsewhere. One step right
        // makes 20; the next must be refused.
        for (int i = 0; i < 7; i++) table[6][i] = i == 1 ? 19 : 0;
        // Read before the setup, because the on/off rule below flips it. The game must then hold
        // the opposite value.
        boolean strict = ((Boolean) OptionsJobTest.call("DiceGameScene", "isStrict", null)).booleanValue();
        Phone.press(Phone.FIRE); // Play, New game, Next
        Phone.press(Phone.FIRE);
        Phone.waitFor(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);

        Phone.press(Phone.DOWN); // first player: 1. Ann
        Phone.press(Phone.RIGHT);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE}); // variant 1 (left/right open the variant and board pickers)
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.RIGHT, Phone.LEFT}); // board: random, re-rolled with the right soft key
        int[] roll = (int[]) table[7].clone();
        // A re-roll can give the same layout again, so up to five tries are allowed before the
        // change is asserted.
        for (int i = 0; i < 5 && java.util.Arrays.equals(roll, table[7]); i++) Phone.press(Phone.SOFT2);
        assertTrue(!java.util.Arrays.equals(roll, table[7]) && sum(table[7]) == 10);
        OptionsJobTest.keys(new int[] {Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE}); // custom: 19 + 1, then nothing more
        assertEquals(20, table[6][1]);
        assertEquals(20, sum(table[6]));
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE}); // the on/off rule
        Phone.waitFor(10);

        Object game = Phone.get(Phone.get("PenguinsCanvas", "gameScene"), "level");
        Object[] players = (Object[]) Phone.get(game, "players");
        // Expects mode 1, the flipped rule, index 0 moving first, then type ids 0 and 1 for the
        // first two players.
        assertEquals("1" + !strict + "0 01", "" + Phone.get(game, "mode") + Phone.get(game, "strict")
                + Phone.get(game, "currentIndex") + " " + Phone.get(players[0], "typeId") + Phone.get(players[1], "typeId"));
        Thread.sleep(1500);
        Phone.press(Phone.SOFT1); // "Ann goes first"; she places a penguin, the computer its own
        Phone.press(Phone.FIRE);
        Object[] annSlots = (Object[]) Phone.get(players[0], "slots"), computerSlots = (Object[]) Phone.get(players[1], "slots");
        // Waits up to ten seconds for the computer's placement.
        for (int i = 0; i < 100 && computerSlots[0] == null; i++) Thread.sleep(100);
        assertNotNull(annSlots[0]);
        assertNotNull(computerSlots[0]);
        OptionsJobTest.keys(new int[] {Phone.SOFT1, Phone.SOFT2, Phone.SOFT1}); // "Bo's turn"; the pause menu's Options hold Next song
        Object options = Phone.get(Phone.get("PenguinsCanvas", "optionsScreen"), "menu");
        // Seven items here, one more than the six outside a game.
        assertEquals(7, ((Vector) Phone.get(options, "items")).size());
        assertEquals(10, Phone.state());
    }
}
