// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc.audio;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/** O módulo de áudio sem hardware da webrtc-java (não há placa de som aqui). */
public class JavaAudioDeviceModule {
    public final HeadlessAudioDeviceModule nativo = new HeadlessAudioDeviceModule();

    public static Builder builder(Context ctx) { return new Builder(); }

    public void release() { nativo.dispose(); }

    public static class Builder {
        /**
         * Ignored here, unlike Android; there are no hardware effects.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean usar) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean usar) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
