package net.lorletix.regions.core.gui;

/** Slot arithmetic for chest menus nine columns wide. */
public final class Slots {

    private Slots() {
    }

    /**
     * The slots inside the border ring of a menu with {@code rows} rows, row by row: rows 1 to
     * rows - 2 and columns 1 to 7. Six rows give 28 slots (10-16, 19-25, 28-34, 37-43) and four
     * rows give 14.
     */
    public static int[] inner(int rows) {
        int innerRows = Math.max(0, rows - 2);
        int[] slots = new int[innerRows * 7];
        for (int row = 0; row < innerRows; row++) {
            for (int column = 0; column < 7; column++) {
                slots[row * 7 + column] = (row + 1) * 9 + column + 1;
            }
        }
        return slots;
    }
}
