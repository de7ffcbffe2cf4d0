// Stand-in for Minecraft's TextureManager: the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    /**
     * Only forgets the id; Minecraft's manager also closes the texture.
     */
    public void release(Identifier id) { textures.remove(id); }

    public @Nullable AbstractTexture getTexture(Identifier id) { return textures.get(id); }

    public Set<Identifier> ids() { return textures.keySet(); }
}
