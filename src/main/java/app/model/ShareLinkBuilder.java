/*
 * Builds referral links carrying utm query parameters. The four-argument constructor picks medium
 * and content values from the sharing choices, in full or abbreviated form, and uses the game id
 * as the campaign. buildPlayStoreLink formats those fields into a query, while buildWebsiteLink
 * uses fixed values and the stored guid.
 */
package app.model;

import app.codec2.GameSettings;
import com.garnera.dranenix.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareLinkBuilder {

	private String source = null;
	private String medium = null;
	private String content = null;
	private String campaign = null;
	
	public String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.tilegame&referrer=";
	public String websiteUrl = "https://www.tilegame.example/download.php?";

	public ShareLinkBuilder() {}
	
	public ShareLinkBuilder(boolean emailSelected, boolean facebookSelected, String gameId, boolean isShort) {
		if(!isShort){
			source = "application";
			if(facebookSelected){
				medium = "facebookshare";
			} else {
				medium = "twittershare";
			}
			if(emailSelected){
				content = "emailreferrer";
			} else {
				content = "fbreferrer";
			}
			campaign = gameId;
		} else {
			if(facebookSelected){
				medium = "fs";
			} else {
				medium = "ts";
			}
			if(emailSelected){
				content = "er";
			}else{
				content = "fr";
			} 
			campaign = gameId;	
		}
	}
	
	/**
	 * Returns null only if UTF-8 is unsupported, and UTF-8 is a charset every Java platform must
	 * provide.
	 */
	private String urlEncode(String input){
		String result = null;
		try{
			result = URLEncoder.encode(input, "UTF-8");
		}catch(UnsupportedEncodingException e){
			MainActivity.logError(e);
		}
		return result;
	}
	
	/**
	 * Writes name=value with the value as given. Because it always returns true, the separator
	 * after utm_content is always added.
	 */
	private boolean appendParam(StringBuilder sb, String value, String paramName){
		sb.append(paramName);
		sb.append("=");
		sb.append(value);
		return true;
	}
	
	private String buildQuery(){
		
		StringBuilder sb = new StringBuilder();
		appendParam(sb, source, "utm_source");
		sb.append("&");
		appendParam(sb, medium, "utm_medium");
		sb.append("&");
		if(appendParam(sb, content, "utm_content")){
			sb.append("&");
		}
		appendParam(sb, campaign, "utm_campaign");
		return sb.toString();
	}
	
	public String buildPlayStoreLink(){
		// The query is encoded, appended to the base, and then the whole string is encoded again,
		// so an '&' in the query becomes %26 and then %2526.
		return urlEncode(playStoreUrl + urlEncode(buildQuery()));
	}
	
	public String buildWebsiteLink(){
		String userName = "";
		String medium = "um=gs";
		String content = "ut=gr";
		userName = "uc=" + GameSettings.guid;
		// The '=' and '&' characters are encoded too, becoming %3D and %26.
		String finalQry = urlEncode(medium + "&" + content + "&" + userName);
		return websiteUrl + finalQry;
	}
	
}
