/*
 * Logs in, fetches the list of zones, lets the user pick a zone and then one of its lines, and
 * points a game connection at that line. onEnter picks the first request or view from
 * MainCanvas.platformType. readPacket parses the group-1 replies into a zone ScrollList or a line
 * table, and writePacket follows other branches for the same subtypes, keyed on cmd. paint and
 * handleKey check the views in a fixed order: the panel from the login reply, the line box
 * (flagged through MainCanvas.isRoleFormDirty), the zone list, then an empty state. Zone and line
 * data live partly in static MainCanvas fields (sessionToken, gameUid, gameSid) and partly in the
 * shared canvas's tempCache and tempTable, so a zone must be chosen before its lines can be shown.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

final class ZoneSelectHandler implements GameScreen {

    /**
     * Zone picker. It is non-null only while the zone list is the active view, and it is set to
     * null once a zone request is sent or the line box takes over.
     */
    private ScrollList zoneList;

    /**
     * Panel parsed from the login reply. While it is non-null it is drawn instead of the other
     * views and takes keys before the line box and the zone list.
     */
    private TaskWidget subPanel;

    private final MainCanvas screen;

    /**
     * Page index of subPanel's body during drag scrolling, kept between 0 and the page count minus
     * one.
     */
    private int scrollIndex;

    ZoneSelectHandler(MainCanvas mainCanvas) {
        this.screen = mainCanvas;
    }

    /**
     * Static accessor so ZoneSelectAction can reach the shared canvas.
     */
    static MainCanvas getScreen(ZoneSelectHandler handler) {
        return handler.screen;
    }

    /**
     * Sends the line request for the zone selected in zoneList, unless that zone has the one
     * reserved name; in that case nothing is sent and zoneList stays. Column 0 holds the zone id
     * as text and column 1 its name, as laid out by buildZoneList.
     */
    static void connectToZone(ZoneSelectHandler handler, String[][] zones) throws IOException {
        if (!zones[handler.zoneList.selectedIndex][1].equals("GM手动刷新区")) {
            // gameUid keeps the zone id, and connectToLine later sends it as a single byte in the
            // connection data.
            MainCanvas.gameUid = zones[handler.zoneList.selectedIndex][0];
            String zoneId = MainCanvas.gameUid;
            // Payload order: zone id as int, client version, a zero int, channel.
            PacketBuffer buffer = new PacketBuffer();
            buffer.output.writeInt(Integer.parseInt(zoneId));
            buffer.output.writeUTF("1.6.8");
            buffer.output.writeInt(0);
            buffer.output.writeUTF(MainMIDlet.channel);
            // Group 1, subtype 52, tagged with the logged-in userType. readPacket's subtype-52
            // branch turns the reply into the line table.
            Packet2 packet = new Packet((byte)1, (byte)52, MainCanvas.userType, buffer);
            packet.handler = handler;
            handler.screen.connection.enqueue(packet);
            // With the list gone and no line box yet, paint draws only the background and
            // handleKey falls to the empty-state branch until the lines arrive.
            handler.zoneList = null;
        }
    }

    @Override
    public final void onLeave() {
        // Clears the notice that onEnter shows for the server-list request.
        MainCanvas.setNotice(screen, null);
    }

    @Override
    public final void update() {
    }

    @Override
    public final void paint(GraphicsBase g) {
        // Background first, then one view at most, in the same priority that handleKey uses.
        MainCanvas.drawBackground(g);
        if (subPanel != null) {
            subPanel.drawScene(g);
        } else if (MainCanvas.isRoleFormDirty(screen)) {
            MainCanvas.drawTitle(g, 3, "线列表");
            // Repeats the line-box check and also needs a non-empty tempCache, so an empty line
            // table shows the title with no box.
            if (MainCanvas.isRoleFormDirty(screen) && screen.tempCache != null && screen.tempCache.length != 0) {
                // Frame runs from 10 above the box top to 15 below its height, so the up arrow at
                // the box top and the down arrow 12 below its height both fall inside it.
                MainCanvas.drawFrame(g, MainCanvas.getDragStartX(screen), MainCanvas.getDragStartY(screen) - 10, MainCanvas.getChatRowLimit(screen), MainCanvas.getChatScrollOffset(screen) + 25, MainCanvas.frameStyle, 2426629);
                MainCanvas.drawFrameWithImage(g, MainCanvas.getDragStartX(screen), MainCanvas.getDragStartY(screen) - 10, MainCanvas.getChatRowLimit(screen), MainCanvas.getChatScrollOffset(screen) + 25, "1100", ResManager.j164Images[19]);
                MainCanvas.drawFrameWithImage(g, MainCanvas.getDragStartX(screen), MainCanvas.getDragStartY(screen) - 10, MainCanvas.getChatRowLimit(screen), MainCanvas.getChatScrollOffset(screen) + 25, "0011", ResManager.j164Images[5]);
                g.setLayer(16776854);
                // At most six rows are drawn. i is the on-screen slot, and getChatPlayerIndex is
                // the list index shown in slot 0.
                int i = screen.tempCache.length > 6 ? 6 : screen.tempCache.length;
                while (--i >= 0) {
                    // A slot is highlighted when its list index (first visible index plus i)
                    // equals scrollPos.
                    if (i == screen.scrollPos - MainCanvas.getChatPlayerIndex(screen)) {
                        ScrollList.drawSelectionFrame(g, MainCanvas.getDragStartX(screen) + 15, MainCanvas.getDragStartY(screen) + MainMIDlet.fontHeight * i + screen.scrollMax + 1, MainCanvas.getChatRowLimit(screen) - 30, MainMIDlet.fontHeight);
                    } else {
                        ScrollList.drawBorder(g, MainCanvas.getDragStartX(screen) + 15, MainCanvas.getDragStartY(screen) + MainMIDlet.fontHeight * i + screen.scrollMax + 1, MainCanvas.getChatRowLimit(screen) - 30, MainMIDlet.fontHeight);
                    }
                    
                    g.setLayer(i == screen.scrollPos - MainCanvas.getChatPlayerIndex(screen) ? 15857915 : 6651673);
                    
                    // Row y is the box top plus one font height per slot plus the scrollMax offset
                    // computed by layoutZoneList.
                    int itemY = MainCanvas.getDragStartY(screen) + MainMIDlet.fontHeight * i + screen.scrollMax;
                    StringBuffer rowText = new StringBuffer(screen.tempCache[MainCanvas.getChatPlayerIndex(screen) + i]);
                    rowText.append("(");
                    // pad the brackets with filler so the status text can be drawn over them
                    int dotCount = screen.tempTable[MainCanvas.getChatPlayerIndex(screen) + i][2].length();
                    while (--dotCount >= 0) {
                        rowText.append(MainCanvas.getChatBuffer(screen));
                    }
                    rowText.append(")");
                    
                    String text = rowText.toString();
                    int textWidth = MainMIDlet.font.measureString(text);
                    // The whole "name(filler)" row is drawn at the horizontal middle of the box.
                    g.drawString(text, MainCanvas.getDragStartX(screen) + (MainCanvas.getChatRowLimit(screen) >> 1), itemY, 17);
                    // statusWidth measures only the bracketed filler part, from "(" to the end.
                    int statusWidth = MainMIDlet.font.measureString(text.substring(text.indexOf("("), text.length()));
                    
                    String status = screen.tempTable[MainCanvas.getChatPlayerIndex(screen) + i][2];
                    // Three known status labels each get their own color, and any other text falls
                    // back to a fourth.
                    if (status.equals("通畅")) {
                        g.setLayer(11330562);
                    } else if (status.equals("火爆")) {
                        g.setLayer(16538629);
                    } else if (status.equals("爆满")) {
                        g.setLayer(16585987);
                    } else {
                        g.setLayer(8718075);
                    }
                    
                    // Places the status over the bracketed filler: if the row's middle is at 120,
                    // the bracket part's middle is at 120 + textWidth/2 - statusWidth/2. Example:
                    // textWidth 100 and statusWidth 40 give x = 50 + 120 - 20 = 150, the middle of
                    // the bracket span 130..170 in a row spanning 70..170. The constant 120
                    // matches only a box centered on a 240-wide area.
                    g.drawString(screen.tempTable[MainCanvas.getChatPlayerIndex(screen) + i][2], (textWidth >> 1) + 120 - (statusWidth >> 1), itemY, 17);
                }
                
                // Up arrow only when rows are hidden above the six-row window.
                if (MainCanvas.getChatPlayerIndex(screen) > 0) {
                    g.drawImageRegion(ResManager.j164Images[31], 0, 0, ResManager.j164Images[31].getWidth(), ResManager.j164Images[31].getHeight(), 6, MainCanvas.getDragStartX(screen) + (MainCanvas.getChatRowLimit(screen) >> 1), MainCanvas.getDragStartY(screen), 3);
                }
                
                // Down arrow only when rows remain below the window.
                if (MainCanvas.getChatPlayerIndex(screen) + 6 < screen.tempCache.length) {
                    g.drawImageRegion(ResManager.j164Images[31], 0, 0, ResManager.j164Images[31].getWidth(), ResManager.j164Images[31].getHeight(), 5, MainCanvas.getDragStartX(screen) + (MainCanvas.getChatRowLimit(screen) >> 1), MainCanvas.getDragStartY(screen) + MainCanvas.getChatScrollOffset(screen) + 12, 3);
                }
            }
        } else if (zoneList != null) {
            MainCanvas.drawTitle(g, 3, "区列表");
            zoneList.paint(g);
        }
    }

    @Override
    public final void onEnter() {
        // Any checked exception is rethrown unchecked through sneakyThrow, because onEnter declares
        // none.
        try {
            // Clearing the line-box flag makes paint and handleKey skip the line view until
            // layoutZoneList sets it again.
            MainCanvas.setRoleFormDirty(screen, false);
            // The filled 240x270 image is created once and then reused on later entries.
            if (screen.tmpImage == null) {
                screen.tmpImage = PixelImage.createFilled(240, 270, 1711276032);
            }
            
            // MainCanvas.platformType picks the step: -3 resends login (subtype 2), -2 rebuilds the cached
            // zone list, 6 and -1 request the server list (subtype 32), and 0 opens the login
            // form.
            switch (MainCanvas.platformType) {
                case -3 -> {
                    // Login payload, in order: user tag, channel, client version, client IP, pay
                    // number, username, password. The 6/-1 branch sends the same fields first.
                    PacketBuffer buffer1 = new PacketBuffer();
                    buffer1.output.writeUTF(MainMIDlet.buildUserTag());
                    buffer1.output.writeUTF(MainMIDlet.channel);
                    buffer1.output.writeUTF("1.6.8");
                    buffer1.output.writeUTF(MainCanvas.clientIp);
                    buffer1.output.writeUTF(MainCanvas.payNumber);
                    buffer1.output.writeUTF(MainCanvas.username);
                    buffer1.output.writeUTF(MainCanvas.password);
                    // Group 1 subtype 2, sent with user id -1 because no login has answered yet.
                    // The handler is the canvas's current sub-screen.
                    Packet2 packet1 = new Packet((byte)1, (byte)2, -1, buffer1);
                    packet1.handler = screen.subScreens[screen.screenIndex];
                    screen.connection.enqueue(packet1);
                }
                case -2 -> {
                    // Rebuilds the picker from the cached "id,name|" string without any network
                    // request.
                    buildZoneList(MainCanvas.sessionToken);
                }
                case 6, -1 -> {
                    PacketBuffer buffer2 = new PacketBuffer();
                    buffer2.output.writeUTF(MainMIDlet.buildUserTag());
                    buffer2.output.writeUTF(MainMIDlet.channel);
                    buffer2.output.writeUTF("1.6.8");
                    buffer2.output.writeUTF(MainCanvas.clientIp);
                    buffer2.output.writeUTF(MainCanvas.payNumber);
                    buffer2.output.writeUTF(MainCanvas.username);
                    buffer2.output.writeUTF(MainCanvas.password);
                    
                    // After the login fields come the stored last zone id and last line id, each
                    // -1 when nothing is stored. readPacket's 31/32 branch saves them under the
                    // same keys. A stored value that is not a number throws NumberFormatException,
                    // which leaves onEnter through sneakyThrow.
                    Object lastLocation = ResManager.store.get(ResManager.locationKey);
                    if (lastLocation != null) {
                        buffer2.output.writeInt(Integer.parseInt(lastLocation.toString()));
                    } else {
                        buffer2.output.writeInt(-1);
                    }
                    
                    Object lastLocalList = ResManager.store.get(ResManager.localListKey);
                    if (lastLocalList != null) {
                        buffer2.output.writeInt(Integer.parseInt(lastLocalList.toString()));
                    } else {
                        buffer2.output.writeInt(-1);
                    }
                    
                    // Group 1 subtype 32, which readPacket and writePacket handle in their 31/32
                    // branches.
                    Packet2 packet2 = new Packet((byte)1, (byte)32, -1, buffer2);
                    packet2.handler = this;
                    screen.connection.enqueue(packet2);
                    // The notice names the connection type picked by flags[1][0]. The middle
                    // clause is left out when that name equals connectionNames[1].
                    MainCanvas.setNotice(screen, new RichText(
                        new StringBuffer()
                            .append("您当前的网络连接方式为")
                            .append(MainCanvas.connectionNames[MainCanvas.flags[1][0]])
                            .append(MainCanvas.connectionNames[MainCanvas.flags[1][0]].equals(MainCanvas.connectionNames[1]) ? "" : "，如果此网络连接无法进入游戏")
                            .append("，请在网络设置中更换其他连接方式。")
                            .toString(),
                        MainMIDlet.font, MainCanvas.getNoticeW(screen) - 30, MainCanvas.getNoticeH(screen) - 20));
                    // The text is laid out 30 narrower and 20 shorter than the notice area and
                    // placed 20 right and 10 down inside it.
                    MainCanvas.getNotice(screen).setOrigin(MainCanvas.getNoticeX(screen) + 20, MainCanvas.getNoticeY(screen) + 10);
                    MainCanvas.getNotice(screen).setDefaultColor(16776854);
                }
                case 0 -> {
                    // Login-form path: the user id is reset, and the stored credentials prefill
                    // the fields.
                    MainCanvas.userType = -1;
                    MainCanvas.username = (String) ResManager.store.get("L_usn");
                    MainCanvas.password = (String) ResManager.store.get("L_usp");
                    
                    // Stored names with this fixed prefix are not prefilled, so both fields start
                    // empty.
                    if (MainCanvas.username != null && MainCanvas.username.startsWith("[免]")) {
                        MainCanvas.username = "";
                        MainCanvas.password = "";
                    }
                    
                    // For channels starting with "027" the label already carries the "TY#" prefix,
                    // so a stored name that has it is shown without it.
                    if (MainMIDlet.channel.startsWith("027")) {
                        if (MainCanvas.username != null && MainCanvas.username.startsWith("TY#")) {
                            screen.accountField = new TextInputField("帐号  TY#", MainCanvas.username.substring("TY#".length()), 100, 0);
                        } else {
                            screen.accountField = new TextInputField("帐号  TY#", MainCanvas.username, 100, 0);
                        }
                        new StringBuffer()
                            .append("登陆 usename = ")
                            .append(MainCanvas.username)
                            .append("/")
                            .append(screen.accountField.getText())
                            .toString();
                    } else {
                        screen.accountField = new TextInputField("帐号", MainCanvas.username, 100, 0);
                    }
                    
                    screen.passwordField = new TextInputField("密码", MainCanvas.password, 100, 0);
                    // The form holds both fields and reports to the canvas. readPacket copies the
                    // typed values back out of these fields when a login reply arrives.
                    MainCanvas.setRegForm(screen, new AccountForm("登录"));
                    MainCanvas.getRegForm(screen).append(screen.accountField);
                    MainCanvas.getRegForm(screen).append(screen.passwordField);
                    MainCanvas.getRegForm(screen).setShown(true);
                    MainCanvas.getRegForm(screen).setListener(screen);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void setTarget(int value) {
    }

    /**
     * For group 1, the subtype picks the action and cmd the outcome. Subtype 2 clears the notice
     * and reshows the login form, or resets to mode 0 when there is none. Subtypes 31/32 parse a
     * server list on cmd 1 and reset otherwise. Subtype 52 shows the carried text as an error (cmd
     * 1) or a dialog (cmd 2), then returns to the zone list.
     */
    @Override
    public final void writePacket(Packet2 rawPacket) throws IOException {
        Packet packet = (Packet)rawPacket;
        byte type = packet.cmd;
        byte category = packet.group;
        byte action = packet.subtype;
        
        switch (category) {
            case 1 -> {
                switch (action) {
                    case 2 -> {
                        MainCanvas.setNotice(screen, null);
                        if (MainCanvas.getRegForm(screen) == null) {
                            screen.resetMode(0);
                        } else {
                            MainCanvas.getRegForm(screen).setShown(true);
                        }
                    }
                    case 31, 32 -> {
                        if (type == 1) {
                            readServerList(packet);
                        } else {
                            screen.resetMode(0);
                        }
                    }
                    case 52 -> {
                        switch (type) {
                            case 1 -> {
                                screen.showError(packet.payload.input.readUTF());
                            }
                            case 2 -> {
                                String message = packet.payload.input.readUTF();
                                TaskWidget dialog = new TaskWidget(message);
                                dialog.setShowCmd(1, "");
                                dialog.setExitCmd(24, "!back");
                                MainCanvas.showDialog(dialog);
                            }
                        }
                        // Runs for every cmd, so any subtype-52 packet here rebuilds the zone list
                        // from the cached string.
                        buildZoneList(MainCanvas.sessionToken);
                    }
                }
            }
        }
    }

    /**
     * Parses group-1 replies. Each read must follow the order in which the fields were written to
     * the payload, because the stream is read sequentially. Any exception is rethrown unchecked
     * through sneakyThrow.
     */
    @Override
    public final void readPacket(Packet2 response) {
        try {
            Packet packet = (Packet)response;
            DataInputStream in = packet.payload.input;
            byte category = packet.group;
            byte action = packet.subtype;
            
            switch (category) {
                case 1 -> {
                    switch (action) {
                        case 2 -> {
                            MainCanvas.setNotice(screen, null);
                            // The fields exist only when the login form was used; otherwise the
                            // credentials already in MainCanvas are kept.
                            if (screen.accountField != null) {
                                MainCanvas.username = screen.accountField.getText();
                                MainCanvas.password = screen.passwordField.getText();
                            }
                            
                            // The form and its fields are dropped once their values have been
                            // copied.
                            MainCanvas.setRegForm(screen, null);
                            screen.accountField = null;
                            screen.passwordField = null;
                            
                            // Credentials are saved whenever a username is set, except under
                            // auto-login with no username stored yet.
                            if (MainCanvas.username != null && !MainCanvas.username.equals("") && (!MainCanvas.isAutoLogin() || !ResManager.store.getProperty("L_usn", "").equals(""))) {
                                MainCanvas.saveCredentials();
                            }
                            
                            // The reply's rid becomes the user id sent with later requests such as
                            // the zone request.
                            MainCanvas.userType = packet.rid;
                            MainCanvas.loginToken = in.readUTF();
                            subPanel = new TaskWidget(in);
                            // Panel layout: a title at the top, a body text area 245 high starting
                            // at y 30, and setColumns given that height less one text row.
                            subPanel.layoutMask = "00";
                            subPanel.background = ResManager.j164Images[4];
                            subPanel.setPosition(0, 3);
                            subPanel.setItemHeight(295);
                            subPanel.titleLabel.setDefaultColor(16774102);
                            subPanel.titleLabel.setOrigin(10, 5);
                            subPanel.bodyText.setOrigin(120, 30);
                            subPanel.bodyText.setViewHeight(245);
                            subPanel.bodyText.setAlign(0);
                            subPanel.bodyText.setAnchor(17);
                            subPanel.bodyText.setDefaultColor(16774102);
                            subPanel.setColumns(subPanel.bodyText.viewHeight - MainMIDlet.fontHeight);
                            
                            // The panel is discarded under auto-login with no stored username, or
                            // whenever menuPending is set. Because && binds before ||, menuPending
                            // alone is enough.
                            if (MainCanvas.isAutoLogin() && ResManager.store.getProperty("L_usn", "").equals("") || MainCanvas.menuPending) {
                                subPanel = null;
                            }
                            
                            // newVersion is compared with channelFilter. A match allows the zone
                            // list cached under listKey to be used. No match, an empty filter or
                            // an empty cache asks the server with subtype 51 instead.
                            String newVersion = in.readUTF();
                            if (MainCanvas.channelFilter != null && !MainCanvas.channelFilter.equals("") && MainCanvas.channelFilter.equals(newVersion)) {
                                MainCanvas.sessionToken = ResManager.store.getProperty(ResManager.listKey, "");
                                if (MainCanvas.sessionToken != null && !MainCanvas.sessionToken.equals("")) {
                                    buildZoneList(MainCanvas.sessionToken);
                                } else {
                                    PacketBuffer buffer = new PacketBuffer();
                                    buffer.output.writeUTF(MainMIDlet.channel);
                                    Packet2 packet2 = new Packet((byte)1, (byte)51, MainCanvas.userType, buffer);
                                    packet2.handler = this;
                                    screen.connection.enqueue(packet2);
                                }
                            } else {
                                PacketBuffer buffer = new PacketBuffer();
                                buffer.output.writeUTF(MainMIDlet.channel);
                                Packet2 packet2 = new Packet((byte)1, (byte)51, MainCanvas.userType, buffer);
                                packet2.handler = this;
                                screen.connection.enqueue(packet2);
                            }
                            
                            if (!MainCanvas.isAutoLogin()) {
                                MainCanvas.saveKeyValue(ResManager.versionKey, newVersion);
                            }
                            
                            // Moves to screen state {1, 24}, the same state ZoneSelectAction sets
                            // after a zone request.
                            screen.setScreenState(new int[]{1, 24});
                        }
                        // Combined reply carrying the last zone, the last line and the zone list.
                        // Instead of showing any list, it connects straight to that zone and line.
                        case 31, 32 -> {
                            if (screen.accountField != null) {
                                MainCanvas.username = screen.accountField.getText();
                                MainCanvas.password = screen.passwordField.getText();
                            }
                            
                            MainCanvas.setRegForm(screen, null);
                            screen.accountField = null;
                            screen.passwordField = null;
                            
                            if (MainCanvas.username != null && !MainCanvas.username.equals("") && (!MainCanvas.isAutoLogin() || !ResManager.store.getProperty("L_usn", "").equals(""))) {
                                MainCanvas.saveCredentials();
                            }
                            
                            MainCanvas.userType = packet.rid;
                            // loc and lst are the zone and line ids from the reply. They are
                            // stored in gameUid and gameSid as text and later sent as single
                            // bytes, so values outside -128..127 make Byte.parseByte throw.
                            int loc = in.readInt();
                            MainCanvas.gameUid = (new StringBuffer()).append("").append(loc).toString();
                            int lst = in.readInt();
                            MainCanvas.gameSid = (new StringBuffer()).append("").append(lst).toString();
                            
                            // Same id/name pairs as readServerList, serialized the same way: ids 3
                            // "A" and 5 "B" become "3,A|5,B|".
                            int areaCount = in.readInt();
                            int[] ids = new int[areaCount];
                            String[] names = new String[areaCount];
                            StringBuffer parts = new StringBuffer();
                            
                            for (int i = 0; i < areaCount; i++) {
                                ids[i] = in.readInt();
                                names[i] = in.readUTF();
                                parts.append(ids[i]).append(",").append(names[i]).append("|");
                            }
                            
                            MainCanvas.loginToken = in.readUTF();
                            // loc, lst and the list are persisted, so the next 6/-1 request can
                            // send them back and platform type -2 can rebuild the list without a
                            // request.
                            ResManager.store.put(ResManager.locationKey, (new StringBuffer()).append("").append(loc).toString());
                            ResManager.store.put(ResManager.localListKey, (new StringBuffer()).append("").append(lst).toString());
                            MainCanvas.sessionToken = parts.toString();
                            ResManager.store.put(ResManager.listKey, parts.toString());
                            ResManager.saveSettings();
                            
                            // The game connection uses the type from flags[1][0], the first host,
                            // and a five-byte header: protocol type, zone byte, line byte, then
                            // two -1 bytes.
                            screen.gameConnection = NetworkConnection.create(MainCanvas.flags[1][0]);
                            screen.gameConnection.setAddress(MainMIDlet.hosts[0]);
                            screen.gameConnection.setListener(screen);
                            screen.gameConnection.setData(new byte[]{
                                MainMIDlet.protocolType,
                                Byte.parseByte((new StringBuffer()).append("").append(loc).toString()),
                                Byte.parseByte((new StringBuffer()).append("").append(lst).toString()),
                                -1, -1
                            });
                            screen.setScreen(2);
                        }
                        case 51 -> {
                            try {
                                // Plain server-list reply, parsed into the zone picker and cached.
                                readServerList(packet);
                            } catch (Exception e) {
                                (new StringBuffer()).append(e.toString()).append("11").toString();
                            }
                        }
                        case 52 -> {
                            // The current connection is closed before the line table is read.
                            if (screen.connection != null) {
                                screen.connection.disconnect();
                            }
                            readZoneList(packet);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a count, then that many id/name pairs. It rebuilds sessionToken as "id,name|" per
     * zone, shows the list and saves it under listKey. A count of 0 gives an empty string.
     */
    private void readServerList(Packet packet) throws IOException {
        DataInputStream in = packet.payload.input;
        int cnt = in.readInt();
        String[] names = new String[cnt];
        int[] ids = new int[cnt];
        StringBuffer parts = new StringBuffer();
        
        for (int i = 0; i < names.length; i++) {
            ids[i] = in.readInt();
            names[i] = in.readUTF();
            parts.append(ids[i]).append(",").append(names[i]).append("|");
        }
        
        MainCanvas.sessionToken = parts.toString();
        buildZoneList(MainCanvas.sessionToken);
        MainCanvas.saveKeyValue(ResManager.listKey, MainCanvas.sessionToken);
    }

    private void buildZoneList(String sourceString) {
        // Each "|" segment is split at its first comma into id and name, so names may contain
        // commas but ids may not.
        String[] zoneStrings = MainMIDlet.split(sourceString, "|");
        String[][] zoneData = new String[zoneStrings.length][];
        String[] displayNames = new String[zoneStrings.length];
        
        // The stored last zone id picks the row to move to the top. defaultIndex stays -1 when no
        // id matches, and then the order is kept.
        String lastLocation = ResManager.store.getProperty(ResManager.locationKey, "");
        int defaultIndex = -1;
        
        for (int i = 0; i < zoneStrings.length; i++) {
            zoneData[i] = new String[2];
            zoneData[i][0] = zoneStrings[i].substring(0, zoneStrings[i].indexOf(","));
            zoneData[i][1] = zoneStrings[i].substring(zoneStrings[i].indexOf(",", 0) + 1, zoneStrings[i].length());
            displayNames[i] = zoneData[i][1];
            
            if (zoneData[i][0].equals(lastLocation)) {
                defaultIndex = i;
            }
        }
        
        // move the last used zone to the top of the list
        if (defaultIndex >= 0) {
            String tempName = displayNames[defaultIndex];
            String[] tempData = zoneData[defaultIndex];
            
            // Rows above the chosen one slide down one place. Example: ids 1,2,3 with last zone 3
            // become 3,1,2, and the prefix is added to zone 3's name.
            for (int j = defaultIndex; j > 0; j--) {
                displayNames[j] = displayNames[j - 1];
                zoneData[j] = zoneData[j - 1];
            }
            
            displayNames[0] = (new StringBuffer()).append("上次登陆:").append(tempName).toString();
            zoneData[0] = tempData;
        }
        
        zoneList = new ScrollList(displayNames);
        // Centers the list on a 240x320 area. Subtraction binds before >>, so a width of 200 gives
        // x = 20.
        zoneList.setPosition(240 - zoneList.width >> 1, 320 - zoneList.height >> 1);
        screen.setScreenState(new int[]{1});
        // Both the list's extra data and the listener get the rotated array, which keeps list
        // indices and zone rows aligned.
        zoneList.setExtraData(zoneData);
        zoneList.setListener(new ZoneSelectAction(this, zoneData));
    }

    /**
     * Each line row has five columns: id, name, status text, status code and host index, with the
     * three ints stored as text. tempCache mirrors the names for drawing.
     */
    private void readZoneList(Packet packet) throws IOException {
        DataInputStream in = packet.payload.input;
        screen.tempCache = new String[in.readInt()];
        (new StringBuffer()).append("--").append(screen.tempCache.length).toString();
        screen.tempTable = new String[screen.tempCache.length][];
        
        for (int i = 0; i < screen.tempCache.length; i++) {
            screen.tempTable[i] = new String[5];
            screen.tempTable[i][0] = Integer.toString(in.readInt());
            screen.tempTable[i][1] = in.readUTF();
            screen.tempTable[i][2] = in.readUTF();
            screen.tempTable[i][3] = Integer.toString(in.readInt());
            screen.tempTable[i][4] = Integer.toString(in.readInt());
            screen.tempCache[i] = screen.tempTable[i][1];
        }
        
        // A single line skips the box and connects at once. Zero lines still lay out the box, and
        // paint then shows only the title.
        if (screen.tempCache.length == 1) {
            screen.scrollPos = 0;
            connectToLine();
        } else {
            layoutZoneList();
        }
    }

    /**
     * Sizes and positions the line box through the canvas's chat-layout setters, then enters
     * line-box mode with the first line selected and zoneList cleared.
     */
    private void layoutZoneList() {
        MainCanvas.setChatScrollOffset(screen, 0);
        MainCanvas.setChatRowLimit(screen, 0);
        MainCanvas.setChatRowIndex(screen, 0);
        MainCanvas.setDragStartY(screen, 0);
        MainCanvas.setChatBuffer(screen, "");
        
        // The box shows 3 to 6 rows: fewer than 3 lines still reserve 3, and more than 6 scroll.
        // With fontHeight 16, 2 lines give a height of 48 and 8 lines give 6*16+3 = 99.
        int visibleRows = screen.tempCache.length > 6 ? 6 : screen.tempCache.length < 3 ? 3 : screen.tempCache.length;
        MainCanvas.setChatScrollOffset(screen, visibleRows * MainMIDlet.fontHeight + (screen.tempCache.length < 3 ? 0 : 3));
        
        int i = screen.tempCache.length;
        while (--i >= 0) {
            // Running maximum of the measured "name(status)" widths.
            int boxWidth = MainMIDlet.font.measureString(screen.tempCache[i].concat("(").concat(screen.tempTable[i][2]).concat(")"));
            if (boxWidth <= MainCanvas.getChatRowLimit(screen)) {
                boxWidth = MainCanvas.getChatRowLimit(screen);
            }
            MainCanvas.setChatRowLimit(screen, boxWidth);
        }
        
        // Box width becomes 120 when the widest text plus 20 is under 100, and MainCanvas.defaultWidth
        // + 40 otherwise.
        MainCanvas.setChatRowLimit(screen, MainCanvas.getChatRowLimit(screen) + 20 < 100 ? 120 : MainCanvas.defaultWidth + 40);
        // Height is centered within 320 and width within 240; subtraction binds before >>.
        MainCanvas.setChatRowIndex(screen, 320 - MainCanvas.getChatScrollOffset(screen) >> 1);
        MainCanvas.setDragStartY(screen, 240 - MainCanvas.getChatRowLimit(screen) >> 1);
        // scrollMax is the y offset of the first row inside the box, used by paint and by touch
        // hit-testing.
        screen.scrollMax = ScrollList.calcRowOffset(screen.tempCache.length);
        
        // filler of spaces as wide as one CJK character
        int spaceCount = MainMIDlet.font.measureString("\u54c8") / MainMIDlet.font.measureString(" ") + 1;
        for (i = 0; i < spaceCount; i++) {
            MainCanvas.appendChatBuffer(screen, " ");
        }
        
        // The window and the selection both start at the first line. scrollPos indexes tempTable
        // for connectToLine.
        MainCanvas.setChatPlayerIndex(screen, 0);
        screen.scrollPos = 0;
        MainCanvas.setRoleFormDirty(screen, true);
        zoneList = null;
    }

    /**
     * Acts on the selected row's status code. Codes 0, 1 and 3 show the matching name from
     * GameConstants.serverStatusNames. Code 2 stops with a fixed message when the status text
     * contains that same phrase. Any other case connects if the host index is in range.
     */
    private void connectToLine() {
        int statusCode = Integer.parseInt(screen.tempTable[screen.scrollPos][3]);
        if (statusCode != 0 && statusCode != 3) {
            if (statusCode == 1) {
                screen.showError((new StringBuffer()).append("服务器").append(GameConstants.serverStatusNames[statusCode]).append(",请稍后再试").toString());
            } else if (statusCode == 2 && screen.tempTable[screen.scrollPos][2].indexOf("无法连接") != -1) {
                screen.showError("无法连接,请稍后再试");
            } else {
                // The host index picks the address from MainMIDlet.hosts. A value out of range is
                // reported as unreachable, without indexing the array.
                int hostIndex = Integer.parseInt(screen.tempTable[screen.scrollPos][4]);
                if (hostIndex < 0 || hostIndex >= MainMIDlet.hosts.length) {
                    screen.showError("无法连接,请稍后再试");
                    return;
                }
                
                // gameSid becomes the line id. Together with gameUid from the zone choice it forms
                // the two id bytes of the connection header, so both must parse as a byte.
                MainCanvas.gameSid = screen.tempTable[screen.scrollPos][0];
                int connType = MainCanvas.flags[1][0];
                screen.gameConnection = NetworkConnection.create(connType);
                
                (new StringBuffer()).append("更改逻辑连接  线ID ").append(screen.tempTable[screen.scrollPos][0]).append(" 用连接类型 ").append(hostIndex).append(" 地址= ").append(MainMIDlet.hosts[hostIndex]).toString();
                
                screen.gameConnection.setAddress(MainMIDlet.hosts[hostIndex]);
                screen.gameConnection.setListener(screen);
                screen.gameConnection.setData(new byte[]{MainMIDlet.protocolType, Byte.parseByte(MainCanvas.gameUid), Byte.parseByte(MainCanvas.gameSid), -1, -1});
                
                // Under auto-login with no stored username, menuCursor is set to 1 before the
                // switch to screen 2.
                if (MainCanvas.isAutoLogin() && ResManager.store.getProperty("L_usn", "").equals("")) {
                    screen.menuCursor = 1;
                }
                screen.setScreen(2);
            }
        } else {
            screen.showError((new StringBuffer()).append("服务器").append(GameConstants.serverStatusNames[statusCode]).append(",请稍后再试").toString());
        }
    }

    /**
     * Sends a key to the first active layer: a pushed Screen, the panel, the line box, the zone
     * list, or the empty state. It always reports the key as handled.
     */
    @Override
    public final boolean handleKey(int keyCode) throws IOException {
        if (Screen.peek() != null) {
            Screen.peek().onKey(keyCode);
        } else if (subPanel != null) {
            if (MainCanvas.keyMode == 0) {
                // In keyMode 0 only drags longer than 25 and at most 300 act. The left half of the
                // 240 width scrolls back one item height, and the right half scrolls forward.
                if (MainCanvas.dragDistance > 25 && MainCanvas.dragDistance <= 300) {
                    if (MainCanvas.pointerX < 120) {
                        if (!subPanel.bodyText.isAtTop()) {
                            if (scrollIndex > 0) {
                                scrollIndex--;
                            }
                            subPanel.bodyText.scroll(-subPanel.itemHeight);
                        }
                    } else if (!subPanel.bodyText.isAtBottom()) {
                        // The page count is contentHeight / viewHeight rounded up, so scrollIndex
                        // stops at the last page. Content 500 with view 245 gives 3 pages and a
                        // maximum index of 2.
                        if (scrollIndex < subPanel.bodyText.contentHeight / subPanel.bodyText.viewHeight + (subPanel.bodyText.contentHeight % subPanel.bodyText.viewHeight > 0 ? 1 : 0) - 1) {
                            scrollIndex++;
                        }
                        subPanel.bodyText.scroll(subPanel.itemHeight);
                    }
                }
            } else {
                switch (keyCode) {
                    // Either of these codes closes the panel and restores state {1}; any other
                    // code goes to the panel.
                    case 8192:
                    case 16384:
                        subPanel = null;
                        screen.setScreenState(new int[]{1});
                        break;
                    default:
                        subPanel.onKey(keyCode);
                }
            }
        } else if (MainCanvas.isRoleFormDirty(screen)) {
            // a touch (key code 0) is mapped to up/down arrows or a row selection
            while (keyCode == 0) {
                // The loop body runs at most once: it turns keyCode into 2 or 64, or it returns.
                // The 11-pixel strip at the box top acts as key 2, which moves up.
                if (MainCanvas.pointerX >= MainCanvas.getDragStartX(screen) && MainCanvas.pointerX <= MainCanvas.getDragStartX(screen) + MainCanvas.getChatRowLimit(screen) && MainCanvas.pointerY >= MainCanvas.getDragStartY(screen) && MainCanvas.pointerY <= MainCanvas.getDragStartY(screen) + 11) {
                    keyCode = 2;
                } else if (MainCanvas.pointerX >= MainCanvas.getDragStartX(screen) && MainCanvas.pointerX <= MainCanvas.getDragStartX(screen) + MainCanvas.getChatRowLimit(screen) && MainCanvas.pointerY >= MainCanvas.getDragStartY(screen) + MainCanvas.getChatScrollOffset(screen) + 8 && MainCanvas.pointerY <= MainCanvas.getDragStartY(screen) + MainCanvas.getChatScrollOffset(screen) + 8 + 11) {
                    keyCode = 64;
                } else {
                    int t = screen.tempCache.length >= 6 ? 6 : screen.tempCache.length;
                    // Hit test over the visible rows. j is the tapped slot, counted from the first
                    // row's offset.
                    if (MainCanvas.pointerX >= MainCanvas.getDragStartX(screen) && MainCanvas.pointerY >= MainCanvas.getDragStartY(screen) + screen.scrollMax && MainCanvas.pointerX <= MainCanvas.getDragStartX(screen) + MainCanvas.getChatRowLimit(screen) && MainCanvas.pointerY <= MainCanvas.getDragStartY(screen) + MainMIDlet.fontHeight * t + screen.scrollMax) {
                        int j = (MainCanvas.pointerY - MainCanvas.getDragStartY(screen) - screen.scrollMax) / MainMIDlet.fontHeight;
                        if (j >= 0 && j < t) {
                            // A first tap on a row only selects it. Tapping the row that is
                            // already selected simulates a press and release of -6.
                            if (screen.scrollPos != MainCanvas.getChatPlayerIndex(screen) + j) {
                                screen.scrollPos = MainCanvas.getChatPlayerIndex(screen) + j;
                                return true;
                            }
                            screen.pressKey(-6);
                            screen.releaseKey(-6);
                            return true;
                        }
                    }
                    // Touches anywhere else are consumed with no effect.
                    return true;
                }
            }
            
            switch (keyCode) {
                case 2:
                case 1048576:
                    // Up from the first line wraps to the last and shows the final six lines, or
                    // all of them when there are fewer.
                    if (screen.scrollPos == 0) {
                        screen.scrollPos = screen.tempCache.length - 1;
                        MainCanvas.setChatPlayerIndex(screen, screen.tempCache.length - 6 > 0 ? screen.tempCache.length - 6 : 0);
                    } else {
                        screen.scrollPos -= screen.scrollPos > 0 ? 1 : 0;
                        // Otherwise the window's first row is pulled up to the selection when the
                        // selection moves above it.
                        MainCanvas.setChatPlayerIndex(screen, MainCanvas.getChatPlayerIndex(screen) < screen.scrollPos ? MainCanvas.getChatPlayerIndex(screen) : screen.scrollPos);
                    }
                    break;
                case 64:
                case 67108864:
                    // Down from the last line wraps to the top. Otherwise the window starts at
                    // scrollPos - 5 once the selection passes the sixth row. Example: 10 lines,
                    // window at 0, moving from 5 to 6 makes the first row 1.
                    if (screen.scrollPos == screen.tempCache.length - 1) {
                        screen.scrollPos = 0;
                        MainCanvas.setChatPlayerIndex(screen, 0);
                    } else {
                        screen.scrollPos += screen.scrollPos < screen.tempCache.length - 1 ? 1 : 0;
                        MainCanvas.setChatPlayerIndex(screen, MainCanvas.getChatPlayerIndex(screen) > screen.scrollPos - 6 ? MainCanvas.getChatPlayerIndex(screen) : screen.scrollPos - 6 + 1);
                    }
                    break;
                case 256:
                case 8192:
                    connectToLine();
                    break;
                case 16384:
                    // Goes back to the zone list, rebuilt from the cached string, and leaves
                    // line-box mode.
                    buildZoneList(MainCanvas.sessionToken);
                    MainCanvas.setRoleFormDirty(screen, false);
                    screen.setScreenState(new int[]{1});
            }
        } else if (zoneList != null) {
            zoneList.handleKey(keyCode);
        } else if (subPanel == null && zoneList == null && !MainCanvas.isRoleFormDirty(screen)) {
            if (keyCode == 16384 || keyCode == 8192) {
                screen.resetMode(0);
            }
        }
        
        return true;
    }

    @Override
    public final void dispose() {
        // For platform types -2 and -3, leaving restores screen state {1}.
        if (MainCanvas.platformType == -2 || MainCanvas.platformType == -3) {
            screen.setScreenState(new int[]{1});
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, and the erased cast does no check,
        // so the original throwable propagates unchanged. The return type only lets callers write
        // "throw".
        throw (T) thrown;
    }
}
