package local.lineage2.guard;

public final class R {
    private R() {
    }
}
