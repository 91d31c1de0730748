package local.lineage2.media;

public final class R {
    private R() {
    }
}
