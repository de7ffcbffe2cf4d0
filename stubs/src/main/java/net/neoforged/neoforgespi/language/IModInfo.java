// Stand-in for NeoForge's IModInfo: one [[mods]] entry of a neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The version as written; real NeoForge gives an ArtifactVersion, whose toString() is this. */
    String getVersion();
}
