// Stand-in for Forge's IModInfo: one [[mods]] entry of a mods.toml.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The version as written; real Forge gives an ArtifactVersion, whose toString() is this. */
    String getVersion();
}
