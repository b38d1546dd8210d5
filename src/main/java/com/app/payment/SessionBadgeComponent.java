/*
 * Draws a parking-session badge in one of three layouts and reports the height that layout needs:
 * a valet receipt, a parking badge with address text plus either a QR block or start/stop times,
 * or a status badge used outside parking mode. The public constructor loads styles and images on
 * the form thread and chooses a normal or small layout from the height it is given. bindSession
 * then stores the session and its flags. ad recomputes the height through computeHeight and caches
 * it whenever the width or the cache key changes. The a(s) and k(s) overrides draw from the fields
 * computeHeight filled, so a(s) skips its layout drawing while cachedWidth is still 0. A passbook
 * button beside the QR code is created lazily while painting, and a static flag records once per
 * process whether it is enabled.
 */
package com.app.payment;

import com.codename1.l.d.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.s;

import com.parking.app.ParkingController;
import com.app.core.logic.messages.CallPatterns;
import com.b.a.ticket.TicketView;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.components.ComponentList;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.net.ParkingSessionView;
import ee.brivono.framework.mobile.net.Context2;
import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.TextLine;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.overlay.Placement;

import java.util.Vector;

public class SessionBadgeComponent extends k {

	/**
	 * Pair returned by splitTitle: the address text before the first newline and the trimmed text
	 * after it.
	 */
	public static class TitleSubtitle {
		private String title;
		private String subtitle;

		public TitleSubtitle(String title, String subtitle) {
			super();
			this.title = title;
			this.subtitle = subtitle;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}	
	}

	/**
	 * Shared by every instance: passbookChecked becomes true after the first lookup in a(s), so
	 * passbookEnabled is fetched at most once per process, whether or not that lookup succeeded.
	 */
	private static boolean passbookChecked;
	private static boolean passbookEnabled;

	protected String label;
	protected Context2 session;
	protected String address;

	private e titleStyle;
	private e titleBoldStyle;
	private e titleMediumStyle;
	private e titleBoldMediumStyle;
	private e titleSmallStyle;
	private e titleBoldSmallStyle;
	
	private com.codename1.l.t topLeftImage;
	private com.codename1.l.t topRightImage;
	private com.codename1.l.t redTopLeftImage;
	private com.codename1.l.t redTopRightImage;
	private com.codename1.l.t carImage;
	private com.codename1.l.t bikeImage;

	private com.codename1.l.t bottomLineRightImage;
	private com.codename1.l.t bottomLineLeftImage;
	private com.codename1.l.t redBottomLineRightImage;
	private com.codename1.l.t redBottomLineLeftImage;
	private com.codename1.l.t lowerTopLeftImage;
	private com.codename1.l.t lowerTopRightImage;
	private com.codename1.l.t lowerBottomRightImage;
	private com.codename1.l.t lowerBottomLeftImage;

	private e redBadgeStyle;
	private e timeLabelBaseStyle;
	private e timeValueBaseStyle;
	private e dateValueBaseStyle;
	private e timeLabelSmallBaseStyle;
	private e timeValueSmallBaseStyle;
	private e dateValueSmallBaseStyle;

	private com.codename1.l.t bottomTileImage;
	private com.codename1.l.t timeTopLeftImage;
	private com.codename1.l.t timeTopLeftPlainImage;

	private com.codename1.l.t timeTopRightImage;
	private com.codename1.l.t timeTopRightPlainImage;
	private com.codename1.l.t redTimeTopLeftImage;
	private com.codename1.l.t redTimeTopRightImage;

	private com.codename1.l.t bottomLeftCapImage;
	private com.codename1.l.t bottomRightCapImage;
	
	private com.codename1.l.t bottomTimeLeftImage;
	private com.codename1.l.t bottomTimeRightImage;

	private com.codename1.l.t centerUpperImage;
	private com.codename1.l.t centerBubbleImage;

	private com.codename1.l.t passbookImage;
	private com.codename1.l.t passbookPressedImage;

	/**
	 * Set in the constructor when the estimated minimum height exceeds the height passed in; it
	 * selects the _small images and the Small style variants.
	 */
	private boolean smallLayout;

	protected e timeLabelStyle;
	protected e timeValueStyle;
	protected e dateValueStyle;

	private String startLabel;
	private String startTime;
	private String startDate;

	private String stopLabel;
	private String stopTime;
	private String stopDate;

	protected String secondaryText;
	protected boolean hasDetails;

	private int titleInset;

	/**
	 * Style of this component, refreshed whenever the preferred size is calculated.
	 */
	protected e mainStyle;
	/**
	 * Width behind the last cached height; it stays 0 until ad sees a usable width, and a(s) and
	 * k(s) skip their layout drawing while it is 0.
	 */
	protected int cachedWidth;
	/**
	 * Built by buildCacheKey; ad recomputes the height when this differs from the new key or when
	 * the width changes.
	 */
	private String cachedKey;
	private int cachedHeight;
	private boolean paymentPending;

	private int startLabelWidth;
	private int startTimeWidth;
	private int startDateWidth;
	private int stopLabelWidth;
	private int stopTimeWidth;
	private int stopDateWidth;

	private com.codename1.l.t qrCodeImage;
	private int qrCodeInset;
	private int qrCodeY;
	/**
	 * Wrapped instruction lines drawn under the QR code; qrBlockHeight is the QR image k() plus
	 * half a title line plus the sum of these lines' heights.
	 */
	private Vector qrLines;
	private int qrBlockHeight;

	private p titleFont;
	private p mainFont;
	/**
	 * Title lines placed beside the top corner images; lines past idealImageLines are moved to
	 * overflowLines, which a(s) draws centered below them.
	 */
	private Vector addressLines;
	private Vector overflowLines;
	private int textWidth;
	/**
	 * The top-right image's k() minus badgeTitleStyle.i(2); this is where the first address line
	 * starts inside the text block.
	 */
	private int firstLineOffset;
	/**
	 * Distance between top edge of text block and the start of the overflow lines.
	 */
	int textBlockHeight;
	private int mainLineHeight;
	private int titleLineHeight;
	private TextLines titleBlock;

	private boolean useBikeIcon;
	/**
	 * Recomputed in ad on each cache miss; it selects the red images and redBadgeStyle and
	 * suppresses both the QR block and the vehicle icon.
	 */
	private boolean useRedBadge;

	private e selectedTitleStyle;
	protected e badgeTitleStyle;

	/**
	 * Result of computeBadgeHeight, so the part below centerUpperImage is a whole number of
	 * centerBubbleImage rows; k(s) relies on this when it stacks the bubbles.
	 */
	private int bottomBadgeHeight;

	private String durationLabel;

	private ComponentList linkButton;
	private com.codename1.l.d_2 passbookButton;

