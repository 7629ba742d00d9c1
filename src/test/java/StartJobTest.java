import static org.junit.Assert.assertEquals;
import org.junit.Test;
public class StartJobTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.toMenu();
        assertEquals(3, Phone.state());
    }
}
