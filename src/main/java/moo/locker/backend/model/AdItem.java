package moo.locker.backend.model;

/** One ad/feature switch of the notice; field names are the JSON keys (same as torvito.backend.model.AdItem). */
public class AdItem {

	public boolean enable;

	public int limit;

	public int per_gem;

	public int coin_estimate;
}
