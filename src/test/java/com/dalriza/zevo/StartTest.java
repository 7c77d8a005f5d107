/*
 * Checks the first-run flow. After App.start(true) the warning popup is showing. After App.agree
 * the popup is closed and the header shows the connecting label. After App.idle(8000) the header
 * has moved on to the pull-to-refresh label. Both labels are compared with string resources, not
 * with fixed text.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void warningShowsUntilAgreedThenScanStarts() throws Exception {
        MainActivity activity = App.start(true);
        assertTrue(App.warning().isShowing());

        App.agree();

        assertFalse(App.warning().isShowing());
        assertEquals(activity.getString(R.string.connecting_label),
                ((TextView) activity.findViewById(R.id.header_label)).getText().toString());
        App.idle(8000);
        assertEquals(activity.getString(R.string.pull_to_refresh_label),
                ((TextView) activity.findViewById(R.id.header_label)).getText().toString());
    }
}
