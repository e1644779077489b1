/*
 * Builds a word-lookup dialog that checks a typed word against a dictionary service and lists its
 * meanings. The constructor inflates and styles the views, and getView clears the field for reuse.
 * Enter in the field calls search, which resets the meaning list and hands the trimmed word to
 * lookupWord. lookupWord posts on a background thread, collects descriptions into the list and
 * passes a valid or invalid verdict to showResult. showResult draws the icon and one bulleted row
 * per meaning on the UI thread, and any edit to the field hides the icon and clears the shown
 * meanings.
 */
package com.garnera.dranenix;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.model.ListTagHandler;
import app.net.HttpClient;

public class DictionaryDialog implements View.OnKeyListener
{
	private RelativeLayout headingLayout = null;
	private RelativeLayout userNameLayout = null;
	private ImageView logoIcon = null;
	private LinearLayout meaningHolder = null;
	private LinearLayout descriptionHolder = null;
	private TextView titleText = null;
	private EditText wordField = null;
	LinearLayout adTab = null;
	private MainActivity activity = null;
	View dialogView = null;
	private String searchWord = null;
	private String dictionaryCode = null;
	boolean wordValid =false;
	JSONObject requestParams = null;
	/**
	 * Replaced with a new Vector by each search; volatile so the lookup thread's identity check
	 * against target sees the latest list.
	 */
	private volatile Vector<String> meanings = new Vector<>();
	private boolean enterArmed = true;
	
	public DictionaryDialog(MainActivity activity, String dictionaryCode)
	{
		this.activity= activity;
		this.dictionaryCode = dictionaryCode;
		dialogView = View.inflate(activity, R.layout.dictionary_live_dialog, null);
		RelativeLayout rootId=(RelativeLayout)dialogView.findViewById(R.id.activityRoot);
		rootId.setPadding(
				this.activity.scaleWidth(5),
				this.activity.scaleWidth(120),
				this.activity.scaleWidth(5),
				0);
		headingLayout = (RelativeLayout)dialogView.findViewById(R.id.rlnewheading);
		logoIcon = (ImageView)dialogView.findViewById(R.id.ivLogo_icon);
		userNameLayout = (RelativeLayout)dialogView.findViewById(R.id.llUserName);
		wordField = (EditText)dialogView.findViewById(R.id.edField);
		
		wordField.setOnKeyListener(this);
		wordField.addTextChangedListener(new SearchTextWatcher());
		titleText = (TextView)dialogView.findViewById(R.id.tvTitle);
		meaningHolder = (LinearLayout)dialogView.findViewById(R.id.llMeaningHolder);
		descriptionHolder = (LinearLayout)dialogView.findViewById(R.id.llDescription);
		adTab = (LinearLayout)dialogView.findViewById(R.id.llGameBoardAdTab);
		styleViews();
	}
	
