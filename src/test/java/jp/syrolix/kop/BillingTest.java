/*
 * Checks the billing calls that AltAppBilling offers the game, with the activity launched against
 * a StoreBillingService stocked with the six lead products. store uses the default buyer, whose
 * purchases come back cancelled, and payingStore's buyer pays. Each test calls the static methods
 * as the game would, answers the purchase screen through Device, and checks the messages sent
 * through UnityPlayer, the saved purchase record and what the store still holds.
 */
package jp.syrolix.kop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * JUnit makes a new instance for each test, so every test starts with newly stocked stores.
	 */
	private final StoreBillingService store = Device.sellLeads(new StoreBillingService(RuntimeEnvironment.getApplication()));

	/** A store whose buyer pays: only tests make one. */
	private final StoreBillingService payingStore = Device.sellLeads(new StoreBillingService(RuntimeEnvironment.getApplication())
	{
		@Override
		protected boolean buyerPays()
		{
			return true;
		}
	});

	/**
	 * The newest message sent to the game; this throws when none was sent.
	 */
	private static String[] lastMessage()
	{
		return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
	}

	@Test
	public void anUnpaidPurchaseTellsTheGameItWasCancelledAndSavesNothing() throws Exception
	{
		AltAppBilling activity = Device.launch(store);

		AltAppBilling.RequestBillingProcess("lead_25");
		Device.answerPurchaseScreen(activity, store);

		// A cancelled answer reaches the game as the cancel result and leaves no record, either in
		// memory or on file.
		assertArrayEquals(new String[] { "NativePlugin", "ReceiveBillingResult", "Billing_Responce_Result_Cancel" }, lastMessage());
		assertFalse(AltAppBilling.ExistBillingData());
		assertEquals("", AltAppBilling.GetPurchaseData());
	}

	@Test
	public void aPaidPurchaseIsReportedSavedAndConsumed() throws Exception
	{
		AltAppBilling activity = Device.launch(payingStore);

		AltAppBilling.RequestBillingProcess("lead_100");
		JSONObject purchase = new JSONObject(Device.answerPurchaseScreen(activity, payingStore).getStringExtra("INAPP_PURCHASE_DATA"));

		assertArrayEquals(new String[] { "NativePlugin", "ReceiveBillingResult", "Billing_Responce_Result_Success" }, lastMessage());
		// The saved record joins these fields with commas: order id, package, product id, purchase
		// time, 0, developer payload and purchase token.
		String record = purchase.getString("orderId") + ",jp.syrolix.kop,lead_100," + purchase.getString("purchaseTime")
				+ ",0,syrolix_payload," + purchase.getString("purchaseToken");
		assertEquals(record, AltAppBilling.GetPurchaseData());
		assertEquals(record, AltAppBilling.GetBillingData());
		assertTrue(AltAppBilling.ExistBillingData());
		// After a paid purchase, the store holds no owned products, so the purchase was consumed.
		assertTrue(payingStore.getPurchases(3, "jp.syrolix.kop", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	/** The buyer pays on the purchase screen that the game opened, but the answer never reaches the game. */
	private JSONObject paidWithoutAnswer(String productId) throws Exception
	{
		AltAppBilling.RequestBillingProcess(productId);
		// getNextStartedActivity both reads the purchase intent and removes it from the queue. The
		// answer never reaches onActivityResult, so the store keeps the product as owned.
		return new JSONObject(payingStore.purchaseScreen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
				.getStringExtra("INAPP_PURCHASE_DATA"));
	}

	@Test
	public void anOwnedOrUnsoldProductShowsAToastAndOpensNoPurchaseScreen() throws Exception
	{
		Device.launch(payingStore);
		paidWithoutAnswer("lead_5");

		// lead_5 is now owned and lead_9999 is not stocked; each request shows a toast, with
		// different texts, and opens no screen.
		AltAppBilling.RequestBillingProcess("lead_5");
		String owned = ShadowToast.getTextOfLatestToast();
		AltAppBilling.RequestBillingProcess("lead_9999");
		String unsold = ShadowToast.getTextOfLatestToast();

		// A total of two also shows that the unanswered purchase itself showed no toast.
		assertEquals(2, ShadowToast.shownToastCount());
		assertNotEquals(owned, unsold);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void buyingByIndexPicksTheLeadOfThatIndexInEitherLanguage()
	{
		Device.launch(store);

		// Indexes count from 0 over the stocking order, so 2 picks lead_50 and 5 picks lead_250;
		// language codes 0 and 1 are each tried once.
		AltAppBilling.RequestBillingProcessByID(2, 0);
		assertEquals("lead_50", screenProduct());
		AltAppBilling.RequestBillingProcessByID(5, 1);
		assertEquals("lead_250", screenProduct());
	}

	private static String screenProduct()
	{
		// The product id travels as an extra on the purchase screen's intent, which this call also
		// takes off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("productId");
	}

	@Test
	public void restoringConsumesAndSavesWhatTheStoreStillHolds() throws Exception
	{
		Device.launch(payingStore);
		JSONObject held = paidWithoutAnswer("lead_150");

		// CheckPurchesedItem consumes what the store still holds and saves that product's record.
		AltAppBilling.CheckPurchesedItem();

		// Only the part from the product id on is compared with the held purchase.
		assertTrue(AltAppBilling.GetBillingData().endsWith(",lead_150," + held.getString("purchaseTime") + ",0,syrolix_payload," + held.getString("purchaseToken")));
		assertTrue(payingStore.getPurchases(3, "jp.syrolix.kop", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void productDetailsComeForTheRequestedIdsOnlyWhileConnected() throws Exception
	{
		Device.launch(store);

		// GetProductItems gives one entry for each stocked product, six in all;
		// RequestGetAccountItemInfos returns details only for ids the store sells, so not_sold
		// adds nothing.
		List<String> all = AltAppBilling.GetProductItems(0);
		ArrayList<String> some = AltAppBilling.RequestGetAccountItemInfos("lead_25", "not_sold");

		assertEquals(6, all.size());
		assertEquals(1, some.size());
		JSONObject details = new JSONObject(some.get(0));
		assertEquals("lead_25", details.getString("productId"));
		// sellLeads builds the price as the yen sign, the id's number and 00, so lead_25 gives
		// ¥2500.
		assertEquals("\u00a52500", details.getString("price"));

		// Relaunching with no store leaves the activity unbound, and the same request then returns
		// an empty list.
		Device.launch(null);
		assertTrue(AltAppBilling.RequestGetAccountItemInfos("lead_25").isEmpty());
	}

	@Test
	public void theSavedRecordIsReadFromTheFileWhenNothingIsInMemoryAndCanBeDeleted()
	{
		// The record is written to the Billing file before launch, so no purchase has set it in
		// memory: GetPurchaseData is empty while GetBillingData reads the file.
		CFile.Write(RuntimeEnvironment.getApplication(), "Billing", new PurchaseData("o,jp.syrolix.kop,lead_5,1,0,syrolix_payload,t"));
		Device.launch(store);

		assertEquals("", AltAppBilling.GetPurchaseData());
		assertEquals("o,jp.syrolix.kop,lead_5,1,0,syrolix_payload,t", AltAppBilling.GetBillingData());
		assertTrue(AltAppBilling.ExistBillingData());
		// Once the file is deleted, nothing exists and GetBillingData returns null.
		assertTrue(AltAppBilling.DeleteBillingData());
		assertFalse(AltAppBilling.ExistBillingData());
		assertNull(AltAppBilling.GetBillingData());
	}

	@Test
	public void theStoreIsConnectedOnlyWhenItAnswersTheBind()
	{
		Device.launch(store);
		// The store counts as connected only when it answers the bind; with no store, relaunching
		// reports it as disconnected.
		assertTrue(AltAppBilling.GetIsConnected());

		Device.launch(null);
		assertFalse(AltAppBilling.GetIsConnected());
	}
}
