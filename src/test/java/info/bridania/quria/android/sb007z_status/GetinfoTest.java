/*
 * Calls getinfo's static helpers directly, with no router or screen: the device properties read
 * through getprop, the model names and the spinner list built from them, and the private-address
 * test.
 */
package info.bridania.quria.android.sb007z_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import host.Host;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getinfo's calls for a caller, and the device's properties read through getprop. */
@RunWith(RobolectricTestRunner.class)
public class GetinfoTest {
	@Test
	public void readsTheDevicePropertiesThroughGetprop() throws Exception {
		// The stand-in device lists more properties than a pipe holds; the read must not hang.
		assertEquals("127.0.0.1", CompletableFuture.supplyAsync(getinfo::get_ip).get(20, TimeUnit.SECONDS));
		// Names go by range: NetworkLTE + 3 still reads "LTE", while 0 reads "unknown".
		assertEquals(getinfo.NetworkUMTS, getinfo.get_network());
		assertEquals("UMTS", getinfo.get_network_name(getinfo.get_network()));
		assertEquals("LTE", getinfo.get_network_name(getinfo.NetworkLTE + 3));
		assertEquals("unknown", getinfo.get_network_name(0));
	}

	@Test
	public void listsTheRouterModels() {
		assertEquals("SoftBank 006z/007z", getinfo.getModelName(getinfo.Model_007z));
		// Adding Model_Unsupport keeps the model's name; a negative number reads "unknown".
		assertEquals("uq Aterm WM3300R", getinfo.getModelName(getinfo.Model_WM3300R + getinfo.Model_Unsupport));
		assertEquals("unknown", getinfo.getModelName(-1));
		ArrayAdapter<String> models = getinfo.make_spiner_adapter(Host.app());
		// Model_GL02P also serves as that model's row index in the list.
		assertEquals("the rows without a *", 13, models.getCount());
		assertEquals("eMobile GL02P", models.getItem(getinfo.Model_GL02P));
	}

	@Test
	public void tellsPrivateAddresses() {
		// At the edges, 172.16 and 172.31 count and 172.15 and 172.32 don't; loopback and
		// link-local addresses count; a host name or null gives false.
		for (String ip : new String[] {"10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.0.1", "169.254.1.1", "127.0.0.1"}) {
			assertTrue(ip, getinfo.isPrivateIP(ip));
		}
		for (String ip : new String[] {"172.15.0.1", "172.32.0.1", "192.169.0.1", "8.8.8.8", "router.local", null}) {
			assertFalse(ip, getinfo.isPrivateIP(ip));
		}
	}
}
