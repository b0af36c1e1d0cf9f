/*
 * Marker type grouping standard conditions under this category.
 */
package com.dorroren.tagging.rules.interfaces;

public interface IMessageAttachmentCondition extends StandardCondition {

}
