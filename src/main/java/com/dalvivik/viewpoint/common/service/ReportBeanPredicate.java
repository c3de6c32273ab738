/*
 * Filters report beans on one property. evaluate reads the named property through bean
 * introspection, picks a comparison by the value's runtime type, and applies the operator code
 * given at construction against the search text. Numbers become BigDecimal and compare by value.
 * Strings use equality or prefix, suffix and substring tests. Dates compare against search text
 * parsed as yyyy-MM-dd. The three reflection exceptions, and any failure inside the comparison
 * helpers, yield false.
 */
package com.dalvivik.viewpoint.common.service;

import com.dalvivik.viewpoint.bean.reports.ReportFilterBean;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Predicate;

class ReportBeanPredicate implements Predicate { 

	/**
	 * Property path handed to PropertyUtils.getProperty, so any nested or indexed form that
	 * library accepts works here too.
	 */
	String propertyName = null;
	String searchStr = null;
	/**
	 * Operator code shared by all three helpers: 2 to 6 are greater, greater-or-equal, less,
	 * less-or-equal and not-equal, 7 is between, and 9 to 11 are string tests. Any code a helper
	 * does not handle falls back to equality.
	 */
	int operator = 0;
	
	List<ReportFilterBean.ReportFilterColumnInfo> reportColumnList = null;
	
	
	public ReportBeanPredicate(String  name, String searchStr, int operator) {
		this.propertyName = name;
		this.searchStr = searchStr;
		this.operator = operator;
	}
	
	
	public boolean evaluate(Object obj){
		try {
			Object propertyValue = PropertyUtils.getProperty(obj, this.propertyName);
			// A property holding null matches nothing.
			if (propertyValue == null) {
				return false;
			}
			String  iName = propertyValue.getClass().getName();

			// Every Number subclass goes through its toString, so an Integer 42 compares as 42 and
			// a Double 42.0 as 42.0.
			if ( Number.class.isAssignableFrom(propertyValue.getClass()) ){
				return evaluateNumber(new BigDecimal(propertyValue.toString()));
			}
			else if (propertyValue.getClass().equals(String.class)){
				return evaluateString((String)propertyValue);
			}
			else if (Date.class.isAssignableFrom(propertyValue.getClass())){
				return evaluateDate((Date)propertyValue);
			}
			else {
				return false;
			}
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
			
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	private boolean evaluateString(String propertyValue){
		try {
			switch (this.operator) {
				case 9: // starts with
					// A null search string throws here and the catch turns it into false, while
					// the default equals branch returns false for null without throwing.
					return propertyValue.startsWith(this.searchStr);
				case 10: // ends with
					return propertyValue.endsWith(this.searchStr);
				case 11: // contains
					return propertyValue.contains(this.searchStr);
				default:
					return propertyValue.equals(this.searchStr);
			}	
		}
		catch (Exception e) {	
			return false;
		}
	
	}
	
	
	private boolean evaluateNumber(BigDecimal propertyValue){
		try {
			if (this.operator == 7){ // between
				// Dash, space, tab and comma all separate tokens, so "10-20", "10, 20" and "10 -
				// 20" each give 10 and 20.
				StringTokenizer st = new StringTokenizer(this.searchStr, " -\t,");
				BigDecimal searchValue = new BigDecimal(st.nextToken());
				BigDecimal searchUpperValue = new BigDecimal(0);
				BigDecimal searchUpperValue2 = new BigDecimal(0);
				
				// The second and third tokens are optional, and a missing or non-numeric token
				// leaves its value at zero. A numeric third token replaces the second, so "10 to
				// 20" gives 10 and 20 because "to" fails to parse.
				try {
					searchUpperValue = new BigDecimal(st.nextToken());
				}
				catch (Exception e) { }
				try {
					searchUpperValue2 = new BigDecimal(st.nextToken());
				}
				catch (Exception e) { }
				
				if (searchUpperValue2.compareTo(BigDecimal.ZERO) != 0) {
					searchUpperValue = searchUpperValue2;
				}
				// Bounds are put in order, so "20-10" acts like "10-20". A lone "5" becomes the
				// range 0 to 5 because the upper bound stays zero.
				if (searchValue.compareTo(searchUpperValue) > 0){
					BigDecimal swapToken = searchValue;
					searchValue = searchUpperValue;
					searchUpperValue = swapToken;
				}
				
				if ((propertyValue.compareTo(searchValue) >= 0) && (propertyValue.compareTo(searchUpperValue) <=0)){
					return true;
				}
				else {
					return false;
				}
				
			}
			else {
				BigDecimal searchValue = new BigDecimal(this.searchStr);
				
				// The property is rounded half-even to one less than the search value's precision,
				// but to no fewer decimals than the search value has. For search "12.5" (precision
				// 3, scale 1), 12.499 becomes 12.50, which compareTo treats as equal to 12.5; for
				// "0.5" (precision 1, scale 1) 0.5 stays 0.5.
				propertyValue = propertyValue.setScale(Math.max(searchValue.scale(), searchValue.precision() - 1), BigDecimal.ROUND_HALF_EVEN);
				boolean comparison;
				
				// Codes other than 2 to 6 reach the default equality test, including the string
				// codes 9 to 11.
				switch (this.operator) {
					case 6: // not equal
						comparison =  (propertyValue.compareTo(searchValue)) != 0;
						return comparison;
					case 2: // greater than
						comparison =  (propertyValue.compareTo(searchValue)) > 0;
						return comparison;
					case 3: // greater than or equal
						comparison =  (propertyValue.compareTo(searchValue)) >= 0;
						return comparison;
					case 4: // less than
						comparison =  (propertyValue.compareTo(searchValue)) < 0;
						return comparison;
					case 5: // less than or equal
						comparison =  (propertyValue.compareTo(searchValue)) <= 0;
						return comparison;
					default:
						comparison =  (propertyValue.compareTo(searchValue)) == 0;
						return comparison;
				}
			}
		}
		catch (Exception e) {
			// An unparsable search string, or a between string without a numeric first token,
			// gives false.
			return false;
		}
	}
	
	
	private boolean evaluateDate(Date propertyValue){
		try {
			// Search dates parse to midnight of that day in the default time zone, and
			// Date.compareTo works to the millisecond, so equality matches only a property holding
			// exactly that midnight.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date searchValue = new Date();
			
			// For a between search, this reads only the leading date of the whole string and
			// ignores the rest, so it does not throw before the switch.
			searchValue = sdf.parse(searchStr);
		   
			
			switch (this.operator) {
				case 6: // not equal
					return (propertyValue.compareTo(searchValue)) != 0;
				case 2: // greater than
					return (propertyValue.compareTo(searchValue)) > 0;
				case 3: // greater than or equal
					return (propertyValue.compareTo(searchValue)) >= 0;
				case 4: // less than
					return (propertyValue.compareTo(searchValue)) < 0;
				case 5: // less than or equal
					return (propertyValue.compareTo(searchValue)) <= 0;
				case 7: // between, "<from> <separator> <to>"
					StringTokenizer st = new StringTokenizer(this.searchStr, " ");
					searchValue = sdf.parse(st.nextToken());
					st.nextToken();
					// Both bounds are midnights and inclusive, so a property later on the upper
					// day falls outside the range.
					Date searchUpperValue = sdf.parse(st.nextToken());
					
					if ((propertyValue.compareTo(searchValue) >= 0) && (propertyValue.compareTo(searchUpperValue) <=0)){
						return true;
					}
					else {
						return false;
					}
				default:
					return (propertyValue.compareTo(searchValue)) == 0 ;
			}
		}
		catch (Exception e) {
			return false;
		}			
	}
}
