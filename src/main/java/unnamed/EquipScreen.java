/*
 * Runs the player role screen and handles its server replies. It builds the role's animated actor
 * by pairing body, weapon and armor images with the frame tables declared here, chosen by race,
 * mount and facing. It draws three tabs (info, attributes, equipment) plus the skill, task and
 * reward panels, and moves their cursors on key codes or pointer taps. It sends requests about
 * items, tasks, skills, scripts and position, and each packet built here names this screen as its
 * handler, so the replies come back through readPacket. readPacket decodes them by group and
 * subtype and updates the shared RoleData in data, the actor, the session fields and the static
 * pendingItems list. open must run before drawTop, refreshLayout before drawBag or handleTaskKey,
 * and refreshTasks before the task panel methods, because those calls create the state the later
 * ones read.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

/**
 * As an ItemMenu it holds the role in data, plus actor, id and name. Many methods cast data to
 * RoleData, so data must hold a RoleData. As a PacketHandler it gets the replies to its own
 * requests in readPacket, often with the args that were attached when the request was sent.
 */
public final class EquipScreen extends ItemMenu implements PacketHandler {
   /**
    * Becomes the actor's stateMap whenever the actor is built from the frame tables.
    * loadSpriteForRole picks flagsB instead for a transform sprite that has twelve frames.
    */
   public static final byte[] FLAGS_A = new byte[]{0, 1, 0};
   /**
    * loadLevel sets this as dirFrameMap on the front and mirrored views, after setMode(1).
    */
   public static final byte[] ZERO_BLOCK = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * The stateMap that loadLevel uses for the front and mirrored views, in place of FLAGS_A.
    */
   public static final byte[] ZERO_LAST = new byte[]{0, 0, 0, 0, 0, 1};
   /**
    * One instance shared by every screen. parseLevelUp plays it on the actor when the level read
    * from the server is higher than the stored one.
    */
   public static final Animation saveStore = new Animation("", "shengji.amt");
   private static byte[] flagsB = new byte[]{1, 2, 0};
   /**
    * A strip of three tiles. drawStatus steps through it as (counter >> 1) % 3 over the entity
    * that the current page has selected, so each tile stays up for two counter ticks.
    */
   private static TileMap2 effectSprite;
   /**
    * A strip of twenty tiles cut from one face image. loadIcons copies all of them out.
    */
   public static TileMap2 iconSprite;

   static {
      byte[] frameOrder = new byte[]{0, 0, 0, 0, 1, 1, 1, 1};
      byte[] frameFlags = new byte[]{1, 1, 1, 1, 0, 2};

      // Any exception while the images load is swallowed, so the class still initialises. Both
      // sprites then stay null, and drawStatus and loadIcons depend on them having loaded.
      try {
         effectSprite = new TileMap2(ResManager.sceneImages[1], 3);
         iconSprite = new TileMap2(ResManager.faceImages[27], 20);
         effectSprite.setAnchor();
      } catch (Exception e) {
      }
   }

