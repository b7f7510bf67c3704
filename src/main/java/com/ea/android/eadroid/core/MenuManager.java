/*
 * Builds the options menu from a static list of exit actions and routes menu selections back to
 * them. registerExitAction adds actions to the front. populateMenu clears the menu and rebuilds
 * menuActions in that order, giving each exit item an id equal to its index, so onMenuItemSelected
 * can find the action by id. Ids of 100 and above instead address commands in the current screen's
 * item list.
 */
package com.ea.android.eadroid.core;

import android.view.Menu;
import android.view.MenuItem;

import com.ea.product.tyol240.R;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.Command;
import unnamed.ExitAction;
import unnamed.Node;

public final class MenuManager {

    private static final Vector exitListeners = new Vector();

    private static final Vector menuActions = new Vector();

    private static int[] menuIds;

    public static void populateMenu(Menu menu) {
        menu.clear();

        // menuActions is rebuilt together with the menu so that item ids stay valid indexes into
        // it.
        menuActions.removeAllElements();

        // No exit entries while the root node has items
        if (DeviceManager.deviceInstance.getScreen() != null) {
            Node root = DeviceManager.deviceInstance.getScreen();
            List items = root.getItems();
            if (root != null && !items.isEmpty()) {
                return;
            }
        }

        int itemId = 0;
        int order = 0;
        // The item id and order both count from 0, so the first action in exitListeners becomes id
        // 0.
        for (Iterator it = exitListeners.iterator(); it.hasNext();) {
            ExitAction action = (ExitAction) it.next();
            boolean hasRes = false;
            if(menuIds != null) {
                for(int id = 0; id < menuIds.length; id++) {
                    if(menuIds[id] == 0xFAA1) {
                        hasRes = true;
                    }
                }
            }

            if(!hasRes) {
                menuActions.addElement(action);
                menu.add(Menu.CATEGORY_SYSTEM, itemId, order, R.string.exit);
                itemId++;
                order++;
            }
        }
    }

    public static void onMenuItemSelected(MenuItem item) {

        int commandIndex = item.getItemId();

        // For example, id 0 runs the first action added by populateMenu, while id 103 passes item
        // 3 of the screen's item list to setStyle.
        if (commandIndex < 100) {    // exit command
            ((ExitAction)menuActions.get(commandIndex)).execute();
        }
        else if (DeviceManager.deviceInstance.getScreen() != null) {
            DeviceManager.deviceInstance.setStyle((Command)DeviceManager.deviceInstance.getScreen().getItems().get(commandIndex - 100));
        }
    }

    public static void registerExitAction(ExitAction action) {
        if (!exitListeners.contains(action)) {
            // Inserting at index 0 makes the most recently registered action the first menu entry;
            // an action that is already registered keeps its place.
            exitListeners.insertElementAt(action, 0);
        }
    }

    public static boolean hasNoExitActions() {
    	return exitListeners.isEmpty();
    }

    public static void clearExitActions() {
        exitListeners.removeAllElements();
        menuActions.removeAllElements();
    }
}
