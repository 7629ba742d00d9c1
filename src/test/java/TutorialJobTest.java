import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The tutorial from the Play menu: its scripted pages and computer moves, to its end and back to the Play menu. */
public class TutorialJobTest {
    /** From the start of the game to the tutorial's first page. */
    static void open() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.DOWN); // Tutorial
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
    }

    @Test
    public void tutorialRunsItsScriptToTheEnd() throws Exception {
        open();
        int step = 0, computerFloes = 0, ourFloes = 0;
        // Keeps pressing while the state stays the one open() waited for. The 150 presses cap a
        // script that stalls.
        for (int i = 0; i < 150 && Phone.state() == 10; i++) {
            Object engine = Phone.get("PenguinsCanvas", "gameScene");
            // The game scene is gone once the tutorial ends, so there may be nothing to read.
            Object[] screens = engine == null ? new Object[0] : ((Vector) Phone.get(engine, "screenStack")).toArray();
            for (int j = 0; j < screens.length; j++) {
                if (screens[j].getClass().getName().equals("StateScene")) {
                    // Read before each press, so after the loop these hold the last page seen in
                    // the tutorial.
                    step = ((Integer) Phone.get(screens[j], "step")).intValue();
                    computerFloes = ((Integer) Phone.get(Phone.get(screens[j], "computer"), "placedCount")).intValue();
                    ourFloes = ((Integer) Phone.get(Phone.get(screens[j], "human"), "placedCount")).intValue();
                }
            }
            Phone.press(Phone.FIRE); // next page, place, pick a penguin, jump
        }
        // Lets the last press take the game back to the Play menu before the checks.
        Phone.waitFor(4);
        assertEquals(38, step); // the script's last page was reached
        assertEquals(8, computerFloes); // four placements and four moves of the computer
        assertEquals(8, ourFloes);
    }
}
