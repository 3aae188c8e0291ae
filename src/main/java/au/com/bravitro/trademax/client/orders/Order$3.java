/*
 * Builds twelve lookup tables, one for each enum type whose values Order switches on. Each table
 * maps a constant's ordinal to a case number 1, 2, 3 and so on, taken from the order the constants
 * are listed here. The arrays are package-private static state, filled once when the class is
 * initialised: the proxy table by its field initializer and the other eleven by the static block.
 * Because lookups go through the ordinal at run time, a switch still picks the right case if an
 * enum's constants are reordered. Every array is sized from values() of the enum actually loaded,
 * so any ordinal is a valid index. A constant not listed here keeps the default 0, which no case
 * number uses.
 */
package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;

import com.dionglobal.trademax.client.protocol.TCClientOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderCompletionType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderStatusType;
import com.dionglobal.trademax.client.protocol.TCOrderStyleType;
import com.dionglobal.trademax.client.protocol.TCTimeValidityType;
import com.dionglobal.trademax.mdp.protocol.DTAllocationStatusType;
import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.DTTransactionType;

// Ordinal-to-case lookup tables for the enum switches in Order.
class Order$3 {
   /**
    * These blank finals have no initializer, so Java requires each one to be assigned exactly once
    * in the static block below. That is where each array is created, just before its entries are
    * filled.
    */
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType;
   static final int[] $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType;
   static final int[] $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTSide;
   static final int[] $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTTransactionType;
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType;
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType;
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType;
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType;
   static final int[] $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTAllocationStatusType;
   static final int[] $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TransactionType;
   static final int[] $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType;
   /**
    * This is the only table created in its own initializer. Static initializers run in source
    * order, so this one runs before the static block and the first try blocks can already write
    * into it. Its four entries number DATE 1, GOOD_TIL_CANCEL 2, FILL_OR_KILL 3 and
    * IMMEDIATE_OR_CANCEL 4.
    */
   static final int[] $SwitchMap$au$com$bravitro$trademax$client$domain$types$TimeValidityTypeProxy = new int[TimeValidityTypeProxy.values().length];

