/*
 * Runs the subscribing-partner step of registration. startRegistration saves the phone number and
 * selected email, loads partners from app config in a background task, and preselects one from the
 * account or from cached locations. It then either skips straight to the payment callback or shows
 * registerPartnerSelectForm. setupForm wires the form's rows and listener, and fillLocationCombo
 * rebuilds the payment type combo, footer note and payment container whenever a partner is chosen.
 * The inGoingBackMode flag, stored on the form, switches submission and goBack between the first
 * pass and the return path that autoSelectFromAccount starts with a known partner and payment
 * type.
 */
package com.parking.app.style;

import com.codename1.l.ai;
import com.codename1.l.e.d;
import com.codename1.l.e.g;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.codename1.l.t;
import com.parking.app.ParkingController;
import com.parking.app.RegistrationFormHelper;
import com.b.permit.response.LocationList;
import com.b.permit.response.LocationRef;
import com.b.permit.response.PendingServiceResponse;
import com.app.payment.FormUtils;
import com.app.payment.LanguageCodes;
import com.parking.app.payment.email.EmailResolver;
import com.parking.app.nav.PackageChanger;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Subscribing partner support for registration.
 */
public class PartnerRegistration {
    /**
     * Start partner selection form, or go directly to payment type form when applicable.
     */
    public static void startRegistration(MobileApp app, ParkingController parking){
        // Passing null for both partner and payment type makes goingBack false, so the email is
        // saved and a partner is chosen anew.
        startRegistrationWithPartner(app, parking, null, null);
    }

