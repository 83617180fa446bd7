/*
 * Checks that ScoreView shows its score as four zero-padded digits and caps the display at 9999,
 * while getScore keeps the full value.
 */
package com.selrodor.live.view;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selrodor.live.MainActivity;
import com.selrodor.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewTest {
    @Test
    public void scoreIsZeroPaddedAndClampedToTheDigits() {
        // The view comes from the launched activity's layout rather than being built on its own.
        ScoreView view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.score_view);
        view.setScore(42);
        assertEquals("0042", digits(view));
        view.setScore(12345);
        assertEquals("9999", digits(view));
        assertEquals(12345, view.getScore());
    }

    /**
     * Joins the text of each child in order, one TextView per digit.
     */
    private static String digits(ScoreView view) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            digits.append(((TextView) view.getChildAt(i)).getText());
        }
        return digits.toString();
    }
}
