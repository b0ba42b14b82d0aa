/*
 * A card showing a guide's title, message and optional image. init inflates the layout, binds the
 * fields and makes the background transparent. bind copies the Guide's text and, when an image URI
 * is present, loads it through CustomDraweeView, so the image area follows the image's aspect
 * ratio.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldelia.brite.R;
import com.veldelia.brite.api.guide.Guide;

public class GuideView extends CardView {
    @BindView(R.id.textGuideTitle)
    TextView guideTitle;
    @BindView(R.id.textGuideDetail)
    TextView guideDetail;
    @BindView(R.id.guideImage)
    CustomDraweeView guideImage;

    public GuideView(Context context) {
        super(context);
        init(context);
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_guide, this);
        ButterKnife.bind(this);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void bind(Guide guide) {
        this.guideDetail.setText(guide.message);
        this.guideTitle.setText(guide.title);
        // With a null image, the image view is not reset and keeps any image loaded by an earlier
        // bind of this view.
        if(guide.image != null) {
            this.guideImage.setImageURI(Uri.parse(guide.image));
        }
    }
}
