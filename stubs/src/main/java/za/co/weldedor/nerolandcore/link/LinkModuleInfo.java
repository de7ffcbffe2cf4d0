// Stand-in for NeroLandCore's NeroLink module manifest.
package za.co.weldedor.nerolandcore.link;

import java.util.List;

public record LinkModuleInfo(String moduleId, String version, int schemaVersion, List<String> sections, List<String> actions) {
}
