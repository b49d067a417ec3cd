/* Stand-in for the Radaee PDF SDK (proprietary, native libraries; the project modified it): no renderer is available; the listener types the PDF view takes. */
package com.radaee.view;

public interface ILayoutView {
	interface PDFLayoutListener {
	}

	interface PDFChangePageListener {
		void OnFling(boolean next);
	}
}
