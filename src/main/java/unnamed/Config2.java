package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A monster (or NPC) as a battle unit: an entity whose data is an IntRecord holding stats 0..17
 * (level, experience it gives, hp, mp, max hp, max mp, attack min/max, defence, ...).
 * The map data (3/5) keeps one per monster type in RoomScene.templates; a battle copies them.
 * In a battle, id is the unit id and typeId the id of the template it was made from.
 *
 * Stream forms: the template record read by Config2(ActorSprite, in) is
 * int id, UTF name, 18 ints stats; readFields(id, in) (reply 7/1) reads the look first:
 * int imageCount, imageCount x (int length, PNG bytes), short matrix, short table, int packed
 * (imageCount 0 = no look of its own), then UTF name, 18 ints stats.
 */
public final class Config2 extends ItemMenu {
    // Battle sprites have one frame set per group: directions 0..3 use set 0, 4..7 set 1.
    public static final byte[] defaultDirFrameMap = {0, 0, 0, 0, 1, 1, 1, 1};
    // Battle states 0..3 (standing) use row 1, 4 (dead) row 0, 5 (acting) row 2.
    public static final byte[] defaultStateMap = {1, 1, 1, 1, 0, 2};
    // The same maps under the names the sprite loader uses for the players' battle sprites.
    public static final byte[] dirFrameMap = defaultDirFrameMap;
    public static final byte[] stateMap = defaultStateMap;
    // The monster the player last dealt with on the map; cleared when the game is left.
    public static Config2 current;
    public int typeId;
    // The side it fights on, and its data (the same object as data; null until it is read).
    public Group group;
    public Combatant combatant;
    // Position slot of the unit on its side of the battle field, as the server gives it.
    public int slotIndex;

    public Config2(int id) {
        super(id, null);
        this.typeId = id;
    }

    public Config2(ActorSprite actor, DataInputStream in) throws IOException {
        // The id comes first in the stream. It becomes both id and typeId.
        this(in.readInt());
        this.actor = actor;
        this.readStats(in);
    }

    /**
     * The look of a monster that has no images of its own: the placeholder image "muban" as a
     * one-part sprite, the same frame in each of the 12 frame sets that its 4 variants and 3 states
     * can ask for, on the map and in battle.
     */
    public static ActorSprite createActor(String name) {
        Image image = ResManager.loadImages(new String[] {"muban"})[0];
        // With no placeholder image the part is 0 x 0, and the sprite still has a frame in each
        // set.
        int width = image != null ? image.getWidth() : 0;
        int height = image != null ? image.getHeight() : 0;
        short[][] parts = {{0, 0, 0, (short) width, (short) height}};
        short[][][] frames = new short[12][][];
        for (int i = 0; i < frames.length; ++i) {
            // The frame's offset is minus half the image height, rounded down: a 48-pixel image
            // gives -24, a 47-pixel one -23.
            frames[i] = new short[][] {{0, 0, (short) -(height >> 1)}};
        }
        // Packed value 1: frame time 1 (a frame per tick), so an action's frames come to an end.
        return new ActorSprite(name, parts, frames, new Image[] {image}, 1);
    }

    /** Reads the look, name and stats of the monster with the given id (reply 7/1). */
    public final void readFields(int id, DataInputStream in) throws IOException {
        this.id = id;
        int imageCount = in.readInt();
        if (imageCount != 0) {
            Image[] images = new Image[imageCount];
            for (int i = 0; i < images.length; ++i) {
                // The length comes from the stream. A negative length throws
                // NegativeArraySizeException before any bytes are read.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                images[i] = Image.decodeImage(bytes, bytes.length);
            }
            // The arguments are read left to right, which matches the stream order: matrix, table,
            // then the packed int.
            this.actor = new ActorSprite("", ItemMenu.readShortMatrix(in), ItemMenu.readShortTable3(in), images, in.readInt());
        } else {
            this.actor = createActor("");
        }
        // Both branches leave the look with a single variant.
        this.actor.setVariantCount((byte) 1);
        this.readStats(in);
    }

    private void readStats(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.setData(new IntRecord(this.id, this.name, in));
        // setData stores the record in data. combatant has to be pointed at the same object by
        // hand.
        this.combatant = this.data;
    }

    public final Combatant getCombatant() {
        return this.data;
    }

    public final int getKey() {
        return this.id;
    }

    /** A new unit of the same type: own copies of the look and the stats. */
    @Override
    public ItemMenu copy() {
        Config2 copy = new Config2(this.id);
        copy.name = this.name;
        // The constructor set typeId to id, so it is overwritten with the template's typeId.
        copy.typeId = this.typeId;
        copy.slotIndex = this.slotIndex;
        copy.setListener(this.listener);
        copy.setActor(this.actor.copy());
        copy.setData(this.data.copy());
        // Without this line the copy's combatant would stay null, because the constructor never
        // sets it.
        copy.combatant = copy.data;
        return copy;
    }
}
