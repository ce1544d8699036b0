/*
 * Holds the card as plain public fields, many named like the result's JSON keys such as birth,
 * cardNo and period; fields left unset stay null.
 */
package cn.com.senter.model;

/**
 * The card as a Handler message carries it, read back from the result's JSON.
 */
public class IdentityCardZ {
    public String type;
    public String name;
    public String enname;
    public String gender;
    public String genderCode;
    public String ethnicity;
    public String ehtnicCode;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    public String period;
    /**
     * Holds dotted dates such as "2020.01.01", as the read under code 6599 shows.
     */
    public String startDate;
    public String endDate;
    public String version;
    public String oldVerRele;
    public String passnumber;
    public String numberofissue;
    public String dn;

    /**
     * The JPEG photo, which the tests expect to equal the byte[] sent with message 40000004.
     */
    public byte[] avatar;
    public String pictureBase64;
    public byte[] picwlt;

    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public String procId;
    public String photoSign;
    public String photoSignField;
    public String SignStrField;
}
