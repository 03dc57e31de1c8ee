/*
 * Tracks which output a call uses, starting from the earpiece. start takes audio focus and keeps
 * the events listener, setDefaultAudioDevice applies the choice and reports a change, and stop
 * releases focus and drops the listener. Focus changes are only logged.
 */
package me.clique.sdk.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

import me.clique.sdk.InternalAudioManager;
import me.clique.sdk.Log.LogAudioDeviceSwitch;

import org.greenrobot.eventbus.EventBus;

/**
 * Audio for a call: holds audio focus while started and routes output to the earpiece or the
 * speaker through InternalAudioManager.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final InternalAudioManager internalAudioManager = new InternalAudioManager();
    /**
     * Starts at EARPIECE, so a first setDefaultAudioDevice(EARPIECE) posts no event.
     */
    private AudioDevice selectedAudioDevice = AudioDevice.EARPIECE;
    private AudioManagerEvents events;

    /**
     * The context is not used; each call returns a new manager.
     */
    static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager();
    }

    public void start(AudioManagerEvents events) {
        // Kept so later device changes are reported to it until stop.
        this.events = events;
        internalAudioManager.focus(new InternalAudioManager.AudioFocusEvent() {
            @Override
            public void onTransientLost() {
                Log.i(TAG, "Audio focus lost for a while");
            }

            @Override
            public void onGain() {
                Log.i(TAG, "Audio focus gained");
            }

            @Override
            public void onLoss() {
                Log.i(TAG, "Audio focus lost");
            }
        });
    }

    public void stop() {
        internalAudioManager.unFocus();
        // After stop, device changes still switch output and post to EventBus, but no listener
        // hears them.
        events = null;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        // Applied on every call, even for the same device; only the event and the listener call
        // are skipped when nothing changed.
        internalAudioManager.setSpeakerOutput(device == AudioDevice.SPEAKER_PHONE);
        if (device != selectedAudioDevice) {
            selectedAudioDevice = device;
            EventBus.getDefault().post(new LogAudioDeviceSwitch(device.toString()));
            if (events != null) {
                // Both enum values are always reported as available.
                events.onAudioDeviceChanged(device, EnumSet.allOf(AudioDevice.class));
            }
        }
    }
}
