package com.garnelin.easyswitch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started next to FloatingViewService on API 23 and below. It posts the same foreground
 * notification (same id) and then leaves the foreground, which takes the shared notification away
 * while FloatingViewService stays in the foreground.
 */
public class FakeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FloatingViewService.showPersistentNotification(this);
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
