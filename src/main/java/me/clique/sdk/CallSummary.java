package me.clique.sdk;

import java.util.Date;

/*
Expose information about a call.
 */
public class CallSummary {

    /**
     * Filled by Gson from call_history entries, using snake_case keys such as "start_date".
     */
    private String conferenceId;
    private Date startDate;
    /**
     * Stored as a double but set only from a Long, so whole seconds arrive through the setter.
     */
    private double duration;
    private int participants;
    private boolean ongoing;


    /**
     * The call ID.
     * @return The call ID.
     */
    public String getConferenceId() {
        return conferenceId;
    }
    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * The call start date and time.
     * @return The call start date and time.
     */
    public Date getStartDate() {
        return startDate;
    }
    /**
     * Formatting is delegated to ConverterUtils. A null startDate is passed through to it
     * unchecked.
     */
    public String getStartTimeString() {
        return ConverterUtils.toFullDate(startDate);
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * The call duration in seconds.
     * @return The call duration in seconds.
     */
    public double getDuration() {
        return duration;
    }
    /*
        Format duration in seconds to text including hours
     */
    public String getDurationString() {
        return ConverterUtils.secondsToTimeWithHours(duration);
    }

    /**
     * Unboxing a null Long here throws NullPointerException.
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    /**
     * The call participants.
     * @return The call participants number converted to String for visual representation.
     */
    public String getParticipants() {
        // Returned as a String for display, so 0 participants shows "0".
        return String.valueOf(participants);
    }

    public void setParticipants(int participants) {
        this.participants = participants;
    }

    /**
     * Is call ongoing.
     * @return True when call is ongoing, False otherwise.
     */
    public boolean isOngoing() {
        return ongoing;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }
}
