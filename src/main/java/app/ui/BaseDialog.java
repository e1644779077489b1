/*
 * Abstract Dialog that makes subclasses implement View.OnClickListener; its constructor only
 * passes the context on to Dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {
    protected BaseDialog(Context context) {
        super(context);
    }
}
