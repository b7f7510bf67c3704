package unnamed;

import game.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Scene2 implements TouchListener
{

    public TileMap grid;
    public ItemMenu selected;
    public TouchListener[] children;
    public int level;
    public int code;
    public String title;
    public String subtitle;
    public Hashtable widgetsByName;
    public Hashtable choicesByName;
    public Hashtable choicesById;
    public int posX;
    public int posY;
    // ui
    private ItemMenu root;
    private TaskWidget dialog;

    protected static MainCanvas engine = MainMIDlet.gameEngine;
    private Hashtable optionsById;

    public Scene2()
    {
        this.widgetsByName = new Hashtable();
        this.choicesByName = new Hashtable();
        this.choicesById = new Hashtable();
        this.optionsById = new Hashtable();
        new Vector();
    }

    public static void showScript(Task action, String body)
    {

        TaskWidget dial = new TaskWidget(body);
        dial.setTitleStyle(1, "sMess");
        dial.setBodyStyle(26, "sMess");
        dial.addAction("script", action);
        dial.locked = true;
        MainCanvas.showDialog(dial);
    }
    
    @Override
    public void onShow()
    {
        this.grid = null;
        this.widgetsByName = null;
        engine.setScreenPath(new int[] {2, 30});

        System.gc();
        
    }

    public final void select(EquipScreen acc)
    {
        this.selected = acc;
        this.grid.setFocus(acc.actor);
    }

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
                    this.grid.addActor(frame.actor);
                    this.grid.addTile(frame.actor);
                }
                this.optionsById.put(new Integer(frame.getKey()), frame);
            }
        }
    }

    public final void addWidget(ItemMenu widget)
    {
        this.widgetsByName.put(widget.name, widget);
        this.grid.addActor(widget.actor);
    }

    public final void attachDialog(ItemMenu widget, String message)
    {
        this.root = widget;
        this.dialog = new TaskWidget(message, MainMIDlet.fontHeight << 2, MainMIDlet.fontHeight * 6);
    }

    @Override
    public void setTarget(int t)
    {
    }

    public abstract Packet2[] createRequests(boolean flag) throws IOException;

    public final ItemMenu findWidget(String name)
    {
        return (ItemMenu)this.widgetsByName.get(name);
    }

    public void tick()
    {
    }

    public final void paintDialog(GraphicsBase g)
    {
        if ((this.root != null) && (this.dialog != null))
        {
            this.dialog.drawScene(g);
            g.drawImage(ResManager.faceImages[24], 20, this.dialog.posY - 3, 3);
            this.root.actor.paint(g, 20 - this.root.actor.offsetX, this.dialog.posY - this.root.actor.offsetY);
        }
    }

    public final void addChoice(EquipScreen acc)
    {
        if (this.grid == null)
        {
            return;
        }
        if (!this.choicesById.containsKey(new Integer(acc.id)))
        {
            this.grid.addActor(acc.actor);
            this.grid.addTile(acc.actor);
        }
        this.choicesByName.put(acc.name, acc);
        this.choicesById.put(new Integer(acc.id), acc);
    }

    public final void removeChoice(EquipScreen acc)
    {
        this.grid.removeActor(acc.actor);
        this.grid.removeTile(acc.actor);
        this.choicesByName.remove(acc.name);
        this.choicesById.remove(new Integer(acc.id));
    }

    public final EquipScreen choiceById(int id)
    {
        return (EquipScreen)this.choicesById.get(new Integer(id));
    }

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
                        this.dialog.handleKey(mask);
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

}
