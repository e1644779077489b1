package com.garnera.dranenix;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Reached only through GlobalAccountManager, on a new instance, once the server has replaced the
 * guid by the premium one (GameSettings.guid already holds it). Only ctx is used.
 */
public class PremiumGuidActivity extends MainActivity {

	public PremiumGuidActivity() {
	}

	/**
	 * Tells the user the new id is active and reopens the game list under it.
	 */
	public void onChangeSuccess(Context ctx, boolean ok) {
		Toast.makeText(ctx, R.string.premium_id_active, Toast.LENGTH_LONG).show();
		Intent intent = new Intent(ctx, GamesListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}
}
