package local.lineage2.assets;

/** Empty resource class. */
public final class R {private R() {}}
