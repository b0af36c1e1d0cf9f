/*
 * Condition that compares a named field with a phrase using an integer operator, and reports the
 * fields, operators and phrase constraints a caller may offer.
 */
package com.dorroren.tagging.rules.interfaces;

import com.dorroren.tagging.rules.constraints.PhraseConstraint;

import java.util.List;

public interface StandardCondition extends Condition {

	public String getFieldName();
	public void setFieldName(String fieldName);

	public int getFieldOperator();
	public void setFieldOperator(int fieldOperator);
	
	public String getFieldPhrase();
	public void setFieldPhrase(String fieldPhrase);
	
	// List of envelope fields
	public List<String> getListOfFields();
	
	public List<String> getValidOperatorsForField(String fieldName);

	public PhraseConstraint getPhraseConstraintsForFieldAndOperator(String fieldName, String operator);
	
}
