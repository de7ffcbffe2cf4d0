// Stand-in for Forge's ModList: the mods of the META-INF/mods.toml files on the class path, once Forge is launched.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static volatile ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        try {
            ClassLoader loader = ModList.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                String text;
                try (var in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (Map<String, String> entry : modEntries(text)) {
                    String id = entry.get("modId");
                    String version = entry.getOrDefault("version", "0");
                    mods.put(id, new ModContainer(new IModInfo() {
                        @Override public String getModId() { return id; }
                        @Override public String getVersion() { return version; }
                    }));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in only: the host starts Forge on this side with this game folder. */
    public static synchronized ModList launch(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.gameDir = gameDir;
        instance = new ModList();
        return instance;
    }

    public static ModList get() {
        ModList list = instance;
        if (list == null) throw new IllegalStateException("Forge is not the running loader");
        return list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    /** The key = "value" lines of each [[mods]] table (the plain TOML a mods.toml is written in). */
    private static List<Map<String, String>> modEntries(String toml) {
        List<Map<String, String>> entries = new ArrayList<>();
        Map<String, String> entry = null;
        for (String line : toml.lines().map(String::strip).toList()) {
            if (line.startsWith("[")) {
                entry = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                if (entry != null) entries.add(entry);
            } else if (entry != null && line.contains("=")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                entry.put(line.substring(0, line.indexOf('=')).strip(), value.replaceAll("^\"|\"$", ""));
            }
        }
        return entries;
    }
}
