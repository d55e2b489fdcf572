package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LocalServer;
import torvito.backend.model.NoticeResponse;
import torvito.core.Result;

@RunWith(RobolectricTestRunner.class)
public class NoticeBackendTest {
	@Before
	public void setUp() {
		LocalServer.start();
	}

	@Test
	public void fetchNoticeCachesTheServersNotice() {
		Result result = new NoticeBackend().fetchNotice();

		assertTrue(result.isSuccess());
		NoticeResponse cached = NoticeBackend.getCachedNotice();
		assertNotNull(cached);
		assertEquals(((NoticeResponse) result.getData()).version, cached.version);
	}
}
