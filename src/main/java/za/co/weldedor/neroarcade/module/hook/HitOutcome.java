package za.co.weldedor.neroarcade.module.hook;

/** What a pawn's hit handling decides when it touches something. */
public enum HitOutcome {
    DAMAGE, DEFLECT, IGNORE
}
