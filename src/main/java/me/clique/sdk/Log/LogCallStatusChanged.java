/*
 * Platform log event for a conference member's call connecting or disconnecting, with an event
 * name built from the member's status and direction.
 */
package me.clique.sdk.Log;

import me.clique.sdk.ConferenceMember;
import me.clique.sdk.InviteCallContact;

import org.json.JSONException;
import org.json.JSONObject;

public class LogCallStatusChanged extends LogPlatform implements IPayloadGenerator {

    ConferenceMember member;
    String number;
    boolean isOutbound;

    /**
     * Direction must equal "outbound" exactly to count as outbound; any status other than
     * Connected or Disconnected leaves the event name empty. The member and its meta must be
     * non-null.
     */
    public LogCallStatusChanged(ConferenceMember member) {
        super("");

        this.member = member;
        InviteCallContact meta = member.getMeta();
        number = meta.getNumber();
        isOutbound = "outbound".equals(meta.getDirection());

        String event = "";

        if(meta.getCallStatus() == InviteCallContact.Status.Connected) {
            event = isOutbound ? "outbound call connected" : "inbound call connected";
        }
        if(meta.getCallStatus() == InviteCallContact.Status.Disconnected) {
            event = isOutbound ? "outbound call disconnected" : "inbound call disconnected";
        }
        setEventName(event);
    }

    @Override
    public void fillPayload(JSONObject payload) {
        try {
            final String numberConst = "+12025550100";
            // Outbound calls put the fixed number as cid and the member's number as did; inbound
            // calls swap them.
            String cid = isOutbound ? numberConst : number;
            String did = isOutbound ? number : numberConst;
            payload.put("cid", cid);
            payload.put("carrier", "http://bandwidth.com/");
            payload.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
