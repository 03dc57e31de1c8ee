package me.clique.sdk;

/**
 * A user of the Clique API, as the server sends it; also a member of a conference.
 */
public class ConferenceMember extends Clique {
    private String uuid;
    private String id;
    private String token;
    private String sipPwd;
    private InviteCallContact meta;
    private boolean screenShared;
    /**
     * transient keeps this field out of serialization. It holds only what setModerator was last
     * given.
     */
    private transient boolean moderator;

    public String getUuid() {
        return uuid;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getSipPwd() {
        return sipPwd;
    }

    public InviteCallContact getMeta() {
        return meta;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public boolean isScreenShared() {
        return screenShared;
    }
}
