/*
 * Converts a Source into a Target by delegating entirely to AdapterFactory.adapt.
 */
package app.adapt;

import source.Source;

public final class SourceAdapter extends BaseAdapter {
  public static Target adapt(Source source) {
    return AdapterFactory.adapt(source);
  }
}
