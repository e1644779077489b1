package com.dranenix.part;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The opponent-id input fields of the friend screens; a plain EditText.
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
