import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Declining the terms on the first start ends the MIDlet. */
public class FirstStartDeclineTest {
    @Test
    public void declineQuits() throws Exception {
        App.start();
        // Only the press is sent: the MIDlet ends before any frame could see a release; 255 is the
        // mode it ends in.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(App.RIGHT);
        App.waitUntil("the end", () -> !App.midlet().getClass().getName().equals("cMIDlet"));
        assertEquals(255, App.getInt("screenMode"));
    }
}