	/**
	 * Computed in a(s) and applied to passbookButton there and in the layout callback the
	 * constructor installs.
	 */
	private int passbookX;
	private int passbookY;

	private e valetLargeStyle;
	private e valetTinyStyle;
	private int highlightColor;

	private String valetTitle;
	private String valetCode;
	private String valetSubtitle;
	private String valetPickupText;
	private String valetDetail;
	private String valetNote;
	private String valetFooter;
	private com.codename1.l.t barcodeImage;
	private int barcodeHeight;
	private String longerWaitInfo;

	protected ParkingController resources;

	private MobileApp host;
	private boolean passbookAllowed;

	protected boolean useLongerInfo;

	protected boolean parkingMode;

	/**
	 * When set, computeHeight and a(s) use the valet receipt layout and k(s) draws nothing.
	 */
	private boolean receiptMode;

	/**
	 * When true, a(s) only delegates to the superclass.
	 */
	private boolean skipCustomPaint;

	private boolean compactMode;

	/**
	 * Set from uim.a("NOWSessionFontScale", 100); computeHeight and paintValetReceipt multiply
	 * line heights by it over 100, so a value of 120 gives 1.2 times.
	 */
	protected int fontScalePercent;

	/**
	 * Only stores its arguments and resolves longerWaitInfo; it loads no styles or images and
	 * installs no layout callback, so those fields stay null unless a subclass fills them.
	 */
	protected SessionBadgeComponent(final ParkingController resources, MobileApp host, boolean compactMode, final boolean skipCustomPaint) {
		this.resources = resources;
		this.host = host;
		this.compactMode = compactMode;
		this.skipCustomPaint = skipCustomPaint;
		
		longerWaitInfo = resources.resolve("chargerResponseIsTakingLongerInfo");
	}

	/**
	 * Every style and image field is assigned inside the Runnable passed to runOnFormThread, so
	 * they stay null until it runs; height decides between the normal and the small layout.
	 */
	public SessionBadgeComponent(final ParkingController resources, final MobileApp host, final int height, boolean passbookAllowed, boolean compactMode) {
		this(resources, host, compactMode, false);
		this.passbookAllowed = passbookAllowed;
		resources.runOnFormThread(new Runnable() {
			@Override
			public void run() {

				linkButton = new ComponentList(CallPatterns.getCallSearchPatterns(resources), "TextLinkButton");
				topLeftImage = host.loadResource("greenBadgeTopL.png");

				g uim = g.a();
				titleStyle = uim.a("greenSessionBadgeFormTitle");
				titleBoldStyle = uim.a("greenSessionBadgeFormTitleBold");
				titleMediumStyle = uim.a("greenSessionBadgeFormTitleMedium");
				titleBoldMediumStyle = uim.a("greenSessionBadgeFormTitleBoldMedium");
				titleSmallStyle = uim.a("greenSessionBadgeFormTitleSmall");
				titleBoldSmallStyle = uim.a("greenSessionBadgeFormTitleBoldSmall");

				redBadgeStyle = uim.a("redSessionBadge");
				timeLabelBaseStyle = uim.a("stopFormTimeLabelStyle");
				timeValueBaseStyle = uim.a("stopFormTimeStyle");
				dateValueBaseStyle = uim.a("stopFormDateStyle");
				timeLabelSmallBaseStyle = uim.a("stopFormTimeLabelStyleSmall");
				timeValueSmallBaseStyle = uim.a("stopFormTimeStyleSmall");
				dateValueSmallBaseStyle = uim.a("stopFormDateStyleSmall");

				bottomTileImage = host.loadResource("greenBadgeTimeBottomTile.png");
				timeTopLeftImage = host.loadResource("greenBadgeTimeTopL.png");
				timeTopLeftPlainImage = host.loadResource("greenBadgeTimeTopL_plain.png");
				passbookImage = host.loadResource("passbook.png");
				passbookPressedImage = host.loadResource("passbookPressed.png");
				
				timeTopRightImage = host.loadResource("greenBadgeTimeTopR.png");
				timeTopRightPlainImage = host.loadResource("greenBadgeTimeTopR_plain.png");
				redTimeTopLeftImage = host.loadResource("redBadgeTimeTopL.png");
				redTimeTopRightImage = host.loadResource("redBadgeTimeTopR.png");

				bottomLeftCapImage = host.loadResource("greenBadgeTimeBottomL.png");
				bottomRightCapImage = host.loadResource("greenBadgeTimeBottomR.png");
				centerUpperImage = host.loadResource("greenBadgeTimeCenterUpper.png");
				centerBubbleImage = host.loadResource("greenBadgeTimeCenterBubble.png");

				// Estimates the needed height as titleBoldStyle.l().a() plus the large bottom
				// badge, the top-left image k() (0 when missing), three titleSmallStyle lines and
				// greenSessionBadge i(2); for example 30 + 80 + 60 + 3*16 + 10 = 228 exceeds a
				// height of 200 and gives the small layout.
				int minimumHeight = titleBoldStyle.l().a();
				// computeBadgeHeight reads the stop-form base styles and both center images, so
				// those must be loaded above before this call.
				bottomBadgeHeight = computeBadgeHeight(false);
				minimumHeight += bottomBadgeHeight;
				minimumHeight += topLeftImage == null? 0 : topLeftImage.k();
				minimumHeight += titleSmallStyle.l().a() * 3;
				minimumHeight += uim.a("greenSessionBadge").i(2);
				smallLayout = minimumHeight > height;
				if (smallLayout) {
					a_("greenSessionBadgeSmaller");
					//Determine the bottom badge size.
					bottomBadgeHeight = computeBadgeHeight(true);
				} else {
					a_("greenSessionBadge");
				}

				// The suffix picks the _small image variants; the first topLeftImage was loaded
				// unsuffixed only for the size estimate, so it is reloaded when the layout is
				// small.
				String smallSuffix = smallLayout ? "_small" : "";
				if (smallLayout) {
					topLeftImage = host.loadResource("greenBadgeTopL" + smallSuffix + ".png");
				}			
				carImage = host.loadResource("greenCar" + smallSuffix + ".png");
				bikeImage = host.loadResource("greenBike" + smallSuffix + ".png");
				redTopLeftImage = host.loadResource("redBadgeTopL" + smallSuffix + ".png");
				topRightImage = host.loadResource("greenBadgeTopR" + smallSuffix + ".png");
				bottomTimeLeftImage = host.loadResource("greenBadgeTimeBottomL.png");
				bottomTimeRightImage = host.loadResource("greenBadgeTimeBottomR.png");

				redTopRightImage = host.loadResource("redBadgeTopR" + smallSuffix + ".png");
				redBottomLineRightImage = host.loadResource("redSessionBadgeBottomLineR.png");
				redBottomLineLeftImage = host.loadResource("redSessionBadgeBottomLineL.png");
				bottomLineRightImage = host.loadResource("greenSessionBadgeBottomLineR.png");
				bottomLineLeftImage = host.loadResource("greenSessionBadgeBottomLineL.png");
				lowerTopLeftImage = host.loadResource("greenBadgeLowerTopL.png");
				lowerTopRightImage = host.loadResource("greenBadgeLowerTopR.png");
				lowerBottomLeftImage = host.loadResource("greenBadgeLowerBottomL.png");
				lowerBottomRightImage = host.loadResource("greenBadgeLowerBottomR.png");

				badgeTitleStyle = uim.a("greenSessionBadgeTitle");
				// The time styles follow smallLayout, matching the bottomBadgeHeight that was
				// computed with the same choice.
				timeLabelStyle = uim.a("stopFormTimeLabelStyle" + (smallLayout ? "Small" : ""));
				timeValueStyle = uim.a("stopFormTimeStyle" + (smallLayout ? "Small" : ""));
				dateValueStyle = uim.a("stopFormDateStyle" + (smallLayout ? "Small" : ""));

				fontScalePercent = uim.a("NOWSessionFontScale", 100);
				valetLargeStyle = uim.a("valetReceiptLarge");
				valetTinyStyle = uim.a("valetReceiptTiny");
				highlightColor = uim.a("balanceInfoValueRightPaddedEnhanced").k();
			}
		});
		// Places the passbook button at passbookX/passbookY while its S() is true and zeroes its
		// bounds otherwise; nothing happens here until a(s) has created the button.
		a(new f() {
			@Override
			public void a(k cnt) {
				if (passbookButton != null) {
					if (passbookButton.S()) {
						passbookButton.g(passbookX);
						passbookButton.h(passbookY);
						passbookButton.k(passbookImage.j());
						passbookButton.l(passbookButton.ad());
					} else {
						passbookButton.g(0);
						passbookButton.h(0);
						passbookButton.k(0);
						passbookButton.l(0);
					}
				}
			}

			@Override
			public com.codename1.l.c.a_2 b(k cnt) {
				return new com.codename1.l.c.a_2(100, 100);
			}

			@Override
			public boolean g() {
				return false;
			}
		});
	}

