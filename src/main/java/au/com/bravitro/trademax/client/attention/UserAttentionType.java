/*
 * The five kinds of attention a UserAttentionEvent can carry.
 */
package au.com.bravitro.trademax.client.attention;

public enum UserAttentionType {
  OPERATOR,
  OPERATOR_WORKING_CLAIMED,
  OPERATOR_WORKING_CLAIMED_ALL,
  OPERATOR_WORKING_UNCLAIMED,
  AUTHORISER
}