	/**
	 * Runs the request on a new thread and hands the verdict to showResult, which switches to the
	 * UI thread. Meanings are added to the list current at call time, which search() replaces first.
	 */
	private void lookupWord(String word)
	{
		final String key = word;
		final Vector<String> target = meanings;
		new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				DictionaryDialog.this.activity.showLoadingDialog();
				try
				{
					String serviceUrl = GameSettings.serverUrl("https://search.example/engine/dictionary_search_v1.php");
					requestParams = new JSONObject();
					requestParams.put("mobile", "y");
					requestParams.put("meaning", "y");
					requestParams.put("dic", dictionaryCode);
					requestParams.put("word", key);
					
					byte fail = 0;
					try
					{
						//performs up to 3 attempts
						JSONObject responseObj = null;
						do
						{
							// postJson is retried until it returns non-null, at most three times;
							// a null after the third try leads to the network error branch below.
							responseObj=HttpClient.postJson(false,serviceUrl,requestParams);	
							fail++;
						}
						while (fail < 3 && responseObj == null);
						
						if(responseObj != null)
						{
							String response = responseObj.optString("err");
							// err 0 means the word was found, and its meanings are read from
							// meaning[word]. err 1 shows no error dialog and later the not-valid
							// icon. Any other value shows the network error, and also the
							// not-valid icon if it parses as an integer.
							if(response.equalsIgnoreCase("0"))
							{
								JSONObject meaningObj = responseObj.optJSONObject("meaning");
								if(meaningObj != null)
								{
									JSONArray meaningArr=meaningObj.optJSONArray(key);
									if(meaningArr != null&&meaningArr.length()>=1)
									{
										for (int i = 0; i < meaningArr.length(); i++)
										{
											JSONObject eachObj = meaningArr.optJSONObject(i);
											// optString returns an empty string for a missing
											// description, so entries without text are skipped.
											String desc =eachObj.optString("description");
											if(desc.length()>0)
												target.add(desc);
										}
									}
								}
							}
							else if(!response.equalsIgnoreCase("1"))
							{
								DictionaryDialog.this.activity.session.playSound(GameSettings.soundError);
								DictionaryDialog.this.activity.showErrorDialog(
										R.string.d_oops, DictionaryDialog.this.activity.getResources().getString(R.string.network_err_msg));
							}
							// Only the lookup whose list is still current redraws; an older lookup
							// finishing late leaves the screen alone. A non-numeric err makes
							// parseInt throw, which the catch below logs.
							if (target == meanings) showResult(Integer.parseInt(response)==0?true:false);
						}
						else
						{
							activity.session.playSound(GameSettings.soundError);
							activity.showErrorDialog(
									R.string.d_oops, DictionaryDialog.this.activity.getResources().getString(R.string.network_err_msg));	
						}
					}
					catch(Exception e)
					{
						activity.logError(e);
					}
					// Reached after the inner catch as well, so the loading dialog is dismissed
					// whether or not parsing failed.
					requestParams = null;
					activity.dismissLoadingDialogOnUi();	
				}
				catch (Exception e)
				{
					activity.dismissLoadingDialogOnUi();
					activity.logError(e);
				}
			}
		}).start();
	}

	/**
	 * Responsible to style the view's
	 */
	private void styleViews() 
	{
		titleText.setTextSize(0, activity.scaleWidthFloat(16));
		titleText.setTypeface(activity.appStorage.getFonts().bold);
		headingLayout.getLayoutParams().height = activity.scaleHeight(35);
		userNameLayout.setPadding(
				activity.scaleWidth(10),
				activity.scaleWidth(10),
				activity.scaleWidth(10),
				activity.scaleWidth(10));
		wordField.setPadding(activity.scaleWidth(10), 0, 0, 0);
		wordField.setTextSize(0,activity.scaleHeight(14));
		wordField.setTypeface(activity.appStorage.getFonts().bold);
		wordField.setHint(activity.getString(R.string.type_word_here));
		wordField.setTypeface(activity.appStorage.getFonts().regular);
		logoIcon.getLayoutParams().width = activity.scaleWidth(80);
		logoIcon.getLayoutParams().height = activity.scaleWidth(26);
		meaningHolder.setPadding(
				activity.scaleWidth(16),
				activity.scaleWidth(16),
				activity.scaleWidth(16),
				activity.scaleWidth(16));
	}
	
	private void showResult(final boolean valid)
	{
		this.activity.runOnUiThread(new Thread()
		{
			@Override
			public void run() {
				
				// Rows are appended to descriptionHolder without clearing it; search and the text
				// watcher clear it beforehand.
				wordValid = valid;
				meaningHolder.setVisibility(View.VISIBLE);
				logoIcon.setVisibility(View.VISIBLE);
				if(valid){
					logoIcon.setBackgroundResource(R.drawable.is_valid);
				}else{
					logoIcon.setBackgroundResource(R.drawable.not_valid);
				}
				for (int i = 0; i < meanings.size(); i++) {
			        TextView textView = new TextView(activity);
			        textView.setTextSize(0,activity.scaleHeight(12));
			        textView.setTypeface(activity.appStorage.getFonts().regular);
			        textView.setTextColor(Color.parseColor("#6d6d72"));
			        // Each meaning is wrapped in a one-item HTML list and rendered with
			        // ListTagHandler passed as the tag handler.
			        textView.setText(Html.fromHtml("<ul><li>" + meanings.get(i) + "</li></ul>", null, new ListTagHandler()));
			        descriptionHolder.addView(textView);
	        	}
			
			}
			
		});
	}
	
	/**
	 * Gets the dialog view. Used to show dialog.
	 */
	public View getView()
	{
		try {
			// Clearing the text also fires SearchTextWatcher, which hides the icon and clears the
			// meanings again.
			wordField.setText("");
			logoIcon.setVisibility(View.GONE);
			descriptionHolder.removeAllViews();
			wordField.requestFocus();
			activity.toggleKeyboard();
		} catch (Exception e) {
			activity.logError(e);
		}
		
		dialogView.setTag(GameSettings.DialogType.DICTIONARY.name());
		return dialogView;
	}
	
	/**
	 * Hides the results and starts a fresh meanings list before the lookup, so an in-flight lookup
	 * no longer matches and cannot draw. An empty or blank field sends no request, and exceptions
	 * are swallowed.
	 */
	public void search()
	{
		try {
			meaningHolder.setVisibility(View.GONE);
			descriptionHolder.removeAllViews();
			meanings = new Vector<>();
			searchWord=wordField.getText().toString().trim();
			if(searchWord!=null && searchWord.length()>0)
				lookupWord(searchWord);	
		} catch (Exception e) {
		}
	}
	
	private class SearchTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) 
		{			
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after)
		{			
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			logoIcon.setVisibility(View.GONE);
			descriptionHolder.removeAllViews();
		}
		
	}
		
	/**
	 * A key press delivers both a down and an up event. Enter down searches and disarms the flag,
	 * and Enter up takes the else branch and rearms it, so one press searches once. Returning
	 * false lets the field handle the key as well.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		/*
		 * The flag lets the enter key start a search only on every other key event.
		 */
		if(enterArmed&&keyCode==KeyEvent.KEYCODE_ENTER)
		{
			activity.session.playSound(GameSettings.soundButtonTouch);
			search();
			enterArmed = false;
		}
		else
		{
			enterArmed = true;
		}
		return false;
	}
}
