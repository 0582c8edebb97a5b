// Substituto da biblioteca WebRTC do Android (org.webrtc), que não carrega numa JVM de desktop:
// só os membros que os plugins chamam, repassando o trabalho de verdade à webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.video.VideoTrackSink;

import java.util.HashMap;
import java.util.Map;

public class VideoTrack extends MediaStreamTrack {
    private final Map<VideoSink, VideoTrackSink> sinks = new HashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack nativa) { super(nativa); }

    // O quadro recebido é solto depois de entregue; quem quiser guardá-lo faz retain.
    public synchronized void addSink(VideoSink sink) {
        // A null sink is accepted here, unlike Android, which throws IllegalArgumentException.
        VideoTrackSink s = q -> {
            try { sink.onFrame(new VideoFrame(q)); } finally { q.release(); }
        };
        sinks.put(sink, s);
        ((dev.onvoid.webrtc.media.video.VideoTrack) nativa).addSink(s);
    }

    public synchronized void removeSink(VideoSink sink) {
        VideoTrackSink s = sinks.remove(sink);
        if (s != null) ((dev.onvoid.webrtc.media.video.VideoTrack) nativa).removeSink(s);
    }

    @Override
    public synchronized void dispose() {
        for (VideoTrackSink s : sinks.values()) ((dev.onvoid.webrtc.media.video.VideoTrack) nativa).removeSink(s);
        sinks.clear();
        super.dispose();
    }
}
