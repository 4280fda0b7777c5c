package pridanix.mirum.collectionview.controller;

import pridanix.mirum.model.Tile;

/**
 * To hold load state and reference to the model.
 */
public class FixedLayoutTileHelper
{
    public final Tile tile;
    /**
     * Each helper starts as NONE; only setLoadState changes it, and it does so without
     * synchronization.
     */
    private TileLoadState _loadState = TileLoadState.NONE;

    /**
     * Load state of the tile.
     */
    public static enum TileLoadState
    {
        /**
         * Asset in the tiles not loaded.
         */
        NONE,

        /**
         * Loaded tile assets and also overlays.
         */
        TILE_ASSETS_AND_OVERLAYS
    }

    public FixedLayoutTileHelper(Tile tile)
    {
        this.tile = tile;
    }

    /**
     * Returns the current state of tile load.
     */
    public TileLoadState getLoadState()
    {
        return _loadState;
    }

    /**
     * Set the load state of the tile.
     */
    public void setLoadState(TileLoadState loadState)
    {
        this._loadState = loadState;
    }
}