   static {
      // Each entry is set in its own try. If the enum loaded at run time lacks the named constant,
      // resolving it raises NoSuchFieldError, which skips only this entry and leaves it 0 while
      // the rest of the table still fills. A missing enum class is not covered: values() would
      // throw NoClassDefFoundError, which these catches do not handle.
      try {
         // Writes 1 at DATE's ordinal. If DATE were declared third in TimeValidityTypeProxy, index
         // 2 would hold 1, so a switch reading this table maps DATE to case 1 whatever its
         // position.
         $SwitchMap$au$com$bravitro$trademax$client$domain$types$TimeValidityTypeProxy[TimeValidityTypeProxy.DATE.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         // The case number comes from this listing, not the enum's declaration order, so
         // GOOD_TIL_CANCEL is 2 here regardless of its ordinal.
         $SwitchMap$au$com$bravitro$trademax$client$domain$types$TimeValidityTypeProxy[TimeValidityTypeProxy.GOOD_TIL_CANCEL.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$domain$types$TimeValidityTypeProxy[TimeValidityTypeProxy.FILL_OR_KILL.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$domain$types$TimeValidityTypeProxy[TimeValidityTypeProxy.IMMEDIATE_OR_CANCEL.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      // The destination table numbers SOR, UBS, INSTINET, IRESS44, FIX_SERVICE and VELOCITY_TRADE
      // 1 through 6. Any other destination constant stays at 0.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType = new int[TCOrderDestinationType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.SOR.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.UBS.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.INSTINET.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.IRESS44.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.FIX_SERVICE.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderDestinationType[TCOrderDestinationType.VELOCITY_TRADE.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      // Order's own nested TransactionType gets CREDIT 1 and DEBIT 2. Sizing the array calls
      // Order.TransactionType.values(), so that nested enum is initialised before its table
      // exists.
      $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TransactionType = new int[Order.TransactionType.values().length];
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TransactionType[Order.TransactionType.CREDIT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TransactionType[Order.TransactionType.DEBIT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      // Allocation status numbers UNALLOCATED 1, ALLOCATED 2 and DISCARDED 3 in that order.
      $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTAllocationStatusType = new int[DTAllocationStatusType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTAllocationStatusType[DTAllocationStatusType.UNALLOCATED.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTAllocationStatusType[DTAllocationStatusType.ALLOCATED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTAllocationStatusType[DTAllocationStatusType.DISCARDED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      // TCTimeValidityType here and Order.TimeValidityType further down list the same five names
      // in the same order, so a name has the same case number in both; for example, GOOD_FOR_DAY
      // is 3 in each. The proxy table has no GOOD_FOR_DAY entry and numbers its shared names
      // differently: DATE is 1 there but 4 here.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType = new int[TCTimeValidityType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType[TCTimeValidityType.IMMEDIATE_OR_CANCEL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType[TCTimeValidityType.FILL_OR_KILL.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType[TCTimeValidityType.GOOD_FOR_DAY.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType[TCTimeValidityType.DATE.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCTimeValidityType[TCTimeValidityType.GOOD_TIL_CANCEL.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      // Completion types run COMPLETION_CANCELLED 1, FILLED 2, EXPIRED 3, REJECTED 4 and
      // BACK_OFFICE 5.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType = new int[TCOrderCompletionType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType[TCOrderCompletionType.COMPLETION_CANCELLED.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType[TCOrderCompletionType.COMPLETION_FILLED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType[TCOrderCompletionType.COMPLETION_EXPIRED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType[TCOrderCompletionType.COMPLETION_REJECTED.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderCompletionType[TCOrderCompletionType.COMPLETION_BACK_OFFICE.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      // Order styles number STANDARD 1, ADVISER_WORKING 2, BACK_OFFICE 3 and OPERATOR_WORKING 4.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType = new int[TCOrderStyleType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType[TCOrderStyleType.STANDARD.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType[TCOrderStyleType.ADVISER_WORKING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType[TCOrderStyleType.BACK_OFFICE.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStyleType[TCOrderStyleType.OPERATOR_WORKING.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      // Status runs from OPEN 1 through the three pending states, numbered 2 to 4, to CLOSED 5.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType = new int[TCOrderStatusType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType[TCOrderStatusType.OPEN.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType[TCOrderStatusType.PENDING_AUTHORISE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType[TCOrderStatusType.PENDING_OPERATOR.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType[TCOrderStatusType.PENDING_MARKET.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCOrderStatusType[TCOrderStatusType.CLOSED.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      // The protocol-side DTTransactionType uses the same CREDIT 1, DEBIT 2 numbering as
      // Order.TransactionType. The two remain separate arrays, each indexed by its own enum's
      // ordinals, so neither can be read with the other enum's values.
      $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTTransactionType = new int[DTTransactionType.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTTransactionType[DTTransactionType.CREDIT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTTransactionType[DTTransactionType.DEBIT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      // Side has two entries, BUY 1 and SELL 2.
      $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTSide = new int[DTSide.values().length];
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTSide[DTSide.BUY.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$mdp$protocol$DTSide[DTSide.SELL.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      // Order's nested TimeValidityType is numbered to match TCTimeValidityType entry for entry,
      // from IMMEDIATE_OR_CANCEL 1 to GOOD_TIL_CANCEL 5.
      $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType = new int[Order.TimeValidityType.values().length];
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType[Order.TimeValidityType.IMMEDIATE_OR_CANCEL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType[Order.TimeValidityType.FILL_OR_KILL.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType[Order.TimeValidityType.GOOD_FOR_DAY.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType[Order.TimeValidityType.DATE.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$au$com$bravitro$trademax$client$orders$Order$TimeValidityType[Order.TimeValidityType.GOOD_TIL_CANCEL.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      // This is the largest table, with twelve entries. If TCClientOrderType declares more than
      // twelve constants, the extra ordinals are still in range because the array length comes
      // from values(), but they stay at 0.
      $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType = new int[TCClientOrderType.values().length];
      try {
         // LIMIT is 1 and MARKET_TO_LIMIT is 2. Sweep and pegged variants follow as separate case
         // numbers, so each order type reaches its own case rather than sharing one with its base
         // type.
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.LIMIT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.MARKET_TO_LIMIT.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.LIMIT_SWEEP.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.IMBALANCE.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.MARKET_TO_LIMIT_SWEEP.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.PEGGED_BEST_LIMIT.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.PEGGED_NEAR.ordinal()] = 7;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.PEGGED_MID.ordinal()] = 8;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.PEGGED_FAR.ordinal()] = 9;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.MARKET_ON_CLOSE.ordinal()] = 10;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.MARKET.ordinal()] = 11;
      } catch (NoSuchFieldError e) {}
      try {
         // DARK_LIMIT gets 12, the highest case number in any table here. Once this try finishes
         // the static block ends, and every array is fully built before Order can read any of
         // them.
         $SwitchMap$com$dionglobal$trademax$client$protocol$TCClientOrderType[TCClientOrderType.DARK_LIMIT.ordinal()] = 12;
      } catch (NoSuchFieldError e) {}
   }
}
