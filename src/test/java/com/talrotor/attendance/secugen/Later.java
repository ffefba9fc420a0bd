package com.talrotor.attendance.secugen;

/** Runs an action on another thread after a delay, while the test's own thread waits in a capture. */
public class Later {

    public static void run(long delayMs, Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }
}
