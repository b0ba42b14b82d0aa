/*
 * An overlay that shows either a loading panel or a tappable error panel. init inflates the layout
 * and starts in the loading state. showLoading makes the whole view and its loading panel visible.
 * hideLoading hides the loading panel and either hides everything on success or shows the error
 * panel with a message. Tapping the error panel calls retry on the listener set through
 * setOnFailedListener.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldelia.brite.R;
import com.veldelia.brite.constant.Constants;

public class LoaderView extends FrameLayout {


    private TextView errorText;
    private TextView loadingText;
    private View errorView;
    private View loadingView;
    private OnFailedListener listener;
    /**
     * Package-visible, unlike the other children; hideLoading can hide it for each call.
     */
    ImageView errorImage;

    public LoaderView(Context context) {
        super(context);
        init(context);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void setOnFailedListener(OnFailedListener listener) {
        this.listener = listener;
    }


    private void init(Context context) {
        inflate(context, R.layout.view_loader, this);
        errorView = findViewById(R.id.internetErrorView);
        loadingView = findViewById(R.id.internetLoadingView);

        errorText = findViewById(R.id.errorText);
        // The listener is read at tap time, so it can be set after init; while it is null, taps do
        // nothing.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.retry();
                }
            }
        });
        loadingText = findViewById(R.id.loadingText);
        errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        errorImage = findViewById(R.id.errorImage);
    }

    /**
     * Shows the loader with loading text
     */
    public void showLoading(String text) {
        setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        // A null text falls back to the default loading string.
        if (text != null)
            setLoadingMessage(text);
        else {
            setLoadingMessage(getContext().getString(R.string.text_loading_1));
        }
    }

    /**
     * use {@link OnFailedListener} to listen for retry event
     */
    public void hideLoading(int code, String message) {
        hideLoading(code, message, false);
    }


    public void hideLoading(int code, String message, boolean removeErrorImage) {
        // Only Constants.InternetStatus.SUCCESS hides the whole view; any other code keeps it
        // visible with the error panel.
        setVisibility(code == Constants.InternetStatus.SUCCESS ? GONE : VISIBLE);
        loadingView.setVisibility(GONE);
        // Image visibility is set even on success, but it has no effect then because the parent
        // view is gone.
        errorImage.setVisibility(removeErrorImage ? GONE : VISIBLE);
        errorView.setVisibility(code == Constants.InternetStatus.SUCCESS ? GONE : VISIBLE);
        // A null message leaves the previous error text in place.
        if (message != null)
            setErrorMessage(message);

    }

    public void setLoadingMessage(String loadingMessage) {
        // The null checks cover layouts without these ids, where findViewById returned null in
        // init.
        if (loadingText != null)
            loadingText.setText(loadingMessage);
    }

    public void setErrorMessage(String message) {
        if (errorText != null)
            errorText.setText(message);
    }

    public interface OnFailedListener {
        void retry();
    }


}
