/*
 * Reply of lijidaikuan; its orderNum is the value the loan request takes as orderNum.
 */
package com.ixnezo.shoushua.data;

/**
 * Description:贷款申请第一步的结果：订单号
 */
public class LijiDaikuan extends ResponseResult {
    private String orderNum;

    public String getOrderNum() {
        return orderNum;
    }
}
