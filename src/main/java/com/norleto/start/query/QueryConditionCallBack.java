package com.norleto.start.query;

/**
 * queryType selects fields by bit; QueryConditionProcess treats 0 as detect-from-input.
 */
public interface QueryConditionCallBack {

    /**
     * 根据检索的内容，转换检索内容。
     *
     * @param queryType    输入检索内容类型
     * @param keywordOrign 输入检索内容
     * @return 检索的条件与检索的条件内容
     */
    QueryCondition process(int queryType, CharSequence keywordOrign);

}
