/*
 * Loads the item table from the classpath resource /dat2 into the static items array, one ItemData
 * per record. loadAll reads a short record count, then calls read once per record on the same
 * stream. Each read must consume exactly one record's bytes for the next record to line up. After
 * each read, loadAll stores the record's position in index, since the stream does not carry it.
 * Read or lookup failures are caught and printed, not thrown, so callers may find items null or
 * partly filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemData {
    public String name;
    public String description;
    public short price;
    public short weight;
    public short index;
    public byte category;
    public byte slot;
    public byte kind;
    public byte power;
    public byte defense;
    public byte agility;
    public byte spirit;
    public byte luck;
    public byte levelReq;
    public short attackBonus;
    public short hitBonus;
    public short defenseBonus;
    public short magicBonus;
    public short speedBonus;
    public short dodgeBonus;
    public short statusOne;
    public short statusTwo;
    public short statusThree;
    public short statusFour;
    public boolean usable;
    public boolean stackable;
    public boolean equippable;
    public boolean sellable;
    public boolean droppable;
    public boolean tradable;
    public boolean rare;
    public boolean hidden;
    public byte iconIndex;
    public byte targetType;
    public short useRange;
    public short useValue;
    public byte effectOne;
    public byte effectTwo;
    public byte effectThree;
    public byte effectFour;
    public byte effectFive;
    public byte effectSix;
    public byte effectSeven;
    public byte effectEight;
    public boolean special;
    /**
     * Filled by loadAll, where entry i gets index i. It stays null if loadAll has not run, or
     * fails before the array is created.
     */
    public static ItemData[] items;

    public ItemData() {
    }

    public static void loadAll() {
        try {
            String path = "/dat2";
            // path.getClass() is String.class, and the leading slash makes the name absolute from
            // the classpath root. If the resource is absent, getResourceAsStream returns null and
            // the first read throws, which the catch below absorbs.
            DataInputStream inputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            short len = inputStream.readShort();
            // The array is assigned before any record is read, so a failure part way leaves later
            // entries null. A negative count throws before assignment and leaves the previous
            // items in place.
            items = new ItemData[len];
            for (int i = 0; i < len; ++i) {
                items[i] = new ItemData();
                items[i].read(inputStream);
                items[i].index = (short)i;
            }
            inputStream.close();
            inputStream = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads one record in the file's byte order, which differs from the field declarations, so any
     * change here must match the data layout. The leading byte is read and dropped.
     */
    public void read(DataInputStream inputStream) throws IOException {
        inputStream.readByte();
        this.name = inputStream.readUTF();
        this.price = inputStream.readShort();
        this.category = inputStream.readByte();
        this.slot = inputStream.readByte();
        this.levelReq = inputStream.readByte();
        this.statusOne = inputStream.readShort();
        // statusTwo and statusFour are stored as single signed bytes widened to short, so they
        // range from -128 to 127, unlike the two-byte statusOne and statusThree.
        this.statusTwo = inputStream.readByte();
        this.statusThree = inputStream.readShort();
        this.statusFour = inputStream.readByte();
        this.usable = inputStream.readBoolean();
        this.stackable = inputStream.readBoolean();
        this.sellable = inputStream.readBoolean();
        this.equippable = inputStream.readBoolean();
        this.droppable = inputStream.readBoolean();
        this.tradable = inputStream.readBoolean();
        this.rare = inputStream.readBoolean();
        this.hidden = inputStream.readBoolean();
        this.iconIndex = inputStream.readByte();
        this.targetType = inputStream.readByte();
        this.useRange = inputStream.readShort();
        this.useValue = inputStream.readShort();
        this.effectOne = inputStream.readByte();
        this.effectTwo = inputStream.readByte();
        this.effectThree = inputStream.readByte();
        this.effectFour = inputStream.readByte();
        this.effectFive = inputStream.readByte();
        this.effectSix = inputStream.readByte();
        this.effectSeven = inputStream.readByte();
        this.effectEight = inputStream.readByte();
        // Bonuses are stored attack, defense, speed, magic, hit, dodge, not in declaration order.
        this.attackBonus = inputStream.readShort();
        this.defenseBonus = inputStream.readShort();
        this.speedBonus = inputStream.readShort();
        this.magicBonus = inputStream.readShort();
        this.hitBonus = inputStream.readShort();
        this.dodgeBonus = inputStream.readShort();
        this.weight = inputStream.readShort();
        this.description = inputStream.readUTF();
        // The five stat bytes and the special flag come after the description string, at the very
        // end of the record.
        this.kind = inputStream.readByte();
        this.power = inputStream.readByte();
        this.defense = inputStream.readByte();
        this.agility = inputStream.readByte();
        this.spirit = inputStream.readByte();
        this.luck = inputStream.readByte();
        this.special = inputStream.readBoolean();
    }
}
