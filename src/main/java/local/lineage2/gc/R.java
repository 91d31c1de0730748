package local.lineage2.gc;

public final class R {
    private R() {
    }
}
