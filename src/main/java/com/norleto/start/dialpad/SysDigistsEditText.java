/*
 * A single-line text field that tells the keyboard to offer no suggestions and requests the soft
 * keyboard each time it gains focus, while touches keep the stock EditText handling.
 */
package com.norleto.start.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SysDigistsEditText extends EditText {
	
	public SysDigistsEditText(Context context,AttributeSet attrs){
		super(context, attrs);
	    // OR-ing in the flag keeps whatever input type the layout attributes set and only adds
	    // no-suggestions.
	    this.setInputType(getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);  
	    setSingleLine(true);
	}

  @Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
	  super.onFocusChanged(focused, direction, previouslyFocusedRect);
	  if(focused){
		  InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	    	// showSoftInput only requests the keyboard, so a keyboard already showing when focus
	    	// arrives stays visible.
	    	imm.showSoftInput(this, 0);
	  }
	}
  
  @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		return ret;
	}
}
