import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quitting the tutorial midway: pause menu "Quit tutorial", its confirm, and back to the Play menu with no save. */
public class TutorialQuitJobTest {
    @Test
    public void quitTutorialMidwayLeavesNoSavedGame() throws Exception {
        TutorialJobTest.open();
        Phone.press(Phone.FIRE, 5); // some of the first pages
        Phone.press(Phone.SOFT2);
        assertEquals("PauseMenuScene", PauseJobTest.topName());
        // Three steps down from the top item of the pause menu reach Quit tutorial.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE); // Quit tutorial?
        // The pause menu now asks to confirm instead of quitting at once.
        assertEquals(4, ((Integer) Phone.get(PauseJobTest.top(), "state")).intValue());
        Phone.press(Phone.SOFT1);
        Phone.waitFor(4);
        // Confirming drops the game scene, so the tutorial cannot be continued.
        assertNull(Phone.get("PenguinsCanvas", "gameScene"));
        assertNull(Phone.type("GameEngine").getMethod("readSaveBytes").invoke(null)); // no Continue
    }
}
