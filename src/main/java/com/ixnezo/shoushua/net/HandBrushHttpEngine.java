/*
 * Sends every server request of the app through one shared instance. Each public method turns its
 * arguments into alternating name and value strings and calls send, which builds the address and
 * passes it, with the apiId and reply type, to HttpEngine.post. onReply keeps the user from a
 * successful SignIn (apiId 3) and saves it through HandBrushUtil. getUserData returns that cached
 * user, or loads the saved copy when nothing is cached yet.
 */
package com.ixnezo.shoushua.net;

import com.gokuai.library.HttpEngine;
import com.google.gson.reflect.TypeToken;
import com.ixnezo.shoushua.data.AppBean;
import com.ixnezo.shoushua.data.AuthData;
import com.ixnezo.shoushua.data.BankEntity;
import com.ixnezo.shoushua.data.BankaBillData;
import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.data.CameraCard;
import com.ixnezo.shoushua.data.CashFeeData;
import com.ixnezo.shoushua.data.CityData;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.JoinAgent;
import com.ixnezo.shoushua.data.KehuData;
import com.ixnezo.shoushua.data.LeverUpdate;
import com.ixnezo.shoushua.data.LijiDaikuan;
import com.ixnezo.shoushua.data.LirunData;
import com.ixnezo.shoushua.data.MainBannerData;
import com.ixnezo.shoushua.data.MainMessageData;
import com.ixnezo.shoushua.data.MainPosData;
import com.ixnezo.shoushua.data.MessageCountData;
import com.ixnezo.shoushua.data.MoreInfo;
import com.ixnezo.shoushua.data.MyInfo;
import com.ixnezo.shoushua.data.MyProfiteListData;
import com.ixnezo.shoushua.data.Mycustomer;
import com.ixnezo.shoushua.data.NetResult;
import com.ixnezo.shoushua.data.NewRateData;
import com.ixnezo.shoushua.data.NoCardInfo;
import com.ixnezo.shoushua.data.OffshoreBillData;
import com.ixnezo.shoushua.data.PayRedBagData;
import com.ixnezo.shoushua.data.ProvinceData;
import com.ixnezo.shoushua.data.RecommRedBagData;
import com.ixnezo.shoushua.data.ResponseResult;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.data.WaitTakeNowData;
import com.ixnezo.shoushua.data.ZhiHnagData;
import com.ixnezo.shoushua.data.SettlementRow;
import com.ixnezo.shoushua.data.SettlementRecords;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import myapplication.activity.ItemEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The app's requests to its server: each posts its arguments as a form to {@code URL_API_SERVER/api/<method>}
 * and hands the listener the reply, parsed into the type its callers read, under the method's apiId.
 * The apiIds 9, 61 and 101 belong to requests of screens not in this class.
 */
public class HandBrushHttpEngine extends HttpEngine {
    /** The server's address, without a trailing slash; BrushApplication sets it from the config. */
    public static String URL_API_SERVER;
    /**
     * Created lazily by getInstance and never replaced after that.
     */
    private static HandBrushHttpEngine instance;

    /**
     * volatile so that a user cached by onReply on one thread is seen by getUserData on another.
     * It is null until one of them sets it.
     */
    private volatile UserData userData;

    /**
     * synchronized so two first calls cannot create two engines; every later call returns the same
     * object.
     */
    public static synchronized HandBrushHttpEngine getInstance() {
        if (instance == null) {
            instance = new HandBrushHttpEngine();
        }
        return instance;
    }

    /** The user of the last successful sign-in. */
    public UserData getUserData() {
        // Loads from HandBrushUtil's saved copy. If that also gives null, nothing is cached, so
        // the next call tries again.
        if (userData == null) {
            userData = HandBrushUtil.getUserInfoData();
        }
        return userData;
    }

