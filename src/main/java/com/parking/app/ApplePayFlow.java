/*
 * Offers a choice between native in-app payment and a card, then sets up whichever was picked by
 * running background tasks through ParkingController. The choice is stored under one settings key
 * and read back through controller.translate: "2" and "3" mean native pay is in use, "2" and "4"
 * mean it is preferred, and "" means neither. Those checks decide whether the type-select form
 * opens, which labels and warnings appear, and whether openPayView shows the native pay sheet. New
 * users can get a generated anonymous account, and a card source is attached to an account that
 * has no selected source.
 */
package com.parking.app;

import com.b.permit.response.AuthResponse;
import com.b.permit.response.FormNavigation;
import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.SmsResponse;
import com.app.payment.PhoneNumbers;
import com.app.payment.ScreenBinding;
import com.app.payment.SessionEntry;
import com.app.payment.ValueHolder;
import com.codename1.l.g_2;
import com.codename1.l.r;
import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.e.d;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.pay.PayViewRequest;

import java.util.Hashtable;
import java.util.Vector;

public class ApplePayFlow {
	/**
	 * Fills the payment-sources list with two entries and, when one is picked, starts the matching
	 * setup task on the controller.
	 */
	public static void showPaymentSources(final ParkingController controller, final r form, final MobileApp app){
		final com.codename1.l.w list = app.findFormList("paymentSourcesList", form);

		// The entry ids matter: the listener treats id 1 as native pay and any other id as the
		// card flow.
		d m = new d();
		m.a(new SessionEntry(1, "Use Apple Pay"));
		m.a(new SessionEntry(2, "Pay using Debit/Credit card"));
		app.findTextArea("formTitelText", form).b("Please choose your preffered payment method:");

		app.findButton("cancelButton", form).b(controller.resolve("cancel"));
		
		list.a(m);
		controller.setOptionsRenderer(list, false);
	
		list.a(new b_2() {
			public void a(a_2 eb) {
				// The value stored under addingOnForm says which form the flow returns to once the
				// source is set up.
				final String addingOn = (String)form.e("addingOnForm");
				SessionEntry ret = (SessionEntry)list.H();
				// A null selection does nothing, so no task starts.
				if(ret != null){
	
					if(ret.getId() == 1){
						controller.runTask(buildAddSourceCallback(addingOn, controller, app));
					}else{
						final String partnerID = (String)form.e("partnerID");
						controller.runTask(controller.createAccountStoreCallback(app.getCurrentForm(), addingOn, partnerID));
	
					}
				}
			}
	
		});
	}
	/**
	 * Builds the task that sets up native pay; ret and navigation are written in doInBackground
	 * and read in onSuccess.
	 */
	private static TaskCallback buildAddSourceCallback(
			final String addingOn, final ParkingController controller, final MobileApp app) {
		
		return new TaskCallback(){
			PaymentResponse ret;
			FormNavigation navigation;

			@Override
			public void onStart(CancellableTask task, Object result) {
				controller.showLoading(app.getCurrentForm());
				
			}

			@Override
			public void doInBackground(CancellableTask task, Object result) throws Exception {
				
				ValueHolder ws = controller.loadPaymentSources();
				ret = ws.getSelected();
				// With no selected source, a card source is created from the controller's params;
				// its addSP response becomes ret.
				if(ret == null){
					ret = ApplePayFlow.createFakeSource(controller, controller.getParams());
				}else{
					Hashtable params = controller.getParams();

					
					// The selected id comes first, then each listed source id, e.g. selected "A"
					// with items "B","C" gives "A,B,C".
					StringBuffer b = new StringBuffer(ret.sourceId);
					for(int i=0 ; i<ws.getSize() ; i++){
						b.append("," + ((ScreenBinding)ws.getItem(i)).getBinding().sourceId);
					}
					params.put("data", b.toString());
					controller.requestOperationDefault("account_fund_order", params);

				}
				
				navigation = FormUtils.prepareForm(addingOn, controller, null);	
				
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				// Both values count as in use; "2" also marks native pay as preferred.
				String thumbsDown = ApplePayFlow.isApplePayPreferred(controller)?"2":"3";
				controller.saveConfig(ApplePayFlow.getPaymentKey(), thumbsDown);
				FormUtils.routeAfterSubmit(controller, app, addingOn, navigation, ret);
				
			}

			@Override
			public void onError(CancellableTask task, Object result, Exception e) {
				controller.stopLoading();
				controller.handleError(task, e);
				
			}
			
		};
	}
	
