/*
 * Shows BikeSystem entries as SystemView rows and forwards their taps to a single
 * OnClickSystemItemListener. replaceAll swaps the list, which is how the search filter narrows the
 * rows. The activity passes lists that may hold a null entry, standing for the private-system
 * option.
 */
package com.veldelia.brite.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.veldelia.brite.api.system.BikeSystem;
import com.veldelia.brite.views.SystemView;

import java.util.List;

@SuppressWarnings("All")
public class SystemAdapter extends RecyclerView.Adapter<SystemAdapter.SystemViewHolder> {


    List<BikeSystem> systemList;
    Context context;

    public SystemAdapter(Context context, List<BikeSystem> systemList) {
        this.systemList = systemList;
        this.context = context;
    }


    @Override
    public SystemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        SystemView systemView = new SystemView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewGroup.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        systemView.setLayoutParams(params);
        return new SystemViewHolder(systemView);
    }

    @Override
    public void onBindViewHolder(SystemViewHolder viewHolder, int i) {
        // The listener is handed over on each bind, so rows bound before setOnItemClickListener
        // keep the earlier value until they are rebound.
        viewHolder.systemView.bind(systemList.get(i));
        viewHolder.systemView.setOnSystemClickListener(onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return systemList == null ? 0 : systemList.size();
    }

    public void setOnItemClickListener(OnClickSystemItemListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private OnClickSystemItemListener onItemClickListener;

    /**
     * The given list replaces the current one by reference and every row is redrawn.
     */
    public void replaceAll(List<BikeSystem> systemList) {
        this.systemList = systemList;
        notifyDataSetChanged();
    }

    public interface OnClickSystemItemListener {

        /**
         * The system may be null when the tapped row is the private-system placeholder.
         */
        void onClickSystem(BikeSystem system);
    }

    class SystemViewHolder extends RecyclerView.ViewHolder {
        SystemView systemView;

        SystemViewHolder(View itemView) {
            super(itemView);
            systemView = (SystemView) itemView;
        }
    }
}
