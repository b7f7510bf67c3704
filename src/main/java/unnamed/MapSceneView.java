/*
 * Runs the on-map view of a RoomScene. It paints the map with entity and player status overlays,
 * routes key presses through a stack of modal layers, moves the local actor each tick, and turns
 * server replies into profile views, party and guild state and battle scenes. handleKey checks the
 * layers in a fixed order: scene dialog, inspected profile (target), visible action menu, player
 * picker, then free roaming. Only the first open layer handles the key. The action menu and player
 * picker work together: the action menu stores the chosen code array, and the picker reads it back
 * after the action menu is hidden. Requests sent from here name this view as handler, and
 * readPacket builds the state (target, party tracker, battle page) that later paint, handleKey and
 * update calls rely on.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

final class MapSceneView implements GameScreen {
	/**
	 * Menu of labels picked by the current code array. It is hidden rather than cleared while the
	 * player picker is open, because the picker still reads its selected code.
	 */
	private ScrollList actionMenu;
	/**
	 * Label table indexed by action code: code n shows actionLabels[n]. The code, not the row
	 * position, decides what a selection does in handleKey.
	 */
	private final String[] actionLabels = new String[] { "观察", "献花", "邀请入队",
			"加入队伍", "离开队伍", "解散队伍", "交易", "好友", "PK", "聊天", "邀请帮派",
			"黑名单" };
	/**
	 * Code set for a player with no party. Each Simple variant omits code 10 and is used when
	 * canInviteToGuild is false. Leader sets replace code 3 with 5, and member sets replace codes
	 * 2 and 3 with 4.
	 */
	private final int[] soloMenuCodes = new int[] { 0, 1, 2, 3, 6, 7, 8, 9, 10 };
	private final int[] soloSimpleCodes = new int[] { 0, 1, 2, 3, 6, 7, 8, 9 };
	private final int[] leaderMenuCodes = new int[] { 0, 1, 2, 5, 6, 7, 8, 9, 10 };
	private final int[] leaderSimpleCodes = new int[] { 0, 1, 2, 5, 6, 7, 8, 9 };
	private final int[] memberMenuCodes = new int[] { 0, 1, 4, 6, 7, 8, 9, 10 };
	private final int[] memberSimpleCodes = new int[] { 0, 1, 4, 6, 7, 8, 9 };
	/**
	 * Picker of nearby player names. Its extraData[0] holds the EquipScreen array in the same
	 * order, so selectedIndex resolves the chosen player. It is only set while actionMenu is also
	 * non-null.
	 */
	private ScrollList playerMenu;
	/**
	 * Profile of another player, built from a group 2 action 5 reply. While non-null it takes all
	 * key input that the scene dialog does not, and update skips movement and triggers.
	 */
	private EquipScreen target;
	private TaskWidget textBox;
	/**
	 * Second column of the chosen choice pair. An empty string means the text box only offers a
	 * back action, so confirming just closes it.
	 */
	private String text;
	/**
	 * Both labels are matched by text in handleKey, so the sub menu's choice is identified by
	 * string equality, not by index.
	 */
	private final String[] subMenuLabels = { "查看属性", "获得方式" };
	private ScrollList subMenu;
	/**
	 * Set when the first sub menu label is chosen. paint then draws a badge for the focused slot's
	 * card, and only code 16384 clears it.
	 */
	private boolean detailOpen;
	/**
	 * Shared RoomScene whose map, entities and dialog state this view reads and changes.
	 */
	private final RoomScene scene;

	MapSceneView(RoomScene scene) {
		this.scene = scene;
	}

	/**
	 * Reads a shortcut pair from MainCanvas.tokens: tokens[slot] is a name and tokens[slot+1] its
	 * kind, "1" for an inventory item and "2" for a skill; any other kind does nothing. For
	 * example, slot 2 reads tokens[2] and tokens[3]. An item must exist, be usable by the profile
	 * and be allowed by scene.allowFight before player.useItem runs.
	 */
	private void useItem(int slot) {
		if (MainCanvas.tokens[slot + 1].equals(String.valueOf(1))) {
			// findByName receives the kind parsed back to an int, which in this branch is always
			// 1.
			ItemSlot2 inventoryItem = GameEngine.engine.player.getPlayer().inventory
					.findByName(MainCanvas.tokens[slot], Integer
							.parseInt(MainCanvas.tokens[slot + 1]), 0);

			if (inventoryItem == null) {
				GameEngine.engine.showMessage("您这个道具已经使用完了!");
				return;
			}

			// This cast assumes every inventory item found here is a Prop. Any other type throws
			// ClassCastException to the caller.
			Prop weaponDefinition = (Prop) inventoryItem.getItem();

			if (!GameEngine.engine.player.getProfile().canUse(weaponDefinition)) {
				GameEngine.engine.showMessage("这个道具不能使用或者您的等级还不能使用它");
				return;
			}

			// The scene check runs last, so an unusable item reports the usage message even in
			// scenes that forbid items.
			if (!this.scene.allowFight) {
				GameEngine.engine.showMessage("此场景不能使用道具");
				return;
			}

			GameEngine.engine.player.useItem(inventoryItem);
		} else if (MainCanvas.tokens[slot + 1]
				.equals(String.valueOf(2))) {
			Skill skillDefinition = GameEngine.engine.player.getPlayer().getSkill(
					MainCanvas.tokens[slot]);

			if (skillDefinition == null) {
				GameEngine.engine.showMessage("此人物没有这个技能");
				return;
			}

			// Skills with target mode 1 are refused just like uncastable ones, so only other
			// target modes reach sendSkillUse.
			if (!GameEngine.engine.player.getProfile().canCast(
					skillDefinition)
					|| skillDefinition.getTargetMode() == 1) {
				GameEngine.engine.showMessage("您现在不能使用此技能了！");
				return;
			}

			GameEngine.engine.player.sendSkillUse(skillDefinition);
		}
	}

	@Override
	public final void onLeave() {
	}

	@Override
	public final void setTarget(int id) {
	}

	@Override
	public final void paint(GraphicsBase graphics) {
		// The map is drawn first so every status and overlay below lands on top of it.
		this.scene.map.paint(graphics);

		System.currentTimeMillis();

		// An exception in this block ends the remaining status drawing for the frame, but the
		// dialog, menus and HUD below still paint.
		try {
			Enumeration scripts = this.scene.entities.elements();

			do {
				if (!scripts.hasMoreElements()) {
					break;
				}

				ItemMenu script = (ItemMenu) scripts.nextElement();

				// Only scripts whose actor is currently on the map draw their status.
				if (this.scene.map.containsActor(script.actor)) {
					script.drawStatus(graphics);
				}
			} while (true);

			// All three shared tskFiles advance once per paint call that gets this far.
			for (int i = 0; i < 3; i++)
				ItemMenu.tskFiles[i].advance();

			Enumeration profiles = this.scene.choicesById.elements();

			do {
				if (!profiles.hasMoreElements()) {
					break;
				}

				EquipScreen peerProfile = (EquipScreen) profiles
						.nextElement();

				peerProfile.drawStatus(graphics);
			} while (true);
		} catch (Exception e) {
		}

		// Drawing priority: a scene dialog hides everything else, a visible action menu comes
		// next, and only then are the player picker and the profile view or HUD drawn.
		if (RoomScene.getDialogView(this.scene) != null) {
			RoomScene.getDialogView(this.scene).paint(graphics);
		} else if ((this.actionMenu != null) && (this.actionMenu.visible)) {
			this.actionMenu.paint(graphics);
		} else {
			// The picker is drawn beneath the profile view when both exist.
			if (this.playerMenu != null) {
				this.playerMenu.paint(graphics);
			}

			if (this.target != null) {
				this.target.drawTop(graphics);

				if (this.subMenu != null) {
					this.subMenu.paint(graphics);
				}

				// The badge uses the card in the slot chosen through
				// EquipScreen.slotIndexes[focusSlot], the same lookup handleKey uses for queries.
				if (this.detailOpen) {
					DepotMenu.drawBadge(
							graphics,
							this.target
									.getCard(EquipScreen.slotIndexes[this.target.focusSlot]));
				}

				if (this.target.choiceMenu != null) {
					this.target.choiceMenu.paint(graphics);
				}

				if (this.textBox != null)
					this.textBox.drawScene(graphics);
			} else {
				// Free-roaming HUD: MainCanvas.flags[0][3] toggles the minimap and flags[0][2]
				// toggles chat. Minimap exceptions are swallowed so the rest of the HUD still
				// draws.
				try {
					if (MainCanvas.flags[0][3] == 1) {
						RoomScene.drawMinimap(this.scene, graphics);
					}
				} catch (Exception e) {
				}

				if (MainCanvas.flags[0][2] == 1) {
					GameEngine.engine.player.paintChat(graphics);
				}

				// Image 32 shows when level minus inventory size is below 8. For example, level 20
				// with 13 items gives 7 and shows it, while 12 items gives 8 and hides it.
				if (GameEngine.engine.player.getProfile().level
						- GameEngine.engine.player.getPlayer().inventory.size() < 8) {
					graphics.drawImage(ResManager.j164Images[32], 2, 48, 20);
				}

				// Bit 3 of counter flips every 8 counts, so image 34 blinks in 8-count phases
				// while idleFlag is set. It sits 5 pixels right of image 32, whose left edge is at
				// x 2.
				if ((RoomScene.idleFlag)
						&& ((MainMIDlet.counter >> 3 & 0x1) == 1)) {
					graphics
							.drawImage(ResManager.j164Images[34],
									ResManager.j164Images[32].getWidth()
											+ 2
											+ 5, 48,
									20);
				}

			}

		}

	}

	@Override
	public final void writePacket(Packet2 packet) {
	}

	@Override
	public final void onEnter() {
		// onTalk fires only when scene.text starts with the player's faction number, that number
		// after "!", or 3. For faction 2, texts beginning "2" or "!2" match.
		if (((this.scene.text.startsWith(Integer
				.toString(GameEngine.engine.player.getProfile().faction))) || (this.scene.text
				.startsWith("!"
						+ Integer
								.toString(GameEngine.engine.player
										.getProfile().faction))))
				|| (this.scene.text.startsWith(Integer.toString(3)))) {
			Enumeration scripts = this.scene.entities.elements();

			do {
				if (!scripts.hasMoreElements()) {
					break;
				}

				ItemMenu script = (ItemMenu) scripts.nextElement();

				// A script needs both an on-map actor and a listener. effectIndex is reset to -1
				// first, and setInChat(true) and setInChat(false) bracket the dispatch.
				if ((this.scene.map.containsActor(script.actor))
						&& (script.listener != null)) {
					script.setEffectIndex(-1);
					script.listener.setInChat(true);
					script.listener.dispatchEvent("onTalk", null);
					script.listener.setInChat(false);
				}
			} while (true);
		}
	}

	@Override
	public final void readPacket(Packet2 packet) {
		// Replies arrive here because outgoing requests name this view as handler. The cast
		// assumes every packet is a Packet.
		Packet netMessage = (Packet) packet;

		byte msgType = netMessage.group;
		byte action = netMessage.subtype;

		DataInputStream input = netMessage.payload.input;

		switch (msgType) {
		// Group 13 action 10, the pair that action code 4 sends, gives the player a fresh Group
		// tracker attached to itself.
		case 13:
			switch (action) {
			case 10:
				GameEngine.engine.player.tracker = new Group();
				GameEngine.engine.player.tracker.attachTo(GameEngine.engine.player);
				break;
			default:
				break;
			}
			break;
		// Group 2 action 5, the pair that picker code 0 sends. The four sections are read in order
		// 0 to 3 from the same stream. Clearing names, descs, pairs and choiceMenu makes handleKey
		// skip the choice and text layers until they are filled again.
		case 2:
			switch (action) {
			case 5:
				RoleData remoteProfile = new RoleData();

				remoteProfile.readSection(input, (byte) 0);
				remoteProfile.readSection(input, (byte) 1);
				remoteProfile.readSection(input, (byte) 2);
				remoteProfile.readSection(input, (byte) 3);

				this.target = new EquipScreen(remoteProfile, 0);

				this.target.open(1);
				this.target.names = null;
				this.target.descs = null;
				this.target.pairs = null;
				this.target.choiceMenu = null;

				this.text = "";

				GameEngine.engine.setScreen(new int[] { 21, 24, 0 });
			}

			break;
		// Stores args[0] as the player's extra value. Picker code 10 refuses any target player
		// whose extra is non-null.
		case 21:
			switch (action) {
			case 6:
				GameEngine.engine.showMessage("加入帮派成功");

				GameEngine.engine.player.getPlayer().extra = netMessage.args[0]
						.toString();

				break;
			}

			break;
		// Action 2, the pair picker code 8 sends, and action 3 open a server-driven battle.
		// fastMode is cleared, the packet is kept as replyMessage, pages[1] holds the battle, and
		// setTarget(1) is called on the current sub screen.
		case 26:
			switch (action) {
			case 2:
			case 3:
				BattleScene battleScene = new BattleScene();

				BattleScene.fastMode = false;
				battleScene.replyMessage = netMessage;

				GameEngine.engine.pages[1] = battleScene;
				GameEngine.engine.subScreens[GameEngine.engine.screenIndex]
						.setTarget(1);
			}

			break;
		}

	}

	@Override
	public final boolean handleKey(int code) throws IOException {
		// consumed is never changed, so handleKey always returns true. Each layer returns early,
		// so only the first open layer handles the key.
		boolean consumed = true;

		if (RoomScene.getDialogView(this.scene) != null) {
			switch (code) {
			// Code 8192 records the highlighted row's first column as the title for the current
			// entry, then advances to the next entry.
			case 8192:
				RoomScene.getEntryTitles(this.scene)[RoomScene
						.getDialogIndex(this.scene)] = RoomScene
						.getDialogView(this.scene).items[RoomScene
						.getDialogView(this.scene).selectedIndex][0].toString();
				RoomScene.nextDialogIndex(this.scene);

				// While entries remain, a fresh list is built from the next entry's dialog rows,
				// titled by its name in a 222-wide scroll bar at origin (120, 10).
				if (RoomScene.getDialogIndex(this.scene) < this.scene.entryNames.length) {
					RoomScene.setDialogView(this.scene, new ScrollList(
							this.scene.entryDialogs[RoomScene
									.getDialogIndex(this.scene)]));
					RoomScene.getDialogView(this.scene).setScrollBar(
							new RichText(
									this.scene.entryNames[RoomScene
											.getDialogIndex(this.scene)],
									MainMIDlet.font, 222, ScrollList.panelHeight));
					RoomScene.getDialogView(this.scene).getScrollBar().setAnchor(17);
					RoomScene.getDialogView(this.scene).getScrollBar().setOrigin(120, 10);
					RoomScene.getDialogView(this.scene).getScrollBar().setDefaultColor(
							16774102);
					RoomScene.getDialogView(this.scene).setVisible(true);
				} else {
					// Once all entries are answered, the packet carries sceneId, the count, then
					// one id and one title per entry in order. The count follows getEntryTitles,
					// so entryIds must be at least that long. Clearing the dialog and entry arrays
					// afterwards hands input back to the other layers.
					PacketBuffer writer = new PacketBuffer();

					writer.output.writeInt(this.scene.sceneId);
					writer.output.writeInt(RoomScene
							.getEntryTitles(this.scene).length);

					for (int i = 0; i < RoomScene
							.getEntryTitles(this.scene).length; i++) {
						writer.output.writeInt(this.scene.entryIds[i]);
						writer.output.writeUTF(RoomScene
								.getEntryTitles(this.scene)[i]);
					}

					Packet2 packet = new Packet((byte) 24, (byte) 3,
							GameEngine.engine.player.id, writer);

					packet.handler = this.scene;

					GameEngine.engine.connection.writePacket(packet);

					RoomScene.setDialogView(this.scene, null);
					this.scene.entryDialogs = null;
					this.scene.entryIds = null;
					this.scene.entryNames = null;
				}

				break;
			default:
				RoomScene.getDialogView(this.scene).handleKey(code);

			}

			return consumed;
		}
		if (this.target != null) {
			// Sub menu over a profile slot. The first label opens the card detail, the second
			// sends a query for the focused slot, and either choice closes the sub menu.
			if (this.subMenu != null) {
				switch (code) {
				case 8192:
				case 256:
					if (this.subMenu.items[this.subMenu.selectedIndex][0]
							.equals(this.subMenuLabels[0])) {
						GameEngine.engine.setScreen(new int[] { 0, 24 });
						this.detailOpen = true;
					} else if (this.subMenu.items[this.subMenu.selectedIndex][0]
							.equals(this.subMenuLabels[1])) {
						this.target
								.sendQuery(EquipScreen.slotIndexes[this.target.focusSlot]);
					}

					this.subMenu = null;

					break;
				case 16384:
					this.subMenu = null;

					GameEngine.engine.setScreen(new int[] { 21, 24, 40 });

					break;
				default:
					this.subMenu.handleKey(code);
				}

				return consumed;
			}
			// While the detail badge is open, only code 16384 does anything; every other key is
			// swallowed.
			if (this.detailOpen) {
				switch (code) {
				case 16384:
					this.detailOpen = false;

					GameEngine.engine.setScreen(new int[] { 21, 24, 40 });

					break;
				}

				return consumed;
			}
			// State 2 adds the choice and text layers on top of slot navigation. Other states only
			// handle closing and slot keys.
			if (this.target.state == 2) {
				if (this.textBox != null) {
					switch (code) {
					case 8192:
					case 256:
						// An empty text means the box had only a back action, so confirming
						// returns to the profile. Otherwise the key goes to the box, and then both
						// box and profile are dropped.
						if (this.text.equals("")) {
							GameEngine.engine.setScreen(new int[] {
									21, 24, 40 });
							this.textBox = null;
						} else {
							GameEngine.engine
									.setScreen(new int[] { 2, 30 });
							this.textBox.onKey(code);
							this.textBox = null;

							this.target = null;
						}

						break;
					case 16384:
						GameEngine.engine.setScreen(new int[] {
								21, 24, 40 });
						this.textBox = null;

						break;
					default:
						this.textBox.onKey(code);
					}

					return consumed;
				}
				if (this.target.choiceMenu != null) {
					switch (code) {
					case 256:
					case 8192:
						// Placement comes from lineHeight. With a line height of 20, x is 80 and y
						// is 320 - 140 - 20 = 160. setPosition then moves the box to y 50.
						int dialogY = 320 - MainMIDlet.lineHeight * 7 - 20;
						int dialogX = MainMIDlet.lineHeight * 4;

						this.textBox = new TaskWidget(
								this.target.pairs[this.target.choiceMenu.selectedIndex][0],
								dialogX, dialogY);
						this.textBox.bodyText.setOrigin(this.textBox.bodyText.originX,
								(this.textBox.bodyText.viewHeight >> 1) + 50 + 10);
						this.textBox.setPosition(this.textBox.posX, 50);
						this.text = this.target.pairs[this.target.choiceMenu.selectedIndex][1];

						// The pair's second column decides the buttons: an empty value gives only
						// a back action, otherwise button 13 carries that value.
						if (this.text.equals("")) {
							GameEngine.engine.setScreen(new int[] { 0, 24 });

							this.textBox.addButton(0, "!back");
							this.textBox.addLink(24, "!back");
						} else {
							GameEngine.engine.setScreen(new int[] { 13, 24,
									0 });

							this.textBox.addButton(13,
									this.target.pairs[this.target.choiceMenu.selectedIndex][1]);
							this.textBox.addLink(24, "!back");
						}

						this.target.choiceMenu = null;

						break;
					case 16384:
						GameEngine.engine.setScreen(new int[] {
								21, 24, 40 });

						this.target.names = null;
						this.target.descs = null;
						this.target.pairs = null;
						this.target.choiceMenu = null;

						break;
					// Codes 64 and 2 move the highlight, so the scroll bar text is refreshed from
					// the matching descs entry. descs must be as long as the choice list.
					case 64:
					case 2:
						this.target.choiceMenu.handleKey(code);
						this.target.choiceMenu.getScrollBar().setText(
								this.target.descs[this.target.choiceMenu.selectedIndex]);

						break;
					default:
						this.target.choiceMenu.handleKey(code);
					}

					return consumed;
				}
				switch (code) {
				case 256:
				case 8388608:
					// Slots 9 and 11 offer only the second label. Other slots also offer the
					// detail label when a card is in the slot.
					if ((this.target.focusSlot == 9)
							|| (this.target.focusSlot == 11)) {
						this.subMenu = new ScrollList(
								new String[] { this.subMenuLabels[1] });
					} else {
						if (this.target
								.getCard(EquipScreen.slotIndexes[this.target.focusSlot]) != null) {
							this.subMenu = new ScrollList(this.subMenuLabels);
						} else {
							this.subMenu = new ScrollList(
									new String[] { this.subMenuLabels[1] });
						}
					}

					GameEngine.engine.setScreen(new int[] { 1, 24 });

					break;
				case 16384:
					this.target = null;

					dispose();

					break;
				default:
					this.target.handleKey10(code);
				}

				return consumed;
			}
			switch (code) {
			case 16384:
				this.target = null;

				dispose();

				break;
			default:
				this.target.handleKey10(code);
			}

			return consumed;
		}
		// Confirm codes map the row back to an action code through the stored array. For example,
		// a leader with guild rights on row 3 gets leaderMenuCodes[3] = 5 and sends group 13
		// action 9.
		if ((this.actionMenu != null) && (this.actionMenu.visible)) {
			switch (code) {
			case 16384:
				this.actionMenu = null;

				dispose();

				break;
			case 256:
			case 8192:
			case 8388608:
				PacketBuffer writer = new PacketBuffer();

				switch (((int[]) this.actionMenu.extraData[0][0])[this.actionMenu.selectedIndex]) {
				// Codes 4 and 5 act on the player's own party and need no target. They send at
				// once with an empty body and close the menu.
				case 4:
					Packet leaveParty = new Packet((byte) 13, (byte) 10,
							GameEngine.engine.player.id, writer);

					leaveParty.ready = false;
					leaveParty.handler = this;

					GameEngine.engine.connection.writePacket(leaveParty);

					this.actionMenu = null;

					break;
				case 5:
					Packet disbandParty = new Packet((byte) 13,
							(byte) 9,
							GameEngine.engine.player.id, writer);

					disbandParty.ready = false;
					disbandParty.handler = this;

					GameEngine.engine.connection.writePacket(disbandParty);

					this.actionMenu = null;

					break;
				default:
					// Other codes need a target. Code 2 keeps nearby players outside the player's
					// party whose own tracker is alone, code 8 keeps those outside the player's
					// party, and the rest use every nearby player.
					EquipScreen[] players = RoomScene
							.getNearbyPlayers(this.scene);

					switch (((int[]) this.actionMenu.extraData[0][0])[this.actionMenu.selectedIndex]) {
					case 2:
						Vector candidates = new Vector();

						for (int a = 0; a < players.length; a++) {
							if (!GameEngine.engine.player.tracker
									.contains(players[a])) {
								if (players[a].tracker.isAlone()) {
									candidates.addElement(players[a]);
								}
							}
						}

						players = new EquipScreen[candidates.size()];

						candidates.copyInto(players);
						break;
					case 8:
						Vector others = new Vector();

						for (int a = 0; a < players.length; a++) {
							if (!GameEngine.engine.player.tracker
									.contains(players[a])) {
								others.addElement(players[a]);
							}
						}

						players = new EquipScreen[others.size()];

						others.copyInto(players);

						break;
					}

					// With candidates, the picker gets names and players in matching order, and
					// the action menu is hidden but kept for its code. With none, a message shows
					// and the action menu stays open.
					if (players.length > 0) {
						String[] names = new String[players.length];

						for (int a = 0; a < names.length; a++) {
							names[a] = players[a].name;
						}

						this.playerMenu = new ScrollList(names);

						this.playerMenu.setExtraData(new EquipScreen[][] { players });

						this.actionMenu.setVisible(false);
					} else {
						GameEngine.engine.showMessage("周围无可操作的玩家");
					}
				}
				break;
			default:
				this.actionMenu.handleKey(code);
			}

			return consumed;
		}
		if (this.playerMenu != null) {
			// The action is resolved through actionMenu again, so actionMenu must still be
			// non-null while the picker is open.
			keys: switch (code) {
			case 16384:
				this.playerMenu = null;
				this.actionMenu = null;

				dispose();

				break;
			case 256:
			case 8192:
			case 8388608:
				EquipScreen selectedPlayer = ((EquipScreen[]) this.playerMenu.extraData[0])[this.playerMenu.selectedIndex];

				PacketBuffer writer = new PacketBuffer();
				Packet2 request;

				switch (((int[]) this.actionMenu.extraData[0][0])[this.actionMenu.selectedIndex]) {
				case 0:
					writer.output.writeInt(selectedPlayer.id);

					request = new Packet((byte) 2, (byte) 5,
							GameEngine.engine.player.id, writer);

					request.handler = this;

					GameEngine.engine.connection.writePacket(request);

					break;
				case 1:
					DepotMenu.flowerName = selectedPlayer.name;

					dispose();

					Screen.pushNew("flower");

					break;
				// Codes 2, 3 and 6 refuse a player whose tracker is active. break keys skips the
				// cleanup below, so both menus stay open after any refusal and another player can
				// be picked.
				case 2:
					if (selectedPlayer.tracker.active) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						break keys;
					}
					writer.output.writeInt(selectedPlayer.id);
					writer.output
							.writeInt(GameEngine.engine.player.tracker.getId());

					Packet partyIn = new Packet((byte) 13,
							(byte) 1,
							GameEngine.engine.player.id, writer);

					partyIn.ready = false;
					partyIn.handler = this;

					GameEngine.engine.connection.writePacket(partyIn);
					break;
				case 3:
					if (selectedPlayer.tracker.active) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						break keys;
					}
					// Code 3 sends the selected player's party id, not the player id.
					writer.output.writeInt(selectedPlayer.tracker.getId());

					Packet partyOut = new Packet((byte) 13,
							(byte) 3,
							GameEngine.engine.player.id, writer);

					partyOut.ready = false;
					partyOut.handler = this;

					GameEngine.engine.connection.writePacket(partyOut);
					break;
				case 6:
					if (selectedPlayer.tracker.active) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						break keys;
					}
					// Trade within the same party needs at least one side to be leader. Across
					// parties, both sides must be leaders.
					if (GameEngine.engine.player.tracker.getId() == selectedPlayer.tracker
							.getId()) {
						if ((!GameEngine.engine.player.isLeader())
								&& (!selectedPlayer.isLeader())) {
							GameEngine.engine.showMessage("队员间无法交易");
							break keys;
						}
					} else {
						if (!selectedPlayer.isLeader()) {
							GameEngine.engine.showMessage(selectedPlayer.name
									+ "是其它队伍成员，无法进行交易");
							break keys;
						}
						if (!GameEngine.engine.player.isLeader()) {
							GameEngine.engine.showMessage("您不是队长，无法交易");
							break keys;
						}
					}

					writer.output.writeInt(selectedPlayer.id);

					Packet trade = new Packet((byte) 10,
							(byte) 5,
							GameEngine.engine.player.id, writer);

					trade.ready = false;
					trade.handler = this;

					GameEngine.engine.connection.writePacket(trade);
					break;
				case 7:
					GameEngine.engine.player.addFriend(selectedPlayer.name);
					break;
				case 8:
					// Code 8 sends the engine uid followed by the selected player's id.
					writer.output.writeInt(GameEngine.engine.uid);
					writer.output.writeInt(selectedPlayer.id);

					request = new Packet((byte) 26, (byte) 2,
							GameEngine.engine.player.id, writer);

					request.handler = this;

					GameEngine.engine.connection.writePacket(request);
					break;
				case 9:
					GameEngine.engine.sendChat(selectedPlayer.name);
					break;
				case 10:
					// Code 10 needs a target with a null extra value and the same faction as the
					// player.
					if (selectedPlayer.getPlayer().extra != null) {
						GameEngine.engine.showMessage("对方已经有帮派了!");
						break keys;
					}
					if (GameEngine.engine.player.getProfile().faction != selectedPlayer
							.getProfile().faction) {
						GameEngine.engine
								.showMessage("您不能邀请异势力的玩家加入帮派!");

						break keys;
					}

					writer.output.writeUTF(selectedPlayer.name);

					Packet2 guildInvite = new Packet((byte) 21,
							(byte) 5,
							GameEngine.engine.player.id, writer);

					guildInvite.handler = this;

					GameEngine.engine.connection.writePacket(guildInvite);
					break;
				case 11:
					GameEngine.engine.player.addToBlacklist(selectedPlayer.name);
					break;
				}

				// dispose runs only when Screen.peek() returns null, so a screen pushed by the
				// action, such as code 1's, stays in place.
				this.playerMenu = null;
				this.actionMenu = null;

				if (Screen.peek() == null) {
					dispose();
				}

				break;
			default:
				this.playerMenu.handleKey(code);
			}

			return consumed;
		}
		// With no layer open, engine state 2 with an empty screen stack sends every key to the
		// engine.
		if ((GameEngine.engine.state == 2) && (Screen.isEmpty())) {
			GameEngine.engine.handleKey(code);
		} else {
			switch (code) {
			case 256:
			case 8388608:
				if (RoomScene.getNearbyPlayers(this.scene).length == 0) {
					GameEngine.engine.showMessage("周围无玩家");
					break;
				}
				// The code array is chosen by party role (alone, leader or member) and guild
				// rights, then stored in menuData so a selected row can be mapped back to its
				// code.
				Object[][] menuData = new Object[1][1];

				if (GameEngine.engine.player.tracker.isAlone()) {
					if (GameEngine.engine.player.getProfile().canInviteToGuild()) {
						menuData[0][0] = this.soloMenuCodes;
					} else {
						menuData[0][0] = this.soloSimpleCodes;
					}
				} else if (GameEngine.engine.player.isLeader()) {
					if (GameEngine.engine.player.getProfile().canInviteToGuild()) {
						menuData[0][0] = this.leaderMenuCodes;
					} else {
						menuData[0][0] = this.leaderSimpleCodes;
					}
				} else {
					if (GameEngine.engine.player.getProfile().canInviteToGuild()) {
						menuData[0][0] = this.memberMenuCodes;
					} else {
						menuData[0][0] = this.memberSimpleCodes;
					}
				}

				this.actionMenu = new ScrollList(ScrollList.pickStrings(
						(int[]) menuData[0][0], this.actionLabels));

				this.actionMenu.setData(menuData);
				break;
			case 8192:
				this.scene.openPanel(3);
				break;
			// These four keys fire the shortcut pairs at token slots 0, 2, 4 and 6.
			case 524288:
				useItem(0);
				break;
			case 2097152:
				useItem(2);
				break;
			case 33554432:
				useItem(4);
				break;
			case 134217728:
				useItem(6);
				break;
			case 262144:
				// showMode cycles 0, 1, 2, 3, then back to 0. flags[0][4] is 1 in modes 0 and 2,
				// and flags[0][5] is 1 in modes 0 and 1.
				int mode = MainCanvas.showMode + 1 > 3 ? 0
						: MainCanvas.showMode + 1;

				MainCanvas.showMode = mode;

				switch (mode) {
				case 0:
					MainCanvas.flags[0][4] = 1;
					MainCanvas.flags[0][5] = 1;
					break;
				case 2:
					MainCanvas.flags[0][4] = 1;
					MainCanvas.flags[0][5] = 0;
					break;
				case 1:
					MainCanvas.flags[0][4] = 0;
					MainCanvas.flags[0][5] = 1;
					break;
				case 3:
					MainCanvas.flags[0][4] = 0;
					MainCanvas.flags[0][5] = 0;
				}

				MainCanvas.flush();

				break;
			default:
				if (Screen.isEmpty()) {
					GameEngine.engine.handleKey(code);
				}
			}

		}

		return consumed;
	}

	@Override
	public final void update() throws IOException {
		// Messages are flushed every tick, even when a menu or profile blocks the rest.
		RoomScene.flushMessages(this.scene);

		// Any open menu or profile stops movement, script ticks, tile triggers and encounters.
		if ((this.playerMenu != null) || (this.actionMenu != null)
				|| (this.target != null)) {
			return;
		}
		int i;

		// A pending TradeScreen.context opens panel 5 once no screen is stacked, or is dropped
		// when no longer visible. Either way this tick skips movement and script ticks.
		if ((TradeScreen.context != null) && (Screen.isEmpty())) {
			if (TradeScreen.context.visible) {
				this.scene.openPanel(5);
			} else {
				TradeScreen.context = null;
			}
		} else {
			// Non-zero stateFlags with a screen on the stack end the tick here.
			if ((MainCanvas.stateFlags != 0) && (Screen.peek() != null)) {
				return;
			}
			if ((GameEngine.engine.state != 2)
					&& (RoomScene.getDialogView(this.scene) == null)
					&& (TaskQueue.isQueueEmpty())
					&& (Screen.isEmpty())) {
				// The player's screen position is its actor offset plus the map view origin.
				int xDiff = Math.abs(GameEngine.engine.player.actor.offsetX
						+ this.scene.map.viewX
						- MainCanvas.targetX);
				int yDiff = Math.abs(GameEngine.engine.player.actor.offsetY
						+ this.scene.map.viewY
						- MainCanvas.targetY);

				// The larger axis gap wins, and ties go vertical: above gives 1, below 5, left 3,
				// right 7. For a player at (100,100) and a target at (110,40), xDiff 10 is not
				// above yDiff 60 and the target is higher, so the direction is 1. Targets are
				// ignored when targetX is -1 or targetY is at or below 295 - targetOffset.
				if ((MainCanvas.targetX != -1)
						&& (MainCanvas.targetY < 295 - MainCanvas.targetOffset)) {
					int targetDir = xDiff <= yDiff ? MainCanvas.targetY < GameEngine.engine.player.actor.offsetY
							+ this.scene.map.viewY ? 1
							: 5
							: MainCanvas.targetX < GameEngine.engine.player.actor.offsetX
									+ this.scene.map.viewX ? 3
									: 7;

					this.scene.map.moveActor(GameEngine.engine.player.actor,
							(byte) targetDir);
				}

				// Direction keys: the combinations select one of the eight directions
				if (((MainCanvas.stateFlags & 0x2) != 0)
						|| ((MainCanvas.stateFlags & 0x100000) != 0)) {
					// Bits 0x2 or 0x100000 alone give 1, with 0x4 or 0x400000 give 2, and with
					// 0x20 or 0x1000000 give 0. Bits 0x40 or 0x4000000 give 5, 4 and 6 the same
					// way. 0x4 alone gives 3 and 0x20 alone gives 7. The tap path may already have
					// moved the actor this tick.
					if (((MainCanvas.stateFlags & 0x4) != 0)
							|| ((MainCanvas.stateFlags & 0x400000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 2);
					} else if (((MainCanvas.stateFlags & 0x20) != 0)
							|| ((MainCanvas.stateFlags & 0x1000000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 0);
					} else {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 1);
					}
				} else if (((MainCanvas.stateFlags & 0x40) != 0)
						|| ((MainCanvas.stateFlags & 0x4000000) != 0)) {
					if (((MainCanvas.stateFlags & 0x4) != 0)
							|| ((MainCanvas.stateFlags & 0x400000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 4);
					} else if (((MainCanvas.stateFlags & 0x20) != 0)
							|| ((MainCanvas.stateFlags & 0x1000000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 6);
					} else {
						this.scene.map.moveActor(
								GameEngine.engine.player.actor, (byte) 5);
					}
				} else if (((MainCanvas.stateFlags & 0x4) != 0)
						|| ((MainCanvas.stateFlags & 0x400000) != 0)) {
					this.scene.map.moveActor(GameEngine.engine.player.actor,
							(byte) 3);
				} else if (((MainCanvas.stateFlags & 0x20) != 0)
						|| ((MainCanvas.stateFlags & 0x1000000) != 0)) {
					this.scene.map.moveActor(GameEngine.engine.player.actor,
							(byte) 7);
				}
			}

			// Every entity script ticks whenever the tick gets here, even when movement was
			// skipped.
			Enumeration scripts = this.scene.entities.elements();

			while (scripts.hasMoreElements()) {
				ItemMenu script = (ItemMenu) scripts.nextElement();

				script.tickListener();
			}
		}

		// Tile checks also run after the trade branch. tx and ty are derived from the actor's grid
		// position.
		int tx = TileMap.toTileX(GameEngine.engine.player.actor.gridX,
				GameEngine.engine.player.actor.gridY);
		int ty = TileMap.toTileY(GameEngine.engine.player.actor.gridX,
				GameEngine.engine.player.actor.gridY);

		Cell cell = this.scene.map.findOpen(tx, ty);

		// Nothing triggers when the actor isAt that tile or the tile lies outside the map. Only a
		// party leader triggers tiles.
		if ((GameEngine.engine.player.actor.isAt(tx, ty))
				|| (tx < 0)
				|| (tx >= this.scene.map.columns)
				|| (ty < 0)
				|| (ty >= this.scene.map.rows)) {
			i = 0;
		} else {
			MapMarker tile = this.scene.map.tileAt(tx, ty);

			i = 0;

			if (GameEngine.engine.player.isLeader()) {
				if (tile != null) {
					// State 0 stores prefix, shiftX and shiftY as the session name, id and
					// sequence. State 2 sends an onStep command to prefix. Both stop the actor and
					// set i to 1. State 1 notifies the script named by spec but leaves i at 0.
					switch (tile.state) {
					case 0:
						if ((GameEngine.engine.player.isLeader())
								&& (tile.prefix != null)) {
							GameEngine.engine.player.actor.reset();
							GameEngine.engine.player.sessionName = tile.prefix;
							GameEngine.engine.player.sessionId = tile.shiftX;
							GameEngine.engine.player.sessionSeq = tile.shiftY;

							i = 1;
						}

						break;
					case 2:
						if ((tile.prefix != null)
								&& (GameEngine.engine.player.isLeader())) {
							GameEngine.engine.player.actor.reset();
							GameEngine.engine.player.sendCommand(
									tile.prefix, "onStep", null, true);

							i = 1;
						}

						break;
					case 1:
						ItemMenu tileScript = this.scene
								.getScript(tile.spec);

						if (tileScript != null) {
							tileScript.notifyTalk();
						}
					}
				} else {
					// With no tile, a disabled cell with a label hands its script to
					// TradeScreen.context, which the next tick opens as panel 5.
					if (cell != null) {
						if ((!cell.enabled) && (cell.label != null)) {
							ItemMenu openScript = this.scene
									.getScript(cell.label);

							if (openScript != null) {
								GameEngine.engine.player.actor.reset();
								TradeScreen.context = openScript;
							}
						}
					}
				}
			}
		}

		// i is 1 only when a tile trigger fired, which skips the encounter rolls for this tick.
		if (i == 0) {
			// A forced encounter takes priority over random ones. It needs actor state2 of 1 and
			// leadership; with a rate of 50, it starts when random(1000) returns less than 50.
			if ((RoomScene.getForcedRate() != -1)
					&& (RoomScene.getForcedEncounter() != null)) {
				if ((GameEngine.engine.player.actor.state2 == 1)
						&& (GameEngine.engine.player.isLeader())
						&& (MainMIDlet.random(1000) < RoomScene.getForcedRate())) {
					this.scene.startEncounter(RoomScene.getForcedEncounter());
				}
			} else if ((this.scene.allowMove)
					&& (GameEngine.engine.player.actor.state2 == 1)
					&& (GameEngine.engine.player.isLeader())
					&& (MainMIDlet.nextRandom(100) < RoomScene.scrollStep)) {
				// Reached only with allowMove, state2 of 1, leadership and a nextRandom(100) draw
				// below scrollStep. A scene menuView sends its own battle request; otherwise stat
				// 2 must be positive.
				if (this.scene.menuView != null) {
					this.scene.sendBattleRequest(this.scene.argNames);
				} else if ((this.scene.allowMove)
						&& (GameEngine.engine.player.getPlayer().getStat(2) > 0)) {
					GameEngine.engine.player.tracker.refresh();

					// A party of more than one asks the server with group 26 action 1. A lone
					// player starts a local fast battle when loadCount is at most 0 and
					// canStartBattle allows it.
					if (GameEngine.engine.player.tracker.members.size() > 1) {
						PacketBuffer writer = new PacketBuffer();

						writer.output.writeInt(GameEngine.engine.uid);

						Packet2 battleRequest = new Packet((byte) 26,
								(byte) 1,
								GameEngine.engine.player.id, writer);

						battleRequest.handler = this;

						GameEngine.engine.connection.writePacket(battleRequest);
					} else if ((RoomScene.loadCount <= 0)
							&& (RoomScene.canStartBattle(this.scene))) {
						try {
							BattleScene battleScene = new BattleScene();

							BattleScene.fastMode = true;
							battleScene.selectedGroup = BattleData.randomGroup();
							GameEngine.engine.pages[1] = battleScene;
							GameEngine.engine.subScreens[GameEngine.engine.screenIndex]
									.setTarget(1);

							// The start packet lists the group size, then id and typeId for each
							// member. The cast assumes every member is a Config2.
							PacketBuffer writer = new PacketBuffer();

							writer.output
									.writeInt(battleScene.selectedGroup.members.size());
							for (int i2 = 0; i2 < battleScene.selectedGroup.members.size(); i2++) {
								writer.output
										.writeInt(battleScene.selectedGroup.getMember(i2).id);
								writer.output
										.writeInt(((Config2) battleScene.selectedGroup.getMember(i2)).typeId);
							}

							Packet battleStart = new Packet((byte) 26,
									(byte) 23,
									GameEngine.engine.player.id, writer);

							battleStart.ready = false;
							battleStart.handler = this;

							GameEngine.engine.connection.writePacket(battleStart);
						} catch (Exception e) {
							// On failure, the sub screen is sent back to page 0 only when
							// screenIndex is 1.
							if (GameEngine.engine.screenIndex == 1) {
								GameEngine.engine.subScreens[GameEngine.engine.screenIndex]
										.setTarget(0);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void dispose() {
		// Returns the engine to screen set {2, 30}, the same set the text box path uses when it
		// drops the profile.
		GameEngine.engine.setScreen(new int[] { 2, 30 });
	}
}
