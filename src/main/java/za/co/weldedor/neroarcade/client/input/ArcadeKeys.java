package za.co.weldedor.neroarcade.client.input;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The cabinet's control surface, as client key mappings.
 *
 * <p>Two panels share one set of actions:
 * <ul>
 *   <li><b>In the world</b>, {@link #worldMask()} polls Minecraft's ordinary
 *       {@link KeyMapping} state.</li>
 *   <li><b>On the arcade screen</b>, {@link #screenKey} keeps a mask fed from the
 *       key events that reach the open Screen.</li>
 * </ul>
 * Both are ordinary mappings, so they can be rebound in Controls.
 */
public final class ArcadeKeys {
	/** The Controls category every cabinet key is listed under. */
	public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
			Identifier.fromNamespaceAndPath("neroarcade", "arcade"));

	public static final KeyMapping UP = key("up", 87);
	public static final KeyMapping DOWN = key("down", 83);
	public static final KeyMapping LEFT = key("left", 65);
	public static final KeyMapping RIGHT = key("right", 68);

	public static final KeyMapping BUTTON_A = key("a", 32);
	public static final KeyMapping BUTTON_B = key("b", 340);

	/** Aiming has its own four keys, separate from the d-pad. */
	public static final KeyMapping AIM_UP = key("aim_up", 265);

	public static final KeyMapping AIM_DOWN = key("aim_down", 264);
	public static final KeyMapping AIM_LEFT = key("aim_left", 263);
	public static final KeyMapping AIM_RIGHT = key("aim_right", 262);

	private static final List<KeyMapping> ALL = List.of(
			UP, DOWN, LEFT, RIGHT, BUTTON_A, BUTTON_B, AIM_UP, AIM_DOWN, AIM_LEFT, AIM_RIGHT);

	private static int screenHeld;

	private ArcadeKeys() {
	}

	private static KeyMapping key(String name, int defaultKey) {
		return new KeyMapping("key.neroarcade." + name, defaultKey, CATEGORY);
	}

	/** Every cabinet key. List order fixes the bit order of the masks. */
	public static List<KeyMapping> all() {
		return ALL;
	}

	/** Keys held right now, polled from the world. */
	public static int worldMask() {
		int mask = 0;
		for (int i = 0; i < ALL.size(); i++) {
			if (ALL.get(i).isDown()) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	public static int screenMask() {
		return screenHeld;
	}

	/**
	 * Feed the screen panel. Returns whether the key was ours (and therefore
	 * swallowed).
	 */
	public static boolean screenKey(KeyEvent event, boolean down) {
		// Escape is never taken: it is how the player leaves the arcade screen.
		if (event.isEscape()) {
			return false;
		}

		boolean matched = false;
		for (int i = 0; i < ALL.size(); i++) {
			if (ALL.get(i).matches(event)) {
				screenHeld = down ? screenHeld | (1 << i) : screenHeld & ~(1 << i);
				matched = true;
			}
		}
		return matched;
	}

	/**
	 * Drop held screen keys when the screen closes. A key released *while the
	 * screen is closed* must not reappear as a stuck direction next time it opens.
	 */
	public static void releaseScreenKeys() {
		screenHeld = 0;
	}

	/** Translate a key bitmask into a simulation input for the current phase. */
	public static SeatInput toInput(int mask, BusPhase phase) {
		return InputSender.toInput(mask, phase);
	}
}
