// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public abstract class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack nativa;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack nativa) { this.nativa = nativa; }

    public boolean setEnabled(boolean ligada) {
        nativa.setEnabled(ligada);
        // Always true here, while org.webrtc returns the result of the native call.
        return true;
    }

    public void dispose() { nativa.dispose(); }
}
