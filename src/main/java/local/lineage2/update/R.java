package local.lineage2.update;

public final class R {
	private R() { }
}
