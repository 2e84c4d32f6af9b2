/*
 * Lets the user choose a daily window in which push messages are accepted. The window is stored as
 * JSON under key "push" in the "config_ext" preferences and applied to MiPushClient on every
 * change. onCreate loads the saved PushState, or creates and saves a default one, then fills the
 * labels and checkbox and wires the listeners. Each listener changes the shared state field and
 * then calls save(), which writes the preferences before setting the accept time. The checkbox is
 * the inverse of open: checked means no window, and the start and end rows are hidden.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.veltavik.forum.R;

import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.Serializable;

@SuppressLint("NewApi")
public class PushStateActivity extends Activity {
    /**
     * Starts the statistics page record; onPause closes it with recordPageEnd.
     */
    protected void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(this,"push state");
    }

    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    private TextView end_text;
    private TextView start_text;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pushstate_layout);
        end_text = (TextView) findViewById(R.id.e1_text);
        start_text = (TextView) findViewById(R.id.s1_text);
        ((CheckBox)findViewById(R.id.notify)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is inverted into open, so checking the box hides both time
                // rows and makes save() send the full-day window.
                state.open=!isChecked;
                findViewById(R.id.start).setVisibility(state.open? View.VISIBLE :View.INVISIBLE);
                findViewById(R.id.endtime).setVisibility(state.open? View.VISIBLE :View.INVISIBLE);
                save();
            }
        });

        // On an empty stored string Gson yields null, and a parse failure is swallowed, so either
        // way state is left null for the default below.
        try {
            SharedPreferences sp = getSharedPreferences("config_ext", MODE_PRIVATE);
            Gson gson = new Gson();
            state = gson.fromJson(sp.getString("push", ""), PushState.class);
        } catch (Exception e) {

        }
        // A new PushState has open false and all times 0; it is saved at once so the accept time
        // is set before the user changes anything.
        if (state == null) {
            state = new PushState();
            save();
        }
        // %02d pads each field to two digits, so hour 7 and minute 5 show as "07:05".
        start_text.setText(String.format("%02d:%02d", state.starth, state.startm));
        end_text.setText(String.format("%02d:%02d", state.endh, state.endm));
        findViewById(R.id.start).setVisibility(state.open? View.VISIBLE :View.INVISIBLE);
        // The checkbox is set after its listener is attached, so a saved open of false checks the
        // box, fires the listener and saves once more with the same values.
        findViewById(R.id.endtime).setVisibility(state.open? View.VISIBLE :View.INVISIBLE);
        ((CheckBox)findViewById(R.id.notify)).setChecked(!state.open);


        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode at the current start time; the chosen time replaces
                // starth/startm, refreshes the label and saves.
                new TimePickerDialog(PushStateActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        state.starth = hourOfDay;
                        state.startm = minute;
                        start_text.setText(String.format("%02d:%02d", state.starth, state.startm));
                        save();
                    }
                }, state.starth, state.startm, true).show();
            }
        });
        findViewById(R.id.endtime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start picker, writing endh/endm instead.
                new TimePickerDialog(PushStateActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        state.endh = hourOfDay;
                        state.endm = minute;
                        end_text.setText(String.format("%02d:%02d", state.endh, state.endm));
                        save();
                    }
                }, state.endh, state.endm, true).show();
            }
        });
    }

    public void back(View v) {
        onBackPressed();
    }


    /**
     * commit writes the preferences synchronously before push is configured. When open, the start
     * and end are passed exactly as chosen, e.g. 22:00 to 07:00; otherwise 0:00 to 23:59 covers
     * the whole day.
     */
    private void save() {
        getSharedPreferences("config_ext", MODE_PRIVATE).edit().putString("push", new Gson().toJson(state)).commit();
        if (state.open) {
            MiPushClient.setAcceptTime(this, state.starth, state.startm, state.endh, state.endm, null);
        } else {
            MiPushClient.setAcceptTime(this, 0, 0, 23, 59, null);
        }
    }

    /**
     * Assigned in onCreate before any listener can fire, and shared by all listeners and save().
     */
    PushState state;

    /**
     * Gson maps these field names to the stored JSON keys, so renaming a field makes previously
     * saved values load as defaults.
     */
    public static class PushState implements Serializable {
        public boolean open;
        public int starth;
        public int startm;
        public int endh;
        public int endm;
    }

}
