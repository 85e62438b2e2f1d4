package com.melneno.sem;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The app's start: DishpigActivity with the store's stand-in, its log on stdout. */
public class DishpigStart extends AppRun
{
    @Test
    public void start()
    {
        // Streams every log line to stdout, so a run shows the whole start.
        ShadowLog.stream = System.out;
        start(true);
        assertTrue(engine().contains("activityCreated"));
    }
}
