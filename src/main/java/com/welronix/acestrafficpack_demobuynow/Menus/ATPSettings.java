/*
 * Settings page with three switches. Sound is wired by hand: its starting state is read from
 * Sound, and each toggle writes back through soundSwitched. Sound Prompt and Grid Lines are
 * instead tied to stored keys through bindToUserDefaultKey. The switches are added in sound,
 * prompt, grid order.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.system.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.control.MenuView;

public class ATPSettings extends ATPMenuGrey {
    Switch sound, soundPrompt, gridLines;

    public ATPSettings(MenuView menuView) {
        super(menuView, TrafficPackApplication.getTextString("Settings", "SETTINGS_TITLE_STR"));
        sound = new Switch();
        soundPrompt = new Switch();
        gridLines = new Switch();
        sound.setText(TrafficPackApplication.getTextString("Sound", "SETTINGS_SOUND_LABEL_STR"));
        soundPrompt.setText(TrafficPackApplication.getTextString("Sound Prompt", "SETTINGS_SOUND_PROMPT_LABEL_STR"));
        gridLines.setText(TrafficPackApplication.getTextString("Grid Lines", "SETTINGS_GRID_LINES_LABEL_STR"));

        sound.setValueSelected(Sound.getSoundsEnabled());
        sound.setSwitchListener(new Runnable() {
            @Override
            public void run() {
                soundSwitched(sound);
            }
        });
        soundPrompt.bindToUserDefaultKey("SETTINGS_SOUND_PROMPT");
        gridLines.bindToUserDefaultKey("SETTINGS_GRID_LINES");

        // Only an exact screen width of 480 triggers this. Math.max keeps the padding from going
        // negative, so a padding of 1 becomes 0 rather than -1.
        if (Director.screenSize.width == 480) {
            // Slightly reduce the padding on 480-pixel-wide screens
            this.setPadding(Math.max(this.getPadding() - 2, 0));
        }

        addMenuItem(sound);
        addMenuItem(soundPrompt);
        addMenuItem(gridLines);
    }

    /**
     * Copies the switch's current valueSelected straight into the global sound setting.
     */
    public void soundSwitched(Switch soundSwitch) {
        Sound.setSoundsEnabled(soundSwitch.valueSelected);
    }

}
