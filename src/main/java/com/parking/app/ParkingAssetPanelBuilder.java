/*
 * Builds the charger selection panel of the start-car form. Reservations are sorted into three
 * groups by the suffix of their code, matched against three comma-separated suffix lists from app
 * properties. Groups are padded with listed suffixes that have no reservation. On the form thread,
 * titles and visibility follow the web-registration/special-car state, and asset buttons are added
 * in one or two groups. Each button starts ParkingLocator's verify task for its Reservation.
 */
package com.parking.app;

import com.parking.app.ui.form.asset.AssetButton;
import com.b.a.ticket.NamedItem;
import com.codename1.l.ac;
import com.codename1.l.ai;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.v;
import com.codename1.l.d.c;
import com.codename1.l.f.e;
import com.selvevia.car.CarRegistrationFlow;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.Reservation;

import java.util.Hashtable;
import java.util.Vector;

public class ParkingAssetPanelBuilder {

	/**
	 * The change button is cached on its container under "assetSelectTitleOutletChangeButton", so
	 * repeated builds reuse one component instead of adding another.
	 */
	public static v getAssetSelectTitle(r startCarForm, MobileApp mobileApp, ParkingController app) {
		k panel = mobileApp.findFormContainer("outletTypeChangeButtonContainer", startCarForm);
		v outletTypeChangeButton = (v) panel.e("assetSelectTitleOutletChangeButton");
		if (outletTypeChangeButton == null) {
			outletTypeChangeButton = new v();

			outletTypeChangeButton.a_("startChargingTitleValue");
			panel.p(outletTypeChangeButton);

			panel.b("assetSelectTitleOutletChangeButton", (Object) outletTypeChangeButton);
		}
		return outletTypeChangeButton;

	}