    @Override
    protected Object onReply(int apiId, Object result) {
        // Only a SignIn reply whose code equals 0 replaces the cache. The cast holds because
        // SignIn asks for UserData.class. Integer.valueOf(0).equals is false for a null code, so a
        // reply without a code is skipped instead of throwing on unboxing. Every reply is returned
        // unchanged.
        if (apiId == 3 && result != null && Integer.valueOf(0).equals(((UserData) result).getResultCode())) {
            userData = (UserData) result;
            // Keeps HandBrushUtil's saved copy the same as the cached object.
            HandBrushUtil.setUserInfoData(null, userData);
        }
        return result;
    }

    /**
     * nameValues alternate name and value, so an odd count leaves a name without a value. For
     * example, SignIn posts phone, password and brand to URL_API_SERVER + "/api/SignIn".
     * URL_API_SERVER must be set first, because a null prefix is concatenated as the text "null".
     * apiIds are how replies are told apart, and no two methods here share one.
     */
    private void send(DataListener listener, int apiId, String method, Type type, String... nameValues) {
        post(listener, apiId, URL_API_SERVER + "/api/" + method, type, nameValues);
    }

    /**
     * Returns the Type ArrayList<element>. Passing ArrayList.class alone would lose the element
     * class to erasure, so the items would not be read as that class.
     */
    private static Type listOf(Class<?> element) {
        return TypeToken.getParameterized(ArrayList.class, element).getType();
    }

    /**
     * apiId 3 is the one onReply watches, so a successful reply here also becomes the cached user.
     */
    public void SignIn(DataListener l, String phone, String password, String brand) {
        send(l, 3, "SignIn", UserData.class, "phone", phone, "password", password, "brand", brand);
    }

    /**
     * The reply is read as UserData, but with apiId 4 it is not cached by onReply.
     */
    public void regist(DataListener l, String phone, String password, String recommPhone, String authCode, String brand) {
        send(l, 4, "regist", UserData.class, "phone", phone, "password", password, "recommPhone", recommPhone,
                "authCode", authCode, "brand", brand);
    }

    /** type "0": a code for registering. */
    public void obtainAuthCode(DataListener l, String phone, String type, String brand) {
        // Same reply type as regist and, like it, not cached.
        send(l, 14, "obtainAuthCode", UserData.class, "phone", phone, "type", type, "brand", brand);
    }

    /**
     * Takes no form fields; the reply is a list of BankEntity.
     */
    public void getBanks(DataListener l) {
        send(l, 5, "getBanks", listOf(BankEntity.class));
    }

    /**
     * Branches of bank bankId that match keyword, as a list of BranchData.
     */
    public void searchBank(DataListener l, String keyword, String bankId) {
        send(l, 12, "searchBank", listOf(BranchData.class), "keyword", keyword, "bankId", bankId);
    }

    /**
     * Both pass and confirmPass are sent to the server; nothing here compares them.
     */
    public void resetPass(DataListener l, String phone, String pass, String confirmPass, String authCode) {
        send(l, 16, "resetPass", ResponseResult.class, "phone", phone, "pass", pass, "confirmPass", confirmPass,
                "authCode", authCode);
    }

    public void queryProvince(DataListener l) {
        send(l, 28, "queryProvince", listOf(ProvinceData.class));
    }

    /**
     * provinceId is sent as a String, while ProvinceData holds province_id as an int.
     */
    public void queryCity(DataListener l, String provinceId) {
        send(l, 29, "queryCity", listOf(CityData.class), "provinceId", provinceId);
    }

    /** Orders card readers: types, counts and amounts (yuan for all of a kind), comma-separated, one per kind. */
    public void deviceShop(DataListener l, String saru, String name, String phone, String area, String address,
                           String types, String counts, String moneys) {
        // Entries of types, counts and moneys line up by position. For example, types "A,B",
        // counts "2,1" and moneys "200,50" order two of A for 200 yuan and one of B for 50.
        // Nothing here checks that the three lists have the same length.
        send(l, 68, "deviceShop", UserData.class, "saru", saru, "name", name, "phone", phone, "area", area,
                "address", address, "types", types, "counts", counts, "moneys", moneys);
    }

