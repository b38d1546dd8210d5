/*
 * Reads car model, model type, country and autocharge settings out of one nested Map. Most lookups
 * return null, 0 or false when a key is missing or holds a value of another type. "modelTypes"
 * maps a type name to a property map, "models" is a list of per-model maps addressed by index, and
 * "countries" is an ArrayList of maps with id, code and name. Model index 10001 stands for the
 * "don't want to select car" choice, and getModelType, getModelId, findModelIndex and the name
 * methods map it to fixed strings. buildModelChoices and buildCountryList turn these lists into
 * selection data.
 */
package com.parking.app.payment.cars;

import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.b.a.car.registration.CarOption;
import com.b.a.ticket.PagedItems;
import com.codename1.l.e.d;

import ee.brivono.framework.mobile.net.SelectionItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CarModelCatalog {
	private Map data;
	
	public static boolean isHybrid(String modelType) {
		return "HYBRID".equals(modelType);
	}
	
	/**
	 * The given map itself is kept, so later changes to it are seen by every lookup.
	 */
	public CarModelCatalog(Map map) {
		data = map;
	}
	
	/**
	 * Returns null when modelType is null, when "modelTypes" is missing or not a Map, or when the
	 * entry for the type is not a Map.
	 */
	private Map findModelTypeMap(String modelType) {
		Object type = null;
		Object v = data.get("modelTypes");
		if(modelType != null && v != null && v instanceof Map) {
			type = ((Map)v).get(modelType);
			if( type instanceof Map ) {
				return (Map)type;
			}
		}
		return null;
	}
	
	public String getModelString(String modelType, String paramName) {
		Map typeProperties = findModelTypeMap(modelType);
		if(typeProperties != null) {
			Object v = typeProperties.get(paramName);
			if( v instanceof String ) {
				return (String) v;
			}
		}
		return null;
	}
	
	public int getModelInt(String modelType, String paramName) {
		int modelInt = 0;
		Map typeProperties = findModelTypeMap(modelType);
		if(typeProperties != null) {
			modelInt = readInt(typeProperties, paramName);
		}
		return modelInt;
	}

	/**
	 * Accepts only Double values, which are truncated, and Integer values. For example, 2.7 gives
	 * 2, while a String "1", a missing key or a null paramName give 0.
	 */
	private static int readInt(Map typeProperties, String paramName) {
		int modelInt=0;
		if(typeProperties != null && paramName != null) {
			Object v = typeProperties.get(paramName);
			if( v != null && v instanceof Double) {
				modelInt = ((Double)v).intValue();
			} else if( v != null && v instanceof Integer) {
				modelInt = ((Integer)v).intValue();
			}
		}
		return modelInt;
	}
	
	public String getModelText(String modelType, String paramName) {
		Map typeProperties = findModelTypeMap(modelType);
		if(typeProperties != null) {
			Object v = typeProperties.get(paramName);
			if( v != null && v instanceof String) {
				return (String)v;
			}
		}
		return null;
	}
	
	/**
	 * The "info" entry must be a List. An index outside its range, or an element that is not a
	 * String, gives null.
	 */
	public String getModelInfo(String modelType, int infoIndex) {
		Map typeProperties = findModelTypeMap(modelType);
		if(typeProperties != null) {
			Object info = typeProperties.get("info");
			if( info != null && info instanceof List ) {
				List infoList = (List)info;
				if( infoIndex >= 0 && infoIndex < infoList.size()) {
					Object line = infoList.get(infoIndex);
					if(line instanceof String) {
						String txt = (String)line;
						return txt;
					}
				}
			}
		}
		return null;
	}
	
	public String getAutochargeInfo(String modelType) {
		return getModelString(modelType, "infoAutocharge");
	}
	
	/**
	 * Reads a String field from the model map at the given position in "models". An index out of
	 * range, a missing list or a non-String field gives null.
	 */
	private String getModelField(int modelIndex, String fieldname) {
		Object v = data.get("models");
		if(v != null && v instanceof List) {
			List l = (List)v;
			if( modelIndex >= 0 && modelIndex < l.size() ) {
				Map map = (Map)l.get(modelIndex);
				if( map != null && map instanceof Map) {
					Object t = map.get(fieldname);
					if(t instanceof String) {
						return (String)t;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Both checks compare against exactly 1. For example, an outlet flag of 1 with a car flag of 0
	 * allows autocharge, whereas an outlet that is missing or flagged 0 refuses it before the car
	 * category is looked at.
	 */
	public boolean isAutochargeAllowed(String outlet, String carCategory) {
		int yesSupportingAutocharge = 0;
		Object o = data.get("autoChargeSupportingOutlets");
		if(o != null && o instanceof Map) {
			Map outletSupportingAutocharge = (Map)o;
			yesSupportingAutocharge = readInt(outletSupportingAutocharge, outlet);
		}
		if( yesSupportingAutocharge != 1) {
			return false;
		}
		int noSupportingAutocharge = 0;
		o = data.get("carIdsNotSupportingAutocharge");
		if(o != null && o instanceof Map) {
			Map carIdsNotSupportingAutocharge = (Map)o;
			noSupportingAutocharge = readInt(carIdsNotSupportingAutocharge, carCategory);
		}
		return noSupportingAutocharge != 1;
	}
	
	public String getSupportLink(int modelIndex) {
		return getModelField(modelIndex, "supportLink");
	}
	
	public String getOutlet(String modelType) {
		return getModelString(modelType, "outlet");
	}
	
	/**
	 * The sentinel index 10001 never reads "models", so it works even when the list has fewer
	 * entries.
	 */
	public String getModelType(int modelIndex) {
		if( modelIndex == 10001) {
			return "DONT_WANT_TO_SELECT_CAR";
		} else {
			return getModelField(modelIndex, "type");
		}
	}
	
	public String getModelId(int modelIndex) {
		if( modelIndex == 10001) {
			return "DontWantToSelectCar";
		} else {
			return getModelField(modelIndex, "id");
		}
	}

	/**
	 * The scan walks indexes from 0 and stops at the first model without a String id, so models
	 * after such a gap are never matched. -1 means no match.
	 */
	public int findModelIndex(String type) {
		if("DontWantToSelectCar".equals(type)) 
			return 10001;
		int ix = 0;
		while(true) {
			String modelId = getModelId(ix);
			if( modelId == null) {
				break;
			}
			if(modelId.equals(type)) {
				return ix;
			}
			ix++;
		}
		return -1;
	}
	
	public String getModelName(ParkingController controller, int modelIndex) {
		return getLocalizedModelName(controller, modelIndex, null);
	}
	
	/**
	 * parameters are used only for the 10001 sentinel text; real models return their "name" field.
	 */
	public String getLocalizedModelName(ParkingController controller, int modelIndex, Hashtable parameters) {
		if( modelIndex == 10001) {
			String localizedText = controller.requestString("dontWantSelectCarOption", parameters);
			return localizedText;
		} else {
			return getModelField(modelIndex, "name");
		}
	}
	
	/**
	 * Falls back to the full name when no shortName is set.
	 */
	public String getModelShortName(ParkingController controller, int modelIndex) {
		String shortname = getModelField(modelIndex, "shortName");
		if(shortname != null) {
			return shortname;
		}
		return getModelName(controller, modelIndex);
	}
	
	/**
	 * Falls back to the localized default title when the type has no "title".
	 */
	public String getModelTitle(ParkingController controller, String modelType) {
		String modelTitle = getModelString(modelType, "title");
		if(modelTitle == null) {
			String defaultTitleLocalized = controller.resolve("defaultSupportedCarTypeTitle");
			return defaultTitleLocalized;
		}
		return modelTitle;
	}
	
	public boolean isCancelsRegistration(String type) {
		return 1 == getModelInt(type, "yesCancelsRegistration");
	}

	public String getModelDescription(String modelType) {
		return getModelString(modelType, "text");
	}

	public String getTinyText(String modelType) {
		return getModelString(modelType, "tinyText");
	}

    public boolean isCustomMakeAndModelAllowed(String modelType){
        return 1 == getModelInt(modelType, "enterCustomMakeAndModel");
    }

    public String getFooter(String modelType) {
		return getModelString(modelType, "footer");
	}

	public String getFooterLink(String modelType) {
		return getModelString(modelType, "footerLink");
	}
	
	public String getCodeById(String id) {
		return findFieldByKey("id", id, "code");
	}
	
	/**
	 * Returns the requested field of the first country whose key field equals value. A match whose
	 * return field is not a String is skipped, and the search continues.
	 */
	private String findFieldByKey(String fieldNameToBeFound, String value, String fieldNameToBeReturned) {
		ArrayList countries = getCountries();
		if(countries != null) {
			for(int i=0; i<countries.size(); i++) {
				Object v = countries.get(i);
				if(v != null && v instanceof Map) {
					Map m = (Map)v;
					v = m.get(fieldNameToBeFound);
					if(v != null && v instanceof String && ((String)v).equals(value)) {
						v = m.get(fieldNameToBeReturned);
						if(v != null && v instanceof String) {
							String code = (String)v;
							return code;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Each country with String id, code and name becomes a CarOption labelled "code - name"; for
	 * example, code "AB" and name "Abc" give "AB - Abc". On an id match, vector.c is called with
	 * the index of the option just added.
	 */
	public d buildCountryList(String countryId,
			ParkingController controller) {
		if(countryId != null) {
			// countryId is upper-cased but ids are compared as stored, so only upper-case ids can
			// match it.
			countryId = countryId.toUpperCase();
		}
		d vector = new d<>();
		ArrayList countries = getCountries();
		if(countries != null) {
			boolean found=false;
			for(int i=0; i<countries.size(); i++) {
				Object v = countries.get(i);
				if(v != null && v instanceof Map) {
					Map m = (Map)v;
					String id = readString(m, "id");
					String code = readString(m, "code");
					String name = readString(m, "name");
					if(id != null && code != null && name != null) {
						vector.a(new CarOption(code, code+" - " + name, id));
						if( countryId != null && countryId.equals(id) ) {
							vector.c(vector.a()-1);
							found = true;
						}
					}
				}
			}
			// Without an id match, the default country from ParkingConfig, upper-cased, is
			// compared with each option's getCountryName. vector.c is called for every match in
			// order.
			if(!found) {
				String currencyCountryName = ParkingConfig.getDefaultCountry(controller);
				if(currencyCountryName != null) {
					currencyCountryName = currencyCountryName.toUpperCase();
					for(int i=0; i<vector.a(); i++) {
						CarOption tempOption = (CarOption) vector.a(i);
						if(currencyCountryName.equals(tempOption.getCountryName())) {
							vector.c(i);
						}
					}
				}
			}
		}
		return vector;
	}

	private static String readString(Map m, String fieldName) {
		Object v = m.get(fieldName);
		if(v != null && v instanceof String) {
			return (String)v;
		}
		return null;
	}
	
	private static Map getMapAt(ArrayList countries, int ix) {
		Object c = countries.get(ix);
		if(c != null && c instanceof Map) {
			Map m = (Map)c;
			return m;
		}
		return null;
	}
	
	public String getFirstCountryId() {
		ArrayList countries = getCountries();
		if(countries != null) {
			if( countries.size()>0) {
				Map m = getMapAt(countries, 0);
				if(m != null) {
					return readString(m, "id");
				}
			}
		}
		return null;
	}

	/**
	 * The entry must be an ArrayList specifically; any other List type is treated as absent.
	 */
	private ArrayList getCountries() {
		Object v = data.get("countries");
		if(v != null && v instanceof ArrayList) {
			ArrayList countries = (ArrayList)v;
			return countries;
		}
		return null;
	}
	
	/**
	 * Adds one SelectionItem per model, in index order, until the first index with a missing name,
	 * id or type. It then may put a 10001 sentinel option first and returns the items with a
	 * preselection.
	 */
	public PagedItems buildModelChoices(ParkingController controller, String id, boolean specifyDontWantToSelectCarOption, boolean allowModelSkipping) {
		Vector v = new Vector();
		boolean all = true;
		int preSelection = -1;
		for(int ix=0; all; ix++) {
			String modelName = getModelName(controller, ix);
			if(modelName == null) {
				all = false;
			} else {
				String modelId = getModelId(ix);
				if(modelId == null) {
					all = false;
				} else {
					String modelType = getModelType(ix);
					if(modelType == null) {
						all = false;
					} else {
						SelectionItem si = new SelectionItem(modelName, ix);
						v.addElement(si);
						if(id != null && id.equals(modelId)) {
							preSelection = ix;
						}
					}
				}
			}
		}
		
		// The "don't want to select car" text takes precedence over the skip option. It is
		// preselected for the id "DontWantToSelectCar", while the skip option is preselected for
		// an empty id.
		if(specifyDontWantToSelectCarOption) {
			String modelName = getModelName(controller, 10001);
			SelectionItem si = new SelectionItem(modelName, 10001);
			v.insertElementAt(si, 0);
			if(id != null && "DontWantToSelectCar".equals(id)) {
				preSelection = 10001;
			}
		} else if(allowModelSkipping) {
			SelectionItem si = new SelectionItem(controller.resolve("doNotSpecifyVehicleModel"), 10001);
			v.insertElementAt(si, 0);
			if(id != null && id.length() == 0) {
				preSelection = 10001;
			}

		}
		
		
		// preSelection holds a model index or 10001, not a position in v. Model 2 sits at position
		// 3 once an option is inserted first, but preSelection is still 2.
		return new PagedItems(v, preSelection);
	}
}
