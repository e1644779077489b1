/*
 * Holds a word list as one static int array forming a letter tree and answers lookups by walking
 * it from the root node, which is the last int loaded. Each node keeps its letter in bits 0-4, an
 * end-of-word flag 0x40, a last-sibling flag 128 and its child list index from bit 8 up. Before
 * any load, rootIndex is 0, so every non-empty word is rejected.
 */
package app.dictionary;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Dictionary {
	static public int[] dictionary=null;
	static int rootIndex;

	static byte mode=1; //1=TWL 0=SOWPODS
	
	static public boolean isWord(String word) {
		return ((walkDictionary(rootIndex,word) & 0x40)!=0);
	}

    /**
     * Example: 33 gives "A*", that is letter 1 plus blank bit 32.
     */
    public static String letterChar(int c) { //return char in letter
    	if (c==0) return ".";
    	else {
    	  return (char)((c & 31)+'A'-1)+((c & 32)!=0 ? "*" : "");
    	}
    }
	
	/**
	 * For each letter, scans the child list at result>>8 until a node with that letter appears. A
	 * miss at a last-sibling node yields 0, which the next step or the final return passes on.
	 * Uppercase input also works, since 'A'-'a'+1 is -31 and -31 & 31 is 1.
	 */
	static int walkDictionary(int express,String word) {
		
		char[] letters=word.toCharArray();
		int lastLetter;
		int p;
		int result=express;
		int i=0;
		int[] dict=dictionary;
		while (i<letters.length && ((lastLetter=((letters[i]-'a'+1) & 31))!=0)) {
		  p=(result >> 8);
		  if (p==0) return 0;
		  while (true) {
			  result=dict[p++];
			  	if ((result & 31)==lastLetter) {
			  		break;
			  	} else if ((result & 128)!=0) { 
					result=0;
					break;
			  	}
		  }
		  i++;
		} 
		return result;
	}

	public static void loadDictionary(byte mode,MainActivity act) {
		try {
	       	InputStream is;
	       	int fileSize;

	       	if(mode!=0) {
	       		is=act.getResources().openRawResource(R.raw.twl);
	       		fileSize=134827;
	       	} else {
	       		is=act.getResources().openRawResource(R.raw.sow);
	       		fileSize=190448;
	       	}

	       	Dictionary.mode=mode;
	        dictionary=new int[fileSize+1];
	        DataInputStream dataIs=new DataInputStream(is);

	        // Reads exactly fileSize ints; on any exception the trace is printed and the array
	        // stays partly filled.
	        for (int i = 0; i < fileSize; i++) {
	           	dictionary[i]=dataIs.readInt();
	        }
	        rootIndex=dictionary[fileSize-1];
	        dataIs.close();
	        is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void loadDictionaryFile(String fileName, int fileSize, MainActivity act) {
		try {
			releaseDictionary();
			File file = new File(act.getFilesDir(), fileName);
			dictionary=new int[fileSize+1];
			FileInputStream fis=new FileInputStream(file);
			DataInputStream dataIs=new DataInputStream(fis);
			// A failed read is printed and the loop goes on, so a short file leaves the remaining
			// ints 0 and rootIndex 0.
			for (int i = 0; i < fileSize; i++) {
				try {
					dictionary[i]=dataIs.readInt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rootIndex=dictionary[fileSize-1];
			dataIs.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Bits 1..26 map to A..Z, so mask 6 gives "AB".
	 */
	public static String lettersOf(int mask) {
		String letters="";
		for (int i=1;i<=26;i++) if ((mask & (1 << i))!=0) letters+=letterChar(i);
		return letters;
	}
	
	
	public static void releaseDictionary() {
		dictionary=null;
		System.gc();
	}
	
}
