/*
 * Turns raw search input into a QueryCondition: a bit mask of the fields to search plus the
 * strings to match. Only query type 0 is classified. Digits select number and name, letters select
 * name, pinyin and initials, and anything else selects name only. Other types pass the input
 * through unchanged with the type as given.
 */
package com.norleto.start.query.base;

import android.util.Log;

import com.norleto.start.query.QueryCondition;
import com.norleto.start.query.QueryConditionCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryConditionProcess implements QueryConditionCallBack {

    @Override
    public QueryCondition process(int queryType, CharSequence condition) {
        QueryCondition queryCondition = new QueryCondition();
        queryCondition.setQueryType(queryType);
        List<CharSequence> conditions = new ArrayList<CharSequence>();
        if (queryType == 0) {
            // Empty input matches the digit pattern, so it takes this branch with an empty
            // condition and type 17.
            if (isNumber(condition)) {
                if (isCityCode(condition)) {
                    // Example: "0755" has a leading zero followed by a non-zero digit, so only
                    // "755" is searched. "0012" fails the area-code test and is kept whole.
                    conditions.addAll(getNewCityCode(condition));
                } else {
                    conditions.add(condition);
                }
                // 号码(0x1)与名称(0x10)
                queryCondition.setQueryType(17);
            } else if (isEnCharacter(condition)) {
                // 4368 also carries the name bit 0x10, so letters are matched against names as
                // well as pinyin and initials.
                conditions.add(condition);
                // 拼音(0x100)与首字母(0x1000)
                queryCondition.setQueryType(4368);
            } else {
                conditions.add(condition);
                // 名称(0x10)
                queryCondition.setQueryType(16);
            }
        } else {
            conditions.add(condition);
        }

        queryCondition.setConditions(conditions);

        return queryCondition;
    }

    /**
     * 是否为数字
     */
    public boolean isNumber(CharSequence condition) {
        Pattern p = Pattern.compile("^[0-9]*$");
        Matcher m = p.matcher(condition.toString());
        return m.matches();
    }

    /**
     * 是否为英文
     */
    public boolean isEnCharacter(CharSequence condition) {
        Pattern p = Pattern.compile("^[A-Za-z]+$");
        Matcher m = p.matcher(condition.toString());
        return m.matches();
    }


    public boolean isCityCode(CharSequence condition) {
        // Needs at least two characters, so a lone "0" or a "00" prefix is not treated as an area
        // code.
        return condition.length() > 1 && condition.charAt(0) == '0' && condition.charAt(1) != '0';
    }

    /**
     * 去掉区号前面的0
     */
    public List<CharSequence> getNewCityCode(CharSequence condition) {
        List<CharSequence> resultConditions = new ArrayList<CharSequence>();
        // The result holds only the number without its leading zero; the original input is not
        // also added.
        resultConditions.add(condition.subSequence(1, condition.length()));

        Log.v(getClass().getName(), "aaaaa:" + condition.subSequence(1, condition.length() - 1));
        return resultConditions;
    }


}
