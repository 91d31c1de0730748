package local.lineage2.accounts;

public final class R {
	private R() {}
}