	public boolean isCompactMode() {
		return compactMode;
	}

	/**
	 * In compact mode only secondaryText is kept; otherwise both values are kept only in receipt
	 * mode, so bindSession with receiptMode true has to come first. computeHeight clears
	 * valetDetail, so a later recomputation drops the detail until this method is called again.
	 */
	public void setDetails(String valetNote, String secondaryText) {
		if (compactMode) {
			this.secondaryText = secondaryText;
		} else {
			if (receiptMode) {
				this.valetNote = valetNote;
				this.valetDetail = secondaryText;
				aD();
			}
		}
	}

	public boolean isDetailsHidden() {
		return !hasDetails;
	}

	public boolean isPaymentPending() {
		return paymentPending;
	}

	/**
	 * Chooses a title template with a {0} slot and the text to fill it: the permit code for a
	 * TicketView, a confirm or wait message outside parking mode, and the location text in parking
	 * mode, where any other view type throws ClassCastException at the cast.
	 */
	public void updateTitle(ParkingSessionView view, int availableWidth) {
		String title;
		String subtitle;
		if (view instanceof TicketView) {
			// The resolved templates use %s, which is rewritten to {0} because buildTitleBlock
			// only looks for {0}.
			title = StringUtil.replaceAll(resources.resolve("permitTitleNumber"), "%s", "{0}");
			subtitle = ((TicketView) view).getCode();
		} else {
			if (!parkingMode) {
				if (paymentPending) {
					title = "{0}";
					subtitle = resources.resolve("pleaseConfirmPayment");
				} else {
					title = "{0}";
					subtitle = resources.resolve("pleaseWaitTitle");
				}
			} else {
				ParkingSession ps = (ParkingSession) view;
				"O".equals(ps.zoneType);
				String template = resources.resolve("parkingInLocation");
				String street = resources.getLocationText(ps);
				template = StringUtil.replaceAll(template, "%s", "{0}");
				title = template;
				subtitle = street;
			}
		}
		layoutTitle(title, subtitle, availableWidth);
	}

	/**
	 * Tries the regular, medium and small style pairs in that order and keeps the first whose
	 * block fits availableWidth; the small pair is kept even if it is still too wide.
	 */
	protected void layoutTitle(String title, String subtitle, int availableWidth) {
		titleBlock = buildTitleBlock(title, subtitle, titleStyle, titleBoldStyle);
		if (titleBlock.getWidth() <= availableWidth) {
			selectedTitleStyle = titleStyle;
		} else {
			titleBlock = buildTitleBlock(title, subtitle, titleMediumStyle, titleBoldMediumStyle);
			if (titleBlock.getWidth() <= availableWidth) {
				selectedTitleStyle = titleMediumStyle;
			} else {
				titleBlock = buildTitleBlock(title, subtitle, titleSmallStyle, titleBoldSmallStyle);
				selectedTitleStyle = titleSmallStyle;
			}
		}
	}

