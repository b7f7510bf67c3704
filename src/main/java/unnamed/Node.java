/*
 * Base for a titled node that keeps Command objects in a list ordered by priority, together with
 * an order number, a host and a focus manager. Subclasses fill in the empty draw, show/hide hooks
 * and createView.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public abstract class Node
{
    private String title;
    public SceneManager focus;
    private StyleTarget host;
    private ArrayList items;
    private int order;
    private int cursor;
    private int tag;
    private boolean locked;

    public Node(String title)
    {
        this.focus = null;
        this.host = null;
        this.order = 0;
        this.cursor = -1;
        this.tag = -1;
        this.locked = false;
        this.title = title;
        this.items = new ArrayList();
    }

    public final void setOrder(int a)
    {
        this.order = a;
    }

    public void draw(View g)
    {
    }

    // keeps items sorted by ascending priority
    public void addCommand(Command obj)
    {
        // Commands already in the list are ignored. A new command goes before the first one with
        // equal or higher priority, so among equal priorities the newest comes first, e.g. adding
        // priority 2 to [1,2,3] gives [1,new 2,2,3].
        if (!this.items.contains(obj))
        {
            boolean flag = false;
            int i = obj.getPriority();
            for (int a = 0; a < this.items.size(); a++)
            {
                if (i <= ((Command)this.items.get(a)).getPriority())
                {
                    this.items.add(a, obj);
                    flag = true;
                    break;
                }
            }
            if (!flag)
                this.items.add(obj);
        }
    }

    public final void setHost(StyleTarget t)
    {
        this.host = t;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final ArrayList getItems()
    {
        return this.items;
    }

    public final void removeItem(Command cmd)
    {
        this.items.remove(cmd);
    }

    protected void hideNotify()
    {
    }

    protected void showNotify()
    {
    }

    /**
     * Needs a SceneManager attached and SceneManager reporting this node as current.
     */
    public final boolean canFocus()
    {
        if (this.focus == null)
            return false;
        return SceneManager.isCurrent(this);
    }

    public final String getTitle()
    {
        return this.title;
    }

    public final StyleTarget getHost()
    {
        return this.host;
    }

    public final int getOrder()
    {
        return this.order;
    }

    public View createView()
    {
        return null;
    }
}
