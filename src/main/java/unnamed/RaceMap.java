/*
 * Shows the world map: nodes read from the server with their positions, types and tiers, joined by
 * links, and drawn around a focused node. A 20/1 packet builds the map through read, which focuses
 * node focusId and sets active. Direction keys move the selection to the nearest node in a
 * straight line, and confirm sends 20/3 for the selected node. The 20/3 reply fills labels and
 * opens a popup. Confirming the popup sends 2/47 with the chosen label unless the returned cost is
 * -1 or -2, then navigates away.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class RaceMap {
   public static int focusId = 0;
   /**
    * One colour per node tier, used for the node frame and name; a node's tier indexes this array
    * directly.
    */
   private static int[] colors = new int[]{158759, 16580352, 401076, 16650756};
   /**
    * Half-width and half-height, in map units, of the area around the focused node whose nodes are
    * drawn.
    */
   private static int rangeX = 86;
   private static int rangeY = 113;
   /**
    * Id, not array index, of the highlighted node.
    */
   public int selectedNode;
   public ScrollList popup;
   public boolean active = false;
   private int baseX = 0;
   private int baseY = 0;
   private MapNode[] nodes;
   /**
    * Pairs of node ids; each pair is drawn as a line between its two nodes.
    */
   private int[][] links;
   /**
    * One screen offset per node from the view centre, in the same order as nodes; focusNode
    * rebuilds these offsets.
    */
   private int[][] offsets;
   private TileMap2 statusIcon;
   private TileMap2 typeIcon;
   /**
    * View bounds set by focusNode; inView uses strict comparisons, so a node lying exactly on an
    * edge is hidden.
    */
   private int leftLimit;
   private int rightLimit;
   private int topLimit;
   private int bottomLimit;
   /**
    * One row per popup choice; column 0 holds the string that is sent when that choice is
    * confirmed.
    */
   public String[][] labels;

   /**
    * Reads a count-prefixed node list and a count-prefixed list of id pairs, then loads two status
    * tiles and six type tiles. offsets stays null until focusNode runs, so focusNode must be
    * called before drawMap.
    */
   public RaceMap(DataInputStream in) throws IOException {
      this.nodes = new MapNode[in.readInt()];
      int i;

      for(i = 0; i < this.nodes.length; ++i) {
         this.nodes[i] = new MapNode(in);
      }

      this.links = new int[in.readInt()][2];

      for(i = 0; i < this.links.length; ++i) {
         this.links[i][0] = in.readInt();
         this.links[i][1] = in.readInt();
      }

      this.statusIcon = new TileMap2(Image.loadImage("/zhuangtai.png"), 2);
      this.statusIcon.anchor = 3;
      this.typeIcon = new TileMap2(Image.loadImage("/tubiao.png"), 6);
      this.typeIcon.anchor = 3;
   }

   private boolean inView(int x, int y) {
      return this.leftLimit < x && x < this.rightLimit && this.topLimit < y && y < this.bottomLimit;
   }

   /**
    * Direction 0 is up, 1 down, 2 left and 3 right. Only nodes in the same column (up and down) or
    * the same row (left and right) on that side count, and the closest one is focused. Nothing
    * changes if no node lies exactly in line. For example, going up from (50, 50) with nodes at
    * (50, 10) and (50, 30) picks (50, 30).
    */
   private void snapToNeighbor(int dir) {
      if(this.active) {
         MapNode current = this.findNode(this.selectedNode);
         MapNode snapTarget = null;
         int i = 0;

         while(true) {
            if(i < this.nodes.length) {
               switch(dir) {
               case 0:
               case 1:
                  if(dir == 0 && this.nodes[i].x == current.x && this.nodes[i].y < current.y || dir == 1 && this.nodes[i].x == current.x && this.nodes[i].y > current.y) {
                     if(snapTarget == null) {
                        snapTarget = this.nodes[i];
                     } else if(Math.abs(snapTarget.y - current.y) > Math.abs(this.nodes[i].y - current.y)) {
                        snapTarget = this.nodes[i];
                     }
                  }
                  break;
               case 2:
               case 3:
                  if(dir == 2 && this.nodes[i].x < current.x && this.nodes[i].y == current.y || dir == 3 && this.nodes[i].x > current.x && this.nodes[i].y == current.y) {
                     if(snapTarget == null) {
                        snapTarget = this.nodes[i];
                     } else if(Math.abs(snapTarget.x - current.x) > Math.abs(this.nodes[i].x - current.x)) {
                        snapTarget = this.nodes[i];
                     }
                  }
                  break;
               default:
                  break;
               }

               ++i;
               continue;
            }

            if(snapTarget != null) {
               this.selectedNode = snapTarget.id;
               this.focusNode(this.selectedNode);
            }
            break;
         }
      }

   }

   /**
    * Linear search by id; returns null when no node has that id.
    */
   private MapNode findNode(int id) {
      for(int i = 0; i < this.nodes.length; ++i) {
         if(id == this.nodes[i].id) {
            return this.nodes[i];
         }
      }

      return null;
   }

   /**
    * Returns the offset row of the node with this id, relying on nodes and offsets sharing the
    * same index.
    */
   private int[] findOffset(int id) {
      for(int i = 0; i < this.nodes.length; ++i) {
         if(id == this.nodes[i].id) {
            return this.offsets[i];
         }
      }

      return null;
   }

   /**
    * Centres the view on the node with this id, then recomputes every offset and the view bounds.
    * An unknown id keeps the previous centre, but offsets and bounds are still rebuilt around it.
    */
   public final void focusNode(int id) {
      MapNode target = this.findNode(id);
      if(target != null) {
         this.selectedNode = id;
         this.baseX = target.x;
         this.baseY = target.y;
      }

      // screen offsets of every node relative to the focused one, scaled by 1.5
      this.offsets = new int[this.nodes.length][2];

      for(int i = 0; i < this.offsets.length; ++i) {
         // For example, a node 20 units right of the centre lands 30 pixels right. Integer
         // division truncates toward zero, so an offset of -5 becomes -7.
         this.offsets[i][0] = (this.nodes[i].x - this.baseX - 0) * 3 / 2;
         this.offsets[i][1] = (this.nodes[i].y - this.baseY - 0) * 3 / 2;
      }

      int fx = this.baseX;
      int fy = this.baseY;
      // Bounds are in map units around the centre, not screen pixels; for example, centre x 100
      // shows nodes with 14 < x < 186.
      this.leftLimit = fx - rangeX;
      this.rightLimit = fx + rangeX;
      this.topLimit = fy - rangeY;
      this.bottomLimit = fy + rangeY;
   }

   /**
    * Draws around screen point (120, 160). It draws each link that has an end in view, then each
    * visible node: its type tile, a tier-coloured frame and its name 15 pixels above. The selected
    * node also gets a blinking highlight and a status tile, and the focusId node a player figure.
    * The popup goes on top only while the stMap screen is on top of the stack.
    */
   public final void drawMap(GraphicsBase g) {
      if(this.active) {
         int cx = 120;
         int cy = 160;
         int i = this.links.length;

         while(i-- > 0) {
            int[] fromPos = this.findOffset(this.links[i][0]);
            int[] toPos = this.findOffset(this.links[i][1]);
            // A link is drawn if either end is in view, so a line may run toward a node that is
            // not drawn.
            boolean visible = this.inView(this.findNode(this.links[i][0]).x, this.findNode(this.links[i][0]).y) || this.inView(this.findNode(this.links[i][1]).x, this.findNode(this.links[i][1]).y);
            if(visible) {
               int fromX = fromPos[0] + cx;
               int fromY = fromPos[1] + cy;
               int toX = toPos[0] + cx;
               int toY = toPos[1] + cy;
               g.setLayer(348669);
               g.drawLine(fromX, fromY, toX, toY);
            }
         }

         g.setLayer(14458844);

         for(i = this.offsets.length; i-- > 0; ) {
            if(this.inView(this.nodes[i].x, this.nodes[i].y)) {
               int iconX = this.offsets[i][0] + 120;
               int iconY = this.offsets[i][1] + 160;
               int nodeType = this.nodes[i].type;
               int nodeTier = this.nodes[i].tier;
               this.typeIcon.paint(g, nodeType, iconX, iconY);
               g.setLayer(colors[nodeTier]);
               g.drawRect(iconX - 10, iconY - 10, 20, 20);
               g.setLayer(colors[this.nodes[i].tier]);
               g.drawString(this.nodes[i].name, this.offsets[i][0] + 120, this.offsets[i][1] - 15 + 160, 33);
               if(this.selectedNode == this.nodes[i].id) {
                  // Bit 2 of the frame counter toggles the white double frame, so it shows for
                  // four counter values out of every eight.
                  if((MainMIDlet.counter >> 2 & 1) == 1) {
                     g.setLayer(16777215);
                     g.drawRect(this.offsets[i][0] + 120 - 10, this.offsets[i][1] + 160 - 10, 20, 20);
                     g.drawRect(this.offsets[i][0] + 120 - 10 + 1, this.offsets[i][1] + 160 - 10 + 1, 20 - 2, 20 - 2);
                  }

                  // Types 0 to 2 get status tile 0, and higher types get tile 1.
                  if(this.nodes[i].type <= 2) {
                     this.statusIcon.paint(g, 0, this.offsets[i][0] + 120, this.offsets[i][1] + 160);
                  } else {
                     this.statusIcon.paint(g, 1, this.offsets[i][0] + 120, this.offsets[i][1] + 160);
                  }
               }

               int lastDigit;
               if(RaceMap.focusId == this.nodes[i].id) {
                  // The figure frame is twice the player's stat 0 plus their rank; for example,
                  // stat 0 of 1 and rank 1 give frame 3.
                  lastDigit = (MainMIDlet.gameEngine.player.getPlayer().getStat(0) << 1) + MainMIDlet.gameEngine.player.getPlayer().rank;
                  ItemMenu.bigFont.paint(g, lastDigit, this.offsets[i][0] + 120, this.offsets[i][1] + 160);
               }
            }
         }

         if(this.popup != null && "stMap".equals(Screen.peek().screenName)) {
            this.popup.paint(g);
         }
      }

   }

   /**
    * Returns false after the popup's confirm, or for 16384 when no popup is open. Otherwise it
    * returns true, including whenever the map is inactive.
    */
   public final boolean handleKey(int keyCode) throws IOException {
      if(!this.active) {
         return true;
      } else {
         int selected;
         // Key 0 is a pointer tap. Within 20 pixels of the centre on both axes it acts as confirm
         // (256); otherwise it becomes the direction key on the larger axis, with ties going
         // horizontal. For example, a tap 50 left and 10 down becomes key 4, which moves left.
         if(keyCode == 0) {
            selected = MainCanvas.pointerX - 120;
            int dy = MainCanvas.pointerY - 160;
            int dxAbs = Math.abs(selected);
            int dyAbs = Math.abs(dy);
            if(dxAbs < 20 && dyAbs < 20) {
               this.handleKey(256);
            } else {
               if(dxAbs < dyAbs) {
                  if(dy < 0) {
                     this.handleKey(2);
                  } else {
                     this.handleKey(64);
                  }
               } else {
                  if(selected < 0) {
                     this.handleKey(4);
                  } else {
                     this.handleKey(32);
                  }
               }
            }

            return true;
         } else if(this.popup != null) {
            switch(keyCode) {
            case 256:
            case 8192:
               try {
                  // The cost from the 20/3 reply decides the path: -1 and -2 close the popup
                  // without sending anything.
                  switch(DepotMenu.getInstance().count) {
                  case -2:
                  case -1:
                     this.popup = null;
                     MainMIDlet.gameEngine.navigate(new int[]{1, 24});
                     return false;
                  default:
                     // Sends 2/47 carrying the value 2, the selected node id and the chosen row's
                     // label; the player object handles the reply.
                     PacketBuffer stream = new PacketBuffer();
                     stream.out.writeInt(2);
                     stream.out.writeInt(this.selectedNode);
                     stream.out.writeUTF(this.labels[this.popup.selectedIndex][0]);
                     Packet packet = new Packet((byte)2, (byte)47, MainMIDlet.gameEngine.player.id, stream);
                     packet.handler = MainMIDlet.gameEngine.player;
                     MainMIDlet.gameEngine.connection.writePacket(packet);
                     this.popup = null;
                     MainMIDlet.gameEngine.navigate(new int[]{1, 24});
                     return false;
                  }
               } catch (IOException e) {
                  return false;
               }
            // Back closes the popup and navigates away, but returns true.
            case 16384:
               this.popup = null;
               MainMIDlet.gameEngine.navigate(new int[]{1, 24});
               return true;
            default:
               // Other keys move the popup's selection.
               this.popup.handleKey(keyCode);
               return true;
            }
         } else {
            // Each direction has two key codes that lead to the same neighbour search.
            switch(keyCode) {
            case 2:
            case 1048576:
               this.snapToNeighbor(0);
               return true;
            case 4:
            case 4194304:
               this.snapToNeighbor(2);
               return true;
            case 32:
            case 16777216:
               this.snapToNeighbor(3);
               return true;
            case 64:
            case 67108864:
               this.snapToNeighbor(1);
               return true;
            case 256:
            case 8192:
            case 8388608:
               // Confirm asks the server about the selected node (20/3). DepotMenu handles the
               // reply, which then reaches read and opens the popup; a failed write is ignored.
               try {
                  PacketBuffer stream = new PacketBuffer();
                  stream.out.writeInt(this.selectedNode);
                  Packet packet = new Packet((byte)20, (byte)3, MainMIDlet.gameEngine.player.id, stream);
                  packet.handler = DepotMenu.getInstance();
                  MainMIDlet.gameEngine.connection.writePacket(packet);
                  this.popup = null;
               } catch (IOException e) {
                  ;
               }

               return true;
            case 16384:
               return false;
            default:
               return true;
            }
         }
      }
   }

   // The world map screen ("stMap", opened by a tap on the minimap): DepotMenu's requestReputation,
   // paintFrame, handleMapKey, readPacket and closeMap hand it to these.
   /** The world map that the "stMap" screen shows, once the server has sent it (20/1). */
   public static RaceMap current;

   /** Asks the server for the world map (20/1, no payload); the reply goes to DepotMenu. */
   public static void request() throws IOException {
      // Clearing the old map first means that read ignores any 20/3 reply until the new map has
      // arrived.
      current = null;
      Packet packet = new Packet((byte)20, (byte)1, MainMIDlet.gameEngine.player.id, new PacketBuffer());
      packet.handler = DepotMenu.getInstance();
      MainMIDlet.gameEngine.connection.writePacket(packet);
   }

   /**
    * 20/1: the world map, focused on the node of the player's map (focusId); 20/3: the flight to
    * the selected node: i32 cost (DepotMenu.count; -1 and -2 fly nowhere), i32 n, n× utf choice,
    * shown as the popup.
    */
   public static void read(Packet packet) throws IOException {
      DataInputStream in = packet.payload.input;
      if(packet.subtype == 1) {
         current = new RaceMap(in);
         // focusNode creates the offsets that drawMap needs, and active then turns on drawing and
         // key handling.
         current.focusNode(focusId);
         current.active = true;
      } else if(packet.subtype == 3 && current != null) {
         DepotMenu.getInstance().count = in.readInt();
         String[] choices = new String[in.readInt()];
         // Each choice goes both into the popup and into labels[i][0], which the popup's confirm
         // sends back.
         current.labels = new String[choices.length][1];
         for(int i = 0; i < choices.length; ++i) {
            choices[i] = current.labels[i][0] = in.readUTF();
         }
         current.popup = new ScrollList(choices);
         current.popup.setVisible(true);
      }
   }
}
