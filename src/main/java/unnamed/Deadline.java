/*
 * Holds one timed entry: a title, a mode, a count, detail text and a time string, read from a data
 * stream or built from three strings. Both stream constructors go through readFields, so the field
 * order there is the order on the wire. drawText loads an image chosen by count on first use, then
 * paints it either whole or as a region.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Deadline {
   private Image font;
   public int id;
   public int tag = 0;
   public String title;
   public String label = null;
   private int mode;
   private int count;
   public String detail;
   public String timeText;

   public Deadline(int id, DataInputStream in) throws IOException {
      this.readFields(id, in);
   }

   /**
    * Reads the id as a leading int, then the same fields as the other stream constructor.
    */
   public Deadline(DataInputStream in) throws IOException {
      this.readFields(in.readInt(), in);
   }

   /**
    * Local entry with id -1 and mode and count 0, so drawText loads image fmt_0 for it.
    */
   public Deadline(String label, String desc, String timeLabel) {
      this.id = -1;
      this.title = label;
      this.mode = 0;
      this.count = 0;
      this.detail = desc;
      this.timeText = timeLabel;
   }

   private void readFields(int id, DataInputStream in) throws IOException {
      this.id = id;
      this.title = in.readUTF();
      this.mode = in.readInt();
      this.count = in.readInt();
      this.detail = in.readUTF();
      this.timeText = in.readUTF();
   }

   public final String getSummary() {
      StringBuffer str = new StringBuffer();
      if(this.mode == 0) {
         str.append("剩余：").append(this.timeText).append("次");
      } else {
         str.append("截止到：").append(this.timeText);
      }

      str.append("\n").append(this.detail).append("\n");
      return this.detail;
   }

   public final void setTag(int value, String text) {
      this.tag = value;
      this.label = text;
   }

   public final void drawText(GraphicsBase g, int y, boolean centered) {
      if(this.font == null) {
         int imgIdx = this.count;
         // Counts of 18 or more fall back to image 0; for example, count 20 loads fmt_0 and count
         // 5 loads fmt_5.
         if(imgIdx >= 18) {
            imgIdx = 0;
         }

         (new StringBuffer()).append("fmt_").append(imgIdx).toString();
         this.font = ResManager.loadImages(new String[]{(new StringBuffer()).append("fmt_").append(imgIdx).toString()})[0];
      }

      if(centered) {
         g.drawImage(this.font, y, 147, 3);
      } else {
         g.drawImageRegion(this.font, 0, 0, this.font.getWidth(), this.font.getHeight(), 2, y, 147, 3);
      }

   }
}
