/*
 * Builds the rows of a history list from ItemValue records, choosing fields and labels by an
 * integer type of 1, 2, 4 or 5. buildHistoryRow works out the list title, subtitle, detail and
 * footer only once per item, because it caches the resulting RowData in the ItemValue's value. The
 * RowData it returns looks the item up again in the RowIndexMap on every bind, header, info or
 * row-type request, so those calls read the item as it currently stands. All visible labels come
 * from controller.resolve keys, and the private formatters are shared by the list fields and the
 * bound receipt view.
 */
package com.b.a.c.rows;

import com.parking.app.ParkingController;
import com.app.payment.ReceiptPanel;
import com.codename1.l.ai;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.r;
import com.codename1.l.v;

import ee.brivono.framework.mobile.DurationFormatter;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.items.FixedItemList;
import ee.brivono.framework.mobile.items.ItemValue;

public class HistoryRowFactory {
	
	/**
	 * Builds up to four "label: value" lines, each ending in a newline, and adds a line only when
	 * its field is present; the period line needs both start and stop. With only invoiceTimeText
	 * set to "X", the result is the resolved invoiceTimeLabel followed by ": X\n". With no fields
	 * set, the result is the empty string, not null.
	 */
	public static String invoiceSummary(ItemValue iv, ParkingController controller) {
		StringBuffer sb = new StringBuffer();
		String issued = iv.convert("invoiceTimeText");
		if(issued != null) {
			sb.append(controller.resolve("history.invoiceTimeLabel") + ": " + issued + "\n");
		}
		String reference = iv.convert("invoiceReference");
		if(reference != null) {
			sb.append(controller.resolve("history.invoiceReferenceLabel") + ": " + reference + "\n");
		}
		String start = iv.convert("periodStartText");
		String stop = iv.convert("periodStopText");
		if(start != null && stop != null) {
			sb.append(controller.resolve("history.invoicePeriodLabel") + ": " + start + " - " + stop + "\n");
		}
		String dueDate = iv.convert("dueTimeText");
		if(dueDate != null) {
			sb.append(controller.resolve("history.invoiceDueDate") + ": " + dueDate + "\n");
		}
		return sb.toString();
	}

	/**
	 * Type-4 info text used by getInfoText; the list footer calls formatRequestData directly, so
	 * both show the same text.
	 */
	private static String formatRequestText(ItemValue rowItemValue, ParkingController controller) {
		return formatRequestData(rowItemValue, controller);
	}

	/**
	 * Type-1 info text used by getInfoText; the list footer calls formatRowInfo directly, so both
	 * show the same text.
	 */
	private static String formatInfoText(ItemValue rowItemValue, ParkingController controller) {
		return formatRowInfo(rowItemValue, controller);
	}

