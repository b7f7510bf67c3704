/*
 * Loads game images and animation tables from JAR resources and from three record stores, and
 * caches the results in static tables. Images are kept in a compact form, and readPng turns each
 * one back into a full PNG before decoding it. loadBlock reads resource blocks from a stream, and
 * saveBlock writes each block to its store as one index record followed by one record per data
 * block. The load*Index methods read that index back, and every lookup maps an id at index
 * position i to record i + 2. Caches are keyed by resource name or by the decimal id string, and
 * only the clear methods empty them.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

// ResManager is the resource manager.
// It handles loading of images, animation data and various game resources from the JAR and RMS storage.
public final class ResManager {

    /**
     * Settings store that loadMainResources loads and saveSettings writes back. Both calls swallow
     * any exception, so a failed load or save is never reported to the caller.
     */
    public  static RecordProperties store              = new RecordProperties("THOL", "utf8");

    /**
     * Setting key names in three rows of different lengths (six, two and five keys), so code that
     * indexes a row must check that row's own length.
     */
    public static final String[][] settingKeys = new String[][]{
            {"S_show_playerName", "S_show_charactor", "S_show_map",
                    "S_show_playerHP", "S_show_disturb",
                    "S_show_battle"},
            {"S_connectLogon", "S_net_flux"},
            {"S_chat_roll_speed", "S_chat_roll_faction",
                    "S_chat_roll_map", "S_chat_roll_school",
                    "S_chat_show_speed"},

    };

    /**
     * Fixed key names. They are plain non-final statics, so reassigning one changes which entry
     * every later reader uses.
     */
    public static String versionKey = "p_ver";

    public static String listKey = "s_list";

    public static String wapKey = "P_wap";

    public static String netKey = "P_net";

    public static String locationKey = "LA_LO";

    public static String localListKey = "L_list";

    public static String ipKey = "C_IP";

    public static String phoneKey = "C_Ph";

    public static String jarKey = "djar";

    // === 私有字段 ===
    // 动画锚点表缓存：键=资源 id 字符串，值=short[][]。
    private static Hashtable pointTableCache = null;
    // 动画帧数据缓存（同上，按资源 id 缓存），值=short[][][]。
    private static Hashtable animTableCache  = null;
    // 图片缓存：键=资源名或资源 id 字符串，值=已解码的 Image 对象。
    private static Hashtable imageCache      = null;
    // loadSprite 最近一次读出的角色，返回给调用方的是它的副本。
    private static ActorSprite pendingSprite = null;
    // 以下 int[] 是 RMS 索引：第 i 项是资源 id，其数据在第 i+2 条记录里（第 1 条记录是版本号+索引）。
    // skillIndexes 对应 storeNames[0]；horseIndexes 对应 storeNames[1]；fireworkIndexes 对应 storeNames[2]。
    public static int[] horseIndexes;
    // scene.pak 图片。
    public static Image[] sceneImages;
    // face.pak 图片。
    public static Image[] faceImages;
    // 用 J164.pak 第 39 张图构建的字体。
    public static NumberFont numberFont;
    // J164.pak 图标包。
    public static Image[] j164Images;
    /** The J164.pak images under the name the player screens use (the same array). */
    public static Image[] uiImages;
    // battle.pak 图标包。
    public static Image[] battleImages;
    // itemicon.pak 物品图标包。
    public static Image[] itemIcons;
    private static int[]             skillIndexes      = null;
    private static int[]             fireworkIndexes   = null;
    // 单例：openResource 通过它的 getClass().getResourceAsStream 读取资源。
    private static ResManager        instance          = new ResManager();
    /**
     * Master sprites parsed by getSprite, keyed by the decimal id string. Callers only ever get
     * copies, and none of the clear methods empties this table.
     */
    private static Hashtable         spriteCache       = new Hashtable();
    // 三个索引各自对应一个 RMS 存储（第一条记录存版本号 4 字节 + 后续的 4×N 字节索引数组）。
    // 实际数据块在后续记录里。
    private static String[]      storeNames   = { "THOLF", "THOLH", "THOLY" };

    // versions and indexes recovered from stores:
    public static int skillVersion = -1;
    /**
     * Stays -1 until a horse index record is read or a horse block arrives in loadBlock.
     * loadHorseIndex returns this value.
     */
    public static int horseVersion = -1;
    /**
     * Last store opened by saveBlock or readBlock. Each call overwrites it, so it only refers to
     * the store of the most recent call.
     */
    private static RecordStore2 currentStore = null;
    // 数据块临时数组（loadBlock 写入，saveBlock 写入存储后清空）。
    private static byte[][] skillData = new byte[10][], horseData = new byte[10][], fireworksData = null;
    /**
     * Stays -1 until a firework index record is read or a firework block arrives.
     * loadFireworkIndex returns it.
     */
    public  static int  fireworksVersion = -1;
    /**
     * One flag per store, in storeNames order. loadBlock sets the flag of the store it has just
     * rewritten to false.
     */
    public static boolean[] blockLoaded = new boolean[]{false, false, false};
    /**
     * Firework animations keyed by the decimal id string. applyEffects fills it and clearPending
     * empties it.
     */
    public static Hashtable pendingCache = new Hashtable();

    static {
        // Name tables that nothing reads.
        String[] keyFrameNames = {"KL_1_N", "KL_1_T", "KL_3_N", "KL_3_T", "KL_7_N", "KL_7_T", "KL_9_N", "KL_9_T",
                "KR_1_N", "KR_1_T", "KR_3_N", "KR_3_T", "KR_7_N", "KR_7_T", "KR_9_N", "KR_9_T"};
        String[] battleRoleNames = {"r_luo_nan_bat", "r_luo_nv_bat", "r_mo_nan_bat", "r_mo_nv_bat",
                "r_xie_nan_bat", "r_xie_nv_bat"};
        String[] skillEffectNames = {"bing", "chongji", "dun", "gelie", "gu", "guang", "huo", "jianyu", "mofa",
                "nuhou", "pingzhang", "shan", "shandian", "yiliao", "zhaohuan", "zhuangtai"};
    }

    /**
     * Loads the image of a role from the horse record store and caches it together with its tables.
     *
     * @param id resource id
     * @return the cached Image, or null if the horse index is not loaded or on failure
     */
    public static Image loadRoleImage(int id) {
        Image img = null;
        try {
            if (imageCache == null) imageCache = new Hashtable();
            // Without a horse index nothing is searched and null is returned, even when imageCache
            // already holds an image for this id.
            if (horseIndexes != null) {
                // 0 means not found; a found entry is always at record 2 or later
                int index = 0;
                // Position i in the index maps to record i + 2, because record 1 holds the version
                // and the id list. For example, an id at position 0 is read from record 2.
                for (int i = 0; i < horseIndexes.length; i++) {
                    if (horseIndexes[i] == id) {
                        index = i + 2;
                        break;
                    }
                }
                if (index != 0) {
                    // Whenever the id is indexed, each call rereads and reparses the record,
                    // replacing any earlier cache entries for it.
                    byte[] data = readBlock(storeNames[1], index);
                    if (data != null) cacheImageBytes(Integer.toString(id), data);
                }
                // Uses the same decimal string key that cacheImageBytes stores under, so a record
                // that failed to parse yields null here.
                img = (Image) imageCache.get(Integer.toString(id));
                ("ht_rolepng .size() = " + imageCache.size()).toString();
                return img;
            }
            img = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Loads and caches an image stored as /resName.zww.
     *
     * @param resName resource name (without extension)
     * @return the loaded Image, or null on failure
     */
    public static Image loadImage(String resName) {
        // Images are cached by resource name, so repeated calls return the same Image without
        // reopening the resource.
        if (imageCache == null) imageCache = new Hashtable();

        Image img = (Image) imageCache.get(resName);

        if (img == null) {
            try {
                DataInputStream is =
                        new DataInputStream(openResource("/" + resName + ".zww"));

                // A .zww file holds a short and an int that are both skipped, then one compact
                // image in the layout readPng expects.
                is.readShort(); // cnt
                is.readInt();   // size
                img = readPng(is);
                is.close();
                imageCache.put(resName, img);
            } catch (Exception e) {
                ("构建人物图片" + resName).toString();
                // Failures are not cached, so the next call for the same name tries to load again.
                img = null;
            }
        }

        return img;
    }

    /**
     * Loads the main set of resource packs needed for the game UI.
     *
     * Reads: scene.pak, face.pak, J164.pak, itemicon.pak, and loads RecordProperties.
     */
    public static void loadMainResources() {
        // scene.pak and J164.pak are reloaded on every call, while face.pak and itemicon.pak are
        // loaded only when their field is still null.
        sceneImages = ResManager.loadPak("/scene.pak");
        if (faceImages == null) faceImages = ResManager.loadPak("/face.pak");
        j164Images = ResManager.loadPak("/J164.pak");
        // Both fields refer to the same array, so later assigning a new array to one field does
        // not update the other.
        uiImages = j164Images;

        // The tile count equals the character count of the string passed to NumberFont on the next
        // line, so the two literals must stay identical.
        TileMap2 tm = new TileMap2(j164Images[39], "确定菜单操作是回信取出查看放弃关闭注册重置忘记进入删除充值退返否跳过复交互详情点选择添加更改排序饲养孵化取消创建领奖获飞行区翻页接受聊天常用全部".length());
        numberFont = new NumberFont(tm, "确定菜单操作是回信取出查看放弃关闭注册重置忘记进入删除充值退返否跳过复交互详情点选择添加更改排序饲养孵化取消创建领奖获飞行区翻页接受聊天常用全部");
        numberFont.setColumnTable(20);

        j164Images[2].getWidth();
        j164Images[2].getHeight();
        j164Images[3].getWidth();
        // Initialize RecordProperties
        try {
            // Load errors are swallowed so that the remaining resource loading still runs.
            store.load();
        } catch (Exception e) {}

        // Load item icons (itemicon.pak)
        if (itemIcons == null) {
            itemIcons = ResManager.loadPak("/itemicon.pak");
        }
    }

    /** Saves the RecordProperties store, ignoring errors. */
    public static void saveSettings() {
        try {
            store.save();
        } catch (Exception e) {}
    }

    // 用于重排 partData 每项第 6 个值的映射表。
    // 8 项固定的索引重排（0→4, 1→5, 2→6, 3→7, 4→0, 5→2, 6→1, 7→3）。
    private static short[] indexMap = new short[] { 4, 5, 6, 7, 0, 2, 1, 3 };

    /**
     * Remaps the sixth value of each partData entry through indexMap (entries without one get indexMap[0]),
     * and negates the second value of every triple in the frames.
     */
    public static void unscrambleSprite(ActorSprite sprite) {
        int i;

        // SP partData indices: replace with indexMap lookups
        for (i = 0; i < sprite.partData.length; i++) {
    // An entry with six values has its sixth value replaced by indexMap[value], so 5 becomes 2.
    // The value must be 0 to 7, or the lookup throws.
    if (sprite.partData[i].length==6)
       sprite.partData[i][5] = indexMap[sprite.partData[i][5]];
    else {
     // An entry of any other length is copied into a new six-value array. Its first five values
     // are kept, so it needs at least five, and the sixth becomes indexMap[0], which is 4.
     short data[]= new short[6];
     System.arraycopy(sprite.partData[i], 0, data, 0, 5);
     data[5] = indexMap[0];
     sprite.partData[i] = data;
   }
}

        // SP frames: negate the second value of each triple
        for (i = 0; i < sprite.frames.length; i++)
            for (int j = 0; j < sprite.frames[i].length; j++)
                for (int k = 0; k < sprite.frames[i][j].length; k++) {
                    // Negates positions 1, 4, 7 and so on, so the triple {10, 20, 30} becomes {10,
                    // -20, 30}. A second call restores the frames but not partData, since 5 would
                    // then map 5 to 2 to 6.
                    if (k % 3 == 1) sprite.frames[i][j][k] = (short) (-sprite.frames[i][j][k]);
                }
    }

    /**
     * Reads one resource block from the stream and saves it to the matching record store.
     * <pre>
     * int    count            // -1 = nothing follows
     * int    data_type        // 0 → storeNames[0], 1 → storeNames[1], 2 → storeNames[2]
     * int    version
     * count × { int id; int size; byte[size] data }
     * </pre>
     */
    public static void loadBlock(DataInputStream in) throws IOException {
        int i, k, index;
        i = in.readInt();
        ("长度 = " + i).toString();

        // A count of -1 marks an empty block and consumes only that int. Any other negative count
        // is rejected before anything is allocated.
        if ( i != -1) {
            if (i < 0) throw new IOException("count " + i);
            index = in.readInt();
            ("类型 = " + index).toString();
            k = in.readInt();
            ("version" + k).toString();

            // All ids and blocks are read before anything is stored. A stream that ends early
            // therefore throws out of this method and leaves the stores and in-memory indexes
            // unchanged.
            Vector ids = new Vector();
            Vector blocks = new Vector();
            for (int j = 0; j < i; j++) {
                ids.addElement(new Integer(in.readInt())); // 资源 id
                blocks.addElement(readBytes(in, in.readInt())); // 数据长度
            }

            // Builds the array shapes that saveBlock takes. indexTable[j] is the id of block[j],
            // which saveBlock stores as record j + 2.
            byte[][] block = new byte[i][];
            int[] indexTable = new int[i];
            for (int j = 0; j < i; j++) {
                indexTable[j] = ((Integer) ids.elementAt(j)).intValue();
                block[j] = (byte[]) blocks.elementAt(j);
            }

            // An unknown type is skipped after its data has already been consumed, so the stream
            // stays aligned for the next block.
            switch (index) {
                case 0: {
                    // The version and id list stay in memory so that later lookups can find
                    // records without rereading the index record. The data array is dropped once
                    // it has been written.
                    skillVersion = k;
                    skillIndexes = indexTable;
                    skillData = block;
                    saveBlock(storeNames[0], skillVersion, skillIndexes, skillData);
                    blockLoaded[0] = false;
                    skillData = null;
                    break;
                }
                case 1: {
                    horseVersion = k;
                    horseIndexes = indexTable;
                    horseData = block;
                    writeHorseBlock();
                    blockLoaded[1] = false;
                    horseData = null;
                    break;
                }
                case 2: {
                    fireworksVersion = k;
                    fireworkIndexes = indexTable;
                    fireworksData = block;
                    saveBlock(storeNames[2], fireworksVersion, fireworkIndexes, fireworksData);
                    blockLoaded[2] = false;
                    fireworksData = null;
                    break;
                }
                default:
                    break;
            }
        }


    }

    /**
     * saveBlock：先删除同名存储，再写入一条“版本号 + 全部索引”的记录，
     * 然后为每个数据块各写一条记录（读取按索引位置 i + 2 取记录）。出错时静默忽略。
     */
    private static void saveBlock(String name, int version, int[] indexs, byte[][] data) {
        try {
            int i;

            // version tag
            byte[] buffer = new byte[(indexs.length + 1) << 2];

            // The buffer holds one int for the version plus one per id. With three ids it is (3 +
            // 1) << 2 = 16 bytes, with the version at offset 0.
            writeIntBigEndian(buffer, 0, version);

            // indexes, big-endian
            for (i = 0; i < indexs.length; i++) {
                // Id i goes to offset (i + 1) << 2, so id 0 is at byte 4 and id 2 at byte 12.
                // readIndexBlock reads them back in this order.
                writeIntBigEndian(buffer, (i + 1) << 2, indexs[i]);

            }

            try {
                // Deleting first means the new store holds only this block's records: the index
                // record comes first, then data block j as the (j + 2)th record, matching the i +
                // 2 lookups. A store that does not exist yet is ignored.
                RecordStore2.deleteStore(name);
            } catch (Exception e) {}

            currentStore = RecordStore2.openStore(name);

            // store as version tag + one buffer for each record
            currentStore.addRecord(buffer, buffer.length);
            // Records are added in data order, which keeps each record's position aligned with its
            // id's position in indexs.
            for (i = 0; i < data.length; i++)
                currentStore.addRecord(data[i], data[i].length);

            // The store is closed after the last record. An error in any step ends the method
            // quietly without telling the caller.
            if (currentStore != null) currentStore.close();

        } catch (Exception e) {}
    }

    /**
     * Parses an image followed by its point and frame tables from raw bytes
     * and caches all three under the given key.
     *
     * @param name key under which to cache
     * @param data raw bytes
     */
    private static void cacheImageBytes(String name, byte[] data) {
        try {
            if (imageCache    == null) imageCache    = new Hashtable();
            if (pointTableCache     == null) pointTableCache     = new Hashtable();
            if (animTableCache == null) animTableCache = new Hashtable();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // Record layout is a short, an int, a compact image, then a byte count of UTF strings,
            // a point table and a frame table.
            dis.readShort(); // ver
            dis.readInt();   // size
            Image img = ResManager.readPng(dis);
            ("put key = " + name).toString();
            // The image is cached before the tables are parsed, so a later failure leaves the
            // image cached without its tables.
            imageCache .put(name, img);

            // The strings are read only to move the stream past them to the tables; they are not
            // kept.
            byte len = dis.readByte();
            String[] masks = new String[len];
            for (int i = 0; i < len; i++) masks[i] = dis.readUTF();


            short[][]   p = readPointTable(dis);
            short[][][] d = readSpriteArray(dis);

            // Both tables are cached under the same key as the image, which is the key
            // getPointTable and getAnimTable look up.
            pointTableCache    .put(name, p);
            animTableCache.put(name, d);

            dis.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Reads size bytes, growing the buffer only as data arrives.
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        if (size < 0) throw new IOException("size " + size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is capped at 4096 bytes, so a large declared size allocates memory only as
        // bytes actually arrive. For example, size 10000 is read in chunks of at most 4096.
        byte[] buf = new byte[Math.min(size, 4096)];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // A stream that ends before size bytes have arrived throws EOFException instead of
            // returning a short array.
            if (n < 0) throw new java.io.EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // Writes v big-endian into out at off.
    private static void writeIntBigEndian(byte[] out, int off, int v) {
        if (out == null) out = new byte[off + 4];
        // Most significant byte first, so 0x01020304 becomes 01 02 03 04, the order
        // DataInputStream.readInt expects.
        out[off]      = (byte) (v >>> 24);
        out[off + 1]  = (byte) (v >> 16);
        out[off + 2]  = (byte) (v >> 8);
        out[off + 3]  = (byte) (v);
    }

    /**
     * Reads a record by id from the given store, closing the store afterwards.
     *
     * @param storeName store to read from
     * @param index record id (-1 reads nothing)
     * @return {@code byte[]} of the record or null
     */
    private static byte[] readBlock(String storeName, int index) {
        try {
            currentStore = RecordStore2.openStore(storeName);
            // Returns null for index -1 or for an empty store. A record id past the end throws
            // inside the try and also gives null.
            if (index != -1 && currentStore != null && currentStore.getNumRecords() > 0)
                return currentStore.getRecord(index);
        } catch (Exception e) {
            ("geTRMSData_" + storeName).toString();
        } finally {
            try {
                // The store is closed on every path, including after a successful return from the
                // try.
                currentStore.close();
            } catch (RecordStoreNotOpenException ge) {
                ge.printStackTrace();
            } catch (StoreException ga) {
                ga.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads a .pak resource pack containing multiple PNG images.
     * Images that were read before an error are kept.
     *
     * @param resName pak resource name
     * @return array of decoded Images
     */
    public static Image[] loadPak(String resName) {
        Image[] images = null;
        int count = 0, index = 0;
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(ResManager.openResource(resName));
            // If the resource cannot be opened or its count cannot be read, count stays 0 and an
            // empty array is returned.
            count = dis.readUnsignedShort();
        } catch (Exception e) {}

        try {
            // Pak layout is an unsigned short count, then for each image an int that is skipped
            // followed by one compact image for readPng.
            images = new Image[count];
            for (index = 0; index < images.length; index++) {
                dis.readInt();
                // A failing image stops the loop. Earlier entries keep their images and later
                // entries stay null.
                images[index] =ResManager.readPng(dis);
            }
        } catch (Exception e) {
            ("pak:" + resName).toString();
            ("ResManager.loadImagesFromPak:" + index).toString();
        } finally {
            try {
                dis.close();
                // cleanUp runs only when close succeeds, because a failed close jumps straight to
                // the ignored catch.
                MainMIDlet.cleanUp();
            } catch (Exception e) {}
        }
        return images;
    }

    /**
     * Loads an array of PNG image files stored in the compact format.
     *
     * @param resNames resource file names (without extension)
     * @return array of decoded Images; missing ones stay null
     */
    public static Image[] loadImages(String[] resNames) {
        Image[] images = new Image[resNames.length];
        int i = resNames.length;
        // Fills the array from the last name to the first, and a failure only leaves its own slot
        // null.
        while (--i >= 0) {
            try {
                ResManager.openResource("/" + resNames[i] + ".png");
                DataInputStream dis = new DataInputStream(ResManager.openResource("/" + resNames[i] + ".png"));
                // These .png files use the compact layout with no leading size int, and each
                // decoded image is passed through Image.copyImage.
                images[i] = Image.copyImage(ResManager.readPng(dis));
            } catch (Exception exception) {
                ("无法找到图片 " + resNames[i] + ".png").toString();
            }
        }
        return images;
    }

    /**
     * Standard PNG signature, written at the start of every rebuilt file.
     */
    private static final byte[] pngSignature =
            { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
    /**
     * Chunk type names. Each one is written before its chunk data and is also included in that
     * chunk's CRC.
     */
    private static final byte[] chunkIhdr = { 'I', 'H', 'D', 'R' };
    private static final byte[] chunkPlte = { 'P', 'L', 'T', 'E' };
    private static final byte[] chunkTrns = { 't', 'R', 'N', 'S' };
    private static final byte[] chunkIdat = { 'I', 'D', 'A', 'T' };
    /**
     * A complete empty closing chunk, written verbatim so that its CRC needs no computing at run
     * time.
     */
    private static final byte[] chunkIend =      { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, (byte) 0x42,
            0x60, (byte) 0x82 };

    // CRC-32 lookup table (IEEE 802.3 polynomial, reversed).
    private static final int[] crcTable = buildCrcTable();

    // CRC-32 computation.
    private static final int crc32(byte[] data, int off, int len) {
        // Starts from all ones and inverts the result, working one byte at a time through the
        // table. Callers pass the type name followed by the data, because a PNG CRC covers both.
        int crc = -1;
        while (--len >= 0)
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[off++]) & 0xFF];
        return ~crc;
    }

    /**
     * Rebuilds a PNG file from the compact format (IHDR body, PLTE, optional tRNS, IDAT)
     * by adding the signature, chunk names, CRCs and IEND, then decodes it.
     *
     * @param in stream positioned at the image data
     * @return the decoded Image
     * @throws IOException read error
     */
    public static Image readPng(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(pngSignature);

        // IHDR
        out.writeInt(13);
        out.write(chunkIhdr);
        // The IHDR body is always 13 bytes, so the compact form stores no length for it.
        byte[] header = new byte[13];
        in.readFully(header);
        out.write(header);
        // Each CRC covers the four type bytes followed by the chunk data, so the two arrays are
        // joined before crc32 is called.
        byte[] headerCrc = new byte[chunkIhdr.length + header.length];
        System.arraycopy(chunkIhdr, 0, headerCrc, 0, chunkIhdr.length);
        System.arraycopy(header, 0, headerCrc, chunkIhdr.length, header.length);
        out.writeInt(crc32(headerCrc, 0, headerCrc.length));

        // PLTE
        int paletteSize = in.readInt();
        // Palette, transparency and image data each carry their own int length in the compact
        // form, and that length is copied unchanged as the chunk length.
        out.writeInt(paletteSize);
        out.write(chunkPlte);
        byte[] palette = new byte[paletteSize];
        in.readFully(palette);
        out.write(palette);
        byte[] paletteCrc = new byte[chunkPlte.length + palette.length];
        System.arraycopy(chunkPlte, 0, paletteCrc, 0, chunkPlte.length);
        System.arraycopy(palette, 0, paletteCrc, chunkPlte.length, palette.length);
        out.writeInt(crc32(paletteCrc, 0, paletteCrc.length));

        // tRNS, present when the flag byte is 1
        if (in.readByte() == 1) {
            int transSize = in.readInt();
            out.writeInt(transSize);
            out.write(chunkTrns);
            byte[] trans = new byte[transSize];
            in.readFully(trans);
            out.write(trans);
            byte[] transCrc = new byte[chunkTrns.length + trans.length];
            System.arraycopy(chunkTrns, 0, transCrc, 0, chunkTrns.length);
            System.arraycopy(trans, 0, transCrc, chunkTrns.length, trans.length);
            out.writeInt(crc32(transCrc, 0, transCrc.length));
        }

        // IDAT
        int dataSize = in.readInt();
        out.writeInt(dataSize);
        out.write(chunkIdat);
        byte[] imageData = new byte[dataSize];
        in.readFully(imageData);
        out.write(imageData);
        byte[] dataCrc = new byte[chunkIdat.length + imageData.length];
        System.arraycopy(chunkIdat, 0, dataCrc, 0, chunkIdat.length);
        System.arraycopy(imageData, 0, dataCrc, chunkIdat.length, imageData.length);
        out.writeInt(crc32(dataCrc, 0, dataCrc.length));

        // IEND
        out.write(chunkIend);
        out.close();
        byte[] png = bytes.toByteArray();
        // The rebuilt bytes form a complete PNG file in memory, which is decoded in a single call.
        return Image.decodeImage(png, png.length);
    }

    /**
     * Loads an animation definition and image set from a .skl file.
     *
     * @param resName the .skl resource name
     * @return a new Animation, or null on failure
     */
    public static Animation loadSkeleton(String resName) {
        Animation ret = null;
        DataInputStream dis = null;
        try {
            // if the resource could not be found, fall back to bing.skl
            InputStream is =ResManager.openResource("/" + resName + ".skl");
        // A missing resource falls back to /bing.skl. If that also fails, reading throws and null
        // is returned.
        if (is==null) is=ResManager.openResource("/bing.skl");

            dis = new DataInputStream(is);
            // A .skl file holds a byte image count, then per image a skipped int and a compact
            // image, then a point table, a frame table and a final int.
            Image[] images = new Image[dis.readByte()];
            for (int i = 0; i < images.length; i++) {
                dis.readInt();
                images[i] = readPng(dis);
            }

            short[][] anchors = readPointTable(dis);
            short[][][] animFrames = readSpriteArray(dis);
            int ver = dis.readInt();
            ret = new Animation(resName, anchors, animFrames, images, ver);

        } catch (Exception e) {

        } finally {
            try {
                // When dis is null, close throws first and the exception is ignored, so cleanUp is
                // skipped.
                dis.close();

                MainMIDlet.cleanUp();
            } catch (Exception oops) {}
        }
        return ret;
    }

    /** A battle action or skill animation by name (loadSkeleton; /bing.skl when it has none). */
    public static Animation findAnimation(String name) {
        // Nothing is cached, so each call reads and decodes the resource again.
        return loadSkeleton(name);
    }

    /**
     * Builds an ActorSprite directly from a DataInputStream: images, point table,
     * frame table and a final int, then returns a copy of it.
     *
     * @param dis DataInputStream at the start of the sprite data
     * @return a copy of the new ActorSprite, or null if the count is -1 or on error
     */
    public static ActorSprite loadSprite(DataInputStream dis) {
        ActorSprite sp = null;
        try {
            int numImages = dis.readInt();
            // An image count of -1 means there is no sprite, and only that int is consumed.
            if (numImages == -1) return null;

            Image[] images = new Image[numImages];
            for (int i = 0; i < images.length; i++) {
                // Unlike the compact images elsewhere, each image here is a whole image file: an
                // int length followed by bytes handed straight to decodeImage.
                byte[] imgBuf = new byte[dis.readInt()];
                dis.readFully(imgBuf);
                images[i] = Image.decodeImage(imgBuf, imgBuf.length);
            }


            short[][] anchors = readPointTable(dis);
            short[][][] animFrames = readSpriteArray(dis);
            int ver = dis.readInt();

            // The parsed sprite stays in pendingSprite after the method returns, while the caller
            // receives only the copy.
            pendingSprite = new ActorSprite("", anchors, animFrames, images, ver);
            pendingSprite.dirFrameMap = Config2.dirFrameMap;
            pendingSprite.stateMap = Config2.stateMap;
            pendingSprite.setState2((byte) 3);
            pendingSprite.setVariantCount((byte) 1);

            // Return a copy
            sp = pendingSprite.copy();
        } catch (Exception e) {
            e.printStackTrace();
            sp = null;
        }
        return sp;
    }

    /**
     * Equivalent to {@code Class.getResourceAsStream}.
     * @return a new InputStream, or null if the resource does not exist
     */
    public static InputStream openResource(String name) {
        ("Open file = " + name).toString();

        // Resolves the name through this class. A name that starts with "/" is taken from the
        // classpath root.
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * Ensures the point and frame tables for an id are cached.
     * Ids below ActorSprite.speedTable.length come from /14_id.hrs in the JAR,
     * larger ones from the horse record store.
     *
     * @param faceIndex resource id
     * @return true if data is loaded successfully
     */
    public static boolean ensureLoaded(int faceIndex) {
        try {
            if (pointTableCache == null) pointTableCache = new Hashtable();
            if (animTableCache == null) animTableCache = new Hashtable();

            String key = Integer.toString(faceIndex);
            short[][]   existingP = (short[][])  pointTableCache.get(key);
            short[][][] existingD = (short[][][])animTableCache.get(key);
            // Both tables must already be cached. If only one is present, both are loaded again.
            if (existingP != null && existingD != null) return true;

            // Try loading from RMS storage (horse store)
            if (faceIndex >=ActorSprite.speedTable.length) {
                if (horseIndexes==null) return false;
                    int index = -1;
                    for (int i = 0; i < horseIndexes.length; i++) {
                        if (horseIndexes[i] == faceIndex) {
                            index = i + 2; // skip the index record
                            break;
                        }
                    }

                    if (index != -1) {
                        byte[] data = readBlock(storeNames[1], index);
                        if (data != null) {
                            // cacheImageBytes also caches the image. True is returned once the
                            // record is read, even if parsing it fails.
                            cacheImageBytes("" + faceIndex, data);
                            return true;
                        }
                    }
                return false;
            }

            // JAR .hrs resource
            InputStream is =ResManager.openResource("/14_" + faceIndex + ".hrs");
            DataInputStream dis = new DataInputStream(is);
            byte len = dis.readByte();
            String[] masks = new String[len];
            for (int i = 0; i < len; i++) masks[i] = dis.readUTF();

            short[][]   p = readPointTable(dis);
            short[][][] d = readSpriteArray(dis);
            pointTableCache    .put(key, p);
            animTableCache.put(key, d);
            dis.close();
            return true;
        } catch (Exception e) {}
        // Reached after any read failure in the JAR branch or any other exception, with nothing
        // cached for the id.
        return false;
    }

    /**
     * Reads a frame data array: byte count, then for each entry a byte count of rows,
     * each row a byte length followed by that many shorts.
     * @param dis data stream
     * @return frame data
     * @throws IOException read error
     */
    private static short[][][] readSpriteArray(DataInputStream dis) throws IOException {
        // All three counts are single signed bytes, so each level holds at most 127 entries. For
        // example, bytes 1, 1, 2 followed by two shorts yield {{{a, b}}}.
        short[][][] data = new short[dis.readByte()][][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new short[dis.readByte()][];
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = new short[dis.readByte()];
                for (int k = 0; k < data[i][j].length; k++) {
                    data[i][j][k] = dis.readShort();
                }
            }
        }
        return data;
    }

    /**
     * Reads a point table: two bytes giving rows and columns, then rows × columns shorts.
     * @param dis data stream
     * @return point table
     * @throws IOException read error
     */
    private static short[][] readPointTable(DataInputStream dis) throws IOException {
        // Array.newInstance with {rows, cols} builds a rectangular short[rows][cols]. For example,
        // 2 and 3 read six shorts, row by row.
        int[] dims = { dis.readByte(), dis.readByte() };
        short[][] data = (short[][]) Array.newInstance(short.class, dims);
        for (int i = 0; i < data.length; i++) {
            for (int k = 0; k < data[i].length; k++)
                data[i][k] = dis.readShort();
        }
        return data;
    }

    /**
     * Returns a copy of a sprite cached from the skill record store.
     *
     * @param faceIndex resource id
     * @return a copy of the cached ActorSprite, or null if no record is found
     */
    public static ActorSprite getSprite(int faceIndex) {
        ActorSprite sprite = (ActorSprite) spriteCache.get(Integer.toString(faceIndex));
        // Only a cache miss touches the store. A failure caches nothing, so later calls try again.
        if (sprite == null) {
            try {
                int i, idx = -1;
                byte[] dataB = null;
                if (skillIndexes != null) {
                    for (i = 0; i < skillIndexes.length; i++)
                        if (skillIndexes[i] == faceIndex) {
                            idx = i + 2;
                            break;
                        }
                    if (idx != -1) dataB = readBlock(storeNames[0], idx);
                }
                if (dataB == null) return null;
                ByteArrayInputStream bais = new ByteArrayInputStream(dataB);
                DataInputStream dis = new DataInputStream(bais);
                // A skill record holds a byte image count, then per image a skipped int and a
                // compact image, then a point table, a frame table and an int passed as the last
                // constructor value.
                Image[] images = new Image[dis.readByte()];
                for (i = 0; i < images.length; i++) {
                    dis.readInt();
                    images[i] = readPng(dis);
                }
                short[][]   p = readPointTable(dis);
                short[][][] d = ActorSprite.padFrames(readSpriteArray(dis));
                int fps = dis.readInt();
                sprite = new ActorSprite("", p, d, images, fps);
                spriteCache.put(Integer.toString(faceIndex), sprite);
            } catch (Exception oops) {}
        }
        // Callers always get copy() of the cached sprite, never the cached instance itself.
        return sprite == null ? null : sprite.copy();
    }

    /**
     * Reads the first record of a store: a 4-byte version followed by 4-byte ids.
     *
     * @return [version(Integer), indexes(int[])], or null if the record is missing
     */
    private static Object[] readIndexBlock(String storeName) throws IOException {
        Object[] ret = null;
        // Record 1 is the index record that saveBlock writes first.
        byte[] data = readBlock(storeName, 1);
        if (data == null) return null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int ver = dis.readInt();
        // The id count comes from the record length: 16 bytes give (16 >> 2) - 1 = 3 ids after the
        // version. Trailing bytes beyond a multiple of four are ignored.
        int[] indexes = new int[(data.length >> 2) - 1];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = dis.readInt();
        dis.close();
        bais.close();
        ret = new Object[]{ new Integer(ver), indexes };

        return ret;
    }

    /**
     * Reads the skill store index, whose literal name matches storeNames[0]. Returns -1 when there
     * is no index record; otherwise returns the stored version. On an exception it prints the
     * error and returns the current skillVersion.
     */
    public static int loadSkillIndex() {
        try {
            Object[] obj = readIndexBlock("THOLF");
            if (obj == null) return -1;
            skillVersion = ((Integer) obj[0]).intValue();
            skillIndexes = (int[]) obj[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skillVersion;
    }

    /**
     * Same as loadSkillIndex but for the horse store, storeNames[1], filling horseVersion and
     * horseIndexes.
     */
    public static int loadHorseIndex() {
        try {
            Object[] obj = readIndexBlock("THOLH");
            if (obj == null) return -1;
            horseVersion = ((Integer) obj[0]).intValue();
            horseIndexes = (int[]) obj[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return horseVersion;
    }

    /**
     * Same as loadSkillIndex but for the firework store, storeNames[2], filling fireworksVersion
     * and fireworkIndexes.
     */
    public static int loadFireworkIndex() {
        try {
            Object[] obj = readIndexBlock("THOLY");
            if (obj == null) return -1;
            fireworksVersion = ((Integer) obj[0]).intValue();
            fireworkIndexes = (int[]) obj[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fireworksVersion;
    }

    /**
     * Loads an animation from the firework record store.
     *
     * @param id resource id
     * @return a new Animation, or null if no record is found or on failure
     */
    public static Animation getFireworks(int id) {
        Animation anim;
        try {
            byte[] data = null;
            // Without a firework index or a matching id, null is returned without opening the
            // store.
            if (fireworkIndexes != null) {
                int index = -1;
                for (int i = 0; i < fireworkIndexes.length; i++)
                    if (fireworkIndexes[i] == id) {
                        index = i + 2;
                        break;
                    }
                if (index != -1) data = readBlock(storeNames[2], index);
            }
            if (data == null) {
                anim = null;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The record bytes are parsed entirely by the Animation stream constructor.
                anim = new Animation(dis);
            }
        } catch (Exception e) {
            ("getFireworks :" + id).toString();
            anim = null;
        }
        return anim;
    }

    /**
     * Checks the cache first and falls back to ensureLoaded. Returns null when the id still has no
     * point table afterwards.
     */
    public static short[][] getPointTable(int faceIndex) {
        if (pointTableCache == null) pointTableCache = new Hashtable();
        short[][] p = (short[][]) pointTableCache.get(Integer.toString(faceIndex));
        if (p == null) {
            ResManager.ensureLoaded(faceIndex);
            p = (short[][]) pointTableCache.get(Integer.toString(faceIndex));
        }
        return p;
    }

    /**
     * Same lookup as getPointTable but for frame tables, sharing ensureLoaded, which fills both
     * caches together.
     */
    public static short[][][] getAnimTable(int index) {
        if (animTableCache == null) animTableCache = new Hashtable();
        short[][][] d = (short[][][]) animTableCache.get(Integer.toString(index));
        if (d == null) {
            ResManager.ensureLoaded(index);
            d = (short[][][]) animTableCache.get(Integer.toString(index));
        }

        return d;
    }

    /**
     * Reads the effects of the 2/54 reply: int n, then n effect ids (int); null when n is 0.
     */
    public static int[] readEffects(DataInputStream in) throws IOException {
        // A count of 0 gives null instead of an empty array, and applyEffects needs a non-null
        // array.
        int[] ids = new int[in.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readInt();
        }
        return ids.length == 0 ? null : ids;
    }

    /** Loads the animation of each effect id from the firework store into pendingCache. */
    public static void applyEffects(Object effects) {
        // Ids with no firework record are skipped, and a repeated id replaces the earlier entry.
        int[] ids = (int[]) effects;
        for (int i = 0; i < ids.length; i++) {
            Animation anim = getFireworks(ids[i]);
            if (anim != null) {
                pendingCache.put(Integer.toString(ids[i]), anim);
            }
        }
    }

    public static void loadBattleImages() {
        battleImages = ResManager.loadPak("/battle.pak");
    }

    /** Clears the point and frame table caches. */
    public static final void clearCaches() {

        // imageCache and spriteCache are left untouched here; clearImageCache handles the images.
        if (pointTableCache != null)
            pointTableCache.clear();
        if (animTableCache != null)
            animTableCache.clear();

    }

    /**
     * Removes only the cached images. Point and frame tables remain, so ensureLoaded can still
     * return true for an id whose image is gone.
     */
    public static void clearImageCache() {

        if (imageCache != null)
            imageCache.clear();

    }

    /**
     * Drops every animation that applyEffects stored.
     */
    public static void clearPending() {

        pendingCache.clear();
    }

    /**
     * Writes the horse block the same way as the other types. horseIndexes and horseData must be
     * set first, as loadBlock does.
     */
    private static void writeHorseBlock() {
        saveBlock(storeNames[1], horseVersion, horseIndexes, horseData);

        for (int ii = 0; ii < horseIndexes.length; ii++)
            ("horse_indexs" + horseIndexes[ii]).toString();

    }

    private static final int[] buildCrcTable() {
        int i, k, crc;
        int[] crcTable = new int[256];
        for (i = 0; i < 256; i++) {
            k = 8;
            crc = i;
            // Eight shift-and-xor rounds per byte value give that byte's CRC remainder, which
            // crc32 then applies one byte at a time.
            while (--k >= 0)
                if ((crc & 1) != 0)
                    crc = (crc >>> 1) ^ 0xEDB88320;
                else
                    crc = crc >>> 1;
            crcTable[i] = crc;
        }
        return crcTable;
    }
}
