/*
 * Lists eight compass directions and a center, each with a graphics constant from 0 to 8 and
 * fractional dx, dy offsets.
 */
package util;

public enum Compass{
    EAST(0, 1, 0.5f), NORTHEAST(1, 1, 0), NORTH(2, 0.5f, 0), NORTHWEST(3, 0, 0),
    WEST(4, 0, 0.5f), SOUTHWEST(5, 0, 1), SOUTH(6, 0.5f, 1), SOUTHEAST(7, 1, 1),
    CENTER(8, 0.5f, 0.5f);
    private static Compass[] values;
    /**
     * Caches values() on first use, so each later lookup reuses one array instead of copying it.
     */
    public static Compass value(int index){
        if(values==null)values=values();
        return values[index];
    }
    public final float dx, dy;
    public final int gfxConstant;
    Compass(int gfxConstant, float dx, float dy){
        this.gfxConstant=gfxConstant;
        this.dx=dx;
        this.dy=dy;
    }
}
