/*
 * Pairs a board index and a letter with a letter bitmask; toString lists the mask's letters.
 */
package app.dictionary;

class Mask {
	byte index;
	byte letter;
	int mask;
	
	Mask(byte i,byte l,int m) {
		index=i;
		letter=l;
		mask=m;
	}
	
	public String toString() {
		return "Mask: "+index+","+letter+","+Dictionary.lettersOf(mask);
	}
}
