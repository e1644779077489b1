/*
 * Holds one item's settings in public mutable fields, with two constructors: one that sets every
 * field and one that builds a hidden placeholder.
 */
package app.model;

public class ItemConfig {
  public String label, value, code, key;
  public boolean enabled = true, flag = false, hidden = false;
  public Game listener = null;

  public ItemConfig(String code, boolean enabled, String label, boolean flag, String value, String key, Game listener) {
    this.code = code;
    this.enabled = enabled;
    this.label = label;
    this.flag = flag;
    this.value = value;
    this.key = key;
    this.listener = listener;
  }

  /**
   * Label stays null here, and enabled keeps its default of true.
   */
  public ItemConfig(String key, Game listener) {
    this.code = "X";
    this.value = "0";
    this.hidden = true;
    this.key = key;
    this.listener = listener;
  }
}
