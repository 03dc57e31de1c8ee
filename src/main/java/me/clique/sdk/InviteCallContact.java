/*
 * Holds one invited call participant: number, display name, inviter, call direction, conference
 * id, dial attempt count and call status, and is Serializable so it can be passed whole. Static
 * helpers normalise raw phone text by stripping separators or adding a US +1 prefix. Another
 * helper maps call-state strings to the Status enum, and setStatusString uses it to update the
 * stored status. Display strings for the status and the attempt count are derived from the stored
 * fields.
 */
package me.clique.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class InviteCallContact implements Serializable {

    /**
     * Removes only whitespace, dashes and parentheses, so "(202) 555-0100" becomes "2025550100"
     * and a "+" stays; null or empty input gives "".
     */
    public static String formatPhoneNumber(String rawPhoneNumber) {
        String cleanPhoneNumber = "";
        if (!TextUtils.isEmpty(rawPhoneNumber)) {
            cleanPhoneNumber = rawPhoneNumber.replaceAll("[\\s\\-()]", "");
        }
        return cleanPhoneNumber;
    }

    /**
     * Uses formattedContact when name is null or empty.
     */
    public String getName() {
        if (TextUtils.isEmpty(name)) {
            return formattedContact;
        }
        else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public enum Status {
        Dialing,
        Connected,
        Disconnected,
        Unavailable,
        Error
    }

    private String formattedContact;
    public String getNumber() {
        return number;
    }
    private String number;
    private String name;
    private String invitedByUuid;
    private String direction;
    private String conferenceId;

    public void setNumber(String number) {
        this.number = number;
    }

    public int getAttempts() {
        return attempts;
    }
    private int attempts;

    private Status callStatus = null;

    /**
     * A null status gives an empty string rather than "null".
     */
    public static String getStatusStringByEnum(Status callStatus) {
        if (callStatus == null) {
            return "";
        }
        return callStatus.toString().replace("_", " ");
    }
    public String getStatusString() {
        return getStatusStringByEnum(callStatus);
    }

    /**
     * Matching ignores case, so "RINGING" and "ringing" both give Dialing; unknown values are
     * logged and become Unavailable, and Error is never returned. A null argument throws on
     * toLowerCase, which setStatusString avoids by checking first.
     */
    static public Status getStatusByString(String callStatus) {
        Status ret = Status.Unavailable;
        switch(callStatus.toLowerCase()) {
            case "dialing":
            case "ringing":
            case "active":
            case "queue":
            case "early":
                ret = Status.Dialing;
                break;

            case "connected":
            case "answered":
                ret = Status.Connected;
                break;

            case "disconnected":
            case "normal_clearing":
            case "hangup":
                ret = Status.Disconnected;
                break;

            case "destination_out_of_order":
            case "no_user_response":
            case "unavailable":
            case "allotted_timeout":
            case "user_busy":
            case "ie_nonexist":
            case "voicemail":
            case "machine":
            case "invalid_number_format":
                ret = Status.Unavailable;
                break;

            default:
                Log.w(Clique.TAG, "setCallStatus for InviteCallContact object failed for value: " + callStatus);
                ret = Status.Unavailable;
                break;
        }
        return ret;
    }

    /**
     * Null or empty input leaves the previous status unchanged.
     */
    public void setStatusString(String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }
        callStatus = getStatusByString(status);
    }

    /**
     * Only counts above one are shown: 3 gives "x3", while 0 or 1 give "".
     */
    public String getDialAttemptString() {
        String ret = "";
        if (attempts > 1) {
            ret = String.format("x%d",attempts);
        }
        return ret;
    }

    public void setDialAttemptString(String dialAttemptString) {}

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public Status getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(Status callStatus) {
        this.callStatus = callStatus;
    }


    /**
     * The steps run in order: "2025550100" gets "+1" and, now twelve characters long, skips the
     * second check, while "12025550100" gets only "+". Any other length, or eleven characters not
     * starting with 1, is returned unchanged, and digits are never checked.
     */
    public static String addUSCode(String phoneNumber) {
        // add +1 area code if its a 10 digit number
        if(phoneNumber.length() == 10) {
            phoneNumber = "+1" + phoneNumber;
        }
        // add "+" if its a 11 digit number, and starts with "1" as the first digit
        if(phoneNumber.length() == 11 && "1".equals(phoneNumber.substring(0,1))) {
            phoneNumber = "+" + phoneNumber;
        }
        return phoneNumber;
    }

    public String getInvitedByUuid() {
        return invitedByUuid;
    }

    public void setInvitedByUuid(String invitedByUuid) {
        this.invitedByUuid = invitedByUuid;
    }

    public String getFormattedContact() {
        return formattedContact;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }
}
