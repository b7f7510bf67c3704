package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Touch and key listener for the map scene. It keeps the overlay state: the action menu, the
 * player picker, the inspected target with its sub-menu and detail view, and a confirm box.
 * handleKey serves the scene dialog first, then the target, then the action menu, then the player
 * picker, and only then the map controls.
 */
final class MapSceneView implements TouchListener {
	private ActionMenu actionMenu;
	private final String[] actionLabels = new String[] { "观察", "献花", "邀请入队",
			"加入队伍", "离开队伍", "解散队伍", "交易", "好友", "PK", "聊天", "邀请帮派",
			"黑名单" };
	/**
	 * Each entry is an index into actionLabels. Solo players get 3, leaders get 5 and members get
	 * 4. The Simple variants are the same lists without 10, used when canInviteToGuild() is false.
	 */
	private final int[] soloMenuCodes = new int[] { 0, 1, 2, 3, 6, 7, 8, 9, 10 };
	private final int[] soloSimpleCodes = new int[] { 0, 1, 2, 3, 6, 7, 8, 9 };
	private final int[] leaderMenuCodes = new int[] { 0, 1, 2, 5, 6, 7, 8, 9, 10 };
	private final int[] leaderSimpleCodes = new int[] { 0, 1, 2, 5, 6, 7, 8, 9 };
	private final int[] memberMenuCodes = new int[] { 0, 1, 4, 6, 7, 8, 9, 10 };
	private final int[] memberSimpleCodes = new int[] { 0, 1, 4, 6, 7, 8, 9 };
	private ActionMenu playerMenu;
	private EquipmentSlots target;
	private ConfirmDialog textBox;
	private String text;
	private final String[] subMenuLabels = { "查看属性", "获得方式" };
	private ActionMenu subMenu;
	private boolean detailOpen;
	private final RoomScene scene;

	MapSceneView(RoomScene scene) {
		this.scene = scene;
	}

	private void useItem(int slot) {
		// itemPairs holds pairs: the name at slot and a kind at slot + 1. Kind "1" is an inventory
		// item and kind "2" is a skill. Any other kind does nothing, so callers pass even slots
		// (0, 2, 4, 6).
		if (Session.itemPairs[slot + 1].equals(String.valueOf(1))) {
			InventorySlot inventoryItem = GameEngine.engine.player.getProfile().inventory
					.findItem(Session.itemPairs[slot], Integer
							.parseInt(Session.itemPairs[slot + 1]), 0);

			if (inventoryItem == null) {
				GameEngine.engine.showMessage("您这个道具已经使用完了!");
				return;
			}

			// This cast assumes every inventory item found here is a Weapon. Any other type throws
			// ClassCastException to the caller.
			Weapon weaponDefinition = (Weapon) inventoryItem.getItem();

			if (!GameEngine.engine.player.getProfile().canUse(weaponDefinition)) {
				GameEngine.engine.showMessage("这个道具不能使用或者您的等级还不能使用它");
				return;
			}

			// The fight check comes after the ownership and usability checks, so those messages
			// take priority.
			if (!this.scene.allowFight) {
				GameEngine.engine.showMessage("此场景不能使用道具");
				return;
			}

			GameEngine.engine.player.useItem(inventoryItem);
		} else if (Session.itemPairs[slot + 1]
				.equals(String.valueOf(2))) {
			Skill skillDefinition = GameEngine.engine.player.getProfile().findByName(
					Session.itemPairs[slot]);

			if (skillDefinition == null) {
				GameEngine.engine.showMessage("此人物没有这个技能");
				return;
			}

			// Skills with target mode 1 are refused here even when canCast allows them.
			if (!GameEngine.engine.player.getProfile().canCast(
					skillDefinition)
					|| skillDefinition.getTargetMode() == 1) {
				GameEngine.engine.showMessage("您现在不能使用此技能了！");
				return;
			}

			GameEngine.engine.player.castSkill(skillDefinition);
		}
	}

	@Override
	public final void onShow() {
	}

	@Override
	public final void setTarget(int id) {
	}

