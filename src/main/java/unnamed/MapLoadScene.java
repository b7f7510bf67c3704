/*
 * Besides loading, onEnter moves the widgets closed by TaskWidget.closeTop into the room page,
 * clears screens, templates and the image cache, and puts every tracker member's actor on the
 * session cell. It sends two requests. The first asks for the map: subtype 1 with the session id
 * and sequence when online, subtype 4 otherwise, and its reply comes to this screen. The second,
 * subtype 5, is answered to the RoomScene. cost is shared by paint's bar width and the sprite's x
 * position.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Loading screen shown while a map is entered: onEnter sends the map requests and starts resources,
 * paint draws a growing progress bar, and readPacket builds the scene when the map data arrives.
 */
final class MapLoadScene implements GameScreen {

    private RichText placeName;
    private final RoomScene cs;
    private int cost;
    private ActorSprite roleSprite;

    MapLoadScene(RoomScene r) {
        cost = 0;
        roleSprite = null;
        cs = r;
    }

    @Override
    public final void onLeave() {
        placeName = null;
        roleSprite = null;
    }

    @Override
    public final void setTarget(int i) {
    }

    @Override
    public final void paint(GraphicsBase g) {

        // cost grows by 4 each paint up to 160, so the bar fills after 40 paints inside its 164 by
        // 8 frame.
        cost = cost < 160 ? cost + 4 : 160;
        g.setLayer(0);
        g.fillRect(0, 0, 240, 320);
        g.setLayer(0x897517);
        g.fillRect(38, 298, 164, 8);
        g.setLayer(0x0a1131);
        g.fillRect(39, 299, 162, 6);
        g.setLayer(0x1680cc);
        g.fillRect(40, 300, cost, 4);
        if (placeName != null) {

            // The box height is the tip height plus 20, but never less than four font lines; it is
            // centred on the tip origin set in onEnter, 2*fontHeight+85, which with +87 and half
            // the height puts the box centre two pixels lower.
            MainCanvas.drawBox(g, 0, (2 * MainMIDlet.fontHeight + 87) - ((placeName.viewHeight + 20 < MainMIDlet.fontHeight * 4 ? MainMIDlet.fontHeight * 4 : placeName.viewHeight + 20) >> 1), 240, placeName.viewHeight + 20 < MainMIDlet.fontHeight * 4 ? MainMIDlet.fontHeight * 4 : placeName.viewHeight + 20, ResManager.j164Images[4], "11");
            placeName.paint(g);
        }
        if (roleSprite != null) {
            ActorSprite roleSprite1 = roleSprite;
            // frameTick advances once per paint to animate the sprite, which is drawn at cost+40
            // so it follows the bar's end.
            roleSprite1.frameTick++;
            roleSprite.paint(g, cost + 40, 292);
        }

    }

    @Override
    public final void writePacket(Packet2 p) {
    }

    @Override
    public final void onEnter() {
        try {
            Vector v = TaskWidget.closeTop();
            for (int i = 0; i < v.size(); i++) {
                TaskWidget dl = (TaskWidget) v.elementAt(i);
                ((RoomScene) Scene2.engine.pages[0]).addMessage(dl);
            }

            Screen.clearAll();
            RoomScene.templates = null;
            ResManager.clearImageCache();

            placeName = new RichText(MainMIDlet.randomTip(), MainMIDlet.font, 220, 0);
            placeName.setAnchor(3);
            // An x of 120 centres the tip on the 240-pixel-wide screen.
            placeName.setOrigin(120, MainMIDlet.fontHeight * 2 + 80 + 5);
            placeName.setAlign(1);
            placeName.setDefaultColor(0xfff3d6);

            PacketBuffer pb = new PacketBuffer();

            // Every member of the player's group is placed on the session cell before the map is
            // requested.
            for (int i = Scene2.engine.player.tracker.members.size() - 1; i >= 0; i--) {
                ItemMenu tl = (ItemMenu) Scene2.engine.player.tracker.members.elementAt(i);
                tl.actor.setCellAt(Scene2.engine.player.sessionId, Scene2.engine.player.sessionSeq);
            }
            Packet sp;
            if (Scene2.engine.player.isOnline()) {

                pb.output.writeUTF(Scene2.engine.player.sessionName);
                pb.output.writeInt(Scene2.engine.player.sessionId);
                pb.output.writeInt(Scene2.engine.player.sessionSeq);
                sp = new Packet((byte) 3, (byte) 1, Scene2.engine.player.id, pb);
            } else {
                pb.output.writeUTF(Scene2.engine.player.sessionName);
                sp = new Packet((byte) 3, (byte) 4, Scene2.engine.player.id, pb);
            }
            // Setting this screen as handler routes the map reply to readPacket below.
            sp.handler = this;
            sp.ready = false;
            Scene2.engine.connection.writePacket(sp);
            pb = new PacketBuffer();
            pb.output.writeUTF(Scene2.engine.player.sessionName);
            sp = new Packet((byte) 3, (byte) 5, Scene2.engine.player.id, pb);
            // The second request is handled by the RoomScene itself, not by this loading screen.
            sp.handler = cs;
            sp.ready = false;
            Scene2.engine.connection.writePacket(sp);
            // The sprite is shown in state 1, facing direction 7, with badge -1.
            roleSprite = Scene2.engine.player.actor.copy();
            roleSprite.setState2((byte) 1);
            roleSprite.setDirection((byte) 7);
            roleSprite.setBadge(-1);
            cs.requestResources();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void readPacket(Packet2 p) {
        Packet sp = (Packet) p;
        byte type = sp.group;
        byte subType = sp.subtype;
        DataInputStream dis = sp.payload.input;
        switch (type) {
            case 3:
                switch (subType) {
                    case 1:
                    case 4:
                        // Loading runs while holding the RoomScene's monitor, so other code that
                        // synchronizes on that scene waits until it is built.
                        synchronized (cs) {
                            try {
                                RoomScene.loadScene(cs, dis);
                                cs.addGroup(Scene2.engine.player.tracker);
                                cs.setPlayer(Scene2.engine.player);
                                cs.map.findClosed(Scene2.engine.player.actor.cellX, Scene2.engine.player.actor.cellY);
                                cs.tick();

                                if (Scene2.engine.pendingDialog != null) {
                                    // The pending dialog takes the new map's name, and
                                    // RaceMap.focusId follows the map index unless pages[0] has
                                    // zoneType 6.
                                    Scene2.engine.pendingDialog.setTitle(cs.mapName);

                                    if (Scene2.engine.pages[0].zoneType != 6) {
                                        RaceMap.focusId = cs.mapIndex;
                                    }
                                }

                            } catch (Exception e) {
                                // Load errors are reported, and the screen stays as it is.
                                MainMIDlet.reportError("SceneRisk MAP_ENTRY:", e, 12);
                            }
                        }

                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public final boolean handleKey(int i) {
        return true;
    }

    @Override
    public final void update() {

        // "new" is dispatched when the current time is earlier than MainCanvas.baseTime.
        if ((System.currentTimeMillis() - MainCanvas.baseTime) < 0L) {
            Screen.dispatchAction("new", null);
        }
    }

    @Override
    public final void dispose() {
        Scene2.engine.resetScreens();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
