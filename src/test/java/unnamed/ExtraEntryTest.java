/*
 * Chooses the menu's last entry, index 5, and checks that it asks the platform to open one link,
 * then destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class ExtraEntryTest {
    @Test
    public void theExtraEntryOpensItsLinkAndExits() {
        Emulator.startToMenu(null);
        Emulator.openMenu();
        Emulator.choose(5);
        Emulator.waitFor("the MIDlet is destroyed", () -> Emulator.destroyed, 3000);
        assertEquals(Collections.singletonList("http://localhost/more"), Emulator.requests);
    }
}
