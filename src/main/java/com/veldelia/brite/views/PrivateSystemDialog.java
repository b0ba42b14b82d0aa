package com.veldelia.brite.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldelia.brite.R;

/**
 * Asks for a private system's code and hands it to SystemSelectionActivity as a local broadcast;
 * the activity closes this dialog and looks the code up.
 */
public class PrivateSystemDialog extends DialogFragment {

    public static PrivateSystemDialog newInstance() {
        return new PrivateSystemDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_private_system, container, false);
        EditText code = view.findViewById(R.id.textPrivateSystemCode);
        view.findViewById(R.id.buttonSubmit).setOnClickListener(v -> {
            String secretCode = code.getText().toString();
            // Same rule as PrivateSystemActivity: only a code of exactly six characters is sent.
            if (secretCode.length() != 6) {
                code.setError(getString(R.string.enter_valid_code));
                return;
            }
            Intent intent = new Intent("broadcast_private_system_secret_code");
            intent.putExtra("secretCode", secretCode);
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        });
        return view;
    }
}
