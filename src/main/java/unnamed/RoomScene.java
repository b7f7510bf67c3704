/*
 * Runs a map scene and the server traffic that belongs to it. loadScene parses a map record from a
 * stream, builds one entity per distinct actor label, attaches scripts, and then asks the server
 * for tile images; the reply sets dataLoaded. While the scene is live, createRequests builds
 * throttled refresh packets and readPacket dispatches each reply by group and subtype, updating
 * players, teams, NPC states, inventory and prompts. paint, update and handleKey send work to the
 * running script queue when one is active, and otherwise to the child screen in
 * children[childIndex]. Static state (templates, stateIndex/stateNames, battlePending) outlives
 * any one RoomScene, because update replaces the scene whenever the session map changes.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RoomScene extends Scene2 {
    /**
     * Reset to zero at the start of every loadScene.
     */
    public static int loadCount;
    /**
     * Replaced as a whole by each group 3 / subtype 5 packet, keyed by the Integer id of each
     * template; all templates in one block share one ActorSprite.
     */
    public static Hashtable templates;
    /**
     * setScrollStep stores twice its argument, so the default of 2 matches a step of 1.
     */
    public static int scrollStep = 2;
    /**
     * True from the moment sendBattleRequest sends its packet until the group 26 / subtype 3 reply
     * arrives; while it is set, update keeps this scene even if the session map name changes.
     */
    public static boolean battlePending = false;
    /**
     * Set from group 19 / subtype 10: true when the server sends 0, false for any other value.
     */
    static boolean idleFlag = false;
    /**
     * Both are filled by readState and cleared by resetState; -1 and null mean no state.
     * getStateIndex/getForcedRate and getStateNames/getForcedEncounter return the same two values.
     */
    private static String[] stateNames;
    private static int stateIndex = -1;
    /**
     * Built once for all scenes and drawn by drawMinimap behind the panel at x=180, which is also
     * the tap area that handleKey maps to "stMap".
     */
    private static PixelImage cornerIcon;
    /**
     * How long the current caption lives, in ms. It is set to (seconds + 2) * 1000 by showCaption;
     * a value above zero means a caption is showing. update clears it to 0 once it has elapsed,
     * and spawnEffect uses the same span to stop new stars.
     */
    private long durationMs;
    private long startTime;
    private Animation portrait;
    private String[] textLines;
    /**
     * Time the star effect started. Any value above zero lets updateEffects spawn stars;
     * spawnEffect sets it to -1 once durationMs has passed.
     */
    private long effectStart;
    /**
     * Template that each falling star copies. updateEffects sets it to null when the last star
     * leaves the screen, and that also stops spawning.
     */
    private Animation starEffect;
    /**
     * Scratch slot shared by drawEffects and updateEffects; it holds only the star currently being
     * handled.
     */
    private Animation currentEffect;
    /**
     * Both flags are read from the map header in loadScene, where the int 1 means true and any
     * other value means false.
     */
    public boolean allowFight;
    public boolean allowMove;
    /**
     * The entry fields below are filled together by group 24 / subtype 2; the arrays run in
     * parallel, so index i in each one refers to the same entry.
     */
    public int entryCount;
    public int[] entryIds;
    public String[] entryNames;
    public String[][] entryDialogs;
    protected String[] argNames;
    /**
     * When this is non-null and a script is running, paint draws it and handleKey gives it every
     * key.
     */
    public ScrollList menuView;
    /**
     * Parallel to menuView's rows; on keys 2 and 64 the selected item's text is copied into the
     * menu's scroll bar.
     */
    public String[] menuItems;
    private String[] entryTitles;
    /**
     * Built from the first entry when group 24 / subtype 2 arrives; other classes reach it through
     * the static getDialogView/setDialogView pair.
     */
    private ScrollList dialogView;
    /**
     * Reset to 0 with each new entry set; nextDialogIndex returns the current value and then
     * advances it.
     */
    private int dialogIndex;
    /**
     * Time of the last batch that createRequests built; unforced requests inside the throttle
     * window return null without touching it.
     */
    private long lastRefresh;
    /**
     * Holds -1 until loadScene reads the scene id from the stream.
     */
    public int sceneId;
    /**
     * Cleared at the start of loadScene and set only by the group 3 / subtype 9 reply to the
     * request that loadScene sends, so it tells whether the tile images have arrived.
     */
    private boolean dataLoaded;
    private EventManager sceneTimer;
    /**
     * Prompts waiting for flushMessages, which shows them only once no script is running and the
     * engine is the current scene.
     */
    private Vector messageQueue;
    /**
     * Scroll state handed to drawScrollingText each frame for the minimap caption; it starts at
     * -60, the width of the caption box.
     */
    private int[] textOffsets;
    /**
     * Lifts the caption portrait and text 30 px above the y=160 baseline used in drawEffects.
     */
    private int textYOffset;
    /**
     * Live falling stars. updateEffects moves and removes them, and drawEffects draws them.
     */
    private Vector effectList;

    static {
        final int[] colors = { 3811074, 16705579, 3811074 };
        // A 60x40 panel that matches the minimap box drawn at x=180, y=0.
        RoomScene.cornerIcon = PixelImage.createFilled(60, 40, 1996488704);
    }

    public RoomScene() {
        // The scene has no map, entities or id until loadScene runs; onEnter starts at child 0 for
        // that reason.
        this.sceneId = -1;
        this.dataLoaded = false;
        this.sceneTimer = null;
        this.messageQueue = new Vector();
        final int[] colors = { 8016385, 13559585, 15400183 };
        this.textOffsets = new int[] { -60 };
        this.textYOffset = 30;
        this.effectList = new Vector();
        // Six slots, so every childIndex from 0 to 5 that setTarget and createRequests use has a
        // place; only indexes 0 and 4 get a screen stored here.
        this.children = new GameScreen[6];
    }

    /**
     * Static accessors like this one let code outside the class read or replace private state
     * without going through an instance method.
     */
    static ScrollList getDialogView(final RoomScene roomScene) {
        return roomScene.dialogView;
    }

    static ScrollList setDialogView(final RoomScene roomScene, final ScrollList dialogView) {
        return roomScene.dialogView = dialogView;
    }

    private void showCaption(final int animationId, final int seconds, final String text) {
        this.durationMs = (seconds + 2) * 1000;
        this.startTime = System.currentTimeMillis();
        final int lineCount = text.length() / MainMIDlet.rowCount + 1;
        this.textLines = new String[lineCount];
        for (int i = 0; i < lineCount - 1; ++i) {
            this.textLines[i] = text.substring(MainMIDlet.rowCount * i, (i + 1) * MainMIDlet.rowCount);
        }
        this.textLines[lineCount - 1] = text.substring((lineCount - 1) * MainMIDlet.rowCount);
        // The portrait is drawn above the text lines by drawEffects and stepped by update until
        // the caption expires.
        this.portrait = ResManager.getFireworks(animationId);
    }

    /**
     * Draws a 4x4 square in outerColor starting one pixel up and left of (x, y), then a 2x2 square
     * in innerColor at (x, y), so the inner dot sits centred in a one-pixel rim.
     */
    private static void drawMarker(final GraphicsBase g, final int x, final int y, final int outerColor, final int innerColor) {
        g.setLayer(outerColor);
        g.fillRect(x - 1, y - 1, 4, 4);
        g.setLayer(innerColor);
        g.fillRect(x, y, 2, 2);
    }

    /**
     * Scales the map's longer side to 30 px and draws it as a diamond hanging from the apex (210,
     * 5). Markers follow for hidden actors, active overlays and the selected player, then the
     * caption and scale. When columns do not exceed rows, rows must be non-zero for the division.
     * Example: 60 columns by 40 rows gives scaleX 30 and scaleY 40*30/60 = 20.
     */
    static void drawMinimap(final RoomScene roomScene, final GraphicsBase g) {
        int scaleY = 0;
        int scaleX = 0;
        if (roomScene.map.columns > roomScene.map.rows) {
            scaleY = roomScene.map.rows * 30 / roomScene.map.columns;
            scaleX = 30;
        }
        else {
            scaleX = roomScene.map.columns * 30 / roomScene.map.rows;
            scaleY = 30;
        }
        RoomScene.cornerIcon.draw(g, 180, 0, 20);
        // The panel is filled and bordered over the cornerIcon, so the icon only shows through
        // where the fill leaves it visible.
        MainCanvas.fillPanel(g, 180, 0, 60, 40, MainCanvas.minimapLabel, -1);
        MainCanvas.drawBorder(g, 180, 0, 60, 40, "1000", ResManager.j164Images[18]);
        g.setLayer(12683021);
        // The four edges join the apex, the right corner (210+scaleX, 5+scaleX/2), the left corner
        // (210-scaleY, 5+scaleY/2) and the bottom corner formed by both offsets.
        g.drawLine(210, 5, 210 + scaleX, 5 + (scaleX >> 1));
        g.drawLine(210, 5, 210 - scaleY, (scaleY >> 1) + 5);
        g.drawLine(210 - scaleY, (scaleY >> 1) + 5, 210 - scaleY + scaleX, 5 + (scaleY >> 1) + (scaleX >> 1));
        g.drawLine(210 + scaleX, 5 + (scaleX >> 1), 210 + scaleX - scaleY, 5 + (scaleX >> 1) + (scaleY >> 1));
        // Only actor sprites whose enabled flag is false get a marker. Each one needs an entity
        // under its label in entities, which loadScene guarantees for every actor it read.
        for (int size = roomScene.map.actors.size(), i = 0; i < size; ++i) {
            final Cell sprite = (Cell)roomScene.map.actors.elementAt(i);
            if (sprite instanceof ActorSprite && !sprite.enabled) {
                final ItemMenu entity = (ItemMenu)roomScene.entities.get(((ActorSprite)sprite).label);
                if (entity.effectIndex == 2) {
                    // Marker position: offset * scaleX / columns, shifted right by 4, from the
                    // apex. For offsetX 320, scaleX 30 and 60 columns: 320*30/60 = 160, and 160 >>
                    // 4 = 10, so x = 220. For y, the two shifts (>> 1 >> 3) add up to >> 4 as
                    // well.
                    drawMarker(g, (sprite.offsetX * scaleX / roomScene.map.columns >> 4) + 210, (sprite.offsetY * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 16705579, 9305886);
                }
                else if (entity.effectIndex == 4) {
                    // blinks every few frames
                    if ((MainMIDlet.counter >> 2 & 0x1) == 0x1) {
                        // The condition holds for counter values 4-7 of every 8, so the marker
                        // shows for four ticks and hides for four.
                        drawMarker(g, (sprite.offsetX * scaleX / roomScene.map.columns >> 4) + 210, (sprite.offsetY * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 16581803, 16705579);
                    }
                }
                else {
                    drawMarker(g, (sprite.offsetX * scaleX / roomScene.map.columns >> 4) + 210, (sprite.offsetY * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 7039851, 10395294);
                }
            }
        }
        g.setLayer(65407);
        int portalIndex = roomScene.map.overlays.size();
        // Walks the overlays from last to first, marking only those with a non-zero kind and state
        // 0 or 2; tile coordinates go through TileMap.toScreenX/toScreenY before the same scaling
        // as actors.
        while (--portalIndex >= 0) {
            final MapMarker portal = (MapMarker)roomScene.map.overlays.elementAt(portalIndex);
            if (portal.kind != 0 && (portal.state == 0 || portal.state == 2)) {
                drawMarker(g, (TileMap.toScreenX(portal.tileX, portal.tileY) * scaleX / roomScene.map.columns >> 4) + 210, (TileMap.toScreenY(portal.tileX, portal.tileY) * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 634868, 652518);
            }
        }
        // The selected actor's marker swaps its two colours every four counter ticks, on the same
        // period as the blinking markers above.
        if ((MainMIDlet.counter >> 2 & 0x1) == 0x1) {
            drawMarker(g, (roomScene.selected.actor.offsetX * scaleX / roomScene.map.columns >> 4) + 210, (roomScene.selected.actor.offsetY * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 15960578, 16713736);
        }
        else {
            drawMarker(g, (roomScene.selected.actor.offsetX * scaleX / roomScene.map.columns >> 4) + 210, (roomScene.selected.actor.offsetY * scaleX / roomScene.map.columns >> 1 >> 3) + 5, 16713736, 15960578);
        }
        // Caption text is the zone's faction name, the map name and the player's cell, scrolled in
        // a 60 px window that keeps its offset in textOffsets between frames.
        MainMIDlet.drawScrollingText(g, GameConstants.factionNamesFull[roomScene.zoneType] + ":" + roomScene.mapName + "(" + engine.player.actor.cellX + "," + engine.player.actor.cellY + ")", 180, 3, 60, 2, 60, roomScene.textOffsets, 16777215, 16777215);
        // Shows MainCanvas.minimapScale formatted as a ratio with two digits, under the diamond.
        ItemMenu.digitFont.drawText(g, MainMIDlet.formatRatio(MainCanvas.minimapScale, 2), 215, 36);
    }

    /**
     * Reads the map record in a fixed order: map index, map id, name, zone id, scene id, zone
     * type, one skipped int, the fight and move flags, two skipped ints, the TileMap, then the
     * script list. Fields of the scene are assigned only after all of it is parsed, so an
     * IOException partway through leaves the previous map and entities in place.
     */
    static void loadScene(final RoomScene roomScene, final DataInputStream dataInputStream) throws IOException {
        // dataLoaded stays false until the image reply to the request sent at the end of this
        // method comes in.
        roomScene.dataLoaded = false;
        RoomScene.loadCount = 0;
        final int mapIndex = dataInputStream.readInt();
        final String mapId = dataInputStream.readUTF();
        // On a map change, the session name follows the new id; if the new id equals sessionTag,
        // the player is moved to the stored cell (sessionA, sessionB).
        if (!mapId.equals(engine.player.sessionName)) {
            engine.player.sessionName = mapId;
            if (mapId.equals(engine.player.sessionTag)) {
                engine.player.actor.setCellAt(engine.player.sessionA, engine.player.sessionB);
            }
        }
        final String mapName = dataInputStream.readUTF();
        roomScene.zoneId = dataInputStream.readInt();
        roomScene.sceneId = dataInputStream.readInt();
        roomScene.zoneType = dataInputStream.readInt();
        // Unused ints are still read so the fields that follow stay aligned with the stream.
        dataInputStream.readInt();
        roomScene.allowFight = (dataInputStream.readInt() == 1);
        roomScene.allowMove = (dataInputStream.readInt() == 1);
        dataInputStream.readInt();
        dataInputStream.readInt();
        final TileMap newMap = new TileMap(dataInputStream);
        final Hashtable entities = new Hashtable();
        // Actors are walked backwards and grouped by label. Actors with the same label share one
        // ItemMenu, and setActor is called for each of them, so the actor with the lowest index is
        // the last one set.
        int objectIndex = newMap.actors.size();
        while (--objectIndex >= 0) {
            final ActorSprite mapObject = (ActorSprite)newMap.actors.elementAt(objectIndex);
            ItemMenu entity;
            if (entities.containsKey(mapObject.label)) {
                entity = (ItemMenu)entities.get(mapObject.label);
                new StringBuffer().append("get entity.name=").append(mapObject.label).toString();
            }
            else {
                entity = new ItemMenu(mapObject.label);
                new StringBuffer().append("put entity.name=").append(mapObject.label).toString();
                entities.put(entity.name, entity);
            }
            entity.setActor(mapObject);
        }
        // Each script is an owner name followed by source text. An exception while building one
        // script is reported and the loop goes on to the next, because both strings were already
        // read.
        int scriptCount = dataInputStream.readInt();
        while (--scriptCount >= 0) {
            final String ownerName = dataInputStream.readUTF();
            final String source = dataInputStream.readUTF();
            try {
                // The owner "scene" gets a fresh entity that is never stored in entities; its
                // script receives "onMap" at once, while the map is still loading.
                if (ownerName.equals("scene")) {
                    final ItemMenu sceneEntity = new ItemMenu(ownerName);
                    final TaskQueue script = new TaskQueue(source, sceneEntity);
                    sceneEntity.setListener(script);
                    script.dispatchEvent("onMap", null);
                }
                else {
                    // A script whose owner matches no actor still gets an entity of its own, so
                    // later lookups by that name in readPacket and tick find it.
                    final ItemMenu owner = (ItemMenu)entities.get(ownerName);
                    if (owner != null) {
                        owner.setListener(new TaskQueue(source, owner));
                    }
                    else {
                        new StringBuffer().append("\u811a\u672c ").append(ownerName).append(" \u65e0\u5b9e\u4f53").toString();
                        final ItemMenu created = new ItemMenu(ownerName);
                        created.setListener(new TaskQueue(source, created));
                        entities.put(created.name, created);
                    }
                }
            }
            catch (Exception ex) {
                MainMIDlet.reportError("SceneRisk.init", ex, 12);
            }
            finally {
                try {
                    // Runs after every script whether or not it failed; an error from the clean-up
                    // itself is ignored so the loop can carry on.
                    MainMIDlet.cleanUp();
                }
                catch (Exception ex2) {}
            }
        }
        // The tile animation starts from frame 0 on every newly loaded map.
        newMap.tileGraph.animFrame = 0;
        roomScene.mapIndex = mapIndex;
        roomScene.text = mapId;
        roomScene.mapName = mapName;
        roomScene.entities = entities;
        roomScene.map = newMap;
        // The title bar is built once, in the colour of the first zone type loaded, and reused by
        // later scenes.
        if (MainCanvas.titleBar == null) {
            MainCanvas.titleBar = PixelImage.createFilled(240, MainMIDlet.fontHeight, MainCanvas.titleBarColors[roomScene.zoneType]);
        }
        // Asks for the map's tile images with group 3 / subtype 9. The reply is handled by this
        // scene in readPacket, where it sets the images and dataLoaded.
        final PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(engine.player.sessionName);
        final Packet packet = new Packet((byte)3, (byte)9, engine.player.id, buffer);
        packet.handler = roomScene;
        packet.ready = false;
        engine.connection.send(packet);
    }

    /**
     * Reads an index followed by a counted list of UTF names. A count of 0 leaves stateNames null
     * rather than an empty array, so callers must check for null.
     */
    public static void readState(final DataInputStream dataInputStream) throws IOException {
        RoomScene.stateIndex = dataInputStream.readInt();
        final int count = dataInputStream.readInt();
        if (count == 0) {
            RoomScene.stateNames = null;
        }
        else {
            RoomScene.stateNames = new String[count];
            for (int i = 0; i < count; ++i) {
                RoomScene.stateNames[i] = dataInputStream.readUTF();
            }
        }
    }

    /**
     * Merges a server snapshot (keyed by Integer player id) into the known players. Matching
     * entries are removed from the table as they are consumed, known players missing from it are
     * removed from the scene, and whatever is left afterwards is added as a new player. The
     * caller's table is therefore consumed.
     */
    private void syncEntities(final Hashtable hashtable) {
        final Enumeration elements = this.choicesById.elements();
        while (elements.hasMoreElements()) {
            final EquipScreen player = (EquipScreen)elements.nextElement();
            final EquipScreen update = (EquipScreen)hashtable.get(new Integer(player.id));
            if (update != null) {
                hashtable.remove(new Integer(player.id));
                player.actor.setDirection(update.actor.dir);
                player.name = update.name;
                player.actor.copyFrom(update.actor);
                player.getPlayer().enabled = update.getPlayer().enabled;
                // Stat 0 only moves upward. From 10 to 11, the actor gets the saveStore effect and
                // the stat becomes 11; a snapshot value of 9 leaves 10 in place.
                if (update.getPlayer().getStat(0) - player.getPlayer().getStat(0) > 0) {
                    player.actor.setEffect(EquipScreen.saveStore);
                    final RoleData stats = player.getPlayer();
                    final int grade = update.getPlayer().getStat(0);
                    stats.stats[0] = grade;
                }
                // For the local player, speedLevel comes from attrId, with -1 mapped to 0, and
                // engine.player is pointed at the scene's actor, so both refer to the same object.
                if (player.id == engine.player.id) {
                    player.actor.speedLevel = (player.getPlayer().attrId == -1) ? 0 : player.getPlayer().attrId;
                    engine.player.actor = player.actor;
                }
                // Leaders of other teams are placed at their reported cell. For the local team,
                // only the leader is placed, and only when the local player is not the leader;
                // other members keep the positions they get from following.
                if (player.tracker.getId() != engine.player.tracker.getId() && update.isLeader()) {
                    this.map.placeAt(player.actor, update.actor.cellX, update.actor.cellY);
                    continue;
                }
                if (update.tracker.getId() == engine.player.tracker.getId() && update.isLeader() && !engine.player.isLeader()) {
                    this.map.placeAt(player.actor, update.actor.cellX, update.actor.cellY);
                }
                continue;
            }
            this.removePlayer(player);
        }
        // players that are new on this map
        final Enumeration added = hashtable.elements();
        while (added.hasMoreElements()) {
            final EquipScreen player = (EquipScreen)added.nextElement();
            // New players start at their team's tracked position; the scene keeps a fresh
            // EquipScreen built from the snapshot's RoleData, and the snapshot object itself is
            // not kept.
            player.actor.setCellAt(player.tracker.getPosition()[0], player.tracker.getPosition()[1]);
            final EquipScreen copy = new EquipScreen(player.getPlayer(), 0);
            copy.getPlayer().enabled = player.getPlayer().enabled;
            copy.actor.setCellAt(player.actor.cellX, player.actor.cellY);
            this.addPlayer(copy);
        }
    }

    /**
     * Exact string match against three fixed map ids; any other id, including a prefix of one of
     * them, gives false.
     */
    public static boolean isBattleMap(final String s) {
        return s.equals("3_100") || s.equals("!3_101") || s.equals("3_300");
    }

    /**
     * Copies starEffect into a new star, puts it in effectList and returns it; it returns null and
     * adds nothing when no template is set. randomY picks a random y and keeps the template's x,
     * otherwise it picks a random x. Each star gets a speed of nextRandom(3) + 1 px per update.
     */
    private Animation spawnEffect(final boolean randomY) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Once durationMs has passed since effectStart, effectStart becomes -1, which turns off
        // spawning in updateEffects; the star for this call is still made.
        if (this.durationMs <= currentTimeMillis - this.effectStart) {
            this.effectStart = -1L;
        }
        Animation copy;
        if (this.starEffect == null) {
            copy = null;
        }
        else {
            copy = this.starEffect.copy();
            if (randomY) {
                copy.y = MainMIDlet.nextRandom(160) + 5;
            }
            else {
                copy.x = MainMIDlet.nextRandom(120) + 5;
            }
            copy.speed = MainMIDlet.nextRandom(3) + 1;
            this.effectList.addElement(copy);
        }
        return copy;
    }

    /**
     * Copies role data and team membership from the snapshot onto the scene's own players. Every
     * player left in choicesById must have an entry in the table. Team members are looked up by id
     * among the scene's players, so members the scene does not know are left out of the rebuilt
     * team.
     */
    private void applyEntityStates(final Hashtable hashtable) {
        final Enumeration elements = this.choicesById.elements();
        while (elements.hasMoreElements()) {
            final EquipScreen player = (EquipScreen)elements.nextElement();
            final EquipScreen update = (EquipScreen)hashtable.get(new Integer(player.id));
            player.getPlayer().copyFrom(update.getPlayer());
            final Group team = player.tracker;
            final Group source = update.tracker;
            team.active = source.active;
            // The team is rebuilt from scratch rather than merged, so its member order always
            // follows the snapshot.
            team.members.removeAllElements();
            for (int size = source.members.size(), i = 0; i < size; ++i) {
                final EquipScreen member = (EquipScreen)this.choicesById.get(new Integer(source.getMember(i).id));
                if (member != null) {
                    team.add(member);
                }
            }
        }
    }

    static String[] getEntryTitles(final RoomScene roomScene) {
        return roomScene.entryTitles;
    }

    static int getDialogIndex(final RoomScene roomScene) {
        return roomScene.dialogIndex;
    }

    /**
     * Example: a step of 3 is stored as 6.
     */
    public static void setScrollStep(final int step) {
        RoomScene.scrollStep = step * 2;
    }

    /**
     * Draws every live star first, then, while durationMs is above zero, the caption portrait at
     * (120, 130) and its text lines on top.
     */
    private void drawEffects(final GraphicsBase g) {
        for (int i = 0; i < this.effectList.size(); ++i) {
            this.currentEffect = (Animation)this.effectList.elementAt(i);
            if (this.currentEffect != null) {
                this.currentEffect.draw(g, this.currentEffect.x, this.currentEffect.y);
            }
        }
        if (this.durationMs > 0L) {
            if (this.portrait != null) {
                this.portrait.draw(g, 120, 160 - this.textYOffset);
            }
            if (this.textLines != null) {
                for (int j = 0; j < this.textLines.length; ++j) {
                    // Line j is drawn at 130 + fontHeight * (j - 1), so the first line sits one
                    // line above the portrait's y. With fontHeight 16, three lines land at 114,
                    // 130 and 146.
                    MainMIDlet.drawOutlinedText(g, this.textLines[j], 120, MainMIDlet.fontHeight * (j - 1) + 160 - this.textYOffset, 17, 16711680, 65535);
                }
            }
        }
    }

    /**
     * Post-increment: the call that returns 0 leaves dialogIndex at 1.
     */
    static int nextDialogIndex(final RoomScene roomScene) {
        return roomScene.dialogIndex++;
    }

    /**
     * Collects players within two cells on both axes, a 5x5 square centred on the local player,
     * that are enabled and are not the local player's own actor.
     */
    static EquipScreen[] getNearbyPlayers(final RoomScene roomScene) {
        final Vector vector = new Vector();
        final Enumeration elements = roomScene.choicesByName.elements();
        while (elements.hasMoreElements()) {
            final ItemMenu entity = (EquipScreen)elements.nextElement();
            if (Math.abs(entity.actor.cellX - engine.player.actor.cellX) <= 2 && Math.abs(entity.actor.cellY - engine.player.actor.cellY) <= 2 && entity.actor.enabled && entity.actor != engine.player.actor) {
                vector.addElement(entity);
            }
        }
        final EquipScreen[] players = new EquipScreen[vector.size()];
        vector.copyInto(players);
        return players;
    }

    public static void resetState() {
        RoomScene.stateIndex = -1;
        RoomScene.stateNames = null;
    }

    static void flushMessages(final RoomScene roomScene) {
        // Prompts wait while any script is running. If the engine is not the current scene after
        // install, the queue is kept for a later call instead of being dropped.
        if (!roomScene.messageQueue.isEmpty() && TaskQueue.isQueueEmpty()) {
            SceneManager.install(MainMIDlet.instance);
            if (SceneManager.getCurrent() == engine) {
                for (int size = roomScene.messageQueue.size(), i = 0; i < size; ++i) {
                    MainCanvas.showDialog((TaskWidget)roomScene.messageQueue.elementAt(i));
                }
                // Cleared only after every queued prompt is passed to showDialog, so a prompt is
                // shown once.
                roomScene.messageQueue.removeAllElements();
            }
        }
    }

    static boolean isDataLoaded(final RoomScene roomScene) {
        return roomScene.dataLoaded;
    }

    static int getStateIndex() {
        return RoomScene.stateIndex;
    }

    static String[] getStateNames() {
        return RoomScene.stateNames;
    }

    /**
     * Runs once per update, before the map updates, so followers move toward their leader before
     * the map is redrawn.
     */
    private void tickEntities() {
        final Enumeration elements = this.choicesById.elements();
        while (elements.hasMoreElements()) {
            ((EquipScreen)elements.nextElement()).followLeader();
        }
    }

    /**
     * While the star effect is active, one star spawns on counter % 8 == 1 with a random y and one
     * on counter % 8 == 3 with a random x. Every star then falls by its speed, drifts right by a
     * random amount, advances its frame, and is removed after passing y = 320.
     */
    private void updateEffects() {
        if (this.effectStart > 0L && this.starEffect != null) {
            switch (MainMIDlet.counter % 8) {
                case 1: {
                    this.effectList.addElement(this.spawnEffect(true));
                    break;
                }
                case 3: {
                    this.effectList.addElement(this.spawnEffect(false));
                    break;
                }
            }
        }
        if (this.effectList.size() > 0) {
            for (int i = 0; i < this.effectList.size(); ++i) {
                this.currentEffect = (Animation)this.effectList.elementAt(i);
                this.currentEffect.y += this.currentEffect.speed;
                this.currentEffect.x += MainMIDlet.nextRandom(3);
                this.currentEffect.step();
                if (this.currentEffect.y > 320) {
                    this.effectList.removeElement(this.currentEffect);
                    // Dropping the template when the last star is gone means spawnEffect produces
                    // nothing until a new group 24 / subtype -4 packet arrives.
                    if (this.effectList.size() == 0) {
                        this.starEffect = null;
                    }
                }
            }
        }
    }

    @Override
    public final void onLeave() {
        // The placeholder cache is cleared before the base class leaves; the trade and event
        // singletons are reset afterwards, so neither carries state into the next scene.
        PlaceholderSprite.clearCache();
        super.onLeave();
        TradeScreen.getInstance().reset();
        EventManager.getInstance().reset();
    }

    /**
     * Switches the active child. The current child always gets onLeave first. Indexes 0 and 4
     * create and enter a new child and make it current; 3 opens the "Menu" screen and 5 shows the
     * trade screen without changing childIndex. Any exception is reported together with both
     * indexes.
     */
    @Override
    public final void setTarget(final int index) {
        try {
            if (this.children[this.childIndex] != null) {
                this.children[this.childIndex].onLeave();
            }
            switch (index) {
                case 0: {
                    this.childIndex = index;
                    (this.children[index] = new MapLoadScene(this)).onEnter();
                    this.children[this.childIndex].dispose();
                    break;
                }
                case 3: {
                    Screen.pushNew("Menu");
                    break;
                }
                case 4: {
                    this.childIndex = index;
                    (this.children[index] = new MapSceneView(this)).onEnter();
                    this.children[this.childIndex].dispose();
                    break;
                }
                case 5: {
                    TradeScreen.getInstance().show();
                    break;
                }
            }
        }
        catch (Exception ex) {
            MainMIDlet.reportError(new StringBuffer().append("SceneRisk.process_set:screen_index=").append(this.childIndex).append("index=").append(index).toString(), ex, 12);
        }
    }

    /**
     * While a script is running, the map, stars, dialog and menu are drawn directly and the child
     * is skipped. Otherwise a frame is begun on the engine: in state 2 only the engine overlay is
     * drawn, else the child, the stars and the overlay. Exceptions are swallowed so one bad frame
     * does not end drawing.
     */
    @Override
    public final void paint(final GraphicsBase g) {
        if (!TaskQueue.isQueueEmpty()) {
            if (this.map != null) {
                this.map.paint(g);
            }
            System.currentTimeMillis();
            this.drawEffects(g);
            this.paintDialog(g);
            if (this.menuView != null) {
                this.menuView.paint(g);
            }
        }
        else {
            try {
                engine.beginFrame();
                if (engine.state == 2) {
                    engine.paintOverlay(g);
                }
                else {
                    try {
                        if (this.children[this.childIndex] != null) {
                            this.children[this.childIndex].paint(g);
                        }
                    }
                    catch (Exception ex) {
                        new StringBuffer().append("SceneRisk_draw").append(this.childIndex).toString();
                    }
                    this.drawEffects(g);
                    engine.paintOverlay(g);
                }
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Status 1 is set before queuing; the prompt is shown only when flushMessages runs.
     */
    public final void addMessage(final TaskWidget prompt) {
        prompt.status = 1;
        this.messageQueue.addElement(prompt);
        if (this.messageQueue.size() >= 5) {
            this.messageQueue.removeElementAt(0);
            this.messageQueue.addElement(prompt);
        }
    }

    @Override
    public final void writePacket(final Packet2 message) {
    }

    public final void setArgNames(final String[] argNames) {
        this.argNames = argNames;
    }

    /**
     * Builds the periodic refresh batch. It returns null while a "sysQuit" screen exists, and when
     * not forced it returns null inside the throttle window: 8 s normally, 4 s in the trade child
     * while the trade context's nibble 1 is 0. At childIndex 0 without force, only the position
     * packet is sent. Any other childIndex gives an empty batch, and so null.
     */
    @Override
    public final Packet2[] createRequests(final boolean force) throws IOException {
        if (Screen.findByName("sysQuit") != null) {
            return null;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (!force) {
            if (this.childIndex == 5 && TradeScreen.context != null && TradeScreen.context.actor.getNibble((byte)1) == 0) {
                if (currentTimeMillis - this.lastRefresh < 4000L) {
                    return null;
                }
            }
            else if (currentTimeMillis - this.lastRefresh < 8000L) {
                return null;
            }
        }
        // The timestamp moves only when a batch is actually built, so refused calls do not push
        // the next refresh further away.
        this.lastRefresh = currentTimeMillis;
        final Vector vector = new Vector();
        switch (this.childIndex) {
            case 0:
            case 3:
            case 4:
            case 5: {
                if (this.childIndex == 0 && !force) {
                    break;
                }
                final Packet packet = new Packet((byte)0, (byte)0, engine.player.id, new PacketBuffer());
                packet.ready = false;
                packet.priority = 3;
                // Replies to this packet and to the status packet below go to the engine's current
                // sub-screen, not to this scene.
                packet.handler = engine.subScreens[engine.screenIndex];
                vector.addElement(packet);
                break;
            }
        }
        switch (this.childIndex) {
            case 0:
            case 3:
            case 4:
            case 5: {
                final PacketBuffer buffer = new PacketBuffer();
                Packet positionPacket;
                // A leader reports its cell as group 3 / subtype 0; a follower sends its session
                // name as subtype 2. Both replies come back to this scene and are parsed by the
                // same team-snapshot code in readPacket.
                if (engine.player.isLeader()) {
                    buffer.output.writeInt(engine.player.actor.cellX);
                    buffer.output.writeInt(engine.player.actor.cellY);
                    positionPacket = new Packet((byte)3, (byte)0, engine.player.id, buffer);
                }
                else {
                    buffer.output.writeUTF(engine.player.sessionName);
                    positionPacket = new Packet((byte)3, (byte)2, engine.player.id, buffer);
                }
                positionPacket.ready = false;
                positionPacket.priority = 3;
                positionPacket.handler = this;
                vector.addElement(positionPacket);
                break;
            }
        }
        switch (this.childIndex) {
            case 0:
            case 3:
            case 4:
            case 5: {
                if (this.childIndex == 0 && !force) {
                    break;
                }
                final Packet statusPacket = new Packet((byte)12, (byte)0, engine.player.id, new PacketBuffer());
                statusPacket.ready = false;
                statusPacket.priority = 3;
                statusPacket.handler = engine.subScreens[engine.screenIndex];
                vector.addElement(statusPacket);
                break;
            }
        }
        if (vector.isEmpty()) {
            return null;
        }
        final Packet2[] requests = new Packet2[vector.size()];
        vector.copyInto(requests);
        return requests;
    }

    @Override
    public final void onEnter() {
        // Always starts at the loading child, 0.
        this.setTarget(0);
    }

    /**
     * Dispatches server packets by group and then subtype. Cases that need the player's answer
     * build one TaskWidget into prompt, which is shown once after the switch. Any Throwable,
     * including an IOException from the payload, is rethrown unchanged through sneakyThrow even
     * though this method declares no checked exceptions.
     */
    @Override
    public final void readPacket(final Packet2 message) {
        try {
            final Packet packet = (Packet)message;
            final byte group = packet.group;
            final byte subtype = packet.subtype;
            final DataInputStream input = packet.payload.input;
            TaskWidget prompt = null;
            switch (group) {
                case 1: {
                    switch (subtype) {
                        case -102:
                        case 102: {
                            // Subtypes 102 and -102 are handed to the engine, with the handler
                            // changed to the engine first.
                            packet.handler = engine;
                            engine.readPacket(packet);
                            break;
                        }
                        case 35: {
                            ResManager.loadBlock(input);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (subtype) {
                        case -1: {
                            engine.player.sessionName = input.readUTF();
                            engine.player.sessionId = input.readInt();
                            engine.player.sessionSeq = input.readInt();
                            // When a leader's team has more than one member, every member's actor
                            // is moved to the new session cell (sessionId, sessionSeq) together
                            // with the leader.
                            if (engine.player.isLeader() && engine.player.tracker.members.size() > 1) {
                                int memberIndex = engine.player.tracker.members.size();
                                while (--memberIndex >= 0) {
                                    ((ItemMenu)engine.player.tracker.members.elementAt(memberIndex)).actor.setCellAt(engine.player.sessionId, engine.player.sessionSeq);
                                }
                            }
                            break;
                        }
                        case 0:
                        case 2: {
                            // Payload: a team count, then for each team a member count, each
                            // member's RoleData section 0 followed by a grade int, then the team's
                            // cell X, cell Y and an active flag (1 means true).
                            final DataInputStream teamInput = packet.payload.input;
                            final Hashtable updates = new Hashtable();
                            // Two tables with the same entries are needed because syncEntities
                            // removes entries from updates as it uses them, while
                            // applyEntityStates needs an entry for every player.
                            final Hashtable states = new Hashtable();
                            final int teamCount = teamInput.readInt();
                            for (int i = 0; i < teamCount; ++i) {
                                final Group team = new Group();
                                final int memberCount = teamInput.readInt();
                                for (int j = 0; j < memberCount; ++j) {
                                    final RoleData stats = new RoleData();
                                    stats.readSection(teamInput, (byte)0);
                                    final int grade = teamInput.readInt();
                                    new StringBuffer().append(stats.name).append("grade = ").append(grade).toString();
                                    stats.stats[0] = grade;
                                    final ItemMenu member = new EquipScreen(stats, 0);
                                    team.add(member);
                                    member.tracker = team;
                                    updates.put(new Integer(member.id), member);
                                    states.put(new Integer(member.id), member);
                                }
                                final int cellX = teamInput.readInt();
                                final int cellY = teamInput.readInt();
                                // Only the team's current member is placed; the others reach the
                                // cell by following in tickEntities.
                                team.getCurrent().actor.setCellAt(cellX, cellY);
                                team.active = (teamInput.readInt() == 1);
                            }
                            this.syncEntities(updates);
                            this.applyEntityStates(states);
                            // Refreshes the overlay on every member of the local player's team
                            // after the merge.
                            for (int size = engine.player.tracker.members.size(), i = 0; i < size; ++i) {
                                ((EquipScreen)engine.player.tracker.members.elementAt(i)).actor.setOverlay();
                            }
                            break;
                        }
                        case 5: {
                            RoomScene.templates = new Hashtable();
                            int templateCount = input.readInt();
                            while (--templateCount >= 0) {
                                // An image count of 0 means no images are sent, and a default
                                // actor from Config2 is used; otherwise each image is a
                                // length-prefixed byte block decoded in order, followed by the
                                // sprite's two tables and one int.
                                final int imageCount = input.readInt();
                                final Image[] images = new Image[imageCount];
                                ActorSprite mapObject;
                                if (imageCount != 0) {
                                    for (int i = 0; i < images.length; ++i) {
                                        final byte[] data = new byte[input.readInt()];
                                        input.readFully(data);
                                        images[i] = Image.decodeImage(data, data.length);
                                    }
                                    mapObject = new ActorSprite("", ItemMenu.readShortMatrix(input), ItemMenu.readShortTable3(input), images, input.readInt());
                                }
                                else {
                                    mapObject = Config2.createActor("");
                                }
                                mapObject.setLayer((byte)1);
                                // All templates in this block share the one sprite, which takes
                                // the name of the first template as its label.
                                final int count = input.readInt();
                                for (int i = 0; i < count; ++i) {
                                    final ItemMenu template = new Config2(mapObject, input);
                                    RoomScene.templates.put(new Integer(template.id), template);
                                    if (i == 0) {
                                        mapObject.label = template.name;
                                    }
                                }
                            }
                            break;
                        }
                        case 7: {
                            final int npcCount = input.readInt();
                            new StringBuffer().append("NPC num = ").append(npcCount).toString();
                            if (npcCount > 0) {
                                for (int i = 0; i < npcCount; ++i) {
                                    new StringBuffer().append("NPCi:").append(i).toString();
                                    final String npcName = input.readUTF();
                                    new StringBuffer().append("NPC\u540d\u5b57:").append(npcName).toString();
                                    final ItemMenu npc = (ItemMenu)this.entities.get(npcName);
                                    // Data for an NPC that is not on this map is still read field
                                    // by field and dropped, so the next NPC's record starts at the
                                    // right place.
                                    if (npc == null) {
                                        // unknown NPC: skip its data
                                        input.readInt();
                                        input.readInt();
                                        final int taskCount = input.readInt();
                                        for (int j = 0; j < taskCount; ++j) {
                                            input.readInt();
                                            input.readUTF();
                                            input.readInt();
                                            input.readInt();
                                            input.readUTF();
                                        }
                                    }
                                    else {
                                        npc.visible = (input.readInt() == 1);
                                        npc.unusedCount = input.readInt();
                                        final int taskCount = input.readInt();
                                        // Picks the NPC's effect state from its task values. A 4
                                        // wins over everything; otherwise the first positive value
                                        // stays, and zero or negative values are replaced by later
                                        // ones. Examples: [0, 2, 4] gives 4, [3, 1] gives 3, [0,
                                        // -1] gives -1, and no tasks give -1. drawMinimap colours
                                        // markers by this value (2, 4, other).
                                        int state = -1;
                                        if (taskCount > 0) {
                                            npc.labels = new String[taskCount];
                                            npc.valuesA = new int[taskCount];
                                            npc.valuesB = new int[taskCount];
                                            npc.labelsB = new String[taskCount];
                                            npc.valuesC = new int[taskCount];
                                            for (int j = 0; j < taskCount; ++j) {
                                                npc.valuesA[j] = input.readInt();
                                                if (state != 4) {
                                                    if (npc.valuesA[j] == 4) {
                                                        state = npc.valuesA[j];
                                                    }
                                                    else if (state <= 0) {
                                                        state = npc.valuesA[j];
                                                    }
                                                }
                                                npc.labels[j] = input.readUTF();
                                                // The wire order is valuesA, labels, valuesC,
                                                // valuesB, labelsB; valuesC comes before valuesB.
                                                npc.valuesC[j] = input.readInt();
                                                npc.valuesB[j] = input.readInt();
                                                npc.labelsB[j] = input.readUTF();
                                            }
                                        }
                                        else {
                                            npc.labels = null;
                                            npc.valuesA = null;
                                            state = -1;
                                        }
                                        npc.setEffectIndex(state);
                                    }
                                }
                            }
                            break;
                        }
                        // Reply to the request at the end of loadScene. A length of 0 or -1 leaves
                        // that image slot null. The map's images are replaced only when the count
                        // is non-zero, but dataLoaded is set in every case.
                        case 9: {
                            final int imageCount = input.readInt();
                            if (imageCount != 0) {
                                final Image[] images = new Image[imageCount];
                                for (int i = 0; i < imageCount; ++i) {
                                    final int length = input.readInt();
                                    if (length != 0 && length != -1) {
                                        final byte[] data = new byte[length];
                                        input.readFully(data);
                                        images[i] = Image.decodeImage(data, data.length);
                                    }
                                }
                                this.map.setImages(images);
                            }
                            this.dataLoaded = true;
                            break;
                        }
                    }
                    break;
                }
                case 10: {
                    switch (subtype) {
                        case -11: {
                            TradeScreen.getInstance().readPacket(message);
                            break;
                        }
                        case -8: {
                            TradeScreen.getInstance().readPacket(message);
                            break;
                        }
                        case -7: {
                            Screen.removeByName("tPlayer");
                            break;
                        }
                        case -6:
                        case 6: {
                            // A new trade session first takes the scene out of the trade child and
                            // back to child 4.
                            if (this.childIndex == 5) {
                                this.setTarget(4);
                            }
                            final int fromId = input.readInt();
                            final int toId = input.readInt();
                            // The trade opens with whichever side is not the local player; a
                            // packet where both ids are the local player opens nothing.
                            if (fromId == engine.player.id) {
                                if (toId != engine.player.id) {
                                    TradeScreen.context = this.getPlayerById(toId);
                                    this.setTarget(5);
                                }
                            }
                            else if (toId == engine.player.id && fromId != engine.player.id) {
                                TradeScreen.context = this.getPlayerById(fromId);
                                this.setTarget(5);
                            }
                            break;
                        }
                        case -5: {
                            // When flags[0][0] is 1 the method returns at once, so no prompt is
                            // built and the packet is ignored.
                            if (MainCanvas.flags[0][0] == 1) {
                                return;
                            }
                            final ItemMenu requester = this.getPlayerById(input.readInt());
                            // No prompt is raised for an unknown requester or while the scene is
                            // already in the trade child; confirming sends group 10 / subtype 6
                            // with the local id and then the requester's id.
                            if (requester != null && this.childIndex != 5) {
                                prompt = new TaskWidget(requester.name + "\u8981\u4e0e\u60a8\u4ea4\u6613");
                                prompt.setShowCmd(4, Screen.buildSendPt(true, 10, 6, new Object[] { new Integer(engine.player.id), new Integer(requester.id) }));
                                prompt.setCancel(25, "!back");
                            }
                            break;
                        }
                        case 10: {
                            TradeScreen.getInstance().readPacket(message);
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    switch (subtype) {
                        case -9: {
                            // Passed to the active child as it is; the child must exist at
                            // childIndex.
                            this.children[this.childIndex].readPacket(message);
                            break;
                        }
                        case 9: {
                            final Object[] args = packet.args;
                            engine.postMessage(0, 2, "\u60a8\u5bf9" + args[0].toString(), args[1].toString());
                            MainCanvas.addName(MainCanvas.playerNames, args[0].toString());
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    // The same flags[0][0] check covers every subtype of group 13, so all its
                    // prompts are suppressed together.
                    if (MainCanvas.flags[0][0] == 1) {
                        return;
                    }
                    switch (subtype) {
                        case 2: {
                            final ItemMenu inviter = this.getPlayerById(input.readInt());
                            if (inviter != null) {
                                prompt = new TaskWidget(inviter.name + "\u9080\u8bf7\u60a8\u52a0\u5165\u961f\u4f0d");
                                // Accepting sends group 13 / subtype 5 with the local id and the
                                // inviter's team id. The applicant case below sends the same
                                // subtype with the applicant's id and the local id.
                                prompt.setShowCmd(1, Screen.buildSendPt(false, 13, 5, new Object[] { new Integer(engine.player.id), new Integer(inviter.tracker.getId()) }));
                                prompt.setCancel(24, "!back");
                            }
                            break;
                        }
                        case 4: {
                            final ItemMenu applicant = this.getPlayerById(input.readInt());
                            if (applicant != null) {
                                prompt = new TaskWidget(applicant.name + "\u8981\u52a0\u5165\u60a8\u7684\u961f\u4f0d");
                                prompt.setShowCmd(1, Screen.buildSendPt(false, 13, 5, new Object[] { new Integer(applicant.id), new Integer(engine.player.id) }));
                                prompt.setCancel(24, "!back");
                            }
                            break;
                        }
                    }
                    break;
                }
                case 19: {
                    switch (subtype) {
                        case 10: {
                            RoomScene.idleFlag = (input.readInt() == 0);
                            break;
                        }
                    }
                    break;
                }
                case 21: {
                    switch (subtype) {
                        case -5: {
                            final String inviterName = input.readUTF();
                            final String guildName = input.readUTF();
                            prompt = new TaskWidget(inviterName + "\u9080\u8bf7\u60a8\u52a0\u5165" + guildName + "\u5e2e\u6d3e");
                            // Accepting sends group 21 / subtype 6 with the player's name and the
                            // guild name that was read.
                            prompt.setShowCmd(4, Screen.buildSendPt(true, 21, 6, new Object[] { engine.player.name, guildName }));
                            prompt.setCancel(25, "!back");
                            break;
                        }
                        case 11:
                        case 14: {
                            final int costCount = input.readInt();
                            final StringBuffer sb = new StringBuffer();
                            if (subtype == 11) {
                                sb.append("\u5347\u7ea7\u6210\u529f!\u6263\u9664:");
                            }
                            else if (subtype == 14) {
                                sb.append("\u66f4\u6362\u6210\u529f!\u6263\u9664:");
                            }
                            // Each cost is a type, an item id and an amount. Type 4 takes the
                            // amount from money, types 6 and 7 change nothing in the inventory,
                            // and any other type removes the amount from the slot found by id and
                            // type. Only non-zero amounts add a line to the message.
                            for (int i = 0; i < costCount; ++i) {
                                final int costType = input.readInt();
                                final int itemId = input.readInt();
                                final int amount = input.readInt();
                                if (costType == 4) {
                                    engine.player.getPlayer().inventory.addMoney(-amount);
                                }
                                else if (costType != 6 && costType != 7) {
                                    engine.player.getPlayer().inventory.addItem(engine.player.getPlayer().inventory.findSlot(itemId, costType, 0).getItem(), -amount, engine.player.getPlayer().inventory.findSlot(itemId, costType, 0).bound, 0);
                                }
                                if (amount != 0) {
                                    if (costType != 4 && costType != 6 && costType != 7) {
                                        sb.append(engine.player.getPlayer().inventory.findSlot(itemId, costType, 0).getItem().name).append(amount).append("\u4e2a,").append("\n");
                                    }
                                    else {
                                        sb.append(GameConstants.rewardTypeNames[costType]).append(amount).append(",").append("\n");
                                    }
                                }
                            }
                            engine.showError(sb.toString());
                            break;
                        }
                        case 12: {
                            // Stores the session map name and cell for later use; nothing is moved
                            // here.
                            engine.player.sessionName = input.readUTF();
                            engine.player.sessionId = input.readInt();
                            engine.player.sessionSeq = input.readInt();
                            break;
                        }
                        case 13: {
                            // Each record is a tile id, an image size with its bytes when the size
                            // is positive, and a new name. A size of 0 or less marks the record
                            // with tile id -1, so the second pass skips it.
                            int imageSize = 0;
                            boolean hasImage = false;
                            final int count = input.readInt();
                            final Image[] images = new Image[count];
                            final int[] tileIds = new int[count];
                            for (int i = 0; i < count; ++i) {
                                final int tileId = input.readInt();
                                imageSize = input.readInt();
                                if (imageSize > 0) {
                                    final byte[] data = new byte[imageSize];
                                    input.readFully(data, 0, data.length);
                                    images[i] = Image.decodeImage(data, imageSize);
                                    tileIds[i] = tileId;
                                    hasImage = true;
                                }
                                else {
                                    tileIds[i] = -1;
                                }
                                final String newName = input.readUTF();
                                if (!newName.equals("")) {
                                    // Renames only the first actor whose first frame part maps to
                                    // this tile id. The actor is taken off the map, relabelled,
                                    // wrapped in a new entity and added back, so scripts and
                                    // lookups by the new name find it.
                                    for (int size = this.map.actors.size(), j = 0; j < size; ++j) {
                                        final ActorSprite mapObject = (ActorSprite)this.map.actors.elementAt(j);
                                        if (this.map.tileGraph.tileTable[mapObject.frames[0][0][0]][0] == tileId) {
                                            this.entities.remove(mapObject.label);
                                            this.map.removeActor(mapObject);
                                            this.map.removeTile(mapObject);
                                            mapObject.label = newName;
                                            final ItemMenu entity = new ItemMenu(mapObject.label);
                                            entity.setActor(mapObject);
                                            this.addEntity(entity);
                                            this.map.addTile(entity.actor);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (hasImage) {
                                for (int i = 0; i < count; ++i) {
                                    // A new image replaces a slot only when the id is within the
                                    // image array and the slot already holds an image; empty slots
                                    // are never filled from here.
                                    if (tileIds[i] >= 0 && tileIds[i] < this.map.tileGraph.images.length && this.map.tileGraph.images[tileIds[i]] != null) {
                                        this.map.tileGraph.images[tileIds[i]] = images[i];
                                    }
                                }
                                // The first actor and the first placeholder sprite are pointed at
                                // the tile graph's shared arrays, and the graph is reloaded so the
                                // new images are used.
                                final ActorSprite first = (ActorSprite)this.map.actors.elementAt(0);
                                if (first != null) {
                                    first.images = this.map.tileGraph.images;
                                    first.partData = this.map.tileGraph.tileTable;
                                }
                                for (int size = this.map.tiles.size(), i = 0; i < size; ++i) {
                                    if (this.map.tiles.elementAt(i) instanceof PlaceholderSprite) {
                                        ((PlaceholderSprite)this.map.tiles.elementAt(i)).images = this.map.tileGraph.images;
                                        ((PlaceholderSprite)this.map.tiles.elementAt(i)).parts = this.map.tileGraph.tileTable;
                                        break;
                                    }
                                }
                                this.map.tileGraph.loaded = true;
                                this.map.tileGraph.reload();
                            }
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    switch (subtype) {
                        case -6:
                        case 6: {
                            engine.showError("\u79bb\u5a5a\u5931\u8d25");
                            break;
                        }
                        case -5: {
                            engine.showError("\u7f18\u5c3d\u4eca\u751f");
                            break;
                        }
                        case -4: {
                            final String partnerName = input.readUTF();
                            prompt = new TaskWidget(partnerName + "\u8981\u4e0e\u60a8\u79bb\u5a5a!\u60a8\u540c\u610f\u5417\uff1f");
                            // Confirming sends group 23 / subtype 5; declining with the exit
                            // command sends subtype 6.
                            prompt.setShowCmd(4, Screen.buildSendPt(true, 23, 5, null));
                            prompt.setExitCmd(25, Screen.buildSendPt(true, 23, 6, null));
                            break;
                        }
                        case -3: {
                            engine.showError("\u65b0\u5a18\u62d2\u7edd\u4e86\u60a8\u7684\u6c42\u5a5a.\u4e0d\u8981\u4e27\u6c14,\u66f4\u52a0\u52aa\u529b,\u5979\u6709\u4e00\u5929\u4f1a\u611f\u52a8\u7684!");
                            break;
                        }
                        case -2: {
                            final Equipment ring = new Equipment(input);
                            engine.player.getPlayer().inventory.addItem(ring, 1, true, 0);
                            // Read order matters: the ring, then the first name, then the second
                            // name, then the count. Java evaluates the arguments left to right, so
                            // the second name is read before the negated count.
                            engine.player.getPlayer().inventory.addItem(engine.player.getPlayer().inventory.findByName(input.readUTF(), 1, 0).getItem(), -1, false, 0);
                            engine.player.getPlayer().inventory.addItem(engine.player.getPlayer().inventory.findByName(input.readUTF(), 1, 0).getItem(), -input.readInt(), false, 0);
                            engine.showError("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
                            break;
                        }
                        case -1: {
                            final String suitorName = input.readUTF();
                            final String giftName = input.readUTF();
                            final String flowerName = input.readUTF();
                            final int flowerCount = input.readInt();
                            prompt = new TaskWidget("" + suitorName + "\u4ee5" + giftName + "\u548c" + flowerName + flowerCount + "\u6735,\u5411\u60a8\u6c42\u5a5a,\u60a8\u7b54\u5e94\u5417?");
                            // Confirming sends group 23 / subtype 2 with both names and the count
                            // as a string; declining sends subtype 3.
                            prompt.setShowCmd(4, Screen.buildSendPt(true, 23, 2, new Object[] { giftName, flowerName, new StringBuffer().append(flowerCount).append("").toString() }));
                            prompt.setExitCmd(25, Screen.buildSendPt(true, 23, 3, null));
                            break;
                        }
                        case 1: {
                            break;
                        }
                        case 2: {
                            final Equipment ring = new Equipment(input);
                            engine.player.getPlayer().inventory.addItem(ring, 1, true, 0);
                            engine.showError("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
                            break;
                        }
                        case 3: {
                            break;
                        }
                        case 4: {
                            // A value of 1 offers the local player the subtype 5 request; any
                            // other value only shows a message.
                            if (input.readInt() == 1) {
                                prompt = new TaskWidget("\u60a8\u662f\u8981\u5f3a\u5236\u79bb\u5a5a\u5417?\u8fd9\u9700\u8981\u82b1\u8d395000\u4e2a\u91d1\u5e01!");
                                prompt.setShowCmd(4, Screen.buildSendPt(true, 23, 5, null));
                                prompt.setCancel(25, "!back");
                                break;
                            }
                            engine.showError("\u8bf7\u7b49\u5f85\u53e6\u4e00\u65b9\u540c\u610f\u79bb\u5a5a!");
                            break;
                        }
                        case 5: {
                            final int fee = input.readInt();
                            // A fee of 0 only shows a message; any other fee is taken from money
                            // before the other message is shown.
                            if (fee == 0) {
                                engine.showError("\u7f18\u5c3d\u4eca\u751f");
                                break;
                            }
                            engine.player.getPlayer().inventory.addMoney(-fee);
                            engine.showError("\u7f18\u4efd\u81f3\u6b64,\u5e0c\u671b\u4f60\u5728\u672a\u6765\u7684\u4eba\u751f\u65c5\u9014\u4e0a\u627e\u5230\u5408\u9002\u7684\u53e6\u4e00\u534a\u3002");
                            break;
                        }
                    }
                    break;
                }
                case 24: {
                    switch (subtype) {
                        case -4: {
                            final int animationId = input.readInt();
                            final int seconds = input.readInt();
                            final String caption = input.readUTF();
                            final int starType = input.readInt();
                            new StringBuffer().append("startype = ").append(starType).toString();
                            // The caption is set up first. effectStart is stamped before the star
                            // file loads, so if loading throws, the earlier starEffect, possibly
                            // null, is kept and no new stars appear from this packet.
                            this.showCaption(animationId, seconds, caption);
                            try {
                                this.effectStart = System.currentTimeMillis();
                                this.starEffect = new Animation("", "star" + starType + ".fwk");
                            }
                            catch (Exception ex) {}
                            new StringBuffer().append("\u70df\u82b1\u6587\u5b57=").append(caption).toString();
                            break;
                        }
                        case 1: {
                            engine.showError("\u5151\u6362\u6210\u529f!");
                            final StringBuffer sb = new StringBuffer();
                            final ItemBag reward = new ItemBag(input);
                            // Builds a text list of the reward: money when above zero, each
                            // equipment name coloured by its stat 3, props split by type 3, and
                            // skills. The whole bag is then added to the inventory and posted.
                            if (reward.money > 0) {
                                sb.append("\u91d1\u94b1" + reward.money + "\n");
                            }
                            for (int i = 0; i < reward.equipments.size(); ++i) {
                                sb.append("\u88c5\u5907:  " + RichText.openTags[3] + GameConstants.colorHexCodes[((Equipment)((ItemSlot2)reward.equipments.elementAt(i)).getItem()).getStat(3)] + ((ItemSlot2)reward.equipments.elementAt(i)).getItem().name + RichText.closeTags[3] + "\n");
                            }
                            for (int i = 0; i < reward.props.size(); ++i) {
                                final ItemSlot2 stack = (ItemSlot2)reward.props.elementAt(i);
                                if (((Prop)stack.getItem()).type == 3) {
                                    sb.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X" + stack.count + "\n");
                                }
                                else {
                                    sb.append("\u9053\u5177:" + stack.getItem().name + "X" + stack.count + "\n");
                                }
                            }
                            for (int i = 0; i < reward.skills.size(); ++i) {
                                sb.append("\u6280\u80fd:" + ((ItemSlot2)reward.skills.elementAt(i)).getItem().name + "\n");
                            }
                            ItemBag.addAll(engine.player.getPlayer().inventory, reward);
                            engine.postMessage(1, 6, null, sb.toString());
                            break;
                        }
                        case 2: {
                            // Payload: entryCount, then a count of entries, each with an id, a
                            // name and a counted list of dialog lines. The dialog view opens on
                            // entry 0, so the count must be at least 1.
                            this.entryCount = input.readInt();
                            final int count = input.readInt();
                            this.entryIds = new int[count];
                            this.entryNames = new String[count];
                            this.entryDialogs = new String[count][];
                            this.entryTitles = new String[count];
                            for (int i = 0; i < count; ++i) {
                                this.entryIds[i] = input.readInt();
                                this.entryNames[i] = input.readUTF();
                                final int lineCount = input.readInt();
                                this.entryDialogs[i] = new String[lineCount];
                                for (int j = 0; j < lineCount; ++j) {
                                    this.entryDialogs[i][j] = input.readUTF();
                                }
                            }
                            this.dialogIndex = 0;
                            this.dialogView = new ScrollList(this.entryDialogs[0]);
                            this.dialogView.setScrollBar(new RichText(this.entryNames[0], MainMIDlet.font, 222, ScrollList.panelHeight));
                            this.dialogView.getScrollBar().setAnchor(17);
                            this.dialogView.getScrollBar().setOrigin(120, 10);
                            this.dialogView.getScrollBar().setDefaultColor(16774102);
                            this.dialogView.setVisible(true);
                            break;
                        }
                        case 3: {
                            final int correct = input.readInt();
                            final int wrong = input.readInt();
                            engine.showError("\u60a8\u5728\u8fd9\u6b21\u8003\u8bd5\u4e2d\u7b54\u5bf9" + correct + "\u9053\u9898\uff0c\u7b54\u9519" + wrong + "\u9053\u9898");
                            break;
                        }
                    }
                    break;
                }
                case 26: {
                    switch (subtype) {
                        case 3: {
                            // The battle reply swaps in a new BattleScene as page 1, carrying this
                            // packet, switches the engine's sub-screen to it, and then clears
                            // battlePending.
                            engine.player.tracker.refresh();
                            final BattleScene battleScene = new BattleScene();
                            BattleScene.fastMode = false;
                            battleScene.replyMessage = packet;
                            engine.pages[1] = battleScene;
                            engine.subScreens[engine.screenIndex].setTarget(1);
                            RoomScene.battlePending = false;
                            break;
                        }
                        case 24: {
                            // Outcome 0 adds level-up text, rewards, a money update, quest goal
                            // counts and quest completion checks; 1 adds only level-up text; 2
                            // re-reads role sections 1 and 2. The result is posted in every case.
                            final int outcome = input.readInt();
                            final StringBuffer sb = new StringBuffer("");
                            switch (outcome) {
                                case 0: {
                                    sb.append("\u6218\u6597\u80dc\u5229\n");
                                    sb.append(engine.player.parseLevelUp(input));
                                    final ItemBag reward = new ItemBag(input);
                                    if (reward.money > 0) {
                                        sb.append("\u91d1\u94b1" + reward.money + "\n");
                                    }
                                    for (int i = 0; i < reward.equipments.size(); ++i) {
                                        sb.append("\u88c5\u5907:  " + RichText.openTags[3] + GameConstants.colorHexCodes[((Equipment)((ItemSlot2)reward.equipments.elementAt(i)).getItem()).getStat(3)] + ((ItemSlot2)reward.equipments.elementAt(i)).getItem().name + RichText.closeTags[3] + "\n");
                                    }
                                    for (int i = 0; i < reward.props.size(); ++i) {
                                        final ItemSlot2 stack = (ItemSlot2)reward.props.elementAt(i);
                                        if (((Prop)stack.getItem()).type == 3) {
                                            sb.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X" + stack.count + "\n");
                                        }
                                        else {
                                            sb.append("\u9053\u5177:" + stack.getItem().name + "X" + stack.count + "\n");
                                        }
                                    }
                                    for (int i = 0; i < reward.skills.size(); ++i) {
                                        sb.append("\u6280\u80fd:" + ((ItemSlot2)reward.skills.elementAt(i)).getItem().name + "\n");
                                    }
                                    ItemBag.addAll(engine.player.getPlayer().inventory, reward);
                                    // The int read replaces money outright; only a positive
                                    // difference is reported. For example, 120 read over 100
                                    // reports 20.
                                    final int souls = input.readInt();
                                    if (souls - engine.player.getPlayer().money > 0) {
                                        sb.append("\u83b7\u5f97\u602a\u7269\u9b42\u9b44" + (souls - engine.player.getPlayer().money));
                                    }
                                    engine.player.getPlayer().money = souls;
                                    int questCount = input.readInt();
                                    // Each quest update carries an id and a list of goal names and
                                    // values. Values for quests or goals the player does not have
                                    // are read and dropped.
                                    while (--questCount >= 0) {
                                        final int questId = input.readInt();
                                        final Task quest = engine.player.getPlayer().taskById(questId);
                                        final int goalCount = input.readInt();
                                        for (int i = 0; i < goalCount; ++i) {
                                            final String goalName = input.readUTF();
                                            final int goalValue = input.readInt();
                                            if (quest != null && quest.findCondition(goalName) != null) {
                                                quest.findCondition(goalName).price = goalValue;
                                            }
                                        }
                                    }
                                    for (int size = engine.player.getPlayer().items.size(), i = 0; i < size; ++i) {
                                        final Task quest = (Task)engine.player.getPlayer().items.elementAt(i);
                                        // Announces only quests whose status changes to 2 on this
                                        // check; quests already at 2 are skipped.
                                        if (quest.status != 2 && quest.updateStatus() == 2) {
                                            engine.showError(RichText.openTags[3] + "ff0000" + quest.title + RichText.closeTags[3] + " \n\u4efb\u52a1\u76ee\u6807\u6570\u5df2\u7ecf\u8fbe\u5230\uff0c\u4efb\u52a1\u5b8c\u6210");
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    sb.append("\u6218\u6597\u5931\u8d25\n");
                                    sb.append(engine.player.parseLevelUp(input));
                                    break;
                                }
                                case 2: {
                                    sb.append("\u9003\u8dd1\u6210\u529f\n");
                                    engine.player.getPlayer().readSection(input, (byte)1);
                                    engine.player.getPlayer().readSection(input, (byte)2);
                                    break;
                                }
                            }
                            // The popup depends on flags[0][1], but the message is posted to the
                            // engine either way.
                            if (MainCanvas.flags[0][1] == 1) {
                                engine.showError(sb.toString());
                            }
                            engine.postMessage(1, 4, null, sb.toString());
                            break;
                        }
                    }
                    break;
                }
                case 27: {
                    switch (subtype) {
                        case 1: {
                            final String entityName = input.readUTF();
                            final String source = input.readUTF();
                            new StringBuffer().append("SCRIPT_CLIENT -> name=").append(entityName).append(",s=").append(source).append("_end").toString();
                            // An empty source runs nothing. Otherwise the script is registered and
                            // started at once, on the named entity when it exists or on a
                            // temporary one, and the engine screen is switched.
                            if (!source.equals("")) {
                                if (this.entities.get(entityName) != null) {
                                    final TaskQueue script = new TaskQueue(source, (ItemMenu)this.entities.get(entityName));
                                    TaskQueue.register(script);
                                    script.start();
                                }
                                else {
                                    final TaskQueue script = new TaskQueue(source, new ItemMenu(entityName));
                                    TaskQueue.register(script);
                                    script.start();
                                }
                                engine.setScreen(new int[] { 1, 26 });
                            }
                            break;
                        }
                    }
                    break;
                }
                case 31: {
                    EventManager.getInstance().readPacket(packet);
                    break;
                }
            }
            // At most one prompt per packet, so each case above sets it at most once.
            if (prompt != null) {
                MainCanvas.showDialog(prompt);
            }
        }
        catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only a team leader can start a battle. The payload is engine.uid, the target count and each
     * target name. battlePending is set only after the send succeeds, and the group 26 / subtype 3
     * reply clears it.
     */
    public final void sendBattleRequest(final String[] targets) {
        if (engine.player.isLeader()) {
            try {
                // The team is refreshed before the request is built, and again when the reply
                // arrives.
                engine.player.tracker.refresh();
                final PacketBuffer buffer = new PacketBuffer();
                final DataOutputStream output = buffer.output;
                output.writeInt(engine.uid);
                output.writeInt(targets.length);
                for (final String target : targets) {
                    output.writeUTF(target);
                }
                final Packet2 request = new Packet((byte)26, (byte)3, engine.player.id, buffer);
                request.handler = this;
                engine.connection.send(request);
                RoomScene.battlePending = true;
            }
            catch (IOException ex) {
                MainMIDlet.reportError("SceneRisk.battleWith", ex, 12);
            }
        }
    }

    @Override
    public final boolean handleKey(final int key) throws IOException {
        // Key 0 is treated as a pointer tap: the top-left 80x35 area opens "rState" and the 60x40
        // minimap box at x=180 opens "stMap". Other taps fall through to the normal handling.
        if (key == 0) {
            if (MainMIDlet.contains(MainCanvas.pointerX, MainCanvas.pointerY, 0, 0, 80, 35)) {
                Screen.pushNew("rState");
                return true;
            }
            if (MainMIDlet.contains(MainCanvas.pointerX, MainCanvas.pointerY, 180, 0, 60, 40)) {
                Screen.pushNew("stMap");
                return true;
            }
        }
        boolean handled;
        // While a script is running, every key is consumed: the menu takes it when shown,
        // otherwise the map's key handler and then the current script. With no script, the active
        // child decides.
        if (!TaskQueue.isQueueEmpty()) {
            if (this.menuView != null) {
                this.menuView.handleKey(key);
                switch (key) {
                    case 2:
                    // After keys 2 and 64 move the selection, the scroll bar text is updated to
                    // the newly selected item.
                    case 64: {
                        if (this.menuItems != null) {
                            this.menuView.getScrollBar().setText(this.menuItems[this.menuView.selectedIndex]);
                        }
                        break;
                    }
                }
                handled = true;
            }
            else {
                if (!this.handleMapKey(key)) {
                    TaskQueue.current().advance(key);
                }
                handled = true;
            }
        }
        else {
            handled = this.children[this.childIndex].handleKey(key);
        }
        return handled;
    }

    @Override
    public final synchronized void update() throws IOException {
        // When the session map name no longer matches this scene's map id after loading, a new
        // RoomScene replaces this one at page 0 and this update stops. A pending battle keeps the
        // scene so the battle reply still finds its handler.
        if (this.childIndex != 0 && !engine.player.sessionName.equals(this.text)) {
            new StringBuffer().append("enter new Risk").append(RoomScene.battlePending).toString();
            if (!RoomScene.battlePending) {
                final RoomScene nextScene = new RoomScene();
                engine.pages[0] = nextScene;
                engine.subScreens[engine.screenIndex].setTarget(0);
                return;
            }
        }
        // Scripts run before entities and the map, so their changes show up in the same frame.
        if (!TaskQueue.isQueueEmpty()) {
            TaskQueue.runAll();
        }
        this.tickEntities();
        if (this.map != null) {
            this.map.update();
        }
        if (this.children[this.childIndex] != null) {
            this.children[this.childIndex].update();
            this.updateEffects();
            if (this.durationMs > 0L) {
                final long currentTimeMillis = System.currentTimeMillis();
                if (this.portrait != null) {
                    this.portrait.step();
                }
                // The caption expires once more than durationMs has passed since startTime; the
                // text and portrait are dropped at the same time, and drawEffects stops drawing
                // them.
                if (this.startTime != 0L && this.durationMs < currentTimeMillis - this.startTime) {
                    this.durationMs = 0L;
                    this.textLines = null;
                    this.portrait = null;
                }
            }
        }
    }

    @Override
    public final void dispose() {
        // Only the active child is disposed; this scene keeps its own map and entities.
        this.children[this.childIndex].dispose();
    }

    @Override
    public final void tick() {
        // Moves to child 4, then sends "onTime" to every entity that has a script.
        this.setTarget(4);
        final Enumeration elements = this.entities.elements();
        while (elements != null && elements.hasMoreElements()) {
            final ItemMenu entity = (ItemMenu)elements.nextElement();
            final TaskQueue script = entity.listener;
            if (entity != null && script != null) {
                script.dispatchEvent("onTime", null);
            }
        }
    }

    /**
     * For each resource block whose blockLoaded flag is set, sends group 1 / subtype 35 with the
     * block index and its version; blocks after index 2 send version 0. The reply is passed to
     * ResManager.loadBlock in readPacket.
     */
    public final void requestResources() throws IOException {
        for (int i = 0; i < ResManager.blockLoaded.length; ++i) {
            int version;
            switch (i) {
                case 0: {
                    version = ResManager.skillVersion;
                    break;
                }
                case 1: {
                    version = ResManager.horseVersion;
                    break;
                }
                case 2: {
                    version = ResManager.fireworksVersion;
                    break;
                }
                default: {
                    version = 0;
                    break;
                }
            }
            if (ResManager.blockLoaded[i]) {
                final PacketBuffer buffer = new PacketBuffer();
                buffer.output.writeInt(i);
                buffer.output.writeInt(version);
                final Packet packet = new Packet((byte)1, (byte)35, engine.player.id, buffer);
                packet.ready = false;
                packet.handler = this;
                engine.connection.send(packet);
                new StringBuffer().append("\u53d1\u9001\u4e0b\u8f7d\u8d44\u6e90").append(i).append("_").append(version).toString();
            }
        }
    }

    // Scene2's members under the names that this page, MapSceneView and MapLoadScene call them by
    private void addPlayer(final EquipScreen player) {
        this.addChoice(player);
    }

    private void removePlayer(final EquipScreen player) {
        this.removeChoice(player);
    }

    private void addEntity(final ItemMenu entity) {
        this.addWidget(entity);
    }

    private boolean handleMapKey(final int key) {
        return this.handleKey8(key);
    }

    final void setPlayer(final EquipScreen player) {
        this.select(player);
    }

    final void openPanel(final int index) {
        this.setTarget(index);
    }

    final void startEncounter(final String[] targets) {
        this.sendBattleRequest(targets);
    }

    static boolean canStartBattle(final RoomScene roomScene) {
        // Returns the same flag as isDataLoaded: battles can start only after the tile images have
        // arrived.
        return roomScene.dataLoaded;
    }

    static int getForcedRate() {
        // Same values as getStateIndex and getStateNames, under the names other classes use.
        return RoomScene.stateIndex;
    }

    static String[] getForcedEncounter() {
        return RoomScene.stateNames;
    }

    // lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original Throwable is
        // thrown unchanged.
        throw (T)thrown;
    }
}
