/*
 * Draws a remote-control pointer in a full-screen overlay window that takes neither touches nor
 * focus. onCreate registers the service with RemoteControl, sizes an OverlayView to the display's
 * real size and adds it to the window manager; onDestroy unregisters the service and removes the
 * view. Update and ShowCursor pass position and visibility to the view and request a redraw, so
 * they rely on m_ov existing, which holds only between onCreate and onDestroy.
 */
package com.obnebex.novods;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

public class CursorService extends Service {
    private OverlayView m_ov;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On a first update with a non-zero position while the cursor is hidden, the cursor is shown,
     * which also redraws. Every other call only redraws at the new position.
     */
    public void Update(int nX, int nY, boolean bFirstTime)
    {
        m_ov.Update(nX, nY);
        if (bFirstTime && (nX != 0 || nY != 0) && !m_ov.isCursorShown())
            ShowCursor(true);
        else
            m_ov.postInvalidate();

        Log.i("CursorService", "X = " + nX + ", Y = " + nY);
    }

    public void ShowCursor(boolean bShow)
    {
        m_ov.ShowCursor(bShow);
        m_ov.postInvalidate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RemoteControl.getInstance().setCursorService(this);
        Log.d("CursorService", "Service created");

        // getRealSize includes system bar areas, so the overlay covers the whole display.
        Point point = new Point();
        ((WindowManager)MainActivity.instance().getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);

        m_ov = new OverlayView(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(point.x,
                point.y,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setTitle("Cursor");
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.addView(m_ov, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CursorService", "Service destroyed");
        RemoteControl.getInstance().setCursorService(null);
        if (m_ov != null)
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(m_ov);
            m_ov = null;
        }
    }
}