	@Override
	public int ad() {
		Context2 session = this.session;
		if (session == null) {
			return 0;
		}
		mainStyle = aL();
		int width = af().V() - Q() * 2;
		if (width > 0 && Q() != 0) {
			ParkingSessionView openTicket = session.getUser();
			String key = buildCacheKey(openTicket, address, hasDetails, parkingMode, paymentPending);
			if (width != cachedWidth || cachedKey == null || !cachedKey.equals(key)) {
				cachedKey = key;
				cachedWidth = width;
				// Inactive sessions are red only while updating; active ones are always red
				// outside parking mode and red while updating in parking mode.
				if (openTicket.isInactive()) {
					useRedBadge = openTicket.isUpdatingNow();
				} else {
					useRedBadge = parkingMode? openTicket.isUpdatingNow() : true;
				}
				cachedHeight = computeHeight(session, width);
			}
			return cachedHeight;
		} else {
			return 0;
		}
	}
	/**
	 * Splits body around the first occurrence of the trimmed access code and wraps the code in
	 * HtmlBoldParser: body "Gate 1234 open" with code " 1234 " gives "Gate ", the bold "1234" and
	 * " open". Empty pieces are left out, and a null, blank or absent code yields a vector holding
	 * only body.
	 */
	protected Vector splitAroundMatch(ParkingSessionView openTicket, String body) {
		Vector v = new Vector();
		String match = openTicket.getAccessCode();
		if (match != null) {
			match = match.trim();
			if (match.length() > 0) {
				int matchStart = body.indexOf(match);
				if (matchStart >= 0) {
					String before = body.substring(0, matchStart);
					if (!"".equals(before)) {
						v.addElement(before);
					}
					String boldString = match;
					v.addElement(new HtmlBoldParser(boldString));
					String after = body.substring(matchStart+match.length());
					if (!"".equals(after)) {
						v.addElement(after);
					}
				}
			}
		}
		if (v.isEmpty()) {
			v.addElement(body);
		}
		return v;
	}
	/**
	 * Fills every layout field the paint overrides read and returns the total height; ad calls it
	 * only on a cache miss.
	 */
	protected int computeHeight(Context2 session, int width) {
		ParkingSessionView openTicket = session.getUser();

		double scale = fontScalePercent / 100.0;
		if (receiptMode) {

			valetTitle = resources.resolve("valetReceiptTtile");

			ParkingSession ps = (ParkingSession) openTicket;
			// The access code is preferred; the session ID is used when it is null or empty.
			valetCode = (ps.accessCode != null && ps.accessCode.length() > 0) ? ps.accessCode : ps.sessionID;
			valetSubtitle = resources.resolve("valetReceiptSubtitle");
			valetPickupText = resources.resolve("valetReceiptPickupText1");
			valetDetail = null;
			valetFooter = resources.resolve("valetReceiptFooter");
			// Five and a half large lines plus three and a half tiny lines, scaled by
			// fontScalePercent; with l().a() values of 20 and 10 at 100 percent this is 110 + 35 =
			// 145, and the barcode is then fitted into half of that, 72.
			int receiptHeight = (int) (((int) (valetLargeStyle.l().a() * 5.5) + valetTinyStyle.l().a() * 3.5) * fontScalePercent / 100.0);

			barcodeImage = session.getStore();
			barcodeHeight = UiUtils.scaleToFit((int) (receiptHeight * 0.5), width, barcodeImage);

			// The barcode height counts only when getStore returned an image.
			return receiptHeight + (barcodeImage != null ? barcodeHeight : 0);

		} else {
			updateTitle(openTicket, width);

			TitleSubtitle titles = splitTitle(address);

			titleFont = badgeTitleStyle.l();
			titleLineHeight = (int) (titleFont.a() * scale); 
			int titleSpaceWidth = titleFont.a(" ");
			mainFont = mainStyle.l();
			mainLineHeight = (int) (mainFont.a() * scale);
			int mainSpaceWidth = mainFont.a(" ");

			int mainColor = getMainColor();
			// The QR block needs an image, parking mode, a non-red badge and details; otherwise
			// qrCodeImage is cleared and the bottom part is the time badge or the bottom line.
			if (this.session.getStore() != null && parkingMode && !useRedBadge && hasDetails) {
				qrCodeImage = this.session.getStore();

				qrCodeInset = this.session.getVersion2();
				qrLines = new Vector();
				UiUtils.appendWrappedText(
						resources.resolve("scanThisCodeInstruction"),
						titleFont, titleLineHeight, 
						mainColor, qrLines, 
						new LineBuilder(titleFont, titleLineHeight, mainColor), titleSpaceWidth,  
						width, true, -1, 0);
				qrBlockHeight = qrCodeImage.k() + titleLineHeight/2;
				for (int i=0; i<qrLines.size(); i++) {
					TextLines line = (TextLines) qrLines.elementAt(i);
					qrBlockHeight += line.getHeight();
				}
			} else {
				qrCodeImage = null;
			}
			if (hasDetails) {
				Vector richText = splitAroundMatch(openTicket, titles.getSubtitle());

				addressLines = new Vector();
				com.codename1.l.t badgeTopLeft = useRedBadge ? redTopLeftImage : topLeftImage;
				int lineWidth = width - (badgeTopLeft == null ? 0 : badgeTopLeft.j()); 
				com.codename1.l.t badgeTopRight = useRedBadge ? redTopRightImage : topRightImage;

				lineWidth -= (badgeTopRight == null? 0 : badgeTopRight.j());

				firstLineOffset = (badgeTopRight == null? 0 : badgeTopRight.k()) - badgeTitleStyle.i(2);

				int idealImageLines = 2;//Number of lines placed beside the top images.
				if (badgeTopLeft != null) {
					// Number of title lines that fit beside the top-left image below
					// firstLineOffset, rounded up: an image k() of 60, an offset of 10 and a line
					// height of 18 give ceil(50/18) = 3.
					idealImageLines = (int)Math.ceil((badgeTopLeft.k()*1.0-firstLineOffset)/titleLineHeight);
				}

				// Wrapped lines leave room for the right image's j() on both sides, while lines
				// beside the images lose the j() of both the left and the right image.
				int linePadding = (badgeTopRight == null? 0 : badgeTopRight.j() * 2);

				int wrapTargetWidth = width - linePadding;
				textWidth = wrapTargetWidth; 
				// Components registered by the previous layout are removed before the wrapping
				// calls below add new ones for this text.
				linkButton.removeAll(this);
				UiUtils.appendWrappedText(titles.getTitle(), 
						titleFont, titleLineHeight, 
						mainColor, addressLines, 
						new LineBuilder(titleFont, titleLineHeight, mainColor), titleSpaceWidth,  
						new Placement(lineWidth, true, idealImageLines, wrapTargetWidth), 
						linkButton);
				//Lines beyond those beside the top images are moved to the overflow list.
				overflowLines = new Vector();
				boolean overflow = false;
				while (idealImageLines < addressLines.size()) {
					overflowLines.addElement(addressLines.elementAt(idealImageLines));
					addressLines.removeElementAt(idealImageLines);
					overflow = true;
				}
				UiUtils.drawRichTextList(overflowLines, richText, titleFont, mainFont, titleLineHeight, mainLineHeight, mainColor, titleSpaceWidth, mainSpaceWidth, 
						wrapTargetWidth, linkButton);
				linkButton.paintAll(this, aL().j(1));
				if (overflow) {
					// With overflow the block ends right after the side lines. Without it, the
					// block is at least the top-left image's k(), and is then reduced by the gap
					// between mainFont.a() and the scaled main line height.
					textBlockHeight = firstLineOffset + addressLines.size() * titleLineHeight;
				} else {
					int minHeight = firstLineOffset + addressLines.size() * titleLineHeight + badgeTitleStyle.i(3);
					//but don't let it be shorter than the image
					textBlockHeight = topLeftImage != null && topLeftImage.k() >= minHeight? topLeftImage.k(): minHeight; 
					textBlockHeight -= mainFont.a() - mainLineHeight;
				}
			}

			startLabel = resources.resolve("startLabel");
			stopLabel = resources.resolve("stopLabel");
			durationLabel = resources.resolve("sessionDurationLabel");
			// leftPart and rightPart split the start and anticipated-stop texts into the values
			// stored as time and date, which a(s) draws in the two halves of the bottom badge.
			startTime = StringUtil.leftPart(openTicket.getStartTimeText());
			startDate = StringUtil.rightPart(openTicket.getStartTimeText());
			stopTime = StringUtil.leftPart(openTicket.getAnticipatedStopTimeText());
			stopDate = StringUtil.rightPart(openTicket.getAnticipatedStopTimeText());

			startLabelWidth = timeLabelStyle.l().a(startLabel);
			startTimeWidth = timeValueStyle.l().a(startTime);
			startDateWidth = dateValueStyle.l().a(startDate);
			stopLabelWidth = timeLabelStyle.l().a(stopLabel);
			stopTimeWidth = timeValueStyle.l().a(stopTime);
			stopDateWidth = dateValueStyle.l().a(stopDate);

			int overflowHeight = UiUtils.totalRowHeight(overflowLines);
			titleInset = mainStyle.i(1);
			// The bottom part is the QR block when present, otherwise the time badge in parking
			// mode, otherwise the red bottom line image's k().
			int bottomHeight = qrCodeImage != null? qrBlockHeight : parkingMode? bottomBadgeHeight : redBottomLineLeftImage.k();
			int detailsHeight = hasDetails? mainStyle.i(2) + textBlockHeight + overflowHeight: 0;
			// qrCodeY is the offset below the title of whatever follows the details; outside
			// parking mode it also reserves three selectedTitleStyle.j(2) gaps, two of which
			// computeSize reports as the title offset.
			qrCodeY = detailsHeight + (parkingMode? 0: selectedTitleStyle.j(2)*3);
			// Total height is the bottom part plus qrCodeY plus the same title height that
			// computeSize returns.
			int h = bottomHeight + (qrCodeY + titleBlock.getHeight() + selectedTitleStyle.j(2) + selectedTitleStyle.j(0) - titleInset*2);
			return h;
		}
	}
	/**
	 * Splits at the first newline unless it is the first character: "Main St\n  Lot 5 " gives
	 * "Main St" and "Lot 5". No newline or a leading newline keeps the whole address as the title,
	 * and a trailing newline leaves an empty subtitle. address must not be null; bindSession
	 * replaces null with an empty string.
	 */
	public static TitleSubtitle splitTitle(String address) {
		String titleText;
		String subtitleText;
		int r = address.indexOf("\n");
		if (r > 0) {
			titleText = address.substring(0, r);
			if (r+1 < address.length()) {
				subtitleText = address.substring(r + 1).trim();
			} else {
				subtitleText = "";
			}
		} else {
			titleText = address;	
			subtitleText = "";
		}
		return new TitleSubtitle(titleText, subtitleText);
	}

