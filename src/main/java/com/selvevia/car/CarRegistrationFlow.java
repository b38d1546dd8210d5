/*
 * Static steps for choosing an electric car, both during registration and for an existing user.
 * The chosen car is carried by the registerForm entries keyed EVCarID, EVCarOutlet and
 * EVCarIsAutoCharged. storeCarId and storeCarOutlet pass these to b, buildSelectedCar takes them
 * back from e, and saveCarState and restoreCarState mirror them to settings. Most UI steps first
 * get a CarModelCatalog through runWithCarModels, which loads it in a background task (cached per
 * language) and continues on the form thread. The usual chain is select form, then chooseCar or
 * applySelectedCar, then the confirm, question or outlet form, then routeAfterCarSelection. A
 * registration flag under "carSelectIsInRegistration" travels with the forms so later steps know
 * which path to resume.
 */
package com.selvevia.car;

import com.app.cache.page.PageLoader;
import com.app.cache.page.PageResult;
import com.app.payment.ConnectorUtils;
import com.app.payment.LanguageCodes;
import com.app.payment.ZoneEntry;
import com.parking.app.payment.binding.BindingManager;
import com.parking.app.payment.cars.CarModelCatalog;
import com.b.a.c.photo.ServerFileLoader;
import com.parking.app.common.action.CheckedAction;
import com.parking.app.common.analytics.AnalyticsLogger;
import com.b.a.car.registration.CarTextUtil;
import com.b.a.car.registration.RegistrationCarForm;
import com.b.a.car.registration.admin.AdminCarsForm;
import com.b.a.car.registration.admin.CarFormController;
import com.parking.app.ui.CheckmarkRow;
import com.parking.app.ui.WrappedLabel;
import com.parking.app.ui.blocks.SpecialInstructionsBlock;
import com.b.a.g.form.FormBuilder;
import com.b.a.g.form.ScreenAction;
import com.b.a.ticket.PagedItems;
import com.b.a.ticket.ResponseBuilder;
import com.b.a.ticket.TextCallback;
import com.codename1.l.ai;
import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.h_2;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.OutletPanelBuilder;
import com.parking.app.ParkingAssetPanelBuilder;
import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.parking.app.RegistrationFormHelper;
import com.parking.app.SubscriptionFormBuilder;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.CarInfo;
import ee.brivono.framework.mobile.net.SelectionItem;
import ee.brivono.framework.mobile.upload.ChargeStatus;
import ee.brivono.framework.mobile.upload.Params;
import ee.brivono.framework.mobile.upload.ResultHandler;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class CarRegistrationFlow {

    /**
     * The string-valued state keys copied between state and settings by restoreCarState and
     * saveCarState; adding a key here changes both. A new array is built on each call.
     */
    private static String[] getCarStateKeys() {
        return new String[]{"EVCarOutlet", "EVCarID"};
    }

    /**
     * Reverse of saveCarState. The auto-charge flag is handled separately because settings keep it
     * as a nullable Boolean rather than a string.
     */
    public static void restoreCarState(ParkingController app, MobileApp mobile, r state,
                                       SettingsStore settings, CarModelCatalog models) {
        for (String key : getCarStateKeys()) {
            state.b(key, settings.getString(key));
        }
        state.b("EVCarIsAutoCharged", settings.getNullableBoolean("EVCarIsAutoCharged"));
        aj carModelField = mobile.findSpinner("carModelField", mobile.getForm("registerCarQuestionForm"));
        String stored = settings.getString("carQuestionFormCarModel");
        // A missing stored model gives the spinner "" rather than null.
        carModelField.b(stored == null ? "" : stored);
        RegistrationCarForm.restoreAddCarState(app, mobile, settings, models);
    }

    /**
     * chooseCar compares form.bf() with the registration name to recover which path the pressed
     * form belongs to.
     */
    private static String selectCarFormName(boolean fromRegistration) {
        return fromRegistration ? "registerCarSelectForm" : "EVCarSelectForm";
    }

    /**
     * Prefix for analytics event names, for example "registerOutletSelected" on the registration
     * path and "existingUserOutletSelected" otherwise.
     */
    private static String carFormPrefix(boolean fromRegistration) {
        return fromRegistration ? "register" : "existingUser";
    }

    public static CarModelCatalog loadCarModels(ParkingController app) throws Exception {
        return loadCarModelsFor(app, null);
    }

    /**
     * A null lang means the app's current language code. The cached map is reused only while
     * isFreshFor(lang) holds; otherwise "car_models_" + lang + ".json" is fetched (lang "en" gives
     * "car_models_en.json") and replaces the cache. Each call wraps the map in a new catalog.
     */
    public static CarModelCatalog loadCarModelsFor(ParkingController app, String lang) throws Exception {
        CachedCarMap cached = app.getFlowState();
        if (lang == null) {
            lang = LanguageCodes.getLanguageCode(app);
        }
        if (cached == null || !cached.isFreshFor(lang)) {
            // The fetch is refused with an exception, before any server request, when the
            // translation manager is null.
            if (app.getTranslationManager() == null) {
                throw new Exception("app is dead: lwuit == null");
            }
            Map serverMap = ServerFileLoader.fetchServerFile(app, "car_models_" + lang + ".json");
            cached = new CachedCarMap(lang, serverMap);
            app.setFlowState(cached);
        }
        return new CarModelCatalog(cached.getMap());
    }

    public static CarModelCatalog loadCarFormState(ParkingController app) throws Exception {
        return null;
    }

    /**
     * Lookup order: with the plan flag on, a cached page's car wins. After that comes the session
     * in the wallet info, and null when there is no wallet info. With the flag on but no cached
     * page or page car, the lookup falls through to the wallet.
     */
    public static SelectedCar getSelectedCar(ParkingController app) {
        if (SubscriptionFormBuilder.isPlanFlagEnabled(app)) {
            PageResult pageResult = PageLoader.getCachedPage(app);
            if (pageResult != null) {
                SelectedCar page = pageResult.getPage();
                if (page != null) {
                    return page;
                }
            }
        }
        ResponseBuilder cached = app.getWalletInfo();
        if (cached != null) {
            SelectedCar session = cached.getSession();
            if (session != null && session.isDefaultCar()) {
                // A default-car session is replaced by the same no-argument SelectedCar that
                // buildSelectedCar returns for the opt-out id.
                return new SelectedCar();
            }
            return session;
        }
        return null;
    }

    public static String buildCarLabel(ParkingController app, String carName, String outletCode) {
        return buildCarLabel(app, carName, outletCode, null);
    }

    /**
     * Fills the "carNameWithOutlet" template's %carName and %outlet placeholders. A null
     * outletCode inserts the resolved "valueNotSelected" text instead of a connector label; with
     * the template "%carName (%outlet)" and car "Leaf", the result is "Leaf (" followed by that
     * text and ")".
     */
    public static String buildCarLabel(ParkingController app, String carName, String outletCode,
                                       Hashtable pageData) {
        String template = app.requestString("carNameWithOutlet", pageData);
        template = StringUtil.replaceAll(template, "%carName", carName);
        String outletName = outletCode == null ? app.resolve("valueNotSelected")
                : ConnectorUtils.buildOutputEntry(app, outletCode).getLabel();
        template = StringUtil.replaceAll(template, "%outlet", outletName);
        return template;
    }

    /**
     * The casts mean a non-String value under EVCarID or EVCarOutlet, or a non-Boolean auto-charge
     * value, throws ClassCastException before settings are fully written.
     */
    public static void saveCarState(MobileApp mobile, r state, SettingsStore settings) {
        for (String key : getCarStateKeys()) {
            settings.setString(key, (String) state.e(key));
        }
        settings.setNullableBoolean("EVCarIsAutoCharged",
                (Boolean) state.e("EVCarIsAutoCharged"));
        aj carModelField = mobile.findSpinner("carModelField", mobile.getForm("registerCarQuestionForm"));
        // The spinner's current value is what restoreCarState later passes back to it.
        String carModelValue = carModelField.v();
        settings.setString("carQuestionFormCarModel", carModelValue);
        RegistrationCarForm.saveAddCarState(mobile, settings);
    }

    /**
     * Routes a form id to its step and returns true when handled. The three car form ids are
     * checked before RegistrationCarForm gets a chance, so it never sees them.
     */
    public static boolean handleCarForm(final ParkingController app, final MobileApp mobile, String formId) {
        if ("registerCarSelectForm".equals(formId)) {
            startCarRegistration(app, mobile);
            return true;
        }
        if ("registerCarConfirmForm".equals(formId) || "registerCarQuestionForm".equals(formId)) {
            // Confirm and question forms both re-run showCarSelectionForm on the registration
            // path, which resolves the stored car and applies it again.
            showCarSelectionForm(app, mobile, true);
            return true;
        }
        if ("registerCarOutletForm".equals(formId)) {
            // The stored car must still resolve, or resolveCarSelection restarts registration. The
            // listener ignores the details and only reopens the outlet picker.
            resolveCarSelection(app, mobile, new CarDetailsListener() {
                @Override
                public void onCarDetails(CarModelCatalog models, int index, String modelId, String outletId) {
                    showOutletSelection(app, mobile, true);
                }
            });
            return true;
        }
        if (RegistrationCarForm.handleAddCarAction(app, mobile, formId)) {
            return true;
        }
        return false;
    }

    /**
     * Index 10001 reopens the select form with the stored car id as preselection. Any other index
     * goes to auto-charge when CarTextUtil.debugEnabled is set, or to the add-car form otherwise.
     */
    public static void showCarSelection(final ParkingController app, final MobileApp mobile) {
        resolveCarSelection(app, mobile, new CarDetailsListener() {
            @Override
            public void onCarDetails(CarModelCatalog models, int index, String modelId, String outletId) {
                if (10001 == index) {
                    showCarSelectForm(app, mobile, true, modelId);
                } else {
                    if (CarTextUtil.debugEnabled) {
                        RegistrationCarForm.startCarAutoCharge(app, mobile);
                    } else {
                        RegistrationCarForm.showAddCarFormNoSkip(app, mobile);
                    }
                }
            }
        });
    }

    /**
     * As in showCarSelection, index 10001 reopens the select form. Otherwise, a catalog with no
     * outlet for the model id sends the user to the outlet picker, and one that has an outlet
     * re-applies the car.
     */
    public static void showCarSelectionFor(final ParkingController app, final MobileApp mobile,
                                           final boolean fromRegistration) {
        resolveCarSelection(app, mobile, new CarDetailsListener() {
            @Override
            public void onCarDetails(CarModelCatalog models, int index, String modelId, String outletId) {
                if (10001 == index) {
                    showCarSelectForm(app, mobile, fromRegistration, modelId);
                } else {
                    String outlet = models.getOutlet(outletId);
                    if (outlet == null) {
                        CarRegistrationFlow.showOutletSelection(app, mobile, fromRegistration);
                    } else {
                        CarRegistrationFlow.showCarSelectionForm(app, mobile, fromRegistration);
                    }
                }
            }
        });
    }

    /**
     * Same result as isCarSelectInRegistrationMode; both read the flag the same way.
     */
    public static boolean isCarSelectInRegistration(r state) {
        return readCarSelectInRegistration(state);
    }

    public static boolean isCarSelectInRegistrationMode(r state) {
        return readCarSelectInRegistration(state);
    }

    /**
     * A missing flag counts as false, so forms never given the flag behave as the existing-user
     * path.
     */
    private static boolean readCarSelectInRegistration(r state) {
        Boolean flag = (Boolean) state.e("carSelectIsInRegistration");
        return flag != null && flag.booleanValue();
    }

    /**
     * Re-applies the stored car at its catalog index, which rebuilds the choice and the next form
     * from the current catalog.
     */
    public static void showCarSelectionForm(final ParkingController app, final MobileApp mobile,
                                            final boolean fromRegistration) {
        resolveCarSelection(app, mobile, new CarDetailsListener() {
            @Override
            public void onCarDetails(CarModelCatalog models, int index, String modelId, String outletId) {
                applySelectedCar(models, app, mobile, index, fromRegistration);
            }
        });
    }

    /**
     * With no EVCarID, registration restarts without loading details. Otherwise the catalog is
     * loaded and the listener is called only when the id is found and has a model id. The
     * listener's modelId argument then gets the stored car id and its outletId argument gets the
     * catalog model id. An index of -1 or a null model id also restarts registration.
     */
    public static void resolveCarSelection(final ParkingController app, final MobileApp mobile, final CarDetailsListener listener) {
        r registerForm = mobile.getForm("registerForm");
        final String carId = (String) registerForm.e("EVCarID");
        if (carId == null) {
            startCarRegistration(app, mobile);
        } else {
            runWithCarModels(app, mobile, new CarSelectionListener() {
                @Override
                public void onCarSelected(CarModelCatalog models) {
                    int index = models.findModelIndex(carId);
                    if (index >= 0) {
                        String modelId = models.getModelId(index);
                        if (modelId != null) {
                            listener.onCarDetails(models, index, carId, modelId);
                            return;
                        }
                    }
                    startCarRegistration(app, mobile);
                }
            });
        }
    }

    /**
     * The catalog is loaded in the background. On success, loading is stopped and the listener
     * runs in a runnable posted to the form thread. On failure, loading is stopped and the error
     * goes to app.handleError, and the listener is not called.
     */
    public static void runWithCarModels(final ParkingController app, final MobileApp mobile, final CarSelectionListener listener) {
        app.runTask(new MobileApp.TaskCallback() {
            private CarModelCatalog models;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object data) {
                app.showLoading(mobile.getPlatformForm());
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
                models = CarRegistrationFlow.loadCarModels(app);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object data) {
                app.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        app.stopLoading();
                        listener.onCarSelected(models);
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object data, Exception e) {
                app.stopLoading();
                app.handleError(task, e);
            }
        });
    }

    /**
     * The force flag becomes CarLoader.forceCheck and is passed on to PageLoader.loadPageAsync.
     */
    public static void startCarLoad(ParkingController app, MobileApp mobile,
                                    ResultHandler handler, boolean force) {
        app.runOnFormThread(new CarLoader(app, mobile, handler, force));
    }

    /**
     * The opt-out id is checked first, so an opted-out car needs no outlet and gets the
     * no-argument SelectedCar. Otherwise a missing id or outlet gives null. Only for "Other" is
     * the trimmed spinner text kept as the model, and only a TRUE auto-charge flag gives activated
     * status; null or FALSE gives notDetermined.
     */
    public static SelectedCar buildSelectedCar(MobileApp mobile) {
        r registerForm = mobile.getForm("registerForm");
        String carId = (String) registerForm.e("EVCarID");
        if (!"DontWantToSelectCar".equals(carId)) {
            String outletId = (String) registerForm.e("EVCarOutlet");
            if (carId == null || outletId == null) {
                return null;
            }
            String carModel = null;
            if ("Other".equals(carId)) {
                aj carModelField = mobile.findSpinner("carModelField",
                        mobile.getForm("registerCarQuestionForm"));
                carModel = carModelField.v().trim();
            }
            Boolean autoCharge = (Boolean) registerForm.e("EVCarIsAutoCharged");
            ChargeStatus chargeStatus = (autoCharge != null && autoCharge.booleanValue())
                    ? ChargeStatus.activated() : ChargeStatus.notDetermined();
            return new SelectedCar(carId, outletId, carModel, chargeStatus);
        }
        return new SelectedCar();
    }

    /**
     * Run before each fresh select form so no model text or add-car entry is left from an earlier
     * attempt.
     */
    private static void resetCarQuestion(ParkingController app, MobileApp mobile,
                                         CarModelCatalog models) {
        aj carModelField = mobile.findSpinner("carModelField", mobile.getForm("registerCarQuestionForm"));
        carModelField.b("");
        RegistrationCarForm.createAddCarEntry(app, mobile, models);
    }

    /**
     * showCarSelectForm loads the catalog again, but loadCarModelsFor serves it from the cache
     * while the language is unchanged.
     */
    public static void startCarRegistration(final ParkingController app, final MobileApp mobile) {
        runWithCarModels(app, mobile, new CarSelectionListener() {
            @Override
            public void onCarSelected(CarModelCatalog models) {
                resetCarQuestion(app, mobile, models);
                showCarSelectForm(app, mobile, true, null);
            }
        });
    }

    /**
     * Every listed form gets the registration flag before the catalog loads. The title strings are
     * resolved up front and captured by the listener.
     */
    private static void showCarSelectForm(final ParkingController app, final MobileApp mobile,
                                          final boolean fromRegistration, final String carName) {
        final String formId = selectCarFormName(fromRegistration);
        String[] formIds = new String[]{
                "registerCarSelectForm",
                "registerCarQuestionForm",
                "registerAddCarForm",
                "registerCarQuestionForm",
                "registerCarOutletForm"
        };
        for (int i = 0; i < formIds.length; ++i) {
            mobile.getForm(formIds[i]).b("carSelectIsInRegistration",
                    fromRegistration ? Boolean.TRUE : Boolean.FALSE);
        }
        final String title = app.resolve("registerChooseCarTypeTitle");
        final String subtitle = app.resolve("registerChooseCarTypeSubtitle");
        runWithCarModels(app, mobile, new CarSelectionListener() {
            @Override
            public void onCarSelected(CarModelCatalog models) {
                r form = mobile.getForm(formId);
                k buttonsPanel = mobile.findContainer("buttonsPanel", form);
                buttonsPanel.I();
                // carName is the preselection hint, either null or the stored car id passed in
                // from the index-10001 branches.
                PagedItems carItems = models.buildModelChoices(app, carName, true, false);
                // The entry whose id equals the given selected index is preselected; e.g. with 5,
                // the item with id 5.
                int selectedIndex = carItems.getSelectedIndex();
                Vector placeholderItems = carItems.getItems();
                com.codename1.l.e.g model = new com.codename1.l.e.d<>();
                // Without an inline combobox the hint entry goes in first, so car items sit one
                // position later than in the inline case.
                if (!supportsInlineCombobox()) {
                    model.a(app.resolve("hintComboSelect"));
                }
                final d_2 nextButton = mobile.findRadio("nextButton", form);
                // Set when an item id matches selectedIndex; nextButton.s gets it below, so the
                // next step starts out tied to having a real preselected car.
                boolean selectValueSet = false;
                for (int i = 0; i < placeholderItems.size(); i++) {
                    SelectionItem item = (SelectionItem) placeholderItems.elementAt(i);
                    model.a(item);
                    if (selectedIndex == item.getId()) {
                        model.c(model.a() - 1);
                        selectValueSet = true;
                    }
                }
                // chooseCar later takes this model back from the form to find the chosen entry.
                form.b("carsComboModel", model);
                FormBuilder.setTitle(form, title, subtitle, mobile);
                ai footerNotes = mobile.findList("footerNotes", form);
                if (footerNotes != null) {
                    footerNotes.b(app.resolve("carSelectFooter"));
                }
                // In the inline case only the title-size flag is set and no combo is built here.
                // Otherwise a combo is added whose listener passes nextButton.s whether the
                // current value is a real SelectionItem, so selecting the hint gives false.
                if (supportsInlineCombobox()) {
                    form.b("dynamicFormTitleSize", Boolean.TRUE);
                } else {
                    final h_2 carsCombo = new h_2<>(model);
                    carsCombo.a_("LocalComboboxSmaller");
                    carsCombo.b("comboDialogKey", app.resolve("hint_accountStoreForm_carSelectCombo"));
                    nextButton.s(selectValueSet);
                    UiUtils.setActionListener(carsCombo, new com.codename1.l.b.b_2() {
                        @Override
                        public void a(com.codename1.l.b.a_2 evt) {
                            Object o = carsCombo.H();
                            nextButton.s(o instanceof SelectionItem);
                        }
                    });
                    buttonsPanel.p(carsCombo);
                }
                form.J();
                app.showForm(formId);
            }
        });
    }

    /**
     * Next on a select form: the entry chosen in the combo whose model showCarSelectForm stored
     * under "carsComboModel" goes on as the selected car; the hint entry does nothing.
     */
    public static void chooseCar(final ParkingController app, final MobileApp mobile, r form) {
        com.codename1.l.e.g model = (com.codename1.l.e.g) form.e("carsComboModel");
        // A missing model gives null, and then the instanceof check fails and nothing happens.
        final Object chosen = model == null ? null : model.a(model.b());
        if (chosen instanceof SelectionItem) {
            final boolean fromRegistration = selectCarFormName(true).equals(form.bf());
            runWithCarModels(app, mobile, new CarSelectionListener() {
                @Override
                public void onCarSelected(CarModelCatalog models) {
                    // The item id is used as the catalog index, the same way the select form
                    // matched ids against selectedIndex.
                    applySelectedCar(models, app, mobile, ((SelectionItem) chosen).getId(), fromRegistration);
                }
            });
        }
    }

    /**
     * Builds custom-field params and maps them with the shared field mapper. If serverData holds a
     * field map whose value for each mapped key is the same String, serverData is returned without
     * an upload. With keys [a, b], values ["1", "2"] and server fields {a: "1", b: "3"}, the
     * mismatch on b forces an upload. The upload packet's listener is returned, or null when no
     * packet comes back.
     */
    public static MapStore resolveCarModel(ParkingController app, Vector fields,
                                           MapStore serverData) throws Exception {
        Params fieldData = BindingManager.buildCustomFields(null, fields);
        Params cachedData = CarFormConfig.getInstance().getFieldMapper().map(fieldData);
        if (serverData != null && cachedData != null) {
            MapStore serverFields = CustomFieldsData.findDataMap(serverData, app.getConnectionManager());
            if (serverFields != null) {
                String[] keys = cachedData.getKeys();
                if (keys != null) {
                    String[] values = cachedData.getValues();
                    if (values != null) {
                        boolean allMatch = true;
                        // Only the first min(keys.length, values.length) pairs are compared. A
                        // missing key or a non-String server value counts as a mismatch.
                        for (int i = 0; i < keys.length && i < values.length; ++i) {
                            Object value = serverFields.get(keys[i]);
                            if (value == null || !(value instanceof String) || !value.equals(values[i])) {
                                allMatch = false;
                            }
                        }
                        if (allMatch) {
                            return serverData;
                        }
                    }
                }
            }
        }
        ResponseBuilder packet = BindingManager.uploadCustomFields(app, cachedData);
        if (packet != null) {
            return packet.getListener();
        }
        return null;
    }

    /**
     * Any exception is logged and treated as false, and a null result also means false. Each call
     * opens a new connection and runs it against the cached app instance.
     */
    private static boolean supportsInlineCombobox() {
        Boolean result = null;
        try {
            Task reflection = ConnectionManager.openConnection("now-ui:supportsInlineCombobox?");
            Object app = StringUtil.cacheGet("appClassInstance");
            result = (Boolean) reflection.run2(app);
        } catch (Exception e) {
            ParkingController.logError("now-ui:supportsInlineCombobox", e);
            result = Boolean.FALSE;
        }
        return result != null && result.booleanValue();
    }

    /**
     * The catalog's type and short name at index become applyCarChoice's carId and carName
     * arguments, while the catalog model id is what gets stored under EVCarID.
     */
    private static void applySelectedCar(CarModelCatalog models, ParkingController app, MobileApp mobile,
                                          int index, boolean fromRegistration) {
        String carId = models.getModelId(index);
        String carName = models.getModelType(index);
        String carLabel = models.getModelShortName(app, index);
        k buttonsPanel = mobile.findContainer("buttonsPanel", mobile.getForm("registerSubscriptionSelectForm"));
        buttonsPanel.I();
        r registerForm = mobile.getForm("registerForm");
        storeCarId(registerForm, carId);
        applyCarChoice(models, app, mobile, carName, carLabel, fromRegistration);
    }

    /**
     * The auto-charge flag is set back to null with each new car id, so buildSelectedCar reports
     * notDetermined until it is set again.
     */
    private static void storeCarId(r form, String carId) {
        form.b("EVCarID", carId);
        form.b("EVCarIsAutoCharged", (Object) null);
    }

    /**
     * carId here is whatever the caller passes. The opt-out constant ends selection. A car with a
     * catalog outlet goes straight to the confirm form. Without an outlet, an existing user with a
     * non-hybrid car gets the simple question if custom make and model are allowed, or the outlet
     * picker if not. Registration or a hybrid car gets the full question.
     */
    private static void applyCarChoice(CarModelCatalog models, ParkingController app, MobileApp mobile,
                                        String carId, String carName, boolean fromRegistration) {
        if ("DONT_WANT_TO_SELECT_CAR".equals(carId)) {
            finishCarSelection(fromRegistration, app, mobile);
        } else {
            String outletId = models.getOutlet(carId);
            if (outletId == null) {
                // The confirm form's registration flag is set even though that form is not shown
                // on this branch.
                prepareCarConfirmForm(mobile, fromRegistration);
                if (!fromRegistration && !CarModelCatalog.isHybrid(carId)) {
                    if (models.isCustomMakeAndModelAllowed(carId)) {
                        showCarQuestionSimple(app, mobile, models, carId);
                    } else {
                        showOutletSelection(app, mobile, fromRegistration);
                    }
                } else {
                    showCarQuestion(app, mobile, models, carId, fromRegistration, false);
                }
            } else {
                showCarConfirmForm(app, outletId, mobile, models, carId, carName, fromRegistration, false);
            }
        }
    }

    /**
     * Returned so showCarConfirmForm can keep working on the same form.
     */
    public static r prepareCarConfirmForm(MobileApp mobile, boolean fromRegistration) {
        r form = mobile.getForm("registerCarConfirmForm");
        form.b("carSelectIsInRegistration", fromRegistration ? Boolean.TRUE : Boolean.FALSE);
        return form;
    }

    public static void showCarConfirmForm(final ParkingController app, String output, final MobileApp mobile,
                                           CarModelCatalog models, String carId, String carName,
                                           boolean fromRegistration, boolean cameFromAdmin) {
        r form = prepareCarConfirmForm(mobile, fromRegistration);
        form.b("cameFromAdminCar", cameFromAdmin ? Boolean.TRUE : Boolean.FALSE);
        // The outlet code is stored before the title check, so it is kept even when the method
        // returns early.
        String outletId = ConnectorUtils.buildOutputEntry(app, output).getCode();
        storeCarOutlet(mobile, outletId);
        String title = models.getModelTitle(app, carId);
        if (title == null) {
            // A missing title shows this message and returns before the form is filled or shown.
            String errorText = "error: please add 'defaultSupportedCarType_title' to 'app_config.json'";
            app.showInfoMessage(errorText, false);
            return;
        }
        title = StringUtil.replaceAll(title, "%carBrand", carName);
        // The button label key is built from the code; outlet "CCS" resolves "outputButtonCCS".
        final String outletName = app.resolve("outputButton" + outletId);
        title = StringUtil.replaceAll(title, "%outlet", outletName);
        FormBuilder.setTitleAndIcon(form, null, title, ConnectorUtils.largeLogo(mobile, outletId), mobile);
        k buttonsPanel = mobile.findContainer("buttonsPanel", form);
        buttonsPanel.I();
        addCarTextBlock(models, "upper", carId, app, buttonsPanel);
        int i = 0;
        // Info lines are read from index 0 up to the first null. With lines at 0, 1 and 2, three
        // rows are added and the loop stops at 3; anything after a gap is never shown.
        boolean keepLooping = true;
        while (keepLooping) {
            String text = models.getModelInfo(carId, i);
            if (text != null) {
                buttonsPanel.p(new CheckmarkRow(mobile, text, "bulletPointText", true));
                ++i;
            } else {
                keepLooping = false;
            }
        }
        String infoText = models.getAutochargeInfo(carId);
        if (infoText != null) {
            // Tapping the auto-charge row shows "autoChargeInfoDialog" with %s replaced by the
            // outlet name captured above.
            buttonsPanel.p(new CheckmarkRow(mobile, infoText, "bulletPointText", true, new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 e) {
                    app.showInfoMessage(StringUtil.replaceAll(app.resolve("autoChargeInfoDialog"), "%s", outletName), true);
                }
            }));
        }
        addCarTextBlock(models, "lower", carId, app, buttonsPanel);
        app.showForm("registerCarConfirmForm");
    }

    /**
     * The section prefix picks the text keys: "lower" reads "lowerText", "lowerLink" and
     * "lowerLinkText". A link row is added only when both the link and its title exist, and
     * tapping it opens the link through openFormInternal.
     */
    private static void addCarTextBlock(CarModelCatalog models, String section, String carId,
                                         final ParkingController app, k buttonsPanel) {
        String upper = models.getModelText(carId, section + "Text");
        if (upper != null) {
            ai upperTextList = new ai(upper);
            upperTextList.a_("carTypeUpperInfoText");
            upperTextList.c(false);
            upperTextList.e(false);
            buttonsPanel.p(upperTextList);
        }
        final String upperLink = models.getModelText(carId, section + "Link");
        if (upperLink != null) {
            String upperLinkTitle = models.getModelText(carId, section + "LinkText");
            if (upperLinkTitle != null) {
                k upperLinkPanel = new k(new com.codename1.l.d.c());
                upperLinkPanel.a_("bottomPaddedPanel");
                d_2 upperLinkButton = new d_2(upperLinkTitle);
                upperLinkButton.a_("FASTNEDMultilineHyperlink");
                upperLinkButton.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 ev) {
                        app.openFormInternal(upperLink, (r) null, false);
                    }
                });
                upperLinkPanel.n(upperLinkButton);
                buttonsPanel.n(upperLinkPanel);
            }
        }
    }

    /**
     * Same as the full question with fromRegistration and cameFromAdmin both false.
     */
    private static void showCarQuestionSimple(ParkingController app, MobileApp mobile,
                                               CarModelCatalog models, String carId) {
        showCarQuestion(app, mobile, models, carId, false, false);
    }

    private static void storeCarOutlet(MobileApp mobile, String outletId) {
        mobile.getForm("registerForm").b("EVCarOutlet", outletId);
    }

    /**
     * The admin flag is set on the confirm form, not the question form, because isCameFromAdminCar
     * reads it from there. yesCancels is TRUE or null, never FALSE. A hybrid car opened from admin
     * replaces the catalog description with "hybridTextOnEdit".
     */
    public static void showCarQuestion(ParkingController app, MobileApp mobile, CarModelCatalog models,
                                        String carId, boolean fromRegistration, boolean cameFromAdmin) {
        r confirmForm = mobile.getForm("registerCarConfirmForm");
        confirmForm.b("cameFromAdminCar", cameFromAdmin ? Boolean.TRUE : Boolean.FALSE);
        r form = mobile.getForm("registerCarQuestionForm");
        form.b("carSelectIsInRegistration", fromRegistration ? Boolean.TRUE : Boolean.FALSE);
        Boolean yesCancels = models.isCancelsRegistration(carId) ? Boolean.TRUE : null;
        form.b("yesCancels", yesCancels);
        String title = models.getModelTitle(app, carId);
        FormBuilder.setTitle(form, null, title, mobile);
        k container = mobile.findContainer("infoContainer", form);
        container.I();
        String description = models.getModelDescription(carId);
        if (cameFromAdmin && CarModelCatalog.isHybrid(carId)) {
            description = app.resolve("hybridTextOnEdit");
        }
        if (description != null) {
            WrappedLabel descriptionLabel = new WrappedLabel(description, "LargeFormattedText");
            container.p(descriptionLabel);
        }
        String tinyText = models.getTinyText(carId);
        if (tinyText != null) {
            WrappedLabel tinyLabel = new WrappedLabel(tinyText, "TinyFormattedText");
            container.p(tinyLabel);
        }
        String footerText = models.getFooter(carId);
        String footerLink = models.getFooterLink(carId);
        k footerPanel = mobile.findContainer("footerLinkContainer", form);
        // The footer link is shown only when both text and link exist; otherwise its panel is
        // hidden.
        if (footerLink == null || footerText == null) {
            app.hideComponent(footerPanel);
        } else {
            d_2 footerButton = mobile.findRadio("footerLinkButton", form);
            footerButton.b(footerText);
            footerButton.b("calcWidth", null);
            footerButton.b("linkUrl", footerLink);
            app.showComponent(footerPanel);
        }
        // Custom make and model show the entry and continue panels and hide yes/no; otherwise only
        // yes/no is shown.
        boolean showModelEntry = models.isCustomMakeAndModelAllowed(carId);
        k modelEntryPanel = mobile.findContainer("carModelEntryPanel", form);
        app.setComponentVisible(showModelEntry, modelEntryPanel);
        k continuePanel = mobile.findContainer("continueButtonPanel", form);
        app.setComponentVisible(showModelEntry, continuePanel);
        k yesNoPanel = mobile.findContainer("yesNoButtonsPanel", form);
        app.setComponentVisible(!showModelEntry, yesNoPanel);
        form.J();
        app.showForm("registerCarQuestionForm");
    }

    private static void showOutletSelection(final ParkingController app, final MobileApp mobile, boolean fromRegistration) {
        showOutletPicker(app, mobile, fromRegistration, "registerCarOutletForm", new TextCallback() {
            @Override
            public void accept(String output) {
                // On the admin path the outlet goes to CarFormController and the admin form.
                // Otherwise it is stored and routing uses the flags on the outlet form.
                if (isCameFromAdminCar(mobile)) {
                    confirmOutlet(app, output);
                } else {
                    storeCarOutlet(mobile, output);
                    routeAfterCarSelection(mobile.getForm("registerCarOutletForm"), app, mobile);
                }
            }
        });
    }

    private static boolean isCameFromAdminCar(MobileApp mobile) {
        Boolean value = (Boolean) mobile.getForm("registerCarConfirmForm").e("cameFromAdminCar");
        return value != null && value.booleanValue();
    }

    /**
     * The connector codes offered by the outlet picker; a new array is built on each call.
     */
    public static String[] getSupportedCarTypes() {
        return new String[]{"AC", "CHADEMO", "CCS"};
    }

    private static void showOutletPicker(final ParkingController app, MobileApp mobile, final boolean fromRegistration,
                                          String formId, final TextCallback callback) {
        r form = mobile.getForm(formId);
        form.b("carSelectIsInRegistration", fromRegistration ? Boolean.TRUE : Boolean.FALSE);
        FormBuilder.setTitle(form, null, app.resolve("selectPlannedUsedOutletTitle"), mobile);
        String[] acceptedOutputs = getSupportedCarTypes();
        OutletPanelBuilder.buildOutletButtons(form, app, mobile, acceptedOutputs, new TextCallback() {
            @Override
            public void accept(String output) {
                // One entry per tap: its label goes to analytics and its code to the callback.
                ZoneEntry entry = ConnectorUtils.buildOutputEntry(app, output);
                saveOutletSelection(fromRegistration, entry.getLabel());
                String stateValue = entry.getCode();
                callback.accept(stateValue);
            }
        });
        app.showForm(formId);
    }

    private static void saveOutletSelection(boolean fromRegistration, String label) {
        String eventName = carFormPrefix(fromRegistration) + "OutletSelected";
        AnalyticsLogger.logAppEvent(eventName, label);
    }

    public static void routeAfterCarSelection(r form, final ParkingController app,
                                              final MobileApp mobile) {
        // Unboxing is reached only after the null check, so a missing flag takes the summary
        // branch.
        Boolean cameFromAdmin = (Boolean) form.e("cameFromAdminCar");
        if (cameFromAdmin != null && cameFromAdmin) {
            showAdminCarForm(app);
        } else {
            boolean fromRegistration = readCarSelectInRegistration(form);
            showCarSummary(app, mobile, fromRegistration);
        }
    }

    /**
     * The catalog is loaded in the background before CarFormController.onCarSelected runs on
     * success.
     */
    private static void confirmOutlet(final ParkingController app, final String outletId) {
        app.runTask(new CheckedAction(app) {
            private CarModelCatalog models;

            @Override
            public void performAction() throws Exception {
                models = loadCarModels(app);
            }

            @Override
            public void onSuccess() {
                CarFormController.onCarSelected(models, outletId, app);
                showAdminCarForm(app);
            }
        });
    }

    private static void showAdminCarForm(ParkingController app) {
        app.showForm("adminCarForm");
    }

    private static void showCarSummary(final ParkingController app, final MobileApp mobile,
                                        final boolean fromRegistration) {
        app.runTask(new CheckedAction(app) {
            private CarModelCatalog models;

            @Override
            public void performAction() throws Exception {
                models = loadCarModels(app);
            }

            @Override
            public void onSuccess() {
                // The registration path and the plan flag both lead to the add-car form, or to its
                // loading variant when debugEnabled is set. The existing-user path without the
                // flag always gets the loading variant, and the loaded catalog is only used by the
                // full form.
                if (fromRegistration || SubscriptionFormBuilder.isPlanFlagEnabled(app)) {
                    if (CarTextUtil.debugEnabled) {
                        RegistrationCarForm.showAddCarFormLoading(app, mobile);
                    } else {
                        RegistrationCarForm.showAddCarForm(app, mobile, fromRegistration, models);
                    }
                } else {
                    RegistrationCarForm.showAddCarFormLoading(app, mobile);
                }
            }
        });
    }

    /**
     * Reads only the plan flag; CarNavigationCallback passes it as the force flag of startCarLoad.
     */
    public static boolean hasCarSession(ParkingController app) {
        return SubscriptionFormBuilder.isPlanFlagEnabled(app);
    }

    public static void finishCarSelection(boolean fromRegistration, ParkingController app, MobileApp mobile) {
        if (fromRegistration) {
            // On the registration path, the register form state is reset and shown directly,
            // without any car load.
            RegistrationFormHelper.setRegisterFormState(mobile, false, null, false, false, ParkingConfig.DEFAULT, true);
            app.showForm("registerForm");
        } else {
            app.runTask(new CarNavigationCallback(app, mobile));
        }
    }

    private static boolean isCarSelectionNeeded(ParkingController app) {
        return !hasCarSelected(app);
    }

    /**
     * Returns true when the select form is on its way, which is shown after the catalog loads.
     * Returns false when getSelectedCar already finds a car.
     */
    public static boolean startCarSelectionIfNeeded(final ParkingController app, final MobileApp mobile) {
        if (isCarSelectionNeeded(app)) {
            runWithCarModels(app, mobile, new CarSelectionListener() {
                @Override
                public void onCarSelected(CarModelCatalog models) {
                    resetCarQuestion(app, mobile, models);
                    showCarSelectForm(app, mobile, false, null);
                }
            });
            return true;
        }
        return false;
    }

    public static void checkCarAndProceed(final ParkingController app, final MobileApp mobile) {
        app.runTask(new CheckedAction(app) {
            private SelectedCar car;

            @Override
            public void performAction() throws Exception {
                car = getCarFromSession(app);
            }

            @Override
            public void onSuccess() {
                // A real session car opens the add-car form. With no session car, an account that
                // already has cars gets the car list; otherwise a fresh select form starts.
                if (car != null && !car.isDontWantToSelect()) {
                    CarFormController.openAddCarForm(app, mobile, true);
                } else {
                    Account2 account = app.getAccountStore();
                    if (account != null && account.carsList != null
                            && account.carsList.cars != null && !account.carsList.cars.isEmpty()) {
                        AdminCarsForm.showCarList(ScreenAction.createDefault(), app, mobile, null);
                    } else {
                        runWithCarModels(app, mobile, new CarSelectionListener() {
                            @Override
                            public void onCarSelected(CarModelCatalog models) {
                                resetCarQuestion(app, mobile, models);
                                showCarSelectForm(app, mobile, false, null);
                            }
                        });
                    }
                }
            }
        });
    }

    public static boolean hasCarSelected(ParkingController app) {
        return getSelectedCar(app) != null;
    }

    /**
     * The car's country code value, which findCarIndex compares with an outlet id.
     */
    public static String getCarSummaryName(ParkingController app) {
        SelectedCar car = getSelectedCar(app);
        if (car != null) {
            return car.getCountryCodeValue();
        }
        return null;
    }

    /**
     * Returns the text after the first underscore: "abc_def" gives "def" and "a_b_c" gives "b_c".
     * A leading underscore, a trailing underscore, no underscore, null or "" all give null.
     */
    public static String extractCarSuffix(String carId) {
        if (carId != null && carId.length() > 0) {
            int underscore = carId.indexOf('_');
            if (underscore > 0 && underscore < carId.length() - 1) {
                return carId.substring(underscore + 1);
            }
        }
        return null;
    }

    /**
     * The pair is label first, code second, and is returned only when both are present; an index
     * of -1 gives null.
     */
    public static SerialPair loadCarSelectionEntry(CarModelCatalog models, ParkingController app, String outletId) {
        SelectedCar selected = getSelectedCar(app);
        String selectedId = selected != null ? selected.getCarId() : null;
        int index = findCarIndex(models, app, outletId, selectedId);

        String modelCode = null;
        String modelLabel = null;
        if (index != -1) {
            app.resolve("language_code");
            modelCode = models.getModelId(index);
            if (modelCode != null) {
                modelLabel = models.getModelShortName(app, index);
            }
        }

        if (modelCode != null && modelLabel != null) {
            return new SerialPair(modelLabel, modelCode);
        }
        return null;
    }

    /**
     * Returns the catalog index only when the selected id is found, the summary name equals
     * outletId, and the model id exists. The model's mapped outlet must also be absent or give the
     * same code as outletId. Any failed check gives -1.
     */
    public static int findCarIndex(CarModelCatalog models, ParkingController app, String outletId, String selectedId) {
        if (selectedId != null) {
            int index = models.findModelIndex(selectedId);
            if (index >= 0) {
                String summaryName = getCarSummaryName(app);
                if (summaryName != null && summaryName.equals(outletId)) {
                    String modelId = models.getModelId(index);
                    if (modelId != null) {
                        String mappedOutletId = models.getOutlet(modelId);
                        String outputValue = mappedOutletId == null ? null
                                : ConnectorUtils.buildOutputEntry(app, mappedOutletId).getCode();
                        if (outputValue == null || outputValue.equals(outletId)) {
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The selected car's id, used as the middle part of the instruction keys below.
     */
    public static String getCarCategory(ParkingController app) {
        SelectedCar car = getSelectedCar(app);
        if (car != null) {
            return car.getCarId();
        }
        return null;
    }

    public static boolean showSpecialInstructions(r form, String outletId, ParkingController app, MobileApp mobile) {
        k specialInstructionsContainer = mobile.findContainer("startSpecialInfoContainer", form);
        specialInstructionsContainer.I();
        String outlet = ConnectorUtils.buildOutputEntry(app, outletId).getLabel();
        String carId = getCarCategory(app);
        if (carId == null || outletId == null) {
            app.hideComponent(specialInstructionsContainer);
            return false;
        }
        // The key joins both ids; car "X" with outlet "CCS" resolves
        // "EVstarCarSpecialInstructions_X_CCS". An empty resolved string counts as no message.
        String message = app.resolve("EVstarCarSpecialInstructions_" + carId + "_" + outletId);
        if (message != null && message.length() == 0) {
            message = null;
        }
        // The block holds the message, a bold title made of the left title, a space and the right
        // title with %s set to the outlet label, then a hint. Returns true only when this block is
        // shown.
        if (message != null) {
            SpecialInstructionsBlock blockText = new SpecialInstructionsBlock();
            blockText.a_("teslaSpecialInstructionsContainer");
            blockText.addText(message, "infoTextWord");
            String assetSelectFormat = app.resolve("assetSelectTitleRight");
            String assetText = StringUtil.replaceAll(assetSelectFormat, "%s", outlet);
            String titleText = app.resolve("assetSelectTitleLeft") + " " + assetText;
            blockText.addText(titleText, "infoTextWordBold");
            String assetHintText = app.resolve("selectAssetHintLargeStation");
            blockText.addText(assetHintText, "infoTextWord");
            app.showComponent(specialInstructionsContainer);
            specialInstructionsContainer.n(blockText);
            return true;
        }
        app.hideComponent(specialInstructionsContainer);
        return false;
    }

    public static void hideSpecialInstructions(r form, ParkingController app, MobileApp mobile) {
        k specialInstructionsContainer = mobile.findContainer("startSpecialInfoContainer", form);
        app.hideComponent(specialInstructionsContainer);
    }

    public static boolean showExtraInfo(r form, String outletId, ParkingController app, MobileApp mobile) {
        String outlet = ConnectorUtils.buildOutputEntry(app, outletId).getLabel();
        // The right-hand title is set before the list check, so it is updated even when false is
        // returned.
        ParkingAssetPanelBuilder.getAssetSelectTitle(form, mobile, app)
                .b(StringUtil.replaceAll(app.resolve("assetSelectTitleRight"), "%s", outlet));
        ai extraInfoList = mobile.findList("startCarExtraInfoText", form);
        if (extraInfoList != null) {
            String carId = getCarCategory(app);
            String message = null;
            // Same key and empty-string rule as showSpecialInstructions. The message goes into the
            // list instead of a block, and false is returned when the list is absent.
            if (carId != null && outletId != null) {
                message = app.resolve("EVstarCarSpecialInstructions_" + carId + "_" + outletId);
                if (message != null && message.length() == 0) {
                    message = null;
                }
            }
            if (message != null) {
                extraInfoList.b(message);
                return true;
            }
            return false;
        }
        return false;
    }

    public static void updateCarButtons(CarModelCatalog models, r form, ParkingController app,
                                         MobileApp mobile) {
        SelectedCar selected = null;
        CarInfo carInfo = null;
        // A cached page supplies both the car and its info; otherwise only the car comes from
        // getSelectedCar, and the info stays null.
        PageResult pageResult = PageLoader.getCachedPage(app);
        if (pageResult == null) {
            selected = getSelectedCar(app);
        } else {
            selected = pageResult.getPage();
            carInfo = pageResult.getInfo();
        }
        if (selected == null) {
            selected = new SelectedCar();
        }
        d_2 upperCarButton = mobile.findRadio("upperCarModelButton", form);
        if (upperCarButton != null) {
            String carModelText = null;
            // Only an opted-out car without page info shows "vehicleNotSelected"; everything else
            // is built by CarTextUtil.
            if (carInfo == null && selected != null && selected.isDontWantToSelect()) {
                carModelText = app.resolve("vehicleNotSelected");
            } else {
                carModelText = CarTextUtil.carModelText(models, carInfo, selected, app);
            }
            // Limit is 30 without info and 20 with it. Longer text keeps limit - 1 characters plus
            // "..", so a 35-character name without info shows 29 characters and "..".
            int maxCharsVisible = carInfo == null ? 30 : 20;
            if (carModelText.length() > maxCharsVisible) {
                carModelText = carModelText.substring(0, maxCharsVisible - 1) + "..";
            }
            upperCarButton.b(carModelText);
        }
        d_2 plateButton = mobile.findRadio("upperLicensePlateButton", form);
        if (plateButton != null) {
            if (carInfo != null) {
                String carName = CarTextUtil.nameOf(carInfo);
                plateButton.b(carName);
            }
            // The plate button is visible only when page info exists.
            app.setComponentVisible(carInfo != null, plateButton);
        }
    }

    public static SelectedCar getCarFromSession(ParkingController app) throws Exception {
        Account2 account = app.getAccountStore();
        // The binding is fetched only when the account is missing or has no cars. An account with
        // at least one car makes this return null, which checkCarAndProceed answers with the car
        // list.
        boolean useAccountDetails = (account == null || account.carsList == null
                || account.carsList.cars == null || account.carsList.cars.size() <= 0);
        if (useAccountDetails) {
            ResponseBuilder cached = BindingManager.fetchBinding(app);
            if (cached != null) {
                return cached.getSession();
            }
        }
        return null;
    }

}
