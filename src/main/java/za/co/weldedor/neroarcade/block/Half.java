package za.co.weldedor.neroarcade.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Which cell of a two-tall block this state occupies. */
public enum Half implements StringRepresentable {
    LOWER,
    UPPER;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
