/*
 * Runs the app's jobs as one long session against a single headless instance, with each test
 * method as a step that presses keys through App and asserts screen ids, field values and record
 * store contents. The methods run in name order and share all state. Each one starts where the
 * previous one stopped, on the main menu (-10) or on the first profile's menu (50), and later
 * steps rely on records written earlier: the profiles in records 2 and 3 and the saved partner in
 * record 5. A failure in one step can therefore leave the app where the following steps cannot
 * find their screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job of the app, run in order from its first start in the headless host, as a user presses
 * the keys. Screen ids are CardStack's screenId.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Runs once for the class; App.start returns at once if the app is already running, so other
     * test classes can share the instance.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        App.start();
    }

    @Test
    public void j01_firstStartAsksTermsAndSoundAndALaterStartGoesToTheIntro() throws Exception {
        // A fresh record store means a first start; throughFirstStart accepts the terms and
        // answers the sound question with LEFT.
        assertTrue((Boolean) App.get("firstLaunch"));
        App.throughFirstStart(App.LEFT);
        // The first start leaves 34 records. Record 1 holds the two flags, and the first follows
        // the sound answer, as j11 shows when it turns it to false.
        assertEquals(34, App.recordCount());
        assertEquals("true|false", App.record(1));
        // a later start: the app starts up again and reads its setting back from record 1
        App.set("firstLaunch", Boolean.TRUE);
        App.set("musicOn", Boolean.FALSE);
        // Mode 1 makes the app start up again, and waiting for -1 catches the splash. Forcing
        // firstLaunch and musicOn beforehand lets the asserts below see that the restart replaced
        // both.
        App.set("screenMode", Integer.valueOf(1));
        App.waitUntil("the splash", () -> App.getInt("screenMode") == -1);
        // Screen 22 comes straight after the splash, with no terms or sound question, because
        // record 1 marks the first start as done.
        App.waitScreen(22);
        assertFalse((Boolean) App.get("firstLaunch"));
        assertTrue((Boolean) App.get("musicOn"));
        App.pressTo(App.LEFT, -10);
    }

    @Test
    public void j02_mainMenuOpensHelpAndAboutAndBackRestoresTheFocus() throws Exception {
        // Focus starts on item 0; three DOWN presses and one UP go 0, 1, 2, 3, 2.
        assertEquals(0, App.activeIndex());
        App.press(App.DOWN);
        App.press(App.DOWN);
        App.press(App.DOWN);
        App.press(App.UP);
        assertEquals(2, App.activeIndex());
        // Item 2 opens help on screen 11, with its text block as item 0 and its bounds at top 0
        // before any scrolling.
        App.pressTo(App.LEFT, 11);
        assertTrue(App.lines(App.item(0)), App.lines(App.item(0)).contains("Keep up to three profiles."));
        Object bounds = App.field(App.current(), "bounds");
        assertEquals(0, App.field(bounds, "top"));
        App.press(App.DOWN); // held down, the text may scroll on by more lines of 11 pixels
        int top = (Integer) App.field(bounds, "top");
        assertTrue(top < 0 && top % 11 == 0);
        // Back from help, and later from about on screen 12, the main menu returns focus to the
        // item that opened them: 2, then 3.
        App.pressTo(App.RIGHT, -10);
        assertEquals(2, App.activeIndex());
        App.press(App.DOWN);
        App.pressTo(App.LEFT, 12);
        assertTrue(App.lines(App.item(0)).contains("Version 1.0"));
        App.pressTo(App.RIGHT, -10);
        assertEquals(3, App.activeIndex());
        // the last label slides in by its left edge, 70, and once left it slides back and stops drawing
        Object last = App.item(4);
        App.press(App.DOWN);
        // The check also needs screenMode 0, the only mode in which App.screen reports the current
        // screen rather than an overlay.
        App.waitUntil("the label slid in", () -> App.getInt("screenMode") == 0 && (Integer) App.field(last, "scrollOffset") == 70);
        App.press(App.UP);
        App.waitUntil("the label stopped", () -> (Long) App.field(last, "scrollStart") == 0L);
    }

    @Test
    public void j03_profilesTakeANewProfileAndRefuseBadEntries() throws Exception {
        App.menuTo(0);
        // Profiles screen 14 has one slot per profile. On the empty slot, LEFT leads through 174
        // to name entry on 55, and LEFT with no name shows overlay 155 and then returns to 55.
        App.pressTo(App.LEFT, 14);
        assertEquals("Empty", App.text(0));
        App.pressTo(App.LEFT, 174);
        App.pressTo(App.LEFT, 55);
        App.pressTo(App.LEFT, 155); // no name
        App.pressTo(App.LEFT, 55);
        // Keys 2, 3 and 2 are each single taps on a key different from the one before, giving a,
        // d, a.
        App.typeDigits("232");
        assertEquals("ada", App.text(0));
        App.pressTo(App.LEFT, 56);
        // Dates are eight digits of day, month and year: 31041990 is 31.04.1990, which is refused,
        // and 15061990 is 15.06.1990.
        App.typeDigits("31041990");
        App.pressTo(App.LEFT, 155); // 31 April
        App.pressTo(App.LEFT, 56);
        App.typeDigits("15061990");
        App.pressTo(App.LEFT, 57); // through the sun-sign animation
        // Sign indices count from Aries at 0, so Gemini is 2; j05 shows Pisces as the last one, at
        // 11.
        assertEquals(2, App.getInt("userSign")); // Gemini
        App.pressTo(App.LEFT, 156); // no time
        App.pressTo(App.LEFT, 57);
        // Four digits, hours then minutes.
        App.typeDigits("0630");
        App.pressTo(App.LEFT, 77); // through the ascendant animation
        assertEquals(2, App.getInt("userAscendant")); // 5:30 standard time: the ascendant is the sun sign
        String profile = App.lines(App.item(1));
        assertTrue(profile, profile.contains("ada") && profile.contains("Gemini") && profile.contains("15.06.1990")
                && profile.contains("06:30"));
        // The profile record stores name, date and time as three strings.
        assertEquals("ada|15.06.1990|06:30", App.record(2));
        App.pressTo(App.RIGHT, 50);
        App.pressTo(App.RIGHT, -10);
        // a second profile may not take a name already used
        App.pressTo(App.LEFT, 14);
        assertEquals("ada", App.text(0));
        // The second profile goes in slot 1, below ada.
        App.press(App.DOWN);
        App.pressTo(App.LEFT, 174);
        App.pressTo(App.LEFT, 55);
        App.typeDigits("232");
        App.pressTo(App.LEFT, 155);
        // The name clash shows overlay 155, whose first item states the problem. Back on 55, three
        // CURSOR_LEFT presses remove the three letters of ada, and 4, 2, 4 give g, a, g.
        assertTrue(App.lines(((Object[]) App.field(App.get("overlay"), "items"))[0]).contains("already used"));
        App.pressTo(App.LEFT, 55);
        App.press(App.CURSOR_LEFT);
        App.press(App.CURSOR_LEFT);
        App.press(App.CURSOR_LEFT);
        App.typeDigits("424");
        assertEquals("gag", App.text(0));
        App.pressTo(App.LEFT, 56);
        App.typeDigits("01011970");
        App.pressTo(App.LEFT, 57);
        App.typeDigits("2330");
        App.pressTo(App.LEFT, 77);
        // The second profile lands in record 3.
        assertEquals("gag|01.01.1970|23:30", App.record(3));
        App.pressTo(App.RIGHT, 50);
        App.pressTo(App.RIGHT, -10);
    }

    /** From the main menu to the profile menu of the first profile. */
    private static void openFirstProfile() throws Exception {
        App.menuTo(0);
        App.pressTo(App.LEFT, 14);
        // LEFT on the filled slot 0 opens its profile menu, 50, instead of name entry.
        App.pressTo(App.LEFT, 50);
    }

    @Test
    public void j04_myProfileShowsTheProfileAndTheOwnSign() throws Exception {
        openFirstProfile();
        // Item 2 of the profile menu shows the profile on 77; LEFT there opens the description of
        // the profile's own sign on 73.
        App.menuTo(2);
        App.pressTo(App.LEFT, 77);
        assertTrue(App.lines(App.item(1)).contains("ada"));
        App.pressTo(App.LEFT, 73);
        assertTrue(App.lines(App.item(1)), App.lines(App.item(1)).contains("Curious and witty"));
        App.pressTo(App.RIGHT, 77);
        App.pressTo(App.RIGHT, 50);
    }

    @Test
    public void j05_starSignsOpenEachDescription() throws Exception {
        // Item 1 lists the twelve signs on 72, with Pisces last at index 11; item 4 opens Leo's
        // description.
        App.menuTo(1);
        App.pressTo(App.LEFT, 72);
        assertEquals("Pisces", App.text(11));
        App.menuTo(4);
        App.pressTo(App.LEFT, 73);
        assertTrue(App.lines(App.item(1)), App.lines(App.item(1)).startsWith("Leo"));
        App.pressTo(App.RIGHT, 72);
        App.pressTo(App.RIGHT, 50);
    }

    /** Partner test from the profile menu up to the partner's birth time. */
    private static void partnerDate(String date) throws Exception {
        App.menuTo(0);
        // Item 0 of the profile menu starts the partner test: 174, then date entry on 52, then
        // time entry on 53 once the date is accepted.
        App.pressTo(App.LEFT, 174);
        App.pressTo(App.LEFT, 52);
        App.typeDigits(date);
        App.pressTo(App.LEFT, 53); // through the sun-sign animation
    }

    @Test
    public void j06_partnerTestWithATimeScoresSunSignsAndAscendants() throws Exception {
        partnerDate("01081985");
        // 01.08.1985 falls under Leo, index 4.
        assertEquals(4, App.getInt("partnerSunSign")); // Leo
        assertEquals(2, App.getInt("compatScore")); // Gemini and Leo: fire with air
        App.typeDigits("1200");
        // Screen 172 follows the time, before the result.
        App.pressTo(App.LEFT, 172); // through the ascendant animation
        assertEquals(7, App.getInt("partnerAscendant")); // 11:00 standard time: Scorpio
        assertEquals(1, App.getInt("ascendantScore"));
        App.pressTo(App.LEFT, 70); // through the compatibility animation
        // The result screen 70 shows text 33, and LEFT moves on to screen 71 with text 43.
        assertEquals(33, App.field(App.game(), "textIndex"));
        assertTrue(App.lines(App.item(1)), App.lines(App.item(1)).contains("Good Fair Fair sun signs and well fitting"));
        App.pressTo(App.LEFT, 71);
        assertEquals(43, App.field(App.game(), "textIndex"));
        // Going back runs 70, 157, then the profile menu 50.
        App.pressTo(App.RIGHT, 70);
        App.pressTo(App.RIGHT, 157);
        App.pressTo(App.RIGHT, 50);
    }

    /** Partner test without a birth time, up to its result. */
    private static void partnerWithoutTime(String date) throws Exception {
        partnerDate(date);
        // LEFT with no time typed still goes on to 172 and then to the result.
        App.pressTo(App.LEFT, 172);
        App.pressTo(App.LEFT, 70);
    }

    @Test
    public void j07_aResultIsSavedWithANameAndAPhoneNumber() throws Exception {
        partnerWithoutTime("10101992");
        assertEquals(23, App.field(App.game(), "textIndex")); // Gemini and Libra: one element
        App.pressTo(App.RIGHT, 157);
        // Saving goes from 157 to the saved-partner slots on 75, where an empty slot shows a
        // padded empty label and LEFT asks for a name on 79.
        App.pressTo(App.LEFT, 75);
        assertEquals("           empty", App.text(0));
        App.pressTo(App.LEFT, 79);
        App.press(App.LEFT); // no name
        Thread.sleep(300);
        // The sleep lets a frame act on the press; still being on 79 shows that the empty name was
        // refused.
        assertEquals(79, App.screen());
        // Keys 3, 2 and 3 give d, a, d; the phone number on 78 is typed as plain digits.
        App.typeDigits("323");
        App.pressTo(App.LEFT, 78);
        App.typeDigits("5551234");
        App.pressTo(App.LEFT, 171);
        App.pressTo(App.LEFT, 74);
        assertEquals("           Dad", App.text(0));
        // Record 5 holds the name, the date, an empty time field because no time was given, and
        // the phone number.
        assertEquals("Dad|10.10.1992||5551234", App.record(5));
        App.pressTo(App.RIGHT, 50);
    }

    @Test
    public void j08_savingRefusesANameInUseAndAsksBeforeOverwriting() throws Exception {
        partnerWithoutTime("10101992");
        App.pressTo(App.RIGHT, 157);
        App.pressTo(App.LEFT, 75);
        // Slot 1 with the name Dad again is refused through 155, and from 79 RIGHT returns to the
        // slots.
        App.press(App.DOWN);
        App.pressTo(App.LEFT, 79);
        App.typeDigits("323");
        App.pressTo(App.LEFT, 155);
        App.pressTo(App.LEFT, 79);
        App.pressTo(App.RIGHT, 75);
        App.menuTo(0);
        // Slot 0 already holds Dad, so LEFT first shows 158, and only its LEFT leads on to name
        // entry; RIGHT from there goes back without typing a name.
        App.pressTo(App.LEFT, 158);
        App.pressTo(App.LEFT, 79);
        App.pressTo(App.RIGHT, 75);
        App.pressTo(App.RIGHT, 50);
    }

    @Test
    public void j09_savedPartnersShowTheDetailsAndTheResultAgain() throws Exception {
        App.menuTo(3);
        // Item 3 of the profile menu lists saved partners on 74, and LEFT on the empty slot 1
        // stays there.
        App.pressTo(App.LEFT, 74);
        App.press(App.DOWN);
        App.press(App.LEFT); // an empty slot
        Thread.sleep(300);
        assertEquals(74, App.screen());
        App.menuTo(0);
        // Slot 0 shows its details on 76, and LEFT there reopens the result with the same text,
        // 23, as in j07.
        App.pressTo(App.LEFT, 76);
        String details = App.lines(App.item(2));
        assertTrue(details, details.contains("Dad") && details.contains("Perfect") && details.contains("Libra")
                && details.contains("5551234") && details.contains("10.10.1992"));
        App.pressTo(App.LEFT, 70);
        assertEquals(23, App.field(App.game(), "textIndex"));
        App.pressTo(App.RIGHT, 76);
        App.pressTo(App.RIGHT, 74);
        App.pressTo(App.RIGHT, 50);
    }

    @Test
    public void j10_deleteProfileClearsItAndItsPartners() throws Exception {
        App.menuTo(4);
        // Item 4 asks on overlay 154, naming the profile; LEFT confirms and returns to the main
        // menu, since the profile menu's profile is gone.
        App.pressTo(App.LEFT, 154);
        assertTrue(App.lines(((Object[]) App.field(App.get("overlay"), "items"))[0]).contains("ada?"));
        App.pressTo(App.LEFT, -10);
        // A cleared record starts with #: the profile in record 2 and its saved partner in record
        // 5 are cleared, while gag in record 3 remains.
        assertTrue(App.record(2).startsWith("#|"));
        assertTrue(App.record(5).startsWith("#|"));
        assertTrue(App.record(3).startsWith("gag|"));
    }

    @Test
    public void j11_settingsSwitchTheSoundAndDeleteAllData() throws Exception {
        App.menuTo(1);
        // Main menu item 1 is settings on 13. LEFT on item 0 switches the sound at once and sets
        // musicOn, and record 1 shows false after going back.
        App.pressTo(App.LEFT, 13);
        assertEquals("Sound: on", App.text(0));
        App.press(App.LEFT);
        assertEquals("Sound: off", App.text(0));
        assertFalse((Boolean) App.get("musicOn"));
        App.pressTo(App.RIGHT, -10);
        assertEquals("false|false", App.record(1));
        assertEquals(1, App.activeIndex());
        App.pressTo(App.LEFT, 13);
        App.press(App.DOWN);
        // Item 1 asks on 153; LEFT deletes and returns to 13, leaving every record from 2 to 34
        // marked cleared.
        App.pressTo(App.LEFT, 153);
        App.pressTo(App.LEFT, 13);
        for (int id = 2; id <= 34; id++) {
            assertTrue(App.record(id).startsWith("#|"));
        }
        App.pressTo(App.RIGHT, -10);
    }

    @Test
    public void j12_textEntryTypesByMultiTapAndPausesKeepTheTiming() throws Exception {
        App.menuTo(0);
        App.pressTo(App.LEFT, 14);
        App.pressTo(App.LEFT, 174);
        App.pressTo(App.LEFT, 55);
        App.typeDigits("2222");
        assertEquals("a", App.text(0)); // a, b, c and round to a
        // A different key starts a new letter, so 3 adds d, and CURSOR_LEFT then removes it.
        App.typeDigits("3");
        App.press(App.CURSOR_LEFT);
        assertEquals("a", App.text(0));
        // pauseApp sets paused. hideNotify and showNotify around a 500 ms sleep must clear it and
        // move stateStartTime forward by at least the time away, since that time is what timed
        // screens measure from.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) App.get("paused"));
        Object game = App.game();
        long started = (Long) App.get("stateStartTime");
        App.call(game, "hideNotify");
        Thread.sleep(500);
        App.call(game, "showNotify");
        assertFalse((Boolean) App.get("paused"));
        assertTrue((Long) App.get("stateStartTime") - started >= 500);
        App.pressTo(App.RIGHT, -10);
    }

    @Test
    public void j13_exitEndsTheMidlet() throws Exception {
        App.menuTo(4);
        // Item 4 of the main menu asks on 152 before the app ends.
        App.pressTo(App.LEFT, 152);
        // the app ends with the key down: no frame will see it go up
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(App.LEFT);
        App.waitUntil("the end", () -> !App.midlet().getClass().getName().equals("cMIDlet"));
        // 255 is the screenMode left when the app ends, as in FirstStartDeclineTest.
        assertEquals(255, App.getInt("screenMode"));
    }
}
