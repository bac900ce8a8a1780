/*
 * A debug screen. The keypad builds a decimal keycode in a text view. OK parses it, clears the
 * field and starts TriggeringService with the keycode, plus the id of the current tour's stop that
 * has that keycode, if there is one. One switch persists the triggering debug flag in
 * TriggeringConfiguration's shared preferences. The other sets BrateriaApplication's static
 * debug-font flag, which lives only in memory and is false again after the process restarts.
 */
package com.aldenor.orpheodroidui.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.TriggeringConfiguration;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

/**
 * Debug screen: a keypad whose OK sends the typed keycode, with the stop that has it (or none), to
 * the TriggeringService as a trigger; switches for the triggering debug mode and the debug font.
 */
public class DebugKeyboardActivity extends AppCompatActivity {

    private TextView keycodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_keyboard);

        keycodeView = findViewById(R.id.debug_keyboard_keycode);
        findViewById(R.id.debug_keyboard_clear).setOnClickListener(v -> keycodeView.setText(""));
        findViewById(R.id.debug_keyboard_ok).setOnClickListener(v -> sendTrigger());

        Switch triggeringDebugMode = findViewById(R.id.debug_keyboard_triggering_debug_mode);
        // Shows the stored value, or false when it was never set.
        triggeringDebugMode.setChecked(getSharedPreferences(TriggeringConfiguration.SETTINGS, MODE_PRIVATE)
                .getBoolean(TriggeringConfiguration.TRIGGER_DEBUG_MODE, false));
        triggeringDebugMode.setOnCheckedChangeListener((buttonView, isChecked) ->
                getSharedPreferences(TriggeringConfiguration.SETTINGS, MODE_PRIVATE).edit()
                        .putBoolean(TriggeringConfiguration.TRIGGER_DEBUG_MODE, isChecked).apply());

        Switch debugFont = findViewById(R.id.debug_keyboard_debug_font);
        debugFont.setChecked(BrateriaApplication.isDebugFontEnabled);
        // Only text set or sized afterwards is affected; BrateriaTextView reads the flag in
        // setText and setTextSize, so texts already on screen keep their content until then.
        debugFont.setOnCheckedChangeListener((buttonView, isChecked) -> BrateriaApplication.isDebugFontEnabled = isChecked);
    }

    /**
     * Called by the keypad's digit buttons (android:onClick): appends the digit to the keycode.
     */
    public void onDigitClick(View view) {
        // The field only ever receives button labels, so it holds only what those buttons show.
        keycodeView.append(((Button) view).getText());
    }

    private void sendTrigger() {
        String typed = keycodeView.getText().toString();
        if (typed.isEmpty()) {
            // With an empty field, OK does nothing and sends no trigger.
            return;
        }
        int keycode = Integer.parseInt(typed);
        // Cleared before sending, so the next keycode starts from an empty field.
        keycodeView.setText("");

        Intent intent = new Intent(this, TriggeringService.class);
        intent.putExtra(TriggeringService.EXTRA_KEYCODE, keycode);
        // Without a matching stop, the intent carries only the keycode.
        Stop stop = StopLauncher.stopByKeycode(TourMLManager.getInstance().getCurrentTour(), keycode);
        if (stop != null) {
            intent.putExtra(TriggeringService.EXTRA_STOP_ID, stop.getId());
        }
        startService(intent);
    }
}
