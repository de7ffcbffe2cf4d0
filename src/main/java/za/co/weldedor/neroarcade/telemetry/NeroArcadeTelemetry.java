package za.co.weldedor.neroarcade.telemetry;

import io.sentry.Sentry;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.diagnostics.DebugFaults;
import za.co.weldedor.neroarcade.platform.Services;

/**
 * Crash reports through Sentry, only while {@link NeroArcadeConfig#isTelemetryEnabled()}. The DSN
 * comes from Sentry's own configuration ({@code sentry.properties}, {@code SENTRY_DSN}); without
 * one nothing is sent. Failures in other mods' mixins are dropped ({@link ForeignMixinFailure}).
 */
public final class NeroArcadeTelemetry {

    private NeroArcadeTelemetry() {
    }

    public static synchronized void init() {
        if (!NeroArcadeConfig.isTelemetryEnabled()) {
            NeroArcadeCommon.LOGGER.info("[NeroArcade] telemetry off (telemetryEnabled=false)");
            return;
        }
        Sentry.init(options -> {
            options.setDsn("");   // disabled unless Sentry's own configuration supplies a DSN
            options.setEnableExternalConfiguration(true);
            options.setRelease("neroarcade@" + Services.PLATFORM.getModVersion());
            options.setTag("loader", Services.PLATFORM.getPlatformName());
            options.setBeforeSend((event, hint) -> ForeignMixinFailure.matches(event) ? null : event);
        });
    }

    /** Keeps the fault for the support dump and, with telemetry on, reports it. */
    public static void captureHandledException(Throwable fault, String source, String operation) {
        DebugFaults.record(source, operation, fault);
        if (!NeroArcadeConfig.isTelemetryEnabled() || !Sentry.isEnabled()) {
            return;
        }
        Sentry.withScope(scope -> {
            scope.setTag("source", source);
            scope.setTag("operation", operation);
            Sentry.captureException(fault);
        });
    }
}
