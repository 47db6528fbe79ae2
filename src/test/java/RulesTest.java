/*
 * Checks the app's rules for sun signs, ascendants, date and time entry, multi-tap names,
 * compatibility tables and stored records. It calls the running app's methods by name through App,
 * once App.start has run. The helpers build input fields the way Game does, press keys on them as
 * key masks and read back the text or the validity check. That way each test goes through the same
 * code paths as a user on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called on the running app's own Game and Sprite.
 */
public class RulesTest {
    /**
     * Every test reaches Game through App.game(), so the app is started once before any of them.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        App.start();
    }

    private static int sunSign(String date) throws Exception {
        return ((Number) App.call(App.game(), "signFromDate", date)).intValue();
    }

    private static int ascendant(int sunSign, String time, String date) throws Exception {
        // computeAscendant takes the sun sign as a boxed Byte, so the int is narrowed first; sign
        // numbers 0 to 11 fit.
        return ((Number) App.call(App.game(), "computeAscendant", Byte.valueOf((byte) sunSign), time, date)).intValue();
    }

    /** An input field of Game's own making, as on screen 56 (date), 57 (time) or 55 (name). */
    private static Object field(String text, int screen, int mode) throws Exception {
        // The new field is taken from index 0 of the items array of the container that createInput
        // returns.
        Object stack = App.call(App.game(), "createInput", "", text, App.rect(0, 0, 92, 11), Integer.valueOf(screen),
                Character.valueOf((char) mode), Integer.valueOf(1));
        Object field = ((Object[]) App.field(stack, "items"))[0];
        // Editing is switched on before any key is pressed.
        App.call(field, "setEditing", Boolean.TRUE);
        return field;
    }

