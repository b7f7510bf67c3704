/*
 * Prepares a battle before it is shown. On entry it fills the scene's two sides, index 0 holding
 * the battle state and index 1 the other side. In fast mode the sides come from the player's role
 * and an already selected group; otherwise they are parsed from the stored reply packet. It then
 * places every member's sprite on fixed screen slots chosen by side and head count. If some
 * template-based members could not be resolved, it sends their ids in a request, and readPacket
 * fills them in from the reply. When all members are resolved, ready is set and update switches to
 * scene 6 or 5 depending on the player's stat 2.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Acts as a GameScreen whose paint, key and packet-writing hooks do nothing; the constructor fixes
 * the slot tables that onEnter reads.
 */
final class Loader implements GameScreen
{
    /**
     * The battle scene being filled; onEnter writes its background and groups, and the static slot
     * tables on BattleScene.
     */
    private final BattleScene game;
    /**
     * Only true after every member has an actor and a slot; update switches scene only once this
     * is set, either by onEnter or by readPacket.
     */
    private boolean ready;
    /**
     * Starts true and is cleared by loadGroups when a subtype 1/-1 member's template id is missing
     * from RoomScene.templates; onEnter then sends a request instead of setting ready.
     */
    private boolean complete;

    Loader(BattleScene scene)
    {
        this.game = scene;
        this.ready = false;
        this.complete = true;

        // Four x/y positions in one column at x=30, used for side 0 through slotIndexes.
        this.slotPositions = new int[][] {
            {30, 110},
            {30, 165},
            {30, 220},
            {30, 275},
        };
        // Eight x/y positions for side 1: indexes 0-3 form the column at x=200 and 4-7 a second
        // column at x=150, picked through slotMasks.
        this.wideSlotPositions = new int[][] {
            {200, 110},
            {200, 165},
            {200, 220},
            {200, 275},
            {150, 110},
            {150, 165},
            {150, 220},
            {150, 275},
        };
        // Row count-1 lists which slotPositions a side of count members uses, e.g. 2 members take
        // entries 1 and 2 (y 165 and 220); only counts 1 to 4 have a row.
        this.slotIndexes = new int[][] {
            {1},
            {1, 2},
            {0, 1, 2},
            {0, 1, 2, 3},
        };
        // Row count-1 picks wideSlotPositions for a side of count members, e.g. with 5 members the
        // fifth entry 5 puts that member at (150,165); only counts 1 to 8 have a row.
        this.slotMasks = new int[][] {
            {1},
            {1, 2},
            {0, 1, 2},
            {0, 1, 2, 3},
            {0, 1, 2, 3, 5},
            {0, 1, 2, 3, 5, 6},
            {0, 1, 2, 3, 4, 5, 6},
            {0, 1, 2, 3, 4, 5, 6, 7},
        };
    }

