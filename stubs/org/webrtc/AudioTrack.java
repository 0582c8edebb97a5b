// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack nativa) { super(nativa); }
}
