package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.moolocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.OffersSession;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.model.HistoryPendingApp;

@RunWith(RobolectricTestRunner.class)
public class PendingJobsTest {
	@Test
	public void pendingListShowsEveryPendingOfferAsAFullCard() {
		OffersSession.login();
		OffersSession.install("a101", "a102", "a103");
		PendingActivity activity = Robolectric.buildActivity(PendingActivity.class, new Intent().putExtra("type", 1)).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view);
		HistoryAdapter adapter = (HistoryAdapter) list.getAdapter();
		OffersSession.idleUntil(() -> adapter.getItemCount() == 3);
		assertEquals(3, adapter.getItemCount());
		for (int i = 0; i < 3; i++)
			assertTrue(adapter.getItem(i) instanceof HistoryPendingApp);
		assertEquals(activity.getString(R.string.pending_app), activity.getSupportActionBar().getTitle());
	}
}
