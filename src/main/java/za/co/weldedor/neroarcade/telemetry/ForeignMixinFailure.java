package za.co.weldedor.neroarcade.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies mixin failures for telemetry so a failure in another mod's mixin can be
 * told apart from our own. When a failure names one of our mods, or names no owner at
 * all, it is not classified as foreign.
 */
final class ForeignMixinFailure {

    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";

    /** "from mod <id>->..." references in mixin error messages. */
    private static final Pattern FROM_MOD = Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");

    /** "<id>.mixin(s).json" config references. */
    private static final Pattern CONFIG = Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    private ForeignMixinFailure() {}

    /** True when {@code event} carries a mixin-framework failure naming an owner, and no
     *  mixin failure in it names one of our own mods. */
    static boolean matches(SentryEvent event) {
        boolean foreign = false;

        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                String module = ex.getModule();
                String type = ex.getType();
                boolean mixin = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (!mixin) {
                    continue;
                }
                int verdict = owners(ex.getValue());
                if (verdict < 0) {
                    return false;   // names one of OUR mixins - first-party, keep it
                }
                foreign |= verdict > 0;
            }
        }

        Throwable t = event.getThrowable();
        for (Throwable last = null; t != null && t != last; last = t, t = t.getCause()) {
            if (t.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                int verdict = owners(t.getMessage());
                if (verdict < 0) {
                    return false;
                }
                foreign |= verdict > 0;
            }
        }

        return foreign;
    }

    /** +1: mixin failure names a (non-nero) owner; 0: message names no owner;
     *  -1: the message names one of our mods (forward). */
    private static int owners(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }
        boolean any = false;
        for (Pattern p : new Pattern[] {FROM_MOD, CONFIG}) {
            Matcher m = p.matcher(message);
            while (m.find()) {
                any = true;
                if (m.group(1).toLowerCase(Locale.ROOT).startsWith("nero")) {
                    return -1;
                }
            }
        }
        return any ? 1 : 0;
    }
}
