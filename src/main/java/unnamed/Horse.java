/*
 * Holds one horse as the server sends it. A stream record carries the name, rank, grade and
 * experience values, age, affinity and speed, nine base stats, nine growth stats, up to three
 * equipment pieces, an optional Prop mount, fatigue and a training count. The stream constructor
 * reads this record in one fixed order, and buildInfoPanel turns the fields into a RichText panel.
 * Horses built without a stream are placeholders that carry at most an id and a name.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class Horse {
   public int id;
   public int fatigue;
   public int rank;
   public int affinity;
   public int exp;
   public int speedBase;
   public int trainCount;
   public int[] baseStats;
   public Prop mount;
   public int grade;
   public int age;
   public int speed;
   public Equipment[] gear;
   public int totalCost;
   public boolean bound;
   public String name;
   public boolean placeholder;
   private int[] growthStats;
   public int stamina;
   public int gradeExp;
   /** Set by the server's horse push 28/10. */
   public int state;

   /**
    * Empty placeholder with no id or name.
    */
   public Horse() {
      this.placeholder = false;
      this.trainCount = 0;
      this.fatigue = 0;
      this.placeholder = true;
   }

   /**
    * Reads the record in wire order. If any read throws, the exception is caught, and the fields
    * not yet reached keep their defaults.
    */
   public Horse(int id, DataInputStream in) {
      this.placeholder = false;
      this.trainCount = 0;
      this.fatigue = 0;

      try {
         this.id = id;
         this.name = in.readUTF();
         (new StringBuffer()).append("horse name = ").append(this.name).toString();
         this.rank = in.readInt();
         this.grade = in.readInt();
         this.gradeExp = in.readInt();
         this.age = in.readInt();
         this.affinity = in.readInt();
         this.speed = in.readInt();
         this.exp = in.readInt();
         this.baseStats = new int[9];
         this.speedBase = in.readInt();
         this.stamina = in.readInt();
         // A value of 1 marks the horse as bound; the name then gets a suffix after parsing.
         this.bound = in.readInt() == 1;

         int i;
         for(i = 0; i < 9; ++i) {
            this.baseStats[i] = in.readInt();
         }

         this.growthStats = new int[9];

         for(i = 0; i < 9; ++i) {
            this.growthStats[i] = in.readInt();
         }

         this.totalCost = in.readInt();
         // Each of the three gear slots starts with an item id, where -1 means empty. A filled
         // slot continues with an Equipment record followed by that piece's grade.
         this.gear = new Equipment[3];

         for(i = 0; i < 3; ++i) {
            int e = in.readInt();
            if(e != -1) {
               this.gear[i] = new Equipment(e, in);
               this.gear[i].grade = in.readInt();
            }
         }

         // The mount follows the same pattern: an id (-1 for none), then a Prop record and its
         // rarity.
         int e = in.readInt();
         if(e != -1) {
            this.mount = new Prop(e, in);
            this.mount.rarity = in.readInt();
         }

         this.fatigue = in.readInt();
         this.trainCount = in.readInt();
         this.placeholder = false;
         if(this.bound) {
            this.name = (new StringBuffer()).append(this.name).append("（绑）").toString();
         }
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Placeholder that carries only an id and a name.
    */
   public Horse(int id, String name) {
      this.placeholder = false;
      this.trainCount = 0;
      this.fatigue = 0;
      this.id = id;
      this.name = name;
      this.placeholder = true;
   }

   public Horse(DataInputStream in) throws IOException {
      this(in.readInt(), in);
   }

   /**
    * Builds the panel text: the name, the grade and affinity, and the first attribute as the range
    * baseStats[0]-baseStats[1]. Next comes grade experience for rank 0 or plain experience
    * otherwise, then one line per further attribute. Affinity -1 prints a fixed word, 0 and 1 both
    * use attribute name 0, and a larger n uses name n - 1.
    */
   public final RichText buildInfoPanel(int posX, int posY, int w, int h) {
      StringBuffer str = new StringBuffer("");
      str.append((new StringBuffer()).append(this.name).append("\n").append("品阶:").append(this.grade).append("相性:").append(this.affinity == -1?"无":DepotMenu.attributeNames[this.affinity == 0?0:this.affinity - 1]).append("\n").append(DepotMenu.attributeNames[0]).append(":").append(this.baseStats[0]).append("-").append(this.baseStats[1]).append("\n").toString());
      if(this.rank == 0) {
         str.append((new StringBuffer()).append("品阶经验:").append(this.gradeExp).append("\n").toString());
      } else {
         str.append((new StringBuffer()).append("经验:").append(this.exp).append("\n").toString());
      }

      // The index shifts by one because stats 0 and 1 form the range above; for example, attribute
      // 1 reads baseStats[2].
      for(int i = 1; i < DepotMenu.attributeNames.length; ++i) {
         str.append((new StringBuffer()).append(DepotMenu.attributeNames[i]).append(":").append(this.baseStats[i + 1]).append("\n").toString());
      }

      RichText btn = new RichText(str.toString(), MainMIDlet.font, w, h);
      btn.setOrigin(posX, posY);
      btn.setDefaultColor(16774102);
      btn.setAnchor(20);
      return btn;
   }

   // The consignment list's name for the horse's detail text.
   public final RichText createPreview(int posX, int posY, int w, int h) {
      return this.buildInfoPanel(posX, posY, w, h);
   }
}
