/*
 * Base for the app's dialogs, building a titleless dialog in the fullscreen theme. On tablets it
 * uses a fixed size from dimension resources, shrinking the height to 80% of the display when the
 * fixed height would not fit, and dims the screen behind at half strength. On other devices the
 * dialog fills the screen over the theme's light background.
 */
package com.vellemex.ghostapp.dialogfragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.UICommon;

public class BaseDialogFragment extends DialogFragment {

    private static final float SCALE_SIDE_FACTOR = 0.8f;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(UICommon.isTablet(getContext())) {
            int width = getResources().getDimensionPixelOffset(R.dimen.dialog_fixed_custom_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.dialog_fixed_custom_height);

            // Only the height is clamped: with a display 1,000 px high and a fixed height of 1,200
            // px, the height becomes 800 px.
            if(height > UICommon.getDisplayHeight(getActivity())){
                height = (int)(UICommon.getDisplayHeight(getActivity()) * SCALE_SIDE_FACTOR);
            }

            dialog.getWindow().setLayout(width, height);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            // A dim amount of 0.5 darkens the activity behind by half; FLAG_DIM_BEHIND below makes
            // the window apply it.
            lp.dimAmount=0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The light background of the dialog's theme.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.background_material_light)));
        }
        return dialog;
    }

}