   /**
    * Maps each of the twelve on-screen equipment cells, in slotRects order, to the position that
    * equipAt expects. For example cell 0 shows equipAt(10). drawTop never looks up cells 9 and 11
    * this way, because those two show the props whose positions 14 and 15 appear in readPacket's
    * group 5 branches.
    */
   public static final int[] slotIndexes = new int[]{10, 0, 1, 7, 2, 6, 4, 9, 5, 14, 3, 15};
   /**
    * Eleven labels for the info tab, drawn 3 pixels right of the matching statPositions entry.
    */
   private static final String[] statLabels = new String[]{
      "\u540d\u5b57", "\u7b49\u7ea7", "\u79f0\u53f7", "\u804c\u4e1a", "\u914d\u5076", "\u5e2e\u6d3e", "\u7ecf\u9a8c", "\u653b\u51fb", "\u9632\u5fa1", "\u6b66\u529f", "\u6297\u6027"
   };
   /**
    * The baseline of the lower info panel. The experience row and the four combat values sit 8
    * pixels or more below it.
    */
   private static final int barY = MainMIDlet.fontHeight + 207 + 3;
   /**
    * Entries 0 to 5 are the name column at x 109, spaced by the font height. Entry 6 is the
    * experience row, and entries 7 to 10 are two columns of combat values under barY. With
    * fontHeight 12, entry 1 is at y 12 + 41 + 6 + 8 = 67. Values are drawn at attrX or measureKey
    * past these x positions.
    */
   private static final int[][] statPositions = new int[][]{
      {109, 49},
      {109, MainMIDlet.fontHeight + 41 + (MainMIDlet.fontHeight >> 1) + 8},
      {109, (MainMIDlet.fontHeight << 1) + 41 + MainMIDlet.fontHeight + 8},
      {109, MainMIDlet.fontHeight * 3 + 41 + (MainMIDlet.fontHeight >> 1) + MainMIDlet.fontHeight + 8},
      {109, (MainMIDlet.fontHeight << 2) + 41 + (MainMIDlet.fontHeight << 1) + 8},
      {109, MainMIDlet.fontHeight * 5 + 41 + (MainMIDlet.fontHeight >> 1) + (MainMIDlet.fontHeight << 1) + 8},
      {6, 210},
      {11, barY + 8},
      {129, barY + 8},
      {11, barY + MainMIDlet.fontHeight + 16},
      {129, barY + MainMIDlet.fontHeight + 16}
   };
   /**
    * x, y, width and height of the four panels that tab 1 fills and borders, in draw order.
    */
   private static final int[][] boxRects = new int[][]{{3, 41, 113, 160}, {115, 41, 124, 60}, {115, 101, 124, 100}, {3, 204, 236, 60}};
   /**
    * The fill passed to MainCanvas.fillPanel for the experience bar background.
    */
   private static int[][] barColors = new int[][]{{5578010, 1}, {0, 1}};
   /**
    * Fifteen labels for tab 1. Each one sits at the matching labelPositions entry, so the two
    * arrays must stay the same length.
    */
   private static final String[] attrLabels = new String[]{"\u5269\u4f59:", "\u529b", "\u654f", "\u4f53", "\u5185", "\u751f", "\u5185", "\u653b", "\u9632", "\u6b66", "\u6297", "\u66b4", "\u95ea", "\u547d", "\u9b45"};
   /**
    * Entry 0 is the free-points line. Entries 1 to 4 are the four assignable attribute rows at
    * fontHeight * (row + 3) + 41. drawTop also uses entry 1's x as the base for the minus tile.
    */
   private static final int[][] labelPositions = new int[][]{
      {13, MainMIDlet.fontHeight + 41},
      {23, MainMIDlet.fontHeight * 3 + 41},
      {23, (MainMIDlet.fontHeight << 2) + 41},
      {23, MainMIDlet.fontHeight * 5 + 41},
      {23, MainMIDlet.fontHeight * 6 + 41},
      {123, 49},
      {123, MainMIDlet.fontHeight + 49},
      {119, 109},
      {119, MainMIDlet.fontHeight + 109},
      {119, (MainMIDlet.fontHeight << 1) + 109},
      {119, MainMIDlet.fontHeight * 3 + 109},
      {7, 208},
      {125, 208},
      {7, MainMIDlet.fontHeight * 3 / 2 + 208},
      {125, MainMIDlet.fontHeight * 3 / 2 + 208}
   };
   /**
    * The gap from a label to its value on the info tab: two character widths plus 3 pixels.
    */
   private static final int attrX = MainMIDlet.charWidth * 2 + 3;
   /**
    * Shortcut labels for the skill panel, indexed by shortcut / 2. The search steps through
    * MainCanvas.tokens two at a time, so at most four shortcut positions map onto these.
    */
   private static final String[] gradeLabels = new String[]{"1", "3", "7", "9"};
   /**
    * List geometry for the task panel. With fontHeight 12, listTop is 46, listBottom is 300 - 46 -
    * 10 = 244, listHeight is 244 - 25 - 15 = 204, and listRows is (204 - 10) / 12 = 16 rows per
    * page.
    */
   private static int listTop = MainMIDlet.fontHeight * 3 + 10;
   private static int listBottom = 300 - listTop - 10;
   private static int listHeight = listBottom - 25 - 15;
   private static int listRows = (listHeight - 10) / MainMIDlet.fontHeight;
   /**
    * The part table for the table-built actor. Rows have five or six values. remapDirections
    * rewrites the sixth value for the mirrored view, and a five-value row counts as 0 there.
    * loadRoleSprite and loadLevel pass it to ActorSprite. defaultFrameSetA refers to the same
    * array.
    */
   public static final short[][] baseTable = new short[][]{{5, 46, 2, 5, 13}, {5, 46, 2, 5, 13, 4}, {1, 91, 1, 14, 6}, {4, 58, 1, 14, 9},
      {2, 0, 1, 16, 16}, {0, 20, 0, 20, 17}, {3, 17, 0, 16, 19}, {6, 0, 0, 26, 14}, {7, 0, 0, 23, 18},
      {7, 0, 0, 23, 18, 4}, {7, 0, 18, 23, 20}, {1, 48, 0, 11, 7}, {4, 45, 1, 12, 10}, {2, 17, 0, 16, 17},
      {0, 40, 0, 16, 17}, {3, 33, 0, 16, 19}, {5, 40, 3, 5, 12}, {6, 27, 1, 20, 12}, {7, 0, 38, 23, 18},
      {7, 0, 38, 23, 18, 4}, {1, 60, 1, 14, 6}, {2, 33, 1, 16, 16}, {0, 0, 0, 20, 17}, {3, 0, 0, 16, 19},
      {7, 0, 18, 23, 20, 4}, {1, 48, 0, 11, 7, 4}, {4, 45, 1, 12, 10, 4}, {2, 17, 0, 16, 17, 4},
      {0, 40, 0, 16, 17, 4}, {3, 33, 0, 16, 19, 4}, {5, 40, 4, 5, 11, 4}, {6, 27, 1, 20, 12, 4},
      {1, 106, 0, 15, 7}, {5, 52, 1, 4, 13}, {5, 58, 4, 5, 11}, {1, 106, 0, 15, 7, 4}, {5, 52, 1, 4, 13, 4},
      {5, 58, 5, 5, 10, 4}, {1, 15, 0, 16, 7}, {4, 13, 1, 14, 10}, {5, 83, 5, 8, 10}, {5, 9, 3, 6, 11},
      {1, 0, 0, 15, 7}, {4, 0, 1, 12, 10}, {5, 1, 5, 7, 10}, {1, 75, 0, 15, 7, 4}, {1, 75, 0, 15, 7},
      {5, 58, 5, 5, 10}, {5, 40, 5, 5, 10, 4}, {1, 15, 0, 16, 7, 4}, {4, 13, 1, 14, 10, 4},
      {5, 83, 5, 8, 10, 4}, {5, 9, 3, 6, 11, 4}, {1, 0, 0, 15, 7, 4}, {4, 0, 1, 12, 10, 4},
      {5, 1, 5, 7, 10, 4}, {1, 32, 0, 15, 7}, {5, 74, 2, 8, 11}, {4, 28, 1, 16, 10}, {5, 74, 3, 8, 10},
      {5, 74, 4, 8, 9}, {5, 40, 1, 5, 14, 3}, {5, 17, 8, 8, 9}, {6, 32, 1, 15, 13}, {5, 17, 8, 8, 9, 3},
      {5, 64, 1, 9, 12}, {5, 9, 2, 6, 12}, {5, 17, 8, 8, 9, 2}, {5, 9, 2, 6, 12, 2}, {5, 26, 11, 14, 6},
      {5, 26, 11, 13, 6}, {5, 64, 1, 9, 12, 1}, {5, 46, 2, 5, 13, 3}, {5, 27, 1, 11, 8, 4},
      {5, 83, 4, 8, 11, 1}, {5, 27, 3, 11, 6}};
   // The role screen's names for the body tables and the footprint of a player's actor (nibble 4 of 16845826).
   public static final int DEFAULT_FLAGS = 16845826 >> 24;
   /**
    * Eight groups of frame rows: the first four have eight rows each, the last four have four.
    * Each row is a run of triples, and negateSecondColumn treats the second value of each triple
    * as an x offset. loadLevel uses group 1 as the first frame set of the front and mirrored
    * views.
    */
   public static final short[][][] modelTable = new short[][][]{{{0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8,
      -13, -19, 9, 12, -19},
      {0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9,
      12, -19},
      {0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9,
      12, -19},
      {0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9,
      12, -19},
      {0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9,
      11, -18},
      {0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9,
      11, -18},
      {0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9,
      11, -18},
      {0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9,
      11, -18}},
      {{10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1,
      -21},
      {10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1,
      -21},
      {10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1,
      -21},
      {10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1,
      -21},
      {10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1,
      -20},
      {10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1,
      -20},
      {10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1,
      -20},
      {10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1,
      -20}},
      {{18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0,
      -29, 7, 0, -20},
      {19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0,
      -29, 7, 0, -20},
      {19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0,
      -29, 7, 0, -20},
      {19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0,
      -29, 7, 0, -20}},
      {{24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31,
      -1, -21},
      {24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31,
      -1, -21},
      {24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31,
      -1, -21},
      {24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31,
      -1, -21},
      {24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31,
      -1, -20},
      {24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31,
      -1, -20},
      {24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31,
      -1, -20},
      {24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31,
      -1, -20}},
      {{2, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9,
      12, -19},
      {32, -1, -2, 33, -6, -15, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 34, 6, -11, 7, 0, -20, 8, -12, -18,
      9, 11, -18},
      {2, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9,
      12, -19},
      {35, 0, -2, 36, 6, -15, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 37, -7, -11, 7, 0, -20, 8, -12, -18,
      9, 11, -18}},
      {{10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -13, 17, 1,
      -21},
      {10, 11, -19, 38, 0, -3, 0, -3, -15, 39, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 2, -13, 17, 1,
      -20},
      {10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -13, 17, 1,
      -21},
      {10, 11, -19, 41, -6, -15, 42, 0, -3, 43, 1, -9, 13, 1, -29, 14, 0, -16, 15, 1, -30, 44, 6, -13, 17, 1,
      -20}},
      {{18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {18, -12, -20, 19, 11, -20, 45, 0, -2, 36, 6, -15, 3, 0, -8, 21, 0, -27, 22, 0, -14, 37, -7, -11, 23, 0,
      -29, 7, 0, -20},
      {18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0,
      -30, 7, 0, -21},
      {19, 11, -19, 18, -12, -19, 46, -1, -2, 33, -6, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 47, 6, -11, 23,
      0, -29, 7, 0, -20}},
      {{24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 48, -6, -13, 31,
      -1, -21},
      {24, -12, -19, 49, 0, -3, 1, 2, -16, 50, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 51, -3, -13, 31,
      -1, -20},
      {24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 48, -6, -13, 31,
      -1, -21},
      {24, -12, -19, 52, 7, -15, 53, -1, -3, 54, -1, -9, 27, -1, -29, 28, 0, -16, 29, -1, -30, 55, -7, -13,
      31, -1, -20}}};
   /**
    * The second frame set for the front view when the role has no armor images. It is paired with
    * modelTable[1] in loadLevel.
    */
   private static short[][] weaponTableA = new short[][]{{10, 12, -20, 38, 1, -4, 0, -5, -15, 39, 1, -8, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 3,
      -13, 17, 1, -20},
      {10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1,
      -23},
      {10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1,
      -23},
      {10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1,
      -23},
      {10, 12, -18, 38, 0, -4, 60, -4, -15, 39, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 59, 6, -14, 17, 1,
      -20},
      {10, 12, -20, 38, 1, -4, 57, -1, -15, 39, 1, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 60, 5, -15, 17, 1,
      -21},
      {10, 8, -21, 38, -1, -4, 61, -17, -16, 39, -1, -8, 13, -1, -30, 14, -2, -17, 15, -1, -31, 62, 7, -17,
      63, 0, -21},
      {10, 9, -21, 38, 0, -4, 61, -14, -14, 39, 0, -8, 13, 0, -30, 14, -1, -17, 15, 0, -31, 60, 4, -15, 17, 1,
      -21}};
   /**
    * The second frame set that loadLevel pairs with modelTable[1] for races 2 to 5.
    */
   private static short[][] weaponTableB = new short[][]{{10, 12, -19, 38, 1, -4, 64, -5, -15, 39, 1, -8, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 3,
      -13, 17, 1, -20},
      {10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63,
      2, -23},
      {10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63,
      2, -23},
      {10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63,
      2, -23},
      {10, 8, -21, 56, -2, -4, 66, -12, -15, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 62, 5, -18,
      17, -3, -22},
      {10, 8, -19, 38, -3, -4, 66, -11, -14, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 60, 3, -15,
      17, -2, -20},
      {10, 12, -20, 38, 1, -4, 66, -5, -16, 39, 1, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 59, 6, -15, 17, 2,
      -21}};
   /**
    * The second frame set that loadLevel uses for race 8.
    */
   private static short[][] weaponTableC = new short[][]{{10, 12, -20, 38, 1, -4, 67, -8, -22, 39, 1, -8, 13, 1, -29, 14, 1, -16, 15, 1, -30, 40, 3,
      -13, 63, 3, -20},
      {10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1,
      -23},
      {10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1,
      -23},
      {10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1,
      -23},
      {10, 8, -20, 56, -2, -4, 70, -14, -22, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 71, -5, -13,
      17, -3, -22},
      {10, 9, -18, 38, -3, -4, 72, -16, -16, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 71, -4, -12,
      17, -2, -20},
      {10, 12, -20, 38, 1, -4, 64, -6, -16, 39, 1, -8, 13, 1, -30, 14, 1, -17, 15, 1, -31, 60, 6, -15, 17, 1,
      -21}};
   /**
    * The second frame set that loadLevel uses for races 6 and 7.
    */
   private static short[][] weaponTableD = new short[][]{{10, 12, -19, 38, 1, -4, 67, -8, -22, 39, 1, -8, 13, 1, -29, 14, 1, -16, 15, 1, -30, 40, 3,
      -13, 63, 3, -20},
      {10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4,
      -25},
      {10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4,
      -25},
      {10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4,
      -25},
      {10, 8, -21, 56, -2, -4, 66, -11, -16, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 71, -5, -13,
      17, -3, -21},
      {10, 10, -20, 38, -3, -4, 72, -16, -16, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 71, -4, -12,
      17, -2, -20},
      {10, 12, -20, 38, 1, -4, 64, -6, -16, 39, 1, -8, 13, 1, -30, 14, 1, -17, 15, 1, -31, 60, 6, -15, 17, 1,
      -21}};
   /**
    * The second frame set that loadLevel uses for races 0 and 1.
    */
   private static short[][] weaponTableE = new short[][]{{10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5,
      -14, 17, 1, -21},
      {10, 14, -19, 38, 2, -3, 70, -8, -18, 39, 2, -7, 13, 3, -29, 14, 2, -16, 15, 3, -30, 70, 1, -17, 63, 5,
      -21},
      {10, 14, -19, 38, 2, -3, 70, -8, -18, 39, 2, -7, 13, 3, -29, 14, 2, -16, 15, 3, -30, 70, 1, -17, 63, 5,
      -21},
      {10, 15, -19, 38, 3, -3, 72, -10, -16, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 75, 8, -16, 63, 7,
      -22},
      {10, 15, -19, 38, 3, -3, 72, -10, -16, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 75, 8, -16, 63, 7,
      -22},
      {10, 15, -19, 38, 3, -3, 66, -5, -14, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 57, 8, -14, 17, 4,
      -20}};
   /**
    * The weapon part table, given to every weapon Animation built here.
    */
   private static short[][] effectTable = new short[][]{{0, 0, 0, 14, 15, 4}, {0, 0, 0, 14, 15}};
   /**
    * Weapon frames in triples, built the same way as the armor frame tables. loadLevel pairs group
    * 1 with effectTableB.
    */
   private static short[][][] effectFrames = new short[][][]{{{0, -10, -13}, {0, -10, -13}, {0, -10, -13}, {0, -10, -13}, {0, -9, -12}, {0, -9, -12},
      {0, -9, -12}, {0, -9, -12}},
      {{1, 8, -14}, {1, 8, -14}, {1, 8, -14}, {1, 8, -14}, {1, 7, -13}, {1, 7, -13}, {1, 7, -13}, {1, 7, -13}},
      {{1, 9, -14}, {1, 9, -14}, {1, 9, -14}, {1, 9, -14}, {1, 8, -13}, {1, 8, -13}, {1, 8, -13}, {1, 8, -13}},
      {{0, -8, -14}, {0, -8, -14}, {0, -8, -14}, {0, -8, -14}, {0, -7, -13}, {0, -7, -13}, {0, -7, -13},
      {0, -7, -13}}, {{0, -10, -13}, {0, -10, -14}, {0, -10, -13}, {0, -8, -10}},
      {{1, 8, -14}, {1, 4, -12}, {1, 8, -14}, {1, 9, -13}},
      {{1, 10, -13}, {1, 10, -15}, {1, 10, -13}, {1, 8, -10}},
      {{0, -8, -14}, {0, -4, -12}, {0, -8, -14}, {0, -9, -13}}};
   /**
    * The second weapon frame set for the front and mirrored views.
    */
   private static short[][] effectTableB = new short[][]{{1, 4, -12}, {1, 6, -17}, {1, 6, -17}, {1, 6, -17}, {1, 8, -18}, {1, 5, -15}, {1, 4, -13}};
   /**
    * The armor part table for races 2 to 5. Only this armor kind is attached on layer 1.
    */
   private static short[][] bodyTableA = new short[][]{{0, 1, 1, 25, 23, 4}, {0, 1, 1, 25, 23}, {0, 1, 1, 18, 17}, {0, 1, 1, 15, 14},
      {0, 1, 1, 18, 17, 3}, {0, 1, 1, 18, 17, 1}};
   /**
    * Armor frames for races 2 to 5, built the same way as the hair, cap and shoe frames.
    */
   private static short[][][] bodyFrames = new short[][][]{{{0, 11, -13}, {0, 11, -13}, {0, 11, -13}, {0, 11, -13}, {0, 10, -11}, {0, 10, -11},
      {0, 10, -11}, {0, 10, -11}},
      {{1, -11, -16}, {1, -11, -16}, {1, -11, -16}, {1, -11, -16}, {1, -10, -15}, {1, -10, -15},
      {1, -10, -15}, {1, -10, -15}},
      {{2, -15, -16}, {2, -15, -16}, {2, -15, -16}, {2, -15, -16}, {2, -14, -15}, {2, -14, -15},
      {2, -14, -15}, {2, -14, -15}},
      {{0, 10, -17}, {0, 10, -17}, {0, 10, -17}, {0, 10, -17}, {0, 9, -16}, {0, 9, -16}, {0, 9, -16},
      {0, 9, -16}}, {{0, 11, -13}, {0, 9, -11}, {0, 11, -13}, {0, 10, -15}},
      {{1, -11, -16}, {1, -6, -15}, {1, -11, -16}, {1, -10, -14}},
      {{2, -15, -16}, {2, -13, -15}, {2, -15, -16}, {3, -14, -16}},
      {{0, 10, -17}, {0, 5, -15}, {0, 10, -17}, {0, 9, -14}}};
   /**
    * The second armor frame set for races 2 to 5 in loadLevel.
    */
   private static short[][] bodyTableB = new short[][]{{2, -13, -19}, {4, -5, -37}, {4, -5, -37}, {4, -5, -37}, {5, -18, -6}, {5, -17, -5},
      {2, -12, -17}};
   /**
    * The armor part table for races 0 and 1.
    */
   private static short[][] hairTable = new short[][]{{0, 0, 0, 28, 12}, {0, 0, 0, 28, 12, 4}, {0, 0, 0, 28, 12, 3}};
   private static short[][][] hairFrames = new short[][][]{{{0, 8, -10}, {0, 8, -10}, {0, 8, -10}, {0, 8, -10}, {1, 8, -9}, {1, 8, -9}, {1, 8, -9},
      {1, 8, -9}},
      {{0, -5, -12}, {0, -5, -12}, {0, -5, -12}, {0, -5, -12}, {0, -5, -11}, {0, -5, -11}, {0, -5, -11},
      {0, -5, -11}},
      {{0, -8, -10}, {0, -8, -10}, {0, -8, -10}, {0, -8, -10}, {0, -8, -9}, {0, -8, -9}, {0, -8, -9},
      {0, -8, -9}},
      {{0, 5, -12}, {0, 5, -12}, {0, 5, -12}, {0, 5, -12}, {0, 5, -11}, {0, 5, -11}, {0, 5, -11}, {0, 5, -11}},
      {{0, 8, -10}, {1, 6, -8}, {0, 8, -10}, {1, 7, -10}},
      {{0, -5, -12}, {0, -1, -11}, {0, -5, -12}, {0, -8, -11}},
      {{0, -8, -11}, {0, -6, -6}, {0, -8, -9}, {0, -7, -10}},
      {{0, 5, -12}, {1, 0, -11}, {0, 5, -12}, {1, 7, -12}}};
   private static short[][] hairTableB = new short[][]{{0, -5, -13}, {2, -3, -27}, {2, -3, -27}, {2, -2, -28}, {2, -2, -28}, {0, -6, -10}};
   /**
    * The armor part table for races 6 and 7. It holds the same values as shoeTable, and capFrames
    * matches shoeFrames, so only capTableB and shoeTableB tell the two apart.
    */
   private static short[][] capTable = new short[][]{{0, 0, 0, 30, 30, 1}, {0, 0, 0, 30, 30, 2}, {0, 0, 0, 30, 30, 3}, {0, 0, 0, 30, 30}};
   private static short[][][] capFrames = new short[][][]{{{0, 0, -17}, {0, 0, -17}, {0, 0, -17}, {0, 0, -17}, {0, 0, -16}, {0, 0, -16}, {0, 0, -16},
      {0, 0, -16}},
      {{1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -16}, {1, 3, -16}, {1, 3, -16}, {1, 3, -16}},
      {{1, 0, -17}, {1, 0, -17}, {1, 0, -17}, {1, 0, -17}, {1, 0, -16}, {1, 0, -16}, {1, 0, -16}, {1, 0, -16}},
      {{0, -3, -17}, {0, -3, -17}, {0, -3, -17}, {0, -3, -17}, {0, -3, -16}, {0, -3, -16}, {0, -3, -16},
      {0, -3, -16}}, {{0, 0, -17}, {0, 0, -16}, {0, 0, -17}, {0, 0, -16}},
      {{1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -16}},
      {{1, 0, -17}, {1, 0, -16}, {1, 0, -17}, {1, 0, -16}},
      {{0, -3, -17}, {0, -3, -16}, {0, -3, -17}, {0, -3, -16}}};
   /**
    * The second armor frame set for races 6 and 7 in loadLevel.
    */
   private static short[][] capTableB = new short[][]{{2, -3, -31}, {1, 16, -13}, {1, 16, -13}, {1, 16, -13}, {0, -17, -7}, {3, -22, -26},
      {3, -13, -19}};
   /**
    * The armor part table for race 8.
    */
   private static short[][] shoeTable = new short[][]{{0, 0, 0, 30, 30, 1}, {0, 0, 0, 30, 30, 2}, {0, 0, 0, 30, 30, 3}, {0, 0, 0, 30, 30}};
   private static short[][][] shoeFrames = new short[][][]{{{0, 0, -17}, {0, 0, -17}, {0, 0, -17}, {0, 0, -17}, {0, 0, -16}, {0, 0, -16}, {0, 0, -16},
      {0, 0, -16}},
      {{1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -16}, {1, 3, -16}, {1, 3, -16}, {1, 3, -16}},
      {{1, 0, -17}, {1, 0, -17}, {1, 0, -17}, {1, 0, -17}, {1, 0, -16}, {1, 0, -16}, {1, 0, -16}, {1, 0, -16}},
      {{0, -3, -17}, {0, -3, -17}, {0, -3, -17}, {0, -3, -17}, {0, -3, -16}, {0, -3, -16}, {0, -3, -16},
      {0, -3, -16}}, {{0, 0, -17}, {0, 0, -16}, {0, 0, -17}, {0, 0, -16}},
      {{1, 3, -17}, {1, 3, -17}, {1, 3, -17}, {1, 3, -16}},
      {{1, 0, -17}, {1, 0, -16}, {1, 0, -17}, {1, 0, -16}},
      {{0, -3, -17}, {0, -3, -16}, {0, -3, -17}, {0, -3, -16}}};
   /**
    * The second armor frame set for race 8 in loadLevel.
    */
   private static short[][] shoeTableB = new short[][]{{2, -3, -31}, {2, 13, -38}, {2, 13, -38}, {2, 13, -38}, {3, -24, -28}, {3, -20, -24},
      {3, -13, -19}};
   /**
    * These five backgrounds are created in open, each only the first time it is found null, so
    * they last for the life of the screen.
    */
   private PixelImage headerBg;
   private PixelImage slotBg;
   private PixelImage cardBg;
   private PixelImage smallBg;
   private PixelImage smallBgDark;
   /**
    * On the skill panel this is the column, 0 for left and 1 for right. refreshTasks sets it to 1
    * when there are no tasks. getSelectedTask accepts only 0 or 1.
    */
   private int tabState;
   /**
    * On the skill panel this is an absolute index into skills. On the task panel it is a row
    * within the current page, so the task index there is cursor + pageOffset * listRows.
    */
   private int cursor;
   /**
    * The skill panel counts this in rows of two skills and moves it in steps of 4 rows, which is 8
    * skills. The task panel counts it in pages.
    */
   private int pageOffset;
   /**
    * The mode passed to open. In mode 0 the real values are shown and points can be assigned. In
    * mode 1 the values show as "***" and the confirm key only steps through the tabs.
    */
   private int menuMode;
   /**
    * The x position of the scrolling hint on tab 1. It moves 2 pixels left per frame from 240 to
    * past -100, then starts again at 240.
    */
   private int scrollX;
   /**
    * The attribute row being edited on tab 1, from 0 to 3. Key moves wrap around, and it indexes
    * points and hints.
    */
   private int subIndex;
   /**
    * 0 means the minus side of the selected row and 1 the plus side. The fire key removes or adds
    * a point depending on this.
    */
   private int subMode;
   /**
    * Four tiles cut from one face image in open: 0 or 2 for the plus side and 1 or 3 for the minus
    * side, picked by whether a step is possible.
    */
   private TileMap2 tileSprite;
   /**
    * A copy of actor made by open, shown on the info tab. drawTop advances its frameTick on each
    * draw.
    */
   private ActorSprite previewActor;
   /**
    * The reward choice list built by submitTask and read by other code through the static getMenu.
    */
   private ScrollList listMenu;
   /**
    * Created on the first drawHeader call. The level tile is drawn from the next call on.
    */
   private TileMap2 avatarSprite;
   /**
    * The task last read in a group 9 subtype 4 reply. refreshLayout, drawBag and handleTaskKey
    * work from it, and clearPanels drops it.
    */
   private Task selectedTask;
   /**
    * The selected row of pendingItems, or -1 when the list is empty. Moves wrap at both ends.
    */
   private int rowIndex;
   /**
    * The y where the pending reward rows begin. refreshLayout puts it 3 pixels below the summary
    * text.
    */
   private int itemsTop;
   /**
    * The description of the selected pending reward. buildItemLabel places it one row below the
    * last reward row.
    */
   private RichText detailText;
   private RichText summaryText;
   /**
    * Passed to buildItemLabel as the height of the detail text. refreshLayout sets it to the
    * screen height left under the rewards.
    */
   private int detailWidth;
   /**
    * The equipment cell in focus on tab 2, from 0 to 11, with index row * 3 + column to match
    * slotRects.
    */
   public int focusSlot;
   public int tab;
   /**
    * Which key table handleKey10 uses: 0 is the info tab, 1 is attribute editing and 2 is the
    * equipment grid.
    */
   public int state;
   /**
    * Points assigned but not yet sent, one per attribute row. They are always capped so that their
    * sum never passes stat(18).
    */
   public int[] points;
   /**
    * names, descs and pairs are filled side by side from a group 4 subtype 16 reply, so entry k of
    * each belongs to the same record.
    */
   public String[] names;
   public String[] descs;
   public String[][] pairs;
   /**
    * A list of the names from the same reply, rebuilt on every such reply.
    */
   public ScrollList choiceMenu;
   /**
    * maxLevel cutoffs for the name colour in drawStatus. A value of 0 or less uses colors[0], or
    * colors[3] while wantedTime is positive. Up to 3 uses colors[1]. Anything higher uses
    * colors[2]. For example, maxLevel 2 gives colors[1].
    */
   private final int[] thresholds = new int[]{0, 3};
   /**
    * Name colours, indexed as described at thresholds. colors[0] is also the fill for the extra
    * line.
    */
   private final int[] colors = new int[]{16382977, 16764006, 16737894, 16149200};
   private final String[] tabNames = new String[]{"\u4fe1\u606f", "\u5c5e\u6027", "\u88c5\u5907"};
   /**
    * Top-left corners of the twelve 55 x 55 equipment cells: three columns at x 27, 92 and 157,
    * and four rows 60 pixels apart. The grid moves in handleKey10 depend on this row-major order.
    */
   private final int[][] slotRects = new int[][]{
      {27, 40},
      {92, 40},
      {157, 40},
      {27, 100},
      {92, 100},
      {157, 100},
      {27, 160},
      {92, 160},
      {157, 160},
      {27, 220},
      {92, 220},
      {157, 220}
   };
   /**
    * Grey placeholder icons for empty cells, built one by one on first need in drawTop. reset sets
    * the array to null and open allocates it again.
    */
   private PixelImage[] slotIcons = null;
   /**
    * The face image index for each cell's placeholder. The value 15, used only by cell 3, means
    * buildSlotIcon picks a tile from Equipment.icons by the role's rank.
    */
   private final int[] slotFrames = new int[]{14, 4, 9, 15, 8, 7, 0, 11, 0, 3, 13, 1};
   /**
    * The width of five characters in the current font. drawTop uses it as the offset from a label
    * to its value column.
    */
   private final int measureKey = MainMIDlet.font.measureString("aaaaa");
   /**
    * One hint per attribute row, chosen by subIndex while editing. It must keep four entries.
    */
   private String[] hints = new String[]{"\u529b\u91cf\u589e\u52a0\u751f\u547d.\u66b4\u51fb\u548c\u653b\u51fb\u529b", "\u654f\u6377\u589e\u52a0\u547d\u4e2d.\u95ea\u907f.\u653b\u51fb\u529b\u548c\u5c11\u8bb8\u751f\u547d", "\u4f53\u8d28\u589e\u52a0\u751f\u547d.\u9632\u5fa1\u548c\u6297\u6027", "\u5185\u529f\u589e\u52a0\u5185\u529b.\u6b66\u529f\u4f24\u5bb3\u548c\u5c11\u8bb8\u751f\u547d.\u6297\u6027"};
   /**
    * The hint that scrolls on tab 1 in mode 0 when no row is being edited.
    */
   private String hintText = "\u6309\u5de6\u8f6f\u952e\u6216\u5411\u4e0b\u952e\u8fdb\u884c\u52a0\u70b9";
   /**
    * The inset of the title box and tab labels from the screen edges in drawTop.
    */
   private int margin = 10;
   /**
    * After refreshList this is the role's own skills vector, not a copy, so server changes to it
    * show up directly.
    */
   private Vector skills = new Vector();
   /**
    * After refreshTasks this is the role's items vector. clearTasks swaps in an empty one without
    * clearing the role's vector.
    */
   private Vector tasks = new Vector();
   private String helpText = null;
   private RichText taskHeader = null;
   /**
    * An 80 x 35 filled image that drawHeader draws behind the header box.
    */
   private PixelImage scrollBar = PixelImage.createFilled(80, 35, 1711276032);
   private int headerHeight = 25;
   private int panelWidth = 225;
   /**
    * These six fields are read from the stream in the stream constructor. A group 2 subtype 41
    * reply stores a map name and x, y in sessionName, sessionId and sessionSeq. sendCommand writes
    * sessionName first, and readPacket compares map and script names against it.
    */
   public String sessionName;
   public int sessionId;
   public int sessionSeq;
   public String sessionTag;
   public int sessionA;
   public int sessionB;
   /**
    * Static, so every EquipScreen shares it. refreshLayout refills it with the rewards of kinds 0
    * to 2, and drawBag, buildItemLabel and handleTaskKey read it.
    */
   private static Vector pendingItems = new Vector();

   /**
    * Only wraps the role. It builds no actor, so a caller that needs one must build it before
    * drawing or calling open.
    */
   public EquipScreen(RoleData role) {
      super(role.id, role.name);
      String[] directionLabels = new String[]{"\u5411\u4e0a", "\u51cf\u5c11", "\u589e\u52a0", "\u5411\u4e0b"};
      String[] equipActions = new String[]{"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b", "\u83b7\u5f97"};
      // setData must run first so that the methods called afterwards find the role in data.
      this.setData((Combatant) role);
   }

   /**
    * facing 0 builds the map actor. Any other value goes to loadLevel, which builds a view only
    * for 1 (front) and 2 (mirrored).
    */
   public EquipScreen(RoleData role, int facing) {
      super(role.id, role.name);
      String[] directionLabels = new String[]{"\u5411\u4e0a", "\u51cf\u5c11", "\u589e\u52a0", "\u5411\u4e0b"};
      String[] equipActions = new String[]{"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b", "\u83b7\u5f97"};
      this.setData((Combatant) role);
      if (facing == 0) {
         // A propStateB of -1 takes the table-built path. Any other value asks for a transform
         // sprite by the role's transformId, and that also falls back to the tables when no sprite
         // is found.
         if (role.propStateB == -1) {
            this.initFromPlayer(role);
         } else {
            this.loadSpriteForRole(role);
            this.actor.label = this.data.name;
         }

         // The badge is set after either build, because both paths replace actor.
         this.actor.setBadge(((RoleData) this.data).price);
      } else {
         this.loadLevel(facing);
      }
   }

   /**
    * Reads a full player record. Eight RoleData sections come first in the fixed order 0, 1, 2, 3,
    * 8, 4, 5, 6, then six session values, then the actor is built, then the settings block, the
    * depot size and the depot password. The reads must stay in this order to match the server's
    * layout.
    */
   public EquipScreen(DataInputStream in) throws IOException {
      int armorLayer = 0;
      String[] directionLabels = new String[]{"\u5411\u4e0a", "\u51cf\u5c11", "\u589e\u52a0", "\u5411\u4e0b"};
      String[] equipActions = new String[]{"\u88c5\u5907", "\u5378\u4e0b", "\u67e5\u770b", "\u83b7\u5f97"};
      // A fresh RoleData is filled first and installed with setData. This constructor passes no id
      // or name to the superclass, so both are copied from the role by hand below.
      RoleData role = new RoleData();
      role.readSection(in, (byte) 0);
      role.readSection(in, (byte) 1);
      role.readSection(in, (byte) 2);
      role.readSection(in, (byte) 3);
      role.readSection(in, (byte) 8);
      role.readSection(in, (byte) 4);
      role.readSection(in, (byte) 5);
      role.readSection(in, (byte) 6);
      this.setData((Combatant) role);
      this.id = role.id;
      this.name = role.name;
      this.sessionName = in.readUTF();
      this.sessionId = in.readInt();
      this.sessionSeq = in.readInt();
      this.sessionTag = in.readUTF();
      this.sessionA = in.readInt();
      this.sessionB = in.readInt();
      // transformId -1 builds the actor from the body, weapon and armor tables. Any other id tries
      // a transform sprite through loadSpriteForRole.
      if (role.transformId == -1) {
         this.loadRoleSprite(role);
         // The state map is set before the weapon and armor are attached. initFromPlayer sets it
         // after reset instead.
         this.actor.stateMap = FLAGS_A;
         // weaponImages and armorImages can return null, and then that part is simply left off.
         Image[] weapon = role.weaponImages(role.level);
         if (weapon != null) {
            Animation anim = new Animation("", effectTable, effectFrames, weapon, 16845826);
            this.actor.setWeapon(anim);
         }

         Image[] armor = role.armorImages();
         if (armor != null) {
            short[][][] frames;
            short[][] table;
            // Race picks the armor tables. Races 2 to 5 use layer 1, the other known races layer
            // 0, and an unknown race gets null tables with layer -1.
            switch (role.race) {
               case 0:
               case 1:
                  table = hairTable;
                  frames = hairFrames;
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
                  table = bodyTableA;
                  frames = bodyFrames;
                  armorLayer = 1;
                  break;
               case 6:
               case 7:
                  table = capTable;
                  frames = capFrames;
                  break;
               case 8:
                  table = shoeTable;
                  frames = shoeFrames;
                  break;
               default:
                  armorLayer = -1;
                  frames = null;
                  table = null;
                  break;
            }

            Animation anim = new Animation("", table, frames, armor, 16845826);
            this.actor.setArmor(anim, armorLayer);
         }

         // Picks a random facing from 0 to 7.
         this.actor.setDirection((byte) MainMIDlet.random(8));
         this.actor.setVisible(true);
      } else {
         // Puts the role's name on the transform sprite as its label, as the facing-0 constructor
         // does.
         this.loadSpriteForRole(role);
         this.actor.label = this.data.name;
      }

      // reset and the badge apply to whichever actor was built.
      this.actor.reset();
      this.actor.setBadge(role.price);
      // The settings block sits in the middle of this record, so it must be read here, before the
      // depot fields.
      MainCanvas.readSettings(in);
      ((RoleData) this.data).depotMax = in.readInt();
      ((RoleData) this.data).depotPassword = in.readUTF();
      new StringBuffer().append("depot_max = ").append(((RoleData) this.data).depotMax).toString();
      new StringBuffer().append("pwd = ").append(((RoleData) this.data).depotPassword).toString();
   }

   /**
    * Static accessor used by code outside this class to reach the reward choice list built by
    * submitTask.
    */
   static ScrollList getMenu(EquipScreen screen) {
      return screen.listMenu;
   }

   /**
    * Builds the text drawn above the task list from the task's conditions. It is 230 wide and
    * listTop high, shows 20 pixels at a time, and sits at (10, listBottom).
    */
   private static RichText buildTaskLabel(Task task) {
      StringBuffer buffer = new StringBuffer();
      task.appendConditions(buffer);
      RichText text = new RichText(buffer.toString(), MainMIDlet.font, 230, listTop);
      text.setViewHeight(20);
      text.setOrigin(10, listBottom);
      text.setDefaultColor(10808844);
      return text;
   }

   /**
    * Replaces actor with a new sprite built from the role's body images. attrId -1 means no mount
    * and uses baseTable and modelTable with no vertical offset. Otherwise the mount id picks the
    * point and animation tables from ResManager.
    */
   private void loadRoleSprite(RoleData role) {
      // The mount used when attrId is past the speed table and not listed in horseIndexes.
      int mount = 1;
      ActorSprite target;
      int offset;
      if (role.attrId == -1) {
         this.actor = new ActorSprite(role.name, baseTable, modelTable, role.bodyImages(), 16845826);
         target = this.actor;
         offset = 0;
      } else {
         int id = role.attrId;
         if (id >= ActorSprite.speedTable.length) {
            // unknown ids fall back to mount 1 unless listed in the resource table
            boolean known = false;
            if (ResManager.horseIndexes != null) {
               for (int k = 0; k < ResManager.horseIndexes.length; k++) {
                  if (ResManager.horseIndexes[k] == id) {
                     known = true;
                     break;
                  }
               }
            }

            if (known) {
               mount = id;
            }
         } else {
            // Ids inside the speed table are used as they are.
            mount = id;
         }

         // speedLevel comes from this.data, which setData has already pointed at this role.
         this.actor = new ActorSprite(role.name, ResManager.getPointTable(mount), ResManager.getAnimTable(mount), role.bodyImages(), 16845826);
         this.actor.speedLevel = ((RoleData) this.data).attrId;
         target = this.actor;
         // Only ids from 1 up to the end of the table look up an offset. Id 0 and ids past the
         // table both get -16.
         if (role.attrId < ActorSprite.speedTable.length && role.attrId > 0) {
            offset = ActorSprite.speedTable[this.actor.speedLevel];
         } else {
            offset = -16;
         }
      }

      // Both branches end here, so offsetY2 is always set on the new actor.
      target.offsetY2 = offset;
   }

   // Copies the table into six columns and swaps the facing index of each part for the mirrored view.
   private static short[][] remapDirections(short[][] src) {
      // Array.newInstance gives every row six columns. A five-value row gets 0 in the last column,
      // and the loop below then turns that 0 into 4. Rows longer than six values would not fit.
      // Example: {5, 46, 2, 5, 13} becomes {5, 46, 2, 5, 13, 4}, and {5, 46, 2, 5, 13, 4} becomes
      // {…, 0}.
      short[][] result = (short[][]) Array.newInstance(short.class, src.length, 6);

      for (int row = 0; row < src.length; row++) {
         for (int col = 0; col < src[row].length; col++) {
            result[row][col] = src[row][col];
         }
      }

      int index = result.length;

      // Mapping of the last column: 0 to 4, 4 to 0, 1 to 6, 2 to 5, 3 to 7 and 5 to 2. Values 6
      // and 7 and any others stay as they are.
      while (--index >= 0) {
         switch (result[index][5]) {
            case 0:
               result[index][5] = 4;
               continue;
            case 1:
               result[index][5] = 6;
               continue;
            case 2:
               result[index][5] = 5;
               continue;
            case 3:
               result[index][5] = 7;
               continue;
            case 4:
               result[index][5] = 0;
               continue;
            case 5:
               result[index][5] = 2;
               continue;
            default:
               continue;
         }
      }

      return result;
   }

   // Deep copy with every x offset (second value of each triple) negated.
   private static short[][][] negateSecondColumn(short[][][] src) {
      // src must not be null. Each row must be a run of triples, because the second loop reads
      // index k + 1 for every k stepping by three. The source arrays are copied first, so the
      // static tables are not changed.
      short[][][] result = new short[src.length][][];

      for (int i = 0; i < result.length; i++) {
         result[i] = new short[src[i].length][];

         for (int j = 0; j < result[i].length; j++) {
            result[i][j] = new short[src[i][j].length];

            for (int k = 0; k < result[i][j].length; k++) {
               result[i][j][k] = src[i][j][k];
            }
         }
      }

      for (int i = 0; i < result.length; i++) {
         for (int j = 0; j < result[i].length; j++) {
            // For example, the triple {0, -8, -15} becomes {0, 8, -15}.
            for (int k = 0; k < result[i][j].length; k += 3) {
               result[i][j][k + 1] = (short) (-result[i][j][k + 1]);
            }
         }
      }

      return result;
   }

   /**
    * Builds the table-based map actor: sprite and mount first, then the weapon and armor.
    * loadRoleSprite replaces actor, so the parts must be attached after it. The armor choice
    * matches the one in the stream constructor.
    */
   private void initFromPlayer(RoleData role) {
      int armorLayer = 0;
      this.loadRoleSprite(role);
      Image[] weapon = role.weaponImages(role.level);
      if (weapon != null) {
         Animation anim = new Animation("", effectTable, effectFrames, weapon, 16845826);
         this.actor.setWeapon(anim);
      }

      Image[] armor = role.armorImages();
      if (armor != null) {
         short[][][] frames;
         short[][] table;
         switch (role.race) {
            case 0:
            case 1:
               table = hairTable;
               frames = hairFrames;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               table = bodyTableA;
               frames = bodyFrames;
               armorLayer = 1;
               break;
            case 6:
            case 7:
               table = capTable;
               frames = capFrames;
               break;
            case 8:
               table = shoeTable;
               frames = shoeFrames;
               break;
            default:
               armorLayer = -1;
               frames = null;
               table = null;
               break;
         }

         // For an unknown race this gets null tables and layer -1, as set in the default case.
         Animation anim = new Animation("", table, frames, armor, 16845826);
         this.actor.setArmor(anim, armorLayer);
      }

      // The random facing, visibility and reset come before stateMap is set here. The stream
      // constructor does it the other way round.
      this.actor.setDirection((byte) MainMIDlet.random(8));
      this.actor.setVisible(true);
      this.actor.reset();
      this.actor.stateMap = FLAGS_A;
   }

   /**
    * Uses a shared transform sprite for transformId. When none is returned, it falls back to the
    * table-built actor from initFromPlayer.
    */
   private void loadSpriteForRole(RoleData role) {
      this.actor = ResManager.getSprite(role.transformId);
      if (this.actor == null) {
         this.initFromPlayer(role);
      } else {
         this.actor.setAction((byte) 0);
         this.actor.reset();
         this.actor.setDirection((byte) 7);
         this.actor.setVisible(true);
         // Twelve-frame sprites get flagsB, all others FLAGS_A.
         this.actor.stateMap = this.actor.frames.length == 12 ? flagsB : FLAGS_A;
      }
   }

   /**
    * Returns a new array of all twenty iconSprite tiles, so iconSprite must have loaded in the
    * static block.
    */
   public static Image[] loadIcons() {
      Image[] icons = new Image[20];

      for (int i = 0; i < 20; i++) {
         icons[i] = iconSprite.getTile(i);
      }

      return icons;
   }

   private PixelImage buildSlotIcon(int index) {
      PixelImage icon = null;
      // Only cell 3 has frame 15. For it the role's rank must be 0 to 3, which pick tiles 6, 4, 0
      // and 2. No other rank yields an icon.
      if (this.slotFrames[index] == 15) {
         switch (((RoleData) this.data).rank) {
            case 0:
               icon = new PixelImage(Equipment.icons.getTile(6));
               break;
            case 1:
               icon = new PixelImage(Equipment.icons.getTile(4));
               break;
            case 2:
               icon = new PixelImage(Equipment.icons.getTile(0));
               break;
            case 3:
               icon = new PixelImage(Equipment.icons.getTile(2));
               break;
            default:
               break;
         }
      } else {
         // Every other cell wraps the face image named in slotFrames.
         icon = new PixelImage(ResManager.faceImages[this.slotFrames[index]]);
      }

      // toGrayscale is called on the new PixelImage, which becomes the placeholder drawn for an
      // empty cell.
      icon.toGrayscale();
      return icon;
   }

   /**
    * Builds the detail text for one pending reward: an Equipment for kind 0, a Prop for kind 1, a
    * Skill for kind 2. Any other kind returns null.
    */
   public final RichText buildItemLabel(TaskReward reward, int width, int height) {
      RichText text = null;
      switch (reward.kind) {
         case 0:
            // attribute(5) is used as an equipment position. When it is not -1 and the role wears
            // something there, the text compares the worn piece with the reward. In every other
            // case it is the reward's plain description.
            if (((Equipment) reward.item).attribute(5) != -1) {
               Equipment worn = ((RoleData) this.data).equipAt(((Equipment) reward.item).attribute(5));
               if (worn != null) {
                  DepotMenu.getInstance();
                  StringBuffer buffer = DepotMenu.compare(worn, (Equipment) reward.item);
                  text = new RichText(buffer.toString(), MainMIDlet.font, width, height);
                  break;
               }

               text = new RichText(((Equipment) reward.item).describe(), MainMIDlet.font, width, height);
               break;
            }

            text = new RichText(((Equipment) reward.item).describe(), MainMIDlet.font, width, height);
            break;
         case 1:
            text = new RichText(((Prop) reward.item).describe(), MainMIDlet.font, width, height);
            break;
         case 2:
            text = new RichText(((Skill) reward.item).describe(), MainMIDlet.font, width, height);
            break;
         default:
            break;
      }

      if (text != null) {
         text.setDefaultColor(16578817);
         // The text starts one row below the last pending reward. With itemsTop 50, three rewards
         // and fontHeight 12, its y is 50 + 4 * 12 = 98.
         text.setOrigin(10, this.itemsTop + (pendingItems.size() + 1) * MainMIDlet.fontHeight);
      }

      return text;
   }

   /**
    * Returns a new screen over a copy of the role, built with facing 1, which means loadLevel(1)
    * gives it the front view. The id and name are then copied over.
    */
   @Override
   public final ItemMenu copy() {
      ItemMenu result = new EquipScreen((RoleData) ((RoleData) this.data).copy(), 1);
      result.id = this.id;
      result.name = this.name;
      return result;
   }

   /**
    * Reads the level-up block: the next-level experience, nineteen stats and a final int stored as
    * experience. It builds the message before replacing the stored values, because every gain is
    * worked out as new minus old.
    */
   public final String parseLevelUp(DataInputStream in) throws IOException {
      int[] stats = new int[19];
      int nextExp = in.readInt();

      for (int i = 0; i < stats.length; i++) {
         stats[i] = in.readInt();
      }

      int extra = in.readInt();
      StringBuffer buffer = new StringBuffer("");
      // stat 0 is compared as the level. When it rises, the level-up animation plays on the actor
      // and the text reports experience and points gained.
      if (stats[0] - this.data.stat(0) > 0) {
         this.actor.playEffect(saveStore);
         buffer
            .append(RichText.colorStart[3])
            .append("00ff00\u7b49\u7ea7\u63d0\u5347")
            .append(RichText.colorEnd[3])
            .append("\n");
         // Experience gained across a level boundary is new exp + old next-level exp - old exp.
         // Example: old 900 of 1000, new 50 gives 50 + 1000 - 900 = 150.
         buffer
            .append("\u83b7\u5f97\u7ecf\u9a8c " + (stats[1] + ((RoleData) this.data).nextExp - ((RoleData) this.data).stat(1)))
            .append("\n");
         // Points gained is the difference in stat 18, the same stat the attribute tab offers as
         // free points.
         buffer
            .append("\u5206\u914d\u70b9 " + (stats[18] - ((RoleData) this.data).stat(18)))
            .append("\n");
      } else {
         // With no level change the gain is a plain difference. Zero adds no line, and a negative
         // value is appended with its minus sign.
         int gained = stats[1] - ((RoleData) this.data).stat(1);
         if (gained > 0) {
            buffer.append("\u83b7\u5f97\u7ecf\u9a8c " + gained).append("\n");
         } else if (gained < 0) {
            buffer.append("\u5931\u53bb\u7ecf\u9a8c " + gained).append("\n");
         }
      }

      ((RoleData) this.data).nextExp = nextExp;
      ((RoleData) this.data).experience = extra;
      ((RoleData) this.data).stats = stats;
      // Empty when the level and experience did not change.
      return buffer.toString();
   }

   /**
    * Prepares the role tabs. It copies the actor for the info preview, resets the tab, state and
    * pending points, and builds the plus and minus tiles and a fresh placeholder array. drawTop
    * depends on all of these, so open must run before the first draw.
    */
   public final void open(int mode) {
      this.scrollX = 240;
      // The preview is a copy, so its direction, action and tint changes leave the map actor
      // alone.
      this.previewActor = this.actor.duplicate();
      this.previewActor.setTint(-1);
      this.previewActor.label = "";
      this.previewActor.setDirection((byte) 5);
      this.previewActor.setAction((byte) 1);
      // mode is stored as menuMode. Mode 1 hides the values and skips point editing.
      this.menuMode = mode;
      MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24});
      this.tab = 0;
      this.state = 0;
      // A new array drops any points assigned during an earlier opening.
      this.points = new int[4];
      this.tileSprite = new TileMap2(ResManager.faceImages[16], 4);
      // Sized to slotFrames so every cell has a place. Each placeholder is built on demand.
      this.slotIcons = new PixelImage[this.slotFrames.length];
      // The backgrounds survive between openings, so they are created only once.
      if (this.headerBg == null) {
         this.headerBg = PixelImage.createFilled(MainMIDlet.charWidth * 3, MainMIDlet.fontHeight, -1291911168);
      }

