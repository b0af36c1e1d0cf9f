/*
 * Helpers for a rule editor. They list the fields, operators and actions a user may pick, find the
 * condition class that owns a field and build Action objects from their names. They also render
 * escaped HTML select and input controls for a field's constraint. Operator names and their
 * numeric codes are two parallel lists, converted both ways by index. Field lookups build fresh
 * condition instances on each call, and the static lists are filled once when the class loads.
 */
package com.dorroren.tagging.rules.engine;

import com.dorroren.tagging.rules.constraints.NumericPhraseConstraint;
import com.dorroren.tagging.rules.constraints.PhraseConstraint;
import com.dorroren.tagging.rules.constraints.TextPhraseConstraint;
import com.dorroren.tagging.rules.impl.AbortAction;
import com.dorroren.tagging.rules.impl.AddressBookCondition;
import com.dorroren.tagging.rules.impl.ConfidentialAction;
import com.dorroren.tagging.rules.impl.LitigationHoldAction;
import com.dorroren.tagging.rules.impl.MessageAttachmentCondition;
import com.dorroren.tagging.rules.impl.MessageBodyCondition;
import com.dorroren.tagging.rules.impl.MessageMetaCondition;
import com.dorroren.tagging.rules.impl.TagAction;
import com.dorroren.tagging.rules.interfaces.Action;
import com.dorroren.tagging.rules.interfaces.StandardCondition;
import com.dorroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleUtils {

  /**
   * Shared instance; the class holds no per-instance state.
   */
  public static final RuleUtils INSTANCE = new RuleUtils();

  private static final List<String> FIELDS;

  private static final List<String> actions;

  private static final List<String> OPERATORS;
  private static final List<Integer> OPERATORS_AS_INT;

  static {
    // A set merges fields shared by several condition types, so the list order is not defined;
    // MessageBodyCondition fields are not gathered here, though getConditionForField recognises
    // them.
    Set<String> f = new HashSet<String>();
    f.addAll(new AddressBookCondition().getListOfFields());
    f.addAll(new MessageMetaCondition().getListOfFields());
    f.addAll(new MessageAttachmentCondition().getListOfFields());
    FIELDS = new ArrayList<String>(f);

    // Action names accepted by getAction.
    actions = Arrays.asList(new String[] { "litigationhold", "confidential", "tag", "abort" });

    // operator codes, matched by position to OPERATORS
    OPERATORS = Arrays.asList(new String[] { "starts", "notstarts", "contains", "notcontains", "ends", "notends", "is", "isnot", "regex" });
    // Same length as OPERATORS; for example, contains sits at index 2, so its code is 1, and code
    // 24 maps back to isnot.
    OPERATORS_AS_INT = Arrays.asList(new Integer[] { 0, 20, 1, 21, 2, 22, 4, 24, 19 });
  }

  /**
   * Read-only view of the static list.
   */
  public List<String> getValidConditionFields() {
    return Collections.unmodifiableList(FIELDS);
  }

  /**
   * Null for a field no condition type claims; otherwise the owning condition decides the
   * operators.
   */
  public List<String> getValidOperatorsForField(String field) {
    StandardCondition condition = getConditionForField(field);
    if (condition == null) return null;
    return condition.getValidOperatorsForField(field);
  }

  /**
   * Union of the operators offered by three condition types, asked with a placeholder field name;
   * order is not defined, and MessageBodyCondition is not asked.
   */
  public List<String> getAllConditionOperators() {
    Set<String> f = new HashSet<String>();
    f.addAll(new AddressBookCondition().getValidOperatorsForField("ignoreme"));
    f.addAll(new MessageMetaCondition().getValidOperatorsForField("ignoreme"));
    f.addAll(new MessageAttachmentCondition().getValidOperatorsForField("ignoreme"));
    return new ArrayList<String>(f);
  }

  /**
   * Tries condition types in a fixed order and returns a new instance of the first whose field
   * list contains the field, with its field name set. A field listed by two types goes to the
   * earlier one, and an unknown field gives null.
   */
  public StandardCondition getConditionForField(String field) {
    StandardCondition c;
    c = new AddressBookCondition();
    if (c.getListOfFields().contains(field)) {
      c.setFieldName(field);
      return c;
    }

    c = new MessageMetaCondition();
    if (c.getListOfFields().contains(field)) {
      c.setFieldName(field);
      return c;
    }

    c = new MessageAttachmentCondition();
    if (c.getListOfFields().contains(field)) {
      c.setFieldName(field);
      return c;
    }

    c = new MessageBodyCondition();
    if (c.getListOfFields().contains(field)) {
      c.setFieldName(field);
      return c;
    }

    return null;
  }

  /**
   * Null when no condition type owns the field.
   */
  public PhraseConstraint getPhraseConstraintsForFieldAndOperator(String field, String operator) {
    StandardCondition condition = getConditionForField(field);
    if (condition == null) return null;
    return condition.getPhraseConstraintsForFieldAndOperator(field, operator);
  }

  /**
   * Builds a single-line select whose name and id are both selectBoxName, with every option value
   * and label HTML-escaped; for options (Yes, true) and (No, false) with selectedOption "false",
   * the second option carries selected.
   */
  public String getHTMLSelectControlForConstraint(String selectBoxName, List<NameValue> options, String selectedOption) {
    StringBuilder sb = new StringBuilder(512);
    sb.append("<select size=\"1\" name=\"");
    sb.append(escapeHtml(selectBoxName));
    sb.append("\" id=\"");
    sb.append(escapeHtml(selectBoxName));
    sb.append("\"> ");
    for (NameValue nv : options) {
      sb.append("<option value=\"");
      sb.append(escapeHtml(nv.getValue()));
      sb.append("\"");
      // Selection matches on the option's value, not its display name; a null selectedOption
      // leaves none selected.
      if (selectedOption != null && nv.getValue().equals(selectedOption)) sb.append(" selected ");
      sb.append(">");
      sb.append(escapeHtml(nv.getName()));
      sb.append("</option>");
    }
    sb.append("</select>");
    return sb.toString();
  }

  /**
   * Builds a text input with matching name and id, sized from the constraint's maximum length.
   */
  public String getHTMLInputControlForConstraint(TextPhraseConstraint constraint, String htmlName, String htmlValue) {
    StringBuilder sb = new StringBuilder(512);
    sb.append("<input name=\"");
    sb.append(escapeHtml(htmlName));
    sb.append("\" id=\"");
    sb.append(escapeHtml(htmlName));
    sb.append("\" ");
    int max = constraint.getMaxlength();
    // Visible width is the maximum length capped at 25, or 25 when there is no maximum: max 10
    // gives size 10, max 200 gives 25, and max 0 gives 25.
    int size = Math.min(25, (max <= 0) ? 25 : max);
    sb.append(" size=\"");
    sb.append(size + "\" ");
    // Only a positive maximum becomes a maxlength attribute, in line with TextPhraseConstraint
    // treating zero as no limit.
    if (max > 0) {
      sb.append(" maxlength=\"");
      sb.append(max + "\" ");
    }
    sb.append(" value=\"");
    sb.append(escapeHtml(htmlValue));
    sb.append("\" ");

    if (constraint instanceof NumericPhraseConstraint) {
    }
    sb.append(" />");
    return sb.toString();
  }

  /**
   * Replaces the five HTML-special characters with entities and copies all others; null stays
   * null, which StringBuilder.append writes as the text null.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  public String actionToString(Action action) {
    return action.actionToString();
  }

  public List<String> getActions() {
    return Collections.unmodifiableList(actions);
  }

  /**
   * Returns a new action for a name from getActions, or null for any other name; option is used
   * only by tag.
   */
  public Action getAction(String action, String option) {
    if ("litigationhold".equals(action)) return new LitigationHoldAction();
    if ("confidential".equals(action)) return new ConfidentialAction();
    // A tag action needs a non-empty option as its key; with an empty or null option this branch
    // falls through, and since the name is not abort, null is returned.
    if ("tag".equals(action)) {
      TagAction t = new TagAction();
      t.setNaturalKey(option);
      if (!StringUtils.isEmpty(option)) return t;
    }
    if ("abort".equals(action)) return new AbortAction();
    return null;
  }

  /**
   * Maps an operator name to its code through its index in OPERATORS, so regex gives 19; an
   * unknown or null name gives -1.
   */
  public int convertConditionStringToInt(String condition) {
    int result = OPERATORS.indexOf(condition);
    if (result != -1) return OPERATORS_AS_INT.get(result);
    else return -1;
  }

  /**
   * returns null if not found
   */
  public String convertConditionOperatorIntToString(int opNumber) {
    // Reverse lookup through OPERATORS_AS_INT; the int is boxed, so indexOf compares by value.
    int result = OPERATORS_AS_INT.indexOf(opNumber);
    if (result != -1) return OPERATORS.get(result);
    else return null;
  }

}
