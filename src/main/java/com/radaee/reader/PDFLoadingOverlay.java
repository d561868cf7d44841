/*
 * Shows a popup of 240 by 100 density-independent pixels holding an inflated layout, centred over
 * a parent view. The constructor fixes the size and touch flags. LoadingOverlayShow places the
 * popup in screen coordinates from the parent's on-screen position, and LoadingOverlayDismiss
 * closes it.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class PDFLoadingOverlay implements PopupWindow.OnDismissListener
{
	private PopupWindow m_popup = null;
	private View m_parent = null;
	private View m_view = null;
	PDFLoadingOverlay(RelativeLayout parent, int resource)
	{
		m_view = LayoutInflater.from(parent.getContext()).inflate(resource, null);
		m_popup = new PopupWindow(m_view);
		m_popup.setOnDismissListener(this);
		m_popup.setFocusable(false);
		m_popup.setTouchable(true);
		// The popup is neither focusable nor told about outside touches, so taps elsewhere and the
		// back key do not close it. It stays up until LoadingOverlayDismiss is called.
		m_popup.setOutsideTouchable(false);
		m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		float den = parent.getContext().getResources().getDisplayMetrics().density;
		// At density 2 the popup is 480 by 200 px.
		m_popup.setWidth((int)(den * 240));
		m_popup.setHeight((int)(den * 100));
		m_parent = parent;
	}
	public final View LoadingOverlayGetView()
	{
		return m_view;
	}
	public final void LoadingOverlayShow()
	{
		try
		{
			int loc[] = new int[2];
			m_parent.getLocationOnScreen(loc);
			// Center the popup over the parent view in screen coordinates
			m_popup.showAtLocation(m_parent, Gravity.NO_GRAVITY, (m_parent.getWidth() - m_popup.getWidth()) / 2 + loc[0], (m_parent.getHeight() - m_popup.getHeight()) / 2 + loc[1]);
		}
		catch(Exception e)
		{
		}
	}
	public final void LoadingOverlayDismiss()
	{
		m_popup.dismiss();
	}
	@Override
	public void onDismiss()
	{
	}
}
