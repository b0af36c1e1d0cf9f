/*
 * Holds three counts fixed at construction (items to convert, current item and a grand total),
 * exposed through getters and printed together by toString.
 */
package com.dorroren.management.db.migrate.core;

public class MigrationStatus {
	
	private final long itemsToConvert;
	private final long currentItem;
	private final long grandTotal;
	
	public long getItemsToConvert() {
		return itemsToConvert;
	}
	public long getCurrentItem() {
		return currentItem;
	}
	
	public MigrationStatus(long itemsToConvert, long currentItem, long grandTotal){
		this.itemsToConvert = itemsToConvert;
		this.currentItem = currentItem;
		this.grandTotal = grandTotal;
	}
	
	public long getGrandTotal() {
		return grandTotal;
	}
	@Override
	public String toString() {
		return "MigrationStatus [itemsToConvert=" + itemsToConvert + ", currentItem=" + currentItem + ", grandTotal=" + grandTotal + "]";
	}
}
