/*
 * Turns stage codes reported during a conversion into a percentage and forwards them to a wrapped
 * ProgressListener, together with the elapsed time and a rate in milliseconds per percent. report
 * maps each known code either to a fixed percentage or to an increment, and skips the forward when
 * both the whole percent and the code match the previous call. Code 40 adds the per-page share set
 * by setStepSize; until that is called, stepSize is zero and code 40 does not move the percentage.
 */
package com.melvatro.util;

import com.melvatro.ProgressListener;

public class ProgressTracker implements ProgressListener
{
    private ProgressListener listener;
    private float            percent   = 0;
    private float            stepSize;

    // we are assuming milliseconds
    private long             startTime = System.currentTimeMillis();
    /**
     * lastStep holds the last whole percent reported and lastPercent the last code; starting both
     * at -1 makes the first report always go out.
     */
    private int              lastPercent = -1, lastStep = -1;

    // Percentages reported for the stages of the conversion
    private final static int STEP_INITIAL = 1; // 1 -> 1%
    private final static int STEP_PARSED = 25;
    private final static int STEP_LAYOUT = 30;
    private final static int STEP_RENDER = 60;
    private final static int STEP_MIDDLE = 69;
    private final static int STEP_FINAL = 94;
    private final static int MAX_PERCENT = 100;
    private final static int STEP_FINISH = 69;

    public ProgressTracker(ProgressListener listener)
    {
        startTime = System.currentTimeMillis();
        this.listener = listener;
    }

    public void report(int progress, String msg)
    {
        if (listener == null)
        {
            return;
        }
        if (msg == null)
        {
            msg = "";
        }
        // A code not listed leaves percent unchanged but is still forwarded when it differs from
        // the previous code.
        switch (progress)
        {
            case 0 :
                // Code 0 is sent at once with zero percent and zero duration and does not update
                // the last values.
                listener.progressUpdate(progress, 0, msg, 0);
                return;
            case 5 :
                percent = STEP_INITIAL;
                break;
            case 10 :
                percent = STEP_PARSED;
                break;
            case 15 :
                percent = STEP_LAYOUT;
                break;
            case 20 :
                // Each code 20 adds one percent but never goes beyond STEP_RENDER, so repeated
                // calls stop at 60.
                if (percent < STEP_RENDER)
                {
                    percent += 1;
                }
                break;
            case 25 :
                percent = STEP_RENDER;
                break;
            case 30 :
                percent = STEP_MIDDLE;
                break;
            case 40 :
                percent += stepSize;
                break;
            case 45 :
                percent = STEP_FINAL;
                break;
            case 55 :
                percent = STEP_FINISH;
                break;
            case 50 :
                percent = MAX_PERCENT;
                long duration = System.currentTimeMillis() - startTime;
                // Milliseconds per percent: 5000 ms at 100 percent gives 50.00; commas are
                // replaced so the number always uses a dot.
                float rate = percent > 0 ? duration / percent : 0;
                listener.progressUpdate(progress, MAX_PERCENT,
                        msg + " (rate: " + String.format("%.2f", rate).replace(',', '.') + " ms/%)", duration);
                return;
        }

        long duration = System.currentTimeMillis() - startTime;
        float rate = percent > 0 ? duration / percent : 0;
        // Repeated calls with the same code and the same whole percent are dropped; for example, a
        // second code 20 once the value is capped at 60 sends nothing.
        if(lastStep != (int)percent || lastPercent != progress) {
            listener.progressUpdate(progress, (int) percent,
                    msg + " (rate: " + String.format("%.2f", rate).replace(',', '.') + " ms/%)", duration);
        }
        lastStep = (int)percent;
        lastPercent = progress;
    }

    public void progressUpdate(int progressCode, int progressPercent, String message, long duration)
    {
        // does nothing, just to break the chain, nothing expected to appear here
    }

    public void setStepSize(int pagesCounter)
    {
        // Divides the span between STEP_MIDDLE and STEP_FINAL among the pages: 10 pages give (94 -
        // 69) / 10 = 2.5 percent per code 40; zero or negative counts are treated as one page.
        stepSize = (float) (1F * (STEP_FINAL - STEP_MIDDLE) / Math.max(1, pagesCounter));
    }
}
