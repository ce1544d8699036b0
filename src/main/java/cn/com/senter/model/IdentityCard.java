/*
 * Holds one card's data as public mutable fields with no logic. Every field is null, or 0 for
 * httpresult, until a reader fills it, and nothing keeps related fields consistent.
 */
package cn.com.senter.model;

/**
 * One second-generation ID card as IdCardParser reads it from the card's text file, with what
 * CommonControl adds from the read (photo, signatures, reader keys).
 */
public class IdentityCard {
    public String name;
    public String enname;
    public String ennameBack;
    public String gender;
    public String ehtnic;
    public String birthday;
    public String address;
    public String number;
    public String signedBy;
    public String startDate;
    public String endDate;
    public String type;
    public String version;
    public String oldVerRele;
    public String passnumber;
    public String numberofissue;

    public String DN;
    public String SAMID;
    public String UID;
    /**
     * originalBytes and originalString are set independently, so code that changes one must update
     * the other itself.
     */
    public byte[] originalBytes;
    public String originalString;
    public byte[] picwlt;

    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public String procId;
    public String photoSign;
    public String photoSignField;
    public String SignStrField;

    public int httpresult;
    public String factory_id;
    public String device_id;
    public String device_pid;
    public String device_vid;
}
