/*
 * Serializable record of where an interrupted migration should pick up: whether a resume is
 * needed, the step and last item reached, the folder ids already seen and the highest processed id
 * per step.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MigrationResumeDetails implements Serializable
{
	
	public MigrationResumeDetails() 
	{}
	
	private static final long serialVersionUID = -9027218273353682960L;
	
	private boolean resumeRequired=false;
	private MigrationSteps resumeTableName=null;
	private long resumeOnItem=0;
	private Set<Long> folderIDs=new HashSet<>();
	private Map<MigrationSteps,Long> perStepResumeInfo = new HashMap<MigrationSteps, Long>();
	
	public void setMaxProcessedID(MigrationSteps step, long id) 
	{
		// Java deserialization does not run field initializers, so a stream without this field
		// leaves it null; each accessor recreates the collection before use.
		if (perStepResumeInfo==null)
		{
			perStepResumeInfo=new HashMap<>();
		}
		// A later call for the same step replaces the stored id rather than keeping the larger
		// one, so 500 followed by 300 leaves 300.
		perStepResumeInfo.put(step, id);
	}
	
	public long getMaxProcessedID(MigrationSteps step) 
	{
		if (perStepResumeInfo==null)
		{
			perStepResumeInfo=new HashMap<>();
		}
		Long value = perStepResumeInfo.get(step);
		if (value==null)
		{
			// A step with no recorded id reads as 0, the same as the initial resumeOnItem.
			return 0;
		}
		else
		{
			return (long)value;
		}
		
	}
	
	public void addFolderId(Long id) 
	{
		if (folderIDs==null)
		{
			folderIDs=new HashSet<>();
		}	
		folderIDs.add(id);
	}
	
	public boolean containsFolderId(Long id)
	{
		if (folderIDs==null)
		{
			folderIDs=new HashSet<>();
		}
		
		return folderIDs.contains(id);
	}

	public boolean isResumeRequired() {
		return resumeRequired;
	}

	public void setResumeRequired(boolean resumeRequired) {
		this.resumeRequired = resumeRequired;
	}

	public MigrationSteps getResumeTableName() {
		return resumeTableName;
	}

	public void setResumeTableName(MigrationSteps resumeTableName) {
		this.resumeTableName = resumeTableName;
	}

	public long getResumeOnItem() {
		return resumeOnItem;
	}

	public void setResumeOnItem(long resumeOnItem) {
		this.resumeOnItem = resumeOnItem;
	}
	
	/**
	 * Only the resume flag, step and item appear; folder ids and per-step ids are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Resume required: ").append(resumeRequired).append("  ");
		sb.append("Current table: ").append(resumeTableName).append("  ");
		sb.append("Last successful item: ").append(resumeOnItem);
		return sb.toString();
	}
	
		

}
