/*
 * Wraps a corporate action from the market data protocol as read-only JavaFX observables for its
 * code and its numeric type. The constructor reads both values once from the protocol object. The
 * type number is compared with the two constants to classify the action, while equality and
 * hashing rest on the code alone.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyIntegerObservable;
import au.com.bravitro.trademax.client.jfx.observable.ro.ReadOnlyStringObservable;

import com.dionglobal.trademax.mdp.protocol.MDPCorporateAction;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableStringValue;

public class CorporateAction {
	/**
	 * These constants match the raw type numbers carried by the protocol object, as described on
	 * getType.
	 */
	public static final int TYPE_BASIS_OF_QUOTATION = 1;
	public static final int TYPE_STATUS_NOTE = 2;

	private final ReadOnlyStringObservable codeProperty;
	private final ReadOnlyIntegerObservable typeProperty;

	public CorporateAction(final MDPCorporateAction corporateAction) {
		this.codeProperty = new ReadOnlyStringObservable(corporateAction.getCode());
		this.typeProperty = new ReadOnlyIntegerObservable(corporateAction.getType());
	}

	/**
	 * A type other than 1 or 2 makes both this and isStatusNote return false.
	 */
	public boolean isBasisOfQuotation() {
		return typeProperty.get() == TYPE_BASIS_OF_QUOTATION;
	}

	public boolean isStatusNote() {
		return typeProperty.get() == TYPE_STATUS_NOTE;
	}

	public ObservableStringValue codeProperty() {
		return codeProperty;
	}

	public ObservableIntegerValue typeProperty() {
		return typeProperty;
	}

	/**
	 * @return this is the type mapping from the MDPCorporateAction
	 * 1 = Basis of Quotation
	 * 2 = Status Note
	 */
	public int getType() {
		return typeProperty.get();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final CorporateAction that = (CorporateAction) o;

		//noinspection RedundantIfStatement
		if (!codeProperty.getValue().equals(that.codeProperty.getValue())) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only the code so that it agrees with equals, which lets sets and maps hold one
		// entry per code.
		return codeProperty.getValue().hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CorporateAction{");
		sb.append("codeProperty=").append(codeProperty);
		sb.append(", typeProperty=").append(typeProperty);
		sb.append('}');
		return sb.toString();
	}
}
