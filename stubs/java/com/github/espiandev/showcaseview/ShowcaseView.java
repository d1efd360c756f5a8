/*
 * Stand-in for the ShowcaseView library (com.github.espiandev.showcaseview), which no registry serves.
 * A small overlay over the whole activity: it rings the target view and shows a title and a text.
 */
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends LinearLayout
{
	private final View target;
	private final TextView tvTitle;
	private final TextView tvText;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float fIndicatorScale = 1f;

	/**
	 * This stub's ConfigOptions holds no settings, unlike the library's, whose fields shape how
	 * the showcase behaves.
	 */
	public static class ConfigOptions
	{
	}

	private ShowcaseView(Context context, View target, String title, String text)
	{
		super(context);
		this.target = target;
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		setClickable(true);
		tvTitle = new TextView(context);
		tvTitle.setText(title);
		tvTitle.setTextSize(22);
		tvText = new TextView(context);
		tvText.setText(text);
		addView(tvTitle);
		addView(tvText);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.WHITE);
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				hide();
			}
		});
	}

	/** Lays the overlay over the activity, pointing at the view with this id. */
	public static ShowcaseView insertShowcaseView(int viewId, Activity activity, String title, String text, ConfigOptions options)
	{
		// The options argument is ignored in this stub, whereas the library applies it to the view
		// it builds.
		ShowcaseView sv = new ShowcaseView(activity, activity.findViewById(viewId), title, text);
		((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return sv;
	}

	public void setShowcaseIndicatorScale(float scale)
	{
		fIndicatorScale = scale;
		invalidate();
	}

	public void setTextColors(int titleColor, int textColor)
	{
		tvTitle.setTextColor(titleColor);
		tvText.setTextColor(textColor);
	}

	public void hide()
	{
		setVisibility(GONE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (target != null)
		{
			int[] aTarget = new int[2];
			int[] aSelf = new int[2];
			target.getLocationInWindow(aTarget);
			getLocationInWindow(aSelf);
			float fRadius = fIndicatorScale * Math.max(target.getWidth(), target.getHeight());
			canvas.drawCircle(aTarget[0] - aSelf[0] + target.getWidth() / 2f, aTarget[1] - aSelf[1] + target.getHeight() / 2f, fRadius, paint);
		}
	}
}
