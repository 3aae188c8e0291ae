/*
 * Bundle of one organisation's advice configuration: four category lists and a default flag.
 * AdviceConfigCache fills it, as an OrderPadData, from separate request results. It then hands the
 * same instance to every caller for that organisation, so changing a returned list changes what
 * later callers see.
 */
package au.com.bravitro.trademax.client.widget.advice;

import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;

import java.util.List;

public class AdviceConfigData {

	/**
	 * Lists are kept by reference, exactly as the setters receive them, and stay null until set.
	 */
	private List<PersonalAdviceCategoryProxy> personalAdviceCategories;
	private List<GeneralAdviceCategoryProxy> generalAdviceCategories;
	private List<DisclosureCategoryProxy> disclosureCategories;
	private List<NatureOfContactProxy> naturesOfContact;
	/**
	 * False until setDefaultNoAdviceGiven is called.
	 */
	private boolean defaultNoAdviceGiven;

	public List<DisclosureCategoryProxy> getDisclosureCategories() {
		return disclosureCategories;
	}

	public void setDisclosureCategories(List<DisclosureCategoryProxy> disclosureCategories) {
		this.disclosureCategories = disclosureCategories;
	}

	public List<GeneralAdviceCategoryProxy> getGeneralAdviceCategories() {
		return generalAdviceCategories;
	}

	public void setGeneralAdviceCategories(List<GeneralAdviceCategoryProxy> generalAdviceCategories) {
		this.generalAdviceCategories = generalAdviceCategories;
	}

	public List<PersonalAdviceCategoryProxy> getPersonalAdviceCategories() {
		return personalAdviceCategories;
	}

	public void setPersonalAdviceCategories(List<PersonalAdviceCategoryProxy> personalAdviceCategories) {
		this.personalAdviceCategories = personalAdviceCategories;
	}

	public List<NatureOfContactProxy> getNaturesOfContact() {
		return naturesOfContact;
	}

	public void setNaturesOfContact(List<NatureOfContactProxy> naturesOfContact) {
		this.naturesOfContact = naturesOfContact;
	}

	public boolean isDefaultNoAdviceGiven() {
		return defaultNoAdviceGiven;
	}

	/**
	 * Takes a primitive, so a Boolean argument is unboxed before the call.
	 */
	public void setDefaultNoAdviceGiven(boolean defaultNoAdviceGiven) {
		this.defaultNoAdviceGiven = defaultNoAdviceGiven;
	}

}
