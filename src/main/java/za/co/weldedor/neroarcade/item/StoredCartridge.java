package za.co.weldedor.neroarcade.item;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import za.co.weldedor.neroarcade.compat.NbtCompat;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;

/**
 * The component value of a {@link CartridgeItem}: the NBT encoding of a game
 * definition as written on the disc. The tag is copied on the way in and out,
 * so no holder shares the live tag.
 */
public record StoredCartridge(CompoundTag tag) {

    /** Copy-in: a null tag becomes an empty one. */
    public StoredCartridge {
        tag = tag == null ? new CompoundTag() : tag.copy();
    }

    /** A defensive copy of the stored tag. */
    @Override
    public CompoundTag tag() {
        return tag.copy();
    }

    /** The component is persisted and synchronised as its NBT tag. */
    public static final Codec<StoredCartridge> CODEC = CompoundTag.CODEC
            .xmap(StoredCartridge::new, StoredCartridge::tag);

    /**
     * Encodes a definition for the disc.
     *
     * @throws ValidationError when the definition is not encodable
     */
    public static StoredCartridge of(GameDef def) throws ValidationError {
        return new StoredCartridge(CartridgeValidator.encode(def));
    }

    /**
     * Decodes the stored definition (see {@link CartridgeValidator#decode}).
     *
     * @throws ValidationError for a tag the validator refuses
     */
    public GameDef decode() throws ValidationError {
        return CartridgeValidator.decode(tag);
    }

    /**
     * Decodes and validates the stored definition.
     *
     * @return the resolved game
     * @throws ValidationError when decoding or validation fails
     */
    public ResolvedGame resolve() throws ValidationError {
        return CartridgeValidator.validate(decode());
    }

    /** The decoded definition, or empty when the tag is unreadable. */
    public Optional<GameDef> tryDecode() {
        try {
            return Optional.of(decode());
        } catch (ValidationError refused) {
            return Optional.empty();
        }
    }

    /**
     * The reason a stored cartridge cannot be resolved, or empty when it
     * resolves. Stronger than {@link #tryDecode}: a disc that decodes can
     * still be refused here.
     */
    public Optional<ValidationError> error() {
        try {
            resolve();
            return Optional.empty();
        } catch (ValidationError refused) {
            return Optional.of(refused);
        }
    }

    /**
     * The disc's {@code title} with control characters removed, cut to 32
     * code points and stripped.
     *
     * @return the sanitized title, or empty when the disc carries none
     */
    public String rawTitle() {
        String title = NbtCompat.getStringOr(tag, "title", "");
        StringBuilder out = new StringBuilder();
        title.codePoints().filter(c -> !Character.isISOControl(c)).limit(32)
                .forEach(out::appendCodePoint);
        return out.toString().strip();
    }

    /** The raw id string, or empty when the disc carries none. */
    public String rawId() {
        return NbtCompat.getStringOr(tag, "id", "");
    }
}