    /** amount in fen; bizType "S" a reader order, "U" an upgrade. */
    public void weChatFacePay(DataListener l, String amount, String saru, String bizType) {
        // The reply is a FacePayData whose codeUrl holds the QR content and whose orderNo is what
        // order_state takes. For example, 12.50 yuan is sent as amount "1250".
        send(l, 20, "weChatFacePay", FacePayData.class, "amount", amount, "saru", saru, "bizType", bizType);
    }

    public void aliFacePay(DataListener l, String amount, String saru, String bizType) {
        // Same fields, units and reply as weChatFacePay, under apiId 21.
        send(l, 21, "aliFacePay", FacePayData.class, "amount", amount, "saru", saru, "bizType", bizType);
    }

    public void mycustomer(DataListener l, String saru) {
        // The reply parses into Mycustomer, a different type from the paged KehuData of
        // mykehuitem.
        send(l, 36, "mycustomer", Mycustomer.class, "saru", saru);
    }

    public void rpgrade(DataListener l, String saru) {
        send(l, 105, "rpgrade", UserData.class, "saru", saru);
    }

    public void main_update(DataListener l, String saru) {
        // The reply parses into AppBean, the same type code_payment uses.
        send(l, 107, "main_update", AppBean.class, "saru", saru);
    }

    public void mainmessage(DataListener l, String saru) {
        // A list of notices, each carrying only msContent.
        send(l, 56, "mainmessage", listOf(MainMessageData.class), "saru", saru);
    }

    public void main_redbag_message(DataListener l, String saru) {
        send(l, 106, "main_redbag_message", UserData.class, "saru", saru);
    }

    public void modifyPassword(DataListener l, String saru, String oldPass, String newPass, String brand) {
        // Unlike resetPass, this needs the old password and sends no confirmation.
        send(l, 10, "modifyPassword", UserData.class, "saru", saru, "oldPass", oldPass, "newPass", newPass,
                "brand", brand);
    }

    public void banderDeviceSn(DataListener l, String sn, String saru) {
        send(l, 34, "banderDeviceSn", UserData.class, "sn", sn, "saru", saru);
    }

    public void leverupdate(DataListener l, String saru, String level) {
        // level is a String naming the target level; the cost and rates in the reply are for that
        // level.
        send(l, 35, "leverupdate", LeverUpdate.class, "saru", saru, "level", level);
    }

    /** type "AGENT" or "CUSTOMER". */
    public void profitedetail(DataListener l, String saru, String type) {
        send(l, 37, "profitedetail", LirunData.class, "saru", saru, "type", type);
    }

    public void myinfo(DataListener l, String saru) {
        send(l, 38, "myinfo", MyInfo.class, "saru", saru);
    }

    /** money in yuan, days the loan's term. */
    public void lijidaikuan(DataListener l, String saru, String money, String days) {
        // Its reply gives the orderNum that loan sends as a field.
        send(l, 43, "lijidaikuan", LijiDaikuan.class, "saru", saru, "money", money, "days", days);
    }

    public void loan(DataListener l, String phone, String name, String gender, String saru, String age,
                     String company, String companyPhone, String salary, String orderNum, String address,
                     String urgentName, String urgentPhone, String acctName, String bankName, String cardNo,
                     String img1, String img2, String img3, String img4) {
        // Twenty fields in one form. img1 to img4 are sent as the strings given, so each image
        // must already be encoded as text.
        send(l, 30, "loan", ResponseResult.class, "phone", phone, "name", name, "gender", gender, "saru", saru,
                "age", age, "company", company, "companyPhone", companyPhone, "salary", salary,
                "orderNum", orderNum, "address", address, "urgentName", urgentName, "urgentPhone", urgentPhone,
                "acctName", acctName, "bankName", bankName, "cardNo", cardNo,
                "img1", img1, "img2", img2, "img3", img3, "img4", img4);
    }

    /** phones and names: comma-separated lists. */
    public void sms_push(DataListener l, String saru, String phones, String names) {
        // Entries pair by position: the second phone goes with the second name, so both lists must
        // have the same length and order.
        send(l, 91, "sms_push", UserData.class, "saru", saru, "phones", phones, "names", names);
    }

