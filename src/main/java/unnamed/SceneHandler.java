/*
 * Hosts the in-game scene, a two-slot page array on the shared MainCanvas, and routes incoming
 * packets. Slot 0 holds the RoomScene created by onEnter, and slot 1 holds a BattleScene placed
 * there when a battle packet arrives. paint, update, handleKey and dispose forward to the page at
 * canvas.tabIndex, and setTarget moves between the slots with onLeave/onEnter/dispose calls.
 * readPacket unpacks batches, then routes each group/subtype pair to login, the player's
 * EquipScreen, chat popups, battle start, mount updates or the room page. Checked exceptions from
 * payload reads leave readPacket unchecked through rethrow.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

final class SceneHandler implements GameScreen {
    /**
     * Shared canvas whose pages, tabIndex, player and connection are read and replaced by every
     * method here, so this handler holds no scene state of its own.
     */
    private final MainCanvas canvas;

    SceneHandler(MainCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public final void paint(GraphicsBase g) {
        // Any exception from the page's paint is caught and only a string is built, so a failing
        // page never propagates out of the paint call.
        try {
            if (this.canvas.pages[this.canvas.tabIndex] != null) {
                this.canvas.pages[this.canvas.tabIndex].paint(g);
            }

        } catch (Exception e) {
            (new StringBuffer()).append("游戏中:").append(this.canvas.tabIndex).toString();
        }
    }

    @Override
    public final void writePacket(Packet2 packet) {
    }

    @Override
    public final void update() throws IOException {
        long now = System.currentTimeMillis();
        // tickCount is rebuilt each update from tickStamp plus the wall clock, so it follows the
        // system clock.
        MainCanvas.tickCount = MainCanvas.tickStamp + now;
        // When the clock reads earlier than baseTime the "new" action is dispatched with no
        // arguments before the page update still runs.
        if (now - MainCanvas.baseTime < 0L) {
            Screen.dispatchAction("new", (String[])null);
        }

        // Unlike paint there is no null check, so the page at tabIndex must exist whenever update
        // runs.
        this.canvas.pages[this.canvas.tabIndex].update();
    }

    @Override
    public final void setTarget(int index) {
        (new StringBuffer()).append("gameMain----- frameScene[body_screen_index]").append(this.canvas.pages[this.canvas.tabIndex]).append("__").append(this.canvas.tabIndex).append("_").append(index).toString();
        // The current page gets onLeave only when the target is slot 0, either from slot 1 or
        // re-entering slot 0; a move to slot 1 never calls onLeave on the room page.
        if (this.canvas.pages[this.canvas.tabIndex] != null && (this.canvas.tabIndex == 1 && index == 0 || this.canvas.tabIndex == 0 && index == 0)) {
            this.canvas.pages[this.canvas.tabIndex].onLeave();
            System.gc();
        }

        // Leaving slot 1 for slot 0 discards the battle page entirely, so a new BattleScene must
        // be stored in slot 1 before the next setTarget(1).
        if (this.canvas.tabIndex == 1 && index == 0) {
            this.canvas.pages[1] = null;
            System.gc();
        }

        // Going to slot 1, or re-selecting slot 0 from slot 0, enters the target page; from slot 1
        // to 0 the room page is not re-entered.
        if (index == 1 || this.canvas.tabIndex == 0 && index == 0) {
            this.canvas.tabIndex = index;
            (new StringBuffer()).append("frameScene[SCENE_BATTLE]=").append(this.canvas.pages[1]).append("_").append(index).toString();
            // No null check: for index 1, readPacket stores the BattleScene in pages[1] before
            // calling setTarget(1), otherwise this throws.
            this.canvas.pages[index].onEnter();
            (new StringBuffer()).append("frameScene[index]=").append(this.canvas.pages[index]).append("_").append(this.canvas.pages[1]).toString();
        }

        // Whenever it exists, the target page gets dispose after any onEnter above. For example,
        // onEnter's setTarget(0) runs onLeave, onEnter, then dispose on the room page in that
        // order.
        if (this.canvas.pages[index] != null) {
            this.canvas.pages[index].dispose();
        }

        // tabIndex is set last so paint, update and handleKey switch to the new page only after
        // the calls above have finished.
        this.canvas.tabIndex = index;
        (new StringBuffer()).append("gameMain----- frameScene[body_screen_index]").append(this.canvas.pages[this.canvas.tabIndex]).toString();
    }

    @Override
    public final boolean handleKey(int keyCode) throws IOException {
        (new StringBuffer()).append("frameScene[").append(this.canvas.tabIndex).append("]=").append(this.canvas.pages[this.canvas.tabIndex]).toString();
        // Key input goes only to the active page; a null page at tabIndex throws.
        return this.canvas.pages[this.canvas.tabIndex].handleKey(keyCode);
    }

    @Override
    public final void dispose() {
        (new StringBuffer()).append("body_screen_index = ").append(this.canvas.tabIndex).toString();
        // Only the active page is disposed; the other slot is left untouched.
        this.canvas.pages[this.canvas.tabIndex].dispose();
    }

    @Override
    public final void onLeave() {
        // After this, pages is null, so readPacket ignores every packet until onEnter rebuilds the
        // array.
        Config2.current = null;
        this.canvas.pages = null;
        this.canvas.tabIndex = 0;
    }

    @Override
    public final void onEnter() {
        // Resets shared menu and notice state before the pages are rebuilt.
        DepotMenu.getInstance().bonusTypes = null;
        MainCanvas.serverNote = "";
        this.canvas.tabIndex = 0;
        this.canvas.initChat();
        // The array must exist with the room page in slot 0 before setTarget(0), which calls
        // methods on pages[0].
        this.canvas.pages = new Scene2[2];
        this.canvas.pages[0] = new RoomScene();
        this.setTarget(0);
    }

    @Override
    public final void readPacket(Packet2 packet) {
        try {
            // Packets arriving while pages is null, i.e. between onLeave and onEnter, are dropped
            // silently.
            if (this.canvas.pages != null) {
                Packet message = (Packet)packet;
                byte group = message.group;
                byte subtype = message.subtype;
                DataInputStream in = message.payload.input;
                // Pairs (0,0) and (12,0) are containers: the payload is split with Packet.readAll.
                // Each inner packet inherits the container's handler and goes to canvas.onReceived
                // one at a time in payload order.
                if (group == 0 && subtype == 0 || group == 12 && subtype == 0) {
                    Packet[] packets = Packet.readAll(message.payload);
                    int count = packets.length;

                    for(int i = 0; i < count; ++i) {
                        packets[i].handler = message.handler;
                        this.canvas.onReceived(packets[i]);
                    }
                } else {
                    switch(group) {
                        case 1:
                            switch(subtype) {
                                case -101:
                                case 101: {
                                    // Payload is an int repeat count followed by a UTF string; the
                                    // same configured dispatcher is run repeat times, so a count
                                    // of zero or less runs nothing.
                                    int repeat = in.readInt();
                                    String url = in.readUTF();
                                    (new StringBuffer()).append("收到cmdurl：").append(url).toString();
                                    CommandDispatcher dispatcher = new CommandDispatcher();
                                    dispatcher.setListener(this.canvas);
                                    dispatcher.setSourceId(100);
                                    dispatcher.setMessage(url);

                                    for(int i = 0; i < repeat; ++i) {
                                        dispatcher.run();
                                    }
                                    break;
                                }
                                case -10:
                                    // The cast assumes slot 0 holds a RoomScene, as onEnter sets
                                    // it; when slot 0 is null the payload is left unread.
                                    if (this.canvas.pages[0] != null) {
                                        TaskWidget widget = new TaskWidget(in);
                                        ((RoomScene)this.canvas.pages[0]).addMessage(widget);
                                    }
                                    break;
                                case 102: {
                                    // cycleBlocked stays set from here until the group 2 subtype
                                    // 59 branch clears it.
                                    this.canvas.cycleBlocked = true;
                                    // The previous uid and sid are kept so they can be written at
                                    // the end of the outgoing packet.
                                    String oldUid = MainCanvas.gameUid;
                                    String oldSid = MainCanvas.gameSid;
                                    MainCanvas.gameUid = in.readUTF();
                                    MainCanvas.gameSid = in.readUTF();
                                    if (this.canvas.connection == null) {
                                        // A connection is created only if none exists, using the
                                        // type in flags[1][0] and the first host; an existing
                                        // connection keeps its address and only gets new header
                                        // data.
                                        this.canvas.connection = NetworkConnection.create(MainCanvas.flags[1][0]);
                                        (new StringBuffer()).append("更改逻辑连接  线ID ").append(this.canvas.tempTable[this.canvas.scrollPos][0]).append(" 用连接类型 ").append(MainCanvas.flags[1][0]).append(" 地址= ").append(MainMIDlet.hosts[0]).toString();
                                        this.canvas.connection.setAddress(MainMIDlet.hosts[0]);
                                        this.canvas.connection.setListener(this.canvas);
                                    }

                                    // The header is five bytes. uid and sid must be decimal
                                    // strings within the byte range, or Byte.parseByte throws a
                                    // NumberFormatException that leaves readPacket through the
                                    // catch below.
                                    this.canvas.connection.setData(new byte[]{MainMIDlet.protocolType, Byte.parseByte(MainCanvas.gameUid), Byte.parseByte(MainCanvas.gameSid), -1, -1});
                                    (new StringBuffer()).append("设置头数据:").append(MainMIDlet.protocolType).append("_").append(Byte.parseByte(MainCanvas.gameUid)).append("_").append(Byte.parseByte(MainCanvas.gameSid)).append("_-1_-1").toString();
                                    // Fields are copied from the incoming stream in the order they
                                    // arrive (int, UTF, int) and interleaved with local values.
                                    // The write order here fixes the layout of the outgoing
                                    // payload, so reads and writes must not be reordered.
                                    PacketBuffer buffer = new PacketBuffer();
                                    int userId = in.readInt();
                                    this.canvas.player.id = userId;
                                    buffer.output.writeInt(userId);
                                    buffer.output.writeUTF(in.readUTF());
                                    Packet.lastReceivedId = in.readInt();
                                    (new StringBuffer()).append("使用 SID =").append(Packet.lastReceivedId).toString();
                                    buffer.output.writeInt(Packet.lastReceivedId);
                                    buffer.output.writeUTF(MainMIDlet.buildUserTag());
                                    buffer.output.writeUTF(MainMIDlet.channel);
                                    buffer.output.writeUTF("1.6.8");
                                    buffer.output.writeUTF(MainCanvas.clientIp);
                                    buffer.output.writeUTF(MainCanvas.payNumber);
                                    buffer.output.writeUTF(MainCanvas.connectionNames[MainCanvas.flags[1][0]]);
                                    buffer.output.writeUTF(oldUid);
                                    buffer.output.writeUTF(oldSid);
                                    // Group 2 subtype 59 is the same pair handled further down in
                                    // this method, where the player's EquipScreen is rebuilt from
                                    // the payload.
                                    Packet2 login = new Packet((byte)2, (byte)59, MainCanvas.userType, buffer);
                                    login.handler = this;
                                    this.canvas.connection.enqueue(login);
                                    this.canvas.showWaiting();
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch(subtype) {
                                case 59:
                                    // The whole player object is replaced from the payload, then
                                    // the screen, menu and panel state are reset and cycleBlocked
                                    // is cleared.
                                    this.canvas.player = new EquipScreen(in);
                                    this.canvas.setScreen(3);
                                    DepotMenu.getInstance().reset();
                                    this.canvas.cycleBlocked = false;
                                    this.canvas.resetPanelState();
                                    break;
                                default:
                                    if (this.canvas.player != null) {
                                        this.canvas.player.readPacket(packet);
                                    }
                                    break;
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 14:
                        case 15:
                            // These groups belong entirely to the player object and are dropped
                            // while no player exists.
                            if (this.canvas.player != null) {
                                this.canvas.player.readPacket(packet);
                            }
                            break;
                        case 12:
                            switch(subtype) {
                                case -13:
                                    // Java evaluates arguments left to right, so the first readUTF
                                    // is the title and the second the text; the int selects the
                                    // message style.
                                    this.canvas.showMessage(0, 7, in.readUTF(), in.readUTF());
                                    break;
                                case -12: {
                                    String title = in.readUTF();
                                    String text = in.readUTF();
                                    this.canvas.showMessage(0, 5, title, text);
                                    break;
                                }
                                case -11:
                                    this.canvas.showMessage(0, 3, in.readUTF(), in.readUTF());
                                    break;
                                case -10:
                                    this.canvas.showMessage(0, 4, in.readUTF(), in.readUTF());
                                    break;
                                case -9:
                                    // The active page reads its part first. Any bytes it leaves
                                    // are the sender name and text, which are shown only when
                                    // present.
                                    this.canvas.pages[this.canvas.tabIndex].readPacket(packet);
                                    if (in.available() > 0) {
                                        MainCanvas.setLastSender(this.canvas, in.readUTF());
                                        MainCanvas.addName(MainCanvas.playerNames, MainCanvas.getLastSender(this.canvas));
                                        // Every sender shown here is also added to playerNames,
                                        // and the fixed suffix is appended to the name to form the
                                        // title.
                                        this.canvas.showMessage(0, 2, (new StringBuffer()).append(MainCanvas.getLastSender(this.canvas)).append("\u5bf9\u60a8").toString(), in.readUTF());
                                    }
                                    break;
                                case -8:
                                    this.canvas.showMessage(0, 1, in.readUTF(), in.readUTF());
                                    break;
                                case -7:
                                    this.canvas.showMessage(0, 0, in.readUTF(), in.readUTF());
                                    break;
                                case -2: {
                                    // The leading int is read and discarded only to advance the
                                    // stream to the text.
                                    in.readInt();
                                    String text = in.readUTF();
                                    int kind = in.readInt();
                                    (new StringBuffer()).append("\u6536\u5230\u7cfb\u7edf").append(kind == 1).append(text).toString();
                                    // Kind 0 uses style 6 and any other kind uses style 8, always
                                    // with a null title.
                                    this.canvas.showMessage(0, kind == 0 ? 6 : 8, null, text);
                                    break;
                                }
                                case 9: {
                                    // This branch reads message.args instead of the stream:
                                    // args[0] is the other player's name and args[1] the text, so
                                    // both must be non-null.
                                    Object[] params = message.args;
                                    this.canvas.showMessage(0, 2, (new StringBuffer()).append("\u60a8\u5bf9").append(params[0].toString()).toString(), params[1].toString());
                                    MainCanvas.addName(MainCanvas.playerNames, params[0].toString());
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 26:
                            switch(subtype) {
                                case -31:
                                case 31:
                                    RoomScene.readState(in);
                                    break;
                                case -3:
                                case -2:
                                case -1:
                                case 20:
                                case 21:
                                case 22: {
                                    // A new battle page is built for each start packet and keeps
                                    // the triggering message. It must be in pages[1] before
                                    // setTarget(1), whose onEnter uses it.
                                    BattleScene battle = new BattleScene();
                                    BattleScene.fastMode = false;
                                    battle.replyMessage = message;
                                    this.canvas.pages[1] = battle;
                                    (new StringBuffer()).append("frameScene[MainCanvas.SCENE_BATTLE] 111= ").append(this.canvas.pages[1]).toString();
                                    // The switch goes through the canvas's active sub-screen, not
                                    // through this object directly.
                                    this.canvas.subScreens[this.canvas.screenIndex].setTarget(1);
                                    RoomScene.battlePending = false;
                                    break;
                                }
                                case 25: {
                                    BattleScene battle = new BattleScene();
                                    battle.replyMessage = message;
                                    // The fast variant also reads battle data from the payload and
                                    // sets the static fastMode flag, which is shared by all
                                    // BattleScene instances.
                                    battle.selectedGroup = BattleData.read(in);
                                    this.canvas.pages[1] = battle;
                                    BattleScene.fastMode = true;
                                    this.canvas.subScreens[this.canvas.screenIndex].setTarget(1);
                                    break;
                                }
                                default:
                                    // Other battle subtypes go to the current battle page and are
                                    // dropped when no battle exists.
                                    if (this.canvas.pages[1] != null) {
                                        this.canvas.pages[1].readPacket(packet);
                                    }
                                    break;
                            }
                            break;
                        case 28:
                            switch(subtype) {
                                case -4:
                                case 4:
                                    // The two sections are read in order 1 then 2 before the horse
                                    // id, matching the payload layout.
                                    this.canvas.player.getPlayer().readSection(in, (byte)1);
                                    this.canvas.player.getPlayer().readSection(in, (byte)2);
                                    this.canvas.player.getPlayer().curHorseId = in.readInt();
                                    (new StringBuffer()).append(" playerCur.getCreature().curHorseID =").append(this.canvas.player.getPlayer().curHorseId).toString();
                                    this.canvas.player.getPlayer().attrId = this.canvas.player.getPlayer().getHorse(this.canvas.player.getPlayer().curHorseId).id;
                                    // Id -1 means no mount, so the player's base frame tables are
                                    // used. Otherwise the tables and speed level come from the
                                    // mount's attrId.
                                    if (this.canvas.player.getPlayer().curHorseId == -1) {
                                        this.canvas.player.actor.setFrames(EquipScreen.baseTable, EquipScreen.modelTable, this.canvas.player.getPlayer().bodyImages());
                                    } else {
                                        this.canvas.player.actor.speedLevel = this.canvas.player.getPlayer().attrId;
                                        this.canvas.player.actor.setFrames(ResManager.getPointTable(this.canvas.player.getPlayer().attrId), ResManager.getAnimTable(this.canvas.player.getPlayer().attrId), this.canvas.player.getPlayer().bodyImages());
                                    }

                                    this.canvas.player.actor.flags = EquipScreen.DEFAULT_FLAGS;
                                    this.canvas.player.actor.copyFrom(this.canvas.player.actor);
                                    break;
                                case -1:
                                case 1: {
                                    int horseId = in.readInt();
                                    (new StringBuffer()).append("ID = ").append(horseId).toString();

                                    // Only the first slot whose horse has the same id is replaced
                                    // with a Horse read from the stream, and the depot menu is
                                    // told about it.
                                    for(int i = 0; i < this.canvas.player.getPlayer().horses.length; ++i) {
                                        if (this.canvas.player.getPlayer().horses[i] != null && this.canvas.player.getPlayer().horses[i].id == horseId) {
                                            this.canvas.player.getPlayer().horses[i] = new Horse(horseId, in);
                                            DepotMenu.getInstance().onHorseSelected(this.canvas.player.getPlayer().horses[i]);
                                            DepotMenu.getInstance().onItemUpdate(this.canvas.player.getPlayer().horses[i]);
                                            break;
                                        }
                                    }

                                    this.canvas.player.getPlayer().readSection(in, (byte)1);
                                    this.canvas.player.getPlayer().readSection(in, (byte)2);
                                    break;
                                }
                                case 7: {
                                    int horseId = in.readInt();
                                    // A new horse goes into the first empty slot of the player's
                                    // depot.
                                    DepotMenu.addToFirstEmptySlot(this.canvas.player, new Horse(horseId, in));
                                    break;
                                }
                                case 10:
                                    // Sets the state of the horse with the given id; both ints
                                    // come from the payload in id, state order.
                                    this.canvas.player.getPlayer().getHorse(in.readInt()).state = in.readInt();
                                    break;
                                case 11:
                                    this.canvas.player.getPlayer().curHorseId = -1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Any group not listed above goes to the room page if it exists.
                            if (this.canvas.pages[0] != null) {
                                this.canvas.pages[0].readPacket(packet);
                            }
                            break;
                    }
                }
            }

        } catch (Throwable thrown) {
            // Catching Throwable also lets IOException from the stream reads leave this method,
            // whose signature declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions from a method that does not declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...), and the method
        // never returns.
        throw (T) thrown;
    }
}
