/*
 * Holds per-member boolean options with plain getters and setters, each false until set, plus a
 * static helper that formats the device's timezone. Unlike ConferenceSettings, it extends Clique
 * and adds the watch-mode and answer-machine flags.
 */
package me.clique.sdk;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ConferenceMemberSettings extends Clique {
    private boolean assignPhoneNumber;
    private boolean waitForModerator;

    public boolean isWaitForModerator() {
        return waitForModerator;
    }

    public boolean isE1JoinsMuted() {
        return e1JoinsMuted;
    }

    public boolean isJoinInWatchMode() {
        return joinInWatchMode;
    }

    public void setWaitForModerator(boolean waitForModerator) {
        this.waitForModerator = waitForModerator;
    }

    public void setE1JoinsMuted(boolean e1JoinsMuted) {
        this.e1JoinsMuted = e1JoinsMuted;
    }

    public void setJoinInWatchMode(boolean joinInWatchMode) {
        this.joinInWatchMode = joinInWatchMode;
    }

    private boolean e1JoinsMuted;
    private boolean joinInWatchMode;
    private boolean recordAllConferences;

    /**
     * Uses only the raw offset, so daylight saving is not included. For a raw offset of 19800000
     * ms, hours is 5 and minutes is 330 - 300 = 30, giving "GMT 5:30" followed by the zone id.
     * Minutes are zero-padded to two digits, so an offset of 3600000 ms gives "GMT 1:00".
     */
    public static String getCurrentTimezone() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        /* raw offset of the local timezone as "GMT h:mm <id>" */
        return String.format("GMT %d:%02d %s",
                (TimeUnit.MILLISECONDS.toHours(tz.getRawOffset())),
                (TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(tz.getRawOffset()))),
                tz.getID());
    }

    private boolean answerMachineDetect;

    public boolean isAssignPhoneNumber() {
        return assignPhoneNumber;
    }

    public void setAssignPhoneNumber(boolean assignPhoneNumber) {
        this.assignPhoneNumber = assignPhoneNumber;
    }

    public boolean isRecordAllConferences() {
        return recordAllConferences;
    }

    public void setRecordAllConferences(boolean recordAllConferences) {
        this.recordAllConferences = recordAllConferences;
    }

    public boolean isAnswerMachineDetect() {
        return answerMachineDetect;
    }

    public void setAnswerMachineDetect(boolean answerMachineDetect) {
        this.answerMachineDetect = answerMachineDetect;
    }
}
