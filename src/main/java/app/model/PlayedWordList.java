/*
 * Turns a JSON array of scored tile sets into ItemGroup entries that hold the score, the tiles and
 * the full word read off the board. parseWords reads each entry's "col,row,letter" strings and
 * takes the letters between, before and after the placed tiles from the shared TileLayout. It then
 * stores the word. The first call consumes the JSON, so later calls leave words unchanged.
 */
package app.model;

import com.garnera.dranenix.GameBoardActivity;
import com.garnera.dranenix.MainActivity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayedWordList {
	
	/**
	 * Filled by parseWords and read directly by callers, one ItemGroup per JSON entry, in input
	 * order.
	 */
	public Vector<ItemGroup> words = new Vector<ItemGroup>();
	private GameBoardActivity activity = null;
	private JSONArray json;

	public PlayedWordList(GameBoardActivity activity, JSONArray json){
		this.activity = activity;
		this.json = json;
	}
	
	/**
	 * Builds each word right to left, then reverses it. Only TileViews whose onRack is true count
	 * as letters. Every scan stops at the board edge (index 0 or 14) or at the first cell that
	 * fails that test.
	 */
	public void parseWords(){
		// Any failure is logged and ends parsing; the words already added are kept.
		try{
			if(json == null) return;
			TileLayout layout = activity.appStorage.getTileLayout();
			int startRow = 0;
			int endRow = 0;
			int startCol = 0;
			int endCol = 0;
			// walk back from the previous tile to pick up board letters lying between placed tiles
			int rowCursor = 0;
			int colCursor = 0;
			
			String word = null;
			boolean isHorizontal = true;
			
			JSONObject jObj = null;
			JSONArray jTempArray = null;
			Vector<Tile2> vec;
			for(int i=0; i<json.length(); i++){
				jObj = json.optJSONObject(i);
				String theScore = jObj.optString("score");
				jTempArray = jObj.optJSONArray("set");
				vec = new Vector<Tile2>();
				String backwards = "";
				if(jTempArray.length() > 1){
					String newMiddle = "";
					for(int j=0; j<jTempArray.length();j++){
						// Each set entry is "col,row,letter". The whole letter field goes into the
						// word, but only its first character goes into the Tile2.
						String s1[] = jTempArray.optString(j).split(",");
						endRow = Integer.parseInt(s1[1]);
						endCol = Integer.parseInt(s1[0]);

						// The first tile fixes the line and seeds both cursors. The cursors are
						// never reset, so each later gap walk starts from the previous tile.
						if(j == 0){
							startCol = endCol;
							startRow = endRow;
							rowCursor = startRow;
							colCursor = startCol;
						}
						if(j >= 1){
							// The gap walk moves toward lower indices, so it only collects letters
							// when each tile lies at a lower column (or row) than the one before.
							// The loop stops on reaching the new tile or on passing index 0.
							if(endRow == startRow){
								isHorizontal = true;
								colCursor--;
								for(; colCursor != endCol && colCursor != -1; colCursor--){
									TileView tv = layout.tiles[startRow][colCursor];
									if(tv != null && tv.onRack){
										newMiddle += tv.blank ? tv.blankLetter : tv.letter;
									}
								}
							} else if(endCol == startCol){
								isHorizontal = false;
								rowCursor--;
								for(; rowCursor != endRow && rowCursor != -1; rowCursor--){
									TileView tv = layout.tiles[rowCursor][startCol];
									if(tv != null && tv.onRack){
										newMiddle += tv.blank ? tv.blankLetter : tv.letter;
									}
								}
							}
						}
						
						
						newMiddle += s1[2];
						vec.add(new Tile2(s1[2].charAt(0), endRow, endCol));
						
						
					}
					// fore prepends while moving right, so it holds the letters after the first
					// tile in reverse: X at startCol+1 and Y at startCol+2 give "YX". The column
					// branch does the same with rows.
					if(isHorizontal){
						String fore = "";
						for(int j=startCol+1; j<=14;j++){
							TileView tv = layout.tiles[startRow][j];
							if(tv != null && tv.onRack){
								fore = (tv.blank ? tv.blankLetter : tv.letter) + fore;
							}else {
								break;
							}
						}
						// backwards runs from the last tile toward index 0 and is appended,
						// keeping the whole string in right-to-left order.
						for(int j=endCol-1; j>=0;j--){
							TileView tv = layout.tiles[startRow][j];
							if(tv != null && tv.onRack){
								backwards += tv.blank ? tv.blankLetter : tv.letter;
							}else {
								break;
							}
						}
						word = fore + newMiddle + backwards;

					}else{
						String fore = "";
						for(int j=startRow+1; j<=14;j++){
							TileView tv = layout.tiles[j][startCol];
							if(tv != null && tv.onRack){
								fore = (tv.blank ? tv.blankLetter : tv.letter) + fore;
							}else {
								break;
							}
						}
						for(int j=endRow-1; j>=0;j--){
							TileView tv = layout.tiles[j][startCol];
							if(tv != null && tv.onRack){
								backwards += tv.blank ? tv.blankLetter : tv.letter;
							}else {
								break;
							}
						}
						word = fore + newMiddle + backwards;
					}
				}else if(jTempArray.length() == 1){
					
					// A lone tile has no direction, so both its column word and its row word are
					// built.
					String s1[] = jTempArray.optString(0).split(",");
					endRow = Integer.parseInt(s1[1]);
					endCol = Integer.parseInt(s1[0]);
					String newMiddle = "";
					
					newMiddle += s1[2];
					vec.add(new Tile2(s1[2].charAt(0), endRow, endCol));
					
					String fore = "";
					for(int j=endRow+1; j<=14;j++){
						TileView tv = layout.tiles[j][endCol];
						if(tv != null && tv.onRack){
							fore = (tv.blank ? tv.blankLetter : tv.letter) + fore;
						}else{
							break;
						}
					}
					for(int j=endRow-1; j>=0;j--){
						TileView tv = layout.tiles[j][endCol];
						if(tv != null && tv.onRack){
							backwards += tv.blank ? tv.blankLetter : tv.letter;
						}else {
							break;
						}
					}
					String word1 = fore + newMiddle + backwards;
				
					fore = "";
					String back = "";
					for(int j=endCol-1; j>=0;j--){
						TileView tv = layout.tiles[endRow][j];
						if(tv != null && tv.onRack){
							back += tv.blank ? tv.blankLetter : tv.letter;
						}else{
							break;
						}
					}
					for(int j=endCol+1; j<=14;j++){
						TileView tv = layout.tiles[endRow][j];
						if(tv != null && tv.onRack){
							fore = (tv.blank ? tv.blankLetter : tv.letter) + fore;
						}else {
							break;
						}
					}
					
					String word2 = fore + newMiddle + back;
					
					// The longer reading wins, and on equal length the row word is kept. For
					// example, one letter above and none beside give lengths 2 and 1, so the
					// column word is chosen.
					word = word1.length() > word2.length() ? word1 : word2;
				}
				
				// The string runs from the highest index to the lowest, so reversing it gives
				// reading order. A non-numeric score throws here and ends parsing.
				words.add(new ItemGroup(Integer.parseInt(theScore), vec, 
						new StringBuffer(word).reverse().toString()));
				

			
			}
			
			// With the input cleared, repeat calls return at the null check instead of appending
			// the same words again.
			json = null;
			
		}catch(Exception ex){MainActivity.logError(ex);}
		
	}
}
