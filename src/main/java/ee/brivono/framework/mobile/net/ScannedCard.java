package ee.brivono.framework.mobile.net;

/**
 * A payment card read by the card scanner. The card index is its type: 1 AMEX, 2 VISA,
 * 3 MASTERCARD, 4 DISCOVER, 0 other.
 */
public class ScannedCard {

    private int cardIndex;
    private String pan;
    private int month;
    private int year;
    private String csc;

    public ScannedCard(int cardIndex, String pan, int month, int year, String csc) {
        this.cardIndex = cardIndex;
        this.pan = pan;
        this.month = month;
        this.year = year;
        this.csc = csc;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public String getPan() {
        return pan;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public String getCsc() {
        return csc;
    }
}
