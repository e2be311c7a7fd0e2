package stubs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrolor.update.UiSwitch;

import nt.permission.checker.CheckManager;

/*
 * Stand-in for the game, which is a host program and is not rebuilt here. It does what the game
 * does with this code and no more: at its start it asks UiSwitch which UI runs and
 * CheckManager whether the permissions are granted, and its two buttons do what the game's
 * in-game UI switch does to its player prefs.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String overlay = UiSwitch.overlay(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView shown = new TextView(this);
        shown.setText("Game: " + (overlay != null ? "Original UI from " + overlay : "New UI")
                + "\nPermissions granted: " + CheckManager.hasPermissions(this));
        screen.addView(shown);
        screen.addView(button("Original UI", 1));
        screen.addView(button("New UI", 0));
        setContentView(screen);
    }

    private Button button(String label, int ui) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> {
            SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
            prefs.edit().putInt("tkr_ui", ui).putInt("tkr_ui_tap", prefs.getInt("tkr_ui_tap", 0) + 1).apply();
        });
        return button;
    }
}
