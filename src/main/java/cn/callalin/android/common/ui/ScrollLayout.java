package cn.callalin.android.common.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children side by side, one screen wide each, and pages between them.
 */
public class ScrollLayout extends ViewGroup {

	private final boolean smoothScroll;

	private int curScreen;

	private PagingListener pagingListener;

	private ValueAnimator animator;

	/**
	 * With smoothScroll a snap slides over the given time; without it the page jumps at once.
	 */
	public ScrollLayout(Context context, boolean smoothScroll) {
		super(context);
		this.smoothScroll = smoothScroll;
	}

	public void setPagingListener(PagingListener pagingListener) {
		this.pagingListener = pagingListener;
	}

	public int getCurScreen() {
		return curScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(curScreen * width, 0);
	}

	/**
	 * Moves to the screen without telling the listener.
	 */
	public void goToScreen(int screen) {
		if (animator != null) {
			animator.cancel();
		}
		curScreen = clamp(screen);
		scrollTo(curScreen * getWidth(), 0);
	}

	/**
	 * Slides to the screen; once there, pageChanged(old, new) is called. A snap to the screen
	 * already shown, or one beyond the ends, changes nothing.
	 */
	public void snapToScreen(int screen, int duration) {
		final int oldScreen = curScreen;
		final int newScreen = clamp(screen);
		if (newScreen == oldScreen || (animator != null && animator.isRunning())) {
			return;
		}
		curScreen = newScreen;
		if (pagingListener != null) {
			pagingListener.onScrollStart();
		}
		animator = ValueAnimator.ofInt(getScrollX(), newScreen * getWidth());
		animator.setDuration(smoothScroll ? duration : 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (canceled) {
					return;
				}
				if (pagingListener != null) {
					pagingListener.pageChanged(oldScreen, newScreen);
				}
			}
		});
		animator.start();
	}

	private int clamp(int screen) {
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	public interface PagingListener {
		void onScrollStart();

		void pageChanged(int oldPage, int newPage);
	}
}
