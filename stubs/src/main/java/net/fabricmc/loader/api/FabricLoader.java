// Stand-in for Fabric Loader's FabricLoader: the mods found from the fabric.mod.json files on the class path and the NeroEconomy stand-in, the side and the config dir.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/** Exists only once the host has {@link #launch launched} Fabric; {@link #getInstance()} refuses before. */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final EnvType side;
    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(EnvType side, Path gameDir) {
        this.side = side;
        this.gameDir = gameDir;
        try {
            // Only ids read from these files and the sibling entry count as loaded, whereas Fabric
            // Loader also lists built-in mods such as minecraft, java and fabricloader.
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    add(json.get("id").getAsString(), json.get("version").getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        add(SiblingEconomy.MOD_ID, SiblingEconomy.VERSION);
    }

    private void add(String id, String version) {
        ModMetadata meta = new ModMetadata() {
            @Override public String getId() { return id; }
            @Override public Version getVersion() { return () -> version; }
        };
        mods.put(id, () -> meta);
    }

    /** Stand-in only: the host starts Fabric on this side with this game folder. */
    public static synchronized FabricLoader launch(EnvType side, Path gameDir) {
        instance = new FabricLoader(side, gameDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) throw new IllegalStateException("Fabric is not the running loader");
        return loader;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    public EnvType getEnvironmentType() {
        return side;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * The folder is only resolved here and never created, whereas Fabric Loader creates the config
     * folder if it is missing.
     */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