      if (this.slotBg == null) {
         this.slotBg = PixelImage.createFilled(100, 165, 1728053247);
      }

      if (this.cardBg == null) {
         this.cardBg = PixelImage.createFilled(236, 222, 1711276032);
      }

      if (this.smallBg == null) {
         this.smallBg = PixelImage.createFilled(55, 55, 1711276032);
      }

      if (this.smallBgDark == null) {
         this.smallBgDark = PixelImage.createFilled(55, 55, 1727987712);
      }
   }

   /**
    * Sends group 2 subtype 8 with a leading 1, then x and y, for the player. The same coordinates
    * ride along as args for the reply.
    */
   public final void sendPosition(int x, int y) {
      try {
         MainCanvas canvas = MainMIDlet.canvas;
         PacketBuffer writer = new PacketBuffer();
         // A write or send failure lands in the empty catch, and nothing is reported.
         writer.out.writeInt(1);
         writer.out.writeInt(x);
         writer.out.writeInt(y);
         Packet message = new Packet((byte) 2, (byte) 8, canvas.player.id, writer);
         message.setArgs(new Object[]{new Integer(x), new Integer(y)});
         message.handler = this;
         canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   /**
    * action picks the kind: 0 equipment, 1 prop, 2 skill, 4 money. Other values send nothing. For
    * items, a request goes out only when the inventory holds an item of that name and kind with
    * this time limit, and count is written negated.
    */
   public final void sendItemAction(int action, String itemName, int count, boolean bound, int timeLimit) {
      try {
         // Stays 0. The bound flag is written only for equipment, as 1 or 0.
         int unbound = 0;
         new StringBuffer().append("timeLimitID==").append(timeLimit).toString();
         MainCanvas canvas = MainMIDlet.canvas;
         switch (action) {
            case 0:
               if (this.data.inventory.findByName(itemName, 0, timeLimit) != null) {
                  PacketBuffer writer = new PacketBuffer();
                  writer.out.writeInt(bound ? 1 : unbound);
                  writer.out.writeUTF(itemName);
                  writer.out.writeInt(-count);
                  writer.out.writeInt(timeLimit);
                  Packet message = new Packet((byte) 4, (byte) 2, canvas.player.id, writer);
                  message.ready = false;
                  message.handler = this;
                  canvas.connection.send(message);
               }
               break;
            case 1:
               if (this.data.inventory.findByName(itemName, 1, timeLimit) != null) {
                  PacketBuffer writer = new PacketBuffer();
                  writer.out.writeUTF(itemName);
                  writer.out.writeInt(-count);
                  writer.out.writeInt(timeLimit);
                  Packet message = new Packet((byte) 5, (byte) 2, canvas.player.id, writer);
                  message.ready = false;
                  message.handler = this;
                  canvas.connection.send(message);
               }
               break;
            case 2:
               if (this.data.inventory.findByName(itemName, 2, timeLimit) != null) {
                  PacketBuffer writer = new PacketBuffer();
                  writer.out.writeUTF(itemName);
                  // The skill request has no time limit field.
                  writer.out.writeInt(-count);
                  Packet message = new Packet((byte) 6, (byte) 2, canvas.player.id, writer);
                  message.ready = false;
                  message.handler = this;
                  canvas.connection.send(message);
               }
               break;
            case 4:
               // count is expected to be zero or negative here, so the check needs money to cover
               // the amount being removed. Example: count -50 is sent only when money is at least
               // 50, and it is written as -50, not negated.
               if (this.data.inventory.money >= -count) {
                  PacketBuffer writer = new PacketBuffer();
                  writer.out.writeInt(count);
                  Packet message = new Packet((byte) 2, (byte) 7, canvas.player.id, writer);
                  message.ready = false;
                  message.handler = this;
                  canvas.connection.send(message);
               }
               break;
            default:
               break;
         }
      } catch (IOException e) {
      }
   }

   /**
    * Sends the equipment at index with its id, position and time limit, as group 4 subtype 4. The
    * group 4 subtype 4 branch of readPacket reads args[0] as a Boolean. When it is true, it equips
    * the player's selected slot into the position just freed.
    */
   public final void sendEquip(int index, boolean keep) {
      try {
         Equipment equipment = ((RoleData) this.data).equipAt(index);
         if (equipment != null) {
            PacketBuffer writer = new PacketBuffer();
            writer.out.writeInt(equipment.id);
            writer.out.writeInt(index);
            writer.out.writeInt(equipment.timeLimit);
            Packet message = new Packet((byte) 4, (byte) 4, this.id, writer);
            message.setArgs(new Object[]{new Boolean(keep)});
            message.handler = this;
            MainMIDlet.canvas.connection.send(message);
         } else {
            // An empty position sends nothing and shows a message instead.
            MainMIDlet.canvas.showMessage("\u6b64\u90e8\u4f4d\u6ca1\u6709\u88c5\u5907!");
         }
      } catch (IOException e) {
      }
   }

   /**
    * Draws this entity's name and titles over its sprite, only when its screen position is within
    * 64 pixels across and 32 down of the player's. Text and icons stack upward from the top of the
    * actor.
    */
   @Override
   public final void drawStatus(GraphicsBase g) {
      int[] pos = this.screenPosition();
      ItemMenu player = MainMIDlet.canvas.player;
      int[] playerPos = player.screenPosition();
      if (pos != null && playerPos != null && Math.abs(pos[0] - playerPos[0]) < 64 && Math.abs(pos[1] - playerPos[1]) < 32) {
         // minY is subtracted so that the text sits above the sprite's highest point.
         int y = pos[1] - this.actor.minY;
         // The three-tile ring marks the entity that the current page has selected.
         if (MainMIDlet.gameEngine.getCurrentPage().selected == this) {
            effectSprite.paint(g, (MainMIDlet.counter >> 1) % 3, pos[0], y);
         }

         // The names are drawn only when display flag [0][4] is 1.
         if (MainCanvas.flags[0][4] == 1) {
            // The faction icon appears only for roles in a faction different from the player's,
            // just left of the label.
            if (((RoleData) this.data).faction != ((RoleData) player.data).faction) {
               ItemMenu.factionIcons.paint(g, ((RoleData) this.data).faction, pos[0] - MainMIDlet.font.measureString(this.actor.label) / 2 - 8, y - MainMIDlet.fontHeight / 2);
            }

            // The extra line goes one row up. The title goes one row above that, or takes the
            // extra line's place when there is no extra line.
            int titleY = y - MainMIDlet.fontHeight + 2;
            if (((RoleData) this.data).extra != null) {
               MainMIDlet.drawShadowText(g, ((RoleData) this.data).extra, pos[0], titleY, 33, 16711680, this.colors[0]);
            }

            if (((RoleData) this.data).title != null && !"".equals(((RoleData) this.data).title)) {
               MainMIDlet.drawShadowText(g, ((RoleData) this.data).title, pos[0],
                  ((RoleData) this.data).extra != null ? titleY - MainMIDlet.fontHeight + 2 : titleY, 33, 0,
                  ((RoleData) this.data).weight);
            }

            int x = pos[0];
            // See thresholds for how maxLevel picks the name colour.
            if (((RoleData) this.data).maxLevel <= this.thresholds[0]) {
               MainMIDlet.drawShadowText(
                  g, this.name, x, y, 33, 7354917, ((RoleData) this.data).wantedTime > 0 ? this.colors[3] : this.colors[0]
               );
            } else if (((RoleData) this.data).maxLevel <= this.thresholds[1]) {
               MainMIDlet.drawShadowText(g, this.name, x, y, 33, 7354917, this.colors[1]);
            } else {
               MainMIDlet.drawShadowText(g, this.name, x, y, 33, 7354917, this.colors[2]);
            }
         }
      }
   }

   /**
    * Sends group 6 subtype 4 with the skill id and this role's id as the target.
    */
   public final void sendSkillUse(Skill skill) {
      try {
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeInt(skill.id);
         writer.out.writeInt(this.id);
         Packet message = new Packet((byte) 6, (byte) 4, this.id, writer);
         message.handler = this;
         message.ready = false;
         MainMIDlet.canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   /**
    * amount travels both in the packet and as args[0], with the prop as args[1]. The group 5
    * subtype 13 branch reads them back: 14 clears propStateA, 15 clears propStateB, and the prop
    * goes back into the inventory.
    */
   public final void sendItemUse(Prop prop, int amount) {
      try {
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeInt(amount);
         Packet message = new Packet((byte) 5, (byte) 13, this.id, writer);
         // Failures of any type are swallowed here, not only IOException.
         message.setArgs(new Object[]{new Integer(amount), prop});
         message.handler = this;
         MainMIDlet.canvas.connection.send(message);
      } catch (Exception e) {
      }
   }

   /**
    * Uses an inventory prop in one of four ways, picked in order: a timed horse prop, another
    * timed prop, a prop with a script, or a plain consumable. A null slot does nothing, and any
    * exception is swallowed.
    */
   public final void useItem(ItemSlot2 itemState) {
      if (itemState != null) {
         try {
            Prop prop = (Prop) itemState.getItem();
            // The slot's time limit is copied onto the prop first, because every branch below
            // tests it.
            prop.timeLimit = itemState.timeLimitId;
            new StringBuffer().append("items.timeLimitID = ").append(itemState.timeLimitId).toString();
            // A timed prop of type 3 goes to the current horse through DepotMenu. Nothing happens
            // when the role has no horse with curHorseId.
            if (prop.timeLimit > 0 && prop.type == 3) {
               Horse horse = ((RoleData) this.data).getHorse(((RoleData) this.data).curHorseId);
               if (horse != null) {
                  DepotMenu.getInstance().useOnHorse(prop, horse);
               }
            } else if (prop.timeLimit > 0) {
               // Other timed props ask to be equipped, as group 5 subtype 14, with the slot as
               // args[0]. The reply says whether it went into position 14 or 15.
               PacketBuffer writer = new PacketBuffer();
               writer.out.writeInt(prop.id);
               writer.out.writeInt(prop.timeLimit);
               Packet message = new Packet((byte) 5, (byte) 14, this.id, writer);
               message.handler = this;
               message.setArgs(new Object[]{itemState});
               message.ready = false;
               MainMIDlet.canvas.connection.send(message);
               MainMIDlet.canvas.showWaiting();
            } else if (prop.uDesc != null && !prop.uDesc.equals("")) {
               new TaskQueue(prop.uDesc, new ItemMenu(prop.name)).dispatchEvent("onUse", new Vector());
            } else {
               // Every other prop is consumed one at a time as group 5 subtype 3. loadCount goes
               // up here, and the subtype 3 reply brings it back down.
               RoomScene.loadCount++;
               PacketBuffer writer = new PacketBuffer();
               writer.out.writeUTF(prop.name);
               writer.out.writeInt(1);
               writer.out.writeInt(prop.timeLimit);
               Packet message = new Packet((byte) 5, (byte) 3, this.id, writer);
               message.handler = this;
               message.setArgs(new Object[]{itemState});
               message.ready = false;
               MainMIDlet.canvas.connection.send(message);
               MainMIDlet.canvas.showWaiting();
            }
         } catch (Exception e) {
         }
      }
   }

   //穿道具
   public final void equipItem(ItemSlot2 slot, int type) {
      // Rarity 3 items may be worn only once. If any equipped piece has the same id, a message is
      // shown and nothing is sent.
      if (((Equipment) slot.getItem()).rarity == 3) {
         for (int k = ((RoleData) this.data).equipments.length - 1; k >= 0; k--) {
            if (((RoleData) this.data).equipments[k] != null
                    && ((RoleData) this.data).equipments[k].id == slot.getItem().id) {
               MainMIDlet.canvas
                       .showMessage("\u60a8\u4e0d\u80fd\u540c\u65f6\u88c5\u59072\u4e2a\u4e00\u6837\u7684\u552f\u4e00\u7684\u88c5\u5907!");
               return;
            }
         }
      }

      try {
         PacketBuffer writer = new PacketBuffer();
         // Sends the bound flag, item id, target position and time limit as group 4 subtype 3. The
         // slot and position go along as args, and the reply uses them to move the item from the
         // inventory into the equipment array.
         writer.out.writeInt(slot.bound ? 1 : 0);
         writer.out.writeInt(slot.getItem().id);
         writer.out.writeInt(type);
         writer.out.writeInt(slot.timeLimitId);
         Packet message = new Packet((byte) 4, (byte) 3, this.id, writer);
         message.setArgs(new Object[]{slot, new Integer(type)});
         message.handler = this;
         MainMIDlet.canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   /**
    * Sends a two-item request as group 4 subtype 11: each item's bound flag and id, the position,
    * and the second item's time limit. The group 4 subtype 11 branch takes one of each item out of
    * the player's inventory and adds the Equipment it reads back.
    */
   public final void swapItems(ItemSlot2 itemA, ItemSlot2 itemB, int type) {
      try {
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeInt(itemA.bound ? 1 : 0);
         writer.out.writeInt(itemA.getItem().id);
         writer.out.writeInt(itemB.bound ? 1 : 0);
         writer.out.writeInt(itemB.getItem().id);
         writer.out.writeInt(type);
         writer.out.writeInt(itemB.timeLimitId);
         // The packet is addressed from gameEngine.player, not from this screen's id.
         Packet message = new Packet((byte) 4, (byte) 11, MainMIDlet.gameEngine.player.id, writer);
         message.handler = this;
         message.setArgs(new Object[]{itemA, itemB});
         MainMIDlet.canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   @Override
   public final void writePacket(Packet2 packet) {
   }

   /**
    * Sends the text as group 4 subtype 15 through gameEngine's connection. Unlike most senders
    * here, it passes IOException to the caller.
    */
   public final void sendChat(String content) throws IOException {
      MainCanvas canvas = MainMIDlet.gameEngine;
      PacketBuffer writer = new PacketBuffer();
      writer.out.writeUTF(content);
      Packet packet = new Packet((byte) 4, (byte) 15, this.id, writer);
      packet.handler = this;
      canvas.connection.send(packet);
   }

   /**
    * action 1 asks for the named task, which the group 9 subtype 1 reply adds to the role. Any
    * other action is sent with the task id of a task the role already has, and nothing is sent
    * when the name is not found.
    */
   public final void sendTaskAction(String taskName, int action) {
      MainCanvas canvas = MainMIDlet.canvas;

      try {
         if (action == 1) {
            PacketBuffer writer = new PacketBuffer();
            writer.out.writeUTF(taskName);
            Packet message = new Packet((byte) 9, (byte) 1, canvas.player.id, writer);
            message.ready = false;
            message.handler = this;
            canvas.connection.send(message);
         } else {
            Task task = ((RoleData) this.data).findTask(taskName);
            if (task != null) {
               PacketBuffer writer = new PacketBuffer();
               writer.out.writeInt(task.taskId);
               writer.out.writeInt(action);
               Packet message = new Packet((byte) 9, (byte) 2, canvas.player.id, writer);
               message.ready = false;
               // The task and action travel as args. The group 9 subtype 2 reply reads the new
               // status from the stream itself.
               message.setArgs(new Object[]{task, new Integer(action)});
               message.handler = this;
               canvas.connection.send(message);
               // For action 3 an onTask script event also goes to the host of the current
               // TaskQueue, with the action and task name as its two arguments.
               if (action == 3) {
                  this.sendCommand(TaskQueue.current().host.name, "onTask", new String[]{action + "", taskName}, false);
               }
            }
         }
      } catch (IOException e) {
      }
   }

   /**
    * Sends a player name as group 9 subtype 3. The script action and value go as args, and the
    * reply's dialog stores them under sptAct and state.
    */
   public final void sendPlayerAction(String playerName, ScriptAction battleState, int value) {
      try {
         MainCanvas canvas = MainMIDlet.canvas;
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeUTF(playerName);
         Packet message = new Packet((byte) 9, (byte) 3, canvas.player.id, writer);
         message.handler = this;
         message.setArgs(new Object[]{battleState, new Integer(value)});
         canvas.connection.send(message);
      } catch (Exception e) {
      }
   }

   /**
    * Packet layout: sessionName, cmd, event, an argument count (0 when args is null), then each
    * argument. blocking becomes the packet's ready flag, unlike the senders that force it false.
    */
   public final void sendCommand(String cmd, String event, String[] args, boolean blocking) throws IOException {
      MainCanvas canvas = MainMIDlet.canvas;
      PacketBuffer writer = new PacketBuffer();
      writer.out.writeUTF(this.sessionName);
      writer.out.writeUTF(cmd);
      writer.out.writeUTF(event);
      if (args == null) {
         writer.out.writeInt(0);
      } else {
         writer.out.writeInt(args.length);

         for (int i = 0; i < args.length; i++) {
            writer.out.writeUTF(args[i]);
            new StringBuffer().append("\u53d1\u9001\u53c2\u6570").append(args[i]).toString();
         }
      }

      Packet message = new Packet((byte) 3, (byte) 6, canvas.player.id, writer);
      message.ready = blocking;
      message.handler = this;
      canvas.connection.send(message);
   }

   /**
    * Casts data, so data must hold a RoleData.
    */
   public final RoleData getPlayer() {
      return (RoleData) this.data;
   }

   // getPlayer under the names the shop, battle and script code use for the player's data.
   public final RoleData getCombatant() {
      return this.getPlayer();
   }

   public final RoleData getRole() {
      return this.getPlayer();
   }

   public final RoleData combatant() {
      return this.getPlayer();
   }

   /**
    * action 0 means a pointer tap. Any other value is a key code handled by the current state. A
    * tap is turned into key codes and fed back through this same method, so taps and keys share
    * one set of rules.
    */
   public final void handleKey10(int action) throws IOException {
      if (action == 0) {
         // touch input
         if (this.tab != 2 && MainCanvas.pointerX >= MainMIDlet.charWidth + 120 + 50 - ResManager.faceImages[26].getWidth()
            && MainCanvas.pointerY > 0 && MainCanvas.pointerY <= 26) {
            // A tap in the top-right strip, outside tab 2, is replayed as key 32. What 32 does
            // depends on the state below.
            this.handleKey10(32);
         }

         if (this.tab != 0 && MainCanvas.pointerX <= 70 - MainMIDlet.charWidth && MainCanvas.pointerY > 0 && MainCanvas.pointerY <= 26) {
            // A tap in the top-left strip, outside tab 0, is replayed as key 4.
            this.handleKey10(4);
         }

         if (this.tab == 1 && MainCanvas.pointerY >= 30 && MainCanvas.pointerY < 300) {
            // Row of the tapped attribute. With fontHeight 12, y 92 gives (92 - 80) / 12 = 1.
            // Integer division truncates toward zero, so taps up to 11 pixels above the first row
            // still count as row 0.
            int row = (MainCanvas.pointerY - (MainMIDlet.fontHeight * 3 + 41 + 3)) / MainMIDlet.fontHeight;
            if (row >= 0 && row < 4) {
               this.subIndex = row;
               // x above 59 picks the plus side. The tap is then replayed as the fire key 256, so
               // one tap both selects and changes a point.
               if (MainCanvas.pointerX > 59) {
                  this.subMode = 1;
               } else if (MainCanvas.pointerX <= 59) {
                  this.subMode = 0;
               }

               this.handleKey10(256);
            }
         }

         if (this.tab == 2) {
            for (int k = 0; k < this.slotRects.length; k++) {
               // Each cell is 55 pixels square. A tap on the focused cell forwards fire to
               // DepotMenu, and a tap on another cell only moves the focus.
               if (MainMIDlet.contains(MainCanvas.pointerX, MainCanvas.pointerY, this.slotRects[k][0], this.slotRects[k][1], 55, 55)) {
                  if (this.focusSlot == k) {
                     DepotMenu.getInstance().handleKey(256);
                     return;
                  }

                  this.focusSlot = k;
                  return;
               }
            }

            // Tab 2 taps end here even if no cell was hit.
            return;
         }
      } else {
         switch (this.state) {
            // State 0 reacts only to 8192. Mode 1 jumps to tab 1 in view-only state. Mode 0 moves
            // from tab 0 to tab 1, with the first row and the plus side selected.
            case 0:
               switch (action) {
                  case 8192:
                     if (this.menuMode == 1) {
                        this.tab = 1;
                        this.state = 1;
                        MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24});
                        break;
                     }

                     this.tab++;
                     this.state = 1;
                     this.subIndex = 0;
                     this.subMode = 1;
                     MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24, 32});
                     break;
                  default:
                     break;
               }
               break;
            case 1:
               switch (action) {
                  // Moves to the previous attribute row, wrapping from 0 to 3.
                  case 2:
                  case 1048576:
                     if (this.subIndex == 0) {
                        this.subIndex = 3;
                        break;
                     }

                     if (this.subIndex > 0) {
                        this.subIndex--;
                     }
                     break;
                  // subMode is kept between 0 and 1. 4 moves toward the minus side and 32 toward
                  // the plus side.
                  case 4:
                  case 4194304:
                     if (this.subMode > 0) {
                        this.subMode--;
                     }
                     break;
                  case 32:
                  case 16777216:
                     if (this.subMode <= 0) {
                        this.subMode++;
                     }
                     break;
                  // Moves to the next attribute row, wrapping from 3 to 0.
                  case 64:
                  case 67108864:
                     if (this.subIndex == 3) {
                        this.subIndex = 0;
                        break;
                     }

                     this.subIndex++;
                     break;
                  case 256:
                  case 8388608:
                     // On the minus side a point is taken back only if that row has one, so no
                     // entry in points goes below 0.
                     if (this.subMode == 0) {
                        if (this.points[this.subIndex] > 0) {
                           this.points[this.subIndex]--;
                        }
                        break;
                     }

                     // On the plus side a point is added only while stat 18 is larger than the
                     // points already assigned. Example: stat 18 of 5 with 2 and 3 assigned gives
                     // 0 free, so nothing changes.
                     if (((RoleData) this.data).stat(18)
                        - this.points[0]
                        - this.points[1]
                        - this.points[2]
                        - this.points[3] > 0) {
                        this.points[this.subIndex]++;
                     }
                     break;
                  case 8192:
                     // Mode 1 moves on to tab 2 and state 2 with nothing to confirm.
                     if (this.menuMode == 1) {
                        this.tab++;
                        this.state++;
                        MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24, 40});
                        break;
                     }

                     // Pending points must be confirmed through DepotMenu first, and the state
                     // stays on tab 1 until they are.
                     if (this.totalPoints() != 0) {
                        DepotMenu.getInstance().confirmPoints();
                        break;
                     }

                     // With no points pending, it moves to the equipment grid with the first cell
                     // in focus.
                     this.state = 2;
                     this.tab = 2;
                     this.focusSlot = 0;
                     MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24, 40});
                     break;
                  default:
                     break;
               }
               break;
            case 2:
               switch (action) {
                  case 2:
                  case 1048576:
                     // Previous row, wrapping from the top row to the bottom: cell 1 becomes cell
                     // 10.
                     if (this.focusSlot / 3 == 0) {
                        this.focusSlot += 9;
                        break;
                     }

                     if (this.focusSlot / 3 > 0) {
                        this.focusSlot -= 3;
                     }
                     break;
                  case 4:
                  case 4194304:
                     // Previous column. From column 0 it wraps to column 2 of the same row, so
                     // cell 3 becomes cell 5. Cell 9 is already in column 0, so the extra test
                     // does not change the outcome.
                     if (this.focusSlot % 3 != 0 && this.focusSlot != 9) {
                        this.focusSlot--;
                        break;
                     }

                     this.focusSlot += 2;
                     break;
                  case 32:
                  case 16777216:
                     // Next column, wrapping from column 2 back to column 0 of the same row.
                     if (this.focusSlot % 3 == 2) {
                        this.focusSlot -= 2;
                        break;
                     }

                     this.focusSlot++;
                     break;
                  case 64:
                  case 67108864:
                     // Next row, wrapping from the bottom row (cells 9 to 11) to the top row: cell
                     // 10 becomes cell 1.
                     if (this.focusSlot >= 9) {
                        this.focusSlot -= 9;
                        break;
                     }

                     if (this.focusSlot / 3 <= 2) {
                        this.focusSlot += 3;
                     }
                     break;
                  // Returns to tab 0 and state 0.
                  case 8192:
                     this.state = 0;
                     this.tab = 0;
                     MainMIDlet.canvas.sendStateUpdate(new int[]{21, 24, 0});
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Draws the role screen for the current tab: a shared title row with the three tab names and
    * side markers, then the info, attribute or equipment layout. It reads previewActor, points,
    * tileSprite and slotIcons, so open must have run first.
    */
   public final void drawTop(GraphicsBase g) {
      MainCanvas.clearScreen(g);
      MainCanvas.drawTitleBox(g, this.margin, this.margin, 240 - this.margin * 2, MainMIDlet.fontHeight + 4, null);

      // Tab labels are centred at x 80, 120 and 160, from (k - 1) * 40 + 120. Only the current tab
      // gets the highlight image and the brighter colour.
      for (int k = 0; k < this.tabNames.length; k++) {
         int color;
         if (k == this.tab) {
            g.drawImage(ResManager.uiImages[31], (k - 1) * 40 + 120, this.margin, 17);
            color = 16187136;
         } else {
            color = 16774102;
         }

         MainMIDlet.drawOutlinedText(g, this.tabNames[k], (k - 1) * 40 + 120, this.margin + 4, 17, 0, color);
      }

      // The left marker is drawn on tabs 1 and 2, mirrored by the transform argument 2. The right
      // marker is drawn on tabs 0 and 1.
      if (this.tab != 0) {
         Image arrow = ResManager.uiImages[1];
         int arrowWidth = ResManager.uiImages[1].getWidth();
         int arrowHeight = ResManager.uiImages[1].getHeight();
         int x = 120 - MainMIDlet.charWidth - 40 - 10;
         int y = this.margin + 4;
         g.drawImageRegion(arrow, 0, 0, arrowWidth, arrowHeight, 2, x, (MainMIDlet.fontHeight >> 1) + y, 10);
      }

      if (this.tab != 2) {
         g.drawImage(ResManager.uiImages[1], MainMIDlet.charWidth + 170, this.margin + 4 + (MainMIDlet.fontHeight >> 1), 10);
      }

      switch (this.tab) {
         case 0: {
            MainCanvas.fillPanel(g, 108, 41, 134, 165, MainCanvas.PANEL_FILL, 2950917);
            MainCanvas.fillPanel(g, 3, MainMIDlet.fontHeight + 207 + 6, 236, 75 - MainMIDlet.fontHeight - 6, MainCanvas.PANEL_FILL, 2950917);
            MainCanvas.fillPanel(g, 3, 41, 100, 165, MainCanvas.PORTRAIT_FILL, 1839119);
            MainCanvas.drawBorder(g, 108, 41, 134, 165, "1111", ResManager.j164Images[8]);
            MainCanvas.drawBorder(g, 3, 207, 236, 75, "1111", ResManager.j164Images[8]);
            MainCanvas.fillPanel(g, 3, 207, 236, MainMIDlet.fontHeight + 6, MainCanvas.PANEL_FILL, 2950917);
            // The preview's frameTick goes up once per draw, so its animation speed follows the
            // frame rate.
            MainCanvas.drawPortraitFrame(g, 3, 41, 100, 165);
            this.previewActor.frameTick++;
            this.previewActor.draw(g, 53, 133);
            g.setLayer(13186054);
            g.drawString(
               new StringBuffer().append("\u52bf\u529b\u3010").append(GameConstants.factionNames[((RoleData) this.data).faction]).append("\u3011")
                  .toString(), 53, 143, 17);
            if (((RoleData) this.data).comment != null && !"".equals(((RoleData) this.data).comment)) {
               g.drawString(((RoleData) this.data).comment, 53, MainMIDlet.fontHeight + 143, 17);
            }

            // Stat labels are drawn in every mode. Only the values below change with menuMode.
            for (int k = 0; k < statLabels.length; k++) {
               MainMIDlet.drawOutlinedText(g, statLabels[k], statPositions[k][0] + 3, statPositions[k][1], 20, 0, 16187136);
            }

            MainMIDlet.drawOutlinedText(g, this.name, attrX + statPositions[0][0], statPositions[0][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, this.data.stat(0) + "", attrX + statPositions[1][0], statPositions[1][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g,
               ((RoleData) this.data).title.equals("") ? "\u65e0" : ((RoleData) this.data).title,
               attrX + statPositions[2][0], statPositions[2][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, GameConstants.jobNames[((RoleData) this.data).rank],
               attrX + statPositions[3][0], statPositions[3][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g,
               ((RoleData) this.data).summary.equals("") ? "\u65e0" : ((RoleData) this.data).summary,
               attrX + statPositions[4][0], statPositions[4][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g,
               ((RoleData) this.data).extra != null ? ((RoleData) this.data).extra : "\u65e0",
               attrX + statPositions[5][0], statPositions[5][1], 20, 0, 16774102);
            if (this.menuMode == 0) {
               // Experience as a whole percent. When nextExp is above 10,000,000 it is divided by
               // 100 first, so that exp * 100 cannot overflow an int. Example: 5,000,000 of
               // 20,000,000 gives 5,000,000 / 200,000 = 25. nextExp must not be 0 in mode 0.
               int percent = ((RoleData) this.data).nextExp > 10000000
                  ? ((RoleData) this.data).stat(1) / (((RoleData) this.data).nextExp / 100)
                  : ((RoleData) this.data).stat(1) * 100 / ((RoleData) this.data).nextExp;
               MainCanvas.fillPanel(g, this.measureKey + 11 + 20, 212, 100, 13, barColors, 16115306);

               // The bar is one image per percent, drawn 1 pixel apart from the bar's left edge.
               for (int k = 0; k < percent; k++) {
                  g.drawImage(ResManager.uiImages[40], this.measureKey + 13 + 20 + k, 214, 20);
               }

               MainMIDlet.drawOutlinedText(g,
                  ((RoleData) this.data).nextExp > 10000000
                     ? MainMIDlet.formatRatio(((RoleData) this.data).stat(1), ((RoleData) this.data).nextExp / 100) + "%"
                     : MainMIDlet.formatRatio(((RoleData) this.data).stat(1) * 100, ((RoleData) this.data).nextExp) + "%",
                  this.measureKey + 111 + 30, 212, 20, 0, 16774102);
               // stat 6 is shown alone when it is larger than stat 7, and as "stat6/stat7"
               // otherwise.
               if (this.data.stat(6) > this.data.stat(7)) {
                  MainMIDlet.drawOutlinedText(g, this.data.stat(6) + "",
                     this.measureKey + statPositions[7][0], statPositions[7][1], 20, 0, 16774102);
               } else {
                  MainMIDlet.drawOutlinedText(g, this.data.stat(6) + "/" + this.data.stat(7),
                     this.measureKey + statPositions[7][0], statPositions[7][1], 20, 0, 16774102);
               }

               MainMIDlet.drawOutlinedText(g, this.data.stat(8) + "",
                  this.measureKey + statPositions[8][0], statPositions[8][1], 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(9) + "",
                  this.measureKey + statPositions[9][0], statPositions[9][1], 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(10) + "",
                  this.measureKey + statPositions[10][0], statPositions[10][1], 20, 0, 16774102);
               break;
            }

            // In mode 1 the four combat values are masked.
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + statPositions[7][0], statPositions[7][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + statPositions[8][0], statPositions[8][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + statPositions[9][0], statPositions[9][1], 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + statPositions[10][0], statPositions[10][1], 20, 0, 16774102);
            break;
         }
         case 1:
            for (int k = 0; k < boxRects.length; k++) {
               MainCanvas.fillPanel(g, boxRects[k][0], boxRects[k][1], boxRects[k][2], boxRects[k][3], MainCanvas.PANEL_FILL, 2950917);
               MainCanvas.drawBorder(g, boxRects[k][0], boxRects[k][1], boxRects[k][2], boxRects[k][3], "1111", ResManager.j164Images[8]);
            }

            for (int k = 0; k < attrLabels.length; k++) {
               MainMIDlet.drawOutlinedText(g, attrLabels[k], labelPositions[k][0], labelPositions[k][1], 20, 0, 16187136);
            }

            // The hint for the selected row shows while editing. The general hint shows otherwise
            // in mode 0, and mode 1 shows none.
            if (this.menuMode == 0 && this.state == 1) {
               MainMIDlet.drawOutlinedText(g, this.hints[this.subIndex], this.scrollX + 0, 30, 20, 0, 16774102);
            } else if (this.menuMode == 0) {
               MainMIDlet.drawOutlinedText(g, this.hintText, this.scrollX + 0, 30, 20, 0, 16774102);
            }

            // The hint moves 2 pixels left per frame and starts again at x 240 once it passes
            // -100.
            if (this.scrollX > -100) {
               this.scrollX -= 2;
            } else {
               this.scrollX = 240;
            }

            for (int k = 0; k < 4; k++) {
               // The plus and minus tiles appear only while points are being edited in mode 0.
               if (this.menuMode == 0 && this.state == 1) {
                  // free is the same total the fire key checks, so the tiles always agree with
                  // what a press would do.
                  int free = ((RoleData) this.data).stat(18) - this.points[0] - this.points[1] - this.points[2] - this.points[3];
                  // The same row formula as the tap handling in handleKey10, so a tap lands on the
                  // row drawn here.
                  int y = MainMIDlet.fontHeight * (k + 3) + 41 + 3;
                  if (k == this.subIndex) {
                     // the selected side blinks
                     if (this.subMode == 0) {
                        // Plus tile 0 means a point can still be added, and 2 means none are left.
                        if (free > 0) {
                           this.tileSprite.paint(g, 0, 98, y);
                        } else {
                           this.tileSprite.paint(g, 2, 98, y);
                        }

                        // (counter >> 2) & 1 is on for four ticks and off for four, so the
                        // selected side blinks while the other side stays steady.
                        if ((MainMIDlet.counter >> 2 & 1) == 1) {
                           this.tileSprite.paint(g, this.points[k] != 0 ? 1 : 3, labelPositions[1][0] + (this.measureKey >> 1), y);
                        }
                     } else {
                        // Minus tile 1 means this row has a point to take back, and 3 means it has
                        // none.
                        this.tileSprite.paint(g, this.points[k] != 0 ? 1 : 3, labelPositions[1][0] + (this.measureKey >> 1), y);
                        if ((MainMIDlet.counter >> 2 & 1) == 1) {
                           if (free > 0) {
                              this.tileSprite.paint(g, 0, 98, y);
                           } else {
                              this.tileSprite.paint(g, 2, 98, y);
                           }
                        }
                     }
                  } else {
                     // Rows not being edited show both tiles steadily.
                     this.tileSprite.paint(g, this.points[k] != 0 ? 1 : 3, labelPositions[1][0] + (this.measureKey >> 1), y);
                     if (free > 0) {
                        this.tileSprite.paint(g, 0, 98, y);
                     } else {
                        this.tileSprite.paint(g, 2, 98, y);
                     }
                  }
               }

               // stat(k + 14) is the attribute for row k, shown with the pending points already
               // added.
               if (this.menuMode == 0) {
                  MainMIDlet.drawOutlinedText(g, (((RoleData) this.data).stat(k + 14) + this.points[k]) + "",
                     this.measureKey + 23, MainMIDlet.fontHeight * (k + 3) + 41, 20, 0, 16774102);
               } else {
                  MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 23, MainMIDlet.fontHeight * (k + 3) + 41, 20, 0, 16774102);
               }
            }

            if (this.menuMode == 0) {
               // Free points are stat 18 minus totalPoints, at the width of the free-points label
               // plus 23.
               MainMIDlet.drawOutlinedText(g, (((RoleData) this.data).stat(18) - this.totalPoints()) + "",
                  MainMIDlet.font.measureString("\u5269\u4f59:") + 23, labelPositions[0][1], 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(2) + "/" + this.data.stat(4),
                  this.measureKey + 115 - 10, 49, 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(3) + "/" + this.data.stat(5),
                  this.measureKey + 115 - 10, MainMIDlet.fontHeight + 49, 20, 0, 16774102);
               if (this.data.stat(6) > this.data.stat(7)) {
                  MainMIDlet.drawOutlinedText(g, this.data.stat(6) + "", this.measureKey + 115 - 9, 109,
                     20, 0, 16774102);
               } else {
                  MainMIDlet.drawOutlinedText(g, this.data.stat(6) + "/" + this.data.stat(7),
                     this.measureKey + 115 - 9, 109, 20, 0, 16774102);
               }

               MainMIDlet.drawOutlinedText(g, this.data.stat(8) + "", this.measureKey + 115 - 9,
                  MainMIDlet.fontHeight + 109, 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(9) + "", this.measureKey + 115 - 9,
                  (MainMIDlet.fontHeight << 1) + 109, 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, this.data.stat(10) + "", this.measureKey + 115 - 9,
                  MainMIDlet.fontHeight * 3 + 109, 20, 0, 16774102);
               // Stats 11 to 13 are shown through MainMIDlet.formatRatio with 100 as the divisor.
               MainMIDlet.drawOutlinedText(g, MainMIDlet.formatRatio(this.data.stat(11), 100), MainMIDlet.font.measureString("\u66b4") + 11, 208, 20, 0, 16774102);
               MainMIDlet.drawOutlinedText(g, MainMIDlet.formatRatio(this.data.stat(12), 100), MainMIDlet.font.measureString("\u95ea") + 11 + 118, 208, 20, 0,
                  16774102);
               MainMIDlet.drawOutlinedText(g, MainMIDlet.formatRatio(this.data.stat(13), 100), MainMIDlet.font.measureString("\u547d") + 11,
                  (MainMIDlet.fontHeight * 3 >> 1) + 208, 20, 0, 16774102);
               // Charm is drawn as a plain integer, and it is the one value that is not masked in
               // mode 1.
               MainMIDlet.drawOutlinedText(g, Integer.toString(((RoleData) this.data).charm), MainMIDlet.font.measureString("\u9b45") + 11 + 118,
                  (MainMIDlet.fontHeight * 3 >> 1) + 208, 20, 0, 16774102);
               break;
            }

            // The masked set for mode 1 replaces each value above with "***", except charm.
            MainMIDlet.drawOutlinedText(g, "***", MainMIDlet.font.measureString("\u5269\u4f59:") + 23, MainMIDlet.fontHeight + 41, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 10, 49, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 10, MainMIDlet.fontHeight + 49, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 9, 109, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 9, MainMIDlet.fontHeight + 109, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 9, (MainMIDlet.fontHeight << 1) + 109, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", this.measureKey + 115 - 9, MainMIDlet.fontHeight * 3 + 109, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", MainMIDlet.font.measureString("\u66b4") + 11, 208, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", MainMIDlet.font.measureString("\u95ea") + 11 + 118, 208, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, "***", MainMIDlet.font.measureString("\u547d") + 11, (MainMIDlet.fontHeight * 3 >> 1) + 208, 20, 0, 16774102);
            MainMIDlet.drawOutlinedText(g, Integer.toString(((RoleData) this.data).charm), MainMIDlet.font.measureString("\u9b45") + 11 + 118,
               (MainMIDlet.fontHeight * 3 >> 1) + 208, 20, 0, 16774102);
            break;
         case 2:
            for (int k = 0; k < this.slotRects.length; k++) {
               // The focused cell uses corner images 10 to 13, and the others use 14 to 17.
               if (k == this.focusSlot) {
                  g.drawImage(ResManager.uiImages[12], this.slotRects[k][0], this.slotRects[k][1], 20);
                  g.drawImage(ResManager.uiImages[13], this.slotRects[k][0] + 55, this.slotRects[k][1], 24);
                  g.drawImage(ResManager.uiImages[10], this.slotRects[k][0], this.slotRects[k][1] + 55, 36);
                  g.drawImage(ResManager.uiImages[11], this.slotRects[k][0] + 55, this.slotRects[k][1] + 55, 40);
               } else {
                  g.drawImage(ResManager.uiImages[16], this.slotRects[k][0], this.slotRects[k][1], 20);
                  g.drawImage(ResManager.uiImages[17], this.slotRects[k][0] + 55, this.slotRects[k][1], 24);
                  g.drawImage(ResManager.uiImages[14], this.slotRects[k][0], this.slotRects[k][1] + 55, 36);
                  g.drawImage(ResManager.uiImages[15], this.slotRects[k][0] + 55, this.slotRects[k][1] + 55, 40);
               }

               // Cell 9 shows a face image while propStateA is not -1, and otherwise a
               // placeholder.
               if (k == 9) {
                  if (((RoleData) this.data).propStateA != -1) {
                     g.drawImage(ResManager.faceImages[3], this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 5, 33);
                  } else if (this.slotIcons[k] == null) {
                     this.slotIcons[k] = this.buildSlotIcon(k);
                  } else {
                     this.slotIcons[k].draw(g, this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 5, 33);
                  }
               } else if (k == 11) {
                  if (((RoleData) this.data).propStateB != -1) {
                     g.drawImage(ResManager.faceImages[1], this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 5, 33);
                  } else if (this.slotIcons[k] == null) {
                     this.slotIcons[k] = this.buildSlotIcon(k);
                  } else {
                     this.slotIcons[k].draw(g, this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 5, 33);
                  }
               } else {
                  // Cells other than 9 and 11 show the equipment at the position slotIndexes
                  // gives, drawn 5 pixels higher than the prop icons.
                  Equipment equipment = ((RoleData) this.data).equipAt(slotIndexes[k]);
                  if (equipment != null) {
                     equipment.draw(g, this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 10);
                  } else if (this.slotIcons[k] == null) {
                     this.slotIcons[k] = this.buildSlotIcon(k);
                  } else {
                     this.slotIcons[k].draw(g, this.slotRects[k][0] + 27, this.slotRects[k][1] + 55 - 10, 33);
                  }
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Applies one server reply by switching on group, then subtype. Many branches read the stream
    * in a fixed order and change data, the player's data, the session fields or other screens. Any
    * Throwable, checked ones included, is rethrown unchanged through sneakyThrow, even though the
    * method declares no exceptions.
    */
   @Override
   public final void readPacket(Packet2 packet) {
      try {
         MainCanvas canvas = MainMIDlet.canvas;
         Packet message = (Packet) packet;
         byte module = message.group;
         byte command = message.subtype;
         DataInputStream in = message.payload.input;
         switch (module) {
            case 2:
               switch (command) {
                  // Both signs of 54 carry the same effect list. The effects are applied only when
                  // the list read is not null.
                  case -54:
                  case 54:
                     ((RoleData) this.data).effects = ResManager.readEffects(in);
                     if (((RoleData) this.data).effects != null) {
                        ResManager.applyEffects(((RoleData) this.data).effects);
                     }
                     break;
                  case -53: {
                     // While page 1 is open with tabIndex 1, the packet is queued on pendingEvents
                     // unread, so it can be handled later.
                     if (canvas.pages[1] != null && canvas.tabIndex == 1) {
                        MainCanvas.pendingEvents.addElement(packet);
                        break;
                     }

                     int first = in.readInt();
                     int second = in.readInt();
                     int third = in.readInt();
                     int fourth = in.readInt();
                     String notice = in.readUTF();
                     new StringBuffer().append("\u7eed\u8d39\u63d0\u793a:").append(notice).toString();
                     // An empty notice shows nothing. Otherwise both dialog buttons send back
                     // group 2 subtype 53 with the values in the order first, second, fourth,
                     // third, then 0 for the left button or 1 for the right.
                     if (!notice.equals("")) {
                        TaskWidget dialog = new TaskWidget(notice);
                        dialog.setLeftCommand(4, Screen.buildCommand(false, 2, 53,
                           new Object[]{new Integer(first), new Integer(second),
                              new Integer(fourth), new Integer(third), new Integer(0)}));
                        dialog.setRightCommand(25, Screen.buildCommand(false, 2, 53,
                           new Object[]{new Integer(first), new Integer(second),
                              new Integer(fourth), new Integer(third), new Integer(1)}));
                        dialog.put("listener", this);
                        MainCanvas.showDialog(dialog);
                     }
                     break;
                  }
                  case 4: {
                     // The stream constructor reads a full record into a throwaway screen. Its
                     // role, names and session fields are then moved into this one.
                     EquipScreen loaded = new EquipScreen(in);
                     this.data = (RoleData) loaded.data;
                     this.id = loaded.id;
                     this.name = loaded.name;
                     this.sessionName = loaded.sessionName;
                     this.sessionId = loaded.sessionId;
                     this.sessionSeq = loaded.sessionSeq;
                     this.sessionTag = loaded.sessionTag;
                     this.sessionA = loaded.sessionA;
                     this.sessionB = loaded.sessionB;
                     // The actor is updated in place with copyFrom, not replaced, so anything
                     // holding this actor keeps a live reference.
                     this.actor.copyFrom(loaded.actor);
                     Screen.close("rProp");
                     break;
                  }
                  // Only sections 1 and 2 of the player's data are refreshed.
                  case 6:
                     ((RoleData) canvas.player.data).readSection(in, (byte) 1);
                     ((RoleData) canvas.player.data).readSection(in, (byte) 2);
                     break;
                  // The amount is signed: a positive value is reported as money gained, and a
                  // negative one as money lost, shown without its sign.
                  case 7: {
                     int amount = in.readInt();
                     this.data.inventory.addMoney(amount);
                     canvas.postMessage(1, 6, null,
                        amount > 0
                           ? new StringBuffer().append("\u5f97\u5230\u91d1\u94b1:").append(amount).toString()
                           : new StringBuffer().append("\u5931\u53bb\u91d1\u94b1:").append(-amount).toString());
                     break;
                  }
                  // The level-up block is parsed into the player screen, not this one, and its
                  // message is posted.
                  case 8:
                     MainMIDlet.canvas.postMessage(1, 6, null, canvas.player.parseLevelUp(in));
                     break;
                  // Two ints are skipped. Key 100 carries the scroll step as text, and a string
                  // that is not a number fails through the outer handler.
                  case 12: {
                     in.readInt();
                     in.readInt();
                     switch (in.readInt()) {
                        case 100:
                           RoomScene.setScrollStep(Integer.valueOf(in.readUTF()).intValue());
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  case 16:
                     // Only events for this screen's sessionName are used. Otherwise the rest of
                     // the payload is left unread.
                     if (in.readUTF().equals(this.sessionName)) {
                        String key = in.readUTF();
                        // The entity key must be on page 0. The event goes to that entity's
                        // secondaryListener with two int arguments. One int before them is
                        // skipped.
                        TaskQueue script = ((ItemMenu) canvas.pages[0].entities.get(key)).secondaryListener;
                        String event = in.readUTF();
                        Vector args = new Vector();
                        in.readInt();
                        args.addElement(new Integer(in.readInt()));
                        args.addElement(new Integer(in.readInt()));
                        script.dispatchEvent(event, args);
                     }
                     break;
                  // Section 0 is read into this role first, and the level-up block after it into
                  // the player, matching the stream order.
                  case 18: {
                     ((RoleData) this.data).readSection(in, (byte) 0);
                     canvas.player.parseLevelUp(in);
                     this.id = ((RoleData) this.data).id;
                     this.name = ((RoleData) this.data).name;
                     break;
                  }
                  // Stores the map name and coordinates in the session fields without moving the
                  // actor.
                  case 41: {
                     String mapName = in.readUTF();
                     int x = in.readInt();
                     int y = in.readInt();
                     this.sessionName = mapName;
                     this.sessionId = x;
                     this.sessionSeq = y;
                     break;
                  }
                  case 47: {
                     in.readInt();
                     String mapName = in.readUTF();
                     int x = in.readInt();
                     int y = in.readInt();
                     // All open screens are hidden first. On the same map the player's actor moves
                     // at once and findClosed is called for the new point. On another map only the
                     // player's session fields change.
                     Screen.hideAll();
                     if (mapName.equals(this.sessionName)) {
                        canvas.player.actor.setPosition(x, y);
                        canvas.player.sessionId = x;
                        canvas.player.sessionSeq = y;
                        canvas.pages[0].map.findClosed(x, y);
                        break;
                     }

                     canvas.player.sessionName = mapName;
                     canvas.player.sessionId = x;
                     canvas.player.sessionSeq = y;
                     break;
                  }
                  // An empty text shows nothing.
                  case 53: {
                     String text = in.readUTF();
                     if (!text.equals("")) {
                        canvas.showMessage(text);
                     }
                     break;
                  }
                  // Refreshes sections 0 and 3 of the player's data.
                  case 55:
                     ((RoleData) canvas.player.data).readSection(in, (byte) 0);
                     ((RoleData) canvas.player.data).readSection(in, (byte) 3);
                     break;
                  default:
                     break;
               }
               break;
            case 4:
               switch (command) {
                  // Both subtypes add equipment: a bound flag, the Equipment record, then count
                  // and time limit, in that order.
                  case 1:
                  case 13: {
                     boolean bound = in.readInt() == 1;
                     Sprite item = new Equipment(in);
                     int count = in.readInt();
                     int limit = in.readInt();
                     this.data.inventory.addItem(item, count, bound, limit);
                     canvas.postMessage(1, 6, null,
                        new StringBuffer("\u5f97\u5230").append(item.name).append(count).append("\u4e2a").toString());
                     break;
                  }
                  // Removes equipment by name, kind 0, at the given time limit. Nothing happens
                  // when the slot is missing or the count is 0.
                  case 2: {
                     boolean bound = in.readInt() == 1;
                     String itemName = in.readUTF();
                     int count = in.readInt();
                     int limit = in.readInt();
                     ItemSlot2 slot = ((RoleData) this.data).inventory.findByName(itemName, 0, limit);
                     new StringBuffer().append("EQUIPMENT_THROW_AWAY==").append(slot).append(",equName:")
                        .append(itemName).append(",").append(limit).toString();
                     if (slot != null && count != 0) {
                        this.data.inventory.addItem(slot.getItem(), -count, bound, slot.timeLimitId);
                        canvas.postMessage(1, 6, null,
                           new StringBuffer("\u5931\u53bb").append(slot.getItem().name).append(count).append("\u4e2a").toString());
                     }
                     break;
                  }
                  // The reply to equipItem: the slot and position come from the request's args,
                  // not from the stream.
                  case 3: {
                     ItemSlot2 slot = (ItemSlot2) message.args[0];
                     RoleData role = (RoleData) this.data;
                     Equipment equipment = (Equipment) slot.getItem();
                     int position = (Integer) message.args[1];
                     boolean bound = slot.bound;
                     int limit = slot.timeLimitId;
                     // Positions 9 and 10 are stored one index lower in equipments. Example:
                     // position 10 fills equipments[9]. All other positions use their own index.
                     // One copy of the item leaves the inventory.
                     switch (position) {
                        case 9:
                        case 10:
                           role.equipments[position - 1] = equipment;
                           role.equipments[position - 1].timeLimit = limit;
                           role.inventory.addItem(equipment, -1, bound, limit);
                           break;
                        default:
                           role.equipments[position] = equipment;
                           role.equipments[position].timeLimit = limit;
                           role.inventory.addItem(equipment, -1, bound, limit);
                           break;
                     }

                     ((RoleData) this.data).readSection(in, (byte) 1);
                     ((RoleData) this.data).readSection(in, (byte) 2);
                     // A pending DepotMenu action ends here: the rProp screen closes and pending
                     // is cleared.
                     if (DepotMenu.pending != null) {
                        Screen.close("rProp");
                        DepotMenu.pending = null;
                     }
                     break;
                  }
                  // The reply to sendEquip: position and time limit come from the stream after one
                  // skipped int. Positions 9 and 10 are cleared one index lower, and the removed
                  // piece goes back into the inventory as bound.
                  case 4: {
                     in.readInt();
                     int position = in.readInt();
                     int limit = in.readInt();
                     RoleData role = (RoleData) this.data;
                     switch (position) {
                        case 9:
                        case 10:
                           if (role.equipAt(position) != null) {
                              role.inventory.addItem(role.equipAt(position), 1, true, limit);
                              role.equipments[position - 1] = null;
                           }
                           break;
                        default:
                           if (role.equipAt(position) != null) {
                              role.inventory.addItem(role.equipAt(position), 1, true, limit);
                              role.equipments[position] = null;
                           }
                           break;
                     }

                     ((RoleData) this.data).readSection(in, (byte) 1);
                     ((RoleData) this.data).readSection(in, (byte) 2);
                     // When the request asked to keep going, the player's selected slot is
                     // equipped into the freed position, so a swap takes two round trips.
                     if (message.args != null && (Boolean) message.args[0]) {
                        this.equipItem(canvas.player.selectedSlot(), position);
                        break;
                     }

                     if (DepotMenu.pending != null) {
                        DepotMenu.pending = null;
                     }
                     break;
                  }
                  case 11: {
                     ItemSlot2 first = (ItemSlot2) message.args[0];
                     ItemSlot2 second = (ItemSlot2) message.args[1];
                     ((RoleData) canvas.player.data).inventory.addItem(first.getItem(), -1, first.bound, first.timeLimitId);
                     ((RoleData) canvas.player.data).inventory.addItem(second.getItem(), -1, second.bound, second.timeLimitId);
                     ((RoleData) canvas.player.data).inventory.addItem(new Equipment(in), 1, in.readInt() == 1, in.readInt());
                     // The open item list is rebuilt so that it shows the changed inventory.
                     this.openList(this.listMode);
                     break;
                  }
                  // Like subtype 2, but the item is found by id, not by name.
                  case 14: {
                     boolean bound = in.readInt() == 1;
                     int itemId = in.readInt();
                     int count = in.readInt();
                     int limit = in.readInt();
                     ItemSlot2 slot = ((RoleData) this.data).inventory.findSlot(itemId, 0, limit);
                     new StringBuffer().append("EQUIPMENT_THROW_AWAY_BY_ID==").append(slot).append(",ID:")
                        .append(itemId).append(",").append(limit).toString();
                     if (slot != null && count != 0) {
                        this.data.inventory.addItem(slot.getItem(), -count, bound, slot.timeLimitId);
                        canvas.postMessage(1, 6, null,
                           new StringBuffer("\u5931\u53bb").append(slot.getItem().name).append(count).append("\u4e2a").toString());
                     }
                     break;
                  }
                  case 15: {
                     Equipment equipment = new Equipment(in);
                     canvas.showMessage("\u88c5\u5907\uff1a" + equipment.describe());
                     break;
                  }
                  case 16: {
                     int count = in.readInt();
                     // A negative count is rejected as an IOException before any arrays are sized.
                     if (count < 0) {
                        throw new IOException("invalid count " + count);
                     }

                     Vector entries = new Vector();
                     for (int k = 0; k < count; k++) {
                        String[] entry = new String[4];
                        entry[0] = in.readUTF();
                        entry[1] = in.readUTF();
                        entry[2] = in.readUTF();
                        entry[3] = in.readUTF();
                        entries.addElement(entry);
                     }

                     // The four strings of each entry go into names, descs and both halves of
                     // pairs at the same index.
                     int size = entries.size();
                     this.names = new String[size];
                     this.descs = new String[size];
                     this.pairs = new String[size][2];

                     for (int k = 0; k < size; k++) {
                        String[] entry = (String[]) entries.elementAt(k);
                        this.names[k] = entry[0];
                        this.descs[k] = entry[1];
                        this.pairs[k][0] = entry[2];
                        this.pairs[k][1] = entry[3];
                     }

                     // The choice list is rebuilt on every reply, even when it has no entries.
                     this.choiceMenu = new ScrollList(this.names);
                     // This reads descs[0], so it is skipped for a reply with zero entries.
                     if (size > 0) {
                        this.choiceMenu.setScrollBar(new RichText(this.descs[0], MainMIDlet.font, 222, ScrollList.panelHeight));
                     }
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 5:
               switch (command) {
                  // A new prop is stored as unbound with its time limit. The item list is
                  // reloaded, and the gain is both posted and shown through DepotMenu.
                  case 1: {
                     Sprite item = new Prop(in);
                     int count = in.readInt();
                     int limit = in.readInt();
                     this.data.inventory.addItem(item, count, false, limit);
                     new StringBuffer().append("\u83b7\u5f97\u9053\u5177:").append(item.name).append(",")
                        .append(count).append(",").append(limit).toString();
                     this.reloadItems(this.data.inventory);
                     String text = new StringBuffer("\u5f97\u5230").append(item.name).append(count)
                        .append("\u4e2a").toString();
                     canvas.postMessage(1, 6, null, text);
                     DepotMenu.getInstance().showNotice(text);
                     break;
                  }
                  // Prop removal by name, kind 1. The second lookup uses the found slot's own name
                  // and time limit, so only an item still present is reduced.
                  case 2: {
                     String propName = in.readUTF();
                     int count = in.readInt();
                     int limit = in.readInt();
                     new StringBuffer().append("\u5931\u53bb\u9053\u5177:propTimeLimit==").append(propName)
                        .append(",").append(limit).append(",").append(count).toString();
                     ItemSlot2 slot = ((RoleData) this.data).inventory.findByName(propName, 1, limit);
                     // find may return null, and then nothing is removed.
                     if (slot != null && this.data.inventory.findByName(slot.getItem().name, 1, slot.timeLimitId) != null && count != 0) {
                        this.data.inventory.addItem(slot.getItem(), -count, false, slot.timeLimitId);
                        this.reloadItems(this.data.inventory);
                        String text = new StringBuffer("\u5931\u53bb").append(slot.getItem().name).append("  ")
                           .append(count).append("\u4e2a").toString();
                        canvas.postMessage(1, 6, null, text);
                        DepotMenu.getInstance().showNotice(text);
                     }
                     break;
                  }
                  // The reply to a plain useItem, which undoes the loadCount increment made when
                  // the request was sent.
                  case 3: {
                     RoomScene.loadCount--;
                     Prop prop = new Prop(in);
                     int count = in.readInt();
                     int limit = in.readInt();
                     prop.timeLimit = limit;
                     ItemSlot2 slot = new ItemSlot2(prop, count, false, limit);
                     // A timed prop fills the worn slot for its type: type 1 goes into props[0]
                     // and type 2 into props[1]. Other types are not stored. An untimed prop is
                     // taken out of the inventory instead.
                     if (limit > 0) {
                        Prop worn = prop.copy();
                        switch (worn.type) {
                           case 1:
                              ((RoleData) this.data).props[0] = worn;
                              ((RoleData) this.data).props[0].timeLimit = limit;
                              break;
                           case 2:
                              ((RoleData) this.data).props[1] = worn;
                              ((RoleData) this.data).props[1].timeLimit = limit;
                              break;
                           default:
                              break;
                        }
                     } else {
                        ((RoleData) this.data).inventory.addItem(prop, -count, false, slot.timeLimitId);
                        // When no copy of the prop is left, the list is rebuilt so the used entry
                        // disappears.
                        if (((RoleData) this.data).inventory.findSlot(prop.id, 1, prop.timeLimit) == null) {
                           this.openList(this.listMode);
                        }
                     }

                     StringBuffer buffer = new StringBuffer();
                     // The level-up block that follows is read only when count is not 0, so the
                     // server's payload must match that rule.
                     if (count != 0) {
                        buffer.append("\u5931\u53bb\u9053\u5177").append(prop.name).append(count)
                           .append("\u4e2a");
                        String text = buffer.append(canvas.player.parseLevelUp(in)).toString();
                        if (!text.equals("")) {
                           MainMIDlet.canvas.postMessage(1, 6, null, text);
                        }

                        DepotMenu.getInstance().showNotice(text);
                     }
                     break;
                  }
                  case 11: {
                     Prop prop = new Prop(in);
                     canvas.showMessage("\u9053\u5177\uff1a" + prop.describe());
                     break;
                  }
                  // The reply to sendItemUse. It uses only the request's args and reads nothing
                  // from the stream.
                  case 13:
                     if (message.args != null) {
                        if (((Integer) message.args[0]).intValue() == 14) {
                           ((RoleData) canvas.player.data).propStateA = -1;
                        } else if (((Integer) message.args[0]).intValue() == 15) {
                           ((RoleData) canvas.player.data).propStateB = -1;
                        }

                        Prop prop = (Prop) message.args[1];
                        new StringBuffer().append("\u5378\u4e0b\u9053\u5177\u8fd4\u56de:").append(prop.id)
                           .toString();
                        ((RoleData) this.data).inventory.addItem(prop, 1, false, prop.timeLimit);
                     }
                     break;
                  // The reply to a timed useItem. The stream gives the position, 14 or 15, and the
                  // slot comes from args[0] as a copy.
                  case 14: {
                     int position = in.readInt();
                     new StringBuffer().append("PROP_LOAD====").append(position).toString();
                     ItemSlot2 slot = ((ItemSlot2) message.args[0]).copy();
                     Prop prop = ((Prop) slot.getItem()).copy();
                     int limit = slot.timeLimitId;
                     RoleData role = (RoleData) this.data;
                     if (position == 14) {
                        int current = role.propStateA;
                        new StringBuffer().append("\u5f53\u524d\u8eab\u4e0a\u662f\u5426\u6709:")
                           .append(role.propStateA).toString();
                        // With nothing worn, the prop leaves the inventory and propStateA becomes
                        // 0. With something worn, the new prop replaces props[0] and the old one
                        // is not put back into the inventory here.
                        if (current == -1) {
                           role.inventory.addItem(prop, -1, false, limit);
                           new StringBuffer()
                              .append("\u5f53\u524d\u8eab\u4e0a\u6ca1\u6709\u6dfb\u52a0\u5230\u8eab\u4e0a:")
                              .append(prop.name).append(",").append(limit).append(",").append(prop.timeLimit)
                              .toString();
                           role.props[0] = prop;
                           role.propStateA = 0;
                        } else {
                           role.inventory.addItem(prop, -1, false, limit);
                           new StringBuffer().append("<---\u8981\u7a7f\u4e0a\u7684\u7269\u54c1:")
                              .append(prop.name).append(",").append(prop.timeLimit).append(",").append(limit)
                              .toString();
                           Prop old = role.props[0];
                           new StringBuffer()
                              .append("<====\u5378\u4e0b\u7684\u6dfb\u52a0\u5230\u5305\u88f9:")
                              .append(old.name).append(old.timeLimit).append(",").toString();
                           role.props[0] = prop;
                           new StringBuffer().append("<------------\u8eab\u4e0a\u7684\u662f :")
                              .append(role.props[0].name).append(",").append(role.props[0].timeLimit).toString();
                        }
                     } else if (position == 15) {
                        // Position 15 works the same way on props[1] and propStateB.
                        if (role.propStateB == -1) {
                           role.inventory.addItem(prop, -1, false, limit);
                           role.props[1] = prop;
                           role.propStateB = 0;
                        } else {
                           role.inventory.addItem(prop, -1, false, limit);
                           role.props[1] = prop;
                        }
                     }

                     // Any other position changes nothing, but the item list is still reloaded.
                     this.reloadItems(this.data.inventory);
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 6:
               switch (command) {
                  // Skills are added with time limit 0 and unbound, and the count comes from the
                  // stream.
                  case 1: {
                     Sprite skill = new Skill(in);
                     int count = in.readInt();
                     this.data.inventory.addItem(skill, count, false, 0);
                     canvas.postMessage(1, 6, null,
                        new StringBuffer("\u5f97\u5230").append(skill.name).append(count).append("\u4e2a").toString());
                     break;
                  }
                  case 2: {
                     // The skill name is read before the count, matching the stream order. Nothing
                     // happens for an unknown name or a zero count.
                     ItemSlot2 slot = ((RoleData) this.data).inventory.findByName(in.readUTF(), 2, 0);
                     int count = in.readInt();
                     if (slot != null && count != 0) {
                        this.data.inventory.addItem(slot.getItem(), -count, false, 0);
                        this.reloadItems(this.data.inventory);
                        canvas.postMessage(1, 6, null,
                           new StringBuffer("\u5931\u53bb").append(slot.getItem().name).append(count).append("\u4e2a").toString());
                     }
                     break;
                  }
                  case 4:
                     ((RoleData) this.data).readSection(in, (byte) 1);
                     ((RoleData) this.data).readSection(in, (byte) 2);
                     break;
                  // Removes the skill with the id read from the stream from the player's data.
                  case 6:
                     ((RoleData) canvas.player.data).removeSkill(((RoleData) canvas.player.data).findSkill(in.readInt()));
                     break;
                  case 11: {
                     Skill skill = new Skill(in);
                     canvas.showMessage("\u6280\u80fd:" + skill.describe());
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 7:
               switch (message.subtype) {
                  // The count is followed by that many location strings, one per line. An empty
                  // list shows a different message.
                  case 2: {
                     StringBuffer buffer = new StringBuffer("");
                     int count = in.readInt();
                     while (--count >= 0) {
                        buffer.append(in.readUTF()).append("\n");
                     }

                     if (buffer.toString() != null && !buffer.toString().equals("")) {
                        canvas.showMessage("\u6b64\u602a\u7269\u51fa\u73b0\u5728:" + buffer.toString());
                        break;
                     }

                     canvas.showMessage("\u6b64\u602a\u7269\u4e0d\u5728\u4efb\u4f55\u5730\u56fe\u4e0a\u968f\u673a\u51fa\u73b0");
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 9:
               switch (command) {
                  // A new task read from the stream is added and announced with its title in
                  // colour.
                  case 1: {
                     Task task = new Task(in, false);
                     ((RoleData) this.data).addTask(task);
                     canvas.postMessage(1, 6, null,
                        new StringBuffer("\u65b0\u4efb\u52a1 ").append(RichText.colorStart[3]).append("ff0000")
                           .append(task.title).append(RichText.colorEnd[3]).append(" \u5df2\u83b7\u5f97").toString());
                     break;
                  }
                  // The task must already be on the role. Status 3 announces it and removes it.
                  // Status 0 removes it and refreshes the task list. Any other status is only
                  // stored.
                  case 2: {
                     int taskId = in.readInt();
                     int status = in.readInt();
                     Task task = ((RoleData) this.data).taskById(taskId);
                     task.setStatus(status);
                     if (status == 3) {
                        canvas.showMessage(new StringBuffer().append("\u4efb\u52a1 ").append(RichText.colorStart[3]).append("ff0000")
                           .append(task.title).append(RichText.colorEnd[3]).append(" \u5df2\u5b8c\u6210").toString());
                        ((RoleData) this.data).removeTask(task);
                        break;
                     }

                     if (status == 0) {
                        ((RoleData) this.data).removeTask(task);
                        this.refreshTasks();
                     }
                     break;
                  }
                  // Builds an accept dialog for a task offer whose buttons send the commands
                  // "tYes" and "tNo". It carries the task level and the two values that
                  // sendPlayerAction put into args.
                  case 3: {
                     Task task = new Task(in, false);
                     task.buildText();
                     TaskWidget dialog = new TaskWidget(task.title, task.description.toString());
                     dialog.setLeftCommand(4, "tYes");
                     dialog.setRightCommand(25, "tNo");
                     dialog.setProp("grade", new int[]{task.level});
                     dialog.setProp("sptAct", (ScriptAction) message.args[0]);
                     dialog.put((Object) "title", (Object) task.title);
                     dialog.put("state", (Integer) message.args[1]);
                     MainCanvas.showDialog(dialog);
                     break;
                  }
                  case 4: {
                     // The detailed task, read with the flag true, becomes selectedTask.
                     this.selectedTask = new Task(in, true);
                     // When the taskShow screen is open, the stored task takes the new rewards,
                     // and only rewards of kind 0, 1 or 2 go to DepotMenu's list. Otherwise the
                     // taskInfo screen opens.
                     if (Screen.isOpen("taskShow")) {
                        ((RoleData) this.data).taskById(this.selectedTask.taskId).rewards = this.selectedTask.rewards;
                        DepotMenu.getInstance().rewards.removeAllElements();

                        for (int k = 0; k < this.selectedTask.rewards.length; k++) {
                           if (this.selectedTask.rewards[k].kind == 1
                              || this.selectedTask.rewards[k].kind == 2
                              || this.selectedTask.rewards[k].kind == 0) {
                              DepotMenu.getInstance().rewards.addElement(this.selectedTask.rewards[k]);
                           }
                        }

                        DepotMenu.getInstance().openPanel(256);
                        break;
                     }

                     Screen.open("taskInfo");
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 14:
               switch (command) {
                  // Both subtypes are the replies to sendDialog and sendNotice and show the same
                  // message.
                  case 1:
                  case 5:
                     canvas.showMessage("\u6dfb\u52a0\u6210\u529f");
                     break;
                  default:
                     break;
               }
               break;
            case 15:
               switch (command) {
                  // Gold is signed like money: the message shows the size of the change, with the
                  // wording picked by its sign.
                  case 4: {
                     int amount = in.readInt();
                     ((RoleData) this.data).gold += amount;
                     canvas.postMessage(1, 6, null,
                        new StringBuffer(amount > 0 ? "\u5f97\u5230" : "\u5931\u53bb").append(GameConstants.itemKindNames[5])
                           .append(amount <= 0 ? -amount : amount).append("\u4e2a").toString());
                     break;
                  }
                  default:
                     break;
               }
               break;
            case 29:
               switch (message.subtype) {
                  case 6: {
                     // Only the detail of the record is shown, as an error.
                     Deadline info = new Deadline(in);
                     new StringBuffer("\u9635\u6cd5:").append(info.title).append("\n").append(info.detail);
                     canvas.showError(info.detail);
                     break;
                  }
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      } catch (Throwable thrown) {
         // sneakyThrow always throws, and the throw keyword here only satisfies the compiler.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Sends the text as group 14 subtype 1. The group 14 branch shows the same message for subtypes
    * 1 and 5.
    */
   public final void sendDialog(String text) {
      try {
         MainCanvas canvas = MainMIDlet.canvas;
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeUTF(text);
         Packet message = new Packet((byte) 14, (byte) 1, canvas.player.id, writer);
         message.ready = false;
         message.handler = this;
         canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   /**
    * Finds the named task, builds a choice list from its rewards flagged extra 1, then sends the
    * task action. An empty task list or null rewards makes an exception that the catch swallows,
    * and then no packet is sent.
    */
   public final void submitTask(String taskName, int action) {
      try {
         // refreshTasks resets the cursor and paging and, when the list is empty, shows the help
         // message.
         this.refreshTasks();
         int size = this.tasks.size();
         int index = 0;

         while (true) {
            if (index >= size) {
               // A name that is not found falls back to index 0, so the first task's rewards are
               // used.
               index = 0;
               break;
            }

            if (((Task) this.tasks.elementAt(index)).title.equals(taskName)) {
               break;
            }

            index++;
         }

         Task task = (Task) this.tasks.elementAt(index);
         int length = task.rewards.length;
         Vector rewardNames = new Vector();
         Vector rewardCounts = new Vector();
         Vector rewardItems = new Vector();
         if (task.rewards != null) {
            for (int k = 0; k < length; k++) {
               // Only rewards with extra equal to 1 are offered for choice. Each keeps its label,
               // amount and item at the same index across the three vectors.
               if (task.rewards[k].extra == 1) {
                  rewardNames.addElement(task.rewards[k].label);
                  rewardCounts.addElement(Integer.toString(task.rewards[k].amount));
                  rewardItems.addElement(task.rewards[k].item);
               }
            }

            if (rewardNames.size() > 0) {
               String[] labels = new String[rewardNames.size()];
               int[] counts = new int[rewardNames.size()];
               ItemSlot2[] slots = new ItemSlot2[rewardNames.size()];

               for (int k = 0; k < labels.length; k++) {
                  labels[k] = (String) rewardNames.elementAt(k);
                  // Counts are kept as strings in the vector and parsed back here. Each becomes a
                  // new unbound ItemSlot2 with time limit 0.
                  counts[k] = Integer.parseInt((String) rewardCounts.elementAt(k));
                  slots[k] = new ItemSlot2((Sprite) rewardItems.elementAt(k), counts[k], false, 0);
               }

               this.listMenu = new ScrollList(labels);
               // KeyActionHandler gets this screen and the three arrays and handles the choice.
               // The list is left unchanged when no reward is flagged.
               this.listMenu.setListener(new KeyActionHandler(this, slots, labels, counts));
            }

            // The action is sent whether or not a choice list was built.
            this.sendTaskAction(taskName, action);
         }
      } catch (Exception e) {
      }
   }

   public final Equipment getCard(int index) {
      return ((RoleData) this.data).equipAt(index);
   }

   /**
    * Draws the skill panel: the selected skill's large image and icon on top, and below them up to
    * eight names in two columns, four rows per page. Bound shortcuts get a prefix label, and
    * skills with a nonzero cooldown are drawn in another colour.
    */
   public final void drawSkillPanel(GraphicsBase g) {
      MainCanvas.drawTitle(g, "\u6280\u80fd\u680f");
      MainCanvas.drawFrame(g, 5, 25, 232, 140);
      MainCanvas.drawFrame(g, 5, 167, 232, MainCanvas.scrollAreaH);
      MainCanvas.drawInset(g, 5, 25, 116, 140);
      MainCanvas.fillPanel(g, 5, 25, 116, 140, MainCanvas.PORTRAIT_FILL, -1);
      MainCanvas.drawPortraitFrame(g, 5, 25, 116, 140);
      MainCanvas.drawInset(g, 123, 25, 116, 140);
      MainCanvas.fillPanel(g, 123, 25, 116, 140, MainCanvas.PANEL_FILL, -1);
      MainCanvas.drawInset(g, 5, 167, 232, MainCanvas.scrollAreaH);
      if (this.skills != null && this.skills.size() != 0) {
         this.getSelectedSkill().drawScaled(g, 136, 37, 91, 115);
         this.getSelectedSkill().drawIcon(g, 63, 105);
         // The cursor mark goes in the left or right column by the cursor's parity. Its row is
         // (cursor - pageOffset * 2) / 2 within the page.
         ItemMenu.drawCursor(g, this.cursor % 2 == 0 ? 6 : 124, MainMIDlet.fontHeight * ((this.cursor - (this.pageOffset << 1)) / 2) + 167 + 2);

         for (int i = 0; i < 8; i++) {
            // The page starts at skill pageOffset * 2, and the last page can have fewer than eight
            // names.
            if ((this.pageOffset << 1) + i < this.skills.size()) {
               Skill skill = (Skill) this.skills.elementAt((this.pageOffset << 1) + i);
               String skillName = skill.name;
               // position of the skill in the shortcut list, -1 when not bound
               int shortcut = 0;

               while (true) {
                  if (shortcut >= MainCanvas.tokens.length) {
                     shortcut = -1;
                     break;
                  }

                  if (skillName.equals(MainCanvas.tokens[shortcut])) {
                     break;
                  }

                  // tokens is searched at even indexes only. A match at index 2n shows
                  // gradeLabels[n], so tokens must hold at most eight entries.
                  shortcut += 2;
               }

               if (skill.cooldown != 0) {
                  g.setLayer(8847094);
               } else {
                  g.setLayer(16774102);
               }

               // Even slots go in the left column at x 10, odd slots in the right one at x 128.
               if ((i & 1) == 0) {
                  if (shortcut != -1) {
                     ItemMenu.drawSkillName(g, gradeLabels[shortcut / 2], skillName, 10, MainMIDlet.fontHeight * (i / 2) + 167 + 3);
                     continue;
                  }

                  ItemMenu.drawSkillName(g, null, skillName, 10, MainMIDlet.fontHeight * (i / 2) + 167 + 3);
               } else {
                  if (shortcut != -1) {
                     ItemMenu.drawSkillName(g, gradeLabels[shortcut / 2], skillName, 128, MainMIDlet.fontHeight * (i / 2) + 167 + 3);
                     continue;
                  }

                  ItemMenu.drawSkillName(g, null, skillName, 128, MainMIDlet.fontHeight * (i / 2) + 167 + 3);
               }
            }
         }
      }
   }

   public final void sendNotice(String text) {
      try {
         MainCanvas canvas = MainMIDlet.canvas;
         PacketBuffer writer = new PacketBuffer();
         writer.out.writeUTF(text);
         Packet message = new Packet((byte) 14, (byte) 5, canvas.player.id, writer);
         message.ready = false;
         message.handler = this;
         canvas.connection.send(message);
      } catch (IOException e) {
      }
   }

   /**
    * Puts the tabs back to state 0 and drops the placeholders. drawTop on tab 2 then needs open to
    * allocate them again.
    */
   public final void reset() {
      this.state = 0;
      this.slotIcons = null;
   }

   /**
    * key 0 is a pointer tap on the names area. Other values are key codes that move the cursor
    * through the skills two to a row, paging by four rows.
    */
   public final void handleSkillKey(int key) {
      if (key == 0) {
         if (MainCanvas.pointerY >= 167 && MainCanvas.pointerY <= MainCanvas.scrollAreaH + 167) {
            // The row is clamped to 3, so taps below the fourth row pick the last visible row.
            int row = (MainCanvas.pointerY - 167) / MainMIDlet.fontHeight;
            if (row >= 4) {
               row = 3;
            }

            // Taps between the two columns leave tabState as it was.
            if (MainCanvas.pointerX >= 5 && MainCanvas.pointerX <= 120) {
               this.tabState = 0;
            } else if (MainCanvas.pointerX > 123 && MainCanvas.pointerX <= 238) {
               this.tabState = 1;
            }

            // + binds tighter than <<, so the index is (pageOffset + row) * 2 + tabState. Example:
            // page 4, row 1, right column gives 11.
            if ((this.pageOffset + row << 1) + this.tabState < this.skills.size()) {
               int index = (row + this.pageOffset << 1) + this.tabState;
               // A second tap on the selected skill is sent on as a press and release of key -6.
               if (this.cursor == index) {
                  MainMIDlet.canvas.pressKey(-6);
                  MainMIDlet.canvas.releaseKey(-6);
               } else {
                  this.cursor = index;
               }
            }
         }
      } else {
         switch (key) {
            case 2:
            case 1048576: {
               // Away from the first row of page 0, it moves up one row and pages back by four
               // rows when the cursor leaves the top.
               if (this.cursor != 0 && this.cursor != 1 || this.pageOffset != 0) {
                  this.cursor -= this.cursor > 1 ? 2 : 0;
                  if (this.cursor - (this.pageOffset << 1) < 0) {
                     this.pageOffset -= 4;
                  }
                  break;
               }

               // wrap from the first row to the last one
               int size = this.skills.size();
               // From the first row it wraps to the last row in the same column. Example: with 6
               // skills, cursor 0 goes to 4. With 5 skills, cursor 1 goes to 3, because the last
               // row holds only index 4.
               if (this.skills.size() % 2 == 0) {
                  this.cursor = this.skills.size() - 2 + this.cursor;
               } else {
                  this.cursor = this.skills.size() - 1 - this.cursor;
               }

               if (size / 8 == 1 && size % 8 == 0) {
                  break;
               }

               // The page is then set to the one holding the last row. The adjustments below step
               // it back when that page would start at or after the end.
               this.pageOffset = size / 8 << 2;
               if (this.tabState == 1 && size % 8 == 1 || size % 8 == 0) {
                  this.pageOffset -= 4;
                  break;
               }

               if (this.cursor - (this.pageOffset << 1) - 8 == 0) {
                  this.pageOffset -= 4;
               }
               break;
            }
            case 4:
            case 4194304:
               // Moves to the left column only when the cursor is in the right one.
               if (this.tabState == 1 && this.skills != null) {
                  this.cursor -= this.cursor > 0 ? 1 : 0;
                  this.tabState = 0;
               }
               break;
            case 32:
            case 16777216:
               // Moves to the right column only when a skill exists there.
               if (this.tabState == 0 && this.skills != null && this.cursor < this.skills.size() - 1) {
                  this.cursor++;
                  this.tabState = 1;
               }
               break;
            case 64:
            case 67108864: {
               int size;
               if (this.skills != null) {
                  size = this.skills.size();
               } else {
                  size = 0;
               }

               // An odd count and an even count take the same steps: move down a row while two or
               // more skills remain past the cursor, otherwise wrap to the top row in the same
               // column with page 0.
               if ((size & 1) == 1) {
                  if (size - this.cursor > 2) {
                     this.cursor += 2;
                  } else if (size - this.cursor > 1) {
                     this.cursor = this.tabState > 0 ? 1 : 0;
                     this.pageOffset = 0;
                  } else {
                     this.cursor = this.tabState > 0 ? 1 : 0;
                     this.pageOffset = 0;
                  }

                  // (pageOffset + 4) << 1 is the first index past the visible page. Paging forward
                  // needs the cursor to reach it and more skills to remain beyond the page.
                  if (this.cursor - (this.pageOffset + 4 << 1) >= 0 && size - (this.pageOffset << 1) - 8 > 0) {
                     this.pageOffset += 4;
                  }
                  break;
               }

               if (size - this.cursor > 2) {
                  this.cursor += 2;
               } else {
                  this.cursor = this.tabState > 0 ? 1 : 0;
                  this.pageOffset = 0;
               }

               if (this.cursor - (this.pageOffset + 4 << 1) >= 0 && size - (this.pageOffset << 1) - 8 > 0) {
                  this.pageOffset += 4;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Draws the current page of task titles, each marked complete or incomplete, the selected row's
    * highlight and condition text, and a page counter. It needs refreshTasks to have set
    * taskHeader when tasks exist.
    */
   public final void drawTaskPanel(GraphicsBase g) {
      MainCanvas.drawTitle(g, "\u4efb\u52a1\u680f");
      MainCanvas.drawInset(g, 5, 25, 230, listHeight + listTop + 15);
      if (this.tasks.size() != 0) {
         // Rows on this page: all tasks when they fit on one page, otherwise the smaller of
         // listRows and the tasks left after earlier pages.
         int visible = this.tasks.size() > listRows
            ? (this.tasks.size() - this.pageOffset * listRows > listRows ? listRows : this.tasks.size() - this.pageOffset * listRows)
            : this.tasks.size();

         for (int k = 0; k < visible; k++) {
            Task task = (Task) this.tasks.elementAt(this.pageOffset * listRows + k);
            if (this.cursor == k) {
               g.setLayer(2950917);
               g.fillRect(8, MainMIDlet.fontHeight * k + 25 + 3, 224, MainMIDlet.fontHeight);
               g.drawImage(ResManager.uiImages[27], 8, MainMIDlet.fontHeight * k + 25 + (MainMIDlet.fontHeight >> 1) + 3, 6);
            }

            // The condition text of the selected task is drawn inside the row loop, once per
            // visible row.
            this.taskHeader.draw(g);
            MainCanvas.drawScrollBar(this.taskHeader);
            g.setLayer(16774102);
            g.drawString(
               task.title + (task.status == 2 ? "(\u5b8c\u6210)" : "(\u672a\u5b8c\u6210)"),
               (MainMIDlet.charWidth << 1) + 5 + 3,
               MainMIDlet.fontHeight * k + 25 + 3,
               20
            );
         }

         g.setLayer(16774102);
         // The page counter rounds up: 20 tasks with 16 rows per page read 1/2 on the first page.
         g.drawString(
            (this.pageOffset + 1) + "/"
               + (this.tasks.size() % listRows == 0 ? this.tasks.size() / listRows : this.tasks.size() / listRows + 1),
            120, listHeight + 25 - 3, 17
         );
      }
   }

   /**
    * Sums the four pending attribute points. It is the number drawTop and the confirm key compare
    * against stat 18.
    */
   public final int totalPoints() {
      return this.points[0] + this.points[1] + this.points[2] + this.points[3];
   }

   /**
    * Moves the cursor in the task list. key 0 is a pointer tap, and other values move by row or
    * page with wrapping. Every move rebuilds taskHeader for the newly selected task, so the task
    * list must not be empty.
    */
   public final void handleSelect(int key) {
      if (key == 0) {
         if (MainCanvas.pointerX > 8 && MainCanvas.pointerX < 232 && MainCanvas.pointerY > 28 && MainCanvas.pointerY < listHeight - 3 + 25) {
            // Row within the page, from the top of the list area at y 25.
            int row = (MainCanvas.pointerY - 25) / MainMIDlet.fontHeight;
            if (row <= listRows && row >= 0) {
               // A tap on the selected row is sent on as a press and release of key -6. Another
               // row is selected only when a task exists there.
               if (row == this.cursor) {
                  MainMIDlet.canvas.pressKey(-6);
                  MainMIDlet.canvas.releaseKey(-6);
               } else if (this.pageOffset * listRows + row < this.tasks.size()) {
                  this.cursor = row;
                  this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows));
               }
            }
         }
      } else {
         switch (key) {
            case 2:
            case 1048576:
               // Moves up a row, wrapping to the last row of this page: either listRows - 1 or the
               // last task on a short final page.
               this.cursor = this.cursor <= 0
                  ? (this.tasks.size() - this.pageOffset * listRows > listRows ? listRows - 1 : this.tasks.size() - this.pageOffset * listRows - 1)
                  : this.cursor - 1;
               this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows));
               break;
            case 4:
            case 4194304:
               this.cursor = 0;
               if (this.tasks.size() > listRows) {
                  // Moves a page back, wrapping from the first page to the last, and puts the
                  // cursor on the page's first row. With a single page only the cursor resets.
                  this.pageOffset = this.pageOffset <= 0 ? (this.tasks.size() - 1) / listRows : this.pageOffset - 1;
               }

               this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows));
               break;
            case 32:
            case 16777216:
               this.cursor = 0;
               if (this.tasks.size() > listRows) {
                  // Moves a page forward, wrapping from the last page to the first, with the
                  // cursor on the first row.
                  this.pageOffset = this.pageOffset >= (this.tasks.size() - 1) / listRows ? 0 : this.pageOffset + 1;
               }

               this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows));
               break;
            case 64:
            case 67108864:
               // Moves down a row, wrapping from the last row of the page back to row 0.
               this.cursor = this.cursor >= (this.tasks.size() - this.pageOffset * listRows > listRows
                  ? listRows - 1
                  : this.tasks.size() - this.pageOffset * listRows - 1) ? 0 : this.cursor + 1;
               this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Draws the compact header: background, bordered box, experience bar and a level tile.
    */
   public final void drawHeader(GraphicsBase g) {
      this.scrollBar.draw(g, 19, 0, 20);
      MainCanvas.fillPanel(g, 19, 0, 80, 35, MainCanvas.HEADER_FILL, -1);
      MainCanvas.drawBorder(g, 19, 0, 80, 35, "0100", ResManager.j164Images[18]);
      super.drawExpBar(g, ((RoleData) this.data).nextExp);
      MainCanvas.drawBorder(g, 0, 0, 38, 38, "1111", ResManager.j164Images[36]);
      // The level sprite is created on the first call and drawn from the second, indexed by the
      // role's level.
      if (this.avatarSprite == null) {
         this.avatarSprite = new TileMap2(ResManager.j164Images[38], 2);
      } else {
         this.avatarSprite.paint(g, ((RoleData) this.data).level, 7, 6);
      }
   }

   /**
    * Resets the skill cursor to the start and points skills at the role's own vector. An empty or
    * missing list shows a message that tells the player how to get skills.
    */
   public final void refreshList() {
      this.tabState = 0;
      this.cursor = 0;
      this.pageOffset = 0;
      this.skills = this.data.skills;
      if (this.skills == null || this.skills.size() == 0) {
         MainMIDlet.canvas.showMessage(
            "\u60a8\u53ef\u4ee5\u53bb\u672c\u52bf\u529b\u7684\u226eCfb8cff\u4e3b\u57ce\u627e\u6280\u80fdNPC\u226fC\u8d2d\u4e70\u6280\u80fd\u4e66\u6765\u226eCfb8cff\u5b66\u4e60\u6280\u80fd\u226fC\u548c\u8fdb\u884c\u539f\u6709\u226eCfb8cff\u6280\u80fd\u7684\u5347\u7ea7\u226fC"
         );
      }
   }

   /**
    * Builds the standing preview actor for facing 1 (front) or facing 2 (mirrored). Each armor
    * kind brings its own frame pair and weapon frame set. Any other facing builds nothing and only
    * sets the badge and resets the current actor.
    */
   public final void loadLevel(int facing) {
      RoleData role = (RoleData) this.data;
      if (facing == 1) {
         Image[] armor = role.armorImages();
         if (armor != null) {
            int layer;
            short[][][] actorFrames;
            short[][][] partFrames;
            short[][] table;
            // Race picks the armor table, a frame pair of that armor's group 1 with its B table,
            // and the body frame pair of modelTable[1] with a matching weapon table. Races 2 to 5
            // use layer 1.
            switch (role.race) {
               case 0:
               case 1:
                  table = hairTable;
                  partFrames = new short[][][]{hairFrames[1], hairTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableE};
                  layer = 0;
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
                  table = bodyTableA;
                  partFrames = new short[][][]{bodyFrames[1], bodyTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableB};
                  layer = 1;
                  break;
               case 6:
               case 7:
                  table = capTable;
                  partFrames = new short[][][]{capFrames[1], capTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableD};
                  layer = 0;
                  break;
               case 8:
                  table = shoeTable;
                  partFrames = new short[][][]{shoeFrames[1], shoeTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableC};
                  layer = 0;
                  break;
               default:
                  layer = -1;
                  actorFrames = null;
                  partFrames = null;
                  table = null;
                  break;
            }

            this.actor = new ActorSprite(role.name, baseTable, actorFrames, role.bodyImages(), 16845826);
            Animation anim = new Animation("", table, partFrames, armor, 16845826);
            this.actor.setArmor(anim, layer);
         } else {
            // Without armor images the body uses weaponTableA as its second frame set.
            this.actor = new ActorSprite(role.name, baseTable, new short[][][]{modelTable[1], weaponTableA}, role.bodyImages(), 16845826);
         }

         Image[] weapon = role.weaponImages(role.level);
         if (weapon != null) {
            // The weapon uses effectFrames group 1 paired with effectTableB in both views.
            Animation anim = new Animation("", effectTable, new short[][][]{effectFrames[1], effectTableB}, weapon, 16845826);
            this.actor.setWeapon(anim);
         }

         // Mode 1, the zero maps and direction 5 fix the preview's pose. The same steps close the
         // mirrored branch.
         this.actor.setMode((byte) 1);
         this.actor.dirFrameMap = ZERO_BLOCK;
         this.actor.stateMap = ZERO_LAST;
         this.actor.setDirection((byte) 5);
         this.actor.setVisible(true);
      } else if (facing == 2) {
         // mirrored view
         Image[] armor = role.armorImages();
         // The mirrored view uses the same choices as the front view, with every part table passed
         // through remapDirections and every frame set through negateSecondColumn. Both helpers
         // return new arrays, so the static tables stay unchanged.
         if (armor != null) {
            int layer;
            short[][][] actorFrames;
            short[][][] partFrames;
            short[][] table;
            switch (role.race) {
               case 0:
               case 1:
                  table = remapDirections(hairTable);
                  partFrames = new short[][][]{hairFrames[1], hairTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableE};
                  layer = 0;
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
                  table = remapDirections(bodyTableA);
                  partFrames = new short[][][]{bodyFrames[1], bodyTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableB};
                  layer = 1;
                  break;
               case 6:
               case 7:
                  table = remapDirections(capTable);
                  partFrames = new short[][][]{capFrames[1], capTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableD};
                  layer = 0;
                  break;
               case 8:
                  table = remapDirections(shoeTable);
                  partFrames = new short[][][]{shoeFrames[1], shoeTableB};
                  actorFrames = new short[][][]{modelTable[1], weaponTableC};
                  layer = 0;
                  break;
               default:
                  layer = -1;
                  actorFrames = null;
                  partFrames = null;
                  table = null;
                  break;
            }

            // For an unknown race actorFrames is null here, and negateSecondColumn requires a
            // non-null argument.
            this.actor = new ActorSprite(role.name, remapDirections(baseTable), negateSecondColumn(actorFrames), role.bodyImages(), 16845826);
            Animation anim = new Animation("", table, negateSecondColumn(partFrames), armor, 16845826);
            this.actor.setArmor(anim, layer);
         } else {
            this.actor = new ActorSprite(role.name, remapDirections(baseTable), negateSecondColumn(new short[][][]{modelTable[1], weaponTableA}), role.bodyImages(), 16845826);
         }

         Image[] weapon = role.weaponImages(role.level);
         if (weapon != null) {
            Animation anim = new Animation("", remapDirections(effectTable), negateSecondColumn(new short[][][]{effectFrames[1], effectTableB}), weapon, 16845826);
            this.actor.setWeapon(anim);
         }

         this.actor.setMode((byte) 1);
         this.actor.dirFrameMap = ZERO_BLOCK;
         this.actor.stateMap = ZERO_LAST;
         this.actor.setDirection((byte) 5);
         this.actor.setVisible(true);
      }

      this.actor.setBadge(role.price);
      this.actor.reset();
   }

   /**
    * Draws the task reward screen from the state that refreshLayout built: the task title, the
    * summary of non-item rewards, and when items are pending, their list with the selected row and
    * its detail text below.
    */
   public final void drawBag(GraphicsBase g) {
      MainCanvas.clearScreen(g);
      if (this.selectedTask != null) {
         MainCanvas.drawCaption(g, 3, this.selectedTask.title);
      }

      MainCanvas.drawFrame(g, 0, this.headerHeight, 240, 320 - this.headerHeight - 20);
      if (this.summaryText != null) {
         this.summaryText.draw(g);
      }

      if (pendingItems.size() > 0) {
         // The detail box starts one blank row below the last item, matching where buildItemLabel
         // placed the text. refreshLayout builds detailText whenever the list is not empty.
         MainCanvas.fillPanel(g, 0, this.itemsTop + (pendingItems.size() + 1) * MainMIDlet.fontHeight - 2, 240, this.detailText.viewHeight + 6, MainCanvas.LIST_FILL, -1);
         MainCanvas.drawBox(g, 0, this.itemsTop + (pendingItems.size() + 1) * MainMIDlet.fontHeight - 2, 240, this.detailText.viewHeight + 6, 2950917);
         g.setLayer(3708130);
         // The highlight follows rowIndex, which the keys and taps in handleTaskKey move.
         g.fillRect(0, this.itemsTop + MainMIDlet.fontHeight * this.rowIndex, 240, MainMIDlet.fontHeight);
         g.setLayer(16578817);

         for (int k = 0; k < pendingItems.size(); k++) {
            TaskReward reward = (TaskReward) pendingItems.elementAt(k);
            g.drawString(GameConstants.itemKindNames[reward.kind] + ":" + reward.label + "X" + reward.amount,
               10, this.itemsTop + MainMIDlet.fontHeight * k, 20);
         }

         if (this.detailText != null) {
            this.detailText.draw(g);
            MainCanvas.drawScrollBar(this.detailText);
         }
      }
   }

   /**
    * cursor is an absolute index here, so it must stay below skills.size(). It returns null when
    * there are no skills.
    */
   public final Skill getSelectedSkill() {
      return this.skills != null && this.skills.size() != 0 ? (Skill) this.skills.elementAt(this.cursor) : null;
   }

   /**
    * Sends value as group 4 subtype 16. A reply under that group and subtype is read into names,
    * descs, pairs and choiceMenu.
    */
   public final void sendQuery(int value) throws IOException {
      MainCanvas canvas = MainMIDlet.canvas;
      PacketBuffer writer = new PacketBuffer();
      writer.out.writeInt(value);
      Packet packet = new Packet((byte) 4, (byte) 16, canvas.player.id, writer);
      packet.handler = this;
      canvas.connection.send(packet);
   }

   /**
    * Resets the task cursor and paging and uses the role's items vector as the task list. With
    * tasks, each task's state and text are refreshed and the first one's conditions become the
    * header. With none, a help message is built and shown.
    */
   public final void refreshTasks() {
      this.pageOffset = 0;
      this.tabState = 0;
      this.cursor = 0;
      this.tasks = ((RoleData) this.data).items;
      if (this.tasks.size() != 0) {
         int index = this.tasks.size();

         while (true) {
            // Walks from the last task to the first, calling update and buildText on each.
            index--;
            if (index < 0) {
               break;
            }

            Task task = (Task) this.tasks.elementAt(index);
            task.update();
            task.buildText();
         }

         this.taskHeader = buildTaskLabel((Task) this.tasks.elementAt(0));
         return;
      }

      // no tasks: list the quest givers of the current city
      this.tabState = 1;
      // The help text lists the names of page-0 entities whose actor reports nibble 1 as 2 or 3,
      // each followed by a separator.
      this.helpText = new String();
      this.helpText = this.helpText + "\u60a8\u53ef\u4ee5\u53bb\u672c\u57ce\u4e2d";
      Enumeration entities = MainMIDlet.canvas.pages[0].entities.elements();
      int count = 0;

      while (entities.hasMoreElements()) {
         ItemMenu entity = (ItemMenu) entities.nextElement();
         if (entity.actor == null || entity.actor.getNibble((byte) 1) != 2 && entity.actor.getNibble((byte) 1) != 3) {
            continue;
         }

         count++;
         this.helpText = this.helpText + entity.name + "\u3001";
      }

      // Cuts the last separator. When no entity matched, it cuts the last character of the opening
      // phrase instead, but the count check below then replaces the whole text.
      this.helpText = this.helpText.substring(0, this.helpText.length() - 1);
      this.helpText = this.helpText + "NPC\u5904\u63a5\u4efb\u52a1";
      if (count == 0) {
         this.helpText = "\u5728\u57ce\u5e02\u4e2d,\u5934\u4e0a\u6709\u226eCff2143!\u226fC\u7684NPC\u8868\u793a\u6709\u9690\u85cf\u4efb\u52a1,\u5934\u4e0a\u5e26\u6709\u226eCff2143?\u226fC\u7684NPC\u662f\u53ef\u4ee5\u4ea4\u8fd8\u4efb\u52a1\u7684\u3002";
      }

      // Sends the state update before the help message is shown.
      MainMIDlet.canvas.sendStateUpdate(new int[]{0, 24, 31});
      MainMIDlet.canvas.showMessage(this.helpText);
   }

   /**
    * Handles input on the reward screen. It returns false only for key 16384, so the caller can
    * handle that one, and true for everything else, including unknown keys.
    */
   public final boolean handleTaskKey(int key) throws IOException {
      boolean handled;
      if (key == 0) {
         // Only taps inside the reward rows count. A tap on the selected row replays the confirm
         // key 8192, and a tap on another row selects it and rebuilds its detail text.
         if (MainCanvas.pointerY > this.itemsTop && MainCanvas.pointerY < this.itemsTop + MainMIDlet.fontHeight * pendingItems.size()) {
            int row = (MainCanvas.pointerY - this.itemsTop) / MainMIDlet.fontHeight;
            if (row == this.rowIndex) {
               this.handleTaskKey(8192);
            } else {
               this.rowIndex = row;
               this.detailText = this.buildItemLabel((TaskReward) pendingItems.elementAt(this.rowIndex), this.panelWidth, this.detailWidth);
            }
         }

         handled = true;
      } else {
         switch (key) {
            case 2:
            case 1048576:
               if (pendingItems.size() == 0) {
                  break;
               }

               // Moves the selection to the previous reward, wrapping from the first to the last,
               // and rebuilds the detail text. Nothing happens when no rewards are pending.
               this.rowIndex--;
               if (this.rowIndex < 0) {
                  this.rowIndex = pendingItems.size() - 1;
               }

               this.detailText = this.buildItemLabel((TaskReward) pendingItems.elementAt(this.rowIndex), this.panelWidth, this.detailWidth);
               break;
            case 64:
            case 67108864:
               if (pendingItems.size() == 0) {
                  break;
               }

               // Moves to the next reward, wrapping from the last to the first.
               this.rowIndex++;
               if (this.rowIndex > pendingItems.size() - 1) {
                  this.rowIndex = 0;
               }

               this.detailText = this.buildItemLabel((TaskReward) pendingItems.elementAt(this.rowIndex), this.panelWidth, this.detailWidth);
               break;
            case 256:
            case 8192:
            case 8388608: {
               // With eight or more tasks already held, the offer is refused and the taskInfo
               // screen closes with nothing sent.
               if (((RoleData) MainMIDlet.canvas.player.data).taskCount() >= 8) {
                  MainMIDlet.canvas.showMessage("\u60a8\u4efb\u52a1\u680f\u5df2\u6ee1,\u4e0d\u80fd\u518d\u63a5\u65b0\u4efb\u52a1\u4e86!");
                  Screen.close("taskInfo");
                  break;
               }

               // Asks for selectedTask by title as group 9 subtype 1, the same request
               // sendTaskAction makes for action 1, then closes taskInfo.
               PacketBuffer writer = new PacketBuffer();
               writer.out.writeUTF(this.selectedTask.title);
               Packet message = new Packet((byte) 9, (byte) 1, MainMIDlet.gameEngine.player.id, writer);
               message.ready = false;
               message.handler = this;
               MainMIDlet.canvas.connection.send(message);
               Screen.close("taskInfo");
               break;
            }
            case 16384:
               return false;
            default:
               break;
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Drops each task's dialog, then swaps in an empty vector. The role's own vector keeps its
    * tasks.
    */
   public final void clearTasks() {
      int index = this.tasks.size();

      while (true) {
         index--;
         if (index < 0) {
            break;
         }

         ((Task) this.tasks.elementAt(index)).dialog = null;
      }

      this.tasks = new Vector();
   }

   /**
    * Returns the task under the cursor on the current page, or null when the list is empty.
    * tabState values outside 0 and 1 also give null.
    */
   public final Task getSelectedTask() {
      return this.tabState != 0 && this.tabState != 1 || this.tasks.size() == 0
         ? null
         : (Task) this.tasks.elementAt(this.cursor + this.pageOffset * listRows);
   }

   /**
    * Builds the reward screen for selectedTask, which must not be null. Experience and rewards of
    * other kinds go into a summary text. Rewards of kinds 0 to 2 go into pendingItems with the
    * first one selected and its detail built. The layout numbers are then fixed for drawBag and
    * handleTaskKey.
    */
   public final void refreshLayout() {
      new StringBuffer().append("init ->").append(this.selectedTask.rewards.length).toString();
      StringBuffer buffer = new StringBuffer();
      if (this.selectedTask.experience != 0) {
         buffer.append("\u7ecf\u9a8c:").append(this.selectedTask.experience).append("   ");
      }

      // pendingItems is static, so clearing it here also drops the rewards that any other screen
      // listed.
      pendingItems.removeAllElements();

      for (int k = 0; k < this.selectedTask.rewards.length; k++) {
         if (this.selectedTask.rewards[k].kind != 1
            && this.selectedTask.rewards[k].kind != 2
            && this.selectedTask.rewards[k].kind != 0) {
            buffer.append(GameConstants.itemKindNames[this.selectedTask.rewards[k].kind])
               .append(":")
               .append(this.selectedTask.rewards[k].amount)
               .append("\n");
         } else {
            pendingItems.addElement(this.selectedTask.rewards[k]);
         }
      }

      PixelImage.createFilled(240, 320 - this.headerHeight - 20, 1711276032);
      this.summaryText = new RichText(buffer.toString(), MainMIDlet.font, 230, 320);
      this.summaryText.setOrigin(10, this.headerHeight);
      this.summaryText.setViewHeight(20);
      this.summaryText.setDefaultColor(16578817);
      // Rewards start 3 pixels below the summary, whose height is known only after the text is
      // built.
      this.itemsTop = this.headerHeight + this.summaryText.contentHeight + 3;
      if (pendingItems.size() == 0) {
         this.rowIndex = -1;
         this.detailText = null;
      } else {
         this.rowIndex = 0;
         // The detail gets the height left on a 320-pixel screen after the 25-pixel header, a
         // 20-pixel bottom margin, the summary, the reward rows plus one blank row, and 5 pixels.
         // Example: summary 20, font 12 and two rewards give 275 - 20 - 36 - 5 = 214.
         this.detailWidth = 320 - this.headerHeight - 20 - this.summaryText.contentHeight - MainMIDlet.fontHeight * (pendingItems.size() + 1) - 5;
         this.detailText = this.buildItemLabel((TaskReward) pendingItems.elementAt(0), this.panelWidth, this.detailWidth);
      }

      MainMIDlet.canvas.sendStateUpdate(new int[]{22, 24});
   }

   /**
    * Drops the task and both texts. The reward screen cannot be drawn again until a new task
    * arrives and refreshLayout runs.
    */
   public final void clearPanels() {
      this.selectedTask = null;
      this.detailText = null;
      this.summaryText = null;
   }

   /**
    * T is inferred as RuntimeException at the call site, so the compiler accepts a checked
    * Throwable without a throws clause. The cast is unchecked and the original exception is thrown
    * unchanged.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Both fields refer to the same arrays as baseTable and modelTable, not copies.
    */
   public static final short[][] defaultFrameSetA = baseTable;
   public static final short[][][] defaultFrameSetB = modelTable;

   // The names the battle screens use for the skill list, the head-up display and the level-up text.
   public final void selectAttack() {
      this.refreshList();
   }

   public final void drawBattleInfo(GraphicsBase g) {
      this.drawHeader(g);
   }

   public final void drawActions(GraphicsBase g) {
      this.drawSkillPanel(g);
   }

   public final String readSummary(DataInputStream in) throws IOException {
      return this.parseLevelUp(in);
   }

   /** The names the player added from the map's player menu (shown by the friends and blacklist panels). */
   public final Vector friends = new Vector();
   public final Vector blacklist = new Vector();

   /**
    * A name already present is not added again, but the confirmation is posted either way.
    */
   public final void addFriend(String name) {
      if (!this.friends.contains(name)) {
         this.friends.addElement(name);
      }
      MainMIDlet.gameEngine.postMessage(1, 6, null, name + "\u5df2\u52a0\u4e3a\u597d\u53cb");
   }

   /**
    * Blacklisting also removes the name from friends, so one name is never kept in both lists.
    */
   public final void addToBlacklist(String name) {
      if (!this.blacklist.contains(name)) {
         this.blacklist.addElement(name);
      }
      this.friends.removeElement(name);
      MainMIDlet.gameEngine.postMessage(1, 6, null, name + "\u5df2\u52a0\u5165\u9ed1\u540d\u5355");
   }

   /** The player has no chat line of its own on the map: the canvas draws the newest chat line over every page. */
   public final void paintChat(GraphicsBase g) {
   }

   // The names the task dialogs use for the task and inlay requests.
   public final void addTask(String taskName, int action) {
      this.sendTaskAction(taskName, action);
   }

   public final void sendEvent(String cmd, String event, String[] args, boolean blocking) throws IOException {
      this.sendCommand(cmd, event, args, blocking);
   }

   public final void showTaskInfo(String playerName, ScriptAction action, int value) {
      this.sendPlayerAction(playerName, action, value);
   }

   /**
    * The stone goes first and the equipment second. swapItems writes the time limit of the second
    * one only.
    */
   public final void setBeset(ItemSlot2 stone, ItemSlot2 equipment, int position) {
      this.swapItems(stone, equipment, position);
   }

   // The NPC screen's name for running an NPC script event on the server.
   public final void callScript(String cmd, String event, String[] args, boolean blocking) throws IOException {
      this.sendCommand(cmd, event, args, blocking);
   }

   public final RoleData getProfile() {
      return this.getPlayer();
   }

   // The task-info screen's names for the reward panel (Screen "taskInfo") and the task list's close.
   public final void paintTaskInfo(GraphicsBase g) {
      this.drawBag(g);
   }

   public final boolean handleTaskInfoKey(int key) throws IOException {
      return this.handleTaskKey(key);
   }

   public final void openTaskInfo() {
      this.refreshLayout();
   }

   public final void closeTaskInfo() {
      this.clearPanels();
   }

   public final void closeTask() {
      this.clearTasks();
   }
}
