/*
 * Runs the character screen in two modes: mode 0 lists the account's roles two per page and lets
 * the player enter, delete or page through them, and mode 1 builds a new role from a name and four
 * option rows, with a live sprite preview. The owner's menuCursor picks the mode. setTarget writes
 * it, and load then either sends a role-list request or seeds random creation choices. Server
 * replies arrive through onSuccess and onFailure (reached via readPacket and writePacket), which
 * rebuild the role slots, start the enter-game request or switch screens. paint, update and
 * keyPressed all index roles with (pageIndex << 1) plus the canvas pending count, so those values
 * must stay consistent.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One instance serves both modes, so fields such as blinkTimer, roles and canInteract carry over
 * when setTarget switches between them.
 */
final class RoleCreationScreen implements GameScreen {
   // INSTANCE FIELDS
   private int lastRoleId;
   /**
    * In creation mode this box shows the camp or profession description for the focused row, not a
    * name. load builds it only when it is null, and unload drops it.
    */
   private RichText nameBox;
   /**
    * Role slots, two per page. Slot (pageIndex << 1) + pending count is the selected one, and a
    * null entry is an empty slot that leads to creation. The array length is even both when load
    * builds it and when a role list fills it.
    */
   private EquipScreen[] roles;
   /**
    * Preview sprite for creation mode, assembled from roleParts.
    */
   private ActorSprite roleForm;
   /**
    * Eight preview layers. load and the gender and style keys fill indexes 0, 1, 2, 4, 5 and 6 and
    * leave 3 and 7 null.
    */
   private Image[] roleParts;
   /**
    * Focused creation row, 0 to fieldNames.length - 1. Row 0 is the name, and row i above 0 edits
    * selection[i - 1].
    */
   private int focusIndex;
   /**
    * Creation choices: [0] faction, [1] job, [2] gender, [3] style, and [4] and [5] the variant
    * digits parsed from roleCodes rows 0 and 3. The first four are indexes into optionValues.
    */
   private int[] selection;
   /**
    * Tick counter that update uses to pause and then scroll the current mode's text box; setting
    * it to 0 restarts the pause.
    */
   private int blinkTimer;
   /**
    * List-mode text box showing the selected role's summary or the empty-slot hint.
    */
   private RichText infoBox;
   private PixelImage leftCardImage;
   private PixelImage rightCardImage;
   private PixelImage previewImage;
   /**
    * Current page of role slots; it resets to 0 whenever a role list arrives.
    */
   private int pageIndex;
   private boolean busy;
   private final MainCanvas owner;
   private final String[] campDescriptions;
   private final String[] professionDescriptions;
   /**
    * False while a list request waits for its reply. paint and keyPressed check it before doing
    * anything else.
    */
   private boolean canInteract;
   /**
    * Image keys for the preview layers. Rows 0, 2, 3 and 4 hold two entries per style, indexed
    * (style << 1) + gender; rows 1 and 5 hold one per gender. The digit after the first underscore
    * is also sent to the server as a variant.
    */
   private String[][] roleCodes;
   private final String[] fieldNames;
   /**
    * Display tables for fieldNames rows 1 to 4, in the same order as selection[0] to selection[3].
    */
   private final String[][] optionValues;
   /**
    * Hint titles are drawn at y = 320 - titleOffset, which is 296 with the value set in the
    * constructor.
    */
   private int titleOffset;
   /**
    * Reused on every list-mode paint, so each frame's summary is built without allocating a new
    * buffer.
    */
   private StringBuffer infoBuffer;
   private final String emptyHint;
   private final int[][] frameColors;
   private final int cellWidth;
   private final int cellHeight;
   /**
    * Set when a keypad-layout create succeeds; the next role-list reply then sends an enter-game
    * request at once.
    */
   private boolean pendingCreate;
   /**
    * Records the pending count at the moment a create request is sent.
    */
   private int selectedSlot;

   /**
    * Fills only constant tables and sizes; the state that depends on the mode is built later by
    * load.
    */
   RoleCreationScreen(MainCanvas canvas) {
      owner = canvas;
      campDescriptions = new String[]{RichText.openTagTable[3] +
      "ff0000【洛】" +
      RichText.closeTagTable[3] +
      "在东方平原生活的人群，有着自己的城市文化，美丽的洛水河流经这里。与西方的鼎国进行着商品贸" +
      "易，与鼎结成联盟，如果盟国出现危险，随时会发兵帮助。",
      RichText.openTagTable[3] + 
      "ff0000【漠】" +
      RichText.closeTagTable[3] +
      "在西方的沙漠之中艰苦度日的民族，游牧在稀有的绿洲中，用牛羊和珠宝换取日用品，总是想离" +
      "开大漠但是路途艰险很难离开，人人向往着鼎的繁荣与昌盛。",
      RichText.openTagTable[3] + 
      "ff0000【邪】" +
      RichText.closeTagTable[3] +
      "生长在塞北极寒之地，生性彪悍，在领袖邪帝的带领下越过雪神架逐步向南扩张。和鼎国呈敌对状" +
      "态。邪地之民狡猾善变，是个凶狠的民族。"};
      professionDescriptions = new String[]{RichText.openTagTable[3] +
      "ff0000【狂战士】" +
      RichText.closeTagTable[3] +
      "力量的代表，使用沉重的双手武器，发挥出最大的伤害，虽然会减少对伤害本身的防御，但是最好的" +
      "防御就是进攻。一直在战斗输出中，对单一目标有着超常的杀伤力。",
      RichText.openTagTable[3] + 
      "ff0000【武士】" +
      RichText.closeTagTable[3] +
      "体质的代表，手持盾牌，总是保护着自己的队友，对于外界的伤害，总是采用守势而反击。他们" +
      "会保护他们的队友，直到战斗的最后一刻。",
      RichText.openTagTable[3] + 
      "ff0000【神射手】" +
      RichText.closeTagTable[3] +
      "敏捷的代表，最快的出手速度，矫捷的身手，可以同时攻击两个目标，虽然防御力低，但是天生" +
      "的回避避免了他们与敌人的硬碰硬，神射手更多时候就消灭多余的杂兵让队友可以面对更强大的敌人。",
      RichText.openTagTable[3] +
      "ff0000【道士】" +
      RichText.closeTagTable[3] +
      "内功的代表，修炼五行之术，在队伍中总是不起眼，但是当他们发挥威力的时候，却无人能敌，一" +
      "个道士可能会很快被一个狂战士打倒，但是同时可能已经有一片的狂战士倒下。"};
      canInteract = true;
      roleCodes = new String[][]{{"2_0_0", "2_0_1", "2_1_0", "2_1_1", "2_2_0", "2_2_1", "2_2_0", "2_2_1", "2_1_0", "2_1_1"}, {"3_0_0", "3_0_1"}, {"12_0_0", "12_0_1", "12_1_0", "12_1_1", "12_2_0", "12_2_1", "12_3_0", "12_3_1", "12_4_0", "12_4_1"}, {"9_2_0", "9_0_1", "9_2_0", "9_0_1", "9_1_0", "9_2_1", "9_0_0", "9_2_1", "9_2_0", "9_1_1"}, {"11_0_0", "11_0_1", "11_1_0", "11_1_1", "11_2_0", "11_2_1", "11_2_0", "11_2_1", "11_1_0", "11_1_1"}, {"10_0_0", "10_0_1"}};
      fieldNames = new String[]{"名字", "势力", "职业", "性别", "造型"};
      optionValues = new String[][]{GameConstants.factionNames, GameConstants.jobNames, GameConstants.genderNames, GameConstants.levelNumerals};
      titleOffset = 24;
      infoBuffer = new StringBuffer();
      // Shown when the selected slot holds no role; it uses tag set 4 with the same colour string
      // as the role summary.
      emptyHint = RichText.openTagTable[4] + "000000f9e964" + "此位置还未建立人物角色,请按左软键或数字5键建立人物" + RichText.closeTagTable[4];
      frameColors = new int[][]{{5517874, 1}};
      int[][] highlightColors = new int[][]{{0, 1}, {15853568, 1}};
      int[][] stripeColors = new int[][]{{0, 1}, {16777215, 1}, {0, 1}};
      // Option cells fit six characters plus 15 pixels, and rows sit cellHeight + 5 apart from y =
      // 50. With a 12-pixel font, cellHeight is 18, the spacing is 23 and row 2 starts at y = 96.
      cellWidth = MainMIDlet.charWidth * 6 + 15;
      cellHeight = MainMIDlet.fontHeight + 6;
      pendingCreate = false;
      selectedSlot = 0;
   }
   //GET_OWNER
   static MainCanvas getOwner(RoleCreationScreen screen) {
      // Static accessor that lets other classes reach the canvas this screen draws on.
      return screen.owner;
   }
   //TITLE
   private static void drawTitle(GraphicsBase graphics, int y, String label) {
      //width
      int width = MainMIDlet.font.measureString(label) + 10;
      // Draws the label on a patterned strip centred on x = 120, as wide as the text plus 10. A
      // label 80 pixels wide gives a 90-pixel strip starting at x = 75. The strip is fontHeight +
      // 6 tall, and the text sits 3 pixels below its top.
      graphics.setLayer(2950917);
      graphics.drawLine(120 - (width >> 1), y, width, MainMIDlet.fontHeight + 6);
      MainCanvas.drawPatternPanel(graphics, 120 - (width >> 1), y, width, MainMIDlet.fontHeight + 6, "1111", ResManager.j164Images[7]);
      MainMIDlet.drawOutlinedText(graphics, label, 120, y + 3, 17, 0, 16187136);
   }

