/*
 * Builds the payment-card registration screens of a parking app from a PaymentResponse, fills them
 * from a card scan, and hands a validated top-up to startCardTopup. createPaymentMethodModel
 * creates a CardGroup from the response and adds the card-type selector row to "registerCardForm".
 * It then has buildPaymentFields add one row per field, using field group 0 for that form and
 * group 1 for "registerCardTopupForm". State passes between methods through values kept on the
 * form under keys such as "paymentMethodModel", "footerNoticeTextArea" and "firstYear". That makes
 * createPaymentMethodModel a precondition for applyCardScanResult and confirmCardSelection, which
 * read those keys back.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.parking.app.payment.CardEntry;
import com.app.payment.CardGroup;
import com.parking.app.payment.FieldGroup;
import com.parking.app.payment.LayoutUtils;
import com.app.payment.PairListener;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PurchaseRecord;
import com.parking.app.widget.AmountField;
import com.parking.app.widget.StatusPanel;
import ee.brivono.framework.mobile.DualSelectListModel;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.PluginRegistry;
import ee.brivono.framework.mobile.ScannerDelegate;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.net.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.menu.format.FieldFormat;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.model.NameFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Screen handler that also serves as the name formatter, form listener, resolver, session, gateway
 * and timer provider that the framework's callbacks receive.
 */
