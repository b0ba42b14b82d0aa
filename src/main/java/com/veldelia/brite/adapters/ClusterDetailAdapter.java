/*
 * Shows BloomBike items as ClusterDetailItemView rows, with one position highlighted as selected.
 * The selection starts at 0, is moved by setSelected and is reset to 0 by setData. Row taps report
 * the position to the ClusterItemClickListener, and the caller decides whether to call
 * setSelected.
 */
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

public class ClusterDetailAdapter extends RecyclerView.Adapter<ClusterDetailAdapter.ClusterViewHolder> {

    /**
     * Index into bikeList; setSelected stores it without a range check, which is why
     * getSelectedItem checks the bound.
     */
    private int selectedItemPosition = 0;

    public interface ClusterItemClickListener {
        void onClusterItemClicked(int position);
    }

    private List<BloomBike> bikeList;
    private Context context;
    ClusterItemClickListener listener;

    public ClusterDetailAdapter(Context context, List<BloomBike> bikeList) {
        this.bikeList = bikeList;
        this.context = context;
    }


    @Override
    public ClusterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ClusterDetailItemView clusterView = new ClusterDetailItemView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewGroup.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        clusterView.setLayoutParams(params);
        return new ClusterViewHolder(clusterView);
    }

    @Override
    public void onBindViewHolder(ClusterViewHolder viewHolder, int i) {
        // Each row's highlight comes from comparing its position with selectedItemPosition, so a
        // selection change needs the rows rebound.
        viewHolder.clusterView.bindData(bikeList.get(i), i == selectedItemPosition);
        viewHolder.clusterView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is captured when the row is bound; setSelected and setData rebind
                // every row, which refreshes it.
                listener.onClusterItemClicked(i);
            }
        });
    }

    public void setSelected(int position) {
        this.selectedItemPosition = position;
        // A full refresh redraws both the old and the new selected row.
        notifyDataSetChanged();
    }

    public BloomBike getSelectedItem() {
        // Returns null when there is no list or the index is past the end; for example, setData
        // with an empty list leaves index 0 against size 0.
        if (bikeList != null && selectedItemPosition < bikeList.size()) {
            return bikeList.get(selectedItemPosition);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return bikeList == null ? 0 : bikeList.size();
    }


    public void setData(@NotNull List<BloomBike> bikeList) {
        // Selection returns to the first row and that bike's isSelected flag is set; flags on the
        // other bikes are not cleared here.
        this.selectedItemPosition = 0;
        this.bikeList = bikeList;
        if (!bikeList.isEmpty()) {
            this.bikeList.get(0).isSelected = true;
        }
        notifyDataSetChanged();
    }

   public void setClusterItemListener(ClusterItemClickListener listener){
        this.listener = listener;
   }


    class ClusterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ClusterDetailItemView clusterView;

        ClusterViewHolder(View itemView) {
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
