/*
 * Wraps an inflated layout in a popup window and shows it over a parent view. The constructor sets
 * the touch flags and the size once, from the screen's pixel size and density. LoadingOverlayShow
 * centres the popup horizontally over the parent, at a vertical offset the caller passes in.
 * LoadingOverlayDismiss closes it, and LoadingOverlayGetView gives callers the inflated content.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class PDFEntryListOverlay implements PopupWindow.OnDismissListener
{
	private PopupWindow m_popup = null;
	private View m_parent = null;
	private View m_view = null;
	PDFEntryListOverlay(RelativeLayout parent, int resource)
	{
		m_view = LayoutInflater.from(parent.getContext()).inflate(resource, null);

		m_popup = new PopupWindow(m_view);

		m_popup.setOnDismissListener(this);

		// The popup is not focusable, so key input stays with the window below it, while touches
		// outside the popup are still reported to it.
		m_popup.setFocusable(false);
		m_popup.setTouchable(true);
		m_popup.setOutsideTouchable(true);
		m_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


		final float scale = parent.getContext().getResources().getDisplayMetrics().density;
		Integer screenWidth = parent.getContext().getResources().getDisplayMetrics().widthPixels;
		Integer screenHeight = parent.getContext().getResources().getDisplayMetrics().heightPixels;

		// Height is the screen height less 140dp: 1920 px at density 3 gives 1920 - 420 = 1500 px.
		m_popup.setHeight((int) (screenHeight - 140 * scale));

		// Condition, orientation
		if (screenHeight > screenWidth) {

			// Portrait: nearly the full screen width
			m_popup.setWidth((int) (screenWidth - 20 * scale));
		} else {

			// Landscape: half the screen width
			m_popup.setWidth(screenWidth/2);
		}

		m_parent = parent;
	}

	public final View LoadingOverlayGetView()
	{
		return m_view;
	}

	/**
	 * receivedY is measured from the parent's top, and loc converts it to screen coordinates.
	 * Example: a 1080 px parent at screen x 0 with a 540 px popup (landscape half width) places
	 * the popup at x = 270.
	 */
	public final void LoadingOverlayShow(int receivedY)
	{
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
