/*
 * Holds an inventory made of money and three Vectors of ItemSlot2 entries, one each for equipment,
 * props and skills. The list is chosen either by the item's runtime class or by a category number
 * 0–2 through listOf. Entries are matched by item id and time-limit id, and in addItem also by the
 * bound flag. Positive deltas merge into a matching entry or append a new one; negative deltas
 * shrink or remove it. load fills the bag from a stream through addItem and then reads optional
 * package tables. addAll and subtractAll apply one bag to another through addMoney and addItem,
 * while countItem and filter only read the lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ItemBag {
   /**
    * The no-arg constructor replaces these initial Vectors with fresh ones; the stream constructor
    * keeps them and load appends into them.
    */
   public Vector equipments = new Vector();

   public Vector props = new Vector();

   public Vector skills = new Vector();

   /**
    * addMoney keeps this within 0..Integer.MAX_VALUE, but load assigns the stream value directly,
    * so a negative stored value survives loading.
    */
   public int money = 0;

   /**
    * Set to -1 only by the no-arg constructor; after the stream constructor it stays 0 because
    * load never assigns it.
    */
   public int limitId;

   /**
    * Built by load from the package id list; stays null when the stream's package count is 0 or
    * less.
    */
   public int[] itemSource;

   /**
    * pakCodes[i] pairs with pakNames[i]; both stay null unless load reads a positive package count
    * and then a positive code/name count.
    */
   public int[] pakCodes;

   public String[] pakNames;


   public ItemBag(){
      this.equipments = new Vector();
      this.props = new Vector();
      this.skills = new Vector();
      this.money = 0;
      this.limitId = -1;
   }


   /**
    * Starts from the field initialisers (empty lists, money 0). load swallows any read failure, so
    * a short or broken stream leaves a partly filled bag rather than throwing.
    */
   public ItemBag(DataInputStream stream){
      this.load(stream);
   }


   /**
    * Money goes through addMoney, so the target saturates at Integer.MAX_VALUE instead of
    * overflowing. Each source slot is merged with its own count, bound flag and time-limit id, so
    * stacks stay separate by those keys. Slots are walked from last to first in each list.
    */
   public static void addAll(ItemBag target, ItemBag source){
      target.addMoney(source.money);

      int index;
      ItemSlot2 slot;
      // The update clause runs addItem after the body has assigned slot, so each slot is handled
      // exactly once; index starts at size and is decremented before the test, so an empty list
      // does nothing.
      for(index = source.equipments.size(); --index >= 0; target.addItem(slot.getItem(), slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.equipments.elementAt(index);
      }

      for(index = source.props.size(); --index >= 0; target.addItem(slot.getItem(), slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.props.elementAt(index);
      }

      for(index = source.skills.size(); --index >= 0; target.addItem(slot.getItem(), slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.skills.elementAt(index);
      }

   }


   /**
    * Mirror of addAll with money and counts negated: addMoney floors the target's money at 0, and
    * addItem's negative branch shrinks matching slots. A source slot with no exact match in the
    * target (same id, bound flag and time-limit id) changes nothing. Example: target stack 3,
    * source stack 5 gives 3 − 5 = −2, so the target slot is removed.
    */
   public static void subtractAll(ItemBag target, ItemBag source){
      target.addMoney(-source.money);

      int index;
      ItemSlot2 slot;
      for(index = source.equipments.size(); --index >= 0; target.addItem(slot.getItem(), -slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.equipments.elementAt(index);
      }

      for(index = source.props.size(); --index >= 0; target.addItem(slot.getItem(), -slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.props.elementAt(index);
      }

      for(index = source.skills.size(); --index >= 0; target.addItem(slot.getItem(), -slot.count, slot.bound, slot.timeLimitId)){
         slot = (ItemSlot2)source.skills.elementAt(index);
      }

   }


   /**
    * Picks the list by the query item's class and returns the count of the first slot, from index
    * 0, with the same item id and time-limit id. The bound flag is not compared, so when a bound
    * and an unbound stack both match only the earlier one is reported. Returns 0 when nothing
    * matches or the item is none of the three classes.
    */
   public final int countItem(ItemSlot2 query){
      Sprite item = query.getItem();
      ItemSlot2 slot;
      int index;
      if(item instanceof Equipment){
         for(index = 0; index < this.equipments.size(); ++index){
            slot = (ItemSlot2)this.equipments.elementAt(index);
            if(slot.getItem().id == item.id && query.timeLimitId == slot.timeLimitId){
               return slot.count;
            }
         }
      }else if(item instanceof Prop){
         for(index = 0; index < this.props.size(); ++index){
            slot = (ItemSlot2)this.props.elementAt(index);
            if(slot.getItem().id == item.id && query.timeLimitId == slot.timeLimitId){
               return slot.count;
            }
         }
      }else if(item instanceof Skill){
         for(index = 0; index < this.skills.size(); ++index){
            slot = (ItemSlot2)this.skills.elementAt(index);
            if(slot.getItem().id == item.id && query.timeLimitId == slot.timeLimitId){
               return slot.count;
            }
         }
      }

      return 0;
   }


   /**
    * Searches from the end, so among several matches the last one is returned; null when none
    * match. A category outside 0–2 makes listOf return null, and list.size() then throws
    * NullPointerException.
    */
   public final ItemSlot2 findSlot(int itemId, int category, int timeLimitId){
      Vector list = this.listOf(category);
      int index = list.size();

      ItemSlot2 slot;
      do{
         if(--index < 0){
            return null;
         }

         slot = (ItemSlot2)list.elementAt(index);
      }while(slot.getItem().id != itemId || slot.timeLimitId != timeLimitId);

      return slot;
   }


   /**
    * Same backward search as findSlot, but compares item names with equals instead of ids; the
    * time-limit id must still match exactly.
    */
   public final ItemSlot2 findByName(String itemName, int category, int timeLimitId){
      Vector list = this.listOf(category);
      int index = list.size();

      ItemSlot2 slot;
      do{
         if(--index < 0){
            return null;
         }

         slot = (ItemSlot2)list.elementAt(index);
      }while(!slot.getItem().name.equals(itemName) || slot.timeLimitId != timeLimitId);

      return slot;
   }


   // 0 = equipments, 1 = props, 2 = skills
   public final Vector listOf(int category){
      // Categories other than 0, 1 and 2 leave this null; findSlot and findByName call size() on
      // the result without checking.
      Vector list = null;
      switch(category){
      case 0:
         list = this.equipments;
         break;
      case 1:
         list = this.props;
         break;
      case 2:
         list = this.skills;
      }

      return list;
   }


   /**
    * Works only on slots with time-limit id 0 and ignores the bound flag when matching. A positive
    * count replaces the last matching slot's count or appends a new unbound slot. Zero removes the
    * last matching slot, and a negative count throws IllegalArgumentException. An item of none of
    * the three classes leaves list null, which throws at size(). Example: a slot holding 5,
    * setCount(item, 2) leaves 2.
    */
   public final void setCount(Sprite item, int count){
      if(item == null){
         throw new NullPointerException();
      }else{
         Vector list = null;
         if(item instanceof Equipment){
            list = this.equipments;
         }else if(item instanceof Prop){
            list = this.props;
         }else if(item instanceof Skill){
            list = this.skills;
         }

         int index;
         ItemSlot2 slot;
         if(count > 0){
            index = list.size();

            do{
               if(--index < 0){
                  list.addElement(new ItemSlot2(item, count, false, 0));
                  return;
               }

               slot = (ItemSlot2)list.elementAt(index);
            }while(slot.getItem().id != item.id || slot.timeLimitId != 0);

            // A matching slot whose count is 0 or less, such as one appended by addItem with delta
            // 0, keeps its count, and no new slot is added.
            if(slot.count > 0){
               slot.count = count;
            }

         }else{
            if(count < 0){
               throw new IllegalArgumentException();
            }

            index = list.size();

            do{
               if(--index < 0){
                  return;
               }

               slot = (ItemSlot2)list.elementAt(index);
            }while(slot.getItem().id != item.id || slot.timeLimitId != 0);

            list.removeElementAt(index);
         }

      }
   }


   /**
    * Routes by item class and searches each list from the end. A positive delta adds to a slot
    * with the same id, bound flag and time-limit id, or appends a new slot. A negative delta
    * shrinks or removes such a slot and ignores misses. A zero delta matches on id and time-limit
    * id only and appends an unbound slot with count 0 when nothing matches.
    */
   public final void addItem(Sprite item, int delta, boolean bound, int timeLimitId){
      StringBuffer changeLog = new StringBuffer();
      changeLog.append("道具变化 id:").append(item.id).append(" 数量").append(delta).append("绑定").append(bound).append(",timelimitID = ").append(timeLimitId);
      if(item == null){
         throw new NullPointerException();
      }else{
         Vector list = null;
         if(item instanceof Equipment){
            list = this.equipments;
         }else if(item instanceof Prop){
            list = this.props;
         }else if(item instanceof Skill){
            list = this.skills;
         }

         int index;
         ItemSlot2 slot;
         if(delta > 0){
            index = list.size();

            do{
               if(--index < 0){
                  list.addElement(new ItemSlot2(item, delta, bound, timeLimitId));
                  return;
               }

               slot = (ItemSlot2)list.elementAt(index);
            }while(slot.getItem().id != item.id || slot.bound != bound || slot.timeLimitId != timeLimitId);

            // As in setCount, a matched slot with a non-positive count is left unchanged, and
            // since a slot was found nothing is appended.
            if(slot.count > 0){
               slot.count += delta;
            }

         }else if(delta < 0){
            index = list.size();

            do{
               if(--index < 0){
                  return;
               }

               slot = (ItemSlot2)list.elementAt(index);
            }while(slot.getItem().id != item.id || slot.bound != bound || slot.timeLimitId != timeLimitId);

            if(slot.count > 0){
               // The slot survives only while the result stays above 0: count 3 with delta −2
               // leaves 1, while delta −3 or −5 removes the slot entirely.
               if(slot.count + delta > 0){
                  slot.count += delta;
                  StringBuffer decreaseLog = new StringBuffer();
                  decreaseLog.append("pvItems 增加").append(delta).append("后=").append(slot.count);
               }else{
                  list.removeElementAt(index);
                  StringBuffer removeLog = new StringBuffer();
                  removeLog.append("pvItems 移除").append(item.name);
               }
            }

         }else{
            // Zero delta adds nothing to a hit. A miss appends an unbound slot with count 0, which
            // later positive deltas with the same keys find but refuse to increase.
            index = list.size();

            while(true){
               if(--index < 0){
                  list.addElement(new ItemSlot2(item, delta, false, timeLimitId));
                  break;
               }

               slot = (ItemSlot2)list.elementAt(index);
               if(slot.getItem().id == item.id && slot.timeLimitId == timeLimitId){
                  slot.count += delta;
                  StringBuffer otherLog = new StringBuffer();
                  otherLog.append("其他 = ").append(slot.count);
                  break;
               }
            }
         }

      }
   }


   /**
    * Stream order: money; an equipment count, then for each equipment an Equipment record, count,
    * bound flag (1 means bound) and time-limit id; a prop count, then Prop records each followed
    * by count and time-limit id; a skill count with the same layout; then the package tables.
    * Every entry goes through addItem, so duplicate entries merge and non-positive counts follow
    * addItem's rules. Any exception, including end of stream, ends loading with whatever was read
    * so far.
    */
   public final void load(DataInputStream stream){
      int count;
      try{
         count = stream.readInt();
         StringBuffer moneyLog = new StringBuffer();
         moneyLog.append("初始化money:").append(count);
         this.money = count;
         count = stream.readInt();
         StringBuffer equipmentCountLog = new StringBuffer();
         equipmentCountLog.append("初始化init:").append(count);

         int itemCount;
         int secondValue;
         int index;
         for(index = 0; index < count; ++index){
            Equipment equipment = new Equipment(stream);
            itemCount = stream.readInt();
            secondValue = stream.readInt();
            int timeLimitId = stream.readInt();
            this.addItem(equipment, itemCount, secondValue == 1, timeLimitId);
            StringBuffer equipmentLog = new StringBuffer();
            equipmentLog.append("Equipment = ").append(equipment.name).append(timeLimitId);
         }

         count = stream.readInt();
         StringBuffer propCountLog = new StringBuffer();
         propCountLog.append("初始化1init:").append(count);

         for(index = 0; index < count; ++index){
            Prop prop = new Prop(stream);
            itemCount = stream.readInt();
            secondValue = stream.readInt();
            // Props are always loaded unbound; the second int after the record is their time-limit
            // id.
            this.addItem(prop, itemCount, false, secondValue);
            StringBuffer propLog = new StringBuffer();
            propLog.append("Prop = ").append(prop.name);
         }

         count = stream.readInt();
         StringBuffer skillCountLog = new StringBuffer();
         skillCountLog.append("初始化2init:").append(count);
         StringBuffer availableLog = new StringBuffer();
         availableLog.append("初始化2init:").append(stream.available());

         for(index = 0; index < count; ++index){
            // Java evaluates arguments left to right, so the stream must hold the skill record,
            // then its count, then its time-limit id.
            this.addItem(new Skill(stream), stream.readInt(), false, stream.readInt());
         }

         StringBuffer skillAvailableLog = new StringBuffer();
         skillAvailableLog.append("初始化2技能:").append(stream.available());
         // index is reused here as the package id count; all remaining reads happen only when it
         // is positive.
         index = stream.readInt();
         StringBuffer pakSizeLog = new StringBuffer();
         pakSizeLog.append("pakSize = ").append(index);
         if(index > 0){
            Vector idList = new Vector();

            int pakIndex;
            for(pakIndex = 0; pakIndex < index; ++pakIndex){
               idList.addElement(new Integer(stream.readInt()));
            }

            this.itemSource = new int[index];
            for(pakIndex = 0; pakIndex < index; ++pakIndex){
               this.itemSource[pakIndex] = ((Integer)idList.elementAt(pakIndex)).intValue();
            }

            // Each code/name entry in the stream is an int code followed by a UTF name, read as
            // pairs and then split into the two parallel arrays.
            pakIndex = stream.readInt();
            if(pakIndex > 0){
               Vector codeList = new Vector();
               Vector nameList = new Vector();

               for(secondValue = 0; secondValue < pakIndex; ++secondValue){
                  codeList.addElement(new Integer(stream.readInt()));
                  nameList.addElement(stream.readUTF());
               }

               this.pakCodes = new int[pakIndex];
               this.pakNames = new String[pakIndex];

               for(secondValue = 0; secondValue < pakIndex; ++secondValue){
                  this.pakCodes[secondValue] = ((Integer)codeList.elementAt(secondValue)).intValue();
                  this.pakNames[secondValue] = (String)nameList.elementAt(secondValue);
               }
            }
         }
      }catch(Exception e){
         ;
      }

   }


   /**
    * True only when all three lists are empty and money is 0; slots with count 0 still make the
    * bag non-empty.
    */
   public final boolean isEmpty(){
      return this.equipments.size() == 0 && this.props.size() == 0 && this.skills.size() == 0 && this.money == 0;
   }


   /**
    * Counts slots, not quantities: a stack of 5 of one item adds 1.
    */
   public final int size(){
      return this.equipments.size() + this.props.size() + this.skills.size();
   }


   // non-negative modes select equipment by slot, negative modes apply special filters
   public final Vector filter(int mode){
      // Always reads the equipment list; each match is the ItemSlot2 itself, kept in list order.
      Vector result = new Vector();
      Vector list = this.listOf(0);
      int index;
      if(mode >= 0){
         for(index = 0; index < list.size(); ++index){
            Equipment equipment = (Equipment)((ItemSlot2)list.elementAt(index)).getItem();
            // Stat 5 must equal mode, except that mode 7 also accepts stat 5 equal to 8, and modes
            // 4 and 5 each accept both 4 and 5. Example: mode 5 keeps an item whose stat 5 is 4.
            if(equipment.getStat(5) == mode || mode == 7 && equipment.getStat(5) == 8 || (mode == 4 || mode == 5) && (equipment.getStat(5) == 4 || equipment.getStat(5) == 5)){
               result.addElement(list.elementAt(index));
            }
         }
      }else{
         // A negative mode not listed below returns an empty Vector.
         switch(mode){
         case -12:
            for(index = 0; index < list.size(); ++index){
               Equipment equipment = (Equipment)((ItemSlot2)list.elementAt(index)).getItem();
               if(equipment.getStat(3) > 0 && equipment.getStat(2) > -2){
                  result.addElement(list.elementAt(index));
               }
            }
            break;
         case -14:
            for(index = 0; index < list.size(); ++index){
               // Keeps slots for which TradeScreen.isNotSellable returns false.
               if(!TradeScreen.isNotSellable((ItemSlot2)list.elementAt(index))){
                  result.addElement(list.elementAt(index));
               }
            }
            break;
         case -11:
            for(index = 0; index < list.size(); ++index){
               Equipment equipment = (Equipment)((ItemSlot2)list.elementAt(index)).getItem();
               if(equipment.getStat(3) >= 3 && equipment.getStat(1) >= 15 && equipment.getStat(2) > -2){
                  result.addElement(list.elementAt(index));
               }
            }
            break;
         case -9:
            for(index = 0; index < list.size(); ++index){
               if(((Equipment)((ItemSlot2)list.elementAt(index)).getItem()).countGems() > 0){
                  result.addElement(list.elementAt(index));
               }
            }
            break;
         case -8:
            for(index = 0; index < list.size(); ++index){
               // Keeps exactly the stat 2 == −2 items that modes −12 and −11 exclude.
               if(((Equipment)((ItemSlot2)list.elementAt(index)).getItem()).getStat(2) == -2){
                  result.addElement(list.elementAt(index));
               }
            }
            break;
         case -6:
            for(index = 0; index < list.size(); ++index){
               if(((Equipment)((ItemSlot2)list.elementAt(index)).getItem()).kind == 1){
                  result.addElement(list.elementAt(index));
               }
            }
         }
      }

      return result;
   }


   // clamps money to the range 0..Integer.MAX_VALUE
   public final void addMoney(int amount){
      // Tested before adding so the sum cannot overflow. Example: money 2,147,483,600 and amount
      // 100 give MAX_VALUE − 100 = 2,147,483,547, which is below money, so money becomes
      // Integer.MAX_VALUE.
      if(amount > 0 && Integer.MAX_VALUE - amount < this.money){
         this.money = Integer.MAX_VALUE;
      }else{
         this.money += amount;
         // Negative amounts floor at 0: money 30 with amount −50 gives −20, stored as 0.
         if(this.money < 0){
            this.money = 0;
         }
      }

   }
}
