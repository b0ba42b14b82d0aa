/*
 * Renders each Guide in its own GuideView row that fills the list width. The list is held by
 * reference, and a null list shows no rows.
 */
package com.veldelia.brite.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.veldelia.brite.api.guide.Guide;
import com.veldelia.brite.views.GuideView;

import java.util.List;

public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.GuideHolder> {


    List<Guide> guideList;
    Context context;

    public GuideAdapter(Context context, List<Guide> guideList) {
        this.guideList = guideList;
        this.context = context;
    }


    @Override
    public GuideHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        GuideView guideView = new GuideView(context);
        // A copy of the parent's params is set to full width and content height, then assigned to
        // the row.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewGroup.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        guideView.setLayoutParams(params);
        return new GuideHolder(guideView);
    }

    @Override
    public void onBindViewHolder(GuideHolder viewHolder, int i) {
        // The recycled holder's GuideView is reused and bound to the guide at this position.
        viewHolder.guideView.bind(guideList.get(i));
    }

    @Override
    public int getItemCount() {
        return guideList == null ? 0 : guideList.size();
    }


    /**
     * The holder only casts the item view so that binding can reach GuideView.bind.
     */
    class GuideHolder extends RecyclerView.ViewHolder {
        GuideView guideView;

        GuideHolder(View itemView) {
            super(itemView);
            guideView = (GuideView) itemView;
        }
    }
}
