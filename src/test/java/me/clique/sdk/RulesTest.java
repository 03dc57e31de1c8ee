/*
 * Pins the pure value rules of ConverterUtils and InviteCallContact with fixed inputs and expected
 * strings. Only callStatusesAndAttempts needs an initialised SDK, for the Gson instance that
 * parses a contact.
 */
package me.clique.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The value rules the jobs rest on: durations and dates, phone numbers, call statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void durationsAndDates() {
        // secondsToTime rounds, so 79.6 becomes 80 s, shown as 1:20. Minutes are not capped at 60,
        // so 3700 s is 61:40, and negatives clamp to 0:00.
        assertEquals("1:20", ConverterUtils.secondsToTime(79.6));
        assertEquals("61:40", ConverterUtils.secondsToTime(3700));
        assertEquals("0:00", ConverterUtils.secondsToTime(-5));
        // msecondsToTime drops the fraction: 1999 ms is 1 s, shown as 0:01. secondsToTimeWithHours
        // also truncates: 3725.9 s is 3725 s, which is 1 h 2 m 5 s, and the hour part is left out
        // below one hour.
        assertEquals("0:01", ConverterUtils.msecondsToTime(1999));
        assertEquals("1h 2m 05s", ConverterUtils.secondsToTimeWithHours(3725.9));
        assertEquals("2m 05s", ConverterUtils.secondsToTimeWithHours(125));
        assertEquals("0m 00s", ConverterUtils.secondsToTimeWithHours(-1));
        // A null date gives an empty string; otherwise the pattern has two spaces between date and
        // time and uses the default locale and time zone.
        assertEquals("", ConverterUtils.toFullDate(null));
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yy  h:mm a").format(new Date(0)), ConverterUtils.toFullDate(new Date(0)));
        assertEquals("rec.mp3", ConverterUtils.getUriLastPathSegment("https://files.example/a/rec.mp3"));
    }

    @Test
    public void phoneNumbersAreCleanedAndGivenTheUsCode() {
        // formatPhoneNumber keeps only digits, and null gives "" rather than failing.
        assertEquals("2025550100", InviteCallContact.formatPhoneNumber("(202) 555-0100"));
        assertEquals("", InviteCallContact.formatPhoneNumber(null));
        // addUSCode adds "+1" to 10 digits and only "+" to 11 digits that start with 1. Other
        // 11-digit numbers and numbers already starting with "+" pass through unchanged.
        assertEquals("+12025550100", InviteCallContact.addUSCode("2025550100"));
        assertEquals("+12025550100", InviteCallContact.addUSCode("12025550100"));
        assertEquals("22025550100", InviteCallContact.addUSCode("22025550100"));
        assertEquals("+442071838750", InviteCallContact.addUSCode("+442071838750"));
    }

    @Test
    public void callStatusesAndAttempts() {
        // Status names match regardless of case, and any unknown name falls back to Unavailable.
        assertEquals(InviteCallContact.Status.Dialing, InviteCallContact.getStatusByString("RINGING"));
        assertEquals(InviteCallContact.Status.Connected, InviteCallContact.getStatusByString("answered"));
        assertEquals(InviteCallContact.Status.Disconnected, InviteCallContact.getStatusByString("normal_clearing"));
        assertEquals(InviteCallContact.Status.Unavailable, InviteCallContact.getStatusByString("user_busy"));
        assertEquals(InviteCallContact.Status.Unavailable, InviteCallContact.getStatusByString("something new"));

        Clique.init(RuntimeEnvironment.getApplication(), "api-key");
        // A contact parsed from API JSON: "hangup" maps to Disconnected, and the name falls back
        // to formatted_contact.
        InviteCallContact contact = Clique.apiClient().getGson().fromJson(
                "{\"call_status\": \"hangup\", \"formatted_contact\": \"(202) 555-0100\", \"attempts\": 3}", InviteCallContact.class);
        assertEquals(InviteCallContact.Status.Disconnected, contact.getCallStatus());
        // With an empty status string, getStatusString falls back to the status name.
        contact.setStatusString("");
        assertEquals("Disconnected", contact.getStatusString());
        // The attempts label shows "x" and the count only above one attempt, so 3 gives "x3" and 1
        // gives "".
        assertEquals("x3", contact.getDialAttemptString());
        assertEquals("(202) 555-0100", contact.getName());
        contact.setAttempts(1);
        assertEquals("", contact.getDialAttemptString());
        assertNull(new InviteCallContact().getCallStatus());
    }
}