    /**
     * Reads a group count, then for each group an identifier and a member count. Identifier 0
     * holds Config2 members whose layout depends on the packet subtype; any other identifier holds
     * roles. Every group ends with a deadline record. An exception is reported with the subtype
     * and ends parsing, leaving groups already stored in place.
     */
    private void loadGroups(final Packet marker)
    {
        // Declared outside the try so the error report can include the subtype even if reading
        // fails right away.
        byte cmdsub = -1;
    	try
        {
            cmdsub = marker.subtype;
    		DataInputStream data = marker.payload.input;

            int groupCount0 = data.readInt();
            Group group;
            Deadline deadlineTimer;
            for (int g = 0; g < groupCount0; ++g)
            {
                group = new Group();
                int groupIdentifier = data.readInt();
                int membersCount0 = data.readInt();

                // An unknown subtype reads no members here but still reads the deadline that
                // follows.
                if (groupIdentifier == 0)
                {
                    Config2 frame;
                    ActorSprite actr;
                    Image[] avms;
                    int bytes;
                    switch (cmdsub)
                    {
						// Subtypes 3 and -3: each member carries an optional sprite (an image
						// count, each image as a length-prefixed byte block, then frame tables and
						// an int) and then one or more frames built on it.
						case -3:
                    	case 3:
                            for (int m = 0; m < membersCount0; ++m)
                            {
                                int len = data.readInt();
                                // An image count of zero means no sprite data follows, so a
                                // default actor is used.
                                if (len != 0)
                                {
                                    avms = new Image[len];
                                    for (int n = 0; n < avms.length; ++n)
                                    {
                                        bytes= data.readInt();
                                        byte[] buff = new byte[bytes];
                                        data.readFully(buff);
                                        avms[n] = Image.decodeImage(buff, buff.length);
                                    }
                                    actr = new ActorSprite("", ItemMenu.readShortMatrix(data), ItemMenu.readShortTable3(data), avms, data.readInt());
                                    actr.setVariantCount((byte)1);
                                }
                                else
                                    actr = Config2.createActor("");
                                int frameCount2 = data.readInt();
                                for (int f = 0; f < frameCount2; ++f)
                                {
                                    // The Config2 constructor reads its own fields from the same
                                    // stream, so slotIndex has to be read after it.
                                    frame = new Config2(actr.copy(), data);
                                    frame.slotIndex = data.readInt();

                                    // Every branch gives frames the default direction and state
                                    // maps and direction 5.
                                    frame.actor.dirFrameMap = Config2.defaultDirFrameMap;
                                    frame.actor.stateMap = Config2.defaultStateMap;
                                    frame.actor.setDirection((byte)5);
                                    group.add(frame);
                                    frame.group = group;
                                }
                            }
                            break;
                        // Subtypes 1 and -1: each member is just a template id and a slot; known
                        // templates are copied, unknown ones become placeholders with a bare
                        // ActorSprite.
                        case -1:
                    	case 1:
                            for (int m = 0; m < membersCount0; ++m)
                            {
                                int templateId = data.readInt();
                                // A template counts as known only when the table exists and holds
                                // that id.
                                if (RoomScene.templates != null && RoomScene.templates.get(new Integer(templateId)) != null)
                                {
                                    frame = (Config2)((Config2)RoomScene.templates.get(new Integer(templateId))).copy();
                                    frame.slotIndex = data.readInt();
                                    frame.actor.setDirection((byte)5);

                                    frame.actor.dirFrameMap = Config2.defaultDirFrameMap;
                                    frame.actor.stateMap = Config2.defaultStateMap;
                                    group.add(frame);
                                    frame.group = group;
                                }
                                else
                                {
                                    // Tells onEnter to request template data; readPacket later
                                    // fills matching frames.
                                    this.complete = false;

                                    frame = new Config2(templateId);
                                    frame.slotIndex = data.readInt();
                                    frame.actor = new ActorSprite();
                                    frame.actor.setDirection((byte)5);

                                    frame.actor.dirFrameMap = Config2.defaultDirFrameMap;
                                    frame.actor.stateMap = Config2.defaultStateMap;
                                    group.add(frame);
                                    frame.group = group;
                                }
                            }
                            break;
                        // Subtype 20: template members whose stats come from the stream, followed
                        // by a skill list of three ints per entry.
                        case 20:
                            for (int m = 0; m < membersCount0; ++m)
                            {
                                int templateId = data.readInt();
                                frame = (Config2)((Config2)RoomScene.templates.get(new Integer(templateId))).copy();
                                frame.slotIndex = data.readInt();
                                int[] sts = BattleScene.readIntsSkipLast(data);
                                frame.getCombatant().stats = sts;

                                // read to advance the stream, not kept
                                int[][] skills = new int[data.readInt()][3];

                                for (int n = 0; n < skills.length; ++n)
                                {
                                    skills[n][0] = data.readInt(); skills[n][1] = data.readInt(); skills[n][2] = data.readInt();
                                }

                                frame.actor.setDirection((byte)5);

                                frame.actor.dirFrameMap = Config2.defaultDirFrameMap;

                                frame.actor.stateMap = Config2.defaultStateMap;
                                // A member whose stat 2 is zero or less starts in actor state 4;
                                // the same check is applied in the other branches.
                                if (frame.getCombatant().getStat(2) <= 0)
                                    frame.actor.setState2((byte)4);
                                group.add(frame);
                                frame.group = group;
                            }
                            break;
                        // Subtype 22: like subtype 3, but each frame also carries a modifier list
                        // of three ints per entry, stored on its combatant.
                        case 22:
                            for (int m = 0; m < membersCount0; ++m)
                            {
                                actr = null;
                                int len = data.readInt();
                                if (len != 0)
                                {
                                    avms = new Image[len];
                                    for (int n = 0; n < avms.length; ++n)
                                    {
                                        bytes= data.readInt();
                                        byte[] buff = new byte[bytes];
                                        data.readFully(buff);
                                        avms[n] = Image.decodeImage(buff, buff.length);
                                    }
                                    actr = new ActorSprite("", ItemMenu.readShortMatrix(data), ItemMenu.readShortTable3(data), avms, data.readInt());
                                    actr.setVariantCount((byte)1);
                                }
                                else
                                    actr = Config2.createActor("");
                                int frameCount3 = data.readInt();
                                for (int f = 0; f < frameCount3; ++f)
                                {
                                    frame = new Config2(actr.copy(), data);
                                    frame.slotIndex = data.readInt();

                                    int[][] modifiers = new int[data.readInt()][3];

                                    for (int n = 0; n < modifiers.length; ++n)
                                    {
                                        modifiers[n][0] = data.readInt(); modifiers[n][1] = data.readInt(); modifiers[n][2] = data.readInt();
                                    }
                                    frame.combatant.modifiers = modifiers;

                                    frame.actor.dirFrameMap = Config2.defaultDirFrameMap;

                                    frame.actor.stateMap = Config2.defaultStateMap;
                                    if (frame.getCombatant().getStat(2) <= 0)
                                        frame.actor.setState2((byte)4);
                                    frame.actor.setDirection((byte)5);
                                    group.add(frame);
                                    frame.group = group;
                                }
                            }
                            break;
                    }
                    // A deadline id of -1 means none; otherwise Deadline reads its own data, then
                    // a tag int and a UTF string follow.
                    int taskID0 = data.readInt();
                    if (taskID0 == -1)
                        group.deadline = null;
                    else
                    {
                        deadlineTimer = new Deadline(taskID0, data);
                        deadlineTimer.setTag(data.readInt(), data.readUTF());
                        group.deadline = deadlineTimer;
                    }
                    // Identifier-0 groups always go to side 1, so a later one in the same packet
                    // replaces an earlier one.
                    game.groups[1] = group;
                }
                else
                {
                    // Each role is a RoleData record read in parts 0, 1 and 2, then an optional
                    // sprite.
                    for (int m = 0; m < membersCount0; ++m)
                    {
                        RoleData user = new RoleData();
                        user.loadRoleData(data, (byte)0);

                        EquipScreen acc;
                        ActorSprite actor = null;
                        // For the local player, parts 1 and 2 go into the existing player role
                        // instead of the new record, and the screen built on it becomes the battle
                        // state; a price of -1 is shown as badge 0.
                        if (user.id == Scene2.engine.player.id)
                        {
                            Scene2.engine.player.getRole().loadRoleData(data, (byte)1);
                            Scene2.engine.player.getRole().loadRoleData(data, (byte)2);

                            actor = ResManager.loadSprite(data);

                            acc = new EquipScreen(Scene2.engine.player.getRole());
                            if (actor != null)
                            {
                                acc.setActor(actor);
                                acc.actor.setBadge(((acc.getPlayer().price == -1) ? 0 : acc.getPlayer().price));
                            }
                            BattleScene.setBattleState(this.game, acc);
                        }
                        else
                        {
                            user.loadRoleData(data, (byte)1);
                            user.loadRoleData(data, (byte)2);

                            acc = new EquipScreen(user);
                            actor = ResManager.loadSprite(data);
                            if (actor != null)
                                acc.setActor(actor);
                        }
                        // Subtypes 20, 21 and 22 add a modifier list of three ints per entry to
                        // every role.
                        if ((cmdsub == 20) || (cmdsub == 22) || (cmdsub == 21))
                        {
                            int[][] modifiers = new int[data.readInt()][3];

                            for (int n = 0; n < modifiers.length; ++n)
                            {
                                modifiers[n][0] = data.readInt(); modifiers[n][1] = data.readInt(); modifiers[n][2] = data.readInt();
                            }
                            acc.getPlayer().modifiers = modifiers;
                        }
                        acc.tracker = group;
                        group.add(acc);
                    }
                    int taskID = data.readInt();
                    if (taskID == -1)
                        group.deadline = null;
                    else
                    {
                        deadlineTimer = new Deadline(taskID, data);
                        deadlineTimer.setTag(data.readInt(), data.readUTF());
                        group.deadline = deadlineTimer;
                    }
                    // Checked after the whole group is read: the group whose identifier equals the
                    // battle state's tracker type becomes side 0, any other role group goes to
                    // side 1.
                    if ((BattleScene.getBattleState(this.game) != null) && (BattleScene.getBattleState(this.game).tracker.getType() == groupIdentifier))
                    {
                        game.groups[0] = group;
                        for (int m = 0; m < membersCount0; ++m)
                        {
                            EquipScreen acc = (EquipScreen)group.members.elementAt(m);
                            // Side-0 members without a streamed sprite get a level-2 default actor
                            // facing direction 1; streamed sprites go through
                            // ResManager.unscrambleSprite.
                            if (acc.actor == null)
                            {
                                acc.loadLevel(2);
                                acc.actor.dirFrameMap = EquipScreen.ZERO_BLOCK;
                                acc.actor.stateMap = EquipScreen.ZERO_LAST;
                                acc.actor.setDirection((byte)1);
                            }
                            else
                                ResManager.unscrambleSprite(acc.actor);
                            if (acc.getPlayer().getStat(2) <= 0)
                                acc.actor.setState2((byte)4);
                        }
                    }
                    else
                    {
                        // On side 1, defaults use level 1 and face direction 5, and streamed
                        // sprites are used as loaded.
                        game.groups[1] = group;
                        for (int m = 0; m < membersCount0; ++m)
                        {
                            EquipScreen acc = (EquipScreen)group.members.elementAt(m);
                            if (acc.actor == null)
                            {
                                acc.loadLevel(1);
                                acc.actor.dirFrameMap = EquipScreen.ZERO_BLOCK;
                                acc.actor.stateMap = EquipScreen.ZERO_LAST;
                                acc.actor.setDirection((byte)5);
                            }
                            if (acc.getPlayer().getStat(2) <= 0)
                                acc.actor.setState2((byte)4);
                        }
                    }
                }
            }
        }
        catch (Exception exp)
        {
        	MainMIDlet.reportError(new StringBuffer().append("SB:refreshGroups>cmdsub=").append(cmdsub).toString(), exp, 11);
        }
    }

