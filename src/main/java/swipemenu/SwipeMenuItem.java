package swipemenu;

import android.content.Context;

/**
 * One button of a swipe menu: its background and icon, and the width it takes.
 */
public class SwipeMenuItem {
	private final int position;
	private final int width;
	private int backgroundRes;
	private int iconRes;
	private boolean paddingEnabled;

	public SwipeMenuItem(Context context, int position) {
		this.position = position;
		// 64 dp rounded to pixels, fixed at construction. At density 2.75 this is 176.
		this.width = (int) (64 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	public int getBackgroundRes() {
		return backgroundRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getWidth() {
		return width;
	}

	/** 1 marks an item that fills the row when it stands alone; these buttons never do. */
	public int getStatus() {
		return 0;
	}

	public int getType() {
		// The type is the position given at construction.
		return position;
	}

	public void setPaddingEnabled(boolean paddingEnabled) {
		this.paddingEnabled = paddingEnabled;
	}
}
