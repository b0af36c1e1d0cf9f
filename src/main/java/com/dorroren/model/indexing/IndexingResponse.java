/*
 * Minimal contract for a response carrying a mutable status string.
 */
package com.dorroren.model.indexing;

public interface IndexingResponse {
	public String getStatus();
	public void setStatus(String status);
}