	private int getMainColor() {
		return mainStyle.k();
	}


	/**
	 * Builds a title block in which the subtitle replaces the {0} placeholder of the title
	 * and is drawn with the bold style.
	 * @param title
	 * @param subtitle
	 * @param normalStyle
	 * @param boldStyle
	 * @return
	 */
	private TextLines buildTitleBlock(String title, String subtitle, e normalStyle, e boldStyle) {
		// The text color always comes from titleStyle, whichever pair is passed. For example,
		// "Parking in {0}." with subtitle "Main St" yields a normal "Parking in ", a bold "Main
		// St" and a normal "."; without {0} the whole title is drawn bold and subtitle is ignored.
		int titleIndex = title.indexOf("{0}");
		int textColor = titleStyle.k();

		Vector v = new Vector();

		if (titleIndex >= 0) {
			if (titleIndex > 0) {
				String titlePrefix = title.substring(0, titleIndex);
				v.addElement(new TextLine(normalStyle.l(), titlePrefix, textColor));
			}
			v.addElement(new TextLine(boldStyle.l(), subtitle, textColor));
			if (titleIndex + "{0}".length() < title.length()) {
				v.addElement(new TextLine(normalStyle.l(), title.substring(titleIndex + "{0}".length()), textColor));
			}
		} else {
			v.addElement(new TextLine(boldStyle.l(), title, textColor));
		}
		return new TextLines(v);
	}

	/**
	 * Stores the session and mode flags and picks the address text. If the key differs from the
	 * last cached one it calls g(true) and af().J(), but only ad updates the cache itself.
	 */
	public void bindSession(Context2 session, boolean hasDetails, boolean parkingMode, boolean paymentPending, String srcTitle, boolean receiptMode, boolean useLongerInfo) {
		this.session = session;
		this.label = srcTitle;
		this.useLongerInfo = useLongerInfo;
		// longerWaitInfo replaces the session info only when it is requested and resolved to
		// non-empty text; a null from getInfo becomes "", so splitTitle and the key never see
		// null.
		if (useLongerInfo && this.longerWaitInfo != null && this.longerWaitInfo.length() > 0) {
			address = longerWaitInfo;
		} else {
			address = this.session.getUser().getInfo();
		}
		if (address == null) {
			address = "";
		}
		this.hasDetails = hasDetails; 
		this.parkingMode = parkingMode;
		this.receiptMode = receiptMode;
		useBikeIcon = session.getUser().isBike();
		this.paymentPending = paymentPending;
		String key = buildCacheKey(session.getUser(), address, hasDetails, parkingMode, paymentPending);
		if (cachedKey == null || !cachedKey.equals(key)) {
			g(true);
			if (af() != null) {
				af().J();
			}
		}
		aD();
	}

	private String buildCacheKey(ParkingSessionView openTicket, String address, boolean hasDetails, boolean parkingMode, boolean paymentPending) {
		// Plain string concatenation of the address, the three flags and openTicket.getKey(), for
		// example "Lot 5truefalsefalseA1".
		return address + hasDetails + parkingMode + paymentPending + openTicket.getKey();
	}

	/**
	 * Does nothing until a(s) has created passbookButton; the J() call is posted through
	 * runOnFormThread.
	 */
	public void showWaitButton(com.codename1.l.t waitImage) {
		if (passbookButton != null) {
			passbookButton.a_("waitButton");
			passbookButton.e(waitImage);
			passbookButton.c(waitImage);
			passbookButton.b(waitImage); 
			resources.runOnFormThread(new Runnable() {
				@Override
				public void run() {
					J();
				}
			});
		}

	}

	public void showPlainButton() {
		if (passbookButton != null) {
			passbookButton.e(passbookImage);
			passbookButton.b(passbookImage);
			passbookButton.c(passbookImage);
			passbookButton.a_("plainButton");
			resources.runOnFormThread(new Runnable() {
				@Override
				public void run() {
					J();
				}
			});
		}
	}


