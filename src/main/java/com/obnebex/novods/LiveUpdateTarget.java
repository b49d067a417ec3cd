/*
 * Holds a channel number and a TextView; action() shows a message there, so textView must be set
 * first.
 */
package com.obnebex.novods;

import android.widget.TextView;

public class LiveUpdateTarget
{
	
	public int channel = 0;
	public TextView textView = null;
	
	public LiveUpdateTarget()
	{
	}
	
	public void action( String message )
	{
		textView.setText( message );
	}

}
