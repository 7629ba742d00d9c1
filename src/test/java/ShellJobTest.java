/*
 * Drives one running game through the Phone helper from start-up to the main menu, then checks the
 * menu's items, the game font, and the About, More and Exit entries. The test methods run in name
 * order and share that one session. Each menu test therefore assumes the focus starts on the top
 * item, and any test that moves it presses UP the same number of times before it ends. Exit's test
 * sorts last because it quits the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start of the game up to the main menu, and the main menu's About, More and Exit (one game, Exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobTest {
    /**
     * Positions counted from the top of the seven-item main menu. select presses DOWN this many
     * times, so EXIT is the last item.
     */
    private static final int ABOUT = 4, MORE = 5, EXIT = 6;

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        // Runs once for the whole class, so every test sees the screen, focus and game state the
        // previous test left behind.
        Phone.toMenu();
    }

    /** Moves the main menu's focus from the top to the item given and selects it. */
    private static void select(int item) throws Exception {
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_mainMenuHoldsMoreGames() throws Exception {
        Object menu = Phone.get("PenguinsCanvas", "mainMenu");
        assertEquals(7, ((java.util.Vector) Phone.get(menu, "items")).size());
        assertNotNull(Phone.get("GameCanvas", "moreButton"));
    }

    /** The game's font with a style code (as wrapText writes them), and wrapped narrower than a letter. */
    @Test(timeout = 20000)
    public void a_textWithAStyleCodeOrAWideLetterIsMeasuredDrawnAndWrapped() throws Exception {
        Object font = Phone.get("PenguinsCanvas", "bitmapFont");
        Class type = font.getClass();
        java.lang.reflect.Method width = type.getMethod("stringWidth", String.class);
        // A section sign followed by a digit is a style code that takes no width, so a text that
        // starts with one must measure the same as plain "ab".
        assertEquals(width.invoke(font, "ab"), width.invoke(font, "\u00a71ab"));
        type.getMethod("drawString", Graphics.class, String.class, int.class, int.class, int.class)
                .invoke(font, Image.createImage(20, 20).getGraphics(), "\u00a71ab", 0, 0, 20);
        // With a width of one, narrower than any letter, wrapping still has to end, putting each
        // letter on its own line. The timeout fails the test if it never returns.
        assertEquals("[a, b]", type.getMethod("wrapText", String.class, int.class).invoke(font, "ab", 1).toString());
    }

    @Test
    public void b_aboutShowsTheWebInfoAndGoesBack() throws Exception {
        select(ABOUT);
        Phone.waitFor(9);
        Phone.press(Phone.SOFT1);
        Object box = Phone.get("PenguinsCanvas", "activeDialog");
        assertEquals("Mobile web", Phone.get(box, "title"));
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.SOFT2);
        Phone.waitFor(3);
        // Moves the focus back up to the top item, which select in the next test relies on.
        Phone.press(Phone.UP, ABOUT);
    }

    @Test
    public void c_moreGamesListsTheEntryAndGoesBack() throws Exception {
        select(MORE);
        Object more = Phone.get(Phone.get("HeyFish", "canvas"), "menu");
        assertTrue(((Boolean) Phone.get(more, "visible")).booleanValue());
        Phone.press(Phone.SOFT2);
        assertFalse(((Boolean) Phone.get(more, "visible")).booleanValue());
        assertEquals(3, Phone.state());
        // Restores the top focus after More, as in About's test.
        Phone.press(Phone.UP, MORE);
    }

    @Test
    public void d_exitAsksThenQuitsAndSavesTheSettings() throws Exception {
        select(EXIT);
        Phone.waitFor(19);
        Phone.press(Phone.SOFT2);
        Phone.waitFor(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(19);
        Phone.press(Phone.SOFT1);
        assertTrue(((Boolean) Phone.get("GameCanvas", "platformRequested")).booleanValue());
        // Opening with create set to false throws if the store does not exist, so this line is the
        // check that Exit wrote the settings.
        RecordStore.openRecordStore("SETTINGS", false).closeRecordStore();
    }
}
