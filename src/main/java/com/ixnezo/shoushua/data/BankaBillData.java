package com.ixnezo.shoushua.data;

/**
 * Description:信用卡账单
 */
public class BankaBillData {
}
