/*
 * Waits out the battle's resolution phase. It shows a paralysis notice or the number of paused
 * rounds, and works through battle.queue one head packet per update. In fast mode, onEnter fills
 * that queue locally with BattleData.createPackets instead of waiting for the server, consuming
 * the message BattleScreen parked in pendingMessage. Keys are swallowed, and the remaining
 * callbacks do nothing.
 */
package unnamed;

import java.io.IOException;

final class PauseScreen implements GameScreen {
   private final BattleScene battle;

   PauseScreen(BattleScene battle) {
      this.battle = battle;
   }

   @Override
   public final void onLeave() {
   }

   @Override
   public final void setTarget(int mode) {
   }

   @Override
   public final void paint(GraphicsBase g) {
      // Both messages use the same position, so when both apply the pause count is drawn over the
      // paralysis notice.
      if (BattleScene.hasEffect21(this.battle)) {
         g.setLayer(16013316);
         g.drawString("您被麻痹了", 120, 160, 1 | 16);
      }

      if (BattleScene.getPendingCount(this.battle) > 0) {
         g.setLayer(16013316);
         g.drawString("暂停回合数：" + BattleScene.getPendingCount(this.battle), 120, 160, 1 | 16);
         // The icon is placed relative to the actor's offset, raised by half of its minY.
         g.drawImage(ResManager.battleImages[8], BattleScene.getBattleState(this.battle).actor.offsetX - 10,
                 BattleScene.getBattleState(this.battle).actor.offsetY - (BattleScene.getBattleState(this.battle).actor.minY >> 1),
                 40);
      }

   }

   @Override
   public final void writePacket(Packet2 packet) {
   }

   @Override
   public final void onEnter() {
      // Runs only in fast mode with an empty queue. A parked message is finished, expanded into
      // queued packets and then cleared. With nothing parked, packets are still built while paused
      // rounds remain or hasEffect21 holds.
      if (BattleScene.fastMode && this.battle.queue.size() <= 0) {
         if (this.battle.pendingMessage != null) {
            this.battle.pendingMessage.payload.finish();
            Packet[] packets = BattleData.createPackets(this.battle.pendingMessage, this.battle.groups);

            for (int i = 0; i < packets.length; ++i) {
               this.battle.queue.addElement(packets[i]);
            }

            this.battle.pendingMessage = null;
         } else if (BattleScene.getPendingCount(this.battle) > 0 || BattleScene.hasEffect21(this.battle)) {
            Packet[] packets = BattleData.createPackets(this.battle.pendingMessage, this.battle.groups);

            for (int i = 0; i < packets.length; ++i) {
               this.battle.queue.addElement(packets[i]);
            }
         }
      }

   }

   @Override
   public final void readPacket(Packet2 packet) {
   }

   @Override
   public final boolean handleKey(int key) {
      return true;
   }

   @Override
   public final void update() throws IOException {
      // Looks only at the head of the queue. Group 26 subtypes 10 and 11 move to stage 7 and
      // subtype 12 to stage 8, and all three leave the packet in place.
      if (this.battle.queue.size() != 0) {
         Packet packet = (Packet) this.battle.queue.elementAt(0);
         if (packet.group == 26) {
            switch (packet.subtype) {
               case 10:
               case 11:
                  this.battle.setStage(7);
                  break;
               case 12:
                  this.battle.setStage(8);
                  break;
               case 24:
                  // Subtype 24 is answered in place: the battle state's id, the player's counts 2
                  // and 3, then the number of sessionList slots followed by each slot's item id
                  // and count. The packet is then sent with pages[0] as its handler.
                  packet.payload.output.writeInt(BattleScene.getBattleState(this.battle).id);
                  packet.payload.output.writeInt(BattleScene.getBattleState(this.battle).getPlayer().getCount(2));
                  packet.payload.output.writeInt(BattleScene.getBattleState(this.battle).getPlayer().getCount(3));
                  packet.payload.output.writeInt(this.battle.sessionList.size());

                  for (int i = 0; i < this.battle.sessionList.size(); ++i) {
                     ItemSlot2 slot = (ItemSlot2) this.battle.sessionList.elementAt(i);
                     packet.payload.output.writeInt(slot.getItem().id);
                     packet.payload.output.writeInt(slot.count);
                  }

                  packet.handler = Scene2.engine.pages[0];
                  packet.ready = false;
                  Scene2.engine.connection.send(packet);
                  this.battle.setStage(8);
                  break;
               default:
                  // Every other packet is removed, one per update.
                  this.battle.queue.removeElementAt(0);
            }
         } else {
            this.battle.queue.removeElementAt(0);
         }
      }

   }

   @Override
   public final void dispose() {
   }
}
