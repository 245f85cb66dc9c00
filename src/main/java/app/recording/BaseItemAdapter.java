/*
 * Generic RecyclerView adapter that keeps its own item list and inflates one fixed layout for
 * every row. Subclasses supply the holder, one-time view setup and per-position binding. Creation
 * runs in a fixed order: inflate, createItemViewHolder, store the holder as the view's tag, then
 * initItemView. Binding only forwards the position and row view to bindItem.
 */
package app.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    private int layoutResId = 0;
    private Context context;
    /**
     * Final and owned by the adapter; setItems refills this same list, so references from getItems
     * stay valid.
     */
    private final ArrayList<T> items;

    public BaseItemAdapter(Context context, int itemLayoutId) {
        this.items = new ArrayList();
        this.context = context;
        this.layoutResId = itemLayoutId;
    }

    public Context getContext() {
        return this.context;
    }

    public ArrayList<T> getItems() {
        return this.items;
    }

    /**
     * Out-of-range positions return null instead of throwing; e.g. position 3 or -1 on a 3-item
     * list gives null.
     */
    public T getItem(int position) {
        return position < this.items.size() && position >= 0?this.items.get(position):null;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        this.bindItem(position, holder.itemView);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.getContext()).inflate(this.layoutResId, parent, false);
        ItemViewHolder holder = this.createItemViewHolder(view);
        // The tag lets code holding only the row view get back its holder.
        view.setTag(holder);
        this.initItemView(holder.itemView, holder);
        return holder;
    }

    protected abstract ItemViewHolder createItemViewHolder(View itemView);

    protected abstract void bindItem(int position, View itemView);

    protected abstract void initItemView(View itemView, ItemViewHolder holder);

    /**
     * Clears and refills in place; a null argument leaves the list empty. No change notification
     * is sent here.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        if(items != null) {
            this.items.addAll(items);
        }

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
