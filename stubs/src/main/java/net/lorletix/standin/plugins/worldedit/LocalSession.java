// Stand-in for WorldEdit's com.sk89q.worldedit.LocalSession: one player's selection.
package net.lorletix.standin.plugins.worldedit;

public final class LocalSession {

    private volatile Region selection;

    /** The selected region; throws while nothing is selected, as WorldEdit's IncompleteRegionException does. */
    public Region getSelection() {
        Region region = selection;
        if (region == null) {
            throw new IllegalStateException("Make a region selection first.");
        }
        return region;
    }

    /** Sets or (null) clears the selection. */
    public void setSelection(Region region) {
        this.selection = region;
    }
}
