/*
 * Exercises HznCalls end to end over real HTTP, with Robolectric supplying the Android classes. A
 * backend process starts once per class, and its announced address becomes the apiHost property,
 * so WebServiceCalls sends every URL there. Each test resets shared static login state, then
 * drives the asynchronous calls through answer, which passes a setter as the callback and idles
 * the main looper until a result lands. Tests that need a session call logIn first.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs each job of HznCalls against stubs/order_backend.py, started once on a free port.
@RunWith(RobolectricTestRunner.class)
public class HznCallsTest {

    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The trailing 0 asks the backend for a free port, and its stderr is discarded so no pipe
        // has to be drained.
        backend = new ProcessBuilder("python3", "stubs/order_backend.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
        System.setProperty("apiHost", "http://" + line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterClass
    public static void stopBackend() {
        // Stops the process so it does not outlive the test run.
        backend.destroy();
    }

    @Before
    public void reset() {
        // These fields are static and survive from test to test in one JVM, so each test starts
        // with no source, no device registration, empty tokens and no user details.
        Helpers.api_src = "";
        Helpers.registeredFirebaseToken = false;
        Helpers.jwt = new CustomObjects.JwtToken();
        LoginActivity.userDetailDict = new HashMap<>();
    }

    // Idles the main looper, where Volley answers, until done or ten seconds have passed.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The check runs before each idle, so a result already present returns at once; after 1000
        // rounds of 10 ms it returns quietly and leaves the caller to see the missing result.
        for(int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs an asynchronous job with a setter as its callback and returns what it delivered, or
     * null if nothing came within the wait, so a job that answers null looks the same as a
     * timeout.
     */
    private static <T> T answer(Consumer<Consumer<T>> job) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        job.accept(result::set);
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static boolean logIn(String name, String pass) throws InterruptedException {
        // Credentials go to preferences first, since pullUserDetail's outcome follows them; answer
        // waits for each call, so the login starts only after the detail fetch has answered.
        Helpers.setLoggedIn(name, pass);
        Boolean detail = answer(done -> HznCalls.pullUserDetail(done::accept));
        Boolean login = answer(done -> HznCalls.hollownestLogin(done::accept));
        return detail && login;
    }

    private static HashMap<String, Object> order(String locationId, double price, int quantity) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("price", price);
        item.put("quantity", quantity);
        HashMap<String, Object> params = new HashMap<>();
        params.put("locationId", locationId);
        // Wrapped in an ArrayList because List.of is immutable and a test casts lineItems back to
        // ArrayList.
        params.put("lineItems", new ArrayList<>(List.of(item)));
        return params;
    }

    /**
     * Lists IDs in Helpers.paymentArray order, so the equality checks below also check order.
     */
    private static List<String> methodIDs() {
        List<String> ids = new ArrayList<>();
        Helpers.paymentArray.forEach(card -> ids.add(card.getMethodID()));
        return ids;
    }

    @Test
    public void pullUserDetailChecksThePassword() throws Exception {
        // A wrong password must give false; the right one must give true and fill the user detail
        // map.
        Helpers.setLoggedIn("alice", "wrong");
        assertFalse(answer(done -> HznCalls.pullUserDetail(done::accept)));

        Helpers.setLoggedIn("alice", "alice-pass");
        assertTrue(answer(done -> HznCalls.pullUserDetail(done::accept)));
        assertEquals("u1", LoginActivity.userDetailDict.get("userid"));
    }

    @Test
    public void loginThenRefreshGivesNewTokens() throws Exception {
        // With the empty tokens left by reset, a refresh must fail before any login.
        assertFalse(answer(done -> HznCalls.refreshJWT(done::accept)));

        assertTrue(logIn("alice", "alice-pass"));
        String token = Helpers.jwt.getToken();
        String refreshToken = Helpers.jwt.getRefreshToken();
        assertTrue(answer(done -> HznCalls.refreshJWT(done::accept)));
        // Both the access token and the refresh token must change.
        assertNotEquals(token, Helpers.jwt.getToken());
        assertNotEquals(refreshToken, Helpers.jwt.getRefreshToken());
    }

    @Test
    public void fetchPaymentMethodsFromEitherSource() throws Exception {
        assertTrue(logIn("alice", "alice-pass"));
        // With api_src empty, payment methods come from the default source.
        assertTrue(answer(done -> HznCalls.fetchPaymentMethods(done::accept)));
        assertEquals(List.of("m-101", "m-102"), methodIDs());

        // Setting the source and a location switches the fetch to another source, which returns a
        // different card list.
        Helpers.api_src = "square";
        OrderTypeActivity.currLocation = new CustomObjects.Location("net-2");
        assertTrue(answer(done -> HznCalls.fetchPaymentMethods(done::accept)));
        assertEquals(List.of("sq-9"), methodIDs());
    }

    @Test
    public void removePaymentMethodFromListRemovesItOnTheServer() throws Exception {
        assertTrue(logIn("bob", "bob-pass"));
        assertTrue(answer(done -> HznCalls.fetchPaymentMethods(done::accept)));
        // Index 3 must be refused with false while index 1 succeeds; the refetch below shows the
        // removal reached the server and not only the local list.
        assertFalse(answer(done -> HznCalls.removePaymentMethodFromList(3, done::accept)));

        assertTrue(answer(done -> HznCalls.removePaymentMethodFromList(1, done::accept)));
        assertEquals(List.of("m-201", "m-203"), methodIDs());
        assertTrue(answer(done -> HznCalls.fetchPaymentMethods(done::accept)));
        assertEquals(List.of("m-201", "m-203"), methodIDs());
    }

    @Test
    public void fetchUserContactData() throws Exception {
        assertTrue(logIn("bob", "bob-pass"));
        // Contact data comes back as a plain map of the backend's fields.
        HashMap<String, Object> contact = answer(done -> HznCalls.fetchUserContactData(done::accept));
        assertEquals("Bob Boyd", contact.get("name"));
        assertEquals("555-0202", contact.get("phone"));
    }

    @Test
    public void fetchUserOffersPutsValidOffersFirst() throws Exception {
        assertTrue(logIn("alice", "alice-pass"));
        HashMap<String, Object> params = order("loc-1", 4.5, 2);
        // Only the line items of the built order are passed, cast back to the ArrayList type the
        // call takes.
        ArrayList<CustomObjects.UserOffer> offers = answer(done -> HznCalls.fetchUserOffers("1", "loc-1",
                (ArrayList<HashMap<String, Object>>) params.get("lineItems"), done::accept));
        List<Boolean> valid = new ArrayList<>();
        offers.forEach(offer -> valid.add(offer.isValid()));
        // Expects the single valid offer ahead of the two invalid ones.
        assertEquals(List.of(true, false, false), valid);
    }

    @Test
    public void fetchOrderTotalsAndCheckPromoCode() throws Exception {
        // No login is needed here. The line item is 12.5 × 2 = 25.0, and the backend's total adds
        // 2.0 to that.
        HashMap<String, Object> totals = answer(done -> HznCalls.fetchOrderTotals(order("loc-1", 12.5, 2), done::accept));
        // Values are read as Number because parsed JSON may hold Integer or Double, and are
        // compared within 0.001.
        assertEquals(25.0, ((Number) totals.get("subtotal")).doubleValue(), 0.001);
        assertEquals(27.0, ((Number) totals.get("total")).doubleValue(), 0.001);

        HashMap<String, Object> params = order("loc-1", 12.5, 2);
        params.put("promoCode", "SAVE5");
        HashMap<String, Object> discounted = answer(done -> HznCalls.checkPromoCode(params, done::accept));
        // SAVE5 takes 5.0 off the 27.0 total, giving 22.0.
        assertEquals(22.0, ((Number) discounted.get("total")).doubleValue(), 0.001);
        params.put("promoCode", "NOSUCHCODE");
        HashMap<String, Object> unknown = answer(done -> HznCalls.checkPromoCode(params, done::accept));
        // An unknown code yields an empty map rather than an error.
        assertTrue(unknown.isEmpty());
    }

    @Test
    public void createOrderThenSendPayment() throws Exception {
        assertTrue(logIn("alice", "alice-pass"));
        // The line item is 8.0 × 3 = 24.0, and the created order's total comes back as 25.5.
        HashMap<String, Object> order = answer(done -> HznCalls.createOrder(order("loc-2", 8.0, 3), done::accept));
        assertEquals(25.5, ((Number) order.get("total")).doubleValue(), 0.001);

        HashMap<String, Object> payment = new HashMap<>();
        // The payment carries the created order's own total and is sent against its orderId.
        payment.put("amount", order.get("total"));
        payment.put("methodID", "m-101");
        HashMap<String, Object> paid = answer(done -> HznCalls.sendPayment(payment, (String) order.get("orderId"), done::accept));
        assertEquals("paid", paid.get("status"));
    }

    @Test
    public void fetchMerchantData() throws Exception {
        HashMap<String, Object> merchant = answer(done -> HznCalls.fetchMerchantData(done::accept));
        // Merchant details sit under the _data key, already converted to a nested HashMap.
        HashMap<String, Object> data = (HashMap<String, Object>) merchant.get("_data");
        assertEquals("Sample Harbor Bistro", data.get("name"));
        assertEquals(1, ((List<?>) data.get("avoidTimes")).size());
    }

    @Test
    public void registerDeviceKeepsTheFirebaseToken() throws Exception {
        // Gives the device an Android ID before registering it.
        Settings.System.putString(AppApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertTrue(logIn("alice", "alice-pass"));
        HznCalls.registerDevice();
        // registerDevice takes no callback, so the test polls the registration flag; idleUntil
        // gives up quietly, leaving the assertion below to catch a timeout.
        idleUntil(() -> Helpers.registeredFirebaseToken);
        assertTrue(Helpers.registeredFirebaseToken);
        // The issued token must also be saved under deviceToken in preferences.
        assertFalse(Helpers.settings.getString("deviceToken", "").isEmpty());
    }

    @Test
    public void getPakmsKeyOnlyForALocationWithAKey() throws Exception {
        assertTrue(logIn("alice", "alice-pass"));
        // The same call must succeed for loc-1, which has a key, and fail for loc-2, which has
        // none.
        assertTrue(answer(done -> HznCalls.getPakmsKey("loc-1", done::accept)));
        assertFalse(answer(done -> HznCalls.getPakmsKey("loc-2", done::accept)));
    }
}
