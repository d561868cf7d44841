/*
 * Builds a results popup around an inflated layout and shows it centred horizontally over a parent
 * view, at a vertical offset the caller gives. The constructor chooses the size once from the
 * screen's pixels and density. Large screens get a fixed size, and small ones get the screen size
 * less a margin.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class SearchResultListOverlay implements PopupWindow.OnDismissListener
{
	private PopupWindow m_popup = null;
	private View m_parent = null;
	private View m_view = null;
	private Integer receivedY = 0;
	/**
	 * Density and screen size are read once here, so the popup size does not follow later
	 * configuration changes.
	 */
	private float scale;
	private Integer screenWidth;
	private Integer screenHeight;


	SearchResultListOverlay(RelativeLayout parent, int resource)
	{
		m_view = LayoutInflater.from(parent.getContext()).inflate(resource, null);

		m_popup = new PopupWindow(m_view);

		m_popup.setOnDismissListener(this);

		m_popup.setFocusable(false);
		m_popup.setTouchable(true);
		m_popup.setOutsideTouchable(true);
		m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		scale = parent.getContext().getResources().getDisplayMetrics().density;
		screenWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = parent.getContext().getResources().getDisplayMetrics().heightPixels;

		// Logic for large screens - define the height
		if (screenHeight > scale * 400) {
			// Screens taller than 400dp get a fixed 320dp height. At density 2 and 1600 px, 1600 >
			// 800, so the height is 640 px.
			m_popup.setHeight((int) (scale * 320));
		} else { // Logic for small screens
			// Shorter screens lose 100dp: 380 px at density 1 gives 280 px.
			m_popup.setHeight((int) (screenHeight - 100*scale));
		}

		// Define the width dynamically
		if (screenWidth > scale * 340) {

			// Logic for large screens
			m_popup.setWidth((int) (scale * 300));

		} else { // Logic for small screen

			// Screens wider than 340dp get 300dp. Narrower ones get the screen width less 40dp, so
			// a 320 px screen at density 1 gives 280 px.
			m_popup.setWidth((int) (screenWidth - 40*scale));
		}

		m_parent = parent;
	}

	public final View LoadingOverlayGetView()
	{
		return m_view;
	}

	/**
	 * The offset is relative to the parent's top, and the parent's screen position is added to it.
	 */
	public final void LoadingOverlayShow(int receivedY)
	{
		this.receivedY = receivedY;

		try
		{
			int loc[] = new int[2];
			m_parent.getLocationOnScreen(loc);

			// Center horizontally over the parent, place at the given vertical offset
			m_popup.showAtLocation(m_parent, Gravity.NO_GRAVITY, (m_parent.getWidth() - m_popup.getWidth()) / 2 + loc[0], receivedY + loc[1]);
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
