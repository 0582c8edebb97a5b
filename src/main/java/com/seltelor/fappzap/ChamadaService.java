/*
 * Keeps the app running in the foreground while a call uses the microphone or while the screen is
 * shared. Each start builds an ongoing, low-importance notification and promotes the service with
 * the matching foreground type. The service stays up until stopService is called.
 */
package com.seltelor.fappzap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Serviço em primeiro plano enquanto há chamada (microfone) ou
 * compartilhamento de tela (extra "tela"); para com stopService.
 */
public class ChamadaService extends Service {
    private static final String CANAL = "fz_em_andamento";
    private static final int ID = 7002;

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent or a missing "tela" extra counts as a microphone call, not as screen
        // sharing.
        boolean tela = i != null && i.getBooleanExtra("tela", false);
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CANAL, "Chamada em andamento", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(tela ? "Compartilhando a tela" : "Chamada em andamento")
            .setContentText("FappZap")
            .setOngoing(true)
            .build();
        // Every start uses the same notification id, so a later start replaces the shown
        // notification rather than adding a second one.
        ServiceCompat.startForeground(this, ID, n, tela
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        // If the system kills the process, the service is not recreated; it only comes back
        // through another explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
