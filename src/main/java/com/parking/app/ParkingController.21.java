/*
 * Configures and drives several screens of the parking app. It checks the change-PIN form, routes
 * the account-store and back actions to other forms, and, at most length, sets up the registration
 * form. That form's visible fields, styles, focus order and title depend on flowCode, on form
 * properties such as selSubsIsCorp, anonRegistration and openedFromBackCommand, on authToken and
 * on isSmsEnabled. Wiring that must happen once (listeners, hints, icons) sits behind
 * isFormNotSetUp and markFormSetUp, while visibility and text are recomputed on every show.
 * Results that arrive from background work are applied through runOnFormThread. Every component is
 * looked up by name through formManager, so the names used here must match those in the forms.
 */
package com.parking.app;

import com.codename1.l.ai;
import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.codename1.l.v;
import com.b.permit.response.LanguageItem;
import com.parking.app.model.UserProfile;
import com.parking.app.ui.HyperlinkLabel;
import com.app.payment.FormDefaults;
import com.app.payment.PhoneNumbers;
import com.parking.app.util.ViewState;
import com.parking.app.util.ZoneCache;
import ee.brivono.framework.mobile.AppState;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.ObjectStore;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.SelectionFilter;
import ee.brivono.framework.mobile.menu.TextFieldHints;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.net.ResultListener;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Vector;

