/*
 * Contact list item built from a plain name and number, whose pinyin, index letter and display
 * name all come from the name field.
 */
package com.easemob.user.domain;

import com.easemob.user.CMTContact_S;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsarex.util.PinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class GroupChatAdaterItem extends CMTContact_S
{

    public String name;

    public String number;

    @Override
    public String getPinyin()
    {
        String pinyin = "";
        try
        {
            // If pinyin conversion fails, the stack trace is printed and an empty string is
            // returned.
            pinyin = PinYin.getPinYin(name.trim()).trim();
        }
        catch (BadHanyuPinyinOutputFormatCombination e)
        {
            e.printStackTrace();
        }

        return pinyin;
    }

    @Override
    public String getHeadChar()
    {
        String headChar = PinYin.getFirstChar(getPinyin()).trim();
        // The regex needs at least one ASCII letter, so an empty result or any other character is
        // grouped under "#".
        if (!headChar.matches("[a-zA-Z]+"))
            headChar = "#";
        return headChar.trim();
    }

    @Override
    @JsonIgnore
    public String getDisplayName()
    {
        return name;
    }
}
