/**
 * One of the game's objects; objects[0] is the player.
 */
public class Entity {
    // The player's kind, as picked with select: 0 is the first kind of the game's text table.
    public int kind = 0;
}
