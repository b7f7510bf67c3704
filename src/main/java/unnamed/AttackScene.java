/*
 * Plays back a battle's action results, one record at a time, from packets queued on the battle
 * scene. onEnter takes the head packet from that queue. Subtype 10 reads a record count into
 * pending and decodes the first record; subtype 11 applies round-start unit states. update waits
 * until the actor and every target return true from tryStart, then decodes the next record from
 * the same stream, and sets the battle phase once no records remain. The input stream, pending,
 * the actor and targets are shared state between onEnter, readAttack, update and paint.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;

final class AttackScene implements GameScreen {

    /**
     * Payload stream of the packet taken in onEnter; update goes on reading later action records
     * from this same stream.
     */
    private DataInputStream input;
    private final BattleScene cs;
    private ItemMenu target; //执行动作的玩家
    /**
     * Units hit by the current record, filled only when the record is played as an action; update
     * waits for each of them.
     */
    private ItemMenu[] targets;
    /**
     * Number of action records still to read. onEnter sets it to -1, and only a subtype-10 packet
     * replaces it with a real count. Each record that readAttack finishes lowers it by one,
     * including an empty -1 record.
     */
    private int pending;
    /**
     * Set by a type-7 record and cleared at the start of every record; while set, paint shows the
     * skill caption.
     */
    private String skillName;
    private String itemName;

    AttackScene(BattleScene c) {
        super();
        cs = c;
    }

    /**
     * Decodes one action record in this order: actor type code (-1 marks an empty record), side,
     * modifier triples, the actor's stats, then the action type. Escape types stop there. Other
     * types read their extras, and a played action is followed by a target block. The reads must
     * follow this shape exactly, or every later field in the stream shifts.
     */
    private void readAttack(DataInputStream dis) {

        int attackType = -1;
        try {
            // Per-record state is reset first, so paint never shows the previous record's caption,
            // and frameCount 0 means no escape until an escape type sets it.
            target = null;
            targets = null;
            this.skillName = null;
            this.itemName = null;
            cs.frameCount = 0;
            BattleScene.animStep = 0;
            int typeCode = dis.readInt();

            if (typeCode == -1) {
                pending--;
                return;
            }
            int side = dis.readInt();

            // Each modifier entry is three ints; a count of 0 gives an empty array and no reads.
            int[][] origin = new int[dis.readInt()][3];
            for (int i = 0; i < origin.length; i++) {
                origin[i][0] = dis.readInt();
                origin[i][1] = dis.readInt();
                origin[i][2] = dis.readInt();
            }

            target = cs.findUnit(typeCode, side);

            // Type code 0 uses readIntsSkipLast. Any other code has one extra int, which is
            // skipped before readIntsWithTrailer.
            int[] defaultAttack;
            if (typeCode == 0) {
                defaultAttack = BattleScene.readIntsSkipLast(dis);
            } else {
                dis.readInt();
                defaultAttack = BattleScene.readIntsWithTrailer(dis);
            }
            attackType = dis.readInt();

            // -9: escape failed, 9: escape succeeded
            if (attackType == -9) {
                cs.frameCount = 2;
            } else if (attackType == 9) {
                cs.frameCount = 1;
                // If the escaping unit is the player's own (the type matches the tracker id and
                // the side matches the battle state id), the battle moves to phase 6 at once, and
                // pending is left unchanged.
                if (typeCode == BattleScene.getBattleState(cs).tracker.getId() && side == BattleScene.getBattleState(cs).id) {
                    cs.setPhase(6);
                    return;
                }
                // Otherwise the escaped unit leaves the last group whose type code matches.
                // Clearing target makes paint draw nothing for this record. If no group matches,
                // the record falls through with frameCount 1.
                for (int i = cs.groups.length - 1; i >= 0; i--) {
                    if (cs.groups[i].getTypeCode() == typeCode) {
                        Group g = cs.groups[i];
                        ItemMenu targetUnit = this.target;
                        targetUnit.tracker = null;
                        g.members.removeElement(targetUnit);
                        this.target = null;
                        pending--;
                        return;
                    }
                }
            }

            // Names the animation to look up; it stays empty for the escape types and for unlisted
            // types.
            String action = "";
            switch (attackType) {
                case 6:
                    action = "putong";
                    break;

                case 7:
                    this.skillName = dis.readUTF();
                    action = dis.readUTF();
                    // Only for the player's side: a positive stats[5] on the skill sets the
                    // battle's pending count to stats[5]+1. For example, 2 gives 3, and each
                    // subtype-11 packet lowers it by one. update chooses phase 5 only when that
                    // count is 0 or less.
                    if (this.target.id == BattleScene.getBattleState(cs).id) {
                        Skill battleSkill = BattleScene.getBattleState(cs).getPlayer().getSkill(skillName);
                        if (battleSkill.stats[5] > 0) {
                            BattleScene.setPendingCount(cs, (battleSkill.stats[5] + 1));

                        }
                    }
                    break;
                case 8:
                    this.itemName = dis.readUTF();
                    action = "yiliao";
                    int sidePos = this.target.id;
                    // For the player's side, addItem is called with count -1 for the named prop
                    // found in the actor's inventory. In fastMode the same entry is also appended
                    // to sessionList.
                    if (sidePos == BattleScene.getBattleState(cs).id) {
                        Prop i = (Prop) this.target.data.inventory.findByName(this.itemName, 1, 0).getItem();
                        this.target.data.inventory.addItem(i, -1, false, 0);
                        if (BattleScene.fastMode) {
                            ItemSlot2 bi1 = new ItemSlot2(i, -1, false, 0);
                            cs.sessionList.addElement(bi1);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Only a played action, meaning neither escape case, applies the actor's new modifiers
            // and stats and reads targets.
            if (cs.frameCount == 0) {
                this.target.setActionState(origin);
                this.target.data.setModifiers(origin);
                this.target.data.stats = defaultAttack;

                Animation st = null;
                if (!action.equals("")) {
                    st = ResManager.findAnimation(action);
                }

                // Each target carries a type code, a side, a sub index (omitted for item records,
                // type 8), modifier triples, and then a stats block in the same form as the
                // actor's.
                int targetCount = dis.readInt();
                targets = new ItemMenu[targetCount];
                for (int i = 0; i < targetCount; i++) {
                    int tt = dis.readInt();
                    int targetSide = dis.readInt();
                    int subIndex = 0;
                    if (attackType != 8) {
                        subIndex = dis.readInt();
                    }
                    int[][] p_origin = new int[dis.readInt()][3];
                    for (int j = 0; j < p_origin.length; j++) {
                        p_origin[j][0] = dis.readInt();
                        p_origin[j][1] = dis.readInt();
                        p_origin[j][2] = dis.readInt();
                    }

                    targets[i] = cs.findUnit(tt, targetSide);
                    int[] p_defaultAttack;
                    if (tt == 0) {
                        p_defaultAttack = BattleScene.readIntsSkipLast(dis);
                    } else {
                        dis.readInt();
                        p_defaultAttack = BattleScene.readIntsWithTrailer(dis);
                    }
                    // For a target other than the actor, initEntries gets the change in stat 2,
                    // computed before the stats are replaced at the end of the loop. For example,
                    // a new value of 80 against a current 100 gives -20. A target with the actor's
                    // id gets the animation as its overlay instead.
                    if (targets[i].id != this.target.id) {
                        targets[i].initEntries(new int[]{p_defaultAttack[2] - targets[i].data.getStat(2)}, p_origin, this.target.equals(targets[i]), subIndex, st.copy());
                    } else {
                        this.target.overlay = st;
                    }
                    targets[i].data.setModifiers(p_origin);
                    targets[i].data.stats = p_defaultAttack;
                }
            }

            pending--;
        } catch (Exception e) {
            // The report carries the action type reached so far, or -1 if reading failed before
            // it.
            MainMIDlet.reportError("read_att:att_type=" + attackType, e, 11);
        }
    }

    @Override
    public final void onLeave() {
    }

    @Override
    public final void setTarget(int i) {
    }

    /**
     * The caption is chosen in this order: skill, item, escape (frameCount 1 or 2 picks the
     * wording), then normal attack. Skill, escape and normal attack also draw digitFrames 1, 2 or
     * 0 fifty pixels above the actor.
     */
    @Override
    public final void paint(GraphicsBase g) {
        if (target == null) {
            return;
        }
        if (this.skillName != null) {
            MainMIDlet.drawOutlinedText(g, target.name + "使用" + this.skillName, 120, 160, 17, 0x502209, 0xfeed02);
            BattleScene.drawAnimStep(g, BattleScene.digitFrames[1], target.actor.offsetX, target.actor.offsetY - 50);
        } else if (this.itemName != null) {
            MainMIDlet.drawOutlinedText(g, target.name + "使用" + this.itemName, 120, 160, 17, 0x502209, 0xfeed02);
        } else if (cs.frameCount > 0) {
            MainMIDlet.drawOutlinedText(g, target.name + "逃跑" + (cs.frameCount == 1 ? "成功" : "失败"), 120, 160, 17, 0x502209, 0xfeed02);
            BattleScene.drawAnimStep(g, BattleScene.digitFrames[2], target.actor.offsetX, target.actor.offsetY - 50);
        } else {
            MainMIDlet.drawOutlinedText(g, target.name + "普通攻击", 120, 160, 17, 0x502209, 0xfeed02);
            BattleScene.drawAnimStep(g, BattleScene.digitFrames[0], target.actor.offsetX, target.actor.offsetY - 50);
        }
    }

    @Override
    public final void writePacket(Packet2 p) {
    }

    @Override
    public final void onEnter() {
        try {
            Scene2.engine.resetScreens();
            // pending is set to -1 before the packet is read, so any packet other than subtype 10
            // leaves update in its pending-below-zero branch.
            pending = -1;
            Packet p = (Packet) cs.queue.elementAt(0);
            cs.queue.removeElementAt(0);
            input = p.payload.input;
            switch (p.subtype) {
                case 10:
                    pending = input.readInt();
                    readAttack(input);
                    break;
                // Round start: startRound runs, then the battle's pending count is lowered by one
                // if it is positive. The stream holds a group count; for each group, a type code
                // and a unit count; for each unit, a side, state triples and stats.
                case 11: {
                    BattleScene.startRound(cs);
                    if (BattleScene.getPendingCount(cs) > 0) {
                        BattleScene.decreasePendingCount(cs);
                    }
                    int groupCount = input.readInt();
                    for (int i = 0; i < groupCount; i++) {
                        int typeCode = input.readInt();
                        int unitCount = input.readInt();
                        for (int j = 0; j < unitCount; j++) {
                            int side = input.readInt();
                            ItemMenu unit = cs.findUnit(typeCode, side);
                            int[][] state = new int[input.readInt()][3];
                            for (int k = 0; k < state.length; k++) {
                                state[k][0] = input.readInt();
                                state[k][1] = input.readInt();
                                state[k][2] = input.readInt();
                            }
                            // The same triples become both the round state and the unit's
                            // modifiers before pruneModifiers runs.
                            unit.setRoundState(state);
                            unit.data.modifiers = state;
                            unit.data.pruneModifiers();
                            int[] positions;
                            if (typeCode == 0) {
                                positions = BattleScene.readIntsSkipLast(input);
                            } else {
                                input.readInt();
                                positions = BattleScene.readIntsWithTrailer(input);
                            }
                            unit.data.stats = positions;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // showTalk is cleared on every unit of every group after either subtype.
            for (int i = cs.groups.length - 1; i >= 0; i--) {
                Group g = cs.groups[i];
                for (int j = g.members.size() - 1; j >= 0; j--) {
                    ((ItemMenu) g.members.elementAt(j)).showTalk = false;
                }
            }
        } catch (Throwable t) {
            // onEnter declares no exceptions, so checked read errors are rethrown unchecked.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void readPacket(Packet2 p) {
    }

    @Override
    public final boolean handleKey(int i) {
        return true;
    }

    @Override
    public final void update() {

        try {
            // Every unit's tryStart is polled, even after one has returned false, so each unit
            // with stat 2 at 0 or below gets actor state 4. Once all have started, phase 5 needs
            // four things: the player's stat 2 positive, the pending count at 0 or less, no effect
            // 21, and an empty queue. Otherwise the phase is 6.
            if (pending < 0) {

                boolean flag = true;
                for (int i = cs.groups.length - 1; i >= 0; i--) {
                    Group g = cs.groups[i];
                    for (int j = g.members.size() - 1; j >= 0; j--) {
                        ItemMenu u = (ItemMenu) g.members.elementAt(j);
                        if (!u.tryStart()) {
                            flag = false;
                        }
                        if (u.data.getStat(2) <= 0) {
                            u.actor.setState2((byte) 4);
                        }
                    }
                }
                if (flag) {
                    if (BattleScene.getBattleState(cs).data.getStat(2) > 0 && BattleScene.getPendingCount(cs) <= 0 && !BattleScene.hasEffect21(cs) && cs.queue.size() <= 0) {
                        cs.setPhase(5);
                    } else {
                        cs.setPhase(6);
                    }
                }
                return;
            }
            // The scene waits a frame while the actor or any target has not started.
            if (target != null && !target.tryStart()) {
                return;
            }

            if (targets != null) {
                ItemMenu[] units = targets;
                for (int i = 0, t = units.length; i < t; i++) {
                    if (!units[i].tryStart()) {
                        return;
                    }
                }
            }
            // With no records left, defeated units get state 4 and the battle moves to phase 6.
            if (pending <= 0) {

                for (int i = cs.groups.length - 1; i >= 0; i--) {
                    Group g = cs.groups[i];
                    for (int j = g.members.size() - 1; j >= 0; j--) {
                        ItemMenu u = (ItemMenu) g.members.elementAt(j);
                        if (u.data.getStat(2) <= 0) {
                            u.actor.setState2((byte) 4);
                        }
                    }
                }
                cs.setPhase(6);
                return;
            }
            // Decodes the next record from the stream kept since onEnter.
            readAttack(input);
        } catch (Exception e) {
            MainMIDlet.reportError("战斗动作run:screen_index=" + cs.level, e, 11);
        }
    }

    @Override
    public final void dispose() {
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
