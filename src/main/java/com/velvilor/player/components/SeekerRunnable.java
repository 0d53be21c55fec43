/*
 * Repeats seeks while a control is held. Every 100 ms it passes the current step to the delegate,
 * until another thread calls stop.
 */
package com.velvilor.player.components;

import java.util.concurrent.atomic.AtomicBoolean;

public class SeekerRunnable implements Runnable {

    /**
     * Steps pair with hold by index, and the step advances once the hold lasts 100 × hold[index]
     * ms. So seeks move 10 s at a time for the first 3 s, 30 s until 6 s, then 60 s. Each advance
     * skips that tick's seek.
     */
    public static final int[] steps = {10, 30, 60};
    public static final int[] hold = {30, 60, 100};

    private int index = 0;
    private SeekerDelegate delegate;
    private AtomicBoolean stop = new AtomicBoolean(false);

    public SeekerRunnable(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {

        long t = System.currentTimeMillis();

        while (! stop.get()) {
            sleep(100);
            long press = System.currentTimeMillis() - t;

            if (press >= 100 * hold[index] && index != hold.length - 1) {
                index += 1;
                continue;
            }

            delegate.seek(steps[index]);
        }
    }

    private void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
        }
    }

    public void stop() {
        stop.set(true);
    }
}
