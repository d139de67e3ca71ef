/**
 * An item definition of GameCore.itemDefs. Type 0 is a weapon, 1 armour and 2 a usable item.
 */
public final class Item {
    /**
     * An item's id is its position in itemDefs. A shop sells it for price and buys it back for
     * half.
     */
    public String name;
    public int type;
    public int hpGain;
    public int mpGain;
    public int attackBonus;
    public int defenseBonus;
    public int price;
    public String message;

    public Item(String name, int type, int hpGain, int mpGain, int attackBonus, int defenseBonus, int price, String message) {
        this.name = name;
        this.type = type;
        this.hpGain = hpGain;
        this.mpGain = mpGain;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.price = price;
        this.message = message;
    }
}