	@Override
	public final void paint(GameEvent graphics) {
		this.scene.map.paint(graphics);

		System.currentTimeMillis();

		// Any exception while drawing entities or profiles ends this block silently. The overlays
		// below are still painted.
		try {
			Enumeration scripts = this.scene.entities.elements();

			do {
				if (!scripts.hasMoreElements()) {
					break;
				}

				ScriptFile script = (ScriptFile) scripts.nextElement();

				if (this.scene.map.containsActor(script.actor)) {
					script.drawStatus(graphics);
				}
			} while (true);

			// Exactly three tskFiles entries are updated, so that array must hold at least three.
			for (int i = 0; i < 3; i++)
				ScriptFile.tskFiles[i].update();

			Enumeration profiles = this.scene.equipScreens.elements();

			do {
				if (!profiles.hasMoreElements()) {
					break;
				}

				EquipmentSlots peerProfile = (EquipmentSlots) profiles
						.nextElement();

				peerProfile.drawStatus(graphics);
			} while (true);
		} catch (Exception e) {
		}

		// Paint precedence: the scene dialog, then a visible action menu, then the player picker
		// and target overlays, and otherwise the HUD.
		if (RoomScene.getDialogView(this.scene) != null) {
			RoomScene.getDialogView(this.scene).paint(graphics);
		} else if ((this.actionMenu != null) && (this.actionMenu.visible)) {
			this.actionMenu.paint(graphics);
		} else {
			if (this.playerMenu != null) {
				this.playerMenu.paint(graphics);
			}

			if (this.target != null) {
				this.target.drawTop(graphics);

				if (this.subMenu != null) {
					this.subMenu.paint(graphics);
				}

				// The detail badge uses the card of the target's current mode. getCard may return
				// null here; the sub-menu only offers the detail entry when it is non-null.
				if (this.detailOpen) {
					HorseStableScreen.drawBadge(
							graphics,
							this.target
									.getCard(EquipmentSlots.MODE_CODES[this.target.mode]));
				}

				if (this.target.choiceMenu != null) {
					this.target.choiceMenu.paint(graphics);
				}

				if (this.textBox != null)
					this.textBox.drawScene(graphics);
			} else {
				try {
					if (Session.flags[0][3] == 1) {
						RoomScene.drawMinimap(this.scene, graphics);
					}
				} catch (Exception e) {
				}

				if (Session.flags[0][2] == 1) {
					GameEngine.engine.player.paintChat(graphics);
				}

				// The icon shows when level minus the inventory count is under 8. For example,
				// level 20 with 13 items gives 7, so it is drawn.
				if (GameEngine.engine.player.getProfile().level
						- GameEngine.engine.player.getProfile().inventory.count() < 8) {
					graphics.drawString(ImageCache.images[32], 2, 48, 20);
				}

				if ((RoomScene.idleFlag)
						&& ((MainMIDlet.optionBits >> 3 & 0x1) == 1)) {
					// Placed to the right of the first icon: its width + 2 + 5 px, on the same row
					// at y 48.
					graphics
							.drawString(ImageCache.images[34],
									ImageCache.images[32].getWidth()
											+ 2
											+ 5, 48,
									20);
				}

			}

		}

	}

	@Override
	public final void writePacket(Message2 packet) {
	}

