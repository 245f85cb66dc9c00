/*
 * Holds an ordered list of swipe menu items and measures the width they take, optionally with
 * padding on the sides. When padding is enabled, padding, gap and edge spacing come from fixed dp
 * sizes; otherwise all three stay 0. Adding an item passes the padding setting on to it and, for a
 * sole item, sets the expanded flag from its status.
 */
package swipemenu;

import android.content.Context;

import com.transsion.widgetslib.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 按钮及其间隙（或边距）所占的宽度,
 * 通过{@link #edgeSpacing}和{@link #gap}控制
 */
public class ItemListLayout {
	private List<SwipeMenuItem> items;
	private int position;
	private int padding; //items与左边或者右边的间隙宽度
	private boolean paddingEnabled;
	private boolean expanded = true;
	private Context context;
	private int gap;
	private int edgeSpacing;
	
	public ItemListLayout(Context context, boolean paddingEnabled) {
		this.context = context;
		position = 0;
		this.paddingEnabled = paddingEnabled;
		items = new ArrayList<SwipeMenuItem>(2);
		if (this.paddingEnabled) {
			this.padding = DialogHelper.dp2px(context, 9);
			this.gap = DialogHelper.dp2px(context, 7);
			this.edgeSpacing = DialogHelper.dp2px(context, 20);
		}
	}
	
	//屏幕上仅一个按钮时需标记是否将按钮扩大
	private void updateExpandedState() {
		// Only a list of exactly one item changes the flag; with more items it keeps its last
		// value.
		if (items != null && items.size() == 1) {
			SwipeMenuItem item = items.get(0);
			setExpanded(item.getStatus() == 1);
		}
	}
	
	public void addItem(SwipeMenuItem item) {
		if (item != null) {
			item.setPaddingEnabled(this.paddingEnabled);
		}
		items.add(item);
		updateExpandedState();
	}
	
	/**
	 * @return -1表示没有项目
	 */
	public int getFirstItemType() {
		if (items != null && items.size() > 0) {
			return items.get(0).getType();
		}
		return -1;
	}
	
	/**
	 * Sums widths from index to the last item plus one padding: widths 100, 80, 60, index 1 and
	 * padding 27 give 167; an out-of-range index gives 0.
	 */
	public float getOffsetBefore(int index) {
		if (index < 0 || index > items.size() - 1) {
			return 0;
		}
		float sumOfWidth = 0;
		for (int i = items.size() - 1; i >= index; i--) {
			SwipeMenuItem si = items.get(i);
			sumOfWidth = sumOfWidth + si.getWidth();
		}
		sumOfWidth = sumOfWidth + padding; //边距也是大小的一部分
		return sumOfWidth;
	}
	
	public int getEdgeSpacing() {
		return edgeSpacing;
	}
	
	public float getAverageOffset() {
		if (items.size() <= 0) {
			return 0;
		}
		return 2.0F * (padding + gap) / getTotalSize();
	}
	
	public List<SwipeMenuItem> getItems() {
		return items;
	}
	
	public int getPadding() {
		return padding;
	}
	
	public int getTotalSize() {
		int sumOfSize = 0;
		// Padding on both sides is added only when padding is enabled, the layout is expanded and
		// the widths sum above 0; widths 100 and 80 with padding 27 give 234.
		if (!this.paddingEnabled || !isExpanded()) {
			for (int i = 0; i < items.size(); i++) {
				sumOfSize = sumOfSize + items.get(i).getWidth();
			}
			return sumOfSize;
		}
		for (int i = 0; i < items.size(); i++) {
			sumOfSize = sumOfSize + items.get(i).getWidth();
		}
		if (sumOfSize > 0) {
			sumOfSize = sumOfSize + (2 * padding);
		}
		return sumOfSize;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
