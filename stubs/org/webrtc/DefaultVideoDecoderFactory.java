// Substituto simples de uma peça do aparelho que só existe no Android (org.webrtc):
// a webrtc-java escolhe os decodificadores sozinha.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context egl) {}
}