	public VerticalExtent computeSize() {
		// The offset is two selectedTitleStyle.j(2) gaps outside parking mode and 0 inside it,
		// which matches where paintTitleBlock and k(s) place the title.
		int height = titleBlock.getHeight() + selectedTitleStyle.j(2) + selectedTitleStyle.j(0) - titleInset*2;
		return new VerticalExtent(height, parkingMode? 0: selectedTitleStyle.j(2)*2);
	}
	public VerticalExtent paintTitleBlock(s g, int w, int h) {
		g.a(selectedTitleStyle.k());
		int titleWidth = titleBlock.getWidth();
		// Centered horizontally in V(); moved down by j(0) less titleInset, plus one j(2) gap
		// outside parking mode.
		titleBlock.draw(g, w + (V()-titleWidth)/2, h + (selectedTitleStyle.j(0)) - titleInset + (parkingMode? 0: selectedTitleStyle.j(2)));
		return computeSize();
	}
	
	private void paintValetReceipt(s g, int w, int h) {
		p hdrFont = valetLargeStyle.l();
		p subtitleFont = valetTinyStyle.l();
		int lineHeight = hdrFont.a();
		// Scaled by fontScalePercent like receiptHeight in computeHeight.
		lineHeight = lineHeight * fontScalePercent / 100;
		int tinyLineHeight = subtitleFont.a();
		tinyLineHeight = tinyLineHeight * fontScalePercent / 100;
		int width = V();
		int lineY = h + lineHeight/2;
		UiUtils.applyStyle(g, valetLargeStyle);
		drawCentered(g, valetTitle, hdrFont, w, lineY, width);
		lineY += lineHeight;
		g.a(highlightColor);
		drawCentered(g, valetCode, hdrFont, w, lineY, width);
		lineY += lineHeight;
		UiUtils.applyStyle(g, valetLargeStyle);
		drawCentered(g, valetSubtitle, hdrFont, w, lineY, width);
		lineY += lineHeight + tinyLineHeight;
		UiUtils.applyStyle(g, valetTinyStyle);
		drawCentered(g, valetPickupText, subtitleFont, w, lineY, width);
		lineY += tinyLineHeight;
		String detailString = valetDetail;

		// The note and the detail are centered as one run, with the detail drawn right after the
		// note in highlightColor.
		if (valetNote != null && detailString != null) {
			int left = subtitleFont.a(valetNote);
			int right = subtitleFont.a(detailString);
			int lineStart = w + (width - left-right)/2;
			g.a(valetNote, lineStart, lineY);
			g.a(highlightColor);
			g.a(detailString, lineStart + left, lineY);
		}
		lineY += tinyLineHeight*1.5;
		UiUtils.applyStyle(g, valetLargeStyle);
		drawCentered(g, valetFooter, hdrFont, w, lineY, width);
		lineY += lineHeight*1.5;
		if (barcodeImage != null) {
			// Scales the barcode so its drawn k() equals barcodeHeight: a k() of 200 with
			// barcodeHeight 100 gives a factor of 2, so it is drawn at j()/2 by 100 and centered
			// in V().
			double scaling = (double)barcodeImage.k()/(barcodeHeight*1.0);
			int barW = (int) (barcodeImage.j()/scaling);
			int barH = (int) (barcodeImage.k()/scaling);
			g.a(barcodeImage, w + (width-barW)/2, lineY, barW, barH);
		}
	}

	/**
	 * Null strings are skipped; otherwise the string is centered within width, starting from w.
	 */
	private void drawCentered(s g, String str, p f, int w, int y, int width) {
		if (str != null) {
			g.a(str, w + (width - f.a(str))/2, y);
		}
	}
	