	/**
	 * When the item already holds a RowData, it is returned unchanged, so the title, subtitle,
	 * detail and footer below are set only on the first call for that item. Later changes to the
	 * item are not applied to those fields, although bind and the getters read the item again.
	 */
	public static RowData buildHistoryRow(final int type, final RowIndexMap indexList, final int rowIndex, final ParkingController controller) {
		final ItemValue rowItemValue = indexList.resolveRow(rowIndex);
		RowData row = (RowData) rowItemValue.getValue();
		if(row != null) {
			return row;
		}
		
		row = new RowData() {

			// Fills the view under root for the current item in a fixed order: header, info text,
			// the badge fields chosen by type, and finally cost info through
			// controller.updateCostInfo.
			@Override
			public void bind(MobileApp mobileApp, r root, FixedItemList nestedList) {
					String header = getHeaderTitle();
					ReceiptPanel badge = (ReceiptPanel)root.e("badge");
					// The badge is created only when the lookup for "badge" returns null. It is
					// then placed in "buttons2" together with "badgePlaceholder" and handed to
					// root under the same "badge" key, so later binds on the same root reuse it.
					if(badge == null) {
						badge = controller.createFormAdapter(false);
						j w = mobileApp.findComponent("badgePlaceholder", (k)root);
						k receiptBadgeAndHeaderContainer = mobileApp.findContainer("buttons2", root);
						receiptBadgeAndHeaderContainer.b(w, badge, null);
						root.b("badge", (Object) badge);
					}
					k header1Container = mobileApp.findContainer("receiptHeaderContainer", root);
					// A header that is null or blank hides the header container. getHeaderTitle
					// returns null for type-1 rows of an unknown rowType and "" for unknown types,
					// so both cases end up here.
					if(header != null && header.trim().length() > 0) {
						v nam = mobileApp.findTable("receiptTitelLabel", root);
						if(nam != null) {
							nam.b(header);
						}
						controller.showComponent(header1Container);
					} else {
						controller.hideComponent(header1Container);
					}

					ai list = mobileApp.findList("infoText", root);
					if(list != null) {
						list.b(getInfoText());
					}
				ItemValue rowItemValue = indexList.resolveRow(rowIndex);
				String cost = null;
				String amount = null;
				String stopText = null;
				String startLabel = null;
				String stopLabel = null;
				String durationLabel = null;
				String scaName = null;
				String convenienceFee = null;
				String startText = null;
				String costLabel = null;
				String requestData = null;
				// Later fields take precedence over earlier ones: amountText replaces
				// paymentAmountText, and paymentTimeText replaces timeText. For a "sessionRow",
				// the block below then replaces the amount, time and label with the session's
				// total charge and stop time.
				if(type == 1) {
					amount = rowItemValue.convert("paymentAmountText");
					if(amount != null) {
						costLabel = controller.resolve("history.paymentAmountLabel");
					}
					String amountText = rowItemValue.convert("amountText");
					if(amountText != null) {
						amount = amountText;
						costLabel = controller.resolve("history.paymentAmountLabel");
					}
					String timeText = rowItemValue.convert("timeText");
					if(timeText != null) {
						startText = timeText;
						startLabel = controller.resolve("history.timeLabel");
					}
					String paymentTimeText = rowItemValue.convert("paymentTimeText");
					if(paymentTimeText != null) {
						startText = paymentTimeText;
						startLabel = controller.resolve("history.timeLabel");
					}
					String rowType = rowItemValue.convert("rowType");
					if("sessionRow".equals(rowType)) {
						costLabel = controller.resolve("receiptCost");
						amount = rowItemValue.convert("totalChargeText");
						scaName = rowItemValue.convert("parkingFeeText");
						convenienceFee = rowItemValue.convert("convenienceFeeText");
						startLabel = controller.resolve("receiptStop");
						startText = rowItemValue.convert("stopTimeText");
					}
				} else if( type == 2) {
					startText = rowItemValue.convert("startTimeText");
					stopText = rowItemValue.convert("stopTime");
					// A stopTime that is missing or equal to "-1" leaves the stop hidden.
					// Otherwise the formatted stopTimeText is shown in its place.
					if(stopText == null || "-1".equals(stopText)){
						stopText = null;
					} else {
						stopText = rowItemValue.convert("stopTimeText");
					}
					startLabel = controller.resolve("receiptStart");
					stopLabel = controller.resolve("receiptStop");
					cost = rowItemValue.convert("amount");
					amount = rowItemValue.convert("totalChargeText");
					// With no "amount", a present totalChargeText is labelled as the expected
					// total. With an amount, the branch below adds the fee breakdown and the
					// duration.
					if(cost == null || cost.length()==0) {
						if(amount != null) {
							costLabel = controller.resolve("history.itemExpectedTotalCostLabel");
						} else {
							amount = null;
							cost = null;
						}
					} else {
						costLabel = controller.resolve("receiptCost");
						amount =  rowItemValue.convert("totalChargeText");
						scaName = rowItemValue.convert("amountText");
						convenienceFee = rowItemValue.convert("convenienceFeeText");
						durationLabel = rowItemValue.convert("duration");
						// The duration is read as whole minutes. For example, "90" is passed as 90
						// to DurationFormatter.formatDurationFull, while a value such as "1.5" or
						// "abc" fails to parse, gets logged, and leaves the duration hidden.
						if(durationLabel != null && durationLabel.length() > 0) {
							try {
								int minutes = Integer.parseInt(durationLabel);
								durationLabel = DurationFormatter.formatDurationFull(controller, minutes, true, false, true);
							} catch (Exception ex) {
								System.out.println("ignore parse ex: " + ex);
								durationLabel = null;
							}
						} else {
							durationLabel = null;
						}
					}
				} else if(type == 4) {
					String dateTime = rowItemValue.convert("requestTimeText");

					startText = dateTime;
					startLabel = controller.resolve("history.timeLabel");

					String closeTimeText = rowItemValue.convert("closeTime");
					// An empty closeTime means the request is still open. Once it is closed, the
					// %s in the template receives closeTimeText, and an answer line is added only
					// when responseData is non-empty.
					if(closeTimeText == null || closeTimeText.length()==0) {
						requestData = controller.resolve("history.notAnsweredYet");
					} else {
						String responseData = rowItemValue.convert("responseData");
						String closeTime = rowItemValue.convert("closeTimeText");
						if(responseData == null || responseData.length()==0) {
							requestData = StringUtil.replaceAll(controller.resolve("history.completedAt"), "%s", closeTime);
						} else {
							requestData = StringUtil.replaceAll(controller.resolve("history.answeredAt"), "%s", closeTime)
									+ "\n" + controller.resolve("history.answerLabel")+": " + responseData;
						}
					}
				} else if(type == 5) {
					// For invoices, the badge shows the invoice amount, and any outstanding amount
					// goes through requestData into updateCostInfo rather than into the badge.
					String invoiceDateText = rowItemValue.convert("invoiceAmountText");
					if(invoiceDateText != null) {
						costLabel = controller.resolve("history.invoiceAmountLabel");
						amount = invoiceDateText;
					}
					String outstandingAmountText = rowItemValue.convert("outstandingAmountText");
					if(outstandingAmountText != null) {
						requestData = StringUtil.replaceAll(controller.resolve("history.invoiceOutstandingAmountLabel"), "%s", outstandingAmountText);
					}
				}
				// A start or stop is shown only when both its text is non-blank and its label is
				// set. Type 4, for example, never sets stopLabel, so it shows no stop.
				boolean showStart = startText != null && startText.trim().length()>0 && startLabel != null;
				boolean showStop = stopText != null && stopText.trim().length()>0 && stopLabel != null;
				// Because && binds tighter than ||, the duration label appears either for a
				// non-blank durationLabel or when both start and stop are shown, even if
				// durationLabel itself is null.
				boolean showDuration = durationLabel != null && durationLabel.trim().length()>0 
						|| showStart && showStop; 
				// Every hidden part is passed as null. Each shown time text is split with
				// StringUtil.leftPart and rightPart into two separate arguments.
				badge.setReceipt(null, showDuration ? controller.resolve("receiptDuration") : null, durationLabel
						, showStart ? startLabel : null, showStart ? StringUtil.leftPart(startText) : null, showStart ? StringUtil.rightPart(startText) : null
						, showStop ? stopLabel : null, showStop ? StringUtil.leftPart(stopText) : null, showStop ? StringUtil.rightPart(stopText) : null
								, costLabel, amount, scaName, convenienceFee, null, rowItemValue, nestedList);
				// The fee breakdown needs both scaName (the parking fee or amountText) and
				// convenienceFee to be non-blank. If only one of them is set, showFees is false.
				boolean showFees = scaName != null && scaName.trim().length()>0 && convenienceFee != null && convenienceFee.trim().length()>0;
				controller.updateCostInfo(root, showFees, scaName, convenienceFee, requestData);
			}
			
			// Chooses the formatter by type, and any type other than 1, 2, 4 or 5 yields "".
			public String getInfoText() {
				ItemValue rowItemValue = indexList.resolveRow(rowIndex);
				switch (type) {
				case 1:
					return formatInfoText(rowItemValue, controller);
				case 4:
					return formatRequestText(rowItemValue, controller);
				case 2:
					return controller.formatLocation(rowItemValue);
				case 5:
					return invoiceSummary(rowItemValue, controller);
				}
				return "";
			}
			
			// For type 1, the title depends on the rowType: refunds and other payments get
			// separate titles, sessions share the type-2 title, and any other rowType gives null.
			public String getHeaderTitle() {
				switch (type) {
				case 1: {
					ItemValue rowItemValue = indexList.resolveRow(rowIndex);
					String rowType =  rowItemValue.convert("rowType");
					if("paymentRow".equals(rowType)) {
						String paymentType = rowItemValue.convert("paymentType");
						if("refunded".equals(paymentType)) {
							return controller.resolve("history.titleRefund");
						} else {
							return controller.resolve("history.titlePayment");
						}
					} else if("sessionRow".equals(rowType)) {
						return controller.resolve("history.titleSession");
					} else {
						return null;
					}
				}
				case 4:
					return controller.resolve("history.titleSupportRequest");
				case 2:
					return controller.resolve("history.titleSession");
				case 5:
					return controller.resolve("history.titleInvoice");
				}
				return "";
			}

			// Only invoices (type 5) return a value here, namely their invoiceNo; every other type
			// returns null.
			@Override
			public String getRowType() {
				ItemValue rowItemValue = indexList.resolveRow(rowIndex);
				if(type == 5) {
					return rowItemValue.convert("invoiceNo");
				}
				return null;
			}

		};
		// From here the fields shown in the list row are computed. They are set once on the new
		// RowData and then cached.
		String rowType = rowItemValue.convert("rowType");
		String footer=null;
		String title = null;
		String detail = null;
		if(type == 1) {
			footer = formatRowInfo(rowItemValue, controller);
			if("paymentRow".equals(rowType)) {
				title = rowItemValue.convert("paymentTimeText");
				detail = rowItemValue.convert("paymentAmountText");
			} else if("sessionRow".equals(rowType)) {
				title = rowItemValue.convert("startTimeText");
				String tc = rowItemValue.convert("totalCharge");
				boolean marksPositiveValue = false;
				try {
					double tcAsDouble = Double.parseDouble(tc);
					if(tcAsDouble>0) {
						marksPositiveValue = true;
					}
				} catch (Exception e) {
					// missing or non-numeric charge: shown without a sign
				}
				String importantProperty = rowItemValue.convert("totalChargeText");
				String prefix = "";
				// A positive totalCharge gets a "-" in front of totalChargeText. For example,
				// "2.50" displays as "-" plus its text, whereas "0", a negative value or an
				// unparsable value gets no sign.
				if(marksPositiveValue) {
					prefix = "-";
				} 
				detail = prefix + importantProperty;
			} else if("other".equals(rowType)) {
				title = rowItemValue.convert("timeText");
				detail = rowItemValue.convert("amountText");
			}
		} else if( type == 2) {
			title = rowItemValue.convert("startTimeText");
			footer = controller.formatLocation(rowItemValue);
			String tc = rowItemValue.convert("totalChargeText");
			// When the session has no "amount" yet, its totalChargeText is wrapped by
			// controller.wrapInParentheses. This matches bind, which labels that same case as the
			// expected total.
			if(tc != null) {
				String tcWithParentheses = rowItemValue.convert("amount");
				if(tcWithParentheses == null || tcWithParentheses.length()==0) {
					tc = controller.wrapInParentheses(tc);
				}
			}
			detail = tc;
		} else if(type == 4) {
			title = rowItemValue.convert("requestTimeText");
			detail = null;
			footer = formatRequestData(rowItemValue, controller);
		} else if(type == 5) {
			title = rowItemValue.convert("invoiceTimeText");
			footer = rowItemValue.convert("invoiceReference");
			String outstanding = rowItemValue.convert("outstandingAmount");
			// Any outstanding value other than the exact string "0" adds the outstanding-amount
			// text. It follows the reference after ", " or stands alone when there is no
			// reference.
			if(outstanding!= null && !"0".equals(outstanding)) {
				footer = (footer == null ? "" : footer + ", ") + StringUtil.replaceAll(controller.resolve("history.invoiceOutstandingAmountLabel"), "%s", rowItemValue.convert("outstandingAmountText"));
			}
			detail = rowItemValue.convert("invoiceAmountText");
		}
		
		// The title is split at its first space. "x y z" gives the title "x" and the subtitle "y
		// z", "x " gives only the title "x", and a title that starts with a space or has no space
		// is used whole.
		if( title != null) {
			int spaceIx = title.indexOf(' ');
			if(spaceIx > 0) {
				row.setTitle(title.substring(0, spaceIx));
				if( spaceIx < title.length()-1) {
					String rest = title.substring(spaceIx +1);
					row.setSubtitle(rest);
				}
			} else {
				row.setTitle(title);
			}
		}
		row.setFooter(footer);
		row.setDetail(detail);
		// This caches the row so the early return above serves every later call for this item.
		rowItemValue.setValue(row);
		
		return row;
	}
	