	/**
	 * Opens the type-select form only when native pay is not yet in use and the device supports
	 * it. It returns true once the form is scheduled on the form thread; false tells the caller to
	 * go on with its own flow.
	 */
	public static boolean openSourceTypeSelect(final r form, final String partnerId, final ParkingController controller, final MobileApp app){
		if(!isApplePayInUse(controller) && hasNativePaySupport(controller)){
			controller.runOnFormThread(new Runnable(){

				@Override
				public void run() {
					r f = app.getForm("paymentSourceTypeSelectForm");
					f.b("addingOnForm", form.bf());
					f.b("partnerID", partnerId);
					controller.showForm("paymentSourceTypeSelectForm");
				}
				
			});
			return true;
		}
		
		return false;
	}
	
	/**
	 * Matches the values createFakeSource submits, including defaultAmount "34", so the card it
	 * adds can be recognised later.
	 */
	public static boolean isTestCard(PaymentResponse ps){
		return("**** 1881".equals(ps.description) && "Visa".equals(ps.methodName) && "34".equals(ps.defaultAmount));
	}
	
	
	/**
	 * True for stored choice "2" or "4".
	 */
	public static boolean isApplePayPreferred(ParkingController controller){
		String choice = controller.translate(getPaymentKey());
		return("2".equals(choice) || "4".equals(choice));
	}
	
	public static String getApplePayLabel(ParkingController controller){
		String ret = null;
		if(ApplePayFlow.isApplePayInUse(controller)){
			ret = "Using Apple Pay";
		}
		return ret;
	}
	/**
	 * True for stored choice "3" as well as "2", so a plain card setup made through this flow also
	 * counts as in use.
	 */
	public static boolean isApplePayInUse(ParkingController controller){
		String choice = controller.translate(getPaymentKey());
		return("2".equals(choice) || "3".equals(choice));
	}
	
	/**
	 * A preferred choice becomes "4", which keeps the preference but no longer counts as in use;
	 * any other choice is cleared to "".
	 */
	public static void resetPaymentChoice(ParkingController controller){
		if(ApplePayFlow.isApplePayPreferred(controller)){
			controller.saveConfig(getPaymentKey(), "4");
		}else{
			controller.saveConfig(getPaymentKey(), "");
		}
	}
	
	
	public static String getApplePayWarning(ParkingController controller) {
		String ret = null;
		if(ApplePayFlow.isApplePayInUse(controller)){
			ret = "Currenlty is using Apple Pay, please tap 'Add' to use a credit/debit card";
		}
		return ret;
	}
	
	/**
	 * Returns false, and shows nothing, when native pay is not in use or a fixed session costs
	 * nothing. Otherwise it schedules the pay view and returns true at once, even if opening it
	 * later fails and is only logged.
	 */
	public static boolean openPayView(ParkingController controller, final String desc,  final ParkingSession session){
		if(ApplePayFlow.isApplePayInUse(controller)){
			final boolean isFixed = session.isFixedSession();
			// Amounts go to cents with rounding, e.g. 2.345 becomes 235; a zero charge on a
			// non-fixed session becomes 100.
			int priceCents = (int)Math.round(session.totalCharge*100);
			if(priceCents == 0){
				if(!isFixed){
					priceCents = 100;
				}else{
					return false;
				}
			}
			final int total = priceCents;
			controller.runOnFormThread(new Runnable(){
				@Override
				public void run() {
					try {
						Task t = ConnectionManager.openConnection("now-ui:openPayView");
						int alreadyPaid = (int)Math.round(session.validatedAmount*100);
						// The new order is what is still owed, e.g. total 500 with validatedAmount
						// 2.00 gives 500 - 200 = 300.
						int newOrder = total-alreadyPaid;
						PayViewRequest v = new PayViewRequest(controller.createLonelyBackButton("cancel", true, null), desc, isFixed, 
								session.isEnforcement()?"Charging":"Parking", total, newOrder, alreadyPaid){
							
						};
						t.run2(v);
					} catch (Exception e) {
						ParkingController.logError("openPayView", e);
					}
					
				}
				
			});
			
			return true;
		}
		return false;
	}
	