	@Override
	public final void onHide() {
		// onTalk only fires when scene.text starts with the player's faction number, "!" plus that
		// number, or "3". With faction 1, "1…" and "!1…" match, and so does "12…", because this is
		// a prefix test.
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

				ScriptFile script = (ScriptFile) scripts.nextElement();

				// Only scripts whose actor is on the current map and that have a listener are
				// triggered.
				if ((this.scene.map.containsActor(script.actor))
						&& (script.listener != null)) {
					script.setEffectIndex(-1);
					// The in-chat flag is set only for the duration of the dispatch.
					script.listener.setInChat(true);
					script.listener.dispatchEvent("onTalk", null);
					script.listener.setInChat(false);
				}
			} while (true);
		}
	}

	@Override
	public final void readPacket(Message2 packet) {
		NetMessage netMessage = (NetMessage) packet;

		byte msgType = netMessage.group;
		byte action = netMessage.subtype;

		DataInputStream input = netMessage.payload.input;

		switch (msgType) {
		case 13:
			switch (action) {
			case 10:
				GameEngine.engine.player.party = new Group();
				GameEngine.engine.player.party.attachTo(GameEngine.engine.player);
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (action) {
			case 5:
				PlayerProfile remoteProfile = new PlayerProfile();

				// The four profile sections are read in order 0 to 3, which must match the order
				// the server writes them.
				remoteProfile.read(input, (byte) 0);
				remoteProfile.read(input, (byte) 1);
				remoteProfile.read(input, (byte) 2);
				remoteProfile.read(input, (byte) 3);

				this.target = new EquipmentSlots(remoteProfile, 0);

				this.target.setMode(1);
				// Clears any stale choice data so the next stage starts without an open choice
				// menu.
				this.target.names = null;
				this.target.costs = null;
				this.target.options = null;
				this.target.choiceMenu = null;

				this.text = "";

				GameEngine.engine.setScreen(new int[] { 21, 24, 0 });
			}

			break;
		case 21:
			switch (action) {
			case 6:
				GameEngine.engine.showMessage("加入帮派成功");

				GameEngine.engine.player.getProfile().guild = netMessage.args[0]
						.toString();

				break;
			}

			break;
		case 26:
			switch (action) {
			case 2:
			case 3:
				// Codes 2 and 3 both start a battle that replays this message. fastMode is false,
				// unlike the locally generated battle in update().
				BattleScene battleScene = new BattleScene();

				BattleScene.fastMode = false;
				battleScene.replyMessage = netMessage;

				// The scene is stored in slot 1 before the state switch so the switch finds it.
				GameEngine.engine.scenes[1] = battleScene;
				GameEngine.engine.screens[GameEngine.engine.current]
						.setState(1);
			}

			break;
		}

	}

	@Override
	public final boolean handleKey(int code) throws IOException {
		boolean consumed = true;

		if (RoomScene.getDialogView(this.scene) != null) {
			switch (code) {
			case 8192:
				// Confirming stores the chosen label for the current entry and advances. Another
				// dialog opens while entries remain.
				RoomScene.getEntryTitles(this.scene)[RoomScene
						.getDialogIndex(this.scene)] = RoomScene
						.getDialogView(this.scene).items[RoomScene
						.getDialogView(this.scene).selected][0].toString();
				RoomScene.nextDialogIndex(this.scene);

				if (RoomScene.getDialogIndex(this.scene) < this.scene.entryNames.length) {
					RoomScene.setDialogView(this.scene, new ActionMenu(
							this.scene.entryIds[RoomScene
									.getDialogIndex(this.scene)]));
					RoomScene.getDialogView(this.scene).setFooter(
							new ActionButton(
									this.scene.entryNames[RoomScene
											.getDialogIndex(this.scene)],
									MainMIDlet.font, 222, ActionMenu.textColor));
					RoomScene.getDialogView(this.scene).getFooter().setAlign(17);
					RoomScene.getDialogView(this.scene).getFooter().setOffset(120, 10);
					RoomScene.getDialogView(this.scene).getFooter().setColor(
							16774102);
					RoomScene.getDialogView(this.scene).setVisible(true);
				} else {
					// After the last entry, the packet carries the scene id, the title count, and
					// then a count and title per entry. The entry arrays are then cleared so the
					// dialog cannot reopen.
					PacketWriter writer = new PacketWriter();

					writer.output.writeInt(this.scene.sceneId);
					writer.output.writeInt(RoomScene
							.getEntryTitles(this.scene).length);

					for (int i = 0; i < RoomScene
							.getEntryTitles(this.scene).length; i++) {
						writer.output.writeInt(this.scene.entryCount[i]);
						writer.output.writeUTF(RoomScene
								.getEntryTitles(this.scene)[i]);
					}

					Message2 packet = new NetMessage((byte) 24, (byte) 3,
							GameEngine.engine.player.id, writer);

					packet.handler = this.scene;

					GameEngine.engine.connection.writePacket(packet);

					RoomScene.setDialogView(this.scene, null);
					this.scene.entryIds = null;
					this.scene.entryCount = null;
					this.scene.entryNames = null;
				}

				break;
			default:
				RoomScene.getDialogView(this.scene).handleKey(code);

			}

			return consumed;
		}
		if (this.target != null) {
			if (this.subMenu != null) {
				switch (code) {
				case 8192:
				case 256:
					// Sub-menu choices are matched by their label text, so the labels must stay
					// unique.
					if (this.subMenu.items[this.subMenu.selected][0]
							.equals(this.subMenuLabels[0])) {
						GameEngine.engine.setScreen(new int[] { 0, 24 });
						this.detailOpen = true;
					} else if (this.subMenu.items[this.subMenu.selected][0]
							.equals(this.subMenuLabels[1])) {
						this.target
								.sendQuery(EquipmentSlots.MODE_CODES[this.target.mode]);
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
			if (this.detailOpen) {
				switch (code) {
				case 16384:
					this.detailOpen = false;

					GameEngine.engine.setScreen(new int[] { 21, 24, 40 });

					break;
				}

				return consumed;
			}
			if (this.target.stage == 2) {
				if (this.textBox != null) {
					switch (code) {
					case 8192:
					case 256:
						if (this.text.equals("")) {
							GameEngine.engine.setScreen(new int[] {
									21, 24, 40 });
							this.textBox = null;
						} else {
							GameEngine.engine
									.setScreen(new int[] { 2, 30 });
							this.textBox.handleKey(code);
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
						this.textBox.handleKey(code);
					}

					return consumed;
				}
				if (this.target.choiceMenu != null) {
					switch (code) {
					case 256:
					case 8192:
						// Dialog placement. With lineHeight 16: y = 320 - 112 - 20 = 188 and x =
						// 64.
						int dialogY = 320 - MainMIDlet.lineHeight * 7 - 20;
						int dialogX = MainMIDlet.lineHeight * 4;

						this.textBox = new ConfirmDialog(
								this.target.options[this.target.choiceMenu.selected][0],
								dialogX, dialogY);
						this.textBox.view.setOrigin(this.textBox.view.originX,
								(this.textBox.view.viewHeight >> 1) + 50 + 10);
						this.textBox.setPosition(this.textBox.posX, 50);
						this.text = this.target.options[this.target.choiceMenu.selected][1];

						// An option with an empty value only gets a back button. Otherwise its
						// value is attached to button 13.
						if (this.text.equals("")) {
							GameEngine.engine.setScreen(new int[] { 0, 24 });

							this.textBox.addButton(0, "!back");
							this.textBox.addLink(24, "!back");
						} else {
							GameEngine.engine.setScreen(new int[] { 13, 24,
									0 });

							this.textBox.addButton(13,
									this.target.options[this.target.choiceMenu.selected][1]);
							this.textBox.addLink(24, "!back");
						}

						this.target.choiceMenu = null;

						break;
					case 16384:
						GameEngine.engine.setScreen(new int[] {
								21, 24, 40 });

						this.target.names = null;
						this.target.costs = null;
						this.target.options = null;
						this.target.choiceMenu = null;

						break;
					case 64:
					case 2:
						this.target.choiceMenu.handleKey(code);
						// The footer shows the cost of the newly selected row, so costs must run
						// parallel to options.
						this.target.choiceMenu.getFooter().setText(
								this.target.costs[this.target.choiceMenu.selected]);

						break;
					default:
						this.target.choiceMenu.handleKey(code);
					}

					return consumed;
				}
				switch (code) {
				case 256:
				case 8388608:
					// Modes 9 and 11 only offer the acquisition entry. Other modes also offer the
					// detail entry when a card exists.
					if ((this.target.mode == 9)
							|| (this.target.mode == 11)) {
						this.subMenu = new ActionMenu(
								new String[] { this.subMenuLabels[1] });
					} else {
						if (this.target
								.getCard(EquipmentSlots.MODE_CODES[this.target.mode]) != null) {
							this.subMenu = new ActionMenu(this.subMenuLabels);
						} else {
							this.subMenu = new ActionMenu(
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
					this.target.handleKey(code);
				}

				return consumed;
			}
			switch (code) {
			case 16384:
				this.target = null;

				dispose();

				break;
			default:
				this.target.handleKey(code);
			}

			return consumed;
		}
		if ((this.actionMenu != null) && (this.actionMenu.visible)) {
			switch (code) {
			case 16384:
				this.actionMenu = null;

				dispose();

				break;
			case 256:
			case 8192:
			case 8388608:
				PacketWriter writer = new PacketWriter();

				// data[0][0] is the code array chosen when the menu was built, and selected
				// indexes into it. Codes 4 and 5 need no target player.
				switch (((int[]) this.actionMenu.data[0][0])[this.actionMenu.selected]) {
				case 4:
					NetMessage leaveParty = new NetMessage((byte) 13, (byte) 10,
							GameEngine.engine.player.id, writer);

					leaveParty.ready = false;
					leaveParty.handler = this;

					GameEngine.engine.connection.writePacket(leaveParty);

					this.actionMenu = null;

					break;
				case 5:
					NetMessage disbandParty = new NetMessage((byte) 13,
							(byte) 9,
							GameEngine.engine.player.id, writer);

					disbandParty.ready = false;
					disbandParty.handler = this;

					GameEngine.engine.connection.writePacket(disbandParty);

					this.actionMenu = null;

					break;
				default:
					EquipmentSlots[] players = RoomScene
							.getNearbyPlayers(this.scene);

					switch (((int[]) this.actionMenu.data[0][0])[this.actionMenu.selected]) {
					case 2:
						Vector candidates = new Vector();

						// Invite candidates are players outside the own party who are alone.
						for (int a = 0; a < players.length; a++) {
							if (!GameEngine.engine.player.party
									.contains(players[a])) {
								if (players[a].party.isAlone()) {
									candidates.addElement(players[a]);
								}
							}
						}

						players = new EquipmentSlots[candidates.size()];

						candidates.copyInto(players);
						break;
					case 8:
						Vector others = new Vector();

						// PK candidates are every nearby player outside the own party.
						for (int a = 0; a < players.length; a++) {
							if (!GameEngine.engine.player.party
									.contains(players[a])) {
								others.addElement(players[a]);
							}
						}

						players = new EquipmentSlots[others.size()];

						others.copyInto(players);

						break;
					}

					// With no candidates the message is shown and the action menu stays visible.
					if (players.length > 0) {
						String[] names = new String[players.length];

						for (int a = 0; a < names.length; a++) {
							names[a] = players[a].name;
						}

						this.playerMenu = new ActionMenu(names);

						this.playerMenu.setData(new EquipmentSlots[][] { players });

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
			keys: switch (code) {
			case 16384:
				this.playerMenu = null;
				this.actionMenu = null;

				dispose();

				break;
			case 256:
			case 8192:
			case 8388608:
				EquipmentSlots selectedPlayer = ((EquipmentSlots[]) this.playerMenu.data[0])[this.playerMenu.selected];

				PacketWriter writer = new PacketWriter();
				Message2 request;

				switch (((int[]) this.actionMenu.data[0][0])[this.actionMenu.selected]) {
				case 0:
					writer.output.writeInt(selectedPlayer.id);

					request = new NetMessage((byte) 2, (byte) 5,
							GameEngine.engine.player.id, writer);

					request.handler = this;

					GameEngine.engine.connection.writePacket(request);

					break;
				case 1:
					HorseStableScreen.flowerName = selectedPlayer.getProfile().nickname;

					dispose();

					EventLogger.log("flower");

					break;
				case 2:
					if (selectedPlayer.party.inBattle) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						// The labelled break skips the cleanup below, so both menus stay open
						// after a refusal.
						break keys;
					}
					writer.output.writeInt(selectedPlayer.id);
					writer.output
							.writeInt(GameEngine.engine.player.party.getId());

					NetMessage partyIn = new NetMessage((byte) 13,
							(byte) 1,
							GameEngine.engine.player.id, writer);

					partyIn.ready = false;
					partyIn.handler = this;

					GameEngine.engine.connection.writePacket(partyIn);
					break;
				case 3:
					if (selectedPlayer.party.inBattle) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						break keys;
					}
					writer.output.writeInt(selectedPlayer.party.getId());

					NetMessage partyOut = new NetMessage((byte) 13,
							(byte) 3,
							GameEngine.engine.player.id, writer);

					partyOut.ready = false;
					partyOut.handler = this;

					GameEngine.engine.connection.writePacket(partyOut);
					break;
				case 6:
					if (selectedPlayer.party.inBattle) {
						GameEngine.engine.showMessage(selectedPlayer.name
								+ " 正在战斗中，请稍候");
						break keys;
					}
					// Trade within one party needs one side to be the leader. Across parties, both
					// sides must be leaders.
					if (GameEngine.engine.player.party.getId() == selectedPlayer.party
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

					NetMessage trade = new NetMessage((byte) 10,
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
					writer.output.writeInt(GameEngine.engine.uid);
					writer.output.writeInt(selectedPlayer.id);

					request = new NetMessage((byte) 26, (byte) 2,
							GameEngine.engine.player.id, writer);

					request.handler = this;

					GameEngine.engine.connection.writePacket(request);
					break;
				case 9:
					GameEngine.engine.sendChat(selectedPlayer.name);
					break;
				case 10:
					if (selectedPlayer.getProfile().guild != null) {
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

					Message2 guildInvite = new NetMessage((byte) 21,
							(byte) 5,
							GameEngine.engine.player.id, writer);

					guildInvite.handler = this;

					GameEngine.engine.connection.writePacket(guildInvite);
					break;
				case 11:
					GameEngine.engine.player.addToBlacklist(selectedPlayer.name);
					break;
				}

				this.playerMenu = null;
				this.actionMenu = null;

				// The dispose call is skipped while an EventLogger entry is current, as after the
				// flower action.
				if (EventLogger.current() == null) {
					dispose();
				}

				break;
			default:
				this.playerMenu.handleKey(code);
			}

			return consumed;
		}
		if ((GameEngine.engine.state == 2) && (EventLogger.isActive())) {
			GameEngine.engine.handleKey(code);
		} else {
			switch (code) {
			case 256:
			case 8388608:
				// The menu is only built when a nearby player exists, so its picker lists start
				// non-empty.
				if (RoomScene.getNearbyPlayers(this.scene).length == 0) {
					GameEngine.engine.showMessage("周围无玩家");
					break;
				}
				Object[][] menuData = new Object[1][1];

				if (GameEngine.engine.player.party.isAlone()) {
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

				this.actionMenu = new ActionMenu(ActionMenu.buildLabels(
						(int[]) menuData[0][0], this.actionLabels));

				this.actionMenu.setData(menuData);
				break;
			case 8192:
				this.scene.openPanel(3);
				break;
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
				// tabIndex cycles 0 to 3. Flags 4 and 5 act as two bits: at 0 both are 1, at 1
				// only 5 is set, at 2 only 4 is set, and at 3 both are 0.
				int mode = Session.tabIndex + 1 > 3 ? 0
						: Session.tabIndex + 1;

				Session.tabIndex = mode;

				switch (mode) {
				case 0:
					Session.flags[0][4] = 1;
					Session.flags[0][5] = 1;
					break;
				case 2:
					Session.flags[0][4] = 1;
					Session.flags[0][5] = 0;
					break;
				case 1:
					Session.flags[0][4] = 0;
					Session.flags[0][5] = 1;
					break;
				case 3:
					Session.flags[0][4] = 0;
					Session.flags[0][5] = 0;
				}

				// Flushes Session so the new tab state is written.
				Session.flush();

				break;
			default:
				if (EventLogger.isActive()) {
					GameEngine.engine.handleKey(code);
				}
			}

		}

		return consumed;
	}

	@Override
	public final void update() throws IOException {
		RoomScene.flushMessages(this.scene);

		// Any open overlay freezes the whole update, including tile triggers and encounters.
		if ((this.playerMenu != null) || (this.actionMenu != null)
				|| (this.target != null)) {
			return;
		}
		int i;

		if ((TalkTarget.current != null) && (EventLogger.isActive())) {
			if (TalkTarget.current.talkReady) {
				this.scene.openPanel(5);
			} else {
				TalkTarget.current = null;
			}
		} else {
			// While keys are held, an open popup blocks movement and script ticks.
			if ((Session.stateFlags != 0) && (Constants.currentPopup() != null)) {
				return;
			}
			if ((GameEngine.engine.state != 2)
					&& (RoomScene.getDialogView(this.scene) == null)
					&& (Task.isQueueEmpty())
					&& (EventLogger.isActive())) {
				// Distance on each axis between the avatar's position in map coordinates and the
				// tap target.
				int xDiff = Math.abs(GameEngine.engine.player.avatar.screenX
						+ this.scene.map.viewX
						- Session.targetX);
				int yDiff = Math.abs(GameEngine.engine.player.avatar.screenY
						+ this.scene.map.viewY
						- Session.targetY);

				if ((Session.targetX != -1)
						&& (Session.targetY < 295 - Session.targetOffset)) {
					// Steps along the axis with the larger distance, with ties going vertical. It
					// moves 1 if the target is above and 5 otherwise, and 3 if the target is to
					// the left and 7 otherwise.
					int targetDir = xDiff <= yDiff ? Session.targetY < GameEngine.engine.player.avatar.screenY
							+ this.scene.map.viewY ? 1
							: 5
							: Session.targetX < GameEngine.engine.player.avatar.screenX
									+ this.scene.map.viewX ? 3
									: 7;

					this.scene.map.moveActor(GameEngine.engine.player.avatar,
							(byte) targetDir);
				}

				// Direction keys: the combinations select one of the eight directions
				if (((Session.stateFlags & 0x2) != 0)
						|| ((Session.stateFlags & 0x100000) != 0)) {
					// A vertical key combined with a horizontal one gives a diagonal: 2 or 0 when
					// going up, and 4 or 6 when going down.
					if (((Session.stateFlags & 0x4) != 0)
							|| ((Session.stateFlags & 0x400000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 2);
					} else if (((Session.stateFlags & 0x20) != 0)
							|| ((Session.stateFlags & 0x1000000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 0);
					} else {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 1);
					}
				} else if (((Session.stateFlags & 0x40) != 0)
						|| ((Session.stateFlags & 0x4000000) != 0)) {
					if (((Session.stateFlags & 0x4) != 0)
							|| ((Session.stateFlags & 0x400000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 4);
					} else if (((Session.stateFlags & 0x20) != 0)
							|| ((Session.stateFlags & 0x1000000) != 0)) {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 6);
					} else {
						this.scene.map.moveActor(
								GameEngine.engine.player.avatar, (byte) 5);
					}
				} else if (((Session.stateFlags & 0x4) != 0)
						|| ((Session.stateFlags & 0x400000) != 0)) {
					this.scene.map.moveActor(GameEngine.engine.player.avatar,
							(byte) 3);
				} else if (((Session.stateFlags & 0x20) != 0)
						|| ((Session.stateFlags & 0x1000000) != 0)) {
					this.scene.map.moveActor(GameEngine.engine.player.avatar,
							(byte) 7);
				}
			}

			Enumeration scripts = this.scene.entities.elements();

			while (scripts.hasMoreElements()) {
				ScriptFile script = (ScriptFile) scripts.nextElement();

				script.tickListener();
			}
		}

		int tx = TileMap.toTileX(GameEngine.engine.player.avatar.worldX,
				GameEngine.engine.player.avatar.worldY);
		int ty = TileMap.toTileY(GameEngine.engine.player.avatar.worldX,
				GameEngine.engine.player.avatar.worldY);

		Cell cell = this.scene.map.findOpen(tx, ty);

		// i stays 0 when the avatar is still on this tile or the tile is off the map. i = 1 means
		// a tile action fired, which suppresses encounters this tick.
		if ((GameEngine.engine.player.avatar.isOnTile(tx, ty))
				|| (tx < 0)
				|| (tx >= this.scene.map.columns)
				|| (ty < 0)
				|| (ty >= this.scene.map.rows)) {
			i = 0;
		} else {
			MapMarker tile = this.scene.map.tileAt(tx, ty);

			i = 0;

			// Only the leader triggers tiles and closed cells.
			if (GameEngine.engine.player.isLeader()) {
				if (tile != null) {
					switch (tile.state) {
					case 0:
						if ((GameEngine.engine.player.isLeader())
								&& (tile.prefix != null)) {
							GameEngine.engine.player.avatar.stop();
							GameEngine.engine.player.prefix = tile.prefix;
							GameEngine.engine.player.shiftX = tile.shiftX;
							GameEngine.engine.player.shiftY = tile.shiftY;

							i = 1;
						}

						break;
					case 2:
						if ((tile.prefix != null)
								&& (GameEngine.engine.player.isLeader())) {
							GameEngine.engine.player.avatar.stop();
							GameEngine.engine.player.dispatchScript(
									tile.prefix, "onStep", null, true);

							i = 1;
						}

						break;
					case 1:
						ScriptFile tileScript = this.scene
								.getScript(tile.spec);

						if (tileScript != null) {
							tileScript.notifyTalk();
						}
					}
				} else {
					if (cell != null) {
						if ((!cell.enabled) && (cell.scriptName != null)) {
							ScriptFile openScript = this.scene
									.getScript(cell.scriptName);

							if (openScript != null) {
								GameEngine.engine.player.avatar.stop();
								TalkTarget.current = openScript;
							}
						}
					}
				}
			}
		}

		if (i == 0) {
			// A forced encounter rolls per thousand against the forced rate. The normal path rolls
			// per hundred against encounterRate.
			if ((RoomScene.getForcedRate() != -1)
					&& (RoomScene.getForcedEncounter() != null)) {
				if ((GameEngine.engine.player.avatar.moveState == 1)
						&& (GameEngine.engine.player.isLeader())
						&& (MainMIDlet.random(1000) < RoomScene.getForcedRate())) {
					this.scene.startEncounter(RoomScene.getForcedEncounter());
				}
			} else if ((this.scene.allowMove)
					&& (GameEngine.engine.player.avatar.moveState == 1)
					&& (GameEngine.engine.player.isLeader())
					&& (MainMIDlet.random(100) < RoomScene.encounterRate)) {
				if (this.scene.menuView != null) {
					this.scene.startEncounter(this.scene.menuView);
				} else if ((this.scene.allowMove)
						&& (GameEngine.engine.player.getProfile().getAttribute(2) > 0)) {
					GameEngine.engine.player.party.refresh();

					// Parties larger than one ask the server for a battle. A lone player builds
					// the enemy group locally and reports it.
					if (GameEngine.engine.player.party.members.size() > 1) {
						PacketWriter writer = new PacketWriter();

						writer.output.writeInt(GameEngine.engine.uid);

						Message2 battleRequest = new NetMessage((byte) 26,
								(byte) 1,
								GameEngine.engine.player.id, writer);

						battleRequest.handler = this;

						GameEngine.engine.connection.writePacket(battleRequest);
					} else if ((RoomScene.battleCooldown <= 0)
							&& (RoomScene.canStartBattle(this.scene))) {
						try {
							BattleScene battleScene = new BattleScene();

							BattleScene.fastMode = true;
							battleScene.enemies = BattleData.randomGroup();
							GameEngine.engine.scenes[1] = battleScene;
							GameEngine.engine.screens[GameEngine.engine.current]
									.setState(1);

							PacketWriter writer = new PacketWriter();

							// The packet holds the member count, then the id and typeId of each
							// member, in member order.
							writer.output
									.writeInt(battleScene.enemies.members.size());
							for (int i2 = 0; i2 < battleScene.enemies.members.size(); i2++) {
								writer.output
										.writeInt(battleScene.enemies.getMember(i2).id);
								writer.output
										.writeInt(((BattleEnemy) battleScene.enemies.getMember(i2)).typeId);
							}

							NetMessage battleStart = new NetMessage((byte) 26,
									(byte) 23,
									GameEngine.engine.player.id, writer);

							battleStart.ready = false;
							battleStart.handler = this;

							GameEngine.engine.connection.writePacket(battleStart);
						} catch (Exception e) {
							// On failure, the state is reset to 0 only if the current screen is 1.
							if (GameEngine.engine.current == 1) {
								GameEngine.engine.screens[GameEngine.engine.current]
										.setState(0);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void dispose() {
		GameEngine.engine.setScreen(new int[] { 2, 30 });
	}
}
