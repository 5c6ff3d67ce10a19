/*
 * Ties a local message ID to billing data from two sides: a bill ID, date, request details and
 * final details under the sthithi prefix, and purchase details under the google prefix. Each side
 * has its own int status. Setters store values as given without checks, so String fields stay null
 * and int fields stay zero until they are set.
 */
package net.torrevex.partner.ap.model;

public class InAppBillingModel {
	
	private int localMessageId;
	
	private String sthithiBillId;
	
	private String sthithiBillDate;
	
	private String sthithiBillRequestDetails;
	
	private String googleInappBillDetails;
	
	private String sthithiInappFinalBillDetails;
	
	/**
	 * No status values are defined here; any int is accepted, and zero is what an unset status
	 * reads as.
	 */
	private int googleStatus;
	
	/**
	 * Kept apart from googleStatus so each side's result can be recorded on its own.
	 */
	private int sthithiStatus;

	public int getLocalMessageId() {
		return localMessageId;
	}

	public void setLocalMessageId(int localMessageId) {
		this.localMessageId = localMessageId;
	}

	public String getSthithiBillId() {
		return sthithiBillId;
	}

	public void setSthithiBillId(String sthithiBillId) {
		this.sthithiBillId = sthithiBillId;
	}

	public String getSthithiBillDate() {
		return sthithiBillDate;
	}

	public void setSthithiBillDate(String sthithiBillDate) {
		this.sthithiBillDate = sthithiBillDate;
	}

	public String getSthithiBillRequestDetails() {
		return sthithiBillRequestDetails;
	}

	public void setSthithiBillRequestDetails(String sthithiBillRequestDetails) {
		this.sthithiBillRequestDetails = sthithiBillRequestDetails;
	}

	public String getGoogleInappBillDetails() {
		return googleInappBillDetails;
	}

	public void setGoogleInappBillDetails(String googleInappBillDetails) {
		this.googleInappBillDetails = googleInappBillDetails;
	}

	public String getSthithiInappFinalBillDetails() {
		return sthithiInappFinalBillDetails;
	}

	public void setSthithiInappFinalBillDetails(String sthithiInappFinalBillDetails) {
		this.sthithiInappFinalBillDetails = sthithiInappFinalBillDetails;
	}

	public int getGoogleStatus() {
		return googleStatus;
	}

	public void setGoogleStatus(int googleStatus) {
		this.googleStatus = googleStatus;
	}

	public int getSthithiStatus() {
		return sthithiStatus;
	}

	public void setSthithiStatus(int sthithiStatus) {
		this.sthithiStatus = sthithiStatus;
	}

	
}
