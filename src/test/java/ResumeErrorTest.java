import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Continue with a save that cannot be read back goes to the main menu instead of a broken game. */
public class ResumeErrorTest {
    @Test
    public void unreadableSaveSendsContinueBackToTheMainMenu() throws Exception {
        Phone.toMenu();
        // Three bytes under SAVE_GAME make a save that exists but cannot be read back as a game.
        Phone.type("RecordStoreHelper").getMethod("saveRecord", String.class, byte[].class)
                .invoke(null, "SAVE_GAME", new byte[] {8, 8, 1});
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.FIRE); // Continue
        Phone.waitFor(3);
        // No game scene means Continue fell back to the main menu instead of starting from the
        // broken save.
        assertNull(Phone.get("PenguinsCanvas", "gameScene"));
    }
}
