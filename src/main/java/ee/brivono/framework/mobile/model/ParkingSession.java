/*
 * Represents one parking session, filled from XML by SAX callbacks and also saved to and restored
 * from a binary store. delegateText copies elements into fields by the current element name, and
 * delegateStart hands paymentSourcesList to a PaymentSources child parser. The predicates derive
 * state from the status string through fetchRatingUrl and from zone type codes such as E, N and T.
 * write and read must list fields in the same order, and read accepts older layouts by checking a
 * version number and skipping or defaulting the fields those layouts lack. isStopAllowed and
 * isExtendAllowed check the server flags and compare binding devices with an Account2.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.items.FixedItemList;
import ee.brivono.framework.mobile.net.ParkingSessionView;

import java.io.IOException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParkingSession
  extends ResponseParser
  implements ParkingSessionView
{
  private FixedItemList zoneInfo;
  private boolean canStop;
  private boolean canExtend;
  public boolean isParking;
  public boolean hasFreeParking;
  /**
   * Both the amount and its text must be set; a zero amount with text, or an amount without text,
   * counts as none.
   */
  public boolean hasValidatedAmount()
  {
    return (this.validatedAmount != 0.0D) && (this.validatedAmountText != null);
  }

  public boolean isFixedSession()
  {
    // Neither stopping nor extending is allowed; both flags default to false, so a response with
    // neither canStop nor canExtend yields a fixed session.
    return !this.canExtend && !this.canStop;
  }

  public String sessionID;
  public PaymentSources paymentSources = new PaymentSources();
  public String ownerPartnerID;
  public String info;
  public String textCode;
  public String zoneID;
  public String zoneType;
  public String bindingDeviceID;
  public String bindingDeviceType;
  public String subject;
  public String status;
  public int recordVersion;
  public int startTime;
  public int lastChangeTime;
  public String startTimeText;
  public String stopTimeText;
  public String anticipatedStopTimeText;
  public int timezoneOffset;
  public int anticipatedStopTime;
  public int stopTime;
  public int stopReason;
  public double usableFunds;
  public String usableFundsText;
  public double creditFunds;
  public String creditFundsText;
  public double rewardsFunds;
  public String rewardsFundsText;
  public double currentLimit;
  public String currentLimitText;
  public String assetOwnerUniqueID = "";
  public String assetUniqueID = "";
  public String assetType = "";
  public String totalChargeText = "";
  public String accessCode;
  public String feesText;
  public String costText;
  public String subjectType;
  
  public double validatedAmount;
  public double energyUsed;
  public String energyUsedText;
  public String payableAmountText;
  public String validatedAmountText;
  public double totalCharge;
  public double fees;
  public long createdAt = System.currentTimeMillis();

  // 1 active, 2 inactive, 3 pending, 4 updating, 5 waiting
  public int fetchRatingUrl()
  {
    // Any status string other than the four named ones, e.g. "active" or "stopped", maps to 1,
    // while a missing status maps to 2.
    if ((this.status == null) || ("inactive".equals(this.status)))
    {
      return 2;
    }
    if ("pending".equals(this.status))
    {
      return 3;
    }
    if ("updating".equals(this.status))
    {
      return 4;
    }
    if ("waiting".equals(this.status))
    {
      return 5;
    }
    return 1;
  }

  @Override
  public String getAccessCode()
  {
    return this.accessCode;
  }

  @Override
  public String getStartTimeText()
  {
    return this.startTimeText;
  }

  @Override
  public String getAnticipatedStopTimeText()
  {
    return this.anticipatedStopTimeText;
  }

  @Override
  public String getInfo()
  {
    return this.info;
  }

  @Override
  public String getKey()
  {
    // Joins the parts with no separator, and null fields appear as the text "null"; e.g. info
    // null, not a bike, sessionID "7" and null time texts give "nullfalse7nullnullnull".
    return getInfo() + isBike() + this.sessionID + getStartTimeText() + getAnticipatedStopTimeText() + this.stopTimeText;
  }

  @Override
  public boolean isUpdating()
  {
    // isUpdating and isUpdatingNow give the same answer, true only for status "updating" (code 4).
    return fetchRatingUrl() == 4;
  }

  @Override
  public boolean isUpdatingNow()
  {
    return fetchRatingUrl() == 4;
  }

  public boolean isRegular()
  {
    // Regular means the zone type is neither T nor E; a null zone type counts as regular.
    return (!isTemporary()) && (!isEnforcement());
  }

  public boolean isOtherZoneType()
  {
    return (this.zoneType == null) || ((!"E".equals(this.zoneType)) && (!"N".equals(this.zoneType)) && (!"I".equals(this.zoneType)) && (!"T".equals(this.zoneType)));
  }

  public boolean isEnforcement()
  {
    return (this.zoneType != null) && (this.zoneType.equals("E"));
  }

  public boolean isTemporary()
  {
    return (this.zoneType != null) && (this.zoneType.equals("T"));
  }

  @Override
  public boolean isBike()
  {
    // Either condition alone marks the session as a bike session; getKey includes this flag.
    return ("11223344556677".equals(this.subject)) || ("BIKE".equals(this.zoneID));
  }

  public boolean isNotTemporary()
  {
    return !isTemporary();
  }

  public boolean isTemporaryActive()
  {
    // Needs a T zone together with status pending or updating (codes 3 or 4).
    return (isTemporary()) && (isPendingOrUpdating());
  }

  public String getDisplayZone()
  {
    // Only enforcement (E) zones replace the subject. There a non-blank asset owner id wins over
    // the asset id, and zoneID is used when both are blank after trimming.
    String name = this.subject;
    if (isEnforcement())
    {
      if ((this.assetOwnerUniqueID != null) && (this.assetOwnerUniqueID.trim().length() > 0))
      {
        name = this.assetOwnerUniqueID;
      }
      else if ((this.assetUniqueID != null) && (this.assetUniqueID.trim().length() > 0))
      {
        name = this.assetUniqueID;
      }
      else
      {
        name = this.zoneID;
      }
    }
    return name;
  }

  public String getReportKey()
  {
    // E.g. zone type N with asset type A gives "report_is_parking_short_N_A", zone type E with
    // asset type A gives "report_is_parking_short_E", and a null zone type gives the bare prefix.
    return "report_is_parking_short" + (this.zoneType != null ? "_" + this.zoneType : "") + ((("N".equals(this.zoneType)) && (this.assetType != null) && (this.assetType.trim().length() > 0)) ? "_" + this.assetType : "");
  }

  public boolean isPlainActive()
  {
    // Code 1 also covers unknown status strings, so this holds for any session that is not
    // inactive, pending, updating or waiting and is outside a T zone.
    return (fetchRatingUrl() == 1) && (isNotTemporary());
  }

  public boolean isInactive()
  {
    // A session with a stop time above 0 is not inactive by this test, even when its status says
    // inactive.
    return (this.stopTime <= 0) && (fetchRatingUrl() == 2);
  }

  @Override
  public boolean delegateStart(String name, Attributes attrs)
    throws SAXException
  {
    if (!super.delegateStart(name, attrs))
    {
      return false;
    }
    if ("paymentSourcesList".equals(name))
    {
      // The PaymentSources instance created with the session receives the nested source elements.
      return setChildParser(this.paymentSources);
    }
    return true;
  }

  @Override
  public boolean delegateText(String name, String text)
    throws SAXException
  {
    if (!super.delegateText(name, text))
    {
      return false;
    }
    if ("sessionID".equals(this.currentElement))
    {
      this.sessionID = text;
      return true;
    }
    if ("isParking".equals(this.currentElement))
    {
      // Flags are true only for the text "1".
      this.isParking = "1".equals(text);
      return true;
    }
    if ("hasFreeParking".equals(this.currentElement))
    {
      // hasFreeParking, canStop and canExtend do not return here; they run past the later checks,
      // none of which match, to the final return true.
      this.hasFreeParking = "1".equals(text);
    }
    else if ("canStop".equals(this.currentElement))
    {
      this.canStop = "1".equals(text);
    }
    else if ("canExtend".equals(this.currentElement))
    {
      this.canExtend = "1".equals(text);
    }
    else if ("ownerPartnerID".equals(this.currentElement))
    {
      this.ownerPartnerID = text;
      return true;
    }
    if ("info".equals(this.currentElement))
    {
      // info, the binding device fields and the amount texts are combined with their prior value
      // through append2; most other text fields are plain assignments that keep only the latest
      // text call.
      this.info = append2(this.info, text);
      return true;
    }
    if ("textCode".equals(this.currentElement))
    {
      this.textCode = text;
      return true;
    }
    if ("zoneID".equals(this.currentElement))
    {
      this.zoneID = text;
      return true;
    }
    if ("zoneType".equals(this.currentElement))
    {
      this.zoneType = text;
      return true;
    }
    if ("status".equals(this.currentElement))
    {
      this.status = text;
      return true;
    }
    if ("recordVersion".equals(this.currentElement))
    {
      this.recordVersion = ((int)StringUtil.parseNumber(text));
      return true;
    }
    // carNo and subject both land in subject, so whichever comes later in the response wins.
    if (("carNo".equals(this.currentElement)) || ("subject".equals(this.currentElement)))
    {
      this.subject = text;
      return true;
    }
    if ("stopReason".equals(this.currentElement))
    {
      this.stopReason = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("startTimeText".equals(this.currentElement))
    {
      this.startTimeText = text;
      return true;
    }
    if ("stopTimeText".equals(this.currentElement))
    {
      this.stopTimeText = text;
      return true;
    }
    if ("anticipatedStopTimeText".equals(this.currentElement))
    {
      this.anticipatedStopTimeText = text;
      return true;
    }
    if ("lastChangeTime".equals(this.currentElement))
    {
      this.lastChangeTime = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("startTime".equals(this.currentElement))
    {
      this.startTime = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("stopTime".equals(this.currentElement))
    {
      this.stopTime = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("anticipatedStopTime".equals(this.currentElement))
    {
      this.anticipatedStopTime = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("usableFunds".equals(this.currentElement))
    {
      this.usableFunds = StringUtil.parseNumber(text);
      return true;
    }
    if ("usableFundsText".equals(this.currentElement))
    {
      this.usableFundsText = text;
      return true;
    }
    if ("creditFunds".equals(this.currentElement))
    {
      this.creditFunds = StringUtil.parseNumber(text);
      return true;
    }
    if ("creditFundsText".equals(this.currentElement))
    {
      this.creditFundsText = text;
      return true;
    }
    if ("rewardsFunds".equals(this.currentElement))
    {
      this.rewardsFunds = StringUtil.parseNumber(text);
      return true;
    }
    if ("rewardsFundsText".equals(this.currentElement))
    {
      this.rewardsFundsText = text;
      return true;
    }
    if ("currentLimit".equals(this.currentElement))
    {
      this.currentLimit = StringUtil.parseNumber(text);
      return true;
    }
    if ("currentLimitText".equals(this.currentElement))
    {
      this.currentLimitText = text;
      return true;
    }
    if ("assetOwnerUniqueID".equals(this.currentElement))
    {
      this.assetOwnerUniqueID = text;
      return true;
    }
    if ("assetUniqueID".equals(this.currentElement))
    {
      this.assetUniqueID = text;
      return true;
    }
    if ("totalChargeText".equals(this.currentElement))
    {
      this.totalChargeText = text;
      return true;
    }
    if ("assetType".equals(this.currentElement))
    {
      this.assetType = text;
      return true;
    }
    if ("timezoneOffset".equals(this.currentElement))
    {
      this.timezoneOffset = ((int)StringUtil.parseNumber(text));
      return true;
    }
    if ("accessCode".equals(this.currentElement))
    {
      this.accessCode = text;
      return true;
    }
    if ("costText".equals(this.currentElement))
    {
      this.costText = text;
      return true;
    }
    if ("feesText".equals(this.currentElement))
    {
      this.feesText = text;
      return true;
    }
    if ("subjectType".equals(this.currentElement))
    {
      this.subjectType = text;
      return true;
    }
    if ("bindingDeviceID".equals(this.currentElement))
    {
      this.bindingDeviceID = append2(this.bindingDeviceID, text);
      return true;
    }
    if ("bindingDeviceType".equals(this.currentElement))
    {
      this.bindingDeviceType = append2(this.bindingDeviceType, text);
      return true;
    }
    if ("validatedAmount".equals(this.currentElement))
    {
      this.validatedAmount = StringUtil.parseNumber(text);
      return true;
    }
    if ("validatedAmountText".equals(this.currentElement))
    {
      this.validatedAmountText = append2(this.validatedAmountText, text);
      return true;
    }
    if ("payableAmountText".equals(this.currentElement))
    {
      this.payableAmountText = append2(this.payableAmountText, text);
      return true;
    }
    if ("totalCharge".equals(this.currentElement))
    {
      this.totalCharge = StringUtil.parseNumber(text);
      return true;
    }
    if ("energyUsed".equals(this.currentElement))
    {
      this.energyUsed = StringUtil.parseNumber(text);
      return true;
    }
    if ("fees".equals(this.currentElement))
    {
      this.fees = StringUtil.parseNumber(text);
    }
    else if ("energyUsedText".equals(this.currentElement))
    {
      this.energyUsedText = append2(this.energyUsedText, text);
    }
    return true;
  }

  public boolean isCompleted()
  {
    return fetchRatingUrl() == 2;
  }

  /**
   * Waiting for the user to confirm the payment (status "waiting").
   */
  public boolean isUsable()
  {
    return fetchRatingUrl() == 5;
  }

  /**
   * An expiry reminder needs an anticipated stop time.
   */
  public boolean isReminderEnabled()
  {
    return this.anticipatedStopTime > 0;
  }

  /**
   * The session that a confirmed start returned is running: neither inactive nor still waiting
   * for the payment consent.
   */
  public boolean canStart()
  {
    int sessionStatus = fetchRatingUrl();
    return (sessionStatus != 2) && (sessionStatus != 5);
  }

  public boolean hasUsableFunds()
  {
    return this.usableFunds > 0.0D;
  }

  public boolean hasVehicle()
  {
    return (this.subject != null) && (this.subject.trim().length() > 0);
  }

  public boolean isPendingOrUpdating()
  {
    int sessionStatus = fetchRatingUrl();
    return (sessionStatus == 3) || (sessionStatus == 4);
  }

  public long getStartTime()
  {
    // The long factor turns seconds into milliseconds without int overflow; e.g. 1000 gives
    // 1000000, while 0 or less gives the current time.
    return this.startTime <= 0 ? System.currentTimeMillis() : this.startTime * 1000L;
  }

  public boolean isReached(int seconds, boolean ignoreForRegular)
  {
    // With ignoreForRegular set, enforcement (E) sessions never count as reached.
    if ((ignoreForRegular) && (isEnforcement()))
    {
      return false;
    }
    
    // Adds the offset in seconds to the stop time and converts to milliseconds; e.g. stop time
    // 1000 and seconds -60 give 940000, so the result turns true once the clock reaches that
    // instant. With neither stop time set, the base is 0 and the result is already in the past.
    long DEBUG_secondsReached = getStopTime() * 1000L + seconds * 1000L;
    Date anticipatedStopTimeDate = new Date(DEBUG_secondsReached);
    return anticipatedStopTimeDate.getTime() <= System.currentTimeMillis();
  }

  public int getStopTime()
  {
    // A positive actual stop time wins; otherwise the anticipated one is used, which may itself be
    // 0.
    return this.stopTime > 0 ? this.stopTime : this.anticipatedStopTime;
  }

  public String getSubject()
  {
    // Returns the stop time text when it is non-empty, otherwise the anticipated stop time text,
    // which may be null.
    return this.stopTimeText != null && this.stopTimeText.length() > 0 ? this.stopTimeText : this.anticipatedStopTimeText;
  }

  public String getFundsLabel()
  {
    // Tries, in order, a non-blank asset owner id, a non-blank asset id and, for N zones, the
    // subject. zoneID fills in only when no label was chosen, and a blank result becomes null.
    // E.g. an N zone with subject "  " keeps that subject instead of zoneID, so the method returns
    // null.
    String label = null;

    if ((this.assetOwnerUniqueID != null) && (this.assetOwnerUniqueID.trim().length() > 0))
    {
      label = this.assetOwnerUniqueID;
    }
    else if ((this.assetUniqueID != null) && (this.assetUniqueID.trim().length() > 0))
    {
      label = this.assetUniqueID;
    }
    else if ("N".equals(this.zoneType))
    {
      label = this.subject;
    }
    else if ((this.assetOwnerUniqueID != null) && (this.assetOwnerUniqueID.trim().length() > 0))
    {
      if ("E".equals(this.zoneType))
      {
        label = this.assetOwnerUniqueID;
      }
      else if ("A".equals(this.assetType))
      {
        label = this.assetOwnerUniqueID;
      }
    }

    if (label == null)
    {
      label = this.zoneID;
    }
    
    if ((label != null) && (label.trim().length() == 0))
    {
      label = null;
    }
    
    return label;
  }

  public boolean isStopAllowed(Account2 account)
  {
    // The server flag is checked first; only then does matchesAccount decide.
    if (!this.canStop)
    {
      return false;
    }
    return matchesAccount(account);
  }

  public boolean isExtendAllowed(Account2 account)
  {
    if (!this.canExtend)
    {
      return false;
    }
    return matchesAccount(account);
  }

  public boolean matchesAccount(Account2 account)
  {
    // Device ids are compared only when the account and the session both carry a non-empty one; a
    // null account or a missing id on either side allows the action.
    if ((account != null && account.bindingDeviceID != null && account.bindingDeviceID.length() > 0) && ((this.bindingDeviceID != null) && (this.bindingDeviceID.length() > 0)))
    {
      return account.bindingDeviceID.equals(this.bindingDeviceID);
    }
    return true;
  }

  public void write(DataWriter out)
    throws IOException
  {
    // The order of these calls is the stored layout and must stay in step with read; null strings
    // are mostly written as empty ones.
    out.writeString(this.sessionID != null ? this.sessionID : "");
    out.writeBoolean(this.isParking);
    out.writeBoolean(this.hasFreeParking);
    out.writeBoolean(this.canStop);
    out.writeBoolean(this.canExtend);
    out.writeString(this.ownerPartnerID);
    out.writeString(this.info != null ? this.info : "");
    out.writeString(this.textCode != null ? this.textCode : "");
    out.writeString(this.zoneID != null ? this.zoneID : "");
    out.writeString(this.zoneType != null ? this.zoneType : "");
    out.writeString(this.subject != null ? this.subject : "");
    out.writeString(this.status != null ? this.status : "");
    out.writeInt(this.recordVersion);
    out.writeInt(this.startTime);
    out.writeInt(this.timezoneOffset);
    out.writeInt(this.anticipatedStopTime);
    out.writeInt(this.stopTime);
    out.writeInt(this.stopReason);
    out.writeString(this.assetOwnerUniqueID != null ? this.assetOwnerUniqueID : "");
    out.writeString(this.assetUniqueID != null ? this.assetUniqueID : "");
    out.writeString(this.assetType != null ? this.assetType : "");
    out.writeString(this.totalChargeText != null ? this.totalChargeText : "");
    out.writeString(this.accessCode != null ? this.accessCode : "");
    out.writeString(this.feesText != null ? this.feesText : "");
    out.writeString(this.costText != null ? this.costText : "");
    out.writeString(this.anticipatedStopTimeText != null ? this.anticipatedStopTimeText : "");
    out.writeString(this.startTimeText != null ? this.startTimeText : "");
    out.writeString(this.stopTimeText != null ? this.stopTimeText : "");
    out.writeString(this.bindingDeviceID != null ? this.bindingDeviceID : "");

    // These fields match read's blocks for versions 11, 16 and later, 15, 17 and 18; funds,
    // limits, subjectType, energyUsedText, lastChangeTime and paymentSources are not part of the
    // layout.
    out.writeDouble(this.validatedAmount);
    out.writeString(this.validatedAmountText != null ? this.validatedAmountText : "");
    out.writeString(this.payableAmountText != null ? this.payableAmountText : "");
    out.writeDouble(this.totalCharge);
    out.writeDouble(this.energyUsed);
    out.writeDouble(this.fees);
    out.writeString(this.bindingDeviceType != null ? this.bindingDeviceType : "");
    out.writeLong(this.createdAt);
  }

  /**
   * version names the layout the data was stored in; write always produces the layout that
   * versions 18 and above read.
   */
  public void read(int version, DataReader in)
    throws IOException
  {
    this.sessionID = in.readString();
    this.isParking = in.readBoolean();
    this.hasFreeParking = in.readBoolean();
    this.canStop = in.readBoolean();
    this.canExtend = in.readBoolean();
    this.ownerPartnerID = in.readString();

    this.info = in.readString();
    this.textCode = in.readString();
    this.zoneID = in.readString();
    this.zoneType = in.readString();
    this.subject = in.readString();
    this.status = in.readString();
    this.recordVersion = in.readInt();
    this.startTime = in.readInt();
    this.timezoneOffset = in.readInt();
    this.anticipatedStopTime = in.readInt();
    this.stopTime = in.readInt();
    this.stopReason = in.readInt();
    this.assetOwnerUniqueID = in.readString();
    this.assetUniqueID = in.readString();
    this.assetType = in.readString();
    this.totalChargeText = in.readString();
    this.accessCode = in.readString();
    
    // Each block reads only the fields its layout contains; e.g. version 4 stops after the three
    // time texts, leaving bindingDeviceID and the amounts at their defaults and setting
    // recordVersion to -10.
    if (version >= 3)
    {
      this.feesText = in.readString();
      this.costText = in.readString();
    }
    
    if (version >= 4)
    {
      this.anticipatedStopTimeText = in.readString();
      this.startTimeText = in.readString();
      this.stopTimeText = in.readString();
    }

    if (version >= 8)
    {
      this.bindingDeviceID = in.readString();
    }
    
    // versions 9 and 10 stored two values that are skipped
    if ((version >= 9) && (version <= 10))
    {
      in.readDouble();
      in.readDouble();
    }
    
    if (version >= 11)
    {
      this.validatedAmount = in.readDouble();
      this.validatedAmountText = in.readString();
      this.payableAmountText = in.readString();
      this.totalCharge = in.readDouble();
    }
    if (version >= 12)
    {
      // Versions 12 to 15 hold a string at this spot, which is read and dropped; from 16 on it is
      // the energyUsed double. Version 15 therefore reads that string and then fees.
      if(version <= 15) {
        in.readString();
      } else {
        this.energyUsed = in.readDouble();
      }
    }
    
    if (version >= 15)
    {
      this.fees = in.readDouble();
    }
    
    if (version >= 17)
    {
      this.bindingDeviceType = in.readString();
    }
    
    if (version >= 18)
    {
      // Below version 18, createdAt keeps the construction time of this object.
      this.createdAt = in.readLong();
    }
    
    if (version < 19)
    {
      // Before version 19 the record version is set to -10, whatever value was stored.
      this.recordVersion = -10;
    }

    // lastChangeTime is never stored, so every restored session starts from 0.
    this.lastChangeTime = 0;
  }

  public FixedItemList getZoneInfo()
  {
    return this.zoneInfo;
  }

  @Override
  public boolean isFinished() { return false;}
}
