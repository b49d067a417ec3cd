/* Stand-in for the Radaee PDF SDK (proprietary, native libraries; the project modified it): no renderer is available; there is no native library to start. */
package com.radaee.pdf;

import android.content.Context;

public class Global {
	public static boolean Init(Context context) {
		return true;
	}
}
