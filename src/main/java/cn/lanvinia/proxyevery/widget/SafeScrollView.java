/*
 * Catches any IllegalArgumentException thrown by the superclass's size-change handling and prints
 * it, so a resize does not crash the view.
 */
package cn.lanvinia.proxyevery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SafeScrollView extends ScrollView {
	public SafeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		try {
			super.onSizeChanged(w, h, oldw, oldh);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