    private final int[][] slotPositions;
    private final int[][] wideSlotPositions;
    private final int[][] slotIndexes;
    private final int[][] slotMasks;

    /**
     * Returns count x/y pairs for one side: kind 0 goes through slotIndexes into slotPositions,
     * kind 1 through slotMasks into wideSlotPositions. For example, kind 0 with count 3 gives
     * (30,110), (30,165), (30,220). Any other kind gives count pairs of (0,0). The returned rows
     * are the table rows themselves, so writing into them changes the tables.
     */
    private int[][] buildSlots(int slotKind, int count)
    {
        int[][] slots = new int[count][2];
        if (slotKind == 0)
        {
            for (int i = 0; i < count; ++i)
                slots[i] = this.slotPositions[this.slotIndexes[count - 1][i]];
        }
        else if (slotKind == 1)
        {
            for (int i = 0; i < count; ++i)
                slots[i] = this.wideSlotPositions[this.slotMasks[count - 1][i]];
        }
        return slots;
    }

    @Override
    final public void onLeave()
    {
    }

    @Override
    final public void setTarget(int t)
    {
    }

    /**
     * Nothing is drawn while loading.
     */
    @Override
    final public void paint(GraphicsBase g)
    {
    }

    @Override
    final public void writePacket(Packet2 marker)
    {
    }