    public void fuwu(DataListener l, String saru) {
        send(l, 70, "fuwu", MoreInfo.class, "saru", saru);
    }

    public void getcardinfo(DataListener l, String saru, String type) {
        // type is passed through as given. The reply is a list of NoCardInfo, each Parcelable so
        // it can be handed to another screen.
        send(l, 48, "getcardinfo", listOf(NoCardInfo.class), "saru", saru, "type", type);
    }

    public void deletecardinfo(DataListener l, String cardId) {
        // cardId is the only field; no saru is sent.
        send(l, 50, "deletecardinfo", UserData.class, "cardId", cardId);
    }

    /** amount in fen. */
    public void creditRepayment(DataListener l, String saru, String amount, String cardNum, String accountName,
                                String bankName, String bankLinked) {
        // For example, repaying 300 yuan sends amount "30000". The reply is a FacePayData, as for
        // the QR payments.
        send(l, 53, "creditRepayment", FacePayData.class, "saru", saru, "amount", amount, "cardNum", cardNum,
                "accountName", accountName, "bankName", bankName, "bankLinked", bankLinked);
    }

    /** The result is "0" when pushes are off, "1" when on. */
    public void push_state(DataListener l, String saru) {
        // The only request read as a plain String, so the listener gets "0" or "1" rather than a
        // result object.
        send(l, 76, "push_state", String.class, "saru", saru);
    }

    public void push_on_off(DataListener l, String saru) {
        // Sends no on or off value, only saru.
        send(l, 77, "push_on_off", UserData.class, "saru", saru);
    }

    /** kind "2": the service grid, "3": the reader and mall grid. */
    public void main_pos(DataListener l, String saru, String kind) {
        send(l, 104, "main_pos", listOf(MainPosData.class), "saru", saru, "kind", kind);
    }

    public void main_banner(DataListener l, String saru) {
        send(l, 102, "main_banner", listOf(MainBannerData.class), "saru", saru);
    }

    public void code_payment(DataListener l, String saru) {
        send(l, 108, "code_payment", AppBean.class, "saru", saru);
    }

    public void join_agent(DataListener l, String saru) {
        send(l, 92, "join_agent", JoinAgent.class, "saru", saru);
    }

    /** photos: five comma-separated Base64 images. */
    public void auth_merchant_camera(DataListener l, String saru, String photos) {
        // For example, photos "a,b,c,d,e" carries the five images. Base64 uses no commas, so the
        // split is unambiguous.
        send(l, 85, "auth_merchant_camera", UserData.class, "saru", saru, "photos", photos);
    }

    public void credit_card_bill(DataListener l, String saru) {
        // The reply is a list of BankaBillData.
        send(l, 90, "credit_card_bill", listOf(BankaBillData.class), "saru", saru);
    }

    /** money in yuan; payType "1" no card, "2" WeChat, "3" Alipay. */
    public void cashFeelist(DataListener l, String money, String payType, String saru) {
        // For example, 1000 yuan paid by WeChat sends money "1000" and payType "2", and the reply
        // gives both fees for it.
        send(l, 67, "cashFeelist", CashFeeData.class, "money", money, "payType", payType, "saru", saru);
    }

    public void profite_details_list(DataListener l, String saru, String type, String saleType, int page, int count) {
        // page and count are ints turned into strings, because every form value is a String.
        send(l, 103, "profite_details_list", MyProfiteListData.class, "saru", saru, "type", type,
                "saleType", saleType, "page", String.valueOf(page), "count", String.valueOf(count));
    }

    public void queryWaterBill1(DataListener l, String saru, int page, int size) {
        // Paged by page and size. The reply splits the trades into currentMonth and otherMonth.
        send(l, 8, "queryWaterBill1", SettlementRecords.class, "saru", saru, "page", String.valueOf(page),
                "size", String.valueOf(size));
    }

    public void zhihangInfo(DataListener l, String cardNo) {
        // Needs only cardNo, with no saru.
        send(l, 69, "zhihangInfo", ZhiHnagData.class, "cardNo", cardNo);
    }

