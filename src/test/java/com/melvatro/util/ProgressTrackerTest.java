/*
 * Records each percentage the tracker passes to its listener and compares the whole sequence.
 */
package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Stage codes of a conversion become overall percentages for the progress listener. */
class ProgressTrackerTest {

    @Test
    void stagesMapToPercentages() {
        List<Integer> percents = new ArrayList<>();
        ProgressTracker tracker = new ProgressTracker((step, percent, message, millis) -> percents.add(percent));
        tracker.report(0, "begin");
        tracker.report(5, null);
        tracker.report(10, "parsed");
        tracker.report(10, "parsed"); // a repeat is not reported again
        tracker.report(30, "pages");
        // From here each report of stage 40 moves on by 5 points, from 69 to 74 to 79, so its
        // repeat is reported.
        tracker.setStepSize(5);
        tracker.report(40, "page");
        tracker.report(40, "page");
        tracker.report(50, "done");
        // Stage 5 gives 1, stage 10 gives 25, stage 30 gives 69 and stage 50 gives 100.
        assertEquals(List.of(0, 1, 25, 69, 74, 79, 100), percents);
    }
}