public class ParkingController extends BaseController.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
		LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
	private static int defaultLimit = 250;
	private static int defaultRetries = 2;
	private boolean busy;
	private ObjectStore objectStore;
	private boolean pending;
	/**
	 * Compared with the strings "1" to "7" in setupRegisterForm; any other value, including null,
	 * makes every flow test false, so the form falls to the default branches such as focusing
	 * nameField.
	 */
	private String flowCode;
	private ViewState viewState;
	AppState appState;
	/**
	 * Read here only to allow anonymous registration: with a non-null token and anonRegistration
	 * set to true, setupRegisterForm hides both the phone and the PIN inputs.
	 */
	private String authToken;
	/**
	 * Reassigned at the end of every setupRegisterForm pass to the negation of initialSMSFlow, so
	 * it is true whenever the phone number is not asked for together with the PIN.
	 */
	private boolean pinOnlyFlow;
	private int selectedIndex;
	long lastActionTime;
	private SessionHelper sessionHelper;
	private r pendingForm;
	public String languageCode;
	protected MobileApp formManager;
	private final Object lock = new Object();
	int requestCount = 0;
	long lastRequestTime = 0L;
	public UserProfile userProfile = null;
	boolean refreshing = false;
	private Object syncLock = new Object();
	private boolean stopped = false;
	Vector listeners;
	private long startTime;
	private String lastError;
	private ZoneCache zoneCache;
	private int attemptCount;
	private Hashtable localeTexts;
	private Hashtable appConfig;

	/**
	 * Task callback bound to a single form: only success has an effect, handing the stored form to
	 * showFormContent, while start, error and cancel do nothing, so a failed or cancelled task
	 * leaves that form untouched.
	 */
	private class FormCallback implements MobileApp.TaskCallback {
		private r form;
		
		FormCallback(r form) {
			this.form = form;
		}
		
		@Override
		public void onSuccess(MobileApp.CancellableTask task, Object result) throws Exception {
			ParkingController.this.showFormContent(form);
		}

		@Override
		public void onStart(MobileApp.CancellableTask task, Object handle) {
		}

		@Override
		public void onError(MobileApp.CancellableTask task, Object source, Exception error) {
		}

		@Override
		public void onCancel(MobileApp.CancellableTask task, Object source) {
		}
	}

	/**
	 * Delegates with no second label, so only the first label receives the text.
	 */
	public void setLabelText(r form, ai label, String text) {
		setLabelTexts(form, label, text, null, null);
	}

	/**
	 * A null first label returns at once, so the second label is not touched either; a null text
	 * is replaced by an empty string, and the second label is updated only when both it and its
	 * text are non-null.
	 */
	public void setLabelTexts(r form, ai label, String text, ai label2, String text2) {
		if (label == null) {
			return ;
		}

		if (text != null) {
			label.b(text);
		} else {
			label.b("");
		}

		if (label2 != null && text2 != null) {
			label2.b(text2);
		}
	}
	
	/**
	 * Reads the formFlow property of accountStoreForm: the value "adminForm" opens the admin form,
	 * while any other value, including a missing one, saves settings; the result is always true.
	 */
	@Override
	protected boolean handleAccountStore() {
          r storeForm=formManager.getForm("accountStoreForm");
          if ("adminForm".equals((String) storeForm.e("formFlow"))) {
          	openAdminForm();
          } else {
          	saveSettings();
          }
          return true;
	}
	
    protected void openAdminForm() {
    	showForm2("adminForm");
    }	
    
    /**
     * Shows the form whose name is stored in changePINForm's previousForm property; the method
     * always reports true.
     */
    @Override
    protected boolean goBackToPreviousForm() {
    	r changePINForm=formManager.getForm("changePINForm");
    	showForm2((String)changePINForm.e("previousForm"));
    	return true;
    }	
	
    /**
     * Passes a null old PIN, so changePin reads it from currentPINField, and false for adminFlow.
     */
    @Override
    protected boolean submitChangePin() {
		return changePin(formManager.getForm("changePINForm"), null, false);
	}

	/**
	 * Checks run in a fixed order: current PIN (only when oldPIN is null), new PIN present,
	 * isInvalidPin, then repeat matches. The first failure shows a message, calls aQ on that field
	 * and stops. True is returned in every case, so the result does not tell a caller whether the
	 * change was started.
	 */
	protected boolean changePin(r returnForm, String oldPIN, boolean adminFlow) {
		if (oldPIN == null) {
	        aj currentPINField = formManager.findTextField("currentPINField", returnForm);
	        // Spaces are stripped anywhere in the value, so " 12 34 " becomes "1234" before the
	        // empty check.
	        String currentPIN = StringUtil.replaceAll(currentPINField.v().trim()," ","");

	        if (currentPIN.length() == 0) {
	        	showFormNow(formatFieldError(resolve("currentPINLabel")), false);
	            currentPINField.aQ();
	            return true;
	        }
	        oldPIN = currentPIN;
        }
		
        aj newPINField = formManager.findTextField("newPINField", returnForm);
        String newPIN = StringUtil.replaceAll(newPINField.v().trim()," ","");
        
        if (newPIN.length() == 0) {
        	showFormNow(formatFieldError(resolve("newPINLabel")), false);
            newPINField.aQ();
            return true;
        } 
        
        if (isInvalidPin(newPIN)) {
        	showFormNow(resolve("errorInvalidPIN"), false);
            newPINField.aQ();
            return true;
        }
        
        aj repeatPINField = formManager.findTextField("repeatPINField", returnForm);
        // The repeat value is not trimmed, but its spaces are removed, so "12 34" still matches a
        // new PIN of "1234".
        String repeatPIN = StringUtil.replaceAll(repeatPINField.v()," ","");
        if (!repeatPIN.equals(newPIN)) {
        	showFormNow(resolve("errorRepeatedPinNotMatching"), false);
            repeatPINField.aQ();
            return true;
        }

		// Reached only when every check passed; the change itself runs through the
		// resetLoginCallback callback on the form thread, carrying both PINs and the adminFlow
		// flag.
		runOnFormThread(resetLoginCallback(returnForm, oldPIN, newPIN, adminFlow));        

		return true;
	}

    /**
     * Combines the chosen language, the X-Parking-Extra-Locales property and the hasDevResources
     * flag; the language listener treats a null result as "keep the current texts".
     */
    private Hashtable loadExtraLocales(String selectedLanguage) {
        return formManager.loadLocaleTexts(
            selectedLanguage, 
            MobileApp.getProperty("X-Parking-Extra-Locales"), 
            hasDevResources());
    }    
    
	@Override
	protected boolean refreshSession() {
		session().refresh();
		return true;
	}

	/**
	 * The header and subtitle texts are reapplied on every call, but the info button is wired only
	 * the first time; its mode 12 is resolved later to 12 or 13 from the agree checkbox.
	 */
	@Override
	protected void setupTermsChangedForm(r termsForm) {
		showForm(termsForm);

		ai header = formManager.findTextArea("formTitelLabel", termsForm);
		header.b(resolve("termConditionsChangedHeader"));
		
		ai subtext = formManager.findTextArea("formSubtitle", termsForm);
		subtext.b(resolve("termConditionsChangedSubtext"));
		
		if (isFormNotSetUp(termsForm)) {
        	setupInfoButton(termsForm, formManager.findButton("termsConditionsButton", termsForm), 12);
			markFormSetUp(termsForm);
		}
	}
	
	@Override
	protected void setupRegisterForm(final r form) {
		showForm(form);
		final h_2 languageCombo=formManager.findComboBox("languageCombo", form);
		d_2 termsConditionsButton=formManager.findButton("termsConditionsButton", form);
		// The flow tests are computed once per call; flows "2" and "3" are compared inline further
		// down.
		boolean flow1 = "1".equals(flowCode);
		boolean flow4 = "4".equals(flowCode);
		boolean flow5 = "5".equals(flowCode);
		boolean flow6 = "6".equals(flowCode);
		boolean flow7 = "7".equals(flowCode);
		
		if (isFormNotSetUp(form)) {
			
			d_2 upperBackButton=formManager.findButton("upperBackButton", form);
			if (upperBackButton!=null) {
				upperBackButton.d(formManager.loadResource("empty_button.png"));
			}
			
			aj companyNameField=formManager.findTextField("companyNameField", form);
			if (companyNameField!=null) {
				companyNameField.d(resolve("registerCompanyNameFieldHint"));
				// FormDefaults index 1 is used for the company, name and surname fields, 2 for
				// both e-mail fields and 3 for the phone field.
				FormDefaults.applyDefaultsAt(formManager, companyNameField, 1);
			}
			
			aj nameField=formManager.findTextField("nameField", form);
			// The extra b value is applied to the name and surname fields only in flows 4 and 7;
			// other flows keep what the form defines.
			if (flow7 || flow4) {
				nameField.b(1572864);
			}
			
			nameField.d(resolve("registerNameFieldHint"));
			FormDefaults.applyDefaultsAt(formManager, nameField, 1);

			aj surnameField=formManager.findTextField("surnameField", form);
			if (flow7 || flow4) {
				surnameField.b(1572864);
			}
			
			surnameField.d(resolve("registerSurnameFieldHint"));
			FormDefaults.applyDefaultsAt(formManager, surnameField, 1);
			
			aj emailField=formManager.findTextField("emailField", form);
			emailField.b(524289);
			FormDefaults.applyDefaultsAt(formManager, emailField, 2);
							
			aj email2Field=formManager.findTextField("email2Field", form);
			if (email2Field!=null) {
				email2Field.b(524289);
				FormDefaults.applyDefaultsAt(formManager, email2Field, 2);
			}
			
			aj phoneField=formManager.findTextField("phoneField", form);
			phoneField.m("123");
			phoneField.b(3);
			FormDefaults.applyDefaultsAt(formManager, phoneField, 3);
			
			aj pinField=formManager.findTextField("pinField", form);
			
			// The mask property is set only when createPinMask returns non-null, while
			// configurePinField runs regardless.
			String pinMask=ParkingConfig.createPinMask(formManager);
			if (pinMask!=null) {
				pinField.b("fieldFormatProperty", pinMask);
			}
			configurePinField(pinField);
			
			ai registerInfo=formManager.findTextArea("registerInfo", form);
			if (registerInfo!=null) {
				registerInfo.b(resolve("registerInfo"));
			}
		
			// Choosing a language entry reloads the locale texts for its code and relocalizes the
			// form; a selection that is not a LanguageItem, or a null table, leaves the texts as
			// they are.
			if (languageCombo!=null) {
				UiUtils.setActionListener(languageCombo, new com.codename1.l.b.b_2() {
					@Override
					public void a(com.codename1.l.b.a_2 ev) {
						Object selected=languageCombo.H();
						if (selected instanceof LanguageItem) {
							LanguageItem selSource=(LanguageItem) selected;
							Hashtable localeTexts=loadExtraLocales(selSource.getCode());
							if (localeTexts!=null) {
								localizeForm(form, localeTexts);
							} 
						}
					}
				});
			}
			
			// Flow 1 hides the terms button; every other flow gets mode 3, which setupInfoButton
			// passes through unchanged rather than tying it to the checkbox.
			if (termsConditionsButton!=null) {
				if (flow1) {
					hideComponent(termsConditionsButton);
				} else {
		        	setupInfoButton(form, termsConditionsButton, 3);
            	}
			}
			
			// lets the user pick the registration e-mail from the addresses known on the device
			final h_2 emailSelectCombo=formManager.findComboBox("emailSelectCombo", form);
			if (emailSelectCombo != null) {
				// An entry whose second value is "OTHER" shows both typed e-mail fields and
				// switches the container style; any device address hides them. The form is
				// refreshed with J afterwards. The listener is also called directly with a null
				// event after the device lookup.
				final com.codename1.l.b.b_2 emailSelectListener = new com.codename1.l.b.b_2() {
					@Override
					public void a(com.codename1.l.b.a_2 ev) {
						Object selected=emailSelectCombo.H();
						if (selected instanceof SerialPair) {
							SerialPair selectedEmail=(SerialPair)selected;
							aj emailInput=formManager.findTextField("emailField", form);	
							aj email2Input=formManager.findTextField("email2Field", form);							
							com.codename1.l.k emailSelectContainer = formManager.findContainer("emailSelectContainer", form);

							if ("OTHER".equals(selectedEmail.getSecond())) {
								showComponent((com.codename1.l.j)emailInput);
								showComponent((com.codename1.l.j)email2Input);
                                if (emailSelectContainer!=null) {
                                      emailSelectContainer.a_("smallPaddedContainer");
                                }
							} else {
								hideComponent(emailInput);
								hideComponent(email2Input);
                                if (emailSelectContainer!=null) {
                                      emailSelectContainer.a_("smallPaddedContainerNoBottom");
                                }
								
							}
							form.J();
						}
					}
				};
				
				// Stored under the flowSpecifier property; it returns false while the list holds a
				// single entry and starts the lookup, and true once more entries exist.
				emailSelectCombo.b("flowSpecifier", new SelectionFilter() {
					@Override
					public boolean accept(h_2 source) {
						// only the placeholder entry is present: fetch the device e-mails first
						if (emailSelectCombo.I().a() == 1) {
							try {
								// A null task means nothing is requested and false is still
								// returned; any thrown exception is logged and also yields false.
								Task task = ConnectionManager.openConnection("now-deviceutil:getUserDeviceEmailsWithAccessRequest?");
								if (task != null) {
										task.execute(new ResultListener() {
											@Override
											public void onResult(final ObjectList result) {
												// The combo is changed only on the form thread,
												// because the result arrives from the connection
												// task.
												runOnFormThread(new Runnable() {
													@Override
													public void run() {
														com.codename1.l.e.d emailList = 
															RegistrationFormHelper.buildEmailOptions(
																ParkingController.this,
																result);

														emailSelectCombo.a(emailList);

														// With no addresses, index 1 is selected and the
														// listener runs directly, so field visibility
														// follows that entry without any user action;
														// otherwise index 0 is selected and the list is
														// opened for the user.
														if (result == null || result.size() == 0) {
															emailSelectCombo.a(1);
															emailSelectListener.a(null);
														} else {
										                    		emailSelectCombo.a(0);
												    			ComboboxOpener.open(emailSelectCombo);
														}
													}
												});
											}
										});
								}
							} catch (Exception e) {
								ParkingController.logError("getUserDeviceEmailsWithAccessRequest", e);
							}
							return false;
						} else {
							return true;
						}
					}
				});

				UiUtils.setActionListener(emailSelectCombo, emailSelectListener);
			}
						
			// Marks the end of the one-time wiring; everything below runs on each show of the
			// form.
			markFormSetUp(form);
		}

		ai footerSMSTextInfo=formManager.findTextArea("footerSMSTextInfo", form);		
		if (flow1) {
			showComponent(footerSMSTextInfo);
			footerSMSTextInfo.b(resolve("footerSMSTextInfo"));
		} else {
			hideComponent(footerSMSTextInfo);
		}

		h_2 countryCombo=formManager.findComboBox("countryCombo", form);
		// The country combo is shown only in flows 5 and 6 for a corporate subscription; a missing
		// or false selSubsIsCorp hides it.
		if (flow5 || flow6) {
			Boolean isCorp=(Boolean)form.e("selSubsIsCorp");
			
			if (isCorp!=null && isCorp.booleanValue()) {
				showComponent((com.codename1.l.j)countryCombo);
			} else {
				hideComponent((com.codename1.l.j)countryCombo);
			}
		} else {
			hideComponent((com.codename1.l.j)countryCombo);
		}

		// presetLanguage is used once: it is read and then cleared, so a later show falls back to
		// the table from the chained g.a().c() call.
		if (languageCombo != null) {
			String lang=(String)languageCombo.e("presetLanguage");
			languageCombo.b("presetLanguage", null);
			
			Hashtable languageTextsCache = 
		        lang == null
			        ? com.codename1.l.f.g.a().c()
			        : loadExtraLocales(lang);

			localizeForm(form, languageTextsCache);
			populateLanguageCombo(languageCombo, languageTextsCache);
		}
		
		// When openedFromBackCommand is "1", backButtonFlow becomes 2 and the text is "cancel";
		// otherwise it is 1 with "registerFormBackCommand". The upper back button receives only
		// the flow value, not a text.
		boolean openedFromBackCommand= "1".equals(form.e("openedFromBackCommand"));
        d_2 backButton = formManager.findButton("backButton", form);
        boolean useUpperBackButton=false;
        if (backButton==null) {
        	backButton=formManager.findButton("upperBackButton", form);
			useUpperBackButton=true;
        }
        
        if (backButton != null) {
			backButton.b("backButtonFlow", new Integer(openedFromBackCommand?2:1));
			if (!useUpperBackButton) {
            	backButton.b(resolve(openedFromBackCommand?"cancel":"registerFormBackCommand"));
			}
		}
		
		aj pinField=formManager.findTextField("pinField", form);
        // Each call tolerates a missing field, so forms without some of these inputs still pass.
        applySmallHintStyle(formManager.findTextField("phoneField", form));
        applySmallHintStyle(pinField);
        
    	aj emailField=formManager.findTextField("emailField", form);
        applySmallHintStyle(emailField);
        applySmallHintStyle(formManager.findTextField("email2Field", form));
        
    	aj companyNameField=formManager.findTextField("companyNameField", form);
    	applySmallHintStyle(companyNameField);

    	aj regNoField=formManager.findTextField("regNoField", form);
    	applySmallHintStyle(regNoField);
    	
    	aj nameField=formManager.findTextField("nameField", form);
        applySmallHintStyle(nameField);
        
        aj surnameField=formManager.findTextField("surnameField", form);
        applySmallHintStyle(surnameField);
        
    	aj addressIndexField=formManager.findTextField("addressIndexField", form);
        applySmallHintStyle(addressIndexField);

		// phone number is asked together with the PIN unless SMS handling is already enabled
		boolean initialSMSFlow = "3".equals(flowCode) || flow5 || flow6 || flow4;
		if (initialSMSFlow) {
			initialSMSFlow = !isSmsEnabled();
		}
        // Short flows 1 and 2 hide the personal, e-mail, terms and company inputs and pass null to
        // pinField.f.
        boolean shortFlow = "1".equals(flowCode) || "2".equals(flowCode);
        if (shortFlow) {
	    	hideComponent(formManager.findLabel("nameLabel", form));
	    	hideComponent(formManager.findTextField("nameField", form));
	    	
	    	hideComponent(addressIndexField);
	    	hideComponent(formManager.findLabel("surnameLabel", form));
	    	hideComponent(formManager.findTextField("surnameField", form));
    	
	    	hideComponent(formManager.findLabel("emailLabel", form));
	    	hideComponent(formManager.findTextField("emailField", form));
	    	hideComponent(formManager.findTextField("email2Field", form));
	    	
	    	hideComponent((com.codename1.l.j)formManager.findContainer("agreeTermsContent", form));
	    	
	    	hideComponent(companyNameField);
	    	hideComponent(regNoField);
	    	pinField.f((com.codename1.l.j)null);
        }

		String focusFieldName;
		// The focus target is only chosen here; it is applied at the very end, after all
		// visibility changes.
		if ("3".equals(flowCode) || flow5 || flow6) {
			hideWithDecorator(form, companyNameField);
			hideWithDecorator(form, regNoField);
			hideWithDecorator(form, nameField);
			hideWithDecorator(form, surnameField);
			hideWithDecorator(form, addressIndexField);
			if (initialSMSFlow) {
				focusFieldName = "phoneField";
			} else {
				focusFieldName = "pinField";
			}
		} else if (flow4) {
			focusFieldName = "emailField";
		} else {
			focusFieldName = "nameField";
		}
		
		boolean pinRequired = true;
		// Flows 5 and 6 repeat the corporate test here to show or hide the company block and the
		// country combo.
		if (flow5 || flow6) {
			Boolean isCorp=(Boolean)form.e("selSubsIsCorp");
			String[] companyFields = new String[] {"companyNameField", "regNoField", "addressStreetField",
					"addressLocalityField", "addressIndexField"};

			aj driverLicenseField=formManager.findTextField("driverLicenseNumber", form);
			
			if (isCorp!=null && isCorp.booleanValue()) {
		    	showComponent((com.codename1.l.j)nameField);
		    	showComponent((com.codename1.l.j)surnameField);
		    	for (int i = 0; i < companyFields.length; i++) {
		    		showComponent((com.codename1.l.j)formManager.findTextField(companyFields[i], form));
		    	}
		        
				if (countryCombo!=null) {
			        showComponent((com.codename1.l.j)countryCombo);
			        
			        // The country list is built from the app config only when the combo is empty,
			        // so later shows reuse it; a build error is shown to the user instead of
			        // thrown.
			        if (countryCombo.I().a()==0) {
			        	try {
							countryCombo.a(buildCountryList(getAppConfig(), com.codename1.l.f.g.a().c()));
						} catch (Exception e) {
							showFormNow("app_config.json error: "+e, false);
						}
			        }
			        // preselectedVal is consumed once; the loop starts at index 1 so index 0 is
			        // never matched, and with no break the last matching entry wins.
			        String countryCode=(String)countryCombo.e("preselectedVal");
			        if (countryCode!=null) {
			        	countryCombo.b("preselectedVal", null);
				        com.codename1.l.e.g itemSelList = countryCombo.I();
			            for (int i=1;i<itemSelList.a();i++)
			            {
			              if (countryCode.equals(((SerialPair)itemSelList.a(i)).getSecond())) {
			            	  countryCombo.a(i);
			              }
			            }
			        }
				}
				// Flow 5 links driverLicenseField to companyNameField and emailField through f and
				// shows it; flow 6 picks styles based on whether the e-mail select container is
				// still in place.
				if (flow5) {	
			    	driverLicenseField.f(companyNameField);
					formManager.findTextField("emailField", form).f(driverLicenseField);
					showComponent((com.codename1.l.j)driverLicenseField);
				} else
				if (flow6) {
			    	if (formManager.isNotReplaced(formManager.findContainer("emailSelectContainer", form))) {
				        surnameField.f((com.codename1.l.j)null);
				        surnameField.a_("lowerTextInputSmaller" );
				        emailField.a_("upperTextInputSmaller");
			    	} else {
				        surnameField.f(emailField);
				        surnameField.a_("midTextInputSmaller");
				        emailField.a_("midTextInputSmaller");
			    	}
				}
			} else {
		    	for (int i = 0; i < companyFields.length; i++) {
		    		hideComponent(formManager.findTextField(companyFields[i], form));
		    	}
		        hideComponent((com.codename1.l.j)countryCombo);
		    	    	
			    // For a non-corporate subscription, flow 5 keeps the name fields and the licence
			    // field, while flow 6 hides the name fields and restyles only the e-mail input.
			    if (flow5) {
			    	showComponent((com.codename1.l.j)nameField);
			    	showComponent((com.codename1.l.j)surnameField);
			    	driverLicenseField.f((com.codename1.l.j)null);
			        formManager.findTextField("emailField", form).f(driverLicenseField);
				    showComponent((com.codename1.l.j)driverLicenseField);
			    } else
			    if (flow6) {
			    	hideComponent(nameField);
			    	hideComponent(surnameField);
			        emailField.a_("upperTextInputSmaller");
			    }
			}
			
        } else {
	    	// Flow 7 hides the company inputs and styles the address-index and e-mail fields by
	    	// the same container test used for flow 6.
	    	if (flow7) {
		    	hideComponent(companyNameField);
		    	hideComponent(regNoField);
	        	if (formManager.isNotReplaced(formManager.findContainer("emailSelectContainer", form))) {
		    		addressIndexField.f((com.codename1.l.j)null);
		    		addressIndexField.a_( "lowerTextInputSmaller" );
		    		emailField.a_("upperTextInputSmaller");
	        	} else {
		    		addressIndexField.f(emailField);
		    		addressIndexField.a_(    "midTextInputSmaller");
		    		emailField.a_(    "midTextInputSmaller");
	        	}
	    	}
        }

		pinOnlyFlow = !initialSMSFlow;

		// The agree checkbox is hidden only in the short flows 1 and 2.
		if (!"1".equals(flowCode) && !"2".equals(flowCode)) {
			showComponent(formManager.findCheckBox("agreeCheckbox", form));
		} else {
			hideComponent(formManager.findCheckBox("agreeCheckbox", form));
		}

		boolean agreeLabelHidden;
		// agreeLabelHidden ends up true only for flows 3, 6 and 7; the other flows hide
		// email2Field and, except flow 4, the e-mail title.
		if (!"3".equals(flowCode) && !flow6 && !flow7) {
			hideComponent(formManager.findTextField("email2Field", form));
			if (!flow4) {
				hideComponent(formManager.findTextArea("registerEmailTitle", form));
			}
			showComponent(formManager.findLabel("agreeLabel2", form));
			agreeLabelHidden = false;
		} else {
			if (!flow6 && !flow7) {
				hideComponent(formManager.findTextField("nameField", form));
				hideComponent(formManager.findTextField("surnameField", form));
			}
			hideComponent(formManager.findLabel("agreeLabel2", form));
			agreeLabelHidden = true;
		}

		// showPhone starts equal to initialSMSFlow; the anonymous-registration check below may
		// still turn it off.
		boolean showPhone;
		if (!initialSMSFlow) {
			if (!flow4) {
				formManager.findTextField("pinField", form).a_("lonelyTextInput");
			}
			ai registerInfo = formManager.findTextArea("registerInfo", form);
			if (!flow6 && !flow7) {
				showComponent(registerInfo);
			} else {
				hideComponent(registerInfo);
			}
			showPhone = false;
		} else {
			if ("3".equals(flowCode) || "6".equals(flowCode)) {
				formManager.findTextField("pinField", form).a_("lowerTextInputSmaller");
			}
			hideComponent(formManager.findTextArea("registerInfo", form));
			showPhone = true;
		}

		// resizingContent disappears only when the phone is asked for and the agree label is
		// hidden, for example flow 3 with SMS disabled.
		if (initialSMSFlow && agreeLabelHidden) {
			hideComponent((com.codename1.l.j)formManager.findContainer("resizingContent", form));
		} else {
			showComponent((com.codename1.l.j)formManager.findContainer("resizingContent", form));
		}

		// A terms button that is not already a HyperlinkLabel is swapped for one through
		// ComponentCopier before its text is set.
		d_2 termsButton = formManager.findButton("termsButton", form);
		if (termsButton != null) {
			if (!(termsButton instanceof HyperlinkLabel)) {
				d_2 replacement = new HyperlinkLabel();
				ComponentCopier.replace(termsButton, replacement, form);
				termsButton = replacement;
			}
			termsButton.b(resolve("termsConditionsCommand"));
		}

		// Only here can pinRequired become false; both a stored authToken and an anonRegistration
		// value of true are needed.
		Boolean anonRegistration = (Boolean)form.e("anonRegistration");
		if (authToken != null && anonRegistration != null && anonRegistration.booleanValue()) {
			showPhone = false;
			pinRequired = false;
		}

		// An empty resolved title hides formTitle instead of showing a blank area.
		String title;
		if (!pinRequired) {
			title = resolve("registerAnonymousTitle");
		} else {
			title = resolve(initialSMSFlow ? "registerPhoneAndPINTitle" : "registerPINTitle");
		}
		ai formTitle = formManager.findTextArea("formTitle", form);
		if (formTitle != null) {
			if (title.length() == 0) {
				hideComponent(formTitle);
			} else {
				showComponent(formTitle);
				formTitle.b(title);
			}
		}
		// Reapplies the title and, when that text area exists, sets the registerEmailTitle text.
		setLabelTexts(form, formTitle, title, formManager.findTextArea("registerEmailTitle", form), resolve("registerEmailTitle"));

		aj phoneField = formManager.findTextField("phoneField", form);
		v phoneNoLabel = formManager.findLabel("phoneNoLabel", form);
		v phoneNumberNoticeLabel = formManager.findLabel("phoneNumberNoticeLabel", form);
		// PhoneNumbers receives the final showPhone value before the field and its labels are
		// shown or hidden.
		PhoneNumbers.configureField(showPhone, phoneField, this);
		if (showPhone) {
			showWithDecorator(form, phoneField);
			showComponent(phoneNoLabel);
			showComponent(phoneNumberNoticeLabel);
		} else {
			hideWithDecorator(form, phoneField);
			hideComponent(phoneNoLabel);
			hideComponent(phoneNumberNoticeLabel);
		}

		v pinLabel = formManager.findLabel("pinLabel", form);
		com.codename1.l.g_2 rememberCheckbox = formManager.findCheckBox("rememberCheckbox", form);
		if (pinRequired) {
			showWithDecorator(form, pinField);
			showComponent(pinLabel);
			showComponent(rememberCheckbox);
		} else {
			hideWithDecorator(form, pinField);
			hideComponent(pinLabel);
			hideComponent(rememberCheckbox);
		}

		// Flow 4 links companyNameField or nameField through f from either pinField or emailField,
		// depending on the corporate subscription and whether a PIN is asked for. The invoices
		// checkbox is hidden when the subscription was chosen as the account type.
		if (flow4) {
			String selectedSubscription = (String)form.e("selectedSubscription");
			Boolean isCorp = (Boolean)form.e("selSubsIsCorp");
			v companyNameLabel = formManager.findLabel("companyNameLabel", form);
			if (selectedSubscription != null && isCorp != null && isCorp.booleanValue()) {
				showWithDecorator(form, companyNameField);
				showComponent(companyNameLabel);
				(pinRequired ? pinField : emailField).f(companyNameField);
			} else {
				hideWithDecorator(form, companyNameField);
				hideComponent(companyNameLabel);
				(pinRequired ? pinField : emailField).f(nameField);
			}
			if (pinRequired) {
				emailField.f(showPhone ? phoneField : pinField);
			}
			Boolean subsSelectedAsAccountType = (Boolean)form.e("subsSelectedAsAccountType");
			if (subsSelectedAsAccountType != null && subsSelectedAsAccountType.booleanValue()) {
				hideComponent(formManager.findCheckBox("emailInvoicesCheckbox", form));
			} else {
				showComponent(formManager.findCheckBox("emailInvoicesCheckbox", form));
			}
		}

		// Focus is applied last, so the chosen field is already visible.
		formManager.findTextField(focusFieldName, form).aQ();
		updateFormLayout(form);
		form.J();
	}

    /**
     * The decorator label is found by appending "Decorator" to the field's bf() value; for example
     * "phoneField" is paired with "phoneFieldDecorator". A missing decorator is skipped, and a
     * null field does nothing.
     */
    public void hideWithDecorator(r form, ai field) {
    	if (field!=null) {
    		v decorator=formManager.findLabel(field.bf()+"Decorator", form);
    	
    		if (decorator!=null) {
    			hideComponent(decorator);
    		}
    		hideComponent(field);
		}
	}

    /**
     * Mirrors hideWithDecorator, using the same "Decorator" name pairing.
     */
    public void showWithDecorator(r form, ai field) {
    	if (field!=null) {
    		v decorator=formManager.findLabel(field.bf() + "Decorator", form);
    	
    		if (decorator!=null) {
    			showComponent(decorator);
    		}    	
    		showComponent(field);
    	}
	}

    /**
     * Only fields whose ae() value is one of the four input style names get the TextHintSmaller
     * hint style; a null field is ignored.
     */
    public void applySmallHintStyle(aj text) {
    	if (text!=null) {
			String styleName = text.ae();
			if (styleName.equals("lowerTextInputSmaller") || 
		        styleName.equals("upperTextInputSmaller") || 
		        styleName.equals("midTextInputSmaller") || styleName.equals("lonelyTextInput"))
			{
				TextFieldHints.setHintUI(text, "TextHintSmaller");
			}
    	}
	}

    /**
     * The same info.png image is passed to each of the aL, aM, aO and aP accessors before the
     * icons are scaled. The mode is resolved on each tap: 3 passes through, while 12 or 13 becomes
     * 12 when G() on agreeCheckBox returns true and 13 otherwise. The result goes to
     * createFormCallback on the form thread.
     */
    private void setupInfoButton(final r form, d_2 button, final int mode) {
	    com.codename1.l.t infoIcon = formManager.loadResource("info.png");
	    
        button.aL().a(infoIcon);
        button.aM().a(infoIcon);
        button.aO().a(infoIcon);
        button.aP().a(infoIcon);
                        
        scaleButtonIcons(button);
    	
	    button.a(new com.codename1.l.b.b_2() {
	    	@Override
	    	public void a(com.codename1.l.b.a_2 event) {
	    		// terms modes 12 and 13 follow the state of the agree checkbox
	    		int modeToUse = mode != 13 && mode != 12
	    				? mode
	    				: formManager.findCheckBox("agreeCheckBox", form).G() ? 12 : 13;
	    		runOnFormThread(createFormCallback(form, modeToUse));
	        }
	    });
	}    
        
}
