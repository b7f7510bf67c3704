package unnamed;

import game.MainMIDlet;

public final class TradeScreen implements LifecycleHooks, GameScreen {

    private SpinnerChoice categoryList;

    // 高亮
    private PixelImage frameImage2;
    private int countValue;

    private ItemSlot2[] bagSlots;
    private ItemSlot2[] boughtItems;

    private ItemBag itemPool;
    private ItemBag petPool;


    // 0左边，1右边
    private int activeSide;

    // 当前光标所在行
    private int buyPrice;
    private String dealerName;
    private boolean busy2;
    private boolean ready;

    private DepotMenu detailView;
    private int cursor3;

    private int count;
    private ScrollList activeMenu;
    private boolean visible;
    private MainCanvas canvas = MainMIDlet.gameEngine;

    private final String[] colorNames = {
            "全部", "白色", "绿色", "黄色", "橙色", "紫色"
    };
    private int slotCount = 3;
    private int[] offsets = {-240};
    private Horse ownPet = null;
    private Horse otherPet = null;
    private boolean autoRefresh = false;
    private ActorSprite cardInfo = null;
    private final int[][] borderPatch = Config.borderPatch;

    public final void paint3(GraphicsBase g) {
        // When autoRefresh is set, only the mount panel from detailView is drawn and the trade
        // layout is skipped.
        if (autoRefresh) {
            detailView.paintPetPanel(g);
        } else {
            // When visible is set, the bag view is drawn instead of the two trade columns.
            if (visible) {
                canvas.player.drawTitle(g, "包裹");
                // The panel is placed only when the role has a non-empty username.
                if (!canvas.player.getRole().username.isEmpty()) {
                    // x is 120, or 120 minus inputBoxW in layout mode 1; y counts rows from the
                    // cursor row minus a mode-dependent row count, then adds 167 plus half a font
                    // height plus 2.
                    canvas.setPanelPosition(
                            canvas.player.layoutMode == 0 ? 120 : 120 - canvas.inputBoxW,
                            MainMIDlet.fontHeight * (canvas.player.rowIndex -
                                    (canvas.player.layoutMode == 1 ? canvas.player.rowCountA : canvas.player.rowCountB)) +
                                    167
                                    + (MainMIDlet.fontHeight / 2) + 2,
                            99
                    );
                    canvas.paintPanel(g);
                }
            } else {
                MainCanvas.drawTitle(g, "交易");
                Config.drawFrame(g, 5, 167, 232, MainCanvas.scrollAreaH + MainCanvas.rowH);
                Config.drawFrame(g, 123, 25, 116, 140, -1);
                Config.drawFrame(g, 5, 25, 116, 140, -1);
                // buyPrice is the cursor row: rows below slotCount get the highlight, and buyPrice
                // equal to slotCount puts the cursor on the money badge instead, passed as its
                // selected flag.
                if (buyPrice < slotCount) {
                    if (frameImage2 != null) {
                        frameImage2.draw(g, activeSide == 0 ? 2 + 5 : 120 + 5,
                                buyPrice * MainMIDlet.fontHeight + 177 + 8, 20);
                    }
                    g.drawImage(ResManager.j164Images[27], activeSide == 0 ? 2 + 5 : 120 + 5,
                            buyPrice * MainMIDlet.fontHeight + 177 + 8, 20);
                }
                if (busy2) {
                    Config.drawFrame(g, 125, 169, 111, MainCanvas.scrollAreaH - 4, borderPatch, -1);
                }
                if (ready) {
                    Config.drawFrame(g, 7, 169, 111, MainCanvas.scrollAreaH - 4, borderPatch, -1);
                }

                // 左侧物品栏
                for (int i = 0; i < bagSlots.length + 1; i++) {
                    if (i == 0) {
                        if (ownPet != null && buyPrice == 0 && activeSide == 0) {
                            detailView.cardView.paint(g);
                            Config.drawCardFrame(detailView.cardView);
                            if (cardInfo != null) {
                                cardInfo.handleInput(false);
                                cardInfo.state2 = (ownPet.rank == 0 ? (byte) 0 : (byte) 1);
                                cardInfo.paint(g, 63, 105);
                            }

                        }
                    } else if (bagSlots[i - 1] != null) {
                        // The quality colour is used only for equipment whose stats are set; other
                        // items fall back to the default text colour.
                        if (bagSlots[i - 1].getItem() instanceof Equipment
                                && ((Equipment) bagSlots[i - 1].getItem()).stats != null) {
                            g.setLayer(GameConstants.colorValues[(
                                    (Equipment) bagSlots[i - 1].getItem()).getStat(3)]);
                        } else {
                            g.setLayer(16774102);
                        }
                        ItemMenu.drawLabel(g, null, bagSlots[i - 1].getItem().name, 11, MainMIDlet.fontHeight * i + 177 + 7);
                        g.drawString("X" + bagSlots[i - 1].count, 114, MainMIDlet.fontHeight * i + 177 + 7, 24);

                        // 光标所在物品显示大图
                        if (activeSide == 0 && i == buyPrice) {
                            bagSlots[i - 1].getItem().drawScaled(g, 131, 35, 96, 120);
                            bagSlots[i - 1].getItem().draw(g, 63, 105);
                        }
                    } else {
                        g.setLayer(16774102);
                        g.drawString("物品", 115, MainMIDlet.fontHeight * i + 177 + 7, 24);
                    }
                }

                // 右侧物品栏
                for (int i = 0; i < boughtItems.length + 1; i++) {
                    if (i == 0) {
                        // The other side's mount card is shown only when the cursor is on row 0 of
                        // the right column and that mount has an id other than -1, which is
                        // treated as no mount.
                        if (activeSide == 1 && i == buyPrice
                                && otherPet != null && otherPet.id != -1) {
                            if (otherPet != null) {
                                if (detailView.cardView != null) {
                                    detailView.cardView.paint(g);
                                    Config.drawCardFrame(detailView.cardView);
                                }
                                if (cardInfo != null) {
                                    cardInfo.handleInput(false);
                                    cardInfo.state2 = (otherPet.rank == 0 ? (byte) 0 : (byte) 1);
                                    cardInfo.paint(g, 63, 105);
                                }
                            }
                        }
                    } else if (boughtItems[i - 1] != null) {
                        // Unlike the left column, this side reads the quality colour without
                        // checking stats first.
                        if (boughtItems[i - 1].getItem() instanceof Equipment) {
                            g.setLayer(GameConstants.colorValues[(
                                    (Equipment) boughtItems[i - 1].getItem()).getStat(3)]);
                        } else {
                            g.setLayer(16774102);
                        }
                        ItemMenu.drawLabel(g, null, boughtItems[i - 1].getItem().name, 129, MainMIDlet.fontHeight * i + 177 + 7);
                        g.drawString("X" + boughtItems[i - 1].count, 234, MainMIDlet.fontHeight * i + 177 + 7, 24);

                        if (activeSide == 1 && i == buyPrice) {
                            boughtItems[i - 1].getItem().drawScaled(g, 131, 35, 96, 120);
                            boughtItems[i - 1].getItem().draw(g, 63, 105);
                        }
                    } else {
                        g.setLayer(16774102);
                        g.drawString("物品", 230, MainMIDlet.fontHeight * i + 177 + 7, 24);
                    }
                }

                // 双方骑宠名
                g.setLayer(16774102);
                // Both mount names sit in the row-0 label area; the placeholder is drawn when
                // there is no mount, or for the other side when its id is -1.
                g.drawString(ownPet == null ? "骑宠" : ownPet.name, 115,
                        MainMIDlet.fontHeight + 177 + 5, 40);
                g.drawString(otherPet != null && otherPet.id != -1 ? otherPet.name : "骑宠", 230,
                        MainMIDlet.fontHeight + 177 + 5, 40);

                // 双方金额
                MainCanvas.drawBadge(g, 7, MainCanvas.chatBoxBottom + (MainCanvas.rowH >> 1) - 7,
                        ResManager.faceImages[23], itemPool.money,
                        (buyPrice == slotCount ? 1 : 0));
                MainCanvas.drawBadge(g, 123, MainCanvas.chatBoxBottom + (MainCanvas.rowH >> 1) - 7,
                        ResManager.faceImages[23], petPool.money, 0);

                // 滚动提示文字
                MainMIDlet.drawScrollingText(g, dealerName, 0, 167 - MainMIDlet.fontHeight, 240, 8, 240, offsets, 5251593, 65280);
                // The open menu is drawn last so it covers the trade columns.
                if (activeMenu != null) {
                    activeMenu.paint(g);
                }
            }
        }
    }

}
