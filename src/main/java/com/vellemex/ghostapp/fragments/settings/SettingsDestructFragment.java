/*
 * Edits the self-destruct delay for chat messages and for emails. Each kind has a switch and a
 * seek bar. Switching one on shows its label and enables its seek bar. Seek bar positions 0 to 6
 * map to fixed durations in milliseconds, and the label text is taken from a string array indexed
 * by the same position. `updateViews` loads stored times into the controls, and `onStop` writes
 * them back, storing 0 for a switched-off kind.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.common.ApplicationPreferences;

public class SettingsDestructFragment extends BaseSettingsFragment {
    /**
     * Tag string for identifying this fragment.
     */
    public static final String TAG = "SETTINGS_DESTRUCT_FRAGMENT";

    private ApplicationPreferences preferences = null;

    private SeekBar chatSeekBar = null;
    private SeekBar emailSeekBar = null;
    private TextView chatDestructLabel = null;
    private TextView emailDestructLabel = null;
    private SwitchCompat destructChatSwitcher = null;
    private SwitchCompat destructEmailSwitcher = null;

    /**
     * These label arrays are indexed directly by seek bar progress, so each must have an entry for
     * every position the seek bar can reach, or an index-out-of-bounds exception is thrown.
     */
    private String[] chatDestructLabelsArray = null;
    private String[] emailDestructLabelsArray = null;

    /**
     * The slider type matters only at positions 0 and 1, the only places where chat and email
     * durations differ.
     */
    private enum SliderType {
        CHAT,
        EMAIL;
    }

    /**
     * The constants build on each other. For example, one day is 60,000 × 60 × 24 = 86,400,000 ms,
     * and seven days are 604,800,000 ms.
     */
    private static final long ONE_M_IN_MILLISECONDS  = 60 * 1000;
    private static final long ONE_H_IN_MILLISECONDS  = ONE_M_IN_MILLISECONDS * 60;
    private static final long FIVE_H_IN_MILLISECONDS = ONE_H_IN_MILLISECONDS * 5;
    private static final long TWELVE_H_IN_MILLISECONDS = ONE_H_IN_MILLISECONDS * 12;
    private static final long ONE_D_IN_MILLISECONDS = ONE_H_IN_MILLISECONDS * 24;
    private static final long THREE_D_IN_MILLISECONDS = ONE_D_IN_MILLISECONDS * 3;
    private static final long FIVE_D_IN_MILLISECONDS = ONE_D_IN_MILLISECONDS * 5;
    private static final long SEVEN_D_IN_MILLISECONDS = ONE_D_IN_MILLISECONDS * 7;

    public SettingsDestructFragment() {
        super();

        // Shared preferences wrapper that supplies and stores both autodestruct times.
        preferences = ApplicationPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings_destruct, container, false);

        // The arrays are loaded before `initViews`, because the seek bar listeners index into them
        // as soon as progress changes.
        chatDestructLabelsArray = getResources().getStringArray(R.array.DestructChatDefinedValuesList);
        emailDestructLabelsArray = getResources().getStringArray(R.array.DestructEmailDefinedValuesList);

        initViews(mainView);
        return mainView;
    }

    @Override
    public void onStop() {
        // Saving before `super.onStop()` keeps whatever the user picked when the page leaves the
        // screen.
        saveSettingsToLocalStorage();
        super.onStop();
    }

    private void initViews(View mainView) {
        chatSeekBar = (SeekBar) mainView.findViewById(R.id.destructChatSeekBar);
        emailSeekBar = (SeekBar) mainView.findViewById(R.id.destructEmailSeekBar);
        chatDestructLabel = (TextView)mainView.findViewById(R.id.destractChatLable);
        emailDestructLabel = (TextView) mainView.findViewById(R.id.destractEmailLable);
        destructChatSwitcher = (SwitchCompat) mainView.findViewById(R.id.destructChatSwitcher);
        destructEmailSwitcher = (SwitchCompat) mainView.findViewById(R.id.destructEmailsSwitcher);

        // `INVISIBLE` hides the label but keeps its space, so the layout does not shift when the
        // switch toggles.
        destructChatSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chatDestructLabel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                updateSeekBarVisibility();
            }
        });

        destructEmailSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                emailDestructLabel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                updateSeekBarVisibility();
            }
        });

        chatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for user drags and for programmatic `setProgress` calls that change
                // the value.
                chatDestructLabel.setText(chatDestructLabelsArray[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        emailSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                emailDestructLabel.setText(emailDestructLabelsArray[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    void updateViews() {
        // A stored time of 0 means the feature is off, so the switches are derived from non-zero
        // values.
        destructChatSwitcher.setChecked(preferences.getChatAutodestructTime() != 0);
        destructEmailSwitcher.setChecked(preferences.getMailAutodestructTime() != 0);
        long destructChatTime = preferences.getChatAutodestructTime();
        long destructEmailTime = preferences.getMailAutodestructTime();

        // The position is computed even when the switch is off. A stored 0 matches no duration, so
        // the slider rests at position 3 (24 h).
        chatSeekBar.setProgress(getSeekbarPositionByTime(destructChatTime, SliderType.CHAT));
        emailSeekBar.setProgress(getSeekbarPositionByTime(destructEmailTime, SliderType.EMAIL));

        emailDestructLabel.setVisibility(destructEmailSwitcher.isChecked() ? View.VISIBLE : View.INVISIBLE);
        chatDestructLabel.setVisibility(destructChatSwitcher.isChecked() ? View.VISIBLE : View.INVISIBLE);
        updateSeekBarVisibility();

        // The labels are set explicitly because `setProgress` does not notify the listener when
        // the progress is already at that value.
        chatDestructLabel.setText(chatDestructLabelsArray[chatSeekBar.getProgress()]);
        emailDestructLabel.setText(emailDestructLabelsArray[emailSeekBar.getProgress()]);
    }

    /**
     * Maps a slider position to milliseconds. For example, chat at 0 gives 60,000 and email at 0
     * gives 3,600,000. Any position outside 0–6 falls back to 24 h.
     */
    private long getDestructTimeInMillisecondsBySeekbarPosition(int position, SliderType sliderType) {
        long millisec;

        switch (position)
        {
            case 0:
            {
                //1 M for chat, 1 H for email
                if(sliderType == SliderType.CHAT) {
                    millisec = ONE_M_IN_MILLISECONDS;
                } else {
                    millisec = ONE_H_IN_MILLISECONDS;
                }
                break;
            }
            case 1:
            {
                //1 H for chat, 5 H for email
                if(sliderType == SliderType.CHAT) {
                    millisec = ONE_H_IN_MILLISECONDS;
                } else {
                    millisec = FIVE_H_IN_MILLISECONDS;
                }
                break;
            }
            case 2:
            {
                //12 H
                millisec = TWELVE_H_IN_MILLISECONDS;
                break;
            }
            case 3:
            {
                //24 H
                millisec = ONE_D_IN_MILLISECONDS;
                break;
            }
            case 4:
            {
                //3 D
                millisec = THREE_D_IN_MILLISECONDS;
                break;
            }
            case 5:
            {
                //5 D
                millisec = FIVE_D_IN_MILLISECONDS;
                break;
            }
            case 6:
            {
                //7 D
                millisec = SEVEN_D_IN_MILLISECONDS;
                break;
            }
            default:
            {
                //24 H
                millisec = ONE_D_IN_MILLISECONDS;
                break;
            }
        }
        return millisec;
    }

    /**
     * Inverse of the method above. One hour gives position 1 for chat but 0 for email. One minute
     * and five hours map to 0 and 1 whatever the type. Any unmatched value, including 0, gives 3.
     */
    private int getSeekbarPositionByTime(long milliseconds, SliderType sliderType) {
        int position;
        if (milliseconds == ONE_M_IN_MILLISECONDS) {
            //1m
            position = 0;
        } else if (milliseconds == ONE_H_IN_MILLISECONDS) {
            //1H
            if(sliderType == SliderType.CHAT) {
                position = 1;
            } else {
                position = 0;
            }
        } else if (milliseconds == FIVE_H_IN_MILLISECONDS) {
            //5H
            position = 1;
        } else if (milliseconds == TWELVE_H_IN_MILLISECONDS) {
            //12H
            position = 2;
        } else if (milliseconds == ONE_D_IN_MILLISECONDS) {
            //24H
            position = 3;
        } else if (milliseconds == THREE_D_IN_MILLISECONDS) {
            //3D
            position = 4;
        }else if (milliseconds == FIVE_D_IN_MILLISECONDS) {
            //5D
            position = 5;
        }else if (milliseconds == SEVEN_D_IN_MILLISECONDS) {
            //7D
            position = 6;
        } else {
            //default position 24h
            position = 3;
        }
        return position;
    }

    /**
     * Enables or disables each seek bar to match its switch. Visibility is not changed here.
     */
    private void updateSeekBarVisibility() {
        chatSeekBar.setEnabled(destructChatSwitcher.isChecked());
        emailSeekBar.setEnabled(destructEmailSwitcher.isChecked());
    }

    /**
     * For example, chat switched on at position 4 stores 259,200,000 ms, while a switched-off
     * email stores 0 whatever its slider shows.
     */
    @Override
    void saveSettingsToLocalStorage() {
        long chatDestructTimeMilliseconds = getDestructTimeInMillisecondsBySeekbarPosition(chatSeekBar.getProgress(), SliderType.CHAT);
        long emailDestructTimeMilliseconds = getDestructTimeInMillisecondsBySeekbarPosition(emailSeekBar.getProgress(), SliderType.EMAIL);

        preferences.setMailAutodestructTime(!destructEmailSwitcher.isChecked() ? 0 : emailDestructTimeMilliseconds);
        preferences.setChatAutodestructTime(!destructChatSwitcher.isChecked() ? 0 : chatDestructTimeMilliseconds);
    }
}
