package za.co.weldedor.neroarcade.cabinet;

import java.util.function.BooleanSupplier;

/**
 * How a seat is taken. Pure, so the order below needs no level.
 */
final class SeatTake {

    private SeatTake() {
    }

    /**
     * <ol>
     *   <li>Free seat? else TAKEN (spend nothing).</li>
     *   <li>Claim the registry row, else TAKEN.</li>
     *   <li>Pay, else release the claim: UNPAID.</li>
     *   <li>Bind, else release the claim: IN_PROGRESS or TAKEN.</li>
     * </ol>
     */
    static ArcadeCabinetBlockEntity.SeatResult payThenBind(SeatRegistry registry, SeatRegistry.SeatKey key,
            MatchHost current, int index, Seat candidate, BooleanSupplier pay) {
        if (current.seat(index) != null) {
            return ArcadeCabinetBlockEntity.SeatResult.TAKEN;
        }
        if (!registry.claim(candidate.playerUuid, key)) {
            return ArcadeCabinetBlockEntity.SeatResult.TAKEN;
        }
        if (!pay.getAsBoolean()) {
            // Free, reserved, unpaid: hand the reservation back whole.
            registry.release(candidate.playerUuid, key);
            return ArcadeCabinetBlockEntity.SeatResult.UNPAID;
        }
        if (!current.bind(index, candidate)) {
            // The bind was refused: hand the reservation back.
            registry.release(candidate.playerUuid, key);
            return current.phase().running() ? ArcadeCabinetBlockEntity.SeatResult.IN_PROGRESS
                    : ArcadeCabinetBlockEntity.SeatResult.TAKEN;
        }
        return ArcadeCabinetBlockEntity.SeatResult.SEATED;
    }
}
