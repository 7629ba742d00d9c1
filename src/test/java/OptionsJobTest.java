/*
 * Walks the options screen by key presses and reads each option back through the game's static
 * getters. It then exits, takes the SETTINGS record, and checks that loading it restores the
 * changes and that saving again writes the same bytes. The call and keys helpers here are shared
 * with the other job tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options from the main menu: each value changed with left/right, the help of one, then Exit and a new start. */
public class OptionsJobTest {
    /**
     * Invokes the first public method of the named game class that has this name and takes no
     * parameter (arg null) or one. The null target means only static methods work, and reflection
     * unwraps an Integer or Boolean for a primitive parameter. A name with no match runs off the
     * array with an ArrayIndexOutOfBoundsException.
     */
    static Object call(String type, String method, Object arg) throws Exception {
        java.lang.reflect.Method[] ms = Phone.type(type).getMethods();
        for (int i = 0; ; i++) {
            if (ms[i].getName().equals(method) && ms[i].getParameterTypes().length == (arg == null ? 0 : 1)) {
                return ms[i].invoke(null, arg == null ? new Object[0] : new Object[] {arg});
            }
        }
    }

    static void keys(int[] k) throws Exception {
        for (int i = 0; i < k.length; i++) Phone.press(k[i]);
    }

    /**
     * Joins the six option values into one string so that a whole state compares at once, as in
     * false1truetrue0true for the defaults.
     */
    private static String options() throws Exception {
        return "" + call("MenuScreen", "isOptionA", null) + call("MenuScreen", "getChoice", null)
                + call("MenuScreen", "isOptionC", null) + call("MenuScreen", "isOptionD", null)
                + call("SoundPlayer2", "getEffectiveVolume", null) + call("SoundPlayer2", "isVibrationEnabled", null);
    }

    private static byte[] settings() throws Exception {
        // Opened without create, so a missing SETTINGS store throws; the first record the
        // enumeration gives is the one taken.
        RecordStore rs = RecordStore.openRecordStore("SETTINGS", false);
        byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void optionsChangeShowTheirHelpAndAreKeptAfterExitAndANewStart() throws Exception {
        Phone.toMenu();
        call("MenuScreen", "reset", null); // the defaults, whatever the record store held
        call("SoundPlayer2", "setVibrationEnabled", Boolean.TRUE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        Object screen = Phone.get("PenguinsCanvas", "optionsScreen");
        assertEquals("no Next song outside a game", 6, ((Vector) Phone.get(Phone.get(screen, "menu"), "items")).size());
        assertEquals("false1truetrue0true", options());
        Phone.press(Phone.RIGHT); // sound on
        int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT};
        for (int i = 0; i < keys.length; i++) { // vibration off, comments on, speed fast, aim off, target list off
            Phone.press(Phone.DOWN);
            Phone.press(keys[i]);
        }
        Phone.press(Phone.SOFT1);
        Object popup = Phone.get(screen, "popup");
        Object text = ((Vector) Phone.get(popup, "items")).elementAt(0);
        String line = ((String[]) Phone.get(text, "options"))[0]; // the help of the target list, wrapped
        // Only the first wrapped line of the help is read, so it must be a prefix of localized
        // text 130.
        assertTrue(line, ((String) call("LocaleStrings", "get", new Integer(130))).startsWith(line));
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.SOFT2);
        Phone.waitFor(3);
        String changed = "true2falsefalse1false";
        assertEquals(changed, options());

        OptionsJobTest.keys(new int[] {Phone.UP, Phone.UP, Phone.FIRE}); // Exit, yes: destroyApp saves the SETTINGS record
        Phone.waitFor(19);
        Phone.press(Phone.SOFT1);
        byte[] saved = settings();
        // Overwrites the options in memory before loadAll, so matching values can only come from
        // the stored record.
        call("MenuScreen", "reset", null);
        call("SoundPlayer2", "setVolume", new Integer(0));
        call("SoundPlayer2", "setVibrationEnabled", Boolean.TRUE);
        call("PenguinsCanvas", "loadAll", null); // what a new start reads
        assertEquals(changed, options());
        call("PenguinsCanvas", "saveAll", null);
        assertArrayEquals("every part read back in the order written", saved, settings());
    }
}
