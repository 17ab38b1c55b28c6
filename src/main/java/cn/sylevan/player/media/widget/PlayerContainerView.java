package cn.sylevan.player.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the video surface. The surface fills the view, or with ratio model 0 takes the largest
 * size with the video's aspect that fits, centred, leaving black bars.
 */
public class PlayerContainerView extends FrameLayout {

	private SurfaceView mSurfaceView;
	private int mRatioModel = 0;
	private int mVideoWidth, mVideoHeight;

	public PlayerContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Sets the size of this view; 0,0 is the full screen. */
	public void setContainerViewSize(int width, int height) {
		if (width == 0 && height == 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		}
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	/** model 0 keeps black bars, 1 fills the view. A video size of 0 fills the view too. */
	public void setRatioModel(int model, int videoWidth, int videoHeight) {
		mRatioModel = model;
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		requestLayout();
	}

	public void addSurfaceView(SurfaceView surfaceView, int index) {
		mSurfaceView = surfaceView;
		addView(surfaceView, index, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public void removeSurfaceView() {
		removeView(mSurfaceView);
		mSurfaceView = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mSurfaceView == null || mRatioModel != 0 || mVideoWidth <= 0 || mVideoHeight <= 0) {
			return;
		}
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mVideoWidth * height > mVideoHeight * width) {
			height = width * mVideoHeight / mVideoWidth;
		} else {
			width = height * mVideoWidth / mVideoHeight;
		}
		mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