    /**
     * Any exception here is reported and leaves ready false, so update never leaves this screen.
     */
    @Override
    final public void onEnter()
    {
        try
        {
            TileMap.drawAllTiles = false;

            // Full 240x320 background filled with one fixed colour.
            this.game.background = PixelImage.createFilled(240, 320, -1124073472);

            ResManager.loadBattleImages();

            // A new two-element array, so no side from an earlier battle is kept.
            this.game.groups = new Group[2];
            // Fast mode reads no packet: the player alone forms side 0 and side 1 is
            // game.selectedGroup as already prepared.
            if (BattleScene.fastMode)
            {
                this.game.sessionList = new Vector();
                EquipScreen acc;
                // With a battleChat, the sprite comes from it with the default maps and state 3;
                // otherwise a level-2 default actor is used.
                if (Scene2.engine.player.getRole().battleChat != null)
                {
                    acc = new EquipScreen(Scene2.engine.player.getRole());
                    acc.actor = Scene2.engine.player.getRole().battleChat.createSprite();
                    acc.actor.dirFrameMap = Config2.defaultDirFrameMap;

                    acc.actor.stateMap = Config2.defaultStateMap;
                    acc.actor.setState2((byte)3);
                    acc.actor.setVariantCount((byte)1);
                }
                else
                {
                    acc = new EquipScreen(Scene2.engine.player.getRole(), 2);
                    acc.actor.dirFrameMap = EquipScreen.ZERO_BLOCK;
                    acc.actor.stateMap = EquipScreen.ZERO_LAST;
                }
                acc.actor.setBadge(((acc.getPlayer().price != -1) ? acc.getPlayer().price : 0));

                BattleScene.setBattleState(this.game, acc);
                acc.actor.setDirection((byte)1);

                Group group0 = new Group();
                group0.add(BattleScene.getBattleState(this.game));
                // The tracker link lets code holding the battle state find its group, as
                // loadGroups does through getType.
                BattleScene.getBattleState(this.game).tracker = group0;
                this.game.groups[0] = group0;
                this.game.groups[1] = this.game.selectedGroup;
            }
            else if (this.game.replyMessage != null)
                loadGroups(this.game.replyMessage);

            // Without fast mode or a reply, both sides stay null and these lookups end in the
            // catch. For example, 2 side-0 members get (30,165) and (30,220), and 5 side-1 members
            // get the four x=200 slots plus (150,165). Sizes 0 or above 4 (side 0) or 8 (side 1)
            // have no table row and also end in the catch.
            BattleScene.gridValues = buildSlots(0, this.game.groups[0].members.size());
            BattleScene.gridCounts = buildSlots(1, this.game.groups[1].members.size());
            BattleScene.stepOffsets = this.slotIndexes[this.game.groups[0].members.size() - 1];
            BattleScene.stepSizes = this.slotMasks[this.game.groups[1].members.size() - 1];
            // Member m of each side is placed at row m of that side's position table.
            for (int g = this.game.groups.length; --g >= 0; )
            {
                for (int m = this.game.groups[g].members.size(); --m >= 0; )
                {
                    ItemMenu soldierBase = (ItemMenu)this.game.groups[g].members.elementAt(m);
                    if (g == 0)
                        soldierBase.actor.setGridAt(BattleScene.gridValues[m][0], BattleScene.gridValues[m][1]);
                    else if (g == 1)
                        soldierBase.actor.setGridAt(BattleScene.gridCounts[m][0], BattleScene.gridCounts[m][1]);
                }
            }
            // For unresolved templates, the side whose getType is 0 is found, all of its member
            // ids are sent in a group 7, subtype 1 packet, and the reply is routed back here to
            // readPacket.
            if (!this.complete)
            {
                PacketBuffer mot = new PacketBuffer();

                int i = this.game.groups.length;
                Group group = null;
                // Counting down means that if both sides have type 0, index 0 is the one kept.
                while (--i >= 0)
                {
                    if (this.game.groups[i].getType() == 0)
                        group = this.game.groups[i];
                }
                // Every member id of that side is sent, not only those of placeholders.
                mot.output.writeInt(group.members.size());
                for (int m = group.members.size(); --m >= 0; )
                {
                    ItemMenu plr = (ItemMenu)group.members.elementAt(m);

                    mot.output.writeInt(plr.id);
                }
                Packet2 packet = new Packet((byte)7, (byte)1, Scene2.engine.player.id, mot);
                packet.handler = this;
                Scene2.engine.connection.writePacket(packet);
            }
            else
                this.ready = true;
        }
        catch (Exception e)
        {
            MainMIDlet.reportError("SBinit:loading", e, 11);
        }
    }

