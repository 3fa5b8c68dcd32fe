// Stand-in for RongCloud IM's io.rong.imlib.location.RealTimeLocationConstant: states of real-time location sharing
// in one conversation.
package io.rong.imlib.location;

public class RealTimeLocationConstant {
	public enum RealTimeLocationStatus {
		/** nobody shares */
		RC_REAL_TIME_LOCATION_STATUS_IDLE,
		/** the other side started sharing; this user may join */
		RC_REAL_TIME_LOCATION_STATUS_INCOMING,
		/** this user started sharing and waits for the other side */
		RC_REAL_TIME_LOCATION_STATUS_OUTGOING,
		/** this user shares together with the other side */
		RC_REAL_TIME_LOCATION_STATUS_CONNECTED
	}
}