	@Override
	public void a(s g) {
		if (skipCustomPaint) {
			super.a(g);
			return;
		}
		
		int oldClipX = g.f();
		int oldClipY = g.h();
		int oldClipW = g.i();
		int oldClipH =  g.j();

		int x = Q();
		int y = R();

		g.a(x, y, V(), W());

		if (cachedWidth > 0) {
			if (receiptMode) {
				paintValetReceipt(g, x, y);
			} else {			
				int h = W();
				VerticalExtent vsz = paintTitleBlock(g, x, y);
				int tb = vsz.getHeight();
				int subtitleY = y + vsz.getOffset() + tb;

				// The address and overflow lines are drawn only when the component is taller than
				// the title plus the bottom badge; otherwise linkButton's components are stopped.
				boolean hasBadge = h - tb > bottomBadgeHeight;
				if (hasBadge) {
					g.a(mainStyle.k());
					for (int i=0; i<addressLines.size(); i++) {
						TextLines r = (TextLines) addressLines.elementAt(i);
						com.codename1.l.t badgeTopLeft = (useRedBadge? redTopLeftImage: topLeftImage);
						if (badgeTopLeft != null) {
							r.draw(g, x + badgeTopLeft.j(), subtitleY + firstLineOffset + titleLineHeight * i
									//A single line is moved down by half a line
									+ (addressLines.size() == 1? (int)(titleLineHeight*0.5): 0));
						}
					}
					int overflowY = subtitleY + textBlockHeight;
					for (int i=0; i<overflowLines.size(); i++) {
						TextLines r = (TextLines) overflowLines.elementAt(i);
						int extraSpace = (textWidth - r.getWidth())/2;
						int padding = topRightImage.j(); 
						r.draw(g, x + padding + extraSpace, overflowY);
						overflowY += r.getHeight();
					}
					linkButton.startAll();
				} else {
					linkButton.stopAll();
				}
				boolean showPassbookButton;
				if (parkingMode) {
					if (qrCodeImage != null) {
						// qrY ends below the instruction lines, so the QR image sits under the
						// text that the loop further down draws from qrCodeY + subtitleY +
						// titleLineHeight/2.
						int qrY = qrCodeY + subtitleY + titleLineHeight/2;
						for (int i=0; i<qrLines.size(); i++) {
							TextLines line = (TextLines) qrLines.elementAt(i);
							qrY += line.getHeight();
						}
						// Looked up once for all instances, and only by an instance with
						// passbookAllowed; a failure prints the stack trace, leaves
						// passbookEnabled false and still marks the lookup as done, so it is never
						// retried.
						if (!passbookChecked && this.passbookAllowed) {
							passbookEnabled = false;
							try {
								passbookEnabled = (Boolean) ConnectionManager.openConnection("now-ui:isPassbookEnabled").run2(StringUtil.cacheGet("appClassInstance"));
							} catch (Exception e0) {
								e0.printStackTrace();
							}
							passbookChecked = true;
						}
						if (passbookEnabled) { 
							// Splits the free width into three equal gaps around the visible QR
							// part and the passbook image: V() 300, a QR j() of 140 with inset 10
							// (120 visible) and a passbook of 60 give a gap of 40, the QR drawn at
							// x+30 and passbookX 200.
							int buffer = (V() - (qrCodeImage.j() - qrCodeInset*2) - passbookImage.j())/3;
							passbookX = V() - buffer - passbookImage.j();
							g.a(qrCodeImage, buffer + x - qrCodeInset, qrY); //Shifted so the white space lies outside the qrcode
							// Centers the passbook image vertically against the QR image.
							passbookY = qrY + (qrCodeImage.k() - passbookImage.k())/2;
						
							// The button is created on the first paint that needs it, added with
							// p(...) and shown; later paints only re-enable it or update its
							// position.
							if (passbookButton == null) {
								passbookButton = new com.codename1.l.d_2();
								passbookButton.u(0);
								passbookButton.a_("plainButton");
								passbookButton.e(passbookImage);
								passbookButton.c(passbookPressedImage);
								passbookButton.b(passbookPressedImage);

								passbookButton.a(new com.codename1.l.b.b_2() {
									@Override
									public void a(com.codename1.l.b.a_2 evt) {
										// Acts only while the button's S() is true, passing the
										// session's ParkingSession to resources.showSession.
										if (passbookButton.S()) {
											resources.showSession((ParkingSession) session.getUser());
										}
									}
								});
								p(passbookButton);
								J();
								showPassbookButton = true;
							} else if (!passbookButton.S()) {
								showPassbookButton = true;
								passbookButton.b(true);
								J();
							} else {
								showPassbookButton = true;
							}
							if (passbookButton.Q() != passbookX || passbookButton.R() != passbookY) {
								passbookButton.g(passbookX);
								passbookButton.h(passbookY);
							}
						} else {
							g.a(qrCodeImage, (V() - qrCodeImage.j())/2 + x, qrY);
							showPassbookButton = false;
						}
						g.a(0);
						int lineY = qrCodeY + subtitleY + titleLineHeight/2;
						for (int i=0; i<qrLines.size(); i++) {
							TextLines line = (TextLines) qrLines.elementAt(i);
							line.draw(g, (V() - line.getWidth())/2 + x, lineY);
							lineY += line.getHeight();
						}
					} else {
						if (compactMode) {
							// Centers the two lines vertically inside the bottom badge, using
							// dateValueStyle and timeValueStyle l().a() summed: a badge of 80 with
							// 20 + 30 gives an inset of 15.
							int dateY = subtitleY + h-bottomBadgeHeight-tb;
							int dateH = dateValueStyle.l().a();
							dateH += timeValueStyle.l().a();
							int titleH = (bottomBadgeHeight-dateH)/2;
							dateY += titleH;
							if (durationLabel != null) {
								UiUtils.drawCenteredLine(g, durationLabel, dateValueStyle, x, dateY, V());
							}
							if (secondaryText != null) {
								UiUtils.drawCenteredLine(g, secondaryText, timeValueStyle, x, dateY + dateValueStyle.l().a(), V());
							}
						} else {
							// Start values go in the left half and stop values in the right half;
							// each drawAlignedText call returns the y for the next line.
							int half = V()/2;
							int xstop = x + half;
							int badgeY = subtitleY + h-bottomBadgeHeight-tb;
							int timeY = UiUtils.drawAlignedText(g, startLabel, startLabelWidth, timeLabelStyle, x, badgeY, half);
							timeY = UiUtils.drawAlignedText(g, startTime, startTimeWidth, timeValueStyle, x, timeY, half);
							UiUtils.drawAlignedText(g, startDate, startDateWidth, dateValueStyle, x, timeY, half);
							int subdateY = UiUtils.drawAlignedText(g, stopLabel, stopLabelWidth, timeLabelStyle, xstop, badgeY, half);
							// While the session is updating, a resolved status text replaces the
							// stop time and date, moved down by a third of timeValueStyle.l().a().
							if (!session.getUser().isUpdating()) {
								subdateY = UiUtils.drawAlignedText(g, stopTime, stopTimeWidth, timeValueStyle, xstop, subdateY, half);
								UiUtils.drawAlignedText(g, stopDate, stopDateWidth, dateValueStyle, xstop, subdateY, half);
							} else {
								UiUtils.drawAlignedText(g, resources.resolve("updatingStatus"), stopTimeWidth, timeValueStyle, xstop, subdateY + timeValueStyle.l().a()/3, half);
							}
						}
						showPassbookButton = false;
					}
				} else {
					showPassbookButton = false;
				}
				// An existing button that this paint did not place is disabled, followed by a call
				// to J().
				if (!showPassbookButton && passbookButton != null && passbookButton.S()) {
					passbookButton.b(false);
					J();
				}
			}
		} else {
			if (passbookButton != null && passbookButton.S()) {
				passbookButton.b(false);
				J();
			}			
		}
		g.b(oldClipX, oldClipY, oldClipW, oldClipH);
		if (passbookButton != null && passbookButton.S()) {
			super.a(g);
		}
	}

	/**
	 * Sums the heights of the time label, time value and date value styles and rounds the result
	 * up so that the center bubble images fill it exactly.
	 * @param small If true, use small fonts
	 * @return
	 */
	private int computeBadgeHeight(boolean small) {
		int h = 0;
		e styles[];
		if (small) {
			e sStyles[] = {timeLabelSmallBaseStyle, timeValueSmallBaseStyle, dateValueSmallBaseStyle};
			styles = sStyles;
		} else {
			e lStyles[] = {timeLabelBaseStyle, timeValueBaseStyle, dateValueBaseStyle};
			styles = lStyles;
		}
		for (int i=0; i<styles.length; i++) {
			h += (styles[i].j(0)+styles[i].j(2)) + styles[i].l().a();
		}
		// Raised to at least centerUpperImage.k(); otherwise rounded up so the part below that
		// image is a whole number of bubble rows: h 50, upper 20 and bubble 8 give remainder 30 %
		// 8 = 6, so h becomes 52.
		if (h < centerUpperImage.k()) {
			h = centerUpperImage.k();
		} else {
			int rem = (h-centerUpperImage.k())%centerBubbleImage.k();
			if (rem != 0) {
				h += centerBubbleImage.k() - rem;
			}
		}
		return h;
	}