    public void authInfo(DataListener l, String saru, String phone, String cardNo, String accountName, String idCard,
                         String branchNum, String branchName) {
        // The reply parses into AuthData. branchNum and branchName are sent as given, for example
        // taken from a searchBank result.
        send(l, 63, "authInfo", AuthData.class, "saru", saru, "phone", phone, "cardNo", cardNo,
                "accountName", accountName, "idCard", idCard, "branchNum", branchNum, "branchName", branchName);
    }

    public void camera_idcard(DataListener l, String saru, String photo) {
        // Same reply type as camera_card; the two differ only in method name and apiId.
        send(l, 82, "camera_idcard", CameraCard.class, "saru", saru, "photo", photo);
    }

    public void camera_card(DataListener l, String saru, String photo) {
        send(l, 83, "camera_card", CameraCard.class, "saru", saru, "photo", photo);
    }

    /** level "1".."3": the depth below the user, "A": the agents; stateType "0" all, "1" certified, "2" not. */
    public void mykehuitem(DataListener l, String phone, String level, int page, int count, String stateType) {
        // For example, level "1" with stateType "2" lists, page by page, the direct customers not
        // yet certified. It is keyed on phone, not saru.
        send(l, 47, "mykehuitem", KehuData.class, "phone", phone, "level", level, "page", String.valueOf(page),
                "count", String.valueOf(count), "stateType", stateType);
    }

    public void merchatCollection(DataListener l, String saru, String termNum, String batch, String iinvnum,
                                  String lordnum, String amount, String track2, String ksn, String icData,
                                  String consumeType, String cardSeq, String expiry, String pinBlock, String mac) {
        // payment() names the fourteen values in the order of PAYMENT_FIELDS, so the argument
        // order here must match that array.
        send(l, 1, "merchatCollection", NetResult.class, payment(saru, termNum, batch, iinvnum, lordnum, amount,
                track2, ksn, icData, consumeType, cardSeq, expiry, pinBlock, mac));
    }

    /** The same as merchatCollection, for a card issued abroad, with the cardholder's details. */
    public void merchatCollection_jingwai(DataListener l, String saru, String termNum, String batch, String iinvnum,
                                          String lordnum, String amount, String track2, String ksn, String icData,
                                          String consumeType, String cardSeq, String expiry, String pinBlock,
                                          String mac, String phone, String name, String idCard, String area) {
        // Eighteen values: the fourteen of a normal payment, then phone, name, idCard and area,
        // which take the last four names of PAYMENT_FIELDS.
        send(l, 78, "merchatCollection_jingwai", NetResult.class, payment(saru, termNum, batch, iinvnum, lordnum,
                amount, track2, ksn, icData, consumeType, cardSeq, expiry, pinBlock, mac, phone, name, idCard, area));
    }

    /** The forgotten-password step: checks the reset code (obtainAuthCode type "1") the phone was sent. */
    public void checkAuthCode(DataListener l, String phone, String authCode) {
        send(l, 15, "checkAuthCode", ResponseResult.class, "phone", phone, "authCode", authCode);
    }

