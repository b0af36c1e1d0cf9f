package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;

/**
 * Every string field goes through safeSet when written and safeGet when read, in the constructor
 * and in the setters alike. A new string field would need the same pair to behave like the others.
 */
public class ScheduledParameters implements Serializable {
	private static final long serialVersionUID = 1687794685370184126L;
	
	private long scheduledParameterId;
	/**
	 * Fields start as a single space, and an object built with the no-argument constructor keeps
	 * that value until a setter runs.
	 */
	private String reportParameter = " ";
	private String reportValue = " ";
	private String customA = " ";
	private String customB = " ";
	private String customC = " ";

	/**
	 * A back reference to the owning report. Setting it does not add this parameter to the
	 * report's scheduledParameters set.
	 */
	private ScheduledReports scheduledReport;


	public ScheduledParameters() {}

	/**
	 * scheduledReport is stored as passed, null included.
	 */
	public ScheduledParameters(String reportParameter, String reportValue, String customA, String customB, String customC,
			ScheduledReports scheduledReport) {
		this.reportParameter = safeSet(reportParameter);
		this.reportValue = safeSet(reportValue);
		this.customA = safeSet(customA);
		this.customB = safeSet(customB);
		this.customC = safeSet(customC);

		this.scheduledReport = scheduledReport;
	}

	/**
	 * Get the scheduledParameterId.
	 *
	 * @return scheduledParameterId
	 */
	public long getScheduledParameterId() {
		return scheduledParameterId;
	}

	/**
	 * Set the scheduledParameterId to the specified value.
	 *
	 * @param scheduledReportsId the new scheduledParameterId
	 */
	public void setScheduledParameterId(long scheduledReportsId) {
		this.scheduledParameterId = scheduledReportsId;
	}

	/**
	 * Builds one "Label: value" line per string field, each ending in a newline. It reads through
	 * the getters, so values appear as safeGet returns them.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ReportParameter: ").append(getReportParameter()).append("\n");
		sb.append("Report Value: ").append(getReportValue()).append("\n");
		sb.append("Custom A: ").append(getCustomA()).append("\n");
		sb.append("Custom B: ").append(getCustomB()).append("\n");
		sb.append("Custom C: ").append(getCustomC()).append("\n");

		return sb.toString();
	}

	/**
	 * Get the reportParameter.
	 *
	 * @return reportParameter
	 */
	public String getReportParameter() {
		return safeGet(reportParameter);
	}

	/**
	 * Set the reportParameter to the specified value.
	 *
	 * @param reportParameter the new reportParameter
	 */
	public void setReportParameter(String reportParameter) {
		this.reportParameter = safeSet(reportParameter);
	}

	/**
	 * Get the reportValue.
	 *
	 * @return reportValue
	 */
	public String getReportValue() {
		return safeGet(reportValue);
	}

	/**
	 * Set the reportValue to the specified value.
	 *
	 * @param reportValue the new reportValue
	 */
	public void setReportValue(String reportValue) {
		this.reportValue = safeSet(reportValue);
	}

	/**
	 * Get the customA.
	 *
	 * @return customA
	 */
	public String getCustomA() {
		return safeGet(customA);
	}

	/**
	 * Set the customA to the specified value.
	 *
	 * @param customA the new customA
	 */
	public void setCustomA(String customA) {
		this.customA = safeSet(customA);
	}

	/**
	 * Get the customB.
	 *
	 * @return customB
	 */
	public String getCustomB() {
		return safeGet(customB);
	}

	/**
	 * Set the customB to the specified value.
	 *
	 * @param customB the new customB
	 */
	public void setCustomB(String customB) {
		this.customB = safeSet(customB);
	}

	/**
	 * Get the customC.
	 *
	 * @return customC
	 */
	public String getCustomC() {
		return safeGet(customC);
	}

	/**
	 * Set the customC to the specified value.
	 *
	 * @param customC the new customC
	 */
	public void setCustomC(String customC) {
		this.customC = safeSet(customC);
	}

	/**
	 * Get the scheduledReport.
	 *
	 * @return scheduledReport
	 */
	public ScheduledReports getScheduledReport() {
		return scheduledReport;
	}

	/**
	 * Set the scheduledReport to the specified value.
	 *
	 * @param scheduledReport the new scheduledReport
	 */
	public void setScheduledReport(ScheduledReports scheduledReport) {
		this.scheduledReport = scheduledReport;
	}
}
