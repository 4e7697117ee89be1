/*
 * Stand-in for cwac-cam2's VideoRecorderActivity (a device's camera is not rebuilt here): its
 * IntentBuilder gives the system's video capture intent for the output file.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class VideoRecorderActivity {
    public static class IntentBuilder extends CameraActivity.IntentBuilder {
        public IntentBuilder(Context context) {
            super(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        }
    }
}
