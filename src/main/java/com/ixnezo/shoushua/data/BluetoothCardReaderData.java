/*
 * A plain holder for eight strings gathered from a card swipe. Each has a getter and setter with
 * no checks, so any field is null until someone sets it.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:刷卡器读到的卡数据
 */
public class BluetoothCardReaderData {
    private String cardNo;
    private String PSAMTrack;
    private String cardSerial;
    private String emvDataInfo;
    private String cardexpiryDate;
    private String PSAMNo;
    /**
     * An amount kept as a string, so nothing here parses or rounds it.
     */
    private String cash;
    private String PSAMPIN;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPSAMTrack() {
        return PSAMTrack;
    }

    public void setPSAMTrack(String PSAMTrack) {
        this.PSAMTrack = PSAMTrack;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public String getEmvDataInfo() {
        return emvDataInfo;
    }

    public void setEmvDataInfo(String emvDataInfo) {
        this.emvDataInfo = emvDataInfo;
    }

    public String getCardexpiryDate() {
        return cardexpiryDate;
    }

    public void setCardexpiryDate(String cardexpiryDate) {
        this.cardexpiryDate = cardexpiryDate;
    }

    public String getPSAMNo() {
        return PSAMNo;
    }

    public void setPSAMNo(String PSAMNo) {
        this.PSAMNo = PSAMNo;
    }

    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public String getPSAMPIN() {
        return PSAMPIN;
    }

    public void setPSAMPIN(String PSAMPIN) {
        this.PSAMPIN = PSAMPIN;
    }

    @Override
    public String toString() {
        // Lists every field except PSAMPIN, so logging the object leaves that value out.
        return "BluetoothCardReaderData{cardNo='" + cardNo + "', PSAMTrack='" + PSAMTrack + "', cardSerial='"
                + cardSerial + "', emvDataInfo='" + emvDataInfo + "', cardexpiryDate='" + cardexpiryDate
                + "', PSAMNo='" + PSAMNo + "', cash='" + cash + "'}";
    }
}
