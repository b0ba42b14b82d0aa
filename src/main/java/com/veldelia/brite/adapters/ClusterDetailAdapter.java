package com.veldelia.brite.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.veldelia.brite.model.BloomBike;
import com.veldelia.brite.views.ClusterDetailItemView;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a cluster's bikes with exactly one row drawn as selected, which is the first row until
 * changed.
 */
public class ClusterDetailAdapter extends RecyclerView.Adapter<ClusterDetailAdapter.HistoryViewHolder> {

    private int selectedItemPosition = 0;

    public interface ClusterItemClickListener {
        void onClusterItemCliocked(int position);
    }

    private List<BloomBike> historyList;
    private Context context;
    ClusterItemClickListener listener;

    public ClusterDetailAdapter(Context context, List<BloomBike> historyList) {
        this.historyList = historyList;
        this.context = context;
    }


    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ClusterDetailItemView systemView = new ClusterDetailItemView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewGroup.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        systemView.setLayoutParams(params);
        return new HistoryViewHolder(systemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder viewHolder, int i) {
        // Selection is shown only at selectedItemPosition. The bikes' isSelected flags are not
        // read here.
        viewHolder.clusterView.bindData(historyList.get(i), i == selectedItemPosition);
        viewHolder.clusterView.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the position captured at bind time.
                listener.onClusterItemCliocked(i);
            }
        });
    }

    public void setSelected(int position) {
        this.selectedItemPosition = position;
        // A full rebind redraws both the old and the new selected row.
        notifyDataSetChanged();
    }

    public BloomBike getSelectedItem() {
        if (historyList != null && selectedItemPosition < historyList.size()) {
            return historyList.get(selectedItemPosition);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return historyList == null ? 0 : historyList.size();
    }


    /**
     * Selection restarts at the first bike, which is also flagged through its isSelected field.
     */
    public void setData(@NotNull List<BloomBike> historyList) {
        this.selectedItemPosition = 0;
        this.historyList = historyList;
        if (!historyList.isEmpty()) {
            this.historyList.get(0).isSelected = true;
        }
        notifyDataSetChanged();
    }

   public void setClusterItemListener(ClusterItemClickListener listener){
        this.listener = listener;
   }


    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ClusterDetailItemView clusterView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            clusterView = (ClusterDetailItemView) itemView;
        }

        @Override
        public void onClick(View v) {
            ((AppCompatActivity) context).runOnUiThread(() -> {

            });

        }
    }
}
