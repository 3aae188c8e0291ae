/*
 * Converts a protocol advice record into a client-side view of the advice given: three lists of
 * usage entries, free-text comments, flags, contact details and a decoded timestamp. The
 * constructor sets every field once through small helpers. Each helper turns an optional protocol
 * value into a boxed value, or into null when its presence flag is unset, so callers can tell "not
 * sent" from false or zero. The usage lists are always built, possibly empty, and each entry is
 * wrapped in ClientAdviceUsage.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAdviceData;
import com.dionglobal.trademax.client.protocol.TCAdviseUsageData;
import com.dionglobal.trademax.client.protocol.TCContactInitiatedByType;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientAdvice {

	/**
	 * These lists are never null once constructed; an advice record with no entries gives an empty
	 * list.
	 */
	private final List<ClientAdviceUsage> personalAdviceUsages;
	private final List<ClientAdviceUsage> generalAdviceUsages;
	private final List<ClientAdviceUsage> disclosureUsages;
	private final String personalAdviceComments;
	private final String generalAdviceComments;
	/**
	 * Boxed types let null mean the value was absent from the message.
	 */
	private final Boolean noAdviceGiven;
	private final Boolean circumstancesChanged;
	private final Integer natureOfContactId;
	private final ContactInitiatedByType contactInitiatedBy;
	private final Integer duration;
	private final Date adviceTimestamp;
	private final String contact;
	private final Boolean bestInterest;

	public ClientAdvice(TCAdviceData data){
		personalAdviceUsages = mapAdviceUsages(data.getPersonalAdviceUsageList());
		generalAdviceUsages  = mapAdviceUsages(data.getGeneralAdviceUsageList());
		disclosureUsages     = mapAdviceUsages(data.getDisclosureUsageList());
		personalAdviceComments = mapString(data.hasPersonalAdviceComments(),data.getPersonalAdviceComments());
		generalAdviceComments = mapString(data.hasGeneralAdviceComments(),data.getGeneralAdviceComments());
		noAdviceGiven = mapBoolean(data.hasNoAdviceGiven(),data.getNoAdviceGiven());
		circumstancesChanged = mapBoolean(data.hasCircumstancesChanged(),data.getCircumstancesChanged());
		natureOfContactId = mapInteger(data.hasNatureOfContactId(),data.getNatureOfContactId());
		contactInitiatedBy = mapContactInitiatedBy(data.hasContactInitiatedBy(),data.getContactInitiatedBy());
		duration = mapInteger(data.hasDuration(),data.getDuration());
		adviceTimestamp = mapDate(data.hasAdviceTimestamp(),data.getAdviceTimestamp());
		contact = mapString(data.hasContact(),data.getContact());
		bestInterest = mapBoolean(data.hasBestInterest(),data.getBestInterest());
	}

	public List<ClientAdviceUsage> getPersonalAdviceUsages() {
		return personalAdviceUsages;
	}

	public List<ClientAdviceUsage> getGeneralAdviceUsages() {
		return generalAdviceUsages;
	}

	public List<ClientAdviceUsage> getDisclosureUsages() {
		return disclosureUsages;
	}

	public String getPersonalAdviceComments() {
		return personalAdviceComments;
	}

	public String getGeneralAdviceComments() {
		return generalAdviceComments;
	}

	public Boolean getNoAdviceGiven() {
		return noAdviceGiven;
	}

	public Boolean getCircumstancesChanged() {
		return circumstancesChanged;
	}

	public Integer getNatureOfContactId() {
		return natureOfContactId;
	}

	public ContactInitiatedByType getContactInitiatedBy() {
		return contactInitiatedBy;
	}

	public Integer getDuration() {
		return duration;
	}

	public Date getAdviceTimestamp() {
		return adviceTimestamp;
	}

	public String getContact() {
		return contact;
	}

	public Boolean getBestInterest() {
		return bestInterest;
	}

	/**
	 * Presizes the list to the source length and keeps the source order, making one
	 * ClientAdviceUsage per protocol entry.
	 */
	private List<ClientAdviceUsage> mapAdviceUsages(List<TCAdviseUsageData> list) {
		List<ClientAdviceUsage> l = new ArrayList<>(list.size());
		for (TCAdviseUsageData tcAdviseUsageData : list) {
			l.add(mapAdviceUsage(tcAdviseUsageData));
		}
		return l;
	}

	private ClientAdviceUsage mapAdviceUsage(TCAdviseUsageData tcAdviseUsageData) {
		return new ClientAdviceUsage(tcAdviseUsageData);
	}

	/**
	 * Unlike the account-source mapping, an unrecognised protocol value here does not throw but
	 * falls through to UNKNOWN. A missing value still gives null, so null and UNKNOWN mean
	 * different things.
	 */
	private ContactInitiatedByType mapContactInitiatedBy(boolean hasValue, TCContactInitiatedByType value) {
		if (!hasValue){
			return null;
		}

		switch (value){
		case CONTACT_INIT_BY_TYPE_UNKNOWN: return ContactInitiatedByType.UNKNOWN;
		case CONTACT_INIT_BY_TYPE_ADVISER: return ContactInitiatedByType.ADVISER;
		case CONTACT_INIT_BY_TYPE_CLIENT: return ContactInitiatedByType.CLIENT;
		}

		// unrecognised values map to UNKNOWN
		return ContactInitiatedByType.UNKNOWN;
	}

	/**
	 * For example, hasValue false with value 0 gives null, while hasValue true with value 0 gives
	 * 0.
	 */
	private Integer mapInteger(boolean hasValue, int value) {
		return hasValue ? Integer.valueOf(value) : null;
	}

	private String mapString(boolean hasValue, String value) {
		return hasValue ? value : null;
	}

	private Boolean mapBoolean(boolean hasValue, boolean value) {
		return hasValue ? Boolean.valueOf(value) : null;
	}

	/**
	 * DataTypeUtils.decodeDate is called only when the timestamp is present.
	 */
	private Date mapDate(boolean hasData, DTDate data){
		if (!hasData){
			return null;
		}

		return DataTypeUtils.decodeDate(data);
	}

	/**
	 * UNKNOWN covers both an explicit unknown value and any value the mapping does not recognise.
	 */
	public static enum ContactInitiatedByType {

		UNKNOWN,
		ADVISER,
		CLIENT,

	}

}
