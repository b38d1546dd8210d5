/*
 * Fetches a report from a service URL that the account_web_access call provides and wraps the
 * parsed rows in a RowIndexMap. The type picks the report name, and the period id picks either a
 * server-side date range code or an explicit start and stop date worked out by native date
 * helpers.
 */
package com.parking.app;

import com.b.permit.response.PendingServiceResponse;
import com.b.a.c.rows.RowIndexMap;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.items.ItemSet;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;

import java.util.Date;
import java.util.Hashtable;

public class ReportLoader {
	
	/**
	 * Any type other than 2, 4 or 5 falls back to the summary report.
	 */
	public static RowIndexMap buildReport(ParkingController controller, int type, int periodId) throws Exception{
		String rType= null;
		switch(type){
		case 2:
			rType = "parking";
			break;
		case 5:
			rType = "invoices";
			break;
		case 4:
			rType = "support";
			break;
		default:
			rType = "summary";
			break;
		}
		
		
		// The history web-access call must run first, since its pendingServiceURL is the base of
		// the report request.
		Hashtable params = controller.getParams();
		params.put("data", "history");	
		PendingServiceResponse wsResp = (PendingServiceResponse)controller.requestOperationDefault("account_web_access", params);

		
		
		String periodAdd = "";
		// Zero and positive ids go to the server unchanged as dateType.
		if(periodId >= 0){
			periodAdd = "dateType=" + periodId;
		}else{
			// a negative period is an offset in days, except -8 which selects the previous year
			try {
				String start = null;
				String last = null;
				// Despite the name, this is a millisecond stamp, pulled back by getValetDelay()
				// seconds.
				long nowSeconds = System.currentTimeMillis() - controller.getValetDelay()*1000L;
				Task date_fmt = controller.getDateFormat();
				
				if(periodId == -8){
					Task t = ConnectionManager.openConnection("now-util:getLastYearStart?stamp=" + nowSeconds);
					Long longVal = (Long)t.run2(StringUtil.cacheGet("appClassInstance"));
					Date date = new Date(longVal.longValue());
					start = (String)date_fmt.run2(date);
					
					t = ConnectionManager.openConnection("now-util:getLastYearEnd?stamp=" + nowSeconds);
					longVal = (Long)t.run2(StringUtil.cacheGet("appClassInstance"));
					date = new Date(longVal.longValue());
					last = (String)date_fmt.run2(date);
				}else{
					// Start is the stamp moved by periodId days and stop is one day ahead, e.g. -7
					// gives a week ending tomorrow.
					Task t = ConnectionManager.openConnection("now-util:getAddDaysToStamp?stamp=" + nowSeconds + "&add=" + (periodId));
					Long longVal = (Long)t.run2(StringUtil.cacheGet("appClassInstance"));
					Date date = new Date(longVal.longValue());
					start = (String)date_fmt.run2(date);

					t = ConnectionManager.openConnection("now-util:getAddDaysToStamp?stamp=" + nowSeconds + "&add=1");	
					longVal = (Long)t.run2(StringUtil.cacheGet("appClassInstance"));
					date = new Date(longVal.longValue());
					last = (String)date_fmt.run2(date);
				}
				periodAdd = "start=" + start + "&stop=" + last + "&dateType=0";
			} catch (Exception e1) {
				ParkingController.logError("now-util:getAddDaysToStamp error: ", e1);
				// On any failure the period part is dropped, so the report is fetched with no
				// period filter.
				periodAdd = "";
			}
		}
		
		
		// With an empty period part the URL simply ends in "&".
		ItemSet items = (ItemSet)controller.fetchParsedJson(wsResp.pendingServiceURL + "&report=" + rType + "&fmt=ajax&" + periodAdd);
		
		
		return new RowIndexMap(items);
	}

}
