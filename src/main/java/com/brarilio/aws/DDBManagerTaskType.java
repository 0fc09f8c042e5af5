/*
 * Lists the request kinds for DDBManagerTask; the first type passed to execute picks the work
 * doInBackground does and is echoed back in the result.
 */
package com.brarilio.aws;

public enum DDBManagerTaskType {
    EV_FIND_IN_USER_ACCOUNTS,
    EV_CHECK_VERSION,
    EV_REGISTER,
    EV_CONFIGURE,
    EV_SHARE,
    EV_VISIT,
    EV_FIND_USER,
    EV_GET_TOP_LISTS,
    EV_GET_TOP_USER,
    EV_GET_TOP_EGG,
    EV_GET_RANDOM_EGG,
    EV_HEART_EGG,
    EV_INVITE,
    EV_UPDATE_GUEST_LIST,
    EV_TRICK_OR_TREAT,
    EV_SEND_EVENT,
    EV_QUERY_EVENTS,
    EV_REMOVE_EVENTS,
    EV_COUNT_EVENTS,
    EV_REDEEM_CODE,
    EV_UPLOAD_CODE,
    EV_CHECK_WEBSTORE,
    EV_CHECK_EGGLAUNCH
}
