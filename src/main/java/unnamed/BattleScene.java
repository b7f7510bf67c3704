/*
 * Runs one battle screen: it holds the groups of units and switches between phase objects that do
 * the work of each stage. It routes painting, updates, keys and network packets to the current
 * phase. setTarget builds the phase for a level number. paint, update, handleKey, writePacket and
 * the default branch of readPacket forward to that phase, so one must be set before they run.
 * Packets of subtypes 10, 11 and 12 are queued, and createRequests builds throttled polling
 * requests that depend on the level. Fonts and sprite sheets are static, loaded on first entry and
 * shared by every instance.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleScene extends Scene2 {
    private static Skill resourceLoader;
    private static Prop soundManager;
    private static ItemSlot2 inputHandler;
    public static TileMap2 spriteSheet;
    public static Image[] digitFrames;
    public static NumberFont[] numberFonts;
    /**
     * Supplies the battle player read by hasEffect21 and the tracker size read in readPacket.
     */
    private EquipScreen battleState;
    /**
     * Holds packets of subtypes 10, 11 and 12 from readPacket, in arrival order.
     */
    public Vector queue = new Vector();
    /**
     * Holds the time of the last built request set; createRequests compares the clock with it to
     * throttle polling.
     */
    private long lastRequestTime;
    private int pendingCount;
    public Group[] groups;
    public Group selectedGroup;
    public boolean paused = false;
    public static boolean fastMode;
    private GameScreen phase;
    private Animation hintPanel;
    /**
     * Counts rounds, starting at 1; nextTurn returns the current value and then increments it.
     */
    private int turn = 1;
    public Packet pendingMessage;
    public Vector sessionList;
    PixelImage background;
    public Packet replyMessage;
    public int level2;
    static int[] stepOffsets;
    static int[] stepSizes;
    static int[][] gridValues;
    static int[][] gridCounts;
    public static int sceneIndex;
    public static int animStep;
    int frameCount = 0;
    // The phase: 0 loading, 5 command menu, 6 waiting for the round, 7 round playback, 8 result.
    public int level;

    /**
     * These setters return the value they store, so a caller can use the assignment inside an
     * expression.
     */
    static int setPendingCount(BattleScene scene, int value) {
        scene.pendingCount = value;
        return value;
    }

    static Skill setResourceLoader(Skill loader) {
        resourceLoader = loader;
        return loader;
    }

    static Prop setSoundManager(Prop manager) {
        soundManager = manager;
        return manager;
    }

    static ItemSlot2 setInputHandler(ItemSlot2 handler) {
        inputHandler = handler;
        return handler;
    }

    static EquipScreen getBattleState(BattleScene scene) {
        return scene.battleState;
    }

    static EquipScreen setBattleState(BattleScene scene, EquipScreen state) {
        scene.battleState = state;
        return state;
    }

    static int getPendingCount(BattleScene scene) { return scene.pendingCount; }
    static Skill getResourceLoader() { return resourceLoader; }
    static Prop getSoundManager() { return soundManager; }
    static ItemSlot2 getInputHandler() { return inputHandler; }

    /**
     * Searches groups from last to first, and within a matching group its members from last to
     * first. The result is the first unit whose getLevel equals unitId, or null when no group id
     * or unit matches.
     */
    public final ItemMenu findUnit(int groupId, int unitId) {
        for (int groupIndex = this.groups.length - 1; groupIndex >= 0; --groupIndex) {
            if (this.groups[groupIndex].getId() == groupId) {
                Vector members = this.groups[groupIndex].members;

                for (int memberIndex = members.size() - 1; memberIndex >= 0; --memberIndex) {
                    if (((ItemMenu)members.elementAt(memberIndex)).getLevel() == unitId) {
                        return (ItemMenu)members.elementAt(memberIndex);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public final void setTarget(int level) {
        // The outgoing phase gets onLeave before it is dropped, and the new phase then gets onEnter
        // followed by dispose, so every phase switch calls these hooks in this order.
        if(this.phase != null) {
            this.phase.onLeave();
            this.phase = null;
        }

        this.level = level;
        switch(this.level) {
            case 0:
                this.phase = new Loader(this);
                break;
            case 5:
                this.phase = new BattleScreen(this);
                break;
            case 6:
                this.phase = new PauseScreen(this);
                break;
            case 7:
                this.phase = new AttackScene(this);
                break;
            case 8:
                this.phase = new BattleResultScene(this);
        }

        this.phase.onEnter();
        this.phase.dispose();
    }

    // setTarget under the names the phases use.
    final void setStage(int level) {
        this.setTarget(level);
    }

    final void setPhase(int level) {
        this.setTarget(level);
    }

    final void setScene(int level) {
        this.setTarget(level);
    }

    @Override
    public final void paint(GraphicsBase g) {
        engine.beginFrame();
        if(engine.pages[0].map != null) {
            engine.pages[0].map.paint(g);
        }

        if(this.background != null) {
            this.background.draw(g, 0, 0, 20);
        }

        // Groups and units are drawn only after loading, so level 0 shows just the map, the
        // background, the phase and the overlay.
        if(this.level != 0) {
            int i;
            boolean isFirst;
            ItemMenu unit;
            // Groups are drawn from last to first. Group i's deadline text sits at x = (1 + 2i) *
            // 60, so group 0 is at 60 and group 1 at 180. Only group 0 also draws its label, at x
            // = 120 in its tag's layer.
            for(i = this.groups.length - 1; i >= 0; --i) {
                if(this.groups[i].deadline != null) {
                    isFirst = i == 0;
                    g.setLayer(16711680);
                    this.groups[i].deadline.drawText(g, (1 + (i << 1)) * 60, isFirst);
                    g.drawString(this.groups[i].deadline.title, (1 + (i << 1)) * 60, 300, 33);
                    if(isFirst) {
                        g.setLayer(this.groups[i].deadline.tag);
                        g.drawString(this.groups[i].deadline.label, 120, 300, 33);
                    }
                }

                for(int memberIndex = 0; memberIndex < this.groups[i].members.size(); ++memberIndex) {
                    if((unit = (ItemMenu)this.groups[i].members.elementAt(memberIndex)) != null) {
                        // A unit whose stat 2 is zero or below is drawn as the shared hint
                        // animation at its actor's offset instead of as the actor. The one
                        // animation advances once for each such unit per frame.
                        if(unit.data.getStat(2) <= 0) {
                            if(this.hintPanel != null) {
                                this.hintPanel.advance();
                                this.hintPanel.paint(g, unit.actor.offsetX, unit.actor.offsetY);
                            }
                        } else {
                            unit.actor.draw(g, 0, 0);
                        }
                    }
                }
            }

            // Entries are drawn in a second pass so they sit above every actor, not only above
            // those of earlier groups.
            for(i = this.groups.length - 1; i >= 0; --i) {
                for(int memberIndex = 0; memberIndex < this.groups[i].members.size(); ++memberIndex) {
                    if((unit = (ItemMenu)this.groups[i].members.elementAt(memberIndex)) != null) {
                        unit.drawEntries(g);
                    }
                }
            }
        }

        // The phase paints after the units, so whatever it draws lies over them.
        if(this.phase != null) {
            this.phase.paint(g);
        }

        engine.drawOverlay(g);
    }

    @Override
    public final void writePacket(Packet2 packet) throws IOException {
        this.phase.writePacket(packet);
    }

    @Override
    public final Packet2[] createRequests(boolean immediate) {
        long currentTime = System.currentTimeMillis();
        // Unless immediate, a call within 8000 ms of the last set returns null, or within 4000 ms
        // when fastMode is off. For example, a non-immediate call 5000 ms after the last, with
        // fastMode on, gets nothing.
        if(!immediate) {
            if(fastMode) {
                if(currentTime - this.lastRequestTime < 8000L) {
                    return null;
                }
            } else if(currentTime - this.lastRequestTime < 4000L) {
                return null;
            }
        }

        // The timestamp is updated even when no packets result, so at level 0 the throttle window
        // restarts with nothing sent.
        this.lastRequestTime = currentTime;
        Vector requests = new Vector();
        // Levels 5 to 8 add a packet with code 12, and levels 5 and 6 also add one with code 0.
        // Level 6 therefore yields two packets and level 7 one.
        switch(this.level) {
            case 5:
            case 6:
            case 7:
            case 8:
                (new StringBuffer()).append("收到消息轮询").append(this.level).toString();
                Packet request = new Packet((byte)12, (byte)0, engine.player.id, new PacketBuffer());
                request.ready = false;
                request.retryCount = 3;
                request.targetId = engine.targets[engine.targetIndex];
                requests.addElement(request);
        }

        switch(this.level) {
            case 5:
            case 6:
                Packet battleRequest = new Packet((byte)0, (byte)0, engine.player.id, new PacketBuffer());
                battleRequest.ready = false;
                battleRequest.retryCount = 3;
                battleRequest.targetId = engine.targets[engine.targetIndex];
                requests.addElement(battleRequest);
        }

        Packet2[] packets;
        // An empty list is returned as null, not as an empty array.
        if(requests.isEmpty()) {
            packets = null;
        } else {
            packets = new Packet2[requests.size()];
            requests.copyInto(packets);
        }

        return packets;
    }

    @Override
    public final void onEnter() {
        try {
            // Messages closed off the top widget are handed to the room scene in page 0; the cast
            // requires page 0 to be a RoomScene.
            Vector messages = TaskWidget.closeTop();

            for(int i = 0; i < messages.size(); ++i) {
                TaskWidget msg = (TaskWidget) messages.elementAt(i);
                ((RoomScene)engine.pages[0]).addMessage(msg);
            }

            Screen.clearAll();
            this.hintPanel = new Animation("", "guihuo.d");
            // The loading phase is entered here, before the static assets below are built.
            this.setTarget(0);
            // Digit frames and fonts are static and built only while still null, so later battles
            // reuse them.
            if(digitFrames == null) {
                TileMap2 digitSheet = new TileMap2(ResManager.battleImages[0], 4);
                digitFrames = new Image[4];

                for(int i = 0; i < digitFrames.length; ++i) {
                    digitFrames[i] = digitSheet.getTile(i);
                }
            }

            if(numberFonts == null) {
                numberFonts = new NumberFont[4];
                // Each font's character string matches its tile count: 11 tiles for "-0123456789",
                // 12 for "0123456789.%".
                numberFonts[0] = new NumberFont(new TileMap2(ResManager.battleImages[7], 11), "-0123456789");
                numberFonts[0].setAlign(17);
                numberFonts[1] = new NumberFont(new TileMap2(ResManager.battleImages[4], 11), "-0123456789");
                numberFonts[1].setAlign(17);
                numberFonts[2] = new NumberFont(new TileMap2(ResManager.battleImages[6], 11), "+0123456789");
                numberFonts[2].setAlign(17);
                numberFonts[3] = new NumberFont(new TileMap2(ResManager.battleImages[5], 12), "0123456789.%");
                numberFonts[3].setAlign(17);
                spriteSheet = new TileMap2(ResManager.battleImages[2], 27);
                spriteSheet.anchor = 24;
            }
        } catch (Exception error) {
            // Any failure in this setup is reported under this tag and not rethrown.
            MainMIDlet.reportError("SceneBattleInit", error, 11);
        }
    }

    @Override
    public final void readPacket(Packet2 packet) {
        try {
            Packet message = (Packet)packet;
            switch(message.subtype) {
                // Subtype 10 is queued and then falls through to the subtype-23 break, and subtype
                // 23 itself is ignored.
                case 10:
                    this.queue.addElement(message);
                case 23:
                    break;
                case 11:
                    this.queue.addElement(message);
                    break;
                case 12:
                    this.queue.addElement(message);
                    break;
                // Subtype 30 carries a group id and then a unit id, and the matching unit is
                // flagged to show talk. If the player tracks a different group, a new group gets
                // the tracker's item for that id first and then the other members, and it replaces
                // the tracker.
                case 30:
                    int groupId = message.payload.input.readInt();
                    ItemMenu unit = this.findUnit(groupId, message.payload.input.readInt());
                    unit.showTalk = true;
                    if(engine.player.tracker != null && groupId != engine.player.tracker.getId()) {
                        Group newGroup = new Group();
                        int memberLevel;
                        if(engine.player.tracker.findItem(groupId) != null) {
                            newGroup.add(engine.player.tracker.findItem(groupId));
                        }

                        for(int i = 0; i < this.battleState.tracker.members.size(); ++i) {
                            memberLevel = ((ItemMenu)engine.player.tracker.members.elementAt(i)).id;
                            if(memberLevel != groupId) {
                                newGroup.add(engine.player.tracker.findItem(memberLevel));
                            }
                        }

                        engine.player.tracker = newGroup;
                    }
                    break;
                // Every other subtype goes to the current phase.
                default:
                    this.phase.readPacket(packet);
            }
        } catch (Throwable thrown) {
            // Checked exceptions from reading the payload pass out unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean handleKey(int action) throws IOException {
        // In engine state 2 with no screen open, the engine takes every key and the phase never
        // sees it.
        if(engine.state == 2 && Screen.isEmpty()) {
            engine.dispatchKey(action);
            return true;
        } else {
            // Otherwise key 65536 also reaches the engine when no screen is open, and 131072
            // switches the engine to scene 2. In this branch the phase still handles every key
            // afterwards.
            switch(action) {
                case 65536:
                    if(Screen.isEmpty()) {
                        engine.dispatchKey(action);
                    }
                    break;

                case 131072:
                    engine.changeScene(2);
                    break;
            }

            return this.phase.handleKey(action);
        }
    }

    @Override
    public final void update() throws IOException {
        // A clock reading earlier than MainCanvas.baseTime dispatches the "new" action before
        // anything else updates.
        if(System.currentTimeMillis() - MainCanvas.baseTime < 0L) {
            Screen.dispatchAction("new", null);
        }

        int memberIndex;
        // Every unit advances one animation frame before the phase updates, except during loading,
        // which never touches groups here.
        if(this.level != 0) {
            for(int groupIndex = this.groups.length - 1; groupIndex >= 0; --groupIndex) {
                for(memberIndex = this.groups[groupIndex].members.size() - 1; memberIndex >= 0; --memberIndex) {
                    ((ItemMenu)this.groups[groupIndex].members.elementAt(memberIndex)).advanceFrame();
                }
            }
        }

        this.phase.update();
    }

    @Override
    public final void dispose() {
    }

    /**
     * Each call draws one step and advances animStep until it passes 20, after which calls draw
     * nothing. Steps 0 to 4 move the image from y + 9 to y - 3 in steps of 3, and steps 5 to 9
     * hold it at y. Steps 10 to 20 draw two centered copies pushed apart by 2 * (animStep - 5)
     * each way, from 10 pixels at step 10 to 30 at step 20.
     */
    public static void drawAnimStep(GraphicsBase g, Image image, int x, int y) {
        if(animStep <= 20) {
            if(animStep < 5) {
                g.drawImage(image, x, y + 3 * (3 - animStep), 17);
            } else if(animStep < 10) {
                g.drawImage(image, x, y, 17);
            } else {
                MainMIDlet.drawImageCentered(g, image, x - 2 * (animStep - 5), y, 0);
                MainMIDlet.drawImageCentered(g, image, 2 * (animStep - 5) + x, y, 1);
            }

            ++animStep;
        }
    }

    static {
        int[] values = {2109407192, 2113201471, 2112011360, 2097152000};
        animStep = 0;
    }

    /**
     * Reads one int for each attribute name except the last, so with 6 names it reads and returns
     * 5 ints.
     */
    static int[] readIntsSkipLast(DataInputStream input) throws IOException {
        int[] values = new int[GameConstants.attributeNames.length - 1];

        for(int i = 0; i < values.length; ++i) {
            values[i] = input.readInt();
        }

        return values;
    }

    static int getTurn(BattleScene scene) { return scene.turn; }

    /**
     * Reads one int for each attribute name, then reads and discards one more. The stream advances
     * one int past what the returned array holds.
     */
    static int[] readIntsWithTrailer(DataInputStream input) throws IOException {
        int[] values = new int[GameConstants.attributeNames.length];

        for(int i = 0; i < values.length; ++i) {
            values[i] = input.readInt();
        }

        input.readInt();
        return values;
    }

    /**
     * Returns true when any modifier row of the battle player has 21 in its first column. A null
     * modifiers array gives false.
     */
    static boolean hasEffect21(BattleScene scene) {
        Combatant player;
        if((player = scene.battleState.getPlayer()).modifiers != null) {
            for(int i = 0; i < player.modifiers.length; ++i) {
                if(player.modifiers[i][0] == 21) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses post-increment, so it returns the turn before the step; the first call returns 1 and
     * leaves 2.
     */
    static int nextTurn(BattleScene scene) { return scene.turn++; }

    static int startRound(BattleScene scene) { return nextTurn(scene); }

    /**
     * Returns the count as it was before the decrement.
     */
    static int decrementPendingCount(BattleScene scene) { return scene.pendingCount--; }

    static int decreasePendingCount(BattleScene scene) { return decrementPendingCount(scene); }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is. The declared
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
