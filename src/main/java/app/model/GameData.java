/*
 * Holds one game's parsed history: chat lines from keys mt1, mt2 and so on, player records from
 * keys x1, x2 and so on, running per-player totals, and per-round tile lists. loadRecords must run
 * before loadRounds, because loadRounds builds one round per loaded record. After each record, a
 * MoveDetail snapshots all four running totals, so scores holds the score after every move.
 */
package app.model;

import java.util.Vector;

import org.json.JSONObject;

public class GameData {

	public Vector<String> messages = new Vector<String>();
	public Vector<PlayerRecord> records = new Vector<PlayerRecord>();
	public Vector<ItemList> rounds = new Vector<ItemList>();
	public Vector<MoveDetail> scores = new Vector<MoveDetail>();
	public String prefix = null;

	public int p1Total = 0;
	public int p2Total = 0;
	public int p3Total = 0;
	public int p4Total = 0;

	public int count = 0;

	public GameData() {
	}

	public void setPrefix(String pfx) {
		// setPrefix("2") stores "p2", the same form as the record types checked in loadRecords.
		prefix = "p" + pfx;
	}

	public void loadMessages(JSONObject msgHash) {
		if (msgHash == null) return;
		int i = 1;
		while ( true ) {
			String nextMessage = msgHash.optString(new String("mt" + i));
			// Reading stops at the first index that optString reports as empty, so the keys must
			// run consecutively from 1.
			if (nextMessage == "") break;
			messages.addElement(nextMessage);
			i++;
		}
	}

	public void loadRecords(JSONObject recHash) {
		if (recHash == null) return;

		String startCnt = recHash.optString(new String("cnt"));
		// cnt must parse as an integer. A missing key yields an empty string, which also makes
		// parseInt throw.
		count = Integer.parseInt(startCnt);
		if (count > 0) {
		int i = 1;
		while ( true ) {
			String nextRec = recHash.optString(new String("x" + i));
			if (nextRec == "") break;
			PlayerRecord pr = new PlayerRecord(nextRec);
			records.addElement(pr);
			if (pr.getType().equalsIgnoreCase("p1")) {
				// Each record's value adds to the total for its type, so records p1 5 then p1 3
				// give p1Total 8. Records of any other type are stored but add nothing.
				p1Total += Integer.parseInt(pr.getValue());
			} else if (pr.getType().equalsIgnoreCase("p2")) {
				p2Total += Integer.parseInt(pr.getValue());
			} else if (pr.getType().equalsIgnoreCase("p3")) {
					p3Total += Integer.parseInt(pr.getValue());
			} else if (pr.getType().equalsIgnoreCase("p4")) {
					p4Total += Integer.parseInt(pr.getValue());
			}
			MoveDetail md = new MoveDetail(p1Total, p2Total, p3Total, p4Total);
			scores.add(md);
			i++;
		}
		} else {
			// With no records, scores still gets one snapshot of the current totals, which are
			// zeros on a fresh object.
			MoveDetail md = new MoveDetail(p1Total, p2Total, p3Total, p4Total);
			scores.add(md);
		}
	}

	public void loadRounds(Vector<String> moves) {
		int k = 0;
		for (int i = 1; i <= records.size(); i++) {
			ItemList il = new ItemList();
			// Moves are "letter,x,y,round" strings in round order. Scanning resumes at k, and the
			// first move of a later round saves its index in k and ends this round. For example,
			// moves in rounds 1, 1, 2 give round 1 two tiles and round 2 one tile.
			for (int j = k; j < moves.size(); j++) {
				String next = moves.elementAt(j);
				if ((next == null) || next.equals("")) continue;
				String[] separated = next.split(",");
				int it = Integer.parseInt(separated[3]);
				if (it != i) {
					k = j;
					break;
				}
				String letter = separated[0];
				int x = Integer.parseInt(separated[1]);
				int y = Integer.parseInt(separated[2]);

				Tile2 t = new Tile2(letter.charAt(0), x, y);
				il.getItems().add(t);
			}
			rounds.add(il);
		}
	}

}
