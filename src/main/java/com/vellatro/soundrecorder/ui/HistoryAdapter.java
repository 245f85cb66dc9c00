/*
 * Shows a list of strings as rows of the layout history_item, whose root must be a TextView for
 * the casts to hold. setHistory fills the adapter's own copy, onBindViewHolder writes the string
 * at each position into its row, and a tap on a row passes that row's current adapter position to
 * the listener.
 */
package com.vellatro.soundrecorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellatro.soundrecorder.R;
import com.transsion.soundrecorder.base.OnItemClickListener;

import java.util.ArrayList;

/**
 * The recent search queries of RecordItemSearchActivity, one chip each; a tap reports its position.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
    private final Context context;
    private final ArrayList<String> history = new ArrayList<>();
    private OnItemClickListener listener;

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the rows.
     */
    public void setHistory(ArrayList<String> history) {
        this.history.clear();
        this.history.addAll(history);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder((TextView) LayoutInflater.from(context).inflate(R.layout.history_item, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time, not bind time, so the position stays right after rows move; it is
            // NO_POSITION while the row is being removed, and such taps are dropped.
            int position = holder.getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(history.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Two equal strings give the same id.
        return history.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return history.size();
    }
}
