/*
 * Plain data holder for one gig: a link, an icon, a title, an open value, a coin maximum and an
 * id.
 */
package moo.locker.backend.model;

public class GigsResponse {

	public String url;

	public String icon;

	public String title;

	public String open;

	public int max_coin;

	public String id;
}
