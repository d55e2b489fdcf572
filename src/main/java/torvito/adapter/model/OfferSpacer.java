package torvito.adapter.model;

/**
 * Empty spacer row (layout_spacer). It carries no data and is never bound.
 */
public class OfferSpacer {
}
