/*
 * A LinearLayout whose constructor only fixes horizontal child orientation.
 */
package com.galnovia.yunzhai.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class AudioRecorder extends LinearLayout {
	
	public AudioRecorder(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}
}
