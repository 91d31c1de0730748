package local.lineage2.recorder;

public final class R {
    private R() {
    }
}
