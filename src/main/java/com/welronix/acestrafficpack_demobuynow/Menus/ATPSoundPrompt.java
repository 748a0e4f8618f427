/*
 * Asks whether to enable sounds, then replaces itself with a new main menu either way, through
 * replaceMenu rather than pushMenu. Sounds are turned off as soon as the prompt is constructed, so
 * they stay off until the player answers YES.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.system.Sound;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Button.Listener;
import com.welronix.ui.control.MenuView;

public class ATPSoundPrompt extends ATPMenu {

    public ATPSoundPrompt(MenuView menuView) {
        super(menuView, TrafficPackApplication.getTextString("Sounds", "SOUNDS_TITLE_STR"));
        setExtraSpace(true);

        addTextArea(TrafficPackApplication.getTextString("Enable Sounds?", "ENABLE_SOUNDS_STR") + "\n");

        addButton(TrafficPackApplication.getTextString("YES", "YES_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                yes();
            }
        });

        addButton(TrafficPackApplication.getTextString("NO", "NO_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                no();
            }
        });

        Sound.setSoundsEnabled(false);
    }

    public void yes() {
        Sound.setSoundsEnabled(true);
        // The click is played only after sounds are turned back on, so the YES choice is heard.
        Sound.getSoundNamed("click.ogg").play();
        parent.replaceMenu(new ATPMainMenu(parent), true);
    }

    public void no() {
        // This sets the constructor's off state again, so NO is explicit.
        Sound.setSoundsEnabled(false);
        parent.replaceMenu(new ATPMainMenu(parent), true);
    }

}
