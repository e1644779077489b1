/*
 * Parses a comma-separated "id,type,label,value,detail" record. Null input keeps the defaults:
 * value "0" and type null. Fewer than five fields, or a non-numeric id, throws.
 */
package app.model;

public class PlayerRecord {

	private int recordId = 0;
	private String value = "0";
	private String label = null;
	private String detail = null;
	private boolean valid = false;
	private String type = null;

	public PlayerRecord(String from) {
		if (from != null) {
			String[] separated = from.split(",");
			recordId = Integer.parseInt(separated[0]);
			type = separated[1];
			label = separated[2];
			value = separated[3];
			detail = separated[4];
			valid = true;
		}
	}

	public String getType() { return type; }
	public String getValue() { return value; }
	public String getLabel() { return label; }
	public String getDetail() { return detail; }
}
