package za.co.weldedor.neroarcade.client.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the body still while play is keyed.
 */
public final class SeatedInput extends ClientInput {
	@Nullable
	private static ClientInput original;
	@Nullable
	private static LocalPlayer owner;

	private SeatedInput() {
	}

	@Override
	public void tick() {
		this.keyPresses = Input.EMPTY;
		this.moveVector = Vec2.ZERO;
	}

	/**
	 * Swap the player's input out or restore it, idempotently and only touching what it owns.
	 *
	 * @param seated true while a match is keyed
	 */
	public static void hold(@Nullable LocalPlayer player, boolean seated) {
		if (player == null) {
			original = null;
			owner = null;
			return;
		}
		if (seated) {
			// Only grab the live input the first time. Writing it again every tick would
			// capture our own constant and lose the player's for good.
			if (!(player.input instanceof SeatedInput)) {
				original = player.input;
				owner = player;
				player.input = new SeatedInput();
			}
			return;
		}
		// Put it back ONLY on the instance we took it from. Any other player instance
		// gets a fresh keyboard input instead.
		if (player.input instanceof SeatedInput) {
			final ClientInput back = owner == player ? original : null;
			player.input = back != null ? back : new KeyboardInput(Minecraft.getInstance().options);
			original = null;
			owner = null;
		}
	}
}