    public void share_wenan(DataListener l, String saru, int page, int pageSize) {
        // The size field here is named pageSize, where other paged requests use count or size.
        send(l, 87, "share_wenan", listOf(ItemEntity.class), "saru", saru, "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
    }

    /** The user's messages, newest first, and how many are unread; readId (or null) is marked read first. */
    public void messagecount(DataListener l, String saru, String readId) {
        // readId travels in the same request, so marking one message read and refreshing the list
        // take a single call.
        send(l, 73, "messagecount", MessageCountData.class, "saru", saru, "readId", readId);
    }

    /** sign: the cardholder's signature, a Base64 JPEG, for the card payment referNum. */
    public void upload_sign(DataListener l, String saru, String referNum, String sign) {
        // referNum is the reference number that a payment's NetResult returns as cankaohao.
        send(l, 7, "upload_sign", ResponseResult.class, "saru", saru, "referNum", referNum, "sign", sign);
    }

    /** resultCode 0 once the order is paid. */
    public void order_state(DataListener l, String saru, String orderNo) {
        // Takes the orderNo that a payment request's FacePayData returns.
        send(l, 120, "order_state", ResponseResult.class, "saru", saru, "orderNo", orderNo);
    }

    /** amount in fen; bizType "1" an upgrade, "shopOrder" the reader order soId, "nocard" a merchant's takings. */
    public void nocard_pay(DataListener l, String saru, String amount, String bizType, String soId, String cardNum,
                           String cvv2, String expDate, String phone) {
        // For example, paying 99 yuan for a reader order sends amount "9900", bizType "shopOrder"
        // and that order's soId. The reply is a FacePayData.
        send(l, 121, "nocard_pay", FacePayData.class, "saru", saru, "amount", amount, "bizType", bizType, "soId", soId,
                "cardNum", cardNum, "cvv2", cvv2, "expDate", expDate, "phone", phone);
    }

    /** Saves a credit card for no-card payments; expDate MMYY. */
    public void addcardinfo(DataListener l, String saru, String cardNum, String accountName, String certNo,
                            String phone, String expDate, String cvv2) {
        // certNo and accountName are sent as given; nothing here checks the MMYY format or the
        // length of cvv2.
        send(l, 122, "addcardinfo", ResponseResult.class, "saru", saru, "cardNum", cardNum, "accountName", accountName,
                "certNo", certNo, "phone", phone, "expDate", expDate, "cvv2", cvv2);
    }

    public void myrate(DataListener l, String saru) {
        // The reply parses into NewRateData, whose RldListBean entries JoinAgent also uses.
        send(l, 123, "myrate", NewRateData.class, "saru", saru);
    }

    public void bill_list(DataListener l, String saru) {
        send(l, 124, "bill_list", listOf(WaitTakeNowData.class), "saru", saru);
    }

    public void pay_redbag_list(DataListener l, String saru) {
        send(l, 125, "pay_redbag_list", listOf(PayRedBagData.class), "saru", saru);
    }

    public void recomm_redbag(DataListener l, String saru) {
        send(l, 126, "recomm_redbag", listOf(RecommRedBagData.class), "saru", saru);
    }

    public void offshore_bill(DataListener l, String saru) {
        send(l, 127, "offshore_bill", listOf(OffshoreBillData.class), "saru", saru);
    }

    /** A trade, or the trade or order a profit came from. */
    public void order_detail(DataListener l, String saru, String order) {
        // The reply parses into a single SettlementRow, with the same fields as one row of
        // queryWaterBill1.
        send(l, 128, "order_detail", SettlementRow.class, "saru", saru, "order", order);
    }

    /** Withdraws money (yuan) from the profit balance. */
    public void profite_cash(DataListener l, String saru, String money) {
        // money is in yuan as a string, unlike the fen amounts of the payment requests; for
        // example, 50 yuan is "50".
        send(l, 129, "profite_cash", ResponseResult.class, "saru", saru, "money", money);
    }

    /**
     * Position i names the payment's i-th value. merchatCollection uses the first fourteen names,
     * merchatCollection_jingwai all eighteen.
     */
    private static final String[] PAYMENT_FIELDS = {"saru", "termNum", "batch", "iinvnum", "lordnum", "amount",
            "track2", "ksn", "icData", "consumeType", "cardSeq", "expiry", "pinBlock", "mac",
            "phone", "name", "idCard", "area"};

    /** The card payment's values, each after its field name. */
    private static String[] payment(String... values) {
        // Twice the number of values, with each value in the slot after its name: ("u1","t9")
        // gives {"saru","u1","termNum","t9"}. More than eighteen values would run past
        // PAYMENT_FIELDS and throw ArrayIndexOutOfBoundsException.
        String[] nameValues = new String[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            nameValues[2 * i] = PAYMENT_FIELDS[i];
            nameValues[2 * i + 1] = values[i];
        }
        return nameValues;
    }
}