    /**
     * Start partner selection form, or go directly to payment type form when applicable.
     *
     * @param partner from registration form, selected and expanded.
     * @param paymentType from registration form, expand partner when there are more.
     */
    private static void startRegistrationWithPartner(final MobileApp app,
            final ParkingController parking, final SubscribingPartner partner, final PaymentSource paymentType){

        // Going-back mode needs both values; a partner with a null payment type is treated as a
        // fresh start. autoSelectFromAccount is the only caller in this class that passes both.
        final boolean goingBack = partner!=null && paymentType!=null;

        parking.runOnFormThread(new Runnable(){
            public void run() {
                // remember email in case of going back
                if(!goingBack){
                    // Only the first pass reads registerForm, because the return path starts from
                    // the account and not from the form.
                    final r form = app.getForm("registerForm");
                    final String e = EmailResolver.getSelectedEmail(app, form);
                    // The value is the phone number, a colon, then the email. getRegistrationEmail
                    // and applyStoredEmail split it at the colon, and applyStoredEmail only reuses
                    // it when the prefix equals the current phone number.
                    parking.saveConfig("inRegProgEmail", parking.getPhoneNumber()+":"+e);
                    RegistrationFormHelper.clearInRegisterFlow(parking);
                }

                // start loading
                parking.runTask(
                    new MobileApp.TaskCallback(){
                        // This is set in doInBackground and read in onSuccess. In going-back mode it
                        // stays null, and onSuccess then never reads it.
                        private d locationChoices;

                        @Override
                        public void doInBackground(final CancellableTask task,
                                Object notifyUpdateArg) throws Exception {
                            // All loading and preselection happen only on the first pass; in
                            // going-back mode doInBackground does nothing and onSuccess uses the
                            // given partner instead.
                            if(!goingBack){
                                MapStore appConfig = parking.getAppConfig();
	                            locationChoices = new d();
	                            locationChoices.a(parking.resolve("hintComboSelect"));
	                            // The hint is added first, so selectAccountPartner and
	                            // findMatchingPartner loop from index 1 and cast every later entry
	                            // to SubscribingPartner. The account's partner is tried before the
	                            // location-based guess.
	                            SubscribingPartner.loadPartners(
	                                    appConfig, LanguageCodes.getLanguageCode(parking), locationChoices);
	                            // select the hint item
	                            locationChoices.c(0);
                                // are we coming from template form
                                if(!goingBack){
                                    // select partner according to account data
                                    if(!selectAccountPartner(parking, locationChoices)){
                                        // depending on current location, autoselect partner
                                        selectDefaultPartner(parking, locationChoices);
                                    }
                                }
                            }
                        }
        
                        @Override
                        public void onSuccess(final CancellableTask task,
                                Object notifyUpdateArg) {
                        	// The form is changed on the form thread rather than in the task's
                        	// callback thread.
                        	parking.runOnFormThread(
                        			new Runnable(){
                        				public void run() {
				                            final r partnerSelectForm = app.getForm("registerPartnerSelectForm");
				                            // Stored on the form so that submitPartnerSelection
				                            // and goBack, which run later from the form, know
				                            // which path started it.
				                            partnerSelectForm.b("inGoingBackMode", goingBack?Boolean.TRUE:Boolean.FALSE);
				                            // if other payment providers are visible
				                            boolean hasLocationCombo;
				                            if(!goingBack){
	                                            // place prepared combos in form                               	
		                                        app.findComboBox("locationCombo", partnerSelectForm).a(locationChoices);
		                                        // Both bypass branches call openNextForm and return
		                                        // before stopLoading and showForm, so the partner
		                                        // form is never shown on those paths.
		                                        if(locationChoices.a()==1){
		                                            // no partners available, bypass form
		                                            openNextForm(parking);
		                                            return;
		                                        }
		                                    	// if no payment type selection is needed
		                                        else if(locationChoices.b() > 0
		                                        		&& !((SubscribingPartner)locationChoices.a(locationChoices.b())).hasMultiplePaymentTypes()){
		                                            // bypass form
		                                            openNextForm(parking);
		                                            return;
		                                        } else {
		                                            // hasLocationCombo is true only when
		                                            // locationChoices.b() is above 0, the same test the
		                                            // branch above uses.
		                                            hasLocationCombo = locationChoices.b() > 0;
		                                        }
				                            } else {
				                            	// The return path always counts the partner as
				                            	// known.
				                            	hasLocationCombo = true;
				                            }
				                            // The flag is TRUE only when hasLocationCombo is
				                            // false. restoreLocationCombo(form, parking, app)
				                            // reads it once, clears it, and opens locationCombo
				                            // only when it was TRUE.
				                            partnerSelectForm.b("openLocationCombo", hasLocationCombo?Boolean.FALSE:Boolean.TRUE);
				                            // With hasLocationCombo true, the location container
				                            // and the spacing are hidden and the title is shown;
				                            // with it false, the reverse.
				                            parking.setComponentVisible(!hasLocationCombo, app.findContainer("locationContainer", partnerSelectForm));
				                            ai header = app.findTextArea("formTitle", partnerSelectForm);
	                                        if(hasLocationCombo)
	                                            header.b(parking.resolve("paymentTypeAdminTitle"));
	                                        parking.setComponentVisible(hasLocationCombo, header);

	                                        // hide spacing when header is visible
	                                        parking.setComponentVisible(!hasLocationCombo, app.findContainer("spacingContainer", partnerSelectForm));

				                            // In going-back mode the partner given by
				                            // autoSelectFromAccount fills the payment type combo;
				                            // otherwise the preselected entry does. If that entry
				                            // is not a SubscribingPartner, fillLocationCombo only
				                            // shows the hint footer and hides the payment
				                            // container.
				                            fillLocationCombo(
				                                    goingBack?partner:locationChoices.a(locationChoices.b()),
				                                            parking, partnerSelectForm);
				                            if(goingBack){
				                                // select given payment type
				                                g paymentTypeOptions = 
				                                    app.findComboBox("paymentTypeCombo", partnerSelectForm).I();
				                                // This runs after fillLocationCombo has refilled the
				                                // combo, so matching is done against the partner's
				                                // own payment types by class id. The loop does not
				                                // break, so with duplicate class ids the last
				                                // matching index stays selected.
				                                for(int i=0; i<paymentTypeOptions.a(); i++){
				                                    Object item = paymentTypeOptions.a(i);
				                                    if(item instanceof PaymentSource){
				                                        PaymentSource optionType = (PaymentSource)item;
				                                        if(paymentType.getClassId().equals(optionType.getClassId()))
				                                            paymentTypeOptions.c(i);
				                                    }
				                                }
				                            }
				                            
				                            // Going back labels the button with the generic cancel
				                            // text; the first pass uses
				                            // registerPartnerSelectCancelCommand.
				                            app.findButton("cancelButton", partnerSelectForm).b(
				                                    parking.resolve(goingBack?"cancel":"registerPartnerSelectCancelCommand"));

				                            // Loading is stopped only here and in onError; the
				                            // bypass branches above return before this call.
				                            parking.stopLoading();
				                            parking.showForm("registerPartnerSelectForm");		        
                        				}
                        			});
                        }

                        @Override
                        public void onError(CancellableTask task,
                                Object arg, Exception error) {
                            parking.handleError(task, error);
                            parking.stopLoading();
                        }

                        @Override
                        public void onStart(CancellableTask task, Object arg) {
                        }
                    });
            }
        });
    }
    
