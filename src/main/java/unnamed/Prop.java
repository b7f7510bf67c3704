/*
 * Represents one prop item: id, type, rarity, level, description, three attributes, prices and
 * further stream-read values, plus an icon taken from ResManager. A prop comes either from the
 * id-and-name constructor, which leaves it locked with no text, or from one of two stream
 * constructors. Those two differ only in whether the id is read from the stream, and both finish
 * in initProp_, which picks the icon and unlocks the prop. getTitle builds the name, level and
 * description text that drawScaled wraps once in a RichText and scrolls using the shared
 * Sprite.tooltipScrollTimer. copy returns an unlocked Prop that shares the source's arrays and
 * icon.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Prop extends Sprite {
   public int kind2;
   public int type;
   public int rare;
   /**
    * Holds the ItemRecord entries read after the fixed fields; its length equals the record count
    * in the stream.
    */
   public ItemRecord[] bonusLabels;
   public Image iconImage;
   /**
    * Created on the first drawScaled call and then reused, so that call's text, width and height
    * fix the layout.
    */
   private RichText renderedLines;
   // Time limit id of the worn or used prop (ItemSlot2.timeLimitId of its bag entry).
   public int timeLimit;
   public int level;
   public int description2Length;
   /**
    * Set to 1 by initProp_ and carried over by copy.
    */
   private byte emblemType;
   public int meat = 0;
   public int con = 0;
   /**
    * Replaced by a fresh three-element array when read from a stream; copy shares the source's
    * array.
    */
   public int[] attributes = {1, 1, 1};
   private int uPrice = 0;
   /**
    * False only after the id-and-name constructor; while false, getTitle returns null and
    * drawScaled draws nothing.
    */
   private boolean unlockedFlag = true;
   public String uDesc;
   private int emblemCode;
   private int smeltCost;
   private int uStr;
   private int uCon;
   private int uInt;
   private String emblemColorHex;
   private String emblemPattern;


   /**
    * iconImage stays null here, because only initProp_ assigns it.
    */
   public Prop(int itemId, String itemName){
      this.id = itemId;
      this.name = itemName;
      this.unlockedFlag = false;
   }


   /**
    * Stream layout: id, type, subtype, name, description, rare, level, three attribute ints, meat,
    * con, uPrice, uDesc, price, emblemCode, smeltCost, uStr, uCon, uInt, two UTF strings, a record
    * count and the records. Any exception is swallowed and leaves the prop partly filled, with
    * unlockedFlag still true from its initialiser.
    */
   public Prop(DataInputStream stream){
      try{
         int itemId = stream.readInt();
         int itemType = stream.readInt();
         int subType = stream.readInt();
         String itemName = stream.readUTF();
         String itemDescription = stream.readUTF();
         int itemRare = stream.readInt();
         int itemLevel = stream.readInt();
         this.attributes = new int[3];

         for(int index = 0; index < this.attributes.length; ++index){
            this.attributes[index] = stream.readInt();
         }

         this.meat = stream.readInt();
         this.con = stream.readInt();
         this.uPrice = stream.readInt();
         this.uDesc = stream.readUTF();
         this.price = stream.readInt();
         this.emblemCode = stream.readInt();
         this.smeltCost = stream.readInt();
         this.uStr = stream.readInt();
         this.uCon = stream.readInt();
         this.uInt = stream.readInt();
         this.emblemColorHex = stream.readUTF();
         this.emblemPattern = stream.readUTF();
         int recordCount = stream.readInt();
         Vector recordList = new Vector();

         for(int index = 0; index < recordCount; ++index){
            recordList.addElement(new ItemRecord(stream));
         }

         // Records are buffered in a Vector first and then copied into an array of exactly
         // recordCount entries.
         ItemRecord[] records = new ItemRecord[recordCount];
         recordList.copyInto(records);

         this.initProp_(itemId, itemType, subType, itemName, itemDescription, itemRare, itemLevel, this.emblemCode, records);
         this.unlockedFlag = true;
      }catch(Exception e){
         ;
      }

   }


   /**
    * Same layout as the other stream constructor without the leading id, which the caller passes
    * in. Only IOException is caught and printed, so other exceptions reach the caller.
    */
   public Prop(int itemId, DataInputStream stream){
      try{
         this.id = itemId;
         int itemType = stream.readInt();
         int subType = stream.readInt();
         StringBuffer typeLog = new StringBuffer();
         typeLog.append("pro type=").append(itemType).append("subType=").append(subType);
         String itemName = stream.readUTF();
         String itemDescription = stream.readUTF();
         int itemRare = stream.readInt();
         int itemLevel = stream.readInt();
         this.attributes = new int[3];

         for(int index = 0; index < this.attributes.length; ++index){
            this.attributes[index] = stream.readInt();
         }

         this.meat = stream.readInt();
         this.con = stream.readInt();
         this.uPrice = stream.readInt();
         this.uDesc = stream.readUTF();
         this.price = stream.readInt();
         this.emblemCode = stream.readInt();
         StringBuffer iconLog = new StringBuffer();
         iconLog.append("icon_index = ").append(this.emblemCode);
         this.smeltCost = stream.readInt();
         this.uStr = stream.readInt();
         this.uCon = stream.readInt();
         this.uInt = stream.readInt();
         this.emblemColorHex = stream.readUTF();
         this.emblemPattern = stream.readUTF();
         int recordCount = stream.readInt();
         Vector recordList = new Vector();

         for(int index = 0; index < recordCount; ++index){
            recordList.addElement(new ItemRecord(stream));
         }

         ItemRecord[] records = new ItemRecord[recordCount];
         recordList.copyInto(records);

         this.initProp_(this.id, itemType, subType, itemName, itemDescription, itemRare, itemLevel, this.emblemCode, records);
         this.unlockedFlag = true;
      }catch(IOException e){
         e.printStackTrace();
      }

   }


   private void initProp_(int itemId, int itemType, int subType, String itemName, String itemDescription, int itemRare, int itemLevel, int iconIndex, ItemRecord[] records){
      this.id = itemId;
      this.type = itemType;
      this.kind2 = subType;
      this.name = itemName;
      this.rare = itemRare;
      this.level = itemLevel;
      this.description = itemDescription;
      this.bonusLabels = records;
      this.emblemType = 1;
      this.unlockedFlag = true;
      // Falls back to a face image when the icon table is absent or iconIndex is outside it.
      // Example: iconIndex 7 with only 5 icons loaded and rare 2 gives faceImages[29].
      if(ResManager.itemIcons == null || iconIndex >= ResManager.itemIcons.length || iconIndex < 0){
         boolean common;
         if(this.rare == 0){
            common = true;
         }else{
            common = false;
         }

         // fallback icon depends on whether the item is rare
         if(common){
            this.iconImage = ResManager.faceImages[30];
         }else{
            this.iconImage = ResManager.faceImages[29];
         }

      }else{
         this.iconImage = ResManager.itemIcons[iconIndex];
      }
   }


   @Override
   public final String getTitle(){
      String text;
      if(!this.unlockedFlag){
         text = null;
      }else{
         StringBuffer buffer = new StringBuffer();
         // Example: a prop named X at level 3 produces X, newline, 3级, newline, then the
         // description and a trailing newline.
         buffer.append(this.name + "\n" + this.level + "级\n").append(this.description).append("\n");
         text = buffer.toString();
      }

      return text;
   }


   @Override
   public final void draw(GraphicsBase graphics, int x, int y){
      graphics.drawImage(this.iconImage, x, y, 33);
   }


   @Override
   public final void drawScaled(GraphicsBase graphics, int x, int y, int width, int height){
      if(this.unlockedFlag){
         // Later calls reuse this RichText, so changes to name or description after the first draw
         // are not shown.
         if(this.renderedLines == null){
            this.renderedLines = new RichText(this.getTitle(), MainMIDlet.font, width, height);
            this.renderedLines.setColor(16774102);
         }

         this.renderedLines.setPosition(x, y);
         this.renderedLines.paint(graphics);
         // The timer is static on Sprite, so every tooltip shares it. At 19 a fully scrolled text
         // jumps back to the top and the count restarts. From 20 on it scrolls each frame by
         // MainCanvas.flags[2][0], or by 1 when that value is 0, and resets once the end is
         // reached, which gives a pause at each end.
         ++Sprite.tooltipScrollTimer;
         if(Sprite.tooltipScrollTimer == 19 && this.renderedLines.isFullyScrolled()){
            Sprite.tooltipScrollTimer = 0;
            this.renderedLines.scrollY = 0;
         }

         if(Sprite.tooltipScrollTimer >= 20){
            this.renderedLines.scroll(MainCanvas.flags[2][0] == 0 ? 1 : MainCanvas.flags[2][0]);
            if(this.renderedLines.isFullyScrolled()){
               Sprite.tooltipScrollTimer = 0;
            }
         }
      }

   }


   /**
    * Starts from the locked constructor and then copies fields one by one, setting unlockedFlag
    * true. bonusLabels, attributes and iconImage are the same objects as in the source.
    * renderedLines, timeLimit, emblemCode and the three shop fields keep their defaults.
    */
   public final Prop copy(){
      Prop result = new Prop(this.id, this.name);
      result.type = this.type;
      result.kind2 = this.kind2;
      result.rare = this.rare;
      result.level = this.level;
      result.description = this.description;
      result.bonusLabels = this.bonusLabels;
      result.emblemType = this.emblemType;
      result.attributes = this.attributes;
      result.meat = this.meat;
      result.con = this.con;
      result.uPrice = this.uPrice;
      result.uDesc = this.uDesc;
      result.price = this.price;
      result.smeltCost = this.smeltCost;
      result.uStr = this.uStr;
      result.uCon = this.uCon;
      result.uInt = this.uInt;
      result.emblemColorHex = this.emblemColorHex;
      result.emblemPattern = this.emblemPattern;
      result.unlockedFlag = true;
      result.description2Length = this.description2Length;
      result.iconImage = this.iconImage;
      return result;
   }


   @Override
   public final int getTypeCode(){
      return this.level;
   }

   /**
    * Returns null for a locked prop, just as getTitle does.
    */
   public final String describe() {
      return this.getTitle();
   }

   // What the shop and the sell check read of a prop: the currency its shop price is paid in
   // (4 gold bars, 5 guild contribution, otherwise money), that price, and whether it is a
   // value-added prop that cannot be sold. The prop record's reader does not name them, so they
   // stay 0: money at the item's price, sellable.
   public int currencyType;
   public int cost;
   public int premiumType;
}