	@Override
	public void k(s g) {
		if (receiptMode) {
			return;
		}
		super.k(g);
		int oldClipX = g.f();
		int oldClipY = g.h();
		int oldClipW = g.i();
		int oldClipH =  g.j();

		int x = Q();
		int y = R();

		g.a(x, y, V(), W());
		int titleH = titleBlock.getHeight() + selectedTitleStyle.j(2) + selectedTitleStyle.j(0) - titleInset*2;
		int top = (!parkingMode? y + selectedTitleStyle.j(2)*2: y) + titleH;
		int h3 = W();
		if (cachedWidth > 0) {
			com.codename1.l.t badgeTopLeft = (useRedBadge? redTopLeftImage: topLeftImage);
			com.codename1.l.t badgeTopRight = (useRedBadge? redTopRightImage: topRightImage);

			// Uses the same test as a(s), so the top images and fills appear exactly when the
			// address text does.
			boolean hasBadge = h3-titleH > bottomBadgeHeight;
			if (hasBadge) {
				if (badgeTopLeft != null) {
					g.a(badgeTopLeft, x, top);
				}
				if (!useRedBadge) {
					com.codename1.l.t vehicleImage = useBikeIcon? bikeImage: carImage;
					if (vehicleImage != null) {
						g.a(vehicleImage, x + badgeTopLeft.j() - vehicleImage.j(), top + badgeTopLeft.k() - vehicleImage.k());
					}
				}
			}
			// Left edge of the right top image; with no image this is the right edge, x + V().
			int rightImageStart = V()+x-(badgeTopRight == null? 0: badgeTopRight.j());
			if (hasBadge && badgeTopRight != null) {
				g.a(badgeTopRight, rightImageStart, top);
			}
			
			int bottomLineStart;
			// Where the upper fill stops: at the QR block start, at the top of the bottom badge,
			// or, outside parking mode, above the red bottom line image.
			if (parkingMode) {
				if (qrCodeImage != null) {
					bottomLineStart = qrCodeY + top;
				} else {
					bottomLineStart = top + h3 - bottomBadgeHeight-titleH;
				}
			} else {
				bottomLineStart = top + h3 - titleH - selectedTitleStyle.j(2)*3 - redBottomLineLeftImage.k();
			}
			if (hasBadge) {
				g.a((useRedBadge? redBadgeStyle: mainStyle).c());
				if (!parkingMode) {
					selectedTitleStyle.j(2);
				}
				if (badgeTopLeft != null) {
					g.d(x + badgeTopLeft.j(), top, V()-badgeTopRight.j()-badgeTopLeft.j()+1, bottomLineStart-top);
					g.d(x, top + badgeTopLeft.k(), badgeTopLeft.j(), bottomLineStart-(top + badgeTopLeft.k()));
				}
				if (badgeTopRight != null) {
					g.d(rightImageStart, top + badgeTopRight.k(), badgeTopRight.j(), bottomLineStart - (top + badgeTopRight.k()));
				}
				if (!parkingMode) {
					g.d(x + redBottomLineLeftImage.j(), bottomLineStart, V() - redBottomLineLeftImage.j() - redBottomLineRightImage.j(), redBottomLineLeftImage.k());
				}
			}
			if (parkingMode) {
				if (qrCodeImage != null) {
					int ht = qrBlockHeight;
					g.a(lowerTopLeftImage, x, bottomLineStart);
					g.a(lowerBottomLeftImage, x, qrCodeY + top + ht - lowerBottomLeftImage.k());
					g.a(0xffffff);
					// The QR block is framed by four corner images and filled with 0xffffff
					// between them: the left and right strips between the corners, and the
					// full-height center column.
					g.d(x, top + qrCodeY + lowerTopLeftImage.k(), lowerTopLeftImage.j(), ht-lowerTopLeftImage.k()-lowerBottomLeftImage.k());
					g.d(x + lowerTopLeftImage.j(), top + qrCodeY, V() - lowerTopLeftImage.j() - lowerTopRightImage.j(), ht);
					g.a(lowerTopRightImage, x + V() - lowerTopRightImage.j(), qrCodeY + top);
					g.a(lowerBottomRightImage, x + V() - lowerBottomRightImage.j(), qrCodeY + top + ht - lowerBottomRightImage.k());
					g.d(x + V() - lowerTopRightImage.j(), top + qrCodeY + lowerTopRightImage.k(), lowerTopRightImage.j(), ht-lowerTopRightImage.k()-lowerBottomRightImage.k());
				} else {
					// Without the top badge the plain corner images are used; with it, red or
					// green follows useRedBadge.
					com.codename1.l.t badgeTimeLeft = hasBadge? useRedBadge? redTimeTopLeftImage: timeTopLeftImage: timeTopLeftPlainImage;
					com.codename1.l.t badgeTimeRight = hasBadge? useRedBadge? redTimeTopRightImage: timeTopRightImage: timeTopRightPlainImage;
					g.a(timeLabelStyle.c());
					if (badgeTimeLeft != null && badgeTimeRight != null) {
						g.d(x + badgeTimeLeft.j(), bottomLineStart, V()-badgeTimeRight.j()-badgeTimeLeft.j() + 2, bottomBadgeHeight-bottomTileImage.k());
					}
					if (!compactMode) {
						int centerBubbleX = x + V()/2-centerUpperImage.j()/2;
						g.a(centerUpperImage, centerBubbleX, bottomLineStart);
						// The division is exact because computeBadgeHeight rounded
						// bottomBadgeHeight to the upper image plus whole bubble rows; for example
						// 52 - 20 = 32 gives four bubbles of 8.
						int c2 = (bottomBadgeHeight-centerUpperImage.k())/centerBubbleImage.k();
						int centerBubbleYPointer = centerUpperImage.k() + bottomLineStart;
						for (int i=0; i<c2; i++) {
							g.a(centerBubbleImage, centerBubbleX, centerBubbleYPointer);
							centerBubbleYPointer += centerBubbleImage.k();
						}
					}
					
					if (bottomTimeLeftImage != null && bottomTimeRightImage != null) {
						UiUtils.drawWithSavedState(g, bottomTileImage, x + bottomTimeLeftImage.j(), top + h3-bottomTileImage.k()-titleH, V()-bottomTimeLeftImage.j()-bottomTimeRightImage.j(), bottomTileImage.k());
					}
					if (badgeTimeLeft != null) {
						g.a(badgeTimeLeft, x, bottomLineStart);
						g.d(x, bottomLineStart + badgeTimeLeft.k(), badgeTimeLeft.j(), bottomBadgeHeight - badgeTimeLeft.k() - bottomLeftCapImage.k());
					}
					if (bottomLeftCapImage != null) {
						g.a(bottomLeftCapImage, x, bottomBadgeHeight + bottomLineStart - bottomLeftCapImage.k());
					}
					if (badgeTimeRight != null) {
						g.a(badgeTimeRight, x + V() - badgeTimeRight.j(), bottomLineStart);
						g.d(x + V()-badgeTimeRight.j(), bottomLineStart + badgeTimeRight.k(), badgeTimeRight.j(), bottomBadgeHeight - badgeTimeRight.k() - bottomRightCapImage.k());
					}
					if (bottomRightCapImage != null) {
						g.a(bottomRightCapImage, x + V() - bottomRightCapImage.j(), bottomLineStart + bottomBadgeHeight - bottomLeftCapImage.k());
					}
				}
			} else {
				// Outside parking mode the red or green bottom line images close the badge at
				// bottomLineStart.
				g.a(useRedBadge? redBottomLineLeftImage: bottomLineLeftImage, x, bottomLineStart);
				g.a(useRedBadge? redBottomLineRightImage: bottomLineRightImage, x+V()-redBottomLineRightImage.j(), bottomLineStart);
			}
		}
		g.b(oldClipX, oldClipY, oldClipW, oldClipH);				
	}
}
