/*
 * Contract for turning an item's metadata properties into a ProcessResult.
 */
package com.dorroren.engine.store.item;

import com.dorroren.exceptions.FatalRetainServerException;

import java.util.Properties;

public interface IProcessItem {

	ProcessResult process(Properties meta) throws FatalRetainServerException;

}
