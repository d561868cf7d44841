package com.radaee.reader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.radaee.viewlib.R;

/**
 * Popup of fixed size inflated from a layout resource and shown centred over the parent. It is
 * focusable, so it takes key input away from the window below.
 */
public class PDFAddRequestItemOverlay implements PopupWindow.OnDismissListener
{
	private PopupWindow m_popup = null;
	private View m_parent = null;
	private View m_view = null;
	PDFAddRequestItemOverlay(RelativeLayout parent, int resource)
	{
		// Inflated with no root, so the layout's own root size is ignored and the size comes only
		// from setWidth and setHeight below.
		m_view = LayoutInflater.from(parent.getContext()).inflate(resource, null);
		m_popup = new PopupWindow(m_view);
		m_popup.setOnDismissListener(this);
		m_popup.setFocusable(true);
		m_popup.setTouchable(true);
		m_popup.setOutsideTouchable(true);
		// A background is set so outside touches can dismiss the popup. Transparent keeps the
		// layout's own look.
		m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		float den = parent.getContext().getResources().getDisplayMetrics().density;
		if(parent.getContext().getResources().getBoolean(R.bool.tablet_layout))
			m_popup.setWidth((int) (den * 400));
		else
		{
			// Wide landscape screens get a fixed width, narrow ones nearly the full screen width
			if (parent.getContext().getResources().getDisplayMetrics().widthPixels > parent.getContext().getResources().getDisplayMetrics().heightPixels && parent.getContext().getResources().getDisplayMetrics().widthPixels > den * 400)
				m_popup.setWidth((int) (den * 400));
			else
				m_popup.setWidth((int) (parent.getContext().getResources().getDisplayMetrics().widthPixels - den * 20));
		}
		// Height is fixed at 330 dp, e.g. 660 px at density 2.0.
		m_popup.setHeight((int) (den * 330));
		m_parent = parent;
	}
	public final View LoadingOverlayGetView()
	{
		return m_view;
	}
	public final void LoadingOverlayShow()
	{
		// Any exception while showing is swallowed, and the popup then stays hidden.
		try
		{
			int loc[] = new int[2];
			// With NO_GRAVITY, showAtLocation takes x and y from the screen origin, so the parent's
			// screen offset is added to the centring offset.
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
	public void onDismiss() {
	}
}
