package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.moolocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testing.OffersSession;
import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;

@RunWith(RobolectricTestRunner.class)
public class OfferTabJobsTest {
	private ProfileOfferTabFragment tab;
	private RecyclerView list;

	@Before
	public void setUp() {
		OffersSession.login();
		tab = OffersSession.host(ProfileOfferTabFragment.newInstance(null));
		list = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
	}

	private OfferAdapter adapter() {
		return (OfferAdapter) list.getAdapter();
	}

	private <T> List<T> rows(Class<T> type) {
		List<T> out = new ArrayList<>();
		for (int i = 0; i < adapter().getItemCount(); i++)
			if (type.isInstance(adapter().getItem(i)))
				out.add(type.cast(adapter().getItem(i)));
		return out;
	}

	private void refresh() {
		tab.refreshOffers(tab.getActivity());
		OffersSession.idleUntil(() -> rows(OfferAdTall.class).size() == 3 && rows(OfferGigsCategory.class).size() == 2
				&& rows(OfferGigs.class).size() == 1 && rows(OfferPartner.class).size() == 5);
	}

	@Test
	public void d1_refreshShowsServerOffersGigsMiscAndPartners() {
		refresh();
		assertEquals("Puzzle Quest", rows(OfferAdTall.class).get(0).getAd().title);
		assertEquals(3, rows(OfferAdTall.class).size());
		assertEquals(2, rows(OfferGigsCategory.class).size());
		assertEquals(1, rows(OfferMisc.class).size());
		assertEquals(5, rows(OfferPartner.class).size());
	}
}
