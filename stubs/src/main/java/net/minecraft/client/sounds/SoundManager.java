// Stand-in for Minecraft's SoundManager: keeps the sounds played, for the host to read; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) { played.add(sound); }

    /** The sounds played since the last call, oldest first. */
    public List<SimpleSoundInstance> drainPlayed() {
        List<SimpleSoundInstance> out = List.copyOf(played);
        played.clear();
        return out;
    }
}