    /**
     * Selects the entry whose id equals the account's subscribingPartnerID and returns true. It
     * returns false when there is no account, no partner id on it, or no match, and the caller
     * then falls back to location. A partner with a null id never matches, since equals is called
     * on the account's id.
     */
    private static boolean selectAccountPartner(
            ParkingController parking, g locationChoices) {
	    // select partner according to account data
	    Account2 account = parking.getAccountStore();
	    if(account!=null && account.subscribingPartnerID!=null){
	        for(int i=1; i<locationChoices.a(); i++){
	            SubscribingPartner actualPartner = (SubscribingPartner)locationChoices.a(i);
	            if(account.subscribingPartnerID.equals(actualPartner.getId())){
	                // found account partner in list
	                locationChoices.c(i);
	                return true;
	            }
	        }
	    }
	    return false;
    }

    /**
     * Location-based fallback: looks up cached location results and selects the index from
     * findMatchingPartner only when it is above 0. The results -1, -2 and -3 leave the earlier
     * selection unchanged.
     */
    private static void selectDefaultPartner(ParkingController parking,
            g locationChoices) {
		// find account partner according to payment data
		parking.discoverCar(true);
	    GpsLocation gpsPos = null;
	    LocationList cachedLocs = parking.findCachedDetermination(gpsPos, true);
        // depending on current location, autoselect partner
        if(cachedLocs!=null){
	        // An empty location list skips matching entirely, so findMatchingPartner never sees
	        // it.
	        if(cachedLocs.locations.size()>0){
	            int newSelectIndex = findMatchingPartner(cachedLocs, locationChoices);
	            if(newSelectIndex>0)
	                locationChoices.c(newSelectIndex);
	        }
        }
    }

    /**
     * Returns a partner index only when every cached location with text points to the same single
     * partner. Example: locations X and Y, with partner 2 covering both: each pass yields 2,
     * foundIndex becomes 2, and 2 is returned. If X is covered by partners 1 and 3, or X maps to 2
     * and Y to 4, -2 is returned.
     */
    private static int findMatchingPartner(
            LocationList cachedLocs, g locationChoices) {
	    int foundIndex = -1;
        // Locations whose locationText is null are skipped and do not affect the result.
        for(int i=0; i<cachedLocs.locations.size(); i++){
            // search list and find partner with matching payment source
            LocationRef cachedLoc = (LocationRef)cachedLocs.locations.elementAt(i);
            // is location type set
            if(cachedLoc.locationText!=null){
                // -3 marks that no partner covers this location. It differs from -1, so an
                // uncovered first location still sets foundIndex and is recognized at the Other
                // check below.
                int partnerIndex = -3;
                // find the partner that covers this location
                for(int p=1; p<locationChoices.a(); p++){
                    SubscribingPartner loopPartner = (SubscribingPartner)locationChoices.a(p);
                    // A partner without localities never covers a location.
                    boolean covers = loopPartner.coversLocality(cachedLoc.locationText);
                	if(covers){
                		if(-3==partnerIndex){
                			// first found
                			partnerIndex = p;
                		} else if(p!=partnerIndex){
                			// multiple overlapping localities returned, ignore
                			return -2;
                		}
                	}
                }
                // A later location that is uncovered, while an earlier one was covered, also
                // differs here and gives -2. If every location is uncovered, foundIndex stays at
                // -3.
                if(foundIndex!=partnerIndex){
                	if(-1==foundIndex){
                		// this is first location, store
                		foundIndex = partnerIndex;
                	} else {
                		// another location matches different partner, ignore
                		return -2;
                	}
                }
            }
        }
        // Reached only when every location with text was uncovered. The first partner flagged
        // isOther is chosen; without one, -3 is returned.
        if(-3==foundIndex){
        	// did not find matching location, use Other if configured
            for(int p=1; p<locationChoices.a(); p++){
                SubscribingPartner loopPartner = (SubscribingPartner)locationChoices.a(p);
            	if(loopPartner.isOther()){
            		return p;
            	}
            }
        }
        // Also -1 when no cached location had a locationText.
        return foundIndex;
    }

