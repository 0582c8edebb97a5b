// Substituto simples do ARCore de um celular (com.google.ar.core), que aqui não roda: um
// aparelho com ARCore instalado cuja câmera olha uma parede lisa a 1 m, achada como plano.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_INSTALLED;

        public boolean isTransient() { return this == UNKNOWN_CHECKING; }
        public boolean isSupported() { return this == SUPPORTED_INSTALLED; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCIA = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCIA; }

    /**
     * Fixed here; real ARCore may answer UNKNOWN_CHECKING first.
     */
    public Availability checkAvailability(Context ctx) { return Availability.SUPPORTED_INSTALLED; }

    public InstallStatus requestInstall(Activity a, boolean pedirInstalacao) { return InstallStatus.INSTALLED; }
}
