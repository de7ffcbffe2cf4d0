// Stand-in for NeroLandCore's NeroLink persistent alert (a stable id replaces an earlier alert with the same id).
package za.co.weldedor.nerolandcore.link;

public record LinkAlert(String alertId, String moduleId, Severity severity, String text) {
    public enum Severity { INFO }

    public static LinkAlert raise(String alertId, String moduleId, Severity severity, String text) {
        return new LinkAlert(alertId, moduleId, severity, text);
    }
}
