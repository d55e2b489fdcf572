/*
 * Pairs two GigsResponse entries: a featured gig and a gig category.
 */
package moo.locker.backend.model;

public class LockscreenGigsResponse {

	public GigsResponse featured_gigs;

	public GigsResponse gig_category;
}
