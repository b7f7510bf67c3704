/*
 * Shared base for map scenes. It holds the tile map, named widgets and the selected actor, and
 * registers group members on the map so each id's actor is added only once while the lookup tables
 * always point at the latest object. It also runs an optional dialog tied to one widget: while it
 * is open, keys go to the dialog or to that widget's listener, until clearDialog. onLeave drops
 * the map and entities and sets the engine's screen path.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Scene2 extends GameEngine implements GameScreen
{

    public TileMap map;
    public ItemMenu selected;
    public GameScreen[] children;
    public int childIndex;
    public int mapIndex;
    public String mapName;
    public String text;
    public Hashtable entities;
    public Hashtable choicesByName;
    public Hashtable choicesById;
    public int zoneId;
    public int zoneType;
    // ui
    private ItemMenu root;
    private TaskWidget dialog;

    private Hashtable optionsById;

    public Scene2()
    {
        this.entities = new Hashtable();
        this.choicesByName = new Hashtable();
        this.choicesById = new Hashtable();
        this.optionsById = new Hashtable();
        new Vector();
    }

    /**
     * Shows a locked TaskWidget with the given body and one action that runs the queue.
     */
    public static void showScript(TaskQueue action, String body)
    {

        TaskWidget dial = new TaskWidget(body);
        dial.setTitleStyle(1, "sMess");
        dial.setBodyStyle(26, "sMess");
        dial.addAction("script", action);
        dial.locked = true;
        MainCanvas.showDialog(dial);
    }
    
    @Override
    public void onLeave()
    {
        this.map = null;
        this.entities = null;
        engine.setScreenPath(new int[] {2, 30});

        System.gc();
        
    }

    public final void select(EquipScreen acc)
    {
        this.selected = acc;
        // Also moves the map's focus to the actor, so the map must already be set.
        this.map.setFocus(acc.actor);
    }

    /**
     * Walks members from last to first and ignores types other than EquipScreen and Config2. A
     * Config2 key seen before keeps its existing map actor while the table now points at the new
     * frame, so adding a group again replaces entries without duplicating sprites.
     */
    public final void addGroup(Group group)
    {
        for (int m = group.members.size(); --m >= 0; )
        {
            ItemMenu choice = (ItemMenu)group.members.elementAt(m);
            if ((choice instanceof EquipScreen))
            {
                addChoice((EquipScreen)choice);
            }
            else if ((choice instanceof Config2))
            {
                Config2 frame = (Config2)choice;
                if (this.optionsById.containsKey(new Integer(frame.getKey())) == false)
                {
                    this.map.addActor(frame.actor);
                    this.map.addTile(frame.actor);
                }
                this.optionsById.put(new Integer(frame.getKey()), frame);
            }
        }
    }

    public final void addWidget(ItemMenu widget)
    {
        this.entities.put(widget.name, widget);
        this.map.addActor(widget.actor);
    }

    public final void attachDialog(ItemMenu widget, String message)
    {
        this.root = widget;
        // The dialog size is 4 and 6 times the font height.
        this.dialog = new TaskWidget(message, MainMIDlet.fontHeight << 2, MainMIDlet.fontHeight * 6);
    }

    @Override
    public void setTarget(int t)
    {
    }

    public abstract Packet2[] createRequests(boolean flag) throws IOException;

    public final ItemMenu findWidget(String name)
    {
        return (ItemMenu)this.entities.get(name);
    }

    public void tick()
    {
    }

    public final void paintDialog(GraphicsBase g)
    {
        // Draws only while both a widget and a dialog are set; the face image and the widget's
        // actor go at x=20 near the dialog's top, the actor shifted by its own offsets.
        if ((this.root != null) && (this.dialog != null))
        {
            this.dialog.drawScene(g);
            g.drawImage(ResManager.faceImages[24], 20, this.dialog.posY - 3, 3);
            this.root.actor.paint(g, 20 - this.root.actor.offsetX, this.dialog.posY - this.root.actor.offsetY);
        }
    }

    public final void addChoice(EquipScreen acc)
    {
        // Ignored before a map exists.
        if (this.map == null)
        {
            return;
        }
        // An id already registered is not added to the map again; both tables are overwritten
        // either way.
        if (!this.choicesById.containsKey(new Integer(acc.id)))
        {
            this.map.addActor(acc.actor);
            this.map.addTile(acc.actor);
        }
        this.choicesByName.put(acc.name, acc);
        this.choicesById.put(new Integer(acc.id), acc);
    }

    public final void removeChoice(EquipScreen acc)
    {
        // Needs a map, unlike addChoice.
        this.map.removeActor(acc.actor);
        this.map.removeTile(acc.actor);
        this.choicesByName.remove(acc.name);
        this.choicesById.remove(new Integer(acc.id));
    }

    public final EquipScreen choiceById(int id)
    {
        return (EquipScreen)this.choicesById.get(new Integer(id));
    }

    /**
     * Returns true for every key while a dialog is open, even keys it does not route, and false
     * otherwise. Masks 4 and 32 go to the dialog; 256, 8192, 8388608 and 16384 go to the widget's
     * listener. Exceptions from either are swallowed.
     */
    public final boolean handleKey8(int mask)
    {
        boolean handled = false;
        if ((this.root != null) && (this.dialog != null))
        {
            switch (mask)
            {
                case 4:
                case 32:
                    try
                    {
                        this.dialog.onKey(mask);
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    break;
                case 256:
                case 8192:
                case 8388608:
                    try
                    {
                        this.root.listener.advance(mask);
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    break;
                case 16384:
                    try
                    {
                        this.root.listener.advance(16384);
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    break;
            }
            handled = true;
        }
        return handled;
    }

    public final void clearDialog()
    {
        this.root = null;
        this.dialog = null;
    }


    // Names RoomScene and MapSceneView call these members by.
    public final ItemMenu getScript(String name)
    {
        return this.findWidget(name);
    }

    public final EquipScreen getPlayerById(int id)
    {
        return this.choiceById(id);
    }

    /** TaskWidget switches the map page's child under this name. */
    public final void setState(int t)
    {
        // Only forwards to setTarget, which does nothing here unless a subclass overrides it.
        this.setTarget(t);
    }
}
