// Stand-in for Minecraft's ProblemReporter: where value I/O reports fields it could not read or write.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
