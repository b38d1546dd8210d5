/*
 * Keeps amount options for payment configurations, storing each PaymentResponse under its
 * sourceId. addOptionsOf passes a config's amounts, or AmountEntry fallbacks, to a(). The
 * constructor stores the given config and tries selectOption with the key resolved for
 * "hintComboSelect". Only when nothing is stored under that key are the given config's amounts
 * passed on directly.
 */
package com.app.payment;

import com.b.permit.response.AmountEntry;
import com.b.permit.response.PaymentResponse;
import com.parking.app.ParkingController;
import com.codename1.l.e.d;

import java.util.Hashtable;

public class HintComboModel extends d {

	private Hashtable optionsByKey = new Hashtable();
	
	public HintComboModel(ParkingController sessionContext, PaymentResponse entryCfg) {
		super();
		optionsByKey.put(entryCfg.sourceId, entryCfg);
		if (!selectOption(sessionContext.resolve("hintComboSelect"))) {
			addOptionsOf(entryCfg);
		}
	}

	public void addOption(PaymentResponse cfg) {
		optionsByKey.put(cfg.sourceId, cfg);
		Object sel = a(b());
		
		// the first entry is kept, all other options are replaced
		final int keep = 1;
		while (a() > keep) {
			b(keep);
		}
		addOptionsOf(cfg);
		
		int target = 0;
		if (sel instanceof AmountEntry) {
			AmountEntry selObj = (AmountEntry) sel;
			for (int i = keep; i < a(); i++) {
				AmountEntry o = (AmountEntry) a(i);
				// Later matches overwrite earlier ones, so the last option with an equal value
				// wins. Target stays 0 when nothing matches or when the object read before the
				// rebuild is not an AmountEntry.
				if (o.getValue().equals(selObj.getValue())) {
					target = i;
				}
			}
		}
		c(target);
	}
		
	public boolean selectOption(String key) {
		PaymentResponse cfg = (PaymentResponse) optionsByKey.get(key);
		if (cfg != null) {
			addOption(cfg);
			return true;
		} else {
			return false;
		}
	}
	

	private void addOptionsOf(PaymentResponse cfg) {
		for (int i = 0; i < cfg.amounts.amounts.size(); i++) {
			Object o = cfg.amounts.amounts.elementAt(i);
			a(o);
		}
		// This is the fallback for a config with no amounts: minAmount, then defaultAmount, each
		// only if non-blank. The default is skipped when it equals the minimum, so "5" and "5"
		// give one option.
		if (cfg.amounts.amounts.size() == 0) {
			if (cfg.minAmount != null && cfg.minAmount.trim().length() > 0) {
				a(new AmountEntry(cfg.minAmountText, cfg.minAmount));
			}
			if (cfg.defaultAmount != null && cfg.defaultAmount.trim().length() > 0 && !cfg.defaultAmount.equals(cfg.minAmount)) {
				a(new AmountEntry(cfg.defaultAmountText, cfg.defaultAmount));
			}
		}
	}

	
}
