package local.lineage2.voice;

public final class R {
    private R() {
    }
}
