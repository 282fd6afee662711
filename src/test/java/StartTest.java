import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game boots on the phone and a user reaches the main menu through splash, title and sound prompt. */
public class StartTest {
    @Test
    public void bootsThroughSplashAndSoundPromptToMainMenu() throws Exception {
        Phone.boot();
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        assertTrue("title and sound prompt", Phone.waitFor("appState", 2, 10000));
        Phone.toMainMenu(true);
        assertEquals(0, Phone.num("GameCanvas", "screenId"));
        assertEquals(7, Phone.num("GameCanvas", "appState"));
        assertTrue("sound switched on at the prompt", ((Boolean) Phone.get("GameCanvas", "isBackPressed")).booleanValue());
    }
}
