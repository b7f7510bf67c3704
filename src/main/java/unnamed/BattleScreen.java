/*
 * Runs the player's side of a battle turn through four modes: an action menu (auto, attack, skill,
 * item, escape), a skill list, an item list and a target picker, switched by setTarget. Once a
 * target is fixed, sendAction or sendAttack builds a group 26 packet. Before building it, they
 * record the chosen skill, item, slot and target index in BattleScene, so that auto mode and the
 * repeat key can replay the choice. The packet is then either sent on the connection or, in fast
 * mode, parked in battle.pendingMessage, and setStage(6) follows either way. update counts delay
 * down and, when it runs out, replays the recorded action or falls back to a plain attack.
 * handleKey treats key 0 as pointer input. paint draws both groups' stats, the round label, the
 * current mode's overlay and the remaining countdown.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;

final class BattleScreen implements GameScreen {
    /**
     * Action menu for mode 0. It is built from actionNames or cancelNames depending on
     * battle.paused, which this class uses as the auto-battle flag.
     */
    private ScrollList menu;
    /**
     * 0 is the action menu, 1 the skill list, 2 the item list and 3 the target picker; paint and
     * handleKey both switch on this value.
     */
    private int mode;
    /**
     * Group the target is taken from: 1 means battle.groups[1] and 0 means battle.groups[0].
     * onEnter sets it to -1, and it stays there until mode 3 or a replay sets it.
     */
    private int targetSide;
    /**
     * The pending choice for this turn. sendAction checks selectedSkill before selectedItem, and
     * setTarget(0) clears all three fields.
     */
    private Skill selectedSkill;
    private Prop selectedItem;
    private ItemSlot2 selectedSlot;
    /**
     * Target marker built in onEnter and painted only in mode 3.
     */
    private TileMap2 animation;
    /**
     * Counts 0 to 30 in update and then wraps; paint uses frame % 3 to pick the marker frame.
     */
    private int frame;
    private final BattleScene battle;

    /**
     * Menu labels in the order auto, attack, skill, item, escape. The menu's selectedIndex 0–4 in
     * handleKey follows this order.
     */
    private final String[] actionNames;

    /**
     * Same order as actionNames, except entry 0 reads "cancel auto". This menu is shown while auto
     * mode is on.
     */
    private final String[] cancelNames;

    BattleScreen(BattleScene game) {
        this.battle = game;
        this.actionNames = new String[]{"自动", "攻击", "技能", "道具", "逃跑"};
        this.cancelNames = new String[]{"解除自动", "攻击", "技能", "道具", "逃跑"};
        // 400 update calls before the turn acts by itself; paint shows this as 400 / 20 = 20.
        this.delay = 400;
        this.targetIndex = 0;
    }

    /**
     * Decremented once per update; when it reaches zero or below, update acts for the player. It
     * is set back to 40 in auto mode and to 400 otherwise.
     */
    private int delay;

    /**
     * Index into groups[targetSide].members. It is also copied to battle.level2 whenever an action
     * is sent, and a replay reads it back from there.
     */
    private int targetIndex;

    /**
     * Handles a shortcut key. MainCanvas.tokens[index] names the entry and tokens[index + 1] holds
     * its type: "1" means an item, "2" means a skill, and any other value does nothing. For
     * example, index 2 reads tokens 2 and 3. A choice that passes every check goes straight to the
     * target picker.
     */
    private void useItemOrSkill(int index) {
        ItemSlot2 slot;
        if (MainCanvas.tokens[index + 1].equals(String.valueOf(1))) {
            // The type value, which is always 1 here, is parsed and passed to findByName. A null
            // result means the player has none of that item left.
            slot = Scene2.engine.player.getPlayer().inventory.findByName(MainCanvas.tokens[index],
                    Integer.parseInt(MainCanvas.tokens[index + 1]), 0);
            if (slot == null) {
                Scene2.engine.showError("您这个道具已经使用完了!");
                return;
            }

            if (!Scene2.engine.player.getPlayer().canUseItem((Prop) slot.getItem())) {
                Scene2.engine.showError("您不能使用此道具");
                return;
            }

            // Only items whose kind2 is 0 can be used from a shortcut, even when canUseItem
            // accepts them.
            if (((Prop) slot.getItem()).kind2 != 0) {
                Scene2.engine.showError("您不能使用此道具");
                return;
            }

            this.selectedItem = (Prop) slot.getItem();
            this.selectedSlot = slot;
        } else {
            if (!MainCanvas.tokens[index + 1].equals(String.valueOf(2))) {
                return;
            }

            this.selectedSkill = Scene2.engine.player.getPlayer().getSkill(MainCanvas.tokens[index]);
            // canUseSkill is checked only when the skill exists; a skill the player lacks falls
            // through to the second error message.
            if (this.selectedSkill != null
                    && !Scene2.engine.player.getPlayer().canUseSkill(this.selectedSkill)) {
                Scene2.engine.showError("您现在不能使用此技能了！");
                this.selectedSkill = null;
                return;
            }

            if (this.selectedSkill == null) {
                Scene2.engine.showError("此角色无此技能");
                return;
            }
        }

        // setTarget(3) works out targetSide from whichever of selectedSkill or selectedItem is
        // set.
        this.setTarget(3);
    }

    /**
     * Keeps targetIndex on battle.groups[1] if that member's data.getCount(2) is above zero; an
     * index past the end is first replaced by 0. Otherwise it moves to the first member whose
     * getStat(2) is above zero, and if none qualifies, targetIndex is left as it was. Example:
     * with three members and targetIndex 5, start becomes 0; if member 0 has count 0 and member 1
     * has stat 4, targetIndex becomes 1. groups[1] must not be empty, because elementAt(start) is
     * read first.
     */
    private void pickAliveTarget() {
        int start;
        if (this.battle.groups[1].members.size() > this.targetIndex) {
            start = this.targetIndex;
        } else {
            start = 0;
        }

        if (((ItemMenu) this.battle.groups[1].members.elementAt(start)).data
                .getCount(2) <= 0) {
            for (int i = 0; i < this.battle.groups[1].members
                    .size(); ++i) {
                if (((ItemMenu) this.battle.groups[1].members
                        .elementAt(i)).data.getStat(2) > 0) {
                    this.targetIndex = i;
                    return;
                }
            }
        } else {
            this.targetIndex = start;
        }

    }

    /**
     * Sends a plain attack (subtype 6) on battle.groups[1] at targetIndex. It first stores the
     * current skill, item, slot and index in BattleScene just as sendAction does. The automatic
     * paths call pickAliveTarget before this.
     */
    private void sendAttack() {
        BattleScene.setResourceLoader(this.selectedSkill);
        BattleScene.setSoundManager(this.selectedItem);
        BattleScene.setInputHandler(this.selectedSlot);
        this.battle.level2 = this.targetIndex;

        try {
            PacketBuffer buffer = new PacketBuffer();
            // The only payload is the getLevel() value of the target member.
            buffer.output.writeInt(((ItemMenu) this.battle.groups[1].members.elementAt(this.targetIndex)).getLevel());
            Packet packet = new Packet((byte) 26, (byte) 6, BattleScene.getBattleState(this.battle).id, buffer);
            // In fast mode nothing is written to the connection. The packet waits in
            // pendingMessage, and PauseScreen.onEnter expands it with BattleData.createPackets.
            if (BattleScene.fastMode) {
                this.battle.pendingMessage = packet;
                this.battle.setStage(6);
            } else {
                // The battle scene is set as the packet's handler before sending.
                packet.handler = this.battle;
                Scene2.engine.connection.send(packet);
                this.battle.setStage(6);
            }
        } catch (Exception e) {
            // Every branch calls setStage last, so an exception from building the payload skips
            // the stage change.
            MainMIDlet.reportError("send_att:", e, 11);
        }
    }

    /**
     * Asks the player to confirm the escape. The dialog's OK and cancel commands are reported to
     * the battle scene, which is set as its listener.
     */
    private void confirmEscape() {
        TaskWidget dialog = new TaskWidget("确定要逃跑吗?");
        dialog.setOkCmd(1, "eBatt");
        dialog.setCancelCmd(24, "!back");
        dialog.setProp("listener", this.battle);
        MainCanvas.showDialog(dialog);
    }

    @Override
    public final void onLeave() {
    }

    /**
     * Builds the packet for the current choice. A skill sends subtype 7 with side, target and
     * skill id; an item sends subtype 8 with side, target and item id; otherwise a plain attack
     * sends subtype 6 with only a groups[1] target. The choice and targetIndex are recorded in
     * BattleScene first, before any check.
     */
    private void sendAction() throws IOException {
        Packet packet;
        BattleScene.setResourceLoader(this.selectedSkill);
        BattleScene.setSoundManager(this.selectedItem);
        BattleScene.setInputHandler(this.selectedSlot);
        this.battle.level2 = this.targetIndex;

        PacketBuffer buffer = new PacketBuffer();
        if (this.selectedSkill != null) {
            // Rejects a skill whose target mode differs from targetSide. The screen returns to the
            // menu and the countdown restarts at 40 in auto mode or 400 otherwise. The choice
            // recorded above stays in BattleScene.
            if (this.targetSide != this.selectedSkill.getTargetMode()) {
                this.setTarget(0);
                Scene2.engine.showError("技能选择敌友不一致，请重新选择");
                if (this.battle.paused) {
                    this.delay = 40;
                } else {
                    this.delay = 400;
                }

                return;
            }

            // Any side other than 1 is written and indexed as 0. For example, a target mode of 2
            // that matched targetSide sends 0 and picks the member from groups[0].
            if (this.targetSide != 1) {
                this.targetSide = 0;
            }

            buffer.output.writeInt(this.targetSide);
            buffer.output.writeInt(((ItemMenu) this.battle.groups[this.targetSide].members.elementAt(this.targetIndex)).getLevel());
            buffer.output.writeInt(this.selectedSkill.id);
            packet = new Packet((byte) 26, (byte) 7, BattleScene.getBattleState(this.battle).id, buffer);
        } else if (this.selectedItem != null) {
            buffer.output.writeInt(this.targetSide);
            buffer.output.writeInt(((ItemMenu) this.battle.groups[this.targetSide].members.elementAt(this.targetIndex)).getLevel());
            buffer.output.writeInt(this.selectedItem.id);
            packet = new Packet((byte) 26, (byte) 8, BattleScene.getBattleState(this.battle).id, buffer);
        } else {
            // A plain attack always targets battle.groups[1], whatever targetSide holds.
            buffer.output.writeInt(((ItemMenu) this.battle.groups[1].members.elementAt(this.targetIndex)).getLevel());
            packet = new Packet((byte) 26, (byte) 6, BattleScene.getBattleState(this.battle).id, buffer);
        }

        // Sent or parked the same way as in sendAttack.
        if (BattleScene.fastMode) {
            this.battle.pendingMessage = packet;
            this.battle.setStage(6);
        } else {
            packet.handler = this.battle;
            Scene2.engine.connection.send(packet);
            this.battle.setStage(6);
        }

    }

    /**
     * Switches mode. 0 clears the pending choice and leaves through dispose. 1 and 2 push screen
     * {1, 24} and open the battle state's skill list or item cursor. 3 opens the target picker.
     * Values outside 0–3 only change mode.
     */
    @Override
    public final void setTarget(int newMode) {
        switch (newMode) {
            default:
                break;
            case 0:
                this.selectedSkill = null;
                this.selectedItem = null;
                this.selectedSlot = null;
                this.dispose();
                break;
            case 1:
                Scene2.engine.pushScreen(new int[]{1, 24});
                BattleScene.getBattleState(this.battle).selectAttack();
                break;
            case 2:
                Scene2.engine.pushScreen(new int[]{1, 24});
                BattleScene.getBattleState(this.battle).setCursor(-2);
                break;
            case 3:
                Scene2.engine.pushScreen(new int[]{1, 24});
                // The target side comes from the skill's target mode; it is 0 for an item and 1
                // for a plain attack.
                if (this.selectedSkill != null) {
                    this.targetSide = this.selectedSkill.getTargetMode();
                } else if (this.selectedItem != null) {
                    this.targetSide = 0;
                } else {
                    this.targetSide = 1;
                }

                // mode has to be 3 before the self-sent key below, so that handleKey runs its mode
                // 3 branch, which commits through sendAction.
                this.mode = newMode;

                if (this.targetSide == 1) {
                    this.pickAliveTarget();
                    // With a single member in groups[1] there is nothing to choose, so the target
                    // is committed at once.
                    if (this.battle.groups[1].members
                            .size() == 1) {
                        this.handleKey(8192);
                    }
                    break;
                }

                // For groups[0], the default is the member whose id equals the battle state's id.
                // The loop has no break, so the last match wins; with no match, targetIndex keeps
                // its previous value.
                for (int i = 0; i < this.battle.groups[0].members
                        .size(); i++) {
                    if (((ItemMenu) this.battle.groups[0].members
                            .elementAt(i)).id == BattleScene.getBattleState(this.battle).id) {
                        this.targetIndex = i;
                    }
                }

                if (this.battle.groups[0].members
                        .size() == 1) {
                    this.handleKey(8192);
                }
                break;
        }

        // An unhandled value still becomes the mode; handleKey then ignores all keys and paint
        // draws no overlay.
        this.mode = newMode;
    }

    /**
     * In auto mode the round label shows sceneIndex, the auto rounds still left; otherwise it
     * shows BattleScene.getTurn.
     */
    @Override
    public final void paint(GraphicsBase g) {
        String title;
        if (this.battle.paused) {
            title = BattleScene.sceneIndex + "回合";
            MainMIDlet.drawOutlinedText(g, title, 120, 30, 1 | 16, 9045243, 15857915);
        } else {
            title = BattleScene.getTurn(battle) + "回合";
            MainMIDlet.drawOutlinedText(g, title, 120, 30, 1 | 16, 9045243, 15857915);
        }

        // Groups and members are drawn from last to first. Each drawStats call follows its own
        // setLayer. drawStats gets 2 for group 0 and 3 for group 1; any further group draws
        // nothing.
        for (int groupIndex = this.battle.groups.length - 1; groupIndex >= 0; --groupIndex) {
            for (int memberIndex = this.battle.groups[groupIndex].members.size() - 1; memberIndex >= 0; --memberIndex) {
                ItemMenu menuItem = ((ItemMenu) this.battle.groups[groupIndex].members.elementAt(memberIndex));
                g.setLayer(16711680);
                if (groupIndex == 0) {
                    menuItem.drawStats(g, 2);
                } else if (groupIndex == 1) {
                    menuItem.drawStats(g, 3);
                }
            }
        }

        BattleScene.getBattleState(this.battle).drawBattleInfo(g);
        // Mode overlay: mode 0 paints the menu, mode 1 leaves drawing to the battle state's
        // drawActions, mode 2 shows the item title, and mode 3 paints the marker.
        switch (this.mode) {
            case 0:
                this.menu.paint(g);
                break;
            case 1:
                BattleScene.getBattleState(this.battle).drawActions(g);
                break;
            case 2:
                BattleScene.getBattleState(this.battle).drawTitle(g, "选择道具");
                break;
            case 3:
                // The row at targetIndex in gridCounts (for groups[1]) or gridValues (for the
                // other side) supplies the two values passed to animation.paint after the frame.
                if (this.targetSide == 1) {
                    this.animation.paint(g, this.frame % 3, BattleScene.gridCounts[this.targetIndex][0],
                            BattleScene.gridCounts[this.targetIndex][1]);
                } else {
                    this.animation.paint(g, this.frame % 3, BattleScene.gridValues[this.targetIndex][0],
                            BattleScene.gridValues[this.targetIndex][1]);
                }
        }

        // The countdown uses integer division by 20, so delay 400 shows 20, 39 shows 1 and 19
        // shows 0.
        MainMIDlet.drawOutlinedText(g, "" + this.delay / 20, 120, 10, 1 | 16, 16650306, 15857915);
    }

    @Override
    public final void writePacket(Packet2 packet) {
    }

    @Override
    public final void onEnter() {
        // A sceneIndex above zero, left over from earlier rounds, turns auto mode back on for this
        // turn, which brings the 40-step countdown and the cancel-auto menu.
        if (BattleScene.sceneIndex > 0) {
            this.battle.paused = true;
        }

        if (this.battle.paused) {
            this.delay = 40;
            this.menu = new ScrollList(this.cancelNames);
        } else {
            this.menu = new ScrollList(this.actionNames);
        }

        this.targetSide = -1;
        // Marker built from battleImages[3]; it is only painted once mode is 3.
        this.animation = new TileMap2(ResManager.battleImages[3], 3);
        this.animation.anchor = 33;
    }

    @Override
    public final void readPacket(Packet2 packet) {
    }

    /**
     * Dispatches on mode and returns true on every path. Any exception is reported together with
     * the mode and key code instead of propagating. Key 0 stands for pointer input: mode 0 passes
     * it to the menu, and mode 3 reads MainCanvas.pointerX and pointerY.
     */
    @Override
    public final boolean handleKey(int key) {
        try {
            int index = 0;
            switch (this.mode) {
                case 0:
                    if (key == 0) {
                        this.menu.handleKey(key);
                    } else {
                        switch (key) {
                            case 256:
                            case 8192:
                            case 8388608:
                                // These three codes commit a selection in every mode; in mode 0
                                // the selected menu entry decides what happens.
                                switch (this.menu.selectedIndex) {
                                    case 0:
                                        // Entry 0 toggles auto mode. Turning it off clears
                                        // sceneIndex, restores the normal menu and the 400-step
                                        // countdown, and disposes the screen; exceptions from
                                        // dispose are ignored.
                                        if (this.battle.paused) {
                                            if (this.battle.paused) {
                                                this.battle.paused = false;
                                                BattleScene.sceneIndex = 0;
                                                this.menu = new ScrollList(this.actionNames);
                                                this.delay = 400;

                                                try {
                                                    this.dispose();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        } else {
                                            // Turning auto on stores 20 rounds in sceneIndex and
                                            // acts at once, making the same choice as update. If
                                            // the stored skill can no longer be used, or the
                                            // stored item's slot count is zero or below, it falls
                                            // back to a plain attack. A stored target of -1 sends
                                            // subtype 9 with the player id and an empty payload.
                                            // Otherwise the stored skill, item or attack is
                                            // replayed on the stored target.
                                            this.battle.paused = true;
                                            BattleScene.sceneIndex = 20;

                                            if (BattleScene.getResourceLoader() != null && !BattleScene.getBattleState(this.battle)
                                                    .getPlayer().canUseSkill(BattleScene.getResourceLoader())) {
                                                this.pickAliveTarget();
                                                this.sendAttack();
                                            } else if (BattleScene.getSoundManager() != null && BattleScene.getBattleState(this.battle)
                                                    .getPlayer().inventory.countItem(BattleScene.getInputHandler()) <= 0) {
                                                this.pickAliveTarget();
                                                this.sendAttack();
                                            } else if (this.battle.level2 == -1) {
                                                Packet packet = new Packet((byte) 26, (byte) 9, Scene2.engine.player.id,
                                                        new PacketBuffer());
                                                if (BattleScene.fastMode) {
                                                    this.battle.pendingMessage = packet;
                                                    this.battle.setStage(6);
                                                } else {
                                                    packet.handler = this.battle;
                                                    Scene2.engine.connection.send(packet);
                                                    this.battle.setStage(6);
                                                }
                                            } else {
                                                this.targetIndex = this.battle.level2;
                                                this.selectedSkill = BattleScene.getResourceLoader();
                                                this.selectedItem = BattleScene.getSoundManager();
                                                this.selectedSlot = BattleScene.getInputHandler();
                                                if (this.selectedSkill != null) {
                                                    this.targetSide = this.selectedSkill.getTargetMode();
                                                } else if (this.selectedItem != null) {
                                                    this.targetSide = 0;
                                                } else {
                                                    this.targetSide = 1;
                                                }

                                                if (this.targetSide == 1) {
                                                    this.pickAliveTarget();
                                                }

                                                this.sendAction();
                                                break;
                                            }
                                        }
                                        break;
                                    // Entry 1 opens the target picker for a plain attack; entries
                                    // 2 and 3 open the skill and item lists; entry 4 asks to
                                    // confirm the escape.
                                    case 1:
                                        this.setTarget(3);
                                        break;
                                    case 2:
                                        this.setTarget(1);
                                        break;
                                    case 3:
                                        this.setTarget(2);
                                        break;
                                    case 4:
                                        this.confirmEscape();
                                        break;
                                    default:
                                        return true;
                                }

                                return true;
                            // Repeat key: replays the recorded action without waiting, and is
                            // ignored in round 1. Unlike auto, an unusable skill or a used-up item
                            // only shows an error here rather than attacking. A stored target of
                            // -1 opens the escape dialog.
                            case 16384:
                                if (BattleScene.getTurn(battle) == 1) {
                                    return true;
                                }

                                if (BattleScene.getResourceLoader() != null && !BattleScene.getBattleState(this.battle)
                                        .getPlayer().canUseSkill(BattleScene.getResourceLoader())) {
                                    Scene2.engine.showError("您现在不能使用此技能");
                                } else if (BattleScene.getSoundManager() != null && BattleScene.getBattleState(this.battle)
                                        .getPlayer().inventory.countItem(BattleScene.getInputHandler()) <= 0) {
                                    Scene2.engine.showError("您包裹中已经没有此道具");
                                } else if (this.battle.level2 == -1) {
                                    this.confirmEscape();
                                } else {
                                    this.targetIndex = this.battle.level2;
                                    this.selectedSkill = BattleScene.getResourceLoader();
                                    this.selectedItem = BattleScene.getSoundManager();
                                    this.selectedSlot = BattleScene.getInputHandler();
                                    if (this.selectedSkill != null) {
                                        this.targetSide = this.selectedSkill.getTargetMode();
                                    } else if (this.selectedItem != null) {
                                        this.targetSide = 0;
                                    } else {
                                        this.targetSide = 1;
                                    }
                                    if (this.targetSide == 1) {
                                        this.pickAliveTarget();
                                    }
                                    this.sendAction();
                                }
                                return true;
                            // These two codes are swallowed, so the menu never receives them.
                            case 65536:
                            case 131072:
                                return true;
                            // The four shortcut keys read the token pairs starting at 0, 2, 4 and
                            // 6 in MainCanvas.tokens.
                            case 524288:
                                this.useItemOrSkill(0);
                                return true;
                            case 2097152:
                                this.useItemOrSkill(2);
                                return true;
                            case 33554432:
                                this.useItemOrSkill(4);
                                return true;
                            case 134217728:
                                this.useItemOrSkill(6);
                                return true;
                            default:
                                this.menu.handleKey(key);
                                return true;
                        }
                    }
                    break;
                case 1:
                    switch (key) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // In the skill list, the battle state's current skill must pass
                            // canUseSkill before the target picker opens. With no skill selected,
                            // the screen returns to the menu.
                            if (BattleScene.getBattleState(this.battle).getSelectedSkill() != null) {
                                Skill skill = BattleScene.getBattleState(this.battle).getSelectedSkill();
                                if (!BattleScene.getBattleState(this.battle).getPlayer().canUseSkill(skill)) {
                                    Scene2.engine.showError("您现在不能使用此技能");
                                    return true;
                                }

                                this.selectedSkill = skill;
                                this.setTarget(3);
                            } else {
                                this.setTarget(0);
                            }
                            break;
                        case 16384:
                            this.setTarget(0);
                            break;
                        case 524288:
                        case 2097152:
                        case 33554432:
                        case 134217728:
                            // Shortcut keys show a hint with the selected skill's name and type 2.
                            MainMIDlet.gameEngine
                                    .showHint(key,
                                            BattleScene.getBattleState(this.battle).getSelectedSkill().name,
                                            2);
                            break;
                        default:
                            // Any other key is handled by the battle state's skill list.
                            BattleScene.getBattleState(this.battle).handleSkillKey(key);
                    }
                    break;
                case 2:
                    switch (key) {
                        case 256:
                        case 8192:
                        case 8388608:
                            // Both the item and its slot are kept, so that the slot is recorded
                            // along with the action when it is sent.
                            if (BattleScene.getBattleState(this.battle).getSelectedItemSlot() != null) {
                                Prop item = (Prop) BattleScene.getBattleState(this.battle)
                                        .getSelectedItemSlot().getItem();
                                if (BattleScene.getBattleState(this.battle).getPlayer().canUseItem(item)) {
                                    this.selectedItem = item;
                                    this.selectedSlot = BattleScene.getBattleState(this.battle)
                                            .getSelectedItemSlot();
                                    this.setTarget(3);
                                } else {
                                    Scene2.engine.showError("您现在不能使用此道具");
                                }
                            } else {
                                this.setTarget(0);
                            }
                            break;
                        case 16384:
                            this.setTarget(0);
                            break;
                        case 524288:
                        case 2097152:
                        case 33554432:
                        case 134217728:
                            // An item hint, of type 1, is shown only for a slot that
                            // TradeScreen.isStacked rejects.
                            if (!TradeScreen
                                    .isStacked(BattleScene.getBattleState(this.battle).getSelectedItemSlot())) {
                                MainMIDlet.gameEngine
                                        .showHint(key,
                                                BattleScene.getBattleState(this.battle).getSelectedItemSlot()
                                                        .getItem().name,
                                                1);
                            }
                            break;
                        default:
                            BattleScene.getBattleState(this.battle).handleItemKey(key);
                    }
                    break;
                case 3:
                    if (key != 0) {
                        switch (key) {
                            // Steps back to an earlier target. On groups[1], members whose
                            // getCount(2) is zero or below are skipped, and if none remains before
                            // the current one, the index stays put. Example: from 3, with member 2
                            // at count 0 and member 1 at count 4, it moves to 1. On groups[0] it
                            // simply decrements, down to 0.
                            case 1048576:
                            case 2:
                                if (this.targetSide == 1) {
                                    if (this.targetIndex > 0) {
                                        for (index = this.targetIndex - 1; ((ItemMenu) this.battle.groups[1].members
                                                .elementAt(index)).data
                                                .getCount(2) <= 0; ) {
                                            --index;
                                            if (index < 0) {
                                                return true;
                                            }
                                        }

                                        this.targetIndex = index;
                                    }
                                } else if (this.targetSide == 0 && this.targetIndex > 0) {
                                    --this.targetIndex;
                                }
                                break;
                            // Steps forward, mirroring the backward step: on groups[1] it skips
                            // members with a count of zero or below and stays put if none remains;
                            // on groups[0] it stops at the last index.
                            case 67108864:
                            case 64:
                                if (this.targetSide == 1 && this.targetIndex < this.battle.groups[1].members
                                        .size() - 1) {
                                    int next = this.targetIndex + 1;
                                    while (((ItemMenu) this.battle.groups[1].members
                                            .elementAt(next)).data
                                            .getCount(2) <= 0) {
                                        ++next;
                                        if (next >= this.battle.groups[1].members
                                                .size()) {
                                            return true;
                                        }
                                    }

                                    this.targetIndex = next;
                                } else if (this.targetSide == 0 && this.targetIndex < this.battle.groups[0].members
                                        .size() - 1) {
                                    ++this.targetIndex;
                                }
                                break;
                            case 256:
                            case 8192:
                            case 8388608:
                                // Commits the current target.
                                this.sendAction();
                                break;
                            // Back returns to the list the choice came from: the item list if an
                            // item is selected, else the skill list if a skill is selected, else
                            // the menu.
                            case 16384:
                                if (this.selectedItem != null) {
                                    this.setTarget(2);
                                } else if (this.selectedSkill != null) {
                                    this.setTarget(1);
                                } else {
                                    this.setTarget(0);
                                }
                                break;
                            case 16777216:
                            case 32:
                                // Moves 4 back in groups[1], matching the four-per-row cells of
                                // the pointer code below, but only when that member's getCount(2)
                                // is above zero. The groups[0] side ignores this key.
                                if (this.targetSide == 1 && this.targetIndex - 4 >= 0 && (
                                        ((ItemMenu) this.battle.groups[1].members
                                        .elementAt(this.targetIndex - 4)).data
                                                .getCount(2) > 0
                                )) {
                                    this.targetIndex -= 4;
                                }
                                break;
                            case 4194304:
                            case 4:
                                // Moves 4 forward under the same rule, provided the index stays
                                // inside groups[1].
                                if (this.targetSide == 1 && this.targetIndex + 4 < this.battle.groups[1].members
                                        .size() && (
                                        ((ItemMenu) this.battle.groups[1].members
                                        .elementAt(this.targetIndex + 4)).data
                                                .getCount(2) > 0
                                )) {
                                    this.targetIndex += 4;
                                }
                        }
                    } else if (MainCanvas.pointerX >= 55 && MainCanvas.pointerX <= 275) {
                        int cell;
                        if (this.targetSide == 1) {
                            if (MainCanvas.pointerY >= 125 && MainCanvas.pointerY <= 225) {
                                // The cell number is the 55-pixel column plus 4 for each 50-pixel
                                // row, counted upward from y 225. Example: x 120 and y 160 give 65
                                // / 55 = 1 and 65 / 50 = 1, so the cell is 1 + 4 = 5. The tapped
                                // member is the index i whose stepSizes[i] equals that cell.
                                cell = (MainCanvas.pointerX - 55) / 55
                                        + ((225 - MainCanvas.pointerY) / 50 << 2);

                                index = -1;
                                for (int i = 0; i < BattleScene.stepSizes.length; ++i) {
                                    if (cell == BattleScene.stepSizes[i]) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (index >= 0 && index < BattleScene.stepSizes.length) {
                                    if ((
                                            ((ItemMenu) this.battle.groups[1].members
                                            .elementAt(index)).data
                                                    .getCount(2) > 0
                                    )) {
                                        // Tapping the current target commits it; tapping another
                                        // member that has a count above zero only moves the
                                        // marker.
                                        if (index == this.targetIndex) {
                                            this.handleKey(8192);
                                        } else {
                                            this.targetIndex = index;
                                        }
                                    }
                                }
                            }
                        } else if (this.targetSide == 0 && MainCanvas.pointerY >= 5 && MainCanvas.pointerY <= 55) {
                            // The groups[0] side is a single row between y 5 and 55, looked up
                            // through stepOffsets, and no count check applies to it.
                            cell = (MainCanvas.pointerX - 55) / 55;

                            index = -1;
                            for (int i = 0; i < BattleScene.stepOffsets.length; ++i) {
                                if (cell == BattleScene.stepOffsets[i]) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index >= 0) {
                                if (this.targetIndex == index) {
                                    this.handleKey(8192);
                                } else {
                                    this.targetIndex = index;
                                }
                            }
                        }
                    }
                    break;
                default:
                    return true;
            }
        } catch (Exception e) {
            MainMIDlet.reportError("Battle_key:screen_index=" + this.mode + "keycode=" + key, e, 11);
        }

        return true;
    }

    /**
     * Decrements delay on every call. At zero or below, each call uses up one auto round from
     * sceneIndex while auto mode is on, and reaching 0 turns auto off. It then acts with the same
     * choice as the auto toggle in handleKey. delay is not reset here.
     */
    @Override
    public final void update() throws IOException {
        --this.delay;
        if (this.delay <= 0) {
            if (this.battle.paused && BattleScene.sceneIndex > 0) {
                --BattleScene.sceneIndex;

                if (BattleScene.sceneIndex == 0) {
                    this.battle.paused = false;
                }
            }

            if (BattleScene.getResourceLoader() != null && !BattleScene.getBattleState(this.battle)
                    .getPlayer().canUseSkill(BattleScene.getResourceLoader())) {
                this.pickAliveTarget();
                this.sendAttack();
            } else if (BattleScene.getSoundManager() != null && BattleScene.getBattleState(this.battle)
                    .getPlayer().inventory.countItem(BattleScene.getInputHandler()) <= 0) {
                this.pickAliveTarget();
                this.sendAttack();
            } else if (this.battle.level2 == -1) {
                Packet packet = new Packet((byte) 26, (byte) 9, Scene2.engine.player.id,
                        new PacketBuffer());
                if (BattleScene.fastMode) {
                    this.battle.pendingMessage = packet;
                    this.battle.setStage(6);
                } else {
                    packet.handler = this.battle;
                    Scene2.engine.connection.send(packet);
                    this.battle.setStage(6);
                }
            } else {
                this.targetIndex = this.battle.level2;
                this.selectedSkill = BattleScene.getResourceLoader();
                this.selectedItem = BattleScene.getSoundManager();
                this.selectedSlot = BattleScene.getInputHandler();
                if (this.selectedSkill != null) {
                    this.targetSide = this.selectedSkill.getTargetMode();
                } else if (this.selectedItem != null) {
                    this.targetSide = 0;
                } else {
                    this.targetSide = 1;
                }

                if (this.targetSide == 1) {
                    this.pickAliveTarget();
                }

                this.sendAction();
            }
        }

        // frame takes 31 values, 0 to 30; both 30 and the 0 that follows map to marker frame 0.
        if (this.frame < 30) {
            ++this.frame;
        } else {
            this.frame = 0;
        }

    }

    /**
     * Leaves through pushScreen with {1, 27} after round 1 and {1} in round 1. Both setTarget(0)
     * and switching auto off go through this method.
     */
    @Override
    public final void dispose() {
        if (BattleScene.getTurn(battle) > 1) {
            Scene2.engine.pushScreen(new int[]{1, 27});
        } else {
            Scene2.engine.pushScreen(new int[]{1});
        }
    }
}
