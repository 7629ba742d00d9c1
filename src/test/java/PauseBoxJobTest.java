import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** An interruption (another screen in front of the game, then the game again) shows the pause box; any key closes it. */
public class PauseBoxJobTest {
    @Test
    public void interruptionShowsThePauseBoxAndAKeyGoesBackToTheGame() throws Exception {
        Phone.toMenu();
        PauseJobTest.newGame();
        String before = PauseJobTest.game();
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        // Putting another screen in front hides the game canvas. Showing it again is the
        // interruption.
        display.setCurrent(new Form("a call"));
        // Gives the emulator time to deliver the hide and show.
        Thread.sleep(500);
        display.setCurrent(game);
        Thread.sleep(500);
        assertNotNull(Phone.get("PenguinsCanvas", "pauseBox"));
        Phone.press(Phone.FIRE); // closes the box, places no penguin
        assertNull(Phone.get("PenguinsCanvas", "pauseBox"));
        // The key went to the box, so the game is unchanged.
        assertEquals(before, PauseJobTest.game());
        Phone.press(Phone.FIRE); // the game takes keys again: our second penguin goes on the ice
        // Waits up to two seconds for the placement to show up in the game.
        for (int i = 0; i < 20 && before.equals(PauseJobTest.game()); i++) {
            Thread.sleep(100);
        }
        assertEquals(false, before.equals(PauseJobTest.game()));
    }
}
