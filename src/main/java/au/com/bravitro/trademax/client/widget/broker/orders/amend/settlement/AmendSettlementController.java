package au.com.bravitro.trademax.client.widget.broker.orders.amend.settlement;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAvailableToSpendProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmendSettlementController extends AmendOrderSubController<AmendSettlementView> {

	/**
	 * Settlement instruction codes that lock the registered address fields. An instruction not in
	 * this set, including null, leaves the address editable.
	 */
	private static final Set<String> SETT_INSTRS_NOT_ALLOW_REG_ADDRESS_EDIT = new HashSet<String>(
			Arrays.asList("S", "D", "P"));

	/**
	 * Snapshot of regAddress1 to regAddress6 as they were first seen. isAddressChanged compares
	 * against it, and it is only trusted when all six entries are present.
	 */
	private final List<String> originalAddressLines = new ArrayList<String>(6);

	@Inject
	public AmendSettlementController(AmendSettlementView view) {
		super(view);
	}

	@Override
	public String getTitle() {
		return "Settlement";
	}

	@Override
	public void prepareViewData() {
		// The snapshot is taken before any request is sent, so it holds the order's values from
		// before this tab made any edit.
		setOriginalAddressLines();

		BrokerBackOfficeContext ctx = getBrokerBackOfficeContextProvider().get();
		AccountIdProxy accountId = getBrokerContext().getAccountId();

		ctx.findAvailableToSpend(accountId).to(new AbstractReceiver<BrokerAvailableToSpendProxy>() {
			@Override
			public void onSuccess(BrokerAvailableToSpendProxy availableToSpend) {
				fillCmtBalance(availableToSpend);
			}
		});

		ctx.findCodes(CodeTableFieldTypeProxy.FX_CODE.name()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
			@Override
			public void onSuccess(List<BrokerCodeProxy> response) {
				fillFxSettTypes(response);
			}
		});

		// fillView is the receiver of fire, not of either find request, so the main fields are
		// filled by this callback rather than by the balance or code lookups.
		ctx.fire(new AbstractReceiver<Void>() {
			@Override
			public void onSuccess(Void response) {
				fillView();
			}
		});
	}

	private void setOriginalAddressLines() {
		// The isEmpty guard keeps the first snapshot if prepareViewData runs again, so values
		// written by an earlier saveView never replace the baseline.
		if (originalAddressLines.isEmpty()) {
			AWSOrderDetailProxy orderDetail = getOrderDetail();
			originalAddressLines.add(orderDetail.regAddress1Property().get());
			originalAddressLines.add(orderDetail.regAddress2Property().get());
			originalAddressLines.add(orderDetail.regAddress3Property().get());
			originalAddressLines.add(orderDetail.regAddress4Property().get());
			originalAddressLines.add(orderDetail.regAddress5Property().get());
			originalAddressLines.add(orderDetail.regAddress6Property().get());
		}
	}

	private boolean isAddressChanged() {
		AWSOrderDetailProxy orderDetail = getOrderDetail();

		// If the snapshot was never taken, the size is not 6 and the address is reported as
		// unchanged.
		if (originalAddressLines.size() == 6) {
			return !(isEqual(originalAddressLines.get(0), orderDetail.regAddress1Property().get())
					&& isEqual(originalAddressLines.get(1), orderDetail.regAddress2Property().get())
					&& isEqual(originalAddressLines.get(2), orderDetail.regAddress3Property().get())
					&& isEqual(originalAddressLines.get(3), orderDetail.regAddress4Property().get())
					&& isEqual(originalAddressLines.get(4), orderDetail.regAddress5Property().get())
					&& isEqual(originalAddressLines.get(5), orderDetail.regAddress6Property().get()));
		}
		return false;
	}

	private static boolean isEqual(Object o1, Object o2) {
		// Null-safe equality: two nulls are equal, and a null is never equal to a non-null.
		return o1 != null ? o2 != null && o1.equals(o2) : o2 == null;
	}

	private void fillFxSettTypes(List<BrokerCodeProxy> fxSettTypes) {
		AmendSettlementView view = getView();

		// Replaces the whole item list, then selects the entry that getCode returns for the
		// order's current FX code.
		view.settFxTypes.getItems().setAll(fxSettTypes);
		BrokerCodeProxy fxSettType = getCode(view.settFxTypes.getItems(), getOrderDetail().settFxCodeProperty().get());

		view.settFxTypes.setValue(fxSettType);
	}

	private void fillCmtBalance(BrokerAvailableToSpendProxy availableToSpend) {
		AmendSettlementView view = getView();

		// A missing proxy or a null balance shows an empty field rather than a formatted zero.
		if (availableToSpend != null && availableToSpend.cmtBalanceProperty().get() != null) {
			NumberFormat format = NumberFormat.getCurrencyInstance();
			view.cmtBalance.setText(format.format(availableToSpend.cmtBalanceProperty().get()));
		} else {
			view.cmtBalance.setText("");
		}
	}

	private void fillView() {
		AWSOrderDetailProxy orderDetail = getOrderDetail();
		AmendSettlementView view = getView();

		boolean openOrder = !orderDetail.closedForAmendProperty().get();

		String completedUnitsStr = orderDetail.completedUnitsProperty().get();
		BigDecimal completedUnits = toBigDecimal(completedUnitsStr);
		// Any completed quantity above zero locks editing. For example, "0" gives signum 0, so the
		// fields stay editable.
		boolean unitsCompleted = completedUnits.signum() > 0;

		// registered address
		view.address1.setText(orderDetail.regAddress1Property().get());
		view.address2.setText(orderDetail.regAddress2Property().get());
		view.address3.setText(orderDetail.regAddress3Property().get());
		view.address4.setText(orderDetail.regAddress4Property().get());
		view.address5.setText(orderDetail.regAddress5Property().get());

		// address line 6 carries the post code from column 21 onwards
		String regAddr6 = substring(orderDetail.regAddress6Property().get(), 0, 21);
		// Both parts are trimmed. Example: a stored line of "UNIT 4", padded to 22 characters,
		// followed by "2000" reads back as "UNIT 4" and "2000". A line shorter than 22 characters
		// gives a null post code.
		String postCode = substring(orderDetail.regAddress6Property().get(), 21, 30);
		view.address6.setText(regAddr6);
		view.postCode.setText(postCode);

		BigDecimal fxRate = toBigDecimal(orderDetail.settFxRateProperty().get());

		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		// Raising the minimum fraction digits also raises the maximum, so a rate of 0.75 shows as
		// 0.75000 with the default locale's currency symbol.
		numberFormat.setMinimumFractionDigits(5);
		view.fxRate.setText(numberFormat.format(fxRate));

		view.daysToSettle.setText(orderDetail.settDaysProperty().get());

		final boolean allowRegAddressUpdate = !SETT_INSTRS_NOT_ALLOW_REG_ADDRESS_EDIT.contains(orderDetail
				.settInstrProperty().get());
		// The order must be open and have no completed units. Days to settle and the FX type
		// follow only this rule, while the address fields also need allowRegAddressUpdate.
		boolean editable = openOrder && !unitsCompleted;

		view.address1.setEditable(editable && allowRegAddressUpdate);
		view.address2.setEditable(editable && allowRegAddressUpdate);
		view.address3.setEditable(editable && allowRegAddressUpdate);
		view.address4.setEditable(editable && allowRegAddressUpdate);
		view.address5.setEditable(editable && allowRegAddressUpdate);
		view.address6.setEditable(editable && allowRegAddressUpdate);
		view.postCode.setEditable(editable && allowRegAddressUpdate);
		view.daysToSettle.setEditable(editable);
		// The combo box is disabled instead of set non-editable, so its selection cannot be
		// changed either.
		view.settFxTypes.setDisable(!editable);

		// The FX rate and CMT balance are display-only in every case.
		view.fxRate.setEditable(false);
		view.cmtBalance.setEditable(false);
	}

	private static String substring(String str, int startInclusive, int endExclusive) {
		// Returns null when the string is null or starts at or before startInclusive. Otherwise
		// endExclusive is clamped to the length, so substring("ABC", 0, 21) gives "ABC".
		if (str != null && startInclusive < str.length()) {
			return str.substring(startInclusive, Math.min(endExclusive, str.length())).trim();
		} else {
			return null;
		}
	}

	/**
	 * Right-pads with spaces up to length. A longer or equal string is returned as is, and null
	 * stays null. For example, pad("AB", 4) gives "AB  ".
	 */
	private static String pad(String str, int length) {
		if (str != null) {
			if (str.length() < length) {
				StringBuilder buf = new StringBuilder(str);
				while (buf.length() < length) {
					buf.append(' ');
				}
				return buf.toString();
			} else {
				return str;
			}
		} else {
			return null;
		}
	}

	@Override
	public void saveView() {
		AWSOrderDetailProxy orderDetail = getOrderDetail();
		AmendSettlementView view = getView();

		BrokerCodeProxy settFXTypes = view.settFxTypes.getValue();

		// Every field is written back even when it was read-only, so a locked field keeps its
		// loaded value only because the user could not change it.
		orderDetail.regAddress1Property().set(view.address1.getText());
		orderDetail.regAddress2Property().set(view.address2.getText());
		orderDetail.regAddress3Property().set(view.address3.getText());
		orderDetail.regAddress4Property().set(view.address4.getText());
		orderDetail.regAddress5Property().set(view.address5.getText());

		String regAddr6 = view.address6.getText();
		String postCode = view.postCode.getText();

		if (Strings.isNullOrEmpty(postCode)) {
			orderDetail.regAddress6Property().set(regAddr6);
		} else {
			// The address text is padded to 22 characters before the post code is added, so a
			// short line keeps the post code in a fixed position.
			orderDetail.regAddress6Property().set(new StringBuilder(String.valueOf(pad(regAddr6, 22))).append(postCode).toString());
		}

		orderDetail.regAddModProperty().set(YesNoFlagType.flagForValue(isAddressChanged()));
		orderDetail.settDaysProperty().set(view.daysToSettle.getText());
		// No selected FX type clears the stored code to null.
		orderDetail.settFxCodeProperty().set(settFXTypes != null ? settFXTypes.codeValueProperty().get() : null);
	}
}
