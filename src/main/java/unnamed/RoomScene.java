package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RoomScene extends Scene {
    public static int loadCount;
    public static Hashtable templates;
    public static int scrollStep = 2;
    public static boolean battlePending = false;
    static boolean idleFlag = false;
    private static String[] stateNames;
    private static int stateIndex = -1;
    private static SolidImage cornerIcon;
    private long durationMs;
    private long startTime;
    private Animation portrait;
    private String[] textLines;
    private long effectStart;
    private Animation starEffect;
    private Animation currentEffect;
    public boolean allowFight;
    public boolean allowMove;
    public int entryCount;
    public int[] entryIds;
    public String[] entryNames;
    public String[][] entryDialogs;
    protected String[] argNames;
    public ListView menuView;
    public String[] menuItems;
    private String[] entryTitles;
    private ListView dialogView;
    private int dialogIndex;
    private long lastRefresh;
    public int sceneId;
    private boolean dataLoaded;
    private EventManager sceneTimer;
    private Vector messageQueue;
    private int[] textOffsets;
    private int textYOffset;
    private Vector effectList;

    static {
        final int[] colors = { 3811074, 16705579, 3811074 };
        RoomScene.cornerIcon = SolidImage.createFilled(60, 40, 1996488704);
    }

    public RoomScene() {
        this.sceneId = -1;
        this.dataLoaded = false;
        this.sceneTimer = null;
        this.messageQueue = new Vector();
        final int[] colors = { 8016385, 13559585, 15400183 };
        this.textOffsets = new int[] { -60 };
        this.textYOffset = 30;
        this.effectList = new Vector();
        this.children = new GameScreen[6];
    }

    static ListView getDialogView(final RoomScene roomScene) {
        return roomScene.dialogView;
    }

    static ListView setDialogView(final RoomScene roomScene, final ListView dialogView) {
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
        this.portrait = ResManager.loadAnimation(animationId);
    }

    private static void drawMarker(final GameGraphics g, final int x, final int y, final int outerColor, final int innerColor) {
        g.setColor(outerColor);
        g.fillRect(x - 1, y - 1, 4, 4);
        g.setColor(innerColor);
        g.fillRect(x, y, 2, 2);
    }

    static void drawMinimap(final RoomScene roomScene, final GameGraphics g) {
        int scaleY = 0;
        int scaleX = 0;
        if (roomScene.map.width > roomScene.map.height) {
            scaleY = roomScene.map.height * 30 / roomScene.map.width;
            scaleX = 30;
        }
        else {
            scaleX = roomScene.map.width * 30 / roomScene.map.height;
            scaleY = 30;
        }
        RoomScene.cornerIcon.draw(g, 180, 0, 20);
        Config.drawText(g, 180, 0, 60, 40, Hud.minimapLabel, -1);
        Config.drawText(g, 180, 0, 60, 40, "1000", ResManager.colors[18]);
        g.setColor(12683021);
        g.drawLine(210, 5, 210 + scaleX, 5 + (scaleX >> 1));
        g.drawLine(210, 5, 210 - scaleY, (scaleY >> 1) + 5);
        g.drawLine(210 - scaleY, (scaleY >> 1) + 5, 210 - scaleY + scaleX, 5 + (scaleY >> 1) + (scaleX >> 1));
        g.drawLine(210 + scaleX, 5 + (scaleX >> 1), 210 + scaleX - scaleY, 5 + (scaleX >> 1) + (scaleY >> 1));
        for (int size = roomScene.map.objects.size(), i = 0; i < size; ++i) {
            final Sprite sprite = (Sprite)roomScene.map.objects.elementAt(i);
            if (sprite instanceof MapObject && !sprite.marked) {
                final Entity entity = (Entity)roomScene.entitiesByName.get(((MapObject)sprite).name);
                if (entity.npcState == 2) {
                    drawMarker(g, (sprite.px * scaleX / roomScene.map.width >> 4) + 210, (sprite.py * scaleX / roomScene.map.width >> 1 >> 3) + 5, 16705579, 9305886);
                }
                else if (entity.npcState == 4) {
                    // blinks every few frames
                    if ((MainMIDlet.counter >> 2 & 0x1) == 0x1) {
                        drawMarker(g, (sprite.px * scaleX / roomScene.map.width >> 4) + 210, (sprite.py * scaleX / roomScene.map.width >> 1 >> 3) + 5, 16581803, 16705579);
                    }
                }
                else {
                    drawMarker(g, (sprite.px * scaleX / roomScene.map.width >> 4) + 210, (sprite.py * scaleX / roomScene.map.width >> 1 >> 3) + 5, 7039851, 10395294);
                }
            }
        }
        g.setColor(65407);
        int portalIndex = roomScene.map.portals.size();
        while (--portalIndex >= 0) {
            final Portal portal = (Portal)roomScene.map.portals.elementAt(portalIndex);
            if (portal.state != 0 && (portal.kind == 0 || portal.kind == 2)) {
                drawMarker(g, (GameMap.cellToX(portal.cellX, portal.cellY) * scaleX / roomScene.map.width >> 4) + 210, (GameMap.cellToY(portal.cellX, portal.cellY) * scaleX / roomScene.map.width >> 1 >> 3) + 5, 634868, 652518);
            }
        }
        if ((MainMIDlet.counter >> 2 & 0x1) == 0x1) {
            drawMarker(g, (roomScene.viewTarget.actor.px * scaleX / roomScene.map.width >> 4) + 210, (roomScene.viewTarget.actor.py * scaleX / roomScene.map.width >> 1 >> 3) + 5, 15960578, 16713736);
        }
        else {
            drawMarker(g, (roomScene.viewTarget.actor.px * scaleX / roomScene.map.width >> 4) + 210, (roomScene.viewTarget.actor.py * scaleX / roomScene.map.width >> 1 >> 3) + 5, 16713736, 15960578);
        }
        MainMIDlet.drawScrollingText(g, Texts.zoneTypeNames[roomScene.zoneType] + ":" + roomScene.mapName + "(" + Scene.engine.localPlayer.actor.cellX + "," + Scene.engine.localPlayer.actor.cellY + ")", 180, 3, 60, 2, 60, roomScene.textOffsets, 16777215, 16777215);
        Entity.digitFont.draw(g, MainMIDlet.formatRatio(Hud.minimapScale, 2), 215, 36);
    }

    static void loadScene(final RoomScene roomScene, final DataInputStream dataInputStream) throws IOException {
        roomScene.dataLoaded = false;
        RoomScene.loadCount = 0;
        final int mapIndex = dataInputStream.readInt();
        final String mapId = dataInputStream.readUTF();
        if (!mapId.equals(Scene.engine.localPlayer.mapId)) {
            Scene.engine.localPlayer.mapId = mapId;
            if (mapId.equals(Scene.engine.localPlayer.savedMapId)) {
                Scene.engine.localPlayer.actor.setOffset(Scene.engine.localPlayer.savedX, Scene.engine.localPlayer.savedY);
            }
        }
        final String mapName = dataInputStream.readUTF();
        roomScene.zoneId = dataInputStream.readInt();
        roomScene.sceneId = dataInputStream.readInt();
        roomScene.zoneType = dataInputStream.readInt();
        dataInputStream.readInt();
        roomScene.allowFight = (dataInputStream.readInt() == 1);
        roomScene.allowMove = (dataInputStream.readInt() == 1);
        dataInputStream.readInt();
        dataInputStream.readInt();
        final GameMap newMap = new GameMap(dataInputStream);
        final Hashtable entities = new Hashtable();
        int objectIndex = newMap.objects.size();
        while (--objectIndex >= 0) {
            final MapObject mapObject = (MapObject)newMap.objects.elementAt(objectIndex);
            Entity entity;
            if (entities.containsKey(mapObject.name)) {
                entity = (Entity)entities.get(mapObject.name);
                new StringBuffer().append("get entity.name=").append(mapObject.name).toString();
            }
            else {
                entity = new Entity(mapObject.name);
                new StringBuffer().append("put entity.name=").append(mapObject.name).toString();
                entities.put(entity.name, entity);
            }
            entity.attach(mapObject);
        }
        int scriptCount = dataInputStream.readInt();
        while (--scriptCount >= 0) {
            final String ownerName = dataInputStream.readUTF();
            final String source = dataInputStream.readUTF();
            try {
                if (ownerName.equals("scene")) {
                    final Entity sceneEntity = new Entity(ownerName);
                    final Script script = new Script(source, sceneEntity);
                    sceneEntity.setScript(script);
                    script.call("onMap", null);
                }
                else {
                    final Entity owner = (Entity)entities.get(ownerName);
                    if (owner != null) {
                        owner.setScript(new Script(source, owner));
                    }
                    else {
                        new StringBuffer().append("\u811a\u672c ").append(ownerName).append(" \u65e0\u5b9e\u4f53").toString();
                        final Entity created = new Entity(ownerName);
                        created.setScript(new Script(source, created));
                        entities.put(created.name, created);
                    }
                }
            }
            catch (Exception ex) {
                MainMIDlet.reportError("SceneRisk.init", ex, 12);
            }
            finally {
                try {
                    MainMIDlet.cleanUp();
                }
                catch (Exception ex2) {}
            }
        }
        newMap.tiles.animFrame = 0;
        roomScene.mapIndex = mapIndex;
        roomScene.mapId = mapId;
        roomScene.mapName = mapName;
        roomScene.entitiesByName = entities;
        roomScene.map = newMap;
        if (Hud.titleBar == null) {
            Hud.titleBar = SolidImage.createFilled(240, MainMIDlet.fontHeight, Hud.titleBarColors[roomScene.zoneType]);
        }
        final PacketBuffer buffer = new PacketBuffer();
        buffer.output.writeUTF(Scene.engine.localPlayer.mapId);
        final Packet packet = new Packet((byte)3, (byte)9, Scene.engine.localPlayer.id, buffer);
        packet.handler = roomScene;
        packet.waitReply = false;
        Scene.engine.connection.send(packet);
    }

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

    private void syncEntities(final Hashtable hashtable) {
        final Enumeration elements = this.playersById.elements();
        while (elements.hasMoreElements()) {
            final Player player = (Player)elements.nextElement();
            final Player update = (Player)hashtable.get(new Integer(player.id));
            if (update != null) {
                hashtable.remove(new Integer(player.id));
                player.actor.facing = update.actor.facing;
                player.name = update.name;
                player.actor.copyFrom(update.actor);
                player.getStats().status = update.getStats().status;
                if (update.getStats().getGrade(0) - player.getStats().getGrade(0) > 0) {
                    player.actor.setAction(Player.levelUpEffect);
                    final Stats stats = player.getStats();
                    final int grade = update.getStats().getGrade(0);
                    stats.grades[0] = grade;
                }
                if (player.id == Scene.engine.localPlayer.id) {
                    player.actor.setMode((player.getStats().mode == -1) ? 0 : player.getStats().mode);
                    Scene.engine.localPlayer.actor = player.actor;
                }
                if (player.team.getId() != Scene.engine.localPlayer.team.getId() && update.isLeader()) {
                    this.map.placeAt(player.actor, update.actor.cellX, update.actor.cellY);
                    continue;
                }
                if (update.team.getId() == Scene.engine.localPlayer.team.getId() && update.isLeader() && !Scene.engine.localPlayer.isLeader()) {
                    this.map.placeAt(player.actor, update.actor.cellX, update.actor.cellY);
                }
                continue;
            }
            this.removePlayer(player);
        }
        // players that are new on this map
        final Enumeration added = hashtable.elements();
        while (added.hasMoreElements()) {
            final Player player = (Player)added.nextElement();
            player.actor.setOffset(player.team.getPosition()[0], player.team.getPosition()[1]);
            final Player copy = new Player(player.getStats(), 0);
            copy.getStats().status = player.getStats().status;
            copy.actor.setOffset(player.actor.cellX, player.actor.cellY);
            this.addPlayer(copy);
        }
    }

    public static boolean isBattleMap(final String s) {
        return s.equals("3_100") || s.equals("!3_101") || s.equals("3_300");
    }

    private Animation spawnEffect(final boolean randomY) {
        final long currentTimeMillis = System.currentTimeMillis();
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

    private void applyEntityStates(final Hashtable hashtable) {
        final Enumeration elements = this.playersById.elements();
        while (elements.hasMoreElements()) {
            final Player player = (Player)elements.nextElement();
            final Player update = (Player)hashtable.get(new Integer(player.id));
            player.getStats().copyFrom(update.getStats());
            final Team team = player.team;
            final Team source = update.team;
            team.active = source.active;
            team.members.removeAllElements();
            for (int size = source.members.size(), i = 0; i < size; ++i) {
                final Player member = (Player)this.playersById.get(new Integer(source.getMember(i).id));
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

    public static void setScrollStep(final int step) {
        RoomScene.scrollStep = step * 2;
    }

    private void drawEffects(final GameGraphics g) {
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
                    MainMIDlet.drawOutlinedText(g, this.textLines[j], 120, MainMIDlet.fontHeight * (j - 1) + 160 - this.textYOffset, 17, 16711680, 65535);
                }
            }
        }
    }

    static int nextDialogIndex(final RoomScene roomScene) {
        return roomScene.dialogIndex++;
    }

    static Player[] getNearbyPlayers(final RoomScene roomScene) {
        final Vector vector = new Vector();
        final Enumeration elements = roomScene.otherPlayers.elements();
        while (elements.hasMoreElements()) {
            final Entity entity = (Player)elements.nextElement();
            if (Math.abs(entity.actor.cellX - Scene.engine.localPlayer.actor.cellX) <= 2 && Math.abs(entity.actor.cellY - Scene.engine.localPlayer.actor.cellY) <= 2 && entity.actor.marked && entity.actor != Scene.engine.localPlayer.actor) {
                vector.addElement(entity);
            }
        }
        final Player[] players = new Player[vector.size()];
        vector.copyInto(players);
        return players;
    }

    public static void resetState() {
        RoomScene.stateIndex = -1;
        RoomScene.stateNames = null;
    }

    static void flushMessages(final RoomScene roomScene) {
        if (!roomScene.messageQueue.isEmpty() && Script.isFinished()) {
            DisplayManager.attach(MainMIDlet.instance);
            if (DisplayManager.current() == Scene.engine) {
                for (int size = roomScene.messageQueue.size(), i = 0; i < size; ++i) {
                    Hud.showPopup((Prompt)roomScene.messageQueue.elementAt(i));
                }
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

    private void tickEntities() {
        final Enumeration elements = this.playersById.elements();
        while (elements.hasMoreElements()) {
            ((Player)elements.nextElement()).tick();
        }
    }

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
                    if (this.effectList.size() == 0) {
                        this.starEffect = null;
                    }
                }
            }
        }
    }

    @Override
    public final void onShow() {
        TileLayer.resetCache();
        super.onShow();
        TradeScreen.getInstance().reset();
        EventManager.getInstance().reset();
    }

    @Override
    public final void setTarget(final int index) {
        try {
            if (this.children[this.childIndex] != null) {
                this.children[this.childIndex].onShow();
            }
            switch (index) {
                case 0: {
                    this.childIndex = index;
                    (this.children[index] = new MainScreen(this)).onHide();
                    this.children[this.childIndex].dispose();
                    break;
                }
                case 3: {
                    Commands.open("Menu");
                    break;
                }
                case 4: {
                    this.childIndex = index;
                    (this.children[index] = new WalkScreen(this)).onHide();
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

    @Override
    public final void paint(final GameGraphics g) {
        if (!Script.isFinished()) {
            if (this.map != null) {
                this.map.paint(g);
            }
            System.currentTimeMillis();
            this.drawEffects(g);
            if (this.menuView != null) {
                this.menuView.paint(g);
            }
        }
        else {
            try {
                Scene.engine.beginFrame();
                if (Scene.engine.engineMode == 2) {
                    Scene.engine.paintOverlay(g);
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
                    Scene.engine.paintOverlay(g);
                }
            }
            catch (Exception ex2) {}
        }
    }

    public final void addMessage(final Prompt prompt) {
        prompt.kind = 1;
        this.messageQueue.addElement(prompt);
        if (this.messageQueue.size() >= 5) {
            this.messageQueue.removeElementAt(0);
            this.messageQueue.addElement(prompt);
        }
    }

    @Override
    public final void writePacket(final Message message) {
    }

    public final void setArgNames(final String[] argNames) {
        this.argNames = argNames;
    }

    @Override
    public final Message[] createRequests(final boolean force) throws IOException {
        if (Commands.find("sysQuit") != null) {
            return null;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (!force) {
            if (this.childIndex == 5 && TradeScreen.context != null && TradeScreen.context.actor.getState((byte)1) == 0) {
                if (currentTimeMillis - this.lastRefresh < 4000L) {
                    return null;
                }
            }
            else if (currentTimeMillis - this.lastRefresh < 8000L) {
                return null;
            }
        }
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
                final Packet packet = new Packet((byte)0, (byte)0, Scene.engine.localPlayer.id, new PacketBuffer());
                packet.waitReply = false;
                packet.priority = 3;
                packet.handler = Scene.engine.screens[Scene.engine.screenIndex];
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
                if (Scene.engine.localPlayer.isLeader()) {
                    buffer.output.writeInt(Scene.engine.localPlayer.actor.cellX);
                    buffer.output.writeInt(Scene.engine.localPlayer.actor.cellY);
                    positionPacket = new Packet((byte)3, (byte)0, Scene.engine.localPlayer.id, buffer);
                }
                else {
                    buffer.output.writeUTF(Scene.engine.localPlayer.mapId);
                    positionPacket = new Packet((byte)3, (byte)2, Scene.engine.localPlayer.id, buffer);
                }
                positionPacket.waitReply = false;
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
                final Packet statusPacket = new Packet((byte)12, (byte)0, Scene.engine.localPlayer.id, new PacketBuffer());
                statusPacket.waitReply = false;
                statusPacket.priority = 3;
                statusPacket.handler = Scene.engine.screens[Scene.engine.screenIndex];
                vector.addElement(statusPacket);
                break;
            }
        }
        if (vector.isEmpty()) {
            return null;
        }
        final Message[] requests = new Message[vector.size()];
        vector.copyInto(requests);
        return requests;
    }

    @Override
    public final void onHide() {
        this.setTarget(0);
    }

    @Override
    public final void readPacket(final Message message) {
        try {
            final Packet packet = (Packet)message;
            final byte group = packet.group;
            final byte subtype = packet.subtype;
            final DataInputStream input = packet.payload.input;
            Prompt prompt = null;
            switch (group) {
                case 1: {
                    switch (subtype) {
                        case -102:
                        case 102: {
                            packet.handler = Scene.engine;
                            Scene.engine.handlePacket(packet);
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
                            Scene.engine.localPlayer.mapId = input.readUTF();
                            Scene.engine.localPlayer.mapX = input.readInt();
                            Scene.engine.localPlayer.mapY = input.readInt();
                            if (Scene.engine.localPlayer.isLeader() && Scene.engine.localPlayer.team.members.size() > 1) {
                                int memberIndex = Scene.engine.localPlayer.team.members.size();
                                while (--memberIndex >= 0) {
                                    ((Entity)Scene.engine.localPlayer.team.members.elementAt(memberIndex)).actor.setOffset(Scene.engine.localPlayer.mapX, Scene.engine.localPlayer.mapY);
                                }
                            }
                            break;
                        }
                        case 0:
                        case 2: {
                            final DataInputStream teamInput = packet.payload.input;
                            final Hashtable updates = new Hashtable();
                            final Hashtable states = new Hashtable();
                            final int teamCount = teamInput.readInt();
                            for (int i = 0; i < teamCount; ++i) {
                                final Team team = new Team();
                                final int memberCount = teamInput.readInt();
                                for (int j = 0; j < memberCount; ++j) {
                                    final PlayerStats stats = new PlayerStats();
                                    stats.read(teamInput, (byte)0);
                                    final int grade = teamInput.readInt();
                                    new StringBuffer().append(stats.nickname).append("grade = ").append(grade).toString();
                                    stats.grades[0] = grade;
                                    final Entity member = new Player(stats, 0);
                                    team.add(member);
                                    member.team = team;
                                    updates.put(new Integer(member.id), member);
                                    states.put(new Integer(member.id), member);
                                }
                                final int cellX = teamInput.readInt();
                                final int cellY = teamInput.readInt();
                                team.getLeader().actor.setOffset(cellX, cellY);
                                team.active = (teamInput.readInt() == 1);
                            }
                            this.syncEntities(updates);
                            this.applyEntityStates(states);
                            for (int size = Scene.engine.localPlayer.team.members.size(), i = 0; i < size; ++i) {
                                ((Player)Scene.engine.localPlayer.team.members.elementAt(i)).actor.teamFlag = true;
                            }
                            break;
                        }
                        case 5: {
                            RoomScene.templates = new Hashtable();
                            int templateCount = input.readInt();
                            while (--templateCount >= 0) {
                                final int imageCount = input.readInt();
                                final GameImage[] images = new GameImage[imageCount];
                                MapObject mapObject;
                                if (imageCount != 0) {
                                    for (int i = 0; i < images.length; ++i) {
                                        final byte[] data = new byte[input.readInt()];
                                        input.readFully(data);
                                        images[i] = GameImage.decodeImage(data, data.length);
                                    }
                                    mapObject = new MapObject("", Entity.readShortMatrix(input), Entity.readShortTable3(input), images, input.readInt());
                                }
                                else {
                                    mapObject = MonsterTemplate.createEmpty("");
                                }
                                mapObject.setLayer((byte)1);
                                final int count = input.readInt();
                                for (int i = 0; i < count; ++i) {
                                    final Entity template = new MonsterTemplate(mapObject, input);
                                    RoomScene.templates.put(new Integer(template.id), template);
                                    if (i == 0) {
                                        mapObject.name = template.name;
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
                                    final Entity npc = (Entity)this.entitiesByName.get(npcName);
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
                                        npc.taskVisible = (input.readInt() == 1);
                                        npc.taskMode = input.readInt();
                                        final int taskCount = input.readInt();
                                        int state = -1;
                                        if (taskCount > 0) {
                                            npc.taskNames = new String[taskCount];
                                            npc.taskStates = new int[taskCount];
                                            npc.taskValues = new int[taskCount];
                                            npc.taskHints = new String[taskCount];
                                            npc.taskIds = new int[taskCount];
                                            for (int j = 0; j < taskCount; ++j) {
                                                npc.taskStates[j] = input.readInt();
                                                if (state != 4) {
                                                    if (npc.taskStates[j] == 4) {
                                                        state = npc.taskStates[j];
                                                    }
                                                    else if (state <= 0) {
                                                        state = npc.taskStates[j];
                                                    }
                                                }
                                                npc.taskNames[j] = input.readUTF();
                                                npc.taskIds[j] = input.readInt();
                                                npc.taskValues[j] = input.readInt();
                                                npc.taskHints[j] = input.readUTF();
                                            }
                                        }
                                        else {
                                            npc.taskNames = null;
                                            npc.taskStates = null;
                                            state = -1;
                                        }
                                        npc.setTaskState(state);
                                    }
                                }
                            }
                            break;
                        }
                        case 9: {
                            final int imageCount = input.readInt();
                            if (imageCount != 0) {
                                final GameImage[] images = new GameImage[imageCount];
                                for (int i = 0; i < imageCount; ++i) {
                                    final int length = input.readInt();
                                    if (length != 0 && length != -1) {
                                        final byte[] data = new byte[length];
                                        input.readFully(data);
                                        images[i] = GameImage.decodeImage(data, data.length);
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
                            Commands.close("tPlayer");
                            break;
                        }
                        case -6:
                        case 6: {
                            if (this.childIndex == 5) {
                                this.setTarget(4);
                            }
                            final int fromId = input.readInt();
                            final int toId = input.readInt();
                            if (fromId == Scene.engine.localPlayer.id) {
                                if (toId != Scene.engine.localPlayer.id) {
                                    TradeScreen.context = this.getPlayerById(toId);
                                    this.setTarget(5);
                                }
                            }
                            else if (toId == Scene.engine.localPlayer.id && fromId != Scene.engine.localPlayer.id) {
                                TradeScreen.context = this.getPlayerById(fromId);
                                this.setTarget(5);
                            }
                            break;
                        }
                        case -5: {
                            if (Config.settings[0][0] == 1) {
                                return;
                            }
                            final Entity requester = this.getPlayerById(input.readInt());
                            if (requester != null && this.childIndex != 5) {
                                prompt = new Prompt(requester.name + "\u8981\u4e0e\u60a8\u4ea4\u6613");
                                prompt.setConfirm(4, Commands.buildSendPt(true, 10, 6, new Object[] { new Integer(Scene.engine.localPlayer.id), new Integer(requester.id) }));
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
                            this.children[this.childIndex].readPacket(message);
                            break;
                        }
                        case 9: {
                            final Object[] args = packet.args;
                            Scene.engine.showMessageBox(0, 2, "\u60a8\u5bf9" + args[0].toString(), args[1].toString());
                            Hud.addEntry(Hud.recentContacts, args[0].toString());
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    if (Config.settings[0][0] == 1) {
                        return;
                    }
                    switch (subtype) {
                        case 2: {
                            final Entity inviter = this.getPlayerById(input.readInt());
                            if (inviter != null) {
                                prompt = new Prompt(inviter.name + "\u9080\u8bf7\u60a8\u52a0\u5165\u961f\u4f0d");
                                prompt.setConfirm(1, Commands.buildSendPt(false, 13, 5, new Object[] { new Integer(Scene.engine.localPlayer.id), new Integer(inviter.team.getId()) }));
                                prompt.setCancel(24, "!back");
                            }
                            break;
                        }
                        case 4: {
                            final Entity applicant = this.getPlayerById(input.readInt());
                            if (applicant != null) {
                                prompt = new Prompt(applicant.name + "\u8981\u52a0\u5165\u60a8\u7684\u961f\u4f0d");
                                prompt.setConfirm(1, Commands.buildSendPt(false, 13, 5, new Object[] { new Integer(applicant.id), new Integer(Scene.engine.localPlayer.id) }));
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
                            prompt = new Prompt(inviterName + "\u9080\u8bf7\u60a8\u52a0\u5165" + guildName + "\u5e2e\u6d3e");
                            prompt.setConfirm(4, Commands.buildSendPt(true, 21, 6, new Object[] { Scene.engine.localPlayer.name, guildName }));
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
                            for (int i = 0; i < costCount; ++i) {
                                final int costType = input.readInt();
                                final int itemId = input.readInt();
                                final int amount = input.readInt();
                                if (costType == 4) {
                                    Scene.engine.localPlayer.profile.bag.addMoney(-amount);
                                }
                                else if (costType != 6 && costType != 7) {
                                    Scene.engine.localPlayer.profile.bag.addItem(Scene.engine.localPlayer.profile.bag.findItem(itemId, costType, 0).getItem(), -amount, Scene.engine.localPlayer.profile.bag.findItem(itemId, costType, 0).bound, 0);
                                }
                                if (amount != 0) {
                                    if (costType != 4 && costType != 6 && costType != 7) {
                                        sb.append(Scene.engine.localPlayer.profile.bag.findItem(itemId, costType, 0).getItem().name).append(amount).append("\u4e2a,").append("\n");
                                    }
                                    else {
                                        sb.append(Texts.currencyNames[costType]).append(amount).append(",").append("\n");
                                    }
                                }
                            }
                            Scene.engine.showToast(sb.toString());
                            break;
                        }
                        case 12: {
                            Scene.engine.localPlayer.mapId = input.readUTF();
                            Scene.engine.localPlayer.mapX = input.readInt();
                            Scene.engine.localPlayer.mapY = input.readInt();
                            break;
                        }
                        case 13: {
                            int imageSize = 0;
                            final int count = input.readInt();
                            final GameImage[] images = new GameImage[count];
                            final int[] tileIds = new int[count];
                            for (int i = 0; i < count; ++i) {
                                final int tileId = input.readInt();
                                imageSize = input.readInt();
                                if (imageSize > 0) {
                                    final byte[] data = new byte[imageSize];
                                    input.readFully(data, 0, data.length);
                                    images[i] = GameImage.decodeImage(data, imageSize);
                                    tileIds[i] = tileId;
                                }
                                final String newName = input.readUTF();
                                if (!newName.equals("")) {
                                    for (int size = this.map.objects.size(), j = 0; j < size; ++j) {
                                        final MapObject mapObject = (MapObject)this.map.objects.elementAt(j);
                                        if (this.map.tiles.tileTable[mapObject.frames[0][0][0]][0] == tileId) {
                                            this.entitiesByName.remove(mapObject.name);
                                            this.map.removeObject(mapObject);
                                            this.map.removeSprite((Sprite)mapObject);
                                            mapObject.name = newName;
                                            final Entity entity = new Entity(mapObject.name);
                                            entity.attach(mapObject);
                                            this.addEntity(entity);
                                            this.map.addSprite((Sprite)entity.actor);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (imageSize > 0) {
                                for (int i = 0; i < count; ++i) {
                                    if (tileIds[i] >= 0 && tileIds[i] < this.map.tiles.images.length && this.map.tiles.images[tileIds[i]] != null) {
                                        this.map.tiles.images[tileIds[i]] = images[i];
                                    }
                                }
                                final MapObject first = (MapObject)this.map.objects.elementAt(0);
                                if (first != null) {
                                    first.images = this.map.tiles.images;
                                    first.tileTable = this.map.tiles.tileTable;
                                }
                                for (int size = this.map.layers.size(), i = 0; i < size; ++i) {
                                    if (this.map.layers.elementAt(i) instanceof TileLayer) {
                                        ((TileLayer)this.map.layers.elementAt(i)).images = this.map.tiles.images;
                                        ((TileLayer)this.map.layers.elementAt(i)).tileTable = this.map.tiles.tileTable;
                                        break;
                                    }
                                }
                                this.map.tiles.loaded = true;
                                this.map.tiles.reload();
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
                            Scene.engine.showToast("\u79bb\u5a5a\u5931\u8d25");
                            break;
                        }
                        case -5: {
                            Scene.engine.showToast("\u7f18\u5c3d\u4eca\u751f");
                            break;
                        }
                        case -4: {
                            final String partnerName = input.readUTF();
                            prompt = new Prompt(partnerName + "\u8981\u4e0e\u60a8\u79bb\u5a5a!\u60a8\u540c\u610f\u5417\uff1f");
                            prompt.setConfirm(4, Commands.buildSendPt(true, 23, 5, null));
                            prompt.setCancel(25, Commands.buildSendPt(true, 23, 6, null));
                            break;
                        }
                        case -3: {
                            Scene.engine.showToast("\u65b0\u5a18\u62d2\u7edd\u4e86\u60a8\u7684\u6c42\u5a5a.\u4e0d\u8981\u4e27\u6c14,\u66f4\u52a0\u52aa\u529b,\u5979\u6709\u4e00\u5929\u4f1a\u611f\u52a8\u7684!");
                            break;
                        }
                        case -2: {
                            final Equipment ring = new Equipment(input);
                            Scene.engine.localPlayer.profile.bag.addItem(ring, 1, true, 0);
                            Scene.engine.localPlayer.profile.bag.addItem(Scene.engine.localPlayer.profile.bag.findItem(input.readUTF(), 1, 0).getItem(), -1, false, 0);
                            Scene.engine.localPlayer.profile.bag.addItem(Scene.engine.localPlayer.profile.bag.findItem(input.readUTF(), 1, 0).getItem(), -input.readInt(), false, 0);
                            Scene.engine.showToast("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
                            break;
                        }
                        case -1: {
                            final String suitorName = input.readUTF();
                            final String giftName = input.readUTF();
                            final String flowerName = input.readUTF();
                            final int flowerCount = input.readInt();
                            prompt = new Prompt("" + suitorName + "\u4ee5" + giftName + "\u548c" + flowerName + flowerCount + "\u6735,\u5411\u60a8\u6c42\u5a5a,\u60a8\u7b54\u5e94\u5417?");
                            prompt.setConfirm(4, Commands.buildSendPt(true, 23, 2, new Object[] { giftName, flowerName, new StringBuffer().append(flowerCount).append("").toString() }));
                            prompt.setCancel(25, Commands.buildSendPt(true, 23, 3, null));
                            break;
                        }
                        case 1: {
                            break;
                        }
                        case 2: {
                            final Equipment ring = new Equipment(input);
                            Scene.engine.localPlayer.profile.bag.addItem(ring, 1, true, 0);
                            Scene.engine.showToast("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
                            break;
                        }
                        case 3: {
                            break;
                        }
                        case 4: {
                            if (input.readInt() == 1) {
                                prompt = new Prompt("\u60a8\u662f\u8981\u5f3a\u5236\u79bb\u5a5a\u5417?\u8fd9\u9700\u8981\u82b1\u8d395000\u4e2a\u91d1\u5e01!");
                                prompt.setConfirm(4, Commands.buildSendPt(true, 23, 5, null));
                                prompt.setCancel(25, "!back");
                                break;
                            }
                            Scene.engine.showToast("\u8bf7\u7b49\u5f85\u53e6\u4e00\u65b9\u540c\u610f\u79bb\u5a5a!");
                            break;
                        }
                        case 5: {
                            final int fee = input.readInt();
                            if (fee == 0) {
                                Scene.engine.showToast("\u7f18\u5c3d\u4eca\u751f");
                                break;
                            }
                            Scene.engine.localPlayer.getStats().bag.addMoney(-fee);
                            Scene.engine.showToast("\u7f18\u4efd\u81f3\u6b64,\u5e0c\u671b\u4f60\u5728\u672a\u6765\u7684\u4eba\u751f\u65c5\u9014\u4e0a\u627e\u5230\u5408\u9002\u7684\u53e6\u4e00\u534a\u3002");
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
                            Scene.engine.showToast("\u5151\u6362\u6210\u529f!");
                            final StringBuffer sb = new StringBuffer();
                            final Reward reward = new Reward(input);
                            if (reward.money > 0) {
                                sb.append("\u91d1\u94b1" + reward.money + "\n");
                            }
                            for (int i = 0; i < reward.equipment.size(); ++i) {
                                sb.append("\u88c5\u5907:  " + TextBox.colorOpen[3] + Texts.qualityNames[((Equipment)((ItemStack)reward.equipment.elementAt(i)).getItem()).getAttribute(3)] + ((ItemStack)reward.equipment.elementAt(i)).getItem().name + TextBox.colorClose[3] + "\n");
                            }
                            for (int i = 0; i < reward.items.size(); ++i) {
                                final ItemStack stack = (ItemStack)reward.items.elementAt(i);
                                if (((Goods)stack.getItem()).category == 3) {
                                    sb.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X" + stack.count + "\n");
                                }
                                else {
                                    sb.append("\u9053\u5177:" + stack.getItem().name + "X" + stack.count + "\n");
                                }
                            }
                            for (int i = 0; i < reward.skills.size(); ++i) {
                                sb.append("\u6280\u80fd:" + ((ItemStack)reward.skills.elementAt(i)).getItem().name + "\n");
                            }
                            Reward.apply(Scene.engine.localPlayer.getStats().bag, reward);
                            Scene.engine.showMessageBox(1, 6, null, sb.toString());
                            break;
                        }
                        case 2: {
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
                            this.dialogView = new ListView(this.entryDialogs[0]);
                            this.dialogView.setTitle(new TextBox(this.entryNames[0], MainMIDlet.font, 222, ListView.lineHeight));
                            this.dialogView.getTitle().setAnchor(17);
                            this.dialogView.getTitle().setPosition(120, 10);
                            this.dialogView.getTitle().setColor(16774102);
                            this.dialogView.setVisible(true);
                            break;
                        }
                        case 3: {
                            final int correct = input.readInt();
                            final int wrong = input.readInt();
                            Scene.engine.showToast("\u60a8\u5728\u8fd9\u6b21\u8003\u8bd5\u4e2d\u7b54\u5bf9" + correct + "\u9053\u9898\uff0c\u7b54\u9519" + wrong + "\u9053\u9898");
                            break;
                        }
                    }
                    break;
                }
                case 26: {
                    switch (subtype) {
                        case 3: {
                            Scene.engine.localPlayer.team.reset();
                            final BattleScene battleScene = new BattleScene();
                            BattleScene.fastMode = false;
                            battleScene.replyMessage = packet;
                            Scene.engine.scenes[1] = battleScene;
                            Scene.engine.screens[Scene.engine.screenIndex].setTarget(1);
                            RoomScene.battlePending = false;
                            break;
                        }
                        case 24: {
                            final int outcome = input.readInt();
                            final StringBuffer sb = new StringBuffer("");
                            switch (outcome) {
                                case 0: {
                                    sb.append("\u6218\u6597\u80dc\u5229\n");
                                    sb.append(Scene.engine.localPlayer.readBattleResult(input));
                                    final Reward reward = new Reward(input);
                                    if (reward.money > 0) {
                                        sb.append("\u91d1\u94b1" + reward.money + "\n");
                                    }
                                    for (int i = 0; i < reward.equipment.size(); ++i) {
                                        sb.append("\u88c5\u5907:  " + TextBox.colorOpen[3] + Texts.qualityNames[((Equipment)((ItemStack)reward.equipment.elementAt(i)).getItem()).getAttribute(3)] + ((ItemStack)reward.equipment.elementAt(i)).getItem().name + TextBox.colorClose[3] + "\n");
                                    }
                                    for (int i = 0; i < reward.items.size(); ++i) {
                                        final ItemStack stack = (ItemStack)reward.items.elementAt(i);
                                        if (((Goods)stack.getItem()).category == 3) {
                                            sb.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X" + stack.count + "\n");
                                        }
                                        else {
                                            sb.append("\u9053\u5177:" + stack.getItem().name + "X" + stack.count + "\n");
                                        }
                                    }
                                    for (int i = 0; i < reward.skills.size(); ++i) {
                                        sb.append("\u6280\u80fd:" + ((ItemStack)reward.skills.elementAt(i)).getItem().name + "\n");
                                    }
                                    Reward.apply(Scene.engine.localPlayer.getStats().bag, reward);
                                    final int souls = input.readInt();
                                    if (souls - Scene.engine.localPlayer.getStats().souls > 0) {
                                        sb.append("\u83b7\u5f97\u602a\u7269\u9b42\u9b44" + (souls - Scene.engine.localPlayer.getStats().souls));
                                    }
                                    Scene.engine.localPlayer.getStats().souls = souls;
                                    int questCount = input.readInt();
                                    while (--questCount >= 0) {
                                        final int questId = input.readInt();
                                        final Quest quest = Scene.engine.localPlayer.getStats().getQuest(questId);
                                        final int goalCount = input.readInt();
                                        for (int i = 0; i < goalCount; ++i) {
                                            final String goalName = input.readUTF();
                                            final int goalValue = input.readInt();
                                            if (quest != null && quest.findGoal(goalName) != null) {
                                                quest.findGoal(goalName).count = goalValue;
                                            }
                                        }
                                    }
                                    for (int size = Scene.engine.localPlayer.getStats().quests.size(), i = 0; i < size; ++i) {
                                        final Quest quest = (Quest)Scene.engine.localPlayer.getStats().quests.elementAt(i);
                                        if (quest.status != 2 && quest.getProgress() == 2) {
                                            Scene.engine.showToast(TextBox.colorOpen[3] + "ff0000" + quest.title + TextBox.colorClose[3] + " \n\u4efb\u52a1\u76ee\u6807\u6570\u5df2\u7ecf\u8fbe\u5230\uff0c\u4efb\u52a1\u5b8c\u6210");
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    sb.append("\u6218\u6597\u5931\u8d25\n");
                                    sb.append(Scene.engine.localPlayer.readBattleResult(input));
                                    break;
                                }
                                case 2: {
                                    sb.append("\u9003\u8dd1\u6210\u529f\n");
                                    Scene.engine.localPlayer.getStats().read(input, (byte)1);
                                    Scene.engine.localPlayer.getStats().read(input, (byte)2);
                                    break;
                                }
                            }
                            if (Config.settings[0][1] == 1) {
                                Scene.engine.showToast(sb.toString());
                            }
                            Scene.engine.showMessageBox(1, 4, null, sb.toString());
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
                            if (!source.equals("")) {
                                if (this.entitiesByName.get(entityName) != null) {
                                    final Script script = new Script(source, (Entity)this.entitiesByName.get(entityName));
                                    Script.setCurrent(script);
                                    script.run();
                                }
                                else {
                                    final Script script = new Script(source, new Entity(entityName));
                                    Script.setCurrent(script);
                                    script.run();
                                }
                                Scene.engine.performActions(new int[] { 1, 26 });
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
            if (prompt != null) {
                Hud.showPopup(prompt);
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void sendBattleRequest(final String[] targets) {
        if (Scene.engine.localPlayer.isLeader()) {
            try {
                Scene.engine.localPlayer.team.reset();
                final PacketBuffer buffer = new PacketBuffer();
                final DataOutputStream output = buffer.output;
                output.writeInt(Scene.engine.battleType);
                output.writeInt(targets.length);
                for (final String target : targets) {
                    output.writeUTF(target);
                }
                final Message request = new Packet((byte)26, (byte)3, Scene.engine.localPlayer.id, buffer);
                request.handler = this;
                Scene.engine.connection.send(request);
                RoomScene.battlePending = true;
            }
            catch (IOException ex) {
                MainMIDlet.reportError("SceneRisk.battleWith", ex, 12);
            }
        }
    }

    @Override
    public final boolean handleKey(final int key) throws IOException {
        if (key == 0) {
            if (MainMIDlet.contains(Config.pointerX, Config.pointerY, 0, 0, 80, 35)) {
                Commands.open("rState");
                return true;
            }
            if (MainMIDlet.contains(Config.pointerX, Config.pointerY, 180, 0, 60, 40)) {
                Commands.open("stMap");
                return true;
            }
        }
        boolean handled;
        if (!Script.isFinished()) {
            if (this.menuView != null) {
                this.menuView.handleKey(key);
                switch (key) {
                    case 2:
                    case 64: {
                        if (this.menuItems != null) {
                            this.menuView.getTitle().setText(this.menuItems[this.menuView.selected]);
                        }
                        break;
                    }
                }
                handled = true;
            }
            else {
                if (!this.handleMapKey(key)) {
                    Script.skip();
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
        if (this.childIndex != 0 && !Scene.engine.localPlayer.mapId.equals(this.mapId)) {
            new StringBuffer().append("enter new Risk").append(RoomScene.battlePending).toString();
            if (!RoomScene.battlePending) {
                final RoomScene nextScene = new RoomScene();
                Scene.engine.scenes[0] = nextScene;
                Scene.engine.screens[Scene.engine.screenIndex].setTarget(0);
                return;
            }
        }
        if (!Script.isFinished()) {
            Script.step();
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
        this.children[this.childIndex].dispose();
    }

    @Override
    public final void tick() {
        this.setTarget(4);
        final Enumeration elements = this.entitiesByName.elements();
        while (elements != null && elements.hasMoreElements()) {
            final Entity entity = (Entity)elements.nextElement();
            final Script script = entity.script;
            if (entity != null && script != null) {
                script.call("onTime", null);
            }
        }
    }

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
                final Packet packet = new Packet((byte)1, (byte)35, Scene.engine.localPlayer.id, buffer);
                packet.waitReply = false;
                packet.handler = this;
                Scene.engine.connection.send(packet);
                new StringBuffer().append("\u53d1\u9001\u4e0b\u8f7d\u8d44\u6e90").append(i).append("_").append(version).toString();
            }
        }
    }

    // lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
