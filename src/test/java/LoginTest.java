import javax.microedition.lcdui.*;

import org.junit.*;

import static org.junit.Assert.*;

public class LoginTest extends Harness {
    @BeforeClass
    public static void up() throws Exception {
        launch();
        account("10001").subscribed = true;
        account("10002").subscribed = true;
    }

    @Test
    public void successShowsFriendsWithNickFaceAndStatus() throws Exception {
        Peer alice = new Peer("10002", "pass2");
        ItemListCanvas list = loginToList("10001", "pass1");
        assertTrue(waitUntil(new Condition() { public boolean holds() { return names().indexOf("Alice") >= 0; } }));
        int[] pos = KQQMIDlet.timerManager.findPosition(10002L);
        assertEquals(10, KQQMIDlet.timerManager.getLevel(pos[0], pos[1]));
        assertEquals(12, KQQMIDlet.timerManager.getGroup(pos[0], pos[1]));
        alice.close();
    }
}
