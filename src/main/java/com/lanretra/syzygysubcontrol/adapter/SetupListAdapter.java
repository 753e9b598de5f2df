/*
 * Builds a fixed eight-row settings list whose layout and content are chosen only by position: two
 * sliders (phase and delay), five title bars and an Auto EQ switch. Each slider and the switch
 * read their starting state from the current entity of the DeviceRepository singleton, and write
 * changes back to that entity and through the repository. Slider rows update their value label
 * while moving but only store and send on commit. Each getView call inflates a new view, so
 * nothing is reused between rows.
 */
package com.lanretra.syzygysubcontrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.custom.ThrottledSlider;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;

public class SetupListAdapter extends BaseAdapter {
    /**
     * Obtained from DeviceRepository.getInstance(context). Every row reads the current entity from
     * here, and that entity may be null when no device is selected.
     */
    DeviceRepository manager;
    Context context;

    public SetupListAdapter(Context context) {
        this.context = context;
        manager = DeviceRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // Must match the cases 0 to 7 in getView. Adding a row means changing both, or the new
        // position falls through the switch.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object. getView picks their content from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every case replaces convertView with a freshly inflated layout. A recycled view from
        // another row type is never reused here.
        switch (position) {
            case 0: {
                convertView = inflater.inflate(R.layout.setup_list_item_seeker, parent, false);

                TextView labelMargin = convertView.findViewById(R.id.label1);
                final TextView labelValue = convertView.findViewById(R.id.label2);
                TextView labelLeft = convertView.findViewById(R.id.label3);
                TextView labelRight = convertView.findViewById(R.id.label4);

                labelMargin.setText("Phase");
                // With no current entity, the value label and slider keep their layout defaults.
                if (manager.getCurrentEntity() != null) {
                    labelValue.setText("" + manager.getCurrentEntity().getPhaseModule().getPhase());
                }
                labelLeft.setText("0°");
                labelRight.setText("360°");

                ThrottledSlider seeker = convertView.findViewById(R.id.seeker);
                // A maximum of 360 makes one slider step equal one degree, so the slider's
                // midpoint gives 180.
                seeker.setMax(360);
                if (manager.getCurrentEntity() != null) {
                    seeker.setProgress(manager.getCurrentEntity().getPhaseModule().getPhase());
                }
                // onProgressChanged only refreshes the label during a drag. onProgressCommitted
                // also stores and sends the value, so the device is not sent every intermediate
                // step.
                seeker.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledSliderListener() {
                    @Override
                    public void onProgressCommitted(int progress) {
                        labelValue.setText("" + progress);
                        // Without a current device there is nothing to set or send.
                        if (manager.getCurrentEntity() == null) {
                            return;
                        }
                        // The phase is set on the module before sendToCurrent, so the module that
                        // is sent already holds the new value.
                        manager.getCurrentEntity().getPhaseModule().setPhase(progress);

                        manager.sendToCurrent(manager.getCurrentEntity().getPhaseModule());
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        labelValue.setText("" + progress);
                    }
                });
            }
            break;

            case 1: {
                convertView = inflater.inflate(R.layout.setup_list_item_seeker, parent, false);

                TextView labelMargin = convertView.findViewById(R.id.label1);
                final TextView labelValue = convertView.findViewById(R.id.label2);
                TextView labelLeft = convertView.findViewById(R.id.label3);
                TextView labelRight = convertView.findViewById(R.id.label4);

                labelMargin.setText("Delay");
                if (manager.getCurrentEntity() != null) {
                    labelValue.setText("" + manager.getCurrentEntity().getDelay());
                }
                labelLeft.setText("0ms");
                labelRight.setText("20ms");

                ThrottledSlider seeker = convertView.findViewById(R.id.seeker);
                // A maximum of 20 with labels 0ms and 20ms makes one step one millisecond.
                seeker.setMax(20);
                if (manager.getCurrentEntity() != null) {
                    seeker.setProgress(manager.getCurrentEntity().getDelay());
                }

                seeker.setOnThrottledSeekBarChangeListener(new ThrottledSlider.ThrottledSliderListener() {
                    @Override
                    public void onProgressCommitted(int progress) {
                        labelValue.setText("" + progress);
                        if (manager.getCurrentEntity() == null) {
                            return;
                        }
                        // Unlike phase, the delay is stored on the entity and also handed to
                        // manager.setDelay as a plain value, not sent as a module.
                        manager.getCurrentEntity().setDelay(progress);
                        manager.setDelay(progress);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        labelValue.setText("" + progress);
                    }
                });
            }
            break;

            case 2: {
                // Rows 2 to 5 and 7 show only a label and get no listener here.
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto Off/On");
            }
            break;

            case 3: {
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Low Pass");
            }
            break;

            case 4: {
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Parametric EQs");
            }
            break;

            case 5: {
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto Eq");
           }
            break;

            case 6: {
                convertView = inflater.inflate(R.layout.setup_list_item_switch, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("Auto EQ Off/On");

                Switch switch1 = convertView.findViewById(R.id.switch1);
                // A click listener, not a checked-change listener, so the setChecked call below
                // does not fire setAutoEq. isChecked already holds the toggled state.
                switch1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isSwitchOn = ((Switch) v).isChecked();
                        // 1 means Auto EQ is on and 0 means off.
                        manager.setAutoEq(isSwitchOn ? 1 : 0);
                    }
                });

                // The switch is usable only when a current entity exists and reports Auto EQ
                // support. Otherwise it is dimmed to 25% alpha, made unclickable and never set
                // from the entity.
                if (manager.getCurrentEntity() != null && manager.getCurrentEntity().isAutoEqSupported()) {
                    switch1.setAlpha(1.0f);
                    switch1.setClickable(true);
                    switch1.setChecked(manager.getCurrentEntity().isAutoEqEnabled());
                } else {
                    switch1.setAlpha(0.25f);
                    switch1.setClickable(false);
                }
            }
            break;
            case 7: {
                convertView = inflater.inflate(R.layout.setup_list_item_title_bar, parent, false);
                ((TextView) convertView.findViewById(R.id.label)).setText("About");
            }
            break;
        }
        // For a position outside 0 to 7, the convertView passed in is returned unchanged.
        return convertView;
    }
}