    /** Presses keys on a field: digits, or '<' for the key that moves the cursor back. */
    private static String type(Object field, String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // Digits 1 to 9 shift 256 left by the digit minus one, so '1' sends 256, '2' sends 512
            // and '9' sends 65536; '0' sends 131072, the next bit after '9'.
            int mask = key == '<' ? 4 : key == '0' ? 131072 : 256 << (key - '1');
            App.call(field, "handleKey", Integer.valueOf(mask));
        }
        return (String) App.call(field, "getText");
    }

    private static boolean invalidDate(String date) throws Exception {
        // Date fields use mode 4 and time fields mode '(', the same modes as in the digit-bounds
        // test.
        return (Boolean) App.call(field(date, 56, 4), "isDateInvalid");
    }

    private static boolean invalidTime(String time) throws Exception {
        return (Boolean) App.call(field(time, 57, '('), "isTimeInvalid");
    }

    @Test
    public void sunSignChangesOnTheBoundaryDays() throws Exception {
        // Each pair is the last day of one sign and the first day of the next, including the
        // change across the year's end.
        assertEquals(11, sunSign("20.03.2000"));
        assertEquals(0, sunSign("21.03.2000"));
        assertEquals(0, sunSign("19.04.2000"));
        assertEquals(1, sunSign("20.04.2000"));
        assertEquals(8, sunSign("21.12.2000"));
        assertEquals(9, sunSign("22.12.2000"));
        assertEquals(9, sunSign("19.01.2000"));
        assertEquals(10, sunSign("20.01.2000"));
    }

    @Test
    public void ascendantUsesStandardTimeAndWrapsPastMidnight() throws Exception {
        // In January 05:00 gives the sun sign itself, a minute earlier gives the sign before, and
        // 00:30 is three signs back.
        assertEquals(9, ascendant(9, "05:00", "15.01.1990"));
        assertEquals(8, ascendant(9, "04:59", "15.01.1990"));
        assertEquals(6, ascendant(9, "00:30", "15.01.1990"));
        // summer time from 1976, April to September: an hour back
        assertEquals(2, ascendant(2, "06:00", "15.06.1990"));
        assertEquals(1, ascendant(2, "05:59", "15.06.1990"));
        // In 1975, before summer time, 05:30 in June already gives sign 2, which in 1990 takes
        // until 06:00.
        assertEquals(2, ascendant(2, "05:30", "15.06.1975"));
        // 0:30 summer time is 23:30 of the day before: on Cancer's first day, still Gemini's
        assertEquals(11, ascendant(3, "00:30", "22.06.1990"));
        assertEquals(0, ascendant(3, "00:30", "23.06.1990"));
    }

    @Test
    public void datesAreCheckedForLeapYearsMonthLengthsAndRange() throws Exception {
        // 1900 is no leap year, being a century, while 2000 is; years from 1000 to 2099 are
        // accepted.
        assertTrue(invalidDate("29.02.1900"));
        assertFalse(invalidDate("29.02.2000"));
        assertFalse(invalidDate("29.02.2004"));
        assertTrue(invalidDate("29.02.2001"));
        assertTrue(invalidDate("31.04.2000"));
        assertTrue(invalidDate("31.06.2000"));
        assertFalse(invalidDate("31.07.2000"));
        assertFalse(invalidDate("31.08.2000"));
        assertTrue(invalidDate("31.09.2000"));
        assertTrue(invalidDate("00.01.2000"));
        assertTrue(invalidDate("01.13.2000"));
        assertFalse(invalidDate("01.01.1000"));
        assertTrue(invalidDate("31.12.0999"));
        assertFalse(invalidDate("31.12.2099"));
        assertTrue(invalidDate("01.01.2100"));
        assertTrue(invalidDate("dd.mm.yyyy"));
    }

    @Test
    public void timesAreCheckedForHoursAndMinutes() throws Exception {
        assertFalse(invalidTime("00:00"));
        assertFalse(invalidTime("23:59"));
        assertTrue(invalidTime("24:00"));
        assertTrue(invalidTime("12:60"));
        assertTrue(invalidTime("hh:mm"));
    }

    @Test
    public void dateAndTimeDigitsStayWithinTheirBounds() throws Exception {
        Object date = field("dd.mm.yyyy", 56, 4);
        assertEquals("dd.mm.yyyy", type(date, "4"));
        // A digit that would break the bound is ignored and the cursor stays: after 3, the 2 would
        // make day 32.
        assertEquals("3d.mm.yyyy", type(date, "32"));
        assertEquals("31.mm.yyyy", type(date, "1"));
        // 2 is refused as a month's first digit and 3 after 1 would make month 13.
        assertEquals("31.1m.yyyy", type(date, "213"));
        assertEquals("31.12.yyyy", type(date, "2"));
        assertEquals("31.12.2yyy", type(date, "302"));
        // 1 is refused because years from 2100 are out of range; then 0, 9 and 9 fill the year.
        assertEquals("31.12.2099", type(date, "1099"));
        assertEquals("31.12.2099", type(date, "5"));
        // the key back moves the cursor and deletes nothing
        assertEquals("31.12.2098", type(date, "<8"));
        Object zero = field("dd.mm.yyyy", 56, 4);
        // The first 0 is taken, the second is refused as day 00, then 1 gives day 01.
        assertEquals("01.mm.yyyy", type(zero, "001"));
        Object time = field("hh:mm", 57, '(');
        // 3 and 4 are refused for the hour, giving 23; 6 is then refused as a minutes' first
        // digit.
        assertEquals("23:mm", type(time, "3243"));
        assertEquals("23:59", type(time, "659"));
    }

    @Test
    public void namesAreTypedByMultiTap() throws Exception {
        Object name = field("", 55, 2);
        assertEquals("a", type(name, "2222")); // a, b, c and round to a, never the digit
        assertEquals("a", type(name, "1")); // key 1 types nothing in a name
        assertEquals("a s", type(name, "07777"));
        // In a name the back key deletes the last character, unlike the date field.
        assertEquals("a ", type(name, "<"));
    }

    @Test
    public void compatibilityIsSymmetricAndPicksTheTextOfThePair() throws Exception {
        // tables[3][1] holds the 12 by 12 grid of pair scores, from 0 to 3 in these checks.
        int[][] scores = ((int[][][][]) App.get("tables"))[3][1];
        assertEquals(3, scores[0][4]); // Aries and Leo: fire
        assertEquals(2, scores[0][6]); // Aries and Libra: fire with air
        assertEquals(1, scores[0][1]);
        assertEquals(0, scores[0][3]); // Aries and Cancer: square
        for (int a = 0; a < 12; a++) {
            for (int b = 0; b < 12; b++) {
                assertEquals(scores[a][b], scores[b][a]);
            }
        }
        byte[][] pairs = (byte[][]) App.get("pairOffsets");
        assertEquals(pairs[2][1], pairs[1][2]);
        // The pair's text is found at 28 plus its offset, the same for either order of the two
        // signs.
        String text = (String) App.call(App.game(), "readText", Integer.valueOf(28 + pairs[2][1]));
        assertTrue(text, text.startsWith("Fair sun signs and well fitting ascendants"));
    }

    @Test
    public void recordsAreWrittenAndReadBack() throws Exception {
        App.throughFirstStart(App.LEFT); // accepting the terms writes the 34 records
        App.set("partnerName", "Zed");
        App.set("partnerBirthDate", "01.02.2003");
        App.set("partnerBirthTime", "04:05");
        App.set("partnerPhone", "123");
        // saveRecord and loadRecord are called with no target object; the partner fields are saved
        // and the record loaded into the saved fields, so equal strings show the round trip.
        App.call(null, "saveRecord", Integer.valueOf(34));
        App.call(null, "loadRecord", Integer.valueOf(34));
        assertEquals("Zed 01.02.2003 04:05 123", App.get("savedName") + " " + App.get("savedBirthDate") + " "
                + App.get("savedBirthTime") + " " + App.get("savedPhone"));
    }
}
