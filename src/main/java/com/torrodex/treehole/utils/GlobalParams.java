/*
 * Holds the app-wide constants that other classes share: activity request codes, user type and
 * gender codes, paging sizes, order status, tab, type and room status codes, push message type
 * codes and payment result codes, plus two string constants. Nothing here is computed, so changing
 * a value changes it for every reader.
 */
package com.torrodex.treehole.utils;

public class GlobalParams {
    public final static String MINAPP_FILE_PREFIX = "https://cloud-minapp";

    /**
     * The request codes are all distinct, so one onActivityResult handler can tell any of them
     * apart; 281 sits out of numeric order between 253 and 261.
     */
    public final static int REQUEST_POST = 100;
    public final static int REQUEST_LOGIN = 101;
    public final static int REQUEST_ASK = 251;
    public final static int REQUEST_BOOK = 252;
    public final static int REQUEST_ANSWER = 253;
    public final static int REQUEST_OVERLAY_PERMISSION = 281;
    public final static int REQUEST_COMMENT_ORDER = 261;
    public final static int REQUEST_ORDER_DETAIL = 271;
    public final static int REQUEST_PAY = 300;
    public final static int REQUEST_ALIPAY = 301;
    public final static int REQUEST_WECHAT = 302;
    public final static int REQUEST_PAY_RESULT = 303;
    public final static int REQUEST_PAY_RENEW = 304;

    /**
     * User types run 1 to 3 and genders 1 to 2; neither set uses 0.
     */
    public final static int USER_TYPE_DEV = 1;
    public final static int USER_TYPE_TEACHER = 2;
    public final static int USER_TYPE_NORMAL = 3;       //普通用户类型

    public final static int GENDER_MALE = 1;
    public final static int GENDER_FEMALE = 2;

    /**
     * Paging uses 20 items per page, with the start page numbered 0.
     */
    public final static int MINAPP_PAGE_SIZE = 20;
    public final static int MINAPP_START_PAGE = 0;
    public final static int MINAPP_MAX_ANSWER = 1;

    public final static String ANSWER_VOICE_SPLIT = ",s="; //回答语音间隔符

    // 排队
    public final static int ORDER_STATUS_NONE = 0;
    /**
     * With ORDER_STATUS_NONE above, the order statuses run 0 to 8 without gaps, so each value
     * names exactly one status constant.
     */
    public final static int ORDER_STATUS_INIT = 1;
    public final static int ORDER_STATUS_ACCEPTED = 2;
    public final static int ORDER_STATUS_OPEN_ROOM = 3;
    public final static int ORDER_STATUS_REFUND = 4;
    public final static int ORDER_STATUS_FINISH = 5;
    public final static int ORDER_STATUS_FAIL_TEACHER = 6;
    public final static int ORDER_STATUS_FAIL_USER = 7;
    public final static int ORDER_STATUS_COMMENTED = 8;

    //我的排队tab类型
    public final static int ORDER_TAB_REQUEST = 0;
    /**
     * Tab codes run 0 to 2 with no gaps.
     */
    public final static int ORDER_TAB_BOOK = 1;
    public final static int ORDER_TAB_FINISH = 2;

    //排队-订单类型
    public final static int ORDER_TYPE_CHAT = 1;        //语音排队
    public final static int ORDER_TYPE_QUESTION = 2;    //快速提问（语音回答）

    //排队-教室状态
    public final static int ROOM_STATUS_WAIT = 1;
    public final static int ROOM_STATUS_JOIN = 2;
    public final static int ROOM_STATUS_CHAT = 3;
    public final static int ROOM_STATUS_LEAVE = 4;

    //推送
    public final static int MSG_TYPE_TEACHER_MIN = 200;
    /**
     * All push message type values in this class are distinct. The groups from 211 upward lie
     * above MSG_TYPE_TEACHER_MIN, while the values 11 to 31 lie below it.
     */
    public final static int MSG_TYPE_ASK_REPLY = 31;        //有新的语音回答

    //预约
    public final static int MSG_TYPE_ROOM_B4_24H = 11;
    public final static int MSG_TYPE_ROOM_B4_1H = 12;
    public final static int MSG_TYPE_ROOM_NOW = 13;
    public final static int MSG_TYPE_ROOM_1M = 14;
    public final static int MSG_TYPE_ROOM_5M = 15;

    //抢单
    public final static int MSG_TYPE_ORDER_10M = 21;
    public final static int MSG_TYPE_ORDER_SYS_ERR = 22;
    public final static int MSG_TYPE_ORDER_REJECT = 23;
    public final static int MSG_TYPE_ORDER_ASK_TIMEOUT = 24;
    public final static int MSG_TYPE_ORDER_ACCEPT = 25;

    //语音排队
    public final static int MSG_TYPE_CHAT_START_24H = 211;
    public final static int MSG_TYPE_CHAT_START_1H = 212;
    public final static int MSG_TYPE_CHAT_START_10M = 213;
    public final static int MSG_TYPE_CHAT_EXCEED_1M = 214;
    public final static int MSG_TYPE_CHAT_EXCEED_5M = 215;
    /**
     * The codes jump from 215 to 221 here, so this group is not one contiguous range.
     */
    public final static int MSG_TYPE_CHAT_EXCEED_10M = 221;
    public final static int MSG_TYPE_CHAT_USER_ERR = 222;
    public final static int MSG_TYPE_CHAT_ORDER_NEW = 223;

    //语音回答
    public final static int MSG_TYPE_ASK_TIMEOUT = 224;
    public final static int MSG_TYPE_CHAT_ORDER_RENEW = 225;
    public final static int MSG_TYPE_ASK_ORDER_NEW = 230;
    public final static int MSG_TYPE_ASK_1H_REMINDER = 231;
    public final static int MSG_TYPE_ASK_30M_REMINDER = 232;

    //支付结果
    public final static int PAY_RESULT_SUCCESS = 1;
    public final static int PAY_RESULT_FAIL = 2;
}
