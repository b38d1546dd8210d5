/*
 * Holds one account as parsed from an XML response through SAX callbacks. delegateStart hands the
 * parking, carsList and idcardsList elements to child parsers and records partner ids, while
 * delegateText fills the scalar fields by the name of the current element. Each handler first
 * defers to the ResponseParser superclass and stops with false when that call returns false. The
 * parsed ParkingSession drives the state checks here, using the status codes from its
 * fetchRatingUrl. The display helpers choose between contact names and account names by account
 * type.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.StringUtil;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Account2 
  extends ResponseParser 
{
  /**
   * Replaced by a fresh instance for every parking element, so a later response does not mix into
   * the old session; getParkingState still guards against null.
   */
  public ParkingSession parking = new ParkingSession();
  public String contactFirstname;
  public String contactSurname;
  public String contactIDCode;
  public String subscribingPartnerID;
  public String defaultCarNo;

  /**
   * Set in milliseconds when the object is built; fetchRatingUrl returns it unchanged.
   */
  private long creationTime = System.currentTimeMillis();
  private String authToken;

  public boolean isPhoneVerified;
  public String classID;
  public String name;
  public String surname;
  public String accountType;
  public String accountStatus;
  public String fundingType;
  public String billingType;
  public double availableFunds;
  public double creditLimit;
  public String idCode;
  public String registrationNumber;
  public String contactEmail;
  public String bindingDeviceID;
  public String accessToken;
  public boolean isTemporaryPIN;
  public String accountID;

  public String addressStreet;

  public String addressLocality;
  public String addressIndex;
  public String addressState;
  public String addressCountry;

  /**
   * Starts true, so an account whose response has no isAccountAdmin element counts as admin; the
   * element sets it false unless its text is exactly "1".
   */
  public boolean isAccountAdmin = true;
  public double serviceLimit;
  public String currentLimitText;
  public double currentLimit;
  public int warningPeriod;
  public int autoStopPeriod;

  /**
   * partnerIDs, partnerIDList and partnerIDUpper grow together, one entry per partner element, so
   * index i in each refers to the same partner: partnerIDs gets the element text, the other two
   * the id attribute as given and in upper case.
   */
  public Vector partnerIDs = new Vector();
  public Vector partnerIDList = new Vector(); //ids
  public Vector partnerIDUpper = new Vector(); // id's uppercased for comparison

  public String availableFundsText;

  public CarList carsList = new CarList();

  public IdCardList idcardsList = new IdCardList();

  /**
   * Turns on the car pages and auto-charge of the subscription plan: element planFlagEnabled, "1".
   */
  public boolean planFlagEnabled;

  /**
   * The account tops up its own funds (funding type "P", prepaid); set with fundingType.
   */
  public boolean fundingEnabled;

  /**
   * The account was registered on the web and still has to be stored from the app. No response
   * element sets it, so it stays false.
   */
  public boolean webRegistration;

  public long fetchRatingUrl()
  {
    return this.creationTime;
  }

  /**
   * Relies on getParkingState returning 2 for a null session, so the && stops before
   * parking.isTemporary() could run on null; true only for a pending session (code 3) outside a T
   * zone.
   */
  public boolean isPendingParking()
  {
    return getParkingState() == 3 && !this.parking.isTemporary();
  }

  public int getParkingState()
  {
    // A missing session gives 2, the same code as a session with a null or inactive status, so
    // callers see no session as an inactive one.
    return this.parking == null ? 2 : this.parking.fetchRatingUrl();
  }

  @Override
  public String testRatingDialog()
  {
    return this.authToken;
  }

  @Override
  public boolean delegateStart(String name, Attributes attrs)
    throws SAXException
  {
    // A false from the superclass ends handling before any account element is looked at.
    if (!super.delegateStart(name, attrs))
    {
      return false;
    }
    //partner
    if ("partner".equals(name))
    {
      // The id attribute must be present, since it is upper-cased on the next line; the empty
      // placeholder in partnerIDs is overwritten by delegateText with the element's text.
      this.partnerIDList.addElement(attrs.getValue("id"));
      this.partnerIDUpper.addElement(attrs.getValue("id").toUpperCase());
      this.partnerIDs.addElement("");
      return true;
    }
    
    if ("parking".equals(name))
    {
      // The new session gets this subtree as child parser, whereas the car and id-card lists reuse
      // the instances created with this object instead of being replaced.
      this.parking = new ParkingSession();
      return setChildParser(this.parking);
    }
    if ("carsList".equals(name))
    {
      return setChildParser(this.carsList);
    }
    if ("idcardsList".equals(name))
    {
      return setChildParser(this.idcardsList);
    }
    return true;
  }

  public boolean isFreeAccount()
  {
    // Free means account type A, funding type M, zero funds and zero credit, and no session in
    // state 1; e.g. A, M, 0.0, 0.0 with a pending session (3) is free, the same with an active
    // session is not.
    return 
      "A".equals(this.accountType) && 
      "M".equals(this.fundingType) && 
      this.availableFunds == 0.0D && 
      this.creditLimit == 0.0D && 
      (this.parking == null || this.parking.fetchRatingUrl() != 1);
  }

  @Override
  public boolean delegateText(String name, String text)
    throws SAXException
  {
    if (!super.delegateText(name, text))
    {
      return false;
    }
    
    // Matches on currentElement, not on the name parameter; the text goes into the last
    // placeholder added by delegateStart, so it needs a partner start before it.
    if ("partner".equals(this.currentElement))
    {
      this.partnerIDs.setElementAt(text, this.partnerIDs.size() - 1);
      return true;
    }

    if ("accountType".equals(this.currentElement))
    {
      // Text fields are combined with their previous value through append2, while numeric fields
      // below are parsed from each text call alone and overwrite the last result.
      this.accountType = append2(this.accountType, text);
      return true;
    }
    
    if ("accountStatus".equals(this.currentElement))
    {
      this.accountStatus = append2(this.accountStatus, text);
      return true;
    }
    
    if ("fundingType".equals(this.currentElement))
    {
      this.fundingType = append2(this.fundingType, text);
      // Recomputed on every fundingType update, so it follows the combined value: true only when
      // that equals "P".
      this.fundingEnabled = "P".equals(this.fundingType);
      return true;
    }
    
    if ("billingType".equals(this.currentElement))
    {
      this.billingType = append2(this.billingType, text);
      return true;
    }
    
    if ("availableFunds".equals(this.currentElement))
    {
      this.availableFunds = StringUtil.parseNumber(text);
      return true;
    }
    
    if ("creditLimit".equals(this.currentElement))
    {
      this.creditLimit = StringUtil.parseNumber(text);
      return true;
    }
    
    if ("serviceLimit".equals(this.currentElement))
    {
      this.serviceLimit = StringUtil.parseNumber(text);
      return true;
    }
    
    if ("currentLimit".equals(this.currentElement))
    {
      this.currentLimit = StringUtil.parseNumber(text);
      return true;
    }
    
    if ("currentLimitText".equals(this.currentElement))
    {
      this.currentLimitText = append2(this.currentLimitText, text);
      return true;
    }

    if ("warningPeriod".equals(this.currentElement))
    {
      // The parsed number is cast to int, so a fraction is dropped: a parsed 30.7 becomes 30.
      this.warningPeriod = ((int)StringUtil.parseNumber(text));
      return true;
    }
    
    if ("autoStopPeriod".equals(this.currentElement))
    {
      this.autoStopPeriod = ((int)StringUtil.parseNumber(text));
      return true;
    }
    
    if ("defaultCarNo".equals(this.currentElement))
    {
      this.defaultCarNo = append2(this.defaultCarNo, text);
      return true;
    }
    
    if ("isPhoneVerified".equals(this.currentElement))
    {
      // Only the exact text "1" gives true; "true", "0" or empty text all give false.
      this.isPhoneVerified = "1".equals(text);
      return true;
    }
    
    if ("planFlagEnabled".equals(this.currentElement))
    {
      this.planFlagEnabled = "1".equals(text);
      return true;
    }
    
    if ("classID".equals(this.currentElement))
    {
      this.classID = append2(this.classID, text);
      return true;
    }
    
    if ("name".equals(this.currentElement))
    {
      this.name = append2(this.name, text);
      return true;
    }
    
    if ("contactFirstname".equals(this.currentElement))
    {
      this.contactFirstname = append2(this.contactFirstname, text);
      return true;
    }
    
    if ("contactSurname".equals(this.currentElement))
    {
      this.contactSurname = append2(this.contactSurname, text);
      return true;
    }
    
    if ("surname".equals(this.currentElement))
    {
      this.surname = append2(this.surname, text);
      return true;
    }
    
    if ("contactEmail".equals(this.currentElement))
    {
      this.contactEmail = append2(this.contactEmail, text);
      return true;
    }
    
    if ("addressStreet".equals(this.currentElement))
    {
      this.addressStreet = append2(this.addressStreet, text);
      return true;
    }
    
    if ("addressLocality".equals(this.currentElement))
    {
      this.addressLocality = append2(this.addressLocality, text);
      return true;
    }
    
    if ("addressIndex".equals(this.currentElement))
    {
      this.addressIndex = append2(this.addressIndex, text);
      return true;
    }
    
    if ("addressState".equals(this.currentElement))
    {
      this.addressState = append2(this.addressState, text);
      return true;
    }
    
    if ("addressCountry".equals(this.currentElement))
    {
      this.addressCountry = append2(this.addressCountry, text);
      return true;
    }
    
    if ("availableFundsText".equals(this.currentElement))
    {
      this.availableFundsText = append2(this.availableFundsText, text);
      return true;
    }

    if ("language".equals(this.currentElement))
    {
      // A language element has no return here; it runs past the remaining checks, none of which
      // match, to the final return true.
      this.language = append2(this.language, text);
    } else if ("authToken".equals(this.currentElement)) {
      this.authToken = append2(this.authToken, text);
      return true;
    }
    
    if ("isAccountAdmin".equals(this.currentElement))
    {
      this.isAccountAdmin = "1".equals(text);
      return true;
    }
    
    if ("accountID".equals(this.currentElement))
    {
     this.accountID = append2(this.accountID, text);
     return true;
    }
    
    if ("idCode".equals(this.currentElement))
    {
      this.idCode = append2(this.idCode, text);
      return true;
    }
    
    if ("registrationNumber".equals(this.currentElement))
    {
      this.registrationNumber = append2(this.registrationNumber, text);
      return true;
    }
 
    if ("contactIDCode".equals(this.currentElement))
    {
      this.contactIDCode = append2(this.contactIDCode, text);
      return true;
    }
    
    if ("bindingDeviceID".equals(this.currentElement))
    {
      this.bindingDeviceID = append2(this.bindingDeviceID, text);
      return true;
    }

    if ("accessToken".equals(this.currentElement))
    {
      this.accessToken = append2(this.accessToken, text);
    } else if ("isTemporaryPIN".equals(this.currentElement)) {
      this.isTemporaryPIN = "1".equals(text);
    } else if ("subscribingPartnerID".equals(this.currentElement)) {
      this.subscribingPartnerID = append2(this.subscribingPartnerID, text);
      // An empty subscribing partner id is stored as null, so an empty element and a missing one
      // look the same.
      if ((this.subscribingPartnerID != null) && (this.subscribingPartnerID.length() == 0))
      {
        this.subscribingPartnerID = null;
      }
    }
    return true;
  }

  public String getDisplayName()
  {
    // Type C accounts show the contact person's first name, all others the account name; a missing
    // value gives an empty string, never null.
    if ("C".equals(this.accountType))
    {
      return this.contactFirstname != null ? this.contactFirstname : "";
    }
    return this.name != null ? this.name : "";
  }

  public String getDisplaySurname()
  {
    if ("C".equals(this.accountType))
    {
      return this.contactSurname != null ? this.contactSurname : "";
    }
    return this.surname != null ? this.surname : "";
  }
}