    /**
     * Returns the text after the first colon of inRegProgEmail without checking the phone part.
     * Example: "p:abc" gives colon position 1 and returns "abc". It returns null when the value is
     * missing, has no colon, starts with a colon, or ends right after it.
     */
    public static String getRegistrationEmail(ParkingController parking) {
        String storedEmail = parking.translate("inRegProgEmail");
        if(storedEmail!=null){
            int colonpos = storedEmail.indexOf(':');
            if(colonpos>0 && colonpos<storedEmail.length()-1)
                return storedEmail.substring(colonpos+1);
        }
        return null;
    }
    
	/**
     * Set up partner selection form elements.
     */
    public static void setupForm(r form, ParkingController parking, final MobileApp app){
		// fill form data
		parking.showForm(form);

		// Row bindings and the listener are added only for a form that parking reports as not set
		// up, so repeated calls do not attach a second action listener. showForm and setFooter run
		// on every call.
		if(parking.isFormNotSetUp(form)){
	        t enterArrow = app.getImage("enterArrow.png");
	        t enterArrowPressed = app.getImage("enterArrowPressed.png");
	        final String fontFamily = form.bf();
	
	        final h_2 locationCombo = app.findComboBox("locationCombo", form);
	        final h_2 paymentTypeCombo = app.findComboBox("paymentTypeCombo", form);
	        
			// handle selectable text style
			parking.bindRowInput(
	                app.findButton("locationLabel", form),
	                locationCombo,
					app.findButton("locationPointer", form),
					enterArrowPressed, enterArrow, fontFamily);
	
	        // add listeners
			UiUtils.setActionListener(
	                locationCombo, new com.codename1.l.b.b_2(){
	                    // On each location choice, the payment combo, footer note and payment
	                    // container are rebuilt from the newly selected item on the form thread.
	                    public void a(com.codename1.l.b.a_2 ev) {
	                        parking.runOnFormThread(new Runnable(){
	                            public void run() {
	            					fillLocationCombo(
	            							locationCombo.H(), parking, form);
	                            }
	                        });
	                        
	                    }
	                }
	            );
			parking.bindRowInput(
	                app.findButton("paymentTypeLabel", form),
	                paymentTypeCombo,
					app.findButton("paymentTypePointer", form),
					enterArrowPressed, enterArrow, fontFamily);
			
			// match footer heights
			FormUtils.matchPreferredHeight(app.findContainer("receiptFooterContainer", form),
					app.findContainer("receiptEdgeContainer", form));
	
			// set styles 
			parking.applyStyles(form);
		}
    	
        // resolve visibility of structure elements 
    	parking.setFooter(form, "fullFormFooter");
    }