	/**
	 * Returns null for an unknown rowType. Session and other rows return "info" unchanged.
	 */
	private static String formatRowInfo(ItemValue rowItemValue, ParkingController controller) {
		String info = null;
		String rowType =  rowItemValue.convert("rowType");
		if("paymentRow".equals(rowType)) {
			String paymentType = rowItemValue.convert("paymentType");
			info = rowItemValue.convert("info");
			if(info==null) {
				info = "";
			}
			// The key is built from the payment type, for example "history.line_paidInfo", and its
			// %s is replaced by the info text, which may be "". Any other payment type keeps the
			// raw info.
			if("paid".equals(paymentType) || "refunded".equals(paymentType) || "voucher".equals(paymentType)) {
				info = StringUtil.replaceAll(controller.resolve(("history.line_" +paymentType + "Info")), "%s", info);
			}
		} else if("sessionRow".equals(rowType)) {
			info = rowItemValue.convert("info");
		} else if("other".equals(rowType)) {
			info = rowItemValue.convert("info");
		}
		return info;
	}
	
	/**
	 * Only the three listed case types are wrapped in their "history.<caseType>_info" template.
	 * Other case types return requestData unchanged, and the result is null when either caseType
	 * or requestData is missing.
	 */
	private static String formatRequestData(ItemValue rowItemValue, ParkingController controller) {
		String caseType = rowItemValue.convert("caseType");
		String requestData = rowItemValue.convert("requestData");
		if(caseType != null && requestData != null) {
			if("subscription_request".equals(caseType) 
					||"support_request".equals(caseType) 
					|| "permit_activation".equals(caseType)) {
				requestData = StringUtil.replaceAll(controller.resolve("history."+caseType + "_info"), "%s", requestData);
			}
		}
		return requestData;
	}

}
