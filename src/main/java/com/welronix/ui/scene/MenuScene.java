/*
 * A scene whose child MenuView is created in either constructor and receives every menu stack
 * operation this class exposes. Escape handling pops back through the stack but never past the
 * root menu.
 */
package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.KeyEvent;

import java.util.Stack;

public class MenuScene extends Scene
{
    private MenuView menuView;

    public MenuScene()
    {
        menuView = new MenuView();
        addChild(menuView);
    }

    public MenuScene(String name)
    {
        super(name);
        menuView = new MenuView();
        addChild(menuView);
    }

    /**
     * Returns true whenever more than one menu is stacked, consuming the key even when interaction
     * is disabled and no pop happens; with only the root menu it returns false, leaving the key
     * unhandled.
     */
    public boolean escapePressed(KeyEvent e)
    {
        boolean result = false;
        if (menuView.getMenuStackSize() > 1)
        {
            if (menuView.isInteractionEnabled())
            {
                menuView.popMenu(true);
            }
            result = true;
        }

        return result;
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void menuAppearingWithName(String menuName)
    {

    }

    public Menu getTopMenu()
    {
        return menuView.getTopMenu();
    }

    public Menu getMenuAtIndex(int index)
    {
        return menuView.getMenuAtIndex(index);
    }

    public MenuView getMenuView()
    {
        return menuView;
    }

    public Stack getMenuStack()
    {
        return menuView.getMenuStack();
    }

    public int getMenuStackSize()
    {
        return menuView.getMenuStackSize();
    }

    public void pushMenu(Menu menu, boolean animated)
    {
        menuView.pushMenu(menu, animated);
    }

    public void popMenu(boolean animated)
    {
        menuView.popMenu(animated);
    }

    public void replaceMenu(Menu newMenu, boolean animated)
    {
        menuView.replaceMenu(newMenu, animated);
    }

    public void popToMenu(Menu menu, boolean animated)
    {
        menuView.popToMenu(menu, animated);
    }

    public void popToRootMenu(boolean animated)
    {
        menuView.popToRootMenu(animated);
    }

    public void setMenuStack(Stack newStack, boolean animated)
    {
        menuView.setMenuStack(newStack, animated);
    }

}
