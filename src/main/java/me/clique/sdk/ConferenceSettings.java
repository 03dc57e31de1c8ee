/*
 * Plain holder of four boolean conference options, each false until its setter is called. Unlike
 * ConferenceMemberSettings, it does not extend Clique and has no watch-mode, answer-machine or
 * timezone members.
 */
package me.clique.sdk;

public class ConferenceSettings {
    private boolean assignPhoneNumber;
    private boolean waitForModerator;

    public boolean isWaitForModerator() {
        return waitForModerator;
    }

    public boolean isE1JoinsMuted() {
        return e1JoinsMuted;
    }

    public void setWaitForModerator(boolean waitForModerator) {
        this.waitForModerator = waitForModerator;
    }

    public void setE1JoinsMuted(boolean e1JoinsMuted) {
        this.e1JoinsMuted = e1JoinsMuted;
    }

    private boolean e1JoinsMuted;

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

    private boolean recordAllConferences;
}
