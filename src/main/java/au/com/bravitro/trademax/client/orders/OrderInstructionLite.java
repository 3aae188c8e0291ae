/*
 * Keeps the status fields of an order instruction: its id, status type, completion type and
 * placer. They are mapped from a protocol TCOrderInstruction onto the OrderInstruction enums. The
 * constructor sets only the id, and each call to updateFromOrderData overwrites all four fields,
 * so values from an earlier update never linger.
 */
package au.com.bravitro.trademax.client.orders;

import com.dionglobal.trademax.client.protocol.TCOrderInstruction;

/**
 * Stripped down order instruction data containing only the "status" fields.
 */
public class OrderInstructionLite {

	private int id;
	private OrderInstruction.OrderInstructionStatusType instructionStatusType;
	private OrderInstruction.OrderInstructionCompletionType instructionCompletionType;
	private String placer;

	/**
	 * Status, completion type and placer remain null until updateFromOrderData is first called.
	 */
	public OrderInstructionLite(int instructionId) {
		id = instructionId;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	public OrderInstruction.OrderInstructionStatusType getInstructionStatusType() {
		return instructionStatusType;
	}

	public OrderInstruction.OrderInstructionCompletionType getInstructionCompletionType() {
		return instructionCompletionType;
	}

	public String getPlacer() {
		return placer;
	}

	public void updateFromOrderData(TCOrderInstruction currentInstruction) {
		// The id is taken from the message, replacing the one given to the constructor.
		id = currentInstruction.getInstructionId();

		// A missing status field clears the stored status to null instead of keeping the previous
		// one.
		if (currentInstruction.hasInstructionStatusType()) {
			switch (currentInstruction.getInstructionStatusType()) {
			case ORDER_INSTRUCTION_STATUS_TYPE_NEW:
				instructionStatusType = OrderInstruction.OrderInstructionStatusType.NEW;
				break;
			case ORDER_INSTRUCTION_STATUS_TYPE_OPERATOR:
				instructionStatusType = OrderInstruction.OrderInstructionStatusType.OPERATOR;
				break;
			case ORDER_INSTRUCTION_STATUS_TYPE_AUTHORISER:
				instructionStatusType = OrderInstruction.OrderInstructionStatusType.AUTHORISER;
				break;
			case ORDER_INSTRUCTION_STATUS_TYPE_ACCEPTED:
				instructionStatusType = OrderInstruction.OrderInstructionStatusType.ACCEPTED;
				break;
			case ORDER_INSTRUCTION_STATUS_TYPE_DONE:
				instructionStatusType = OrderInstruction.OrderInstructionStatusType.DONE;
				break;
			// Protocol status values outside the five listed also give null, so a present field
			// can still yield a null status.
			default:
				instructionStatusType = null;
			}
		} else {
			instructionStatusType = null;
		}

		// Completion follows the same rule: only the four listed outcomes map to a value, and an
		// absent or unlisted one gives null.
		if (currentInstruction.hasInstructionCompletionType()) {
			switch (currentInstruction.getInstructionCompletionType()) {
			case ORDER_INSTRUCTION_COMPLETION_TYPE_VETTING_FAILED:
				instructionCompletionType = OrderInstruction.OrderInstructionCompletionType.VETTING_FAILED;
				break;
			case ORDER_INSTRUCTION_COMPLETION_TYPE_CANCELLED:
				instructionCompletionType = OrderInstruction.OrderInstructionCompletionType.CANCELLED;
				break;
			case ORDER_INSTRUCTION_COMPLETION_TYPE_REJECTED:
				instructionCompletionType = OrderInstruction.OrderInstructionCompletionType.REJECTED;
				break;
			case ORDER_INSTRUCTION_COMPLETION_TYPE_SUCCESS:
				instructionCompletionType = OrderInstruction.OrderInstructionCompletionType.SUCCESS;
				break;
			default:
				instructionCompletionType = null;
			}
		} else {
			instructionCompletionType = null;
		}

		// Placer is cleared when absent, so callers must allow a null placer.
		if (currentInstruction.hasPlacer()) {
			placer = currentInstruction.getPlacer();
		} else {
			placer = null;
		}
	}

}