    /**
	 *  Refresh payment type combo and footer note for the selected partner.
	 */
	private static void fillLocationCombo(
			Object selectedItem, ParkingController parking,
            r form) {
        // All work is skipped when getTranslationManager returns null, leaving the form as it was.
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
        	boolean hasPaymentType = false;
    
            h_2 paymentTypeCombo = app.findComboBox(
                    "paymentTypeCombo", form);
        	if(selectedItem!=null && (selectedItem instanceof SubscribingPartner)){
        		SubscribingPartner partner = (SubscribingPartner)selectedItem;
	            // With one payment type or none, the combo is left as it was and the payment
	            // container is hidden, since submission then needs no payment choice.
	            if(partner.hasMultiplePaymentTypes()){
	                hasPaymentType = true;
	                // fill payment combo
	                Vector paymentTypes = partner.getPaymentTypes();
	                d paymentChoices;
	                paymentChoices = new d();
	                // The hint goes first, so submitPartnerSelection and confirmPaymentType reject
	                // the form until an entry that is a PaymentSource is picked.
	                paymentChoices.a(parking.resolve("hintComboSelect"));
	                for(int i=0; i<paymentTypes.size(); i++)
	                    paymentChoices.a(paymentTypes.elementAt(i));
	                paymentTypeCombo.a(paymentChoices);
	            }
	            // The footer note shows the partner description; a null or blank description hides
	            // the note.
	            restoreLocationCombo(form, parking, partner.getDescription());
	        } else {
	        	// restore label
	        	restoreLocationCombo(form, parking);
	        }
	        setPaymentContainerVisible(form, hasPaymentType, parking);
        	form.J();
        }
    }

    private static void restoreLocationCombo(r form, ParkingController parking) {
    	// Used when the selected entry is not a partner, showing the generic location hint in the
    	// footer.
    	restoreLocationCombo(form, parking, parking.resolve("registerPartnerLocationSelectHint"));
    }

    /** Show the given footer note, or hide it when empty. */
    private static void restoreLocationCombo(r form, ParkingController parking, String s){
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
            ai label = app.findTextArea(
                "fullFormFooterNote", form);
            // Whitespace-only text counts as empty; when the note is hidden, the label keeps its
            // previous text.
            boolean hasMessage = s!=null && s.trim().length()>0;
            if(hasMessage)
                label.b(s);
            parking.setComponentVisible(
            		hasMessage, label);
        }
    }

	private static void setPaymentContainerVisible(r form,
			boolean hasPaymentType, ParkingController parking) {
    	MobileApp app = parking.getTranslationManager();
    	if(app!=null){
	    	parking.setComponentVisible(hasPaymentType, app.findContainer("paymentTypeContainer", form));
    	}
	}

	/**
     * Open the location combo when requested by the partner selection form.
     */
    public static void restoreLocationCombo(r form,
            final ParkingController parking, final MobileApp app) {
        // The flag is read once and cleared, so the combo opens only on the first call after
        // startRegistration set it. A null flag does nothing.
        Boolean openFull = (Boolean)form.e("openLocationCombo");
        // reset
        form.b("openLocationCombo", (Object)null);
        // if requested, open now
        if(openFull!=null && openFull)
            ComboboxOpener.open(app.findComboBox(
                        "locationCombo", form));
    }

    /**
     * Readies partner selection on form, or if needed opens next form.
     */
    public static void submitPartnerSelection(ParkingController parking){
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
            r partnerSelectForm = app.getForm("registerPartnerSelectForm");
            
            // Set in startRegistration's onSuccess; a missing flag is treated as the first pass.
            Boolean goingBack = (Boolean)partnerSelectForm.e("inGoingBackMode");
	        if(goingBack!=null && goingBack){
	            // check whether user has confirmed/updated a payment type
	            confirmPaymentType(parking, app, partnerSelectForm);
	        } else {
	            // from template form
	            
	            // ensure that partner is selected
	            Object itemObj = app.findComboBox(
	                        "locationCombo", partnerSelectForm).H();
	            // Catches both the hint entry and an empty selection, and shows an error instead
	            // of continuing.
	            if(!(itemObj instanceof SubscribingPartner)){
	                parking.showInfoMessage(parking.resolve("registrationPartnerSelectLocationNotSelectedError"), false);
	                return;
	            }
	            
	            // make sure that payment method is specified
	            SubscribingPartner partner = (SubscribingPartner)itemObj;
	            // Same rule as hasMultiplePaymentTypes: the payment combo is required only when
	            // there is more than one type.
	            int paymentMethods = partner.getPaymentTypes().size();
	            if(paymentMethods > 1){
	                // is payment method selected
	                Object paymentItemObj = app.findComboBox(
	                        "paymentTypeCombo", partnerSelectForm).H();
	                if(!(paymentItemObj instanceof PaymentSource)){
	                    parking.showInfoMessage(parking.resolve("registrationPartnerSelectPaymentTypeNotSelectedError"), false);
	                    return;
	                }
	            }
	            
	            // hide form
	            parking.showLoading(partnerSelectForm);
	            
	            // open next form
	            openNextForm(parking);
	        }
        }
    }
    
    /**
     * onStart hides the platform form before the task body runs. Inside doInBackground, the pending
     * response is read only after the package choice has been submitted.
     */
    private static void confirmPaymentType(final ParkingController parking, final MobileApp app,
            final r partnerSelectForm) {
        // Return path: a PaymentSource must be chosen in the combo; its class id is then submitted
        // as the package choice inside one task.
        final Object paymentItemObj = app.findComboBox(
                "paymentTypeCombo", partnerSelectForm).H();
        if(!(paymentItemObj instanceof PaymentSource)){
            parking.showInfoMessage(parking.resolve("registrationPartnerSelectPaymentTypeNotSelectedError"), false);
            return;
        }
        final PaymentSource paymentType = (PaymentSource)paymentItemObj;

        // payment state changed
        final TaskCallback multiCallback = new MobileApp.TaskCallback(){
            @Override
            public void onStart(
                    final CancellableTask task, Object arg) {
                final r rootForm = app.getPlatformForm();
                parking.showLoading(rootForm);
            }
            @Override
            public void doInBackground(
                    final CancellableTask task, Object arg) throws Exception {
                // send package selection
                PackageChanger.submitPackageChoice(parking, paymentType.getClassId());
                // show card registration form with the pending response
                final PendingServiceResponse pending = (PendingServiceResponse) parking.getPendingResult();
                // Card registration is opened from the background task, after the package choice
                // and pending result, because onSuccess is empty.
                parking.showCardRegistration(pending, "registerForm");
            }
            @Override
            public void onError(final CancellableTask task, Object arg,
                    Exception error) {
                // Stops the loading that onStart showed on the platform form before the error is
                // handled.
                parking.stopLoading();
                parking.handleError(task, error);
            }
            @Override
            public void onSuccess(CancellableTask task, Object arg) {
            }
        };
        parking.runTask(multiCallback);
    }

    /**
     * Navigate to the next form.
     */
    private static void openNextForm(
            final ParkingController parking) {
        // Fixed flags for createPaymentCallback. Every path that continues past partner selection
        // uses these same values: both bypasses in startRegistration and the first-pass submit.
        boolean hasValidTokenArg = true;
        boolean billingInfoChanged = true;
        boolean isBackCommand = true;
        boolean isNewPaymentCardCommand = false;
        int billingInfoSource = 0;
        boolean storeFormPosition = false;
        TaskCallback cardFeedback = parking.createPaymentCallback(
                hasValidTokenArg, billingInfoChanged, 
                isBackCommand, isNewPaymentCardCommand, 
                billingInfoSource, storeFormPosition);
        parking.runTask(cardFeedback);
    }

    /**
     * Appends the partner id to paramMessage as a new line even when no payment type id is found
     * afterward. It returns the combo's class id for a partner with several types, the only type's
     * class id when there is one, and null when there is none, when the combo choice is not a
     * PaymentSource, or when no partner is selected.
     */
    public static String getSelectedPaymentTypeId(
            ParkingController parking, StringBuffer paramMessage) {
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
            r partnerSelectForm = app.getForm("registerPartnerSelectForm");

            // find payment method
            Object partnerItemObj = app.findComboBox(
                    "locationCombo", partnerSelectForm).H();
            if(partnerItemObj instanceof SubscribingPartner){            
	            SubscribingPartner currentPartner = (SubscribingPartner)partnerItemObj;
                String partnerID = currentPartner.getId();
                if(partnerID!=null)
                	paramMessage.append("\nsubscribingPartnerID:").append(partnerID);
	            Vector paymentTypes = currentPartner.getPaymentTypes();
	            if(currentPartner.hasMultiplePaymentTypes()){
	                Object paymentItemObj = app.findComboBox(
	                        "paymentTypeCombo", partnerSelectForm).H();
	                if(paymentItemObj instanceof PaymentSource)
	                    return ((PaymentSource)paymentItemObj).getClassId();
	            } else if(paymentTypes.size()==1){
	                PaymentSource singlePaymentMethod = (PaymentSource)paymentTypes.elementAt(0);
	                return singlePaymentMethod.getClassId();
	            }
            }
        }
        return null;
    }

    /**
     * Go back to correct previous form.
     */
	public static void goBack(ParkingController parking) {
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
            r partnerSelectForm = app.getForm("registerPartnerSelectForm");

            Boolean goingBack = (Boolean)partnerSelectForm.e("inGoingBackMode");
            // A return-path cancel goes to the start form; a first-pass cancel resets the
            // registration flow.
            if(goingBack!=null && goingBack){
                // move to template form
                parking.showStartForm();
            } else {
                RegistrationFormHelper.resetRegisterFlow(parking);
            }
        }
    }

    /**
     * Restore the stored registration email for the current phone number and continue the flow.
     */
    public static boolean applyStoredEmail(ParkingController parking) {
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
            String currentPhone = parking.getPhoneNumber();
            if(currentPhone!=null){
		        String storedEmail = parking.translate("inRegProgEmail");
		        if(storedEmail!=null && storedEmail.length()>0){
		            // Example: with phone p and stored "p:abc", the result is "abc". A value saved
		            // for another phone, or "p:" alone, is ignored and false is returned.
		            String searchString = currentPhone+":";
    		        if(storedEmail.startsWith(searchString) && storedEmail.length()>searchString.length()){
    		            String resolvedEmail = storedEmail.substring(searchString.length());
    		            r form = app.getForm("registerForm");
    		            // Both email fields receive the same value before registration restarts on
    		            // the first pass.
    		            app.findTextField("emailField", form).b(resolvedEmail);
    		            app.findTextField("email2Field", form).b(resolvedEmail);
    
    		            // continue registration and remember email record
                        PartnerRegistration.startRegistration(app, parking);
                        return true;
    		        }
		        }
            }
        }
        return false;
    }

	public static boolean hasPendingRegistration(ParkingController parking) {
		// Only checks that a pending result exists; its type is not checked here.
		return parking.getPendingResult()!=null;
	}

	/**
	 * Enters the return path only when the account's partner is found in config with several
	 * payment types and one of them has the account's classID; otherwise it returns false. A
	 * missing account is fetched with a blocking account_check request using data=private.
	 */
	public static boolean autoSelectFromAccount(ParkingController parking) throws Exception {
        MobileApp app = parking.getTranslationManager();
        if(app!=null){
		    Account2 account = parking.getAccountStore();
		    if(account==null){
		        // load account data from private storage
		        Hashtable params = parking.getParams();
		        params.put("data", "private");
		        // block call
		        account = (Account2)parking.requestOperationDefault("account_check", params);
		    }
		    if(account.subscribingPartnerID!=null){
		        SubscribingPartner partner =
		            SubscribingPartner.findPartner(parking.getAppConfig(), account.subscribingPartnerID, LanguageCodes.getLanguageCode(parking));
		        if(partner!=null && partner.hasMultiplePaymentTypes()){
		            String accountClassID = account.classID;
		            if(accountClassID!=null){
			            for(int i=0; i<partner.getPaymentTypes().size(); i++){
			                PaymentSource source = (PaymentSource)partner.getPaymentTypes().elementAt(i);
			                if(accountClassID.equals(source.getClassId())){	                
				                // in account payment type -- continue with it
		    	                startRegistrationWithPartner(app, parking, partner, source);
		    	                return true;
			                }
		                }
		            }
		        }
		    }
        }
        return false;
	}
}