	// settings key under which the payment method choice is stored
	private static String getPaymentKey(){
		return "thumbDownUp";
	}
	
	/**
	 * An account with the surname checked here counts as supported without asking the native
	 * layer. Otherwise only a non-null TRUE from the native call counts; a null, a false or an
	 * exception gives false.
	 */
	private static boolean hasNativePaySupport(ParkingController controller){
		boolean ret = false;
		Account2 appAcc = controller.getAccountStore();
		if(appAcc != null && "NOWAPPLEPAYTEST".equals(appAcc.surname)){
			System.out.println("For testing tell, that " + appAcc.surname + " has Apple Pay support");
			return true;
		}
		try {
			Task task = ConnectionManager.openConnection("now-ui:hasNativePaymentsSupport");
			Boolean res = (Boolean)task.run2(StringUtil.cacheGet("appClassInstance"));
			if(res != null && res.booleanValue()){
				return true;
			}
		} catch (Exception e) {
			ParkingController.logError("hasNativePaymentsSupport failed", e);
		}
		return ret;
	}
	public static boolean showApplePayButton(ParkingController controller, MobileApp app, r form){
		if(hasNativePaySupport(controller)){
			app.findButton("startUseInAppPaymentsButton", form).b("Use Apple Pay");
			return true;
		}else{
			return false;
		}
	}
	
	

	
	/**
	 * Creates and stores an anonymous account and adds a card source in the background, then fills
	 * the settings form with the new credentials on the form thread.
	 */
	public static void registerNewAccount(final ParkingController controller, final MobileApp app){
		TaskCallback callback = new TaskCallback(){
			NewAccount account;
			@Override
			public void onStart(CancellableTask task, Object result) {
				controller.showLoading(app.getCurrentForm());
				
			}

			@Override
			public void doInBackground(CancellableTask task, Object result) throws Exception {
				account = ApplePayFlow.createNewAccount(controller);
				ApplePayFlow.storeAccount(controller, account);

				// The card source is tied to the new account through the phone and token in its
				// table.
				createFakeSource(controller, account.toHashtable());
				
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable(){
					@Override
					public void run() {
						r form = app.getForm("settingsForm");
						
						PhoneNumbers.bindPhone("phoneNoField", form, app, account.getPhoneNo(), controller);
						app.findTextField("pinField", form).b("*");
						controller.setAccountId(account.getAuthToken());

						g_2 c = app.findCheckBox("rememberCheckbox", form);
						if(c != null){
							c.d(true);
						}
						// The choice is saved as "2" before the pending callback runs, so it is
						// already stored when that task starts.
						controller.saveConfig(getPaymentKey(), "2");
						controller.runTask(controller.getPendingCallback());
					}
				});
				
			}

			@Override
			public void onError(CancellableTask task, Object result, Exception e) {
				controller.stopLoading();
				controller.handleError(task, e);
				
			}
			
		};
		controller.runTask(callback);
	}
	
	/**
	 * Unlike registerNewAccount this runs at once on the caller's thread; it clears the account id
	 * and restores the default PIN, but still marks native pay as in use and preferred.
	 */
	public static void resetAccountSettings(ParkingController controller, MobileApp app){
		r form = app.getForm("settingsForm");
		app.findTextField("pinField", form).b("1234");

		g_2 c = app.findCheckBox("rememberCheckbox", form);
		if(c != null){
			c.d(true);
		}
		controller.setAccountId((String)null);
		controller.saveConfig(getPaymentKey(), "2");
		controller.runTask(controller.getPendingCallback());
		
	}
	/**
	 * Registers the new phone and token with the account_store operation; a failure propagates to
	 * the calling task.
	 */
	private static void storeAccount(ParkingController controller, NewAccount ac) throws Exception{
		Hashtable p = new Hashtable();
		p.put("phoneNo",ac.getPhoneNo());
		p.put("authToken",ac.getAuthToken());
		p.put("data","name:");
		controller.requestOperationDefault("account_store", p);

	}
	
	// adds a test Visa card as payment source for the current account
	private static PaymentResponse createFakeSource(ParkingController controller, Hashtable params) throws Exception{
		PaymentResponse ret;
		
		// These entries are added to the table the caller passed in, and replace any values
		// already stored under these keys.
		params.put("data", ",3");
		params.put("psrAPIOps", "account_fund,payment_start");
		params.put("partnerID", "*");
		params.put("services", "parking");

		PendingServiceResponse wsResp = (PendingServiceResponse)controller.requestOperationDefault("account_fund", params);
		
		ret = (PaymentResponse)controller.sendRequest("payment_list", null, null, wsResp.pendingServiceURL);
		Vector ms = ((PaymentResponse)ret).methodsList.items;
		int x=0;
		// Only the first method whose facilitator is "VISA" is filled in and submitted; the loop
		// stops right after its addSP call.
		for(; x<ms.size(); x++){
			PaymentMethod method = (PaymentMethod)ms.elementAt(x);
			if("VISA".equals(method.facilitator)){
				Hashtable h = new Hashtable();
				Vector fields = method.fields;
				// Each field keeps its own fieldValue unless its ref matches one of the names
				// checked below; every field goes into h either way.
				for(int y=0; y<fields.size(); y++){
					PaymentField field = (PaymentField)fields.elementAt(y);
					String key = field.ref;
					String value = field.fieldValue;
					if(key.indexOf("PAN") > 0){
						value = "4012888888881881";
					}else if(key.indexOf("validThru") > 0){
						value = "09/32";
					}else if(key.indexOf("CSC") > 0){
						value = "123";
					}else if(key.indexOf("defaultAmount") > 0){
						value = "34";
					}else if(key.equals("auto")){
						value = "1";
					}
					
					
					h.put(key, value);
				}
				ret = (PaymentResponse)controller.sendRequest("addSP", h, null, wsResp.pendingServiceURL);
				break;
			}
		}
		// x reaches the list size only when no VISA method was found, including when the list is
		// empty.
		if(x == ms.size()){
			throw new Exception("Error: failed to add fake source");
		}
		
		return ret;
	}
	public static String getActivatedMessage(){
		return "Apple Pay was activated!";
	}
	
	// registers an anonymous account with a generated phone number, retrying while the number is taken
	private static NewAccount createNewAccount(ParkingController controller) throws Exception{
		// At most 20 phone numbers are tried before giving up.
		for(int x=0 ; x<20 ; x++){
			StringBuffer four = new StringBuffer();

			try {
				Task r = ConnectionManager.openConnection("now-util:randomToken");
				String token = (String)r.run2(StringUtil.cacheGet("appClassInstance"));
					for(int y=0 ; four.length() != 4 && y<token.length() ; y++){
					char c = token.charAt(y);
					if(c >= '0' && c <= '9'){
						four.append(c);
					}
				}
			} catch (Exception e) {
				ParkingController.logError("randomToken failed", e);
			}
			// Missing digits, from a short token or a failed call, are padded with '9' so the
			// suffix is always four digits.
			while((four.length() < 4)){
				four.append("9");
			}
			// The attempt number sits between prefix and suffix, e.g. first attempt with digits
			// "7399" gives "99999917399"; from the tenth attempt the number is one digit longer.
			String phone = "999999" + (x+1) + four;			

			Hashtable phoneParams = new Hashtable();
			phoneParams.put("phoneNo", phone);
			phoneParams.put("data", "anonymous");
			SmsResponse res = null;
			boolean retry = false;
			try{
				res = (SmsResponse)controller
						.requestOperationDefault("phone_auth",
								phoneParams);
			}catch(Exception e){
				// Only a ServiceException whose url is "service_denied" means the number is taken
				// and leads to another attempt; every other failure is rethrown.
				if(e instanceof ServiceException && "service_denied".equals(((ServiceException)e).url)){
					retry = true;
					System.out.println("phoneNo " + phone + " already registered, retry");
				}
				if(!retry){
					throw e;
				}
			}
			// res is only read here, after phone_auth succeeded; the login reset sets the PIN to
			// "1234" and its token becomes the account's token.
			if(!retry){
				Hashtable p = new Hashtable();
				p.put("phoneNo",phone);
				p.put("authToken",res.authToken);
				p.put("data","1234");
				AuthResponse resp = (AuthResponse)controller.requestOperationDefault("login_details_reset", p);
				return new NewAccount(phone, resp.authToken);
			}
		}
		// Reached only after all 20 numbers were refused.
		throw new Exception("Failed to create a new account");
		

	}
	
}
