package com.norleto.start.query.impl;

import android.util.Log;

import com.norleto.start.query.QueryCondition;
import com.norleto.start.query.QueryConditionCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @module 查询条件处理回调函数  
 */
public class QueryConditionProcess implements QueryConditionCallBack{

	@Override
	public QueryCondition process(int queryType, CharSequence condition) {
		QueryCondition queryCondition = new QueryCondition();
		queryCondition.setQueryType(queryType);
		List<CharSequence> conditions = new ArrayList<CharSequence>();
		// Only type 0 is classified by content. Any other type keeps its value and uses the raw
		// input as the single condition.
		if(queryType == 0){
			// Checked in order: digits, then Latin letters, then everything else. An empty input
			// matches the digit pattern, so it becomes type 17.
			if(isNumber(condition)){
				//电话号码查询
				if(this.isCityCode(condition)){
					conditions.addAll(getNewCityCode(condition));
				}else{
					conditions.add(condition);
				}
				queryCondition.setQueryType(17);
			}else if(isEnCharacter(condition)){
				//英文字母查询
				conditions.add(condition);
				queryCondition.setQueryType(4112);
			}else{
				//中文查询(默认)
				conditions.add(condition);
				queryCondition.setQueryType(16);
			}
		}else{
			conditions.add(condition);
		}
		queryCondition.setConditions(conditions);
		return queryCondition;
	}
	
	/**
	 * 判断是否为数字
	 * @param condition
	 * @return boolean
	 */
	public boolean isNumber(CharSequence condition){
		Pattern pattern=Pattern.compile("^[0-9]*$");  
		Matcher matcher = pattern.matcher(condition.toString());
		return matcher.matches();
	}
	
	/**
	 * 判断是否为英文字母
	 * @param condition
	 * @return boolean
	 */
	public boolean isEnCharacter(CharSequence condition){
		Pattern pattern=Pattern.compile("^[A-Za-z]+$");  
		Matcher matcher = pattern.matcher(condition.toString());
		return matcher.matches();
	}
	
	/**
	 * 判断是否为本地区号
	 * @param condition
	 * @return boolean
	 */
	public boolean isCityCode(CharSequence condition){
		// The length check keeps charAt(1) in range for one-character input.
		return condition.length() > 1 && condition.charAt(0) == '0' && 
				condition.charAt(1) != '0';
	}
	
	/**
	 * 得到新的本地号码
	 * @param condition
	 * @return List<CharSequence>
	 */
	public List<CharSequence> getNewCityCode(CharSequence condition){
		List<CharSequence> resultConditions = new ArrayList<CharSequence>();
		resultConditions.add(condition.subSequence(1, condition.length()));
		Log.v(getClass().getName(), "aaaaa:"+condition.subSequence(1, condition.length()-1));
		return resultConditions;
	}
}