	public static void buildAssetPanel(final ParkingController app, final MobileApp mobileApp, final r startCarForm, String prevForm, Vector assets) {
		startCarForm.b("prevForm", prevForm);

		final k panel = mobileApp.findFormContainer("assetPanel", startCarForm);
		panel.I();

		// A non-numeric suffix length property throws NumberFormatException before anything is
		// built.
		int stationNoLength = Integer.parseInt(MobileApp.getProperty("X-Parking-Station-Suffix-Length"));

		String[] oponent1 = getStationSuffixes("Station-Suffixes-List");

		String[] ocpp201Opponent1 = getStationSuffixes("Station-Suffixes-Extend-List");
		String[] ocpp201Opponent2 = getStationSuffixes("Station-Suffixes-Extra-Extend-List");

		Vector chargerAssets = new Vector();
		Vector chargerAssetsEx = new Vector();
		Vector chargerAssetsExX = new Vector();

		final Hashtable allAssets = new Hashtable();
		final Hashtable allAssetsEx = new Hashtable();
		final Hashtable allAssetsExX = new Hashtable();

		for (int i = 0; i < assets.size(); i++) {
			Reservation asset = (Reservation) assets.elementAt(i);
			String assetCode = asset.code;

			if (assetCode == null) {
				continue;
			}

			// Takes the last stationNoLength characters and strips leading zeros, keeping at least
			// one character. With length 3, "AB007" gives "7" and "AB000" gives "0". A code
			// shorter than stationNoLength makes substring throw.
			String assetSuffix = assetCode.substring(assetCode.length() - stationNoLength);
			while (assetSuffix.length() > 1 && assetSuffix.charAt(0) == '0') {
				assetSuffix = assetSuffix.substring(1);
			}

			NamedItem ni = new NamedItem(assetSuffix, asset);
			// The first matching list wins, so a suffix present in several lists lands only in the
			// earliest group. Unmatched codes are logged and dropped.
			if (containsSuffix(oponent1, assetSuffix)) {
				chargerAssets.addElement(ni);
				// Each Hashtable serves as a set of suffixes that already have a reservation in
				// that group.
				allAssets.put(assetSuffix, assetSuffix);
			} else if (containsSuffix(ocpp201Opponent1, assetSuffix)) {
				chargerAssetsEx.addElement(ni);
				allAssetsEx.put(assetSuffix, assetSuffix);
			} else if (containsSuffix(ocpp201Opponent2, assetSuffix)) {
				chargerAssetsExX.addElement(ni);
				allAssetsExX.put(assetSuffix, assetSuffix);
			} else {
				System.out.println("WARGING: ignore " + assetCode + ", because it has unsupported suffix");
			}
		}

		// The base group is always padded. The first extended group is padded when either extended
		// group has assets, the second only when it has its own. Padding entries are plain
		// Strings, not NamedItems.
		addMissingSuffixes(oponent1, allAssets, chargerAssets, app);
		if (!chargerAssetsEx.isEmpty() || !chargerAssetsExX.isEmpty()) {
			addMissingSuffixes(ocpp201Opponent1, allAssetsEx, chargerAssetsEx, app);
		}
		if (!chargerAssetsExX.isEmpty()) {
			addMissingSuffixes(ocpp201Opponent2, allAssetsExX, chargerAssetsExX, app);
		}

		app.runOnFormThread(new Runnable() {

			@Override
			public void run() {
				ai assetSelectTitle = mobileApp.findFormLabel("assetSelectTitle2", startCarForm);
				v chargerSelectTitle = mobileApp.findLabel("chargerSelectOrOutletTitleText", startCarForm);

				v assetSelectTitleOutletChangeButton = getAssetSelectTitle(startCarForm, mobileApp, app);

				String registrationType = app.getRegistrationType();
				boolean isWebRegistration = RegistrationFormHelper.isWebRegistrationMode(registrationType);

				boolean buttonSizeBigger = true;

				boolean extraInfo = true;
				boolean assetInfo = true;
				boolean assetChangeButton = true;

				boolean isSpecialRegistration = false;
				// A special registration is web mode with a car summary name. If
				// showSpecialInstructions returns true, extra info, the asset title and the change
				// button are all hidden. Otherwise they are shown, with the large-station hint
				// used when the first extended group has assets.
				if (isWebRegistration) {
					String carName = CarRegistrationFlow.getCarSummaryName(app);
					if (carName != null) {
						isSpecialRegistration = true;
						if (CarRegistrationFlow.showSpecialInstructions(startCarForm, carName, app, mobileApp)) {
							extraInfo = false;
							assetInfo = false;
							assetChangeButton = false;

						} else {
							app.showComponent(assetSelectTitleOutletChangeButton);
							extraInfo = CarRegistrationFlow.showExtraInfo(startCarForm, carName, app, mobileApp);

							chargerSelectTitle.b(app.resolve("assetSelectTitleLeft"));
							if (assetSelectTitle != null) {
								boolean addLamp = chargerAssetsEx.isEmpty();

								assetSelectTitle.b(app.resolve(addLamp ? "selectAssetHint" : "selectAssetHintLargeStation"));

								app.showComponent(assetSelectTitle);
								assetInfo = true;
								assetChangeButton = true;
							}

						}
					} else {
						CarRegistrationFlow.hideSpecialInstructions(startCarForm, app, mobileApp);
					}
				}

				// In the regular flow, extra info and the asset title are forced hidden and the
				// generic charger title is used.
				if (!isSpecialRegistration) {

					chargerSelectTitle.b(app.resolve("selectChargerTitle"));
					app.hideComponent(assetSelectTitle);

					String assetSelectTitle1value = app.resolve("assetSelectTitle");
					ai assetSelectTitle1 = mobileApp.findFormLabel("assetSelectTitle1", startCarForm);
					if (assetSelectTitle1 != null) {
						assetSelectTitle1.b(assetSelectTitle1value);
					}
					app.hideComponent(assetSelectTitleOutletChangeButton);
					assetInfo = false;
					extraInfo = false;
				}

				app.setComponentVisible(extraInfo, mobileApp.findFormLabel("startCarExtraInfoText", startCarForm));
				app.setComponentVisible(assetInfo, assetSelectTitle);

				k outletTypeChangeButtonContainer = mobileApp.findFormContainer("outletTypeChangeButtonContainer", startCarForm);
				if (assetChangeButton) {
					outletTypeChangeButtonContainer.a_("outletTypeChangeButtonContainer");
				}

				app.setComponentVisible(assetChangeButton, outletTypeChangeButtonContainer);

				// collectNamedItems drops the padding Strings, so only real reservations become
				// buttons. Groups are appended in base, extended, extra-extended order, each in
				// the order left by sortVector.
				Vector stationTypeAssets = new Vector();
				collectNamedItems(chargerAssets, stationTypeAssets);
				if (!chargerAssetsEx.isEmpty()) {
					collectNamedItems(chargerAssetsEx, stationTypeAssets);
				}
				if (!chargerAssetsExX.isEmpty()) {
					collectNamedItems(chargerAssetsExX, stationTypeAssets);
				}

				// More than 4 items switches to smaller buttons. More than 3 splits the list,
				// giving the first group ceil(n/2). For example, 5 items split 3 + 2 with small
				// buttons, 4 items split 2 + 2 with big buttons, and 3 items stay in one group.
				if (stationTypeAssets.size() > 4) {
					buttonSizeBigger = false;
				}
				
				if (stationTypeAssets.size() > 3) {
					// split it into two and add two button groups
					int splitPoint = (int) Math.ceil(stationTypeAssets.size() / 2d);
					Vector oneSideButtons = new Vector();
					for (int i = 0; i < splitPoint; i++) {
						oneSideButtons.addElement(stationTypeAssets.elementAt(i));
					}
					panel.n(buildButtonGroup(oneSideButtons, buttonSizeBigger));

					Vector twoSideButtons = new Vector();
					for (int i = splitPoint; i < stationTypeAssets.size(); i++) {
						twoSideButtons.addElement(stationTypeAssets.elementAt(i));
					}
					panel.n(buildButtonGroup(twoSideButtons, buttonSizeBigger));
				} else {
					panel.n(buildButtonGroup(stationTypeAssets, buttonSizeBigger));
				}

				v parkingButtonsLabel = mobileApp.findLabel("assetButtonsLabel", startCarForm);
				if (parkingButtonsLabel != null) {
					styleButtonParts(parkingButtonsLabel, 0);
				}
			}

			// Sets entries 3 and 1 to value on each of the four objects returned by aL, aO, aM and
			// aP; the caller passes 0.
			private void styleButtonParts(j button, int value) {
				e[] parts = new e[] { button.aL(), button.aO(), button.aM(), button.aP() };
				for (int i = 0; i < parts.length; i++) {
					parts[i].b(3, value);
					parts[i].b(1, value);
				}
			}

			private void collectNamedItems(Vector source, Vector target) {
				for (int i = 0; i < source.size(); i++) {
					Object obj = source.elementAt(i);
					if (obj instanceof NamedItem) {
						target.addElement(obj);
					}
				}
			}

			// Each AssetButton stores its Reservation under "asset", and the listener reads it
			// back at press time to start the verify task.
			private k buildButtonGroup(Vector oneSideButtons, boolean buttonSizeBigger) {
				k buttonGroup = new k(new c(4));
				for (int i = 0; i < oneSideButtons.size(); i++) {
					NamedItem ni = (NamedItem) oneSideButtons.elementAt(i);
					String btnName = ni.name;

					final ac btn = new AssetButton(mobileApp, btnName, buttonSizeBigger);
					btn.b("asset", ni.item);
					btn.a(new com.codename1.l.b.b_2() {

						@Override
						public void a(com.codename1.l.b.a_2 event) {
							Reservation asset = (Reservation) btn.e("asset");
							app.runTask(ParkingLocator.createAssetVerifyListener(app, startCarForm, asset));
						}
					});

					btn.d("assets");
					buttonGroup.p(btn);
				}
				return buttonGroup;
			}

		});
	}

	/**
	 * Reads "X-Parking-" plus the given name, so "Station-Suffixes-List" is read from
	 * "X-Parking-Station-Suffixes-List", and splits it on commas.
	 */
	private static String[] getStationSuffixes(String stationSuffixList) {
		String[] oponent1;
		String suffixList = MobileApp.getProperty("X-Parking-" + stationSuffixList);
		oponent1 = StringUtil.splitTokens(suffixList, ",");
		return oponent1;
	}

	/**
	 * Exact string match, so a listed "07" never matches a suffix that was stripped to "7".
	 */
	private static boolean containsSuffix(String[] oponent1, String assetSuffix) {
		for (int i = 0; i < oponent1.length; i++) {
			if (assetSuffix.equals(oponent1[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds each listed suffix with no reservation as a bare String, then sorts the whole vector
	 * with sortVector in "Object" mode.
	 */
	private static void addMissingSuffixes(String[] oponent1, Hashtable allAssets, Vector chargerList, ParkingController app) {
		for (int i = 0; i < oponent1.length; i++) {
			String suffix = oponent1[i];
			if (allAssets.get(suffix) == null) {
				chargerList.addElement(suffix);
			}
		}
		app.sortVector(chargerList, "Object");
	}

}
