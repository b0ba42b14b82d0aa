/*
 * Card for one entry of the system list. bind fills the name, the description and an image from a
 * BikeSystem, or shows the join-a-private-system entry when it is given null. A click hands the
 * bound system, which may be null, to the listener set through setOnSystemClickListener.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.R;
import com.veldelia.brite.adapters.SystemAdapter;
import com.veldelia.brite.api.system.BikeSystem;

/**
 * One row of the system list. A null system is the entry that leads to joining a private system.
 */
public class SystemView extends CardView {
    private final SimpleDraweeView systemImage;
    private final TextView systemName;
    private final TextView systemDescription;
    /**
     * Null for the private-system entry. The click listener passes this value on unchanged.
     */
    private BikeSystem system;
    private SystemAdapter.OnClickSystemItemListener listener;

    public SystemView(Context context) {
        super(context);
        inflate(context, R.layout.view_system, this);
        systemImage = findViewById(R.id.imageSystemItem);
        systemName = findViewById(R.id.textSystemItemName);
        systemDescription = findViewById(R.id.textSystemItemDescription);
        // Reads the fields when the click happens, so the system bound last and the listener set
        // last are the ones used.
        setOnClickListener(v -> {
            if (listener != null) listener.onClickSystem(system);
        });
    }

    /**
     * Every bind sets all three views, so a card that is bound again shows nothing left over from
     * its previous system.
     */
    public void bind(BikeSystem system) {
        this.system = system;
        if (system == null) {
            systemName.setText(R.string.want_to_join_a_pvt_system);
            // Cleared so the private entry does not keep the description of a system bound to this
            // card before.
            systemDescription.setText("");
            systemImage.setImageResource(R.drawable.fav_logo);
            return;
        }
        systemName.setText(system.name);
        systemDescription.setText(system.description);
        // Without an image of its own the system shows the app logo, as SystemRegisterActivity does.
        if (system.systemImage != null && !system.systemImage.isEmpty())
            systemImage.setImageURI(Uri.parse(system.systemImage));
        else
            systemImage.setImageResource(R.drawable.fav_logo);
    }

    public void setOnSystemClickListener(SystemAdapter.OnClickSystemItemListener listener) {
        this.listener = listener;
    }
}
