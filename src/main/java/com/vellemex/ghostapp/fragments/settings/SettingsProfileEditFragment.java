/*
 * onCreateView binds the three views. updateViews fills them from ApplicationPreferences and the
 * contact manager's own avatar, and saveSettingsToLocalStorage writes them back, which onStop does
 * each time the fragment stops. Tapping the avatar asks the system for any image. The answer comes
 * back in onActivityResult, where the picked image is loaded, shown and handed to the contact
 * manager as the new own avatar.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;
import com.vellemex.ghostapp.common.Constants;
import com.vellemex.ghostapp.common.UICommon;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.FileNotFoundException;

/**
 * The user's profile: the avatar, picked from the images on the device, the display name and the
 * chat status. The status goes to the chat server when it changes; the display name is saved with
 * the settings when the screen is left.
 */
public class SettingsProfileEditFragment extends BaseSettingsFragment {
    private static final String LOG_TAG = SettingsProfileEditFragment.class.getSimpleName();

    private ImageView avatarView;
    private EditText displayNameEditText;
    private EditText statusEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings_profile_edit, container, false);
        avatarView = (ImageView) mainView.findViewById(R.id.avatar);
        displayNameEditText = (EditText) mainView.findViewById(R.id.displayNameEditText);
        statusEditText = (EditText) mainView.findViewById(R.id.statusEditText);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, AVATAR_REQUEST_CODE);
            }
        });
        return mainView;
    }

    @Override
    void updateViews() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(getContext());
        displayNameEditText.setText(preferences.getDisplayName());
        statusEditText.setText(preferences.getStatus());
        try {
            Drawable avatar = ApplicationController.getInstance().getContactManager().getOwnAvatar();
            // A null avatar leaves the image the layout already shows.
            if (avatar != null) {
                avatarView.setImageDrawable(avatar);
            }
        } catch (GhostmailException e) {
            // A failure to read the avatar is only logged. The name and status fields are filled
            // by then.
            Kryptos.loge(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    void saveSettingsToLocalStorage() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(getContext());
        // The display name is written on every save, changed or not.
        preferences.setDisplayName(displayNameEditText.getText().toString());
        String status = statusEditText.getText().toString();
        // Comparing against the stored status means the chat controller is called only on a real
        // change. For example, with "away" stored and "away" in the field, nothing is sent.
        if (!status.equals(preferences.getStatus())) {
            // The new status is stored before it goes to the chat controller.
            preferences.setStatus(status);
            ApplicationController.getInstance().getChatController().setStatus(status);
        }
    }

    @Override
    public void onStop() {
        // Saving here, before super.onStop, keeps edits when the user leaves the page or the app.
        saveSettingsToLocalStorage();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any answer that is not a successful one to the avatar request, including one with no
        // Uri, goes to the base class unchanged.
        if (requestCode != AVATAR_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        try {
            // The picked Uri is read by UICommon with Constants.MAX_AVATAR_SIDE_SIZE. A missing
            // file or an SDK error ends in the catch below.
            Bitmap avatar = UICommon.loadAndCropBitmap(getContext(), data.getData(), Constants.MAX_AVATAR_SIDE_SIZE);
            // The image is shown before it is saved. If saving throws, the view still shows the
            // new image while the toast reports the error.
            avatarView.setImageBitmap(avatar);
            ApplicationController.getInstance().getContactManager().setOwnAvatar(avatar);
        } catch (FileNotFoundException | GhostmailException e) {
            Kryptos.loge(LOG_TAG, e.getMessage(), e);
            Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }
}
