// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class VideoSource {
    final CustomVideoSource nativa;

    VideoSource(CustomVideoSource nativa) { this.nativa = nativa; }

    /** Cada quadro capturado entra na fonte da webrtc-java. */
    public CapturerObserver getCapturerObserver() {
        return quadro -> nativa.pushFrame(quadro.nativo);
    }

    public void dispose() { nativa.dispose(); }
}
