/*
 * Base panel that is shown by adding it to the activity's ViewFlipper and flipping forward, and
 * hidden by flipping back and removing it. Both steps run later on the UI thread, so isShowing
 * changes only after show or hide has returned.
 */
package com.galvarex;

import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

public class MabSlidingView extends RelativeLayout
{
	/**
	 * Set by show and not cleared by hide, so it refers to the last panel shown.
	 */
	private static MabSlidingView visible_view = null; // HACK - there must be a better way?
	/**
	 * Starts true even before show has been called.
	 */
	private boolean is_showing = true;
	
	public MabSlidingView()
	{
		super(UnityPlayerGalvaRexActivity.getInstance());
	}
	
	public static MabSlidingView getVisibleView()
	{
		return visible_view;
	}
	
	public boolean isShowing()
	{
		return is_showing;
	}
	
	public void show()
	{
		MabLog.msg("SlidingView.show");
		final UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewFlipper vf = activity.getViewFlipper();
				vf.addView(MabSlidingView.this);
				visible_view = MabSlidingView.this;
				is_showing = true;
				vf.showNext();
			}
		});
	}
	
	public void hide()
	{
		MabLog.msg("SlidingView.hide");
		final UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MabLog.msg("SlidingView remove");
				ViewFlipper vf = activity.getViewFlipper();
				vf.showPrevious();
				vf.removeView(MabSlidingView.this);
				is_showing = false;
			}
		});
	}
}
