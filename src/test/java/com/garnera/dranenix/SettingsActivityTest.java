package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dranenix.models.SettingsImageBtn;
import com.dranenix.models.SettingsTextBtn;

import app.codec2.GameSettings;
import app.model.GameSession;

/**
 * Settings: a toggle writes its preference, the dictionary row opens its chooser, the ad-free row stays inactive
 * (nothing is bought), and the "More" menu opens the review page, the tutorial and the feedback page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void togglesAndOpensItsScreens() throws Exception {
        SettingsActivity a = (SettingsActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), SettingsActivity.class)).get();
        GameSession session = a.session;

        // a toggle: index 0 is "on", and the preference follows the tap
        SettingsImageBtn recent = a.findViewById(R.id.txt_archive_btn);
        boolean shown = session.isArchiveListEnabled();
        assertEquals(shown ? 0 : 1, recent.getIndex());
        recent.performClick();
        assertEquals(!shown, session.isArchiveListEnabled());
        assertEquals(shown ? 1 : 0, recent.getIndex());

        // the ad-free year is not bought here: its row stays "Inactive" and a tap buys nothing
        SettingsTextBtn adFree = a.findViewById(R.id.txt_purchase_one_year_ad_btn);
        assertEquals(0, adFree.getIndex());
        a.findViewById(R.id.ll_purchase_one_year_ad_arrow).performClick();
        AppTestSupport.run(200);
        assertFalse(GameSettings.autoTilePlacement);
        assertEquals(0, adFree.getIndex());

        // the dictionary chooser: UK English is stored and shown on return
        a.findViewById(R.id.txt_dictionary_btn).performClick();
        Intent chooser = next();
        assertEquals(DictionarySelectionActivity.class.getName(), chooser.getComponent().getClassName());
        AppTestSupport.launch(chooser).get().findViewById(R.id.rl_uk_body).performClick();
        assertEquals("sow", session.getDictionary());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, ((SettingsTextBtn) a.findViewById(R.id.txt_dictionary_btn)).getIndex());

        String[] menu = {a.getString(R.string.leave_a_review), a.getString(R.string.quick_tutorial), a.getString(R.string.send_feedback)};
        for (String item : menu) {
            a.findViewById(R.id.txt_more).performClick();
            ScreenSteps.choose(item);
        }
        // the last started comes first
        assertEquals("https://www.wordgame.example/support/", next().getDataString());
        assertEquals(TutorialActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("https://market.android.com/details?id=com.example.tilegame", next().getDataString());
    }

    private static Intent next() {
        return shadowOf(AppTestSupport.app()).getNextStartedActivity();
    }
}
