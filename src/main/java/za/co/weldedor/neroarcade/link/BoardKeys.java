package za.co.weldedor.neroarcade.link;

/** Builds leaderboard cartridge keys. */
final class BoardKeys {
    private BoardKeys() {
    }

    /** Leaderboards are keyed by cartridge id alone; the lineage root is not part of the key. */
    static String cartridgeKey(String cartridgeId, String lineageRoot) {
        return cartridgeId;
    }
}
