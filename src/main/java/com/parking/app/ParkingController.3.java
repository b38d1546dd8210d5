/*
 * Routes string actions and intents from native map, web, widget and notification layers to
 * navigation, parking and helpdesk handlers, and decides which form is shown and which menu entry
 * stays selected. Incoming events enter through handleEvent, which tests exact action names first,
 * then delegated map actions, then prefixed actions whose numeric or named suffix is parsed out;
 * several of these are queued with runOnFormThread instead of running inline. The navigation
 * methods first check isFormReadyWithWait and isLoggedIn, then increment navigationCount, and then
 * either start a background task or show a form synchronously through runNow. Account freshness,
 * login state and the cached GPS answer live in fields that all of these paths share.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.b.permit.response.PurchaseRecord;
import com.parking.app.payment.AccountSession;
import com.app.payment.FormRenderer;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.net.ErrorHandler;
import ee.brivono.framework.mobile.net.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.net.SessionHolder;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.ui.ChargerRecord;
import ee.brivono.framework.mobile.ui.MapViewAction;
import ee.brivono.framework.mobile.ui.StationRecord;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Other components call back into one instance through the many interfaces it implements, and that
 * instance owns the form manager, the logged-in account and the navigation state.
 */
public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
   /**
    * Animation speed for every showFormAnimated call made by showFormPart and showFormNow; because
    * it is static, changing it affects all instances.
    */
   private static int transitionSpeed = 250;
   private static int TERMS_AND_CONDITIONS_URL = 2;
   private static String RETRY_INITIALIZATION_DEFAULT_VALUE = "anonymous";
   private static Object lock = new Object();
   /**
    * When true, navigateRefreshChecked starts the account reload task even if the cached account
    * is still fresh.
    */
   private boolean refreshPending;
   private AccountSession accountSession;
   private String statusText;
   private boolean findType2Root;
   private MapStore mapStore;
   private FormRenderer settingsForm;
   MediaEngine mediaEngine;
   com.codename1.l.v statusLabel;
   private int failCount;
   /**
    * Queried by isGpsSupported; when it is null, GPS is reported as supported.
    */
   Task gpsBridge;
   private com.codename1.l.t assetForm;
   private ScheduledTask scheduledTask;
   /**
    * Set to true by navigateRefreshChecked when the cached account is missing or stale, just
    * before the reload task starts.
    */
   private boolean accountExpired;
   /**
    * Holds the last card scan result, taken in handleEvent when a scan arrives while a form other
    * than registerCardForm is showing.
    */
   private ParkingSession getById;
   /**
    * Cached answer from the GPS bridge; null means it has not been asked yet or the last query
    * failed, so isGpsSupported asks again.
    */
   private Boolean initialized;
   public boolean debugMode;
   public String abstractPage;
   protected String Session;
   /**
    * showFormByName, showFormPart, showFormNow and runOnFormThread skip their work when this is
    * null; the navigate methods expect it to be set.
    */
   protected MobileApp formManager;
   int pendingCount = 0;
   private boolean deleteParkingZones = false;
   private boolean parkingZoneChanges = false;
   private Hashtable attributes = new Hashtable<>();
   private boolean enabled = true;
   /**
    * isLoggedIn requires this to be non-null, and navigateRefreshChecked compares its
    * fetchRatingUrl() value with the clock in milliseconds to decide whether to reload.
    */
   public Account2 account = null;
   /**
    * Counts as logged in only together with a non-null account; see isLoggedIn.
    */
   private boolean loggedIn = false;
   public PurchaseRecord balance = null;
   private boolean mapShowing;
   /**
    * Incremented right before each navigation task or form change that the navigate and open
    * methods start.
    */
   int navigationCount;
   Vector itemsBak;
   private Hashtable itemCache;

   /**
    * Returns true when the action was consumed here and false to leave it to the caller. The
    * checks run in a fixed order: the sessionConfirmForm intent stops everything, exact action
    * names come next, then handleMapAction, then prefixed actions such as "mapBackPressed19" whose
    * suffix is parsed. A matched name that finds nothing to act on, such as mapRentalCar with no
    * station, falls through to the later checks and can still end in false.
    */
   private boolean handleEvent(String action, String intent) {
      String pageSuffix = null;
      // The app name is reset on every call, even when the intent makes the method return false
      // right away.
      MobileApp.setAppName((String)null);
      if ("sessionConfirmForm".equals(intent)) {
         return false;
      } else {
         if ("cardScanResult".equals(action)) {
            if (this.isLoggedIn()) {
               com.codename1.l.r currentForm = this.formManager.getPlatformForm();
               // A scan that lands on registerCardForm is applied to that form directly; on any
               // other form it is stored in getById and shown as a result instead.
               if (currentForm != null && "registerCardForm".equals(currentForm.bf())) {
                  this.applyCardScan(currentForm);
                  return true;
               }

               if (currentForm != null) {
                  this.getById = this.getLastCardScanResult();
                  this.showScanResult(currentForm);
                  return true;
               }
            }
         } else {
            // Both request-result actions are consumed only when the user is logged in; otherwise
            // false leaves them to the caller.
            if ("zendeskRequestError".equals(action)) {
               if (this.isLoggedIn()) {
                  this.getMenuHelper().onRequestError();
                  return true;
               }

               return false;
            }

            if ("zendeskRequestFinished".equals(action)) {
               if (this.isLoggedIn()) {
                  this.getMenuHelper().onRequestFinished();
                  return true;
               }

               return false;
            }

            if ("mapRentalCar".equals(action)) {
               SessionHolder holder = this.getNativeResultContainer();
               if (holder != null) {
                  StationRecord station = holder.getMapData().getRentalCar();
                  if (station != null) {
                     this.openRentalCar(station);
                     return true;
                  }
               }
            } else if ("mapAssetSelected".equals(action)) {
               SessionHolder holder = this.getNativeResultContainer();
               if (holder != null) {
                  ChargerRecord asset = holder.getMapData().getSelectedAsset(this.getSession());
                  if (asset != null) {
                     this.openAsset(asset.getType(), asset.getId(), asset.getLabel());
                     return true;
                  }
               }
            } else {
               if ("mapEnterManually".equals(action)) {
                  this.startVerification();
                  return true;
               }

               if ("openRoutePlanner".equals(action)) {
                  this.openRoutePlanner();
                  return true;
               }

               if ("mapRegisterClicked".equals(action)) {
                  this.openRegistration();
                  return true;
               }

               if ("mapLoginClicked".equals(action)) {
                  this.openLogin();
                  return true;
               }
            }

            // Reached by any action not returned above, including map actions whose holder or
            // record turned out to be null.
            if (this.handleMapAction(action)) {
               return true;
            } else {
               // The length test requires a suffix, so a bare "mapBackPressed" is not parsed; a
               // suffix that is not a number is logged and reported as unhandled.
               if (action != null && action.startsWith("mapBackPressed") && action.length() > "mapBackPressed".length()) {
                  try {
                     int requestId = Integer.parseInt(action.substring("mapBackPressed".length()));
                     this.handleBackPressed(requestId);
                     return true;
                  } catch (Exception ex) {
                     this.logError("parseExForINTENT_REQUEST_BACK_BUTTON_PRESSED", ex);
                     return false;
                  }
               }

               if (action != null && action.startsWith("nativeTabOpened") && action.length() > "nativeTabOpened".length()) {
                  // The work is queued on the form thread, so the menu is re-dispatched for the
                  // current form and the tab named by the suffix opens after this method has
                  // already returned true; with no formManager nothing runs.
                  this.runOnFormThread(new Runnable() {
                     @Override
                     public void run() {
                        com.codename1.l.r curForm = ParkingController.this.formManager.getPlatformForm();
                        if (curForm != null) {
                           ParkingController.this.dispatchFormCommand(curForm);
                        }

                        String formName = action.substring("nativeTabOpened".length());
                        ParkingController.this.openNativeTab(formName);
                     }
                  });
                  return true;
               }

               if (action != null && action.startsWith("mapUpperLogoPressed") && action.length() > "mapUpperLogoPressed".length()) {
                  try {
                     int requestId = Integer.parseInt(action.substring("mapUpperLogoPressed".length()));
                     this.handleUpperLogoPressed(requestId);
                     return true;
                  } catch (Exception ex) {
                     this.logError("parseExForINTENT_REQUEST_MAP_UPPER_LOGO_PRESSED", ex);
                     return false;
                  }
               }

               if ("doParkingCommand".equals(action)) {
                  // Returns false, leaving the command to the caller, when the intent names one of
                  // the four listed screens or a blocking view is up. Otherwise the command is
                  // consumed even if login fails, in which case ensureLoggedIn has already
                  // switched to settingsForm.
                  if (intent != null && ("infoScreen".equals(intent) || "settingsForm".equals(intent) || "splashScreen".equals(intent) || "registeredScreen".equals(intent)) || this.isBlockingViewShown()) {
                     return false;
                  }

                  this.closeOpenPickers();
                  if (this.ensureLoggedIn()) {
                     this.navigateToForm((String)null);
                  }

                  return true;
               }

               // The action is consumed even when a blocking view is showing, and in that case
               // nothing happens.
               if ("todayWidgetOpenApp".equals(action)) {
                  if (!this.isBlockingViewShown()) {
                     this.closeOpenPickers();
                     if (this.ensureLoggedIn()) {
                        this.navigateHome();
                     }
                  }

                  return true;
               }

               if ("actionStartParking".equals(action)) {
                  if (!this.isBlockingViewShown()) {
                     this.closeOpenPickers();
                     if (this.ensureLoggedIn()) {
                        this.navigateHome();
                     }
                  }

                  return true;
               }

               // Unlike the other prefixed actions, the stop action needs no suffix and reads no
               // session id.
               if (action != null && action.startsWith("actionStopParking")) {
                  this.stopParking();
                  return true;
               }

               if (action != null && action.startsWith("actionExtendParking")) {
                  // For "actionExtendParking?sessionId=42" the id is "42"; when there is no
                  // "sessionId=" marker, null is passed on.
                  String sessionId = this.extractSessionId(action);
                  this.extendParking(sessionId);
                  return true;
               }

               if (action != null && action.startsWith("actionViewParking")) {
                  String sessionId = this.extractSessionId(action);
                  this.viewParking(sessionId);
                  return true;
               }

               if (action != null && action.startsWith("actionOpenMap") && action.length() > "actionOpenMap".length()) {
                  try {
                     // The action is parsed before the blocking check, so a malformed action is
                     // logged and returns false even when a blocking view is up.
                     MapViewAction mapAction = MapViewAction.parse(action);
                     if (!this.isBlockingViewShown()) {
                        this.closeOpenPickers();
                        if (this.ensureLoggedIn()) {
                           this.openMapAction(mapAction, 1);
                        }
                     }

                     return true;
                  } catch (Exception ex) {
                     this.logError("parseFromMapIntentRequest", ex);
                     return false;
                  }
               }

               if (action != null && action.startsWith("webBackPressed") && action.length() > "webBackPressed".length()) {
                  this.runOnFormThread(new Runnable() {
                     @Override
                     public void run() {
                        // The number is parsed inside the queued runnable; a suffix that is not a
                        // number yields -1, which none of the literal codes in onKeyEvent match.
                        int requestId = ParkingController.this.parseIntAfter(action, "webBackPressed");
                        ParkingController.this.onKeyEvent(requestId);
                     }
                  });
                  return true;
               }

               if (action != null && action.startsWith("webException") && action.length() > "webException".length()) {
                  // The error is read now and captured, so the runnable reports the error that was
                  // present when the action arrived; with no error, the action falls through to
                  // return false.
                  final ErrorHandler error = this.currentError();
                  if (error != null) {
                     this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                           int requestId = ParkingController.this.parseIntAfter(action, "webException");
                           ParkingController.this.onWebError(requestId, error);
                        }
                     });
                     return true;
                  }
               } else {
                  // Reached only for actions that do not start with webException, so the
                  // upper-logo, page-loaded and photo checks never see one of those.
                  if (action != null && action.startsWith("webUpperLogoPress") && action.length() > "webUpperLogoPress".length()) {
                     this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                           int resultCode = ParkingController.this.parseIntAfter(action, "webUpperLogoPress");
                           ParkingController.this.onResultCode(resultCode);
                        }
                     });
                     return true;
                  }

                  if (action != null && action.startsWith("loadedUrl") && action.length() > "loadedUrl".length()) {
                     // For "loadedUrl10:registerForm_done" the request id is 10, taken from the
                     // text between the prefix and the first colon; the page name becomes
                     // "registerForm" and the suffix "done".
                     int requestId = this.parseIntAfter(action, "loadedUrl");
                     int colonIndex = action.indexOf(":");
                     // An action with no colon after the prefix is not handled here and ends in
                     // false; a colon at the very end gives an empty page name.
                     if (colonIndex > 0) {
                        int pageStart = colonIndex + 1;
                        String pageName = "";
                        if (pageStart < action.length()) {
                           pageName = action.substring(pageStart);
                        }

                        // a trailing "_suffix" is split off the loaded page name
                        int underscoreIndex = pageName.lastIndexOf(95);
                        // An underscore at the first or last position is kept, so "_x" or "name_"
                        // stays whole and pageSuffix stays null.
                        if (underscoreIndex > 0 && underscoreIndex < pageName.length() - 1) {
                           pageSuffix = pageName.substring(underscoreIndex + 1);
                           pageName = pageName.substring(0, underscoreIndex);
                        }

                        this.onPageLoaded(requestId, pageName, pageSuffix);
                        return true;
                     }
                  } else if (action != null && (action.startsWith("onPhotoTaken") || action.startsWith("onPhotoChosen")) && this.getBookingHelper().handlePhotoIntent(action)) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Returns null when there is no native result container, instead of failing.
    */
   private ErrorHandler currentError() {
      SessionHolder resourcesSession = this.getNativeResultContainer();
      return resourcesSession != null ? resourcesSession.getError() : null;
   }

   /**
    * Only request code 10 is acted on; the suffix, which may be null, decides where routing goes
    * after registration.
    */
   protected void onPageLoaded(int requestCode, String pageName, String pageSuffix) {
      if (requestCode == 10) {
         this.routeAfterRegistration(pageSuffix);
      }

   }

   /**
    * Code 10 is tested before PropertyModel.handlesRequest, so PropertyModel never receives it;
    * codes 15, 16 and 18 go home only when PropertyModel does not claim them.
    */
   protected void onResultCode(int resultCode) {
      if (resultCode == 10) {
         this.reopenRegisterCardForm();
      } else if (PropertyModel.handlesRequest(resultCode)) {
         this.getPropertyModel().handleUpperLogoPress(resultCode);
      } else if (resultCode == 15 || resultCode == 16 || resultCode == 18) {
         this.navigateHome();
      }

   }

   /**
    * Every path except the PropertyModel one shows the described HTTP error. For unclaimed codes
    * the app returns home only when the current platform form's bf() value is "mapShowForm";
    * otherwise the user stays where they are.
    */
   protected void onWebError(int resultCode, ErrorHandler error) {
      if (resultCode == 10) {
         this.showInfoMessage(this.describeHttpError(error), false);
         this.reopenRegisterCardForm();
      } else if (PropertyModel.handlesRequest(resultCode)) {
         this.getPropertyModel().handleWebError(resultCode, error);
      } else {
         this.showInfoMessage(this.describeHttpError(error), false);
         com.codename1.l.r currentForm = this.formManager.getPlatformForm();
         if (currentForm != null && "mapShowForm".equals(currentForm.bf())) {
            this.navigateHome();
         }
      }

   }

   /**
    * Follows the same precedence as onResultCode, and also passes codes 19 and 20 to
    * handleBackPressed; any other code, including -1 from a failed parse, is ignored.
    */
   public void onKeyEvent(int keyEvent) {
      if (keyEvent == 10) {
         this.reopenRegisterCardForm();
      } else if (PropertyModel.handlesRequest(keyEvent)) {
         this.getPropertyModel().handleBackPress(keyEvent);
      } else if (keyEvent == 15 || keyEvent == 16 || keyEvent == 18) {
         this.navigateHome();
      } else if (19 == keyEvent || 20 == keyEvent) {
         this.handleBackPressed(keyEvent);
      }

   }

   /**
    * Reads the integer between the prefix and the first colon, or up to the end when there is no
    * colon. For example, "webBackPressed19" gives 19, and any parse failure gives -1 instead of
    * throwing.
    */
   private int parseIntAfter(String action, String prefix) {
      try {
         int indexOfParam = action.indexOf(":");
         String paramStr = indexOfParam > 0 ? action.substring(prefix.length(), indexOfParam) : action.substring(prefix.length());
         return Integer.parseInt(paramStr);
      } catch (Exception ex) {
         return -1;
      }
   }

   /**
    * Returns everything after "sessionId=", so any text that follows the id is included; the
    * marker has to sit past index 0, which holds for the callers' prefixed actions.
    */
   private String extractSessionId(String action) {
      String key = "sessionId=";
      int index = action.indexOf(key);
      return index > 0 ? action.substring(index + key.length()) : null;
   }

   /**
    * Three checks run in order: isFormReady, then the native modal-view query, then
    * ConnectionManager.hasActiveTasks. If the native query fails, it is logged and the task check
    * still decides the result.
    */
   public boolean isBlockingViewShown() {
      if (this.isFormReady()) {
         return true;
      } else {
         try {
            if (((Boolean)ConnectionManager.openConnection("now-ui:isSpecialModalViewShown").execute(StringUtil.cacheGet("appClassInstance"))).booleanValue()) {
               return true;
            }
         } catch (Exception ex) {
            this.logError("isSpecialModalViewShown failed", ex);
         }

         return ConnectionManager.hasActiveTasks();
      }
   }

   /**
    * On failure this also switches to settingsForm, so callers only need to skip their own
    * navigation.
    */
   private boolean ensureLoggedIn() {
      if (this.isLoggedIn()) {
         return true;
      } else {
         this.showForm("settingsForm");
         return false;
      }
   }

   /**
    * The toast text comes from resolve; a failure is only printed, not shown to the user.
    */
   private void showNfcProcessingToast() {
      try {
         ConnectionManager.openConnection("now-ui:showToastMessage").execute(this.resolve("nfcProcessingNotPossibleProcessing"));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Called with each form that is about to appear; the menu selection is synced first, then the
    * form-specific setup in onFormShowing runs.
    */
   @Override
   public void beforeShow(com.codename1.l.r form) {
      this.dispatchFormCommand(form);
      this.onFormShowing(form);
   }

   /**
    * Maps the form's bf() value to the menu command that should stay selected and passes it to
    * selectMenuItemAndRemove together with "exitCommand"; this happens only when the d().N() check
    * equals 4. For example, "commentForm" with commentFormFlow 1 selects sessionsCommand,
    * "fundsForm3" selects balanceCommand, and a name that matches no rule passes null. A non-null
    * bf() value is expected, because startsWith is called on it.
    */
   private void dispatchFormCommand(com.codename1.l.r form) {
      if (com.codename1.l.n.d().N() == 4) {
         String command = null;
         String formName = form.bf();
         if ("commentForm".equals(formName)) {
            Integer prev;
            if ((prev = (Integer)form.e("commentFormFlow")) != null && prev.intValue() == 1) {
               command = "sessionsCommand";
            } else {
               command = "parkingCommand";
            }
         } else if ("startErrorForm".equals(formName)) {
            Integer prev;
            if ((prev = (Integer)form.e("flowType")) != null && prev.intValue() == 4) {
               command = "settingsCommand";
            } else {
               command = "parkingCommand";
            }
         } else if (!"verifyForm".equals(formName) && !formName.startsWith("start") && !"pendingForm".equals(formName) && !"gatePassForm".equals(formName) && !"topupForm".equals(formName) && !"assetSelectForm".equals(formName) && !"assetReviewForm".equals(formName) && !"valetStartForm".equals(formName) && !"valetConfirmForm".equals(formName) && !"valetLocationSelectForm".equals(formName) && !"valetVerifyForm".equals(formName) && !"termsConditionsChangedForm".equals(formName)) {
            // stopForm is matched by identity with the instance returned by findForm, not by name.
            if (form == this.formManager.findForm("stopForm") || "parkingReceiptForm".equals(formName) || "parkingReceiptFormEVC".equals(formName) || "sessionsForm".equals(formName) || "stopFormEVC".equals(formName) || "EVChargeSpeedInfoForm".equals(formName)) {
               command = "sessionsCommand";
            } else if ("fundsForm2".equals(formName) || formName.startsWith("funds") || formName.startsWith("addPaymentSource")) {
               command = "balanceCommand";
            } else if (!"adminForm".equals(formName) && !"accountInfoForm".equals(formName) && !"changePINForm".equals(formName) && !"historyForm".equals(formName) && !"historyItemViewForm".equals(formName) && !"payCitationForm".equals(formName) && !"bluetoothSettingsForm".equals(formName) && !"contactInfoForm".equals(formName) && !"supportForm".equals(formName) && !"privacyForm".equals(formName) && !"packageViewForm".equals(formName) && !"adminCarsForm".equals(formName) && !"adminCarForm".equals(formName)) {
               if ("helpForm".equals(formName)) {
                  command = "helpCommand";
               } else if ("accountStoreForm".equals(formName)) {
                  // accountStoreForm takes its command from the formFlow property it was opened
                  // with; the adminForm and addHelp flows belong to settings.
                  String formFlow = (String)form.e("formFlow");
                  if (!"adminForm".equals(formFlow) && !"addHelp".equals(formFlow)) {
                     if ("toCommentEntry".equals(formFlow)) {
                        command = "sessionsCommand";
                     } else {
                        command = "parkingCommand";
                     }
                  } else {
                     command = "settingsCommand";
                  }
               } else if (formName.equals("adminPaymentSourceForm") || formName.equals("paymentSourcesForm") || "paymentTypeAdminForm".equals(formName)) {
                  command = "balanceCommand";
               } else if (formName.equals("helpFeedbackForm") || formName.equals("packageChangeForm") || formName.startsWith("payForm") || formName.startsWith("pendingPayForm")) {
                  command = "settingsCommand";
               } else if ("permitsForm".equals(formName) || "permitForm".equals(formName) || "permitVerifyForm".equals(formName) || "permitAddWaitingListForm".equals(formName)) {
                  command = "mapCommand";
               }
            } else {
               command = "settingsCommand";
            }
         } else {
            command = "parkingCommand";
         }

         MobileApp.MenuForm.selectMenuItemAndRemove(form, command, "exitCommand", null);
      }

   }

   /**
    * Asks the GPS bridge once and caches the answer in initialized. With no bridge, or when the
    * query throws, it reports true, and after a failure nothing is cached, so the next call asks
    * again.
    */
   public boolean isGpsSupported() {
      if (this.gpsBridge != null) {
         try {
            if (this.initialized == null) {
               this.initialized = (Boolean)this.gpsBridge.execute("isPhoneSupportingGps");
            }

            return this.initialized.booleanValue();
         } catch (Exception ex) {
            this.logError("gpsTestEx", ex);
            return true;
         }
      } else {
         return true;
      }
   }

   public Task getGpsBridge() {
      return this.gpsBridge;
   }

   @Override
   public void afterShow(com.codename1.l.r form) {
      this.onFormShown(form);
   }

   /**
    * Runs synchronously through runNow and does nothing when formManager is null.
    */
   private void showFormByName(String formName) {
      this.runNow(formName, new Runnable() {
         @Override
         public void run() {
            if (ParkingController.this.formManager != null) {
               ParkingController.this.formManager.showForm(ParkingController.this.formManager.findForm(formName));
            }

         }
      });
   }

   /**
    * Shows the "buttons" part when the current platform form is sessionsForm and "content"
    * otherwise; getPlatformForm must not return null here.
    */
   public void showFormContent(com.codename1.l.r form) {
      this.showFormPart(form, "sessionsForm".equals(this.formManager.getPlatformForm().bf()) ? "buttons" : "content");
   }

   public void showForm(String formName) {
      this.navigateTo(formName, false);
   }

   /**
    * In debug mode, a request for settingsForm while combo mode is on shows errorForm with a retry
    * button instead. That call goes back through showForm with "errorForm", so it cannot loop.
    * Otherwise the section is chosen as in showFormContent and the form is shown at once.
    */
   public void navigateTo(String formName, boolean prevFormNotSessions) {
      if (this.debugMode && "settingsForm".equals(formName) && ComboChoice.isComboMode(this)) {
         this.runOnFormThread(new Runnable() {
            @Override
            public void run() {
               com.codename1.l.r errorForm = ParkingController.this.formManager.findForm("errorForm");
               ParkingController.this.formManager.findLabel("formTitle", errorForm).b("Error");
               ParkingController.this.formManager.findLabel("infoText", errorForm).b(ParkingController.this.resolve("errorServer"));
               ParkingController.this.formManager.findButton("retryButton", errorForm).b("Try again");
               ParkingController.this.showForm("errorForm");
            }
         });
      } else {
         String currentFormName = null;
         String currentPart = null;
         if (this.formManager != null) {
            com.codename1.l.r localForm = this.formManager.getPlatformForm();
            if (localForm != null) {
               currentFormName = localForm.bf();
            }
         }

         if (currentFormName != null && "sessionsForm".equals(currentFormName)) {
            currentPart = "buttons";
         } else {
            currentPart = "content";
         }

         this.showFormNow(formName, currentPart);
      }
   }

   /**
    * Shows a given form, while showFormNow does the same by name; both pass transitionSpeed to
    * showFormAnimated and do nothing when formManager is null.
    */
   public void showFormPart(com.codename1.l.r form, String name) {
      final com.codename1.l.r fName = form;
      final String finalSection = name;
      this.runNow(form != null ? form.bf() : null, new Runnable() {
         @Override
         public void run() {
            if (ParkingController.this.formManager != null) {
               ParkingController.this.formManager.showFormAnimated(fName, finalSection, 4, ParkingController.transitionSpeed, false, 
                 true);
            }

         }
      });
   }

   public void showFormNow(String formName, String name) {
      final String fName = formName;
      final String finalSection = name;
      this.runNow(formName, new Runnable() {
         @Override
         public void run() {
            if (ParkingController.this.formManager != null) {
               ParkingController.this.formManager.showFormAnimated(fName, finalSection, 4, ParkingController.transitionSpeed, false, 
                 true);
            }

         }
      });
   }

   /**
    * Runs the runnable immediately on the calling thread, so form changes made through it are
    * synchronous, unlike runOnFormThread, which queues with callSerially.
    */
   private void runNow(String lastDebugFormName, Runnable r) {
      r.run();
   }

   private void incrementNavigationCount() {
      ++this.navigationCount;
   }

   /**
    * Leaves the calendar-date comparison to a native call that receives both millisecond stamps;
    * any failure is logged and counts as the same date, so a failed check never forces a reload on
    * its own.
    */
   public boolean hasDifferentDate(long stamp1, long stamp2) {
      try {
         Object res = ConnectionManager.openConnection("now-util:stampsHaveDifferentDate?stamp1=" + stamp1 + "&stamp2=" + stamp2).execute(StringUtil.cacheGet("appClassInstance"));
         return ((Boolean)res).booleanValue();
      } catch (Exception ex) {
         this.logError("now-util:stampsHaveDifferentDate error: ", ex);
         return false;
      }
   }

   /**
    * The chain runs navigateBack(false), then navigateRefresh(false, false), then
    * navigateRefreshChecked(false, false, false).
    */
   public boolean navigateHome() {
      return this.navigateBack(false);
   }

   public boolean navigateDefault(boolean showMsg) {
      return this.navigateRefresh(showMsg, true);
   }

   public boolean navigateBack(boolean showMsg) {
      return this.navigateRefresh(showMsg, false);
   }

   public boolean navigateRefresh(boolean showMsg, boolean prevFormNotSessions) {
      return this.navigateRefreshChecked(showMsg, prevFormNotSessions, false);
   }

   public boolean isRefreshPending() {
      return this.refreshPending;
   }

   /**
    * Always returns true. A busy form stops everything. A logged-in user with a missing or stale
    * account, or with a refresh pending, gets the reload task with code 501, or 502 when skipError
    * is set. Otherwise the account view is refreshed, unless the current form starts with
    * verifyForm and showMsg is false.
    */
   public boolean navigateRefreshChecked(boolean showMsg, boolean prevFormNotSessions, boolean skipError) {
      if (this.isFormReadyWithWait()) {
         return true;
      } else {
         if (this.isLoggedIn()) {
            long estimatedCurrentTime = System.currentTimeMillis();
            // the account is reloaded when missing, older than 12 hours or fetched on another day
            boolean accountNotLoadedOrExpired = this.account == null || Math.abs(estimatedCurrentTime - this.account.fetchRatingUrl()) > 43200000L || this.hasDifferentDate(estimatedCurrentTime, this.account.fetchRatingUrl());
            // For example, an account fetched at 08:00 and checked at 21:00 the same day is 13
            // hours old, which is over the limit. One fetched at 23:00 and checked at 01:00 is
            // only 2 hours old, but the date has changed, so it reloads too.
            if (accountNotLoadedOrExpired || this.refreshPending) {
               // Only a stale account clears mapStore and sets accountExpired; a pending refresh
               // on its own leaves them untouched.
               if (accountNotLoadedOrExpired) {
                  this.accountExpired = true;
                  this.mapStore = null;
               }

               this.incrementNavigationCount();
               this.startTask(this.createPaymentCallback(false, false, false, false, skipError ? 502 : 501, false));
               return true;
            }
         }

         // This is also reached when the user is not logged in; getPlatformForm must not return
         // null here.
         String formName = this.formManager.getPlatformForm().bf();
         if (showMsg || !formName.startsWith("verifyForm")) {
            this.incrementNavigationCount();
            this.navigateRefreshAccount();
         }

         return true;
      }
   }

   public boolean navigateFunds() {
      return this.navigateFundsChecked(false);
   }

   /**
    * Pay-as-you-go mode skips the form checks and starts its own callback. Otherwise the payment
    * task with code 4 starts unless a fundsForm is already current, and skipError forces it even
    * then.
    */
   public boolean navigateFundsChecked(boolean skipError) {
      if (this.isFormReadyWithWait()) {
         return true;
      } else if (this.isPayAsYouGoMode()) {
         this.incrementNavigationCount();
         this.startTask(this.createPaygCallback());
         return true;
      } else {
         com.codename1.l.r currentForm = this.formManager.getPlatformForm();
         if (skipError || !currentForm.bf().startsWith("fundsForm")) {
            this.incrementNavigationCount();
            MobileApp.MenuForm.selectMenuItem(currentForm, (String)null, (String)null);
            this.startTask(this.createPaymentCallback(false, false, false, false, 4, false));
         }

         return true;
      }
   }

   /**
    * Only the exact property value "1" turns the mode on; a missing value or any other value means
    * off.
    */
   private boolean isPayAsYouGoMode() {
      return "1".equals(MobileApp.getProperty("X-Parking-PAYG-Mode"));
   }

   /**
    * A phone field that fails isValidPhone sends the user to splashScreen with the
    * login-or-register message; a valid one goes to settingsForm with the plain login message. The
    * message appears only when the flag asks for it.
    */
   private void showSplashOrLogin(boolean showAtFirstPleaseLoginMessage) {
      com.codename1.l.r settingsForm = this.formManager.findForm("settingsForm");
      String phoneNo = this.formManager.findTextField("phoneNoField", settingsForm).v();
      boolean showRegisterText = !this.isValidPhone(phoneNo);
      if (showAtFirstPleaseLoginMessage) {
         String messageId = showRegisterText ? "atFirstPleaseLoginOrRegister" : "atFirstPleaseLogin";
         this.showInfoMessage(this.resolve(messageId), false);
      }

      this.showForm(showRegisterText ? "splashScreen" : "settingsForm");
   }

   /**
    * Shows the loading state, loads helpdesk data in the background and opens adminForm on
    * success; on error, loading stops and the error goes to handleError.
    */
   private MobileApp.TaskCallback createHelpdeskListener() {
      return new MobileApp.TaskCallback() {
         @Override
         public void onStart(MobileApp.CancellableTask key, Object result) {
            ParkingController.this.startLoading(ParkingController.this.formManager.getPlatformForm());
         }

         @Override
         public void doInBackground(MobileApp.CancellableTask key, Object payload) throws Exception {
            ParkingController.this.loadHelpdesk();
         }

         @Override
         public void onSuccess(MobileApp.CancellableTask key, Object payload) {
            ParkingController.this.showForm("adminForm");
         }

         @Override
         public void onError(MobileApp.CancellableTask key, Object payload, Exception err) {
            ParkingController.this.stopLoading();
            ParkingController.this.handleError(key, err);
         }
      };
   }

   /**
    * Always returns true. A user who is not logged in goes to splash or login with a message. When
    * the X-Parking-Helpdesk-In-Settings property is "1", the helpdesk is loaded first. Otherwise
    * adminForm, when it exists, or settingsForm is shown, unless the current form already starts
    * with that name.
    */
   public boolean openSettingsOrHelpdesk() {
      if (this.isFormReadyWithWait()) {
         return true;
      } else {
         if (!this.isLoggedIn()) {
            this.showSplashOrLogin(true);
         } else if ("1".equals(MobileApp.getProperty("X-Parking-Helpdesk-In-Settings"))) {
            this.incrementNavigationCount();
            this.startTask(this.createHelpdeskListener());
         } else {
            com.codename1.l.r currentForm = this.formManager.getPlatformForm();
            String formName = this.formManager.hasForm("adminForm") ? "adminForm" : "settingsForm";
            if (!currentForm.bf().startsWith(formName)) {
               this.incrementNavigationCount();
               MobileApp.MenuForm.selectMenuItem(currentForm, (String)null, (String)null);
               this.showForm(formName);
            }
         }

         return true;
      }
   }

   /**
    * Both the flag and a loaded account are needed, so a set flag with a null account counts as
    * logged out.
    */
   public boolean isLoggedIn() {
      return this.loggedIn && this.account != null;
   }

   /**
    * Uses lookup mode 0 and combo mode 2, so on sessionsForm this only updates the stop state.
    */
   public boolean navigateToForm(String formName) {
      return this.navigateToFormWithMode(formName, 0, false, 2);
   }

   public boolean navigateToFormWithMode(String formName, int addressLookup, boolean regenerate, int comboMode) {
      return this.navigateToFormFull(formName, addressLookup, regenerate, comboMode, false);
   }

   /**
    * Returns true in every branch. On sessionsForm, lookup modes other than 1, 2 and 3 only
    * refresh the stop state; every other case clears the menu selection and starts the parking
    * task with the given form name and flags.
    */
   public boolean navigateToFormFull(String formName, int addressLookup, boolean skipStringCheck, int comboMode, boolean skipMyLocationTest) {
      if (this.isFormReadyWithWait()) {
         return true;
      } else if (!this.isLoggedIn()) {
         this.showSplashOrLogin(false);
         return true;
      } else {
         com.codename1.l.r form = this.formManager.getPlatformForm();
         if ("sessionsForm".equals(form.bf()) && addressLookup != 2 && addressLookup != 1 && addressLookup != 3) {
            this.updateStopState(form);
            return true;
         } else {
            this.incrementNavigationCount();
            MobileApp.MenuForm.selectMenuItem(form, (String)null, (String)null);
            this.startTask(this.createParkingTask(formName, null, null, addressLookup, skipStringCheck, comboMode, null, null, false, skipMyLocationTest));
            return true;
         }
      }
   }

   /**
    * Uses getCurrentForm rather than getPlatformForm, and does nothing when that returns null.
    */
   protected void restoreCurrentForm() {
      com.codename1.l.r formRetry = this.formManager.getCurrentForm();
      if (formRetry != null) {
         this.showFormContent(formRetry);
      }

   }

   /**
    * Back and forward presses are always consumed here and handed to the booking helper.
    */
   @Override
   protected boolean onBackPressed() {
      this.getBookingHelper().goBack();
      return true;
   }

   @Override
   protected boolean onForwardPressed() {
      this.getBookingHelper().goForward();
      return true;
   }

   /**
    * Queues the runnable with callSerially; when formManager is null, the runnable is dropped
    * rather than run.
    */
   public void runOnFormThread(Runnable r) {
      if (this.formManager != null) {
         MobileApp.callSerially(r);
      }

   }

   public void showInfoMessage(String message, boolean skipConfirmedCheck) {
      this.showMessageDialog(message, (Runnable)null, skipConfirmedCheck);
   }

   /**
    * The reset work runs in doInBackground: the fund account is cancelled, then checkAccount
    * receives a runnable that stops loading and shows the start form, so onSuccess has nothing
    * left to do. On error, the user lands on settingsForm with the described task message.
    */
   private MobileApp.TaskCallback createSettingsListener() {
      return new MobileApp.TaskCallback() {
         @Override
         public void onStart(MobileApp.CancellableTask key, Object result) {
            com.codename1.l.r f = ParkingController.this.formManager.getPlatformForm();
            ParkingController.this.showStatusForm(f, ParkingController.this.statusLabel);
         }

         @Override
         public void doInBackground(MobileApp.CancellableTask key, Object payload) throws Exception {
            ParkingController.this.cancelFundAccount();
            ParkingController.this.checkAccount(true, false, false, new Runnable() {
               @Override
               public void run() {
                  finishReset();
               }
            });
         }

         private void finishReset() {
            ParkingController.this.stopLoading();
            ParkingController.this.showStartForm();
         }

         @Override
         public void onError(MobileApp.CancellableTask key, Object payload, Exception err) {
            ParkingController.this.stopLoading();
            ParkingController.this.showForm("settingsForm");
            ParkingController.this.showInfoMessage(ParkingController.this.describeTask(key), false);
         }

         @Override
         public void onSuccess(MobileApp.CancellableTask key, Object payload) {
         }
      };
   }

   /**
    * A task callback whose only work, done in doInBackground, is showing the content part of the
    * form it was constructed with; the other phases do nothing.
    */
   private class MyFormListener implements MobileApp.TaskCallback {
      private com.codename1.l.r form;

      MyFormListener(com.codename1.l.r f) {
         this.form = f;
      }

      @Override
      public void onStart(MobileApp.CancellableTask task, Object payload) {
      }

      @Override
      public void doInBackground(MobileApp.CancellableTask task, Object payload) throws Exception {
         ParkingController.this.showFormContent(this.form);
      }

      @Override
      public void onSuccess(MobileApp.CancellableTask task, Object payload) {
      }

      @Override
      public void onError(MobileApp.CancellableTask task, Object payload, Exception err) {
      }
   }
}
