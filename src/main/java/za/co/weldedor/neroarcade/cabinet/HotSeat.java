package za.co.weldedor.neroarcade.cabinet;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.MultiplayerModule;

/**
 * Decides whether a game is played hot-seat: it has at least two seats and its
 * multiplayer module overrides {@link MultiplayerModule#activeSeatMask}.
 */
public final class HotSeat
{
    /**
     * Per concrete module class: does it override {@code activeSeatMask} rather than
     * inherit the default? Computed once per class.
     */
    private static final ClassValue<Boolean> OVERRIDES_MASK =
        new ClassValue<>()
        {
            @Override
            protected Boolean computeValue(Class<?> type)
            {
                try
                {
                    return type.getMethod("activeSeatMask", ModuleContext.class)
                        .getDeclaringClass() != MultiplayerModule.class;
                }
                catch (NoSuchMethodException | SecurityException e)
                {
                    return false;
                }
            }
        };

    private HotSeat()
    {
    }

    /**
     * True when {@code game} has at least two seats and its module overrides the
     * active seat mask.
     */
    public static boolean is(ResolvedGame game)
    {
        if (game == null) return false;
        if (game.seats() < 2) return false;
        return OVERRIDES_MASK.get(game.multiplayer().getClass());
    }
}
