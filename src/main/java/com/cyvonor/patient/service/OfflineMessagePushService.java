/*
 * Background service that runs a thread which, every 10 seconds, broadcasts the
 * "com.cyvonor.vedio.call" action with an empty "extJson" extra through the application context.
 * onStartCommand starts that thread once, and onDestroy stops it. START_STICKY asks the system to
 * recreate the service if it is killed.
 */
package com.cyvonor.patient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvonor.application.PatientApplication;

public class OfflineMessagePushService extends Service {
    private MessageThread messageThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the live thread rather than starting a second broadcaster.
        if (messageThread != null && messageThread.isAlive()) {
            return Service.START_STICKY;
        }
        messageThread = new MessageThread();
        messageThread.isRunning = true;
        messageThread.start();


        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (messageThread != null) {
            // The flag is cleared first, then the interrupt wakes the sleep. The catch in run
            // swallows the InterruptedException, and the loop then exits because isRunning is now
            // false.
            messageThread.isRunning = false;
            messageThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class MessageThread extends Thread {
        /**
         * Volatile so that a write from the main thread in onDestroy is seen by this thread's loop
         * check.
         */
        public volatile boolean isRunning = true;

        public void run() {
            while (isRunning) {
                try {
                    // The sleep comes before the broadcast, so the first broadcast goes out 10
                    // seconds after start, not at once.
                    Thread.sleep(1000 * 10);
                    System.out.println("offline push service is running=====");
                    Intent _intent = new Intent("com.cyvonor.vedio.call");
                    _intent.putExtra("extJson", "");
                    PatientApplication.getInstance().sendBroadcast(_intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
