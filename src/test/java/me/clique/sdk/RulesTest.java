package me.clique.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void durations() {
        assertEquals("1:20", ConverterUtils.secondsToTime(79.6));
    }
}