    /**
     * Only group 7, subtype 1 is handled: a count, then pairs of an id and that frame's fields.
     * All other packets are ignored.
     */
    @Override
    final public void readPacket(Packet2 marker)
    {
        try
        {
            Packet reply = (Packet)marker;
            byte group0 = reply.group;
            byte subtype = reply.subtype;
            DataInputStream dataIn = reply.payload.input;

            switch (group0)
            {
                case 7:
                    switch (subtype)
                    {
                        case 1:
                            int i = this.game.groups.length;
                            Group group = null;
                            while (--i >= 0)
                            {
                                if (this.game.groups[i].getType() == 0)
                                    group = this.game.groups[i];
                            }
                            int m = dataIn.readInt();
                            for (int ii = 0; ii < m; ++ii)
                            {
                                int f = dataIn.readInt();
                                // Scans from the end and passes over frames that already have a
                                // combatant; the first frame with the id takes the fields.
                                for (int mm = group.members.size(); --mm >= 0; )
                                {
                                    Config2 frame = (Config2)group.members.elementAt(mm);
                                    if (frame.id != f )
                                        continue;
                                    if(frame.combatant != null)
                                    	continue;
                                    frame.readFields(f, dataIn);
                                    frame.actor.setDirection((byte)5);
                                    frame.actor.dirFrameMap = Config2.defaultDirFrameMap;
                                    frame.actor.stateMap = Config2.defaultStateMap;
                                    break;
                                }
                            }
                            // Every member is placed again from the tables onEnter stored, and
                            // then the battle is ready.
                            i = this.game.groups.length;
                            while (--i >= 0)
                            {
                                for (int mm = this.game.groups[i].members.size(); --mm >= 0; )
                                {
                                    ItemMenu soldierBase = (ItemMenu)this.game.groups[i].members.elementAt(mm);
                                    if (i == 0)
                                        soldierBase.actor.setGridAt(BattleScene.gridValues[mm][0], BattleScene.gridValues[mm][1]);
                                    else if (i == 1)
                                        soldierBase.actor.setGridAt(BattleScene.gridCounts[mm][0], BattleScene.gridCounts[mm][1]);
                                }
                            }
                            this.ready = true;
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Throwable thrown)
        {
            // Rethrows the original throwable unchanged, since readPacket declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    final public boolean handleKey(int mask)
    {
        // Every key is reported as handled while loading.
        return true;
    }

    @Override
    final public void update()
    {
        // Until ready, nothing happens; then a player whose stat 2 is zero or less goes to scene
        // 6, and any other to scene 5.
        if (this.ready)
        {
            if (BattleScene.getBattleState(this.game).getPlayer().getStat(2) <= 0)
                this.game.setScene(6);
            else
                this.game.setScene(5);
        }
    }

    @Override
    final public void dispose()
    {
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
