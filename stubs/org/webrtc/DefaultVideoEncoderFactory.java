// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a webrtc-java escolhe os codificadores sozinha.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context egl, boolean vp8Intel, boolean h264HighProfile) {}
}
