/*
 * Shows a word-of-the-day web page for the word passed in the "data" extra. onCreate builds the
 * page URL and reads the "isLoding" flag. It also enables JavaScript and zoom, shows a loading
 * dialog, and installs a WebViewClient that dismisses the dialog when a page finishes. On first
 * launch only, init sizes the header and loads the URL. Back goes through navigateBack, which
 * either reopens the games list or just closes, depending on that flag.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.codec2.GameSettings;
import app.codec2.ScreenIds;

@SuppressLint("InlinedApi")
public class WordOfDayActivity extends MainActivity {

	private RelativeLayout headerLayout = null;
	private RelativeLayout bodyLayout = null;
	private ImageView logoImage = null;
	private ImageView backButton = null;
	private WebView webView = null;
	private String wordOfDayUrl = null;
	private boolean isFirstLaunch = true;
	/**
	 * Read from the "isLoding" extra. When false, back starts GamesListActivity itself; when true,
	 * back only finishes this screen.
	 */
	private boolean loadingFlag = false;
	private WebSettings webSettings = null;

	private void applyLayoutSizes() {
		runOnUiThread(new Thread() {
			public void run() {

				headerLayout.getLayoutParams().height = scaleHeight(44);
				headerLayout.setPadding(0, 0, scaleWidth(16), 0);
				logoImage.getLayoutParams().width = scaleWidth(136);
				logoImage.getLayoutParams().height = scaleHeight(28);
				bodyLayout.setPadding(scaleWidth(6), 0, scaleWidth(6),
						scaleHeight(2));

				final LinearLayout rlback = (LinearLayout) findViewById(R.id.backborder);
				rlback.setPadding(scaleWidth(16), 0, 0, 0);
				rlback.getLayoutParams().height = scaleWidth(44);
				rlback.getLayoutParams().width = scaleWidth(44);
				rlback.setOnClickListener(WordOfDayActivity.this);

				backButton.getLayoutParams().width = scaleWidth(37);
				backButton.getLayoutParams().height = scaleHeight(32);
			}

		});
	}

	private void navigateBack() {
		// When loadingFlag is false, GamesListActivity is started with CLEAR_TOP before this
		// screen unregisters and finishes. When it is true, the screen only unregisters and
		// finishes. Both paths request the slide-left-to-right transition.
		runOnUiThread(new Thread() {
			public void run() {
				if (!loadingFlag) {

					launchIntent = new Intent(
							WordOfDayActivity.this,
							GamesListActivity.class);

					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(launchIntent);
					overridePendingTransition(R.anim.slideinfromleft,
							R.anim.slideouttoright);

					accountManager.removeActivityManager(WordOfDayActivity.this
							.getClass().getSimpleName());
					WordOfDayActivity.this.finish();
				} else {
					accountManager.removeActivityManager(WordOfDayActivity.this
							.getClass().getSimpleName());
					WordOfDayActivity.this.finish();
					overridePendingTransition(R.anim.slideinfromleft,
							R.anim.slideouttoright);
				}

			}
		});
	}

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {

		// goBack runs before super.onGameKey, so the base class still receives the back key after
		// navigation has started.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			goBack();
		super.onGameKey(keyCode, event);
	}

	public void goBack() {
		navigateBack();
	}

	@Override
	public void init() {
		// isFirstLaunch is cleared in onRestart, so coming back to a stopped screen does not
		// reload the page or resize the header.
		if (isFirstLaunch) {
			applyLayoutSizes();
			webView.loadUrl(wordOfDayUrl);
			onAccountLinked(ScreenIds.WORD_OF_DAY_SCREEN.name());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The back area and the back arrow both fall through to goBack.
		case R.id.backborder:
		case R.id.ivWordofdayBack:
			goBack();
			break;
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wordofday_layout);
		headerLayout = (RelativeLayout) findViewById(R.id.rlHeading);
		logoImage = (ImageView) findViewById(R.id.ivDranenix);
		bodyLayout = (RelativeLayout) findViewById(R.id.rlBodyTag);
		backButton = (ImageView) findViewById(R.id.ivWordofdayBack);
		backButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		String word = getIntent().getStringExtra("data");
		// A missing "data" extra appends an empty string, not "null".
		wordOfDayUrl = GameSettings.serverUrl("https://www.wordsite.example/wordoftheday?word=")
				+ (word == null ? "" : word);

		loadingFlag = getIntent().getBooleanExtra("isLoding",
				loadingFlag);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// The dialog is shown before the client is installed. onPageFinished dismisses it each
		// time a page finishes, including pages opened from links.
		showLoadingDialog();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissLoadingDialogOnUi();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this WebView, and returning true keeps the system from
				// handling it as well.
				view.loadUrl(url);
				return true;
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isFirstLaunch = false;
	}
}
