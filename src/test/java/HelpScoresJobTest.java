import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Help: the floe legend, scrolled. Scores: high-score pages, Statistics and Achievements, each with its info. */
public class HelpScoresJobTest {
    /**
     * Reads an Integer field of a running game object as an int.
     */
    private static int intOf(Object o, String field) throws Exception {
        return ((Integer) Phone.get(o, field)).intValue();
    }

    @Test
    public void helpAndScoresShowTheirPagesAndInfos() throws Exception {
        Phone.toMenu();
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
        Phone.waitFor(8);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE}); // Floes: seven icons, each with its text
        Object legend = Phone.get(Phone.get("PenguinsCanvas", "helpScreen"), "subMenu");
        // Fourteen items: seven icons, each followed by its text.
        assertEquals(14, ((Vector) Phone.get(legend, "items")).size());
        Phone.press(Phone.DOWN);
        assertTrue(intOf(legend, "scrollOffset") > 0);
        // Two backs lead to the main menu (state 3).
        Phone.press(Phone.SOFT2, 2);
        Phone.waitFor(3);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        Object scores = Phone.get("PenguinsCanvas", "scoresScreen");
        Phone.press(Phone.FIRE); // high scores: 2 players, left goes round to 4, info
        Phone.press(Phone.LEFT);
        // Page index 2 is the page reached by wrapping left.
        assertEquals(2, intOf(scores, "pageIndex"));
        Phone.press(Phone.SOFT1);
        // State 4 is the info dialog for high scores.
        assertEquals(4, intOf(scores, "state"));
        Phone.press(Phone.SOFT2, 2);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}); // Statistics: fish per floe, info
        assertEquals(5, intOf(scores, "state"));
        Phone.press(Phone.SOFT2, 2);
        OptionsJobTest.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE}); // Achievements: the fish rank, info
        // The title must match the string with id 164.
        assertEquals(OptionsJobTest.call("LocaleStrings", "get", new Integer(164)),
                Phone.get(Phone.get(scores, "activeDialog"), "title"));
        OptionsJobTest.keys(new int[] {Phone.SOFT2, Phone.SOFT2, Phone.SOFT2});
        Phone.waitFor(3);
    }
}
