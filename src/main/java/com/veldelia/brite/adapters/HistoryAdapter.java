/*
 * Shows History entries as HistoryViewNew rows, with a separate view type for rental entries.
 * getItemViewType picks the type from the entry, onCreateViewHolder passes it to init, and
 * onBindViewHolder fills the row.
 */
package com.veldelia.brite.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.veldelia.brite.api.history.History;
import com.veldelia.brite.views.HistoryViewNew;

import java.util.List;

@SuppressWarnings("All")
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {


    List<History> historyList;
    Context context;

    public HistoryAdapter(Context context, List<History> historyList) {
        this.historyList = historyList;
        this.context = context;
    }


    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        HistoryViewNew historyView = new HistoryViewNew(context);
        // The type is the value from getItemViewType, 1 or 2; because holders are reused only
        // within a type, a view set up for rentals is only ever bound to rental entries.
        historyView.init(type);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewGroup.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        historyView.setLayoutParams(params);
        return new HistoryViewHolder(historyView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder viewHolder, int i) {
        viewHolder.historyView.bind(historyList.get(i));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return historyList == null ? 0 : historyList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for rentals, 2 for everything else
        if (historyList.get(position).type.equals("rental")) {
            return 1;
        } else {
            return 2;
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        HistoryViewNew historyView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            historyView = (HistoryViewNew) itemView;
        }
    }
}
