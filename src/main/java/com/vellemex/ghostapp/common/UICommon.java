/*
 * Static helpers shared by screens: screen metrics and keyboard control, dialogs that play or
 * record an audio file, camera intents that write photos or video to a given file, and bitmap
 * helpers that downsample, crop, reorient or render views. The recording dialog creates its
 * recorder, player and timer inside its show listener, so each dialog instance drives its own
 * record, stop and confirm sequence through one button. Bitmap loading flows from
 * loadAndCropBitmap into fixBitmapOrientation, and the add-image confirmation dialog builds on
 * that pair. capturePhoto launches whatever getCapturePhotoIntent returns and does nothing when it
 * returns null.
 */
package com.vellemex.ghostapp.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.commonsware.cwac.cam2.CameraActivity;
import com.commonsware.cwac.cam2.VideoRecorderActivity;
import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import nl.changer.audiowife.AudioWife;

public class UICommon {
    private static final String LOG_TAG = UICommon.class.getSimpleName();

    /**
     * Width in pixels of the activity's default display, read through Display.getSize into a fresh
     * Point; the value follows the current rotation.
     */
    public static int getDisplayWidth(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same lookup as getDisplayWidth, returning the vertical extent instead.
     */
    public static int getDisplayHeight(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Reads only the current configuration, so the answer can change after a rotation; square or
     * undefined orientations give false.
     */
    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A null view is ignored. Focus is cleared before hiding, so the view no longer holds input
     * focus once the keyboard is gone for its window token.
     */
    public static void hideKeyboard(View v)
    {
        if (v != null)
        {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Builds a player UI into a new LinearLayout, shows it in a dialog and starts playback; the
     * dismiss listener releases the player, so any dismissal, including OK and back, frees it.
     */
    public static void showAudioPlayerDialog(final Activity activity, final File file)
    {
        ViewGroup groupView = new LinearLayout(activity);
        final AudioWife audioPlayer = new AudioWife();
        audioPlayer.init(activity, Uri.fromFile(file));
        audioPlayer.useDefaultUi(groupView, activity.getLayoutInflater());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(groupView)
                .setTitle("Audio Player")
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        audioPlayer.release();
                    }
                });
        builder.show();
        audioPlayer.play();
    }

    /**
     * Shows a non-cancelable recorder dialog whose positive button walks through three states:
     * Record starts writing to file and becomes Stop; Stop ends recording and swaps the recorder
     * layout for a player of the new file, labelled OK; OK releases the player, dismisses and
     * calls positiveListener with which set to 0. Cancel stops any recording, releases the player
     * and deletes file.
     */
    public static void showAudioRecordingDialog(final Activity activity, final File file, final DialogInterface.OnClickListener positiveListener)
    {
        final ViewGroup groupView = new LinearLayout(activity);
        // Fixes the content width to a dimension resource, while the height follows the content.
        groupView.setLayoutParams(new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_fixed_custom_width),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.getLayoutInflater().inflate(R.layout.audio_recorder, groupView);

        // Both buttons get null listeners here and real ones in onShow, because a listener set
        // through the builder dismisses the dialog on every click, while the three-step positive
        // button must keep it open. setCancelable(false) means back cannot bypass the cleanup in
        // the Cancel handler.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(groupView)
                .setTitle("Audio Recorder")
                .setCancelable(false)
                .setPositiveButton(R.string.record, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d)
            {
                // The handler, recorder and player are created per show and captured by both
                // button listeners, which share them.
                final Handler handler = new Handler();
                final AudioRecorder recorder = new AudioRecorder();
                final AudioWife audioPlayer = new AudioWife();

                final SeekBar seekBar = (SeekBar) groupView.findViewById(R.id.recorder_line);
                // Consuming every touch stops the user from dragging the bar; it moves only
                // through the timer, where progress counts elapsed seconds.
                seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });
                final TextView currentTime     = (TextView) groupView.findViewById(R.id.recorder_actual_time);

                // getButton returns the button only once the dialog is shown, which is why this
                // wiring lives in onShow.
                final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        try {
                            // State comes from the recorder itself: recording means Stop was
                            // pressed, finished means OK was pressed, anything else means Record.
                            if(recorder.isRecording())
                            {
                                // Removing all callbacks stops the one-second tick before the
                                // recorder stops, so the seek bar and time label freeze at the
                                // final length.
                                handler.removeCallbacksAndMessages(null);
                                recorder.stop(false);
                                positive.setText(R.string.ok);

                                // Clearing the group before useDefaultUi replaces the recorder
                                // views with player controls for the same file.
                                groupView.removeAllViews();
                                audioPlayer.init(activity, Uri.fromFile(file));
                                audioPlayer.useDefaultUi(groupView, activity.getLayoutInflater());
                            }
                            else if(recorder.isRecordFinished())
                            {
                                audioPlayer.release();
                                dialog.dismiss();
                                // The listener is called after dismiss, with this dialog and which
                                // set to 0.
                                positiveListener.onClick(dialog, 0);
                            }
                            else
                            {
                                positive.setText(R.string.stop);
                                // The label already reads Stop before the file is created and set
                                // as the recorder's output; exceptions from these calls go to the
                                // catch below.
                                file.createNewFile();
                                recorder.setOutputFile(file);
                                recorder.start();
                                // Ticks every 1000 ms: each run adds one to the seek bar progress,
                                // treated as seconds, and shows it as mm:ss, so progress 125 gives
                                // m 2, s 5 and "02:05".
                                handler.postDelayed(new Runnable() {
                                    boolean maxTimeEarned = false;
                                    @Override
                                    public void run()
                                    {
                                        seekBar.setProgress(seekBar.getProgress()+1);
                                        int m = (seekBar.getProgress()/60);
                                        int s = (seekBar.getProgress()%60);
                                        String time = String.format(Locale.getDefault(), "%02d:%02d", m, s);
                                        currentTime.setText(time);

                                        // The next tick is queued before the auto-stop click, so
                                        // performClick's removeCallbacksAndMessages also cancels
                                        // it and the timer ends with the recording.
                                        handler.postDelayed(this, 1000);
                                        // stop recording automatically after two minutes
                                        if(m == 2 && !maxTimeEarned)
                                        {
                                            // The first tick with m equal to 2 is progress 120,
                                            // two minutes in; performClick takes the recording
                                            // branch and stops it, and maxTimeEarned keeps a later
                                            // tick in the same minute from clicking again.
                                            positive.performClick();
                                            maxTimeEarned = true;
                                        }
                                    }
                                }, 1000);
                            }
                        }
                        catch (Exception e)
                        {
                            // Failures in any branch are only passed to Kryptos.logd; the dialog
                            // stays open.
                            Kryptos.logd(LOG_TAG, e.getMessage(), e);
                        }
                    }
                });

                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        try {
                            // The timer and recorder are stopped only when recording is in
                            // progress, before the file is removed.
                            if(recorder.isRecording())
                            {
                                handler.removeCallbacksAndMessages(null);
                                recorder.stop(false);
                            }
                            // The player of a finished recording is released as well.
                            audioPlayer.release();
                        }
                        catch (Exception e) {
                            Kryptos.logd(LOG_TAG, e.getMessage(), e);
                        }
                        // The file goes to FileUtils.safeDeleteFile whether or not recording ever
                        // started, and outside the try so a failed stop still reaches it.
                        FileUtils.safeDeleteFile(file);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Returns an intent that writes the photo to outputFile, or null when the stock capture intent
     * has no handler. One device model string, matched case-insensitively, gets the library camera
     * activity in classic mode instead, with no handler check.
     */
    public static Intent getCapturePhotoIntent(Activity activity, File outputFile)
    {
        Intent takePictureIntent = null;
        Kryptos.logd("Request photo intent");

        if(Build.MODEL.equalsIgnoreCase("sm-g900h"))
        {
            takePictureIntent = new CameraActivity.IntentBuilder(activity).to(outputFile).forceClassic().build();
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));

            // resolveActivity keeps the method from returning an intent that no installed activity
            // could handle.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                takePictureIntent = intent;
            }
        }

        return takePictureIntent;
    }

    public static void capturePhoto(Activity activity, File outputFile, int activityResultCode)
    {
        Intent i = getCapturePhotoIntent(activity, outputFile);
        // With no capture app the call does nothing, so the caller receives no result for
        // activityResultCode.
        if (i != null)
        {
            activity.startActivityForResult(i, activityResultCode);
        }
    }

    /**
     * Launches video capture into outputFile; the same device model as in photo capture gets the
     * library video recorder activity, otherwise the stock capture intent is started only when
     * some activity resolves it.
     */
    public static void captureVideo(Activity activity, File outputFile, int activityResultCode)
    {
        Kryptos.logd("Request video intent");

        if(Build.MODEL.equalsIgnoreCase("sm-g900h"))
        {
            Intent takeVideoIntent = new VideoRecorderActivity.IntentBuilder(activity).to(outputFile).build();
            activity.startActivityForResult(takeVideoIntent, activityResultCode);
        }
        else
        {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                try
                {
                    // The output file is created before being handed to the capture app; any
                    // failure here is passed to Kryptos.loge and nothing is launched.
                    outputFile.createNewFile();
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                    activity.startActivityForResult(takeVideoIntent, activityResultCode);
                }
                catch (Exception e)
                {
                    Kryptos.loge(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns bMap transformed by the EXIF orientation read from path, or bMap itself when reading
     * the file or building the copy throws. Normal and unlisted orientations use an identity
     * matrix.
     */
    public static Bitmap fixBitmapOrientation(Bitmap bMap, String path)
    {
        Bitmap bitmap = bMap;
        try
        {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            // Rotations are applied before mirroring, so transpose is a 90 degree turn then a
            // horizontal flip and transverse a 270 degree turn then a flip; 90 and 270 degree
            // turns swap width and height.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // filter false turns off bilinear smoothing; right-angle turns and flips need no
            // interpolated pixels.
            bitmap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, false);
        }
        catch (Exception e)
        {
            Kryptos.loge(LOG_TAG, "Error: " + e.getMessage(), e);
        }
        return bitmap;
    }

    /**
     * Decodes the image at fileUri downsampled toward thumbSize, scales so the shorter side equals
     * thumbSize, center-crops to a square and corrects orientation when a file can be resolved.
     * Returns null if decoding fails; throws FileNotFoundException if a stream cannot be opened.
     */
    public static final Bitmap loadAndCropBitmap(Context context, Uri fileUri, int thumbSize) throws FileNotFoundException
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, so a sample size
        // can be chosen before the real decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(fileUri), null, bounds);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Example: a 4000 x 3000 image with thumbSize 300 gives 4000 / 300 = 13; the decoder may
        // round that down to a power of two, and values below 1 act as 1, so small images decode
        // at full size.
        opts.inSampleSize = Math.max(bounds.outWidth, bounds.outHeight) / thumbSize;
        opts.inPreferQualityOverSpeed = true;

        // A second stream is opened because the bounds pass already read the first one.
        Bitmap source = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(fileUri), null, opts);

        Bitmap retBmp = null;
        if(source != null)
        {
            int width = source.getWidth();
            int height = source.getHeight();

            int newWidth = thumbSize;
            int newHeight = thumbSize;

            // Example: a decoded 500 x 375 bitmap is wider, so newWidth = 300 * 500 / 375 = 400
            // and newHeight stays 300; the crop then takes side 300 at left 50, top 0.
            if(width < height)
            {
                newHeight = newHeight * height / width;
            }
            else
            {
                newWidth = newWidth * width / height;
            }

            retBmp = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
            if(newWidth != newHeight)
            {
                int side = Math.min(newWidth, newHeight);
                int left = (newWidth - side) / 2;
                int top = (newHeight - side) / 2;
                retBmp = Bitmap.createBitmap(retBmp, left, top, side, side);
            }

            // The orientation fix runs on the already square bitmap, so a turn keeps it square; it
            // is skipped when the library lookup returns no file.
            File file = com.ipaulpro.afilechooser.utils.FileUtils.getFile(context, fileUri);
            if(file != null)
            {
                retBmp = fixBitmapOrientation(retBmp, file.getAbsolutePath());
            }
        }

        return retBmp;
    }

    /**
     * Forces a layout at the view's current size and draws it into a new ARGB_8888 bitmap of that
     * size; the view needs nonzero width and height, since createBitmap rejects zero dimensions.
     */
    public static Bitmap getViewBitmap(View v)
    {
        int width = v.getWidth();
        int height = v.getHeight();

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        //Cause a layout to happen
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        //Create a bitmap backed Canvas to draw the view into
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        //Now that the view is laid out and we have a canvas, ask the view to draw itself into the canvas
        v.draw(c);

        return b;
    }

    /**
     * Masks out the size bits of screenLayout, so both large and xlarge screens count as tablets.
     */
    public static boolean isTablet(Context ctx)
    {
        return (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * cancelable governs both the back key and touches outside; the dialog is returned unshown.
     */
    public static ProgressDialog createProgressDialog(Context ctx, int stringResId, boolean cancelable)
    {
        ProgressDialog dlg = new ProgressDialog(ctx);
        dlg.setMessage(ctx.getString(stringResId));
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);
        return dlg;
    }

    /**
     * Passing 0 for either resource id omits the title or message. Only the OK button gets the
     * listener; Cancel just closes the dialog.
     */
    public static void showAlertDialog(Context ctx, int titleStringResId, int messageStringResId, DialogInterface.OnClickListener onButtonClickedListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if(titleStringResId != 0)
        {
            builder.setTitle(titleStringResId);
        }
        if(messageStringResId != 0)
        {
            builder.setMessage(messageStringResId);
        }

        builder.setPositiveButton(R.string.ok, onButtonClickedListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Shows the picture at pictureUri cropped to a 300 px square above Send and Cancel buttons; if
     * the URI cannot be opened, the exception goes to Kryptos.logd and no dialog appears. A null
     * parent is passed because the dialog supplies the layout parameters.
     */
    @SuppressLint("InflateParams")
    public static void showAddImageConfirmationDialog(Activity ctx, Uri pictureUri, DialogInterface.OnClickListener okButtonClickedListener)
    {
        try
        {
            LayoutInflater inflater = ctx.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_add_image_confirm, null);
            ImageView image = (ImageView)view.findViewById(R.id.imageViewConfirm);

            Bitmap bitmap = UICommon.loadAndCropBitmap(ctx, pictureUri, 300);

            image.setImageBitmap(bitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setPositiveButton(R.string.send, okButtonClickedListener);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setView(view);
            builder.create().show();
        }
        catch (FileNotFoundException ex)
        {
            Kryptos.logd(LOG_TAG, ex.getMessage(), ex);
        }
    }
}
