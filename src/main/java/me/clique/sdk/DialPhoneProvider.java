package me.clique.sdk;

public class DialPhoneProvider extends Clique {

    private Options options;

    /**
     * Create new user and call to phone number.
     *
     * @param phoneNumber  the phone number
     * @param callListener the call listener
     */
    public void call(final String phoneNumber, final CallListener callListener) {
        // Creates a fresh server-side user to dial with; errors from either step go to
        // callListener.onError.
        apiClient().createNewUser(new WebServiceListener<ConferenceMember>() {
            @Override
            public void onResponse(ConferenceMember member) {
                call(phoneNumber, member, callListener);
            }

            @Override
            public void onError(Exception e) {
                callListener.onError(e);
            }
        });
    }

    /**
     * Call to phone number with identity of user
     *
     * @param phoneNumber  the phone number
     * @param user         user identity
     * @param callListener the call listener
     */
    public void call(final String phoneNumber, final ConferenceMember user, final CallListener callListener) {
        // Looks up the media node domain first and then dials with the user's SIP uuid and
        // password.
        apiClient().getNode(new WebServiceListener<String>() {
            @Override
            public void onResponse(String domain) {
                internalCall(phoneNumber, user.getUuid(), user.getSipPwd(), domain, callListener);
            }

            @Override
            public void onError(Exception e) {
                callListener.onError(e);
            }
        });
    }

    /**
     * Call to phone number directly with the given credentials and domain.
     *
     * @param phoneNumber  the phone number
     * @param uuid         from parameter
     * @param pwd          from parameter
     * @param domain       from parameter
     * @param callListener the call listener
     */
    public void call(String phoneNumber, String uuid, String pwd, String domain, final CallListener callListener) {
        internalCall(phoneNumber, uuid, pwd, domain, callListener);
    }

    private void internalCall(String phoneNumber, String uuid, String pwd, String domain, final CallListener callListener) {
        Conference.getMediaClient().dial(phoneNumber, uuid, pwd, domain, callListener);
    }

    /**
     * Get options
     *
     * @return options
     * @see Options
     */
    public Options getOptions() {
        // Created lazily and reused. Nothing in these calls reads it, so its settings do not reach
        // dial.
        if (options == null) {
            options = new Options();
        }
        return options;
    }

    /**
     * The Options.
     */
    public class Options {

        private String source;

        public String getSource() {
            return source;
        }

        /**
         * Set source phone number (origination caller ID)
         *
         * @param source the phone number
         */
        public void setSource(String source) {
            this.source = source;
        }

        public boolean isDetectLive() {
            return isDetectLive;
        }

        /**
         * Test for live answer/voicemail/no answer
         *
         * @param detectLive the detect live
         */
        public void setDetectLive(boolean detectLive) {
            isDetectLive = detectLive;
        }

        public boolean isDetectBeep() {
            return isDetectBeep;
        }

        /**
         * Test for live/answering machine beep
         *
         * @param detectBeep the detect beep
         */
        public void setDetectBeep(boolean detectBeep) {
            isDetectBeep = detectBeep;
        }

        private boolean isDetectLive;
        private boolean isDetectBeep;
    }

    /**
     * Hangup current outbound call
     */
    public void hangup() {
        Conference.getMediaClient().hangup();
    }

    /**
     * Mute current outbound call
     */
    public void mute() {
        Conference.getMediaClient().mute();
    }

    /**
     * Unmute current outbound call
     */
    public void unmute() {
        Conference.getMediaClient().unmute();
    }
}
