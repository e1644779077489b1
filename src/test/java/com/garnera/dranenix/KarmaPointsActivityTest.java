package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.codec2.GameSettings;

/** Karma: the five best holders, the user's own rank below them and percentile; earning fails when no rewarded ad fills. */
@RunWith(RobolectricTestRunner.class)
public class KarmaPointsActivityTest {

    @Test
    public void showsTopFiveOwnRankAndEarnFailsWithoutAnAd() throws Exception {
        // a process started from a notice: its first screen, the game list, brings the ad SDK up, 2 s after it opens
        AppTestSupport.startServer();
        AppTestSupport.launch(new Intent(AppTestSupport.app(), GamesListActivity.class));
        AppTestSupport.run(2100);
        AppTestSupport.stopServer();
        GameSettings.guid = "100000000041";
        // this device's user (signed in before) holds 5 points; six other players hold more
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseDatabase.getInstance().getReference().child("KarmaPoints").child(uid).setValue(entry("Ann Me", 5, GameSettings.guid));
        for (int i = 1; i <= 6; i++) FirebaseDatabase.getInstance().getReference().child("KarmaPoints").child("other" + i).setValue(entry("Player " + i, i * 10, "20000000000" + i));

        KarmaPointsActivity a = (KarmaPointsActivity) AppTestSupport.launch(new Intent(AppTestSupport.app(), KarmaPointsActivity.class)).get();
        assertTrue(ScreenSteps.shows(a, "Ann Me"));
        List<String> texts = AppTestSupport.visibleTexts(a);
        // rank, name, points: the top five, then the user seventh
        int top = texts.indexOf("Player 6") - 1;
        assertEquals(List.of("1", "Player 6", "60", "2", "Player 5", "50", "3", "Player 4", "40", "4", "Player 3", "30", "5", "Player 2",
                "20", "7", "Ann Me", "5"), texts.subList(top, top + 18));
        // the lowest of 7 holders: 1 * 100 / 7
        assertTrue(texts.contains("14%"));

        // no ad fills: the loading dialog closes on the failed load, the network message shows and nothing is awarded
        a.findViewById(R.id.llEarnKarmaPointBtn).performClick();
        AppTestSupport.run(500);
        assertEquals(List.of(a.getString(R.string.network_err_msg), "OK"), AppTestSupport.dialogTexts());
        assertEquals("5", String.valueOf(((Map<?, ?>) karma(uid)).get("points")));
    }

    private static Map<String, Object> entry(String name, int points, String guid) {
        Map<String, Object> m = new HashMap<>();
        m.put("username", name);
        m.put("points", String.valueOf(points));
        m.put("guid", guid);
        return m;
    }

    private static Object karma(String uid) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("KarmaPoints").child(uid).addValueEventListener(new ValueEventListener() {
            public void onCancelled(DatabaseError error) {
            }

            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }
        });
        AppTestSupport.run(50);
        return value[0];
    }
}