public class ParkingController extends UiHandlers.AbstractComponentHandler implements NameFormatter,
        MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource,
        Availability, Gateway, SessionProvider, TimerProvider {

    private static int pollIntervalMs = 250;

    private static int maxRetries = 2;

    private boolean busy3;

    private Storage session;

    private PermitController sessionState;

    private com.codename1.l.r currentForm2;

    public String title;

    protected MobileApp formManager;

    int pendingCount = 0;

    public PurchaseRecord currentUser = null;

    /**
     * When non-null, getCurrentCalendar moves "now" back by getValetDelay() seconds; when null, it
     * uses plain device time.
     */
    public DeltaResponse clockSource = null;

    private boolean initialized;

    private String currentForm;

    private com.codename1.l.d_2[] formFields;

    private com.codename1.l.t currentFormTarget;

    private StatusPanel statusPanel;

    /**
     * Task callback bound to one form: a completed task shows that form's content, while cancel,
     * start and failure are ignored.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;
        FormCallback(com.codename1.l.r argForm) {
            this.form = argForm;
        }
        @Override
		public void onCompleted(MobileApp.CancellableTask task, Object callData) throws Exception {
        	ParkingController.this.showFormContent(form);
        }

        @Override
		public void onCancelled(MobileApp.CancellableTask task, Object callData) {
        }

        @Override
		public void onStarted(MobileApp.CancellableTask task, Object callData) {
          }

        @Override
		public void onFailed(MobileApp.CancellableTask task, Object callData, Exception error) {
        }

    }

    /**
     * Resets the register form's dynamic area, inserts the card-type selector row and returns the
     * CardGroup, which is also kept on the form under "paymentMethodModel". The back button's
     * label and style depend on where the user came from. Field rows for group 0 go into this form
     * and rows for group 1 go into "registerCardTopupForm". Styling for the first selected method
     * is applied only after both sets of rows exist.
     */
    private CardGroup createPaymentMethodModel(com.codename1.l.r form, PaymentResponse pr,
    		String psrURL, String backButtonTargetName) {
		CardGroup combo;

        com.codename1.l.d_2 backButton = this.formManager.findButton("backButton", form);
        form.b("previousForm", backButtonTargetName != null ? backButtonTargetName : "-");

        boolean invoicesForm = false;
        // A back target whose name starts with "register" gets the red "backButton" look; any
        // other target, including null, gets the gray "cancel" look.
        if(backButtonTargetName != null) {
        	invoicesForm = backButtonTargetName.startsWith("register");
        }

        if(invoicesForm) {
        	backButton.b(resolve("backButton"));
        	backButton.a_("halfRedButton");
        } else {
        	backButton.b(resolve("cancel"));
        	backButton.a_("halfGrayButton");
        }

		combo = new CardGroup(resolve("hintComboSelect"), pr.items, psrURL);

		boolean scanSupported = false;
		FieldGroup acc = combo.getFieldGroup(0);
		boolean scanAllowed = combo.supportsCardScan();

		// scanSupported becomes true only if the model allows scanning and the plugin returns
		// Boolean true. A plugin exception is logged and scanning is treated as unsupported.
		if(scanAllowed) {
			// ask the UI plugin, but only if the model allows card scanning.
			try {
				Boolean supported = (Boolean) PluginRegistry.get("now-ui:isCreditCardScanningSupported")
						.call(StringUtil.getGlobal("appClassInstance"));
				if(supported != null && supported.booleanValue()) {
					scanSupported = true;
				}
			} catch(Exception e) {
				ParkingController.logError("isCreditCardScanningSupportedEx", e);
			}
		} else {
			scanSupported = scanAllowed;
		}

        com.codename1.l.ai titleLabel = formManager.findTitleLabel("formTitle", form);
        titleLabel.b((scanSupported) ? resolve("addPaymentCardTitleWithCardScan") : pr.title);
        com.codename1.l.ai connfMsg = formManager.findTitleLabel("orEnterYourCardDetailsManually", form);
        
        com.codename1.l.k scanCardButtonPanel = formManager.findPanel("scanCardButtonPanel", form);

        // With scanning, the form title is hidden and the "or enter manually" message is shown
        // instead. Its wording switches to payment details when the group has other payment
        // methods besides cards.
        if(scanSupported) {
        	hideComponent(titleLabel);
            connfMsg.b(resolve(combo.hasOtherPaymentMethods() ? "orEnterYourPaymentDetailsManually" : "orEnterYourCardDetailsManually"));
            showComponent(connfMsg);
            showComponent((com.codename1.l.j) scanCardButtonPanel);
        } else {
        	showComponent(titleLabel);
        	hideComponent(connfMsg);
            hideComponent((com.codename1.l.j) scanCardButtonPanel);
        }
        
		// The card-type row is placed at position 3, and buildPaymentFields is given an offset of
		// 4 for this form. A field with group index ii therefore lands at 4 + ii, directly below
		// this row.
		com.codename1.l.k dynamicFields = formManager.findPanel("dynamicFields", form);

		while(3 < dynamicFields.by() - 1) {
			dynamicFields.q(dynamicFields.b(3));
		}

        com.codename1.l.k rs = new com.codename1.l.k();
        rs.a_("enterRow");
        rs.a(new com.codename1.l.d.a_2());

		com.codename1.l.d_2 ltl = new com.codename1.l.d_2(resolve("paymentMethodType"));
		ltl.a_("enterRowLabel");
		ltl.h("cardTypeLabel");
		rs.b((Object) "West", (com.codename1.l.j) ltl);

		// cscFin is the final reference that the selection listener below captures.
		h_2 csc = new h_2(combo);
		final h_2 cscFin = csc;

		csc.a_("enterRowInput");
		csc.h("cardTypeCombo");
		csc.b("comboDialogKey", resolve("choosePaymentMethodHint"));
		rs.b((Object) "Center", (com.codename1.l.j) csc);

		com.codename1.l.d_2 rp = new com.codename1.l.d_2();
		rp.a_("enterRowPointer");
		rp.e(formManager.loadResource("enterArrow.png"));
		rs.b((Object) "East", (com.codename1.l.j) rp);

		dynamicFields.b(3, rs);

		com.codename1.l.t fi = formManager.loadResource("enterArrow.png");
		com.codename1.l.t f2 = formManager.loadResource("enterArrowPressed.png");
		String fnm = form.bf();

		bindRowFocus(ltl, csc, rp, f2, fi, fnm);

    	// The combo and its label are kept under "%cardTypeCombo%" and "%cardTypeLabel%" so other
    	// code can reach them by key.
    	form.b("%cardTypeCombo%", (Object) cscFin);
    	form.b("%cardTypeLabel%", (Object) ltl);

        // On each method change the footer notice is refreshed first. If styleFormFields returns
        // true and field group 1 also supports the method, the flow jumps to the top-up form;
        // otherwise focus goes to the first empty field, found from offset -1.
        com.codename1.l.b.b_2 al = new com.codename1.l.b.b_2() {
            @Override
			public void a(com.codename1.l.b.a_2 ev) {
                PaymentMethod p = null;
                Object sel = cscFin.H();
                if (sel instanceof PaymentMethod) p = (PaymentMethod) sel;

                if(p != null) {
                	ParkingController.this.updateFooterNotice(p, form);
                }

                // go to the top-up form when the selected method is also valid for top-up
        		if(FormUtils.styleFormFields(ParkingController.this, ParkingController.this.formManager, combo, p, acc, form)
        				&& combo.getFieldGroup(1).supports(p)) {
			        ParkingController.this.showForm2("registerCardTopupForm");
        		} else {
			        ParkingController.this.focusNextField(combo, acc, -1, form);
        		}
            }
        };

		UiUtils.setActionListener(cscFin, al);

        // The method selected before any user action is captured here and used for the final
        // styleFormFields call below.
        PaymentMethod p = null;
        Object sel = cscFin.H();
        if (sel instanceof PaymentMethod) p = (PaymentMethod) sel;
		buildPaymentFields(combo, pr, 0, acc, form, 4);

    	form.b("paymentMethodModel", combo);
    	form.b("psrURL", psrURL);

		// top-up form

		com.codename1.l.r form2 = this.formManager.getForm("registerCardTopupForm");
       	dynamicFields = this.formManager.findPanel("dynamicFields", form2);
		while(1 < dynamicFields.by() - 2) {
			dynamicFields.q(dynamicFields.b(1));
		}
		// Group 1 rows use offset 1 on the top-up form, so field ii lands at 1 + ii.
		FieldGroup _acc_ = combo.getFieldGroup(1);
		buildPaymentFields(combo, pr, 1, _acc_, form2, 1);

		// Run only after both forms have their rows, because the styling works on rows that
		// buildPaymentFields registered with acc.
		FormUtils.styleFormFields(this, this.formManager, combo, p, acc, form);

		return combo;
	}

	/**
	 * Shows or hides the form's footer notice for the chosen method, on the form thread. Nothing
	 * happens until buildPaymentFields has created the text area under "footerNoticeTextArea".
	 * Only methods whose billingType is not "R" get a notice. The charge is parsed and formatted
	 * into "%optionalChargeAmount"; for example "2.5" becomes formatAmount(2.5). A missing or
	 * unparsable charge leaves the placeholder empty.
	 */
	private void updateFooterNotice(PaymentMethod p, com.codename1.l.r form) {

		runOnFormThread(new Runnable() {
			@Override
			public void run() {
				com.codename1.l.ai tf = (com.codename1.l.ai) form.e("footerNoticeTextArea");
				if(tf == null) return;

				// show top up notice.

				boolean show = false;

				String msg = null;

				if(p.billingType == null || !p.billingType.equals("R")) {
					String ms = resolve("paymentSourceAddingNotice");
					String c = p.getChargeAmount();

					if(c != null) {
						try {
							c = formatAmount(Double.parseDouble(c));
						} catch(Exception e) {
                            logError("parseEx:", e);
							c = null;
						}
					}

					msg = StringUtil.replaceAll(ms, "%optionalChargeAmount", c != null ? c : "");

				}

				// A template that resolves to blank text still hides the notice, so an empty
				// string is never shown.
				if(msg != null && msg.trim().length() > 0) {
					show = true;
				}

				if(show) {
					tf.b(msg);
				}
				ParkingController.this.setComponentVisible(show, tf);
			}
		});
	}

    /**
     * Copies a card-scan result into the register form and auto-confirms only when every field the
     * method has was filled. It needs the CardGroup that createPaymentMethodModel kept under
     * "paymentMethodModel". A scanned card index with no matching entry selects entry 0 and blocks
     * auto-confirm even if all fields fill.
     */
    private void applyCardScanResult(com.codename1.l.r form, ParkingSession pf) {

		if(pf == null) return;

		CardGroup combo = (CardGroup) form.e("paymentMethodModel");
        CardEntry p1 = combo.findEntry(pf.getCardIndex());

		boolean validID = false;
        PaymentMethod p = null;

		if(p1 != null) {
			combo.c(p1.getIndex());
			p = p1.getMethod();
			validID = true;
		} else {
			combo.c(0);
			p = combo.getSelectedMethod();
		}

		// If no method can be found, the result is dropped without touching any field.
		if(p == null) return;

		updateFooterNotice(p, form);

		FieldGroup acc = combo.getFieldGroup(0);

        FormUtils.styleFormFields(this, formManager, combo, p, acc, form);

		PaymentField pan = p.findField("PAN");
		if(pan != null) {
			com.codename1.l.aj tc = acc.findTextField(p, pan);
			// A field carrying a "fieldFormatProperty" pattern gets the PAN reformatted through
			// FieldFormat; otherwise the raw scanned text is used.
			String ms = (String) tc.e("fieldFormatProperty");
			String text = pf.getPan();
			tc.b(ms != null ? FieldFormat.format(ms, text) : text);
			if(text == null || text.trim().length() == 0) {
				validID = false;
			}
		}

		PaymentField vt = p.findField("validThru");
		if(vt != null) {
			h_2 ddCombo = acc.findComboBox(p, vt);
        	DualSelectListModel model = (DualSelectListModel) ddCombo.I();
        	Integer firstYear = (Integer) ddCombo.e("firstYear");
        	// "firstYear" was stored when the expiry combo was built, so the scanned year becomes
        	// an offset into its year list. A card expiring two years after firstYear gives
        	// ddYearIndex 2, and a year before firstYear gives a negative index and no lookup. The
        	// scanned month is 1-based, so 1 is passed as column 0.
        	int ddYearIndex = pf.getYear() - firstYear.intValue();

            int indexWithOffset = -1;

        	if(ddYearIndex >= 0) {
            	indexWithOffset = model.indexOf(pf.getMonth() - 1, ddYearIndex);
        	}

        	// A position of zero or less, or one past the model's end, counts as no match: the
        	// model goes back to position 0 and auto-confirm is blocked.
        	if(indexWithOffset > 0 && indexWithOffset < model.a()) {
				model.c(indexWithOffset);
			} else {
				model.c(0);
				validID = false;
			}
		}

		PaymentField csc = p.findField("CSC");
		if(csc != null) {
			com.codename1.l.aj cvv2 = acc.findTextField(p, csc);
			String text = pf.getCsc();
        	cvv2.b(text);
			if(text == null || text.trim().length() == 0) {
				validID = false;
			}

		}

        // onCardConfirm is reached only if a matching entry was found and the PAN, expiry and CSC
        // fields that the method has were all filled.
        if(validID) {
        	onCardConfirm();
        }

        UiUtils.revalidate();
    }

    @Override
    protected boolean startCardScan() {

        ScannerDelegate cred = new ScannerDelegate()
        {
        };

        try {
            PluginRegistry.get("now-ui:scanCreditCard").call(cred);

        } catch (Exception e1) {
            logError("setTextFieldHintUIUI", e1);
        }

        return true;
    }

    /**
     * Moves input toward the next unfilled field of the selected method. With no method selected,
     * the next index is simply offset + 1, so offset -1 gives field 0. Otherwise nextFieldIndex
     * picks it. An out-of-range index does nothing. A text field is passed to requestRating only
     * when its trimmed text is empty. A combo is passed to applyCarSelection only when G() returns
     * 0.
     */
    private void focusNextField(CardGroup combo, final FieldGroup acc, int offset, final com.codename1.l.r form) {
		PaymentMethod p = null;
		Object sel = combo.a(combo.b());
		if (sel instanceof PaymentMethod) p = (PaymentMethod) sel;

		int selIndex = p == null ? offset + 1 : acc.nextFieldIndex(p, offset);

		if(selIndex >= 0 && selIndex < acc.getFieldCount()) {
			final int ci = selIndex;
			PaymentField fx = acc.getField(ci);
			if(fx.isTextField()) {
				com.codename1.l.aj field = acc.getTextField(ci);
				String s = field.v().trim();
				if(s.length() == 0) {
	            	requestRating(field);
				}
			} else if(fx.isComboBox()) {
				h_2 field = acc.getComboBox(ci);
				if(field.G() == 0) {
			    	applyCarSelection(field, form, false);
				}
			}
		}
	}

    /**
     * Adds one row to the form's dynamic area for every field of every method that belongs to
     * group useCase and is indexed by acc. Each row goes to position fieldIndexOffset + acc index
     * and is then registered with acc.addRow. Fields with kind 2 are always skipped. For group 0
     * it also creates or updates the shared footer notice. Rows not shared by all methods start
     * hidden.
     */
    private void buildPaymentFields(CardGroup combo, PaymentResponse pr,
    		int useCase, final FieldGroup acc, final com.codename1.l.r form, int fieldIndexOffset) {
		final int useCase_ = useCase;
		final CardGroup combo_ = combo;

	com.codename1.l.k dynamicFields = this.formManager.findPanel("dynamicFields", form);

	com.codename1.l.t questionIcon = this.formManager.loadResource("question.png");
	com.codename1.l.t questionHoverIcon = this.formManager.loadResource("question_hover.png");

    com.codename1.l.t fi = this.formManager.loadResource("enterArrow.png");
    com.codename1.l.t fib = this.formManager.loadResource("enterArrow.png");
    com.codename1.l.t f2 = this.formManager.loadResource("enterArrowPressed.png");

	for(int i = 0; i < pr.items.methods.size(); i++) {
		final PaymentMethod p = (PaymentMethod) pr.items.methods.elementAt(i);

		for(int j = 0; j < p.fields.size(); j++) {
			final PaymentField field = (PaymentField) p.fields.elementAt(j);

			if(field.kind == 2) continue;

			if(field.getGroup() != useCase_) {
				continue;
			}

			// Fields that acc does not index have no shared slot and get no row.
			final int ii = acc.indexOf(p, field);

			if(ii < 0) {
				continue;
			}

			com.codename1.l.k row = new com.codename1.l.k();
			row.a_("enterRow");
			row.a(new com.codename1.l.d.a_2());

			com.codename1.l.k ltx = new com.codename1.l.k();
			ltx.a(new com.codename1.l.d.b_2(1));

			com.codename1.l.d_2 ltl = new com.codename1.l.d_2(field.label + (field.label.endsWith(":") ? "" : ":"));
			ltl.a_("enterRowLabel");
			ltx.p(ltl);
			com.codename1.l.d_2 help = new com.codename1.l.d_2();
			help.h("helpButton" + i);
			help.a_("HelpButton");
			help.e(questionIcon);
			help.b(questionHoverIcon);
			help.c(questionHoverIcon);

			// Help looks up the field at slot ii for the method selected at the time of the click,
			// so one button serves whichever method owns that slot. Auto top-up help depends on
			// whether the method also has a top-up amount field.
			help.a(new com.codename1.l.b.b_2() {
                @Override
				public void a(com.codename1.l.b.a_2 ev) {
                    PaymentField fx = null;

                    Object item = combo_.a(combo_.b());
                    if(item instanceof PaymentMethod) {
                        PaymentMethod method = (PaymentMethod) item;
                        fx = acc.getFieldFor(method, ii);
                    } else if (acc.hasField(ii)) {
                        fx = acc.getField(ii);
                    }

                	if(fx != null && fx.hasHelp()) {
	                	if(fx.isAutoTopup()) {

                            PaymentMethod method = (PaymentMethod) item;

                            PaymentField autoTopupAmtField = acc.findTopupAmountField(method);
                            ParkingController.this.showInfo(resolve(autoTopupAmtField != null ? "paymentSource.autoTopupInfo" : "paymentSource.autoTopupInfoInvoices"), true);
	                	} else if(fx.isTopupAmount()) {
			            	ParkingController.this.showInfo(resolve("paymentSource.topupAmountInfo"), true);
	                	} else {
	                		ParkingController.this.showMessageDialog(fx.helpText, null, null, true, fx.label);
	                	}
                	}
                }
            });

			com.codename1.l.j rs = null;
			// Top-up amounts come from the comma-separated options. Blank tokens are skipped. Each
			// entry pairs a locale-formatted money label with the raw amount string; for example
			// "10" shows formatMoney of the formatted decimal but keeps "10" as its value.
			if(field.isTopupAmount()) {
				ltl.b(resolve("paymentSource.topupAmountLabel"));

				com.codename1.l.e.d csh = new com.codename1.l.e.d();

				csh.a(resolve("hintComboSelect"));

				String[] amounts = StringUtil.splitTokens(field.options, ",");

				for(int amountIndex = 0; amountIndex < amounts.length; amountIndex++) {
					String amount = amounts[amountIndex];

					if (amount.trim().length() > 0) {
						String label = formatMoney(StringUtil.formatDecimal(Double.parseDouble(amount), resolve("localeDecimalSeparator")));
						csh.a(new SerialPair(label, amount));
					}
				}

				h_2 csc = new h_2(csh);

				csc.a_("enterRowInput");
				csc.h("row" + ii);
				csc.b("comboDialogKey", resolve("hint_registerCardForm_topupAmount"));

				rs = csc;
			} else if(field.isTextField()) {
				AmountField tcField = new AmountField();

				rs = tcField;

				tcField.h("row" + ii);

        		// After a text field's action, focus moves on from slot ii within
        		// "registerCardForm", whatever form the row was built for.
        		UiUtils.setActionListener(tcField, new com.codename1.l.b.b_2() {
                    @Override
					public void a(com.codename1.l.b.a_2 ev) {
						com.codename1.l.r registerForm = ParkingController.this.formManager.getForm("registerCardForm");
						ParkingController.this.focusNextField(combo_, acc, ii, registerForm);
        			}
        		});
			} else if(field.isExpiryDate()) {
				// Months are shown as two-digit strings 01 to 12. Years are 15 consecutive values
				// starting at the current calendar year, which includes any valet-delay shift.
				Vector months = new Vector();
				for(int mi = 1; mi <= 12; mi++) {
					months.addElement(StringUtil.formatTwoDigits(mi));
				}

				Vector years = new Vector();
				Calendar c = getCurrentCalendar();

				for(int yi = 0; yi < 15; yi++) {
					String year = "" + (c.get(Calendar.YEAR) + yi);

					years.addElement(year);
				}

				DualSelectListModel csm = new DualSelectListModel(resolve("hintComboSelect"), months, years,
							c.get(Calendar.MONTH), 0);

				h_2 csc = new h_2(csm);

				rs = csc;

				csc.h("row" + ii);
				csc.b("comboDialogKey", resolve("hint_registerCardForm_expDateCombo"));
				// The start year is kept on the combo so applyCardScanResult can turn a scanned
				// year into a list offset.
				csc.b("firstYear", new Integer(c.get(Calendar.YEAR)));

				csc.a_("enterRowInput");

        		UiUtils.setActionListener(csc, new com.codename1.l.b.b_2() {
                    @Override
					public void a(com.codename1.l.b.a_2 ev) {
						com.codename1.l.r registerForm = ParkingController.this.formManager.getForm("registerCardForm");
						ParkingController.this.focusNextField(combo_, acc, ii, registerForm);
        			}
        		});

			}

			if(rs != null) {
				ltx.p(help);
				row.b((Object) "West", (com.codename1.l.j) ltx);
				row.b((Object) "Center", rs);

				com.codename1.l.d_2 rp = new com.codename1.l.d_2();
				rp.a_("enterRowPointer");
				rp.e(fi);
				row.b((Object) "East", (com.codename1.l.j) rp);

				dynamicFields.b(fieldIndexOffset + ii, row);

				bindRowFocus(ltl, rs, rp, f2, fib, "registerCardForm");
				acc.addRow(row, help);
			} else if(field.kind == 4) {

				com.codename1.l.k autoTopupRoot = new com.codename1.l.k();

				autoTopupRoot.a_("enterRow");
				boolean enableRow = field.hasHelp();

				autoTopupRoot.a(new com.codename1.l.d.b_2(enableRow ? 1 : 2));

				final com.codename1.l.g_2 checkboxAutoTopup = new com.codename1.l.g_2(field.isAutoTopup() ? resolve("paymentSource.enableAutoTopup") : field.label);
				checkboxAutoTopup.a_("enterRowLabel");

				autoTopupRoot.p(checkboxAutoTopup);

				if("auto".equals(field.mode)) {

					// In "auto" mode with the "X-Parking-TopUp-ForceAuto" property set to "1", the
					// box starts checked. Unchecking it opens a confirm dialog, and the box is
					// checked again whenever the dialog result is not a cancel. In every other
					// case the initial state follows defaultValue "1".
					if("1".equals(MobileApp.getProperty("X-Parking-TopUp-ForceAuto"))) {
						checkboxAutoTopup.d(true);

        				checkboxAutoTopup.a(new com.codename1.l.b.b_2() {
                            @Override
							public void a(com.codename1.l.b.a_2 ev) {
                                if(!checkboxAutoTopup.G()) {
					        		showConfirm(resolve("pleaseConfirmTitle"), resolve("pleaseConfirmAutoTopupOff"),
					        				resolve("yes"), resolve("no"), null,
						        			new PairListener() {
			                            		@Override
			                            		public void onResult(boolean isCancel, boolean cbx2X) {
			                                		if(!isCancel) {
			                                            checkboxAutoTopup.d(true);
			                                		}
			                            		}
							        		});
                                    }
                                }
                        	});
					} else {
						checkboxAutoTopup.d("1".equals(field.defaultValue));
					}

				} else {
					checkboxAutoTopup.d("1".equals(field.defaultValue));
				}

				if(enableRow) {
					autoTopupRoot.p(help);
				}

				dynamicFields.b(fieldIndexOffset + ii, autoTopupRoot);
				acc.addRow(autoTopupRoot, help);
			}
		}
	}

    if(useCase_ == 0) {

	    com.codename1.l.ai tf = null;

        String ms = resolve("paymentSourceAddingNotice");
        if(ms != null && ms.length() > 0) {
	        boolean allFree = true;
	        boolean sameCharge = true;
	        String cx = null;
	        String ms2 = null;

	        // allFree stays true only when every method has billingType "R". sameCharge stays true
	        // only when every method has a charge and all charges are equal. For example "1.00"
	        // and "1.00" keep it true, while "1.00" and "2.00" or any missing charge make it
	        // false.
	        for(int i = 0; i < pr.items.methods.size(); i++) {
	            PaymentMethod p = (PaymentMethod) pr.items.methods.elementAt(i);
	            if(p.billingType == null || !p.billingType.equals("R")) allFree = false;
	            String c = p.getChargeAmount();
	            if(c != null) {
		        	if(cx == null) {
		        		cx = c;
		        		continue;
		        	}
		        	if(c.equals(cx)) {
		        		continue;
		        	}
	            }
	            sameCharge = false;
	        }

			if(!allFree) {
			    String c = null;

        		// Only a single shared charge is written into "%optionalChargeAmount". Differing
        		// charges, or a parse failure, leave the placeholder empty. When every method is
        		// free, ms2 stays null and the notice is hidden.
        		if(sameCharge && cx != null) {
					try {
						c = formatAmount(Double.parseDouble(cx));
					} catch(Exception e) {
                        logError("parseEx", e);
						c = "";
					}
        		} else {
        			c = "";
        		}

        		ms2 = StringUtil.replaceAll(ms, "%optionalChargeAmount", c);
			}

	        tf = (com.codename1.l.ai) form.e("footerNoticeTextArea");

	        // The footer notice area is built once per form and kept under "footerNoticeTextArea".
	        // Later calls and updateFooterNotice reuse it instead of adding another.
	        if(tf == null) {
                com.codename1.l.k rostPanel = new com.codename1.l.k();
                rostPanel.a(new com.codename1.l.d.b_2(2));

                com.codename1.l.k fullForm = new com.codename1.l.k();

                fullForm.a_("receiptBodyContainer");
                fullForm.a(new com.codename1.l.d.b_2(2));

                com.codename1.l.k fullRow = new com.codename1.l.k();
                fullRow.a_("fullFormFooter");

                fullForm.p(fullRow);

                tf = new com.codename1.l.ai();
                tf.c(false);
                tf.e(false);
                tf.s(false);
                tf.a_("receiptTextSidesPadded");

                fullForm.p(tf);
                rostPanel.p(fullForm);

                com.codename1.l.k footerRow = new com.codename1.l.k();
                footerRow.a_("receiptFooterContainer");
                rostPanel.p(footerRow);

				LayoutUtils.matchPreferredHeight(fullRow, footerRow);

                dynamicFields.p(rostPanel);

                hideComponent((com.codename1.l.j) this.formManager.findPanel("fullFormFooter", form));
                form.b("footerNoticeTextArea", (Object) tf);
	        }

	        if(ms2 != null) {
	        	tf.b(ms2);
            	showComponent(tf);
	        } else {
            	hideComponent(tf);
	        }
        }
    }

	// A row whose method count differs from the total number of methods does not belong to every
	// method, so it starts hidden.
	for(int i = 0; i < acc.getFieldCount(); i++) {
		int k = acc.getMethodCount(i);
		if(k != pr.items.methods.size()) {
			hideComponent(acc.getRow(i));
		}
	}

	form.J();
	}

    /**
     * Returns a calendar for "now". When clockSource is set, the time is moved back by
     * getValetDelay() seconds, multiplied in long arithmetic; for example a delay of 30 gives a
     * time 30000 ms earlier.
     */
    public Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();

        if(clockSource!=null) {
            calendar.setTime(new Date(System.currentTimeMillis() - (1000l * (long) getValetDelay())));
        }

		return calendar;
	}

    @Override
    protected boolean openRegisterCardForm() {
        showForm2("registerCardForm");
        return true;
    }

    /**
     * Checks the top-up form for the method selected in "registerCardForm". Its labels are first
     * restyled as "enterRowLabel", and the rows are then validated. Only if validation passes is
     * the task from startCardTopup run on the form thread. It returns true whether or not anything
     * was started, including when the combo's model is not a CardGroup.
     */
    @Override
    protected boolean confirmCardSelection() {
        com.codename1.l.r cardForm2 = formManager.getForm("registerCardTopupForm");
        com.codename1.l.r cardForm1 = formManager.getForm("registerCardForm");

        h_2 dd = formManager.findCombo("cardTypeCombo", cardForm1);
		com.codename1.l.e.g h = dd.I();

		if (h instanceof CardGroup) {
		    CardGroup ac = (CardGroup) h;

			PaymentMethod p = null;
			Object sel = dd.H();

			if (sel instanceof PaymentMethod) {
				p = (PaymentMethod) sel;

				FieldGroup ax = ac.getFieldGroup(1);

				for(int i = 0; i < ax.getFieldCount(); i++) {
					com.codename1.l.d_2 l = ax.getLabel(i);
					if(l != null) {
						l.a_("enterRowLabel");
					}
				}

                if (FormUtils.validateRows(cardForm2, p, ax, this)) {
                    runOnFormThread(startCardTopup(cardForm2, p, ac));
                }
            }
		}
		return true;
    }

}
