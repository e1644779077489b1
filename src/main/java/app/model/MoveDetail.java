package app.model;

/**
 * The running score totals of players 1 to 4 after one move.
 */
public class MoveDetail {

	public int p1;
	public int p2;
	public int p3;
	public int p4;

	public MoveDetail(int p1, int p2, int p3, int p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}
}
