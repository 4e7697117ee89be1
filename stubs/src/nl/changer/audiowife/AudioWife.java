/*
 * Stand-in for the AudioWife library: a MediaPlayer with a play/pause button, a seek bar and the
 * time played, in a view group the caller gives.
 */
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class AudioWife {
    private MediaPlayer player;
    private Button playPause;
    private SeekBar seekBar;
    private TextView time;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                update();
                if (player.isPlaying()) {
                    handler.postDelayed(this, 500);
                }
            }
        }
    };

    public AudioWife init(Context context, Uri uri) {
        release();
        player = MediaPlayer.create(context, uri);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    update();
                }
            });
        }
        return this;
    }

    /**
     * The inflater is not used: this stub builds its own row of button, seek bar and time in code,
     * where AudioWife inflates its bundled player layout.
     */
    public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
        Context context = playerContainer.getContext();
        LinearLayout ui = new LinearLayout(context);
        playPause = new Button(context);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        time = new TextView(context);
        ui.addView(playPause);
        ui.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ui.addView(time);
        playerContainer.addView(ui);
        update();
        return this;
    }

    public void play() {
        if (player != null) {
            player.start();
            handler.post(tick);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
            update();
        }
    }

    public void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void update() {
        if (player == null || seekBar == null) {
            return;
        }
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(player.getCurrentPosition());
        int seconds = player.getCurrentPosition() / 1000;
        // Only the time played is shown, as m:ss (75 s gives 1:15); AudioWife's layout also shows
        // the total run time.
        time.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        playPause.setText(player.isPlaying() ? "Pause" : "Play");
    }
}
