/*
 * Ends a battle and reports its outcome. In fastMode, onEnter clears the player's modifiers,
 * releases battle resources, sets the current sub-screen's target to 0 and replays
 * MainCanvas.pendingEvents. Otherwise it reads the result packet: winner id, summary, rewards
 * merged into the player's inventory, the new money value and task condition values. From these it
 * builds a report, then replays pending events, shows the report and any defeat notice, checks
 * tasks for completion, and releases resources last. onEnter and onLeave are the only methods with
 * a body.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;

final class BattleResultScene implements GameScreen {

    private final BattleScene cs;

    BattleResultScene(BattleScene c) {
        super();
        cs = c;
    }

    /**
     * Drops battle images, sprite data and the packet queue so they can be released; onEnter calls
     * it again once the result has been handled.
     */
    @Override
    public final void onLeave() {
        ResManager.battleImages = null;
        BattleScene.numberFonts = null;
        BattleScene.spriteSheet = null;
        cs.queue = null;
        cs.groups = null;
        BattleScene.digitFrames = null;
    }

    @Override
    public final void setTarget(int i) {
    }

    @Override
    public final void paint(GraphicsBase g) {
    }

    @Override
    public final void writePacket(Packet2 p) {
    }

    @Override
    public final void onEnter() {
        if (BattleScene.fastMode) {
            try {
                // Player modifiers are cleared before onLeave drops the battle resources.
                BattleScene.getBattleState(cs).getPlayer().modifiers = null;

                onLeave();

                TileMap.drawAllTiles = true;
                Scene2.engine.subScreens[Scene2.engine.screenIndex].setTarget(0);
                // With no queued events, the rest of this branch is skipped.
                if (MainCanvas.pendingEvents.size() <= 0) {
                    return;
                }
                String amt = "单机战斗大小:::" + MainCanvas.pendingEvents.size();
                for (int i = 0; i < MainCanvas.pendingEvents.size(); i++) {
                    try {
                        Packet2 _p = (Packet2) MainCanvas.pendingEvents.elementAt(i);
                        Scene2.engine.readPacket(_p);
                        // The element is removed and i steps back so the next entry is not
                        // skipped; an entry that throws is left in the list.
                        MainCanvas.pendingEvents.removeElementAt(i--);
                    } catch (Exception e) {
                    }
                }

            } catch (Exception ce) {
                MainMIDlet.reportError("单机战斗结束", ce, 11);
            }
        } else {
            int n = 1;
            StringBuffer sArray = null;
            try {
                // Only the head packet is read; any other queued packets are discarded.
                Packet p = (Packet) cs.queue.elementAt(0);
                cs.queue.removeAllElements();

                DataInputStream dis = p.payload.input;
                int r1 = dis.readInt();
                // n is 1 when the winner id read equals the tracker's id. On a loss, frameCount 0
                // selects the defeat text and any other value the escape text; AttackScene sets
                // that frameCount on escape records.
                n = BattleScene.getBattleState(cs).tracker.getId() == r1 ? 1 : 0;
                sArray = new StringBuffer("");
                if (n != 0) {
                    sArray.append("战斗胜利\n");
                } else if (cs.frameCount == 0) {
                    sArray.append("战斗失败\n");
                } else {
                    sArray.append("逃跑成功\n");
                }
                sArray.append(Scene2.engine.player.readSummary(dis));
                // Rewards are read from the same stream, listed in the report, and only then
                // merged into the player's inventory.
                ItemBag bank = new ItemBag(dis);

                if (bank.money > 0) {
                    sArray.append("金钱:  " + bank.money + "\n");
                }

                for (int i = 0; i < bank.equipments.size(); i++) {
                    // Each equipment name is wrapped in RichText tag 3, with a colour code chosen
                    // by the equipment's stat 3.
                    sArray.append("装备:  ").append(RichText.openTags[3]).append(GameConstants.colorHexCodes[((Equipment) ((ItemSlot2) bank.equipments.elementAt(i)).getItem()).getStat(3)]).append(((ItemSlot2) bank.equipments.elementAt(i)).getItem().name).append(RichText.closeTags[3]).append("\n");
                }
                for (int i = 0; i < bank.props.size(); i++) {
                    ItemSlot2 bi = (ItemSlot2) bank.props.elementAt(i);
                    // Props of type 3 are listed under a different label from other props.
                    if (((Prop) bi.getItem()).type == 3) {
                        sArray.append("任务物品:" + bi.getItem().name + "X" + bi.count + "\n");
                    } else {
                        sArray.append("道具:" + bi.getItem().name + "X" + bi.count + "\n");
                    }
                }
                for (int i = 0; i < bank.skills.size(); i++) {
                    sArray.append("技能:" + ((ItemSlot2) bank.skills.elementAt(i)).getItem().name + "\n");
                }
                ItemBag.addAll(Scene2.engine.player.getPlayer().inventory, bank);

                // The stream carries the new money total, and the report shows its difference from
                // the current money. For example, 120 against 100 reports 20 gained, 90 reports 10
                // lost, and equal values add nothing. The total then replaces the current money.
                int lostMoney = dis.readInt();

                if ((lostMoney - BattleScene.getBattleState(cs).getPlayer().money) > 0) {
                    sArray.append("获得怪物魂魄" + (lostMoney - BattleScene.getBattleState(cs).getPlayer().money) + "");
                } else if ((lostMoney - BattleScene.getBattleState(cs).getPlayer().money) < 0) {
                    sArray.append("失去怪物魂魄" + (-(lostMoney - BattleScene.getBattleState(cs).getPlayer().money)) + "");
                }
                BattleScene.getBattleState(cs).getPlayer().money = lostMoney;
                BattleScene.getBattleState(cs).getPlayer().modifiers = null;
                // Task updates come as a count, then for each task a code and name/value pairs. A
                // value goes into the price of a matching condition. Pairs for an unknown task or
                // condition are still read, which keeps the stream aligned.
                for (int _targetCounts = dis.readInt(); --_targetCounts >= 0;) {
                    int _code = dis.readInt();
                    Task pt = BattleScene.getBattleState(cs).getPlayer().getTask(_code);
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        String _tar = dis.readUTF();
                        int value = dis.readInt();
                        if (pt != null && pt.findCondition(_tar) != null) {
                            pt.findCondition(_tar).price = value;
                        }
                    }
                }

            } catch (Exception e) {
                MainMIDlet.reportError("SB finish1:issingle=" + BattleScene.fastMode, e, 11);

            }
            try {

                TileMap.drawAllTiles = true;
                Scene2.engine.subScreens[Scene2.engine.screenIndex].setTarget(0);
                // Unlike the fastMode branch, replayed events are not removed from the list here.
                if (MainCanvas.pendingEvents.size() > 0) {

                    String amt = "联网战斗大小:::" + MainCanvas.pendingEvents.size();
                    for (int i = 0; i < MainCanvas.pendingEvents.size(); i++) {
                        try {
                            Packet2 _p = (Packet2) MainCanvas.pendingEvents.elementAt(i);
                            Scene2.engine.readPacket(_p);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                MainMIDlet.reportError("SB finish2:issingle=" + BattleScene.fastMode, e, 11);
            }
            // If reading the result failed before sArray was created, there is nothing to report.
            if (sArray != null && !sArray.toString().equals("")) {
                // The report appears as a dialog only when flags[0][1] is 1; it is always added as
                // a chat message.
                if (MainCanvas.flags[0][1] == 1) {
                    Scene2.engine.showError(sArray.toString());
                }
                Scene2.engine.addChatMessage(1, 4, null, sArray.toString());
            }
            // A defeat notice appears only for a loss that was not an escape. It names the player
            // of groups[1], and its wording depends on whether zoneType is 1.
            if (n == 0 && cs.frameCount == 0) {
                if (Scene2.engine.pages[0].zoneType == 1) {
                    Scene2.engine.showError("您被" + cs.groups[1].getPlayer().name + "打败了!");
                } else {
                    Scene2.engine.showError("您被" + cs.groups[1].getPlayer().name + "杀死了!");
                }
            }

            int task_num = Scene2.engine.player.getPlayer().items.size();
            for (int i = 0; i < task_num; i++) {
                Task pt = (Task) Scene2.engine.player.getPlayer().items.elementAt(i);
                // A notice is shown for each task not already at status 2 whose updateStatus now
                // returns 2.
                if (pt.status != 2 && pt.updateStatus() == 2) //未完成 检测是否能完成
                {
                    Scene2.engine.showError(RichText.openTags[3] + "ff0000" + pt.title + RichText.closeTags[3] + " \n任务目标数已经达到，任务完成");
                }
            }
            try {
                // This call comes last because the defeat notice above still reads cs.groups,
                // which onLeave clears.
                onLeave();
            } catch (Exception e) {
                MainMIDlet.reportError("SB finish3:issingle=" + BattleScene.fastMode, e, 11);
            }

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
    public final void dispose() {
    }

    @Override
    public final void update() {
    }
}
