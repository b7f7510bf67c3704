/*
 * One world map node read from a stream: id, name, type, tier and map x and y, in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class MapNode {
   int id;
   String name;
   int type;
   int tier;
   int x;
   int y;

   public MapNode(DataInputStream in) throws IOException {
      this.id = in.readInt();
      this.name = in.readUTF();
      this.type = in.readInt();
      this.tier = in.readInt();
      this.x = in.readInt();
      this.y = in.readInt();
   }
}
