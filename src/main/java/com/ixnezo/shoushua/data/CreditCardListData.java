package com.ixnezo.shoushua.data;

/**
 * Description:信用卡列表
 */
public class CreditCardListData {
}
