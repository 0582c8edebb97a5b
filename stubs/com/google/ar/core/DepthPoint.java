// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

/** O aparelho não tem sensor de profundidade: nenhum acerto é um DepthPoint. */
public class DepthPoint implements Trackable {}
