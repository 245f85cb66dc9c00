package com.transsion.aicore.llmclient;

/**
 * Holder of integer codes shared across the client; values are plain ints, so callers compare by
 * value and the numbers must stay stable.
 */
public final class LLMConstants {
    /**
     * A single instance exists only so the class can be referenced as an object; all members are
     * static.
     */
    public static final LLMConstants INSTANCE = new LLMConstants();

    /**
     * Service mode selectors; 100 to 102 keep them apart from the request and response code
     * ranges.
     */
    public static final int AUTO_SERVICE = 100;
    public static final int OFFLINE_SERVICE = 101;
    public static final int ONLINE_SERVICE = 102;

    // The construction method is private to avoid creation.
    private LLMConstants() {
    }

    // Response message type
    public static final int RESPONSE_START = 2001;// Response started
    public static final int RESPONSE_IN = 2002;// Response in progress
    public static final int RESPONSE_END = 2003;// Response ended
    public static final int RESPONSE_ABORT = 2004;// Response aborted
    public static final int RESPONSE_ERROR = 2005;// Response error

    // Request the type of message
    public static final int REQUEST_START_CODE = 201;// Start request
    public static final int REQUEST_IN_CODE = 202;// Request in progress
    public static final int REQUEST_END_CODE = 203;// End request
    public static final int REQUEST_AUTO_CODE = 204;// Automatic request

    // Support type
    public static final int SUPPORT_TYPE_ONLINE = 1;// Only online mode is supported
    public static final int SUPPORT_TYPE_ALL = 2;// Support both online and offline modes

    //Day Type
    public static final int DAY_TYPE_NULL = 500;// Null
    public static final int DAY_TYPE_YESTERDAY_AND_BEFORE = 501;// Yesterday and earlier
    public static final int DAY_TYPE_TODAY = 502;// Today
    public static final int DAY_TYPE_TOMORROW = 503;// Tomorrow

    //status type
    public static final int STATE_TYPE_COMPLETED = 504;// Completed
    public static final int STATE_TYPE_NOT_START = 505;// Not started


    // Time type
    public static final int TIME_TYPE_TODAY = 506;// Today
    public static final int TIME_TYPE_TOMORROW = 507;// Tomorrow
    public static final int TIME_TYPE_NEXT_SIX_HOURS = 508;// Next six hours

    //Read Type
    public static final int READ_STATE_READ = 509;// Read message
    public static final int READ_STATE_UNREAD = 510;// Unread message

    //Event state
    public static final int EVENT_STATE_COMPLETED_TODAY = 520;// Completed today
    public static final int EVENT_STATE_OVERDUE_TODAY = 521;// Overdue today
    public static final int EVENT_STATE_PENDING_TODAY = 522;// Pending today
    public static final int EVENT_STATE_INCOMPLETE_EARLIER_OR_WITH_TIME_UNSPECIFIED = 523;// Incomplete from earlier, or with no time specified
    public static final int EVENT_STATE_PENDING_TOMORROW = 524;// Pending tomorrow
    /**
     * Declared out of numeric order: important tomorrow is 526 and important today is 525.
     */
    public static final int EVENT_STATE_IMPORTANT_TOMORROW = 526;// Important tomorrow
    public static final int EVENT_STATE_IMPORTANT_TODAY = 525;// Important today

    // Scene Type
    public static final int SCENE_TYPE_TEXT_SUMMARIZE_BY_SFT = 0;
    public static final int SCENE_TYPE_TEXT_SUMMARIZE = 1;
    public static final int SCENE_TYPE_AUDIO_SUMMARIZE = 2;
    public static final int SCENE_TYPE_CHAT = 3;
    public static final int SCENE_TYPE_PHONE_SUMMARIZE = 4;
    public static final int SCENE_TYPE_PHONE_TODO_LIST = 5;
    public static final int SCENE_TYPE_PHONE_AUTO_REPLAY = 6;
    public static final int SCENE_TYPE_PHONE_FRAUD = 7;
    public static final int SCENE_TYPE_PHONE_SUMMARIZE_AND_TODO = 8;
    public static final int SCENE_TYPE_PHONE_AUTO_REPLAY_AND_FRAUD = 9;
    public static final int SCENE_TYPE_NOTIFICATION_SUMMARIZE = 10;
    public static final int SCENE_TYPE_ZERO_SCREEN_SUMMARY = 11;
    public static final int SCENE_TYPE_ZS_SMS_SUMMARY = 12;
    public static final int SCENE_TYPE_ZS_CHAT_NOTIFICATION_SUMMARY = 13;
    public static final int SCENE_TYPE_ZS_EMAIL_NOTIFICATION_SUMMARY = 14;

    /**
     * Scene tags are a separate numbering from scene types, so equal numbers do not mean the same
     * scene.
     */
    public static final int SCENE_TAG_NONE = 0;
    public static final int SCENE_TAG_TEXT_SUMMARY = 1;
    public static final int SCENE_TAG_AUDIO_RECORD_SUMMARY = 2;
    public static final int SCENE_TAG_CALL_PHONE_SUMMARY = 3;
    public static final int SCENE_TAG_CALL_WHATSAPP_SUMMARY = 4;
    public static final int SCENE_TAG_CALL_AUTO_REPLAY = 5;
    public static final int SCENE_TAG_ZERO_SCREEN = 6;
    public static final int SCENE_TAG_NOTIFICATION_SUMMARY = 7;

    /**
     * Lower value means higher priority, each step ten times the last: 0, 100, 1000, 10000.
     */
    public static final int SCENE_PRIORITY_URGENT = 0;              // Highest priority
    public static final int SCENE_PRIORITY_IMPORTANT = 100;         // important priority
    public static final int SCENE_PRIORITY_MEDIUM = 1000;           // Intermediate priority
    public static final int SCENE_PRIORITY_NORMAL = 10000;          // Normal priority

}
