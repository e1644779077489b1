/*
 * Keeps one optional Listener, null until setListener runs; Listener declares no methods.
 */
package app.model;

public class ListenerHolder {
	
	private Listener listener = null;
    
    public ListenerHolder() {}
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public interface Listener { /*Intentionally Empty*/ }

}
