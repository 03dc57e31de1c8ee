/*
 * Puts the device into voice-communication audio for a call and forwards audio-focus changes to a
 * caller's AudioFocusEvent. focus saves the current audio mode, switches to in-communication mode,
 * reapplies the requested speaker state and requests voice-call focus. unFocus reverses this by
 * restoring the saved mode, abandoning focus and stopping Bluetooth SCO, so the two calls are
 * meant to be paired. The requested speaker state lives in isSpeakerOutput, and every system call
 * goes through one lazily fetched AudioManager.
 */
package me.clique.sdk;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing and focus helper; the constructor starts Bluetooth SCO at once, and any failure
 * there is only printed. unFocus stops it.
 */
public class InternalAudioManager extends Clique {
    public interface AudioFocusEvent {
        public void onTransientLost();
        public void onGain();
        public void onLoss();
    }

    /**
     * Audio mode in effect before focus; unFocus restores it, so unFocus without an earlier focus
     * sets the int default 0.
     */
    private int mode;
    private AudioFocusEvent audioFocusEvent;
    private AudioManager am;
    private AudioManager getAudioManager()
    {
        if (am == null) {
            am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return am;
    }

    public InternalAudioManager() {
        try {
            getAudioManager().startBluetoothSco();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        audioFocusEvent.onLoss();
                    }
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        audioFocusEvent.onTransientLost();
                    }
                    // Gain codes are positive and loss codes negative, so this matches every gain
                    // variant; a duckable transient loss triggers none of the three callbacks.
                    if (focusChange > 0) {
                        audioFocusEvent.onGain();
                    }
                }
            };


    public void focus(AudioFocusEvent event) {
        audioFocusEvent = event;
        mode = getAudioManager().getMode();
        getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
        syncSpeakerOutputWithInternalState();
        getAudioManager().requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean isSpeakerOutput() {
        return getAudioManager().isSpeakerphoneOn();
    }

    /**
     * Requested speaker state, kept apart from the system speakerphone flag so that focus can
     * reapply it after changing the mode.
     */
    boolean isSpeakerOutput = false;

    public void setSpeakerOutput(boolean speakerOutput)
    {
        getAudioManager().setSpeakerphoneOn(speakerOutput);
        if(speakerOutput) {
            getAudioManager().setSpeakerphoneOn(true);
        } else {
            try {
                getAudioManager().startBluetoothSco();
                getAudioManager().setBluetoothScoOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isSpeakerOutput = speakerOutput;
    }

    public void syncSpeakerOutputWithInternalState() {
        if(isSpeakerOutput != getAudioManager().isSpeakerphoneOn())
            setSpeakerOutput(isSpeakerOutput);
    }

    public void unFocus() {
        getAudioManager().setMode(mode);
        getAudioManager().abandonAudioFocus(afChangeListener);
        getAudioManager().stopBluetoothSco();
    }
}
