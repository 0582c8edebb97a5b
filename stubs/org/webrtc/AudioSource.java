// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource nativa;

    AudioSource(AudioTrackSource nativa) { this.nativa = nativa; }

    /** A fonte de áudio da webrtc-java é liberada junto com a faixa. */
    public void dispose() {}
}
