package za.co.weldedor.neroarcade.module;

/** The tuning value kinds a module property can take. */
public enum PropertyKind {
    INT, BOOL, ENUM
}
