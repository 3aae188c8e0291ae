/*
 * Immutable message carrying a single UserAttentionType, set once in the constructor and only read
 * afterwards.
 */
package au.com.bravitro.trademax.client.attention;

public class UserAttentionEvent {

  private final UserAttentionType userAttentionType;

  public UserAttentionEvent(UserAttentionType userAttentionType) {
    this.userAttentionType = userAttentionType;
  }

  public UserAttentionType getUserAttentionType() {
    return userAttentionType;
  }
}
