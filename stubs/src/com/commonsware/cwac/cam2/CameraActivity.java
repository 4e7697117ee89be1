/*
 * Stand-in for cwac-cam2's CameraActivity (a device's camera is not rebuilt here): its
 * IntentBuilder gives the system's image capture intent for the output file.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CameraActivity {
    public static class IntentBuilder {
        protected final Intent intent;

        public IntentBuilder(Context context) {
            this(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        }

        protected IntentBuilder(Intent intent) {
            this.intent = intent;
        }

        public IntentBuilder to(File output) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
            return this;
        }

        public IntentBuilder forceClassic() {
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
