// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    final dev.onvoid.webrtc.PeerConnectionFactory nativa;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory nativa) { this.nativa = nativa; }

    /** A biblioteca nativa da webrtc-java carrega sozinha; nada a preparar. */
    public static void initialize(InitializationOptions opcoes) {}

    public static Builder builder() { return new Builder(); }

    public void dispose() { nativa.dispose(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer obs) {
        try {
            return new PeerConnection(this, cfg, obs);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public AudioSource createAudioSource(MediaConstraints mc) {
        AudioOptions o = new AudioOptions();
        for (MediaConstraints.KeyValuePair kv : mc.mandatory) {
            boolean v = "true".equals(kv.getValue());
            switch (kv.getKey()) {
                case "googEchoCancellation": o.echoCancellation = v; break;
                case "googNoiseSuppression": o.noiseSuppression = v; break;
                case "googAutoGainControl": o.autoGainControl = v; break;
                case "googHighpassFilter": o.highpassFilter = v; break;
                default: break;
            }
        }
        return new AudioSource(nativa.createAudioSource(o));
    }

    public AudioTrack createAudioTrack(String id, AudioSource fonte) {
        return new AudioTrack(nativa.createAudioTrack(id, fonte.nativa));
    }

    /** Fonte alimentada à mão pelo CapturerObserver (tela ou câmera). */
    public VideoSource createVideoSource(boolean screencast) {
        // The screencast flag is ignored here, while org.webrtc uses it to tune the source for
        // screen content.
        return new VideoSource(new CustomVideoSource());
    }

    public VideoTrack createVideoTrack(String id, VideoSource fonte) {
        return new VideoTrack(nativa.createVideoTrack(id, fonte.nativa));
    }

    public static class InitializationOptions {
        public static Builder builder(Context ctx) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule adm;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) { this.adm = adm; return this; }
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }

        // Sem módulo de áudio a webrtc-java derruba a JVM: usa o módulo sem hardware.
        public PeerConnectionFactory createPeerConnectionFactory() {
            // Nothing here checks that initialize ran, while org.webrtc throws
            // IllegalStateException in that case.
            return new PeerConnectionFactory(new dev.onvoid.webrtc.PeerConnectionFactory(
                adm != null ? adm.nativo : new HeadlessAudioDeviceModule()));
        }
    }
}
