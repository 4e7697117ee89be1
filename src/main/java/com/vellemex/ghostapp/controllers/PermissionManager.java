/*
 * Wraps Android runtime permission checks for one activity around three request codes, each
 * standing for a group: storage (read and write), camera and audio recording. requestPermission
 * runs the handler at once when access is already granted; otherwise it stores the handler and
 * asks the system, first showing an explanation dialog when Android reports that a rationale
 * should be shown. The dialog's OK button asks again without the explanation. The system result
 * comes back through the activity into processRequestPermissionsResult, which runs the stored
 * handler only when every result was granted.
 */
package com.vellemex.ghostapp.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.vellemex.ghostapp.R;

public class PermissionManager {

    /**
     * Serve both as request codes passed to the system and as keys for the permission names below.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE = 1;
    public static final int PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
    public static final int PERMISSIONS_REQUEST_ACCESS_AUDIO = 3;

    private Activity activity = null;

    /**
     * Only one pending handler is kept: a new request replaces it, and
     * processRequestPermissionsResult runs it without checking the request code.
     */
    private OnPermissionAllowedActionListener allowPermissionRequestHandler = null;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The handler may be null; when access is missing the request goes straight to the
     * rationale-aware path with explanations enabled.
     */
    public void requestPermission(int permission, OnPermissionAllowedActionListener handler) {
        if (isPermissionGranted(permission)) {
            if (handler != null) {
                handler.performAction();
            }
            return;
        }

        allowPermissionRequestHandler = handler;

        requestPermission(true, permission);
    }

    /**
     * For storage only WRITE_EXTERNAL_STORAGE is checked, not the read permission also requested.
     */
    public boolean isPermissionGranted(int permission) {
        return ContextCompat.checkSelfPermission(activity, getPermissionStringByCode(permission)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An unknown code yields an empty string.
     */
    private String getPermissionStringByCode(int permissionRequestCode) {
        String permission = "";
        if (permissionRequestCode == PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE) {
            permission = (Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (permissionRequestCode == PERMISSIONS_REQUEST_ACCESS_CAMERA) {
            permission = Manifest.permission.CAMERA;
        } else if (permissionRequestCode == PERMISSIONS_REQUEST_ACCESS_AUDIO) {
            permission = Manifest.permission.RECORD_AUDIO;
        }
        return permission;
    }

    /**
     * Fires the three requests one after another without a handler, so a grant here runs no action
     * unless one is already stored.
     */
    public void requestAllPermissions(boolean showPermissionExplanation) {
        requestPermission(showPermissionExplanation, Manifest.permission.WRITE_EXTERNAL_STORAGE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE);
        requestPermission(showPermissionExplanation, Manifest.permission.CAMERA, new String[] {Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_ACCESS_CAMERA);
        requestPermission(showPermissionExplanation, Manifest.permission.RECORD_AUDIO, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_ACCESS_AUDIO);
    }

    /**
     * Maps a code to its permission set; unknown codes do nothing.
     */
    private void requestPermission(boolean showPermissionExplanation, int permission) {
        if (permission == PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE) {
            requestPermission(showPermissionExplanation, Manifest.permission.WRITE_EXTERNAL_STORAGE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE);
        } else if (permission == PERMISSIONS_REQUEST_ACCESS_CAMERA) {
            requestPermission(showPermissionExplanation, Manifest.permission.CAMERA, new String[] {Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_ACCESS_CAMERA);
        } else if (permission == PERMISSIONS_REQUEST_ACCESS_AUDIO) {
            requestPermission(showPermissionExplanation, Manifest.permission.RECORD_AUDIO, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_ACCESS_AUDIO);
        }
    }

    /**
     * Already granted means nothing happens. The explanation appears only when both the flag is
     * set and Android says a rationale is due; otherwise the system dialog is requested directly.
     */
    private void requestPermission(boolean showPermissionExplanation, String permission, String[] allPermission, int requestCode) {
        int hasPermission = ActivityCompat.checkSelfPermission(activity, permission);

        if (hasPermission == PackageManager.PERMISSION_DENIED) {
            if (showPermissionExplanation && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                switch (requestCode) {
                    case PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE:
                        showPermissionExplanation(activity.getString(R.string.warning_storage_permission_explanation), requestCode);
                        break;

                    case PERMISSIONS_REQUEST_ACCESS_CAMERA:
                        showPermissionExplanation(activity.getString(R.string.warning_permission_camera), requestCode);
                        break;

                    case PERMISSIONS_REQUEST_ACCESS_AUDIO:
                        showPermissionExplanation(activity.getString(R.string.warning_permission_audio_record), requestCode);
                        break;

                    // Callers here pass only the three known codes, so this branch shows nothing
                    // and requests nothing.
                    default:
                        break;
                }
            } else {
                ActivityCompat.requestPermissions(activity, allPermission, requestCode);
            }
        }
    }

    private void showPermissionExplanation(String message, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passing false skips the rationale check, so OK goes to the system dialog
                        // instead of showing this explanation again.
                        requestPermission(false, requestCode);
                    }
                }).create().show();
    }

    /**
     * An empty result array, which the system can deliver when the request is interrupted, runs
     * nothing. The handler is not cleared after it runs.
     */
    public void processRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length > 0)
        {
            boolean granted = true;

            for (int result : grantResults) {
                if(result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }

            if (granted) {
                if (allowPermissionRequestHandler != null) {
                    allowPermissionRequestHandler.performAction();
                }
            }
        }
    }

    public static interface OnPermissionAllowedActionListener {
        public void performAction();
    }
}
