/*
 * Models one piece of equipment that is read from a server record, and renders it both as an icon
 * with socket badges and as a scrolling rich-text description. The stream constructor fills the
 * Sprite fields (id, name, description, rarity, price, parts). It also fills a 20-entry stats
 * array, a four-character job mask and a socket list. getTitle turns these into tagged text, and
 * drawScaled keeps that text in a RichText model, which it rebuilds when the size changes or after
 * appendText. stats[2] decides how draw picks the icon and how much getTitle shows, and stats[5]
 * is the body slot.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Equipment extends Sprite {
   /**
    * Two-frame socket badge tiles, created by drawSlotIcon on its first call and then shared.
    */
   public static TileMap2 badgeIcon = null;
   /**
    * Weapon-type tiles, one frame per weapon type name; draw paints frame stats[2] from them.
    */
   public static TileMap2 attrIcon = new TileMap2(ResManager.faceImages[15], GameConstants.weaponTypeNames.length);
   /**
    * Parallel tables: gemAttrIds[i] names the attribute that getTitle prints for the value in
    * stats[gemAttrSlots[i]]; for example, entry 0 prints attribute 2 from stats[6].
    */
   public static final int[] gemAttrIds = new int[]{2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
   public static final int[] gemAttrSlots = new int[]{6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
   public int kind;
   public int itemCode;
   // Time limit id of the worn piece (ItemSlot2.timeLimitId of the bag entry it came from).
   public int timeLimit;
   public int grade;
   /**
    * Four '0' or '1' characters, one per job index; getTitle lists each job whose character is
    * '1'.
    */
   public char[] flags;
   public int quality;
   public int[] stats;
   /**
    * One value per socket: countGems skips -2 and drawSlotIcon draws nothing for it, -1 gets a
    * bare badge, and any other value gets a badge with an overlay.
    */
   public int[] gems;
   /**
    * False only for name-only pieces; getTitle then returns null, and drawScaled draws nothing.
    */
   private boolean loaded = true;
   /**
    * While set, drawScaled builds its model from cachedText instead of getTitle.
    */
   private boolean dirty = true;
   private String cachedText = null;
   /**
    * Maps body slot stats[5] to a faceImages index for pieces whose stats[2] is -1; for example,
    * slot 2 draws image 8.
    */
   public final int[] slotMap = new int[]{4, 9, 8, 13, 0, 0, 7, -1, -1, 11, 14, 5, 6, 12};

   /**
    * Reads every field in wire order into locals and copies them to the object only at the end. If
    * any read throws, the exception is caught, and the fields that would have been assigned after
    * it stay at their defaults.
    */
   public Equipment(int id, DataInputStream in) {
      try {
         String eName = in.readUTF();
         String eDesc = in.readUTF();
         int eKind = in.readInt();
         int eGrade = in.readInt();
         int eQuality = in.readInt();
         int[] eStats = new int[20];

         for(int i = 0; i < 20; ++i) {
            eStats[i] = in.readInt();
         }

         // Skips one int that this class does not keep.
         in.readInt();
         int ePrice = in.readInt();
         // Pads the binary form of the job mask on the left to four characters; for example, 5
         // gives "101", which is stored as "0101".
         this.flags = new char[]{'0', '0', '0', '0'};
         char[] bits = Integer.toString(in.readInt(), 2).toCharArray();
         System.arraycopy(bits, 0, this.flags, this.flags.length - bits.length, bits.length);
         this.itemCode = in.readInt();
         // Skips four ints and two strings that are not kept.
         in.readInt();
         in.readInt();
         in.readInt();
         in.readInt();
         in.readUTF();
         in.readUTF();
         // Count-prefixed list of ItemRecord entries, stored as the Sprite's parts.
         ItemRecord[] records = new ItemRecord[in.readInt()];
         int count = records.length;

         for(int i = 0; i < count; ++i) {
            records[i] = new ItemRecord(in);
         }

         // Count-prefixed list of socket values.
         count = in.readInt();
         this.gems = new int[count];
         (new StringBuffer()).append(eName).append("宝石数量:").append(count).toString();

         for(int i = 0; i < count; ++i) {
            (new StringBuffer()).append(eName).append("开孔:").append(this.gems[i]).toString();
            this.gems[i] = in.readInt();
         }

         this.id = id;
         this.name = eName;
         this.description = eDesc;
         this.rarity = eGrade;
         this.quality = eQuality;
         this.stats = eStats;
         this.parts = records;
         this.kind = eKind;
         this.price = ePrice;
         // Gives the shared weapon-type tiles anchor 33, the same anchor that draw uses for the
         // faceImages icons.
         if(attrIcon != null) {
            attrIcon.anchor = 33;
         }

         // Marks the piece as parsed, with its description to be taken from getTitle rather than
         // cachedText.
         this.dirty = false;
         this.loaded = true;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Name-only piece: no stats or sockets are read, and loaded false keeps getTitle and drawScaled
    * inert.
    */
   public Equipment(int id, String name) {
      this.id = id;
      this.name = name;
      this.loaded = false;
   }

   public Equipment(DataInputStream in) throws IOException {
      this(in.readInt(), in);
      this.loaded = true;
   }

   /**
    * Paints one socket badge centred at (cx, cy): nothing for -2, badge frame 1 for -1, and badge
    * frame 1 with faceImages[19] on top for any other value.
    */
   private static void drawSlotIcon(GraphicsBase g, int cx, int cy, int type) {
      if(badgeIcon == null) {
         badgeIcon = new TileMap2(ResManager.faceImages[18], 2);
         badgeIcon.anchor = 3;
      }

      switch(type) {
      case -2:
         return;
      case -1:
         badgeIcon.paint(g, 1, cx, cy);
         return;
      default:
         badgeIcon.paint(g, 1, cx, cy);
         g.drawImage(ResManager.faceImages[19], cx, cy, 3);
      }
   }

   public final int getStat(int key) {
      return this.stats[key];
   }

   /**
    * Returns the same stats[1] that getTitle prints as the level.
    */
   @Override
   public final int getTypeCode() {
      return this.stats[1];
   }

   /**
    * Builds the tagged text in this order: the name, the colour name from stats[3] and the level
    * stats[1]. Unless stats[2] is -2, it then adds the slot (only when stats[2] is 0 or more), the
    * usable jobs, the damage range and the non-zero attributes. The description comes last.
    */
   @Override
   public final String getTitle() {
      if(!this.loaded) {
         return null;
      } else {
         StringBuffer str = new StringBuffer((new StringBuffer()).append(this.name).append("\n").append(GameConstants.colorNames[this.stats[3]]).append("色\n").toString());
         str.append((new StringBuffer()).append(RichText.openTags[3]).append("fe0202").append(this.stats[1]).append("级").append(RichText.closeTags[3]).toString()).append("\n");
         if(this.stats[2] != -2) {
            if(this.stats[2] >= 0) {
               str.append((new StringBuffer()).append("[").append(GameConstants.bodySlotNames[this.stats[5]]).append("]").toString());
            }

            str.append("适用职业:");

            // Walks the job mask from index 3 down to 0, so jobs are listed in reverse index
            // order; for example, mask "0101" lists job 3, then job 1.
            int vPhysAtk = this.flags.length;
            while(vPhysAtk-- > 0) {
               if(this.flags[vPhysAtk] == 49) {
                  str.append((new StringBuffer()).append(GameConstants.jobNames[vPhysAtk]).append(".").toString());
               }
            }

            str.append("\n");
            // The damage line appears only when stats[2] is not -1 and the upper value stats[9] is
            // non-zero; it prints stats[8]-stats[9].
            if(this.stats[2] != -1 && this.stats[9] != 0) {
               str.append((new StringBuffer()).append(RichText.openTags[3]).append("fe0202").toString()).append((new StringBuffer()).append("伤害").append(this.stats[8]).append("-").append(this.stats[9]).toString()).append(RichText.closeTags[3]).append("\n");
            }

            for(vPhysAtk = 0; vPhysAtk < gemAttrIds.length; ++vPhysAtk) {
               int vStat = gemAttrSlots[vPhysAtk];
               int vAttr = this.stats[vStat];
               if(vAttr != 0) {
                  str.append((new StringBuffer()).append(RichText.openTags[3]).append("fe0202").toString());
                  if(vAttr > 0) {
                     // Attributes 11, 12 and 13 are printed as percentages through
                     // formatRatio(value, 100). The others print the plain number, with a + added
                     // when it is positive.
                     if(gemAttrIds[vPhysAtk] != 11 && gemAttrIds[vPhysAtk] != 12 && gemAttrIds[vPhysAtk] != 13) {
                        str.append((new StringBuffer()).append(GameConstants.attributeNames[gemAttrIds[vPhysAtk]]).append("+").append(vAttr).append(".").toString());
                     } else {
                        str.append((new StringBuffer()).append(GameConstants.attributeNames[gemAttrIds[vPhysAtk]]).append("+").append(MainMIDlet.formatRatio(vAttr, 100)).append("%.").toString());
                     }
                  } else if(gemAttrIds[vPhysAtk] != 11 && gemAttrIds[vPhysAtk] != 12 && gemAttrIds[vPhysAtk] != 13) {
                     str.append((new StringBuffer()).append(GameConstants.attributeNames[gemAttrIds[vPhysAtk]]).append(vAttr).append(".").toString());
                  } else {
                     str.append((new StringBuffer()).append(GameConstants.attributeNames[gemAttrIds[vPhysAtk]]).append("+").append(MainMIDlet.formatRatio(vAttr, 100)).append("%.").toString());
                  }

                  str.append(RichText.closeTags[3]);
               }
            }
         }

         str.append("\n").append((new StringBuffer()).append(RichText.openTags[3]).append("7bfdff").append(this.description).append(RichText.closeTags[3]).toString());
         return str.toString();
      }
   }

   /**
    * Paints the icon at (cx, cy): weapon-type tile stats[2] when it is 0 or more, the slotMap
    * image when it is -1, and faceImages[17] when it is -2. Up to three socket badges follow, 30
    * pixels higher and 10 or 12 pixels apart; with more than three sockets, no badges are drawn.
    */
   @Override
   public final void draw(GraphicsBase g, int cx, int cy) {
      int ix;
      if(this.stats[2] >= 0) {
         ix = this.stats[2];
         attrIcon.paint(g, ix, cx, cy);
      } else if(this.stats[2] == -1) {
         ix = this.slotMap[this.stats[5]];
         g.drawImage(ResManager.faceImages[ix], cx, cy, 33);
      } else if(this.stats[2] == -2) {
         g.drawImage(ResManager.faceImages[17], cx, cy, 33);
      }

      switch(this.gems.length) {
      case 0:
      default:
         break;
      case 1:
         drawSlotIcon(g, cx, cy - 30, this.gems[0]);
         break;
      case 2:
         drawSlotIcon(g, cx - 10, cy - 30, this.gems[0]);
         drawSlotIcon(g, cx + 10, cy - 30, this.gems[1]);
         break;
      case 3:
         drawSlotIcon(g, cx - 12, cy - 30, this.gems[0]);
         drawSlotIcon(g, cx, cy - 30, this.gems[1]);
         drawSlotIcon(g, cx + 12, cy - 30, this.gems[2]);
      }

   }

   /**
    * Rebuilds the RichText model only when there is none, when the clip size changed, or when
    * appendText set dirty; the model is then painted every call. The instanceCount counter paces
    * the automatic scroll of long text.
    */
   @Override
   public final void drawScaled(GraphicsBase g, int cx, int cy, int clipW, int clipH) {
      if(this.loaded) {
         if(this.model == null || this.model.width != clipW || this.model.viewHeight != clipH || this.dirty) {
            if(this.dirty) {
               this.model = new RichText(this.cachedText, MainMIDlet.font, clipW, clipH);
            } else {
               this.model = new RichText(this.getTitle(), MainMIDlet.font, clipW, clipH);
            }

            this.model.setOrigin(cx, cy);
            this.model.setDefaultColor(16774102);
            this.dirty = false;
         }

         this.model.paint(g);
         ++instanceCount;
         // For example, a long text stays still for 20 paints and then scrolls one step per paint
         // to the bottom. It rests there while the count climbs again to 19, and then jumps back
         // to the top.
         if(instanceCount == 19 && this.model.isAtBottom()) {
            instanceCount = 0;
            this.model.scrollY = 0;
         }

         if(instanceCount >= 20) {
            this.model.scroll(1);
            if(this.model.isAtBottom()) {
               instanceCount = 0;
            }
         }
      }

   }

   /**
    * The first call seeds the cache with getTitle; later calls append to the cache. Setting dirty
    * makes the next drawScaled rebuild its model from cachedText.
    */
   public final void appendText(String text) {
      if(this.cachedText == null) {
         this.cachedText = this.getTitle().concat(text);
      } else {
         this.cachedText = this.cachedText.concat(text);
      }

      this.dirty = true;
   }

   /**
    * Counts the sockets whose value is not -2; returns 0 when there is no socket list.
    */
   public final int countGems() {
      int v = 0;
      if(this.gems == null) {
         v = 0;
      } else {
         for(int i = 0; i < this.gems.length; ++i) {
            if(this.gems[i] != -2) {
               ++v;
            }
         }
      }

      return v;
   }

   public final String describe() {
      return this.getTitle();
   }

   // The weapon-type tiles under the name the character sheet uses, and its name for getStat.
   public static final TileMap2 icons = attrIcon;

   public final int attribute(int key) {
      return this.getStat(key);
   }

   // The currency the shop price is paid in (2 gold bars, otherwise money); the equipment record's
   // reader does not name it, so it stays 0: money.
   public int currencyType;

   // The consignment compare's name for getStat (stat 5 is the equipment slot).
   public final int getValue(int key) {
      return this.getStat(key);
   }
}