   private void drawFrame(GraphicsBase scr) {
      // Paints the bottom panel that holds the description or role summary, then lays the upper
      // and lower pattern borders over its edges.
      MainCanvas.drawPanel(scr, 9, 199, 222, 82, frameColors, 3217175);
      MainCanvas.drawPatternPanel(scr, 8, 198, 224, 80, "1100", ResManager.j164Images[22]);
      MainCanvas.drawPatternPanel(scr, 8, 200, 224, 82, "0011", ResManager.j164Images[23]);
   }
   //UNLOAD
   public final void unload() {
      // Drops sprites, images and the description box while the screen is away. load recreates
      // what each mode needs, and nameBox is rebuilt only because it is null after this.
      roles = null;
      roleForm = null;
      roleParts = null;
      previewImage = null;
      leftCardImage = null;
      rightCardImage = null;
      nameBox = null;
   }

   /**
    * The cursor must be written before load runs, because load and updatePanelBounds both switch
    * on owner.menuCursor.
    */
   @Override
   public final void setTarget(int target) {
      owner.menuCursor = target;
      load();
      updatePanelBounds();
   }

   /**
    * Dispatches on owner.menuCursor: 0 draws the role cards and summary, 1 draws the creation
    * form, and any other value draws nothing.
    */
   @Override
   public final void paint(GraphicsBase graphicsbase) {
      switch(owner.menuCursor) {
      case 0: //角色界面
         // While a list request is in flight, the owner's sub screen is painted instead of the
         // cards.
         if (!canInteract) {
            MainCanvas.newSubScreen(owner).paint(graphicsbase);
            return;
         }
         MainCanvas.drawBackdrop(graphicsbase);
         MainCanvas.drawHeading(graphicsbase, ResManager.j164Images[32].getHeight() >> 2, "选择角色");
         // Pointer layouts show two cards side by side; platform 6 or the keypad layout shows one
         // centred card.
         if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
            //卡片
            drawFrame(graphicsbase);
            //卡片位置
            MainCanvas.drawPanel(graphicsbase, MainCanvas.getPendingCount() != 0 ? 14 : 130, 60, 96, 120, MainCanvas.frameColors, 1904912);
            // The two panel calls swap x by pending count, so the selected card always gets the
            // second fill and is drawn last. With pending count 0, the first fill goes to x 130
            // and this one to x 14.
            MainCanvas.drawPanel(graphicsbase, MainCanvas.getPendingCount() == 0 ? 14 : 130, 60, 96, 120, MainCanvas.frameColors, 5510934);
            MainCanvas.drawCardFrame(graphicsbase, 14, 60, 96, 120);
            MainCanvas.drawCardFrame(graphicsbase, 130, 60, 96, 120);
         } else {
            drawFrame(graphicsbase);
            MainCanvas.drawPanel(graphicsbase, 72, 60, 96, 120, MainCanvas.frameColors, 5510934);
            MainCanvas.drawCardFrame(graphicsbase, 72, 60, 96, 120);
         }
         //标头字
         drawTitle(graphicsbase, 200 - MainMIDlet.fontHeight, "请点击角色框进入游戏");
         // Paging arrows appear only when there is more than one page, that is, more than two
         // slots.
         if (roles != null && roles.length > 2) {
            graphicsbase.drawImage(ResManager.j164Images[1], 221, 120, 3);
            graphicsbase.drawImageRegion(ResManager.j164Images[1], 0, 0, ResManager.j164Images[1].getWidth(), ResManager.j164Images[1].getHeight(), 2, 19, 120, 3);
         }

         if (roles != null) {
            // An empty role array shows only the hint box, at the position load gave it.
            if (roles.length == 0) {
               infoBox.paint(graphicsbase);
               break;
            }

            // The delete hint shows only when the selected slot holds a role.
            if (roles[(pageIndex << 1) + MainCanvas.getPendingCount()] != null) {
               drawTitle(graphicsbase, 320 - titleOffset, "按#键删除角色");
            }

            for(int index = 0; index < 2; ++index) {
               if (roles[(pageIndex << 1) + index] != null) {
                  //立绘
                  if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
                     // Only the selected card's actor advances its frame, so the other card stands
                     // still.
                     if (MainCanvas.getPendingCount() == index) {
                        roles[(pageIndex << 1) + MainCanvas.getPendingCount()].actor.frameTick++;
                     }
                     // Cards are 116 pixels apart, so the actors stand at x 62 and x 178.
                     roles[(pageIndex << 1) + index].actor.paint(graphicsbase, index * 116 + 62, 140);
                  } else {
                     // The single-card layout reads slots 0 and 1 directly, without the page
                     // offset.
                     if (MainCanvas.getPendingCount() == index) {
                        roles[index].actor.frameTick++;
                     }

                     roles[index].actor.paint(graphicsbase, 118, 140);
                  }
               }
            }
         }
         // Rebuilt every frame: name and level ("级", from stat 0) on the first line, then job,
         // then faction with "势力", each wrapped in tag set 4.
         if (roles != null) {
            if (roles[(pageIndex << 1) + MainCanvas.getPendingCount()] != null) {
               // The buffer is emptied rather than replaced, so it holds only this frame's
               // summary.
               if (infoBuffer.length() > 0) {
                  infoBuffer.delete(0, infoBuffer.length());
               }
               //角色名字
               infoBuffer.append(RichText.openTags[4]).append("000000f9e964").append(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].name).append(RichText.closeTags[4]).append("          ").append(RichText.openTags[4]).append("000000f9e964").append(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].getPlayer().getStat(0) + "级").append(RichText.closeTags[4]).append("\n").append(RichText.openTags[4]).append("000000f9e964").append(GameConstants.jobNames[roles[(pageIndex << 1) + MainCanvas.getPendingCount()].getPlayer().rank]).append(RichText.closeTags[4]).append("\n").append(RichText.openTags[4]).append("000000f9e964").append(GameConstants.factionNames[roles[(pageIndex << 1) + MainCanvas.getPendingCount()].getPlayer().faction]).append("势力").append(RichText.closeTags[4]).append("\n");
               infoBox.setText(infoBuffer.toString());
            } else {
               infoBox.setText(emptyHint);
            }
         } else if (infoBox != null) {
            infoBox.setText(emptyHint);
         }

         // infoBox is assigned only by list-mode load and unload never clears it, so it is null
         // only before the first list load.
         if (infoBox != null) {
            // Overrides the (40, 210) origin that load sets, placing the summary inside the bottom
            // panel.
            infoBox.setOrigin(30, 208);
            infoBox.paint(graphicsbase);
         }
         break;
      // Creation form: the preview column on the left, five labelled rows, then the description
      // panel and the create hint.
      case 1:
         //CreatChar
         MainCanvas.drawScreenFrame(graphicsbase);
         MainCanvas.drawHeading(graphicsbase, 5, "创建角色");
         MainCanvas.drawEdge(graphicsbase, 77, 47, 160, (cellHeight + 5) * 5);
         //背景
         MainCanvas.drawPanel(graphicsbase, 3, 50, 70, 136, MainCanvas.frameColors, 2955801);
         MainCanvas.drawPatternPanel(graphicsbase, 2, 49, 72, 138, "1100", ResManager.j164Images[20]);
         MainCanvas.drawPatternPanel(graphicsbase, 3, 50, 70, 136, "0011", ResManager.j164Images[4]);
         graphicsbase.drawImage(ResManager.j164Images[21], 38, 50, 17);
         // markFont is painted with selection[0], so the mark over the preview column follows the
         // faction choice.
         if (ItemMenu.markFont != null) {
            ItemMenu.markFont.paint(graphicsbase, selection[0], 38, 50 + 17);
         }

         // The preview advances one frame per paint, so its animation speed follows the paint
         // rate.
         if (roleForm != null) {
            roleForm.paint(graphicsbase, 38, 152);
            roleForm.frameTick++;
         }

         // These layouts have no name form, so each frame the name is overwritten with one of two
         // defaults chosen by the gender selection.
         if (MainCanvas.platformType == 6 || MainCanvas.isKeypadLayout()) {
            //名字
            MainCanvas.setRoleName(owner, selection[2] == 0 ? "天域豪杰":"天域侠女");
         }

         for(int i = 0; i < fieldNames.length; ++i) {
            String charName = fieldNames[i];
            String optionValue;
            if (i == focusIndex) {
               if (i == 0) {
                  optionValue = MainCanvas.getRoleName(owner);
               } else {
                  optionValue = optionValues[focusIndex - 1][selection[focusIndex - 1]];
               }
            } else if (i == 0) {
               optionValue = MainCanvas.getRoleName(owner);
            } else {
               optionValue = optionValues[i - 1][selection[i - 1]];
            }

            // flag 0 marks an option row, drawn with arrows and centred text; flag 1 is the name
            // row, drawn left-aligned without arrows.
            int flag = i == 0 ? 1 : 0;
            int y = (cellHeight + 5) * i + 50;
            // The focused row gets its own text colour and a drawBorder cell; the other rows get
            // drawSelectionFrame.
            int color = i == focusIndex ? 16727040 : 16774102;
            int frameColor = i == focusIndex ? 9655654 : -1;
            MainMIDlet.drawOutlinedText(graphicsbase, charName, 80, y, 20, 0, color);
            if (frameColor == -1) {
               ScrollList.drawSelectionFrame(graphicsbase, MainMIDlet.charWidth * 2 + 80 + 8, y - 2, cellWidth, cellHeight);
            } else {
               ScrollList.drawBorder(graphicsbase, MainMIDlet.charWidth * 2 + 80 + 8, y - 2, cellWidth, cellHeight);
            }
            switch(flag) {
            case 0:
               // Arrow images sit at both ends of the value cell; the left one is drawn from the
               // same image through drawImageRegion.
               graphicsbase.drawImage(ResManager.j164Images[1], MainMIDlet.charWidth * 2 + 80 + 8 + cellWidth - 3, y + 5, 24);
               graphicsbase.drawImageRegion(ResManager.j164Images[1], 0, 0, ResManager.j164Images[1].getWidth(), ResManager.j164Images[1].getHeight(), 2, MainMIDlet.charWidth * 2 + 80 + 8 + ResManager.j164Images[1].getWidth() + 1, y + 5, 20);
               graphicsbase.setLayer(16187136);
               // A null value is drawn as an empty string, so drawString never receives null.
               graphicsbase.drawString(optionValue == null ? "" : optionValue, MainMIDlet.charWidth * 3 + 80 + 48, y + 2, 17);
               break;
            case 1:
               graphicsbase.setLayer(16187136);
               graphicsbase.drawString(optionValue == null ? "" : optionValue, MainMIDlet.charWidth * 2 + 80 + 16 + 5, y + 2, 20);
            }
         }

         drawFrame(graphicsbase);
         if (nameBox != null) {
            nameBox.paint(graphicsbase);
         }

         drawTitle(graphicsbase, 320 - titleOffset, "快点左键创建角色");
         break;
      default:
         break;
      }
   }

   /**
    * Handles replies reported as failures. packet.subtype names the request, and for the role list
    * packet.cmd carries the result code.
    */
   public final void onFailure(Packet2 response) throws IOException {
      Packet packet = (Packet)response;
      DataInputStream input = packet.payload.input;
      byte resultCode = packet.cmd;
      switch(packet.subtype) {
      case 1:
         // A failed role list ends the login wait first, whatever the code.
         MainCanvas.resetLoginState(owner);
         switch(resultCode) {
         // Code 2 asks the user to confirm. Confirming sends a subtype 101 request with the same
         // identity fields as the list request, and the dialog reports to the owner's current sub
         // screen.
         case 2:
            TaskWidget dialog = new TaskWidget("您确认自己为手机用户吗？");
            dialog.setShowCmd(4, Screen.buildSendPt(true, 2, 101, new Object[]{MainMIDlet.buildUserTag(), MainMIDlet.channel, "1.6.8", MainCanvas.clientIp, MainCanvas.payNumber}));
            dialog.setExitCmd(25, "lMbN");
            dialog.setProp("listener", owner.subScreens[owner.screenIndex]);
            MainCanvas.showDialog(dialog);
            return;
         // After showing the server text, code 35 falls through to setMode(0), as any other code
         // does.
         case 35:
            owner.showError(input.readUTF());
         default:
            owner.setMode(0);
         }
         break;
      // A create the server refuses (a taken name) shows the server's reason.
      case 2:
      case 35:
         owner.showError(input.readUTF());
         break;
      case 3:
      default:
         break;
      // A failed 101 request returns the owner to mode 0, as a successful one does.
      case 101:
         owner.setMode(0);
      }
   }

   /**
    * Prepares the current mode: mode 0 sends a role-list request and blocks input, and mode 1
    * resets the form with random choices and builds the preview. The card images are created only
    * when null, so they survive between loads.
    */
   public final void load() {
      try {
         if (leftCardImage == null) {
            leftCardImage = PixelImage.createFilled(96, 120, -1711341568);
         }

         if (rightCardImage == null) {
            rightCardImage = PixelImage.createFilled(96, 120, 1711276032);
         }

         switch(owner.menuCursor) {
         case 0: //request the role list
            // The list box is recreated on each list load, starting from the empty-slot hint.
            infoBox = new RichText(emptyHint, MainMIDlet.font, 180, 70);
            infoBox.setOrigin(40, 210);
            PacketBuffer buffer = new PacketBuffer();
            buffer.output.writeUTF(MainMIDlet.buildUserTag());
            buffer.output.writeUTF(MainMIDlet.channel);
            buffer.output.writeUTF("1.6.8");
            buffer.output.writeUTF(MainCanvas.clientIp);
            buffer.output.writeUTF(MainCanvas.payNumber);
            // Group 2, subtype 1 is the role-list request; onSuccess case 1 reads its reply.
            Packet2 request = new Packet((byte)2, (byte)1, MainCanvas.userType, buffer);
            // Input stays blocked until the list reply sets canInteract again.
            canInteract = false;
            request.handler = this;
            owner.connection.send(request);
            break;
         case 1: //角色create
            lastRoleId = -1;
            canInteract = true;
            selectedSlot = 0;
            busy = false;
            // Two empty slots replace any earlier list; a fresh list is fetched when setTarget(0)
            // runs again.
            roles = new EquipScreen[2];
            focusIndex = 0;
            // Gender and style are random, and together they pick the starting sprite codes.
            int gender = MainMIDlet.nextRandom(GameConstants.genderNames.length);
            int style = MainMIDlet.nextRandom(GameConstants.levelNumerals.length);
            // The variant is the single character after the first underscore. For "2_1_0", indexOf
            // gives 1 and substring(2, 3) gives "1", so the variant is 1. (style << 1) + gender
            // must stay below 10 for the ten-entry rows.
            int bodyVariant = Integer.parseInt(roleCodes[0][(style << 1) + gender].substring(roleCodes[0][(style << 1) + gender].indexOf("_") + 1, roleCodes[0][(style << 1) + gender].indexOf("_") + 2));
            int partVariant = Integer.parseInt(roleCodes[3][(style << 1) + gender].substring(roleCodes[3][(style << 1) + gender].indexOf("_") + 1, roleCodes[3][(style << 1) + gender].indexOf("_") + 2));
            // selection is rebuilt in full here, so its six entries keep the layout that the
            // create packet in keyPressed reads.
            selection = new int[]{MainMIDlet.nextRandom(GameConstants.factionNames.length), MainMIDlet.nextRandom(GameConstants.jobNames.length), gender, style, bodyVariant, partVariant};
            if (previewImage == null) {
               previewImage = PixelImage.createFilled(cellWidth, cellHeight, 1275068416);
            }

            // Layers come from roleCodes row by row: parts 0, 1 and 2 from rows 0 to 2, then parts
            // 4, 5 and 6 from rows 3 to 5. Parts 3 and 7 stay null.
            roleParts = new Image[8];
            roleParts[0] = ResManager.loadImage(roleCodes[0][(selection[3] << 1) + selection[2]]);
            roleParts[1] = ResManager.loadImage(roleCodes[1][selection[2]]);
            roleParts[2] = ResManager.loadImage(roleCodes[2][(selection[3] << 1) + selection[2]]);
            roleParts[4] = ResManager.loadImage(roleCodes[3][(selection[3] << 1) + selection[2]]);
            roleParts[5] = ResManager.loadImage(roleCodes[4][(selection[3] << 1) + selection[2]]);
            roleParts[6] = ResManager.loadImage(roleCodes[5][selection[2]]);
            // The gender and style keys later replace entries in roleParts without building a new
            // sprite.
            roleForm = new ActorSprite("", EquipScreen.defaultFrameSetA, EquipScreen.defaultFrameSetB, roleParts, 16845826);
            roleForm.setDirection((byte)5);
            // Clears any name left from an earlier form.
            MainCanvas.setRoleName(owner, "");
            blinkTimer = 0;
            // Built only when null, so its text, origin and colour persist until unload.
            if (nameBox == null) {
               nameBox = new RichText(campDescriptions[selection[0]], MainMIDlet.font, 205, 60);
               nameBox.setOrigin(20, 210);
               nameBox.setDefaultColor(16774102);
            }
         }

         // waitCount is cleared on every load, in both modes.
         owner.waitCount = 0;
      } catch (Throwable thrown) {
         // Checked exceptions from the packet writes or image loading leave load through
         // rethrowUnchecked without being declared.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Reads a successful reply. Group 12, subtype 1 fills the tip list; otherwise the subtype
    * selects the role list, create, delete, enter-game, keypad-create or 101 handling.
    */
   public final void onSuccess(Packet2 response) {
      try {
         //数据包读取
         Packet packet = (Packet)response;
         DataInputStream input = packet.payload.input;
         byte cmd = packet.group;
         byte subtype = packet.subtype;
         if (cmd == 12 && subtype == 1) {
            MainMIDlet.clearTips();
            // The count is followed by that many UTF strings. A count of 0 or less adds none,
            // because the pre-decrement ends the loop at once.
            int tipCount = input.readInt();

            while(--tipCount >= 0) {
               MainMIDlet.addTip(input.readUTF());
            }
         } else {
            switch(subtype) {
            case 1: //role list
               // The game uid and sid are stored under the two location keys as soon as a list
               // arrives.
               MainCanvas.saveKeyValue(ResManager.locationKey, MainCanvas.gameUid);
               MainCanvas.saveKeyValue(ResManager.localListKey, MainCanvas.gameSid);

               try {
                  // tickStamp stores the server clock minus the local clock in milliseconds, so
                  // adding it to local time gives server time.
                  MainCanvas.tickStamp = input.readLong() - System.currentTimeMillis();
                  int roleCount = input.readInt();
                  StringBuffer countText = new StringBuffer();
                  countText.append("人物数量:").append(roleCount).toString();
                  pageIndex = 0;
                  // With no roles on a first visit, the form opens at once through setTarget(1).
                  // The list code below still runs and replaces roles with two empty slots.
                  if (roleCount == 0 && roles == null) {
                     roles = new EquipScreen[2];
                     canInteract = true;
                     setTarget(1);
                  }

                  // Slots round up to whole pages of two. 3 roles give lastPage 1 and 4 slots, 4
                  // roles also give 4, and 0 roles keep one empty page of 2. Because + binds
                  // before <<, the count is (lastPage + 1) * 2.
                  int lastPage = (roleCount - 1) / 2;
                  int slotCount = roleCount == 0 ? 2 : (lastPage + 1 << 1);
                  roles = new EquipScreen[slotCount];
                  for(int slot = 0; slot < roleCount; ++slot) {
                     //read role_data
                     RoleData data = new RoleData();
                     // Each role is a RoleData section followed by one int, which becomes stats[0]
                     // and is shown as the level in the summary.
                     data.readSection(input, (byte)0);
                     int firstStat = input.readInt();
                     data.stats[0] = firstStat;
                     roles[slot] = new EquipScreen(data, 0);
                     // Every listed actor gets the same variant count, state map, direction 5 and
                     // state 1, so all cards show the same pose.
                     roles[slot].actor.setVariantCount((byte)4);
                     roles[slot].actor.stateMap = EquipScreen.FLAGS_A;
                     roles[slot].actor.setDirection((byte)5);
                     roles[slot].actor.setState2((byte)1);
                  }

                  // Normal path: unblock input, end the login wait and leave the switch. The
                  // resetLoginState after the try is reached only on the pending path.
                  if (!pendingCreate) {
                     canInteract = true;
                     MainCanvas.resetLoginState(owner);
                     break;
                  }

                  // After a keypad create, the refreshed list is used to enter the selected slot
                  // straight away. pageIndex was just reset to 0, so that slot is the pending
                  // count.
                  owner.showError("选择角色");
                  PacketBuffer buffer = new PacketBuffer();
                  // Same field order as the enter-game request in keyPressed: role id, username,
                  // last received id, the identity strings, then the connection name chosen by
                  // flags[1][0].
                  buffer.output.writeInt(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].id);
                  buffer.output.writeUTF(MainCanvas.username);
                  buffer.output.writeInt(Packet.lastReceivedId);
                  buffer.output.writeUTF(MainMIDlet.buildUserTag());
                  buffer.output.writeUTF(MainMIDlet.channel);
                  buffer.output.writeUTF("1.6.8");
                  buffer.output.writeUTF(MainCanvas.clientIp);
                  buffer.output.writeUTF(MainCanvas.payNumber);
                  buffer.output.writeUTF(MainCanvas.connectionNames[MainCanvas.flags[1][0]]);
                  Packet2 request = new Packet((byte)2, (byte)4, MainCanvas.userType, buffer);
                  request.handler = this;
                  owner.connection.send(request);
                  // Cleared after sending, so a later list reply does not enter the game again.
                  pendingCreate = false;
               } catch (Exception e) {
                  // A read error is reported and the method returns, skipping resetLoginState and
                  // leaving canInteract unchanged.
                  MainMIDlet.reportError("MainCanvas.ROLE_LIST", e, 10);
                  return;
               }

               MainCanvas.resetLoginState(owner);
               break;
            case 2: //create
               // The new role becomes the player. Its formatted level goes out as a group 12,
               // subtype 1 request with ready false, then the owner moves to screen 3 and the name
               // form is cleared.
               owner.player = new EquipScreen(input);
               PacketBuffer createdBuffer = new PacketBuffer();
               createdBuffer.output.writeInt(owner.player.getPlayer().formatLevel(0));
               Packet createdRequest = new Packet((byte)12, (byte)1, owner.player.id, createdBuffer);
               createdRequest.ready = false;
               createdRequest.handler = this;
               owner.connection.send(createdRequest);
               owner.setScreen(3);
               MainCanvas.setRoleField(owner, (TextInputField)null);
               MainCanvas.setRoleForm(owner, (AccountForm)null);
               break;
            case 3: //delete
               // Dropping roles before setTarget(0) makes paint show only the hint until the new
               // list arrives.
               roles = null;
               setTarget(0);
               break;
            case 4: //enter game
               // Input is blocked from here on, since the owner is moved to screen 3.
               canInteract = false;
               owner.player = new EquipScreen(input);
               PacketBuffer enterBuffer = new PacketBuffer();
               // The level sent comes from the listed role in the selected slot, not from the
               // player just read.
               enterBuffer.output.writeInt(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].getPlayer().formatLevel(0));
               Packet enterRequest = new Packet((byte)12, (byte)1, owner.player.id, enterBuffer);
               enterRequest.ready = false;
               enterRequest.handler = this;
               owner.connection.send(enterRequest);
               if (lastRoleId == owner.player.id) {
                  MainCanvas.flags[0][4] = -1;
               }

               owner.setScreen(3);
               DepotMenu.getInstance().clearStatusText();
               break;
            // A keypad-layout create succeeded: request the list again and mark pendingCreate, so
            // the list reply enters the game.
            case 35:
               PacketBuffer listBuffer = new PacketBuffer();
               listBuffer.output.writeUTF(MainMIDlet.buildUserTag());
               listBuffer.output.writeUTF(MainMIDlet.channel);
               listBuffer.output.writeUTF("1.6.8");
               listBuffer.output.writeUTF(MainCanvas.clientIp);
               listBuffer.output.writeUTF(MainCanvas.payNumber);
               Packet listRequest = new Packet((byte)2, (byte)1, MainCanvas.userType, listBuffer);
               canInteract = false;
               listRequest.ready = true;
               listRequest.handler = this;
               owner.connection.send(listRequest);
               pendingCreate = true;
               break;
            default:
               break;
            // A successful 101 request returns to mode 0 and tells the user the request will be
            // handled later.
            case 101:
               owner.setMode(0);
               owner.showError("请求成功，系统稍后会处理您的请求！");
               break;
            }

         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public final void onLeave() {
      // onLeave frees resources through unload, and onEnter rebuilds them through load.
      unload();
   }

   @Override
   public final void onEnter() {
      load();
   }

   @Override
   public final void readPacket(Packet2 response) {
      // Replies and failures both reach the handlers above through these two entry points.
      onSuccess(response);
   }

   @Override
   public final void writePacket(Packet2 response) throws IOException {
      onFailure(response);
   }

   @Override
   public final void dispose() {
      // dispose only resets the panel bounds for the current mode; it frees nothing.
      updatePanelBounds();
   }

   @Override
   public final boolean handleKey(int key) throws IOException {
      return keyPressed(key);
   }

   /**
    * Handles keys and pointer presses for the current mode and always returns true, so every key
    * counts as consumed. A tap calls keyPressed again with the key code it stands for, so taps
    * follow the same paths as keys.
    */
   public final boolean keyPressed(int key) throws IOException {
      // While input is blocked, every key is still reported as handled.
      if (!canInteract) {
         return true;
      } else {
         switch(owner.menuCursor) {
         case 0: //角色界面
            // key 0 is a pointer press at MainCanvas.pointerX/touchY
            if (key == 0) {
               if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
                  // The left card spans x 14 to 110 and y 60 to 180. A tap there first moves to
                  // slot 0 with key 4 if needed, then acts as the select key 8192.
                  if (MainCanvas.pointerX >= 14 && MainCanvas.pointerX <= 110 && MainCanvas.pointerY >= 60 && MainCanvas.pointerY <= 180) {
                     if (MainCanvas.getPendingCount() != 0) {
                        keyPressed(4);
                     }

                     keyPressed(8192);
                     break;
                  }
                  if (MainCanvas.pointerX >= 130 && MainCanvas.pointerX <= 226 && MainCanvas.pointerY >= 60 && MainCanvas.pointerY <= 180) {
                     if (MainCanvas.getPendingCount() == 0) {
                        keyPressed(32);
                     }

                     keyPressed(8192);
                     break;
                  }
               } else if (MainCanvas.pointerX >= 72 && MainCanvas.pointerX <= 168 && MainCanvas.pointerY >= 60 && MainCanvas.pointerY <= 180) {
                  keyPressed(8192);
               }

               // A tap below y 298 between x 20 and 220 hits the delete hint drawn at y 296 and
               // sends key 65536.
               if (MainCanvas.pointerX >= 20 && MainCanvas.pointerX <= 220 && MainCanvas.pointerY > 298) {
                  keyPressed(65536);
                  break;
               }
               // Any other tap pages by screen half: x up to 120 acts as key 4, and the rest as
               // key 32.
               if (MainCanvas.pointerX <= 120) {
                  keyPressed(4);
                  break;
               }
               keyPressed(32);
               break;
            }
            switch(key) {
            case 4:
            case 4194304:
               // From the right card, key 4 moves to the left card. From the left card it goes to
               // the previous page's right card, wrapping from page 0 to the last page. With only
               // one page, nothing changes.
               if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
                  if (MainCanvas.getPendingCount() > 0) {
                     MainCanvas.decrementPendingCount();
                  } else {
                     // lastPage is 0 for up to two slots, length / 2 - 1 for even lengths and
                     // length / 2 for odd ones, so 6 slots give 2.
                     int lastPage = roles.length <= 2 ? 0 : (roles.length % 2 == 0 ? roles.length / 2 - 1 : roles.length / 2);
                     if (lastPage > 0) {
                        if (pageIndex <= 0) {
                           pageIndex = roles.length <= 2 ? 0 : (roles.length % 2 == 0 ? roles.length / 2 - 1 : roles.length / 2);
                        } else {
                           --pageIndex;
                        }

                        MainCanvas.setPendingCount(1);
                     }
                  }
               } else {
                  MainCanvas.setPendingCount(0);
               }
               break;
            case 32:
            case 16777216:
               if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
                  // Mirror of key 4: from the left card move right, and from the right card go to
                  // the next page's left card, wrapping past the last page to page 0.
                  if (MainCanvas.getPendingCount() <= 0) {
                     MainCanvas.incrementPendingCount();
                  } else {
                     int lastPage = roles.length <= 2 ? 0 : (roles.length % 2 == 0 ? roles.length / 2 - 1 : roles.length / 2);
                     if (lastPage > 0) {
                        if (pageIndex >= (roles.length <= 2 ? 0 : (roles.length % 2 == 0 ? roles.length / 2 - 1 : roles.length / 2))) {
                           pageIndex = 0;
                        } else {
                           ++pageIndex;
                        }

                        MainCanvas.setPendingCount(0);
                     }
                  }
               } else {
                  MainCanvas.setPendingCount(0);
               }
               break;
            case 256:
            case 8192:
            case 8388608:
               // The single-card layouts always act on pending count 0.
               if (MainCanvas.platformType == 6 || MainCanvas.isKeypadLayout()) {
                  MainCanvas.setPendingCount(0);
               }

               // An occupied slot sends the enter-game request, group 2 subtype 4. An empty slot,
               // or an empty list, opens the creation form instead.
               if (roles != null && roles.length > 0 && roles[(pageIndex << 1) + MainCanvas.getPendingCount()] != null) {
                  PacketBuffer buffer = new PacketBuffer();
                  buffer.output.writeInt(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].id);
                  buffer.output.writeUTF(MainCanvas.username);
                  buffer.output.writeInt(Packet.lastReceivedId);
                  buffer.output.writeUTF(MainMIDlet.buildUserTag());
                  buffer.output.writeUTF(MainMIDlet.channel);
                  buffer.output.writeUTF("1.6.8");
                  buffer.output.writeUTF(MainCanvas.clientIp);
                  buffer.output.writeUTF(MainCanvas.payNumber);
                  buffer.output.writeUTF(MainCanvas.connectionNames[MainCanvas.flags[1][0]]);
                  Packet2 request = new Packet((byte)2, (byte)4, MainCanvas.userType, buffer);
                  request.handler = this;
                  owner.connection.send(request);
               } else {
                  setTarget(1);
               }
               break;
            case 16384:
               // Leaving the list sets menuPending, changes platformType to -2 and switches the
               // owner to screen 1.
               MainCanvas.menuPending = true;
               MainCanvas.platformType = -2;
               owner.setScreen(1);
               break;
            case 65536:
               // Delete asks for confirmation. The dialog's command sends group 2, subtype 3 with
               // the role id, and onSuccess case 3 then reloads the list.
               if (roles != null && roles[(pageIndex << 1) + MainCanvas.getPendingCount()] != null) {
                  TaskWidget dialog = new TaskWidget("确定要删除吗?");
                  dialog.setShowCmd(1, Screen.buildSendPt(true, 2, 3, new Object[]{new Integer(roles[(pageIndex << 1) + MainCanvas.getPendingCount()].id)}));
                  dialog.setExitCmd(24, "!back");
                  dialog.setProp("listener", owner.subScreens[owner.screenIndex]);
                  MainCanvas.showDialog(dialog);
               }
               break;
            default:
               break;
            }
            break;
         // Exceptions in the form are reported with code 8, and the key is still treated as
         // handled.
         case 1:
            //role creation
            try {
               if (key == 0) {
                  // Each row has three tap zones: the strip at the left end of the value steps the
                  // option back, the strip at the right end steps it forward, and the cell itself
                  // focuses the row or, if it is already focused, steps forward.
                  if (MainCanvas.pointerX >= MainMIDlet.charWidth * 2 + 80 && MainCanvas.pointerX <= MainMIDlet.charWidth * 3 + 80) {
                     int count = fieldNames.length;

                     for(int row = 0; row < count; ++row) {
                        if (MainCanvas.pointerY >= (cellHeight + 5) * row + 50 && MainCanvas.pointerY <= cellHeight * row + 50 + 5 + cellHeight) {
                           focusIndex = row;
                           keyPressed(4);
                           break;
                        }
                     }
                     break;
                  }
                  if (MainCanvas.pointerX <= MainMIDlet.charWidth * 2 + 80 + cellWidth && MainCanvas.pointerX >= cellWidth + 80 + MainMIDlet.charWidth * 1) {
                     int count = fieldNames.length;

                     for(int row = 0; row < count; ++row) {
                        if (MainCanvas.pointerY >= cellHeight * row + 50 + 5 && MainCanvas.pointerY <= cellHeight * row + 50 + 5 + cellHeight) {
                           focusIndex = row;
                           keyPressed(32);
                           break;
                        }
                     }
                     break;
                  }
                  if (MainCanvas.pointerX >= MainMIDlet.charWidth * 2 + 80 && MainCanvas.pointerX <= cellWidth + 80 + MainMIDlet.charWidth * 2 && MainCanvas.pointerY >= 50 && MainCanvas.pointerY <= fieldNames.length * (cellHeight + 5) + 50) {
                     int count = fieldNames.length;

                     for(int row = 0; row < count; ++row) {
                        if (MainCanvas.pointerY >= cellHeight * row + 50 + 5 && MainCanvas.pointerY <= cellHeight * row + 50 + 5 + cellHeight) {
                           if (focusIndex == row) {
                              keyPressed(32);
                              break;
                           }

                           // Focusing a row swaps the description: row 2 shows the profession
                           // text, and every other row shows the camp text.
                           focusIndex = row;
                           nameBox.setText(focusIndex == 2 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                           blinkTimer = 0;
                           nameBox.scrollY = 0;
                           break;
                        }
                     }
                  }
                  break;
               }
               int field;
               switch(key) {
               //up
               case 2:
               case 1048576:
                  // Up wraps from row 0 to the last row.
                  --focusIndex;
                  if (focusIndex < 0) {
                     focusIndex = fieldNames.length - 1;
                  }

                  nameBox.setText(focusIndex == 2 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                  blinkTimer = 0;
                  nameBox.scrollY = 0;
                  break;
               case 4:
               case 4194304:
                  // Row 0 has no option to step, so key 4 does nothing there.
                  if (focusIndex > 0) {
                     field = focusIndex - 1;
                     // Steps back with wrap, so option 0 goes to the last option.
                     --selection[field];
                     if (selection[field] < 0) {
                        selection[field] = optionValues[field].length - 1;
                     }

                     // Gender (field 2) and style (field 3) change which codes apply, so all six
                     // preview layers and both variant digits are reloaded together. Faction and
                     // job change only the text.
                     switch(field) {
                     case 2:
                     case 3:
                        roleParts[0] = ResManager.loadImage(roleCodes[0][(selection[3] << 1) + selection[2]]);
                        roleParts[1] = ResManager.loadImage(roleCodes[1][selection[2]]);
                        roleParts[2] = ResManager.loadImage(roleCodes[2][(selection[3] << 1) + selection[2]]);
                        roleParts[4] = ResManager.loadImage(roleCodes[3][(selection[3] << 1) + selection[2]]);
                        roleParts[5] = ResManager.loadImage(roleCodes[4][(selection[3] << 1) + selection[2]]);
                        roleParts[6] = ResManager.loadImage(roleCodes[5][selection[2]]);
                        selection[4] = Integer.parseInt(roleCodes[0][(selection[3] << 1) + selection[2]].substring(roleCodes[0][(selection[3] << 1) + selection[2]].indexOf("_") + 1, roleCodes[0][(selection[3] << 1) + selection[2]].indexOf("_") + 2));
                        selection[5] = Integer.parseInt(roleCodes[3][(selection[3] << 1) + selection[2]].substring(roleCodes[3][(selection[3] << 1) + selection[2]].indexOf("_") + 1, roleCodes[3][(selection[3] << 1) + selection[2]].indexOf("_") + 2));
                     }

                     // field 1 is the job, so stepping it shows its profession text; the other
                     // fields show the faction's camp text.
                     nameBox.setText(field == 1 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                     blinkTimer = 0;
                     nameBox.scrollY = 0;
                  }
                  break;
               case 32:
               case 256:
               case 8388608:
               case 16777216:
                  // The forward keys step the option, wrapping to 0. On the name row they instead
                  // open the name form on pointer layouts.
                  if (focusIndex > 0) {
                     field = focusIndex - 1;
                     ++selection[field];
                     if (selection[field] > optionValues[field].length - 1) {
                        selection[field] = 0;
                     }

                     switch(field) {
                     case 2:
                     case 3:
                        roleParts[0] = ResManager.loadImage(roleCodes[0][(selection[3] << 1) + selection[2]]);
                        roleParts[1] = ResManager.loadImage(roleCodes[1][selection[2]]);
                        roleParts[2] = ResManager.loadImage(roleCodes[2][(selection[3] << 1) + selection[2]]);
                        roleParts[4] = ResManager.loadImage(roleCodes[3][(selection[3] << 1) + selection[2]]);
                        roleParts[5] = ResManager.loadImage(roleCodes[4][(selection[3] << 1) + selection[2]]);
                        roleParts[6] = ResManager.loadImage(roleCodes[5][selection[2]]);
                        selection[4] = Integer.parseInt(roleCodes[0][(selection[3] << 1) + selection[2]].substring(roleCodes[0][(selection[3] << 1) + selection[2]].indexOf("_") + 1, roleCodes[0][(selection[3] << 1) + selection[2]].indexOf("_") + 2));
                        selection[5] = Integer.parseInt(roleCodes[3][(selection[3] << 1) + selection[2]].substring(roleCodes[3][(selection[3] << 1) + selection[2]].indexOf("_") + 1, roleCodes[3][(selection[3] << 1) + selection[2]].indexOf("_") + 2));
                     }

                     nameBox.setText(field == 1 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                  } else {
                     if (MainCanvas.platformType != 6 && !MainCanvas.isKeypadLayout()) {
                        // The form and field are stored on the owner, and a successful create
                        // clears them there. NameInputListener is given this screen.
                        MainCanvas.setRoleForm(owner, new AccountForm("输入角色名"));
                        MainCanvas.setRoleField(owner, new TextInputField("角色名", null, 6, 0));
                        MainCanvas.getRoleForm(owner).setField(MainCanvas.getRoleField(owner));
                        MainCanvas.getRoleForm(owner).setHint("不超过6字且只能为中英文或数字");
                        MainCanvas.getRoleForm(owner).setShown(true);
                        MainCanvas.getRoleForm(owner).setListener(new NameInputListener(this));
                     }

                     nameBox.setText(focusIndex == 2 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                  }
                  blinkTimer = 0;
                  nameBox.scrollY = 0;
                  break;
               case 64:
               case 67108864:
                  ++focusIndex;
                  if (focusIndex >= fieldNames.length) {
                     focusIndex = 0;
                  }

                  nameBox.setText(focusIndex == 2 ? professionDescriptions[selection[1]] : campDescriptions[selection[0]]);
                  blinkTimer = 0;
                  nameBox.scrollY = 0;
                  break;
               case 8192:
                  // A name that fails isValidRoleName stops the create with an error message and
                  // sends nothing.
                  if (!MainCanvas.isValidRoleName(MainCanvas.getRoleName(owner))) {
                     owner.showError("角色名不合法");
                     break;
                  }

                  PacketBuffer buffer = new PacketBuffer();
                  selectedSlot = MainCanvas.getPendingCount();
                  Packet2 request;
                  // Without the keypad layout, subtype 2 carries the typed name plus extra
                  // identity fields. The keypad layout sends subtype 35 without a name, and its
                  // reply leads to the auto-enter path in onSuccess.
                  if (!MainCanvas.isKeypadLayout()) {
                     // Field order is faction, gender, name, job, style, then the two variants,
                     // which is not the order of selection.
                     buffer.output.writeInt(selection[0]);
                     buffer.output.writeInt(selection[2]);
                     buffer.output.writeUTF(MainCanvas.getRoleName(owner));
                     buffer.output.writeInt(selection[1]);
                     buffer.output.writeInt(selection[3]);
                     buffer.output.writeInt(selection[4]);
                     buffer.output.writeInt(selection[5]);
                     buffer.output.writeUTF(MainMIDlet.buildUserTag());
                     buffer.output.writeUTF(MainMIDlet.channel);
                     buffer.output.writeUTF("1.6.8");
                     buffer.output.writeUTF(MainCanvas.clientIp);
                     buffer.output.writeUTF(MainCanvas.payNumber);
                     buffer.output.writeUTF(MainCanvas.connectionNames[MainCanvas.flags[1][0]]);
                     // versionCode must be a decimal string, or parseInt throws and the catch
                     // below reports it.
                     buffer.output.writeInt(Integer.parseInt(MainMIDlet.versionCode));
                     request = new Packet((byte)2, (byte)2, MainCanvas.userType, buffer);
                  } else {
                     buffer.output.writeInt(selection[0]);
                     buffer.output.writeInt(selection[2]);
                     buffer.output.writeInt(selection[1]);
                     buffer.output.writeInt(selection[3]);
                     buffer.output.writeInt(selection[4]);
                     buffer.output.writeInt(selection[5]);
                     buffer.output.writeUTF(MainMIDlet.buildUserTag());
                     buffer.output.writeUTF(MainMIDlet.channel);
                     buffer.output.writeUTF("1.6.8");
                     request = new Packet((byte)2, (byte)35, MainCanvas.userType, buffer);
                  }

                  request.handler = this;
                  owner.connection.send(request);
                  break;
               case 16384:
                  // Going back switches to mode 0, and its load requests the role list again.
                  setTarget(0);
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               MainMIDlet.reportError("createRoleError:", e, 8);
            }
            break;
         default:
            break;
         }
      }

      return true;
   }

   /**
    * Auto-scrolls the current mode's text box. Once blinkTimer passes 20 ticks, the box scrolls
    * one step per tick until it reaches the bottom, which resets the timer. If the box is still at
    * the bottom at tick 19, it jumps back to the top. So after reaching the bottom, the box waits
    * 19 ticks, returns to the top, and starts scrolling again 20 ticks later.
    */
   @Override
   public final void update() {
      switch(owner.menuCursor) {
      case 0:
         if (infoBox != null) {
            ++blinkTimer;
            if (blinkTimer == 19 && infoBox.isAtBottom()) {
               blinkTimer = 0;
               infoBox.scrollY = 0;
            }

            if (blinkTimer >= 20) {
               infoBox.scroll(1);
               if (infoBox.isAtBottom()) {
                  blinkTimer = 0;
               }
            }
         }
         break;
      case 1:
         if (nameBox != null) {
            ++blinkTimer;
            if (blinkTimer == 19 && nameBox.isAtBottom()) {
               blinkTimer = 0;
               nameBox.scrollY = 0;
            }

            if (blinkTimer >= 20) {
               nameBox.scroll(1);
               if (nameBox.isAtBottom()) {
                  blinkTimer = 0;
               }
            }
         }
      }

   }
//MENUBOUND
   public final void updatePanelBounds() {
      // Passes a two-value array to owner.setScreen: {1, 28} for the list and {18, 24} for the
      // form. Other modes pass nothing.
      switch(owner.menuCursor) {
      case 0:
         owner.setScreen(new int[]{1, 28});
         break;
      case 1:
         owner.setScreen(new int[]{18, 24});
      }

   }
//RETHROW
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // T is erased, so the cast has no effect at run time and the throwable leaves unchanged
      // while the compiler treats it as unchecked. The method never returns; callers write throw
      // rethrowUnchecked(...) only to end the path for the compiler.
      throw (T) thrown;
   }
}
